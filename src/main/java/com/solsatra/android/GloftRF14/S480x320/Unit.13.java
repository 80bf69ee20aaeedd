package com.solsatra.android.GloftRF14.S480x320;

public final class Unit extends Ball {
	private static boolean aggressive;
	/**
	 * This is evaluated once when the class loads, so screenSize must be filled in before Unit is
	 * first touched. With {480, 320} it gives 480 * 780 / 320 = 1170.
	 */
	public static int screenScale = Screen.screenSize[0] * 780 / Screen.screenSize[1];
	public static boolean engaged = false;
	public static boolean forceMove = false;
	public static int targetX2;
	public static int targetY2;
	public static int targetIndex;
	public static int offsetX;
	public static int offsetY;
	public static int aiRoll;
	public static int stepCounter;
	public static Unit targetUnit;
	public static Unit selectedUnit;
	public static int actionStep;

	private static boolean attackPending;
	public static Unit[] cellOwners;
	public int armA;
	public int armB;
	public int armC;
	private int moveCount;
	public int energy;
	public int agility;
	public int hpLoss;
	public int hpMax;
	private int armor;
	public Level board;
	public Level board2;
	public int slot;
	public int animState;
	public int captureCount;
	public int captureTotal;
	public int defeats;
	public int escapes;
	private int idleCounter;
	private int bruise;
	public int attackCount;
	public int role;
	public boolean acted;
	private boolean pendingMove;
	private int currentSpeed;
	private long elapsed;
	public int ballControl;
	public int damageTaken;
	public int facing;
	public int distance;
	private int planVelX;
	private int planVelY;
	public int state;
	public int actionState;
	public int facing3;
	protected int prevDirection;
	protected int targetX;
	protected int targetY;
	private int moveMode;
	public int action;
	private int lastTargetX;
	private int lastTargetY;
	public boolean isSelected2;
	public boolean active2;
	public boolean fast;
	private boolean pendingRevive;
	public byte side;
	private boolean animDirty;
	public int action2;
	public int patrolY;
	public int subState;
	public byte flags = 0;
	public int[] recentPositions = new int[10];
	public int recentCount = 0;
	private boolean atEdge = false;

