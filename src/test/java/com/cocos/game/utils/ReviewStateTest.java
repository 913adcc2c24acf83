/*
 * Tests ReviewState, which sorts cells into colour groups and tracks selection, moves, undo,
 * patches from outside and saved assignments. The state() helper builds square cells with given
 * group ids, four known colours and expected counts of 1 for A2 and 2 for B1. Known colour codes
 * get their own groups, while unknown or empty ids fall into "unrecognised" and "blank" is always
 * its own group. Moves and selection changes form one undo stack with a scroll offset for each
 * step. Patches wait while the user is interacting, and restoring assignments either applies every
 * entry or none.
 */
package com.cocos.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class ReviewStateTest {
    /** Cells 0..n-1 with the given group ids ("" for none). */
    private static ReviewState state(String... groupIds) throws Exception {
        JSONArray cells = new JSONArray();
        for (String id : groupIds) {
            cells.put(new JSONObject().put("groupId", id).put("rect",
                    new JSONObject().put("x", 0).put("y", 0).put("width", 10).put("height", 10)));
        }
        JSONArray colors = new JSONArray();
        // Only these four codes count as known, so any other group id ends up unrecognised.
        for (String code : new String[]{"A10", "A2", "B1", "C3"}) colors.put(new JSONObject().put("id", code).put("hex", "#123456"));
        return new ReviewState(new JSONObject().put("id", "r").put("cells", cells).put("colors", colors)
                .put("expected", new JSONObject().put("A2", 1).put("B1", 2)));
    }

    /**
     * Reduces groups to their ids so a whole ordering can be compared at once.
     */
    private static ArrayList<String> ids(ArrayList<ReviewState.ReviewGroup> groups) {
        ArrayList<String> ids = new ArrayList<>();
        for (ReviewState.ReviewGroup group : groups) ids.add(group.id);
        return ids;
    }

    @Test
    public void groupsCellsByKnownColourWithUnrecognisedAndBlankAlways() throws Exception {
        // Z9 is not a known code and "" is empty, so cells 1 and 2 both land in unrecognised.
        ReviewState state = state("A10", "Z9", "", "blank", "A10");
        assertEquals(Arrays.asList(0, 4), state.groups.get("A10").cells);
        assertEquals(Arrays.asList(1, 2), state.groups.get("unrecognised").cells);
        assertEquals(Arrays.asList(3), state.groups.get("blank").cells);
        // Expected counts make groups even without cells; C3 has neither.
        assertTrue(state.groups.get("B1").cells.isEmpty());
        assertEquals(Integer.valueOf(2), state.groups.get("B1").expected);
        assertFalse(state.groups.containsKey("C3"));
        // An appended cell takes the next index (5) and brings C3's group into being.
        state.appendCells(new JSONArray().put(new JSONObject().put("groupId", "C3")
                .put("rect", new JSONObject().put("x", 0).put("y", 0).put("width", 1).put("height", 1))));
        assertEquals(Arrays.asList(5), state.groupCells("C3"));
        assertEquals("\u672a\u8bc6\u522b", state.groupLabel("unrecognised"));
    }

    @Test
    public void sortsForTheListAndTheStrip() throws Exception {
        // A2 sorts before A10, which plain string order would reverse, so code sorting compares
        // the number part.
        ReviewState state = state("A10", "A10", "A2", "", "blank", "C3");
        // By code: A2 before A10; unrecognised first, blank last; B1 shows for its expected count.
        assertEquals(Arrays.asList("unrecognised", "A2", "A10", "B1", "C3", "blank"), ids(state.sortedGroups(true)));
        state.sortByCode = false;
        // Without code sorting the middle groups follow cell count, largest first: A10 has 2, A2
        // and C3 have 1, and B1 has 0.
        assertEquals(Arrays.asList("unrecognised", "A10", "A2", "C3", "B1", "blank"), ids(state.sortedGroups(true)));
        // The strip leaves out empty groups unless it is the current one.
        assertEquals(Arrays.asList("unrecognised", "A10", "A2", "C3", "blank"), ids(state.sortedGroups(false)));
        state.currentGroup = "B1";
        assertTrue(ids(state.sortedGroups(false)).contains("B1"));
    }

    @Test
    public void selectsAllThenNoneAndInverts() throws Exception {
        ReviewState state = state("A2", "A2", "A2");
        // With cell 1 already selected, selecting all three fills in the rest, and a second
        // identical call clears them all.
        state.toggleCell(1);
        state.selectCells(Arrays.asList(0, 1, 2), false);
        assertEquals(new LinkedHashSet<>(Arrays.asList(1, 0, 2)), state.selected);
        state.selectCells(Arrays.asList(0, 1, 2), false);
        assertTrue(state.selected.isEmpty());
        state.toggleCell(2);
        // Inverting {2} over cells 0 to 2 gives {0, 1}.
        state.selectCells(Arrays.asList(0, 1, 2), true);
        assertEquals(new LinkedHashSet<>(Arrays.asList(0, 1)), state.selected);
    }

    @Test
    public void movesSelectionAndUndoesMovesAndSelections() throws Exception {
        ReviewState state = state("A2", "", "blank");
        state.selected.addAll(Arrays.asList(0, 1));
        // The offset 40 is stored with this undo step and handed back when the step is undone.
        JSONArray changes = state.moveSelection("C3", 40);
        assertEquals("[{\"index\":0,\"groupId\":\"C3\"},{\"index\":1,\"groupId\":\"C3\"}]", changes.toString());
        assertEquals(Arrays.asList(0, 1), state.groups.get("C3").cells);
        assertTrue(state.selected.isEmpty());
        // Cells already in the target are not moved, and nothing moved records no step.
        state.selected.add(2);
        // Cell 2 is already blank, so nothing changes and no undo step is pushed, which the undo
        // sequence below confirms.
        assertEquals(0, state.moveSelection("blank", 0).length());
        try {
            // An id that is not a known group throws JSONException.
            state.moveSelection("nope", 0);
            fail();
        } catch (JSONException expected) {
        }
        // Records the empty set as the selection to return to, with offset 7, so the first undo
        // clears {2}.
        state.recordSelection(new LinkedHashSet<>(), 7);
        JSONObject undo = state.undo();
        assertEquals(7, undo.getDouble("offset"), 0);
        assertTrue(state.selected.isEmpty());
        // Undoing the move returns cell 0 to A2 and cell 1 to unrecognised and brings back the {0,
        // 1} selection.
        undo = state.undo();
        assertEquals(40, undo.getDouble("offset"), 0);
        assertEquals("[{\"index\":0,\"groupId\":\"A2\"},{\"index\":1,\"groupId\":\"unrecognised\"}]",
                undo.getJSONArray("changes").toString());
        assertEquals(new LinkedHashSet<>(Arrays.asList(0, 1)), state.selected);
        assertEquals("[]", state.assignments().toString());
        assertFalse(state.canUndo());
        // With the stack empty, canUndo is false and undo returns null.
        assertNull(state.undo());
    }

    @Test
    public void defersPatchesWhileInteractingAndKeepsUserAssignments() throws Exception {
        ReviewState state = state("", "");
        state.selected.add(0);
        state.moveSelection("blank", 0);
        // While interacting, the patch is held back and cell 1 stays unrecognised.
        state.interacting = true;
        state.applyPatch(new JSONArray().put(new JSONObject().put("index", 1).put("groupId", "B1"))
                .put(new JSONObject().put("index", 0).put("groupId", "A2").put("candidateColorCode", "A2")));
        assertEquals(Arrays.asList(1), state.groups.get("unrecognised").cells);
        state.interacting = false;
        // An empty patch after interaction ends still applies the held-back one. Cell 0 keeps the
        // user's blank over the patch's A2, yet it still takes the patch's candidateColorCode.
        state.applyPatch(new JSONArray());
        assertEquals(Arrays.asList(1), state.groups.get("B1").cells);
        assertEquals(Arrays.asList(0), state.groups.get("blank").cells);
        assertEquals("A2", state.cells[0].getString("candidateColorCode"));
        try {
            // An entry without groupId throws JSONException.
            state.applyPatch(new JSONArray().put(new JSONObject().put("index", 2)));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void savesAndRestoresAssignmentsAllOrNothing() throws Exception {
        ReviewState state = state("A2", "", "");
        state.selected.add(1);
        state.moveSelection("B1", 0);
        JSONArray saved = state.assignments();
        ReviewState reopened = state("A2", "", "");
        // Restoring into a fresh state with the same cells reproduces both the groups and the
        // saved list.
        reopened.restoreAssignments(saved);
        assertEquals(Arrays.asList(1), reopened.groups.get("B1").cells);
        assertEquals(saved.toString(), reopened.assignments().toString());
        // Index 3 is past the three cells and Q1 is not a known code, and each follows a valid
        // first entry.
        for (JSONObject wrong : new JSONObject[]{new JSONObject().put("index", 3).put("groupId", "B1"),
                new JSONObject().put("index", 2).put("groupId", "Q1")}) {
            ReviewState other = state("A2", "", "");
            try {
                other.restoreAssignments(new JSONArray().put(new JSONObject().put("index", 2).put("groupId", "A2")).put(wrong));
                fail();
            } catch (JSONException expected) {
            }
            // Because one bad entry rejects the whole list, the valid move of cell 2 to A2 is not
            // applied either.
            assertEquals(Arrays.asList(1, 2), other.groups.get("unrecognised").cells);
        }
    }
}
