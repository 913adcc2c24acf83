/*
 * Draws regions of a large image for a review view in one of two modes, chosen at construction.
 * When the union of all cell rectangles has at most 32M pixels, the area is decoded up front into
 * 2048-pixel pages, and draw only scales the overlapping pages. Otherwise draw shows small
 * thumbnails cut from detail blocks aligned to a 512-pixel grid. Missing blocks are queued by draw
 * and decoded one at a time on the executor when refresh calls scheduleNextTile. Each result is
 * applied on the main looper, which then runs onTilesReady so the owner can redraw.
 */
package com.cocos.game.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

final class ReviewTileCache {
    int loadedCount;
    private final ImageRegionDecoder source;
    private final Executor executor;
    private final Runnable onTilesReady;
    private final Rect bounds;
    private static final int DETAIL_SIZE = 512, PAGE_SIZE = 2048;
    private static final long MAX_BOUNDED_PIXELS = 32L * 1024 * 1024;
    private final boolean hasPages;
    private final LinkedHashMap<Rect, Bitmap> pages = new LinkedHashMap<>();
    private final Paint fillPaint = new Paint();
    /**
     * Blocks wanted by draw, keyed by the flattened grid rectangle; insertion order decides which
     * block is decoded next.
     */
    private final LinkedHashMap<String, Rect> pendingRects = new LinkedHashMap<>();
    private final LinkedHashMap<String, Rect> visibleRects = new LinkedHashMap<>();
    /**
     * Strong references to thumbnails of visible regions, so they survive eviction from
     * visibleCache while on screen.
     */
    private final HashMap<String, Bitmap> visibleBitmaps = new HashMap<>();
    /**
     * sizeOf counts bitmap bytes, so this cache holds 6 MiB of thumbnails and detailCache below
     * holds 16 MiB of blocks.
     */
    private final LruCache<String, Bitmap> visibleCache = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Never cleared, so a block that failed once is not requested again for the life of this
     * cache.
     */
    private final HashSet<String> failedKeys = new HashSet<>();
    /**
     * Blocks already sent to the executor since the visible set last changed; an evicted block is
     * not decoded again until refresh sees a new visible set.
     */
    private final HashSet<String> requestedKeys = new HashSet<>();
    private String visibleKeySignature = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> detailCache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private boolean decoding;
    private boolean released;
    final long prepareMillis;

    ReviewTileCache(ImageRegionDecoder source, JSONObject[] cells, Executor executor, Runnable onTilesReady) throws JSONException {
        long started = SystemClock.elapsedRealtime();
        this.source = source;
        this.executor = executor;
        this.onTilesReady = onTilesReady;
        // Starts inverted and therefore empty, so union copies the first non-empty cell rectangle
        // and later ones extend it; with no usable cells it stays empty and construction fails.
        bounds = new Rect(source.width, source.height, 0, 0);
        for (JSONObject cell : cells) bounds.union(parseRect(cell));
        if (bounds.isEmpty()) throw new IllegalArgumentException("REVIEW_IMAGE_EMPTY");
        // Long arithmetic keeps width times height from overflowing. Example: a 4000 by 6000 area
        // is 24M pixels and becomes a 2 by 3 grid of pages, the last column 1952 wide and the last
        // row 1904 high.
        if ((long) bounds.width() * bounds.height() <= MAX_BOUNDED_PIXELS) {
            try {
                for (int y = bounds.top; y < bounds.bottom; y += PAGE_SIZE) {
                    for (int x = bounds.left; x < bounds.right; x += PAGE_SIZE) {
                        Rect rect = new Rect(x, y, Math.min(x + PAGE_SIZE, bounds.right), Math.min(y + PAGE_SIZE, bounds.bottom));
                        Bitmap page = source.decodeRegionLarge(rect, 0);
                        if (page.getWidth() != rect.width() || page.getHeight() != rect.height()) {
                            page.recycle();
                            throw new IllegalStateException("REVIEW_PAGE_SIZE");
                        }
                        pages.put(rect, page);
                    }
                }
            } catch (Exception | OutOfMemoryError error) {
                for (Bitmap page : pages.values()) page.recycle();
                pages.clear();
                Log.w("XhsReview", "page preparation unavailable; using sharp tiles", error);
            }
        }
        hasPages = !pages.isEmpty();
        fillPaint.setColor(0xfff1f4f9);
        prepareMillis = SystemClock.elapsedRealtime() - started;
    }

