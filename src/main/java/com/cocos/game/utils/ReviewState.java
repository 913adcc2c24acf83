package com.cocos.game.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one colour review: the cells and colours from the begin input, the groups they
 * fall into, the user's selection and assignments, and the undo steps. Used from the UI thread
 * only.
 */
final class ReviewState {
    final JSONObject input;
    /**
     * Cells are only ever appended. A cell's array index is its identity in groups, selected,
     * assigned and the undo steps.
     */
    JSONObject[] cells;
    /** Groups by id; "unrecognised" and "blank" always exist, and a group once made is kept. */
    final LinkedHashMap<String, ReviewGroup> groups = new LinkedHashMap<>();
    final LinkedHashMap<String, JSONObject> colors = new LinkedHashMap<>();
    final LinkedHashSet<Integer> selected = new LinkedHashSet<>();
    final HashMap<String, Float> groupScroll = new HashMap<>();
    String currentGroup = "unrecognised";
    float listScroll;
    boolean sortByCode = true;
    /** While a gesture runs, script patches wait so cells do not jump under the finger. */
    boolean interacting;
    /** Cell index to the group the user moved it to; these survive patches and are saved. */
    private final TreeMap<Integer, String> assigned = new TreeMap<>();
    /**
     * Used as a stack: push adds the newest step, and poll takes it back first.
     */
    private final ArrayDeque<Step> steps = new ArrayDeque<>();
    /**
     * Patches received during a gesture, kept until applyPatch runs again with interacting false.
     */
    private final ArrayList<JSONObject> deferred = new ArrayList<>();

    static final class ReviewGroup {
        final String id, type, color;
        final ArrayList<Integer> cells = new ArrayList<>();
        /**
         * Null when the input gave no expected count for this colour.
         */
        final Integer expected;

        ReviewGroup(String id, String type, String color, Integer expected) {
            this.id = id;
            this.type = type;
            this.color = color;
            this.expected = expected;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("type", type).put("color", color)
                    .put("count", cells.size()).put("expected", expected);
        }
    }

    /** One undo step: the selection before it, and for a move each cell's group and assignment before it. */
    private static final class Step {
        final LinkedHashSet<Integer> selection;
        final float offset;
        /**
         * Cell index to {previous groupId or null, previous assignment or null}.
         */
        final LinkedHashMap<Integer, String[]> moved = new LinkedHashMap<>();

        Step(Set<Integer> selection, float offset) {
            // A copy, so later selection changes leave the recorded step unchanged.
            this.selection = new LinkedHashSet<>(selection);
            this.offset = offset;
        }
    }

    /**
     * Input: {id, imageUri, cropRect, width, cells:[{rect, groupId?, ...}], colors:[{id, hex,
     * group?}], expected?:{colorId: count}}. A cell whose groupId is not a known colour or
     * "blank" is unrecognised.
     */
    ReviewState(JSONObject input) throws JSONException {
        this.input = input;
        JSONArray colorList = input.optJSONArray("colors");
        for (int i = 0; colorList != null && i < colorList.length(); i++) {
            JSONObject color = colorList.getJSONObject(i);
            // With duplicate ids the later colour replaces the earlier one.
            colors.put(color.getString("id"), color);
        }
        JSONObject expected = input.optJSONObject("expected");
        groups.put("unrecognised", new ReviewGroup("unrecognised", "unrecognised", "#FEF3C6", null));
        groups.put("blank", new ReviewGroup("blank", "blank", "#F1F4F9", null));
        if (expected != null) {
            for (String id : colors.keySet()) {
                // Only colours with an expected count get a group up front; the others are made
                // when their first cell appears. Expected ids with no matching colour are ignored.
                if (expected.has(id)) colorGroup(id, expected.getInt(id));
            }
        }
        cells = new JSONObject[0];
        appendCells(input.getJSONArray("cells"));
    }

    private ReviewGroup colorGroup(String id, Integer expected) {
        ReviewGroup group = groups.get(id);
        if (group == null) {
            // Only known colour ids reach here, so colors.get(id) is non-null. A colour with no
            // hex shows white.
            group = new ReviewGroup(id, "color", colors.get(id).optString("hex", "#FFFFFF"), expected);
            groups.put(id, group);
        }
        return group;
    }

