/*
 * Plays one video, given as a URL or a local path, full screen with controls drawn by three inner
 * View subclasses. onCreate checks the intent extra, chooses the orientation handling, builds the
 * view tree in buildPage, wires MediaPlayer callbacks in bindPlayer, then starts a 200 ms progress
 * poll on the main-thread handler. The flags prepared, completed and seekTracking are shared by
 * the touch handlers, the poll and the player callbacks, and decide what each may do to the
 * VideoView. layoutControls sizes every control from one scale factor taken from the root size,
 * and reruns when that size changes. closePage and onDestroy clear the handler and stop playback.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cocos.game.utils.PadOrientationController;

import java.io.File;

/**
 * Full-screen video page whose controls are drawn with plain native views.
 */
public final class NativeVideoActivity extends Activity {
    /**
     * Intent extra key. The value may be an absolute file path or a URI string; a missing or blank
     * value makes onCreate finish before any view is built.
     */
    public static final String EXTRA_VIDEO_URL = "video_url";

    /**
     * Icon codes for PlaybackButton. Any code other than close or pause draws the play triangle.
     */
    private static final int ICON_CLOSE = 0;
    private static final int ICON_PLAY = 1;
    private static final int ICON_PAUSE = 2;
    /**
     * How long the pause icon stays on screen after playback starts or resumes, before
     * hidePauseIcon hides it.
     */
    private static final long PAUSE_ICON_VISIBLE_MS = 2000L;

    /**
     * Carries both the progress poll and the icon-hide task, so removeCallbacksAndMessages(null)
     * on this handler stops both.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private VideoView videoView;
    private View topShade;
    private View bottomShade;
    private PlaybackButton closeButton;
    private PlaybackButton stateButton;
    private VideoSeekBar progressBar;
    private LoadingSpinner loadingSpinner;
    private TextView loadingLabel;
    /**
     * Set by onPrepared and cleared by onError; while false, taps, seeks and the poll leave the
     * player alone.
     */
    private boolean prepared;
    /**
     * Set when playback reaches the end, so the next toggle rewinds to 0 before starting.
     */
    private boolean completed;
    /**
     * True from finger down on the seek bar until release, so the poll does not overwrite the
     * position being dragged.
     */
    private boolean seekTracking;
    private PadOrientationController padOrientation;

