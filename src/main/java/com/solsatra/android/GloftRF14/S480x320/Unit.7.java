package com.solsatra.android.GloftRF14.S480x320;

public final class Unit extends Ball {
	public static int lockX;
	public static int lockY;
	public static int targetZ;
	private static int frameCounter;
	public static int targetX2;
	public static int targetY2;
	public static int targetIndex;
	public static Unit targetUnit;
	public static Unit allyUnit;
	public static Unit activeUnit2;
	public static Unit leader;
	public static int focusState;
	public static int moveMode2;
	public static int offsetX;
	public static int offsetY;
	private static int dribbleSpeed;
	private static int phase;
	public int speed;
	private int dashSpeed;
	public int normalRange;
	private int aimSpread;
	public Level board;
	private int idleCounter;
	public boolean acted;
	private boolean pendingMove;
	public int damageTaken;
	public int facing;
	public int distance;
	public int delayFrames;
	private int effectX;
	private int effectY;
	private int effectZ;
	private int lastBallZ;
	public int state;
	public int actionState;
	public int face3;
	protected int prevDirection;
	protected int targetX;
	protected int targetY;
	private int moveMode;
	public int action;
	public boolean visible;
	public boolean isSelected2;
	public boolean active2;
	public int action2;

	private void updateAi(int bState, boolean sBall) {
		// The best-target parameters are reset on every call, before any early return.
		GameState.bestDstParm = -100;
		GameState.bestIndexParm = 0;
		// Without the ball, an unselected unit only clears actionState. A selected unit that is
		// more than 1280 from the ball runs toward it at full speed and skips the rest of the
		// update. Nearer than that, it stops.
		if (!sBall) {
			if (!isSelected2) {
				actionState = 0;
				return;
			}
			if (Level.matchState != 0) {
				if (distance > 1280) {
					setKickVector(speed, Ball.ball.worldX - worldX,
							Ball.ball.worldY - worldY);
					velX = offsetX;
					velY = offsetY;
					pendingMove = false;
					setAction(1);
					return;
				}
				velX = 0;
				velY = 0;
				pendingMove = false;
			}
		}
		// This is the ball height one velocity step back, used to tell whether the ball is still
		// high.
		int ballHeight = Ball.ball.worldZ - Ball.ball.velZ;
        // A ready ball in match state 3 with focus on this unit starts action 46 toward the stored
        // target. No kick, turn or order handling runs in this case.
        if (Ball.ballReady && Level.matchState == 3 && Level.focusUnit == this) {
        	this.state = bState;
            effectX = targetX;
            effectY = targetY;
            effectZ = moveMode;
            face3 = angleSector(effectX - worldX, effectY - worldY);
            setAction(46);
        } else if (!sBall && ballHeight > 10240) {
        	// While the ball is above 10240, a unit without the ball moves at dashSpeed along the
        	// ball's own velocity.
        	setKickVector(dashSpeed, Ball.ball.velX, Ball.ball.velY);
            velX = offsetX;
            velY = offsetY;
            setAction(24);
        } else {
            GameState.shotA = false;
            GameState.shotB = false;
            if (bState == 4 && !sBall && isNear(face3, angleSector(effectX - worldX, effectY - worldY))) {
            	if (bState == 4) {
                	velY = 0;
                	velX = 0;
            	}
            } else if (sBall && !acted && (Ball.ballMode == 10
                    || Ball.ballMode == 1)
                    && (board.hasTarget ? board.targetKind == 0 : canReachTarget() && Ball.trailZ[Ball.ballIndex + 4] > 10240)) {
            	// With the full distance as length, the offsets point straight at the board
            	// target. The unit drifts a sixth of that per step and bounces back a sixth of the
            	// drift. For a target 6000 away this gives about 1000 of drift and a bounce of
            	// about -166.
            	setKickVector(GameState.distance(board.targetX
                        - worldX, board.targetY - worldY), board.targetX
                        - worldX, board.targetY - worldY);
                velX = offsetX / 6;
                velY = offsetY / 6;
                bounceX = -velX / 6;
                bounceY = -velY / 6;
            } else {
            	velY = 0;
            	velX = 0;
            }
            this.state = bState;
            effectX = targetX;
            effectY = targetY;
            effectZ = moveMode;
            lastBallZ = Ball.ball.worldZ;
            // A pending order is consumed exactly once, because pendingOrder is cleared to 0
            // further down.
            if (sBall && board.pendingOrder != 0) {
                if (Ball.ballMode != 0) {
                    face3 = angleSector(board.targetX - worldX, board.targetY - worldY);
                }
                prevDirection = face3;
                if (inHeadingArc(effectX, effectY)) {
                    if (bState == 2) {
                        findTarget(face3, 0);
                        commandMove(targetX2, targetY2, targetIndex);
                    } else {
                        findTarget(face3, 1);
                        commandWait(targetX2, targetY2, 0x1400);
                    }

                    effectX = targetX;
                    effectY = targetY;
                    effectZ = moveMode;
                }

                // Keep the move target within reach
                if (GameState.distance(effectX - worldX, effectY - worldY) > 0x7800) {
                	// The offsets are built for a sixteenth of the limit and then shifted left by
                	// 4, which puts the point on the limit along the same line: 0x780 << 4 =
                	// 0x7800.
                	setKickVector(0x780, effectX - worldX, effectY - worldY);
                    effectX = worldX + (offsetX << 4);
                    effectY = worldY + (offsetY << 4);
                }
                int kickDx;
                int pass3;
                int kickDy;
                if (board.pendingOrder == 1) {
                    int orderX = board.targetX;
                    int orderY = board.targetY;
                    kickDx = orderX - board.lastX;
                    kickDy = orderY - board.lastY;
                    // Order 1 uses a fixed 1066 when ballMode is 0, or otherwise a sixth of the
                    // order displacement. Other orders use a third. Both are capped at normalRange
                    // below.
                    pass3 = Ball.ballMode == 0 ? 1066 : GameState.distance(kickDx, kickDy) / 6;
                    setAction(15);
                } else {
                    int orderX = board.targetX;
                    int orderY = board.targetY;
                    kickDx = orderX - board.lastX;
                    kickDy = orderY - board.lastY;
                    pass3 = GameState.distance(kickDx, kickDy) / 3;
                    setAction(50);
                	GameState.shotB = bState == 4;
                    if (sBall)
                        resetTurn();
                }
                if (pass3 > normalRange) {
                    pass3 = normalRange;
                }
                setKickVector(pass3, kickDx, kickDy);
                velX = offsetX;
                velY = offsetY;
                // face3 + 4 & 7 is the sector opposite the facing. A kick that would point roughly
                // backwards is redirected along face3 with the same strength.
                if (isNear(angleSector(velX, velY), face3 + 4 & 7)) {
                	setVelocityDir(pass3, face3);
                    velX = offsetX;
                    velY = offsetY;
                }

                // The recoil is a fifth of the kick, in the opposite direction.
                bounceX = -velX / 5;
                bounceY = -velY / 5;
                board.pendingOrder = 0;
                // A leader in action 4 reacts with 3 when this unit is within 8192 of it, and with
                // 6 otherwise. This only happens for team side 1 inside the zone while active2 is
                // off.
                if (board.teamSide == 1 && board.isInZone(worldX, worldY)
                        && !active2) {
                    if (leader != null && leader.action == 4) {
                        int enemyDist = GameState.distance(worldX
                                - leader.worldX, worldY - leader.worldY);
                        if (enemyDist < 8192) {
                        	leader.applyReaction(3);
                        } else {
                        	leader.applyReaction(6);
                        }
                    }
                }

            } else if (sBall
                    && (Ball.ballMode == 1 || Ball.ballMode == 10)
                    && (board.hasTarget ? board.targetKind == 0 : canReachTarget() && Ball.trailZ[Ball.ballIndex + 4] > 10240)) {
                resetTurn();
                int dx = effectX - worldX;
                int dy = effectY - worldY;
                setBaseFacing(angleSector(dx, dy));
                // Both limits divide exactly by 16: 0x9600 >> 4 = 0x960 and 0xc000 >> 4 = 0xc00.
                // The clamped point therefore lands exactly on the limit.
                int maxDist = 0x9600;
                if (bState == 2) {
                    maxDist = 0xc000;
                }
                if (GameState.distance(dx, dy) > maxDist) {
                	setKickVector(maxDist >> 4, dx, dy);
                    effectX = worldX + (offsetX << 4);
                    effectY = worldY + (offsetY << 4);
                }
                // 2560 lies outside the unit index range 0..10, so the final check never resets a
                // unit after this branch.
                effectZ = 2560;
                setAction(13);

                GameState.shotA = bState == 4;
                // This local hides the static allyUnit, and the static field stays unchanged. It
                // takes the nearest unit of the other team, skipping index 0. That unit is knocked
                // back along face3 only when it is in state 0 or 1 and within 8192.
                Unit allyUnit = findNearestUnit(1 - board.teamSide, false);
                if (allyUnit != null
                        && (allyUnit.state == 0 || allyUnit.state == 1)) {
                    int allyDist = GameState.distance(worldX - allyUnit.worldX, worldY - allyUnit.worldY);
                    if (allyDist < 8192) {
                    	allyUnit.startKnockback(face3);
                    }
                }
            } else if (sBall
                    && (Ball.ballMode == 1 || Ball.ballMode == 10)
                    && (bState == 4 || bState == 2 && board.isInReach(worldX, worldY))
                    && (board.hasTarget ? board.targetKind == 4 : canReachTarget() && Ball.trailZ[Ball.ballIndex + 4] > 17920)) {
                resetTurn();
                int dx = effectX - worldX;
                int dy = effectY - worldY;
                // Snap the facing to the nearest even direction away from the target
                switch (angleSector(-dx, -dy)) {
                case 0:
                case 7:
                    setBaseFacing(0);
                    break;

                case 1:
                case 2:
                    setBaseFacing(2);
                    break;

                case 3:
                case 4:
                    setBaseFacing(4);
                    break;

                case 5:
                case 6:
                    setBaseFacing(6);
                    break;
                }
                if (GameState.distance(dx, dy) > 0x6400) {
                	setKickVector(0x640, dx, dy);
                    effectX = worldX + (offsetX << 4);
                    effectY = worldY + (offsetY << 4);
                }
                setAction(47);
                Unit allyUnit = findNearestUnit(1 - board.teamSide, false);
                if (allyUnit != null
                        && (allyUnit.state == 0 || allyUnit.state == 1)) {
                    int allyDist = GameState.distance(worldX - allyUnit.worldX, worldY - allyUnit.worldY);
                    if (allyDist < 8192) {
                    	allyUnit.startKnockback(face3);
                    }
                }
            } else {
                if (sBall) {
                    resetTurn();
                }
                // The back turn and the jump turn only apply in state 3 while the unit is
                // offscreen. The jump turn also needs a random roll and visible set.
                boolean useBackTurn = (bState == 3) && (moveMode2 == 12) && isOffscreen();
                boolean useJumpTurn = (bState == 3) && (moveMode2 != 12) && isOffscreen() && GameState.randomInt(0, 2) > 1 && visible;
                // A delta of -1 to 1 keeps the heading. A delta of ±2 or ±3 turns the unit two
                // sectors, modulo 8. A delta of 4 restores the facing saved at the end of the
                // previous update.
                switch (turnDelta(face3, angleSector(effectX - worldX, effectY - worldY))) {
                case 1:
                case 0:
                case -1:
                    if (bState == 2) {
                        setAction(11);
						break;
					}
						
                    if (bState == 3) {
                        setAction(12);
						break;
					}
						
                    if (bState == 4) {
                        setAction(18);
						break;
					}
						
                    break;
                
                case -2:
                case -3:
                    if (bState == 4 || useBackTurn) {
                        setAction(25);
                    } else if (useJumpTurn) {
                        setAction(111);
                    } else if (bState == 2) {
                        setAction(19);
                    } else if (bState == 3) {
                        setAction(151);
                    }
                    face3 = face3 - 2 & 7;
                    break;

                case 2:
                case 3:
                    if (bState == 4 || useBackTurn) {
                        setAction(26);
                    } else if (useJumpTurn) {
                        setAction(112);
                    } else if (bState == 2) {
                        setAction(20);
                    } else if (bState == 3) {
                        setAction(152);
                    }
                    face3 = face3 + 2 & 7;
                    break;

                case 4:
                    if (bState == 4 || useBackTurn) {
                        setAction(28);
                    } else if (bState == 2 || bState == 3) {
                        setAction(22);
                    }
                    face3 = prevDirection;
                    break;
                }
                if (board.teamSide == 1 && board.isInZone(worldX, worldY)
                        && !active2) {
                    if (leader != null && leader.action == 4) {
                        int leaderDist = GameState.distance(worldX - leader.worldX, worldY - leader.worldY);
                        if (leaderDist < 8192) {
                            leader.applyReaction(3);
                        } else {
                            leader.applyReaction(6);
                        }
                    }
                }
            }
        }
        // This is saved on every path so that a later half-turn can restore it.
        prevDirection = face3;
        // effectZ holds either a unit index taken from moveMode or 2560. The 0..10 range check
        // keeps other values from indexing units.
        if (bState == 2 && effectZ >= 0 && effectZ < 11
                && board.units[effectZ].state == 1
                && GameState.distance(board.units[effectZ].worldX
                        - effectX, board.units[effectZ].worldY
                        - effectY) <= 1280) {
        	board.units[effectZ].resetState2();
        }
	}

