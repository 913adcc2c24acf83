/*
 * Loads a native OCR library and manages verified light recognition model bundles. install copies
 * a catalog of bundles into app-private storage and points active.json at them. prepare picks a
 * model, falling back to a second one, runs its golden self-test and caches the result for one or
 * more sessions that share a request signature. recognize decodes image tiles, sends batches of
 * grid cells to native inference and turns the per-cell results into JSON. The shared static state
 * means prepare must succeed before recognize, install is refused while any session is open, and
 * release or closeAll closes each session's tile decoder.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XhsLightRuntime {
    /**
     * Set once in the static block, and true only when the library loads and nativeAvailable
     * reports true.
     */
    private static final boolean AVAILABLE;
    /**
     * The five files every bundle must contain. A manifest's "files" object must hash exactly
     * these, and install copies them in this order, followed by manifest.json.
     */
    private static final String[] FILES = {"model.ms", "characters.json", "policy.json", "golden-input.bin", "golden-output.bin"};
    /**
     * Ids of sessions that have prepared. While this is non-empty, install is refused and prepare
     * only accepts the current signature.
     */
    private static final Set<String> sessions = new HashSet<>();
    /**
     * Dictionary from the selected bundle, indexed by CTC token in recognize. Entry 0 is the empty
     * blank.
     */
    private static JSONArray characters;
    /**
     * Cached prepare result. Null means nothing is prepared, and install clears it so the next
     * prepare reloads from the new root.
     */
    private static JSONObject info;
    /**
     * Concatenated request fields of the last successful prepare. Compared with each new request
     * to decide whether the cache can be reused.
     */
    private static String signature = "";
    /**
     * One tile source per session, created on that session's first recognize call and closed by
     * release.
     */
    private static final Map<String, TileSource> sources = new HashMap<>();

    static {
        // LinkageError also covers UnsatisfiedLinkError when no library exists for the device ABI.
        // The class still loads with AVAILABLE false, and install and prepare then fail with
        // MODEL_UNSUPPORTED_ABI.
        boolean ready = false;
        try {
            System.loadLibrary("xhs_light");
            ready = nativeAvailable();
        } catch (LinkageError ignored) {
        }
        AVAILABLE = ready;
    }

    /**
     * Empty result means no usable installed root, and callers then read the bundled assets.
     */
    private static String activeRoot(Context ctx) {
        return savedRoot(ctx, "root");
    }

    /**
     * With an empty root, reads from APK assets under light-models/. Otherwise reads a file below
     * the installed root. Both paths are capped at 8 MiB by read.
     */
    private static byte[] asset(Context ctx, String root, String rel) throws Exception {
        if (root.isEmpty()) return read(ctx.getAssets().open("light-models/" + rel), 8 * 1024 * 1024);
        File base = new File(root).getCanonicalFile(), f = new File(base, rel);
        // Rejects a path whose canonical and absolute forms differ, such as a symlink or a ".."
        // segment, or one that does not sit under base. For example, rel "../x" gives an absolute
        // path ending "base/../x" that is not canonical, so MODEL_PATH is thrown.
        if (!f.getCanonicalPath().equals(f.getAbsolutePath()) || !f.getCanonicalPath().startsWith(base.getPath() + File.separator)) throw new IOException("MODEL_PATH");
        return read(new FileInputStream(f), 8 * 1024 * 1024);
    }

    public static boolean available() { return AVAILABLE; }

    /**
     * Turns a cancellation request into IOException("CANCELLED"). Callers place this between
     * costly steps so long loads and installs stop early.
     */
    private static void check(BooleanSupplier cancel) throws IOException {
        if (cancel.getAsBoolean()) throw new IOException("CANCELLED");
    }

    /**
     * Iterates over a copy because release removes entries from sessions, which would break direct
     * iteration.
     */
    public static void closeAll() {
        for (String id : new ArrayList<>(sessions)) release(id);
    }

    /**
     * Runs the native golden test with the manifest's model digest, the model bytes and the golden
     * input and output. install passes modelOnly true; prepare passes false.
     */
    private static void golden(ModelBundle bundle, boolean modelOnly) {
        prepareNative(bundle.manifest.optJSONObject("files").optString("model.ms"), bundle.files.get("model.ms"), bundle.files.get("golden-input.bin"), bundle.files.get("golden-output.bin"), modelOnly);
    }

    /**
     * Lowercase SHA-256 hex of 64 characters, the same form version() requires for digests.
     */
    static String hash(byte[] b) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 255 prints a signed byte as 00..ff. Without it, -1 would format as
        // ffffffff.
        for (byte v : b) s.append(String.format(Locale.ROOT, "%02x", v & 255));
        return s.toString();
    }

    public static JSONObject install(Context ctx, String root, BooleanSupplier cancel) throws Exception {
        if (!AVAILABLE) throw new IOException("MODEL_UNSUPPORTED_ABI");
        // Refused while sessions exist, because rewriting active.json changes which root later
        // prepare calls resolve.
        if (!sessions.isEmpty()) throw new IOException("MODEL_SESSION_ACTIVE");
        File staged = new File(root).getCanonicalFile();
        boolean ok = false;
        // The staged root must lie strictly inside the files, cache or external files directory.
        // getExternalFilesDir may return null, and that entry is then skipped.
        for (File allowed : new File[]{ctx.getFilesDir(), ctx.getCacheDir(), ctx.getExternalFilesDir(null)}) {
            if (allowed != null && staged.getPath().startsWith(allowed.getCanonicalPath() + "/")) ok = true;
        }
        if (!ok) throw new IOException("MODEL_BUNDLE_ROOT");
        byte[] catalogBytes = asset(ctx, root, "catalog.json");
        JSONObject catalog = json(catalogBytes);
        JSONArray ids = catalog.getJSONArray("models");
        Set<String> seen = new HashSet<>();
        List<ModelBundle> bundles = new ArrayList<>();
        // Schema must be 1 and the catalog must list 1 to 8 model ids.
        if (catalog.getInt("schema") != 1 || ids.length() < 1 || ids.length() > 8) throw new IOException("MODEL_CATALOG");
        // Identity is the catalog digest followed by each manifest's digest in catalog order.
        // Hashing it again gives the target directory name, so identical content always maps to
        // the same directory.
        StringBuilder identity = new StringBuilder(hash(catalogBytes));
        for (int index = 0; index < ids.length(); index++) {
            String id = ids.getString(index);
            if (!seen.add(id)) throw new IOException("MODEL_DUPLICATE");
            ModelBundle bundle = load(ctx, root, id, cancel);
            // Every bundle passes the model-only golden test before anything is written.
            golden(bundle, true);
            bundles.add(bundle);
            identity.append(hash(bundle.manifest.toString().getBytes(StandardCharsets.UTF_8)));
        }
        // The default model must be one of the listed ids.
        if (!seen.contains(catalog.getString("defaultModel"))) throw new IOException("MODEL_DEFAULT");
        File target = new File(store(ctx), hash(identity.toString().getBytes(StandardCharsets.UTF_8)));
        for (ModelBundle bundle : bundles) {
            // A cancel between bundle writes stops before active.json changes, so the old root
            // stays active.
            check(cancel);
            File directory = new File(target, bundle.manifest.getString("id"));
            for (String name : FILES) save(new File(directory, name), bundle.files.get(name));
            save(new File(directory, "manifest.json"), bundle.manifest.toString().getBytes(StandardCharsets.UTF_8));
        }
        save(new File(target, "catalog.json"), catalogBytes);
        check(cancel);
        // Read before overwriting so the old root becomes "previous", which version() tries when
        // the active root fails.
        String oldRoot = activeRoot(ctx);
        save(new File(store(ctx), "active.json"), new JSONObject().put("root", target.getCanonicalPath()).put("previous", oldRoot).toString().getBytes(StandardCharsets.UTF_8));
        // Forces the next prepare to reload from the new root instead of returning the cached
        // info.
        signature = "";
        info = null;
        return new JSONObject().put("installed", true).put("models", ids).put("catalogHash", hash(catalogBytes));
    }

    private static JSONObject json(byte[] bytes) throws Exception {
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static ModelBundle load(Context ctx, String root, String id, BooleanSupplier cancel) throws Exception {
        // Only lowercase letters, digits and hyphens, 1 to 80 characters, so the id stays a single
        // path segment under the root.
        if (!id.matches("[a-z0-9-]{1,80}")) throw new IOException("MODEL_ID");
        ModelBundle bundle = new ModelBundle();
        JSONObject m = json(asset(ctx, root, id + "/manifest.json"));
        bundle.manifest = m;
        // Every manifest field must match fixed values. debugOnly and deploymentEligible must be
        // real JSON booleans and must not both be true.
        if (m.getInt("schema") != 1 || !id.equals(m.getString("id")) || !"android".equals(m.getString("platform")) || m.getInt("minNativeCapability") != 1
                || !"[1,3,48,64]".equals(m.getJSONArray("inputShape").toString()) || !"[1,8,37]".equals(m.getJSONArray("outputShape").toString())
                || !"cell-bgr48-w64-v2".equals(m.getString("preprocess")) || !"ctc-greedy-v1".equals(m.getString("decoder")) || !(m.get("debugOnly") instanceof Boolean)
                || !(m.get("deploymentEligible") instanceof Boolean) || m.getBoolean("debugOnly") && m.getBoolean("deploymentEligible")) throw new IOException("MODEL_MANIFEST");
        JSONObject files = m.getJSONObject("files");
        // Exactly five entries. Since each FILES name is then looked up, the object must contain
        // exactly those names.
        if (files.length() != FILES.length) throw new IOException("MODEL_FILES");
        for (String file : FILES) {
            check(cancel);
            byte[] data = asset(ctx, root, id + "/" + file);
            if (!hash(data).equals(files.getString(file))) throw new IOException("MODEL_HASH:" + file);
            bundle.files.put(file, data);
        }
        JSONArray dictionary = new JSONArray(new String(bundle.files.get("characters.json"), StandardCharsets.UTF_8));
        // Needs 37 entries with entry 0 empty, for the CTC blank. Entries 1 to 36 must be the
        // digits and then A to Z; for example, index 11 must be "A".
        if (dictionary.length() != 37 || !dictionary.getString(0).isEmpty()) throw new IOException("MODEL_DICTIONARY");
        for (int index = 1; index < 37; index++) if (!dictionary.getString(index).equals("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(index - 1, index))) throw new IOException("MODEL_DICTIONARY");
        JSONObject policy = json(bundle.files.get("policy.json"));
        // The policy must match fixed values exactly, including a threshold compared with 0.5 by
        // double equality.
        if (policy.getDouble("threshold") != 0.5 || !">".equals(policy.getString("comparison")) || !policy.getBoolean("requireInk") || !policy.getBoolean("rejectBlank") || !"MARD221".equals(policy.getString("legalPalette"))) throw new IOException("MODEL_POLICY");
        return bundle;
    }

    public static JSONObject prepare(Context ctx, JSONObject request, String session, BooleanSupplier cancel) throws Exception {
        if (!AVAILABLE) throw new IOException("MODEL_UNSUPPORTED_ABI");
        // Rejects any request that is not a manual-review policy at threshold 0.5 with a blank
        // threshold between 0.99 and 1 inclusive.
        if (request.getDouble("threshold") != 0.5 || !request.getBoolean("manualReview") || !"mard221-sequence-gt50-manual-v1".equals(request.getString("policyVersion")) || !"light-empty-background-v1".equals(request.getString("blankPolicyVersion")) || request.getDouble("blankThreshold") < 0.99 || request.getDouble("blankThreshold") > 1) throw new IOException("MODEL_REQUEST");
        // Fields are joined without separators, so the comparison is against this exact
        // concatenated text.
        String next = request.getString("modelId") + request.getString("modelSha256") + request.getString("fallbackId") + request.getString("fallbackSha256") + request.getString("policyVersion") + request.getDouble("threshold") + request.getString("blankPolicyVersion") + request.getDouble("blankThreshold");
        // While sessions are open, only a request with the same signature may join them.
        if (!sessions.isEmpty() && !signature.equals(next)) throw new IOException("MODEL_SESSION_ACTIVE");
        check(cancel);
        // Cache hit: the session joins, and a copy is returned so callers cannot change the shared
        // info.
        if (info != null && signature.equals(next)) {
            sessions.add(session);
            return new JSONObject(info.toString());
        }
        // Cleared before loading, so a failure below leaves nothing prepared.
        info = null;
        signature = "";
        ModelBundle selected;
        String fallbackReason = "";
        // Any failure of the requested model, including a digest mismatch or a golden test error,
        // switches to the fallback model. Errors from the fallback propagate to the caller.
        try {
            selected = version(ctx, request.getString("modelId"), request.getString("modelSha256"), cancel);
            golden(selected, false);
        } catch (Exception error) {
            // Checking first keeps a cancellation from being treated as a reason to fall back.
            check(cancel);
            // For example, "MODEL_VERSION" when the bundle's model digest differs from the
            // requested one.
            fallbackReason = error.getMessage();
            selected = version(ctx, request.getString("fallbackId"), request.getString("fallbackSha256"), cancel);
            golden(selected, false);
        }
        check(cancel);
        String sha = selected.manifest.getJSONObject("files").getString("model.ms");
        characters = new JSONArray(new String(selected.files.get("characters.json"), StandardCharsets.UTF_8));
        // recognize requires each request's modelVersion to equal this string exactly. An example
        // is "bundle-light:<sha>:<policy>:0.5:<blank policy>:0.995".
        info = new JSONObject().put("modelVersion", "bundle-light:" + sha + ":" + request.getString("policyVersion") + ":0.5:" + request.getString("blankPolicyVersion") + ":" + request.getDouble("blankThreshold"))
                .put("preprocessVersion", "cell-bgr48-w64-v2").put("modelId", selected.manifest.getString("id")).put("modelSha256", sha)
                .put("requestedModelId", request.getString("modelId")).put("policyVersion", request.getString("policyVersion")).put("threshold", 0.5)
                .put("manualReview", true).put("fallbackReason", fallbackReason).put("blankPolicyVersion", request.getString("blankPolicyVersion")).put("blankThreshold", request.getDouble("blankThreshold")).put("modelReviewVersion", 0).put("modelCandidateVersion", 0).put("colorArchiveVersion", 0);
        signature = next;
        sessions.add(session);
        Log.i("XhsLightModel", "prepared model=" + selected.manifest.getString("id") + " sha256=" + sha + " manualReview=true fallback=" + fallbackReason);
        return new JSONObject(info.toString());
    }

    /**
     * Reads the whole stream in 64 KiB chunks and closes it. Stops with MODEL_SIZE once the total
     * would exceed max; exactly max bytes is accepted.
     */
    static byte[] read(InputStream input, int max) throws Exception {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            for (int count; (count = stream.read(buffer)) != -1; ) {
                if (output.size() + count > max) throw new IOException("MODEL_SIZE");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    public static JSONObject recognize(Context ctx, JSONObject request, String session, BooleanSupplier cancel) throws Exception {
        // The session must have prepared, and the caller's modelVersion must match the currently
        // prepared model.
        if (info == null || !sessions.contains(session) || !info.getString("modelVersion").equals(request.getString("modelVersion"))) throw new IOException("MODEL_SESSION_MISMATCH");
        int width = request.getInt("width"), height = request.getInt("height");
        JSONArray indices = request.getJSONArray("cellIndexes");
        JSONObject crop = request.getJSONObject("cropRect");
        // The product is computed as a long, and the grid is capped at 100000 cells with 1 to 128
        // cells per call.
        if (width < 1 || height < 1 || (long) width * height > 100000 || indices.length() < 1 || indices.length() > 128) throw new IOException("MODEL_GRID");
        TileSource source = sources.get(session);
        // Same format as TileSource.key, so each session stays bound to one image, crop and grid.
        String key = request.getString("imageUri") + crop + width + ":" + height;
        if (source == null) {
            source = new TileSource(ctx, request);
            sources.put(session, source);
        } else if (!source.key.equals(key)) throw new IOException("MODEL_SOURCE_CHANGED");
        JSONArray output = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        long start = System.currentTimeMillis();
        Rect[] rects = new Rect[indices.length()];
        for (int index = 0; index < indices.length(); index++) {
            int cell = indices.getInt(index);
            // Each index must be inside the grid and unique within this call. width*height cannot
            // overflow because it was capped above.
            if (cell < 0 || cell >= width * height || !seen.add(cell)) throw new IOException("MODEL_INDEX");
            rects[index] = ImageRegionDecoder.computeTileRect(crop, width, height, cell);
        }
        double predictTime = 0.0, preprocessTime = 0.0, totalDecode = 0.0;
        int blank = 0, lightAccepted = 0, lightEmpty = 0;
        // Each pass decodes one tile and infers a batch of consecutive cells, so cells ordered by
        // position share decodes.
        for (int base = 0; base < indices.length(); ) {
            check(cancel);
            long decodeStart = System.nanoTime();
            source.loadTile(rects[base]);
            totalDecode += (System.nanoTime() - decodeStart) / 1000000.0;
            // Batch the following cells that lie inside the tile just decoded.
            int last = base + 1;
            while (last < indices.length() && source.tileRect.contains(rects[last])) last++;
            // Four ints per cell: left, top, right and bottom relative to the decoded tile.
            int[] offsets = new int[(last - base) * 4];
            for (int index = base; index < last; index++) {
                Rect rect = rects[index];
                int offset = (index - base) * 4;
                offsets[offset] = rect.left - source.tileRect.left;
                offsets[offset + 1] = rect.top - source.tileRect.top;
                offsets[offset + 2] = rect.right - source.tileRect.left;
                offsets[offset + 3] = rect.bottom - source.tileRect.top;
            }
            double[] nativeResult = inferNative(info.getString("modelSha256"), source.tilePixels, source.tile.getWidth(), source.tile.getHeight(), offsets);
            int per = 24, cells = last - base;
            // Layout is 8 header values followed by 24 per cell, and header[0] must be 2. For
            // example, 3 cells give 8 + 72 = 80 values. Header[4] and header[5] hold preprocess
            // and predict times.
            if (nativeResult == null || nativeResult.length != 8 + cells * per || nativeResult[0] != 2) throw new IOException("MODEL_RESULT");
            predictTime += nativeResult[5];
            preprocessTime += nativeResult[4];
            for (int index = base; index < last; index++) {
                int cell = indices.getInt(index), row = index - base;
                Rect rect = rects[index];
                double[] values = new double[32];
                // Copied to offset 8 so each cell's values sit at indices 8 to 31. Tokens are in
                // the even slots 8 to 22, the score is at 24 and the flags and metrics are at 25
                // to 31.
                System.arraycopy(nativeResult, 8 + row * per, values, 8, per);
                // Greedy CTC decode: skip blank tokens and collapse repeats.
                StringBuilder builder = new StringBuilder();
                int previous = -1;
                for (int timestep = 0; timestep < 8; timestep++) {
                    int token = (int) values[8 + timestep * 2];
                    if (token < 0 || token >= 37) throw new IOException("MODEL_TOKEN");
                    // For example, tokens 11,11,0,11 decode to "AA": the repeat collapses, and the
                    // blank separates the second A.
                    if (token != 0 && token != previous) builder.append(characters.getString(token));
                    previous = token;
                }
                double score = values[24];
                // Allows a small tolerance above 1 for rounding.
                if (!Double.isFinite(score) || score < 0 || score > 1.0001) throw new IOException("MODEL_SCORE");
                boolean ink = values[27] == 1, visual = values[26] == 1;
                if (builder.length() == 0) lightEmpty++;
                JSONArray bounds = new JSONArray(new int[]{rect.left, rect.top, rect.right, rect.bottom});
                // width is the grid column count. For example, with width 10, cell 23 gives row 2
                // and col 3.
                JSONObject cellResult = new JSONObject().put("index", cell).put("row", cell / width).put("col", cell % width).put("texts", new JSONArray()).put("visualInk", ink);
                JSONObject light = new JSONObject().put("modelVersion", info.getString("modelVersion")).put("preprocessVersion", info.getString("preprocessVersion")).put("cropBounds", bounds).put("sourceModelVersion", info.getString("modelId"));
                // A cell is verified blank only when the text is empty, the score exceeds
                // blankThreshold, no ink was found and flag values[28] is set.
                if (builder.length() == 0 && score > info.getDouble("blankThreshold") && !ink && values[28] == 1) {
                    light.put("version", "cell-light-empty-v1").put("policyVersion", info.getString("blankPolicyVersion")).put("threshold", info.getDouble("blankThreshold")).put("decodedText", "").put("sequenceProbability", score).put("backgroundVerified", true).put("backgroundVariance", values[29]).put("backgroundEdgeRatio", values[30]).put("backgroundInkRatio", values[31]);
                    cellResult.put("cellBlank", light).put("blankVerified", true);
                    blank++;
                } else {
                    // visualConflict is true when the visual flag is set or no ink was detected.
                    light.put("text", builder.toString()).put("rawScore", score).put("sequenceProbability", score).put("adoptionThreshold", 0.5).put("policyVersion", info.getString("policyVersion")).put("inputWidth", 64).put("scoreCalibrated", false).put("modelTier", "light").put("visualConflict", visual || !ink);
                    cellResult.put("cellModel", light);
                    // Only counted for diagnostics; the per-cell JSON does not record acceptance.
                    if (score > 0.5 && !visual && ink && values[25] == 1) lightAccepted++;
                }
                output.put(cellResult);
            }
            base = last;
        }
        // forwardCalls reports the cell count rather than the number of native calls.
        return new JSONObject().put("success", true).put("cells", output).put("capabilities", new JSONObject()
                .put("nativeOcrProtocolVersion", 5).put("engine", "android-bundle-light").put("supportedPasses", new JSONArray().put("original")).put("nativeBuild", "android-xhs-light-v1"))
                .put("diagnostics", new JSONObject().put("predictMs", predictTime).put("preprocessMs", preprocessTime).put("totalMs", System.currentTimeMillis() - start).put("decodeMs", totalDecode).put("inferred", indices.length()).put("forwardCalls", indices.length()).put("blank", blank).put("lightAccepted", lightAccepted).put("lightEmpty", lightEmpty).put("heavyInferred", 0));
    }

    /**
     * Unknown ids are a no-op. This is the only place a session's decoder and tile bitmap are
     * closed.
     */
    public static void release(String session) {
        sessions.remove(session);
        TileSource source = sources.remove(session);
        if (source != null) source.close();
    }

    /**
     * Per-session image reader plus the most recently decoded tile and its pixels, reused across
     * recognize calls.
     */
    private static final class TileSource implements AutoCloseable {
        Bitmap tile;
        Rect tileRect;
        int[] tilePixels;
        final ImageRegionDecoder reader;
        final String key;

        TileSource(Context ctx, JSONObject request) throws IOException, JSONException {
            reader = new ImageRegionDecoder(ctx, request.getString("imageUri"));
            // Built in the same format as the key in recognize so the two can be compared.
            this.key = request.getString("imageUri") + request.getJSONObject("cropRect") + request.getInt("width") + ":" + request.getInt("height");
        }

        void loadTile(Rect required) throws IOException {
            // Reuses the current tile when it already covers the needed rect.
            if (tile != null && tileRect != null && tileRect.contains(required)) return;
            if (tile != null) tile.recycle();
            tile = null;
            // Aligns the tile origin to a 512-pixel grid. The tile spans at least 512 pixels or
            // reaches the rect's far edge, clipped to the image size; for example, rect
            // (700,100,760,160) gives tile (512,0,1024,512).
            int left = required.left / 512 * 512, top = required.top / 512 * 512;
            tileRect = new Rect(left, top, Math.min(reader.width, Math.max(left + 512, required.right)), Math.min(reader.height, Math.max(top + 512, required.bottom)));
            tile = reader.decodeRegionSmall(tileRect, 0);
            // ARGB pixels copied into an int array for native inference.
            tilePixels = new int[tile.getWidth() * tile.getHeight()];
            tile.getPixels(tilePixels, 0, tile.getWidth(), 0, 0, tile.getWidth(), tile.getHeight());
        }

        @Override public void close() {
            if (tile != null) tile.recycle();
            reader.close();
        }
    }

    /**
     * Called only from the static block to confirm the loaded library works.
     */
    private static native boolean nativeAvailable();
    static native double prepareNative(String sha256, byte[] model, byte[] input, byte[] output, boolean modelOnly);
    static native double[] inferNative(String sha256, int[] pixels, int width, int height, int[] cellOffsets);

    /**
     * One model's parsed manifest plus raw bytes keyed by file name.
     */
    private static final class ModelBundle {
        JSONObject manifest;
        final Map<String, byte[]> files = new HashMap<>();
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite, so readers see either
     * the old or the new contents. failWrite discards a partial write.
     */
    private static void save(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        AtomicFile output = new AtomicFile(file);
        FileOutputStream stream = output.startWrite();
        try {
            stream.write(bytes);
            output.finishWrite(stream);
        } catch (Exception error) {
            output.failWrite(stream);
            throw error;
        }
    }

    /**
     * Tries the active root, then the previous root, then the bundled assets, or only the assets
     * when nothing is installed. Returns the first bundle whose model digest equals sha.
     */
    private static ModelBundle version(Context ctx, String id, String sha, BooleanSupplier cancel) throws Exception {
        Exception last = null;
        // Requires 64 lowercase hex characters, matching hash().
        if (!sha.matches("[a-f0-9]{64}")) throw new IOException("MODEL_DIGEST");
        String active = activeRoot(ctx);
        List<String> roots = new ArrayList<>();
        if (active.isEmpty()) roots.add("");
        else {
            roots.add(active);
            roots.add(savedRoot(ctx, "previous"));
            roots.add("");
        }
        for (String root : roots) {
            try {
                ModelBundle bundle = load(ctx, root, id, cancel);
                if (!sha.equals(bundle.manifest.getJSONObject("files").getString("model.ms"))) throw new IOException("MODEL_VERSION");
                return bundle;
            } catch (Exception error) {
                last = error;
                // Checked after each failure so a cancel stops the search instead of trying the
                // next root.
                check(cancel);
            }
        }
        // Rethrows the error from the last root tried.
        throw last;
    }

    /**
     * Reads one key from active.json. Returns it only if it is non-empty, free of symlinks or ".."
     * and a direct child of the store directory; a missing or unreadable file gives "".
     */
    private static String savedRoot(Context context, String name) {
        try {
            JSONObject active = json(new AtomicFile(new File(store(context), "active.json")).readFully());
            String root = active.optString(name);
            File file = new File(root);
            if (!root.isEmpty() && file.getCanonicalPath().equals(file.getAbsolutePath()) && file.getParentFile().getCanonicalFile().equals(store(context).getCanonicalFile())) return root;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Parent directory for installed roots and active.json.
     */
    private static File store(Context context) { return new File(context.getFilesDir(), "xhs-models-v1"); }
}
