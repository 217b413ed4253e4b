/*
 * Runs the game canvas, with every method working on shared static state for level setup, a
 * fixed-step update and drawing. startLevel loads sections, the level, the actors and the camera,
 * and endLevel and finishLevelTransition release them again. updateGame turns each frame's elapsed
 * time into 30-unit steps that move every actor: the player's input goes to encodeRun, and the
 * other actors take input bytes from nextDecodedByte. renderFrame2 draws the background, effects,
 * actors and then either the result panel or the HUD. Stage completion is stored as per-group
 * bitmasks in gameSaveData, and best score and best time per stage as pairs of TrapDef entries
 * kept in the "accession" record.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] rgbData;
	public static int rgbWidth;
	public static int rgbHeight;
	public static final byte[] PNG_PLTE = "PLTE".getBytes();
	public static final byte[] PNG_TRNS = "tRNS".getBytes();
	public static final byte[] PNG_IEND = "IEND".getBytes();
	public static final byte[] PNG_IDAT = "IDAT".getBytes();
	public static byte[] readBuffer = new byte[4096];
	/**
	 * Sized the same as inflateBuffer, so a chunk read here can be inflated into a buffer of equal
	 * capacity.
	 */
	public static byte[] chunkBuffer = new byte[12611];
	public static byte[] inflateBuffer = new byte[12611];
	/**
	 * Parallel to imageSizes: both are indexed by the same image number, with 1059 slots each.
	 */
	public static Image[] images = new Image[1059];
	public static int[] imageSizes = new int[1059];
	public static int imageCursor;
	public static int playingSound = 0;
	public static int soundState = 0;
	public static int volumeLevel = 1;
	private static VolumeControl volumeControl;
	private static Sound[] sounds;
	private static boolean soundOn = false;
	public static Font font = Font.getFont(64, 1, 0);
	public static int drawFlag;
	public static int pendingIndex = -1;
	public static int tickCount;
	public static int frameTime;
	public static int accumTime;
	public static int frameDelta;
	public static int lastFrameTime;
	public static int startTime;
	/**
	 * Bytes 9 to 20 hold one completion bitmask per group (0 to 11), with bit n set once stage n
	 * of that group is finished.
	 */
	public static byte[] gameSaveData;
	public static short[] configValues;
	public static byte optionFlags;
	public static String[] strings = new String[204];
	public static boolean[] eventFlags = new boolean[80];
	public static boolean[] unlockFlags = new boolean[20];
	public static Graphics graphics;
	public static boolean paused;
	public static ByteArrayOutputStream byteBufferOut;
	public static DataOutputStream dataOut;
	public static ByteArrayInputStream byteBufferIn;
	public static DataInputStream dataIn;
	public static boolean running;
	public static boolean repaintPending;
	public static boolean frameUpdated;
	public static MainMidlet currentLevel;
	public static Thread gameThread;
	public static GameScreen instance;
	public static int frameCount;
	public static boolean soundPending;
	public static boolean loadPending;
	public static boolean savePending;
	public static boolean menuPending;
	public static boolean textPending;
	public static boolean resumePending;
	public static int[] keyCodes = new int[5];
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuCount;
	public static int menuTop;
	public static int menuScroll;
	public static int menuItem;
	public static int menuState;
	public static int menuTimer;
	public static short[] labelX = new short[120];
	public static short[] labelY = new short[120];
	public static int labelCount;
	public static int labelTimer;
	public static int lineCount;
	public static int textWidth;
	public static int textHeight;
	public static int textTop;
	public static int textLeft;
	public static int textColor;
	public static int textTimer;
	public static String bgmName;
	public static boolean dialogCenter;
	public static int dialogY2;
	public static int dialogY3;
	public static int dialogX;
	public static int dialogHeight;
	public static String hintText;
	public static int hintTimer;
	public static int hintLine;
	/**
	 * Slot 1 is set to null by endLevel.
	 */
	public static short[][] animFrames2;
	public static int[] groupTotals = new int[12];
	public static int hudTimer;
	public static int currentIndex;
	/**
	 * Used both as the player's actor index and as the last index of the per-actor loops, so every
	 * actor below it is a non-player actor.
	 */
	public static int editMode;
	public static int[] effectType;
	public static int[] effectAge;
	public static int[] effectFrame;
	public static int focusIndex;
	public static int bufferOffset;
	public static byte lastNibble;
	public static int runLength;
	public static int baseOffset;
	/**
	 * -1 means no deadline; once accumTime reaches it, input is locked to handleKey2 and the
	 * result panel replaces the HUD.
	 */
	public static int deadlineTick;
	public static int blinkTime;
	public static boolean downHeld;
	public static int scoreValue;
	public static int scoreTarget;
	public static int scoreTimer;
	public static int gameStage;
	public static int startMode;
	public static int bonusCount;
	public static int[] bonusA;
	public static int[] bonusB;
	public static int[] bonusC;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static boolean groupIconVisible;
	public static int lastTick;
	public static int creditTimer;
	public static boolean gameFlag;
	public static int animIndex;
	public static int dialogDelay;
	public static int lastSpawnTime;
	public static int fadeLevel;
	public static short[] animFrameIds;
	public static boolean inGame;
	public static int animSequenceIndex;
	/**
	 * Three shorts per sequence: entry 0 plus one is the first index into animFrameIds, and entry
	 * 1 is the frame count.
	 */
	public static short[] animSequences;
	public static int frameLeft;
	public static int frameTop;
	public static int frameRight;
	public static int frameBottom;
	public static int cursorX;
	public static int cursorY;
	public static int cursorTimer;
	public static int selectedGroup;
	public static int selectedStage;
	public static String statusText;
	public static boolean menuActive;
	public static int difficultyLevel;
	public static int currentMenu;
	public static boolean exitRequested;
	public static boolean isGameWon;
	/**
	 * 28 ints per group: +2 stage count, +8 total completed flags needed, +12 default record
	 * score, and +13 onward three ints per stage.
	 */
	public static int[] levelData;
	public static AnimDef[] animDefs;
	public static Actor[] actors;
	public static int[] animFrames;
	public static int[] animIndices;
	public static int collisionMask;
	public static int scrollX;
	public static int scrollY;
	public static int collectedFlags;
	public static int checkpointX;
	public static int zoom;
	public static int cameraMinX;
	public static int cameraMaxX;
	/**
	 * Four ints per world set: ground colour, gradient colour, sky colour and the far-layer image
	 * index (the near layer uses the next image).
	 */
	public static int[] bandData;
	public static int currentSet;
	/**
	 * 120 entries, two per stage: the even slot holds the best score and the odd slot the negated
	 * best time, so in both slots a larger value wins.
	 */
	public static TrapDef[] accessionRecords;
	/**
	 * Holds unspent update time; updateGame takes it off in steps of 30 and carries the remainder
	 * into the next frame.
	 */
	public static int seed;
	public static int cachedStage;
	/**
	 * Holds the player's recorded time in steps of 30; non-player actors wait until it reaches
	 * baseOffset unless startMode or ladderX lets them start at once.
	 */
	public static int decayRate;
	public static int currentLevelIdx;
	public static int currentArea;
	public static int ladderX;
	public static short[] sineTable;
	/**
	 * While true, updateGame returns false at once and does nothing.
	 */
	public static boolean ladderReady;

	private static void prepareWorldLayer() {
		// Three level indices share one world set, e.g. level 7 uses set 2 and loads section 6.
		currentSet = currentLevelIdx / 3;
		bandData = loadIntTable(1, 12246, 64, (int[]) null);
		loadSection(4 + currentSet);
	}

	private static void releaseWorldLayer() {
		unloadSection(4 + currentSet);
		bandData = null;
	}

	// 绘制远景：渐变天空、地面色块和两层视差背景
	private static void drawWorldBackground() {
		// The horizon rises as the camera moves down, at one sixteenth of scrollY/zoom; e.g. a
		// scaled scroll of 320 gives 179 - 20 = 159, so the 75-pixel gradient spans rows 84 to
		// 159.
		int horizon = 179 - (scrollY / zoom >> 4);
		if (currentSet == 3) {
			horizon -= 24;
		}
		if (gameStage == 11) {
			// In stage 11 the horizon moves by a further quarter of the scaled scroll.
			horizon -= scrollY / zoom >> 2;
		}
		fillGradient(0, horizon - 75, 208, 75, gameStage != 11 ? bandData[currentSet * 4 + 2] : animIndex,
				bandData[currentSet * 4 + 1], 12);
		setDrawColor(bandData[currentSet * 4]);
		graphics.fillRect(0, horizon, 208, 208 - horizon);
		// Fills any space left above the gradient with the gradient's top colour, so no gap shows
		// when the horizon is low.
		if (horizon - 75 > 0) {
			setDrawColor(gameStage != 11 ? bandData[currentSet * 4 + 2] : animIndex);
			graphics.fillRect(0, 0, 208, horizon - 75);
		}
		// The far layer tiles every 150 pixels and scrolls at scrollX*208>>16; e.g. an offset of
		// 200 starts at -200 % 150 = -50 and draws tiles at -50 and 100.
		for (int x = -(scrollX * 208 >> 16) % 150; x < 208; x += 150) {
			drawImage(bandData[currentSet * 4 + 3], x, horizon, 36, 0);
		}
		if (gameStage == 11) {
			drawParticles();
		}
		// The near layer shifts by >>15 instead of >>16, so it moves twice as fast as the far
		// layer, which gives the parallax.
		int x = -(scrollX * 208 >> 15) % 150;
		// Also drops by an extra one thirty-second of the scaled scroll, so it moves vertically
		// faster than the horizon.
		int y = 216 - (scrollY / zoom >> 4) - (scrollY / zoom >> 5);
		if (currentSet == 3) {
			y -= 24;
		}
		if (gameStage == 11) {
			y -= scrollY / zoom >> 2;
		}
		for (; x < 208; x += 150) {
			drawImage(bandData[currentSet * 4 + 3] + 1, x, y, 36, 0);
		}
	}

	private static int getSlotColor(int type) {
		switch (type) {
			case 2:
				return 4864053;
			case 3:
			case 7:
			case 8:
				return 16777215;
			case 4:
			case 20:
				return 16777215;
			case 5:
				return 0;
			case 6:
				return 9510656;
			case 21:
				return 16728334;
			case 22:
				return 9510656;
			case 23:
				return 9510656;
			case 24:
				return 7430492;
			case 30:
				return 16728334;
			default:
				return 4864053;
		}
	}

	private static int getSlotStyle(int type) {
		switch (type) {
			case 1:
				return 1024;
			case 2:
				return 0;
			default:
				return 0;
		}
	}

	// 返回打包后的尺寸：宽度在高16位，高度在低16位
	private static int getSlotSize(int type) {
		if (type == 13) {
			return 1507345;
		}
		if (type == 14) {
			return getImageWidth(0) << 16 | getImageHeight(0);
		}
		if (type == 15) {
			return getImageWidth(0) << 16 | getImageHeight(0);
		}
		if (type == 16) {
			return getImageWidth(123) - 16 << 16 | getImageHeight(123) - 16;
		}
		if (type == 1) {
			return frameRight - frameLeft << 16 | frameBottom - frameTop;
		}
		if (type >= 2 && type < 12) {
			return 983055;
		}
		return 0;
	}

	private static void drawSlot(int type, int x, int y) {
		if (type == 13) {
			if (groupIconVisible) {
				int group = selectedGroup;
				int stage = selectedStage;
				boolean lit = true;
				// During the first 2000 ms of blinkTime the icon toggles every 256 ms, following
				// bit 8 of frameTime.
				if (blinkTime < 2000) {
					// 闪烁显示
					lit = false;
					if ((frameTime >> 8 & 1) == 0) {
						lit = true;
					}
				}
				drawImage(getGroupIcon(group, stage, lit), x + 2, y + 2, 20, 0);
			}
			return;
		}
		if (type == 16) {
			// A set flag cycles images 123 to 125 every 128 ms; otherwise the static image 126 is
			// drawn.
			if (isFlagSet(selectedGroup, selectedStage)) {
				drawImage(123 + (frameTime >> 7) % 3, x + 2, y + 2, 20, 0);
			} else {
				drawImage(126, x + 2, y + 2, 20, 0);
			}
		}
		if (type == 1) {
			// Picks the current and next frame of the sequence every 128 ms and wraps with the
			// frame count; e.g. with 4 frames, step 5 tweens from frame 1 to frame 2.
			int frameBase = animSequences[animSequenceIndex * 3] + 1;
			short frameTotal = animSequences[animSequenceIndex * 3 + 1];
			int step = frameTime >> 7;
			int bob = 0;
			if (animSequenceIndex == 17) {
				// Only sequence 17 bobs: the sine entry at (frameTime*2)&511 is scaled by 36 and
				// shifted right by 15.
				bob = sineTable[frameTime << 1 & 0x1ff] * 36 >> 15;
			}
			// The tween fraction is frameTime's low 7 bits spread over 16 bits; e.g. frameTime 64
			// gives 32768, halfway between the two frames.
			drawTweenFrame(0, animFrameIds[frameBase + step % frameTotal], animFrameIds[frameBase + (step + 1) % frameTotal],
					frameTime << 16 >> 7 & (char) -1, x - frameLeft + (getFrameWidth(0) >> 1),
					y - frameTop + (getFrameHeight(0) >> 1) + bob, 3, 0);
			return;
		}
		if (type >= 2 && type < 12) {
			// Types 2 to 11 map to digits 0 to 9.
			drawImage(getDigitImage(type - 2), x, y, 20, 0);
		}
	}

	private static void loadAccessionRecords() {
		accessionRecords = new TrapDef[120];
		// Fills the array first so that defaults can be written into it when no record exists.
		for (int i = 0; i < 120; i++) {
			accessionRecords[i] = new TrapDef();
		}
		byte[] data = readRecord("accession");
		if (data == null) {
			initDefaultRecords();
			return;
		}
		try {
			byteBufferIn = new ByteArrayInputStream(data);
			dataIn = new DataInputStream(byteBufferIn);
			for (int i = 0; i < 120; i++) {
				// Each entry is read as label, bonus, score, the same order saveAccessionRecords
				// writes; if an exception stops the loop, the entries already read keep their
				// values and the rest stay empty.
				accessionRecords[i] = new TrapDef();
				accessionRecords[i].label = dataIn.readUTF();
				accessionRecords[i].bonus = dataIn.readInt();
				accessionRecords[i].score = dataIn.readInt();
			}
			byteBufferIn = null;
			dataIn = null;
		} catch (Exception exception) {
		}
	}

	private static void initDefaultRecords() {
		for (int i = 0; i < 120; i++) {
			// Even and odd slots get different defaults from getRecordValue: a best score for even
			// slots, and a negated time for odd ones.
			accessionRecords[i].label = getRecordTitle(i);
			accessionRecords[i].bonus = getRecordScore(i);
			accessionRecords[i].score = getRecordValue(i);
		}
	}

	private static void saveAccessionRecords() {
		try {
			// Writes all 120 entries in the field order loadAccessionRecords expects; any
			// exception drops the save without notice.
			byteBufferOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBufferOut);
			for (int i = 0; i < 120; i++) {
				dataOut.writeUTF(accessionRecords[i].label);
				dataOut.writeInt(accessionRecords[i].bonus);
				dataOut.writeInt(accessionRecords[i].score);
			}
			byte[] data = byteBufferOut.toByteArray();
			byteBufferOut = null;
			dataOut = null;
			writeRecord("accession", data);
		} catch (Exception exception) {
		}
	}

	/**
	 * Bit 1 means the score beats the stored best and bit 2 means the time does; e.g. level 2,
	 * area 3 compares slots 26 and 27, and a time of 45000 counts as -45000, which beats a stored
	 * -60000.
	 */
	private static int getRecordFlags(int score, int time) {
		boolean flagA = false;
		int index = currentLevelIdx * 5 + currentArea;
		int i = index * 2;
		if (accessionRecords[i].score < score) {
			flagA = true;
		}
		boolean flagB = false;
		if (accessionRecords[i + 1].score < -time) {
			flagB = true;
		}
		return (flagA ? 1 : 0) + (flagB ? 2 : 0);
	}

	/**
	 * Updates each half of the pair on its own, so a run can set a new score record without
	 * setting a time record; the records are saved even when neither changes.
	 */
	private static void updateRecord(int score, int time, String label, int bonus) {
		int index = currentLevelIdx * 5 + currentArea;
		int i = index * 2;
		if (accessionRecords[i].score < score) {
			accessionRecords[i].label = label;
			accessionRecords[i].score = score;
			accessionRecords[i].bonus = bonus;
		}
		i++;
		if (accessionRecords[i].score < -time) {
			accessionRecords[i].label = label;
			accessionRecords[i].score = -time;
			accessionRecords[i].bonus = bonus;
		}
		saveAccessionRecords();
	}

	private static String formatRecordText(int area, int stage) {
		int index = area * 5 + stage;
		String text = strings[135];
		int i = index * 2;
		String label0 = accessionRecords[i].label;
		int value0 = accessionRecords[i].score;
		int bonus0 = accessionRecords[i].bonus;
		i++;
		String label1 = accessionRecords[i].label;
		// Negated back to a positive time; zero means no time is recorded, and then placeholders
		// 3, 4, 5, 7 and 9 are blanked.
		int value1 = -accessionRecords[i].score;
		int bonus1 = accessionRecords[i].bonus;
		
		text = replacePlaceholder(text, (new StringBuffer()).append(value0).toString(), 1);
		text = replacePlaceholder(text, label0, 2);
		
		if (value1 != 0) {
			text = replacePlaceholder(text, formatTime(value1, false), 3);
			text = replacePlaceholder(text, label1, 4);
			text = replacePlaceholder(text, strings[129], 5);
			// Placeholders 6 and 7 get the bonus plus 2 followed by a colon, and 8 and 9 get "30:"
			// when the bonus is below 2 and "3:" otherwise.
			text = replacePlaceholder(text, (new StringBuffer("\u0019")).append(bonus1 + 2).append(':').toString(), 7);
			if (bonus1 < 2) {
				text = replacePlaceholder(text, "30:", 9);
			} else {
				text = replacePlaceholder(text, "3:", 9);
			}
		} else {
			text = replacePlaceholder(text, "", 3);
			text = replacePlaceholder(text, "", 4);
			text = replacePlaceholder(text, "", 5);
			text = replacePlaceholder(text, "", 7);
			text = replacePlaceholder(text, "", 9);
		}
		
		if (bonus0 < 2) {
			text = replacePlaceholder(text, "30:", 8);
		} else {
			text = replacePlaceholder(text, "3:", 8);
		}
		text = replacePlaceholder(text, (new StringBuffer("\u0019")).append(bonus0 + 2).append(':').toString(), 6);
		return text;
	}

	private static int getRecordScore(int i) {
		i /= 2;
		// Groups ten slots per levelData block, because i has already been halved before the
		// division by 5.
		int areaOffset = i / 5 * 28;
		return levelData[areaOffset + 12];
	}

	private static String getRecordTitle(int i) {
		int title = i / 5;
		if (title <= 3) {
			return strings[75];
		}
		if (title <= 5) {
			return strings[76];
		}
		if (title <= 9) {
			return strings[77];
		}
		if (title <= 11) {
			return strings[78];
		}
		if (title <= 15) {
			return strings[79];
		}
		if (title <= 17) {
			return strings[80];
		}
		if (title <= 21) {
			return strings[81];
		}
		return strings[82];
	}

	private static int getRecordValue(int i) {
		boolean flag = false;
		if ((i & 1) == 0) {
			flag = true;
		}
		i /= 2;
		if (flag) {
			int areaOffset = i / 5 * 28;
			int stageOffset = i % 5;
			// Even slots take the stage's third value and odd slots the negated second value,
			// which fits the stored-as-negative time rule.
			return levelData[areaOffset + 13 + stageOffset * 3 + 2];
		}
		int areaOffset = i / 5 * 28;
		int stageOffset = i % 5;
		return -levelData[areaOffset + 13 + stageOffset * 3 + 1];
	}

	/**
	 * 标记并保存游戏进度
	 * @param levelProgressIdx 当前关卡组索引(0-11)
	 * @param stageCompletedFlagIdx 当前完成的具体关卡索引
	 */
	private static void markTileFlag(int levelProgressIdx, int stageCompletedFlagIdx) {
		// 1. 读取数据前的旧状态 (位掩码)
		int oldState = bitCount( gameSaveData[9 + levelProgressIdx] );
		
		// 使用位或运算设置完成标志
		gameSaveData[9 + levelProgressIdx] = (byte) (gameSaveData[9 + levelProgressIdx] | (1 << stageCompletedFlagIdx));
		// The options are saved before the counts are compared, so the new bit is stored even when
		// nothing else changes.
		saveOptions();
		
		// 2. 读取数据后的新状态
		int newState = bitCount( gameSaveData[9 + levelProgressIdx] );
		
		// 检查完成状态是否改变
		exitRequested = false;
		// Only a newly set bit changes the count; bonusCount then becomes the group whose
		// threshold (+8) equals the new total, or -1 if none matches.
		if (oldState != newState) {
			exitRequested = true;
			bonusCount = findIndexByValue(countFlags());
		}
	}

	/**
	 * 检查指定关卡/组中的特定完成标志是否已设置
	 * @param levelProgressIdx 关卡组索引
	 * @param stageCompletedFlagIdx 具体完成标志索引
	 * @return 如果该标志已设置则返回 true
	 */
	private static boolean isFlagSet(int levelProgressIdx, int stageCompletedFlagIdx) {
		return (gameSaveData[9 + levelProgressIdx] & (1 << stageCompletedFlagIdx)) != 0;
	}
	
	/**
	 * 检查指定关卡组是否已完全完成
	 */
	private static boolean isGroupComplete(int levelProgressIdx) {
		// Stage count comes from levelData at group*28+2; a group with zero stages counts as
		// complete.
		for(int i = 0; i < levelData[levelProgressIdx * 28 + 2]; i++) { //levelData[group*28+2] 代表该组所有关卡数量
			if(!isFlagSet(levelProgressIdx, i)) return false;
		}
		return true;
	}

	private static int countFlags() {
		int flagSum = 0;
		for (int i = 0; i < 12; i++) {
			// Sums set bits across all 12 group bytes; hasEnoughScore and findIndexByValue compare
			// this total with each group's +8 threshold.
			flagSum += bitCount(gameSaveData[9 + i]);
		}
		
		return flagSum;
	}

	private static int findIndexByValue(int i) {
		for (int j = 0; j < 12; j++) {
			if (levelData[j * 28 + 8] == i) {
				return j;
			}
		}
		return -1;
	}

	private static boolean hasEnoughScore(int i) {
		int s = countFlags();
		if (s >= levelData[i * 28 + 8]) {
			return true;
		} else {
			return false;
		}
	}

	private static void resetGameState() {
		// 重置核心状态变量
		editMode = 0;
		currentMenu = 0;
		inGame = false;
		// Rebuilt on every reset; drawSlot reads it with a 512-entry mask.
		sineTable = createSineTable(10, true);
		deadlineTick = -1;
		
		// 清理动态关卡数据（将引用设为null以便GC）
		bonusB = null;
		bonusC = null;
		bonusA = null;
		animDefs = null;
		clearLabels();
		resetAnimation();
		initEffects();
	}

		private static void startLevel() {
			// ======================================================
			// 1. 资源加载阶段 (Resource Loading)
			// ======================================================
			
			loadStringGroup(3);
			// Each section, sound and string group loaded here is released by endLevel, apart from
			// sound 1, which is unloaded here and loaded again there.
			loadSection(3);
			unloadSound(1); 
			selectAnimation();
			loadTable(1, 1512);
			loadSection(8);

			// 加载逻辑数据和图形数据
			loadLevel(currentLevelIdx, startMode);
			// Needs currentLevelIdx for the world set, and must run before anything draws
			// drawWorldBackground, which reads bandData.
			prepareWorldLayer();

			loadStage(currentLevelIdx);

			// ======================================================
			// 2. 实体初始化阶段 (Entity Spawn)
			// ======================================================

			initTrackers();
			loadTrackData();
			initSprites();

			initSequencers();
			initActors();

			// ======================================================
			// 3. 环境重置阶段 (Environment Reset)
			// ======================================================
			
			// 重置标记点
			checkpointX = -1;
			collectedFlags = -1;
			
			clearCharge();
			
			// 重置相机位置 (跟随玩家)
			resetCamera(actors[editMode].posX - 0x1155, actors[editMode].posY - 0x1155);
			
			// Difficulty above 1 clears config 509; gameFlag then sets 545 and 533 to 2 and forces
			// 509 to 0 whatever the difficulty.
			if (difficultyLevel > 1) {
				configValues[509] = 0;
			} else {
				configValues[509] = 2;
			}
			
			if (gameFlag) {
				configValues[545] = 2;
				configValues[509] = 0;
				configValues[533] = 2;
			} else {
				configValues[545] = 0;
				configValues[533] = 0;
			}

			initSaveBuffer();
			
			seed = 0;
			cachedStage = 0;
			clearEffects();
			
			spawnBonusItems();
			initParticles();
			ladderReady = false;
			
			// ======================================================
			// 4. 启动缓冲 (Buffer Priming)
			// ======================================================
			isGameWon = true;
			
			// Marked won before initStage runs; the intro plays only on a fresh start (startMode 0
			// with ladderX of 0 or 1).
			initStage(startMode, ladderX);
			
			if (startMode == 0 && ladderX <= 1) {
				startIntro();
			}
		}

		private static void endLevel() {
			// -------------------------------------
			// 资源卸载阶段 (Resource Cleanup)
			// -------------------------------------
			
			clearStringGroup(3);
			unloadSection(3);
			clearTrack();
			loadSound(1);
			unloadSection(8);
			releaseWorldLayer();
			
			unloadLevel();
			releaseLevelData();
			clearParticles();
			
			animFrames2[1] = null;
		}

		private static void finishLevelTransition() {
			releaseSaveBuffer();
			releaseArrays();
			releaseTrackers();
			
			// 重置转场与状态机
			ladderReady = true;
			// Setting ladderReady stops updateGame; menuActive is the inverse of gameFlag.
			menuActive = !gameFlag;
		}

	private static void handleAction(int op) {
		if (containsValue(op, 131094)) {
			pauseGame();
		}
	}

	private static void handleInput(int operation) {
		// In stage 11 the exit code ends the level at once, and scrolling is allowed only once the
		// text has appeared (creditTimer 6).
		if (gameStage == 11) {
			if (containsValue(operation, 262152)) {
				stopPlayer();
				finishLevelTransition();
				return;
			}

			if (creditTimer >= 6) {
				boolean dpadUp = containsValue(operation, 131072);
				boolean dpadDown = containsValue(operation, 131074);
				if (dpadUp) {
					scrollLines(4);
				}
				if (dpadDown) {
					scrollLines(2);
				}
			}
		}

		boolean inputLock = false;

		if (deadlineTick != -1 && accumTime >= deadlineTick) {
			inputLock = true;
		}

		if (deadlineTick != -1 && accumTime >= deadlineTick) {
			// Once the deadline has passed, handleKey2 sees input first and can stop it; menus
			// still run, but game actions stay locked.
			if (!handleKey2(operation)) {
				return;
			}
		}

		// 处理菜单逻辑 (Menu Input)
		boolean pass = handleMenuInput(operation);

		// 处理游戏动作：只有在未锁定且菜单放行时
		if (pass && !inputLock) {
			handleAction(operation);
		}
	}

	private static boolean updateGame() {
		if (ladderReady) {
			return false;
		}
		// Scales frame time by 900/1024 and caps it at 150; e.g. frameDelta 100 gives 87 units.
		decayRate = frameDelta * 900 >> 10;
		
		if (decayRate > 150) decayRate = 150;

		if (gameStage == 5) {
			if (deadlineTick != -1 && accumTime >= deadlineTick) {
				// 结算中：摄像机正常移动
				updateCamera(decayRate << 10, false);
				if (downHeld) advanceAnimation(decayRate << 10);
			} 
			else {
				// 正常游戏
				seed += decayRate;
			}
			
			// Each actor starts from the same seed and mask, so all of them run the same number of
			// 30-unit steps; only the player's pass, which runs last, leaves its remainder in
			// seed.
			int savedSeed = seed;
			int savedMask = collisionMask;

			// 实体更新循环
			for (int i = 0; i <= editMode; i++) {
				seed = savedSeed;
				collisionMask = savedMask;
				currentIndex = i;

				// 以 30 为步长推进
				while (seed >= 30 && 
					(i >= editMode || startMode != 0 || ladderX > 1 || cachedStage >= baseOffset)) {
					
					if (i != editMode) {
						// 其他实体：读取录制的输入
						collisionMask = nextDecodedByte(i);
						
						if (collisionMask == -1 && animIndices[currentIndex] != 5) {
							setTrack(5);
							placeActor(actors[currentIndex], animFrames[animIndices[currentIndex] * 14 + 2],
									animFrames[animIndices[currentIndex] * 14 + 3], animFrames[animIndices[currentIndex] * 14 + 4],
									animFrames[animIndices[currentIndex] * 14 + 5], getDelay(animIndices[currentIndex]));
						}
					} else {
						// 玩家：记录当前输入
						encodeRun((byte)collisionMask);
						cachedStage += 30;
					}

					updateActor(30);

					// A level event ends the step loop and throws away the leftover time.
					if (i == editMode && checkLevelEvents()) {
						seed = 0;
						break;
					}

					advanceAnimation(30 << 10);
					if (i == editMode) {
						updateSequencer();
					}
					updateEffects(30);
					
					// Cleared after each step, so one input mask applies to a single 30-unit step.
					collisionMask = 0;
					if (i == editMode && gameStage <= 5) {
						centerCameraOn(actors[editMode]);
						updateCamera(30 << 10, true);
					}

					seed -= 30;
				}
			}
		} 
		// 倒计时/过场布景
		else if (gameStage == 11) {  
			cachedStage += decayRate;
			int timeSinceReady = accumTime - lastTick;
			int targetColor = bandData[currentSet * 4 + 2];

			// 开场 512 毫秒内平滑过渡天空颜色
			if (accumTime - lastSpawnTime < 512) {
				// Blends toward the set's sky colour over 512 ms, with a factor from 0 to 255 (the
				// elapsed time halved).
				animIndex = blendColor(dialogDelay, targetColor, accumTime - lastSpawnTime >> 1);
			} else {
				animIndex = targetColor;
			}

			// 各阶段依次推进（有意贯穿到下一阶段）
			switch(creditTimer) {
				case 0:
					if (timeSinceReady < 2000) break;
					creditTimer = 1;
				case 1:
					if (timeSinceReady < 4000) break;
					creditTimer = 2;
				case 2:
					if (timeSinceReady < 6000) {
						for (int i = 0; i < 40; i++) {
							if (effectType[i] == 2 && effectFrame[i] == 0) {
								// 使用哈希计算每颗星星的独特延迟
								if (timeSinceReady - 4000 > (hash(i * i * 8837 + 927) & 1023)) {
									effectFrame[i] = 1;
									effectAge[i] = 0;
								}
							}
						}
						updateEffects(decayRate);
						break;
					}
					creditTimer = 3;
					for (int i = 0; i < 4; i++) {
						spawnParticle();
					}
				case 3:
					if (timeSinceReady < 9000) {
						updateEffects(decayRate);
						resetCamera(48811, easedLerp(-682, -8874, timeSinceReady - 6000, 3000));
						break;
					} 
					creditTimer = 4;
					resetCamera(48811, -8874);
				default:
					timeSinceReady -= 9000;
					// 每5秒生成一批新元素
					if (timeSinceReady / 5000 > creditTimer - 4) {
						creditTimer++;
						int count = 4 + (nextRandom() % 4);
						for (int i = 0; i < count; i++) spawnParticle();
					}

					updateEffects(decayRate);
					break;
			}

			advanceAnimation(decayRate << 10);

		}
		else if (gameStage < 5 || gameStage > 5) { 
			updateCamera(decayRate << 10, false);
			if (downHeld) advanceAnimation(decayRate << 10);
		}
		frameUpdated = true;

		return true;
	}

	private static void renderFrame2() {
		drawWorldBackground();
		drawBackground();
		drawWaypoints();
		// Effects at layer 0 go behind the actors; layer 131072 is drawn after the HUD.
		drawEffects(0); // 层 0: 背景

		drawGlowSprite();

		// 依次绘制每个实体（包括玩家）
		for (int i = 0; i <= editMode; i++) {
			currentIndex = i;
			drawAnimatedSprite();
		}

		// After the deadline only the result panel is drawn over the actors, and the HUD and top
		// effects are skipped.
		if (deadlineTick != -1 && accumTime >= deadlineTick) {
			drawPanel(); // 绘制结算面板
			return; 
		}

		if (gameStage != 11) {
			drawHud();
			drawEffects(131072);
			return;
		}

		graphics.setColor(0xFFFFFF);
		drawFlag = 0;
		if (creditTimer >= 5) {
			drawOutlinedString(1024, strings[161], 104, 28, 33);
		}
		
		// 绘制任务文本卷轴
		if (creditTimer >= 6) {
			drawText(dialogX, dialogY2, dialogY3, dialogHeight);
			
			boolean up2 = dialogHeight > 0;
			boolean down = dialogHeight < lineCount - 1;
			drawScrollArrows(up2, down);
		}
		
		drawSoftKeys(28, -1);
	}

	private static void restartLevel() {
		// Resets the loaded level in place with no reload, mirroring startLevel's reset and start
		// steps.
		cachedStage = 0;
		seed = 0;
		resetAllSprites();
		resetSequencers();
		resetTrackers();
		
		checkpointX = -1;
		collectedFlags = -1;
		resetCamera(actors[editMode].posX - 0x1155, actors[editMode].posY - 0x1155);
		clearEffects();
		initStage(startMode, ladderX);
		// Camera limits are reset to 0 and 1.
		cameraMinX = 0; 
		cameraMaxX = 1;
		
		resetSaveBuffer();
		if (startMode == 0 && ladderX <= 1) {
			startIntro();
		}
	}

	// === 构造函数与初始化 ===
	public GameScreen() {
		super(false);
	}

	public GameScreen(MainMidlet main) {
		super(false);
		currentLevel = main;
		instance = this;
		setFullScreenMode(true);
		// The thread is created with this canvas as its Runnable but not started here; the static
		// instance gives the static methods access to the canvas.
		gameThread = new Thread(this);
	}

	// 存档记录项：名称、分数与附加值
	static final class TrapDef {
		public String label;
		public int score;
		public int bonus;
	}
}
