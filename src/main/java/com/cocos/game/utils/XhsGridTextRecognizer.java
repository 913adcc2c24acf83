/*
 * Recognizes short text in chosen cells of a grid laid over an image file, using ML Kit Latin text
 * recognition on one background worker thread. recognize registers a cancel flag per task id and
 * queues runRecognition, which opens a SourceContext (a region decoder plus GridGeometry for crop
 * and orientation) and then works through the cells in batches. For each batch it decodes each
 * cell from the original image, measures its ink statistics, may skip it as blank, and draws it
 * scaled into a fixed slot of a white mosaic bitmap. That mosaic gets an optional contrast pass
 * and one OCR call, and each recognized element is mapped back to its slot by the centre of its
 * box. Per-batch progress and one final result with summary logs go to the Callback, and the
 * shared MLKIT_DRAINING flag refuses new runs while an abandoned OCR task is still finishing.
 */
package com.cocos.game.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XhsGridTextRecognizer {
    /**
     * Also used as the name of the worker thread.
     */
    private static final String TAG = "XhsGridOCR";
    /**
     * Copied into every describe() event together with SOURCE_GEOMETRY_VERSION, so each log line
     * carries these identifiers.
     */
    public static final String NATIVE_BUILD = "android-grid-region-webp-v3";
    public static final int PROTOCOL_VERSION = 4;
    public static final int SOURCE_GEOMETRY_VERSION = 1;
    /**
     * Total wait budget for one OCR call. It is checked between 1-second waits, so a timeout is
     * noticed up to about a second after the budget runs out.
     */
    private static final long MAX_BATCH_WAIT_MS = 45_000L;
    /**
     * Set by drainTask and cleared by the completion listener of the abandoned task;
     * runRecognition refuses to start while it is set, because that task still holds a recognizer
     * and a bitmap.
     */
    private static final AtomicBoolean MLKIT_DRAINING = new AtomicBoolean(false);

    /**
     * A single thread runs every recognition one after another, so a new request waits behind the
     * current one, and the thread-local histogram is in practice a single buffer. The priority
     * sits one step below normal.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    /**
     * Fields in order: cells per OCR call, cells per call on low-memory devices, slots per mosaic
     * row, slot side in pixels, gap between slots (also the outer margin), and padding inside each
     * slot. A full baseline batch of 48 cells makes 6 rows, so the mosaic is 32 + 8 * 224 = 1824
     * px wide and 32 + 6 * 224 = 1376 px high.
     */
    private static final RecognitionProfile BASELINE_PROFILE = new RecognitionProfile(
            "baseline", 48, 32, 8, 192, 32, 8
    );
    /**
     * Same numbers as the baseline profile; only its name differs in the logs.
     */
    private static final RecognitionProfile BALANCED_PROFILE = new RecognitionProfile(
            "balanced", 48, 32, 8, 192, 32, 8
    );
    /**
     * Fewer, larger slots with more padding. measureVisualStats also recognizes this exact
     * instance and switches to its denser sampling. A full batch of 24 cells gives a mosaic 40 + 4
     * * 264 = 1096 px wide and 40 + 6 * 264 = 1624 px high.
     */
    private static final RecognitionProfile PRECISION_PROFILE = new RecognitionProfile(
            "precision", 24, 16, 4, 224, 40, 12
    );

    /**
     * Immutable set of mosaic layout and batching numbers, chosen by name in recognitionProfile.
     */
    private static final class RecognitionProfile {
        final String name;
        final int batchSize;
        final int lowMemoryBatchSize;
        final int gridColumns;
        final int cellSize;
        final int gap;
        final int inset;

        RecognitionProfile(
                String name,
                int batchSize,
                int lowMemoryBatchSize,
                int gridColumns,
                int cellSize,
                int gap,
                int inset
        ) {
            this.name = name;
            this.batchSize = batchSize;
            this.lowMemoryBatchSize = lowMemoryBatchSize;
            this.gridColumns = gridColumns;
            this.cellSize = cellSize;
            this.gap = gap;
            this.inset = inset;
        }
    }

    /**
     * Luminance statistics for one trimmed cell, computed by measureVisualStats and written field
     * by field into the result item.
     */
    private static final class VisualStats {
        final boolean visualInk;
        final double grayVariance;
        final double edgeRatio;
        final double inkRatio;
        final String sampledColorHex;
        final double meanLuminance;
        final double backgroundLuminance;
        final int sampleCount;
        final int effectiveWidth;
        final int effectiveHeight;
        final boolean visualEvidenceReliable;
        /**
         * Left null at construction. runRecognition fills it later, only for the original pass and
         * only when the cell's pixels were copied.
         */
        GridGeometry.GlyphBits glyph;

        VisualStats(
                boolean visualInk,
                double grayVariance,
                double edgeRatio,
                double inkRatio,
                String sampledColorHex,
                double meanLuminance,
                double backgroundLuminance,
                int sampleCount,
                int effectiveWidth,
                int effectiveHeight
        ) {
            this.visualInk = visualInk;
            this.grayVariance = grayVariance;
            this.edgeRatio = edgeRatio;
            this.inkRatio = inkRatio;
            this.sampledColorHex = sampledColorHex;
            this.meanLuminance = meanLuminance;
            this.backgroundLuminance = backgroundLuminance;
            this.sampleCount = sampleCount;
            this.effectiveWidth = effectiveWidth;
            this.effectiveHeight = effectiveHeight;
            // Evidence counts as reliable only when the trimmed cell is at least 12 x 12 px and at
            // least 64 points were sampled. A 10 x 40 cell is therefore unreliable whatever its
            // sample count, and such cells are never skipped as blank.
            this.visualEvidenceReliable = effectiveWidth >= 12 && effectiveHeight >= 12 && sampleCount >= 64;
        }
    }

    /**
     * Per-run state: the geometry, a region decoder over the original file, one cached decoded
     * block (cellBitmap, covering the oriented-space region cell), and counters that describe()
     * reports. runRecognition creates one per run and calls release() in its finally block.
     */
    private static final class SourceContext {
        final GridGeometry geometry;
        final String profileName;
        final String sourceSessionId;
        final BitmapRegionDecoder regionDecoder;
        /**
         * cellBitmap and cell go together. loadCell reuses the bitmap while the requested cell
         * lies inside cell, and the pair counts as valid only while cellBitmap is non-null.
         */
        Bitmap cellBitmap;
        GridGeometry.Region cell;
        int decodeCount;
        long maxDecodedPixels;
        int maxDecodedWidth;
        int maxDecodedHeight;
        /**
         * MAX_VALUE means no cell has been measured yet; describe() reports it as 0.
         */
        int minEffectiveWidth = Integer.MAX_VALUE;
        int minEffectiveHeight = Integer.MAX_VALUE;
        int skippedBlankCells;
        int visualInkCells;
        int lowResolutionCells;
        int nonEmptyTextCells;
        /**
         * Set when an unfinished OCR task was handed to drainTask instead of being awaited.
         */
        boolean deferredTaskCleanup;
        /**
         * True only when that handoff came from the time budget running out rather than from
         * cancellation.
         */
        boolean nativeTaskTimedOut;

        /**
         * Reads the image bounds without decoding pixels, reads the EXIF orientation, picks decode
         * limits from the memory class, builds the GridGeometry, and opens the region decoder
         * last. A missing file or a decoder that cannot be created ends the run with
         * IllegalArgumentException.
         */
        SourceContext(
                Context context,
                String sourceUri,
                JSONObject body,
                String profileName,
                String fallbackSessionId
        ) throws IOException {
            // Only the path part of the URI is used, and it must name an existing regular file.
            Uri uri = Uri.parse(sourceUri);
            String path = uri.getPath();
            if (path == null || !new File(path).isFile()) {
                throw new IllegalArgumentException("图纸原图不存在");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            int rotation;
            // Any failure to read EXIF is treated as normal orientation.
            try {
                ExifInterface exif = new ExifInterface(path);
                rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {
                rotation = ExifInterface.ORIENTATION_NORMAL;
            }
            // The crop defaults are in display axes. When isRotated reports the orientation as
            // rotated, a file stored as 4000 x 3000 gets a default crop of 3000 x 4000.
            int fallbackWidth = GridGeometry.isRotated(rotation) ? bounds.outHeight : bounds.outWidth;
            int fallbackHeight = GridGeometry.isRotated(rotation) ? bounds.outWidth : bounds.outHeight;
            // Without cropRect the defaults give a crop of the whole oriented image starting at
            // 0,0.
            JSONObject crop = body.optJSONObject("cropRect");
            if (crop == null) {
                crop = new JSONObject();
            }
            // Decode limits handed to GridGeometry, which describe() later reports as
            // maxDecodeSide and maxDecodeArea. The pixel limit doubles to 2,000,000 only on
            // devices that are not low-RAM and report a memory class of at least 192 MB.
            int maxRegionEdge = 4096;
            long maxRegionPixels = 1_000_000L;
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null
                        && !activityManager.isLowRamDevice()
                        && activityManager.getMemoryClass() >= 192) {
                    maxRegionPixels = 2_000_000L;
                }
            } catch (Exception ignored) {
                // Keep predictable defaults when the platform cannot report memory pressure.
            }
            // The body's width and height (default 0) are passed through unchanged; columns and
            // rows are read back from the geometry.
            this.geometry = new GridGeometry(
                    bounds.outWidth,
                    bounds.outHeight,
                    rotation,
                    crop.optDouble("x", 0),
                    crop.optDouble("y", 0),
                    crop.optDouble("width", fallbackWidth),
                    crop.optDouble("height", fallbackHeight),
                    body.optInt("width", 0),
                    body.optInt("height", 0),
                    maxRegionEdge,
                    maxRegionPixels
            );
            this.profileName = profileName;
            // Without an explicit sourceSessionId the task id is used.
            this.sourceSessionId = body.optString("sourceSessionId", fallbackSessionId);
            // Opened after every other check, so a failure earlier in the constructor leaves no
            // decoder to recycle.
            this.regionDecoder = BitmapRegionDecoder.newInstance(path, false);
            if (this.regionDecoder == null) {
                throw new IllegalArgumentException("无法读取图纸原图区域");
            }
        }

        /**
         * Frees the cached block and the decoder; the context cannot decode again afterwards.
         */
        void release() {
            recycleDistinct(cellBitmap);
            cellBitmap = null;
            regionDecoder.recycle();
        }

        /**
         * Snapshot of the geometry and the counters gathered so far, used for the prepare event
         * and the final summary. sampleSize is always 1 because loadCell decodes at full
         * resolution.
         */
        JSONObject describe(String stage) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("stage", stage);
            object.put("sourceSessionId", sourceSessionId);
            object.put("nativeBuild", NATIVE_BUILD);
            object.put("sourceGeometryVersion", SOURCE_GEOMETRY_VERSION);
            object.put("strategy", "original-region-v1");
            object.put("activeProfile", profileName);
            object.put("sourceWidth", geometry.sourceWidth);
            object.put("sourceHeight", geometry.sourceHeight);
            object.put("displayWidth", geometry.orientedWidth);
            object.put("displayHeight", geometry.orientedHeight);
            object.put("orientation", geometry.rotation);
            object.put("cropX", geometry.cropLeft);
            object.put("cropY", geometry.cropTop);
            object.put("cropWidth", geometry.cropWidth);
            object.put("cropHeight", geometry.cropHeight);
            object.put("columns", geometry.columns);
            object.put("rows", geometry.rows);
            object.put("averageCellWidth", geometry.cropWidth / geometry.columns);
            object.put("averageCellHeight", geometry.cropHeight / geometry.rows);
            object.put("sampleSize", 1);
            object.put("maxRegionEdge", geometry.maxDecodeSide);
            object.put("maxRegionPixels", geometry.maxDecodeArea);
            object.put("blockColumns", geometry.blockWidth);
            object.put("blockRows", geometry.blockHeight);
            object.put("decodeCount", decodeCount);
            object.put("maxDecodedPixels", maxDecodedPixels);
            object.put("maxDecodedWidth", maxDecodedWidth);
            object.put("maxDecodedHeight", maxDecodedHeight);
            object.put("minEffectiveWidth", minEffectiveWidth == Integer.MAX_VALUE ? 0 : minEffectiveWidth);
            object.put("minEffectiveHeight", minEffectiveHeight == Integer.MAX_VALUE ? 0 : minEffectiveHeight);
            object.put("skippedBlankCells", skippedBlankCells);
            object.put("glyphFeatureVersion", 1);
            object.put("visualInkCells", visualInkCells);
            object.put("lowResolutionCells", lowResolutionCells);
            object.put("nonEmptyTextCells", nonEmptyTextCells);
            object.put("deferredTaskCleanup", deferredTaskCleanup);
            object.put("nativeTaskTimedOut", nativeTaskTimedOut);
            return object;
        }

        /**
         * Makes cellBitmap cover the requested cell. Cells arrive sorted by block, so neighbouring
         * cells mostly hit the cache. On a miss it decodes the whole expanded block from the
         * original file at sample size 1, applies the EXIF transform, and requires the result to
         * match the block size exactly. If anything fails, both bitmaps are recycled and the error
         * propagates with cellBitmap left null, so the next call decodes again.
         */
        void loadCell(int index) {
            GridGeometry.Region requested = geometry.cellRect(index);
            if (cellBitmap != null && cell.contains(requested)) {
                return;
            }
            recycleDistinct(cellBitmap);
            cellBitmap = null;
            GridGeometry.Region block = geometry.expandedBlockRegion(index);
            // Assigned before decoding; after a failure the non-null check above keeps this region
            // from being treated as cached.
            cell = block;
            GridGeometry.Region decodeBounds = geometry.mapToOriginal(block);
            Bitmap decoded = null;
            Bitmap oriented = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decoded = BitmapRegionUtils.decodeRegion(
                        regionDecoder,
                        new Rect(
                                decodeBounds.left,
                                decodeBounds.top,
                                decodeBounds.right,
                                decodeBounds.bottom
                        ),
                        options
                );
                if (decoded == null) {
                    throw new IllegalStateException("图纸原图区域解码失败");
                }
                oriented = applyExifOrientation(decoded, geometry.rotation);
                // sourceRect offsets are computed in the oriented block's coordinates, so any size
                // mismatch would shift every crop taken from this bitmap.
                if (oriented.getWidth() != cell.width() || oriented.getHeight() != cell.height()) {
                    throw new IllegalStateException("图纸原图区域尺寸不一致");
                }
                cellBitmap = oriented;
            } catch (Throwable failure) {
                recycleDistinct(decoded, oriented);
                throw failure;
            }
            // With no orientation change, decoded is the cached bitmap itself; dropping the
            // reference keeps the recycle call below from freeing it.
            if (decoded == oriented) {
                decoded = null;
            }
            decodeCount++;
            maxDecodedWidth = Math.max(maxDecodedWidth, oriented.getWidth());
            maxDecodedHeight = Math.max(maxDecodedHeight, cellBitmap.getHeight());
            maxDecodedPixels = Math.max(
                    maxDecodedPixels,
                    (long) cellBitmap.getWidth() * cellBitmap.getHeight()
            );
            // The un-rotated decode is no longer needed once the oriented copy exists.
            recycleDistinct(decoded);
        }

        /**
         * Folds one cell's stats into the run-wide minimums and counters reported by describe().
         */
        void accumulate(VisualStats stats) {
            minEffectiveWidth = Math.min(minEffectiveWidth, stats.effectiveWidth);
            minEffectiveHeight = Math.min(minEffectiveHeight, stats.effectiveHeight);
            if (stats.visualInk) {
                visualInkCells++;
            }
            if (!stats.visualEvidenceReliable) {
                lowResolutionCells++;
            }
        }
    }

    /**
     * Called on the worker thread. onProgress fires once at prepare with no cells, as heartbeats
     * every 10 s during a long OCR wait, and once per finished batch with that batch's items.
     */
    public interface Callback {
        void onProgress(
                int done,
                int total,
                JSONArray cells,
                String phase,
                int batchIndex,
                int batchCount,
                JSONArray logs
        );

        /**
         * Called exactly once per run from its finally block, including runs that return early
         * because of cancellation. cells holds every item produced so far.
         */
        void onResult(
                boolean success,
                JSONArray cells,
                String error,
                boolean cancelled,
                JSONArray logs
        );
    }

    /**
     * Three 256-bin histograms per thread (red at 0, green at 256, blue at 512), cleared at the
     * start of each measureVisualStats call instead of being reallocated.
     */
    private static final ThreadLocal<int[]> COLOR_HISTOGRAMS =
            ThreadLocal.withInitial(() -> new int[256 * 3]);
    /**
     * Maps a task id to the cancel flag of its most recent run.
     */
    private static final ConcurrentHashMap<String, AtomicBoolean> CANCELLED =
            new ConcurrentHashMap<>();

    private XhsGridTextRecognizer() {
    }

    /**
     * Any value other than the three named passes becomes "original", including null or empty.
     */
    private static String normalizePass(String value) {
        return "contrast".equals(value) || "threshold".equals(value) || "inverted".equals(value)
                ? value
                : "original";
    }

    /**
     * Unknown names fall back to the baseline profile.
     */
    private static RecognitionProfile recognitionProfile(String name) {
        if ("precision".equals(name)) {
            return PRECISION_PROFILE;
        }
        if ("balanced".equals(name)) {
            return BALANCED_PROFILE;
        }
        return BASELINE_PROFILE;
    }

    /**
     * A memory class below 192 MB, or any failure while asking for it, selects the smaller batch;
     * baseline then uses 32 cells instead of 48. A null ActivityManager keeps the full batch size.
     */
    private static int resolveBatchSize(Context context, RecognitionProfile profile) {
        try {
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && manager.getMemoryClass() < 192) {
                return profile.lowMemoryBatchSize;
            }
        } catch (Exception ignored) {
            return profile.lowMemoryBatchSize;
        }
        return profile.batchSize;
    }

    /**
     * Returns source itself for normal or unknown orientations, otherwise a new bitmap, so callers
     * must compare by identity before recycling. The 90-degree variants swap width and height.
     * Transpose is a 90-degree rotation followed by a horizontal mirror, and transverse is a
     * -90-degree rotation followed by the same mirror.
     */
    private static Bitmap applyExifOrientation(Bitmap source, int rotation) {
        Matrix matrix = new Matrix();
        boolean changed = true;
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                changed = false;
                break;
        }
        if (!changed) {
            return source;
        }
        return Bitmap.createBitmap(
                source,
                0,
                0,
                source.getWidth(),
                source.getHeight(),
                matrix,
                false
        );
    }

    /**
     * Recycles each distinct non-null bitmap once, so passing the same object twice, or one
     * already recycled, is harmless.
     */
    private static void recycleDistinct(Bitmap... bitmaps) {
        java.util.Set<Bitmap> released = new java.util.HashSet<>();
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && released.add(bitmap) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Only raises the flag; an unknown id does nothing. The run sees the flag at its next
     * checkpoint, which includes the 1-second OCR polling loop.
     */
    public static void cancel(String taskId) {
        AtomicBoolean cancelled = CANCELLED.get(taskId);
        if (cancelled != null) {
            cancelled.set(true);
        }
    }

    /**
     * Raises every registered flag, including those of runs still queued on the worker.
     */
    public static void cancelAll() {
        for (AtomicBoolean cancelled : CANCELLED.values()) {
            cancelled.set(true);
        }
    }

    /**
     * Returns at once. Registering a new run under an existing task id raises the old run's flag,
     * so a queued or running predecessor stops at its next checkpoint. Because there is one
     * worker, the new run starts only after that predecessor exits.
     */
    public static void recognize(
            Context context,
            String imagePath,
            String optionsJson,
            String taskId,
            Callback callback
    ) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        AtomicBoolean previous = CANCELLED.put(taskId, cancelled);
        if (previous != null) {
            previous.set(true);
        }
        WORKER.execute(() -> runRecognition(
                context,
                imagePath,
                optionsJson,
                taskId,
                cancelled,
                callback
        ));
    }

    /**
     * Whole recognition run on the worker thread. Every exit path, whether an early return, a
     * thrown error or normal completion, goes through the outer finally block, which closes the
     * recognizer unless it was handed off, logs a summary, releases the source and sends exactly
     * one onResult.
     */
    private static void runRecognition(
            Context context,
            String imagePath,
            String optionsJson,
            String taskId,
            AtomicBoolean cancelled,
            Callback callback
    ) {
        JSONArray results = new JSONArray();
        long started = System.currentTimeMillis();
        SourceContext source = null;
        TextRecognizer recognizer = null;
        int ocrCallCount = 0;
        boolean success = false;
        String error = "";

        try {
            // Cancelled while queued: nothing is opened, and the finally block reports the
            // cancellation.
            if (cancelled.get()) {
                return;
            }
            // The exception message becomes the reported error, so the caller learns it must retry
            // later.
            if (MLKIT_DRAINING.get()) {
                throw new IllegalStateException("上一批文字识别仍在结束，请稍后重试");
            }
            // Null options act as an empty object, so every setting takes its default.
            JSONObject params = new JSONObject(optionsJson == null ? "{}" : optionsJson);
            RecognitionProfile profile = recognitionProfile(
                    params.optString("recognitionProfile", "baseline")
            );
            source = new SourceContext(context, imagePath, params, profile.name, taskId);
            GridGeometry geometry = source.geometry;
            int columns = geometry.columns;
            int rows = geometry.rows;
            // Valid indices are sorted by block so cached decodes are reused. Results therefore
            // follow this order, not ascending index, and each item carries its own index, row and
            // col.
            int[] selectedIndexes = geometry.sortByBlock(parseCellIndices(
                    params.optJSONArray("cellIndexes"),
                    columns * rows
            ));
            // Only with legendMode "none" are blank cells skipped, and only then are small cells'
            // pixels copied for glyph extraction.
            boolean noLegend = "none".equals(params.optString("legendMode"));
            int batchSize = resolveBatchSize(context, profile);
            int gridColumns = profile.gridColumns;
            int selectedCount = selectedIndexes.length;
            // Ceiling division: 100 cells in batches of 48 make 3 batches of 48, 48 and 4. With no
            // cells selected the loop never runs, and the run succeeds with an empty result.
            int batchCount = (selectedCount + batchSize - 1) / batchSize;
            String pass = normalizePass(params.optString("pass", "original"));

            JSONObject prepareEvent = source.describe("source_prepare");
            prepareEvent.put("selectedCellCount", selectedCount);
            prepareEvent.put("pass", pass);
            prepareEvent.put("batchSize", batchSize);
            Log.i(TAG, prepareEvent.toString());
            callback.onProgress(
                    0, selectedCount, new JSONArray(), "prepare",
                    0, batchCount, new JSONArray().put(prepareEvent)
            );
            // One client serves every batch. It is closed in the outer finally block unless
            // drainTask has taken ownership, in which case the local reference is nulled.
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

            for (int start = 0; start < selectedCount; start += batchSize) {
                if (cancelled.get()) {
                    return;
                }
                int count = Math.min(batchSize, selectedCount - start);
                // The mosaic is first allocated for full rows. The last baseline batch of 4 cells
                // needs 1 row, giving 1824 x 256 px before it is trimmed below.
                int rowsInBatch = (count + gridColumns - 1) / gridColumns;
                int cellStride = profile.cellSize + profile.gap;
                int bitmapWidth = profile.gap + gridColumns * cellStride;
                int bitmapHeight = profile.gap + rowsInBatch * cellStride;
                long batchStarted = System.currentTimeMillis();
                // Indexed by position within the batch. drawnIndexes maps slot order back to that
                // position, because skipped blank cells get no slot.
                VisualStats[] cellStats = new VisualStats[count];
                JSONArray[] cellTexts = new JSONArray[count];
                int[] drawnIndexes = new int[count];
                Bitmap bitmap = null;
                Bitmap recognitionBitmap = null;
                Canvas canvas = null;
                int drawnCount = 0;

                Task<Text> task = null;
                boolean ocrStarted = false;
                try {
                    bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

                    for (int offset = 0; offset < count; offset++) {
                        // Returning here still runs the inner finally block, which recycles the
                        // mosaic.
                        if (cancelled.get()) {
                            return;
                        }
                        int selectedIndex = selectedIndexes[start + offset];
                        // logicalCell is the cell in oriented crop coordinates; after loadCell,
                        // source.cell is the decoded block that contains it.
                        GridGeometry.Region logicalCell = geometry.cellRect(selectedIndex);
                        source.loadCell(selectedIndex);
                        GridGeometry.Region decodedCell = source.cell;
                        // Trims about 5% from each side, at least 1 px, but never more than (width
                        // - 1) / 2, so at least one pixel column remains. A 100 px cell loses 5 px
                        // per side and becomes 90 px; a 2 px cell is not trimmed. The rectangle is
                        // then shifted into the block bitmap's coordinates.
                        int horizontalTrim = Math.min(
                                Math.max(1, logicalCell.width() / 20),
                                Math.max(0, (logicalCell.width() - 1) / 2)
                        );
                        int verticalTrim = Math.min(
                                Math.max(1, logicalCell.height() / 20),
                                Math.max(0, (logicalCell.height() - 1) / 2)
                        );
                        Rect sourceRect = new Rect(
                                logicalCell.left + horizontalTrim - decodedCell.left,
                                logicalCell.top + verticalTrim - decodedCell.top,
                                Math.max(logicalCell.left + horizontalTrim + 1, logicalCell.right - horizontalTrim) - decodedCell.left,
                                Math.max(logicalCell.top + verticalTrim + 1, logicalCell.bottom - verticalTrim) - decodedCell.top
                        );
                        // Stats come from the trimmed rectangle, which measureVisualStats trims
                        // further before sampling.
                        cellStats[offset] = measureVisualStats(source.cellBitmap, sourceRect, profile);
                        source.accumulate(cellStats[offset]);
                        // Set before the blank check so that skipped cells still get an empty
                        // texts array in the result.
                        cellTexts[offset] = new JSONArray();

                        int[] pixels = null;
                        // Pixels are copied only when skipping is enabled and both sides are at
                        // most 128 px; otherwise null is passed on and no glyph is extracted.
                        if (noLegend
                                && sourceRect.width() <= 128
                                && sourceRect.height() <= 128) {
                            pixels = new int[sourceRect.width() * sourceRect.height()];
                            source.cellBitmap.getPixels(
                                    pixels,
                                    0,
                                    sourceRect.width(),
                                    sourceRect.left,
                                    sourceRect.top,
                                    sourceRect.width(),
                                    sourceRect.height()
                            );
                        }
                        // A cell is skipped only when skipping is enabled, its evidence is
                        // reliable, and both GridGeometry checks agree. It takes no slot, is
                        // counted in skippedBlankCells, and still appears in the results.
                        if (noLegend
                                && cellStats[offset].visualEvidenceReliable
                                && GridGeometry.isBlankFrame(
                                cellStats[offset].visualInk,
                                cellStats[offset].grayVariance,
                                cellStats[offset].edgeRatio,
                                cellStats[offset].inkRatio,
                                cellStats[offset].backgroundLuminance
                        ) && GridGeometry.isBlankCell(
                                pixels,
                                sourceRect.width(),
                                sourceRect.height()
                        )) {
                            source.skippedBlankCells++;
                            continue;
                        }
                        if (pixels != null && "original".equals(pass)) {
                            cellStats[offset].glyph = GridGeometry.extractGlyphBits(
                                    pixels,
                                    sourceRect.width(),
                                    sourceRect.height(),
                                    cellStats[offset].backgroundLuminance
                            );
                        }
                        // Slots are packed by draw order, not by batch position. The 10th drawn
                        // cell in baseline goes to column 1, row 1, at x = y = 32 + 224 = 256.
                        drawnIndexes[drawnCount++] = offset;
                        int gap = profile.gap;
                        int destinationX = gap + (drawnCount - 1) % gridColumns * cellStride;
                        int destinationY = gap + (drawnCount - 1) / gridColumns * cellStride;
                        // The cell is scaled into the slot minus the inset on every side (176 x
                        // 176 px for baseline), so its aspect ratio is not kept. The white inset
                        // and gap keep neighbouring cells' text apart.
                        canvas.drawBitmap(
                                source.cellBitmap,
                                sourceRect,
                                new Rect(
                                        destinationX + profile.inset,
                                        destinationY + profile.inset,
                                        destinationX + profile.cellSize - profile.inset,
                                        destinationY + profile.cellSize - profile.inset
                                ),
                                paint
                        );
                        cellTexts[offset] = new JSONArray();
                    }
                    if (cancelled.get()) {
                        return;
                    }
                    if (drawnCount > 0) {
                        // Trims the mosaic to the slots actually used: 5 drawn baseline cells give
                        // 32 + 5 * 224 = 1152 x 256 px. createBitmap may return the source itself
                        // when the region covers all of it, which is why identity is checked
                        // before recycling.
                        int usedColumns = Math.min(gridColumns, drawnCount);
                        int tightWidth = profile.gap + usedColumns * cellStride;
                        int tightHeight = profile.gap + ((drawnCount + gridColumns - 1) / gridColumns) * cellStride;
                        Bitmap candidate = Bitmap.createBitmap(bitmap, 0, 0, tightWidth, tightHeight);
                        if (candidate != bitmap) {
                            recognitionBitmap = null;
                            bitmap.recycle();
                            bitmap = candidate;
                        }
                        // The original pass returns the same bitmap, so bitmap and
                        // recognitionBitmap may be one object, and every later handoff checks for
                        // that.
                        recognitionBitmap = applyRecognitionPass(bitmap, pass);
                        ocrCallCount++;
                        Log.i(TAG, batchPlanLog(
                                taskId, start, drawnCount, bitmap.getWidth(), bitmap.getHeight(),
                                start / batchSize + 1, batchCount
                        ));
                        // Rotation 0 because the cells were oriented during decoding.
                        task = recognizer.process(InputImage.fromBitmap(recognitionBitmap, 0));
                        ocrStarted = true;

                        // Waits in 1-second slices so that cancellation and the 45 s budget are
                        // checked between slices, sending a heartbeat every 10 s.
                        long waitStarted = SystemClock.elapsedRealtime();
                        long lastProgress = waitStarted;
                        while (!task.isComplete()) {
                            long now = SystemClock.elapsedRealtime();
                            long elapsed = now - waitStarted;
                            // The still-running task keeps using the bitmap and the recognizer, so
                            // both are handed to drainTask and the local references are cleared to
                            // keep the finally blocks from freeing them. The pre-pass mosaic stays
                            // only if it is a different object. The thrown exception becomes the
                            // run's error, and a cancelled run still reports as cancelled.
                            if (cancelled.get() || elapsed >= MAX_BATCH_WAIT_MS) {
                                source.deferredTaskCleanup = true;
                                source.nativeTaskTimedOut = !cancelled.get();
                                drainTask(task, recognitionBitmap, recognizer);
                                bitmap = bitmap == recognitionBitmap ? null : bitmap;
                                recognitionBitmap = null;
                                recognizer = null;
                                throw new IllegalStateException(
                                        cancelled.get() ? "已取消识别" : "单批文字识别超时，请稍后重试"
                                );
                            }
                            if (now - lastProgress >= 10_000L) {
                                JSONObject waitEvent = new JSONObject();
                                waitEvent.put("stage", "batch_wait");
                                waitEvent.put("elapsedMs", elapsed);
                                waitEvent.put("batchIndex", start / batchSize + 1);
                                // The heartbeat reports the batch's start as the done count and
                                // carries no cells.
                                callback.onProgress(
                                        start, selectedCount, new JSONArray(),
                                        "original".equals(pass) ? "primary" : "recovery",
                                        start / batchSize + 1, batchCount,
                                        new JSONArray().put(waitEvent)
                                );
                                lastProgress = now;
                            }
                            try {
                                Tasks.await(task, 1L, TimeUnit.SECONDS);
                            } catch (TimeoutException ignored) {
                                // Poll cancellation and overall budget again.
                            } catch (InterruptedException exception) {
                                source.deferredTaskCleanup = true;
                                drainTask(task, recognitionBitmap, recognizer);
                                bitmap = bitmap == recognitionBitmap ? null : bitmap;
                                recognitionBitmap = null;
                                recognizer = null;
                                Thread.currentThread().interrupt();
                                throw exception;
                            }
                        }
                        // The task is complete here. Await returns its result at once, or throws
                        // if recognition failed, which fails the run.
                        Text text = Tasks.await(task);
                        if (text == null) {
                            throw new IllegalStateException("逐格识别失败");
                        }
                        if (cancelled.get()) {
                            return;
                        }
                        // Dedupe set for this batch only, keyed by slot and normalized text.
                        java.util.Set<String> seen = new java.util.HashSet<>();
                        appendBatchTexts(
                                text, cellTexts, seen, drawnCount, gridColumns, pass, profile,
                                drawnIndexes
                        );
                    }
                } finally {
                    // Covers exceptions thrown after OCR started but before the task finished,
                    // such as a failing heartbeat callback. If the bitmap was not already handed
                    // off, hand it off now; whatever this block still owns is then recycled.
                    if (ocrStarted) {
                        boolean completed = task != null && task.isComplete();
                        if (!completed && recognitionBitmap != null) {
                            source.deferredTaskCleanup = true;
                            drainTask(task, recognitionBitmap, recognizer);
                            bitmap = bitmap == recognitionBitmap ? null : bitmap;
                            recognitionBitmap = null;
                            recognizer = null;
                        }
                    }
                    recycleDistinct(bitmap, recognitionBitmap);
                }
                // Emits an item for every cell in the batch, drawn or skipped. emptyCells counts
                // cells with no text, and the visual-ink count includes only those empty cells.
                JSONArray batch = new JSONArray();
                int emptyCells = 0;
                int batchVisualInkCells = 0;
                for (int offset = 0; offset < count; offset++) {
                    int cellIndex = selectedIndexes[start + offset];
                    VisualStats stats = cellStats[offset];
                    JSONObject item = new JSONObject();
                    item.put("index", cellIndex);
                    item.put("row", cellIndex / columns);
                    item.put("col", cellIndex % columns);
                    item.put("texts", cellTexts[offset]);
                    if (stats.glyph != null) {
                        item.put("glyph", new JSONObject()
                                .put("version", 1)
                                .put("bits", stats.glyph.bits)
                                .put("width", stats.glyph.width)
                                .put("height", stats.glyph.height));
                    }
                    item.put("visualInk", stats.visualInk);
                    item.put("grayVariance", stats.grayVariance);
                    item.put("edgeRatio", stats.edgeRatio);
                    item.put("inkRatio", stats.inkRatio);
                    item.put("sampledColorHex", stats.sampledColorHex);
                    item.put("meanLuminance", stats.meanLuminance);
                    item.put("backgroundLuminance", stats.backgroundLuminance);
                    item.put("sampleCount", stats.sampleCount);
                    item.put("effectiveWidth", stats.effectiveWidth);
                    item.put("effectiveHeight", stats.effectiveHeight);
                    item.put("visualEvidenceReliable", stats.visualEvidenceReliable);
                    item.put("pass", pass);
                    results.put(item);
                    batch.put(item);
                    if (cellTexts[offset].length() == 0) {
                        emptyCells++;
                        if (stats.visualInk) {
                            batchVisualInkCells++;
                        }
                    } else {
                        source.nonEmptyTextCells++;
                    }
                }
                // The success and skip flags are fixed values because each batch makes exactly one
                // OCR call.
                Log.i(TAG, batchLog(
                        taskId, start, count, emptyCells, batchVisualInkCells,
                        true, false, true, batchStarted
                ));
                // Reports the cumulative done count and only this batch's items; phase is
                // "primary" for the original pass and "recovery" for the others.
                callback.onProgress(
                        start + count, selectedCount, batch,
                        "original".equals(pass) ? "primary" : "recovery",
                        start / batchSize + 1, batchCount, new JSONArray()
                );
            }

            // A cancel that arrives after the last batch still marks the run as unsuccessful.
            success = !cancelled.get();
        } catch (Exception | OutOfMemoryError exception) {
            error = "逐格识别失败";
            if (exception.getMessage() != null) {
                error = exception.getMessage();
            }
        } finally {
            if (recognizer != null) {
                try {
                    recognizer.close();
                } catch (RuntimeException ignored) {
                }
            }
            // The summary is built even after a failure; without a source it contains only the
            // run-level fields. Logging errors are ignored so that onResult always runs.
            JSONArray logs = new JSONArray();
            try {
                JSONObject summary = source == null
                        ? new JSONObject()
                        : source.describe("source_summary");
                summary.put("stage", "source_summary");
                summary.put("success", success);
                summary.put("cancelled", cancelled.get());
                summary.put("cellCount", results.length());
                summary.put("ocrCallCount", ocrCallCount);
                summary.put("elapsedMs", System.currentTimeMillis() - started);
                logs.put(summary);
                Log.i(TAG, summary.toString());
            } catch (Exception ignored) {
            }
            if (source != null) {
                source.release();
            }
            // Removes the entry only if it still points at this run's flag, so a newer run
            // registered under the same id keeps its own.
            CANCELLED.remove(taskId, cancelled);
            callback.onResult(
                    success, results, cancelled.get() ? "已取消识别" : error,
                    cancelled.get(), logs
            );
        }
    }

    /**
     * Null or empty input selects every cell from 0 to total - 1. Otherwise values outside the
     * range or not integers (optInt gives -1) are dropped, duplicates merge, and the result is
     * sorted. For example [5, 5, -1, 999] with total 100 gives [5], and an array with only invalid
     * entries gives no cells at all.
     */
    private static int[] parseCellIndices(JSONArray cellIndexes, int total) {
        if (cellIndexes == null || cellIndexes.length() == 0) {
            int[] all = new int[total];
            for (int index = 0; index < total; index += 1) {
                all[index] = index;
            }
            return all;
        }
        java.util.HashSet<Integer> values = new java.util.HashSet<>();
        for (int position = 0; position < cellIndexes.length(); position += 1) {
            int index = cellIndexes.optInt(position, -1);
            if (index >= 0 && index < total) {
                values.add(index);
            }
        }
        int[] result = new int[values.size()];
        int cursor = 0;
        for (int value : values) {
            result[cursor++] = value;
        }
        java.util.Arrays.sort(result);
        return result;
    }

    /**
     * Returns the first bin whose running count exceeds target. With target = samples / 2 this is
     * the channel median: for 5 samples, target 2 picks the third-smallest value. It returns 255
     * if the count never exceeds target.
     */
    private static int histogramValueAt(int[] histogram, int offset, int target) {
        int cumulative = 0;
        for (int index = 0; index < 256; index += 1) {
            cumulative += histogram[offset + index];
            if (cumulative > target) {
                return index;
            }
        }
        return 255;
    }

    /**
     * Weighted sum with the 0.299 / 0.587 / 0.114 weights, giving 0 to 255.
     */
    private static double luminance(int color) {
        return Color.red(color) * 0.299d
                + Color.green(color) * 0.587d
                + Color.blue(color) * 0.114d;
    }

    /**
     * Trims about 1/7 more from each side, at least 1 px and always leaving one pixel, so a 90 px
     * cell has 66 usable px. Sampling uses a grid with steps per axis: ceil(66 / 32) = 3 (22
     * samples) for precision, and floor(66 / 32) = 2 (33 samples) otherwise. The background is the
     * mean luminance of the band two steps wide along the border. A second pass then gathers
     * variance, the share of samples differing from the background, and the share of strong
     * neighbour steps.
     */
    private static VisualStats measureVisualStats(
            Bitmap bitmap,
            Rect sourceRect,
            RecognitionProfile profile
    ) {
        int horizontalTrim = Math.min(
                Math.max(1, sourceRect.width() / 7),
                Math.max(0, (sourceRect.width() - 1) / 2)
        );
        int verticalTrim = Math.min(
                Math.max(1, sourceRect.height() / 7),
                Math.max(0, (sourceRect.height() - 1) / 2)
        );
        Rect usable = new Rect(
                sourceRect.left + horizontalTrim,
                sourceRect.top + verticalTrim,
                Math.max(sourceRect.left + horizontalTrim + 1, sourceRect.right - horizontalTrim),
                Math.max(sourceRect.top + verticalTrim + 1, sourceRect.bottom - verticalTrim)
        );
        boolean fullSample = profile == PRECISION_PROFILE;
        int xStep = Math.max(1, fullSample
                ? (usable.width() + 31) / 32
                : usable.width() / 32);
        int yStep = Math.max(1, fullSample
                ? (usable.height() + 31) / 32
                : usable.height() / 32);
        double edgeLuma = 0d;
        int edgeCount = 0;
        for (int y = usable.top; y < usable.bottom; y += yStep) {
            for (int x = usable.left; x < usable.right; x += xStep) {
                boolean edgeBand = x < usable.left + xStep * 2
                        || x >= usable.right - xStep * 2
                        || y < usable.top + yStep * 2
                        || y >= usable.bottom - yStep * 2;
                if (edgeBand) {
                    edgeLuma += luminance(bitmap.getPixel(x, y));
                    edgeCount += 1;
                }
            }
        }
        // Background luminance falls back to white when no border sample was taken.
        double backgroundLuminance = edgeCount > 0 ? edgeLuma / edgeCount : 255d;
        int[] histogram = COLOR_HISTOGRAMS.get();
        java.util.Arrays.fill(histogram, 0);
        double sumLuma = 0.0;
        double sumSquared = 0.0;
        int samples = 0;
        int adjacentSamples = 0;
        int strongAdjacentDeltas = 0;
        int darkSamples = 0;
        for (int y = usable.top; y < usable.bottom; y += yStep) {
            for (int x = usable.left; x < usable.right; x += xStep) {
                int color = bitmap.getPixel(x, y);
                double luma = luminance(color);
                sumLuma += luma;
                sumSquared += luma * luma;
                histogram[Color.red(color)] += 1;
                histogram[256 + Color.green(color)] += 1;
                histogram[512 + Color.blue(color)] += 1;
                samples += 1;
                // Counts samples differing from the background by at least 28 in either direction,
                // so light text on a dark cell counts as well.
                if (Math.abs(luma - backgroundLuminance) >= 28.0d) {
                    darkSamples += 1;
                }
                // Each sample is compared with its right and lower neighbours on the sampling
                // grid; steps of 24 or more count as edges.
                if (x + xStep < usable.right) {
                    adjacentSamples += 1;
                    if (Math.abs(luma - luminance(bitmap.getPixel(x + xStep, y))) >= 24.0d) {
                        strongAdjacentDeltas += 1;
                    }
                }
                if (y + yStep < usable.bottom) {
                    adjacentSamples += 1;
                    if (Math.abs(luma - luminance(bitmap.getPixel(x, y + yStep))) >= 24.0d) {
                        strongAdjacentDeltas += 1;
                    }
                }
            }
        }
        double mean = samples > 0 ? sumLuma / samples : 255d;
        // Population variance. 10% of samples at 0 and the rest at 255 give a mean of 229.5 and a
        // variance of about 5852, well above the 120 threshold.
        double grayVariance = samples > 0 ? Math.max(0d, sumSquared / samples - mean * mean) : 0d;
        double inkRatio = samples > 0 ? darkSamples / (double) samples : 0d;
        double edgeRatio = adjacentSamples > 0
                ? strongAdjacentDeltas / (double) adjacentSamples
                : 0d;
        // Visual ink requires all three measures together: variance of at least 120, at least 2.5%
        // of samples off the background, and at least 1.5% strong edges.
        boolean visualInk = grayVariance >= 120.0
                && inkRatio >= 0.025
                && edgeRatio >= 0.015;
        // Medians are taken per channel, so the colour may combine channels from different pixels.
        String sampledColorHex = samples > 0
                ? String.format(
                "#%02X%02X%02X",
                histogramValueAt(histogram, 0, samples / 2),
                histogramValueAt(histogram, 256, samples / 2),
                histogramValueAt(histogram, 512, samples / 2)
        )
                : "#FFFFFF";
        // Effective size is the 5%-trimmed rectangle passed in, not the smaller sampled area.
        return new VisualStats(
                visualInk,
                grayVariance,
                edgeRatio,
                inkRatio,
                sampledColorHex,
                mean,
                backgroundLuminance,
                samples,
                sourceRect.width(),
                sourceRect.height()
        );
    }

    /**
     * Returns source for the original pass; otherwise draws a new bitmap over a white base that
     * the caller must free separately. Each channel becomes grey * contrast + translate, clamped
     * to 0 to 255. Contrast maps grey 30 to 0 and 212 to 255. Threshold maps 91 or less to 0 and
     * 164 or more to 255, with a steep ramp between. Inverted gives 255 - grey.
     */
    private static Bitmap applyRecognitionPass(Bitmap source, String pass) {
        if ("original".equals(pass)) {
            return source;
        }
        Bitmap output = Bitmap.createBitmap(
                source.getWidth(),
                source.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        float contrast = "threshold".equals(pass) ? 3.5f : 1.4f;
        float translate = "threshold".equals(pass) ? -318f : -42f;
        if ("inverted".equals(pass)) {
            contrast = -1f;
            translate = 255f;
        }
        ColorMatrix contrastMatrix = new ColorMatrix(new float[] {
                contrast, 0, 0, 0, translate, 0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate, 0, 0, 0, 1, 0
        });
        matrix.postConcat(contrastMatrix);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0f, 0f, paint);
        return output;
    }

    private static void drainTask(
            Task<Text> task,
            Bitmap recognitionBitmap,
            TextRecognizer recognizer
    ) {
        // Recycle the bitmap and close the recognizer only once the task has finished;
        // until then new recognitions are refused.
        MLKIT_DRAINING.set(true);
        // The direct executor runs cleanup on whichever thread completes the task. A task that has
        // already completed runs the listener immediately, clearing the flag right away.
        task.addOnCompleteListener(Runnable::run, ignored -> {
            try {
                recycleDistinct(recognitionBitmap);
                recognizer.close();
            } catch (RuntimeException ignoredFailure) {
            } finally {
                MLKIT_DRAINING.set(false);
            }
        });
    }

    /**
     * Maps each non-blank element to a slot by the centre of its box: column = (centreX - gap) /
     * stride. Integer division truncates toward zero, so centres in the left margin would land in
     * column 0; the second bounds check drops those and centres in gaps. For baseline, x = 300
     * gives column 1 (left edge 256), while x = 470 gives column 1 but lies past 448, so it is
     * dropped. The first element wins per slot and normalized text. Bounds are normalized to the
     * slot side, and GridGeometry.overlapRatio decides between "inside" and "cross_cell".
     */
    private static void appendBatchTexts(
            Text text,
            JSONArray[] cells,
            java.util.Set<String> seen,
            int drawnCount,
            int gridColumns,
            String pass,
            RecognitionProfile profile,
            int[] drawnIndexes
    ) {
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                for (Text.Element element : line.getElements()) {
                    Rect box = element.getBoundingBox();
                    String value = element.getText();
                    if (box == null || value == null || value.trim().isEmpty()) {
                        continue;
                    }
                    int batchCol = (box.centerX() - profile.gap)
                            / (profile.cellSize + profile.gap);
                    int batchRow = (box.centerY() - profile.gap)
                            / (profile.cellSize + profile.gap);
                    // Slots beyond drawnCount are empty white space, so matches there are dropped.
                    int logicalIndex = batchRow * gridColumns + batchCol;
                    if (batchCol < 0 || batchCol >= gridColumns || batchRow < 0
                            || logicalIndex < 0
                            || logicalIndex >= drawnCount) {
                        continue;
                    }
                    int cellLeft = profile.gap + batchCol * (profile.cellSize + profile.gap);
                    int cellTop = profile.gap + batchRow * (profile.cellSize + profile.gap);
                    if (box.centerX() < cellLeft
                            || box.centerX() >= cellLeft + profile.cellSize
                            || box.centerY() < cellTop
                            || box.centerY() >= cellTop + profile.cellSize) {
                        continue;
                    }
                    // Whitespace is removed and case ignored, so "a b" and "AB" in one slot count
                    // as the same text.
                    String key = logicalIndex
                            + ":" + value.replaceAll("\\s+", "").toUpperCase();
                    if (!seen.add(key)) {
                        continue;
                    }
                    try {
                        JSONObject entry = new JSONObject();
                        entry.put("text", value);
                        entry.put("confidence", Math.max(0f, element.getConfidence()));
                        entry.put("source", pass);
                        entry.put("candidateRank", 0);
                        JSONObject bounds = new JSONObject();
                        bounds.put("x", (box.left - cellLeft) / (double) profile.cellSize);
                        bounds.put("y", (box.top - cellTop) / (double) profile.cellSize);
                        bounds.put("width", box.width() / (double) profile.cellSize);
                        bounds.put("height", box.height() / (double) profile.cellSize);
                        entry.put("bounds", bounds);
                        double overlap = GridGeometry.overlapRatio(
                                box.left, box.top, box.right, box.bottom,
                                cellLeft, cellTop, profile.cellSize, profile.inset
                        );
                        entry.put("contentOverlap", overlap);
                        entry.put(
                                "spatialStatus",
                                overlap >= 0.90 ? "inside" : "cross_cell"
                        );
                        // Converts the slot number back to the batch position through
                        // drawnIndexes.
                        cells[drawnIndexes[logicalIndex]].put(entry);
                    } catch (Exception ignored) {
                        // One malformed ML Kit element must not drop every other result.
                    }
                }
            }
        }
    }

    /**
     * Serializes one batch_complete event; if JSON building fails, a fixed marker string is
     * returned so logging never throws.
     */
    private static String batchLog(
            String taskId,
            int start,
            int count,
            int emptyCellCount,
            int visualInkWithoutTextCount,
            boolean primaryOcrSucceeded,
            boolean recoveryOcrSucceeded,
            boolean recoverySkipped,
            long startedAt
    ) {
        try {
            JSONObject object = new JSONObject();
            object.put("stage", "batch_complete");
            object.put("requestId", taskId);
            object.put("start", start);
            object.put("count", count);
            object.put("emptyCount", emptyCellCount);
            object.put("visualInkWithoutTextCount", visualInkWithoutTextCount);
            object.put("originalSucceeded", primaryOcrSucceeded);
            object.put("enhancedSucceeded", recoveryOcrSucceeded);
            object.put("enhancedSkipped", recoverySkipped);
            object.put("durationMs", System.currentTimeMillis() - startedAt);
            return object.toString();
        } catch (Exception ignored) {
            return "{\"stage\":\"batch_complete_log_error\"}";
        }
    }

    /**
     * Serializes the planned OCR bitmap size for one batch. pixelCount is computed as a long so
     * large mosaics cannot overflow, and on a JSON failure it returns a fixed marker string.
     */
    private static String batchPlanLog(
            String taskId,
            int start,
            int count,
            int width,
            int height,
            int batchIndex,
            int batchCount
    ) {
        try {
            JSONObject object = new JSONObject();
            object.put("stage", "batch_plan");
            object.put("requestId", taskId);
            object.put("start", start);
            object.put("count", count);
            object.put("batchIndex", batchIndex);
            object.put("batchCount", batchCount);
            object.put("bitmapWidth", width);
            object.put("bitmapHeight", height);
            object.put("pixelCount", (long) width * height);
            return object.toString();
        } catch (Exception exception) {
            return "{\"stage\":\"batch_plan_log_error\"}";
        }
    }
}
