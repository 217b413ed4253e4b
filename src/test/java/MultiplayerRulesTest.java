import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ranking rules (place points, sortSlots, computeOrder with findIndex), the
 * stages rowOffset hides from more than one player and the recording that later turns replay,
 * called by reflection. The MIDlet is started only for the class's fonts and waits at the sound
 * prompt, which touches none of these fields.
 */
public class MultiplayerRulesTest {
    @BeforeClass
    public static void loadTheClass() {
        GameHarness.start();
    }

    @Test
    public void placePointsAreTenThenSixDownToNoneAndNothingWithoutAResult() {
        int[] points = new int[8];
        for (int place = 0; place < 8; place++) {
            points[place] = positionPoints(place, 5000);
        }
        assertArrayEquals(new int[] {10, 6, 5, 4, 3, 2, 1, 0}, points);
        assertEquals("first place without a result", 0, positionPoints(0, 0));
    }

    @Test
    public void sortSlotsRanksTimesUpScoresDownTiesInSlotOrderAndNoResultLast() {
        // Slot 1 has no result but the best score; slots 2 and 3 share a time, slots 0 and 2 a score.
        players(new int[] {300, 0, 200, 200}, new int[] {5, 50, 5, 7});
        GameHarness.call("sortSlots");
        assertArrayEquals("by time", new int[] {2, 3, 0, 1}, Arrays.copyOf(GameScreen.timeRanking, 4));
        assertArrayEquals("by score", new int[] {3, 0, 2, 1}, Arrays.copyOf(GameScreen.scoreRanking, 4));
        assertArrayEquals("slots past the player count stay in place", new int[] {4, 5, 6, 7},
                Arrays.copyOfRange(GameScreen.timeRanking, 4, 8));

        // A player without a result in the first slot goes last in both rankings too.
        players(new int[] {0, 400, 300}, new int[] {90, 1, 2});
        GameHarness.call("sortSlots");
        assertArrayEquals(new int[] {2, 1, 0}, Arrays.copyOf(GameScreen.timeRanking, 3));
        assertArrayEquals(new int[] {2, 1, 0}, Arrays.copyOf(GameScreen.scoreRanking, 3));
    }

    @Test
    public void computeOrderAddsThePlacePointsOfBothRankingsAndKeepsTiesInSlotOrder() {
        // By time 2, 3, 0, 1 and by score 3, 0, 2, 1: slot 0 gets 5 + 6, slot 1 nothing, slot 2
        // 10 + 5, slot 3 6 + 10.
        players(new int[] {300, 0, 200, 200}, new int[] {5, 50, 5, 7});
        GameHarness.call("sortSlots");
        assertArrayEquals(new int[] {3, 2, 0, 1}, (int[]) GameHarness.call("computeOrder"));
        assertEquals(1, GameHarness.call("findIndex", 3, true));
        assertEquals(0, GameHarness.call("findIndex", 3, false));

        // 10 + 6 each for slots 0 and 1: the tie keeps slot order; slot 2 has no result.
        players(new int[] {100, 200, 0}, new int[] {1, 9, 0});
        GameHarness.call("sortSlots");
        assertArrayEquals(new int[] {0, 1, 2}, (int[]) GameHarness.call("computeOrder"));
    }

    @Test
    public void rowOffsetHidesGroupZerosFirstTwoStagesAndTheFirstOfLateFourStageGroups() {
        int[] saved = GameScreen.levelData;
        int savedCount = GameScreen.playerCount, savedLevel = GameScreen.selectedLevel;
        try {
            GameScreen.levelData = new int[12 * 28];
            for (int g = 0; g < 12; g++) {
                GameScreen.levelData[g * 28 + 2] = g == 9 || g == 5 ? 4 : 3;
            }
            int[][] cases = {
                // players, group, hidden stages
                {2, 0, 2}, {8, 0, 2}, {2, 9, 1}, {2, 10, 0}, {2, 5, 0}, {0, 0, 0}, {1, 0, 0}, {1, 9, 0},
            };
            for (int[] c : cases) {
                GameScreen.playerCount = c[0];
                GameScreen.selectedLevel = c[1];
                assertEquals(c[0] + " players, group " + c[1], c[2], GameHarness.call("rowOffset"));
            }
        } finally {
            GameScreen.levelData = saved;
            GameScreen.playerCount = savedCount;
            GameScreen.selectedLevel = savedLevel;
        }
    }

    @Test
    public void aTurnRecordedFromAHeldKeyReplaysThatKeyFromItsFirstFrame() {
        GameHarness.call("initReplay");
        for (byte input : new byte[] {4, 4, 0}) {
            GameHarness.call("recordInput", input);
        }
        GameHarness.call("appendGhostRecord", 0);
        byte[] replay = new byte[4];
        for (int frame = 0; frame < 4; frame++) {
            replay[frame] = (Byte) GameHarness.call("nextGhostInput", 0);
        }
        assertArrayEquals(new byte[] {4, 4, 0, -1}, replay);
    }

    // ---- helpers

    /** Sets up results (playerResults slot 5, 0 = none) and scores (scoreStates totals) of n players. */
    private static void players(int[] times, int[] scores) {
        GameScreen.levelPlayerCount = times.length;
        GameScreen.playerResults = new int[6 * 8];
        GameScreen.timeRanking = new int[8];
        GameScreen.scoreRanking = new int[8];
        GameScreen.scoreStates = new GameScreen.AnimDef[8];
        for (int i = 0; i < 8; i++) {
            GameScreen.scoreStates[i] = new GameScreen.AnimDef();
        }
        for (int i = 0; i < times.length; i++) {
            GameScreen.playerResults[6 * i + 5] = times[i];
            GameScreen.scoreStates[i].total = scores[i];
        }
    }

    private static int positionPoints(int place, int result) {
        return (Integer) GameHarness.call("positionPoints", place, result);
    }
}
