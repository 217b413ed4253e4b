/*
 * Runs the camera, the level map, the goal checks and the per-frame drawing of a tile-based game,
 * all held in static fields. loadLevelMap unpacks a run-length tile map and one variant's start,
 * exit, bonus and checkpoints, writes checkpoint marker tiles into the map and records a floor row
 * for each column. tileAt and baseTileAt then answer map lookups for the camera and goal code.
 * Positions are fixed point with 1024 units per tile, and drawing maps them to screen units by
 * multiplying by 24 and shifting right by 10. The camera either eases along a tour of start,
 * checkpoints and exit, or chases a target with capped speed, while checkGoals ends the stage
 * according to gameMode, checkpointMask and raceTime.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// This class extends GameCanvas and implements Runnable.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int bufferPos;
    public static int bufferEnd;
    public static final byte[] IEND_BYTES = "IEND".getBytes();
    public static byte[] pngBuffer = new byte[12611];
    public static int textLineHeight;
    public static int textLineGap;
    public static int displayMode = 0;
    public static int displayScale = 1;
    private static boolean suspended = false;
    public static int redrawCount;
    public static int screenSize = 208;
    public static int gameTime;
    public static boolean cursorVisible;
    public static byte[] rawBytes;
    public static int[] resourceTable;
    public static byte optionFlags;
    public static long lastFrameTime = 0L;
    /**
     * Text table read by index; this class uses entries 20, 167 and 168.
     */
    public static String[] strings = new String[204];
    public static Graphics graphics;
    // DataInputStream for reading resources.
    public static DataInputStream dataIn;
    // The main game thread.
    public static Thread gameThread;
    public static int menuScroll;
    public static int menuSelection;
    public static int menuSize;
    public static short[] frameOffsets = new short[120];
    public static int stateTimer;
    public static int nextState;
    public static int currentState;
    public static int previousState;
    public static String promptText;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static int overlayTimer;
    public static String inputText;
    public static int softKeyMode;
    public static short[][] tileImages;
    public static short[] tileFrames;
    public static short[] tileOffsets;
    public static int controlledActor;
    public static int playerActor;
    public static String[] textLines;
    public static boolean inputInBox;
    public static int stageCount;
    public static boolean timeLimited;
    public static int gameMode;
    public static int modeOption;
    // Per player six entries; index 5 holds the final time.
    public static int[] results;
    /**
     * Index of the next checkpoint to reach in mode 0; it picks the split slot in results and the
     * arrow target in drawHud.
     */
    public static int nextCheckpoint;
    public static int lapCount;
    public static int timeLimit;
    /**
     * Counts down as checkpoints are collected in modes 1 and 3; zero ends mode 1 and lets the
     * exit count in mode 3.
     */
    public static int remainingItems;
    public static boolean timeExpired;
    public static int bestScore;
    public static int lastScore;
    public static int attemptCount;
    public static short[] heightMap;
    public static int backgroundColor;
    public static int panelHeight;
    public static int panelRight;
    public static int panelBottom;
    public static int panelLeft;
    public static int textX;
    public static int textY;
    // 28 entries per level.
    public static int[] levelData;
    public static Actor[] actors;
    public static int[] actorTiles;
    public static int cameraX;
    public static int cameraY;
    /**
     * While cameraTour is set, these hold the start point of the current tour leg rather than a
     * chase target.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static boolean cameraTour;
    public static int tourWaypoint;
    public static int tourProgress;
    public static int tourDuration;
    /**
     * Bit i is set while checkpoint i is still open; collecting it clears the bit with XOR, and
     * the drawing code shows only set or flashing bits.
     */
    public static int checkpointMask;
    /**
     * Bits 2 and 4 each allow one hint message in modes 4 and 5 and are cleared once it is shown.
     */
    public static int hintFlags;
    // Flash timer in the upper bits, mask of flashing checkpoints in the low byte.
    public static int checkpointFlash;
    public static short[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int startX;
    public static int startY;
    /**
     * Exit tile coordinates, or -1 when the level variant has none; bonusX and bonusY, by
     * contrast, are stored already shifted by 10.
     */
    public static int exitX;
    public static int exitY;
    public static int bonusX;
    public static int bonusY;
    // Pairs of tile coordinates.
    public static int[] checkpoints;
    public static int checkpointCount;
    // Lowest solid row of each map column.
    public static short[] columnFloor;
    public static int tilesetIndex;
    public static int backgroundLayer;
    /**
     * Layer range for drawWavyLayer; reset to 0..1 when level graphics load and switched to 2..3
     * when some checkpoints are collected.
     */
    public static int layerFrom;
    public static int layerTo;
    public static int lastLoadingStep;
    public static int loadingSteps;
    /**
     * Elapsed stage time, compared against the per-level limits in levelData and against
     * timeLimit.
     */
    public static int raceTime;
    /**
     * Time step of the current frame, subtracted from the checkpoint flash timer.
     */
    public static int frameDelta;
    public static int levelIndex;
    /**
     * Indexed with & 0x1ff, so one cycle covers 512 entries.
     */
    public static short[] sineTable;

    // Points the camera at an actor, leading in the direction it moves.
    private static void focusCameraOn(Actor actor) {
        cameraTour = false;
        int offset = 0;
        // Horizontal lead is the movement scaled by 4437/4143 and then clamped to plus or minus
        // 4437.
        int leadX = actor.moveX * 4437 / 4143;
        int leadY = actor.moveY * 4437 / 4143;
        // The vertical range grows with depth in the map: at targetY 0 the bracket is
        // -4437*256>>10 = -1110, giving 4095; at the bottom row edge it is +1109, giving 6314;
        // halfway it stays 5205.
        int rangeY = 5205 + ((actor.targetY * 8874 / (mapHeight << 10) - 4437) * 256 >> 10);
        int offsetX = clamp(leadX, -4437, 4437);
        int offsetY = clamp(leadY, -rangeY, rangeY);
        int direction = actor.moveX > 0 ? 1 : -1;
        // Looks four columns ahead in the direction of movement, treating zero moveX as leftward;
        // if any column blocks at both the actor's row and the row above, the horizontal lead is
        // dropped.
        for (int i = 0; i < 4; i++) {
            if (isBlocking(actor.moveX, tileAt((actor.targetX >> 10) + i * direction, actor.targetY >> 10))
                    && isBlocking(actor.moveX, tileAt((actor.targetX >> 10) + i * direction, (actor.targetY >> 10) - 1))) {
                offsetX = 0;
            }
        }
        // Only sets the target; updateCamera moves the camera towards it over later frames.
        setCameraTarget(actor.targetX - 4437 + offsetX, actor.targetY - rangeY + offsetY);
    }

    /**
     * Snaps the camera at once, with both current and target positions set and speed zeroed, so no
     * easing follows; X is clamped on both sides, while Y is only capped at the bottom and may go
     * negative.
     */
    private static void setCameraPosition(int x, int y) {
        cameraTour = false;
        cameraTargetX = x;
        cameraX = x;
        cameraTargetY = y;
        cameraY = y;
        cameraSpeedY = 0;
        cameraSpeedX = 0;
        cameraX = clamp(cameraX, 0, (mapWidth << 10) - 8874);
        cameraY = cameraY > (mapHeight << 10) - 8874 ? (mapHeight << 10) - 8874 : cameraY;
    }

    /**
     * X is kept within 0 and the map width minus 8874; Y is only capped at the bottom edge.
     */
    private static void setCameraTarget(int x, int y) {
        cameraTour = false;
        cameraTargetX = clamp(x, 0, (mapWidth << 10) - 8874);
        cameraTargetY = y > (mapHeight << 10) - 8874 ? (mapHeight << 10) - 8874 : y;
    }

    /**
     * Aims at the checkpoint's tile corner minus 4437, with the same limits as setCameraTarget;
     * unlike the tour, no half-tile offset is added.
     */
    private static void focusCheckpoint(int checkpoint) {
        cameraTour = false;
        cameraTargetX = clamp((checkpoints[checkpoint * 2] << 10) - 4437, 0, (mapWidth << 10) - 8874);
        cameraTargetY = (checkpoints[checkpoint * 2 + 1] << 10) - 4437 > (mapHeight << 10) - 8874 ? (mapHeight << 10) - 8874 : (checkpoints[checkpoint * 2 + 1] << 10) - 4437;
    }

    /**
     * Starts at waypoint 1, the first checkpoint, or the exit when there are no checkpoints, since
     * the exit index is then 1.
     */
    private static void startCameraTour() {
        cameraTour = true;
        tourWaypoint = 1;
        setTourWaypoint(tourWaypoint);
    }

    // Waypoint 0 is the start, the last one the exit, the others the checkpoints.
    private static void setTourWaypoint(int waypoint) {
        tourWaypoint = waypoint;
        tourProgress = 0;
        int targetX;
        int targetY;
        if (waypoint == 0) {
            targetX = (startX << 10) - 4437;
            targetY = (startY << 10) - 4437;
        } else if (waypoint == checkpointCount + 1) {
            targetX = (exitX << 10) - 4437;
            targetY = (exitY << 10) - 4437;
        } else {
            // Checkpoints get a further 512, half a tile, so the tour aims at the tile's centre.
            targetX = (checkpoints[tourWaypoint - 1 << 1] << 10) + 512 - 4437;
            targetY = (checkpoints[(tourWaypoint - 1 << 1) + 1] << 10) + 512 - 4437;
        }
        // The current position becomes the start of the leg, which the tour branch of updateCamera
        // eases away from.
        cameraTargetX = cameraX;
        cameraTargetY = cameraY;
        int dx = (targetX >> 8) - (cameraX >> 8);
        int dy = (targetY >> 8) - (cameraY >> 8);
        // Duration is (distance/256 + 1) << 5, halved after adding 20000; for dx 30 and dy 40 that
        // is 51<<5 = 1632, then (1632+20000)>>1 = 10816, and a zero-length leg still takes 10016.
        tourDuration = intSqrt(dx * dx + dy * dy) + 1 << 5;
        tourDuration = tourDuration + 20000 >> 1;
    }

    // Smooth step curve of value between from and to, scaled to scale.
    private static int easeInOut(int from, int to, int value, int scale) {
        int t;
        // t runs from 0 to 16384 across from..to and is clamped to 0..32768; from and to must
        // differ or the integer division throws ArithmeticException.
        if ((t = (value - from << 14) / (to - from)) < 0) {
            t = 0;
        }
        if (t > 32768) {
            t = 32768;
        }
        // Computes 3t²-2t³ in fixed point: t 0 gives 0, t 8192 gives (16384*8192>>13)=16384 and
        // then 8192, half the range, and t 16384 gives exactly scale.
        return (((24576 - t) * t >> 13) * t >> 14) * scale >> 14;
    }

    private static int easeBetween(int from, int to, int step, int steps) {
        // Eases the step within 0..steps before handing it to interpolate, so motion starts and
        // ends slowly.
        return interpolate(from, to, easeInOut(0, steps, step, steps), steps);
    }

    private static void updateCamera(int delta, boolean keepNearPlayer) {
        if (cameraTour) {
            // Progress advances by delta/64; once it passes the duration the waypoint cycles
            // modulo checkpointCount+2, running start, checkpoints, exit and then back to start.
            tourProgress += delta >> 6;
            if (tourProgress > tourDuration) {
                setTourWaypoint((tourWaypoint + 1) % (checkpointCount + 2));
            }
            int targetX;
            int targetY;
            if (tourWaypoint == 0) {
                targetX = (startX << 10) - 4437;
                targetY = (startY << 10) - 4437;
            } else if (tourWaypoint == checkpointCount + 1) {
                targetX = (exitX << 10) - 4437;
                targetY = (exitY << 10) - 4437;
            } else {
                targetX = (checkpoints[tourWaypoint - 1 << 1] << 10) + 512 - 4437;
                targetY = (checkpoints[(tourWaypoint - 1 << 1) + 1] << 10) + 512 - 4437;
            }
            // Both axes ease from the leg start in cameraTargetX/Y to the waypoint, with progress
            // and duration shifted down by 4 to keep easeInOut's products in range.
            cameraX = easeBetween(cameraTargetX, targetX, tourProgress >> 4, tourDuration >> 4);
            cameraY = easeBetween(cameraTargetY, targetY, tourProgress >> 4, tourDuration >> 4);
            cameraX = clamp(cameraX, 0, (mapWidth << 10) - 8874);
            cameraY = cameraY > (mapHeight << 10) - 8874 ? (mapHeight << 10) - 8874 : cameraY;
            return;
        }
        int dx = cameraTargetX - cameraX;
        int dy = cameraTargetY - cameraY;
        // The speed cap is an eighth of the remaining distance scaled by delta; multiplying by the
        // sign keeps the clamp bounds ordered for negative distances.
        int limitX = (dx >> 3) * delta >> 15;
        int limitY = (dy >> 3) * delta >> 15;
        int signX = dx < 0 ? -1 : 1;
        int signY = dy < 0 ? -1 : 1;
        // Speed gains dx*200>>16 per call up to the cap; for dx 8192 and delta 1024 the gain is 25
        // and the cap 32, while Y gains more, 30, but is capped at half, 16.
        cameraSpeedX = clamp(cameraSpeedX + (dx * 200 >> 16), -limitX * signX, limitX * signX);
        cameraSpeedY = clamp(cameraSpeedY + (dy * 240 >> 16), -limitY * signY >> 1, limitY * signY >> 1);
        cameraX += cameraSpeedX;
        cameraY += cameraSpeedY;
        // Keeps the camera within 2218 of the player's framing point, which sits 512 higher on Y,
        // whatever the chase speed.
        if (keepNearPlayer) {
            cameraX = clamp(cameraX, actors[playerActor].x - 4437 - 2218, actors[playerActor].x - 4437 + 2218);
            cameraY = clamp(cameraY, actors[playerActor].y - 4437 - 512 - 2218, actors[playerActor].y - 4437 - 512 + 2218);
        }
        cameraX = clamp(cameraX, 0, (mapWidth << 10) - 8874);
        cameraY = cameraY > (mapHeight << 10) - 8874 ? (mapHeight << 10) - 8874 : cameraY;
    }

    // Checks the goal of the current game mode; true once the stage is over.
    private static boolean checkGoals() {
        // The look-ahead tile adds half of the speed to the position, so a fast actor can reach a
        // goal tile one frame early.
        int centerX = actors[playerActor].x + (actors[playerActor].speedX >> 1) >> 10;
        int centerY = actors[playerActor].y + (actors[playerActor].speedY >> 1) >> 10;
        int tileX = actors[playerActor].x >> 10;
        int tileY = actors[playerActor].y >> 10;
        // Marker tiles start at 49 for checkpoint 0, as written by loadLevelMap, so subtracting 49
        // gives the index; any other tile gives a negative value, and the actor's own tile wins
        // over the look-ahead one.
        int centerCheckpoint = tileAt(centerX, centerY) - 49;
        int tileCheckpoint = tileAt(tileX, tileY) - 49;
        int checkpoint = centerCheckpoint;
        if (tileCheckpoint >= 0) {
            checkpoint = tileCheckpoint;
        }
        switch (gameMode) {
            case 0:
                // The exit counts on its own tile or the one above, and only once bit 0x10 of
                // checkpointMask is clear.
                if (centerX == exitX && (centerY == exitY || centerY == exitY - 1) && (checkpointMask & 0x10) == 0) {
                    results[6 * playerActor + 5] = raceTime;
                    recordResult();
                    finishStage();
                    return true;
                }
                // Checkpoints must be taken in order: index i counts only while open and when i is
                // 0 or checkpoint i-1 is already cleared; its time goes into the player's split
                // slot.
                if (checkpoint >= 0 && (checkpointMask & 1 << checkpoint) != 0 && (checkpoint == 0 || (checkpointMask & 1 << checkpoint - 1) == 0)) {
                    checkpointMask ^= 1 << checkpoint;
                    // Restarts the flash timer at 500 in the upper bits and sets this checkpoint's
                    // flash bit, dropping any other flash bit.
                    checkpointFlash = 0x1f400 | 1 << checkpoint;
                    if (gameMode == 0) {
                        results[6 * playerActor + nextCheckpoint] = raceTime;
                        nextCheckpoint++;
                    }
                }
                // Mode 0's limit is levelData offset 5; running out records 0 as the final time.
                if (timeLimited && raceTime >= levelData[levelIndex * 28 + 5]) {
                    results[6 * playerActor + 5] = 0;
                    recordResult();
                    finishStage();
                    return true;
                }
                break;
            case 1:
                // Any order is accepted here; the stage ends when remainingItems reaches zero.
                if (checkpoint >= 0 && (checkpointMask & 1 << checkpoint) != 0) {
                    checkpointMask ^= 1 << checkpoint;
                    checkpointFlash = 0x1f400 | 1 << checkpoint;
                    remainingItems--;
                    if (remainingItems == 0) {
                        results[6 * playerActor + 5] = raceTime;
                        recordResult();
                        finishStage();
                        return true;
                    }
                }
                if (timeLimited && raceTime >= timeLimit) {
                    results[6 * playerActor + 5] = 0;
                    recordResult();
                    finishStage();
                    return true;
                }
                break;
            case 2:
                if (centerX == exitX && (centerY == exitY || centerY == exitY - 1)) {
                    results[6 * playerActor + 5] = raceTime;
                    recordResult();
                    finishStage();
                    return true;
                }
                // Mode 2 counts against levelData offset 4; on expiry the final time is 0 when
                // time-limited, and otherwise the full allowance.
                if (levelData[levelIndex * 28 + 4] - raceTime < 0) {
                    timeExpired = true;
                    int[] resultTable = results;
                    int slot = 6 * playerActor + 5;
                    int value = 0;
                    if (!timeLimited) {
                        value = levelData[levelIndex * 28 + 4];
                    }
                    resultTable[slot] = value;
                    recordResult();
                    finishStage();
                    return true;
                }
                break;
            case 3:
                if (checkpoint >= 0 && (checkpointMask & 1 << checkpoint) != 0) {
                    // On levels 2, 3 and 6 a collected checkpoint switches the wavy background to
                    // layers 2..3.
                    if (levelIndex == 2 || levelIndex == 3 || levelIndex == 6) {
                        layerFrom = 2;
                        layerTo = 3;
                    }
                    checkpointMask ^= 1 << checkpoint;
                    checkpointFlash = 0x1f400 | 1 << checkpoint;
                    remainingItems--;
                }
                // Ends either when a positive timeLimit has run out, or at the exit with nothing
                // left to collect; both record raceTime.
                if (timeLimit > 0 && timeLimit - raceTime <= 0 || centerX == exitX && (centerY == exitY || centerY == exitY - 1) && remainingItems == 0) {
                    results[6 * playerActor + 5] = raceTime;
                    recordResult();
                    finishStage();
                    return true;
                }
                break;
            case 4:
            case 5:
                if (checkpoint >= 0 && (checkpointMask & 1 << checkpoint) != 0) {
                    layerFrom = 2;
                    layerTo = 3;
                    checkpointMask ^= 1 << checkpoint;
                    checkpointFlash = 0x1f400 | 1 << checkpoint;
                }
                // Each hint appears once, when the controlled actor stands on the listed tile type
                // and its hintFlags bit is still set.
                if (actorTiles[controlledActor] == 40 && (hintFlags & 2) != 0) {
                    hintFlags ^= 2;
                    showMessage(-1, strings[167], 1000, false, false);
                } else if ((actorTiles[controlledActor] == 86 || actorTiles[controlledActor] == 82) && (hintFlags & 4) != 0) {
                    hintFlags ^= 4;
                    showMessage(-1, strings[168], 1000, false, false);
                }
                if (centerX == exitX && (centerY == exitY || centerY == exitY - 1) && (checkpointMask & 1) == 0) {
                    Actor actor = actors[controlledActor];
                    // The actor leaves upwards at speed -1536 from the last unit of the exit row
                    // and is deactivated; no result is recorded in these modes.
                    actor.speedY = actor.maxSpeedY = -1536;
                    actors[controlledActor].y = actors[controlledActor].targetY = (exitY + 1 << 10) - 1;
                    actors[controlledActor].active = false;
                    finishStage();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // Reads the tile map, start, exit, bonus and checkpoints of a level.
    private static void loadLevelMap(int level, int variant) {
        short[] data;
        // The level's map resource is picked by three consecutive resourceTable entries starting
        // at 46 plus three times levelData offset 1; data[0] and data[1] hold the width and
        // height.
        mapWidth = (data = readShorts(resourceTable[46 + levelData[level * 28 + 1] * 3], resourceTable[46 + (levelData[level * 28 + 1] * 3 + 1)],
                resourceTable[46 + (levelData[level * 28 + 1] * 3 + 2)], (short[]) null))[0];
        mapHeight = data[1];
        checkpoints = new int[32];
        tileMap = new short[mapWidth * mapHeight];
        int pos = 2;
        int tileIndex = 0;
        // Run-length encoded tiles: count - 1, tile.
        do {
            // Run lengths are stored minus one, so the pair (3, 7) writes tile 7 four times.
            int run = data[pos++] + 1;
            short tile = data[pos++];
            while (--run >= 0) {
                tileMap[tileIndex++] = tile;
            }
        } while (tileIndex < mapWidth * mapHeight);
        int index = pos;
        // Skip to the requested variant; variants end with -1.
        while (variant > 0) {
            if (data[index++] == -1) {
                variant--;
            }
        }
        startX = data[index++];
        startY = data[index++];
        exitX = -1;
        exitY = -1;
        // -2 stands in place of a coordinate pair when there is no exit or bonus, leaving both at
        // -1.
        if (data[index] != -2) {
            exitX = data[index++];
            exitY = data[index++];
        } else {
            index++;
        }
        bonusX = -1;
        bonusY = -1;
        if (data[index] != -2) {
            bonusX = data[index++] << 10;
            bonusY = data[index++] << 10;
        } else {
            index++;
        }
        int count = 0;
        // The checkpoint list runs until the variant's closing -1; the 32-entry array holds up to
        // 16 pairs.
        while (data[index] != -1) {
            short pointX = data[index++];
            short pointY = data[index++];
            checkpoints[count++] = pointX;
            checkpoints[count++] = pointY;
            // count was already incremented, so the first checkpoint writes 48+1 = 49 on its tile
            // and the tile above, which checkGoals maps back to index 0.
            tileMap[pointY * mapWidth + pointX] = (short) (48 + (count >> 1));
            tileMap[(pointY - 1) * mapWidth + pointX] = (short) (48 + (count >> 1));
        }
        checkpointCount = count >> 1;
        checkpointFlash = 0;
        columnFloor = new short[mapWidth];
        // Scanning from the bottom row up, the first solid tile of type 1, 3, 5, 6, 7 or 8 sets
        // the column's value; columns with none stay 0.
        for (int row = mapHeight - 1; row >= 0; row--) {
            for (int col = 0; col < mapWidth; col++) {
                switch (tileMap[row * mapWidth + col]) {
                    case 1:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (row > columnFloor[col]) {
                            columnFloor[col] = (short) row;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void unloadLevelMap() {
        tileMap = null;
        checkpoints = null;
        // With the size at -1, tileAt and baseTileAt return -1 for every position until a map is
        // loaded again.
        mapWidth = -1;
        mapHeight = -1;
        columnFloor = null;
    }

    // Replaces marker tiles 63 with spawned objects.
    private static void spawnMarkers() {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (tileMap[row * mapWidth + col] == 63) {
                    // Spawns at the tile's horizontal centre and bottom edge, then clears the tile
                    // so a later call cannot spawn it twice.
                    spawnObject(2, (col << 10) + 512, (row << 10) + 1024, 0);
                    tileMap[row * mapWidth + col] = 0;
                }
            }
        }
    }

    /**
     * Returns the raw tile, or -1 outside the map, so callers can probe neighbours past the edges.
     */
    private static int tileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return tileMap[y * mapWidth + x];
        }
        return -1;
    }

    // Tile at the position, 0 for tiles above 26, -1 outside the map.
    private static int baseTileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            short tile = tileMap[y * mapWidth + x];
            short base = 0;
            if (tile <= 26) {
                base = tile;
            }
            return base;
        }
        return -1;
    }

    // Draws an arrow at the screen edge towards an off-screen checkpoint or the exit.
    private static void drawCheckpointArrow(int checkpoint) {
        // Both ends are in screen units relative to the camera; an index of checkpointCount or
        // more points at the exit instead.
        int fromX = (actors[controlledActor].targetX - cameraX) * 24 >> 10;
        int fromY = (actors[controlledActor].targetY - cameraY) * 24 >> 10;
        int toX;
        int toY;
        if (checkpoint < checkpointCount) {
            toX = ((checkpoints[checkpoint * 2] << 10) - cameraX) * 24 >> 10;
            toY = ((checkpoints[checkpoint * 2 + 1] << 10) - cameraY) * 24 >> 10;
        } else {
            toX = ((exitX << 10) - cameraX) * 24 >> 10;
            toY = ((exitY << 10) - cameraY) * 24 >> 10;
        }
        int direction = 0;
        int offScreen = 0;
        // Each clamp moves the end point to a screen margin along the line from the actor; later
        // edges overwrite the direction, coded 0 right, 1 bottom, 4 left and 3 top.
        if (toX > 203) {
            toY = clipY(203, fromX, fromY, toX, toY);
            toX = 203;
            offScreen = 1;
        }
        if (toY > 203) {
            toX = clipX(203, fromX, fromY, toX, toY);
            toY = 203;
            direction = 1;
            offScreen = 1;
        }
        if (toX < 5) {
            toY = clipY(5, fromX, fromY, toX, toY);
            toX = 5;
            direction = 4;
            offScreen = 1;
        }
        if (toY < 5) {
            toX = clipX(5, fromX, fromY, toX, toY);
            toY = 5;
            direction = 3;
            offScreen = 1;
        }
        // The arrow appears only when the target lies outside the 5..203 range on some axis.
        if (offScreen != 0) {
            drawSprite(168, toX, toY, 3, direction);
        }
    }

    private static void drawCheckpoints() {
        for (int i = 0; i < checkpointCount; i++) {
            int screenX = ((checkpoints[i << 1] << 10) - cameraX) * 24 >> 10;
            int screenY = ((checkpoints[(i << 1) + 1] << 10) - cameraY) * 24 >> 10;
            int bounce = 0;
            // During a flash the sine index runs from 256 at timer 500 down to 128 at timer 0, and
            // the result scaled by 72>>10 lifts the sprite.
            if (checkpointFlash >> 8 > 0 && (checkpointFlash & 1 << i) != 0) {
                bounce = sineTable[(checkpointFlash >> 8) * 128 / 500 + 128 & 0x1ff] * 72 >> 10;
            }
            // The animation frame cycles with gameTime>>7, multiplied by 4 while any flash runs.
            int frame = (gameTime >> 7) * (checkpointFlash >> 8 > 0 ? 4 : 1) % 3;
            // In mode 0, checkpoint 0, the boundary between collected and open ones, and flashing
            // ones animate, while other open ones use sprite 126; in other modes only open or
            // flashing ones are drawn.
            if (gameMode == 0 && ((checkpointMask & 1 << i) != 0 || (checkpointFlash & 1 << i) != 0)) {
                int sprite = 126;
                if (i != 0) {
                    int previousOpen = 0;
                    if ((checkpointMask & 1 << i - 1) != 0) {
                        previousOpen = 1;
                    }
                    int open = 0;
                    if ((checkpointMask & 1 << i) != 0) {
                        open = 1;
                    }
                    if (previousOpen != open || (checkpointFlash & 1 << i) != 0) {
                        sprite = 123 + frame;
                    }
                } else {
                    sprite = 123 + frame;
                }
                drawSprite(sprite, screenX + 12, screenY + 12 - bounce, 3, 0);
            } else if ((checkpointMask & 1 << i) != 0 || (checkpointFlash & 1 << i) != 0) {
                drawSprite(123 + frame, screenX + 12, screenY + 12 - bounce, 3, 0);
            }
        }
        // Subtracts frameDelta from the timer while keeping the low flash mask: 0x1f405 with delta
        // 20 becomes 480<<8 | 5; once the timer reaches zero the mask is cleared too.
        checkpointFlash = (checkpointFlash >> 8) - frameDelta << 8 | checkpointFlash & 0xff;
        if (checkpointFlash >> 8 <= 0) {
            checkpointFlash = 0;
        }
        if (exitX != -1) {
            drawSprite(177, (((exitX << 10) - cameraX) * 24 >> 10) + 12, (((exitY << 10) - cameraY) * 24 >> 10) + 12, 3, 0);
        }
    }

    private static void drawTextInput() {
        // In a dialog box the field sits 1.5 font heights plus 4 above the box's bottom, with a
        // one-unit border drawn in the text colour before the field fill.
        if (inputInBox) {
            drawDialogFrame();
            String text = inputText;
            if (cursorVisible) {
                text = text + '_';
            }
            int fieldX = boxX + 1 + 3;
            int fieldY = boxY + boxHeight - fontHeight(0) - (fontHeight(0) >> 1) - 4;
            int fieldWidth = boxWidth - 1 - 6;
            int fieldHeight = fontHeight(0) + 4;
            graphics.setColor(16777215);
            graphics.fillRect(fieldX - 1, fieldY - 1, fieldWidth + 2, fieldHeight + 2);
            graphics.setColor(2758677);
            graphics.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
            graphics.setColor(16777215);
            drawText(0, text, fieldX + 2, fieldY + 2, 20);
            return;
        }
        // Without a box the text goes on a panel at textX and textY under header 6.
        drawOverlay();
        drawHeader(6);
        drawPanel(textX, textY, panelRight - panelLeft, panelBottom - panelHeight / 2, true, 16777215, 2758677);
        graphics.setColor(16777215);
        String text = inputText;
        if (cursorVisible) {
            text = text + '_';
        }
        drawText(0, text, textX, textY + 1, 20);
    }

    private static void loadLevelGraphics(int level) {
        // Image set 1 is shared by all levels; the tileset and background come from levelData
        // offsets 9, 10 and 11.
        loadImages(1, 1512);
        layerFrom = 0;
        layerTo = 1;
        tilesetIndex = levelData[level * 28 + 9];
        loadImages(tilesetIndex, levelData[level * 28 + 10]);
        backgroundLayer = levelData[level * 28 + 11];
        loadLayer(backgroundLayer);
    }

    private static void unloadLevelGraphics() {
        // Releases exactly the two image slots filled by loadLevelGraphics.
        tileImages[1] = null;
        tileImages[tilesetIndex] = null;
        tileFrames = null;
        tileOffsets = null;
    }

    private static void drawBackground() {
        // Most stages draw a plain scrolling layer, index 4 on levels 0, 2, 3 and 6, 2 on level 5
        // and otherwise 0; modes 4 and 5, and mode 3 on levels 2, 3, 5 and 6, use the wavy layers
        // instead.
        if (gameMode != 4 && gameMode != 5 && (gameMode != 3 || levelIndex != 2 && levelIndex != 3 && levelIndex != 5 && levelIndex != 6)) {
            int layer = 0;
            if (levelIndex != 0 && levelIndex != 2 && levelIndex != 3 && levelIndex != 6) {
                if (levelIndex == 5) {
                    layer = 2;
                }
            } else {
                layer = 4;
            }
            // The offset is the camera position in screen units, negated, so the layer scrolls
            // with the map.
            drawLayer(backgroundLayer, layer, -(cameraX * 24 >> 10), -(cameraY * 24 >> 10), 1024, 0);
            return;
        }
        int wave = waveShift(sineTable[gameTime >> 2 & 0x1ff] << 6);
        drawWavyLayer(backgroundLayer, layerFrom, layerTo, wave, -(cameraX * 24 >> 10), -(cameraY * 24 >> 10), 1024, 0);
    }

    // Time display blinks in the last ten seconds.
    private static void drawHud() {
        switch (gameMode) {
            case 0:
                {
                    int remaining = levelData[levelIndex * 28 + 5] - raceTime;
                    // Blinking hides the time for the last 250 of every 1000 once 10000 or less
                    // remain: at 9800 remaining, 800 is 750 or more, so nothing is drawn.
                    if (!timeLimited || remaining > 10000 || remaining % 1000 < 750) {
                        drawHudText("" + formatTime(raceTime, false), 4, 4, 20);
                    }
                    drawCheckpointArrow(nextCheckpoint);
                    break;
                }
            case 1:
                {
                    int remaining;
                    if ((remaining = timeLimit - raceTime) < 0) {
                        remaining = 0;
                    }
                    if (remaining <= 10000 && remaining % 1000 >= 750) {
                        // The break skips only the time display; the checkpoint icons after the
                        // switch are still drawn.
                        break;
                    }
                    drawHudText(formatTime(remaining, false), 4, 4, 20);
                    break;
                }
            case 2:
                {
                    int remaining;
                    if ((remaining = levelData[levelIndex * 28 + 4] - raceTime) < 0) {
                        remaining = 0;
                    }
                    if (remaining > 10000 || remaining % 1000 < 750) {
                        drawHudText("" + formatTime(remaining, false), 4, 4, 20);
                    }
                    drawCheckpointArrow(nextCheckpoint);
                    break;
                }
            case 3:
                if (timeLimit > 0) {
                    int remaining;
                    if ((remaining = timeLimit - raceTime) < 0) {
                        remaining = 0;
                    }
                    if (remaining <= 10000 && remaining % 1000 >= 750) {
                        break;
                    }
                    drawHudText(formatTime(remaining, false), 4, 4, 20);
                    break;
                }
                // Without a limit, mode 3 shows timeLimit itself, slightly lower at y 8.
                drawHudText(formatTime(timeLimit, false), 4, 8, 20);
                break;
            default:
                break;
        }
        for (int i = 0; i < checkpointCount; i++) {
            int open = 0;
            if ((checkpointMask & 1 << i) != 0) {
                open = 1;
            }
            // One icon per checkpoint, 9 units apart: sprite 178 while open, 179 once collected.
            drawSprite(178 + (1 - open), 4 + i * 9, 23, 20, 0);
        }
        drawPlayerStatus(playerActor);
        drawSoftKeys();
    }

    // Advances the loading steps every 100 time units.
    private static void tickLoading() {
        // If gameTime went backwards, the mark is set 1000 behind so the next step fires at once.
        if (lastLoadingStep > gameTime) {
            lastLoadingStep = gameTime - 1000;
        }
        if (gameTime - lastLoadingStep > 100) {
            stepLoading();
            lastLoadingStep = gameTime;
            loadingSteps++;
        }
    }

    private static void drawLoadingScreen() {
        graphics.setColor(16728334);
        graphics.fillRect(0, 0, 208, 208);
        // Resetting redrawCount here happens on every loading frame.
        redrawCount = 0;
        graphics.setColor(16777215);
        drawText(1024, strings[20], 104, 104, 33);
        int width = textWidth(1024, strings[20]);
        int left = 104 - width / 2;
        int position;
        // Square moving back and forth under the text.
        if ((position = loadingSteps % (width / 4 + 1) * 8) > width) {
            position = width * 2 - position;
        }
        graphics.setColor(0);
        // An 8-unit square in the first colour with a 6-unit inner square in the second gives the
        // marker a one-unit outline.
        graphics.fillRect(left + position - 1, 109, 8, 8);
        graphics.setColor(16777215);
        graphics.fillRect(left + position, 110, 6, 6);
    }
}
