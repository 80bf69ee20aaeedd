package com.solsatra.android.GloftRF14.S480x320;

/**
 * A player unit. The static fields hold the single current clash between chaserA and secondUnit.
 */
public final class Unit extends Ball {
    private static final int ACT_CATCH_ESCAPE  = 103;
    private static final int ACT_CATCH_RELEASE = 104;
    private static final int ACT_CATCH         = 90;

    private static final int DRIBBLE_SPEED_BASE = 1100;
    private static final int DRIBBLE_CAP_PCT    = 80;
    private static final int DRIBBLE_SPEED_AI   = 768;
    private static final int DRIBBLE_SPEED_FAST = 1152;

    private static final int BLOCK_STANDING     = 16;
    private static final int BLOCK_FALLING      = 17;
    private static final int SWAP_TRANSITIONING = 119;

    public static int aiRoll;
    public static boolean chaseBlocked;
    private static boolean closeContact;
    private static boolean boostEnabled;
    private static boolean swapPending;
    public static Unit chaserA;
    private static Unit secondUnit;
    public static Unit targetUnit;
    public static Unit allyUnit;
    public static Unit activeUnit2;
    public static Unit markedUnit;
    private static boolean flagCleared;
    public static Unit fallbackOpponent;
    public static int offsetX;
    public static int offsetY;
    public static Unit lastActor;
    private static int limitX;
    private static int halfWidth;
    private static int limitY;
    private static int sideLimit;
    public static int limitZ;
    private static int halfWidthUnits;
    public static int clashRange;
    public static int streakTimeout;
    public static int streakPenalty;
    public static int clashMargin;
    public static int clashBonus;
    private static int[] reachTable;
    private static int[] bodyTable;
    private static int swapTimer;
    private static int swapStep;
    private static int baseSpeed;
    public static int dashBonus;
    private static int[] bonusTable;
    private static int spacing;
    private static int cutoffTick;
    private static int dribbleSpeed;
    private static int swapState;
    public static Unit[] teamLeaders;
    private static int outerLimitX;
    private int facingLeft;
    public int halfSize;
    private int rating;
    private int control;
    public int defense;
    public Team board;
    public Team board2;
    public int slot;
    public int captureCount;
    public int benchState;
    public int facing;
    public int distance;
    public int bodyIndex;
    private int lane;
    private int reachIndex;
    public int energy2;
    public int state;
    public int actionState;
    public int facing3;
    protected int prevDirection;
    public boolean visible;
    public boolean leading;
    private long lastHitTime;
    public int hitStreak;
    public int clashScore;
    public boolean activeFlag;
    public int action2;
    public int role;
    public byte flags = 0;
    public int tackleFlag = -1;

