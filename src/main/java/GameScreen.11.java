/*
 * Advances one actor through a single physics and animation step and switches its actions, for a
 * game built on GameCanvas. Positions are fixed point, 1024 units per tile, so `>> 10` gives a
 * tile index. updateActor works on `actors[currentIndex]` and its three contact parts
 * `actorParts[3*currentIndex .. 3*currentIndex+2]`. It first resolves any contact, then loops over
 * animation transitions, which call setActorState, setActorMotion and applyActorCollision. All
 * state lives in static fields, so `currentIndex` must be set and the arrays loaded before any
 * update.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] pixels;
	public static int mapX;
	public static int mapY;
	public static final byte[] endChunkType = "IEND".getBytes();
	public static int frameCount;
	/**
	 * Twenty counters per table, shared by all actors.
	 */
	public static int[] itemCounts = new int[20];
	public static boolean keyFire;
	public static boolean inputActive;
	public static boolean keyMute;
	public static int[] actionTimers = new int[20];
	public static int gameState;
	public static short[] levelData;
	public static int currentIndex;
	public static int levelIndex;
	public static HitInfo currentLevel2;
	/**
	 * Indexed by currentIndex; each actor owns three consecutive actorParts entries (slots 0, 1
	 * and 2), read through `3 * currentIndex + slot`.
	 */
	public static Actor[] actors;
	public static HitInfo[] actorParts;
	public static int[] frameTable;
	public static int[] levelTileY;
	public static int[] levelTileW;
	public static int[] levelTileH;
	public static int[] keyTable;
	public static int[] fontTable;
	public static int[] levelItemX;
	public static int[] animTable;
	/**
	 * Rows of 14 ints per animation entry, reached through `animIndices[i] * 14`; column 8 holds
	 * flag bits and column 9 the next action id.
	 */
	public static int[] animData;
	public static int[] animIndices;
	public static int[] levelEnemyY;
	public static int collisionMask;
	/**
	 * One floor height per tile column, indexed by a fixed-point x shifted right by 10.
	 */
	public static short[] columnTops;
	/**
	 * Holds 512 steps per full turn (indexed with `& 511`), so adding 128 gives the quarter-turn
	 * (cosine) value; entries are scaled by 1024.
	 */
	public static short[] sineTable;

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
		currentLevel2 = null;

		fontTable = null;
		frameTable = null;
		levelTileY = null;
		levelItemX = null;
		levelTileW = null;
		levelTileH = null;
		keyTable = null;
		animTable = null;
	}

	/**
	 * Update the current actor for the given time delta. Returns the delta, or 1
	 * when the delta is 0.
	 */
	private static int updateActor(int dt) {
		boolean dirty = false;
		boolean fastUpdate = false;

		boolean gravityFlag = false;
		// collisionMask is OR-ed into the flags on every call, before anything else happens.
		actors[currentIndex].flags |= collisionMask;
		// Velocities as they stood at the start of the step are kept in position and frameTime.
		actors[currentIndex].position = actors[currentIndex].velX;
		actors[currentIndex].frameTime = actors[currentIndex].velY;
		// Time builds up in subFrame until a full 30-unit tick is due. For example, subFrame 20
		// plus dt 15 gives 35, so ticks is 30, subFrame keeps 5 and the step is a full one.
		actors[currentIndex].subFrame += dt;
		int ticks;
		if (actors[currentIndex].subFrame >= 30) {
			ticks = 30;
			actors[currentIndex].subFrame -= 30;
			gravityFlag = true;
		} else {
			// Otherwise ticks is the partial amount; it is used only to interpolate draw positions
			// further down.
			ticks = actors[currentIndex].subFrame + 0;
		}
		moveActor(actors[currentIndex], ticks);

		// Store previous position before update
		int prevTx = actors[currentIndex].worldX;
		int prevTy = actors[currentIndex].worldY;

		if (actorParts[3 * currentIndex].active || actorParts[3 * currentIndex + 1].active
				|| actorParts[3 * currentIndex + 2].active) {
			boolean activateSide = true;

			// Check slope halves first
			if (actorParts[3 * currentIndex].active && (!actorParts[3 * currentIndex + 2].active
					|| actorParts[3 * currentIndex].priority < actorParts[3 * currentIndex + 2].priority
					|| !actors[currentIndex].leftSide
							&& actorParts[3 * currentIndex].priority == actorParts[3 * currentIndex + 2].priority)) {
				// A contact of kind 0 carries no surface, so the actor moves freely and its
				// velocity is not redirected.
				if (actorParts[3 * currentIndex].kind != 0) {
					// Kinds 15 and 16 only snap the actor to the part's corner minus its anchor;
					// its velocity is left as it was.
					if (actorParts[3 * currentIndex].kind == 15 || actorParts[3 * currentIndex].kind == 16) {
						actors[currentIndex].worldX = actorParts[3 * currentIndex].x + actorParts[3 * currentIndex].w
								- actors[currentIndex].anchorX;
						actors[currentIndex].worldY = actorParts[3 * currentIndex].y + actorParts[3 * currentIndex].h
								- actors[currentIndex].anchorY;
						activateSide = false;
					} else {
						actors[currentIndex].slot = 0;
						actors[currentIndex].worldX = actorParts[3 * currentIndex + actors[currentIndex].slot].x
								+ actorParts[3 * currentIndex + actors[currentIndex].slot].w
								- actors[currentIndex].anchorX;
						actors[currentIndex].worldY = actorParts[3 * currentIndex + actors[currentIndex].slot].y
								+ actorParts[3 * currentIndex + actors[currentIndex].slot].h
								- actors[currentIndex].anchorY;

						// Clearing part 2's kind keeps the other side from being used as the
						// surface later in this step.
						actorParts[3 * currentIndex + 2].kind = 0;
					}
				} else {

					fastUpdate = true;
					activateSide = false;
				}
			} else if (actorParts[3 * currentIndex + 2].active && (isGrounded(actors[currentIndex])
					&& (!actorParts[3 * currentIndex + 1].active
							|| actorParts[3 * currentIndex + 2].priority < actorParts[3 * currentIndex + 1].priority)
					|| !isGrounded(actors[currentIndex]))) {
				if (actorParts[3 * currentIndex + 2].kind != 0) {
					actors[currentIndex].slot = 2;
					// Unlike slot 0, the snap here does not subtract the anchor.
					actors[currentIndex].worldX = actorParts[3 * currentIndex + actors[currentIndex].slot].x
							+ actorParts[3 * currentIndex + actors[currentIndex].slot].w;
					actors[currentIndex].worldY = actorParts[3 * currentIndex + actors[currentIndex].slot].y
							+ actorParts[3 * currentIndex + actors[currentIndex].slot].h;

					actorParts[3 * currentIndex].kind = 0;
				} else {

					fastUpdate = true;
					activateSide = false;
				}
			} else {
				// The middle part is the fallback; it subtracts half the anchor and clears both
				// side kinds.
				actors[currentIndex].slot = 1;
				actors[currentIndex].worldX = actorParts[3 * currentIndex + actors[currentIndex].slot].x
						+ actorParts[3 * currentIndex + actors[currentIndex].slot].w
						- (actors[currentIndex].anchorX / 2);
				actors[currentIndex].worldY = actorParts[3 * currentIndex + actors[currentIndex].slot].y
						+ actorParts[3 * currentIndex + actors[currentIndex].slot].h
						- (actors[currentIndex].anchorY / 2);

				actorParts[3 * currentIndex].kind = 0;
				actorParts[3 * currentIndex + 2].kind = 0;
			}
			if (activateSide) {
				if (actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 17
						|| actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 14
						|| actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 9
						|| actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 8
						|| actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 12
						|| actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 11) {
					// Projects velocity onto the surface tangent (-dirY, dirX) at scale 1024. For
					// dir (0,-1024) and velocity (2000,500): dot = 2000·1024/1024 = 2000, which
					// gives velocity (2000,0), so the normal component is removed.
					int dot = actors[currentIndex].velX * -actorParts[3 * currentIndex + actors[currentIndex].slot].dirY
							+ actors[currentIndex].velY * actorParts[3 * currentIndex + actors[currentIndex].slot].dirX;
					dot /= 1024;
					actors[currentIndex].velX = -dot * actorParts[3 * currentIndex + actors[currentIndex].slot].dirY
							/ 1024;
					actors[currentIndex].velY = dot * actorParts[3 * currentIndex + actors[currentIndex].slot].dirX
							/ 1024;
					actors[currentIndex].lastVelX = -actors[currentIndex].lastVelX;
				} else {
					// For other kinds, lastVelX is used as the speed along the tangent.
					actors[currentIndex].velX = actors[currentIndex].lastVelX
							* -actorParts[3 * currentIndex + actors[currentIndex].slot].dirY / 1024;
					actors[currentIndex].velY = actors[currentIndex].lastVelX
							* actorParts[3 * currentIndex + actors[currentIndex].slot].dirX / 1024;
				}
			}
			gravityFlag = true;
		} else {
			// No contact this step: follow the surface slope when newly on ground
			if (gravityFlag && !actors[currentIndex].grounded && isGrounded(actors[currentIndex])) {
				// levelItemX gives a slope scaled by 1024. With slope 512, a point 2048 units past
				// edgeX sits 1024 below edgeY.
				int slope = levelItemX[actors[currentIndex].leftSide ? actorParts[3 * currentIndex].kind
						: actorParts[3 * currentIndex + 2].kind];
				int edgeX = actors[currentIndex].leftSide
						? actorParts[3 * currentIndex].x + actorParts[3 * currentIndex].w
								- actors[currentIndex].anchorX - actors[currentIndex].anchorSpeedX
						: actorParts[3 * currentIndex + 2].x + actorParts[3 * currentIndex + 2].w;
				int edgeY = actors[currentIndex].leftSide
						? actorParts[3 * currentIndex].y + actorParts[3 * currentIndex].h
								- actors[currentIndex].anchorY - actors[currentIndex].anchorSpeedY
						: actorParts[3 * currentIndex + 2].y + actorParts[3 * currentIndex + 2].h;
				// These kinds move the actor vertically and pin x to the edge; all others move it
				// horizontally and place y on the slope line.
				if (actors[currentIndex].leftSide
						&& (actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 11
								|| actorParts[3 * currentIndex + actors[currentIndex].slot].kind == 12
								|| actorParts[3 * currentIndex].kind == 8 || actorParts[3 * currentIndex].kind == 9)) {
					actors[currentIndex].worldY += actors[currentIndex].offsetY
							+ actors[currentIndex].velY * ticks / 1024;
					actors[currentIndex].worldX = edgeX;
				} else {
					actors[currentIndex].worldX += actors[currentIndex].offsetX
							+ actors[currentIndex].velX * ticks / 1024;
					actors[currentIndex].worldY = slope * (actors[currentIndex].worldX - edgeX) / 1024 + edgeY;
				}
				actors[currentIndex].anchorX += actors[currentIndex].anchorSpeedX;
				actors[currentIndex].anchorY += actors[currentIndex].anchorSpeedY;
				actors[currentIndex].slot = actors[currentIndex].leftSide ? 0 : 2;
			} else if (gravityFlag) {
				fastUpdate = true;
			}
		}
		if (fastUpdate) {
			// Integrates one tick: velX 1024 over 30 ticks moves x by 30 units.
			actors[currentIndex].worldX += actors[currentIndex].offsetX + actors[currentIndex].velX * ticks / 1024;
			actors[currentIndex].worldY += actors[currentIndex].offsetY + actors[currentIndex].velY * ticks / 1024;
			actors[currentIndex].anchorX += actors[currentIndex].anchorSpeedX;
			actors[currentIndex].anchorY += actors[currentIndex].anchorSpeedY;
		}
		if (gravityFlag) {
			if (actors[currentIndex].grounded) {
				// Subtracting the world movement from the anchor keeps worldX + anchorX fixed for
				// grounded actors.
				actors[currentIndex].anchorX -= actors[currentIndex].worldX - prevTx;
				actors[currentIndex].anchorY -= actors[currentIndex].worldY - prevTy;
			}
			// Offsets and anchor speeds last for one tick only, so they are cleared once a full
			// tick has used them.
			actors[currentIndex].offsetX = 0;
			actors[currentIndex].offsetY = 0;
			actors[currentIndex].anchorSpeedX = 0;
			actors[currentIndex].anchorSpeedY = 0;
		}
		if (isGrounded(actors[currentIndex])) {
			actors[currentIndex].scale = 65536;
		}

		int abilityFlags = animData[animIndices[currentIndex] * 14 + 8];
		// The step length is the actor's own levelEnemyY when that value is positive and below dt;
		// for example, dt 40 with levelEnemyY 30 gives 30.
		int frameLen = levelEnemyY[currentIndex] > 0 && levelEnemyY[currentIndex] < dt ? levelEnemyY[currentIndex]
				: dt;
		// The loop repeats only when the current entry has zero delay and column 1 is not -1, so
		// zero-length entries are chained within one call.
		while (true) {
			if (tryTransition(frameLen)) {
				abilityFlags = animData[animIndices[currentIndex] * 14 + 8];
				// Flip facing direction on actor turn
				if (actors[currentIndex].autoTurn && (abilityFlags & 2048) == 0) {
					actors[currentIndex].facingRight = (actors[currentIndex].facingRight ? false : true);
				}
				// Apply action flags
				actors[currentIndex].autoTurn = (animData[animIndices[currentIndex] * 14 + 8] & 16) != 0;

				actors[currentIndex].flags = (animData[animIndices[currentIndex] * 14 + 8] & 64) != 0
						? actors[currentIndex].flags
						: 0;
				// setActorState runs first because it zeroes offsets and places the actor;
				// setActorMotion then reads the new facing and velX.
				setActorState(actors[currentIndex], animData[animIndices[currentIndex] * 14 + 9]);
				setActorMotion(actors[currentIndex], animData[animIndices[currentIndex] * 14 + 2],
						animData[animIndices[currentIndex] * 14 + 3], animData[animIndices[currentIndex] * 14 + 4],
						animData[animIndices[currentIndex] * 14 + 5], getDelay(animIndices[currentIndex]));

				// leftSide is set after both calls, so it affects part choice from the next step
				// onward.
				actors[currentIndex].leftSide = (animData[animIndices[currentIndex] * 14 + 8] & 1) != 0;
				gravityFlag = true;
			}
			// Raise alpha and scale, capped at 65536
			actors[currentIndex].alpha += 20 * dt;
			if (actors[currentIndex].alpha > 65536) {
				actors[currentIndex].alpha = 65536;
			}
			actors[currentIndex].scale += 11 * dt;
			if (actors[currentIndex].scale > 65536) {
				actors[currentIndex].scale = 65536;
			}

			// Physics always runs with a fixed 30, whatever dt is.
			if (levelEnemyY[currentIndex] == 0 || gravityFlag) {
				applyActorCollision(actors[currentIndex], actors[currentIndex].actionId, 30);
				updateMotion(actors[currentIndex], actors[currentIndex].motionType, 30, 30);
				advanceTimer(actors[currentIndex], 30);

				// Because abilityFlags & 4 is 0 or 4, the middle test always holds; the body runs
				// when bit 2 is set or isGrounded is false.
				if ((abilityFlags & 2) != 0 || (abilityFlags & 4) != 1 && !isGrounded(actors[currentIndex])) {
					actorParts[3 * currentIndex].kind = 0;
					actorParts[3 * currentIndex + 2].kind = 0;
					dirty = true;
				}
				// dirty is never reset inside the loop, so once set, thrust applies on every later
				// pass of this call.
				int accelX = (actors[currentIndex].driftX + (dirty ? actors[currentIndex].thrustX * 30 / 1024 : 0));
				int accelY = (actors[currentIndex].driftY + (dirty ? actors[currentIndex].thrustY * 30 / 1024 : 0));
				// Ground friction and speed limit by surface type
				if (isGrounded(actors[currentIndex])) {
					int termReduction = 0;
					int speed = approximateDistance(actors[currentIndex].velX, actors[currentIndex].velY);

					// The keyTable column depends on whether the actor is falling (velY > 0). With
					// a table value of 1024, maxTerm is 3400.
					int maxTerm = 3400 * keyTable[levelTileW[actorParts[3 * currentIndex + actors[currentIndex].slot].kind]
							+ (1 - (actors[currentIndex].velY > 0 ? 1 : 0))] / 1024;

					int dot = (actors[currentIndex].velX * actors[currentIndex].driftX
							+ actors[currentIndex].velY * actors[currentIndex].driftY) / 1024;
					// Friction applies only while drift pushes along the current velocity; a zero
					// speed makes dot 0, so the division by speed below is never reached.
					if (dot > 0) {
						if (speed > maxTerm) {
							int slotW = levelTileH[levelTileW[actorParts[3 * currentIndex
									+ actors[currentIndex].slot].kind] >> 1];
							accelX -= slotW * actors[currentIndex].velX / speed;
							accelY -= slotW * actors[currentIndex].velY / speed;
						} else {
							// Below the limit, acceleration is scaled by one of 12 fontTable
							// entries. With maxTerm 3400, each band is 283 wide, so speed 1500
							// uses fontTable[5].
							termReduction = min(speed / (maxTerm / 12), 11);
							accelX = accelX * fontTable[termReduction] / 1024;
							accelY = accelY * fontTable[termReduction] / 1024;
						}
					}
				}
				actors[currentIndex].velX += accelX;
				actors[currentIndex].velY += accelY;
				if (isGrounded(actors[currentIndex])) {
					// Speed cap on ground, by slope of the contact
					int maxSpeed = actorParts[3 * currentIndex + actors[currentIndex].slot].dirY == -1024 ? 3400
							: abs(actorParts[3 * currentIndex + actors[currentIndex].slot].dirX) == 1024 ? 5250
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
				actors[currentIndex].lastVelX = actors[currentIndex].velX;
				if (!actors[currentIndex].autoTurn) {
					// While airborne, facing follows the sign of velX; a zero velX keeps the
					// current facing.
					actors[currentIndex].facingRight = actors[currentIndex].grounded ? actors[currentIndex].facingRight
							: (actors[currentIndex].velX > 0 ? true
									: actors[currentIndex].velX < 0 ? false : actors[currentIndex].facingRight);
				}
				// Bit 2048 flips facing on every physics pass.
				if ((abilityFlags & 2048) != 0 && !actors[currentIndex].autoTurn) {
					// Flip facing
					actors[currentIndex].facingRight = (actors[currentIndex].facingRight ? false : true);
				}
			}
			if (gravityFlag) {
				actors[currentIndex].drawX = actors[currentIndex].anchorX;
				actors[currentIndex].drawY = actors[currentIndex].anchorY;
				actors[currentIndex].interpX = actors[currentIndex].worldX;
				actors[currentIndex].interpY = actors[currentIndex].worldY;
			} else {
				// Continuous mode: interpolate smoothly
				actors[currentIndex].drawX = actors[currentIndex].anchorX
						+ actors[currentIndex].anchorSpeedX * ticks / 30;
				actors[currentIndex].drawY = actors[currentIndex].anchorY
						+ actors[currentIndex].anchorSpeedY * ticks / 30;
				actors[currentIndex].interpX = actors[currentIndex].worldX
						+ actors[currentIndex].offsetX * ticks / 30
						+ actors[currentIndex].velX * ticks / 1024;
				actors[currentIndex].interpY = actors[currentIndex].worldY
						+ actors[currentIndex].offsetY * ticks / 30
						+ actors[currentIndex].velY * ticks / 1024;
			}
			// If the actor is more than two tiles below the top of its column, it is clamped two
			// tiles above that top and event 11 is raised.
			int floorRef = columnTops[actors[currentIndex].interpX >> 10] << 10;
			if ((actors[currentIndex].interpY + actors[currentIndex].drawY) > floorRef + 2048) {
				actors[currentIndex].worldY = floorRef - 2048;
				actors[currentIndex].interpY = floorRef - 2048;
				triggerEvent(11);
			}

			if (getDelay(animIndices[currentIndex]) == 0) {
				if (animData[animIndices[currentIndex] * 14 + 1] != -1)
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
		actor.actionStart = 0;
		actor.offsetY = actor.offsetX = 0;
		actor.anchorSpeedY = actor.anchorSpeedX = 0;

		// The current slot's attached flag selects the reference point: world plus anchor against
		// part 0, or world alone against part 2.
		final boolean attached = actorParts[3 * currentIndex + actors[currentIndex].slot].attached;
		int baseX = actor.worldX + (attached ? actor.anchorX : 0);
		int baseY = actor.worldY + (attached ? actor.anchorY : 0);
		int partKind = attached ? actorParts[3 * currentIndex].kind : actorParts[3 * currentIndex + 2].kind;
		if (partKind != 0) {
			baseX -= attached ? actorParts[3 * currentIndex].w : actorParts[3 * currentIndex + 2].w;
			baseY -= attached ? actorParts[3 * currentIndex].h : actorParts[3 * currentIndex + 2].h;
		}
		if (nextActionId == 25) {
			baseX += actor.anchorX;
			baseY += actor.anchorY;
		}
		// gridY uses an arithmetic shift, so baseY 3500 gives tile 3 and negative values round
		// toward minus infinity.
		int gridX = alignDown(baseX, 10, !actor.facingRight);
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
			actor.worldY += 3;

			actorParts[3 * currentIndex + 2].kind = 0;
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 20: // '\024'
			actor.grounded = true;
			actor.anchorX = 0;
			// pct is the position within the current tile, from 0 to 1023.
			final int pct = actor.worldX & 1023;

			// Away from the tile edges an offset is used. At pct 300, facing right gives gridX -
			// 768; facing left gives -256, so gridX + 256.
			if (pct > 32 && pct < 992) {

				int offset = 768;
				if (pct >= 512) {
					offset = 256;
				}
				if (pct < 512 && !actor.facingRight) {
					offset = -(1024 - offset);
				}
				playFacing(actor.facingRight, gridX - offset, gridY);
			} else {
				playFacing(actor.facingRight, gridX, gridY);
			}

			break;

		case 13: // '\r'
			// World and anchor move by opposite amounts, so their sum is unchanged.
			actor.worldY -= 384;
			actor.anchorY += 384;
			break;

		case 14: // '\016'
			// The offset is applied on the next tick, while the anchor is lowered now, so world
			// plus anchor stays the same after integration.
			actor.offsetX = (actor.facingRight ? 192 : -192);
			actor.offsetY = 96;
			actor.anchorX -= (actor.facingRight ? 192 : -192);
			actor.anchorY -= 96;
			break;

		case 9: // '\t'
			actor.grounded = true;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			// Hanging actions put the actor 1.5 tiles below its anchor, one unit past the tile
			// edge on its facing side.
			actor.worldX = actor.facingRight ? gridX + 768 - 1 : gridX + 256 + 1;
			actor.worldY = gridY + 1536 + 1;
			break;

		case 10: // '\n'
		case 16: // '\020'
		case 17: // '\021'
			break;

		case 15: // '\017'
			playFacing(actor.facingRight, gridX, gridY);
			break;

		case 19: // '\023'
			actor.worldY -= 64;
			break;

		case 18: // '\022'
			actor.grounded = true;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			actor.worldX = actor.facingRight ? gridX - 1 : gridX + 1024 + 1;
			actor.worldY = gridY + 1536;

			playFacing(actor.facingRight, gridX, gridY);
			break;

		case 11: // '\013'
			// The anchor is folded into the world position, then re-split with anchorY -1536 so
			// that world plus anchor is unchanged.
			actor.worldX += actor.anchorX;
			actor.worldY += actor.anchorY + 1536;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			break;

		case 21: // '\025'
		case 22: // '\026'
			actor.grounded = true;
			actor.anchorX = 0;
			if (nextActionId == 21)
				actor.worldY += 512;
			else if (nextActionId == 22)
				actor.worldY = gridY + 1536;
			int dir = (actor.facingRight ? 1 : -1);
			// Part 0 is rebuilt as a surface at the actor: direction (±1024, 0), kind 8 facing
			// right and 9 facing left.
			actorParts[3 * currentIndex].x = actor.worldX;
			actorParts[3 * currentIndex].y = actor.anchorY;
			actorParts[3 * currentIndex].w = 0;
			actorParts[3 * currentIndex].dirX = 1024 * dir;
			actorParts[3 * currentIndex].dirY = 0;
			actorParts[3 * currentIndex].kind = 9 - (actor.facingRight ? 1 : 0);
			break;

		case 23: // '\027'
			actor.grounded = true;
			actor.anchorX = 0;
			actor.worldX = actor.facingRight ? gridX - 1 : gridX + 1024 + 1;
			playFacing(actor.facingRight, gridX, gridY);
			break;

		case 27:
			// Case 27 falls through into 26, adding only the snap of x to the tile.
			actor.worldX = gridX;
		case 26:
			actor.grounded = false;
			actor.worldY = gridY;
			hitRightWall(actorParts[3 * currentIndex + 2], gridX, gridY, 0, 0, 1024, 0, true);
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 2: // '\002'
		case 5: // '\005'
		{
			actor.grounded = true;
			actor.anchorX = 0;
			actor.anchorY = -1536;
			actor.worldX = actor.facingRight ? gridX - 1 : gridX + 1024 + 1;
			actor.worldY = gridY + 1536 + 1;

			playFacing(actor.facingRight, gridX, gridY);
			break;
		}
		case 24: {
			actor.anchorY = -1536;
			actor.worldY = gridY + 1536;
			// Keeps worldX off the tile corner and within one tile of it by nudging one unit
			// toward the facing side.
			if (abs((actor.worldX - gridX)) >= 1024 || abs((actor.worldX - gridX)) == 0)
				actor.worldX += actor.facingRight ? 1 : -1;

			playFacingAlt(false, gridX, gridY);
			break;
		}
		case 6: // '\006'
			actor.worldX += actor.anchorX;
			actor.worldY += actor.anchorY;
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
			actor.worldX = gridX + ((actor.facingRight ? 1 : -1) & 1023);
			actor.grounded = false;

			actor.worldY = gridY - 2;
			hitRightWall(actorParts[3 * currentIndex + 2], actor.worldX, gridY - 2, 0, 0, 1024, 0, true);
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 29: // '\035'
			actor.anchorY = -1536;
			actor.worldY += 1536;
			// Moves one full tile in the facing direction and 1.5 tiles down, keeping a -1536
			// anchor.
			actor.worldX += actor.facingRight ? 1024 : -1024;
			actor.grounded = false;

			actorParts[3 * currentIndex + 2].kind = 0;
			actorParts[3 * currentIndex].kind = 0;
			break;

		case 8: // '\b'
			// Case 8 of applyActorCollision reads actionStart when the motion ends.
			actor.actionStart = actor.worldY;
			actor.grounded = true;
			break;

		case 3: // '\003'
			actor.grounded = true;
			break;

		case 0:
		case 4: // '\004'
		case 25: // '\031'
			actor.grounded = true;
			if (nextActionId == 0) {
				// Action 0 leaves the world position alone and points the anchor at one unit past
				// the tile edge.
				actor.anchorX = actor.facingRight ? (gridX - 1 - actor.worldX) : ((gridX + 1024 + 1) - actor.worldX);
				actor.anchorY = gridY + 1 - actor.worldY;
			} else {
				actor.anchorX = 0;
				actor.anchorY = -1536;
				actor.worldX = actor.facingRight ? (gridX - 1) : (gridX + 1024 + 1);
				actor.worldY = gridY + 1536 + 1;

			}

			playFacing(actor.facingRight, gridX, gridY);
			break;

		default:
			actor.anchorX = 0;
			actor.anchorY = -1536;
			actor.grounded = false;

			break;
		}
	}

	/** Per-frame effects of the actor's current action. */
	private static void applyActorCollision(Actor actor, int level14, int dt) {
		// True only on the step that crosses the motion's midpoint: duration 300, elapsed 150, dt
		// 30 gives 150 <= 150 and 180 > 150.
		boolean xKey = (actor.motionElapsed <= actor.motionDuration / 2
				&& actor.motionElapsed + dt > actor.motionDuration / 2);
		switch (level14) {
		default:
			break;

		case 8:
			if (actor.motionElapsed == actor.motionDuration) {
				actor.worldY = actor.actionStart - 1536 - 1;
			}
			break;

		case 16:
		case 17:
			// This guard also skips the divisions when the duration is 0, since elapsed starts at
			// 0.
			if (actor.motionElapsed < actor.motionDuration) {
				int angle;
				if (level14 == 16)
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
			if (xKey) {
				// The same balanced move as in setActorState: offset and anchor change by opposite
				// amounts.
				actor.offsetY = -160;
				actor.anchorY += 160;
			}
			break;
		}
	}

	/**
	 * Set the actor's motion type, its parameters and its duration.
	 */
	private static void setActorMotion(Actor actor, int type, int speedMult, int xRegion, int dist, int speedFactor) {
		// motionElapsed and motionTarget restart at 0 on every call.
		actor.motionType = type;
		actor.motionX = speedMult;
		actor.motionY = xRegion;
		actor.motionDist = dist;
		actor.motionDuration = speedFactor;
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
			// motionY ends up as -motionY when positive and 0 otherwise, so it is never positive.
			speedMult = 0;
			if (actor.motionY > 0)
				speedMult = -actor.motionY;

			actor.motionY = speedMult;
			break;
		}
	}
}