    private String groupOf(JSONObject cell) {
        String id = cell.optString("groupId");
        // A missing groupId reads as "", which falls to unrecognised.
        return id.equals("blank") || colors.containsKey(id) ? id : "unrecognised";
    }

    private boolean known(String id) {
        return id.equals("blank") || id.equals("unrecognised") || colors.containsKey(id);
    }

    /** Rebuilds every group's cell list, in cell order. */
    private void regroup() {
        // Groups are emptied but never removed, so a group whose cells all move away still exists.
        for (ReviewGroup group : groups.values()) group.cells.clear();
        for (int i = 0; i < cells.length; i++) {
            String id = groupOf(cells[i]);
            ReviewGroup group = groups.get(id);
            if (group == null) group = colorGroup(id, null);
            group.cells.add(i);
        }
    }

    void prepare() {
        regroup();
    }

    void appendCells(JSONArray more) throws JSONException {
        JSONObject[] next = java.util.Arrays.copyOf(cells, cells.length + more.length());
        for (int i = 0; i < more.length(); i++) {
            JSONObject cell = more.getJSONObject(i);
            // Throws when a cell has no rect. cells is replaced only after the loop, so a bad
            // batch leaves the cells as they were.
            cell.getJSONObject("rect");
            next[cells.length + i] = cell;
        }
        cells = next;
        regroup();
    }