    private void decideMove() {
        int extraPower = 12;
        if (slot == 0 && activeUnit2 == null && (targetUnit == null || targetUnit.board.side == board.side)) {
            if (flagCleared && this.distance <= 1280) {
                resetTurn();
                flagCleared = false;
                // The clamp uses the sign of the current x, not of x after the step.
                if (worldX + velX >= 132608 || worldX + velX <= -132608) {
                    worldX = worldX > 0 ? 132608 : -132608;
                }
            }
            actionState = 0;
        } else {
            int tackle_success;
            decide: {
                if (slot == 0 && board.isInArea(worldX, worldY)) {
                    if (action2 != ACT_CATCH_RELEASE && action2 != ACT_CATCH_ESCAPE) {
                        if (this.distance <= 4608) {
                            tackle_success = 1;
                        } else {
                            tackle_success = 0;
                        }
                    } else {
                        // Direction of the held key, mirrored for diagonals when flipped
                        int keyDir = (directionKey - 11 + 1 << 1) + 1;
                        // keyDir is always odd. For example, directionKey 11 gives 3. XOR with 4
                        // swaps 3 and 7.
                        if (flipped && (keyDir == 3 || keyDir == 7)) {
                            keyDir ^= 4;
                        }
                        if (this.facing != keyDir) {
                            int currentFacing = this.facing;
                            // (keyDir + 4) & 7 is the opposite direction. Facing neither way
                            // widens the reach by (7 - lane) << 8, which is 1024 for lane 3.
                            keyDir += 4;
                            if (currentFacing != (keyDir & 7)) {
                                if (this.distance <= (7 - lane << 8) + 4608) {
                                    tackle_success = 1;
                                    break decide;
                                }
                                tackle_success = 0;
                                break decide;
                            }
                        }
                        if (this.distance <= 4608) {
                            tackle_success = 1;
                        } else {
                            tackle_success = 0;
                        }
                    }
                } else {
                    facing3 = this.facing;
                    if (targetUnit != null) {
                        int dist = this.distance;
                        int reach = 13;
                        if (control > targetUnit.defense) {
                            reach = 14;
                        } else if (targetUnit.defense > control) {
                            reach = 12;
                        }
                        if (targetUnit.armor == 1 || (targetUnit.flags & 0x10) != 0) {
                            reach--;
                        }
                        // Reach starts at 13. It moves by one when control and defense differ,
                        // drops one for armor or flag 0x10, and gains one for own flag 0x20. For
                        // example, 14 - 1 + 1 = 14 gives 3584. The ball must also be no higher
                        // than 16640.
                        if (dist <= ((flags & 0x20) != 0 ? reach + 1 : reach) << 8 && Ball.ball.worldZ <= 16640) {
                            tackle_success = 1;
                        } else {
                            tackle_success = 0;
                        }
                    } else {
                        tackle_success = 0;
                    }
                    // A keeper target never counts as a tackle here.
                    if (targetUnit != null && targetUnit.slot == 0) {
                        tackle_success = 0;
                    }
                    int sector = -1;
                    if (targetUnit != null) {
                        sector = angleSector(worldX - targetUnit.worldX, worldY - targetUnit.worldY);
                    } else if (activeUnit2 != null) {
                        sector = angleSector(worldX - Ball.ball.worldX, worldY - Ball.ball.worldY);
                    }
                    // This reads as (tackle and playState not 37) or (target in state 0) or mode
                    // 6.
                    if (tackle_success != 0 && Team.playState != 37 || targetUnit != null && targetUnit.state == 0 || GameState.matchMode == 6) {
                        int chance;
                        // The chance starts at 5 for sector 2, 15 for sectors 1 and 3, and 20
                        // otherwise. For example, sector 0 with energy 95 gives 27, halved to 13
                        // inside the area. A negative chance never succeeds.
                        if (sector == 2) {
                            chance = 5;
                        } else if (sector != 1 && sector != 3) {
                            chance = 20;
                        } else {
                            chance = 15;
                        }
                        if (control > defense) {
                            chance -= 10;
                        }
                        if (targetUnit.armor == 1 || (targetUnit.flags & 0x10) != 0) {
                            chance += 5;
                        }
                        if ((flags & 0x20) != 0) {
                            chance -= 10;
                        }
                        if (energy2 > 90) {
                            chance += 7;
                        } else if (energy2 > 70) {
                            chance += 5;
                        } else if (energy2 > 60) {
                            chance += 3;
                        }
                        if (board.isInArea(worldX, worldY)) {
                            chance >>= 1;
                        }
                        int finalChance = GameState.matchMode == 9 ? chance + 70 : chance;
                        // Mode 6 always takes the push branch below. Mode 9 adds 70 but then only
                        // clears the tackle.
                        if ((GameState.randomInt(0, 99) < finalChance ? 1 : 0) != 0 && GameState.matchMode != 6) {
                            if (GameState.matchMode != 9) {
                                targetUnit.velX = 0;
                                targetUnit.velY = 0;
                                int roll = GameState.randomInt(0, 99);
                                if (GameState.difficulty == 2) {
                                    roll += 10;
                                } else if (GameState.difficulty == 1) {
                                    roll += 5;
                                }
                                if (sector == 2) {
                                    targetUnit.setAction(BLOCK_STANDING);
                                } else if (sector != 1 && sector != 3) {
                                    if (roll < 50) {
                                        targetUnit.setAction(BLOCK_STANDING);
                                    } else {
                                        targetUnit.setAction(BLOCK_FALLING);
                                        extraPower = 40;
                                        if (GameState.randomInt(0, 99) < 10) {
                                            selectTarget();
                                        }
                                    }
                                } else if (roll < 80) {
                                    targetUnit.setAction(BLOCK_STANDING);
                                } else {
                                    targetUnit.setAction(BLOCK_FALLING);
                                    extraPower = 40;
                                    if (GameState.randomInt(0, 99) < 10) {
                                        selectTarget();
                                    }
                                }
                                // extraPower is 12, or 40 after a falling block.
                                targetUnit.startAction(extraPower);
                                int followRoll = GameState.randomInt(0, 99);
                                if (followRoll < 10) {
                                    advanceMove(1);
                                    tackle_success = 0;
                                } else if (followRoll < 15 && board.isInArea(worldX, worldY)) {
                                    advanceMove(2);
                                    tackle_success = 0;
                                } else {
                                    advanceMove(0);
                                    tackle_success = 0;
                                }
                            } else {
                                tackle_success = 0;
                            }
                        } else {
                            int roll = GameState.randomInt(0, 99);
                            if (GameState.difficulty == 2) {
                                roll += 10;
                            } else if (GameState.difficulty == 1) {
                                roll += 5;
                            }
                            if (sector == 2) {
                                targetUnit.setAction(BLOCK_STANDING);
                            } else if (sector != 1 && sector != 3) {
                                if (roll < 50) {
                                    targetUnit.setAction(BLOCK_STANDING);
                                } else {
                                    targetUnit.setAction(BLOCK_FALLING);
                                    extraPower = 40;
                                }
                            } else if (GameState.randomInt(0, 99) < 50) {
                                targetUnit.setAction(BLOCK_STANDING);
                            } else {
                                extraPower = 0;
                            }
                            // For example, halfSize 10 gives (5 << 2) + 4 = 24, plus 12 for 36.
                            int power = (halfSize >> 1 << 2) + 4 + extraPower;
                            // A large target on a kind-1 board takes its own halfSize as power,
                            // not double it.
                            if (targetUnit.board.kind == 1 && targetUnit.halfSize << 1 > power) {
                                power = targetUnit.halfSize;
                            }
                            int finalPower = GameState.skillLevel == 5 ? power + 6 : power;
                            targetUnit.startAction(finalPower);
                            targetUnit.stopMotion();
                            resetTurn();
                            stopMotion();
                            setVelocityDir(5120, facing3);
                            Ball.spawnEffect(5, Ball.ball.worldX + offsetX, Ball.ball.worldY + offsetY, 0, -1, -1);
                            GLLib.playSound(11);
                            lastActor = this;
                            if (Team.matchPhase == 0) {
                                tackleFlag = 1;
                            }
                            GameState.recordEvent(45);
                            tackle_success = 0;
                        }
                    }
                }
            }
            // In state 7, a tackle that is still pending resets the turn. If the ally faces within
            // one step, a roll below 2 on 0 to 9 advances the move.
            if (tackle_success != 0 && state == 7) {
                resetTurn();
                if (GLLib.abs(turnDelta(facing3, allyUnit.facing3)) <= 1 && GameState.randomInt(0, 9) < 2) {
                    advanceMove(0);
                }
            }
        }
    }

