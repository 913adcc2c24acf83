/*
 * Drives AppActivity under Robolectric as if a person and a device were present. It builds the
 * activity, then reads a script file line by line, each line a command such as click, tap, turn or
 * pick, or a static method call. After each line that does not run in the background, it settles
 * the main looper until background work goes quiet. The device is simulated in shared state: a
 * document picker, Bluetooth and a BLE peripheral, an accelerometer, one activity started for a
 * result (shown), and pages of this app that cover AppActivity (pages).
 */
package com.cocos.game;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** The start: plays the host's part and runs the lines of -Dscript=FILE (see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Threads alive right after setup; settle counts only threads outside this set as possible
     * work.
     */
    private final Set<Thread> baseline = new HashSet<>();
    private ActivityController<AppActivity> controller;
    /** The other app's activity that the app started for a result and that now covers it. */
    private ShadowActivity.IntentForResult shown;
    /**
     * Counts picks so each picked file gets its own content URI, starting at 1.
     */
    private int picks;
    /** The window that the last frame drew. */
    private View drawn;
    /** Activities of this app that the app started, newest last; they cover AppActivity. */
    private final List<ActivityController<?>> pages = new ArrayList<>();
    /**
     * Added to the sensor manager in run before the activity is built, so it exists when the
     * activity is created.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Test
    public void run() throws Exception {
        // The picker is present from the start; the uninstall command removes it.
        installPicker();
        // -Dqualifiers=... picks the device, e.g. w1280dp-h800dp-land for a tablet.
        if (System.getProperty("qualifiers", "").length() > 0) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        shadowOf(sensors()).addSensor(accelerometer);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The snapshot is taken after setup, so threads started during setup never keep settle
        // busy.
        baseline.addAll(Thread.getAllStackTraces().keySet());
        settle();
        String script = System.getProperty("script");
        // With no script the run ends after the first settle.
        if (script == null || script.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(script))) {
            // $FILES is replaced in every line, comment lines included, by the app's files
            // directory path.
            line = line.trim().replace("$FILES", RuntimeEnvironment.getApplication().getFilesDir().getPath());
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A line ending in " &" is not followed by a settle, so the next line acts while its
            // work may still be pending.
            boolean background = line.endsWith(" &");
            if (background) line = line.substring(0, line.length() - 2).trim();
            List<String> words = split(line);
            // The command word is removed, so words holds only the arguments, with quote
            // characters stripped; rest is the raw text after the command, quotes kept.
            String command = words.remove(0);
            String rest = line.substring(command.length()).trim();
            switch (command) {
                // click and type take the unquoted rest, so spaces inside the text survive.
                case "click": click(topView(), unquote(rest)); break;
                case "tap": tap(Float.parseFloat(words.get(0)), Float.parseFloat(words.get(1))); break;
                case "drag": drag(Float.parseFloat(words.get(0)), Float.parseFloat(words.get(1)), Float.parseFloat(words.get(2))); break;
                // Appends to whatever has focus in the top window; with no focus this throws
                // NullPointerException, and with a focused view that is not an EditText,
                // ClassCastException.
                case "type": ((EditText) topView().findFocus()).append(unquote(rest)); break;
                case "back": back(); break;
                case "turn": turn(Integer.parseInt(rest)); break;
                case "shot": shot(rest); break;
                case "wait": pass(Long.parseLong(rest)); break;
                case "pick": pick(rest); break;
                case "push": push(Paths.get(words.get(0)), RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(words.get(1))); break;
                case "uninstall": uninstallPicker(); break;
                case "bluetooth": bluetooth("on".equals(rest)); break;
                // Both words share one handler; only the command word decides the answer.
                case "allow": case "deny": answerPermissions("allow".equals(command)); break;
                case "peripheral": peripheral(words.get(0), words.get(1)); break;
                case "install": install(rest); break;
                // The text is parsed with URI_INTENT_SCHEME and started from the application,
                // which needs FLAG_ACTIVITY_NEW_TASK because it is not an activity.
                case "open": RuntimeEnvironment.getApplication().startActivity(
                        Intent.parseUri(unquote(rest), Intent.URI_INTENT_SCHEME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); break;
                // Any other word is taken as Class.method and called by reflection with the
                // remaining words as arguments.
                default: call(command, words);
            }
            if (!background) settle();
        }
    }

    /** The device's document picker and gallery, answering OPEN_DOCUMENT, GET_CONTENT and PICK of images. */
    private static final ComponentName PICKER = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");

    /** Another app on the device, e.g. com.tencent.mobileqq. */
    private static void install(String packageName) {
        // Registers only a package entry, with no activities.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(packageManager()).installPackage(info);
    }

    /**
     * Adds the picker package, its activity and one filter per action. Each filter lists DEFAULT
     * and OPENABLE and image data, so only intents whose categories are among those and whose type
     * is an image resolve to the picker.
     */
    private static void installPicker() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PICKER.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(packageManager()).installPackage(info);
        shadowOf(packageManager()).addActivityIfNotPresent(PICKER);
        for (String action : new String[]{Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            filter.addDataType("image/*");
            shadowOf(packageManager()).addIntentFilterForActivity(PICKER, filter);
        }
    }

    /** `uninstall picker`: the device has no picker app. */
    private static void uninstallPicker() {
        // Undoes installPicker in reverse: filters first, then the activity, then the package.
        shadowOf(packageManager()).clearIntentFilterForActivity(PICKER);
        shadowOf(packageManager()).removeActivity(PICKER);
        shadowOf(packageManager()).removePackage(PICKER.getPackageName());
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** `bluetooth on|off`: the phone (one with BLE) switches Bluetooth and says so to the apps. */
    private static void bluetooth(boolean on) {
        // BLE support is declared on every call, so a script need not set it before switching.
        shadowOf(packageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** `allow` / `deny`: the person's answer to the permission dialog, through the activity's own result path. */
    private void answerPermissions(boolean allow) {
        // Only a shown activity-for-result with the permission-request action counts; anything
        // else stops the run.
        if (shown == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shown.intent.getAction())) {
            throw new IllegalStateException("no permission dialog shows");
        }
        String[] names = shown.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The results array starts as all zeros, which is PERMISSION_GRANTED, so allow only grants
        // the permissions and keeps the array; deny fills it with PERMISSION_DENIED.
        int[] results = new int[names.length];
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The answer goes through receiveResult with the same request intent, so the activity
        // handles it like a real dialog result.
        shadowOf(controller.get()).receiveResult(shown.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shown = null;
        // Resumes because settle paused AppActivity when the dialog was recorded.
        controller.resume();
    }

    /**
     * A BLE peripheral nearby: `peripheral ADDRESS advertise` reaches the running scans; `connected` and
     * `disconnected` answer the app's connection, offering service fff0 with characteristic fff1
     * (read/write/notify, value 01 02 03, and its CCCD); `notify` sends a notification of 09 08.
     */
    private static void peripheral(String address, String what) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        if ("advertise".equals(what)) {
            // Every scan callback registered with the LE scanner gets one result for this device
            // at -60 RSSI, with no scan record.
            for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
            }
            return;
        }
        // Each GATT of the device that is still open is handled; closed ones are skipped.
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isClosed()) continue;
            if ("notify".equals(what)) {
                // notify needs an earlier connected on this GATT, which adds service fff0; without
                // it getService gives null and this line throws.
                BluetoothGattCharacteristic c = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                        .getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, new byte[]{9, 8});
                continue;
            }
            // disconnected adds no services; it only reaches the state change below.
            if (!"connected".equals(what)) continue;
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(new byte[]{1, 2, 3});
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        // advertise has already returned and notify skips this, so only connected reports
        // STATE_CONNECTED; any other word, disconnected included, reports STATE_DISCONNECTED.
        if (!"notify".equals(what)) shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                "connected".equals(what) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
    }

    /** `pick FILE` returns a content URI that reads FILE, `pick cancel` backs out; the app resumes. */
    private void pick(String answer) {
        // A pick needs an activity started for a result, which settle records in shown.
        if (shown == null) throw new IllegalStateException("no picker shows");
        Intent data = null;
        if (!"cancel".equals(answer)) {
            // Each pick gets a new document id, image%3A1, then image%3A2 and so on, so an earlier
            // URI keeps reading its own file.
            Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + (++picks));
            File file = new File(answer);
            // The file opens only when the app reads the URI; a missing file fails then, as
            // UncheckedIOException, not here.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            data = new Intent().setData(uri);
        }
        // cancel returns RESULT_CANCELED with null data; a file returns RESULT_OK with the URI as
        // data.
        shadowOf(controller.get()).receiveResult(shown.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shown = null;
        controller.resume();
    }

    /**
     * The target is split at its last dot, e.g. com.x.Foo.bar calls bar on com.x.Foo; the first
     * public static method with that name and argument count in getMethods order is used. A target
     * with no dot throws in substring.
     */
    private void call(String target, List<String> args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(target.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.size()) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) values[i] = convert(types[i], args.get(i));
            // Prints the result; a void method prints null.
            System.out.println("[return] " + method.invoke(null, values));
            return;
        }
        throw new NoSuchMethodException(target + " with " + args.size() + " arguments");
    }

    /**
     * Only int, float and boolean are parsed; every other parameter gets the string, or null for
     * the word null.
     */
    private static Object convert(Class<?> type, String value) {
        if (type == int.class) return Integer.parseInt(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        return "null".equals(value) ? null : value;
    }

    /**
     * The last root name is taken as the top window; with no window open, this indexing throws.
     */
    private static View topView() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        String[] names = global.getViewRootNames();
        return global.getRootView(names[names.length - 1]);
    }

    /**
     * Finds the view, then climbs to its nearest clickable ancestor, e.g. a label inside a
     * clickable row clicks the row; if none is clickable, the highest View parent reached is
     * clicked.
     */
    private static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new IllegalStateException("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Views that are not VISIBLE are skipped together with all their children.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Needs an exact match of a TextView's text or of any view's content description.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so of overlapping views the one drawn on top is
            // found.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Copies a folder of this machine into the app's files, as adb push does ($FILES in a line is that folder). */
    private static void push(java.nio.file.Path from, java.nio.file.Path to) throws Exception {
        // Files.walk visits each directory before its contents, so directories exist before files
        // are copied into them; existing files are overwritten.
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(from)) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths::iterator) {
                // Converted to a string so a relative path from the host's file system resolves
                // against the app's path.
                java.nio.file.Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void tap(float x, float y) {
        View root = topView();
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart give a tap, well short of a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A slow finger from (X, Y1) to (X, Y2): down, ten moves, then up after a still half second. */
    private static void drag(float x, float y1, float y2) {
        View root = topView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y1, 0));
        for (int step = 1; step <= 10; step++) {
            // Step k is k tenths of the way, 50 ms per step, e.g. from 100 to 600 step 3 sits at
            // 250.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * step, MotionEvent.ACTION_MOVE, x, y1 + (y2 - y1) * step / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y2, 0));
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The device is turned DEG degrees from its natural position (90: left side up) and the
     *  accelerometer reads it; Android then turns the window to the side AppActivity asks for, and
     *  the game's surface reports its new size. */
    private void turn(int degrees) throws InterruptedException {
        // Gravity is split by the angle, x = -9.8 sin and y = 9.8 cos; e.g. 90 degrees gives x
        // about -9.8 and y about 0.
        double angle = Math.toRadians(degrees);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{(float) (-9.8 * Math.sin(angle)), (float) (9.8 * Math.cos(angle)), 0f}).build());
        // Gives posted work 200 ms of looper and real time before the requested orientation is
        // read.
        pass(200);
        int asked = controller.get().getRequestedOrientation();
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        boolean port = asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        boolean nowLand = controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only a landscape or portrait request that disagrees with the current configuration turns
        // the window; a matching or other request leaves it as it is.
        if (!(land && !nowLand) && !(port && nowLand)) return;
        // Qualifiers change before configurationChange, so the recreated configuration already has
        // the new orientation.
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        controller.configurationChange();
        settle();
        SurfaceView surface = controller.get().getSurfaceView();
        System.out.println("[turned] " + (land ? "land " : "port ") + surface.getWidth() + "x" + surface.getHeight());
        // The fake holder reports RGBA_8888 and the width and height measured after the settle.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
    }

    private static void back() {
        View root = topView();
        // A down and up pair, as a real key press sends, delivered to the top window.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Draws a fresh frame of the top window and writes it as PNG; the quality 100 has no effect on
     * PNG, which is lossless.
     */
    private static void shot(String file) throws Exception {
        Bitmap bitmap = frame(topView());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[shot] " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void pass(long ms) throws InterruptedException {
        // Advances the looper clock and real time together in steps of at most 50 ms, e.g. 120 ms
        // runs 50, 50, then 20.
        for (long left = ms; left > 0; left -= 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            Thread.sleep(Math.min(50, left));
        }
    }

    /** Runs the main looper until no new thread or background looper is busy and nothing is due, for at most 30 s. */
    private void settle() throws InterruptedException {
        // Needs five quiet rounds in a row, each about 20 ms apart, within 30 s; any busy round
        // resets the count to zero.
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            boolean busy = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // A thread counts as busy only if it is new since setup, is not this thread, is
                // runnable, and is not waiting in a selector.
                if (!baseline.contains(thread.getKey()) && thread.getKey() != Thread.currentThread()
                        && thread.getKey().getState() == Thread.State.RUNNABLE && !listening(thread.getValue())) busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A background looper is busy while it has queued work or its thread is runnable.
                if (looper != Looper.getMainLooper() && (!shadowOf(looper).isIdle()
                        || looper.getThread().getState() == Thread.State.RUNNABLE)) busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            // Frames are drawn only while no page of this app covers AppActivity.
            if (pages.isEmpty()) draw();
            Thread.sleep(20);
        }
        // Checked once after the loop; a result-start with request code 0 or more becomes shown
        // when none is shown yet, and AppActivity pauses as if covered.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (started != null && shown == null && started.requestCode >= 0) {
            System.out.println("[started] " + started.intent.getAction() + " " + started.intent.getType());
            shown = started;
            controller.pause();
        }
    }

    /** A thread that only waits for connections (a server's selector) is not work in progress. */
    private static boolean listening(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            // Any frame of the stack matching class and method name is enough.
            if (frame.getClassName().equals("sun.nio.ch.SelectorImpl") && frame.getMethodName().equals("select")) return true;
        }
        return false;
    }

    /** The device draws a frame of the top window after each change, so taps and clicks meet what is shown. */
    private void draw() {
        View root = topView();
        // The same window is not redrawn unless something in it is dirty.
        if (root == drawn && !root.isDirty()) return;
        drawn = root;
        frame(root);
    }

    /** One frame of the window, as the device draws it and a `shot` saves it. */
    private static Bitmap frame(View root) {
        // A window of zero size still gets a 1x1 bitmap, since createBitmap refuses zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Android's part: an activity start that resolves to the running AppActivity reaches its onNewIntent. */
    private void deliverStarted() {
        Intent intent;
        // Drains every start: an explicit intent to another activity of this package covers
        // AppActivity; one resolving to AppActivity reaches onNewIntent; all others, other apps
        // included, are only printed.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            String target = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : info == null ? null : info.activityInfo.name;
            if (target != null && !AppActivity.class.getName().equals(target) && intent.getComponent() != null
                    && RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("[startActivity] " + intent.toUri(0));
                cover(intent);
                continue;
            }
            System.out.println("[startActivity] " + intent.toUri(0));
            if (AppActivity.class.getName().equals(target)) controller.newIntent(intent);
        }
        // Walks newest first and destroys each finishing page; when the last one goes, frames
        // resume and AppActivity resumes.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (!pages.get(i).get().isFinishing()) continue;
            pages.remove(i).pause().stop().destroy();
            if (pages.isEmpty()) {
                ShadowChoreographer.setPaused(false);
                controller.resume();
            }
        }
    }

    /** Another activity of this app comes up over AppActivity, which pauses; once it finishes it is
     *  destroyed and AppActivity resumes. Meanwhile frames come only with `wait`, as such a page may
     *  animate without end (no video plays here). */
    private void cover(Intent intent) {
        ActivityController<? extends Activity> page;
        try {
            // The page class comes from the intent's component; an unknown class stops the run.
            page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        boolean first = pages.isEmpty();
        // Only the first page pauses AppActivity; later pages stack over it.
        if (first) controller.pause();
        // A page that closes as it opens (WeChat's answer screens) hands on its intent and covers nothing.
        if (page.create().get().isFinishing()) {
            page.destroy();
            if (first) controller.resume();
            return;
        }
        // Frame callbacks pause only once a page really stays, and resume in deliverStarted when
        // the last page goes.
        if (first) ShadowChoreographer.setPaused(true);
        // After create, the page goes through start, post-create, resume and visible, the usual
        // launch order.
        pages.add(page.start().postCreate(null).resume().visible());
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            // A quote toggles quoting and is itself dropped, so "a b" c gives the words a b and c;
            // runs of spaces give no empty words.
            if (c == '"') quoted = !quoted;
            else if (c == ' ' && !quoted) {
                if (word.length() > 0) words.add(word.toString());
                word.setLength(0);
            } else word.append(c);
        }
        if (word.length() > 0) words.add(word.toString());
        return words;
    }

    private static String unquote(String text) {
        // Strips one pair of surrounding double quotes; a lone quote character stays as it is.
        return text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }
}
