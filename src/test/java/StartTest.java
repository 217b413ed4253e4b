/*
 * Starts the MIDlet, goes through the sound prompt and intro to the main menu, and checks that
 * sound is on at volume 40.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksForSoundPlaysTheIntroAndReachesTheMainMenu() {
        GameHarness.start();
        GameHarness.toMainMenu();
        assertEquals("OK on the prompt turns sound on", 1, GameScreen.options[0]);
        assertEquals("at volume 40", 40, GameScreen.options[3]);
    }
}
