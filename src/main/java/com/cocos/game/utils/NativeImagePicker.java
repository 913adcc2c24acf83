/*
 * Runs the system image picker for script code, one session at a time, and reports progress and
 * the final result back to script. openPicker hops to the UI thread, where launchPicker stores a
 * new PickerSession in the shared activeSession and tries up to three intent kinds. Given an
 * activity result, onActivityResult either ends the session with an error or hands the URI to
 * CreatePaperNativeHelper.readPickedSourceImage. Only finishSession clears activeSession, and it
 * sends one result per session. Static state is read and written under the class monitor.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONObject;

abstract class NativeImagePicker {
    /**
     * Codes run from 24832 to 28671 and nextRequestCode never goes back, so a process can start at
     * most 3840 sessions before PICKER_REQUEST_LIMIT.
     */
    private static final int REQUEST_CODE_BASE = 24832;
    private static final int REQUEST_CODE_LIMIT = 28671;
    private static PickerSession activeSession;
    private static int nextRequestCode = REQUEST_CODE_BASE;
    private static int nextStrategy;

    static void openPicker(final Activity activity, String requestId) {
        // A null id becomes empty, which turns off stage events and makes any later open while a
        // session is live count as busy.
        final String pendingId = requestId == null ? "" : requestId;
        if (activity == null) {
            reportFailure(pendingId, "PICKER_ACTIVITY_UNAVAILABLE", "当前页面不可用，请重试", false);
            return;
        }
        activity.runOnUiThread(() -> launchPicker(activity, pendingId));
    }

    private static synchronized void launchPicker(Activity activity, String requestId) {
        if (activeSession != null) {
            // A repeated open with the same non-empty id as the live session is dropped silently
            // instead of failing the running session; any other request is told the picker is
            // busy.
            if (requestId.isEmpty() || !requestId.equals(activeSession.requestId)) {
                reportFailure(requestId, "PICKER_BUSY", "相册正在打开或读取图片，请稍候", false);
            }
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            reportFailure(requestId, "PICKER_ACTIVITY_UNAVAILABLE", "当前页面不可用，请重试", false);
            return;
        }
        if (nextRequestCode > REQUEST_CODE_LIMIT) {
            reportFailure(requestId, "PICKER_REQUEST_LIMIT", "请重启App后重新选择图片", false);
            return;
        }
        PickerSession session = new PickerSession(activity, requestId, nextRequestCode++);
        activeSession = session;
        dispatchStage(session, "received", "", 0);

        // Try each launch strategy in turn, starting with the last one that worked.
        String lastError = "PICKER_UNAVAILABLE";
        int start = nextStrategy;
        // With nextStrategy 2 the order is pick, open document, then get content; a missing
        // handler or a thrown launch error moves on to the next.
        for (int attempt = 0; attempt < 3; attempt++) {
            int index = (start + attempt) % 3;
            session.strategyIndex = index;
            Intent intent;
            if (index == 0) {
                session.strategyName = "open_document";
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);
            } else if (index == 1) {
                session.strategyName = "get_content";
                intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);
            } else {
                session.strategyName = "pick";
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            dispatchStage(session, "launch_attempt", "", 0);
            try {
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    lastError = "PICKER_NO_HANDLER";
                    dispatchStage(session, "launch_failed", lastError, 0);
                    continue;
                }
                // launched is set before startActivityForResult and cleared if that throws, and
                // onActivityResult ignores results while it is false.
                session.launched = true;
                activity.startActivityForResult(intent, session.requestCode);
                nextStrategy = session.strategyIndex;
                dispatchStage(session, "launched", "", 0);
                return;
            } catch (ActivityNotFoundException e) {
                lastError = "PICKER_NO_HANDLER";
            } catch (SecurityException e) {
                lastError = "PICKER_ACCESS_DENIED";
            } catch (RuntimeException e) {
                lastError = "PICKER_LAUNCH_FAILED";
            }
            session.launched = false;
            dispatchStage(session, "launch_failed", lastError, 0);
        }
        finishSession(session, buildErrorResult(lastError, "无法打开系统相册或文件选择器，请检查系统相册、文件管理是否可用", false));
    }

    static synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes outside the picker range return false as not handled; codes inside it are always
        // consumed, even stale ones from a finished session.
        if (requestCode < REQUEST_CODE_BASE || requestCode > REQUEST_CODE_LIMIT) return false;
        PickerSession session = activeSession;
        if (session == null || session.requestCode != requestCode || !session.launched) return true;
        session.launched = false;
        dispatchStage(session, "result", "", resultCode);
        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel without the activity having paused, or too soon after launch, means the picker never really showed.
            boolean userCanceled = session.activityPaused
                    && SystemClock.elapsedRealtime() - session.startedAtMillis >= 300L;
            // An early close rotates nextStrategy so the next open starts with the following
            // intent kind; a cancel 150 ms after the session began is reported as
            // PICKER_CLOSED_EARLY.
            if (!userCanceled) {
                advanceStrategy(session);
            }
            finishSession(session, buildErrorResult(
                    userCanceled ? "PICKER_CANCELLED" : "PICKER_CLOSED_EARLY",
                    userCanceled ? "已取消选图" : "系统选图页未正常打开，请重试",
                    userCanceled));
            return true;
        }
        Uri uri = data == null ? null : data.getData();
        // When getData is null, ClipData with exactly one item supplies the URI; zero or several
        // items leave uri null and end as PICKER_EMPTY_RESULT.
        if (uri == null && data != null && data.getClipData() != null
                && data.getClipData().getItemCount() == 1) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        if (resultCode != Activity.RESULT_OK || uri == null) {
            advanceStrategy(session);
            finishSession(session, buildErrorResult("PICKER_EMPTY_RESULT", "系统相册未返回图片，请重试", false));
            return true;
        }
        dispatchStage(session, "reading", "", resultCode);
        // The session stays active and pending here, so further opens report busy until
        // finishSession is called with it.
        CreatePaperNativeHelper.readPickedSourceImage(session, uri);
        return true;
    }

    static void cancelPicker(Activity activity, String requestId) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Uses the same monitor as the static synchronized methods, so it cannot interleave
            // with a launch or a result.
            synchronized (NativeImagePicker.class) {
                PickerSession session = activeSession;
                if (session == null || session.activity != activity || !session.requestId.equals(requestId)) return;
                // Launched but never paused is treated like an early close, so the strategy
                // rotates.
                if (session.launched && !session.activityPaused) {
                    advanceStrategy(session);
                }
                finishSession(session, buildErrorResult("PICKER_OWNER_CLOSED", "已取消选图", true));
                // The session is finished first, so if finishActivity later yields a result,
                // onActivityResult finds no active session and consumes it silently.
                if (session.launched) {
                    try {
                        activity.finishActivity(session.requestCode);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        });
    }

    static synchronized void markSessionDetached(Activity activity) {
        PickerSession session = activeSession;
        if (session != null && session.activity == activity) {
            session.activityPaused = true;
        }
    }

    static synchronized void onActivityDestroyed(Activity activity) {
        PickerSession session = activeSession;
        if (session != null && session.activity == activity) {
            finishSession(session, buildErrorResult("PICKER_ACTIVITY_DESTROYED", "页面已关闭，请重新选择图片", false));
        }
    }

    static synchronized boolean finishSession(PickerSession session, JSONObject result) {
        // Returns false for a session that is no longer current or already finished, so competing
        // end paths such as result, cancel and destruction send at most one result.
        if (activeSession != session || !session.pending) return false;
        activeSession = null;
        session.pending = false;
        putQuietly(result, "requestId", session.requestId);
        dispatchToJs("__onCreatePaperNativeImagePicked", result, true);
        return true;
    }

    private static void reportFailure(String requestId, String errorCode, String message, boolean cancelled) {
        JSONObject result = buildErrorResult(errorCode, message, cancelled);
        putQuietly(result, "requestId", requestId);
        dispatchToJs("__onCreatePaperNativeImagePicked", result, true);
    }

    private static void advanceStrategy(PickerSession session) {
        nextStrategy = (session.strategyIndex + 1) % 3;
    }

    private static void dispatchStage(PickerSession session, String stage, String errorCode, int resultCode) {
        // Requests with an empty id get no stage events, only the final result.
        if (session.requestId.isEmpty()) return;
        JSONObject detail = new JSONObject();
        putQuietly(detail, "requestId", session.requestId);
        putQuietly(detail, "stage", stage);
        putQuietly(detail, "strategy", session.strategyName);
        putQuietly(detail, "errorCode", errorCode);
        putQuietly(detail, "resultCode", resultCode);
        dispatchToJs("__platformAdapterCreatePaperPickerEvent", detail, false);
    }

    static JSONObject buildErrorResult(String errorCode, String message, boolean cancelled) {
        JSONObject result = new JSONObject();
        putQuietly(result, "success", Boolean.FALSE);
        putQuietly(result, "errorCode", errorCode);
        putQuietly(result, "message", message);
        putQuietly(result, "cancelled", cancelled);
        return result;
    }

    static void dispatchToJs(String functionName, JSONObject value, boolean resultEvent) {
        // Result events call the global as fn(success, message, fullJsonString), each string
        // quoted as a JSON literal; stage events pass the JSON object itself as one argument.
        // Nothing runs if the global function is not defined.
        String script = "(function(){"
                + "var r=typeof globalThis!=='undefined'?globalThis:this;"
                + "if(r&&typeof r." + functionName + "==='function')"
                + "r." + functionName + "("
                + (resultEvent
                    ? value.optBoolean("success", false) + "," + JSONObject.quote(value.optString("message"))
                        + "," + JSONObject.quote(value.toString())
                    : value.toString())
                + ");"
                + "})();";
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
    }

    private static void putQuietly(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Per-open state: activity, requestId and requestCode match callbacks to the session;
     * launched, activityPaused and startedAtMillis feed the cancel checks; pending is volatile so
     * its cleared value is seen across threads.
     */
    static final class PickerSession {
        final Activity activity;
        final String requestId;
        final int requestCode;

        boolean activityPaused;
        final long startedAtMillis = SystemClock.elapsedRealtime();

        volatile boolean pending = true;
        int strategyIndex;
        String strategyName = "";
        boolean launched;

        PickerSession(Activity activity, String requestId, int requestCode) {
            this.activity = activity;
            this.requestId = requestId;
            this.requestCode = requestCode;
        }

    }
}
