/*
 * Hides orientation changes behind a full-screen ImageView showing a downscaled PixelCopy snapshot
 * of the game surface. requestOrientation captures the snapshot and shows the cover, then applies
 * the orientation a frame later. onSurfaceChanged removes the cover two frames after the surface
 * reports the target shape, and a 4-second timeout removes it otherwise. Each asynchronous step
 * captures the generation counter and does nothing once reset or a newer request has incremented
 * it.
 */
package com.cocos.game.utils;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cocos.lib.CocosActivity;

final class OrientationCover {
    private static final String TAG = "PadRotation";
    private static final long COVER_TIMEOUT_MS = 4000L;
    private static final float MAX_SNAPSHOT_SIZE = 1000.0f;
    private static final int SPLASH_BACKGROUND_COLOR = Color.rgb(254, 248, 234);

    private final CocosActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageView cover;
    private Bitmap snapshot;
    private boolean landscape;
    private Runnable timeoutTask;
    /**
     * Incremented by each new covered request and by reset; pending callbacks compare it with the
     * value they captured.
     */
    private int generation;
    /**
     * UNSPECIFIED (-1) means no orientation is pending.
     */
    private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    OrientationCover(final CocosActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing if a cover exists; snapshot may be null, leaving only the background color.
     * Being clickable, the cover takes touches meant for views beneath it.
     */
    private void showCover() {
        if (cover != null) {
            return;
        }
        final ViewGroup content = activity.findViewById(android.R.id.content);
        cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setBackgroundColor(SPLASH_BACKGROUND_COLOR);
        cover.setImageBitmap(snapshot);
        cover.setClickable(true);
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cover.setElevation(1000.0f);
        content.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cover.bringToFront();
    }

    /**
     * Ends any cover cycle: the generation bump turns every queued presentation, timeout and frame
     * callback into a no-op.
     */
    void reset() {
        ++generation;
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (cover != null) {
            if (cover.getParent() instanceof ViewGroup) {
                ((ViewGroup) cover.getParent()).removeView(cover);
            }
            cover.setImageDrawable(null);
            cover = null;
        }
        snapshot = null;
    }

    void onSurfaceChanged(final int width, final int height) {
        // Acts only for a size matching the target, e.g. 1920x1080 when landscape is true, and
        // only once the surface view itself has that size.
        if (cover != null && landscape == width > height) {
            final View surface = activity.getSurfaceView();
            if (surface != null && surface.getWidth() == width && surface.getHeight() == height) {
                final int expectedGeneration = generation;
                cover.postOnAnimation(() -> {
                    if (expectedGeneration != generation || cover == null) {
                        return;
                    }
                    // The nested post keeps the cover up for a second frame before removal.
                    cover.postOnAnimation(() -> {
                        if (expectedGeneration == generation) {
                            Log.d(TAG, "resized frame ready " + width + "x" + height);
                            reset();
                        }
                    });
                });
            }
        }
    }

    boolean hasPendingOrientation() {
        return requestedOrientation >= 0;
    }

    void requestOrientation(final int orientation) {
        // Only a covered request still pending makes the same request redundant.
        if (requestedOrientation == orientation && hasPendingOrientation()) {
            return;
        }
        final ViewGroup content = activity.findViewById(android.R.id.content);
        if (content != null) {
            for (int i = 0; i < content.getChildCount(); ++i) {
                final View child = content.getChildAt(i);
                // While content holds a shown StartupCoverView with nonzero alpha, any pending
                // cycle is cancelled and the orientation applied directly.
                if (child instanceof StartupCoverView && child.isShown() && child.getAlpha() > 0.0f) {
                    reset();
                    activity.setRequestedOrientation(orientation);
                    return;
                }
            }
        }
        final boolean targetLandscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        final SurfaceView surface = activity.getSurfaceView();
        // Applies directly when the surface has no size yet, or when nothing is covered or pending
        // and the surface already has the target's shape.
        if (surface == null || surface.getWidth() <= 0 || surface.getHeight() <= 0
            || cover == null && requestedOrientation < 0 && targetLandscape == surface.getWidth() > surface.getHeight()) {
            activity.setRequestedOrientation(orientation);
            return;
        }

        // The new generation disowns callbacks from any earlier request; a cover already showing
        // stays and keeps its snapshot.
        final int expectedGeneration = ++generation;
        requestedOrientation = orientation;
        landscape = targetLandscape;
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
        }

        // E.g. a 2000x1200 surface gives scale 0.5 and a 1000x600 snapshot; surfaces up to 1000
        // pixels are copied at full size.
        final float scale = Math.min(1.0f, MAX_SNAPSHOT_SIZE / Math.max(surface.getWidth(), surface.getHeight()));
        final Bitmap bitmap = cover == null ? Bitmap.createBitmap(
            Math.max(1, Math.round(surface.getWidth() * scale)),
            Math.max(1, Math.round(surface.getHeight() * scale)),
            Bitmap.Config.ARGB_8888) : null;
        // present can be reached from the PixelCopy callback or the 150 ms fallback; the flag lets
        // only the first one act.
        final boolean[] presented = {false};
        final Runnable present = () -> {
            if (expectedGeneration != generation || presented[0]) {
                return;
            }
            presented[0] = true;
            showCover();
            // The orientation is deferred to the cover's next animation frame, after the cover has
            // been added.
            cover.postOnAnimation(() -> {
                if (expectedGeneration != generation) {
                    return;
                }
                activity.setRequestedOrientation(orientation);
                Log.d(TAG, "cover presented; awaiting frame " + orientation);
            });
            timeoutTask = () -> {
                if (expectedGeneration == generation) {
                    reset();
                }
            };
            mainHandler.postDelayed(timeoutTask, COVER_TIMEOUT_MS);
        };

        if (bitmap == null) {
            present.run();
            return;
        }

        try {
            PixelCopy.request(surface, bitmap, result -> {
                // A copy arriving after the fallback has already presented, or after a newer
                // generation, is discarded and its bitmap recycled.
                if (expectedGeneration != generation || presented[0]) {
                    bitmap.recycle();
                    return;
                }
                if (result == PixelCopy.SUCCESS) {
                    snapshot = bitmap;
                } else {
                    bitmap.recycle();
                }
                present.run();
            }, mainHandler);
            mainHandler.postDelayed(present, 150L);
        } catch (final IllegalArgumentException error) {
            bitmap.recycle();
            present.run();
        }
    }
}
