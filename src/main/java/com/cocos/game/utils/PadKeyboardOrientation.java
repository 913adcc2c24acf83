/*
 * Watches every activity's lifecycle in the app. For the Cocos edit box activity, on devices that
 * DeviceLayoutInfo marks as a real pad, it attaches a PadOrientationController that also steers
 * AppActivity.appActivity. The controller's sensor listening follows that activity's resume and
 * pause, and the controller is dropped on destroy.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cocos.game.AppActivity;

import java.util.IdentityHashMap;
import java.util.Map;

public final class PadKeyboardOrientation implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by instance identity. Entries exist only for matched activities and are removed in
     * onActivityDestroyed.
     */
    private final Map<Activity, PadOrientationController> controllers = new IdentityHashMap<>();

    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new PadKeyboardOrientation());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Matches by class name string, so any other name leaves the activity without a
        // controller.
        if (!activity.getClass().getName().equals("com.cocos.lib.CocosEditBoxActivity")) {
            return;
        }
        DeviceLayoutInfo info = DeviceLayoutInfo.get(activity);
        if (!info.isRealPad) {
            return;
        }

        // Building the controller already requests an initial orientation for both activities,
        // before the first resume.
        controllers.put(activity, new PadOrientationController(activity, AppActivity.appActivity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PadOrientationController controller = controllers.get(activity);
        if (controller != null) {
            controller.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PadOrientationController controller = controllers.get(activity);
        if (controller != null) {
            controller.pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PadOrientationController controller = controllers.remove(activity);
        if (controller != null) {
            controller.pause();
        }
    }
}
