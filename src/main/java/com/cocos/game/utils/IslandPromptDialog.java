/*
 * Shows a modal prompt built entirely in code. The constructor loads the font and artwork and
 * wraps the message once. onCreate turns the window into a transparent full-screen surface and
 * installs a RootLayout. Each time RootLayout reports a size change it calls layoutPanel, which
 * discards the panel and rebuilds it at a new scale. Every button, the back key and the close icon
 * go through finish, which slides the panel out, dismisses the dialog and then runs the chosen
 * action. The closing flag, shared with RootLayout, stops further relayouts and duplicate exits.
 */
package com.cocos.game.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Native full-screen island-style prompt dialog.
 * All source coordinates are from the 568 x 600 dialog design; the panel scales uniformly to the window.
 */
public final class IslandPromptDialog extends Dialog {
    /**
     * Design canvas size in design units. All positions below are multiplied by scale to get
     * pixels.
     */
    private static final float WIDTH = 568f;
    private static final float HEIGHT = 600f;
    /**
     * Height of the header artwork. The body's rounded frame starts at half this height, so the
     * artwork overlaps its top edge.
     */
    private static final float HEADER = 128.74667f;

    private final String title;
    private final String message;
    private final String cancelText;
    private final String confirmText;
    private final boolean showClose;
    private final Runnable onCancelAction;
    private final Runnable onConfirmAction;
    private final Typeface font;
    private final Bitmap header;
    private final Bitmap close;
    private FrameLayout root;
    private FrameLayout panel;
    private ValueAnimator maskAnimation;
    /**
     * Pixels per design unit, set by layoutPanel. It is zero until the first layout, so px, text
     * and PanelView are only meaningful after that.
     */
    private float scale;
    /**
     * Set by finish and dismiss. Once true, finish ignores further taps and RootLayout skips
     * pending relayouts. It is package-private because RootLayout reads it.
     */
    boolean closing;