    private void setIdlePose() {
        if (Team.matchPhase == 0 && targetUnit == null && allyUnit.slot == slot) {
            board.setStance(10);
            board2.setSpacing(5);
        }
    }

    private void tryRetreat() {
        if (activeFlag && !GameState.isEventActive(11)) {
            GameState.activateEvent(11);
        }
        if (board.kind == 0 && activeUnit2 != null && activeUnit2.board.side != board.side || targetUnit != null && targetUnit.board.side != board.side && action2 != 15 && action2 != ACT_CATCH) {
            // At skill 0, a target on a kind-0 board is left alone while it is on the x side
            // opposite the way its board faces.
            if (GameState.skillLevel == 0 && targetUnit != null && targetUnit.board.kind == 0 && (targetUnit.board.facingRight && targetUnit.worldX < 0 || !targetUnit.board.facingRight && targetUnit.worldX > 0)) {
                actionState = 0;
            } else {
                int speed = GameState.difficulty != 0 ? DRIBBLE_SPEED_FAST : DRIBBLE_SPEED_AI;
                facing3 = facing;
                setVelocityClamped(speed, facing3);
                // offsetX and offsetY are read straight after setVelocityClamped, so nothing may
                // run between these lines.
                velX = offsetX;
                velY = offsetY;
                if (state == 0) {
                    velX >>= 1;
                    velY >>= 1;
                }
                // The kick is the reverse of the move, a twelfth as large. A velocity of 1152
                // gives -96, and integer division truncates toward zero.
                kickX = -velX / 12;
                kickY = -velY / 12;
                // aiRoll must be set before attackTarget, which reads it for the steal test.
                aiRoll = GameState.randomInt(0, 10);
                GameState.notifyTeam(board.side, 11);
                attackTarget();
            }
        } else {
            actionState = 0;
        }
    }

