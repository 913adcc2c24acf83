/*
 * Forwards picker lifecycle calls to NativeImagePicker, starts legend and grid text recognition
 * with the app context, and shows the colour picker, turning each callback into a JSON object sent
 * to a named script function. A picked image is copied on one daemon reader thread into
 * files/create-paper and decoded to confirm it is an image, and its session is finished with
 * either the path and size or an error. The session's pending flag is checked before and during
 * the copy, and a copy that is not accepted is deleted.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cocos.game.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The create-paper flow's public face: the script and AppActivity reach the package-private picker through it. */
public abstract class CreatePaperNativeHelper {
    /**
     * A single daemon thread runs copies one at a time, in the order they were submitted, and does
     * not keep the process alive.
     */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CreatePaperReader");
        thread.setDaemon(true);
        return thread;
    });

    public static void openImagePicker(Activity activity, String requestId) {
        NativeImagePicker.openPicker(activity, requestId);
    }

    public static void cancelImagePicker(Activity activity, String requestId) {
        // A null id is passed on as an empty string.
        NativeImagePicker.cancelPicker(activity, requestId == null ? "" : requestId);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return NativeImagePicker.onActivityResult(requestCode, resultCode, data);
    }

    public static void markSessionDetached(Activity activity) {
        NativeImagePicker.markSessionDetached(activity);
    }

    public static void onActivityDestroyed(Activity activity) {
        NativeImagePicker.onActivityDestroyed(activity);
    }

    /** Codes and counts in a colour legend: the result goes to __onCreatePaperLegendRecognized. */
    public static void recognizeLegend(String imagePath, String cropJson, String requestId) {
        XhsLegendTextRecognizer.recognize(MyApplication.getAppContext(), imagePath, cropJson, requestId,
                (success, tokens, message, log) -> send("__onCreatePaperLegendRecognized", true, "success", success,
                        "message", message, "requestId", requestId, "tokens", tokens, "log", log));
    }

    /** One OCR pass over the legend crop: the result goes to __onCreatePaperLegendPassRecognized. */
    public static void recognizeLegendPass(String imagePath, String cropJson, String passJson, String requestId) {
        XhsLegendTextRecognizer.recognizePass(MyApplication.getAppContext(), imagePath, cropJson, passJson, requestId,
                (success, tokens, message, log, sourceWidth, sourceHeight) -> send("__onCreatePaperLegendPassRecognized", true,
                        "success", success, "message", message, "requestId", requestId, "tokens", tokens, "log", log,
                        "sourceWidth", sourceWidth, "sourceHeight", sourceHeight));
    }

    /** The code in each grid cell: progress goes to __onCreatePaperGridProgress, the end to __onCreatePaperGridRecognized. */
    public static void recognizeGrid(String imagePath, String optionsJson, final String taskId) {
        XhsGridTextRecognizer.recognize(MyApplication.getAppContext(), imagePath, optionsJson, taskId, new XhsGridTextRecognizer.Callback() {
            @Override
            public void onProgress(int done, int total, JSONArray cells, String phase, int batchIndex, int batchCount, JSONArray logs) {
                // Progress is sent with resultEvent false; every other message in this class is
                // sent as a result event.
                send("__onCreatePaperGridProgress", false, "taskId", taskId, "done", done, "total", total, "cells", cells,
                        "phase", phase, "batchIndex", batchIndex, "batchCount", batchCount, "logs", logs);
            }

            @Override
            public void onResult(boolean success, JSONArray cells, String error, boolean cancelled, JSONArray logs) {
                send("__onCreatePaperGridRecognized", true, "success", success, "message", error, "taskId", taskId,
                        "cells", cells, "cancelled", cancelled, "logs", logs);
            }
        });
    }

    public static void cancelGridRecognition(String taskId) {
        XhsGridTextRecognizer.cancel(taskId);
    }

    public static void cancelAllGridRecognition() {
        XhsGridTextRecognizer.cancelAll();
    }

    /** The colour picker sheet with the script's options: the choice or a cancel goes to __onCreatePaperColorPicked. */
    public static void showColorPicker(final Activity activity, final String optionsJson) {
        // With no activity nothing is shown and the script gets no callback.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                // A confirm action sends success true and cancelled false; any other action sends
                // the reverse, along with the chosen code.
                new ColorPickerSheetDialog(activity, new JSONObject(optionsJson), (requestId, action, code) ->
                        send("__onCreatePaperColorPicked", true, "success", "confirm".equals(action), "message", "",
                                "requestId", requestId, "action", action, "selectedColorCode", code,
                                "cancelled", !"confirm".equals(action))).show();
            } catch (JSONException e) {
                // Options that fail to parse still answer the same script function, with a
                // COLOR_PICKER_OPTIONS error.
                NativeImagePicker.dispatchToJs("__onCreatePaperColorPicked",
                        NativeImagePicker.buildErrorResult("COLOR_PICKER_OPTIONS", "选色参数无效", false), true);
            }
        });
    }

    /** Sends key/value pairs to the script's function, as the picker sends its events and results. */
    private static void send(String functionName, boolean resultEvent, Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            // Items are read as key, then value, and a trailing odd item is ignored; send(f, true,
            // "a", null, "b") gives {"a":""}. A put that throws ends the loop and keeps only the
            // pairs before it.
            for (int i = 0; i + 1 < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        } catch (JSONException ignored) {
        }
        NativeImagePicker.dispatchToJs(functionName, value, resultEvent);
    }

    /**
     * Called on the UI thread under the picker's lock: the copy runs on the reader thread while
     * the URI grant still holds, and the session is ended with the copied file's path and size.
     */
    static void readPickedSourceImage(final NativeImagePicker.PickerSession session, final Uri uri) {
        final Context context = session.activity.getApplicationContext();
        READER.execute(() -> {
            // A session that is no longer pending when the job starts is skipped and never
            // finished here.
            if (!session.pending) return;
            File dir = new File(context.getFilesDir(), "create-paper");
            // The name is source-<millis>-<requestCode>.img, so two picks in the same millisecond
            // only collide if they share a request code.
            File target = new File(dir, "source-" + System.currentTimeMillis() + "-" + session.requestCode + ".img");
            JSONObject result;
            try {
                // A folder that cannot be created becomes an IOException, so it ends in the
                // read-failed result.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("mkdirs " + dir);
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new IOException("no stream");
                    // Copies in 64 KiB chunks and checks pending between them, so a cancel stops
                    // the copy partway through the file.
                    byte[] buffer = new byte[65_536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (!session.pending) break;
                        output.write(buffer, 0, read);
                    }
                }
                // This is also reached when the loop broke early on a cancel.
                result = checkImage(context, target);
            } catch (Exception e) {
                // Any exception while creating the folder, copying or building the result becomes
                // PICKER_READ_FAILED.
                result = NativeImagePicker.buildErrorResult("PICKER_READ_FAILED", "读取图片失败，请重新选择", false);
            }
            // After a cancel the session is no longer pending and the copy is dropped.
            if (!NativeImagePicker.finishSession(session, result) || !result.optBoolean("success")) {
                // The file is kept only when finishSession accepts the result and that result
                // reports success.
                target.delete();
            }
        });
    }

    /** The copy must decode; width and height are given in display orientation (EXIF applied). */
    private static JSONObject checkImage(Context context, File file) throws Exception {
        int width;
        int height;
        // The decoder is opened only to read the dimensions, and try-with-resources closes it.
        try (ImageRegionDecoder decoder = new ImageRegionDecoder(context, Uri.fromFile(file).toString())) {
            width = decoder.width;
            height = decoder.height;
        } catch (Exception e) {
            // A decode failure counts as zero size, which the check below turns into
            // PICKER_NOT_IMAGE.
            width = 0;
            height = 0;
        }
        if (width <= 0 || height <= 0) {
            return NativeImagePicker.buildErrorResult("PICKER_NOT_IMAGE", "所选文件不是可识别的图片，请重新选择", false);
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "已选择图片");
        result.put("imagePath", file.getAbsolutePath());
        result.put("width", width);
        result.put("height", height);
        return result;
    }
}
