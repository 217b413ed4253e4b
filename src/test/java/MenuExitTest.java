import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exit (item 5): BACK at the root asks, OK quits; stopGame saves the options to "ropt"
 * and destroyApp ends the MIDlet. The restart is simulated by loading the options again (RMS
 * lives in memory for this JVM).
 */
public class MenuExitTest {
    @Test
    public void exitSavesTheOptionsAndEndsTheMidletAndARestartShowsThemAgain() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // Options
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT); // volume 40 -> 48
        assertEquals(48, GameScreen.options[3]);
        while (GameScreen.menuDepth > 0) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameScreen.options[1] = 0; // vibration off, as the Options row would set it
        Thread game = GameScreen.gameThread;

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("Exit?", GameScreen.dialogText);
        MainMidlet.canvas.keyPressed(GameHarness.FIRE); // no release: the canvas goes away
        GameHarness.waitFor("the MIDlet to end", () -> MainMidlet.canvas == null);
        assertNull(MainMidlet.display);
        game.join(5000);
        assertFalse("the game thread ended", game.isAlive());

        RecordStore store = RecordStore.openRecordStore("ropt", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("21 option bytes", 21, in.readInt());
        byte[] saved = new byte[21];
        in.readFully(saved);
        assertEquals("vibration saved", 0, saved[1]);
        assertEquals("backlight saved", 1, saved[2]);
        assertEquals("volume saved", 48, saved[3]);

        GameHarness.call("loadOptions");
        assertEquals("a restart asks for sound again", 0, GameScreen.options[0]);
        assertEquals(0, GameScreen.options[1]);
        assertEquals(1, GameScreen.options[2]);
        assertEquals("the volume waits for the prompt", 48, GameScreen.savedVolume);
        GameHarness.call("runCommand", 7); // "Yes" at the sound prompt
        assertEquals("and comes back with it", 48, GameScreen.options[3]);
        assertTrue(GameScreen.options[0] == 1);
    }
}