    /**
     * Lunge at the opposing ball holder: either steals the ball outright or
     * knocks the target back and rolls for a follow-up move.
     */
    private void attackTarget() {
        computeStep();
        Unit opponent = null;
        if (targetUnit != null) {
            opponent = targetUnit;
        } else if (activeUnit2 != null) {
            opponent = activeUnit2;
        }
        if (opponent != null && opponent.board.side != board.side) {
            int sector = -1;
            if (targetUnit != null) {
                sector = angleSector(worldX - targetUnit.worldX, worldY - targetUnit.worldY);
            } else if (activeUnit2 != null) {
                sector = angleSector(worldX - Ball.ball.worldX, worldY - Ball.ball.worldY);
            }
            int roll = Unit.aiRoll;
            int steal;
            // The steal needs a target not in state 15, within 4352, and not a keeper. It also
            // needs aiRoll below 4 with target flag 0x10, or below 2 with target defense above 80.
            if (targetUnit != null && ((targetUnit.flags & 0x10) != 0 && roll < 4 || targetUnit.defense > 80 && roll < 2) && targetUnit.state != 15 && distance <= 4352
                    && targetUnit.slot != 0) {
                steal = 1;
            } else {
                steal = 0;
            }
            // The steal requires a non-keeper and nearKeeper requires a keeper, so the two never
            // hold together.
            int nearKeeper = targetUnit != null && targetUnit.slot == 0 && distance <= 4352 ? 1 : 0;
            if (steal != 0 && targetUnit != null) {
                Ball.autoSwitch = false;
                targetUnit.actionState = targetUnit.state;
                targetUnit.state = 15;
                setVelocityDir(targetUnit.facingLeft, targetUnit.facing3);
                targetUnit.prevDirection = targetUnit.facing3;
                targetUnit.velX = offsetX;
                targetUnit.velY = offsetY;
                targetUnit.setAction(SWAP_TRANSITIONING);
            }
            if (!GameState.isDemo()) {
                captureCount++;
            }
            setAction(ACT_CATCH);
            state = 6;
            GameState.recordEvent(46);
            if (steal == 0) {
                if (targetUnit == null) {
                    setVelocityDir(10240, facing3);
                } else {
                    setVelocityDir(5120, facing3);
                }
                lastActor = this;
                // The allowed distance depends on the sector. Sectors 1 to 3 allow 17 << 8 = 4352,
                // sectors 0 and 4 allow 3840, and sectors 5 to 7 allow 3584. Sector -1 allows only
                // distance 0.
                if (targetUnit != null && distance
                        <= (sector > 0 && sector <= 3 ? 17 : sector != 0 && sector != 4 ? sector != 5 && sector != 7 ? sector == 6 ? 14 : 0 : 14 : 15) << 8) {
                    Ball.spawnEffect(5, Ball.ball.worldX + offsetX + velX * 6, Ball.ball.worldY + offsetY + velY * 6, 0, -1, -1);
                    int fall;
                    if (GameState.randomInt(0, 9) < 4) {
                        fall = 1;
                    } else {
                        fall = 0;
                    }
                    int power;
                    if (fall != 0) {
                        targetUnit.setAction(BLOCK_FALLING);
                        power = 40;
                    } else {
                        targetUnit.setAction(BLOCK_STANDING);
                        power = 12;
                    }
                    int totalPower = power + ((halfSize >> 1 << 2) + 4);
                    targetUnit.velX >>= 1;
                    targetUnit.velY >>= 1;
                    int finalPower = targetUnit.board.kind == 1 && targetUnit.halfSize << 1 > totalPower ? targetUnit.halfSize : totalPower;
                    targetUnit.startAction(finalPower);
                    int chance;
                    // Outside the area the roll spans 0 to 109, so every threshold below is harder
                    // to meet.
                    if (board.isInArea(worldX, worldY)) {
                        chance = GameState.randomInt(0, 99);
                    } else {
                        chance = GameState.randomInt(0, 109);
                    }
                    int followRoll = GameState.randomInt(0, 99);
                    // A nearby keeper gets advanceMove(2) before the facing rolls, so it can
                    // advance twice in one call.
                    if (targetUnit.slot == 0 && nearKeeper != 0) {
                        advanceMove(2);
                    }
                    int delta = turnDelta(facing3, targetUnit.facing3);
                    if (GLLib.abs(delta) >= 3) {
                        if (chance < 15) {
                            if (fall != 0 && GameState.randomInt(0, 99) < 40) {
                                targetUnit.knockDown();
                                selectTarget();
                            }
                            if (followRoll < 5) {
                                advanceMove(1);
                            } else {
                                advanceMove(0);
                            }
                        }
                    } else if (GLLib.abs(delta) == 2) {
                        if (chance < 35) {
                            if (fall != 0 && GameState.randomInt(0, 99) < 40) {
                                targetUnit.knockDown();
                                selectTarget();
                            }
                            if (followRoll < 10) {
                                advanceMove(1);
                            } else {
                                advanceMove(0);
                            }
                        }
                    } else if (GLLib.abs(delta) == 1) {
                        if (chance < 65) {
                            if (fall != 0 && GameState.randomInt(0, 99) < 40) {
                                targetUnit.knockDown();
                                selectTarget();
                            }
                            if (followRoll < 10) {
                                advanceMove(2);
                            } else if (followRoll < 70) {
                                advanceMove(1);
                            } else {
                                advanceMove(0);
                            }
                        }
                    } else if (delta == 0 && chance < 80) {
                        if (fall != 0 && GameState.randomInt(0, 99) < 40) {
                            targetUnit.knockDown();
                            selectTarget();
                        }
                        if (followRoll < 15) {
                            advanceMove(2);
                        } else if (followRoll < 75) {
                            advanceMove(1);
                        } else {
                            advanceMove(0);
                        }
                    }
                    targetUnit.stopMotion();
                    resetTurn();
                    stopMotion();
                }
            }
        } else {
            actionState = 0;
        }
    }

