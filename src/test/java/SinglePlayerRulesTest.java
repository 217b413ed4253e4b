/*
 * Starts the MIDlet once for the class and calls the game's private rules directly through
 * GameHarness, setting and reading its fields by name. The tests cover which records a result
 * beats and how updateRecord replaces one half of a stage's pair. They also cover how groups open
 * on the count of completed stage bits, multi-tap text entry fed with key indices, a cancelled
 * score chain, and writeRecord with data longer than one padded record. All tests share the one
 * running game and its fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the single-player jobs rest on, called directly while the MIDlet waits at its
 * sound prompt (so the data and the record stores are loaded).
 */
public class SinglePlayerRulesTest {
    @BeforeClass
    public static void startTheMidlet() {
        GameHarness.start();
    }

    @Test
    public void aRecordCountsOnlyWhenItBeatsTheStoredBestAndKeepsTheOtherHalf() throws Exception {
        GameHarness.set("levelId", 2);
        GameHarness.set("currentArea", 1);
        GameScreen.TrapDef[] records = (GameScreen.TrapDef[]) GameHarness.get("accessionRecords");
        // Group 2 stage 1 gives 2 * 11 = 22: entry 22 is the best score, entry 23 the best time
        // stored negated.
        int i = 2 * (2 * 5 + 1);
        records[i].label = "Ace";
        records[i].score = 300;
        records[i + 1].label = "Ace";
        records[i + 1].score = -60000;

        // Bit 0 is set for a score above the stored 300 and bit 1 for a time below 60000; equal
        // values set neither.
        assertEquals("equal score and time beat nothing", 0, GameHarness.call("getRecordFlags", 300, 60000));
        assertEquals("a higher score", 1, GameHarness.call("getRecordFlags", 301, 60000));
        assertEquals("a lower time", 2, GameHarness.call("getRecordFlags", 300, 59990));
        assertEquals("both", 3, GameHarness.call("getRecordFlags", 301, 59990));

        // 45000 beats the stored time of 60000 but 250 does not beat 300, so only the time half
        // changes; the last argument lands in characterId.
        GameHarness.call("updateRecord", 250, 45000, "Bo", 1);
        assertEquals("the score half stays", "Ace", records[i].label);
        assertEquals(300, records[i].score);
        assertEquals("the time half is taken", "Bo", records[i + 1].label);
        assertEquals(-45000, records[i + 1].score);
        assertEquals(1, records[i + 1].characterId);
    }

    @Test
    public void groupsOpenOnTheCountOfCompletedStagesAndANewStageNamesTheGroupItOpens() throws Exception {
        byte[] options = (byte[]) GameHarness.get("options");
        // Clears every group's completion bits so the count is made only of the bits set below.
        for (int g = 0; g < 12; g++) {
            options[9 + g] = 0;
        }
        int[] levelData = (int[]) GameHarness.get("levelData");
        options[9] = 7; // group 0: all three stages
        options[9 + 1] = 1;
        // Three bits in group 0 (7) plus one in group 1 (1) make 4.
        assertEquals(4, GameHarness.call("countFlags"));
        int opened = -1;
        for (int g = 0; g < 12; g++) {
            // hasEnoughScore must hold exactly for groups whose value at row offset 8 is at most
            // 4; the group needing 5 is kept for the next step.
            assertEquals("group " + g, levelData[g * 28 + 8] <= 4, GameHarness.call("hasEnoughScore", g));
            if (levelData[g * 28 + 8] == 5) {
                opened = g;
            }
        }
        assertTrue((Boolean) GameHarness.call("isGroupComplete", 0));
        assertFalse((Boolean) GameHarness.call("isGroupComplete", 1));

        GameHarness.set("unlockedGroup", -1);
        // Clearing group 1 stage 2 sets bit 4, making options[10] 1 | 4 = 5 and the count 5, which
        // reaches the group found above.
        GameHarness.call("markStageCleared", 1, 2);
        assertTrue((Boolean) GameHarness.get("stageNewlyCleared"));
        assertEquals("the fifth stage names the group that needs five", opened, GameHarness.get("unlockedGroup"));
        assertEquals(5, options[10]);
        GameHarness.set("unlockedGroup", -1);
        // The same stage again sets no new bit, so it is not new and no group is named.
        GameHarness.call("markStageCleared", 1, 2);
        assertFalse("the same stage again is not new", (Boolean) GameHarness.get("stageNewlyCleared"));
        assertEquals(-1, GameHarness.get("unlockedGroup"));
    }

