/*
 * Draws and handles input for a cluster of menu screens, all driven by static fields. The screens
 * are an info page with two switchable entries, a player setup list, a level map with 12 nodes and
 * per-level item rows, and result screens 12 to 14. handleKeyEvent and drawScreen branch on the
 * same screen number plus flags such as confirmMenuDisplayed and levelsChangeable, so input
 * changes state and the next draw shows it. transitionPhase runs the level map: 0 picks a level, 1
 * is a brief step that the next draw advances, and 2 picks a row. Input sets needsDetail, and the
 * next draw lays the text box out once and then clears it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] imageData;
	public static int dataLength;
	public static int dataOffset;
	public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
	public static int imageCount;
	/**
	 * Both image arrays are sized alike, so an index into one is valid for the other.
	 */
	public static Image[] images = new Image[1059];
	public static int[] imageOffsets = new int[1059];
	public static int frameCounter = 0;
	public static Font smallFont = Font.getFont(64, 1, 8);
	public static int fontFlags;
	public static int screenState = 0;
	public static int clockMillis;
	public static int frameTime;
	public static int lastFrameTime;
	public static boolean paused2;
	public static short[] tileMap;
	public static int[] recordValues;
	public static boolean soundEnabled;
	public static int displayMode;
	public static String[] gameStrings = new String[204];
	public static Graphics graphics;
	public static boolean initialized = false;
	public static boolean vibrationEnabled;
	public static boolean running;
	public static GameScreen instance;
	public static boolean screenDirty;
	public static boolean levelStartPending;
	public static int menuState;
	public static int keyState;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int heldKeys;
	public static int lastKeyCode;
	public static int board;
	public static int plainGameState;
	public static int plainGridSize;
	public static int boxRow;
	public static int boxY;
	public static int boxX;
	public static int helpIndex;
	public static int[] levelScores;
	public static int resultScroll;
	public static int levelLength;
	public static int loadingImage;
	public static int loadTime;
	public static boolean confirmMenuDisplayed;
	public static int[] levelNodes;
	public static String[] playerNames;
	public static boolean levelsChangeable;
	public static int backgroundId;
	public static int hintCount;
	public static int transitionPhase;
	public static int selectedRow;
	public static int previousLevel;
	public static int selectedLevel;
	public static int targetRow;
	public static int levelRow;
	public static boolean needsDetail;
	public static String hintHeader;
	public static String hintInfo;
	public static int animStart;
	public static int paddingTop;
	public static int columnWidth;
	public static int fontSize;
	public static int iconWidth;
	public static int inputInterval;
	public static int textOffset;
	public static int lastDrawRow;
	public static int playerCount;
	public static int keyDelay;
	public static int[] startLevel;
	public static int submenuRow;
	public static int[] levelData;
	public static int loadingLevel;
	public static int loadingRow;
	public static int followCountdown;
	/**
	 * Indexed with a 0x1ff mask in drawItemRows, so it needs at least 512 entries.
	 */
	public static short[] sineTable;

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
			// The row just before the active one is drawn unflagged while paused2 holds and
			// animStart is still ahead of the clock.
			if (row + offset == activeRow - 1
					&& animStart - clockMillis > 0 && paused2)
				flagged = false;
			int spriteId = getSpriteId(level, row + offset, flagged);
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
	 * Info page with two entries chosen by submenuRow. The chosen entry's frame swaps to a
	 * highlighted one, and the entry's text is shown scrollably below.
	 */
	private static void drawMainMenu() {
		setMarkers(true, true);
		int headerHeight;
		int y = (headerHeight = drawHeader(gameStrings[134]))
				+ drawBar(headerHeight,
						submenuRow == 0 ? gameStrings[130]
								: gameStrings[131],
						false, true, true);
		y += 34;
		int leftFrame = 147;
		int rightFrame = 146;
		int extraHeight = 0;
		if (submenuRow == 0) {
			leftFrame = 145;
			// The highlighted frame's height pushes the text down; 37*5/4 = 46 pixels below y.
			extraHeight = 37;
		}
		drawFrame(leftFrame, 70 + 1, y, 3, 0);
		if (submenuRow == 1) {
			rightFrame = 144;
			extraHeight = 40;
		}
		drawFrame(rightFrame, 40 + 93, y, 3, 0);
		int textY = y + extraHeight * 5 / 4;
		if (needsDetail) {
			// The text is laid out only when needsDetail is set; later frames redraw the stored
			// box through drawText using boxX, boxRow, boxY and helpIndex.
			layoutBox(1024,
					(submenuRow == 0 ? gameStrings[132]
							: gameStrings[133]),
					0, textY, 208,
					208 - (textY + (fontHeight(1024) + 4)), 1, 1, 8,
					true);
			needsDetail = false;
		} else {
			graphics.setColor(16777215);
			fontFlags = 0;
			drawText(boxX, boxRow, boxY, helpIndex);
		}
		boolean canScrollUp = false;
		if (helpIndex > 0)
			canScrollUp = true;
		boolean canScrollDown = false;
		if (helpIndex < board - 1)
			canScrollDown = true;
		// The arrows show whether helpIndex can move within the 0 to board-1 range.
		drawScrollArrows(canScrollUp, canScrollDown);
	}

	/**
	 * Renders the given screen. Screens 5 and 11 return early. The other branches are separate
	 * ifs, so more than one may draw on a single call.
	 */
	private static void drawScreen(int screen) {
		screenDirty = false;
		int leftKey = 6;
		int rightKey = 7;
		if (screen == 5 && !confirmMenuDisplayed) {
			drawMainMenu();
			drawSoftKeys(6, 7);
			return;
		}
		if (screen == 11) {
			drawStatusScreen();
			return;
		}
		if (screen >= 12 && screen <= 14)
			drawResultScreen(screen);
		if (screen == 6 && !levelsChangeable) {
			drawHeader(gameStrings[25]);
			graphics.setColor(9510656);
			boolean canScrollUp = false;
			boolean canScrollDown = false;
			// Counts how many rows fit between the top heading rows and the soft-key footer.
			int visibleRows = (208 - fontSize
					- (fontHeight(1024) + 4 + 2 + fontHeight(0) * 3))
					/ fontSize;
			// Row 0 is the start entry and row 1 the player count. Rows 2 to 9 are player slots,
			// each with a name and a start level from startLevel. lastDrawRow is the cursor.
			for (int row = 0; row < 10; row++) {
				int x = 104 - columnWidth / 2;
				int y = 2 + fontSize * row + fontHeight(0);
				// When the list is longer than the screen, rows after the first two shift up so
				// the cursor row stays visible.
				if (playerCount > visibleRows && row > 1 && lastDrawRow - 2 >= visibleRows)
					y -= fontSize * (lastDrawRow - 1 - visibleRows);
				if (playerCount > visibleRows && lastDrawRow <= playerCount)
					canScrollDown = true;
				if (lastDrawRow > visibleRows + 1)
					canScrollUp = true;
				boolean visible = true;
				// Rows that would overlap the heading or the footer are hidden, but they still
				// count for cursor position.
				if (y + paddingTop / 4 < 2 + fontHeight(0) * 3)
					visible = false;
				if (y > 208 - (fontHeight(1024) + 4) - fontSize)
					visible = false;
				if (lastDrawRow == 1)
					leftKey = -1;
				else if (lastDrawRow > 0)
					leftKey = 8;
				if (row == lastDrawRow) {
					// Stores the cursor row's position in inputInterval and textOffset.
					inputInterval = x;
					textOffset = y;
				}
				// keyDelay of -1 means no name is being edited; only then is the cursor
				// highlighted.
				if (row == lastDrawRow && keyDelay == -1) {
					if (row > 0) {
						drawBorderedRect(0, y,
								208, fontSize - paddingTop / 2, false,
								16777215, 7430492);
					} else {
						drawBorderedRect(0, y,
								208, fontSize - paddingTop / 2, false,
								16777215, 2758677);
					}
				}
				// Slots beyond the active player count are drawn in a dimmer color with font 0.
				if (row - 1 > playerCount)
					graphics.setColor(7430492);
				else {
					graphics.setColor(16777215);
					fontFlags = 0;
				}
				if (row == 0)
					drawOutlinedString(1024, gameStrings[29],
							104, y + paddingTop / 4, 17);
				else if (row == 1) {
					if (lastDrawRow == 1) {
						boolean canDecrease = false;
						// The player count is bounded to 2..8, matching the checks in
						// handleKeyEvent.
						if (playerCount > 2)
							canDecrease = true;
						boolean canIncrease = false;
						if (playerCount < 8)
							canIncrease = true;
						setMarkers(canDecrease, canIncrease);
						drawMarkers(y + fontSize / 2 - paddingTop / 4,
								104, 104);
					}
					drawOutlinedString(1024,
							replacePlaceholder(gameStrings[150],
									String.valueOf(playerCount), 1),
							104, y + paddingTop / 4, 17);
				} else if (visible) {
					if (visible) {
						if (row - 1 > playerCount)
							drawOutlinedString(0,
									playerNames[row - 2],
									x, y + paddingTop / 4, 20);
						else
							drawOutlinedString(1024, playerNames[row - 2],
									x, y + paddingTop / 4, 20);
					}
					int level = startLevel[row - 2];
					int iconX = x + columnWidth - iconWidth / 2;
					int iconY = y + 2;
					if (row - 2 < playerCount)
						drawFrame(levelFrameId(level), iconX,
								iconY, 17, 0);
					if (row == lastDrawRow && keyDelay == -1) {
						boolean canDecrease = false;
						if (level > 0)
							canDecrease = true;
						boolean canIncrease = false;
						// Start levels are bounded to 0..9.
						if (level < 9)
							canIncrease = true;
						setMarkers(canDecrease, canIncrease);
						drawMarkers(y + fontSize / 2 - paddingTop / 4,
								iconX, 30);
					}
				}
			}
			// Soft keys change while a name edit is in progress.
			if (keyDelay != -1) {
				leftKey = 28;
				rightKey = 30;
			}
			drawSoftKeys(leftKey, rightKey);
			drawScrollArrows(canScrollUp, canScrollDown);
		}
		// Level map, shown on screen 5 after confirm or on screen 6 once levelsChangeable is set.
		if (screen == 5 || (screen == 6 && levelsChangeable)) {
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
			// progress grows by 256 per clock unit from the moment stored in backgroundId. It is
			// clamped to 65536, so the camera move ends after 256 units.
			int progress = (clockMillis - backgroundId) * 256;
			if (transitionPhase != 2) {
				// Phase 1 lasts only until this draw, which moves it straight to phase 2.
				if (transitionPhase == 1)
					handleAction(1, true, false);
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
			int y = drawHeader(gameStrings[titleIndex]);
			if (transitionPhase == 0)
				y += drawBar(y, hintHeader, false, true, true);
			else
				y += drawBar(y, hintHeader, true, false, false);
			if (transitionPhase == 2) {
				graphics.setColor(16777215);
				y += drawBar(y, hintInfo, false, true, true);
				if (!hasEnoughScore(selectedLevel)) {
					// The result here is not stored; the message string is rebuilt further below.
					replacePlaceholder(
							gameStrings[136], String.valueOf(levelData[selectedLevel * 28 + 8]
									- countFlags()),
							1);
				}
				graphics.setColor(16777215);
				drawText(boxX, boxRow, boxY, helpIndex);
				graphics.setColor(9510656);
				boolean canScrollUp = false;
				if (helpIndex > 0)
					canScrollUp = true;
				boolean canScrollDown = false;
				if (helpIndex < board - 1)
					canScrollDown = true;
				drawScrollArrows(canScrollUp, canScrollDown);
			}
			if (transitionPhase == 0) {
				int slide;
				// The slide amount is execStage()*208>>8, kept within 0..208. For example, 128
				// gives 104, so rows start 104 pixels off-center and reach 104 as the slide
				// completes; the sign of execOffset picks the side.
				int clamped = (slide = execStage() * 208 >> 8) < 208 ? slide : 208;
				int offset = 0;
				if (clamped >= 0)
					offset = clamped;
				int distance = 208 - offset;
				y += 4;
				drawItemRows(selectedLevel, -1, y,
						(execOffset() < 0 ? 104 - distance
								: 104 + distance));
				y += 32 + 11;
				y += selectedHeight;
			} else if (transitionPhase == 2) {
				y += 4;
				drawItemRows(selectedLevel, targetRow, y, 104);
				y += 32 + 11;
				y -= fontHeight(0) + 2;
			}
			// The level text appears only once the camera has finished moving, or in phase 2.
			if (transitionPhase == 0 && progress >= 65536
					|| transitionPhase == 2) {
				graphics.setColor(16777215);
				String string;
				if (hasEnoughScore(selectedLevel))
					string = gameStrings[108 + selectedLevel];
				else
					string = replacePlaceholder(
							gameStrings[136], String.valueOf(levelData[selectedLevel * 28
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
					layoutBox(1024, string, 0, y, 208, boxHeight, 0, 0,
							8, true);
					needsDetail = false;
				} else {
					if (needsDetail)
						drawSelectionHeader(y);
					if (transitionPhase == 2) {
						int rowCount = levelData[selectedLevel * 28
								+ 2];
						// In phase 2 the ticker shows a label for the chosen row. Level 0's first
						// two rows are blank, and four-row levels start one label earlier.
						if (selectedLevel == 0) {
							if (targetRow < 2) {
								string = "";
							} else {
								if (targetRow == 2)
									string = gameStrings[91];
								if (targetRow == 3)
									string = gameStrings[92];
								if (targetRow == 4)
									string = gameStrings[93];
							}
						} else if (rowCount == 4) {
							if (targetRow == 0)
								string = gameStrings[90];
							if (targetRow == 1)
								string = gameStrings[91];
							if (targetRow == 2)
								string = gameStrings[92];
							if (targetRow == 3)
								string = gameStrings[93];
						} else {
							if (targetRow == 0)
								string = gameStrings[91];
							if (targetRow == 1)
								string = gameStrings[92];
							if (targetRow == 2)
								string = gameStrings[93];
						}
					}
				}
				if (transitionPhase == 0) {
					graphics.setColor(16777215);
					// The help text is clipped to the band stored in plainGameState and
					// plainGridSize, and the full 208x208 clip is then restored.
					setClipRect(0, plainGameState, 208,
							plainGridSize);
					drawText(boxX, boxRow, boxY, helpIndex);
					setClipRect(0, 0, 208, 208);
					graphics.setColor(9510656);
					boolean canScrollUp = false;
					if (helpIndex > 0)
						canScrollUp = true;
					boolean canScrollDown = false;
					if (helpIndex < board - 1)
						canScrollDown = true;
					drawScrollArrows(canScrollUp, canScrollDown);
				} else {
					int textWidth = measureText(1024, string);
					int textY;
					// Centers the ticker between the content and the footer, but never lower than
					// the footer's top.
					if ((textY = plainGameState + y
							+ (208 - (plainGameState + y
									+ (fontHeight(1024) + 4))) / 2) > 208 - (fontHeight(1024) + 4))
						textY = 208 - (fontHeight(1024) + 4);
					// Scrolling ticker text
					int textX = 208 - (clockMillis - hintCount >> 4)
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
	 * Applies OK or CANCEL for the given phase. It also resets hintCount, which restarts the
	 * ticker.
	 */
	private static void handleAction(int phase, boolean confirm,
			boolean cancel) {
		hintCount = clockMillis;
		if (confirm) {
			// OK is pressed
			if (phase == 0) {
				// A level without enough score cannot be entered. Entering starts the camera timer
				// and puts the cursor on the first row that is not skipped.
				if (hasEnoughScore(selectedLevel)) {
					transitionPhase = 1;
					backgroundId = clockMillis;
					targetRow = rowOffset();
					needsDetail = true;
				}
			} else if (phase == 1) {
				transitionPhase = 2;
				targetRow = 0;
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
					targetRow = firstRow;
				}
				setMarkers(false, true);
				needsDetail = true;
			} else if (phase == 2) {
				loadingLevel = selectedLevel;
				loadingRow = targetRow;
				// Each row has a 4-bit length in slot 3 of the level record. For targetRow 2 this
				// reads bits 8 to 11.
				levelLength = levelData[selectedLevel
						* 28 + 3] >> (targetRow << 2) & 0xF;
				loadTime = -1;
				loadingImage = -1;
				int result;
				// Each row has three ints starting at slot 13, and the first one chooses the load
				// mode. -2 gives mode 2; a value with the top bit set gives mode 0 and a time in
				// the low 31 bits; any other value is a plain time with mode 1.
				if ((result = levelData[selectedLevel
						* 28 + 13 + targetRow * 3]) == -2) {
					loadingImage = 2;
				} else if ((result & 0x80000000) != 0) {
					loadingImage = 0;
					loadTime = result & 0x7FFFFFFF;
				} else {
					loadingImage = 1;
					loadTime = result;
				}
				followCountdown = playerCount;
				levelStartPending = true;
			}
		} else if (cancel) {
			// CANCEL is pressed
			if (phase == 2) {
				transitionPhase = 0;
				targetRow = 0;
				boolean canMoveLeft = false;
				if (selectedLevel > 0)
					canMoveLeft = true;
				boolean canMoveRight = false;
				if (selectedLevel < 11)
					canMoveRight = true;
				setMarkers(canMoveLeft, canMoveRight);
				needsDetail = true;
			} else if (phase != 1) {
				if (phase == 0) {
					confirmMenuDisplayed = false;
					transitionPhase = 0;
					if (levelsChangeable)
						levelsChangeable = false;
					else
						needsDetail = true;
				}
			}
		}
	}

	/**
	 * Handles input on the info page. Left and right both toggle submenuRow, because the modulo
	 * keeps it at 0 or 1.
	 */
	private static void handleNavigation(int keys) {
		boolean select = clear2(keys, 262162);
		boolean back = clear2(keys, 13);
		boolean up = clear2(keys, 131072);
		boolean down = clear2(keys, 131074);
		boolean left = clear2(keys, 131076);
		boolean right = clear2(keys, 131078);
		if (up)
			scrollLines(4);
		if (down)
			scrollLines(2);
		if (left || right) {
			submenuRow++;
			needsDetail = true;
		}
		submenuRow %= 2;
		// Confirming opens the level map that screen 5 draws next.
		if (select) {
			confirmMenuDisplayed = true;
			needsDetail = true;
			hintCount = clockMillis;
		}
		if (back) {
			exitSubmenu();
		}
	}

	/**
	 * Sends keys to the handler for the screen. All six flags are computed up front from clear2 on
	 * the same key word.
	 */
	private static void handleKeyEvent(int keys, int screen) {
		boolean select = clear2(keys, 262162);
		boolean back = clear2(keys, 13);
		boolean up = clear2(keys, 131072);
		boolean down = clear2(keys, 131074);
		boolean left = clear2(keys, 131076);
		boolean right = clear2(keys, 131078);
		if (screen == 11) {
			handleKeyInput(keys);
			return;
		}
		if (screen == 5 && !confirmMenuDisplayed) {
			handleNavigation(keys);
			return;
		}
		// Confirming the last result screen takes three exits, one for each of screens 14, 13 and
		// 12, then reopens the level map and calls loadLevel2(false).
		if (screen == 14 && select) {
			exitSubmenu();
			exitSubmenu();
			exitSubmenu();
			levelsChangeable = true;
			needsDetail = true;
			loadLevel2(false);
			return;
		}
		if (screen == 12) {
			if (right)
				enterSubmenu(13);
			else if (up && scrollLines(4))
				resultScroll--;
			else if (down && scrollLines(2))
				resultScroll++;
			return;
		}
		if (screen == 13) {
			if (right)
				enterSubmenu(14);
			else if (left)
				exitSubmenu();
			else if (up && scrollLines(4))
				resultScroll--;
			else if (down && scrollLines(2))
				resultScroll++;
			return;
		}
		if (screen == 14) {
			if (left)
				exitSubmenu();
			else if (up && scrollLines(4))
				resultScroll--;
			else if (down && scrollLines(2))
				resultScroll++;
			return;
		}
		if (screen == 6 && !levelsChangeable) {
			if (up && lastDrawRow >= 0) {
				// The cursor wraps between row 0 and the last player row, playerCount + 1.
				if (lastDrawRow == 0)
					lastDrawRow = playerCount + 1;
				else
					lastDrawRow--;
			}
			if (down && lastDrawRow <= playerCount + 1) {
				if (lastDrawRow >= playerCount + 1)
					lastDrawRow = 0;
				else
					lastDrawRow++;
			}
			if (left && lastDrawRow == 1 && playerCount > 2)
				playerCount--;
			if (right && lastDrawRow == 1 && playerCount < 8)
				playerCount++;
			if (left && lastDrawRow > 1 && startLevel[lastDrawRow
					- 2] > 0)
				startLevel[lastDrawRow - 2]--;
			if (right && lastDrawRow > 1
					&& startLevel[lastDrawRow - 2] < 9)
				startLevel[lastDrawRow - 2]++;
			// Lowering the player count can leave the cursor beyond the list, so it is pulled back
			// to the last row.
			if (lastDrawRow > playerCount)
				lastDrawRow = playerCount + 1;
			if (select && keyDelay == -1 && lastDrawRow > 1) {
				// Marks the slot as being edited while the text entry runs. The name is then saved
				// with setString at 1 + slot, and the mark is cleared.
				keyDelay = lastDrawRow - 2;
				if (keyDelay != -1) {
					playerNames[keyDelay] = inputText("",
							playerNames[keyDelay], 28, 8);
					setString(1 + keyDelay, playerNames[keyDelay]);
					keyDelay = -1;
				}
			}
			if (select && lastDrawRow == 0) {
				loadLevel2(false);
				levelsChangeable = true;
				hintCount = clockMillis;
			}
			if (back)
				exitSubmenu();
			return;
		}
		if (screen == 5 || levelsChangeable)
			handleListInput(keys);
	}

	/**
	 * Starts a sideways move between levels. It restarts the camera timer and the ticker, and
	 * passes the direction to setTouchY.
	 */
	private static void beginAdjust(int direction) {
		backgroundId = clockMillis;
		needsDetail = true;
		setScrollBase(clockMillis);
		setTouchY(direction);
		hintCount = clockMillis;
	}

	/**
	 * Handles input on the level map. Levels form 4 rows of 3, so selectedLevel = selectedRow +
	 * levelRow*3, ranging from 0 to 11.
	 */
	private static void handleListInput(int keys) {
		boolean select = clear2(keys, 262162);
		boolean back = clear2(keys, 13);
		boolean up = clear2(keys, 131072);
		boolean down = clear2(keys, 131074);
		boolean left = clear2(keys, 131076);
		boolean right = clear2(keys, 131078);
		if (transitionPhase == 0) {
			if (right && selectedRow < 2) {
				selectedRow++;
				beginAdjust(1);
			} else if (right && levelRow < 3) {
				levelRow++;
				selectedRow = 0;
				beginAdjust(1);
			}
			if (left && selectedRow > 0) {
				selectedRow--;
				beginAdjust(-1);
			} else if (left && levelRow > 0) {
				levelRow--;
				selectedRow = 2;
				beginAdjust(-1);
			}
		}
		// previousLevel is always updated, even without a move; the camera blend then stays on one
		// node.
		previousLevel = selectedLevel;
		selectedLevel = selectedRow + levelRow * 3;
		boolean canMoveLeft = false;
		if (selectedLevel > 0)
			canMoveLeft = true;
		boolean canMoveRight = false;
		if (selectedLevel < 11)
			canMoveRight = true;
		setMarkers(canMoveLeft, canMoveRight);
		loadingLevel = selectedLevel;
		if (transitionPhase == 2) {
			if (right && targetRow < levelData[selectedLevel * 28
					+ 2] - 1) {
				targetRow++;
				setScrollBase(clockMillis);
				setTouchY(1);
				hintCount = clockMillis;
				needsDetail = true;
			}
			int firstRow = rowOffset();
			// The cursor cannot move onto the leading rows that rowOffset skips.
			if (left && targetRow > firstRow) {
				targetRow--;
				setScrollBase(clockMillis);
				setTouchY(-1);
				hintCount = clockMillis;
				needsDetail = true;
			}
			boolean canDecrease = false;
			if (targetRow > firstRow)
				canDecrease = true;
			boolean canIncrease = false;
			if (targetRow < levelData[selectedLevel * 28
					+ 2] - 1)
				canIncrease = true;
			setMarkers(canDecrease, canIncrease);
			loadingRow = targetRow;
		}
		if (up && helpIndex > 0) {
			scrollLines(4);
		}
		if (down && helpIndex < board - 1) {
			scrollLines(2);
		}
		if (select || back) {
			handleAction(transitionPhase, select, back);
		}
		// Level numbers are shown starting from 1, followed by the level's name string.
		hintHeader = ((selectedLevel + 1) + ". " + gameStrings[96
				+ selectedLevel]);
		// The row's 4-bit value from slot 3 selects one of the strings from index 120 on.
		hintInfo = (gameStrings[(120 + ((levelData[selectedLevel
				* 28 + 3]) >> (targetRow << 2)
				& 0xf))]);
	}

	/**
	 * Lays out the detail box for the chosen row only while needsDetail is set, then clears it.
	 * The box height leaves room for the footer and two bars.
	 */
	private static void drawSelectionHeader(int y) {
		if (needsDetail) {
			String pattern = gameStrings[128];
			String string;
			// Level 0's first two rows use fixed strings; every other row fills the record text
			// into string 128.
			if (selectedLevel == 0 && targetRow == 0)
				string = gameStrings[126];
			else if (selectedLevel == 0 && targetRow == 1)
				string = gameStrings[127];
			else {
				string = replacePlaceholder(pattern,
						formatRecordText(selectedLevel, targetRow),
						1);
			}
			layoutBox(0, string, 0, y, 208,
					208 - (y + (fontHeight(1024) + 4)
							+ getBarHeight2() * 2),
					0, 0, 8, true);
			needsDetail = false;
		}
	}
}
