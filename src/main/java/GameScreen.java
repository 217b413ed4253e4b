import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
  public static final byte[] IHDR_TYPE = "IHDR".getBytes();
  /**
   * States 2 and 8 have no constant: setState and advanceState use the literals, 2 for the mode
   * intro message and 8 for asking the player's name and recording the result.
   */
  private static final int STATE_GAME_SETUP = 0;
  private static final int STATE_START_BANNERS = 1;
  private static final int STATE_TURN_START = 3;
  private static final int STATE_GO_TO_WAYPOINTS = 4;
  private static final int STATE_START_LEVEL = 5;
  private static final int STATE_FINISH_BANNERS = 6;
  private static final int STATE_END_LEVEL = 7;
  private static final int STATE_GROUP_UNLOCKED = 9;
  private static final int STATE_TURN_RESULT = 10;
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
  private static final int MODE_VERSUS = 5;
  private static final int CHECKPOINT_COUNT = 5;
  /**
   * Sizes playerResults (six ints per slot) and timeRanking and scoreRanking. The ranking loops run to levelPlayerCount,
   * so they stay in range only while levelPlayerCount is at most 8.
   */
  private static final int MAX_PLAYERS = 8;
  /**
   * Added to the camera y in focusOnHint, so the camera goes to glowY - 8874 + 1536, that
   * is glowY - 7338.
   */
  private static final int HINT_CAMERA_Y_OFFSET = 1536;
  /**
   * The 3 by 3 grid plus one gives the ten SpriteDef slots that initSlots creates, indexed by
   * currentIndex or playerIndex.
   */
  private static final int SLOT_GRID_WIDTH = 3;
  private static final int SLOT_GRID_HEIGHT = 3;
  /**
   * drawPanel colours the title bar with this when titleBarStyle is 1 and with COLOUR_ORANGE_RED otherwise,
   * and always draws the one-pixel line under the bar in this colour.
   */
  private static final int COLOUR_DARK_RED = 9510656;
  private static final int COLOUR_WHITE = 16777215;
  private static final int COLOUR_ORANGE_RED = 16728334;
  public static int[] pixels;
  public static int globalMode = 0;
  public static int dataLength;
  public static int dataOffset;
  public static final byte[] PLTE_TYPE = "PLTE".getBytes();
  public static final byte[] TRNS_TYPE = "tRNS".getBytes();
  /**
   * Byte forms of the PNG chunk names IEND and IDAT, as writeChunk takes them.
   */
  public static final byte[] IEND_TYPE = "IEND".getBytes();
  public static final byte[] IDAT_TYPE = "IDAT".getBytes();
  /**
   * Running CRC-32 register shared by writeChunk and updateCrc; writeChunk resets it to -1 before
   * each chunk and inverts it at the end.
   */
  public static int crc;
  /**
   * Holds the 256-entry CRC table, built lazily by updateCrc on first use.
   */
  public static int[] crcTable;
  /**
   * One RGB565 table per palette index, read once by loadPalettes; entry 0 of each table is never
   * read from the resource and stays 0.
   */
  public static short[][] palettes = null;
  /**
   * Set only after every palette was read, so a failed load is tried again on the next call.
   */
  public static boolean palettesLoaded = false;
  /**
   * Payload scratch for the chunk being written; 4096 bytes fit one stored block of 4087 pixel
   * bytes plus its 5-byte block header.
   */
  public static byte[] chunkData = new byte[4096];
  /**
   * Holds both the PNG being encoded, written from index 0, and the raw pixels of the current
   * frame, placed at its tail by readFrame.
   *
   * Sized the same as frameDataCopy, so a chunk read here can be inflated into a buffer of equal
   * capacity.
   */
  public static byte[] pngBuffer = new byte[12611];
  public static boolean flippedUnused;
  /**
   * Palette index of the current frame, read by readFrame and used by encodeFrame to pick from
   * palettes.
   */
  public static int framePaletteIndex;
  /**
   * Width of the current frame in its source layout; used as the row length by encodeFrame and the
   * blit methods.
   */
  public static int frameWidth;
  /**
   * Height of the current frame in its source layout.
   */
  public static int frameHeight = 0;
  /**
   * Write position in pngBuffer while a PNG is being built; encodeFrame resets it to 0.
   */
  public static int pngWritePos;
  /**
   * Distance from frameDataStart to the first pixel byte, set by encodeFrame and used as the pixel offset
   * by the transforms.
   */
  public static int pixelDataOffset;
  /**
   * Offset in pngBuffer where the current frame's raw data starts, set by loadRowBuffer.
   */
  public static int frameDataStart;
  /**
   * Byte length of the PNG most recently written to pngBuffer, passed to createImage.
   */
  public static int pngLength;
  /**
   * Untouched copy of the current frame's raw data, so each variant starts from the original
   * pixels even after encoding has overwritten pngBuffer.
   */
  public static byte[] frameDataCopy = new byte[12611];
  /**
   * True while pngBuffer holds transposed pixels, which makes encodeFrame swap width and height in
   * the header.
   */
  public static boolean frameTransposed;
  /**
   * Decoded frames; a frame's base image is followed directly by its transformed variants.
   *
   * Parallel to imageFlags: both are indexed by the same image number, with 1059 slots each.
   */
  public static Image[] imageCache = new Image[1059];
  /**
   * imageFlags[k] holds the transform id of the image in slot k + 1, and 15 marks the slot of a
   * frame's last variant.
   *
   * Same length as imageCache, so one index addresses both arrays.
   */
  public static int[] imageFlags = new int[1059];
  public static int soundStartTime = 0;
  /**
   * Priority of the sound started last; lower priorities are dropped while it plays.
   */
  public static int soundPriority = 0;
  /**
   * Length of one play of the current sound, in the same units as clockMillis.
   */
  public static int soundDuration = 0;
  /**
   * Loop count of the current sound; 0 or less counts as playing until replaced.
   */
  public static int soundLoops = 1;
  /**
   * Per sound group, whether loadSound has read all its entries.
   */
  private static boolean[] soundGroupLoaded;
  /**
   * Index of the music section currently playing; -1 means no player is active, and
   * stopSoundIfInRange compares section ranges against it.
   */
  public static int currentMidi = 0;
  /**
   * Raw MIDI bytes per slot, fed to an MMAPI Player by playMidi.
   */
  private static byte[][] midiData;
  /**
   * Ignores every event; it is registered on each new Player.
   */
  private static PlayerListener playerListener = new PlayerListener() {
    public final void playerUpdate(Player player, String eventType, Object eventData) { }
  };
  private static Player player;
  private static VolumeControl volumeControl;
  private static Sound[] sounds;
  /**
   * Channel index of the Sound currently playing, or -1 when none; stopSoundChannel only stops a
   * type-2 channel if it matches this.
   */
  private static int currentSfx;
  /**
   * True once initSound has run; loadSound initialises when it is false and unloadSound then does
   * nothing.
   *
   * stopPlayer does nothing unless this is true.
   */
  private static boolean initialized = false;
  public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
  /**
   * MIDP constants: proportional face (64), bold style (1), medium size (0).
   */
  public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  /**
   * Proportional face (64), plain style (0), large size (16).
   */
  public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE);
  /**
   * Face, style and size 0, 0 and 8 are the MIDP constants for the system face, plain style and
   * small size.
   */
  public static Font systemFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  /**
   * Colour used for the one-pixel outline drawn by drawOutlinedString.
   */
  public static int outlineColor;
  /**
   * cachedFontStyle, cachedFontTick and cachedFontGraphics form the cache that applyFont checks before
   * calling setFont; paint sets cachedFontStyle to -1 so the first applyFont of each paint always
   * sets the font.
   *
   * Starts at -1 before anything is selected.
   */
  public static int cachedFontStyle = -1;
  public static int cachedFontTick = -1;
  public static Graphics cachedFontGraphics = null;
  /**
   * clipX, clipY, clipWidth and clipHeight hold the clip rectangle last set by
   * setClipRect, so applyClip can restore it.
   */
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipWidth = 208;
  public static int clipHeight = 208;
  public static int tick = 0;
  /**
   * Smoothed clock in milliseconds since baseTime, advanced by updateFrameTiming toward the real
   * elapsed time.
   *
   * Time base for menu slide animations; slideElapsed measures against slideStartTime in these
   * units.
   */
  public static int clockMillis;
  /**
   * Time base for rockets: launch and burst times are stored in these units and compared against
   * it every update.
   */
  public static int accumTime;
  public static int frameDelta;
  public static boolean blinkOn;
  public static int blinkToggleTime;
  public static boolean frozen;
  public static int currentTime;
  public static int prevClockMillis;
  public static int timeSampleCount;
  public static int avgFrameTime;
  public static int baseTime;
  /**
   * The last four currentTime samples, oldest at index 0 and newest at index 3; timeSampleCount counts how
   * many of them are valid.
   */
  public static int[] timeSamples = new int[4];
  /**
   * 21-byte settings record: index 1 enables vibration, index 2 enables lights, and index 3 is
   * moved into savedVolume at load.
   *
   * Indices 5 + courseIndex hold that course's chosen tune, always cycled within 0..2 by
   * playMusic.
   *
   * Bytes 9 to 20 hold one completion bitmask per group (0 to 11), with bit n set once stage n
   * of that group is finished.
   */
  public static byte[] options;
  public static byte[] soundTypes;
  /**
   * 579 shorts read from resource "i". Offset 18 gives a key index, 33 onward gives string group
   * bounds, and 345, 351 and 357 begin per-channel sound tables.
   */
  public static short[] configValues = null;
  /**
   * 166 ints from resource "i"; loadStringGroup uses entry n as the byte offset of string group
   * n inside resource "l".
   *
   * Ghost blocks use three consecutive entries each, starting at 46, passed as the three leading
   * arguments to readByteBlock.
   */
  public static int[] dataSizes;
  /**
   * Set only at the end of initOnce's setup; it makes initOnce run once and enables the
   * onLoadProgress.
   */
  public static boolean setupDone;
  public static byte savedVolume;
  public static boolean loadingBoxPending;
  public static int dotCounter;
  /**
   * The only open resource stream; openResource closes any previous one before replacing it, so
   * only one resource can be read at a time.
   *
   * 共通データストリーム
   */
  public static DataInputStream dataStream;
  public static boolean lightsEnabled = true;
  /**
   * Time at which inputText last called updateLights; it calls it again once currentTime is 3000
   * or more past this value.
   */
  public static long lastLightsUpdate = 0L;
  /**
   * Fixed table of 204 entries; loadLabels reads entries 33 and 34 from it for its defaults.
   *
   * Indexed text table; recordText uses entries 193 to 195 as templates whose placeholder 1
   * receives the value.
   *
   * Text table read by index; this class uses entries 20, 167 and 168.
   */
  public static String[] strings = new String[204];
  /**
   * keyQueue holds each queued key as key+20, and keyQueuePressed holds whether that entry was a
   * press or a release; keyQueueLength is the queue length. keyHeld holds the held state of each of the
   * 80 key indices.
   *
   * Twenty queue entries, shared by every key source.
   */
  public static int[] keyQueue = new int[20];
  public static boolean[] keyHeld = new boolean[80];
  public static boolean[] keyQueuePressed = new boolean[20];
  public static int keyQueueLength = 0;
  public static boolean keyEventPending;
  public static Graphics graphics;
  /**
   * Paint handshake: paintRequested true means a paint has been requested, and paintFinished true means the
   * last requested paint has finished.
   */
  public static boolean paintRequested = false;
  /**
   * After requesting a paint, inputText spins until this is true and keyEventPending is false.
   */
  public static boolean paintFinished;
  /**
   * These four stream fields are shared scratch objects; loadLabels and setSavedName create them
   * for one pass and then set them back to null.
   */
  public static ByteArrayOutputStream byteBufferOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteBufferIn;
  // DataInputStream for reading resources.
  public static DataInputStream dataIn;
  public static boolean levelStarted;
  public static boolean inLevel;
  public static boolean showLoadingView;
  /**
   * While true, inputText sleeps in 100 ms steps instead of running frames.
   */
  public static boolean canvasHidden = false;
  public static boolean needsRepaint;
  public static MainMidlet mainMidlet = null;
  /**
   * The run loop checks this often and exits once it is null.
   *
   * Becoming null ends the inputText loop, including its pause wait.
   */
  // The main game thread.
  public static Thread gameThread;
  public static GameScreen instance;
  public static int lastKeyPressMillis = 0;
  /**
   * Monitor that the idle wait in run sleeps on and that keyPressed notifies.
   */
  public static Object inputLock = new Object();
  public static boolean canSleep;
  public static boolean enterLevelPending;
  public static boolean onIntroPage;
  public static boolean inDialog;
  public static boolean introReady;
  public static boolean introPlayed;
  public static int dialogIndex = 0;
  public static String dialogText;
  /**
   * Stack of open menu node ids; the entry at index menuDepth is the node on top, so at most five
   * levels can be open.
   *
   * Screen ids indexed by menuDepth; drawMenuBackground reads the entry at menuDepth to pick the
   * background, frames and header.
   */
  public static int[] menuStack = new int[5];
  /**
   * Selected row saved for each stack level when a deeper node is entered, restored by
   * exitSubmenu.
   */
  public static int[] savedSelections = new int[5];
  /**
   * Item ids of the current list node in display order; listRowCount counts how many entries are
   * filled and listSelection indexes the selected one.
   */
  public static int[] listItemIds = new int[20];
  public static int menuDepth = 0;
  public static int listSelection;
  public static int listRowCount;
  public static int nodeLayout;
  public static int menuTitleId;
  /**
   * Index of the first row shown; updateLayout keeps listSelection inside the window of menuPageRows
   * rows that starts here.
   */
  public static int listScrollTop;
  /**
   * Scroll offset of a text node, moved a page at a time and kept between 0 and maxTopLine.
   */
  public static int textScrollLine;
  public static int lastSelection;
  /**
   * レイアウト中のテキスト文字列
   */
  public static String layoutString;
  /**
   * レイアウト済みの文字列片と制御コード
   */
  public static short[] layoutRuns = new short[720];
  /**
   * レイアウト済みの画像 (id, x, y, 高さ)
   */
  public static short[] layoutImages = new short[80];
  public static int menuPageRows;
  public static int selectedRowY;
  public static int dialogPage;
  public static short[][] frameStreetTex;
  /**
   * 各行の Y 座標
   */
  public static short[] lineTops = new short[120];
  /**
   * 枠線区間 (開始行, 開始 Y, 高さ)
   *
   * Rows of three shorts: drawResultScreen reads entry row*3+1 as the row's y and row*3+2 as its
   * height, over frameSpansLength/3 rows.
   */
  public static short[] frameSpans = new short[120];
  /**
   * Number of shorts used in layoutRuns by the last layout: 6 per word run plus 1 per font or
   * colour marker.
   */
  public static int layoutRunsLength;
  /**
   * Number of shorts used in layoutImages by the last layout, 4 per image.
   */
  public static int layoutImagesLength;
  public static int pendingSubmenu;
  /**
   * One more than the index of the earliest lineTops entry that lies within the display
   * height of the final entry.
   */
  public static int topLineCount;
  public static int pendingPauseSubmenu;
  /**
   * Number of shorts used in frameSpans, 3 per framed span.
   */
  public static int frameSpansLength;
  /**
   * Number of entries written to lineTops by the last layout.
   */
  public static int layoutLineCount;
  /**
   * 表示領域の高さ
   */
  public static int displayHeight;
  /**
   * レイアウトしたテキスト全体の高さ
   */
  public static int layoutHeight;
  /**
   * Lines that fit on one page, set by layoutText and never below one.
   */
  public static int linesPerPage;
  public static int layoutStyle;
  public static int dialogLineCount;
  /**
   * Together with savedFontType, savedWidth, savedHeight, savedText and savedCentered, holds the style,
   * font, width, height, text and centring of the last layoutText call made with save true.
   */
  public static int savedStyle;
  /**
   * Page count of the laid-out text; the dialog's dialogPage runs from 0 to textPageCount - 1.
   *
   * layoutTextBox applies the vertical shrink bits of alignMode only when this is 1.
   */
  public static int textPageCount;
  /**
   * Upper bound that scrollLines clamps topLine to.
   */
  public static int maxTopLine;
  public static int savedFontType;
  public static int savedWidth;
  public static int savedHeight;
  public static int statusValue;
  public static String savedText;
  public static int heldKeys;
  public static int stateValue;
  public static int currentState;
  public static int previousState;
  public static String promptText;
  public static boolean savedCentered;
  /**
   * テキストボックスの原点 X 座標
   */
  public static int boxX;
  /**
   * テキストボックスの原点 Y 座標
   */
  public static int boxTop;
  /**
   * After layoutTextBox: frame width including margins; boxHeight is the frame height.
   */
  public static int boxWidth;
  public static int boxHeight;
  public static int selectionIndex;
  /**
   * Text origin X; textOriginY is the text origin Y, which may be moved down to centre short text
   * vertically.
   */
  public static int textOriginX;
  public static int textHeightUnused;
  public static int textOriginY;
  public static int textTop;
  /**
   * レイアウトした行の最大幅
   */
  public static int maxLineWidth;
  public static int textFontId;
  public static int textColor;
  /**
   * 現在の先頭行
   */
  public static int topLine;
  public static int textTimer;
  public static int playerSpeed;
  public static int playerState;
  public static int playerFrame;
  public static int stepCounter;
  public static int moveTimer;
  public static int turnTimer;
  public static int waitTimer;
  /**
   * False while a layout is being built and true once it completes; drawText draws nothing while
   * this is false.
   */
  public static boolean layoutComplete;
  public static int messageTimer;
  public static short[] tileFrames;
  public static short[] tileOffsets;
  public static int messageLine;
  public static int messageLines;
  public static int choiceIndex;
  public static int choiceCount;
  public static int pageIndexUnused;
  public static int pageCount;
  public static int scrollLine;
  public static int scrollMax;
  public static String[] textLines;
  /**
   * 入力中の文字列
   */
  public static String enteredText;
  public static boolean textEntryActive;
  public static int maxInputLength;
  /**
   * Digit of the last multi-tap press, or -1 when the next press must start a new character.
   */
  public static int lastTapDigit;
  /**
   * clockMillis at the last edit; a repeat press of the same digit within 1000 ms cycles its
   * candidates.
   */
  public static int lastKeyTime;
  /**
   * Index of the current candidate within the pressed digit's group in keyChars.
   */
  public static int tapCandidate;
  /**
   * Start offset of each digit's group in keyChars; it holds 11 entries, so offset digit+1
   * exists for digits 0 to 9.
   */
  public static byte[] keyOffsets;
  public static byte[] keyChars;
  public static boolean inputDone;
  /**
   * Up to 14 tables read lazily by loadTable and indexed by getPackedWidth and getPackedHeight.
   *
   * Slot 1 is set to null by endLevel.
   */
  public static short[][] packedImageTables;
  public static int[] groupFlags = new int[12];
  public static int itemIndex;
  public static short[] enemyStats;
  public static short[] itemStats;
  public static Random random;
  /**
   * Index of the actor that checkCondition tests; it also selects that actor's slots in
   * actorParts, stateTimeLeft and stateRows.
   *
   * Index of the actor being processed; it selects that actor's type, its gravity and its three
   * sensor slots, so it must match the Actor passed to the methods.
   *
   * Index into actors of the actor that the state and probe helpers work on; it must be set
   * before calling them.
   */
  public static int currentIndex;
  /**
   * When currentIndex equals this index, enterState also runs the sample, vibration and
   * pending-action steps.
   *
   * Used both as the player's actor index and as the last index of the per-actor loops, so every
   * actor below it is a non-player actor.
   */
  public static int playerIndex;
  public static String[] savedNames;
  /**
   * Capacity of the effect ring; all five effect arrays have this length.
   */
  private static final int NUM_EFFECTS = 40;
  /**
   * Value 0 marks a free slot; value 2 selects the drifting behaviour in updateEffects, and any
   * other nonzero value counts down.
   */
  // Effect slots: type and layer flags, position, remaining time and frame
  public static int[] effectType;
  public static int[] effectX;
  public static int[] effectY;
  public static int[] effectAge;
  public static int[] effectFrame;
  // Rocket slots: horizontal offset, drift, launch time and burst time (-1 marks a free slot)
  public static int[] rocketOffset;
  public static int[] rocketDrift;
  /**
   * Next slot addEffect will fill, always in 0 to 39.
   */
  public static int effectHead;
  public static int[] rocketStart;
  public static int[] rocketEnd;
  public static int[] pLastLp;
  public static int[] unitTargets;
  /**
   * -1 whenever no track is loaded, as set by clearMusicTrack and unloadMusicTrack.
   */
  public static int musicTrack;
  public static int stageMode;
  public static int slideStartTime;
  public static int slideDirection;
  public static boolean showLeftArrow;
  public static boolean soloMapShown;
  public static boolean showRightArrow;
  public static int focusIndex;
  // Replay recording buffer and its write/read position
  public static byte[] replayBuffer;
  public static int replayPosition;
  // Per ghost: ghostData block length at [n * 2], read position at [n * 2 + 1]
  public static int[] ghostPointers;
  public static byte[] ghostData;
  public static byte lastInput;
  public static int inputRunLength;
  // Per ghost: frames played at [n * 2], frames covered by the read runs at [n * 2 + 1]
  public static int[] ghostFrames;
  public static byte[] ghostInputs;
  public static int ghostTimeOffset;
  /**
   * A value of -1 means no deadline; handleStageKey in STATE_START_LEVEL accepts direction keys
   * while it is -1 or accumTime is still below it.
   *
   * A value of -1 means no deadline is set; drawGlowSprite then holds the glow on its first
   * frame.
   *
   * -1 means no deadline; once accumTime reaches it, input is locked to handleMessageKey and the
   * result panel replaces the HUD.
   */
  public static int deadlineTick;
  public static int messageShownTime;
  public static boolean hasHint;
  public static boolean animateDuringMessage;
  public static boolean loopActive;
  /**
   * 0 hides the title bar, 1 draws it green and any other value draws it in COLOUR_ORANGE_RED;
   * STATE_END_LEVEL sets it from delta, so 2 marks success and 1 the default.
   */
  public static int titleBarStyle;
  public static int pagesTurned;
  public static boolean confirmMode;
  public static boolean inputInBox;
  /**
   * Holds the strings index of the message box title that drawPanel draws; showMessage sets it
   * only when its alpha is not -1.
   */
  public static int titleStringIndex;
  public static int gameStage;
  public static boolean multiplePlayers;
  /**
   * Modes 4 and 5 share music track 1; every other mode uses a track derived from courseIndex.
   */
  public static int gameMode;
  public static int unlockedGroup;
  /**
   * Six ints per player slot; offset 5 is the recorded result, and a value of 0 there means no
   * result, which puts the player last in sortSlots and selects strings[166] in
   * STATE_TURN_RESULT.
   *
   * Six ints per entry; element entry*6+5 holds the recorded value passed to positionPoints and
   * shown by layoutResultList.
   */
  // Per player six entries; index 5 holds the final time.
  public static int[] playerResults;
  public static int[] timeRanking;
  public static int[] scoreRanking;
  /**
   * Index of the next checkpoint to reach in mode 0; it picks the split slot in playerResults and the
   * arrow target in drawHud.
   */
  public static int nextCheckpoint;
  public static int goalType;
  public static int hudYUnused;
  public static int targetValue;
  /**
   * Counts down as checkpoints are collected in modes 1 and 3; zero ends mode 1 and lets the
   * exit count in mode 3.
   */
  public static int remainingItems;
  public static int courseIndex;
  public static boolean timeExpired;
  public static int newRecordFlags;
  public static boolean stageSuccess;
  public static boolean creditsPending;
  public static int creditsStartTime;
  public static int creditsPhase;
  public static boolean creditsShown;
  public static boolean isAllCleared;
  public static int skyColor;
  /**
   * Set by updateRockets to one of three colours when a rocket bursts, together with flashTime.
   */
  public static int flashColor;
  public static int flashTime;
  public static int stageBanner;
  public static short[] animFrameIds;
  public static SpriteDef[] animations;
  public static boolean overlayDrawing;
  public static int pageIndex;
  /**
   * Three shorts per sequence: entry 0 plus one is the first index into animFrameIds, and entry
   * 1 is the frame count.
   */
  public static short[] pageTable;
  public static short[] pageBounds;
  public static int frameLeft;
  public static int frameTop;
  public static int frameRight;
  public static int frameBottom;
  /**
   * A value of -1 means the intro clock has not started; drawIntroScene sets it on its first
   * draw.
   */
  public static int introStartTick;
  public static int idleTimeout;
  public static int idleTicks;
  public static boolean introExpired;
  public static boolean backPressed;
  public static int[] levelNodes;
  public static String[] playerNames;
  public static boolean multiplayerMapShown;
  public static int mapMoveStartTime;
  public static int tickerStartTime;
  public static int transitionPhase;
  public static int column;
  public static int previousLevel;
  public static int selectedLevel;
  public static int selectedStage;
  public static int levelRow;
  public static boolean needsDetail;
  public static String hintHeader;
  public static String hintInfo;
  public static int animStart;
  public static int padding;
  public static int menuWidth;
  public static int menuHeight;
  public static int iconWidth;
  public static boolean returnToLevelMenu;
  public static int textX;
  public static int textY;
  public static int hoverRow;
  public static int playerCount;
  public static int renameRow;
  public static int[] playerCharacters;
  public static int selectedCharacter;
  public static boolean stageNewlyCleared;
  public static boolean isGameWon;
  /**
   * 28 ints per group: +2 stage count, +8 total completed flags needed, +12 default record
   * score, and +13 onward three ints per stage.
   */
  // 28 values per course
  // 28 entries per level.
  public static int[] levelData;
  /**
   * Charge in units of 1024 per level, kept between 0 and 5120 by addCharge and consumeCharge.
   */
  public static int charge;
  /**
   * Charge bar animation timer: set to 400 when a level is gained and counted down, or to -400
   * when charge is spent and counted up, reaching zero in both cases.
   */
  public static int chargeBarTimer;
  public static Actor hero;
  public static AnimDef[] scoreStates;
  /**
   * Scratch hit record: traceActorMove clears its kind and passes it to the sweep, and probe-cell
   * lookups read its tileX and tileY.
   */
  public static HitInfo probeHit;
  /**
   * Indexed by currentIndex; each actor owns three consecutive actorParts entries (slots 0, 1
   * and 2), read through `3 * currentIndex + slot`.
   */
  public static Actor[] actors;
  /**
   * Three records per actor starting at 3 * currentIndex: slot 0 is probed from the anchor point,
   * slot 1 from half the anchor and slot 2 from the position itself.
   *
   * Three records per actor: index 3*i is read while the actor has useAnchor set and 3*i+2 while it is
   * not; attachSideContact and attachEdgeContact write 3*i and clear the kind of 3*i+2.
   */
  public static HitInfo[] actorParts;
  /**
   * Maps a tile value to an offset inside a 22-entry block of shapeData; the entry there is a
   * bit mask of the tile's edges and the next entry is a surface code.
   */
  public static int[] shapeOffsets;
  public static int[] shapeData;
  public static int[] surfaceClass;
  public static int[] surfaceDrag;
  public static int[] surfaceSpeedCap;
  public static int[] speedAccelScale;
  public static int[] surfaceSlope;
  /**
   * Flag word per tile type, tested by hasTileFlag; types outside the array count as flag value
   * 1.
   */
  public static int[] tileFlags;
  /**
   * Rows of 14 ints per animation entry, reached through `stateRows[i] * 14`; column 8 holds
   * flag bits and column 9 the next action id.
   *
   * Fourteen ints per actor type; entry 8 holds the flag bits 0x8, 0x80 and 0x100 that
   * updateSensors checks.
   *
   * State table in rows of 14 ints: [0] duration, [1] state on timeout, [6] and [7] animation
   * arguments, [8] flags, [10] next row to scan, [11] condition-list offset, [12] and [13]
   * action code and argument. Condition lists live in the same array.
   */
  public static int[] stateTable;
  /**
   * Current state row for each of up to 10 actors.
   */
  public static int[] stateRows;
  /**
   * Remaining time in the current state for each actor; -2 means it ran out, and -1 is never
   * counted down.
   */
  public static int[] stateTimeLeft;
  public static int[] actorX;
  public static int[] actorY;
  public static int[] actorDx;
  public static int[] actorDy;
  public static int[] actorHp;
  public static int[] actorState;
  public static int[] actorFrame;
  public static int[] actorTimer;
  /**
   * World-space camera origin; drawEffects subtracts it and scales by 24/1024 to get screen
   * pixels.
   */
  public static int cameraX;
  /**
   * Bit set read by cases 6 to 9 of checkCondition.
   *
   * isActionReady allows nothing unless this is zero; resetActorStates clears it.
   */
  public static int inputMask;
  public static int cameraY;
  /**
   * Bits set by enterState on entering certain states; they are only cleared by
   * resetActorStates.
   */
  public static int eventFlags;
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
  /**
   * mapWidth and mapHeight are the highest cell indices that tileIndexForFlags accepts; it
   * passes cells up to and including them.
   */
  public static int mapWidth;
  public static int mapHeight;
  public static int startX;
  public static int startY;
  /**
   * Exit tile coordinates, or -1 when the level variant has none; glowX and glowY, by
   * contrast, are stored already shifted by 10.
   */
  public static int exitX;
  public static boolean menuActiveUnused;
  public static int exitY;
  /**
   * A glowX of -1 turns the glow sprite off.
   */
  public static int glowX;
  public static int glowY;
  public static int comboTimer;
  public static int scoreValueUnused;
  public static int scoreShown;
  public static short[] spawnTable;
  public static int waveIndexUnused;
  public static int waveCount;
  public static int waveTimer;
  public static int bossHp;
  public static int bossMaxHp;
  public static int bossX;
  public static int bossY;
  public static int bossState;
  // Pairs of tile coordinates.
  public static int[] checkpoints;
  /**
   * Four ints per world set: ground colour, gradient colour, sky colour and the far-layer image
   * index (the near layer uses the next image).
   */
  public static int[] bandData;
  public static int numCheckpoints;
  public static int currentSet;
  /**
   * One floor height per tile column, indexed by a fixed-point x shifted right by 10.
   */
  // Lowest solid row of each map column.
  public static short[] columnFloor;
  /**
   * 120 entries, two per stage: the even slot holds the best score and the odd slot the negated
   * best time, so in both slots a larger value wins.
   */
  public static TrapDef[] accessionRecords;
  public static int tilesetIndex;
  /**
   * Holds unspent update time; updateGame takes it off in steps of 30 and carries the remainder
   * into the next frame.
   */
  public static int pendingTime;
  public static int raceClock;
  public static int backgroundLayer;
  /**
   * drawEffects uses bit 7 of this counter, so animated frames alternate every 128 ticks.
   *
   * Elapsed stage time, compared against the per-level limits in levelData and against
   * targetValue.
   */
  public static int stageTime;
  /**
   * Layer range for drawWavyLayer; reset to 0..1 when level graphics load and switched to 2..3
   * when some checkpoints are collected.
   */
  public static int layerFrom;
  /**
   * Time step of the current frame, subtracted from the checkpoint flash timer.
   *
   * stageTime holds the player's recorded time in steps of 30; non-player actors wait until it reaches
   * ghostTimeOffset unless stageMode or levelPlayerCount lets them start at once.
   */
  public static int frameStep;
  public static int layerTo;
  public static int levelId;
  public static int lastLoadingStep;
  public static int currentArea;
  public static int loadingSteps;
  public static int levelPlayerCount;
  public static int[] effectOrder;
  public static int activeEffects;
  public static int timerStart;
  public static int timerLimit;
  public static int pauseTick;
  public static int resumeTick;
  public static int loadProgress;
  public static int loadTotal;
  /**
   * Holds 512 steps per full turn (indexed with `& 511`), so adding 128 gives the quarter-turn
   * (cosine) value; entries are scaled by 1024.
   */
  public static short[] sineTable;
  /**
   * While true, updateGame returns false at once and does nothing.
   */
  public static boolean levelUnloaded;
  public static int levelState;
  public static int levelResult;
  public static int gameStateUnused;

/*
 * Turns packed sprite data into cached Images by building an indexed-colour PNG in memory for each
 * frame, and loads and plays the sound resources. loadSection reads frames one by one through
 * readFrame. readFrame parks the raw pixels at the tail of pngBuffer, keeps a copy in frameDataCopy, and
 * has encodeFrame write a whole PNG from index 0 of pngBuffer for Image.createImage. Flipped or
 * rotated variants are rebuilt from frameDataCopy by applyTransform. Palettes must load before any
 * frame is encoded, and playSoundEffect arbitrates between sounds by priority and play time.
 */
  // CRC-32 lookup table used for PNG chunk checksums
  private static void buildCrcTable() {
    // Reflected CRC-32 with polynomial 0xEDB88320, one table entry per byte value, as PNG
    // requires.
    crcTable = new int[256];
    for (int index = 0; index < 256; index++) {
      int value = index;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 0x1) != 0) {
          value = 0xEDB88320 ^ value >>> 1;
        } else {
          value >>>= 1;
        }
      }
      crcTable[index] = value;
    }
  }

  /**
   * Feeds length bytes into crc one at a time by table lookup; the & 0xFF keeps sign-extended
   * bytes inside the table.
   */
  private static void updateCrc(byte[] bytes, int length) {
    if (crcTable == null) {
      buildCrcTable();
    }
    for (int i = 0; i < length; i++) {
      crc = crcTable[(crc ^ bytes[i]) & 0xFF] ^ crc >>> 8;
    }
  }

  /**
   * Stores value big-endian at chunkData[offset..offset+3], as PNG header fields need.
   */
  private static void putInt(int offset, int value) {
    chunkData[offset] = (byte)(value >>> 24);
    chunkData[offset + 1] = (byte)(value >>> 16 & 0xFF);
    chunkData[offset + 2] = (byte)(value >>> 8 & 0xFF);
    chunkData[offset + 3] = (byte)(value & 0xFF);
  }

  private static void appendBytes(byte[] bytes, int length) {
    for (int i = 0; i < length; i++) {
      pngBuffer[pngWritePos++] = bytes[i];
    }
  }

  /**
   * Appends value big-endian to pngBuffer and moves pngWritePos on by four.
   */
  private static void appendInt(int value) {
    pngBuffer[pngWritePos++] = (byte)(value >>> 24);
    pngBuffer[pngWritePos++] = (byte)(value >>> 16);
    pngBuffer[pngWritePos++] = (byte)(value >>> 8);
    pngBuffer[pngWritePos++] = (byte)value;
  }

  // Writes a PNG chunk (length, type, data from chunkData, CRC) into pngBuffer
  private static void writeChunk(byte[] type, int length) {
    // The CRC covers the type and data but not the length field, so it starts only after the
    // length is appended.
    crc = -1;
    appendInt(length);

    appendBytes(type, 4);
    appendBytes(chunkData, length);

    updateCrc(type, 4);
    updateCrc(chunkData, length);

    appendInt(crc ^ 0xFFFFFFFF);
  }

  // Builds an indexed-colour PNG in pngBuffer from the pixel data starting at srcPos,
  // using stored (uncompressed) deflate blocks
  private static int encodeFrame(int srcPos) throws Exception {
    // The first chunk is always the 8-byte PNG signature; output begins at pngBuffer[0] and
    // overwrites any earlier image.
    pngWritePos = 0;

    appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);

    // After a rotation frameTransposed is true and the dimensions swap, e.g. a 3-wide, 2-tall frame is
    // written as 2 wide and 3 tall.
    int width = frameTransposed ? frameHeight : frameWidth;
    int height = frameTransposed ? frameWidth : frameHeight;
    int paletteIndex = framePaletteIndex;
    putInt(0, width); putInt(4, height);

    // IHDR fields after width and height: bit depth 8, colour type 3 (indexed), and zero
    // compression, filter and interlace methods.
    chunkData[8] = 8; chunkData[9] = 3; chunkData[10] = 0; chunkData[11] = 0; chunkData[12] = 0;
    writeChunk(IHDR_TYPE, 13);

    // RGB565 palette entries expanded to 8 bits per channel
    for (int entryIndex = 1; entryIndex < palettes[paletteIndex].length; entryIndex++) {
      // Each channel is widened by repeating its top bits: 5-bit red 31 gives 248 + 7 = 255, and
      // 16 gives 128 + 4 = 132; 6-bit green 63 gives 252 + 3 = 255.
      int entry = palettes[paletteIndex][entryIndex];

      int red = entry >> 11 & 0x1F;
      chunkData[entryIndex * 3] = (byte)((red << 3) + (red >> 2));
      int green = entry >> 5 & 0x3F;
      chunkData[entryIndex * 3 + 1] = (byte)((green << 2) + (green >> 4));
      int blue = entry & 0x1F;
      chunkData[entryIndex * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
    }
    writeChunk(PLTE_TYPE, palettes[paletteIndex].length * 3 + 3);

    // The single tRNS byte is chunkData[0], which still holds the top byte of the width written for
    // IHDR, so for any width below 2^24 palette entry 0 gets alpha 0.
    writeChunk(TRNS_TYPE, 1);

    // In the calls shown, srcPos equals frameDataStart, so pixelDataOffset is 0 and the pixels start right at
    // frameDataStart.
    pixelDataOffset = srcPos - frameDataStart;
    // Two-byte zlib stream header, sent as an IDAT chunk of its own; PNG decoders join all IDAT
    // payloads into one stream.
    chunkData[0] = 120;
    chunkData[1] = -38;
    writeChunk(IDAT_TYPE, 2);
    int adler1 = 1, adler2 = 0;
    // Each scanline carries one extra filter byte, so a 10 by 4 frame gives 44 bytes of
    // uncompressed data.
    int remaining = (width + 1) * height;
    int pixelCount = 0;
    do {
      int chunkLength = remaining;
      // 4087 data bytes plus 5 header bytes is the most that fits in chunkData.
      if (remaining > 4087) {
        chunkLength = 4087;
      }
      remaining -= chunkLength;
      for (int k = 0; k < chunkLength; k++) {
        int sample = 0;
        // every scanline starts with a zero filter byte
        if (pixelCount % (width + 1) != 0) {
          sample = pngBuffer[srcPos];
          srcPos++;
        }
        pixelCount++;
        // Data starts at chunkData[5], behind the stored-block header filled in after the loop.
        chunkData[k + 5] = (byte)sample;
        // Adler-32 works on unsigned bytes, so negative Java bytes are shifted into 0..255 before
        // summing.
        if (sample < 0) {
          sample += 256;
        }
        int sumA = adler1 + sample;
        int sumB = adler2 + sumA;
        adler1 = sumA % 65521;
        adler2 = sumB % 65521;
      }
      // Stored-block header: BFINAL set only on the last block, then LEN little-endian and NLEN as
      // its one's complement; for 44 bytes that is 1, 44, 0, -45, -1.
      if (remaining == 0) {
        chunkData[0] = 1;
      } else {
        chunkData[0] = 0;
      }
      chunkData[1] = (byte)(chunkLength & 0xFF);
      chunkData[2] = (byte)(chunkLength >>> 8 & 0xFF);
      chunkData[3] = (byte)(-1 - chunkLength & 0xFF);
      chunkData[4] = (byte)(-1 - chunkLength >>> 8 & 0xFF);
      writeChunk(IDAT_TYPE, chunkLength + 5);
    } while (remaining > 0);
    // The Adler-32 trailer is big-endian (second sum high, first low) and goes in its own IDAT
    // chunk after the last block.
    putInt(0, (adler2 << 16) + adler1);
    writeChunk(IDAT_TYPE, 4);
    writeChunk(IEND_TYPE, 0);
    pngLength = pngWritePos;
    // Returned position is past every pixel byte read, i.e. the start plus width times height.
    return srcPos;
  }

  private static void loadPalettes() {
    if (palettesLoaded) {
      return;
    }
    try {
      // Resource layout: a palette count byte, then per palette an entry count byte and count - 1
      // shorts for entries 1 onward.
      openResource("p", 0L);
      int i, paletteCount = dataStream.readByte();
      // Counts are read as signed bytes, so values of 128 and up are brought back to 0..255.
      if (paletteCount < 0)
        paletteCount += 256;
      palettes = new short[paletteCount][];
      for (i = 0; i < paletteCount; i++) {
        int entryCount = dataStream.readByte();
        if (entryCount < 0)
          entryCount += 256;
        palettes[i] = new short[entryCount];
        for (int j = 1; j < entryCount; j++) {
          palettes[i][j] = dataStream.readShort();
        }
      }
      palettesLoaded = true;
    } catch (Exception ex) {
      return;
    }
  }

  private static Image createImage(byte[] bytes, int offset, int length) {
    return Image.createImage(bytes, offset, length);
  }

  private static void loadRowBuffer(int start, int count) {
    // Records the start of the frame's raw data in frameDataStart, which applyTransform and the blits later
    // write back to.
    frameDataStart = start;
    for (int i = 0; i < count; i++) {
      frameDataCopy[i] = pngBuffer[i + start];
    }
  }

  private static void blitMirrored(boolean flipX, boolean flipY) {
    // Mirroring keeps the dimensions, so frameTransposed is cleared for encodeFrame.
    frameTransposed = false;
    int step = 1, skip = 0;
    int pos = frameDataStart + pixelDataOffset;
    int srcIndex = pixelDataOffset;
    // Horizontal mirror: writing goes backwards from the end of each row, and skip = 2 * width
    // moves from one before a row's start to the end of the next; for width 3 the first row goes
    // to positions 2, 1, 0, the next to 5, 4, 3.
    if (flipX) {
      step = -1;
      pos += frameWidth - 1;
      if (!flipY) {
        skip = frameWidth * 2;
      }
    }
    // Vertical mirror starts at the last row, and skip = -2 * width steps back two rows after each
    // forward pass; with both flips skip stays 0 and the whole frame is written in reverse.
    if (flipY) {
      pos += frameWidth * (frameHeight - 1);
      if (!flipX) {
        skip = -frameWidth * 2;
      }
    }
    for (int row = 0; row < frameHeight; row++) {
      for (int col = 0; col < frameWidth; col++) {
        pngBuffer[pos] = frameDataCopy[srcIndex];
        pos += step;
        srcIndex++;
      }
      pos += skip;
    }
  }

  /**
   * Writes the frame transposed: source pixel at row r, column c lands at destination row c,
   * column r, in a frame frameHeight wide and frameWidth tall, before any flip.
   */
  private static void blitRotated(boolean flipX, boolean flipY) {
    frameTransposed = true;
    // swap stored width and height
    pngBuffer[frameDataStart] = frameDataCopy[2];
    pngBuffer[frameDataStart + 1] = frameDataCopy[3];
    pngBuffer[frameDataStart + 2] = frameDataCopy[0];
    pngBuffer[frameDataStart + 3] = frameDataCopy[1];
    // One step per source column moves down one destination row; after a source row pos sits width
    // * height past its start, and rowStep brings it back to the top of the next destination
    // column.
    int colStep = frameHeight;
    int rowStep = -frameWidth * frameHeight + 1;
    int pos = frameDataStart + pixelDataOffset;
    int srcIndex = pixelDataOffset;
    // Both flips start at the last cell and walk backwards, giving destination row width - 1 - c,
    // column height - 1 - r.
    if (flipX && flipY) {
      colStep = -frameHeight;
      rowStep = frameHeight * frameWidth - 1;
      pos += frameWidth * frameHeight - 1;
    } else if (flipX) {
      rowStep = -frameHeight * frameWidth - 1;
      pos += frameHeight - 1;
    } else if (flipY) {
      rowStep = frameHeight * frameWidth + 1;
      colStep = -frameHeight;
      pos += frameHeight * (frameWidth - 1);
    }
    for (int row = 0; row < frameHeight; row++) {
      for (int col = 0; col < frameWidth; col++) {
        pngBuffer[pos] = frameDataCopy[srcIndex];
        pos += colStep;
        srcIndex++;
      }
      pos += rowStep;
    }
  }

  /**
   * Copies the bytes before the pixels back from frameDataCopy, rewrites the pixels with the blit for
   * transform, then re-encodes from frameDataStart; ids 0 and anything above 7 encode the frame unchanged.
   */
  private static void applyTransform(int transform) throws Exception {
    int index = 0;

    while (true) {
      if (index >= pixelDataOffset) {
        switch (transform) {
          // Ids 1, 3, 6 and 7 transpose the frame and 2, 4 and 5 mirror it; drawFrame swaps width
          // and height for the same four ids.
          case 1:
            blitRotated(true, false);
            break;
          case 2:
            blitMirrored(true, true);
            break;
          case 3:
            blitRotated(false, true);
            break;
          case 4:
            blitMirrored(true, false);
            break;
          case 5:
            blitMirrored(false, true);
            break;
          case 6:
            blitRotated(false, false);
            break;
          case 7:
            blitRotated(true, true);
            break;
          default:
            break;
        }
        encodeFrame(frameDataStart);
        return;
      }
      pngBuffer[index + frameDataStart] = frameDataCopy[index];
      index++;
    }
  }

  /**
   * configValues[48 + id] gives the frame's base slot, which variant 0 returns. Otherwise
   * imageFlags is scanned from there; for a base at slot 10 with variants 4 and 2, flags are 4, 2,
   * 15 at slots 10 to 12, and asking for 2 returns 12.
   */
  private static int findFrameIndex(int id, int variant) {
    int index = configValues[48 + id];
    if (variant != 0) {
      int flag;
      do {
        // The scan stops at the 15 marker written after the frame's last variant, returning that
        // slot.
        if ((flag = imageFlags[index]) == 15) {
          return index;
        }
        index++;
      } while (flag != variant);
    }
    return index;
  }

  /**
   * Both size helpers read the base image, so the frame's section must already be loaded by
   * loadSection.
   */
  private static int getFrameHeight(int id) {
    return imageCache[findFrameIndex(id, 0)].getHeight();
  }

  private static int getFrameWidth(int id) {
    return imageCache[findFrameIndex(id, 0)].getWidth();
  }

  private static void loadSection(int section) {
    // configValues[38 + section] is the first cache slot of the section and the next entry is the
    // end; a filled first slot means the section is already loaded.
    int index = configValues[38 + section];
    loadPalettes();

    if (imageCache[index] != null) {
      return;
    }
    try {
      openResource(new StringBuffer("g").append(section).toString(), 0L);
      // readFrame returns the next free slot past any variants, so the loop moves frame by frame
      // until the section's end slot.
      while (index < configValues[38 + (section + 1)]) {
        onLoadProgress(2, index);
        index = readFrame(index);
      }
      closeDataStream();
    } catch (Exception ex) {
      // Any read failure ends the load with the frames read so far left in imageCache.
      return;
    }
  }

  /**
   * Clearing the slots lets loadSection read the section again; imageFlags keeps its values.
   */
  private static void unloadSection(int section) {
    for (int i = configValues[38 + section]; i < configValues[38 + (section + 1)]; i++) {
      imageCache[i] = null;
    }
  }

  private static int readFrame(int index) {
    try {
      // Each frame record starts with width and height as unsigned shorts and a palette index
      // byte; a palette index of 255 makes the read four bytes per pixel.
      frameWidth = dataStream.readUnsignedShort();
      frameHeight = dataStream.readUnsignedShort();
      framePaletteIndex = dataStream.readUnsignedByte();

      int size = frameWidth;
      if (framePaletteIndex == 255) {
        size *= 4;
      }
      size *= frameHeight;

      // Pixels go to the end of pngBuffer so the PNG can be written from index 0 of the same array;
      // this only works while the output stays behind the pixel bytes still to be read.
      int offset = 12611 - size - 1;
      readFully(offset, size, pngBuffer);
      frameTransposed = false;
      loadRowBuffer(offset, size);
      encodeFrame(offset);
      imageCache[index] = createImage(pngBuffer, 0, pngLength);

      int flagCount;
      // low nibble: number of transformed variants that follow
      if ((flagCount = dataStream.readByte() & 0xF) > 0) {

        int[] ids = new int[flagCount];
        for (int i = 0; i < flagCount; i++) {
          ids[i] = dataStream.readByte();
        }
        for (int i = 0; i < flagCount; i++) {
          int transform = ids[i];
          applyTransform(transform);
          imageCache[index + 1] = createImage(pngBuffer, 0, pngLength);
          imageFlags[index] = transform;
          index++;
        }
        // Marks the last variant's slot so findFrameIndex stops there.
        imageFlags[index] = 15;
      }

    }
    catch (Exception ex) {}

    // On an exception the slot is still skipped, so the section loop keeps advancing.
    return index + 1;
  }

  private static void drawFrame(int frameId, int x, int y, int anchor, int transform) {
    int width = getFrameWidth(frameId);
    int height = getFrameHeight(frameId);

    // Transposed variants show the frame with width and height swapped, so alignment offsets use
    // the displayed size.
    if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      int swap = width;
      width = height;
      height = swap;
    }
    int drawX = x - anchorOffsetX(anchor, width);
    int drawY = y - anchorOffsetY(anchor, height);
    int index = findFrameIndex(frameId, transform);

    graphics.drawImage(imageCache[index], drawX, drawY, 0);
  }

  private static void setVolume(int level) {
    if (player != null) {
      // Maps level 0..64 to 0..100: 32 gives 3200 >> 6 = 50, and 80 gives 125, clamped to 100.
      int volume = level * 100 >> 6;
      if (volume > 100) {
        volume = 100;
      } else if (volume < 0) {
        volume = 0;
      }
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
      volumeControl.setLevel(volume);
    }
  }

  /**
   * Resets all sound state and sets initialized, which loadSound and unloadSound use as the initialised
   * mark.
   */
  private static void initSound() {
    player = null;
    currentMidi = -1;
    soundGroupLoaded = new boolean[6];
    midiData = new byte[14][];
    sounds = new Sound[14];
    currentSfx = -1;
    for (int i = 0; i < 6; i++) {
      soundGroupLoaded[i] = false;
    }
    initialized = true;
  }

  private static void loadSound(int groupIndex) {
    if (!initialized) {
      initSound();
    }
    if (soundGroupLoaded[groupIndex]) {
      return;
    }
    // configValues[351 + group] is the group's first sound entry and configValues[345 + group] its
    // entry count; entries are read from the stream in that order.
    short start = configValues[351 + groupIndex];
    short count = configValues[345 + groupIndex];
    int size = dataSizes[4 + start];
    try {
      openResource("s", size);
      for (int i = start; i < start + count; i++) {
        onLoadProgress(3, i);
        // soundTypes gives each entry's type and dataSizes[32 + i] its byte length; type 2 becomes
        // a Sound, type 1 is kept as raw bytes for a MIDI Player.
        byte type = soundTypes[i];
        int length = dataSizes[32 + i];

        switch (type) {
          case 2: {
            short slot = configValues[357 + i];
            byte[] bytes = new byte[length];
            readFully(0, length, bytes);
            sounds[slot] = new Sound(bytes, 1);
            break;
          }
          case 1: {
            short slot = configValues[357 + i];
            midiData[slot] = new byte[length];
            readFully(0, length, midiData[slot]);
            break;
          }
          default:
            // Unknown types are skipped by their length so the next entry is read from the right
            // position.
            skipData(length);
            break;
        }
      }
      // Set only after every entry was read, so a failed group is read again on the next call.
      soundGroupLoaded[groupIndex] = true;
    } catch (Exception ex) {
      return;
    }
  }

  private static void unloadSound(int groupIndex) {
    // Does nothing before initSound has run.
    if (!initialized) {
      return;
    }
    stopSoundIfInRange(groupIndex);
    if (soundGroupLoaded[groupIndex]) {
      short start = configValues[351 + groupIndex];
      short count = configValues[345 + groupIndex];

      // Nulling the slots drops the loaded data; soundGroupLoaded is cleared so loadSound will read the
      // group again.
      for (int i = start; i < start + count; i++) {
        switch (soundTypes[i]) {
          case 2: {
            short slot = configValues[357 + i];
            sounds[slot] = null;
            break;
          }
          case 1: {
            short slot = configValues[357 + i];
            midiData[slot] = null;
            break;
          }
        }
      }
      soundGroupLoaded[groupIndex] = false;
    }
  }

  private static void playMidi(int recordIndex, String mimeType, int loops) {
    // Only one Player is kept, so the previous one is stopped before a new one is created.
    stopPlayer();
    try {
      player = Manager.createPlayer(new ByteArrayInputStream(midiData[recordIndex]), mimeType);
      player.prefetch();
      player.addPlayerListener(playerListener);
      setVolume(options[3]);
      // A loop count of 1 keeps the Player's default of one play, and 0 becomes -1, which MMAPI
      // treats as looping until stopped.
      if (loops != 1) {
        if (loops == 0) {
          loops = -1;
        }
        player.setLoopCount(loops);
      }
      player.start();
    } catch (Exception ex) {
      return;
    }
  }

  private static void playSoundEffect(int soundIndex, int priority, int loops) {
    byte type = soundTypes[soundIndex];

    // options[0] of 0 means sound is switched off, and entries of type 0 never play.
    if (options[0] == 0 || type == 0) {
      return;
    }
    // a lower-priority sound may not interrupt one that is still playing
    if (priority < soundPriority && (soundLoops <= 0 || clockMillis < soundStartTime + soundLoops * soundDuration)) {
      return;
    }
    stopPlayer();
    // Records start time, priority, length and loop count so later calls can apply the blocking
    // rule.
    soundStartTime = clockMillis;
    soundPriority = priority;
    soundDuration = dataSizes[18 + soundIndex];
    soundLoops = loops;

    short slot = configValues[357 + soundIndex];
    switch (type) {
      case 2:
        // Only one Sound plays at a time; the previous one is stopped first.
        if (currentSfx != -1) {
          stopSoundChannel(currentSfx);
        }
        try {
          sounds[slot].play(loops);
        } catch (Exception ex) {}

        currentSfx = soundIndex;
        break;
      case 1:
        playMidi(slot, "audio/midi", loops);
        currentMidi = soundIndex;
        break;
    }
  }

/*
 * Runs a canvas game on its own thread. run loads the configuration tables from a resource and
 * does one-time setup. It then loops: update frame timing, drain queued key events, advance
 * whichever state is active, and ask the UI thread to paint. Key presses and releases arrive on
 * the UI thread and are queued in shared static arrays that the loop empties once per frame.
 * Painting is a handshake through paintRequested and paintFinished, so the loop waits until paint has
 * finished. Settings persist in a record store as a length-prefixed, padded record, and strings
 * and binary blocks are read from bundled resources through one shared stream.
 */
    /**
     * Type 2 channels play a Sound whose index comes from configValues[357 + idx], and they are
     * stopped only if they are the current sfx channel. Any other type stops the music player
     * instead.
     */
    private static void stopSoundChannel(int idx) {
        short soundIdx = configValues[357 + idx];
        byte soundType = soundTypes[idx];
        if (soundType == 2) {
            if (idx == currentSfx) {
                soundStartTime = 0;
                soundPriority = 0;
                soundDuration = 0;
                currentSfx = -1;
                try {
                    sounds[soundIdx].stop();
                }
                catch(Exception _ex) { }
            }
        } else {
            stopPlayer();
        }
    }

    /**
     * Stops the music only if currentMidi falls in the channel's range [start, start + length).
     * Example: start 4 and length 3 stop it for sections 4, 5 and 6.
     */
    private static void stopSoundIfInRange(int idx) {
        if (soundGroupLoaded[idx]) {
            short firstEntry = configValues[351 + idx];
            short length = configValues[345 + idx];
            if (firstEntry <= currentMidi && firstEntry + length > currentMidi) {
                stopPlayer();
            }
        }
    }

    /**
     * Stop and close errors are ignored, and player and currentMidi are still reset, so the next
     * check sees no active music.
     */
    private static void stopPlayer() {
        if (currentMidi != -1 && initialized) {
            soundStartTime = 0;
            soundPriority = 0;
            soundDuration = 0;
            try {
                player.stop();
                player.close();
            }
            catch(Exception _ex) { }
            player = null;
            currentMidi = -1;
        }
    }

    /**
     * Copies the high nibble of each colour channel into its low nibble. Example: 0xff8040 masks
     * to 0xf08040, shifting right by 4 gives 0x0f0804, and the sum is 0xff8844. The low nibbles
     * are zero after masking, so channels never carry into each other.
     */
    private static void setQuantizedColor(int color) {
        int dimmed = color & 0xf0f0f0;
        dimmed += dimmed >> 4;
        graphics.setColor(dimmed);
    }

    /**
     * Returns half of val when bit 1 is set, all of it when only bit 8 is set, and 0 otherwise;
     * bit 1 wins, so opts 9 with val 40 gives 20.
     */
    private static int anchorOffsetX(int opts, int val) {
        if ((opts & 1) != 0) {
            return val >> 1;
        }
        if ((opts & 8) != 0) {
            return val;
        }
        return 0;
    }

    /**
     * Same rule as anchorOffsetX on bits 2 and 0x20: opts 0x22 with val 30 gives 15.
     */
    private static int anchorOffsetY(int opts, int val) {
        if ((opts & 2) != 0) {
            return val >> 1;
        }
        if ((opts & 0x20) != 0) {
            return val;
        }
        return 0;
    }

    /**
     * The font comes from the low seven bits of opts. When bit 0x400 is set, the text is first
     * drawn four times in outlineColor, shifted one pixel left, up, right and down. The caller's
     * colour is then restored and the text drawn on top, which leaves an outline.
     */
    private static void drawOutlinedString(int opts, String text, int x, int y, int anchor) {
        applyFont(graphics, opts & 0x7f);
        int oldColor = graphics.getColor();
        graphics.setColor(outlineColor);
        if ((opts & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(oldColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Uses the same style-to-font mapping as drawing, so the width matches what drawOutlinedString
     * renders for the same opts.
     */
    private static int measureText(int opts, String text) {
        return fontForStyle(opts).stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 map to a font; any other value of the low seven bits gives null.
     */
    private static Font fontForStyle(int opts) {
        switch (opts & 0x7f) {
            case 0:
                return smallFont;
            case 1:
                return mediumFont;
            case 2:
                return largeFont;
            case 16:
                return systemFont;
        }
        return null;
    }

    /**
     * setFont is skipped only if the graphics, the tick and the style all match the last call.
     * Because tick changes every frame, the cache never lasts longer than one frame.
     */
    private static void applyFont(Graphics g, int opts) {
        int key = opts & 0x7f;
        if (cachedFontGraphics == g && cachedFontTick == tick && cachedFontStyle == key) {
            return;
        }
        cachedFontGraphics = g;
        cachedFontTick = tick;
        cachedFontStyle = key;
        g.setFont(fontForStyle(key));
    }

    /**
     * Returns -1 for an unknown style; higher bits are masked off, so fontHeight(1024) gives the
     * height for style 0.
     */
    private static int fontHeight(int opts) {
        switch (opts & 0x7f) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return largeFont.getHeight();
            case 16:
                return systemFont.getHeight();
        }
        return -1;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * baseTime is truncated to int, and every later time in this class is measured relative to it.
     */
    private static void resetTimers() {
        baseTime = (int)System.currentTimeMillis();
        clockMillis = 0;
        currentTime = 0;
        prevClockMillis = 0;
        resetFrameStats();
    }

    /**
     * clockMillis restarts at the real elapsed time and the sample history is cleared, so the
     * frame-time average builds up again from fresh samples.
     */
    private static void resetFrameStats() {
        tick = 0;
        timeSampleCount = 0;
        frameDelta = 0;
        accumTime = 0;
        frozen = false;
        clockMillis = (int)System.currentTimeMillis() - baseTime;
        for (int i = 0; i < 4; i++)
        {
            timeSamples[i] = 0;
        }

        lastLightsUpdate = 0L;
        blinkOn = true;
        blinkToggleTime = 0;
    }

    /**
     * prevClockMillis keeps the previous smoothed clock so that delta can detect a large jump in real time.
     */
    private static void updateFrameTiming() {
        tick++;
        prevClockMillis = clockMillis;
        currentTime = (int)System.currentTimeMillis() - baseTime;
        int delta = currentTime - prevClockMillis;
        for (int i = 0; i < 3; i++)
        {
            timeSamples[i] = timeSamples[i + 1];
        }

        timeSamples[3] = currentTime;
        if (timeSampleCount < 4)
        {
            timeSampleCount++;
        }

        // Average frame time over the valid samples is (newest - oldest) / (count - 1). Example:
        // samples 0, 40, 80 and 120 with timeSampleCount 4 give 120 / 3 = 40.
        if (timeSampleCount > 1)
        {
            avgFrameTime = (currentTime - timeSamples[4 - timeSampleCount]) / (timeSampleCount - 1);
        }
        else
        {
            avgFrameTime = 0;
        }

        frameDelta = clockMillis;
        clockMillis += avgFrameTime;
        // The clock moves by the average, then by a quarter of its remaining drift from real time.
        // Example: clockMillis 100, average 40, currentTime 160 gives 140, then 140 + 5 = 145, and
        // frameDelta becomes 45.
        clockMillis += currentTime - clockMillis >> 2;
        frameDelta = clockMillis - frameDelta;
        // If real time jumped by more than a second either way, the step is forced to 10 ms so the
        // game does not lurch forward.
        if (delta < -1000 || delta > 1000)
        {
            frameDelta = 10;
        }

        if (frameDelta < 0)
        {
            frameDelta = 0;
        }

        // accumTime only grows while inLevel is set and frozen is false.
        if (inLevel && !frozen)
        {
            accumTime += frameDelta;
        }

        // Flips blinkOn every 300 ms of smoothed clock, which gives a blink.
        if (clockMillis - blinkToggleTime > 300)
        {
            blinkOn = !blinkOn;
            blinkToggleTime = clockMillis;
        }
    }

    /**
     * A stored record of any length other than 21 is replaced by defaults (1, 1, 1, then zeros).
     */
    private static void loadOptions() {
        options = readRecord("ropt");
        if (options == null || options.length != 21) {
            options = new byte[21];
            for (int i = 0; i < 21; i++) {
                options[i] = 0;
            }
            options[0] = 1;
            options[1] = 1;
            options[2] = 1;
            options[3] = 0;
        }
        // Index 0 is always cleared. Index 3 is used once: its value moves to savedVolume and the
        // slot is zeroed, so saveOptions writes 0 unless something sets it again.
        options[0] = 0;
        savedVolume = options[3];
        options[3] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    /**
     * Reads resource "i" in a fixed order: 14 bytes, 579 big-endian shorts, then 166 big-endian
     * ints. On IOException it returns early, leaving the arrays allocated so far partly filled.
     */
    private static void loadGameData() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[14];
            readFully(0, 14, soundTypes);
            configValues = new short[579];
            for (int i = 0; i < 579; i++)
            {
                configValues[i] = dataStream.readShort();
            }

            dataSizes = new int[166];
            for (int i = 0; i < 166; i++)
            {
                dataSizes[i] = dataStream.readInt();
            }

            closeDataStream();
        }
        catch (IOException _ex) {
            return;
        }
    }

    /**
     * Picks what to draw in priority order: the showLoadingView loading view, then the text input while
     * textEntryActive, then renderMenu when not in a level, otherwise renderLevelFrame.
     */
    private static void renderCurrentScreen() {
        if (showLoadingView) {
            if (loadingBoxPending) {
                String dots = strings[20];
                // Appends 1 to 3 dots, cycling with dotCounter: counts 0, 1 and 2 give 1, 2 and 3
                // dots.
                for (int k = 0; k < 1 + dotCounter % 3; k++)
                {
                    dots = new StringBuffer().append(dots).append('.').toString();
                }

                dotCounter++;
                // The box width is measured with three dots, so it does not change size as the
                // dots cycle; it is then widened by a quarter, for example 80 to 100.
                int k = measureText(0, (new StringBuffer()).append(strings[20]).append("...").toString());
                k += k >> 2;
                int l = smallFont.getHeight();
                int i1 = 104 - (l >> 1) - l;
                graphics.setColor(0);
                // The black shadow is drawn one pixel left and two pixels down from the grey box,
                // which is centred on x 104 and two font lines tall.
                graphics.fillRect(104 - (k >> 1) - 1, i1 + 2, k, l << 1);
                graphics.setColor(0x777777);
                graphics.fillRect(104 - (k >> 1), i1, k, l << 1);
                graphics.setColor(COLOUR_WHITE);
                graphics.drawRect(104 - (k >> 1), i1, k, l << 1);
                graphics.setColor(COLOUR_WHITE);
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text's baseline area sits
                // on y 104.
                drawOutlinedString(0, dots, 104 - (measureText(0, (new StringBuffer()).append(strings[20]).append("...").toString()) >> 1), 104, 36);
                // Clearing loadingBoxPending means the box is drawn only for the paint that
                // showLoadingBox requested.
                loadingBoxPending = false;
            } else {
                drawLoadingScreen();
            }
        } else
            if (textEntryActive) {
                drawTextInput();
            } else
                if (!inLevel) {
                    renderMenu();
                } else {
                    renderLevelFrame();
                }
    }

    /**
     * The arguments are ignored; nothing happens until initOnce has finished setup, and then the
     * clock is advanced and tickLoading runs.
     */
    private static void onLoadProgress(int phase, int position) {
        if (!setupDone) {
            return;
        }
        updateFrameTiming();
        tickLoading();
    }

    /**
     * Marks the loading box for drawing, then blocks until a paint has shown it.
     */
    private static void showLoadingBox() {
        loadingBoxPending = true;
        paintLoadingScreen();
    }

    public final void hideNotify() {
        if (onIntroPage && !inDialog) {
            // keyPressed subtracts nothing and adds 20 when queuing, so passing configValues[18] -
            // 20 queues key index configValues[18], as if it had been pressed.
            instance.keyPressed(configValues[18] - 20);
        }
        stopPlayer();
        if (inLevel) {
            pauseGame();
        }
        // While canvasHidden is true, run sleeps in 100 ms steps instead of running frames.
        canvasHidden = true;
    }

    public final void showNotify() {
        // Keys queued while hidden are discarded, and a paint is requested on the next frame.
        resetKeys();
        needsRepaint = true;
        if (onIntroPage && !inDialog) {
            instance.keyPressed(configValues[18] - 20);
        }
        canvasHidden = false;
    }

    /**
     * Record 1 holds an int length followed by that many bytes. Any failure gives null, and the
     * store is closed in its own try so it is closed even after a read error.
     */
    private static byte[] readRecord(String name) {
        RecordStore rs = null;
        byte data[] = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            byte rec[] = rs.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
            data = new byte[dis.readInt()];
            dis.read(data, 0, data.length);
        }
        catch(Exception _ex) { }
        try {
            if(rs != null) {
                rs.closeRecordStore();
            }
        }
        catch(Exception _ex) { }
        return data;
    }

    private static boolean writeRecord(String name, byte data[]) {
        DataOutputStream dos;
        RecordStore rs = null;
        boolean success = true;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);
            // Pads every record to a multiple of 512 bytes: 4 for the length, the data, then
            // zeros. Example: 21 bytes of data get 487 bytes of padding, 1300 bytes get 232.
            dos.write(new byte[(508 - data.length) & 511], 0, (508 - data.length) & 511);
            byte rec[] = baos.toByteArray();
            // An empty store gets its first record added; otherwise record 1 is overwritten.
            if(rs.getNumRecords() == 0) {
                rs.addRecord(rec, 0, rec.length);
            } else {
                rs.setRecord(1, rec, 0, rec.length);
            }
        }
        catch(Exception _ex) {
            success = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
        catch(Exception _ex) { }
        return success;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception _ex) { }
        return;
    }

    /**
     * Deletes every record store, ignoring errors on each one, then quits through quitApp.
     * listRecordStores gives null when no store exists yet. The options are read again from the
     * emptied stores, so the save that quitting makes writes the defaults, not the old progress.
     */
    private static void clearAllRecords() {
        String names[] = RecordStore.listRecordStores();
        for (int k = 0; names != null && k < names.length; k++)
            try {
                RecordStore.deleteRecordStore(names[k]);
            }
            catch(Exception _ex) { }
        loadOptions();
        quitApp();
    }

    private static void closeDataStream() {
        if(dataStream != null) {
            try {
                dataStream.close();
            }
            catch(Exception _ex) { }
            dataStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            // Calls onLoadProgress so the clock and timer keep advancing
            // during loads once setup has finished.
            onLoadProgress(4, (int)offset);
            closeDataStream();
            // The name is looked up as "/" + name, and any stream already open is closed first.
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so the loop repeats until the whole offset has
            // been passed.
            for (long remaining = offset; remaining > 0L; remaining -= dis.skip(remaining));
            dataStream = dis;
        }
        catch(Exception _ex) { }
        return;
    }

    /**
     * read may return fewer bytes than requested, so this loops until exactly len bytes have been
     * stored from offset onward.
     */
    private static void readFully(int offset, int len, byte data[]) throws IOException {
        while (len > 0) {
            int read = dataStream.read(data, offset, len);
            offset += read;
            len -= read;
        }
    }

    private static void skipData(long len) throws IOException {
        for (long remaining = len; remaining > 0L; remaining -= dataStream.skip(remaining));
    }


    /**
     * Reads size bytes of resource "b" + index starting at offset. It reuses the caller's array
     * when it is large enough, so the result may be longer than size; on IOException it returns a
     * partly filled array.
     */
    private static byte[] readByteBlock(int index, int offset, int size, byte data[])
    {
        if(data == null || data.length < size)
        {
            data = new byte[size];
        }
        try
        {
            openResource((new StringBuffer()).append("b").append(index).toString(), offset);
            readFully(0, size, data);
            closeDataStream();
        }
        catch(IOException _ex) { }
        return data;
    }

    private static int[] readIntBlock(int index, int offset, int size, int data[])
    {
        if (data == null || data.length < size >> 2)
        {
            data = new int[size >> 2];
        }
        byte b[] = readByteBlock(index, offset, size, null);
        for (int k = 0; k < size; k += 4)
        {
            // Big-endian: bytes 00 00 01 02 give 258. size is in bytes, so size 8 fills two ints.
            data[k >> 2] = ((b[k] & 0xff) << 24) + ((b[k + 1] & 0xff) << 16) + ((b[k + 2] & 0xff) << 8) + (b[k + 3] & 0xff);
        }

        return data;
    }

    private static short[] readShortBlock(int index, int offset, int size, short data[])
    {
        if(data == null || data.length < size >> 1)
        {
            data = new short[size >> 1];
        }
        byte b[] = readByteBlock(index, offset, size, null);
        for(int k = 0; k < size; k += 2)
        {
            // Big-endian, narrowed to short: bytes 01 FF give 511, and FF FF give -1.
            data[k >> 1] = (short)(((b[k] & 0xff) << 8) + (b[k + 1] & 0xff));
        }

        return data;
    }

    /**
     * Only runs when options[1] is set. Any running vibration is stopped first so the new one
     * starts fresh; 50 is passed as the frequency argument.
     */
    private static void vibrate(int duration) {
        if(options[1] != 0)
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            }
            catch(Exception _ex) { }
    }

    private static void updateLights() {
        // Lights are on only when both lightsEnabled and options[2] allow it; run calls this every
        // 3 seconds.
        try {
            DeviceControl.setLights(0, lightsEnabled && options[2] != 0 ? 100 : 0);
        }
        catch(Exception _ex) { }
    }

    /**
     * Group n covers strings from configValues[33 + n] up to, but not including, configValues[34 +
     * n].
     */
    private static void clearStringGroup(int index) {
        for (int k = configValues[33 + index]; k < configValues[33 + (index + 1)]; k++)
        {
            strings[k] = null;
        }

    }

    private static void loadStringGroup(int index) {
        // A group counts as loaded when its first slot is non-null. Example: bounds 10 and 14 read
        // strings 10 to 13 as UTF entries from resource "l" at offset dataSizes[n].
        if(strings[configValues[33 + index]] != null) {
            return;
        }
        try {
            openResource("l", dataSizes[index]);
            for(int k = configValues[33 + index]; k < configValues[33 + (index + 1)]; k++) {
                strings[k] = dataStream.readUTF();
            }
            closeDataStream();
        }
        catch(Exception _ex) { }
        return;
    }

    /**
     * Replaces only the first "%" + value marker; the two characters "%" and the next one are
     * removed. Example: "Hi %1" with s "Bob" and value 1 gives "Hi Bob", and text with no marker
     * is returned unchanged.
     */
    private static String replacePlaceholder(String text, String s, int value) {
        int i = text.indexOf((new StringBuffer()).append("%").append(value).toString());
        if(i == -1)
        {
            return text;
        } else
        {
            return (new StringBuffer()).append(text.substring(0, i)).append(s).append(text.substring(i + 2, text.length())).toString();
        }
    }

    /**
     * Empties the event queue and marks all 80 key indices as released.
     */
    private static void resetKeys() {
        synchronized(keyQueue)
        {
            keyQueueLength = 0;
        }
        for(int k = 0; k < 80; k++) {
            keyHeld[k] = false;
        }

    }

    public final void keyPressed(int key) {
        // Each press records the input time and wakes the idle wait in run.
        lastKeyPressMillis = (int)System.currentTimeMillis();
        synchronized(inputLock)
        {
            inputLock.notifyAll();
        }
        boolean flag = false;
        // Only keys whose index key + 20 is in 0 to 79 are queued; for example key -5 becomes
        // index 15, and key -21 is ignored.
        flag |= key + 20 >= 80;
        flag |= key < -20;
        if(flag) {
            return;
        }
        // keyEventPending makes run's paint wait loop again, so the new event is not lost.
        keyEventPending = true;
        // When 19 events are already queued, the whole queue and all held flags are discarded
        // before this one is added, which keeps the queue within 20 entries.
        // The queue is shared with the game thread, so an entry and its count change together.
        synchronized(keyQueue)
        {
            if (keyQueueLength >= 19) {
                resetKeys();
            }
            keyQueueLength++;
            keyQueue[keyQueueLength - 1] = key + 20;
            keyQueuePressed[keyQueueLength - 1] = true;
        }
    }

    /**
     * Same range check and queue rules as keyPressed, but the entry is marked as a release.
     */
    public final void keyReleased(int key) {
        boolean flag = false;
        flag |= key + 20 >= 80;
        flag |= key < -20;
        if(flag) {
            return;
        }
        keyEventPending = true;
        synchronized(keyQueue)
        {
            if(keyQueueLength >= 19) {
                resetKeys();
            }
            keyQueueLength++;
            keyQueue[keyQueueLength - 1] = key + 20;
            keyQueuePressed[keyQueueLength - 1] = false;
        }
    }

    /**
     * Handles queued events in arrival order. A press sets the held flag and goes to one handler
     * chosen by state, as index key + 20; a release only clears the held flag. The queue is then
     * emptied, but for events that keyPressed and keyReleased queued after the last one was read:
     * they move to the front for the next frame.
     */
    private static void dispatchKeys() {
        int k;
        for (k = 0; k < keyQueueLength; k++)
        {
            int key;
            boolean pressed;
            synchronized(keyQueue)
            {
                key = keyQueue[k];
                pressed = keyQueuePressed[k];
            }
            if (pressed) {
                keyHeld[key] = true;
                if(textEntryActive) {
                    handleTextEntryKey(key);
                } else
                if(!inLevel) {
                    handleMenuKeyPress(key);
                } else {
                    handleInput(key);
                }
            } else
            if(keyHeld[key]) {
                keyHeld[key] = false;
            }
        }

        synchronized(keyQueue)
        {
            int left = keyQueueLength > k ? keyQueueLength - k : 0;
            System.arraycopy(keyQueue, k, keyQueue, 0, left);
            System.arraycopy(keyQueuePressed, k, keyQueuePressed, 0, left);
            keyQueueLength = left;
        }
    }

    // Small values are compared directly; larger ones hold a count in the high 16 bits
    // and a start index into configValues in the low 16 bits.
    private static boolean containsValue(int value, int packed)
    {
        if(packed < 65536)
        {
            return value == packed;
        }
        for(int k = 0; k < packed >> 16; k++)
        {
            // 0xffff masks the start index. Example: packed 0x00030010 checks
            // configValues[16], [17] and [18].
            if(configValues[(packed & 0xffff) + k] == value)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps key indices 68 to 77 to digits 0 to 9, so 70 gives 2; anything else gives -1.
     */
    private static int digitIndex(int key) {
        int i = key - 68;
        return i < 0 || i > 9 ? -1 : i;
    }

    /**
     * paintFinished is cleared before the request so waiters can see when paint has finished;
     * serviceRepaints blocks until the pending paint has been delivered.
     */
    private void requestPaintAndWait() {
        paintFinished = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Paints that were not requested through paintRequested are ignored. The font cache is reset because
     * g may be a different Graphics from the last paint.
     */
    public final void paint(Graphics g) {
        cachedFontStyle = -1;
        if(!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        renderCurrentScreen();
        paintFinished = true;
    }

    /**
     * Returns at once if a requested paint has not finished yet. Otherwise it paints the showLoadingView
     * loading view, yields until that paint completes, clears showLoadingView and requests garbage
     * collection.
     */
    private static void paintLoadingScreen() {
        if(!paintFinished) {
            return;
        }
        needsRepaint = false;
        showLoadingView = true;
        instance.requestPaintAndWait();
        do {
            try {
                Thread.yield();
            }
            catch(Exception _ex) { }
        } while(!paintFinished);
        showLoadingView = false;
        System.gc();
    }

    /**
     * Setup order: timers, saved options, sound 0, menu input state, string group 0, game init
     * (its default player names come from that group), then the setupDone flag, then section 0.
     */
    private static void initOnce() {
        if(setupDone) {
            return;
        }
        resetTimers();
        loadOptions();
        loadSound(0);
        resetInputState();
        loadStringGroup(0);
        initGame();
        setupDone = true;
        loadSection(0);
    }

    public final void run() {
        setupDone = false;
        paintFinished = true;
        loadGameData();
        initOnce();
        levelStarted = false;
        inLevel = false;
        showLoadingView = false;
        needsRepaint = false;
        textEntryActive = false;
        loadingBoxPending = false;
        canvasHidden = false;
        updateMenuState();
        resetKeys();
        do {
            if(gameThread == null) {
                break;
            }
            canSleep = false;
            // Stays paused while the canvas is hidden and leaves as soon as stopGame clears
            // gameThread.
            while (canvasHidden) {
                try {
                    Thread.sleep(100L);
                }
                catch(Exception _ex) { }
                if (gameThread == null) {
                    return;
                }
            }
            updateFrameTiming();
            // Light settings are reapplied at most every 3 seconds of elapsed time.
            if(currentTime - lastLightsUpdate >= 3000L) {
                updateLights();
                lastLightsUpdate = currentTime;
            }
            dispatchKeys();
            if(gameThread == null) {
                break;
            }
            if (textEntryActive) {
                needsRepaint = true;
            } else
            if(inLevel) {
                // updateGame returning false ends the level and returns to the menu state with a
                // fresh clock and an empty key queue.
                if (!updateGame()) {
                    if(gameThread == null) {
                        break;
                    }
                    endLevel();
                    resetFrameStats();
                    levelStarted = false;
                    inLevel = false;
                    needsRepaint = false;
                    updateMenuState();
                    resetKeys();
                }
            } else {
                // updateLayout returning false starts a level. The first time, it frees section 2,
                // resets the clock and starts the level; later, only the pending savedText text is
                // laid out again.
                if (!updateLayout()) {
                    if (gameThread == null) {
                        break;
                    }
                    needsRepaint = false;
                    inLevel = true;
                    if (!levelStarted) {
                        releaseMenuResources();
                        resetFrameStats();
                        levelStarted = true;
                        startLevel();
                    } else if (savedText != null) {
                        layoutText(savedStyle, savedFontType, savedText, savedWidth, savedHeight, false, savedCentered);
                    }
                    resetKeys();
                }
            }
            if(gameThread == null) {
                break;
            }
            // After requesting a paint, it waits until paint has finished and no key event arrived
            // during the wait; any new event repeats the wait.
            if (needsRepaint) {
                instance.requestPaintAndWait();
                do {
                    keyEventPending = false;
                    try {
                        Thread.yield();
                    }
                    catch (Exception _ex) {
                    }
                } while(!paintFinished || keyEventPending);
                // A phone takes tens of milliseconds for a frame, a desktop host well under one;
                // frames that short make updateGame's frameDelta * 900 >> 10 step 0, so the level
                // would never advance. Each painted frame therefore lasts at least 20 ms.
                try {
                    Thread.sleep(20L);
                }
                catch (Exception _ex) {
                }
                needsRepaint = false;
            } else {
                if(gameThread == null) {
                    break;
                }
                try {
                    Thread.yield();
                }
                catch (Exception _ex) {
                }
            }
            // Idles only outside a level, when canSleep was set during this frame (it is cleared
            // at each iteration start) and no key has been pressed for 10 seconds. It then waits
            // up to 10 seconds or until keyPressed notifies.
            boolean flag = false;
            flag |= !inLevel;
            flag &= canSleep;
            flag &= lastKeyPressMillis + 10000 < (int)System.currentTimeMillis();
            if(flag) {
                synchronized(inputLock)
                {
                    try {
                        inputLock.wait(10000L);
                    }
                    catch(Exception _ex) {
                        lastKeyPressMillis = (int)System.currentTimeMillis();
                    }
                }
            }
        } while(true);
    }

    /**
     * Clearing gameThread makes run exit at its next check; music is stopped and options are
     * saved.
     */
    public static void stopGame() {
        gameThread = null;
        stopPlayer();
        saveOptions();
    }

    private static void quitApp() {
        mainMidlet.quit();
    }

    private static void pauseGame() {
        stopPlayer();
        inLevel = false;
        updateMenuState();
    }

    /**
     * -1 in pendingSubmenu, pendingPauseSubmenu, lastSelection and selectedRowY means nothing is pending or selected.
     */
    private static void resetInputState() {
        onIntroPage = true;
        pendingSubmenu = -1;
        introReady = false;
        introPlayed = false;
        lastSelection = -1;
        pendingPauseSubmenu = -1;
        selectedRowY = -1;
        inDialog = false;
    }

    /**
     * Stored until updateMenuState opens it after submenu 0, outside a level.
     */
    private static void setPendingMenu(int index) {
        pendingSubmenu = index;
    }

    /**
     * In menu mode, loads section 1 and string group 1 and shows screen 7. Otherwise it computes
     * menuPageRows and chooses a submenu: pendingPauseSubmenu or 2 in fast mode, else submenu 0 followed by any
     * pending pendingSubmenu. The intro plays only once, guarded by introPlayed.
     */
    private static void updateMenuState() {
        if(onIntroPage) {
            loadSection(1);
            loadStringGroup(1);
            options[0] = 0;
            tryShowMessage(7);
        } else {
            // fontHeight(1024) is the style 0 height. Example: with heights 12 and 14 this gives
            // (207 - 12 - 31) / 12 = 13.
            menuPageRows = (207 - fontHeight(0) - (17 + fontHeight(1))) / fontHeight(1024);
            enterLevelPending = false;
            resetSelection();
            if(levelStarted) {
                if(pendingPauseSubmenu != -1) {
                    enterSubmenu(pendingPauseSubmenu);
                    pendingPauseSubmenu = -1;
                } else {
                    enterSubmenu(2);
                }
                stopPlayer();
            } else {
                loadSection(2);
                loadStringGroup(2);
                if(!introPlayed) {
                    playMenuMusic();
                    introPlayed = true;
                }
                enterSubmenu(0);
                if(pendingSubmenu != -1) {
                    enterSubmenu(pendingSubmenu);
                    pendingSubmenu = -1;
                }
            }
        }
    }

    /**
     * Leaves the intro: releases its string group and enters the menus through updateMenuState.
     */
    private static void leaveIntro(int stringGroup) {
        clearStringGroup(stringGroup);
        updateMenuState();
    }

    // Starts the menu tune, entry 1, as initGame does: the intro jingle is stopped first, or its
    // higher priority would keep the tune from starting when the intro is skipped early.
    private static void playMenuMusic() {
        stopPlayer();
        playSoundEffect(1, 0, 0);
    }

    /**
     * Releases section 2, string group 2 and the dialog text before a level starts.
     */
    private static void releaseMenuResources() {
        unloadSection(2);
        clearStringGroup(2);
        dialogText = null;
    }

/*
 * Drives a settings-style menu on a 208-pixel canvas, with nodes and items described by tables
 * inside configValues and labels taken from strings. handleMenuKeyPress turns a key into navigation or an
 * item action, activateItem dispatches by item kind, and renderMenu draws whichever of three
 * layouts the current node uses: a selectable list, scrolling text, or a custom page handed to
 * other methods. Open nodes form a stack indexed by menuDepth, so enterSubmenu and exitSubmenu must
 * stay paired. A confirmation dialog and an intro page take over both input and drawing while
 * their flags are set, and all of this state lives in static fields shared by these methods.
 */
    /**
     * Returns false only while enterLevelPending is set. On the intro page it runs startIntro once,
     * marked by introReady, then updateIntroTimer on every call. Otherwise it slides the visible
     * window so the selection stays in view: with listScrollTop 0, menuPageRows 5 and listSelection 7, the
     * second loop raises listScrollTop to 3, so rows 3 to 7 are visible.
     */
    private static boolean updateLayout() {
        if (onIntroPage) {
            if (!inDialog) {
                if (!introReady) {
                    startIntro();
                    introReady = true;
                }
                updateIntroTimer();
            }
            needsRepaint = true;
            return true;
        }
        if (enterLevelPending) {
            return false;
        }
        while (listScrollTop > listSelection) {
            listScrollTop--;
        }
        while (listScrollTop + menuPageRows <= listSelection) {
            listScrollTop++;
        }
        if (nodeLayout == 0) {
            int rowHeight = fontHeight(1024);
            // The list area starts at 17 + fontHeight(1), below the header, and each row is
            // fontHeight(1024) tall, so selectedRowY is the pixel top of the selected row.
            selectedRowY = 17 + fontHeight(1) + (listSelection - listScrollTop) * rowHeight;
            int totalHeight;
            // The available height is 207 minus fontHeight(0) minus the list top; when all listRowCount
            // rows fit, half of the slack is added, matching the centring renderMenu uses.
            if ((totalHeight = listRowCount * rowHeight) < 207 - fontHeight(0) - (17 + fontHeight(1))) {
                selectedRowY += 207 - fontHeight(0) - (17 + fontHeight(1)) - totalHeight >> 1;
            }
        } else {
            // selectedRowY is -1 for text and custom nodes, and also while the dialog is open.
            selectedRowY = -1;
        }
        if (inDialog) {
            selectedRowY = -1;
        }
        needsRepaint = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean tryShowMessage(int index) {
        // For kind 2 and 3 items, the parameter short doubles as a flag: 1 means the player is
        // asked to confirm before the item runs.
        short needsConfirm = configValues[459 + (index * 4 + 1)];
        if (!inDialog && needsConfirm == 1) {
            // The item index is kept so runCommand 14 can run it again once confirmed; while
            // inDialog is set this method returns true, which lets that second call through.
            inDialog = true;
            dialogIndex = index;
            // The prompt is strings[5] with the item's own label substituted by
            // replacePlaceholder, and dialogPage starts the dialog on its first page.
            dialogText = replacePlaceholder(strings[5], strings[configValues[459 + (index * 4 + 3)]], 1);
            layoutText(1024, dialogText, 196, 207 - fontHeight(0) - (17 + fontHeight(1)), false);
            dialogPage = 0;
            return false;
        }
        return true;
    }

    // Menu items are stored as four shorts each from offset 459: kind, parameter, state, text id.
    private static void activateItem(int index, int action) {
        // Action 1 comes from the accept key; actions 2 and 3 come from the other two keys
        // handleMenuKeyPress maps, and only kind 5 items react to them.
        short kind = configValues[459 + index * 4];
        short param = configValues[459 + (index * 4 + 1)];
        if (kind == 1 && action == 1) {
            enterSubmenu(param);
        }
        if (kind == 4 && action == 1) {
            // Kind 4 flips options[param] between 0 and 1. Slot 0 calls stopPlayer on every flip,
            // slot 1 calls vibrate(200) only when it becomes nonzero, and slot 2 calls
            // updateLights.
            options[param] = (byte)(1 - options[param]);
            updateMenuState();
            if (param == 0) {
                stopPlayer();
            }
            if (param == 1 && options[1] != 0) {
                vibrate(200);
            }
            if (param == 2) {
                updateLights();
            }
        }
        if (kind == 5) {
            // Kind 5 is a slider: action 1 passes 100, which adjustVolume treats as an on/off
            // switch rather than a step, while actions 2 and 3 step up and down.
            if (action == 1) {
                adjustVolume(param, 100);
            }
            if (action == 2) {
                adjustVolume(param, 1);
            }
            if (action == 3) {
                adjustVolume(param, -1);
            }
            // Read after the change, so the player stops as soon as slot 0 is zero.
            if (param == 0 && options[param] == 0) {
                stopPlayer();
            }
            updateMenuState();
        }
        // Kinds 2 and 3 run only when no confirmation is needed or it has already been given; kind
        // 2 goes to runCommand with the item index as the command number.
        if (kind == 2 && action == 1 && tryShowMessage(index)) {
            runCommand(index);
        }
        if (kind == 3 && action == 1 && tryShowMessage(index)) {
            onCommand(index);
        }
    }

    /**
     * Commands are item indices passed straight from activateItem, so renumbering items in
     * configValues changes which branch runs.
     */
    private static void runCommand(int cmd) {
        if (cmd == 11) {
            enterLevelPending = true;
        }
        if (cmd == 5) {
            quitApp();
        }
        if (cmd == 13) {
            exitSubmenu();
        }
        if (cmd == 14) {
            // Confirm: runs the pending item again while inDialog is still true, so tryShowMessage
            // passes it through, and only then closes the dialog.
            activateItem(dialogIndex, 1);
            inDialog = false;
        }
        if (cmd == 15) {
            inDialog = false;
        }
        if (cmd == 10) {
            clearAllRecords();
        }
        if (cmd == 7) {
            // Restores sound from savedVolume, falling back to level 40 when that is zero, and
            // marks sound as on in options[0].
            options[3] = savedVolume;
            if (options[3] == 0) {
                options[3] = 40;
            }
            options[0] = 1;
            setVolume(options[3]);
        }
    }

    /**
     * containsValue tests the key against each constant. Input goes to the first layer that owns
     * it: a pending confirmation swallows everything, then the dialog, then the intro page, then
     * the current node's layout.
     */
    private static void handleMenuKeyPress(int key) {
        if (enterLevelPending) {
            return;
        }
        if (inDialog) {
            // In the dialog the accept and back keys act through items 14 and 15, and the two
            // paging keys move dialogPage within 0 to textPageCount - 1.
            if (containsValue(key, 262162)) {
                activateItem(14, 1);
            }
            if (containsValue(key, 13)) {
                activateItem(15, 1);
            }
            if (containsValue(key, 131086) && --dialogPage < 0) {
                dialogPage = 0;
            }
            if (containsValue(key, 131088) && ++dialogPage >= textPageCount - 1) {
                dialogPage = textPageCount - 1;
            }
            return;
        }
        if (onIntroPage) {
            // Leaving the intro page is possible only after updateLayout has set introReady; section,
            // game state and keys are then reset in this order.
            if (introReady && containsValue(key, 327704)) {
                onIntroPage = false;
                leaveIntro(1);
                unloadSection(1);
                resetGameState();
                resetKeys();
            }
            return;
        }
        switch (nodeLayout) {
            case 0:
                int dir = 0;
                if (containsValue(key, 131086)) {
                    dir = -1;
                }
                if (containsValue(key, 131088)) {
                    dir = 1;
                }
                // Skip over items that are not selectable.
                while (dir != 0) {
                    // blinkOn lets drawSelectorArrows draw even when its arrows had to be clamped
                    // to the screen edge.
                    blinkOn = true;
                    blinkToggleTime = clockMillis;
                    listSelection += dir;
                    // Selection wraps at both ends: moving up from row 0 goes to listRowCount - 1, and
                    // moving down past the last row goes to 0.
                    if (listSelection < 0) {
                        listSelection = listRowCount - 1;
                    }
                    if (listSelection >= listRowCount) {
                        listSelection = 0;
                    }
                    // Only rows whose state short is 0 stop the loop, so state-1 rows are passed
                    // over.
                    if (configValues[459 + (listItemIds[listSelection] * 4 + 2)] == 0) {
                        dir = 0;
                    }
                }
                int item = listItemIds[listSelection];
                // Any key other than the three action keys keeps only the move and falls through
                // to the back-key check below.
                if (!containsValue(key, 262162) && !containsValue(key, 131101) && !containsValue(key, 131103)) {
                    break;
                }
                // Mode 1 is for the accept key, 2 and 3 for the other two, checked in that order
                // when several match.
                int action = 1;
                if (!containsValue(key, 262162)) {
                    if (containsValue(key, 131101)) {
                        action = 2;
                    } else if (containsValue(key, 131103)) {
                        action = 3;
                    }
                }
                activateItem(item, action);
                break;
            case 1:
                // Text nodes scroll by a whole page of linesPerPage lines, clamped to 0..maxTopLine.
                if (containsValue(key, 131088)) {
                    textScrollLine += linesPerPage;
                }
                if (containsValue(key, 131086)) {
                    textScrollLine -= linesPerPage;
                }
                if (textScrollLine > maxTopLine) {
                    textScrollLine = maxTopLine;
                }
                if (textScrollLine < 0) {
                    textScrollLine = 0;
                }
                break;
            case 2:
                // Custom nodes get the key along with their node id and return early, so the
                // back-key check below never runs for them.
                handleKeyEvent(key, menuStack[menuDepth]);
                if (containsValue(key, 131086) || containsValue(key, 131088)) {
                    blinkOn = true;
                    blinkToggleTime = clockMillis;
                }
                return;
        }
        // Back: at the root it activates item 11 or item 5 depending on levelStarted; deeper in the
        // menu it activates item 13, which runCommand maps to exitSubmenu.
        if (containsValue(key, 13)) {
            if (menuDepth == 0) {
                if (levelStarted) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(13, 1);
        }
    }

    private static void resetSelection() {
        // A depth of -1 makes the next enterSubmenu push at level 0 without saving a selection.
        menuDepth = -1;
    }

    /**
     * configValues[443 + node] gives an offset into the records at 371, each holding the layout,
     * menuTitleId, a count, and then that many item ids. List nodes copy ids into listItemIds,
     * dropping -1 and items in state 2, and listRowCount counts the kept rows. For example, ids 4, -1,
     * 9 with item 9 in state 2 give listItemIds {4} and listRowCount 1.
     */
    private static void loadMenuNode() {
        int node = menuStack[menuDepth];
        short recordOffset = configValues[443 + node];
        nodeLayout = configValues[371 + recordOffset];
        menuTitleId = configValues[371 + (recordOffset + 1)];
        listRowCount = 0;
        listScrollTop = 0;
        if (nodeLayout == 0) {
            int first = -1;
            for (int i = 3; i < configValues[371 + (recordOffset + 2)] + 3; i++) {
                short id;
                if ((id = configValues[371 + (recordOffset + i)]) != -1 && configValues[459 + (id * 4 + 2)] != 2) {
                    listItemIds[listRowCount] = id;
                    if (first == -1 && configValues[459 + (id * 4 + 2)] == 0) {
                        first = listRowCount;
                    }
                    listRowCount++;
                }
            }
            // If the restored or reset selection lands on a row whose state is not 0, it moves to
            // the first state-0 row when one exists.
            if (configValues[459 + (listItemIds[listSelection] * 4 + 2)] != 0 && first > -1) {
                listSelection = first;
            }
        } else if (nodeLayout == 1) {
            String text = "";
            short kind = configValues[371 + (recordOffset + 2)];
            short textId = configValues[371 + (recordOffset + 3)];
            if (kind == 1) {
                text = strings[textId];
                // Node 3's text has strings[141] appended after a blank line.
                if (node == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(strings[141]).toString();
                }
            }
            layoutText(1024, text, 196, 207 - fontHeight(0) - (17 + fontHeight(1)), false);
            textScrollLine = 0;
            // A text node counts as a single row.
            listRowCount++;
        } else if (nodeLayout == 2) {
            onMenuEvent(node);
        }
        // Runs for every layout, after the node's own setup.
        onNodeLoaded(node);
    }

    private static void enterSubmenu(int id) {
        if (menuDepth >= 0) {
            // Saves the current row at the current depth before pushing, then starts the new node
            // at row 0; when menuDepth is -1, nothing is saved.
            savedSelections[menuDepth] = listSelection;
        }
        menuDepth++;
        menuStack[menuDepth] = id;
        listSelection = 0;
        loadMenuNode();
    }

    private static void exitSubmenu() {
        // Pops one level and restores that level's saved row; handleMenuKeyPress sends item 13 only when
        // menuDepth is not 0.
        menuDepth--;
        listSelection = savedSelections[menuDepth];
        loadMenuNode();
    }

    /**
     * Draws up and down triangles centred at x 105 just above the bottom edge, each filled white
     * and then outlined in black.
     */
    private static void drawScrollArrows(boolean up, boolean down) {
        if (loadingBoxPending) {
            return;
        }
        // The shift applies after the subtraction, so arrowHeight is (fontHeight(1024) + 1) / 2.
        // For a height of 15 it is 8 and baseY becomes 199, so the up arrow spans y 190 to 198 and
        // the down arrow y 200 to 208.
        int arrowHeight = 208 - (207 - fontHeight(1024)) >> 1;
        int baseY = 208 - arrowHeight;
        int arrowHalf = arrowHeight;
        baseY--;
        graphics.setColor(COLOUR_WHITE);
        if (up) {
            // DirectGraphics takes ARGB, so the current RGB is ORed with an opaque alpha byte.
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - arrowHalf, baseY - 1, 105, baseY - arrowHeight - 1, 105 + arrowHalf, baseY - 1, graphics.getColor() & 16777215 | 0xFF000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - arrowHalf, baseY + 1, 105, baseY + arrowHeight + 1, 105 + arrowHalf, baseY + 1, graphics.getColor() & 16777215 | 0xFF000000);
        }
        graphics.setColor(0);
        if (up) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(105 - arrowHalf, baseY - 1, 105, baseY - arrowHeight - 1, 105 + arrowHalf, baseY - 1, graphics.getColor() & 16777215 | 0xFF000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(105 - arrowHalf, baseY + 1, 105, baseY + arrowHeight + 1, 105 + arrowHalf, baseY + 1, graphics.getColor() & 16777215 | 0xFF000000);
        }
    }

    /**
     * Draws outward-pointing arrows on each side of an entry of the given width, centred near x
     * 104.
     */
    private static void drawSelectorArrows(boolean left, boolean right, int width, int y) {
        if (loadingBoxPending) {
            return;
        }
        int centerY = y + (fontHeight(1024) >> 1);
        int arrowSize = fontHeight(1024) >> 1;
        int halfWidth = width >> 1;
        int leftX = 104 - halfWidth;
        int rightX = 104 + halfWidth;
        // The tip width is forced odd: arrowSize 8 gives 9, while arrowSize 7 stays 7.
        int tipWidth = (arrowSize & 1) != 0 ? arrowSize : arrowSize + 1;
        int clamped = 0;
        // Arrows that would cross a screen edge are pulled inward, and clamped arrows are drawn
        // only while blinkOn is set.
        if (leftX - tipWidth < 0) {
            leftX = tipWidth;
            clamped = 1;
        }
        if (rightX + tipWidth >= 208) {
            rightX = 208 - tipWidth;
            clamped = 1;
        }
        if (clamped == 0 || blinkOn) {
            graphics.setColor(COLOUR_WHITE);
            if (left) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX - 1, centerY - arrowSize, leftX - tipWidth, centerY, leftX - 1, centerY + arrowSize, graphics.getColor() & 16777215 | 0xFF000000);
            }
            if (right) {
                DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX + 1, centerY - arrowSize, rightX + tipWidth, centerY, rightX + 1, centerY + arrowSize, graphics.getColor() & 16777215 | 0xFF000000);
            }
        }
    }

    /**
     * Both arguments are ids into strings, with -1 meaning no label. 20 and 24 equal the Graphics
     * anchors TOP|LEFT and TOP|RIGHT, so the labels are pinned at x 3 and x 205 on the bottom
     * line.
     */
    private static void drawSoftKeys(int leftKey, int rightKey) {
        if (loadingBoxPending) {
            return;
        }
        outlineColor = 0;
        graphics.setColor(COLOUR_WHITE);
        if (leftKey != -1) {
            drawOutlinedString(1024, strings[leftKey], 3, 207 - fontHeight(1024), 20);
        }
        if (rightKey != -1) {
            drawOutlinedString(1024, strings[rightKey], 205, 207 - fontHeight(1024), 24);
        }
    }

    /**
     * Clears the screen, then draws whichever layer owns input, in the same priority as handleMenuKeyPress:
     * dialog, intro page, then the current node's layout.
     */
    private static void renderMenu() {
        setClipRect(0, 0, 208, 208);
        if (inDialog) {
            drawMenuBackground();
            // Dialog text is centred vertically when its dialogLineCount lines are shorter than the
            // area, and is drawn from line dialogPage * linesPerPage, a page at a time.
            int totalHeight = dialogLineCount * fontHeight(1024);
            int startY = 17 + fontHeight(1);
            if (totalHeight < 207 - fontHeight(0) - (17 + fontHeight(1))) {
                startY = 17 + fontHeight(1) + (207 - fontHeight(0) - (17 + fontHeight(1)) >> 1) - (totalHeight >> 1);
            }
            graphics.setColor(COLOUR_WHITE);
            drawText(1024, 6, startY, dialogPage * linesPerPage);
            boolean hasPrev = false;
            if (dialogPage > 0) {
                hasPrev = true;
            }
            boolean hasNext = false;
            if (dialogPage < textPageCount - 1) {
                hasNext = true;
            }
            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeys(3, 4);
            return;
        }
        if (onIntroPage) {
            drawIntroScene();
            drawSoftKeys(138, -1);
            return;
        }
        canSleep = true;
        drawMenuBackground();
        int y = 17 + fontHeight(1);
        int softKey = -1;
        int spare = 0;
        boolean hasPrev = false;
        boolean hasNext = false;
        int rightKey;
        // Right soft key label: 7 inside a submenu, otherwise 10 or 9 at the root depending on
        // levelStarted, matching the back-key branch in handleMenuKeyPress.
        if (menuDepth > 0) {
            rightKey = 7;
        } else if (levelStarted) {
            rightKey = 10;
        } else {
            rightKey = 9;
        }
        switch (nodeLayout) {
            case 0:
                int totalH;
                if ((totalH = listRowCount * fontHeight(1024)) < 207 - fontHeight(0) - (17 + fontHeight(1))) {
                    y = 17 + fontHeight(1) + (207 - fontHeight(0) - (17 + fontHeight(1)) >> 1) - (totalH >> 1);
                }
                // Draws at most menuPageRows rows starting at listScrollTop, the window updateLayout
                // keeps around the selection.
                for (int idx = listScrollTop; idx < listRowCount && idx - listScrollTop < menuPageRows; idx++) {
                    int base = listItemIds[idx] * 4;
                    short kind = configValues[459 + base];
                    short param = configValues[459 + (base + 1)];
                    short flag = configValues[459 + (base + 2)];
                    short textId = configValues[459 + (base + 3)];
                    String text = strings[textId];
                    int color = 16777215;
                    // Toggle rows show the label followed by strings[11] when the option is 1, and
                    // strings[12] for any other value.
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (options[param] == 1) {
                            text = new StringBuffer().append(prefix).append(strings[11]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(strings[12]).toString();
                        }
                    }
                    int textX = 104;
                    if (kind == 5) {
                        text = new StringBuffer().append(text).append(" : ").toString();
                        int labelWidth;
                        int valueX;
                        // Centres the label and bar together as one block around x 104. With a
                        // label width of 60 and a bar width of 52, valueX = 104 - 56 + 60 = 108,
                        // where the bar starts, and the label centre textX is 78.
                        textX = (valueX = 104 - ((labelWidth = measureText(1024, text)) + getBarWidth() >> 1) + labelWidth) - (labelWidth >> 1);
                        // Slider 0 shows options[3], the level, not the on/off value in
                        // options[0].
                        if (param == 0) {
                            drawVolumeBar(valueX, y, getBarWidth(), fontHeight(1024), options[3]);
                        } else {
                            drawVolumeBar(valueX, y, getBarWidth(), fontHeight(1024), options[param]);
                        }
                    }
                    // State-1 rows get their own colour and never receive the selection colour or
                    // a soft key.
                    if (flag == 1) {
                        color = COLOUR_DARK_RED;
                    } else if (idx == listSelection) {
                        color = COLOUR_ORANGE_RED;
                        // The left soft key names the action on the selected row: 8 for toggles,
                        // 11 or 12 for sliders depending on whether the value is zero, and 6
                        // otherwise.
                        if (kind == 4) {
                            softKey = 8;
                        } else if (kind == 5) {
                            if (param == 0) {
                                int on = 0;
                                if (options[3] != 0) {
                                    on = 1;
                                }
                                softKey = on + 11;
                            } else {
                                int on = 0;
                                if (options[param] != 0) {
                                    on = 1;
                                }
                                softKey = on + 11;
                            }
                        } else {
                            softKey = 6;
                        }
                    }
                    outlineColor = 0;
                    graphics.setColor(color);
                    drawOutlinedString(1024, text, textX, y, 17);
                    if ((kind == 5 || kind == 6) && idx == listSelection) {
                        // (base >> 2) * 4 equals base, so this reads the row's text id again; the
                        // arrows are spaced to the label, plus the bar width for sliders.
                        int w = measureText(1024, new StringBuffer().append(strings[configValues[459 + ((base >> 2) * 4 + 3)]]).append(kind == 5 ? " : " : "").toString());
                        int gap = 1;
                        if (kind == 5) {
                            gap = getBarWidth();
                        }
                        drawSelectorArrows(true, true, w + gap + 2 + 3, y);
                    }
                    y += fontHeight(1024);
                }
                if (listScrollTop > 0) {
                    hasPrev = true;
                }
                // There are more rows below when the window start is less than listRowCount -
                // menuPageRows.
                if (listScrollTop < listRowCount - menuPageRows) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(softKey, rightKey);
                return;
            case 1:
                graphics.setColor(COLOUR_WHITE);
                drawText(1024, 6, 17 + fontHeight(1), textScrollLine);
                if (textScrollLine > 0) {
                    hasPrev = true;
                }
                // maxTopLine, set by layoutText, is the last scroll position.
                if (textScrollLine < maxTopLine) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                // Custom nodes draw themselves through drawScreen with the node id.
                drawScreen(menuStack[menuDepth]);
                break;
        }
    }

    /**
     * Only slot 0 changes anything. Action 100 switches between 0 and 64, and steps of 8 wrap past
     * the ends: 64 + 8 gives 0 and 0 - 8 gives 64. options[0] then mirrors whether the level is
     * nonzero, and setVolume receives the new level.
     */
    private static void adjustVolume(int slot, int delta) {
        if (slot == 0) {
            if (delta == 100) {
                if (options[3] > 0) {
                    options[3] = 0;
                } else {
                    options[3] = 64;
                }
            } else if (delta > 0) {
                if ((options[3] = (byte)(options[3] + 8)) > 64) {
                    options[3] = 0;
                }
            } else if ((options[3] = (byte)(options[3] - 8)) < 0) {
                options[3] = 64;
            }
            if (options[3] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
            }
            setVolume(options[3]);
            return;
        }
    }

    /**
     * Bar width in pixels, used both for drawing the bar and for centring the label beside it.
     */
    private static int getBarWidth() {
        return 52;
    }

    // Draws an eight-segment bar; value runs from 0 to 64.
    private static void drawVolumeBar(int x, int y, int width, int height, int value) {
        // Segment width is in 8-bit fixed point: for width 52 it is 1664, so each segment starts 6
        // pixels after the previous one and is drawn 5 wide.
        int segmentWidth = (width << 8) / 8;
        for (int seg = 0; seg < 8; seg++) {
            // Lit segments = value * 8 / 64: value 40 lights 5, value 64 lights all 8, and 0
            // lights none.
            if (value * 8 >> 6 > seg) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + seg * (segmentWidth >> 8), y + 1, (segmentWidth >> 8) - 1, height - 2);
        }
    }

    /**
     * Wraps the text via the seven-argument layoutText using the third argument minus 2, then derives paging. Callers
     * pass the vertical space below the header as the fourth argument, so linesPerPage is the number of
     * lines per page, with a floor of 1.
     */
    private static void layoutText(int fontType, String text, int lineWidth, int height, boolean save) {
        layoutText(-1, fontType, text, lineWidth - 2, height, save, true);
        linesPerPage = height / fontHeight(fontType);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        dialogLineCount = layoutLineCount;
        textPageCount = 1;
        // Count the pages needed to show all wrapped lines.
        for (int idx = 1; idx < layoutLineCount; idx++) {
            if (lineTops[idx] - lineTops[topLine] >= displayHeight) {
                topLine = idx - 1;
                textPageCount++;
            }
        }
        // maxTopLine becomes the largest scroll offset that text nodes allow.
        maxTopLine = topLineCount - 1;
    }

/*
 * Lays out a marked-up string into word runs, inline and floated images, line start positions and
 * framed spans, all held in static arrays. It then draws the visible window of that layout and
 * scrolls it one line or one screen at a time. It also runs a multi-tap text-entry loop and loads
 * packed short tables from resources. layoutText fills layoutRuns, layoutImages, lineTops and
 * frameSpans and records how much of each it used in layoutRunsLength, layoutImagesLength, layoutLineCount and frameSpansLength;
 * drawText and the scroll methods read those afterwards. All state is static, so each new layout
 * overwrites the previous one, and drawing waits for layoutComplete to be set.
 */
	//-------------------------------------------------------------------------
	// 初期化済データ
	//-------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	// 実行時の状態
	//-------------------------------------------------------------------------

	/**
	 * テキストレイアウト処理
	 *
	 * @param style	(I) 表示スタイル
	 * @param fontType	(I) フォント種類
	 * @param str	(I) 装飾テキスト文字列
	 * @param width	(I) 行幅
	 * @param height	(I) 表示高さ
	 * @param save	(I) 引数を保存するか
	 * @param centered	(I) 中央寄せで開始するか
	 */
	private static void layoutText(int style,
												int fontType,
												String str,
												int width,
												int height,
												boolean save,
												boolean centered)
    {
		// Scroll position and line count are reset first; layoutComplete stays false until the very
		// end, so drawText skips a half-built layout.
		topLine = 0;
		layoutLineCount = 0;
		// Only differences from this value are used, to request a loading redraw at most every 250
		// ms during long layouts.
		int startTime = (int)System.currentTimeMillis();
		layoutComplete = false;

		if (save)
        {
			savedStyle = style;
			savedFontType = fontType;
			savedWidth = width;
			savedHeight = height;
			savedText = str;
			savedCentered = centered;
		}

		// displayHeight below becomes the display height used by drawText and by the scroll methods.
		layoutStyle = style;

		layoutString = str;

		displayHeight = height;
		layoutRunsLength = 0;
		topLineCount = 0;
		maxLineWidth = 0;

		int textCount = 0;			// layoutRuns の使用数
		int pos = 0;				// 文字列の読み取り位置
		int itemX = 0;				// 配置する要素の X 座標
		int curLineY = 0;			// カレント行ベースY座標
		int curFontHeight = fontHeight(fontType);
		int spaceWidth = measureText(fontType, " ");
		int lineHeight0 = 0;		// カレント行の高さ
		int alignCode = (centered ? 2 : 0);
		lineTops[0] = 0;
		int lineEntries = 1;
		int curLineX = 0;
		int lineRight = width;		// 行の右端
		int imageCount = 0;			// layoutImages の使用数
		int lineLeft = 0;			// 回り込み画像を除いた行の左端
		int lineRightBase = lineRight;	// 回り込み画像を除いた行の右端
		// -1 means no float is active; since curLineY is never negative, the reset after a break
		// then always restores full width.
		int floatBottomY = -1;	// 回り込み画像の下端
		int imageVAlignStart = 0;
		int imageHAlignStart = 0;
		int wordWidth = 0;
		int textVAlignStart = 0;
		boolean alignChanged = false;
		int textHAlignStart = 0;
		int lineStartX = 0;
		int lineEndX = 0;
		int nextAlign = alignCode;
		int len = str.length();

		frameSpansLength = 0;
		int lineStripUsed = 0;
		short savedStartIdx = 0;
		short savedStartY = 0;

		// 文字列の末尾までループ
		while (pos < len) {
			// A redraw is requested outside fast mode, or in fast mode while no exit is requested.
			if ((!levelStarted || !inLevel && levelStarted) && (int)(System.currentTimeMillis() - startTime) > 250) {
				showLoadingBox();
				startTime = (int)System.currentTimeMillis();
			}

			// 1文字取り出す
			char c = str.charAt(pos);
			pos++;

			// 処理フラグ
			boolean splitRequested = false;
			boolean forceBreak = false;

			switch(c) {
			case '\n':		// 改行
				{
					// If a floated image reaches below this line, Y jumps so the next line starts
					// at its bottom; e.g. split point 50, line height 12, Y 20 gives Y 38, then 50
					// after the break adds 12.
					if (curLineY < floatBottomY - lineHeight0) {
						curLineY = floatBottomY - lineHeight0;
					}
					floatBottomY = -1;
					splitRequested = true;
					forceBreak = true;
					break;
				}
			case '\u0013':	// フォント変更
			case '\u0019':	// 行内画像
			case '\u001b':	// 色変更
			case '\u001c':	// 行頭の回り込み画像
				{
					// Each of these controls is followed by decimal digits and ':'; for example
					// "12:" parses to 12. A ':' must follow, or charAt throws.
					int prevPos = pos - 1;
					int pictureId = 0;
					for (; str.charAt(pos) != ':'; pos++) {
						pictureId = pictureId * 10 + (str.charAt(pos) - 48);
					}
					pos++;

					if (c != '\u0019' && c != '\u001c') {
						if (c == '\u001b') {
							// Markers are stored as single negative shorts: font n as -(n+1),
							// colour n as -(n+16384). For example colour 5 becomes -16389, and
							// drawText decodes -(-16389) - 1 - 16383 = 5.
							layoutRuns[textCount++] = (short) -(pictureId + 1 + 16383);
							break;
						}
						layoutRuns[textCount++] = (short) -(pictureId + 1);
						// A font change updates the space width and font height; if nothing has
						// been placed on the line yet, the line height follows the new font.
						fontType = getSlotStyle(pictureId);
						spaceWidth = measureText(fontType, " ");
						curFontHeight = fontHeight(fontType);
						if (curLineX == lineStartX) {
							lineHeight0 = curFontHeight;
						}
						break;
					}

					int pictureInfo = getSlotSize(pictureId);
					// getSlotSize packs the picture width in the upper 16 bits and its height in
					// the lower 16.
					int pictureWidth = (pictureInfo >> 16) & 0xFFFF;
					int pictureHeight = pictureInfo & 0xFFFF;

					if (c == '\u0019') {
						itemX = curLineX;
						curLineX += pictureWidth;

						// 行幅不足の場合は次の行で再処理
						if ((curLineX > lineRight) && (width >= pictureWidth)) {
							pos = prevPos;
							splitRequested = true;
							break;
						}
						// Each image takes 4 shorts: id, x, y and height.
						layoutImages[imageCount++] = (short) pictureId;
						layoutImages[imageCount++] = (short) itemX;
						layoutImages[imageCount++] = (short) curLineY;
						layoutImages[imageCount++] = (short) pictureHeight;
						if (lineHeight0 < pictureHeight) {
							lineHeight0 = pictureHeight;
						}
						lineEndX = curLineX;
						if (pos == len) {
							splitRequested = true;
						}
						break;
					}

					// 行先頭の場合
					if (curLineX == 0) {
						// A float at line start: left pushes the text start past the image, right
						// pulls the right edge in, and centre gives the image lines of its own.
						switch(alignCode) {
						case 0:		// 左寄せ
							itemX = 0;
							lineLeft = pictureWidth;
							curLineX = pictureWidth;
							break;
						case 1:		// 右寄せ
							{
								int right = width - pictureWidth;
								itemX = right;
								lineRightBase = right;
								lineRight = right;
								break;
							}
						case 2:		// 中央寄せ
							itemX = (width - pictureWidth) / 2;
							lineHeight0 = pictureHeight;
							splitRequested = true;
							forceBreak = true;

							// 画像の高さ分の行を登録
							for (int i = curFontHeight; i < pictureHeight; i += curFontHeight) {
								lineTops[lineEntries] = (short)(curLineY + i);
								lineEntries++;
							}
							break;
						default:
							break;
						}

						lineStartX = curLineX;
						// Text wraps around the float until Y passes its bottom plus a 2-pixel
						// gap.
						floatBottomY = curLineY + pictureHeight + 2;
						layoutImages[imageCount++] = (short) pictureId;
						layoutImages[imageCount++] = (short) itemX;
						layoutImages[imageCount++] = (short) curLineY;
						layoutImages[imageCount++] = (short) pictureHeight;
						// Moving both alignment starts past the float keeps the end-of-line shifts
						// and centring from moving it.
						imageVAlignStart = imageCount;
						imageHAlignStart = imageCount;
						break;
					}

					// 行先頭ではない場合は次の行で再処理
					splitRequested = true;
					forceBreak = true;
					pos = prevPos;
					break;
				}
			case '\u0014':	// 左寄せ
			case '\u0015':	// 右寄せ
			case '\u0016':	// 中央寄せ
				{
					alignChanged = true;
					nextAlign = c - 20;

					// Leaving centre alignment with text already on the line, or going from right
					// to left when centered, ends the current line.
					if (centered && alignCode == 1 && nextAlign == 0 && curLineX > lineStartX) {
						splitRequested = true;
					}

					if (alignCode == 2 && nextAlign != 2 && curLineX > lineStartX) {
						splitRequested = true;
					}

					break;
				}
			case '\u0018':		// 枠線区間の開始/終了
				{
					if (lineStripUsed != 0) {
						frameSpans[frameSpansLength++] = savedStartIdx;
						frameSpans[frameSpansLength++] = savedStartY;
						frameSpans[frameSpansLength++] = (short)(
							curLineY - savedStartY + lineHeight0 + 2);
						lineStripUsed = 0;
						break;
					}

					savedStartIdx = (short)(lineEntries - 1);
					savedStartY = (short)curLineY;
					lineStripUsed = 1;
					break;
				}
			case ' ':
				{
					// 行頭でないなら半角スペース分を加算
					if (curLineX > lineStartX) {
						curLineX += spaceWidth;
					}

					// 半角スペースを読み飛ばす
					while ((pos < len) && (str.charAt(pos) == ' ')) {
						pos++;
					}
					break;
				}
			default:
				{
					// Scans forward and measures the prefix from start at each delimiter (space,
					// newline, tab, controls 19 to 28, or end). A single run can therefore hold
					// several space-separated words while they fit, and end keeps the last
					// delimiter that fit.
					pos--;
					int start = pos;
					int end = -1;
					int avail = lineRight - curLineX;
					boolean wrapAfter = false;
					int fullAvail = lineRightBase - lineLeft;

					// 単語抽出処理
					for (; pos <= len; pos++) {
						// 文字列の終端ではダミー値を設定
						int curChar = pos == len ? -1 : str.charAt(pos);

						// 単語の区切り文字かどうか判定
						if ((curChar == ' ') || (curChar == '\n') ||
							(curChar == '\t') || (curChar >= 19 && curChar <= 28) ||
							(curChar == -1)) {
							int textWidth = measureText(fontType, str.substring(start, pos));
							if (textWidth > avail) {
								// 前の単語までで次の行に移動
								if (end >= 0) {
									pos = end;
									if (curChar == ' ' && textWidth - wordWidth < fullAvail) {
										wrapAfter = true;
									}
									break;
								}

								// A run that would fit on a fully wide empty line is moved to the
								// next line instead of being split.
								if (avail < fullAvail && textWidth < fullAvail) {
									pos = start;
									splitRequested = true;
									break;
								}

								// 文字単位で描画限界幅までループ
								pos = start + 1;
								int partWidth;
								int fitWidth = partWidth = measureText(fontType, str.substring(start, pos));
								for (; partWidth < avail; partWidth = measureText(fontType, str.substring(start, pos))) {
									pos++;
									fitWidth = partWidth;
								}
								wordWidth = fitWidth;

								// １文字も入らない場合
								if (start == --pos) {
									if (partWidth < fullAvail) {
										splitRequested = true;
										break;
									}

									// 無限ループを回避するために1文字保障
									pos++;
									wordWidth = measureText(fontType, str.substring(start, pos));
								}
								break;
							}

							end = pos;
							wordWidth = textWidth;

							// Any delimiter other than a space ends the run here; trailing spaces
							// are stepped back over so they don't count in its width.
							if (curChar != ' ') {
								// 末尾の半角スペースを除いた幅を取得
								for (; str.charAt(pos - 1) == ' '; pos--) {}
								int trimmedWidth = 0;
								if (pos > start) {
									trimmedWidth = measureText(fontType, str.substring(start, pos));
								}
								wordWidth = trimmedWidth;
								break;
							}
						}
					}

					if (!splitRequested) {
						itemX = curLineX;
						curLineX += wordWidth;
						lineEndX = curLineX;
						// Each word run takes 6 shorts: start, length, x, y, width and font
						// height.
						layoutRuns[textCount++] = (short) start;
						layoutRuns[textCount++] = (short) (pos - start);
						layoutRuns[textCount++] = (short) itemX;
						layoutRuns[textCount++] = (short) curLineY;
						layoutRuns[textCount++] = (short) wordWidth;
						layoutRuns[textCount++] = (short) curFontHeight;

						if (wrapAfter) {
							splitRequested = true;
						}
						// 行高さ更新
						if (lineHeight0 < curFontHeight) {
							lineHeight0 = curFontHeight;
						}
					}
					break;
				}
			}

			// 文字列最終行はいかなる場合も改行させる
			if (pos == len) {
				splitRequested = true;
			}

			// 寄せの変更か改行で横方向の座標補正を実施
			if (alignChanged || splitRequested) {
				if (maxLineWidth < curLineX) {
					maxLineWidth = curLineX;
				}

				if (alignCode != 0) {
					// On a break or alignment change, the current run shifts right by the free
					// space, or half of it rounded up when centred; e.g. right edge 100, end 60
					// gives (40+1)/2 = 20.
					int offsetW = lineRight - lineEndX;

					// 中央寄せ時は半分
					if (alignCode == 2) {
						offsetW = (offsetW + 1) / 2;
					}

					// 文字の座標修正処理
					while (textHAlignStart < textCount) {
						// Walks layoutRuns in 6-short steps for word runs and 1-short steps for
						// negative markers.
						if (layoutRuns[textHAlignStart] >= 0) {
							layoutRuns[textHAlignStart + 2] += offsetW;
							textHAlignStart += 6;
							continue;
						}
						textHAlignStart++;
					}

					// 画像の座標修正処理
					for (; imageHAlignStart < imageCount; imageHAlignStart += 4) {
						layoutImages[imageHAlignStart + 1] += offsetW;
					}

					// Sets the pen position and right limit for any text that continues on the
					// same line under the next alignment.
					if (alignCode == 1) {
						maxLineWidth = lineRight;
						curLineX = lineStartX;
						lineRight = lineStartX + offsetW;
					}
					else if (nextAlign == 1) {
						curLineX = lineEndX;
					}
					else {
						curLineX = lineStartX;
						lineRight -= lineEndX;
					}
				}
				else {
					// Left-aligned runs need no shift; the start indexes just move past them.
					textHAlignStart = textCount;
					imageHAlignStart = imageCount;
				}

				lineStartX = curLineX;
				alignChanged = false;
				alignCode = nextAlign;
			}

			// 改行
			if (splitRequested) {
				// 文字を行の高さの中央に揃える
				while (textVAlignStart < textCount) {
					if (layoutRuns[textVAlignStart] >= 0) {
						// Centres each run vertically in the line; e.g. line height 20 and font
						// height 12 add 4 to y.
						layoutRuns[textVAlignStart + 3] += (lineHeight0 - layoutRuns[textVAlignStart + 5]) / 2;
						textVAlignStart += 6;
						continue;
					}
					textVAlignStart++;
				}

				// 画像を行の高さの中央に揃える
				for (; imageVAlignStart < imageCount; imageVAlignStart += 4) {
					layoutImages[imageVAlignStart + 2] += (lineHeight0 - layoutImages[imageVAlignStart + 3]) / 2;
				}

				curLineY += lineHeight0;
				if (forceBreak) {
					curLineY += 0;
				}

				// 次の行のための座標設定,行幅リセット
				lineHeight0 = curFontHeight;

				// 回り込み画像の下を越えたら全幅に戻す
				if (curLineY > floatBottomY) {
					curLineX = 0;
					lineRight = width;
					lineLeft = 0;
					lineRightBase = width;
				}
				else {
					curLineX = lineLeft;
					lineRight = lineRightBase;
				}
				lineStartX = curLineX;
				lineEndX = curLineX;

				// 次の描画行の基準座標の登録
				lineTops[lineEntries] = (short)curLineY;
				lineEntries++;
			}
		}

		// 回り込み画像の下端まで行基準座標を登録
		while (curLineY <= floatBottomY)
        {
			curLineY += curFontHeight;
			lineTops[lineEntries] = (short)curLineY;
			lineEntries++;
		}

		// 実際の表示文字列高さを保持
		layoutHeight = curLineY;

		layoutRunsLength = textCount;
		layoutImagesLength = imageCount;
		layoutLineCount = lineEntries;

		// 最終行から表示高さに収まる先頭行を探す
		while (lineEntries > 1) {
			lineEntries--;
			if (lineTops[layoutLineCount - 1] - lineTops[lineEntries - 1] > height) {
				lineEntries++;
				break;
			}
		}

		topLineCount = lineEntries;
		layoutComplete = true;
		loadingBoxPending = false;
	}

	/**
	 * レイアウト済みのテキストと画像を表示する
	 *
	 * @param fontID	(I) フォント種類
	 * @param offsetX	(I) 文字表示オフセットX座標
	 * @param offsetY	(I) 文字表示オフセットY座標
	 * @param baseIndex	(I) 先頭行
	 */
	private static void drawText(int fontID,
									 int offsetX,
									 int offsetY,
									 int baseIndex)
    {
		if (!layoutComplete) {
			return;
		}

		// 色戻し用に保持
		int prevColor = graphics.getColor();
		// Font id 0 in a marker restores this font, and colour 0 restores prevColor.
		int prevFont = fontID;

		// 文字描画
		int i = 0;
		// Y of the top visible line, subtracted from every stored y.
		short startY = lineTops[baseIndex];

		while (i < layoutRunsLength) {
			// 文字列表示の場合
			if (layoutRuns[i] >= 0) {
				int curY = layoutRuns[i + 3] - startY;

				// 範囲内
				if (curY >= 0 && curY <= displayHeight - layoutRuns[i + 5]) {
					int drawY = curY + offsetY;
					int drawX = offsetX + layoutRuns[i + 2];
					short drawIdx = layoutRuns[i];
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					drawOutlinedString(fontID, layoutString.substring(drawIdx, drawIdx + layoutRuns[i + 1]), drawX, drawY, 20);
				}
				else {
					// 範囲の下に出たらループを抜ける
					if (curY >= 0) {
						break;
					}
				}

				i += 6;
				continue;
			}
			// フォント・色変更
			int fontColor = -layoutRuns[i] - 1;
			if (fontColor < 16383) {
				fontID = fontColor == 0 ? prevFont : getSlotStyle(fontColor);
			}
			else {
				fontColor -= 16383;
				graphics.setColor(fontColor == 0 ? prevColor : getSlotColor(fontColor));
			}

			i++;
		}

		// 画像描画
		for (int k = 0; k < layoutImagesLength; k += 4) {
			int curY = layoutImages[k + 2] - startY;

			// 範囲内
			if (curY >= -layoutImages[k + 3] && curY < displayHeight) {
				int drawX = offsetX + layoutImages[k + 1];
				drawSlot(layoutImages[k], drawX, curY + offsetY);
			}
			else {
				// 範囲の下に出たらループを抜ける
				if (curY >= 0) {
					break;
				}
			}
		}

		// 色を戻す
		graphics.setColor(prevColor);
	}

    /**
     * Lays out text inside the rectangle minus margins through the five-argument layoutText, then sets the frame in
     * boxX, boxTop, boxWidth and boxHeight and the text origin in textOriginX and textOriginY.
     */
    private static void layoutTextBox(int fontId, String text, int rectX, int rectY, int rectW, int rectH, int marginX, int marginY, int alignMode, boolean save) {
        // 枠の幅と高さからレイアウトサイズを決定
		layoutText(fontId, text, rectW - (marginX * 2), rectH - (marginY * 2), save);

		// 表示領域を計算
		boxX = rectX + marginX;
		boxTop = rectY + marginY;
		boxWidth = rectW - (marginX * 2);
		boxHeight = rectH - (marginY * 2);
		textOriginX = boxX;
		textOriginY = boxTop;

		// 文字列が表示高さに満たない場合、垂直方向の中央寄せを行う
		int totalHeight = layoutHeight;
		if (totalHeight < boxHeight) {
			// Example: height 100, text 40 gives textOriginY += 50 - 20 = 30.
			textOriginY = textOriginY + (boxHeight >> 1) - (totalHeight >> 1);
		}

		if (alignMode != 0) {
			// 縦方向の調整
			if (textPageCount == 1) {
				int overflowH = (rectH - (marginY * 2)) - totalHeight;
				// Bits 4 and 8 together shrink the frame evenly around the text, 4 alone fits it
				// to the text at the bottom, and 8 alone fits it at the top.
				if ((alignMode & 4) != 0 && (alignMode & 8) != 0) {
					boxTop += overflowH >> 1;
					boxHeight -= overflowH;
				}
				else if ((alignMode & 4) != 0) {
					textOriginY = boxTop + boxHeight - totalHeight;
					boxTop = textOriginY;
					boxHeight = totalHeight;
				}
				else if ((alignMode & 8) != 0) {
					textOriginY = boxTop;
					boxHeight = totalHeight;
				}
			}

			// 横方向の調整
			int overflowW = (rectW - (marginX * 2)) - maxLineWidth;
			if ((alignMode & 1) != 0 && (alignMode & 2) != 0) {
				boxX += overflowW >> 1;
				boxWidth -= overflowW;
			}
			else if ((alignMode & 1) != 0) {
				boxX += overflowW >> 1;
				boxWidth -= overflowW >> 1;
			}
			else if ((alignMode & 2) != 0) {
				boxWidth -= overflowW >> 1;
			}
		}

		// 余白を含めた枠に戻す
		boxX -= marginX;
		boxTop -= marginY;
		boxWidth += marginX * 2;
		boxHeight += marginY * 2;
		textFontId = fontId;
		topLine = 0;
	}

	// ----------------------------------------------------------------
	/**
	 * 先頭行を1行ずつ送る
	 *
	 * @param cmd		(I) 操作 (2:次へ、4:前へ)
	 * @return		(O) 送れた場合 true
	 */
	// ----------------------------------------------------------------
	private static boolean scrollLines(int cmd) {
		// Command 2 moves down, clamped to maxTopLine; command 4 moves up, clamped to 0. Any other
		// command returns true without moving.
		if (cmd == 2) {
			topLine++;

			// 次の行があるか判定
			if (topLine > maxTopLine) {
				topLine = maxTopLine;
				return false;
			}
		}
		if (cmd == 4) {
			topLine--;

			// 前の行があるか判定
			if (topLine < 0) {
				topLine = 0;
				return false;
			}
		}

		return true;
	}

	// ----------------------------------------------------------------
	/**
	 * 先頭行を1画面分送る
	 *
	 * @param cmd		(I) 行送り方向(1:次、3:前)
	 * @return		(O) 送れた場合 true
	 */
	// ----------------------------------------------------------------
	private static boolean scrollPage(int cmd) {
		// Page down: finds the first line at least a display height below the top and makes the
		// line before it the top. E.g. entries 0, 12, 24, 36 with height 30 move top 0 to 2. If
		// none is found, it returns false and leaves the top unchanged.
		if (cmd == 1) {
			for (int i = topLine + 1; i < layoutLineCount; i++) {
			    // 現行行と該当行の高さの差が表示高さを越えるかチェック
			    if (lineTops[i] - lineTops[topLine] >= displayHeight) {
			        topLine = i - 1;
			        return true;
			    }
			}
		}

		if (cmd == 3) {
			// Page up: scans upward for the first line whose distance to the bottom of the current
			// top line reaches the display height. This needs topLine + 1 < layoutLineCount.
			for (int i = topLine; i >= 0; i--) {
			    // 現行行と該当行の高さの差が表示高さを越えるかチェック
			    if (lineTops[topLine + 1] - lineTops[i] >= displayHeight) {
			        topLine = i;
			        return true;
			    }
			}
			return false;
		}

		return false;
	}

	private static String inputText(String label, String initial, int position, int maxLength)
	{
		// Loads 51 candidate characters and the per-digit offsets that index them; both are
		// released when the loop ends.
		keyChars = readByteBlock(0, 0, 51, null);

		keyOffsets = readByteBlock(0, 51, 11, null);
		maxInputLength = maxLength;

		if (initial == null) {
			enteredText = "";
		} else {
			enteredText = initial;
		}
		tapCandidate = 0;
		textEntryActive = true;
		inputDone = false;
		lastTapDigit = -1;
		lastKeyTime = clockMillis;

		// inLevel is cleared while input runs and restored on return.
		boolean wasExit = inLevel;
		inLevel = false;

		resetKeys();
		needsRepaint = true;

		while (!inputDone && gameThread != null)
		{
			// 一時停止中は待機
			while (canvasHidden)
			{
				try {
					Thread.sleep(100L);
				} catch (Exception e)
				{
				}

				if (gameThread == null) {
					break;
				}
			}

			if (currentTime - lastLightsUpdate >= 3000L) {
				updateLights();
				lastLightsUpdate = currentTime;
			}

			updateFrameTiming();

			// キー入力処理
			dispatchKeys();

			if (gameThread == null) {
				break;
			}

			// 画面描画
			instance.requestPaintAndWait();

			// 描画完了を待つ
			do {
				keyEventPending = false;
				try {
					Thread.yield();
				} catch (Exception e) {}
			} while (!paintFinished || keyEventPending);
			needsRepaint = false;
		}

		// クリーンアップ
		keyChars = null;
		keyOffsets = null;
		textEntryActive = false;
		inLevel = wasExit;
		return enteredText;
	}

	private static void handleTextEntryKey(int keyCode)
	{
		// 連続入力の解除
		if (containsValue(keyCode, 16))
		{
			lastTapDigit = -1;
			return;
		}

		int digit = digitIndex(keyCode);
		if (digit != -1)
		{
			// 同じキーを1秒以内に押した場合は最後の文字を次の候補に置き換える。
			// 候補の数 (= keyOffsets 差分) を超えたら最初に戻る。
			if (lastTapDigit == digit && ((clockMillis - lastKeyTime) < 1000)) {
				tapCandidate++;
				if (tapCandidate == keyOffsets[digit + 1] - keyOffsets[digit]) {
					tapCandidate = 0;
				}
				if (enteredText.length() > 0) {
					enteredText = enteredText.substring(0, enteredText.length() - 1);
				}
				enteredText += (char) (keyChars[keyOffsets[digit] + tapCandidate]);
			}
			else if ((lastTapDigit != digit) || ((clockMillis - lastKeyTime) >= 1000)) {
				// 新しい文字を追加 (最大長なら最後の文字を置き換え)
				tapCandidate = 0;
				// At the maximum length, the new character replaces the last one instead of
				// extending the text.
				if (enteredText.length() == maxInputLength) {
					enteredText = enteredText.substring(0, enteredText.length() - 1);
				}
				enteredText += (char)(keyChars[keyOffsets[digit] + tapCandidate]);
			}
			lastKeyTime = clockMillis;
			lastTapDigit = digit;
			return;
		}

		// 決定
		if (containsValue(keyCode, 262162)) {
			inputDone = true;
			return;
		}

		// Deletes one character, clears the multi-tap state and sets blinkOn when something was
		// removed.
		if (containsValue(keyCode, 13))
		{
			// 1文字削除
			if (enteredText.length() > 0)
			{
				enteredText = enteredText.substring(0, enteredText.length() - 1);
				tapCandidate = 0;
				blinkOn = true;
			}
			lastKeyTime = clockMillis;
			lastTapDigit = -1;
		}
	}

	private static void loadTable(int tableIndex, int entryCount) {
		try {
			// 初回のみ配列確保
			if (packedImageTables == null) {
				packedImageTables = new short[14][];
			}

			// 既に読み込まれている場合はスキップ
			if (packedImageTables[tableIndex] != null) {
				return;
			}

			packedImageTables[tableIndex] = new short[1 + entryCount];
			openResource("k" + tableIndex, 0L);
			for (int i = 0; i < entryCount; i++) {
				packedImageTables[tableIndex][i] = dataStream.readShort();
			}
			// Any read failure is caught here and not reported to the caller.
			closeDataStream();
		} catch (Exception ignored) {
		}
	}

	/**
	 * @param packedRef	(I) 上位ビットがテーブル番号、下位 11 bit が項目番号
	 * @return	(O) 項目の 3 番目の値
	 */
	private static short getPackedWidth(int packedRef)
	{
		int tableIndex = packedRef >>> 11;				// テーブル番号
		int entryIndex = packedRef & 0x7FF;					// 項目番号
		// Two-level lookup: the entry at item + 1 holds a base offset into the same table, and the
		// result is the value at base + 3. E.g. packedRef = (2 << 11) | 5 reads table 2 at entry 6.
		return packedImageTables[tableIndex][packedImageTables[tableIndex][entryIndex + 1] + 3];
	}

	/**
	 * @param packedRef	(I) 上位ビットがテーブル番号、下位 11 bit が項目番号
	 * @return	(O) 項目の 4 番目の値
	 */
	private static short getPackedHeight(int packedRef)
	{
		int tableIndex = packedRef >>> 11;				// テーブル番号
		int entryIndex = packedRef & 0x7FF;					// 項目番号
		// Same lookup as getPackedWidth, but returns the value at base + 4.
		return packedImageTables[tableIndex][packedImageTables[tableIndex][entryIndex + 1] + 4];
	}

/*
 * Holds shared static game state and three groups of logic that all read it: a numbered condition
 * test for the actor at currentIndex, a nine-entry label list kept in the record named "str", and
 * a fixed ring of 40 timed effects. checkCondition reads actors, actorParts, inputMask and
 * tile queries, so currentIndex must be set before each call. loadLabels must run before
 * getSavedName or setSavedName, because both index savedNames directly. initEffects must run before
 * addEffect or updateEffects, and options and configValues must already be allocated when
 * eraseSavedData runs.
 */
    /**
     * Returns the truth of numbered condition aType for actors[currentIndex]; unknown numbers
     * fall to default and yield false, as does case 78. Each actor owns three consecutive
     * actorParts entries at 3*currentIndex, 3*currentIndex+1 and 3*currentIndex+2; cases read
     * slot 0, slot 2, or the slot chosen by the actor's contactSlot. Coordinates are fixed point
     * with 1024 units per tile, so >> 10 gives a tile column and & 1023 gives the offset inside
     * it.
     */
    private static boolean checkCondition( int aType ) {
        switch ( aType ) {
            case 1:
                return hasFooting( actors[currentIndex] );
                
            // True only when slot 0 is active and its kind lies in 1 through 7.
            case 37:
                return actorParts[ 3 * currentIndex ].active && ( actorParts[ 3 * currentIndex ].kind == 1 || actorParts[ 3 * currentIndex ].kind == 2 || actorParts[ 3 * currentIndex ].kind == 3 || actorParts[ 3 * currentIndex ].kind == 4 || actorParts[ 3 * currentIndex ].kind == 5 || actorParts[ 3 * currentIndex ].kind == 6 || actorParts[ 3 * currentIndex ].kind == 7 );
                
            // True when this frame's horizontal step crosses a tile boundary: with posX+anchorX =
            // 2040 and velX = 10, 2050 >> 10 is 2 while 2040 >> 10 is 1, so the result is
            // true.
            case 77:
                return ( ( actors[ currentIndex ].posX + actors[ currentIndex ].anchorX + actors[ currentIndex ].velX ) >> 10 ) != ( ( actors[ currentIndex ].posX + actors[ currentIndex ].anchorX ) >> 10 );
                
            // The low ten bits give the position inside the tile; an actor facing right needs 512 or
            // less and one facing left more than 512, unless tileIndexForFlags(1) alone already
            // gives 22.
            case 62:
                return ( tileIndexForFlags( 1 ) == 22 ) || ( tileIndexForFlags( 0 ) == 22 && ( actors[ currentIndex ].facingRight ? ( (actors[ currentIndex ].posX & 0x3ff) <= 512 ) : ( (actors[ currentIndex ].posX & 0x3ff) > 512 ) ) );
                
            case 20:
                return ( actorParts[ 3 * currentIndex + 2 ].active && !hasBit( actorParts[ 3 * currentIndex + 2 ].kind, 1 ) ) || ( actorParts[ 3 * currentIndex ].active && !hasBit( actorParts[ 3 * currentIndex ].kind, 1 ) );
                
            // 98305 is bits 0, 15 and 16 together; the test passes when either slot 2 or slot 0 is
            // active with none of them set.
            case 21:
                return ( actorParts[ 3 * currentIndex + 2 ].active && !hasBit( actorParts[ 3 * currentIndex + 2 ].kind, 98305 ) ) || ( actorParts[ 3 * currentIndex ].active && !hasBit( actorParts[ 3 * currentIndex ].kind, 98305 ) );
                
            case 34:
                return ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].kind == 1 ) && ( tileIndexForFlags( 0 ) == 15 || tileIndexForFlags( 0 ) == 16 );
                
            case 35:
                return ( !actors[ currentIndex ].facingRight && tileIndexForFlags( 0 ) == 5 ) || ( actors[ currentIndex ].facingRight && tileIndexForFlags( 0 ) == 6 );
                
            case 67:
                return ( tileIndexForFlags( 0 ) == 13 || tileIndexForFlags( 0 ) == 14 || tileIndexForFlags( 0 ) == 25 || tileIndexForFlags( 0 ) == 26 );
                
            // The required kind and tile depend on facing: facing left needs kind 12
            // with tile 6 or 23, and facing right needs kind 11 with tile 5 or 23.
            case 25:
                return actorParts[ 3 * currentIndex ].active && ( ( ( !actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 12 && ( actorParts[ 3 * currentIndex ].tile == 6 || actorParts[ 3 * currentIndex ].tile == 23 ) ) || ( actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 11 && ( actorParts[ 3 * currentIndex ].tile == 5 || actorParts[ 3 * currentIndex ].tile == 23 ) ) ) );
                
            case 2:
                return actorParts[ 3 * currentIndex + 2 ].active && hasFooting( actors[ currentIndex ] );
                
            case 0:
                return true;
                
            case 64:
                return ( ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].tile == 13 ) || ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].tile == 14 ) );
                
            case 53:
                return stateTimeLeft[ currentIndex ] < 300;
                
            case 54:
                return stateTimeLeft[ currentIndex ] > 325 && stateRows[ currentIndex ] == 56;
                
            // Cases 26 and 27 mirror each other: each pairs kind 12 or 11 with tile 13 or 14 the
            // opposite way round.
            case 26:
                return actorParts[ 3 * currentIndex ].active && ( ( ( !actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 12 && ( actorParts[ 3 * currentIndex ].tile == 14 ) ) || ( actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 11 && ( actorParts[ 3 * currentIndex ].tile == 13 ) ) ) );
                
            case 27:
                return actorParts[ 3 * currentIndex ].active && ( ( ( !actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 12 && ( actorParts[ 3 * currentIndex ].tile == 13 ) ) || ( actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 11 && ( actorParts[ 3 * currentIndex ].tile == 14 ) ) ) );
                
            // Exact negation of case 25.
            case 28:
                return !( actorParts[ 3 * currentIndex ].active && ( ( ( !actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 12 && ( actorParts[ 3 * currentIndex ].tile == 6 || actorParts[ 3 * currentIndex ].tile == 23 ) ) || ( actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].kind == 11 && ( actorParts[ 3 * currentIndex ].tile == 5 || actorParts[ 3 * currentIndex ].tile == 23 ) ) ) ) );
                
            case 76:
                return hasTileFlag( tileIndexForFlags( 288 ), 1 );
                
            // The required slot-2 kind is 9 - 1 = 8 when facing right and 9 otherwise; 21 is
            // accepted in either direction.
            case 66:
                return (actorParts[ 3 * currentIndex + 2 ].active
                        && ( ( actorParts[ 3 * currentIndex + 2 ].kind == 9 - ( actors[ currentIndex ].facingRight ? 1 : 0 ) ) || ( actorParts[ 3 * currentIndex + 2 ].kind == 21 ) )
                        && hasTileFlag( tileIndexForFlags( 128 ), 98305 )
                        && hasTileFlag( tileIndexForFlags( 128 + 1 ), 98305 ) );
                
            case 48:
                return tileIndexForFlags( 0 ) == 20;
                
            case 50:
                return actorParts[ 3 * currentIndex ].active && actorParts[ 3 * currentIndex ].tile == 19;
                
            case 3:
                return actorParts[ 3 * currentIndex ].active && ( actorParts[ 3 * currentIndex ].tile == 1 || actorParts[ 3 * currentIndex ].tile == 21 );
                
            case 29:
                return actorParts[ 3 * currentIndex + 2 ].active && ( actors[ currentIndex ].facingRight ? ( actorParts[ 3 * currentIndex + 2 ].tile == 17 ) && ( tileIndexForFlags( 32 ) == 17 || tileIndexForFlags( 32 ) == 5  ) : ( actorParts[ 3 * currentIndex + 2 ].tile == 18 ) && ( tileIndexForFlags( 32 ) == 18 || tileIndexForFlags( 32 ) == 6  ) );
                
            case 38:
                return ( !( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].fromAnchor ) && hasFooting( actors[ currentIndex ] ) );
                
            case 46:
                return ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].active );
                
            case 4:
                return actorParts[ 3 * currentIndex ].active;
                
            case 5:
                return !actorParts[ 3 * currentIndex + 2 ].active;
                
            case 70:
                return actors[ currentIndex ].velY > 1250;
                
            // Threshold is 2200 + 360 = 2560 on the magnitude of prevVelX in either
            // direction.
            case 52:
                return absValue( actors[ currentIndex ].prevVelX ) > 2200 + 360;
                
            case 79:
                return actors[ currentIndex ].velY > 0;
                
            case 51:
                return tileIndexForFlags( 32 ) != 19;
                
            case 36:
                return actorParts[ 3 * currentIndex + 2 ].active;
                
            case 71:
                return ( absValue( actors[ currentIndex ].velX ) > 1750 );
                
            // Cases 6 through 9 each test one bit of inputMask: 32, 16, 1 and 2 in that order.
            case 6:
                return ( ( ( inputMask & 32 ) != 0 ) );
                
            case 7:
                return ( ( ( inputMask & 16 ) != 0 ) );
                
            case 8:
                return ( ( ( inputMask & 1 ) != 0 ) );
                
            case 9:
                return ( ( ( inputMask & 2 ) != 0 ) );
                
            case 80:
                return actors[ currentIndex ].velX != 0;
                
            // The mask 4|8|16|32|64|128 is 252, so any of bits 2 through 7 on the tile is enough.
            case 19:
                return hasTileFlag( tileIndexForFlags( 0 ), 4 | 8 | 16 | 32 | 64 | 128 );
                
            case 75:
                return hasTileFlag( tileIndexForFlags( 1 ), 1 ) && hasTileFlag( tileIndexForFlags( 128 + 1 ), 1 );
                
            // 2304 is used when facing right and 4608 otherwise; they share no bits, and the 6912 used
            // in cases 33 and 68 is their union.
            case 74:
                return hasTileFlag( tileIndexForFlags( 128 + 1 ), actors[ currentIndex ].facingRight ? 2304 : 4608 ) || hasTileFlag( tileIndexForFlags( 2048 + 1 ), actors[ currentIndex ].facingRight ? 2304 : 4608 );
                
            // The query argument 256+256+32 evaluates to 544; case 72 uses 528 in the same way.
            case 73:
                return hasTileFlag( tileIndexForFlags( 256 + 256 + 32 ), actors[ currentIndex ].facingRight ? 2304 : 4608 );
                
            case 65:
                return !( hasTileFlag( tileIndexForFlags( 1 ), 1 << 1 ) || hasTileFlag( tileIndexForFlags( 5 ), 2 ) );
                
            case 72:
                return hasTileFlag( tileIndexForFlags( 256 + 256 + 16 ), actors[ currentIndex ].facingRight ? 2304 : 4608 ) && !hasTileFlag( tileIndexForFlags( 256 + 256 + 16 ), 6144 );
                
            case 33:
                return ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].active && hasBit( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].kind, 6912  ) );
                
            case 32:
                return ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].active && hasBit( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].kind, actors[ currentIndex ].facingRight ? 2304 : 4608 ) );
                
            case 10:
                return isActionReady( 32 );
                
            case 55:
                return ( tileIndexForFlags( 256 + 32 + 2 ) == 1 );
                
            // Cases 15 to 18 swap masks 64 and 128 with facing; 16 and 18 are the negations of 15
            // and 17.
            case 18:
                return !hasTileFlag( tileIndexForFlags( 0 ), actors[ currentIndex ].facingRight ? 64 : 128 );
                
            case 15:
                return hasTileFlag( tileIndexForFlags( 0 ), actors[ currentIndex ].facingRight ? 128 : 64 );
                
            case 17:
                return hasTileFlag( tileIndexForFlags( 0 ), actors[ currentIndex ].facingRight ? 64 : 128 );
                
            case 16:
                return !hasTileFlag( tileIndexForFlags( 0 ), actors[ currentIndex ].facingRight ? 128 : 64 );
                
            case 12:
                return isActionReady( 1 );
                
            case 13:
                return isActionReady( 2 );
                
            case 40:
                return tileIndexForFlags( 16 ) != 17 && tileIndexForFlags( 16 ) != 18;
                
            case 61:
                return tileIndexForFlags( 0 ) != 22 && tileIndexForFlags( 1 ) != 22;
                
            case 41:
                return tileIndexForFlags( 16 ) == 17 || tileIndexForFlags( 16 ) == 18;
                
            case 11:
                return isActionReady( 16 );
                
            case 42:
                return tileIndexForFlags( 32 ) == 17 || tileIndexForFlags( 32 ) == 18;
                
            case 14:
                return hasTileFlag( tileIndexForFlags( 0 ), 1 ) && hasTileFlag( tileIndexForFlags( 32 ), 1 | 2 );
                
            case 31:
                return actorParts[ 3 * currentIndex ].active && ( ( actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].tile == 17 ) || ( !actors[ currentIndex ].facingRight && actorParts[ 3 * currentIndex ].tile == 18 ) );
                
            case 58:
                return absValue( actors[ currentIndex ].prevVelY ) > 9500;
                
            case 56:
                return absValue( actors[ currentIndex ].prevVelY ) > 6750;
                
            // The two ranges differ by facing: facing right needs an in-tile offset of 175 to 1022,
            // facing left 1 to 849, and an offset of exactly 0 fails both.
            case 39:
                if ( actors[ currentIndex ].facingRight ) {
                    return ( ( actors[ currentIndex ].posX & 1023 ) > 174 && ( actors[ currentIndex ].posX & 1023 ) < 1023 );
                }
                return ( ( actors[ currentIndex ].posX & 1023 ) < 850 && ( actors[ currentIndex ].posX & 1023 ) > 0 );
                
            // Java's % keeps the dividend's sign, so a negative anchorY+posY gives a negative
            // remainder that also counts as below 2; for a sum of 2049 the remainder is 1 and the
            // test passes when the tile matches.
            case 22:
                return ( ( tileIndexForFlags( 32 ) == 5 || tileIndexForFlags( 32 ) == 6 || tileIndexForFlags( 32 ) == 23 || tileIndexForFlags( 32 ) == 13 || tileIndexForFlags( 32 ) == 14 ) && ( ( ( actors[ currentIndex ].anchorY + actors[ currentIndex ].posY ) % 1024 ) < 2 || ( ( actors[ currentIndex ].anchorY + actors[ currentIndex ].posY ) % 1024 ) > 1022 ) );
                
            // 256*8+256 is 2304 and 256*17+256 is 4608, the same facing masks as in case 74; the
            // tile argument 128+32 is 160.
            case 23:
                return ( !hasTileFlag( tileIndexForFlags( 128 + 32 ), ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256 ) ) );
                
            case 24:
                return ( tileIndexForFlags( 128 + 32 ) == 17 || tileIndexForFlags( 128 + 32 ) == 18 || !hasTileFlag( tileIndexForFlags( 128 + 32 ), ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256 ) ) );
                
            // Compares tile 33 with 17 when facing right and with 18 otherwise.
            case 30:
                return ( tileIndexForFlags( 32 + 1 ) == ( 18 - ( actors[ currentIndex ].facingRight ? 1 : 0 ) ) );
                
            case 69:
                return actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].active && ( ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].kind == 8 ) || ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].kind == 9 ) ) && !hasTileFlag( tileIndexForFlags( 129 ), ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256 ) ) && !hasTileFlag( tileIndexForFlags( 128 ), ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256 ) );
                
            // The probe distance scales velY by 400/1024, so a velY of 2048 tests a move of 800
            // against a height of 400; the second alternative needs the active part to carry the
            // facing mask and either tile 128 or 129 to have it.
            case 68:
                return ( traceActorMove( actors[ currentIndex ], actors[ currentIndex ].velY * 400 / 1024, 400 ) && ( hasBit( probeHit.kind, 6912 ) ) && hasTileFlag( tileIndexForFlags( 192 ), ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256 ) ) ) ||
                ( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].active && hasBit( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].kind, ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256) ) && ( hasTileFlag( tileIndexForFlags( 128 ), ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256 ) ) || hasTileFlag( tileIndexForFlags( 128 + 1 ), ( actors[ currentIndex ].facingRight ? 256 * 8 + 256 : 256 * 17 + 256 ) ) ) );
                
            case 43:
                return tileIndexForFlags( 0 ) != 17 && tileIndexForFlags( 0 ) != 5 && tileIndexForFlags( 0 ) != 18 && tileIndexForFlags( 0 ) != 6;
                
            case 44:
                return tileIndexForFlags( 0 ) != 5 && tileIndexForFlags( 0 ) != 6 && tileIndexForFlags( 0 ) != 17 && tileIndexForFlags( 0 ) != 18 && ( tileIndexForFlags( 9 ) == 5 || tileIndexForFlags( 9 ) == 6 );
                
            case 45:
                return traceActorMove( actors[ currentIndex ], 2000, 400 );
                
            case 47:
                return actorParts[ 3 * currentIndex + 2 ].active && actorParts[ 3 * currentIndex + 2 ].tile == 20;
                
            case 49:
                return !( actorParts[ 3 * currentIndex + actors[ currentIndex ].contactSlot ].fromAnchor ) && hasFooting( actors[ currentIndex ] ) && tileIndexForFlags( 0 ) != 20;
                
            case 57:
                return absValue( actors[ currentIndex ].prevVelY ) > 10200;
                
            case 59:
                return absValue( actors[ currentIndex ].prevVelY ) > 15000;
                
            case 60:
                return absValue( actors[ currentIndex ].prevVelY ) > 6400;
                
            case 63:
                return actorParts[ 3 * currentIndex ].active && ( actorParts[ 3 * currentIndex ].kind == 15 || actorParts[ 3 * currentIndex ].kind == 16 );
                
            case 78:
                return false;
                
            default:
                return false;
        }
    }
    
    /**
     * clearLabels and releaseLabels both only drop the list, so the next loadLabels rebuilds it.
     */
    private static void clearLabels() {
        savedNames = null;
    }
    
    /**
     * Does nothing if savedNames is already present. If readRecord returns null, entry 0 is
     * strings[33] and entries 1 to 8 are strings[34] with the numbers 1 to 8 passed to
     * replacePlaceholder. Otherwise all nine are read back as UTF strings in stored order.
     */
    private static void loadLabels() {
        if ( savedNames != null ) {
            return;
        }
        
        savedNames = new String[9];
        
        byte[] bytes;
        if ( ( bytes = readRecord( "str" ) ) == null ) {
            savedNames[ 0 ] = strings[33];
            for ( int i = 0; i < 8; ++i ) {
                savedNames[ 1 + i ] = replacePlaceholder( strings[34], String.valueOf( i + 1), 1 );
            }
            return;
        }
        
        try {
            byteBufferIn = new ByteArrayInputStream( bytes );
            dataIn = new DataInputStream( byteBufferIn );
            // If reading throws partway, the remaining entries stay null and the stream fields
            // keep their values, since the exception skips the two null assignments.
            for ( int i = 0; i < 9; ++i ) {
                savedNames[ i ] = dataIn.readUTF();
            }
            byteBufferIn = null;
            dataIn = null;
        }
        catch ( Exception e ) {
        }
    }
    
    private static void releaseLabels() {
        savedNames = null;
    }
    
    /**
     * Valid only after loadLabels, for indices 0 to 8.
     */
    private static String getSavedName( int aIndex ) {
        return savedNames[aIndex];
    }
    
    /**
     * Changes one entry, then writes all nine entries again in order with writeUTF as a single
     * record, the format loadLabels expects. If any entry is null, writeUTF throws, the catch
     * swallows it and writeRecord is not reached.
     */
    private static void setSavedName( int aIndex, String aString ) {
        savedNames[aIndex] = aString;
        
        try {
            byteBufferOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream( byteBufferOut );
            for ( int i = 0; i < 9; ++i ) {
                dataOut.writeUTF( savedNames[i] );
            }
            byte[] writeData = byteBufferOut.toByteArray();
            byteBufferOut = null;
            dataOut = null;
            
            writeRecord( "str", writeData );
        }
        catch ( Exception e ) {
        }
    }
    
    /**
     * Drops the label list and deletes the "str" record before loadLabels, so the labels come from
     * the default strings whenever readRecord then finds nothing. It then zeroes options 9 through
     * 20 and applies configValues 573 and 577 after initDefaultRecords, so those are the values in
     * place when saveOptions runs.
     */
    private static void eraseSavedData() {
        releaseLabels();
        clearLabels();
        deleteRecord( "str" );
        loadLabels();
        
        for ( int i = 0; i < 12; ++i ) {
            options[ 9 + i ] = 0;
        }
        
        initDefaultRecords();
        configValues[ 573 ] = 2;
        configValues[ 577 ] = 0;
        saveOptions();
    }
    
    private static void initEffects() {
        effectHead = 0;
        
        effectType = new int[ NUM_EFFECTS ];
        effectX = new int[ NUM_EFFECTS ];
        effectY = new int[ NUM_EFFECTS ];
        effectAge = new int[ NUM_EFFECTS ];
        effectFrame = new int[ NUM_EFFECTS ];
        
        clearEffects();
    }
    
    private static void clearEffects() {
        for ( int i = 0; i < GameScreen.NUM_EFFECTS; i++ ) {
            effectType[ i ] = 0;
        }
    }
    
    /**
     * Takes the slot at effectHead and advances the head, wrapping to 0 after 39, so the 41st
     * effect overwrites the first whatever it holds. Only the low byte of aMode picks the starting
     * age, while effectType stores the whole value; low bytes other than 1 to 5 keep the slot's
     * previous age.
     */
    private static void addEffect( int aMode, int aX, int aY, int aFrame ) {
        int id = effectHead++;
        
        effectType[ id ] = aMode;
        
        if ( effectHead >= GameScreen.NUM_EFFECTS ) {
            effectHead = 0;
        }
        
        effectX[ id ] = aX;
        effectY[ id ] = aY;
        effectFrame[ id ] = aFrame;
        
        // initial age depends on the effect kind in the low byte
        switch ( aMode & 0xff ) {
            case 1:
                effectAge[ id ] = 400;
                break;
                
            case 2:
                effectAge[ id ] = 0;
                break;
                
            case 3:
                effectAge[ id ] = 1800;
                break;
                
            case 4:
                effectAge[ id ] = 1400;
                break;
                
            case 5:
                effectAge[ id ] = 1800;
                break;
        }
    }
    
    /**
     * Advances every slot by aTimeDelta. Type 2 counts its age upward and moves; other nonzero
     * types count down and are freed once below 0. A type-1 effect starting at 400 with a delta of
     * 50 reaches 0 after eight updates and is freed on the ninth at -50.
     */
    private static void updateEffects( int aTimeDelta ) {
        for ( int i = 0; i < NUM_EFFECTS; ++i ) {
            if ( effectType[ i ] == 2 ) {
                effectAge[ i ] += aTimeDelta;
                
                // In gameStage 11 a frame-0 effect neither checks distance nor moves, because the
                // else branch below needs frame 1.
                if ( effectFrame[ i ] == 0 && gameStage != STATE_CREDITS ) {
                    // start moving once the player comes close
                    int distance = approximateDistance( actors[ playerIndex ].posX - effectX[ i ], actors[ playerIndex ].posY - effectY[ i ] );
                    if ( distance < 2000 ) {
                        effectFrame[ i ] = 1;
                        effectAge[ i ] = 0;
                    }
                }
                else if ( effectFrame[ i ] == 1 ) {
                    // Even slots drift left and odd slots right; with a delta of 32 the step is
                    // 32*300 >> 8 = 37 units.
                    effectX[ i ] += ( (i & 1) * 2 - 1 ) * ( ( ( aTimeDelta * 300) >> 8 ) );
                    // Rises by the same base step plus a sine term. The table index is (age >> 3)
                    // & 511, so the table needs at least 512 entries, and an age of 800 reads
                    // entry 100.
                    effectY[ i ] -= ( ( aTimeDelta * 300 ) >> 8 ) + ( ( ( ( sineTable[ ( effectAge[ i ] >> 3) & 511 ] * aTimeDelta / 30 ) * 300) >> 14 ));
                }
                
                // Map sizes are in tiles and are shifted by 10 to match effect coordinates;
                // leaving the map horizontally always frees the slot.
                if ( effectX[ i ] < 0 || effectX[ i ] > mapWidth << 10 ) {
                    effectType[ i ] = 0;
                }
                
                // The vertical bound is skipped in gameStage 11, so effects there can rise past
                // the top without being freed.
                if ( gameStage != STATE_CREDITS ) {
                    if ( effectY[ i ] < 0 || effectY[ i ] > mapHeight << 10 ) {
                        effectType[ i ] = 0;
                    }
                }
            }
            else if ( effectType[ i ] != 0 ) {
                effectAge[ i ] -= aTimeDelta;
                
                if ( effectAge[ i ] < 0 ) {
                    effectType[ i ] = 0;
                }
            }
        }
    }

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
    // Draws the effects whose 0x20000 flag matches the given layer.
    private static void drawEffects(int layer) {
        // All 40 slots are scanned every call; a slot is drawn only when its 0x20000 bit equals
        // layer, so callers pass 0 or 0x20000.
        for (int i = 0; i < NUM_EFFECTS; i++) {
            int flags;
            if (((flags = effectType[i]) & 0x20000) == layer) {
                int x = effectX[i];
                int y = effectY[i];
                int time = effectAge[i];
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
                            // effectAge counts down, so age counts up from 0; this type lasts 400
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
                        drawFrame(280 + (stageTime >> 7 & 1), x, y, 33, (i & 1) == 1 ? 0 : 4);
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
                rocketStart[i] = accumTime;
                // Burst time is 3500 to 4499 units after launch, again assuming a non-negative
                // nextRandom.
                rocketEnd[i] = accumTime + 3500 + nextRandom() % 1000;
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
                int t = (accumTime - rocketStart[i]) * (16 + (hash(rocketEnd[i]) >> 1 & 7)) >> 4;
                // Parabola that peaks at 4000 when t reaches 4000; e.g. t = 2000 gives 4000 - 2000
                // * 2000 / 4000 = 3000.
                int height = 4000 - (4000 - t) * (4000 - t) / 4000;
                // Horizontal centre 104, plus the launch offset and a drift that grows with the
                // square of the height.
                int px = 104 + (rocketOffset[i] + 24 * rocketDrift[i] * (height * height / 1000) / 100000);
                // Height 3000 with drift 0 gives 208 - 116 + 7 * 3000 * 3000 / 4000000 = 208 - 116
                // + 15 = 107.
                int py = 208 - height * 24 / 620 + (absValue(rocketDrift[i]) + 7) * height * height / 4000000;
                if (accumTime >= rocketEnd[i]) {
                    // 65541 is 0x10005: effect type 5 with the 0x10000 bit set, so the burst
                    // position is already in screen space, and the 0x20000 layer bit is clear.
                    addEffect(65541, px, py, 0);
                    // The slot is freed in the same pass, so a later launchRocket can reuse it at
                    // once.
                    rocketStart[i] = -1;
                    flashTime = accumTime;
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
        if (gameMode != MODE_MULTIPLAYER && gameMode != MODE_VERSUS) {
            musicTrack = 2 + courseIndex;
        } else {
            musicTrack = 1;
        }
        loadSound(musicTrack);
    }

    // Plays the music of the current course; cycle selects the next of its three tunes first.
    private static void playMusic(boolean cycle) {
        if (gameMode != MODE_MULTIPLAYER && gameMode != MODE_VERSUS) {
            int setting = 5 + courseIndex;
            if (cycle) {
                // Each cycle advances the stored choice 0, 1, 2, 0, and the value persists in
                // options between races.
                options[setting] = (byte) ((options[setting] + 1) % 3);
            }
            // Each course owns three tracks; e.g. courseIndex 1 with choice 0 gives 2 + 3 + 2 = 7,
            // and choice 1 gives 5.
            int track = 2 + courseIndex * 3 + (options[setting] + 2) % 3;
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
        switch (goalType) {
            case 0:
                text = replacePlaceholder(strings[194], formatTime(targetValue, false), 1);
                break;
            case 1:
                text = replacePlaceholder(strings[195], new StringBuffer().append(targetValue).toString(), 1);
                break;
            case 2:
                text = replacePlaceholder(strings[193], formatTime(targetValue, false), 1);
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
        graphics.setColor(COLOUR_ORANGE_RED);
        graphics.fillRect(0, 0, 208, height);
        graphics.setColor(COLOUR_DARK_RED);
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 104.
        drawOutlinedString(0, text, 104, 1, 17);
        // Matches titleBarHeight, so layouts can reserve the bar's space without drawing it.
        return height + 1;
    }

    private static int titleBarHeight() {
        return fontHeight(0) + 2 + 1;
    }

    private static void drawArrows(int y, int centerX, int halfWidth) {
        // Arrows are drawn only when blinkOn is set, each one only if setArrows enabled its
        // side, 4 pixels inside the row edges.
        if (blinkOn) {
            if (showLeftArrow) {
                drawFrame(148, centerX - halfWidth + 4, y, 6, 4);
            }
            if (showRightArrow) {
                drawFrame(148, centerX + halfWidth - 4, y, 10, 0);
            }
        }
    }

    private static void setArrows(boolean left, boolean right) {
        showLeftArrow = left;
        showRightArrow = right;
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
                // Slide progress is elapsed * 208 / 256, capped at 208; e.g. 128 units of clockMillis
                // give 104, leaving offset 104.
                int width = (slide = slideElapsed() * 208 >> 8) < 208 ? slide : 208;
                int clamped = 0;
                if (width >= 0) {
                    clamped = width;
                }
                // The text starts a full row width (208) off centre and reaches centre after 256
                // units of clockMillis.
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
        // A slide start later than clockMillis counts as zero elapsed, so the text stays fully off
        // centre.
        if (clockMillis - slideStartTime >= 0) {
            elapsed = clockMillis - slideStartTime;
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
        if (levelData[course * 28 + 2] == 4) {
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

    private static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    // Mixes the bits of value into a non-negative int, the same for the same value on every call,
    // so callers can take % or & of it for a steady jitter.
    private static int hash(int value) {
        value ^= value >>> 16;
        value *= 0x45d9f3b;
        value ^= value >>> 16;
        value *= 0x45d9f3b;
        value ^= value >>> 16;
        return value & 0x7fffffff;
    }

    // A non-negative pseudo-random int; random is made on first use.
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt() >>> 1;
    }

    // Blends each RGB channel: weight 0 gives from, 256 gives to; e.g. weight 128 halves the way.
    private static int blendColors(int from, int to, int weight) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xff;
            int b = to >> shift & 0xff;
            color |= (a * (256 - weight) + b * weight >> 8) << shift;
        }
        return color;
    }

    // Number of set bits among the byte's eight bits.
    private static int bitCount(byte flags) {
        int count = 0;
        for (int bits = flags & 0xff; bits != 0; bits >>= 1) {
            count += bits & 1;
        }
        return count;
    }

    // One full sine period over 512 entries with amplitude 1 << bits: entry 128 is the peak and
    // entries 0 and 256 are 0. Without signed the table holds the magnitudes.
    private static short[] createSineTable(int bits, boolean signed) {
        short[] table = new short[512];
        for (int i = 0; i < 512; i++) {
            int value = (int) (Math.sin(i * Math.PI / 256) * (1 << bits));
            table[i] = (short) (signed ? value : absValue(value));
        }
        return table;
    }

    // Turns a 16.16 sine value into the sideways sway of the wavy layers, at most 8 pixels.
    private static int waveShift(int value) {
        return value >> 13;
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
        writeInt(actors[currentIndex].contactSlot);
        writeInt(stateRows[currentIndex]);
        writeInt(stateTimeLeft[currentIndex]);
        writeInt(actors[currentIndex].posX);
        writeInt(actors[currentIndex].posY);
        writeInt(actors[currentIndex].velX);
        writeInt(actors[currentIndex].velY);
        writeInt(actors[currentIndex].anchorX);
        writeInt(actors[currentIndex].anchorY);
        writeInt(actors[currentIndex].drawAnchorX);
        writeInt(actors[currentIndex].drawAnchorY);
        writeInt(actors[currentIndex].gravityY);
        writeInt(actors[currentIndex].gravityX);
        writeInt(actors[currentIndex].prevVelX);
        writeInt(actors[currentIndex].prevVelY);
        writeInt(actors[currentIndex].groundSpeed);
        writeInt(actors[currentIndex].flags);
        writeInt(actors[currentIndex].subFrame);
        writeInt(actors[currentIndex].jumpPower);
        writeInt(actors[currentIndex].bouncePower);
        writeInt(actors[currentIndex].actionId);
        writeInt(actors[currentIndex].actionStartY);
        writeInt(actors[currentIndex].motionType);
        writeInt(actors[currentIndex].motionElapsed);
        writeInt(actors[currentIndex].motionDuration);
        writeInt(actors[currentIndex].stepOffsetX);
        writeInt(actors[currentIndex].stepOffsetY);
        replayBuffer[replayPosition++] = (byte) (actors[currentIndex].facingRight ? 1 : 0);
        replayBuffer[replayPosition++] = (byte) (actors[currentIndex].anchorPinned ? 1 : 0);
        // This trailing int occupies bytes 114..117, the same bytes loadGhost reads as a built-in
        // ghost's recorded time.
        writeInt(0);
        // Starts a fresh run, so the first recordInput call begins counting its input.
        lastInput = 0;
        inputRunLength = 0;
    }

    // Reads the current racer's starting state back from the head of the replay buffer.
    private static void loadRacerState() {
        // Reads the fields in exactly the order saveRacerState writes them; any change to one
        // method must be mirrored in the other.
        replayPosition = 0;
        raceClock = readInt();
        actors[currentIndex].contactSlot = readInt();
        stateRows[currentIndex] = readInt();
        stateTimeLeft[currentIndex] = readInt();
        actors[currentIndex].posX = readInt();
        actors[currentIndex].posY = readInt();
        // The previous position is set to the loaded one, so the racer does not appear to have
        // moved from a stale spot.
        actors[currentIndex].interpX = actors[currentIndex].posX;
        actors[currentIndex].interpY = actors[currentIndex].posY;
        actors[currentIndex].velX = readInt();
        actors[currentIndex].velY = readInt();
        actors[currentIndex].anchorX = readInt();
        actors[currentIndex].anchorY = readInt();
        actors[currentIndex].drawAnchorX = readInt();
        actors[currentIndex].drawAnchorY = readInt();
        actors[currentIndex].gravityY = readInt();
        actors[currentIndex].gravityX = readInt();
        actors[currentIndex].prevVelX = readInt();
        actors[currentIndex].prevVelY = readInt();
        actors[currentIndex].groundSpeed = readInt();
        actors[currentIndex].flags = readInt();
        actors[currentIndex].subFrame = readInt();
        actors[currentIndex].jumpPower = readInt();
        actors[currentIndex].bouncePower = readInt();
        actors[currentIndex].actionId = readInt();
        actors[currentIndex].actionStartY = readInt();
        actors[currentIndex].motionType = readInt();
        actors[currentIndex].motionElapsed = readInt();
        actors[currentIndex].motionDuration = readInt();
        actors[currentIndex].stepOffsetX = readInt();
        actors[currentIndex].stepOffsetY = readInt();
        Actor racer = actors[currentIndex];
        boolean facing = false;
        if (replayBuffer[replayPosition++] == 1) {
            facing = true;
        }
        racer.facingRight = facing;
        Actor other = actors[currentIndex];
        boolean pinned = false;
        if (replayBuffer[replayPosition++] == 1) {
            pinned = true;
        }
        other.anchorPinned = pinned;
        // Skips the trailing int at bytes 114..117, leaving replayPosition at 118, the first input
        // run.
        readInt();
        // Zero played and zero covered frames make the next nextGhostInput call read this ghost's
        // first run.
        ghostFrames[currentIndex * 2] = 0;
        ghostFrames[currentIndex * 2 + 1] = 0;
        ghostInputs[currentIndex] = 0;
        lastInput = 0;
        inputRunLength = 0;
    }

    private static void loadGhostStates() {
        // Leaves currentIndex at the last racer. The ghost blocks must already be described in
        // ghostData and ghostPointers.
        for (int racer = 0; racer < playerIndex; racer++) {
            currentIndex = racer;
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
        if ((ghost = levelData[levelId * 28 + 6]) != -1) {
            replayBuffer = null;
            replayBuffer = readByteBlock(dataSizes[46 + ghost * 3], dataSizes[46 + (ghost * 3 + 1)],
                    dataSizes[46 + (ghost * 3 + 2)], null);
            ghostTimeOffset = levelData[levelId * 28 + 7];
            // Bytes 114..117 of the loaded block hold its recorded time, shifted by the course's
            // offset at table position 7.
            targetValue = (replayBuffer[114] & 0xff) << 24 | (replayBuffer[115] & 0xff) << 16
                    | (replayBuffer[116] & 0xff) << 8 | replayBuffer[117] & 0xff;
            targetValue += ghostTimeOffset;
            // The write position is parked at the end of the loaded data.
            replayPosition = replayBuffer.length;
            resetSlot(0);
            // The count is raised before loadGhostStates so its loop includes the new ghost.
            playerIndex++;
            loadGhostStates();
            adoptReplayAsGhost(0);
        }
    }

    // Makes the block loadGhost left in replayBuffer ghost slot's data, whose read pointer
    // loadGhostStates has set, and gives the player an empty buffer to record into.
    private static void adoptReplayAsGhost(int slot) {
        ghostData = replayBuffer;
        ghostPointers[slot * 2] = ghostData.length;
        replayBuffer = new byte[2048];
        for (int i = 0; i < 2048; i++) {
            replayBuffer[i] = -1;
        }
        replayPosition = 0;
    }

    // Run-length encodes the inputs: a run is stored as its length followed by the input byte.
    private static void recordInput(byte input) {
        // The first input of a fresh run is its own, so no empty run is written before it.
        if (inputRunLength == 0) {
            lastInput = input;
        }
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
                        | ghostData[ghostPointers[pointer] + 3] & 0xff;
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

/*
 * Runs one game session as a numbered state machine. initStage resets the per-session tables and
 * enters setup. setState stores gameStage and runs the entry action of the new state, such as
 * showing a message, resetting actors or building result text. advanceState picks the next state
 * from gameStage, gameMode and flags such as multiplePlayers, newRecordFlags, unlockedGroup and
 * creditsPending. showMessage writes the message box's shared static fields (titleStringIndex,
 * deadlineTick, titleBarStyle, pagesTurned, confirmMode, inputInBox), which drawPanel and handleMessageKey
 * later read. Per-player results sit in playerResults, which sortSlots, findIndex and computeOrder rank.
 */
    // Appends the current level's record to the compressed save block
    private static void appendGhostRecord(int slot) {
        
        // Writes the pending input run into replayBuffer; the copy below takes bytes from index 0,
        // so the record is taken to start there.
        ensureReplayCapacity(5);
        writeInt(inputRunLength);

        int i;

        replayBuffer[replayPosition++] = lastInput;

        // Takes the record length before replayPosition is moved; with recordLength = 12 the bytes at
        // replayBuffer[0..11] are appended.
        int recordLength = replayPosition;
        // stageTime goes to fixed offset 114 after recordLength is taken, so it lies inside the copied bytes
        // only when recordLength exceeds 114.
        replayPosition = 114;

        writeInt(stageTime);

        // Grows ghostData by recordLength bytes and keeps the old bytes in front: 40 old bytes and recordLength =
        // 12 give a 52-byte array with the new record at 40..51.
        if(ghostData != null) {
            byte temp[] = new byte[ghostData.length];
            for(i = 0; i < temp.length; i++) {
                temp[i] = ghostData[i];
            }
            ghostData = null;
            ghostData = new byte[temp.length + recordLength];
            for(i = 0; i < temp.length; i++) {
                ghostData[i] = temp[i];
            }
        } else {
            ghostData = new byte[recordLength];
        }
        int k = 0;
        for(i = ghostData.length - recordLength; i < ghostData.length; i++) {
            ghostData[i] = replayBuffer[k++];
        }
        // Two ints per slot: the record length, then what ghostOffset returns for that slot.
        // ghostPointers needs at least 2 * slot + 2 entries.
        ghostPointers[slot * 2] = recordLength;
        ghostPointers[slot * 2 + 1] = ghostOffset(slot);
    }

    /**
     * Lays out text in the message box and resets its paging and soft-key state. titleIndex other than
     * -1 becomes the title index and pushes the text down to leave room for the title. showHint
     * is stored in hasHint and animateWhileShown in animateDuringMessage.
     */
    private static void showMessage(int titleIndex, String text, int delay, boolean showHint, boolean animateWhileShown) {
        final int MESSAGE_POS = 3;
        int win_y = MESSAGE_POS;
        if (titleIndex != -1) {
            titleStringIndex = titleIndex;
            // Leaves room for the title bar: with a bold font height of 14, win_y becomes 3 + 14 +
            // 6 = 23.
            win_y += smallFont.getHeight() + (MESSAGE_POS * 2);
        }
        layoutTextBox(0, text, MESSAGE_POS, win_y, 202, 148, MESSAGE_POS, MESSAGE_POS, 8, true);
        // delay is measured in accumTime units; 0 puts the deadline at the current accumTime,
        // and showStageMessage passes 2000 for its second banner.
        deadlineTick = accumTime + delay;
        animateDuringMessage = animateWhileShown;
        hasHint = showHint;
        pagesTurned = 0;
        titleBarStyle = 0;
        confirmMode = false;
        inputInBox = false;
        // Must follow the assignment of hasHint, because focusOnHint moves the camera only
        // when hasHint is set.
        focusOnHint();
        messageShownTime = 0;
    }
    
    /**
     * Same as showMessage, then sets confirmMode, so handleMessageKey restarts the level on key 13 and
     * drawPanel shows right soft key 26.
     */
    private static void showModalMessage(int titleIndex, String text, int delay, boolean showHint, boolean animateWhileShown, boolean isFinal) {
        showMessage(titleIndex, text, delay, showHint, animateWhileShown);
        confirmMode = true;
    }
    
    /**
     * The title index is 197 + newRecordFlags - 1, so newRecordFlags 1 shows strings[197]. titleBarStyle
     * 2 draws the bar in COLOUR_ORANGE_RED, and inputInBox shows right soft key 30 only around the inputText
     * call. The name is stored with setSavedName(0), and deadlineTick is cleared to -1 afterwards.
     */
    private static String askPlayerName() {
        showMessage(197 + newRecordFlags - 1, strings[196], 0, false, false);
        titleBarStyle = 2;
        inputInBox = true;
        String name = inputText(strings[32], getSavedName(0), 28, 8);
        setSavedName(0, name);
        inputInBox = false;
        deadlineTick = -1;
        return name;
    }

    /**
     * When a hint is shown and glowX is not -1, moves the camera near the glow point and turns the
     * player toward it. The facing test compares the actor x with glowX >> 1: glowX 52224 gives
     * 26112, so an actor at x 20000 faces right.
     */
    private static void focusOnHint() {
        if ((hasHint) && (glowX != -1)) {
            setCameraPosition(glowX - 512, glowY - 8874 + HINT_CAMERA_Y_OFFSET);
            if (actors[playerIndex].posX < glowX >> 1) {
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
	 * 131072 pages back, but only above the first line, and all other keys go to handlePauseKey.
	 * pagesTurned follows each page move, so drawPanel shows the title only while it is back at
	 * 0.
	 */
	private static boolean handleMessageKey(int keys) {
		if(confirmMode&&containsValue(keys,13)) {
			restartLevel();
			return true;
		} 
		if(containsValue(keys, 262152)) {
			if(topLine>=topLineCount-1) {
				deadlineTick=-1;
				return true;
			} else {
				scrollPage(1);
				pagesTurned++;
			}
		} else if(containsValue(keys,131074) && topLine<topLineCount-1) {
			scrollPage(1);
			pagesTurned++;
		} else if(containsValue(keys,131072) && topLine >0) {
			scrollPage(3);
			pagesTurned--;
		} else {
			handlePauseKey(keys);
		}
		return false;
	}
	private static void drawPanel() {
		// Height of the title bar: the bold font height plus 6, for example 20 with a 14-pixel
		// font.
		final int titleHeight=(smallFont.getHeight()+6);


		int softShift = boxHeight; 
		
		int titleOffset = titleHeight;
		// Without a title the box keeps its own height; with one, it grows upward by titleHeight,
		// so boxTop 50 and boxHeight 80 give a rectangle from y 30 that is 100 high.
		if(titleBarStyle == 0) {
			titleOffset = 0;
		}
		
		setQuantizedColor(14472400);
		graphics.fillRect(boxX, boxTop - titleOffset, boxWidth,
				softShift + titleOffset);
		graphics.setColor(0);
		graphics.drawRect(boxX, boxTop - titleOffset, boxWidth,
				softShift + titleOffset);
		
		
		if(titleBarStyle > 0 && pagesTurned == 0) {
			final int y = boxTop + 1;
			final int height= titleHeight;
			final int width=boxWidth - 1;
			final int x2=boxX + 1;
			if(titleBarStyle == 1) {
				graphics.setColor(COLOUR_DARK_RED);
			} else {
				graphics.setColor(COLOUR_ORANGE_RED);
			};
			
			graphics.fillRect(x2, y - titleOffset, width, height);
			graphics.setColor(COLOUR_DARK_RED);
			graphics.fillRect(x2,y + height - titleOffset, width, 1);
			graphics.setColor(COLOUR_WHITE);


			// Title text is centred at x 104, three pixels below the top of the bar.
			drawOutlinedString(0,
					strings[titleStringIndex],   104,y - titleOffset + 3, Graphics.TOP
							| Graphics.HCENTER);
			graphics.setColor(COLOUR_DARK_RED);

		}
		
		if(hasHint) {
			// The hint frame is drawn below the box, one eighth of the box width in from its left
			// edge.
			drawFrame(169,boxX + (boxWidth >> 3),boxTop + softShift,
					20,0);
			
		}		
		drawText(textFontId,textOriginX,textOriginY,topLine);

		boolean drawLeftArrow = false;
		if(topLine > 0) {
			drawLeftArrow = true;
		}
		boolean drawRightArrow = false;
		if(topLine < topLineCount - 1) {
			drawRightArrow = true;
		}

		drawScrollArrows(drawLeftArrow, drawRightArrow);
		
		// The left soft key shows 28 on the last line and 27 before it. The right one shows 30
		// while busy and 26 in confirm mode; confirm wins because it is set last, and -1 means no
		// key.
		int l = 28;
		int r = -1;
		
		if(inputInBox) {
			r = 30;
		}
		if(topLine < topLineCount - 1) {
			l = 27;
		}
		if(confirmMode) {
			r = 26;	
		}
		 
		drawSoftKeys(l,r);

		// Counts the time the box has been drawn; showMessage resets it to 0.
		messageShownTime += frameDelta;
	}
	
	/**
	 * Goal types 0 and 2 need targetValue of at least the player's recorded result; type 1 needs targetValue no
	 * higher than the player's total; any other type always passes.
	 */
	private static boolean isGoalMet() {
		switch(goalType) {
		case 0: 
		case 2: 
			if(targetValue < playerResults[6 * currentIndex + 5]) {
				return false;
			}
			break;
		case 1: 
			if(targetValue > scoreStates[playerIndex].total) {
				return false;
			};
			break;
		default: 
			break;
		}
		return true;
	}

	/**
	 * newMode becomes gameMode and numPlayers becomes levelPlayerCount. playerResults is cleared every
	 * time, but timeRanking and scoreRanking only on allocation, since sortSlots rewrites them. More than one
	 * player sets multiplePlayers, which sends advanceState through STATE_TURN_START and
	 * STATE_TURN_RESULT once per player. Setup advances at once.
	 */
	private static void initStage(int newMode, int numPlayers) {

		int ctr;
		if(playerResults == null) {
			playerResults = new int[6 * MAX_PLAYERS];
		} 
		if(timeRanking == null) {
			timeRanking = new int[MAX_PLAYERS];
		}
		if(scoreRanking == null) {
			scoreRanking = new int[MAX_PLAYERS];
		}
		for(ctr = 0; ctr < 6 * MAX_PLAYERS; ctr++) {
			playerResults[ctr] = 0;
		}
		multiplePlayers = numPlayers > 1;
		currentIndex = 0;
		playerIndex = 0;
		gameMode = newMode;
		nextCheckpoint = 0;
		remainingItems = CHECKPOINT_COUNT;
		levelPlayerCount = numPlayers;
		timeExpired = false;
		gameStage = -1;
		setState(STATE_GAME_SETUP);
	}

	/**
	 * Before STATE_START_LEVEL, both multiplayer and versus allow 2; afterwards only versus does.
	 * handleStageKey raises stageBanner 0 to 1 to 2 and advances at 2, so three banners are
	 * shown.
	 */
	private static int maxChoices() {
		if(gameStage < STATE_START_LEVEL) {
			switch(gameMode) {
			case MODE_MULTIPLAYER: 
				return 2;
			case MODE_VERSUS: 
				return 2;
			default: 
				break;
			}
		} else if(gameMode == MODE_VERSUS) {
			return 2;
		}
		return 1;
	}

	/**
	 * Returns false only when the default branch has advanced the state.
	 */
	private static boolean handleStageKey(int keys) {
		switch(gameStage) {
		case STATE_START_BANNERS:
			if(containsValue(keys,262152)) {
				if(stageBanner < maxChoices()) {
					stageBanner++;
					showStageMessage();
					break;
				}
				advanceState();
			}
			break;
		case STATE_START_LEVEL: 
			// Bits are ORed into inputMask and never cleared here. 131078 adds 4 plus 16 when
			// facing right or 32 when facing left, and 131076 adds 8 plus the opposite bit; a
			// right-facing actor pressing 131078 gets 20.
			if(deadlineTick == -1 ||  accumTime < deadlineTick) {
				
				if(containsValue(keys,131072)) {
					inputMask |= 1;
				}
				if(containsValue(keys,131074)) {
					inputMask |= 2;	
				}
				if(containsValue(keys,131078)) {
					inputMask |= (4+(actors[playerIndex].facingRight?16:32));
				}
				if(containsValue(keys,131076)) {
					inputMask |= 8+(actors[playerIndex].facingRight?32:16);
				}
			}
			break;
		default:
			if(containsValue(keys,262152)) {
				advanceState();
				return false;
			}
			break;
		}
		return true;
	}

	private static void showStageMessage() {
		switch(gameStage) {
		// Banners use strings[173 + stageBanner], or 169 onward in multiplayer. Only the second
		// banner sets a 2000 deadline and focuses the first waypoint.
		case STATE_START_BANNERS: {
			int s=173;
			if(gameMode == MODE_MULTIPLAYER) {
				s = 169;
			}
			showMessage(-1,strings[s + stageBanner],
					stageBanner == 1 ? 2000 : 0,true,true);
			if(stageBanner == 1) {
				focusCheckpoint(0);
			}
			return;
		}
		case STATE_FINISH_BANNERS: {
			// Versus uses strings[176 + stageBanner]; multiplayer always uses strings[172].
			int t = 176 + stageBanner;
			if(gameMode == MODE_MULTIPLAYER) {
				t = 172;
			}
			markStageCleared(levelId, currentArea);
			showMessage(-1,strings[t],0,true,true);
		}
		break;
		default: 
			break;
		}
	}

	/**
	 * Sets currentIndex before each resetActor and clearCharge call, for every slot up to
	 * playerIndex, and calls resetPlayerScore only for the last one. It then restores currentIndex to
	 * playerIndex before saveRacerState.
	 */
	private static void refreshAll() {
		int i;
		for(i = 0; i <= playerIndex; i++) {
			currentIndex = i;
			resetActor();
			if(i == playerIndex) {
				resetPlayerScore();
			}
			clearCharge();
		}
		loadGhostStates();
		hintFlags = -1;
		checkpointMask = -1;
		currentIndex = playerIndex;
		saveRacerState();
	}

	private static void setState(int state) {
		// stageBanner is reset on every entry, so each state's banners start from the first.
		gameStage = state;
		stageBanner = 0;
		switch(state) {
		case STATE_GAME_SETUP:
			advanceState();
			return;
		case STATE_START_BANNERS:
			showStageMessage();
			return;
		case 2: {
			// Bonus levels other than 2, 3, 5, 6, 8, 10 and 11 keep the empty text; points mode
			// puts targetValue into placeholder 1.
			String s = "";
			if(gameMode == TIME_TRIAL) {
				s = strings[182];
			} else if(gameMode == 1) {
				s = strings[183];
			} else if(gameMode == MODE_POINTS) {
				s = replacePlaceholder(strings[184],"" + targetValue, 1);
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
			showMessage(-1,s,0,gameMode == TIME_TRIAL,true);
			if(gameMode == TIME_TRIAL) {
				resetSlot(1);
			}
			resetSlot(playerIndex);
		}
		return;
		case STATE_TURN_START: {
			refreshAll();
			// Placeholder 1 is the player's name; placeholder 2 is the level's best time, taken
			// from levelData at stride 28 and offset 5 (level 3 reads index 89), and is left empty
			// outside time trial.
			String s = replacePlaceholder(strings[164],playerNames[playerIndex],1);
			if(gameMode == TIME_TRIAL) {
				s = replacePlaceholder(s,
						replacePlaceholder(strings[194],formatTime(levelData[levelId * 28 + 5],false),1),2);
			} else {
				s = replacePlaceholder(s,"",2);
			}
			layerFrom = 0;
			layerTo = 1;
			showMessage(-1,s,0,false,true);
			resetSlot(playerIndex);
		}
		return;
		case STATE_GO_TO_WAYPOINTS:
			startCameraTour();
			return;
		case STATE_START_LEVEL:
			refreshAll();
			playMusic(true);
			pendingTime = 0;
			stageTime = 0;
			nextCheckpoint = 0;
			// Bonus levels 2, 3, 5 and 6 start on menu item 1, other bonus levels on 0, and other
			// modes on CHECKPOINT_COUNT.
			if(gameMode == BONUS_GAME) {
				switch(levelId) {
				case 2: 
				case 3: 
				case 5: 
				case 6: 
					remainingItems = 1;
					break;
				default: 
					remainingItems = 0;
					break;
				}
			} else {
				remainingItems = CHECKPOINT_COUNT;
			}
			return;
		case STATE_FINISH_BANNERS:
			markStageCleared(levelId, currentArea);
			if(gameMode==MODE_MULTIPLAYER) {
				showMessage(-1, strings[172],0,true,true);
			} else if(gameMode==MODE_VERSUS) {
				showMessage(-1,strings[176+stageBanner],0,true,true);
			}
			return;
		case STATE_END_LEVEL: {
			String s = strings[192];
			int id = -1;
			unlockedGroup = -1;
			// newRecordFlags comes from getRecordFlags unless a bonus is already available.
			if(!timeExpired) {
				newRecordFlags = getRecordFlags(
						scoreStates[playerIndex].total,
						playerResults[6 * currentIndex + 5]);
			}
			boolean success = false;
			int titleStyle = 1;
			if(gameMode == BONUS_GAME) {
				switch(levelId) {
				case 2: 
				case 3: 
				case 5: 
				case 6: 
					// targetValue that does not exceed stageTime (both 20) gives title 181.
					// Otherwise each level needs its eventFlags bits: level 3 needs bit 2, level
					// 5 bits 4, 8 and 16, and level 6 bits 32 and 64.
					if(targetValue - stageTime <= 0 && targetValue > 0) {
						id = 181;
					} else if(levelId == 3
							&& !((eventFlags & 2) != 0)) {
						s = strings[200];
						titleStyle = 0;
					} else if(levelId == 5 && (!((eventFlags & 4) != 0)
							|| !((eventFlags & 8) != 0) || !((eventFlags & 16) != 0))) {
						s = strings[201];
						titleStyle = 0;
					} else if(levelId == 6 && (!((eventFlags & 32) != 0) || !((eventFlags & 64) != 0))) {
						s = strings[202];
						titleStyle = 0;
					} else {
						markStageCleared(levelId, currentArea);
						id = 179;
						success = true;
						titleStyle = 2;
					}
					break;
				case 8: 
				case 10: 
				case 11: {
						// The score total must reach 2000 on level 8, 3200 on level 10 and 5000 on level
						// 11; id stays -1 here, so no title bar is drawn.
						int g = 2000;
						if(levelId == 10) {
							g = 3200;
						}
						if(levelId == 11) {
							g = 5000;
						}
						if(scoreStates[playerIndex].total < g) {
							s = strings[203];
							titleStyle = 0;
						} else {
							markStageCleared(levelId, currentArea);
							s = replacePlaceholder(s,strings[179], 1);
							titleStyle = 0;
							success = true;
						}
					}
					break;
				default:
				    break;
				}
			} else if(timeExpired) {
				id = 181;
			} else if(newRecordFlags > 0 && isGoalMet()) {
				markStageCleared(levelId, currentArea);
				id = 180;
				titleStyle = 2;
				success = true;
			} else if(isGoalMet()) {
				markStageCleared(levelId, currentArea);
				id = 179;
				titleStyle = 2;
				success = true;
			} else {
				id = 178;
			}
			stageSuccess = success;
			// Clearing newRecordFlags on failure keeps advanceState from entering state 8 to record a
			// result.
			if(!success) {
				newRecordFlags = 0;
			}
			// Once every group is complete, unlock the final content and queue the credits
			if(!isAllCleared) {
				boolean complete = true;
				// Scans twelve groups and stops at the first incomplete one; isAllCleared makes
				// the unlock run once per session flag.
				for(int j = 0; j < 6 * 2; j++) {
					if(!isGroupComplete(j)) {
						complete = false;
						break;
					}
				}
				if(complete) {
					isAllCleared = true;
					configValues[573] = 0; 
					configValues[577] = 2; 
					creditsPending = true;
				}
			}
			String r = replacePlaceholder(
					replacePlaceholder(s, recordText(), 1),
					formatTime(playerResults[6 * currentIndex + 5],false),2);
			r = replacePlaceholder(r,"" + scoreStates[playerIndex].total,3);
			// With no bonus the box is modal, so the confirm key restarts the level; with a bonus,
			// advanceState goes on to name entry.
			if(newRecordFlags == 0) {
				showModalMessage(id,r,0,false,false,false);
			} else {
				showMessage(id,r,0,false,false);
			}
			// titleStyle is 2 on success, 0 where the bonus branches set it, and otherwise 1.
			titleBarStyle = titleStyle;
		}
		return;
		case 8: {
			// Records the result once and advances at once; newRecordFlags is cleared first, so
			// advanceState from state 8 skips recording.
			String v = askPlayerName();
			updateRecord(
					scoreStates[playerIndex].total,
					playerResults[6 * currentIndex + 5],v,1 - selectedCharacter);
			newRecordFlags = 0;
			advanceState();
		}
		return;
		case STATE_GROUP_UNLOCKED: {
			// strings[96 + unlockedGroup] is read before unlockedGroup is reset to -1; in the opposite
			// order it would read strings[95].
			String s = replacePlaceholder(strings[163],
					strings[96 + unlockedGroup],1);
			unlockedGroup = -1;
			showModalMessage(162,s,0,false,false,
					false);
			titleBarStyle = 2;
		}
		return;
		case STATE_TURN_RESULT: {
			String r = strings[165];
			// A slot with no recorded result gets strings[166] without total and time; the name
			// fills placeholder 1 in both cases.
			if(playerResults[6 * playerIndex + 5] == 0) {
				r = strings[166];
			} else {
				r = replacePlaceholder(r,""
						+ scoreStates[playerIndex].total,2);
				r = replacePlaceholder(r,
						formatTime(playerResults[6 * playerIndex + 5],false), 3);
			}
			r = replacePlaceholder(r,playerNames[playerIndex],1);
			showMessage(-1,r,0,false,false);
		}
		return;
		case STATE_CREDITS:

			creditsStartTime = accumTime;
			creditsPhase = 0;
			flashTime = -10000;
			startX = 53;
			startY = 4;
			glowX = 52224;
			glowY = 4096;
			resetActor();
			resetSlot(playerIndex);
			setCameraPosition(48811, -682);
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
			} else if(gameMode == MODE_MULTIPLAYER || gameMode == MODE_VERSUS) {
				setState(STATE_START_BANNERS);
			} else if(multiplePlayers) {
				setState(STATE_TURN_START);
			} else {
				setState(2);
			}
			return;
		case STATE_START_BANNERS:
		case 2:
		case STATE_TURN_START:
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
			if(gameMode == MODE_MULTIPLAYER || gameMode == MODE_VERSUS) {
				setState(STATE_FINISH_BANNERS);
			} else if(multiplePlayers) {
				setState(STATE_TURN_RESULT);
			} else {
				setState(STATE_END_LEVEL);
			}
			return;
		case STATE_FINISH_BANNERS:
			setState(STATE_CHANGING_LEVELS);
			return;
		case STATE_END_LEVEL: 
			if(newRecordFlags > 0) {
				setState(8);
			} else if(unlockedGroup != -1) {
				setState(STATE_GROUP_UNLOCKED);
			} else if(creditsPending) {
				setState(STATE_CREDITS);
			} else {
				setState(STATE_CHANGING_LEVELS);
			}
			return;
		case 8: 
			if(unlockedGroup != -1) {
				setState(STATE_GROUP_UNLOCKED);
			} else if(creditsPending) {
				setState(STATE_CREDITS);
			} else {
				setState(STATE_CHANGING_LEVELS);
			}
			return;
		case STATE_GROUP_UNLOCKED:
			setState(STATE_CHANGING_LEVELS);
			return;
		case STATE_TURN_RESULT:
			// Saves under playerIndex before raising it. With levelPlayerCount 2, the second save makes
			// playerIndex 2, which leaves for the next level; otherwise checkpoints are reset and
			// the next actor is shown.
			appendGhostRecord(playerIndex);
			playerIndex++;
			if(playerIndex == levelPlayerCount) {
				setPendingMenu(12);
				setState(STATE_CHANGING_LEVELS);
			} else {
				hintFlags = -1;
				checkpointMask = -1;
				focusCameraOn(actors[playerIndex]);
				setState(STATE_TURN_START);
			}
			return;
		case STATE_END_GAME_MENU:
			setState(STATE_GAME_SETUP);
			break;
		default: 
		    break;
		};
	}

	// Builds two rankings of the players: by time and by score total
	private static void sortSlots() {
		// Bubble-sorts the first levelPlayerCount slots. timeRanking ends up with ascending results and zero
		// results last: results 30, 0, 20 give 2, 0, 1. scoreRanking ends up with descending totals, also
		// with zero-result slots last.
		int i;
		for(i = 0; i < MAX_PLAYERS; i++) {
			timeRanking[i] = scoreRanking[i] = i;
		}
		for(i = levelPlayerCount - 1; i > 0; i--) {
			for(int j = 0; j < i; j++) {

				if((playerResults[6 * timeRanking[j] + 5] > playerResults[6 * timeRanking[j + 1] + 5] && playerResults[6 * timeRanking[j + 1] + 5] > 0)
						|| playerResults[6 * timeRanking[j] + 5] == 0) {
					int k = timeRanking[j];
					timeRanking[j] = timeRanking[j + 1];
					timeRanking[j + 1] = k;
				}
				if(
				(scoreStates[scoreRanking[j]].total < scoreStates[scoreRanking[j + 1]].total && playerResults[6 * scoreRanking[j + 1] + 5] > 0)
						|| playerResults[6 * scoreRanking[j] + 5] == 0) {
					int k = scoreRanking[j];
					scoreRanking[j] = scoreRanking[j + 1];
					scoreRanking[j + 1] = k;
				}
			}
		}
	}

	/**
	 * Scores each player as the sum of positionPoints for their place in both rankings, then
	 * bubble-sorts by descending score. Needs sortSlots to have filled timeRanking and scoreRanking first.
	 */
	private static int[] computeOrder() {
		int[] order = new int[levelPlayerCount];
		int i, j;
		for(i = 0; i < levelPlayerCount; i++) {
			order[i] = i;
		}
		for(i = levelPlayerCount - 1; i > 0; i--) {
			for(j = 0; j < i; j++) {
				int a = findIndex(order[j],true);
				int b = findIndex(order[j],false);
				int v = positionPoints(a,playerResults[6 * order[j] + 5]);
				v += positionPoints(b,playerResults[6 * order[j] + 5]);
				a = findIndex(order[j + 1],true);
				b = findIndex(order[j + 1],false);
				int v2 = positionPoints(a,playerResults[6 * order[j + 1]
						+ 5]);
				v2+= positionPoints(b,playerResults[6 * order[j + 1]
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
	 * Returns the player's place in timeRanking, or in scoreRanking when byTime is false, and -1 when the player
	 * is not among the first levelPlayerCount entries.
	 */
	private static int findIndex(int entry, boolean byTime) {
		for(int l = 0; l < levelPlayerCount; l++) {
			int m =  timeRanking[l];
			if(!byTime) {
				m = scoreRanking[l];
			}
			if(entry == m) {
				return l;
			}
		}
		return -1;
	}

	/**
	 * Creates all ten slots with size 1, prevSize 1 and blendFromImage -1; prevStart and alpha keep Java's
	 * default 0.
	 */
	private static void initSlots() {
		animFrameIds = readShortBlock(1, 9464, 1210, null);
		animations = new SpriteDef[SLOT_GRID_WIDTH * SLOT_GRID_HEIGHT + 1];
		for(int i = 0; i < SLOT_GRID_WIDTH * SLOT_GRID_HEIGHT + 1; i++) {
			animations[i] = new SpriteDef();
			animations[i].size = 1;
			animations[i].blendOriginX = 0;
			animations[i].blendOriginY = 0;
			animations[i].progress = 0;
			animations[i].prevSize = 1;
			animations[i].blendFromImage = -1;
			animations[i].kind = 0;
			animations[i].flipped = false;
			animations[i].span = 0;
			animations[i].start = 0;
		    animations[i].anchored = false;
			animations[i].prevAnchored = false;
			animations[i].pos = 0;
		}
	}

	/**
	 * Swaps currentIndex for the call, so startAnimation(228, 0, 3) acts on slot id, then restores
	 * it so the caller's index is unchanged.
	 */
	private static void resetSlot(int id) {
		int tmp = currentIndex;
		currentIndex = id;
		startAnimation(228,0,3);
		animations[currentIndex].blendFromImage = -1;

		
		animations[currentIndex].anchored = false;
		animations[currentIndex].prevAnchored = false;
		currentIndex = tmp;
	}

	/**
	 * Per-slot animation state, stored in animations and picked by currentIndex.
	 */
	public static final class SpriteDef {
		public int size;
		public int blendOriginX;
		public int blendOriginY;
		public int prevStart;
		public int prevSize;
		public int blendFromImage;
		public int kind;
		public boolean flipped;
		public int span;
		public int start;
		public int pos;
		public boolean anchored;
		public boolean prevAnchored;
		public int progress;
		public int alpha;
	}

/*
 * Runs the game screen, keeping nearly all of its state in static fields that the methods share.
 * The sprite methods work on the SpriteDef and Actor at index currentIndex, so callers must set
 * currentIndex first. startAnimation picks a run of image ids in animFrameIds, advanceAnimation
 * moves it on by elapsed time, and drawAnimatedSprite blends the previous frame into the current
 * one through renderSpriteCommands. The help pages go through loadTables, layoutHelpPage,
 * handleHelpKey and drawHelpScreen. The intro is a timeline measured from introStartTick, and
 * the state, command and menu handlers switch modes by changing the shared fields.
 */
	// ════════════════════════════════════════════════════════════════════
	// SPRITE / ANIMATION
	// ════════════════════════════════════════════════════════════════════

	private static void startAnimation(int frame, int span, int kind) {
		// A run in animFrameIds is stored as a count followed by that many image ids, so size comes
		// from the entry at frame and start points just past it; for frame 483 the ids begin at
		// 484, the same layout drawGlowSprite reads.
		animations[currentIndex].kind = kind;
		animations[currentIndex].span = span;
		animations[currentIndex].size = animFrameIds[frame];
		animations[currentIndex].start = frame + 1;
		// Kinds 0, 5 and 6 keep their pos and progress, so they carry on from where they were.
		// Every other kind restarts at zero and sets flipped to the inverse of facingRight, which
		// advanceAnimation later compares to detect a turn.
		if (animations[currentIndex].kind != 0
				&& animations[currentIndex].kind != 5
				&& animations[currentIndex].kind != 6) {
			animations[currentIndex].pos = 0;
			animations[currentIndex].progress = 0;
			animations[currentIndex].flipped = !actors[currentIndex].facingRight;
		}
		// Kinds 1, 2 and 9 are blend kinds. Kinds 1 and 2 start their fade at alpha 0. When
		// anchored matches useAnchor, the current base position (plus offset if anchored) is saved
		// as the point the draw interpolates from.
		if (animations[currentIndex].kind == 1
				|| animations[currentIndex].kind == 2
				|| animations[currentIndex].kind == 9) {
			if (animations[currentIndex].kind != 9
					&& animations[currentIndex].kind != 10) {
				animations[currentIndex].alpha = 0;
			}
			if (animations[currentIndex].anchored == actors[currentIndex].useAnchor) {
				animations[currentIndex].blendOriginX = actors[currentIndex].interpX
						+ (animations[currentIndex].anchored ? actors[currentIndex].drawAnchorX
								: 0);
				animations[currentIndex].blendOriginY = actors[currentIndex].interpY
						+ (animations[currentIndex].anchored ? actors[currentIndex].drawAnchorY
								: 0);
			}
		}
		if (animations[currentIndex].kind == 2
				|| animations[currentIndex].kind == 10) {
			// Kinds 2 and 10 show the last image of the run: with size 4, pos becomes 4095, and
			// drawAnimatedSprite takes 4095 % 4 = 3.
			animations[currentIndex].pos = (animations[currentIndex].size << 10) - 1;
		}
		// Word 8 of the actor's 14-int stateTable record holds flag bits. Bit 0 sets mirroring,
		// bit 0x2000 always cancels the blend by setting blendFromImage to -1, and bit 0x4000 cancels it
		// only when the mirror state differs from the previous one.
		animations[currentIndex].anchored = (stateTable[stateRows[currentIndex]
				* 14 + 8] & 1) != 0;
		if ((stateTable[stateRows[currentIndex] * 14 + 8] & 0x2000) != 0) {
			animations[currentIndex].blendFromImage = -1;
		}
		if ((stateTable[stateRows[currentIndex] * 14 + 8] & 0x4000) != 0
				&& animations[currentIndex].anchored != animations[currentIndex].prevAnchored) {
			animations[currentIndex].blendFromImage = -1;
		}
	}

	/**
	 * Moves currentIndex's animation forward by delta. progress accumulates time, pos is the
	 * current image within the run, and alpha (0 to 255) is how far the draw has blended from the
	 * blendFromImage image to the pos image.
	 */
	private static void advanceAnimation(int delta) {
		int oldPos = animations[currentIndex].pos;
		// Only kinds 3 to 8 accumulate progress. Kind 6 counts down. Kind 8 scales delta by the
		// actor's groundSpeed: at groundSpeed 0 it gets delta*1700/3400, half rate, and at a groundSpeed where
		// abs(groundSpeed*500>>10) reaches 1700 it gets full rate.
		if (animations[currentIndex].kind != 0
				&& animations[currentIndex].kind != 1
				&& animations[currentIndex].kind != 9
				&& animations[currentIndex].kind != 2
				&& animations[currentIndex].kind != 10) {
			if (animations[currentIndex].kind == 6) {
				animations[currentIndex].progress -= delta;
			} else if (animations[currentIndex].kind == 8 && actors != null) {
				animations[currentIndex].progress += delta
						* (absValue(actors[currentIndex].groundSpeed * 500 >> 10) + 1700) / 3400;
			} else {
				animations[currentIndex].progress += delta;
			}
		}
		// Kinds 4 and 7 play once over span, and the product keeps ten fraction bits. With size 8,
		// span 1000 and progress 576000, the value is 4608, so pos is 4 and alpha is (4608>>2)&255
		// = 128, halfway to the next image. Kind 7 then counts from the other end.
		if (animations[currentIndex].kind == 4
				|| animations[currentIndex].kind == 7) {
			animations[currentIndex].pos = (animations[currentIndex].progress * animations[currentIndex].size / animations[currentIndex].span) >> 10;
			if (animations[currentIndex].kind == 7) {
				animations[currentIndex].pos = animations[currentIndex].size
						- animations[currentIndex].pos - 1;
			}
			animations[currentIndex].alpha = ((animations[currentIndex].progress
					* animations[currentIndex].size / animations[currentIndex].span) >> 2) & 255;
		} else if (animations[currentIndex].kind == 3
				|| animations[currentIndex].kind == 5
				|| animations[currentIndex].kind == 6
				|| animations[currentIndex].kind == 8) {
			// Looping kinds advance rate images per 1000*1024 units of progress: progress 1024000
			// at rate 13 gives pos 13. Run start 229 and flags 0x200 and 0x400 choose the other
			// rates.
			int rate = 13;
			if (animations[currentIndex].start == 229) {
				rate = 4;
			} else if ((stateTable[stateRows[currentIndex] * 14 + 8] & 0x200) != 0) {
				rate = 15;
			} else if ((stateTable[stateRows[currentIndex] * 14 + 8] & 0x400) != 0) {
				rate = 10;
			}
			animations[currentIndex].pos = ((animations[currentIndex].progress * rate) / 1000) >> 10;
			animations[currentIndex].alpha = (((animations[currentIndex].progress * rate) / 1000) >> 2) & 255;
			// Kind 6 runs backwards, so its blend weight is inverted to match.
			if (animations[currentIndex].kind == 6) {
				animations[currentIndex].alpha = 255 - animations[currentIndex].alpha;
			}
		} else if (animations[currentIndex].kind == 1
				|| animations[currentIndex].kind == 2
				|| animations[currentIndex].kind == 9
				|| animations[currentIndex].kind == 0
				|| animations[currentIndex].kind == 10) {
			// Pure blend kinds only raise alpha by delta>>10 per call. Once alpha passes 255 the
			// blendFromImage becomes -1 and blending stops.
			animations[currentIndex].alpha += delta >> 10;
			if (animations[currentIndex].alpha > 255) {
				animations[currentIndex].blendFromImage = -1;
			}
		}
		// Kind 4 stops on its last image, and blendFromImage is set to the same index so no blend shows.
		// Kinds 3 and 8 wrap. Kinds 5 and 6 first add size until pos is non-negative, because
		// Java's % keeps a negative sign. The size > 0 checks avoid a division by zero on empty
		// runs.
		if (animations[currentIndex].kind == 4
				&& animations[currentIndex].pos >= animations[currentIndex].size) {
			animations[currentIndex].pos = animations[currentIndex].size - 1;
			animations[currentIndex].blendFromImage = animations[currentIndex].pos;
		} else if (animations[currentIndex].kind == 3
				|| animations[currentIndex].kind == 8) {
			if (animations[currentIndex].size > 0) {
				animations[currentIndex].pos %= animations[currentIndex].size;
			}
		} else if (animations[currentIndex].kind == 5
				|| animations[currentIndex].kind == 6) {
			while (animations[currentIndex].pos < 0) {
				animations[currentIndex].pos += animations[currentIndex].size;
			}
			if (animations[currentIndex].size > 0) {
				animations[currentIndex].pos %= animations[currentIndex].size;
			}
		} else if (animations[currentIndex].kind == 7
				&& animations[currentIndex].pos < 0) {
			animations[currentIndex].pos = 0;
			animations[currentIndex].blendFromImage = 0;
		}
		// On a new image, the old image and its run become the blend source. For the timed kinds
		// the current position is captured as the blend origin. The mirror state is shifted into
		// prevAnchored before it is reloaded from useAnchor.
		if (animations[currentIndex].pos != oldPos) {
			animations[currentIndex].blendFromImage = oldPos;
			animations[currentIndex].prevStart = animations[currentIndex].start;
			animations[currentIndex].prevSize = animations[currentIndex].size;
			if (animations[currentIndex].kind == 4
					|| animations[currentIndex].kind == 7
					|| animations[currentIndex].kind == 3
					|| animations[currentIndex].kind == 8) {
				animations[currentIndex].blendOriginX = actors[currentIndex].interpX
						+ (animations[currentIndex].anchored ? actors[currentIndex].drawAnchorX
								: 0);
				animations[currentIndex].blendOriginY = actors[currentIndex].interpY
						+ (animations[currentIndex].anchored ? actors[currentIndex].drawAnchorY
								: 0);
			}
			animations[currentIndex].prevAnchored = animations[currentIndex].anchored;
			animations[currentIndex].anchored = actors[currentIndex].useAnchor;
		}
		// facingRight matching flipped means the actor turned after startAnimation set flipped to its
		// inverse. Certain source runs are swapped for other runs. Except for run 310, the blend
		// source is then pinned to the first image of that run, and flipped is reset so this
		// happens once per turn.
		if (actors[currentIndex].facingRight == animations[currentIndex].flipped) {
			if (animations[currentIndex].prevStart == 459) {
				animations[currentIndex].prevStart = 470;
			} else if (animations[currentIndex].prevStart == 472) {
				animations[currentIndex].prevStart = 482;
			} else if (animations[currentIndex].prevStart == 287) {
				animations[currentIndex].prevStart = 296;
			} else if (animations[currentIndex].prevStart == 539) {
				animations[currentIndex].prevStart = 550;
			} else if (animations[currentIndex].prevStart == 144) {
				animations[currentIndex].prevStart = 158;
			} else if (animations[currentIndex].prevStart == 331) {
				animations[currentIndex].prevStart = 331;
			} else if (animations[currentIndex].prevStart == 103) {
				animations[currentIndex].prevStart = 482;
			}
			if (animations[currentIndex].prevStart != 310) {
				animations[currentIndex].blendFromImage = 0;
				animations[currentIndex].prevSize = 1;
				animations[currentIndex].flipped = !actors[currentIndex].facingRight;
			}
		}
		// Keeps kind 6, which counts down, from going below zero.
		if (animations[currentIndex].progress < 0) {
			animations[currentIndex].progress = 0;
		}
	}

	/**
	 * Draws currentIndex's image at pos in its current run, blended from the image at blendFromImage in
	 * the previous run by alpha.
	 */
	private static void drawAnimatedSprite() {
		// The position is converted to screen pixels by subtracting the camera and applying
		// *24>>10: a distance of 2048 from cameraX lands at x = 48.
		int x = actors[currentIndex].interpX;
		int y = actors[currentIndex].interpY;
		if (actors[currentIndex].useAnchor) {
			x += actors[currentIndex].drawAnchorX;
			y += actors[currentIndex].drawAnchorY;
		}
		boolean facing = actors[currentIndex].facingRight;
		// Flag 0x1000 draws the sprite facing the other way while a turn is still pending.
		if ((stateTable[stateRows[currentIndex] * 14 + 8] & 0x1000) != 0
				&& actors[currentIndex].facingRight != animations[currentIndex].flipped) {
			facing = !facing;
		}
		int blending = 0;
		// Blending is on unless the blendFromImage is -1 or flag 0x20 is set.
		if (animations[currentIndex].blendFromImage != -1
				&& ((stateTable[stateRows[currentIndex] * 14 + 8] & 0x20) == 0)) {
			blending = 1;
		}
		int fromImage = animFrameIds[(animations[currentIndex].blendFromImage % animations[currentIndex].prevSize)
				+ animations[currentIndex].prevStart];
		int toImage = animFrameIds[(animations[currentIndex].pos % animations[currentIndex].size)
				+ animations[currentIndex].start];
		// When the mirror state changed, the position slides from the saved origin toward the live
		// position. At alpha 64 it is (x*64 + blendOriginX*192)>>8, a quarter of the way.
		if ((blending != 0)
				&& (animations[currentIndex].anchored != animations[currentIndex].prevAnchored)) {
			x = (x * animations[currentIndex].alpha + animations[currentIndex].blendOriginX
					* (256 - animations[currentIndex].alpha)) >> 8;
			y = (y * animations[currentIndex].alpha + animations[currentIndex].blendOriginY
					* (256 - animations[currentIndex].alpha)) >> 8;
		}
		// The alpha is passed shifted left by 8. Without blending, 65535 is passed. A
		// true facing maps to 0 and a false one to 4.
		renderSpriteCommands(0, fromImage, toImage, (blending != 0) ? ((animations[currentIndex].alpha) << 8)
				: 65535, ((x - cameraX) * 24) >> 10,
				((y - cameraY) * 24) >> 10, 1024, facing ? 0 : 4);
	}

	private static void drawGlowSprite() {
		// The glow is hidden when glowX is -1, and also in gameMode 0 outside stage 11.
		if (glowX == -1 || (gameMode == TIME_TRIAL && gameStage != STATE_CREDITS)) {
			return;
		}
		int frames = animFrameIds[483];
		// The glow is a five-second loop whose image count is stored at animFrameIds[483]. The time
		// keeps ten fraction bits: with 10 images at clockMillis 2750, time*frames/5000 is 5632,
		// giving frame 5 and alpha 128.
		int time = (clockMillis % 5000) << 10;
		// the glow stays on its first frame until the deadline is reached
		if (deadlineTick == -1 || accumTime < deadlineTick) {
			time = 0;
		}
		int frame = (time * frames / 5000) >> 10;
		int alpha = ((time * frames / 5000) >> 2) & 255;
		// The next image wraps with % frames, so the last image blends back into the first.
		int fromImage = animFrameIds[frame % frames + 484];
		int toImage = animFrameIds[(frame + 1) % frames + 484];
		int x = glowX + 512;
		int y = glowY + 1024;
		// overlayDrawing holds only for this one draw; adjustSpriteFrame reads it to pick the
		// variant for the overlay.
		overlayDrawing = true;
		renderSpriteCommands(0, fromImage, toImage, alpha << 8,
				((x - cameraX) * 24) >> 10,
				((y - cameraY) * 24) >> 10, 1024, 0);
		overlayDrawing = false;
	}

	/**
	 * Remaps the image code in regions[8] for frame indexes 256 to 511. The code sits above three
	 * low bits, and those low bits are kept.
	 */
	private static void adjustSpriteFrame(int frameIndex, int[] regions) {
		if (frameIndex >> 8 == 1) {
			int code = regions[8] >> 3;
			int lowBits = regions[8] & 7;
			// The variant defaults to 1 - selectedCharacter. Stage 11 uses 0 for the overlay and 1
			// otherwise. With input locked, the player's playerCharacters entry is used. Other
			// sprites and the overlay take word 12 of the current level's 28-int levelData record.
			int variant = 1 - selectedCharacter;
			if (gameStage == STATE_CREDITS) {
				if (overlayDrawing) {
					variant = 0;
				} else {
					variant = 1;
				}
			} else if (multiplePlayers) {
				variant = playerCharacters[playerIndex];
			} else if (currentIndex != playerIndex || overlayDrawing) {
				variant = (levelData[levelId * 28 + 12]);
			}
			// Variant 0 leaves the code unchanged. Otherwise codes 25 to 29 move into a block of
			// five per variant: variant 2 becomes 1, so code 27 becomes 68+5+2 = 75. Because +
			// binds tighter than <<, the result is 75<<3 | lowBits.
			if (variant > 0) {
				variant--;
				if (code >= 25 && code <= 29) {
					regions[8] = 68 + (variant * 5) + (code - 25) << 3 | lowBits;
				}
				if (variant == 0 || variant == 1 || variant == 3 || variant == 6 || variant == 8) {
					if (code >= 34 && code <= 38) {
						regions[8] = 113 + (code - 34) << 3 | lowBits;
					}
					if (code >= 57 && code <= 61) {
						regions[8] = 118 + (code - 57) << 3 | lowBits;
					}
				}
				// For any non-zero variant, codes 13 to 16 are replaced by -1.
				if (code >= 13 && code <= 16) {
					regions[8] = -1;
				}
			}
		}
	}

	/**
	 * Draws image toImage, a packed id (table << 11 | item) into the "k" tables, with its hot spot
	 * at screen (x, y). Layout of a table: word 0 the item count, word 1 + item the offset of the
	 * item's record. A record: [0] part count n, [1] hot spot x, [2] hot spot y, [3] width, [4]
	 * height (getPackedWidth/Height), then n parts of 3 words {x, y, frame id << 3 | variant}, the
	 * part's top-left relative to the record's top-left. Below alpha 65535 each part slides from
	 * the same part of fromImage by alpha / 65536. scale 1024 keeps the part offsets; transform 4
	 * mirrors the image about the hot spot. mode is 0 at every caller.
	 */
	private static void renderSpriteCommands(int mode, int fromImage, int toImage, int alpha, int x, int y, int scale,
			int transform) {
		short[] to = packedImageTables[toImage >>> 11];
		short[] from = packedImageTables[fromImage >>> 11];
		int toBase = to[(toImage & 0x7FF) + 1];
		int fromBase = from[(fromImage & 0x7FF) + 1];
		// adjustSpriteFrame reads and rewrites the frame code at index 8.
		int[] regions = new int[9];
		for (int j = 0; j < to[toBase]; j++) {
			int part = toBase + 5 + j * 3;
			int px = to[part] - to[toBase + 1];
			int py = to[part + 1] - to[toBase + 2];
			if (alpha != 65535 && j < from[fromBase]) {
				int fromPart = fromBase + 5 + j * 3;
				px = ((from[fromPart] - from[fromBase + 1]) * (65536 - alpha) + px * alpha) >> 16;
				py = ((from[fromPart + 1] - from[fromBase + 2]) * (65536 - alpha) + py * alpha) >> 16;
			}
			regions[8] = to[part + 2];
			adjustSpriteFrame(toImage, regions);
			if (regions[8] == -1) {
				continue;
			}
			int variant = regions[8] & 7;
			px = px * scale >> 10;
			py = py * scale >> 10;
			if (transform == 4) {
				// Mirroring in x turns each variant into its mirror image: 0 and 4, 2 and 5, 1 and
				// 6, 3 and 7.
				variant = new int[] {4, 6, 5, 7, 0, 2, 1, 3}[variant];
				drawFrame(regions[8] >> 3, x - px, y + py, 24, variant);
			} else {
				drawFrame(regions[8] >> 3, x + px, y + py, 20, variant);
			}
		}
	}

	// ════════════════════════════════════════════════════════════════════
	// TABLES & HELP SCREEN
	// ════════════════════════════════════════════════════════════════════

	private static void loadTables() {
		// pageTable holds three shorts per page: an index into animFrameIds for the page's
		// rectangle list, the rectangle count, and a string index. pageBounds holds four shorts
		// per rectangle: left, top, right and bottom.
		pageTable = readShortBlock(0, 62, 120, null);
		pageBounds = readShortBlock(0, 182, 3704, null);
		pageIndex = 0;
		layoutHelpPage();
	}

	/**
	 * Computes the bounding box of the current help page's rectangles and lays out the page's
	 * text.
	 */
	private static void layoutHelpPage() {
		// frameLeft and frameTop start high and frameRight and frameBottom start at 0, so the first rectangle sets
		// all four. A page with no rectangles keeps these starting values.
		frameTop = 715517;
		frameLeft = 715517;
		frameBottom = 0;
		frameRight = 0;
		// The loop runs from 1 because the list follows the count-prefixed layout used by
		// animFrameIds runs.
		for (int i = 1; i <= pageTable[pageIndex * 3 + 1]; i++) {
			short rect = animFrameIds[pageTable[pageIndex * 3] + i];
			if (pageBounds[rect * 4] < frameLeft) {
				frameLeft = pageBounds[rect * 4];
			}
			if (pageBounds[rect * 4 + 1] < frameTop) {
				frameTop = pageBounds[rect * 4 + 1];
			}
			if (pageBounds[rect * 4 + 2] > frameRight) {
				frameRight = pageBounds[rect * 4 + 2];
			}
			if (pageBounds[rect * 4 + 3] > frameBottom) {
				frameBottom = pageBounds[rect * 4 + 3];
			}
		}
		// The text box starts below the bar and panel. Its first line is a control sequence and
		// the page number out of 20: pageIndex 4 shows "5/20".
		int top = menuItemHeight() + titleBarHeight();
		String welcome = ("\u001b24:\u0015" + (pageIndex + 1))
				+ ("/20\n");
		layoutTextBox(0, (welcome + strings[pageTable[pageIndex * 3 + 2]]), 0, top,
				208, 208 - top - fontHeight(1024), 4, 4, 8, true);
		// Both arrows are shown because paging wraps in either direction.
		setArrows(true, true);
	}

	/**
	 * Handles keys on the help screen. containsValue tests the key against each code.
	 */
	private static void handleHelpKey(int key) {
		if (containsValue(key, 13)) {
			// Leaving the help screen drops both tables; loadTables reads them again the next time
			// the screen opens.
			pageTable = null;
			pageBounds = null;
			exitSubmenu();
			return;
		}
		if (containsValue(key, 131078)) {
			// The pages wrap within 0 to 19, and each page change reruns the layout.
			pageIndex++;
			if (pageIndex >= 20) {
				pageIndex = 0;
			}
			layoutHelpPage();
		}
		if (containsValue(key, 131076)) {
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 19;
			}
			layoutHelpPage();
		}
		if (containsValue(key, 131072)) {
			scrollLines(4);
		}
		if (containsValue(key, 131074)) {
			scrollLines(2);
		}
	}

	/**
	 * Draws the current help page, with its title taken from strings[35 + pageIndex].
	 */
	private static void drawHelpScreen() {
		graphics.setColor(0xB8AAA3);
		graphics.fillRect(0, 0, 208, 208);
		int top = drawTitleBar(strings[89]);
		top += drawMenuItem(top, strings[35 + pageIndex], false,
				false, true);
		// The text is clipped below the header and bar, and the clip is then reset to the full
		// 208x208 screen so later drawing is not cut off.
		setClipRect(0, top, 208, 208 - top);
		drawText(textFontId, textOriginX,
				textOriginY, topLine);
		setClipRect(0, 0, 208, 208);
		boolean canScrollUp = false;
		if (topLine > 0) {
			canScrollUp = true;
		}
		boolean canScrollDown = false;
		// The down arrow shows while the first visible line is before the last line.
		if (topLine < topLineCount - 1) {
			canScrollDown = true;
		}
		drawScrollArrows(canScrollUp, canScrollDown);
		drawSoftKeys(-1, 7);
	}

	/**
	 * Starts the intro. Setting introStartTick to -1 makes drawIntroScene restart its clock on the
	 * first draw.
	 */
	private static void startIntro() {
		loadSection(2);
		introStartTick = -1;
		playSoundEffect(0, 128, 1);
		introExpired = false;
	}

	/**
	 * The intro counts as expired after 7000 ms once its clock has started. After 13000 ms an
	 * expired intro stops the player. The first check depends on introExpired, which is only set
	 * after the clock starts.
	 */
	private static void updateIntroTimer() {
		if (clockMillis - introStartTick >= 13000 && introExpired) {
			stopPlayer();
		}
		if (introStartTick != -1
				&& clockMillis - introStartTick > 7000
				&& !introExpired) {
			introExpired = true;
		}
	}

	/**
	 * Draws the intro as a timeline of elapsed milliseconds since introStartTick.
	 */
	private static void drawIntroScene() {
		if (introStartTick < 0) {
			introStartTick = clockMillis;
		}
		int elapsed = clockMillis - introStartTick;
		int color = 0xFF410E;
		if (elapsed >= 13000) {
			// At 13000 ms a key press is simulated to move on.
			instance.keyPressed(configValues[18] - 20);
		}
		if (elapsed >= 7000 && elapsed < 7512) {
			// Between 7000 and 7512 ms the background fades from white to orange, with weight
			// (elapsed-7000)/2 running from 0 to 255.
			color = blendColors(0xffffff, color, (elapsed - 7000) / 2);
		}
		graphics.setColor(color);
		graphics.fillRect(0, 0, 208, 208);
		int logoY = 208;
		// The logo starts 86 px lower and eases up between 250 and 750 ms: at 250 it is at 294,
		// and at 750 at 208 + 86*0/250000 = 208.
		if (elapsed < 250) {
			logoY += 86;
		} else if (elapsed < 750) {
			logoY = 208
					+ (((86 * (250000 - ((elapsed - 250) * (elapsed - 250)))) / (250 * 1000)));
		}
		drawFrame(140, 208, logoY, 40, 0);
		if (elapsed >= 1000 && elapsed < 2500) {
			int x = 104;
			if (elapsed >= 2000) {
				int t = elapsed - 2000;
				// For the last 500 ms before the image is dropped, it first drifts right, peaking
				// at 113 when t is 100, then swings left to -38 by t = 499.
				x = 104 + 143 * t / 3 * (-5 * t + 1000) / (500 * 500);
			}
			drawFrame(138, x, 104, 3, 0);
		}
		if (elapsed >= 3500 && elapsed < 5000) {
			int x = 104;
			if (elapsed >= 4500) {
				int t = elapsed - 4500;
				x = 104 + 143 * t / 3 * (-5 * t + 1000) / (500 * 500);
			}
			drawFrame(137, x, 104, 3, 0);
		}
		if (elapsed >= 2500 && elapsed < 12512) {
			int dx1 = 0, dy1 = 0;
			int dx2 = 0, dy2 = 0;
			int dx3 = 0, dy3 = 0;
			int exitY = 0;
			boolean show1 = true, show2 = true, show3 = true;
			if (elapsed <= 7000) {
				// shaking and flickering that calm down towards 7000 ms
				int shake = (7000 - elapsed) / 300;
				// Offsets change every 64 ms and visibility every 128 ms. A layer is shown only
				// when the hashed value divides by shake+5, so the flicker is heaviest early on.
				dx1 = hash((clockMillis >> 6) + 53)
						% (26 * (shake + 1)) - 26 * (shake + 1) / 2;
				dy1 = hash((clockMillis >> 6) + 121)
						% (13 * (shake + 1)) - 13 * (shake + 1) / 2;
				dx2 = hash((clockMillis >> 6) + 43)
						% (52 * (shake + 1)) - 52 * (shake + 1) / 2;
				dy2 = hash((clockMillis >> 6) + 194)
						% (13 * (shake + 1)) - 13 * (shake + 1) / 2;
				dx3 = hash((clockMillis >> 6) + 75)
						% (52 * (shake + 1)) - 52 * (shake + 1) / 2;
				dy3 = hash((clockMillis >> 6) + 23)
						% (13 * (shake + 1)) - 13 * (shake + 1) / 2;
				show1 = hash((clockMillis >> 7) + 73) / 2 % (shake + 5) == 0;
				show2 = hash((clockMillis >> 7) + 33) / 2 % (shake + 5) == 0;
				show3 = hash((clockMillis >> 7) + 23) / 2 % (shake + 5) == 0;
			}
			if (elapsed >= 12000) {
				int t = elapsed - 12000;
				// From 12000 ms the layers fly apart along a quadratic curve, so at t = 512 they
				// have moved 512*208/512 = 208 px. This is where the scene ends at 12512.
				int offset = t * t / 512;
				dx1 -= offset * 208 / 512;
				dx2 += offset * 208 / 512;
				dy3 -= offset * 208 / 512;
				exitY = offset * 208 / 512;
			}
			if (show1) {
				drawFrame(143, dx1 + 58, dy1 + 104 - 17 + 3, 33, 0);
			}
			if (show2) {
				drawFrame(141, dx2 + 80, dy2 + 104, 3, 0);
			}
			if (show3) {
				drawFrame(142, dx3 + 124, dy3 + 104 + 17 - 5, 17, 0);
			}
			// From 7000 ms two more images appear, and the first of them follows the first layer's
			// horizontal motion.
			if (elapsed >= 7000) {
				drawFrame(145, 104 + dx1 - 27 - 18,
						168, 33, 0);
			}
			if (elapsed >= 7000) {
				drawFrame(144, 140, 104 + exitY + 15,
						33, 0);
			}
		}
	}

	/**
	 * Reacts to a loaded menu node by resetting fields for that node and, when returning to node
	 * 0 from the menu, moving on through the steps of the level groups.
	 */
	private static void onNodeLoaded(int node) {
		setSlideStart(0);
		if (node == 0) {
			creditsShown = false;
		}
		if (isGameWon) {
			if (inLevel || !levelStarted) {
				playSoundEffect(1, 0, 0);
			}
		}
		if (node == 11) {
			currentIndex = 0;
			playerIndex = 0;
			stageTime = 0;
			overlayDrawing = false;
			multiplePlayers = false;
		}
		if (node == 0 && returnToLevelMenu) {
			returnToLevelMenu = false;
			if (multiplePlayers) {
				enterSubmenu(6);
			} else {
				backPressed = true;
				enterSubmenu(5);
				needsDetail = true;
				if (stageNewlyCleared) {
					// The group index is levelRow*3 + column, and levelData holds 28 ints per
					// group with the step count in word 2.
					int group = levelRow * 3 + column;
					int stepCount = levelData[group * 28 + 2];
					if (selectedStage < stepCount - 1
							&& !isFlagSet(group, selectedStage + 1)) {
						// The next step is opened unless its flag is already set. animStart is
						// scheduled 2000 ms ahead, and the step's text comes from the 4-bit field
						// in word 3: selectedStage 2 uses bits 8 to 11.
						selectedStage++;
						animStart = clockMillis + 2000;
						stageNewlyCleared = false;
						hintInfo = strings[120
								+ ((levelData[selectedLevel * 28 + 3] >> selectedStage * 4) & 15)];
						boolean hasPrevious = false;
						if (selectedStage > 0) {
							hasPrevious = true;
						}
						boolean hasNext = false;
						if (selectedStage < levelData[selectedLevel * 28 + 2] - 1) {
							hasNext = true;
						}
						setArrows(hasPrevious, hasNext);
					}
					// When the group is finished, it skips forward past finished groups up to
					// group 11 and splits the result into row and column. Group 4, for example,
					// gives levelRow 1 and column 1. The early return clears isGameWon itself.
					if (isGroupComplete(group)) {
						while (isGroupComplete(group) && group < 11) {
							group++;
						}
						levelRow = group / 3;
						column = group % 3;
						selectedStage = 0;
						previousLevel = selectedLevel;
						selectedLevel = group;
						hintHeader = ((selectedLevel + 1) + ". ")
								+ strings[96 + selectedLevel];
						hintInfo = strings[120
								+ ((levelData[selectedLevel * 28 + 3] >> selectedStage * 4) & 15)];
						handleMapChoice(0, false, true);
						beginAdjust(1);
						backPressed = true;
						isGameWon = false;
						return;
					}
				}
				backPressed = true;
			}
		}
		// Nodes 0, 5 and 6 end the won state.
		if (node == 0 || node == 5 || node == 6) {
			isGameWon = false;
		}
	}

	/**
	 * Handles menu commands. The checks are separate ifs, so a single command can match more than
	 * one branch.
	 */
	private static void onCommand(int command) {
		if (command == 1) {
			enterLevelPending = true;
		}
		// Command 18 behaves like 12 when playerCount is 0. Otherwise it resets the score total
		// and the player's sixth playerResults slot and moves to state 10.
		if (command == 12
				|| (playerCount == 0 && command == 18)) {
			if (gameStage == STATE_CREDITS) {
				stopPlayer();
			}
			enterLevelPending = true;
			finishLevelTransition();
		}
		if (command == 18 && playerCount > 0) {
			scoreStates[currentIndex].total = 0;
			playerResults[6 * playerIndex + 5] = 0;
			setState(STATE_TURN_RESULT);
			enterLevelPending = true;
		}
		if (command == 28) {
			creditsShown = true;
			levelId = 11;
			stageMode = 3;
			enterLevelPending = true;
		}
		if (command == 21) {
			restartLevel();
			enterLevelPending = true;
		}
		if (command == 26) {
			// The loading redraw is requested before work that may take a while.
			showLoadingBox();
			initDefaultRecords();
		}
		if (command == 10) {
			showLoadingBox();
			eraseSavedData();
		}
		if (command == 11) {
			playMusic(false);
			enterLevelPending = true;
		}
	}

	/**
	 * Returns the level selection to the first group and step; resetProgress also clears
	 * selectedCharacter and backPressed.
	 */
	private static void resetLevelSelection(boolean resetProgress) {
		if (resetProgress) {
			selectedCharacter = 0;
			backPressed = false;
		}
		transitionPhase = 0;
		levelRow = 0;
		column = 0;
		previousLevel = 0;
		selectedLevel = 0;
		selectedStage = 0;
		hintHeader = ((selectedLevel + 1) + ". ")
				+ strings[96 + selectedLevel];
		hintInfo = "";
		needsDetail = true;
		mapMoveStartTime = 0;
		tickerStartTime = 0;
		// No previous-step marker is shown because the selection is on the first step.
		setArrows(false, true);
		multiplayerMapShown = false;
	}

	/**
	 * Prepares each menu screen when it is entered.
	 */
	private static void onMenuEvent(int node) {
		if (node == 11) {
			loadTables();
		}
		if (node == 6) {
			hoverRow = 0;
			// A playerCount of 0 is replaced by 2 when the list opens.
			if (playerCount == 0) {
				playerCount = 2;
			}
			renameRow = -1;
			multiplayerMapShown = false;
			padding = 4;
			// Each row is as wide as the wider of eight upper-case or eight lower-case letters,
			// plus the 43-px icon, and as tall as the font plus padding.
			int upperWidth = measureText(0, "WWWWWWWW");
			int lowerWidth = measureText(0, "wwwwwwww");
			menuWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
			menuHeight = fontHeight(0) + padding;
			iconWidth = 43;
			menuWidth += iconWidth;
			needsDetail = true;
		} else if (node == 5) {
			playerCount = 0;
			needsDetail = true;
			// Coming back with backPressed set keeps the current selection; otherwise it starts
			// over from the first group.
			if (!backPressed) {
				resetLevelSelection(false);
			}
		}
		if (node >= 12 && node <= 14) {
			layoutResultList(node);
		}
	}

/*
 * Draws and handles input for a cluster of menu screens, all driven by static fields. The screens
 * are an info page with two switchable entries, a player setup list, a level map with 12 nodes and
 * per-level item rows, and result screens 12 to 14. handleKeyEvent and drawScreen branch on the
 * same screen number plus flags such as soloMapShown and multiplayerMapShown, so input
 * changes state and the next draw shows it. transitionPhase runs the level map: 0 picks a level, 1
 * is a brief step that the next draw advances, and 2 picks a row. Input sets needsDetail, and the
 * next draw lays the text box out once and then clears it.
 */
	// Number of leading item rows that are skipped for the selected level.
	private static int rowOffset() {
		// With more than one player, level 0 skips two rows and a level above 7 whose row count is
		// 4 skips one; otherwise the result is 0. For example, playerCount 3 with selectedLevel 0
		// gives 2, and a single player always gives 0.
		int offset = 0;
		if (playerCount > 1
				&& (selectedLevel == 0 || selectedLevel > 7
						&& levelData[selectedLevel * 28 + 2] == 4)) {
			offset = 0;
			if (playerCount > 1) {
				int extra = 0;
				if (selectedLevel == 0)
					extra = 1;
				offset = extra + 1;
			}
		}
		return offset;
	}

	/**
	 * Draws one sprite per row of a level, centered on centerX and spaced 22 pixels apart, and
	 * bounces the activeRow sprite on a sine wave.
	 */
	private static void drawItemRows(int level, int activeRow, int baseY,
			int centerX) {
		int offset = rowOffset();
		// Each level has a 28-int record in levelData; slot 2 holds its row count, and the skipped
		// leading rows are subtracted.
		int count = levelData[level * 28 + 2] - offset;
		int totalWidth = 22 * count;
		int y = baseY;
		for (int row = 0; row < count; row++) {
			boolean flagged = isFlagSet(level, row + offset);
			// The row just before the active one is drawn unflagged while blinkOn holds and
			// animStart is still ahead of the clock.
			if (row + offset == activeRow - 1
					&& animStart - clockMillis > 0 && blinkOn)
				flagged = false;
			int spriteId = buttonSprite(level, row + offset, flagged);
			if (row + offset == activeRow) {
				// The table index steps by two every 3 clock units and wraps at 512. A table value
				// of 1024 gives 1024*24>>10 = 24, and 24/5 = 4, so the sprite lifts 4 pixels.
				int wave = sineTable[clockMillis / 3 * 2 & 0x1ff];
				y = baseY - (wave * 24 >> 10) / 5;
			} else
				y = baseY;
			// The + 11 puts each 22-pixel cell's center under the sprite. For count 3 around 104,
			// the centers are 82, 104 and 126.
			drawFrame(spriteId, centerX - totalWidth / 2 + row * 22 + 11,
					y, 17, 0);
		}
	}

	/**
	 * Fills a rectangle one pixel larger on every side in borderColor, then the inner area in
	 * fillColor, which leaves a one-pixel border.
	 */
	private static void drawBorderedRect(int x, int y, int width,
			int height, boolean highlighted, int borderColor, int fillColor) {
		if (highlighted) {
			graphics.setColor(borderColor);
			graphics.fillRect(x - 1, y - 1,
					width + 2, height + 2);
			graphics.setColor(fillColor);
			graphics.fillRect(x, y, width,
					height);
		} else {
			graphics.setColor(borderColor);
			graphics.fillRect(x - 1, y - 1, width + 2,
					height + 2);
			graphics.setColor(fillColor);
			graphics.fillRect(x, y, width, height);
		}
	}

	/**
	 * Info page with two entries chosen by selectedCharacter. The chosen entry's frame swaps to a
	 * highlighted one, and the entry's text is shown scrollably below.
	 */
	private static void drawCharacterPage() {
		setArrows(true, true);
		int headerHeight;
		int y = (headerHeight = drawTitleBar(strings[134]))
				+ drawMenuItem(headerHeight,
						selectedCharacter == 0 ? strings[130]
								: strings[131],
						false, true, true);
		y += 34;
		int leftFrame = 147;
		int rightFrame = 146;
		int extraHeight = 0;
		if (selectedCharacter == 0) {
			leftFrame = 145;
			// The highlighted frame's height pushes the text down; 37*5/4 = 46 pixels below y.
			extraHeight = 37;
		}
		drawFrame(leftFrame, 70 + 1, y, 3, 0);
		if (selectedCharacter == 1) {
			rightFrame = 144;
			extraHeight = 40;
		}
		drawFrame(rightFrame, 40 + 93, y, 3, 0);
		int textY = y + extraHeight * 5 / 4;
		if (needsDetail) {
			// The text is laid out only when needsDetail is set; later frames redraw the stored
			// box through drawText using textFontId, textOriginX, textOriginY and topLine.
			layoutTextBox(1024,
					(selectedCharacter == 0 ? strings[132]
							: strings[133]),
					0, textY, 208,
					208 - (textY + (fontHeight(1024) + 4)), 1, 1, 8,
					true);
			needsDetail = false;
		} else {
			graphics.setColor(16777215);
			outlineColor = 0;
			drawText(textFontId, textOriginX, textOriginY, topLine);
		}
		boolean canScrollUp = false;
		if (topLine > 0)
			canScrollUp = true;
		boolean canScrollDown = false;
		if (topLine < topLineCount - 1)
			canScrollDown = true;
		// The arrows show whether topLine can move within the 0 to topLineCount-1 range.
		drawScrollArrows(canScrollUp, canScrollDown);
	}

	/**
	 * Renders the given screen. Screens 5 and 11 return early. The other branches are separate
	 * ifs, so more than one may draw on a single call.
	 */
	private static void drawScreen(int screen) {
		canSleep = false;
		int leftKey = 6;
		int rightKey = 7;
		if (screen == 5 && !soloMapShown) {
			drawCharacterPage();
			drawSoftKeys(6, 7);
			return;
		}
		if (screen == 11) {
			drawHelpScreen();
			return;
		}
		if (screen >= 12 && screen <= 14)
			drawResultScreen(screen);
		if (screen == 6 && !multiplayerMapShown) {
			drawTitleBar(strings[25]);
			graphics.setColor(9510656);
			boolean canScrollUp = false;
			boolean canScrollDown = false;
			// Counts how many rows fit between the top heading rows and the soft-key footer.
			int visibleRows = (208 - menuHeight
					- (fontHeight(1024) + 4 + 2 + fontHeight(0) * 3))
					/ menuHeight;
			// Row 0 is the start entry and row 1 the player count. Rows 2 to 9 are player slots,
			// each with a name and a start level from playerCharacters. hoverRow is the cursor.
			for (int row = 0; row < 10; row++) {
				int x = 104 - menuWidth / 2;
				int y = 2 + menuHeight * row + fontHeight(0);
				// When the list is longer than the screen, rows after the first two shift up so
				// the cursor row stays visible.
				if (playerCount > visibleRows && row > 1 && hoverRow - 2 >= visibleRows)
					y -= menuHeight * (hoverRow - 1 - visibleRows);
				if (playerCount > visibleRows && hoverRow <= playerCount)
					canScrollDown = true;
				if (hoverRow > visibleRows + 1)
					canScrollUp = true;
				boolean visible = true;
				// Rows that would overlap the heading or the footer are hidden, but they still
				// count for cursor position.
				if (y + padding / 4 < 2 + fontHeight(0) * 3)
					visible = false;
				if (y > 208 - (fontHeight(1024) + 4) - menuHeight)
					visible = false;
				if (hoverRow == 1)
					leftKey = -1;
				else if (hoverRow > 0)
					leftKey = 8;
				if (row == hoverRow) {
					// Stores the cursor row's position in textX and textY.
					textX = x;
					textY = y;
				}
				// renameRow of -1 means no name is being edited; only then is the cursor
				// highlighted.
				if (row == hoverRow && renameRow == -1) {
					if (row > 0) {
						drawBorderedRect(0, y,
								208, menuHeight - padding / 2, false,
								16777215, 7430492);
					} else {
						drawBorderedRect(0, y,
								208, menuHeight - padding / 2, false,
								16777215, 2758677);
					}
				}
				// Slots beyond the active player count are drawn in a dimmer color with font 0.
				if (row - 1 > playerCount)
					graphics.setColor(7430492);
				else {
					graphics.setColor(16777215);
					outlineColor = 0;
				}
				if (row == 0)
					drawOutlinedString(1024, strings[29],
							104, y + padding / 4, 17);
				else if (row == 1) {
					if (hoverRow == 1) {
						boolean canDecrease = false;
						// The player count is bounded to 2..8, matching the checks in
						// handleKeyEvent.
						if (playerCount > 2)
							canDecrease = true;
						boolean canIncrease = false;
						if (playerCount < 8)
							canIncrease = true;
						setArrows(canDecrease, canIncrease);
						drawArrows(y + menuHeight / 2 - padding / 4,
								104, 104);
					}
					drawOutlinedString(1024,
							replacePlaceholder(strings[150],
									String.valueOf(playerCount), 1),
							104, y + padding / 4, 17);
				} else if (visible) {
					if (visible) {
						if (row - 1 > playerCount)
							drawOutlinedString(0,
									playerNames[row - 2],
									x, y + padding / 4, 20);
						else
							drawOutlinedString(1024, playerNames[row - 2],
									x, y + padding / 4, 20);
					}
					int level = playerCharacters[row - 2];
					int iconX = x + menuWidth - iconWidth / 2;
					int iconY = y + 2;
					if (row - 2 < playerCount)
						drawFrame(levelToCode(level), iconX,
								iconY, 17, 0);
					if (row == hoverRow && renameRow == -1) {
						boolean canDecrease = false;
						if (level > 0)
							canDecrease = true;
						boolean canIncrease = false;
						// Start levels are bounded to 0..9.
						if (level < 9)
							canIncrease = true;
						setArrows(canDecrease, canIncrease);
						drawArrows(y + menuHeight / 2 - padding / 4,
								iconX, 30);
					}
				}
			}
			// Soft keys change while a name edit is in progress.
			if (renameRow != -1) {
				leftKey = 28;
				rightKey = 30;
			}
			drawSoftKeys(leftKey, rightKey);
			drawScrollArrows(canScrollUp, canScrollDown);
		}
		// Level map, shown on screen 5 after confirm or on screen 6 once multiplayerMapShown is set.
		if (screen == 5 || (screen == 6 && multiplayerMapShown)) {
			leftKey = 6;
			int titleIndex = 0;
			int selectedHeight = 0;
			if (transitionPhase == 0)
				titleIndex = 94;
			else if (transitionPhase == 1)
				titleIndex = 94;
			else if (transitionPhase == 2) {
				titleIndex = 95;
				leftKey = 148;
			}
			// progress grows by 256 per clock unit from the moment stored in mapMoveStartTime. It is
			// clamped to 65536, so the camera move ends after 256 units.
			int progress = (clockMillis - mapMoveStartTime) * 256;
			if (transitionPhase != 2) {
				// Phase 1 lasts only until this draw, which moves it straight to phase 2.
				if (transitionPhase == 1)
					handleMapChoice(1, true, false);
				int fromX = levelNodes[selectedLevel * 2];
				int fromY = levelNodes[selectedLevel * 2 + 1];
				int toX = levelNodes[previousLevel * 2];
				int toY = levelNodes[previousLevel * 2 + 1];
				if (progress > 65536)
					progress = 65536;
				if (progress < 0)
					progress = 0;
				// Fixed-point blend between the previous and the selected node
				int cameraX = (fromX * progress + toX * (65536 - progress))
						>> 16;
				int cameraY = (fromY * progress + toY * (65536 - progress))
						>> 16;
				for (int node = 0; node < 12; node++) {
					int nodeX = levelNodes[node * 2];
					int nodeY = levelNodes[node * 2 + 1];
					int sprite = 150 + node;
					// Levels without enough score all use sprite 149 instead of their own 150 +
					// node.
					if (!hasEnoughScore(node))
						sprite = 149;
					int frameWidth = getFrameWidth(sprite);
					int frameHeight = getFrameHeight(sprite);
					if (node == selectedLevel)
						selectedHeight = frameHeight;
					int centerX = nodeX + (104 - cameraX);
					// Nodes are placed relative to the camera so the blended point lands at x 104.
					int top = nodeY - cameraY + (frameWidth
							+ frameWidth / 16 + 1) + 17;
					int left = centerX - frameWidth / 2;
					// Three stacked fills form a frame around each node. The white panel reaches a
					// third of the sprite's height further down than the sprite.
					graphics.setColor(10066329);
					graphics.fillRect(left - frameWidth / 16 - 1,
							top - frameHeight / 16 - 1,
							frameWidth + frameWidth / 8 + 3,
							frameHeight + frameHeight / 3 + 3);
					graphics.setColor(16777215);
					graphics.fillRect(left - frameWidth / 16,
							top - frameHeight / 16, frameWidth + frameWidth / 8,
							frameHeight + frameHeight / 3);
					graphics.setColor(10066329);
					graphics.fillRect(left - 1, top - 1, frameWidth + 2,
							frameHeight + 2);
					drawFrame(sprite, left, top, 20, 0);
				}
			}
			int y = drawTitleBar(strings[titleIndex]);
			if (transitionPhase == 0)
				y += drawMenuItem(y, hintHeader, false, true, true);
			else
				y += drawMenuItem(y, hintHeader, true, false, false);
			if (transitionPhase == 2) {
				graphics.setColor(16777215);
				y += drawMenuItem(y, hintInfo, false, true, true);
				if (!hasEnoughScore(selectedLevel)) {
					// The result here is not stored; the message string is rebuilt further below.
					replacePlaceholder(
							strings[136], String.valueOf(levelData[selectedLevel * 28 + 8]
									- countFlags()),
							1);
				}
				graphics.setColor(16777215);
				drawText(textFontId, textOriginX, textOriginY, topLine);
				graphics.setColor(9510656);
				boolean canScrollUp = false;
				if (topLine > 0)
					canScrollUp = true;
				boolean canScrollDown = false;
				if (topLine < topLineCount - 1)
					canScrollDown = true;
				drawScrollArrows(canScrollUp, canScrollDown);
			}
			if (transitionPhase == 0) {
				int slide;
				// The slide amount is slideElapsed()*208>>8, kept within 0..208. For example, 128
				// gives 104, so rows start 104 pixels off-center and reach 104 as the slide
				// completes; the sign of getSlideDirection() picks the side.
				int clamped = (slide = slideElapsed() * 208 >> 8) < 208 ? slide : 208;
				int offset = 0;
				if (clamped >= 0)
					offset = clamped;
				int distance = 208 - offset;
				y += 4;
				drawItemRows(selectedLevel, -1, y,
						(getSlideDirection() < 0 ? 104 - distance
								: 104 + distance));
				y += 32 + 11;
				y += selectedHeight;
			} else if (transitionPhase == 2) {
				y += 4;
				drawItemRows(selectedLevel, selectedStage, y, 104);
				y += 32 + 11;
				y -= fontHeight(0) + 2;
			}
			// The level text appears only once the camera has finished moving, or in phase 2.
			if (transitionPhase == 0 && progress >= 65536
					|| transitionPhase == 2) {
				graphics.setColor(16777215);
				String string;
				if (hasEnoughScore(selectedLevel))
					string = strings[108 + selectedLevel];
				else
					string = replacePlaceholder(
							strings[136], String.valueOf(levelData[selectedLevel * 28
									+ 8]
									- countFlags()),
							1);
				if (transitionPhase == 0 && needsDetail
						&& progress >= 65536) {
					int boxHeight;
					// If the space above the footer is shorter than one line of smallFont, the box
					// is moved up so it keeps at least that height.
					if ((boxHeight = 208 - (y + (fontHeight(1024) + 4))) < smallFont.getHeight()) {
						y -= smallFont.getHeight() - boxHeight;
						boxHeight = smallFont.getHeight();
					}
					layoutTextBox(1024, string, 0, y, 208, boxHeight, 0, 0,
							8, true);
					needsDetail = false;
				} else {
					if (needsDetail)
						layoutStageDetail(y);
					if (transitionPhase == 2) {
						int rowCount = levelData[selectedLevel * 28
								+ 2];
						// In phase 2 the ticker shows a label for the chosen row. Level 0's first
						// two rows are blank, and four-row levels start one label earlier.
						if (selectedLevel == 0) {
							if (selectedStage < 2) {
								string = "";
							} else {
								if (selectedStage == 2)
									string = strings[91];
								if (selectedStage == 3)
									string = strings[92];
								if (selectedStage == 4)
									string = strings[93];
							}
						} else if (rowCount == 4) {
							if (selectedStage == 0)
								string = strings[90];
							if (selectedStage == 1)
								string = strings[91];
							if (selectedStage == 2)
								string = strings[92];
							if (selectedStage == 3)
								string = strings[93];
						} else {
							if (selectedStage == 0)
								string = strings[91];
							if (selectedStage == 1)
								string = strings[92];
							if (selectedStage == 2)
								string = strings[93];
						}
					}
				}
				if (transitionPhase == 0) {
					graphics.setColor(16777215);
					// The help text is clipped to the band stored in boxTop and
					// boxHeight, and the full 208x208 clip is then restored.
					setClipRect(0, boxTop, 208,
							boxHeight);
					drawText(textFontId, textOriginX, textOriginY, topLine);
					setClipRect(0, 0, 208, 208);
					graphics.setColor(9510656);
					boolean canScrollUp = false;
					if (topLine > 0)
						canScrollUp = true;
					boolean canScrollDown = false;
					if (topLine < topLineCount - 1)
						canScrollDown = true;
					drawScrollArrows(canScrollUp, canScrollDown);
				} else {
					int textWidth = measureText(1024, string);
					int textY;
					// Centers the ticker between the content and the footer, but never lower than
					// the footer's top.
					if ((textY = boxTop + y
							+ (208 - (boxTop + y
									+ (fontHeight(1024) + 4))) / 2) > 208 - (fontHeight(1024) + 4))
						textY = 208 - (fontHeight(1024) + 4);
					// Scrolling ticker text
					int textX = 208 - (clockMillis - tickerStartTime >> 4)
							% (textWidth + 208);
					graphics.setColor(4864053);
					drawOutlinedString(0, string, textX, textY,
							36);
				}
			}
			drawSoftKeys(leftKey, 7);
		}
	}

	/**
	 * Applies OK or CANCEL for the given phase. It also resets tickerStartTime, which restarts the
	 * ticker.
	 */
	private static void handleMapChoice(int phase, boolean confirm,
			boolean cancel) {
		tickerStartTime = clockMillis;
		if (confirm) {
			// OK is pressed
			if (phase == 0) {
				// A level without enough score cannot be entered. Entering starts the camera timer
				// and puts the cursor on the first row that is not skipped.
				if (hasEnoughScore(selectedLevel)) {
					transitionPhase = 1;
					mapMoveStartTime = clockMillis;
					selectedStage = rowOffset();
					needsDetail = true;
				}
			} else if (phase == 1) {
				transitionPhase = 2;
				selectedStage = 0;
				if (playerCount > 1
						&& (selectedLevel == 0 || selectedLevel > 7
								&& levelData[selectedLevel
										* 28 + 2] == 4)) {
					int firstRow = 0;
					if (playerCount > 1) {
						int extra = 0;
						if (selectedLevel == 0)
							extra = 1;
						firstRow = extra + 1;
					}
					selectedStage = firstRow;
				}
				setArrows(false, true);
				needsDetail = true;
			} else if (phase == 2) {
				levelId = selectedLevel;
				currentArea = selectedStage;
				// Each row has a 4-bit length in slot 3 of the level record. For selectedStage 2 this
				// reads bits 8 to 11.
				stageMode = levelData[selectedLevel
						* 28 + 3] >> (selectedStage << 2) & 0xF;
				targetValue = -1;
				goalType = -1;
				int goalCode;
				// Each row has three ints starting at slot 13, and the first one chooses the load
				// mode. -2 gives mode 2; a value with the top bit set gives mode 0 and a time in
				// the low 31 bits; any other value is a plain time with mode 1.
				if ((goalCode = levelData[selectedLevel
						* 28 + 13 + selectedStage * 3]) == -2) {
					goalType = 2;
				} else if ((goalCode & 0x80000000) != 0) {
					goalType = 0;
					targetValue = goalCode & 0x7FFFFFFF;
				} else {
					goalType = 1;
					targetValue = goalCode;
				}
				levelPlayerCount = playerCount;
				enterLevelPending = true;
			}
		} else if (cancel) {
			// CANCEL is pressed
			if (phase == 2) {
				transitionPhase = 0;
				selectedStage = 0;
				boolean canMoveLeft = false;
				if (selectedLevel > 0)
					canMoveLeft = true;
				boolean canMoveRight = false;
				if (selectedLevel < 11)
					canMoveRight = true;
				setArrows(canMoveLeft, canMoveRight);
				needsDetail = true;
			} else if (phase != 1) {
				if (phase == 0) {
					soloMapShown = false;
					transitionPhase = 0;
					if (multiplayerMapShown)
						multiplayerMapShown = false;
					else
						needsDetail = true;
				}
			}
		}
	}

	/**
	 * Handles input on the info page. Left and right both toggle selectedCharacter, because the modulo
	 * keeps it at 0 or 1.
	 */
	private static void handleCharacterPageKey(int keys) {
		boolean select = containsValue(keys, 262162);
		boolean back = containsValue(keys, 13);
		boolean up = containsValue(keys, 131072);
		boolean down = containsValue(keys, 131074);
		boolean left = containsValue(keys, 131076);
		boolean right = containsValue(keys, 131078);
		if (up)
			scrollLines(4);
		if (down)
			scrollLines(2);
		if (left || right) {
			selectedCharacter++;
			needsDetail = true;
		}
		selectedCharacter %= 2;
		// Confirming opens the level map that screen 5 draws next.
		if (select) {
			soloMapShown = true;
			needsDetail = true;
			tickerStartTime = clockMillis;
		}
		if (back) {
			exitSubmenu();
		}
	}

	/**
	 * Sends keys to the handler for the screen. All six flags are computed up front from containsValue on
	 * the same key word.
	 */
	private static void handleKeyEvent(int keys, int screen) {
		boolean select = containsValue(keys, 262162);
		boolean back = containsValue(keys, 13);
		boolean up = containsValue(keys, 131072);
		boolean down = containsValue(keys, 131074);
		boolean left = containsValue(keys, 131076);
		boolean right = containsValue(keys, 131078);
		if (screen == 11) {
			handleHelpKey(keys);
			return;
		}
		if (screen == 5 && !soloMapShown) {
			handleCharacterPageKey(keys);
			return;
		}
		// Confirming the last result screen takes three exits, one for each of screens 14, 13 and
		// 12, then calls resetLevelSelection(false) and reopens the level map.
		if (screen == 14 && select) {
			exitSubmenu();
			exitSubmenu();
			exitSubmenu();
			resetLevelSelection(false);
			multiplayerMapShown = true;
			needsDetail = true;
			return;
		}
		if (screen == 12) {
			if (right)
				enterSubmenu(13);
			else if (up && scrollLines(4))
				focusIndex--;
			else if (down && scrollLines(2))
				focusIndex++;
			return;
		}
		if (screen == 13) {
			if (right)
				enterSubmenu(14);
			else if (left)
				exitSubmenu();
			else if (up && scrollLines(4))
				focusIndex--;
			else if (down && scrollLines(2))
				focusIndex++;
			return;
		}
		if (screen == 14) {
			if (left)
				exitSubmenu();
			else if (up && scrollLines(4))
				focusIndex--;
			else if (down && scrollLines(2))
				focusIndex++;
			return;
		}
		if (screen == 6 && !multiplayerMapShown) {
			if (up && hoverRow >= 0) {
				// The cursor wraps between row 0 and the last player row, playerCount + 1.
				if (hoverRow == 0)
					hoverRow = playerCount + 1;
				else
					hoverRow--;
			}
			if (down && hoverRow <= playerCount + 1) {
				if (hoverRow >= playerCount + 1)
					hoverRow = 0;
				else
					hoverRow++;
			}
			if (left && hoverRow == 1 && playerCount > 2)
				playerCount--;
			if (right && hoverRow == 1 && playerCount < 8)
				playerCount++;
			if (left && hoverRow > 1 && playerCharacters[hoverRow
					- 2] > 0)
				playerCharacters[hoverRow - 2]--;
			if (right && hoverRow > 1
					&& playerCharacters[hoverRow - 2] < 9)
				playerCharacters[hoverRow - 2]++;
			// Lowering the player count can leave the cursor beyond the list, so it is pulled back
			// to the last row.
			if (hoverRow > playerCount)
				hoverRow = playerCount + 1;
			if (select && renameRow == -1 && hoverRow > 1) {
				// Marks the slot as being edited while the text entry runs. The name is then saved
				// with setSavedName at 1 + slot, and the mark is cleared.
				renameRow = hoverRow - 2;
				if (renameRow != -1) {
					playerNames[renameRow] = inputText("",
							playerNames[renameRow], 28, 8);
					setSavedName(1 + renameRow, playerNames[renameRow]);
					renameRow = -1;
				}
			}
			if (select && hoverRow == 0) {
				resetLevelSelection(false);
				multiplayerMapShown = true;
				tickerStartTime = clockMillis;
			}
			if (back)
				exitSubmenu();
			return;
		}
		if (screen == 5 || multiplayerMapShown)
			handleMapKey(keys);
	}

	/**
	 * Starts a sideways move between levels. It restarts the camera timer and the ticker, and
	 * passes the direction to setSlideDirection.
	 */
	private static void beginAdjust(int direction) {
		mapMoveStartTime = clockMillis;
		needsDetail = true;
		setSlideStart(clockMillis);
		setSlideDirection(direction);
		tickerStartTime = clockMillis;
	}

	/**
	 * Handles input on the level map. Levels form 4 rows of 3, so selectedLevel = column +
	 * levelRow*3, ranging from 0 to 11.
	 */
	private static void handleMapKey(int keys) {
		boolean select = containsValue(keys, 262162);
		boolean back = containsValue(keys, 13);
		boolean up = containsValue(keys, 131072);
		boolean down = containsValue(keys, 131074);
		boolean left = containsValue(keys, 131076);
		boolean right = containsValue(keys, 131078);
		if (transitionPhase == 0) {
			if (right && column < 2) {
				column++;
				beginAdjust(1);
			} else if (right && levelRow < 3) {
				levelRow++;
				column = 0;
				beginAdjust(1);
			}
			if (left && column > 0) {
				column--;
				beginAdjust(-1);
			} else if (left && levelRow > 0) {
				levelRow--;
				column = 2;
				beginAdjust(-1);
			}
		}
		// previousLevel is always updated, even without a move; the camera blend then stays on one
		// node.
		previousLevel = selectedLevel;
		selectedLevel = column + levelRow * 3;
		boolean canMoveLeft = false;
		if (selectedLevel > 0)
			canMoveLeft = true;
		boolean canMoveRight = false;
		if (selectedLevel < 11)
			canMoveRight = true;
		setArrows(canMoveLeft, canMoveRight);
		levelId = selectedLevel;
		if (transitionPhase == 2) {
			if (right && selectedStage < levelData[selectedLevel * 28
					+ 2] - 1) {
				selectedStage++;
				setSlideStart(clockMillis);
				setSlideDirection(1);
				tickerStartTime = clockMillis;
				needsDetail = true;
			}
			int firstRow = rowOffset();
			// The cursor cannot move onto the leading rows that rowOffset skips.
			if (left && selectedStage > firstRow) {
				selectedStage--;
				setSlideStart(clockMillis);
				setSlideDirection(-1);
				tickerStartTime = clockMillis;
				needsDetail = true;
			}
			boolean canDecrease = false;
			if (selectedStage > firstRow)
				canDecrease = true;
			boolean canIncrease = false;
			if (selectedStage < levelData[selectedLevel * 28
					+ 2] - 1)
				canIncrease = true;
			setArrows(canDecrease, canIncrease);
			currentArea = selectedStage;
		}
		if (up && topLine > 0) {
			scrollLines(4);
		}
		if (down && topLine < topLineCount - 1) {
			scrollLines(2);
		}
		if (select || back) {
			handleMapChoice(transitionPhase, select, back);
		}
		// Level numbers are shown starting from 1, followed by the level's name string.
		hintHeader = ((selectedLevel + 1) + ". " + strings[96
				+ selectedLevel]);
		// The row's 4-bit value from slot 3 selects one of the strings from index 120 on.
		hintInfo = (strings[(120 + ((levelData[selectedLevel
				* 28 + 3]) >> (selectedStage << 2)
				& 0xf))]);
	}

	/**
	 * Lays out the detail box for the chosen row only while needsDetail is set, then clears it.
	 * The box height leaves room for the footer and two bars.
	 */
	private static void layoutStageDetail(int y) {
		if (needsDetail) {
			String pattern = strings[128];
			String string;
			// Level 0's first two rows use fixed strings; every other row fills the record text
			// into string 128.
			if (selectedLevel == 0 && selectedStage == 0)
				string = strings[126];
			else if (selectedLevel == 0 && selectedStage == 1)
				string = strings[127];
			else {
				string = replacePlaceholder(pattern,
						formatRecordText(selectedLevel, selectedStage),
						1);
			}
			layoutTextBox(0, string, 0, y, 208,
					208 - (y + (fontHeight(1024) + 4)
							+ menuItemHeight() * 2),
					0, 0, 8, true);
			needsDetail = false;
		}
	}

/*
 * Keeps the game's shared state in static fields and provides routines that draw menu and result
 * screens, build the text for score and ranking lists, set up a new game, and run a charge meter
 * and per-player scoring chains. Scoring works on the AnimDef at playerIndex. addSample and
 * setPending fill an eight-slot history, updateChain adds held values and charge each tick,
 * and finishChain or cancelChain close the chain. charge is read as whole levels of 1024 up
 * to 5120, and updateMultiplier derives the chain multiplier from it. resetActor and the other
 * actor routines act on whichever actor currentIndex names, so callers set currentIndex first.
 */
    /**
     * Scoring state for one player: an eight-slot history of chain values, the running total, the
     * multiplier taken from charge, and a ring of popups for drawChainScore.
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
         * Amount added to the current history slot on each updateChain call while the actor's
         * animation equals pendingKey; 0 when no held value is running.
         */
        public int pending;
        public int pendingKey;
        /**
         * stageTime time of the latest chain activity, or -1 when no chain is open.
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
     * Per-actor movement and status; positions use 1024 per map unit, as resetActor's startX *
     * 1024 shows.
     */
    static final class Actor
    {
        public int prevVelX;
        public int prevVelY;
        public int gravityX;
        public int gravityY;
        public boolean anchorPinned;
        public int stepOffsetX;
        public int stepOffsetY;
        public int anchorX;
        public int anchorY;
        public int anchorSpeedX;
        public int anchorSpeedY;
        public int posX;
        public int posY;
        public int drawAnchorX;
        public int drawAnchorY;
        public int interpX;
        public int interpY;
        public int velX;
        public int velY;
        public int deltaX;
        public int deltaY;
        public int localDeltaX;
        public int localDeltaY;
        public int subFrame;
        public boolean facingRight;
        public boolean useAnchor;
        public int flags;
        public int groundSpeed;
        public boolean autoTurn;
        public int contactSlot;
        public int actionId;
        public int actionStartY;
        public int motionType;
        public int motionSpeedX;
        public int motionSpeedY;
        public int motionMark;
        public int motionDuration;
        public int motionElapsed;
        public int motionTarget;
        public int motionStep;
        public int motionStart;
        public int power;
        public int maxPower;
        public int stepCount;
        public int jumpPower;
        public int bouncePower;
        public int score;
    }

    /**
     * Each actor owns three of these at actorParts[3*i], [3*i+1] and [3*i+2].
     */
    static final class HitInfo
    {
        public boolean active;
        public boolean fromAnchor;
        public int x;
        public int y;
        public int nudgeX;
        public int nudgeY;
        public int normalX;
        public int normalY;
        public int tile;
        public int tileCol;
        public int tileRow;
        public int distanceSq;
        public int kind;
    }

    private static void drawMenuBackground()
    {
        // Screen id 11 gets no background at all.
        if (menuStack[menuDepth] == 11) return;

        int barH;

        // A dialog opened over a menu gets only a plain fill, with no frames, band or header.
        if (inDialog && onIntroPage)
        {
            graphics.setColor(16728334);
            graphics.fillRect(0, 0, 208, 208);
            return;
        }

        if (menuStack[menuDepth] == 0 || menuStack[menuDepth] == 2) graphics.setColor(16728334);
        else graphics.setColor(12102307);

        graphics.fillRect(0, 0, 208, 208);

        if (inLevel || !levelStarted)
        {
            if (menuStack[menuDepth] == 0) drawFrame(140, 208, 208, 40, 0);
            else if (menuStack[menuDepth] < 12 || menuStack[menuDepth] > 14) drawFrame(139, 208, 208, 40, 0);
        }

        // The band starts one pixel above selectedRowY and is fontHeight(1024)+2 high, since selectedRowY +
        // barH - selectedRowY reduces to barH; dialogs and screens 3, 8, 9 and 10 skip it.
        if (!inDialog && menuStack[menuDepth] != 8 && menuStack[menuDepth] != 9 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 3)
        {
            graphics.setColor(2758677);
            barH = fontHeight(1024);
            graphics.fillRect(0, selectedRowY - 1, 208, (selectedRowY + barH - selectedRowY) + 2);
        }

        if (menuStack[menuDepth] == 0)
        {
            drawFrame(141, 0, 0, 20, 1);
            drawFrame(142, 0, 96, 20, 1);
            drawFrame(143, 34, 0, 20, 0);
        }

        // Screen 0 shows the frames drawn above in place of header text.
        if (menuStack[menuDepth] != 0) drawTitleBar(strings[menuTitleId]);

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
        int barH = drawTitleBar(strings[151]);
        // Arrows mark pages on either side: screen 12 shows only the right arrow and screen 14
        // only the left.
        showLeftArrow = screen > 12;
        showRightArrow = screen < 14;
        drawMenuItem(barH, title, false, true, true);
        setClipRect(0, menuItemHeight() * 2, 208, 208 - (menuItemHeight() * 2 + (fontHeight(1024) + 4)));

        for (int row = 0, baseY = 0; row < frameSpansLength / 3; row++)
        {
            graphics.setColor((row & 1) == 0 ? 9667196 : 12102307);

            // Shifts every row by the focused row's y, so the focused row is drawn at the top of
            // the clip area; for example, with row 2 focused at y 40, row 2 lands at
            // menuItemHeight()*2.
            baseY = frameSpans[row * 3 + 1] + menuItemHeight() * 2 - frameSpans[focusIndex * 3 + 1];
            graphics.fillRect(0, baseY, 208, frameSpans[row * 3 + 2]);

            // A one-pixel white divider is drawn above every even row except the first, and never
            // on screen 14.
            if (screen != 14 && (row > 0) && (row & 1) == 0)
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, baseY, 208, 1);
            }
        }

        drawText(textFontId, textOriginX, textOriginY, topLine);
        setClipRect(0, 0, 208, 208);
        drawScrollArrows(topLine > 0, topLine < topLineCount - 1);

        // Only the last page shows soft key 28.
        drawSoftKeys(screen == 14 ? 28 : -1, -1);
    }

    /**
     * Builds the list text for a result page and lays it out below the header; screens 12 and 13
     * list entries in timeRanking or scoreRanking order, and screen 14 lists them as a ranking.
     */
    private static void layoutResultList(int screen)
    {
        String result = "";

        if (screen < 14)
        {
            for (int i = 0; i < levelPlayerCount; i++)
            {
                int entry = timeRanking[i];

                if (screen == 13)
                {
                    entry = scoreRanking[i];
                }

                // Fills placeholders 1 to 5 of the row template with the position, name, bonus,
                // value and level number; a value of 0 shows strings[157], screen 12 formats it as
                // a time and screen 13 shows the entry's total instead.
                result += replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(strings[155], i + 1 + "", 1), playerNames[entry], 2), positionPoints(i, playerResults[entry * 6 + 5]) + "", 3), playerResults[entry * 6 + 5] == 0 ? strings[157] : screen == 12 ? formatTime(playerResults[entry * 6 + 5], false) : scoreStates[entry].total + "", 4), (playerCharacters[entry] + 2) + "", 5);
            }

        } else
        {
            // In the ranking, each entry's score is the sum of positionPoints at both of its
            // positions given by findIndex.
            int[] order = computeOrder();
            int rank = 0;
            int step = 1;
            int prevScore = 1000;

            for (int k = 0; k < levelPlayerCount; k++)
            {
                int entry = order[k];
                int points = positionPoints(findIndex(entry, true), playerResults[entry * 6 + 5]) + positionPoints(findIndex(entry, false), playerResults[entry * 6 + 5]);

                // Equal scores share a rank
                if (points < prevScore)
                {
                    rank += step;
                    step = 1;
                } else
                    step++;

                result += replacePlaceholder(replacePlaceholder(replacePlaceholder(replacePlaceholder(strings[156], rank + "", 1), playerNames[entry], 2), points + "", 3), (playerCharacters[entry] + 2) + "", 4);

                prevScore = points;
            }
        }
        // Resets the focus so the new text starts at its first row.
        focusIndex = 0;
        layoutTextBox(0, result, 0, menuItemHeight() * 2, 208, 208 - (menuItemHeight() * 2 + (fontHeight(1024) + 4)), 1, 1, 8, true);
    }

    /**
     * Loads data blocks, labels, slots and sounds first, because the level tables and names below
     * are read from them, and calls resetLevelSelection(true) last, once every table is in place.
     */
    private static void initGame()
    {
        loadTable(0, 26437);
        loadLabels();
        initSlots();
        loadSound(1);

        levelData = readIntBlock(2, 16906, 1344, null);

        loadAccessionRecords();

        stopPlayer();
        playSoundEffect(1, 0, 0);

        playerCount = 0;
        isGameWon = false;
        creditsShown = false;
        creditsPending = false;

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

        playerCharacters = new int[8];

        for (int i = 0; i < 8; i++)
        {
            playerCharacters[i] = i;
        }

        playerNames = new String[8];
        for (int i = 0; i < 8; i++)
        {
            playerNames[i] = getSavedName(1 + i);
        }

        levelNodes = new int[24];
        // Places 12 map nodes 96 apart in x; y alternates between 0 and 48 every three nodes, plus
        // a jitter of (hash>>1)%16. For example, node 4 gets x 384 and y 48 plus its jitter.
        for (int i = 0; i < 12; i++)
        {
            int jitter = hash(i * 431);

            levelNodes[i * 2] = i * 96;
            levelNodes[i * 2 + 1] = (i / 3 % 2) * 48 + (jitter >> 1) % 16;
        }

        animStart = 0;

        resetLevelSelection(true);
    }

    /**
     * Clears the charge bar timer, which stops any slide or shake that is running.
     */
    private static void resetShakeOffset()
    {
        chargeBarTimer = 0;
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
            chargeBarTimer = 400;
        }

        charge += amount;
        if (charge > 5120)
        {
            charge = 5120;
        }
        updateMultiplier();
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
            chargeBarTimer = -400;
        }

        charge -= 2048;
        if (charge < 0)
        {
            charge = 0;
        }
        updateMultiplier();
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

        // While spending, the bar shakes vertically by a jitter from hash(clockMillis >> 6); while
        // gaining, it slides sideways by a table value at index chargeBarTimer*256/400, which moves from
        // 256 down to 0 as the timer runs out.
        if (chargeBarTimer < 0)
        {
            y = 19 + hash(clockMillis >> 6) % 8;
        } else
        {
            pulse = sineTable[chargeBarTimer * 256 / 400 & 0x1FF] * (4 + width + (width >> 2)) >> 10;
            x += pulse;
        }

        // At full charge the bar is drawn full, and its colour moves between the first and last
        // palette colours in step with clockMillis.
        if (level > 4)
        {
            fraction = 1023;
            graphics.setColor(blendColors(colors[0], colors[4], absValue(sineTable[clockMillis >> 2 & 0x1FF]) >> 2));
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

        // Moves the timer toward zero by the frame's frameDelta and stops it at zero from either
        // side.
        if (chargeBarTimer < 0)
        {
            chargeBarTimer += frameDelta;
            if (chargeBarTimer > 0)
            {
                chargeBarTimer = 0;
            }
        } else
        {
            chargeBarTimer -= frameDelta;
            if (chargeBarTimer < 0)
            {
                chargeBarTimer = 0;
            }
        }
    }

    /**
     * Creates the eight scoring records on the first call only, then resets them on every call, so
     * calling it again clears scores without allocating new records.
     */
    private static void initScoreChains()
    {
        if (scoreStates == null)
        {
            scoreStates = new AnimDef[8];
            for (int i = 0; i < 8; i++)
                scoreStates[i] = new AnimDef();

            for (int i = 0; i < 8; i++)
            {
                scoreStates[i].history = new int[8];
                if (scoreStates[i].eventLog == null)
                {
                    scoreStates[i].eventLog = new int[16];
                    for (int k = 0; k < 16; k++)
                    {
                        scoreStates[i].eventLog[k] = 0;
                    }
                }
                scoreStates[i].eventCount = 0;
            }
        }
        resetScoreChains();
    }

    /**
     * Clears every player's history, totals and popups; the multiplier and weight restart at 1 and
     * lastTime at -1, which marks no open chain.
     */
    private static void resetScoreChains()
    {
        for (int i = 0; i < 8; i++)
        {
            for (int k = 0; k < scoreStates[i].history.length; k++)
            {
                scoreStates[i].history[k] = 0;
            }
            scoreStates[i].total = 0;
            scoreStates[i].multiplier = 1;
            scoreStates[i].count = 0;
            scoreStates[i].pending = 0;
            scoreStates[i].lastTime = -1;
            scoreStates[i].weight = 1;
            scoreStates[i].roundGain = 0;
            scoreStates[i].pendingCharge = 0;

            if (scoreStates[i].eventLog != null)
            {
                for (int k = 0; k < 16; k++)
                {
                    scoreStates[i].eventLog[k] = 0;
                }
            }
        }
    }

    /**
     * Queues a popup for the current player in a ring of eight. For example, eventCount 9 writes
     * slot 2. Each popup expires 3000 ms after stageTime, and zero values are never queued.
     */
    private static void queueScorePopup(int value)
    {
        if (value == 0)
        {
            return;
        }

        int slot = (scoreStates[playerIndex].eventCount % 8) << 1;
        scoreStates[playerIndex].eventLog[slot] = stageTime + 3000;
        scoreStates[playerIndex].eventLog[slot + 1] = value;
        scoreStates[playerIndex].eventCount++;
    }

    private static void resetPlayerScore()
    {
        scoreStates[playerIndex].total = 0;
        scoreStates[playerIndex].multiplier = 1;
        scoreStates[playerIndex].count = 0;
        scoreStates[playerIndex].pending = 0;
        scoreStates[playerIndex].lastTime = -1;
        scoreStates[playerIndex].weight = 1;
        scoreStates[playerIndex].pendingCharge = 0;
    }

    private static void resetChainWeight()
    {
        scoreStates[playerIndex].weight = 1;
    }

    /**
     * Before storing, shows a popup for the value just finished: the held slot if a pending value
     * is running, otherwise the last filled slot. It then closes the held slot so the new sample
     * gets a fresh one.
     */
    private static void addSample(int sample, boolean advance)
    {
        if (scoreStates[playerIndex].pending != 0)
        {
            queueScorePopup(scoreStates[playerIndex].history[scoreStates[playerIndex].count]);
        } else if (scoreStates[playerIndex].count > 0)
        {
            queueScorePopup(scoreStates[playerIndex].history[scoreStates[playerIndex].count - 1]);
        }

        if (scoreStates[playerIndex].pending != 0)
        {
            advanceRing();
        }

        scoreStates[playerIndex].lastTime = stageTime;
        // Stores the sample times the current weight, and restarts lastTime so the 2000 ms idle
        // timeout counts from now.
        scoreStates[playerIndex].history[scoreStates[playerIndex].count++] = sample * scoreStates[playerIndex].weight;

        // When the ring fills, the newest value moves to slot 0 and writing goes on from slot 1,
        // so the last value stays readable at count-1.
        if (scoreStates[playerIndex].count == 8)
        {
            scoreStates[playerIndex].count = 1;
            scoreStates[playerIndex].history[0] = scoreStates[playerIndex].history[7];
            for (int i = 1; i < 8; i++)
            {
                scoreStates[playerIndex].history[i] = 0;
            }
        }

        if (advance)
        {
            scoreStates[playerIndex].weight++;
        }

        // pendingCharge gathers raw, unweighted samples; updateChain turns them into charge
        // once no pending value is running.
        scoreStates[playerIndex].pendingCharge += sample;
    }

    /**
     * Starts or stops a held value tied to animation key; a popup for the last slot is shown only
     * when a new positive run begins.
     */
    private static void setPending(int delta, int key)
    {
        if (scoreStates[playerIndex].count > 0 && scoreStates[playerIndex].pending == 0 && delta > 0)
        {
            queueScorePopup(scoreStates[playerIndex].history[scoreStates[playerIndex].count - 1]);
        }
        scoreStates[playerIndex].pending = delta;
        scoreStates[playerIndex].pendingKey = key;
    }

    /**
     * Closes the current slot and clears the pending value, using the same wrap to slot 1 as
     * addSample.
     */
    private static void advanceRing()
    {
        scoreStates[playerIndex].lastTime = stageTime;
        scoreStates[playerIndex].count++;

        scoreStates[playerIndex].pending = 0;

        if (scoreStates[playerIndex].count == 8)
        {
            scoreStates[playerIndex].count = 1;
            scoreStates[playerIndex].history[0] = scoreStates[playerIndex].history[7];
            for (int i = 1; i < 8; i++)
            {
                scoreStates[playerIndex].history[i] = 0;
            }
        }
    }

    /**
     * Multiplier by charge level: level 0 gives 1, level 1 gives 2, then (level) << 1, so level 2
     * gives 4 and level 5 gives 10; here - binds tighter than <<.
     */
    private static void updateMultiplier()
    {
        scoreStates[playerIndex].multiplier = (charge >> 10) + 1;
        if (scoreStates[playerIndex].multiplier > 2)
        {
            scoreStates[playerIndex].multiplier = scoreStates[playerIndex].multiplier - 1 << 1;
        }
    }

    /**
     * Ends a chain normally: closes the current slot, clears the history and returns to idle with
     * weight 1; values were already added to total while the chain ran.
     */
    private static void finishChain()
    {
        advanceRing();
        scoreStates[playerIndex].roundGain = 0;

        for (int i = 0; i < scoreStates[playerIndex].count; i++)
        {
            scoreStates[playerIndex].history[i] = 0;
        }

        scoreStates[playerIndex].total += scoreStates[playerIndex].roundGain;
        scoreStates[playerIndex].count = 0;
        scoreStates[playerIndex].pending = 0;
        scoreStates[playerIndex].lastTime = -1;
        scoreStates[playerIndex].pendingCharge = 0;

        resetChainWeight();
    }

    /**
     * Ends a chain with a loss: roundGain becomes minus the sum of the slots, the held one included,
     * times the multiplier.
     * For example, slots 10 and 20 with multiplier 2 give -60. It then clears the chain and spends
     * two levels of charge.
     */
    private static void cancelChain()
    {
        scoreStates[playerIndex].roundGain = 0;

        for (int i = 0; i <= scoreStates[playerIndex].count; i++)
        {
            scoreStates[playerIndex].roundGain -= scoreStates[playerIndex].history[i] * scoreStates[playerIndex].multiplier;
            scoreStates[playerIndex].history[i] = 0;
        }

        scoreStates[playerIndex].count = 0;
        scoreStates[playerIndex].pending = 0;
        scoreStates[playerIndex].lastTime = -1;
        scoreStates[playerIndex].pendingCharge = 0;
        resetChainWeight();
        consumeCharge();
    }

    /**
     * Runs once per tick for the current player and actor.
     */
    private static void updateChain()
    {
        if (scoreStates[playerIndex].pending > 0)
        {
            // The held value stops as soon as the actor's animation differs from pendingKey.
            if (stateRows[currentIndex] != scoreStates[playerIndex].pendingKey)
            {
                advanceRing();
            } else if (stateTable[stateRows[currentIndex] * 14 + 12] != 5 || actors[currentIndex].velY < 0)
            {
                scoreStates[playerIndex].history[scoreStates[playerIndex].count] += scoreStates[playerIndex].pending;
                scoreStates[playerIndex].total += scoreStates[playerIndex].pending * scoreStates[playerIndex].multiplier;

                if (scoreStates[playerIndex].lastTime == -1)
                {
                    scoreStates[playerIndex].lastTime = stageTime;
                }
            }
        } else if (scoreStates[playerIndex].pendingCharge > 0)
        {
            // Turns pending charge into meter charge at double rate: 2048 >> 10 is 2, so 300 adds
            // 600. The amount also goes into total at the current multiplier.
            addCharge(scoreStates[playerIndex].pendingCharge * 2048 >> 10);
            scoreStates[playerIndex].total += scoreStates[playerIndex].pendingCharge * scoreStates[playerIndex].multiplier;
            scoreStates[playerIndex].pendingCharge = 0;
        }

        // A chain closes after 2000 ms without activity, but only while no held value is running.
        if (scoreStates[playerIndex].lastTime != -1 && (stageTime - scoreStates[playerIndex].lastTime) >= 2000 && scoreStates[playerIndex].pending == 0)
        {
            finishChain();
        }
    }

    /**
     * Draws the player's total at the top right, any popups in flight, and the chain value that is
     * still growing.
     */
    private static void drawChainScore(int index)
    {
        drawHudText(scoreStates[index].total + "", 204, 4, 24);

        for (int k = 0; k < 8; k++)
        {
            int t, y;
            // t is the popup's remaining time. y starts at 52 when the popup is new and rises by
            // (3000 - t) * 624 >> 13; it is drawn only while below y 19, which lasts about 433 ms
            // after it was recorded.
            if ((t = scoreStates[index].eventLog[k << 1] - stageTime) > 0 && (y = 52 - ((3000 - t) * 208 * 3 >> 13)) > 19)
            {
                drawHudText(scoreStates[index].eventLog[(k << 1) + 1] + "", 104, y, 17);
            }
        }

        // The live value is the held slot while a pending value runs, otherwise the last filled
        // slot.
        if (scoreStates[index].lastTime != -1 && (scoreStates[index].count > 0 || scoreStates[index].pending > 0))
        {
            int value = scoreStates[index].history[scoreStates[index].count];
            if (scoreStates[index].pending == 0)
            {
                value = scoreStates[index].history[scoreStates[index].count - 1];
            }

            int valueY;
            // The value rises from y 67 at about 0.2 pixels per ms and stops at 52, which it
            // reaches after about 74 ms.
            if ((valueY = 67 - ((stageTime - scoreStates[index].lastTime) * 208 >> 10)) < 52)
            {
                valueY = 52;
            }

            drawHudText(value + "", 104, valueY, 17);
        }
    }

    /**
     * Reads the sprite and animation tables from fixed offsets in the data block, then creates ten
     * actors with three parts each.
     */
    private static void createActors()
    {
        speedAccelScale = readIntBlock(1, 10674, 48, null);
        shapeOffsets = readIntBlock(1, 10722, 256, null);
        shapeData = readIntBlock(1, 10978, 968, null);
        surfaceSlope = readIntBlock(1, 11946, 72, null);
        surfaceClass = readIntBlock(1, 12018, 72, null);
        surfaceDrag = readIntBlock(1, 12090, 16, null);
        surfaceSpeedCap = readIntBlock(1, 12106, 32, null);
        tileFlags = readIntBlock(1, 12138, 108, null);

        actors = new Actor[10];
        actorParts = new HitInfo[30];

        for (int i = 0; i < 10; i++)
        {
            actors[i] = new Actor();
            actorParts[i * 3] = new HitInfo();
            actorParts[i * 3 + 1] = new HitInfo();
            actorParts[i * 3 + 2] = new HitInfo();
            // resetActor works through currentIndex, so it must be set before each call; after
            // the loop it is left at 9.
            currentIndex = i;
            resetActor();
        }

        // Allocated once here and never filled by resetActor.
        probeHit = new HitInfo();
    }

    /**
     * Resets every actor; currentIndex is left at 9 afterwards.
     */
    private static void resetAllActors()
    {
        for (int i = 0; i < 10; i++)
        {
            currentIndex = i;
            resetActor();
        }
    }

    /**
     * Puts the actor at currentIndex back to its start state at (startX, startY + 1) in map
     * units; only part 0 keeps fromAnchor set.
     */
    private static void resetActor()
    {
        actors[currentIndex].prevVelY = 0;

        actorParts[3 * currentIndex + 2].active = false;
        actorParts[3 * currentIndex + 2].fromAnchor = false;
        actorParts[3 * currentIndex + 2].kind = 0;

        actorParts[3 * currentIndex + 1].active = false;
        actorParts[3 * currentIndex + 1].fromAnchor = false;
        actorParts[3 * currentIndex + 1].kind = 0;

        actorParts[3 * currentIndex].active = false;
        actorParts[3 * currentIndex].fromAnchor = true;
        actorParts[3 * currentIndex].kind = 0;

        actors[currentIndex].prevVelX = 0;
        actors[currentIndex].gravityX = 0;
        actors[currentIndex].gravityY = 8800;
        actors[currentIndex].anchorPinned = false;
        actors[currentIndex].stepOffsetX = 0;
        actors[currentIndex].stepOffsetY = 0;
        actors[currentIndex].anchorX = 0;
        actors[currentIndex].anchorY = -1536;
        actors[currentIndex].posX = startX * 1024;

        actors[currentIndex].posY = (startY << 10) + 1024;

        actors[currentIndex].interpX = actors[currentIndex].posX;
        actors[currentIndex].interpY = actors[currentIndex].posY;
        actors[currentIndex].drawAnchorX = actors[currentIndex].anchorX;
        actors[currentIndex].drawAnchorY = actors[currentIndex].anchorY;

        actors[currentIndex].anchorSpeedX = 0;
        actors[currentIndex].anchorSpeedY = 0;
        actors[currentIndex].velX = 0;
        actors[currentIndex].velY = 0;
        actors[currentIndex].deltaX = 0;
        actors[currentIndex].deltaY = 0;
        actors[currentIndex].localDeltaX = 0;
        actors[currentIndex].localDeltaY = 0;

        // The actor faces right when its start x lies in the left half of the map (posX below
        // mapWidth * 512), and always on level 2 in game mode 3.
        if (actors[currentIndex].posX < (mapWidth << 9) || (levelId == 2 && gameMode == BONUS_GAME))
            actors[currentIndex].facingRight = true;
        else
            actors[currentIndex].facingRight = false;

        actors[currentIndex].useAnchor = false;
        actors[currentIndex].flags = 0;
        actors[currentIndex].contactSlot = 0;
        actors[currentIndex].actionStartY = 0;
        actors[currentIndex].motionType = 0;
        actors[currentIndex].motionSpeedX = 0;
        actors[currentIndex].motionSpeedY = 0;
        actors[currentIndex].motionMark = 0;
        actors[currentIndex].motionDuration = 0;
        actors[currentIndex].motionElapsed = 0;
        actors[currentIndex].motionTarget = 0;
        actors[currentIndex].motionStep = 0;
        actors[currentIndex].motionStart = 0;
        actors[currentIndex].power = 0;
        actors[currentIndex].maxPower = 0;
        actors[currentIndex].stepCount = 0;
        // jumpPower and bouncePower start at 65536, which is 1 << 16.
        actors[currentIndex].jumpPower = 65536;
        actors[currentIndex].bouncePower = 65536;
        actors[currentIndex].autoTurn = false;
        actors[currentIndex].score = 0;

        actors[currentIndex].actionId = 0;
        actors[currentIndex].groundSpeed = 0;
        actors[currentIndex].subFrame = 0;
    }

/*
 * Advances one actor through a single physics and animation step and switches its actions, for a
 * game built on GameCanvas. Positions are fixed point, 1024 units per tile, so `>> 10` gives a
 * tile index. updateActor works on `actors[currentIndex]` and its three contact parts
 * `actorParts[3*currentIndex .. 3*currentIndex+2]`. It first resolves any contact, then loops over
 * animation transitions, which call setActorState, setActorMotion and applyActionEffects. All
 * state lives in static fields, so `currentIndex` must be set and the arrays loaded before any
 * update.
 */
	/**
	 * Release the actor and level data arrays.
	 */
	private static void releaseArrays() {
		// Only entries 0 to 9 are cleared before each array is dropped; after this call
		// updateActor cannot run until the arrays are assigned again.
		for (int i = 0; i < 10; i++)
			actors[i] = null;
		actors = null;

		for (int i = 0; i < 10; i++)
			actorParts[i] = null;
		actorParts = null;
		probeHit = null;

		speedAccelScale = null;
		shapeOffsets = null;
		shapeData = null;
		surfaceSlope = null;
		surfaceClass = null;
		surfaceDrag = null;
		surfaceSpeedCap = null;
		tileFlags = null;
	}

	/**
	 * Update the current actor for the given time delta. Returns the delta, or 1
	 * when the delta is 0.
	 */
	private static int updateActor(int dt) {
		boolean applyGravity = false;
		boolean moveFreely = false;

		boolean commitStep = false;
		// inputMask is OR-ed into the flags on every call, before anything else happens.
		actors[currentIndex].flags |= inputMask;
		// Velocities as they stood at the start of the step are kept in prevVelX and prevVelY.
		actors[currentIndex].prevVelX = actors[currentIndex].velX;
		actors[currentIndex].prevVelY = actors[currentIndex].velY;
		// Time builds up in subFrame until a full 30-unit tick is due. For example, subFrame 20
		// plus dt 15 gives 35, so ticks is 30, subFrame keeps 5 and the step is a full one.
		actors[currentIndex].subFrame += dt;
		int ticks;
		if (actors[currentIndex].subFrame >= 30) {
			ticks = 30;
			actors[currentIndex].subFrame -= 30;
			commitStep = true;
		} else {
			// Otherwise ticks is the partial amount; it is used only to interpolate draw positions
			// further down.
			ticks = actors[currentIndex].subFrame;
		}
		updateSensors(actors[currentIndex], ticks);

		// Store previous position before update
		int prevTx = actors[currentIndex].posX;
		int prevTy = actors[currentIndex].posY;

		if (actorParts[3 * currentIndex].active || actorParts[3 * currentIndex + 1].active
				|| actorParts[3 * currentIndex + 2].active) {
			boolean redirectVelocity = true;

			// Check slope halves first
			if (actorParts[3 * currentIndex].active && (!actorParts[3 * currentIndex + 2].active
					|| actorParts[3 * currentIndex].distanceSq < actorParts[3 * currentIndex + 2].distanceSq
					|| !actors[currentIndex].useAnchor
							&& actorParts[3 * currentIndex].distanceSq == actorParts[3 * currentIndex + 2].distanceSq)) {
				// A contact of kind 0 carries no surface, so the actor moves freely and its
				// velocity is not redirected.
				if (actorParts[3 * currentIndex].kind != 0) {
					// Kinds 15 and 16 only snap the actor to the part's corner minus its anchor;
					// its velocity is left as it was.
					if (actorParts[3 * currentIndex].kind == 15 || actorParts[3 * currentIndex].kind == 16) {
						actors[currentIndex].posX = actorParts[3 * currentIndex].x + actorParts[3 * currentIndex].nudgeX
								- actors[currentIndex].anchorX;
						actors[currentIndex].posY = actorParts[3 * currentIndex].y + actorParts[3 * currentIndex].nudgeY
								- actors[currentIndex].anchorY;
						redirectVelocity = false;
					} else {
						actors[currentIndex].contactSlot = 0;
						actors[currentIndex].posX = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].x
								+ actorParts[3 * currentIndex + actors[currentIndex].contactSlot].nudgeX
								- actors[currentIndex].anchorX;
						actors[currentIndex].posY = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].y
								+ actorParts[3 * currentIndex + actors[currentIndex].contactSlot].nudgeY
								- actors[currentIndex].anchorY;

						// Clearing part 2's kind keeps the other side from being used as the
						// surface later in this step.
						actorParts[3 * currentIndex + 2].kind = 0;
					}
				} else {

					moveFreely = true;
					redirectVelocity = false;
				}
			} else if (actorParts[3 * currentIndex + 2].active && (hasFooting(actors[currentIndex])
					&& (!actorParts[3 * currentIndex + 1].active
							|| actorParts[3 * currentIndex + 2].distanceSq < actorParts[3 * currentIndex + 1].distanceSq)
					|| !hasFooting(actors[currentIndex]))) {
				if (actorParts[3 * currentIndex + 2].kind != 0) {
					actors[currentIndex].contactSlot = 2;
					// Unlike slot 0, the snap here does not subtract the anchor.
					actors[currentIndex].posX = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].x
							+ actorParts[3 * currentIndex + actors[currentIndex].contactSlot].nudgeX;
					actors[currentIndex].posY = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].y
							+ actorParts[3 * currentIndex + actors[currentIndex].contactSlot].nudgeY;

					actorParts[3 * currentIndex].kind = 0;
				} else {

					moveFreely = true;
					redirectVelocity = false;
				}
			} else {
				// The middle part is the fallback; it subtracts half the anchor and clears both
				// side kinds.
				actors[currentIndex].contactSlot = 1;
				actors[currentIndex].posX = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].x
						+ actorParts[3 * currentIndex + actors[currentIndex].contactSlot].nudgeX
						- (actors[currentIndex].anchorX / 2);
				actors[currentIndex].posY = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].y
						+ actorParts[3 * currentIndex + actors[currentIndex].contactSlot].nudgeY
						- (actors[currentIndex].anchorY / 2);

				actorParts[3 * currentIndex].kind = 0;
				actorParts[3 * currentIndex + 2].kind = 0;
			}
			if (redirectVelocity) {
				if (actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 17
						|| actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 14
						|| actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 9
						|| actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 8
						|| actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 12
						|| actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 11) {
					// Projects velocity onto the surface tangent (-normalY, normalX) at scale 1024. For
					// normal (0,-1024) and velocity (2000,500): dot = 2000·1024/1024 = 2000, which
					// gives velocity (2000,0), so the normal component is removed.
					int dot = actors[currentIndex].velX * -actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY
							+ actors[currentIndex].velY * actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX;
					dot /= 1024;
					actors[currentIndex].velX = -dot * actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY
							/ 1024;
					actors[currentIndex].velY = dot * actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX
							/ 1024;
					actors[currentIndex].groundSpeed = -actors[currentIndex].groundSpeed;
				} else {
					// For other kinds, groundSpeed is used as the speed along the tangent.
					actors[currentIndex].velX = actors[currentIndex].groundSpeed
							* -actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY / 1024;
					actors[currentIndex].velY = actors[currentIndex].groundSpeed
							* actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX / 1024;
				}
			}
			commitStep = true;
		} else {
			// No contact this step: follow the surface slope when newly on ground
			if (commitStep && !actors[currentIndex].anchorPinned && hasFooting(actors[currentIndex])) {
				// surfaceSlope gives a slope scaled by 1024. With slope 512, a point 2048 units past
				// edgeX sits 1024 below edgeY.
				int slope = surfaceSlope[actors[currentIndex].useAnchor ? actorParts[3 * currentIndex].kind
						: actorParts[3 * currentIndex + 2].kind];
				int edgeX = actors[currentIndex].useAnchor
						? actorParts[3 * currentIndex].x + actorParts[3 * currentIndex].nudgeX
								- actors[currentIndex].anchorX - actors[currentIndex].anchorSpeedX
						: actorParts[3 * currentIndex + 2].x + actorParts[3 * currentIndex + 2].nudgeX;
				int edgeY = actors[currentIndex].useAnchor
						? actorParts[3 * currentIndex].y + actorParts[3 * currentIndex].nudgeY
								- actors[currentIndex].anchorY - actors[currentIndex].anchorSpeedY
						: actorParts[3 * currentIndex + 2].y + actorParts[3 * currentIndex + 2].nudgeY;
				// These kinds move the actor vertically and pin x to the edge; all others move it
				// horizontally and place y on the slope line.
				if (actors[currentIndex].useAnchor
						&& (actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 11
								|| actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind == 12
								|| actorParts[3 * currentIndex].kind == 8 || actorParts[3 * currentIndex].kind == 9)) {
					actors[currentIndex].posY += actors[currentIndex].stepOffsetY
							+ actors[currentIndex].velY * ticks / 1024;
					actors[currentIndex].posX = edgeX;
				} else {
					actors[currentIndex].posX += actors[currentIndex].stepOffsetX
							+ actors[currentIndex].velX * ticks / 1024;
					actors[currentIndex].posY = slope * (actors[currentIndex].posX - edgeX) / 1024 + edgeY;
				}
				actors[currentIndex].anchorX += actors[currentIndex].anchorSpeedX;
				actors[currentIndex].anchorY += actors[currentIndex].anchorSpeedY;
				actors[currentIndex].contactSlot = actors[currentIndex].useAnchor ? 0 : 2;
			} else if (commitStep) {
				moveFreely = true;
			}
		}
		if (moveFreely) {
			// Integrates one tick: velX 1024 over 30 ticks moves x by 30 units.
			actors[currentIndex].posX += actors[currentIndex].stepOffsetX + actors[currentIndex].velX * ticks / 1024;
			actors[currentIndex].posY += actors[currentIndex].stepOffsetY + actors[currentIndex].velY * ticks / 1024;
			actors[currentIndex].anchorX += actors[currentIndex].anchorSpeedX;
			actors[currentIndex].anchorY += actors[currentIndex].anchorSpeedY;
		}
		if (commitStep) {
			if (actors[currentIndex].anchorPinned) {
				// Subtracting the world movement from the anchor keeps posX + anchorX fixed for
				// anchorPinned actors.
				actors[currentIndex].anchorX -= actors[currentIndex].posX - prevTx;
				actors[currentIndex].anchorY -= actors[currentIndex].posY - prevTy;
			}
			// Offsets and anchor speeds last for one tick only, so they are cleared once a full
			// tick has used them.
			actors[currentIndex].stepOffsetX = 0;
			actors[currentIndex].stepOffsetY = 0;
			actors[currentIndex].anchorSpeedX = 0;
			actors[currentIndex].anchorSpeedY = 0;
		}
		if (hasFooting(actors[currentIndex])) {
			actors[currentIndex].bouncePower = 65536;
		}

		int abilityFlags = stateTable[stateRows[currentIndex] * 14 + 8];
		// The step length is the actor's own stateTimeLeft when that value is positive and below dt;
		// for example, dt 40 with stateTimeLeft 30 gives 30.
		int frameLen = stateTimeLeft[currentIndex] > 0 && stateTimeLeft[currentIndex] < dt ? stateTimeLeft[currentIndex]
				: dt;
		// The loop repeats only when the current entry has zero delay and column 1 is not -1, so
		// zero-length entries are chained within one call.
		while (true) {
			if (tryTransition(frameLen)) {
				abilityFlags = stateTable[stateRows[currentIndex] * 14 + 8];
				// Flip facing direction on actor turn
				if (actors[currentIndex].autoTurn && (abilityFlags & 2048) == 0) {
					actors[currentIndex].facingRight = !actors[currentIndex].facingRight;
				}
				// Apply action flags
				actors[currentIndex].autoTurn = (stateTable[stateRows[currentIndex] * 14 + 8] & 16) != 0;

				actors[currentIndex].flags = (stateTable[stateRows[currentIndex] * 14 + 8] & 64) != 0
						? actors[currentIndex].flags
						: 0;
				// setActorState runs first because it zeroes offsets and places the actor;
				// setActorMotion then reads the new facing and velX.
				setActorState(actors[currentIndex], stateTable[stateRows[currentIndex] * 14 + 9]);
				setActorMotion(actors[currentIndex], stateTable[stateRows[currentIndex] * 14 + 2],
						stateTable[stateRows[currentIndex] * 14 + 3], stateTable[stateRows[currentIndex] * 14 + 4],
						stateTable[stateRows[currentIndex] * 14 + 5], getDelay(stateRows[currentIndex]));

				// useAnchor is set after both calls, so it affects part choice from the next step
				// onward.
				actors[currentIndex].useAnchor = (stateTable[stateRows[currentIndex] * 14 + 8] & 1) != 0;
				commitStep = true;
			}
			// Raise jumpPower and bouncePower, capped at 65536
			actors[currentIndex].jumpPower += 20 * dt;
			if (actors[currentIndex].jumpPower > 65536) {
				actors[currentIndex].jumpPower = 65536;
			}
			actors[currentIndex].bouncePower += 11 * dt;
			if (actors[currentIndex].bouncePower > 65536) {
				actors[currentIndex].bouncePower = 65536;
			}

			// Physics always runs with a fixed 30, whatever dt is.
			if (stateTimeLeft[currentIndex] == 0 || commitStep) {
				applyActionEffects(actors[currentIndex], actors[currentIndex].actionId, 30);
				applyMotion(actors[currentIndex], actors[currentIndex].motionType, 30, 30);
				advanceMotionTime(actors[currentIndex], 30);

				// Because abilityFlags & 4 is 0 or 4, the middle test always holds; the body runs
				// when bit 2 is set or hasFooting is false.
				if ((abilityFlags & 2) != 0 || (abilityFlags & 4) != 1 && !hasFooting(actors[currentIndex])) {
					actorParts[3 * currentIndex].kind = 0;
					actorParts[3 * currentIndex + 2].kind = 0;
					applyGravity = true;
				}
				// applyGravity is never reset inside the loop, so once set, gravity applies on every later
				// pass of this call.
				int accelX = (actors[currentIndex].deltaX + (applyGravity ? actors[currentIndex].gravityX * 30 / 1024 : 0));
				int accelY = (actors[currentIndex].deltaY + (applyGravity ? actors[currentIndex].gravityY * 30 / 1024 : 0));
				// Ground friction and speed limit by surface type
				if (hasFooting(actors[currentIndex])) {
					int speedBand = 0;
					int speed = approximateDistance(actors[currentIndex].velX, actors[currentIndex].velY);

					// The surfaceSpeedCap column depends on whether the actor is falling (velY > 0). With
					// a table value of 1024, maxTerm is 3400.
					int maxTerm = 3400 * surfaceSpeedCap[surfaceClass[actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind]
							+ (1 - (actors[currentIndex].velY > 0 ? 1 : 0))] / 1024;

					int dot = (actors[currentIndex].velX * actors[currentIndex].deltaX
							+ actors[currentIndex].velY * actors[currentIndex].deltaY) / 1024;
					// Friction applies only while drift pushes along the current velocity; a zero
					// speed makes dot 0, so the division by speed below is never reached.
					if (dot > 0) {
						if (speed > maxTerm) {
							int drag = surfaceDrag[surfaceClass[actorParts[3 * currentIndex
									+ actors[currentIndex].contactSlot].kind] >> 1];
							accelX -= drag * actors[currentIndex].velX / speed;
							accelY -= drag * actors[currentIndex].velY / speed;
						} else {
							// Below the limit, acceleration is scaled by one of 12 speedAccelScale
							// entries. With maxTerm 3400, each band is 283 wide, so speed 1500
							// uses speedAccelScale[5].
							speedBand = min(speed / (maxTerm / 12), 11);
							accelX = accelX * speedAccelScale[speedBand] / 1024;
							accelY = accelY * speedAccelScale[speedBand] / 1024;
						}
					}
				}
				actors[currentIndex].velX += accelX;
				actors[currentIndex].velY += accelY;
				if (hasFooting(actors[currentIndex])) {
					// Speed cap on ground, by slope of the contact
					int maxSpeed = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY == -1024 ? 3400
							: absValue(actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX) == 1024 ? 5250
									: 4000;
					int speed = actors[currentIndex].velX * actors[currentIndex].velX
							+ actors[currentIndex].velY * actors[currentIndex].velY;
					// compare squared vs squared
					if (speed > maxSpeed * maxSpeed) {
						int mag = integerSqrt(speed);
						actors[currentIndex].velX = actors[currentIndex].velX * maxSpeed / mag;
						actors[currentIndex].velY = actors[currentIndex].velY * maxSpeed / mag;
					}
				} else if (actors[currentIndex].velY > 17300) {
					actors[currentIndex].velY = 17300;
				}
				// This value is the tangent speed the next contact step uses when it does not
				// project.
				actors[currentIndex].groundSpeed = actors[currentIndex].velX;
				if (!actors[currentIndex].autoTurn) {
					// While airborne, facing follows the sign of velX; a zero velX keeps the
					// current facing.
					actors[currentIndex].facingRight = actors[currentIndex].anchorPinned ? actors[currentIndex].facingRight
							: (actors[currentIndex].velX > 0 ? true
									: actors[currentIndex].velX < 0 ? false : actors[currentIndex].facingRight);
				}
				// Bit 2048 flips facing on every physics pass.
				if ((abilityFlags & 2048) != 0 && !actors[currentIndex].autoTurn) {
					// Flip facing
					actors[currentIndex].facingRight = !actors[currentIndex].facingRight;
				}
			}
			if (commitStep) {
				actors[currentIndex].drawAnchorX = actors[currentIndex].anchorX;
				actors[currentIndex].drawAnchorY = actors[currentIndex].anchorY;
				actors[currentIndex].interpX = actors[currentIndex].posX;
				actors[currentIndex].interpY = actors[currentIndex].posY;
			} else {
				// Continuous mode: interpolate smoothly
				actors[currentIndex].drawAnchorX = actors[currentIndex].anchorX
						+ actors[currentIndex].anchorSpeedX * ticks / 30;
				actors[currentIndex].drawAnchorY = actors[currentIndex].anchorY
						+ actors[currentIndex].anchorSpeedY * ticks / 30;
				actors[currentIndex].interpX = actors[currentIndex].posX
						+ actors[currentIndex].stepOffsetX * ticks / 30
						+ actors[currentIndex].velX * ticks / 1024;
				actors[currentIndex].interpY = actors[currentIndex].posY
						+ actors[currentIndex].stepOffsetY * ticks / 30
						+ actors[currentIndex].velY * ticks / 1024;
			}
			// If the actor is more than two tiles below the top of its column, it is clamped two
			// tiles above that top and event 11 is raised.
			int floorRef = columnFloor[actors[currentIndex].interpX >> 10] << 10;
			if ((actors[currentIndex].interpY + actors[currentIndex].drawAnchorY) > floorRef + 2048) {
				actors[currentIndex].posY = floorRef - 2048;
				actors[currentIndex].interpY = floorRef - 2048;
				enterState(11);
			}

			if (getDelay(stateRows[currentIndex]) == 0) {
				if (stateTable[stateRows[currentIndex] * 14 + 1] != -1)
					continue;
			}
			break;
		}
		// Never returns 0; a zero dt is reported as 1.
		return dt != 0 ? dt : 1;
	}

	/**
	 * Switch the actor to a new action and place it on the tile grid as that
	 * action needs.
	 */
	private static void setActorState(Actor actor, int nextActionId) {
		actor.actionId = nextActionId;
		actor.actionStartY = 0;
		actor.stepOffsetY = actor.stepOffsetX = 0;
		actor.anchorSpeedY = actor.anchorSpeedX = 0;

		// The current slot's attached flag selects the reference point: world plus anchor against
		// part 0, or world alone against part 2.
		final boolean attached = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].fromAnchor;
		int baseX = actor.posX + (attached ? actor.anchorX : 0);
		int baseY = actor.posY + (attached ? actor.anchorY : 0);
		int partKind = attached ? actorParts[3 * currentIndex].kind : actorParts[3 * currentIndex + 2].kind;
		if (partKind != 0) {
			baseX -= attached ? actorParts[3 * currentIndex].nudgeX : actorParts[3 * currentIndex + 2].nudgeX;
			baseY -= attached ? actorParts[3 * currentIndex].nudgeY : actorParts[3 * currentIndex + 2].nudgeY;
		}
		if (nextActionId == 25) {
			baseX += actor.anchorX;
			baseY += actor.anchorY;
		}
		// gridY uses an arithmetic shift, so baseY 3500 gives tile 3 and negative values round
		// toward minus infinity.
		int gridX = cellIndexOf(baseX, 10, !actor.facingRight);
		int gridY = baseY >> 10;

		// Some actions aim at a neighbouring tile: 2 one tile ahead and one down, 23 one ahead, 27
		// one ahead only when facing right, 25 one down.
		if (nextActionId == 2) {
			gridX += actor.facingRight ? 1 : -1;
			gridY++;
		} else if (nextActionId == 23) {
			gridX += actor.facingRight ? 1 : -1;
		} else if (nextActionId == 27) {
			gridX += actor.facingRight ? 1 : 0;
		} else if (nextActionId == 25) {
			gridY += 1;
		}
		gridX <<= 10;
		gridY <<= 10;

		switch (nextActionId) {
		case 1: // '\001'
			actor.posY += 3;

			actorParts[3 * currentIndex + 2].kind = 0;
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 20: // '\024'
			actor.anchorPinned = true;
			actor.anchorX = 0;
			// offsetInTile is the position within the current tile, from 0 to 1023.
			final int offsetInTile = actor.posX & 1023;

			// Away from the tile edges an offset is used. At offsetInTile 300, facing right gives gridX -
			// 768; facing left gives -256, so gridX + 256.
			if (offsetInTile > 32 && offsetInTile < 992) {

				int offset = 768;
				if (offsetInTile >= 512) {
					offset = 256;
				}
				if (offsetInTile < 512 && !actor.facingRight) {
					offset = -(1024 - offset);
				}
				attachSideContact(actor.facingRight, gridX - offset, gridY);
			} else {
				attachSideContact(actor.facingRight, gridX, gridY);
			}

			break;

		case 13: // '\r'
			// World and anchor move by opposite amounts, so their sum is unchanged.
			actor.posY -= 384;
			actor.anchorY += 384;
			break;

		case 14: // '\016'
			// The offset is applied on the next tick, while the anchor is lowered now, so world
			// plus anchor stays the same after integration.
			actor.stepOffsetX = (actor.facingRight ? 192 : -192);
			actor.stepOffsetY = 96;
			actor.anchorX -= (actor.facingRight ? 192 : -192);
			actor.anchorY -= 96;
			break;

		case 9: // '\t'
			actor.anchorPinned = true;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			// Hanging actions put the actor 1.5 tiles below its anchor, one unit past the tile
			// edge on its facing side.
			actor.posX = actor.facingRight ? gridX + 768 - 1 : gridX + 256 + 1;
			actor.posY = gridY + 1536 + 1;
			break;

		case 10: // '\n'
		case 16: // '\020'
		case 17: // '\021'
			break;

		case 15: // '\017'
			attachSideContact(actor.facingRight, gridX, gridY);
			break;

		case 19: // '\023'
			actor.posY -= 64;
			break;

		case 18: // '\022'
			actor.anchorPinned = true;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			actor.posX = actor.facingRight ? gridX - 1 : gridX + 1024 + 1;
			actor.posY = gridY + 1536;

			attachSideContact(actor.facingRight, gridX, gridY);
			break;

		case 11: // '\013'
			// The anchor is folded into the world position, then re-split with anchorY -1536 so
			// that world plus anchor is unchanged.
			actor.posX += actor.anchorX;
			actor.posY += actor.anchorY + 1536;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			break;

		case 21: // '\025'
		case 22: // '\026'
			actor.anchorPinned = true;
			actor.anchorX = 0;
			if (nextActionId == 21)
				actor.posY += 512;
			else if (nextActionId == 22)
				actor.posY = gridY + 1536;
			int dir = (actor.facingRight ? 1 : -1);
			// Part 0 is rebuilt as a surface at the actor: normal (±1024, 0), kind 8 facing
			// right and 9 facing left.
			actorParts[3 * currentIndex].x = actor.posX;
			actorParts[3 * currentIndex].y = actor.anchorY;
			actorParts[3 * currentIndex].nudgeX = 0;
			actorParts[3 * currentIndex].normalX = 1024 * dir;
			actorParts[3 * currentIndex].normalY = 0;
			actorParts[3 * currentIndex].kind = 9 - (actor.facingRight ? 1 : 0);
			break;

		case 23: // '\027'
			actor.anchorPinned = true;
			actor.anchorX = 0;
			actor.posX = actor.facingRight ? gridX - 1 : gridX + 1024 + 1;
			attachSideContact(actor.facingRight, gridX, gridY);
			break;

		case 27:
			// Case 27 falls through into 26, adding only the snap of x to the tile.
			actor.posX = gridX;
		case 26:
			actor.anchorPinned = false;
			actor.posY = gridY;
			hitHorizontalEdge(actorParts[3 * currentIndex + 2], gridX, gridY, 0, 0, 1024, 0, true);
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 2: // '\002'
		case 5: // '\005'
		{
			actor.anchorPinned = true;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			actor.posX = actor.facingRight ? gridX - 1 : gridX + 1024 + 1;
			actor.posY = gridY + 1536 + 1;

			attachSideContact(actor.facingRight, gridX, gridY);
			break;
		}
		case 24: {
			actor.anchorY = -1536;
			actor.posY = gridY + 1536;
			// Keeps posX off the tile corner and within one tile of it by nudging one unit
			// toward the facing side.
			if (absValue((actor.posX - gridX)) >= 1024 || absValue((actor.posX - gridX)) == 0)
				actor.posX += actor.facingRight ? 1 : -1;

			attachEdgeContact(false, gridX, gridY);
			break;
		}
		case 6: // '\006'
			actor.posX += actor.anchorX;
			actor.posY += actor.anchorY;
			actor.anchorX = 0;
			actor.anchorY = -10;
			break;

		case 7: // '\007'
			actor.anchorX = 0;
			actor.anchorY = -10;
			break;

		case 30: // '\036'
			// The mask turns ±1 into 1 or 1023, so facing left places x one unit before the next
			// tile.
			actor.posX = gridX + ((actor.facingRight ? 1 : -1) & 1023);
			actor.anchorPinned = false;

			actor.posY = gridY - 2;
			hitHorizontalEdge(actorParts[3 * currentIndex + 2], actor.posX, gridY - 2, 0, 0, 1024, 0, true);
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 29: // '\035'
			actor.anchorY = -1536;
			actor.posY += 1536;
			// Moves one full tile in the facing direction and 1.5 tiles down, keeping a -1536
			// anchor.
			actor.posX += actor.facingRight ? 1024 : -1024;
			actor.anchorPinned = false;

			actorParts[3 * currentIndex + 2].kind = 0;
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 8: // '\b'
			// Case 8 of applyActionEffects reads actionStartY when the motion ends.
			actor.actionStartY = actor.posY;
			actor.anchorPinned = true;
			break;

		case 3: // '\003'
			actor.anchorPinned = true;
			break;

		case 0:
		case 4: // '\004'
		case 25: // '\031'
			actor.anchorPinned = true;
			if (nextActionId == 0) {
				// Action 0 leaves the world position alone and points the anchor at one unit past
				// the tile edge.
				actor.anchorX = actor.facingRight ? (gridX - 1 - actor.posX) : ((gridX + 1024 + 1) - actor.posX);
				actor.anchorY = gridY + 1 - actor.posY;
			} else {
				actor.anchorX = 0;
				actor.anchorY = -1536;
				actor.posX = actor.facingRight ? (gridX - 1) : (gridX + 1024 + 1);
				actor.posY = gridY + 1536 + 1;

			}

			attachSideContact(actor.facingRight, gridX, gridY);
			break;

		default:
			actor.anchorX = 0;
			actor.anchorY = -1536;
			actor.anchorPinned = false;

			break;
		}
	}

	/** Per-frame effects of the actor's current action. */
	private static void applyActionEffects(Actor actor, int actionId, int dt) {
		// True only on the step that crosses the motion's midpoint: duration 300, elapsed 150, dt
		// 30 gives 150 <= 150 and 180 > 150.
		boolean atMidpoint = (actor.motionElapsed <= actor.motionDuration / 2
				&& actor.motionElapsed + dt > actor.motionDuration / 2);
		switch (actionId) {
		default:
			break;

		case 8:
			if (actor.motionElapsed == actor.motionDuration) {
				actor.posY = actor.actionStartY - 1536 - 1;
			}
			break;

		case 16:
		case 17:
			// This guard also skips the divisions when the duration is 0, since elapsed starts at
			// 0.
			if (actor.motionElapsed < actor.motionDuration) {
				int angle;
				if (actionId == 16)
					angle = 128 * actor.motionElapsed / actor.motionDuration;
				else
					angle = 128 + 128 * actor.motionElapsed / actor.motionDuration;
				// Anchor speeds are set so the anchor lands on a circle of radius 1536, with x =
				// ±1536·sin and y = -1536·cos. Action 16 sweeps angles 0 to 128 and action 17
				// sweeps 128 to 256.
				actor.anchorSpeedX = -actor.anchorX + (actor.facingRight ? 1 : -1) * (1536 * sineTable[angle & 511]
						>> 10);
				actor.anchorSpeedY = -actor.anchorY - (1536 * sineTable[(angle + 128) & 511] >> 10);
			}
			break;

		case 12:
			if (atMidpoint) {
				// The same balanced move as in setActorState: offset and anchor change by opposite
				// amounts.
				actor.stepOffsetY = -160;
				actor.anchorY += 160;
			}
			break;
		}
	}

	/**
	 * Set the actor's motion type, its parameters and its duration.
	 */
	private static void setActorMotion(Actor actor, int type, int speedX, int speedY, int mark, int duration) {
		// motionElapsed and motionTarget restart at 0 on every call.
		actor.motionType = type;
		actor.motionSpeedX = speedX;
		actor.motionSpeedY = speedY;
		actor.motionMark = mark;
		actor.motionDuration = duration;
		actor.motionElapsed = 0;
		actor.motionTarget = 0;
		switch (type) {
		default:
			break;

		case 1:
			actor.motionTarget = actor.facingRight ? 100 : -100;

			// This needs a nonzero duration. Facing right with velX 1124 and duration 100 gives
			// (100-1124)·1024/100 = -10485 after truncation.
			actor.motionStep = (actor.motionTarget - actor.velX) * 1024 / actor.motionDuration;
			actor.motionStart = actor.velX;
			break;

		case 19:
			actor.motionDuration = 1000;
			break;

		case 5:
			actor.motionStep = 1536;
			break;

		case 13:
			actor.motionStep = actor.velX;
			actor.motionStart = actor.velY;
			break;

		case 4:
		case 12:
			// motionSpeedY ends up as -motionSpeedY when positive and 0 otherwise, so it is never positive.
			speedX = 0;
			if (actor.motionSpeedY > 0)
				speedX = -actor.motionSpeedY;

			actor.motionSpeedY = speedX;
			break;
		}
	}

/*
 * Turns an actor's current action into per-tick velocity changes and probes its predicted movement
 * against a tile grid whose cells are 1024 units wide. applyMotion reads the actor's motion timer
 * and parameters and writes a change in the actor's own frame (localDeltaX/Y) and in world terms
 * (deltaX/Y), rotating through the ground sensor's normal for some actions. updateSensors predicts
 * where the actor will be after dt and fills three sensor records through traceSegment, which
 * steps cell by cell and defers to checkSurface and the tile test. Everything is static, so
 * currentIndex, stateRows, stateTable, actorParts and the shape tables must be set before these
 * methods run.
 */
    /**
     * All four deltas start at zero, so an action or tick that matches no case leaves the velocity
     * unchanged; the applied flag marks cases that already wrote world deltas and must skip the
     * copy at the end.
     */
    private static void applyMotion(Actor actor, int motionType, int step, int window) {
        boolean applied = false;
        actor.localDeltaX = 0;
        actor.deltaX = 0;
        actor.localDeltaY = 0;
        actor.deltaY = 0;
        boolean triggered = false;
        switch (motionType) {
            case 4:
            case 9:
            case 10:
            case 20:
            case 21:
                // These actions fire only on the tick their timer is still zero.
                triggered = actor.motionElapsed == 0;
                break;
            case 11:
            case 12:
            case 13:
                // Fires when motionMark falls in [motionElapsed, motionElapsed + window); with
                // motionElapsed 90, window 20 and mark 100, 90 <= 100 and 110 > 100, so it fires
                // once.
                triggered = (actor.motionElapsed <= actor.motionMark) && (actor.motionElapsed + window > actor.motionMark);
                break;
            default:
                break;
        }
        switch (motionType) {
            case 0:
            case 15:
                if (actor.motionElapsed == 0) {
                    // Action 15 uses a fixed squared speed, action 0 the actor's current speed
                    // squared.
                    int speedSq = motionType == 15 ? 1505536 : actor.velX * actor.velX + actor.velY * actor.velY;
                    int minSpeed = actor.motionSpeedX;
                    int scale = actor.motionSpeedY;
                    // The root of speedSq is scaled by motionSpeedY / 1024, then raised to at
                    // least motionSpeedX.
                    int speed = integerSqrt(speedSq) * scale >> 10;
                    if (speed < minSpeed) {
                        speed = minSpeed;
                    }
                    // Power values act as fractions of 65536, so a power of 32768 halves the
                    // speed.
                    speed = motionType == 15 ? speed * actor.bouncePower >> 16 : speed * actor.jumpPower >> 16;
                    if (motionType == 15) {
                        // Each bounce lowers bouncePower, so later bounces launch with less speed.
                        actor.bouncePower -= 9050;
                    }
                    // jumpPower is raised to at least 35000 after a jump so the next jump is not
                    // weaker than that.
                    if ((motionType == 0) && (actor.jumpPower < 35000)) {
                        actor.jumpPower = 35000;
                    }
                    // motionMark 1 picks the pair with the larger vertical share (989 against
                    // 265); otherwise 658 and 784 are used, both scaled by speed / 1024 and signed
                    // by facing.
                    if (actor.motionMark == 1) {
                        actor.localDeltaX = (265 * speed >> 10) * (actor.facingRight ? 1 : -1);
                        actor.localDeltaY = (-(989 * speed >> 10));
                    } else {
                        actor.localDeltaX = (658 * speed >> 10) * (actor.facingRight ? 1 : -1);
                        actor.localDeltaY = (-(784 * speed >> 10));
                    }
                    // A bounce taken while velY is positive adds back about half of velY, less
                    // 100.
                    if ((motionType == 15) && (actor.velY > 0)) {
                        actor.localDeltaY += (actor.velY * 500 >> 10);
                        actor.localDeltaY -= 100;
                    }
                    // Velocity is zeroed so the launch replaces the old motion instead of adding
                    // to it.
                    actor.velX = 0;
                    actor.velY = 0;
                }
                break;
            case 1:
                if (actor.motionElapsed < actor.motionDuration) {
                    // localDeltaX is the growth of the ramp over this step, clipped at the
                    // duration; with motionStart 0, motionStep 2048, motionElapsed 10, step 5 and
                    // duration 12 it is (24576 - 20480) / 1024 = 4.
                    int start = actor.motionStart + actor.motionStep * actor.motionElapsed;
                    actor.localDeltaX = (actor.motionStart + actor.motionStep * min(actor.motionElapsed + step, actor.motionDuration) - start) / 1024;
                    break;
                }
                // Once the ramp is over, velocity is cancelled directly in world terms.
                actor.deltaX = (-actor.velX);
                actor.deltaY = (-actor.velY);
                applied = true;
                break;
            case 2:
                if (actor.motionElapsed == 0) {
                    actor.velY = 0;
                    actor.velX = 0;
                    actor.localDeltaX = (actor.facingRight ? actor.motionSpeedX : -actor.motionSpeedX);
                }
                break;
            case 3:
                if (actor.motionElapsed == 0) {
                    // Sets a velocity that covers the offset (anchorX, anchorY + 1536) over
                    // motionDuration ticks.
                    actor.localDeltaX = (actor.anchorX * 1024 / actor.motionDuration);
                    actor.localDeltaY = ((actor.anchorY + 1536) * 1024 / actor.motionDuration);
                } else if (actor.motionElapsed == actor.motionDuration) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = (-actor.velY);
                    actor.posX += actor.anchorX;
                    actor.posY += (1536 + actor.anchorY);
                    actor.anchorX = 0;
                    actor.anchorY = -1536;
                }
                break;
            case 12:
                if (actor.motionElapsed < actor.motionMark) {
                    // Before the mark, this cancels one step of the current actor's gravity; when
                    // the mark is reached, the code below replaces localDeltaY.
                    actor.localDeltaY = -actors[currentIndex].gravityY * step / 1024;
                }
                // falls through
            case 4:
                if (triggered) {
                    int velY = actor.velY;
                    // The vertical change is -velY minus the root of velY * velY - limit, where
                    // limit grows with motionSpeedY.
                    int limit = actor.velY * actor.velY / 1024 + 17600 * actor.motionSpeedY;
                    actor.localDeltaX = (actor.facingRight ? actor.motionSpeedX : -actor.motionSpeedX);
                    actor.localDeltaY = -velY - integerSqrt(velY * velY - limit);
                }
                break;
            case 5:
                if (actor.motionElapsed == 0) {
                    // Spreads motionSpeedX horizontally and motionStep vertically over
                    // motionDuration ticks, then stops the actor on the last tick.
                    actor.localDeltaX = ((actor.facingRight ? 1 : -1) * actor.motionSpeedX * 1024 / actor.motionDuration);
                    actor.localDeltaY = (-actor.motionStep * 1024 / actor.motionDuration);
                } else if (actor.motionElapsed == actor.motionDuration) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = (-actor.velY);
                }
                break;
            case 6:
                if (actor.motionElapsed == 0) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = (-actor.velY);
                }
                break;
            case 7:
                // Scales velX by motionSpeedX / 1024: with velX 2048 and motionSpeedX 512 the
                // change is -1024, leaving 1024.
                actor.localDeltaX = (-actor.velX + actor.velX * actor.motionSpeedX / 1024);
                break;
            case 8:
                // Brings the horizontal speed to motionSpeedX; facing right with velX 3000 and
                // motionSpeedX 2000 the change is -1000.
                actor.localDeltaX = ((absValue(actor.velX) - actor.motionSpeedX) * (actor.facingRight ? -1 : 1));
                break;
            case 9:
            case 20:
                if (triggered) {
                    // Action 9 drops any vertical velocity before the push is added; action 20
                    // keeps it.
                    if (motionType == 9) {
                        actor.velY = 0;
                    }
                    actor.localDeltaX = (actor.facingRight ? actor.motionSpeedX : -actor.motionSpeedX);
                    actor.localDeltaY = actor.motionSpeedY;
                }
                break;
            case 10:
            case 11:
                if (triggered) {
                    // Subtracting the current velocity makes the new velocity exactly the action's
                    // speeds.
                    actor.localDeltaX = (actor.facingRight ? actor.motionSpeedX : -actor.motionSpeedX) - actor.velX;
                    actor.localDeltaY = actor.motionSpeedY - actor.velY;
                }
                break;
            case 13:
                // Until the mark the actor is held still against its velocity and one step of
                // gravity; at the mark it gets the push.
                if (actor.motionElapsed < actor.motionMark && !triggered) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = -actor.velY - actors[currentIndex].gravityY * step / 1024;
                    break;
                }
                if (triggered) {
                    actor.localDeltaX = (actor.facingRight ? actor.motionSpeedX : -actor.motionSpeedX);
                    actor.localDeltaY = actor.motionSpeedY;
                }
                break;
            case 14:
                if (actor.motionElapsed == 0) {
                    // Moves each speed halfway toward its target: facing right with velX 3000 and
                    // motionSpeedX 1000 the change is -1000, leaving 2000; the vertical part uses
                    // magnitudes without sign.
                    actor.localDeltaX = ((absValue(actor.velX) - (absValue(actor.velX) + actor.motionSpeedX >> 1)) * (actor.facingRight ? -1 : 1));
                    actor.localDeltaY = (absValue(actor.velY) - (absValue(actor.velY) + actor.motionSpeedY >> 1));
                }
                break;
            case 16:
                if (actor.motionElapsed == 0) {
                    actor.localDeltaX = ((actor.facingRight ? 1 : -1) * 256);
                    actor.localDeltaY = 0;
                }
                break;
            case 17:
                if (actor.motionElapsed == 0) {
                    actor.localDeltaX = (-actor.velX);
                }
                // Caps velY at motionSpeedY, removing at most motionSpeedX per call: velY 5000,
                // motionSpeedY 1000 and motionSpeedX 2000 give -2000.
                if (actor.velY > actor.motionSpeedY) {
                    actor.localDeltaY = (actor.motionSpeedY - actor.velY);
                    if (actor.localDeltaY < -actor.motionSpeedX) {
                        actor.localDeltaY = (-actor.motionSpeedX);
                    }
                }
                break;
            case 18:
                if (actor.motionElapsed == 0) {
                    actor.localDeltaX = (-actor.velX);
                }
                break;
            case 19:
                // motionElapsed builds up; each whole 100 gives one push and is taken off, so 250
                // gives two pushes and leaves 50, while exactly 100 waits for the next call.
                if (actor.motionElapsed > 100) {
                    int count = actor.motionElapsed / 100;
                    actor.localDeltaX = (count * (actor.facingRight ? actor.motionSpeedX : -actor.motionSpeedX));
                    actor.motionElapsed -= 100 * count;
                }
                break;
            case 21:
                if (triggered) {
                    actor.localDeltaX = (actor.facingRight ? actor.motionSpeedX : -actor.motionSpeedX);
                    actor.localDeltaY = actor.motionSpeedY;
                    // rotate the local push into the ground surface's frame
                    int m0 = -actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY * actor.localDeltaX / 1024;
                    int m1 = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX * actor.localDeltaX / 1024;
                    int m2 = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX * actor.localDeltaY / 1024;
                    int m3 = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY * actor.localDeltaY / 1024;
                    // Subtracting the current velocity makes the new velocity equal to the rotated
                    // push.
                    actor.deltaX = (m0 + m2 - actor.velX);
                    actor.deltaY = (m1 + m3 - actor.velY);
                    applied = true;
                }
                break;
            default:
                break;
        }
        // For actions 19 and above on a ground surface, the local push is rotated by the ground
        // normal (1024 = 1.0); on a normal of (0, -1024), a localDeltaX of 100 gives deltaX 100
        // and deltaY 0, and a localDeltaY of 100 gives deltaY -100.
        if (!applied) {
            if ((actorParts[3 * currentIndex + actors[currentIndex].contactSlot].kind != 0) && (motionType >= 19)) {
                int m4 = -actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY * actor.localDeltaX / 1024;
                int m5 = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX * actor.localDeltaX / 1024;
                int m6 = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalX * actor.localDeltaY / 1024;
                int m7 = actorParts[3 * currentIndex + actors[currentIndex].contactSlot].normalY * actor.localDeltaY / 1024;
                actor.deltaX = (m4 + m6);
                actor.deltaY = (m5 + m7);
                return;
            }
            // Actions below 19 use the local deltas as world deltas; actions 19 and above with no
            // ground surface keep zero world deltas.
            if (motionType < 19) {
                actor.deltaX = actor.localDeltaX;
                actor.deltaY = actor.localDeltaY;
            }
        }
    }

    /**
     * motionElapsed is clamped to motionDuration: time 95, step 10 and duration 100 give 100.
     */
    private static void advanceMotionTime(Actor actor, int step) {
        actor.motionElapsed = (actor.motionElapsed + step > actor.motionDuration ? actor.motionDuration : actor.motionElapsed + step);
    }

    /**
     * An actor with useAnchor set needs the front sensor on surface 8, 9, 11, 12 or 17; otherwise the base
     * sensor must touch a surface other than 0, 8, 9 or 17.
     */
    private static boolean hasFooting(Actor actor) {
        if (actor.useAnchor) {
            return (actorParts[(currentIndex * 3)].kind == 12) ||
                    (actorParts[(currentIndex * 3)].kind == 11) ||
                    (actorParts[(currentIndex * 3)].kind == 9) ||
                    (actorParts[(currentIndex * 3)].kind == 8) ||
                    (actorParts[(currentIndex * 3)].kind == 17);
        }
        return (actorParts[(currentIndex * 3 + 2)].kind != 0) &&
                (actorParts[(currentIndex * 3 + 2)].kind != 17) &&
                (actorParts[(currentIndex * 3 + 2)].kind != 9) && (actorParts[(currentIndex * 3 + 2)].kind != 8);
    }

    private static void updateSensors(Actor actor, int dt) {
        // Predicted position after dt: the pending move plus velocity scaled by dt / 1024.
        int x = actor.posX + actor.stepOffsetX + actor.velX * dt / 1024;
        int y = actor.posY + actor.stepOffsetY + actor.velY * dt / 1024;
        // Flag 0x8 of the type clears all three sensor hits.
        if ((stateTable[(stateRows[currentIndex] * 14 + 8)] & 0x8) == 0) {
            // Front probes run to the predicted point offset by reachX/Y (anchor plus anchor speed), the middle probe
            // to half of that.
            int reachX = actor.anchorX + actor.anchorSpeedX;
            int reachY = actor.anchorY + actor.anchorSpeedY;
            int halfReachX = reachX / 2;
            int halfReachY = reachY / 2;
            boolean frontChecked = true;
            // Without 0x80 all three probes run; the base probe is solid unless useAnchor, the
            // front probe only when useAnchor, and the middle probe is never solid.
            if ((stateTable[(stateRows[currentIndex] * 14 + 8)] & 0x80) == 0) {
                actorParts[(currentIndex * 3 + 2)].active = traceSegment(actorParts[(currentIndex * 3 + 2)], actor.posX, actor.posY, x, y, !actor.useAnchor, true, false, actor.facingRight);
                actorParts[(currentIndex * 3 + 1)].active = traceSegment(actorParts[(currentIndex * 3 + 1)], actor.posX + actor.anchorX / 2, actor.posY + actor.anchorY / 2, x + halfReachX, y + halfReachY, false, false, true, actor.facingRight);
                actorParts[(currentIndex * 3)].active = !actor.anchorPinned && traceSegment(actorParts[(currentIndex * 3)], actor.posX + actor.anchorX, actor.posY + actor.anchorY, x + reachX, y + reachY, actor.useAnchor, false, false, actor.facingRight);
            } else if (actor.useAnchor) {
                actorParts[(currentIndex * 3 + 2)].active = false;
                actorParts[(currentIndex * 3 + 1)].active = false;
                actorParts[(currentIndex * 3)].active = !actor.anchorPinned && traceSegment(actorParts[(currentIndex * 3)], actor.posX + actor.anchorX, actor.posY + actor.anchorY, x + reachX, y + reachY, true, false, false, actor.facingRight);
            } else {
                actorParts[(currentIndex * 3 + 2)].active = traceSegment(actorParts[(currentIndex * 3 + 2)], actor.posX, actor.posY, x, y, true, true, false, actor.facingRight);
                actorParts[(currentIndex * 3 + 1)].active = false;
                actorParts[(currentIndex * 3)].active = false;
                frontChecked = false;
            }
            // With flag 0x100, a front probe that found nothing is retried 32 units further in the
            // facing direction.
            if (((stateTable[(stateRows[currentIndex] * 14 + 8)] & 0x100) != 0) && (!actorParts[(currentIndex * 3)].active) && (!actor.anchorPinned) && (frontChecked)) {
                actorParts[(currentIndex * 3)].active = traceSegment(actorParts[(currentIndex * 3)], actor.posX + actor.anchorX, actor.posY + actor.anchorY, x + reachX + (actor.facingRight ? 32 : -32), y + reachY, actor.useAnchor, false, false, actor.facingRight);
                // The retry is kept only when it hits surface 11 or 12 and the tile is not 1.
                if (((actorParts[(currentIndex * 3)].active) && (actorParts[(currentIndex * 3)].kind != 11) && (actorParts[(currentIndex * 3)].kind != 12)) || (actorParts[(currentIndex * 3)].tile == 1)) {
                    actorParts[(currentIndex * 3)].active = false;
                }
            }
        } else {
            actorParts[(currentIndex * 3 + 2)].active = false;
            actorParts[(currentIndex * 3 + 1)].active = false;
            actorParts[(currentIndex * 3)].active = false;
        }
        // Squared distances are measured from each probe's start point and updated only on a hit;
        // a miss keeps the old value.
        if (actorParts[(currentIndex * 3 + 2)].active) {
            int dx = actor.posX - actorParts[(currentIndex * 3 + 2)].x;
            int dy = actor.posY - actorParts[(currentIndex * 3 + 2)].y;
            actorParts[(currentIndex * 3 + 2)].distanceSq = (dx * dx + dy * dy);
        }
        if (actorParts[(currentIndex * 3 + 1)].active) {
            int dx = actor.posX + actor.anchorX / 2 - actorParts[(currentIndex * 3 + 1)].x;
            int dy = actor.posY + actor.anchorY / 2 - actorParts[(currentIndex * 3 + 1)].y;
            actorParts[(currentIndex * 3 + 1)].distanceSq = (dx * dx + dy * dy);
        }
        if (actorParts[(currentIndex * 3)].active) {
            int dx = actor.posX + actor.anchorX - actorParts[(currentIndex * 3)].x;
            int dy = actor.posY + actor.anchorY - actorParts[(currentIndex * 3)].y;
            actorParts[(currentIndex * 3)].distanceSq = (dx * dx + dy * dy);
        }
    }

    // Walks the segment from (x0, y0) to (x1, y1) cell by cell and tests each cell it crosses.
    private static boolean traceSegment(HitInfo hit, int x0, int y0, int x1, int y1, boolean solid, boolean floor, boolean middle, boolean facingRight) {
        int x = x0;
        int y = y0;
        int rowX = x0;
        int rowY = y0;
        int colX = x0;
        int colY = y0;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Steps of one cell (1024 units) in the direction of travel.
        int dirx = dx >= 0 ? 1024 : -1024;
        int diry = dy >= 0 ? 1024 : -1024;
        int lastCol = cellIndexOf(x0, 10, dx > 0);
        if (dy != 0) {
            rowY = nextCellBoundary(y0, 10, dy > 0);
            // rowX/rowY is the next crossing of a horizontal cell line and colX/colY the next
            // crossing of a vertical one, both found by linear interpolation along the segment.
            rowX = (x1 - x0) * (rowY - y0) / (y1 - y0) + x0;
        }
        if (dx != 0) {
            colX = nextCellBoundary(x0, 10, dx > 0);
            colY = (y1 - y0) * (colX - x0) / (x1 - x0) + y0;
        }
        while ((x != x1) || (y != y1)) {
            boolean rowStep = false;
            boolean colStep = false;
            int lastX = x;
            int lastY = y;
            // The crossing nearer the start is taken; from (0, 0) to (2048, 1024), with both next
            // lines at 1024, the column crossing (1024, 512) comes before the row crossing (2048,
            // 1024), and on a tie both flags are set.
            if ((dx == 0) || ((dy != 0) &&
                    (absValue(x0 - rowX) <= absValue(x0 - colX)) &&
                    (absValue(y0 - rowY) <= absValue(y0 - colY)))) {
                x = rowX;
                y = rowY;
                rowStep = true;
            }
            if ((dy == 0) || ((dx != 0) &&
                    (absValue(x0 - rowX) >= absValue(x0 - colX)) &&
                    (absValue(y0 - rowY) >= absValue(y0 - colY)))) {
                x = colX;
                y = colY;
                colStep = true;
            }
            // Only the crossing just used moves on to the next line.
            rowY = rowStep ? rowY + diry : rowY;
            rowX = rowStep ? (x1 - x0) * (rowY - y0) / (y1 - y0) + x0 : rowX;
            colX = colStep ? colX + dirx : colX;
            colY = colStep ? (y1 - y0) * (colX - x0) / (x1 - x0) + y0 : colY;
            // A crossing past the end point is pulled back to the end so the loop stops there.
            if ((absValue(x - x0) > absValue(x1 - x0)) || (absValue(y - y0) > absValue(y1 - y0))) {
                x = x1;
                y = y1;
            }
            // when a row and a column are crossed at once, the previous row is tested first
            int checkY = rowStep && colStep ? lastY : y;
            boolean hitTile = false;
            boolean hitSurface = false;
            int gx = cellIndexOf(x, 10, dx > 0);
            int gy = cellIndexOf(y, 10, dy > 0);
            int cellX = gx << 10;
            // Surface following needs a solid probe and a known surface; a floor probe checks it
            // only on entering a new column or on tile 13 or 14.
            if (solid && (floor && (gx != lastCol || hit.tile == 13 || hit.tile == 14) || !floor) && hit.kind != 0) {
                hitSurface = checkSurface(hit, x - cellX, gx, gy, dx, floor, facingRight);
            }
            // The tile test runs when surface following found nothing or just cleared the surface;
            // on a corner crossing it tests the previous row, then the current one.
            if ((!hitSurface) || (hit.kind == 0)) {
                while (true) {
                    gx = cellIndexOf(x, 10, dx > 0);
                    int checkRow = cellIndexOf(checkY, 10, dy > 0);
                    int px = gx << 10;
                    int py = checkRow << 10;
                    int value = tileAt(gx, checkRow);
                    // On a hit the tile and its cell are recorded, and the method returns true at
                    // the first hit, so later cells are never tested.
                    if (hitTileShape(hit, px, py, lastX - px, lastY - py, x - px, checkY - py, value, solid, floor, middle)) {
                        hit.tile = value;
                        hit.tileCol = gx;
                        hit.tileRow = checkRow;
                        hitTile = true;
                    }
                    if (hitTile || checkY == y) {
                        break;
                    }
                    checkY = y;
                }
            }
            if (hitTile || hitSurface) {
                return true;
            }
            lastCol = gx;
        }
        return false;
    }

    /**
     * Returns true when the probe lands on, or leaves, the surface it is following; false lets the
     * trace go on.
     */
    private static boolean checkSurface(HitInfo hit, int offsetX, int col, int row, int dirX, boolean floor, boolean facingRight) {
        if (floor) {
            int base = 0;
            // Surface codes other than the listed ones select their own 22-entry block of
            // shapeData; the listed codes use block 0.
            if (hit.kind != 0 && hit.kind != 17 && hit.kind != 11 && hit.kind != 12 && hit.kind != 13
                    && hit.kind != 14 && hit.kind != 15 && hit.kind != 16) {
                base = 22 * hit.kind;
            }
            int rawTile = tileAt(col, row);
            int rawBelow = tileAt(col, row + 1);
            int tile = 0;
            // Negative tile values are read as tile 0.
            if (rawTile >= 0) {
                tile = rawTile;
            }
            int tileBelow = 0;
            if (rawBelow >= 0) {
                tileBelow = rawBelow;
            }
            int shape = shapeData[base + shapeOffsets[tile]];
            int shapeBelow = shapeData[base + shapeOffsets[tileBelow]];
            int surface1 = 0;
            // The current tile is checked for edge bit 1 or 4 and the tile below for bit 2 or 8,
            // picked by horizontal direction.
            if ((shape & (dirX > 0 ? 1 : 4)) != 0) {
                surface1 = shapeData[base + shapeOffsets[tile] + 1];
            }
            int surface2 = 0;
            if ((shapeBelow & (dirX > 0 ? 2 : 8)) != 0) {
                surface2 = shapeData[base + shapeOffsets[tileBelow] + 1];
            }
            int surface;
            int surfaceTile;
            // The current tile is used when it gives surface 8 moving right, 9 moving left, or
            // when the tile below has none; otherwise the lower tile is used and the row moves
            // down.
            if (dirX > 0 && surface1 == 8 || dirX < 0 && surface1 == 9 || surface2 == 0) {
                surface = surface1;
                surfaceTile = tile;
            } else {
                surface = surface2;
                surfaceTile = tileBelow;
                row++;
            }
            // Near the outer 256 units of tiles 13, 14 or 26, the hit becomes a flat surface at
            // the bottom of the cell with normal (0, -1024).
            if ((surfaceTile == 14 || surfaceTile == 26) && offsetX > 768 || (surfaceTile == 13 || surfaceTile == 26) && offsetX < 256) {
                hit.x = ((col << 10) + offsetX);
                hit.y = ((row << 10) + 1024);
                hit.nudgeX = 0;
                hit.nudgeY = -1;
                hit.normalX = 0;
                hit.normalY = -1024;
                hit.kind = 1;
                hit.tile = surfaceTile;
                hit.tileCol = col;
                hit.tileRow = row;
                return true;
            }
            // The surface is refitted only when it changed or both tiles have shape bits; slopes
            // are sampled 4 units ahead in the direction of travel.
            if (hit.kind != surface || shape != 0 && shapeBelow != 0) {
                int cellX = col << 10;
                int cellY = row << 10;
                int nudge = dirX > 0 ? 4 : -4;
                switch (surface) {
                    case 0:
                        hit.kind = 0;
                        break;
                    case 1:
                        hitHorizontalEdge(hit, cellX, cellY, offsetX, 0, 1024, 0, true);
                        break;
                    case 6:
                        hitSlope(hit, cellX, cellY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, false);
                        break;
                    case 7:
                        hitSlope(hit, cellX, cellY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, true);
                        break;
                    case 10:
                        hitHorizontalEdge(hit, cellX, cellY, offsetX, 0, 1024, 512, true);
                        break;
                    default:
                        break;
                }
                // Surfaces 8 and 9 record nothing and return false; other codes record the tile
                // and count as a hit.
                if ((surface != 8) && (surface != 9)) {
                    hit.tile = surfaceTile;
                    hit.tileCol = col;
                    hit.tileRow = row;
                    return true;
                }
            }
        } else {
            int ahead = 0;
            int aheadBelow = 0;
            // For surfaces 8 and 9 the tile ahead in the facing direction and the one below it are
            // read; for 17 the current tile.
            if ((hit.kind != 8) && (hit.kind != 9)) {
                if (hit.kind == 17) {
                    ahead = tileAt(col, row);
                }
            } else {
                ahead = tileAt(col + (facingRight ? 1 : -1), row);
                aheadBelow = tileAt(col + (facingRight ? 1 : -1), row + 1);
            }
            // The surface is kept only when the tiles continue it: 8 needs 17 ahead or 5 over 17,
            // 9 needs 18 ahead or 6 over 18, 17 needs 19; any other case clears it and returns
            // true.
            if (((ahead != 5 || aheadBelow != 17) && ahead != 17 || hit.kind != 8)
                    && ((ahead != 6 || aheadBelow != 18) && ahead != 18 || hit.kind != 9)
                    && (ahead != 19 || hit.kind != 17)) {
                hit.kind = 0;
                return true;
            }
        }
        return false;
    }

/*
 * Runs the per-actor collision and animation-state logic, all through static state shared by every
 * method. A movement segment, in tile-local units where one tile is 1024 wide, goes to the shape
 * dispatcher, and the matching edge test fills a HitInfo with a contact point, a normal, a push
 * vector and a kind code. Tile probes read the actor at currentIndex, its stored contact parts
 * and the map bounds. The state machine reads rows of 14 ints from stateTable, keeps each actor's
 * current row in stateRows and its remaining time in stateTimeLeft, and changes state through
 * tryTransition and enterState. initActorStates and loadStateTable must run before any state
 * method, and releaseActorStates drops those tables again.
 */
    // Dispatches the collision test for one tile shape (type) against the segment (x1, y1) -> (x2, y2)
    private static boolean hitTileShape(final HitInfo output, int sx, int sy, int x1, int y1, int x2, final int y2, final int type, final boolean solid, final boolean floor, final boolean middle) {
        // The segment (x1,y1) to (x2,y2) is relative to the tile origin (sx,sy), with 0 and 1024
        // as the tile edges. Each case tries its edges in a fixed order and the first hit wins, so
        // the order decides which contact is reported when a segment crosses two edges.
        switch (type) {
            case 1:
                // Full block: the top and bottom edges first, then the left and right sides.
                if (hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true) || hitHorizontalEdge(output, sx, sy, x1, y1, y2, 1024, false))
                    return true;
                if (hitVerticalEdge(output, sx, sy, x1, y1, x2, 0, true) || hitVerticalEdge(output, sx, sy, x1, y1, x2, 1024, false))
                    return true;
                break;
            case 2:
                // This side edge counts only when solid or middle is set.
                if ((solid || middle) && hitVerticalEdge(output, sx, sy, x1, y1, x2, 0, true)) return true;
                break;
            case 4:
                // Same as the case above, but for the right side crossed moving left.
                if ((solid || middle) && hitVerticalEdge(output, sx, sy, x1, y1, x2, 1024, false)) return true;
                break;
            case 3:
                // Only the top edge, and only when solid or floor is set.
                if ((solid || floor) && hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true)) return true;
                break;
            case 17:
                if (solid && hitVerticalEdge(output, sx, sy, x1, y1, x2, 0, true)) return true;
                break;
            case 18:
                if (solid && hitVerticalEdge(output, sx, sy, x1, y1, x2, 1024, false)) return true;
                break;
            case 5:
                // The corner probes run only when neither floor nor middle is set; solid enables
                // the top edge and the left side.
                if ((solid && hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true)) || (!floor && !middle && hitCorner(output, sx, sy, x1, y1, x2, y2, 512, 511, false))
                        || solid && hitVerticalEdge(output, sx, sy, x1, y1, x2, 0, true))
                    return true;
                break;
            case 6:
                if ((solid && hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true)) || (!floor && !middle && hitCorner(output, sx, sy, x1, y1, x2, y2, 512, 511, true))
                        || (solid && hitVerticalEdge(output, sx, sy, x1, y1, x2, 1024, false)))
                    return true;
                break;
            case 19:
                if ((!floor && !middle && hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, false))
                        || (!floor && !middle && hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true))
                        || (solid && hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true)))
                    return true;
                break;
            case 20:
                if (solid && floor && hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true)) return true;
                break;
            case 7:
                // Diagonal tiles, tested only with solid; 7 and 8 are mirror images.
                if (solid && hitSlope(output, sx, sy, x1, y1, x2, y2, 1024, false)) return true;
                break;
            case 8:
                if (solid && hitSlope(output, sx, sy, x1, y1, x2, y2, 1024, true)) return true;
                break;
            case 13:
                // A column in the left quarter of the tile: the corner and step probes for its
                // upper part need both side flags clear, then its two sides and its 256-wide top
                // and bottom ends are tested.
                if (!floor && !middle) {
                    if (hitCorner(output, sx, sy, x1, y1, x2, y2, 256, 511, false)
                            || hitPlatform(output, sx, sy, x1, y1, x2, y2, 256, 511, 768, true))
                        return true;
                }
                if (hitVerticalEdge(output, sx, sy, x1, y1, x2, 0, true) || hitVerticalEdge(output, sx, sy, x1, y1, x2, 256, false)
                        || hitHorizontalSpan(output, sx, sy, x1, y1, y2, 256, 0, true) || hitHorizontalSpan(output, sx, sy, x1, y1, y2, 256, 0, false))
                    return true;
                break;
            case 14:
                if (!floor && !middle) {
                    if (hitCorner(output, sx, sy, x1, y1, x2, y2, 256, 511, true)
                            || hitPlatform(output, sx, sy, x1, y1, x2, y2, 256, 511, 768, false))
                        return true;
                }
                // Mirror of case 13, with the column in the right quarter, from 768 to 1024.
                if (hitVerticalEdge(output, sx, sy, x1, y1, x2, 1024, false) || hitVerticalEdge(output, sx, sy, x1, y1, x2, 768, true)
                        || hitHorizontalSpan(output, sx, sy, x1, y1, y2, 256, 768, true) || hitHorizontalSpan(output, sx, sy, x1, y1, y2, 256, 768, false))
                    return true;
                break;
            case 21:
                // A slab in the top quarter: its underside at y=256 crossed upward, its top
                // crossed downward, then its sides, which count only when the start y is at most
                // 256.
                if (hitHorizontalEdge(output, sx, sy, x1, y1, y2, 256, false) || hitHorizontalEdge(output, sx, sy, x1, y1, y2, 0, true)
                        || hitSideAbove(output, sx, sy, x1, y1, x2, 256, true) || hitSideAbove(output, sx, sy, x1, y1, x2, 256, false))
                    return true;
                break;
            case 22:
                // Split at the tile's vertical centre line, tested only when both side flags are
                // clear.
                if ((!floor && !middle) && hitCenterLine(output, sx, sy, x1, y1, x2, y2)) return true;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Tests the horizontal line at local y = lineY. downward means the
     * segment moves toward larger y. The contact x is the segment's start x, not the crossing
     * point.
     */
    private static boolean hitHorizontalEdge(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int startY,
            final int endY,
            final int lineY, final boolean downward
    ) {

        final int sign = downward ? 1 : -1;

        if (startY == endY && endY == lineY && lineY == 0 && downward)
            return false;

        if (startY == endY)
            return false;

        // With sign 1 the line must lie between startY and endY, so it is crossed going down; for
        // example startY=-40, endY=30 and x=0 hit. With sign -1 the crossing must go up.
        if (sign * startY > sign * lineY || sign * endY < sign * lineY)
            return false;

        hitInfo.x = offsetX + startX;
        hitInfo.y = offsetY + lineY;
        hitInfo.nudgeX = 0;
        hitInfo.nudgeY = -sign;
        hitInfo.normalX = 0;
        hitInfo.normalY = -sign * 1024;
        // 1 for the top edge hit going down, 10 for a lower line hit going down, and 17 for any
        // line hit going up.
        hitInfo.kind = downward ? lineY == 0 ? 1 : 10 : 17;

        return true;
    }

    /**
     * Tests the vertical line at local x = lineX. rightward true means the segment moves toward
     * larger x. The contact y is the segment's start y, and the push points back against the
     * motion.
     */
    private static boolean hitVerticalEdge(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int startY,
            final int endX,
            final int lineX,
            final boolean rightward
    ) {

        final int sign = rightward ? 1 : -1;

        if (startX == endX)
            return false;

        // Example: startX=-20 and endX=50 cross y=0 going right, so this is a hit with kind 8. A
        // segment with no x movement never hits.
        if (sign * startX > sign * lineX || sign * endX < sign * lineX)
            return false;

        hitInfo.x = offsetX + lineX;
        hitInfo.y = offsetY + startY;
        hitInfo.nudgeX = -sign;
        hitInfo.nudgeY = 0;
        hitInfo.normalX = -sign * 1024;
        hitInfo.normalY = 0;
        hitInfo.kind = (rightward ? 8 : 9);

        return true;
    }

    /**
     * Called with the segment from startX,startY to endX,endY, and with size 1024.
     * Without leftToRight it tests the diagonal x+y=1024; with it, the diagonal x=y. The start
     * must be on the open side and the end on or past the line, or below the tile bottom.
     */
    private static boolean hitSlope(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int startY,
            final int endX,
            final int endY,
            final int size,
            final boolean leftToRight
    ) {

        final int sign = leftToRight ? -1 : 1;
        final int adjustX = leftToRight ? 1024 : 0;

        // For the x+y=1024 line: a start of (200,600) sums to 800, at most 1024, so it passes. A
        // start below the tile bottom (startY > 1024) is rejected.
        if (startY > size || sign * startX > sign * adjustX + (size - startY))
            return false;

        if (endY < size && sign * endX < sign * adjustX + (size - endY))
            return false;

        final int hitX = startX + endX;

        // The contact x is the midpoint of the two x values and y is taken on the line. For
        // example x1=200 and x2=400 give hitX 600, so the hit is 300 along and 724 down, and
        // 300+724=1024.
        hitInfo.x = offsetX + hitX / 2;
        hitInfo.y = offsetY - (hitX / 2) * sign - (adjustX - size);
        hitInfo.nudgeX = 0;
        hitInfo.nudgeY = -2;

        // unit normal of the 45 degree slope, scaled by 1024
        hitInfo.normalX = (-102400 * sign / 141);
        hitInfo.normalY = -726;

        hitInfo.kind = 6 + (leftToRight ? 1 : 0);

        return true;
    }

    /**
     * Handles contacts near a tile's top outer corner on the side chosen by rightCorner (x=0 when
     * false, x=1024 when true). height limits the first test to starts above that y; reach is how
     * far in from the edge the second test still counts.
     */
    private static boolean hitCorner(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int startY,
            final int endX,
            final int endY,
            final int reach,
            final int height,
            final boolean rightCorner
    ) {

        final int sign = rightCorner ? -1 : 1;

        // A start exactly on the side edge, above height and with some sideways motion, counts as
        // a side contact pushed horizontally.
        if (startY < height && startX != endX) {

            if ((!rightCorner && startX == 0) || (rightCorner && startX == 1024)) {

                hitInfo.x = (offsetX + (rightCorner ? 1024 : 0));
                hitInfo.y = (offsetY + startY);
                hitInfo.nudgeX = -sign;
                hitInfo.nudgeY = -1;
                hitInfo.normalX = -sign * 1024;
                hitInfo.normalY = 0;
                hitInfo.kind = (rightCorner ? 12 : 11);

                return true;
            }
        }

        // Almost touching the corner

        if (startY == 0) {
            // Otherwise a start on the top line within reach of the corner, moving vertically,
            // snaps to the corner and is pushed straight up. Example: reach 512 and startX 300
            // hits for the left corner.
            if (startY != endY && ((!rightCorner && startX < reach) || (rightCorner && startX > 1024 - reach))) {
                hitInfo.x = offsetX + (rightCorner ? 1024 : 0);
                hitInfo.y = offsetY;
                hitInfo.nudgeX = -sign;
                hitInfo.nudgeY = -1;
                hitInfo.normalX = 0;
                hitInfo.normalY = -1024;
                hitInfo.kind = (rightCorner ? 12 : 11);

                return true;
            }

        }

        return false;
    }

    /**
     * Tests the vertical line x=512 crossed in either direction; the contact y is the mean of the
     * two y values. A segment resting on x=512 matches the first branch.
     */
    private static boolean hitCenterLine(final HitInfo hitInfo, final int offsetX, final int offsetY, final int startX, final int startY, final int endX, final int endY) {

        final int leftX = 512;
        final int rightX = 512;

        // Crossing rightward gives kind 15 and a push of -1024 in x; crossing leftward gives kind
        // 16 and +1024.
        if (startX <= leftX && endX >= leftX) {
            hitInfo.x = offsetX + leftX;
            hitInfo.y = offsetY + (startY + endY) / 2;
            hitInfo.nudgeX = 1;
            hitInfo.nudgeY = 0;
            hitInfo.normalX = -1024;
            hitInfo.normalY = 0;
            hitInfo.kind = 15;

            return true;
        } else if (startX >= rightX && endX <= rightX) {
            hitInfo.x = offsetX + rightX;
            hitInfo.y = offsetY + (startY + endY) / 2;
            hitInfo.nudgeX = -1;
            hitInfo.nudgeY = 0;
            hitInfo.normalX = 1024;
            hitInfo.normalY = 0;
            hitInfo.kind = 16;

            return true;
        }

        return false;
    }

    /**
     * Tests a horizontal tile edge of limited width: y=0 crossed going down, or y=1024 crossed
     * going up. The span is spanWidth wide. The start x must lie in
     * [startLimitX, startLimitX + spanWidth].
     */
    private static boolean hitHorizontalSpan(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int startY,
            final int endY,
            final int spanWidth,
            final int startLimitX,
            final boolean topToBottom
    ) {

        final int sign = topToBottom ? 1 : -1;
        final int edgeY = topToBottom ? 0 : 1024;

        // Example: width 256 and limit 0, with the start at x=100 moving from y=-10 to 20, crosses
        // y=0 inside the span and gives kind 13.
        if (startY != endY && sign * startY <= sign * edgeY && sign * endY >= sign * edgeY) {

            if (startX >= startLimitX && startX <= startLimitX + spanWidth) {

                hitInfo.x = (offsetX + startX);
                hitInfo.y = (offsetY + edgeY);
                hitInfo.nudgeX = 0;
                hitInfo.nudgeY = -sign;
                hitInfo.normalX = 0;
                hitInfo.normalY = -sign * 1024;
                hitInfo.kind = (topToBottom ? 13 : 14);

                return true;
            }
        }

        return false;
    }

    /**
     * Tests the tile's left side (moving right) or right side (moving left), but only when the
     * segment starts at or above local y = maxStartY. It reports the same kinds and pushes as hitVerticalEdge.
     */
    private static boolean hitSideAbove(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int startY,
            final int endX,
            final int maxStartY,
            final boolean rightward
    ) {

        final int sign = rightward ? 1 : -1;
        final int edgeX = rightward ? 0 : 1024;

        if (startY > maxStartY || startX == endX || sign * startX > sign * edgeX || sign * endX < sign * edgeX)
            return false;

        hitInfo.x = offsetX + edgeX;
        hitInfo.y = offsetY + startY;
        hitInfo.nudgeX = -sign;
        hitInfo.nudgeY = 0;
        hitInfo.normalX = -sign * 1024;
        hitInfo.normalY = 0;
        hitInfo.kind = rightward ? 8 : 9;

        return true;
    }

    /**
     * With width 256 and edgeX 768, as used here, left true places the step edge at x=256 and
     * false places it at x=768. The first test catches a start on the top line within width of
     * that edge. The second catches the edge being crossed toward the column, kept only above
     * height.
     */
    private static boolean hitPlatform(final HitInfo hitInfo, final int offsetX, final int offsetY, final int startX, final int startY, final int endX, final int endY, final int width, final int height, final int edgeX, final boolean left) {

        final int sign = left ? -1 : 1;

        // For left, the band is 1024-width-edgeX < startX <= 1024-edgeX, which is (0,256]
        // here; the contact is put one unit below the top.
        if (startY == 0 && (!left && startX >= edgeX && startX < width + edgeX
                || left && startX > 1024 - width - edgeX && startX <= 1024 - edgeX)) {

            hitInfo.x = (offsetX + (left ? (1024 - edgeX) : edgeX));
            hitInfo.y = (offsetY + 1);
            hitInfo.nudgeX = -sign;
            hitInfo.nudgeY = 0;
            hitInfo.normalX = 0;
            hitInfo.normalY = -1024;
            hitInfo.kind = (left ? 12 : 11);

            return true;
        }

        if ((!left && startX <= edgeX && endX >= edgeX
                || left && startX >= 1024 - edgeX && endX <= 1024 - edgeX)) {

            // The segment's y where it meets the step edge, taken from the start point and the
            // slope; a vertical segment uses startY.
            final int crossY = (startX == endX) ? startY : ((endY - startY) * ((left ? (1024 - edgeX) : edgeX) - startX) / (endX - startX) + startY);

            if (crossY < height) {
                hitInfo.x = (offsetX + (left ? (1024 - edgeX) : edgeX));
                hitInfo.y = (offsetY + startY + (startY >= 1024 ? 0 : 1));
                hitInfo.nudgeX = -sign;
                hitInfo.nudgeY = 0;
                hitInfo.normalX = (-sign * 1024);
                hitInfo.normalY = 0;
                hitInfo.kind = (left ? 12 : 11);

                return true;
            }
        }

        return false;
    }

    /**
     * Rounds x to a multiple of 2^shift, up when increasing and down otherwise. With shift 10,
     * 1025 gives 2048 and 1024 stays 1024, because of the x-1.
     */
    private static int nextCellBoundary(final int x, final int shift, final boolean increasing) {
        if (increasing)
            return ((((x - 1) >> shift) + 1) << shift);
        else
            return ((x >> shift) << shift);
    }

    /**
     * Cell index for x. With increasing, a value exactly on a boundary belongs to the lower cell:
     * 2048 gives 1 rather than 2.
     */
    private static int cellIndexOf(final int x, final int shift, final boolean increasing) {
        if (increasing)
            return ((x - 1) >> shift);
        else
            return (x >> shift);
    }

    /**
     * Turns a bit-packed probe request into the tile near the current actor. Bits 0x1/0x2 step one
     * cell forward or back, mirrored by facing. Bits 0x4/0x8 step down or up, mirrored by
     * gravityY's sign. 0x80 and 0x100 force the y step, and 0x800 takes two more off it. 0x200 and 0x400
     * nudge the point 5 or 512 units along the facing.
     */
    private static int tileIndexForFlags(final int nAttr) {
        final boolean ignoreOffset = (nAttr & 0x10) != 0;
        final boolean forceOffset = (nAttr & 0x20) != 0;
        final boolean useProbeCell = (nAttr & 0x40) != 0;

        // The anchor offset is used for useAnchor actors unless 0x10 is set, and always when 0x20
        // is set.
        final boolean withOffset = actors[currentIndex].useAnchor && !ignoreOffset || forceOffset;

        final int actorX = actors[currentIndex].posX + (withOffset ? actors[currentIndex].anchorX : 0);
        final int actorY = actors[currentIndex].posY + (withOffset ? actors[currentIndex].anchorY : 0);

        int probeX = actorX;

        if ((nAttr & 0x200) != 0)
            probeX = probeX + (5 * (actors[currentIndex].facingRight ? 1 : -1));

        if ((nAttr & 0x400) != 0)
            probeX = probeX + (512 * (actors[currentIndex].facingRight ? 1 : -1));

        int probeY = actorY;

        final int TILE_SHIFT = 10;

        int stepX = (nAttr & 1) != 0 ? 1 : (nAttr & 2) != 0 ? -1 : 0;

        int stepY = (nAttr & 4) != 0 ? 1 : (nAttr & 8) != 0 ? -1 : 0;

        // The y step is flipped when gravityY is not positive, before the 0x80, 0x100 and 0x800
        // overrides are applied.
        stepY = actors[currentIndex].gravityY > 0 ? stepY : -stepY;

        if ((nAttr & 0x80) != 0)
            stepY = -1;

        else if ((nAttr & 0x100) != 0)
            stepY = 1;

        else if ((nAttr & 0x800) != 0)
            stepY -= 2;

        // The probe-cell path uses the last swept cell plus the raw steps, without mirroring by
        // facing, without the surface step-back and without a bounds check.
        if (useProbeCell) {
            return baseTileAt(probeHit.tileCol + stepX, probeHit.tileRow + stepY);
        }

        // step back out of the surface currently touched
        if ((actors[currentIndex].useAnchor ? actorParts[3 * currentIndex].kind : actorParts[3 * currentIndex + 2].kind) != 0) {
            probeX = probeX - (actors[currentIndex].useAnchor ? actorParts[3 * currentIndex].nudgeX : actorParts[3 * currentIndex + 2].nudgeX);
            probeY = probeY - (actors[currentIndex].useAnchor ? actorParts[3 * currentIndex].nudgeY : actorParts[3 * currentIndex + 2].nudgeY);
        }

        // Example: posX 3000 with bit 0x1 gives cell 2+1=3 facing right, and (2999>>10)-1=1 facing
        // left.
        final int x = cellIndexOf(probeX, TILE_SHIFT, !actors[currentIndex].facingRight) + (actors[currentIndex].facingRight ? stepX : -stepX);
        final int y = cellIndexOf(probeY, TILE_SHIFT, actors[currentIndex].gravityY > 0) + stepY;

        // Cells outside 0..mapWidth and 0..mapHeight give -1 instead of reading the map.
        if (x < 0 || x > mapWidth || y < 0 || y > mapHeight)
            return -1;

        return tileAt(x, y);
    }

    /**
     * Sweeps the actor from its position along one step of its groundSpeed. The x travel is
     * groundSpeed*stepScale/1024, so a groundSpeed of 2048 at scale 512 moves one tile. The result and the
     * contact data come from traceSegment into probeHit.
     */
    private static boolean traceActorMove(final Actor actor, final int deltaY, final int stepScale) {
        // Clears the kind first, so a sweep that finds nothing leaves a kind of 0 to read
        // afterwards.
        probeHit.kind = 0;

        int sX = actor.posX;
        int sY = actor.posY;
        int eX = sX + (actor.groundSpeed * stepScale) / 1024;
        int eY = sY + deltaY;

        if (actor.useAnchor) {
            sX = sX + actor.anchorX;
            sY = sY + actor.anchorY;
            eX = eX + actor.anchorX;
            eY = eY + actor.anchorY;
        }

        return traceSegment(probeHit, sX, sY, eX, eY, true, actor.useAnchor, false, actor.facingRight);
    }

    /**
     * True when the current actor has any of the given flag bits and no collision mask is pending.
     */
    private static boolean isActionReady(final int actorFlags) {
        return ((actors[currentIndex].flags & actorFlags) != 0)
                && (inputMask == 0);
    }

    /**
     * Sets the actor's primary contact to the left side of the cell at (cellX,cellY) when facing
     * right (kind 8), or to its right side when facing left (kind 9). It also clears the secondary
     * record.
     */
    private static void attachSideContact(final boolean facingRight, final int cellX, final int cellY) {
        if (facingRight)
            hitVerticalEdge(actorParts[3 * currentIndex], cellX, cellY, 0, 0, 1024, 0, true);
        else
            hitVerticalEdge(actorParts[3 * currentIndex], cellX, cellY, 1024, 0, 0, 1024, false);

        actorParts[3 * currentIndex + 2].kind = 0;
    }

    /**
     * Like attachSideContact, but records the cell's top edge when facing right (kind 1, push up) or its
     * underside when facing left (kind 17, push down).
     */
    private static void attachEdgeContact(final boolean facingRight, final int cellX, final int cellY) {
        if (facingRight)
            hitHorizontalEdge(actorParts[3 * currentIndex], cellX, cellY, 0, 0, 1024, 0, true);
        else
            hitHorizontalEdge(actorParts[3 * currentIndex], cellX, cellY, 0, 1024, 0, 1024, false);

        actorParts[3 * currentIndex + 2].kind = 0;
    }

    // Octagonal approximation of the vector length
    private static int approximateDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;

        int min, max;

        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }

        // Example: dx=3, dy=4 gives 1323+4028=5351; since 4 < 48 the 160 correction applies, and
        // 5191>>10 is 5.
        int approx = ((min * 441) + (max * 1007));
        if (max < (min << 4))
            approx -= (max * 40);
        return (approx >> 10);
    }

    /**
     * Floor square root found bit by bit, testing powers of four from 2^28 down. For example 10
     * gives 3, with a remainder of 1. Negative input gives 0.
     */
    private static int integerSqrt(int x) {
        int res = 0;
        for (int one = 1 << 28; one != 0; one >>= 2) {
            final int trial = res + one;
            res >>= 1;
            if (trial <= x) {
                x -= trial;
                res += one;
            }
        }

        return res;
    }

    /**
     * Tests the sign of value for a trigger id: some ids need it positive, some negative, 13 and
     * 14 any non-zero value, and all other ids never fire.
     */
    private static boolean isTriggerActive(final int value, final int triggerId) {
        switch (triggerId) {
            case 2:
            case 5:
            case 17:
                return value > 0;
            case 4:
            case 6:
            case 18:
                return value < 0;
            case 13:
            case 14:
                return value != 0;
            default:
                return false;
        }
    }

    /**
     * Looks up the tile type's flag word and tests it against the mask; a type of -1 from an
     * off-map probe reads as 1.
     */
    private static boolean hasTileFlag(final int tileType, final int flags) {
        return (((tileType >= 0 && tileType < tileFlags.length) ? tileFlags[tileType] : 1)
                & flags)
                != 0;
    }

    /**
     * Tests bit val of bits; Java uses only the low five bits of the shift, so val 32 tests bit 0.
     */
    private static boolean hasBit(final int val, final int bits) {
        return ((1 << val) & bits) != 0;
    }

    /**
     * Room for 10 actors' state rows and timers; this must run before enterState or
     * tryTransition.
     */
    private static void initActorStates() {
        stateRows = new int[10];
        stateTimeLeft = new int[10];

        resetActorStates();
    }

    private static void resetActorStates() {
        for (int i = 0; i < 10; i++) {
            stateRows[i] = 0;
            stateTimeLeft[i] = 0;
        }

        inputMask = 0;

        eventFlags = 0;
    }

    /**
     * After this the state methods fail until initActorStates and loadStateTable run again.
     */
    private static void releaseActorStates() {
        stateRows = null;
        stateTimeLeft = null;

        stateTable = null;
    }

    private static void loadStateTable() {
        stateTable = readIntBlock(1, 0, 9464, null);
    }

    /**
     * A non-negative entry in column 0 is a fixed duration. Otherwise the duration grows with the
     * actor's power: power 800 gives 100+100=200.
     */
    private static int getDelay(final int state) {
        final int fixedDuration = stateTable[state * 14];

        if (fixedDuration >= 0)
            return fixedDuration;

        return (100 + (actors[currentIndex].power >> 3));
    }

    /**
     * Moves the current actor into nextState. The player's outgoing-state sample uses the old row,
     * because it runs before stateRows is overwritten; the action step at the end uses the new
     * row.
     */
    private static void enterState(final int nextState) {
        // Run before the actual transition to the next sprite state

        if (playerIndex == currentIndex) {
            switch (stateTable[stateRows[currentIndex] * 14 + 12]) {
                case 1:
                case 3:
                    addSample(stateTable[stateRows[currentIndex] * 14 + 13], stateTable[stateRows[currentIndex] * 14 + 12] == 3);
                    break;
                default:
                    break;
            }
        }

        // Some target states mark a bit in eventFlags, and a group of them spawns effect 1 at the
        // actor's position.
        switch (nextState) {
            case 20:
                eventFlags |= 1;
                break;
            case 24:
            case 25:
            case 29:
            case 41:
            case 54:
            case 76:
            case 82:
            case 89:
                addEffect(1, actors[currentIndex].posX, actors[currentIndex].posY, 0);
                break;
            case 48:
                eventFlags |= 2;
                break;
            case 62:
                eventFlags |= 8;
                break;
            case 67:
                eventFlags |= 4;
                break;
            case 69:
                eventFlags |= 16;
                break;
            case 123:
                eventFlags |= 32;
                break;
            case 125:
                eventFlags |= 64;
                break;
            default:
                break;
        }

        stateRows[currentIndex] = nextState;
        stateTimeLeft[currentIndex] = getDelay(nextState);
        // Flag 0x8000 in column 8 refills power to maxPower when the state is entered.
        if ((stateTable[stateRows[currentIndex] * 14 + 8] & 0x8000) != 0) {
            actors[currentIndex].power = actors[currentIndex].maxPower;
        }

        // Start animation

        if (stateTable[stateRows[currentIndex] * 14 + 6] != -1) {
            startAnimation(stateTable[stateRows[currentIndex] * 14 + 6],
                    stateTimeLeft[currentIndex], stateTable[stateRows[currentIndex] * 14 + 7]);
        }

        // Player-only action codes from column 12: 0 vibrates and cancels, 2 and 5 queue column 13
        // as pending and reset the multiplier, 4 only resets it. Codes 0, 2 and 5 return at once.
        if (currentIndex == playerIndex) {
            if (stateTable[stateRows[currentIndex] * 14 + 12] != -1) {
                switch (stateTable[stateRows[currentIndex] * 14 + 12]) {
                    case 0:
                        vibrate(50);
                        cancelChain();
                        return;
                    case 2:
                    case 5:
                        setPending(stateTable[stateRows[currentIndex] * 14 + 13], stateRows[currentIndex]);
                        resetChainWeight();
                        return;
                    case 4:
                        resetChainWeight();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tries condition-driven transitions first and then the timeout. It returns true if the state
     * changed during this call.
     */
    private static boolean tryTransition(final int delta) {
        int row = stateRows[currentIndex];
        int next, condList;

        // Walks the chain of rows linked through column 10, starting at the current state, until a
        // link of -1.
        while (row != -1) {
            next = stateTable[row * 14 + 10];
            condList = stateTable[row * 14 + 11];

            if (condList != -1) {
                // Each entry packs up to four condition ids, one per byte
                for (int i = 0, len = stateTable[condList]; i < len; i++) {
                    final int cond1 = stateTable[condList + i * 2 + 1];

                    // The low byte is always checked, even when zero; each higher byte ends the
                    // list when it is zero.
                    if (!checkCondition(cond1 & 255))
                        continue;
                    else {
                        final int cond2 = cond1 >> 8;

                        if (cond2 != 0 && !checkCondition(cond2 & 255))
                            continue;
                        else {
                            final int cond3 = cond2 >> 8;

                            if (cond3 != 0 && !checkCondition(cond3 & 255))
                                continue;
                            else {
                                final int cond4 = cond3 >> 8;

                                if (cond4 != 0 && !checkCondition(cond4 & 255))
                                    continue;
                            }
                        }
                    }

                    // The first entry whose conditions all pass wins, and later entries and rows
                    // are not checked.
                    enterState(stateTable[condList + i * 2 + 2]);

                    return true;
                }
            }

            row = next;
        }

        // Default duration transition

        if (stateTimeLeft[currentIndex] != -1) {
            // Counts the timer down by delta and clamps it at -2 once it would go negative.
            // Example: 30 left and delta 50 gives -2; delta 30 gives 0, which expires on the next
            // call.
            stateTimeLeft[currentIndex] = (stateTimeLeft[currentIndex] - delta) >= 0 ?
                    (stateTimeLeft[currentIndex] - delta) : -2;

            // A state with no timeout target (-1 in column 1) keeps its timer at -2 and waits for
            // a condition.
            if (stateTimeLeft[currentIndex] == -2 && stateTable[stateRows[currentIndex] * 14 + 1] != -1) {
                enterState(stateTable[stateRows[currentIndex] * 14 + 1]);
                return true;
            }
        }

        return false;
    }

/*
 * Runs the camera, the level map, the goal checks and the per-frame drawing of a tile-based game,
 * all held in static fields. loadLevelMap unpacks a run-length tile map and one variant's start,
 * exit, bonus and checkpoints, writes checkpoint marker tiles into the map and records a floor row
 * for each column. tileAt and baseTileAt then answer map lookups for the camera and goal code.
 * Positions are fixed point with 1024 units per tile, and drawing maps them to screen units by
 * multiplying by 24 and shifting right by 10. The camera either eases along a tour of start,
 * checkpoints and exit, or chases a target with capped speed, while checkGoals ends the stage
 * according to gameMode, checkpointMask and stageTime.
 */
    // Points the camera at an actor, leading in the direction it moves.
    private static void focusCameraOn(Actor actor) {
        cameraTour = false;
        // Horizontal lead is the movement scaled by 4437/4143 and then clamped to plus or minus
        // 4437.
        int leadX = actor.velX * 4437 / 4143;
        int leadY = actor.velY * 4437 / 4143;
        // The vertical range grows with depth in the map: at interpY 0 the bracket is
        // -4437*256>>10 = -1110, giving 4095; at the bottom row edge it is +1109, giving 6314;
        // halfway it stays 5205.
        int rangeY = 5205 + ((actor.interpY * 8874 / (mapHeight << 10) - 4437) * 256 >> 10);
        int offsetX = clamp(leadX, -4437, 4437);
        int offsetY = clamp(leadY, -rangeY, rangeY);
        int direction = actor.velX > 0 ? 1 : -1;
        // Looks four columns ahead in the direction of movement, treating zero velX as leftward;
        // if any column blocks at both the actor's row and the row above, the horizontal lead is
        // dropped.
        for (int i = 0; i < 4; i++) {
            if (isTriggerActive(actor.velX, tileAt((actor.interpX >> 10) + i * direction, actor.interpY >> 10))
                    && isTriggerActive(actor.velX, tileAt((actor.interpX >> 10) + i * direction, (actor.interpY >> 10) - 1))) {
                offsetX = 0;
            }
        }
        // Only sets the target; updateCamera moves the camera towards it over later frames.
        setCameraTarget(actor.interpX - 4437 + offsetX, actor.interpY - rangeY + offsetY);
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
        } else if (waypoint == numCheckpoints + 1) {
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
        tourDuration = integerSqrt(dx * dx + dy * dy) + 1 << 5;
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
        // Eases the step within 0..steps before handing it to lerp, so motion starts and
        // ends slowly.
        return lerp(from, to, easeInOut(0, steps, step, steps), steps);
    }

    private static void updateCamera(int delta, boolean keepNearPlayer) {
        if (cameraTour) {
            // Progress advances by delta/64; once it passes the duration the waypoint cycles
            // modulo numCheckpoints+2, running start, checkpoints, exit and then back to start.
            tourProgress += delta >> 6;
            if (tourProgress > tourDuration) {
                setTourWaypoint((tourWaypoint + 1) % (numCheckpoints + 2));
            }
            int targetX;
            int targetY;
            if (tourWaypoint == 0) {
                targetX = (startX << 10) - 4437;
                targetY = (startY << 10) - 4437;
            } else if (tourWaypoint == numCheckpoints + 1) {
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
            cameraX = clamp(cameraX, actors[playerIndex].posX - 4437 - 2218, actors[playerIndex].posX - 4437 + 2218);
            cameraY = clamp(cameraY, actors[playerIndex].posY - 4437 - 512 - 2218, actors[playerIndex].posY - 4437 - 512 + 2218);
        }
        cameraX = clamp(cameraX, 0, (mapWidth << 10) - 8874);
        cameraY = cameraY > (mapHeight << 10) - 8874 ? (mapHeight << 10) - 8874 : cameraY;
    }

    // Checks the goal of the current game mode; true once the stage is over.
    private static boolean checkGoals() {
        // The look-ahead tile adds half of the speed to the position, so a fast actor can reach a
        // goal tile one frame early.
        int centerX = actors[playerIndex].posX + (actors[playerIndex].anchorX >> 1) >> 10;
        int centerY = actors[playerIndex].posY + (actors[playerIndex].anchorY >> 1) >> 10;
        int tileX = actors[playerIndex].posX >> 10;
        int tileY = actors[playerIndex].posY >> 10;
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
            case TIME_TRIAL:
                // The exit counts on its own tile or the one above, and only once bit 0x10 of
                // checkpointMask is clear.
                if (centerX == exitX && (centerY == exitY || centerY == exitY - 1) && (checkpointMask & 0x10) == 0) {
                    playerResults[6 * playerIndex + 5] = stageTime;
                    sortSlots();
                    advanceState();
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
                    if (gameMode == TIME_TRIAL) {
                        playerResults[6 * playerIndex + nextCheckpoint] = stageTime;
                        nextCheckpoint++;
                    }
                }
                // Mode 0's limit is levelData offset 5; running out records 0 as the final time.
                if (multiplePlayers && stageTime >= levelData[levelId * 28 + 5]) {
                    playerResults[6 * playerIndex + 5] = 0;
                    sortSlots();
                    advanceState();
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
                        playerResults[6 * playerIndex + 5] = stageTime;
                        sortSlots();
                        advanceState();
                        return true;
                    }
                }
                if (multiplePlayers && stageTime >= targetValue) {
                    playerResults[6 * playerIndex + 5] = 0;
                    sortSlots();
                    advanceState();
                    return true;
                }
                break;
            case MODE_POINTS:
                if (centerX == exitX && (centerY == exitY || centerY == exitY - 1)) {
                    playerResults[6 * playerIndex + 5] = stageTime;
                    sortSlots();
                    advanceState();
                    return true;
                }
                // Mode 2 counts against levelData offset 4; on expiry the final time is 0 when
                // time-limited, and otherwise the full allowance.
                if (levelData[levelId * 28 + 4] - stageTime < 0) {
                    timeExpired = true;
                    int value = 0;
                    if (!multiplePlayers) {
                        value = levelData[levelId * 28 + 4];
                    }
                    playerResults[6 * playerIndex + 5] = value;
                    sortSlots();
                    advanceState();
                    return true;
                }
                break;
            case BONUS_GAME:
                if (checkpoint >= 0 && (checkpointMask & 1 << checkpoint) != 0) {
                    // On levels 2, 3 and 6 a collected checkpoint switches the wavy background to
                    // layers 2..3.
                    if (levelId == 2 || levelId == 3 || levelId == 6) {
                        layerFrom = 2;
                        layerTo = 3;
                    }
                    checkpointMask ^= 1 << checkpoint;
                    checkpointFlash = 0x1f400 | 1 << checkpoint;
                    remainingItems--;
                }
                // Ends either when a positive targetValue has run out, or at the exit with nothing
                // left to collect; both record stageTime.
                if (targetValue > 0 && targetValue - stageTime <= 0 || centerX == exitX && (centerY == exitY || centerY == exitY - 1) && remainingItems == 0) {
                    playerResults[6 * playerIndex + 5] = stageTime;
                    sortSlots();
                    advanceState();
                    return true;
                }
                break;
            case MODE_MULTIPLAYER:
            case MODE_VERSUS:
                if (checkpoint >= 0 && (checkpointMask & 1 << checkpoint) != 0) {
                    layerFrom = 2;
                    layerTo = 3;
                    checkpointMask ^= 1 << checkpoint;
                    checkpointFlash = 0x1f400 | 1 << checkpoint;
                }
                // Each hint appears once, when the controlled actor stands on the listed tile type
                // and its hintFlags bit is still set.
                if (stateRows[currentIndex] == 40 && (hintFlags & 2) != 0) {
                    hintFlags ^= 2;
                    showMessage(-1, strings[167], 1000, false, false);
                } else if ((stateRows[currentIndex] == 86 || stateRows[currentIndex] == 82) && (hintFlags & 4) != 0) {
                    hintFlags ^= 4;
                    showMessage(-1, strings[168], 1000, false, false);
                }
                if (centerX == exitX && (centerY == exitY || centerY == exitY - 1) && (checkpointMask & 1) == 0) {
                    Actor actor = actors[currentIndex];
                    // The actor's anchorY goes back to -1536 on the last unit of the exit row,
                    // and anchorPinned is cleared; no result is recorded in these modes.
                    actor.anchorY = actor.drawAnchorY = -1536;
                    actors[currentIndex].posY = actors[currentIndex].interpY = (exitY + 1 << 10) - 1;
                    actors[currentIndex].anchorPinned = false;
                    advanceState();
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
        // The level's map resource is picked by three consecutive dataSizes entries starting
        // at 46 plus three times levelData offset 1; data[0] and data[1] hold the width and
        // height.
        mapWidth = (data = readShortBlock(dataSizes[46 + levelData[level * 28 + 1] * 3], dataSizes[46 + (levelData[level * 28 + 1] * 3 + 1)],
                dataSizes[46 + (levelData[level * 28 + 1] * 3 + 2)], null))[0];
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
        glowX = -1;
        glowY = -1;
        if (data[index] != -2) {
            glowX = data[index++] << 10;
            glowY = data[index++] << 10;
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
        numCheckpoints = count >> 1;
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
                    addEffect(2, (col << 10) + 512, (row << 10) + 1024, 0);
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
        // Both ends are in screen units relative to the camera; an index of numCheckpoints or
        // more points at the exit instead.
        int fromX = (actors[currentIndex].interpX - cameraX) * 24 >> 10;
        int fromY = (actors[currentIndex].interpY - cameraY) * 24 >> 10;
        int toX;
        int toY;
        if (checkpoint < numCheckpoints) {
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
            toY = crossingY(203, fromX, fromY, toX, toY);
            toX = 203;
            offScreen = 1;
        }
        if (toY > 203) {
            toX = crossingX(203, fromX, fromY, toX, toY);
            toY = 203;
            direction = 1;
            offScreen = 1;
        }
        if (toX < 5) {
            toY = crossingY(5, fromX, fromY, toX, toY);
            toX = 5;
            direction = 4;
            offScreen = 1;
        }
        if (toY < 5) {
            toX = crossingX(5, fromX, fromY, toX, toY);
            toY = 5;
            direction = 3;
            offScreen = 1;
        }
        // The arrow appears only when the target lies outside the 5..203 range on some axis.
        if (offScreen != 0) {
            drawFrame(168, toX, toY, 3, direction);
        }
    }

    private static void drawCheckpoints() {
        for (int i = 0; i < numCheckpoints; i++) {
            int screenX = ((checkpoints[i << 1] << 10) - cameraX) * 24 >> 10;
            int screenY = ((checkpoints[(i << 1) + 1] << 10) - cameraY) * 24 >> 10;
            int bounce = 0;
            // During a flash the sine index runs from 256 at timer 500 down to 128 at timer 0, and
            // the result scaled by 72>>10 lifts the sprite.
            if (checkpointFlash >> 8 > 0 && (checkpointFlash & 1 << i) != 0) {
                bounce = sineTable[(checkpointFlash >> 8) * 128 / 500 + 128 & 0x1ff] * 72 >> 10;
            }
            // The animation frame cycles with clockMillis>>7, multiplied by 4 while any flash runs.
            int frame = (clockMillis >> 7) * (checkpointFlash >> 8 > 0 ? 4 : 1) % 3;
            // In mode 0, checkpoint 0, the boundary between collected and open ones, and flashing
            // ones animate, while other open ones use sprite 126; in other modes only open or
            // flashing ones are drawn.
            if (gameMode == TIME_TRIAL && ((checkpointMask & 1 << i) != 0 || (checkpointFlash & 1 << i) != 0)) {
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
                drawFrame(sprite, screenX + 12, screenY + 12 - bounce, 3, 0);
            } else if ((checkpointMask & 1 << i) != 0 || (checkpointFlash & 1 << i) != 0) {
                drawFrame(123 + frame, screenX + 12, screenY + 12 - bounce, 3, 0);
            }
        }
        // Subtracts frameStep from the timer while keeping the low flash mask: 0x1f405 with delta
        // 20 becomes 480<<8 | 5; once the timer reaches zero the mask is cleared too.
        checkpointFlash = (checkpointFlash >> 8) - frameStep << 8 | checkpointFlash & 0xff;
        if (checkpointFlash >> 8 <= 0) {
            checkpointFlash = 0;
        }
        if (exitX != -1) {
            drawFrame(177, (((exitX << 10) - cameraX) * 24 >> 10) + 12, (((exitY << 10) - cameraY) * 24 >> 10) + 12, 3, 0);
        }
    }

    private static void drawTextInput() {
        // In a dialog box the field sits 1.5 font heights plus 4 above the box's bottom, with a
        // one-unit border drawn in the text colour before the field fill.
        if (inputInBox) {
            drawPanel();
            String text = enteredText;
            if (blinkOn) {
                text = text + '_';
            }
            int fieldX = boxX + 1 + 3;
            int fieldY = boxTop + boxHeight - fontHeight(0) - (fontHeight(0) >> 1) - 4;
            int fieldWidth = boxWidth - 1 - 6;
            int fieldHeight = fontHeight(0) + 4;
            graphics.setColor(16777215);
            graphics.fillRect(fieldX - 1, fieldY - 1, fieldWidth + 2, fieldHeight + 2);
            graphics.setColor(2758677);
            graphics.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
            graphics.setColor(16777215);
            drawOutlinedString(0, text, fieldX + 2, fieldY + 2, 20);
            return;
        }
        // Without a box the text goes on a panel at textX and textY under header 6.
        drawMenuBackground();
        drawScreen(6);
        drawBorderedRect(textX, textY, menuWidth - iconWidth, menuHeight - padding / 2, true, 16777215, 2758677);
        graphics.setColor(16777215);
        String text = enteredText;
        if (blinkOn) {
            text = text + '_';
        }
        drawOutlinedString(0, text, textX, textY + 1, 20);
    }

    private static void loadLevelGraphics(int level) {
        // Image set 1 is shared by all levels; the tileset and background come from levelData
        // offsets 9, 10 and 11.
        loadTable(1, 1512);
        layerFrom = 0;
        layerTo = 1;
        tilesetIndex = levelData[level * 28 + 9];
        loadTable(tilesetIndex, levelData[level * 28 + 10]);
        backgroundLayer = levelData[level * 28 + 11];
        loadLayer(backgroundLayer);
    }

    /**
     * Loads background set set from the block that descriptor set names (dataSizes[46 + 3 * set]):
     * word 0 the layer count L, words 1..L the start of each layer's table in the block, and each
     * table 64 packed image ids, one per tile value. tileFrames keeps the whole block.
     */
    private static void loadLayer(int set) {
        tileFrames = readShortBlock(dataSizes[46 + set * 3], dataSizes[46 + set * 3 + 1], dataSizes[46 + set * 3 + 2], null);
        tileOffsets = new short[tileFrames[0]];
        for (int i = 0; i < tileOffsets.length; i++) {
            tileOffsets[i] = tileFrames[1 + i];
        }
    }

    private static void unloadLevelGraphics() {
        // Releases exactly the two image slots filled by loadLevelGraphics.
        packedImageTables[1] = null;
        packedImageTables[tilesetIndex] = null;
        tileFrames = null;
        tileOffsets = null;
    }

    private static void drawBackground() {
        // Most stages draw a plain scrolling layer, index 4 on levels 0, 2, 3 and 6, 2 on level 5
        // and otherwise 0; modes 4 and 5, and mode 3 on levels 2, 3, 5 and 6, use the wavy layers
        // instead.
        if (gameMode != MODE_MULTIPLAYER && gameMode != MODE_VERSUS && (gameMode != BONUS_GAME || levelId != 2 && levelId != 3 && levelId != 5 && levelId != 6)) {
            int layer = 0;
            if (levelId != 0 && levelId != 2 && levelId != 3 && levelId != 6) {
                if (levelId == 5) {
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
        int wave = waveShift(sineTable[clockMillis >> 2 & 0x1ff] << 6);
        drawWavyLayer(backgroundLayer, layerFrom, layerTo, wave, -(cameraX * 24 >> 10), -(cameraY * 24 >> 10), 1024, 0);
    }

    /**
     * Draws the map's visible tiles with layer layer of the loaded background set: tile value t
     * shows the image tileFrames[tileOffsets[layer] + t] (-1 for none) at its cell, 24 pixels a
     * tile at scale 1024, the map's top-left at (x, y).
     */
    private static void drawLayer(int set, int layer, int x, int y, int scale, int transform) {
        int size = 24 * scale >> 10;
        for (int row = y < 0 ? -y / size : 0; row < mapHeight && y + row * size < 208; row++) {
            for (int col = x < 0 ? -x / size : 0; col < mapWidth && x + col * size < 208; col++) {
                int image = tileFrames[tileOffsets[layer] + tileMap[row * mapWidth + col]];
                if (image != -1) {
                    renderSpriteCommands(0, image, image, 65535, x + col * size, y + row * size, scale, transform);
                }
            }
        }
    }

    // Draws layers from..to, each but the last swayed sideways by wave, so the front layer stays
    // on the map.
    private static void drawWavyLayer(int set, int from, int to, int wave, int x, int y, int scale, int transform) {
        for (int layer = from; layer <= to; layer++) {
            drawLayer(set, layer, layer < to ? x + wave : x, y, scale, transform);
        }
    }

    // HUD text: white with a black outline in style 0, like the outro title.
    private static void drawHudText(String text, int x, int y, int anchor) {
        graphics.setColor(0xFFFFFF);
        outlineColor = 0;
        drawOutlinedString(1024, text, x, y, anchor);
    }

    // Time display blinks in the last ten seconds.
    private static void drawHud() {
        switch (gameMode) {
            case TIME_TRIAL:
                {
                    int remaining = levelData[levelId * 28 + 5] - stageTime;
                    // Blinking hides the time for the last 250 of every 1000 once 10000 or less
                    // remain: at 9800 remaining, 800 is 750 or more, so nothing is drawn.
                    if (!multiplePlayers || remaining > 10000 || remaining % 1000 < 750) {
                        drawHudText(formatTime(stageTime, false), 4, 4, 20);
                    }
                    drawCheckpointArrow(nextCheckpoint);
                    break;
                }
            case 1:
                {
                    int remaining;
                    if ((remaining = targetValue - stageTime) < 0) {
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
            case MODE_POINTS:
                {
                    int remaining;
                    if ((remaining = levelData[levelId * 28 + 4] - stageTime) < 0) {
                        remaining = 0;
                    }
                    if (remaining > 10000 || remaining % 1000 < 750) {
                        drawHudText(formatTime(remaining, false), 4, 4, 20);
                    }
                    drawCheckpointArrow(nextCheckpoint);
                    break;
                }
            case BONUS_GAME:
                if (targetValue > 0) {
                    int remaining;
                    if ((remaining = targetValue - stageTime) < 0) {
                        remaining = 0;
                    }
                    if (remaining <= 10000 && remaining % 1000 >= 750) {
                        break;
                    }
                    drawHudText(formatTime(remaining, false), 4, 4, 20);
                    break;
                }
                // Without a limit, mode 3 shows the elapsed time, slightly lower at y 8.
                drawHudText(formatTime(stageTime, false), 4, 8, 20);
                break;
            default:
                break;
        }
        for (int i = 0; i < numCheckpoints; i++) {
            int open = 0;
            if ((checkpointMask & 1 << i) != 0) {
                open = 1;
            }
            // One icon per checkpoint, 9 units apart: sprite 178 while open, 179 once collected.
            drawFrame(178 + (1 - open), 4 + i * 9, 23, 20, 0);
        }
        drawChainScore(playerIndex);
        drawChargeBar();
    }

    // Advances the loading steps every 100 time units.
    private static void tickLoading() {
        // If clockMillis went backwards, the mark is set 1000 behind so the next step fires at once.
        if (lastLoadingStep > clockMillis) {
            lastLoadingStep = clockMillis - 1000;
        }
        if (clockMillis - lastLoadingStep > 100) {
            paintLoadingScreen();
            lastLoadingStep = clockMillis;
            loadingSteps++;
        }
    }

    private static void drawLoadingScreen() {
        graphics.setColor(16728334);
        graphics.fillRect(0, 0, 208, 208);
        // Resetting outlineColor here happens on every loading frame.
        outlineColor = 0;
        graphics.setColor(16777215);
        drawOutlinedString(1024, strings[20], 104, 104, 33);
        int width = measureText(1024, strings[20]);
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

/*
 * Runs the game canvas, with every method working on shared static state for level setup, a
 * fixed-step update and drawing. startLevel loads sections, the level, the actors and the camera,
 * and endLevel and finishLevelTransition release them again. updateGame turns each frame's elapsed
 * time into 30-unit steps that move every actor: the player's input goes to recordInput, and the
 * other actors take input bytes from nextGhostInput. renderLevelFrame draws the background, effects,
 * actors and then either the result panel or the HUD. Stage completion is stored as per-group
 * bitmasks in options, and best score and best time per stage as pairs of TrapDef entries
 * kept in the "accession" record.
 */
	private static void prepareWorldLayer() {
		// Three level indices share one world set, e.g. level 7 uses set 2 and loads section 6.
		currentSet = levelId / 3;
		bandData = readIntBlock(1, 12246, 64, null);
		loadSection(4 + currentSet);
	}

	private static void releaseWorldLayer() {
		unloadSection(4 + currentSet);
		bandData = null;
	}

	// 绘制远景：渐变天空、地面色块和两层视差背景
	// Fills a vertical gradient in steps bands, from top at the first band to bottom at the last.
	private static void fillGradient(int x, int y, int w, int h, int top, int bottom, int steps) {
		for (int i = 0; i < steps; i++) {
			setQuantizedColor(blendColors(top, bottom, 256 * i / (steps - 1)));
			graphics.fillRect(x, y + h * i / steps, w, h * (i + 1) / steps - h * i / steps);
		}
	}

	private static void drawWorldBackground() {
		// The horizon rises as the camera moves down, at one sixteenth of cameraY/mapHeight; e.g. a
		// scaled scroll of 320 gives 179 - 20 = 159, so the 75-pixel gradient spans rows 84 to
		// 159.
		int horizon = 179 - (cameraY / mapHeight >> 4);
		if (currentSet == 3) {
			horizon -= 24;
		}
		if (gameStage == STATE_CREDITS) {
			// In stage 11 the horizon moves by a further quarter of the scaled scroll.
			horizon -= cameraY / mapHeight >> 2;
		}
		fillGradient(0, horizon - 75, 208, 75, gameStage != STATE_CREDITS ? bandData[currentSet * 4 + 2] : skyColor,
				bandData[currentSet * 4 + 1], 12);
		setQuantizedColor(bandData[currentSet * 4]);
		graphics.fillRect(0, horizon, 208, 208 - horizon);
		// Fills any space left above the gradient with the gradient's top colour, so no gap shows
		// when the horizon is low.
		if (horizon - 75 > 0) {
			setQuantizedColor(gameStage != STATE_CREDITS ? bandData[currentSet * 4 + 2] : skyColor);
			graphics.fillRect(0, 0, 208, horizon - 75);
		}
		// The far layer tiles every 150 pixels and scrolls at cameraX*208>>16; e.g. an offset of
		// 200 starts at -200 % 150 = -50 and draws tiles at -50 and 100.
		for (int x = -(cameraX * 208 >> 16) % 150; x < 208; x += 150) {
			drawFrame(bandData[currentSet * 4 + 3], x, horizon, 36, 0);
		}
		if (gameStage == STATE_CREDITS) {
			updateRockets();
		}
		// The near layer shifts by >>15 instead of >>16, so it moves twice as fast as the far
		// layer, which gives the parallax.
		int x = -(cameraX * 208 >> 15) % 150;
		// Also drops by an extra one thirty-second of the scaled scroll, so it moves vertically
		// faster than the horizon.
		int y = 216 - (cameraY / mapHeight >> 4) - (cameraY / mapHeight >> 5);
		if (currentSet == 3) {
			y -= 24;
		}
		if (gameStage == STATE_CREDITS) {
			y -= cameraY / mapHeight >> 2;
		}
		for (; x < 208; x += 150) {
			drawFrame(bandData[currentSet * 4 + 3] + 1, x, y, 36, 0);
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
				return COLOUR_DARK_RED;
			case 21:
				return COLOUR_ORANGE_RED;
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
			return getFrameWidth(0) << 16 | getFrameHeight(0);
		}
		if (type == 15) {
			return getFrameWidth(0) << 16 | getFrameHeight(0);
		}
		if (type == 16) {
			return getFrameWidth(123) - 16 << 16 | getFrameHeight(123) - 16;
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
			if (stageSuccess) {
				boolean lit = true;
				// During the first 2000 ms of messageShownTime the icon toggles every 256 ms, following
				// bit 8 of clockMillis.
				if (messageShownTime < 2000) {
					// 闪烁显示
					lit = false;
					if ((clockMillis >> 8 & 1) == 0) {
						lit = true;
					}
				}
				drawFrame(buttonSprite(selectedLevel, selectedStage, lit), x + 2, y + 2, 20, 0);
			}
			return;
		}
		if (type == 16) {
			// A set flag cycles images 123 to 125 every 128 ms; otherwise the static image 126 is
			// drawn.
			if (isFlagSet(selectedLevel, selectedStage)) {
				drawFrame(123 + (clockMillis >> 7) % 3, x + 2, y + 2, 20, 0);
			} else {
				drawFrame(126, x + 2, y + 2, 20, 0);
			}
		}
		if (type == 1) {
			// Picks the current and next frame of the sequence every 128 ms and wraps with the
			// frame count; e.g. with 4 frames, step 5 tweens from frame 1 to frame 2.
			int frameBase = pageTable[pageIndex * 3] + 1;
			short frameTotal = pageTable[pageIndex * 3 + 1];
			int step = clockMillis >> 7;
			int bob = 0;
			if (pageIndex == 17) {
				// Only sequence 17 bobs: the sine entry at (clockMillis*2)&511 is scaled by 36 and
				// shifted right by 15.
				bob = sineTable[clockMillis << 1 & 0x1ff] * 36 >> 15;
			}
			// The tween fraction is clockMillis's low 7 bits spread over 16 bits; e.g. clockMillis 64
			// gives 32768, halfway between the two frames.
			renderSpriteCommands(0, animFrameIds[frameBase + step % frameTotal], animFrameIds[frameBase + (step + 1) % frameTotal],
					clockMillis << 16 >> 7 & 0xffff, x - frameLeft + (getFrameWidth(0) >> 1),
					y - frameTop + (getFrameHeight(0) >> 1) + bob, 3, 0);
			return;
		}
		if (type >= 2 && type < 12) {
			// Types 2 to 11 map to digits 0 to 9.
			drawFrame(levelToCode(type - 2), x, y, 20, 0);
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
				// Each entry is read as label, characterId, score, the same order saveAccessionRecords
				// writes; if an exception stops the loop, every entry takes its default.
				accessionRecords[i] = new TrapDef();
				accessionRecords[i].label = dataIn.readUTF();
				accessionRecords[i].characterId = dataIn.readInt();
				accessionRecords[i].score = dataIn.readInt();
			}
			byteBufferIn = null;
			dataIn = null;
		} catch (Exception exception) {
			initDefaultRecords();
		}
	}

	private static void initDefaultRecords() {
		for (int i = 0; i < 120; i++) {
			// Even and odd slots get different defaults from defaultRecordScore: a best score for even
			// slots, and a negated time for odd ones.
			accessionRecords[i].label = getRecordTitle(i);
			accessionRecords[i].characterId = defaultRecordCharacter(i);
			accessionRecords[i].score = defaultRecordScore(i);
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
				dataOut.writeInt(accessionRecords[i].characterId);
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
		boolean beatsScore = false;
		int i = (levelId * 5 + currentArea) * 2;
		if (accessionRecords[i].score < score) {
			beatsScore = true;
		}
		boolean beatsTime = false;
		if (accessionRecords[i + 1].score < -time) {
			beatsTime = true;
		}
		return (beatsScore ? 1 : 0) + (beatsTime ? 2 : 0);
	}

	/**
	 * Updates each half of the pair on its own, so a run can set a new score record without
	 * setting a time record; the records are saved even when neither changes.
	 */
	private static void updateRecord(int score, int time, String label, int bonus) {
		int i = (levelId * 5 + currentArea) * 2;
		if (accessionRecords[i].score < score) {
			accessionRecords[i].label = label;
			accessionRecords[i].score = score;
			accessionRecords[i].characterId = bonus;
		}
		i++;
		if (accessionRecords[i].score < -time) {
			accessionRecords[i].label = label;
			accessionRecords[i].score = -time;
			accessionRecords[i].characterId = bonus;
		}
		saveAccessionRecords();
	}

	private static String formatRecordText(int area, int stage) {
		String text = strings[135];
		int i = (area * 5 + stage) * 2;
		String label0 = accessionRecords[i].label;
		int value0 = accessionRecords[i].score;
		int bonus0 = accessionRecords[i].characterId;
		i++;
		String label1 = accessionRecords[i].label;
		// Negated back to a positive time; zero means no time is recorded, and then placeholders
		// 3, 4, 5, 7 and 9 are blanked.
		int value1 = -accessionRecords[i].score;
		int bonus1 = accessionRecords[i].characterId;
		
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

	private static int defaultRecordCharacter(int i) {
		i /= 2;
		// Groups ten slots per levelData block, because i has already been halved before the
		// division by 5.
		int areaOffset = i / 5 * 28;
		return levelData[areaOffset + 12];
	}

	private static String getRecordTitle(int i) {
		int tier = i / 5;
		if (tier <= 3) {
			return strings[75];
		}
		if (tier <= 5) {
			return strings[76];
		}
		if (tier <= 9) {
			return strings[77];
		}
		if (tier <= 11) {
			return strings[78];
		}
		if (tier <= 15) {
			return strings[79];
		}
		if (tier <= 17) {
			return strings[80];
		}
		if (tier <= 21) {
			return strings[81];
		}
		return strings[82];
	}

	private static int defaultRecordScore(int i) {
		boolean isScoreSlot = false;
		if ((i & 1) == 0) {
			isScoreSlot = true;
		}
		i /= 2;
		if (isScoreSlot) {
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
	private static void markStageCleared(int levelProgressIdx, int stageCompletedFlagIdx) {
		// 1. 读取数据前的旧状态 (位掩码)
		int oldState = bitCount( options[9 + levelProgressIdx] );
		
		// 使用位或运算设置完成标志
		options[9 + levelProgressIdx] = (byte) (options[9 + levelProgressIdx] | (1 << stageCompletedFlagIdx));
		// The options are saved before the counts are compared, so the new bit is stored even when
		// nothing else changes.
		saveOptions();
		
		// 2. 读取数据后的新状态
		int newState = bitCount( options[9 + levelProgressIdx] );
		
		// 检查完成状态是否改变
		stageNewlyCleared = false;
		// Only a newly set bit changes the count; unlockedGroup then becomes the group whose
		// threshold (+8) equals the new total, or -1 if none matches.
		if (oldState != newState) {
			stageNewlyCleared = true;
			unlockedGroup = findGroupUnlockedAt(countFlags());
		}
	}

	/**
	 * 检查指定关卡/组中的特定完成标志是否已设置
	 * @param levelProgressIdx 关卡组索引
	 * @param stageCompletedFlagIdx 具体完成标志索引
	 * @return 如果该标志已设置则返回 true
	 */
	private static boolean isFlagSet(int levelProgressIdx, int stageCompletedFlagIdx) {
		return (options[9 + levelProgressIdx] & (1 << stageCompletedFlagIdx)) != 0;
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
			// Sums set bits across all 12 group bytes; hasEnoughScore and findGroupUnlockedAt compare
			// this total with each group's +8 threshold.
			flagSum += bitCount(options[9 + i]);
		}
		
		return flagSum;
	}

	private static int findGroupUnlockedAt(int i) {
		for (int j = 0; j < 12; j++) {
			if (levelData[j * 28 + 8] == i) {
				return j;
			}
		}
		return -1;
	}

	private static boolean hasEnoughScore(int i) {
		return countFlags() >= levelData[i * 28 + 8];
	}

	private static void resetGameState() {
		// 重置核心状态变量
		playerIndex = 0;
		selectedCharacter = 0;
		overlayDrawing = false;
		// Rebuilt on every reset; drawSlot reads it with a 512-entry mask.
		sineTable = createSineTable(10, true);
		deadlineTick = -1;
		
		// 清理动态关卡数据（将引用设为null以便GC）
		timeRanking = null;
		scoreRanking = null;
		playerResults = null;
		scoreStates = null;
		clearMusicTrack();
		initEffects();
	}

		// Starts every actor's animation slot from the reset run once the level is loaded, so no
		// blend from the previous level's last image is left.
		private static void resetAnimSlots() {
			for (int i = 0; i < 10; i++) {
				resetSlot(i);
			}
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
			loadMusicTrack();
			loadTable(1, 1512);
			loadSection(8);

			// 加载逻辑数据和图形数据
			loadLevelMap(levelId, stageMode);
			// Needs levelId for the world set, and must run before anything draws
			// drawWorldBackground, which reads bandData.
			prepareWorldLayer();

			loadLevelGraphics(levelId);

			// ======================================================
			// 2. 实体初始化阶段 (Entity Spawn)
			// ======================================================

			initActorStates();
			loadStateTable();
			createActors();

			initScoreChains();
			resetAnimSlots();

			// ======================================================
			// 3. 环境重置阶段 (Environment Reset)
			// ======================================================
			
			// 重置标记点
			hintFlags = -1;
			checkpointMask = -1;
			
			clearCharge();
			
			// 重置相机位置 (跟随玩家)
			setCameraPosition(actors[playerIndex].posX - 0x1155, actors[playerIndex].posY - 0x1155);
			
			// More than one player clears config 509; creditsShown then sets 545 and 533 to 2 and forces
			// 509 to 0 whatever the playerCount.
			if (playerCount > 1) {
				configValues[509] = 0;
			} else {
				configValues[509] = 2;
			}
			
			if (creditsShown) {
				configValues[545] = 2;
				configValues[509] = 0;
				configValues[533] = 2;
			} else {
				configValues[545] = 0;
				configValues[533] = 0;
			}

			initReplay();
			
			pendingTime = 0;
			stageTime = 0;
			clearEffects();
			
			spawnMarkers();
			initRockets();
			levelUnloaded = false;
			
			// ======================================================
			// 4. 启动缓冲 (Buffer Priming)
			// ======================================================
			isGameWon = true;
			
			// Marked won before initStage runs; the intro plays only on a fresh start (stageMode 0
			// with levelPlayerCount of 0 or 1).
			initStage(stageMode, levelPlayerCount);
			
			if (stageMode == 0 && levelPlayerCount <= 1) {
				loadGhost();
			}
		}

		private static void endLevel() {
			// -------------------------------------
			// 资源卸载阶段 (Resource Cleanup)
			// -------------------------------------
			
			clearStringGroup(3);
			unloadSection(3);
			unloadMusicTrack();
			loadSound(1);
			unloadSection(8);
			releaseWorldLayer();
			
			unloadLevelMap();
			unloadLevelGraphics();
			freeRockets();
			
			packedImageTables[1] = null;
		}

		private static void finishLevelTransition() {
			freeReplay();
			releaseArrays();
			releaseActorStates();
			
			// 重置转场与状态机
			levelUnloaded = true;
			// Setting levelUnloaded stops updateGame; returnToLevelMenu is the inverse of creditsShown.
			returnToLevelMenu = !creditsShown;
		}

	private static void handlePauseKey(int op) {
		if (containsValue(op, 131094)) {
			pauseGame();
		}
	}

	private static void handleInput(int operation) {
		// In stage 11 the exit code ends the level at once, and scrolling is allowed only once the
		// text has appeared (creditsPhase 6).
		if (gameStage == STATE_CREDITS) {
			if (containsValue(operation, 262152)) {
				stopPlayer();
				finishLevelTransition();
				return;
			}

			if (creditsPhase >= 6) {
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
			// Once the deadline has passed, handleMessageKey sees input first and can stop it; menus
			// still run, but game actions stay locked.
			if (!handleMessageKey(operation)) {
				return;
			}
		}

		// 处理菜单逻辑 (Menu Input)
		boolean pass = handleStageKey(operation);

		// 处理游戏动作：只有在未锁定且菜单放行时
		if (pass && !inputLock) {
			handlePauseKey(operation);
		}
	}

	private static boolean updateGame() {
		if (levelUnloaded) {
			return false;
		}
		// Scales frame time by 900/1024 and caps it at 150; e.g. frameDelta 100 gives 87 units.
		frameStep = frameDelta * 900 >> 10;
		
		if (frameStep > 150) frameStep = 150;

		if (gameStage == STATE_START_LEVEL) {
			if (deadlineTick != -1 && accumTime >= deadlineTick) {
				// 结算中：摄像机正常移动
				updateCamera(frameStep << 10, false);
				if (animateDuringMessage) advanceAnimation(frameStep << 10);
			} 
			else {
				// 正常游戏
				pendingTime += frameStep;
			}
			
			// Each actor starts from the same pendingTime and mask, so all of them run the same number of
			// 30-unit steps; only the player's pass, which runs last, leaves its remainder in
			// pendingTime.
			int savedSeed = pendingTime;
			int savedMask = inputMask;

			// 实体更新循环
			for (int i = 0; i <= playerIndex; i++) {
				pendingTime = savedSeed;
				inputMask = savedMask;
				currentIndex = i;

				// 以 30 为步长推进
				while (pendingTime >= 30 && 
					(i >= playerIndex || stageMode != 0 || levelPlayerCount > 1 || stageTime >= ghostTimeOffset)) {
					
					if (i != playerIndex) {
						// 其他实体：读取录制的输入
						inputMask = nextGhostInput(i);
						
						if (inputMask == -1 && stateRows[currentIndex] != 5) {
							enterState(5);
							setActorMotion(actors[currentIndex], stateTable[stateRows[currentIndex] * 14 + 2],
									stateTable[stateRows[currentIndex] * 14 + 3], stateTable[stateRows[currentIndex] * 14 + 4],
									stateTable[stateRows[currentIndex] * 14 + 5], getDelay(stateRows[currentIndex]));
						}
					} else {
						// 玩家：记录当前输入
						recordInput((byte)inputMask);
						stageTime += 30;
					}

					updateActor(30);

					// A level event ends the step loop and throws away the leftover time.
					if (i == playerIndex && checkGoals()) {
						pendingTime = 0;
						break;
					}

					advanceAnimation(30 << 10);
					if (i == playerIndex) {
						updateChain();
					}
					updateEffects(30);
					
					// Cleared after each step, so one input mask applies to a single 30-unit step.
					inputMask = 0;
					if (i == playerIndex && gameStage <= 5) {
						focusCameraOn(actors[playerIndex]);
						updateCamera(30 << 10, true);
					}

					pendingTime -= 30;
				}
			}
		} 
		// 倒计时/过场布景
		else if (gameStage == STATE_CREDITS) {  
			stageTime += frameStep;
			int timeSinceReady = accumTime - creditsStartTime;
			int targetColor = bandData[currentSet * 4 + 2];

			// 开场 512 毫秒内平滑过渡天空颜色
			if (accumTime - flashTime < 512) {
				// Blends toward the set's sky colour over 512 ms, with a factor from 0 to 255 (the
				// elapsed time halved).
				skyColor = blendColors(flashColor, targetColor, accumTime - flashTime >> 1);
			} else {
				skyColor = targetColor;
			}

			// 各阶段依次推进（有意贯穿到下一阶段）
			switch(creditsPhase) {
				case 0:
					if (timeSinceReady < 2000) break;
					creditsPhase = 1;
				case 1:
					if (timeSinceReady < 4000) break;
					creditsPhase = 2;
				case 2:
					if (timeSinceReady < 6000) {
						for (int i = 0; i < NUM_EFFECTS; i++) {
							if (effectType[i] == 2 && effectFrame[i] == 0) {
								// 使用哈希计算每颗星星的独特延迟
								if (timeSinceReady - 4000 > (hash(i * i * 8837 + 927) & 1023)) {
									effectFrame[i] = 1;
									effectAge[i] = 0;
								}
							}
						}
						updateEffects(frameStep);
						break;
					}
					creditsPhase = 3;
					for (int i = 0; i < 4; i++) {
						launchRocket();
					}
				case 3:
					if (timeSinceReady < 9000) {
						updateEffects(frameStep);
						setCameraPosition(48811, easeBetween(-682, -8874, timeSinceReady - 6000, 3000));
						break;
					} 
					creditsPhase = 4;
					setCameraPosition(48811, -8874);
				default:
					timeSinceReady -= 9000;
					// 每5秒生成一批新元素
					if (timeSinceReady / 5000 > creditsPhase - 4) {
						creditsPhase++;
						int count = 4 + (nextRandom() % 4);
						for (int i = 0; i < count; i++) launchRocket();
					}

					updateEffects(frameStep);
					break;
			}

			advanceAnimation(frameStep << 10);

		}
		else if (gameStage != STATE_START_LEVEL) { 
			updateCamera(frameStep << 10, false);
			if (animateDuringMessage) advanceAnimation(frameStep << 10);
		}
		needsRepaint = true;

		return true;
	}

	private static void renderLevelFrame() {
		drawWorldBackground();
		drawBackground();
		drawCheckpoints();
		// Effects at layer 0 go behind the actors; layer 131072 is drawn after the HUD.
		drawEffects(0); // 层 0: 背景

		drawGlowSprite();

		// 依次绘制每个实体（包括玩家）
		for (int i = 0; i <= playerIndex; i++) {
			currentIndex = i;
			drawAnimatedSprite();
		}

		// After the deadline only the result panel is drawn over the actors, and the HUD and top
		// effects are skipped.
		if (deadlineTick != -1 && accumTime >= deadlineTick) {
			drawPanel(); // 绘制结算面板
			return; 
		}

		if (gameStage != STATE_CREDITS) {
			drawHud();
			drawEffects(131072);
			return;
		}

		graphics.setColor(0xFFFFFF);
		outlineColor = 0;
		if (creditsPhase >= 5) {
			drawOutlinedString(1024, strings[161], 104, 28, 33);
		}
		
		// 绘制任务文本卷轴
		if (creditsPhase >= 6) {
			drawText(textFontId, textOriginX, textOriginY, topLine);
			
			boolean canScrollUp = topLine > 0;
			boolean canScrollDown = topLine < topLineCount - 1;
			drawScrollArrows(canScrollUp, canScrollDown);
		}
		
		drawSoftKeys(28, -1);
	}

	private static void restartLevel() {
		// Resets the loaded level in place with no reload, mirroring startLevel's reset and start
		// steps.
		stageTime = 0;
		pendingTime = 0;
		resetAllActors();
		resetScoreChains();
		resetActorStates();
		
		hintFlags = -1;
		checkpointMask = -1;
		setCameraPosition(actors[playerIndex].posX - 0x1155, actors[playerIndex].posY - 0x1155);
		clearEffects();
		initStage(stageMode, levelPlayerCount);
		// The wavy layer range is reset to 0..1.
		layerFrom = 0; 
		layerTo = 1;
		
		// As in startLevel: loadGhost needs an empty ghost list, which resetReplay leaves filled.
		initReplay();
		if (stageMode == 0 && levelPlayerCount <= 1) {
			loadGhost();
		}
	}

	// === 构造函数与初始化 ===
	public GameScreen() {
		super(false);
	}

	public GameScreen(MainMidlet main) {
		super(false);
		mainMidlet = main;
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
		public int characterId;
	}
}
