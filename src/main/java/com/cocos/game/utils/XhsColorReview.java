/*
 * Shows a full-screen review screen drawn on a canvas on top of an activity, driven by JSON
 * requests that `invoke` dispatches by session id. A begin request registers a `ReviewSession`
 * around a `ReviewState`. Open then decodes the image on a single background thread, restores
 * saved assignments and adds a `ReviewView` to the decor view. Later requests patch state, drain
 * the numbered event queue, page through frozen results or close the session. Touch edits in the
 * view flow into `ReviewState`, then into the session's event queue and an atomically written
 * assignments file. Begin must come before open, cells can be appended only before open, and
 * results can be read only after a confirmed next freezes the session.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AtomicFile;
import android.util.Log;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cocos.game.utils.ReviewState.ReviewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class XhsColorReview {

  /**
   * One background thread shared by every session. Image decoding, tile loads, file writes, file
   * deletes and decoder closes all run here one at a time, in the order they were submitted. So a
   * decoder close queued by `close()` runs after any tile decode that was queued earlier.
   */
  private static final ExecutorService IO =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "XhsReviewImages"));

  /**
   * Open sessions keyed by the request id. Begin refuses a duplicate id or a third session, and
   * `ReviewSession.close` removes its own entry.
   */
  private static final java.util.HashMap<String, ReviewSession> SESSIONS =
      new java.util.HashMap<>();

  /** Lets an open, visible review consume the back press; returns true when it did. */
  public static boolean back(Activity activity) {
    // Iterates over a copy of the values, so the loop is not tied to the live map.
    for (ReviewSession session : new java.util.ArrayList<>(SESSIONS.values())) {
      // Only an attached and visible view takes the press. A view hidden by a visibility request
      // lets the back press pass through.
      if (session.activity == activity && session.view != null
          && session.view.getVisibility() == View.VISIBLE) {
        session.view.onBack();
        return true;
      }
    }
    return false;
  }

  /** Closes every session opened by the given activity. */
  static void closeActivity(Activity activity) {
    // The copy is required here, because `session.close()` removes the entry from `SESSIONS` while
    // the loop is still running.
    for (ReviewSession session : new java.util.ArrayList<>(SESSIONS.values())) {
      if (session.activity == activity) {
        session.close();
      }
    }
  }

  /**
   * Runs one request. Validation failures on the calling thread are thrown. Other failures and
   * results go to the callback. Open returns at once and answers the callback later on the UI
   * thread: after the first drawn frame, on cancel or failure, or after the first-frame timeout.
   */
  static void invoke(Activity activity, String channel, JSONObject request,
      BooleanSupplier cancelled, ResultCallback callback) throws Exception {
    String id = request.getString("id");
    // The action is the channel with its first 11 and last 3 characters removed. For example, a
    // channel 18 characters long yields `substring(11, 15)`, a 4-character action such as "open".
    // A channel shorter than 14 characters makes `substring` throw.
    String action = channel.substring(11, channel.length() - 3);
    if (action.equals("begin")) {
      // At most two sessions can exist at once, and this is checked before the input is parsed.
      if (SESSIONS.containsKey(id) || SESSIONS.size() >= 2) {
        throw new IllegalStateException("REVIEW_BUSY");
      }
      JSONObject input = request.getJSONObject("input");
      // The session later removes itself from `SESSIONS` by the id taken from the input. The two
      // ids must match, or the map entry under the request id would never be removed.
      if (!id.equals(input.getString("id"))) {
        throw new IllegalArgumentException("SESSION_MISMATCH");
      }
      SESSIONS.put(id, new ReviewSession(activity, input));
      callback.onResult(new JSONObject().put("begun", true), null);
      return;
    }
    ReviewSession session = SESSIONS.get(id);
    if (session == null) {
      // A close for an unknown id still succeeds, so repeating a close after the session has
      // already removed itself is harmless.
      if (action.equals("close")) {
        callback.onResult(new JSONObject().put("closed", true), null);
        return;
      }
      throw new IllegalStateException("REVIEW_NOT_FOUND");
    }
    // Every request after begin must come from the same activity that began the session.
    if (session.activity != activity) {
      throw new IllegalStateException("ACTIVITY_MISMATCH");
    }
    JSONObject result = new JSONObject();
    switch (action) {
      case "open":
        // A session opens at most once. A second open, even one that comes while the first is still
        // decoding, is rejected rather than stacking overlays.
        if (session.openRequested) throw new IllegalStateException("REVIEW_OPEN");
        session.openRequested = true;
        // `prepare` runs on the calling thread, before the background task reads `state.cells` and
        // `state.input`.
        session.state.prepare();
        IO.execute(() -> {
          ImageRegionDecoder decoder = null;
          try {
            // Every cell rectangle must lie inside the decoded image. A single cell outside it
            // fails the whole open through the outer catch. For example, x 900 plus width 200 on a
            // 1024-wide image gives 1100, which is more than 1024 and throws
            // `REVIEW_IMAGE_BOUNDS`.
            decoder = new ImageRegionDecoder(activity, session.state.input.getString("imageUri"));
            for (JSONObject cell : session.state.cells) {
              JSONObject rect = cell.getJSONObject("rect");
              if (rect.getDouble("x") + rect.getDouble("width") > decoder.width
                  || rect.getDouble("y") + rect.getDouble("height") > decoder.height) {
                throw new IOException("REVIEW_IMAGE_BOUNDS");
              }
            }
            // The saved-review file is keyed on the crop rectangle, the cell count and the width,
            // passed through the decoder's computeDigest. A change to any of them gives a different
            // file, so assignments are never restored onto a different grid.
            String key = decoder.computeDigest((session.state.input.getJSONObject("cropRect") + ":" +
                session.state.cells.length + ":" + session.state.input.getInt("width"))
                .getBytes("UTF-8"));
            // The store directory sits under the app's files directory and is created on first
            // use. If it is missing and cannot be created, the open fails.
            File dir = new File(activity.getFilesDir(), "xhs-review-v1");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("REVIEW_STORE");
            File file = new File(dir, key + ".json");
            org.json.JSONArray saved = null;
            // A saved file that is unreadable or malformed is logged and ignored. A file whose
            // schema is not 1 is skipped silently. In both cases the open continues with no
            // restored assignments.
            try {
              AtomicFile atomic = new AtomicFile(file);
              if (file.exists()) {
                JSONObject json = new JSONObject(new String(atomic.readFully(), "UTF-8"));
                if (json.getInt("schema") == 1) saved = json.getJSONArray("assignments");
              }
            } catch (Exception e) {
              Log.w("XhsReview", "ignored invalid saved review", e);
            }
            ReviewTileCache tiles = null;
            // Any failure building the shared tile cache, OutOfMemoryError included, leaves
            // `tiles` null. `drawCell` then falls back to decoding one tile per cell through
            // `loadTile`. The cache's callback redraws on the next animation frame only while the
            // session is open and has a view.
            try {
              tiles = new ReviewTileCache(decoder, session.state.cells, IO, () -> {
                if (!session.closed && session.view != null) session.view.postInvalidateOnAnimation();
              });
            } catch (Exception | OutOfMemoryError e) {
              Log.w("XhsReview", "shared image unavailable; using legacy thumbnails", e);
            }
            // Effectively final copies, so the UI-thread lambda can capture them.
            ImageRegionDecoder owned = decoder;
            File stagedFile = file;
            org.json.JSONArray stagedAssignments = saved;
            final ReviewTileCache activeTiles = tiles;
            activity.runOnUiThread(() -> {
              try {
                // During decoding the session may have been closed, the caller may have cancelled,
                // or the activity may be finishing. The decoder and cache are then released here
                // directly. `session.source` is still null at this point, so `session.close()`
                // does not close the decoder a second time.
                if (session.closed || cancelled.getAsBoolean() || activity.isFinishing()) {
                  if (activeTiles != null) activeTiles.release();
                  owned.close();
                  session.close();
                  callback.onResult(null, new IllegalStateException("CANCELLED"));
                  return;
                }
                // From here on the session owns the decoder, file and cache, and `close()`
                // releases them.
                session.source = owned;
                session.file = stagedFile;
                session.imageCache = activeTiles;
                // Restored assignments are also queued as change events, so the request side
                // learns of them through drain. Assignments that fail to restore are logged and
                // skipped, and the open still goes ahead.
                if (stagedAssignments != null) {
                  try {
                    session.state.restoreAssignments(stagedAssignments);
                    session.pushEvents("change", stagedAssignments);
                  } catch (Exception e) {
                    Log.w("XhsReview", "ignored incompatible assignments", e);
                  }
                }
                // The callback is not answered here. The view keeps it as `firstFrameCallback` and
                // answers it once, after the first frame, on cancel, or after the timeout.
                ReviewView view = new ReviewView(session, cancelled, callback);
                session.view = view;
                ((android.widget.FrameLayout) activity.getWindow().getDecorView())
                    .addView(view,
                        new android.widget.FrameLayout.LayoutParams(-1, -1));
                view.requestFocus();
              } catch (Exception e) {
                session.close();
                callback.onResult(null, e);
              }
            });
          } catch (Exception e) {
            // On any failure in the background step the decoder is closed on this thread. The
            // session close and the error report are then done on the UI thread.
            if (decoder != null) decoder.close();
            activity.runOnUiThread(() -> {
              session.close();
              callback.onResult(null, e);
            });
          }
        });
        return;
      case "result": {
        // `frozenCells` is set only by a confirmed next, so a frozen back or retry still rejects
        // result requests.
        if (!session.frozen || session.frozenCells == null) {
          throw new IllegalStateException("RESULT_NOT_FROZEN");
        }
        // Returns a page of at most `PAGE` cells starting at `offset`. For example, with 1200
        // frozen cells and offset 1024, the loop copies indices 1024 to 1199, 176 cells, and
        // reports a total of 1200. The caller pages by advancing the offset.
        int offset = request.getInt("offset");
        if (offset < 0 || offset >= session.frozenCells.length()) {
          throw new IllegalArgumentException("RESULT_OFFSET");
        }
        org.json.JSONArray cells = new org.json.JSONArray();
        for (int i = offset, end = Math.min(offset + ReviewView.PAGE, session.frozenCells.length());
            i < end; i++) {
          cells.put(session.frozenCells.get(i));
        }
        org.json.JSONArray groups = new org.json.JSONArray();
        // Every page carries the full list of groups, not only those touched by the page.
        for (ReviewGroup group : session.state.groups.values()) groups.put(group.toJson());
        result.put("cells", cells).put("total", session.frozenCells.length()).put("groups", groups);
        break;
      }
      case "visibility": {
        if (session.view == null) throw new IllegalStateException("REVIEW_NOT_OPEN");
        boolean visible = request.getBoolean("visible");
        // Hiding the view dismisses any open prompt first, so no dialog stays over a hidden
        // review.
        if (!visible) session.view.dismissPrompt();
        session.view.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Showing the view again unfreezes the session and drops the frozen snapshot. A later
        // result request then fails until next is confirmed again.
        if (visible) {
          session.frozen = false;
          session.frozenCells = null;
          session.view.requestFocus();
        }
        break;
      }
      case "append":
        // Cells may be appended only before open, since the open step checks bounds and builds
        // tiles for the cell list as it is then.
        if (session.openRequested) throw new IllegalStateException("REVIEW_OPEN");
        session.state.appendCells(request.getJSONArray("cells"));
        break;
      case "patch":
        // Patches that arrive while the session is frozen are dropped without an error, so the
        // frozen snapshot and state stay in step.
        if (!session.frozen) {
          // A patch with no cells array still calls `applyPatch`, with an empty array, so a
          // status-only patch goes through the same path.
          session.state.applyPatch(request.optJSONArray("cells") == null
              ? new org.json.JSONArray() : request.getJSONArray("cells"));
          JSONObject status = request.optJSONObject("status");
          // Status keys overwrite entries in `state.input`. `drawStatusCard` reads these, for
          // example running, stopping, canResume and remaining.
          if (status != null) {
            java.util.Iterator<String> keys = status.keys();
            while (keys.hasNext()) {
              String key = keys.next();
              session.state.input.put(key, status.get(key));
            }
          }
          if (session.view != null) session.view.invalidate();
        }
        break;
      case "drain": {
        // Drain works by acknowledgement. Events whose sequence is at or below `after` are
        // discarded. Up to 16 of the rest are then returned oldest first, but stay queued until a
        // later drain acknowledges them. For example, with a queue of 5 to 40 and after 10, events
        // 5 to 10 are dropped and 11 to 26 are returned. A missing `after` reads as 0, which drops
        // nothing, because sequences start at 1.
        int after = request.optInt("after");
        while (!session.events.isEmpty()
            && session.events.peekFirst().getInt("sequence") <= after) {
          session.events.removeFirst();
        }
        org.json.JSONArray events = new org.json.JSONArray();
        for (JSONObject event : session.events) {
          events.put(event);
          if (events.length() >= 16) break;
        }
        result.put("events", events);
        break;
      }
      case "close": {
        session.close();
        result.put("closed", true);
        break;
      }
      default:
        throw new IllegalArgumentException("UNKNOWN_REVIEW_ACTION");
    }
    // Every synchronous action answers here. Open has already returned before this point.
    callback.onResult(result, null);
  }

  interface ResultCallback {
    void onResult(JSONObject result, Throwable error);
  }

  /**
   * Per-session state, shared between the request handler, the view and background tasks. `source`
   * and `closed` are volatile because `loadTile` and the tile cache callback read them off the UI
   * thread.
   */
  private static final class ReviewSession {
    final String sessionId;
    /**
     * Outgoing events, each numbered from `eventSequence`. They stay queued until a drain
     * acknowledges them.
     */
    final ArrayDeque<JSONObject> events = new ArrayDeque<>();
    final Activity activity;
    final ReviewState state;
    volatile ImageRegionDecoder source;
    File file;
    ReviewTileCache imageCache;
    int eventSequence;
    boolean openRequested;
    volatile boolean closed;
    /**
     * Set when back, retry or next is confirmed. While set, touches, patches and further
     * confirmations are ignored.
     */
    boolean frozen;
    /**
     * Deep copies of every cell, taken when next is confirmed and read page by page by result
     * requests.
     */
    org.json.JSONArray frozenCells;
    ReviewView view;

    ReviewSession(Activity activity, JSONObject input) throws JSONException {
      this.activity = activity;
      sessionId = input.getString("id");
      state = new ReviewState(input);
    }

    /**
     * Splits the changes into events of at most `PAGE` entries, each with its own sequence number
     * and with `final` true only on the last. The do-while always queues at least one event, so a
     * null or empty list still yields one event with empty changes and `final` true, which stop,
     * resume and confirmations rely on. For example, 1100 changes become three events of 512, 512
     * and 76 entries.
     */
    void pushEvents(String action, org.json.JSONArray changes) throws JSONException {
      if (changes == null) changes = new org.json.JSONArray();
      int sent = 0, total = changes.length();
      do {
        org.json.JSONArray part = new org.json.JSONArray();
        int end = Math.min(sent + ReviewView.PAGE, total);
        for (int i = sent; i < end; i++) part.put(changes.get(i));
        events.add(new JSONObject().put("sequence", ++eventSequence).put("action", action)
            .put("changes", part).put("final", end >= total));
        sent += ReviewView.PAGE;
      } while (sent < total);
    }

    /**
     * Does nothing until open has set the file. The JSON is built on the calling thread, so it
     * captures the assignments at the time of the call. The write then runs on the background
     * thread through `AtomicFile`, and a failed write is rolled back with `failWrite` and logged.
     */
    void saveAssignments() throws java.io.UnsupportedEncodingException, JSONException {
      if (file == null) return;
      byte[] data = new JSONObject().put("schema", 1)
          .put("assignments", state.assignments()).toString().getBytes("UTF-8");
      File staged = file;
      IO.execute(() -> {
        AtomicFile atomic = new AtomicFile(staged);
        FileOutputStream stream = null;
        try {
          stream = atomic.startWrite();
          stream.write(data);
          atomic.finishWrite(stream);
        } catch (Exception e) {
          if (stream != null) atomic.failWrite(stream);
          Log.w("XhsReview", "save failed", e);
        }
      });
    }

    /**
     * An empty or null change list neither queues an event nor saves, but the view is still
     * redrawn.
     */
    void applyChanges(org.json.JSONArray changes) throws java.io.UnsupportedEncodingException, JSONException {
      if (changes != null && changes.length() > 0) {
        pushEvents("change", changes);
        saveAssignments();
      }
      if (view != null) view.invalidate();
    }

    /**
     * The `closed` flag makes repeat calls return at once. The view is detached first and the
     * cache released. `source` is cleared before the decoder close is queued, so tile loads that
     * run later see no source. Queuing the close puts it behind decodes already waiting on the
     * background thread.
     */
    void close() {
      if (closed) return;
      closed = true;
      if (view != null) {
        view.detach();
      }
      if (imageCache != null) {
        imageCache.release();
        imageCache = null;
      }
      ImageRegionDecoder decoder = source;
      source = null;
      if (decoder != null) IO.execute(decoder::close);
      SESSIONS.remove(sessionId);
    }
  }

  /**
   * `index` is a cell index for cell tiles and -1 for controls. `toggleCellAt` ignores regions
   * with a negative index.
   */
  private static final class HitRegion {
    final RectF bounds;
    final Runnable action;
    final int index;

    HitRegion(RectF bounds, Runnable action, int index) {
      this.bounds = bounds;
      this.action = action;
      this.index = index;
    }
  }

  /**
   * Draws the review in a design coordinate space, 720 units wide by default, scaled to fit the
   * view and centred horizontally. There are two modes: a scrolling list of group cards, and
   * `groupMode`, which shows one group's full grid under a strip of group cards. Hit regions are
   * rebuilt during every draw, and touch handlers map screen points back into design units to look
   * them up.
   */
  private static final class ReviewView extends android.view.View {
    final ReviewSession session;
    final BooleanSupplier cancelled;
    /**
     * The pending open callback. Each of its three uses sets it to null before answering, so it is
     * answered at most once.
     */
    ResultCallback firstFrameCallback;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final java.util.ArrayList<HitRegion> hitRegions = new java.util.ArrayList<>();
    final java.util.HashSet<Integer> pendingTiles = new java.util.HashSet<>();
    /**
     * Tile bitmaps for the per-cell fallback path, limited to 6 MiB measured by `getByteCount`.
     */
    final LruCache<Integer, Bitmap> bitmapCache =
        new LruCache<Integer, Bitmap>(6 * 1024 * 1024) {
          @Override
          protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
          }
        };
    Typeface typeface;
    final java.util.HashMap<String, Bitmap> icons = new java.util.HashMap<>();
    float scale = 1;
    float designWidth = 720;
    float designHeight = 1600;
    float originX;
    float uiScale = 1;
    /**
     * Default layout values in design units, recomputed by `onDraw` on every frame.
     */
    float footerTop = 1416;
    float listTop = 272, contentHeight, scrollY;
    float stripTop = 205, stripHeight = 91;
    float stripScroll;
    /**
     * `barGrip` is -1 unless a scrollbar drag is in progress, and then holds where the thumb was
     * grabbed.
     */
    float barGrip = -1, dragX, dragY, lastTouchY, flingVelocity;
    boolean landscape;
    boolean dragging, groupMode, selectingMode, colorDragging;
    boolean flinging;
    /**
     * True only while the clipped list area is drawn, so `addHitRegion` trims those regions to the
     * visible list.
     */
    boolean collectingHits;
    int pressIndex = -1;
    long lastEventTime;
    /**
     * Starts at -1, so the first hint jump goes to index 0.
     */
    int hintCursor = -1;
    java.util.LinkedHashSet<Integer> selection;
    XhsLegendClassifyDialog legendDialog;
    IslandPromptDialog promptDialog;
    /**
     * System UI flags from before the review opened, restored by `detach`.
     */
    int uiVisibility;
    /**
     * Runs every 16 ms. Each tick moves `scrollY` by velocity times 16, with velocity in design
     * units per ms, then decays the velocity by 0.92. It stops below 0.03 or when clamping leaves
     * the position unchanged. From the cap of 4, about 59 ticks pass before the speed falls under
     * 0.03, roughly one second. A positive velocity, from a finger moving down, scrolls toward the
     * top.
     */
    final Runnable flingTick = new Runnable() {
      @Override
      public void run() {
        if (!flinging || session.closed) return;
        float next = clamp(scrollY - flingVelocity * 16, 0, maxScroll());
        flingVelocity *= 0.92f;
        boolean stop = Math.abs(flingVelocity) < 0.03f || next == scrollY;
        scrollY = next;
        if (stop) {
          flinging = false;
        } else {
          invalidate();
          postDelayed(this, 16);
        }
      }
    };

    /**
     * Missing assets are tolerated. The font falls back to the default typeface, absent icons are
     * skipped by `drawIcon`, and a missing card image falls back to a plain rounded rectangle.
     */
    ReviewView(ReviewSession session, BooleanSupplier cancelled, ResultCallback callback) {
      super(session.activity);
      this.session = session;
      this.cancelled = cancelled;
      firstFrameCallback = callback;
      setFocusableInTouchMode(true);
      setBackgroundColor(Color.rgb(254, 251, 234));
      try {
        typeface = Typeface.createFromAsset(session.activity.getAssets(), "xhs-color-review/han.ttf");
      } catch (Exception ignored) {
        typeface = Typeface.DEFAULT;
      }
      for (String name : new String[]{
        "back-check", "back-expand", "next", "right", "undo", "selected", "blank",
        "tip", "card", "order", "down"
      }) {
        try (InputStream stream = session.activity.getAssets().open(
            "xhs-color-review/" + name + ".png")) {
          icons.put(name, BitmapFactory.decodeStream(stream));
        } catch (Exception ignored) {
        }
      }
      uiVisibility = session.activity.getWindow().getDecorView().getSystemUiVisibility();
      hideSystemUi();
      // If no frame has reported within 8000 ms, the session is closed and the open fails with
      // `FIRST_FRAME_TIMEOUT`.
      postDelayed(() -> {
        if (firstFrameCallback != null) {
          ResultCallback pending = firstFrameCallback;
          firstFrameCallback = null;
          session.close();
          pending.onResult(null, new IllegalStateException("FIRST_FRAME_TIMEOUT"));
        }
      }, 8000);
    }

    /**
     * Never fewer than 8 columns, otherwise one column per 81 units after a 72-unit margin. A
     * width of 720 gives 648 / 81 = 8, and 1080 gives 1008 / 81 = 12.4, truncated to 12.
     */
    int columnCount() {
      return Math.max(8, (int) ((designWidth - 72) / 81));
    }

    /**
     * Cards are 165 units wide on a 180 step, scaled by `stripHeight` / 91. The range is the
     * strip's total width minus the visible width between the two 60-unit arrow areas. For
     * example, 6 groups at full height and 720 wide give 1065 - 600 = 465.
     */
    float maxStripScroll() {
      int count = session.state.sortedGroups(false).size();
      return Math.max(0, (180 * count - 15) * stripHeight / 91 - (designWidth - 120));
    }

    float groupHeight(ReviewGroup group) {
      return groupHeightFor(group, columnCount());
    }

    /**
     * At most 24 cells are shown per card, in rows 70 tall with 10-unit gaps below a 120-unit
     * header. For example, 30 cells in 8 columns show 24 cells in 3 rows, so 120 + 210 + 20 = 350.
     */
    float groupHeightFor(ReviewGroup group, int columns) {
      int shownCells = Math.min(24, group.cells.size());
      int rows = (shownCells + columns - 1) / columns;
      return 120 + rows * 70 + Math.max(0, rows - 1) * 10;
    }

    /**
     * A colour string that fails to parse draws as white instead of throwing in the middle of a
     * frame.
     */
    int parseColor(String value) {
      try {
        return Color.parseColor(value);
      } catch (Exception ignored) {
        return Color.WHITE;
      }
    }

    interface ThrowingRunnable {
      void run() throws JSONException, java.io.UnsupportedEncodingException;
    }

    /**
     * Adds the immersive and fullscreen flags on top of the saved flags, so `detach` can put the
     * originals back.
     */
    void hideSystemUi() {
      session.activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
        // Reapplies immersive mode whenever the window regains focus, for example after a dialog
        // closes, but only while the review is open and visible.
        post(() -> {
          if (!session.closed && getVisibility() == View.VISIBLE) hideSystemUi();
        });
      }
    }

    void drawIcon(Canvas canvas, String name, float x, float y, float width, float height) {
      drawTintedIcon(canvas, name, x, y, width, height, null);
    }

    /**
     * `SRC_IN` repaints the icon's opaque pixels in the given colour. The filter is cleared
     * afterwards because the paint is shared by all drawing.
     */
    void drawTintedIcon(Canvas canvas, String name, float x, float y, float width, float height,
                        String color) {
      Bitmap icon = icons.get(name);
      if (icon == null) return;
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.FILL);
      paint.setColorFilter(color == null ? null :
          new android.graphics.PorterDuffColorFilter(parseColor(color), PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(icon, null, new RectF(x, y, x + width, y + height), paint);
      paint.setColorFilter(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // While the session is frozen or closed every touch is consumed and ignored.
      if (session.frozen || session.closed) return true;
      // This is the inverse of the draw transform, which translates by `originX` and then scales.
      // For example, with scale 1.5 and `originX` 0, a touch at y 300 maps to 200 design units.
      float x = (event.getX() - originX) / scale;
      float y = event.getY() / scale;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          flinging = false;
          removeCallbacks(flingTick);
          dragX = x;
          lastTouchY = y;
          dragY = y;
          lastEventTime = event.getEventTime();
          flingVelocity = 0;
          colorDragging = false;
          dragging = false;
          barGrip = -1;
          ScrollbarMetrics targetBar = getScrollBar();
          // A press on the scrollbar track starts a thumb drag. It records the grab point inside
          // the thumb, drops any cell press and selection snapshot, and jumps the scroll at once.
          if (targetBar.hitsTrack(x, y)) {
            barGrip = targetBar.thumbFractionAt(y, scrollY);
            pressIndex = -1;
            selection = null;
            session.state.interacting = true;
            dragBar(y);
            break;
          }
          HitRegion down = hitRegionAt(x, y);
          pressIndex = down == null ? -1 : down.index;
          // A snapshot of the selection before the gesture. It decides whether a colour drag adds
          // or removes cells, and in group mode it is passed to `recordSelection` on release.
          selection = new java.util.LinkedHashSet<>(session.state.selected);
          session.state.interacting = true;
          break;
        case MotionEvent.ACTION_MOVE:
          if (barGrip >= 0) {
            dragBar(y);
            break;
          }
          float dx = x - dragX;
          float dy = y - dragY;
          // A gesture becomes a drag after moving more than `TOUCH_SLOP` (10 units). It becomes a
          // colour drag only if it started on a cell and moved mostly sideways (|dx| > 1.2 ×
          // |dy|). The drag adds cells if the start cell was not selected before and removes them
          // otherwise, and the start cell is toggled first.
          if (!dragging && Math.hypot(dx, dy) > TOUCH_SLOP) {
            dragging = true;
            colorDragging = pressIndex >= 0 && Math.abs(dx) > Math.abs(dy) * 1.2f;
            selectingMode = pressIndex >= 0 && !selection.contains(pressIndex);
            if (colorDragging) toggleCellAt(dragX, dragY);
          }
          if (dragging) {
            if (colorDragging) {
              // Samples the path from the last point at about 14-unit steps, so a fast swipe does
              // not skip cells. For example, a 45-unit move gives 3 samples. Near the list top or
              // the footer edge, each move also auto-scrolls by 14 units.
              int steps = Math.max(1, (int) (Math.hypot(x - dragX, y - lastTouchY) / 14));
              for (int i = 1; i <= steps; i++) {
                toggleCellAt(dragX + (x - dragX) * i / steps, lastTouchY + (y - lastTouchY) * i / steps);
              }
              if (y < listTop + 55) scrollY = clamp(scrollY - 14, 0, maxScroll());
              else if (y > footerTop - 55) scrollY = clamp(scrollY + 14, 0, maxScroll());
              dragX = x;
            } else if (groupMode && dragY >= stripTop && dragY < listTop) {
              stripScroll = clamp(stripScroll - (x - dragX), 0, maxStripScroll());
              dragX = x;
            } else if (dragY >= listTop && dragY < footerTop()) {
              long elapsed = event.getEventTime() - lastEventTime;
              flingVelocity = (y - lastTouchY) / Math.max(1, elapsed);
              scrollY = clamp(scrollY - (y - lastTouchY), 0, maxScroll());
            }
            invalidate();
          }
          lastTouchY = y;
          lastEventTime = event.getEventTime();
          break;
        case MotionEvent.ACTION_UP:
          // Releasing the scrollbar ends the interaction and returns here through `break`, so the
          // shared cleanup below does not run a second time.
          if (barGrip >= 0) {
            dragBar(y);
            barGrip = -1;
            session.state.interacting = false;
            runGuarded(() -> session.state.applyPatch(new org.json.JSONArray()));
            break;
          } else if (!dragging) {
            HitRegion region = hitRegionAt(x, y);
            if (region != null) region.action.run();
          } else if (!colorDragging && Math.abs(flingVelocity) > 0.1f) {
            flingVelocity = clamp(flingVelocity, -4f, 4f);
            flinging = true;
            post(flingTick);
          }
          if (groupMode && pressIndex >= 0 && selection != null) {
            session.state.recordSelection(selection, scrollY);
          }
          // falls through
        case MotionEvent.ACTION_CANCEL:
          // Shared end of gesture for release and cancel. It clears drag state and the
          // `interacting` flag before calling `applyPatch` with an empty array.
          barGrip = -1;
          colorDragging = false;
          dragging = false;
          session.state.interacting = false;
          runGuarded(() -> session.state.applyPatch(new org.json.JSONArray()));
          break;
      }
      return true;
    }

    /**
     * Each frame recomputes layout from the view size, redraws everything, rebuilds the hit
     * regions, and on the first frame answers the pending open callback.
     */
    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (session.closed) return;
      // A cancel that arrives before the first frame is reported closes the session instead of
      // drawing.
      if (firstFrameCallback != null && cancelled.getAsBoolean()) {
        ResultCallback pending = firstFrameCallback;
        firstFrameCallback = null;
        session.close();
        pending.onResult(null, new IllegalStateException("CANCELLED"));
        return;
      }
      DeviceLayoutInfo layout = DeviceLayoutInfo.get(getContext());
      float previousDesignWidth = designWidth;
      int previousColumns = columnCount();
      // In landscape, which applies only on a real pad wider than it is tall, the footer and
      // buttons shrink to 0.7. The footer top rounds up, so 184 × 0.7 = 128.8 becomes 129 units
      // above the bottom.
      scale = ScaleUtil.fitScale(getWidth(), getHeight(), layout.isRealPad);
      designWidth = ScaleUtil.designWidth(getWidth(), getHeight(), layout.isRealPad);
      originX = (getWidth() - designWidth * scale) / 2f;
      landscape = layout.isRealPad && getWidth() > getHeight();
      designHeight = getHeight() / scale;
      uiScale = landscape ? 0.7f : 1f;
      footerTop = designHeight - (float) Math.ceil(184 * uiScale);
      stripTop = landscape ? 128 : 205;
      stripHeight = landscape ? 64 : 91;
      listTop = groupMode ? stripTop + stripHeight : landscape ? 214 : 272;
      // When the design width changes, as on rotation, the column count may change, so the scroll
      // position is remapped. In group mode the top row is scaled by the ratio of column counts:
      // scrollY 520 is row 5 at 8 columns, and at 12 columns floor(40 / 12) = 3 gives 312. In list
      // mode the card holding `scrollY` is found in the old layout and the offset inside it is
      // scaled to its new height.
      if (previousDesignWidth != designWidth) {
        int columns = columnCount();
        if (groupMode) {
          int oldRow = (int) Math.floor(scrollY / 104);
          int newRow =
              (int) Math.floor((double) oldRow * previousColumns / columns);
          scrollY = newRow * 104f;
        } else if (scrollY > 20) {
          float oldY = 20, newY = 20;
          for (ReviewGroup group : session.state.sortedGroups(true)) {
            float oldHeight = groupHeightFor(group, previousColumns) + 15;
            float newHeight = groupHeightFor(group, columns) + 15;
            if (scrollY < oldY + oldHeight) {
              scrollY = newY + Math.max(0, scrollY - oldY) * newHeight / oldHeight;
              break;
            }
            oldY += oldHeight;
            newY += newHeight;
          }
        }
        // Any gesture or fling in progress is dropped, since its coordinates refer to the old
        // layout.
        flinging = false;
        dragging = false;
        colorDragging = false;
        barGrip = -1;
        removeCallbacks(flingTick);
        session.state.interacting = false;
        if (groupMode) scrollToSelected();
      }
      // Content height, and so the scroll clamp, must be updated before anything is drawn from
      // `scrollY`.
      updateContentHeight();
      // Regions are added in draw order, and `hitRegionAt` searches from the end, so things drawn
      // later win where regions overlap.
      hitRegions.clear();
      if (session.imageCache != null) session.imageCache.clearPending();
      canvas.save();
      canvas.translate(originX, 0);
      canvas.scale(scale, scale);
      fillRoundRect(canvas, 0, 0, designWidth, designHeight, groupMode ? "#FFFBF2" : "#FEFBEA", 0);
      drawMainPage(canvas);
      canvas.save();
      // The list is clipped between `listTop` and the footer. Cells that scroll under the header
      // or the footer are neither visible nor hittable.
      canvas.clipRect(0, listTop, designWidth, footerTop());
      collectingHits = true;
      if (groupMode) drawCellGrid(canvas);
      else drawColorGroups(canvas);
      collectingHits = false;
      canvas.restore();
      drawScrollbar(canvas);
      drawBottomBar(canvas);
      canvas.restore();
      if (session.imageCache != null) session.imageCache.refresh();
      // The first-frame result is posted so it follows this draw. It checks again for close or
      // cancel, then reports the renderer and the tile cache's size and preparation time.
      if (firstFrameCallback != null) {
        ResultCallback pending = firstFrameCallback;
        firstFrameCallback = null;
        post(() -> {
          try {
            if (session.closed || cancelled.getAsBoolean()) {
              session.close();
              pending.onResult(null, new IllegalStateException("CANCELLED"));
              return;
            }
            pending.onResult(new JSONObject().put("ready", true).put("renderer", "android_canvas")
                .put("imageCacheVersion", session.imageCache == null ? 0 : 1)
                .put("imageCacheBytes", session.imageCache == null ? 0 : session.imageCache.estimateMemoryBytes())
                .put("imagePrepareMs",
                    session.imageCache == null ? 0 : session.imageCache.prepareMillis),
                null);
          } catch (Exception e) {
            pending.onResult(null, e);
          }
        });
      }
    }

    /**
     * Back is handled in order. An open picker dialog is dismissed first. Otherwise group mode is
     * left, saving that group's scroll, restoring the list scroll and clearing the selection.
     * Otherwise the back confirmation is shown.
     */
    void onBack() {
      if (legendDialog != null && legendDialog.isShowing()) {
        legendDialog.dismissSilently();
        legendDialog = null;
      } else if (groupMode) {
        session.state.groupScroll.put(session.state.currentGroup, scrollY);
        groupMode = false;
        scrollY = session.state.listScroll;
        session.state.selected.clear();
        invalidate();
      } else confirmAction("back");
    }

    void drawMainPage(Canvas canvas) {
      if (groupMode) {
        drawGroupDetail(canvas);
        return;
      }
      // Landscape lifts the header by 58 units. `rightRail` is the width beyond 720, so right-side
      // controls stay anchored to the right edge, and it is 0 at the default width.
      float topShift = landscape ? -58 : 0;
      float rightRail = designWidth - 720;
      drawIcon(canvas, "back-check", 22, topShift + 95, 44, 44);
      addHitRegion(0, topShift + 75, 90, 85, this::onBack, -1);
      float titleWidth = measureText("\u8272\u53f7\u8bc6\u522b\u68c0\u6d4b", 26, false, true);
      float stepWidth = measureText("\u30104/5\u3011", 26, false, true);
      float titleX = designWidth / 2 - (titleWidth + stepWidth) / 2;
      drawText(canvas, "\u8272\u53f7\u8bc6\u522b\u68c0\u6d4b", titleX, topShift + 92, titleWidth, 44, 26,
          "#000000", false, false, true);
      drawText(canvas, "\u30104/5\u3011", titleX + titleWidth, topShift + 92, stepWidth, 44, 26,
          "#F86700", false, false, true);
      drawIcon(canvas, "next", rightRail + 540.56f, topShift + 93.6f, 154.44f, 46.8f);
      addHitRegion(rightRail + 530, topShift + 80, 180, 75, () -> confirmAction("next"), -1);
      fillRoundRect(canvas, 0, topShift + 168, designWidth, 2, "#CB9502", 0);
      fillRoundRect(canvas, 0, topShift + 176, designWidth, 2, "#CB9502", 0);
      fillRoundRect(canvas, 0, topShift + 180, designWidth, 92, "#FFFFFF", 0);
      fillRoundRect(canvas, 0, topShift + 270, designWidth, 2, "#F1F4F9", 0);
      String[] titles = {"\u5df2\u8bc6\u522b", "\u672a\u8bc6\u522b", "\u7a7a\u767d"};
      String[] values = new String[3];
      // The first count is all cells minus those in the unrecognised and blank groups. For
      // example, 500 cells with 40 unrecognised and 10 blank give 450. Both groups must exist in
      // `groups`.
      int unrecognised = session.state.groups.get("unrecognised").cells.size();
      int blank = session.state.groups.get("blank").cells.size();
      values[0] = String.valueOf(session.state.cells.length - unrecognised - blank);
      values[1] = String.valueOf(unrecognised);
      values[2] = String.valueOf(blank);
      String[] colors = {"#23C65D", "#F4990D", "#99A4B6"};
      float statX = 30;
      for (int i = 0; i < titles.length; i++) {
        // Each stat column is at least 72 units wide and widens by 18 per character. For example,
        // "12345" gives 98.
        float width = Math.max(72, values[i].length() * 18 + 8);
        drawText(canvas, values[i], statX, topShift + 198, width, 32, 26,
            colors[i], true, true, true);
        drawText(canvas, titles[i], statX, topShift + 238, width, 24, 16, "#9A9DA4",
            true, true, true);
        statX += width + 28;
      }
      drawStatusCard(canvas, rightRail, topShift);
      float controlX = rightRail + 615;
      float controlY = topShift + 200;
      fillRoundRect(canvas, controlX, controlY, 90, 52, "#F1F4F9", 15);
      drawText(canvas, session.state.sortByCode ? "\u8272\u53f7" : "\u6570\u91cf",
          rightRail + 625, topShift + 211, 48, 30, 20, "#9B9FAA", false, true, true);
      drawIcon(canvas, "order", rightRail + 677, topShift + 216, 20, 20);
      // Toggling the sort order resets the scroll, because the card positions change.
      addHitRegion(controlX, controlY, 90, 52, () -> {
        session.state.sortByCode = !session.state.sortByCode;
        scrollY = 0;
        invalidate();
      }, -1);
    }

    /**
     * The status card reads the flags last set on `state.input` by begin or by patch status. A
     * quality issue overrides the background colour. No legend gives grey, zero mismatched groups
     * gives green, and anything else gives amber.
     */
    void drawStatusCard(Canvas canvas, float rightRail, float topShift) {
      canvas.save();
      canvas.translate(rightRail, topShift);
      boolean running = session.state.input.optBoolean("running");
      boolean canResume = session.state.input.optBoolean("canResume");
      boolean stopping = session.state.input.optBoolean("stopping");
      boolean quality = session.state.input.optBoolean("qualityIssue");
      boolean noLegend = session.state.input.optString("legendMode").equals("none");
      int hints = getHintGroups().size();
      String primary = noLegend ? "#F1EFE8" : hints == 0 ? "#BCF5D0" : "#FEF3C6";
      String secondary = noLegend ? "#817D71" : hints == 0 ? "#24C55E" : "#BD500D";
      fillRoundRect(canvas, 452, 200, 152, 52, quality ? "#FEF3C6" : primary, 15);
      if (running || canResume) {
        String first = canResume
            ? session.state.input.optInt("remaining") <= 0 ? "\u672c\u8f6e\u5df2\u5b8c\u6210"
            : "\u5269\u4f59 " + session.state.input.optInt("remaining")
            : stopping ? "\u6b63\u5728\u505c\u6b62\u2026"
            : "\u8865\u5168 " + session.state.input.optInt("remaining");
        String second = canResume
            ? session.state.input.optInt("remaining") > 0 ? "\u70b9\u51fb\u7ee7\u7eed\u8bc6\u522b" : "\u70b9\u51fb\u7ee7\u7eed\u590d\u6838"
            : stopping ? "\u4fdd\u7559\u5f53\u524d\u7ed3\u679c" : "\u70b9\u51fb\u505c\u6b62";
        drawText(canvas, first, 452, 204, 152, 21, 16, secondary, true, true, true);
        drawText(canvas, second, 452, 225, 152, 21, 16, secondary, true, true, true);
      } else if (quality || noLegend || hints == 0) {
        drawText(canvas, quality ? "\u6838\u5bf9 / \u91cd\u8bd5"
            : noLegend ? "\u81ea\u52a8\u7edf\u8ba1" : "\u2713\u5168\u4e00\u81f4", 452, 211, 152,
            30, 20, quality ? "#BD500D" : secondary, true, true, true);
      } else {
        fillRoundRect(canvas, 464, 211, 30, 30, "#BD500D", 15);
        drawText(canvas, String.valueOf(hints), 464, 211, 30, 30, 20, "#FFFFFF",
            true, true, true);
        drawText(canvas, "\u9879\u6709\u8bef", 500, 211, 70, 30, 20, secondary,
            false, true, true);
        drawIcon(canvas, "down", 574, 216, 20, 20);
      }
      canvas.restore();
      // A tap stops a running pass and marks it as stopping locally, so the card changes before
      // the next patch arrives. Otherwise it resumes, or asks to confirm a retry when there is a
      // quality issue, or jumps to the next mismatched group.
      addHitRegion(rightRail + 452, topShift + 200, 152, 52, () ->
          runGuarded(() -> {
            if (running && !stopping) {
              session.pushEvents("stop", null);
              session.state.input.put("stopping", true);
            } else if (canResume) session.pushEvents("resume", null);
            else if (quality) confirmAction("retry");
            else jumpToNextHint();
          }), -1);
    }

    void drawGroupDetail(Canvas canvas) {
      float topShift = landscape ? -77 : 0;
      ReviewGroup group = session.state.groups.get(session.state.currentGroup);
      drawIcon(canvas, "back-expand", 22, topShift + 114.5f, 43, 43);
      addHitRegion(0, topShift + 95, 85, 80, this::onBack, -1);
      String title = "\u3010" + session.state.groupLabel(group.id) + "\u3011\u5168\u90e8";
      float titleWidth = measureText(title, 20, true, true);
      // Titles wider than 140 units are scaled down to fit. For example, a measured width of 175
      // gives a size of 20 × 140 / 175 = 16.
      float titleSize = titleWidth > 140 ? 20 * (140 / titleWidth) : 20;
      drawText(canvas, title, 86, topShift + 111, 140, 50, titleSize, "#F4990D",
          false, true, true);
      String countText = group.cells.size() + "\u4e2a";
      String extra;
      String extraColor = "#817D71";
      if (group.type.equals("color")) {
        if (group.expected == null) {
          extra = "(\u81ea\u52a8\u7edf\u8ba1)";
        } else {
          countText += "/" + group.expected + "\u4e2a";
          int diff = group.cells.size() - group.expected;
          extra = "(" + (diff == 0 ? "\u4e00\u81f4" : (diff > 0 ? "\u591a" : "\u5c11")
              + Math.abs(diff) + "\u4e2a") + ")";
          extraColor = diff == 0 ? "#24C55E" : "#D77709";
        }
      } else extra = "";
      float countWidth = measureText(countText, 22, false, true);
      float extraWidth = measureText(extra, 22, false, true);
      float countX = designWidth / 2 + 50 - (countWidth + extraWidth) / 2;
      drawText(canvas, countText, countX, topShift + 103.5f, countWidth, 50, 22,
          group.type.equals("blank") ? "#A1A5B1" : "#F0AB4C", false, false, true);
      drawText(canvas, extra, countX + countWidth, topShift + 103.5f, extraWidth, 50,
          22, extraColor, false, false, true);
      boolean selectedThisGroup = !group.cells.isEmpty() && session.state.selected.containsAll(group.cells);
      drawText(canvas, selectedThisGroup ? "\u53d6\u6d88\u5168\u9009" : "\u5168\u9009",
          designWidth - 116, topShift + 111, 82, 50, 26, "#F4990D", true, true, true);
      addHitRegion(designWidth - 116, topShift + 111, 82, 50,
          () -> selectAll(false), -1);
      fillRoundRect(canvas, 0, topShift + 189, designWidth, 3, "#CB9502", 0);
      fillRoundRect(canvas, 0, topShift + 197, designWidth, 3, "#CB9502", 0);
      java.util.ArrayList<ReviewGroup> groups = session.state.sortedGroups(false);
      int currentIndex = 0;
      for (int i = 0; i < groups.size(); i++) {
        if (groups.get(i).id.equals(group.id)) currentIndex = i;
      }
      // Strip cards are scaled to the strip height. Cards wholly outside the area between the
      // arrows are skipped, and a card's hit region is clipped to that area.
      float scaleStrip = stripHeight / 91f;
      float cardWidth = 165 * scaleStrip;
      float cardStep = 180 * scaleStrip;
      stripScroll = clamp(stripScroll, 0, maxStripScroll());
      fillRoundRect(canvas, 0, stripTop, designWidth, stripHeight, "#FFFFFF", 0);
      canvas.save();
      canvas.clipRect(60, stripTop, designWidth - 60, listTop);
      for (int i = 0; i < groups.size(); i++) {
        ReviewGroup item = groups.get(i);
        float cardX = 60 + i * cardStep - stripScroll;
        if (cardX + cardWidth < 60 || cardX > designWidth - 60) continue;
        boolean selected = item.id.equals(group.id);
        canvas.save();
        canvas.translate(cardX, stripTop);
        canvas.scale(scaleStrip, scaleStrip);
        fillRoundRect(canvas, 0, 18, 165, 55, "#FFFFFF", 20);
        strokeRoundRect(canvas, 0, 18, 165, 55, 20, selected ? "#F4990D" : "#DCDCDC", 3);
        fillRoundRect(canvas, 28, 33, 25, 25, item.type.equals("color") ? item.color : "#FFFFFF", 5);
        strokeRoundRect(canvas, 28, 33, 25, 25, 5, "#DCDCDC", 2);
        if (!item.type.equals("color")) {
          drawIcon(canvas, item.type.equals("blank") ? "blank" : "tip", 32,
              37, 17, 17);
        }
        drawText(canvas, session.state.groupLabel(item.id), 65, 33, 56, 24, 15,
            selected ? "#F4990D" : "#242424", true, true, true);
        drawText(canvas, String.valueOf(item.cells.size()), 120, 33, 38, 24, 13,
            selected ? "#F4990D" : "#A5A5A5", true, false, true);
        canvas.restore();
        float left = Math.max(60, cardX);
        addHitRegion(left, stripTop + 18 * scaleStrip, Math.min(designWidth - 60, cardX
            + cardWidth) - left, 55 * scaleStrip, () -> switchGroup(item.id), -1);
      }
      canvas.restore();
      final int shownIndex = currentIndex;
      float arrowY = stripTop + stripHeight / 2 - 15;
      canvas.save();
      // The left arrow is the right arrow icon mirrored about x 30. It is greyed at the first
      // group, and the right arrow at the last.
      canvas.scale(-1, 1, 30, arrowY + 15);
      drawTintedIcon(canvas, "right", 15, arrowY, 30, 30,
          shownIndex > 0 ? "#000000" : "#DCDCDC");
      canvas.restore();
      drawTintedIcon(canvas, "right", designWidth - 45, arrowY, 30, 30,
          shownIndex < groups.size() - 1 ? "#000000" : "#DCDCDC");
      // Taps on the arrow areas move to the neighbouring group in strip order and do nothing at
      // either end.
      addHitRegion(0, stripTop, 60, stripHeight, () -> {
        if (shownIndex > 0) switchGroup(groups.get(shownIndex - 1).id);
      }, -1);
      addHitRegion(designWidth - 60, stripTop, 60, stripHeight, () -> {
        if (shownIndex + 1 < groups.size()) switchGroup(groups.get(shownIndex + 1).id);
      }, -1);
    }

    float footerTop() {
      return footerTop;
    }

    void drawColorGroups(Canvas canvas) {
      // `y` accumulates every card's height plus a 15-unit gap, starting at 20, even for cards
      // that are skipped. This keeps the positions of later cards correct.
      float y = 20;
      for (ReviewGroup group : session.state.sortedGroups(true)) {
        java.util.ArrayList<Integer> cells = group.cells;
        int shown = Math.min(24, cells.size());
        float groupHeight = groupHeight(group);
        float top = listTop + y - scrollY;
        // Only cards that overlap the visible list are drawn and get hit regions.
        if (top + groupHeight >= listTop && top <= footerTop()) {
          drawCardBackground(canvas, 25, top, designWidth - 50, groupHeight);
          fillRoundRect(canvas, 50, top + 21, 48, 48, group.color, 15);
          if (group.type.equals("color")) {
            strokeRoundRect(canvas, 50, top + 21, 48, 48, 15, "#9B9FAA", 1);
          } else {
            drawIcon(canvas, group.type.equals("blank") ? "blank" : "tip", 59,
                top + 30, 30, 30);
          }
          String title = session.state.groupLabel(group.id);
          float titleWidth = Math.min(85, measureText(title, 26, false, false));
          drawLabel(canvas, title, 113, top + 21, titleWidth, 48, 26, "#151515",
              false, false, false);
          int candidateCount = 0;
          for (int cell : cells) {
            if (!session.state.cells[cell].optString("candidateColorCode").isEmpty()) {
              candidateCount++;
            }
          }
          boolean candidateReview = group.type.equals("unrecognised")
              && session.state.input.optBoolean("candidateReview");
          String info = candidateReview
              ? cells.size() + "\u4e2a \u00b7 \u5019\u9009\u5f85\u786e\u8ba4 " + candidateCount
              : group.type.equals("blank")
              ? cells.size() + "\u4e2a\u00b7\u4e0d\u53c2\u4e0e\u8fd8\u539f"
              : group.type.equals("color")
              ? "\u3010" + cells.size() + "\u4e2a"
              + (group.expected == null ? "" : "/" + group.expected + "\u4e2a") + "\u3011"
              : cells.size() + "\u4e2a";
          float infoX = 113 + titleWidth + 20;
          float infoWidth = candidateReview || group.type.equals("blank")
              ? 250 : group.type.equals("color") ? 180 : 105;
          drawLabel(canvas, info, infoX, top + 21, infoWidth, 48, 22,
              group.type.equals("blank") ? "#A1A5B1" : "#F0AB4C", false, false,
              false);
          if (group.type.equals("color")) {
            int count = cells.size();
            int expected = group.expected == null ? count : group.expected;
            int diff = count - expected;
            String text = group.expected == null ? "\u81ea\u52a8\u7edf\u8ba1"
                : diff == 0 ? "\u4e00\u81f4"
                : (diff > 0 ? "\u591a" : "\u5c11") + Math.abs(diff) + "\u9897";
            float badgeWidth = measureText(text, 14, false, false) + 24;
            fillRoundRect(canvas, designWidth - 315, top + 29, badgeWidth, 32, group.expected == null
                ? "#F1EFE8" : diff == 0 ? "#BCF5D0" : "#F9ECDD", 10);
            drawText(canvas, text, designWidth - 315, top + 29, badgeWidth, 32,
                14, group.expected == null ? "#817D71" : diff == 0 ? "#24C55E" : "#D77709",
                true, false, false);
          }
          drawText(canvas, "\u5168\u9009", designWidth - 186, top + 29, 44, 32, 20,
              "#D77709", true, true, true);
          addHitRegion(designWidth - 186, top + 29, 44, 32, () -> {
            session.state.selectCells(cells, false);
            invalidate();
          }, -1);
          drawText(canvas, "\u5168\u90e8", designWidth - 122, top + 29, 36, 32, 20,
              "#9B9FAA", true, true, true);
          drawTintedIcon(canvas, "right", designWidth - 80, top + 30, 30, 30,
              "#000000");
          addHitRegion(designWidth - 122, top + 25, 72, 40,
              () -> selectGroup(group.id), -1);
          for (int index = 0; index < shown; index++) {
            // Columns spread across `designWidth` - 170 units. For example, at 720 wide with 8
            // columns the step is 550 / 7 ≈ 78.6. Rows step by 80.
            float left = 50 + index % columnCount()
                * ((designWidth - 170) / (columnCount() - 1));
            float cellTop = top + 95 + index / columnCount() * 80;
            // When a group has more than 23 cells, the 24th slot becomes a "+N" tile that opens
            // the group. For example, 30 cells show "+7".
            if (index == 23) {
              fillRoundRect(canvas, left, cellTop, 70, 70, "#F1F4F9", 15);
              drawText(canvas, "+" + (cells.size() - 23), left, cellTop, 70, 70, 18,
                  "#656D80", true, true, true);
              addHitRegion(left, cellTop, 70, 70, () -> selectGroup(group.id), -1);
            } else {
              drawCell(canvas, cells.get(index), left, cellTop + 2, 66);
            }
          }
        }
        y += groupHeight + 15;
      }
    }

    /**
     * Nine-slice drawing. The card image's 30-pixel corners map to 30-unit corners, while the
     * edges and centre stretch to fill the rectangle.
     */
    void drawCardBackground(Canvas canvas, float x, float y, float width, float height) {
      float inset = 30;
      Bitmap image = icons.get("card");
      if (image == null) {
        fillRoundRect(canvas, x, y, width, height, "#FFFFFF", 30);
        strokeRoundRect(canvas, x, y, width, height, 30, "#999999", 1);
        return;
      }
      int[] sx = {0, (int) inset, image.getWidth() - (int) inset, image.getWidth()};
      int[] sy = {0, (int) inset, image.getHeight() - (int) inset, image.getHeight()};
      float[] dx = {x, x + inset, x + width - inset, x + width};
      float[] dy = {y, y + inset, y + height - inset, y + height};
      paint.setColor(Color.WHITE);
      for (int row = 0; row < 3; row++) {
        for (int column = 0; column < 3; column++) {
          canvas.drawBitmap(image, new Rect(sx[column], sy[row], sx[column + 1], sy[row + 1]),
              new RectF(dx[column], dy[row], dx[column + 1], dy[row + 1]), paint);
        }
      }
    }

    void drawCellGrid(Canvas canvas) {
      java.util.ArrayList<Integer> cells = session.state.groupCells(session.state.currentGroup);
      boolean candidateReview = session.state.input.optBoolean("candidateReview")
          && session.state.currentGroup.equals("unrecognised");
      float cellWidth = (designWidth - 72) / columnCount();
      int columns = columnCount();
      // Draws only the visible rows of 104 units, plus a row above and below. For example, with
      // scrollY 520, a 1144-unit viewport and 8 columns, rows 4 to 17 are drawn, which is indices
      // 32 to 143.
      int start = Math.max(0, (int) (scrollY / 104) - 1) * columns;
      int end = Math.min(cells.size(), ((int) ((scrollY + footerTop() - listTop) / 104) + 2)
          * columns);
      for (int index = start; index < end; index++) {
        int cell = cells.get(index);
        float left = 24 + index % columns * cellWidth;
        float top = listTop + index / columns * 104 - scrollY;
        drawCell(canvas, cell, left + (cellWidth - 66) / 2, top + 2, 66);
        JSONObject cellJson = session.state.cells[cell];
        String suggested = candidateReview
            ? cellJson.optString("candidateColorCode").trim() : "";
        String position = "(" + cellJson.optInt("col") + "," + cellJson.optInt("row") + ")";
        if (!suggested.isEmpty()) {
          drawLabel(canvas, "\u5f85\u786e\u8ba4 " + suggested, left, top + 72, cellWidth,
              13, 12, "#656D80", true, false, true);
        }
        if (session.state.input.optBoolean("showCoordinates", false)) {
          drawLabel(canvas, position, left, top + (suggested.isEmpty() ? 72 : 85), cellWidth,
              13, 12, "#656D80", true, false, true);
        }
      }
    }

    /**
     * Keeps the list scroll for return. It opens the group at its remembered scroll, or at the
     * top, and scrolls the strip so the group's card is visible.
     */
    void selectGroup(String id) {
      session.state.listScroll = scrollY;
      groupMode = true;
      session.state.currentGroup = id;
      session.state.selected.clear();
      scrollY = session.state.groupScroll.containsKey(id) ? session.state.groupScroll.get(id) : 0;
      stripScroll = 0;
      scrollToSelected();
      invalidate();
    }

    /**
     * Saves the current group's scroll before switching, so each group reopens where it was left.
     */
    void switchGroup(String id) {
      session.state.groupScroll.put(session.state.currentGroup, scrollY);
      session.state.currentGroup = id;
      session.state.selected.clear();
      scrollY = session.state.groupScroll.containsKey(id) ? session.state.groupScroll.get(id) : 0;
      flinging = false;
      scrollToSelected();
      invalidate();
    }

    /**
     * Moves the strip by the least amount that brings the current group's card fully into view,
     * then clamps it to the valid range.
     */
    void scrollToSelected() {
      float scaleStrip = stripHeight / 91f;
      float visibleWidth = designWidth - 120;
      java.util.ArrayList<ReviewGroup> groups = session.state.sortedGroups(false);
      for (int i = 0; i < groups.size(); i++) {
        if (groups.get(i).id.equals(session.state.currentGroup)) {
          float left = 180 * i * scaleStrip, right = left + 165 * scaleStrip;
          stripScroll = left < stripScroll ? left
              : right > stripScroll + visibleWidth ? right - visibleWidth : stripScroll;
          break;
        }
      }
      stripScroll = clamp(stripScroll, 0, maxStripScroll());
    }

    /**
     * The footer buttons are laid out in 720-wide units measured from the right edge and scaled by
     * `uiScale`, so they stay right-aligned at any width.
     */
    void drawBottomBar(Canvas canvas) {
      fillRoundRect(canvas, 0, footerTop, designWidth, designHeight - footerTop,
          "#FFFFFF", 0);
      fillRoundRect(canvas, 0, footerTop, designWidth, 1, "#DDDDDD", 0);
      if (!session.state.selected.isEmpty()) {
        fillRoundRect(canvas, 25, footerTop + 46 * uiScale, 84 * uiScale,
            50 * uiScale, "#FFC001", 15 * uiScale);
        drawText(canvas, "\u00d7 " + session.state.selected.size(), 25, footerTop + 46 * uiScale,
            84 * uiScale, 50 * uiScale, 20 * uiScale, "#000000", true, true, true);
      }
      boolean canUndo = session.state.canUndo();
      boolean canMarkBlank = false;
      // Marking as blank is enabled only if at least one selected cell is not already in the blank
      // group.
      for (int cellIndex : session.state.selected) {
        if (!session.state.cells[cellIndex].optString("groupId").equals("blank")) {
          canMarkBlank = true;
          break;
        }
      }
      float actionsLeft = designWidth - 499 * uiScale;
      canvas.save();
      canvas.translate(actionsLeft, footerTop);
      canvas.scale(uiScale, uiScale);
      fillRoundRect(canvas, 0, 36, 124, 70, canUndo ? "#FFC001" : "#F5F7F9", 15);
      String undoColor = canUndo ? "#000000" : groupMode ? "#CED7DE" : "#BBBBBB";
      drawTintedIcon(canvas, "undo", 26, 57, 28, 28, undoColor);
      drawText(canvas, "\u64a4\u9500", 62, 55, 44, 32, 20, undoColor, false,
          groupMode, groupMode);
      canvas.restore();
      // Undo restores the scroll offset stored with the undone step, queues and saves the reverted
      // changes, then calls `applyPatch` with an empty array.
      if (canUndo) {
        addHitRegion(actionsLeft, footerTop + 36 * uiScale, 124 * uiScale, 70 * uiScale, () ->
            runGuarded(() -> {
              JSONObject undo = session.state.undo();
              if (undo != null) {
                scrollY = (float) undo.optDouble("offset");
                scrollToSelected();
                session.applyChanges(undo.getJSONArray("changes"));
                session.state.applyPatch(new org.json.JSONArray());
              }
            }), -1);
      }
      drawActionButton(canvas, "\u53cd\u9009", 361, 96, false, true, () -> selectAll(true));
      drawActionButton(canvas, "\u7a7a\u767d", 473, 96, false, canMarkBlank,
          () -> assignSelection("blank"));
      drawActionButton(canvas, "\u79fb\u52a8\u5230", 585, 110, true, true, this::openColorPicker);
    }

    void drawActionButton(Canvas canvas, String label, float left, float width,
        boolean primary, boolean enabled, Runnable action) {
      // The button's offset from the right edge is scaled. For example, left 585 at `uiScale` 0.7
      // and width 1000 gives 1000 - 135 × 0.7 = 905.5.
      float actionX = designWidth - (720 - left) * uiScale;
      float actionY = footerTop + 36 * uiScale;
      canvas.save();
      canvas.translate(actionX, actionY);
      canvas.scale(uiScale, uiScale);
      fillRoundRect(canvas, 0, 0, width, 70, primary ? "#FFC001" : "#FFFFFF", 15);
      if (!primary) {
        strokeRoundRect(canvas, 0, 0, width, 70, 15, enabled ? "#EAEBEF" : "#F1F3F5", 2);
      }
      String color = primary ? "#000000" : enabled
          ? groupMode || label.equals("\u7a7a\u767d") ? "#4D5564" : "#000000" : "#CED7DE";
      boolean bold = groupMode;
      drawText(canvas, label, 0, 0, width, 70, 20, color, true, bold, bold);
      canvas.restore();
      if (enabled) {
        addHitRegion(actionX, actionY, width * uiScale, 70 * uiScale, action, -1);
      }
    }

    void drawScrollbar(Canvas canvas) {
      ScrollbarMetrics metrics = getScrollBar();
      if (metrics.isScrollable()) {
        fillRoundRect(canvas, designWidth - 32, metrics.thumbOffsetFor(scrollY), 20,
            metrics.thumbLength, "#FFC001", 10);
      }
    }

    void dragBar(float stageY) {
      scrollY = getScrollBar().scrollForThumb(stageY, barGrip);
      invalidate();
    }

    /**
     * Uses the hit regions from the last drawn frame. Control regions (index -1) and empty space
     * are ignored.
     */
    void toggleCellAt(float stageX, float stageY) {
      HitRegion region = hitRegionAt(stageX, stageY);
      if (region == null || region.index < 0) return;
      if (selectingMode) session.state.selected.add(region.index);
      else session.state.selected.remove(region.index);
      invalidate();
    }

    /**
     * Cells outside the list viewport are skipped. Otherwise the shared tile cache draws the cell.
     * Without it, a cached bitmap is drawn, or a grey placeholder is drawn while `loadTile`
     * fetches the tile.
     */
    void drawCell(Canvas canvas, int cellIndex, float x, float y, float size) {
      if (y + size < listTop || y > footerTop()) return;
      boolean selected = session.state.selected.contains(cellIndex);
      paint.setColor(Color.WHITE);
      if (session.imageCache != null) {
        try {
          session.imageCache.draw(canvas,
              ReviewTileCache.parseRect(session.state.cells[cellIndex]),
              new RectF(x, y, x + size, y + size), paint);
        } catch (Exception error) {
          Log.w("XhsReview", "image coordinates", error);
        }
      } else {
        Bitmap bitmap = bitmapCache.get(cellIndex);
        if (bitmap != null) {
          canvas.drawBitmap(bitmap, null, new RectF(x, y, x + size, y + size), paint);
        } else {
          fillRoundRect(canvas, x, y, size, size, "#F1F4F9", 0);
          loadTile(cellIndex);
        }
      }
      strokeRoundRect(canvas, x, y, size, size, 0, selected ? "#FFC001" : "#999999",
          selected ? 4 : 2);
      if (selected) drawIcon(canvas, "selected", x + size - 26, y, 26, 26);
      addHitRegion(x, y, size, size, () -> {
        session.state.toggleCell(cellIndex);
        invalidate();
      }, cellIndex);
    }

    /**
     * Skips a cell that is already pending, and stops queuing once more than 64 are pending. The
     * tile is decoded small on the background thread from the integer-truncated rectangle. The
     * result is posted back to the UI thread, and it is recycled rather than cached if the session
     * closed in the meantime.
     */
    void loadTile(int cellIndex) {
      if (pendingTiles.size() > 64 || !pendingTiles.add(cellIndex)) return;
      JSONObject cell = session.state.cells[cellIndex];
      IO.execute(() -> {
        Bitmap bitmap = null;
        try {
          if (!session.closed && session.source != null) {
            JSONObject rect = cell.getJSONObject("rect");
            bitmap = session.source.decodeRegionSmall(new Rect(
                (int) rect.getDouble("x"), (int) rect.getDouble("y"),
                (int) (rect.getDouble("x") + rect.getDouble("width")),
                (int) (rect.getDouble("y") + rect.getDouble("height"))), 128);
          }
        } catch (Exception error) {
          Log.w("XhsReview", "tile decode " + cellIndex, error);
        }
        Bitmap loaded = bitmap;
        post(() -> {
          pendingTiles.remove(cellIndex);
          if (!session.closed && loaded != null) {
            bitmapCache.put(cellIndex, loaded);
            invalidate();
          } else if (loaded != null) loaded.recycle();
        });
      });
    }

    /**
     * In group mode the height is one 104-unit row per full or partial row of cells, plus 12. In
     * list mode it is 25 plus each card's height and a 15-unit gap. The scroll is then clamped to
     * the new range.
     */
    void updateContentHeight() {
      if (groupMode) {
        int columns = columnCount();
        int rows = (session.state.groups.get(session.state.currentGroup).cells.size() + columns - 1)
            / columns;
        contentHeight = 12 + rows * 104;
      } else {
        contentHeight = 20 + 5;
        for (ReviewGroup group : session.state.sortedGroups(true)) {
          contentHeight += groupHeight(group) + 15;
        }
      }
      scrollY = getScrollBar().clampScroll(scrollY);
    }

    ScrollbarMetrics getScrollBar() {
      return new ScrollbarMetrics(listTop, footerTop(), contentHeight, designWidth);
    }

    float maxScroll() {
      return getScrollBar().scrollRange;
    }

    void setTextStyle(float size, boolean bold, boolean compact) {
      paint.setTypeface(compact ? typeface : Typeface.DEFAULT);
      paint.setTextSize(size);
      paint.setFakeBoldText(bold);
      paint.setStyle(Paint.Style.FILL);
    }

    float measureText(String value, float size, boolean bold, boolean compact) {
      setTextStyle(size, bold, compact);
      return paint.measureText(value);
    }

    /**
     * Centres the text vertically: the baseline sits half of (ascent + descent) below the box
     * centre, and compact text is nudged up one unit. Fake bold is reset so it does not carry
     * over.
     */
    void drawText(Canvas canvas, String value, float x, float y, float width,
        float height, float size, String color, boolean center, boolean bold,
        boolean compact) {
      setTextStyle(size, bold, compact);
      paint.setColor(parseColor(color));
      paint.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
      canvas.drawText(value, center ? x + width / 2 : x,
          y + height / 2 - (paint.ascent() + paint.descent()) / 2 - (compact ? 1 : 0), paint);
      paint.setFakeBoldText(false);
    }

    void drawLabel(Canvas canvas, String value, float x, float y, float width,
        float height, float size, String color, boolean center, boolean bold,
        boolean compact) {
      canvas.save();
      canvas.clipRect(x, y, x + width, y + height);
      drawText(canvas, value, x, y, width, height, size, color, center, bold, compact);
      canvas.restore();
    }

    void fillRoundRect(Canvas canvas, float x, float y, float width, float height,
        String color, float radius) {
      paint.setColor(parseColor(color));
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    /**
     * The stroke is inset by half its width and the radius reduced to match, so the outline stays
     * inside the given bounds. The style is reset to fill afterwards.
     */
    void strokeRoundRect(Canvas canvas, float x, float y, float width, float height,
        float radius, String color, float stroke) {
      paint.setColor(parseColor(color));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(stroke);
      float half = stroke / 2;
      radius = Math.max(0, radius - half);
      canvas.drawRoundRect(x + half, y + half, x + width - half, y + height - half,
          radius, radius, paint);
      paint.setStyle(Paint.Style.FILL);
    }

    float clamp(float value, float minimum, float maximum) {
      return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Searches from the newest region back, so the region drawn last wins.
     */
    HitRegion hitRegionAt(float x, float y) {
      for (int i = hitRegions.size() - 1; i >= 0; i--) {
        if (hitRegions.get(i).bounds.contains(x, y)) return hitRegions.get(i);
      }
      return null;
    }

    /**
     * Empty rectangles are dropped. While the list is being drawn, `intersect` trims the rectangle
     * in place to the visible list, and a region wholly outside it is dropped.
     */
    void addHitRegion(float x, float y, float width, float height, Runnable action, int index) {
      RectF rect = new RectF(x, y, x + width, y + height);
      if (rect.isEmpty() || collectingHits && !rect.intersect(0, listTop,
          designWidth, footerTop())) return;
      hitRegions.add(new HitRegion(rect, action, index));
    }

    /**
     * Ignored while the session is closed or frozen, or while a prompt is already showing. Next
     * with no unrecognised cells commits without a prompt. Every other case asks first.
     */
    void confirmAction(String action) {
      if (session.closed || session.frozen
          || promptDialog != null && promptDialog.isShowing()) return;
      String message = action.equals("back")
          ? "\u786e\u8ba4\u8fd4\u56de\u4e0a\u4e00\u6b65\u5417\uff1f\u5f53\u524d\u9875\u9762\u7684\u8bc6\u522b\u7ed3\u679c\u5c06\u88ab\u91cd\u7f6e\uff01"
          : action.equals("retry")
          ? "\u91cd\u65b0\u8bc6\u522b\u5c06\u91cd\u7f6e\u5f53\u524d\u4eba\u5de5\u6838\u5bf9\u7ed3\u679c\uff0c\u662f\u5426\u7ee7\u7eed\uff1f"
          : "\u8fd8\u6709 " + session.state.groups.get("unrecognised").cells.size()
          + " \u4e2a\u672a\u8bc6\u522b\u8272\u5757\uff0c\u7ee7\u7eed\u540e\u5c06\u6309\u7a7a\u767d\u5904\u7406\u3002";
      // The commit freezes the session. Next snapshots the cells and saves the assignments, while
      // back and retry delete the saved file. The action is then queued as an event.
      Runnable commit = () -> runGuarded(() -> {
        if (session.closed || session.frozen) return;
        session.state.interacting = false;
        session.state.applyPatch(new org.json.JSONArray());
        session.frozen = true;
        if (action.equals("next")) {
          session.frozenCells = new org.json.JSONArray();
          for (JSONObject cell : session.state.cells) {
            // Each cell is copied through its JSON text, so later edits to `state.cells` do not
            // change the frozen result.
            session.frozenCells.put(new JSONObject(cell.toString()));
          }
          session.saveAssignments();
        } else if (session.file != null) {
          File file = session.file;
          IO.execute(() -> new AtomicFile(file).delete());
        }
        session.pushEvents(action, null);
      });
      if (!action.equals("next")
          || !session.state.groups.get("unrecognised").cells.isEmpty()) {
        String title = action.equals("next") ? "\u7ee7\u7eed\u8fd8\u539f" : "\u8bf7\u786e\u8ba4";
        showPrompt(title, message, "\u53d6\u6d88", "\u786e\u5b9a", commit);
      } else commit.run();
    }

    /**
     * Only one prompt is shown at a time. The dismiss listener clears the field only if it still
     * refers to this dialog, so a newer prompt is not forgotten.
     */
    void showPrompt(String title, String message, String neutral, String confirm,
        Runnable task) {
      if (session.closed || session.activity.isFinishing() || session.activity.isDestroyed()
          || promptDialog != null && promptDialog.isShowing()) return;
      promptDialog = new IslandPromptDialog(session.activity, title, message, neutral, confirm,
          neutral != null, null, task);
      promptDialog.setOnDismissListener(current -> {
        if (promptDialog == current) promptDialog = null;
      });
      promptDialog.show();
    }

    void dismissPrompt() {
      if (promptDialog != null) {
        promptDialog.dismiss();
        promptDialog = null;
      }
    }

    /** Restores the system UI, drops dialogs and callbacks and removes the view from its parent. */
    void detach() {
      dismissPrompt();
      session.activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
      removeCallbacks(flingTick);
      flinging = false;
      if (legendDialog != null) {
        legendDialog.dismissSilently();
      }
      if (getParent() instanceof ViewGroup) {
        ((ViewGroup) getParent()).removeView(this);
      }
      bitmapCache.evictAll();
      icons.clear();
    }

    /**
     * In list mode the selection covers every cell. In group mode it covers the current group's
     * cells, and the previous selection is passed to `recordSelection`.
     */
    void selectAll(boolean invert) {
      java.util.LinkedHashSet<Integer> before = new java.util.LinkedHashSet<>(session.state.selected);
      if (!groupMode) {
        java.util.ArrayList<Integer> indices = new java.util.ArrayList<>();
        for (int i = 0; i < session.state.cells.length; i++) indices.add(i);
        session.state.selectCells(indices, invert);
      } else {
        session.state.selectCells(session.state.groupCells(session.state.currentGroup), invert);
      }
      if (groupMode) session.state.recordSelection(before, scrollY);
      invalidate();
    }

    void assignSelection(String groupId) {
      runGuarded(() -> {
        org.json.JSONArray changes = session.state.moveSelection(groupId, scrollY);
        session.applyChanges(changes);
        session.state.applyPatch(new org.json.JSONArray());
      });
    }

    /**
     * Mismatched groups are those with an expected count that differs from their actual cell
     * count.
     */
    java.util.ArrayList<ReviewGroup> getHintGroups() {
      java.util.ArrayList<ReviewGroup> result = new java.util.ArrayList<>();
      for (ReviewGroup group : session.state.groups.values()) {
        if (group.expected != null && !group.expected.equals(group.cells.size())) result.add(group);
      }
      return result;
    }

    /**
     * Cycles through the mismatched groups, wrapping around: with 3 groups and the cursor at 2,
     * the next is 0. It scrolls the list to the target card's top, computed the same way as
     * `drawColorGroups`.
     */
    void jumpToNextHint() {
      java.util.ArrayList<ReviewGroup> hints = getHintGroups();
      if (hints.isEmpty()) return;
      hintCursor = (hintCursor + 1) % hints.size();
      String target = hints.get(hintCursor).id;
      float y = 20;
      for (ReviewGroup group : session.state.sortedGroups(true)) {
        if (group.id.equals(target)) {
          scrollY = clamp(y, 0, maxScroll());
          return;
        }
        y += groupHeight(group) + 15;
      }
    }

    void openColorPicker() {
      if (session.state.selected.isEmpty()) {
        showToast("\u8bf7\u5148\u9009\u62e9\u8272\u5757");
        return;
      }
      runGuarded(() -> {
        // The picker gets every library colour. The recognised list holds only colours whose id is
        // also a colour group.
        org.json.JSONArray recognised = new org.json.JSONArray();
        org.json.JSONArray library = new org.json.JSONArray();
        for (JSONObject color : session.state.colors.values()) {
          library.put(color);
          ReviewGroup group = session.state.groups.get(color.optString("id"));
          if (group != null && group.type.equals("color")) recognised.put(color);
        }
        JSONObject legend = new JSONObject()
            .put("protocolVersion", 1)
            .put("requestId", session.sessionId + "_picker").put("mode", "move")
            .put("colorPickerMode", false)
            .put("selectedCount", session.state.selected.size())
            .put("recognisedColors", recognised)
            .put("libraryColors", library);
        XhsLegendClassifyDialog dialog = new XhsLegendClassifyDialog(
            session.activity, legend, (requestId, action, targetId) -> {
              legendDialog = null;
              if (action.equals("confirm") && !session.closed) {
                assignSelection(targetId);
              }
            });
        legendDialog = dialog;
        dialog.show();
      });
    }

    /**
     * Redraws only after success. Any checked or runtime exception is logged and shown in a prompt
     * instead of being thrown out of a draw or touch handler.
     */
    void runGuarded(ThrowingRunnable task) {
      try {
        task.run();
        invalidate();
      } catch (Exception error) {
        reportError(error);
      }
    }

    void reportError(Exception error) {
      Log.e("XhsReview", "review operation", error);
      showPrompt("\u63d0\u793a",
          "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff1a" + error.getMessage(), null,
          "\u77e5\u9053\u4e86", null);
    }

    void showToast(String message) {
      android.widget.Toast.makeText(session.activity, message, android.widget.Toast.LENGTH_SHORT)
          .show();
    }

    /**
     * Page size shared by result pages and by the change lists carried in each event.
     */
    static final int PAGE = 512;
    /**
     * In design units, not pixels.
     */
    static final float TOUCH_SLOP = 10;
  }
}
