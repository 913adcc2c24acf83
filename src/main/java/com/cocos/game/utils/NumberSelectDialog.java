/*
 * Shows a bottom-anchored dialog with a scrollable number wheel and reports the picked number to
 * the Cocos JavaScript side. show() puts its inputs in order, clamps them and hands off to
 * showOnUiThread. That method builds the two header buttons and a NumberWheel, then wires each way
 * of closing the dialog to one notifyCocos call: the wheel value on confirm, or null on cancel or
 * back-out. The static activeDialog holds the dialog on screen, so a new show() dismisses the
 * earlier one first. NumberWheel keeps a selected value plus a pixel offset, and dragging,
 * flinging and snapping all change it through normalizeOffset.
 */
package com.cocos.game.utils;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

public final class NumberSelectDialog {
    /**
     * Set on the UI thread each time a dialog is built. A dialog's dismiss listener clears it only
     * while it still points at that same dialog.
     */
    private static Dialog activeDialog;

    private NumberSelectDialog() {}

    /**
     * Builds a rounded button with centered text whose text size, corner radius and 1dp border all
     * scale with screenScale. The border takes the foreground color, except on a black background,
     * where it stays black.
     */
    private static TextView createButton(AppActivity activity, String text, int fgColor, int bgColor, float screenScale) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(14f * screenScale);
        button.setTextColor(fgColor);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(bgColor);
        background.setCornerRadius(dp(activity, 6f * screenScale));
        background.setStroke(dp(activity, screenScale), bgColor == Color.BLACK ? Color.BLACK : fgColor);
        button.setBackground(background);
        return button;
    }

    /**
     * Converts dp to whole pixels by rounding; at density 2.75, 12dp gives 33 px.
     */
    private static int dp(AppActivity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the bottom stable inset, which sets the dialog's bottom padding so the content
     * clears the navigation bar. Returns 0 while the decor view has no root insets yet.
     */
    private static int getNavigationInset(AppActivity activity) {
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) {
            return 0;
        }
        return insets.getStableInsetBottom();
    }

    /**
     * Builds a script that calls globalThis.__qsSelectNumCallback with the number, or the literal
     * null, only if that callback is defined. The script is evaluated on the game thread, not on
     * the calling UI thread.
     */
    private static void notifyCocos(Integer value) {
        String script = "if(globalThis.__qsSelectNumCallback){globalThis.__qsSelectNumCallback(" +
            (value == null ? "null" : String.valueOf(value)) + ");}";
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
    }

    /**
     * Accepts the range in either order and clamps the current value into it before moving to the
     * UI thread. For example, start 10, end 1 and current 15 become the range 1 to 10 with 10
     * selected.
     */
    public static void show(AppActivity activity, int startNum, int endNum, int curNum, boolean isLandscape) {
        final int minValue = Math.min(startNum, endNum);
        final int maxValue = Math.max(startNum, endNum);
        final int initialValue = Math.max(minValue, Math.min(maxValue, curNum));

        activity.runOnUiThread(() -> showOnUiThread(activity, minValue, maxValue, initialValue, isLandscape));
    }

    private static void showOnUiThread(AppActivity activity, int minValue, int maxValue, int initialValue, boolean isLandscape) {
        // A dialog still showing from an earlier call is dismissed rather than cancelled, so it
        // sends no result of its own.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        // Landscape doubles button sizes, text sizes and the wheel row height; the header and
        // wheel heights are chosen separately below.
        final float screenScale = isLandscape ? 2f : 1f;
        final Dialog dialog = new Dialog(activity);
        activeDialog = dialog;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the buttons and cancellation, such as the back key, close the dialog; taps outside
        // it are ignored.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        // The bottom padding is at least 12dp and grows to the navigation inset when that is
        // larger.
        container.setPadding(0, dp(activity, 12f), 0, Math.max(dp(activity, 12f), getNavigationInset(activity)));

        FrameLayout header = new FrameLayout(activity);
        container.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(activity, isLandscape ? 72f : 48f)));

        TextView cancel = createButton(activity, "取消", Color.rgb(153, 153, 153), Color.WHITE, screenScale);
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(
            dp(activity, 80f * screenScale), dp(activity, 30f * screenScale));
        cancelParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        cancelParams.leftMargin = dp(activity, 20f);
        header.addView(cancel, cancelParams);

        TextView confirm = createButton(activity, "确认", Color.WHITE, Color.BLACK, screenScale);
        FrameLayout.LayoutParams confirmParams = new FrameLayout.LayoutParams(
            dp(activity, 80f * screenScale), dp(activity, 30f * screenScale));
        confirmParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        confirmParams.rightMargin = dp(activity, 20f);
        header.addView(confirm, confirmParams);

        NumberWheel wheel = new NumberWheel(activity, minValue, maxValue, initialValue, screenScale);
        container.addView(wheel, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(activity, isLandscape ? 420f : 280f)));

        dialog.setContentView(container);

        // A one-element array lets the lambdas share and change the flag. Each button sets it
        // before reporting, so the cancel listener sends null only when no button has sent a
        // result.
        final boolean[] handled = {false};
        cancel.setOnClickListener(view -> {
            handled[0] = true;
            notifyCocos(null);
            dialog.dismiss();
        });
        confirm.setOnClickListener(view -> {
            handled[0] = true;
            notifyCocos(wheel.getValue());
            dialog.dismiss();
        });
        dialog.setOnCancelListener(dialogInterface -> {
            if (!handled[0]) {
                notifyCocos(null);
            }
        });
        // The identity check keeps a late dismiss of a replaced dialog from clearing the reference
        // to the dialog that replaced it.
        dialog.setOnDismissListener(dialogInterface -> {
            if (activeDialog == dialog) {
                activeDialog = null;
            }
        });

        // Gives the window a transparent background with dimming behind it, full width and pinned
        // to the bottom edge.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.42f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    /**
     * A custom-drawn picker. value is the row at the center, and offset is how far, in pixels, the
     * rows are shifted from rest, with positive meaning moved down. A positive offset brings
     * smaller numbers toward the center.
     */
    private static final class NumberWheel extends View {
        private final int minValue;
        private final int maxValue;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final OverScroller scroller;
        /**
         * Row pitch in whole pixels: 30dp times screenScale.
         */
        private final float itemHeight;
        private final float screenScale;
        private final int minFlingVelocity;
        private final int maxFlingVelocity;
        private int value;
        /**
         * normalizeOffset keeps this within half a row of zero; at the range ends it is limited to
         * 0.35 rows of overscroll.
         */
        private float offset;
        private float lastTouchY;
        /**
         * The last OverScroller position that computeScroll used, so only the change since the
         * previous frame is added to offset.
         */
        private int lastScrollY;
        private VelocityTracker velocityTracker;
        private ValueAnimator animator;
        /**
         * True while the scroller runs a fling, so computeScroll knows to snap once the fling
         * ends.
         */
        private boolean flinging;

        NumberWheel(AppActivity activity, int minValue, int maxValue, int value, float screenScale) {
            super(activity);
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.value = value;
            this.screenScale = screenScale;
            this.itemHeight = dp(activity, 30f * screenScale);
            this.scroller = new OverScroller(activity);
            ViewConfiguration configuration = ViewConfiguration.get(activity);
            // Raises the fling threshold to at least 120dp per second and caps the maximum at no
            // more than 6000dp per second, compared with the system values.
            this.minFlingVelocity = Math.max(configuration.getScaledMinimumFlingVelocity(), dp(activity, 120f));
            this.maxFlingVelocity = Math.min(configuration.getScaledMaximumFlingVelocity(), dp(activity, 6000f));
            paint.setTextAlign(Paint.Align.CENTER);
            setBackgroundColor(Color.WHITE);
            setClickable(true);
        }

        private float toPx(float dp) {
            return dp * getResources().getDisplayMetrics().density;
        }

        /**
         * Uses scaledDensity so the number text follows the user's font size setting; toPx ignores
         * that setting and does not round.
         */
        private float spToPx(float sp) {
            return sp * getResources().getDisplayMetrics().scaledDensity;
        }

        /**
         * Draws a grey band with a black border across the middle row, inset 20dp from each side.
         * It then draws up to seven numbers, from value-3 to value+3, shifted by offset and
         * skipping any outside the range.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float centerY = getHeight() / 2f;
            float top = centerY - itemHeight / 2f;
            float bottom = centerY + itemHeight / 2f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(toPx(20f), top, getWidth() - toPx(20f), bottom, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(toPx(screenScale));
            paint.setColor(Color.BLACK);
            // Insets by half the stroke width because the stroke is centered on the rectangle
            // edge; this keeps the border inside the band.
            float inset = paint.getStrokeWidth() / 2f;
            canvas.drawRect(toPx(20f) + inset, top + inset, getWidth() - toPx(20f) - inset,
                bottom - inset, paint);

            paint.setStyle(Paint.Style.FILL);
            for (int index = -3; index <= 3; index++) {
                int number = value + index;
                if (number < minValue || number > maxValue) {
                    continue;
                }
                float y = centerY + index * itemHeight + offset;
                // The center number is drawn larger, bold and black only while the shift is under
                // half a row.
                boolean selected = index == 0 && Math.abs(offset) < itemHeight / 2f;
                paint.setTextSize(spToPx((selected ? 22f : 16f) * screenScale));
                paint.setColor(selected ? Color.BLACK : Color.rgb(153, 153, 153));
                paint.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                // Subtracting the average of ascent (negative) and descent puts the text's visual
                // middle on y instead of its baseline.
                canvas.drawText(String.valueOf(number), getWidth() / 2f,
                    y - (metrics.ascent + metrics.descent) / 2f, paint);
            }
        }

        /**
         * DOWN stops any fling or snap and starts velocity tracking, and MOVE adds the finger's
         * movement to offset. UP flings when the speed in pixels per second reaches
         * minFlingVelocity and otherwise snaps; CANCEL always snaps. From DOWN until UP or CANCEL
         * the parent may not intercept, so vertical drags stay with the wheel.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    stopScroll();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    lastTouchY = event.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    offset += event.getY() - lastTouchY;
                    lastTouchY = event.getY();
                    normalizeOffset();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP: {
                    float velocityY = 0f;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        velocityY = velocityTracker.getYVelocity();
                        recycleVelocityTracker();
                    }
                    if (Math.abs(velocityY) >= minFlingVelocity) {
                        fling(Math.round(velocityY));
                    } else {
                        snapToCenter();
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                    // Reports each finished gesture as a click, so click handling and
                    // accessibility see it.
                    performClick();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    recycleVelocityTracker();
                    snapToCenter();
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * Stops the scroller and the snap animator and releases the tracker, so nothing keeps
         * changing a view that is no longer attached.
         */
        @Override
        protected void onDetachedFromWindow() {
            stopScroll();
            recycleVelocityTracker();
            super.onDetachedFromWindow();
        }

        /**
         * Flings an OverScroller from 0 with bounds set to the distance to each end row, so the
         * added deltas cannot carry offset past either end. Example: itemHeight 60, range 1 to 10,
         * value 5 and offset 0 give minY -300 and maxY 240, which is five rows up to 10 or four
         * rows down to 1.
         */
        private void fling(int velocityY) {
            if (animator != null) {
                animator.cancel();
            }

            int minY = Math.min(0, Math.round(-((maxValue - value) * itemHeight) - offset));
            int maxY = Math.max(0, Math.round((value - minValue) * itemHeight - offset));
            lastScrollY = 0;
            flinging = true;
            scroller.fling(0, 0, 0, velocityY, 0, 0, minY, maxY);
            postInvalidateOnAnimation();
        }

        /**
         * Cancels both the snap animation and the fling, so a new touch takes over without either
         * one still changing offset.
         */
        private void stopScroll() {
            if (animator != null) {
                animator.cancel();
            }
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            flinging = false;
        }

        private void recycleVelocityTracker() {
            if (velocityTracker == null) {
                return;
            }
            velocityTracker.recycle();
            velocityTracker = null;
        }

        /**
         * Runs during drawing. While the fling lasts, it adds the change in scroller position to
         * offset and asks for another frame. On the first frame after the fling ends, it clears
         * flinging and snaps the leftover offset to zero.
         */
        @Override
        public void computeScroll() {
            super.computeScroll();
            if (scroller.computeScrollOffset()) {
                int currentY = scroller.getCurrY();
                offset += currentY - lastScrollY;
                lastScrollY = currentY;
                normalizeOffset();
                postInvalidateOnAnimation();
            } else if (flinging) {
                flinging = false;
                snapToCenter();
            }
        }

        /**
         * Moves whole rows from offset into value until offset is within half a row, stopping at
         * the range ends. Example with itemHeight 60: offset 70 at value 5 becomes value 4 with
         * offset 10. At minValue the offset cannot exceed +21 (0.35 rows), and at maxValue it
         * cannot go below -21.
         */
        private void normalizeOffset() {
            while (offset <= -itemHeight / 2f && value < maxValue) {
                offset += itemHeight;
                value++;
            }
            while (offset >= itemHeight / 2f && value > minValue) {
                offset -= itemHeight;
                value--;
            }
            if (value == minValue) {
                offset = Math.min(offset, itemHeight * 0.35f);
            }
            if (value == maxValue) {
                offset = Math.max(offset, -itemHeight * 0.35f);
            }
        }

        /**
         * Animates offset back to zero over 160ms. value was already updated as rows crossed the
         * middle, so this only settles the remainder. Offsets near zero are set directly, without
         * an animator.
         */
        private void snapToCenter() {
            float start = offset;
            if (Math.abs(start) < 0.01f) {
                offset = 0f;
                invalidate();
                return;
            }
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(start, 0f);
            animator.setDuration(160);
            animator.addUpdateListener(animation -> {
                offset = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        /**
         * Returns the row nearest the center, even mid-scroll, because normalizeOffset updates
         * value as rows pass the middle.
         */
        int getValue() {
            return value;
        }
    }
}
