/*
 * Returns the system display's width and height in pixels from global system Resources, not from
 * an activity window.
 */
package com.cocos.game.utils;

import android.content.res.Resources;

public class QsScreenUtils {
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
