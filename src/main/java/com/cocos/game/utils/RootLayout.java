/*
 * Forwards content size changes to IslandPromptDialog.layoutPanel. Zero and unchanged sizes are
 * skipped, and the call is posted, rechecking closing and attachment when it runs.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.widget.FrameLayout;

/** Lays the dialog's panel out again whenever the content area changes size. */
class RootLayout extends FrameLayout {
    final IslandPromptDialog dialog;

    RootLayout(IslandPromptDialog owner, Context context) {
        super(context);
        this.dialog = owner;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0 || (w == oldw && h == oldh)) return;
        // The current width and height are read when the post runs, not the values captured here.
        post(() -> {
            if (!dialog.closing && isAttachedToWindow()) dialog.layoutPanel(getWidth(), getHeight());
        });
    }
}