    private static void selectTarget() {
        // This clears the selection only for a keeper with a roll of 3 or more on 0 to 10. Every
        // other target is selected.
        if (targetUnit.slot == 0 && (targetUnit.slot != 0 || GameState.randomInt(0, 10) >= 3)) {
            Team.selectedUnit = null;
        } else {
            // The final id is side << 8 plus slot. For side 1, slot 4, that is 260.
            GameState.selectedId = (Team.selectedUnit = targetUnit).slot;
            GameState.selectedId = 0;
            // Packs team side (high byte) and slot into one id
            GameState.selectedId = (GameState.selectedId = Team.selectedUnit.board.side << 8) + Team.selectedUnit.slot;
        }
    }

    /**
     * GameState.fieldWidth, goalLine and sideLine must be set first. Width is halved before the
     * shift, so 65 gives 32 << 8 = 8192.
     */
    public static void initFieldLimits() {
        limitX = 124928;
        halfWidth = GameState.fieldWidth / 2 << 8;
        limitY = (GameState.goalLine << 8) + 5120;
        sideLimit = GameState.sideLine << 8;
        limitZ = 32768;
        halfWidthUnits = GameState.fieldWidth / 2;
        outerLimitX = 130048;
    }

    private Unit clashPartner() {
        return leading ? secondUnit : chaserA;
    }

    /**
     * This accepts null units. It clears the flags but leaves chaserA and secondUnit set.
     */
    private static void clearClashFlags() {
        if (chaserA != null) {
            chaserA.leading = false;
            chaserA.locked = false;
        }
        if (secondUnit != null) {
            secondUnit.leading = false;
            secondUnit.locked = false;
        }
        chaseBlocked = false;
        swapPending = false;
    }

