/*
 * Runs the game screen, keeping nearly all of its state in static fields that the methods share.
 * The sprite methods work on the SpriteDef and Actor at index currentSprite, so callers must set
 * currentSprite first. startAnimation picks a run of image ids in dialogChars, advanceAnimation
 * moves it on by elapsed time, and drawAnimatedSprite blends the previous frame into the current
 * one through renderSpriteCommands. The help pages go through loadTables, loadLevel2,
 * handleKeyInput and drawStatusScreen. The intro is a timeline measured from idleStartTick, and
 * the state, command and menu handlers switch modes by changing the shared fields.
 */
import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] colorBuffer;
	public static int frameCount;
	public static int frameTimer;
	public static final byte[] pngTrnsTag = "tRNS".getBytes();
	public static final byte[] endChunkType = "IEND".getBytes();
	public static final byte[] idatChunkType = "IDAT".getBytes();
	public static int textHeight;
	public static int animFrame;
	/**
	 * Indexed alongside imageFlags, with the same length of 1059 slots.
	 */
	public static Image[] imageCache = new Image[1059];
	public static int[] imageFlags = new int[1059];
	public static int cacheTick;
	private static Sound[] sounds;
	/**
	 * Starts at -1 before anything is selected.
	 */
	public static int selectedIndex = -1;
	public static int mode = 0;
	public static int clockMillis;
	public static int accumTime;
	public static boolean isSoundOn;
	public static int manX;
	public static int manY;
	public static short[] configValues;
	public static boolean paused;
	public static int currentFrame;
	public static String[] strings = new String[204];
	public static int animationFrame = 0;
	public static Graphics graphics;
	public static boolean fastMode;
	public static boolean exitRequested;
	public static GameScreen instance;
	public static int menuX;
	public static boolean confirmDialog;
	public static int hashSeed;
	public static int cachedStep;
	public static int boxHeightHint;
	public static int angle;
	public static int bannerLineCount;
	public static int viewLeft;
	public static int viewTop;
	public static int viewRight;
	public static int viewBottom;
	public static int viewMode;
	public static int stateTimer;
	public static int stateValue;
	public static int animIndex;
	public static int bannerY;
	public static int bannerX;
	public static int bannerIndex;
	public static int currentSprite;
	public static int playerIndex;
	/**
	 * A value of -1 means no deadline is set; drawGlowSprite then holds the glow on its first
	 * frame.
	 */
	public static int deadlineTick;
	public static int gameStage;
	public static boolean inputLocked;
	public static int gameMode;
	public static int[] bonusA;
	public static boolean creditsShown;
	public static short[] dialogChars;
	public static SpriteDef[] animations;
	public static boolean overlayDrawing;
	public static int pageIndex;
	public static short[] pageTable;
	public static short[] pageBounds;
	public static int minX;
	public static int buildId;
	public static int maxX;
	public static int maxY;
	/**
	 * A value of -1 means the intro clock has not started; drawIntroScene sets it on its first
	 * draw.
	 */
	public static int idleStartTick;
	public static boolean idleExpired;
	public static boolean backPressed;
	public static boolean editing;
	public static int backgroundId;
	public static int hintCount;
	public static int mode2;
	public static int column;
	public static int objectY;
	public static int currentLevel3;
	public static int objectH;
	public static int levelCount;
	public static boolean needsDetail;
	public static String hintText2;
	public static String levelInfo;
	public static int animStart;
	public static int padding;
	public static int menuWidth;
	public static int menuHeight;
	public static int iconHeight;
	public static boolean menuActive;
	public static int hoverRow;
	public static int difficulty;
	public static int renameRow;
	public static int[] levelIndexTable;
	public static int difficulty2;
	public static boolean musicPlaying;
	public static boolean isGameWon;
	public static int[] levelData;
	public static AnimDef[] animDefs;
	public static Actor[] actors;
	public static int[] animFrames;
	public static int[] animIndices;
	public static int cameraMinX;
	public static int cameraMaxX;
	/**
	 * A glowX of -1 turns the glow sprite off.
	 */
	public static int glowX;
	public static int glowY;
	public static int cachedStage;
	public static int levelId;

	// ════════════════════════════════════════════════════════════════════
	// SPRITE / ANIMATION
	// ════════════════════════════════════════════════════════════════════

	private static void startAnimation(int frame, int span, int kind) {
		// A run in dialogChars is stored as a count followed by that many image ids, so size comes
		// from the entry at frame and start points just past it; for frame 483 the ids begin at
		// 484, the same layout drawGlowSprite reads.
		animations[currentSprite].kind = kind;
		animations[currentSprite].span = span;
		animations[currentSprite].size = dialogChars[frame];
		animations[currentSprite].start = frame + 1;
		// Kinds 0, 5 and 6 keep their pos and progress, so they carry on from where they were.
		// Every other kind restarts at zero and sets flipped to the inverse of flipBase, which
		// advanceAnimation later compares to detect a turn.
		if (animations[currentSprite].kind != 0
				&& animations[currentSprite].kind != 5
				&& animations[currentSprite].kind != 6) {
			animations[currentSprite].pos = 0;
			animations[currentSprite].progress = 0;
			animations[currentSprite].flipped = !actors[currentSprite].flipBase;
		}
		// Kinds 1, 2 and 9 are blend kinds. Kinds 1 and 2 start their fade at alpha 0. When
		// mirrored matches useOffset, the current base position (plus offset if mirrored) is saved
		// as the point the draw interpolates from.
		if (animations[currentSprite].kind == 1
				|| animations[currentSprite].kind == 2
				|| animations[currentSprite].kind == 9) {
			if (animations[currentSprite].kind != 9
					&& animations[currentSprite].kind != 10) {
				animations[currentSprite].alpha = 0;
			}
			if (animations[currentSprite].mirrored == actors[currentSprite].useOffset) {
				animations[currentSprite].offX = actors[currentSprite].baseX
						+ (animations[currentSprite].mirrored ? actors[currentSprite].offX
								: 0);
				animations[currentSprite].offY = actors[currentSprite].baseY
						+ (animations[currentSprite].mirrored ? actors[currentSprite].offY
								: 0);
			}
		}
		if (animations[currentSprite].kind == 2
				|| animations[currentSprite].kind == 10) {
			// Kinds 2 and 10 show the last image of the run: with size 4, pos becomes 4095, and
			// drawAnimatedSprite takes 4095 % 4 = 3.
			animations[currentSprite].pos = (animations[currentSprite].size << 10) - 1;
		}
		// Word 8 of the actor's 14-int animFrames record holds flag bits. Bit 0 sets mirroring,
		// bit 0x2000 always cancels the blend by setting marker to -1, and bit 0x4000 cancels it
		// only when the mirror state differs from the previous one.
		animations[currentSprite].mirrored = (animFrames[animIndices[currentSprite]
				* 14 + 8] & 1) != 0;
		if ((animFrames[animIndices[currentSprite] * 14 + 8] & 0x2000) != 0) {
			animations[currentSprite].marker = -1;
		}
		if ((animFrames[animIndices[currentSprite] * 14 + 8] & 0x4000) != 0
				&& animations[currentSprite].mirrored != animations[currentSprite].prevMirrored) {
			animations[currentSprite].marker = -1;
		}
	}

	/**
	 * Moves currentSprite's animation forward by delta. progress accumulates time, pos is the
	 * current image within the run, and alpha (0 to 255) is how far the draw has blended from the
	 * marker image to the pos image.
	 */
	private static void advanceAnimation(int delta) {
		int oldPos = animations[currentSprite].pos;
		// Only kinds 3 to 8 accumulate progress. Kind 6 counts down. Kind 8 scales delta by the
		// actor's speed: at speed 0 it gets delta*1700/3400, half rate, and at a speed where
		// abs(speed*500>>10) reaches 1700 it gets full rate.
		if (animations[currentSprite].kind != 0
				&& animations[currentSprite].kind != 1
				&& animations[currentSprite].kind != 9
				&& animations[currentSprite].kind != 2
				&& animations[currentSprite].kind != 10) {
			if (animations[currentSprite].kind == 6) {
				animations[currentSprite].progress -= delta;
			} else if (animations[currentSprite].kind == 8 && actors != null) {
				animations[currentSprite].progress += delta
						* (abs(actors[currentSprite].speed * 500 >> 10) + 1700) / 3400;
			} else {
				animations[currentSprite].progress += delta;
			}
		}
		// Kinds 4 and 7 play once over span, and the product keeps ten fraction bits. With size 8,
		// span 1000 and progress 576000, the value is 4608, so pos is 4 and alpha is (4608>>2)&255
		// = 128, halfway to the next image. Kind 7 then counts from the other end.
		if (animations[currentSprite].kind == 4
				|| animations[currentSprite].kind == 7) {
			animations[currentSprite].pos = (animations[currentSprite].progress * animations[currentSprite].size / animations[currentSprite].span) >> 10;
			if (animations[currentSprite].kind == 7) {
				animations[currentSprite].pos = animations[currentSprite].size
						- animations[currentSprite].pos - 1;
			}
			animations[currentSprite].alpha = ((animations[currentSprite].progress
					* animations[currentSprite].size / animations[currentSprite].span) >> 2) & 255;
		} else if (animations[currentSprite].kind == 3
				|| animations[currentSprite].kind == 5
				|| animations[currentSprite].kind == 6
				|| animations[currentSprite].kind == 8) {
			// Looping kinds advance rate images per 1000*1024 units of progress: progress 1024000
			// at rate 13 gives pos 13. Run start 229 and flags 0x200 and 0x400 choose the other
			// rates.
			int rate = 13;
			if (animations[currentSprite].start == 229) {
				rate = 4;
			} else if ((animFrames[animIndices[currentSprite] * 14 + 8] & 0x200) != 0) {
				rate = 15;
			} else if ((animFrames[animIndices[currentSprite] * 14 + 8] & 0x400) != 0) {
				rate = 10;
			}
			animations[currentSprite].pos = ((animations[currentSprite].progress * rate) / 1000) >> 10;
			animations[currentSprite].alpha = (((animations[currentSprite].progress * rate) / 1000) >> 2) & 255;
			// Kind 6 runs backwards, so its blend weight is inverted to match.
			if (animations[currentSprite].kind == 6) {
				animations[currentSprite].alpha = 255 - animations[currentSprite].alpha;
			}
		} else if (animations[currentSprite].kind == 1
				|| animations[currentSprite].kind == 2
				|| animations[currentSprite].kind == 9
				|| animations[currentSprite].kind == 0
				|| animations[currentSprite].kind == 10) {
			// Pure blend kinds only raise alpha by delta>>10 per call. Once alpha passes 255 the
			// marker becomes -1 and blending stops.
			animations[currentSprite].alpha += delta >> 10;
			if (animations[currentSprite].alpha > 255) {
				animations[currentSprite].marker = -1;
			}
		}
		// Kind 4 stops on its last image, and marker is set to the same index so no blend shows.
		// Kinds 3 and 8 wrap. Kinds 5 and 6 first add size until pos is non-negative, because
		// Java's % keeps a negative sign. The size > 0 checks avoid a division by zero on empty
		// runs.
		if (animations[currentSprite].kind == 4
				&& animations[currentSprite].pos >= animations[currentSprite].size) {
			animations[currentSprite].pos = animations[currentSprite].size - 1;
			animations[currentSprite].marker = animations[currentSprite].pos;
		} else if (animations[currentSprite].kind == 3
				|| animations[currentSprite].kind == 8) {
			if (animations[currentSprite].size > 0) {
				animations[currentSprite].pos %= animations[currentSprite].size;
			}
		} else if (animations[currentSprite].kind == 5
				|| animations[currentSprite].kind == 6) {
			while (animations[currentSprite].pos < 0) {
				animations[currentSprite].pos += animations[currentSprite].size;
			}
			if (animations[currentSprite].size > 0) {
				animations[currentSprite].pos %= animations[currentSprite].size;
			}
		} else if (animations[currentSprite].kind == 7
				&& animations[currentSprite].pos < 0) {
			animations[currentSprite].pos = 0;
			animations[currentSprite].marker = 0;
		}
		// On a new image, the old image and its run become the blend source. For the timed kinds
		// the current position is captured as the blend origin. The mirror state is shifted into
		// prevMirrored before it is reloaded from useOffset.
		if (animations[currentSprite].pos != oldPos) {
			animations[currentSprite].marker = oldPos;
			animations[currentSprite].prevStart = animations[currentSprite].start;
			animations[currentSprite].prevSize = animations[currentSprite].size;
			if (animations[currentSprite].kind == 4
					|| animations[currentSprite].kind == 7
					|| animations[currentSprite].kind == 3
					|| animations[currentSprite].kind == 8) {
				animations[currentSprite].offX = actors[currentSprite].baseX
						+ (animations[currentSprite].mirrored ? actors[currentSprite].offX
								: 0);
				animations[currentSprite].offY = actors[currentSprite].baseY
						+ (animations[currentSprite].mirrored ? actors[currentSprite].offY
								: 0);
			}
			animations[currentSprite].prevMirrored = animations[currentSprite].mirrored;
			animations[currentSprite].mirrored = actors[currentSprite].useOffset;
		}
		// flipBase matching flipped means the actor turned after startAnimation set flipped to its
		// inverse. Certain source runs are swapped for other runs. Except for run 310, the blend
		// source is then pinned to the first image of that run, and flipped is reset so this
		// happens once per turn.
		if (actors[currentSprite].flipBase == animations[currentSprite].flipped) {
			if (animations[currentSprite].prevStart == 459) {
				animations[currentSprite].prevStart = 470;
			} else if (animations[currentSprite].prevStart == 472) {
				animations[currentSprite].prevStart = 482;
			} else if (animations[currentSprite].prevStart == 287) {
				animations[currentSprite].prevStart = 296;
			} else if (animations[currentSprite].prevStart == 539) {
				animations[currentSprite].prevStart = 550;
			} else if (animations[currentSprite].prevStart == 144) {
				animations[currentSprite].prevStart = 158;
			} else if (animations[currentSprite].prevStart == 331) {
				animations[currentSprite].prevStart = 331;
			} else if (animations[currentSprite].prevStart == 103) {
				animations[currentSprite].prevStart = 482;
			}
			if (animations[currentSprite].prevStart != 310) {
				animations[currentSprite].marker = 0;
				animations[currentSprite].prevSize = 1;
				animations[currentSprite].flipped = !actors[currentSprite].flipBase;
			}
		}
		// Keeps kind 6, which counts down, from going below zero.
		if (animations[currentSprite].progress < 0) {
			animations[currentSprite].progress = 0;
		}
	}

	/**
	 * Draws currentSprite's image at pos in its current run, blended from the image at marker in
	 * the previous run by alpha.
	 */
	private static void drawAnimatedSprite() {
		// The position is converted to screen pixels by subtracting the camera and applying
		// *24>>10: a distance of 2048 from cameraMinX lands at x = 48.
		int x = actors[currentSprite].baseX;
		int y = actors[currentSprite].baseY;
		if (actors[currentSprite].useOffset) {
			x += actors[currentSprite].offX;
			y += actors[currentSprite].offY;
		}
		boolean facing = actors[currentSprite].flipBase;
		// Flag 0x1000 draws the sprite facing the other way while a turn is still pending.
		if ((animFrames[animIndices[currentSprite] * 14 + 8] & 0x1000) != 0
				&& actors[currentSprite].flipBase != animations[currentSprite].flipped) {
			facing = !facing;
		}
		int blending = 0;
		// Blending is on unless the marker is -1 or flag 0x20 is set.
		if (animations[currentSprite].marker != -1
				&& ((animFrames[animIndices[currentSprite] * 14 + 8] & 0x20) == 0)) {
			blending = 1;
		}
		int fromImage = dialogChars[(animations[currentSprite].marker % animations[currentSprite].prevSize)
				+ animations[currentSprite].prevStart];
		int toImage = dialogChars[(animations[currentSprite].pos % animations[currentSprite].size)
				+ animations[currentSprite].start];
		// When the mirror state changed, the position slides from the saved origin toward the live
		// position. At alpha 64 it is (x*64 + offX*192)>>8, a quarter of the way.
		if ((blending != 0)
				&& (animations[currentSprite].mirrored != animations[currentSprite].prevMirrored)) {
			x = (x * animations[currentSprite].alpha + animations[currentSprite].offX
					* (256 - animations[currentSprite].alpha)) >> 8;
			y = (y * animations[currentSprite].alpha + animations[currentSprite].offY
					* (256 - animations[currentSprite].alpha)) >> 8;
		}
		// The alpha is passed shifted left by 8. Without blending, (int)(char)-1 passes 65535. A
		// true facing maps to 0 and a false one to 4.
		renderSpriteCommands(0, fromImage, toImage, (blending != 0) ? ((animations[currentSprite].alpha) << 8)
				: (int) (char) -1, ((x - cameraMinX) * 24) >> 10,
				((y - cameraMaxX) * 24) >> 10, 1024, facing ? 0 : 4);
	}

	private static void drawGlowSprite() {
		// The glow is hidden when glowX is -1, and also in gameMode 0 outside stage 11.
		if (glowX == -1 || (gameMode == 0 && gameStage != 11)) {
			return;
		}
		int frames = dialogChars[483];
		// The glow is a five-second loop whose image count is stored at dialogChars[483]. The time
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
		int fromImage = dialogChars[frame % frames + 484];
		int toImage = dialogChars[(frame + 1) % frames + 484];
		int x = glowX + 512;
		int y = glowY + 1024;
		// overlayDrawing holds only for this one draw; adjustSpriteFrame reads it to pick the
		// variant for the overlay.
		overlayDrawing = true;
		renderSpriteCommands(0, fromImage, toImage, alpha << 8,
				((x - cameraMinX) * 24) >> 10,
				((y - cameraMaxX) * 24) >> 10, 1024, 0);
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
			// The variant defaults to 1 - difficulty2. Stage 11 uses 0 for the overlay and 1
			// otherwise. With input locked, the player's levelIndexTable entry is used. Other
			// sprites and the overlay take word 12 of the current level's 28-int levelData record.
			int variant = 1 - difficulty2;
			if (gameStage == 11) {
				if (overlayDrawing) {
					variant = 0;
				} else {
					variant = 1;
				}
			} else if (inputLocked) {
				variant = levelIndexTable[playerIndex];
			} else if (currentSprite != playerIndex || overlayDrawing) {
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

	// ════════════════════════════════════════════════════════════════════
	// TABLES & HELP SCREEN
	// ════════════════════════════════════════════════════════════════════

	private static void loadTables() {
		// pageTable holds three shorts per page: an index into dialogChars for the page's
		// rectangle list, the rectangle count, and a string index. pageBounds holds four shorts
		// per rectangle: left, top, right and bottom.
		pageTable = readShortBlock(0, 62, 120, null);
		pageBounds = readShortBlock(0, 182, 3704, null);
		pageIndex = 0;
		loadLevel2();
	}

	/**
	 * Computes the bounding box of the current help page's rectangles and lays out the page's
	 * text.
	 */
	private static void loadLevel2() {
		// minX and buildId start high and maxX and maxY start at 0, so the first rectangle sets
		// all four. A page with no rectangles keeps these starting values.
		buildId = 715517;
		minX = 715517;
		maxY = 0;
		maxX = 0;
		// The loop runs from 1 because the list follows the count-prefixed layout used by
		// dialogChars runs.
		for (int i = 1; i <= pageTable[pageIndex * 3 + 1]; i++) {
			short rect = dialogChars[pageTable[pageIndex * 3] + i];
			if (pageBounds[rect * 4] < minX) {
				minX = pageBounds[rect * 4];
			}
			if (pageBounds[rect * 4 + 1] < buildId) {
				buildId = pageBounds[rect * 4 + 1];
			}
			if (pageBounds[rect * 4 + 2] > maxX) {
				maxX = pageBounds[rect * 4 + 2];
			}
			if (pageBounds[rect * 4 + 3] > maxY) {
				maxY = pageBounds[rect * 4 + 3];
			}
		}
		// The text box starts below the bar and panel. Its first line is a control sequence and
		// the page number out of 20: pageIndex 4 shows "5/20".
		int top = getBarHeight2() + getPanelHeight();
		String welcome = ("\u001b24:\u0015" + (pageIndex + 1))
				+ ("/20\n");
		layoutTextBox(0, (welcome + strings[pageTable[pageIndex * 3 + 2]]), 0, top,
				208, 208 - top - fontHeight(1024), 4, 4, 8, true);
		// Both arrows are shown because paging wraps in either direction.
		setMarkers(true, true);
	}

	/**
	 * Handles keys on the help screen. containsValue tests the key against each code.
	 */
	private static void handleKeyInput(int key) {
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
			loadLevel2();
		}
		if (containsValue(key, 131076)) {
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = 19;
			}
			loadLevel2();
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
	private static void drawStatusScreen() {
		graphics.setColor(0xB8AAA3);
		graphics.fillRect(0, 0, 208, 208);
		int top = drawHeader(strings[89]);
		top += drawBar(top, strings[35 + pageIndex], false,
				false, true);
		// The text is clipped below the header and bar, and the clip is then reset to the full
		// 208x208 screen so later drawing is not cut off.
		setClipRect(0, top, 208, 208 - top);
		drawText(bannerX, animIndex,
				bannerY, bannerIndex);
		setClipRect(0, 0, 208, 208);
		boolean canScrollUp = false;
		if (bannerIndex > 0) {
			canScrollUp = true;
		}
		boolean canScrollDown = false;
		// The down arrow shows while the first visible line is before the last line.
		if (bannerIndex < bannerLineCount - 1) {
			canScrollDown = true;
		}
		drawScrollArrows(canScrollUp, canScrollDown);
		drawSoftKeys(-1, 7);
	}

	/**
	 * Starts the intro. Setting idleStartTick to -1 makes drawIntroScene restart its clock on the
	 * first draw.
	 */
	private static void resetBonus() {
		loadSection(2);
		idleStartTick = -1;
		playSoundEffect(0, 128, 1);
		idleExpired = false;
	}

	/**
	 * The intro counts as expired after 7000 ms once its clock has started. After 13000 ms an
	 * expired intro stops the player. The first check depends on idleExpired, which is only set
	 * after the clock starts.
	 */
	private static void updateIntroTimer() {
		if (clockMillis - idleStartTick >= 13000 && idleExpired) {
			stopPlayer();
		}
		if (idleStartTick != -1
				&& clockMillis - idleStartTick > 7000
				&& !idleExpired) {
			idleExpired = true;
		}
	}

	/**
	 * Draws the intro as a timeline of elapsed milliseconds since idleStartTick.
	 */
	private static void drawIntroScene() {
		if (idleStartTick < 0) {
			idleStartTick = clockMillis;
		}
		int elapsed = clockMillis - idleStartTick;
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
	 * Reacts to a change of state by resetting fields for that state and, when returning to state
	 * 0 from the menu, moving on through the steps of the level groups.
	 */
	private static void onStateChanged(int state) {
		setScrollBase(0);
		if (state == 0) {
			creditsShown = false;
		}
		if (isGameWon) {
			if (exitRequested || !fastMode) {
				playSoundEffect(1, 0, 0);
			}
		}
		if (state == 11) {
			currentSprite = 0;
			playerIndex = 0;
			cachedStage = 0;
			overlayDrawing = false;
			inputLocked = false;
		}
		if (state == 0 && menuActive) {
			menuActive = false;
			if (inputLocked) {
				enterSubmenu(6);
			} else {
				enterSubmenu(5);
				needsDetail = true;
				if (musicPlaying) {
					// The group index is levelCount*3 + column, and levelData holds 28 ints per
					// group with the step count in word 2.
					int group = levelCount * 3 + column;
					int stepCount = levelData[group * 28 + 2];
					if (objectH < stepCount - 1
							&& !isFlagSet(group, objectH + 1)) {
						// The next step is opened unless its flag is already set. animStart is
						// scheduled 2000 ms ahead, and the step's text comes from the 4-bit field
						// in word 3: objectH 2 uses bits 8 to 11.
						objectH++;
						animStart = clockMillis + 2000;
						musicPlaying = false;
						levelInfo = strings[120
								+ ((levelData[currentLevel3 * 28 + 3] >> objectH * 4) & 15)];
						boolean hasPrevious = false;
						if (objectH > 0) {
							hasPrevious = true;
						}
						boolean hasNext = false;
						if (objectH < levelData[currentLevel3 * 28 + 2] - 1) {
							hasNext = true;
						}
						setMarkers(hasPrevious, hasNext);
					}
					// When the group is finished, it skips forward past finished groups up to
					// group 11 and splits the result into row and column. Group 4, for example,
					// gives levelCount 1 and column 1. The early return clears isGameWon itself.
					if (isGroupComplete(group)) {
						while (isGroupComplete(group) && group < 11) {
							group++;
						}
						levelCount = group / 3;
						column = group % 3;
						objectH = 0;
						objectY = currentLevel3;
						currentLevel3 = group;
						hintText2 = ((currentLevel3 + 1) + ". ")
								+ strings[96 + currentLevel3];
						levelInfo = strings[120
								+ ((levelData[currentLevel3 * 28 + 3] >> objectH * 4) & 15)];
						handleAction(0, false, true);
						beginAdjust(1);
						backPressed = true;
						isGameWon = false;
						return;
					}
				}
				backPressed = true;
			}
		}
		// States 0, 5 and 6 end the won state.
		if (state == 0 || state == 5 || state == 6) {
			isGameWon = false;
		}
	}

	/**
	 * Handles menu commands. The checks are separate ifs, so a single command can match more than
	 * one branch.
	 */
	private static void onCommand(int command) {
		if (command == 1) {
			confirmDialog = true;
		}
		// Command 18 behaves like 12 when difficulty is 0. Otherwise it resets the sprite's state
		// and the player's sixth bonusA slot and moves to state 10.
		if (command == 12
				|| (difficulty == 0 && command == 18)) {
			if (gameStage == 11) {
				stopPlayer();
			}
			confirmDialog = true;
			finishLevelTransition();
		}
		if (command == 18 && difficulty > 0) {
			animDefs[currentSprite].state = 0;
			bonusA[6 * playerIndex + 5] = 0;
			setState(10);
			confirmDialog = true;
		}
		if (command == 28) {
			creditsShown = true;
			levelId = 11;
			gameMode = 3;
			confirmDialog = true;
		}
		if (command == 21) {
			restartLevel();
			confirmDialog = true;
		}
		if (command == 26) {
			// The loading redraw is requested before work that may take a while.
			requestLoadingRedraw();
			initDefaultRecords();
		}
		if (command == 10) {
			requestLoadingRedraw();
			startGame();
		}
		if (command == 11) {
			showOptionMenu(false);
			confirmDialog = true;
		}
	}

	/**
	 * Returns the level selection to the first group and step; resetProgress also clears
	 * difficulty2 and backPressed.
	 */
	private static void resetGame(boolean resetProgress) {
		if (resetProgress) {
			difficulty2 = 0;
			backPressed = false;
		}
		mode2 = 0;
		levelCount = 0;
		column = 0;
		objectY = 0;
		currentLevel3 = 0;
		objectH = 0;
		hintText2 = ((currentLevel3 + 1) + ". ")
				+ strings[96 + currentLevel3];
		levelInfo = "";
		needsDetail = true;
		backgroundId = 0;
		hintCount = 0;
		// No previous-step marker is shown because the selection is on the first step.
		setMarkers(false, true);
		editing = false;
	}

	/**
	 * Prepares each menu screen when it is entered.
	 */
	private static void onMenuEvent(int event) {
		if (event == 11) {
			loadTables();
		}
		if (event == 6) {
			hoverRow = 0;
			// A difficulty of 0 is replaced by 2 when the list opens.
			if (difficulty == 0) {
				difficulty = 2;
			}
			renameRow = -1;
			editing = false;
			padding = 4;
			// Each row is as wide as the wider of eight upper-case or eight lower-case letters,
			// plus the 43-px icon, and as tall as the font plus padding.
			int upperWidth = measureText(0, "WWWWWWWW");
			int lowerWidth = measureText(0, "wwwwwwww");
			menuWidth = upperWidth > lowerWidth ? upperWidth : lowerWidth;
			menuHeight = fontHeight(0) + padding;
			iconHeight = 43;
			menuWidth += iconHeight;
			needsDetail = true;
		} else if (event == 5) {
			difficulty = 0;
			needsDetail = true;
			// Coming back with backPressed set keeps the current selection; otherwise it starts
			// over from the first group.
			if (!backPressed) {
				resetGame(false);
			}
		}
		if (event >= 12 && event <= 14) {
			drawListScreen(event);
		}
	}
}
