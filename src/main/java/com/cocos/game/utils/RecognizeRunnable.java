/*
 * Defers one call to XhsLegendTextRecognizer.runTargetedRetriesFrom: the constructor stores its
 * twelve arguments and run passes them back unchanged. The token array, seen set, bitmap and
 * counter arrays are held by reference, so whatever that call changes in them is visible to the
 * code that built this object.
 */
package com.cocos.game.utils;

import android.graphics.Bitmap;

import com.google.mlkit.vision.text.TextRecognizer;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Carries every argument of runTargetedRetriesFrom so that call can be handed on and run later
 * as a plain Runnable, once a batch and its fallbacks are done.
 */
public final class RecognizeRunnable implements Runnable {

    public final Bitmap cropBitmap;

    public final JSONArray tokens;

    public final Set seen;

    public final int index;

    public final List targets;

    public final Runnable onComplete;

    public final TextRecognizer recognizer;

    public final XhsLegendTextRecognizer.TargetBatch batch;

    public final boolean allowIndividualFallback;

    public final int[] ocrCallCount;

    public final int[] skippedOcrCallCount;

    public final String requestId;

    /**
     * Parameters follow the order of runTargetedRetriesFrom, not the field declaration order,
     * which matters when adding or reordering arguments.
     */
    public RecognizeRunnable(TextRecognizer recognizer, List targets, int index, XhsLegendTextRecognizer.TargetBatch batch, Bitmap cropBitmap, JSONArray tokens, Set seen, String requestId, int[] ocrCallCount, int[] skippedOcrCallCount, boolean allowIndividualFallback, Runnable onComplete) {
        this.recognizer = recognizer;
        this.targets = targets;
        this.index = index;
        this.batch = batch;
        this.cropBitmap = cropBitmap;
        this.tokens = tokens;
        this.seen = seen;
        this.requestId = requestId;
        this.ocrCallCount = ocrCallCount;
        this.skippedOcrCallCount = skippedOcrCallCount;
        this.allowIndividualFallback = allowIndividualFallback;
        this.onComplete = onComplete;
    }

    @Override
    public final void run() {
        XhsLegendTextRecognizer.runTargetedRetriesFrom(this.recognizer, this.targets, this.index, this.batch, this.cropBitmap, this.tokens, this.seen, this.requestId, this.ocrCallCount, this.skippedOcrCallCount, this.allowIndividualFallback, this.onComplete);
    }
}