    public IslandPromptDialog(Activity activity, String title, String message, String cancelText, String confirmText, boolean showTitleClose, Runnable onCancel, Runnable onConfirm) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setOwnerActivity(activity);
        this.title = title;
        this.message = wrapMessage(message);
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.showClose = showTitleClose;
        this.onCancelAction = onCancel;
        this.onConfirmAction = onConfirm;
        // Font and both bitmaps are loaded eagerly. readBitmap throws IllegalStateException when
        // artwork is missing or undecodable, so construction fails rather than showing a broken
        // dialog.
        font = Typeface.createFromAsset(activity.getAssets(), "xhs-color-review/han.ttf");
        header = readBitmap(activity, "pop_ip_head.png");
        close = readBitmap(activity, "close_yellow.png");
        // Outside taps do nothing, so the dialog closes only through back, a button or the close
        // icon.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Back acts like the cancel button and runs onCancelAction, even when no cancel button is
     * shown.
     */
    @Override
    public void onBackPressed() { finish(onCancelAction); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The system dim is cleared because the 50% black mask is drawn by root's animated
        // background instead.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Window animations are turned off so only the panel's own slide-in and slide-out
        // animations play.
        window.setWindowAnimations(0);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            // On API 28 and later the window may extend into short-edge display cutouts.
            CutoutModeHelper.applyCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(params);
        }
        // Only the root exists at this point. The panel is built by layoutPanel once RootLayout
        // reports a real size.
        root = new RootLayout(this, getContext());
        root.setClickable(true);
        root.setClipChildren(false);
        setContentView(root);
    }

    @Override
    public void dismiss() {
        // closing is set before super.dismiss so that a relayout already posted by RootLayout
        // returns without rebuilding, and running animators are cancelled so they don't touch a
        // dismissed window.
        closing = true;
        if (panel != null) panel.animate().cancel();
        if (maskAnimation != null) maskAnimation.cancel();
        super.dismiss();
    }

    /**
     * Rebuilds the panel for the given parent size. It must run on the UI thread after onCreate,
     * since it uses root.
     */
    final void layoutPanel(int parentW, int parentH) {
        boolean firstLayout = panel == null;
        if (panel != null) {
            panel.animate().cancel();
            // The old panel and its views are dropped entirely. Every child is recreated below at
            // the new scale.
            root.removeView(panel);
        }
        // One design unit maps to the smaller of the width and height ratios against a 720 x 800
        // reference, so the whole dialog fits. For example, 1080 x 1920 gives min(1.5, 2.4) = 1.5,
        // and on a tablet that becomes 1.05.
        scale = Math.min(parentW / 720f, parentH / 800f);
        if (DeviceLayoutInfo.get(getContext()).isRealPad) scale *= 0.7f;
        panel = new FrameLayout(getContext());
        panel.setClipChildren(false);
        // The panel reaches 70 design units above the dialog body to hold the close button.
        panel.setClickable(true);
        // The panel is 35 units wider and 70 taller than the body so the close icon at x 533..603,
        // y 0..70 fits inside it.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(px(WIDTH + 35), px(HEIGHT + 70));
        // The body, not the whole panel, is centred. For example, 1080 wide at scale 1.5 gives
        // (1080 - 852) / 2 = 114 pixels.
        panelParams.leftMargin = Math.round((parentW - WIDTH * scale) / 2f);
        // Moving up by the 70-unit close strip keeps the body itself vertically centred.
        panelParams.topMargin = Math.round((parentH - HEIGHT * scale) / 2f - 70f * scale);
        root.addView(panel, panelParams);

        // The body frame sits 70 units down, below the close-button strip.
        place(new PanelView(), 0, 70, WIDTH, HEIGHT);

        TextView body = text(message, 29, 0xFF5E5C53);
        body.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The extra spacing is 40 design units minus the font's natural spacing, so every line
        // takes exactly 40 units whatever the font metrics.
        body.setLineSpacing(scale * 40f - body.getPaint().getFontSpacing(), 1f);
        // The -1 limit keeps trailing empty strings, so a message ending in a newline still counts
        // that empty line.
        String[] lines = message.split("\n", -1);
        float contentWidth = 0;
        // Widths are measured in pixels and divided back into design units, so the block is sized
        // by its widest line and then centred horizontally.
        for (String line : lines) contentWidth = Math.max(contentWidth, body.getPaint().measureText(line) / scale);
        // Each line takes 40 units, with at least one line. For example, 3 lines give 120, so the
        // top is 359.37335 - 60 = 299.37, centring the block on y 359.37335.
        float textHeight = Math.max(40f, lines.length * 40f);
        place(body, (WIDTH - contentWidth) / 2f, 359.37335f - textHeight / 2f, contentWidth + 1f, textHeight);

        boolean showCancel = cancelText != null && !cancelText.isEmpty();
        // Two narrow buttons with equal gaps, or one wide centred button.
        float buttonWidth = showCancel ? 212f : 421f;
        // With two buttons the margin is (568 - 424) / 3 = 48, placing them at x 48 and 308. With
        // one button the margin is negative but unused, and x = (568 - 421) / 2 = 73.5.
        float margin = (WIDTH - buttonWidth * 2f) / 3f;
        float x = showCancel ? margin : (WIDTH - buttonWidth) / 2f;
        if (showCancel) {
            button(cancelText, x, buttonWidth, false, () -> finish(onCancelAction));
            x += buttonWidth + margin;
        }
        // The confirm button is always shown, in the primary style, last and to the right.
        button(confirmText, x, buttonWidth, true, () -> finish(onConfirmAction));

        if (showClose) {
            View closeButton = new View(getContext()) {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                @Override protected void onDraw(Canvas canvas) {
                    canvas.drawBitmap(close, null, new RectF(0, 0, getWidth(), getHeight()), paint);
                }
                @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    info.setClassName(android.widget.Button.class.getName());
                }
            };
            closeButton.setContentDescription("关闭");
            // The close icon runs no action. It only animates out and dismisses.
            closeButton.setOnClickListener(v -> finish(null));
            place(closeButton, WIDTH - 35, 0, 70, 70);
        }

        if (firstLayout) {
            // The panel starts just below the window: half the parent height plus half the scaled
            // body height down from its resting place.
            panel.setTranslationY(parentH / 2f + HEIGHT * scale / 2f);
            panel.animate().translationY(0).setDuration(500).setInterpolator(new OvershootInterpolator(1.70158f)).start();
        }
        if (maskAnimation != null) maskAnimation.cancel();
        // On the first layout the mask fades from alpha 0 to 128. Later relayouts start at 128, so
        // the mask is redrawn without fading again.
        maskAnimation = ValueAnimator.ofInt(firstLayout ? 0 : 128, 128);
        maskAnimation.setDuration(160);
        maskAnimation.addUpdateListener(animation -> root.setBackgroundColor(Color.argb((Integer) animation.getAnimatedValue(), 0, 0, 0)));
        maskAnimation.start();
    }

    private void button(String textValue, float x, float width, boolean primary, Runnable action) {
        // Uses the same test as showCancel in layoutPanel, so a lone button gets the larger
        // 32-unit text and the thicker 3-unit outline.
        boolean single = cancelText == null || cancelText.isEmpty();
        TextView button = text(textValue, single ? 32 : 26, primary ? 0xFF000000 : 0xFFA3A29D);
        // Rounded, outlined button background.
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? 0xFFFFC001 : 0xFFFFFFFF);
        background.setCornerRadius(px(36));
        background.setStroke(px(single ? 3 : 2), primary ? 0xFF000000 : 0xFFA3A29D);
        button.setBackground(background);
        // Three units of bottom padding lift the centred label slightly within the 72-unit button.
        button.setPadding(0, 0, 0, px(3));
        button.setOnClickListener(view -> action.run());
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.widget.Button.class.getName());
            }
        });
        // Both buttons share the row from y 550 to 622, which is below the body's 600-unit bottom
        // edge but inside the panel's 670-unit height.
        place(button, x, 550, width, 72);
    }

    private void finish(Runnable after) {
        // Repeated taps, or taps after dismissal, are ignored. Only the first exit request chooses
        // which action runs.
        if (closing || !isShowing()) return;
        closing = true;
        // Without a panel there is nothing to animate, so the dialog is dismissed at once and
        // after is not run.
        if (panel == null) { dismiss(); return; }
        panel.animate().cancel();
        // The slide-out distance matches the slide-in offset, so the panel leaves the way it came
        // in.
        panel.animate().translationY(root.getHeight() / 2f + HEIGHT * scale / 2f).setDuration(300)
             .setInterpolator(new AnticipateInterpolator(1.70158f)).withEndAction(() -> {
                 dismiss();
                 Activity owner = getOwnerActivity();
                 // The action runs only after the dialog is gone and only while the owner activity
                 // is neither finishing nor destroyed.
                 if (after != null && !owner.isFinishing() && !owner.isDestroyed()) after.run();
             }).start();
    }

    /**
     * Converts a design-unit rectangle into pixel size and margins inside the current panel. It
     * must be called after layoutPanel has created the panel.
     */
    private void place(View view, float x, float y, float width, float height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px(width), px(height));
        params.leftMargin = px(x);
        params.topMargin = px(y);
        panel.addView(view, params);
    }

    /**
     * Rounds to the nearest pixel, so at scale 1.5 a 35-unit offset becomes 53 pixels.
     */
    private int px(float design) { return Math.round(design * scale); }
    private static Bitmap readBitmap(Activity activity, String name) {
        try (InputStream stream = activity.getAssets().open("island-dialog/" + name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // decodeStream returns null for unreadable data. Turning that into an IOException
            // means both failures end in the same IllegalStateException.
            if (bitmap == null) throw new IOException("Invalid dialog artwork: " + name);
            return bitmap;
        } catch (IOException error) {
            throw new IllegalStateException("Missing dialog artwork: " + name, error);
        }
    }

    private TextView text(String value, float designFontSize, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTypeface(font);
        view.setTextColor(color);
        // The size is set in raw pixels. Tablets round the scaled size up with ceil, while other
        // devices round to the nearest pixel.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceLayoutInfo.get(getContext()).isRealPad
                ? (float) Math.ceil(designFontSize * scale) : Math.round(designFontSize * scale));
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    // Wraps after 32 columns, counting CJK, CJK punctuation and full-width characters as two columns.
    private static String wrapMessage(String source) {
        StringBuilder wrapped = new StringBuilder();
        int columns = 0;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            // Ideographs U+4E00..9FA5, CJK symbols and punctuation U+3000..303F, and the halfwidth
            // and fullwidth forms block U+FF00..FFEF all count as two columns.
            boolean wide = ch >= 0x4E00 && ch <= 0x9FA5
                    || ch >= 0x3000 && ch <= 0x303F
                    || ch >= 0xFF00 && ch <= 0xFFEF;
            wrapped.append(ch);
            // A line break in the message starts the count again.
            columns = ch == '\n' ? 0 : columns + (wide ? 2 : 1);
            // Breaks once 32 or more columns are used, except after the last character. For
            // example, 16 ideographs reach 32 and a newline follows them, while a wide character
            // landing on column 31 brings the count to 33 before the break.
            if (columns >= 32 && i != source.length() - 1) {
                wrapped.append('\n');
                columns = 0;
            }
        }
        return wrapped.toString();
    }

    /** Draws the layered dialog body, the header artwork and the outlined title. */
    private final class PanelView extends View {
        /**
         * One paint is shared by all drawing. onDraw switches it to stroke for the title outline,
         * so layer resets the style to fill each time.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * The title is drawn rather than shown in a TextView, so it is exposed to accessibility
         * services as this view's description.
         */
        PanelView() { super(IslandPromptDialog.this.getContext()); setContentDescription(title); }

        private void layer(Canvas canvas, float inset, float radius, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // Every layer's top edge is at 64.37334, half the header height, offset by the inset,
            // so the header artwork straddles the frame's top border.
            canvas.drawRoundRect(new RectF(inset, 64.37334f + inset, WIDTH - inset, HEIGHT - inset), radius, radius, paint);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            // After scaling, all drawing below uses design units directly. The view's origin is
            // the body's top-left corner, 70 units down the panel.
            canvas.scale(scale, scale);
            // There are four nested rounded rectangles. Each radius is 32 minus the inset (29, 21,
            // 19), which keeps the corners concentric.
            layer(canvas, 0, 32, 0xFF222222);
            layer(canvas, 3, 29, 0xFFFFC001);
            layer(canvas, 11, 21, 0xFF777777);
            layer(canvas, 13, 19, 0xFFFEFBEA);
            canvas.drawBitmap(header, null, new RectF(0, 0, WIDTH, HEADER), paint);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(34);
            paint.setTextAlign(Paint.Align.CENTER);
            // (ascent + descent) / 2 is the distance from the baseline to the glyph centre, so
            // subtracting it centres the title on y 70.88731, plus a one-unit nudge down.
            float baseline = 70.88731f - (paint.ascent() + paint.descent()) / 2f + 1f;
            // The stroke is drawn first and the fill on top of it, so the 4-unit blue-grey stroke
            // shows only as an outline around the white text.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.rgb(55, 88, 112));
            canvas.drawText(title, WIDTH / 2f, baseline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawText(title, WIDTH / 2f, baseline, paint);
            canvas.restore();
        }
    }
}
