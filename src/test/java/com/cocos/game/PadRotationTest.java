/*
 * Runs AppActivity on a simulated 1280 by 800 dp landscape tablet with a fake accelerometer and
 * follows one rotation. A gravity reading along y requests portrait and puts an ImageView cover
 * over the content. The configuration change alone leaves the cover in place, and only a
 * surfaceChanged from the resized SurfaceView removes it. The test then calls the private cover
 * object's requestOrientation directly and checks that pausing removes every sensor listener.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cocos.game.utils.DeviceLayoutInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

/** Job 5: on a real tablet AppActivity follows the device's rotation behind a cover that the resized surface lifts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PadRotationTest {
    private Sensor accelerometer;

    @Before
    public void tablet() throws Exception {
        // DeviceLayoutInfo is measured once per process; this test's device is a new one.
        Field instance = DeviceLayoutInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static instance to null makes DeviceLayoutInfo.get measure again under this
        // test's tablet qualifiers; otherwise a layout measured earlier in the same process could
        // stay.
        instance.set(null, null);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the activity is built, so it already exists when the activity
        // starts.
        shadowOf(sensors).addSensor(accelerometer);
    }

    @Test
    public void turningTheTabletRotatesBehindACoverLiftedByTheResizedSurface() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        assertTrue(DeviceLayoutInfo.get(activity).isRealPad);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ViewGroup content = activity.findViewById(android.R.id.content);

        // Held upright: the accelerometer reads gravity along its y axis.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.8f, 0f}).build());
        // idleFor advances the main looper clock by 200 ms, so work posted or delayed after the
        // reading runs before the orientation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The cover is the second child of the content frame; the next check confirms it is an
        // ImageView.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) instanceof ImageView);

        // The system turns the window; the surface reports its new size and the cover goes.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView surface = activity.getSurfaceView();
        // The configuration change and the idle alone still leave two children, so the cover waits
        // for the surface, not for the new configuration.
        assertEquals(2, content.getChildCount());
        // The surface reports its own current size, as the system would after the resize.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // Width 800 matches the w800dp portrait qualifiers; with the surface changed, only one
        // child is left.
        assertEquals(800, surface.getWidth());
        assertEquals(1, content.getChildCount());

        // A request for no fixed orientation after the turn unlocks the window.
        Object cover = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "padOrientation"), "rotationCover");
        ReflectionHelpers.callInstanceMethod(cover, "requestOrientation",
                ReflectionHelpers.ClassParameter.from(int.class, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Paused, the tablet stops following the sensor.
        controller.pause();
        // No listeners after pause means the sensor can no longer change the orientation while the
        // activity is paused.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
