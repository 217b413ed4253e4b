/*
 * Plays each game mode through the running MIDlet, driving it with key presses and checking
 * GameScreen's static fields as it goes. A single MIDlet started in the @BeforeClass method serves
 * every test, so each test enters its stage from whatever menu the previous test left. enterStage
 * walks the menus to a group and stage, closeBox and awaitEnd wait for message boxes, retry
 * replays a failed stage, and leaveResult pages out to the menus. The tests rely on the shared
 * option and record changes made at class start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each game mode played through the running MIDlet from its intro text to its end. One
 * MIDlet serves all tests; each test enters its stage from the single-player map.
 */
public class GameModesTest {
    private static final int UP = GameHarness.UP, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;
    /**
     * The actor's state row after the first RIGHT in a tutorial, when the jump hint appears.
     */
    private static final int HINT_RUN_ROW = 40;

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        GameHarness.toMainMenu();
        // Groups 4, 7, 9 and 11 (never played here) count 8 completed stages, so groups 0..8 are
        // open while the played groups start with no stage done.
        GameScreen.options[9 + 4] = 3;
        GameScreen.options[9 + 7] = 3;
        GameScreen.options[9 + 9] = 3;
        GameScreen.options[9 + 11] = 3;
        // Records nobody beats keep the results away from name entry.
        for (int i = 0; i < GameScreen.accessionRecords.length; i++) {
            // With every record score at Integer.MAX_VALUE no result can beat a record, so stages
            // end without name entry.
            GameScreen.accessionRecords[i].score = Integer.MAX_VALUE;
        }
    }

    @Test
    public void timeTrialToursTheCourseThenTimesCheckpointsInOrderAndTheExit() {
        // Group 1 stage 0 is mode 0; no stage of group 1 is done yet because only groups 4, 7, 9
        // and 11 were marked.
        enterStage(1, 0);
        assertEquals(0, GameScreen.gameMode);
        assertEquals("intro text", GameScreen.strings[182], GameScreen.savedText);
        closeBox();
        GameHarness.waitFor("the camera tour", () -> GameScreen.gameStage == 4 && GameScreen.cameraTour);
        List<Integer> legs = new ArrayList<>();
        legs.add(GameScreen.tourWaypoint);
        // Polls every 50 ms and appends each new waypoint value; the tour ends when the waypoint
        // reaches numCheckpoints + 1, which is 6 with five checkpoints.
        GameHarness.waitFor("the tour to reach the exit", () -> {
            if (GameScreen.tourWaypoint != legs.get(legs.size() - 1)) {
                legs.add(GameScreen.tourWaypoint);
            }
            return GameScreen.tourWaypoint == GameScreen.numCheckpoints + 1;
        });
        assertEquals("checkpoints 1..5, then the exit", "[1, 2, 3, 4, 5, 6]", legs.toString());
        GameHarness.press(FIRE);
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        // The ghost takes actor slot 0, so the player is slot 1.
        assertEquals("the built-in ghost races in slot 0", 1, GameScreen.playerIndex);
        GameHarness.runRight();
        awaitEnd(7);
        // Each player owns six result slots: splits at 0..4 and the final time at 5, so player 1
        // uses 6..11.
        int p = 6 * GameScreen.playerIndex;
        assertEquals("all five checkpoints", 5, GameScreen.nextCheckpoint);
        for (int i = 1; i < 5; i++) {
            assertTrue("split times rise", GameScreen.playerResults[p + i] > GameScreen.playerResults[p + i - 1]);
        }
        int time = GameScreen.playerResults[p + 5];
        assertEquals("the result is the time", GameScreen.stageTime, time);
        assertTrue("faster than the ghost's " + GameScreen.targetValue, time <= GameScreen.targetValue);
        assertTrue(GameScreen.stageSuccess);
        assertEquals("title", 179, GameScreen.titleStringIndex);
        // Checks the m:ss time in the text, e.g. 83456 ms gives 83456 / 60000 = 1 and 83 % 60 =
        // 23, so "1:23".
        assertTrue(GameScreen.savedText, GameScreen.savedText.contains(time / 60000 + ":" + pad(time / 1000 % 60)));
        assertTrue("stage marked done", (GameScreen.options[9 + 1] & 1) != 0);
        leaveResult();
    }

    @Test
    public void collectTakesTheFiveCheckpointsInAnyOrder() {
        enterStage(1, 1);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(GameScreen.strings[183], GameScreen.savedText);
        closeBox();
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        GameHarness.runRight();
        List<Integer> order = new ArrayList<>();
        // A checkpoint's bit in checkpointMask clears when it is taken; each newly cleared bit is
        // appended once, giving the order they were taken in.
        GameHarness.waitFor("the fifth checkpoint", () -> {
            for (int i = 0; i < 5; i++) {
                if ((GameScreen.checkpointMask & 1 << i) == 0 && !order.contains(i)) {
                    order.add(i);
                }
            }
            return order.size() == 5;
        });
        awaitEnd(7);
        assertEquals("the map lists them out of order along the run", "[1, 3, 4, 2, 0]", order.toString());
        assertEquals(0, GameScreen.remainingItems);
        assertTrue("time " + GameScreen.stageTime + " target " + GameScreen.targetValue + " title " + GameScreen.titleStringIndex, GameScreen.stageSuccess);
        assertEquals(179, GameScreen.titleStringIndex);
        assertEquals(GameScreen.stageTime, GameScreen.playerResults[6 * GameScreen.playerIndex + 5]);
        leaveResult();
    }

    @Test
    public void countdownRunsOutOrEndsAtTheExitWithTheTargetScore() {
        enterStage(1, 2);
        assertEquals(2, GameScreen.gameMode);
        assertTrue("the intro shows the target " + GameScreen.targetValue,
                GameScreen.savedText.contains(GameScreen.targetValue + " points"));
        closeBox();
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        // Standing still: the countdown of levelData +4 ends the stage.
        awaitEnd(7);
        // levelData has 28 entries per group; entry 4 is the countdown allowance that ends the
        // stage.
        int allowance = GameScreen.levelData[GameScreen.levelId * 28 + 4];
        assertTrue(GameScreen.timeExpired);
        assertFalse(GameScreen.stageSuccess);
        assertEquals("title", 181, GameScreen.titleStringIndex);
        // No ghost here, so the player is slot 0 and the result is playerResults[5].
        assertEquals("the full allowance is the time", allowance, GameScreen.playerResults[5]);
        assertTrue("failure offers a retry", GameScreen.confirmMode);
        retry();
        // Waits until the actor is at least five tiles in (posX >> 10) before pressing UP.
        GameHarness.waitFor("speed", () -> GameScreen.actors[0].posX >> 10 >= 5);
        GameHarness.press(UP);
        awaitEnd(7);
        assertFalse(GameScreen.timeExpired);
        assertTrue("score " + GameScreen.scoreStates[0].total, GameScreen.scoreStates[0].total >= GameScreen.targetValue);
        assertTrue(GameScreen.playerResults[5] < allowance);
        assertTrue(GameScreen.stageSuccess);
        assertEquals(179, GameScreen.titleStringIndex);
        leaveResult();
    }

    @Test
    public void challengeNeedsTheTrickFlagOfItsGroup() {
        enterStage(3, 2);
        assertEquals(3, GameScreen.gameMode);
        assertEquals(GameScreen.strings[186], GameScreen.savedText);
        closeBox();
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        GameHarness.runRight();
        awaitEnd(7);
        assertFalse("reached the exit with no long jump", GameScreen.stageSuccess);
        assertTrue(GameScreen.savedText, GameScreen.savedText.startsWith(GameScreen.strings[200]));
        retry();
        // Waits for bit 0 of checkpointMask to clear, that is, checkpoint 0 taken, before pressing
        // UP.
        GameHarness.waitFor("the checkpoint", () -> (GameScreen.checkpointMask & 1) == 0);
        GameHarness.press(UP);
        awaitEnd(7);
        assertTrue("long jump flag", (GameScreen.eventFlags & 2) != 0);
        assertTrue(GameScreen.stageSuccess);
        assertEquals(179, GameScreen.titleStringIndex);
        leaveResult();
    }

    @Test
    public void challengeScoreGoalDecidesAtTheExit() {
        enterStage(8, 0);
        assertEquals(3, GameScreen.gameMode);
        assertEquals(GameScreen.strings[189], GameScreen.savedText);
        closeBox();
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        GameHarness.runRight();
        awaitEnd(7);
        assertFalse(GameScreen.stageSuccess);
        assertTrue(GameScreen.savedText, GameScreen.savedText.startsWith(GameScreen.strings[203]));
        retry();
        // 2000 points take longer than a test; the score is set while the actor runs.
        GameScreen.scoreStates[0].total = 2000;
        awaitEnd(7);
        assertTrue(GameScreen.stageSuccess);
        assertTrue(GameScreen.savedText, GameScreen.savedText.startsWith(GameScreen.strings[179]));
        // Bit 0 of group 8's option byte marks its stage 0 done.
        assertTrue((GameScreen.options[9 + 8] & 1) != 0);
        leaveResult();
    }

    @Test
    public void tutorialShowsBannersAndHintsAndCompletesAtTheExitWithNoRecord() {
        // Group 0 stage 0 is mode 4; its banners are strings 169..171 and its end text is string
        // 172.
        playTutorial(0, 4, 169, 172);
    }

    @Test
    public void secondTutorialUsesItsOwnBannersAndEndText() {
        // Group 0 stage 1 is mode 5; banners 173..175, end text 176.
        playTutorial(1, 5, 173, 176);
    }

    /** BACK on the failure box: the stage's intro again, then play, running right. */
    private static void retry() {
        openBox();
        // BACK on the failure box retries; the wait below expects the intro (state 2) with
        // timeExpired reset.
        GameHarness.press(BACK);
        GameHarness.waitFor("the intro again", () -> GameScreen.gameStage == 2 && !GameScreen.timeExpired);
        closeBox();
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        GameHarness.runRight();
    }

    private static void playTutorial(int stage, int mode, int firstBanner, int endText) {
        enterStage(0, stage);
        assertEquals(mode, GameScreen.gameMode);
        // Records are kept two per stage index, so stage s reads entry 2 * s.
        int recordScore = GameScreen.accessionRecords[2 * stage].score;
        for (int b = 0; b < 3; b++) {
            int banner = firstBanner + b;
            // Each banner must be the saved text with its box taking keys before FIRE dismisses
            // it, otherwise the key could be dropped.
            GameHarness.waitFor("banner " + banner, () -> GameScreen.strings[banner].equals(GameScreen.savedText) && boxOpen());
            GameHarness.press(FIRE);
        }
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        GameHarness.waitFor("the run hint", () -> GameScreen.strings[168].equals(GameScreen.savedText) && boxOpen());
        GameHarness.press(FIRE);
        GameHarness.press(RIGHT);
        GameHarness.waitFor("the jump hint", () -> GameScreen.strings[167].equals(GameScreen.savedText) && boxOpen());
        assertEquals(HINT_RUN_ROW, GameScreen.stateRows[0]);
        GameHarness.press(FIRE);
        GameHarness.press(UP);
        // Tutorials end in state 6, not the state 7 that the other modes use.
        awaitEnd(6);
        assertEquals(GameScreen.strings[endText], GameScreen.savedText);
        assertTrue("stage marked done", (GameScreen.options[9] & 1 << stage) != 0);
        // Completing a tutorial must leave the record score unchanged.
        assertEquals("no record kept", recordScore, GameScreen.accessionRecords[2 * stage].score);
        leaveResult();
    }

    // ---- helpers

    private static String pad(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    private static boolean boxOpen() {
        // deadlineTick of -1 means no box is pending; otherwise the box takes keys once accumTime
        // reaches the deadline.
        return GameScreen.deadlineTick != -1 && GameScreen.accumTime >= GameScreen.deadlineTick;
    }

    /** Waits until setState(state) has run through to its message box. */
    private static void awaitEnd(int state) {
        GameHarness.waitFor("state " + state + " and its box", () -> GameScreen.gameStage == state && boxOpen());
    }

    private static void openBox() {
        GameHarness.waitFor("the message box", GameModesTest::boxOpen);
    }

    private static void closeBox() {
        openBox();
        GameHarness.press(FIRE);
    }

    /** Pages through the end boxes until the stage has been left. */
    private static void leaveResult() {
        // Presses FIRE only while a box takes keys, so one poll never queues a second press into a
        // box that is still appearing.
        GameHarness.waitFor("back in the menus", () -> {
            if (!GameScreen.inLevel) {
                return true;
            }
            if (boxOpen()) {
                GameHarness.press(FIRE);
            }
            return false;
        });
    }

    /** From the main menu, the character page or the map, opens stage s of group g. */
    private static void enterStage(int g, int s) {
        // Previous tests may leave the game on the main menu (node 0) or the character page (node
        // 5).
        GameHarness.waitFor("the menus", () -> !GameScreen.inLevel && (GameHarness.node() == 0 || GameHarness.node() == 5));
        if (GameHarness.node() == 0) {
            GameHarness.press(FIRE);
            GameHarness.waitFor("the character page", () -> GameHarness.node() == 5);
        }
        if (!GameScreen.soloMapShown) {
            GameHarness.press(FIRE);
        }
        // Phase 2 is the stage list; BACK returns to the group list (phase 0).
        if (GameScreen.transitionPhase == 2) {
            GameHarness.press(BACK);
        }
        GameHarness.waitFor("the group list", () -> GameScreen.soloMapShown && GameScreen.transitionPhase == 0);
        while (GameScreen.selectedLevel != g) {
            // Steps one group at a time toward g, in either direction.
            GameHarness.press(GameScreen.selectedLevel < g ? RIGHT : LEFT);
        }
        GameHarness.press(FIRE);
        GameHarness.waitFor("the stage list", () -> GameScreen.transitionPhase == 2);
        while (GameScreen.selectedStage != s) {
            GameHarness.press(GameScreen.selectedStage < s ? RIGHT : LEFT);
        }
        GameHarness.press(FIRE);
        // Intro states 1 or 2 count, and levelId and currentArea must match, so a stale stage does
        // not pass.
        GameHarness.waitFor("the stage intro", () -> GameScreen.inLevel && GameScreen.gameStage >= 1 && GameScreen.gameStage <= 2
                && GameScreen.levelId == g && GameScreen.currentArea == s);
    }
}
