/*
 * Keeps the game's shared state in static fields and provides routines that draw menu and result
 * screens, build the text for score and ranking lists, set up a new game, and run a charge meter
 * and per-player scoring chains. Scoring works on the AnimDef at playerIndex. addSample and
 * setPending fill an eight-slot history, updateSequencer adds held values and charge each tick,
 * and finishSequence or cancelSequence close the chain. charge is read as whole levels of 1024 up
 * to 5120, and updateBankIndex derives the chain multiplier from it. resetSprite and the other
 * actor routines act on whichever actor currentIndex names, so callers set currentIndex first.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] colorBuffer;
    public static int frameCount;
    public static int cacheTick;
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] endChunkType = "IEND".getBytes();
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static byte[] buffer = new byte[4096];
    public static byte[] data = new byte[12611];
    public static int textHeight;
    public static int angle;
    public static int hashSeed;
    public static int frameCount2 = 0;
    private static Sound[] sounds;
    public static Graphics screenGraphics = null;
    public static int position;
    public static int deltaTime;
    public static boolean running;
    public static boolean paused;
    public static short[] configValues;
    public static byte phase;
    public static String[] strings = new String[204];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteBufferOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteBufferIn;
    public static boolean fastMode;
    public static boolean exitRequested;
    public static boolean inMenu;
    public static boolean inDialog;
    public static int animFrame;
    /**
     * Screen ids indexed by cursorX; drawStatusBar reads the entry at cursorX to pick the
     * background, frames and header.
     */
    public static int[] handleMenuKey = new int[5];
    public static int cursorX;
    public static int waveIndex;
    public static int accX;
    public static int accY;
    public static int colorIndex;
    public static int stageIndex;
    public static int menuIndex;
    public static int boxTop;
    /**
     * Rows of three shorts: drawResultScreen reads entry row*3+1 as the row's y and row*3+2 as its
     * height, over waveCounter/3 rows.
     */
    public static short[] bonusTable = new short[120];
    public static int lineCount;
    public static int waveCounter;
    public static int selectionIndex;
    public static int animIndex;
    public static int bannerY;
    public static int scrollX;
    public static int bannerX;
    public static int bannerIndex;
    public static int scrollY;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int itemCount;
    public static int itemIndex;
    public static int currentIndex;
    public static int playerIndex;
    public static int targetIndex;
    public static int countdown;
    public static int elapsed;
    public static int lastTick;
    public static boolean showLeftArrow;
    public static boolean showRightArrow;
    public static int focusIndex;
    public static int focusTop;
    public static int focusBottom;
    public static int visibleRows;
    public static int gameMode;
    /**
     * Six ints per entry; element entry*6+5 holds the recorded value passed to computeBonus and
     * shown by drawListScreen.
     */
    public static int[] bonusA;
    public static int[] bonusB;
    public static int[] bonusC;
    public static boolean finalUnlocked;
    public static boolean creditsShown;
    public static boolean isAllCleared;
    public static int unlockedCount;
    public static short[] progressTable;
    public static int[] nodeCoords;
    public static String[] levelNames;
    public static int animStart;
    public static int difficulty;
    public static int[] levelIndexTable;
    public static boolean isGameWon;
    public static int[] levelData;
    /**
     * Charge in units of 1024 per level, kept between 0 and 5120 by addCharge and consumeCharge.
     */
    public static int charge;
    /**
     * Charge bar animation timer: set to 400 when a level is gained and counted down, or to -400
     * when charge is spent and counted up, reaching zero in both cases.
     */
    public static int sfxIndex;
    public static AnimDef[] animDefs;
    public static HitInfo currentLevel;
    public static Actor[] actors;
    public static HitInfo[] actorParts;
    public static int[] starfield;
    public static int[] spriteRects;
    public static int[] frameDurations;
    public static int[] animLengths;
    public static int[] animStarts;
    public static int[] tileColors;
    public static int[] frameTable;
    public static int[] layoutCoords;
    public static int[] animFrames;
    public static int[] animIndices;
    public static int mapWidth;
    public static int startX2;
    public static int startY2;
    public static int cachedStage;
    public static int levelId;
    public static int ladderX;
    public static short[] sineTable;

    /**
     * Scoring state for one player: an eight-slot history of chain values, the running total, the
     * multiplier taken from charge, and a ring of popups for drawSequencerInfo.
     */
    static final class AnimDef
    {
        /**
         * Chain values; count is the next slot to write and wraps back to 1 once it reaches 8.
         */
        public int[] history;
        public int total;
        public int multiplier;
        public int count;
        /**
         * Amount added to the current history slot on each updateSequencer call while the actor's
         * animation equals pendingKey; 0 when no held value is running.
         */
        public int pending;
        public int pendingKey;
        /**
         * cachedStage time of the latest chain activity, or -1 when no chain is open.
         */
        public int lastTime;
        public int roundGain;
        public int weight;
        public int pendingCharge;
        // Ring of (expiry time, value) pairs for floating score popups
        public int[] eventLog;
        public int eventCount;
    }

    /**
     * Per-actor movement and status; positions use 1024 per map unit, as resetSprite's startX2 *
     * 1024 shows.
     */
    static final class Actor
    {
        public int state;
        public int timer;
        public int animStep;
        public int gravity;
        public boolean onGround;
        public int vx;
        public int vy;
        public int accelX;
        public int accelY;
        public int remX;
        public int remY;
        public int posX;
        public int posY;
        public int prevVx;
        public int prevVy;
        public int prevPosX;
        public int prevPosY;
        public int hurtTimer;
        public int stunTimer;
        public int flashTimer;
        public int cooldown;
        public int deathTimer;
        public int shotTimer;
        public int spawnDelay;
        public boolean active;
        public boolean dead;
        public int targetX;
        public int targetY;
        public boolean flipped;
        public int jumpCount;
        public int attackTimer;
        public int groundTime;
        public int contactLeft;
        public int contactRight;
        public int contactUp;
        public int contactDown;
        public int slopeX;
        public int slopeY;
        public int ladderFlag;
        public int climbTimer;
        public int swimTimer;
        public int carry;
        public int waterDepth;
        public int stepCount;
        public int scaleX;
        public int scaleY;
        public int score;
    }

    /**
     * Each actor owns three of these at actorParts[3*i], [3*i+1] and [3*i+2].
     */
    static final class HitInfo
    {
        public boolean active;
        public boolean enabled;
        public int x;
        public int y;
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
        public int frame;
        public int delay;
        public int type;
        public int owner;
        public int timer;
    }

    private static void drawStatusBar()
    {
        // Screen id 11 gets no background at all.
        if (handleMenuKey[cursorX] == 11) return;

        int barH;

        // A dialog opened over a menu gets only a plain fill, with no frames, band or header.
        if (inDialog && inMenu)
        {
            graphics.setColor(16728334);
            graphics.fillRect(0, 0, 208, 208);
            return;
        }

        if (handleMenuKey[cursorX] == 0 || handleMenuKey[cursorX] == 2) graphics.setColor(16728334);
        else graphics.setColor(12102307);

        graphics.fillRect(0, 0, 208, 208);

        if (exitRequested || !fastMode)
        {
            if (handleMenuKey[cursorX] == 0) drawFrame(140, 208, 208, 40, 0);
            else if (handleMenuKey[cursorX] < 12 && handleMenuKey[cursorX] > 14) drawFrame(139, 208, 208, 40, 0);
        }

        // The band starts one pixel above boxTop and is fontHeight(1024)+2 high, since boxTop +
        // barH - boxTop reduces to barH; dialogs and screens 3, 8, 9 and 10 skip it.
        if (!inDialog && handleMenuKey[cursorX] != 8 && handleMenuKey[cursorX] != 9 && handleMenuKey[cursorX] != 10 && handleMenuKey[cursorX] != 3)
        {
            graphics.setColor(2758677);
            barH = fontHeight(1024);
            graphics.fillRect(0, boxTop - 1, 208, (boxTop + barH - boxTop) + 2);
        }

        if (handleMenuKey[cursorX] == 0)
        {
            drawFrame(141, 0, 0, 20, 1);
            drawFrame(142, 0, 96, 20, 1);
            drawFrame(143, 34, 0, 20, 0);
        }

        // Screen 0 shows the frames drawn above in place of header text.
        if (handleMenuKey[cursorX] != 0) drawHeader(strings[waveIndex]);

    }

    /**
     * Maps levels 0 to 9 to fixed values: 67 for level 0, 68 for level 1, then steps of five up to
     * 108 for level 9; any other level gives 0.
     */
    private static int levelToCode(int level)
    {
        return switch (level)
        {
            case 0 -> 67;
            case 1 -> 68;
            case 2 -> 73;
            case 3 -> 78;
            case 4 -> 83;
            case 5 -> 88;
            case 6 -> 93;
            case 7 -> 98;
            case 8 -> 103;
            case 9 -> 108;
            default -> 0;
        }
        ;
    }

    /**
     * Draws one of the three result pages, screens 12, 13 and 14; the title comes from
     * strings[152] to strings[154], so screen 13 uses strings[153].
     */
    private static void drawResultScreen(int screen)
    {
        String title = strings[152 + (screen - 12)];
        int barH = drawHeader(strings[151]);
        // Arrows mark pages on either side: screen 12 shows only the right arrow and screen 14
        // only the left.
        showLeftArrow = screen > 12;
        showRightArrow = screen < 14;
        showPanel(barH, title, false, true, true);
        setClipRect(0, getBarHeight2() * 2, 208, 208 - (getBarHeight2() * 2 + (fontHeight(1024) + 4)));

        for (int row = 0, baseY = 0; row < waveCounter / 3; row++)
        {
            graphics.setColor((row & 1) == 0 ? 9667196 : 12102307);

            // Shifts every row by the focused row's y, so the focused row is drawn at the top of
            // the clip area; for example, with row 2 focused at y 40, row 2 lands at
            // getBarHeight2()*2.
            baseY = bonusTable[row * 3 + 1] + getBarHeight2() * 2 - bonusTable[focusIndex * 3 + 1];
            graphics.fillRect(0, baseY, 208, bonusTable[row * 3 + 2]);

            // A one-pixel white divider is drawn above every even row except the first, and never
            // on screen 14.
            if (screen != 14 && (row > 0) && (row & 1) == 0)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, baseY, 208, 1);
            }
        }

        drawBanner(bannerX, animIndex, bannerY, bannerIndex);
        setClipRect(0, 0, 208, 208);
        drawScrollArrows(bannerIndex > 0, bannerIndex < lineCount - 1);

        // Only the last page shows soft key 28.
        drawSoftKeys(screen == 14 ? 28 : -1, -1);
    }

    /**
     * Builds the list text for a result page and lays it out below the header; screens 12 and 13
     * list entries in bonusB or bonusC order, and screen 14 lists them as a ranking.
     */
    private static void drawListScreen(int screen)
    {
        String result = "";

        if (screen < 14)
        {
            for (int i = 0; i < ladderX; i++)
            {
                int entry = bonusB[i];

                if (screen == 13)
                {
                    entry = bonusC[i];
                }

                // Fills placeholders 1 to 5 of the row template with the position, name, bonus,
                // value and level number; a value of 0 shows strings[157], screen 12 formats it as
                // a time and screen 13 shows the entry's total instead.
                result += replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(strings[155], i + 1 + "", 1), levelNames[entry], 2), computeBonus(i, bonusA[entry * 6 + 5]) + "", 3), bonusA[entry * 6 + 5] == 0 ? strings[157] : screen == 12 ? formatTime(bonusA[entry * 6 + 5], false) : animDefs[entry].total + "", 4), (levelIndexTable[entry] + 2) + "", 5);
            }

        } else
        {
            // In the ranking, each entry's score is the sum of computeBonus at both of its
            // positions given by findIndex.
            int[] order = computeOrder();
            int rank = 0;
            int step = 1;
            int prevScore = 1000;

            for (int k = 0; k < ladderX; k++)
            {
                int entry = order[k];
                int bonus = computeBonus(findIndex(entry, true), bonusA[entry * 6 + 5]) + computeBonus(findIndex(entry, false), bonusA[entry * 6 + 5]);

                // Equal scores share a rank
                if (bonus < prevScore)
                {
                    rank += step;
                    step = 1;
                } else
                    step++;

                result += replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(strings[156], rank + "", 1), levelNames[entry], 2), bonus + "", 3), (levelIndexTable[entry] + 2) + "", 4);

                prevScore = bonus;
            }
        }
        // Resets the focus so the new text starts at its first row.
        focusIndex = 0;
        layoutTextBox(0, result, 0, getBarHeight2() * 2, 208, 208 - (getBarHeight2() * 2 + (fontHeight(1024) + 4)), 1, 1, 8, true);
    }

    /**
     * Loads data blocks, labels, slots and sounds first, because the level tables and names below
     * are read from them, and calls resetGame(true) last, once every table is in place.
     */
    private static void initGame()
    {
        unwrapBlock(0, 26437);
        loadLabels();
        initSlots();
        loadSound(1);

        levelData = readIntBlock(2, 16906, 1344, (int[]) null);

        loadAccessionRecords();

        stopPlayer();
        playSoundEffect(1, 0, 0);

        difficulty = 0;
        isGameWon = false;
        creditsShown = false;
        finalUnlocked = false;

        // The game counts as all cleared only if isGroupComplete holds for all 12 groups; the two
        // config values are set to opposite values based on that result.
        isAllCleared = true;
        for (int i = 0; i < 12; i++)
        {
            if (!isGroupComplete(i))
            {
                isAllCleared = false;
                break;
            }
        }

        configValues[573] = (short) (isAllCleared ? 0 : 2);
        configValues[577] = (short) (isAllCleared ? 2 : 0);

        levelIndexTable = new int[8];

        for (int i = 0; i < 8; i++)
        {
            levelIndexTable[i] = i;
        }

        levelNames = new String[8];
        for (int i = 0; i < 8; i++)
        {
            levelNames[i] = getString(1 + i);
        }

        nodeCoords = new int[24];
        // Places 12 map nodes 96 apart in x; y alternates between 0 and 48 every three nodes, plus
        // a jitter of (hash>>1)%16. For example, node 4 gets x 384 and y 48 plus its jitter.
        for (int i = 0; i < 12; i++)
        {
            int hash = hash(i * 431);

            nodeCoords[i * 2] = i * 96;
            nodeCoords[i * 2 + 1] = (i / 3 % 2) * 48 + (hash >> 1) % 16;
        }

        animStart = 0;

        resetGame(true);
    }

    /**
     * Clears the charge bar timer, which stops any slide or shake that is running.
     */
    private static void resetShakeOffset()
    {
        sfxIndex = 0;
    }

    /**
     * Adds charge, capped at 5120, and then updates the multiplier.
     */
    private static void addCharge(int amount)
    {
        // Here + binds tighter than >>, so this compares whole levels before and after; for
        // example, 900 + 200 moves from level 0 to level 1, which starts the effect and the 400 ms
        // slide.
        if (charge + amount >> 10 > charge >> 10)
        {
            addEffect(196611, 174, 27, 0);
            sfxIndex = 400;
        }

        charge += amount;
        if (charge > 5120)
        {
            charge = 5120;
        }
        updateBankIndex();
    }

    /**
     * Spends two levels of charge, clamped at 0, and then updates the multiplier.
     */
    private static void consumeCharge()
    {
        // For any charge of zero or more, subtracting 2048 lowers the whole-level part by two, so
        // this effect and the shake run on every call.
        if (charge >> 10 > (charge - 2048) >> 10)
        {
            addEffect(196612, 174, 27, 0);
            sfxIndex = -400;
        }

        charge -= 2048;
        if (charge < 0)
        {
            charge = 0;
        }
        updateBankIndex();
    }

    private static void clearCharge()
    {
        charge = 0;
    }

    /**
     * Draws the charge meter at the top right: the icon for the current level, and a 27-pixel bar
     * filled by the fraction toward the next level.
     */
    private static void drawChargeBar()
    {
        int[] colors = {16776960, 15975436, 16751617, 16730112, 16451330};
        int level = charge >> 10;
        int fraction = charge & 0x3FF;

        if (level > 5)
        {
            fraction = 1023;
            level = 5;
        }

        int y = 19;
        int iconId;
        // Icons 171 onward follow the level, and the bar is placed from the icon's width so its
        // right edge lines up near x 204.
        int width = getFrameWidth(iconId = 171 + level);
        int x = 204 - width + (width >> 2);
        int pulse = 0;

        // While spending, the bar shakes vertically by a jitter from hash(position >> 6); while
        // gaining, it slides sideways by a table value at index sfxIndex*256/400, which moves from
        // 256 down to 0 as the timer runs out.
        if (sfxIndex < 0)
        {
            y = 19 + hash(position >> 6) % 8;
        } else
        {
            pulse = sineTable[sfxIndex * 256 / 400 & 0x1FF] * (4 + width + (width >> 2)) >> 10;
            x += pulse;
        }

        // At full charge the bar is drawn full, and its colour moves between the first and last
        // palette colours in step with position.
        if (level > 4)
        {
            fraction = 1023;
            graphics.setColor(blendColors(colors[0], colors[4], abs(sineTable[position >> 2 & 0x1FF]) >> 2));
        } else
        {
            graphics.setColor(colors[level]);
        }

        // For example, a fraction of 512 fills 13 pixels and leaves 14 grey.
        int fillWidth = fraction * 27 / 1024;
        graphics.fillRect(x - 31 + 2, y + 3, fillWidth, 12);
        graphics.setColor(12369084);
        graphics.fillRect(x - 31 + 2 + fillWidth, y + 3, 27 - fillWidth, 12);
        drawFrame(170, x, y, 24, 0);
        drawFrame(iconId, 204 + pulse, y + (width >> 3), 24, 0);

        // Moves the timer toward zero by the frame's deltaTime and stops it at zero from either
        // side.
        if (sfxIndex < 0)
        {
            sfxIndex += deltaTime;
            if (sfxIndex > 0)
            {
                sfxIndex = 0;
            }
        } else
        {
            sfxIndex -= deltaTime;
            if (sfxIndex < 0)
            {
                sfxIndex = 0;
            }
        }
    }

    /**
     * Creates the eight scoring records on the first call only, then resets them on every call, so
     * calling it again clears scores without allocating new records.
     */
    private static void initSequencers()
    {
        if (animDefs == null)
        {
            animDefs = new AnimDef[8];
            for (int i = 0; i < 8; i++)
                animDefs[i] = new AnimDef();

            for (int i = 0; i < 8; i++)
            {
                animDefs[i].history = new int[8];
                if (animDefs[i].eventLog == null)
                {
                    animDefs[i].eventLog = new int[16];
                    for (int k = 0; k < 16; k++)
                    {
                        animDefs[i].eventLog[k] = 0;
                    }
                }
                animDefs[i].eventCount = 0;
            }
        }
        resetSequencers();
    }

    /**
     * Clears every player's history, totals and popups; the multiplier and weight restart at 1 and
     * lastTime at -1, which marks no open chain.
     */
    private static void resetSequencers()
    {
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < animDefs[i].history.length; k++)
            {
                animDefs[i].history[k] = 0;
            }
            animDefs[i].total = 0;
            animDefs[i].multiplier = 1;
            animDefs[i].count = 0;
            animDefs[i].pending = 0;
            animDefs[i].lastTime = -1;
            animDefs[i].weight = 1;
            animDefs[i].roundGain = 0;
            animDefs[i].pendingCharge = 0;

            if (animDefs[i].eventLog != null)
            {
                for (int k = 0; k < 16; k++)
                {
                    animDefs[i].eventLog[k] = 0;
                }
            }
        }
    }

    /**
     * Queues a popup for the current player in a ring of eight. For example, eventCount 9 writes
     * slot 2. Each popup expires 3000 ms after cachedStage, and zero values are never queued.
     */
    private static void recordEvent(int value)
    {
        if (value == 0)
        {
            return;
        }

        int slot = (animDefs[playerIndex].eventCount % 8) << 1;
        animDefs[playerIndex].eventLog[slot] = cachedStage + 3000;
        animDefs[playerIndex].eventLog[slot + 1] = value;
        animDefs[playerIndex].eventCount++;
    }

    private static void resetTrack()
    {
        animDefs[playerIndex].total = 0;
        animDefs[playerIndex].multiplier = 1;
        animDefs[playerIndex].count = 0;
        animDefs[playerIndex].pending = 0;
        animDefs[playerIndex].lastTime = -1;
        animDefs[playerIndex].weight = 1;
        animDefs[playerIndex].pendingCharge = 0;
    }

    private static void resetMultiplier()
    {
        animDefs[playerIndex].weight = 1;
    }

    /**
     * Before storing, shows a popup for the value just finished: the held slot if a pending value
     * is running, otherwise the last filled slot. It then closes the held slot so the new sample
     * gets a fresh one.
     */
    private static void addSample(int sample, boolean advance)
    {
        if (animDefs[playerIndex].pending != 0)
        {
            recordEvent(animDefs[playerIndex].history[animDefs[playerIndex].count]);
        } else if (animDefs[playerIndex].count > 0)
        {
            recordEvent(animDefs[playerIndex].history[animDefs[playerIndex].count - 1]);
        }

        if (animDefs[playerIndex].pending != 0)
        {
            advanceRing();
        }

        animDefs[playerIndex].lastTime = cachedStage;
        // Stores the sample times the current weight, and restarts lastTime so the 2000 ms idle
        // timeout counts from now.
        animDefs[playerIndex].history[animDefs[playerIndex].count++] = sample * animDefs[playerIndex].weight;

        // When the ring fills, the newest value moves to slot 0 and writing goes on from slot 1,
        // so the last value stays readable at count-1.
        if (animDefs[playerIndex].count == 8)
        {
            animDefs[playerIndex].count = 1;
            animDefs[playerIndex].history[0] = animDefs[playerIndex].history[7];
            for (int i = 1; i < 8; i++)
            {
                animDefs[playerIndex].history[i] = 0;
            }
        }

        if (advance)
        {
            animDefs[playerIndex].weight++;
        }

        // pendingCharge gathers raw, unweighted samples; updateSequencer turns them into charge
        // once no pending value is running.
        animDefs[playerIndex].pendingCharge += sample;
    }

    /**
     * Starts or stops a held value tied to animation key; a popup for the last slot is shown only
     * when a new positive run begins.
     */
    private static void setPending(int delta, int key)
    {
        if (animDefs[playerIndex].count > 0 && animDefs[playerIndex].pending == 0 && delta > 0)
        {
            recordEvent(animDefs[playerIndex].history[animDefs[playerIndex].count - 1]);
        }
        animDefs[playerIndex].pending = delta;
        animDefs[playerIndex].pendingKey = key;
    }

    /**
     * Closes the current slot and clears the pending value, using the same wrap to slot 1 as
     * addSample.
     */
    private static void advanceRing()
    {
        animDefs[playerIndex].lastTime = cachedStage;
        animDefs[playerIndex].count++;

        animDefs[playerIndex].pending = 0;

        if (animDefs[playerIndex].count == 8)
        {
            animDefs[playerIndex].count = 1;
            animDefs[playerIndex].history[0] = animDefs[playerIndex].history[7];
            for (int i = 1; i < 8; i++)
            {
                animDefs[playerIndex].history[i] = 0;
            }
        }
    }

    /**
     * Multiplier by charge level: level 0 gives 1, level 1 gives 2, then (level) << 1, so level 2
     * gives 4 and level 5 gives 10; here - binds tighter than <<.
     */
    private static void updateBankIndex()
    {
        animDefs[playerIndex].multiplier = (charge >> 10) + 1;
        if (animDefs[playerIndex].multiplier > 2)
        {
            animDefs[playerIndex].multiplier = animDefs[playerIndex].multiplier - 1 << 1;
        }
    }

    /**
     * Ends a chain normally: closes the current slot, clears the history and returns to idle with
     * weight 1; values were already added to total while the chain ran.
     */
    private static void finishSequence()
    {
        advanceRing();
        animDefs[playerIndex].roundGain = 0;

        for (int i = 0; i < animDefs[playerIndex].count; i++)
        {
            animDefs[playerIndex].history[i] = 0;
        }

        animDefs[playerIndex].total += animDefs[playerIndex].roundGain;
        animDefs[playerIndex].count = 0;
        animDefs[playerIndex].pending = 0;
        animDefs[playerIndex].lastTime = -1;
        animDefs[playerIndex].pendingCharge = 0;

        resetMultiplier();
    }

    /**
     * Ends a chain with a loss: roundGain becomes minus the sum of the slots times the multiplier.
     * For example, slots 10 and 20 with multiplier 2 give -60. It then clears the chain and spends
     * two levels of charge.
     */
    private static void cancelSequence()
    {
        animDefs[playerIndex].roundGain = 0;

        for (int i = 0; i < animDefs[playerIndex].count; i++)
        {
            animDefs[playerIndex].roundGain -= animDefs[playerIndex].history[i] * animDefs[playerIndex].multiplier;
            animDefs[playerIndex].history[i] = 0;
        }

        animDefs[playerIndex].count = 0;
        animDefs[playerIndex].pending = 0;
        animDefs[playerIndex].lastTime = -1;
        animDefs[playerIndex].pendingCharge = 0;
        resetMultiplier();
        consumeCharge();
    }

    /**
     * Runs once per tick for the current player and actor.
     */
    private static void updateSequencer()
    {
        if (animDefs[playerIndex].pending > 0)
        {
            // The held value stops as soon as the actor's animation differs from pendingKey.
            if (animIndices[currentIndex] != animDefs[playerIndex].pendingKey)
            {
                advanceRing();
            } else if (animFrames[animIndices[currentIndex] * 14 + 12] != 5 || actors[currentIndex].stunTimer < 0)
            {
                animDefs[playerIndex].history[animDefs[playerIndex].count] += animDefs[playerIndex].pending;
                animDefs[playerIndex].total += animDefs[playerIndex].pending * animDefs[playerIndex].multiplier;

                if (animDefs[playerIndex].lastTime == -1)
                {
                    animDefs[playerIndex].lastTime = cachedStage;
                }
            }
        } else if (animDefs[playerIndex].pendingCharge > 0)
        {
            // Turns pending charge into meter charge at double rate: 2048 >> 10 is 2, so 300 adds
            // 600. The amount also goes into total at the current multiplier.
            addCharge(animDefs[playerIndex].pendingCharge * 2048 >> 10);
            animDefs[playerIndex].total += animDefs[playerIndex].pendingCharge * animDefs[playerIndex].multiplier;
            animDefs[playerIndex].pendingCharge = 0;
        }

        // A chain closes after 2000 ms without activity, but only while no held value is running.
        if (animDefs[playerIndex].lastTime != -1 && (cachedStage - animDefs[playerIndex].lastTime) >= 2000 && animDefs[playerIndex].pending == 0)
        {
            finishSequence();
        }
    }

    /**
     * Draws the player's total at the top right, any popups in flight, and the chain value that is
     * still growing.
     */
    private static void drawSequencerInfo(int index)
    {
        drawText(animDefs[index].total + "", 204, 4, 24);

        for (int k = 0; k < 8; k++)
        {
            int t, y;
            // t is the popup's remaining time. y starts at 52 when the popup is new and rises by
            // (3000 - t) * 624 >> 13; it is drawn only while below y 19, which lasts about 433 ms
            // after it was recorded.
            if ((t = animDefs[index].eventLog[k << 1] - cachedStage) > 0 && (y = 52 - ((3000 - t) * 208 * 3 >> 13)) > 19)
            {
                drawText(animDefs[index].eventLog[(k << 1) + 1] + "", 104, y, 17);
            }
        }

        // The live value is the held slot while a pending value runs, otherwise the last filled
        // slot.
        if (animDefs[index].lastTime != -1 && (animDefs[index].count > 0 || animDefs[index].pending > 0))
        {
            int value = animDefs[index].history[animDefs[index].count];
            if (animDefs[index].pending == 0)
            {
                value = animDefs[index].history[animDefs[index].count - 1];
            }

            int t;
            // The value rises from y 67 at about 0.2 pixels per ms and stops at 52, which it
            // reaches after about 74 ms.
            if ((t = 67 - ((cachedStage - animDefs[index].lastTime) * 208 >> 10)) < 52)
            {
                t = 52;
            }

            drawText(value + "", 104, t, 17);
        }
    }

    /**
     * Reads the sprite and animation tables from fixed offsets in the data block, then creates ten
     * actors with three parts each.
     */
    private static void initSprites()
    {
        tileColors = readIntBlock(1, 10674, 48, (int[]) null);
        starfield = readIntBlock(1, 10722, 256, (int[]) null);
        spriteRects = readIntBlock(1, 10978, 968, (int[]) null);
        frameTable = readIntBlock(1, 11946, 72, (int[]) null);
        frameDurations = readIntBlock(1, 12018, 72, (int[]) null);
        animLengths = readIntBlock(1, 12090, 16, (int[]) null);
        animStarts = readIntBlock(1, 12106, 32, (int[]) null);
        layoutCoords = readIntBlock(1, 12138, 108, (int[]) null);

        actors = new Actor[10];
        actorParts = new HitInfo[30];

        for (int i = 0; i < 10; i++)
        {
            actors[i] = new Actor();
            actorParts[i * 3] = new HitInfo();
            actorParts[i * 3 + 1] = new HitInfo();
            actorParts[i * 3 + 2] = new HitInfo();
            // resetSprite works through currentIndex, so it must be set before each call; after
            // the loop it is left at 9.
            currentIndex = i;
            resetSprite();
        }

        // Allocated once here and never filled by resetSprite.
        currentLevel = new HitInfo();
    }

    /**
     * Resets every actor; currentIndex is left at 9 afterwards.
     */
    private static void resetAllSprites()
    {
        for (int i = 0; i < 10; i++)
        {
            currentIndex = i;
            resetSprite();
        }
    }

    /**
     * Puts the actor at currentIndex back to its start state at (startX2, startY2 + 1) in map
     * units; only part 0 stays enabled.
     */
    private static void resetSprite()
    {
        actors[currentIndex].timer = 0;

        actorParts[3 * currentIndex + 2].active = false;
        actorParts[3 * currentIndex + 2].enabled = false;
        actorParts[3 * currentIndex + 2].timer = 0;

        actorParts[3 * currentIndex + 1].active = false;
        actorParts[3 * currentIndex + 1].enabled = false;
        actorParts[3 * currentIndex + 1].timer = 0;

        actorParts[3 * currentIndex].active = false;
        actorParts[3 * currentIndex].enabled = true;
        actorParts[3 * currentIndex].timer = 0;

        actors[currentIndex].state = 0;
        actors[currentIndex].animStep = 0;
        actors[currentIndex].gravity = 8800;
        actors[currentIndex].onGround = false;
        actors[currentIndex].vx = 0;
        actors[currentIndex].vy = 0;
        actors[currentIndex].accelX = 0;
        actors[currentIndex].accelY = -1536;
        actors[currentIndex].posX = startX2 * 1024;

        actors[currentIndex].posY = (startY2 << 10) + 1024;

        actors[currentIndex].prevPosX = actors[currentIndex].posX;
        actors[currentIndex].prevPosY = actors[currentIndex].posY;
        actors[currentIndex].prevVx = actors[currentIndex].accelX;
        actors[currentIndex].prevVy = actors[currentIndex].accelY;

        actors[currentIndex].remX = 0;
        actors[currentIndex].remY = 0;
        actors[currentIndex].hurtTimer = 0;
        actors[currentIndex].stunTimer = 0;
        actors[currentIndex].flashTimer = 0;
        actors[currentIndex].cooldown = 0;
        actors[currentIndex].deathTimer = 0;
        actors[currentIndex].shotTimer = 0;

        // The actor is active when its start x lies in the left half of the map (posX below
        // mapWidth * 512), and always on level 2 in game mode 3.
        if (actors[currentIndex].posX < (mapWidth << 9) || (levelId == 2 && gameMode == 3))
            actors[currentIndex].active = true;
        else
            actors[currentIndex].active = false;

        actors[currentIndex].dead = false;
        actors[currentIndex].targetX = 0;
        actors[currentIndex].jumpCount = 0;
        actors[currentIndex].groundTime = 0;
        actors[currentIndex].contactLeft = 0;
        actors[currentIndex].contactRight = 0;
        actors[currentIndex].contactUp = 0;
        actors[currentIndex].contactDown = 0;
        actors[currentIndex].slopeX = 0;
        actors[currentIndex].slopeY = 0;
        actors[currentIndex].ladderFlag = 0;
        actors[currentIndex].climbTimer = 0;
        actors[currentIndex].swimTimer = 0;
        actors[currentIndex].carry = 0;
        actors[currentIndex].waterDepth = 0;
        actors[currentIndex].stepCount = 0;
        // Scale starts at 65536, which is 1 << 16.
        actors[currentIndex].scaleX = 65536;
        actors[currentIndex].scaleY = 65536;
        actors[currentIndex].flipped = false;
        actors[currentIndex].score = 0;

        actors[currentIndex].attackTimer = 0;
        actors[currentIndex].targetY = 0;
        actors[currentIndex].spawnDelay = 0;
    }
}
