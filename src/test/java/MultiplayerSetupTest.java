import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The player setup (node 6) from the main menu's multiplayer entry, through the running
 * MIDlet.
 */
public class MultiplayerSetupTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    @Test
    public void playerSetupSetsCountValuesAndNamesThenOpensTheMultiplayerMap() throws IOException {
        GameHarness.start();
        GameHarness.toMainMenu();
        press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the player list", () -> GameHarness.node() == 6 && !GameScreen.multiplayerMapShown);
        assertEquals("two players by default", 2, GameScreen.playerCount);
        assertEquals(0, GameScreen.hoverRow);

        // Row 1: the player count, 2..8.
        press(DOWN);
        press(LEFT);
        assertEquals("at least 2 players", 2, GameScreen.playerCount);
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
        }
        press(RIGHT);
        assertEquals("at most 8 players", 8, GameScreen.playerCount);

        // Rows 2..9: each player's value, 0..9. UP from Start wraps to the last player.
        press(UP);
        press(UP);
        assertEquals("player 8's row", 9, GameScreen.hoverRow);
        assertEquals(7, GameScreen.playerCharacters[7]);
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        assertEquals("no value above 9", 9, GameScreen.playerCharacters[7]);
        press(DOWN);
        assertEquals("DOWN from the last player wraps to Start", 0, GameScreen.hoverRow);
        press(DOWN);
        for (int i = 0; i < 5; i++) {
            press(LEFT);
        }
        assertEquals(3, GameScreen.playerCount);
        press(DOWN);
        assertEquals(0, GameScreen.playerCharacters[0]);
        press(LEFT);
        assertEquals("no value below 0", 0, GameScreen.playerCharacters[0]);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameScreen.playerCharacters[0]);

        // OK on a name opens the multi-tap entry: BACK deletes, digits type, OK ends and saves.
        press(DOWN);
        press(DOWN);
        assertEquals("player 3's row", 4, GameScreen.hoverRow);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the name entry", () -> GameScreen.textEntryActive && GameScreen.renameRow == 2);
        // One BACK more than the 8 letters: the entry drops keys queued before its loop starts,
        // and BACK on an empty name does nothing.
        for (int i = 0; i < 9; i++) {
            GameHarness.press(BACK);
        }
        typeDigit('5', 3);
        typeDigit('2', 1);
        typeDigit('6', 3);
        GameHarness.press(FIRE);
        GameHarness.waitFor("the entry to end", () -> !GameScreen.textEntryActive && GameScreen.renameRow == -1);
        assertEquals("LAO", GameScreen.playerNames[2]);
        assertEquals("saved as entry 3 of the \"str\" record", "LAO", storedNames()[3]);

        // OK on Start opens this node's map; rowOffset hides group 0's first two stages.
        while (GameScreen.hoverRow != 0) {
            press(UP);
        }
        GameHarness.press(FIRE);
        GameHarness.waitFor("the multiplayer map", () -> GameHarness.node() == 6 && GameScreen.multiplayerMapShown);
        GameHarness.press(FIRE);
        GameHarness.waitFor("group 0's stages", () -> GameScreen.transitionPhase == 2);
        assertEquals("the first stage shown", 2, GameScreen.selectedStage);
        press(LEFT);
        assertEquals("the hidden stages cannot be chosen", 2, GameScreen.selectedStage);

        // BACK leaves the stages, the map and then the player list.
        GameHarness.press(BACK);
        GameHarness.waitFor("the group list", () -> GameScreen.transitionPhase == 0);
        GameHarness.press(BACK);
        GameHarness.waitFor("the player list", () -> GameHarness.node() == 6 && !GameScreen.multiplayerMapShown);
        GameHarness.press(BACK);
        GameHarness.waitFor("the main menu", () -> GameHarness.node() == 0);
    }

    /** A press, then one more frame so the game thread has handled it. */
    private static void press(int key) {
        GameHarness.press(key);
        GameHarness.pause(60);
    }

    private static void typeDigit(char digit, int times) {
        for (int i = 0; i < times; i++) { // taps go in together, so no pause of the machine splits them past 1 s
            MainMidlet.canvas.keyPressed(digit);
            MainMidlet.canvas.keyReleased(digit);
        }
        GameHarness.pause(1300); // the next digit starts a new letter
    }

    private static String[] storedNames() throws IOException {
        byte[] record = (byte[]) GameHarness.call("readRecord", "str");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        String[] names = new String[9];
        for (int i = 0; i < 9; i++) {
            names[i] = in.readUTF();
        }
        return names;
    }
}
