/*
 * Keeps an activity's requested screen orientation in step with how the device is held, never
 * requesting reverse portrait. The constructor works out whether the display is naturally
 * landscape and requests the orientation for the current rotation. It also builds a sensor
 * listener that requests a new orientation when the device settles near a quadrant. Each request
 * goes to an optional linked activity, then either through an OrientationCover or straight to the
 * activity. resume() and pause() switch the listener on and off, and frameReady() passes surface
 * sizes to the cover.
 */
package com.cocos.game.utils;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.cocos.lib.CocosActivity;

/** Follows the device orientation sensor and requests the matching screen orientation. */
public final class PadOrientationController {
    private final Activity activity;
    private final Activity linkedActivity;
    private final OrientationCover rotationCover;
    private final boolean naturalLandscape;
    private final OrientationEventListener listener;

    /**
     * Only this overload creates an OrientationCover; the others set the orientation on the
     * activity directly.
     */
    public PadOrientationController(CocosActivity activity) {
        this(activity, new OrientationCover(activity), null);
    }

    public PadOrientationController(Activity activity) {
        this(activity, null, null);
    }

    public PadOrientationController(Activity activity, Activity linkedActivity) {
        this(activity, null, linkedActivity);
    }

    private PadOrientationController(
        Activity activity, OrientationCover rotationCover, Activity linkedActivity) {
        this.activity = activity;
        this.rotationCover = rotationCover;
        this.linkedActivity = linkedActivity;
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // Rotations switch with a jump cut instead of the animated transition.
        attrs.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        activity.getWindow().setAttributes(attrs);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // The natural orientation is the layout at rotation 0, so at 90 or 270 degrees width and
        // height are swapped before comparing. Example: 1600 by 2560 at ROTATION_90 is naturally
        // landscape.
        naturalLandscape = ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            ? metrics.heightPixels > metrics.widthPixels
            : metrics.widthPixels > metrics.heightPixels);
        // (4 - rotation) % 4 turns the display rotation into the quadrant numbering the sensor
        // listener uses. For example, ROTATION_90 becomes quadrant 3, which is LANDSCAPE on a
        // portrait-natural device.
        int initial = orientationForQuadrant((4 - rotation) % 4, naturalLandscape);
        // Reverse portrait is never requested; fall back to portrait.
        request(initial != SCREEN_ORIENTATION_REVERSE_PORTRAIT ? initial : SCREEN_ORIENTATION_PORTRAIT);
        listener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int angle) {
                if (angle == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds the angle to the nearest multiple of 90, with 315 and above wrapping to
                // 0. Example: 350 gives quadrant 0 and a gap of 10, so it is acted on; 60 gives
                // quadrant 1 and a gap of 30, so it is ignored.
                int quadrant = ((angle + 45) / 90) % 4;
                int difference = Math.abs(angle - quadrant * 90);
                // Only react when the device is within 25 degrees of a quadrant center.
                if (Math.min(difference, 360 - difference) > 25) {
                    return;
                }
                int target = orientationForQuadrant(quadrant, naturalLandscape);
                if (target != SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                    request(target);
                }
            }
        };
    }

    /**
     * Maps a quadrant to an orientation constant by indexing the table directly, so quadrant must
     * be 0 to 3.
     */
    static int orientationForQuadrant(int quadrant, boolean naturalLandscape) {
        int[] portrait = {
            SCREEN_ORIENTATION_PORTRAIT,
            SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            SCREEN_ORIENTATION_LANDSCAPE
        };
        int[] landscape = {
            SCREEN_ORIENTATION_LANDSCAPE,
            SCREEN_ORIENTATION_PORTRAIT,
            SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
            SCREEN_ORIENTATION_REVERSE_PORTRAIT
        };
        return (naturalLandscape ? landscape : portrait)[quadrant];
    }

    /**
     * The linked activity is updated first, only while it is still alive and not already at
     * target. With a cover, the request is skipped only when the activity already has target and
     * the cover has nothing pending; otherwise it goes to the cover even if unchanged. Without a
     * cover, setRequestedOrientation is called only on a change.
     */
    private void request(int target) {
        if (linkedActivity != null
            && !linkedActivity.isFinishing()
            && !linkedActivity.isDestroyed()
            && linkedActivity.getRequestedOrientation() != target) {
            linkedActivity.setRequestedOrientation(target);
        }
        if (rotationCover != null) {
            if (activity.getRequestedOrientation() == target && !rotationCover.hasPendingOrientation()) {
                return;
            }
            rotationCover.requestOrientation(target);
        } else if (activity.getRequestedOrientation() != target) {
            activity.setRequestedOrientation(target);
        }
    }

    /**
     * Has an effect only when a cover exists.
     */
    public void frameReady(int width, int height) {
        if (rotationCover != null) {
            rotationCover.onSurfaceChanged(width, height);
        }
    }

    /**
     * Enables the listener only when the device can report orientation; otherwise the
     * constructor's initial request stays in place.
     */
    public void resume() {
        if (listener.canDetectOrientation()) {
            listener.enable();
        }
    }

    /**
     * Also called on destroy. It stops sensor callbacks and resets the cover, if there is one.
     */
    public void pause() {
        listener.disable();
        if (rotationCover != null) {
            rotationCover.reset();
        }
    }
}
