/*
 * Runs the per-actor collision and animation-state logic, all through static state shared by every
 * method. A movement segment, in tile-local units where one tile is 1024 wide, goes to the shape
 * dispatcher, and the matching edge test fills a HitInfo with a contact point, a normal, a push
 * vector and a kind code. Tile probes read the actor at currentSprite, its stored contact parts
 * and the map bounds. The state machine reads rows of 14 ints from animFrames, keeps each actor's
 * current row in animIndices and its remaining time in levelEnemyY, and changes state through
 * tryTransition and enterSequence. initTrackers and loadTrackData must run before any state
 * method, and releaseTrackers drops those tables again.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Holds its game data in static fields, so every actor shares one set of tables and scratch
 * records, and the helpers below work on one actor at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] flagMasks;
    public static int frameCount;
    public static int frameCount2;
    public static final byte[] endChunkType = "IEND".getBytes();
    public static int frameCount3 = 0;
    public static int gameState = 0;
    /**
     * In MIDP terms this asks for the system face, plain style and small size.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static int[] clipBounds = new int[4];
    public static ByteArrayInputStream byteBufferIn;
    public static boolean inputActive;
    public static boolean dirty2;
    public static MainMidlet currentLevel;
    public static boolean dirty3;
    public static int[] actionDelays = new int[5];
    public static int[] actionTimers = new int[20];
    public static int lastTrigger;
    public static short[] attrs = new short[80];
    public static short[][] frameStreetTex;
    public static short[] bits;
    public static short[] bulletPath;
    /**
     * Index into actors of the actor that the state and probe helpers work on; it must be set
     * before calling them.
     */
    public static int currentSprite;
    /**
     * When currentSprite equals this index, enterSequence also runs the sample, vibration and
     * pending-action steps.
     */
    public static int playerIndex;
    public static int cameraX2;
    public static int loadCount;
    public static int fireCooldown;
    public static int jumpCooldown;
    public static int fadeTimer;
    public static short[] dialogChars;
    /**
     * Scratch hit record: canMoveActor clears its kind and passes it to the sweep, and probe-cell
     * lookups read its tileX and tileY.
     */
    public static HitInfo currentLevel2;
    public static Actor[] actors;
    /**
     * Three records per actor: index 3*i is read while the actor is attached and 3*i+2 while it is
     * not; playFacing and playFacingAlt write 3*i and clear the kind of 3*i+2.
     */
    public static HitInfo[] actorParts;
    /**
     * Flag word per tile type, tested by hasTileFlag; types outside the array count as flag value
     * 1.
     */
    public static int[] animTable;
    /**
     * State table in rows of 14 ints: [0] duration, [1] state on timeout, [6] and [7] animation
     * arguments, [8] flags, [10] next row to scan, [11] condition-list offset, [12] and [13]
     * action code and argument. Condition lists live in the same array.
     */
    public static int[] animFrames;
    /**
     * Current state row for each of up to 10 actors.
     */
    public static int[] animIndices;
    /**
     * Remaining time in the current state for each actor; -2 means it ran out, and -1 is never
     * counted down.
     */
    public static int[] levelEnemyY;
    /**
     * isActionReady allows nothing unless this is zero; resetTrackers clears it.
     */
    public static int collisionMask;
    /**
     * Bits set by enterSequence on entering certain states; they are only cleared by
     * resetTrackers.
     */
    public static int eventFlags;
    /**
     * mapWidth and mapHeight are the highest cell indices that tileIndexForFlags accepts; it
     * passes cells up to and including them.
     */
    public static int mapWidth;
    public static int mapHeight;

    // Dispatches the collision test for one tile shape (type) against the segment (x1, y1) -> (x2, y2)
    private static boolean hitFloorOrCeiling(final HitInfo output, int sx, int sy, int x1, int y1, int x2, final int y2, final int type, final boolean keepY, final boolean noLeft, final boolean noRight) {
        // The segment (x1,y1) to (x2,y2) is relative to the tile origin (sx,sy), with 0 and 1024
        // as the tile edges. Each case tries its edges in a fixed order and the first hit wins, so
        // the order decides which contact is reported when a segment crosses two edges.
        switch (type) {
            case 1:
                // Full block: the top and bottom edges first, then the left and right sides.
                if (hitRightWall(output, sx, sy, x1, y1, y2, 0, true) || hitRightWall(output, sx, sy, x1, y1, y2, 1024, false))
                    return true;
                if (hitCeiling(output, sx, sy, x1, y1, x2, 0, true) || hitCeiling(output, sx, sy, x1, y1, x2, 1024, false))
                    return true;
                break;
            case 2:
                // This side edge counts only when keepY or noRight is set.
                if ((keepY || noRight) && hitCeiling(output, sx, sy, x1, y1, x2, 0, true)) return true;
                break;
            case 4:
                // Same as the case above, but for the right side crossed moving left.
                if ((keepY || noRight) && hitCeiling(output, sx, sy, x1, y1, x2, 1024, false)) return true;
                break;
            case 3:
                // Only the top edge, and only when keepY or noLeft is set.
                if ((keepY || noLeft) && hitRightWall(output, sx, sy, x1, y1, y2, 0, true)) return true;
                break;
            case 17:
                if (keepY && hitCeiling(output, sx, sy, x1, y1, x2, 0, true)) return true;
                break;
            case 18:
                if (keepY && hitCeiling(output, sx, sy, x1, y1, x2, 1024, false)) return true;
                break;
            case 5:
                // The corner probes run only when neither noLeft nor noRight is set; keepY enables
                // the top edge and the left side.
                if ((keepY && hitRightWall(output, sx, sy, x1, y1, y2, 0, true)) || (!noLeft && !noRight && hitCorner(output, sx, sy, x1, y1, x2, y2, 512, 511, false))
                        || keepY && hitCeiling(output, sx, sy, x1, y1, x2, 0, true))
                    return true;
                break;
            case 6:
                if ((keepY && hitRightWall(output, sx, sy, x1, y1, y2, 0, true)) || (!noLeft && !noRight && hitCorner(output, sx, sy, x1, y1, x2, y2, 512, 511, true))
                        || (keepY && hitCeiling(output, sx, sy, x1, y1, x2, 1024, false)))
                    return true;
                break;
            case 19:
                if ((!noLeft && !noRight && hitRightWall(output, sx, sy, x1, y1, y2, 0, false))
                        || (!noLeft && !noRight && hitRightWall(output, sx, sy, x1, y1, y2, 0, true))
                        || (keepY && hitRightWall(output, sx, sy, x1, y1, y2, 0, true)))
                    return true;
                break;
            case 20:
                if (keepY && noLeft && hitRightWall(output, sx, sy, x1, y1, y2, 0, true)) return true;
                break;
            case 7:
                // Diagonal tiles, tested only with keepY; 7 and 8 are mirror images.
                if (keepY && hitSlope(output, sx, sy, x1, y1, x2, y2, 1024, false)) return true;
                break;
            case 8:
                if (keepY && hitSlope(output, sx, sy, x1, y1, x2, y2, 1024, true)) return true;
                break;
            case 13:
                // A column in the left quarter of the tile: the corner and step probes for its
                // upper part need both side flags clear, then its two sides and its 256-wide top
                // and bottom ends are tested.
                if (!noLeft && !noRight) {
                    if (hitCorner(output, sx, sy, x1, y1, x2, y2, 256, 511, false)
                            || hitPlatform(output, sx, sy, x1, y1, x2, y2, 256, 511, 768, true))
                        return true;
                }
                if (hitCeiling(output, sx, sy, x1, y1, x2, 0, true) || hitCeiling(output, sx, sy, x1, y1, x2, 256, false)
                        || hitCeilingSpan(output, sx, sy, x1, y1, y2, 256, 0, true) || hitCeilingSpan(output, sx, sy, x1, y1, y2, 256, 0, false))
                    return true;
                break;
            case 14:
                if (!noLeft && !noRight) {
                    if (hitCorner(output, sx, sy, x1, y1, x2, y2, 256, 511, true)
                            || hitPlatform(output, sx, sy, x1, y1, x2, y2, 256, 511, 768, false))
                        return true;
                }
                // Mirror of case 13, with the column in the right quarter, from 768 to 1024.
                if (hitCeiling(output, sx, sy, x1, y1, x2, 1024, false) || hitCeiling(output, sx, sy, x1, y1, x2, 768, true)
                        || hitCeilingSpan(output, sx, sy, x1, y1, y2, 256, 768, true) || hitCeilingSpan(output, sx, sy, x1, y1, y2, 256, 768, false))
                    return true;
                break;
            case 21:
                // A slab in the top quarter: its underside at y=256 crossed upward, its top
                // crossed downward, then its sides, which count only when the start y is at most
                // 256.
                if (hitRightWall(output, sx, sy, x1, y1, y2, 256, false) || hitRightWall(output, sx, sy, x1, y1, y2, 0, true)
                        || hitRoof(output, sx, sy, x1, y1, x2, 256, true) || hitRoof(output, sx, sy, x1, y1, x2, 256, false))
                    return true;
                break;
            case 22:
                // Split at the tile's vertical centre line, tested only when both side flags are
                // clear.
                if ((!noLeft && !noRight) && hitCenterCorner(output, sx, sy, x1, y1, x2, y2)) return true;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Tests the horizontal line at local y = x. Despite the parameter names, leftToRight means the
     * segment moves toward larger y. The contact x is the segment's start x, not the crossing
     * point.
     */
    private static boolean hitRightWall(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int _X,
            final int startY,
            final int endY,
            final int x, final boolean leftToRight
    ) {

        final int sign = leftToRight ? 1 : -1;

        if (startY == endY && endY == x && x == 0 && leftToRight)
            return false;

        if (startY == endY)
            return false;

        // With sign 1 the line must lie between startY and endY, so it is crossed going down; for
        // example startY=-40, endY=30 and x=0 hit. With sign -1 the crossing must go up.
        if (sign * startY > sign * x || sign * endY < sign * x)
            return false;

        hitInfo.posX = offsetX + _X;
        hitInfo.posY = offsetY + x;
        hitInfo.normalX = 0;
        hitInfo.normalY = -sign;
        hitInfo.dx = 0;
        hitInfo.dy = -sign * 1024;
        // 1 for the top edge hit going down, 10 for a lower line hit going down, and 17 for any
        // line hit going up.
        hitInfo.kind = leftToRight ? x == 0 ? 1 : 10 : 17;

        return true;
    }

    /**
     * Tests the vertical line at local x = y. topToBottom true means the segment moves toward
     * larger x. The contact y is the segment's start y, and the push points back against the
     * motion.
     */
    private static boolean hitCeiling(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int _Y,
            final int endX,
            final int y,
            final boolean topToBottom
    ) {

        final int sign = topToBottom ? 1 : -1;

        if (startX == endX)
            return false;

        // Example: startX=-20 and endX=50 cross y=0 going right, so this is a hit with kind 8. A
        // segment with no x movement never hits.
        if (sign * startX > sign * y || sign * endX < sign * y)
            return false;

        hitInfo.posX = offsetX + y;
        hitInfo.posY = offsetY + _Y;
        hitInfo.normalX = -sign;
        hitInfo.normalY = 0;
        hitInfo.dx = -sign * 1024;
        hitInfo.dy = 0;
        hitInfo.kind = (topToBottom ? 8 : 9);

        return true;
    }

    /**
     * Called with the segment start as endX,_Y and the end as height,y, and with width 1024.
     * Without leftToRight it tests the diagonal x+y=1024; with it, the diagonal x=y. The start
     * must be on the open side and the end on or past the line, or below the tile bottom.
     */
    private static boolean hitSlope(
            final HitInfo hitInfo,
            final int startX,
            final int startY,
            final int endX,
            final int _Y,
            final int height,
            final int y,
            final int width,
            final boolean leftToRight
    ) {

        final int sign = leftToRight ? -1 : 1;
        final int adjustX = leftToRight ? 1024 : 0;

        // For the x+y=1024 line: a start of (200,600) sums to 800, at most 1024, so it passes. A
        // start below the tile bottom (_Y > 1024) is rejected.
        if (_Y > width || sign * endX > sign * adjustX + (width - _Y))
            return false;

        if (y < width && sign * height < sign * adjustX + (width - y))
            return false;

        final int hitX = endX + height;

        // The contact x is the midpoint of the two x values and y is taken on the line. For
        // example x1=200 and x2=400 give hitX 600, so the hit is 300 along and 724 down, and
        // 300+724=1024.
        hitInfo.posX = startX + hitX / 2;
        hitInfo.posY = startY - (hitX / 2) * sign - (adjustX - width);
        hitInfo.normalX = 0;
        hitInfo.normalY = -2;

        // unit normal of the 45 degree slope, scaled by 1024
        hitInfo.dx = (-102400 * sign / 141);
        hitInfo.dy = -726;

        hitInfo.kind = 6 + (leftToRight ? 1 : 0);

        return true;
    }

    /**
     * Handles contacts near a tile's top outer corner on the side chosen by leftToRight (x=0 when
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
            final boolean leftToRight
    ) {

        final int sign = leftToRight ? -1 : 1;

        // A start exactly on the side edge, above height and with some sideways motion, counts as
        // a side contact pushed horizontally.
        if (startY < height && startX != endX) {

            if ((!leftToRight && startX == 0) || (leftToRight && startX == 1024)) {

                hitInfo.posX = (offsetX + (leftToRight ? 1024 : 0));
                hitInfo.posY = (offsetY + startY);
                hitInfo.normalX = -sign;
                hitInfo.normalY = -1;
                hitInfo.dx = -sign * 1024;
                hitInfo.dy = 0;
                hitInfo.kind = (leftToRight ? 12 : 11);

                return true;
            }
        }

        // Almost touching the corner

        if (startY == 0) {
            // Otherwise a start on the top line within reach of the corner, moving vertically,
            // snaps to the corner and is pushed straight up. Example: reach 512 and startX 300
            // hits for the left corner.
            if (startY != endY && ((!leftToRight && startX < reach) || (leftToRight && startX > 1024 - reach))) {
                hitInfo.posX = offsetX + (leftToRight ? 1024 : 0);
                hitInfo.posY = offsetY;
                hitInfo.normalX = -sign;
                hitInfo.normalY = -1;
                hitInfo.dx = 0;
                hitInfo.dy = -1024;
                hitInfo.kind = (leftToRight ? 12 : 11);

                return true;
            }

        }

        return false;
    }

    /**
     * Tests the vertical line x=512 crossed in either direction; the contact y is the mean of the
     * two y values. A segment resting on x=512 matches the first branch.
     */
    private static boolean hitCenterCorner(final HitInfo hitInfo, final int offsetX, final int offsetY, final int startX, final int _Y, final int endX, final int y) {

        final int leftX = 512;
        final int rightX = 512;

        // Crossing rightward gives kind 15 and a push of -1024 in x; crossing leftward gives kind
        // 16 and +1024.
        if (startX <= leftX && endX >= leftX) {
            hitInfo.posX = offsetX + leftX;
            hitInfo.posY = offsetY + (_Y + y) / 2;
            hitInfo.normalX = 1;
            hitInfo.normalY = 0;
            hitInfo.dx = -1024;
            hitInfo.dy = 0;
            hitInfo.kind = 15;

            return true;
        } else if (startX >= rightX && endX <= rightX) {
            hitInfo.posX = offsetX + rightX;
            hitInfo.posY = offsetY + (_Y + y) / 2;
            hitInfo.normalX = -1;
            hitInfo.normalY = 0;
            hitInfo.dx = 1024;
            hitInfo.dy = 0;
            hitInfo.kind = 16;

            return true;
        }

        return false;
    }

    /**
     * Tests a horizontal tile edge of limited width: y=0 crossed going down, or y=1024 crossed
     * going up. Here endX is the segment's end y and y is the span width. The start x must lie in
     * [startLimitX, startLimitX + y].
     */
    private static boolean hitCeilingSpan(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int _Y,
            final int endX,
            final int y,
            final int startLimitX,
            final boolean topToBottom
    ) {

        final int sign = topToBottom ? 1 : -1;
        final int _Y2 = topToBottom ? 0 : 1024;

        // Example: width 256 and limit 0, with the start at x=100 moving from y=-10 to 20, crosses
        // y=0 inside the span and gives kind 13.
        if (_Y != endX && sign * _Y <= sign * _Y2 && sign * endX >= sign * _Y2) {

            if (startX >= startLimitX && startX <= startLimitX + y) {

                hitInfo.posX = (offsetX + startX);
                hitInfo.posY = (offsetY + _Y2);
                hitInfo.normalX = 0;
                hitInfo.normalY = -sign;
                hitInfo.dx = 0;
                hitInfo.dy = -sign * 1024;
                hitInfo.kind = (topToBottom ? 13 : 14);

                return true;
            }
        }

        return false;
    }

    /**
     * Tests the tile's left side (moving right) or right side (moving left), but only when the
     * segment starts at or above local y = y. It reports the same kinds and pushes as hitCeiling.
     */
    private static boolean hitRoof(
            final HitInfo hitInfo,
            final int offsetX,
            final int offsetY,
            final int startX,
            final int _Y,
            final int endX,
            final int y,
            final boolean topToBottom
    ) {

        final int sign = topToBottom ? 1 : -1;
        final int _Y2 = topToBottom ? 0 : 1024;

        if (_Y > y || startX == endX || sign * startX > sign * _Y2 || sign * endX < sign * _Y2)
            return false;

        hitInfo.posX = offsetX + _Y2;
        hitInfo.posY = offsetY + _Y;
        hitInfo.normalX = -sign;
        hitInfo.normalY = 0;
        hitInfo.dx = -sign * 1024;
        hitInfo.dy = 0;
        hitInfo.kind = topToBottom ? 8 : 9;

        return true;
    }

    /**
     * With width 256 and desiredY 768, as used here, left true places the step edge at x=256 and
     * false places it at x=768. The first test catches a start on the top line within width of
     * that edge. The second catches the edge being crossed toward the column, kept only above
     * height.
     */
    private static boolean hitPlatform(final HitInfo hitInfo, final int offsetX, final int offsetY, final int startX, final int startY, final int endX, final int y, final int width, final int height, final int desiredY, final boolean left) {

        final int sign = left ? -1 : 1;

        // For left, the band is 1024-width-desiredY < startX <= 1024-desiredY, which is (0,256]
        // here; the contact is put one unit below the top.
        if (startY == 0 && (!left && startX >= desiredY && startX < width + desiredY
                || left && startX > 1024 - width - desiredY && startX <= 1024 - desiredY)) {

            hitInfo.posX = (offsetX + (left ? (1024 - desiredY) : desiredY));
            hitInfo.posY = (offsetY + 1);
            hitInfo.normalX = -sign;
            hitInfo.normalY = 0;
            hitInfo.dx = 0;
            hitInfo.dy = -1024;
            hitInfo.kind = (left ? 12 : 11);

            return true;
        }

        if ((!left && startX <= desiredY && endX >= desiredY
                || left && startX >= 1024 - desiredY && endX <= 1024 - desiredY)) {

            // The segment's y where it meets the step edge, taken from the start point and the
            // slope; a vertical segment uses startY.
            final int _y2 = (startX == endX) ? startY : ((y - startY) / (endX - startX) * ((left ? (1024 - desiredY) : desiredY) - startX) + startY);

            if (_y2 < height) {
                hitInfo.posX = (offsetX + (left ? (1024 - desiredY) : desiredY));
                hitInfo.posY = (offsetY + startY + (startY >= 1024 ? 0 : 1));
                hitInfo.normalX = -sign;
                hitInfo.normalY = 0;
                hitInfo.dx = (-sign * 1024);
                hitInfo.dy = 0;
                hitInfo.kind = (left ? 12 : 11);

                return true;
            }
        }

        return false;
    }

    /**
     * Rounds x to a multiple of 2^cellSize, up when isRight and down otherwise. With shift 10,
     * 1025 gives 2048 and 1024 stays 1024, because of the x-1.
     */
    private static int alignUp(final int x, final int cellSize, final boolean isRight) {
        if (isRight)
            return ((((x - 1) >> cellSize) + 1) << cellSize);
        else
            return ((x >> cellSize) << cellSize);
    }

    /**
     * Cell index for x. With isRight, a value exactly on a boundary belongs to the lower cell:
     * 2048 gives 1 rather than 2.
     */
    private static int alignDown(final int x, final int cellSize, final boolean isRight) {
        if (isRight)
            return ((x - 1) >> cellSize);
        else
            return (x >> cellSize);
    }

    /**
     * Turns a bit-packed probe request into the tile near the current actor. Bits 0x1/0x2 step one
     * cell forward or back, mirrored by facing. Bits 0x4/0x8 step down or up, mirrored by
     * direction. 0x80 and 0x100 force the y step, and 0x800 takes two more off it. 0x200 and 0x400
     * nudge the point 5 or 512 units along the facing.
     */
    private static int tileIndexForFlags(final int nAttr) {
        final boolean ignoreOffset = (nAttr & 0x10) != 0;
        final boolean forceOffset = (nAttr & 0x20) != 0;
        final boolean useProbeCell = (nAttr & 0x40) != 0;

        // The attached offset is used for attached actors unless 0x10 is set, and always when 0x20
        // is set.
        final boolean withOffset = actors[currentSprite].attached && !ignoreOffset || forceOffset;

        final int actorX = actors[currentSprite].posX + (withOffset ? actors[currentSprite].offsetX : 0);
        final int actorY = actors[currentSprite].posY + (withOffset ? actors[currentSprite].offsetY : 0);

        int faX = actorX;

        if ((nAttr & 0x200) != 0)
            faX = faX + (5 * (actors[currentSprite].facingRight ? 1 : -1));

        if ((nAttr & 0x400) != 0)
            faX = faX + (512 * (actors[currentSprite].facingRight ? 1 : -1));

        int faY = actorY;

        final int TILE_SHIFT = 10;

        int tileX = (nAttr & 1) != 0 ? 1 : (nAttr & 2) != 0 ? -1 : 0;

        int tileY = (nAttr & 4) != 0 ? 1 : (nAttr & 8) != 0 ? -1 : 0;

        // The y step is flipped when direction is not positive, before the 0x80, 0x100 and 0x800
        // overrides are applied.
        tileY = actors[currentSprite].direction > 0 ? tileY : -tileY;

        if ((nAttr & 0x80) != 0)
            tileY = -1;

        else if ((nAttr & 0x100) != 0)
            tileY = 1;

        else if ((nAttr & 0x800) != 0)
            tileY -= 2;

        // The probe-cell path uses the last swept cell plus the raw steps, without mirroring by
        // facing, without the surface step-back and without a bounds check.
        if (useProbeCell) {
            return getTileKind(currentLevel2.tileX + tileX, currentLevel2.tileY + tileY);
        }

        // step back out of the surface currently touched
        if ((actors[currentSprite].attached ? actorParts[3 * currentSprite].kind : actorParts[3 * currentSprite + 2].kind) != 0) {
            faX = faX - (actors[currentSprite].attached ? actorParts[3 * currentSprite].normalX : actorParts[3 * currentSprite + 2].normalX);
            faY = faY - (actors[currentSprite].attached ? actorParts[3 * currentSprite].normalY : actorParts[3 * currentSprite + 2].normalY);
        }

        // Example: posX 3000 with bit 0x1 gives cell 2+1=3 facing right, and (2999>>10)-1=1 facing
        // left.
        final int x = alignDown(faX, TILE_SHIFT, !actors[currentSprite].facingRight) + (actors[currentSprite].facingRight ? tileX : -tileX);
        final int y = alignDown(faY, TILE_SHIFT, actors[currentSprite].direction > 0) + tileY;

        // Cells outside 0..mapWidth and 0..mapHeight give -1 instead of reading the map.
        if (x < 0 || x > mapWidth || y < 0 || y > mapHeight)
            return -1;

        return getTile(x, y);
    }

    /**
     * Sweeps the actor from its position along one step of its speed. The x travel is
     * speed*stepScale/1024, so a speed of 2048 at scale 512 moves one tile. The result and the
     * contact data come from sweepCollision into currentLevel2.
     */
    private static boolean canMoveActor(final Actor actor, final int deltaY, final int stepScale) {
        // Clears the kind first, so a sweep that finds nothing leaves a kind of 0 to read
        // afterwards.
        currentLevel2.kind = 0;

        int sX = actor.posX;
        int sY = actor.posY;
        int eX = sX + (actor.speed * stepScale) / 1024;
        int eY = sY + deltaY;

        if (actor.attached) {
            sX = sX + actor.offsetX;
            sY = sY + actor.offsetY;
            eX = eX + actor.offsetX;
            eY = eY + actor.offsetY;
        }

        return sweepCollision(currentLevel2, sX, sY, eX, eY, true, actor.attached, false, actor.facingRight);
    }

    /**
     * True when the current actor has any of the given flag bits and no collision mask is pending.
     */
    private static boolean isActionReady(final int actorFlags) {
        return ((actors[currentSprite].flags & actorFlags) != 0)
                && (collisionMask == 0);
    }

    /**
     * Sets the actor's primary contact to the left side of the cell at (maskX,maskY) when facing
     * right (kind 8), or to its right side when facing left (kind 9). It also clears the secondary
     * record.
     */
    private static void playFacing(final boolean facingRight, final int maskX, final int maskY) {
        if (facingRight)
            hitCeiling(actorParts[3 * currentSprite], maskX, maskY, 0, 0, 1024, 0, true);
        else
            hitCeiling(actorParts[3 * currentSprite], maskX, maskY, 1024, 0, 0, 1024, false);

        actorParts[3 * currentSprite + 2].kind = 0;
    }

    /**
     * Like playFacing, but records the cell's top edge when facing right (kind 1, push up) or its
     * underside when facing left (kind 17, push down).
     */
    private static void playFacingAlt(final boolean facingRight, final int maskX, final int maskY) {
        if (facingRight)
            hitRightWall(actorParts[3 * currentSprite], maskX, maskY, 0, 0, 1024, 0, true);
        else
            hitRightWall(actorParts[3 * currentSprite], maskX, maskY, 0, 1024, 0, 0, false);

        actorParts[3 * currentSprite + 2].kind = 0;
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
        return (((tileType >= 0 && tileType < animTable.length) ? animTable[tileType] : 1)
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
     * Room for 10 actors' state rows and timers; this must run before enterSequence or
     * tryTransition.
     */
    private static void initTrackers() {
        animIndices = new int[10];
        levelEnemyY = new int[10];

        resetTrackers();
    }

    private static void resetTrackers() {
        for (int i = 0; i < 10; i++) {
            animIndices[i] = 0;
            levelEnemyY[i] = 0;
        }

        collisionMask = 0;

        eventFlags = 0;
    }

    /**
     * After this the state methods fail until initTrackers and loadTrackData run again.
     */
    private static void releaseTrackers() {
        animIndices = null;
        levelEnemyY = null;

        animFrames = null;
    }

    private static void loadTrackData() {
        animFrames = readIntBlock(1, 0, 9464, (int[]) null);
    }

    /**
     * A non-negative entry in column 0 is a fixed duration. Otherwise the duration grows with the
     * actor's power: power 800 gives 100+100=200.
     */
    private static int getDelay(final int state) {
        final int fromState = animFrames[state * 14];

        if (fromState >= 0)
            return fromState;

        return (100 + (actors[currentSprite].power >> 3));
    }

    /**
     * Moves the current actor into nextState. The player's outgoing-state sample uses the old row,
     * because it runs before animIndices is overwritten; the action step at the end uses the new
     * row.
     */
    private static void enterSequence(final int nextState) {
        // Run before the actual transition to the next sprite state

        if (playerIndex == currentSprite) {
            switch (animFrames[animIndices[currentSprite] * 14 + 12]) {
                case 1:
                case 3:
                    addSample(animFrames[animIndices[currentSprite] * 14 + 13], animFrames[animIndices[currentSprite] * 14 + 12] == 3);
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
                spawnEffect(1, actors[currentSprite].posX, actors[currentSprite].posY, 0);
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

        animIndices[currentSprite] = nextState;
        levelEnemyY[currentSprite] = getDelay(nextState);
        // Flag 0x8000 in column 8 refills power to maxPower when the state is entered.
        if ((animFrames[animIndices[currentSprite] * 14 + 8] & 0x8000) != 0) {
            actors[currentSprite].power = actors[currentSprite].maxPower;
        }

        // Start animation

        if (animFrames[animIndices[currentSprite] * 14 + 6] != -1) {
            startAnimation(animFrames[animIndices[currentSprite] * 14 + 6],
                    levelEnemyY[currentSprite], animFrames[animIndices[currentSprite] * 14 + 7]);
        }

        // Player-only action codes from column 12: 0 vibrates and cancels, 2 and 5 queue column 13
        // as pending and reset the multiplier, 4 only resets it. Codes 0, 2 and 5 return at once.
        if (currentSprite == playerIndex) {
            if (animFrames[animIndices[currentSprite] * 14 + 12] != -1) {
                switch (animFrames[animIndices[currentSprite] * 14 + 12]) {
                    case 0:
                        vibrate(50);
                        cancelSequence();
                        return;
                    case 2:
                    case 5:
                        setPending(animFrames[animIndices[currentSprite] * 14 + 13], animIndices[currentSprite]);
                        resetMultiplier();
                        return;
                    case 4:
                        resetMultiplier();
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
        int t = animIndices[currentSprite];
        int next, condList;

        // Walks the chain of rows linked through column 10, starting at the current state, until a
        // link of -1.
        while (t != -1) {
            next = animFrames[t * 14 + 10];
            condList = animFrames[t * 14 + 11];

            if (condList != -1) {
                // Each entry packs up to four condition ids, one per byte
                for (int i = 0, len = animFrames[condList]; i < len; i++) {
                    final int cond1 = animFrames[condList + i * 2 + 1];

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
                    enterSequence(animFrames[condList + i * 2 + 2]);

                    return true;
                }
            }

            t = next;
        }

        // Default duration transition

        if (levelEnemyY[currentSprite] != -1) {
            // Counts the timer down by delta and clamps it at -2 once it would go negative.
            // Example: 30 left and delta 50 gives -2; delta 30 gives 0, which expires on the next
            // call.
            levelEnemyY[currentSprite] = (levelEnemyY[currentSprite] - delta) >= 0 ?
                    (levelEnemyY[currentSprite] - delta) : -2;

            // A state with no timeout target (-1 in column 1) keeps its timer at -2 and waits for
            // a condition.
            if (levelEnemyY[currentSprite] == -2 && animFrames[animIndices[currentSprite] * 14 + 1] != -1) {
                enterSequence(animFrames[animIndices[currentSprite] * 14 + 1]);
                return true;
            }
        }

        return false;
    }

}
