package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CreatePaperReader");
        thread.setDaemon(true);
        return thread;
    });

    public static void openImagePicker(Activity activity, String requestId) {
        NativeImagePicker.openPicker(activity, requestId);
    }

    public static void cancelImagePicker(Activity activity, String requestId) {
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

    /**
     * Called on the UI thread under the picker's lock: the copy runs on the reader thread while
     * the URI grant still holds, and the session is ended with the copied file's path and size.
     */
    static void readPickedSourceImage(final NativeImagePicker.PickerSession session, final Uri uri) {
        final Context context = session.activity.getApplicationContext();
        READER.execute(() -> {
            if (!session.pending) return;
            File dir = new File(context.getFilesDir(), "create-paper");
            File target = new File(dir, "source-" + System.currentTimeMillis() + "-" + session.requestCode + ".img");
            JSONObject result;
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("mkdirs " + dir);
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new IOException("no stream");
                    byte[] buffer = new byte[65_536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (!session.pending) break;
                        output.write(buffer, 0, read);
                    }
                }
                result = checkImage(context, target);
            } catch (Exception e) {
                result = NativeImagePicker.buildErrorResult("PICKER_READ_FAILED", "读取图片失败，请重新选择", false);
            }
            // After a cancel the session is no longer pending and the copy is dropped.
            if (!NativeImagePicker.finishSession(session, result) || !result.optBoolean("success")) {
                target.delete();
            }
        });
    }

    /** The copy must decode; width and height are given in display orientation (EXIF applied). */
    private static JSONObject checkImage(Context context, File file) throws Exception {
        int width;
        int height;
        try (ImageRegionDecoder decoder = new ImageRegionDecoder(context, Uri.fromFile(file).toString())) {
            width = decoder.width;
            height = decoder.height;
        } catch (Exception e) {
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