	public final void think() {
		// The step limit is reset on every tick and raised below only when a new move vector is
		// planned.
		currentSpeed = 1 << 10;
		if (Level.mode == 0 || Level.mode == 3) {
			atEdge = false;
			if (Level.mode != 3 || (Level.subMode != 11 && Level.subMode != 5) || Level.focus == null) {
				setTarget(Level.sideAngles[side], worldY);
			} else {
				int targetX3;
				if (Level.focus.worldX > worldX) {
					targetX3 = Level.focus.worldX - (15 << 8);
				} else {
					targetX3 = Level.focus.worldX + (15 << 8);
				}
				setTarget(targetX3, worldY);
			}
		} else if (Level.mode == 1) {
			setTarget(0, worldY);
		} else if (Level.mode == 5 || Level.mode == 3 || Level.mode == 4 || Level.mode == 6) {
			if ((Level.mode == 5 || Level.mode == 4) && !atEdge) {
				faceEdge();
			}
		} else {
			stop(true);
		}
		switch (state) {
		case 0:
		case 1:
			if (actPending || animating) {
				switch (actionState) {
				case 0:
					stop(true);
					break;
				case 1:
					if (actionState == 40) {
						break;
					}
					// keep the target inside the pitch width
					if (GLLib.bf(targetX) > 132 << 10) {
						targetX = (targetX > 0) ? (132 << 10) : -(132 << 10);
					}
					int facingDelta = angleSector(targetX - worldX, targetY - worldY);
					// The stored direction changes only when the target is more than 1024 away, so
					// a nearly zero vector cannot flip the facing on arrival.
					if (GameState.distanceSq(worldX - targetX, worldY - targetY) > 1024) {
						prevDirection = facingDelta;
					}
					if (GameState.distanceSq(targetX - worldX, targetY - worldY) <= currentSpeed) {
						acted = true;
						worldX = targetX;
						worldY = targetY;
					} else {
						// The target counts as reached once the next step would increase the
						// Manhattan distance to it, so a unit never oscillates around a point it
						// would overshoot.
						acted = GLLib.bf(targetX - (worldX + velX)) + GLLib.bf(targetY - (worldY + velY)) > GLLib.bf(targetX - worldX) + GLLib.bf(targetY - worldY);
					}
					if (acted) {
						if (Level.mode == 5 || Level.mode == 4) {
							// Mode 5 ends with action 41 and mode 4 with action 42. atEdge stops
							// faceEdge from being called again before the next think resets it.
							actionState = (Level.mode == 5) ? 41 : 42;
							actPending = true;
							atEdge = true;
						} else {
							stop(false);
						}
					} else {
						int newSpeed = -1;
						if (pendingMove) {
							if (moveMode == 1) {
								newSpeed = screenScale >> 1;
							} else {
								newSpeed = screenScale;
							}
							setKickVector(newSpeed, targetX - worldX, targetY - worldY);
							pendingMove = false;
						}
						if (moveMode == 1) {
							playAnim((targetX > worldX) ? ((side == 0) ? 20 : 22) : ((side == 0) ? 21 : 23), true);
						} else {
							playAnim((targetX > worldX) ? 16 : 17, true);
						}
						animating = true;
						if (newSpeed != -1) {
							// The base speed is 0x100 plus half the kick speed. Velocity and speed
							// are then rescaled by normSpeed / mag, and the zero check keeps a
							// zero vector from dividing by zero.
							currentSpeed = 0x100 + (newSpeed >> 1);
							velX = offsetX;
							velY = offsetY;
							int mag = GameState.magnitude(velX, velY);
							if (mag != 0) {
								int normSpeed = newSpeed << 8 >> 8;
								velX = velX * normSpeed / mag;
								velY = velY * normSpeed / mag;
								currentSpeed = normSpeed * currentSpeed / mag;
							}
							planVelX = velX;
							planVelY = velY;
						}
						state = 1;
						actionState = 1;
					}
					break;
				case 40:
					velX = 0;
					velY = 0;
					playAction((side == 0) ? (aggressive ? 24 : 25) : (aggressive ? 26 : 27), false, false);
					stop(false);
					animating = false;
					break;
				case 41:
					velX = 0;
					velY = 0;
					playAction((side == 0) ? 28 : 29, false, false);
					stop(false);
					animating = false;
					break;
				case 42:
					velX = 0;
					velY = 0;
					playAction((side == 0) ? 30 : 31, false, false);
					stop(false);
					animating = false;
					break;
				}
			}
			break;
		}
	}

	protected final void resetPath(boolean flag) {
		// Resetting the count restarts the position ring from slot 0.
		recentCount = 0;
		loadStats(-1, flag);
	}

	protected final void writeStats(byte[] buf) {
		int maxHp = GameState.getPower();
		if (maxHp > 120) {
			maxHp = 120;
		}
		// When hpMax is 0, the stored power capped at 120 is used instead, which still fits a
		// signed byte before hpLoss is subtracted.
		buf[0] = (byte) (((hpMax != 0) ? hpMax : maxHp) - hpLoss);
		// GameState.getScale() must not be zero here.
		buf[1] = (byte) ((energy >> 5) * 5 / GameState.getScale() / 1000);
		// Each counter is clamped to 0..99 so it fits one byte. buf needs at least 14 entries.
		buf[2] = (byte) GameState.clamp(moveCount, 0, 99);
		buf[3] = (byte) GameState.clamp(agility, 0, 99);
		buf[4] = (byte) GameState.clamp(captureCount, 0, 99);
		buf[5] = (byte) GameState.clamp(captureTotal, 0, 99);
		buf[6] = (byte) GameState.clamp(defeats, 0, 99);
		buf[7] = (byte) GameState.clamp(escapes, 0, 99);
		buf[8] = (byte) GameState.clamp(armC, 0, 99);
		buf[9] = (byte) GameState.clamp(attackCount, 0, 99);
		buf[10] = (byte) GameState.clamp(armA, 0, 99);
		buf[11] = (byte) GameState.clamp(armB, 0, 99);
		buf[12] = (byte) GameState.clamp(idleCounter, 0, 99);
		buf[13] = (byte) GameState.clamp(bruise, 0, 99);
	}

