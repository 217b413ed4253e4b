import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Delete all data on a first start: no record store exists yet, so listRecordStores gives
 * null; the item must still quit rather than stop the game thread.
 */
public class MenuDeleteFirstStartTest {
    @Test
    public void deleteAllDataBeforeAnythingWasSavedStillQuits() {
        GameHarness.start();
        GameHarness.toMainMenu();
        assertNull("nothing stored yet", RecordStore.listRecordStores());
        for (int k = 0; k < 6; k++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        MainMidlet.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet to end", () -> MainMidlet.canvas == null);
    }
}