	// Tells whether other lies ahead of reference, flipped when other faces backwards
	private static boolean isAheadOf(Unit reference, Unit other) {
		boolean ahead = false;
        // Sectors 1 to 3 compare Y downward, sectors 5 to 7 compare Y upward, and sectors 0 and 4
        // compare X.
        switch (reference.face3) {
        case 0:
            if (other.worldX < reference.worldX) {
				ahead = true;
			}
			
            break;

        case 1:
        case 2:
        case 3:
            if (other.worldY < reference.worldY) {
				ahead = true;
			}
			
            break;

        case 4:
            if (other.worldX > reference.worldX) {
				ahead = true;
			}
			
            break;

        case 5:
        case 6:
        case 7:
            if (other.worldY > reference.worldY) {
				ahead = true;
			}
			
            break;
        }
        // Only sectors 5, 6 and 7 count as facing backwards. Sector 4 does not invert the result.
        if (other.face3 > 4) {
			ahead = !ahead;
		}
		
        return ahead;
	}
	
	public static void clearFocus() {
		// focusState is cleared even when there is no leader.
		if (leader != null) {
			leader.lastAim = -1;
			leader.action = -1;
			leader.blocked3 = false;
			leader.active2 = false;
			leader.beginTurn(false);
			leader = null;
		}
        focusState = 0;
	}
	
