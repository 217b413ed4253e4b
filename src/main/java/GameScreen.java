/*
 * Turns packed sprite data into cached Images by building an indexed-colour PNG in memory for each
 * frame, and loads and plays the sound resources. loadSection reads frames one by one through
 * readFrame. readFrame parks the raw pixels at the tail of buffer2, keeps a copy in rowBuffer, and
 * has encodeFrame write a whole PNG from index 0 of buffer2 for Image.createImage. Flipped or
 * rotated variants are rebuilt from rowBuffer by applyTransform. Palettes must load before any
 * frame is encoded, and playSoundEffect arbitrates between sounds by priority and play time.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
  public static final byte[] ihdrTag = "IHDR".getBytes();
  public static final byte[] PLTE_TYPE = "PLTE".getBytes();
  public static final byte[] pngTrnsTag = "tRNS".getBytes();
  public static final byte[] endChunkType = "IEND".getBytes();
  public static final byte[] idatChunkType = "IDAT".getBytes();
  /**
   * Running CRC-32 register shared by writeChunk and layoutText; writeChunk resets it to -1 before
   * each chunk and inverts it at the end.
   */
  public static int crc;
  /**
   * Holds the 256-entry CRC table, built lazily by layoutText on first use.
   */
  public static int[] colorBuffer;
  /**
   * One RGB565 table per palette index, read once by loadPalettes; entry 0 of each table is never
   * read from the resource and stays 0.
   */
  public static short[][] palettes = null;
  /**
   * Set only after every palette was read, so a failed load is tried again on the next call.
   */
  public static boolean isRunning = false;
  /**
   * Payload scratch for the chunk being written; 4096 bytes fit one stored block of 4087 pixel
   * bytes plus its 5-byte block header.
   */
  public static byte[] buffer = new byte[4096];
  /**
   * Holds both the PNG being encoded, written from index 0, and the raw pixels of the current
   * frame, placed at its tail by readFrame.
   */
  public static byte[] buffer2 = new byte[12611];
  /**
   * Palette index of the current frame, read by readFrame and used by encodeFrame to pick from
   * palettes.
   */
  public static int colorType;
  /**
   * Width of the current frame in its source layout; used as the row length by encodeFrame and the
   * blit methods.
   */
  public static int fontHeight;
  /**
   * Height of the current frame in its source layout.
   */
  public static int frameHeight;
  /**
   * Write position in buffer2 while a PNG is being built; encodeFrame resets it to 0.
   */
  public static int frameCount;
  /**
   * Distance from angle to the first pixel byte, set by encodeFrame and used as the pixel offset
   * by the transforms.
   */
  public static int hashSeed;
  /**
   * Offset in buffer2 where the current frame's raw data starts, set by loadRowBuffer.
   */
  public static int angle;
  /**
   * Byte length of the PNG most recently written to buffer2, passed to createImage.
   */
  public static int cacheTick;
  /**
   * Untouched copy of the current frame's raw data, so each variant starts from the original
   * pixels even after encoding has overwritten buffer2.
   */
  public static byte[] rowBuffer = new byte[12611];
  /**
   * True while buffer2 holds transposed pixels, which makes encodeFrame swap width and height in
   * the header.
   */
  public static boolean flipped;
  /**
   * Decoded frames; a frame's base image is followed directly by its transformed variants.
   */
  public static Image[] imageCache = new Image[1059];
  /**
   * imageFlags[k] holds the transform id of the image in slot k + 1, and 15 marks the slot of a
   * frame's last variant.
   */
  public static int[] imageFlags = new int[1059];
  public static int imageIndex = 0;
  /**
   * Priority of the sound started last; lower priorities are dropped while it plays.
   */
  public static int frameCount2 = 0;
  /**
   * Length of one play of the current sound, in the same units as clockMillis.
   */
  public static int frameCount3 = 0;
  /**
   * Loop count of the current sound; 0 or less counts as playing until replaced.
   */
  public static int baseIndex = 1;
  /**
   * Per sound group, whether loadSound has read all its entries.
   */
  private static boolean[] soundActive;
  private static int currentMidi;
  /**
   * Raw MIDI bytes per slot, fed to an MMAPI Player by playMidi.
   */
  private static byte[][] recordData;
  /**
   * Ignores every event; it is registered on each new Player.
   */
  private static PlayerListener playerListener  = new PlayerListener() {
    public final void playerUpdate(Player player, String eventType, Object eventData) { }
  };
  private static Player player;
  private static VolumeControl volumeControl;
  private static Sound[] sounds;
  private static int currentSfx;
  /**
   * True once initSound has run; loadSound initialises when it is false and unloadSound then does
   * nothing.
   */
  private static boolean paused = false;
  public static Font smallFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
  public static Font boldFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  public static Font fontLarge=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE);
  public static Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
  public static int drawFlag;
  public static int selectedIndex = -1;
  public static int hoveredItem = -1;
  public static Graphics canvasGraphics = null;
  public static int cameraX3 = 0;
  public static int cameraY2 = 0;
  public static int canvasWidth = 208;
  public static int angle2 = 208;
  public static int tick;
  public static int clockMillis;
  public static int accumTime;
  public static int spriteCount;
  public static boolean showArrows;
  public static int animPhase2;
  public static boolean frozen;
  public static int currentTime;
  public static int ammo;
  public static int menuX;
  public static int avgFrameTime;
  public static int cachedStep;
  public static int[] flagMasks = new int[4];
  public static byte[] options;
  public static byte[] dataBuffer;
  public static short[] configValues;
  public static int[] dataSizes;
  public static boolean clearPending;
  public static byte clearTile;
  public static boolean isSoundOn;
  public static int frameTimer;
  public static DataInputStream dataStream;
  public static boolean reachabilityQueued = true;
  public static long elapsedMillis = 0L;
  public static String[] texts = new String[204];
  public static int[] hashTableValues = new int[20];
  public static boolean[] unlockFlags = new boolean[80];
  public static boolean[] combatLocked = new boolean[20];
  public static int bestRank = 0;
  public static boolean later;
  public static Graphics graphics;
  public static boolean useGradient = false;
  public static boolean sortColumnToggle;
  public static ByteArrayOutputStream byteBufferOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteBufferIn;
  public static DataInputStream dataIn;
  public static boolean needsFullSave;
  public static boolean menuOpen;
  public static boolean wasResized;
  public static boolean selectionMode;
  public static boolean optionsChanged;
  public static GameMidlet parent;
  public static Thread gameThread;
  public static GameScreen instance;
  public static int audioStrength;
  public static Object lock = new Object();
  public static boolean needsRedraw;
  public static boolean selectionId;
  public static boolean inShop;
  public static boolean inDialog;
  public static boolean inCutsceneDialog;
  public static boolean inCharacterSelect;
  public static int dialogState;
  public static String dialogText;
  public static int[] markerX = new int[5];
  public static int[] markerY = new int[5];
  public static int[] counters = new int[20];
  public static int menuIndex;
  public static int menuSubIndex;
  public static int screenShakeX;
  public static int bossTimer;
  public static int bossPhase;
  public static int totalPages;
  public static int hudAnimIndex;
  public static int lastHpUpdate;
  public static int pageScrollOffset;
  public static int cardSlideAnim;
  public static int scrollTarget;
  public static int scrollSpeed;
  public static String statusText;
  public static short[] mapData = new short[720];
  public static short[] objectData = new short[120];
  public static short[] eventData = new short[80];
  public static short[] pathData = new short[120];
  public static int viewX;
  public static int viewY;
  public static int viewWidth;
  public static int viewHeight;
  public static int targetX;
  public static int targetY;
  public static int playerX;
  public static int playerY;
  public static int playerDir;
  public static int playerSpeed;
  public static int playerState;
  public static int playerFrame;
  public static int stepCounter;
  public static int moveTimer;
  public static int turnTimer;
  public static int waitTimer;
  public static String messageText;
  public static boolean messageVisible;
  public static int messageTimer;
  public static int messageLine;
  public static int messageLines;
  public static int choiceIndex;
  public static int choiceCount;
  public static int pageIndex;
  public static int pageCount;
  public static int scrollLine;
  public static int scrollMax;
  public static boolean choiceActive;
  public static String titleText;
  public static boolean titleVisible;
  public static int stageIndex;
  public static int stageCount;
  public static int areaIndex;
  public static int areaCount;
  public static byte[] stageFlags;
  public static byte[] areaFlags;
  public static boolean stageLoaded;
  public static short[][] stageTables;
  public static int[] itemCounts = new int[12];
  public static int itemIndex;
  public static short[] enemyStats;
  public static short[] itemStats;
  public static Random random;
  public static int lastRoll;
  public static int rollCount;
  public static String[] itemNames;
  public static int[] unitX;
  public static int[] unitY;
  public static int[] unitHp;
  public static int[] unitMaxHp;
  public static int[] unitState;
  public static int unitCount;
  public static int[] actionTimers;
  public static int[] actionMeterCharge;
  public static int[] pLastLp;
  public static int[] unitTargets;
  public static int selectedCardIndex;
  public static int bonusPoints;
  public static int cameraX2;
  public static boolean showLeftArrow;
  public static boolean showRightArrow;
  public static int focusIndex;
  public static byte[] menuTexts;
  public static int bufferPos;
  public static int[] blockSizes;
  public static byte[] compressedData;
  public static byte musicTrack;
  public static int runLength;
  public static int[] blockOffsets;
  public static byte[] blockState;
  public static int baseOffset;
  public static int deadlineTick;
  public static int loadCount;
  public static boolean pendingSave;
  public static boolean loopActive;
  public static int file;
  public static int soundVolume;
  public static boolean isMuted;
  public static boolean musicPaused;
  public static int fadeTimer;
  public static int gameStage;
  public static boolean inputLocked;
  public static int hiScore;
  public static int bonusCount;
  public static int[] bonusA;
  public static int[] bonusB;
  public static int[] bonusC;
  public static int collectedCount;
  public static int killCounter;
  public static int totalKills;
  public static int weaponClearCount;
  public static boolean bonusAvailable;
  public static int bonusAmount;
  public static boolean ended;
  public static boolean finalUnlocked;
  public static int lastTick;
  public static int creditTimer;
  public static boolean creditsShown;
  public static boolean isAllCleared;
  public static int dialogIndex;
  public static int cutsceneFrame;
  public static int dialogIndex2;
  public static int dialogLength;
  public static short[] levelTiles;
  public static SpriteDef[] spriteDefs;
  public static boolean wasPaused;
  public static int levelIndex2;
  public static short[] levelInfo;
  public static short[] levelBounds;
  public static int afterKillTicks;
  public static int maxY;
  public static int idleStartTick;
  public static int idleTimeout;
  public static int idleTicks;
  public static boolean idleExpired;
  public static boolean backPressed;
  public static int[] pathNodes;
  public static String[] levelNames;
  public static boolean postKill;
  public static int currentOpId;
  public static int resultsTimer;
  public static int pollCursor;
  public static int introTimer;
  public static int introJBase;
  public static int dragX;
  public static int dragY;
  public static int dragStartX;
  public static boolean inResults;
  public static String resultTitle;
  public static String resultText;
  public static int dragStartY;
  public static int dragStartPixX;
  public static int dragStartPixY;
  public static int dragOriginCol;
  public static int dragOriginRow;
  public static boolean unlockedAll;
  public static int dragCurCol;
  public static int dragCurRow;
  public static int dragColDir;
  public static int dragRowDir;
  public static int resultsBarHover;
  public static int[] shardCounts;
  public static int mapHover;
  public static boolean ejectActive;
  public static boolean dirty;
  public static int[] opShardCounts;
  public static int mapRisePct;
  public static int ejectX;
  public static Layer[] layers;
  public static Actor hero;
  public static Projectile[] projectiles;
  public static Actor[] actors;
  public static int[] expectedResult;
  public static int[] levelBaseTimes;
  public static int[] keyMapping;
  public static int[] actorX;
  public static int[] actorY;
  public static int[] actorDx;
  public static int[] actorDy;
  public static int[] actorHp;
  public static int[] actorState;
  public static int[] actorFrame;
  public static int[] actorTimer;
  public static int moveCount;
  public static int saveMessageTimer;
  public static int flipCount;
  public static int frozenTimer;
  public static int trayClearTapped;
  public static int spawnTimer;
  public static int spawnIndex;
  public static int spawnCount;
  public static boolean menuActive;
  public static int flashTimer;
  public static int flashColor;
  public static int comboCount;
  public static int comboTimer;
  public static int scoreValue;
  public static int scoreShown;
  public static short[] spawnTable;
  public static int waveIndex;
  public static int waveCount;
  public static int waveTimer;
  public static int bossHp;
  public static int bossMaxHp;
  public static int bossX;
  public static int bossY;
  public static int bossState;
  public static int[] bossPattern;
  public static int patternIndex;
  public static short[] patternTable;
  public static int effectCount;
  public static int effectTimer;
  public static int lastKey;
  public static int keyStates;
  public static int keyRepeat;
  public static int keyHoldTime;
  public static int[] effectOrder;
  public static int activeEffects;
  public static Effect[] effects;
  public static int timerStart;
  public static int timerLimit;
  public static int pauseTick;
  public static int resumeTick;
  public static int loadProgress;
  public static int loadTotal;
  public static short[] textOffsets;
  public static boolean topSelected;

  // CRC-32 lookup table used for PNG chunk checksums
  private static void buildCrcTable() {
    // Reflected CRC-32 with polynomial 0xEDB88320, one table entry per byte value, as PNG
    // requires.
    colorBuffer = new int[256];
    for (int index = 0; index < 256; index++) {
      int value = index;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 0x1) != 0) {
          value = 0xEDB88320 ^ value >>> 1;
        } else {
          value >>>= 1;
        }
      }
      colorBuffer[index] = value;
    }
  }

  /**
   * Feeds length bytes into crc one at a time by table lookup; the & 0xFF keeps sign-extended
   * bytes inside the table.
   */
  private static void layoutText(byte[] bytes, int length) {
    if (colorBuffer == null) {
      buildCrcTable();
    }
    for (int i = 0; i < length; i++) {
      crc = colorBuffer[(crc ^ bytes[i]) & 0xFF] ^ crc >>> 8;
    }
  }

  /**
   * Stores value big-endian at buffer[offset..offset+3], as PNG header fields need.
   */
  private static void putInt(int offset, int value) {
    buffer[offset] = (byte)(value >>> 24);
    buffer[offset + 1] = (byte)(value >>> 16 & 0xFF);
    buffer[offset + 2] = (byte)(value >>> 8 & 0xFF);
    buffer[offset + 3] = (byte)(value & 0xFF);
  }

  private static void appendBytes(byte[] bytes, int length) {
    for (int i = 0; i < length; i++) {
      buffer2[frameCount++] = bytes[i];
    }
  }

  /**
   * Appends value big-endian to buffer2 and moves frameCount on by four.
   */
  private static void appendInt(int value) {
    buffer2[frameCount++] = (byte)(value >>> 24);
    buffer2[frameCount++] = (byte)(value >>> 16);
    buffer2[frameCount++] = (byte)(value >>> 8);
    buffer2[frameCount++] = (byte)value;
  }

  // Writes a PNG chunk (length, type, data from buffer, CRC) into buffer2
  private static void writeChunk(byte[] type, int length) {
    // The CRC covers the type and data but not the length field, so it starts only after the
    // length is appended.
    crc = -1;
    appendInt(length);

    appendBytes(type, 4);
    appendBytes(buffer, length);

    layoutText(type, 4);
    layoutText(buffer, length);

    appendInt(crc ^ 0xFFFFFFFF);
  }

  // Builds an indexed-colour PNG in buffer2 from the pixel data starting at srcPos,
  // using stored (uncompressed) deflate blocks
  private static int encodeFrame(int srcPos) throws Exception {
    // The first chunk is always the 8-byte PNG signature; output begins at buffer2[0] and
    // overwrites any earlier image.
    frameCount = 0;

    appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);

    // After a rotation flipped is true and the dimensions swap, e.g. a 3-wide, 2-tall frame is
    // written as 2 wide and 3 tall.
    int width = flipped ? frameHeight : fontHeight;
    int height = flipped ? fontHeight : frameHeight;
    int paletteIndex = colorType;
    putInt(0, width); putInt(4, height);

    // IHDR fields after width and height: bit depth 8, colour type 3 (indexed), and zero
    // compression, filter and interlace methods.
    buffer[8] = 8; buffer[9] = 3; buffer[10] = 0; buffer[11] = 0; buffer[12] = 0;
    writeChunk(ihdrTag, 13);

    // RGB565 palette entries expanded to 8 bits per channel
    for (int entryIndex = 1; entryIndex < palettes[paletteIndex].length; entryIndex++) {
      // Each channel is widened by repeating its top bits: 5-bit red 31 gives 248 + 7 = 255, and
      // 16 gives 128 + 4 = 132; 6-bit green 63 gives 252 + 3 = 255.
      int entry = palettes[paletteIndex][entryIndex];

      int red = entry >> 11 & 0x1F;
      buffer[entryIndex * 3] = (byte)((red << 3) + (red >> 2));
      int green = entry >> 5 & 0x3F;
      buffer[entryIndex * 3 + 1] = (byte)((green << 2) + (green >> 4));
      int blue = entry & 0x1F;
      buffer[entryIndex * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
    }
    writeChunk(PLTE_TYPE, palettes[paletteIndex].length * 3 + 3);

    // The single tRNS byte is buffer[0], which still holds the top byte of the width written for
    // IHDR, so for any width below 2^24 palette entry 0 gets alpha 0.
    writeChunk(pngTrnsTag, 1);

    // In the calls shown, srcPos equals angle, so hashSeed is 0 and the pixels start right at
    // angle.
    hashSeed = srcPos - angle;
    // Two-byte zlib stream header, sent as an IDAT chunk of its own; PNG decoders join all IDAT
    // payloads into one stream.
    buffer[0] = 120;
    buffer[1] = -38;
    writeChunk(idatChunkType, 2);
    int adler1 = 1, adler2 = 0;
    // Each scanline carries one extra filter byte, so a 10 by 4 frame gives 44 bytes of
    // uncompressed data.
    int total = (width + 1) * height;
    int remaining = total;
    int pixelCount = 0;
    do {
      int chunkLength = remaining;
      // 4087 data bytes plus 5 header bytes is the most that fits in buffer.
      if (remaining > 4087) {
        chunkLength = 4087;
      }
      remaining -= chunkLength;
      for (int k = 0; k < chunkLength; k++) {
        int sample = 0;
        // every scanline starts with a zero filter byte
        if (pixelCount % (width + 1) != 0) {
          sample = buffer2[srcPos];
          srcPos++;
        }
        pixelCount++;
        // Data starts at buffer[5], behind the stored-block header filled in after the loop.
        buffer[k + 5] = (byte)sample;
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
        buffer[0] = 1;
      } else {
        buffer[0] = 0;
      }
      buffer[1] = (byte)(chunkLength & 0xFF);
      buffer[2] = (byte)(chunkLength >>> 8 & 0xFF);
      buffer[3] = (byte)(-1 - chunkLength & 0xFF);
      buffer[4] = (byte)(-1 - chunkLength >>> 8 & 0xFF);
      writeChunk(idatChunkType, chunkLength + 5);
    } while (remaining > 0);
    // The Adler-32 trailer is big-endian (second sum high, first low) and goes in its own IDAT
    // chunk after the last block.
    putInt(0, (adler2 << 16) + adler1);
    writeChunk(idatChunkType, 4);
    writeChunk(endChunkType, 0);
    cacheTick = frameCount;
    // Returned position is past every pixel byte read, i.e. the start plus width times height.
    return srcPos;
  }

  private static void loadPalettes() {
    if (isRunning) {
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
      isRunning = true;
    } catch (Exception ex) {
      return;
    }
  }

  private static Image createImage(byte[] bytes, int offset, int length) {
    Image image;
    return image = Image.createImage(bytes, offset, length);
  }

  private static void loadRowBuffer(int start, int count) {
    // Records the start of the frame's raw data in angle, which applyTransform and the blits later
    // write back to.
    angle = start;
    for (int i = 0; i < count; i++) {
      rowBuffer[i] = buffer2[i + start];
    }
  }

  private static void blitMirrored(boolean flipX, boolean flipY) {
    // Mirroring keeps the dimensions, so flipped is cleared for encodeFrame.
    flipped = false;
    int step = 1, skip = 0;
    int pos = angle + hashSeed;
    int srcIndex = hashSeed;
    // Horizontal mirror: writing goes backwards from the end of each row, and skip = 2 * width
    // moves from one before a row's start to the end of the next; for width 3 the first row goes
    // to positions 2, 1, 0, the next to 5, 4, 3.
    if (flipX) {
      step = -1;
      pos += fontHeight - 1;
      if (!flipY) {
        skip = fontHeight * 2;
      }
    }
    // Vertical mirror starts at the last row, and skip = -2 * width steps back two rows after each
    // forward pass; with both flips skip stays 0 and the whole frame is written in reverse.
    if (flipY) {
      pos += fontHeight * (frameHeight - 1);
      if (!flipX) {
        skip = -fontHeight * 2;
      }
    }
    for (int row = 0; row < frameHeight; row++) {
      for (int col = 0; col < fontHeight; col++) {
        buffer2[pos] = rowBuffer[srcIndex];
        pos += step;
        srcIndex++;
      }
      pos += skip;
    }
  }

  /**
   * Writes the frame transposed: source pixel at row r, column c lands at destination row c,
   * column r, in a frame frameHeight wide and fontHeight tall, before any flip.
   */
  private static void blitRotated(boolean flipX, boolean flipY) {
    flipped = true;
    // swap stored width and height
    buffer2[angle] = rowBuffer[2];
    buffer2[angle + 1] = rowBuffer[3];
    buffer2[angle + 2] = rowBuffer[0];
    buffer2[angle + 3] = rowBuffer[1];
    // One step per source column moves down one destination row; after a source row pos sits width
    // * height past its start, and rowStep brings it back to the top of the next destination
    // column.
    int colStep = frameHeight;
    int rowStep = -fontHeight * frameHeight + 1;
    int pos = angle + hashSeed;
    int srcIndex = hashSeed;
    // Both flips start at the last cell and walk backwards, giving destination row width - 1 - c,
    // column height - 1 - r.
    if (flipX && flipY) {
      colStep = -frameHeight;
      rowStep = frameHeight * fontHeight - 1;
      pos += fontHeight * frameHeight - 1;
    } else if (flipX) {
      rowStep = -frameHeight * fontHeight - 1;
      pos += frameHeight - 1;
    } else if (flipY) {
      rowStep = frameHeight * fontHeight + 1;
      colStep = -frameHeight;
      pos += frameHeight * (fontHeight - 1);
    }
    for (int row = 0; row < frameHeight; row++) {
      for (int col = 0; col < fontHeight; col++) {
        buffer2[pos] = rowBuffer[srcIndex];
        pos += colStep;
        srcIndex++;
      }
      pos += rowStep;
    }
  }

  /**
   * Copies the bytes before the pixels back from rowBuffer, rewrites the pixels with the blit for
   * transform, then re-encodes from angle; ids 0 and anything above 7 encode the frame unchanged.
   */
  private static void applyTransform(int transform) throws Exception {
    int index = 0;

    while (true) {
      if (index >= hashSeed) {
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
        encodeFrame(angle);
        return;
      }
      buffer2[index + angle] = rowBuffer[index];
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
    int frameIndex = findFrameIndex(id, 0);
    return imageCache[frameIndex].getHeight();
  }

  private static int getFrameWidth(int id) {
    int frameIndex = findFrameIndex(id, 0);
    return imageCache[frameIndex].getWidth();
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
        tickFrame(2, index);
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
      fontHeight = dataStream.readUnsignedShort();
      frameHeight = dataStream.readUnsignedShort();
      colorType = dataStream.readUnsignedByte();

      int size = fontHeight;
      if (colorType == 255) {
        size *= 4;
      }
      size *= frameHeight;

      // Pixels go to the end of buffer2 so the PNG can be written from index 0 of the same array;
      // this only works while the output stays behind the pixel bytes still to be read.
      int offset = 12611 - size - 1;
      readFully(offset, size, buffer2);
      flipped = false;
      loadRowBuffer(offset, size);
      encodeFrame(offset);
      imageCache[index] = createImage(buffer2, 0, cacheTick);

      byte flagByte;
      int flagCount;
      // low nibble: number of transformed variants that follow
      if ((flagCount = (flagByte = dataStream.readByte()) & 0xF) > 0) {

        int[] ids = new int[flagCount];
        for (int i = 0; i < flagCount; i++) {
          ids[i] = dataStream.readByte();
        }
        for (int i = 0; i < flagCount; i++) {
          int transform = ids[i];
          applyTransform(transform);
          imageCache[index + 1] = createImage(buffer2, 0, cacheTick);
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

  private static void drawFrame(int frameId, int x, int y, int anchor, int align) {
    int width = getFrameWidth(frameId);
    int height = getFrameHeight(frameId);

    // Transposed variants show the frame with width and height swapped, so alignment offsets use
    // the displayed size.
    if (align == 1 || align == 3 || align == 6 || align == 7) {
      int swap = width;
      width = height;
      height = swap;
    }
    int drawX = x - scaleForAlignA(anchor, width);
    int drawY = y - scaleForAlignB(anchor, height);
    int index = findFrameIndex(frameId, align);

    graphics.drawImage(imageCache[index], drawX, drawY, 0);
  }

  private static void setVolume(int level) {
    if (player != null) {
      // Maps level 0..64 to 0..100: 32 gives 3200 >> 6 = 50, and 80 gives 125, clamped to 100; the
      // * 256 >> 8 leaves the value unchanged.
      int volume = (level * 100 >> 6) * 256 >> 8;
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
   * Resets all sound state and sets paused, which loadSound and unloadSound use as the initialised
   * mark.
   */
  private static void initSound() {
    player = null;
    currentMidi = -1;
    soundActive = new boolean[6];
    recordData = new byte[14][];
    sounds = new Sound[0];
    currentSfx = -1;
    for (int i = 0; i < 6; i++) {
      soundActive[i] = false;
    }
    paused = true;
  }

  private static void loadSound(int soundIndex) {
    if (!paused) {
      initSound();
    }
    if (soundActive[soundIndex]) {
      return;
    }
    // configValues[351 + group] is the group's first sound entry and configValues[345 + group] its
    // entry count; entries are read from the stream in that order.
    short start = configValues[351 + soundIndex];
    short count = configValues[345 + soundIndex];
    int size = dataSizes[4 + start];
    try {
      openResource("s", size);
      for (int i = start; i < start + count; i++) {
        tickFrame(3, i);
        // dataBuffer gives each entry's type and dataSizes[32 + i] its byte length; type 2 becomes
        // a Sound, type 1 is kept as raw bytes for a MIDI Player.
        byte type = dataBuffer[i];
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
            recordData[slot] = new byte[length];
            readFully(0, length, recordData[slot]);
            break;
          }
          default:
            // Unknown types are skipped by their length so the next entry is read from the right
            // position.
            skipData((long) length);
            break;
        }
      }
      // Set only after every entry was read, so a failed group is read again on the next call.
      soundActive[soundIndex] = true;
    } catch (Exception ex) {
      return;
    }
  }

  private static void unloadSound(int soundIndex) {
    // Does nothing before initSound has run.
    if (!paused) {
      return;
    }
    stopSoundIfInRange(soundIndex);
    if (soundActive[soundIndex]) {
      short start = configValues[351 + soundIndex];
      short count = configValues[345 + soundIndex];

      // Nulling the slots drops the loaded data; soundActive is cleared so loadSound will read the
      // group again.
      for (int i = start; i < start + count; i++) {
        byte type;
        switch (type = dataBuffer[i]) {
          case 2: {
            short slot = configValues[357 + i];
            sounds[slot] = null;
            break;
          }
          case 1: {
            short slot = configValues[357 + i];
            recordData[slot] = null;
            break;
          }
        }
      }
      soundActive[soundIndex] = false;
    }
  }

  private static void playMidi(int recordIndex, String mimeType, int loops) {
    // Only one Player is kept, so the previous one is stopped before a new one is created.
    stopPlayer();
    try {
      player = Manager.createPlayer(new ByteArrayInputStream(recordData[recordIndex]), mimeType);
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
    byte type = dataBuffer[soundIndex];

    // options[0] of 0 means sound is switched off, and entries of type 0 never play.
    if (options[0] == 0 || type == 0) {
      return;
    }
    // a lower-priority sound may not interrupt one that is still playing
    if (priority < frameCount2 && (baseIndex <= 0 || clockMillis < imageIndex + baseIndex * frameCount3)) {
      return;
    }
    stopPlayer();
    // Records start time, priority, length and loop count so later calls can apply the blocking
    // rule.
    imageIndex = clockMillis;
    frameCount2 = priority;
    frameCount3 = dataSizes[18 + soundIndex];
    baseIndex = loops;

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
}
