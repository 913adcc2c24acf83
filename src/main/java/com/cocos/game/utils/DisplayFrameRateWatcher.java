/*
 * Tracks the default display's refresh rate while the activity is active and pushes each change to
 * the script side through a global callback on the game thread. resume registers the display
 * listener and forces one report, and pause unregisters it. A generation counter, bumped on every
 * resume and pause, discards reports queued before the latest transition.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

public final class DisplayFrameRateWatcher implements DisplayManager.DisplayListener {
    private final Activity activity;
    private final DisplayManager manager;
    private boolean listening;
    private volatile boolean active;
    /**
     * Holds 60 until the first accepted reading.
     */
    private volatile float refreshRate = 60F;
    private volatile int generation;

    public DisplayFrameRateWatcher(Activity activity) {
        this.activity = activity;
        this.manager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    public float getRefreshRate() {
        return refreshRate;
    }

    public void resume() {
        active = true;
        generation += 1;
        if (manager != null && !listening) {
            // A null handler makes the callbacks arrive on the calling thread's looper.
            manager.registerDisplayListener(this, null);
            listening = true;
        }
        update(true);
    }

    public void pause() {
        active = false;
        generation += 1;
        if (manager != null && listening) {
            manager.unregisterDisplayListener(this);
            listening = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display != null && display.getDisplayId() == displayId) {
            update(false);
        }
    }

    private void update(boolean force) {
        if (!active) return;
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display == null) return;
        float next = display.getRefreshRate();
        // Readings that are not finite or fall outside 30 to 1000 Hz are ignored, and the last
        // value is kept.
        if (Float.isNaN(next) || Float.isInfinite(next) || next < 30F || next > 1000F) return;
        // Unforced changes under 0.1 Hz are dropped, so 60 to 59.95 is skipped while 60 to 120 is
        // sent. resume forces a report even when the rate is unchanged.
        if (!force && Math.abs(next - refreshRate) < 0.1F) return;

        refreshRate = next;
        int currentGeneration = generation;
        CocosHelper.runOnGameThread(() -> {
            // A pause or resume after queuing changes the generation, so this stale report is
            // skipped.
            if (!active || generation != currentGeneration) return;
            // The script function is called only if it is defined, with the rate as printed by
            // Float.toString, for example 120.0.
            String code = "(function(){var f=globalThis.__islandAndroidDisplayRefreshChanged;if(typeof f==='function')f(" + Float.toString(next) + ");})();";
            CocosJavascriptJavaBridge.evalString(code);
        });
    }
}