    /**
     * Merges each {index, ...} patch into its cell; a cell the user assigned keeps its group. While
     * interacting, patches are kept and applied by the next call made without interaction, which
     * may be empty.
     */
    void applyPatch(JSONArray patch) throws JSONException {
        // Queued first, so a call made during a gesture still keeps its patches.
        for (int i = 0; i < patch.length(); i++) deferred.add(patch.getJSONObject(i));
        if (interacting || deferred.isEmpty()) return;
        ArrayList<JSONObject> pending = new ArrayList<>(deferred);
        deferred.clear();
        for (JSONObject item : pending) {
            int index = item.getInt("index");
            // An out-of-range index throws with the queue already emptied; items merged before it
            // stay merged.
            if (index < 0 || index >= cells.length) throw new JSONException("PATCH_INDEX");
            java.util.Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // "index" is always skipped, and "groupId" only for cells the user assigned, since
                // && binds tighter than ||.
                if (key.equals("index") || key.equals("groupId") && assigned.containsKey(index)) continue;
                cells[index].put(key, item.get(key));
            }
        }
        regroup();
    }

    JSONArray assignments() throws JSONException {
        JSONArray result = new JSONArray();
        // A TreeMap, so entries come out in ascending cell index.
        for (Map.Entry<Integer, String> entry : assigned.entrySet()) {
            result.put(new JSONObject().put("index", entry.getKey()).put("groupId", entry.getValue()));
        }
        return result;
    }

    /** All or nothing: one entry outside the cells or naming an unknown group rejects the lot. */
    void restoreAssignments(JSONArray saved) throws JSONException {
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.getJSONObject(i);
            int index = item.getInt("index");
            // Everything is checked first and written only afterwards, so one bad entry leaves
            // assigned and cells untouched.
            if (index < 0 || index >= cells.length || !known(item.getString("groupId"))) {
                throw new JSONException("ASSIGNMENT_MISMATCH");
            }
        }
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.getJSONObject(i);
            assigned.put(item.getInt("index"), item.getString("groupId"));
            cells[item.getInt("index")].put("groupId", item.getString("groupId"));
        }
        regroup();
    }

    /**
     * Unrecognised first, colours by code (letters, then the number) or by count, blank last. The
     * list shows colours with cells or an expected count; the strip shows groups with cells and the
     * current group.
     */
    ArrayList<ReviewGroup> sortedGroups(boolean list) {
        ArrayList<ReviewGroup> colorGroups = new ArrayList<>();
        for (ReviewGroup group : groups.values()) {
            // A colour shows if it has cells. It also shows in the list when it has an expected
            // count, and in the strip when it is the current group.
            if (group.type.equals("color") && (!group.cells.isEmpty()
                    || list && group.expected != null || !list && group.id.equals(currentGroup))) {
                colorGroups.add(group);
            }
        }
        colorGroups.sort((a, b) -> {
            // Largest count first; equal counts fall back to code order.
            if (!sortByCode && a.cells.size() != b.cells.size()) return b.cells.size() - a.cells.size();
            return compareCodes(a.id, b.id);
        });
        ArrayList<ReviewGroup> result = new ArrayList<>();
        ReviewGroup unrecognised = groups.get("unrecognised"), blank = groups.get("blank");
        if (!unrecognised.cells.isEmpty() || !list && currentGroup.equals("unrecognised")) result.add(unrecognised);
        result.addAll(colorGroups);
        if (!blank.cells.isEmpty() || !list && currentGroup.equals("blank")) result.add(blank);
        return result;
    }

    /** "A2" before "A10": the letters compare as text, then the digits as a number. */
    static int compareCodes(String a, String b) {
        // Only trailing digits are stripped: "A10" gives letters "A" and digits "10".
        String letterA = a.replaceAll("[0-9]+$", ""), letterB = b.replaceAll("[0-9]+$", "");
        if (!letterA.equals(letterB)) return letterA.compareTo(letterB);
        String digitsA = a.substring(letterA.length()), digitsB = b.substring(letterB.length());
        // Fewer digits sort first: "2" (1 digit) before "10" (2 digits). Equal lengths compare as
        // text, so "07" comes before "10".
        if (digitsA.length() != digitsB.length()) return digitsA.length() - digitsB.length();
        return digitsA.compareTo(digitsB);
    }

    String groupLabel(String id) {
        return id.equals("unrecognised") ? "\u672a\u8bc6\u522b" : id.equals("blank") ? "\u7a7a\u767d" : id;
    }

    ArrayList<Integer> groupCells(String id) {
        ReviewGroup group = groups.get(id);
        // An unknown id gets a new empty list; a known id returns the group's live list.
        return group == null ? new ArrayList<>() : group.cells;
    }

    /** Without invert, selects all the given cells, or deselects them when all are selected already. */
    void selectCells(Collection<Integer> indices, boolean invert) {
        if (invert) {
            for (Integer index : indices) {
                if (!selected.remove(index)) selected.add(index);
            }
        } else if (selected.containsAll(indices)) selected.removeAll(indices);
        else selected.addAll(indices);
    }

    void toggleCell(int index) {
        if (!selected.remove(index)) selected.add(index);
    }

    void recordSelection(Set<Integer> before, float scrollY) {
        // Only a real change is recorded, so before must be a copy taken ahead of the change.
        if (!before.equals(selected)) steps.push(new Step(before, scrollY));
    }

    boolean canUndo() {
        return !steps.isEmpty();
    }

    /** Undoes the last step; returns {offset, changes} or null when there is nothing to undo. */
    JSONObject undo() throws JSONException {
        Step step = steps.poll();
        if (step == null) return null;
        JSONArray changes = new JSONArray();
        for (Map.Entry<Integer, String[]> entry : step.moved.entrySet()) {
            int index = entry.getKey();
            String assignment = entry.getValue()[1];
            // A previous groupId of null removes the key, which makes the cell unrecognised again.
            cells[index].put("groupId", entry.getValue()[0]);
            if (assignment == null) assigned.remove(index);
            else assigned.put(index, assignment);
            // The reported group is the resolved one, so a restored id that is not known reports
            // "unrecognised".
            changes.put(new JSONObject().put("index", index).put("groupId", groupOf(cells[index])));
        }
        selected.clear();
        selected.addAll(step.selection);
        regroup();
        return new JSONObject().put("offset", step.offset).put("changes", changes);
    }

    /** Moves the selected cells to a colour or "blank", records undo, clears the selection and returns the changes. */
    JSONArray moveSelection(String groupId, float scrollY) throws JSONException {
        // An unknown id throws before the selection, the cells or the undo steps change.
        if (!known(groupId)) throw new JSONException("UNKNOWN_GROUP");
        Step step = new Step(selected, scrollY);
        JSONArray changes = new JSONArray();
        for (int index : selected) {
            // Cells already in the target group are skipped and left out of the undo step.
            if (groupOf(cells[index]).equals(groupId)) continue;
            step.moved.put(index, new String[]{cells[index].optString("groupId", null), assigned.get(index)});
            cells[index].put("groupId", groupId);
            // The assignment keeps later script patches from changing this cell's group.
            assigned.put(index, groupId);
            changes.put(new JSONObject().put("index", index).put("groupId", groupId));
        }
        // When nothing moved, no undo step is pushed and the selection stays.
        if (changes.length() == 0) return changes;
        steps.push(step);
        selected.clear();
        regroup();
        return changes;
    }
}
