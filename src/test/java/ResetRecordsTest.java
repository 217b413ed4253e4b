import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's "Reset records" (item 26) puts the map's records back to their defaults. */
public class ResetRecordsTest {
    @Test
    public void resetRecordsPutsTheRecordsShownOnTheMapBackToTheirDefaults() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        String defaults = recordText(1, 0);
        GameScreen.TrapDef best = GameScreen.accessionRecords[10]; // group 1, stage 0: best score
        best.label = "Zed";
        best.score = 9999;
        assertTrue("the map shows the new record", recordText(1, 0).contains("9999"));

        int[] items = (int[]) GameHarness.get("listItemIds");
        for (int i = 0; i < 10 && items[(Integer) GameHarness.get("listSelection")] != 26; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("asks first", GameScreen.inDialog);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the dialog closing", () -> !GameScreen.inDialog);

        assertEquals("the map shows the default records again", defaults, recordText(1, 0));
        assertNotEquals("Zed", best.label);
        assertEquals(0, GameHarness.node());
    }

    /** The record text the level map's detail box shows for a stage. */
    private static String recordText(int group, int stage) {
        return (String) GameHarness.call("formatRecordText", group, stage);
    }
}
