/*
 * Enters group 1 stage 0 and checks its built-in ghost before and during play. The goal
 * targetValue must equal the time stored in ghostData plus levelData[28 + 7], field 7 of group 1's
 * 28-int block. Once play starts, the ghost in actor 0 must move right on its own while the player
 * in actor 1 stays put with no key pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The built-in ghost: group 1 stage 0 is mode 0 and has one (levelData +6). */
public class SinglePlayerGhostTest {
    @Test
    public void theGhostOfTheReplayBlockRacesAlongsideThePlayer() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.toGroupOneStage();

        assertEquals("the ghost takes actor 0 and the player actor 1", 1, gi("playerIndex"));
        byte[] ghost = (byte[]) GameHarness.get("ghostData");
        // Reads bytes 114 to 117 as a big-endian int; & 0xff stops sign extension, so bytes 0, 0,
        // 19, 136 give 5000.
        int recorded = (ghost[114] & 0xff) << 24 | (ghost[115] & 0xff) << 16 | (ghost[116] & 0xff) << 8 | ghost[117] & 0xff;
        int[] levelData = (int[]) GameHarness.get("levelData");
        assertEquals("the goal is the ghost's recorded time plus the stage's offset", recorded + levelData[28 + 7], gi("targetValue"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the tour", () -> gi("gameStage") == 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", () -> gi("gameStage") == 5);

        GameScreen.Actor[] actors = (GameScreen.Actor[]) GameHarness.get("actors");
        int ghostX = actors[0].posX;
        int playerX = actors[1].posX;
        // posX has 10 fraction bits, so 3 * 1024 is three columns.
        GameHarness.waitFor("the ghost runs on its recorded input", () -> actors[0].posX > ghostX + 3 * 1024);
        assertTrue(actors[0].velX > 0 && actors[0].facingRight);
        assertEquals("the player, given no key, stays", playerX, actors[1].posX);
    }

    private static int gi(String name) {
        return (Integer) GameHarness.get(name);
    }
}
