/*
 * Holds the shared static state of a game canvas and the helpers that use it. It draws timed
 * particle effects and fireworks rockets, picks music per course, formats times and record text,
 * and lays out menu rows with sliding text. It also records and replays race inputs.
 * saveRacerState writes a racer's starting state at the head of replayBuffer, and recordInput then
 * appends run-length encoded inputs after it. loadGhost, loadGhostStates and nextGhostInput read
 * such blocks back and feed a ghost one input per frame. Every helper works on the static fields
 * directly, so the init methods must run before the matching update, draw or record calls, and the
 * free methods null those arrays again.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Nearly all state is static, so every helper here reads and writes the same fields without
 * passing them around.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] imagePixels;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * PNG chunk type tags, kept as bytes so they can be compared against raw chunk headers.
     */
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static byte[] data = new byte[12611];
    public static int lineHeight;
    public static int elapsedMillis;
    public static int randomSeed;
    private static boolean initialized = false;
    /**
     * Time base for menu slide animations; slideElapsed measures against slideStartTime in these
     * units.
     */
    public static int menuTime;
    /**
     * Time base for rockets: launch and burst times are stored in these units and compared against
     * it every update.
     */
    public static int frameTime;
    public static int checkpoint;
    public static boolean arrowFlag;
    public static int score;
    public static boolean soundFlag;
    public static int health;
    public static int lapCount;
    public static int bestLap;
    /**
     * Indices 5 + courseIndex hold that course's chosen tune, always cycled within 0..2 by
     * playMusic.
     */
    public static byte[] settings;
    /**
     * Ghost blocks use three consecutive entries each, starting at 46, passed as the three leading
     * arguments to readByteBlock.
     */
    public static int[] resourceOffsets;
    public static boolean flipped;
    public static byte menuIndex;
    public static boolean started;
    public static DataInputStream inputStream;
    public static boolean running = true;
    public static long lastTickTime = 0L;
    /**
     * Indexed text table; recordText uses entries 193 to 195 as templates whose placeholder 1
     * receives the value.
     */
    public static String[] labels = new String[204];
    public static int[] itemCounts = new int[20];
    public static boolean[] stateFlags = new boolean[80];
    public static boolean[] unlocked = new boolean[20];
    public static Graphics graphics;
    public static DataInputStream resourceStream;
    public static boolean saving;
    public static int countdown;
    public static int raceTime;
    public static int lapTime;
    public static int lapStartTime;
    public static int finishTime;
    public static int playerPlace;
    public static int playerLap;
    public static int totalLaps;
    public static int totalRacers;
    public static int trackLength;
    public static int scrollX;
    public static int scrollY;
    public static int zoom;
    public static int currentRacer;
    public static int racerCount;
    // Effect slots: type and layer flags, position, remaining time and frame
    public static int[] effectFlags;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectTime;
    public static int[] effectFrame;
    // Rocket slots: horizontal offset, drift, launch time and burst time (-1 marks a free slot)
    public static int[] rocketOffset;
    public static int[] rocketDrift;
    public static int[] rocketStart;
    public static int[] rocketEnd;
    /**
     * -1 whenever no track is loaded, as set by clearMusicTrack and unloadMusicTrack.
     */
    public static int musicTrack;
    public static int slideStartTime;
    public static int slideDirection;
    public static boolean leftArrowVisible;
    public static boolean rightArrowVisible;
    // Replay recording buffer and its write/read position
    public static byte[] replayBuffer;
    public static int replayPosition;
    // Per ghost: data length at [n * 2], read position at [n * 2 + 1]
    public static int[] ghostPointers;
    public static byte[] ghostData;
    public static byte lastInput;
    public static int inputRunLength;
    // Per ghost: frames played at [n * 2], frames covered by the read runs at [n * 2 + 1]
    public static int[] ghostFrames;
    public static byte[] ghostInputs;
    public static int ghostTimeOffset;
    /**
     * Modes 4 and 5 share music track 1; every other mode uses a track derived from courseIndex.
     */
    public static int gameMode;
    public static int recordType;
    public static int recordValue;
    /**
     * Set by updateRockets to one of three colours when a rocket bursts, together with flashTime.
     */
    public static int flashColor;
    public static int flashTime;
    public static int courseIndex;
    // 28 values per course
    public static int[] courseTable;
    public static Racer[] racers;
    public static int[] racerProgress;
    public static int[] racerLaps;
    /**
     * World-space camera origin; drawEffects subtracts it and scales by 24/1024 to get screen
     * pixels.
     */
    public static int cameraX;
    public static int cameraY;
    public static int raceClock;
    /**
     * drawEffects uses bit 7 of this counter, so animated frames alternate every 128 ticks.
     */
    public static int tickCount;
    public static int currentCourse;
    /**
     * Every lookup masks its index with 0x1ff, so only entries 0..511 are read.
     */
    public static short[] sineTable;

    // Draws the effects whose 0x20000 flag matches the given layer.
    private static void drawEffects(int layer) {
        // All 40 slots are scanned every call; a slot is drawn only when its 0x20000 bit equals
        // layer, so callers pass 0 or 0x20000.
        for (int i = 0; i < 40; i++) {
            int flags;
            if (((flags = effectFlags[i]) & 0x20000) == layer) {
                int x = effectX[i];
                int y = effectY[i];
                int time = effectTime[i];
                // Positions without the 0x10000 flag are in world space
                if ((flags & 0x10000) == 0) {
                    // World to screen: an offset of 1024 world units becomes 1024 * 24 >> 10 = 24
                    // pixels.
                    x = (x - cameraX) * 24 >> 10;
                    y = (y - cameraY) * 24 >> 10;
                }
                switch (flags & 0xff) {
                    case 1:
                        {
                            // effectTime counts down, so age counts up from 0; this type lasts 400
                            // units.
                            int age = 400 - time;
                            for (int n = 0; n < 4; n++) {
                                // Quadratic rise: rise = age * age / 36, e.g. age 120 gives 400,
                                // which is later divided by 200 into pixels.
                                int rise = lerp(0, age, age, 36);
                                // The hash seeds depend only on the particle and slot index, so
                                // each particle keeps the same direction from frame to frame.
                                int dx = hash(n * 533 + i * 2342 + 5332) % 36 - 18;
                                int dy = -(hash(n * 745 + i * 2341 + 3453) % 36);
                                int px = x + lerp(0, dx, age, 400);
                                int py = y
                                        + lerp(0, dy * 200 + rise, age, 400 + hash(n * 232 + 422) % 200 - 100) / 200;
                                // Sprite 164 is shown for the first half of the life and 163 from
                                // age 200 on, since age * 2 / 400 becomes 1 there.
                                drawFrame(164 - age * 2 / 400, px, py, 3, 0);
                            }
                            break;
                        }
                    case 2:
                        // Frame 0 shows a fixed sprite; any other value alternates 280 and 281,
                        // and odd and even slots pass different final arguments.
                        if (effectFrame[i] == 0) {
                            drawFrame(279, x, y, 33, 0);
                            break;
                        }
                        drawFrame(280 + (tickCount >> 7 & 1), x, y, 33, (i & 1) == 1 ? 0 : 4);
                        break;
                    case 3:
                        {
                            // Type 3 lives 1800 units and draws 15 particles with fixed hashed
                            // base and swing velocities.
                            int age = 1800 - time;
                            for (int n = 0; n < 15; n++) {
                                int baseX = (hash(n * 2342 + 241) & 0x1fff) - 4095;
                                int baseY = (hash(n * 6543 + 645) & 0x1fff) - 4095;
                                int swingX = (hash(n * 7653 + 4654) & 0x1fff) - 4095;
                                int swingY = (hash(n * 2343 + 8753) & 0x1fff) - 4095;
                                // The swing part is scaled by a sineTable entry that advances with
                                // age / 16, so each particle's velocity varies over its life.
                                int velX = baseX + (swingX * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                int velY = baseY + (swingY * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                int px = x + ((velX * age >> 15) * 31 >> 8);
                                // The -614 * age * age term bends the path upward over time, and
                                // the final * 31 >> 8 scales the offset down to about an eighth.
                                int py = y + ((velY * age + (-614 * age * age >> 8) >> 15) * 31 >> 8);
                                int frame;
                                // The frame climbs 0, 1, 2 and then mirrors back through 1 and 0;
                                // e.g. with a zero hash offset, age 900 gives 2 and age 1440 gives
                                // 4, mirrored to 0.
                                if ((frame = (age - (hash(n) & 0x3ff)) * 5 / 1800) > 2) {
                                    frame = 4 - frame;
                                }
                                // A large hashed delay makes the value negative early in life, so
                                // it is held at frame 0.
                                if (frame < 0) {
                                    frame = 0;
                                }
                                drawFrame(165 + frame, px, py, 3, 0);
                            }
                            break;
                        }
                    case 4:
                        {
                            int age = 1400 - time;
                            // The particle count shrinks from 15 to 0 over the 1400-unit life; at
                            // age 700 it is 15 - 7 = 8.
                            for (int n = 0; n < 15 - age * 15 / 1400; n++) {
                                int jitter = hash(n * 523 + 234) % 46 - 23;
                                int swingX = (hash(n * 7653 + 4654) & 0x7ff) - 1023;
                                int swingY = (hash(n * 2343 + 8753) & 0x7ff) - 1023;
                                int velX = swingX * sineTable[(age >> 4) + 127 & 0x1ff] >> 11;
                                int velY = swingY * sineTable[(age >> 4) + 127 & 0x1ff] >> 11;
                                int px = x + (velX * age >> 15) + jitter;
                                int py = y + (velY * age + (300 * age * age >> 8) >> 15);
                                // Colour 0 is black; each particle is a 2x2 square rather than a
                                // sprite.
                                graphics.setColor(0);
                                graphics.fillRect(px, py, 2, 2);
                            }
                            break;
                        }
                    case 5:
                        {
                            // Type 5 is the rocket burst added by updateRockets; it lives 3400
                            // units with 25 particles.
                            int age = 3400 - time;
                            for (int n = 0; n < 25; n++) {
                                // Each particle disappears after its own hashed cutoff above age
                                // 2550, so the burst thins out over time.
                                if (age <= 2550 + (hash(n * 3787 + 671) >> 1) % 850) {
                                    int baseX = (hash(n * 2342 + 241) & 0x1fff) - 4095;
                                    // The extra -4000 pushes every particle's base vertical
                                    // velocity upward, so the burst opens upward before the 293
                                    // term pulls it down.
                                    int baseY = -4000 + (hash(n * 6543 + 645) & 0x1fff) - 4095;
                                    int swingX = (hash(n * 7653 + 4654) & 0x1fff) - 4095;
                                    int swingY = (hash(n * 2343 + 8753) & 0x1fff) - 4095;
                                    int velX = baseX + (swingX * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                    int velY = baseY + (swingY * sineTable[(age >> 4) + 127 & 0x1ff] >> 12);
                                    int px = x + ((velX * age >> 15) * 31 >> 8);
                                    int py = y + ((velY * age + (293 * age >> 8) * age >> 15) * 31 >> 8);
                                    int frame;
                                    if ((frame = (age - (hash(n) & 0x3ff)) * 5 / 3400) > 2) {
                                        frame = 4 - frame;
                                    }
                                    if (frame < 0) {
                                        frame = 0;
                                    }
                                    // The frame order is reversed compared with type 3, so sprites
                                    // run 167, 166, 165 and back.
                                    drawFrame(165 + (2 - frame), px, py, 3, 0);
                                }
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    private static void initRockets() {
        // Eight rocket slots; all four arrays share the slot index.
        rocketOffset = new int[8];
        rocketDrift = new int[8];
        rocketStart = new int[8];
        rocketEnd = new int[8];
        for (int i = 0; i < 8; i++) {
            // -1 in rocketStart marks a free slot; launchRocket and updateRockets test only this
            // array.
            rocketStart[i] = -1;
        }
    }

    // Starts a rocket in the first free slot, if any.
    private static void launchRocket() {
        // When all eight slots are busy the call does nothing.
        for (int i = 0; i < 8; i++) {
            if (rocketStart[i] == -1) {
                // With a non-negative nextRandom the offset is -24..23 and the drift is -9..9.
                rocketOffset[i] = nextRandom() % 48 - 24;
                rocketDrift[i] = nextRandom() % 19 - 9;
                rocketStart[i] = frameTime;
                // Burst time is 3500 to 4499 units after launch, again assuming a non-negative
                // nextRandom.
                rocketEnd[i] = frameTime + 3500 + nextRandom() % 1000;
                return;
            }
        }
    }

    // Moves the rockets; a rocket that reaches its burst time explodes and sets the flash color.
    private static void updateRockets() {
        for (int i = 0; i < 8; i++) {
            if (rocketStart[i] != -1) {
                // The rocket's own speed factor is (16 + 0..7) / 16, hashed from its burst time,
                // so rockets climb at 1 to about 1.44 times the base rate.
                int t = (frameTime - rocketStart[i]) * (16 + (hash(rocketEnd[i]) >> 1 & 7)) >> 4;
                // Parabola that peaks at 4000 when t reaches 4000; e.g. t = 2000 gives 4000 - 2000
                // * 2000 / 4000 = 3000.
                int height = 4000 - (4000 - t) * (4000 - t) / 4000;
                // Horizontal centre 104, plus the launch offset and a drift that grows with the
                // square of the height.
                int px = 104 + (rocketOffset[i] + 24 * rocketDrift[i] * (height * height / 1000) / 100000);
                // Height 3000 with drift 0 gives 208 - 116 + 7 * 3000 * 3000 / 4000000 = 208 - 116
                // + 15 = 107.
                int py = 208 - height * 24 / 620 + (absValue(rocketDrift[i]) + 7) * height * height / 4000000;
                if (frameTime >= rocketEnd[i]) {
                    // 65541 is 0x10005: effect type 5 with the 0x10000 bit set, so the burst
                    // position is already in screen space, and the 0x20000 layer bit is clear.
                    addEffect(65541, px, py, 0);
                    // The slot is freed in the same pass, so a later launchRocket can reuse it at
                    // once.
                    rocketStart[i] = -1;
                    flashTime = frameTime;
                    switch (nextRandom() % 3) {
                        case 0:
                            flashColor = 10027134;
                            break;
                        case 1:
                            flashColor = 37544;
                            break;
                        case 2:
                            flashColor = 1216769;
                            break;
                        default:
                            break;
                    }
                } else {
                    drawFrame(165, px, py, 3, 0);
                }
            }
        }
    }

    /**
     * After this, updateRockets and launchRocket would dereference null until initRockets runs
     * again.
     */
    private static void freeRockets() {
        rocketOffset = null;
        rocketDrift = null;
        rocketStart = null;
        rocketEnd = null;
    }

    private static void clearMusicTrack() {
        musicTrack = -1;
    }

    private static void loadMusicTrack() {
        // Keeps the modes-4-and-5 split in step with playMusic.
        if (gameMode != 4 && gameMode != 5) {
            musicTrack = 2 + courseIndex;
        } else {
            musicTrack = 1;
        }
        loadSound(musicTrack);
    }

    // Plays the music of the current course; cycle selects the next of its three tunes first.
    private static void playMusic(boolean cycle) {
        if (gameMode != 4 && gameMode != 5) {
            int setting = 5 + courseIndex;
            if (cycle) {
                // Each cycle advances the stored choice 0, 1, 2, 0, and the value persists in
                // settings between races.
                settings[setting] = (byte) ((settings[setting] + 1) % 3);
            }
            // Each course owns three tracks; e.g. courseIndex 1 with choice 0 gives 2 + 3 + 2 = 7,
            // and choice 1 gives 5.
            int track = 2 + courseIndex * 3 + (settings[setting] + 2) % 3;
            // The running player is stopped first, so only one tune plays at a time.
            stopPlayer();
            playSoundEffect(track, 200, 0);
            return;
        }
        stopPlayer();
        playSoundEffect(1, 200, 0);
    }

    private static void unloadMusicTrack() {
        // Unloads whatever musicTrack names, then marks that no track is loaded.
        unloadSound(musicTrack);
        musicTrack = -1;
    }

    // Formats milliseconds as m:ss.cc, with a leading sign when signed is set.
    private static String formatTime(int time, boolean signed) {
        // Works on the magnitude and adds the sign at the end; e.g. -65432 with signed gives
        // "-1:05.43".
        int millis = absValue(time);
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        String hundredths;
        // Hundredths and seconds are padded to two digits; minutes are never padded.
        if ((hundredths = new StringBuffer().append(millis / 10 % 100).toString()).length() == 1) {
            hundredths = new StringBuffer("0").append(hundredths).toString();
        }
        String secondsText;
        if ((secondsText = new StringBuffer().append(seconds % 60).toString()).length() == 1) {
            secondsText = new StringBuffer("0").append(secondsText).toString();
        }
        String minutesText = new StringBuffer().append(minutes).toString();
        // With signed set, zero counts as non-negative and prints "+0:00.00".
        return new StringBuffer().append(signed ? time < 0 ? "-" : "+" : "").append(minutesText).append(':')
                .append(secondsText).append('.').append(hundredths).toString();
    }

    private static String recordText() {
        String text = "";
        // Types 0 and 2 show the value as a time and type 1 as a plain number; any other type
        // returns the empty string.
        switch (recordType) {
            case 0:
                text = replacePlaceholder(labels[194], formatTime(recordValue, false), 1);
                break;
            case 1:
                text = replacePlaceholder(labels[195], new StringBuffer().append(recordValue).toString(), 1);
                break;
            case 2:
                text = replacePlaceholder(labels[193], formatTime(recordValue, false), 1);
                break;
            default:
                break;
        }
        return text;
    }

    // x where the segment (x1, y1)-(x2, y2) crosses the line at y, or 0 if it does not cross it.
    private static int crossingX(int y, int x1, int y1, int x2, int y2) {
        // The half-open test counts an endpoint lying exactly on y as being on the lower side, so
        // a vertex shared by two segments is crossed once. It also guarantees y1 != y2 before the
        // division.
        if (y1 < y && y2 < y || y1 >= y && y2 >= y) {
            return 0;
        }
        // Example: segment (0,0)-(10,10) at y = 5 gives 0 + 5 * 10 / 10 = 5.
        return x1 + (y - y1) * (x2 - x1) / (y2 - y1);
    }

    // y where the segment (x1, y1)-(x2, y2) crosses the line at x, or 0 if it does not cross it.
    private static int crossingY(int x, int x1, int y1, int x2, int y2) {
        // Same half-open rule on the x axis, which also keeps x1 != x2 before dividing.
        if (x1 < x && x2 < x || x1 >= x && x2 >= x) {
            return 0;
        }
        return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
    }

    /**
     * First place (place 0) earns 10, then place 1 earns 6 down to place 6 earning 1; an
     * unfinished racer earns 0.
     */
    private static int positionPoints(int place, int finished) {
        if (finished == 0) {
            return 0;
        }
        if (place == 0) {
            return 10;
        }
        return 7 - place;
    }

    private static int drawTitleBar(String text) {
        // The bar spans the full 208-pixel width; the outline rectangle sits one pixel outside it
        // on every side.
        int height = fontHeight(0) + 2;
        graphics.setColor(2758677);
        graphics.drawRect(-1, -1, 209, height + 1);
        graphics.setColor(16728334);
        graphics.fillRect(0, 0, 208, height);
        graphics.setColor(9510656);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 104.
        drawOutlinedString(0, text, 104, 1, 17);
        // Matches titleBarHeight, so layouts can reserve the bar's space without drawing it.
        return height + 1;
    }

    private static int titleBarHeight() {
        return fontHeight(0) + 2 + 1;
    }

    private static void drawArrows(int y, int centerX, int halfWidth) {
        halfWidth += 0;
        // Arrows are drawn only when arrowFlag is set, each one only if setArrows enabled its
        // side, 4 pixels inside the row edges.
        if (arrowFlag) {
            if (leftArrowVisible) {
                drawFrame(148, centerX - halfWidth + 4, y, 6, 4);
            }
            if (rightArrowVisible) {
                drawFrame(148, centerX + halfWidth - 4, y, 10, 0);
            }
        }
    }

    private static void setArrows(boolean left, boolean right) {
        leftArrowVisible = left;
        rightArrowVisible = right;
    }

    // Draws one menu row at the given top; with arrows set the text slides in from the side.
    private static int drawMenuItem(int top, String text, boolean selected, boolean enabled, boolean arrows) {
        int height;
        // Rows are at least 12 pixels tall even with a small font; menuItemHeight repeats this
        // rule for layout.
        if ((height = fontHeight(0) + 2) < 12) {
            height = 12;
        }
        // Selected, enabled and disabled rows use different fill colours; the one-pixel outline
        // only differs for the selected row.
        if (!selected) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(2758677);
        }
        graphics.drawRect(-1, top - 1, 209, height + 1);
        if (!selected) {
            if (enabled) {
                graphics.setColor(2758677);
            } else {
                graphics.setColor(7430492);
            }
        } else {
            graphics.setColor(16728334);
        }
        graphics.fillRect(0, top, 208, height);
        if (arrows) {
            drawArrows(top + (height >> 1), 104, 104);
        }
        if (text != null) {
            int offset = 0;
            if (arrows) {
                int slide;
                // Slide progress is elapsed * 208 / 256, capped at 208; e.g. 128 units of menuTime
                // give 104, leaving offset 104.
                int width = (slide = slideElapsed() * 208 >> 8) < 208 ? slide : 208;
                int clamped = 0;
                if (width >= 0) {
                    clamped = width;
                }
                // The text starts a full row width (208) off centre and reaches centre after 256
                // units of menuTime.
                offset = 208 - clamped;
            }
            graphics.setColor(16777215);
            // A negative direction starts the text at -104 and moves it right; any other direction
            // brings it in from the right.
            drawOutlinedString(0, text, getSlideDirection() < 0 ? 104 - offset : 104 + offset, top + 1, 17);
        }
        return height + 1;
    }

    private static void setSlideStart(int time) {
        slideStartTime = time;
    }

    private static void setSlideDirection(int direction) {
        slideDirection = direction;
    }

    private static int slideElapsed() {
        int elapsed = 0;
        // A slide start later than menuTime counts as zero elapsed, so the text stays fully off
        // centre.
        if (menuTime - slideStartTime >= 0) {
            elapsed = menuTime - slideStartTime;
        }
        return elapsed;
    }

    private static int getSlideDirection() {
        return slideDirection;
    }

    private static int menuItemHeight() {
        int height;
        if ((height = fontHeight(0) + 2) < 12) {
            height = 12;
        }
        return height + 1;
    }

    private static int buttonSprite(int course, int index, boolean active) {
        // Course 0 has one shared pair (127/128) for indices 0 and 1, and pairs from 131 for the
        // rest; the active sprite is always one above the inactive one.
        if (course == 0) {
            if (index < 2) {
                if (active) {
                    return 128;
                }
                return 127;
            }
            if (active) {
                return 132 + (index - 2) * 2;
            }
            return 131 + (index - 2) * 2;
        }
        // Courses whose table value at offset 2 is 4 use pairs from 129, other courses from 131;
        // e.g. index 1 active gives 132 or 134.
        if (courseTable[course * 28 + 2] == 4) {
            if (active) {
                return 130 + index * 2;
            }
            return 129 + index * 2;
        }
        if (active) {
            return 132 + index * 2;
        }
        return 131 + index * 2;
    }

    private static int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    private static int min(int first, int second) {
        if (second < first) {
            return second;
        }
        return first;
    }

    // Interpolates from start to end by step out of total.
    private static int lerp(int start, int end, int step, int total) {
        // Integer blend with truncation; e.g. lerp(0, 100, 1, 4) = 25. Total must not be zero.
        return ((total - step) * start + step * end) / total;
    }

    private static void initReplay() {
        // Unused bytes are kept at -1 here and when the buffer grows.
        replayBuffer = new byte[2048];
        replayPosition = 0;
        for (int i = 0; i < 2048; i++) {
            replayBuffer[i] = -1;
        }
        // Two ints per ghost and ten ghost slots: ghostPointers and ghostFrames hold 20 entries,
        // ghostInputs 10.
        ghostPointers = new int[20];
        ghostData = null;
        lastInput = 0;
        inputRunLength = 0;
        ghostFrames = new int[20];
        ghostInputs = new byte[10];
    }

    private static void freeReplay() {
        replayBuffer = null;
        ghostPointers = null;
        ghostData = null;
        ghostFrames = null;
        ghostInputs = null;
    }

    private static void resetReplay() {
        // Reuses the existing arrays; ghostPointers, ghostFrames and the buffer size are left as
        // they are.
        replayPosition = 0;
        for (int i = 0; i < 2048; i++) {
            replayBuffer[i] = -1;
        }
        ghostData = null;
        lastInput = 0;
        inputRunLength = 0;
    }

    // Grows the replay buffer by 2048 bytes when count more bytes would not fit.
    private static void ensureReplayCapacity(int count) {
        // A single 2048-byte step covers any count up to 2048; recordInput asks for 5.
        if (replayPosition + count > replayBuffer.length) {
            byte[] old = new byte[replayBuffer.length];
            for (int i = 0; i < replayBuffer.length; i++) {
                old[i] = replayBuffer[i];
            }
            replayBuffer = null;
            replayBuffer = new byte[old.length + 2048];
            // Old bytes are kept in place and the new tail is filled with -1 to match initReplay.
            for (int i = 0; i < replayBuffer.length; i++) {
                if (i < old.length) {
                    replayBuffer[i] = old[i];
                } else {
                    replayBuffer[i] = -1;
                }
            }
            return;
        }
    }

    private static void writeInt(int value) {
        // Big-endian with no bounds check; callers must make room first, e.g. through
        // ensureReplayCapacity.
        replayBuffer[replayPosition++] = (byte) (value >> 24 & 0xff);
        replayBuffer[replayPosition++] = (byte) (value >> 16 & 0xff);
        replayBuffer[replayPosition++] = (byte) (value >> 8 & 0xff);
        replayBuffer[replayPosition++] = (byte) (value & 0xff);
    }

    private static int readInt() {
        // Inverse of writeInt; bytes 01 02 03 04 give 0x01020304.
        int value = (replayBuffer[replayPosition] & 0xff) << 24 | (replayBuffer[replayPosition + 1] & 0xff) << 16
                | (replayBuffer[replayPosition + 2] & 0xff) << 8 | replayBuffer[replayPosition + 3] & 0xff;
        replayPosition += 4;
        return value;
    }

    // Writes the current racer's starting state at the head of the replay buffer.
    private static void saveRacerState() {
        // The whole buffer is wiped, so any recording already in it is lost.
        for (int i = 0; i < replayBuffer.length; i++) {
            replayBuffer[i] = -1;
        }
        replayPosition = 0;
        // Header layout: 28 ints (112 bytes), two flag bytes at 112 and 113, then an int at
        // 114..117; the input runs start at byte 118.
        writeInt(raceClock);
        writeInt(racers[currentRacer].segment);
        writeInt(racerProgress[currentRacer]);
        writeInt(racerLaps[currentRacer]);
        writeInt(racers[currentRacer].x);
        writeInt(racers[currentRacer].y);
        writeInt(racers[currentRacer].velocityX);
        writeInt(racers[currentRacer].velocityY);
        writeInt(racers[currentRacer].angle);
        writeInt(racers[currentRacer].speed);
        writeInt(racers[currentRacer].steer);
        writeInt(racers[currentRacer].throttle);
        writeInt(racers[currentRacer].boostTime);
        writeInt(racers[currentRacer].lap);
        writeInt(racers[currentRacer].nextCheckpoint);
        writeInt(racers[currentRacer].lapStartTime);
        writeInt(racers[currentRacer].bestLapTime);
        writeInt(racers[currentRacer].spinTime);
        writeInt(racers[currentRacer].crashTime);
        writeInt(racers[currentRacer].jumpHeight);
        writeInt(racers[currentRacer].jumpVelocity);
        writeInt(racers[currentRacer].driftAngle);
        writeInt(racers[currentRacer].driftTime);
        writeInt(racers[currentRacer].bumpX);
        writeInt(racers[currentRacer].bumpY);
        writeInt(racers[currentRacer].bumpTime);
        writeInt(racers[currentRacer].finishTime);
        writeInt(racers[currentRacer].place);
        replayBuffer[replayPosition++] = (byte) (racers[currentRacer].onTrack ? 1 : 0);
        replayBuffer[replayPosition++] = (byte) (racers[currentRacer].finished ? 1 : 0);
        // This trailing int occupies bytes 114..117, the same bytes loadGhost reads as a built-in
        // ghost's recorded time.
        writeInt(0);
        // Starts a fresh run, so the first recordInput call begins counting from input 0.
        lastInput = 0;
        inputRunLength = 0;
    }

    // Reads the current racer's starting state back from the head of the replay buffer.
    private static void loadRacerState() {
        // Reads the fields in exactly the order saveRacerState writes them; any change to one
        // method must be mirrored in the other.
        replayPosition = 0;
        raceClock = readInt();
        racers[currentRacer].segment = readInt();
        racerProgress[currentRacer] = readInt();
        racerLaps[currentRacer] = readInt();
        racers[currentRacer].x = readInt();
        racers[currentRacer].y = readInt();
        // The previous position is set to the loaded one, so the racer does not appear to have
        // moved from a stale spot.
        racers[currentRacer].lastX = racers[currentRacer].x;
        racers[currentRacer].lastY = racers[currentRacer].y;
        racers[currentRacer].velocityX = readInt();
        racers[currentRacer].velocityY = readInt();
        racers[currentRacer].angle = readInt();
        racers[currentRacer].speed = readInt();
        racers[currentRacer].steer = readInt();
        racers[currentRacer].throttle = readInt();
        racers[currentRacer].boostTime = readInt();
        racers[currentRacer].lap = readInt();
        racers[currentRacer].nextCheckpoint = readInt();
        racers[currentRacer].lapStartTime = readInt();
        racers[currentRacer].bestLapTime = readInt();
        racers[currentRacer].spinTime = readInt();
        racers[currentRacer].crashTime = readInt();
        racers[currentRacer].jumpHeight = readInt();
        racers[currentRacer].jumpVelocity = readInt();
        racers[currentRacer].driftAngle = readInt();
        racers[currentRacer].driftTime = readInt();
        racers[currentRacer].bumpX = readInt();
        racers[currentRacer].bumpY = readInt();
        racers[currentRacer].bumpTime = readInt();
        racers[currentRacer].finishTime = readInt();
        racers[currentRacer].place = readInt();
        Racer racer = racers[currentRacer];
        boolean onTrack = false;
        if (replayBuffer[replayPosition++] == 1) {
            onTrack = true;
        }
        racer.onTrack = onTrack;
        Racer other = racers[currentRacer];
        boolean finished = false;
        if (replayBuffer[replayPosition++] == 1) {
            finished = true;
        }
        other.finished = finished;
        // Skips the trailing int at bytes 114..117, leaving replayPosition at 118, the first input
        // run.
        readInt();
        // Zero played and zero covered frames make the next nextGhostInput call read this ghost's
        // first run.
        ghostFrames[currentRacer * 2] = 0;
        ghostFrames[currentRacer * 2 + 1] = 0;
        ghostInputs[currentRacer] = 0;
        lastInput = 0;
        inputRunLength = 0;
    }

    private static void loadGhostStates() {
        // Leaves currentRacer at the last racer. The ghost blocks must already be described in
        // ghostData and ghostPointers.
        for (int racer = 0; racer < racerCount; racer++) {
            currentRacer = racer;
            for (int i = 0; i < ghostPointers[racer * 2]; i++) {
                // Copies the ghost's block into replayBuffer so loadRacerState can parse its
                // header with readInt; replayBuffer must be at least as long as the block.
                replayBuffer[i] = ghostData[ghostOffset(racer) + i];
            }
            loadRacerState();
            // The read pointer is an absolute index into ghostData, just past this block's
            // 118-byte header.
            ghostPointers[racer * 2 + 1] = ghostOffset(racer) + replayPosition;
        }
    }

    // Loads the built-in ghost of the current course, if it has one.
    private static void loadGhost() {
        int ghost;
        // A course value of -1 at offset 6 means the course has no built-in ghost.
        if ((ghost = courseTable[currentCourse * 28 + 6]) != -1) {
            replayBuffer = null;
            replayBuffer = readByteBlock(resourceOffsets[46 + ghost * 3], resourceOffsets[46 + (ghost * 3 + 1)],
                    resourceOffsets[46 + (ghost * 3 + 2)], (byte[]) null);
            ghostTimeOffset = courseTable[currentCourse * 28 + 7];
            // Bytes 114..117 of the loaded block hold its recorded time, shifted by the course's
            // offset at table position 7.
            recordValue = (replayBuffer[114] & 0xff) << 24 | (replayBuffer[115] & 0xff) << 16
                    | (replayBuffer[116] & 0xff) << 8 | replayBuffer[117] & 0xff;
            recordValue += ghostTimeOffset;
            // The write position is parked at the end of the loaded data.
            replayPosition = replayBuffer.length;
            resetSlot(0);
            // The count is raised before loadGhostStates so its loop includes the new ghost.
            racerCount++;
            loadGhostStates();
            beginLevel(0);
        }
    }

    // Run-length encodes the inputs: a run is stored as its length followed by the input byte.
    private static void recordInput(byte input) {
        // A changed input flushes the finished run as 5 bytes: a 4-byte length and the input byte.
        // The newest run stays in lastInput and inputRunLength until a later change flushes it.
        if (input != lastInput) {
            ensureReplayCapacity(5);
            writeInt(inputRunLength);
            replayBuffer[replayPosition++] = lastInput;
            inputRunLength = 1;
            lastInput = input;
            return;
        }
        // Example: last input 3 with run 2; input 3 makes the run 3, then input 7 writes 3
        // followed by byte 3 and starts a run of 1 for 7.
        inputRunLength++;
    }

    // Returns the ghost's input for the next frame, or -1 once its recording has ended.
    private static byte nextGhostInput(int racer) {
        int pointer = racer * 2 + 1;
        // A new run is read only when the frames played catch up with the frames covered so far.
        if (ghostFrames[racer * 2] == ghostFrames[racer * 2 + 1]) {
            // The block ends at its start offset plus its length; past that point the ghost keeps
            // returning -1.
            if (ghostPointers[pointer] >= ghostPointers[pointer - 1] + ghostOffset(racer)) {
                ghostInputs[racer] = -1;
            } else {
                ghostInputs[racer] = ghostData[ghostPointers[pointer] + 4];
                int run = (ghostData[ghostPointers[pointer]] & 0xff) << 24
                        | (ghostData[ghostPointers[pointer] + 1] & 0xff) << 16
                        | (ghostData[ghostPointers[pointer] + 2] & 0xff) << 8
                        | ghostData[ghostPointers[pointer] + 3] & 0xff & 0xff;
                // Example: a run of 3 with input 7 returns 7 on this call and the next two without
                // reading; the fourth call reads the next run.
                ghostPointers[pointer] += 5;
                ghostFrames[racer * 2 + 1] += run;
                // A zero-length run also ends the playback.
                if (run == 0) {
                    ghostInputs[racer] = -1;
                }
            }
        }
        ghostFrames[racer * 2]++;
        return ghostInputs[racer];
    }

    // Start of the given ghost's block in the ghost data.
    private static int ghostOffset(int racer) {
        // Blocks lie back to back; with lengths 200 and 300, ghost 2 starts at 500.
        int offset = 0;
        for (int i = 0; i < racer; i++) {
            offset += ghostPointers[i * 2];
        }
        return offset;
    }
}
