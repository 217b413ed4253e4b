/*
 * Tests the goal rules of each game mode by calling GameScreen's checkGoals, isGoalMet and
 * setState through reflection, and checks the stage data those rules read. Class setup enters a
 * stage, opens the pause menu and sets gameStage to a state in which advanceState does nothing, so
 * the game thread leaves the level alone. stage rebuilds the state a stage would start with,
 * standAt and standOnCheckpoint place actor 0 on a tile, and each test then calls goals or afford
 * and inspects results and flags. Every rule call follows a stage call, because the calls change
 * shared static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The goal rules of the game modes (checkGoals, isGoalMet, the challenge endings of
 * setState(7)) and the stage data they rest on. The rules are called by reflection on a stage
 * that is loaded and held in the pause menu, so the game thread does not run the level meanwhile.
 */
public class GoalRulesTest {
    private static final int FROZEN = 13; // advanceState does nothing in this state

    @BeforeClass
    public static void loadAStageAndPauseIt() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameScreen.options[9 + 4] = 3; // group 1 opens after one completed stage
        for (int i = 0; i < GameScreen.accessionRecords.length; i++) {
            GameScreen.accessionRecords[i].score = Integer.MAX_VALUE;
        }
        // From the stage row, RIGHT then FIRE starts group 1's stage 1.
        GameHarness.toStageRow(1);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the intro", () -> GameScreen.gameStage == 2 && boxOpen());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
        // SOFT_LEFT opens the pause menu (node 2) during play.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the pause menu", () -> !GameScreen.onIntroPage && GameHarness.node() == 2);
        // Freezes the level: while gameStage is 13 the game thread does not advance it.
        GameScreen.gameStage = FROZEN;
    }

    @Test
    public void eachStageMapVariantFitsItsModeRule() {
        for (int g = 0; g < 12; g++) {
            // Entry 2 of a group's 28 is its stage count; entry 3 packs one 4-bit mode per stage,
            // e.g. 0x210 gives stage 0 mode 0, stage 1 mode 1, stage 2 mode 2.
            for (int s = 0; s < GameScreen.levelData[g * 28 + 2]; s++) {
                int mode = GameScreen.levelData[g * 28 + 3] >> 4 * s & 15;
                // Each stage has three entries from offset 13; the first is its goal kind.
                int kind = GameScreen.levelData[g * 28 + 13 + 3 * s];
                String where = "group " + g + " stage " + s + " mode " + mode;
                GameHarness.call("loadLevelMap", g, mode);
                int n = GameScreen.numCheckpoints;
                switch (mode) {
                    case 0: // exit only once checkpointMask bit 0x10 is clear; splits in playerResults 0..4
                    case 1: // remainingItems starts at 5
                        assertEquals(where, 5, n);
                        // A negative kind other than -2 carries a target time; otherwise group
                        // entry 6 must not be -1.
                        assertTrue(where + ": a target time", kind < 0 && kind != -2 || GameScreen.levelData[g * 28 + 6] != -1);
                        break;
                    case 2: // the intro shows targetValue; goal type 1 compares it with the score
                        assertTrue(where + ": a plain target", kind >= 0);
                        break;
                    case 3: // remainingItems 1 on groups 2/3/5/6, else 0; targetValue is the time limit
                        assertEquals(where, g == 2 || g == 3 || g == 5 || g == 6 ? 1 : 0, n);
                        // Masking the sign bit leaves the limit, which must be positive for
                        // negative kinds as well.
                        assertTrue(where + ": a time limit", (kind & 0x7fffffff) > 0 && kind != -2);
                        break;
                    default: // the exit needs checkpoint 0
                        assertTrue(where, n >= 1);
                        break;
                }
                if (mode != 1) {
                    assertTrue(where + ": an exit", GameScreen.exitX != -1);
                }
                for (int i = 0; i < n; i++) {
                    int x = GameScreen.checkpoints[2 * i], y = GameScreen.checkpoints[2 * i + 1];
                    // Checkpoint i must be tile 49 + i both at its position and on the tile above
                    // it.
                    assertEquals(where + " checkpoint tile", 49 + i, tile(x, y));
                    assertEquals(where + " checkpoint tile above", 49 + i, tile(x, y - 1));
                }
            }
        }
    }

    @Test
    public void timeTrialTakesCheckpointsOnlyInOrderAndTheExitAfterTheFifth() {
        stage(1, 0);
        standAt(GameScreen.exitX, GameScreen.exitY);
        assertFalse("the exit before the checkpoints", goals());
        standOnCheckpoint(1);
        assertFalse(goals());
        // A mask of -1 means no checkpoint has been taken; an out-of-order checkpoint leaves every
        // bit set.
        assertEquals("checkpoint 1 before 0 does not count", -1, GameScreen.checkpointMask);
        for (int i = 0; i < 5; i++) {
            GameScreen.stageTime = 1000 * (i + 1);
            standOnCheckpoint(i);
            assertFalse(goals());
            // Each checkpoint records stageTime as its split, here 1000, 2000 and so on up to
            // 5000.
            assertEquals("split " + i, 1000 * (i + 1), GameScreen.playerResults[i]);
        }
        assertEquals(5, GameScreen.nextCheckpoint);
        GameScreen.stageTime = 7770;
        standAt(GameScreen.exitX, GameScreen.exitY);
        assertTrue(goals());
        assertEquals("the result is the time", 7770, GameScreen.playerResults[5]);

        stage(1, 0);
        // Entry 5 is the turn limit, which applies only when multiplePlayers is set.
        GameScreen.stageTime = GameScreen.levelData[1 * 28 + 5];
        assertFalse("no limit in single player", goals());
        GameScreen.multiplePlayers = true;
        try {
            assertTrue("a turn ends at levelData +5", goals());
            assertEquals("with no result", 0, GameScreen.playerResults[5]);
        } finally {
            GameScreen.multiplePlayers = false;
        }
    }

    @Test
    public void collectTakesAnyOrderAndEndsOnTheFifthCheckpoint() {
        stage(1, 1);
        GameScreen.stageTime = 4321;
        // Takes checkpoints 4..1 in reverse; each lowers remainingItems, so the fifth, checkpoint
        // 0, ends the stage.
        for (int i = 4; i > 0; i--) {
            standOnCheckpoint(i);
            assertFalse(goals());
        }
        assertEquals(1, GameScreen.remainingItems);
        standOnCheckpoint(0);
        assertTrue(goals());
        assertEquals(4321, GameScreen.playerResults[5]);

        stage(1, 1);
        GameScreen.stageTime = GameScreen.targetValue;
        assertFalse("single player keeps going; the result decides", goals());
        GameScreen.multiplePlayers = true;
        try {
            assertTrue(goals());
            assertEquals(0, GameScreen.playerResults[5]);
        } finally {
            GameScreen.multiplePlayers = false;
        }
    }

    @Test
    public void countdownEndsAtTheExitOrWhenLevelDataPlus4RunsOut() {
        int allowance = GameScreen.levelData[1 * 28 + 4];
        stage(1, 2);
        GameScreen.stageTime = allowance;
        // The countdown ends only when stageTime passes the allowance, so equal time still plays.
        assertFalse("the last moment still counts", goals());
        GameScreen.stageTime = allowance + 30;
        assertTrue(goals());
        assertTrue(GameScreen.timeExpired);
        assertEquals("single player gets the full allowance", allowance, GameScreen.playerResults[5]);

        stage(1, 2);
        GameScreen.stageTime = allowance + 30;
        GameScreen.multiplePlayers = true;
        try {
            assertTrue(goals());
            assertEquals("a turn gets no result", 0, GameScreen.playerResults[5]);
        } finally {
            GameScreen.multiplePlayers = false;
        }

        stage(1, 2);
        GameScreen.stageTime = 2500;
        // The exit counts from its own tile or the tile above it.
        standAt(GameScreen.exitX, GameScreen.exitY - 1);
        assertTrue("the tile above the exit counts", goals());
        assertFalse(GameScreen.timeExpired);
        assertEquals(2500, GameScreen.playerResults[5]);
    }

    @Test
    public void challengeNeedsItsCheckpointBeforeTheExitAndEndsAtItsTimeLimit() {
        stage(2, 0);
        assertEquals(1, GameScreen.remainingItems);
        standAt(GameScreen.exitX, GameScreen.exitY);
        assertFalse(goals());
        standOnCheckpoint(0);
        assertFalse(goals());
        // Taking group 2's checkpoint sets layerFrom to 2.
        assertEquals("group 2 switches to the back layers", 2, GameScreen.layerFrom);
        standAt(GameScreen.exitX, GameScreen.exitY);
        assertTrue(goals());

        stage(8, 0);
        assertEquals("score stages have nothing to collect", 0, GameScreen.remainingItems);
        // Below the limit the stage goes on; at exactly targetValue it ends, with the limit as the
        // result.
        GameScreen.stageTime = GameScreen.targetValue - 30;
        assertFalse(goals());
        GameScreen.stageTime = GameScreen.targetValue;
        assertTrue("the time limit ends the stage", goals());
        assertEquals(GameScreen.targetValue, GameScreen.playerResults[5]);
    }

    @Test
    public void tutorialHintsFollowTheActorsRowOnceAndTheExitNeedsCheckpointZero() {
        stage(0, 0);
        // Pairs of actor row and hint string: row 86 shows string 168 and row 40 shows string 167.
        int[][] hints = {{86, 168}, {40, 167}};
        for (int[] hint : hints) {
            GameScreen.savedText = null;
            GameScreen.stateRows[0] = hint[0];
            assertFalse(goals());
            assertEquals("row " + hint[0], GameScreen.strings[hint[1]], GameScreen.savedText);
            GameScreen.savedText = null;
            assertFalse(goals());
            // hintFlags remembers a shown hint, so the second call leaves savedText null.
            assertNull("shown once", GameScreen.savedText);
        }
        GameScreen.stateRows[0] = 82;
        assertFalse(goals());
        assertNull("rows 82 and 86 share one hint", GameScreen.savedText);
        // Row 1 has no hint, so the exit checks below run without one.
        GameScreen.stateRows[0] = 1;
        standAt(GameScreen.exitX, GameScreen.exitY);
        assertFalse("the exit before checkpoint 0", goals());
        standOnCheckpoint(0);
        assertFalse(goals());
        standAt(GameScreen.exitX, GameScreen.exitY);
        assertTrue(goals());
        assertEquals("no result is kept", 0, GameScreen.playerResults[5]);
    }

    @Test
    public void goalTypesDecideTheResult() {
        stage(1, 0);
        GameScreen.targetValue = 5000;
        GameScreen.scoreStates[0].total = 0;
        // Cases of goal type, time and expected result: types 0 and 2 accept a time up to
        // targetValue (5000 passes, 5001 fails), and type -1 accepts any time.
        int[][] cases = {{0, 5000, 1}, {0, 5001, 0}, {2, 5000, 1}, {2, 5001, 0}, {-1, 99999, 1}};
        for (int[] c : cases) {
            GameScreen.goalType = c[0];
            GameScreen.playerResults[5] = c[1];
            assertEquals("goal type " + c[0] + ", time " + c[1], c[2] == 1, afford());
        }
        GameScreen.goalType = 1;
        // Type 1 compares the score total with targetValue instead of the time.
        GameScreen.scoreStates[0].total = 4999;
        assertFalse("score below the target", afford());
        GameScreen.scoreStates[0].total = 5000;
        assertTrue(afford());
    }

    @Test
    public void challengeEndingsFollowTheGroupsTrickFlagsAndScoreGoals() {
        // group, event flags, score, expected failure text (-1 = success)
        int[][] cases = {
            {3, 0, 0, 200}, {3, 2, 0, -1},
            {5, 4 | 8, 0, 201}, {5, 8 | 16, 0, 201}, {5, 4 | 8 | 16, 0, -1},
            {6, 32, 0, 202}, {6, 64, 0, 202}, {6, 32 | 64, 0, -1},
            {8, 0, 1999, 203}, {8, 0, 2000, -1}, {10, 0, 3199, 203}, {10, 0, 3200, -1},
            {11, 0, 4999, 203}, {11, 0, 5000, -1},
        };
        for (int[] c : cases) {
            String what = "group " + c[0] + " flags " + c[1] + " score " + c[2];
            challengeEnd(c[0], c[1], c[2], 1000);
            assertEquals(what, c[3] == -1, GameScreen.stageSuccess);
            // Failures and score groups (8 and up) put their text at the start of savedText;
            // trick-flag successes are checked through titleStringIndex only.
            if (c[3] != -1 || c[0] >= 8) {
                String text = GameScreen.strings[c[3] == -1 ? 179 : c[3]];
                assertTrue(what + ": " + GameScreen.savedText, GameScreen.savedText.startsWith(text));
            } else {
                assertEquals(what, 179, GameScreen.titleStringIndex);
            }
        }
        // Group 2 with a time of 6000 is expected to fail on its time limit, with title 181 and a
        // retry offered.
        challengeEnd(2, 0, 0, 6000);
        assertFalse("time up", GameScreen.stageSuccess);
        assertEquals(181, GameScreen.titleStringIndex);
        assertTrue("a retry is offered", GameScreen.confirmMode);
    }

    // ---- helpers

    private static void challengeEnd(int group, int flags, int score, int time) {
        // Picks the group's first stage whose mode is 3.
        stage(group, stageOfMode(group, 3));
        GameScreen.titleStringIndex = 0;
        GameScreen.eventFlags = flags;
        GameScreen.scoreStates[0].total = score;
        GameScreen.stageTime = time;
        GameScreen.playerResults[5] = time;
        // setState(7) moves gameStage to 7, so it is set back to FROZEN afterwards to keep the
        // game thread off the level.
        GameHarness.call("setState", 7);
        GameScreen.gameStage = FROZEN;
    }

    private static int stageOfMode(int g, int mode) {
        for (int s = 0; s < GameScreen.levelData[g * 28 + 2]; s++) {
            // Same 4-bit mode decoding as the stage data test.
            if ((GameScreen.levelData[g * 28 + 3] >> 4 * s & 15) == mode) {
                return s;
            }
        }
        throw new AssertionError("group " + g + " has no mode " + mode);
    }

    /**
     * Puts the loaded level into the state setState(5) gives stage s of group g: its map variant,
     * mode, goal and counters, the player at the start.
     */
    private static void stage(int g, int s) {
        int mode = GameScreen.levelData[g * 28 + 3] >> 4 * s & 15;
        int kind = GameScreen.levelData[g * 28 + 13 + 3 * s];
        GameScreen.gameStage = FROZEN;
        GameScreen.levelId = g;
        GameScreen.currentArea = s;
        GameScreen.gameMode = mode;
        // Kind -2 gives goal type 2 with no target (-1); any other negative gives type 0 and a
        // non-negative kind gives type 1, both with the sign bit cleared, e.g. 0x80015F90 gives
        // type 0 and target 90000.
        GameScreen.goalType = kind == -2 ? 2 : kind < 0 ? 0 : 1;
        GameScreen.targetValue = kind == -2 ? -1 : kind & 0x7fffffff;
        GameHarness.call("loadLevelMap", g, mode);
        // -1 marks all checkpoints and hints as untaken; clearing a bit records a take.
        GameScreen.checkpointMask = -1;
        GameScreen.hintFlags = -1;
        GameScreen.nextCheckpoint = 0;
        // Mode 3 has one item on groups 2, 3, 5 and 6 and none elsewhere; the other modes count
        // five checkpoints.
        GameScreen.remainingItems = mode == 3 ? (g == 2 || g == 3 || g == 5 || g == 6 ? 1 : 0) : 5;
        GameScreen.stageTime = 0;
        GameScreen.timeExpired = false;
        GameScreen.multiplePlayers = false;
        GameScreen.layerFrom = 0;
        GameScreen.playerIndex = 0;
        GameScreen.currentIndex = 0;
        GameScreen.stateRows[0] = 1;
        for (int i = 0; i < GameScreen.playerResults.length; i++) {
            GameScreen.playerResults[i] = 0;
        }
        // -1 means no message box is pending.
        GameScreen.deadlineTick = -1;
        standAt(GameScreen.startX, GameScreen.startY);
    }

    private static void standOnCheckpoint(int i) {
        standAt(GameScreen.checkpoints[2 * i], GameScreen.checkpoints[2 * i + 1]);
    }

    private static void standAt(int x, int y) {
        // Tile coordinates are shifted left by 10, and adding 512 places the actor at the tile's
        // middle, e.g. tile 3 becomes 3584.
        GameScreen.actors[0].posX = (x << 10) + 512;
        GameScreen.actors[0].posY = (y << 10) + 512;
        GameScreen.actors[0].anchorX = 0;
        GameScreen.actors[0].anchorY = 0;
    }

    private static int tile(int x, int y) {
        // tileMap is stored by rows, so tile (x, y) is at y * mapWidth + x.
        return GameScreen.tileMap[y * GameScreen.mapWidth + x];
    }

    private static boolean goals() {
        // Returns whether the rule ended the stage; the call also updates checkpoints, hints and
        // results.
        return (Boolean) GameHarness.call("checkGoals");
    }

    private static boolean afford() {
        // Reports whether the current result meets the goal for goalType.
        return (Boolean) GameHarness.call("isGoalMet");
    }

    private static boolean boxOpen() {
        return GameScreen.deadlineTick != -1 && GameScreen.accumTime >= GameScreen.deadlineTick;
    }
}
