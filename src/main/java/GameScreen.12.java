/*
 * Turns an actor's current action into per-tick velocity changes and probes its predicted movement
 * against a tile grid whose cells are 1024 units wide. applyAction reads the actor's action timer
 * and parameters and writes a change in the actor's own frame (localDeltaX/Y) and in world terms
 * (deltaX/Y), rotating through the ground sensor's normal for some actions. updateSensors predicts
 * where the actor will be after dt and fills three sensor records through traceSegment, which
 * steps cell by cell and defers to checkSurface and the tile test. Everything is static, so
 * currentActor, actorTypes, actorProps, sensors and the shape tables must be set before these
 * methods run.
 */
import javax.microedition.lcdui.game.GameCanvas;

// Actor motion and collision: sets each actor's velocity change from its current action,
// and traces the actor's three sensors against the tile map.
public final class GameScreen
        extends GameCanvas
        implements Runnable {
    public static int[] sharedValues;
    public static int currentValue;
    public static int pendingValue;
    public static final byte[] IEND_MARKER = "IEND".getBytes();
    public static int globalCounter;
    public static int[] slotValues = new int[20];
    public static boolean enabled;
    public static short[] mapData;
    /**
     * Index of the actor being processed; it selects that actor's type, its gravity and its three
     * sensor slots, so it must match the Actor passed to the methods.
     */
    public static int currentActor;
    public static Actor[] actors;
    /**
     * Three records per actor starting at 3 * currentActor: slot 0 is probed from the tip point,
     * slot 1 from half the tip and slot 2 from the position itself.
     */
    public static HitInfo[] sensors;
    /**
     * Maps a tile value to an offset inside a 22-entry block of shapeData; the entry there is a
     * bit mask of the tile's edges and the next entry is a surface code.
     */
    public static int[] shapeOffsets;
    public static int[] shapeData;
    /**
     * Fourteen ints per actor type; entry 8 holds the flag bits 0x8, 0x80 and 0x100 that
     * updateSensors checks.
     */
    public static int[] actorProps;
    public static int[] actorTypes;

    /**
     * All four deltas start at zero, so an action or tick that matches no case leaves the velocity
     * unchanged; the applied flag marks cases that already wrote world deltas and must skip the
     * copy at the end.
     */
    private static void applyAction(Actor actor, int action, int step, int window) {
        boolean applied = false;
        actor.localDeltaX = 0;
        actor.deltaX = 0;
        actor.localDeltaY = 0;
        actor.deltaY = 0;
        boolean triggered = false;
        switch (action) {
            case 4:
            case 9:
            case 10:
            case 20:
            case 21:
                // These actions fire only on the tick their timer is still zero.
                triggered = actor.actionTime == 0;
                break;
            case 11:
            case 12:
            case 13:
                // Fires when actionMark falls in [actionTime, actionTime + window); with
                // actionTime 90, window 20 and mark 100, 90 <= 100 and 110 > 100, so it fires
                // once.
                triggered = (actor.actionTime <= actor.actionMark) && (actor.actionTime + window > actor.actionMark);
                break;
            default:
                break;
        }
        switch (action) {
            case 0:
            case 15:
                if (actor.actionTime == 0) {
                    // Action 15 uses a fixed squared speed, action 0 the actor's current speed
                    // squared.
                    int speedSq = action == 15 ? 1505536 : actor.velX * actor.velX + actor.velY * actor.velY;
                    int minSpeed = actor.actionSpeedX;
                    int scale = actor.actionSpeedY;
                    // The root of speedSq is scaled by actionSpeedY / 1024, then raised to at
                    // least actionSpeedX.
                    int speed = integerSqrt(speedSq) * scale >> 10;
                    if (speed < minSpeed) {
                        speed = minSpeed;
                    }
                    // Power values act as fractions of 65536, so a power of 32768 halves the
                    // speed.
                    speed = action == 15 ? speed * actor.bouncePower >> 16 : speed * actor.jumpPower >> 16;
                    if (action == 15) {
                        // Each bounce lowers bouncePower, so later bounces launch with less speed.
                        actor.bouncePower -= 9050;
                    }
                    // jumpPower is raised to at least 35000 after a jump so the next jump is not
                    // weaker than that.
                    if ((action == 0) && (actor.jumpPower < 35000)) {
                        actor.jumpPower = 35000;
                    }
                    // actionMark 1 picks the pair with the larger vertical share (989 against
                    // 265); otherwise 658 and 784 are used, both scaled by speed / 1024 and signed
                    // by facing.
                    if (actor.actionMark == 1) {
                        actor.localDeltaX = (265 * speed >> 10) * (actor.facingRight ? 1 : -1);
                        actor.localDeltaY = (-(989 * speed >> 10));
                    } else {
                        actor.localDeltaX = (658 * speed >> 10) * (actor.facingRight ? 1 : -1);
                        actor.localDeltaY = (-(784 * speed >> 10));
                    }
                    // A bounce taken while velY is positive adds back about half of velY, less
                    // 100.
                    if ((action == 15) && (actor.velY > 0)) {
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
                if (actor.actionTime < actor.actionDuration) {
                    // localDeltaX is the growth of the ramp over this step, clipped at the
                    // duration; with rampStart 0, rampRate 2048, actionTime 10, step 5 and
                    // duration 12 it is (24576 - 20480) / 1024 = 4.
                    int start = actor.rampStart + actor.rampRate * actor.actionTime;
                    actor.localDeltaX = (actor.rampStart + actor.rampRate * min(actor.actionTime + step, actor.actionDuration) - start) / 1024;
                    break;
                }
                // Once the ramp is over, velocity is cancelled directly in world terms.
                actor.deltaX = (-actor.velX);
                actor.deltaY = (-actor.velY);
                applied = true;
                break;
            case 2:
                if (actor.actionTime == 0) {
                    actor.velY = 0;
                    actor.velX = 0;
                    actor.localDeltaX = (actor.facingRight ? actor.actionSpeedX : -actor.actionSpeedX);
                }
                break;
            case 3:
                if (actor.actionTime == 0) {
                    // Sets a velocity that covers the offset (tipX, tipY + 1536) over
                    // actionDuration ticks.
                    actor.localDeltaX = (actor.tipX * 1024 / actor.actionDuration);
                    actor.localDeltaY = ((actor.tipY + 1536) * 1024 / actor.actionDuration);
                } else if (actor.actionTime == actor.actionDuration) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = (-actor.velY);
                    actor.posX += actor.tipX;
                    actor.posY += (1536 + actor.tipY);
                    actor.tipX = 0;
                    actor.tipY = -1536;
                }
                break;
            case 12:
                if (actor.actionTime < actor.actionMark) {
                    // Before the mark, this cancels one step of the current actor's gravity; when
                    // the mark is reached, the code below replaces localDeltaY.
                    actor.localDeltaY = -actors[currentActor].gravity * step / 1024;
                }
                // falls through
            case 4:
                if (triggered) {
                    int velY = actor.velY;
                    // The vertical change is -velY minus the root of velY * velY - limit, where
                    // limit grows with actionSpeedY.
                    int limit = actor.velY * actor.velY / 1024 + 17600 * actor.actionSpeedY;
                    actor.localDeltaX = (actor.facingRight ? actor.actionSpeedX : -actor.actionSpeedX);
                    actor.localDeltaY = -velY - integerSqrt(velY * velY - limit);
                }
                break;
            case 5:
                if (actor.actionTime == 0) {
                    // Spreads actionSpeedX horizontally and rampRate vertically over
                    // actionDuration ticks, then stops the actor on the last tick.
                    actor.localDeltaX = ((actor.facingRight ? 1 : -1) * actor.actionSpeedX * 1024 / actor.actionDuration);
                    actor.localDeltaY = (-actor.rampRate * 1024 / actor.actionDuration);
                } else if (actor.actionTime == actor.actionDuration) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = (-actor.velY);
                }
                break;
            case 6:
                if (actor.actionTime == 0) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = (-actor.velY);
                }
                break;
            case 7:
                // Scales velX by actionSpeedX / 1024: with velX 2048 and actionSpeedX 512 the
                // change is -1024, leaving 1024.
                actor.localDeltaX = (-actor.velX + actor.velX * actor.actionSpeedX / 1024);
                break;
            case 8:
                // Brings the horizontal speed to actionSpeedX; facing right with velX 3000 and
                // actionSpeedX 2000 the change is -1000.
                actor.localDeltaX = ((abs(actor.velX) - actor.actionSpeedX) * (actor.facingRight ? -1 : 1));
                break;
            case 9:
            case 20:
                if (triggered) {
                    // Action 9 drops any vertical velocity before the push is added; action 20
                    // keeps it.
                    if (action == 9) {
                        actor.velY = 0;
                    }
                    actor.localDeltaX = (actor.facingRight ? actor.actionSpeedX : -actor.actionSpeedX);
                    actor.localDeltaY = actor.actionSpeedY;
                }
                break;
            case 10:
            case 11:
                if (triggered) {
                    // Subtracting the current velocity makes the new velocity exactly the action's
                    // speeds.
                    actor.localDeltaX = (actor.facingRight ? actor.actionSpeedX : -actor.actionSpeedX) - actor.velX;
                    actor.localDeltaY = actor.actionSpeedY - actor.velY;
                }
                break;
            case 13:
                // Until the mark the actor is held still against its velocity and one step of
                // gravity; at the mark it gets the push.
                if (actor.actionTime < actor.actionMark && !triggered) {
                    actor.localDeltaX = (-actor.velX);
                    actor.localDeltaY = -actor.velY - actors[currentActor].gravity * step / 1024;
                    break;
                }
                if (triggered) {
                    actor.localDeltaX = (actor.facingRight ? actor.actionSpeedX : -actor.actionSpeedX);
                    actor.localDeltaY = actor.actionSpeedY;
                }
                break;
            case 14:
                if (actor.actionTime == 0) {
                    // Moves each speed halfway toward its target: facing right with velX 3000 and
                    // actionSpeedX 1000 the change is -1000, leaving 2000; the vertical part uses
                    // magnitudes without sign.
                    actor.localDeltaX = ((abs(actor.velX) - (abs(actor.velX) + actor.actionSpeedX >> 1)) * (actor.facingRight ? -1 : 1));
                    actor.localDeltaY = (abs(actor.velY) - (abs(actor.velY) + actor.actionSpeedY >> 1));
                }
                break;
            case 16:
                if (actor.actionTime == 0) {
                    actor.localDeltaX = ((actor.facingRight ? 1 : -1) * 256);
                    actor.localDeltaY = 0;
                }
                break;
            case 17:
                if (actor.actionTime == 0) {
                    actor.localDeltaX = (-actor.velX);
                }
                // Caps velY at actionSpeedY, removing at most actionSpeedX per call: velY 5000,
                // actionSpeedY 1000 and actionSpeedX 2000 give -2000.
                if (actor.velY > actor.actionSpeedY) {
                    actor.localDeltaY = (actor.actionSpeedY - actor.velY);
                    if (actor.localDeltaY < -actor.actionSpeedX) {
                        actor.localDeltaY = (-actor.actionSpeedX);
                    }
                }
                break;
            case 18:
                if (actor.actionTime == 0) {
                    actor.localDeltaX = (-actor.velX);
                }
                break;
            case 19:
                // actionTime builds up; each whole 100 gives one push and is taken off, so 250
                // gives two pushes and leaves 50, while exactly 100 waits for the next call.
                if (actor.actionTime > 100) {
                    int count = actor.actionTime / 100;
                    actor.localDeltaX = (count * (actor.facingRight ? actor.actionSpeedX : -actor.actionSpeedX));
                    actor.actionTime -= 100 * count;
                }
                break;
            case 21:
                if (triggered) {
                    actor.localDeltaX = (actor.facingRight ? actor.actionSpeedX : -actor.actionSpeedX);
                    actor.localDeltaY = actor.actionSpeedY;
                    // rotate the local push into the ground surface's frame
                    int m0 = -sensors[3 * currentActor + actors[currentActor].groundSensor].normalY * actor.localDeltaX / 1024;
                    int m1 = sensors[3 * currentActor + actors[currentActor].groundSensor].normalX * actor.localDeltaX / 1024;
                    int m2 = sensors[3 * currentActor + actors[currentActor].groundSensor].normalX * actor.localDeltaY / 1024;
                    int m3 = sensors[3 * currentActor + actors[currentActor].groundSensor].normalY * actor.localDeltaY / 1024;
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
            if ((sensors[3 * currentActor + actors[currentActor].groundSensor].surface != 0) && (action >= 19)) {
                int m4 = -sensors[3 * currentActor + actors[currentActor].groundSensor].normalY * actor.localDeltaX / 1024;
                int m5 = sensors[3 * currentActor + actors[currentActor].groundSensor].normalX * actor.localDeltaX / 1024;
                int m6 = sensors[3 * currentActor + actors[currentActor].groundSensor].normalX * actor.localDeltaY / 1024;
                int m7 = sensors[3 * currentActor + actors[currentActor].groundSensor].normalY * actor.localDeltaY / 1024;
                actor.deltaX = (m4 + m6);
                actor.deltaY = (m5 + m7);
                return;
            }
            // Actions below 19 use the local deltas as world deltas; actions 19 and above with no
            // ground surface keep zero world deltas.
            if (action < 19) {
                actor.deltaX = actor.localDeltaX;
                actor.deltaY = actor.localDeltaY;
            }
        }
    }

    /**
     * The timer is clamped to actionDuration: time 95, step 10 and duration 100 give 100.
     */
    private static void advanceActionTime(Actor actor, int step) {
        actor.actionTime = (actor.actionTime + step > actor.actionDuration ? actor.actionDuration : actor.actionTime + step);
    }

    /**
     * An inverted actor needs the front sensor on surface 8, 9, 11, 12 or 17; otherwise the base
     * sensor must touch a surface other than 0, 8, 9 or 17.
     */
    private static boolean hasFooting(Actor actor) {
        if (actor.inverted) {
            return (sensors[(currentActor * 3)].surface == 12) ||
                    (sensors[(currentActor * 3)].surface == 11) ||
                    (sensors[(currentActor * 3)].surface == 9) ||
                    (sensors[(currentActor * 3)].surface == 8) ||
                    (sensors[(currentActor * 3)].surface == 17);
        }
        return (sensors[(currentActor * 3 + 2)].surface != 0) &&
                (sensors[(currentActor * 3 + 2)].surface != 17) &&
                (sensors[(currentActor * 3 + 2)].surface != 9) && (sensors[(currentActor * 3 + 2)].surface != 8);
    }

    private static void updateSensors(Actor actor, int dt) {
        // Predicted position after dt: the pending move plus velocity scaled by dt / 1024.
        int x = actor.posX + actor.moveX + actor.velX * dt / 1024;
        int y = actor.posY + actor.moveY + actor.velY * dt / 1024;
        // Flag 0x8 of the type clears all three sensor hits.
        if ((actorProps[(actorTypes[currentActor] * 14 + 8)] & 0x8) == 0) {
            // Front probes run to the predicted point offset by tip plus reach, the middle probe
            // to half of that.
            int width = actor.tipX + actor.reachX;
            int height = actor.tipY + actor.reachY;
            int h2 = width / 2;
            int h1 = height / 2;
            boolean frontChecked = true;
            // Without 0x80 all three probes run; the base probe is solid unless inverted, the
            // front probe only when inverted, and the middle probe is never solid.
            if ((actorProps[(actorTypes[currentActor] * 14 + 8)] & 0x80) == 0) {
                sensors[(currentActor * 3 + 2)].hit = traceSegment(sensors[(currentActor * 3 + 2)], actor.posX, actor.posY, x, y, !actor.inverted, true, false, actor.facingRight);
                sensors[(currentActor * 3 + 1)].hit = traceSegment(sensors[(currentActor * 3 + 1)], actor.posX + actor.tipX / 2, actor.posY + actor.tipY / 2, x + h2, y + h1, false, false, true, actor.facingRight);
                sensors[(currentActor * 3)].hit = !actor.frontBlocked && traceSegment(sensors[(currentActor * 3)], actor.posX + actor.tipX, actor.posY + actor.tipY, x + width, y + height, actor.inverted, false, false, actor.facingRight);
            } else if (actor.inverted) {
                sensors[(currentActor * 3 + 2)].hit = false;
                sensors[(currentActor * 3 + 1)].hit = false;
                sensors[(currentActor * 3)].hit = !actor.frontBlocked && traceSegment(sensors[(currentActor * 3)], actor.posX + actor.tipX, actor.posY + actor.tipY, x + width, y + height, true, false, false, actor.facingRight);
            } else {
                sensors[(currentActor * 3 + 2)].hit = traceSegment(sensors[(currentActor * 3 + 2)], actor.posX, actor.posY, x, y, true, true, false, actor.facingRight);
                sensors[(currentActor * 3 + 1)].hit = false;
                sensors[(currentActor * 3)].hit = false;
                frontChecked = false;
            }
            // With flag 0x100, a front probe that found nothing is retried 32 units further in the
            // facing direction.
            if (((actorProps[(actorTypes[currentActor] * 14 + 8)] & 0x100) != 0) && (!sensors[(currentActor * 3)].hit) && (!actor.frontBlocked) && (frontChecked)) {
                sensors[(currentActor * 3)].hit = traceSegment(sensors[(currentActor * 3)], actor.posX + actor.tipX, actor.posY + actor.tipY, x + width + (actor.facingRight ? 32 : -32), y + height, actor.inverted, false, false, actor.facingRight);
                // The retry is kept only when it hits surface 11 or 12 and the tile is not 1.
                if (((sensors[(currentActor * 3)].hit) && (sensors[(currentActor * 3)].surface != 11) && (sensors[(currentActor * 3)].surface != 12)) || (sensors[(currentActor * 3)].tile == 1)) {
                    sensors[(currentActor * 3)].hit = false;
                }
            }
        } else {
            sensors[(currentActor * 3 + 2)].hit = false;
            sensors[(currentActor * 3 + 1)].hit = false;
            sensors[(currentActor * 3)].hit = false;
        }
        // Squared distances are measured from each probe's start point and updated only on a hit;
        // a miss keeps the old value.
        if (sensors[(currentActor * 3 + 2)].hit) {
            int dx = actor.posX - sensors[(currentActor * 3 + 2)].hitX;
            int dy = actor.posY - sensors[(currentActor * 3 + 2)].hitY;
            sensors[(currentActor * 3 + 2)].distanceSq = (dx * dx + dy * dy);
        }
        if (sensors[(currentActor * 3 + 1)].hit) {
            int dx = actor.posX + actor.tipX / 2 - sensors[(currentActor * 3 + 1)].hitX;
            int dy = actor.posY + actor.tipY / 2 - sensors[(currentActor * 3 + 1)].hitY;
            sensors[(currentActor * 3 + 1)].distanceSq = (dx * dx + dy * dy);
        }
        if (sensors[(currentActor * 3)].hit) {
            int dx = actor.posX + actor.tipX - sensors[(currentActor * 3)].hitX;
            int dy = actor.posY + actor.tipY - sensors[(currentActor * 3)].hitY;
            sensors[(currentActor * 3)].distanceSq = (dx * dx + dy * dy);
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
        int lastCol = alignDown(x0, 10, dx > 0);
        if (dy != 0) {
            rowY = alignUp(y0, 10, dy > 0);
            // rowX/rowY is the next crossing of a horizontal cell line and colX/colY the next
            // crossing of a vertical one, both found by linear interpolation along the segment.
            rowX = (x1 - x0) * (rowY - y0) / (y1 - y0) + x0;
        }
        if (dx != 0) {
            colX = alignUp(x0, 10, dx > 0);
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
                    (abs(x0 - rowX) <= abs(x0 - colX)) &&
                    (abs(y0 - rowY) <= abs(y0 - colY)))) {
                x = rowX;
                y = rowY;
                rowStep = true;
            }
            if ((dy == 0) || ((dx != 0) &&
                    (abs(x0 - rowX) >= abs(x0 - colX)) &&
                    (abs(y0 - rowY) >= abs(y0 - colY)))) {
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
            if ((abs(x - x0) > abs(x1 - x0)) || (abs(y - y0) > abs(y1 - y0))) {
                x = x1;
                y = y1;
            }
            // when a row and a column are crossed at once, the previous row is tested first
            int checkY = rowStep && colStep ? lastY : y;
            boolean hitTile = false;
            boolean hitSurface = false;
            int gx = alignDown(x, 10, dx > 0);
            int gy = alignDown(y, 10, dy > 0);
            int cellX = gx << 10;
            // Surface following needs a solid probe and a known surface; a floor probe checks it
            // only on entering a new column or on tile 13 or 14.
            if (solid && (floor && (gx != lastCol || hit.tile == 13 || hit.tile == 14) || !floor) && hit.surface != 0) {
                hitSurface = checkSurface(hit, x - cellX, gx, gy, dx, floor, facingRight);
            }
            // The tile test runs when surface following found nothing or just cleared the surface;
            // on a corner crossing it tests the previous row, then the current one.
            if ((!hitSurface) || (hit.surface == 0)) {
                while (true) {
                    gx = alignDown(x, 10, dx > 0);
                    int checkRow = alignDown(checkY, 10, dy > 0);
                    int px = gx << 10;
                    int py = checkRow << 10;
                    int value = getTile(gx, checkRow);
                    // On a hit the tile and its cell are recorded, and the method returns true at
                    // the first hit, so later cells are never tested.
                    if (testHitMode(hit, px, py, lastX - px, lastY - py, x - px, checkY - py, value, solid, floor, middle)) {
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
            if (hit.surface != 0 && hit.surface != 17 && hit.surface != 11 && hit.surface != 12 && hit.surface != 13
                    && hit.surface != 14 && hit.surface != 15 && hit.surface != 16) {
                base = 22 * hit.surface;
            }
            int rawTile = getTile(col, row);
            int rawBelow = getTile(col, row + 1);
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
                hit.hitX = ((col << 10) + offsetX);
                hit.hitY = ((row << 10) + 1024);
                hit.edgeX = 0;
                hit.edgeY = -1;
                hit.normalX = 0;
                hit.normalY = -1024;
                hit.surface = 1;
                hit.tile = surfaceTile;
                hit.tileCol = col;
                hit.tileRow = row;
                return true;
            }
            // The surface is refitted only when it changed or both tiles have shape bits; slopes
            // are sampled 4 units ahead in the direction of travel.
            if (hit.surface != surface || shape != 0 && shapeBelow != 0) {
                int cellX = col << 10;
                int cellY = row << 10;
                int nudge = dirX > 0 ? 4 : -4;
                switch (surface) {
                    case 0:
                        hit.surface = 0;
                        break;
                    case 1:
                        fitFlatSurface(hit, cellX, cellY, offsetX, 0, 1024, 0, true);
                        break;
                    case 6:
                        fitSlopeSurface(hit, cellX, cellY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, false);
                        break;
                    case 7:
                        fitSlopeSurface(hit, cellX, cellY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, true);
                        break;
                    case 10:
                        fitFlatSurface(hit, cellX, cellY, offsetX, 0, 1024, 512, true);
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
            if ((hit.surface != 8) && (hit.surface != 9)) {
                if (hit.surface == 17) {
                    ahead = getTile(col, row);
                }
            } else {
                ahead = getTile(col + (facingRight ? 1 : -1), row);
                aheadBelow = getTile(col + (facingRight ? 1 : -1), row + 1);
            }
            // The surface is kept only when the tiles continue it: 8 needs 17 ahead or 5 over 17,
            // 9 needs 18 ahead or 6 over 18, 17 needs 19; any other case clears it and returns
            // true.
            if (((ahead != 5 || aheadBelow != 17) && ahead != 17 || hit.surface != 8)
                    && ((ahead != 6 || aheadBelow != 18) && ahead != 18 || hit.surface != 9)
                    && (ahead != 19 || hit.surface != 17)) {
                hit.surface = 0;
                return true;
            }
        }
        return false;
    }
}
