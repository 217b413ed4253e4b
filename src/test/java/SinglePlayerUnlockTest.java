/*
 * Marks one stage done and makes group 1 stage 0's stored records unbeatable, so finishing it asks
 * for no name. It checks that group 2 is still locked, then plays the stage to a successful
 * finish. That second completed stage reaches group 2's threshold, so FIRE on the result shows the
 * new-group box. FIRE again returns to the map on group 1's next stage. From there the test goes
 * back to the group row and opens group 2's stages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A group unlocked (state 9): the second completed stage opens group 2 (levelData +8 = 2). */
public class SinglePlayerUnlockTest {
    @Test
    public void theStageThatReachesAGroupsThresholdShowsTheNewGroupBoxAndTheMapOpensIt() {
        GameHarness.start();
        GameHarness.toMainMenu();
        options()[9] = 1;
        GameScreen.TrapDef[] records = (GameScreen.TrapDef[]) GameHarness.get("accessionRecords");
        // Index 10 is the score half and 11 the time half, stored negated, so -1000 stands for a
        // best time of 1000.
        records[10].score = 1000000; // records out of reach: no name entry on the way
        records[11].score = -1000;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the character page", () -> GameHarness.node() == 5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("group 2 locked", () -> GameScreen.strings[136].replace("%1", "1").equals(text()));
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("group 1", () -> gi("selectedLevel") == 1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage row", () -> gi("transitionPhase") == 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage text", () -> gi("gameStage") == 2 && gi("accumTime") >= gi("deadlineTick"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the tour", () -> gi("gameStage") == 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", () -> gi("gameStage") == 5);
        GameScreen.targetValue = Integer.MAX_VALUE; // the ghost out of reach: a slow host's wait counts
        GameHarness.runRight();
        GameHarness.waitFor("the result", () -> gi("gameStage") == 7 && gi("accumTime") >= gi("deadlineTick"));
        assertTrue((Boolean) GameHarness.get("stageSuccess"));
        // Neither record flag is set, so the result goes on without name entry.
        assertEquals("no record", 0, gi("newRecordFlags"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the new-group box", () -> gi("gameStage") == 9);
        assertEquals("title: new group", 162, gi("titleStringIndex"));
        // The box text is strings[163] with %1 filled from strings[98].
        assertEquals(GameScreen.strings[163].replace("%1", GameScreen.strings[98]), text());
        // As with the other boxes, FIRE is pressed only once the deadline has passed.
        GameHarness.waitFor("its deadline", () -> gi("accumTime") >= gi("deadlineTick"));
        GameHarness.press(GameHarness.FIRE);

        GameHarness.waitFor("the map, on the next stage of the group played", () -> !(Boolean) GameHarness.get("inLevel")
                && gi("transitionPhase") == 2 && gi("selectedLevel") == 1 && gi("selectedStage") == 1);
        // SOFT_RIGHT leaves the stage row for the group row, where RIGHT moves on to group 2.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("group 2 open", () -> gi("selectedLevel") == 2 && GameScreen.strings[110].equals(text()));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("its stages", () -> gi("transitionPhase") == 2);
    }

    private static int gi(String name) {
        return (Integer) GameHarness.get(name);
    }

    private static byte[] options() {
        return (byte[]) GameHarness.get("options");
    }

    private static String text() {
        return (String) GameHarness.get("layoutString");
    }
}
