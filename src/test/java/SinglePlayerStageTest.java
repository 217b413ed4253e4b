import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Playing a stage (group 1 stage 0): the actor answers the keys, the camera follows, a
 * jump leaves the ground and lands on it again, and scores at the multiplier of the charge meter;
 * the HUD marks the checkpoints taken. The mode rules and the result are GameModesTest's and GoalRulesTest's.
 */
public class SinglePlayerStageTest {
    @Test
    public void theActorRunsJumpsAndScoresAtTheChargeMultiplierWhileCameraAndHudFollow() {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.toGroupOneStage();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the checkpoint tour", () -> gi("gameStage") == 4);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", () -> gi("gameStage") == 5 && gi("stageTime") > 300);

        int p = gi("playerIndex");
        GameScreen.Actor actor = ((GameScreen.Actor[]) GameHarness.get("actors"))[p];
        int startX = actor.posX, floorY = actor.posY, cameraX = gi("cameraX");
        GameHarness.pause(300);
        assertEquals("no key, no move", startX, actor.posX);
        int openIcon = GameHarness.pixel(4 + 3, 23 + 3);
        assertEquals("checkpoint icons start alike", openIcon, GameHarness.pixel(4 + 4 * 9 + 3, 23 + 3));

        GameHarness.press(GameHarness.RIGHT);
        GameHarness.waitFor("a run on the ground", () -> actor.posX > startX + 2048 && actor.velX > 0);
        assertEquals(floorY, actor.posY);
        GameHarness.waitFor("checkpoint 0", () -> (gi("checkpointMask") & 1) == 0);
        GameHarness.waitFor("its HUD icon taken", () -> GameHarness.pixel(4 + 3, 23 + 3) != openIcon);
        assertEquals("checkpoint 4's icon still open", openIcon, GameHarness.pixel(4 + 4 * 9 + 3, 23 + 3));
        GameHarness.waitFor("the camera following", () -> gi("cameraX") > cameraX + 1024);

        GameScreen.charge = 1020; // just under charge level 1, where the multiplier becomes 2
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor("the jump", () -> actor.posY < floorY - 1024);
        GameHarness.waitFor("the landing on the floor", () -> actor.posY == floorY && actor.velY == 0);
        GameHarness.waitFor("the jump scored", () -> animDef(p).total > 0);
        int points = (gi("charge") - 1020) / 2; // the jump's points go into the meter twice over
        assertTrue("a jump scores", points >= 10);
        assertEquals("charge level 1", 2, animDef(p).multiplier);
        assertEquals("the points at the multiplier", points * 2, animDef(p).total);
    }

    private static int gi(String name) {
        return (Integer) GameHarness.get(name);
    }

    private static GameScreen.AnimDef animDef(int i) {
        return ((GameScreen.AnimDef[]) GameHarness.get("scoreStates"))[i];
    }
}