    /** Picks the two units that contest the ball and starts a clash between them. */
    public static void pairClash() {
        int secondScore = 0;
        // Once a clash is locked (chaseBlocked), no new pair is chosen until checkClash releases
        // it.
        if (!chaseBlocked) {
            clearClashFlags();
            if (GameState.matchMode != 2 && GameState.matchMode != 6 && GameState.matchMode != 9 && Team.matchPhase == 0) {
                Unit first;
                Unit second;
                if (targetUnit == null) {
                    if (teamLeaders[0] != null && teamLeaders[0].slot != 0) {
                        first = teamLeaders[0];
                    } else {
                        first = findNearestUnit(0, false);
                    }
                    if (teamLeaders[1] != null && teamLeaders[1].slot != 0) {
                        second = teamLeaders[1];
                    } else {
                        second = findNearestUnit(1, false);
                    }
                    // When allyUnit is on side 0, first and second are exchanged. On side 1 they
                    // are left as they are.
                    if (allyUnit != null) {
                        Unit swap;
                        if (allyUnit.board.side == 0) {
                            swap = second;
                        } else {
                            swap = first;
                        }
                        if (allyUnit.board.side == 0) {
                            second = first;
                            first = swap;
                        } else {
                            first = swap;
                        }
                    }
                    // The pair is exchanged again unless both units exist and first is markedUnit.
                    if (first == null || second == null || first != markedUnit) {
                        Unit tmp = second;
                        second = first;
                        first = tmp;
                    }
                } else {
                    first = targetUnit;
                    if (targetUnit.board2.kind == 1) {
                        int index = 1;
                        while (true) {
                            // This scans players 1 to 10, skipping index 0, and takes the first
                            // one with benchState 0 and role 7. Those entries must not be null.
                            if (index >= 11) {
                                second = null;
                                break;
                            }
                            second = targetUnit.board2.players[index];
                            if (second.benchState == 0 && second.role == 7) {
                                break;
                            }
                            index++;
                        }
                    } else if (fallbackOpponent.slot != 0) {
                        second = fallbackOpponent;
                    } else {
                        second = null;
                    }
                    if (second == null) {
                        second = findNearestUnit(1 - first.board.side, false);
                    }
                }
                if (second != null && first != null && second.slot != 0 && first.slot != 0) {
                    if (first.board.kind == 0) {
                        second.rating = second.rating;
                    } else {
                        first.rating = first.rating;
                    }
                    int[][] rangesA = {{0, 0}, {0, 0}, {0, 20}, {20, 40}, {30, 50}, {50, 60}};
                    int[][] rangesB = {{0, 0}, {0, 0}, {0, 20}, {20, 40}, {30, 50}, {50, 60}};
                    int[] levelBonus = {0, 0, 0, 0, 0, 0};
                    if (targetUnit != null) {
                        second.rating = second.rating;
                        first.rating = first.rating;
                    }
                    int firstScore;
                    // A unit in state 0 always loses the clash. The rating and distance shortcuts
                    // apply only when a holder exists and its action2 is not 1.
                    if (first.state == 0) {
                        firstScore = 0;
                        secondScore = 1;
                    } else if (second.state == 0) {
                        firstScore = 1;
                    } else if (second.distance < first.distance && second.rating > first.rating && targetUnit != null && targetUnit.action2 != 1) {
                        firstScore = 0;
                        secondScore = 1;
                    } else if (second.distance > first.distance && second.rating < first.rating && targetUnit != null && targetUnit.action2 != 1) {
                        firstScore = 1;
                    } else {
                        // levelBonus is indexed by skillLevel, so skillLevel must be 0 to 5. Every
                        // entry is 0, so the bonus currently adds nothing.
                        int secondBonus = second.distance < first.distance ? levelBonus[GameState.skillLevel] : 0;
                        int firstBonus = second.distance > first.distance ? levelBonus[GameState.skillLevel] : 0;
                        secondScore = second.getStat(11) + secondBonus;
                        firstScore = first.getStat(11) + firstBonus;
                        // Repeated clashes within the timeout weaken the unit exponentially
                        if (GLLib.frameTime - first.lastHitTime > streakTimeout) {
                            first.hitStreak = 0;
                        } else if (first.hitStreak > 0) {
                            // The penalty doubles with each streak step. With streakPenalty 3, a
                            // streak of 3 costs 3 * 4 = 12. Shift counts are masked to 5 bits, so
                            // streaks of 32 or more wrap.
                            firstScore -= streakPenalty * (1 << first.hitStreak - 1);
                        }
                        if (GLLib.frameTime - second.lastHitTime > streakTimeout) {
                            second.hitStreak = 0;
                        } else if (second.hitStreak > 0) {
                            secondScore -= streakPenalty * (1 << second.hitStreak - 1);
                        }
                    }
                    // Below skill 2, when exactly one unit is on a kind-0 board, the scores are
                    // exchanged as needed so that unit ends up with the higher score.
                    if (GameState.skillLevel < 2 && (secondScore >= firstScore && first.board.kind == 0 || secondScore < firstScore && second.board.kind == 0)) {
                        int tmp = secondScore;
                        secondScore = firstScore;
                        firstScore = tmp;
                    }
                    // The step is half the scaled rating gap, rounded up, with a minimum of 1. A
                    // gap of 5 gives 3 and a gap of 0 gives 1. A smaller step means the clash
                    // timer advances more slowly, so evenly rated units clash for longer.
                    if ((swapStep = GLLib.abs(GameState.scaleStat(second.rating) - GameState.scaleStat(first.rating)) + 1 >> 1) == 0) {
                        swapStep = 1;
                    }
                    if (first.board.kind == 0) {
                        second.rating = second.rating;
                    } else {
                        first.rating = first.rating;
                    }
                    second.rating = second.rating;
                    first.rating = first.rating;
                    // Ties go to second, and the higher scorer is always passed to beginClash
                    // first.
                    if (secondScore >= firstScore) {
                        second.clashScore = secondScore;
                        first.clashScore = firstScore;
                        beginClash(second, first);
                    } else {
                        second.clashScore = secondScore;
                        first.clashScore = firstScore;
                        beginClash(first, second);
                    }
                }
            }
        }
    }

