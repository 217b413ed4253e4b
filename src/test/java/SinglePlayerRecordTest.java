/*
 * Plays group 1 stage 0 to the end with the ghost's target out of reach, so the finish sets a new
 * best time and opens name entry. The test types AB with multi-tap keys. It then finds the record
 * in the in-memory accession table, in the stored accession record after a reload, and as the
 * saved name. Last, it reopens the map and finds the name and the formatted time under stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new record (state 8): multi-tap name entry, the "accession" store, the map. */
public class SinglePlayerRecordTest {
    @Test
    public void aNewBestTimeAsksForANameKeepsItInAccessionAndShowsItOnTheMap() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.toGroupOneStage();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the tour", () -> gi("gameStage") == 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", () -> gi("gameStage") == 5);
        GameScreen.targetValue = Integer.MAX_VALUE; // the ghost out of reach: a slow host's wait counts
        GameHarness.runRight();
        GameHarness.waitFor("the result", () -> gi("gameStage") == 7 && gi("accumTime") >= gi("deadlineTick"));
        assertEquals("a best time beats the default 1:21.00", 2, gi("newRecordFlags"));
        assertEquals("title: new record", 180, gi("titleStringIndex"));
        // playerResults holds six ints per player; slot 5 is the finish time, later passed to
        // formatTime.
        int time = ((int[]) GameHarness.get("playerResults"))[6 * gi("playerIndex") + 5];

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the name entry", () -> (Boolean) GameHarness.get("textEntryActive"));
        assertEquals("the last name used is offered", GameScreen.strings[33], GameHarness.get("enteredText"));
        GameHarness.pause(300); // inputText empties the key queue as it starts its loop
        // SOFT_RIGHT acts as BACK here: one press per character of the offered name empties it.
        for (int i = 0; i < GameScreen.strings[33].length(); i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.waitFor("BACK deleting the offered name", () -> "".equals(GameHarness.get("enteredText")));
        // '2' gives A and RIGHT closes that letter; the next two taps of '2', sent together, cycle
        // the new letter to B.
        GameHarness.press('2');
        GameHarness.press(GameHarness.RIGHT);
        // the second tap goes in with the first, so no pause of the machine splits them past 1 s
        MainMidlet.canvas.keyPressed('2');
        MainMidlet.canvas.keyReleased('2');
        GameHarness.press('2');
        GameHarness.waitFor("AB typed", () -> "AB".equals(GameHarness.get("enteredText")));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the entry closed", () -> !(Boolean) GameHarness.get("textEntryActive") && gi("gameStage") != 8);

        // Each stage has a pair at 2 * (group * 5 + stage), score first, then time; group 1 stage
        // 0 gives 10, so index 11 is the time half.
        GameScreen.TrapDef best = ((GameScreen.TrapDef[]) GameHarness.get("accessionRecords"))[2 * (1 * 5 + 0) + 1];
        assertEquals("AB", best.label);
        // Times are kept negated: a time of 60000 is stored as -60000.
        assertEquals(-time, best.score);
        assertNotNull("accession is stored", GameHarness.call("readRecord", "accession"));
        GameHarness.call("loadAccessionRecords"); // what the next start reads
        GameScreen.TrapDef reloaded = ((GameScreen.TrapDef[]) GameHarness.get("accessionRecords"))[11];
        assertEquals("AB", reloaded.label);
        assertEquals(-time, reloaded.score);

        // getSavedName(0) is what the next name entry offers first.
        assertEquals("and offered next time", "AB", GameHarness.call("getSavedName", 0));

        GameHarness.waitFor("the group-unlocked box that follows", () -> gi("gameStage") == 9 && gi("accumTime") >= gi("deadlineTick"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the map", () -> !(Boolean) GameHarness.get("inLevel") && !(Boolean) GameHarness.get("returnToLevelMenu")
                && (Boolean) GameHarness.get("soloMapShown"));
        // If the map reopened on a stage row, SOFT_RIGHT goes back to the group row before the
        // selection moves.
        if (gi("transitionPhase") == 2) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        // Steps the selected group toward 1, capped at 12 presses so a selection that does not
        // move cannot loop forever.
        for (int i = 0; i < 12 && gi("selectedLevel") != 1; i++) {
            GameHarness.press(gi("selectedLevel") < 1 ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("stage 0's records", () -> gi("transitionPhase") == 2 && gi("selectedStage") == 0 && text().contains("AB"));
        assertTrue(text(), text().contains((String) GameHarness.call("formatTime", time, false)));
    }

    private static int gi(String name) {
        return (Integer) GameHarness.get(name);
    }

    private static String text() {
        return (String) GameHarness.get("layoutString");
    }
}
