/*
 * Takes JSON request envelopes from the game's script side, checks them and routes them by action:
 * review.xhs. actions go to XhsColorReview on the UI thread, and model actions go to
 * XhsLightRuntime on one background thread. Each accepted request is tracked in CALLS by requestId
 * until reply sends at most one result or error back, by evaluating a script callback on the game
 * thread. Cancellation of one request, of a session or of all requests, together with the
 * envelope's deadline, is checked through one predicate before and after the work and passed into
 * it.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XhsNativeBridge {
    /**
     * One worker thread, so model prepare, install, recognize, release and closeAll never overlap
     * and run in submission order.
     */
    private static final ExecutorService MODEL = Executors.newSingleThreadExecutor(r -> new Thread(r, "XhsLightModel"));
    /**
     * Keyed by requestId; an entry is added only after validation and removed only by its own
     * reply.
     */
    private static final ConcurrentHashMap<String, BridgeCall> CALLS = new ConcurrentHashMap<>();

    private XhsNativeBridge() {}

    private static final class BridgeCall {
        String requestId, sessionId, action;
        long deadlineAt;
        WeakReference<Activity> activityRef;
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicBoolean replied = new AtomicBoolean();
        /**
         * deadlineAt is compared with wall-clock milliseconds, so a deadline already in the past
         * makes the request fail as CANCELLED.
         */
        boolean isCancelledOrExpired() { return cancelled.get() || System.currentTimeMillis() >= deadlineAt; }
    }

    public static String capabilities() {
        try {
            // bundleLightVersion is 1 only when the light runtime reports itself available; any
            // failure yields "{}".
            return new JSONObject()
                    .put("protocolVersion", 1)
                    .put("bundleLightVersion", XhsLightRuntime.available() ? 1 : 0)
                    .put("colorReviewVersion", 1)
                    .put("colorReviewImageCacheVersion", 1)
                    .put("nativeBuild", "android-xhs-native-v1")
                    .toString();
        } catch (Exception ignored) { return "{}"; }
    }

    public static void cancel(String id) {
        BridgeCall c = CALLS.get(id);
        if (c != null) c.cancelled.set(true);
    }

    public static void cancelSession(String sessionId) {
        for (BridgeCall call : CALLS.values()) {
            // sessionId is never null here, because calls enter CALLS only after it has been
            // parsed.
            if (call.sessionId.equals(sessionId)) call.cancelled.set(true);
        }
    }

    public static void close(Activity activity) {
        for (BridgeCall call : CALLS.values()) call.cancelled.set(true);
        XhsColorReview.closeActivity(activity);
        // Queued behind model work already submitted instead of running at once.
        MODEL.execute(XhsLightRuntime::closeAll);
    }

    public static void invoke(Activity activity, String request) {
        BridgeCall call = new BridgeCall();
        call.activityRef = new WeakReference<>(activity);
        try {
            // The cap is 2 MiB measured in characters, checked before any parsing.
            if (request == null || request.length() > 2 * 1024 * 1024) throw new IllegalArgumentException("REQUEST_SIZE");
            JSONObject envelope = new JSONObject(request);
            call.requestId = envelope.getString("requestId");
            call.sessionId = envelope.getString("sessionId");
            call.action = envelope.getString("action");
            call.deadlineAt = envelope.getLong("deadlineAt");
            // Both ids must be 1 to 120 letters, digits, underscores or hyphens, and the deadline
            // may be at most 120 seconds ahead.
            if (envelope.getInt("version") != 1 || !call.requestId.matches("[A-Za-z0-9_-]{1,120}")
                    || !call.sessionId.matches("[A-Za-z0-9_-]{1,120}")
                    || call.deadlineAt > System.currentTimeMillis() + 120000L) {
                throw new IllegalArgumentException("REQUEST_CONTRACT");
            }
            if (activity == null || activity.isFinishing()) throw new IllegalStateException("ACTIVITY_UNAVAILABLE");
            // A duplicate still gets an error reply, but reply's two-argument remove leaves the
            // original call's entry in place.
            if (CALLS.putIfAbsent(call.requestId, call) != null) throw new IllegalArgumentException("DUPLICATE_REQUEST");
            JSONObject payload = envelope.getJSONObject("payload");
            if (call.action.startsWith("review.xhs.")) {
                activity.runOnUiThread(() -> {
                    try {
                        if (call.isCancelledOrExpired()) throw new IllegalStateException("CANCELLED");
                        XhsColorReview.invoke(activity, call.action, payload,
                                call::isCancelledOrExpired, (result, error) -> reply(call, result, error));
                    } catch (Exception error) { reply(call, null, error); }
                });
                return;
            }
            Context appContext = activity.getApplicationContext();
            MODEL.execute(() -> {
                try {
                    if (call.isCancelledOrExpired()) throw new IllegalStateException("CANCELLED");
                    JSONObject result;
                    switch (call.action) {
                        case "model.prepare":
                            result = XhsLightRuntime.prepare(appContext, payload, call.sessionId,
                                    call::isCancelledOrExpired);
                            break;
                        case "model.install":
                            result = XhsLightRuntime.install(appContext,
                                    payload.getString("bundleRoot"), call::isCancelledOrExpired);
                            break;
                        case "model.recognize":
                            // The diagnostics need the result to carry a cells array and a
                            // diagnostics object; if either is missing, the request ends in an
                            // error reply.
                            long started = System.currentTimeMillis();
                            result = XhsLightRuntime.recognize(appContext, payload,
                                    call.sessionId, call::isCancelledOrExpired);
                            long durationMs = System.currentTimeMillis() - started;
                            result.put("diagnosticEvents", new JSONArray()
                                    .put(new JSONObject().put("stage", "request_received").put("requestId", call.requestId))
                                    .put(new JSONObject().put("stage", "cell_model_complete")
                                            .put("requestId", call.requestId)
                                            .put("count", result.getJSONArray("cells").length())
                                            .put("durationMs", durationMs)
                                            .put("performance", result.getJSONObject("diagnostics")))
                                    .put(new JSONObject().put("stage", "request_end")
                                            .put("requestId", call.requestId).put("durationMs", durationMs))
                                    .put(new JSONObject().put("stage", "release_end")
                                            .put("requestId", call.requestId).put("phase", "cell_model")
                                            .put("durationMs", 0)
                                            .put("sourceSessionRetained", true)));
                            break;
                        case "model.release":
                            XhsLightRuntime.release(call.sessionId);
                            result = new JSONObject().put("released", true);
                            break;
                        default: throw new IllegalArgumentException("UNKNOWN_ACTION");
                    }
                    // A prepare that finished after cancellation releases its session so it is not
                    // left allocated.
                    if (call.isCancelledOrExpired() && call.action.equals("model.prepare")) {
                        XhsLightRuntime.release(call.sessionId);
                    }
                    if (call.isCancelledOrExpired()) throw new IllegalStateException("CANCELLED");
                    reply(call, result, null);
                } catch (Exception | LinkageError error) { reply(call, null, error); }
            });
        } catch (Exception error) { reply(call, null, error); }
    }

    private static void reply(BridgeCall call, JSONObject result, Throwable error) {
        // Only the first reply for a call wins, whichever thread sends it.
        if (!call.replied.compareAndSet(false, true)) return;
        if (call.requestId != null) CALLS.remove(call.requestId, call);
        Activity activity = call.activityRef.get();
        // With the activity gone, nothing is sent, though the call has already left CALLS.
        if (activity == null || activity.isDestroyed()) return;
        try {
            // When parsing failed before requestId was read, put with a null value leaves that key
            // out of the message.
            JSONObject message = new JSONObject()
                    .put("version", 1).put("requestId", call.requestId)
                    .put("sessionId", call.sessionId).put("action", call.action)
                    .put("success", error == null).put("data", result)
                    .put("message", error == null ? "" : String.valueOf(error.getMessage()));
            if (error != null) Log.w("XhsNativeBridge", call.action + " " + call.requestId + " " + error.getMessage());
            // Guarded so the script does nothing if the global handler is not defined.
            String script = "globalThis.__islandXhsNativeReply && globalThis.__islandXhsNativeReply("
                    + message.toString() + ");";
            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
        } catch (Exception failure) { Log.e("XhsNativeBridge", "reply failed", failure); }
    }
}
