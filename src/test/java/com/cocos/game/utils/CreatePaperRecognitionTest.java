/*
 * Drives CreatePaperNativeHelper's legend and grid recognition and AppActivity's colour-picker
 * dialog, with real bitmaps. Each recognition test draws a PNG with image() and passes its path
 * and a lenient JSON options string. It then reads the reply through ScriptOutput.await, keyed by
 * the callback name and the requestId or taskId it passed in. The picker tests create the
 * activity, open the dialog, drive it with touch events and clicks, and read its callback the same
 * way. Reflection reaches a static flag of XhsGridTextRecognizer and private methods of
 * XhsLegendTextRecognizer.
 */
package com.cocos.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cocos.game.utils.Views.find;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cocos.game.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native graphics mode makes Bitmap, Canvas and PNG compression do real pixel work, which the
 * recognisers need in order to find the drawn text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePaperRecognitionTest {
    /**
     * Each test reads the helpers' callbacks through this object by callback name and id; it is
     * replaced before every test and closed after it.
     */
    private ScriptOutput out;

    @Before
    public void setUp() {
        out = new ScriptOutput();
    }

    @After
    public void tearDown() {
        out.close();
    }

    /** A white image with each text drawn in black at its baseline (x, y). */
    private static String image(int width, int height, float size, Object... textAndXY) throws Exception {
        // The bitmap is erased to white, so the only dark or coloured pixels are the ones drawn
        // below.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The bounds windows in the tests assume bold glyphs at the size passed in, so a different
        // face or size moves the expected boxes.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        // Arguments come in triples of text, x and y; a trailing incomplete triple is ignored
        // because the loop needs i + 2 inside the array.
        for (int i = 0; i + 2 < textAndXY.length; i += 3) {
            String text = (String) textAndXY[i];
            // A text starting with # is a colour, not a word: it is drawn as a filled 30 by 30
            // square with its top-left at (x, y), so "#3366CC", 10, 30 covers x 10 to 40 and y 30
            // to 60.
            if (text.startsWith("#")) {
                paint.setColor(Color.parseColor(text));
                int x = (Integer) textAndXY[i + 1];
                int y = (Integer) textAndXY[i + 2];
                canvas.drawRect(x, y, x + 30, y + 30, paint);
            } else {
                // Words are reset to black, so a colour square drawn earlier does not tint later
                // text.
                paint.setColor(Color.BLACK);
                canvas.drawText(text, (Integer) textAndXY[i + 1], (Integer) textAndXY[i + 2], paint);
            }
        }
        // The helpers take a file path, so the bitmap is saved as a lossless PNG in a temporary
        // file that is removed when the JVM exits.
        File file = File.createTempFile("paper", ".png");
        file.deleteOnExit();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file.getPath();
    }

    /**
     * Linear search for the first token whose text matches exactly; it returns null when none
     * does, and a caller reading from that null then fails the test with an exception.
     */
    private static JSONObject token(JSONArray tokens, String text) {
        for (int i = 0; i < tokens.length(); i++) {
            if (text.equals(tokens.optJSONObject(i).optString("text"))) return tokens.optJSONObject(i);
        }
        return null;
    }

    @Test
    public void legendRecognitionSendsTokensWithBoxes() throws Exception {
        // A 480 by 200 legend of two code-and-count rows in 40 px text, with baselines at 60 and
        // 150.
        String legend = image(480, 200, 40, "B7", 20, 60, "25", 160, 60, "H20", 20, 150, "8", 160, 150);
        // The crop covers the whole image; org.json accepts the unquoted keys in this options
        // string.
        CreatePaperNativeHelper.recognizeLegend(legend, "{x:0,y:0,width:480,height:200}", "L1");
        JSONObject result = out.await("__onCreatePaperLegendRecognized", "requestId", "L1");
        assertTrue(result.getBoolean("success"));
        JSONObject h20 = token(result.getJSONArray("tokens"), "H20");
        JSONObject bounds = h20.getJSONObject("bounds");
        // H20 is drawn from x 20 on baseline 150, so its box must start near x 20, and its top
        // must sit above the baseline by about the height of 40 px bold glyphs, inside 110 to 125;
        // boxes are in image pixels.
        assertTrue(bounds.getInt("x") >= 15 && bounds.getInt("x") <= 30);
        assertTrue(bounds.getInt("y") >= 110 && bounds.getInt("y") <= 125);
        assertTrue(bounds.getInt("width") > 40 && bounds.getInt("width") < 120);
        // From this recognition B7 must come back tagged with source original.
        assertEquals("original", token(result.getJSONArray("tokens"), "B7").getString("source"));

        // A path that does not exist, with an empty crop, must answer with success false and the
        // helper's missing-legend message.
        CreatePaperNativeHelper.recognizeLegend(legend + ".missing", "{}", "L2");
        JSONObject missing = out.await("__onCreatePaperLegendRecognized", "requestId", "L2");
        assertFalse(missing.getBoolean("success"));
        assertEquals("图例原图不存在", missing.getString("message"));
    }

    @Test
    public void legendPassSendsTokensAndSourceSize() throws Exception {
        // A 300 by 100 image with a #3366CC square at (10, 30) and two words, A12 and the
        // bracketed count.
        String legend = image(300, 100, 40, "#3366CC", 10, 30, "A12", 60, 60, "(34)", 160, 60);
        // The colour probe asks for the 20 by 20 area at (12, 32), which lies wholly inside the
        // square spanning x 10 to 40 and y 30 to 60.
        CreatePaperNativeHelper.recognizeLegendPass(legend, "{x:0,y:0,width:300,height:100}",
                "{filter:enhanced,source:enhanced,scale:2,passId:p1,colorProbes:[{id:swatch,x:12,y:32,width:20,height:20}]}", "P1");
        JSONObject result = out.await("__onCreatePaperLegendPassRecognized", "requestId", "P1");
        assertTrue(result.getBoolean("success"));
        // 600 and 200 are the image's 300 by 100 times the scale of 2 from the options.
        assertEquals(600, result.getInt("sourceWidth"));
        assertEquals(200, result.getInt("sourceHeight"));
        JSONArray tokens = result.getJSONArray("tokens");
        JSONObject code = token(tokens, "A12");
        assertEquals("enhanced", code.getString("filter"));
        // A12 is drawn at x 60; a box starting between 55 and 70, rather than near 120, shows
        // token bounds are mapped back to the unscaled image even though the source was doubled.
        assertTrue(code.getJSONObject("bounds").getInt("x") >= 55 && code.getJSONObject("bounds").getInt("x") <= 70);
        // The probe comes back as a token with a reserved text, and since its area holds only
        // square pixels, its background hex must be the square's colour exactly.
        assertEquals("#3366CC", token(tokens, "__COLOR_PROBE__").getString("backgroundHex"));
    }

    @Test
    public void gridRecognitionMapsWordsToCellsAndSkipsBlanks() throws Exception {
        // 4 x 2 cells of 96 px: codes in cells 0, 2 and 5, the rest blank.
        String grid = image(384, 192, 30, "B7", 25, 58, "H20", 214, 58, "M5", 120, 154);
        // With width 4 the cell index is row times 4 plus column, each column 96 px wide: H20 at x
        // 214 falls in column 2 (192 to 288) of row 0, index 2, and M5 at (120, 154) in column 1
        // of row 1, index 5.
        CreatePaperNativeHelper.recognizeGrid(grid, "{width:4,height:2,legendMode:none}", "G1");
        JSONObject result = out.await("__onCreatePaperGridRecognized", "taskId", "G1");
        assertTrue(result.getBoolean("success"));
        JSONArray cells = result.getJSONArray("cells");
        // Every cell is reported, blank ones included, so the count is 4 times 2.
        assertEquals(8, cells.length());
        String[] expected = {"B7", "", "H20", "", "", "M5", "", ""};
        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            JSONArray texts = cell.getJSONArray("texts");
            // Cells are matched by their own index field, so the check does not depend on the
            // order of the array.
            String code = expected[cell.getInt("index")];
            assertEquals("cell " + cell, code.isEmpty() ? 0 : 1, texts.length());
            if (code.isEmpty()) continue;
            assertEquals(code, texts.getJSONObject(0).getString("text"));
            JSONObject bounds = texts.getJSONObject(0).getJSONObject("bounds");
            // Text bounds here are fractions of the cell, and a code drawn well inside its cell
            // must start after 0 and end before 1.
            assertTrue(bounds.getDouble("x") > 0 && bounds.getDouble("x") + bounds.getDouble("width") < 1);
            assertEquals("inside", texts.getJSONObject(0).getString("spatialStatus"));
        }
        // Five of the eight cells hold no drawing, and the first log entry must count all five as
        // skipped blanks.
        assertEquals(5, result.getJSONArray("logs").getJSONObject(0).getInt("skippedBlankCells"));
        // Progress callbacks are checked in the order they were recorded: prepare first, then
        // primary, reporting all 8 cells done.
        List<JSONObject> progress = out.calls("__onCreatePaperGridProgress");
        assertEquals("prepare", progress.get(0).getString("phase"));
        assertEquals("primary", progress.get(1).getString("phase"));
        assertEquals(8, progress.get(1).getInt("done"));

        // A missing grid image fails with its own message under the new taskId.
        CreatePaperNativeHelper.recognizeGrid(grid + ".missing", "{width:4,height:2}", "G2");
        JSONObject missing = out.await("__onCreatePaperGridRecognized", "taskId", "G2");
        assertFalse(missing.getBoolean("success"));
        assertEquals("图纸原图不存在", missing.getString("message"));
    }

    @Test
    public void gridCancelStopsWithCancelled() throws Exception {
        // 768 by 384 with 8 by 4 cells keeps 96 px cells while giving 32 cells of work to cancel.
        String grid = image(768, 384, 30, "A1", 25, 58, "B2", 121, 58, "C3", 217, 58, "D4", 313, 250);
        CreatePaperNativeHelper.recognizeGrid(grid, "{width:8,height:4}", "G3");
        // The cancel follows the start at once, with no wait between the two calls.
        CreatePaperNativeHelper.cancelGridRecognition("G3");
        JSONObject result = out.await("__onCreatePaperGridRecognized", "taskId", "G3");
        assertTrue(result.getBoolean("cancelled"));
        assertFalse(result.getBoolean("success"));
        assertEquals("已取消识别", result.getString("message"));
        // A recognition cancelled while the recogniser runs refuses new work until that run ends.
        Field draining = XhsGridTextRecognizer.class.getDeclaredField("MLKIT_DRAINING");
        draining.setAccessible(true);
        // The static flag is polled through reflection every 10 ms for up to 3000 rounds, about 30
        // s, stopping as soon as it clears.
        for (int i = 0; i < 3000 && ((AtomicBoolean) draining.get(null)).get(); i++) Thread.sleep(10);
        // The flag is static, so left set it would also turn away the recognitions started by
        // later tests.
        assertFalse(((AtomicBoolean) draining.get(null)).get());
    }

    @Test
    public void colourPickerSendsChoiceAndCancel() throws Exception {
        // The picker is shown by the activity, so one is created, started and resumed first.
        Robolectric.buildActivity(AppActivity.class).setup();
        // Two library colours, A1 and A2, both in group A.
        String colors = "libraryColors:[{id:A1,hex:'#E53935',group:A},{id:A2,hex:'#1E88E5',group:A}]";
        AppActivity.showCreatePaperColorPicker("{requestId:c1," + colors + "}");
        // Idling the main looper for 100 ms lets the posted dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        // The sheet's title must be present; Views.find is used here to look a view up by its
        // text.
        assertTrue(find(root, "选择色号") != null);
        // A tap on the second swatch (A2) of the 320 px wide sheet, then confirm.
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, not a drag; the coordinates are in
        // the decor view's own space.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 61, 155, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 61, 155, 0));
        find(root, "确认当前色号").performClick();
        JSONObject choice = out.await("__onCreatePaperColorPicked", "requestId", "c1");
        assertTrue(choice.getBoolean("success"));
        assertEquals("confirm", choice.getString("action"));
        assertEquals("A2", choice.getString("selectedColorCode"));
        // Confirming also dismisses the dialog.
        assertFalse(dialog.isShowing());

        // The second picker starts with A1 already selected and is then cancelled without
        // confirming.
        AppActivity.showCreatePaperColorPicker("{requestId:c2,selectedColorCode:A1," + colors + "}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        JSONObject cancel = out.await("__onCreatePaperColorPicked", "requestId", "c2");
        assertFalse(cancel.getBoolean("success"));
        assertTrue(cancel.getBoolean("cancelled"));
        // A cancel reports an empty selected code, not the preselected A1.
        assertEquals("", cancel.getString("selectedColorCode"));
    }

    /**
     * Each event takes the current time as its event time, while the shared downTime ties the
     * events of one gesture together.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void theIndexRailLetterFollowsADragOnTheColours() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        JSONArray colors = new JSONArray();
        // Four groups of 24 colours, 96 in all, so the list scrolls; every swatch has the same
        // hex, so only position and group tell them apart.
        for (String group : new String[]{"A", "B", "C", "D"}) {
            for (int i = 1; i <= 24; i++) colors.put(new JSONObject().put("id", group + i).put("hex", "#E53935").put("group", group));
        }
        AppActivity.showCreatePaperColorPicker(new JSONObject().put("requestId", "c3").put("libraryColors", colors).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView a = (TextView) find(root, "A");
        TextView c = (TextView) find(root, "C");
        // A tap on the rail's C jumps to those colours and makes C the active letter.
        View item = (View) c.getParent();
        View rail = (View) item.getParent().getParent();
        // The tap point is the centre of C's item in rail coordinates: the column's top, plus the
        // item's top within the column, plus half the item's height.
        float y = ((View) item.getParent()).getTop() + item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touch(rail, now, MotionEvent.ACTION_DOWN, 10, y);
        touch(rail, now, MotionEvent.ACTION_UP, 10, y);
        // The active letter is drawn in black.
        assertEquals(Color.BLACK, c.getCurrentTextColor());
        // A drag down on the colours scrolls back to the top, and A is the active letter again.
        ViewGroup library = (ViewGroup) rail.getParent();
        View scroll = library.getChildAt(0) instanceof ScrollView ? library.getChildAt(0) : library.getChildAt(1);
        // Jumping to C must have scrolled the colours down.
        assertTrue(scroll.getScrollY() > 0);
        now = SystemClock.uptimeMillis();
        touch(scroll, now, MotionEvent.ACTION_DOWN, 100, 20);
        // Thirty moves of 40 px carry the finger from y 20 to 1220, a downward drag of 1200 px,
        // which pulls the content back toward its start.
        for (int step = 1; step <= 30; step++) touch(scroll, now, MotionEvent.ACTION_MOVE, 100, 20 + step * 40);
        touch(scroll, now, MotionEvent.ACTION_UP, 100, 1220);
        // Half a second of idling lets any fling or posted rail update finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, scroll.getScrollY());
        assertEquals(Color.BLACK, a.getCurrentTextColor());
    }

    /**
     * Reflection reaches a private static method of XhsLegendTextRecognizer that takes one String,
     * and returns its boxed result; an exception inside it surfaces wrapped in
     * InvocationTargetException.
     */
    private static Object call(String name, Object argument) throws Exception {
        Method method = XhsLegendTextRecognizer.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return method.invoke(null, argument);
    }

    @Test
    public void codeNormalisationAndKnownRanges() throws Exception {
        // The expected values pin the normalisation: b1O becomes B10, H0B becomes H8 and ZGS
        // becomes ZG5, while 34, which has no letter, and A1234 give null.
        assertEquals("B10", call("normalizeCodeForQuality", "b1O"));
        assertEquals("H8", call("normalizeCodeForQuality", "H0B"));
        assertEquals("ZG5", call("normalizeCodeForQuality", "ZGS"));
        assertNull(call("normalizeCodeForQuality", "34"));
        assertNull(call("normalizeCodeForQuality", "A1234"));
        // Range checks: A26 is inside and A27 outside, D12 inside and D40 outside, and X3 is
        // outside, while M1S and the bracketed count (34) are not flagged.
        assertEquals(false, call("isOutsideKnownRange", "A26"));
        assertEquals(true, call("isOutsideKnownRange", "A27"));
        assertEquals(false, call("isOutsideKnownRange", "M1S"));
        assertEquals(true, call("isOutsideKnownRange", "X3"));
        assertEquals(true, call("isOutsideKnownRange", "D40"));
        assertEquals(false, call("isOutsideKnownRange", "D12"));
        assertEquals(false, call("isOutsideKnownRange", "(34)"));
    }

    @Test
    public void incompleteLegendFailsTheQualityGateAndIsRetried() throws Exception {
        // Three codes, one without its count: the fast path is refused and targeted retries run.
        String legend = image(520, 260, 40, "A12", 20, 60, "34", 160, 60, "B7", 20, 140, "5", 160, 140,
                "H20", 20, 220);
        // Five words: A12 with 34, B7 with 5, and H20 with no count on its row.
        CreatePaperNativeHelper.recognizeLegend(legend, "{x:0,y:0,width:520,height:260}", "Q1");
        JSONObject result = out.await("__onCreatePaperLegendRecognized", "requestId", "Q1");
        assertTrue(result.getBoolean("success"));
        // The log arrives as a JSON array inside a string, so it is parsed a second time.
        JSONArray log = new JSONArray(result.getString("log"));
        JSONObject gate = null;
        int retries = 0;
        for (int i = 0; i < log.length(); i++) {
            JSONObject event = log.getJSONObject(i);
            // Only the first accuracy_gate event is kept for the checks, while every stage whose
            // name starts with targeted adds to the retry count.
            if ("accuracy_gate".equals(event.optString("stage")) && gate == null) gate = event;
            if (event.optString("stage").startsWith("targeted")) retries++;
        }
        // The first gate must choose continue-recovery and list the incomplete code-count pairs
        // among its reasons.
        assertEquals("continue-recovery", gate.getString("decision"));
        assertTrue(gate.getJSONArray("reasons").toString().contains("incomplete-code-count-pairs"));
        assertTrue(retries > 0);
    }
}