	public final void beginTurn(boolean flag) {
		if (flag) {
			state = 0;
			actionState = 0;
			prevDirection = facing3;
			animDirty = true;
			setAction(0);
			acted = false;
		} else {
			// This is true only when it was false before and every condition holds, so a second
			// call while it is set clears it again.
			pendingRevive = !pendingRevive && isSelected2 && Level.mode == 0 && state != 0 && facing3 == prevDirection && action2 != 29 && action2 != 30;
			actionState = 0;
		}
		elapsed = 0L;
	}

	public final void commandMove(int targetX, int targetY, int targetZ) {
		int advance = 100 << 8;
		actionState = 2;
		if (active2 && !GameState.hasFlag(2)) {
			GameState.setFlag(2);
		}
		this.targetX = targetX;
		this.targetY = targetY;
		GameState.lockTarget = -100;
		// board.cellKey must index into cellOwners. An owner there turns the order toward that
		// unit's position.
		if (cellOwners[board.cellKey] != null) {
			this.targetX = cellOwners[board.cellKey].worldX;
			this.targetY = cellOwners[board.cellKey].worldY;
			attackPending = false;
			if (active2 && !GameState.hasFlag(3)) {
				GameState.setFlag(3);
			}
		}
		if (Level.mode == 0) {
			boolean changed = false;
			int shift = 0;
			if (actionStep >= 5 && (board.kind == 0 || this == selectedUnit)) {
				this.targetY += pickSideOffset(targetY);
				changed = true;
				shift = 100 << 8;
			} else if (cellOwners[board.cellKey] != null) {
				this.targetY += pickSideOffset(targetY);
				changed = true;
				shift = 100 << 8;
			} else if (armor == 4 && GameState.randomRange(0, 1) == 0) {
				shift = (192 << 8) / ((GameState.randomRange(0, 1) == 0) ? 6 : 8);
				changed = true;
			} else {
				int roll = GameState.randomRange(0, 10);
				if (board.kind == 1 && this != selectedUnit && (ballControl >= 80 && roll < 2 || ((flags & 8) != 0) && roll < 3) || forceMove) {
					this.targetY += pickSideOffset(targetY);
					if ((flags & 8) != 0) {
						changed = true;
						shift = 120 << 8;
					} else {
						changed = true;
						shift = 100 << 8;
					}
				} else {
					stepCounter = 0;
					resetPlan();
					board.resetSelection();
					board.moveUnitTo(targetX, targetY, slot);
				}
				forceMove = false;
			}
			// The forward advance depends on how far the target is. It is smaller when the target
			// lies behind relative to board.facingRight.
			if (changed) {
				engaged = true;
				aiRoll = GameState.randomRange(0, 100);
				int dist = GLLib.bf(worldX - targetX);
				if (dist < 60 << 8) {
					if (GLLib.bf(worldY - targetY) < 60 << 8) {
						if (board.facingRight && targetX < worldX || !board.facingRight && targetX > worldX) {
							advance = 50 << 8;
						} else {
							advance = 60 << 8;
						}
					} else if (GLLib.bf(worldY - targetY) < 100 << 8) {
						if (board.facingRight && targetX < worldX || !board.facingRight && targetX > worldX) {
							advance = 60 << 8;
						} else {
							advance = 80 << 8;
						}
					} else if (GLLib.bf(worldY - targetY) < 120 << 8) {
						if (board.facingRight && targetX < worldX || !board.facingRight && targetX > worldX) {
							advance = 70 << 8;
						}
					} else if (board.facingRight && targetX < worldX || !board.facingRight && targetX > worldX) {
						advance = 80 << 8;
					} else {
						advance = 120 << 8;
					}
				} else if (dist < 150 << 8) {
					if (board.facingRight && targetX < worldX || !board.facingRight && targetX > worldX) {
						advance = 80 << 8;
					}
				} else if (dist >= 150 << 8) {
					advance = 150 << 8;
				} else if (board.facingRight && targetX < worldX || !board.facingRight && targetX > worldX) {
					this.targetX = worldX;
					advance = 0;
				} else if (dist == 0) {
					advance = 40 << 8;
				}
			} else {
				advance = shift;
			}
			// Add 30 << 8 while the focused or hovered unit is in state 1.
			if (Level.focusIndex != -1 && board.units[Level.focusIndex].state == 1 || Level.hover != null && Level.hover.state == 1) {
				advance += 30 << 8;
			}
			// The advance is applied in the direction the board faces. The result is eased toward
			// home and then clamped to the pitch limits.
			this.targetX += (!board.facingRight) ? (-advance) : advance;
			easeTowardsHome();
			this.targetX = GameState.clamp(this.targetX, -(464 << 8), 464 << 8);
			this.targetY = GameState.clamp(this.targetY, -(273 << 8), 273 << 8);
		}
		if (GameState.dirty) {
			resetPlan();
			board.resetSelection();
		}
		moveMode = targetZ;
	}

