/*
 * Exercises the number picker, the pop-up input sheet, the native video page, display refresh-rate
 * reporting and the device layout query, each reached through AppActivity's static entry points.
 * Scripts the activity sends to the game are printed as lines prefixed "[evalString] ".
 * evaluated() idles the main looper, returns those scripts in order and clears the buffer, so each
 * assertion sees only what happened since the previous call. The pick and sheet helpers open a
 * dialog and return Robolectric's latest dialog, which the tests then drive with touch, key and
 * click events as a user would.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cocos.game.utils.Views.find;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.VideoView;

import cn.yjtech.pdisland.R;

import com.cocos.game.utils.DeviceLayoutInfo;
import com.cocos.game.utils.PopInputNewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Jobs 1, 2, 3, 4 and 6 as the game reaches them through AppActivity, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
    /**
     * The real stdout, restored after each test so later tests print normally.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ActivityController<AppActivity> controller;

    @Before
    public void start() throws Exception {
        // Both hold one per process; each test is a new start.
        Field instance = DeviceLayoutInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The input sheet that is currently shown; left set, a sheet from an earlier test's
        // activity would still count as open.
        Field active = PopInputNewDialog.class.getDeclaredField("active");
        active.setAccessible(true);
        active.set(null, null);
        // Capture starts before setup, so scripts sent while the activity starts, such as the
        // first 60 Hz refresh report, are recorded.
        System.setOut(new PrintStream(printed, true));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    /** The scripts evaluated since the last call, after the looper has run. */
    private List<String> evaluated() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = new ArrayList<>();
        // Only lines with the prefix count; substring(13) removes the 13 characters of
        // "[evalString] ".
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("[evalString] ")) scripts.add(line.substring(13));
        }
        // Cleared so the next call returns only scripts printed after this one.
        printed.reset();
        return scripts;
    }

    private static String picked(String value) {
        // The script expected when the picker closes; the value is a number, or the literal null
        // after a cancel or back.
        return "if(globalThis.__qsSelectNumCallback){globalThis.__qsSelectNumCallback(" + value + ");}";
    }

    /** Opens the picker and drags its wheel by ROWS rows upwards, slowly enough to snap. */
    private Dialog pick(int start, int end, int cur, int rows) {
        AppActivity.showNumberSelect(start, end, cur, false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wheel is the second child of the dialog's root layout.
        View wheel = ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // One row is 30 dp in pixels; at density 1 it is 30 px, so rows = 2 moves the pointer up
        // 60 px.
        float row = 30 * wheel.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // The move and the release come 500 ms apart, so there is little fling speed and the wheel
        // settles on a whole row. Dragging up raises the value: start 5 plus 2 rows gives 7.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 50, 100 - rows * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 50, 100 - rows * row, 0));
        return dialog;
    }

    @Test
    public void numberPickerSendsTheConfirmedNumberAndNullOnCancelOrBack() {
        // Drops scripts from the activity's start-up.
        evaluated();
        // The button labelled 确认 sends the wheel's value, which here is 7.
        find(pick(1, 10, 5, 2).getWindow().getDecorView(), "确认").performClick();
        assertEquals(List.of(picked("7")), evaluated());
        // With no drag, the button labelled 取消 still sends null, not the value shown.
        find(pick(1, 10, 5, 0).getWindow().getDecorView(), "取消").performClick();
        assertEquals(List.of(picked("null")), evaluated());
        Dialog dialog = pick(1, 10, 5, 0);
        // A full back press, down then up, also sends null.
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of(picked("null")), evaluated());
    }

    @Test
    public void numberPickerOrdersAReversedRangeAndKeepsTheWheelInsideIt() {
        evaluated();
        // 10..1 is 1..10, and 50 opens on 10; dragging past the end stays there.
        find(pick(10, 1, 50, 3).getWindow().getDecorView(), "确认").performClick();
        assertEquals(List.of(picked("10")), evaluated());
        // -4 is clamped to 1, and a negative row count drags downwards, which stays at 1.
        find(pick(10, 1, -4, -3).getWindow().getDecorView(), "确认").performClick();
        assertEquals(List.of(picked("1")), evaluated());
        // An empty range holds its one number.
        find(pick(3, 3, 9, 2).getWindow().getDecorView(), "确认").performClick();
        assertEquals(List.of(picked("3")), evaluated());
    }

    private static String input(String requestId, String action, String text, String reason) {
        // Text and reason are inserted as they are, without escaping, so the tests only pass
        // values free of quotes.
        return "(function(){var cb=globalThis&&globalThis.__popInputNewCallback;if(typeof cb==='function'){cb("
            + "{\"requestId\":\"" + requestId + "\",\"action\":\"" + action + "\",\"text\":\"" + text + "\",\"reason\":\"" + reason + "\"});}})();";
    }

    private Dialog sheet(String command) {
        AppActivity.showPopInputNew(command);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static EditText field(Dialog dialog) {
        // The sheet gives its EditText the focus when it opens, so the focused view is the field.
        return (EditText) dialog.getWindow().getDecorView().findFocus();
    }

    private static ImageButton button(Dialog dialog) {
        // The action button is the third child of the field's parent.
        return (ImageButton) ((ViewGroup) field(dialog).getParent()).getChildAt(2);
    }

    @Test
    public void inputSheetReportsTypingConfirmAndClose() {
        evaluated();
        Dialog dialog = sheet("{\"requestId\":\"r1\",\"title\":\"Name\"}");
        // The button shows drawable a while the field is empty and b once it holds text.
        assertEquals(R.drawable.a, shadowOf(button(dialog).getDrawable()).getCreatedFromResId());
        field(dialog).append("Ann");
        assertEquals(R.drawable.b, shadowOf(button(dialog).getDrawable()).getCreatedFromResId());
        button(dialog).performClick();
        // Typing sends change; the click then sends confirm, close and closed, all carrying reason
        // confirm.
        assertEquals(List.of(input("r1", "change", "Ann", ""), input("r1", "confirm", "Ann", "confirm"),
            input("r1", "close", "Ann", "confirm"), input("r1", "closed", "Ann", "confirm")), evaluated());
        assertFalse(dialog.isShowing());

        // Back closes the sheet while its field has the focus; a blank request id opens nothing.
        dialog = sheet("{\"requestId\":\"r2\"}");
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back sends close and closed with reason back and no confirm.
        assertEquals(List.of(input("r2", "close", "", "back"), input("r2", "closed", "", "back")), evaluated());
        // A blank request id creates no dialog, so the latest dialog is still r2's.
        assertSame(dialog, sheet("{\"requestId\":\"\"}"));
        // A control message for a request that is not showing sends nothing.
        AppActivity.controlPopInputNew("{\"requestId\":\"r3\",\"action\":\"close\"}");
        assertEquals(List.of(), evaluated());
    }

    @Test
    public void inputSheetKeepsItsTypeAndMaxLength() {
        Dialog dialog = sheet("{\"requestId\":\"d\",\"inputType\":\"digits\",\"maxLength\":3}");
        // digits uses TYPE_CLASS_NUMBER, and appending "a1b2c3d4" keeps only the digits up to
        // maxLength 3, giving "123".
        assertEquals(InputType.TYPE_CLASS_NUMBER, field(dialog).getInputType());
        field(dialog).append("a1b2c3d4");
        assertEquals("123", field(dialog).getText().toString());
        // Code points count, so an emoji is one; maxLength 0 falls back to 200.
        AppActivity.controlPopInputNew("{\"requestId\":\"d\",\"action\":\"update\",\"inputType\":\"any\",\"maxLength\":2,\"text\":\"\uD83D\uDE00xy\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The emoji is two chars but one code point, so a maxLength of 2 keeps it and "x".
        assertEquals("\uD83D\uDE00x", field(dialog).getText().toString());
        AppActivity.controlPopInputNew("{\"requestId\":\"d\",\"action\":\"update\",\"inputType\":\"letters\",\"maxLength\":0,\"text\":\"a-1 B\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The letters type drops "-", "1" and the space from "a-1 B", leaving "aB".
        assertEquals("aB", field(dialog).getText().toString());
        // The letters type sets the visible-password variation.
        assertTrue((field(dialog).getInputType() & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != 0);
        // Multiline text keeps its line breaks, other text loses them; blank text does not confirm.
        dialog = sheet("{\"requestId\":\"m\",\"multiline\":true,\"initialText\":\"a\\nb\"}");
        assertEquals("a\nb", field(dialog).getText().toString());
        dialog = sheet("{\"requestId\":\"s\",\"initialText\":\" a\\nb\"}");
        // A single-line sheet removes the line break but keeps the leading space.
        assertEquals(" ab", field(dialog).getText().toString());
        // Only whitespace; the change script it causes is cleared before the confirm is tried.
        AppActivity.controlPopInputNew("{\"requestId\":\"s\",\"action\":\"update\",\"text\":\"  \"}");
        evaluated();
        AppActivity.controlPopInputNew("{\"requestId\":\"s\",\"action\":\"confirm\"}");
        // Confirming blank text sends no script and leaves the sheet open.
        assertEquals(List.of(), evaluated());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void videoPageOpensAFileOrAUrlAndAClosesOnABlankOne() throws Exception {
        ShadowChoreographer.setPaused(true);
        File video = File.createTempFile("clip", ".mp4");
        String[] urls = {video.getPath(), "http://127.0.0.1:1/clip.mp4", " "};
        String[] shown = {"file://" + video.getPath(), "http://127.0.0.1:1/clip.mp4", null};
        for (int i = 0; i < urls.length; i++) {
            AppActivity.playNativeVideo(urls[i]);
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(NativeVideoActivity.class.getName(), intent.getComponent().getClassName());
            NativeVideoActivity page = Robolectric.buildActivity(NativeVideoActivity.class, intent).setup().get();
            // Only the blank entry leaves the page finishing.
            assertEquals(shown[i] == null, page.isFinishing());
            if (shown[i] != null) {
                ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
                // The VideoView is the first child of the page's root layout, and its URI is
                // compared as a string.
                assertEquals(shown[i], shadowOf((VideoView) root.getChildAt(0)).getVideoURIString());
            }
        }
    }

    @Test
    public void aVideoPausedInTheBackgroundStaysPausedWhenItsSurfaceComesBack() throws Exception {
        ShadowChoreographer.setPaused(true);
        AppActivity.playNativeVideo(File.createTempFile("clip", ".mp4").getPath());
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        ActivityController<NativeVideoActivity> page = Robolectric.buildActivity(NativeVideoActivity.class, intent).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) root.getChildAt(0);
        // The shadow player never prepares on its own, so the prepared callback is fired by hand;
        // the video then plays.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        // Back from the background, the rebuilt surface prepares the player again.
        page.pause().stop().restart().start().resume();
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertFalse(video.isPlaying());
    }

    /** The display switches to a mode of HZ, which the display manager announces. */
    private void refresh(float hz) throws Exception {
        // Keeps the current mode's physical size so only the refresh rate changes.
        Display.Mode mode = controller.get().getWindowManager().getDefaultDisplay().getMode();
        // changeDisplay is not public in the shadow, so it is called through reflection.
        Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
        change.setAccessible(true);
        change.invoke(null, Display.DEFAULT_DISPLAY, (Consumer<DisplayConfig>) config -> {
            config.supportedModes = new Display.Mode[]{new Display.Mode((int) hz, mode.getPhysicalWidth(), mode.getPhysicalHeight(), hz)};
            // The mode id is the rate as an int, 90 for 90 Hz, and matches the one supported mode.
            config.modeId = (int) hz;
        });
    }

    @Test
    public void refreshRateReachesTheGameWhileTheActivityRuns() throws Exception {
        // %s is filled with the float's string form, for example "90.0".
        String hz = "(function(){var f=globalThis.__islandAndroidDisplayRefreshChanged;if(typeof f==='function')f(%s);})();";
        assertEquals(List.of(String.format(hz, "60.0")), evaluated());
        refresh(90f);
        assertEquals(List.of(String.format(hz, "90.0")), evaluated());
        // Out of range readings are dropped; a paused activity hears nothing until it resumes.
        refresh(20f);
        // A 20 Hz reading sends no script.
        assertEquals(List.of(), evaluated());
        controller.pause();
        // While paused nothing is sent; on resume the latest reading, 120.0, is reported once.
        refresh(120f);
        assertEquals(List.of(), evaluated());
        controller.resume();
        assertEquals(List.of(String.format(hz, "120.0")), evaluated());
    }

    @Test
    public void deviceLayoutIsReturnedToTheScript() {
        // The expected layout for Robolectric's default display: 320 by 470 dp in portrait, not a
        // pad.
        assertEquals("{\"isRealPad\":false,\"portraitWidth\":320,\"portraitHeight\":470,\"source\":\"android-physical-display-dp\"}",
            AppActivity.getDeviceLayoutInfo());
    }
}
