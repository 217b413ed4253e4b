/*
 * Drives one JUnit scenario through the running game with the shared harness, which presses keys
 * and reads or writes GameScreen's static fields by reflection. The scenario marks every stage of
 * the twelve groups done and finishes one more stage from near its exit. It then follows the
 * ending through its credits phases, the pause menu and back to the main menu, and replays the
 * ending from that menu. The steps must run in order, since each waits for the game state the
 * previous one left. The small helpers at the end shift the credits clock, place the player and
 * read the current menu rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ending (state 11), reached the first time all twelve groups are complete and then
 * again from the main menu's ending item (28).
 */
public class EndingTest {
    /**
     * Indexes into configValues: item 28 gives 459 + 112 + 2 = 573 and item 29 gives 459 + 116 + 2
     * = 577; the asserts read 2 there as hidden and 0 as shown.
     */
    private static final int ITEM_28_STATE = 459 + 28 * 4 + 2, ITEM_29_STATE = 459 + 29 * 4 + 2;

    @Test
    public void completingTheLastGroupPlaysTheEndingAndThenTheMenuOffersIt() {
        GameHarness.start();
        GameHarness.toMainMenu();
        short[] config = (short[]) GameHarness.get("configValues");
        assertArrayEquals("before: ending hidden, 'ending (locked)' shown", new short[] {2, 0},
                new short[] {config[ITEM_28_STATE], config[ITEM_29_STATE]});
        // Each entry is a stage count: (1 << 3) - 1 = 7 sets bits 0..2 and (1 << 2) - 1 = 3 sets
        // bits 0..1, so every stage of every group is already done before the stage below is
        // finished.
        int[] stages = {3, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2};
        for (int g = 0; g < 12; g++) {
            GameScreen.options[9 + g] = (byte) ((1 << stages[g]) - 1);
        }

        // The second group's third stage (mode 2, reach the exit), the player set down near the exit.
        GameHarness.startStage(1, 2);
        GameHarness.toPlay();
        // Positions are tile coordinates shifted left by 10, so this places the player four tiles
        // left of the exit.
        setPlayerX(((Integer) GameHarness.get("exitX") - 4) << 10);
        GameHarness.runRight();
        GameHarness.waitFor("the stage result", () -> (Integer) GameHarness.get("gameStage") == 7);
        assertArrayEquals("all groups complete: ending shown, 'ending (locked)' hidden", new short[] {0, 2},
                new short[] {config[ITEM_28_STATE], config[ITEM_29_STATE]});
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the ending", () -> (Integer) GameHarness.get("gameStage") == 11);

        GameHarness.waitFor("the sky fading in", () -> (Integer) GameHarness.get("creditsPhase") >= 1);
        // Makes the credits clock read 6.5 s elapsed so the phases advance without real waiting.
        skipCredits(6500);
        GameHarness.waitFor("stars and fireworks, camera panning", () -> (Integer) GameHarness.get("creditsPhase") == 3);
        int y = (Integer) GameHarness.get("cameraTargetY");
        // Checks only that the camera target lies strictly between the two ends, as it is still
        // moving.
        assertTrue("the camera pans up from -682 towards -8874, at " + y, y < -682 && y > -8874);
        skipCredits(20000);
        GameHarness.waitFor("the credits text", () -> (Integer) GameHarness.get("creditsPhase") >= 6);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("DOWN scrolls the credits", 1, GameHarness.get("topLine"));
        GameHarness.press(GameHarness.UP);
        assertEquals("UP scrolls back", 0, GameHarness.get("topLine"));

        // Simulates the canvas losing the screen, which the wait below expects to open the pause
        // menu (node 2).
        MainMidlet.canvas.hideNotify();
        GameHarness.waitFor("the pause menu", () -> GameHarness.node() == 2);
        assertArrayEquals("during the ending: resume, quit, options, exit", new int[] {11, 12, 2, 5}, rows());
        MainMidlet.canvas.showNotify();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the ending again", () -> (Boolean) GameHarness.get("inLevel"));
        assertEquals(11, GameHarness.get("gameStage"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("back on the map", () -> !(Boolean) GameHarness.get("inLevel") && GameHarness.node() == 5);
        // Pops the open-node stack one level per SOFT_RIGHT until only the bottom node is left.
        while (GameScreen.menuDepth > 0) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.waitFor("the main menu", () -> GameHarness.node() == 0);
        int[] menu = rows();
        assertTrue("the main menu offers the ending", contains(menu, 28));
        assertFalse("and no longer 'ending (locked)'", contains(menu, 29));

        // Cannot loop forever: item 28 was just asserted to be in the rows.
        while (rows()[(Integer) GameHarness.get("listSelection")] != 28) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the ending from the menu", () -> (Boolean) GameHarness.get("inLevel")
                && (Integer) GameHarness.get("gameStage") == 11);
        assertEquals("on the last group", 11, GameHarness.get("levelId"));
        assertEquals("in its ending mode (3), whatever stage was played last", 3, GameHarness.get("gameMode"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the main menu after the ending", () -> !(Boolean) GameHarness.get("inLevel")
                && GameHarness.node() == 0 && GameScreen.menuDepth == 0);
    }

    /** Moves the ending's clock on, as if it had run for the given time. */
    private static void skipCredits(int millis) {
        // Elapsed credits time is accumTime minus creditsStartTime, so backdating the start by
        // millis makes exactly that much time appear to have passed.
        GameHarness.set("creditsStartTime", (Integer) GameHarness.get("accumTime") - millis);
    }

    private static void setPlayerX(int x) {
        GameScreen.actors[(Integer) GameHarness.get("playerIndex")].posX = x;
    }

    private static int[] rows() {
        int[] items = (int[]) GameHarness.get("listItemIds");
        // listItemIds may hold more entries than are in use; only the first listRowCount are the
        // visible rows.
        int[] rows = new int[(Integer) GameHarness.get("listRowCount")];
        System.arraycopy(items, 0, rows, 0, rows.length);
        return rows;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
