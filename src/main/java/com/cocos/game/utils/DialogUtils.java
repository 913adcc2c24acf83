/*
 * Shows a dialog by posting show to its owner activity's decor view. The call returns at once, and
 * show runs later from that view's message queue.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

public class DialogUtils {
    private static final String TAG = "DialogUtils";

    private DialogUtils() {}

    /** 通过 DecorView 投递 show，无法投递时返回 false */
    public static boolean showSelf(Dialog dialog) {
        if (dialog == null) return false;
        // The dialog must have an owner activity set beforehand; without one, nothing is posted.
        Activity act = dialog.getOwnerActivity();
        if (act == null) {
            Log.e(TAG, "act is null");
            return false;
        }
        if (act.isFinishing()) {
            Log.e(TAG, "activity is finishing");
            return false;
        }
        try {
            act.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "showSelf error " + e.getLocalizedMessage());
            return false;
        }
        // True means the show was queued, not that the dialog is already visible. The finishing
        // check ran only before posting.
        return true;
    }
}
