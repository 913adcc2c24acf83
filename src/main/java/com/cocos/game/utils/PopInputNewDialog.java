/*
 * Shows a bottom-sheet text input over the activity, configured from JSON commands and reporting
 * back to game script. show parses a command on the UI thread, closes any current dialog with
 * reason "replaced", then builds the views in the constructor and animates them in. control passes
 * later actions to the current dialog only when the requestId matches. Text is filtered by
 * sanitize against maxLength, inputType and multiline. The change, confirm, close and closed
 * events are sent to the game thread as a script that calls globalThis.__popInputNewCallback. The
 * static active field tracks the current dialog, and the closing flag set by requestClose blocks
 * further edits, controls and confirms while the exit animation runs.
 */
package com.cocos.game.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.yjtech.pdisland.R;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import org.json.JSONObject;

public final class PopInputNewDialog {
    /**
     * Used for the fade and the slide both when showing and when closing.
     */
    private static final long ANIMATION_MS = 500L;
    /**
     * Set by show and cleared at the end of a close animation, but only if it still points at the
     * closing instance. A dialog replaced by a newer one therefore leaves the newer one in place.
     * It is read and written from UI-thread code only: runOnUiThread bodies, view listeners and
     * animator callbacks.
     */
    private static PopInputNewDialog active;

    private final Activity activity;
    private final Dialog dialog;
    private final FrameLayout root;
    private final FrameLayout panel;
    private final TextView titleView;
    private final EditText input;
    private final ImageButton confirmButton;
    /**
     * isIpad comes from the command and halves the initial layoutScale. realPad is derived from
     * the device configuration and enables re-layout on size changes. compactPad shrinks metrics
     * by 0.7 and switches the panel height and button placement formulas.
     */
    private final boolean isIpad;
    private final boolean realPad;
    private final boolean compactPad;
    private final String requestId;

    private int maxLength;
    private String inputType;
    private boolean multiline;
    /**
     * Set around programmatic setText calls so the TextWatcher neither re-sanitizes nor emits
     * "change" for them.
     */
    private boolean internalTextChange;
    /**
     * One-shot flags: closing blocks further actions once a close starts, and the two notified
     * flags keep "close" and "confirm" from being sent twice.
     */
    private boolean closing;
    private boolean closeNotified;
    private boolean confirmNotified;

    private int panelHeight;
    /**
     * Pixels per unit of a 720-unit-wide design. Every size below is a design value multiplied by
     * it.
     */
    private float layoutScale;
    private int appliedWidth;
    private int appliedOrientation;

    private PopInputNewDialog(final Activity activity, final JSONObject command) {
        this.activity = activity;
        requestId = command.optString("requestId", "");
        isIpad = command.optBoolean("isIpad", false);
        realPad = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        compactPad = command.optBoolean("compactPad", false);
        inputType = normalizeInputType(command.optString("inputType", "any"));
        maxLength = normalizeMaxLength(command.optInt("maxLength", 200));
        multiline = "any".equals(inputType) && command.optBoolean("multiline", false);
        final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px wide screen gives 1080/720 = 1.5, or 0.75 when isIpad halves it.
        layoutScale = screenWidth / 720f * (isIpad ? 0.5f : 1f);
        // Example with scale 1.5: non-compact gives round(450) = 450 px. Compact gives metric(90)
        // = ceil(94.5) = 95, plus metric(100) = 105, plus ceil(82.5) = 83, for 283 px.
        panelHeight = compactPad
            ? metric(90) + metric(100) + (int) Math.ceil(55 * layoutScale)
            : Math.max(1, Math.round(300 * layoutScale));
        // Width of the design area and its left offset for centring it. At scale 1.5 on 1080 px it
        // fills the screen with offset 0. At 0.75 it is 540 px wide, offset by 270.
        final int drawWidth = Math.max(1, Math.round(720 * layoutScale));
        final int drawOffsetX = Math.round((screenWidth - drawWidth) / 2f);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancel is turned off so the system never dismisses the dialog without going through
        // requestClose. Back is handled by the dialog key listener, which sends "back".
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.argb(122, 0, 0, 0));
        // A tap on the dimmed area outside the panel closes with reason "mask".
        root.setOnClickListener(view -> requestClose("mask"));

