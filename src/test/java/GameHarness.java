import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts MainMidlet in MicroEmulator without a window, as org.microemu.app.Headless does, and
 * drives the game's canvas with key events. Surefire runs each test class in a JVM of its own,
 * because the game's state is static.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The animation row of an actor standing at a stage's start. */
    static final int START_ROW = 86;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the sound prompt that every start opens with. */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "208", "208", "--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        waitFor("the sound prompt", () -> MainMidlet.canvas != null && GameScreen.onIntroPage && GameScreen.inDialog);
        // The emulator's first showNotify drops the keys queued before it: wait until it has come.
        waitFor("the canvas shown", () -> MainMidlet.canvas.isShown());
        pause(200);
    }

    /**
     * Answers the prompt with OK, skips the intro with FIRE and waits for the main menu. The
     * emulator's first showNotify may come late: it drops the keys queued before it, so OK is
     * pressed again while the prompt stays, and it ends the intro itself (it presses the accept key
     * during the intro), so the intro is skipped only if it is still running.
     */
    static void toMainMenu() {
        for (int tries = 0; tries < 10 && GameScreen.inDialog; tries++) {
            press(FIRE);
            for (int wait = 0; wait < 20 && GameScreen.inDialog; wait++) {
                pause(100);
            }
        }
        waitFor("the intro", () -> !GameScreen.inDialog && (!GameScreen.onIntroPage || (Boolean) get("introReady")));
        if (GameScreen.onIntroPage) {
            press(FIRE);
        }
        waitFor("the main menu", () -> !GameScreen.onIntroPage && node() == 0);
    }

    /**
     * From the main menu: marks group 0's first stage done so group 1 opens, goes through the
     * character page and the level map to group 1's first stage (mode 0, with the built-in
     * ghost) and waits until its intro text takes keys.
     */
    static void toGroupOneStage() {
        GameScreen.options[9] = 1;
        toStageRow(1);
        press(FIRE);
        waitFor("the stage text", () -> GameScreen.gameStage == 2 && (Integer) get("accumTime") >= (Integer) get("deadlineTick"));
    }

    /** From the main menu: single player, the character page and the map, to a group's stage row. */
    static void toStageRow(int group) {
        press(FIRE);
        waitFor("the character page", () -> node() == 5);
        press(FIRE);
        waitFor("the map", () -> (Boolean) get("soloMapShown"));
        for (int g = 0; g < group; g++) {
            press(RIGHT);
        }
        waitFor("group " + group, () -> (Integer) get("selectedLevel") == group);
        press(FIRE);
        waitFor("the stage row", () -> (Integer) get("transitionPhase") == 2);
    }

    /** From the main menu to a stage of a group, until the stage has begun. */
    static void startStage(int group, int stage) {
        toStageRow(group);
        for (int s = 0; s < stage; s++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the stage", () -> (Boolean) get("inLevel"));
    }

    /** Pages through a stage's opening messages with FIRE until the stage is in play (state 5). */
    static void toPlay() {
        for (int i = 0; i < 40 && GameScreen.gameStage != 5; i++) {
            press(FIRE);
            pause(200);
        }
        assertEquals("in play", 5, GameScreen.gameStage);
    }

    /**
     * Waits until the actor stands in its first row, then starts a run to the right: a key that
     * comes before (while the stage's music starts, on a slow host) is not taken.
     */
    static void runRight() {
        waitFor("the actor standing", () -> GameScreen.stateRows[GameScreen.playerIndex] == START_ROW);
        press(RIGHT);
    }

    /** The menu node on top of the open-node stack. */
    static int node() {
        return GameScreen.menuStack[GameScreen.menuDepth];
    }

    static void press(int keyCode) {
        MainMidlet.canvas.keyPressed(keyCode);
        pause(120);
        MainMidlet.canvas.keyReleased(keyCode);
        pause(120);
    }

    /** The colour of a pixel of the emulator's screen. */
    static int pixel(int x, int y) {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return screen.getRGB(x, y) & 0xffffff;
    }

    static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the static GameScreen method of that name whose parameters take the arguments. */
    static Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && takes(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw new AssertionError(name, e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state still being built by the game thread
            }
            pause(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
