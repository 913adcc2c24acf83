/*
 * A plain View that adds nothing beyond its one-argument Context constructor.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.view.View;

public class StartupCoverView extends View {
    public StartupCoverView(Context context) {
        super(context);
    }
}