    /** Keeps the current clash alive while both units stay in range and face each other. */
    public static void checkClash() {
        Unit first = chaserA;
        Unit second = secondUnit;
        if (first != null && second != null && first != second) {
            // Any of these actions or states on either unit ends the clash at once and drops both
            // references.
            if (first.action2 == 15 || first.action2 == ACT_CATCH || first.action2 == 17 || first.action2 == 14 || first.action2 == 31 || first.action2 == 13 || first.state == 9
                    || first.state == 13 || first.action2 == 16 || first.action2 == SWAP_TRANSITIONING || second.action2 == SWAP_TRANSITIONING || second.state == 9 || second.state == 13
                    || second.action2 == 14 || second.action2 == 15 || second.action2 == ACT_CATCH || second.action2 == 17 || second.action2 == 16 || second.action2 == 31) {
                clearClashFlags();
                chaserA = null;
                secondUnit = null;
                boostEnabled = false;
                return;
            }
            int gap = GameState.distanceBetween(first.worldX - second.worldX, first.worldY - second.worldY);
            int range = clashRange >> 8;
            // The reach sum is shifted back by 8 as a whole. For example, clashRange 5120 gives
            // range 20, and reach 4, body 2, margin 1, bonus 0 give 17 << 8 = 4352. Which unit's
            // reach is subtracted depends on whether first is the ball holder (targetUnit or
            // activeUnit2).
            if (gap <= (first != targetUnit && first != activeUnit2 ? range - reachTable[second.reachIndex] + bodyTable[first.bodyIndex] : range - reachTable[first.reachIndex] + bodyTable[second.bodyIndex]) - clashMargin + clashBonus << 8) {
                if (gap <= 2048) {
                    closeContact = true;
                }
                // The facing tests run only before the lock. Once chaseBlocked is set, range alone
                // keeps the clash going.
                if (!chaseBlocked) {
                    if (!isNear(second.facing3, first.facing3)) {
                        clearClashFlags();
                        // These early returns clear the flags but keep chaserA and secondUnit, so
                        // the pair is tested again on the next call.
                        return;
                    }
                    int sector = angleSector(second.worldX - first.worldX, second.worldY - first.worldY);
                    if (second.facing3 == (sector + 4 & 7)) {
                        clearClashFlags();
                        return;
                    }
                    if (first.facing3 == sector) {
                        clearClashFlags();
                        return;
                    }
                }
                chaseBlocked = true;
                boostEnabled = true;
                return;
            }
        }
        // Out of range, or with a missing or identical pair, everything is reset, including
        // closeContact.
        clearClashFlags();
        chaserA = null;
        secondUnit = null;
        closeContact = false;
        chaseBlocked = false;
        boostEnabled = false;
        swapPending = false;
    }

    private void retreatStep() {
        worldX -= velX;
        worldY -= velY;
    }