    /**
     * Hides the state button only while the video is actually playing, so a paused or failed
     * player keeps its icon visible.
     */
    private final Runnable hidePauseIcon = new Runnable() {
        @Override public void run() {
            if (stateButton != null && prepared && videoView.isPlaying()) {
                stateButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Every 200 ms sets the bar to position divided by duration, e.g. 30000 of 120000 ms gives
     * 0.25. It reposts itself on every run, so only removing it from the handler stops it;
     * IllegalStateException from a player in the wrong state is swallowed and the loop carries on.
     */
    private final Runnable updateProgress = new Runnable() {
        @Override public void run() {
            if (prepared && !seekTracking) {
                try {
                    // A negative duration (unknown length) is clamped to 0, and the division is
                    // then skipped.
                    int duration = Math.max(0, videoView.getDuration());
                    if (duration > 0) progressBar.setProgress((float) videoView.getCurrentPosition() / duration);
                } catch (IllegalStateException ignored) { }
            }
            progressHandler.postDelayed(this, 200L);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        String videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        // Finishing here happens before buildPage, so onDestroy must cope with null views, which
        // its null checks do.
        if (videoUrl == null || videoUrl.trim().isEmpty()) {
            finish();
            return;
        }
        // A smallest width of 600 dp or more is treated as a tablet: the controller handles
        // orientation and layoutControls scales from the shorter side. Otherwise the page is
        // locked to portrait.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            padOrientation = new PadOrientationController(this);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        buildPage();
        bindPlayer(videoUrl.trim());
        // Starts the progress loop; it keeps running until closePage or onDestroy clears the
        // handler.
        progressHandler.post(updateProgress);
    }

    /**
     * Back goes through closePage, so playback stops and the handler is cleared before the page
     * finishes.
     */
    @Override public void onBackPressed() {
        closePage();
    }

    @Override protected void onPause() {
        if (padOrientation != null) padOrientation.pause();
        super.onPause();
        // Pausing here leaves the player paused on return; the first-prepare rule in onPrepared
        // keeps it that way when the surface is rebuilt.
        if (prepared && videoView.isPlaying()) {
            videoView.pause();
            hideLoading();
            showPausedFeedback();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (padOrientation != null) padOrientation.resume();
    }

    @Override protected void onDestroy() {
        // Removes every pending task on the handler, then stops the spinner's frame callbacks and
        // the player.
        progressHandler.removeCallbacksAndMessages(null);
        if (loadingSpinner != null) loadingSpinner.stop();
        if (videoView != null) videoView.stopPlayback();
        super.onDestroy();
    }

    private void buildPage() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);
        // Recomputes control sizes only when the root's width or height changes, e.g. on rotation;
        // a move with the same size is ignored.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) layoutControls();
        });
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoView = new VideoView(this);
        videoView.setBackgroundColor(Color.BLACK);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Only ACTION_UP toggles playback; returning true for ACTION_DOWN as well is what makes
        // the later UP reach this listener.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) togglePlayback();
                return true;
            }
        });

        topShade = new View(this);
        // Alpha 51 of 255, about 20% black, darkens the strips behind the close button and the
        // seek bar.
        topShade.setBackgroundColor(Color.argb(51, 0, 0, 0));
        root.addView(topShade);
        bottomShade = new View(this);
        bottomShade.setBackgroundColor(Color.argb(51, 0, 0, 0));
        root.addView(bottomShade);

        closeButton = new PlaybackButton(ICON_CLOSE);
        closeButton.setContentDescription("关闭视频");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { closePage(); }
        });
        root.addView(closeButton);

        stateButton = new PlaybackButton(ICON_PLAY);
        stateButton.setContentDescription("切换视频播放状态");
        // Stays hidden until the first paused or playing feedback.
        stateButton.setVisibility(View.GONE);
        stateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { togglePlayback(); }
        });
        root.addView(stateButton);

        progressBar = new VideoSeekBar();
        progressBar.setContentDescription("视频播放进度");
        // Seeks on every down, move and release to round(duration × fraction), e.g. 0.5 of 90000
        // ms gives 45000. The release flag ends tracking so the poll takes over the bar again.
        progressBar.setListener(new SeekListener() {
            @Override public void onTrackingStarted() { seekTracking = true; }

            @Override public void onProgressChanged(float fraction, boolean release) {
                if (prepared) {
                    int duration = Math.max(0, videoView.getDuration());
                    if (duration > 0) videoView.seekTo(Math.round(duration * fraction));
                }
                if (release) seekTracking = false;
            }
        });
        root.addView(progressBar);

        loadingSpinner = new LoadingSpinner();
        root.addView(loadingSpinner);
        loadingLabel = new TextView(this);
        loadingLabel.setText("视频加载中...");
        loadingLabel.setTextColor(Color.WHITE);
        loadingLabel.setGravity(Gravity.CENTER);
        loadingLabel.setIncludeFontPadding(false);
        root.addView(loadingLabel);

        // Shown until the player reports rendering start or buffering end, or until completion or
        // an error.
        showLoading();
        // Deferred because the root has zero size until its first layout pass, and layoutControls
        // reads that size.
        root.post(new Runnable() {
            @Override public void run() { layoutControls(); }
        });
    }

    private void bindPlayer(String source) {
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Buffering start shows the spinner again mid-playback. Returning false leaves any
                // further handling to VideoView.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showLoading();
                } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    hideLoading();
                    showPlayingFeedback();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    hideLoading();
                }
                return false;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mediaPlayer) {
                // Only the first preparation starts playback. A surface rebuilt on return prepares
                // again and stays paused, as onPause left it.
                boolean firstPrepare = !prepared;
                prepared = true;
                completed = false;
                // Clears the black background set in buildPage so the video frames become visible.
                videoView.setBackgroundColor(Color.TRANSPARENT);
                mediaPlayer.setLooping(false);
                if (firstPrepare) videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mediaPlayer) {
                completed = true;
                hideLoading();
                showPausedFeedback();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Clearing prepared disables toggling, seeking and polling. Returning true tells
            // VideoView the error is handled, so it does not run its own error handling.
            @Override public boolean onError(MediaPlayer mediaPlayer, int type, int code) {
                prepared = false;
                hideLoading();
                Toast.makeText(NativeVideoActivity.this, "视频加载失败", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // A path starting with "/" that exists becomes a file URI; anything else, including an
        // absolute path that does not exist, is parsed as given.
        Uri uri = source.startsWith("/") && new File(source).exists() ? Uri.fromFile(new File(source)) : Uri.parse(source);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
    }

    /**
     * Used by both the back key and the close button.
     */
    private void closePage() {
        progressHandler.removeCallbacksAndMessages(null);
        if (videoView != null) videoView.stopPlayback();
        finish();
    }

    /**
     * Does nothing before preparation. After completion it rewinds to 0 first, so a tap replays
     * from the start.
     */
    private void togglePlayback() {
        if (!prepared) return;
        if (videoView.isPlaying()) {
            videoView.pause();
            hideLoading();
            showPausedFeedback();
        } else {
            if (completed) {
                videoView.seekTo(0);
                completed = false;
            }
            videoView.start();
            showPlayingFeedback();
        }
    }

    private void showPausedFeedback() {
        // Cancels any pending hide so the play icon stays until the next toggle.
        progressHandler.removeCallbacks(hidePauseIcon);
        stateButton.setIcon(ICON_PLAY);
        stateButton.setVisibility(View.VISIBLE);
        stateButton.bringToFront();
    }

    private void showPlayingFeedback() {
        // Removing the earlier hide first restarts the 2000 ms window on every call.
        progressHandler.removeCallbacks(hidePauseIcon);
        stateButton.setIcon(ICON_PAUSE);
        stateButton.setVisibility(View.VISIBLE);
        stateButton.bringToFront();
        progressHandler.postDelayed(hidePauseIcon, PAUSE_ICON_VISIBLE_MS);
    }

    private void showLoading() {
        if (loadingSpinner == null || loadingLabel == null) return;
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        loadingSpinner.start();
        loadingSpinner.bringToFront();
        loadingLabel.bringToFront();
        // Lifts the close button above the spinner and label so it stays tappable while loading.
        if (closeButton != null) closeButton.bringToFront();
    }

    private void hideLoading() {
        if (loadingSpinner == null || loadingLabel == null) return;
        loadingSpinner.stop();
        loadingSpinner.setVisibility(View.GONE);
        loadingLabel.setVisibility(View.GONE);
    }

    private void layoutControls() {
        if (closeButton == null || loadingLabel == null) return;
        // Example: a phone root 1080 px wide gives 1080/750 = 1.44, so the close button is
        // round(70×1.44) = 101 px, with margins of 86 px top and 58 px right. The 0.5 floor also
        // applies before layout, when the width is 0.
        int reference = padOrientation == null ? root.getWidth() : Math.min(root.getWidth(), root.getHeight());
        float scale = Math.max(0.5f, reference / 750f);
        int closeSize = Math.round(70f * scale);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = Math.round(60f * scale);
        closeParams.rightMargin = Math.round(40f * scale);
        closeButton.setLayoutParams(closeParams);

        int playSize = Math.round(100f * scale);
        FrameLayout.LayoutParams stateParams = new FrameLayout.LayoutParams(playSize, playSize);
        stateParams.gravity = Gravity.CENTER;
        stateButton.setLayoutParams(stateParams);

        int topHeight = Math.round(150f * scale);
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, topHeight, Gravity.TOP);
        topShade.setLayoutParams(topParams);
        int bottomHeight = Math.round(135f * scale);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight, Gravity.BOTTOM);
        bottomShade.setLayoutParams(bottomParams);

        // At scale 1.44 the bar is 72 px high and 1080 − 173 = 907 px wide. Its bottom margin is
        // 115 − 36 = 79, which puts the bar's centre 115 px above the bottom edge.
        int barHeight = Math.round(50f * scale);
        int inset = Math.round(120f * scale);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                Math.max(1, root.getWidth() - inset), barHeight);
        progressParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        progressParams.bottomMargin = Math.max(0, Math.round(80f * scale) - barHeight / 2);
        progressBar.setScale(scale);
        progressBar.setLayoutParams(progressParams);

        int spinnerSize = Math.round(120f * scale);
        // The spinner is centred with an explicit top margin rather than CENTER gravity, so the
        // label can be placed 5×scale below its bottom edge.
        int spinnerTop = Math.max(0, (root.getHeight() - spinnerSize) / 2);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        spinnerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        spinnerParams.topMargin = spinnerTop;
        loadingSpinner.setScale(scale);
        loadingSpinner.setLayoutParams(spinnerParams);
        loadingLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f * scale);
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        labelParams.topMargin = spinnerTop + spinnerSize + Math.round(5f * scale);
        loadingLabel.setLayoutParams(labelParams);
        // bringToFront moves a child to the end of the drawing order, so these calls rebuild the
        // stacking from back to front, ending with the close button. The state button is lifted
        // only when it is showing.
        topShade.bringToFront();
        bottomShade.bringToFront();
        progressBar.bringToFront();
        if (stateButton.getVisibility() == View.VISIBLE) stateButton.bringToFront();
        loadingSpinner.bringToFront();
        loadingLabel.bringToFront();
        closeButton.bringToFront();
    }

    /**
     * The seek bar calls onTrackingStarted once on finger down, then onProgressChanged with
     * release false on down and move, and with true on up or cancel.
     */
    private interface SeekListener {
        void onTrackingStarted();
        void onProgressChanged(float fraction, boolean release);
    }

    /**
     * Draws a disc sized to the shorter side: a white disc with a black X for close, or a
     * translucent grey disc with black pause bars or a play triangle.
     */
    private final class PlaybackButton extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int icon;

        PlaybackButton(int icon) {
            super(NativeVideoActivity.this);
            this.icon = icon;
            setClickable(true);
        }

        void setIcon(int icon) {
            this.icon = icon;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float size = Math.min(getWidth(), getHeight());
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(icon == ICON_CLOSE ? Color.WHITE : Color.argb(210, 190, 190, 190));
            canvas.drawCircle(cx, cy, size / 2f, paint);
            paint.setColor(Color.BLACK);
            if (icon == ICON_CLOSE) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(size * 0.11f);
                // The X runs from corner to corner of the view, inset by 0.31 of the size; at 101
                // px that is about 31 px, with a stroke about 11 px wide.
                float margin = size * 0.31f;
                canvas.drawLine(margin, margin, getWidth() - margin, getHeight() - margin, paint);
                canvas.drawLine(getWidth() - margin, margin, margin, getHeight() - margin, paint);
            } else if (icon == ICON_PAUSE) {
                paint.setStyle(Paint.Style.FILL);
                float barWidth = size * 0.10f;
                // The bars start at cx − 0.16·size and cx + 0.06·size and are each 0.10·size wide,
                // so the pair spans cx ± 0.16·size with a 0.12·size gap.
                float leftBar = cx - size * 0.16f;
                float height = size * 0.40f;
                canvas.drawRect(leftBar, cy - height / 2f, leftBar + barWidth, cy + height / 2f, paint);
                float rightBar = cx + size * 0.06f;
                canvas.drawRect(rightBar, cy - height / 2f, rightBar + barWidth, cy + height / 2f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                // The triangle spans from cx − 0.12·size to cx + 0.22·size and is 0.44·size tall.
                float left = cx - size * 0.12f;
                float half = size * 0.22f;
                path.moveTo(left, cy - half);
                path.lineTo(cx + half, cy);
                path.lineTo(left, cy + half);
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Draws a rounded track inset at both ends by the knob radius so the knob is never clipped,
     * fills the played part, outlines the track, then draws the knob at the progress point.
     */
    private final class VideoSeekBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float progress;
        private float scale = 1f;
        private SeekListener listener;

        VideoSeekBar() {
            super(NativeVideoActivity.this);
            setClickable(true);
        }

        void setProgress(float fraction) {
            // Clamped to the range 0 to 1 whatever the caller passes.
            progress = Math.max(0f, Math.min(1f, fraction));
            invalidate();
        }

        void setListener(SeekListener listener) { this.listener = listener; }

        void setScale(float scale) {
            this.scale = Math.max(0.1f, scale);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float circleRadius = 25f * scale;
            float trackHeight = 20f * scale;
            // The outline is at least 2 px wide, even at small scales.
            float strokeWidth = Math.max(2f, 2f * scale);
            float left = circleRadius;
            float right = getWidth() - circleRadius;
            float top = (getHeight() - trackHeight) / 2f;
            float bottom = top + trackHeight;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRoundRect(left, top, right, bottom, trackHeight / 2f, trackHeight / 2f, paint);
            float circleX = left + (right - left) * progress;
            // Clipping the full rounded track to left..circleX keeps the rounded left end on the
            // filled part. The fill is skipped at progress 0.
            if (circleX > left) {
                canvas.save();
                canvas.clipRect(left, top, circleX, bottom);
                paint.setColor(Color.rgb(255, 192, 1));
                canvas.drawRoundRect(left, top, right, bottom, trackHeight / 2f, trackHeight / 2f, paint);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.BLACK);
            // Insetting by half the stroke keeps the outline inside the track bounds.
            float strokeOffset = strokeWidth / 2f;
            canvas.drawRoundRect(left + strokeOffset, top + strokeOffset, right - strokeOffset, bottom - strokeOffset,
                    Math.max(0f, trackHeight / 2f - strokeOffset), Math.max(0f, trackHeight / 2f - strokeOffset), paint);
            float knobX = left + (right - left) * progress;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(255, 192, 1));
            canvas.drawCircle(knobX, getHeight() / 2f, circleRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(Color.BLACK);
            canvas.drawCircle(knobX, getHeight() / 2f, circleRadius - strokeOffset, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                if (listener != null) listener.onTrackingStarted();
                setProgress(fractionAt(event.getX()));
                if (listener != null) listener.onProgressChanged(progress, false);
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                setProgress(fractionAt(event.getX()));
                if (listener != null) listener.onProgressChanged(progress, false);
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                setProgress(fractionAt(event.getX()));
                if (listener != null) listener.onProgressChanged(progress, true);
                // Up and cancel count as a click, so accessibility click handling also fires.
                performClick();
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Maps x onto the track between the knob centres. At width 907 and scale 1.44 the radius
         * is 36 and the track runs from 36 to 871, so x = 453.5 gives 0.5. The 1 px floor prevents
         * division by zero on a tiny view.
         */
        private float fractionAt(float x) {
            float circleRadius = 25f * scale;
            float left = circleRadius;
            float right = getWidth() - circleRadius;
            return Math.max(0f, Math.min(1f, (x - left) / Math.max(1f, right - left)));
        }
    }

    /**
     * A white 270° arc whose start angle advances 6° on each animation frame while spinning; at 60
     * frames per second that is one turn per second.
     */
    private final class LoadingSpinner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float scale = 1f;
        private float angle;
        private boolean spinning;
        private final Runnable spinTask = new Runnable() {
            @Override public void run() {
                if (!spinning) return;
                angle = (angle + 6f) % 360f;
                invalidate();
                postOnAnimation(this);
            }
        };

        LoadingSpinner() {
            super(NativeVideoActivity.this);
            setClickable(false);
        }

        void setScale(float scale) {
            this.scale = Math.max(0.1f, scale);
        }

        void start() {
            // Returns early when already spinning, so repeated showLoading calls post only one
            // frame callback chain.
            if (spinning) return;
            spinning = true;
            postOnAnimation(spinTask);
        }

        void stop() {
            spinning = false;
            // Clearing the flag also ends a frame callback that has already been posted, since
            // spinTask checks it first.
            removeCallbacks(spinTask);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float stroke = 8f * scale;
            // The inset is half the stroke plus 8×scale of padding, so the round-capped arc stays
            // inside the view.
            float inset = stroke / 2f + 8f * scale;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.WHITE);
            canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, angle, 270f, false, paint);
        }
    }
}
