/*
 * Drives the level map with one stage marked completed: group 1 opens, group 2 stays locked, and
 * group 1's stages show their mode hints and records. It then starts stage 1 and checks the level,
 * area, mode and time goal taken from levelData. Each wait polls fields read by name through
 * GameHarness, such as layoutString and transitionPhase. Each step therefore relies on the screen
 * the previous key press led to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level map: node 5 after OK on the character page. */
public class SinglePlayerMapTest {
    @Test
    public void groupsOpenByCompletedStagesAndAStageShowsItsModeRecordsAndStarts() {
        GameHarness.start();
        GameHarness.toMainMenu();
        options()[9] = 1; // one stage completed overall: group 1 (needs 1) is open, group 2 (needs 2) is not
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the character page", () -> GameHarness.node() == 5);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("group 0", () -> GameScreen.strings[108].equals(text()));

        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("the slide to group 1 and its text", () -> GameScreen.strings[109].equals(text()));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("group 2 locked", () -> GameScreen.strings[136].replace("%1", "1").equals(text()));
        GameHarness.press(GameHarness.FIRE);
        // A fixed pause, since a refused FIRE changes nothing to wait for; transitionPhase still
        // being 0 afterwards shows the group did not open.
        GameHarness.pause(300);
        assertEquals("a locked group does not open", 0, gi("transitionPhase"));

        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("group 1 again", () -> GameScreen.strings[109].equals(text()));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stages of group 1", () -> gi("transitionPhase") == 2 && text().contains(GameScreen.strings[129]));
        assertEquals("stage 0 is a time trial", GameScreen.strings[120], GameHarness.get("hintInfo"));
        int[] levelData = (int[]) GameHarness.get("levelData");
        String records = text();
        // The record text must hold the value at offset 15 of group 1's 28-int row in levelData,
        // strings[75] and the default time 1:21.00.
        assertTrue(records, records.contains("" + levelData[28 + 15]) && records.contains(GameScreen.strings[75]) && records.contains("1:21.00"));

        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("stage 1", () -> gi("selectedStage") == 1);
        assertEquals("stage 1 collects", GameScreen.strings[121], GameHarness.get("hintInfo"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage", () -> (Boolean) GameHarness.get("inLevel") && gi("gameStage") == 2);
        assertEquals(1, gi("levelId"));
        assertEquals(1, gi("currentArea"));
        assertEquals("mode nibble", 1, gi("gameMode"));
        // A stage's kind sits at offset 13 + 3 * stage in its group's row, so stage 1 of group 1
        // is index 28 + 16 = 44.
        int kind = levelData[28 + 13 + 3 * 1];
        assertTrue("gen.py: a time goal", kind < 0 && kind != -2);
        assertEquals("goal: time", 0, gi("goalType"));
        // Masking with 0x7fffffff drops the sign bit of the negative kind, e.g. a kind of
        // 0x80001000 gives a target of 4096.
        assertEquals(kind & 0x7fffffff, gi("targetValue"));
    }

    /**
     * Unboxes the Integer that GameHarness.get returns for a named field.
     */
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
