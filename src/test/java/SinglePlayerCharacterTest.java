/*
 * Walks the character page from the main menu: OK opens it, RIGHT and LEFT switch its entry, OK
 * opens the level map and two BACK presses return through the page to the main menu. Each step is
 * confirmed by waiting for layoutString to match a string of the game's table, 132 and 133 for the
 * entries and 108 for the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The character page: node 5 before OK, drawn by drawScreen(5) through drawCharacterPage. */
public class SinglePlayerCharacterTest {
    @Test
    public void leftAndRightSwitchTheEntryOkOpensTheMapBackLeaves() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.FIRE);
        // The entry's text is laid out only by drawCharacterPage, so seeing it means the page was drawn.
        GameHarness.waitFor("the first entry drawn", () -> GameHarness.node() == 5 && GameScreen.strings[132].equals(text()));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("the second entry drawn", () -> GameScreen.strings[133].equals(text()));
        // RIGHT moves selectedCharacter from 0 to 1, and LEFT brings it back to 0.
        assertEquals(1, GameHarness.get("selectedCharacter"));
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("the first entry again", () -> GameScreen.strings[132].equals(text()));
        assertEquals(0, GameHarness.get("selectedCharacter"));

        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the level map drawn", () -> (Boolean) GameHarness.get("soloMapShown") && GameScreen.strings[108].equals(text()));
        // The first BACK leaves only the map, so soloMapShown clears while the page stays.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("back on the character page", () -> !(Boolean) GameHarness.get("soloMapShown") && GameScreen.strings[132].equals(text()));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the main menu", () -> GameHarness.node() == 0);
    }

    private static String text() {
        // Read by reflection each time, so every wait sees the latest text laid out.
        return (String) GameHarness.get("layoutString");
    }
}
