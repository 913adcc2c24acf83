/*
 * Tests the native image picker that AppActivity opens for a script request, and the answers it
 * sends back, which the tests read from ScriptOutput by function name and requestId. A document
 * picker component is registered with the shadow package manager for the chosen intent actions.
 * open starts the picker and pauses the app as a covering activity would, and answer returns a
 * result whose content URI gives back the test's bytes. The tests cover success, each error code,
 * overlapping opens and how the launch action changes after a picker that closes without showing.
 */
package com.cocos.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.cocos.game.AppActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/**
 * Native graphics mode makes Bitmap encode real PNG data, so the picker can decode the chosen
 * image's size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreatePaperImagePickerTest {
    /**
     * The only handler the tests register; each action added by install becomes one of its
     * filters.
     */
    private static final ComponentName PICKER = new ComponentName("com.android.documentsui", "com.android.documentsui.Picker");
    private ScriptOutput out;
    private ActivityController<AppActivity> controller;
    /**
     * Counts answers so each result gets a distinct URI: image%3A1, image%3A2 and so on.
     */
    private int uris;

    @Before
    public void setUp() throws Exception {
        out = new ScriptOutput();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void tearDown() {
        // cancelsBusyAndNoHandler destroys its activity and builds a new one so that this teardown
        // still has a live activity.
        controller.pause().stop().destroy();
        out.close();
    }

    private void install(String... actions) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(PICKER);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            filter.addDataType("image/*");
            shadowOf(pm).addIntentFilterForActivity(PICKER, filter);
        }
    }

    /** Opens through AppActivity; the picker covers the app, and the user takes a second. */
    private ShadowActivity.IntentForResult open(String requestId) {
        AppActivity.openCreatePaperImagePicker(requestId);
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Only a started picker pauses the app and waits one second;
        // strategiesRotateOnlyWhenThePickerFailsToShow shows that a close without this pause
        // counts as a picker that never showed.
        if (started != null) {
            controller.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return started;
    }

    private void answer(ShadowActivity.IntentForResult started, byte[] content) {
        Intent data = null;
        if (content != null) {
            Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + (++uris));
            // Empty content registers no stream for the URI, so reading it fails with
            // PICKER_READ_FAILED.
            if (content.length > 0) {
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                        uri, () -> new ByteArrayInputStream(content));
            }
            data = new Intent().setData(uri);
        }
        // Null content is a cancel with no data; otherwise the result is OK with the URI.
        shadowOf(controller.get()).receiveResult(started.intent, content == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        controller.resume();
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One opaque colour fills the image; PNG is lossless, so the quality of 100 has no effect.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private JSONObject result(String requestId) throws Exception {
        return out.await("__onCreatePaperNativeImagePicked", "requestId", requestId);
    }

    @Test
    public void picksTwoImagesInTurn() throws Exception {
        install(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK);
        answer(open("a"), png(64, 48));
        JSONObject first = result("a");
        // The third picker event, at index 2, has the stage "launched".
        assertEquals("launched", out.calls("__platformAdapterCreatePaperPickerEvent").get(2).getString("stage"));
        answer(open("b"), png(30, 50));
        JSONObject second = result("b");
        assertTrue(first.getBoolean("success"));
        assertEquals(64, first.getInt("width"));
        assertEquals(48, first.getInt("height"));
        assertEquals(30, second.getInt("width"));
        assertEquals(50, second.getInt("height"));
        assertTrue(new File(first.getString("imagePath")).isFile());
        // The stored file is expected to have exactly the PNG's byte length.
        assertEquals(png(30, 50).length, new File(second.getString("imagePath")).length());
    }

    @Test
    public void cancelsBusyAndNoHandler() throws Exception {
        // Nothing is installed yet, so no activity handles the picker intent.
        open("none");
        assertEquals("PICKER_NO_HANDLER", result("none").getString("errorCode"));

        install(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK);
        answer(open("user"), null);
        assertEquals("PICKER_CANCELLED", result("user").getString("errorCode"));
        assertTrue(result("user").getBoolean("cancelled"));

        ShadowActivity.IntentForResult started = open("script");
        // A second open while the first is pending fails as busy, and the first stays open.
        open("second");
        assertEquals("PICKER_BUSY", result("second").getString("errorCode"));
        AppActivity.cancelCreatePaperImagePicker("script");
        assertEquals("PICKER_OWNER_CLOSED", result("script").getString("errorCode"));
        // The picker closing afterwards is a stale result and sends nothing more.
        answer(started, null);
        shadowOf(Looper.getMainLooper()).idle();
        int results = 0;
        for (JSONObject call : out.calls("__onCreatePaperNativeImagePicked")) {
            if ("script".equals(call.getString("requestId"))) results++;
        }
        assertEquals(1, results);

        open("gone");
        // Destroying the activity while a picker is pending answers with
        // PICKER_ACTIVITY_DESTROYED; a new activity is built afterwards for tearDown.
        controller.stop().destroy();
        assertEquals("PICKER_ACTIVITY_DESTROYED", result("gone").getString("errorCode"));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void readerRefusesUnreadableAndNonImageResults() throws Exception {
        install(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK);
        answer(open("unreadable"), new byte[0]);
        assertEquals("PICKER_READ_FAILED", result("unreadable").getString("errorCode"));
        // Readable bytes that are not an image give PICKER_NOT_IMAGE, which is not a cancel.
        answer(open("text"), "not an image".getBytes("UTF-8"));
        JSONObject text = result("text");
        assertEquals("PICKER_NOT_IMAGE", text.getString("errorCode"));
        assertFalse(text.getBoolean("cancelled"));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "create-paper");
        String[] left = dir.list();
        // After both failures the create-paper folder is expected to be missing or empty.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void strategiesRotateOnlyWhenThePickerFailsToShow() throws Exception {
        install(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK);
        // OPEN_DOCUMENT has no handler here, so a first open goes on to GET_CONTENT or PICK.
        AppActivity.openCreatePaperImagePicker("s1");
        // Taken directly, without the pause and wait that open adds.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        String first = started.intent.getAction();
        assertTrue(!Intent.ACTION_OPEN_DOCUMENT.equals(first));
        // Closed at once without the app pausing: the picker never showed, so the next open moves on.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("PICKER_CLOSED_EARLY", result("s1").getString("errorCode"));
        started = open("s2");
        String second = started.intent.getAction();
        // After the early close the next open uses a different action.
        assertTrue(!first.equals(second));
        // A user cancel keeps the strategy.
        answer(started, null);
        result("s2");
        started = open("s3");
        assertEquals(second, started.intent.getAction());
        // An OK result without an image counts against it.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        assertEquals("PICKER_EMPTY_RESULT", result("s3").getString("errorCode"));
        started = open("s4");
        assertTrue(!second.equals(started.intent.getAction()));
        answer(started, null);
    }
}
