/*
 * Runs one game session as a numbered state machine. initStage resets the per-session tables and
 * enters setup. setState stores gameStage and runs the entry action of the new state, such as
 * showing a message, resetting actors or building result text. advanceState picks the next state
 * from gameStage, gameMode and flags such as inputLocked, bonusAmount, bonusCount and
 * creditsPending. showMessage writes the message box's shared static fields (fadeTimer,
 * deadlineTick, fireCooldown, jumpCooldown, confirmMode, busyFlag), which drawPanel and handleKey2
 * later read. Per-player results sit in bonusA, which sortSlots, findIndex and computeOrder rank.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * States 2 and 8 have no constant: setState and advanceState use the literals, 2 for the mode
     * intro message and 8 for asking the player's name and recording the result.
     */
    private static final int STATE_GAME_SETUP = 0;
    private static final int STATE_START_SPRITES = 1;
    private static final int STATE_END_STAGE = 3;
    private static final int STATE_GO_TO_WAYPOINTS = 4;
    private static final int STATE_START_LEVEL = 5;
    private static final int STATE_WAYPOINTS = 6;
    private static final int STATE_END_LEVEL = 7;
    private static final int STATE_SORRY_ABOUT_ALL_THAT = 9;
    private static final int STATE_PICK_CHARACTER = 10;
    private static final int STATE_CREDITS = 11;
    private static final int STATE_END_GAME_MENU = 12;
    private static final int STATE_CHANGING_LEVELS = 13;

    /**
     * Mode 1 has no constant; setState tests it as a literal when it picks the intro text.
     */
    private static final int TIME_TRIAL = 0;
    private static final int MODE_POINTS = 2;
    private static final int BONUS_GAME = 3;
    private static final int MODE_MULTIPLAYER = 4;
    private static final int MODE_VERSES = 5;

    private static final int MENU_ITEM_EXIT = 5;
    /**
     * Sizes bonusA (six ints per slot) and bonusB and bonusC. The ranking loops run to coinCount,
     * so they stay in range only while coinCount is at most 8.
     */
    private static final int ONLINE = 8;
    /**
     * Added to the camera y in refreshSelection, so the camera goes to glowY - 8874 + 1536, that
     * is glowY - 7338.
     */
    private static final int COLLISION_OFFSET = 1536;
    /**
     * The 3 by 3 grid plus one gives the ten SpriteDef slots that initSlots creates, indexed by
     * currentIndex or playerIndex.
     */
    private static final int ARMY_GRID_WIDTH = 3;
    private static final int ARMY_GRID_HEIGHT = 3;

    /**
     * drawPanel colours the title bar with this when fireCooldown is 1 and with COR4 otherwise,
     * and always draws the one-pixel line under the bar in this colour.
     */
    private static final int COLOUR_GREEN_DARK = 9510656;
    private static final int COR3 = 16777215;
    private static final int COR4 = 16728334;

    public static int[] crcTable;
    public static int crcValue;
    public static int dataLength;
    public static final byte[] KEY_IEND = "IEND".getBytes();
    public static final byte[] KEY_IDAT = "IDAT".getBytes();
    public static int paletteOffset;
    public static byte[] rowBuffer = new byte[12611];
    public static Image[] imageCache = new Image[1059];
    public static int tickCount = 0;
    public static int keyState = 0;
    public static int scale = 1;
    private static boolean soundOn = false;
    public static Font boldFont = Font.getFont(64, 1, 8);
    public static Font plainFont = Font.getFont(64, 0, 16);
    public static int currentSound = -1;
    public static Graphics screenGraphics = null;
    public static int frameTime;
    public static int frameDelta;
    public static int cursorX;
    public static boolean paused;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static short[] configValues;
    public static byte statusByte;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[204];
    public static boolean repaintNeeded;
    public static Graphics graphics;
    public static ByteArrayOutputStream bos;
    public static DataOutputStream dataOut;
    public static boolean running;
    public static Thread gameThread;
    public static int[] timers = new int[5];
    public static int stateTimer;
    public static String playerName;
    public static short[] pathPoints = new short[720];
    public static short[] pathIndex = new short[120];
    public static int lineCount;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuTop;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int lineSpacing;
    public static int textAnchor;
    public static int boxX;
    public static int boxTop;
    public static int alignOffset;
    public static int boxHeight;
    public static int animIndex;
    public static int bannerY;
    public static int dialogX;
    public static int animFrame;
    public static int textOffset;
    public static int[] groupFlags = new int[12];
    public static int currentIndex;
    public static int playerIndex;
    public static byte[] saveBuffer;
    public static int bufferPos;
    public static int[] blockSizes;
    public static byte[] compressedData;
    public static byte currentStyle;
    public static int playTime;
    public static int lapTime;
    /**
     * A value of -1 means no deadline; handleMenuInput in STATE_START_LEVEL accepts direction keys
     * while it is -1 or frameTime is still below it.
     */
    public static int deadlineTick;
    public static int idleStartTick;
    public static boolean hasHint;
    public static boolean downHeld;
    /**
     * 0 hides the title bar, 1 draws it green and any other value draws it in COR4;
     * STATE_END_LEVEL sets it from delta, so 2 marks success and 1 the default.
     */
    public static int fireCooldown;
    public static int jumpCooldown;
    public static boolean confirmMode;
    public static boolean busyFlag;
    /**
     * Holds the strings index of the message box title that drawPanel draws; showMessage sets it
     * only when its alpha is not -1.
     */
    public static int fadeTimer;
    public static int gameStage;
    public static boolean inputLocked;
    public static int gameMode;
    public static int bonusCount;
    /**
     * Six ints per player slot; offset 5 is the recorded result, and a value of 0 there means no
     * result, which puts the player last in sortSlots and selects strings[166] in
     * STATE_PICK_CHARACTER.
     */
    public static int[] bonusA;
    public static int[] bonusB;
    public static int[] bonusC;
    public static int collectedCount;
    public static int goalType;
    public static int gold;
    public static int menuSelection;
    public static boolean bonusAvailable;
    public static int bonusAmount;
    public static boolean HitWasGranted;
    public static boolean creditsPending;
    public static int creditTimer;
    public static int creditScroll;
    public static boolean creditsShown;
    public static boolean finalUnlocked;
    public static int cursorOffset;
    public static int bannerIndex;
    public static short[] spriteTable;
    public static SpriteDef[] animations;
    public static short[] tileFlags;
    public static int levelCount;
    public static String[] levelNames;
    public static int retryCount;
    public static int difficulty2;
    public static int[] levelData;
    public static AnimDef[] animDefs;
    public static Actor[] actors;
    public static int collisionMask;
    public static int eventFlags2;
    public static int checkpointCount;
    public static int checkpointX;
    public static int startX;
    public static int startY;
    public static int glowX;
    public static int glowY;
    public static int cardY;
    public static int actionCount;
    public static int LoopStart;
    public static int LoopEnd;
    public static int levelId;
    public static int ladderCount;
    public static int coinCount;

    // Appends the current level's record to the compressed save block
    private static void saveLevelData(int level) {
        
        // Writes playTime, the style byte and a run marker into saveBuffer; the copy below takes
        // bytes from index 0, so the record is taken to start there.
        ensureCapacity(5);
        writeInt2(playTime);

        int i;

        saveBuffer[bufferPos++] = currentStyle;

        encodeRun((byte) -1);

        // Takes the record length before bufferPos is moved; with h = 12 the bytes at
        // saveBuffer[0..11] are appended.
        int h = bufferPos;
        // LoopEnd goes to fixed offset 114 after h is taken, so it lies inside the copied bytes
        // only when h exceeds 114.
        bufferPos = 114;

        writeInt2(LoopEnd);

        // Grows compressedData by h bytes and keeps the old bytes in front: 40 old bytes and h =
        // 12 give a 52-byte array with the new record at 40..51.
        if(compressedData != null) {
            byte temp[] = new byte[compressedData.length];
            for(i = 0; i < temp.length; i++) {
                temp[i] = compressedData[i];
            }
            compressedData = null;
            compressedData = new byte[temp.length + h];
            for(i = 0; i < temp.length; i++) {
                compressedData[i] = temp[i];
            }
        } else {
            compressedData = new byte[h];
        }
        int k = 0;
        for(i = compressedData.length - h; i < compressedData.length; i++) {
            compressedData[i] = saveBuffer[k++];
        }
        // Two ints per level: the record length, then what sumBlockSizes returns for that level.
        // blockSizes needs at least 2 * level + 2 entries.
        blockSizes[level * 2] = h;
        blockSizes[level * 2 + 1] = sumBlockSizes(level);
    }

    /**
     * Lays out text in the message box and resets its paging and soft-key state. alpha other than
     * -1 becomes the title index and pushes the text down to leave room for the title. randomise
     * is stored in hasHint and performNetworkRequest in downHeld.
     */
    private static void showMessage(int alpha, String text, int followups, boolean randomise, boolean performNetworkRequest) {
        final int MESSAGE_POS = 3;
        int win_y = MESSAGE_POS;
        if (alpha != -1) {
            fadeTimer = alpha;
            // Leaves room for the title bar: with a bold font height of 14, win_y becomes 3 + 14 +
            // 6 = 23.
            win_y += boldFont.getHeight() + (MESSAGE_POS * 2);
        }
        layoutTextBox(0, text, MESSAGE_POS, win_y, 202, 148, MESSAGE_POS, MESSAGE_POS, 8, true);
        // followups is measured in frameTime units; 0 puts the deadline at the current frameTime,
        // and showStageMessage passes 2000 for its second banner.
        deadlineTick = frameTime + followups;
        downHeld = performNetworkRequest;
        hasHint = randomise;
        jumpCooldown = 0;
        fireCooldown = 0;
        confirmMode = false;
        busyFlag = false;
        // Must follow the assignment of hasHint, because refreshSelection moves the camera only
        // when hasHint is set.
        refreshSelection();
        idleStartTick = 0;
    }
    
    /**
     * Same as showMessage, then sets confirmMode, so handleKey2 restarts the level on key 13 and
     * drawPanel shows right soft key 26.
     */
    private static void showModalMessage(int alpha, String text, int followups, boolean randomise, boolean performNetworkRequest, boolean isFinal) {
        showMessage(alpha, text, followups, randomise, performNetworkRequest);
        confirmMode = true;
    }
    
    /**
     * The title index is 197 + bonusAmount - 1, so bonusAmount 1 shows strings[197]. fireCooldown
     * 2 draws the bar in COR4, and busyFlag shows right soft key 30 only around the inputText
     * call. The name is stored with setString(0), and deadlineTick is cleared to -1 afterwards.
     */
    private static String askPlayerName() {
        showMessage(197 + bonusAmount - 1, strings[196], 0, false, false);
        fireCooldown = 2;
        busyFlag = true;
        String name = inputText(strings[32], getString(0), 28, 8);
        setString(0, name);
        busyFlag = false;
        deadlineTick = -1;
        return name;
    }

    /**
     * When a hint is shown and glowX is not -1, moves the camera near the glow point and turns the
     * player toward it. The facing test compares the actor x with glowX >> 1: glowX 52224 gives
     * 26112, so an actor at x 20000 faces right.
     */
    private static void refreshSelection() {
        if ((hasHint) && (glowX != -1)) {
            setCameraPosition(glowX - 512, glowY - 8874 + COLLISION_OFFSET);
            if (actors[playerIndex].x < glowX >> 1) {
                actors[playerIndex].facingRight = true;
            } else {
                actors[playerIndex].facingRight = false;
            }
            resetSlot(playerIndex);
        }
    }
    
	/**
	 * Returns true when the box should close or the level was restarted. At the last line key
	 * 262152 clears deadlineTick and closes; on earlier lines it pages forward like 131074. Key
	 * 131072 pages back, but only above the first line, and all other keys go to handleAction.
	 * jumpCooldown follows each page move, so drawPanel shows the title only while it is back at
	 * 0.
	 */
	private static boolean handleKey2(int i) {
		if(confirmMode&&containsValue(i,13)) {
			restartLevel();
			return true;
		} 
		if(containsValue(i, 262152)) {
			if(animFrame>=lineCount-1) {
				deadlineTick=-1;
				return true;
			} else {
				moveToAdjacentLine(1);
				jumpCooldown++;
			}
		} else if(containsValue(i,131074) && animFrame<lineCount-1) {
			moveToAdjacentLine(1);
			jumpCooldown++;
		} else if(containsValue(i,131072) && animFrame >0) {
			moveToAdjacentLine(3);
			jumpCooldown--;
		} else {
			handleAction(i);
		}
		return false;
	}
	private static void drawPanel() {
		// Height of the title bar: the bold font height plus 6, for example 20 with a 14-pixel
		// font.
		final int softHeight=(boldFont.getHeight()+6);


		int softShift = boxHeight; 
		
		int softOffset = softHeight;
		// Without a title the box keeps its own height; with one, it grows upward by softHeight,
		// so boxTop 50 and boxHeight 80 give a rectangle from y 30 that is 100 high.
		if(fireCooldown == 0) {
			softOffset = 0;
		}
		
		setDimmedColor(14472400);
		graphics.fillRect(boxX, boxTop - softOffset, alignOffset,
				softShift + softOffset);
		graphics.setColor(0);
		graphics.drawRect(boxX, boxTop - softOffset, alignOffset,
				softShift + softOffset);
		
		
		if(fireCooldown > 0 && jumpCooldown == 0) {
			final int y = boxTop + 1;
			final int height= softHeight;
			final int width=alignOffset - 1;
			final int x2=boxX + 1;
			if(fireCooldown == 1) {
				graphics.setColor(COLOUR_GREEN_DARK);
			} else {
				graphics.setColor(COR4);
			};
			
			graphics.fillRect(x2, y - softOffset, width, height);
			graphics.setColor(COLOUR_GREEN_DARK);
			graphics.fillRect(x2,y + height - softOffset, width, 1);
			graphics.setColor(COR3);


			// Title text is centred at x 104, three pixels below the top of the bar.
			drawOutlinedString(0,
					strings[fadeTimer],   104,y - softOffset + 3, Graphics.TOP
							| Graphics.HCENTER);
			graphics.setColor(COLOUR_GREEN_DARK);

		}
		
		if(hasHint) {
			// The hint frame is drawn below the box, one eighth of the box width in from its left
			// edge.
			drawFrame(169,boxX + (alignOffset >> 3),boxTop + softShift,
					20,0);
			
		}		
		drawText(dialogX,animIndex,bannerY,animFrame);

		boolean drawLeftArrow = false;
		if(animFrame > 0) {
			drawLeftArrow = true;
		}
		boolean drawRightArrow = false;
		if(animFrame < lineCount - 1) {
			drawRightArrow = true;
		}

		drawScrollArrows(drawLeftArrow, drawRightArrow);
		
		// The left soft key shows 28 on the last line and 27 before it. The right one shows 30
		// while busy and 26 in confirm mode; confirm wins because it is set last, and -1 means no
		// key.
		int l = 28;
		int r = -1;
		
		if(busyFlag) {
			r = 30;
		}
		if(animFrame < lineCount - 1) {
			l = 27;
		}
		if(confirmMode) {
			r = 26;	
		}
		 
		drawSoftKeys(l,r);

		// Counts the time the box has been drawn; showMessage resets it to 0.
		idleStartTick += frameDelta;
	}
	
	/**
	 * Goal types 0 and 2 need gold of at least the player's recorded result; type 1 needs gold no
	 * higher than the player's goal; any other type always passes.
	 */
	private static boolean canAffordNext() {
		switch(goalType) {
		case 0: 
		case 2: 
			if(gold < bonusA[6 * currentIndex + 5]) {
				return false;
			}
			break;
		case 1: 
			if(gold > animDefs[playerIndex].goal) {
				return false;
			};
			break;
		default: 
			break;
		}
		return true;
	}

	/**
	 * type becomes gameMode and num becomes coinCount, the player count. bonusA is cleared every
	 * time, but bonusB and bonusC only on allocation, since sortSlots rewrites them. More than one
	 * player sets inputLocked, which sends advanceState through STATE_END_STAGE and
	 * STATE_PICK_CHARACTER once per player. Setup advances at once.
	 */
	private static void initStage(int type, int num) {

		int ctr;
		if(bonusA == null) {
			bonusA = new int[6 * ONLINE];
		} 
		if(bonusB == null) {
			bonusB = new int[ONLINE];
		}
		if(bonusC == null) {
			bonusC = new int[ONLINE];
		}
		for(ctr = 0; ctr < 6 * ONLINE; ctr++) {
			bonusA[ctr] = 0;
		}
		boolean verses = false;
		if(num > 1) {
			verses = true;
		}
		inputLocked = verses;
		currentIndex = 0;
		playerIndex = 0;
		gameMode = type;
		collectedCount = 0;
		menuSelection = MENU_ITEM_EXIT;
		coinCount = num;
		bonusAvailable = false;
		gameStage = -1;
		setState(STATE_GAME_SETUP);
	}

	/**
	 * Before STATE_START_LEVEL, both multiplayer and versus allow 2; afterwards only versus does.
	 * handleMenuInput raises bannerIndex 0 to 1 to 2 and advances at 2, so three banners are
	 * shown.
	 */
	private static int maxChoices() {
		if(gameStage < STATE_START_LEVEL) {
			switch(gameMode) {
			case MODE_MULTIPLAYER: 
				return 2;
			case MODE_VERSES: 
				return 2;
			default: 
				break;
			}
		} else if(gameMode == MODE_VERSES) {
			return 2;
		}
		return 1;
	}

	/**
	 * Returns false only when the default branch has advanced the state.
	 */
	private static boolean handleMenuInput(int i) {
		switch(gameStage) {
		case STATE_START_SPRITES:
			if(containsValue(i,262152)) {
				if(bannerIndex < maxChoices()) {
					bannerIndex++;
					showStageMessage();
					break;
				}
				advanceState();
			}
			break;
		case STATE_START_LEVEL: 
			// Bits are ORed into collisionMask and never cleared here. 131078 adds 4 plus 16 when
			// facing right or 32 when facing left, and 131076 adds 8 plus the opposite bit; a
			// right-facing actor pressing 131078 gets 20.
			if(deadlineTick == -1 ||  frameTime < deadlineTick) {
				
				if(containsValue(i,131072)) {
					collisionMask |= 1;
				}
				if(containsValue(i,131074)) {
					collisionMask |= 2;	
				}
				if(containsValue(i,131078)) {
					collisionMask |= (4+(actors[playerIndex].facingRight?16:32));
				}
				if(containsValue(i,131076)) {
					collisionMask |= 8+(actors[playerIndex].facingRight?32:16);
				}
			}
			break;
		default:
			if(containsValue(i,262152)) {
				advanceState();
				return false;
			}
			break;
		}
		return true;
	}

	private static void showStageMessage() {
		switch(gameStage) {
		// Banners use strings[173 + bannerIndex], or 169 onward in multiplayer. Only the second
		// banner sets a 2000 deadline and focuses the first waypoint.
		case STATE_START_SPRITES: {
			int s=173;
			if(gameMode == MODE_MULTIPLAYER) {
				s = 169;
			}
			showMessage(-1,strings[s + bannerIndex],
					bannerIndex == 1 ? 2000 : 0,true,true);
			if(bannerIndex == 1) {
				focusWaypoint(0);
			}
			return;
		}
		case STATE_WAYPOINTS: {
			// Versus uses strings[176 + bannerIndex]; multiplayer always uses strings[172].
			int t = 176 + bannerIndex;
			if(gameMode == MODE_MULTIPLAYER) {
				t = 172;
			}
			markTileFlag(levelId, ladderCount);
			showMessage(-1,strings[t],0,true,true);
		}
		break;
		default: 
			break;
		}
	}

	/**
	 * Sets currentIndex before each resetSprite and clearCharge call, for every slot up to
	 * playerIndex, and calls resetTrack only for the last one. It then restores currentIndex to
	 * playerIndex before saveActorState.
	 */
	private static void refreshAll() {
		int i;
		for(i = 0; i <= playerIndex; i++) {
			currentIndex = i;
			resetSprite();
			if(i == playerIndex) {
				resetTrack();
			}
			clearCharge();
		}
		loadAllActors();
		checkpointX = -1;
		checkpointCount = -1;
		currentIndex = playerIndex;
		saveActorState();
	}

	private static void setState(int i) {
		// bannerIndex is reset on every entry, so each state's banners start from the first.
		gameStage = i;
		bannerIndex = 0;
		switch(i) {
		case STATE_GAME_SETUP:
			advanceState();
			return;
		case STATE_START_SPRITES:
			showStageMessage();
			return;
		case 2: {
			// Bonus levels other than 2, 3, 5, 6, 8, 10 and 11 keep the empty text; points mode
			// puts gold into placeholder 1.
			String s = "";
			if(gameMode == TIME_TRIAL) {
				s = strings[182];
			} else if(gameMode == 1) {
				s = strings[183];
			} else if(gameMode == MODE_POINTS) {
				s = replacePlaceholder(strings[184],"" + gold, 1);
			} else if(gameMode == BONUS_GAME) {
				if(levelId == 2) {
					s = strings[185];
				} 
				if(levelId == 3) {
					s = strings[186];
				}
				if(levelId == 5) {
					s = strings[187];
				} 
				if(levelId == 6) {
					s = strings[188];
				} 
				if(levelId == 8) {
					s = strings[189];
				} 
				if(levelId == 10) {
					s = strings[190];
				} 
				if(levelId == 11) {
					s = strings[191];
				} 
			} 
			String text = s;
			boolean h = false;
			if(gameMode == TIME_TRIAL) {
				h = true;
			}
			showMessage(-1,text,0,h,true);
			if(gameMode == TIME_TRIAL) {
				resetSlot(1);
			}
			resetSlot(playerIndex);
		}
		return;
		case STATE_END_STAGE: {
			refreshAll();
			// Placeholder 1 is the player's name; placeholder 2 is the level's best time, taken
			// from levelData at stride 28 and offset 5 (level 3 reads index 89), and is left empty
			// outside time trial.
			String s = replacePlaceholder(strings[164],levelNames[playerIndex],1);
			if(gameMode == TIME_TRIAL) {
				s = replacePlaceholder(s,
						replacePlaceholder(strings[194],formatTime(levelData[levelId * 28 + 5],false),1),2);
			} else {
				s = replacePlaceholder(s,"",2);
			}
			cardY = 0;
			actionCount = 1;
			showMessage(-1,s,0,false,true);
			resetSlot(playerIndex);
		}
		return;
		case STATE_GO_TO_WAYPOINTS:
			centerCameraOnPath();
			return;
		case STATE_START_LEVEL:
			refreshAll();
			showOptionMenu(true);
			LoopStart = 0;
			LoopEnd = 0;
			collectedCount = 0;
			// Bonus levels 2, 3, 5 and 6 start on menu item 1, other bonus levels on 0, and other
			// modes on MENU_ITEM_EXIT.
			if(gameMode == BONUS_GAME) {
				switch(levelId) {
				case 2: 
				case 3: 
				case 5: 
				case 6: 
					menuSelection = 1;
					break;
				default: 
					menuSelection = 0;
					break;
				}
			} else {
				menuSelection = MENU_ITEM_EXIT;
			}
			return;
		case STATE_WAYPOINTS:
			markTileFlag(levelId, ladderCount);
			if(gameMode==MODE_MULTIPLAYER) {
				showMessage(-1, strings[172],0,true,true);
			} else if(gameMode==MODE_VERSES) {
				showMessage(-1,strings[176+bannerIndex],0,true,true);
			}
			return;
		case STATE_END_LEVEL: {
			String s = strings[192];
			int id = -1;
			bonusCount = -1;
			// bonusAmount comes from getRecordFlags unless a bonus is already available.
			if(!bonusAvailable) {
				bonusAmount = getRecordFlags(
						animDefs[playerIndex].goal,
						bonusA[6 * currentIndex + 5]);
			}
			boolean success = false;
			int delta = 1;
			if(gameMode == BONUS_GAME) {
				switch(levelId) {
				case 2: 
				case 3: 
				case 5: 
				case 6: 
					// Gold that does not exceed LoopEnd (gold 20, LoopEnd 20) gives title 181.
					// Otherwise each level needs its eventFlags2 bits: level 3 needs bit 2, level
					// 5 bits 4, 8 and 16, and level 6 bits 32 and 64.
					if(gold - LoopEnd <= 0 && gold > 0) {
						id = 181;
					} else if(levelId == 3
							&& !((eventFlags2 & 2) != 0)) {
						s = strings[200];
						delta = 0;
					} else if(levelId == 5 && (!((eventFlags2 & 4) != 0)
							|| !((eventFlags2 & 8) != 0) || !((eventFlags2 & 16) != 0))) {
						s = strings[201];
						delta = 0;
					} else if(levelId == 6 && (!((eventFlags2 & 32) != 0) || !((eventFlags2 & 64) != 0))) {
						s = strings[202];
						delta = 0;
					} else {
						markTileFlag(levelId, ladderCount);
						id = 179;
						success = true;
						delta = 2;
					}
					break;
				case 8: 
				case 10: 
				case 11: {
						// The goal must reach 2000 on level 8, 3200 on level 10 and 5000 on level
						// 11; id stays -1 here, so no title bar is drawn.
						int g = 2000;
						if(levelId == 10) {
							g = 3200;
						}
						if(levelId == 11) {
							g = 5000;
						}
						int thing=animDefs[playerIndex].goal;
						if(thing < g) {
							s = strings[203];
							delta = 0;
						} else {
							markTileFlag(levelId, ladderCount);
							s = replacePlaceholder(s,strings[179], 1);
							delta = 0;
							success = true;
						}
					}
					break;
				default:
				    break;
				}
			} else if(bonusAvailable) {
				id = 181;
			} else if(bonusAmount > 0 && canAffordNext()) {
				markTileFlag(levelId, ladderCount);
				id = 180;
				delta = 2;
				success = true;
			} else if(canAffordNext()) {
				markTileFlag(levelId, ladderCount);
				id = 179;
				delta = 2;
				success = true;
			} else {
				id = 178;
			}
			HitWasGranted = success;
			// Clearing bonusAmount on failure keeps advanceState from entering state 8 to record a
			// result.
			if(!success) {
				bonusAmount = 0;
			}
			// Once every group is complete, unlock the final content and queue the credits
			if(!finalUnlocked) {
				boolean complete = true;
				// Scans twelve groups and stops at the first incomplete one; finalUnlocked makes
				// the unlock run once per session flag.
				for(int j = 0; j < 6 * 2; j++) {
					if(!isGroupComplete(j)) {
						complete = false;
						break;
					}
				}
				if(complete) {
					finalUnlocked = true;
					configValues[573] = 0; 
					configValues[577] = 2; 
					creditsPending = true;
				}
			}
			String step = replacePlaceholder(s, buildTimeLabel(), 1);
			String r = replacePlaceholder(
					step,
					formatTime(bonusA[6 * currentIndex + 5],false),2);
			r = replacePlaceholder(r,"" + animDefs[playerIndex].goal,3);
			// With no bonus the box is modal, so the confirm key restarts the level; with a bonus,
			// advanceState goes on to name entry.
			if(bonusAmount == 0) {
				showModalMessage(id,r,0,false,false,false);
			} else {
				showMessage(id,r,0,false,false);
			}
			// delta is 2 on success, 0 where the bonus branches set it, and otherwise 1.
			fireCooldown = delta;
		}
		return;
		case 8: {
			// Records the result once and advances at once; bonusAmount is cleared first, so
			// advanceState from state 8 skips recording.
			String v = askPlayerName();
			showResult(
					animDefs[playerIndex].goal,
					bonusA[6 * currentIndex + 5],v,1 - difficulty2);
			bonusAmount = 0;
			advanceState();
		}
		return;
		case STATE_SORRY_ABOUT_ALL_THAT: {
			// strings[96 + bonusCount] is read before bonusCount is reset to -1; in the opposite
			// order it would read strings[95].
			String s = replacePlaceholder(strings[163],
					strings[96 + bonusCount],1);
			int id = 0;
			bonusCount = -1;
			showModalMessage(162,s,0,false,false,
					false);
			fireCooldown = 2;
		}
		return;
		case STATE_PICK_CHARACTER: {
			String r = strings[165];
			// A slot with no recorded result gets strings[166] without goal and time; the name
			// fills placeholder 1 in both cases.
			if(bonusA[6 * playerIndex + 5] == 0) {
				r = strings[166];
			} else {
				r = replacePlaceholder(r,""
						+ animDefs[playerIndex].goal,2);
				r = replacePlaceholder(r,
						formatTime(bonusA[6 * playerIndex + 5],false), 3);
			}
			r = replacePlaceholder(r,levelNames[playerIndex],1);
			showMessage(-1,r,0,false,false);
		}
		return;
		case STATE_CREDITS:

			creditTimer = frameTime;
			creditScroll = 0;
			cursorOffset = -10000;
			startX = 53;
			startY = 4;
			glowX = 52224;
			glowY = 4096;
			resetSprite();
			resetSlot(playerIndex);
			scrollCameraTo(48811, -682);
			// The box height is 207 minus the font height for style 1024, minus 56.
			layoutTextBox(
					1024,
					strings[160],
					10,
					46,
					188,
					207 - fontHeight(1024) - 36 - 20,
					10,
					10,
					8,true);
			deadlineTick = -1;
			configValues[545] = 2; 
			configValues[509] = 0; 
			configValues[533] = 2;
			// Cleared here, so a later STATE_END_LEVEL no longer routes to the credits.
			creditsPending = false;
			stopPlayer();
			playSoundEffect(0,128,1);
		return;
		case STATE_END_GAME_MENU:
			return;
		case STATE_CHANGING_LEVELS:
			finishLevelTransition();
			break;
		default: 
		    break;
		}
	}

	private static void advanceState() {
		switch(gameStage) {
		case STATE_GAME_SETUP:
			if(creditsShown) {
				setState(STATE_CREDITS);
			} else if(gameMode == MODE_MULTIPLAYER || gameMode == MODE_VERSES) {
				setState(STATE_START_SPRITES);
			} else if(inputLocked) {
				setState(STATE_END_STAGE);
			} else {
				setState(2);
			}
			return;
		case STATE_START_SPRITES:
		case 2:
		case STATE_END_STAGE:
			if(gameMode == TIME_TRIAL) {
				setState(STATE_GO_TO_WAYPOINTS);
			} else {
				setState(STATE_START_LEVEL);
			}
			return;
		case STATE_GO_TO_WAYPOINTS:
			setState(STATE_START_LEVEL);
			return;
		case STATE_START_LEVEL:
			if(gameMode == MODE_MULTIPLAYER || gameMode == MODE_VERSES) {
				setState(STATE_WAYPOINTS);
			} else if(inputLocked) {
				setState(STATE_PICK_CHARACTER);
			} else {
				setState(STATE_END_LEVEL);
			}
			return;
		case STATE_WAYPOINTS:
			setState(STATE_CHANGING_LEVELS);
			return;
		case STATE_END_LEVEL: 
			if(bonusAmount > 0) {
				setState(8);
			} else if(bonusCount != -1) {
				setState(STATE_SORRY_ABOUT_ALL_THAT);
			} else if(creditsPending) {
				setState(STATE_CREDITS);
			} else {
				setState(STATE_CHANGING_LEVELS);
			}
			return;
		case 8: 
			if(bonusCount != -1) {
				setState(STATE_SORRY_ABOUT_ALL_THAT);
			} else if(creditsPending) {
				setState(STATE_CREDITS);
			} else {
				setState(STATE_CHANGING_LEVELS);
			}
			return;
		case STATE_SORRY_ABOUT_ALL_THAT:
			setState(STATE_CHANGING_LEVELS);
			return;
		case STATE_PICK_CHARACTER:
			// Saves under playerIndex before raising it. With coinCount 2, the second save makes
			// playerIndex 2, which leaves for the next level; otherwise checkpoints are reset and
			// the next actor is shown.
			saveLevelData(playerIndex);
			playerIndex++;
			if(playerIndex == coinCount) {
				setNextSound(12);
				setState(STATE_CHANGING_LEVELS);
			} else {
				checkpointX = -1;
				checkpointCount = -1;
				centerCameraOn(actors[playerIndex]);
				setState(STATE_END_STAGE);
			}
			return;
		case STATE_END_GAME_MENU:
			setState(STATE_GAME_SETUP);
			break;
		default: 
		    break;
		};
	}

	// Builds two rankings of the players: by time and by goal value
	private static void sortSlots() {
		// Bubble-sorts the first coinCount slots. bonusB ends up with ascending results and zero
		// results last: results 30, 0, 20 give 2, 0, 1. bonusC ends up with descending goals, also
		// with zero-result slots last.
		int i;
		for(i = 0; i < ONLINE; i++) {
			bonusB[i] = bonusC[i] = i;
		}
		for(i = coinCount - 1; i > 0; i--) {
			for(int j = 0; j < i; j++) {

				if((bonusA[6 * bonusB[j] + 5] > bonusA[6 * bonusB[j + 1] + 5] && bonusA[6 * bonusB[j + 1] + 5] > 0)
						|| bonusA[6 * bonusB[j] + 5] == 0) {
					int k = bonusB[j];
					bonusB[j] = bonusB[j + 1];
					bonusB[j + 1] = k;
				}
				if(
				(animDefs[bonusC[j]].goal < animDefs[bonusC[j + 1]].goal && bonusA[6 * bonusC[j + 1] + 5] > 0)
						|| bonusA[6 * bonusC[j] + 5] == 0) {
					int k = bonusC[j];
					bonusC[j] = bonusC[j + 1];
					bonusC[j + 1] = k;
				}
			}
		}
	}

	/**
	 * Scores each player as the sum of computeBonus for their place in both rankings, then
	 * bubble-sorts by descending score. Needs sortSlots to have filled bonusB and bonusC first.
	 */
	private static int[] computeOrder() {
		int[] order = new int[coinCount];
		int i, j;
		for(i = 0; i < coinCount; i++) {
			order[i] = i;
		}
		for(i = coinCount - 1; i > 0; i--) {
			for(j = 0; j < i; j++) {
				int a = findIndex(order[j],true);
				int b = findIndex(order[j],false);
				int v = computeBonus(a,bonusA[6 * order[j] + 5]);
				v += computeBonus(b,bonusA[6 * order[j] + 5]);
				a = findIndex(order[j + 1],true);
				b = findIndex(order[j + 1],false);
				int v2 = computeBonus(a,bonusA[6 * order[j + 1]
						+ 5]);
				v2+= computeBonus(b,bonusA[6 * order[j + 1]
						+ 5]);
				if(v < v2) {
					int k = order[j];
					order[j] = order[j + 1];
					order[j + 1] = k;
				}
			}
		}
		return order;
	}

	/**
	 * Returns the player's place in bonusB, or in bonusC when a is false, and -1 when the player
	 * is not among the first coinCount entries.
	 */
	private static int findIndex(int k, boolean a) {
		for(int l = 0; l < coinCount; l++) {
			int m =  bonusB[l];
			if(!a) {
				m = bonusC[l];
			}
			if(k == m) {
				return l;
			}
		}
		return -1;
	}

	/**
	 * Creates all ten slots with frame 1, speed 1 and target -1; depth and length keep Java's
	 * default 0.
	 */
	private static void initSlots() {
		spriteTable = loadShortTable(1, 9464, 1210, (short[]) null);
		animations = new SpriteDef[ARMY_GRID_WIDTH * ARMY_GRID_HEIGHT + 1];
		for(int i = 0; i < ARMY_GRID_WIDTH * ARMY_GRID_HEIGHT + 1; i++) {
			animations[i] = new SpriteDef();
			animations[i].frame = 1;
			animations[i].offsetX = 0;
			animations[i].offsetY = 0;
			animations[i].phase = 0;
			animations[i].speed = 1;
			animations[i].target = -1;
			animations[i].delay = 0;
			animations[i].looping = false;
			animations[i].count = 0;
			animations[i].step = 0;
		    animations[i].flipped = false;
			animations[i].active = false;
			animations[i].timer = 0;
		}
	}

	/**
	 * Swaps currentIndex for the call, so startAnimation(228, 0, 3) acts on slot id, then restores
	 * it so the caller's index is unchanged.
	 */
	private static void resetSlot(int id) {
		int tmp = currentIndex;
		currentIndex = id;
		int n=3;
		startAnimation(228,0,n);
		animations[currentIndex].target = -1;

		
		animations[currentIndex].flipped = false;
		animations[currentIndex].active = false;
		currentIndex = tmp;
	}

	/**
	 * Per-slot animation state, stored in animations and picked by currentIndex.
	 */
	public static final class SpriteDef {
		public int frame;
		public int offsetX;
		public int offsetY;
		public int depth;
		public int speed;
		public int target;
		public int delay;
		public boolean looping;
		public int count;
		public int step;
		public int timer;
		public boolean flipped;
		public boolean active;
		public int phase;
		public int length;
	}
}
