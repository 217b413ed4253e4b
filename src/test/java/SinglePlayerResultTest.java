/*
 * Marks one stage done and starts group 1 stage 2, which must have a points goal, then runs to the
 * exit without scoring. It checks the failed result: title 178 and no completion bit. FIRE must
 * then return to the map with that stage still not done and no group unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A failed result (state 7): group 1 stage 2 needs points (goal type 1); reaching the exit
 * with none fails, and FIRE goes on to the map with the stage still open. (BACK = retry after a
 * failure is in GameModesTest.)
 */
public class SinglePlayerResultTest {
    @Test
    public void aScoreGoalMissedAtTheExitFailsAndFireContinuesToTheMap() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameScreen.options[9] = 1;
        GameHarness.toStageRow(1);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("stage 2", () -> GameScreen.selectedStage == 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage text", () -> GameScreen.gameStage == 2 && boxOpen());
        assertEquals("goal: points", 1, GameScreen.goalType);
        assertTrue(GameScreen.targetValue > 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);

        GameHarness.runRight();
        GameHarness.waitFor("the result", () -> GameScreen.gameStage == 7 && boxOpen());
        assertFalse("the exit in time", GameScreen.timeExpired);
        assertEquals("with no points", 0, GameScreen.scoreStates[0].total);
        assertFalse(GameScreen.stageSuccess);
        assertEquals("title: failed", 178, GameScreen.titleStringIndex);
        // Completed stages are bits of options[9 + group]; stage 2's bit is 4.
        assertEquals("not marked done", 0, GameScreen.options[9 + 1] & 4);

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the map", () -> !GameScreen.inLevel && GameHarness.node() == 5 && GameScreen.soloMapShown);
        assertEquals("still open", 0, GameScreen.options[9 + 1] & 4);
        assertEquals("no group unlocked", -1, GameScreen.unlockedGroup);
    }

    /**
     * A box counts as shown once its deadline is set (not -1) and accumTime has reached it.
     */
    private static boolean boxOpen() {
        return GameScreen.deadlineTick != -1 && GameScreen.accumTime >= GameScreen.deadlineTick;
    }
}
