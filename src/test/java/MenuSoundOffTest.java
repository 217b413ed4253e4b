/*
 * Answers the sound prompt with SOFT_RIGHT, then checks that options[0] stays 0 and no Player
 * exists, both on the intro page and after FIRE reaches the main menu, with currentMidi left at
 * -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Sound: answered "No" at the prompt, nothing is handed to the MIDI player. */
public class MenuSoundOffTest {
    @Test
    public void noAtThePromptKeepsTheIntroAndTheMenuSilent() {
        GameHarness.start();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the intro", () -> GameScreen.onIntroPage && !GameScreen.inDialog && (Boolean) GameHarness.get("introReady"));
        assertEquals("sound stays off", 0, GameScreen.options[0]);
        assertNull("no jingle player", GameHarness.get("player"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the main menu", () -> !GameScreen.onIntroPage && GameHarness.node() == 0);
        assertNull("no menu tune player", GameHarness.get("player"));
        assertEquals(-1, GameScreen.currentMidi);
    }
}
