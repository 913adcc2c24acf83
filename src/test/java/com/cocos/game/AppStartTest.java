/*
 * Checks under Robolectric that the process runs MyApplication, and that a started AppActivity is
 * published in its static appActivity field, has a surface view, and that getInstance and
 * getAppContext return the same object.
 */
package com.cocos.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsWithItsApplicationAndActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // setup drives the activity through create, start and resume, so the checks below see its
        // state after a full start.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.appActivity);
        assertNotNull(activity.getSurfaceView());
        assertSame(MyApplication.getInstance(), MyApplication.getAppContext());
    }
}