        panel = new FrameLayout(activity);
        final GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(Color.WHITE);
        final float topRadius = 40f * layoutScale;
        // The radii come as four x/y pairs, top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded.
        panelBackground.setCornerRadii(new float[]{
            topRadius, topRadius, topRadius, topRadius, 0f, 0f, 0f, 0f
        });
        panel.setBackground(panelBackground);
        // Clickable, so taps on the panel are consumed here instead of reaching the root's mask
        // listener.
        panel.setClickable(true);
        root.addView(panel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            panelHeight,
            Gravity.BOTTOM
        ));

        titleView = new TextView(activity);
        // A default title applies when the command has none; the hint below does the same.
        titleView.setText(command.optString("title", "\u8bf7\u8f93\u5165"));
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textMetric(30));
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        final FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(drawWidth, metric(40));
        titleParams.leftMargin = drawOffsetX;
        titleParams.topMargin = metric(20);
        panel.addView(titleView, titleParams);

        input = new EditText(activity);
        input.setHint(command.optString("hintText", "\u8bf7\u8f93\u5165\u5185\u5bb9"));
        input.setHintTextColor(Color.rgb(153, 153, 153));
        input.setTextColor(Color.BLACK);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textMetric(24));
        // Multiline text starts at the top-left with vertical padding; single-line text is
        // vertically centred with no vertical padding.
        input.setGravity(multiline ? (Gravity.TOP | Gravity.START) : (Gravity.START | Gravity.CENTER_VERTICAL));
        input.setPadding(
            Math.round(20 * layoutScale),
            multiline ? Math.round(12 * layoutScale) : 0,
            Math.round(20 * layoutScale),
            multiline ? Math.round(12 * layoutScale) : 0
        );
        final GradientDrawable inputBackground = new GradientDrawable();
        inputBackground.setColor(Color.rgb(248, 243, 234));
        inputBackground.setCornerRadius(20 * layoutScale);
        inputBackground.setStroke(Math.max(1, Math.round(2 * layoutScale)), Color.BLACK);
        input.setBackground(inputBackground);
        // Applied before the initial text is set, so the keyboard type and line mode are already
        // in place.
        applyInputConfiguration();
        final FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
            Math.max(1, Math.round(515 * layoutScale)),
            metric(100)
        );
        inputParams.leftMargin = Math.round(15 * layoutScale) + drawOffsetX;
        inputParams.topMargin = metric(90);
        panel.addView(input, inputParams);

        confirmButton = new ImageButton(activity);
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setPadding(0, 0, 0, 0);
        confirmButton.setScaleType(ImageView.ScaleType.FIT_XY);
        confirmButton.setOnClickListener(view -> confirm());
        final int buttonWidth = metric(160);
        final int buttonHeight = metric(60);
        final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        // The input spans design x 15 to 530, so the button starts 15 units to its right at 545.
        buttonParams.leftMargin = drawOffsetX + Math.round(545 * layoutScale);
        // Compact mode centres the button on the input. At scale 1.5: 95 + (105 - 63) / 2 = 116.
        buttonParams.topMargin = compactPad
            ? metric(90) + (metric(100) - buttonHeight) / 2
            : Math.round(110 * layoutScale);
        panel.addView(confirmButton, buttonParams);

        // The initial text is sanitized and set before the watcher is attached, so it emits no
        // "change" event.
        input.setText(sanitize(command.optString("initialText", "")));
        input.setSelection(input.length());
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable editable) {
                // Leave the text alone while the IME is still composing.
                if (internalTextChange || closing || BaseInputConnection.getComposingSpanStart(editable) >= 0) return;
                final String previous = editable == null ? "" : editable.toString();
                final String sanitized = sanitize(previous);
                // Text is replaced only when sanitizing altered it, which also moves the caret to
                // the end. For example, typing a letter in digits mode removes it.
                if (!previous.equals(sanitized)) setTextInternal(sanitized);
                updateButton();
                // "change" is sent after every accepted edit, even when sanitizing left the text
                // unchanged.
                notifyEvent("change", sanitized, "");
            }
        });
        updateButton();

        // Root takes the focus when the input is blurred. The dialog key listener sees back presses
        // whichever view has the focus.
        root.setFocusableInTouchMode(true);
        dialog.setOnKeyListener((owner, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                requestClose("back");
                return true;
            }
            return false;
        });
        dialog.setContentView(root);
        // Only real tablets re-lay out here. refreshMetrics drops repeated calls with the same
        // width and orientation, and nothing is re-laid out once closing starts.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!closing && realPad) refreshMetrics(right - left);
        });
    }

    /**
     * Runs on the UI thread. A null or unparsable command, or one without a requestId, opens
     * nothing; parse errors are only logged. The previous dialog starts closing before the new one
     * is assigned, so its "close" event carries reason "replaced".
     */
    public static void show(final Activity activity, final String commandJSON) {
        activity.runOnUiThread(() -> {
            try {
                final JSONObject command = new JSONObject(commandJSON == null ? "{}" : commandJSON);
                if (command.optString("requestId", "").isEmpty()) return;
                if (active != null) active.requestClose("replaced");
                active = new PopInputNewDialog(activity, command);
                active.showInternal();
            } catch (Exception error) {
                Log.e("PopInputNew", "show failed", error);
            }
        });
    }

    /**
     * Actions for an older or unknown requestId are dropped silently, as are all actions when no
     * dialog is active.
     */
    public static void control(final Activity activity, final String controlJSON) {
        activity.runOnUiThread(() -> {
            try {
                final JSONObject control = new JSONObject(controlJSON == null ? "{}" : controlJSON);
                final PopInputNewDialog current = active;
                if (current == null || !current.requestId.equals(control.optString("requestId", ""))) return;
                current.applyControl(control);
            } catch (Exception error) {
                Log.e("PopInputNew", "control failed", error);
            }
        });
    }

    private void showInternal() {
        final Window window = dialog.getWindow();
        // Returns before showing if the activity is finishing or the dialog has no window.
        if (window == null || activity.isFinishing()) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0f);
        window.setWindowAnimations(0);
        // The keyboard is asked to stay visible, and the window resizes for it, so the
        // bottom-anchored panel sits above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // The layout is set after show() so the dialog window fills the screen and the mask covers
        // everything.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        // The panel starts one panel height below its place and slides up while the root fades in
        // from transparent.
        panel.setTranslationY(panelHeight);
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(ANIMATION_MS).start();
        panel.animate().translationY(0f).setDuration(ANIMATION_MS)
            .setInterpolator(new DecelerateInterpolator()).start();
        input.requestFocus();
        // The keyboard request is posted 120 ms after focus is requested instead of being made
        // right away.
        input.postDelayed(() -> {
            final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 120L);
    }

    /**
     * Ignored once closing. Unknown actions do nothing.
     */
    private void applyControl(final JSONObject control) {
        if (closing) return;
        final String action = control.optString("action", "");
        if ("focus".equals(action)) {
            input.requestFocus();
            final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } else if ("blur".equals(action)) {
            input.clearFocus();
            hideKeyboard();
        } else if ("confirm".equals(action)) {
            confirm();
        } else if ("close".equals(action)) {
            requestClose(normalizeReason(control.optString("reason", "programmatic")));
        } else if ("update".equals(action)) {
            // For "update", only the keys present in the control change; absent keys keep their
            // current values.
            if (control.has("title")) titleView.setText(control.optString("title", ""));
            if (control.has("hintText")) input.setHint(control.optString("hintText", ""));
            if (control.has("maxLength")) maxLength = normalizeMaxLength(control.optInt("maxLength", 200));
            if (control.has("inputType")) inputType = normalizeInputType(control.optString("inputType", "any"));
            if (control.has("multiline")) {
                // Multiline is kept only for the "any" type, which is read after a possible
                // inputType change in the same update.
                multiline = control.optBoolean("multiline", false) && "any".equals(inputType);
            }
            applyInputConfiguration();
            // The text is always re-run through sanitize under the new rules. For example,
            // switching to "digits" turns "a1b2" into "12". setTextInternal keeps this from
            // emitting "change".
            if (control.has("text")) {
                setTextInternal(sanitize(control.optString("text", "")));
            } else {
                setTextInternal(sanitize(input.getText() != null ? input.getText().toString() : ""));
            }
            updateButton();
        }
    }

    /**
     * A blank or whitespace-only text still gets written back sanitized, but confirms nothing.
     * Otherwise the events go "confirm", then "close" with reason "confirm", then "closed" once
     * the animation ends.
     */
    private void confirm() {
        if (closing || confirmNotified) return;
        final String current = sanitize(input.getText() == null ? "" : input.getText().toString());
        setTextInternal(current);
        if (current.trim().isEmpty()) return;

        confirmNotified = true;
        notifyEvent("confirm", current, "confirm");
        requestClose("confirm");
    }

    /**
     * The text is captured once at the start, so "close" and the later "closed" report the same
     * value even if the field changes meanwhile.
     */
    private void requestClose(final String reason) {
        if (closing) return;
        closing = true;
        final String normalized = normalizeReason(reason);
        final String text = sanitize(input.getText() == null ? "" : input.getText().toString());
        if (!closeNotified) {
            closeNotified = true;
            notifyEvent("close", text, normalized);
        }
        hideKeyboard();
        root.animate().alpha(0f).setDuration(ANIMATION_MS).start();
        panel.animate().translationY(panelHeight).setDuration(ANIMATION_MS)
            .setInterpolator(new AccelerateInterpolator())
            .setListener(new AnimatorListenerAdapter() {
                // Dismissal waits for the slide-out to finish. "closed" is sent even if the dialog
                // was already gone.
                @Override public void onAnimationEnd(Animator animation) {
                    if (dialog.isShowing()) dialog.dismiss();
                    if (active == PopInputNewDialog.this) active = null;
                    notifyEvent("closed", text, normalized);
                }
            }).start();
    }

    /**
     * Moves the caret to the end after every programmatic set.
     */
    private void setTextInternal(final String value) {
        internalTextChange = true;
        input.setText(value);
        input.setSelection(input.length());
        internalTextChange = false;
    }

    /**
     * Pixel size for a design value, at least 1. Example at scale 1.5 with value 40: compact gives
     * ceil(42) = 42, otherwise 60.
     */
    private int metric(final float value) {
        return Math.max(1, compactPad ? (int) Math.ceil(value * layoutScale * 0.7f) : Math.round(value * layoutScale));
    }

    /**
     * Like metric but kept as a float and without the minimum of 1, for text sizes in pixels.
     */
    private float textMetric(final float value) {
        return compactPad ? (float) Math.ceil(value * layoutScale * 0.7f) : value * layoutScale;
    }

    // Re-lays out the panel when the root width or the orientation changes.
    private void refreshMetrics(final int width) {
        // appliedWidth starts at 0, so the first positive width always applies. Here the scale is
        // halved in landscape rather than by isIpad. Example: 2400 px landscape gives 2400/720 ×
        // 0.5 ≈ 1.667, a drawWidth of 1200 and an offset of 600.
        final int orientation = activity.getResources().getConfiguration().orientation;
        if (width <= 0 || (width == appliedWidth && orientation == appliedOrientation)) return;
        appliedWidth = width;
        appliedOrientation = orientation;
        layoutScale = width / 720f * (orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.5f : 1f);
        final int drawWidth = Math.max(1, Math.round(720 * layoutScale));
        final int drawOffsetX = (width - drawWidth) / 2;
        panelHeight = compactPad
            ? metric(90) + metric(100) + (int) Math.ceil(55 * layoutScale)
            : Math.max(1, Math.round(300 * layoutScale));

        // The panel's existing params and both background drawables are changed in place; the
        // children get new params.
        final FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) panel.getLayoutParams();
        panelParams.height = panelHeight;
        panel.setLayoutParams(panelParams);
        final GradientDrawable panelBackground = (GradientDrawable) panel.getBackground();
        final float topRadius = 40f * layoutScale;
        panelBackground.setCornerRadii(new float[]{
            topRadius, topRadius, topRadius, topRadius, 0f, 0f, 0f, 0f
        });

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textMetric(30));
        final FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(drawWidth, metric(40));
        titleParams.leftMargin = drawOffsetX;
        titleParams.topMargin = metric(20);
        titleView.setLayoutParams(titleParams);

        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, textMetric(24));
        input.setPadding(
            Math.round(20 * layoutScale),
            multiline ? Math.round(12 * layoutScale) : 0,
            Math.round(20 * layoutScale),
            multiline ? Math.round(12 * layoutScale) : 0
        );
        final GradientDrawable inputBackground = (GradientDrawable) input.getBackground();
        inputBackground.setCornerRadius(20 * layoutScale);
        inputBackground.setStroke(Math.max(1, Math.round(2 * layoutScale)), Color.BLACK);
        final int inputHeight = metric(100);
        final int buttonHeight = metric(60);
        final FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
            Math.round(515 * layoutScale),
            inputHeight
        );
        inputParams.leftMargin = Math.round(15 * layoutScale) + drawOffsetX;
        inputParams.topMargin = metric(90);
        input.setLayoutParams(inputParams);
        final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(metric(160), buttonHeight);
        buttonParams.leftMargin = drawOffsetX + Math.round(545 * layoutScale);
        buttonParams.topMargin = compactPad
            ? metric(90) + (inputHeight - buttonHeight) / 2
            : Math.round(110 * layoutScale);
        confirmButton.setLayoutParams(buttonParams);
    }

    /**
     * Walks code points and keeps at most maxLength of them. A surrogate pair counts as one, and
     * everything after the limit is dropped. Example with digits and maxLength 3: "a1b23 4"
     * becomes "123". Newlines are removed unless multiline is on.
     */
    private String sanitize(final String raw) {
        final StringBuilder output = new StringBuilder();
        final String source = raw == null ? "" : raw;
        int count = 0;
        for (int index = 0; index < source.length() && count < maxLength;) {
            final int point = source.codePointAt(index);
            index += Character.charCount(point);
            if ("digits".equals(inputType) && (point < '0' || point > '9')) continue;
            if ("letters".equals(inputType) && !((point >= 'A' && point <= 'Z') || (point >= 'a' && point <= 'z'))) continue;
            if (!multiline && (point == '\n' || point == '\r')) continue;
            output.appendCodePoint(point);
            count++;
        }
        return output.toString();
    }

    private void updateButton() {
        // Blankness is judged on the sanitized, trimmed text, the same test confirm uses. One
        // drawable is shown for blank text and the other for non-blank text.
        final boolean empty = sanitize(input.getText() == null ? "" : input.getText().toString()).trim().isEmpty();
        confirmButton.setImageResource(empty ? R.drawable.a : R.drawable.b);
        // Disabled while blank or closing; alpha is reset to fully opaque in both cases.
        confirmButton.setEnabled(!empty && !closing);
        confirmButton.setAlpha(1f);
    }

    /**
     * Digits use a numeric keyboard. Letters use a visible-password text variation without
     * suggestions. Multiline allows up to three visible lines, and every other case is single-line
     * text.
     */
    private void applyInputConfiguration() {
        if ("digits".equals(inputType)) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setSingleLine(true);
        } else if ("letters".equals(inputType)) {
            input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            input.setSingleLine(true);
        } else if (multiline) {
            input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setSingleLine(false);
            input.setMaxLines(3);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setSingleLine(true);
        }
    }

    private void hideKeyboard() {
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the input's window token, so it hides the keyboard for this dialog's window.
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * The JSON payload is embedded directly as an object literal in the script, which runs on the
     * game thread. If no callback function is registered, the script does nothing.
     */
    private void notifyEvent(final String action, final String text, final String reason) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", requestId);
            payload.put("action", action);
            payload.put("text", text == null ? "" : text);
            payload.put("reason", reason == null ? "" : reason);
        } catch (Exception ignored) {}
        final String script = "(function(){var cb=globalThis&&globalThis.__popInputNewCallback;"
            + "if(typeof cb==='function'){cb(" + payload.toString() + ");}})();";
        CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(script));
    }

    /**
     * Any value other than "digits" or "letters", including null, becomes "any".
     */
    private static String normalizeInputType(final String value) {
        if ("digits".equals(value) || "letters".equals(value)) return value;
        return "any";
    }

    /**
     * Non-positive values fall back to 200, and large ones are capped. For example, 0 gives 200
     * and 50000 gives 10000.
     */
    private static int normalizeMaxLength(final int value) {
        return value > 0 ? Math.min(10000, value) : 200;
    }

    /**
     * Unrecognised or null reasons become "programmatic", so events carry only the five listed
     * reasons.
     */
    private static String normalizeReason(final String value) {
        if ("confirm".equals(value) || "mask".equals(value) || "back".equals(value)
            || "programmatic".equals(value) || "replaced".equals(value)) return value;
        return "programmatic";
    }
}
