import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Delete all data (item 10): after a session that left options, progress and names in
 * RMS, OK on the dialog deletes every store and quits, and the next start is a first start again
 * (simulated by loading the options and names again; RMS lives in memory for this JVM).
 */
public class MenuDeleteTest {
    @Test
    public void deleteAllDataLeavesNothingOfTheOldSessionForTheNextStart() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // An earlier session: group 0 complete, vibration off, volume 56, a player name.
        GameScreen.options[9] = 1;
        GameScreen.options[1] = 0;
        GameScreen.options[3] = 56;
        GameHarness.call("saveOptions");
        GameHarness.call("writeRecord", "str", new byte[] {0, 3, 'Z', 'E', 'D'});
        assertEquals(2, RecordStore.listRecordStores().length);

        for (int k = 0; k < 6; k++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals("Delete all data?", GameScreen.dialogText);
        MainMidlet.canvas.keyPressed(GameHarness.FIRE); // no release: the canvas goes away
        GameHarness.waitFor("the MIDlet to end", () -> MainMidlet.canvas == null);

        String[] left = RecordStore.listRecordStores();
        assertArrayEquals("only the options the quit saves", new String[] {"ropt"}, left);
        GameHarness.call("loadOptions");
        byte[] first = new byte[21];
        first[1] = 1;
        first[2] = 1;
        assertArrayEquals("options and progress as on a first start", first, GameScreen.options);
        assertEquals("no volume waits for the prompt", 0, GameScreen.savedVolume);
        assertNull("no player names", GameHarness.call("readRecord", "str"));
    }
}
