/*
 * Lays out a marked-up string into word runs, inline and floated images, line start positions and
 * framed spans, all held in static arrays. It then draws the visible window of that layout and
 * scrolls it one line or one screen at a time. It also runs a multi-tap text-entry loop and loads
 * packed short tables from resources. layoutText fills canAdvance, attrs, animFrames3 and
 * bonusTable and records how much of each it used in charIndex, hudY, dialogY2 and dialogX;
 * drawText and the scroll methods read those afterwards. All state is static, so each new layout
 * overwrites the previous one, and drawing waits for confirmed to be set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

	//-------------------------------------------------------------------------
	// 初期化済データ
	//-------------------------------------------------------------------------

	public static int[] workTable;

	public static int workValue;

	/**
	 * Bytes of the PNG end-chunk type name, encoded with the platform default charset.
	 */
	public static final byte[] endChunkType = "IEND".getBytes();

	/**
	 * 各行の Y 座標
	 */
	public static short[] animFrames3 = new short[120];

	public static byte[] buffer2 = new byte[12611];

	public static int bufferOffset;

	public static int bufferLength;

	public static Image[] images = new Image[1059];

	/**
	 * Same length as images, so one index addresses both arrays.
	 */
	public static int[] imageInfo = new int[1059];

	//-------------------------------------------------------------------------
	// 実行時の状態
	//-------------------------------------------------------------------------

	public static int frameCount = 0;

	private static VolumeControl volumeControl;

	/**
	 * MIDP constants: proportional face (64), bold style (1), medium size (0).
	 */
	public static Font boldFont = Font.getFont(64, 1, 0);

	/**
	 * Proportional face (64), plain style (0), large size (16).
	 */
	public static Font largeFont = Font.getFont(64, 0, 16);

	public static int selectedIndex = -1;

	public static int cameraX3 = 0;

	public static int cameraY3 = 0;

	public static int canvasWidth = 208;

	public static int canvasHeight = 208;

	public static int clockMillis;

	public static boolean showArrows;

	public static int currentTime;

	public static boolean needsLayout;

	/**
	 * 共通データストリーム
	 */
	public static DataInputStream dataStream;

	/**
	 * Time at which inputText last called updateLights; it calls it again once currentTime is 3000
	 * or more past this value.
	 */
	public static long elapsedMillis = 0L;

	public static boolean dirty;

	public static Graphics graphics;

	/**
	 * After requesting a paint, inputText spins until this is true and dirty is false.
	 */
	public static boolean keyRight;

	public static boolean fastMode;

	public static boolean exitRequested;

	/**
	 * While true, inputText sleeps in 100 ms steps instead of running frames.
	 */
	public static boolean dirty2;

	public static boolean inputActive;

	/**
	 * Becoming null ends the inputText loop, including its pause wait.
	 */
	public static Thread gameThread;

	public static GameScreen instance;

	public static boolean confirmDialog;

	public static boolean inMenu;

	public static boolean inDialog;

	/**
	 * レイアウト中のテキスト文字列
	 */
	public static String levelName;

	/**
	 * レイアウト済みの文字列片と制御コード
	 */
	public static short[] canAdvance = new short[720];

	/**
	 * レイアウト済みの画像 (id, x, y, 高さ)
	 */
	public static short[] attrs = new short[80];

	/**
	 * 枠線区間 (開始行, 開始 Y, 高さ)
	 */
	public static short[] bonusTable = new short[120];

	/**
	 * Number of shorts used in canAdvance by the last layout: 6 per word run plus 1 per font or
	 * colour marker.
	 */
	public static int charIndex;

	/**
	 * Number of shorts used in attrs by the last layout, 4 per image.
	 */
	public static int hudY;

	/**
	 * One more than the index of the earliest animFrames3 entry that lies within the display
	 * height of the final entry.
	 */
	public static int lineCount;

	/**
	 * Number of shorts used in bonusTable, 3 per framed span.
	 */
	public static int dialogX;

	/**
	 * Number of entries written to animFrames3 by the last layout.
	 */
	public static int dialogY2;

	/**
	 * 表示領域の高さ
	 */
	public static int eventIndex;

	/**
	 * レイアウトしたテキスト全体の高さ
	 */
	public static int coinCount;

	public static int dialogHeight;

	/**
	 * Together with dialogY3, boxHeightHint, dialogH, bgmName and dialogCenter, holds the style,
	 * font, width, height, text and centring of the last layoutText call made with save true.
	 */
	public static int boxWidthHint;

	/**
	 * layoutTextBox applies the vertical shrink bits of alignMode only when this is 1.
	 */
	public static int actionIndex;

	/**
	 * Upper bound that scrollLines clamps bannerIndex to.
	 */
	public static int bossPhase;

	public static int dialogY3;

	public static int boxHeightHint;

	public static int dialogH;

	public static String bgmName;

	public static boolean dialogCenter;

	/**
	 * テキストボックスの原点 X 座標
	 */
	public static int boxX;

	/**
	 * テキストボックスの原点 Y 座標
	 */
	public static int boxTop;

	/**
	 * After layoutTextBox: frame width including margins; animFrame is the frame height.
	 */
	public static int alignOffset;

	public static int animFrame;

	/**
	 * Text origin X; bannerY is the text origin Y, which may be moved down to centre short text
	 * vertically.
	 */
	public static int animIndex;

	public static int bannerY;

	/**
	 * レイアウトした行の最大幅
	 */
	public static int anchorPos;

	public static int bannerX;

	/**
	 * 現在の先頭行
	 */
	public static int bannerIndex;

	/**
	 * False while a layout is being built and true once it completes; drawText draws nothing while
	 * this is false.
	 */
	public static boolean confirmed;

	/**
	 * 入力中の文字列
	 */
	public static String hintText;

	public static boolean buttonHeld;

	public static int maxInputLength;

	/**
	 * Digit of the last multi-tap press, or -1 when the next press must start a new character.
	 */
	public static int hiScore;

	/**
	 * clockMillis at the last edit; a repeat press of the same digit within 1000 ms cycles its
	 * candidates.
	 */
	public static int lastKeyTime;

	/**
	 * Index of the current candidate within the pressed digit's group in keyChars.
	 */
	public static int continues;

	/**
	 * Start offset of each digit's group in keyChars; it holds 11 entries, so offset digit+1
	 * exists for digits 0 to 9.
	 */
	public static byte[] keyOffsets;

	public static byte[] keyChars;

	public static boolean inputDone;

	/**
	 * Up to 14 tables read lazily by loadTable and indexed by getPackedWidth and getPackedHeight.
	 */
	public static short[][] animFrames2;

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
		// Scroll position and line count are reset first; confirmed stays false until the very
		// end, so drawText skips a half-built layout.
		bannerIndex = 0;
		dialogY2 = 0;
		// Only differences from this value are used, to request a loading redraw at most every 250
		// ms during long layouts.
		int startTime = (int)System.currentTimeMillis();
		confirmed = false;

		if (save)
        {
			boxWidthHint = style;
			dialogY3 = fontType;
			boxHeightHint = width;
			dialogH = height;
			bgmName = str;
			dialogCenter = centered;
		}

		// eventIndex below becomes the display height used by drawText and by the scroll methods.
		dialogHeight = style;

		levelName = null;
		levelName = str;

		eventIndex = height;
		charIndex = 0;
		lineCount = 0;
		anchorPos = 0;

		int textCount = 0;			// canAdvance の使用数
		int pos = 0;				// 文字列の読み取り位置
		int itemX = 0;				// 配置する要素の X 座標
		int curLineY = 0;			// カレント行ベースY座標
		int curFontHeight = fontHeight(fontType);
		int spaceWidth = measureText(fontType, " ");
		int lineHeight0 = 0;		// カレント行の高さ
		int alignCode = (centered ? 2 : 0);
		animFrames3[0] = 0;
		int nLineLine = 1;
		int curLineX = 0;
		int lineRight = width;		// 行の右端
		int imageCount = 0;			// attrs の使用数
		int line0LineIndex = 0;
		int line0WordIndex = 0;
		int lineLeft = 0;			// 回り込み画像を除いた行の左端
		int lineRightBase = lineRight;	// 回り込み画像を除いた行の右端
		// -1 means no float is active; since curLineY is never negative, the reset after a break
		// then always restores full width.
		int line0SplitPoint = -1;	// 回り込み画像の下端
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

		dialogX = 0;
		int lineStripUsed = 0;
		short savedStartIdx = 0;
		short savedStartY = 0;

		// 文字列の末尾までループ
		while (pos < len) {
			// A redraw is requested outside fast mode, or in fast mode while no exit is requested.
			if ((!fastMode || !exitRequested && fastMode) && (int)(System.currentTimeMillis() - startTime) > 250) {
				requestLoadingRedraw();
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
					if (curLineY < line0SplitPoint - lineHeight0) {
						curLineY = line0SplitPoint - lineHeight0;
					}
					line0SplitPoint = -1;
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
							canAdvance[textCount++] = (short) -(pictureId + 1 + 16383);
							break;
						}
						canAdvance[textCount++] = (short) -(pictureId + 1);
						// A font change updates the space width and font height; if nothing has
						// been placed on the line yet, the line height follows the new font.
						fontType = getFlagMask(pictureId);
						spaceWidth = measureText(fontType, " ");
						curFontHeight = fontHeight(fontType);
						if (curLineX == lineStartX) {
							lineHeight0 = curFontHeight;
						}
						break;
					}

					int pictureInfo = getHudValue(pictureId);
					// getHudValue packs the picture width in the upper 16 bits and its height in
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
						attrs[imageCount++] = (short) pictureId;
						attrs[imageCount++] = (short) itemX;
						attrs[imageCount++] = (short) curLineY;
						attrs[imageCount++] = (short) pictureHeight;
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
								animFrames3[nLineLine] = (short)(curLineY + i);
								nLineLine++;
							}
							break;
						default:
							break;
						}

						lineStartX = curLineX;
						// Text wraps around the float until Y passes its bottom plus a 2-pixel
						// gap.
						line0SplitPoint = curLineY + pictureHeight + 2;
						attrs[imageCount++] = (short) pictureId;
						attrs[imageCount++] = (short) itemX;
						attrs[imageCount++] = (short) curLineY;
						attrs[imageCount++] = (short) pictureHeight;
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
						bonusTable[dialogX++] = savedStartIdx;
						bonusTable[dialogX++] = savedStartY;
						bonusTable[dialogX++] = (short)(
							curLineY - savedStartY + lineHeight0 + 2);
						lineStripUsed = 0;
						break;
					}

					savedStartIdx = (short)(nLineLine - 1);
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
						int curChar = pos == len ? -1 : (int) str.charAt(pos);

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
						canAdvance[textCount++] = (short) start;
						canAdvance[textCount++] = (short) (pos - start);
						canAdvance[textCount++] = (short) itemX;
						canAdvance[textCount++] = (short) curLineY;
						canAdvance[textCount++] = (short) wordWidth;
						canAdvance[textCount++] = (short) curFontHeight;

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
				if (anchorPos < curLineX) {
					anchorPos = curLineX;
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
						// Walks canAdvance in 6-short steps for word runs and 1-short steps for
						// negative markers.
						if (canAdvance[textHAlignStart] >= 0) {
							canAdvance[textHAlignStart + 2] += offsetW;
							textHAlignStart += 6;
							continue;
						}
						textHAlignStart++;
					}

					// 画像の座標修正処理
					for (; imageHAlignStart < imageCount; imageHAlignStart += 4) {
						attrs[imageHAlignStart + 1] += offsetW;
					}

					// Sets the pen position and right limit for any text that continues on the
					// same line under the next alignment.
					if (alignCode == 1) {
						anchorPos = lineRight;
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
					if (canAdvance[textVAlignStart] >= 0) {
						// Centres each run vertically in the line; e.g. line height 20 and font
						// height 12 add 4 to y.
						canAdvance[textVAlignStart + 3] += (lineHeight0 - canAdvance[textVAlignStart + 5]) / 2;
						textVAlignStart += 6;
						continue;
					}
					textVAlignStart++;
				}

				// 画像を行の高さの中央に揃える
				for (; imageVAlignStart < imageCount; imageVAlignStart += 4) {
					attrs[imageVAlignStart + 2] += (lineHeight0 - attrs[imageVAlignStart + 3]) / 2;
				}

				curLineY += lineHeight0;
				if (forceBreak) {
					curLineY += 0;
				}

				// 次の行のための座標設定,行幅リセット
				lineHeight0 = curFontHeight;

				// 回り込み画像の下を越えたら全幅に戻す
				if (curLineY > line0SplitPoint) {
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
				animFrames3[nLineLine] = (short)curLineY;
				nLineLine++;
			}
		}

		// 回り込み画像の下端まで行基準座標を登録
		while (curLineY <= line0SplitPoint)
        {
			curLineY += curFontHeight;
			animFrames3[nLineLine] = (short)curLineY;
			nLineLine++;
		}

		// 実際の表示文字列高さを保持
		coinCount = curLineY;

		charIndex = textCount;
		hudY = imageCount;
		dialogY2 = nLineLine;

		// 最終行から表示高さに収まる先頭行を探す
		while (nLineLine > 1) {
			nLineLine--;
			if (animFrames3[dialogY2 - 1] - animFrames3[nLineLine - 1] > height) {
				nLineLine++;
				break;
			}
		}

		lineCount = nLineLine;
		confirmed = true;
		needsLayout = false;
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
		if (!confirmed) {
			return;
		}

		// 色戻し用に保持
		int prevColor = graphics.getColor();
		// Font id 0 in a marker restores this font, and colour 0 restores prevColor.
		int prevFont = fontID;

		// 文字描画
		int i = 0;
		int line0LineIndex = 0;
		// Y of the top visible line, subtracted from every stored y.
		short startY = animFrames3[baseIndex];

		while (i < charIndex) {
			// 文字列表示の場合
			if (canAdvance[i] >= 0) {
				int curY = canAdvance[i + 3] - startY;

				// 範囲内
				if (curY >= 0 && curY <= eventIndex - canAdvance[i + 5]) {
					int drawY = curY + offsetY;
					int drawX = offsetX + canAdvance[i + 2];
					short drawIdx = canAdvance[i];
					// Anchor 20 is Graphics.TOP | Graphics.LEFT.
					drawOutlinedString(fontID, levelName.substring(drawIdx, drawIdx + canAdvance[i + 1]), drawX, drawY, 20);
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
			int fontColor = -canAdvance[i] - 1;
			if (fontColor < 16383) {
				fontID = fontColor == 0 ? prevFont : getFlagMask(fontColor);
			}
			else {
				fontColor -= 16383;
				graphics.setColor(fontColor == 0 ? prevColor : getThemeColor(fontColor));
			}

			i++;
		}

		// 画像描画
		for (int k = 0; k < hudY; k += 4) {
			int curY = attrs[k + 2] - startY;

			// 範囲内
			if (curY >= -attrs[k + 3] && curY < eventIndex) {
				int drawX = offsetX + attrs[k + 1];
				drawHudIcon(attrs[k], drawX, curY + offsetY);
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
     * Lays out text inside the rectangle minus margins through setupText, then sets the frame in
     * boxX, boxTop, alignOffset and animFrame and the text origin in animIndex and bannerY.
     */
    private static void layoutTextBox(int fontId, String text, int rectX, int rectY, int rectW, int rectH, int marginX, int marginY, int alignMode, boolean force) {
        // 枠の幅と高さからレイアウトサイズを決定
		setupText(fontId, text, rectW - (marginX * 2), rectH - (marginY * 2), force);

		// 表示領域を計算
		boxX = rectX + marginX;
		boxTop = rectY + marginY;
		alignOffset = rectW - (marginX * 2);
		animFrame = rectH - (marginY * 2);
		animIndex = boxX;
		bannerY = boxTop;

		// 文字列が表示高さに満たない場合、垂直方向の中央寄せを行う
		int totalHeight = coinCount;
		if (totalHeight < animFrame) {
			// Example: height 100, text 40 gives bannerY += 50 - 20 = 30.
			bannerY = bannerY + (animFrame >> 1) - (totalHeight >> 1);
		}

		if (alignMode != 0) {
			// 縦方向の調整
			if (actionIndex == 1) {
				int overflowH = (rectH - (marginY * 2)) - totalHeight;
				// Bits 4 and 8 together shrink the frame evenly around the text, 4 alone fits it
				// to the text at the bottom, and 8 alone fits it at the top.
				if ((alignMode & 4) != 0 && (alignMode & 8) != 0) {
					boxTop += overflowH >> 1;
					animFrame -= overflowH;
				}
				else if ((alignMode & 4) != 0) {
					bannerY = boxTop + animFrame - totalHeight;
					boxTop = bannerY;
					animFrame = totalHeight;
				}
				else if ((alignMode & 8) != 0) {
					bannerY = boxTop;
					animFrame = totalHeight;
				}
			}

			// 横方向の調整
			int overflowW = (rectW - (marginX * 2)) - anchorPos;
			if ((alignMode & 1) != 0 && (alignMode & 2) != 0) {
				boxX += overflowW >> 1;
				alignOffset -= overflowW;
			}
			else if ((alignMode & 1) != 0) {
				boxX += overflowW >> 1;
				alignOffset -= overflowW >> 1;
			}
			else if ((alignMode & 2) != 0) {
				alignOffset -= overflowW >> 1;
			}
		}

		// 余白を含めた枠に戻す
		boxX -= marginX;
		boxTop -= marginY;
		alignOffset += marginX * 2;
		animFrame += marginY * 2;
		bannerX = fontId;
		bannerIndex = 0;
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
		// Command 2 moves down, clamped to bossPhase; command 4 moves up, clamped to 0. Any other
		// command returns true without moving.
		if (cmd == 2) {
			bannerIndex++;

			// 次の行があるか判定
			if (bannerIndex > bossPhase) {
				bannerIndex = bossPhase;
				return false;
			}
		}
		if (cmd == 4) {
			bannerIndex--;

			// 前の行があるか判定
			if (bannerIndex < 0) {
				bannerIndex = 0;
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
	private static boolean moveToAdjacentLine(int cmd) {
		// Page down: finds the first line at least a display height below the top and makes the
		// line before it the top. E.g. entries 0, 12, 24, 36 with height 30 move top 0 to 2. If
		// none is found, it returns false and leaves the top unchanged.
		if (cmd == 1) {
			for (int i = bannerIndex + 1; i < dialogY2; i++) {
			    // 現行行と該当行の高さの差が表示高さを越えるかチェック
			    if (animFrames3[i] - animFrames3[bannerIndex] >= eventIndex) {
			        bannerIndex = i - 1;
			        return true;
			    }
			}
		}

		if (cmd == 3) {
			// Page up: scans upward for the first line whose distance to the bottom of the current
			// top line reaches the display height. This needs bannerIndex + 1 < dialogY2.
			for (int i = bannerIndex; i >= 0; i--) {
			    // 現行行と該当行の高さの差が表示高さを越えるかチェック
			    if (animFrames3[bannerIndex + 1] - animFrames3[i] >= eventIndex) {
			        bannerIndex = i;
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
			hintText = "";
		} else {
			hintText = initial;
		}
		continues = 0;
		buttonHeld = true;
		inputDone = false;
		hiScore = -1;
		lastKeyTime = clockMillis;

		// exitRequested is cleared while input runs and restored on return.
		boolean wasExit = exitRequested;
		exitRequested = false;

		resetKeys();
		inputActive = true;

		while (!inputDone && gameThread != null)
		{
			// 一時停止中は待機
			while (dirty2)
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

			if (currentTime - elapsedMillis >= 3000L) {
				updateLights();
				elapsedMillis = currentTime;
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
				dirty = false;
				try {
					Thread.yield();
				} catch (Exception e) {}
			} while (!keyRight || dirty);
			inputActive = false;
		}

		// クリーンアップ
		keyChars = null;
		keyOffsets = null;
		buttonHeld = false;
		exitRequested = wasExit;
		return hintText;
	}

	private static void handleKeyPress(int keyCode)
	{
		// 連続入力の解除
		if (containsValue(keyCode, 16))
		{
			hiScore = -1;
			return;
		}

		int digit = digitIndex(keyCode);
		if (digit != -1)
		{
			// 同じキーを1秒以内に押した場合は最後の文字を次の候補に置き換える。
			// 候補の数 (= keyOffsets 差分) を超えたら最初に戻る。
			if (hiScore == digit && ((clockMillis - lastKeyTime) < 1000)) {
				continues++;
				if (continues == keyOffsets[digit + 1] - keyOffsets[digit]) {
					continues = 0;
				}
				if (hintText.length() > 0) {
					hintText = hintText.substring(0, hintText.length() - 1);
				}
				hintText += (char) (keyChars[keyOffsets[digit] + continues]);
			}
			else if ((hiScore != digit) || ((clockMillis - lastKeyTime) >= 1000)) {
				// 新しい文字を追加 (最大長なら最後の文字を置き換え)
				continues = 0;
				// At the maximum length, the new character replaces the last one instead of
				// extending the text.
				if (hintText.length() == maxInputLength) {
					hintText = hintText.substring(0, hintText.length() - 1);
				}
				hintText += (char)(keyChars[keyOffsets[digit] + continues]);
			}
			lastKeyTime = clockMillis;
			hiScore = digit;
			return;
		}

		// 決定
		if (containsValue(keyCode, 262162)) {
			inputDone = true;
			return;
		}

		// Deletes one character, clears the multi-tap state and sets showArrows when something was
		// removed.
		if (containsValue(keyCode, 13))
		{
			// 1文字削除
			if (hintText.length() > 0)
			{
				hintText = hintText.substring(0, hintText.length() - 1);
				continues = 0;
				showArrows = true;
			}
			lastKeyTime = clockMillis;
			hiScore = -1;
		}
	}

	private static void loadTable(int widthIndex, int letterCount) {
		try {
			// 初回のみ配列確保
			if (animFrames2 == null) {
				animFrames2 = new short[14][];
			}

			// 既に読み込まれている場合はスキップ
			if (animFrames2[widthIndex] != null) {
				return;
			}

			animFrames2[widthIndex] = new short[1 + letterCount];
			openResource("k" + widthIndex, 0L);
			for (int i = 0; i < letterCount; i++) {
				animFrames2[widthIndex][i] = dataStream.readShort();
			}
			// Any read failure is caught here and not reported to the caller.
			closeDataStream();
		} catch (Exception ignored) {
		}
	}

	/**
	 * @param x	(I) 上位ビットがテーブル番号、下位 11 bit が項目番号
	 * @return	(O) 項目の 3 番目の値
	 */
	private static short getPackedWidth(int x)
	{
		int glyphByte = x >>> 11;				// テーブル番号
		int luts2 = x & 0x7FF;					// 項目番号
		// Two-level lookup: the entry at item + 1 holds a base offset into the same table, and the
		// result is the value at base + 3. E.g. x = (2 << 11) | 5 reads table 2 at entry 6.
		return animFrames2[glyphByte][animFrames2[glyphByte][luts2 + 1] + 3];
	}

	/**
	 * @param x	(I) 上位ビットがテーブル番号、下位 11 bit が項目番号
	 * @return	(O) 項目の 4 番目の値
	 */
	private static short getPackedHeight(int x)
	{
		int glyphByte = x >>> 11;				// テーブル番号
		int luts2 = x & 0x7FF;					// 項目番号
		// Same lookup as getPackedWidth, but returns the value at base + 4.
		return animFrames2[glyphByte][animFrames2[glyphByte][luts2 + 1] + 4];
	}


}