	public final void setVisible(boolean v) {
		fast = v;
	}

	public final void commandWait(int p0, int p1, int p2) {
		if (active2) {
			if (isOffscreen()) {
				if (!GameState.hasFlag(7)) {
					GameState.setFlag(7);
				}
			} else if (GameState.hasFlag(4)) {
				if (!GameState.hasFlag(6)) {
					GameState.setFlag(6);
				}
			} else if (!GameState.hasFlag(4)) {
				GameState.setFlag(4);
			}
		}
		actionState = 3;
		targetX = p0;
		targetY = p1;
		moveMode = p2;
		if (GameState.phase == 14) {
			targetX = GameState.spawnX << 8;
			targetY = Level.ballCellX << 8;
			// Because + binds tighter than <<, this is (spawnY + ballCellY) << 8; for example,
			// spawnY 2 and ballCellY 3 give 1280.
			moveMode = GameState.spawnY + Level.ballCellY << 8;
		}
		easeTowardsHome();
		if (GameState.dirty) {
			resetPlan();
			board.resetSelection();
		}
	}

	public final void commandRotate(int p0, int p1, int p2) {
		actionState = 11;
		targetX = p0;
		targetY = p1;
		moveMode = p2;
		if (p2 == 1 || p2 == 3 || p2 == 6 || p2 == 2 || p2 == 25) {
			int facingDelta = facing3;
			if (p2 == 1 || p2 == 25) {
				facingDelta = angleSector(targetX - worldX, targetY - worldY);
				prevDirection = facingDelta;
				acted = false;
				pendingMove = true;
				elapsed = 0L;
			}
			// An odd sector is rounded up to the next even one, wrapping with & 7: 3 becomes 4 and
			// 7 becomes 0.
			if ((facingDelta & 1) != 0 && p2 != 3 && p2 != 1 && p2 != 25) {
				prevDirection = (facingDelta + 1) & 7;
			}
		}
		if (p2 == 19) {
			prevDirection = p0;
			acted = false;
			pendingMove = true;
			elapsed = 0L;
		}
	}

	public final void commandTarget(int p0, int p1) {
		int facingDelta = angleSector(p0 - worldX, p1 - worldY);
		int dir = turnDelta(facing3, facingDelta);
		int dist = GameState.distanceSq(worldX - p0, worldY - p1);
		// The thresholds are 25600 and 9216 in distanceSq units. Beyond them, or when no turn is
		// needed, the unit runs straight instead of turning first.
		if (dir == 0 || isSelected2 || dist > 100 << 8 || subState == 15) {
			actionState = 1;
			targetX = p0;
			targetY = p1;
			moveMode = (isSelected2 || dist < 36 << 8) ? 0 : 8;
		} else {
			actionState = 1;
			targetX = p0;
			targetY = p1;
			if (dir == 4 || dir == 0) {
				moveMode = 2;
			} else {
				moveMode = 1;
			}
		}
		acted = false;
		// This sets up a fresh move: the next think plans a new kick vector from the target.
		pendingMove = true;
		elapsed = 0L;
	}

	public final void setAggressive(boolean v) {
		actionState = 40;
		aggressive = v;
	}