    /**
     * Snaps a small rectangle to the grid cell holding its top-left corner, stretched if it
     * crosses the cell edge and clipped to bounds. With bounds (0,0,2000,2000), (600,100,700,300)
     * gives (512,0,1024,512) and (1000,0,1100,100) gives (512,0,1100,512). Equal results share one
     * detail key and one decoded block.
     */
    private Rect expandToGrid(Rect rect) {
        int x = (rect.left / DETAIL_SIZE) * DETAIL_SIZE;
        int y = (rect.top / DETAIL_SIZE) * DETAIL_SIZE;
        if (rect.width() > DETAIL_SIZE || rect.height() > DETAIL_SIZE) return new Rect(rect);
        return new Rect(Math.max(bounds.left, x), Math.max(bounds.top, y),
                Math.min(bounds.right, Math.max(x + DETAIL_SIZE, rect.right)),
                Math.min(bounds.bottom, Math.max(y + DETAIL_SIZE, rect.bottom)));
    }

    /**
     * bitmap covers sourceRect at any resolution. sourceToBitmap is bitmap pixels per image pixel,
     * and outputScale is view pixels per bitmap pixel. Example: a full-size page at x 2048,
     * drawing image x 2148 to 2248 into a 200-wide view, gives ratio 1, scale 2 and a shift of
     * 200, so bitmap column 100 lands on the view's left edge.
     */
    private static void drawScaledBitmap(Canvas canvas, Bitmap bitmap, Rect sourceRect, Rect destinationImageRect,
                         RectF destinationView, Paint paint) {
        float sourceToBitmapX = bitmap.getWidth() / (float) sourceRect.width();
        float sourceToBitmapY = bitmap.getHeight() / (float) sourceRect.height();
        float outputScaleX = destinationView.width() / (destinationImageRect.width() * sourceToBitmapX);
        float outputScaleY = destinationView.height() / (destinationImageRect.height() * sourceToBitmapY);
        canvas.save();
        canvas.clipRect(destinationView);
        canvas.translate(destinationView.left - (destinationImageRect.left - sourceRect.left) * sourceToBitmapX * outputScaleX,
                destinationView.top - (destinationImageRect.top - sourceRect.top) * sourceToBitmapY * outputScaleY);
        canvas.scale(outputScaleX, outputScaleY);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
    }

    /**
     * Each completion calls this again, so pending blocks drain strictly one at a time while
     * decoding is set.
     */
    private void scheduleNextTile() {
        if (released || decoding) return;
        Rect rect = null;
        String key = null;
        for (Map.Entry<String, Rect> entry : pendingRects.entrySet()) {
            if (detailCache.get(entry.getKey()) != null || failedKeys.contains(entry.getKey())
                    || requestedKeys.contains(entry.getKey())) continue;
            key = entry.getKey();
            rect = entry.getValue();
            break;
        }
        if (key == null) return;
        decoding = true;
        requestedKeys.add(key);
        final Rect targetRect = rect;
        final String targetKey = key;
        executor.execute(() -> {
            Bitmap bitmap;
            try {
                int sample = Math.max(targetRect.width(), targetRect.height()) <= 1024 ? 0 : 256;
                bitmap = source.decodeRegionLarge(targetRect, sample);
            } catch (Exception | OutOfMemoryError error) {
                Log.w("XhsReview", "detail block decode", error);
                bitmap = null;
            }
            Bitmap finalBitmap = bitmap;
            // Results are applied on the main looper; draw and refresh must run on that thread
            // too, because none of the maps is synchronized.
            mainHandler.post(() -> {
                decoding = false;
                if (released) {
                    if (finalBitmap != null) finalBitmap.recycle();
                    return;
                }
                if (finalBitmap == null) failedKeys.add(targetKey);
                else if (pendingRects.containsKey(targetKey)) {
                    detailCache.put(targetKey, finalBitmap);
                    loadedCount++;
                    // Builds thumbnails at once for visible regions that map to this block and
                    // still lack one.
                    for (Map.Entry<String, Rect> item : visibleRects.entrySet()) {
                        if (!visibleBitmaps.containsKey(item.getKey())
                                && expandToGrid(item.getValue()).equals(targetRect))
                            createVisibleTile(item.getKey(), item.getValue(), targetRect, finalBitmap);
                    }
                    onTilesReady.run();
                } else finalBitmap.recycle();
                scheduleNextTile();
            });
        });
    }


