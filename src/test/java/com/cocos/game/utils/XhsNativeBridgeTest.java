/*
 * Tests the review protocol of XhsNativeBridge through AppActivity.xhsNativeInvoke. Requests are
 * JSON envelopes for session s1, and replies are read back from captured System.out as
 * globalThis.__islandXhsNativeReply calls carrying the same requestId. setUp draws a 480 x 480
 * image of 6 x 6 colored cells, and input builds matching review payloads whose group ids follow
 * PATTERN. begin and append load the cells; open attaches a review view to the decor view and
 * replies only once that view has drawn a frame. Taps are given in 720-unit design coordinates
 * scaled to the view width, dialogs are handled through ShadowDialog, and drain returns the events
 * recorded after a given index.
 */
package com.cocos.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cocos.game.utils.Views.find;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cocos.game.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The XHS bridge as the script reaches it through AppActivity, with the review drawn natively. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XhsNativeBridgeTest {
    /**
     * Indexed by (row + col) % 6, both for the image colors and for the group ids. Over 36 cells
     * each index comes up 6 times, so A1 and A2 (listed twice) get 12 cells each and B1 and W get
     * 6, which matches the expected counts in input.
     */
    private static final String[] PATTERN = {"A1", "A2", "B1", "W", "A1", "A2"};
    /**
     * Collects printed replies; reply clears it after each match.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private String imageUri;

    @Before
    public void setUp() throws Exception {
        original = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // 6 x 6 cells of 80 px: red, green, blue, white by the pattern.
        Bitmap image = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // Same indexing as PATTERN: A1 red, A2 green, B1 blue, W white.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.RED, Color.GREEN};
        for (int i = 0; i < 36; i++) {
            canvas.clipRect(0, 0, 480, 480);
            android.graphics.Paint paint = new android.graphics.Paint();
            // For example, cell 8 is row 1, col 2, so (1 + 2) % 6 = 3 and it is drawn white.
            paint.setColor(colors[(i / 6 + i % 6) % 6]);
            canvas.drawRect(i % 6 * 80, i / 6 * 80, i % 6 * 80 + 80, i / 6 * 80 + 80, paint);
        }
        File file = new File(activity.getFilesDir(), "grid.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        imageUri = "file://" + file.getAbsolutePath();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        System.setOut(original);
    }

    /**
     * Builds cell i in row-major order with its 80 px rectangle. White cells get "blank" when i is
     * odd and "" when it is even; cell 8, for example, gets "". Non-white cells with i % 7 == 0
     * (0, 7, 14, 21, 28, 35, the diagonal) get no group id, so they start out unrecognised.
     */
    static JSONObject cell(int i) throws Exception {
        JSONObject cell = new JSONObject().put("col", i % 6).put("row", i / 6).put("rect", new JSONObject()
                .put("x", i % 6 * 80).put("y", i / 6 * 80).put("width", 80).put("height", 80));
        String code = PATTERN[(i / 6 + i % 6) % 6];
        if (code.equals("W")) cell.put("groupId", i % 2 == 1 ? "blank" : "");
        else if (i % 7 != 0) cell.put("groupId", code);
        return cell;
    }

    /**
     * Cells from to to - 1. The three color ids share one hex value, and expected holds the
     * per-group counts for a full 36-cell grid.
     */
    private JSONObject input(String id, int from, int to) throws Exception {
        JSONArray cells = new JSONArray();
        for (int i = from; i < to; i++) cells.put(cell(i));
        JSONArray colors = new JSONArray();
        for (String code : new String[]{"A1", "A2", "B1"}) colors.put(new JSONObject().put("id", code).put("hex", "#112233"));
        return new JSONObject().put("id", id).put("imageUri", imageUri).put("width", 6).put("height", 6)
                .put("cropRect", new JSONObject().put("x", 0).put("y", 0).put("width", 480).put("height", 480))
                .put("cells", cells).put("colors", colors)
                .put("expected", new JSONObject().put("A1", 12).put("A2", 12).put("B1", 6));
    }

    /**
     * The deadline is 60 s ahead, which the bridge accepts. The session is always s1.
     */
    private String envelope(String requestId, String action, JSONObject payload) throws Exception {
        return new JSONObject().put("version", 1).put("requestId", requestId).put("sessionId", "s1")
                .put("action", action).put("deadlineAt", System.currentTimeMillis() + 60000)
                .put("payload", payload).toString();
    }

    /** Sends a request as the script does and returns the reply for it, or null if none came. */
    private JSONObject send(String requestId, String action, JSONObject payload) throws Exception {
        AppActivity.xhsNativeInvoke(envelope(requestId, action, payload));
        return reply(requestId);
    }

    private JSONObject review(String requestId, String verb, JSONObject payload) throws Exception {
        return send(requestId, "review.xhs." + verb + ".v1", payload);
    }

    /**
     * Scans from the last line backwards for up to 100 rounds of 20 ms, clearing the buffer on a
     * match. It returns null rather than throwing, so a caller that reads fields from a missing
     * reply fails with a NullPointerException.
     */
    private JSONObject reply(String requestId) throws Exception {
        String marker = "globalThis.__islandXhsNativeReply(";
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            String[] lines = out.toString("UTF-8").split("\n");
            for (int i = lines.length - 1; i >= 0; i--) {
                int at = lines[i].indexOf(marker);
                if (at < 0) continue;
                JSONObject message = new JSONObject(lines[i].substring(at + marker.length(), lines[i].lastIndexOf(")")));
                if (requestId.equals(message.optString("requestId"))) {
                    out.reset();
                    return message;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Opens a review: no reply until the view has drawn its first frame. */
    private JSONObject open(String id) throws Exception {
        AppActivity.xhsNativeInvoke(envelope("open-" + id, "review.xhs.open.v1", new JSONObject().put("id", id)));
        awaitView();
        // Before any frame is drawn, nothing printed may mention the open request, because the
        // reply waits for the first frame.
        assertFalse(out.toString("UTF-8").contains("open-" + id));
        frame();
        return reply("open-" + id);
    }

    private void awaitView() throws Exception {
        // Waits up to 200 rounds for the decor view's last child to be the review view. It does
        // not fail on timeout; later steps do.
        for (int round = 0; round < 200 && !reviewView().getClass().getName().endsWith("ReviewView"); round++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Assumes the review view is the child added most recently to the decor view.
     */
    private View reviewView() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    private void frame() {
        View view = reviewView();
        // Drawing into an offscreen bitmap the view's size counts as its frame, and idling then
        // runs whatever the draw posted, such as the open reply.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap at a point of the 720-unit design. */
    private void tap(float x, float y) {
        View view = reviewView();
        // For example, a 1080 px wide view gives a scale of 1.5, so design point 528 becomes 792
        // px.
        float scale = view.getWidth() / 720f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp, so the view sees a tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x * scale, y * scale, 0));
        frame();
    }

    /** Clicks a button of the latest dialog and lets its closing animation end. */
    private void clickInDialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), text).performClick();
        // 400 ms of looper time lets the dialog's closing animation finish before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private JSONArray drain(String requestId, int after) throws Exception {
        // Reads the events of review r1 that come after index after.
        return review(requestId, "drain", new JSONObject().put("id", "r1").put("after", after))
                .getJSONObject("data").getJSONArray("events");
    }

    @Test
    public void capabilitiesReportTheProtocol() throws Exception {
        JSONObject capabilities = new JSONObject(XhsNativeBridge.capabilities());
        assertEquals(1, capabilities.getInt("protocolVersion"));
        assertEquals(1, capabilities.getInt("colorReviewVersion"));
        assertEquals("android-xhs-native-v1", capabilities.getString("nativeBuild"));
    }

    @Test
    public void reviewRunsFromBeginToResultAndRestoresOnReopen() throws Exception {
        // The review starts with the first 30 cells while marked running, and append adds the last
        // six, for 36 in all.
        assertTrue(review("b1", "begin", new JSONObject().put("id", "r1")
                .put("input", input("r1", 0, 30).put("running", true))).getBoolean("success"));
        assertTrue(review("a1", "append", new JSONObject().put("id", "r1").put("cells",
                new JSONArray().put(cell(30)).put(cell(31)).put(cell(32)).put(cell(33)).put(cell(34)).put(cell(35))))
                .getBoolean("success"));
        JSONObject ready = open("r1");
        assertTrue(ready.getJSONObject("data").getBoolean("ready"));
        // The reply to open reports the native canvas renderer.
        assertEquals("android_canvas", ready.getJSONObject("data").getString("renderer"));
        tap(528, 226); // the status card while running: stop
        // Once the status says stopped and resumable, the same status-card spot acts as resume.
        review("p1", "patch", new JSONObject().put("id", "r1")
                .put("status", new JSONObject().put("running", false).put("canResume", true)));
        frame();
        tap(528, 226); // resume
        tap(83, 420); // the first unrecognised cell, then "blank"
        tap(521, 944);
        tap(620, 117); // next, with unrecognised cells left: confirm the prompt
        clickInDialog("\u786e\u5b9a");
        // Events are recorded in action order: stop, resume, the cell change, then next.
        JSONArray events = drain("d1", 0);
        assertEquals("stop", events.getJSONObject(0).getString("action"));
        assertEquals("resume", events.getJSONObject(1).getString("action"));
        assertEquals(new JSONObject().put("index", 0).put("groupId", "blank").toString(),
                events.getJSONObject(2).getJSONArray("changes").getJSONObject(0).toString());
        assertEquals("next", events.getJSONObject(3).getString("action"));
        // Frozen: patches are dropped and result pages hold the cells as confirmed.
        review("p2", "patch", new JSONObject().put("id", "r1").put("cells",
                new JSONArray().put(new JSONObject().put("index", 1).put("groupId", "blank"))));
        JSONObject result = review("n1", "result", new JSONObject().put("id", "r1").put("offset", 0)).getJSONObject("data");
        // The result pages the cells as confirmed: cell 0 keeps its confirmed "blank", and the
        // later patch to cell 1 is ignored, so it stays A2 from PATTERN.
        assertEquals(36, result.getInt("total"));
        assertEquals("blank", result.getJSONArray("cells").getJSONObject(0).getString("groupId"));
        assertEquals("A2", result.getJSONArray("cells").getJSONObject(1).getString("groupId"));
        assertEquals(5, result.getJSONArray("groups").length());
        review("v1", "visibility", new JSONObject().put("id", "r1").put("visible", false));
        // Hiding sets the review view to GONE.
        assertEquals(View.GONE, reviewView().getVisibility());
        review("v2", "visibility", new JSONObject().put("id", "r1").put("visible", true));
        // After it is made visible again, the result is refused as not frozen.
        assertEquals("RESULT_NOT_FROZEN", review("n2", "result",
                new JSONObject().put("id", "r1").put("offset", 0)).getString("message"));
        // close takes exactly one child out of the decor view, namely the review view.
        int views = ((ViewGroup) activity.getWindow().getDecorView()).getChildCount();
        assertTrue(review("c1", "close", new JSONObject().put("id", "r1")).getJSONObject("data").getBoolean("closed"));
        assertEquals(views - 1, ((ViewGroup) activity.getWindow().getDecorView()).getChildCount());
        // The same image and grid again: the saved assignment comes back as a change event.
        review("b2", "begin", new JSONObject().put("id", "r1").put("input", input("r1", 0, 36)));
        open("r1");
        JSONArray restored = drain("d2", 0).getJSONObject(0).getJSONArray("changes");
        assertEquals("[{\"index\":0,\"groupId\":\"blank\"}]", restored.toString());
    }

    @Test
    public void moveToColourOpensThePickerAndUndoMovesBack() throws Exception {
        review("b1", "begin", new JSONObject().put("id", "r1").put("input", input("r1", 0, 36)));
        open("r1");
        // Design x 83 and 318.7 on row y 420 pick cells 0 and 14, both from the unrecognised
        // diagonal.
        tap(83, 420); // cells 0 and 14 of the unrecognised group
        tap(318.7f, 420);
        tap(640, 944); // 移动到
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        View root = picker.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // This touch is in raw dialog pixels, not design units; it lands on the first color of the
        // picker.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 31, 204, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 31, 204, 0));
        find(root, "\u786e\u8ba4\u79fb\u52a8").performClick();
        frame();
        JSONArray moved = drain("d1", 0).getJSONObject(0).getJSONArray("changes");
        // Both selected cells move to A1 in one change event.
        assertEquals("[{\"index\":0,\"groupId\":\"A1\"},{\"index\":14,\"groupId\":\"A1\"}]", moved.toString());
        tap(283, 944); // 撤销
        // Reads from index 1, so only the undo event is returned. It moves both cells back to
        // "unrecognised".
        JSONArray undone = drain("d2", 1).getJSONObject(0).getJSONArray("changes");
        assertEquals("unrecognised", undone.getJSONObject(0).getString("groupId"));
        assertEquals(2, undone.length());
    }

    @Test
    public void islandPromptRunsConfirmOrCancel() throws Exception {
        review("b1", "begin", new JSONObject().put("id", "r1").put("input", input("r1", 0, 36)));
        open("r1");
        View decor = activity.getWindow().getDecorView();
        // A back key press opens IslandPromptDialog instead of leaving the review.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog() instanceof IslandPromptDialog);
        // The first button clicked closes the prompt and no event is recorded.
        clickInDialog("\u53d6\u6d88");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, drain("d1", 0).length());
        tap(45, 117); // the back arrow
        // The back arrow brings up the same prompt; clicking the other button records a "back"
        // event.
        clickInDialog("\u786e\u5b9a");
        assertEquals("back", drain("d2", 0).getJSONObject(0).getString("action"));
    }

    @Test
    public void mistakesAreReported() throws Exception {
        // Version 2 breaks the request contract.
        JSONObject bad = new JSONObject(envelope("x1", "review.xhs.drain.v1", new JSONObject())).put("version", 2);
        AppActivity.xhsNativeInvoke(bad.toString());
        assertEquals("REQUEST_CONTRACT", reply("x1").getString("message"));
        // A deadline 200 s ahead is also refused as breaking the contract, while the 60 s used
        // elsewhere is accepted.
        bad.put("version", 1).put("deadlineAt", System.currentTimeMillis() + 200000);
        AppActivity.xhsNativeInvoke(bad.toString());
        assertEquals("REQUEST_CONTRACT", reply("x1").getString("message"));
        // A deadline already past gives CANCELLED. The id x1 is reused after each refusal and is
        // never reported as a duplicate.
        bad.put("deadlineAt", System.currentTimeMillis() - 1);
        AppActivity.xhsNativeInvoke(bad.toString());
        assertEquals("CANCELLED", reply("x1").getString("message"));
        review("b1", "begin", new JSONObject().put("id", "r1").put("input", input("r1", 0, 36)));
        // Asking for the result before the review is frozen is refused.
        assertEquals("RESULT_NOT_FROZEN", review("n1", "result",
                new JSONObject().put("id", "r1").put("offset", 0)).getString("message"));
        // While open waits for its first frame, its requestId is still taken.
        AppActivity.xhsNativeInvoke(envelope("o1", "review.xhs.open.v1", new JSONObject().put("id", "r1")));
        // A second request reusing a pending id gets DUPLICATE_REQUEST, and the open still
        // completes once its frame is drawn.
        assertEquals("DUPLICATE_REQUEST", review("o1", "drain", new JSONObject().put("id", "r1")).getString("message"));
        awaitView();
        frame();
        assertTrue(reply("o1").getBoolean("success"));
        JSONObject outside = cell(35);
        // Moving cell 35 to x 450 makes it reach 450 + 80 = 530, past the 480 px image. begin
        // accepts the input; open refuses it with REVIEW_IMAGE_BOUNDS.
        outside.getJSONObject("rect").put("x", 450);
        JSONObject input = input("r2", 0, 1);
        input.getJSONArray("cells").put(outside);
        review("b2", "begin", new JSONObject().put("id", "r2").put("input", input));
        assertEquals("REVIEW_IMAGE_BOUNDS", review("o2", "open", new JSONObject().put("id", "r2")).getString("message"));
    }
}