	// Returns the undamaged unit of the team with the smallest distance value
	public static Unit findNearestUnit(int team, boolean includeFirst) {
        // In game mode 6 at stage 9, team 0 always yields unit 8 of level 0 without searching.
        if (GameState.gameMode == 6 && team == 0 && Level.gameStage == 9 && Level.gameStage == 9) {
            return Level.levels[0].units[8];
        }
        Unit best = null;
        int start = includeFirst ? 0 : 1;
        // Units at or beyond 334848 are never chosen, so the result is null when none qualify.
        // Because the comparison is strict, ties keep the lower index.
        int bestDistance = 334848;
        for (int index = start; index < 11; index++)
            if (Level.levels[team].units[index].damageTaken == 0 && Level.levels[team].units[index].distance < bestDistance) {
                best = Level.levels[team].units[index];
                bestDistance = Level.levels[team].units[index].distance;
            }

        return best;
    }
	
	private void attachTo(Unit reference) {
		// retreatStep runs before the position is moved along the reference unit's velocity by
		// dribbleSpeed.
		retreatStep();
		setKickVector(dribbleSpeed, reference.velX, reference.velY);
        worldX += offsetX;
        worldY += offsetY;
	}
	
	private void shoot(boolean isSkillShot) {
		if (GameState.inputState != 0x63 || Level.autoMode) {
			frameCounter = 0;
			// phase is -2 for a skill shot and -1 otherwise, until an action is chosen and it
			// becomes 2.
			phase = isSkillShot ? -2 : -1;
			velX = 0;
			velY = 0;
			state = 7;
			// idleCounter does not advance while the game is paused.
			if (!GameState.isPaused()) {
				idleCounter++;
			}
			int aimX;
			// With a target unit the keeper aims at the live ball. Otherwise it aims at the lock
			// point and targetZ.
			if (targetUnit != null) {
				aimX = ball.worldX;
			} else {
				aimX = lockX;
			}
			int aimY;
			if (targetUnit != null) {
				aimY = ball.worldY;
			} else {
				aimY = lockY;
			}
			int shotTargetZ;
			if (targetUnit != null) {
				shotTargetZ = ball.worldZ;
			} else {
				shotTargetZ = targetZ;
			}
			setBaseFacing(facing);
			// At least one of allyUnit and targetUnit must be non-null, because zone is
			// dereferenced below.
			Ball zone = allyUnit;
			if (zone == null) {
				zone = targetUnit;
			}
			int aimDistance = GameState.distance(aimX - worldX, aimY - worldY);
			int startDir = facing;
			int turnDelta = turnDelta(face3, angleSector(aimX - worldX, aimY - worldY));
			int zoneDir = angleSector(zone.worldX - worldX, zone.worldY - worldY);
			int ballSpeed = GameState.distance(ball.velX, ball.velY);
			int speedMargin = ballSpeed - aimSpread;
			// The lock point counts as in the cone when it lies within 1408 across the line to the
			// zone. X is checked when the zone is in sector 0 or 4, and Y otherwise. Being in the
			// cone lowers the margin by 1280, which makes a catch likelier.
			boolean isInCone = (lockY <= worldY + 1408
					&& lockY >= worldY - 1408 && zoneDir != 0 && zoneDir != 4)
					|| (lockX <= worldX + 1408 && lockX >= worldX - 1408 && (zoneDir == 0
							|| zoneDir == 4));
			if (isInCone) {
				speedMargin -= 1280;
			}
			new StringBuffer("GK          ballSpeed : ").append(ballSpeed * 10 >> 8).append("  inaccuracy : ").append(aimSpread * 10 >> 8).append("  SpdUp : ").append(GameState.scaleTable(getFrame(8))).append("  Delay : ").append(delayFrames);
			// The faster the ball beats the keeper's accuracy, the less likely a catch
			boolean canCatch;
			// A margin of 1536 or more (odds of 3 or more) always fails. Below that, a roll under
			// odds + 1 fails. For example, a margin of 700 gives odds of 1, so rolls of 0 and 1
			// fail. Setting hasBonus narrows the roll range from 4 to 3, so more of the rolls
			// fail.
			if (speedMargin > 0) {
				int odds = speedMargin / 512;
				if (odds > 2) {
					canCatch = false;
				} else {
					canCatch = true;
				}
				if (odds > 2) {
					odds = 2;
				}
				int randomResult = GameState.randomInt(0, GameState.hasBonus != 0 ? 3 : 4);
				if (randomResult < ++odds) {
					canCatch = false;
				}
			} else {
				canCatch = true;
			}
			// In automatic or forced play with no pending id, the action depends only on sideMode,
			// teamSideDir and the sign of worldX. Directions 0 and 1 mirror directions 2 and 3.
			if (((Level.autoMode || GameState.inputState == 0x63 || Level.matchState == 8) && Level.levels[GameState.useAlt ? Level.altBoard : Level.mainBoard].pendingId == -1)) {
				GameState.ballLocked = true;
                GameState.bestDirX = -1;
                GameState.bestDirY = -1;
                if (GameState.sideMode == 0 && !isSkillShot) {
                    if (GameState.teamSideDir == 0 || GameState.teamSideDir == 1) {
                        if (worldX > 0) {
                        	setAction(114);
                        } else {
                        	setAction(113);
                        }
                    } else if (GameState.teamSideDir == 3 || GameState.teamSideDir == 2) {
                        if (worldX > 0) {
                        	setAction(113);
                        } else {
                        	setAction(114);
                        }
                    }
                } else if (GameState.sideMode == 1 && !isSkillShot) {
                    if (Level.autoDir == -1) {
                    	setAction(115);
                    } else if (GameState.teamSideDir == 0 || GameState.teamSideDir == 1) {
                        if (worldX > 0) {
                        	setAction(100);
                        } else {
                        	setAction(101);
                        }
                    } else if (GameState.teamSideDir == 3 || GameState.teamSideDir == 2) {
                        if (worldX > 0) {
                        	setAction(101);
                        } else {
                        	setAction(100);
                        }
                    }
                } else if (isSkillShot) {
                    if (GameState.teamSideDir == 0) {
                    	setAction(103);
                    } else if (GameState.teamSideDir == 3) {
                    	setAction(104);
                    }
                } else if (GameState.teamSideDir == 0
                        || GameState.teamSideDir == 1) {
                    if (worldX > 0) {
                    	setAction(103);
                    } else {
                    	setAction(104);
                    }
                } else if (GameState.teamSideDir == 3
                        || GameState.teamSideDir == 2) {
                    if (worldX > 0) {
                    	setAction(104);
                    } else {
                    	setAction(103);
                    }
                }
			} else if (shotTargetZ >= 0x4100 && !isSkillShot) {
				if (!isSkillShot && isNear(startDir, zoneDir) && isInCone) {
					if (canCatch) {
						setAction(116);
					} else {
						setAction(123);
					}
				} else if (zoneDir != 0 && zoneDir != 4) {
					if (worldY > lockY) {
						setAction(114);
					} else {
						setAction(113);
					}
				} else {
					if (worldX > lockX) {
						setAction(113);
					} else {
						setAction(114);
					}
				}
			} else if (shotTargetZ > 0xf00 && shotTargetZ <= 0x4100
					&& !isSkillShot) {
				if (!isSkillShot && isNear(startDir, zoneDir) && isInCone) {
					if (canCatch) {
						setAction(115);
					} else {
						setAction(122);
					}
				} else if (zoneDir != 0 && zoneDir != 4) {
					if (worldY > lockY) {
						setAction(100);
					} else {
						setAction(101);
					}
				} else {
					if (worldX > lockX) {
						setAction(101);
					} else {
						setAction(100);
					}
				}
			} else if (!isSkillShot && isNear(startDir, zoneDir) && isInCone) {
				setAction(102);
			} else if (isSkillShot) {
				// When the opponent faces along X (sector 0 or 4), the keeper goes below it when
				// it is above and the other way round. Otherwise the side is swapped.
				Unit opponent;
				if (targetUnit != null) {
					opponent = targetUnit;
				} else {
					opponent = allyUnit;
				}
				if (worldY > opponent.worldY) {
					setAction(104);
				} else {
					setAction(103);
				}
				if (opponent != null
						&& (opponent.face3 == 0 || opponent.face3 == 4)) {
					if (worldY > opponent.worldY) {
						setAction(104);
					} else {
						setAction(103);
					}
				} else if (worldY > opponent.worldY) {
					setAction(103);
				} else {
					setAction(104);
				}
			} else {
				if (face3 == 5 || face3 == 6) {
					int allyDir = angleSector(zone.worldX
							- worldX, zone.worldY - worldY);
					if (allyDir == 6 && turnDelta < 0) {
						face3 += 2;
					}
				} else if (face3 == 7
						&& angleSector(zone.worldX - worldX,
								zone.worldY - worldY) == 6) {
					face3 -= 2;
				}
				if (zoneDir == 0 || zoneDir == 4) {
					if (worldX > lockX) {
						setAction(104);
					} else {
						setAction(103);
					}
				} else if (worldY > lockY) {
					setAction(103);
				} else {
					setAction(104);
				}
			}
			phase = 2;
            int saveSpeed = 768;
            // Addition binds before the shift, so this adds (scale - 4) << 5. A scale of 6 gives
            // 768 + 64 = 832. Then moveMode 0 scales by 11/10, giving 915, and moveMode 8 scales
            // by 12/10.
            saveSpeed += GameState.scaleTable(getFrame(8)) - 4 << 5;
            if (moveMode == 0) {
                saveSpeed = saveSpeed * 11 / 10;
            } else if (moveMode == 8) {
                saveSpeed = saveSpeed * 12 / 10;
            }
            Unit luckySub = targetUnit != null ? targetUnit : allyUnit;
            // The catch actions keep the zero velocity set at the start.
            if (action2 != 102 && action2 != 115 && action2 != 116
                    && action2 != 122 && action2 != 123) {
                // Non-skill aims of 15360 or more leave the keeper standing. Aims under 7680 and
                // all skill shots take the later branch.
                if (!isSkillShot && aimDistance >= 7680) {
                    if (aimDistance < 15360) {
                        if (((Level.autoMode || GameState.inputState == 0x63 || Level.matchState == 8) && Level.levels[GameState.useAlt ? Level.altBoard : Level.mainBoard].pendingId == -1)) {
                            if (GameState.teamSideDir == 0) {
                                if (GameState.sideMode == 1) {
                                    if (worldX > 0) {
                                        setVelocityDir(512, 0);
                                    } else {
                                        setVelocityDir(512, 4);
                                    }
                                } else if (worldX > 0) {
                                    setVelocityDir(768, 0);
                                } else {
                                    setVelocityDir(768, 4);
                                }
                            } else if (GameState.teamSideDir == 3) {
                                if (GameState.sideMode == 1) {
                                    if (worldX > 0) {
                                        setVelocityDir(512, 4);
                                    } else {
                                        setVelocityDir(512, 0);
                                    }
                                } else if (worldX > 0) {
                                    setVelocityDir(768, 4);
                                } else {
                                    setVelocityDir(768, 0);
                                }
                            } else {
                                setVelocityDir(saveSpeed, startDir);
                            }
                            velX = offsetX;
                            velY = offsetY;
                        } else if (Level.autoMode) {
                            // The sign of velX is always opposite to the sign of aimX.
                            if (Level.autoDir == 3) {
                                velY = 512;
                            } else if (Level.autoDir == 0) {
                                velY = -512;
                            } else if (Level.autoDir == 2) {
                                velY = 128;
                            } else if (Level.autoDir == 1) {
                                velY = -128;
                            }
                            if (aimX > 0) {
                                velX = -256;
                            } else {
                                velX = 256;
                            }
                        } else {
                            int lockDir = angleSector(lockX
                                    - worldX, lockY - worldY);
                            // The dive speed grows with the distance to the lock point. It equals
                            // saveSpeed at 7680 and doubles at 15360.
                            int diveSpeed = saveSpeed * GameState.distance(lockX - worldX, lockY - worldY)
                                    / 7680;
                            new StringBuffer("save speed:").append(diveSpeed);
                            int diveDir = 0;
                            int allyDistance = allyUnit != null ? GameState.distance(
                                    worldX - allyUnit.worldX, worldY - allyUnit.worldY)
                                    : 0;
                            // mirrored flips which side of the keeper the ball must be on. On that
                            // side, only actions 101, 113 and 104 dive in sector 4, and all others
                            // use sector 0. On the other side the keeper dives toward the lock
                            // point.
                            if (board.mirrored) {
                                if (ball.worldX > worldX) {
                                    if (action2 == 101
                                            || action2 == 113
                                            || action2 == 104) {
                                        diveDir = 4;
                                    }
                                } else {
                                    diveDir = lockDir;
                                }
                            } else {
                                if (ball.worldX < worldX) {
                                    if (action2 == 101
                                            || action2 == 113
                                            || action2 == 104) {
                                        diveDir = 4;
                                    }
                                } else {
                                    diveDir = lockDir;
                                }
                            }
                            // The second argument is 512 when the ally is within 33280. With no
                            // ally, allyDistance is 0, so 512 also applies.
                            setVelocityDir(
                                    GLLib.ai(diveSpeed, allyDistance < 33280 ? 512 : 1024), diveDir);
                            velX = offsetX;
                            velY = offsetY;
                        }
                    }
                } else {
                    if (isSkillShot) {
                        // With no target and no active unit, or with a target in state 0, the
                        // keeper dives straight along face3.
                        if (targetUnit != null
                                && targetUnit.state == 0
                                || targetUnit == null
                                && activeUnit2 == null) {
                            setVelocityDir(768, face3);
                        } else if (targetUnit == null && activeUnit2 == null) {
                            int currentFace = face3;
                            setVelocityDir(768, GameState.clamp(
                                    currentFace + (ball.velY > 0 ? -2 : 2), 0, 7));
                        } else {
                            int backDir = luckySub.face3 + 4 & 7;
                            int dirDiff = backDir - face3;
                            if (GLLib.bf(dirDiff) > 0) {
                                int passX;
                                int passY;
                                // With an active unit the keeper aims at the ball trail four steps
                                // ahead. Otherwise it aims at the target projected three steps
                                // along its velocity.
                                if (activeUnit2 != null) {
                                    passX = Ball.trailX[Ball.ballIndex + 4];
                                    passY = Ball.trailY[Ball.ballIndex + 4];
                                } else {
                                    passX = targetUnit.worldX
                                            + targetUnit.velX * 3;
                                    passY = targetUnit.worldY
                                            + targetUnit.velY * 3;
                                }
                                int passDir = angleSector(passX
                                        - worldX, passY - worldY) & 7;
                                setVelocityDir(768, passDir);
                            } else {
                                int trailX = Ball.trailX[Ball.ballIndex];
                                int trailY = Ball.trailY[Ball.ballIndex];
                                int trailDir = angleSector(trailX
                                        - worldX, trailY - worldY) & 7;
                                setVelocityDir(768, trailDir);
                            }
                        }
                    } else if (((Level.autoMode || GameState.inputState == 0x63 || Level.matchState == 8) && Level.levels[GameState.useAlt ? Level.altBoard : Level.mainBoard].pendingId == -1)) {
                        if (GameState.teamSideDir == 0) {
                            if (GameState.sideMode == 1) {
                                if (worldX > 0) {
                                    setVelocityDir(512, 0);
                                } else {
                                    setVelocityDir(512, 4);
                                }
                            } else if (worldX > 0) {
                                setVelocityDir(768, 0);
                            } else {
                                setVelocityDir(768, 4);
                            }
                        } else if (GameState.teamSideDir == 3) {
                            if (GameState.sideMode == 1) {
                                if (worldX > 0) {
                                    setVelocityDir(512, 4);
                                } else {
                                    setVelocityDir(512, 0);
                                }
                            } else if (worldX > 0) {
                                setVelocityDir(768, 4);
                            } else {
                                setVelocityDir(768, 0);
                            }
                        } else if (GameState.teamSideDir == 1) {
                            if (GameState.sideMode == 1) {
                                if (worldX > 0) {
                                    setVelocityDir(128, 0);
                                } else {
                                    setVelocityDir(128, 4);
                                }
                            } else if (worldX > 0) {
                                setVelocityDir(192, 0);
                            } else {
                                setVelocityDir(192, 4);
                            }
                        } else if (GameState.teamSideDir == 2) {
                            if (GameState.sideMode == 1) {
                                if (worldX > 0) {
                                    setVelocityDir(128, 4);
                                } else {
                                    setVelocityDir(128, 0);
                                }
                            } else if (worldX > 0) {
                                setVelocityDir(192, 4);
                            } else {
                                setVelocityDir(192, 0);
                            }
                        }
					} else {
                        int lockDir = angleSector(lockX - worldX, lockY - worldY);
                        int diveSpeed = saveSpeed * GameState.distance(lockX
                                - worldX, lockY - worldY) / 7680;
                        new StringBuffer("save speed:").append(diveSpeed);
                        int diveDir = 0;
                        int allyDistance = allyUnit != null ? GameState.distance(
                                worldX - allyUnit.worldX, worldY - allyUnit.worldY)
                                : 0;
						if (board.mirrored) {
							if (ball.worldX > worldX) {
								if (action2 == 101 || action2 == 113
										|| action2 == 104) {
									diveDir = 4;
								}
							} else {
								diveDir = lockDir;
							}
						} else if (ball.worldX < worldX) {
							if (action2 == 101 || action2 == 113
									|| action2 == 104) {
								diveDir = 4;
							}
						} else {
							diveDir = lockDir;
						}
                        setVelocityDir(
                                GLLib.ai(diveSpeed, allyDistance < 33280 ? 512 : 1024), diveDir);
					}
                    velX = offsetX;
                    velY = offsetY;
                }
            }
            // autoMode lasts for a single save and is cleared after every shot handled here.
            Level.autoMode = false;
		}
	}
}