	public final void setDestination(int x, int y) {
		targetX = x;
		targetY = y;
	}

	public final void stop(boolean makeSolid) {
		// Passing true fully resets the unit to idle and plays the standing animation. Passing
		// false only clears actionState.
		if (makeSolid) {
			velX = 0;
			velY = 0;
			state = 0;
			actionState = 0;
			prevDirection = facing3;
			animDirty = true;
			acted = false;
			playAnim((side == 0) ? 14 : 15, makeSolid);
			animating = true;
		} else {
			actionState = 0;
		}
	}

	public final void setOrder(int j, int k) {
		// An order addressed to the current targetUnit is ignored.
		if (targetUnit != this) {
			action = 2;
			lastTargetX = j;
			lastTargetY = k;
		}
	}

	public final void recordPosition(int px, int py) {
		// This is a ring of five (x, y) pairs. The slot is recentCount % 5, so with a count of 7
		// the pair goes to indices 4 and 5, and the sixth call overwrites the first pair.
		recentPositions[(recentCount % 5) << 1] = px;
		recentPositions[((recentCount % 5) << 1) + 1] = py;
		recentCount++;
	}

	/**
	 * This tests which side of a line through this unit the point lies on, for sectors 0..7. Any
	 * other band returns false.
	 */
	public final boolean inSector(int targetX2, int targetY2, int band) {
		boolean status = false;
		targetX2 -= worldX;
		targetY2 -= worldY;
		switch (band) {
		case 1:
			if (targetY2 > -targetX2) {
				status = true;
			}
			break;
		case 7:
			if (targetY2 < targetX2) {
				status = true;
			}
			break;
		case 3:
			if (targetY2 > targetX2) {
				status = true;
			}
			break;
		case 0:
			if (targetX2 > 0) {
				status = true;
			}
			break;
		case 6:
			if (targetY2 >= 0) {
				break;
			}
			status = true;
			break;
		case 5:
			if (targetY2 < -targetX2) {
				status = true;
			}
			break;
		case 2:
			if (targetY2 <= 0) {
				break;
			}
			status = true;
			break;
		case 4:
			if (targetX2 < 0) {
				status = true;
			}
			break;
		}
		return status;
	}

