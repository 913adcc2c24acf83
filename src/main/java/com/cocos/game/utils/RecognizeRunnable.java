package com.cocos.game.utils;

import android.graphics.Bitmap;

import com.google.mlkit.vision.text.TextRecognizer;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Carries every argument of runTargetedRetriesFrom so that call can be queued and run later on
 * another thread as a plain Runnable.
 */
public final class RecognizeRunnable implements Runnable {

    public final Bitmap bitmap;

    public final JSONArray results;

    public final Set keywords;

    public final int maxSide;

    public final List textBlocks;

    public final Runnable onDone;

    public final TextRecognizer recognizer;

    public final XhsLegendTextRecognizer.TargetBatch callback;

    public final boolean enabled;

    public final int[] boundsX;

    public final int[] boundsY;

    public final String language;

    public RecognizeRunnable(TextRecognizer recognizer, List textBlocks, int maxSide, XhsLegendTextRecognizer.TargetBatch callback, Bitmap bitmap, JSONArray results, Set keywords, String language, int[] boundsX, int[] boundsY, boolean enabled, Runnable onDone) {
        this.recognizer = recognizer;
        this.textBlocks = textBlocks;
        this.maxSide = maxSide;
        this.callback = callback;
        this.bitmap = bitmap;
        this.results = results;
        this.keywords = keywords;
        this.language = language;
        this.boundsX = boundsX;
        this.boundsY = boundsY;
        this.enabled = enabled;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // All captured fields are passed through unchanged, in the order that method expects.
        XhsLegendTextRecognizer.runTargetedRetriesFrom(this.recognizer, this.textBlocks, this.maxSide, this.callback, this.bitmap, this.results, this.keywords, this.language, this.boundsX, this.boundsY, this.enabled, this.onDone);
    }
}