    /**
     * Runs one tick of a clash: slows both units down, locks them together,
     * then pushes them apart and decides who wins the ball.
     */
    public static void resolveClash() {
        Unit chaser = chaserA;
        Unit op = secondUnit;
        if (chaseBlocked && boostEnabled) {
            int chaserScore = GameState.scaleStat(chaserA.getStat(11)) >> 1;
            int opScore = GameState.scaleStat(secondUnit.getStat(11)) >> 1;
            // bonusTable must have an entry for every possible difference of the halved scaled
            // stats.
            dashBonus = bonusTable[GLLib.abs(chaserScore - opScore)];
            // At skill above 2, a holder in state 1 that is not visible gets a fixed bonus of 10,
            // and the roles are swapped in assignAttacker at the cutoff.
            if (GameState.skillLevel > 2 && targetUnit != null && targetUnit.state == 1 && !targetUnit.visible) {
                dashBonus = 10;
            }
            cutoffTick = baseSpeed + dashBonus + spacing;
            int opSpeed = GameState.vectorLength(op.velX, op.velY);
            int chaserSpeed = GameState.vectorLength(chaser.velX, chaser.velY);
            // The cap is 80% of the slower unit's speed. Speeds 2000 and 1500 give 1200, which
            // leaves dribbleSpeed at 1100. A slower speed of 1000 gives 800. A cap of 0, with one
            // unit standing still, keeps 1100.
            int cap = (chaserSpeed > opSpeed ? opSpeed : chaserSpeed) * DRIBBLE_CAP_PCT / 100;
            dribbleSpeed = DRIBBLE_SPEED_BASE;
            if (DRIBBLE_SPEED_BASE > cap && cap != 0) {
                dribbleSpeed = cap;
            }
            // When both units are already at or below dribbleSpeed, state 2 is chosen. Case 2 only
            // resets it, so that tick does nothing and the choice is made again next tick.
            if (swapState == 0) {
                if (opSpeed <= dribbleSpeed && chaserSpeed <= dribbleSpeed) {
                    swapState = 2;
                } else {
                    swapState = 1;
                }
            }
            // A clash that ends while the pair is still in range leaves swapPending set. The next
            // clash between them starts its timer at dashBonus and so skips part of the slowdown
            // phase.
            if (swapPending) {
                swapTimer = dashBonus;
                swapPending = false;
            }
            switch (swapState) {
                case 1:
                    // baseSpeed and spacing are divisors in these phases, so both must be nonzero.
                    if (swapTimer < baseSpeed) {
                        if (chaserSpeed > dribbleSpeed) {
                            // The last move is undone first, and the reduced move is then added
                            // from the offsetX/offsetY that setKickVector leaves. Changing the
                            // order would apply both moves.
                            chaser.retreatStep();
                            // The speed is cut toward dribbleSpeed in baseSpeed even steps. The
                            // division comes before the multiply. With 2000, 1100 and baseSpeed 8,
                            // the step is 112, so tick 0 gives 1888 and tick 7 gives 1104.
                            setKickVector(chaserSpeed - (chaserSpeed - dribbleSpeed) / baseSpeed * (swapTimer + 1), chaser.velX, chaser.velY);
                            chaser.worldX += offsetX;
                            chaser.worldY += offsetY;
                        }
                        if (opSpeed > dribbleSpeed) {
                            op.retreatStep();
                            setKickVector(opSpeed - (opSpeed - dribbleSpeed) / baseSpeed * (swapTimer + 1), op.velX, op.velY);
                            op.worldX += offsetX;
                            op.worldY += offsetY;
                        }
                    } else if (swapTimer >= baseSpeed && swapTimer < dashBonus + baseSpeed) {
                        chaser.attachTo(chaser);
                        op.attachTo(cap != 0 && isNear(op.facing3, angleSector(chaser.velX, chaser.velY)) ? chaser : op);
                    } else if (swapTimer < cutoffTick) {
                        op.attachTo(op);
                        setKickVector((chaserSpeed - dribbleSpeed) / spacing, chaser.velX, chaser.velY);
                        setKickVector((opSpeed - dribbleSpeed) / spacing, op.velX, op.velY);
                    } else if (swapTimer >= cutoffTick) {
                        swapTimer = 0;
                        swapState = 0;
                        if (GameState.skillLevel > 2 && targetUnit != null && targetUnit.state == 1 && !targetUnit.visible) {
                            assignAttacker(op, chaser);
                        } else {
                            assignAttacker(chaser, op);
                        }
                        op.hitStreak++;
                        chaser.hitStreak++;
                        chaser.lastHitTime = GLLib.frameTime;
                        op.lastHitTime = GLLib.frameTime;
                        boostEnabled = false;
                        swapPending = true;
                    }
                    // This also runs right after the cutoff reset, so a finished clash restarts
                    // with swapTimer equal to swapStep, not 0.
                    swapTimer += swapStep;
                    break;
                case 2:
                    swapState = 0;
                    break;
                default:
                    break;
            }
        } else {
            swapTimer = 0;
            swapState = 0;
        }
    }
}
