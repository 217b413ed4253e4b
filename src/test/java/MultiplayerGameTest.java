/*
 * Plays an eight-player game with scripted key presses, then checks the three ranking pages it
 * leads to. The two tests share one MIDlet and the static flag played. The game test leaves the
 * screen on the time ranking. The ranking test then reads the results the turns stored in
 * playerResults (six ints per player, the time at index 5) and scoreStates. NAME_ASCENDING makes
 * the game test run first. Expected screen text is built by filling the game's own string
 * templates with expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A multiplayer game of eight turns through the running MIDlet (state 3 per turn,
 * ghosts, state 10 results), then the three ranking pages (nodes 12-14). Player 1 runs to the
 * exit, player 2 jumps first (a score, a slower time), players 3 to 8 give up. The ranking test
 * plays the game itself when it runs alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerGameTest {
    /**
     * PAUSE is the left soft key, which opens the pause menu during play.
     */
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, PAUSE = GameHarness.SOFT_LEFT;
    /**
     * Also the bound of the turn loop and the length of the ranking arrays the checks copy.
     */
    private static final int PLAYERS = 8;
    /**
     * Values of stateRows as the checks use them: 1 once an actor has landed, 5 once a ghost's
     * recording has run out.
     */
    private static final int STAND_ROW = 1, GHOST_STOP_ROW = 5;

    /**
     * Static because JUnit makes a new instance for each test method; it keeps the ranking test
     * from playing a second game after this one.
     */
    private static boolean played;

    /**
     * Runs once for the class, so both tests drive the same MIDlet from its main menu.
     */
    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        GameHarness.toMainMenu();
    }

    @Test
    public void gameTurnsReplayEarlierRunsAsGhostsAndShowEachResult() {
        played = true;
        toSetup();
        press(DOWN);
        // Pressing RIGHT until the count reads 8 works from whatever count the list starts with.
        while (GameScreen.playerCount < PLAYERS) {
            press(RIGHT);
        }
        // Returns to the Start row, row 0, so the next OK opens the map.
        press(UP);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the multiplayer map", () -> GameScreen.multiplayerMapShown);
        GameHarness.press(FIRE);
        GameHarness.waitFor("group 0's stages", () -> GameScreen.transitionPhase == 2);
        // The first OK picks group 0 and the second starts its first shown stage.
        GameHarness.press(FIRE);

        // Turn 1: a run to the exit.
        startTurn(0);
        GameHarness.runRight();
        awaitTurnResult();
        // Index 5 of player 1's six-int block is the time of its run.
        int firstTime = GameScreen.playerResults[5];
        // posX has 10 fraction bits, so shifting by 10 gives the column; for example posX 20480 is
        // column 20.
        int exitColumn = GameScreen.actors[0].posX >> 10;
        assertEquals("the time of the run", GameScreen.stageTime, firstTime);
        // Template 165 takes the name as %1, the score total as %2 and the formatted time as %3.
        assertEquals(expect(GameScreen.strings[165], name(0), "" + GameScreen.scoreStates[0].total, formatTime(firstTime)),
                GameScreen.savedText);
        // OK closes the result box and moves on to the next player's turn.
        GameHarness.press(FIRE);

        // Turn 2: player 1's ghost replays the run from the start and stops where it ended.
        startTurn(1);
        // Actor 0 replays player 1 while actor 1 is player 2, and both begin at the same position.
        assertEquals("the ghost starts where player 2 does", GameScreen.actors[1].posX, GameScreen.actors[0].posX);
        // Player 2 jumps only once standing and runs only after landing, so this run is slower
        // than player 1's and scores the jump.
        GameHarness.waitFor("the actor standing", () -> GameScreen.stateRows[1] == GameHarness.START_ROW);
        GameHarness.press(UP);
        GameHarness.waitFor("the landing", () -> GameScreen.stateRows[1] == STAND_ROW);
        GameHarness.press(RIGHT);
        // A one-element holder per value, because the lambda can only capture effectively final
        // locals. Each poll overwrites both values, so they end up as those of the poll that saw
        // the stop row.
        int[] ghostEnd = new int[2];
        GameHarness.waitFor("the ghost's recording to end", () -> {
            ghostEnd[0] = GameScreen.stageTime;
            ghostEnd[1] = GameScreen.actors[0].posX >> 10;
            return GameScreen.stateRows[0] == GHOST_STOP_ROW;
        });
        assertEquals("the ghost stops where player 1's run ended", exitColumn, ghostEnd[1]);
        // Only the lag is bounded: with firstTime 5000 the ghost must stop by time 5200.
        assertTrue("at player 1's time " + firstTime + ", not at " + ghostEnd[0], ghostEnd[0] - firstTime <= 200);
        awaitTurnResult();
        // Index 6 + 5 is the time slot of player 2's block.
        assertTrue("slower after the jump", GameScreen.playerResults[6 + 5] > firstTime);
        assertTrue("the jump scored", GameScreen.scoreStates[1].total > GameScreen.scoreStates[0].total);
        GameHarness.press(FIRE);

        // Turn 3: both ghosts run while player 3 stands; giving up leaves no result.
        startTurn(2);
        int start = GameScreen.actors[2].posX;
        // 3072 and 1024 are three columns and one column. The ghost that jumped first needs less
        // distance.
        GameHarness.waitFor("both ghosts running", () -> GameScreen.actors[0].posX > start + 3072 && GameScreen.actors[1].posX > start + 1024);
        assertEquals("player 3 stays put", start, GameScreen.actors[2].posX);
        // giveUp also waits for the result box, checks it and closes it.
        giveUp(2);

        // Turns 4 to 8: the same, without waiting for the ghosts.
        for (int p = 3; p < PLAYERS; p++) {
            // Each turn is given up as soon as play starts.
            startTurn(p);
            giveUp(p);
        }
        // Closing the last turn's result leaves the level for node 12, the ranking by time.
        GameHarness.waitFor("the rankings after the last turn", () -> !GameScreen.inLevel && GameHarness.node() == 12);
    }

    @Test
    public void rankingPagesByTimeByScoreAndOverallThenBackToTheMap() {
        // Lets this test run alone, since it needs a finished game.
        if (!played) {
            gameTurnsReplayEarlierRunsAsGhostsAndShowEachResult();
        }
        GameHarness.waitFor("the time ranking", () -> GameHarness.node() == 12 && !GameScreen.inLevel);
        // Copies are taken before any key press, so the rows below are checked against the order
        // on arrival.
        int[] byTime = Arrays.copyOf(GameScreen.timeRanking, PLAYERS);
        int[] byScore = Arrays.copyOf(GameScreen.scoreRanking, PLAYERS);
        assertEquals("the faster first", 0, byTime[0]);
        assertEquals(1, byTime[1]);
        assertEquals("the higher score first", 1, byScore[0]);
        assertEquals(0, byScore[1]);
        // Template 157 is the text shown in place of a result.
        String none = GameScreen.strings[157];
        // Place points 10 and 6; the players without a result come last, as "none", with 0 points.
        String page = row(1, 0, 10, formatTime(GameScreen.playerResults[5])) + row(2, 1, 6, formatTime(GameScreen.playerResults[6 + 5]));
        for (int i = 2; i < PLAYERS; i++) {
            // Players without a result keep the order the ranking gave them, each with 0 points.
            page += row(i + 1, byTime[i], 0, none);
        }
        assertEquals(page, GameScreen.layoutString);

        // UP/DOWN scroll the list a line at a time and stop at the top.
        assertTrue("more rows than the page holds", GameScreen.topLineCount > 1);
        // UP at the top keeps topLine at 0. Two DOWN presses then reach 2 and one UP returns to 1,
        // and focusIndex follows each step.
        press(UP);
        assertEquals(0, GameScreen.topLine);
        assertEquals(0, GameScreen.focusIndex);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameScreen.topLine);
        assertEquals("the row bands follow", 2, GameScreen.focusIndex);
        press(UP);
        assertEquals(1, GameScreen.topLine);
        assertEquals(1, GameScreen.focusIndex);

        // RIGHT moves to the next ranking page.
        GameHarness.press(RIGHT);
        GameHarness.waitFor("the score ranking", () -> GameHarness.node() == 13);
        assertEquals("a new page starts at its top", 0, GameScreen.topLine);
        // The score page gives player 2 first place and 10 points, and player 1 second place and
        // 6.
        page = row(1, 1, 10, "" + GameScreen.scoreStates[1].total) + row(2, 0, 6, "" + GameScreen.scoreStates[0].total);
        for (int i = 2; i < PLAYERS; i++) {
            page += row(i + 1, byScore[i], 0, none);
        }
        assertEquals(page, GameScreen.layoutString);

        GameHarness.press(RIGHT);
        GameHarness.waitFor("the overall ranking", () -> GameHarness.node() == 14);
        // 10 + 6 points each: a shared first place; the others share 0 points and place 3.
        page = overall(1, 0, 16) + overall(1, 1, 16);
        for (int i = 2; i < PLAYERS; i++) {
            page += overall(3, i, 0);
        }
        assertEquals(page, GameScreen.layoutString);

        // LEFT steps back one page and RIGHT forward again, so the pages are reachable in both
        // directions.
        GameHarness.press(LEFT);
        GameHarness.waitFor("the score page again", () -> GameHarness.node() == 13);
        GameHarness.press(RIGHT);
        GameHarness.waitFor("the overall page again", () -> GameHarness.node() == 14);
        // OK on the last page returns to the multiplayer map at its group list, transitionPhase 0.
        GameHarness.press(FIRE);
        GameHarness.waitFor("the multiplayer map", () -> GameHarness.node() == 6 && GameScreen.multiplayerMapShown);
        assertEquals(0, GameScreen.transitionPhase);
    }

    // ---- turns

    private static void startTurn(int player) {
        // A turn begins at gameStage 3 once its message box has opened.
        GameHarness.waitFor("player " + (player + 1) + "'s turn", () -> GameScreen.gameStage == 3 && boxOpen());
        assertEquals(player, GameScreen.playerIndex);
        // %2 is filled with an empty string and only the start of the shown text is compared.
        String text = expect(GameScreen.strings[164], name(player), "");
        assertTrue(GameScreen.savedText, GameScreen.savedText.startsWith(text));
        // The first OK starts the camera tour (stage 4) and the second skips it into play (stage
        // 5).
        GameHarness.press(FIRE);
        GameHarness.waitFor("the camera tour", () -> GameScreen.gameStage == 4);
        GameHarness.press(FIRE);
        GameHarness.waitFor("play", () -> GameScreen.gameStage == 5);
    }

    /** Pause menu, "Give up", yes. */
    private static void giveUp(int player) {
        GameHarness.press(PAUSE);
        GameHarness.waitFor("the pause menu", () -> !GameScreen.onIntroPage && GameHarness.node() == 2);
        // In multiplayer the rows are resume, restart, give up, quit and more, so two DOWN presses
        // reach give up.
        press(DOWN);
        press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the give-up question", () -> GameScreen.inDialog);
        GameHarness.press(FIRE);
        awaitTurnResult();
        // A result of 0 in a player's time slot means the player has no result.
        assertEquals("no result", 0, GameScreen.playerResults[6 * player + 5]);
        // Template 166 takes only the player's name.
        assertEquals(expect(GameScreen.strings[166], name(player)), GameScreen.savedText);
        GameHarness.press(FIRE);
    }

    private static void awaitTurnResult() {
        // The result box shows at gameStage 10 while still inside the level.
        GameHarness.waitFor("the turn result", () -> GameScreen.gameStage == 10 && boxOpen() && GameScreen.inLevel);
    }

    // ---- helpers

    private static void toSetup() {
        GameHarness.waitFor("the main menu", () -> GameHarness.node() == 0);
        // The multiplayer entry is the main menu's second item.
        press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the player list", () -> GameHarness.node() == 6 && !GameScreen.multiplayerMapShown);
    }

    /** A press, then one more frame so the game thread has handled it. */
    private static void press(int key) {
        GameHarness.press(key);
        // 60 ms gives the game thread a frame to handle the key before the caller reads state.
        GameHarness.pause(60);
    }

    private static boolean boxOpen() {
        // A deadlineTick of -1 means no deadline is set. Otherwise the box counts as open once
        // accumTime reaches it, so deadlineTick 3000 with accumTime 2999 is still closed.
        return GameScreen.deadlineTick != -1 && GameScreen.accumTime >= GameScreen.deadlineTick;
    }

    private static String name(int player) {
        return GameScreen.playerNames[player];
    }

    /** A row of the time or score page: place, name, place points, result, player icon. */
    private static String row(int place, int player, int points, String result) {
        // Template 155 fills %1 to %5. The icon number is the player's character value plus 2.
        return expect(GameScreen.strings[155], "" + place, name(player), "" + points, result,
                "" + (GameScreen.playerCharacters[player] + 2));
    }

    /** A row of the overall page: rank, name, points, player icon. */
    private static String overall(int rank, int player, int points) {
        // Template 156 has four placeholders, the overall points standing in for the result.
        return expect(GameScreen.strings[156], "" + rank, name(player), "" + points,
                "" + (GameScreen.playerCharacters[player] + 2));
    }

    private static String expect(String template, String... values) {
        String s = template;
        for (int i = 0; i < values.length; i++) {
            // Placeholders are replaced in order, %1 first, each value filling every occurrence of
            // its placeholder.
            s = s.replace("%" + (i + 1), values[i]);
        }
        return s;
    }

    private static String formatTime(int time) {
        // Calls the game's own formatter by reflection, so expected times match the screen's
        // format exactly.
        return (String) GameHarness.call("formatTime", time, false);
    }
}
