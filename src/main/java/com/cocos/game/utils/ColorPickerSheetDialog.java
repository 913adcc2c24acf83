/*
 * Thin wrapper that reuses the delegate dialog in color-picker mode. It forwards show, visibility
 * checks and silent dismissal straight to the delegate and relays the delegate's result to the
 * caller's Callback.
 */
package com.cocos.game.utils;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ColorPickerSheetDialog {
    private final XhsLegendClassifyDialog delegate;

    public interface Callback {
        void onResult(String requestId, String action, String selectedColorCode);
    }

    public ColorPickerSheetDialog(Activity activity, JSONObject options, Callback callback) throws JSONException {
        // The flag is written into the caller's own options object before the delegate reads it,
        // so the caller will see the added key afterwards.
        options.put("colorPickerMode", true);
        delegate = new XhsLegendClassifyDialog(activity, options, (requestId, action, selectedColorCode) ->
            callback.onResult(requestId, action, selectedColorCode));
    }

    public void show() { delegate.show(); }
    public boolean isShowing() { return delegate.isShowing(); }
    public void dismissSilently() { delegate.dismissSilently(); }
}