    /**
     * Edges are computed in double and truncated: x 10.7 with width 5.6 gives left 10 and right
     * 16. A missing field throws JSONException.
     */
    static Rect parseRect(JSONObject cell) throws JSONException {
        JSONObject value = cell.getJSONObject("rect");
        return new Rect((int) value.getDouble("x"), (int) value.getDouble("y"),
                (int) (value.getDouble("x") + value.getDouble("width")),
                (int) (value.getDouble("y") + value.getDouble("height")));
    }

    private Bitmap createVisibleTile(String key, Rect rect, Rect detailRect, Bitmap detail) {
        try {
            // Caps the longer side at 128 pixels and never enlarges: a 300 by 150 region gives
            // scale 0.4267 and a 128 by 64 tile.
            float tileScale = Math.min(1f, 128f / Math.max(rect.width(), rect.height()));
            Bitmap tile = Bitmap.createBitmap(Math.max(1, Math.round(rect.width() * tileScale)),
                    Math.max(1, Math.round(rect.height() * tileScale)), Bitmap.Config.ARGB_8888);
            drawScaledBitmap(new Canvas(tile), detail, detailRect, rect,
                    new RectF(0, 0, tile.getWidth(), tile.getHeight()), tilePaint);
            visibleBitmaps.put(key, tile);
            visibleCache.put(key, tile);
            return tile;
        } catch (OutOfMemoryError error) {
            Log.w("XhsReview", "visible tile allocation", error);
            return null;
        }
    }

    /**
     * A decode in flight for a dropped key is recycled on arrival; the next draws register their
     * regions again.
     */
    void clearPending() { pendingRects.clear(); visibleRects.clear(); }

    int estimateMemoryBytes() {
        // Tiles held in both visibleBitmaps and visibleCache are counted once, because only map
        // entries whose instance is absent from the LRU snapshot are added.
        int bytes = detailCache.size() + visibleCache.size();
        for (Bitmap page : pages.values()) bytes += page.getByteCount();
        Map<String, Bitmap> lruTiles = visibleCache.snapshot();
        for (Map.Entry<String, Bitmap> tile : visibleBitmaps.entrySet()) {
            if (lruTiles.get(tile.getKey()) != tile.getValue()) bytes += tile.getValue().getByteCount();
        }
        return bytes;
    }

    void release() {
        // Makes draw and scheduleNextTile no-ops and makes an in-flight decode recycle its bitmap
        // when it lands.
        released = true;
        pendingRects.clear();
        visibleRects.clear();
        visibleBitmaps.clear();
        visibleCache.evictAll();
        detailCache.evictAll();
        pages.clear();
    }

    void draw(Canvas canvas, Rect sourceRect, RectF rect, Paint paint) {
        if (released) return;
        if (hasPages) {
            for (Map.Entry<Rect, Bitmap> page : pages.entrySet()) {
                if (Rect.intersects(page.getKey(), sourceRect)) {
                    drawScaledBitmap(canvas, page.getValue(), page.getKey(), sourceRect, rect, paint);
                }
            }
            return;
        }
        canvas.drawRect(rect, fillPaint);
        String key = sourceRect.flattenToString();
        visibleRects.put(key, sourceRect);
        Bitmap tile = visibleBitmaps.get(key);
        if (tile == null) tile = visibleCache.get(key);
        if (tile == null) {
            Rect fixedRect = expandToGrid(sourceRect);
            String detailKey = fixedRect.flattenToString();
            Bitmap detail = detailCache.get(detailKey);
            if (detail != null) tile = createVisibleTile(key, sourceRect, fixedRect, detail);
            // Repeated draws within one grid cell put the same key again, which keeps its original
            // queue position.
            if (tile == null) pendingRects.put(detailKey, fixedRect);
        }
        if (tile != null) {
            visibleBitmaps.put(key, tile);
            canvas.drawBitmap(tile, null, rect, paint);
        }
    }

    void refresh() {
        visibleBitmaps.keySet().retainAll(visibleRects.keySet());
        String signature = visibleRects.keySet().toString();
        // The string form of the key set changes only when the visible set changes, and only then
        // are earlier requests forgotten.
        if (!signature.equals(visibleKeySignature)) {
            visibleKeySignature = signature;
            requestedKeys.clear();
        }
        scheduleNextTile();
    }
}
