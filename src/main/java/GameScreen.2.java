/*
 * Runs a canvas game on its own thread. run loads the configuration tables from a resource and
 * does one-time setup. It then loops: update frame timing, drain queued key events, advance
 * whichever state is active, and ask the UI thread to paint. Key presses and releases arrive on
 * the UI thread and are queued in shared static arrays that the loop empties once per frame.
 * Painting is a handshake through keyLeft and keyRight, so the loop waits until paint has
 * finished. Settings persist in a record store as a length-prefixed, padded record, and strings
 * and binary blocks are read from bundled resources through one shared stream.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int pixels[];
    public static int colorIndex;
    public static final byte pngTrnsTag[] = "tRNS".getBytes();
    public static final byte iendType[] = "IEND".getBytes();
    public static final byte idatType[] = "IDAT".getBytes();
    public static short palettes[][];
    public static boolean isRunning = false;
    public static byte scratchBuffer[] = new byte[4096];
    public static byte buffer2[] = new byte[12611];
    public static boolean flipped;
    public static int sectionCount;
    public static int frameHeight;
    public static byte rowBuffer[] = new byte[12611];
    public static Image imageCache[] = new Image[1059];
    public static int imageIndex = 0;
    public static int frameCount2 = 0;
    public static int frameCount3 = 0;
    public static int baseIndex = 1;
    private static boolean soundActive[];
    /**
     * Index of the music section currently playing; -1 means no player is active, and
     * stopSoundIfInRange compares section ranges against it.
     */
    private static int currentMidi;
    private static byte recordData[][];
    /**
     * Listener that ignores every player event.
     */
    private static PlayerListener playerListener = new PlayerListener() {

        public final void playerUpdate(Player player1, String s, Object obj) {
        }

    };
    private static Player player;
    private static Sound sounds[];
    /**
     * Channel index of the Sound currently playing, or -1 when none; stopSoundChannel only stops a
     * type-2 channel if it matches this.
     */
    private static int currentSfx;
    /**
     * stopPlayer does nothing unless this is true.
     */
    private static boolean initialized = false;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font fontLarge = Font.getFont(64, 0, 16);
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Colour used for the one-pixel outline drawn by drawOutlinedString.
     */
    public static int drawFlag;
    /**
     * selectedIndex, hoveredItem and screenGraphics form the cache that applyFont checks before
     * calling setFont; paint sets selectedIndex to -1 so the first applyFont of each paint always
     * sets the font.
     */
    public static int selectedIndex = -1;
    public static int hoveredItem = -1;
    public static Graphics screenGraphics = null;
    /**
     * cameraX3, cameraY2, canvasWidth and screenSize hold the clip rectangle last set by
     * setClipRect, so applyClip can restore it.
     */
    public static int cameraX3 = 0;
    public static int cameraY2 = 0;
    public static int canvasWidth = 208;
    public static int screenSize = 208;
    public static int tick;
    /**
     * Smoothed clock in milliseconds since baseTime, advanced by updateFrameTiming toward the real
     * elapsed time.
     */
    public static int clockMillis;
    public static int accumTime;
    public static int animPhase;
    public static boolean showArrows;
    public static int animPhase2;
    public static boolean frozen;
    public static int currentTime;
    public static int ammo;
    public static int menuX;
    public static int avgFrameTime;
    public static int baseTime;
    /**
     * The last four currentTime samples, oldest at index 0 and newest at index 3; menuX counts how
     * many of them are valid.
     */
    public static int flagMasks[] = new int[4];
    /**
     * 21-byte settings record: index 1 enables vibration, index 2 enables lights, and index 3 is
     * moved into currentStyle at load.
     */
    public static byte options[];
    public static byte dataBuffer[];
    /**
     * 579 shorts read from resource "i". Offset 18 gives a key index, 33 onward gives string group
     * bounds, and 345, 351 and 357 begin per-channel sound tables.
     */
    public static short configValues[];
    /**
     * 166 ints from resource "i"; loadStringGroup uses entry n as the byte offset of string group
     * n inside resource "l".
     */
    public static int dataSizes[];
    /**
     * Set only at the end of initOnce's setup; it makes initOnce run once and enables the
     * two-argument updateFrameTiming.
     */
    public static boolean autoRepeat;
    public static byte currentStyle;
    public static boolean dirty3;
    public static int dotCounter;
    /**
     * The only open resource stream; openResource closes any previous one before replacing it, so
     * only one resource can be read at a time.
     */
    public static DataInputStream dataStream;
    public static boolean lightsEnabled = true;
    public static long elapsedMillis = 0L;
    public static String strings[] = new String[204];
    /**
     * itemCounts holds each queued key as key+20, and enemyAlive holds whether that entry was a
     * press or a release; mode is the queue length. flagTable holds the held state of each of the
     * 80 key indices.
     */
    public static int itemCounts[] = new int[20];
    public static boolean flagTable[] = new boolean[80];
    public static boolean enemyAlive[] = new boolean[20];
    public static int mode = 0;
    public static boolean dirty;
    public static Graphics graphics;
    /**
     * Paint handshake: keyLeft true means a paint has been requested, and keyRight true means the
     * last requested paint has finished.
     */
    public static boolean keyLeft = false;
    public static boolean keyRight;
    public static boolean fastMode;
    public static boolean exitRequested;
    public static boolean keyFire;
    public static boolean dirty2;
    public static boolean inputActive;
    public static MainMidlet currentLevel;
    /**
     * The run loop checks this often and exits once it is null.
     */
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastInputTick;
    /**
     * Monitor that the idle wait in run sleeps on and that keyPressed notifies.
     */
    public static Object inputLock = new Object();
    public static boolean canSleep;
    public static boolean menuDirty;
    public static boolean inMenu;
    public static boolean inDialog;
    public static boolean submenuOpen;
    public static boolean inDialog2;
    public static String dialogText;
    public static int lastSelection;
    public static int bulletX;
    public static int bulletY;
    public static int lirHint;
    public static int selectedItem;
    public static int menuScroll;
    public static int boxWidthHint;
    public static int dialogY3;
    public static int dialogH2;
    public static int dialogW;
    public static String bgmName;
    public static boolean dialogCenter;
    public static int titleIndex;
    public static String statusText;
    public static boolean dozing;
    public static int titleState;
    public static int hudValue;
    public static int loadProgress;
    public static int levelIndex;
    public static int levelState;
    public static int levelResult;
    public static int gameState;

    /**
     * Type 2 channels play a Sound whose index comes from configValues[357 + idx], and they are
     * stopped only if they are the current sfx channel. Any other type stops the music player
     * instead.
     */
    private static void stopSoundChannel(int idx) {
        short soundIdx = configValues[357 + idx];
        byte soundType = dataBuffer[idx];
        if (soundType == 2) {
            if (idx == currentSfx) {
                imageIndex = 0;
                frameCount2 = 0;
                frameCount3 = 0;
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
        if (soundActive[idx]) {
            short sectionIdx = configValues[351 + idx];
            short length = configValues[345 + idx];
            if (sectionIdx <= currentMidi && sectionIdx + length > currentMidi) {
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
            imageIndex = 0;
            frameCount2 = 0;
            frameCount3 = 0;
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
    private static void setDimmedColor(int color) {
        int dimmed = color & 0xf0f0f0;
        dimmed += dimmed >> 4;
        graphics.setColor(dimmed);
    }

    /**
     * Returns half of val when bit 1 is set, all of it when only bit 8 is set, and 0 otherwise;
     * bit 1 wins, so opts 9 with val 40 gives 20.
     */
    private static int scaleForAlignA(int opts, int val) {
        if ((opts & 1) != 0) {
            return val >> 1;
        }
        if ((opts & 8) != 0) {
            return val;
        }
        return 0;
    }

    /**
     * Same rule as scaleForAlignA on bits 2 and 0x20: opts 0x22 with val 30 gives 15.
     */
    private static int scaleForAlignB(int opts, int val) {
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
     * drawn four times in drawFlag, shifted one pixel left, up, right and down. The caller's
     * colour is then restored and the text drawn on top, which leaves an outline.
     */
    private static void drawOutlinedString(int opts, String text, int x, int y, int anchor) {
        applyFont(graphics, opts & 0x7f);
        int oldColor = graphics.getColor();
        graphics.setColor(drawFlag);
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
        Font font = fontForStyle(opts);
        return font.stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 map to a font; any other value of the low seven bits gives null.
     */
    private static Font fontForStyle(int opts) {
        switch (opts & 0x7f) {
            case 0:
                return smallFont;
            case 1:
                return boldFont;
            case 2:
                return fontLarge;
            case 16:
                return font;
        }
        return null;
    }

    /**
     * setFont is skipped only if the graphics, the tick and the style all match the last call.
     * Because tick changes every frame, the cache never lasts longer than one frame.
     */
    private static void applyFont(Graphics g, int opts) {
        int key = opts & 0x7f;
        if (screenGraphics == g && hoveredItem == tick && selectedIndex == key) {
            return;
        }
        screenGraphics = g;
        hoveredItem = tick;
        selectedIndex = key;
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
                return boldFont.getHeight();
            case 2:
                return fontLarge.getHeight();
            case 16:
                return font.getHeight();
        }
        return -1;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        cameraX3 = x;
        cameraY2 = y;
        canvasWidth = w;
        screenSize = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(cameraX3, cameraY2, canvasWidth, screenSize);
    }

    /**
     * baseTime is truncated to int, and every later time in this class is measured relative to it.
     */
    private static void resetTimers() {
        baseTime = (int)System.currentTimeMillis();
        clockMillis = 0;
        currentTime = 0;
        ammo = 0;
        resetFrameStats();
    }

    /**
     * clockMillis restarts at the real elapsed time and the sample history is cleared, so the
     * frame-time average builds up again from fresh samples.
     */
    private static void resetFrameStats() {
        tick = 0;
        menuX = 0;
        animPhase = 0;
        accumTime = 0;
        frozen = false;
        clockMillis = (int)System.currentTimeMillis() - baseTime;
        for (int i = 0; i < 4; i++)
        {
            flagMasks[i] = 0;
        }

        elapsedMillis = 0L;
        showArrows = true;
        animPhase2 = 0;
    }

    /**
     * ammo keeps the previous smoothed clock so that delta can detect a large jump in real time.
     */
    private static void updateFrameTiming() {
        tick++;
        ammo = clockMillis;
        currentTime = (int)System.currentTimeMillis() - baseTime;
        int delta = currentTime - ammo;
        for (int i = 0; i < 3; i++)
        {
            flagMasks[i] = flagMasks[i + 1];
        }

        flagMasks[3] = currentTime;
        if (menuX < 4)
        {
            menuX++;
        }

        // Average frame time over the valid samples is (newest - oldest) / (count - 1). Example:
        // samples 0, 40, 80 and 120 with menuX 4 give 120 / 3 = 40.
        if (menuX > 1)
        {
            avgFrameTime = (currentTime - flagMasks[4 - menuX]) / (menuX - 1);
        }
        else
        {
            avgFrameTime = 0;
        }

        animPhase = clockMillis;
        clockMillis += avgFrameTime;
        // The clock moves by the average, then by a quarter of its remaining drift from real time.
        // Example: clockMillis 100, average 40, currentTime 160 gives 140, then 140 + 5 = 145, and
        // animPhase becomes 45.
        clockMillis += currentTime - clockMillis >> 2;
        animPhase = clockMillis - animPhase;
        // If real time jumped by more than a second either way, the step is forced to 10 ms so the
        // game does not lurch forward.
        if (delta < -1000 || delta > 1000)
        {
            animPhase = 10;
        }

        if (animPhase < 0)
        {
            animPhase = 0;
        }

        // accumTime only grows while exitRequested is set and frozen is false.
        if (exitRequested && !frozen)
        {
            accumTime += animPhase;
        }

        // Flips showArrows every 300 ms of smoothed clock, which gives a blink.
        if (clockMillis - animPhase2 > 300)
        {
            showArrows = !showArrows;
            animPhase2 = clockMillis;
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
        // Index 0 is always cleared. Index 3 is used once: its value moves to currentStyle and the
        // slot is zeroed, so saveOptions writes 0 unless something sets it again.
        options[0] = 0;
        currentStyle = options[3];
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
            dataBuffer = new byte[14];
            readFully(0, 14, dataBuffer);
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
     * Picks what to draw in priority order: the keyFire loading view, then the title screen while
     * dozing, then renderFrame when not in a level, otherwise renderFrame2.
     */
    private static void renderCurrentScreen() {
        if (keyFire) {
            if (dirty3) {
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
                graphics.setColor(0xffffff);
                graphics.drawRect(104 - (k >> 1), i1, k, l << 1);
                graphics.setColor(0xffffff);
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text's baseline area sits
                // on y 104.
                drawOutlinedString(0, dots, 104 - (measureText(0, (new StringBuffer()).append(strings[20]).append("...").toString()) >> 1), 104, 36);
                // Clearing dirty3 means the box is drawn only for the paint that
                // enableInputCapture requested.
                dirty3 = false;
            } else {
                drawLoadingScreen();
            }
        } else
            if (dozing) {
                drawTitleScreen();
            } else
                if (!exitRequested) {
                    renderFrame();
                } else {
                    renderFrame2();
                }
    }

    /**
     * The arguments are ignored; nothing happens until initOnce has finished setup, and then the
     * clock and updateTimer are advanced.
     */
    private static void updateFrameTiming(int count, int delta) {
        if (!autoRepeat) {
            return;
        }
        updateFrameTiming();
        updateTimer();
    }

    /**
     * Marks the loading box for drawing, then blocks until a paint has shown it.
     */
    private static void enableInputCapture() {
        dirty3 = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (inMenu && !inDialog) {
            // keyPressed subtracts nothing and adds 20 when queuing, so passing configValues[18] -
            // 20 queues key index configValues[18], as if it had been pressed.
            instance.keyPressed(configValues[18] - 20);
        }
        stopPlayer();
        if (exitRequested) {
            pauseGame();
        }
        // While dirty2 is true, run sleeps in 100 ms steps instead of running frames.
        dirty2 = true;
    }

    public final void showNotify() {
        // Keys queued while hidden are discarded, and a paint is requested on the next frame.
        resetKeys();
        inputActive = true;
        if (inMenu && !inDialog) {
            instance.keyPressed(configValues[18] - 20);
        }
        dirty2 = false;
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
            // Pads every record to 512 bytes: 4 for the length, the data, then zeros. Example: 21
            // bytes of data get 487 bytes of padding. Data longer than 508 bytes makes the padding
            // size negative, which throws and returns false.
            dos.write(new byte[508 - data.length], 0, 508 - data.length);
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
     * Deletes every record store, ignoring errors on each one, then quits through shutdownScene.
     */
    private static void clearAllRecords() {
        String names[] = RecordStore.listRecordStores();
        for (int k = 0; k < names.length; k++)
            try {
                RecordStore.deleteRecordStore(names[k]);
            }
            catch(Exception _ex) { }
        shutdownScene();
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
            // Calls the two-argument updateFrameTiming so the clock and timer keep advancing
            // during loads once setup has finished.
            updateFrameTiming(4, (int)offset);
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
        byte b[] = readByteBlock(index, offset, size, (byte[]) null);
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
        byte b[] = readByteBlock(index, offset, size, (byte[]) null);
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
        int level = ((lightsEnabled) && options[2] != 0) ? 1 : 0;
        try {
            DeviceControl.setLights(0, level != 0 ? 100 : 0);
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
        String s1;
        if(i == -1)
        {
            return text;
        } else
        {
            s1 = (new StringBuffer()).append(text.substring(0, i)).append(s).append(text.substring(i + 2, text.length())).toString();
            return s1;
        }
    }

    /**
     * Empties the event queue and marks all 80 key indices as released.
     */
    private static void resetKeys() {
        mode = 0;
        for(int k = 0; k < 80; k++) {
            flagTable[k] = false;
        }

    }

    public final void keyPressed(int key) {
        // Each press records the input time and wakes the idle wait in run.
        lastInputTick = (int)System.currentTimeMillis();
        synchronized(inputLock)
        {
            inputLock.notifyAll();
        }
        boolean flag = false;
        int dk = key;
        // Only keys whose index key + 20 is in 0 to 79 are queued; for example key -5 becomes
        // index 15, and key -21 is ignored.
        flag |= dk + 20 >= 80;
        flag |= dk < -20;
        if(flag) {
            return;
        }
        // dirty makes run's paint wait loop again, so the new event is not lost.
        dirty = true;
        // When 19 events are already queued, the whole queue and all held flags are discarded
        // before this one is added, which keeps the queue within 20 entries.
        if (mode >= 19) {
            resetKeys();
        }
        mode++;
        itemCounts[mode - 1] = dk + 20;
        enemyAlive[mode - 1] = true;
    }

    /**
     * Same range check and queue rules as keyPressed, but the entry is marked as a release.
     */
    public final void keyReleased(int key) {
        boolean flag = false;
        int dk = key;
        flag |= dk + 20 >= 80;
        flag |= dk < -20;
        if(flag) {
            return;
        }
        dirty = true;
        if(mode >= 19) {
            resetKeys();
        }
        mode++;
        itemCounts[mode - 1] = dk + 20;
        enemyAlive[mode - 1] = false;
    }

    /**
     * Handles queued events in arrival order. A press sets the held flag and goes to one handler
     * chosen by state, as index key + 20; a release only clears the held flag. The queue is then
     * emptied.
     */
    private static void dispatchKeys() {
        for (int k = 0; k < mode; k++)
        {
            int key = itemCounts[k];
            if (enemyAlive[k]) {
                flagTable[key] = true;
                if(dozing) {
                    handleKeyPress(key);
                } else
                if(!exitRequested) {
                    handleKey(key);
                } else {
                    handleInput(key);
                }
            } else
            if(flagTable[key]) {
                flagTable[key] = false;
            }
        }

        mode = 0;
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
            // (char)-1 is 0xffff, so this masks the start index. Example: packed 0x00030010 checks
            // configValues[16], [17] and [18].
            if(configValues[(packed & (char)-1) + k] == value)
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
     * keyRight is cleared before the request so waiters can see when paint has finished;
     * serviceRepaints blocks until the pending paint has been delivered.
     */
    private void requestPaintAndWait() {
        keyRight = false;
        keyLeft = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Paints that were not requested through keyLeft are ignored. The font cache is reset because
     * g may be a different Graphics from the last paint.
     */
    public final void paint(Graphics g) {
        selectedIndex = -1;
        if(!keyLeft) {
            return;
        }
        keyLeft = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        renderCurrentScreen();
        keyRight = true;
    }

    /**
     * Returns at once if a requested paint has not finished yet. Otherwise it paints the keyFire
     * loading view, yields until that paint completes, clears keyFire and requests garbage
     * collection.
     */
    private static void waitForPaint() {
        if(!keyRight) {
            return;
        }
        inputActive = false;
        keyFire = true;
        instance.requestPaintAndWait();
        do {
            try {
                Thread.yield();
            }
            catch(Exception _ex) { }
        } while(!keyRight);
        keyFire = false;
        System.gc();
    }

    /**
     * Setup order: timers, saved options, sound 0, menu input state, game init, string group 0,
     * then the autoRepeat flag, then section 0.
     */
    private static void initOnce() {
        if(autoRepeat) {
            return;
        }
        resetTimers();
        loadOptions();
        loadSound(0);
        resetInputState();
        initGame();
        loadStringGroup(0);
        autoRepeat = true;
        loadSection(0);
    }

    public final void run() {
        autoRepeat = false;
        keyRight = true;
        loadGameData();
        initOnce();
        fastMode = false;
        exitRequested = false;
        keyFire = false;
        inputActive = false;
        dozing = false;
        dirty3 = false;
        dirty2 = false;
        updateMenuState();
        resetKeys();
        do {
            if(gameThread == null) {
                break;
            }
            canSleep = false;
            // Stays paused while the canvas is hidden and leaves as soon as stopGame clears
            // gameThread.
            while (dirty2) {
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
            if(currentTime - elapsedMillis >= 3000L) {
                updateLights();
                elapsedMillis = currentTime;
            }
            dispatchKeys();
            if(gameThread == null) {
                break;
            }
            if (dozing) {
                inputActive = true;
            } else
            if(exitRequested) {
                // updateGame returning false ends the level and returns to the menu state with a
                // fresh clock and an empty key queue.
                if (!updateGame()) {
                    if(gameThread == null) {
                        break;
                    }
                    endLevel();
                    resetFrameStats();
                    fastMode = false;
                    exitRequested = false;
                    inputActive = false;
                    updateMenuState();
                    resetKeys();
                }
            } else {
                // updateLayout returning false starts a level. The first time, it frees section 2,
                // resets the clock and starts the level; later, only the pending bgmName text is
                // laid out again.
                if (!updateLayout()) {
                    if (gameThread == null) {
                        break;
                    }
                    inputActive = false;
                    exitRequested = true;
                    if (!fastMode) {
                        prepareMenu();
                        resetFrameStats();
                        fastMode = true;
                        startLevel();
                    } else if (bgmName != null) {
                        layoutText(boxWidthHint, dialogY3, bgmName, dialogH2, dialogW, false, dialogCenter);
                    }
                    resetKeys();
                }
            }
            if(gameThread == null) {
                break;
            }
            // After requesting a paint, it waits until paint has finished and no key event arrived
            // during the wait; any new event repeats the wait.
            if (inputActive) {
                instance.requestPaintAndWait();
                do {
                    dirty = false;
                    try {
                        Thread.yield();
                    }
                    catch (Exception _ex) {
                    }
                } while(!keyRight || dirty);
                inputActive = false;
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
            flag |= !exitRequested;
            flag &= canSleep;
            boolean flag1 = lastInputTick + 10000 < (int)System.currentTimeMillis();
            flag &= flag1;
            if(flag) {
                synchronized(inputLock)
                {
                    try {
                        inputLock.wait(10000L);
                    }
                    catch(Exception _ex) {
                        lastInputTick = (int)System.currentTimeMillis();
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

    private static void shutdownScene() {
        currentLevel.quit();
    }

    private static void pauseGame() {
        stopPlayer();
        exitRequested = false;
        updateMenuState();
    }

    /**
     * -1 in bulletX, bulletY, lastSelection and selectedItem means nothing is pending or selected.
     */
    private static void resetInputState() {
        inMenu = true;
        bulletX = -1;
        submenuOpen = false;
        inDialog2 = false;
        lastSelection = -1;
        bulletY = -1;
        selectedItem = -1;
        inDialog = false;
    }

    /**
     * Stored until updateMenuState opens it after submenu 0, outside a level.
     */
    private static void setPendingMenu(int index) {
        bulletX = index;
    }

    /**
     * In menu mode, loads section 1 and string group 1 and shows screen 7. Otherwise it computes
     * lirHint and chooses a submenu: bulletY or 2 in fast mode, else submenu 0 followed by any
     * pending bulletX. The intro plays only once, guarded by inDialog2.
     */
    private static void updateMenuState() {
        if(inMenu) {
            loadSection(1);
            loadStringGroup(1);
            options[0] = 0;
            showScreen(7);
        } else {
            // fontHeight(1024) is the style 0 height. Example: with heights 12 and 14 this gives
            // (207 - 12 - 31) / 12 = 13.
            lirHint = (207 - fontHeight(0) - (17 + fontHeight(1))) / fontHeight(1024);
            menuDirty = false;
            resetSelection();
            if(fastMode) {
                if(bulletY != -1) {
                    enterSubmenu(bulletY);
                    bulletY = -1;
                } else {
                    enterSubmenu(2);
                }
                stopPlayer();
            } else {
                loadSection(2);
                loadStringGroup(2);
                if(!inDialog2) {
                    playIntro();
                    inDialog2 = true;
                }
                enterSubmenu(0);
                if(bulletX != -1) {
                    enterSubmenu(bulletX);
                    bulletX = -1;
                }
            }
        }
    }

    /**
     * Releases section 2, string group 2 and the dialog text before a level starts.
     */
    private static void prepareMenu() {
        unloadSection(2);
        clearStringGroup(2);
        dialogText = null;
    }

}
