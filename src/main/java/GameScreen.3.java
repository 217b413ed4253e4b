/*
 * Drives a settings-style menu on a 208-pixel canvas, with nodes and items described by tables
 * inside configValues and labels taken from strings. handleKey turns a key into navigation or an
 * item action, activateItem dispatches by item kind, and renderFrame draws whichever of three
 * layouts the current node uses: a selectable list, scrolling text, or a custom page handed to
 * other methods. Open nodes form a stack indexed by cursorX, so enterSubmenu and exitSubmenu must
 * stay paired. A confirmation dialog and an intro page take over both input and drawing while
 * their flags are set, and all of this state lives in static fields shared by these methods.
 */
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] sharedTable;
    public static int globalMode;
    public static int globalFlags;
    /**
     * Byte forms of the PNG chunk names IEND and IDAT.
     */
    public static final byte[] iendTag = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static int readLength;
    public static Image[] imageCache = new Image[1059];
    public static int imageIndex = 0;
    public static int imageOffset = 0;
    public static int baseIndex = 1;
    private static byte[][] resourceData;
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {
        }
    };
    private static Player player;
    public static int drawFlag;
    public static int currentSound = -1;
    public static int soundState = 0;
    public static int soundTimer = 0;
    public static int screenHeight = 208;
    public static int frameCounter;
    public static int frameDelta;
    public static boolean paused2;
    public static int selectionTime;
    public static int pendingValue;
    public static int savedValue;
    public static int stepValue;
    public static byte[] options;
    public static short[] configValues;
    public static byte currentStyle;
    public static boolean hideOverlay;
    public static int timerValue;
    public static String[] strings = new String[204];
    public static int eventCount = 0;
    public static Graphics graphics;
    public static boolean fastMode;
    public static boolean inputActive;
    public static int frameIndex;
    public static boolean dirty3;
    public static boolean confirmDialog;
    public static boolean inMenu;
    public static boolean inDialog;
    public static boolean inShop;
    public static int dialogIndex;
    public static String dialogText;
    /**
     * Stack of open menu node ids; the entry at index cursorX is the node on top, so at most five
     * levels can be open.
     */
    public static int[] handleMenuKey = new int[5];
    /**
     * Selected row saved for each stack level when a deeper node is entered, restored by
     * exitSubmenu.
     */
    public static int[] cooldowns = new int[5];
    /**
     * Item ids of the current list node in display order; cameraY counts how many entries are
     * filled and cameraX indexes the selected one.
     */
    public static int[] actionTimers = new int[20];
    public static int cursorX;
    public static int cameraX;
    public static int cameraY;
    public static int mapRows;
    public static int colorIndex;
    /**
     * Index of the first row shown; updateLayout keeps cameraX inside the window of columnCount
     * rows that starts here.
     */
    public static int bulletCount;
    /**
     * Scroll offset of a text node, moved a page at a time and kept between 0 and bossPhase.
     */
    public static int dialogY;
    public static int columnCount;
    public static int scrollY;
    public static int levelIndex;
    public static short[] animFrames3 = new short[120];
    public static int textHeight;
    public static int lineCount;
    public static int eventIndex;
    /**
     * Lines that fit on one page, set by layoutText and never below one.
     */
    public static int cardY;
    public static int actionCount;
    /**
     * Page count of the laid-out text; the dialog's levelIndex runs from 0 to actionIndex - 1.
     */
    public static int actionIndex;
    public static int bossPhase;
    public static int sceneValue;
    public static int sceneTimer;
    public static int sceneFrame;
    public static int statusValue;
    public static int bannerIndex;

    /**
     * Returns false only while confirmDialog is set. On the intro page it runs resetBonus once,
     * marked by inShop, then updateIntroTimer on every call. Otherwise it slides the visible
     * window so the selection stays in view: with bulletCount 0, columnCount 5 and cameraX 7, the
     * second loop raises bulletCount to 3, so rows 3 to 7 are visible.
     */
    private static boolean updateLayout() {
        if (inMenu) {
            if (!inDialog) {
                if (!inShop) {
                    resetBonus();
                    inShop = true;
                }
                updateIntroTimer();
            }
            inputActive = true;
            return true;
        }
        if (confirmDialog) {
            return false;
        }
        while (bulletCount > cameraX) {
            bulletCount--;
        }
        while (bulletCount + columnCount <= cameraX) {
            bulletCount++;
        }
        if (mapRows == 0) {
            int rowHeight = fontHeight(1024);
            // The list area starts at 17 + fontHeight(1), below the header, and each row is
            // fontHeight(1024) tall, so scrollY is the pixel top of the selected row.
            scrollY = 17 + fontHeight(1) + (cameraX - bulletCount) * rowHeight;
            int totalHeight;
            // The available height is 207 minus fontHeight(0) minus the list top; when all cameraY
            // rows fit, half of the slack is added, matching the centring renderFrame uses.
            if ((totalHeight = cameraY * rowHeight) < 207 - fontHeight(0) - (17 + fontHeight(1))) {
                scrollY += 207 - fontHeight(0) - (17 + fontHeight(1)) - totalHeight >> 1;
            }
        } else {
            // scrollY is -1 for text and custom nodes, and also while the dialog is open.
            scrollY = -1;
        }
        if (inDialog) {
            scrollY = -1;
        }
        inputActive = true;
        return true;
    }

    // Returns false when a confirmation dialog was opened instead of running the item.
    private static boolean tryShowMessage(int index) {
        // For kind 2 and 3 items, the parameter short doubles as a flag: 1 means the player is
        // asked to confirm before the item runs.
        short type = configValues[459 + (index * 4 + 1)];
        if (!inDialog && type == 1) {
            // The item index is kept so runCommand 14 can run it again once confirmed; while
            // inDialog is set this method returns true, which lets that second call through.
            inDialog = true;
            dialogIndex = index;
            // The prompt is strings[5] with the item's own label substituted by
            // replacePlaceholder, and levelIndex starts the dialog on its first page.
            dialogText = replacePlaceholder(strings[5], strings[configValues[459 + (index * 4 + 3)]], 1);
            layoutText(1024, dialogText, 196, 207 - fontHeight(0) - (17 + fontHeight(1)), false);
            levelIndex = 0;
            return false;
        }
        return true;
    }

    // Menu items are stored as four shorts each from offset 459: kind, parameter, state, text id.
    private static void activateItem(int index, int action) {
        // Action 1 comes from the accept key; actions 2 and 3 come from the other two keys
        // handleKey maps, and only kind 5 items react to them.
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
            confirmDialog = true;
        }
        if (cmd == 5) {
            shutdownScene();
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
            // Restores sound from currentStyle, falling back to level 40 when that is zero, and
            // marks sound as on in options[0].
            options[3] = currentStyle;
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
    private static void handleKey(int key) {
        if (confirmDialog) {
            return;
        }
        if (inDialog) {
            // In the dialog the accept and back keys act through items 14 and 15, and the two
            // paging keys move levelIndex within 0 to actionIndex - 1.
            if (containsValue(key, 262162)) {
                activateItem(14, 1);
            }
            if (containsValue(key, 13)) {
                activateItem(15, 1);
            }
            if (containsValue(key, 131086) && --levelIndex < 0) {
                levelIndex = 0;
            }
            if (containsValue(key, 131088) && ++levelIndex >= actionIndex - 1) {
                levelIndex = actionIndex - 1;
            }
            return;
        }
        if (inMenu) {
            // Leaving the intro page is possible only after updateLayout has set inShop; section,
            // game state and keys are then reset in this order.
            if (inShop && containsValue(key, 327704)) {
                inMenu = false;
                startSection(1);
                unloadSection(1);
                resetGameState();
                resetKeys();
            }
            return;
        }
        switch (mapRows) {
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
                    // paused2 lets drawSelectorArrows draw even when its arrows had to be clamped
                    // to the screen edge.
                    paused2 = true;
                    selectionTime = frameCounter;
                    cameraX += dir;
                    // Selection wraps at both ends: moving up from row 0 goes to cameraY - 1, and
                    // moving down past the last row goes to 0.
                    if (cameraX < 0) {
                        cameraX = cameraY - 1;
                    }
                    if (cameraX >= cameraY) {
                        cameraX = 0;
                    }
                    short kind;
                    // Only rows whose state short is 0 stop the loop, so state-1 rows are passed
                    // over.
                    if ((kind = configValues[459 + (actionTimers[cameraX] * 4 + 2)]) == 0) {
                        dir = 0;
                    }
                }
                int item = actionTimers[cameraX];
                // Any key other than the three action keys keeps only the move and falls through
                // to the back-key check below.
                if (!containsValue(key, 262162) && !containsValue(key, 131101) && !containsValue(key, 131103)) {
                    break;
                }
                // Mode 1 is for the accept key, 2 and 3 for the other two, checked in that order
                // when several match.
                int mode = 1;
                if (!containsValue(key, 262162)) {
                    if (containsValue(key, 131101)) {
                        mode = 2;
                    } else if (containsValue(key, 131103)) {
                        mode = 3;
                    }
                }
                activateItem(item, mode);
                break;
            case 1:
                // Text nodes scroll by a whole page of cardY lines, clamped to 0..bossPhase.
                if (containsValue(key, 131088)) {
                    dialogY += cardY;
                }
                if (containsValue(key, 131086)) {
                    dialogY -= cardY;
                }
                if (dialogY > bossPhase) {
                    dialogY = bossPhase;
                }
                if (dialogY < 0) {
                    dialogY = 0;
                }
                break;
            case 2:
                // Custom nodes get the key along with their node id and return early, so the
                // back-key check below never runs for them.
                handleKeyEvent(key, handleMenuKey[cursorX]);
                if (containsValue(key, 131086) || containsValue(key, 131088)) {
                    paused2 = true;
                    selectionTime = frameCounter;
                }
                return;
        }
        // Back: at the root it activates item 11 or item 5 depending on fastMode; deeper in the
        // menu it activates item 13, which runCommand maps to exitSubmenu.
        if (containsValue(key, 13)) {
            if (cursorX == 0) {
                if (fastMode) {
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
        cursorX = -1;
    }

    /**
     * configValues[443 + node] gives an offset into the records at 371, each holding the layout,
     * colorIndex, a count, and then that many item ids. List nodes copy ids into actionTimers,
     * dropping -1 and items in state 2, and cameraY counts the kept rows. For example, ids 4, -1,
     * 9 with item 9 in state 2 give actionTimers {4} and cameraY 1.
     */
    private static void loadMenuNode() {
        int node = handleMenuKey[cursorX];
        short type = configValues[443 + node];
        mapRows = configValues[371 + type];
        colorIndex = configValues[371 + (type + 1)];
        cameraY = 0;
        bulletCount = 0;
        if (mapRows == 0) {
            int first = -1;
            for (int i = 3; i < configValues[371 + (type + 2)] + 3; i++) {
                short id;
                if ((id = configValues[371 + (type + i)]) != -1 && configValues[459 + (id * 4 + 2)] != 2) {
                    actionTimers[cameraY] = id;
                    if (first == -1 && configValues[459 + (id * 4 + 2)] == 0) {
                        first = cameraY;
                    }
                    cameraY++;
                }
            }
            // If the restored or reset selection lands on a row whose state is not 0, it moves to
            // the first state-0 row when one exists.
            if (configValues[459 + (actionTimers[cameraX] * 4 + 2)] != 0 && first > -1) {
                cameraX = first;
            }
        } else if (mapRows == 1) {
            String text = "";
            short kind = configValues[371 + (type + 2)];
            short textId = configValues[371 + (type + 3)];
            if (kind == 1) {
                text = strings[textId];
                // Node 3's text has strings[141] appended after a blank line.
                if (node == 3) {
                    text = new StringBuffer().append(text).append("\n\n").append(strings[141]).toString();
                }
            }
            layoutText(1024, text, 196, 207 - fontHeight(0) - (17 + fontHeight(1)), false);
            dialogY = 0;
            // A text node counts as a single row.
            cameraY++;
        } else if (mapRows == 2) {
            onMenuEvent(node);
        }
        // Runs for every layout, after the node's own setup.
        onStateChanged(node);
    }

    private static void enterSubmenu(int id) {
        if (cursorX >= 0) {
            // Saves the current row at the current depth before pushing, then starts the new node
            // at row 0; when cursorX is -1, nothing is saved.
            cooldowns[cursorX] = cameraX;
        }
        cursorX++;
        handleMenuKey[cursorX] = id;
        cameraX = 0;
        loadMenuNode();
    }

    private static void exitSubmenu() {
        // Pops one level and restores that level's saved row; handleKey sends item 13 only when
        // cursorX is not 0.
        cursorX--;
        cameraX = cooldowns[cursorX];
        loadMenuNode();
    }

    /**
     * Draws up and down triangles centred at x 105 just above the bottom edge, each filled white
     * and then outlined in black.
     */
    private static void drawScrollArrows(boolean up, boolean down) {
        if (hideOverlay) {
            return;
        }
        // The shift applies after the subtraction, so arrowHeight is (fontHeight(1024) + 1) / 2.
        // For a height of 15 it is 8 and baseY becomes 199, so the up arrow spans y 190 to 198 and
        // the down arrow y 200 to 208.
        int arrowHeight = 208 - (207 - fontHeight(1024)) >> 1;
        int baseY = 208 - arrowHeight;
        int arrowHalf = arrowHeight;
        baseY--;
        graphics.setColor(16777215);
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
        if (hideOverlay) {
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
        // only while paused2 is set.
        if (leftX - tipWidth < 0) {
            leftX = tipWidth;
            clamped = 1;
        }
        if (rightX + tipWidth >= 208) {
            rightX = 208 - tipWidth;
            clamped = 1;
        }
        if (clamped == 0 || paused2) {
            graphics.setColor(16777215);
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
        if (hideOverlay) {
            return;
        }
        drawFlag = 0;
        graphics.setColor(16777215);
        if (leftKey != -1) {
            drawOutlinedString(1024, strings[leftKey], 3, 207 - fontHeight(1024), 20);
        }
        if (rightKey != -1) {
            drawOutlinedString(1024, strings[rightKey], 205, 207 - fontHeight(1024), 24);
        }
    }

    /**
     * Clears the screen, then draws whichever layer owns input, in the same priority as handleKey:
     * dialog, intro page, then the current node's layout.
     */
    private static void renderFrame() {
        fillRect(0, 0, 208, 208);
        if (inDialog) {
            drawStatusBar();
            // Dialog text is centred vertically when its actionCount lines are shorter than the
            // area, and is drawn from line levelIndex * cardY, one page per level.
            int totalHeight = actionCount * fontHeight(1024);
            int startY = 17 + fontHeight(1);
            if (totalHeight < 207 - fontHeight(0) - (17 + fontHeight(1))) {
                startY = 17 + fontHeight(1) + (207 - fontHeight(0) - (17 + fontHeight(1)) >> 1) - (totalHeight >> 1);
            }
            graphics.setColor(16777215);
            drawText(1024, 6, startY, levelIndex * cardY);
            boolean hasPrev = false;
            if (levelIndex > 0) {
                hasPrev = true;
            }
            boolean hasNext = false;
            if (levelIndex < actionIndex - 1) {
                hasNext = true;
            }
            drawScrollArrows(hasPrev, hasNext);
            drawSoftKeys(3, 4);
            return;
        }
        if (inMenu) {
            drawIntroScene();
            drawSoftKeys(138, -1);
            return;
        }
        dirty3 = true;
        drawStatusBar();
        int y = 17 + fontHeight(1);
        int softKey = -1;
        int spare = 0;
        boolean hasPrev = false;
        boolean hasNext = false;
        int rightKey;
        // Right soft key label: 7 inside a submenu, otherwise 10 or 9 at the root depending on
        // fastMode, matching the back-key branch in handleKey.
        if (cursorX > 0) {
            rightKey = 7;
        } else if (fastMode) {
            rightKey = 10;
        } else {
            rightKey = 9;
        }
        switch (mapRows) {
            case 0:
                int totalH;
                if ((totalH = cameraY * fontHeight(1024)) < 207 - fontHeight(0) - (17 + fontHeight(1))) {
                    y = 17 + fontHeight(1) + (207 - fontHeight(0) - (17 + fontHeight(1)) >> 1) - (totalH >> 1);
                }
                // Draws at most columnCount rows starting at bulletCount, the window updateLayout
                // keeps around the selection.
                for (int idx = bulletCount; idx < cameraY && idx - bulletCount < columnCount; idx++) {
                    int base = actionTimers[idx] * 4;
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
                        textX = (valueX = 104 - ((labelWidth = measureText(1024, text)) + getBarHeight() >> 1) + labelWidth) - (labelWidth >> 1);
                        // Slider 0 shows options[3], the level, not the on/off value in
                        // options[0].
                        if (param == 0) {
                            drawVolumeBar(valueX, y, getBarHeight(), fontHeight(1024), options[3]);
                        } else {
                            drawVolumeBar(valueX, y, getBarHeight(), fontHeight(1024), options[param]);
                        }
                    }
                    // State-1 rows get their own colour and never receive the selection colour or
                    // a soft key.
                    if (flag == 1) {
                        color = 9510656;
                    } else if (idx == cameraX) {
                        color = 16728334;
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
                    drawFlag = 0;
                    graphics.setColor(color);
                    drawOutlinedString(1024, text, textX, y, 17);
                    if ((kind == 5 || kind == 6) && idx == cameraX) {
                        // (base >> 2) * 4 equals base, so this reads the row's text id again; the
                        // arrows are spaced to the label, plus the bar width for sliders.
                        int w = measureText(1024, new StringBuffer().append(strings[configValues[459 + ((base >> 2) * 4 + 3)]]).append(kind == 5 ? " : " : "").toString());
                        int gap = 1;
                        if (kind == 5) {
                            gap = getBarHeight();
                        }
                        drawSelectorArrows(true, true, w + gap + 2 + 3, y);
                    }
                    y += fontHeight(1024);
                }
                if (bulletCount > 0) {
                    hasPrev = true;
                }
                // There are more rows below when the window start is less than cameraY -
                // columnCount.
                if (bulletCount < cameraY - columnCount) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(softKey, rightKey);
                return;
            case 1:
                graphics.setColor(16777215);
                drawText(1024, 6, 17 + fontHeight(1), dialogY);
                if (dialogY > 0) {
                    hasPrev = true;
                }
                // bossPhase, set by layoutText, is the last scroll position.
                if (dialogY < bossPhase) {
                    hasNext = true;
                }
                drawScrollArrows(hasPrev, hasNext);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                // Custom nodes draw themselves through handleMenuInput with the node id.
                handleMenuInput(handleMenuKey[cursorX]);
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
    private static int getBarHeight() {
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
     * Wraps the text via wrapText using the third argument minus 2, then derives paging. Callers
     * pass the vertical space below the header as the fourth argument, so cardY is the number of
     * lines per page, with a floor of 1.
     */
    private static void layoutText(int kind, String text, int x, int width, boolean wrap) {
        wrapText(-1, kind, text, x - 2, width, wrap, true);
        cardY = width / fontHeight(kind);
        if (cardY < 1) {
            cardY = 1;
        }
        actionCount = lineCount;
        actionIndex = 1;
        // Count the pages needed to show all wrapped lines.
        for (int idx = 1; idx < lineCount; idx++) {
            if (animFrames3[idx] - animFrames3[bannerIndex] >= eventIndex) {
                bannerIndex = idx - 1;
                actionIndex++;
            }
        }
        // bossPhase becomes the largest scroll offset that text nodes allow.
        bossPhase = textHeight - 1;
    }
}
