/*
 * Decodes a rectangular area through a BitmapRegionDecoder with its left and top edges moved to
 * even coordinates, then trims the result back to the requested area. With sampling, the aligned
 * decode is redrawn, scaled and offset, into a new ARGB_8888 bitmap; otherwise it is size-checked
 * and cropped. The intermediate decode is recycled unless it is itself the returned bitmap.
 */
package com.cocos.game.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

abstract class BitmapRegionUtils {

    /**
     * Returns null when the decoder yields nothing; with inSampleSize above 1 the result is scaled
     * down rather than the requested size.
     */
    static Bitmap decodeRegion(
            final BitmapRegionDecoder decoder,
            final Rect requestedRegion,
            final BitmapFactory.Options options
    ) {
        // Round the region's left and top edges down to even coordinates before decoding.
        final Rect alignedRegion = new Rect(
                requestedRegion.left & ~1,
                requestedRegion.top & ~1,
                requestedRegion.right,
                requestedRegion.bottom
        );
        final Bitmap alignedBitmap = decoder.decodeRegion(alignedRegion, options);
        if (alignedBitmap == null) {
            return null;
        }

        Bitmap adjustedBitmap = null;
        try {
            if (options.inSampleSize > 1) {
                if (alignedRegion.equals(requestedRegion)) {
                    adjustedBitmap = alignedBitmap;
                } else {
                    // Draw the sampled aligned decode shifted and scaled so that only the requested region remains.
                    final int outputWidth = Math.max(1, Math.round(
                            (float) (alignedBitmap.getWidth() * requestedRegion.width()) / alignedRegion.width()
                    ));
                    final int outputHeight = Math.max(1, Math.round(
                            (float) (alignedBitmap.getHeight() * requestedRegion.height()) / alignedRegion.height()
                    ));
                    adjustedBitmap = Bitmap.createBitmap(
                            outputWidth,
                            outputHeight,
                            Bitmap.Config.ARGB_8888
                    );
                    // Example: requested left 5 and width 100, aligned left 4 and width 101; a
                    // 51-pixel-wide sampled decode gives outputWidth round(51*100/101)=50, and the
                    // destination rect starts at (4-5)*0.5=-0.5, so the extra aligned column falls
                    // just left of the canvas.
                    new Canvas(adjustedBitmap).drawBitmap(
                            alignedBitmap,
                            null,
                            new RectF(
                                    (alignedRegion.left - requestedRegion.left) * ((float) outputWidth / requestedRegion.width()),
                                    (alignedRegion.top - requestedRegion.top) * ((float) outputHeight / requestedRegion.height()),
                                    (alignedRegion.right - requestedRegion.left) * ((float) outputWidth / requestedRegion.width()),
                                    (alignedRegion.bottom - requestedRegion.top) * ((float) outputHeight / requestedRegion.height())
                            ),
                            new Paint(Paint.FILTER_BITMAP_FLAG)
                    );
                }
            } else {
                // The crop below uses unscaled pixel offsets, so at full resolution a decode that
                // does not match the aligned region exactly is reported instead.
                if (alignedBitmap.getWidth() != alignedRegion.width()
                        || alignedBitmap.getHeight() != alignedRegion.height()) {
                    throw new IllegalStateException("IMAGE_REGION_SIZE: expected "
                            + alignedRegion.width() + "x" + alignedRegion.height()
                            + ", decoded " + alignedBitmap.getWidth() + "x" + alignedBitmap.getHeight());
                }
                // Offsets are at most 1 per axis. Bitmap.createBitmap may return the source itself
                // for a whole-bitmap subset, which the identity checks below allow for.
                adjustedBitmap = Bitmap.createBitmap(
                        alignedBitmap,
                        requestedRegion.left - alignedRegion.left,
                        requestedRegion.top - alignedRegion.top,
                        requestedRegion.width(),
                        requestedRegion.height()
                );
            }
            return adjustedBitmap;
        } catch (final RuntimeException | Error error) {
            if (adjustedBitmap != null && adjustedBitmap != alignedBitmap) {
                adjustedBitmap.recycle();
            }
            throw error;
        } finally {
            // Frees the aligned decode on every path unless it is the bitmap being returned; the
            // catch above frees a separate output.
            if (adjustedBitmap != alignedBitmap) {
                alignedBitmap.recycle();
            }
        }
    }
}
