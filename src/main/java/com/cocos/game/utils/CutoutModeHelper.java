/*
 * Copies the given cutout mode into the window layout params, changing nothing else.
 */
package com.cocos.game.utils;

import android.view.WindowManager;

public abstract class CutoutModeHelper {

    public static void applyCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }

}