	/**
	 * Returns true when a unit or aim point was chosen into targetX2, targetY2 and targetIndex.
	 * Otherwise it sets a fallback velocity toward the band and targets the ball plus offset.
	 */
	public final boolean findTarget(int band, int rule) {
		int minDist = 0;
		int maxDist = 0;
		int lastDist = 0;
		boolean blocked = false;
		int stepSize = 100 << 8;
		if (rule == 0) {
			minDist = 48 << 8;
			maxDist = 192 << 8;
			if (Level.mode == 3) {
				maxDist = 96 << 8;
			}
			if (subState != 5 && subState != 1) {
				blocked = true;
			}
		} else if (rule == 9) {
			minDist = 48 << 8;
			maxDist = 480 << 8;
		} else if (rule == 7) {
			minDist = 24 << 8;
			maxDist = 96 << 8;
		} else if (rule == 8) {
			minDist = 24 << 8;
			maxDist = 384 << 8;
		} else if (rule == 1) {
			minDist = 120 << 8;
			maxDist = 480 << 8;
			stepSize = 300 << 8;
		} else if (rule == 2) {
			int step = actionStep * (40 << 8);
			int maxSlack = 0;
			int bestSlot = -1;
			boolean slow = false;
			for (int i = 0; i < 11; i++) {
				if (i != slot && i != 0) {
					Unit cand = board.units[i];
					int worth = 0;
					int heading = angleSector(cand.worldX - worldX, cand.worldY - worldY);
					// This accepts the band and its two neighbouring sectors; (band + 7) % 8 is
					// band - 1 wrapped, so band 0 also accepts 7.
					if (heading == band || heading == (band + 1) % 8 || heading == (band + 7) % 8) {
						if (cand.distance > step && cand.distance < 480 << 8) {
							worth = cand.distance - step;
						} else if (cand.distance < step && cand.distance > 120 << 8) {
							worth = step - cand.distance;
						}
					}
					// A candidate whose distance equals step exactly has worth 0 and is skipped.
					// Among the rest, the smallest gap to step wins.
					if (worth != 0 && (bestSlot == -1 || worth < maxSlack)) {
						slow = cand.distance < step;
						maxSlack = worth;
						bestSlot = i;
					}
				}
			}
			if (bestSlot == -1) {
				setVelocityDir(step, band);
				targetX2 = Ball.ball.worldX + offsetX;
				targetY2 = Ball.ball.worldY + offsetY;
				targetIndex = -1;
				if ((band == 0 && patrolY < 0) || (band == 4 && patrolY > 0)) {
					return false;
				}
				targetX2 = GameState.clamp(targetX2, -(384 << 8), 384 << 8);
				targetY2 = GameState.clamp(targetY2, -(256 << 8), 256 << 8);
				return false;
			}
			targetX2 = board.units[bestSlot].worldX;
			targetY2 = board.units[bestSlot].worldY;
			targetY2 = GameState.clamp(targetY2, -(256 << 8), 256 << 8);
			targetIndex = bestSlot;
			if (slow && board.units[bestSlot].isRunning()) {
				targetX2 += board.facingRight ? (128 << 8) : (-(128 << 8));
				targetX2 = GameState.clamp(targetX2, -(384 << 8), 384 << 8);
			}
			return true;
		} else if (rule == 5) {
			// The band follows actionStep. For actionStep 2, min is 0, max is 30720 and stepSize
			// is 15360, taken before min is raised to 120 << 8 and max is capped.
			minDist = (actionStep - 2) * (40 << 8);
			maxDist = minDist + (120 << 8);
			stepSize = minDist + maxDist >> 1;
			if (minDist < 120 << 8) {
				minDist = 120 << 8;
			}
			if (maxDist > 480 << 8) {
				maxDist = 480 << 8;
			}
		} else if (rule == 3) {
			setVelocityDir(480 << 8, band);
			targetX2 = Ball.ball.worldX + offsetX;
			targetY2 = Ball.ball.worldY + offsetY;
			targetIndex = -1;
			return false;
		} else if (rule == 4) {
			minDist = 24 << 8;
			maxDist = 384 << 8;
			if (Level.mode == 3) {
				maxDist = 192 << 8;
			}
		} else {
			// An unknown rule returns false and leaves targetX2, targetY2 and targetIndex
			// unchanged.
			if (rule != 6) {
				return false;
			}
			if (state == 8) {
				minDist = 300 << 8;
				maxDist = 400 << 8;
				stepSize = 350 << 8;
			} else {
				minDist = 240 << 8;
				maxDist = 480 << 8;
				stepSize = 300 << 8;
			}
		}
		int bestDist = 0;
		int bestX = 0;
		int bestY = 0;
		int bestSlot = -1;
		// Slot 0 is never a candidate, and neither is this unit's own slot.
		for (int i = 1; i < 11; i++) {
			if (i != slot && (rule != 4 && rule != 6 || targetUnit == null || targetUnit.slot != i && i != 0) && (Level.activeCell != board.cellKey || !Level.hasOverride || Level.overrideUnit == null || Level.overrideUnit.slot != i)) {
				Unit cand = board.units[i];
				if (cand.damageTaken == 0 && (slot != 0 || subState != 16 || cand.animState == 1 && (cand.role == 1 || cand.role == 4))) {
					// first pass: the unit itself, second pass: where it aims
					for (int pass = 0; pass < 2; pass++) {
						int px;
						int py;
						int dirNum;
						int dist;
						if (pass == 0) {
							px = cand.worldX;
							py = cand.worldY;
							if (rule != 4 && rule != 6) {
								dirNum = cand.facing + 4 & 7;
								dist = cand.distance;
							} else {
								dirNum = angleSector(px - worldX, py - worldY);
								dist = GameState.distanceSq(px - worldX, py - worldY);
							}
							lastDist = dist;
						} else {
							if (!blocked || cand.subState != 3 && cand.subState != 2 || cand.aimX == 0 && cand.aimY == 0) {
								continue;
							}
							px = cand.aimX;
							py = cand.aimY;
							dirNum = angleSector(px - Ball.ball.worldX, py - Ball.ball.worldY);
							dist = GameState.distanceSq(px - Ball.ball.worldX, py - Ball.ball.worldY);
							// An aim point is used only when its distance from the ball is within
							// 32 << 8 of the unit's own distance.
							if (GLLib.bf(lastDist - dist) > 32 << 8) {
								continue;
							}
						}
						if (rule == 4 || rule == 6) {
							if (!isNear(dirNum, band)) {
								continue;
							}
						} else if (rule == 7 || rule == 8) {
							if ((angleSector(cand.screenX - Ball.ball.screenX, cand.screenY - Ball.ball.screenY) + 1 & 7) != band) {
								continue;
							}
						} else if (dirNum != band) {
							continue;
						}
						// Rule 5 remembers the last candidate in the right direction even when it
						// is out of range, so the fallback below can still kick toward it.
						if (rule == 5) {
							bestX = px;
							bestY = py;
							bestSlot = i;
						}
						if (dist < minDist || dist > maxDist) {
							continue;
						}
						if (rule == 9) {
							boolean ok = true;
							for (int j = 0; j < 11; j++) {
								Unit cc = board2.units[j];
								if (cc.damageTaken != 0) {
									continue;
								}
								if (GameState.distanceSq(cc.worldX - cand.worldX, cc.worldY - cand.worldY) < 60 << 8) {
									ok = false;
									break;
								}
							}
							if (!ok) {
								continue;
							}
						}
						// Zero means nothing has been chosen yet. Every rule that reaches here has
						// a positive minDist, so a real pick never has distance 0.
						if (bestDist == 0 || dist < bestDist) {
							bestDist = dist;
							targetX2 = px;
							targetY2 = py;
							targetIndex = i;
						}
					}
				}
			}
		}
		if (bestDist == 0) {
			if (rule == 5 && bestSlot != -1) {
				setKickVector(stepSize, bestX - Ball.ball.worldX >> 4, bestY - Ball.ball.worldY >> 4);
				targetX2 = Ball.ball.worldX + offsetX;
				targetY2 = Ball.ball.worldY + offsetY;
				targetIndex = bestSlot;
				return true;
			}
			setVelocityDir(stepSize, band);
			targetX2 = Ball.ball.worldX + offsetX;
			targetY2 = Ball.ball.worldY + offsetY;
			targetIndex = -1;
			return false;
		}
		// For an offscreen unit, the kick points toward the far x limit and the target is kept
		// inside GameState.limitX.
		if (isOffscreen()) {
			setVelocityDir(bestDist >> 3, angleSector(board.projectX(132 << 10) - targetX2, 0 - targetY2));
			targetX2 += offsetX;
			targetY2 += offsetY;
			if (board.facingRight && targetX2 > GameState.limitX << 8) {
				targetX2 = GameState.limitX << 8;
			} else if (!board.facingRight && targetX2 < -(GameState.limitX << 8)) {
				targetX2 = -(GameState.limitX << 8);
			}
		}
		return true;
	}

	/**
	 * This is the same half-plane test keyed by facing3. Any other value returns false.
	 */
	public final boolean inHeadingArc(int targetX2, int targetY2) {
		boolean status = false;
		targetX2 -= worldX;
		targetY2 -= worldY;
		switch (facing3) {
		case 1:
			if (targetY2 > targetX2) {
				status = true;
			}
			break;
		case 7:
			if (targetY2 > -targetX2) {
				status = true;
			}
			break;
		case 3:
			if (targetY2 < -targetX2) {
				status = true;
			}
			break;
		case 0:
			if (targetY2 > 0) {
				status = true;
			}
			break;
		case 4:
			if (targetY2 < 0) {
				status = true;
			}
			break;
		case 5:
			if (targetY2 < targetX2) {
				status = true;
			}
			break;
		case 2:
			if (targetX2 < 0) {
				status = true;
			}
			break;
		case 6:
			if (targetX2 <= 0) {
				break;
			}
			status = true;
			break;
		}
		return status;
	}
}
