/*
 * Drives the light model through AppActivity.xhsNativeInvoke in the same way script requests reach
 * it. Each send wraps a payload in a version-1 envelope with a fresh requestId, idles the main
 * looper, and scans captured System.out for the __islandXhsNativeReply call carrying that id.
 * setUp redirects System.out, starts the activity, reads the packaged model hash from the bundled
 * manifest and writes a small test image; tearDown destroys the activity and restores System.out.
 * The tests cover prepare and its fallback, recognition of inked and blank cells, installing
 * bundles written by bundle, release and cancellation, bundle checks, and the order in which
 * installed roots are tried.
 */
package com.cocos.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.cocos.game.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

/** The light model through the bridge as the script reaches it, on the C stand-in of libxhs_light. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XhsLightRuntimeTest {
    /**
     * The model directory name under assets/light-models and inside each written bundle;
     * prepareRequest also sends it as fallbackId.
     */
    static final String ID = "light-cell-v1";
    /**
     * Receives everything printed while a test runs. Replies are parsed from it, and it is reset
     * after each matched reply.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * packagedSha is the model.ms hash from the packaged manifest; imageUri is the file URI of the
     * test image written in setUp.
     */
    private String packagedSha, imageUri;
    /**
     * Counter for request ids; ids q1, q2 and so on are unique within one test instance.
     */
    private int requests;

    @Before
    public void setUp() throws Exception {
        // Kept so tearDown can put the real stream back.
        original = System.out;
        // Autoflush is on, so each printed reply reaches the buffer before the next scan.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // The manifest's "files" object maps each bundle file name to its hash; model.ms gives the
        // packaged model's hash.
        packagedSha = new JSONObject(new String(asset("manifest.json"), StandardCharsets.UTF_8))
                .getJSONObject("files").getString("model.ms");
        // A 4 x 2 grid of 64 px cells on white; cells 1 and 6 carry a black mark.
        Bitmap image = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        // With 64 px cells, the first mark (x 80 to 112, y 16 to 48) falls in column 1, row 0,
        // which is cell 1. The second (x 144 to 176, y 72 to 120) falls in column 2, row 1, which
        // is cell 1 * 4 + 2 = 6.
        canvas.drawRect(80, 16, 112, 48, ink);
        canvas.drawRect(144, 72, 176, 120, ink);
        File file = new File(activity.getFilesDir(), "cells.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the pixels read back are exactly the ones drawn.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        imageUri = "file://" + file.getAbsolutePath();
    }

    @After
    public void tearDown() {
        // The activity is torn down first and System.out restored last, so nothing printed during
        // teardown leaks to the console.
        controller.pause().stop().destroy();
        System.setOut(original);
    }

    private byte[] asset(String name) throws Exception {
        return XhsLightRuntime.read(activity.getAssets().open("light-models/" + ID + "/" + name), 1 << 20);
    }

    private JSONObject send(String session, String action, JSONObject payload, long deadlineAt) throws Exception {
        // Pre-increment, so the first request of a test is q1.
        String id = "q" + ++requests;
        // deadlineAt is an absolute wall-clock time in milliseconds; a time already past is
        // answered with CANCELLED, as the release test shows.
        AppActivity.xhsNativeInvoke(new JSONObject().put("version", 1).put("requestId", id).put("sessionId", session)
                .put("action", action).put("deadlineAt", deadlineAt).put("payload", payload).toString());
        String marker = "__islandXhsNativeReply(";
        // Up to 500 rounds of idling and sleeping about 10 ms each (roughly 5 s), then an
        // AssertionError.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : out.toString("UTF-8").split("\n")) {
                // The reply JSON lies between the marker and the last ")" on the line. Replies for
                // other ids are skipped.
                int at = line.lastIndexOf(marker);
                if (at < 0) continue;
                JSONObject reply = new JSONObject(line.substring(at + marker.length(), line.lastIndexOf(")")));
                if (reply.getString("requestId").equals(id)) {
                    // Clearing the buffer on a match keeps old replies out of later scans.
                    out.reset();
                    return reply;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + action);
    }

    private JSONObject send(String session, String action, JSONObject payload) throws Exception {
        // Gives the request a deadline 60 s ahead.
        return send(session, action, payload, System.currentTimeMillis() + 60000);
    }

    private JSONObject prepareRequest(String id, String sha) throws Exception {
        // policyVersion, threshold, blankPolicyVersion and blankThreshold all end up in the model
        // version string, which reads "bundle-light:<sha>:<policy>:0.5:<blank policy>:0.995". The
        // fallback fields always name the packaged model.
        return new JSONObject().put("threshold", 0.5).put("manualReview", true)
                .put("policyVersion", "mard221-sequence-gt50-manual-v1").put("blankPolicyVersion", "light-empty-background-v1")
                .put("blankThreshold", 0.995).put("modelId", id).put("modelSha256", sha)
                .put("fallbackId", ID).put("fallbackSha256", packagedSha);
    }

    private JSONObject recognizeRequest(String version, int... cells) throws Exception {
        // width and height give the grid as 4 x 2 cells. The crop covers the whole 256 x 128
        // image, and the varargs cells become cellIndexes.
        return new JSONObject().put("modelVersion", version).put("imageUri", imageUri).put("width", 4).put("height", 2)
                .put("cropRect", new JSONObject().put("x", 0).put("y", 0).put("width", 256).put("height", 128))
                .put("cellIndexes", new JSONArray(cells));
    }

    /** The packaged bundle copied under files/name, with each file changed as given (name, bytes). */
    private File bundle(String name, Object... changes) throws Exception {
        // The layout is files/<name>/<ID>; the directory returned is files/<name>, which also
        // holds catalog.json.
        File dir = new File(activity.getFilesDir(), name + "/" + ID);
        dir.mkdirs();
        JSONObject manifest = new JSONObject(new String(asset("manifest.json"), StandardCharsets.UTF_8));
        for (String file : new String[]{"model.ms", "characters.json", "policy.json", "golden-input.bin", "golden-output.bin"}) {
            byte[] data = asset(file);
            // changes alternate file name and bytes. When a name appears more than once, the last
            // pair wins.
            for (int i = 0; i < changes.length; i += 2) if (changes[i].equals(file)) data = (byte[]) changes[i + 1];
            Files.write(new File(dir, file).toPath(), data);
            // The manifest hash is recomputed from the bytes written, so files changed through
            // changes still pass the hash check. A file edited after bundle returns fails it, as
            // in the MODEL_HASH case.
            manifest.getJSONObject("files").put(file, XhsLightRuntime.hash(data));
        }
        Files.write(new File(dir, "manifest.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        // The catalog lists only ID, which is also the default model.
        Files.write(new File(dir.getParentFile(), "catalog.json").toPath(), new JSONObject().put("schema", 1)
                .put("models", new JSONArray().put(ID)).put("defaultModel", ID).toString().getBytes(StandardCharsets.UTF_8));
        return dir.getParentFile();
    }

    private JSONObject install(File root) throws Exception {
        // Installs run in their own session, s0, apart from the sessions used for prepare.
        return send("s0", "model.install", new JSONObject().put("bundleRoot", root.getAbsolutePath()));
    }

    @Test
    public void preparesThePackagedModelOrItsFallback() throws Exception {
        // Preparing the packaged model with its own hash succeeds with no fallback reason.
        JSONObject model = send("s1", "model.prepare", prepareRequest(ID, packagedSha)).getJSONObject("data");
        assertEquals("bundle-light:" + packagedSha + ":mard221-sequence-gt50-manual-v1:0.5:light-empty-background-v1:0.995",
                model.getString("modelVersion"));
        assertEquals("", model.getString("fallbackReason"));
        // s1 releases its model before s2 prepares.
        send("s1", "model.release", new JSONObject());
        // A policyVersion the model does not accept gives MODEL_REQUEST.
        assertEquals("MODEL_REQUEST", send("s2", "model.prepare", prepareRequest(ID, packagedSha)
                .put("policyVersion", "other")).getString("message"));
        // Swapping hex digits alters both the requested and the fallback hash, so neither matches
        // and the result is MODEL_VERSION.
        assertEquals("MODEL_VERSION", send("s2", "model.prepare", prepareRequest(ID, packagedSha.replace('a', 'b'))
                .put("fallbackSha256", packagedSha.replace('a', 'b'))).getString("message"));
        // An unknown model id falls back to ID. The requested id is still reported, and
        // fallbackReason says why.
        model = send("s2", "model.prepare", prepareRequest("light-cell-v9", packagedSha)).getJSONObject("data");
        assertEquals(ID, model.getString("modelId"));
        assertEquals("light-cell-v9", model.getString("requestedModelId"));
        assertFalse(model.getString("fallbackReason").isEmpty());
    }

    @Test
    public void recognisesInkedAndBlankCells() throws Exception {
        String version = send("s1", "model.prepare", prepareRequest(ID, packagedSha)).getJSONObject("data").getString("modelVersion");
        // Cells 0, 1, 6 and 7 come back in request order: two blank cells and the two marked ones.
        JSONObject result = send("s1", "model.recognize", recognizeRequest(version, 0, 1, 6, 7)).getJSONObject("data");
        JSONArray cells = result.getJSONArray("cells");
        assertTrue(cells.getJSONObject(0).getBoolean("blankVerified"));
        // A blank cell has blank sequence probability 1.0.
        assertEquals(1.0, cells.getJSONObject(0).getJSONObject("cellBlank").getDouble("sequenceProbability"), 1e-9);
        JSONObject inked = cells.getJSONObject(1);
        // The marked cell has visual ink, but the model's raw score stays under the 0.5 threshold,
        // so its text is empty.
        assertTrue(inked.getBoolean("visualInk"));
        assertEquals("", inked.getJSONObject("cellModel").getString("text"));
        assertTrue(inked.getJSONObject("cellModel").getDouble("rawScore") < 0.5);
        // Cell 6 sits in row 6 / 4 = 1.
        assertEquals(1, cells.getJSONObject(2).getInt("row"));
        assertTrue(cells.getJSONObject(2).getBoolean("visualInk"));
        assertTrue(cells.getJSONObject(3).getBoolean("blankVerified"));
        // Cells 0 and 7 are the two blanks counted.
        assertEquals(2, result.getJSONObject("diagnostics").getInt("blank"));
        assertEquals("android-bundle-light", result.getJSONObject("capabilities").getString("engine"));
        // Index 8 is outside the 0 to 7 range of a 4 x 2 grid, and a repeated index is also
        // refused; both give MODEL_INDEX.
        assertEquals("MODEL_INDEX", send("s1", "model.recognize", recognizeRequest(version, 8)).getString("message"));
        assertEquals("MODEL_INDEX", send("s1", "model.recognize", recognizeRequest(version, 2, 2)).getString("message"));
        // A 1000 x 101 grid, and also a request naming no cells, are refused with MODEL_GRID.
        assertEquals("MODEL_GRID", send("s1", "model.recognize", recognizeRequest(version, 0)
                .put("width", 1000).put("height", 101)).getString("message"));
        assertEquals("MODEL_GRID", send("s1", "model.recognize", recognizeRequest(version)).getString("message"));
        // Sending the same version with a different grid width gives MODEL_SOURCE_CHANGED.
        assertEquals("MODEL_SOURCE_CHANGED", send("s1", "model.recognize", recognizeRequest(version, 0)
                .put("width", 2)).getString("message"));
        // A version string that differs from the one prepared for this session gives
        // MODEL_SESSION_MISMATCH.
        assertEquals("MODEL_SESSION_MISMATCH", send("s1", "model.recognize", recognizeRequest(version + "x", 0))
                .getString("message"));
    }

    @Test
    public void installsABundleThatLaterPreparesUse() throws Exception {
        // The same parameters written twice make a model with another hash and the same golden output.
        byte[] changed = (new String(asset("model.ms"), StandardCharsets.UTF_8) + "slope 2\n").getBytes(StandardCharsets.UTF_8);
        // bundle recomputes the manifest, so the changed model.ms passes the hash check.
        File root = bundle("download", "model.ms", changed);
        send("s1", "model.prepare", prepareRequest(ID, packagedSha));
        // While s1 still holds a prepared model, install is refused with MODEL_SESSION_ACTIVE;
        // after the release it goes through.
        assertEquals("MODEL_SESSION_ACTIVE", install(root).getString("message"));
        send("s1", "model.release", new JSONObject());
        JSONObject installed = install(root).getJSONObject("data");
        assertTrue(installed.getBoolean("installed"));
        // Preparing with the changed file's hash finds the installed copy, with no fallback.
        String sha = XhsLightRuntime.hash(changed);
        JSONObject model = send("s2", "model.prepare", prepareRequest(ID, sha)).getJSONObject("data");
        assertEquals(sha, model.getString("modelSha256"));
        assertEquals("", model.getString("fallbackReason"));
    }

    @Test
    public void releasesAndReportsCancelledRequests() throws Exception {
        // The capability report states bundle-light version 1.
        assertEquals(1, new JSONObject(XhsNativeBridge.capabilities()).getInt("bundleLightVersion"));
        send("s1", "model.prepare", prepareRequest(ID, packagedSha));
        assertTrue(send("s1", "model.release", new JSONObject()).getJSONObject("data").getBoolean("released"));
        // With a deadline 1 ms in the past, the request is cancelled and not run.
        assertEquals("CANCELLED", send("s1", "model.prepare", prepareRequest(ID, packagedSha),
                System.currentTimeMillis() - 1).getString("message"));
    }

    @Test
    public void bundleChecksRejectBadFilesAndPaths() throws Exception {
        File changed = bundle("b1");
        // policy.json is overwritten after its manifest hash was written, so the hash check fails
        // and names the file.
        Files.write(new File(changed, ID + "/policy.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("MODEL_HASH:policy.json", install(changed).getString("message"));
        JSONArray dictionary = new JSONArray(new String(asset("characters.json"), StandardCharsets.UTF_8));
        // The manifest hash matches here, so it is the dictionary content check that rejects the
        // changed entry.
        dictionary.put(1, "O");
        assertEquals("MODEL_DICTIONARY", install(bundle("b2", "characters.json",
                dictionary.toString().getBytes(StandardCharsets.UTF_8))).getString("message"));
        // Likewise, a changed legalPalette is caught by the policy content check, not by the hash.
        JSONObject policy = new JSONObject(new String(asset("policy.json"), StandardCharsets.UTF_8)).put("legalPalette", "OTHER");
        assertEquals("MODEL_POLICY", install(bundle("b3", "policy.json",
                policy.toString().getBytes(StandardCharsets.UTF_8))).getString("message"));
        File outside = bundle("b4");
        File link = new File(outside, ID + "/model.ms");
        link.delete();
        // model.ms becomes a symbolic link to a file in another bundle, outside this bundle's
        // root, and install gives MODEL_PATH.
        Files.createSymbolicLink(link.toPath(), new File(activity.getFilesDir(), "b1/" + ID + "/model.ms").toPath());
        assertEquals("MODEL_PATH", install(outside).getString("message"));
        // A bundle root outside the app's files directory gives MODEL_BUNDLE_ROOT.
        assertEquals("MODEL_BUNDLE_ROOT", send("s0", "model.install", new JSONObject().put("bundleRoot", "/tmp")).getString("message"));
    }

    @Test
    public void triesInstalledThenPreviousThenPackagedRoots() throws Exception {
        byte[] first = (new String(asset("model.ms"), StandardCharsets.UTF_8) + "slope 2\n").getBytes(StandardCharsets.UTF_8);
        byte[] second = (new String(asset("model.ms"), StandardCharsets.UTF_8) + "delta 48\n").getBytes(StandardCharsets.UTF_8);
        // Two bundles are installed in turn; r2 is the latest and r1 comes before it.
        install(bundle("r1", "model.ms", first));
        install(bundle("r2", "model.ms", second));
        // Each hash is prepared and then released, newest first. The earlier install stays
        // available alongside the latest.
        for (byte[] model : new byte[][]{second, first}) {
            String sha = XhsLightRuntime.hash(model);
            assertEquals(sha, send("s1", "model.prepare", prepareRequest(ID, sha)).getJSONObject("data").getString("modelSha256"));
            send("s1", "model.release", new JSONObject());
        }
        // The packaged model is still found with no fallback reason after two installs.
        JSONObject packaged = send("s1", "model.prepare", prepareRequest(ID, packagedSha)).getJSONObject("data");
        assertEquals("", packaged.getString("fallbackReason"));
    }
}
