/*
 * Shows a bottom-sheet dialog for picking one colour code from a JSON payload and reports the
 * result once through Callback. The constructor builds the view tree but no swatches. show()
 * displays the sheet and later posts loadContent(), which fills the first grid and then the
 * library grid with its letter index rail. Both grids are canvas-drawn and share selectedCode, so
 * selecting in one redraws both. On large screens, viewport changes trigger a full rebuild that
 * keeps each list's scroll position in design units.
 */
package com.cocos.game.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XhsLegendClassifyDialog {
    /**
     * Accent colour for the selected-count text, the cancel label and the enabled confirm button.
     */
    private static final int ORANGE = Color.rgb(215, 119, 9);

    private final Activity activity;
    private final JSONObject payload;
    private final Callback callback;
    private final Dialog dialog;
    /**
     * Root of the sheet; drag handling moves it with translationY, and build() replaces it on
     * every rebuild.
     */
    private LinearLayout panelView;
    /**
     * Both roots sit stacked in the same host, and setTab() keeps exactly one of them visible.
     */
    private FrameLayout recognisedRoot;
    private FrameLayout libraryRoot;
    private ScrollView recognisedScroll;
    private ScrollView libraryScroll;
    private LinearLayout footerRow;
    private TextView confirmButton;
    private final Map<String, List<TextView>> colorViews = new LinkedHashMap<>();
    private final Map<String, View> groupHeaders = new LinkedHashMap<>();
    private final String requestId;
    private final boolean colorLibraryMode;
    private final boolean padLayout;
    /**
     * Display size captured by build(); reflowForViewport() compares it to the current metrics to
     * skip rebuilds when nothing changed.
     */
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Pixel width that dp() maps the 720-unit design width onto, so it must be set before any view
     * is sized.
     */
    private int layoutContentWidth;
    private Button recognisedTab;
    private Button libraryTab;
    private LegendColorGrid recognisedGrid;
    private LegendColorGrid libraryGrid;
    /**
     * Filled in rail order, matching the key order of the library grid's groupOffsets, so a child
     * index in the rail maps directly to indexLetters.
     */
    private final Map<String, LegendIndexItem> indexItems = new LinkedHashMap<>();
    private final List<String> indexLetters = new ArrayList<>();
    private final boolean pickerMode;
    /**
     * An empty string means nothing is selected; the confirm button ignores clicks while it is
     * empty.
     */
    private String selectedCode = "";
    /**
     * Starts empty so the first setActiveLetter() call always restyles the rail.
     */
    private String activeLetter = "";
    /**
     * True from a rail touch until the list itself is touched; while true, scroll events leave the
     * active letter alone, so the rail's own scrollTo cannot move the highlight elsewhere.
     */
    private boolean indexTracking;
    /**
     * Set by finish() or dismissSilently(); it blocks a second callback and makes pending loads
     * and posted scrolls bail out.
     */
    private boolean completed;
    private boolean contentLoaded;
    /**
     * Set once the drag-to-close animation starts, so further touches on the drag area are
     * ignored.
     */
    private boolean sheetClosing;
    /**
     * Makes the jump to the preselected cell happen at most once across both grids; a rebuild sets
     * it so the restored offsets win instead.
     */
    private boolean initialSelectionPositionApplied;
    /**
     * Merges several layout changes before the posted reflow runs into a single rebuild.
     */
    private boolean reflowPending;
    /**
     * Raw screen Y is used because the drag area moves with the panel, and view-local Y would
     * shift under the finger.
     */
    private float dragStartRawY;
    private final View.OnLayoutChangeListener viewportListener =
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> requestReflow();
    /**
     * Clears the pending flag before rebuilding, so a layout change caused by the rebuild can
     * schedule another pass.
     */
    private final Runnable reflowTask = () -> {
        reflowPending = false;
        reflowForViewport();
    };

    /**
     * action is "cancel" with an empty code, or "confirm" with the selected code; finish() makes
     * it fire at most once per dialog.
     */
    public interface Callback {
        void onResult(String requestId, String action, String selectedColorCode);
    }

    /**
     * Reads the mode flags and the preselected code from the payload, then builds the views at
     * once; nothing is visible until show().
     */
    public XhsLegendClassifyDialog(Activity activity, JSONObject payload, Callback callback) {
        this.activity = activity;
        this.payload = payload;
        this.callback = callback;
        this.requestId = payload.optString("requestId", "");
        pickerMode = payload.optBoolean("colorPickerMode", false);
        colorLibraryMode = "colorLibrary".equals(payload.optString("popupMode", ""));
        // Screens whose smallest width is at least 600dp get the pad layout: scaled-down chrome, a
        // 12-column grid, a width-limited window and viewport reflow.
        padLayout = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        selectedCode = payload.optString("selectedColorCode", "");
        dialog = new Dialog(activity);
        build();
    }

    /**
     * Builds the whole sheet and installs it as the dialog content. reflowForViewport() calls it
     * again, which replaces panelView, the scroll views and the footer fields with fresh
     * instances.
     */
    private void build() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        layoutWidth = metrics.widthPixels;
        layoutHeight = metrics.heightPixels;
        layoutContentWidth = ScaleUtil.scaledSize(layoutWidth, layoutHeight, padLayout);
        dialog.setCanceledOnTouchOutside(true);
        // Back presses and outside taps report "cancel"; finish() ignores this if a result was
        // already sent.
        dialog.setOnCancelListener(dialogInterface -> finish("cancel", ""));

        LinearLayout panel = new LinearLayout(activity);
        panelView = panel;
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, 0, 0, 0);
        panel.setBackground(round(Color.WHITE, 30, Color.WHITE, 0));
        if (padLayout) {
            // On pad layouts the footer's bottom padding follows the system inset each time insets
            // are dispatched.
            panel.setOnApplyWindowInsetsListener((view, insets) -> {
                applyPadFooterInset(insets.getSystemWindowInsetBottom());
                return insets;
            });
        }

        FrameLayout dragArea = new FrameLayout(activity);
        View handle = new View(activity);
        handle.setBackground(round(Color.rgb(198, 199, 201), 5, 0, 0));
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(
            dp(88), dp(10), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        handleParams.topMargin = dp(15);
        dragArea.addView(handle, handleParams);
        // One listener is shared by the handle area, the title row and the gap under it, so a drag
        // on any of them moves the whole sheet.
        View.OnTouchListener sheetDragTouch = (view, event) -> handleSheetDrag(event);
        dragArea.setOnTouchListener(sheetDragTouch);
        panel.addView(dragArea, new LinearLayout.LayoutParams(-1, dp(70)));

        String mode = payload.optString("mode", "replace");
        if (!colorLibraryMode) {
            LinearLayout titleRow = new LinearLayout(activity);
            titleRow.setOnTouchListener(sheetDragTouch);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setPadding(dp(30), 0, 0, 0);
            TextView title = text(pickerMode ? "选择色号" : "移动到色号", 28, Color.BLACK, true);
            titleRow.addView(title, new LinearLayout.LayoutParams(-2, -1));
            if (!pickerMode) {
                // A missing or negative count is shown as 0.
                int selectedCount = Math.max(0, payload.optInt("selectedCount", 0));
                titleRow.addView(text("（" + selectedCount + "个格子）", 28, ORANGE, true), new LinearLayout.LayoutParams(-2, -1));
            }
            panel.addView(titleRow, new LinearLayout.LayoutParams(-1, dp(46)));
            View titleGap = new View(activity);
            titleGap.setOnTouchListener(sheetDragTouch);
            panel.addView(titleGap, new LinearLayout.LayoutParams(1, dp(29)));
        }

        if (!pickerMode) {
            LinearLayout tabs = new LinearLayout(activity);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            // Pad layouts shrink the tab strip to 70 percent, for example a tab height of 65
            // becomes 45.5 design units.
            float tabScale = padLayout ? 0.7f : 1f;
            tabs.setPadding(dp(5), dp(7.5f * tabScale), dp(5), dp(7.5f * tabScale));
            tabs.setBackground(round(Color.rgb(241, 244, 249), 13 * tabScale, 0, 0));
            recognisedTab = tab(colorLibraryMode ? "色号系列" : "已识别色号", true);
            libraryTab = tab("色库", false);
            tabs.addView(recognisedTab, new LinearLayout.LayoutParams(0, dp(65 * tabScale), 1));
            tabs.addView(libraryTab, new LinearLayout.LayoutParams(0, dp(65 * tabScale), 1));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                -1, dp(80 * tabScale));
            tabParams.leftMargin = dp(30);
            tabParams.rightMargin = dp(30);
            panel.addView(tabs, tabParams);
            View spacer = new View(activity);
            panel.addView(spacer, new LinearLayout.LayoutParams(1, dp(29 * tabScale)));
        }

        FrameLayout contentHost = new FrameLayout(activity);
        recognisedRoot = new FrameLayout(activity);
        libraryRoot = new FrameLayout(activity);
        contentHost.addView(recognisedRoot, new FrameLayout.LayoutParams(-1, -1));
        contentHost.addView(libraryRoot, new FrameLayout.LayoutParams(-1, -1));
        // On pad layouts the content area takes the remaining height by weight; on phones it is a
        // fixed 900 design units.
        LinearLayout.LayoutParams contentParams = padLayout
            ? new LinearLayout.LayoutParams(-1, 0, 1)
            : new LinearLayout.LayoutParams(-1, dp(900));
        panel.addView(contentHost, contentParams);

        // Picker mode has no first tab, so recognisedScroll stays null; loadContent() returns
        // before touching it in that mode.
        if (!pickerMode) {
            buildRecognisedContainer();
        }
        buildLibraryContainer();

        LinearLayout bottomFrame = new LinearLayout(activity);
        bottomFrame.setOrientation(LinearLayout.VERTICAL);
        bottomFrame.setBackgroundColor(Color.WHITE);
        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(238, 238, 238));
        bottomFrame.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        LinearLayout footer = new LinearLayout(activity);
        footerRow = footer;
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(dp(20), padLayout ? 0 : dp(19), dp(28), 0);
        float footerScale = padLayout ? 0.6f : 1f;

        TextView cancel = text("取消", 30 * footerScale, ORANGE, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(round(Color.rgb(250, 242, 233), 12 * footerScale, 0, 0));
        cancel.setOnClickListener(view -> {
            finish("cancel", "");
            dialog.dismiss();
        });
        footer.addView(cancel, new LinearLayout.LayoutParams(dp(130 * footerScale), dp(90 * footerScale)));
        footer.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        // The label depends on the mode; colour-library mode with "mode" set to "brush" uses the
        // same label as picker mode.
        String confirmText = pickerMode ? "确认当前色号"
            : colorLibraryMode ? ("brush".equals(mode) ? "确认当前色号" : "确认替换") : "确认移动";
        // The confirm button starts greyed and turns orange once a code is selected.
        confirmButton = text(confirmText, 30 * footerScale, Color.rgb(181, 189, 199), true);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setBackground(round(Color.rgb(232, 235, 239), 12 * footerScale, 0, 0));
        confirmButton.setOnClickListener(view -> {
            if (selectedCode.length() == 0) return;
            finish("confirm", selectedCode);
            dialog.dismiss();
        });
        footer.addView(confirmButton, new LinearLayout.LayoutParams(dp(260 * footerScale), dp(90 * footerScale)));

        // A preselected code from the payload enables the confirm button immediately.
        if (selectedCode.length() > 0) {
            confirmButton.setTextColor(Color.WHITE);
            confirmButton.setBackground(round(ORANGE, 12 * footerScale, 0, 0));
        }

        bottomFrame.addView(footer, new LinearLayout.LayoutParams(-1, dp(padLayout ? 89 : 109)));
        panel.addView(bottomFrame, new LinearLayout.LayoutParams(-1, dp(padLayout ? 90 : 110)));
        if (!padLayout) {
            View gestureInset = new View(activity);
            panel.addView(gestureInset, new LinearLayout.LayoutParams(1, dp(40)));
        }

        // The height cap is 1195 design units in picker mode or 1304 otherwise, limited to 92
        // percent of the screen. For example, with a 1080-pixel content width and a 2400-pixel
        // screen it is min(2208, 1956) = 1956, and pad layouts then take 80 percent of that.
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int maxHeight = pickerMode ? dp(1195) : dp(1304);
        maxHeight = Math.min((int) (screenHeight * 0.92f), maxHeight);
        if (padLayout) {
            maxHeight = Math.round(maxHeight * 0.8f);
        }
        // Colour-library mode has no title row (46) or title gap (29), so it drops those 75 design
        // units; the value never goes below 1.
        int contentHeight = colorLibraryMode ? Math.max(1, maxHeight - dp(75)) : maxHeight;
        dialog.setContentView(panel, new ViewGroup.LayoutParams(-1, contentHeight));
        if (padLayout) {
            panel.requestApplyInsets();
        }
        if (pickerMode) {
            recognisedRoot.setVisibility(View.GONE);
            libraryRoot.setVisibility(View.VISIBLE);
        } else {
            // Opens on the library tab only when a preselected code exists and is absent from
            // recognisedColors; colour-library mode always opens on its series tab.
            setTab(colorLibraryMode || selectedCode.isEmpty()
                || containsColor(payload.optJSONArray("recognisedColors"), selectedCode));
        }
    }

    /**
     * Grids are added to this scroll view later, by loadContent().
     */
    private void buildRecognisedContainer() {
        recognisedScroll = new ScrollView(activity);
        recognisedScroll.setFillViewport(true);
        recognisedScroll.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.leftMargin = dp(30);
        params.rightMargin = dp(30);
        recognisedRoot.addView(recognisedScroll, params);
    }

    /**
     * The 55-unit right margin leaves room for the index rail, which is 40 wide plus a 5-unit
     * margin.
     */
    private void buildLibraryContainer() {
        libraryScroll = new ScrollView(activity);
        libraryScroll.setFillViewport(true);
        libraryScroll.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.leftMargin = dp(15);
        params.rightMargin = dp(55);
        libraryRoot.addView(libraryScroll, params);
    }

    /** Library colours in series order, each copy tagged with its section title as group. */
    private JSONArray buildSeriesColors() {
        JSONArray palette = payload.optJSONArray("libraryColors");
        // Library colours indexed by id; entries without an id are skipped, and a later duplicate
        // id replaces the earlier one.
        Map<String, JSONObject> available = new LinkedHashMap<>();
        if (palette != null) {
            for (int i = 0; i < palette.length(); i++) {
                JSONObject color = palette.optJSONObject(i);
                if (color != null && color.optString("id", "").length() > 0) {
                    available.put(color.optString("id", ""), color);
                }
            }
        }
        JSONArray seriesColors = new JSONArray();
        JSONArray seriesSections = payload.optJSONArray("seriesSections");
        if (seriesSections == null) return seriesColors;
        for (int i = 0; i < seriesSections.length(); i++) {
            JSONObject section = seriesSections.optJSONObject(i);
            if (section == null) continue;
            String title = section.optString("title", "");
            JSONArray ids = section.optJSONArray("colorIds");
            if (ids == null) continue;
            for (int j = 0; j < ids.length(); j++) {
                // Ids missing from the library are skipped; an id listed in several sections
                // yields one copy per section.
                JSONObject source = available.get(ids.optString(j, ""));
                if (source == null) continue;
                try {
                    // The copy is made through a string round trip, so adding "group" leaves the
                    // library grid's own objects unchanged; a copy that fails is dropped.
                    JSONObject copy = new JSONObject(source.toString());
                    copy.put("group", title);
                    seriesColors.put(copy);
                } catch (Exception ignored) {}
            }
        }
        return seriesColors;
    }

    private LinearLayout groupedContent(JSONArray colors, int columns, boolean emphasized) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(4), dp(10), dp(4), dp(20));
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        if (colors != null) {
            for (int i = 0; i < colors.length(); i++) {
                JSONObject color = colors.optJSONObject(i);
                if (color == null) continue;
                String group = color.optString("group", "");
                if (!groups.containsKey(group)) groups.put(group, new ArrayList<>());
                groups.get(group).add(color);
            }
        }
        for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
            TextView label = text(entry.getKey(), 15, Color.rgb(99, 99, 99), true);
            label.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(label, new LinearLayout.LayoutParams(-1, dp(34)));
            if (emphasized) groupHeaders.put(entry.getKey(), label);
            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(columns);
            for (JSONObject color : entry.getValue()) {
                grid.addView(colorView(color));
            }
            content.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        }
        return content;
    }

    private TextView colorView(JSONObject color) {
        String id = color.optString("id", "");
        int fill = parseColor(color.optString("hex", "#FFFFFF"), Color.WHITE);
        int text = ContrastUtil.contrastTextColor(fill);
        TextView view = text(id, 13, text, true);
        view.setGravity(Gravity.CENTER);
        view.setTag(new int[]{fill, text});
        view.setBackground(round(fill, 13, darker(fill), 1));
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = dp(52);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dp(3), dp(4), dp(3), dp(4));
        view.setLayoutParams(params);
        view.setOnClickListener(item -> selectColor(id));
        if (!colorViews.containsKey(id)) {
            colorViews.put(id, new ArrayList<>());
        }
        colorViews.get(id).add(view);
        return view;
    }

    /**
     * Stores the new code, redraws the previous and the new selection, and enables the confirm
     * button. The 7.2 radius on pad equals 12 times the 0.6 footer scale used in build().
     */
    private void selectColor(String id) {
        String previous = selectedCode;
        selectedCode = id;
        refreshColor(previous);
        refreshColor(id);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setBackground(round(ORANGE, padLayout ? 7.2f : 12, 0, 0));
    }

    private void refreshColor(String id) {
        // Invalidating both grids makes onDraw re-read selectedCode, which is how swatch outlines
        // change there.
        if (recognisedGrid != null) recognisedGrid.invalidate();
        if (libraryGrid != null) libraryGrid.invalidate();
        List<TextView> views = colorViews.get(id);
        if (views == null) return;
        for (TextView view : views) {
            Object tag = view.getTag();
            // Views without the two-int fill/text tag are skipped.
            if (!(tag instanceof int[]) || ((int[]) tag).length < 2) continue;
            int[] colors = (int[]) tag;
            boolean selected = id.equals(selectedCode);
            GradientDrawable drawable = round(colors[0], 13, 0, 0);
            drawable.setStroke(strokeDp(selected ? 4 : 1),
                selected ? Color.BLACK : darker(colors[0]));
            view.setBackground(drawable);
        }
    }

    /**
     * styleTab() tolerates the null tabs of picker mode.
     */
    private void setTab(boolean recognised) {
        recognisedRoot.setVisibility(recognised ? View.VISIBLE : View.GONE);
        libraryRoot.setVisibility(recognised ? View.GONE : View.VISIBLE);
        styleTab(recognisedTab, recognised);
        styleTab(libraryTab, !recognised);
    }

    /**
     * Consumes every event so the drag area keeps the gesture. Translation is clamped at 0, so the
     * sheet only moves down. On release, a translation of at least half the panel height closes
     * it: with a height of 1956, releasing at 978 or more slides it off and reports "cancel",
     * while anything less snaps back.
     */
    private boolean handleSheetDrag(MotionEvent event) {
        if (sheetClosing || completed) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartRawY = event.getRawY();
                // Stops a running snap-back so it does not fight the new drag.
                panelView.animate().cancel();
                return true;
            case MotionEvent.ACTION_MOVE:
                panelView.setTranslationY(Math.max(0, event.getRawY() - dragStartRawY));
                return true;
            case MotionEvent.ACTION_UP:
                if (panelView.getTranslationY() >= panelView.getHeight() * 0.5f) {
                    sheetClosing = true;
                    panelView.animate().translationY(panelView.getHeight()).setDuration(200)
                        .withEndAction(() -> {
                            finish("cancel", "");
                            dialog.dismiss();
                        }).start();
                } else {
                    panelView.animate().translationY(0).setDuration(220).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                panelView.animate().translationY(0).setDuration(220).start();
                return true;
        }
        return true;
    }

    /**
     * Creates one rail entry per library group, in group order; it must run after libraryGrid
     * exists. Each entry has weight 1, so the letters share the rail height equally.
     */
    private void buildIndexRail() {
        FrameLayout rail = new FrameLayout(activity);
        rail.setClipChildren(false);
        rail.setClipToPadding(false);
        View background = new View(activity);
        background.setBackground(round(Color.rgb(238, 238, 238), 20, 0, 0));
        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(dp(40), -1, Gravity.CENTER);
        rail.addView(background, backgroundParams);
        LinearLayout letters = new LinearLayout(activity);
        letters.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams letterParams = new FrameLayout.LayoutParams(-1, -1);
        letterParams.topMargin = dp(10);
        letterParams.bottomMargin = dp(10);
        rail.addView(letters, letterParams);
        for (String letter : libraryGrid.groupOffsets.keySet()) {
            FrameLayout itemFrame = new FrameLayout(activity);
            itemFrame.setClipChildren(false);
            itemFrame.setClipToPadding(false);
            TextView item = text(letter, padLayout ? 10 : 20, Color.rgb(99, 99, 99), !padLayout);
            item.setGravity(Gravity.CENTER);
            itemFrame.addView(item, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            indexItems.put(letter, new LegendIndexItem(itemFrame, item));
            indexLetters.add(letter);
            letters.addView(itemFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        rail.setClickable(true);
        rail.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The rail takes over the active letter until the list is touched directly.
                    indexTracking = true;
                    selectIndexAtY(event.getY(), letters);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    selectIndexAtY(event.getY(), letters);
                    return true;
                case MotionEvent.ACTION_UP:
                    selectIndexAtY(event.getY(), letters);
                    // Reports the gesture as a click for accessibility services.
                    view.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            return true;
        });
        FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(dp(40), -1, Gravity.RIGHT);
        railParams.rightMargin = dp(5);
        libraryRoot.addView(rail, railParams);

        libraryScroll.setOnTouchListener((view, event) -> {
            // Any direct touch on the list hands control of the active letter back to scroll
            // tracking. The grid takes the down event, so a drag on it first reaches the list as a
            // move once the list takes over the gesture.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_MOVE) indexTracking = false;
            return false;
        });
        libraryScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
            updateActiveLetter(y));
        // The first group starts highlighted, before any scroll event arrives.
        if (!indexItems.isEmpty()) {
            setActiveLetter(indexItems.keySet().iterator().next());
        }
    }

    /**
     * Maps a touch Y in rail coordinates to a letter. It uses the child that contains the point
     * and otherwise the one with the nearest centre, so touches above or below the letters pick
     * the first or last. It then scrolls that group's header to 20 design units below the top.
     */
    private void selectIndexAtY(float y, LinearLayout letters) {
        if (indexItems.isEmpty() || libraryGrid == null) return;
        // Rail Y is shifted into the letter column's own coordinates, which begin after its
        // 10-unit top margin.
        float localY = y - letters.getTop();
        int selected = 0;
        float nearest = Float.MAX_VALUE;
        for (int i = 0; i < letters.getChildCount(); i++) {
            View child = letters.getChildAt(i);
            if (localY >= child.getTop() && localY <= child.getBottom()) {
                selected = i;
                break;
            }
            float center = (child.getTop() + child.getBottom()) / 2f;
            float distance = Math.abs(localY - center);
            if (distance < nearest) {
                nearest = distance;
                selected = i;
            }
        }
        // The index is clamped in case the rail has more children than letters.
        selected = Math.max(0, Math.min(indexLetters.size() - 1, selected));
        String letter = indexLetters.get(selected);
        setActiveLetter(letter);
        Integer offset = libraryGrid.groupOffsets.get(letter);
        if (offset != null) {
            libraryScroll.scrollTo(0, Math.max(0, offset - dp(20)));
        }
    }

    /**
     * Highlights the last group whose pixel offset is within scrollY + dp(20) + 1. That mirrors
     * selectIndexAtY's dp(20) gap, and the +1 absorbs rounding. For example, with offsets A=0 and
     * B=300 and dp(20)=30, scrollY 280 gives a threshold of 311, so B is chosen.
     */
    private void updateActiveLetter(int scrollY) {
        if (indexTracking) return;
        String letter = activeLetter;
        int threshold = scrollY + dp(20) + 1;
        if (libraryGrid == null) return;
        for (Map.Entry<String, Integer> entry : libraryGrid.groupOffsets.entrySet()) {
            if (entry.getValue() <= threshold) letter = entry.getKey();
        }
        // At or within one design unit of the bottom, the last group is forced active, since it
        // may never reach the top.
        if (!libraryGrid.groupOffsets.isEmpty()) {
            View child = libraryScroll.getChildAt(0);
            int maxOffset = Math.max(0, child.getHeight() - libraryScroll.getHeight() - dp(1));
            if (scrollY >= maxOffset) {
                for (String lastLetter : libraryGrid.groupOffsets.keySet()) {
                    letter = lastLetter;
                }
            }
        }
        setActiveLetter(letter);
    }

    /**
     * Ignores null, empty and unchanged letters, then restyles every entry: the active one is
     * black, bold, 24 instead of 20 design units (halved on pad) and raised by dp(2).
     */
    private void setActiveLetter(String letter) {
        if (letter == null || letter.length() == 0 || letter.equals(activeLetter)) return;
        activeLetter = letter;
        for (Map.Entry<String, LegendIndexItem> entry : indexItems.entrySet()) {
            boolean active = entry.getKey().equals(letter);
            LegendIndexItem item = entry.getValue();
            item.label.setTextColor(active ? Color.BLACK : Color.rgb(99, 99, 99));
            float scale = padLayout ? 0.5f : 1f;
            item.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp((active ? 24 : 20) * scale));
            item.label.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
            item.container.setTranslationZ(active ? dp(2) : 0);
        }
    }

    /**
     * Scrolls once to the preselected cell, but only outside colour-library mode and only in the
     * visible tab. The scroll is posted so it runs after the grid is laid out. It lands 55 design
     * units above the cell, which is where swatches start below a group header, and it re-checks
     * state in case the dialog completed or the selection changed meanwhile.
     */
    private void applyInitialSelectionPosition(LegendColorGrid grid, ScrollView scrollView,
                                               View visibilityProvider) {
        if (colorLibraryMode || initialSelectionPositionApplied || selectedCode.isEmpty()
            || visibilityProvider.getVisibility() != View.VISIBLE) return;
        for (LegendColorCell cell : grid.cells) {
            if (!selectedCode.equals(cell.id)) continue;
            initialSelectionPositionApplied = true;
            scrollView.post(() -> {
                if (completed || !selectedCode.equals(cell.id)
                    || visibilityProvider.getVisibility() != View.VISIBLE) return;
                int targetY = dp(cell.bounds.top - 55f);
                scrollView.scrollTo(0, Math.max(0, targetY));
            });
            return;
        }
    }

    /**
     * Runs once, after show(). Picker mode builds only the library. Otherwise the first grid uses
     * either the series-ordered copies or recognisedColors, and the library follows 16 ms later.
     */
    private void loadContent() {
        if (contentLoaded || completed) return;
        contentLoaded = true;
        if (pickerMode) {
            loadLibraryContent();
            return;
        }
        recognisedGrid = new LegendColorGrid(colorLibraryMode
            ? buildSeriesColors()
            : payload.optJSONArray("recognisedColors"), true,
            colorLibraryMode);
        recognisedScroll.addView(recognisedGrid, new FrameLayout.LayoutParams(-1, -2));
        applyInitialSelectionPosition(recognisedGrid, recognisedScroll, recognisedRoot);
        if (colorLibraryMode) {
            // Colour-library mode pins the series list to the top now and again after layout.
            recognisedScroll.scrollTo(0, 0);
            recognisedScroll.post(() -> recognisedScroll.scrollTo(0, 0));
        }

        panelView.postDelayed(this::loadLibraryContent, 16L);
    }

    /**
     * The non-null guard lets both loadContent's delayed call and the rebuild's direct call run,
     * while the library is still built only once per build.
     */
    private void loadLibraryContent() {
        if (completed || libraryGrid != null) return;
        libraryGrid = new LegendColorGrid(payload.optJSONArray("libraryColors"), false, false);
        libraryScroll.addView(libraryGrid, new FrameLayout.LayoutParams(-1, -2));
        buildIndexRail();
        applyInitialSelectionPosition(libraryGrid, libraryScroll, libraryRoot);
    }

    /**
     * A null array counts as not containing the id.
     */
    private static boolean containsColor(JSONArray colors, String id) {
        if (colors == null) return false;
        for (int i = 0; i < colors.length(); i++) {
            JSONObject color = colors.optJSONObject(i);
            if (color != null && id.equals(color.optString("id"))) return true;
        }
        return false;
    }

    /**
     * Only the first call reaches the callback; later cancel paths, such as the cancel listener,
     * are ignored.
     */
    private void finish(String action, String selectedColorCode) {
        if (completed) return;
        completed = true;
        callback.onResult(requestId, action, selectedColorCode);
    }

    /**
     * Marks the dialog completed before dismissing, so no callback fires and posted loads stop.
     */
    public void dismissSilently() {
        completed = true;
        if (dialog.isShowing()) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Shows the sheet transparent and dimmed, pinned to the bottom with no window animation. Pad
     * layouts get a fixed width plus layout listeners on both decor views, and the dismiss
     * listener removes those along with any queued reflow.
     */
    public void show() {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.48f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(0);
        }
        dialog.show();
        if (window != null) window.setLayout(padLayout ? contentWidth() : -1, -2);
        if (padLayout) {
            panelView.requestApplyInsets();
            android.view.View decorView = activity.getWindow().getDecorView();
            decorView.addOnLayoutChangeListener(viewportListener);
            if (window != null) {
                window.getDecorView().addOnLayoutChangeListener(viewportListener);
            }
            dialog.setOnDismissListener(ignored -> {
                activity.getWindow().getDecorView().removeOnLayoutChangeListener(viewportListener);
                activity.getWindow().getDecorView().removeCallbacks(reflowTask);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().getDecorView().removeOnLayoutChangeListener(viewportListener);
                }
                reflowPending = false;
            });
        }
        // Swatch grids are built 32 ms after the dialog is shown.
        panelView.postDelayed(this::loadContent, 32L);
    }

    /**
     * True for a near-white colour: every channel is above 230. It is applied to the cell's text
     * colour.
     */
    private static boolean isNearWhite(int color) {
        return Color.red(color) > 230 && Color.green(color) > 230 && Color.blue(color) > 230;
    }

    /**
     * Limits the footer's bottom padding to between 0 and 89 − 54 design units. For example, with
     * a 1080-pixel width that is dp(89) − dp(54) = 134 − 81 = 53 pixels, so a 120-pixel system
     * inset becomes 53.
     */
    private void applyPadFooterInset(int systemBottom) {
        if (!padLayout || footerRow == null) return;
        int bottomInset = Math.max(0, Math.min(systemBottom, dp(89) - dp(54)));
        footerRow.setPadding(dp(20), 0, dp(28), bottomInset);
    }

    private void requestReflow() {
        // Only pad layouts on a showing, unfinished dialog reflow, and at most one reflow is
        // queued at a time.
        if (!padLayout || !dialog.isShowing() || completed || reflowPending) return;
        reflowPending = true;
        activity.getWindow().getDecorView().post(reflowTask);
    }

    /**
     * Rebuilds the sheet for a new display size while keeping the open tab and both scroll
     * positions.
     */
    private void reflowForViewport() {
        if (!dialog.isShowing() || completed) return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (layoutWidth == metrics.widthPixels && layoutHeight == metrics.heightPixels) return;

        boolean recognised = recognisedRoot.getVisibility() == View.VISIBLE;
        // Scroll positions are saved in design units using the old content width. For example, a
        // width of 1440 gives a scale of 2, so a scrollY of 600 is stored as 300; after rebuilding
        // at width 1080, dp(300) restores 450.
        float scale = Math.max(1, layoutContentWidth) / 720f;
        float recognisedOffset = recognisedScroll == null ? 0f : recognisedScroll.getScrollY() / scale;
        float libraryOffset = libraryScroll == null ? 0f : libraryScroll.getScrollY() / scale;
        // Blocks the jump to the selected cell so the saved offsets are used instead.
        initialSelectionPositionApplied = true;
        colorViews.clear();
        groupHeaders.clear();
        indexItems.clear();
        indexLetters.clear();
        activeLetter = "";
        recognisedGrid = null;
        libraryGrid = null;
        contentLoaded = false;
        sheetClosing = false;
        indexTracking = false;
        // build() recomputes the sizes and installs a new panel; the state cleared above must be
        // empty first, because the new grids refill it.
        build();
        if (!pickerMode) setTab(recognised);
        // Content loads directly here rather than after show()'s delay; the library call that
        // loadContent() posts later returns early.
        loadContent();
        loadLibraryContent();
        Window window = dialog.getWindow();
        if (window != null) window.setLayout(contentWidth(), -2);
        // Posted so the offsets are applied after the new grids have been measured.
        panelView.post(() -> {
            if (completed || !dialog.isShowing()) return;
            if (recognisedScroll != null) {
                recognisedScroll.scrollTo(0, dp(recognisedOffset));
            }
            if (libraryScroll != null) {
                libraryScroll.scrollTo(0, dp(libraryOffset));
            }
        });
    }

    private int contentWidth() {
        return layoutContentWidth;
    }

    /**
     * A click selects the recognised tab only when the clicked button is recognisedTab; that field
     * is read at click time, so it is already assigned.
     */
    private Button tab(String text, boolean selected) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(20));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(item -> setTab(item == recognisedTab));
        styleTab(button, selected);
        return button;
    }

    /**
     * The selected tab is a white pill with text at 23 instead of 20 design units; pad layouts
     * scale both by 0.7.
     */
    private void styleTab(Button button, boolean selected) {
        if (button == null) return;
        float tabScale = padLayout ? 0.7f : 1f;
        button.setTextColor(selected ? Color.BLACK : Color.rgb(107, 117, 134));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp((selected ? 23 : 20) * tabScale));
        button.setBackground(round(selected ? Color.WHITE : Color.TRANSPARENT, 12 * tabScale, 0, 0));
    }

    /**
     * size is in design units and is converted to pixels by dp().
     */
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size));
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Radius and stroke width are in design units; a stroke width of 0 or less draws no outline.
     */
    private GradientDrawable round(int fill, float radius, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (strokeWidth > 0) drawable.setStroke(dp(strokeWidth), stroke);
        return drawable;
    }

    /** Scales a value given in 720-unit design coordinates to the current content width. */
    private int dp(float value) {
        // For example, a content width of 1080 turns 20 into round(20 × 1080 / 720) = 30 pixels.
        return Math.round(value * contentWidth() / 720f);
    }

    /**
     * Uses the real screen density rather than the design scale, so outline thickness stays in
     * device dp, and it is never thinner than 1 pixel.
     */
    private int strokeDp(float value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(value * density));
    }

    /**
     * Any hex string that Color.parseColor rejects falls back to the given colour.
     */
    private static int parseColor(String hex, int fallback) {
        try {
            return Color.parseColor(hex);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Subtracts 28 from each channel, floored at 0; for example (100, 20, 200) becomes (72, 0,
     * 172).
     */
    private static int darker(int color) {
        return Color.rgb(Math.max(0, Color.red(color) - 28),
            Math.max(0, Color.green(color) - 28),
            Math.max(0, Color.blue(color) - 28));
    }

    /** Canvas-drawn swatch grid laid out in 720-unit design coordinates. */
    private final class LegendColorGrid extends View {
        /**
         * The first tab's grid is 660 design units wide and the library grid is 650.
         */
        private final boolean recognised;
        private final boolean colorLibrary;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<LegendGroupHeader> groupLabels = new ArrayList<>();
        private final List<LegendColorCell> cells = new ArrayList<>();
        private final List<Float> dividerYs = new ArrayList<>();
        /**
         * Pixel top of each group's header, in group order; the index rail and the scroll tracking
         * both read it.
         */
        private final Map<String, Integer> groupOffsets = new LinkedHashMap<>();
        private int contentHeight;

        LegendColorGrid(JSONArray colors, boolean recognised, boolean colorLibrary) {
            super(activity);
            this.recognised = recognised;
            this.colorLibrary = colorLibrary;
            setClickable(true);
            layoutCells(colors);
        }

        /**
         * Groups colours by "group" and lays out swatches in design units. On a phone library
         * grid, the usable width is 650 − 20 − 64 = 566 and the column step is 566 / 7 ≈ 80.9, so
         * the eighth column spans 576 to 640. The first-tab grid's 660 width ends at 650, matching
         * the divider ends in onDraw.
         */
        private void layoutCells(JSONArray colors) {
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            if (colors != null) {
                for (int i = 0; i < colors.length(); i++) {
                    JSONObject color = colors.optJSONObject(i);
                    if (color == null) continue;
                    String group = color.optString("group", "");
                    if (!groups.containsKey(group)) groups.put(group, new ArrayList<>());
                    groups.get(group).add(color);
                }
            }

            int columns = padLayout ? 12 : 8;
            float pageWidth = recognised ? 660 : 650;
            float swatch = padLayout ? 40 : 64;
            float leftMargin = padLayout ? 5 : 10;
            float verticalGap = padLayout ? 10 : 15;
            float usableWidth = pageWidth - (leftMargin * 2) - swatch;
            float columnStep = usableWidth / (columns - 1);
            float sectionTop = 0;
            int groupIndex = 0;
            for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
                groupOffsets.put(entry.getKey(), dp(sectionTop));
                groupLabels.add(new LegendGroupHeader(entry.getKey(), sectionTop, pageWidth));
                // Swatches start 55 design units below the header.
                float top = sectionTop + 55;
                List<JSONObject> items = entry.getValue();
                for (int index = 0; index < items.size(); index++) {
                    int column = index % columns;
                    int row = index / columns;
                    JSONObject color = items.get(index);
                    float left = leftMargin + (column * columnStep);
                    float cellTop = top + (row * (swatch + verticalGap));
                    int fill = parseColor(color.optString("hex", "#FFFFFF"), Color.WHITE);
                    cells.add(new LegendColorCell(color.optString("id", ""), fill,
                        ContrastUtil.contrastTextColor(fill),
                        new RectF(left, cellTop, left + swatch, cellTop + swatch)));
                }
                // Rounds up the row count: 9 items in 8 columns make 2 rows, adding 2 × 64 + 15 =
                // 143 on a phone.
                int rows = (items.size() + columns - 1) / columns;
                if (rows > 0) top += (rows * swatch) + ((rows - 1) * verticalGap);
                // Between groups a divider sits 20 below the last row and the next section starts
                // 41 later; the last group gets 200 units of tail space.
                if (groupIndex < groups.size() - 1) {
                    dividerYs.add(top + 20);
                    top += 41;
                } else {
                    top += 200;
                }
                sectionTop = top;
                groupIndex++;
            }
            // The height is never less than 900 design units.
            contentHeight = dp(Math.max(900, sectionTop));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width comes from the parent and the height is the fixed height computed in
            // layoutCells.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), contentHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (LegendGroupHeader header : groupLabels) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(99, 99, 99));
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(dp(colorLibrary ? 26 : 25));
                // Header baselines sit 30 design units below the section top.
                canvas.drawText(header.title, dp(10), dp(header.top + 30), paint);
            }
            for (float y : dividerYs) {
                paint.setColor(Color.rgb(224, 224, 224));
                paint.setStrokeWidth(Math.max(1, dp(1)));
                canvas.drawLine(dp(10), dp(y), dp(recognised ? 650 : 640), dp(y), paint);
            }
            for (LegendColorCell cell : cells) {
                RectF rect = new RectF(dp(cell.bounds.left), dp(cell.bounds.top),
                    dp(cell.bounds.right), dp(cell.bounds.bottom));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(cell.fillColor);
                float radius = dp(padLayout ? 5 : 10);
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                boolean selected = selectedCode.equals(cell.id);
                float stroke = strokeDp(selected ? 4 : 1);
                RectF strokeRect = new RectF(rect);
                // The outline is inset by half its width so it stays inside the swatch.
                strokeRect.inset(stroke / 2f, stroke / 2f);
                paint.setStrokeWidth(stroke);
                paint.setColor(selected ? Color.BLACK : darker(cell.fillColor));
                float strokeRadius = Math.max(0, radius - (stroke / 2f));
                canvas.drawRoundRect(strokeRect, strokeRadius, strokeRadius, paint);
                // Selected cells with near-white text get an inner white ring
                // inside the black selection stroke.
                if (selected && isNearWhite(cell.textColor)) {
                    float ring = strokeDp(1);
                    float inset = stroke + ring / 2f;
                    RectF innerRect = new RectF(rect);
                    innerRect.inset(inset, inset);
                    paint.setStrokeWidth(ring);
                    paint.setColor(Color.WHITE);
                    float innerRadius = Math.max(0, radius - inset);
                    canvas.drawRoundRect(innerRect, innerRadius, innerRadius, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(cell.textColor);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(dp(padLayout ? 10 : 18));
                paint.setTextAlign(Paint.Align.CENTER);
                // Shifts the baseline by the midpoint of ascent and descent so the text is centred
                // vertically.
                float centerY = rect.centerY() - ((paint.descent() + paint.ascent()) / 2);
                canvas.drawText(cell.id, rect.centerX(), centerY, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consuming every event keeps the gesture coming until ACTION_UP, which is the only
            // action that selects. The hit test converts cell bounds to pixels, and the first cell
            // containing the point wins.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            float localX = event.getX();
            float localY = event.getY();
            for (LegendColorCell cell : cells) {
                RectF rect = new RectF(dp(cell.bounds.left), dp(cell.bounds.top),
                    dp(cell.bounds.right), dp(cell.bounds.bottom));
                if (rect.contains(localX, localY)) {
                    selectColor(cell.id);
                    performClick();
                    break;
                }
            }
            return true;
        }
    }

    private static final class LegendGroupHeader {
        final String title;
        final float top;
        final float width;

        /**
         * title and top come from layoutCells, with top in design units.
         */
        LegendGroupHeader(String title, float top, float width) {
            this.title = title;
            this.top = top;
            this.width = width;
        }
    }

    private static final class LegendColorCell {
        final String id;
        final int fillColor;
        final int textColor;
        final RectF bounds;

        /**
         * bounds are in design units and are converted with dp() for both drawing and hit testing.
         */
        LegendColorCell(String id, int fillColor, int textColor, RectF bounds) {
            this.id = id;
            this.fillColor = fillColor;
            this.textColor = textColor;
            this.bounds = bounds;
        }
    }

    private static final class LegendIndexItem {
        final FrameLayout container;
        final TextView label;

        /**
         * The container is raised for the active letter, and the label is restyled.
         */
        LegendIndexItem(FrameLayout container, TextView label) {
            this.container = container;
            this.label = label;
        }
    }
}
