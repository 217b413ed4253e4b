/*
 * Runs one MIDlet through two host pauses by calling pauseApp and startApp directly on the
 * MainMidlet taken from the harness. The first pause lands on the settled intro, which must stay
 * up until the resume and then give way to the main menu. The second lands during play in stage 0
 * and must leave node 2 open, the stage held and currentMidi at -1. Both pauses share
 * assertLoopSleeps, which reads the loop's currentTime twice to show nothing ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The host pauses and resumes the MIDlet (pauseApp / startApp), once during the intro
 * and once during a stage.
 */
public class HostPauseTest {
    @Test
    public void hostPauseEndsTheIntroAndOpensThePauseMenuInAStageWhileTheLoopSleeps() {
        GameHarness.start();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the intro", () -> GameScreen.onIntroPage && !GameScreen.inDialog && (Boolean) GameHarness.get("introReady"));
        MainMidlet midlet = (MainMidlet) GameHarness.get("mainMidlet");

        midlet.pauseApp();
        assertLoopSleeps();
        assertTrue("the intro waits for the resume", GameScreen.onIntroPage);
        midlet.startApp();
        GameHarness.waitFor("the main menu after the intro", () -> !GameScreen.onIntroPage && GameHarness.node() == 0);

        GameHarness.startStage(0, 0);
        GameHarness.toPlay();

        midlet.pauseApp();
        assertEquals("the pause menu is open", 2, GameHarness.node());
        assertEquals("the stage is held", false, GameHarness.get("inLevel"));
        assertEquals("the music stops", -1, GameHarness.get("currentMidi"));
        assertLoopSleeps();
        midlet.startApp();
        // The clock is sampled right after startApp, so any change shows the loop woke; only then
        // is the pause menu checked to still be open.
        int clock = (Integer) GameHarness.get("currentTime");
        GameHarness.waitFor("the loop running again", () -> (Integer) GameHarness.get("currentTime") != clock);
        assertEquals("still in the pause menu", 2, GameHarness.node());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the stage again", () -> (Boolean) GameHarness.get("inLevel"));
        assertEquals(5, GameHarness.get("gameStage"));
        assertNotEquals("the music is back", -1, GameHarness.get("currentMidi"));
    }

    /** While the MIDlet is paused the game loop sleeps, so its clock stands still. */
    private static void assertLoopSleeps() {
        assertTrue("paused", GameScreen.canvasHidden);
        // The first 200 ms let the loop settle into the pause before the clock is read; the next
        // 400 ms must then pass with no change to currentTime.
        GameHarness.pause(200);
        int clock = (Integer) GameHarness.get("currentTime");
        GameHarness.pause(400);
        assertEquals("the loop's clock stands still", clock, GameHarness.get("currentTime"));
    }
}
