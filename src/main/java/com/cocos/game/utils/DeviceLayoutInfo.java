/*
 * Measures the physical display once per process and reports it in portrait orientation. The
 * shorter side becomes the width and the longer side the height, and a tablet flag is set when the
 * shorter side reaches 600 dp.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.json.JSONObject;

public final class DeviceLayoutInfo {
    private static DeviceLayoutInfo instance;

    public static synchronized DeviceLayoutInfo get(Context context) {
        // The first caller's context fixes the values. Later calls return the same instance even
        // if the display changes.
        if (instance == null) instance = new DeviceLayoutInfo(context);
        return instance;
    }

    public final boolean isRealPad;
    private final int width;
    private final int height;

    private DeviceLayoutInfo(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        width = Math.min(metrics.widthPixels, metrics.heightPixels);
        height = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Density is floored at 1. For example, a 1200-pixel short side at density 2.0 gives 600
        // dp and counts as a pad.
        isRealPad = width / Math.max(1F, metrics.density) >= 600F;
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("isRealPad", isRealPad);
            object.put("portraitWidth", width);
            object.put("portraitHeight", height);
            object.put("source", "android-physical-display-dp");
        } catch (Exception ignored) {
        }
        return object.toString();
    }
}
