/*
 * Pauses a running stage, first in single player and then in a multiplayer turn, and checks the
 * rows the pause menu offers and what each item leads to. Rows are read as item ids from
 * listItemIds, cut to listRowCount. choose steps DOWN until the selected row holds the wanted id,
 * so the checks go by id rather than by position. The single-player test also checks that music,
 * stage time and the player's position halt while paused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu (node 2) during a stage. Both tests run in this class's one MIDlet and
 * each starts from the main menu.
 */
public class PauseMenuTest {
    /**
     * Item ids as they appear in listItemIds; 2 and 5 are the options and exit rows the assertions
     * expect last.
     */
    private static final int RESUME = 11, QUIT = 12, GIVE_UP = 18, RESTART = 21;

    @Test
    public void pauseKeyStopsTheStageAndResumeRestartAndGiveUpActAsNamed() {
        mainMenu();
        GameScreen.options[9] = 3; // group 0 done, so group 1 is open
        GameHarness.startStage(1, 0);
        GameHarness.toPlay();
        GameHarness.runRight();
        // Lets the run cover some distance first, so the later restart can be seen moving the
        // player back.
        GameHarness.pause(400);

        pause();
        assertArrayEquals("single player: resume, restart, give up, options, exit",
                new int[] {RESUME, RESTART, GIVE_UP, 2, 5}, rows());
        // currentMidi of -1 is the value checked for no music playing.
        assertEquals("the music stops", -1, GameHarness.get("currentMidi"));
        int time = (Integer) GameHarness.get("accumTime");
        int x = playerX();
        // Both values are read again after 400 ms, so any frame handled while paused would change
        // them.
        GameHarness.pause(400);
        assertEquals("stage time stands still", time, GameHarness.get("accumTime"));
        assertEquals("the player stands still", x, playerX());

        // BACK, the right soft key, resumes the stage in the same way the Resume item does.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("BACK to resume", () -> (Boolean) GameHarness.get("inLevel"));
        assertEquals("the stage goes on in play", 5, GameHarness.get("gameStage"));
        assertNotEquals("the music is back", -1, GameHarness.get("currentMidi"));
        // A wait rather than an assertion, because the player needs frames to move past the paused
        // position.
        GameHarness.waitFor("the run to go on from where it stopped", () -> playerX() > x);

        pause();
        choose(RESUME, false);
        GameHarness.waitFor("the resume item", () -> (Boolean) GameHarness.get("inLevel"));
        assertEquals(5, GameHarness.get("gameStage"));

        pause();
        choose(RESTART, true);
        GameHarness.waitFor("the restart", () -> (Boolean) GameHarness.get("inLevel"));
        // A gameStage below 5 means the stage is back at its opening messages before play.
        assertTrue("the stage starts over with its opening messages", (Integer) GameHarness.get("gameStage") < 5);
        GameHarness.toPlay();
        // x is still the position recorded before the first pause, further along the run.
        assertTrue("the player is back at the start", playerX() < x);
        // playerIndex 1 shows that the stage's ghost took actor 0 again.
        assertEquals("with the stage's built-in ghost in slot 0 again", 1, GameHarness.get("playerIndex"));

        pause();
        choose(GIVE_UP, true);
        // Giving up in single player leaves for the level map, node 5, rather than a result
        // screen.
        GameHarness.waitFor("the level map", () -> !(Boolean) GameHarness.get("inLevel") && GameHarness.node() == 5
                && (Boolean) GameHarness.get("soloMapShown"));
    }

    @Test
    public void inMultiplayerGiveUpEndsTheTurnWithNoResultAndQuitLeavesTheGame() {
        mainMenu();
        GameScreen.options[9] = 3; // group 0 done, so group 1 is open
        // DOWN and OK open the player list, and OK on Start opens the map with the default count.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the player list", () -> GameHarness.node() == 6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the map", () -> (Boolean) GameHarness.get("multiplayerMapShown"));
        // RIGHT selects group 1, which the options value set above made open.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage row", () -> (Integer) GameHarness.get("transitionPhase") == 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the stage", () -> (Boolean) GameHarness.get("inLevel"));
        GameHarness.toPlay();

        pause();
        assertArrayEquals("multiplayer adds quit", new int[] {RESUME, RESTART, GIVE_UP, QUIT, 2, 5}, rows());
        choose(GIVE_UP, true);
        GameHarness.waitFor("the turn result", () -> (Integer) GameHarness.get("gameStage") == 10);
        // Index 5 is player 1's time slot, 0 meaning no result.
        assertEquals("player 1 has no result", 0, ((int[]) GameHarness.get("playerResults"))[5]);
        GameHarness.press(GameHarness.FIRE);
        // The game moves on to player 2 at gameStage 3 instead of ending.
        GameHarness.waitFor("player 2's turn", () -> (Integer) GameHarness.get("playerIndex") == 1
                && (Integer) GameHarness.get("gameStage") == 3);
        GameHarness.toPlay();

        pause();
        // Quit leaves the whole game for the player list, not only the turn.
        choose(QUIT, true);
        GameHarness.waitFor("the player list again", () -> !(Boolean) GameHarness.get("inLevel")
                && GameHarness.node() == 6 && !(Boolean) GameHarness.get("multiplayerMapShown"));
    }

    /** Starts the MIDlet on the first call; later calls back out to the main menu. */
    private static void mainMenu() {
        // canvas is still null before the first start, so the first test to run starts the MIDlet.
        if (MainMidlet.canvas == null) {
            GameHarness.start();
            GameHarness.toMainMenu();
            return;
        }
        // Each BACK pops one menu level; menuDepth is read again after every press.
        while (GameScreen.menuDepth > 0) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.waitFor("the main menu", () -> GameHarness.node() == 0 && GameScreen.menuDepth == 0);
    }

    private static void pause() {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the pause menu", () -> !(Boolean) GameHarness.get("inLevel") && GameHarness.node() == 2);
    }

    /** Moves to the row holding item and selects it, answering its confirm dialog with OK. */
    private static void choose(int item, boolean confirm) {
        // At most 10 DOWN presses, reading the selected row's id again after each one.
        for (int i = 0; i < 10 && rows()[(Integer) GameHarness.get("listSelection")] != item; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        if (confirm) {
            // Checked right after the press with no wait, so the dialog must already be open.
            assertTrue("a confirm dialog", GameScreen.inDialog);
            GameHarness.press(GameHarness.FIRE);
        }
    }

    private static int[] rows() {
        // listItemIds can hold more entries than there are rows; only the first listRowCount
        // count.
        int[] items = (int[]) GameHarness.get("listItemIds");
        int[] rows = new int[(Integer) GameHarness.get("listRowCount")];
        System.arraycopy(items, 0, rows, 0, rows.length);
        return rows;
    }

    private static int playerX() {
        // The actor of the current player; when a ghost holds actor 0 this is actor 1.
        return GameScreen.actors[(Integer) GameHarness.get("playerIndex")].posX;
    }
}
