/*
 * Checks the option, volume and tune rules by calling private GameScreen methods through the
 * harness while the MIDlet, started once for the class, waits at the sound prompt. One test writes
 * "ropt" records of several lengths and reads back options and savedVolume. One swaps in a proxy
 * Player that records each VolumeControl.setLevel call. One compares each tune's stored bytes with
 * the "/s" resource and checks when playSoundEffect starts a player. Each test undoes what it
 * changes: the store is deleted, player set back to null, and currentMidi and options[0] reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu jobs rest on: the stored options and their fallbacks, the volume
 * slider's steps and the level it hands to MMAPI, and which tunes reach the MIDI player. The
 * MIDlet waits at the sound prompt, where its thread touches none of this.
 */
public class MenuRulesTest {
    @BeforeClass
    public static void startAtThePrompt() {
        GameHarness.start();
    }

    @Test
    public void storedOptionsOfTheWrongLengthOrNoneFallBackToTheDefaults() throws Exception {
        byte[] defaults = new byte[21];
        defaults[1] = 1;
        defaults[2] = 1;
        // null stands for no store at all; 20 and 22 bytes, filled with 7s, are one short and one
        // long of the 21 the loader takes. All three must give the defaults: every byte 0 except
        // options[1] and options[2] at 1.
        for (byte[] stored : new byte[][] {null, new byte[20], new byte[22]}) {
            if (stored == null) {
                deleteStore();
            } else {
                Arrays.fill(stored, (byte) 7);
                GameHarness.call("writeRecord", "ropt", stored);
            }
            GameHarness.call("loadOptions");
            assertArrayEquals(stored == null ? "no store" : stored.length + " bytes", defaults, GameScreen.options);
            assertEquals(0, GameScreen.savedVolume);
        }
        byte[] saved = new byte[21];
        Arrays.fill(saved, (byte) 1);
        saved[2] = 0;
        saved[3] = 24;
        GameHarness.call("writeRecord", "ropt", saved);
        // A 21-byte record is kept except for two fields: options[0] goes back to 0 so the prompt
        // asks again, and the stored volume 24 moves out of options[3] into savedVolume.
        GameHarness.call("loadOptions");
        assertEquals("sound is asked for again", 0, GameScreen.options[0]);
        assertEquals(1, GameScreen.options[1]);
        assertEquals(0, GameScreen.options[2]);
        assertEquals("the volume moves aside until the prompt", 0, GameScreen.options[3]);
        assertEquals(24, GameScreen.savedVolume);
        assertEquals("progress is kept", 1, GameScreen.options[20]);
        deleteStore();
    }

    @Test
    public void theVolumeSliderStepsBy8WrapsTogglesOnOkAndSetsTheLevel() throws Exception {
        List<Integer> levels = new ArrayList<>();
        GameHarness.set("player", recordingPlayer(levels));
        try {
            GameScreen.options[3] = 56;
            // Each row is {delta, volume after, level sent to MMAPI}, applied in turn from 56: +1
            // gives 64 (level 100), +1 at the top wraps to 0, -1 from 0 wraps to 64, -1 gives 56
            // (56 * 100 / 64 = 87), and a delta of 100 toggles 64 to 0 and 0 back to 64.
            int[][] steps = {{1, 64, 100}, {1, 0, 0}, {-1, 64, 100}, {-1, 56, 87}, {100, 0, 0}, {100, 64, 100}};
            for (int[] step : steps) {
                levels.clear();
                GameHarness.call("adjustVolume", 0, step[0]);
                assertEquals("volume after " + step[0], step[1], GameScreen.options[3]);
                assertEquals("sound on follows the volume", step[1] == 0 ? 0 : 1, GameScreen.options[0]);
                assertEquals("MMAPI level (0-100)", Arrays.asList(step[2]), levels);
            }
            GameScreen.options[3] = 40;
            levels.clear();
            GameHarness.call("adjustVolume", 1, 1);
            assertEquals("only slider 0 exists", 40, GameScreen.options[3]);
            assertTrue(levels.isEmpty());
        } finally {
            GameHarness.set("player", null);
            GameScreen.currentMidi = -1;
        }
    }

    @Test
    public void everyTuneReachesTheMidiPlayerWithItsBytesOnlyWhileSoundIsOn() throws Exception {
        DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("/s"));
        // The buffer reaches the end of tune 13, whose offset is dataSizes[4 + 13] and length
        // dataSizes[32 + 13], so every tune's slice can be cut from it.
        byte[] all = new byte[GameScreen.dataSizes[4 + 13] + GameScreen.dataSizes[32 + 13]];
        in.readFully(all);
        for (int group = 0; group < 6; group++) {
            GameHarness.call("loadSound", group);
        }
        byte[][] records = (byte[][]) GameHarness.get("midiData");
        for (int tune = 0; tune < 14; tune++) {
            int offset = GameScreen.dataSizes[4 + tune];
            assertArrayEquals("tune " + tune + " holds its MIDI bytes of /s",
                    Arrays.copyOfRange(all, offset, offset + GameScreen.dataSizes[32 + tune]),
                    records[GameScreen.configValues[357 + tune]]);
            GameScreen.options[0] = 1;
            // The player is stopped before each call so the tune left from the previous step
            // cannot hold off the next one.
            GameHarness.call("stopPlayer");
            GameHarness.call("playSoundEffect", tune, 0, 0);
            assertEquals(tune, GameScreen.currentMidi);
            assertEquals("tune " + tune + " started", Player.STARTED, ((Player) GameHarness.get("player")).getState());

            GameScreen.options[0] = 0;
            GameHarness.call("stopPlayer");
            GameHarness.call("playSoundEffect", tune, 0, 0);
            assertNull("sound off: tune " + tune + " not played", GameHarness.get("player"));
        }
        // A tune of lower priority does not cut one still within its length, so the menu tune
        // needs the jingle stopped first.
        GameScreen.options[0] = 1;
        GameHarness.call("playSoundEffect", 0, 128, 1);
        GameHarness.call("playSoundEffect", 1, 0, 0);
        assertEquals("the jingle plays on", 0, GameScreen.currentMidi);
        GameHarness.call("playMenuMusic");
        assertEquals("the menu tune takes over", 1, GameScreen.currentMidi);
        GameHarness.call("stopPlayer");
        GameScreen.options[0] = 0;
    }

    private static Player recordingPlayer(List<Integer> levels) {
        VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(MenuRulesTest.class.getClassLoader(),
                new Class<?>[] {VolumeControl.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setLevel")) {
                        levels.add((Integer) args[0]);
                    }
                    // Every other VolumeControl call gets a zero, false or null matching its
                    // return type, because a proxy handler returning null for a primitive return
                    // type throws.
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                });
        return (Player) Proxy.newProxyInstance(MenuRulesTest.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    // Whatever control is asked for, the recording volume control is handed back.
                    if (method.getName().equals("getControl")) {
                        return volume;
                    }
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? false : null;
                });
    }

    /**
     * The exception for an absent "ropt" is swallowed so the no-store case can run from any state.
     */
    private static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("ropt");
        } catch (Exception e) {
            // not there
        }
    }
}