    @Test
    public void multiTapCyclesALettersKeyWithinASecondAndEditsUpToEightCharacters() throws Exception {
        // The /b0 resource is read whole: the first 51 bytes become keyChars and the last 11
        // become keyOffsets.
        byte[] b0 = new byte[62];
        try (InputStream in = GameScreen.class.getResourceAsStream("/b0")) {
            assertEquals(62, in.read(b0));
        }
        GameHarness.set("keyChars", java.util.Arrays.copyOfRange(b0, 0, 51));
        GameHarness.set("keyOffsets", java.util.Arrays.copyOfRange(b0, 51, 62));
        GameHarness.set("maxInputLength", 8);
        GameHarness.set("enteredText", "");
        GameHarness.set("lastTapDigit", -1);
        GameHarness.set("inputDone", false);
        // Key codes go in shifted by 20: '2' becomes 70 and BACK's -7 becomes 13.
        int key2 = '2' + 20, key3 = '3' + 20, key4 = '4' + 20, right = -4 + 20, back = -7 + 20, ok = -5 + 20;

        key(key2);
        assertEquals("A", text());
        // Four taps of '2' in a row give A, B, C, then the digit itself.
        key(key2);
        key(key2);
        key(key2);
        assertEquals("the digit follows the letters", "2", text());
        key(key2);
        assertEquals("and the cycle wraps", "A", text());
        key(right);
        key(key2);
        assertEquals("RIGHT ends a letter", "AA", text());
        // Setting the last key time 1000 ms back puts the next tap outside the multi-tap window.
        GameHarness.set("lastKeyTime", (Integer) GameHarness.get("clockMillis") - 1000);
        key(key2);
        assertEquals("a second later the key starts a new letter", "AAA", text());
        key(back);
        assertEquals("BACK deletes", "AA", text());
        // Six D's, each '3' tap closed by RIGHT, bring the text to the limit of eight characters.
        for (int i = 0; i < 6; i++) {
            key(key3);
            key(right);
        }
        assertEquals("AADDDDDD", text());
        // At the limit, '4' (G) replaces the last character instead of adding one.
        key(key4);
        assertEquals("at eight characters a new letter replaces the last", "AADDDDDG", text());
        key(ok);
        assertTrue("OK ends", (Boolean) GameHarness.get("inputDone"));
    }

    @Test
    public void aCancelledChainLosesAndClearsTheHeldValueAsWell() {
        GameHarness.call("initScoreChains");
        GameHarness.call("initEffects");
        GameScreen.AnimDef chain = GameScreen.scoreStates[GameScreen.playerIndex];
        // One value of 10 counted in the chain, a held value of 6 in the next slot, 3 pending and
        // a multiplier of 2, all set before the cancel.
        chain.history[0] = 10;
        chain.count = 1;
        chain.history[1] = 6; // a held value running in the next slot
        chain.pending = 3;
        chain.multiplier = 2;
        GameHarness.call("cancelChain");
        assertEquals(-32, chain.roundGain);
        assertEquals("the held slot is cleared", 0, chain.history[1]);
    }

    @Test
    public void writeRecordKeepsRecordsLongerThan508Bytes() throws Exception {
        // 1300 bytes is far beyond one 512-byte record; the i * 7 pattern makes misordered or lost
        // chunks fail the comparison.
        byte[] accessionSized = new byte[1300];
        for (int i = 0; i < accessionSized.length; i++) {
            accessionSized[i] = (byte) (i * 7);
        }
        assertTrue((Boolean) GameHarness.call("writeRecord", "single-long", accessionSized));
        assertArrayEquals(accessionSized, (byte[]) GameHarness.call("readRecord", "single-long"));

        assertTrue((Boolean) GameHarness.call("writeRecord", "single-short", new byte[21]));
        // Opening with create set to false reads the store that writeRecord made; even 21 bytes of
        // data must leave record 1 at 512 bytes.
        RecordStore store = RecordStore.openRecordStore("single-short", false);
        try {
            assertEquals("short records are still padded to 512 bytes", 512, store.getRecordSize(1));
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Passes one shifted key index to the game's text-entry handler.
     */
    private static void key(int keyIndex) throws Exception {
        GameHarness.call("handleTextEntryKey", keyIndex);
    }

    private static String text() {
        return (String) GameHarness.get("enteredText");
    }
}
