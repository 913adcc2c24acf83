/*
 * Decodes a picture file, crops a caller-given rectangle and runs ML Kit Latin text recognition on
 * it to collect short letter-and-digit codes and numeric counts as JSON tokens with crop-relative
 * bounds and a sampled background colour. recognize chains up to three whole-crop passes (plain,
 * high-contrast grey, light diagonal strokes painted over). A quality gate then either returns at
 * once or sends extra regions through OCR, stacked into batch images; these are wide tiles and
 * gaps predicted from row layout, and batch entries that yield nothing get single-region retries.
 * recognizePass instead runs one caller-configured pass and can add colour probe samples. Each
 * request keeps a compact, byte-capped event log in a shared map keyed by request id, opened first
 * and removed and returned through the callback last.
 */
package com.cocos.game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XhsLegendTextRecognizer {
    /**
     * Receives the outcome of recognize: the token array (empty on failure), a user-facing message
     * that is empty on success, and the rendered event log as a JSON array string.
     */
    public interface Callback {
        void onResult(boolean success, JSONArray tokens, String message, String log);
    }

    /**
     * Same as Callback plus the width and height of the bitmap actually handed to OCR after
     * filtering and scaling; both are 0 when preparation throws before OCR starts.
     */
    public interface PassCallback {
        void onResult(boolean success, JSONArray tokens, String message, String log, int sourceWidth, int sourceHeight);
    }

    private static final String TAG = "XhsLegendOCR";
    /**
     * Upper bound, in UTF-8 bytes, on the rendered event log; RecognitionLog drops middle events
     * and inserts a truncated marker to stay under it.
     */
    private static final int MAX_RECOGNITION_LOG_BYTES = 7500;

    /**
     * Whole-string code shape after normalisation: one or two letters then one to three digits,
     * where O, I, L, S, B, Q and D are accepted as look-alike digits, so "A12", "ZG8" and "BO5"
     * all match.
     */
    private static final Pattern CODE_PATTERN =
            Pattern.compile("^[A-Z]{1,2}[0-9OILSBQD]{1,3}$");
    /**
     * Same code shape, but found inside longer text; the look-arounds stop a match from touching
     * another letter or digit, so "A12(30)" yields A12 while "ABC12" yields nothing.
     */
    private static final Pattern CODE_SEARCH_PATTERN =
            Pattern.compile("(?<![A-Z0-9])([A-Z]{1,2}[0-9OILSBQD]{1,3})(?![A-Z0-9])");
    /**
     * A bare count of one to seven digits or look-alike letters; makeObservations tests the code
     * pattern first, so a string matching both is treated as a code.
     */
    private static final Pattern COUNT_PATTERN =
            Pattern.compile("^[0-9OILSBQD]{1,7}$");
    /**
     * A count wrapped in ASCII or full-width round brackets, square or curly brackets, with
     * optional inner spaces; opening and closing kinds need not match, so "[ 5 )" also counts.
     */
    private static final Pattern PAREN_COUNT_PATTERN =
            Pattern.compile("[\\(（\\[\\{]\\s*([0-9OILSBQD]{1,7})\\s*[\\)）\\]\\}]");

    /**
     * Per-request logs keyed by requestId (null maps to ""); two requests running with the same id
     * share one entry, and a second beginRecognitionLog replaces the first one's log.
     */
    private static final ConcurrentHashMap<String, RecognitionLog> RECOGNITION_LOGS = new ConcurrentHashMap<>();

    private XhsLegendTextRecognizer() {
    }

    public static void recognize(
            final Context context,
            final String imageUriText,
            final String cropJson,
            final String requestId,
            final Callback callback
    ) {
        // Opened before any work so that even a missing file or bad crop JSON produces a log for
        // the callback.
        beginRecognitionLog(requestId);
        Bitmap sourceBitmap = null;
        Bitmap orientedBitmap = null;
        Bitmap croppedBitmap = null;

        try {
            Uri imageUri = Uri.parse(imageUriText);
            String imagePath = imageUri.getPath();
            if (imagePath == null || !new File(imagePath).exists()) {
                throw new IllegalArgumentException("图例原图不存在");
            }

            // First decode only reads the header so the sample size can be picked without
            // allocating the full image.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bounds);

            // Doubles the sample size until the longer side, divided down, is at most 4096 px.
            // Example: a 9000 px side gives 9000/2 = 4500, still too big, then 9000/4 = 2250, so
            // sampleSize is 4.
            int sampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > 4096) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            sourceBitmap = BitmapFactory.decodeFile(imagePath, options);
            if (sourceBitmap == null) {
                throw new IllegalArgumentException("无法读取图例原图");
            }
            // May return the same bitmap when no EXIF change is needed; recycleDistinct and
            // recycleAll skip repeats, so both variables can later be passed for recycling.
            orientedBitmap = applyExifOrientation(imagePath, sourceBitmap);

            // The crop rectangle is in the coordinates of the full-size image as displayed, that
            // is after EXIF rotation; missing keys default to the whole displayed image.
            JSONObject crop = new JSONObject(cropJson == null ? "{}" : cropJson);
            // A quarter-turn orientation swaps the header's width and height to get displayed
            // size. Example: an 8000x6000 file tagged rotate-90 displays as 6000x8000.
            double displayWidth = isExifQuarterTurn(imagePath) ? bounds.outHeight : bounds.outWidth;
            double displayHeight = isExifQuarterTurn(imagePath) ? bounds.outWidth : bounds.outHeight;
            // Converts displayed coordinates to the decoded, oriented bitmap. Continuing the
            // example with sampleSize 2, the oriented bitmap is 3000x4000, so scaleX = 3000/6000 =
            // 0.5 and a crop x of 1000 becomes column 500.
            double scaleX = orientedBitmap.getWidth() / Math.max(1.0, displayWidth);
            double scaleY = orientedBitmap.getHeight() / Math.max(1.0, displayHeight);

            // Left and top are floored and kept inside the bitmap; right and bottom are ceiled and
            // forced at least one pixel past left and top, so the crop is never empty even for
            // zero or negative widths in the JSON.
            int left = clamp((int) Math.floor(crop.optDouble("x", 0) * scaleX), 0, orientedBitmap.getWidth() - 1);
            int top = clamp((int) Math.floor(crop.optDouble("y", 0) * scaleY), 0, orientedBitmap.getHeight() - 1);
            int right = clamp((int) Math.ceil((crop.optDouble("x", 0) + crop.optDouble("width", displayWidth)) * scaleX),
                    left + 1, orientedBitmap.getWidth());
            int bottom = clamp((int) Math.ceil((crop.optDouble("y", 0) + crop.optDouble("height", displayHeight)) * scaleY),
                    top + 1, orientedBitmap.getHeight());

            croppedBitmap = Bitmap.createBitmap(orientedBitmap, left, top, right - left, bottom - top);
            JSONObject cropLog = new JSONObject();
            cropLog.put("stage", "crop");
            cropLog.put("requestId", safeString(requestId));
            cropLog.put("imageUri", imageUriText == null ? "" : imageUriText);
            cropLog.put("sourceWidth", bounds.outWidth);
            cropLog.put("sourceHeight", bounds.outHeight);
            cropLog.put("sampleSize", sampleSize);
            cropLog.put("normalizedWidth", orientedBitmap.getWidth());
            cropLog.put("normalizedHeight", orientedBitmap.getHeight());
            cropLog.put("inputCrop", crop);
            cropLog.put("left", left);
            cropLog.put("top", top);
            cropLog.put("right", right);
            cropLog.put("bottom", bottom);
            cropLog.put("croppedWidth", croppedBitmap.getWidth());
            cropLog.put("croppedHeight", croppedBitmap.getHeight());
            // Only whitelisted keys survive compactRecognitionEvent, so requestId, imageUri and
            // inputCrop reach logcat but not the returned log.
            logInfo(requestId, cropLog.toString());
        } catch (Exception e) {
            // Any failure up to the crop, including a thrown EXIF read or malformed crop JSON,
            // ends here with no recognizer created yet, so only the three bitmaps need releasing.
            logError(requestId, diagnosticError(requestId, "crop_error", e));
            recycleDistinct(sourceBitmap, orientedBitmap, croppedBitmap);
            callback.onResult(false, new JSONArray(), safeMessage(e), finishRecognitionLog(requestId));
            return;
        }

        // Effectively final copies so the Task lambdas below can capture the bitmaps.
        final Bitmap decodedBitmap = sourceBitmap;
        final Bitmap normalizedBitmap = orientedBitmap;
        final Bitmap cropBitmap = croppedBitmap;
        // Upscales small crops before OCR; the same factor is later divided out of every bounding
        // box to return crop coordinates.
        final float scale = calculateRecognitionScale(cropBitmap);
        final Bitmap inputBitmap = scaleBitmap(cropBitmap, scale);
        // The grey pass is built from the already scaled input, so it needs no scaling of its own.
        final Bitmap enhancedBitmap = createEnhancedGrayscale(inputBitmap);
        // Stroke suppression runs on the unscaled crop, which keeps its fixed pixel radii relative
        // to source pixels and keeps its per-pixel loops on the smaller image, and is scaled
        // afterwards.
        final Bitmap watermarkBitmap = createWatermarkSuppressed(cropBitmap);
        final Bitmap watermarkInputBitmap = scaleBitmap(watermarkBitmap, scale);
        logInfo(requestId, recognitionInfo(requestId, scale, inputBitmap));
        // One client serves every pass of this request, including targeted retries, and is closed
        // only in finishRecognition.
        final TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        final JSONArray tokens = new JSONArray();
        final Set<String> seen = new HashSet<>();
        // Single-element arrays act as mutable counters and flags that the lambdas can update,
        // since captured locals must be effectively final.
        final boolean[] globalOriginalSucceeded = new boolean[] { false };
        final boolean[] enhancedSucceeded = new boolean[] { false };
        final boolean[] watermarkRan = new boolean[] { false };
        final boolean[] watermarkSucceeded = new boolean[] { false };
        final long[] pipelineStartedAt = new long[] { System.currentTimeMillis() };
        final long[] passStartedAt = new long[] { pipelineStartedAt[0] };
        final int[] tokensBeforePass = new int[] { 0 };
        final int[] ocrCallCount = new int[] { 1 };
        final int[] skippedOcrCallCount = new int[] { 0 };
        // ocrCallCount starts at 1 because the first call is counted before it is issued.
        logInfo(requestId, pipelineLog("pipeline_begin", requestId, pipelineStartedAt[0], ocrCallCount[0], skippedOcrCallCount[0], tokens.length(), "global_original"));

        // The continuations are registered without an executor, so the Tasks API runs them on the
        // main thread one after another; each reads the previous pass's result and returns the
        // next OCR task.
        recognizer.process(InputImage.fromBitmap(inputBitmap, 0))
                .continueWithTask(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        globalOriginalSucceeded[0] = true;
                        // A failed pass only logs; later passes still run, and the request
                        // succeeds if any of the global passes succeeded.
                        appendTokens(task.getResult(), tokens, seen, scale, requestId, "original", cropBitmap);
                    } else {
                        logError(requestId, taskError(requestId, "original_error", task.getException()));
                    }
                    logInfo(requestId, passPerformanceLog(requestId, "global_original", passStartedAt[0], inputBitmap, tokensBeforePass[0], tokens.length(), globalOriginalSucceeded[0]));
                    // Resets the timer and token baseline so the next pass's performance log
                    // reports only its own duration and added tokens.
                    passStartedAt[0] = System.currentTimeMillis();
                    tokensBeforePass[0] = tokens.length();
                    ocrCallCount[0]++;
                    return recognizer.process(InputImage.fromBitmap(enhancedBitmap, 0));
                })
                .continueWithTask(task -> {
                    enhancedSucceeded[0] = task.isSuccessful() && task.getResult() != null;
                    if (enhancedSucceeded[0]) {
                        appendTokens(task.getResult(), tokens, seen, scale, requestId, "enhanced", cropBitmap);
                    } else {
                        logError(requestId, taskError(requestId, "enhanced_error", task.getException()));
                    }
                    logInfo(requestId, passPerformanceLog(requestId, "global_enhanced", passStartedAt[0], enhancedBitmap, tokensBeforePass[0], tokens.length(), enhancedSucceeded[0]));
                    // The stroke-suppressed pass runs only when the merged tokens so far hold
                    // fewer than three codes or fewer than three counts.
                    if (shouldRunGlobalWatermarkPass(tokens)) {
                        watermarkRan[0] = true;
                        passStartedAt[0] = System.currentTimeMillis();
                        tokensBeforePass[0] = tokens.length();
                        ocrCallCount[0]++;
                        return recognizer.process(InputImage.fromBitmap(watermarkInputBitmap, 0));
                    }
                    skippedOcrCallCount[0]++;
                    // A completed null result stands in for the skipped pass; watermarkRan keeps
                    // the final listener from treating it as a watermark result or logging an
                    // error.
                    return Tasks.forResult(null);
                })
                .addOnCompleteListener(task -> {
                    watermarkSucceeded[0] = watermarkRan[0] && task.isSuccessful() && task.getResult() != null;
                    if (watermarkSucceeded[0]) {
                        appendTokens(task.getResult(), tokens, seen, scale, requestId, "watermark", cropBitmap);
                    } else if (watermarkRan[0]) {
                        logError(requestId, taskError(requestId, "watermark_suppressed_error", task.getException()));
                    }
                    if (watermarkRan[0]) {
                        logInfo(requestId, passPerformanceLog(requestId, "global_watermark", passStartedAt[0], watermarkInputBitmap, tokensBeforePass[0], tokens.length(), watermarkSucceeded[0]));
                    }
                    // Row-layout gaps found in the merged global tokens; a non-empty list alone
                    // keeps the gate from accepting the fast path.
                    List<TargetRegion> globalTargets = findTargetedRegions(tokens, cropBitmap);
                    QualityGate gate = assessRecognitionQuality(tokens, cropBitmap, globalTargets);
                    logInfo(requestId, qualityGateLog(requestId, gate));
                    // Computed even on the fast path so the number of skipped tile calls can be
                    // counted.
                    List<TargetRegion> wideTiles = findWideTileRegions(cropBitmap);
                    if (gate.acceptFastPath) {
                        // Estimates calls saved by not recovering: two per wide tile, since tiles
                        // never trigger the watermark batch pass. globalTargets is empty whenever
                        // the gate accepts, so only the tiles add here.
                        skippedOcrCallCount[0] += wideTiles.size() * 2 + globalTargets.size() * 3;
                        logInfo(requestId, targetedRegionsLog(requestId, Collections.emptyList()));
                        // Success is true when at least one global pass completed; targeted
                        // retries never change it.
                        finishRecognition(
                                callback,
                                recognizer,
                                decodedBitmap,
                                normalizedBitmap,
                                cropBitmap,
                                inputBitmap,
                                enhancedBitmap,
                                watermarkBitmap,
                                watermarkInputBitmap,
                                tokens,
                                globalTargets,
                                requestId,
                                pipelineStartedAt[0],
                                ocrCallCount[0],
                                skippedOcrCallCount[0],
                                gate.layout,
                                globalOriginalSucceeded[0] || enhancedSucceeded[0] || watermarkSucceeded[0]
                        );
                        return;
                    }
                    logInfo(requestId, targetedRegionsLog(requestId, wideTiles));
                    // After the wide tiles, retry the regions found in the merged tokens, then finish.
                    Runnable completion = () -> {
                        // Recomputed after the tiles because tile tokens can add codes and counts
                        // that change which gaps are predicted.
                        final List<TargetRegion> retryTargets = findTargetedRegions(tokens, cropBitmap);
                        logInfo(requestId, targetedRegionsLog(requestId, retryTargets));
                        // Retries are batched with individual fallback allowed; the lambda runs
                        // only after every batch and fallback has finished.
                        runTargetedRetries(recognizer, retryTargets, 0, cropBitmap, tokens, seen, requestId, ocrCallCount, skippedOcrCallCount, true, () -> {
                            // The final gate's acceptance is not used for control here; it is
                            // logged and supplies the layout label for the summary.
                            QualityGate finalGate = assessRecognitionQuality(tokens, cropBitmap, findTargetedRegions(tokens, cropBitmap));
                            logInfo(requestId, qualityGateLog(requestId, finalGate));
                            // retryTargets is the pre-retry list;
                            // appendUnresolvedInlineSlotSamples checks each against the final
                            // tokens and adds placeholders only for slots still missing a code.
                            finishRecognition(
                                    callback,
                                    recognizer,
                                    decodedBitmap,
                                    normalizedBitmap,
                                    cropBitmap,
                                    inputBitmap,
                                    enhancedBitmap,
                                    watermarkBitmap,
                                    watermarkInputBitmap,
                                    tokens,
                                    retryTargets,
                                    requestId,
                                    pipelineStartedAt[0],
                                    ocrCallCount[0],
                                    skippedOcrCallCount[0],
                                    finalGate.layout,
                                    globalOriginalSucceeded[0] || enhancedSucceeded[0] || watermarkSucceeded[0]
                            );
                        });
                    };
                    // Wide tiles go through the same batching machinery as layout targets; the
                    // completion Runnable above continues once they are done.
                    runTargetedRetries(recognizer, wideTiles, 0, cropBitmap, tokens, seen, requestId, ocrCallCount, skippedOcrCallCount, true, completion);
                });
    }

    public static void recognizePass(
            final Context context,
            final String imageUriText,
            final String cropJson,
            final String passJson,
            final String requestId,
            final PassCallback callback
    ) {
        // Same file, orientation and crop handling as recognize, but every failure before OCR is
        // caught by the single catch below.
        beginRecognitionLog(requestId);
        Bitmap sourceBitmap = null;
        Bitmap orientedBitmap = null;
        Bitmap croppedBitmap = null;
        Bitmap passBitmap = null;
        Bitmap inputBitmap = null;
        TextRecognizer recognizer = null;
        try {
            Uri imageUri = Uri.parse(imageUriText);
            String imagePath = imageUri.getPath();
            if (imagePath == null || !new File(imagePath).exists()) {
                throw new IllegalArgumentException("图例原图不存在");
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bounds);

            int sampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > 4096) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            sourceBitmap = BitmapFactory.decodeFile(imagePath, options);
            if (sourceBitmap == null) {
                throw new IllegalArgumentException("无法读取图例原图");
            }
            orientedBitmap = applyExifOrientation(imagePath, sourceBitmap);

            JSONObject crop = new JSONObject(cropJson == null ? "{}" : cropJson);
            // Pass options: filter chooses the image treatment, source labels the tokens, scope is
            // copied onto them, and scale overrides the computed recognition scale.
            JSONObject pass = new JSONObject(passJson == null ? "{}" : passJson);
            double displayWidth = isExifQuarterTurn(imagePath) ? bounds.outHeight : bounds.outWidth;
            double displayHeight = isExifQuarterTurn(imagePath) ? bounds.outWidth : bounds.outHeight;
            double scaleX = orientedBitmap.getWidth() / Math.max(1.0, displayWidth);
            double scaleY = orientedBitmap.getHeight() / Math.max(1.0, displayHeight);

            int left = clamp((int) Math.floor(crop.optDouble("x", 0) * scaleX), 0, orientedBitmap.getWidth() - 1);
            int top = clamp((int) Math.floor(crop.optDouble("y", 0) * scaleY), 0, orientedBitmap.getHeight() - 1);
            int right = clamp((int) Math.ceil((crop.optDouble("x", 0) + crop.optDouble("width", displayWidth)) * scaleX),
                    left + 1, orientedBitmap.getWidth());
            int bottom = clamp((int) Math.ceil((crop.optDouble("y", 0) + crop.optDouble("height", displayHeight)) * scaleY),
                    top + 1, orientedBitmap.getHeight());

            croppedBitmap = Bitmap.createBitmap(orientedBitmap, left, top, right - left, bottom - top);
            String filter = pass.optString("filter", "original");
            String source = pass.optString("source", "original");
            String scope = pass.optString("scope", "global");
            // The requested scale is clamped to 1..7, with calculateRecognitionScale as the
            // default. Example: a requested 10 becomes 7, and 0.5 becomes 1, which scaleBitmap
            // treats as no scaling.
            float scale = Math.max(1f, Math.min(7f, (float) pass.optDouble("scale", calculateRecognitionScale(croppedBitmap))));
            // Unlike recognize, the enhanced filter is applied to the unscaled crop here and
            // scaled afterwards; any other filter value means the plain crop.
            if ("enhanced".equals(filter)) {
                passBitmap = createEnhancedGrayscale(croppedBitmap);
            } else if ("watermark".equals(filter)) {
                passBitmap = createWatermarkSuppressed(croppedBitmap);
            } else {
                // passBitmap may be the crop itself and inputBitmap may be passBitmap; recycleAll
                // skips repeats, so listing them all is harmless.
                passBitmap = croppedBitmap;
            }
            inputBitmap = scaleBitmap(passBitmap, scale);
            final Bitmap cropForTokens = croppedBitmap;
            final Bitmap orientedForCleanup = orientedBitmap;
            final Bitmap sourceForCleanup = sourceBitmap;
            // Captured before recycling so the callback can report the OCR input size afterwards.
            final int outputWidth = inputBitmap.getWidth();
            final int outputHeight = inputBitmap.getHeight();
            final JSONArray tokens = new JSONArray();
            final Set<String> seen = new HashSet<>();
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

            // Of these fields only stage and scale pass the log whitelist; passId, source, filter
            // and the input size appear only in logcat.
            JSONObject beginLog = new JSONObject();
            beginLog.put("stage", "single_pass_begin");
            beginLog.put("requestId", safeString(requestId));
            beginLog.put("passId", pass.optString("passId", ""));
            beginLog.put("source", source);
            beginLog.put("filter", filter);
            beginLog.put("scale", scale);
            beginLog.put("inputWidth", outputWidth);
            beginLog.put("inputHeight", outputHeight);
            logInfo(requestId, beginLog.toString());

            final TextRecognizer finalRecognizer = recognizer;
            final Bitmap finalPassBitmap = passBitmap;
            final Bitmap finalInputBitmap = inputBitmap;
            finalRecognizer.process(InputImage.fromBitmap(inputBitmap, 0))
                    .addOnCompleteListener(task -> {
                        boolean success = task.isSuccessful() && task.getResult() != null;
                        String message = "";
                        if (success) {
                            // appendTokens stamps each token's source with the caller's source
                            // label, which extractCodes would later compare against names such as
                            // original or enhanced.
                            appendTokens(task.getResult(), tokens, seen, scale, requestId, source, cropForTokens);
                            // Metadata is stamped only on OCR tokens; colour probes are appended
                            // after this loop and carry their own fields.
                            for (int index = 0; index < tokens.length(); index++) {
                                final JSONObject token = tokens.optJSONObject(index);
                                if (token == null) {
                                    continue;
                                }
                                try {
                                    token.put("filter", filter);
                                    token.put("scope", scope);
                                    token.put("confidenceScope", "element");
                                } catch (Exception metadataError) {
                                    logError(requestId, diagnosticError(requestId, "single_pass_token_metadata_error", metadataError));
                                }
                            }
                            // Probe rectangles are read in crop pixel coordinates, the same space
                            // as token bounds, and are sampled from the unfiltered crop.
                            appendColorProbeTokens(pass.optJSONArray("colorProbes"), tokens, cropForTokens);
                        } else {
                            Exception error = task.getException();
                            message = error == null ? "图例单轮识别失败" : safeMessage(error);
                            logError(requestId, taskError(requestId, "single_pass_error", error));
                        }
                        // The recognizer is closed and the bitmaps recycled before the callback,
                        // so the callback must not expect any bitmap to stay alive.
                        finalRecognizer.close();
                        recycleAll(finalInputBitmap, finalPassBitmap, cropForTokens, orientedForCleanup, sourceForCleanup);
                        callback.onResult(success, tokens, message, finishRecognitionLog(requestId), outputWidth, outputHeight);
                    });
        } catch (Exception e) {
            // Reached for any preparation failure; the recognizer may still be null if the error
            // came before it was created.
            if (recognizer != null) {
                recognizer.close();
            }
            recycleAll(inputBitmap, passBitmap, croppedBitmap, orientedBitmap, sourceBitmap);
            logError(requestId, diagnosticError(requestId, "single_pass_prepare_error", e));
            callback.onResult(false, new JSONArray(), safeMessage(e), finishRecognitionLog(requestId), 0, 0);
        }
    }

    /**
     * Replaces any log already stored under the same id, so a reused id starts empty.
     */
    private static void beginRecognitionLog(String requestId) {
        RECOGNITION_LOGS.put(safeString(requestId), new RecognitionLog());
    }

    private static void logInfo(String requestId, String message) {
        Log.i(TAG, message);
        appendRecognitionLog(requestId, "I", message);
    }

    private static void logError(String requestId, String message) {
        Log.e(TAG, message);
        appendRecognitionLog(requestId, "E", message);
    }

    /**
     * A no-op when no log is open for the id, for example after finishRecognitionLog removed it;
     * logcat output still happens in logInfo and logError.
     */
    private static void appendRecognitionLog(String requestId, String level, String message) {
        final RecognitionLog log = RECOGNITION_LOGS.get(safeString(requestId));
        if (log != null) {
            log.append(level, message);
        }
    }

    /**
     * Removes the entry so each request's log is returned once; an unknown id yields the empty
     * array text.
     */
    private static String finishRecognitionLog(String requestId) {
        final RecognitionLog log = RECOGNITION_LOGS.remove(safeString(requestId));
        return log == null ? "[]" : log.render();
    }

    /**
     * Maps the EXIF orientation tag to a rotation or mirror matrix and redraws the bitmap with
     * filtering; normal or unknown tags return the input unchanged. Quarter turns swap width and
     * height in the result.
     */
    private static Bitmap applyExifOrientation(String imagePath, Bitmap source) throws Exception {
        ExifInterface exif = new ExifInterface(imagePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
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
                // Transpose is built as a 90 degree turn followed by a horizontal mirror;
                // transverse uses -90 degrees plus the same mirror.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            default:
                return source;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Re-reads the tag to know whether displayed width and height are swapped; a read error counts
     * as no quarter turn, whereas applyExifOrientation would throw for the same error.
     */
    private static boolean isExifQuarterTurn(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Aims for a longer side of about 3072 px, never shrinking and never more than tripling.
     * Example: a 1024 px side gives 3; 2048 gives 1.5; 4096 gives 0.75, raised to 1.
     */
    private static float calculateRecognitionScale(Bitmap bitmap) {
        int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSide <= 0) {
            return 1f;
        }
        return Math.max(1f, Math.min(3f, 3072f / maxSide));
    }

    private static Bitmap scaleBitmap(Bitmap source, float scale) {
        // Returns the very same object for factors up to 1.01, so callers may hold one bitmap
        // under two names.
        if (scale <= 1.01f) {
            return source;
        }
        // Rounds each side and keeps it at least 1 px, then draws the whole source into the new
        // size with bitmap filtering.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, null, new Rect(0, 0, width, height), paint);
        return scaled;
    }

    /**
     * Removes colour, then maps each channel v to 1.45 v - 48, clamped by the colour filter.
     * Example: 100 becomes 97, 200 becomes 242, anything above about 209 turns white and anything
     * below about 34 turns black, with alpha kept.
     */
    private static Bitmap createEnhancedGrayscale(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        float contrast = 1.45f;
        float offset = -48f;
        ColorMatrix contrastMatrix = new ColorMatrix(new float[] {
                contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset,
                0, 0, 0, 1, 0
        });
        matrix.postConcat(contrastMatrix);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0, 0, paint);
        return bitmap;
    }

    /**
     * Finds light, nearly grey pixels lying on diagonal strokes, widens that mask by one pixel,
     * and repaints each masked pixel with the per-channel median of nearby darker, unmasked
     * pixels; everything else is copied unchanged into a new bitmap.
     */
    private static Bitmap createWatermarkSuppressed(Bitmap source) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        final int candidateMinLuma = 210;
        final int candidateMinDepth = 35;
        final int candidateMaxColorSpread = 58;
        final int candidateMinDarkSamples = 3;
        final int candidateMinDarkDepth = 45;
        final int edgeRadius = 6;
        final int minLineAxisSamples = 7;
        final int sampleRadius = 4;
        final int backgroundMaxSamples = 80;
        // The arrays are sized from width times height, and getPixels fills them row by row with
        // stride equal to the width.
        final int pixelCount = Math.max(1, width * height);
        final int[] original = new int[pixelCount];
        source.getPixels(original, 0, width, 0, 0, width, height);

        // Light, nearly grey pixels with clearly darker surroundings are watermark candidates.
        final boolean[] candidate = new boolean[pixelCount];
        // A 4 px margin is skipped because the neighbour offsets below reach 4 px in every
        // direction.
        for (int y = 4; y < height - 4; y++) {
            for (int x = 4; x < width - 4; x++) {
                final int index = y * width + x;
                final int color = original[index];
                final int r = Color.red(color);
                final int g = Color.green(color);
                final int b = Color.blue(color);
                final int max = Math.max(r, Math.max(g, b));
                final int min = Math.min(r, Math.min(g, b));
                // Integer weighted brightness in 0..255 using 30/59/11 percent weights for red,
                // green and blue.
                final int luma = (r * 30 + g * 59 + b * 11) / 100;
                if (luma < candidateMinLuma || max - min > candidateMaxColorSpread) {
                    continue;
                }

                // Eight probes at distance 4: left, right, up, down and the four diagonals at (±3,
                // ±3).
                final int[][] offsets = new int[][] {
                        { -4, 0 }, { 4, 0 }, { 0, -4 }, { 0, 4 },
                        { -3, -3 }, { 3, 3 }, { -3, 3 }, { 3, -3 }
                };
                int darkerSamples = 0;
                int darkerLumaSum = 0;
                for (int[] offset : offsets) {
                    final int neighbor = original[(y + offset[1]) * width + x + offset[0]];
                    final int neighborLuma = (Color.red(neighbor) * 30
                            + Color.green(neighbor) * 59
                            + Color.blue(neighbor) * 11) / 100;
                    if (neighborLuma <= luma - candidateMinDepth) {
                        darkerSamples++;
                        darkerLumaSum += neighborLuma;
                    }
                }
                // Needs at least three probes at least 35 darker and an average darkness of at
                // least 45. Example: pixel luma 230 with three probes at 180, 170 and 175 gives an
                // average of 175, a depth of 55, so it is a candidate.
                if (darkerSamples >= candidateMinDarkSamples
                        && luma - darkerLumaSum / darkerSamples >= candidateMinDarkDepth) {
                    candidate[index] = true;
                }
            }
        }

        // Keep only candidates that lie on a diagonal stroke.
        final boolean[] line = new boolean[pixelCount];
        // Counts candidates along both diagonals within 6 px, so each axis sees at most 13 samples
        // including the centre pixel.
        for (int y = edgeRadius; y < height - edgeRadius; y++) {
            for (int x = edgeRadius; x < width - edgeRadius; x++) {
                final int index = y * width + x;
                if (!candidate[index]) {
                    continue;
                }
                int diagonal = 1;
                int antiDiagonal = 1;
                for (int step = 1; step <= edgeRadius; step++) {
                    if (candidate[(y - step) * width + x - step]) {
                        diagonal++;
                    }
                    if (candidate[(y + step) * width + x + step]) {
                        diagonal++;
                    }
                    if (candidate[(y + step) * width + x - step]) {
                        antiDiagonal++;
                    }
                    if (candidate[(y - step) * width + x + step]) {
                        antiDiagonal++;
                    }
                }
                // Seven of those 13 samples must be candidates on one diagonal; horizontal or
                // vertical runs do not count.
                if (Math.max(diagonal, antiDiagonal) >= minLineAxisSamples) {
                    line[index] = true;
                }
            }
        }

        // One-pixel dilation of the stroke mask over each 3x3 neighbourhood; the outermost rows
        // and columns are never marked.
        final boolean[] erase = new boolean[pixelCount];
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                boolean grow = false;
                for (int oy = -1; oy <= 1 && !grow; oy++) {
                    for (int ox = -1; ox <= 1; ox++) {
                        if (line[(y + oy) * width + x + ox]) {
                            grow = true;
                            break;
                        }
                    }
                }
                erase[y * width + x] = grow;
            }
        }

        // Replace erased pixels with the per-channel median of nearby non-erased darker pixels.
        final int[] output = Arrays.copyOf(original, pixelCount);
        final int[] sampleRed = new int[backgroundMaxSamples];
        final int[] sampleGreen = new int[backgroundMaxSamples];
        final int[] sampleBlue = new int[backgroundMaxSamples];
        // Pixels within 4 px of the border are never repainted, because the 9x9 sampling window
        // would leave the image.
        for (int y = sampleRadius; y < height - sampleRadius; y++) {
            for (int x = sampleRadius; x < width - sampleRadius; x++) {
                final int index = y * width + x;
                if (!erase[index]) {
                    continue;
                }
                int samples = 0;
                for (int oy = -sampleRadius; oy <= sampleRadius; oy++) {
                    for (int ox = -sampleRadius; ox <= sampleRadius; ox++) {
                        final int sampleIndex = (y + oy) * width + x + ox;
                        if (erase[sampleIndex]) {
                            continue;
                        }
                        final int color = original[sampleIndex];
                        final int luma = (Color.red(color) * 30
                                + Color.green(color) * 59
                                + Color.blue(color) * 11) / 100;
                        // Only unmasked pixels darker than the candidate threshold count as
                        // background, so other light pixels cannot refill the stroke.
                        if (luma >= candidateMinLuma) {
                            continue;
                        }
                        // A 9x9 window has 81 positions and the centre is always masked, so at
                        // most 80 samples arrive and the buffer never overflows.
                        if (samples < backgroundMaxSamples) {
                            sampleRed[samples] = Color.red(color);
                            sampleGreen[samples] = Color.green(color);
                            sampleBlue[samples] = Color.blue(color);
                            samples++;
                        }
                    }
                }
                // With fewer than four usable samples the pixel is left as it was.
                if (samples < 4) {
                    continue;
                }
                // Each channel is sorted separately, so the repaint colour can mix channels from
                // different samples.
                Arrays.sort(sampleRed, 0, samples);
                Arrays.sort(sampleGreen, 0, samples);
                Arrays.sort(sampleBlue, 0, samples);
                // For an even count this takes the upper middle value, for example index 3 of 6
                // samples.
                final int middle = samples / 2;
                output[index] = Color.argb(Color.alpha(original[index]),
                        sampleRed[middle],
                        sampleGreen[middle],
                        sampleBlue[middle]);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(output, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Counts merged observations rather than raw tokens, so one code seen by both earlier passes
     * counts once.
     */
    private static boolean shouldRunGlobalWatermarkPass(JSONArray tokens) {
        int codes = 0;
        int counts = 0;
        for (Observation observation : makeObservations(tokens)) {
            if (observation.isCode) {
                codes++;
            } else {
                counts++;
            }
        }
        return codes < 3 || counts < 3;
    }

    private static String pipelineLog(
            String stage,
            String requestId,
            long startedAt,
            int ocrCallCount,
            int skippedOcrCallCount,
            int tokenCount,
            String activePass
    ) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", stage);
            log.put("requestId", safeString(requestId));
            log.put("elapsedMs", System.currentTimeMillis() - startedAt);
            log.put("ocrCallCount", ocrCallCount);
            log.put("skippedOcrCallCount", skippedOcrCallCount);
            log.put("tokenCount", tokenCount);
            log.put("activePass", activePass);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Builds the ocr_pass_end event; tokenAdded is clamped at zero and compares the token count
     * before and after this pass.
     */
    private static String passPerformanceLog(
            String requestId,
            String passName,
            long startedAt,
            Bitmap bitmap,
            int tokenBefore,
            int tokenAfter,
            boolean success
    ) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "ocr_pass_end");
            log.put("requestId", safeString(requestId));
            log.put("pass", passName);
            log.put("durationMs", System.currentTimeMillis() - startedAt);
            log.put("bitmapWidth", bitmap == null ? 0 : bitmap.getWidth());
            log.put("bitmapHeight", bitmap == null ? 0 : bitmap.getHeight());
            log.put("tokenAdded", Math.max(0, tokenAfter - tokenBefore));
            log.put("totalTokens", tokenAfter);
            log.put("success", success);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Builds the recognition_input event with the scale and the size of the bitmap sent to the
     * first global pass.
     */
    private static String recognitionInfo(String requestId, float scale, Bitmap bitmap) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "recognition_input");
            log.put("requestId", safeString(requestId));
            log.put("recognitionScale", scale);
            log.put("width", bitmap == null ? 0 : bitmap.getWidth());
            log.put("height", bitmap == null ? 0 : bitmap.getHeight());
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Whole-image variant: boxes are only divided by the recognition scale, with no offset.
     */
    private static void appendTokens(
            Text text,
            JSONArray tokens,
            Set<String> seen,
            float recognitionScale,
            String requestId,
            String pass,
            Bitmap cropBitmap
    ) {
        appendTokens(text, tokens, seen, recognitionScale, 0, 0, requestId, pass, cropBitmap);
    }

    /**
     * Walks blocks, lines and elements; each non-blank element with a bounding box becomes one
     * token in crop coordinates, with indices kept for the log.
     */
    private static void appendTokens(
            Text text,
            JSONArray tokens,
            Set<String> seen,
            float recognitionScale,
            int offsetX,
            int offsetY,
            String requestId,
            String pass,
            Bitmap cropBitmap
    ) {
        int blockIndex = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            int lineIndex = 0;
            for (Text.Line line : block.getLines()) {
                int elementIndex = 0;
                for (Text.Element element : line.getElements()) {
                    Rect box = element.getBoundingBox();
                    String value = element.getText();
                    if (box != null && value != null && !value.trim().isEmpty()) {
                        // Maps OCR coordinates back to the crop by dividing by the scale and
                        // adding the offset. Example: box.left 300 at scale 3 with no offset gives
                        // x = 100.
                        int x = offsetX + Math.round(box.left / recognitionScale);
                        int y = offsetY + Math.round(box.top / recognitionScale);
                        int width = Math.max(1, Math.round(box.width() / recognitionScale));
                        int height = Math.max(1, Math.round(box.height() / recognitionScale));
                        // Key is the upper-cased text without whitespace plus the position on a 12
                        // px grid. Example: "a12" at (100, 40) gives "A12:8:3".
                        String key = value.replaceAll("\\s+", "").toUpperCase() + ":"
                                + Math.round(x / 12f) + ":" + Math.round(y / 12f);
                        // The seen set only marks repeats for the log; the token is appended
                        // whether or not the key was new.
                        final boolean duplicateKey = !seen.add(key);
                        try {
                            JSONObject token = makeToken(value, element.getConfidence(), x, y, width, height, pass, cropBitmap);
                            JSONObject log = new JSONObject();
                            log.put("stage", "pass_token");
                            log.put("requestId", safeString(requestId));
                            log.put("pass", pass);
                            log.put("blockIndex", blockIndex);
                            log.put("lineIndex", lineIndex);
                            log.put("elementIndex", elementIndex);
                            log.put("key", key);
                            log.put("accepted", true);
                            log.put("duplicateKey", duplicateKey);
                            log.put("token", token);
                            logInfo(requestId, log.toString());
                            // The token is added only after its log line is built; if anything
                            // here throws, that element is dropped and only an error event
                            // remains.
                            tokens.put(token);
                        } catch (Exception e) {
                            logError(requestId, diagnosticError(requestId, "token_log_error", e));
                        }
                    }
                    elementIndex++;
                }
                lineIndex++;
            }
            blockIndex++;
        }
    }

    /**
     * Each probe rectangle is clamped inside the bitmap and sampled for its median colour,
     * producing a placeholder token with zero confidence and the probe's id.
     */
    private static void appendColorProbeTokens(JSONArray probes, JSONArray tokens, Bitmap bitmap) {
        if (probes == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        for (int index = 0; index < probes.length(); index++) {
            final JSONObject probe = probes.optJSONObject(index);
            if (probe == null) {
                continue;
            }
            final int x = clamp((int) Math.floor(probe.optDouble("x", 0)), 0, bitmap.getWidth() - 1);
            final int y = clamp((int) Math.floor(probe.optDouble("y", 0)), 0, bitmap.getHeight() - 1);
            // Width and height are at least 1 px and cut to what remains right of x and below y.
            // Example: x 95 on a 100 px wide crop allows width at most 5.
            final int width = clamp((int) Math.ceil(probe.optDouble("width", 1)), 1, bitmap.getWidth() - x);
            final int height = clamp((int) Math.ceil(probe.optDouble("height", 1)), 1, bitmap.getHeight() - y);
            final String backgroundHex = sampleRegionHex(bitmap, x, y, width, height);
            if (backgroundHex.isEmpty()) {
                continue;
            }
            try {
                JSONObject token = new JSONObject();
                token.put("text", "__COLOR_PROBE__");
                token.put("confidence", 0);
                token.put("confidenceScope", "unavailable");
                token.put("recoveryKind", "color_probe");
                token.put("probeId", probe.optString("id", ""));
                token.put("backgroundHex", backgroundHex);
                JSONObject bounds = new JSONObject();
                bounds.put("x", x);
                bounds.put("y", y);
                bounds.put("width", width);
                bounds.put("height", height);
                token.put("bounds", bounds);
                tokens.put(token);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Confidence is floored at zero and backgroundHex is left out when sampling yields nothing, so
     * consumers must treat that key as optional.
     */
    private static JSONObject makeToken(String text, float confidence, int x, int y, int width, int height, String source, Bitmap bitmap) throws Exception {
        JSONObject token = new JSONObject();
        token.put("text", text);
        token.put("confidence", Math.max(0f, confidence));
        token.put("source", source == null ? "" : source);
        String backgroundHex = sampleBackgroundHex(bitmap, x, y, width, height);
        if (backgroundHex.length() > 0) {
            token.put("backgroundHex", backgroundHex);
        }
        JSONObject bounds = new JSONObject();
        bounds.put("x", x);
        bounds.put("y", y);
        bounds.put("width", width);
        bounds.put("height", height);
        token.put("bounds", bounds);
        return token;
    }

    /**
     * Samples a ring around the box, expanded by max(3, 0.3 × height) px, skipping pixels inside
     * the box, and returns the per-channel median as "#RRGGBB".
     */
    private static String sampleBackgroundHex(Bitmap bitmap, int x, int y, int width, int height) {
        if (bitmap == null || bitmap.isRecycled()) {
            return "";
        }
        // Example: a 20 px high box gets a 6 px ring; a 5 px high box gets the minimum of 3 px.
        final int expand = Math.max(3, Math.round(height * 0.3f));
        final int left = clamp(x - expand, 0, bitmap.getWidth() - 1);
        final int top = clamp(y - expand, 0, bitmap.getHeight() - 1);
        final int right = clamp(x + width + expand, left + 1, bitmap.getWidth());
        final int bottom = clamp(y + height + expand, top + 1, bitmap.getHeight());
        final int[] reds = new int[Math.max(1, (right - left) * (bottom - top))];
        final int[] greens = new int[reds.length];
        final int[] blues = new int[reds.length];
        int count = 0;
        for (int sampleY = top; sampleY < bottom; sampleY++) {
            for (int sampleX = left; sampleX < right; sampleX++) {
                if (sampleX >= x && sampleX < x + width && sampleY >= y && sampleY < y + height) {
                    continue;
                }
                final int color = bitmap.getPixel(sampleX, sampleY);
                reds[count] = Color.red(color);
                greens[count] = Color.green(color);
                blues[count] = Color.blue(color);
                count++;
            }
        }
        // Empty when the clamped area lies wholly inside the box, which happens when the box
        // covers the crop edge to edge.
        if (count == 0) {
            return "";
        }
        Arrays.sort(reds, 0, count);
        Arrays.sort(greens, 0, count);
        Arrays.sort(blues, 0, count);
        int middle = count / 2;
        return String.format(Locale.US, "#%02X%02X%02X", reds[middle], greens[middle], blues[middle]);
    }

    /**
     * Like sampleBackgroundHex but over every pixel of the rectangle, with no exclusion; the
     * rectangle is clamped so it holds at least one pixel.
     */
    private static String sampleRegionHex(Bitmap bitmap, int x, int y, int width, int height) {
        final int left = clamp(x, 0, bitmap.getWidth() - 1);
        final int top = clamp(y, 0, bitmap.getHeight() - 1);
        final int right = clamp(x + width, left + 1, bitmap.getWidth());
        final int bottom = clamp(y + height, top + 1, bitmap.getHeight());
        final int[] reds = new int[Math.max(1, (right - left) * (bottom - top))];
        final int[] greens = new int[reds.length];
        final int[] blues = new int[reds.length];
        int count = 0;
        for (int sampleY = top; sampleY < bottom; sampleY++) {
            for (int sampleX = left; sampleX < right; sampleX++) {
                final int color = bitmap.getPixel(sampleX, sampleY);
                reds[count] = Color.red(color);
                greens[count] = Color.green(color);
                blues[count] = Color.blue(color);
                count++;
            }
        }
        if (count == 0) {
            return "";
        }
        Arrays.sort(reds, 0, count);
        Arrays.sort(greens, 0, count);
        Arrays.sort(blues, 0, count);
        int middle = count / 2;
        return String.format(Locale.US, "#%02X%02X%02X", reds[middle], greens[middle], blues[middle]);
    }

    /**
     * Common end of both recognize paths: adds inline slot placeholders, logs the summary,
     * releases the recognizer and all seven bitmaps, then calls back.
     */
    private static void finishRecognition(
            Callback callback,
            TextRecognizer recognizer,
            Bitmap sourceBitmap,
            Bitmap orientedBitmap,
            Bitmap croppedBitmap,
            Bitmap inputBitmap,
            Bitmap enhancedBitmap,
            Bitmap watermarkBitmap,
            Bitmap watermarkInputBitmap,
            JSONArray tokens,
            List<TargetRegion> unresolvedTargets,
            String requestId,
            long pipelineStartedAt,
            int ocrCallCount,
            int skippedOcrCallCount,
            String layout,
            boolean success
    ) {
        // Must run before recycling because it samples background colour from the crop bitmap.
        appendUnresolvedInlineSlotSamples(unresolvedTargets, croppedBitmap, tokens, requestId);
        logInfo(requestId, finalTokensLog(requestId, tokens));
        logInfo(requestId, pipelineSummaryLog(
                requestId,
                pipelineStartedAt,
                ocrCallCount,
                skippedOcrCallCount,
                tokens.length(),
                unresolvedTargets == null ? 0 : unresolvedTargets.size(),
                layout,
                success
        ));
        recognizer.close();
        recycleAll(sourceBitmap, orientedBitmap, croppedBitmap, inputBitmap, enhancedBitmap, watermarkBitmap, watermarkInputBitmap);
        // On failure the gathered tokens are discarded and an empty array with a generic message
        // is returned instead.
        callback.onResult(success, success ? tokens : new JSONArray(),
                success ? "" : "图例识别失败", finishRecognitionLog(requestId));
    }

    /**
     * Builds the pipeline_summary event; durationMs runs from the start of the first global pass.
     */
    private static String pipelineSummaryLog(
            String requestId,
            long startedAt,
            int ocrCallCount,
            int skippedOcrCallCount,
            int tokenCount,
            int unresolvedRegionCount,
            String layout,
            boolean success
    ) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "pipeline_summary");
            log.put("requestId", safeString(requestId));
            log.put("durationMs", System.currentTimeMillis() - startedAt);
            log.put("ocrCallCount", ocrCallCount);
            log.put("skippedOcrCallCount", skippedOcrCallCount);
            log.put("tokenCount", tokenCount);
            log.put("unresolvedRegionCount", unresolvedRegionCount);
            log.put("layout", layout);
            log.put("success", success);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * For each missing_inline_code target with an anchor and linked count, adds an __INLINE_SLOT__
     * token unless a code observation now sits near the anchor, so the caller can see where a code
     * was expected.
     */
    private static void appendUnresolvedInlineSlotSamples(
            List<TargetRegion> targets,
            Bitmap cropBitmap,
            JSONArray tokens,
            String requestId
    ) {
        List<Observation> observations = makeObservations(tokens);
        for (TargetRegion target : targets) {
            if (!"missing_inline_code".equals(target.reason)
                    || target.anchorBounds == null
                    || target.linkedCount == null) {
                continue;
            }
            boolean represented = false;
            for (Observation observation : observations) {
                if (!observation.isCode) {
                    continue;
                }
                // Both centre offsets must lie within twice the taller box height, at least 4 px.
                // Example: anchor height 20 and code height 18 give a 40 px tolerance on each
                // axis.
                float tolerance = Math.max(4f, Math.max(
                        target.anchorBounds.height(),
                        observation.bounds.height()
                ) * 2f);
                if (Math.abs(centerX(target.anchorBounds) - centerX(observation.bounds)) <= tolerance
                        && Math.abs(centerY(target.anchorBounds) - centerY(observation.bounds)) <= tolerance) {
                    represented = true;
                    break;
                }
            }
            if (represented) {
                continue;
            }
            try {
                // The placeholder uses the anchor box, a fixed confidence of 0.35 and source
                // "targeted", so it also counts toward targeted codes if text is ever re-examined.
                JSONObject token = makeToken(
                        "__INLINE_SLOT__",
                        0.35f,
                        target.anchorBounds.left,
                        target.anchorBounds.top,
                        Math.max(1, target.anchorBounds.width()),
                        Math.max(1, target.anchorBounds.height()),
                        "targeted",
                        cropBitmap
                );
                token.put("recoveryKind", "missing_inline_code");
                token.put("linkedCount", target.linkedCount);
                tokens.put(token);
            } catch (Exception error) {
                logError(requestId, diagnosticError("", "inline_slot_sample_error", error));
            }
        }
    }

    /**
     * Processes targets from index onward in batches: each batch image goes through original, grey
     * and, when needed, stroke-suppressed OCR, then empty regions may be retried alone, and
     * recursion continues with the next batch until onComplete runs.
     */
    private static void runTargetedRetries(
            TextRecognizer recognizer,
            List<TargetRegion> targets,
            int index,
            Bitmap cropBitmap,
            JSONArray tokens,
            Set<String> seen,
            String requestId,
            int[] ocrCallCount,
            int[] skippedOcrCallCount,
            boolean allowIndividualFallback,
            Runnable onComplete
    ) {
        if (index >= targets.size()) {
            onComplete.run();
            return;
        }
        TargetBatch batch = makeTargetBatch(targets, index, cropBitmap);
        // A null or empty batch ends the whole run, not just this step.
        if (batch == null || batch.regions.isEmpty()) {
            onComplete.run();
            return;
        }

        final Bitmap batchBitmap = batch.batchBitmap;
        final Bitmap enhancedBitmap = createEnhancedGrayscale(batchBitmap);
        // Null when no region in the batch needs it; recycleAll ignores nulls.
        final Bitmap watermarkBitmap = batch.runWatermarkPass
                ? createWatermarkSuppressed(batchBitmap)
                : null;
        // Counts the calls saved by stacking regions into one image. Example: a batch of four with
        // the watermark pass saves 3 × 3 = 9 calls.
        skippedOcrCallCount[0] += Math.max(0, batch.regions.size() - 1)
                * (batch.runWatermarkPass ? 3 : 2);
        int tokenBefore = tokens.length();
        long batchStartedAt = System.currentTimeMillis();
        // Counted before the call is issued; each later pass adds its own increment just before it
        // is issued.
        ocrCallCount[0]++;
        logInfo(requestId, batchPlanLog(requestId, index, batch));
        recognizer.process(InputImage.fromBitmap(batchBitmap, 0))
                .continueWithTask(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        appendBatchTokens(task.getResult(), batch, tokens, seen, requestId, "targeted", cropBitmap);
                    } else {
                        logError(requestId, taskError(requestId, "targeted_original_error", task.getException()));
                    }
                    ocrCallCount[0]++;
                    return recognizer.process(InputImage.fromBitmap(enhancedBitmap, 0));
                })
                .continueWithTask(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        appendBatchTokens(task.getResult(), batch, tokens, seen, requestId, "targeted", cropBitmap);
                    } else {
                        logError(requestId, taskError(requestId, "targeted_enhanced_error", task.getException()));
                    }
                    if (batch.runWatermarkPass) {
                        ocrCallCount[0]++;
                        return recognizer.process(InputImage.fromBitmap(watermarkBitmap, 0));
                    }
                    skippedOcrCallCount[0]++;
                    return Tasks.forResult(null);
                })
                .addOnCompleteListener(task -> {
                    // The skipped watermark pass completes with a null result, so the
                    // runWatermarkPass check keeps it from being logged as an error.
                    if (batch.runWatermarkPass && task.isSuccessful() && task.getResult() != null) {
                        appendBatchTokens(task.getResult(), batch, tokens, seen, requestId, "watermark", cropBitmap);
                    } else if (batch.runWatermarkPass) {
                        logError(requestId, taskError(requestId, "targeted_watermark_error", task.getException()));
                    }
                    logInfo(requestId, batchEndLog(requestId, index, batch, batchStartedAt, tokenBefore, tokens.length()));
                    // Batch bitmaps are released here because every pass on them is finished; the
                    // crop bitmap stays alive for later batches.
                    recycleAll(batchBitmap, enhancedBitmap, watermarkBitmap);
                    // next carries the batch so the run can resume past all of its regions once
                    // any fallbacks are done.
                    final Runnable next = new RecognizeRunnable(
                            recognizer,
                            targets,
                            index,
                            batch,
                            cropBitmap,
                            tokens,
                            seen,
                            requestId,
                            ocrCallCount,
                            skippedOcrCallCount,
                            allowIndividualFallback,
                            onComplete
                    );
                    List<TargetRegion> unresolved = new ArrayList<>();
                    // Only multi-region batches fall back, and only for entries with no accepted
                    // token; a single-region batch has already been tried alone.
                    if (allowIndividualFallback && batch.regions.size() > 1) {
                        for (BatchEntry entry : batch.regions) {
                            if (entry.acceptedCount == 0) {
                                unresolved.add(entry.target);
                            }
                        }
                    }
                    if (unresolved.isEmpty()) {
                        next.run();
                    } else {
                        logInfo(requestId, batchFallbackLog(requestId, index, unresolved));
                        runIndividualFallbacks(
                                recognizer,
                                unresolved,
                                0,
                                cropBitmap,
                                tokens,
                                seen,
                                requestId,
                                ocrCallCount,
                                skippedOcrCallCount,
                                next
                        );
                    }
                });
    }

    /** Continues the targeted retries after one batch; RecognizeRunnable queues this call. */
    static void runTargetedRetriesFrom(
            TextRecognizer recognizer,
            List<TargetRegion> targets,
            int index,
            TargetBatch batch,
            Bitmap cropBitmap,
            JSONArray tokens,
            Set<String> seen,
            String requestId,
            int[] ocrCallCount,
            int[] skippedOcrCallCount,
            boolean allowIndividualFallback,
            Runnable onComplete
    ) {
        runTargetedRetries(recognizer, targets, index + batch.regions.size(), cropBitmap, tokens, seen, requestId,
                ocrCallCount, skippedOcrCallCount, allowIndividualFallback, onComplete);
    }

    /**
     * Retries each unresolved region as its own one-entry batch with fallback disabled, chaining
     * through IndividualFallbackContinuation until the list is exhausted and onComplete runs.
     */
    private static void runIndividualFallbacks(
            TextRecognizer recognizer,
            List<TargetRegion> targets,
            int index,
            Bitmap cropBitmap,
            JSONArray tokens,
            Set<String> seen,
            String requestId,
            int[] ocrCallCount,
            int[] skippedOcrCallCount,
            Runnable onComplete
    ) {
        if (index >= targets.size()) {
            onComplete.run();
            return;
        }
        runTargetedRetries(
                recognizer,
                Collections.singletonList(targets.get(index)),
                0,
                cropBitmap,
                tokens,
                seen,
                requestId,
                ocrCallCount,
                skippedOcrCallCount,
                false,
                new IndividualFallbackContinuation(
                        recognizer,
                        targets,
                        index,
                        cropBitmap,
                        tokens,
                        seen,
                        requestId,
                        ocrCallCount,
                        skippedOcrCallCount,
                        onComplete
                )
        );
    }

    // Stacks the scaled regions vertically on a white canvas so one OCR call covers several regions.
    private static TargetBatch makeTargetBatch(
            List<TargetRegion> targets,
            int startIndex,
            Bitmap cropBitmap
    ) {
        // Returns null for a recycled crop or a start past the end, which callers treat as the end
        // of the run.
        if (cropBitmap == null || cropBitmap.isRecycled() || startIndex >= targets.size()) {
            return null;
        }
        final List<BatchEntry> entries = new ArrayList<>();
        int totalWidth = 0;
        int totalHeight = BATCH_GUTTER;
        boolean runWatermarkPass = false;
        for (int index = startIndex;
             index < targets.size() && entries.size() < MAX_BATCH_REGIONS;
             index++) {
            final TargetRegion target = targets.get(index);
            // Each region is scaled so its longer side nears 560 px, kept between 4 and 7 times.
            // Example: 100x40 gives 5.6, thus 560x224; a 50 px side would ask 11.2 and gets 7.
            final float scale = Math.max(4f, Math.min(7f,
                    560f / Math.max(1f, Math.max(target.region.width(), target.region.height()))));
            final int scaledWidth = Math.max(1, Math.round(target.region.width() * scale));
            final int scaledHeight = Math.max(1, Math.round(target.region.height() * scale));
            final int nextWidth = Math.max(totalWidth, scaledWidth);
            final int nextHeight = totalHeight + scaledHeight + BATCH_GUTTER;
            // The first entry is always accepted; later ones stop the batch once the padded canvas
            // would exceed 4,000,000 px. Example: four 560x224 entries need 656 x 1136, about
            // 745,000 px, so all fit.
            if (!entries.isEmpty()
                    && (long) (nextWidth + BATCH_GUTTER * 2) * nextHeight > MAX_BATCH_PIXELS) {
                break;
            }
            entries.add(new BatchEntry(target, scale, scaledWidth, scaledHeight));
            // Wide tiles alone never trigger the stroke-suppressed pass; any layout target in the
            // batch turns it on for the whole batch.
            if (!"wide_tile".equals(target.reason)) {
                runWatermarkPass = true;
            }
            totalWidth = nextWidth;
            totalHeight = nextHeight;
        }
        if (entries.isEmpty()) {
            return null;
        }

        // White canvas with a 48 px gutter around and between regions, so OCR sees a blank band
        // between neighbours.
        final Bitmap batchBitmap = Bitmap.createBitmap(
                Math.max(1, totalWidth + BATCH_GUTTER * 2),
                Math.max(1, totalHeight),
                Bitmap.Config.ARGB_8888
        );
        final Canvas canvas = new Canvas(batchBitmap);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Regions are drawn top to bottom in list order, and batchRect records where each landed
        // for mapping tokens back.
        int y = BATCH_GUTTER;
        for (BatchEntry entry : entries) {
            entry.batchRect = new Rect(
                    BATCH_GUTTER,
                    y,
                    BATCH_GUTTER + entry.scaledWidth,
                    y + entry.scaledHeight
            );
            canvas.drawBitmap(cropBitmap, entry.target.region, entry.batchRect, paint);
            y += entry.scaledHeight + BATCH_GUTTER;
        }
        return new TargetBatch(batchBitmap, entries, runWatermarkPass);
    }

    /**
     * Like appendTokens, but each element is first tied to the batch region that contains its
     * centre and mapped back through that region's own offset and scale.
     */
    private static void appendBatchTokens(
            Text text,
            TargetBatch batch,
            JSONArray tokens,
            Set<String> seen,
            String requestId,
            String pass,
            Bitmap cropBitmap
    ) {
        int blockIndex = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            int lineIndex = 0;
            for (Text.Line line : block.getLines()) {
                int elementIndex = 0;
                for (Text.Element element : line.getElements()) {
                    Rect box = element.getBoundingBox();
                    String value = element.getText();
                    if (box == null || value == null || value.trim().isEmpty()) {
                        elementIndex++;
                        continue;
                    }
                    BatchEntry entry = null;
                    for (BatchEntry candidate : batch.regions) {
                        if (candidate.batchRect.contains(Math.round(box.exactCenterX()),
                                Math.round(box.exactCenterY()))) {
                            entry = candidate;
                            break;
                        }
                    }
                    // An element whose centre lies in a gutter belongs to no region and is only
                    // logged.
                    if (entry == null) {
                        logInfo(requestId, batchTokenRejectedLog(
                                requestId,
                                pass,
                                value,
                                box,
                                "outside-batch-region"
                        ));
                        elementIndex++;
                        continue;
                    }
                    // At least 85 % of the element's box must lie inside its region, which rejects
                    // text OCR merged across the gutter.
                    int overlapLeft = Math.max(box.left, entry.batchRect.left);
                    int overlapTop = Math.max(box.top, entry.batchRect.top);
                    int overlapRight = Math.min(box.right, entry.batchRect.right);
                    int overlapBottom = Math.min(box.bottom, entry.batchRect.bottom);
                    float overlap = Math.max(0, overlapRight - overlapLeft)
                            * Math.max(0, overlapBottom - overlapTop);
                    float ratio = overlap / Math.max(1, box.width() * box.height());
                    if (ratio < 0.85f) {
                        logInfo(requestId, batchTokenRejectedLog(
                                requestId,
                                pass,
                                value,
                                box,
                                "cross-region-boundary"
                        ));
                        elementIndex++;
                        continue;
                    }
                    // Maps back through the region's placement and scale. Example: batchRect.left
                    // 48, scale 5.6, box.left 160 gives 112 / 5.6 = 20 px into the source region.
                    int sourceX = entry.target.region.left + Math.round(
                            (box.left - entry.batchRect.left) / entry.scale
                    );
                    int sourceY = entry.target.region.top + Math.round(
                            (box.top - entry.batchRect.top) / entry.scale
                    );
                    int sourceWidth = Math.max(1, Math.round(box.width() / entry.scale));
                    int sourceHeight = Math.max(1, Math.round(box.height() / entry.scale));
                    String key = value.replaceAll("\\s+", "").toUpperCase() + ":"
                            + Math.round(sourceX / 12f) + ":" + Math.round(sourceY / 12f);
                    boolean duplicateKey = !seen.add(key);
                    try {
                        JSONObject token = makeToken(
                                value,
                                element.getConfidence(),
                                sourceX,
                                sourceY,
                                sourceWidth,
                                sourceHeight,
                                pass,
                                cropBitmap
                        );
                        JSONObject log = new JSONObject();
                        log.put("stage", "batch_token");
                        log.put("requestId", safeString(requestId));
                        log.put("pass", pass);
                        log.put("blockIndex", blockIndex);
                        log.put("lineIndex", lineIndex);
                        log.put("elementIndex", elementIndex);
                        log.put("reason", entry.target.reason);
                        log.put("key", key);
                        log.put("accepted", true);
                        log.put("duplicateKey", duplicateKey);
                        log.put("token", token);
                        logInfo(requestId, log.toString());
                        tokens.put(token);
                        // Only tokens that reach the array count; runTargetedRetries uses zero
                        // counts to pick regions for single retries.
                        entry.acceptedCount++;
                    } catch (Exception e) {
                        logError(requestId, diagnosticError(requestId, "batch_token_log_error", e));
                    }
                    elementIndex++;
                }
                lineIndex++;
            }
            blockIndex++;
        }
    }

    /**
     * Drops a candidate whose centre lies within 8 px on both axes of an existing target, and
     * silently drops any candidate once MAX_TARGETED_RETRIES targets exist.
     */
    private static void addTargetRegion(List<TargetRegion> targets, TargetRegion candidate) {
        for (TargetRegion existing : targets) {
            if (Math.abs(existing.region.exactCenterX() - candidate.region.exactCenterX()) <= 8f
                    && Math.abs(existing.region.exactCenterY() - candidate.region.exactCenterY()) <= 8f) {
                return;
            }
        }
        if (targets.size() < MAX_TARGETED_RETRIES) {
            targets.add(candidate);
        }
    }

    /**
     * Skips nulls, repeated references and bitmaps already recycled, so shared bitmaps can be
     * listed more than once.
     */
    private static void recycleAll(Bitmap... bitmaps) {
        final Set<Bitmap> visited = new HashSet<>();
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && visited.add(bitmap) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private static void recycleDistinct(Bitmap first, Bitmap second, Bitmap third) {
        recycleAll(first, second, third);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Turns tokens into code or count observations in crop coordinates, merging overlapping ones
     * of the same kind so repeated readings from several passes become one observation.
     */
    private static List<Observation> makeObservations(JSONArray tokens) {
        final List<Observation> result = new ArrayList<>();
        for (int index = 0; index < tokens.length(); index++) {
            JSONObject token = tokens.optJSONObject(index);
            JSONObject bounds = token == null ? null : token.optJSONObject("bounds");
            if (token == null || bounds == null) {
                continue;
            }
            // Strips whitespace, underscores, hyphens, colons, commas, full stops and middle dots
            // in ASCII and CJK forms; brackets stay, so "(12)" is neither a code nor a count here.
            String text = token.optString("text", "")
                    .toUpperCase(Locale.US)
                    .replaceAll("[\\s_\\-:\uFF1A,.\uFF0C\u3002\u00B7]", "");
            boolean isCode = CODE_PATTERN.matcher(text).matches();
            boolean isCount = !isCode && COUNT_PATTERN.matcher(text).matches();
            if (!isCode && !isCount) {
                continue;
            }

            int x = bounds.optInt("x");
            int y = bounds.optInt("y");
            int width = Math.max(1, bounds.optInt("width", 1));
            int height = Math.max(1, bounds.optInt("height", 1));
            Rect box = new Rect(x, y, x + width, y + height);
            Observation existing = null;
            // Merging is first-match: an observation joins the earliest existing one of the same
            // kind that passes canMerge.
            for (Observation candidate : result) {
                if (candidate.isCode != isCode) {
                    continue;
                }
                if (canMerge(candidate.bounds, box)) {
                    existing = candidate;
                    break;
                }
            }
            if (existing == null) {
                result.add(new Observation(text, box, isCode, (float) token.optDouble("confidence", 0)));
            } else if (token.optDouble("confidence", 0) > existing.confidence) {
                existing.text = text;
                existing.confidence = (float) token.optDouble("confidence", 0);
            }
            if (existing != null) {
                existing.sourceTexts.add(text);
            }
        }
        return result;
    }

    /**
     * Two boxes merge when their centres are close relative to the larger box and they overlap by
     * at least 55 % of the smaller area. Example: 40x20 boxes 8 px apart horizontally overlap 640
     * / 800 = 0.8 and merge.
     */
    private static boolean canMerge(Rect a, Rect b) {
        float height = Math.max(1f, Math.max(a.height(), b.height()));
        float width = Math.max(1f, Math.max(a.width(), b.width()));
        if (Math.abs(centerY(a) - centerY(b)) > height * 0.4f) {
            return false;
        }
        if (Math.abs(centerX(a) - centerX(b)) > width * 0.45f) {
            return false;
        }
        float overlap = Math.max(0, Math.min(a.right, b.right) - Math.max(a.left, b.left))
                * Math.max(0, Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top));
        return overlap / Math.max(1, Math.min(a.width() * a.height(),
                b.width() * b.height())) >= 0.55f;
    }

    /**
     * Groups observations into rows by vertical centre; each one joins the first row whose median
     * centre lies within 0.65 times the larger of the row median height and its own height.
     */
    private static List<Row> makeRows(List<Observation> observations) {
        // Sorts the given list in place; hasSuspiciousCodeGap passes a copy for that reason.
        Collections.sort(observations, Comparator.comparingDouble(value -> centerY(value.bounds)));
        final List<Row> rows = new ArrayList<>();
        for (Observation observation : observations) {
            Row target = null;
            for (Row row : rows) {
                // Example: a row with median centre 50 and height 20 takes an observation centred
                // at 60 (10 ≤ 13) but not one at 65 (15 > 13).
                if (Math.abs(row.medianCenterY - centerY(observation.bounds))
                        <= Math.max(row.medianHeight, observation.bounds.height()) * 0.65f) {
                    target = row;
                    break;
                }
            }
            if (target == null) {
                target = new Row();
                rows.add(target);
            }
            target.observations.add(observation);
            // Medians are refreshed after every addition, so later observations are compared with
            // the row as it stands.
            target.computeMedians();
        }
        Collections.sort(rows, Comparator.comparingDouble(value -> value.medianCenterY));
        return rows;
    }

    private static float centerX(Rect rect) {
        return rect.exactCenterX();
    }

    private static float centerY(Rect rect) {
        return rect.exactCenterY();
    }

    /**
     * Upper bound on regions stacked into one batch image.
     */
    private static final int MAX_BATCH_REGIONS = 4;

    /**
     * Pixel cap for a batch canvas including gutters; a single oversized region is still allowed
     * alone.
     */
    private static final int MAX_BATCH_PIXELS = 4_000_000;

    /**
     * Blank margin in pixels around and between regions on a batch canvas.
     */
    private static final int BATCH_GUTTER = 48;

    /**
     * A crop-space rectangle to re-read; anchorBounds and linkedCount are set only for
     * missing_inline_code targets and mark where the code was expected and which count it belongs
     * to.
     */
    private static final class TargetRegion {
        final String code;
        final String reason;
        final Rect region;
        final Rect anchorBounds;
        final String linkedCount;

        TargetRegion(String code, String reason, Rect region) {
            this(code, reason, region, null, null);
        }

        TargetRegion(
                String code,
                String reason,
                Rect region,
                Rect anchorBounds,
                String linkedCount
        ) {
            this.code = code;
            this.reason = reason;
            this.region = region;
            this.anchorBounds = anchorBounds;
            this.linkedCount = linkedCount;
        }
    }

    /**
     * One stacked OCR image with its entries in drawing order; runWatermarkPass is true when any
     * entry is not a wide tile.
     */
    static final class TargetBatch {
        final Bitmap batchBitmap;
        final List<BatchEntry> regions;
        final boolean runWatermarkPass;

        TargetBatch(Bitmap batchBitmap,
                    List<BatchEntry> regions,
                    boolean runWatermarkPass) {
            this.batchBitmap = batchBitmap;
            this.regions = regions;
            this.runWatermarkPass = runWatermarkPass;
        }
    }

    /**
     * Per-region placement in a batch: batchRect is set while drawing, and acceptedCount is raised
     * by appendBatchTokens for every token kept from that region.
     */
    private static final class BatchEntry {
        final TargetRegion target;
        final float scale;
        final int scaledWidth;
        final int scaledHeight;
        Rect batchRect;
        int acceptedCount;

        BatchEntry(TargetRegion target, float scale, int scaledWidth, int scaledHeight) {
            this.target = target;
            this.scale = scale;
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
        }
    }

    /**
     * A code-count pairing; distance holds absolute horizontal distance in findTargetedRegions but
     * the signed count-minus-code offset in findInlineMissingCodeRegions.
     */
    private static final class CodePair {
        final Observation code;
        final Observation count;
        final float distance;

        CodePair(Observation code, Observation count, float distance) {
            this.code = code;
            this.count = count;
            this.distance = distance;
        }
    }

    /**
     * Observations sharing a line, with the median vertical centre and height recomputed after
     * each addition.
     */
    private static final class Row {
        final List<Observation> observations = new ArrayList<>();
        float medianCenterY;
        float medianHeight;

        void computeMedians() {
            List<Float> centers = new ArrayList<>();
            List<Float> heights = new ArrayList<>();
            for (Observation observation : observations) {
                centers.add(centerY(observation.bounds));
                heights.add((float) observation.bounds.height());
            }
            medianCenterY = medianFloat(centers);
            medianHeight = medianFloat(heights);
        }
    }

    /**
     * A merged reading; bounds and kind are fixed by the first token, while text and confidence
     * follow the most confident later reading.
     */
    private static final class Observation {
        final boolean isCode;
        final Rect bounds;
        final Set<String> sourceTexts = new HashSet<>();
        String text;
        float confidence;

        Observation(String text, Rect bounds, boolean isCode, float confidence) {
            this.text = text;
            this.bounds = bounds;
            this.isCode = isCode;
            this.confidence = confidence;
            sourceTexts.add(text);
        }
    }

    /**
     * Builds the accuracy_gate event; the decision string mirrors acceptFastPath.
     */
    private static String qualityGateLog(String requestId, QualityGate gate) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "accuracy_gate");
            log.put("requestId", safeString(requestId));
            log.put("layout", gate.layout);
            log.put("originalCodeCount", gate.originalCount);
            log.put("enhancedCodeCount", gate.enhancedCount);
            log.put("validCodes", gate.validCount);
            log.put("completePairs", gate.completePairs);
            log.put("parenthesizedCounts", gate.parenthesizedCounts);
            log.put("unresolvedRegions", gate.unresolvedRegions);
            log.put("passAgreement", gate.passAgreement);
            log.put("suspiciousGap", gate.suspiciousGap);
            log.put("decision", gate.acceptFastPath
                    ? "accept-fast-path"
                    : "continue-recovery");
            JSONArray reasons = new JSONArray();
            for (String reason : gate.reasons) {
                reasons.put(reason);
            }
            log.put("reasons", reasons);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Builds the targeted_regions event; the compact log keeps only the number of regions, not
     * their coordinates.
     */
    private static String targetedRegionsLog(String requestId, List<TargetRegion> targets) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "targeted_regions");
            log.put("requestId", safeString(requestId));
            JSONArray regions = new JSONArray();
            for (TargetRegion target : targets) {
                JSONObject item = new JSONObject();
                item.put("code", target.code);
                item.put("reason", target.reason);
                item.put("left", target.region.left);
                item.put("top", target.region.top);
                item.put("right", target.region.right);
                item.put("bottom", target.region.bottom);
                regions.put(item);
            }
            log.put("regions", regions);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    private static String targetedAttemptLog(
            String requestId,
            int index,
            TargetRegion target,
            float scale,
            Bitmap input
    ) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "targeted_attempt");
            log.put("requestId", safeString(requestId));
            log.put("index", index);
            log.put("code", target.code);
            log.put("reason", target.reason);
            log.put("scale", scale);
            log.put("width", input == null ? 0 : input.getWidth());
            log.put("height", input == null ? 0 : input.getHeight());
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    private static String taskError(String requestId, String stage, Exception error) {
        return diagnosticError(requestId, stage, error);
    }

    /**
     * Builds a small error event; the message is truncated to 500 bytes when the compact log
     * stores it.
     */
    private static String diagnosticError(String requestId, String stage, Exception error) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", stage);
            log.put("requestId", safeString(requestId));
            log.put("message", error == null ? "" : safeMessage(error));
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Must be called after makeTargetBatch has set every batchRect, which it reads for each entry.
     */
    private static String batchPlanLog(String requestId, int index, TargetBatch batch) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "batch_plan");
            log.put("requestId", safeString(requestId));
            log.put("startIndex", index);
            log.put("regionCount", batch.regions.size());
            log.put("bitmapWidth", batch.batchBitmap.getWidth());
            log.put("bitmapHeight", batch.batchBitmap.getHeight());
            log.put("pixelCount", (long) batch.batchBitmap.getWidth()
                    * batch.batchBitmap.getHeight());
            log.put("runWatermarkPass", batch.runWatermarkPass);
            JSONArray regions = new JSONArray();
            for (BatchEntry entry : batch.regions) {
                JSONObject item = new JSONObject();
                item.put("code", entry.target.code);
                item.put("reason", entry.target.reason);
                item.put("scale", entry.scale);
                item.put("sourceLeft", entry.target.region.left);
                item.put("sourceTop", entry.target.region.top);
                item.put("sourceRight", entry.target.region.right);
                item.put("sourceBottom", entry.target.region.bottom);
                item.put("batchLeft", entry.batchRect.left);
                item.put("batchTop", entry.batchRect.top);
                item.put("batchRight", entry.batchRect.right);
                item.put("batchBottom", entry.batchRect.bottom);
                regions.put(item);
            }
            log.put("regions", regions);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Logged for every rejected element, but compactRecognitionEvent drops this stage, so it
     * appears only in logcat.
     */
    private static String batchTokenRejectedLog(
            String requestId,
            String pass,
            String text,
            Rect box,
            String reason
    ) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "batch_token_rejected");
            log.put("requestId", safeString(requestId));
            log.put("pass", pass);
            log.put("text", text);
            log.put("reason", reason);
            log.put("left", box.left);
            log.put("top", box.top);
            log.put("right", box.right);
            log.put("bottom", box.bottom);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    private static String batchEndLog(
            String requestId,
            int index,
            TargetBatch batch,
            long startedAt,
            int tokenBefore,
            int tokenAfter
    ) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "batch_end");
            log.put("requestId", safeString(requestId));
            log.put("startIndex", index);
            log.put("regionCount", batch.regions.size());
            log.put("durationMs", System.currentTimeMillis() - startedAt);
            log.put("tokenAdded", Math.max(0, tokenAfter - tokenBefore));
            log.put("totalTokens", tokenAfter);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Lists the batch regions that produced no token and are about to be retried one at a time.
     */
    private static String batchFallbackLog(
            String requestId,
            int index,
            List<TargetRegion> targets
    ) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "batch_fallback");
            log.put("requestId", safeString(requestId));
            log.put("startIndex", index);
            log.put("reason", "no-accepted-token");
            log.put("regionCount", targets.size());
            JSONArray regions = new JSONArray();
            for (TargetRegion target : targets) {
                JSONObject item = new JSONObject();
                item.put("code", target.code);
                item.put("reason", target.reason);
                item.put("left", target.region.left);
                item.put("top", target.region.top);
                item.put("right", target.region.right);
                item.put("bottom", target.region.bottom);
                regions.put(item);
            }
            log.put("regions", regions);
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    private static String finalTokensLog(String requestId, JSONArray tokens) {
        JSONObject log = new JSONObject();
        try {
            log.put("stage", "merged_tokens");
            log.put("requestId", safeString(requestId));
            log.put("tokenCount", tokens == null ? 0 : tokens.length());
        } catch (Exception ignored) {
        }
        return log.toString();
    }

    /**
     * Falls back to the generic failure text when the exception carries no message.
     */
    private static String safeMessage(Exception error) {
        return error.getMessage() == null ? "图例识别失败" : error.getMessage();
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Cap on targets per search and the only limit on targets in addTargetRegion.
     */
    private static final int MAX_TARGETED_RETRIES = 12;

    /**
     * Tile width for very wide crops; tiles step by 640 - 96 = 544 px so neighbours share 96 px.
     */
    private static final int WIDE_TILE_WIDTH = 640;

    private static final int WIDE_TILE_OVERLAP = 96;

    /**
     * Share of all valid codes that both the original and enhanced passes must agree on for the
     * fast path.
     */
    private static final float FAST_PATH_MIN_PASS_AGREEMENT = 0.92f;

    /**
     * Run after one fallback region finishes; moves the fallback chain on to the next unresolved
     * region.
     */
    private static final class IndividualFallbackContinuation implements Runnable {
        private final TextRecognizer recognizer;
        private final List<TargetRegion> unresolved;
        private final int index;
        private final Bitmap cropBitmap;
        private final JSONArray tokens;
        private final Set<String> seen;
        private final String requestId;
        private final int[] ocrCallCount;
        private final int[] skippedOcrCallCount;
        private final Runnable onComplete;

        IndividualFallbackContinuation(
                TextRecognizer recognizer,
                List<TargetRegion> unresolved,
                int index,
                Bitmap cropBitmap,
                JSONArray tokens,
                Set<String> seen,
                String requestId,
                int[] ocrCallCount,
                int[] skippedOcrCallCount,
                Runnable onComplete
        ) {
            this.recognizer = recognizer;
            this.unresolved = unresolved;
            this.index = index;
            this.cropBitmap = cropBitmap;
            this.tokens = tokens;
            this.seen = seen;
            this.requestId = requestId;
            this.ocrCallCount = ocrCallCount;
            this.skippedOcrCallCount = skippedOcrCallCount;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            runIndividualFallbacks(
                    recognizer,
                    unresolved,
                    index + 1,
                    cropBitmap,
                    tokens,
                    seen,
                    requestId,
                    ocrCallCount,
                    skippedOcrCallCount,
                    onComplete
            );
        }
    }

    /**
     * Snapshot of the quality checks on merged tokens; acceptFastPath is true only when reasons is
     * empty.
     */
    private static final class QualityGate {
        final String layout;
        final int originalCount;
        final int enhancedCount;
        final int validCount;
        final int completePairs;
        final int parenthesizedCounts;
        final int unresolvedRegions;
        final float passAgreement;
        final boolean suspiciousGap;
        final boolean acceptFastPath;
        final List<String> reasons;

        QualityGate(
                String layout,
                int originalCount,
                int enhancedCount,
                int validCount,
                int completePairs,
                int parenthesizedCounts,
                int unresolvedRegions,
                float passAgreement,
                boolean suspiciousGap,
                boolean acceptFastPath,
                List<String> reasons
        ) {
            this.layout = layout;
            this.originalCount = originalCount;
            this.enhancedCount = enhancedCount;
            this.validCount = validCount;
            this.completePairs = completePairs;
            this.parenthesizedCounts = parenthesizedCounts;
            this.unresolvedRegions = unresolvedRegions;
            this.passAgreement = passAgreement;
            this.suspiciousGap = suspiciousGap;
            this.acceptFastPath = acceptFastPath;
            this.reasons = reasons;
        }
    }

    /**
     * Compares the codes found per pass, decides the layout and pairing completeness, and lists
     * every reason the fast path is refused.
     */
    private static QualityGate assessRecognitionQuality(
            JSONArray tokens,
            Bitmap cropBitmap,
            List<TargetRegion> targets
    ) {
        Set<String> original = extractCodes(tokens, "original");
        Set<String> enhanced = extractCodes(tokens, "enhanced");
        Set<String> valid = new HashSet<>(original);
        valid.addAll(enhanced);
        valid.addAll(extractCodes(tokens, "watermark"));
        valid.addAll(extractCodes(tokens, "targeted"));
        // Agreement is codes found by both original and enhanced over codes found by any source.
        // Example: original {A1, A2, A3} and enhanced {A1, A2, A3, B4} give 3 / 4 = 0.75, below
        // 0.92, so the passes disagree.
        Set<String> stableAgreement = new HashSet<>(original);
        stableAgreement.retainAll(enhanced);
        float passAgreement = valid.isEmpty()
                ? 0f
                : stableAgreement.size() / (float) Math.max(1, valid.size());
        int parenthesizedCounts = countDistinctParenthesizedCounts(tokens);
        List<Observation> observations = makeObservations(tokens);
        int inlinePairs = countSpatialPairs(observations, true);
        int verticalPairs = countSpatialPairs(observations, false);
        String layout;
        int completePairs;
        // Capsule layout needs bracketed counts for at least 60 % of codes, rounded up. Example: 5
        // codes need 3 bracketed counts; otherwise the layout with more pairs wins, inline on
        // ties.
        if (!valid.isEmpty()
                && parenthesizedCounts >= Math.ceil(valid.size() * 0.6f)) {
            layout = "capsule";
            completePairs = Math.min(valid.size(), parenthesizedCounts);
        } else if (inlinePairs >= verticalPairs) {
            layout = "inline";
            completePairs = inlinePairs;
        } else {
            layout = "vertical";
            completePairs = verticalPairs;
        }
        boolean suspiciousGap = hasSuspiciousCodeGap(observations, cropBitmap);
        List<String> reasons = new ArrayList<>();
        // Every failed check adds its reason, so one result can list several.
        if (valid.size() < 3) reasons.add("too-few-color-codes");
        if (original.size() < 3 || enhanced.size() < 3) {
            reasons.add("insufficient-dual-pass-evidence");
        }
        if (passAgreement < FAST_PATH_MIN_PASS_AGREEMENT) {
            reasons.add("global-passes-disagree");
        }
        if (completePairs < valid.size()) reasons.add("incomplete-code-count-pairs");
        if (targets != null && !targets.isEmpty()) {
            reasons.add("targeted-regions-required");
        }
        if (suspiciousGap) reasons.add("spacing-gap-detected");
        boolean accepted = reasons.isEmpty();
        return new QualityGate(
                layout,
                original.size(),
                enhanced.size(),
                valid.size(),
                completePairs,
                parenthesizedCounts,
                targets == null ? 0 : targets.size(),
                passAgreement,
                suspiciousGap,
                accepted,
                reasons
        );
    }

    /**
     * Collects normalised codes from tokens of one source, searching inside longer text; codes
     * outside the known table are left out.
     */
    private static Set<String> extractCodes(JSONArray tokens, String source) {
        Set<String> result = new HashSet<>();
        for (int index = 0; index < tokens.length(); index++) {
            JSONObject token = tokens.optJSONObject(index);
            if (token == null || !source.equals(token.optString("source", ""))) {
                continue;
            }
            String normalizedText = token.optString("text", "").toUpperCase(Locale.US);
            Matcher matcher = CODE_SEARCH_PATTERN.matcher(normalizedText);
            while (matcher.find()) {
                String code = normalizeCodeForQuality(matcher.group(1));
                if (code != null && !isOutsideKnownRange(code)) {
                    result.add(code);
                }
            }
        }
        return result;
    }

    /**
     * Rewrites look-alike letters in the number part and parses it, dropping leading zeros.
     * Example: "B1O" gives "B10" and "A007" gives "A7"; when a trailing S or O is all that
     * follows, "AS" gives "A5".
     */
    private static String normalizeCodeForQuality(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("^([A-Z]{1,2})([0-9OILSBQD]{1,3})$")
                .matcher(text.toUpperCase(Locale.US));
        if (!matcher.matches()) {
            return null;
        }
        String digits = matcher.group(2)
                .replace('O', '0').replace('Q', '0').replace('D', '0')
                .replace('I', '1').replace('L', '1').replace('S', '5')
                .replace('B', '8');
        try {
            return matcher.group(1) + Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static int jsonByteCount(JSONArray value) {
        return value.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Appends whole code points while the text plus "..." still fits, so surrogate pairs are never
     * split. Example: "abcdef" with a 5 byte limit gives "ab...".
     */
    private static String truncateUtf8(String value, int maxBytes) {
        final String text = safeString(value);
        if (text.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
            return text;
        }
        final StringBuilder result = new StringBuilder();
        int cursor = 0;
        while (cursor < text.length()) {
            final int codePoint = text.codePointAt(cursor);
            final String grapheme = new String(Character.toChars(codePoint));
            if ((result.toString() + grapheme + "...")
                    .getBytes(StandardCharsets.UTF_8).length > maxBytes) {
                break;
            }
            result.append(grapheme);
            cursor += Character.charCount(codePoint);
        }
        return result.append("...").toString();
    }

    /**
     * Reduces one log message to a small event: non-JSON text becomes a message event, per-token
     * stages return null and are never stored, and only whitelisted keys are copied.
     */
    private static JSONObject compactRecognitionEvent(String level, String message) {
        JSONObject value;
        try {
            value = new JSONObject(safeString(message));
        } catch (Exception ignored) {
            value = new JSONObject();
            try {
                value.put("stage", "message");
                value.put("message", safeString(message));
            } catch (Exception ignoredAgain) {
            }
        }
        final String stage = value.optString("stage", "message");
        if ("pass_token".equals(stage)
                || "batch_token".equals(stage)
                || "batch_token_rejected".equals(stage)) {
            return null;
        }
        final JSONObject result = new JSONObject();
        try {
            result.put("stage", stage);
            if ("E".equals(level)) result.put("level", "error");
            // Keys outside this list, such as requestId, passId or filter, never reach the
            // returned log.
            for (String key : new String[] {
                    "elapsedMs", "durationMs", "pass", "activePass", "success",
                    "width", "height", "bitmapWidth", "bitmapHeight",
                    "sourceWidth", "sourceHeight", "normalizedWidth",
                    "normalizedHeight", "croppedWidth", "croppedHeight",
                    "left", "top", "right", "bottom", "sampleSize",
                    "recognitionScale", "tokenAdded", "totalTokens",
                    "tokenCount", "ocrCallCount", "skippedOcrCallCount", "layout",
                    "originalCodeCount", "enhancedCodeCount", "validCodes",
                    "completePairs", "parenthesizedCounts", "unresolvedRegions",
                    "unresolvedRegionCount", "passAgreement", "suspiciousGap",
                    "decision", "startIndex", "regionCount", "runWatermarkPass",
                    "reason", "index", "code", "scale"
            }) {
                if (value.has(key) && value.opt(key) != null) {
                    result.put(key, value.opt(key));
                }
            }
            final JSONArray reasons = value.optJSONArray("reasons");
            if (reasons != null) result.put("reasons", reasons);
            final JSONArray regions = value.optJSONArray("regions");
            // Region arrays are replaced by their size unless the event already states
            // regionCount.
            if (regions != null && !result.has("regionCount")) {
                result.put("regionCount", regions.length());
            }
            final String text = value.optString("message", "");
            if (!text.isEmpty()) result.put("message", truncateUtf8(text, 500));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Ordered compact events for one request; methods are synchronized because the shared map
     * hands the same log to any thread.
     */
    private static final class RecognitionLog {
        private final List<JSONObject> events = new ArrayList<>();
        private int droppedCount = 0;

        synchronized void append(String level, String message) {
            final JSONObject event = compactRecognitionEvent(level, message);
            if (event == null) return;
            events.add(event);
            trimToByteLimit();
        }

        synchronized String render() {
            trimToByteLimit();
            return buildEvents().toString();
        }

        /**
         * Re-serialises the whole list after each removal and stops with one event left even if it
         * is still over the limit.
         */
        private void trimToByteLimit() {
            while (jsonByteCount(buildEvents()) > MAX_RECOGNITION_LOG_BYTES
                    && events.size() > 1) {
                final int index = findDroppableIndex();
                events.remove(index);
                droppedCount += 1;
            }
        }

        /**
         * Drops the oldest middle event that is not an error, keeping the first and last. Example:
         * with events [crop, A_error, B, end], index 2 goes; if all middle events are errors,
         * index 1 goes, and with two events the second goes.
         */
        private int findDroppableIndex() {
            for (int index = 1; index < events.size() - 1; index++) {
                final String stage = events.get(index).optString("stage", "");
                if (!stage.endsWith("_error")) return index;
            }
            return events.size() > 2 ? 1 : events.size() - 1;
        }

        /**
         * The truncated marker sits right after the first event, or at the end when only one event
         * is left.
         */
        private JSONArray buildEvents() {
            final JSONArray result = new JSONArray();
            for (int index = 0; index < events.size(); index++) {
                if (index == 1 && droppedCount > 0) {
                    JSONObject marker = new JSONObject();
                    try {
                        marker.put("stage", "truncated");
                        marker.put("droppedEventCount", droppedCount);
                    } catch (Exception ignored) {
                    }
                    result.put(marker);
                }
                result.put(events.get(index));
            }
            if (events.size() < 2 && droppedCount > 0) {
                JSONObject marker = new JSONObject();
                try {
                    marker.put("stage", "truncated");
                    marker.put("droppedEventCount", droppedCount);
                } catch (Exception ignored) {
                }
                result.put(marker);
            }
            return result;
        }
    }

    /**
     * Counts bracketed counts at distinct places, rounding each token centre to a 12 px grid so
     * the same count read by several passes counts once.
     */
    private static int countDistinctParenthesizedCounts(JSONArray tokens) {
        Set<String> centers = new HashSet<>();
        for (int index = 0; index < tokens.length(); index++) {
            final JSONObject token = tokens.optJSONObject(index);
            final JSONObject bounds = token == null
                    ? null
                    : token.optJSONObject("bounds");
            if (token == null || bounds == null) continue;
            final String text = token.optString("text", "").toUpperCase(Locale.US);
            if (!PAREN_COUNT_PATTERN.matcher(text).find()) continue;
            final int centerX = bounds.optInt("x") + bounds.optInt("width") / 2;
            final int centerY = bounds.optInt("y") + bounds.optInt("height") / 2;
            centers.add(Math.round(centerX / 12f) + ":" + Math.round(centerY / 12f));
        }
        return centers.size();
    }

    /**
     * Greedily pairs each code, left to right, with the nearest unused count that fits the inline
     * or vertical shape; distance is the sum of horizontal and vertical centre offsets.
     */
    private static int countSpatialPairs(
            List<Observation> observations,
            boolean inline
    ) {
        final List<Observation> codes = new ArrayList<>();
        final List<Observation> counts = new ArrayList<>();
        for (Observation item : observations) {
            if (item.isCode) codes.add(item);
            else counts.add(item);
        }
        Collections.sort(codes, Comparator.comparingDouble(item -> centerX(item.bounds)));
        final Set<Observation> used = new HashSet<>();
        int pairs = 0;
        for (Observation code : codes) {
            Observation nearest = null;
            float bestDistance = Float.POSITIVE_INFINITY;
            for (Observation count : counts) {
                if (used.contains(count)) continue;
                final float reference = Math.max(
                        1f,
                        (code.bounds.height() + count.bounds.height()) / 2f
                );
                final float horizontalDistance = Math.abs(
                        centerX(code.bounds) - centerX(count.bounds)
                );
                final float verticalDistance = Math.abs(
                        centerY(code.bounds) - centerY(count.bounds)
                );
                // Inline means on the same line, starting past 45 % of the code width and within
                // 4.5 average heights. Example: code (0,0,40,20) and count (50,0,80,20) give
                // reference 20 and gap 10, so they pair.
                final boolean matchedInline = verticalDistance <= reference * 0.8f
                        && centerX(count.bounds) > centerX(code.bounds)
                        && count.bounds.left >= code.bounds.left + code.bounds.width() * 0.45f
                        && count.bounds.left - code.bounds.right <= reference * 4.5f;
                // Vertical means below the code, within 4.5 average heights of its bottom, and
                // roughly in the same column.
                final boolean matchedVertical = centerY(count.bounds) > centerY(code.bounds)
                        && count.bounds.top - code.bounds.bottom <= reference * 4.5f
                        && horizontalDistance <= Math.max(
                                Math.max(code.bounds.width(), count.bounds.width()),
                                reference * 2.5f
                        );
                if ((inline && matchedInline) || (!inline && matchedVertical)) {
                    final float distance = horizontalDistance + verticalDistance;
                    if (distance < bestDistance) {
                        nearest = count;
                        bestDistance = distance;
                    }
                }
            }
            if (nearest != null) {
                used.add(nearest);
                pairs += 1;
            }
        }
        return pairs;
    }

    /**
     * Flags rows of three or more codes where one gap between code centres exceeds 1.65 times the
     * median gap. Example: centres 100, 200, 300, 510 give gaps 100, 100, 210; 210 exceeds 165, so
     * true.
     */
    private static boolean hasSuspiciousCodeGap(
            List<Observation> observations,
            Bitmap cropBitmap
    ) {
        final List<Row> rows = makeRows(new ArrayList<>(observations));
        for (Row row : rows) {
            final List<Observation> codes = filterObservations(row, true);
            if (codes.size() < 3) continue;
            final List<Float> gaps = new ArrayList<>();
            for (int index = 1; index < codes.size(); index++) {
                gaps.add(centerX(codes.get(index).bounds)
                        - centerX(codes.get(index - 1).bounds));
            }
            final float median = medianFloat(gaps);
            if (median <= 0) continue;
            for (Float gap : gaps) {
                if (gap > median * 1.65f) return true;
            }
            // For crops at least eight times wider than tall, a first code starting more than 1.4
            // median gaps from the left edge also counts.
            if (cropBitmap != null
                    && cropBitmap.getWidth() > cropBitmap.getHeight() * 8
                    && codes.get(0).bounds.left > median * 1.4f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inline gaps are searched first, then each pair of adjacent rows is treated as a code row
     * above a count row to predict missing counts, codes or both, and out-of-range codes.
     */
    private static List<TargetRegion> findTargetedRegions(JSONArray tokens, Bitmap cropBitmap) {
        final List<Row> rows = makeRows(makeObservations(tokens));
        final List<TargetRegion> result = new ArrayList<>();
        findInlineMissingCodeRegions(rows, cropBitmap, result);
        for (int rowIndex = 0; rowIndex + 1 < rows.size(); rowIndex++) {
            final Row first = rows.get(rowIndex);
            final Row second = rows.get(rowIndex + 1);
            final List<Observation> codes = filterObservations(first, true);
            final List<Observation> counts = filterObservations(second, false);
            // The upper row must hold at least two codes and be at least half codes; the lower
            // must hold counts making up at least 60 % of it.
            if (codes.size() < 2 || counts.isEmpty()
                    || codes.size() / (float) Math.max(1, first.observations.size()) < 0.5f
                    || counts.size() / (float) Math.max(1, second.observations.size()) < 0.6f) {
                continue;
            }
            final float reference = Math.max(
                    1f,
                    (first.medianHeight + second.medianHeight) / 2f
            );
            final float verticalGap = second.medianCenterY - first.medianCenterY;
            // Rows must be 1.2 to 4.5 average heights apart. Example: with a reference height of
            // 20, the centre gap must lie between 24 and 90 px.
            if (verticalGap < reference * 1.2f || verticalGap > reference * 4.5f) {
                continue;
            }
            final List<CodePair> candidates = new ArrayList<>();
            for (Observation code : codes) {
                for (Observation count : counts) {
                    final float distance = Math.abs(centerX(code.bounds) - centerX(count.bounds));
                    // Candidates lie within the wider box or 1.8 reference heights horizontally;
                    // sorting by distance then matches closest pairs first, one to one.
                    if (distance <= Math.max(
                            Math.max(code.bounds.width(), count.bounds.width()),
                            reference * 1.8f
                    )) {
                        candidates.add(new CodePair(code, count, distance));
                    }
                }
            }
            Collections.sort(candidates, Comparator.comparingDouble(item -> item.distance));
            final Set<Observation> usedCodes = new HashSet<>();
            final Set<Observation> usedCounts = new HashSet<>();
            final List<CodePair> matchedPairs = new ArrayList<>();
            for (CodePair candidate : candidates) {
                if (usedCodes.contains(candidate.code)
                        || usedCounts.contains(candidate.count)) {
                    continue;
                }
                usedCodes.add(candidate.code);
                usedCounts.add(candidate.count);
                matchedPairs.add(candidate);
            }
            // At least 60 % of the larger side must be matched, otherwise the two rows are not
            // taken as a code and count pair.
            if (matchedPairs.size() / (float) Math.max(codes.size(), counts.size()) < 0.6f) {
                continue;
            }
            final List<Float> dxValues = new ArrayList<>();
            final List<Float> countWidths = new ArrayList<>();
            final List<Float> countHeights = new ArrayList<>();
            for (CodePair pair : matchedPairs) {
                dxValues.add(centerX(pair.count.bounds) - centerX(pair.code.bounds));
                countWidths.add((float) pair.count.bounds.width());
                countHeights.add((float) pair.count.bounds.height());
            }
            // dx is the median count-minus-code offset; the fallback sizes stay at least 8 px and
            // column spacing at least 72 px.
            final float dx = medianFloat(dxValues);
            final float fallbackWidth = Math.max(8f, medianFloat(countWidths));
            final float fallbackHeight = Math.max(8f, medianFloat(countHeights));
            final float columnSpacing = medianColumnSpacing(codes);
            final Set<Observation> coveredMissingCodes = new HashSet<>();
            for (int countIndex = 1; countIndex < counts.size(); countIndex++) {
                final Observation previous = counts.get(countIndex - 1);
                final Observation current = counts.get(countIndex);
                final float countGap = centerX(current.bounds) - centerX(previous.bounds);
                if (countGap < columnSpacing * 1.55f) {
                    continue;
                }
                // Number of columns assumed between two distant counts, capped at 3. Example:
                // spacing 100 and counts 300 px apart give round(3) - 1 = 2 slots at one third and
                // two thirds of the gap.
                final int intermediateSlots = Math.min(
                        3,
                        Math.max(1, Math.round(countGap / columnSpacing) - 1)
                );
                for (int slot = 1; slot <= intermediateSlots && result.size() < MAX_TARGETED_RETRIES; slot++) {
                    final float slotCenterX = centerX(previous.bounds)
                            + countGap * slot / (intermediateSlots + 1f);
                    Observation nearestCode = null;
                    float nearestDistance = Float.POSITIVE_INFINITY;
                    for (Observation code : codes) {
                        final float distance = Math.abs(centerX(code.bounds) - slotCenterX);
                        if (distance < nearestDistance) {
                            nearestCode = code;
                            nearestDistance = distance;
                        }
                    }
                    // With no code near the slot the whole column is missing; otherwise only its
                    // count is sought, and that code is excluded from the later missing_count
                    // pass.
                    if (nearestCode == null
                            || nearestDistance > Math.max(
                                    fallbackWidth,
                                    columnSpacing * 0.3f
                            )) {
                        addTargetRegion(result, makeCenteredTargetRegion(
                                slotCenterX,
                                "missing_both",
                                first,
                                second,
                                fallbackHeight,
                                columnSpacing,
                                cropBitmap
                        ));
                    } else {
                        addTargetRegion(result, makeCountOnlyTargetRegion(
                                nearestCode.text,
                                slotCenterX,
                                second,
                                fallbackWidth,
                                fallbackHeight,
                                columnSpacing,
                                cropBitmap
                        ));
                        coveredMissingCodes.add(nearestCode);
                    }
                }
            }
            // Counts left without a code become missing_code regions centred on the count.
            for (Observation count : counts) {
                if (usedCounts.contains(count) || result.size() >= MAX_TARGETED_RETRIES) {
                    continue;
                }
                addTargetRegion(result, makeCenteredTargetRegion(
                        centerX(count.bounds),
                        "missing_code",
                        first,
                        second,
                        fallbackHeight,
                        columnSpacing,
                        cropBitmap
                ));
            }
            for (CodePair pair : matchedPairs) {
                if (result.size() >= MAX_TARGETED_RETRIES) {
                    break;
                }
                // Only when every reading merged into the code lies outside the known range is the
                // pair re-read.
                if (allTextsOutsideKnownRange(pair.code)) {
                    addTargetRegion(result, makeTargetRegion(
                            pair.code,
                            "invalid_code",
                            first,
                            second,
                            dx,
                            fallbackHeight,
                            columnSpacing,
                            cropBitmap
                    ));
                }
            }
            for (Observation code : codes) {
                if (!usedCodes.contains(code) && !coveredMissingCodes.contains(code)) {
                    if (result.size() < MAX_TARGETED_RETRIES) {
                        addTargetRegion(result, makeTargetRegion(
                                code,
                                "missing_count",
                                first,
                                second,
                                dx,
                                fallbackHeight,
                                columnSpacing,
                                cropBitmap
                        ));
                    }
                }
            }
        }
        return result;
    }

    /**
     * True for well-formed codes whose prefix has no table entry or whose number exceeds that
     * prefix's table value. Example: "A27" against table value 26 is true, "K5" is true, text not
     * of code shape is false.
     */
    private static boolean isOutsideKnownRange(String code) {
        final String normalizedCode = code == null ? "" : code.toUpperCase(Locale.US);
        final Matcher matcher = Pattern.compile("^([A-Z]{1,2})([0-9OQDILS]{1,3})$")
                .matcher(normalizedCode);
        if (!matcher.matches()) {
            return false;
        }
        final int maximumNumber = maximumKnownSuffix(matcher.group(1));
        if (maximumNumber <= 0) {
            return true;
        }
        try {
            // Look-alike letters are mapped to digits in the number part only, so "D40" keeps its prefix.
            return Integer.parseInt(matcher.group(2)
                    .replace('O', '0').replace('Q', '0').replace('D', '0')
                    .replace('I', '1').replace('L', '1').replace('S', '5')) > maximumNumber;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    // Highest known number for each code prefix; 0 means the prefix is unknown.
    private static int maximumKnownSuffix(String prefix) {
        switch (prefix) {
            case "A":
                return 26;
            case "B":
                return 32;
            case "C":
                return 29;
            case "D":
                return 26;
            case "E":
                return 24;
            case "F":
                return 25;
            case "G":
                return 21;
            case "H":
                return 23;
            case "M":
                return 15;
            case "P":
                return 23;
            case "Q":
                return 5;
            case "R":
                return 28;
            case "T":
                return 1;
            case "Y":
                return 5;
            case "ZG":
                return 8;
            default:
                return 0;
        }
    }

    /**
     * False for counts and for observations with no readings; otherwise one in-range reading is
     * enough to keep the code.
     */
    private static boolean allTextsOutsideKnownRange(Observation observation) {
        if (!observation.isCode || observation.sourceTexts.isEmpty()) {
            return false;
        }
        for (String rawText : observation.sourceTexts) {
            if (!isOutsideKnownRange(rawText)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Within rows holding at least three codes and counts, pairs each code with the next count to
     * its right, then predicts a code position for each unpaired count and adds a
     * missing_inline_code region there if no code is close.
     */
    private static void findInlineMissingCodeRegions(
            List<Row> rows,
            Bitmap cropBitmap,
            List<TargetRegion> result
    ) {
        for (Row row : rows) {
            if (result.size() >= MAX_TARGETED_RETRIES) {
                break;
            }
            final List<Observation> codes = filterObservations(row, true);
            final List<Observation> counts = filterObservations(row, false);
            // Rows are skipped once the result list reaches the cap, before any pairing is done.
            if (codes.size() < 3 || counts.size() < 3) {
                continue;
            }
            final float height = Math.max(1f, row.medianHeight);
            final List<CodePair> pairs = new ArrayList<>();
            final Set<Observation> usedCounts = new HashSet<>();
            for (Observation code : codes) {
                Observation nearest = null;
                float nearestGap = Float.POSITIVE_INFINITY;
                for (Observation count : counts) {
                    if (usedCounts.contains(count)) {
                        continue;
                    }
                    if (Math.abs(centerY(code.bounds) - centerY(count.bounds)) > height * 0.8f) {
                        continue;
                    }
                    if (centerX(count.bounds) <= centerX(code.bounds)) {
                        continue;
                    }
                    // The count may overlap the code by a quarter height or sit up to seven
                    // heights to its right.
                    final float gap = count.bounds.left - code.bounds.right;
                    if (gap < -height * 0.25f || gap > height * 7f) {
                        continue;
                    }
                    // A count that lies beyond another code further right belongs to that code, so
                    // it is not taken here.
                    final boolean crossesCodeColumn = codes.stream().anyMatch(other ->
                            other != code
                                    && centerX(other.bounds) > centerX(code.bounds)
                                    && other.bounds.left < count.bounds.left - height * 0.25f
                    );
                    if (!crossesCodeColumn && gap < nearestGap) {
                        nearest = count;
                        nearestGap = gap;
                    }
                }
                if (nearest != null) {
                    usedCounts.add(nearest);
                    pairs.add(new CodePair(code, nearest, centerX(nearest.bounds) - centerX(code.bounds)));
                }
            }
            // Fewer than three pairs give no reliable offset, so the row is left alone.
            if (pairs.size() < 3) {
                continue;
            }

            final List<Float> dxValues = new ArrayList<>();
            for (CodePair pair : pairs) {
                dxValues.add(pair.distance);
            }
            final float dx = medianFloat(dxValues);
            final float columnSpacing = medianColumnSpacing(codes);
            final List<Float> codeWidths = new ArrayList<>();
            for (Observation code : codes) {
                codeWidths.add((float) code.bounds.width());
            }
            final int slotWidth = Math.max(1, Math.round(medianFloat(codeWidths)));
            final float minimumCodeCenter = centerX(codes.get(0).bounds);
            final float maximumCodeCenter = centerX(codes.get(codes.size() - 1).bounds);

            for (Observation count : counts) {
                if (usedCounts.contains(count)) {
                    continue;
                }
                if (result.size() >= MAX_TARGETED_RETRIES) {
                    break;
                }
                // Example: median offset 60 and a count centred at 500 predict a code at 440; with
                // codes from 100 to 380 spaced 100, the allowed range is 70 to 460.
                final float predictedCodeCenter = centerX(count.bounds) - dx;
                if (predictedCodeCenter < minimumCodeCenter - columnSpacing * 0.3f
                        || predictedCodeCenter > maximumCodeCenter + columnSpacing * 0.8f) {
                    continue;
                }
                // Skips the slot when an OCR code lies within two row heights or 28 % of the
                // spacing of the prediction.
                final boolean coveredByOcrCode = codes.stream().anyMatch(code ->
                        Math.abs(centerX(code.bounds) - predictedCodeCenter)
                                <= Math.max(height * 2f, columnSpacing * 0.28f)
                );
                if (coveredByOcrCode) {
                    continue;
                }
                // Example: row height 20 gives 60 px left of the predicted centre, 30 px past the
                // count's right edge and 50 px above and below the row centre.
                final int horizontalPadding = Math.round(Math.max(12f, height * 1.5f));
                final int codeHalfWidth = Math.round(Math.max(24f, height * 3f));
                final int left = clamp(
                        Math.round(predictedCodeCenter) - codeHalfWidth,
                        0,
                        cropBitmap.getWidth() - 1
                );
                final int right = clamp(
                        count.bounds.right + horizontalPadding,
                        left + 1,
                        cropBitmap.getWidth()
                );
                final int verticalPadding = Math.round(Math.max(20f, height * 2.5f));
                final int top = clamp(
                        Math.round(row.medianCenterY) - verticalPadding,
                        0,
                        cropBitmap.getHeight() - 1
                );
                final int bottom = clamp(
                        Math.round(row.medianCenterY) + verticalPadding,
                        top + 1,
                        cropBitmap.getHeight()
                );
                // The anchor box uses the median code width and the row height at the predicted
                // centre, and keeps the count's text as linkedCount.
                addTargetRegion(result, new TargetRegion(
                        "slot",
                        "missing_inline_code",
                        new Rect(left, top, right, bottom),
                        new Rect(
                                Math.round(predictedCodeCenter) - slotWidth / 2,
                                Math.round(row.medianCenterY - height / 2f),
                                Math.round(predictedCodeCenter) + Math.max(1, slotWidth / 2),
                                Math.round(row.medianCenterY + height / 2f)
                        ),
                        count.text
                ));
            }
        }
    }

    /**
     * Returns the row's codes or counts sorted left to right; the row itself is not reordered.
     */
    private static List<Observation> filterObservations(Row row, boolean code) {
        final List<Observation> result = new ArrayList<>();
        for (Observation observation : row.observations) {
            if (observation.isCode == code) {
                result.add(observation);
            }
        }
        Collections.sort(result, Comparator.comparingDouble(value -> centerX(value.bounds)));
        return result;
    }

    /**
     * Median horizontal step between neighbouring codes, never below 72 px, which also covers
     * lists with fewer than two codes.
     */
    private static float medianColumnSpacing(List<Observation> codes) {
        final List<Float> gaps = new ArrayList<>();
        for (int index = 1; index < codes.size(); index++) {
            gaps.add(centerX(codes.get(index).bounds) - centerX(codes.get(index - 1).bounds));
        }
        return Math.max(72f, medianFloat(gaps));
    }

    /**
     * Zero for an empty list; an even number of values averages the two middle ones.
     */
    private static float medianFloat(List<Float> values) {
        if (values.isEmpty()) {
            return 0f;
        }
        final List<Float> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        final int middle = sorted.size() / 2;
        return sorted.size() % 2 == 0
                ? (sorted.get(middle - 1) + sorted.get(middle)) / 2f
                : sorted.get(middle);
    }

    /**
     * Tiles only crops at least 1280 px wide and at least eight times wider than tall; others get
     * an empty list.
     */
    private static List<TargetRegion> findWideTileRegions(Bitmap cropBitmap) {
        final List<TargetRegion> result = new ArrayList<>();
        if (cropBitmap == null
                || cropBitmap.getWidth() < WIDE_TILE_WIDTH * 2
                || cropBitmap.getWidth() < cropBitmap.getHeight() * 8) {
            return result;
        }
        int left = 0;
        int index = 0;
        // Tiles always span the full crop height and end at the right edge.
        while (left < cropBitmap.getWidth()) {
            int right = Math.min(cropBitmap.getWidth(), left + WIDE_TILE_WIDTH);
            // A last tile narrower than 320 px becomes a full-width tile aligned to the right edge.
            // Example: width 1300 gives tiles at 0, 544, then 660 instead of a 212 px sliver at
            // 1088.
            if (right - left < WIDE_TILE_WIDTH / 2 && !result.isEmpty()) {
                left = Math.max(0, cropBitmap.getWidth() - WIDE_TILE_WIDTH);
            }
            result.add(new TargetRegion(
                    "tile_" + index,
                    "wide_tile",
                    new Rect(left, 0, right, cropBitmap.getHeight())
            ));
            if (right >= cropBitmap.getWidth()) {
                break;
            }
            left += WIDE_TILE_WIDTH - WIDE_TILE_OVERLAP;
            index += 1;
        }
        return result;
    }

    /**
     * Builds a slot centred at the code centre plus dx, spanning from above the code row to below
     * the count row. Example: spacing 100 gives a half width of 46; first row centre 50 and height
     * 20 give top 20.
     */
    private static TargetRegion makeTargetRegion(
            Observation code,
            String reason,
            Row firstRow,
            Row secondRow,
            float dx,
            float fallbackHeight,
            float columnSpacing,
            Bitmap cropBitmap
    ) {
        final float predictedX = centerX(code.bounds) + dx;
        final int slotHalfWidth = Math.round(Math.max(
                36f,
                Math.min(72f, columnSpacing * 0.46f)
        ));
        final int left = clamp(
                Math.round(predictedX) - slotHalfWidth,
                0,
                cropBitmap.getWidth() - 1
        );
        final int right = clamp(
                Math.round(predictedX) + slotHalfWidth,
                left + 1,
                cropBitmap.getWidth()
        );
        final int top = clamp(
                Math.round(firstRow.medianCenterY - Math.max(
                        firstRow.medianHeight * 1.5f,
                        28f
                )),
                0,
                cropBitmap.getHeight() - 1
        );
        final int bottom = clamp(
                Math.round(secondRow.medianCenterY + Math.max(
                        fallbackHeight * 1.7f,
                        30f
                )),
                top + 1,
                cropBitmap.getHeight()
        );
        return new TargetRegion(
                code.text,
                reason,
                new Rect(left, top, right, bottom)
        );
    }

    /**
     * Builds a slot around the count row only, centred at the predicted x. Example: fallback width
     * 20 and spacing 100 give max(27, 28) = 28 px half width.
     */
    private static TargetRegion makeCountOnlyTargetRegion(
            String code,
            float predictedX,
            Row secondRow,
            float fallbackWidth,
            float fallbackHeight,
            float columnSpacing,
            Bitmap cropBitmap
    ) {
        final int slotHalfWidth = Math.round(Math.max(18f, Math.min(
                46f,
                Math.max(fallbackWidth * 1.35f, columnSpacing * 0.28f)
        )));
        final int slotHalfHeight = Math.round(Math.max(
                14f,
                fallbackHeight * 1.15f
        ));
        final int left = clamp(
                Math.round(predictedX) - slotHalfWidth,
                0,
                cropBitmap.getWidth() - 1
        );
        final int right = clamp(
                Math.round(predictedX) + slotHalfWidth,
                left + 1,
                cropBitmap.getWidth()
        );
        final int top = clamp(
                Math.round(secondRow.medianCenterY) - slotHalfHeight,
                0,
                cropBitmap.getHeight() - 1
        );
        final int bottom = clamp(
                Math.round(secondRow.medianCenterY) + slotHalfHeight,
                top + 1,
                cropBitmap.getHeight()
        );
        return new TargetRegion(
                code,
                "missing_count",
                new Rect(left, top, right, bottom)
        );
    }

    /**
     * Same span as makeTargetRegion, but centred on a given x and labelled "slot" since no code
     * text is known.
     */
    private static TargetRegion makeCenteredTargetRegion(
            float predictedX,
            String reason,
            Row firstRow,
            Row secondRow,
            float fallbackHeight,
            float columnSpacing,
            Bitmap cropBitmap
    ) {
        final int slotHalfWidth = Math.round(Math.max(
                36f,
                Math.min(72f, columnSpacing * 0.46f)
        ));
        final int left = clamp(
                Math.round(predictedX) - slotHalfWidth,
                0,
                cropBitmap.getWidth() - 1
        );
        final int right = clamp(
                Math.round(predictedX) + slotHalfWidth,
                left + 1,
                cropBitmap.getWidth()
        );
        final int top = clamp(
                Math.round(firstRow.medianCenterY - Math.max(
                        firstRow.medianHeight * 1.5f,
                        28f
                )),
                0,
                cropBitmap.getHeight() - 1
        );
        final int bottom = clamp(
                Math.round(secondRow.medianCenterY + Math.max(
                        fallbackHeight * 1.7f,
                        30f
                )),
                top + 1,
                cropBitmap.getHeight()
        );
        return new TargetRegion("slot", reason, new Rect(left, top, right, bottom));
    }
}
