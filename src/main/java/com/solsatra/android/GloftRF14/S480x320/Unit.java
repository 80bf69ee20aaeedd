package com.solsatra.android.GloftRF14.S480x320;
import java.util.Vector;

/**
 * A player unit. The static fields hold the single current clash between chaserA and secondUnit.
 *
 * Static fields are shared by every Unit. timestamps, lastDirs and lastDirections are indexed by
 * slotIndex, so slotIndex (which starts at -1) must be set before processInput runs.
 *
 * Per-tick behaviour of one unit on a Level board. The static fields are shared by every Unit, so
 * charge and command state is global, not per unit.
 *
 * A player on the pitch. The static fields hold possession state shared by every unit, such as the
 * owner, the last owner, the pass receiver and the per-team chaser. The instance fields hold one
 * player's ratings, levels and movement state.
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
    public static Unit dribbler;
    public static Unit markedUnit;
    private static boolean flagCleared;
  /**
   * offsetX and offsetY are static and shared by all units. The velocity copy in
   * calcMovementAttack reads whatever the last call left here.
   */
    public static int offsetX;
    public static int offsetY;
    public static Unit lastActor;
    private static int limitX;
    private static int halfWidth;
    private static int limitY;
    private static int sideLimit;
    public static int limitZ;
    private static int halfWidthUnits;
    public static int clashRange = 5120;
    public static int streakTimeout;
    public static int streakPenalty;
    public static int clashMargin = 1;
    public static int clashBonus;
    private static int[] reachTable = {4};
    private static int[] bodyTable = {2};
    private static int swapTimer;
    private static int swapStep;
    private static int baseSpeed = 8;
    public static int dashBonus;
    private static int[] bonusTable = {4, 6, 8, 10};
    private static int spacing = 4;
    private static int cutoffTick;
    private static int dribbleSpeed;
    private static int swapState;
    public static Unit[] teamLeaders = new Unit[2];
    private static int outerLimitX;
    private int carrySpeed;
    public int halfSize;
    private int rating;
    private int control;
    public int defense;
    public int slot;
    public int captureCount;
    public int benchState;
    public int facing;
    public int distance;
    public int bodyIndex;
    private int lane;
    private int reachIndex;
    public int matchRating;
    public int state;
    public int actionState;
    public int faceDir;
    protected int prevDirection;
    public boolean visible;
    public boolean leading;
    private long lastHitTime;
    public int hitStreak;
    public int clashScore;
    public boolean activeFlag;
    public int animAction;
    public int role;
    public byte flags = 0;
    public int tackleFlag = -1;

    private void decideMove() {
        int extraPower = 12;
        if (slot == 0 && dribbler == null && (targetUnit == null || targetUnit.board.side == board.side)) {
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
                    if (animAction != ACT_CATCH_RELEASE && animAction != ACT_CATCH_ESCAPE) {
                        if (this.distance <= 4608) {
                            tackle_success = 1;
                        } else {
                            tackle_success = 0;
                        }
                    } else {
                        // Direction of the held key, mirrored for diagonals when flipped
                        int keyDir = (GameState.pendingKey - 11 + 1 << 1) + 1;
                        // keyDir is always odd. For example, directionKey 11 gives 3. XOR with 4
                        // swaps 3 and 7.
                        if (flipX && (keyDir == 3 || keyDir == 7)) {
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
                    faceDir = this.facing;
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
                    } else if (dribbler != null) {
                        sector = angleSector(worldX - Ball.ball.worldX, worldY - Ball.ball.worldY);
                    }
                    // With a target, this reads as (tackle and playState not 37) or (target in
                    // state 0) or mode 6.
                    if (targetUnit != null && (tackle_success != 0 && Level.playState != 37 || targetUnit.state == 0 || GameState.gameMode == 6)) {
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
                        if (control > targetUnit.defense) {
                            chance -= 10;
                        }
                        if (targetUnit.armor == 1 || (targetUnit.flags & 0x10) != 0) {
                            chance += 5;
                        }
                        if ((flags & 0x20) != 0) {
                            chance -= 10;
                        }
                        if (matchRating > 90) {
                            chance += 7;
                        } else if (matchRating > 70) {
                            chance += 5;
                        } else if (matchRating > 60) {
                            chance += 3;
                        }
                        if (board.isInArea(worldX, worldY)) {
                            chance >>= 1;
                        }
                        int finalChance = GameState.gameMode == 9 ? chance + 70 : chance;
                        // Mode 6 always takes the push branch below. Mode 9 adds 70 but then only
                        // clears the tackle.
                        if ((GameState.randomRange(0, 99) < finalChance ? 1 : 0) != 0 && GameState.gameMode != 6) {
                            if (GameState.gameMode != 9) {
                                targetUnit.velX = 0;
                                targetUnit.velY = 0;
                                int roll = GameState.randomRange(0, 99);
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
                                        if (GameState.randomRange(0, 99) < 10) {
                                            selectTarget();
                                        }
                                    }
                                } else if (roll < 80) {
                                    targetUnit.setAction(BLOCK_STANDING);
                                } else {
                                    targetUnit.setAction(BLOCK_FALLING);
                                    extraPower = 40;
                                    if (GameState.randomRange(0, 99) < 10) {
                                        selectTarget();
                                    }
                                }
                                // extraPower is 12, or 40 after a falling block.
                                targetUnit.startAction(extraPower);
                                int followRoll = GameState.randomRange(0, 99);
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
                            int roll = GameState.randomRange(0, 99);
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
                            } else if (GameState.randomRange(0, 99) < 50) {
                                targetUnit.setAction(BLOCK_STANDING);
                            } else {
                                extraPower = 0;
                            }
                            // For example, halfSize 10 gives (5 << 2) + 4 = 24, plus 12 for 36.
                            int power = (halfSize >> 1 << 2) + 4 + extraPower;
                            // A large target on a kind-1 board takes its own halfSize as power,
                            // not double it.
                            if (targetUnit.board.controlType == 1 && targetUnit.halfSize << 1 > power) {
                                power = targetUnit.halfSize;
                            }
                            int finalPower = GameState.skillLevel == 5 ? power + 6 : power;
                            targetUnit.startAction(finalPower);
                            targetUnit.stopMotion();
                            resetTurn();
                            stopMotion();
                            setVelocityDir(5120, faceDir);
                            Ball.spawnEffect(5, Ball.ball.worldX + offsetX, Ball.ball.worldY + offsetY, 0, -1, -1);
                            GameState.playSound(11);
                            lastActor = this;
                            if (Level.matchPhase == 0) {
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
                if (GLLib.abs(turnDelta(faceDir, lastOwner.faceDir)) <= 1 && GameState.randomRange(0, 9) < 2) {
                    advanceMove(0);
                }
            }
        }
    }

    private void setIdlePose() {
        if (Level.matchPhase == 0 && targetUnit == null && lastOwner.slot == slot) {
            board.setStance(10);
            opponentBoard.setSpacing(5);
        }
    }

    private void tryRetreat() {
        if (activeFlag && !GameState.hasFlag(11)) {
            GameState.setFlag(11);
        }
        if (board.controlType == 0 && dribbler != null && dribbler.board.side != board.side || targetUnit != null && targetUnit.board.side != board.side && animAction != 15 && animAction != ACT_CATCH) {
            // At skill 0, a target on a kind-0 board is left alone while it is on the x side
            // opposite the way its board faces.
            if (GameState.skillLevel == 0 && targetUnit != null && targetUnit.board.controlType == 0 && (targetUnit.board.attacksRight && targetUnit.worldX < 0 || !targetUnit.board.attacksRight && targetUnit.worldX > 0)) {
                actionState = 0;
            } else {
                int speed = GameState.difficulty != 0 ? DRIBBLE_SPEED_FAST : DRIBBLE_SPEED_AI;
                faceDir = facing;
                setVelocityClamped(speed, faceDir);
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
                aiRoll = GameState.randomRange(0, 10);
                GameState.recordStat(board.side, 11);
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
        } else if (dribbler != null) {
            opponent = dribbler;
        }
        if (opponent != null && opponent.board.side != board.side) {
            int sector = -1;
            if (targetUnit != null) {
                sector = angleSector(worldX - targetUnit.worldX, worldY - targetUnit.worldY);
            } else if (dribbler != null) {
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
                setVelocityDir(targetUnit.carrySpeed, targetUnit.faceDir);
                targetUnit.prevDirection = targetUnit.faceDir;
                targetUnit.velX = offsetX;
                targetUnit.velY = offsetY;
                targetUnit.setAction(SWAP_TRANSITIONING);
            }
            if (!GameState.isReplaying()) {
                captureCount++;
            }
            setAction(ACT_CATCH);
            state = 6;
            GameState.recordEvent(46);
            if (steal == 0) {
                if (targetUnit == null) {
                    setVelocityDir(10240, faceDir);
                } else {
                    setVelocityDir(5120, faceDir);
                }
                lastActor = this;
                // The allowed distance depends on the sector. Sectors 1 to 3 allow 17 << 8 = 4352,
                // sectors 0 and 4 allow 3840, and sectors 5 to 7 allow 3584. Sector -1 allows only
                // distance 0.
                if (targetUnit != null && distance
                        <= (sector > 0 && sector <= 3 ? 17 : sector != 0 && sector != 4 ? sector != 5 && sector != 7 ? sector == 6 ? 14 : 0 : 14 : 15) << 8) {
                    Ball.spawnEffect(5, Ball.ball.worldX + offsetX + velX * 6, Ball.ball.worldY + offsetY + velY * 6, 0, -1, -1);
                    int fall;
                    if (GameState.randomRange(0, 9) < 4) {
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
                    int finalPower = targetUnit.board.controlType == 1 && targetUnit.halfSize << 1 > totalPower ? targetUnit.halfSize : totalPower;
                    targetUnit.startAction(finalPower);
                    // before the rolls: a foul's restart (advanceMove) takes the target's ball
                    targetUnit.stopMotion();
                    int chance;
                    // Outside the area the roll spans 0 to 109, so every threshold below is harder
                    // to meet.
                    if (board.isInArea(worldX, worldY)) {
                        chance = GameState.randomRange(0, 99);
                    } else {
                        chance = GameState.randomRange(0, 109);
                    }
                    int followRoll = GameState.randomRange(0, 99);
                    // A nearby keeper gets advanceMove(2) before the facing rolls, so it can
                    // advance twice in one call.
                    if (targetUnit.slot == 0 && nearKeeper != 0) {
                        advanceMove(2);
                    }
                    int delta = turnDelta(faceDir, targetUnit.faceDir);
                    if (GLLib.abs(delta) >= 3) {
                        if (chance < 15) {
                            if (fall != 0 && GameState.randomRange(0, 99) < 40) {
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
                            if (fall != 0 && GameState.randomRange(0, 99) < 40) {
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
                            if (fall != 0 && GameState.randomRange(0, 99) < 40) {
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
                        if (fall != 0 && GameState.randomRange(0, 99) < 40) {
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
        if (targetUnit.slot == 0 && (targetUnit.slot != 0 || GameState.randomRange(0, 10) >= 3)) {
            Level.selectedUnit = null;
        } else {
            // The final id is side << 8 plus slot. For side 1, slot 4, that is 260.
            GameState.selectedId = (Level.selectedUnit = targetUnit).slot;
            GameState.selectedId = 0;
            // Packs team side (high byte) and slot into one id
            GameState.selectedId = (GameState.selectedId = Level.selectedUnit.board.side << 8) + Level.selectedUnit.slot;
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
            if (GameState.gameMode != 2 && GameState.gameMode != 6 && GameState.gameMode != 9 && Level.matchPhase == 0) {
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
                    // When lastOwner is on side 0, first and second are exchanged. On side 1 they
                    // are left as they are.
                    if (lastOwner != null) {
                        Unit swap;
                        if (lastOwner.board.side == 0) {
                            swap = second;
                        } else {
                            swap = first;
                        }
                        if (lastOwner.board.side == 0) {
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
                    if (targetUnit.opponentBoard.controlType == 1) {
                        int index = 1;
                        while (true) {
                            // This scans players 1 to 10, skipping index 0, and takes the first
                            // one with benchState 0 and role 7. Those entries must not be null.
                            if (index >= 11) {
                                second = null;
                                break;
                            }
                            second = targetUnit.opponentBoard.units[index];
                            if (second.benchState == 0 && second.role == 7) {
                                break;
                            }
                            index++;
                        }
                    } else if (leader.slot != 0) {
                        second = leader;
                    } else {
                        second = null;
                    }
                    if (second == null) {
                        second = findNearestUnit(1 - first.board.side, false);
                    }
                }
                if (second != null && first != null && second.slot != 0 && first.slot != 0) {
                    if (first.board.controlType == 0) {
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
                    // apply only when a holder exists and its animAction is not 1.
                    if (first.state == 0) {
                        firstScore = 0;
                        secondScore = 1;
                    } else if (second.state == 0) {
                        firstScore = 1;
                    } else if (second.distance < first.distance && second.rating > first.rating && targetUnit != null && targetUnit.animAction != 1) {
                        firstScore = 0;
                        secondScore = 1;
                    } else if (second.distance > first.distance && second.rating < first.rating && targetUnit != null && targetUnit.animAction != 1) {
                        firstScore = 1;
                    } else {
                        // levelBonus is indexed by skillLevel, so skillLevel must be 0 to 5. Every
                        // entry is 0, so the bonus currently adds nothing.
                        int secondBonus = second.distance < first.distance ? levelBonus[GameState.skillLevel] : 0;
                        int firstBonus = second.distance > first.distance ? levelBonus[GameState.skillLevel] : 0;
                        secondScore = second.getFrame(11) + secondBonus;
                        firstScore = first.getFrame(11) + firstBonus;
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
                    if (GameState.skillLevel < 2 && (secondScore >= firstScore && first.board.controlType == 0 || secondScore < firstScore && second.board.controlType == 0)) {
                        int tmp = secondScore;
                        secondScore = firstScore;
                        firstScore = tmp;
                    }
                    // The step is half the scaled rating gap, rounded up, with a minimum of 1. A
                    // gap of 5 gives 3 and a gap of 0 gives 1. A smaller step means the clash
                    // timer advances more slowly, so evenly rated units clash for longer.
                    if ((swapStep = GLLib.abs(GameState.levelOf(second.rating) - GameState.levelOf(first.rating)) + 1 >> 1) == 0) {
                        swapStep = 1;
                    }
                    if (first.board.controlType == 0) {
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
            if (first.animAction == 15 || first.animAction == ACT_CATCH || first.animAction == BLOCK_FALLING || first.animAction == 14 || first.animAction == 31 || first.animAction == 13 || first.state == 9
                    || first.state == 13 || first.animAction == BLOCK_STANDING || first.animAction == SWAP_TRANSITIONING || second.animAction == SWAP_TRANSITIONING || second.state == 9 || second.state == 13
                    || second.animAction == 14 || second.animAction == 15 || second.animAction == ACT_CATCH || second.animAction == BLOCK_FALLING || second.animAction == BLOCK_STANDING || second.animAction == 31) {
                clearClashFlags();
                chaserA = null;
                secondUnit = null;
                boostEnabled = false;
                return;
            }
            int gap = GameState.approxLength(first.worldX - second.worldX, first.worldY - second.worldY);
            int range = clashRange >> 8;
            // The reach sum is shifted back by 8 as a whole. For example, clashRange 5120 gives
            // range 20, and reach 4, body 2, margin 1, bonus 0 give 17 << 8 = 4352. Which unit's
            // reach is subtracted depends on whether first is the ball holder (targetUnit or
            // dribbler).
            if (gap <= (first != targetUnit && first != dribbler ? range - reachTable[second.reachIndex] + bodyTable[first.bodyIndex] : range - reachTable[first.reachIndex] + bodyTable[second.bodyIndex]) - clashMargin + clashBonus << 8) {
                if (gap <= 2048) {
                    closeContact = true;
                }
                // The facing tests run only before the lock. Once chaseBlocked is set, range alone
                // keeps the clash going.
                if (!chaseBlocked) {
                    if (!isNear(second.faceDir, first.faceDir)) {
                        clearClashFlags();
                        // These early returns clear the flags but keep chaserA and secondUnit, so
                        // the pair is tested again on the next call.
                        return;
                    }
                    int sector = angleSector(second.worldX - first.worldX, second.worldY - first.worldY);
                    if (second.faceDir == (sector + 4 & 7)) {
                        clearClashFlags();
                        return;
                    }
                    if (first.faceDir == sector) {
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
            int chaserScore = GameState.levelOf(chaserA.getFrame(11)) >> 1;
            int opScore = GameState.levelOf(secondUnit.getFrame(11)) >> 1;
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
                        op.attachTo(cap != 0 && isNear(op.faceDir, angleSector(chaser.velX, chaser.velY)) ? chaser : op);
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


    // Keeps the two tracked units apart once they come too close to each other.
    public static void updateChase()
    {
        boolean close = false;
        if(GameState.gameMode == 2 || GameState.gameMode == 6 || GameState.gameMode == 9 || Level.eventState != 0)
            return;
        Unit unit = chaserA;
        Unit other = secondUnit;
        if(unit == null || other == null || unit == other || !chaseActive)
            return;
        // Any of these actions or states on either unit ends the chase for good until chaseActive
        // is set again.
        if(unit.animAction == 15 || unit.animAction == ACT_CATCH || unit.animAction == BLOCK_FALLING || unit.animAction == 14 || unit.animAction == 31 || unit.animAction == 13 || unit.state == 13 || other.state == 13 || other.state == 9 || other.animAction == 14 || other.animAction == 15 || other.animAction == ACT_CATCH || other.animAction == BLOCK_FALLING || other.animAction == BLOCK_STANDING || other.animAction == 31)
        {
            chaseActive = false;
            return;
        }
        boolean separating;
        // Manhattan distances: the pair counts as separating when the gap after both add their
        // velocities is larger than the gap now.
        if(GLLib.abs((unit.worldX + unit.velX) - other.worldX - other.velX) + GLLib.abs((unit.worldY + unit.velY) - other.worldY - other.velY) > GLLib.abs(other.worldX - unit.worldX) + GLLib.abs(other.worldY - unit.worldY))
            separating = true;
        else
            separating = false;
        // Separating pairs are left alone unless either one's next step passes within 2048 of the
        // other, so a fast crossing is still caught.
        if(separating && !GameState.nearSegment(other.worldX, other.worldY, unit.worldX + unit.velX, unit.worldY + unit.velY, unit.worldX, unit.worldY, 2048) && !GameState.nearSegment(unit.worldX, unit.worldY, other.worldX + other.velX, other.worldY + other.velY, other.worldX, other.worldY, 2048))
            return;
        int i = GameState.approxLength(unit.worldX - other.worldX, unit.worldY - other.worldY);
        if(i > 1536)
            return;
        // On even ticks only, the roles swap when the other unit ranks more than two steps higher,
        // so the two units take turns being pushed.
        if(!chaseBlocked && unit.priority < other.priority && other.state != 0 && GameState.levelOf(other.priority) - GameState.levelOf(unit.priority) > 2 && (GLLib.currentTime & 1) == 0)
        {
            Unit swap = other;
            other = unit;
            unit = swap;
        }
        int j = angleSector(other.worldX - unit.worldX, other.worldY - unit.worldY);
        // Within 3000 ms of lastSelectTime, or when blocked or at least 1280 apart, the other unit
        // is moved to the offset that setKickVector leaves in offsetX/offsetY instead of being
        // stepped.
        if(GameState.currentTime() - lastSelectTime <= 3000L || (chaseBlocked || i >= 1280) && other.state != 0)
        {
            setKickVector(2048, other.worldX - unit.worldX, other.worldY - unit.worldY);
            other.worldX = unit.worldX + offsetX;
            other.worldY = unit.worldY + offsetY;
            other.pendingMove = true;
            other.wasPushed = true;
            // If the unit faces straight at the other but the other sits outside its heading arc,
            // the other is shifted sideways a further two sectors round.
            if(!unit.inHeadingArc(other.worldX, other.worldY) && isNear(unit.faceDir, j) && unit.faceDir == j)
            {
                setVelocityDir(204, j + 2 & 7);
                other.worldX = other.worldX + offsetX;
                other.worldY = other.worldY + offsetY;
            }
            // If the other is still closer than 1408 after the sidestep, it is put back on the
            // plain offset from the unit.
            if(GameState.approxLength(other.worldX - unit.worldX, other.worldY - unit.worldY) < 1408)
            {
                setKickVector(2048, other.worldX - unit.worldX, other.worldY - unit.worldY);
                other.worldX = unit.worldX + offsetX;
                other.worldY = unit.worldY + offsetY;
                close = true;
            }
            if(close && (!other.isLeader || other.state != 1 || other.moveMode != 7))
            {
                other.pendingMove = true;
                other.wasPushed = true;
                // Remembers the old facing so a turn forced by the push can be undone.
                if(other.faceDir != other.facing)
                    other.prevDirection = other.facing;
            }
            return;
        }
        // Neither unit is pushed here: only the one not in state 0 is updated, and the leader is
        // skipped while markDelay is positive.
        if(unit.state == 0)
        {
            if(other != leader || markDelay <= 0)
                other.updateAi();
            return;
        }
        if(unit != leader || markDelay <= 0)
            unit.updateAi();
    }

    private void updateMovement()
    {
        // Horizontal motion stops before the unit would reach ±0x21000.
        if(worldX + velX >= 0x21000 || worldX + velX <= -0x21000)
            velX = 0;
        updated = true;
        if(animAction >= 100 && animAction <= 106 || animAction >= 113 && animAction <= 116 || animAction >= 122 && animAction <= 123)
        {
handled:
            {
                if(targetUnit == null && phase >= -1)
                {
                    boolean contact;
checked:
                    {
                        if(GameState.gameMode == 6)
                        {
                            contact = false;
                            break checked;
                        }
                        // Line actions on a low ball (below 0x6400), with the lock line off the
                        // field edge, first check whether the ball crossed that line this frame
                        // within 1280 sideways of the unit.
                        if((animAction == 102 || animAction == 115 || animAction == 116 || animAction == 123 || animAction == 122) && Ball.ball.worldZ < 0x6400 && GLLib.abs(lockX) != GameState.fieldLeft << 8)
                            if(faceDir != 0 && faceDir != 4)
                            {
                                // Facing sideways: the ball went from inside |lockX| to outside
                                // it.
                                if(GLLib.abs(Ball.ball.worldX) > GLLib.abs(lockX) && GLLib.abs(Ball.ball.prevX) <= GLLib.abs(lockX) && GLLib.abs(worldY - Ball.ball.worldY) < 1280)
                                {
                                    contact = true;
                                    break checked;
                                }
                            } else
                            if(GLLib.abs(Ball.ball.worldY) < GLLib.abs(lockY) && GLLib.abs(Ball.ball.prevY) >= GLLib.abs(lockY) && GLLib.abs(worldX - Ball.ball.worldX) < 1280)
                            {
                                contact = true;
                                break checked;
                            }
                        // Reach of the current action: sideways span and height band
                        int spanMin;
                        int spanMax;
                        int zHigh;
                        int zLow;
                        if(animAction == 102)
                        {
                            spanMin = -2816;
                            spanMax = 2816;
                            zHigh = 0xf00;
                            zLow = 0;
                        } else
                        if(animAction == 115 || animAction == 122)
                        {
                            spanMin = -2816;
                            spanMax = 2816;
                            zHigh = 0x4100;
                            zLow = 0xf00;
                        } else
                        if(animAction == 116 || animAction == 123)
                        {
                            spanMin = -2816;
                            spanMax = 2816;
                            zHigh = 0x5000;
                            zLow = 0x4100;
                        } else
                        if(animAction == 100 || animAction == 101)
                        {
                            spanMin = -4480;
                            spanMax = 4480;
                            zHigh = 0x4600;
                            zLow = 0xf00;
                        } else
                        if(animAction == 103 || animAction == 104)
                        {
                            spanMin = -8320;
                            spanMax = 8320;
                            zHigh = 0xf00;
                            zLow = 0;
                        } else
                        if(animAction == 105 || animAction == 106)
                        {
                            spanMin = -8064;
                            spanMax = 8064;
                            zHigh = 0x4100;
                            zLow = 0xf00;
                        } else
                        if(animAction == 114 || animAction == 113)
                        {
                            spanMin = -8064;
                            spanMax = 8064;
                            zHigh = 0x5000;
                            zLow = 0x4100;
                        } else
                        {
                            spanMin = -3840;
                            spanMax = 3840;
                            zHigh = 0xf00;
                            zLow = 0;
                        }
                        int margin;
                        // Flag 0x80 fixes the margin at 256; otherwise the unit's own clearance is
                        // used.
                        if((flags & 0x80) != 0)
                            margin = 256;
                        else
                            margin = clearance;
                        // Actions 102, 115, 116, 122 and 123 keep their fixed reach; the margin
                        // only widens the others.
                        if(animAction != 115 && animAction != 116 && animAction != 102 && animAction != 122 && animAction != 123)
                        {
                            spanMin -= margin;
                            spanMax += margin;
                        }
                        if(margin > 0 && animAction != 115 && animAction != 116 && animAction != 102 && animAction != 122 && animAction != 123)
                        {
                            zLow -= margin;
                            zHigh += margin;
                        }
                        if(zLow < 0)
                            zLow = 0;
                        // This widening applies to every action, the fixed-reach ones too.
                        if(board.controlType == 1 && GameState.difficulty > 1)
                        {
                            spanMin -= 256;
                            spanMax += 256;
                        }
                        // Example: action 103 with no margin on low difficulty reaches -4160 to
                        // 4160 instead of -8320 to 8320.
                        if(GameState.difficulty < 2 && animAction != 115 && animAction != 116 && animAction != 102 && animAction != 122 && animAction != 123)
                        {
                            spanMin >>= 1;
                            spanMax >>= 1;
                        }
                        // A missing ally counts as distance 0, so with no ally the reach is always
                        // halved for these actions.
                        if((lastOwner != null ? GameState.approxLength(worldX - lastOwner.worldX, worldY - lastOwner.worldY) : 0) < 0x8200 && animAction != 115 && animAction != 116 && animAction != 102 && animAction != 122 && animAction != 123)
                        {
                            zLow >>= 1;
                            zHigh >>= 1;
                            spanMax >>= 1;
                            spanMin >>= 1;
                        }
                        // Facing 0 or 4 tests a line at worldY with the span along X; any other
                        // facing swaps the axes. The bounds go to Ball before the test.
                        if(faceDir == 0 || faceDir == 4)
                        {
                            Ball.cornerA = worldY;
                            Ball.left = worldX + spanMin;
                            Ball.right = worldX + spanMax;
                            Ball.bottom = worldZ + zLow;
                            Ball.top = worldZ + zHigh;
                            contact = Ball.ball.collidePlane(2, worldY, worldX + spanMin, worldX + spanMax, worldZ + zHigh, worldZ + zLow);
                        } else
                        {
                            Ball.cornerA = worldX;
                            Ball.left = worldY + spanMin;
                            Ball.right = worldY + spanMax;
                            Ball.bottom = worldZ + zLow;
                            Ball.top = worldZ + zHigh;
                            contact = Ball.ball.collidePlane(3, worldX, worldY + spanMin, worldY + spanMax, worldZ + zHigh, worldZ + zLow);
                        }
                    }
                    if(contact)
                    {
                        // A unit that would step past ±0x20600 is pinned to that line on its own
                        // side.
                        if(worldX + velX >= 0x20600 || worldX + velX <= -0x20600)
                            if(worldX > 0)
                                worldX = 0x20600;
                            else
                                worldX = -0x20600;
                        int speed = GameState.approxLength(Ball.ball.velX, Ball.ball.velY);
                        // Always true on this path, since only keeper actions reach the contact
                        // test.
                        boolean keeperAction = animAction >= 100 && animAction <= 106 || animAction >= 113 && animAction <= 116 || animAction >= 122 && animAction <= 123;
                        boolean nearSide = false;
                        // Near and far halves come from the ball's screen X against half of
                        // rangeHigh or rangeLow, swapped when the board is mirrored.
                        if(Ball.ball.screenX >> 8 > GameState.rangeHigh >> 1 && board.attacksRight || Ball.ball.screenX >> 8 < GameState.rangeLow >> 1 && !board.attacksRight)
                            nearSide = true;
                        boolean farSide = false;
                        if(Ball.ball.screenX >> 8 > GameState.rangeHigh >> 1 && !board.attacksRight || Ball.ball.screenX >> 8 < GameState.rangeLow >> 1 && board.attacksRight)
                            farSide = true;
                        boolean wrongSide = false;
                        // A dive toward the half opposite to where the ball is counts as the wrong
                        // side and never holds a fast ball.
                        if(farSide && (animAction == 101 || animAction == 104 || animAction == 106 || animAction == 113) || nearSide && (animAction == 100 || animAction == 103 || animAction == 105 || animAction == 114))
                            wrongSide = true;
                        // Decide whether the ball is held or only deflected
                        int catches = 1;
                        if(opposingUnit != null && opposingUnit.board.side == board.side || !keeperAction && !chooseAction())
                            catches = 1;
                        else
                        if(speed - aimSpread > 0)
                        {
                            if(wrongSide)
                            {
                                catches = 0;
                            } else
                            {
                                // Example: speed 1600 above aimSpread gives excess 3, so held
                                // becomes 0 and excess is capped at 2.
                                int excess = (speed - aimSpread) / 512;
                                int held = excess > 2 ? 0 : 1;
                                if(excess > 2)
                                    excess = 2;
                                // Action 102, 115 and 116 always hold a fast ball; 122 and 123
                                // always deflect it.
                                if(animAction == 102 || animAction == 115 || animAction == 116)
                                    catches = 1;
                                else
                                if(animAction == 122 || animAction == 123)
                                    catches = 0;
                                else
                                if(GameState.randomRange(0, GameState.hasBonus == 0 ? 4 : 3) < 2 + excess)
                                    catches = 0;
                                else
                                    catches = held;
                            }
                        } else
                        {
                            catches = 1;
                        }
                        // Records the ball speed whether it is held or deflected.
                        lastDistance = speed;
                        if(catches != 0)
                        {
                            if(GameState.gameMode != 2 && GameState.gameMode != 6)
                                if(board == Level.teamOne)
                                    GameState.playSound(48);
                                else
                                    GameState.playSound(49);
                            Ball.ball.worldX = worldX;
                            Ball.ball.worldY = worldY;
                            // Actions 100 and 101 lift the held ball to 0x2800; 105 and 106 leave
                            // its height unchanged.
                            if(animAction == 100 || animAction == 101)
                                Ball.ball.worldZ = 0x2800;
                            else
                            if(animAction != 105 && animAction != 106)
                                Ball.ball.worldZ = worldZ;
                            Ball.ball.velX = velX;
                            Ball.ball.velY = velY;
                            Ball.ball.velZ = 0;
                            resetTurn();
                            GameState.kickPending = false;
                            // The counter is not advanced during a replay.
                            if(!GameState.isReplaying())
                                bruise++;
                            if(Level.matchType == 8 && Level.activeUnit != null && Level.activeUnit.board.side == 1)
                                GameState.saveCount++;
                        } else
                        {
                            if(GameState.gameMode != 2 && GameState.gameMode != 6)
                                if(board == Level.teamOne)
                                    GameState.playSound(48);
                                else
                                    GameState.playSound(49);
                            GameState.playSound(45);
                            Ball.aimFromUnit(this);
                            resetTurn();
                            deselect();
                            if(!GameState.isReplaying())
                                bruise++;
                            if(Level.matchType == 8 && Level.activeUnit != null && Level.activeUnit.board.side == 1)
                                GameState.saveCount++;
                        }
                        break handled;
                    }
                }
                // After beginPursuit sets phase to -2, contact is skipped and early dive frames
                // choose a move instead.
                if(phase < -1 && (animAction == 103 || animAction == 104) && animTicks < 4)
                    decideMove();
            }
            frameCounter++;
        }
        if(hasBall)
        {
            Ball.placeBall(Ball.ball.worldX, Ball.ball.worldY);
            Ball.redraw = true;
        }
        // Dives halt at these animation steps.
        if((animAction == 103 || animAction == 104) && animTicks == 6 || (animAction == 101 || animAction == 100) && animTicks == 8 || (animAction == 113 || animAction == 114) && animTicks == 8)
        {
            StringBuffer log = new StringBuffer(" GK        distace ");
            int range = GameState.approxLength(velX, velY) * 100 / 14 >> 8;
            log.append(range);
            velY = 0;
            velX = 0;
        }
        // Everything below runs only once the current action has finished.
        if(!finished)
            return;
        if(animAction == 100 || animAction == 101 || animAction == 105 || animAction == 106 || animAction >= 102 && animAction <= 104 || animAction == 114 || animAction == 113)
        {
            velX = 0;
            velY = 0;
            if(animAction == 103)
                setBaseFacing(((faceDir - 1 & 7) / 2 << 1) + 3 & 7);
            else
            if(animAction == 104)
            {
                // Action 104 turns toward the ally, so lastOwner must be set here.
                faceDir = angleSector(lastOwner.worldX - worldX, lastOwner.worldY - worldY);
                if(faceDir == 6 && board.attacksRight)
                    faceDir++;
                // Example: faceDir 7 gives ((6)/2 << 1) + 7 = 13, masked to 5.
                setBaseFacing(((faceDir - 1 & 7) / 2 << 1) + 7 & 7);
            } else
            if(animAction == 100 || animAction == 105 || animAction == 114)
                setBaseFacing(worldX <= 0 ? 2 : 0);
            else
            if(animAction == 101 || animAction == 106 || animAction == 113)
                setBaseFacing(worldX <= 0 ? 0 : 2);
            // Action 102 is pinned inside ±0x20600 and then continues as action 107.
            if(animAction == 102)
            {
                if(worldX + velX >= 0x20600 || worldX + velX <= -0x20600)
                    if(worldX > 0)
                        worldX = 0x20600;
                    else
                        worldX = -0x20600;
                setAction(107);
            } else
            if(hasBall)
                startEscape();
            else
                resetAction();
        } else
        if(animAction == 115 || animAction == 116)
        {
            setBaseFacing(worldX <= 0 ? 2 : 0);
            if(hasBall)
                startEscape();
            else
                startAction(halfSize >> 3);
        } else
        if(animAction == 122 || animAction == 123)
        {
            if(hasBall)
                startEscape();
            else
            if(animAction == 122)
                startAction(halfSize >> 3);
            else
                resetAction();
        } else
        if(animAction == 107)
        {
            if(hasBall)
                startEscape();
            else
                resetAction();
        } else
        {
            // Any non-keeper action restarts with half of halfSize.
            startAction(halfSize >> 1);
        }
    }

    private boolean canSeekTarget()
    {
        // Only slot 0 qualifies, with no pass target, inside its zone, under 4608 from the ball,
        // turned less than 3 sectors and with the ball below 3072.
        if(slot == 0 && moveStep >= 3 && Level.eventState == 0 && targetUnit == null && (opposingUnit == null || opposingUnit.board.side != board.side) && board.isInArea(worldX, worldY) && distance < 4608 && GLLib.abs(turnDelta(facing, faceDir)) < 3 && Ball.ball.worldZ < 3072)
            return true;
        else
            return false;
    }

    private void beginPursuit()
    {
        flagCleared = true;
        faceDir = facing;
        prevDirection = faceDir;
        shoot(true);
        // Phase -2 blocks the contact test in updateMovement until phase is raised again.
        phase = -2;
    }

    /**
     * Puts the ball on the unit at height 0x4100 and turns it toward the far end for the mirrored
     * side.
     */
    private void startEscape()
    {
        velX = 0;
        velY = 0;
        Ball.placeBall(worldX, worldY);
        Ball.ball.worldZ = 0x4100;
        state = 8;
        actionState = state;
        faceDir = !board.attacksRight ? 2 : 6;
        prevDirection = faceDir;
        Ball.redraw = true;
        setAction(108);
    }

    /**
     * Closer than 0x19000, a draw above 5 picks state 2 and action 124 with the ball just off the
     * ground; otherwise state 3 and action 110. Farther away always uses action 109.
     */
    private void moveToGoal()
    {
        faceDir = !board.attacksRight ? 2 : 6;
        prevDirection = faceDir;
        int i = GameState.approxLength(targetX - worldX, targetY - worldY);
        int j = GameState.randomRange(1, 10);
        if(j > 5 && i < 0x19000)
        {
            state = 2;
            actionState = state;
            Ball.ball.worldZ = 1;
        } else
        {
            state = 3;
            actionState = state;
        }
        if(i < 0x19000)
            setAction(j <= 5 ? 110 : 124);
        else
            setAction(109);
    }

    /**
     * True while slot 0 is carrying out one of the moveToGoal actions and no pass target is set.
     */
    public static boolean hasIdleTarget()
    {
        return targetUnit == null && lastOwner != null && lastOwner.slot == 0 && (lastOwner.animAction == 109 || lastOwner.animAction == 110 || lastOwner.animAction == 124) && moveStep == 0;
    }

    // Picks a teammate in the pressed direction, preferring close ones.
    private boolean findNearestTarget()
    {
        int candidates[] = {
            -1, -1, -1, -1
        }, candidateDist[] = {
            0, 0, 0, 0
        }, best = -1, bestDist = -1;
        int dir = GameState.keyToDirection(GameState.pendingKey);
        // Index 0 is scanned last, so it is only picked when nothing closer was found first and
        // actionStep is below 5.
        for(int index = 10; index >= 0; index--)
        {
            if(index == slot || board.units[index].damageTaken != 0)
                continue;
            int sector = angleSector(board.units[index].worldX - worldX, board.units[index].worldY - worldY);
            int dist = GameState.approxLength(worldX - board.units[index].worldX, worldY - board.units[index].worldY);
            int rank = -1;
            if(sector == dir)
                rank = dist <= 38400 ? 0 : 2;
            else
            if(sector == (dir + 1) % 8 || sector == (dir + 7) % 8)
                rank = dist <= 38400 ? 1 : 3;
            if(rank != -1)
                if(index == 0)
                {
                    if(actionStep >= 5 || best != -1)
                        continue;
                    bestDist = dist;
                    best = index;
                } else
                if(dist <= 5120)
                {
                    if(best == -1 || dist < bestDist)
                    {
                        bestDist = dist;
                        best = index;
                    }
                } else
                if(candidateDist[rank] == 0 || dist < candidateDist[rank])
                {
                    candidates[rank] = index;
                    candidateDist[rank] = dist;
                }
        }

        if(candidates[0] != -1)
            best = candidates[0];
        else
        if(candidates[1] != -1)
            best = candidates[1];
        else
        if(candidates[2] != -1)
            best = candidates[2];
        else
        if(candidates[3] != -1)
            best = candidates[3];
        if(best != -1)
        {
            Level.passTarget = board.units[best];
            Level.passX = Level.passTarget.worldX;
            Level.passY = Level.passTarget.worldY;
            fallbackIndex = best;
            return true;
        } else
        {
            // No target: index 12 is stored with this unit's slot as the side.
            fallbackIndex = 12;
            fallbackSide = slot;
            return false;
        }
    }

        private int aimSpread;
        public boolean wasPushed;
    private int moveMode;
        private boolean pendingMove;
        private static boolean chaseActive;
    public static int moveStep;
        private static int markDelay;
    public static Unit selectedUnit;
    public static Unit opposingUnit;
        public static int lastDistance;
    public static int actionStep;
    public static int fallbackSide;
    public static int fallbackIndex;
    public static int lockX;
        public static int lockY;
        private static int frameCounter;
        private static int phase;
        private static long lastSelectTime;
        public static Unit leader;
        private int clearance;
        private int priority;
    public Level board;
    private int bruise;
    protected int targetX;
    protected int targetY;
    public boolean marked;
    public boolean hasBall;
    public boolean isLeader;


    private static int dwellCounter;
    private static boolean canAttack;


    public static  int keyCommand;

    private static  int turnBackTicks;
    public static boolean engaged = false;
    public static int maxCharge;
    public static boolean blocked2;
    private static boolean hitFlag;
    private static int pauseLimit;
    private static long[] timestamps = new long[2];
    private static int[] lastDirs = {-1, -1};
    private static int[] lastDirections = {-1, -1};
    // getBonus gives bonusValue or 0, and processInput tells three outcomes apart: dirB, 0 and
    // bonusValue
    private static int bonusValue = 1;
    private static int dirB = 2;
    public int pendingAction = -1;
    public int lastAim = -1;
    private int targetAimAngle = -1;
    /**
     * slotIndex stays -1 until it is assigned, and lastDirections is indexed by it, so it must be
     * set before a turn or move stores a direction.
     */
    public int slotIndex = -1;
    public int holdTicks = 0;
    public int speed;
    public int normalRange;
    public int moveSpeed;
    public int stepDelta;
    public Level opponentBoard;
    public boolean acted;
    private int bodyOffsetB;
    private int aimAngle;
    public int action;
    private boolean dragTurn;
    private boolean flagS;
    public boolean blockedAlt;
    public boolean active;
    private int chasePhase;
    public boolean fast;
    private  boolean pendingRevive;
    public int offsetX2;
    public int offsetY2;

    /**
     * One input tick: merges the pressed and queued direction and records it per slot. It then
     * drives the phase machine for an active unit, or the action keys otherwise. Only input
     * reading happens unless Level.pauseState is 0.
     */
    private void processInput()
    {
        boolean flag = false;
        int dirReleased = 0;
        if(GameState.releasedDirection() != -1)
        {
            dirReleased = 1;
        }
        int pressedDir = GameState.pressedDirection();
        // A fresh press wins over the queued direction.
        if(GameState.queuedDirection != -1 && pressedDir == -1)
        {
            pressedDir = GameState.queuedDirection;
        }
        // The queued direction is consumed on every call, before the pause check, so a direction
        // queued while paused is dropped rather than replayed.
        GameState.queuedDirection = -1;
        if(Level.pauseState == 0)
        {
            if(dirReleased != 0)
            {
                timestamps[slotIndex] = 0L;
            }
            {
                if(pressedDir != -1)
                {
                    int turnToPress = turnDelta(faceDir, pressedDir);
                    if(state == 1 && GameState.dragSteering && (turnToPress == 2 || turnToPress == -2))
                    {
                        // Under drag steering, a two-step turn is cut to one step toward the
                        // request. For example, facing 0 with a delta of -2 gives 0 - 1 + 8 = 7,
                        // masked to 7.
                        pressedDir = faceDir + (turnToPress >> 1) + 8 & 7;
                    } else
                    if(state == 1 && !GameState.dragSteering && hasBall && (turnToPress >= 2 || turnToPress <= -2))
                    {
                        lastAim = pressedDir;
                        prevDirection = pressedDir;
                        applyMove();
                        canAttack = true;
                    } else
                    if(state == 1 && !GameState.dragSteering && (turnToPress == -1 || turnToPress == 1))
                    {
                        // keep the current facing when the drag still points inside its sector
                        int dragSlope = 1500;
                        // dragSlope is |dragY| / |dragX| scaled by 256. A zero dragX uses 1500 to avoid
                        // dividing by zero; that value passes the steep checks for facings 0 and 4
                        // and fails every other sector. Example: dragX 10 and dragY -15 give 384,
                        // just enough for facing 0 to be kept.
                        if(GameState.aimX != 0)
                        {
                            dragSlope = (GLLib.abs(GameState.aimY) << 8) / GLLib.abs(GameState.aimX);
                        }
                        if(faceDir == 0 && dragSlope > 383 && GameState.aimY < 0)
                        {
                            pressedDir = faceDir;
                        } else
                        if(faceDir == 1 && dragSlope > 51 && dragSlope < 1287 && GameState.aimY < 0 && GameState.aimX > 0)
                        {
                            pressedDir = faceDir;
                        } else
                        if(faceDir == 2 && dragSlope < 171 && GameState.aimX > 0)
                        {
                            pressedDir = faceDir;
                        } else
                        if(faceDir == 3 && dragSlope > 51 && dragSlope < 1287 && GameState.aimY > 0 && GameState.aimX > 0)
                        {
                            pressedDir = faceDir;
                        } else
                        if(faceDir == 4 && dragSlope > 383 && GameState.aimY > 0)
                        {
                            pressedDir = faceDir;
                        } else
                        if(faceDir == 5 && dragSlope > 51 && dragSlope < 1287 && GameState.aimY > 0 && GameState.aimX < 0)
                        {
                            pressedDir = faceDir;
                        } else
                        if(faceDir == 6 && dragSlope < 171 && GameState.aimX < 0)
                        {
                            pressedDir = faceDir;
                        } else
                        if(faceDir == 7 && dragSlope > 51 && dragSlope < 1287 && GameState.aimY < 0 && GameState.aimX < 0)
                        {
                            pressedDir = faceDir;
                        }
                    }
                    // This test uses the turn delta computed before pressedDir may have been adjusted
                    // above. A selected, running unit asked to turn more than two steps forgets
                    // the remembered direction for its slot.
                    if(!hasBall || state != 1 || GLLib.abs(turnToPress) <= 2)
                    {
                        timestamps[slotIndex] = GLLib.currentTime;
                        lastDirs[slotIndex] = pressedDir;
                    } else
                    {
                        timestamps[slotIndex] = 0L;
                        lastDirs[slotIndex] = -1;
                    }
                } else
                {
                    pressedDir = -1;
                    keyScan:
                    {
                        if(lastDirs[slotIndex] == -1 || this == dribbler)
                        {
                            // Index keyIndex stands for direction keyIndex + 1, wrapped, so the last entry
                            // maps to direction 0. A held key ends the scan at once and switches
                            // to keyCommand 4 with no direction.
                            int dirKeys[] = {
                                8, 9, 12, 15, 14, 13, 10, 7
                            };
                            for(int keyIndex = 0; keyIndex <= 7; keyIndex++)
                            {
                                if(GameState.isKeyHeld(dirKeys[keyIndex]))
                                {
                                    pressedDir = -1;
                                    keyCommand = 4;
                                    actionStep = 0;
                                    break keyScan;
                                }
                                if(GameState.isKeyPressed(dirKeys[keyIndex]))
                                {
                                    pressedDir = keyIndex + 1 & 7;
                                    break keyScan;
                                }
                            }

                        }
                    }
                }
            }
            if(pressedDir != -1)
            {
                // holdTicks 1, set by drag steering below, keeps fast on.
                if(holdTicks == 0 || holdTicks == 2)
                {
                    fast = false;
                }
                if(GameState.dragSteering && (GameState.gameMode != 6 || Level.tutorialStep >= 4))
                {
                    // The aim target is the sector of the vector from the unit to the world
                    // origin.
                    int originSector = angleSector(0 - worldX, 0 - worldY);
                    if(this == dribbler && pressedDir != faceDir)
                    {
                        dragTurn = true;
                    }
                    if(active)
                    {
                        canAttack = true;
                    }
                    holdTicks = 1;
                    fast = true;
                    // aimAngle counts half-steps (twice the facing). If it is more than one
                    // half-step from the facing, it snaps back before the new target is set.
                    if(GLLib.abs(aimAngle - faceDir * 2) > 1)
                    {
                        aimAngle = faceDir << 1;
                    }
                    targetAimAngle = originSector << 1;
                }
            }
            // pendingAction 0 waits for any direction or key event.
            if(pendingAction == 0 && (pressedDir != -1 || GLLib.pressedKeyCode() != -1 || GLLib.releasedKeyCode() != -1))
            {
                updatePendingAction();
            }
            if(active)
            {
                if((pressedDir != -1) && (action != 4) && (action != 2))
                {
                    setSlot(pressedDir);
                }
                // Phase machine: 1 plans a target and moves on to 2 or 4; 2 waits for an action or
                // follows; 3 waits for the turn or move to end; 4 chases and is never left here.
                if(GameState.gameMode != 6 || Level.tutorialStep < 33)
                {
                    switch(chasePhase)
                    {
                        case 1:
                            if(!board.interceptActive)
                            {
                                int chaseX = Ball.ball.aimX;
                                int chaseY = Ball.ball.aimY;
                                if(Ball.ballMode == 1 || Ball.ballMode == 10)
                                {
                                    if(board.ballControl == 1)
                                    {
                                        board.planIntercept(1);
                                        chaseX = board.interceptX;
                                        chaseY = board.interceptY;
                                    }
                                }
                                // find the first path step that passes the destination point
                                int segStartX = Ball.trailX[0];
                                int segStartY = Ball.trailY[0];
                                int trailStep;
                                int segEndX;
                                int segEndY;
                                for(trailStep = 1; trailStep < 200; trailStep++)
                                {
                                    segEndX = Ball.trailX[trailStep];
                                    segEndY = Ball.trailY[trailStep];
                                    if(segEndX == segStartX && segEndY == segStartY && segEndX == segStartX || GameState.isBetween(chaseX, chaseY, segEndX, segEndY, segStartX, segStartY))
                                    {
                                        break;
                                    }
                                    segStartY = segEndY;
                                    segStartX = segEndX;
                                }

                                // True when this unit needs more steps than the path takes to
                                // reach the destination; the unit is then sent at full pace.
                                boolean tooSlow = stepsToReach(speed, worldX, worldY, Ball.ball.aimX, Ball.ball.aimY) > trailStep;
                                // When ballControl is -1, attackPhase is 0, no blocking flag is
                                // set and there is neither targetUnit nor dribbler, the target
                                // is moved 16384 against the attack direction.
                                if(board.ballControl == -1 && board.attackPhase == 0 && !blocked2 && !activeFlag && !blockedAlt && targetUnit == null)
                                {
                                    if(dribbler == null)
                                    {
                                        if(board.attacksRight)
                                        {
                                            chaseX -= 16384;
                                        } else
                                        {
                                            chaseX += 16384;
                                        }
                                    }
                                }
                                if(Ball.followBall)
                                {
                                    if(Ball.ballMode != 0)
                                    {
                                        chaseX = Ball.ball.aimX;
                                        chaseY = Ball.ball.aimY;
                                        flag = true;
                                    } else
                                    {
                                        chaseX = Ball.ball.worldX;
                                        chaseY = Ball.ball.worldY;
                                        flag = true;
                                    }
                                } else
                                if(tooSlow || fast)
                                {
                                    flag = true;
                                }
                                moveToward(chaseX, chaseY, flag);
                                if(isCommandCode(animAction) && !(this == lastOwner) && (board.ballControl == 1 || board.attackPhase == 1) && (state == 0 || state == 1))
                                {
                                    faceDir = prevDirection;
                                    turnDone = true;
                                }
                                chasePhase = 2;
                            } else
                            {
                                // Arrival time is the steps at speed plus the intercept delay. If
                                // that is later than interceptTime, it is recomputed at
                                // normalRange and the move is flagged as hurried.
                                int arrivalStep = stepsToReach(speed, worldX, worldY, board.interceptX, board.interceptY) + board.interceptDelay;
                                boolean hurriedMove = false;
                                if(arrivalStep > board.interceptTime)
                                {
                                    arrivalStep = stepsToReach(normalRange, worldX, worldY, board.interceptX, board.interceptY) + board.interceptDelay;
                                    hurriedMove = true;
                                }
                                // On early arrival, interceptTime shrinks by one time step and
                                // chasePhase stays 1, so the check repeats on the next call.
                                if(arrivalStep < board.interceptTime)
                                {
                                    board.interceptTime -= Ball.timeStep;
                                    break;
                                } else
                                if(arrivalStep == board.interceptTime)
                                {
                                    moveToward(board.interceptX, board.interceptY, hurriedMove);
                                } else
                                {
                                    // When too late, aim at the ball's destination clamped to
                                    // these limits and drop the intercept, so chasePhase becomes 2
                                    // below.
                                    moveToward(GameState.clamp(Ball.ball.aimX, -135168, 135168), GameState.clamp(Ball.ball.aimY, -86272, 86272), true);
                                    board.interceptActive = false;
                                    board.interceptState = 0;
                                }
                                // interceptTime returns to -1 once a move has been chosen.
                                board.interceptTime = -1;
                                if(board.interceptActive)
                                {
                                    chasePhase = 4;
                                } else
                                {
                                    chasePhase = 2;
                                }
                            }
                            break;

                        case 2:
                            if(acted)
                            {
                                if(faceDir != facing && prevDirection != facing && !canReachLine(worldX, worldY, 9) && !chooseAction())
                                {
                                    setDirection(-1);
                                }
                                chasePhase = 3;
                                break;
                            }
                            // While any of these flags is set, the unit stays in phase 2 and only
                            // tracks the ball when following it.
                            if(activeFlag || blockedAlt || blocked2)
                            {
                                if(Ball.followBall)
                                {
                                    moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                }
                                break;
                            }
                            if(Ball.followBall)
                            {
                                if(state == 0 && actionState == 0)
                                {
                                    moveToward(targetX, targetY, false);
                                } else
                                if(dribbler != null && this != dribbler)
                                {
                                    board.computeSupportPoint(slot, dribbler.slot);
                                    moveToward(Level.supportX, Level.supportY, true);
                                } else
                                {
                                    followPath();
                                }
                            } else
                            {
                                followPath();
                            }
                            break;

                        case 3:
                            if(turnDone | acted)
                                chasePhase = 4;
                            break;

                        case 4:
                            if(Ball.followBall)
                            {
                                if(dribbler != null && this != dribbler)
                                {
                                    board.computeSupportPoint(slot, dribbler.slot);
                                    moveToward(Level.supportX, Level.supportY, true);
                                } else
                                {
                                    moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                }
                            } else
                            if(isLeader)
                            {
                                if(Ball.ballMode == 6)
                                {
                                    if(board.ballControl == -1 && board.attackPhase == 0)
                                    {
                                        moveToward(Ball.ball.worldX, Ball.ball.worldY, false);
                                    } else
                                    {
                                        moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                    }
                                } else
                                if(Ball.ballMode == 0)
                                {
                                    // A resting ball more than one speed step from its destination
                                    // is approached directly unless engaged; otherwise the unit
                                    // heads to the destination.
                                    if(!engaged && GameState.vectorLength(worldX - Ball.ball.aimX, worldY - Ball.ball.aimY) > speed)
                                    {
                                        moveToward(Ball.ball.worldX, Ball.ball.worldY, false);
                                    } else
                                    {
                                        moveToward(Ball.ball.aimX, Ball.ball.aimY, false);
                                    }
                                } else
                                if((Ball.ballMode == 1 || Ball.ballMode == 10) && board.ballControl == -1 && Ball.ball.worldZ < 16640 && distance < 20480)
                                {
                                    // A ball in flight below 16640 and within 20480 is only chased
                                    // after it has been in that state for more than 5 ticks and
                                    // canReachLine(worldX, worldY, -4) holds.
                                    if((Ball.ballMode == 10 || Ball.ballMode == 1) && Ball.stateTicks > 5 && canReachLine(worldX, worldY, -4))
                                    {
                                        moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                    }
                                }
                            }
                            break;
                    }
                }
            } else
            {
                if(getBonus(pressedDir) == 0 && board.ballControl != 1 && GameState.isKeyPressed(11) && !GameState.isKeyHeld(11) && !hasBall)
                {
                    if(targetUnit != null)
                    {
                        boolean fromBehind = false;
                        if(!targetUnit.inHeadingArc(worldX, worldY) && isNear(faceDir + 4 & 7, targetUnit.faceDir))
                        {
                            fromBehind = true;
                        }
                        if(!fromBehind)
                        {
                            if(distance < 1280 && !targetUnit.inHeadingArc(worldX, worldY))
                            {
                                flag = true;
                            } else
                            if(targetUnit.state == 4)
                            {
                                flag = true;
                            }
                        } else
                        if(targetUnit.state != 14)
                        {
                            flag = true;
                        }
                    } else
                    {
                        flag = true;
                    }
                    // markMoveMode runs only with a target, flag set, and distance under 1280, or
                    // under 2560 near the own goal. Every other case chases the ball or assigns a
                    // task.
                    if(distance >= 1280 && (distance >= 2560 || !board.isNearOwnGoal(worldX, worldY)) || targetUnit == null || !flag)
                    {
                        if(targetUnit == null)
                        {
                            moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                        } else
                        if(opponentBoard.keeper.state != 8)
                        {
                            setTask(targetUnit.slot);
                        }
                    } else
                    {
                        pendingAction = -1;
                        markMoveMode();
                    }
                } else
                if(GameState.gameMode == 13 && (GameState.isKeyPressed(16) || GameState.isKeyHeld(16)) && !hasBall && this != dribbler)
                {
                    moveToward(board.toLocal(offsetX2), board.toLocal(offsetY2), false);
                } else
                if(GameState.isKeyPressed(16) && !GameState.isKeyHeld(16) && !hasBall)
                {
                    // Within clearance of a target the unit marks instead of chasing, except at
                    // tutorial step 40. Marking is cleared whenever a target exists.
                    if(distance < clearance && targetUnit != null)
                    {
                        if(Level.tutorialStep != 40)
                        {
                            markMoveMode();
                        }
                    } else
                    {
                        moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                    }
                    if(targetUnit != null)
                    {
                        board.clearMarking();
                    }
                } else
                if((state == 1 || state == 0) && GameState.isKeyPressed(6) && !GameState.isKeyHeld(6) && !hasBall)
                {
                    if(targetUnit != null)
                    {
                        pendingAction = -1;
                        onRelease();
                    } else
                    {
                        moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                    }
                } else
                if(pendingAction == 1)
                {
                    if(keyCommand == 4)
                    {
                        pendingAction = -1;
                        actionStep = 0;
                    }
                    if(pressedDir != -1 && lastOwner != this && dribbler != this && lastActor != this && getBonus(pressedDir) == bonusValue)
                    {
                        lastAim = -1;
                        action = -1;
                        if(keyCommand == 4)
                        {
                            keyCommand = 0;
                            actionStep = 0;
                        }
                        setFacing(pressedDir);
                        // and runs on the arrow, as in the branch of a direction below
                        state = 10;
                        actionUntil = GLLib.currentTime + 12L;
                    } else
                    if(getBonus(pressedDir) == dirB)
                    {
                        // With no target this reads dribbler, so one of the two must be set
                        // whenever the bonus equals dirB.
                        setFacing((targetUnit == null ? dribbler : targetUnit).faceDir);
                    } else
                    {
                        // flag is still false on this path, so the unit hurries only when
                        // activeFlag or fast is set.
                        moveToward(Ball.ball.worldX, Ball.ball.worldY, activeFlag || fast ? true : flag);
                    }
                } else
                if(pendingAction == 3)
                {
                    if(acted || distance < 1280)
                    {
                        markMoveMode();
                        pendingAction = -1;
                    }
                } else
                if(pressedDir != -1)
                {
                    if(this == dribbler)
                    {
                        if(animAction == 32)
                        {
                            visible = true;
                        }
                        setFacing(faceDir);
                        // A new direction for dribbler is not applied now. pendingAction 1 and
                        // holdTicks 2 hand it to the pendingAction == 1 branch on the next call.
                        if(pressedDir != faceDir && actionState != 4)
                        {
                            fast = false;
                            holdTicks = 2;
                            lastAim = pressedDir;
                            action = -1;
                            pendingAction = 1;
                        } else
                        if(!GameState.dragSteering)
                        {
                            holdTicks = 2;
                            lastAim = pressedDir;
                        }
                    } else
                    if(targetUnit == null && dribbler == null)
                    {
                        if(GameState.gameMode != 13)
                        {
                            if(pressedDir != -1 && (hasBall || lastOwner != this && lastActor != this))
                            {
                                lastAim = -1;
                                action = -1;
                                if(keyCommand == 4)
                                {
                                    keyCommand = 0;
                                    actionStep = 0;
                                }
                                setFacing(pressedDir);
                            } else
                            {
                                pendingAction = 1;
                                setSlot(pressedDir);
                            }
                        }
                    } else
                    if(hasBall)
                    {
                        visible = false;
                        int turnSize = GLLib.abs(turnDelta(faceDir, pressedDir));
                        if(state == 1 && turnSize > 1 && actionState != 4)
                        {
                            if(keyCommand != 3)
                            {
                                keyCommand = 0;
                            }
                            // Remembered so that releasing the direction later can finish or hold
                            // this turn.
                            lastDirections[slotIndex] = pressedDir;
                            // bodyOffsetB chooses the turn: 0 starts the first kind; 2 or more
                            // starts the second kind with a revive pending; 1 starts the second
                            // kind without.
                            if(bodyOffsetB == 0)
                            {
                                beginTurn(true);
                                pendingRevive = false;
                            } else
                            if(bodyOffsetB >= 2)
                            {
                                beginTurn(false);
                                pendingRevive = true;
                            } else
                            {
                                beginTurn(false);
                                pendingRevive = false;
                            }
                            holdTicks = 0;
                            fast = false;
                        } else
                        if(state != 13 && keyCommand != 5 && action != 4)
                        {
                            lastAim = -1;
                            if(keyCommand != 3)
                            {
                                action = -1;
                                if(keyCommand == 4)
                                {
                                    keyCommand = 0;
                                    actionStep = 0;
                                }
                            }
                            setFacing(pressedDir);
                        }
                    } else
                    {
                        boolean markable = true;
                        if(GameState.gameMode == 13)
                        {
                            lastAim = -1;
                            action = -1;
                            if(keyCommand == 4)
                            {
                                keyCommand = 0;
                                actionStep = 0;
                            }
                            setFacing(pressedDir);
                        } else
                        if(targetUnit == opponentBoard.keeper)
                        {
                            lastAim = -1;
                            action = -1;
                            if(keyCommand == 4)
                            {
                                keyCommand = 0;
                                actionStep = 0;
                            }
                            setFacing(pressedDir);
                        } else
                        {
                            if(targetUnit != null)
                            {
                                if(!targetUnit.inHeadingArc(worldX, worldY) && (faceDir + 4 & 7) == targetUnit.faceDir)
                                {
                                    markable = true;
                                }else
                                {
                                    markable = false;
                                }
                                if(!markable && distance < 1280 && isNear(faceDir + 4 & 7, targetUnit.faceDir))
                                {
                                    markable = true;
                                }
                            }
                            if(distance < 1280 && targetUnit != null && markable)
                            {
                                // markDelay is shared by every unit and delays marking by one call
                                // per count.
                                if(markDelay > 0) markDelay--; else {
                                    pendingAction = -1;
                                    markMoveMode();
                                }
                            } else
                            if(getBonus(pressedDir) == dirB)
                            {
                                setFacing((targetUnit == null ? dribbler : targetUnit).faceDir);
                            } else
                            if(getBonus(pressedDir) == 0)
                            {
                                if(targetUnit == null)
                                {
                                    moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                } else
                                if(opponentBoard.keeper.state != 8)
                                {
                                    setTask(targetUnit.slot);
                                }
                            } else
                            {
                                lastAim = -1;
                                action = -1;
                                if(keyCommand == 4)
                                {
                                    keyCommand = 0;
                                    actionStep = 0;
                                }
                                setFacing(pressedDir);
                            }
                        }
                    }
                    // the unit that the keys steer runs on while the arrow is held (state 10,
                    // for as long as actionUntil), with the ball or without it, whoever holds it
                    if(this == leader && faceDir == pressedDir)
                    {
                        state = 10;
                        actionUntil = GLLib.currentTime + 12L;
                    }
                    // Every direction handled in this branch is remembered for the slot.
                    lastDirections[slotIndex] = pressedDir;
                } else
                if(state == 1 && GameState.gameMode != 3)
                {
                    lastAim = -1;
                    flagS = false;
                    if(this == dribbler)
                    {
                        setFacing(facing);
                        fast = false;
                        holdTicks = 2;
                        if(keyCommand == 9)
                        {
                        }
                    } else
                    if(keyCommand == 0)
                    {
                        // On release after a sharp turn: without turnBackPending the turn just
                        // ends; with it, keyCommand 4 keeps the remembered direction for the next
                        // calls.
                        if(lastDirections[slotIndex] != -1 && hasBall)
                        {
                            if(!GameState.turnBackPending)
                            {
                                keyCommand = 0;
                                lastDirections[slotIndex] = -1;
                                beginTurn(false);
                                holdTicks = 0;
                                fast = false;
                            }else
                            {
                                keyCommand = 4;
                                turnBackTicks = 0;
                                setFacing(lastDirections[slotIndex]);
                                fast = false;
                                holdTicks = 2;
                            }
                        } else
                        if(hasBall && hitFlag){
                            // dwellCounter and pauseLimit are static, so this hold is counted
                            // across all units; the counter resets when the limit is reached.
                            if(dwellCounter < pauseLimit){
                                visible = false;
                                setFacing(faceDir);
                                dwellCounter++;
                            } else {
                                hitFlag = false;
                                dwellCounter = 0;
                            }
                        } else {
                            // An unresolved pendingAction 0 is promoted to 1 instead of turning.
                            if(pendingAction == 0) pendingAction = 1; else
                            if(!activeFlag && !blockedAlt)
                                beginTurn(false);
                            holdTicks = 0;
                            fast = false;
                        }
                    } else
                    if(keyCommand == 4)
                    {
                        // turnBackTicks holds the remembered direction for 8 calls; the ninth ends the
                        // turn-back and clears turnBackPending.
                        if(turnBackTicks < 8)
                        {
                            turnBackTicks++;
                            setFacing(lastDirections[slotIndex]);
                        } else
                        {
                            GameState.turnBackPending = false;
                            keyCommand = 0;
                            lastDirections[slotIndex] = -1;
                            beginTurn(false);
                            holdTicks = 0;
                            fast = false;
                        }
                    }
                } else
                if(state == 0 && !hasBall && !active)
                {
                    // An idle, unselected, inactive unit turns back to its facing.
                    if(faceDir != facing)
                    {
                        setDirection(-1);
                    }
                }
            }
        }
    }

    // Simulates the charged kick and returns the height where the path leaves the field.
    public static int computeStep()
    {
        // With actionStep 0 nothing is simulated and 0 is returned. 0 is also returned when no
        // path point passes the limits.
        if(actionStep != 0)
        {
            int savedBallMode = Ball.ballMode;
            // Charge grows linearly over 12 steps; for example, maxCharge 24000 at step 6 gives
            // 12000.
            int chargePower = (maxCharge * actionStep) / 12;
            if(GameState.gameMode == 10)
            {
                // Mode 10 starts at 10240 and divides by 10 on the last step, so step 12
                // overshoots maxCharge. Example: maxCharge 20480 gives 15360 at step 6 and 10240 *
                // 12 / 10 + 10240 = 22528 at step 12.
                chargePower = ((maxCharge - 10240) * actionStep) / (actionStep != 12 ? 12 : 10) + 10240;
            }
            // simulating is forced on for the dry run and put back afterward. The ball state is
            // then restored and the ball's velocity and height are set to zero.
            boolean wasSimulating = GameState.simulating;
            GameState.simulating = true;
            Level.kicker.updateMovement(chargePower);
            Ball.launchBall(2, Level.kicker.targetX, Level.kicker.targetY, chargePower, -1, -1);
            GameState.simulating = wasSimulating;
            Ball.ballMode = savedBallMode;
            Ball.ball.velX = Ball.ball.velY = Ball.ball.velZ = Ball.ball.worldZ = 0;
            for(int pathIdx = 0; pathIdx < Ball.trailX.length; pathIdx++)
            {
                // As ints these constants are 135168 and -135168, the same x limits used in the
                // clamp in processInput. The height at the first point at or past either limit is
                // returned.
                if(Ball.trailX[pathIdx] >= 0x21000 || Ball.trailX[pathIdx] <= 0xfffdf000)
                {
                    return Ball.trailZ[pathIdx];
                }
            }

        }
        return 0;
    }

    /**
     * Applies speedChange to moveSpeed, with its event, sound and stats. Nothing happens while
     * paused or in game modes 2, 6, 9 and 11.
     */
    private void advanceMove(int speedChange)
    {
        if(Level.pauseState == 0 && GameState.gameMode != 2 && GameState.gameMode != 6 && GameState.gameMode != 11 && GameState.gameMode != 9)
        {
            // Applies only when the new speed would exceed 1, the substitution team matches, and
            // this slot's lineup value is 11 or more.
            if(moveSpeed + speedChange > 1 && (GameState.substitutionTeam == 2 || GameState.substitutionTeam == board.side) && GameState.lineup[board.side][slot] >= 11)
            {
                if(targetUnit != null && targetUnit.slot == 0)
                {
                    int subTeam = board.side;
                    int lineupValue = GameState.lineup[board.side][slot];
                    int ownSlot = slot;
                    int openCount = 0;
                    int foundAt = -1;
                    for(int benchIndex = 11; benchIndex < GameState.squadSize[subTeam]; benchIndex++)
                    {
                        if(GameState.lineup[subTeam][benchIndex] < 11 || GameState.lineup[subTeam][benchIndex] >= GameState.squadSize[subTeam])
                        {
                            openCount++;
                        }
                        if(GameState.lineup[subTeam][benchIndex] == lineupValue)
                        {
                            foundAt = openCount;
                        }
                        if(openCount > 2)
                        {
                            break;
                        }
                    }

                    int freeLeft = 3 - openCount;
                    for(int m = foundAt; (openCount > foundAt) && (m < openCount - foundAt); m++)
                    {
                        GameState.substitutionSlots[subTeam * 6 + (3 - m)] = GameState.substitutionSlots[subTeam * 6 + (3 - m + 1)];
                        GameState.substitutionSlots[subTeam * 6 + (6 - m)] = GameState.substitutionSlots[subTeam * 6 + (3 - m + 1)];
                    }

                    byte swappedPlayer = GameState.lineup[subTeam][lineupValue];
                    GameState.lineup[subTeam][lineupValue] = GameState.lineup[subTeam][ownSlot];
                    GameState.lineup[subTeam][ownSlot] = swappedPlayer;
                    // freeLeft is 3 only when the scan counted nothing, which closes the substitution.
                    if(freeLeft == 3)
                    {
                        GameState.substitutionTeam = -1;
                    }
                } else
                {
                    // Without a target in slot 0 the change becomes 0, but the event, sound and
                    // stats below still run.
                    speedChange = 0;
                }
            }
            // In the own half, the event is raised at the bench position (shifted to world units)
            // before the speed changes. Elsewhere, the speed changes first and the event uses the
            // unit's position.
            if(board.isInOwnHalf(worldX, worldY))
            {
                Level.fireEvent(8, 1 - board.side, Level.teamOne == board ? GameState.homeBenchX << 8 : GameState.awayBenchX << 8, Level.teamOne == board ? GameState.homeBenchY << 8 : GameState.awayBenchY << 8);
                Level.eventUnit = this;
                stepDelta = speedChange;
                setMoveSpeed(moveSpeed + speedChange);
            } else
            {
                Level.eventUnit = this;
                stepDelta = speedChange;
                setMoveSpeed(moveSpeed + speedChange);
                Level.fireEvent(7, 1 - board.side, worldX, worldY);
            }
            // The sound follows the resulting moveSpeed, not speedChange.
            if(moveSpeed == 0)
            {
                GameState.playSound(11);
            } else
            {
                GameState.playSound(12);
            }
            GameState.recordStat(board.side, 4);
            // Example: speedChange = 1 taking moveSpeed from 1 to 2 adds stats 4, 6 and 7; speedChange = 2 adds 4
            // and 7.
            if(speedChange > 0)
            {
                GameState.recordStat(board.side, (speedChange == 1) ? 6 : 7);
                if(speedChange == 1 && moveSpeed > 1)
                {
                    GameState.recordStat(board.side, 7);
                }
            }
            if(moveSpeed > 1)
            {
                clearFocus();
            }
        }
    }

    private void resetState(int i)
    {
        holdTicks = 1;
    }

    // Finds where the simulated path crosses the goal line and tests that point against the goal frame.
    private boolean isOnTarget()
    {
        boolean inFrame = false;
        int crossLineX;
        int prevOffset;
        // Goal line x in world units, mirrored by attack direction.
        if(board.attacksRight)
        {
            crossLineX = GameState.fieldLeft << 8;
        } else
        {
            crossLineX = -GameState.fieldLeft << 8;
        }
        prevOffset = Ball.trailX[0] - crossLineX;
        int crossStep;
        for(crossStep = 1; crossStep < 200; crossStep++)
        {
            int lineOffset = Ball.trailX[crossStep] - crossLineX;
            if((lineOffset > 0 && prevOffset < 0) || (lineOffset < 0 && prevOffset > 0))
            {
                break;
            }
            prevOffset = lineOffset;
        }

        // No sign change within 200 points means the path never crosses the goal line.
        if(crossStep == 200)
        {
            return false;
        }
        // Linear interpolation at the line. The two x values lie on opposite sides, so the divisor
        // is never zero. Example: x offsets of -100 and 300 put the line a quarter of the way
        // along, so y going from 1000 to 1800 gives 1200.
        int lineCrossY = Ball.trailY[crossStep - 1] + ((Ball.trailY[crossStep] - Ball.trailY[crossStep - 1]) * (crossLineX - Ball.trailX[crossStep - 1])) / (Ball.trailX[crossStep] - Ball.trailX[crossStep - 1]);
        int lineCrossZ = Ball.trailZ[crossStep - 1] + ((Ball.trailZ[crossStep] - Ball.trailZ[crossStep - 1]) * (crossLineX - Ball.trailX[crossStep - 1])) / (Ball.trailX[crossStep] - Ball.trailX[crossStep - 1]);
        // ballRadius << 7 is half the radius in world units, so the point still counts when it
        // lies up to half a radius past goalTop, goalBottom or goalHeight.
        inFrame = (lineCrossY > (GameState.fieldTop << 8) - (GameState.borderSize << 7)) && (lineCrossY < (GameState.fieldBottom << 8) + (GameState.borderSize << 7)) && (lineCrossZ < (GameState.fieldZ << 8) + (GameState.borderSize << 7));
        return inFrame;
    }

    /**
     * Friction is added to each nonzero velocity component but never carries it past zero; for
     * example, velX 100 with accelX -150 stops at 0 rather than -50.
     */
    private void applyFriction()
    {
        if(velX != 0)
        {
            if((velX > 0 && velX + accelX < 0) || (velX < 0 && velX + accelX > 0))
            {
                velX = 0;
            } else
            {
                velX += accelX;
            }
        }
        if(velY != 0)
        {
            if((velY > 0 && velY + accelY < 0) || (velY < 0 && velY + accelY > 0))
            {
                velY = 0;
            } else
            {
                velY += accelY;
            }
        }
    }

  /**
   * Computed once at class load, so Screen.screenSize must already be filled, and screenSize[1] must not be 0.
   * With size {480, 320} this is 1170.
   */
  public static int SCREEN_HEIGHT = Screen.screenSize[0] * 780 / Screen.screenSize[1];
  private static int turnSteps;
  private static boolean blockMoveMode;
  // by GameState.speedLevel: the leader at full speed
  public static int[] speedPercents = {100};
  private int dashSpeed;
  private int skillRange;
  private int currentSpeed;
  private int paceIndex;
  private int planVelX;
  private int planVelY;
  private int holdMode;
  private int hitPoints;
  // ticks per step of the acceleration ramp (a datum of its own; updateAi reads hitPoints)
  private int easeTicks;
  public boolean isPatrolling;
  private boolean animDirty;
  public int subState;
  public boolean checked = false;
  private int easeFrame = 0;
  private int easeStep = 0;
  private int easeSteps = 4;
  
  /**
   * One movement tick: handle arrival, plan velocity by moveMode, clamp position, ease, then mark
   * state and actionState 1.
   */
  private void calcMovementAttack()
  {
    if (leader == this)
    {
      if (GameState.twoPlayer)
      {
        if (!GameState.isPadSet(1)) {
          GameState.setPad(1);
        }
        fast = true;
      }
      else
      {
        if (!GameState.isPadSet(0)) {
          GameState.setPad(0);
        }
        fast = false;
        // aimAngle is faceDir on a 16-step scale, e.g. faceDir 3 gives 6.
        aimAngle = (faceDir << 1);
      }
    }
    if (moveMode == -1)
    {
      resetAction();
      return;
    }
    if ((fast) && (moveMode == 0)) {
      holdMode += 1;
    }
    if ((moveMode == 0) || (moveMode == 1) || (moveMode == 2) || (moveMode == 8))
    {
      // Any tick that starts with state other than 1 uses the default threshold 1024. The end of
      // this method sets state to 1, so later ticks keep the computed one.
      if (state != 1) {
        currentSpeed = 1024;
      }
      // snap to the target once it is within reach, else detect overshooting it
      if (GameState.approxLength(targetX - worldX, targetY - worldY) <= currentSpeed)
      {
        acted = true;
        worldX = targetX;
        worldY = targetY;
      }
      else
      {
        // Arrival also counts when one more step would raise the GLLib.abs sum of the target
        // offsets above its current value, so a step larger than the gap cannot carry the unit
        // past the target and back.
        acted = GLLib.abs(targetX - (worldX + velX)) + GLLib.abs(targetY - (worldY + velY)) > GLLib.abs(targetX - worldX) + GLLib.abs(targetY - worldY);
      }
      if ((GameState.gameMode == 9) && (slot != 0))
      {
        if ((!GameState.freeMove) && (GameState.stage == 4) && ((board.zone == leader.board.zone) || (isLeaderInZone()) || (GameState.frozen[slot])))
        {
          if ((GameState.frozen[slot]) || (isLeaderInZone()))
          {
            acted = false;
            pendingMove = true;
            // A frozen slot, or one with the player inside its zone, retargets the ball and plans
            // a fresh mode 8 move.
            faceDir = facing;
            targetX = Ball.ball.worldX;
            targetY = Ball.ball.worldY;
            moveMode = 8;
          }
        }
        else
        {
          acted = true;
        }
        // Applies only while the leader's previous position is strictly inside this slot's box.
        if ((GameState.hasZone[slot]) && 
          (!isLeaderInZone()) && 
          (GameState.gameMode == 9) && (leader.prevX < GameState.zoneX[slot] + GameState.zoneW[slot] / 2) && (leader.prevX > GameState.zoneX[slot] - GameState.zoneW[slot] / 2) && (leader.prevY < GameState.zoneY[slot] + GameState.zoneH[slot] / 2) && (leader.prevY > GameState.zoneY[slot] - GameState.zoneH[slot] / 2))
        {
          int leftIdx = Level.findActorIndex(GameState.zoneLeftIdx[slot]);
          int rightIdx = Level.findActorIndex(GameState.zoneRightIdx[slot]);
          // Both actors must be found (not -1) before indexing. A lockX strictly right of the left
          // anchor and no further than the right anchor snaps to the left anchor.
          if ((leftIdx != -1) && (rightIdx != -1) && (Level.lockX >= Ball.actors[leftIdx].anchorX) && (Level.lockX <= Ball.actors[rightIdx].anchorX) && 
            (Level.lockX > Ball.actors[leftIdx].anchorX) && (Level.lockX <= Ball.actors[rightIdx].anchorX)) {
            Level.lockX = Ball.actors[leftIdx].anchorX;
          }
        }
      }
      // In gameMode 12, slots other than 0 count as arrived every tick unless stage is 4 without
      // freeMove.
      if ((GameState.gameMode == 12) && (slot != 0) && ((GameState.freeMove) || (GameState.stage != 4))) {
        acted = true;
      }
      if (acted)
      {
        holdMode = 0;
        if (this == dribbler)
        {
          moveMode = 0;
          holdTicks = 0;
          fast = false;
        }
        else
        {
          if (GameState.gameMode != 6)
          {
            if ((subState == 7) && (chaseBlocked) && ((activeFlag) || (blockedAlt)))
            {
              Unit activeUnit = clashPartner();
              if (!isNear(faceDir, angleSector(Ball.ball.worldX - worldX, Ball.ball.worldY - worldY)))
              {
                board.linkSlots(slot, activeUnit.slot);
                moveToward(Level.kickX, Level.kickY, false);
              }
            }
            else if ((chaseBlocked) && (!hasBall) && (!isNear(faceDir, angleSector(Ball.ball.worldX - worldX, Ball.ball.worldY - worldY))) && ((activeFlag) || (blockedAlt)))
            {
              moveToward(Ball.ball.worldX, Ball.ball.worldY, false);
            }
            else if ((subState == 8) || ((subState == 7) && (targetUnit != null)))
            {
              if (subState == 8) {
                beginTurn(false);
              } else {
                resetAction();
              }
            }
            else if ((active) && (targetUnit == null) && (Level.playMode == 0))
            {
              if (((Ball.phase != 0) && (Ball.phase != 5)) || (blocked2))
              {
                int destX = Ball.ball.aimX;
                int destY = Ball.ball.aimY;
                if (Ball.useCursor)
                {
                  destX = Ball.ball.worldX;
                  destY = Ball.ball.worldY;
                }
                int d = GameState.approxLength(destX - worldX, destY - worldY);
                if ((d > currentSpeed) && (board.hasSupply != 0))
                {
                  moveToward(destX, destY, d > 12800);
                }
                else if (lastOwner != this)
                {
                  resetAction();
                }
              }
              else if ((board.sideMode == 0) || (this == selectedUnit))
              {
                beginTurn(false);
                if (isLeader) {}
              }
              else if (lastOwner != this)
              {
                resetAction();
              }
            }
            else if (subState == 5)
            {
              beginTurn(false);
            }
            else
            {
              resetAction();
            }
          }
          else
          {
            resetAction();
          }
          // The early return happens only when the follow-up chosen above left both state and
          // actionState at 0. Otherwise the switch below runs with the new moveMode.
          if ((state == 0) && (actionState == 0))
          {
            return;
          }
        }
      }
    }
    int distance;
    switch (moveMode)
    {
    case 0: 
      if (pendingMove)
      {
        if ((animAction == 23) || (animAction == 24)) {
          beginTurn(true);
        }
        if (hasBall) {
          distance = carrySpeed;
        } else {
          distance = speed;
        }
        if (Level.playMode == 5) {
          distance = speed >> 1;
        }
        if (distance == carrySpeed) {
          holdTicks = ((bodyOffsetB == 3) && (paceIndex > 5) && (GameState.gameMode != 6) ? 1 : 0);
        }
        setKickVector(distance, targetX - worldX, targetY - worldY);
        pendingMove = false;
      }
      else
      {
        distance = -1;
      }
      // After holdMode passes 3, i.e. four held ticks in mode 0, the unit switches to mode 8 and
      // plans a fresh move.
      if ((fast) && (holdMode > 3))
      {
        holdMode = 0;
        moveMode = 8;
        holdTicks = 1;
        pendingMove = true;
      }
      setAction(1);
      break;
    case 1: 
    case 2: 
      if (hasBall)
      {
        resetAction();
        prevDirection = faceDir;
        return;
      }
      if (pendingMove)
      {
        if (slot != 0)
        {
          if (Level.playMode == 5) {
            distance = dashSpeed >> 1;
          } else if (fast) {
            distance = normalRange;
          } else {
            distance = speed;
          }
        }
        else {
          distance = speed;
        }
        setKickVector(distance, targetX - worldX, targetY - worldY);
        pendingMove = false;
      }
      else
      {
        distance = -1;
      }
      if ((subState == 14) && (slot == 0)) {
        setSubFrame(-1);
      }
      if (moveMode == 2) {
        setAction(24);
      } else {
        setAction(23);
      }
      break;
    case 3: 
    {
      int targetAngle;
      if (targetUnit != null)
      {
        board.setStateTo(targetUnit.slot, 1);
        targetAngle = angleSector(Level.playerX - worldX, Level.playerY - worldY);
      }
      else
      {
        targetAngle = 0;
      }
      if (hasBall) {
        distance = carrySpeed;
      } else {
        distance = speed;
      }
      if ((targetUnit == null) && (faceDir == facing))
      {
        setKickVector(distance, Ball.ball.worldX - worldX, Ball.ball.worldY - worldY);
      }
      else if (((isLeader) && (Level.teamFlag)) || (targetUnit == null) || (targetUnit.board.zone == board.zone) || (GLLib.abs(turnDelta(faceDir, targetAngle)) > 1))
      {
        // slope of the aim input, 8.8 fixed point
        int aimSlope;
        if (GameState.aimX == 0)
        {
          if (GameState.aimY != 0) {
            // A vertical-only input gets 1500, above every threshold, so it counts as steep. With
            // no input, -1 fails all eight sector tests, because each needs a slope above a bound
            // or a sign of aimX or aimY, and faceDir alone drives the velocity.
            aimSlope = 1500;
          } else {
            aimSlope = -1;
          }
        }
        else {
          aimSlope = (GLLib.abs(GameState.aimY) << 8) / GLLib.abs(GameState.aimX);
        }
        // The aim input steers only when it falls inside the sector of faceDir. Thresholds are 8.8
        // slopes: 383 is about 1.5, 171 about 0.67, and 51 to 1287 about 0.2 to 5.0. The diagonal
        // bands overlap their neighbours.
        if (((faceDir == 0) && (aimSlope > 383) && (GameState.aimY < 0)) || 
          ((faceDir == 1) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY < 0) && (GameState.aimX > 0)) || 
          ((faceDir == 2) && (aimSlope < 171) && (GameState.aimX > 0)) || 
          ((faceDir == 3) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY > 0) && (GameState.aimX > 0)) || 
          ((faceDir == 4) && (aimSlope > 383) && (GameState.aimY > 0)) || 
          ((faceDir == 5) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY > 0) && (GameState.aimX < 0)) || 
          ((faceDir == 6) && (aimSlope < 171) && (GameState.aimX < 0)) || 
          ((faceDir == 7) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY < 0) && (GameState.aimX < 0))) 
        {
          offsetX = 0;
          offsetY = 0;
          setKickVector(distance, GameState.aimX, GameState.aimY);
        }
        else
        {
          setVelocityDir(distance, faceDir);
        }
      }
      else if (((!isLeader) && (!isPatrolling)) || (slotIndex == -1) || (lastDirections[slotIndex] == -1))
      {
        faceDir = angleSector(Level.playerX - worldX, Level.playerY - worldY);
        setKickVector(distance, Level.playerX - worldX, Level.playerY - worldY);
      }
      else
      {
        setVelocityDir(distance, faceDir);
      }
      if ((this == dribbler) && (this == lastOwner) && (!hasBall))
      {
        setAction(animAction);
        break;
      }
      // In keyCommand 4 after actionStep 3 the step is halved, e.g. 1200 becomes 600.
      distance = (keyCommand == 4) && (actionStep > 3) ? distance >> 1 : distance;
      setAction(1);
      break;
    }
    case 4: 
    case 5: 
      if (hasBall)
      {
        resetAction();
        prevDirection = faceDir;
        return;
      }
      distance = dashSpeed;
      setVelocityDir(distance, targetX);
      if (moveMode == 5) {
        setAction(24);
      } else {
        setAction(23);
      }
      break;
    case 7: 
      if ((dribbler != this) && (!hasBall))
      {
        if (matchRating > 90) {
          distance = speed;
        } else {
          distance = normalRange;
        }
      }
      else if (matchRating > 90) {
        distance = carrySpeed;
      } else {
        distance = skillRange;
      }
      if ((dribbler != this) && (faceDir != facing))
      {
        if ((fast) && (holdTicks == 1)) {
          setVelocityDir16(distance, aimAngle);
        } else {
          setVelocityDir(distance, faceDir);
        }
      }
      else
      {
        if (facing != faceDir)
        {
          if ((Level.playMode == 9) && (GLLib.abs(facing - faceDir) == 4))
          {
            deselect();
            resetAction();
            return;
          }
          prevDirection = facing;
          applyMove();
          holdTicks = 0;
          fast = false;
          return;
        }
        if (hasBall)
        {
          // blockMoveMode lets a single tick use the 16-step aimAngle even when it disagrees with
          // faceDir. It is cleared right after.
          if (((aimAngle >> 1) != faceDir) && (!blockMoveMode)) {
            setVelocityDir(distance, faceDir);
          } else {
            setVelocityDir16(distance, aimAngle);
            blockMoveMode = false;
          }
        }
        else
        {
          setKickVector(distance, Ball.ball.worldX - worldX, Ball.ball.worldY - worldY);
        }
      }
      setAction(32);
      break;
    case 8: 
      if (pendingMove)
      {
        if ((dribbler != this) && (!hasBall))
        {
          if (matchRating > 90) {
            distance = speed;
          } else {
            distance = normalRange;
          }
        }
        else if (matchRating > 90) {
          distance = carrySpeed;
        } else {
          distance = skillRange;
        }
        setKickVector(distance, targetX - worldX, targetY - worldY);
        pendingMove = false;
      }
      else
      {
        distance = -1;
      }
      if ((subState == 14) && (slot == 0)) {
        setSubFrame(-1);
      }
      setAction(32);
      break;
    default: 
      distance = -1;
      break;
    }
    // The leader's step is scaled by speedPercents, so speedLevel must be a valid index. Speed
    // 2000 at 80 gives 1600.
    if ((Level.playMode == 0) && (this == leader) && (board.lockFlag == -1) && (this != selectedUnit)) {
      distance = speed * speedPercents[GameState.speedLevel] / 100;
    }
    // start the acceleration ramp from standstill
    if ((velX == 0) && (velY == 0) && (animAction != 23) && (animAction != 24))
    {
      checked = true;
      easeStep = 1;
      easeFrame = 0;
      if (animAction == 32) {
        easeTicks = 1;
      } else if (animAction == 1) {
        easeTicks = 1;
      } else if (animAction == 18) {
        easeTicks = 1;
      }
    }
    easeSteps = turnSteps;
    if (hasBall) {
      easeSteps = turnSteps - 2;
    }
    easeSteps -= GameState.levelOf(getFrame(8));
    if (easeSteps > 10) {
      easeSteps = 10;
    }
    if ((GameState.playState == 7) && (this == selectedUnit) && (Level.playMode == 0))
    {
      // These clamps run before velocity is copied from offsetX and offsetY. Zeroing the outward
      // offset therefore stops the selected unit from pushing past the bounds.
      if ((worldY >= 86272) && (offsetY > 0))
      {
        worldY = 86272;
        offsetY = 0;
      }
      else if ((worldY <= -86272) && (offsetY < 0))
      {
        worldY = -86272;
        offsetY = 0;
      }
      if ((worldX >= 135168) && (offsetX > 0))
      {
        worldX = 135168;
        offsetX = 0;
      }
      else if ((worldX <= -135168) && (offsetX < 0))
      {
        worldX = -135168;
        offsetX = 0;
      }
    }
    // Outside slot 0 in zone 1, position is kept inside the slot's box. With zoneX 1000 and zoneW
    // 400, x stays within 800..1200.
    if ((GameState.gameMode == 9) && (board.zone == 1) && (slot != 0))
    {
      if (worldY >= GameState.zoneY[slot] + GameState.zoneH[slot] / 2) {
        worldY = (GameState.zoneY[slot] + GameState.zoneH[slot] / 2);
      } else if (worldY <= GameState.zoneY[slot] - GameState.zoneH[slot] / 2) {
        worldY = (GameState.zoneY[slot] - GameState.zoneH[slot] / 2);
      }
      if (worldX >= GameState.zoneX[slot] + GameState.zoneW[slot] / 2) {
        worldX = (GameState.zoneX[slot] + GameState.zoneW[slot] / 2);
      } else if (worldX <= GameState.zoneX[slot] - GameState.zoneW[slot] / 2) {
        worldX = (GameState.zoneX[slot] - GameState.zoneW[slot] / 2);
      }
    }
    // distance -1 means no new plan this tick: the velocity already set is kept and not rescaled.
    if (distance != -1)
    {
      // Arrival threshold grows with the step, e.g. distance 1024 gives 512 + 256 = 768.
      currentSpeed = (distance >> 1) + 256;
      velX = offsetX;
      velY = offsetY;
      int length = GameState.vectorLength(velX, velY);
      if (length != 0)
      {
        // The "<< 8 >> 8" keeps the low 24 bits with their sign, so a result of 8388608 wraps to
        // -8388608. Velocity is then rescaled to this length, and currentSpeed, the arrival
        // threshold, keeps the same ratio.
        int scaled = ((moveMode != 7) && (moveMode != 8) ? distance * GameState.normalPct / 100 : distance * GameState.dashPct / 100) << 8 >> 8;
        velX = velX * scaled / length;
        velY = velY * scaled / length;
        // Vertical speed is cut to 90% after normalising, so a 1000 step along y becomes 900.
        velY = velY * 90 / 100;
        currentSpeed = scaled * currentSpeed / length;
      }
      // A non-leader heading in the same sector as a moving leader takes the leader's exact
      // velocity, so both move in lockstep.
      if ((GameState.gameMode == 9) && 
        (this != leader) && (!leader.hasBall) && ((leader.velX != 0) || (leader.velY != 0)) && 
        (angleSector(velX, velY) == angleSector(leader.velX, leader.velY)))
      {
        velX = leader.velX;
        velY = leader.velY;
      }
      planVelX = velX;
      planVelY = velY;
    }
    // Acceleration ramp: easeStep moves up one each time easeFrame reaches easeTicks. With
    // easeSteps 4 and easeTicks 1, the next ticks give 2/4 and then 3/4 of the planned velocity,
    // and the ramp ends on the third. Division only happens while easeSteps > easeStep >= 1, so it
    // never divides by zero.
    if (checked)
    {
      easeFrame += 1;
      if (easeTicks == easeFrame)
      {
        easeFrame = 0;
        easeStep += 1;
      }
      if (easeStep >= easeSteps) {
        checked = false;
      } else {
        velX = (planVelX * easeStep / easeSteps);
        velY = (planVelY * easeStep / easeSteps);
      }
    }
    else if ((velX >= planVelX) && (velY >= planVelY))
    {
      checked = false;
    }
    if ((Level.playMode != 0) && (faceDir != angleSector(velX, velY)) && 
      (faceDir != angleSector(targetX - worldX, targetY - worldY)) && 
      ((velX != 0) || (velY != 0)) && ((moveMode == 0) || (moveMode == 3) || (moveMode == 8) || (moveMode == 7)))
    {
      faceDir = angleSector(velX, velY);
      setAction(animAction);
    }
    state = 1;
    actionState = 1;
    if (hasBall) {
      if ((state == 1) && (holdTicks == 1)) {
        updateSelection();
      } else {
        onLoseBall();
      }
    }
  }
  
  private int getBonus(int dir)
  {
    // Bonus only when lockFlag is not 1, dir is set, dir is not close to facing, and distance is
    // at least 6400.
    return (board.lockFlag != 1) && (dir != -1) && (!isNear(facing, dir)) && (distance >= 6400) ? bonusValue : 0;
  }
  
  private void updateSelection()
  {
    if (holdTicks == 2)
    {
      dribbler = null;
      onLoseBall();
    }
    else
    {
      deselect();
      dribbler = this;
      onGainBall();
    }
  }
  
  public static boolean isCommandCode(int code)
  {
    // Codes 2 through 9 inclusive.
    return (code >= 2) && (code <= 9);
  }
  
  private void applyMove()
  {
    int steps = 6;
    int baseStep = 0;
    int turn = turnDelta(faceDir, prevDirection);
    // Any turn other than one step drops the velocity to zero before turning.
    if ((turn != 1) && (turn != -1))
    {
      velX = 0;
      velY = 0;
    }
    else if (hasBall)
    {
      if ((turn == 1) || (turn == -1))
      {
        // rotate the velocity by one direction step (362/256 ~ sqrt 2)
        if ((faceDir == 0) || (faceDir == 4))
        {
          // 362 >> 9 is about 0.707, then << 3 / 10 is 0.8: velY 1000 becomes 707 and then 565.
          velY = velY * 362 >> 9;
          if (turn == -1) {
            velX = velY;
          } else {
            velX = -velY;
          }
          velX = (velX << 3) / 10;
          velY = (velY << 3) / 10;
        }
        else if ((faceDir == 2) || (faceDir == 6))
        {
          velX = velX * 362 >> 9;
          if (turn == -1) {
            velY = -velX;
          } else {
            velY = velX;
          }
          velX = (velX << 3) / 10;
          velY = (velY << 3) / 10;
        }
        else if ((faceDir == 1) || (faceDir == 5))
        {
          if (turn == -1)
          {
            velX = 0;
            // Inverse scaling, about 1.414 then 0.8: 1000 becomes 1414 and then 1131.
            velY = (velY << 8) / 362 << 1;
          }
          else
          {
            velX = (velX << 8) / 362 << 1;
            velY = 0;
          }
          velX = (velX << 3) / 10;
          velY = (velY << 3) / 10;
        }
        else if ((faceDir == 3) || (faceDir == 7))
        {
          if (turn == -1)
          {
            velX = (velX << 8) / 362 << 1;
            velY = 0;
          }
          else
          {
            velX = 0;
            velY = (velY << 8) / 362 << 1;
          }
          velX = (velX << 3) / 10;
          velY = (velY << 3) / 10;
        }
      }
      else if ((faceDir == 0) || (faceDir == 4))
      {
        velY >>= 1;
        velX = 0;
      }
      else if ((faceDir == 2) || (faceDir == 6))
      {
        velX >>= 1;
        velY = 0;
      }
      else if ((prevDirection == 0) || (prevDirection == 4))
      {
        velX = 0;
      }
      else if ((prevDirection == 2) || (prevDirection == 6))
      {
        velY = 0;
      }
    }
    boolean sharpTurn;
    if (((hasBall) && (state == 1) && ((fast) || (visible))) || (((turn == 3) || (turn == -3)) && (hasBall))) {
      sharpTurn = true;
    } else {
      sharpTurn = false;
    }
    // Without a sharp turn a three-step turn is cut to two, so faceDir moves at most two steps per
    // call.
    if (!sharpTurn)
    {
      if (turn == 3) {
        turn = 2;
      } else if (turn == -3) {
        turn = -2;
      }
    }
    if (((!activeFlag) && (!blockedAlt)) || (hasBall) || (board.sideMode != 1))
    {
      switch (turn)
      {
      case -3: 
        if (sharpTurn)
        {
          steps = (flagS ? 2 : baseStep) + 8;
          animDirty = true;
          setAction(8);
        }
        break;
      case -2: 
        if (sharpTurn)
        {
          steps = 7;
          animDirty = true;
          setAction(8);
          break;
        }
        animDirty = true;
        if (hasBall)
        {
          if (bodyOffsetB == 0) {
            steps = 5;
          } else if (bodyOffsetB == 3) {
            steps = 7;
          }
        }
        else
        {
          steps = 2;
        }
        setAction(4);
        break;
      case -1: 
        animDirty = true;
        if (hasBall)
        {
          setAction(2);
          break;
        }
        steps = 2;
        break;
      case 1: 
        animDirty = true;
        if (hasBall)
        {
          setAction(3);
          break;
        }
        steps = 2;
        break;
      case 2: 
        if (sharpTurn)
        {
          steps = 7;
          animDirty = true;
          setAction(9);
          break;
        }
        animDirty = true;
        if (hasBall)
        {
          if (bodyOffsetB == 0) {
            steps = 5;
          } else if (bodyOffsetB == 3) {
            steps = 7;
          }
        }
        else
        {
          steps = 2;
        }
        setAction(5);
        break;
      case 3: 
        if (sharpTurn)
        {
          if (flagS) {
            steps = 2;
          } else {
            steps = 0;
          }
          steps += 8;
          animDirty = true;
          setAction(9);
        }
        break;
      case 4: 
        if (sharpTurn)
        {
          animDirty = true;
          setAction(9);
        }
        else
        {
          animDirty = true;
          setAction(7);
          if (bodyOffsetB == 0)
          {
            steps = 4;
            break;
          }
          if (bodyOffsetB == 3)
          {
            steps = 4;
            break;
          }
        }
        steps = 8;
        break;
      default: 
        break;
      }
      // Adds before masking, so 1 with turn -2 wraps to 7, and faceDir stays in 0..7.
      faceDir = (faceDir + turn & 0x7);
      if (hasBall)
      {
        if ((!isLeader) && (faceDir == prevDirection) && (actionState != 1) && (slot != 0)) {
          setCooldown(5);
        }
        if ((isLeader) && ((turn == 1) || (turn == -1))) {
          setCooldown(2);
        }
        if ((isLeader) && ((turn == 1) || (turn == -1))) {
          setCooldown(2);
        }
        setVelocityDir(1280, faceDir);
        // The effect is placed where the unit will be after steps ticks at the new velocity, e.g.
        // worldX 0, velX 100, steps 7 gives 700 plus offsetX.
        spawnEffect(worldX + velX * steps + offsetX, worldY + velY * steps + offsetY, steps);
      }
    }
    else
    {
      faceDir = (turn + faceDir & 0x7);
    }
  }
  
  private void updateApproach()
  {
    if ((Level.playMode == 4) && (Level.playerPhase == 15))
    {
      resetAction();
      return;
    }
    if ((moveMode == 1) || (moveMode == 25) || (moveMode == 20))
    {
      int approachSpeed;
      if ((moveMode != 1) && (moveMode != 25)) {
        approachSpeed = SCREEN_HEIGHT >> 1;
      } else {
        // Modes 1 and 25 move at SCREEN_HEIGHT * 4 / 3 and mode 20 at half. With 1170 that gives
        // 1560 and 585.
        approachSpeed = (SCREEN_HEIGHT << 2) / 3;
      }
      currentSpeed = scaleOffset(approachSpeed, targetX - worldX, targetY - worldY, (approachSpeed >> 1) + 256);
      velX = offsetX;
      velY = offsetY;
      if (GameState.approxLength(targetX - worldX, targetY - worldY) <= currentSpeed)
      {
        acted = true;
        worldX = targetX;
        worldY = targetY;
      }
      else if ((worldY <= targetY) && (Level.playerPhase == 12))
      {
        acted = true;
      }
      if (acted) {
        resetAction();
      } else {
        if ((pendingMove) && (!wasPushed)) {
          pendingMove = false;
        }
        setBaseFacing(angleSector(targetX - worldX, targetY - worldY));
      }
    }
  }

    public static int targetSpotX;
    public static int targetSpotY;
    public static Unit lastTarget;
    private static boolean halfStepTurn;
    private static boolean attackPending;
    public static int boostStep;
    private static boolean actionStarted;
    private static boolean hasPath;
    private static boolean actionReady;
    public static int targetIndex;
    /**
     * Indexed by board.teamIndex, one entry per team.
     */
    public static Unit[] cellOwners = new Unit[2];

    public int shotsOnTarget;
    public int agility;
    public int captureTotal;
    public int defeats;
    public int escapes;
    public int attackCount;
    private long elapsed;
    private int agility2;
    public int damageTaken;
    public int heading;
    public int attackMode;
    private int effectX;
    private int effectY;
    private int attackRange;
    private int lastTargetX;
    private int lastTargetY;
    public int elevation;
    public int patrolY;
    private int prevAimAngle = -1;
    private long holdUntil = 0L;

    private void selectAction() {
        // All motion is cleared first. Cases that move set their own velocity afterwards, and the
        // rest leave the unit at rest.
        this.state = 11;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        switch (this.moveMode) {
            case 1:
            case 20:
            case 25: {
                this.updateApproach();
                if (this.moveMode == 1) {
                    this.setAction(56);
                } else if (this.moveMode == 25) {
                    this.setAction(93);
                } else {
                    this.setAction(1);
                }
                this.actionState = 11;
                break;
            }
            case 2: {
                this.setAction(33);
                this.actionState = 11;
                break;
            }
            case 3:
            case 4:
            case 12:
            case 13:
            case 24: {
                // The result comes back through the shared static offsetX/offsetY, so it is copied
                // into velX/velY before any other call that sets them.
                setVelocityClamped(Unit.screenScale, this.faceDir);
                this.velX = Unit.offsetX;
                this.velY = Unit.offsetY;
                int stopFrames;
                int stopAction;
                if (this.moveMode == 3) {
                    stopFrames = 20;
                    stopAction = 35;
                } else if (this.moveMode == 4) {
                    stopFrames = 20;
                    stopAction = 36;
                } else if (this.moveMode == 12) {
                    stopFrames = 15;
                    stopAction = 54;
                } else if (this.moveMode == 24) {
                    stopFrames = 30;
                    stopAction = 92;
                } else {
                    stopFrames = 15;
                    stopAction = 55;
                }
                // Decelerate to a stop over the action's frames
                this.accelX = -this.velX / (stopFrames - 1);
                this.accelY = -this.velY / (stopFrames - 1);
                this.setAction(stopAction);
                this.actionState = 11;
                break;
            }
            case 5: {
                this.setAction(37);
                this.actionState = 11;
                break;
            }
            // Cases 6, 7, 8, 11, 21 and 22 leave actionState unchanged.
            case 6: {
                this.setAction(38);
                break;
            }
            case 7: {
                this.setAction(39);
                break;
            }
            case 8: {
                this.setAction(48);
                Ball.ballLocked = true;
                break;
            }
            case 11: {
                // Slot 0 skips the featured-unit update and the stat change but still plays the
                // action and message.
                if (this.slot != 0) {
                    GameState.featuredUnit = this;
                    // unitData holds 42 ints per slot and 1260 per team. Team 1, slot 2 writes
                    // index 1260 + 84 + 31 = 1375.
                    GameState.playerData[this.board.side * 1260 + this.slot * 42 + 31] = 3;
                    this.updateStats(-4);
                }
                // Pairs of the 8 directions snap to an even base facing: 7 and 0 go to 0, 1 and 2
                // go to 2, and so on. A faceDir outside 0..7 leaves the facing as it was.
                switch (this.faceDir) {
                    case 0:
                    case 7: {
                        this.setBaseFacing(0);
                        break;
                    }
                    case 1:
                    case 2: {
                        this.setBaseFacing(2);
                        break;
                    }
                    case 3:
                    case 4: {
                        this.setBaseFacing(4);
                        break;
                    }
                    case 5:
                    case 6: {
                        this.setBaseFacing(6);
                        break;
                    }
                }
                final int nameKind = GameState.randomRange(0, 1);
                // featuredPlayer packs the team in bits 8..11 and the player in the low 8 bits, so
                // 0x105 is team 1, player 5. String 884 gets the team name and 885 gets the player
                // name in place of '~'.
                final int selectedTeam = GameState.selectedId >> 8 & 0xF;
                GameState.messageText = GameState.replace(GameState.getString(nameKind + 884), '~', (nameKind == 0) ? GameState.teamNames[selectedTeam] : GameState.playerNames[selectedTeam][GameState.selectedId & 0xFF]);
                this.setAction(53);
                break;
            }
            case 14: {
                this.setAction(23);
                this.actionState = 11;
                break;
            }
            case 16: {
                this.setAction(71);
                this.actionState = 11;
                break;
            }
            case 17: {
                this.setAction(72);
                this.actionState = 11;
                break;
            }
            case 19: {
                final int walkStep = Unit.screenScale >> 2;
                setVelocityClamped(walkStep, this.targetX);
                this.velX = Unit.offsetX;
                this.velY = Unit.offsetY;
                // Here targetX is the movement direction and targetY the destination coordinate.
                // Direction 0 moves along Y and any other direction along X.
                if (this.faceDir != this.targetX) {
                    this.faceDir = this.targetX;
                }
                if (this.targetX == 0) {
                    // Within one step (screenScale / 4) of the destination, the unit is placed
                    // exactly on it and the move finishes, so it cannot step past.
                    if (GLLib.abs(this.targetY - this.worldY) <= walkStep) {
                        this.acted = true;
                        this.worldY = this.targetY;
                    }
                } else if (GLLib.abs(this.targetY - this.worldX) <= walkStep) {
                    this.acted = true;
                    this.worldX = this.targetY;
                }
                if (this.acted) {
                    this.resetAction();
                    break;
                }
                if (this.pendingMove && !this.wasPushed) {
                    this.pendingMove = false;
                    this.faceDir = this.targetX;
                }
                this.setAction(57);
                this.actionState = 11;
                break;
            }
            case 21: {
                this.setAction(49);
                setVelocityClamped(Unit.screenScale >> 2, this.faceDir);
                this.velX = Unit.offsetX;
                this.velY = Unit.offsetY;
                // This acceleration has the same sign as the velocity, so the unit speeds up.
                // Every other case here slows down.
                this.accelX = this.velX / 4;
                this.accelY = this.velY / 4;
                break;
            }
            case 22: {
                this.setBaseFacing(4);
                this.setAction(51);
                setVelocityClamped(Unit.screenScale >> 1, this.faceDir);
                this.velY = Unit.offsetY;
                // Only the vertical component is set and damped by a tenth per step. velX keeps
                // the zero set at the top.
                this.accelY = -this.velY / 10;
                break;
            }
        }
    }

    private void enterDeath() {
        this.state = 12;
        this.dead = true;
        if (this.animAction == BLOCK_FALLING || this.animAction == 36 || this.animAction == 50) {
            this.setAction(31);
        }
    }

    private void enterMoving() {
        // While the ball is frozen nothing happens at all, including the state change and ball
        // binding.
        if (!Ball.ballLocked) {
            switch (this.moveMode) {
                case 0: {
                    this.faceDir &= 0x7;
                    this.prevDirection = this.faceDir;
                    this.lastAim = (isNear(this.faceDir, 7) ? 1 : -1);
                    // Speed starts at half of carrySpeed plus 256, so 512 gives 512.
                    this.currentSpeed = (this.carrySpeed >> 1) + 256;
                    // The run direction is one step off the facing, wrapped to 0..7, so facing 7
                    // with lastAim 1 runs in direction 0.
                    setVelocityClamped(this.carrySpeed, this.faceDir + this.lastAim & 0x7);
                    this.velX = Unit.offsetX;
                    this.velY = Unit.offsetY;
                    this.setAction(60);
                    break;
                }
                case 1: {
                    this.prevDirection = this.faceDir;
                    this.holdUntil = GLLib.currentTime + 12L;
                    setVelocityClamped(this.speed, this.faceDir & 0x7);
                    this.velX = Unit.offsetX;
                    this.velY = Unit.offsetY;
                    this.setAction(61);
                    break;
                }
                case 3: {
                    this.setBaseFacing(this.faceDir & 0x7);
                    this.lastAim = (isNear(this.faceDir, 7) ? 1 : -1);
                    setVelocityClamped(this.dashSpeed, this.faceDir & 0x7);
                    this.velX = Unit.offsetX;
                    this.velY = Unit.offsetY;
                    this.setAction(63);
                    break;
                }
            }
            // State 13 is set for every moveMode, including ones the switch does not handle, which
            // keep their current velocity.
            this.state = 13;
            this.actionState = 1;
            Ball.kickFrom(this);
            Ball.ballLocked = true;
        }
    }

    private boolean isInArea() {
        return Ball.canReach(this.worldX, this.worldY, 6);
    }

    private void updateCombat() {
        int stepSign = -1;
        boolean wonBall = false;
        // Modes 0 and 4 switch to mode 1. Any other mode is kept.
        if (this.board.mode == 0 || this.board.mode == 4) {
            this.board.mode = 1;
        }
        if (Unit.dribbler != null && Unit.dribbler.board.side != this.board.side && GameState.vectorLength(Unit.dribbler.worldX - this.worldX, Unit.dribbler.worldY - this.worldY) < 3840) {
            if (GameState.randomRange(0, 3) < 4) {
                Unit.dribbler.setAction(BLOCK_STANDING);
                Unit.dribbler.startAction(12);
            } else {
                Unit.dribbler.setAction(BLOCK_FALLING);
                Unit.dribbler.startAction(40);
            }
            if (!GameState.isReplaying()) {
                ++this.agility;
            }
            if (this.board.side == 0) {
                GameState.addBonus(1);
            }
            // The ball is relaunched 5120 units ahead of its own position along this unit's
            // facing.
            setVelocityDir(5120, this.faceDir);
            Ball.launchBall(4, Ball.ball.worldX + Unit.offsetX, Ball.ball.worldY + Unit.offsetY, 0, -1, -1);
            wonBall = true;
        }
        if (Unit.lastActor != null && Unit.lastActor.board.side == this.board.side) {
            if (!GameState.isReplaying()) {
                ++Unit.lastActor.captureTotal;
            }
            if (this.board.side == 0) {
                GameState.addBonus(1);
            }
            GameState.recordStat(this.board.side, 9);
            this.action = -1;
            Unit.actionStep = 0;
        } else if (Unit.dribbler == null && Unit.lastOwner != null && Unit.lastOwner.board.side != this.board.side && (Ball.ballMode == 0 || Ball.ballMode == 1 || Ball.ballMode == 10)) {
            if (!GameState.isReplaying()) {
                ++this.agility;
            }
            if (this.board.side == 0) {
                GameState.addBonus(1);
            }
            wonBall = true;
        }
        // lastActor is cleared after one use, so the capture credit above is given only once.
        Unit.lastActor = null;
        if (Unit.lastOwner != this && Unit.lastOwner.board.side == this.board.side && !Unit.blocked2 && (Ball.ballMode == 0 || Ball.ballMode == 1 || Ball.ballMode == 10)) {
            Unit.hitFlag = false;
            Unit.lastTarget = Unit.lastOwner;
            if (!GameState.isReplaying()) {
                ++Unit.lastOwner.escapes;
            }
            GameState.recordStat(this.board.side, 12);
            if (Unit.cellOwners[this.board.side] != null && Unit.cellOwners[this.board.side] == this && (Unit.lastOwner.board.controlType == 0 || Unit.lastOwner == Unit.selectedUnit)) {
                this.board.setTactic(5);
            } else if (((this.board.attacksRight && Unit.lastOwner.worldX < this.worldX && this.worldX > 0) || (!this.board.attacksRight && Unit.lastOwner.worldX > this.worldX && this.worldX < 0)) && Level.setPieceState == 0) {
                boolean noneClose = true;
                // Tactic 10 is used only when every one of the 11 opposing members has taken
                // damage or is at least 8192 away.
                for (int n = 0; n < 11; ++n) {
                    if (this.opponentBoard.units[n].damageTaken == 0 && this.opponentBoard.units[n].distance < 8192) {
                        noneClose = false;
                        break;
                    }
                }
                if (noneClose) {
                    this.board.setTactic(10);
                } else {
                    this.board.setTactic(5);
                }
            } else {
                this.board.setTactic(5);
            }
            // A pass adds one to the streak, or two in play modes 1 and 10. Any other outcome
            // resets it to 0.
            ++GameState.passStreak;
            if (Ball.ballMode == 1 || Ball.ballMode == 10) {
                ++GameState.passStreak;
            }
        } else {
            GameState.passStreak = 0;
        }
        boolean aimChanged = false;
        // True when an aim has been set that differs from the current facing.
        if (this.lastAim != -1 && this.lastAim != this.faceDir) {
            aimChanged = true;
        }
        if (this.board.controlType == 1 && this != Unit.selectedUnit) {
            if (this.board.hasOrder(this.slot, 11)) {
                // goalLineX is shifted by 8 into world units and negated when not attacking right,
                // so 100 becomes 25600. Sectors 0 and 4 clear the action, and any other sector
                // picks action 4.
                int goalSector = angleSector((this.board.attacksRight ? (GameState.fieldLeft << 8) : (-GameState.fieldLeft << 8)) - this.worldX, 0 - this.worldY);
                if (goalSector != 0 && goalSector != 4) {
                    this.action = 4;
                } else {
                    this.action = -1;
                }
            } else if (this.board.hasOrder(this.slot, 10)) {
                if (this.board.isInRange(this.worldX, this.worldY)) {
                    this.action = 2;
                }
            }
            // Action 2 is forced only when the ball is below 9216 and the nearest opponent is
            // within 4352.
            if ((Ball.ballMode == 1 || Ball.ballMode == 10) && this.action == -1 && Ball.ball.worldZ < 9216 && findNearestUnit(1 - this.board.side, false).distance < 4352) {
                this.action = 2;
            } else if ((this.action == 2 || this.action == 4) && Ball.ballAirborne) {
                this.action = -1;
            }
        } else if (wonBall && (this.action == 2 || this.action == 4)) {
            this.action = -1;
        }
        if (!this.applyPendingAction()) {
            if (!this.flagS) {
                this.flagS = (this.visible && this.dragTurn);
            }
            int aimTurn;
            if (this.flagS && this.lastAim != -1) {
                aimTurn = turnDelta(this.faceDir, this.lastAim + 8 & 0x7);
            } else {
                aimTurn = 7;
            }
            // aimAngle has 16 directions (0..15), twice as fine as the 8 facings.
            // setBaseFacing(aimAngle >> 1) maps it onto faceDir, so aim 5 gives facing 2.
            int aimIndex = this.aimAngle & 0xF;
            // Wrap the input-to-aim difference into the range -7..8
            int inputTurn;
            // Worked numbers: input 15 against aim 2 gives 13, which wraps to -3. Input 0 against
            // aim 14 gives -14, which wraps to 2.
            if ((inputTurn = GameState.inputDirection - aimIndex) > 8) {
                inputTurn += -15;
                --inputTurn;
            } else if (inputTurn < -7) {
                inputTurn += 15;
                ++inputTurn;
            }
            if (GameState.inputActive && Unit.dribbler == this && ((GameState.inputDirection != -1 && GameState.inputDirection != this.prevAimAngle && GLLib.abs(aimTurn) < 3) || (GameState.inputDirection != -1 && GameState.inputDirection != this.aimAngle && GLLib.abs(inputTurn) < 6))) {
                Unit.hitFlag = false;
                if (this.state == 1) {
                    // holdTicks 1 means a turn has already been taken under this input, so further
                    // input ends the turn instead of turning again.
                    if (this.holdTicks == 1) {
                        this.resetTurn();
                        this.updateSelection();
                        return;
                    }
                    if (this.isLeader) {
                        this.flagS = (aimTurn != 0);
                        this.fast = true;
                        this.holdTicks = 1;
                        int turnWanted;
                        if (inputTurn > 0) {
                            turnWanted = 1;
                        } else if (inputTurn < 0) {
                            turnWanted = -1;
                        } else if (GameState.inputDirection % 2 != 0) {
                            turnWanted = this.aimAngle - this.prevAimAngle;
                        } else {
                            turnWanted = 0;
                        }
                        // prevAimAngle keeps the aim from before this step. Both the next turn
                        // decision and the aimTurn/inputTurn checks above compare against it.
                        this.prevAimAngle = this.aimAngle;
                        // Turn direction: a positive turnWanted steps +1 and zero does not turn. A
                        // negative turnWanted keeps the initial -1, so the step is always -1, 0 or +1.
                        if (turnWanted > 0) {
                            stepSign = 1;
                        } else if (turnWanted >= 0) {
                            stepSign = turnWanted;
                        }
                        this.aimAngle = this.aimAngle + stepSign & 0xF;
                        // On a negative step that lands on an angle with aimAngle % 4 == 1, the
                        // facing rounds up instead of down. Stepping from 6 to 5 gives facing 3,
                        // not 2, and halfStepTurn records that this happened.
                        if (stepSign < 0 && this.aimAngle % 4 == 1) {
                            Unit.halfStepTurn = true;
                            this.setBaseFacing(aimAngle + 1 >> 1);
                        } else {
                            this.setBaseFacing(aimAngle >> 1);
                        }
                        this.moveMode = 7;
                        this.acted = false;
                        this.elapsed = 0L;
                        Unit.lastDirections[this.slotIndex] = this.faceDir;
                        this.resetTurn();
                        this.enterMoving();
                        return;
                    }
                }
            }
            if (this.dragTurn) {
                this.fast = true;
                this.holdTicks = 1;
            }
            final boolean wonBallOnGround = wonBall && Ball.ballMode == 0;
            if (aimChanged) {
                Unit.hitFlag = false;
                this.prevDirection = this.lastAim;
                if (this.isLeader) {
                    Unit.lastDirections[this.slotIndex] = this.lastAim;
                }
                this.resetTurn();
                if (isNear(this.heading + 4 & 0x7, this.prevDirection) && ((this.board.controlType == 1 && this != Unit.selectedUnit) || ((this.board.controlType == 0 || this == Unit.selectedUnit) && Unit.canAttack)) && Unit.lastOwner != this && Ball.ballMode == 0) {
                    this.faceDir = this.prevDirection;
                    this.deselect();
                    this.select();
                    this.moveMode = 7;
                    this.actionState = 1;
                } else if (wonBallOnGround && this.isLeader) {
                    this.prevDirection = this.faceDir;
                    this.elapsed = 0L;
                    Unit.lastDirections[this.slotIndex] = this.faceDir;
                    this.moveMode = 3;
                    this.acted = false;
                    this.enterMoving();
                } else {
                    this.applyMove();
                    this.actionState = 0;
                    if (this.isLeader) {
                    }
                }
            } else if (wonBallOnGround && (this.board.controlType == 0 || this == Unit.selectedUnit)) {
                this.resetTurn();
                this.prevDirection = this.faceDir;
                this.elapsed = 0L;
                Unit.lastDirections[this.slotIndex] = this.faceDir;
                this.moveMode = 3;
                this.acted = false;
                this.enterMoving();
            } else {
                if ((Ball.ballMode == 10 || Ball.ballMode == 1) && !Ball.ballAirborne) {
                    this.setBaseFacing(angleSector(Ball.ball.velX, Ball.ball.velY) + 4 & 0x7);
                }
                if (Unit.lastOwner != this && Ball.ball.worldZ > 10240 && Ball.ballMode != 4 && Ball.ballMode != 2 && Ball.ballMode != 5) {
                    this.resetAction();
                    boolean highBall = false;
                    if (Ball.ball.velZ < 0 && this.slot != 0) {
                        this.setAction(150);
                        highBall = true;
                    } else {
                        this.setAction(10);
                    }
                    this.resetTurn();
                    if (highBall) {
                        if (this.board.controlType == 0) {
                            this.switchTo();
                        }
                        this.state = 14;
                        setVelocityDir(2560, this.faceDir);
                        Ball.ball.worldX = this.worldX;
                        // The ball is offset by one unit in Y, matching the sign of offsetY. An
                        // offsetY of -300 gives -1, and 0 leaves it level.
                        Ball.ball.worldY = this.worldY + ((Unit.offsetY > 0) ? 1 : ((Unit.offsetY < 0) ? -1 : 0));
                        Ball.ball.worldZ = 14080;
                        Ball.launchBall(4, this.worldX + Unit.offsetX, this.worldY + Unit.offsetY, 0, -1, -1);
                    } else {
                        setVelocityDir(1536, this.faceDir);
                        Ball.ball.worldX = this.worldX;
                        Ball.ball.worldY = this.worldY + ((Unit.offsetY > 0) ? 1 : ((Unit.offsetY < 0) ? -1 : 0));
                        Ball.launchBall(5, this.worldX + Unit.offsetX, this.worldY + Unit.offsetY, 0, -1, -1);
                    }
                } else {
                    if (Unit.dribbler == null || this != Unit.dribbler) {
                        this.velX = 0;
                        this.velY = 0;
                    }
                    int rollSteps;
                    if (Ball.ball.velX == 0 && Ball.ball.velY == 0) {
                        // rollSteps is the number of steps the ball rolls. It is 2 when the ball is still
                        // or no touch action plays, and 6 after action 29 or 30.
                        rollSteps = 2;
                    } else if (this.board.controlType == 1) {
                        if (GLLib.abs(turnDelta(this.faceDir, angleSector(Ball.ball.velX, Ball.ball.velY))) >= 2) {
                            if (this.distance < 1280 && Ball.ballMode == 0) {
                                setVelocityDir(1280, this.faceDir);
                                Ball.ball.worldX = this.worldX + Unit.offsetX;
                                Ball.ball.worldY = this.worldY + Unit.offsetY;
                            } else if (Ball.ballMode == 1 || Ball.ballMode == 10) {
                                this.resetAction();
                            }
                            this.setAction(29);
                            rollSteps = 6;
                        } else if (this.inHeadingArc(Ball.ball.worldX, Ball.ball.worldY)) {
                            this.setAction(30);
                            rollSteps = 6;
                        } else {
                            rollSteps = 2;
                        }
                    } else if ((((this.board.attacksRight && this.faceDir > 0 && this.faceDir < 4) || (!this.board.attacksRight && this.faceDir > 4)) && this.state == 1) || (Unit.dribbler != null && this == Unit.dribbler)) {
                        rollSteps = 2;
                    } else {
                        if (this.distance < 1280 && Ball.ballMode == 0) {
                            setVelocityDir(1280, this.faceDir);
                            Ball.ball.worldX = this.worldX + Unit.offsetX;
                            Ball.ball.worldY = this.worldY + Unit.offsetY;
                        } else if (Ball.ballMode == 1 || Ball.ballMode == 10) {
                            this.resetAction();
                        }
                        this.setAction(29);
                        rollSteps = 6;
                    }
                    setVelocityDir(1280, this.prevDirection);
                    this.resetTurn();
                    // The roll target is 1280 ahead along prevDirection plus rollSteps steps of this
                    // unit's velocity. A velX of 100 with rollSteps 6 adds 600.
                    Ball.moveBallTo(this.worldX + Unit.offsetX + this.velX * rollSteps, this.worldY + Unit.offsetY + this.velY * rollSteps, rollSteps);
                }
            }
        }
    }

    private boolean applyPendingAction() {
        // Whatever the calls below leave in actionState, it is put back to its entry value before
        // updateAi runs.
        final int actionState = this.actionState;
        if (this.action == 2) {
            Unit.targetIndex = -1;
            Unit.attackPending = true;
            if (this.board.controlType == 0) {
                // A human-controlled team returns false here when lastOwner is on the other side.
                // action stays 2 and attackPending stays set.
                if (Unit.lastOwner.board.side != this.board.side) {
                    return false;
                }
                if (this.lastAim == -1) {
                    this.lastAim = this.faceDir;
                }
                // Keypad key code ('1'..'9') matching the facing direction
                if (GameState.pendingKey == -1) {
                    if (this.faceDir == 0) {
                        GameState.pendingKey = 50;
                    } else if (this.faceDir == 1) {
                        GameState.pendingKey = 51;
                    } else if (this.faceDir == 2) {
                        GameState.pendingKey = 54;
                    } else if (this.faceDir == 3) {
                        GameState.pendingKey = 57;
                    } else if (this.faceDir == 4) {
                        GameState.pendingKey = 56;
                    } else if (this.faceDir == 5) {
                        GameState.pendingKey = 55;
                    } else if (this.faceDir == 6) {
                        GameState.pendingKey = 52;
                    } else if (this.faceDir == 7) {
                        GameState.pendingKey = 49;
                    }
                }
                if (this.findNearestTarget()) {
                    this.commandMove(Level.passX, Level.passY, Level.passTarget.slot);
                } else {
                    this.findTarget(GameState.keyToDirection(GameState.pendingKey), 0);
                    this.commandMove(Unit.targetSpotX, Unit.targetSpotY, Unit.targetIndex);
                }
            } else if (this.board.controlType == 1 && this.board.leader.distance < 89600 && findNearestUnit(1 - this.board.side, false).distance < 60 - (5 - GameState.difficulty) / 2 * 30 << 8) {
                final int x = this.elevation + GLLib.random(6, 15);
                final int y = this.patrolY + GLLib.random(-5, 5);
                this.commandMove(this.board.toLocal(x), this.board.toLocal(y), -1);
            } else {
                this.commandMove(this.lastTargetX, this.lastTargetY, -1);
            }
            GameState.chargingFlag = false;
            GameState.pendingKey = -1;
            this.actionState = actionState;
            this.updateAi(2, true);
            return true;
        }
        if (this.action == 3) {
            if (this.board.controlType != 0 && this != Unit.selectedUnit) {
                this.commandWait(this.lastTargetX, this.lastTargetY, 5120);
            } else {
                if (this.canReach(worldX, worldY, 4)) {
                    this.updateTarget();
                } else if (GameState.pendingKey != -1) {
                    this.findTarget(GameState.keyToDirection(GameState.pendingKey), 2);
                } else {
                    this.findTarget(this.faceDir, 2);
                }
                this.commandWait(Unit.targetSpotX, Unit.targetSpotY, 5120);
            }
            GameState.chargingFlag = false;
            GameState.pendingKey = -1;
            Unit.actionStarted = false;
            Unit.hasPath = false;
            Unit.actionReady = false;
            this.actionState = actionState;
            this.updateAi(3, true);
            return true;
        }
        if (this.action == 4) {
            // Charge grows linearly with actionStep in twelfths of maxCharge: maxCharge 2400 at
            // step 6 gives 1200. Outside mode 1 it is replaced by a power value, shifted by 8
            // after the sum, so 20 + 7 - 3 becomes 24 << 8 = 6144.
            int n = Unit.maxCharge * Unit.actionStep / 12;
            if (this.board.mode != 1) {
                if (this.board.mode == 0) {
                    final int frame = this.getFrame(15) / 10;
                    n = GameState.basePower + GameState.randomRange(5, 10) - frame << 8;
                } else {
                    final int frame = this.getFrame(5) / 10;
                    n = GameState.basePower + GameState.randomRange(7, 13) - frame << 8;
                }
            }
            this.updateMovement(n);
            GameState.chargingFlag = false;
            GameState.pendingKey = -1;
            // The actionState that updateMovement leaves decides whether updateAi gets 4 or 3.
            // Only after that check is the entry value restored.
            if (this.actionState == 4) {
                this.actionState = actionState;
                this.updateAi(4, true);
            } else {
                this.actionState = actionState;
                this.updateAi(3, true);
            }
            return true;
        }
        return false;
    }

    private void tryCapture() {
        // Continues only in two cases. One is play mode 0 with lastOwner on this team, state 4 and
        // animAction 15. The other is when this is not lastOwner, there is no targetUnit, and a shot
        // is pending on the board.
        if ((Ball.ballMode != 0 || Unit.lastOwner.board.side != this.board.side || this.state != 4 || this.animAction != 15) && (Unit.lastOwner == this || Unit.targetUnit != null || !this.board.shotPending)) {
            return;
        }
        // This is a separate sprite set to the same sequence and frame, used to read the current
        // frame's duration without changing this unit's own sprite.
        final AnimSprite animSprite = new AnimSprite(this.sprite.getAnimation(), 0, this.paletteIndex);
        animSprite.setSequence(this.animId, -1);
        animSprite.setFrame(this.frameIndex);
        final int frameTicks = animSprite.getFrameDuration();
        int frameLimit = (this.animAction == 15) ? 2 : 1;
        if (frameTicks > 1 && this.frameIndex == --frameLimit && frameTicks - 1 == 0 && this.distance < 5120) {
            this.resetTurn();
            this.deselect();
            final int height = (this.animAction == 15) ? 5120 : 10752;
            // In play mode 0 the ball always starts at height 256. The per-action height applies
            // only in other modes.
            final int releaseZ = (Ball.ballMode == 0) ? 256 : height;
            setVelocityDir(3072, this.faceDir);
            Ball.ball.worldX = this.worldX + Unit.offsetX;
            Ball.ball.worldY = this.worldY + Unit.offsetY;
            Ball.ball.worldZ = releaseZ;
            if (this.state == 2) {
                if ((this.flags & 0x8) != 0x0) {
                    Ball.powerLevel = Ball.shotPower;
                }
                if (Unit.boostEnabled && (this.activeFlag || this.blockedAlt)) {
                    // Boost lowers power by the missing stat levels in eighths of boostStep. Stat
                    // level 5 with boostStep 16 subtracts 6.
                    Ball.powerLevel -= (8 - GameState.levelOf(this.agility2)) * Unit.boostStep / 8;
                }
                Ball.launchBall(0, this.effectX, this.effectY, 0, -1, -1);
                GameState.recordStat(this.board.side, 10);
                if (!GameState.isReplaying()) {
                    ++this.defeats;
                }
                GameState.playSound(45);
            } else if (this.state == 3) {
                Ball.launchBall(1, this.effectX, this.effectY, this.attackRange, -1, -1);
                GameState.recordStat(this.board.side, 10);
                if (!GameState.isReplaying()) {
                    ++this.defeats;
                }
                GameState.playSound(45);
            } else if (this.state == 4) {
                Ball.powerLevel = this.attackMode;
                Ball.launchBall(2, this.effectX, this.effectY, this.attackRange, -1, -1);
                GameState.recordStat(this.board.side, 0);
                if (!GameState.isReplaying()) {
                    ++this.attackCount;
                }
                if (this.isOnTarget()) {
                    GameState.recordStat(this.board.side, 1);
                    if (!GameState.isReplaying()) {
                        ++this.shotsOnTarget;
                    }
                }
                GameState.playSound(44);
            }
            Unit opponent = findNearestUnit(1 - this.board.side, false);
            // Only an opponent that is idle or in state 1 and within 8192 reacts to the shot.
            if (opponent != null && (opponent.state == 0 || opponent.state == 1) && GameState.vectorLength(this.worldX - opponent.worldX, this.worldY - opponent.worldY) < 8192) {
                opponent.applyReaction(3);
            }
            // shotPending is cleared only when the launch above actually happens.
            this.board.shotPending = false;
        }
    }


  private static Unit attackTarget;
  public static Unit activeUnit;
  private static long lastEventTime;
  public static boolean useDistanceCheck;
  private static int speedOffset = Screen.speedBase;
  public static boolean keeperKick;
  public static Unit[] activeByTeam = new Unit[2];
  public static int boundX;
  private static int[] unitXByTeam = new int[2];
  public int ballDirection;
  public int bodyOffsetD;
  private int ballOffsetMax;
  private int ballHeight;
  public boolean slotOccupied;
  public int aiResponse;
  public int pendingState = -1;
  
  private void updateAction()
  {
    int nKicks = 0;
    switch (animAction)
    {
    case 47: 
      nKicks = 2;
      break;
    case 11: 
      if (((board.controlType != 0) && (this != selectedUnit)) || (actionStep < 5))
      {
        // A different unit holding this team's cell gives two kick frames. Otherwise the action
        // resolves after one wait tick.
        if ((cellOwners[board.side] != null) && (cellOwners[board.side] != this)) {
          nKicks = 2;
        } else {
          nKicks = 0;
        }
      }
      else
      {
        nKicks = 2;
      }
      break;
    case 12: 
      nKicks = 2;
      break;
    case 13: 
      nKicks = 2;
      break;
    case 15: 
      nKicks = 2;
      break;
    case 18: 
      if (this.attackRange > 0) {
        nKicks = 2;
      } else {
        nKicks = 1;
      }
      break;
    case 19: 
    case 20: 
      nKicks = 2;
      break;
    case 21: 
    case 22: 
      nKicks = 2;
      break;
    case 25: 
    case 26: 
      nKicks = 1;
      break;
    case 28: 
      nKicks = 2;
      break;
    case 46: 
      nKicks = 4;
      break;
    case 50: 
      nKicks = 1;
      break;
    case 109: 
      nKicks = 5;
      break;
    case 110: 
      nKicks = 3;
      break;
    case 111: 
    case 112: 
      nKicks = 3;
      break;
    case 124: 
      nKicks = 3;
      break;
    case 151: 
    case 152: 
      nKicks = 3;
    }
    int nCurrentDelta = GameState.approxLength(Ball.ball.prevX - this.worldX, Ball.ball.prevY - this.worldY);
    if ((state == 4) && ((animAction == 26) || (animAction == 25)) && (animTicks == nKicks - 1))
    {
      Ball.ball.velX = (Ball.ball.velY = 0);
    }
    else if (distance > nCurrentDelta)
    {
      Ball.ballMode = 7;
      Ball.ball.velX = (Ball.ball.velY = 0);
      // Outside state 4, or during a long pass, the ball snaps back to its previous spot and
      // distance is resynced to it.
      if ((state != 4) || (board.longPass))
      {
        Ball.ball.worldX = Ball.ball.prevX;
        Ball.ball.worldY = Ball.ball.prevY;
        distance = nCurrentDelta;
        ballDirection = angleSector(Ball.ball.prevX - worldX, Ball.ball.prevY - worldY);
      }
      else
      {
        int nKickVelDir = faceDir;
        if ((animAction == 19) || (animAction == 21) || (animAction == 25) || (animAction == 111)) {
          // Operator precedence makes this (faceDir + 2) & 7, so the eight directions wrap: facing
          // 7 gives 1, and facing 0 with the -2 below gives 6.
          nKickVelDir = faceDir + 2 & 0x7;
        } else if ((animAction == 20) || (animAction == 22) || (animAction == 26) || (animAction == 112)) {
          nKickVelDir = faceDir - 2 & 0x7;
        } else if ((animAction == 27) || (animAction == 28)) {
          nKickVelDir = faceDir - 4 & 0x7;
        }
        setVelocityDir(2048, nKickVelDir);
        // The ball is placed at the kick offset only when no set piece is running.
        if (Level.setPieceState == 0)
        {
          Ball.ball.worldX = (worldX + offsetX);
          Ball.ball.worldY = (worldY + offsetY);
        }
      }
    }
    if ((animAction == 13) || (animAction == 47))
    {
      int nMaxBallDepth = animAction == 13 ? 20480 : 17920;
      if (animTicks < nKicks)
      {
        // Height eases from ballHeight toward the cap as frames advance (nKicks - frame of nKicks
        // + 1 steps). With nKicks 2, frame 0 puts the ball two thirds of the way from the cap to
        // ballHeight and frame 1 one third, then the else branch pins it at the cap.
        Ball.ball.worldZ = (nMaxBallDepth + (ballHeight - nMaxBallDepth) * (nKicks + 1 - animTicks - 1) / (nKicks + 1));
        if (distance < 1280)
        {
          setVelocityDir(1280, faceDir);
          Ball.ball.worldX = (worldX + offsetX);
          Ball.ball.worldY = (worldY + offsetY);
        }
      }
      else
      {
        setVelocityDir(1280, faceDir);
        Ball.ball.worldZ = nMaxBallDepth;
        Ball.ball.worldX = (worldX + offsetX);
        Ball.ball.worldY = (worldY + offsetY);
      }
    }
    AnimSprite sp = new AnimSprite(sprite.getAnimation(), 0, paletteIndex);
    sp.setSequence(animId, -1);
    sp.setFrame(animTicks);
    // The kick resolves on frame nKicks. Actions that left nKicks at 0 only bump waitTicks below,
    // so they resolve on the following call instead.
    if (((animTicks == nKicks) && (nKicks != 0)) || (waitTicks > 0))
    {
      waitTicks = 0;
      actionStep = 0;
      if ((Level.setPieceState != 0) && (Level.setPieceTimer > 4))
      {
        Level.setPieceState = 0;
        Level.setPieceTaker = -1;
        Level.setPieceReady = false;
        if ((!GameState.freePlay) && (GameState.matchPhase != 99)) {
          GameState.resumePlay(true);
        } else if (!Level.setPieceTeam.attacksRight) {
          GameState.scrollTo(false, GameState.restartLeftX, GameState.restartLeftY, 18, -1);
        } else {
          GameState.scrollTo(false, GameState.restartRightX, GameState.restartRightY, 18, -1);
        }
        GameState.scheduleEvent(39, 1000);
      }
      // A held ball takes priority over action 13 and the other branches.
      if ((Ball.holdBall) && (Unit.ballOwner == this))
      {
        deselect();
        Ball.holdBall = false;
        // The released ball's Y is kept within ±86271 and its height reset to 20480.
        Ball.ball.worldY = GameState.clamp(Ball.ball.worldY, -86271, 86271);
        Ball.ball.worldZ = 20480;
        if (state == 3)
        {
          Ball.launchBall(0, effectX, effectY, 0, -1, -1);
          GameState.recordStat(this.board.side, 10);
          // Per-unit counters skip replays so replayed kicks are not counted twice. recordStat
          // still runs either way.
          if (!GameState.isReplaying()) {
            defeats += 1;
          }
        }
      }
      else if (animAction == 13)
      {
        velX = (velY = 0);
        deselect();
        if ((state == 2) || (state == 3))
        {
          Ball.launchBall(0, effectX, effectY, 0, -1, -1);
          GameState.recordStat(board.side, 10);
          if (!GameState.isReplaying()) {
            defeats += 1;
          }
          GameState.playSound(45);
        }
        else if (state == 4)
        {
          Ball.powerLevel = ballOffsetMax;
          Ball.launchBall(2, effectX, effectY, attackRange, -1, -1);
          GameState.recordStat(board.side, 0);
          if (!GameState.isReplaying()) {
            attackCount += 1;
          }
          if (isOnTarget())
          {
            if (!GameState.isReplaying()) {
              shotsOnTarget += 1;
            }
            GameState.recordStat(board.side, 1);
          }
          GameState.playSound(44);
        }
      }
      else
      {
        deselect();
        if (state == 2)
        {
          if ((flags & 0x8) != 0) {
            Ball.powerLevel = Ball.shotPower;
          }
          if ((boostEnabled) && ((activeFlag) || (blockedAlt)))
          {
            int iDelta = GameState.levelOf(agility2);
            // Higher stat levels shrink the reduction: boostStep 16 at level 6 removes 16 * 2 / 8
            // = 4.
            Ball.powerLevel -= boostStep * (8 - iDelta) / 8;
          }
          Ball.launchBall(0, effectX, effectY, 0, -1, -1);
          // the pass's receiver (passTarget, used up here) and its kicker, whom chooseAction
          // keeps off the ball for a moment
          Unit.passReceiver = Level.passTarget;
          Level.passTarget = null;
          Unit.lastReleased = this;
          Unit.lastReleaseTime = GameState.currentTime();
          GameState.recordStat(board.side, 10);
          if (!GameState.isReplaying()) {
            defeats += 1;
          }
          GameState.playSound(45);
        }
        else if (state == 3)
        {
          GameState.shotWide = false;
          // World coordinates carry 8 fractional bits, so field constants are shifted by 8 before
          // comparing. Mirroring X lets one test serve both ends.
          if (((!board.attacksRight ? -worldX : worldX) < -GameState.fieldEndX << 8)) {
            if ((worldY < GameState.goalTopY << 8) || (worldY > GameState.goalBottomY << 8)) {
              GameState.shotWide = true;
            }
          }
          if ((slot == 0) || (((GameState.gameMode == 11) && (Level.controlledTeam.side == 0))))
          {
            if (animAction == 110) {
              Ball.launchBall(10, effectX, effectY, attackRange, -1, -1);
            } else {
              // keeperKick is raised only for the duration of this kick call and cleared right
              // after.
              keeperKick = true;
              Ball.launchBall(1, effectX, effectY, attackRange, -1, -1);
            }
            keeperKick = false;
          }
          else if (pendingState == 4)
          {
            pendingState = -1;
            Ball.launchBall(1, effectX, effectY, attackRange, -1, -1);
          }
          else if (board.attacksRight ? worldX < boundX << 8 : worldX > -boundX << 8)
          {
            if ((actionStep == 12) && (isOffscreen()))
            {
              // An offscreen unit at actionStep 12 gets minimal power 2.
              Ball.powerLevel = 2;
              Ball.launchBall(2, effectX, effectY, attackRange, -1, -1);
            }
            else
            {
              Ball.powerLevel = bodyOffsetD;
              Ball.launchBall(10, effectX, effectY, attackRange, -1, -1);
            }
          }
          else
          {
            Ball.launchBall(1, effectX, effectY, attackRange, -1, -1);
          }
          GameState.recordStat(this.board.side, 10);
          if (!GameState.isReplaying()) {
            defeats += 1;
          }
          if ((animAction != 110) && (animAction != 124) && (animAction != 46)) {
            GameState.playSound(45);
          }
        }
        else if (state == 4)
        {
          if (GameState.gameMode == 6) {
            Level.tutorialShot = true;
          }
          Ball.powerLevel = ballOffsetMax;
          if (((flags & 0x4) != 0) && (((board.controlType == 0) && (actionStep >= 6)) || ((board.controlType == 1) && (GameState.randomRange(0, 1) == 0))))
          {
            if (((flags & 0x2) != 0) && (attackRange > 0) && (GameState.randomRange(0, 2) == 0) && (!GameState.specialDisabled)) {
              Ball.launchBall(2, effectX, effectY, attackRange, 150, 0);
            } else {
              Ball.launchBall(9, effectX, effectY, attackRange, -1, -1);
            }
          }
          else if (((flags & 0x2) != 0) && (attackRange > 0) && (!GameState.specialDisabled) && (GameState.randomRange(0, 1) == 0)) {
            Ball.launchBall(2, effectX, effectY, attackRange, 150, 0);
          } else {
            Ball.launchBall(2, effectX, effectY, attackRange, -1, -1);
          }
          GameState.markShot(Ball.ball.worldX, Ball.ball.worldY, Ball.ball.worldZ);
          GameState.recordStat(this.board.side, 0);
          if (!GameState.isReplaying()) {
            attackCount += 1;
          }
          if (isOnTarget())
          {
            if (!GameState.isReplaying()) {
              shotsOnTarget += 1;
            }
            GameState.recordStat(this.board.side, 1);
          }
          GameState.playSound(44);
        }
      }
      // longPass needs ball state 10 or 1, a launch distance (lastPower) of at least 30720, and
      // either a non-zero slot or a zone above -4. It must be computed before lastPower is cleared.
      board.longPass = (((Ball.ballMode == 10) || (Ball.ballMode == 1)) && (30720 <= Ball.lastPower) && ((slot != 0) || (board.zoneOf(Ball.ball.worldX) > -4)));
      // Both boards are kept in step so either side reads the same flag.
      opponentBoard.longPass = board.longPass;
      Level.lastTouchTeam = board.side;
      Ball.lastPower = 0;
      if (Level.setPieceState != 0) {}
    }
    else if (nKicks == 0)
    {
      waitTicks += 1;
    }
  }
  
  private boolean canEngage()
  {
    if ((Level.setPieceState == 0) && (targetUnit != null) && (Ball.ballMode != 3))
    {
      int iDistAI = distance;
      int iRangeTeam = 2;
      int iRangeAI;
      if (board.controlType == 0) {
        iRangeAI = GameState.difficulty <= 1 ? 5 : 3;
      } else if (GameState.difficulty == 0) {
        iRangeAI = 2;
      } else if (GameState.difficulty == 1) {
        iRangeAI = 2;
      } else if (GameState.difficulty == 2) {
        iRangeAI = 4;
      } else if (GameState.difficulty == 3) {
        iRangeAI = 4;
      } else {
        iRangeAI = 5;
      }
      Unit tunit = null;
      if (targetUnit != null) {
        tunit = targetUnit;
      } else if (dribbler != null) {
        tunit = dribbler;
      }
      boolean bAboveTeam = true;
      if (board.controlType == 0)
      {
        if (GameState.difficulty <= 2) {
          bAboveTeam = tunit.elevation > -2;
        }
      }
      else if (GameState.difficulty == 0) {
        bAboveTeam = tunit.elevation > 2;
      } else if (GameState.difficulty == 1) {
        bAboveTeam = tunit.elevation > -2;
      } else if (GameState.difficulty == 2) {
        bAboveTeam = tunit.elevation > -8;
      } else if (GameState.difficulty == 3) {
        bAboveTeam = tunit.elevation > -8;
      }
      // 2048 adds a fixed margin to the range, so range 5 gives 5 << 8 + 2048 = 3328. The target
      // must be on the other team, the ball let go (looseTicks) longer ago than the difficulty
      // delay (waived in mode 9).
      // This unit must not lie in the target's heading arc. At least 2000 ms must have passed
      // since lastEventTime, when the last slide tackle ended.
      if (((iDistAI < ((bAboveTeam ? iRangeAI : iRangeTeam) << 8) + 2048) || ((slot == 0) && (distance < 7680)) ||
              (GameState.approxLength(worldX - targetUnit.worldX, worldY - targetUnit.worldY) < 2048)) && (targetUnit.board.side != board.side) &&
                      ((targetUnit.slot != 0) || ((targetUnit.state != 8) && (targetUnit.state != 7) && (targetUnit.state != 14) && (targetUnit.state != 5))) && (2000L < System.currentTimeMillis() - Unit.lastEventTime) &&
                      ((GameState.gameMode == 9) || ((Unit.looseTicks > (board.controlType == 1 ? GameState.pickByDifficulty(GameState.aiDelayLevel0, GameState.aiDelayLevel1, GameState.aiDelayLevel2, GameState.aiDelayLevel3, GameState.aiDelayLevel4, GameState.aiDelayLevel5) : GameState.pickByDifficulty(GameState.aiDelayLevel2, GameState.aiDelayLevel2, GameState.aiDelayLevel2, GameState.aiDelayLevel5, GameState.aiDelayLevel5, GameState.aiDelayLevel5))) && (!targetUnit.inHeadingArc(worldX, worldY))))) {
        if ((board.controlType == 1) && (targetUnit.state == 0) && (GameState.randomRange(0, 1) > 0)) {
          return true;
        }
        return true;
      }
    }
    return false;
  }
  
  public static Unit findClosestUnit(int side, int iTeamA, int x, int y)
  {
    Unit nearest = null;
    // Units at or beyond this distance are never picked. null comes back when no unit qualifies.
    int distMin = 334848;
    if ((GameState.gameMode == 6) && (side == 0) && (Level.tutorialStep == 9) && (Level.tutorialStep == 9)) {
      nearest = Level.teams[0].units[8];
    } else {
      // Index 0 is skipped, and units with damage or whose slot equals iTeamA are excluded.
      for (int i = 1; i < 11; i++)
      {
        Unit un = Level.teams[side].units[i];
        int dist = GameState.approxLength(un.worldX - x, un.worldY - y);
        if ((un.damageTaken == 0) && (un.slot != iTeamA) && (dist < distMin))
        {
          nearest = un;
          distMin = dist;
        }
      }
    }
    return nearest;
  }
  
  private static void assignAttacker(Unit unitA, Unit tunit)
  {
    if ((unitA.state != 0) || (unitA.hasBall)) {
      boolean bFlee;
      if (unitA.state == 0) {
        bFlee = false;
      } else if (GLLib.currentTime == Ball.kickDeadline) {
        bFlee = GameState.levelOf(unitA.priority) - 2 >= GameState.levelOf(tunit.priority);
      } else if (!useDistanceCheck) {
        bFlee = ((GameState.levelOf(unitA.priority) - GameState.levelOf(tunit.priority) > 3) && (GLLib.currentTime % 10 < 3)) || (tunit.hasBall);
      } else {
        bFlee = (unitA.distance > tunit.distance) && (GLLib.currentTime % 10 < 5);
      }
      if ((targetUnit == tunit) || (dribbler == tunit))
      {
        if (!GameState.isReplaying()) {
          unitA.captureCount += 1;
          unitA.captureTotal += 1;
        }
        if (unitA.board.side == 0) {
          GameState.addBonus(1);
        }
        // secondUnit replaces chaserA when the target is flagged active.
        Unit chaser = Unit.chaserA;
        if (tunit.activeFlag) {
          chaser = secondUnit;
        }
        tunit.deselect();
        chaser.activate();
        chaser.deselect();
        chaseBlocked = true;
        lastSelectTime = GameState.currentTime();
        Unit.attackTarget = tunit;
        activeUnit = chaser;
        // Example: screenScale 100 and speedOffset 40 give 160.
        int speed = screenScale + screenScale - speedOffset;
        Ball chaserBall = Unit.chaserA;
        // Only the offsetX/offsetY side effect is used here, because scale 0 makes the return
        // value 0.
        scaleOffset(speed, chaserBall.velX, chaserBall.velY, 0);
        Ball.launchBall(0, Ball.ball.worldX + offsetX, Ball.ball.worldY + offsetY, 0, -1, -1);
        if (chaser.isLeader)
        {
          chaser.pendingState = 1;
          activeUnit = chaser;
        }
        else if (chaser.board.controlType == 1)
        {
          chaser.aiResponse = 1;
        }
        unitA.state = 1;
        unitA.actionState = 1;
      }
      // 2560 is 10 whole units of height, so this kick is taken only for a low ball.
      if ((Ball.ball.worldZ < 2560) && ((unitA.hasBall) || (unitA.chooseAction())) && (lastOwner != unitA))
      {
        if (unitA.hasBall) {
          unitA.deselect();
        }
        setVelocityDir(5120, unitA.faceDir);
        Ball.launchBall(4, Ball.ball.worldX + offsetX, Ball.ball.worldY + offsetY, 0, -1, -1);
      }
      if (bFlee)
      {
        tunit.setBaseFacing(unitA.faceDir);
        tunit.setAction(BLOCK_FALLING);
        tunit.startAction(40);
      }
      else
      {
        tunit.setAction(BLOCK_STANDING);
        tunit.startAction(12);
      }
      unitA.board.registerTackle(unitA.slot);
      // Read targetUnit and dribbler before clearEngagement runs below.
      unitA.pendingState = ((targetUnit == unitA) || (dribbler == unitA) ? -1 : 1);
      clearEngagement();
    }
  }
  
  private void updateTarget()
  {
    boolean inBand = true;
    int bandX = 0;
    if (!board.attacksRight) {
      bandX = GameState.fieldEndX << 8;
    } else {
      bandX = -135168;
    }
    int bandY = GameState.goalTopY << 8;
    int bandW = GameState.zoneWidth << 8;
    int fullH = GameState.zoneHeight << 8;
    int midEdge = bandY + fullH / 3;
    int lowEdge = -midEdge;
    int bandH;
    if (GameState.pendingKey == 50) {
      bandH = fullH / 3;
    } else if (GameState.pendingKey == 56) {
      bandH = fullH / 3;bandY = lowEdge;
    } else {
      // The remainder of the thirds goes to the middle band: fullH 3001 gives fullH / 3 = 1000 and bandH =
      // 1001.
      bandH = fullH - (fullH / 3 << 1);bandY = midEdge;
    }
    // When this unit stands inside the band, the band is trimmed so that one edge sits at this
    // unit's Y.
    if ((worldY >= bandY) && (worldY <= bandY + bandH))
    {
      inBand = true;
      // This holds whenever worldY < 0, whichever way the team is mirrored.
      if (((worldY < 0) && (!board.attacksRight)) || ((worldY < 0) && (board.attacksRight)))
      {
        bandH = bandH + bandY - worldY;
        bandY = worldY;
      }
      else
      {
        bandH = worldY - bandY;
      }
    }
    else
    {
      inBand = false;
    }
    Unit pickedUnit = null;
    if ((GameState.gameMode == 13) && (selectedUnit != null) && (board.isInArea(selectedUnit.worldX, selectedUnit.worldY))) {
      pickedUnit = selectedUnit;
    } else {
      Vector[] bandUnits = new Vector[2];
      int team = board.side;
      Level lv = Level.teams[team];
      for (int i = 0; i < 2; i++)
      {
        bandUnits[i] = new Vector();
        if (i == 1) {
          lv = Level.teams[(1 - team)];
        }
        for (int j = 1; j < 11; j++)
        {
          Unit u = lv.units[j];
          if ((u.damageTaken == 0) && (u.worldX >= bandX) && (u.worldX <= bandX + bandW) && (u.worldY >= bandY) && (u.worldY <= bandY + bandH)) {
            bandUnits[i].addElement(u);
          }
        }
      }
      int nMax = bandUnits[0].size();
      if (nMax == 0)
      {
        pickedUnit = null;
      }
      else if (nMax == 1)
      {
        pickedUnit = (Unit)bandUnits[0].elementAt(0);
      }
      else if ((board.controlType != 0) && (this != selectedUnit))
      {
        // sort candidates by distance to this unit, nearest first
        for (int i = 0; i < nMax - 1; i++) {
          for (int sortPos = i + 1; sortPos > 0; sortPos--)
          {
            Unit atPos = (Unit)bandUnits[0].elementAt(sortPos);
            Unit beforePos = (Unit)bandUnits[0].elementAt(sortPos - 1);
            int posDist = GameState.approxLength(atPos.worldX - worldX, atPos.worldY - worldY);
            if (GameState.approxLength(beforePos.worldX - worldX, beforePos.worldY - worldY) > posDist)
            {
              bandUnits[0].setElementAt(beforePos, sortPos);
              bandUnits[0].setElementAt(atPos, sortPos - 1);
            }
          }
        }
        // nMax is at most 10 (units 1 to 10), so step is never zero. With nMax 5, step is 2 and
        // actionStep 11 gives 5, clamped to the last index 4.
        int step = 12 / nMax;
        int idx = actionStep / step;
        if (idx >= nMax) {
          idx = nMax - 1;
        }
        pickedUnit = (Unit)bandUnits[0].elementAt(idx);
      }
      else
      {
        pickedUnit = null;
        for (int i = 0; i < nMax; i++)
        {
          Unit nextUnit = (Unit)bandUnits[0].elementAt(i);
          // This keeps the candidate furthest toward positive X, or negative X when mirrored. On a
          // tie the earlier candidate is kept.
          if ((pickedUnit != null) && ((!board.attacksRight ? nextUnit.worldX >= pickedUnit.worldX : nextUnit.worldX <= pickedUnit.worldX))) {
            nextUnit = pickedUnit;
          }
          pickedUnit = nextUnit;
        }
      }
    }
    if ((pickedUnit == null) || (pickedUnit == this))
    {
      // With no candidate, or only this unit, the unit heads for the centre of the zone band.
      int dist = GameState.approxLength(worldX - (bandX + (bandW >> 1)), worldY - (bandY + (bandH >> 1)));
      int dir = angleSector(bandX + (bandW >> 1) - worldX, bandY + (bandH >> 1) - worldY);
      if ((board.controlType != 0) && (this != selectedUnit))
      {
        if (!findTarget(faceDir, 1))
        {
          // The fallback X sign follows the attack direction. Y returns to the centre line.
          targetSpotX = (Level.attackDirection > 0 ? GameState.fallbackX << 8 : -GameState.fallbackX << 8);
          targetSpotY = 0;
        }
      }
      else
      {
        setVelocityDir(dist, dir);
        targetSpotX = (Ball.ball.worldX + offsetX);
        targetSpotY = (Ball.ball.worldY + offsetY);
        targetIndex = -1;
        // Clamping is skipped for direction 0 with a negative patrolY and for direction 4 with a
        // positive one.
        if (((dir != 0) || (patrolY >= 0)) && ((dir != 4) || (patrolY <= 0)))
        {
          targetSpotX = GameState.clamp(targetSpotX, -98304, 98304);
          targetSpotY = GameState.clamp(targetSpotY, -65536, 65536);
        }
      }
    }
    else
    {
      targetSpotX = pickedUnit.worldX;
      targetSpotY = pickedUnit.worldY;
      int dx = 1280;
      int dy = 1280;
      if (!inBand)
      {
        dx = 6400;
        dy = 5120;
      }
      if (pickedUnit.state != 0)
      {
        // bTop is true for a mirrored team with worldY > 0, or an unmirrored one with worldY < 0.
        // It flips the sign of the Y offset.
        boolean bTop = ((worldY <= 0) || (!board.attacksRight != true)) && ((worldY >= 0) || (!board.attacksRight == true)) ? false : true;
        if (!board.attacksRight) {
          // X is shifted by dy toward this team's own end and kept between the field end line and
          // ±135168.
          targetSpotX = GameState.clamp(pickedUnit.worldX + dy, GameState.fieldEndX << 8, 135168);
        } else {
          targetSpotX = GameState.clamp(pickedUnit.worldX - dy, -135168, -GameState.fieldEndX << 8);
        }
        targetSpotY = GameState.clamp(pickedUnit.worldY + (bTop ? -dx : dx), -GLLib.abs(bandY), GLLib.abs(bandY));
      }
    }
    if ((GameState.gameMode == 6) && (Level.tutorialStep == 11)) {
      Level.tutorialTarget = true;
    }
  }
  
  public static void releaseHoverUnits()
  {
    // the winner of the last clash (assignAttacker), which updateAi keeps from the keys, goes too
    activeUnit = null;
    // Entries are reset and nulled per team. Empty entries are left alone.
    if (activeByTeam[0] != null)
    {
      activeByTeam[0].active = false;
      activeByTeam[0].chasePhase = 0;
      activeByTeam[0] = null;
    }
    if (activeByTeam[1] != null)
    {
      activeByTeam[1].active = false;
      activeByTeam[1].chasePhase = 0;
      activeByTeam[1] = null;
    }
  }
  
  private void occupySlot()
  {
    // cellOwners is indexed by team, so updateAction's case 11 sees this unit as the cell owner.
    cellOwners[board.side] = this;
    unitXByTeam[board.side] = worldX;
    slotOccupied = true;
    state = 1;
    actionState = 1;
    busy = true;
    setBaseFacing(board.facingFor(2));
  }
  
  // Rescales the offset vector to the 24-bit signed speed; returns speed * scale / length when both are non-zero.
  public static int scaleOffset(int speed, int vx, int vy, int scale)
  {
    setKickVector(speed, vx, vy);
    // The shift pair sign-extends the low 24 bits, so 0x00FFFFFF becomes -1 while ordinary
    // positive speeds pass unchanged.
    int signedSpeed = speed << 8 >> 8;
    int length = GameState.vectorLength(offsetX, offsetY);
    if (length != 0)
    {
      // Each component is rescaled to the new length: with length 500 and signedSpeed 1000, both
      // components double.
      offsetX = offsetX * signedSpeed / length;
      offsetY = offsetY * signedSpeed / length;
      if (scale != 0) {
        return signedSpeed * scale / length;
      }
    }
    // Zero comes back when length or scale is zero. With zero length the offset is left as
    // setKickVector produced it.
    return 0;
  }

	public static int targetZ;
	public static int focusState;
	private int idleCounter;
	public int delayFrames;
	private int effectZ;
	private int lastBallZ;

	private void updateAi(int bState, boolean sBall) {
		// The best-target parameters are reset on every call, before any early return.
		GameState.bestDstParm = -100;
		GameState.bestIndexParm = 0;
		// Without the ball, an unselected unit only clears actionState. A selected unit that is
		// more than 1280 from the ball runs toward it at full speed and skips the rest of the
		// update. Nearer than that, it stops.
		if (!sBall) {
			if (!hasBall) {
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
            faceDir = angleSector(effectX - worldX, effectY - worldY);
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
            if (bState == 4 && !sBall && isNear(faceDir, angleSector(effectX - worldX, effectY - worldY))) {
            	if (bState == 4) {
                	velY = 0;
                	velX = 0;
            	}
            } else if (sBall && !acted && (Ball.ballMode == 10
                    || Ball.ballMode == 1)
                    && (board.hasTarget ? board.targetKind == 0 : canReach(worldX, worldY, 4) && Ball.trailZ[Ball.trailIndex + 4] > 10240)) {
            	// With the full distance as length, the offsets point straight at the board
            	// target. The unit drifts a sixth of that per step and bounces back a sixth of the
            	// drift. For a target 6000 away this gives about 1000 of drift and a bounce of
            	// about -166.
            	setKickVector(GameState.approxLength(board.targetX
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
                    faceDir = angleSector(board.targetX - worldX, board.targetY - worldY);
                }
                prevDirection = faceDir;
                if (inHeadingArc(effectX, effectY)) {
                    if (bState == 2) {
                        findTarget(faceDir, 0);
                        commandMove(targetSpotX, targetSpotY, targetIndex);
                    } else {
                        findTarget(faceDir, 1);
                        commandWait(targetSpotX, targetSpotY, 0x1400);
                    }

                    effectX = targetX;
                    effectY = targetY;
                    effectZ = moveMode;
                }

                // Keep the move target within reach
                if (GameState.approxLength(effectX - worldX, effectY - worldY) > 0x7800) {
                	// The offsets are built for a sixteenth of the limit and then shifted left by
                	// 4, which puts the point on the limit along the same line: 0x780 << 4 =
                	// 0x7800.
                	setKickVector(0x780, effectX - worldX, effectY - worldY);
                    effectX = worldX + (offsetX << 4);
                    effectY = worldY + (offsetY << 4);
                }
                int kickDx;
                int orderSpeed;
                int kickDy;
                if (board.pendingOrder == 1) {
                    int orderX = board.targetX;
                    int orderY = board.targetY;
                    kickDx = orderX - board.lastX;
                    kickDy = orderY - board.lastY;
                    // Order 1 uses a fixed 1066 when ballMode is 0, or otherwise a sixth of the
                    // order displacement. Other orders use a third. Both are capped at normalRange
                    // below.
                    orderSpeed = Ball.ballMode == 0 ? 1066 : GameState.approxLength(kickDx, kickDy) / 6;
                    setAction(15);
                } else {
                    int orderX = board.targetX;
                    int orderY = board.targetY;
                    kickDx = orderX - board.lastX;
                    kickDy = orderY - board.lastY;
                    orderSpeed = GameState.approxLength(kickDx, kickDy) / 3;
                    setAction(50);
                	GameState.shotB = bState == 4;
                    if (sBall)
                        resetTurn();
                }
                if (orderSpeed > normalRange) {
                    orderSpeed = normalRange;
                }
                setKickVector(orderSpeed, kickDx, kickDy);
                velX = offsetX;
                velY = offsetY;
                // faceDir + 4 & 7 is the sector opposite the facing. A kick that would point roughly
                // backwards is redirected along faceDir with the same strength.
                if (isNear(angleSector(velX, velY), faceDir + 4 & 7)) {
                	setVelocityDir(orderSpeed, faceDir);
                    velX = offsetX;
                    velY = offsetY;
                }

                // The recoil is a fifth of the kick, in the opposite direction.
                bounceX = -velX / 5;
                bounceY = -velY / 5;
                board.pendingOrder = 0;
                // A leader in action 4 reacts with 3 when this unit is within 8192 of it, and with
                // 6 otherwise. This only happens for team side 1 inside the zone while isLeader is
                // off.
                if (board.side == 1 && board.isInArea(worldX, worldY)
                        && !isLeader) {
                    if (leader != null && leader.action == 4) {
                        int enemyDist = GameState.approxLength(worldX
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
                    && (board.hasTarget ? board.targetKind == 0 : canReach(worldX, worldY, 4) && Ball.trailZ[Ball.trailIndex + 4] > 10240)) {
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
                if (GameState.approxLength(dx, dy) > maxDist) {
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
                // back along faceDir only when it is in state 0 or 1 and within 8192.
                Unit allyUnit = findNearestUnit(1 - board.side, false);
                if (allyUnit != null
                        && (allyUnit.state == 0 || allyUnit.state == 1)) {
                    int allyDist = GameState.approxLength(worldX - allyUnit.worldX, worldY - allyUnit.worldY);
                    if (allyDist < 8192) {
                    	allyUnit.startKnockback(faceDir);
                    }
                }
            } else if (sBall
                    && (Ball.ballMode == 1 || Ball.ballMode == 10)
                    && (bState == 4 || bState == 2 && board.isNearOwnGoal(worldX, worldY))
                    && (board.hasTarget ? board.targetKind == 4 : canReach(worldX, worldY, 4) && Ball.trailZ[Ball.trailIndex + 4] > 17920)) {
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
                if (GameState.approxLength(dx, dy) > 0x6400) {
                	setKickVector(0x640, dx, dy);
                    effectX = worldX + (offsetX << 4);
                    effectY = worldY + (offsetY << 4);
                }
                setAction(47);
                Unit allyUnit = findNearestUnit(1 - board.side, false);
                if (allyUnit != null
                        && (allyUnit.state == 0 || allyUnit.state == 1)) {
                    int allyDist = GameState.approxLength(worldX - allyUnit.worldX, worldY - allyUnit.worldY);
                    if (allyDist < 8192) {
                    	allyUnit.startKnockback(faceDir);
                    }
                }
            } else {
                if (sBall) {
                    resetTurn();
                }
                // The back turn and the jump turn only apply in state 3 while the unit is
                // offscreen. The jump turn also needs a random roll and visible set.
                boolean useBackTurn = (bState == 3) && (keyCommand == 12) && isOffscreen();
                boolean useJumpTurn = (bState == 3) && (keyCommand != 12) && isOffscreen() && GameState.randomRange(0, 2) > 1 && visible;
                // A delta of -1 to 1 keeps the heading. A delta of ±2 or ±3 turns the unit two
                // sectors, modulo 8. A delta of 4 restores the facing saved at the end of the
                // previous update.
                switch (turnDelta(faceDir, angleSector(effectX - worldX, effectY - worldY))) {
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
                    faceDir = faceDir - 2 & 7;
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
                    faceDir = faceDir + 2 & 7;
                    break;

                case 4:
                    if (bState == 4 || useBackTurn) {
                        setAction(28);
                    } else if (bState == 2 || bState == 3) {
                        setAction(22);
                    }
                    faceDir = prevDirection;
                    break;
                }
                if (board.side == 1 && board.isInArea(worldX, worldY)
                        && !isLeader) {
                    if (leader != null && leader.action == 4) {
                        int leaderDist = GameState.approxLength(worldX - leader.worldX, worldY - leader.worldY);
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
        prevDirection = faceDir;
        // effectZ holds either a unit index taken from moveMode or 2560. The 0..10 range check
        // keeps other values from indexing units.
        if (bState == 2 && effectZ >= 0 && effectZ < 11
                && board.units[effectZ].state == 1
                && GameState.approxLength(board.units[effectZ].worldX
                        - effectX, board.units[effectZ].worldY
                        - effectY) <= 1280) {
        	board.units[effectZ].resetAction();
        }
	}

	// Tells whether other lies ahead of reference, flipped when other faces backwards
	private static boolean isAheadOf(Unit reference, Unit other) {
		boolean ahead = false;
        // Sectors 1 to 3 compare Y downward, sectors 5 to 7 compare Y upward, and sectors 0 and 4
        // compare X.
        switch (reference.faceDir) {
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
        if (other.faceDir > 4) {
			ahead = !ahead;
		}
		
        return ahead;
	}
	
	public static void clearFocus() {
		// focusState is cleared even when there is no leader.
		if (leader != null) {
			leader.lastAim = -1;
			leader.action = -1;
			leader.dragTurn = false;
			leader.isLeader = false;
			leader.beginTurn(false);
			leader = null;
		}
        focusState = 0;
	}
	
	// Returns the undamaged unit of the team with the smallest distance value
	public static Unit findNearestUnit(int team, boolean includeFirst) {
        // In game mode 6 at stage 9, team 0 always yields unit 8 of level 0 without searching.
        if (GameState.gameMode == 6 && team == 0 && Level.gameStage == 9 && Level.gameStage == 9) {
            return Level.teams[0].units[8];
        }
        Unit best = null;
        int start = includeFirst ? 0 : 1;
        // Units at or beyond 334848 are never chosen, so the result is null when none qualify.
        // Because the comparison is strict, ties keep the lower index.
        int bestDistance = 334848;
        for (int index = start; index < 11; index++)
            if (Level.teams[team].units[index].damageTaken == 0 && Level.teams[team].units[index].distance < bestDistance) {
                best = Level.teams[team].units[index];
                bestDistance = Level.teams[team].units[index].distance;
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
			if (!GameState.isReplaying()) {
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
			// At least one of lastOwner and targetUnit must be non-null, because zone is
			// dereferenced below.
			Ball zone = lastOwner;
			if (zone == null) {
				zone = targetUnit;
			}
			int aimDistance = GameState.approxLength(aimX - worldX, aimY - worldY);
			int startDir = facing;
			int turnDelta = turnDelta(faceDir, angleSector(aimX - worldX, aimY - worldY));
			int zoneDir = angleSector(zone.worldX - worldX, zone.worldY - worldY);
			int ballSpeed = GameState.approxLength(ball.velX, ball.velY);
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
			new StringBuffer("GK          ballSpeed : ").append(ballSpeed * 10 >> 8).append("  inaccuracy : ").append(aimSpread * 10 >> 8).append("  SpdUp : ").append(GameState.levelOf(getFrame(8))).append("  Delay : ").append(delayFrames);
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
				int randomResult = GameState.randomRange(0, GameState.hasBonus != 0 ? 3 : 4);
				if (randomResult < ++odds) {
					canCatch = false;
				}
			} else {
				canCatch = true;
			}
			// In automatic or forced play with no pending id, the action depends only on sideMode,
			// teamSideDir and the sign of worldX. Directions 0 and 1 mirror directions 2 and 3.
			if (((Level.autoMode || GameState.inputState == 0x63 || Level.matchState == 8) && Level.teams[GameState.useAlt ? Level.altBoard : Level.mainBoard].pendingId == -1)) {
				Ball.ballLocked = true;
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
					opponent = lastOwner;
				}
				if (worldY > opponent.worldY) {
					setAction(104);
				} else {
					setAction(103);
				}
				if (opponent != null
						&& (opponent.faceDir == 0 || opponent.faceDir == 4)) {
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
				if (faceDir == 5 || faceDir == 6) {
					int allyDir = angleSector(zone.worldX
							- worldX, zone.worldY - worldY);
					if (allyDir == 6 && turnDelta < 0) {
						faceDir = (faceDir + 2) & 7;
					}
				} else if (faceDir == 7
						&& angleSector(zone.worldX - worldX,
								zone.worldY - worldY) == 6) {
					faceDir -= 2;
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
            saveSpeed += GameState.levelOf(getFrame(8)) - 4 << 5;
            if (moveMode == 0) {
                saveSpeed = saveSpeed * 11 / 10;
            } else if (moveMode == 8) {
                saveSpeed = saveSpeed * 12 / 10;
            }
            Unit luckySub = targetUnit != null ? targetUnit : lastOwner;
            // The catch actions keep the zero velocity set at the start.
            if (animAction != 102 && animAction != 115 && animAction != 116
                    && animAction != 122 && animAction != 123) {
                // Non-skill aims of 15360 or more leave the keeper standing. Aims under 7680 and
                // all skill shots take the later branch.
                if (!isSkillShot && aimDistance >= 7680) {
                    if (aimDistance < 15360) {
                        if (((Level.autoMode || GameState.inputState == 0x63 || Level.matchState == 8) && Level.teams[GameState.useAlt ? Level.altBoard : Level.mainBoard].pendingId == -1)) {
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
                            int diveSpeed = saveSpeed * GameState.approxLength(lockX - worldX, lockY - worldY)
                                    / 7680;
                            new StringBuffer("save speed:").append(diveSpeed);
                            int diveDir = 0;
                            int allyDistance = lastOwner != null ? GameState.approxLength(
                                    worldX - lastOwner.worldX, worldY - lastOwner.worldY)
                                    : 0;
                            // mirrored flips which side of the keeper the ball must be on. On that
                            // side, only actions 101, 113 and 104 dive in sector 4, and all others
                            // use sector 0. On the other side the keeper dives toward the lock
                            // point.
                            if (!board.attacksRight) {
                                if (ball.worldX > worldX) {
                                    if (animAction == 101
                                            || animAction == 113
                                            || animAction == 104) {
                                        diveDir = 4;
                                    }
                                } else {
                                    diveDir = lockDir;
                                }
                            } else {
                                if (ball.worldX < worldX) {
                                    if (animAction == 101
                                            || animAction == 113
                                            || animAction == 104) {
                                        diveDir = 4;
                                    }
                                } else {
                                    diveDir = lockDir;
                                }
                            }
                            // The second argument is 512 when the ally is within 33280. With no
                            // ally, allyDistance is 0, so 512 also applies.
                            setVelocityDir(
                                    GLLib.minOf(diveSpeed, allyDistance < 33280 ? 512 : 1024), diveDir);
                            velX = offsetX;
                            velY = offsetY;
                        }
                    }
                } else {
                    if (isSkillShot) {
                        // With no target and no active unit, or with a target in state 0, the
                        // keeper dives straight along faceDir.
                        if (targetUnit != null
                                && targetUnit.state == 0
                                || targetUnit == null
                                && dribbler == null) {
                            setVelocityDir(768, faceDir);
                        } else if (targetUnit == null && dribbler == null) {
                            int currentFace = faceDir;
                            setVelocityDir(768, GameState.clamp(
                                    currentFace + (ball.velY > 0 ? -2 : 2), 0, 7));
                        } else {
                            int backDir = luckySub.faceDir + 4 & 7;
                            int dirDiff = backDir - faceDir;
                            if (GLLib.abs(dirDiff) > 0) {
                                int passX;
                                int passY;
                                // With an active unit the keeper aims at the ball trail four steps
                                // ahead. Otherwise it aims at the target projected three steps
                                // along its velocity.
                                if (dribbler != null) {
                                    passX = Ball.trailX[Ball.trailIndex + 4];
                                    passY = Ball.trailY[Ball.trailIndex + 4];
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
                                int trailX = Ball.trailX[Ball.trailIndex];
                                int trailY = Ball.trailY[Ball.trailIndex];
                                int trailDir = angleSector(trailX
                                        - worldX, trailY - worldY) & 7;
                                setVelocityDir(768, trailDir);
                            }
                        }
                    } else if (((Level.autoMode || GameState.inputState == 0x63 || Level.matchState == 8) && Level.teams[GameState.useAlt ? Level.altBoard : Level.mainBoard].pendingId == -1)) {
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
                        int diveSpeed = saveSpeed * GameState.approxLength(lockX
                                - worldX, lockY - worldY) / 7680;
                        new StringBuffer("save speed:").append(diveSpeed);
                        int diveDir = 0;
                        int allyDistance = lastOwner != null ? GameState.approxLength(
                                worldX - lastOwner.worldX, worldY - lastOwner.worldY)
                                : 0;
						if (!board.attacksRight) {
							if (ball.worldX > worldX) {
								if (animAction == 101 || animAction == 113
										|| animAction == 104) {
									diveDir = 4;
								}
							} else {
								diveDir = lockDir;
							}
						} else if (ball.worldX < worldX) {
							if (animAction == 101 || animAction == 113
									|| animAction == 104) {
								diveDir = 4;
							}
						} else {
							diveDir = lockDir;
						}
                        setVelocityDir(
                                GLLib.minOf(diveSpeed, allyDistance < 33280 ? 512 : 1024), diveDir);
					}
                    velX = offsetX;
                    velY = offsetY;
                }
            }
            // autoMode lasts for a single save and is cleared after every shot handled here.
            Level.autoMode = false;
		}
	}


    public static int leftBound;
    public static int maxAngle;
    private static int baseRadius = Screen.speedBase;
    private static int scaleFactor = 20;
    private static int[][] table = {{3}, {1, 4}, {2, 3, 5}, {1, 2, 5, 4}, {1, 2, 3, 5, 4}, {1, 2, 3, 3, 5, 4}};
    // the charge limits, in percent of maxCharge, that leave a charge as it is
    private static int[] lowThresholds = {0, 0, 0, 0};
    private static int[] highThresholds = {100, 100, 100, 100};
    public static int[] lowLimits = {0, 0, 0, 0, 0, 0};
    public static int[] highLimits = {100, 100, 100, 100, 100, 100};
    // the shot's tuning, in its plainest form: no extra chances, spreads or margins
    private static int[] dribbleChance = new int[4];
    private static int[] spinChance = new int[6];
    public static boolean attacking;
    private static int[] clampMargins = new int[24];
    private static int[][] ranges = new int[12][2];
    public int armB;
    public int armC;
    private int moveCount;
    public int energy;
    private int attack;
    public int animState;
    public int cooldown;
    private int maxHealth;
    private int lastRating;
    public int ballControl;
    private int prevBaseY;
    private int baseX;
    public int baseY;
    private int facing2;
    public int counter;
    public int targetSlot;
    public int teamId;

    // Scales (dx, dy) to the length power and stores the result in offsetX/offsetY.
    public static void setKickVector(int power, int dx, int dy) {
        int dist = GameState.vectorLength(dx, dy);
        // A zero-length vector yields (0, 0) rather than dividing by zero.
        if (dist == 0) {
            offsetY = 0;
            offsetX = 0;
        } else {
            // Integer division truncates toward zero, so the result can be slightly shorter than
            // power. Callers shift their deltas right by 8 first, which keeps power * dx smaller.
            offsetX = power * dx / dist;
            offsetY = power * dy / dist;
        }
    }

    public static int getTableValue(int col, int row) {
        // row is 1-based (1..6) and col is 0-based, below row. Example: (0, 1) gives 3 and (2, 3)
        // gives 5. Other values throw ArrayIndexOutOfBoundsException.
        return table[row - 1][col];
    }

    public final void setPosition(int x, int y) {
        this.worldX = x;
        this.worldY = y;
    }

    public final void updateStats(int delta) {
        // prevBaseY must be saved before baseY changes.
        prevBaseY = baseY;
        // A negative delta raises these counters: refreshStats passes -1, and updateRating passes
        // -1 or -2.
        this.baseX -= delta;
        this.baseY -= delta;
        this.paceIndex -= delta;
        this.bodyOffsetB -= delta;
        this.attackMode -= delta;
        this.bodyOffsetD -= delta;
        this.baseX = GameState.clamp(this.baseX, 0, 3);
        this.baseY = GameState.clamp(this.baseY, 0, 3);
        // paceIndex is kept in 0..7 because it indexes pathRadiusSteps.
        this.paceIndex = GameState.clamp(this.paceIndex, 0, 7);
        this.bodyOffsetB = GameState.clamp(this.bodyOffsetB, 0, 3);
        this.attackMode = GameState.clamp(this.attackMode, 0, 3);
        this.bodyOffsetD = GameState.clamp(this.bodyOffsetD, 0, 3);
        this.speed = pathRadiusSteps[this.paceIndex];
        this.currentSpeed = this.speed;
        this.carrySpeed = this.speed - baseRadius;
        // Example with speed 60: slot 0 on difficulty 0 or 1 gives 60 / 2 / 3 = 10, otherwise 60 *
        // 4 / 5 = 48.
        this.dashSpeed = (this.slot == 0 && GameState.difficulty <= 1) ? ((this.speed >> 1) / 3) : ((this.speed << 2) / 5);
        // Example: speed 64 gives normalRange 64 * 20 / 16 = 80 and skillRange 80 * 4 / 5 = 64.
        this.normalRange = ((this.speed * scaleFactor) >> 4);
        this.skillRange = (this.normalRange << 2) / 5;
        this.halfSize = (this.baseY << 1) + 2;
        // These move opposite to the counters above. A delta of -1 lowers each by 6, within
        // 55..90.
        this.ballControl += (delta * 6);
        this.priority += (delta * 6);
        this.control += (delta * 6);
        this.attack += (delta * 6);
        this.ballControl = GameState.clamp(this.ballControl, 55, 90);
        this.priority = GameState.clamp(this.priority, 55, 90);
        this.control = GameState.clamp(this.control, 55, 90);
        this.attack = GameState.clamp(this.attack, 55, 90);
        // A defense of 95 or more is left unchanged and is never clamped down to 90.
        if (this.defense < 95) {
            this.defense += (delta * 6);
            this.defense = GameState.clamp(this.defense, 55, 90);
        }
        if (this.slot == 0) {
            // Example: delayFrames 2 and facing2 7 give 2560 - 768 = 1792.
            this.aimSpread = (2560 - ((this.delayFrames * 384) - ((7 - this.facing2) << 6)));
            this.clearance = (256 - (((3 - this.baseY) << 8) + ((this.facing2 - 4) << 6)));
        } else {
            // baseX 0..3 gives 256..2560. baseY 0..3 gives a clearance of 5376 down to 3840.
            this.aimSpread = ((this.baseX * 768) + 256);
            this.clearance = (((3 - this.baseY) << 9) + 3840);
        }
    }

    public final void setRatingBase(int count) {
        this.matchRating = 0;
        // With ratingMode 0 the count argument is ignored.
        if (GameState.ratingMode == 0) {
            this.counter = 0;
        } else {
            this.counter = count;
        }
        this.rating = 0;
    }

    public final int getFrame(int offset) {
        int levelIndex = this.board.side;
        int tier = GameState.lineup[levelIndex][this.slot];
        // Tiers above 10 fall back to the board's player id for this slot.
        if (tier > 10) {
            tier = this.board.playerIds[this.slot];
        }
        int cell = tier % GameState.squadSize[levelIndex];
        // Each team holds 1260 values, that is 30 players × 42 stats, so offset must be 0..41.
        // Example: team 1, cell 2, offset 5 reads index 1349.
        return GameState.playerData[(1260 * levelIndex) + (cell * 42) + offset];
    }

    public final void setCooldown(int delay) {
        if (this.state != 0) {
            beginTurn(false);
        }
        // canAct stays false until currentTime reaches this time.
        this.elapsed = GLLib.currentTime + delay;
    }

    public final void setDirection(int dir) {
        // -1 keeps the current facing.
        this.prevDirection = dir == -1 ? this.facing : dir;
        if (this.board.controlType == 1) {
            beginTurn(false);
        }
    }

    protected final void resetState() {
        this.captureCount = 0;
        this.escapes = 0;
        this.idleCounter = 0;
        this.bruise = 0;
        this.captureTotal = 0;
        this.defeats = 0;
        this.armB = 0;
        this.armC = 0;
        // The cooldown restarts at 60, not 0.
        this.cooldown = 60;
        this.moveCount = 0;
        this.energy = 0;
        this.agility = 0;
        this.attackCount = 0;
        this.shotsOnTarget = 0;
        GameState.statTimer = 0;
    }

    public final void setSlot(int aim) {
        this.lastAim = aim;
        this.action = -1;
        // Clearing the team's cell owner changes the fast-run check in moveToward.
        cellOwners[this.board.side] = null;
    }

    public final void refreshStats() {
        updateStats(-1);
    }

    public final void updateRating() {
        int time;
        // A damageTaken of 1 leaves rating and playerRatings untouched.
        if (this.damageTaken == 1) {
            return;
        }
        time = (((this.energy >> 5) * 5) / GameState.statScale()) / 100;
        int captureTerm = GameState.clamp(this.captureCount, 0, 99);
        int defeatTerm = GameState.clamp(this.defeats, 0, 99);
        int attackTerm = GameState.clamp(this.attackCount, 0, 99);
        // The weights are loaded from the pack once, then reused.
        if (GameState.ratingWeights == null) {
            GLLib.openPack("/1");
            GameState.ratingWeights = (int[][]) GLLib.loadData(9);
            GLLib.closePack();
        }
        // maxHealth + ratingWeights[0][1] must be nonzero.
        this.rating = (((GameState.ratingWeights[0][0] * time) / (this.maxHealth + GameState.ratingWeights[0][1])) + (((GameState.ratingWeights[0][2] * captureTerm) + ((defeatTerm + attackTerm) * GameState.ratingWeights[0][3])) / GameState.statScale()));
        this.matchRating = (this.rating + this.counter);
        this.matchRating = GameState.clamp(this.matchRating, 0, 99);
        // Stats only change when the rating changes, so repeated calls with the same rating do not
        // stack boosts.
        if (this.lastRating != this.rating) {
            this.lastRating = this.rating;
            if (this.matchRating > 90) {
                updateStats(-2);
            } else if (this.matchRating > 70) {
                updateStats(-1);
            }
        }
        this.board.playerRatings[this.board.playerIds[this.slot]] = this.matchRating;
    }

    public final void updateMovement(int heading) {
        int roll = GameState.randomRange(4, 12);
        if (this.isLeader) {
            if (!GameState.hasFlag(8)) {
                GameState.setFlag(8);
            }
        }
        if (this.board.controlType == 0 && boostEnabled && (this.activeFlag || this.blockedAlt)) {
            // Heading is taken as a percentage of maxCharge, which must be nonzero. Below the low
            // threshold the charge becomes 0. Above the high one it becomes twice maxCharge.
            if (((heading * 100) / maxCharge) < lowThresholds[this.bodyOffsetD]) {
                heading = 0;
            } else if (((heading * 100) / maxCharge) > highThresholds[this.bodyOffsetD]) {
                heading = (maxCharge << 1);
            }
        } else if (this.board.controlType == 1 && boostEnabled && (this.activeFlag || this.blockedAlt)) {
            // For controlType 1 the thresholds come from difficulty instead, and roll narrows: 1
            // when zeroed, 8..12 when maxed, 4..8 in between.
            if (((heading * 100) / maxCharge) < lowLimits[GameState.difficulty]) {
                heading = 0;
                roll = 1;
            } else if (((heading * 100) / maxCharge) > highLimits[GameState.difficulty]) {
                roll = GameState.randomRange(8, 12);
                heading = (maxCharge << 1);
            } else {
                roll = GameState.randomRange(4, 8);
            }
        }
        // Flag 0x4 sometimes lowers the charge by 5120.
        if ((this.flags & 0x4) != 0 && GLLib.random(0, 10) < 3) {
            heading -= 5120;
        }
        if (getFrame(5) > 85 && GLLib.random(0, 10) < 3) {
            heading -= 2560;
        }
        GameState.shotPhase = 0;
        if (GameState.gameMode == 6) {
            Level.shotFlag = true;
        }
        if (GameState.scene == 99) {
            Level.resumeTime = (GLLib.currentTime + 50);
            Level.resumed = false;
        }
        // If updateBounds() is true, the unit shoots at goal. Otherwise it picks a target through
        // findTarget and reads the result from targetSpotX/targetSpotY.
        if (updateBounds()) {
            int turn;
            attacking = true;
            if (GLLib.abs(ball.worldX) > 132608) {
                this.targetX = (this.board.attacksRight ? 136448 : -136448);
            } else if (this.board.matchHalf == 0 && GameState.gameMode != 10) {
                this.targetX = (this.board.attacksRight ? 173568 : -173568);
            } else {
                this.targetX = (this.board.attacksRight ? 135168 : -135168);
            }
            if (this.board.controlType != 0 && this != selectedUnit) {
                if (GameState.difficulty > 1) {
                    this.targetY = GameState.randomRange(leftBound - (this.aimSpread << 1), maxAngle + (this.aimSpread << 1));
                } else {
                    // Difficulty 0 or 1 doubles the spread used on harder levels, giving a wider
                    // range.
                    this.targetY = GameState.randomRange(leftBound - (this.aimSpread << 2), maxAngle + (this.aimSpread << 2));
                }
                // The spin roll moves the target 30 past the nearer post, chosen by the sign of
                // targetY.
                if ((GameState.randomRange(0, 99) < spinChance[GameState.difficulty]) && this.board.controlType == 1 && boostEnabled && (this.activeFlag || this.blockedAlt)) {
                    if (this.targetY > 0) {
                        this.targetY = GameState.fieldBottom + 30;
                    } else {
                        this.targetY = GameState.fieldTop - 30;
                    }
                }
            } else {
                int targetDir;
                turn = 0;
                targetDir = GameState.keyToDirection(GameState.pendingKey);
                int offset;
                int sideBias;
                this.targetY = GameState.randomRange(0, 10) - 5;
                if (this.board.attacksRight) {
                    // sideBias is the facing measured from the attack direction (2 when attacking
                    // right, 6 when left), folded into -3..3, with the exact opposite folded to 0.
                    // Example: attacking right with faceDir 7 gives 5, then -3.
                    sideBias = this.faceDir - 2;
                    if (sideBias == 4) {
                        sideBias = 0;
                    } else if (sideBias > 4) {
                        sideBias -= 8;
                    }
                } else {
                    offset = this.faceDir - 6;
                    if (offset == -4) {
                        sideBias = 0;
                    } else if (offset < -4) {
                        // Attacking left mirrors the sign. Example: faceDir 1 gives offset -5,
                        // then 5 - 8 = -3.
                        sideBias = -offset - 8;
                    } else {
                        sideBias = -offset;
                    }
                }
                if (targetDir == -1 && GameState.heldDirection() == this.faceDir) {
                    targetDir = this.faceDir;
                }
                if (targetDir != -1) {
                    // Maps the pressed direction to a turn relative to the attack direction, then
                    // pushes nonzero values out by one. The result is always one of -3, -2, 0, 2
                    // or 3. Example: direction 4 gives 2, then 3.
                    turn = targetDir - 2;
                    if (turn == 4) {
                        turn = 0;
                    } else if (turn == 5) {
                        turn = -1;
                    } else if (turn == 3) {
                        turn = 1;
                    }
                    if (turn != 0) {
                        turn = turn > 0 ? turn + 1 : turn - 1;
                        sideBias = 0;
                    }
                }
                int rollA;
                if (actionStep > 6 && actionStep <= 9) {
                    rollA = GameState.randomRange(1, 3);
                } else if (actionStep > 9) {
                    rollA = GameState.randomRange(2, 5);
                } else {
                    rollA = 0;
                }
                int dist;
                if (targetUnit != null) {
                    dist = GameState.vectorLength(this.worldX - targetUnit.worldX, this.worldY - targetUnit.worldY);
                } else if (lastOwner != null && Ball.ballMode != 10) {
                    dist = GameState.vectorLength(this.worldX - lastOwner.worldX, this.worldY - lastOwner.worldY);
                } else {
                    dist = GameState.vectorLength(this.worldX - activeByTeam[this.board.side].worldX, this.worldY - activeByTeam[this.board.side].worldY);
                }
                int rollB = GameState.randomRange(ranges[(((GameState.difficulty / 2) << 2) + this.bodyOffsetD)][0], ranges[(((GameState.difficulty / 2) << 2) + this.bodyOffsetD)][1]);
                if (dist < 33280) {
                    rollB -= 2;
                }
                if (GameState.manualAim || Level.playMode == 8 || GameState.aimOverride) {
                    if (GameState.aimOverride) {
                        GameState.aimOverride = false;
                        this.targetY = GameState.aimOffset >> 8;
                    } else {
                        offset = (this.board.attacksRight ? GameState.aimOffset : -GameState.aimOffset) >> 8;
                        this.targetY = offset;
                        if (GameState.aimValue > GameState.aimMax - 30) {
                            this.targetY = GameState.fieldBottom + GameState.randomRange(10, 20);
                            offset = this.targetY;
                            this.targetY = this.board.attacksRight ? offset : -offset;
                        } else if (GameState.aimValue < GameState.aimMin + 30) {
                            this.targetY = GameState.fieldTop - GameState.randomRange(10, 20);
                            offset = this.targetY;
                            this.targetY = this.board.attacksRight ? offset : -offset;
                        } else {
                            offset = this.targetY;
                            // The meter position is centred and scaled by 256 before dividing, so
                            // the result is a step from about -5 to 5, each worth 10 units.
                            // Example: aimMin 0, aimMax 200, aimValue 150 gives 12800 / 100 = 128,
                            // then 128 * 5 >> 8 = 2, so targetY grows by 20. aimMax must exceed
                            // aimMin or halfRange is zero.
                            int centered = (GameState.aimValue - ((GameState.aimMax + GameState.aimMin) / 2)) << 8;
                            int halfRange = (GameState.aimMax - GameState.aimMin) / 2;
                            this.targetY = (offset + ((((centered / halfRange) * 5) >> 8) * 10));
                        }
                    }
                    // Manual or overridden aim discards every random and directional offset, so
                    // only the meter decides targetY.
                    rollA = 0;
                    rollB = 0;
                    sideBias = 0;
                    turn = 0;
                } else {
                    // The random offsets take the sign of the pressed turn, or else of the facing
                    // bias. With neither, both are dropped, so a straight shot gets no random
                    // spread.
                    if (turn != 0) {
                        if (turn <= 0) {
                            rollA = -rollA;
                        }
                        if (turn <= 0) {
                            rollB = -rollB;
                        }
                    } else if (sideBias != 0) {
                        if (sideBias <= 0) {
                            rollA = -rollA;
                        }
                        if (sideBias <= 0) {
                            rollB = -rollB;
                        }
                    } else {
                        rollA = 0;
                        rollB = 0;
                    }
                }
                if ((this.flags & 0x4) != 0 && rollA != 0) {
                    if (rollA > 0) {
                        rollA--;
                    } else {
                        rollA++;
                    }
                }
                this.targetY += (rollA + (turn + sideBias) + rollB) * 10;
                // Flag 0x1 gives a 50% chance to pull a target lying within 10 outside a post back
                // by 10.
                if ((this.flags & 0x1) != 0 && GameState.randomRange(0, 99) < 50) {
                    if (this.targetY < GameState.fieldTop && this.targetY > GameState.fieldTop - 10) {
                        this.targetY += 10;
                    } else if (this.targetY > GameState.fieldBottom && this.targetY < GameState.fieldBottom + 10) {
                        this.targetY -= 10;
                    }
                }
                // Close shots (under 33280) are clamped to the goal plus a margin of clampMargins
                // * 10. A clamped value lands 10 inside that margin.
                if (dist < 33280 && GameState.gameMode != 10) {
                    if (this.targetY < GameState.fieldTop - (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10)) {
                        this.targetY = GameState.fieldTop - (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10) + 10;
                    } else if (this.targetY > GameState.fieldBottom + (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10)) {
                        this.targetY = GameState.fieldBottom + (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10) - 10;
                    }
                }
                if ((GameState.randomRange(0, 99) < dribbleChance[this.bodyOffsetD]) && this.board.controlType == 0 && boostEnabled && (this.activeFlag || this.blockedAlt)) {
                    if (this.targetY > 0) {
                        this.targetY = GameState.fieldBottom + 30;
                    } else {
                        this.targetY = GameState.fieldTop - 30;
                    }
                }
                // Only this branch is shifted into the << 8 world units at the end. The AI branch
                // above keeps its values as computed.
                this.targetY <<= 8;
            }

            turn = turnDelta(angleSector((board.toLocal(135168) - this.worldX), (0 - this.worldY)), this.faceDir);
            int targetDist = GameState.vectorLength(this.worldX - this.targetX, this.worldY - this.targetY);
            boolean skillShot;
            if (this.isLeader) {
                skillShot = this.action == 13;
            } else {
                int keeperX = this.opponentBoard.keeper.worldX;
                int keeperY = this.opponentBoard.keeper.worldY;
                int keeperDist = GameState.vectorLength(keeperX - this.worldX, keeperY - this.worldY);
                // The AI lofts only on a 1-in-3 roll, and only when the keeper lies between
                // shooter and target, is within 16384 of the shooter, and is nearer the shooter
                // than the target.
                skillShot = GameState.randomRange(0, 2) == 0
                        && GameState.isBetween(keeperX, keeperY, this.worldX, this.worldY, this.targetX, this.targetY)
                        && keeperDist < 16384
                        && keeperDist < GameState.vectorLength(keeperX - this.targetX, keeperY - this.targetY);
            }
            if (Level.playMode == 7 || Level.subMode == 5) {
                GameState.setPieceShot = true;
            } else {
                GameState.setPieceShot = false;
            }
            if (Level.playMode == 7) {
                GameState.directShot = true;
                // Free kicks (playMode 7) cap actionStep at 10, except in modes 14 and 10.
                if (actionStep > 10 && GameState.gameMode != 14 && GameState.gameMode != 10) {
                    actionStep = 10;
                }
            } else {
                GameState.directShot = false;
            }
            if (Level.playMode == 8 && this != selectedUnit && this.board.controlType == 1 && GameState.randomRange(0, 4) == 0) {
                skillShot = true;
            }
            if (skillShot) {
                GameState.loftedShot = true;
                if (actionStep < 6 && this.opponentBoard.isInArea(this.worldX, this.worldY) && (this.board.controlType == 0 || this == selectedUnit)) {
                    this.moveMode = 0;
                } else {
                    this.moveMode = GameState.randomRange(0, (this.bodyOffsetD * 768) + 256) + heading;
                }
                int maxPower;
                if (this.board.controlType == 0 || this == selectedUnit) {
                    // Example: actionStep 6 and targetDist 22000 give 5 * 22000 / 11 + 25600 =
                    // 35600.
                    maxPower = (actionStep - 1) * targetDist / 11 + 25600;
                } else {
                    maxPower = (GameState.randomRange(4, 8) - 1) * targetDist / 11 + 25600;
                }
                setKickVector(maxPower, (this.targetX - this.worldX) >> 8, (this.targetY - this.worldY) >> 8);
                this.targetX = this.worldX + offsetX;
                this.targetY = this.worldY + offsetY;
                this.pendingAction = 4;
                this.actionState = 3;
            } else {
                GameState.loftedShot = false;
                Level.shotAssist = false;
                if (actionStep < 2 && this.opponentBoard.isInArea(this.worldX, this.worldY) && (this.board.controlType == 0 || this == selectedUnit)) {
                    this.moveMode = 0;
                } else if (this.board.controlType == 1) {
                    this.moveMode = heading;
                } else {
                    if (GameState.gameMode == 10) {
                        // In mode 10 the charge is derived from actionStep, with step 12 divided
                        // by 9 instead of 12.
                        heading = 10240 + (((maxCharge - 10240) * actionStep) / (actionStep == 12 ? 9 : 12));
                    }
                    this.moveMode = GameState.randomRange(0, (this.bodyOffsetD * 768) + 256) + heading;
                }
                int kick;
                if (this.board.controlType == 0 || this == selectedUnit) {
                    if (this.moveMode != 0 && Level.playMode == 8 && (GameState.aimValue < GameState.aimMin + 30 || GameState.aimValue > GameState.aimMax - 30)) {
                        this.moveMode += (7 - GameState.levelOf(getFrame(5))) * GameState.randomRange(10, 35) * 768;
                    }
                    // The kick base drops by 5120 for each bodyOffsetD step, from 51200 at 0 to
                    // 35840 at 3.
                    kick = 51200 - (this.bodyOffsetD * 5120) +
                            (actionStep - 1) * targetDist / 11;
                } else {
                    if (this.board.controlType != 1 && (this.flags & 0x4) != 0 && this.elevation < 10) {
                        roll = GameState.randomRange(8, 12);
                    }
                    kick = 51200 - (this.bodyOffsetD * 5120) +
                            (roll - 1) * targetDist / 11;
                }

                // A turn of 4 cuts the kick to 80% and ±3 to 90%. A turn of ±2 keeps it at full
                // strength.
                if (turn == 4) {
                    kick = (kick * 80 / 100);
                } else if (turn == -3 || turn == 3) {
                    kick = (kick * 90 / 100);
                } else if (turn == -2 || turn == 2) {
                    kick = (kick * 100 / 100);
                }

                if ((this.board.attacksRight && this.targetX < 135168) || (!this.board.attacksRight && this.targetX > -135168)) {
                    // A target short of the goal line is moved out to it.
                    this.targetY = (this.worldY + (((this.board.attacksRight ? 135168 : -135168) - this.worldX) * (this.targetY - this.worldY) / (this.targetX - this.worldX)));
                    this.targetX = (this.board.attacksRight ? 135168 : -135168);
                }
                // Mode 10 keeps the raw target. Other modes rescale the target to lie at kick
                // length from the unit.
                if (GameState.gameMode != 10) {
                    setKickVector(kick, (this.targetX - this.worldX) >> 8, (this.targetY - this.worldY) >> 8);
                    this.targetX = this.worldX + offsetX;
                    this.targetY = this.worldY + offsetY;
                }
                this.actionState = 4;
            }
            if (Level.playMode != 7) {
                // Adds 5 before dividing, so the shot range is rounded to the nearest tenth.
                GameState.shotRange = ((Level.distanceTo(this.worldX, this.worldY) + 5) / 10);
            } else {
                GameState.shotRange = 0;
            }
            // The shot is recorded in board-local coordinates.
            GameState.markShot(this.board.toLocal(this.worldX), this.board.toLocal(this.worldY));
        } else {
            this.actionState = 3;
            if (this.board.attacksRight) {
                if (this.worldX > (-this.boundX << 8)) {
                    findTarget(angleSector(((this.board.attacksRight ? 528 : -528) << 8) - this.worldX, 0 - this.worldY), 3);
                } else {
                    findTarget(this.board.attacksRight ? 2 : 6, 3);
                }
            } else {
                if (this.worldX < (this.boundX << 8)) {
                    findTarget(angleSector(((this.board.attacksRight ? 528 : -528) << 8) - this.worldX, 0 - this.worldY), 3);
                } else {
                    findTarget(this.board.attacksRight ? 2 : 6, 3);
                }
            }
            this.targetX = targetSpotX;
            this.targetY = targetSpotY;
            this.moveMode = 0;
        }
        if (GameState.gameMode == 14) {
            this.targetX = GameState.fieldLeft << 8;
            this.targetY = Level.markerY << 8;
            this.moveMode = (GameState.heightBase + Level.markerHeight) << 8;
        }
        if (GameState.gameMode == 15) {
            this.targetX = GameState.fieldLeft << 8;
            this.targetY = GameState.presetY;
            this.moveMode = GameState.presetHeight >> 8;
            // Piecewise map of the preset height. Examples: 42 → 60, 43 → 77, 83 → 157, 89 → 186,
            // 99 → 220, 104 → 221, 105 → 255. The result is then shifted into << 8 units.
            if (this.moveMode <= 42) {
                this.moveMode += 18;
            } else if (this.moveMode <= 83) {
                this.moveMode = (this.moveMode << 1) - 9;
            } else if (this.moveMode <= 89) {
                this.moveMode = 186;
            } else if (this.moveMode <= 99) {
                this.moveMode = (this.moveMode << 2) - 176;
            } else if (this.moveMode <= 104) {
                this.moveMode = 221;
            } else {
                this.moveMode += 150;
            }
            this.moveMode <<= 8;
        }

        easeTowardsHome();
        if (GameState.gameMode != 10 && !GameState.holdState && !Level.isBusy()) GameState.aimTimer = 0;
    }

    public final int getAnimation() {
        // animState 3 maps to 4. States 2 and 1 map to 3/2 and 1/0, the higher value for roles 1
        // and 4. Anything else maps to 5.
        if (this.animState == 3) {
            return 4;
        } else if (this.animState == 2) {
            return (this.role == 1 || this.role == 4) ? 3 : 2;
        } else if (this.animState == 1) {
            return (this.role == 1 || this.role == 4) ? 1 : 0;
        } else {
            return 5;
        }
    }

    public final boolean canAct() {
        // The unit acts only when it is not in state 10, has finished turning, is idle or has
        // already acted, its cooldown has passed, it is visible or on the field, and its slot
        // action is not 13 unless it is selected.
        return this.state != 10 && this.faceDir == this.prevDirection
                && (this.actionState == 0 || this.acted)
                && GLLib.currentTime >= this.elapsed
                && (this.onScreen || this.visible)
                && (this.board.slotActions[this.slot << 4] != 13 || this.hasBall);
    }

    public final void setTask(int taskSlot) {
        this.pendingAction = 0;
        this.targetSlot = taskSlot;
    }

    public final void knockDown(int mode) {
        this.actionState = 13;
        this.moveMode = mode;
        this.acted = false;
        // pendingMove with acted false makes the knockdown act as a fresh move.
        this.pendingMove = true;
    }

    public final boolean isRunning() {
        return this.animState == 3 || ((this.animState == 2 || this.animState == 1) && (this.role == 1 || this.role == 4));
    }

    public final void moveToward(int targetX, int targetY, boolean z) {
        // The leader does nothing while the ball is loose in open play, no lock is held and a unit
        // is selected.
        if ((this == leader && this.board.ballHolder == -1 && Level.playMode == 0 && !GameState.isLocked() && selectedUnit != null)) {
            return;
        }
        // State 1, isLeader or active gives holdMode 3.
        this.holdMode = (this.state == 1 || this.isLeader || this.active) ? 3 : 0;
        int sector = angleSector(targetX - this.worldX, targetY - this.worldY);
        int dist = GameState.vectorLength(this.worldX - targetX, this.worldY - targetY);
        int turn = turnDelta(this.faceDir, sector);
        int chaseSector = 0;
        Unit chaseTarget = targetUnit != null ? targetUnit : dribbler != null ? dribbler : null;
        if (chaseTarget != null) {
            chaseSector = angleSector(this.worldX - chaseTarget.worldX, this.worldY - chaseTarget.worldY);
        }
        boolean chase;
        if ((this.board.ballHolder == -1 && this.distance > 15360 && ((!this.board.attacksRight && this.worldX > ball.worldX && chaseTarget != null && isNear(2, chaseSector)) || (this.board.attacksRight && this.worldX < ball.worldX && chaseTarget != null && isNear(6, chaseSector)))) || (this.board.ballHolder == -1 && chaseTarget != null && this.slot == chaseTarget.teamId && isFar(this.board.attacksRight ? 2 : 6, chaseTarget.faceDir) && chaseTarget.animAction == 61 && this.distance < 12800) || ((turn < -1 || turn > 1) && (this.facing == this.faceDir && (!this.hasBall && !this.active && this != selectedUnit && this != leader) && ((turn == 4 && targetUnit == null) ? dist <= 10240 : dist <= 12800)) || (((chaseTarget == null || this.slot != chaseTarget.teamId) && chaseTarget != null && dist <= 12800) && (this.board.ballHolder != 1 && !this.isLeader && !this.activeFlag && !this.blockedAlt)))) {
            chase = true;
        } else {
            chase = false;
        }

        // Slot 0 never takes the chase branch unless subState is 14.
        if ((this.slot != 0 || this.subState == 14) && chase) {
            this.prevDirection = this.facing;
            this.actionState = 1;
            this.targetX = targetX;
            this.targetY = targetY;
            if (turn == 4) {
                this.moveMode = 2;
            } else {
                this.moveMode = 1;
            }
        } else {
            this.actionState = 1;
            // Within 1024 of the target the facing is left unchanged.
            if (dist > 1024 && ((!this.activeFlag && !this.blockedAlt) || this.hasBall || this.board.controlType != 1 || isNear(clashPartner().faceDir, sector))) {
                this.prevDirection = sector;
            }
            this.targetX = targetX;
            this.targetY = targetY;
            // Running fast is forced by z, or in open play (playMode 0) when the target is over
            // 51200 away and this unit is not its team's cell owner.
            if (z || (Level.playMode == 0 && dist > 51200 && cellOwners[this.board.side] != this)) {
                this.fast = true;
                if (this.holdMode != 0) {
                    if (this.board.ballHolder == -1 && this != leader && chaseTarget != null && !chaseTarget.inHeadingArc(this.worldX, this.worldY) && this.distance < 12800) {
                        if (turn == 4) {
                            this.moveMode = 2;
                        } else {
                            this.moveMode = 1;
                        }
                    } else {
                        this.holdTicks = 1;
                        this.moveMode = 8;
                    }
                } else if (this.board.ballHolder == -1 && this != leader && chaseTarget != null && !chaseTarget.inHeadingArc(this.worldX, this.worldY) && this.distance < 12800) {
                    if (turn == 4) {
                        this.moveMode = 2;
                    } else {
                        this.moveMode = 1;
                    }
                } else {
                    this.holdTicks = 0;
                    this.moveMode = 0;
                }
            } else {
                this.fast = false;
                if (this.board.ballHolder == -1 && this != leader && chaseTarget != null && !chaseTarget.inHeadingArc(this.worldX, this.worldY) && this.distance < 12800) {
                    if (turn == 4) {
                        this.moveMode = 2;
                    } else {
                        this.moveMode = 1;
                    }
                } else {
                    this.holdTicks = 0;
                    this.moveMode = 0;
                }
            }
            // Every unit but the one with the ball ends with holdTicks 2, overriding the values set
            // above.
            if (!this.hasBall) {
                this.holdTicks = 2;
            }
        }
        // In these play modes the target is clamped to ±135168 on x and ±86272 on y.
        if (Level.playMode == 0 || Level.playMode == 3 || Level.playMode == 5 || Level.playMode == 1 || Level.playMode == 4) {
            this.targetX = GameState.clamp(this.targetX, -135168, 135168);
            this.targetY = GameState.clamp(this.targetY, -86272, 86272);
        }
        // Clearing elapsed drops any delay set by setCooldown, so canAct no longer waits on the
        // clock.
        this.acted = false;
        this.pendingMove = true;
        this.elapsed = 0L;
    }

   public static int targetUnitX;
   public static int targetUnitY;
   public static int targetUnitIndex;
   public static int mostAdvancedIndex;
   private static int initDist;
   private static int centerX;
   private static int bandBaseY;
   public static int bandBaseX;
   // the widest band, in the units of the widths below (not the field's halfWidth)
   private static int bandHalfWidth = 80;
   // the band widths of a ball in the air or on the move, as the ground ball's below: [0] the
   // blocked unit's, then one a skill level
   private static int[] speedTable = {25, 25, 28, 31, 34};
   public static long lastTime;
   private static boolean hasMoved;
   public int skillLevel;
   private long cooldownUntil;

   // Picks the free unit with the smallest distance, skipping this slot and the leader.
   public final boolean selectNearestToBall() {
      boolean found = false;
      int best = -1;
      int index = 1;

      // Slot 0 is never a candidate.
      while(index < 11) {
         if (index != this.slot) {
            Unit unit = this.board.units[index];
            if (unit.damageTaken == 0 && !unit.dead && unit != leader) {
               int unitDistance = unit.distance;
               // best == -1 marks no candidate yet. The strict comparison keeps the lower index on
               // equal distances.
               if (best > unitDistance || best == -1) {
                  targetUnitIndex = index;
                  targetUnitX = unit.worldX;
                  targetUnitY = unit.worldY;
                  best = unitDistance;
               }
            }
         }

         ++index;
      }

      // When false, targetUnitIndex, targetUnitX and targetUnitY keep their old values.
      found = best != -1;
      return found;
   }

   // Picks the free unit furthest along the board's playing direction.
   public final boolean selectMostAdvanced() {
      int bestX = this.board.attacksRight ? 999999 : -999999;
      boolean found = false;

      for(int index = 1; index < 11; index++) {
         if(index != this.slot) {
            Unit unit = this.board.units[index];
            // The sentinel tests let the first qualifying unit through whatever its x.
            if(unit.damageTaken == 0 && !unit.dead && unit != leader && unit != Level.excluded && (this.board.attacksRight && bestX < unit.worldX || bestX == 999999 || !this.board.attacksRight && bestX > unit.worldX || bestX == -999999)) {
               bestX = unit.worldX;
               mostAdvancedIndex = index;
               found = true;
            }
         }
      }

      return found;
   }

   // Computes the band [leftBound, maxAngle] around this unit; returns false when the ball is before bandBaseX outside phase 10.
   public final boolean updateBounds() {
      int offset = 0;
      boolean result = true;
      int ballX = this.board.toLocal(Ball.ball.worldX);
      int ballY = this.board.toLocal(Ball.ball.worldY);
      if (GameState.stage == 7) {
         ballX = this.board.toLocal(this.worldX);
         ballY = this.board.toLocal(this.worldY);
      }

      // On this path leftBound and maxAngle keep their previous values.
      if (ballX < bandBaseX && GameState.gameMode != 10) {
         result = false;
      } else if (this.board.toLocal(this.opponentBoard.leader.worldX) >= ballX && (ballX < initDist || GLLib.abs(ballY) >= centerX) && (this.board.pitchMode != 1 || ballX < bandBaseY || GLLib.abs(ballY) >= limitY)) {
         int dir = this.facing;
         if (!this.board.attacksRight) {
            // Parses as (8 - dir) & 7, mirroring directions for right-to-left boards: 1 becomes 7,
            // while 0 and 4 stay.
            dir = 8 - dir & 7;
         }

         int width;
         if (GameState.gameMode == 10) {
            int level = this.skillLevel;
            // Indexed by skillLevel, so it must be 0 to 3 here.
            width = (new int[]{50, 30, 15, 10})[level];
         } else if (Ball.ballMode != 1 && Ball.ballMode != 0) {
            width = speedTable[this.skillLevel + 1];
            if (Level.difficulty == 0 && (this.flags & 1) != 0 && this.board.isInArea(this.worldX, this.worldY)) {
               // speedTable[0] is reached only by this case; the other skill levels start at index
               // 1.
               width = speedTable[0];
            }
         } else {
            int shift = Ball.ballMode == 0 ? 1 : 0;
            // Mode 0 reads skillLevel 0 to 4 and mode 1 reads 0 to 3.
            int level = this.skillLevel + 1 - shift;
            width = (new int[]{25, 28, 31, 34, 37})[level];
         }

         int range = bandHalfWidth - width;
         // Grows linearly from width at bandBaseX to bandHalfWidth at bandBaseX + 102400. Example: width 30,
         // bandHalfWidth 80, ballX - bandBaseX = 51200 gives 55. The product must fit in an int.
         int spread = (ballX - bandBaseX) * range / 102400 + width;
         int step;
         if (Ball.ballMode != 1 && Ball.ballMode != 0) {
            offset = 8;
            step = 8;
         } else {
            step = 0;
         }

         if (dir != 0 && dir != 4) {
            if (dir == 5 || dir == 6 || dir == 7) {
               spread += offset << 1;
            }
         } else {
            spread += offset;
         }

         if (Ball.ballMode != 1 && Ball.ballMode != 0) {
            spread += GLLib.abs(ballY) >> 12;
         }

         int posY = this.worldY >> 12;
         if (dir == 0) {
            posY -= step << 1;
         } else if (dir == 4) {
            posY += step << 1;
         } else if (dir != 1 && dir != 7) {
            if (dir == 3 || dir == 5) {
               posY += step;
            }
         } else {
            posY -= step;
         }

         // Scales spread by (337 - |posY*16|/3)/337, shifted into <<8 units. Example: spread 55,
         // posY 21 gives 55*225/337 = 36, so half = 9216. Near |posY| 63 the factor reaches zero
         // and beyond it half turns negative.
         int half = spread * (337 - GLLib.abs(posY << 4) / 3) / 337 << 8;
         int center = posY << 8;
         leftBound = center - half;
         maxAngle = center + half;
         if (Level.difficulty == 8) {
            if (this.board.pitchMode == 0) {
               leftBound -= 7680;
               maxAngle += 7680;
            } else {
               leftBound = (GameState.fieldTop << 8) - 768;
               maxAngle = (GameState.fieldBottom << 8) + 768;
            }
         }
      } else {
         // Falls back to a band spanning the screen values with a 768 (3 << 8) margin.
         leftBound = (GameState.fieldTop << 8) - 768;
         maxAngle = (GameState.fieldBottom << 8) + 768;
      }

      return result;
   }

   public final void switchTo() {
      // Re-selecting the current leader does nothing.
      if (leader != this) {
         hasMoved = true;
         // The outgoing leader's turn and input state are cleared before leader is replaced.
         if (leader != null) {
            lastTime = GLLib.currentTime;
            leader.lastAim = -1;
            leader.action = -1;
            leader.isLeader = false;
            leader.fast = false;
            leader.dragTurn = false;
            leader.beginTurn(false);
            leader.holdTicks = 0;
            moveMode = 0;
            leader.pendingAction = -1;
            if (this.slotIndex == -1 && GameState.gameMode == 8) {
               // Takes the opposite of the old leader's slot, treating -1 as 1. Example: old slot
               // 0 gives 1, old -1 gives 0.
               this.claimSlot(1 - (leader.slotIndex == -1 ? 1 : leader.slotIndex));
            }

            Level.showHint = false;
         } else if (GameState.gameMode == 8) {
            this.claimSlot(0);
         }

         this.isLeader = true;
         leader = this;
         if (GameState.gameMode != 8) {
            this.claimSlot(this.board.pendingSlot);
         }

         this.cooldownUntil = 0L;
         if (Level.difficulty == 0 && !this.hasBall && GameState.gameMode != 13) {
            this.pendingAction = 1;
         }

         if (this.slot != 0) {
            this.beginTurn(false);
         }

         // Needs slotIndex of 0 or more, so claimSlot must run first.
         lastDirections[this.slotIndex] = -1;
         this.holdTicks = 0;
         moveMode = 0;
         this.pendingAction = -1;
         GameState.selectUnit(GameState.unitIds[this.slot]);
      }

   }

   public final void markPending() {
      this.action = 4;
   }

   public final void setState(int state) {
      this.state = state;
   }

   public final void markMoveMode() {
      if (this.opponentBoard.leader.state != 8) {
         this.actionState = 5;
      }

   }

   public final void setActionState(int actionState) {
      this.actionState = actionState;
   }

   public final void onRelease() {
      if (this.isLeader) {
         hasMoved = false;
      }

      this.fast = true;
      // While the lead's state is 8, actionState is left unchanged.
      if (this.opponentBoard.leader.state != 8) {
         if (GameState.gameMode == 9) {
            this.actionState = 5;
         } else {
            this.actionState = 6;
         }
      }

   }

   public final void markCounted() {
      this.actionState = 7;
      ++this.counter;
   }

   public final void setBaseFacing(int facing) {
      this.facing = facing;
      setFacing(facing);
   }

   public final void updatePendingAction() {
      // Set to 1 only for the active unit, when no target or dribbler is set and the phase is
      // not 13.
      this.pendingAction = targetUnit == null && dribbler == null && GameState.gameMode != 13 && this.isLeader ? 1 : -1;
   }

   public final void setPrevDirection(int prevDirection) {
      this.prevDirection = prevDirection;
   }

	public static Unit reserveUnit;
	public static int idleTimeout;
	public static int allyMoveStep;
	private static boolean exitPending;
	public static boolean flagged;
	public static int pendingSlot;
	public static long nextActionTime;
	public static boolean actionDone;
	private static boolean cancelFlag;
	static int retreatThreshold;
	public static boolean[] flaggedPlayers = new boolean[2];
	public int runSpeed;
	private int selectedRunSpeed;
	private long actionUntil;
	private long recoverUntil;
	public int receiverSlot;
	public boolean hasHit;
	public boolean sprinting;
	private int bufferIndex;
	private int recordTicks;
	private boolean forceSpecial;
	public int recordSlot;
	public int hitCount;
	public int behavior = -1;
	private int stepCount = 0;
	private int history[] = new int[6];
	public int chainAction = 0;
	private byte movePackets[] = new byte[32];

	/**
	 * Does nothing unless hitPoints is 0. It records movement packets, handles command keys, stops
	 * units at the focus point, then advances the state switch.
	 */
	public final void updateAi()
   {
      if (hitPoints != 0) return;
      if (GameState.gameMode == 6 && board.side == 0 &&
         ((Level.stageMode == 40 && !GameState.isKeyHeld(16)) ||
          (Level.stageMode == 16 && this != leader && !Level.showHint) ||
          (Level.stageMode == 14 && this != leader && Level.selectedSlot == -1))) {
         resetAction(); return;
      }
      if (GameState.gameMode == 6 && Level.stageMode == 29 &&
          this == Level.otherStage.units[0] && targetUnit != null && this != targetUnit &&
          Level.stage.isInArea(Ball.ball.worldX, Ball.ball.worldY)) {
         // Level.eventX and eventY are read right after queueEvent, so the call must stay before
         // the move.
         Level.queueEvent(60, 135168, 0, Ball.ball.worldX, Ball.ball.worldY);
         moveToward(Level.eventX, Level.eventY, false);
      }
      // Record movement packets into a ring of four 8-byte slots
      if (GameState.touchMode == 1) {
         // Each slot holds 8 bytes: the value 11, a direction code, its frame lookup, 0, then
         // projX and projY as low byte followed by high byte. Four slots times 8 fill the 32-byte
         // movePackets, and bufferIndex cycles 0..3.
         if (animAction == 15) {
            movePackets[bufferIndex * 8] = 11;
            int dirCode = faceDir;
            // Direction code: facing 4 gives 3; facing 2, 3 or 7 give 4; any other facing gives 2.
            if (dirCode == 4) dirCode = 3; else
            if (dirCode == 2 || dirCode == 3 || dirCode == 7)   dirCode = 4; else dirCode = 2;
            movePackets[(bufferIndex * 8) + 1] = (byte)dirCode;
            movePackets[(bufferIndex * 8) + 2] = (byte)GameState.frameTable[11].lookup(dirCode); 
            movePackets[(bufferIndex * 8) + 3] = (byte)0;
            GameState.projectPoint(worldX, worldY, worldZ);
            // Only the low 16 bits of each coordinate are kept. For example, projX 300 (0x012C) is
            // stored as 0x2C then 0x01.
            movePackets[(bufferIndex * 8) + 4] = (byte)(GameState.projX &0xFF);
            movePackets[(bufferIndex * 8) + 5] = (byte)(GameState.projX >> 8);
            movePackets[(bufferIndex * 8) + 6] = (byte)(GameState.projY &0xFF);
            movePackets[(bufferIndex * 8) + 7] = (byte)(GameState.projY >> 8);
            bufferIndex = (bufferIndex + 1) % 4;
         } else if ((recordTicks++ % 4 == 0)&&((velX != 0) || (velY != 0))) {
			movePackets[(bufferIndex * 8) + 0] = 11;
		    movePackets[(bufferIndex * 8) + 1] = 6;
		    movePackets[(bufferIndex * 8) + 2] = (byte)GameState.frameTable[11].lookup(6); 
		    movePackets[(bufferIndex * 8) + 3] = (byte)0;                           

			GameState.projectPoint(worldX, worldY, worldZ);
			movePackets[(bufferIndex * 8) + 4] = (byte)GameState.projX;
		    movePackets[(bufferIndex * 8) + 5] = (byte)(GameState.projX >> 8);
		    movePackets[(bufferIndex * 8) + 6] = (byte)GameState.projY;
		    movePackets[(bufferIndex * 8) + 7] = (byte)(GameState.projY >> 8);
			bufferIndex = (bufferIndex + 1) % 4;
         }
         
      } else if (GameState.touchMode == 2) {
         if ((recordTicks++ % 4 == 0)&&((velX != 0) || (velY != 0))) {
            movePackets[(bufferIndex * 8) + 0] = 11;
            movePackets[(bufferIndex * 8) + 1] = 0;
            movePackets[(bufferIndex * 8) + 2] = (byte)GameState.frameTable[11].lookup(0); 
            movePackets[(bufferIndex * 8) + 3] = (byte)0;                           

            GameState.projectPoint(worldX, worldY, worldZ);
            movePackets[(bufferIndex * 8) + 4] = (byte)GameState.projX;
            movePackets[(bufferIndex * 8) + 5] = (byte)(GameState.projX >> 8);
            movePackets[(bufferIndex * 8) + 6] = (byte)GameState.projY;
            movePackets[(bufferIndex * 8) + 7] = (byte)(GameState.projY >> 8);
            bufferIndex = (bufferIndex + 1) % 4;
         }
      }

      if (forceSpecial) {
         // Claim the next slot of the ten-entry record table
         recordSlot = GameState.nextRecord;
         GameState.nextRecord++;
         // Ten records of five ints each. The eleventh claim wraps to slot 0 and overwrites the
         // oldest record.
         if (GameState.nextRecord >= 10) GameState.nextRecord = 0;
         int idx = recordSlot * 5;
         int dir = faceDir & 0x7;
         int flip = 0;
         // Directions 5..7 are mirrored to 3..1 and marked with bit 0x40. For example, facing 6 is
         // stored as 2 | 0x40 = 0x42.
         if (dir > 0x4) { dir = 8 - dir; flip = 0x40; }
         dir = dir|flip;
         GameState.recordTable[idx + 0] = dir;
         GameState.recordTable[idx + 1] = 0;
         GameState.recordTable[idx + 4] = 200;

         forceSpecial = false;
      }
      if (recordSlot >= 0) {
         if ((animAction == 15) || (animAction == ACT_CATCH)) {
            int idx = recordSlot * 5;

            // Screen position in fields 2 and 3 is refreshed only while field 1 is below 4. Field
            // 1 is zeroed when the record is claimed.
            if (GameState.recordTable[idx + 1] < 4) {

               GameState.projectPoint(worldX, worldY, worldZ);
               GameState.recordTable[idx + 2] = GameState.projX;
               GameState.recordTable[idx + 3] = GameState.projY;
            }
         }
      }
      if (hasSlots == false) {
         // A first byte of -1 marks all four packet slots empty.
         for(int i = 0; i <4; i++) movePackets[i * 8] = (byte)(-1);
      }

      if (this == Unit.activeUnit) {
         if ((Level.levelType == 2) && (finished == true)) {
            // Level type 2 alternates two actions. Finishing 0x50 stops the unit; finishing 7
            // flips facing between 2 and 6 and moves at a quarter of screenScale (1170 >> 2 =
            // 292).
            if (animAction == 0x50) {
               setAction(7);
               velY = 0;
               velX = 0;
            } else {
               if (animAction == 7) {
                  if (faceDir == 2) setFacing(6); else setFacing(2);
                  setAction(0x50);
                  setVelocityClamped (screenScale >> 2, faceDir);
                  // offsetX and offsetY are read just after setVelocityClamped, so the velocity
                  // must be copied after that call.
                  velX = offsetX;
                  velY = offsetY;
               }
            }
         } else if (Level.levelType == 12) {
            if ((this.sprite.getSequence() == 0x123) && (finished == true)) {
               setFacing(4);
               setVelocityClamped (screenScale >> 1, faceDir);
               velX = offsetX;
               velY = offsetY;
               setAction(1);
               if (Ball.uiHandler != null) { Ball.uiHandler.showPrompt(0xB, true); }
            }
         }
      } else {
         // A break out of this labelled block skips the rest of command handling, including
         // processInput and the charge reset. Focus and state handling below still run.
         commandInput: {
         // Input is skipped on a tick where Level.lastTick equals GLLib.currentTime.
         if (isLeader && (Level.lastTick != (GLLib.currentTime)) &&
             (
                (GameState.gameMode != 9) ||
                (GameState.inputLocked == false && !GameState.isKeyPressed(11) && !GameState.isKeyPressed(17))
             ) &&
             ((Level.dialogState == 0 && GameState.popupId != 99)||
               (Level.hasPlayerInput && Level.levelType > 4 &&
            	   !(GameState.isKeyHeld(11)|GameState.isKeyHeld(17)| GameState.isKeyHeld(6)| GameState.isKeyHeld(16)))) &&
                (GameState.cutsceneActive == false || Level.cutsceneStep == 4)) {

            if (GameState.gameMode == 6) {
               GLLib.clearPressedKey();
               GameState.flushInput();
               GLLib.clearReleasedKey();
               GameState.flushInput();
            }

            if ((GameState.gameMode == 13) && (this != Unit.ballOwner)) {
               if (behavior == 1) moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
            } else {
               // Offer a hint once per side when the player has been idle
               if ((GameState.hintCooldown < 320) && (GameState.hintCount > 1) &&
                   (System.currentTimeMillis() - GameState.lastHintTime) > 1000) {
                  if ((cellOwners[board.side] == null) && (flaggedPlayers[board.side] == false)) {
                     if ((slot != 0) && (GameState.gameMode != 6)) {
                        Level.showHint = true;
                        flaggedPlayers[board.side] = true;
                        // A cooldown of 1000 is above the 320 limit, so no hint fires again until
                        // the cooldown drops back. flaggedPlayers limits the hint to once per
                        // board index.
                        GameState.hintCooldown = 1000;
                        GameState.hintCount = 0;
                        GameState.lastHintTime = System.currentTimeMillis();
                     }
                  }
               }

               if (keyCommand == 5) {
                  // Steps 0..5 rise by one per tick, then by two. This path runs while holdTime is
                  // at most 50 or the step is already above 5.
                  if (!actionStarted && ((GameState.holdTime <= 50) || (actionStep > 5))) {
                     if (GameState.isKeyHeld(11) && (actionStep < 12)) {
                        if (actionStep <= 5) actionStep++;
                        else actionStep += 2;
                     } else if (cancelFlag == true) {
                        if (actionStep >= 12) actionStep = 12;
                        setPendingAction(2);
                        // the charge ends with its request, so the fire key starts the next one
                        cancelFlag = false;
                        keyCommand = 0;
                     } else {
                        if (hasBall == true && state != 13) {
                           if (attackPending == false) {
                              // Convert the facing into an action code
                              if (GameState.pendingKey == -1) {
                                 // Facings 0..7 map to codes 50, 51, 54, 57, 56, 55, 52, 49. This
                                 // happens only when no action has been chosen yet.
                                 if (faceDir == 0)      GameState.pendingKey = 50;
                                 else if (faceDir == 1) GameState.pendingKey = 51;
                                 else if (faceDir == 2) GameState.pendingKey = 54;
                                 else if (faceDir == 3) GameState.pendingKey = 57;
                                 else if (faceDir == 4) GameState.pendingKey = 56;
                                 else if (faceDir == 5) GameState.pendingKey = 55;
                                 else if (faceDir == 6) GameState.pendingKey = 52;
                                 else if (faceDir == 7) GameState.pendingKey = 49;
                              }

                              if (findNearestTarget() == true) {
                            	     commandMove (Level.cursorX, Level.cursorY, Level.cursorUnit.slot);
                              } else {
                                 findTarget(GameState.keyToDirection(GameState.pendingKey), 0);
                                 commandMove (targetSpotX, targetSpotY, targetIndex);
                              }
                           } else {
                              commandMove (Level.cursorX, Level.cursorY, Level.cursorUnit.slot);
                              // approxLength is compared with 1280 (32*40), the same limit used for
                              // distance further down.
                              if (GameState.approxLength(Level.cursorUnit.worldX-targetX, Level.cursorUnit.worldY-targetY) <= (32*40)) {
                                 Level.cursorUnit.resetAction();
                              }
                           }
                        } else{
                        	setPendingAction(2);
                        }
                        GameState.chargingFlag = false;
                        GameState.pendingKey = -1;
                        attackPending = false;
                        keyCommand = 0;
                        // The 15-tick command cooldown is applied only when the charge reached
                        // step 5.
                        if (actionStep >= 5) nextActionTime = GLLib.currentTime+15;
                     }
                  } else {
                     if (actionStarted == false) {
                        actionStarted = true;
                        // This is an assignment, not a comparison: hasPath keeps the isOffscreen
                        // result for the later steps of this charge. An offscreen start begins at
                        // step 6, an onscreen one at step 4.
                        if (hasPath = isOffscreen()) {
                           actionStep = 6;
                        } else {
                           actionStep = 4;
                        }
                     }
                     if (hasPath == true) {
                        if (cancelFlag == true) {
                           setPendingAction(3);
                        } else {
                           updateTarget();
                           actionReady = true;
                        }
                     } else if (GameState.isKeyHeld(11) && (actionStep < 12)) {
                        actionStep++;
                        if (actionStep > 12) actionStep = 12;
                     } else if (cancelFlag == true) {
                        setPendingAction(3);
                        if (actionStep > 12) actionStep = 12;
                     } else {
                        actionReady = true;
                     }
                     if (actionReady == true) {
                        if ((GameState.gameMode == 6) && (Level.stageMode == 9)) {
                           Level.forceCamera = true;
                           // In stage mode 9 of screen mode 6 the leader is sent to the aim point.
                           // The charge flags are cleared before leaving the block.
                           leader.commandWait (board.aimX, board.aimY, 5120);
                           actionStarted = false;
                           hasPath = false;
                           actionReady = false;
                           break commandInput;
                        }
                        if (hasPath == false) {
                           if (GameState.pendingKey != -1) findTarget(GameState.keyToDirection(GameState.pendingKey), 2);
                           else findTarget(faceDir, 2);
                        }

                        if (hasBall == true && state!=13) {
                           if (GameState.gameMode == 6) {
                              Level.forceCamera = true;
                              if ((Level.stageMode == 9) && (targetUnit != Level.stage.units[8])) {
                                 Level.queueEvent(100, worldX, worldY, Level.stage.units[8].worldX, Level.stage.units[8].worldY);
                                 commandWait (Level.eventX, Level.eventY, 5120);
                              } else if (((Level.stageMode != 19) && (Level.stageMode != 11)) || 
									   (isOffscreen() == false)) {
                                 commandWait (targetSpotX, targetSpotY, 5120);
                              } else {
                                 commandWait(122368, 0, 5120);
                                 Level.skipAnim = true;
                              }
                           } else {
                              commandWait (targetSpotX, targetSpotY, 5120);
                           }
                           GameState.chargingFlag = false;
                           GameState.pendingKey = -1;
                           actionStarted = false;
                           hasPath = false;
                           actionReady = false;
                        } else{
                     	   setPendingAction(3);
                        }
                        // Every resolved charge returns to keyCommand 0, whether or not the unit
                        // was selected.
                        keyCommand = 0;

                        // Cooldown before next command
                        nextActionTime = GLLib.currentTime+15;
                     }
                  }
               } else if (keyCommand == 2) {
                  if ((GameState.isKeyHeld(17)) && (actionStep < 12)) {
                     actionStep++;
                     if (actionStep > 12) actionStep = 12;
                  } else {
                     if ((GameState.gameMode == 6) && (Level.stageMode == 9)) {
                        Level.forceCamera = true;
                        leader.commandWait (board.aimX, board.aimY, 5120);
                        break commandInput;
                     }
                     if (isOffscreen() == true) updateTarget();
                     else findTarget(prevDirection, 2);

                     if (hasBall == true && state != 13) {
                        if (GameState.gameMode == 6) {
                           Level.forceCamera = true;
                           if ((Level.stageMode == 9) && (targetUnit != Level.stage.units[8])) {
                              Level.queueEvent(100, worldX, worldY, Level.stage.units[8].worldX, Level.stage.units[8].worldY);
                              commandWait (Level.eventX, Level.eventY, 5120);
                           } else if (((Level.stageMode != 19) && (Level.stageMode != 11)) ||
                         		  (isOffscreen() == false)) {
                              commandWait (targetSpotX, targetSpotY, 5120);
                           } else {
                              commandWait(122368, 0, 5120);
                              Level.skipAnim = true;
                           }
                        } else {
                           commandWait (targetSpotX, targetSpotY, 5120);
                        }
                        GameState.chargingFlag = false;
                        GameState.pendingKey = -1;
                     } else{
                    	 setPendingAction(3);
                     }
                     keyCommand = 0;
                     nextActionTime = GLLib.currentTime+15;
                  }
               } else if (keyCommand == 3) {
                  if ((GameState.isKeyHeld(6)) && (actionStep < 12)) {
                     actionStep++;
                     if (actionStep > 12) actionStep = 12;
                     // Above step 6 the charge counts as strong, so steps 7..12 set strongCharge.
                     if (actionStep > 6) GameState.strongCharge = true; else GameState.strongCharge = false;
                  } else {
                     if (hasBall == true && state != 13) {
                        // The multiplication comes first so the scaled value keeps precision. For
                        // example, maxCharge 600 at step 6 gives 300.
                        updateMovement (maxCharge * actionStep/12);
                        GameState.chargingFlag = false;
                        GameState.pendingKey = -1;
                     } else {
                    	 setPendingAction(4);
                     }
                     keyCommand = 0;
                     nextActionTime = GLLib.currentTime+15;
                  }
               } else if ((keyCommand != 6) && (keyCommand != 9)) {

                  // New commands start only when there is no player input and one of keys 11, 17,
                  // 6 or 16 was triggered this tick.
                  if ((Level.hasPlayerInput == false) && (GameState.isKeyTriggered(11) || GameState.isKeyTriggered(17) || GameState.isKeyTriggered(6) || GameState.isKeyTriggered(16))) {

                      if ((slot == 0) && (state == 8) && ((animAction == 0x6B) || (animAction == 0x6C))) {
                        if (GameState.isKeyTriggered(11)) {
                            // Pick a random unit from the leading run of ready units
                            int pp=1;
                            // pp ends one below the highest-numbered unit in 1..10 whose animState
                            // is not 1, and stays 1 if all are 1. For example, units 4 and 7 not
                            // at 1 give pp = 6, so any of units 1..6 can be picked, unit 4
                            // included. board.units needs at least 11 entries.
                            for(int xx=1;xx<11;++xx) if (board.units[xx].animState != 1) pp=xx-1;
                            Level.cursorUnit=board.units[GameState.randomRange(1,pp)];
                            commandWait (Level.cursorUnit.worldX, Level.cursorUnit.worldY, 5120);
                        } else {
                           // rx is picked in -150..150 and ry in -200..200. When the roll exceeds
                           // 20, rx is pushed 30..60 further from zero: rx 10 with push 40 becomes
                           // 50, and rx -10 becomes -50.
                           int rx = GameState.randomRange(-120-30, 120+30);
                           int ry = GameState.randomRange(-160-40, 160+40);
                           if (GameState.randomRange(0,100)>20) {
                              int push = GameState.randomRange(30,60);
                              rx = ((rx <= 0) ? -push : push) + rx;
                           }
                           if (!board.attacksRight == false) rx = -rx;
                           // Shifting left by 8 multiplies by 256. For example, rx 150 becomes
                           // 38400.
                           commandWait (rx<<8, ry<<8, 5120);
                        }
                     } else if (active == false && this != dribbler) {

                        if (hasBall == true) {
                           if (state==13 && moveMode==1) {
                              finished=true;
                              holdUntil=0L;
                           }

                           if ((GameState.isKeyPressed(11)) && (state != 13) && (GameState.gameMode != 12)) {
                              keyCommand = 5;
                              actionStep = 0;
                              GameState.chargingFlag = true;
                           } else if ((GameState.isKeyPressed(17)) && (state != 13)) {
                              keyCommand = 2;
                              actionStep = 4;
                              GameState.chargingFlag = true;
                           } else if ((GameState.isKeyPressed(6)) && (state != 13)) {
                              keyCommand = 3;
                              actionStep = 1;
                              GameState.chargingFlag = true;
                           } else if (GameState.isKeyTriggered(16)) {
                              keyCommand = 6;
                              actionStep = 0;
                           }
                        } else {
                           if (((targetUnit != null) && (board != targetUnit.board)) || 
                        		   ((dribbler != null) && (board != dribbler.board))) {
                              if (GameState.isKeyTriggered(17)) {
                                 // In screen mode 8 both cycleLeft and cycleRight run. In other
                                 // modes only cycleRight runs.
                                 if (GameState.gameMode == 8) board.cycleLeft(true);
                                 board.cycleRight(true);
                              } else if (opponentBoard.leader.state != 8) {
                                 boolean r = false;
                                 if (GameState.isKeyTriggered(11)) {
                            if((distance<=(32*40)) && (Level.stageMode != 40))
						{
							markMoveMode();
							 r = true;
						}
					    else
						{
							// The condition above only passes when targetUnit or dribbler is
							// non-null and on another board, so dribbler is non-null whenever
							// targetUnit is null.
							setTask((targetUnit != null) ? targetUnit.slot : dribbler.slot);
							r = false;
						}
                                  } else if (GameState.isKeyTriggered(17)) {
                                    onRelease();
                                    r = true;
                                 } else if (GameState.isKeyTriggered(6)) {
                                    onRelease();
                                 }

                                 // Key 6 calls onRelease but leaves r false, so only keys 11 and
                                 // 17 can lead to updatePendingAction.
                                 if ((r==true) && (behavior == 0)) updatePendingAction();
                              }
                           } else {
                              if ((GameState.gameMode == 13) && (board.sideType == 1)) {
                                 if (GameState.isKeyTriggered(11)) flagged = true;
                              } else {
                                 if (GameState.gameMode != 13) {
                                    behavior = 1;
                                 }

                                 if (board.sideType == 1) {
                                    if (GameState.isKeyTriggered(11)) {
                                       setPendingAction(2);
                                       actionStep=6;
                                     } else if (GameState.isKeyTriggered(17)) {
                                       setPendingAction(3);
                                       actionStep=6;
                                     } else if (GameState.isKeyTriggered(6)) {
                                       setPendingAction(4);
                                      actionStep=6;
                                     }
                                 } else {
                                    if (GameState.isKeyTriggered(17)) {
                                       if (GameState.gameMode == 8) board.cycleLeft(true);
                                       board.cycleRight(true);
                                     } else if (GameState.isKeyTriggered(6)) {
                                       setPendingAction(4);
                                       actionStep=6;
                                     }
                                 }
                              }
                           }
                        }
                     } else {
                        if (GameState.isKeyTriggered(11) && (state != 13) && (GameState.gameMode != 12)) {
                           if ((board.sideType == 1) && (hasBall == true)) {
                              keyCommand = 5;
                              actionStep = 0;
                              GameState.chargingFlag = true;
                           } else if((GameState.gameMode == 13) && (board.sideType == 1) && (hasBall == false)) {
                              // A retreatThreshold of 0 always allows the charge. Otherwise
                              // distance must be under 30% of it; for example, 1000 needs distance
                              // below 300. The threshold is cleared once used.
                              if ((retreatThreshold == 0) || (distance < (retreatThreshold*3)/10)) {
                                 keyCommand = 5;
                                 actionStep = 0;
                                 GameState.chargingFlag = true;
                                 retreatThreshold = 0;
                              }
                           } else {
                              keyCommand = 5;
                              actionStep = 0;
                              cancelFlag = true;
                              if (board.sideType == 1)   GameState.chargingFlag = true;
                           }
                        } else if (GameState.isKeyTriggered(17) && (state != 13)) {
                           if (hasBall == true) {
                              keyCommand = 2;
                              actionStep = 4;
                              GameState.chargingFlag = true;
                           } else if (board.sideType == 1){
                              actionStep = 6;
                              setPendingAction(3);
                           } else {
                              if (GameState.gameMode == 8) board.cycleLeft(true);
                              board.cycleRight(true);
                           }
                        } else if (GameState.isKeyTriggered(6) && (state != 13)) {
                           keyCommand = 3;
                           actionStep = 1;
                           if (board.sideType == 1) GameState.chargingFlag = true;
                        } else if (GameState.isKeyTriggered(16)) {
                           keyCommand = 9;
                           actionStep = 0;
                        }
                     }
                  }
               } else if (hasBall == true) {
                  // Modes 6 and 9 end here for a selected unit. The idle counters restart from the
                  // current time.
                  knockDown(pendingSlot);
                  actionStep = 0;
                  keyCommand = 0;
                  pendingSlot = -1;
                  GameState.idleTime = 0L;
                  GameState.idleCount = 0;
                  GameState.idleStart = System.currentTimeMillis();
               }

               if (actionState == 1 || actionState == 0) {
                  int sv= slotIndex;
                  // processInput sees board.index when slotIndex is -1. The saved value is
                  // restored right after.
                  if (slotIndex == -1) slotIndex = board.side;
                  processInput();
                  slotIndex = sv;
               }

               // Charge state is dropped when unit 0 on either board is selected, or when charging
               // is still flagged with no charge mode and no pending action 2, 3 or 4. The
               // fallback fields are cleared only in the first case.
               if (board.units[0].hasBall == true || opponentBoard.units[0].hasBall == true ||
                   (keyCommand == 0 &&
                    (pendingAction != 2 && pendingAction != 4 && pendingAction != 3) &&
                   GameState.chargingFlag == true)) {
                  GameState.chargingFlag = false;
                  GameState.pendingKey = -1;
                  actionStarted = false;
                  hasPath = false;
                  actionReady = false;
                  if (board.units[0].hasBall == true || opponentBoard.units[0].hasBall == true) {
                     fallbackIndex = -1;
                     fallbackSide = -1;
                  }
               }
            }
         }
         }

         // Stop a unit that reached the focus point on screen and turn it toward the focus unit
         if ((Level.dialogState == 5 && Level.levelType == 6) || Level.autoMove) {
            if ((board.side == Level.focusTeam) && (slot != 0) && (GameState.focusEnabled) &&
            		(((Level.focusUnit == null) || (slot != Level.focusUnit.slot)) && ((Level.altFocusUnit == null) || (slot != Level.altFocusUnit.slot)))) {
            	GameState.projectPoint(worldX, worldY, 0);
            	// The bounds are strict, so the projected point must be within 9 pixels of the
            	// focus on each axis.
            	if (((GameState.projX<GameState.focusX+10) && (GameState.projY<GameState.focusY+10)) &&
            			((GameState.projX>GameState.focusX-10) && (GameState.projY>GameState.focusY-10))) {
                  if (Level.dialogState == 5 || Level.autoMove) {
                     velY = 0; velX = 0; pendingTurn = false;
                     board.focusSlot = slot;
                     // With no focus unit the unit stops without turning.
                     if (Level.focusUnit != null) {
                        setFacing(angleSector((Level.focusUnit.worldX-worldX), (Level.focusUnit.worldY-worldY)));
                        // flipX is first taken from the sector toward the focus unit. Then facing
                        // collapses to 1 or 0, and if the focus board is not mirrored flipX is
                        // recomputed from faceDir.
                        flipX = (faceDir > 4);
                        if (faceDir > 2) setFacing(1); else setFacing(0);
                        if (!Level.focusUnit.board.attacksRight == false) flipX = (faceDir > 0 && faceDir < 4);
                     }
                     playAnimEx (297, false, pendingTurn);
                  }

                  velY = 0; velX = 0;
                  pendingTurn = false;
                  setActionState (11);
                  // Targeting its own position makes the unit stay put after it halts.
                  targetX = worldX;
                  targetY = worldY;
                  moveMode = 0;
               }
            }
         }

         if (hasHit == true) {

            int fDest = angleSector ((Ball.ball.worldX - worldX), (Ball.ball.worldY - worldY));
            if (this.faceDir != fDest) {
               setBaseFacing(fDest);
               resetAction();
            }

            if (Level.highBallMode == true) {
               // A ball above 0xA00 (2560) triggers action 118. Otherwise the slot is locked at
               // once, just as it is when 118 finishes.
               if (Ball.ball.worldZ > 0xA00) {
                  setAction(118);
               } else {
                  hitCount = 0;
                  board.lockedSlots[slot] = true;
               }
            }

            if ((animAction == 118) && (finished == true)) {
               hitCount = 0;
               board.lockedSlots[slot] = true;
            }

            // Try to catch the ball when it passes through this unit's height band
            if ((Level.catchDisabled == false) && ((Ball.ballMode == 9) || (Ball.ballMode == 2))) {

               SpriteRenderer sr = sprite.getAnimation();
               int y1 = sr.getFrameY(this.frameNo) / 2;
               int y2 = (sr.getFrameHeight(this.frameNo) / 2) + y1;

               GameState.projectPoint(worldX, worldY, 0);

               y1 = GameState.heightAbove (GameState.projY, (y1 + GameState.projY));
               y2 = GameState.heightAbove (GameState.projY, (y2 + GameState.projY));
               if ((Ball.ball.worldZ > y2) && (Ball.ball.worldZ <= y1) && (this == findNearestUnit(board.side, false))) {
                  if (Ball.canReachLine(worldX, worldY, 0) == true) {
                     int prob = GameState.randomRange(1, 10);
                     int h = y1 - y2;
                     // Catch band: y1 is the top and y2 the bottom, so h = y1 - y2. Above y2 +
                     // 8h/9 the grab needs prob <= 5. Above one third of the way up it needs prob
                     // <= 8, and below that prob <= 7. With y2 = 0 and y1 = 90 the cut points are
                     // 80 and 30.
                     if (Ball.ball.worldZ > y2 + ((h<<3) / 9)) {
                        if (prob <= 5)  {
                           Ball.grab(this);
                           // After a grab, hasHit is cleared on field units 1..10 so no other unit
                           // tries for the same ball. Unit 0 is not cleared here.
                           for(int i = 1; i < 11; i++) board.units[i].hasHit = false;
                        }
                     } else if (Ball.ball.worldZ > (y2 + y2 + y1)/3) {
                        if (prob <= 8) {
                           Ball.grab(this);
                           for(int i = 1; i < 11; i++) board.units[i].hasHit = false;
                        }
                     } else {
                        if (prob <= 7) {
                           Ball.grab(this);
                           for(int i = 1; i < 11; i++) board.units[i].hasHit = false;
                        }
                     }
                  }
               }
            }
         } else {
            if (hasBall == true){
            	idleTimeout++;
            }else if (lastOwner == this){ 
            	allyMoveStep+=Unit.moveStep;
            }

            if (behavior == 0 && hasMoved == true && chaseBlocked == false) {
               Ball receiver = opponentBoard.units[receiverSlot];
               int receiverDistance = GameState.approxLength(receiver.worldX - worldX, receiver.worldY - worldY);
               if (state == 9 && animAction == 0) {
                  finished = true;
               }
               if (receiverDistance < 2048) {
                  board.preparePass(slot, receiverSlot);
                  // approxLength is compared with runSpeed. When close to the receiver the unit
                  // follows the pass point at the sprinting setting; when far it always runs fast.
                  if (GameState.approxLength(Level.passX - worldX, Level.passY - worldY) < runSpeed) {
                     beginTurn(false);
                     setBaseFacing(facing);
                  } else {
                     moveToward(Level.passX, Level.passY, sprinting);
                  }
               } else {
                  board.preparePass(slot, receiverSlot);
                  if (GameState.approxLength(Level.passX - worldX, Level.passY - worldY) < runSpeed) {
                     updatePendingAction();
                  } else {
                     moveToward(Level.passX, Level.passY, true);
                  }
               }
            }

            if ((animId != 308 && animId != 309) || finished == false) {
               if (visible == true && hasBall == true && animId >= 122 && animId <= 125) {
                  // The bounds check comes first so history[comboIndex + 1] stays inside the six
                  // entries.
                  if ((animTicks < (history.length - 1) && history[animTicks + 1] < 0)) finished = true;
                  else {
                     if (finished == true) {
                        if (history[animTicks] > 0) {
                           history[animTicks]--;
                           animTicks--;
                           finished = false;
                        }
                     } else if (animTicks > 0 && history[animTicks - 1] > 0) {
                        history[animTicks - 1]--;
                        animTicks--;
                     }
                  }
               }

            switch(state) {
            case 0:
            case 1:
               if (finished == false && pendingTurn == false) {
                  if (isIdleAction(animAction)) {
                     if (hasPendingReaction() == true) {
                        performReaction();
                        return;
                     }
                     if (hasPendingAlert() == true) performAlert();
                     return;
                  }
                  if ((animAction != 29 && animAction != 30) || hasBall == false) {
                     return;
                  }
                  // Leaving the switch with break makes this unit the ball holder at the end of
                  // the switch. Returning here instead would skip that.
                  break;
               }
               if (actionState == 7) {
                  shoot(false);
                  return;
               }

               // A feint happens only when randomRange(0,5) returns 0 and the unit's opposite facing
               // is far from the target's facing.
               if (canEngage() == true && GameState.gameMode != 6) {
                  if ((GameState.gameMode != 9) && (isLeader == false) &&
                      ((slot != 0) || (board.isInArea(worldX, worldY) == false)) &&
                      (isFar((faceDir + 4) & 0x7, targetUnit.faceDir) == true) && 
                      (GameState.randomRange(0,5) <= 0)) {
                     tryRetreat();
                     return;
                  }
                  engage();
                  return;
               }

               // Shot states 2..4 take the new direction at once. Other states rotate first.
               if ((prevDirection & 0x7) != (faceDir & 0x7)) {
                  if (hasPendingReaction() == true) { performReaction(); return; }
                  if (hasPendingAlert() == true) { performAlert(); return; }
                  if (this == dribbler && faceDir == facing) return;
                  if (actionState != 2 && actionState != 3 && actionState != 4) {
                     rotate();
                     return;
                  }
                  prevDirection = faceDir;
                  return;
               }
               switch(actionState) {
               case 0:
                  resetAction();
                  break;
               case 1:
                  calcMovementAttack();
                  break;
               case 2:
                  startShot(2, false);
                  break;
               case 3:
                  startShot(3, false);
                  break;
               case 4:
                  startShot(4, false);
                  break;
               case 5:
                  engage();
                  break;
               case 6:
                  tryRetreat();
                  break;
               case 8:
                  startEscape();
                  break;
               case 11:
                  selectAction();
                  break;
               case 13:
                  enterMoving();
                  break;
               default:
                  break;
               }

               if (hasPendingReaction() == true) {
                  performReaction();
                  return;
               }
               if (hasPendingAlert() == true) performAlert();
               return;
            case 2:
            case 3:
            case 4:
               if (finished == true) {
                  if (animAction != 47 && animAction != 36 && animAction != 50) {
                     // Keep the unit inside the vertical field limits
                     if (worldY > 86272) {
                        resetAction();
                        moveToward(worldX, 86272, false);
                     } else if (worldY < -86272) {
                        resetAction();
                        moveToward(worldX, -86272, false);
                     } else if (state == 3) {
                        startAction(halfSize >> 1);
                     } else {
                        resetAction();
                     }
                  } else {
                     enterDeath();
                  }
                  if (isLeader == true) {
                     return;
                  }
                  return;
               }
               if (hasBall == true) {
                  // the unit on the ball plays its kick: updateAction moves the ball and lets it go
                  updateAction();
                  return;
               }
               if (animAction != 15 && animAction != 36 && animAction != 50) {
                  if (state == 2) {
                     if (flaggedPlayers[board.side]) {
                        flaggedPlayers[board.side] = false;
                        if (slot != 0) {
                           showAssist();
                           if (board.pendingCount == 0) {
                              keyCommand = 5;
                              actionStep = 0;
                              return;
                           }
                        }
                        return;
                     }
                     // During action 13 the unit stops once it is more than 1280 (by approxLength)
                     // from the board anchor.
                     if (animAction == 13 && GameState.approxLength(worldX - board.anchorX, worldY - board.anchorY) > 1280) {
                        velY = 0;
                        velX = 0;
                        return;
                     }
                  }
                  return;
               }
               // Friction starts at combo frame 1, or at frame 2 for action 15.
               if (animTicks >= ((animAction != 15) ? 1 : 2)) {
                  applyFriction();
               }
               if (velX == 0 && velY == 0) {
                  return;
               }
               updateAction();
               return;
            case 5:
               if (finished  == true) {
                  finishEngage();
                  lastEventTime = System.currentTimeMillis();
                  resetAction();
                  return;
               }
               if (animTicks < 4) engageStep();
               return;
            case 6:
               // easeFrame below 70 allows 1 feint step, 70..79 allows 2, and 80 or more allows 3.
               int lastFrame = 2;
               if (easeFrame < 70) lastFrame = 1;
               else if (easeFrame >= 80) lastFrame = 3;

               if (finished == true) {
                  finishEngage();
                  if (targetUnit != null) {
                     startAction(halfSize);
                  } else {
                     behavior = 1;
                     resetAction();
                  }
                  if ((isLeader == true) && (hasMoved == false)) hasMoved = true;
                  return;
               }
               if (animTicks < lastFrame) {
                  feintStep();
               }
               return;
            case 7:
               if (Level.dialogState == 6) {
                  setState(0);
                  setActionState(0);
                  return;
               }
               updateMovement();
               return;
            case 8:
            {
               if (hasBall == false) beginTurn(false);
               int dcur=-1;
               // Keys 1 to 4 choose directions 1, 5, 7 and 3 for moving the cursor to another
               // unit.
               if (GameState.isKeyTriggered(1)) { dcur=1; }
               if (GameState.isKeyTriggered(2)) { dcur=5; }
               if (GameState.isKeyTriggered(3)) { dcur=7; }
               if (GameState.isKeyTriggered(4)) { dcur=3; }
               if (Level.cursorUnit != null) {
                  if ((dcur!=-1) && (Level.cursorUnit.findTarget(dcur, 4) == true)) {
                     Level.cursorUnit = Level.teams[board.side].units[targetIndex];
                  }
                  Level.markerX = Level.cursorUnit.worldX;
                  Level.markerY = Level.cursorUnit.worldY;
                  // The marker holds world coordinates only for a moment. It ends up in screen
                  // coordinates.
                  GameState.projectPoint(Level.markerX, Level.markerY, 0);
                  Level.markerX = GameState.projX;
                  Level.markerY = GameState.projY;
               }

               if (isLeader == true && idleTimeout > 100) {
                  findTarget(faceDir, 3);
                  commandWait (targetSpotX, targetSpotY, 5120);
               }

               if (finished == true) {
                  if (animAction != 104 && animAction != 103) {
                     if ((GameState.gameMode == 0) && (animAction == 108) && (Level.dialogState == 0)
                           && (board.isInArea(worldX, worldY) == false) && (slot != 0)) {
                        advanceMove(0);
                        return;
                     }
                     if (actionState == 3) {
                        effectX = targetX;
                        effectY = targetY + 256;
                        effectZ = moveMode;
                        launchEffect();
                     }
                     return;
                  }
                  // Finishing action 103 or 104 requests an exit and starts the special action
                  // again.
                  Ball.exitRequested = true;
                  exitPending = false;
                  startEscape();
               }
               return;
            }
            case 9:
               // State 9 ends on time alone: actionFinished is overwritten by whether
               // cooldownUntil has passed.
               finished = (cooldownUntil <= GLLib.currentTime);
               if (finished == true) {
                  velY = 0; velX = 0;
                  if (animAction == BLOCK_FALLING) {
                     enterDeath();
                     return;
                  }
                  if (recoverUntil <= GLLib.currentTime) {
                     if (actionState == 5) {
                        if (canEngage() == true) {
                           engage();
                           return;
                        }
                        resetAction();
                        return;
                     }
                     if (actionState != 1) {
                        resetAction();
                        return;
                     }
                     resetAction();
                     if (isLeader == true) {
                        return;
                     }
                     return;
                  }
                  // The cooldown is over but recovery is still pending, so the unit holds action 0
                  // until recoverUntil passes.
                  setAction(0);
                  return;
               }
               applyFriction();
               return;
            case 10:
               if ((animAction >= 2) && (animAction <= 9)) {
                  if (hasPendingReaction() == true) {
                     performReaction();
                  } else if (hasPendingAlert() == true) {
                     performAlert();
                  }

                  // Bumping actionUntil by one each tick while the animation plays stops the play
                  // time eating into the timed run checked below.
                  if (finished == false) {
                     actionUntil++;
                     return;
                  }
                  setAction(1);
                  return;
               }
               // The unit keeps running while GLLib.currentTime has not passed actionUntil. In screen mode
               // 9 with action 16 it holds instead. Once time is up the state drops to 1.
               if (GLLib.currentTime <= actionUntil) {
                  if (GameState.gameMode == 9 && animAction == BLOCK_STANDING) {
                     return;
                  }

                  int spd;
                  if (sprinting == true) {
                     spd = hasBall ? selectedRunSpeed : runSpeed;
                     setAction(32);
                  } else {
                     spd = hasBall ? carrySpeed : speed;
                     setAction(1);
                  }
                  setVelocityClamped (spd, faceDir);
                  velX = offsetX;
                  velY = offsetY;

                  if (hasBall == true) {
                     if (chainAction != 0) {
                        updateSelection();
                        return;
                     }
                     Ball.kickFrom(this);
                  }
                  return;
               }
               setState(1);
               return;
            case 11:
               if (pendingTurn == true) {
                  if (finished == true) {
                     if (faceDir != prevDirection) {
                        rotate();
                        return;
                     }
                     switch(actionState) {
                     case 0:
                        resetAction();
                        return;
                     case 1:
                        calcMovementAttack();
                        return;
                     case 11:
                        selectAction();
                        return;
                     default:
                        return;
                     }
                  }
                  continueTurn();
                  return;
               }
               applyFriction();
               if (finished == true) {
                  if (animAction == 36) {
                     enterDeath();
                     return;
                  }
                  if (animAction == 48) {
                     // Drop the ball next to the unit, offset by the animation's side
                     int deltaX = 2560;
                     // The same offset is added to X and Y, so the ball is placed diagonally.
                     // keyCode 265 or 266 places it on the unit, and 267 on the opposite side.
                     if (animId == 265 || animId == 266) deltaX = 0;
                     else if (animId == 267) deltaX = -2560;

                     Ball.ballLocked = false;
                     Ball.ball.worldX=worldX+deltaX;
                     Ball.ball.worldY=deltaX+worldY;
                     resetAction();
                     return;
                  }
                  // Actions 55, 35, 36, 54 and 92 keep their final pose instead of resetting.
                  if ((animAction != 55) && (animAction != 35) && (animAction != 36) && (animAction != 54) && (animAction != 92)) {
                     resetAction();
                  }
                  return;
               }
               continueTurn();
               return;
            case 12:
               if ((finished == true) && (recoverUntil <= GLLib.currentTime)) {
                  if (subState != 20) {
                     resetAction();
                     return;
                  }
                  setAction(33);
               }
               return;
            case 13:
               if ((finished == false) && (pendingTurn == false)) {
                  return;
               }
               // The ball is taken only while it lies within ±135168 on X and ±86272 on Y.
               // Otherwise the unit goes back to state 0.
               if (Ball.ball.worldX <= 135168 && Ball.ball.worldX >= -135168 &&
                     Ball.ball.worldY <= 86272 && Ball.ball.worldY >= -86272) {
                  if (actionState == 13) {
                     enterMoving();
                     return;
                  }
                  if (moveMode == 3) {
                     setVisible(true);
                     resetState(1);
                     // Addition binds tighter than &, so this is (faceDir + lastAim) & 7. For
                     // example 6 + 3 gives 9 & 7 = 1, and 0 + (-1) wraps to 7.
                     setBaseFacing(faceDir + lastAim & 0x7);
                     lastAim = -1;
                  } else if (moveMode == 1) {
                     if (isLeader == true && keyCommand == 6) {
                        return;
                     }
                     if (holdUntil > GLLib.currentTime) {
                        // actionDone is raised only on the exact tick before holdUntil expires,
                        // when holdUntil - 1 equals GLLib.currentTime.
                        if (holdUntil - 1L == GLLib.currentTime) actionDone = true;
                        return;
                     }
                     holdUntil = 0L;
                     board.tickHold = -1;
                  } else {
                     lastAim = -1;
                  }
                  Ball.ballLocked = false;
                  Ball.setHolder(this);
                  acted = true;
                  if (moveMode == 3) {
                     setVelocityClamped (carrySpeed, faceDir & 0x7);
                     Ball.ball.worldX += offsetX;
                     Ball.ball.worldY += offsetY;
                  }

					// lastDirections is static and indexed by slotIndex. It keeps the first
					// direction recorded for a slot, except that a moveMode 3 pickup always
					// overwrites it below.
					if(slotIndex!=-1 && lastDirections[slotIndex]==-1)
					{
						lastDirections[slotIndex]=faceDir;
					}
                  if (pendingAction != -1) resetState(1);
                  if (moveMode == 3) {
					  if(slotIndex!=-1){
					lastDirections[slotIndex]=faceDir;
					  }
                     Ball.eventFlag=true;
                  }
                  // moveMode is overwritten only here, after the moveMode == 3 checks above have
                  // run. Moving this line earlier would change those checks.
                  moveMode = sprinting?7:3;
                  calcMovementAttack();
                  actionDone=false;
                  return;
               }
               setState(0);
               setActionState(0);
               Ball.ballLocked = false;
               resetAction();
               return;
            case 14:
               if (finished == true) {
                  if (actionState == 0) {
                     resetLanding();
                     resetStance();
                     moveMode = 7;
                     setState(0);
                     setActionState(1);
                     if (isLeader == true) {
                        return;
                     }
                     return;
                  }
                  switch(actionState) {
                  case 2:
                     startShot(2, true);
                     return;
                  case 3:
                     startShot(3, true);
                     return;
                  case 4:
                     startShot(4, true);
                     return;
                  default:
                     resetLanding();
                     resetStance();
                     moveMode = 7;
                     setState(0);
                     setActionState(1);
                     if (isLeader == true) {
                        return;
                     }
                     return;
                  }
               }
               return;
            case 15:
               if (finished == true) {
                  switch(actionState) {
                  case 1:
                     calcMovementAttack();
                     return;
                  case 2:
                     startShot(2, true);
                     return;
                  case 3:
                     startShot(3, true);
                     return;
                  case 4:
                     startShot(4, true);
                     return;
                  default:
                     resetAction();
                     return;
                  }
               }
               break;
            default:
               return;
            }
            // Only a break out of the state switch reaches this line: the 29/30 case in states 0
            // and 1, and state 15 before its action finishes. Every other path returns first and
            // never calls setHolder here.
            Ball.setHolder(this);
            } else if (Level.exitDelay == -1) {
               Level.exitDelay = 15;
            }
         }
      }
   }





    public static Unit[] slotUnits = new Unit[2];


    /**
     * Both fields are set so prevDirection does not lag behind the new facing.
     */
    public final void setFacing(int dir) {
        this.prevDirection = dir;
        this.faceDir = dir;
    }

    public final void setMoveSpeed(int spd) {
        // Speed changes made while paused are dropped, not deferred.
        if (!GameState.isReplaying()) {
            this.moveSpeed = spd;
        }
    }

    /**
     * Returns the unit to idle. It zeroes velocity and both states, re-derives facing, and plays
     * idle, or action 40 once after a pending revive.
     */
    public final void resetAction() {
        if (this == leader) {
            // aimAngle has twice the facing's resolution, so facing 3 gives 6.
            aimAngle = faceDir << 1;
        }
        velX = 0;
        velY = 0;
        state = 0;
        actionState = 0;
        dead = false;
        // Units of kind 101 turn toward the ball unless they are in action 107. This runs before
        // prevDirection is copied, so the two agree.
        if (kind == 101 && animAction != 107) {
            faceDir = angleSector(ball.worldX - worldX, ball.worldY - worldY);
        }
        prevDirection = faceDir;
        // Only a selected unit consumes the revive flag. Otherwise it waits for a later reset.
        if (pendingRevive && hasBall) {
            pendingRevive = false;
            setAction(40);
        } else {
            setAction(0);
        }
        if (hasBall) {
            Ball.kickFrom(this);
        }
        // This runs after the carry of the ball to the unit's feet.
        if (this == dribbler && hasBall) {
            dribbler = null;
        }
    }

    public final boolean isInArea(int idx) {
        return Ball.canReachLine(worldX, worldY, idx);
    }

    /**
     * Puts this unit into slotUnits[slotIdx]. The evicted unit gets slotIndex -1 and hands over
     * its patrolling unless this unit is the leader. Re-claiming its own slot goes through the same
     * eviction, so the leader loses patrolling that way.
     */
    public final void claimSlot(int slotIdx) {
        boolean wasActive = false;
        if (slotUnits[slotIdx] != null) {
            slotUnits[slotIdx].slotIndex = -1;
            if (slotUnits[slotIdx].isPatrolling) {
                slotUnits[slotIdx].isPatrolling = false;
                wasActive = true;
            }
            slotUnits[slotIdx] = null;
        }
        if (slotUnits[slotIdx] == null || slotUnits[slotIdx] != this) {
            slotUnits[slotIdx] = this;
            if (wasActive && !isLeader) {
                slotUnits[slotIdx].isPatrolling = true;
            }
            slotUnits[slotIdx].slotIndex = slotIdx;
        }
    }

    /**
     * This only holds in game mode 9, and slot indexes the zone arrays. Bounds are strict and
     * half-sizes use integer division, so width 101 allows ±50 from the center and the edge counts
     * as outside.
     */
    public final boolean isLeaderInZone() {
        return GameState.gameMode == 9
                && leader.worldX < GameState.zoneX[slot] + GameState.zoneW[slot] / 2
                && leader.worldX > GameState.zoneX[slot] - GameState.zoneW[slot] / 2
                && leader.worldY < GameState.zoneY[slot] + GameState.zoneH[slot] / 2
                && leader.worldY > GameState.zoneY[slot] - GameState.zoneH[slot] / 2;
    }

    /**
     * Fast units keep two thirds of their speed and others keep half. velX 9 becomes 6 or 4,
     * truncating toward zero.
     */
    public final void stagger() {
        setAction(BLOCK_STANDING);
        if (fast) {
            velX = (velX << 1) / 3;
            velY = (velY << 1) / 3;
        } else {
            velX /= 2;
            velY /= 2;
        }
        // A selected leader is knocked loose. It is deselected and relaunched along its previous
        // direction. An effect spawns at the ball's position shifted by the static offset, and
        // pendingAction 1 is queued.
        if (this == leader && hasBall) {
            deselect();
            setVelocityDir(5120, prevDirection);
            Ball.spawnEffect(5, ball.worldX + offsetX, ball.worldY + offsetY, 0, -1, -1);
            pendingAction = 1;
        }
    }

    // Picks the base animation frame for the action, the sprite set, and then the direction offset and flip.
    public final void setAction(int action) {
        this.animAction = action;
        // The actions listed here loop. Below, 71 and 72 force looping on and 92 forces it off,
        // overriding this list.
        this.looping = (this.animAction == 0 || this.animAction == 1 || this.animAction == 23 || this.animAction == 24
                || this.animAction == 33 || this.animAction == 34 || this.animAction == 37 || this.animAction == 39
                || this.animAction == 61 || this.animAction == 57 || this.animAction == 32 || this.animAction == 56
                || this.animAction == 93);
        int frame = 0;
        switch (action) {
            case 0:
                if (slot == 0) {
                    if (Level.focusUnit == this && Level.phase != 0) {
                        frame = 10;
                    } else if (Level.phase == 4) {
                        frame = 31;
                    }
                } else if (Level.phase != 0) {
                    if (Level.phase == 7) {
                        frame = hasHit ? 286 : 10;
                    } else if (board.side == Level.activeTeam && slot == Level.activeSlot
                            && Level.playType >= 5 && Level.playType != 12) {
                        frame = (Level.phase == 3) ? 279 : 302;
                    } else {
                        frame = 10;
                    }
                } else {
                    frame = 10;
                }
                break;
            case 34:
            case 1:
                frame = hasBall ? 310 : 0;
                // The same override appears in cases 23 and 32. While a chase is blocked, a
                // blockedAlt or activeFlag unit that is neither the target nor the active unit
                // takes frame 344 or 349. blockedAlt swaps the order of the two units passed to
                // isAheadOf.
                if (chaseBlocked && (blockedAlt || activeFlag)
                        && ((targetUnit != null && this != targetUnit) || (dribbler != null && this != dribbler))) {
                    frame = blockedAlt ? (isAheadOf(chaserA, secondUnit) ? 344 : 349)
                            : (isAheadOf(secondUnit, chaserA) ? 344 : 349);
                }
                break;
            case 3:
            case 2:
                frame = hasBall ? 108 : 0;
                break;
            case 4:
            case 5:
                if (hasBall) {
                    // bodyOffsetB values 0 and 3 have their own frames. Any other value uses the
                    // middle one.
                    frame = (bodyOffsetB == 0) ? 55 : (bodyOffsetB == 3) ? 63 : 59;
                } else {
                    frame = 84;
                }
                break;
            case 6:
            case 7:
                if (hasBall) {
                    frame = (bodyOffsetB == 0) ? 72 : (bodyOffsetB == 3) ? 78 : 75;
                } else {
                    frame = 81;
                }
                break;
            case 8:
            case 9:
                frame = 122;
                break;
            case 10:
                if (bodyOffsetB == 0) {
                    frame = 126;
                } else if (bodyOffsetB == 3) {
                    frame = 136;
                } else {
                    frame = 131;
                }
                break;
            case 11:
                frame = (board.controlType == 0 && actionStep >= 5) ? 50 : 25;
                // If another unit owns this team's cell, frame 50 applies whatever the check above
                // chose.
                if (cellOwners[board.side] != null && cellOwners[board.side] != this) {
                    frame = 50;
                }
                break;
            case 12:
                frame = 35;
                break;
            case 13:
                // The special frame needs the ball on the side the unit faces, state 4, and
                // GLLib.random(0, 100) below 30. It also raises GameState.specialMove.
                if (((!board.attacksRight && faceDir > 0 && faceDir < 3 && ball.worldX > worldX)
                        || (board.attacksRight && faceDir > 4 && faceDir <= 7 && ball.worldX < worldX))
                        && GLLib.random(0, 100) < 30 && state == 4) {
                    GameState.specialMove = true;
                    frame = 188;
                    break;
                }
                frame = (GameState.randomRange(0, 1) == 0) ? 178 : 183;
                // A unit that has not acted always gets 183.
                if (!acted) {
                    frame = 183;
                }
                break;
            case 14:
                frame = 163;
                break;
            case 15:
                frame = 173;
                forceSpecial = true;
                break;
            case 16:
                frame = 213;
                break;
            case 17:
                frame = 223;
                break;
            case 18:
                frame = attackRange > 0 ? 30 : 40;
                break;
            case 19:
            case 20:
                frame = 88;
                break;
            case 21:
            case 22:
                frame = 116;
                break;
            case 23:
                frame = 15;
                if (chaseBlocked && (blockedAlt || activeFlag)
                        && ((targetUnit != null && this != targetUnit) || (dribbler != null && this != dribbler))) {
                    frame = blockedAlt ? (isAheadOf(chaserA, secondUnit) ? 344 : 349)
                            : (isAheadOf(secondUnit, chaserA) ? 344 : 349);
                }
                break;
            case 24:
            case 102:
                frame = 5;
                break;
            case 25:
            case 26:
                frame = 100;
                break;
            case 27:
            case 28:
                frame = 119;
                break;
            case 29:
            case 30:
                if (bodyOffsetB == 0) {
                    frame = 141;
                } else if (bodyOffsetB == 3) {
                    frame = 151;
                } else {
                    frame = 146;
                }
                break;
            case 31:
                frame = 218;
                break;
            case 32:
                // Each step of 2 in paceIndex moves five frames, one per mirrored direction row.
                // For example, paceIndex 4 gives 330.
                frame = (paceIndex >> 1) * 5 + 320;
                if (chaseBlocked && (blockedAlt || activeFlag)
                        && ((targetUnit != null && this != targetUnit) || (dribbler != null && this != dribbler))) {
                    frame = blockedAlt ? (isAheadOf(chaserA, secondUnit) ? 344 : 349)
                            : (isAheadOf(secondUnit, chaserA) ? 344 : 349);
                }
                break;
            case 33:
                frame = 228;
                break;
            case 35:
                frame = 253;
                break;
            case 36:
                frame = 239;
                break;
            case 37:
                frame = 248;
                break;
            case 38:
                frame = 246;
                break;
            case 39:
                frame = 302;
                break;
            case 40:
                frame = 67;
                break;
            case 46:
                frame = 277;
                break;
            case 47:
                frame = 156;
                break;
            case 48:
                frame = (GameState.randomRange(0, 3) == 0) ? 265 : 267;
                break;
            case 49:
                frame = 260;
                break;
            case 50:
                frame = 188;
                break;
            case 51:
                frame = 269;
                break;
            case 53:
                frame = 255;
                break;
            case 54:
                frame = 232;
                break;
            case 55:
                frame = 230;
                break;
            case 56:
                frame = 234;
                break;
            case 57:
                frame = 257;
                break;
            case 60:
                frame = 193;
                break;
            case 61:
                frame = 198;
                break;
            case 63:
                frame = 203;
                break;
            case 71:
                frame = 233;
                this.looping = true;
                break;
            case 72:
                frame = 244;
                this.looping = true;
                break;
            case 80:
                frame = 293;
                break;
            case 90:
                frame = 168;
                forceSpecial = true;
                break;
            case 92:
                frame = 275;
                this.looping = false;
                break;
            case 93:
                frame = 270;
                break;
            case 103:
                frame = 11;
                break;
            case 104:
                frame = 12;
                break;
            case 107:
                frame = hasBall ? 29 : 218;
                break;
            case 108:
                frame = 26;
                break;
            case 109:
                frame = 27;
                break;
            case 110:
                frame = 36;
                break;
            case 111:
            case 112:
                frame = 96;
                break;
            case 115:
                frame = 17;
                break;
            case 116:
                frame = 15;
                break;
            case 118:
                frame = 281;
                break;
            case 119:
                frame = 208;
                break;
            case 122:
                frame = 21;
                break;
            case 123:
                frame = 19;
                break;
            case 124:
                frame = 23;
                break;
            case 150:
                frame = 158;
                break;
            case 151:
            case 152:
                frame = 92;
                break;
        }
        // Sprite sets are switched only for slot 0 and never for the dummy unit. Other units keep
        // their current set.
        if (slot == 0 && this != Ball.focusUnit) {
            if (hasBall && (action == 0 || action == 1)) {
                Unit.dribbling = false;
            }
            SpriteRenderer sr;
            // Set 0 is used for actions 1 to 99, for action 107 when unselected, and for actions
            // 150 and up. The focus unit also uses it for action 0 or 125 in a non-zero phase.
            // Everything else uses set 1.
            if ((action > 0 && action < 100)
                    || (Level.focusUnit == this && (action == 0 || action == 125) && Level.phase != 0)) {
                sr = GameState.sprites[0];
                frameSet = 0;
            } else if (action == 107 && !hasBall) {
                sr = GameState.sprites[0];
                frameSet = 0;
            } else {
                sr = GameState.sprites[1];
                frameSet = 1;
            }
            if (action >= 150) {
                sr = GameState.sprites[0];
                frameSet = 0;
            }
            // A change of set marks the animation dirty, so it restarts instead of continuing with
            // a frame index from the old set.
            if (sprite.getAnimation() != sr) {
                animDirty = true;
                sprite.setAnimation(sr);
            }
        }
        boolean validAction = false;
        int facingHalf = faceDir & 7;
        boolean dirFlip = facingHalf > 4;
        switch (action) {
            case 0:
                // Frame 279 ignores facing, and the flip follows the board side. A unit at worldY
                // 0 or less switches to 280.
                if (frame == 279) {
                    validAction = true;
                    if (worldY > 0) {
                        dirFlip = board.attacksRight;
                    } else {
                        dirFlip = board.attacksRight;
                        frame = 280;
                    }
                    facingHalf = 0;
                } else {
                    validAction = true;
                    if (dirFlip) {
                        facingHalf = 8 - facingHalf;
                    }
                }
                break;
            case 1:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 49:
            case 50:
            case 56:
            case 60:
            case 61:
            case 63:
            case 90:
            case 93:
            case 119:
            case 150:
                // Right-hand facings are mirrored onto left-hand ones, so facing 6 becomes 2. Only
                // rows 0 to 4 are used, and the flip restores the side.
                if (dirFlip) {
                    facingHalf = 8 - facingHalf;
                }
                validAction = true;
                break;
            case 2:
                validAction = true;
                dirFlip = false;
                break;
            case 3:
                validAction = true;
                dirFlip = true;
                // Operator precedence makes this (8 - facingHalf) & 7, so facing 0 stays 0 instead
                // of becoming 8, and facing 3 becomes 5.
                facingHalf = 8 - facingHalf & 7;
                break;
            case 4:
            case 9:
            case 19:
            case 25:
            case 111:
            case 151:
                // This is a four-way set without a flip: facings 0 to 7 halve to rows 0 to 3.
                facingHalf >>= 1;
                dirFlip = false;
                validAction = true;
                break;
            case 5:
            case 8:
            case 20:
            case 26:
            case 112:
            case 152:
                // This parses as (4 - (facingHalf >> 1)) & 3. Facing 2 gives 3 and facing 0 gives
                // 4 & 3 = 0, so the flipped four-way set stays within rows 0 to 3.
                facingHalf = 4 - (facingHalf >> 1) & 3;
                dirFlip = true;
                validAction = true;
                break;
            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
                if (dirFlip) {
                    facingHalf = 8 - facingHalf;
                }
                validAction = true;
                // Halving after the mirror gives four-way rows: facing 6 becomes 2 and then 1.
                facingHalf >>= 1;
                break;
            case 13:
                validAction = true;
                if (ball.velY < 0) {
                    if (facingHalf == 6 && frame == 183) {
                        facingHalf = 4;
                    } else if (facingHalf == 1 || facingHalf == 7) {
                        // XOR with 2 swaps row 1 with 3 and row 7 with 5. Which pair may swap
                        // depends on the sign of the ball's vertical speed.
                        facingHalf ^= 2;
                    }
                } else if (ball.velY > 0 && (facingHalf == 3 || facingHalf == 5)) {
                    facingHalf ^= 2;
                }
                if (dirFlip) {
                    facingHalf = 8 - facingHalf;
                }
                break;
            case 33:
            case 38:
            case 35:
            case 53:
            case 48:
            case 92:
                // Facings 6, 7, 0 and 1 are flipped. Facings 3 to 6 use row 1 and the rest use row
                // 0.
                dirFlip = faceDir > 5 || faceDir < 2;
                validAction = true;
                facingHalf = 0;
                if (faceDir > 2 && faceDir < 7) {
                    facingHalf = 1;
                }
                break;
            case 46:
                // The flip depends only on which side of Level.lineX the unit stands. At worldY 0
                // or less the frame becomes 278.
                if (worldY > 0) {
                    dirFlip = worldX > Level.lineX;
                } else {
                    dirFlip = worldX > Level.lineX;
                    frame = 278;
                }
                facingHalf = 0;
                validAction = true;
                break;
            case 47:
                facingHalf = worldY < 0 ? 0 : 1;
                dirFlip = worldX > 0;
                validAction = true;
                break;
            case 51:
                facingHalf = 0;
                validAction = true;
                break;
            case 54:
                dirFlip = worldX < 0;
                validAction = true;
                facingHalf = 0;
                break;
            case 55:
                facingHalf = worldY < 0 ? 0 : 1;
                dirFlip = worldX < 0;
                validAction = true;
                break;
            case 57:
                validAction = true;
                facingHalf = 0;
                dirFlip = false;
                // Facings 2 and 6 get their own frames, and only facing 0 is flipped.
                if (faceDir == 2) {
                    frame = 258;
                } else if (faceDir == 6) {
                    frame = 259;
                } else if (faceDir == 0) {
                    dirFlip = true;
                    frame = 257;
                }
                break;
            case 71:
                validAction = true;
                dirFlip = worldX > 0;
                facingHalf = 0;
                break;
            case 72:
                validAction = true;
                dirFlip = true;
                facingHalf = 0;
                break;
            case 80:
                facingHalf = faceDir == 2 ? 0 : 1;
                dirFlip = faceDir == 6;
                validAction = true;
                break;
            case 100:
            case 105:
                facingHalf = 0;
                dirFlip = worldX > 0;
                validAction = true;
                frame = 9;
                break;
            case 101:
            case 106:
                facingHalf = 0;
                dirFlip = worldX > 0;
                validAction = true;
                frame = 10;
                break;
            case 102:
            case 116:
            case 122:
            case 123:
            case 115:
                facingHalf = faceDir <= 6 && faceDir >= 2 ? 1 : 0;
                dirFlip = worldX > 0;
                validAction = true;
                break;
            case 103:
            case 104:
                dirFlip = worldX > 0;
                facingHalf = 0;
                validAction = true;
                break;
            case 107:
                if (hasBall) {
                    facingHalf = faceDir > 2 && faceDir <= 6 ? 1 : 0;
                    dirFlip = worldX > 0;
                    validAction = true;
                } else {
                    if (dirFlip) {
                        facingHalf = 8 - facingHalf;
                    }
                    validAction = true;
                }
                break;
            case 109:
                // A flipped 109 plays the next frame. It then falls through into 108 on purpose,
                // to share the zero row offset.
                if (dirFlip) {
                    frame++;
                }
            case 108:
                validAction = true;
                facingHalf = 0;
                break;
            case 110:
            case 124: {
                // Pick the alternate frame when the target lies roughly behind.
                int angl = angleSector(targetX - worldX, targetY - worldY);
                facingHalf = 0;
                frame += (angl > 2 && angl < 6) ? 1 : 0;
                validAction = true;
                break;
            }
            case 113:
                dirFlip = worldX > 0;
                facingHalf = 0;
                frame = 8;
                validAction = true;
                break;
            case 114:
                dirFlip = worldX > 0;
                facingHalf = 0;
                frame = 7;
                validAction = true;
                break;
            case 117:
                frame = board.side == 0 ? 308 : 309;
                dirFlip = false;
                facingHalf = 0;
                validAction = true;
                break;
            case 118:
                if (dirFlip) {
                    facingHalf = 8 - facingHalf;
                }
                validAction = true;
                break;
            case 125:
                // In phases 6 and 7, side facings 2 and 6 use 300 and the others use 301, flipped
                // past facing 4. Phase 5 picks the frame and flip by field half.
                if (Level.phase == 6 || Level.phase == 7) {
                    if (faceDir == 2 || faceDir == 6) {
                        frame = 300;
                    } else {
                        frame = 301;
                    }
                    dirFlip = false;
                    if (faceDir > 4) {
                        dirFlip = true;
                    }
                } else if (Level.phase == 5) {
                    frame = worldY < 0 ? 301 : 299;
                    dirFlip = false;
                    if (worldX > 0) {
                        dirFlip = true;
                    }
                } else {
                    dirFlip = false;
                }
                facingHalf = 0;
                validAction = true;
                break;
        }
        // An action with no case above plays nothing and leaves animDirty set. The next call that
        // does play will then restart its animation.
        if (validAction) {
            // Only action 47, whose frame is 156, raises this flag. Every other action that plays
            // clears it.
            GameState.specialPose = frame == 156;
            if (flipX != dirFlip) {
                animDirty = true;
            }
            flipX = dirFlip;
            // The direction row is added to the base frame. animDirty forces a restart when the
            // sprite set or the flip has changed.
            playAnimEx(frame + facingHalf, animDirty, looping);
            animDirty = false;
        }
    }


    private static int tackleRecoveryTicks;
    private static Unit lastReleased;
    public static Unit throughPassTarget;
    private static long lastReleaseTime;
    public static boolean dribbling;
    public static Unit ballOwner;
    public static Unit lastOwner;
    public static Unit passReceiver;
    public static Unit lastOutfieldOwner;
    public static int ownerState;
    public static int looseTicks;
    public static Unit lastTouchOwner;
    private static Unit previousOwner;
    public static Unit referenceUnit;
    public static boolean shotPending;
    public static int chargeState;
    public static int chargeValue;
    public static Unit pendingEventUnit;
    public static int kickX;
    public static int kickY;
    public static boolean pressBall = false;
    public static boolean shotReady;
    public static boolean throughPass;
    private static boolean tackleRecovery;
    public static int id;
    private static int[] ownerTargets = {-1, -1};
    private static boolean ownerLocked;
    public static int markedSlot;
    public static int markedSide;
    private static int passCooldown;
    private static int decisionIndex;
    private static final int[] decisionTable = {0};
    public static int boundY;
    public static Unit[] teamFocus = new Unit[2];
    public static boolean[] teamFocusSet = new boolean[2];
    private static int edgeX;
    private int touches;
    public int sprintTime;
    public int restTime;
    public int speedLimit;
    public int reachDistance;
    private int lookId;
    private int headingRating;
    private int accelRating;
    private int staminaRating;
    public int passRating;
    public int positionIndex;
    private int keepingRating;
    private int stopRadius;
    private int controlRating;
    public int shotRating;
    public int stance;
    public int direction;
    private int baseAccelLevel;
    private int paceLevel;
    public int accelLevel;
    private int staminaLevel;
    private int controlLevel;
    public int dribbleLevel;
    private int shotLevel;
    public int tackleLevel;
    private int divingLevel;
    private int reflexLevel;
    private int passLevel;
    private long possessionStart;
    public int fallState;
    public int animation;
    private int alignState;
    private boolean actionQueued;
    public boolean reserved;
    public boolean chasing;
    private boolean freshChase;
    public int stateId;
    public int controlMode;
    public int reserveTicks;
    public int actionTimer = -1;
    public boolean modified = false;
    public int chaseTicks = 0;
    private boolean atEdge = false;
    
    /**
     * Decides whether this unit takes or plays the ball this tick. It may set action, jumpMode and
     * pathFlag and call applyPendingAction as side effects. The return value is true only on the
     * explicit "return true" paths, on "return clear", or when this is the marked unit near the
     * ball.
     */
    public final boolean chooseAction() {
        boolean shoot = true;
        boolean b = false;
        // The marked unit short-circuits everything else: same slot, same team and within 1280 of
        // the ball is enough.
        if (Unit.markedUnit != null && Unit.markedUnit.slot == Unit.markedSlot && Unit.markedUnit.slot == this.slot && Unit.markedUnit.board.side == this.board.side && GameState.approxLength(Ball.ball.worldX - this.worldX, Ball.ball.worldY - this.worldY) < 1280) {
            b = true;
        }
        else {
            if (Level.pendingMode != 0 && Unit.ballOwner != null && Unit.ballOwner != Level.currentUnit) {
                Level.pendingMode = 0;
            }
            // A free ball is judged by how long it has been loose. Below 6 ticks, pass and mode
            // rules decide who may touch it. From 6 to 9 ticks, while pressBall is set, opponents
            // of the last owner are still kept off. From 10 ticks on, anyone may take it. The unit
            // that just released it must also wait 200 ms.
            if (Unit.ballOwner == null && (Level.lockedSlot == -1 || this.slot == Level.lockedSlot || this.controlMode == 1) && (Unit.looseTicks < 6
                    ? Ball.ballMode == 2 || Ball.ballMode == 9 || (GameState.gameMode == 6 && (Level.playType == 23 || Level.playType == 33) && Unit.lastOwner != this ? Level.playType != 23
                    : Unit.throughPass && Unit.throughPassTarget == this || (Unit.lastOwner != null && Unit.lastOwner.board.side != this.board.side ? Unit.passReceiver != null && Ball.ballMode == 0
                    : (Unit.lastOwner == null || Unit.lastOwner.board.side != this.board.side) && Unit.lastOwner != this))
                    : Unit.looseTicks >= 10 || !Unit.pressBall || Unit.lastOwner == null || Unit.lastOwner.board.side == this.board.side) && ((this != Unit.lastReleased || GameState.currentTime() - Unit.lastReleaseTime >= 200L)
                    && (Unit.passReceiver == null || Unit.passReceiver == this || Unit.passReceiver.board.side != this.board.side)
                    && (Ball.ballMode != 2 && Ball.ballMode != 9 || Unit.lastOwner.board.side != this.board.side || Unit.looseTicks >= 6)
                    && (Level.pendingMode == 0 || Ball.ballMode != 9 || GameState.randomRange(0, 3) != 0 || this.board == Level.teams[Level.pickIndex] || this.slot < 11 - Level.pendingMode) && Level.phase == 0)) {
                // This is the airborne contact path, never for the keeper. Trail height 6 steps
                // ahead must be at most 20480 when jumpMode is 0, or at most 17920 when jumpMode
                // is 4.
                if (!Ball.canReachLine(this.worldX, this.worldY, 0) && this.slot != 0 && (this.action == 1 || Ball.ballMode == 10) && (this.board.jumpMode == 0 && Ball.canReach(this.worldX, this.worldY, 6)
                        && Ball.trailZ[Ball.trailIndex + 6] <= 20480 || this.board.jumpMode == 4 && Ball.canReach(this.worldX, this.worldY, 6) && Ball.trailZ[Ball.trailIndex + 6] <= 17920)) {
                    if (this.board.lineType == -1 && Ball.ballMode == 10) {
                        this.action = 4;
                    }
                    // lastTouchOwner is saved before applyPendingAction runs, so it still names
                    // the player who played the ball in.
                    Unit.lastTouchOwner = Unit.lastOwner;
                    if (!GameState.isReplaying()) {
                        ++Unit.lastOwner.escapes;
                    }
                    this.applyPendingAction();
                }
                else {
                    // A chasing unit only reacts inside 10240, while a non-chasing one reacts
                    // inside 20480.
                    if ((this.active && this.distance < 10240) || (!this.active && this.distance < 20480)) {
                        if (this.slot != 0 && Ball.ballMode == 0 && this.board.pathFlag == 1 && (this.distance <= 1280 || !Unit.isNear(this.board.facingFor(this.facing), 2))) {
                            this.board.pathFlag = 0;
                        }
                        // The intended receiver must get closer (1280) than anyone else (2048)
                        // before the ball counts as reached.
                        if ((this == Unit.passReceiver && this.distance <= 1280 || this != Unit.passReceiver && this.distance <= 2048) && Ball.ball.worldZ <= 16640) {
                            final Unit nearestUnit = Unit.findNearestUnit(1 - this.board.side, false);
                            // The shift applies to the whole difference, and the integer division
                            // truncates. Difficulty 5 gives 60<<8 = 15360, difficulty 3 gives
                            // 30<<8 = 7680, and difficulty 0 or 1 gives 0, so no opponent distance
                            // passes.
                            if (nearestUnit != null && nearestUnit.distance < 60 - (5 - GameState.difficulty) / 2 * 30 << 8 && this.board.controlType == 1 && this.board.leader.distance < 89600) {
                                if (this.board.leader.distance < 51200) {
                                    this.action = 4;
                                }
                                else {
                                    this.action = 2;
                                }
                                this.applyPendingAction();
                                return b;
                            }
                            return true;
                        }
                        if (Ball.ball.worldZ <= 16640 || Ball.trailZ[Ball.trailIndex] <= 16640) {
                            final boolean clear = Ball.canReachLine(this.worldX, this.worldY, 0);
                            // When the ball is clear in mode 9 with a pending mode, a side other
                            // than the picked candidate usually backs off, with about a 20% chance
                            // to go on.
                            if (clear && Ball.ballMode == 9 && Level.pendingMode != 0 && this.board != Level.teams[Level.pickIndex] && GameState.randomRange(0, 100) > 20) {
                                return b;
                            }
                            if (!clear && this.action == 4 && this.slot != 0 && Ball.ballMode == 0) {
                                if (this.board.pathFlag == 1) {
                                    if (!Ball.blocked && Ball.canReachLine(this.targetX, this.targetY, this.board.lookahead - 1)) {
                                        this.board.aimX = this.targetX;
                                        this.board.aimY = this.targetY;
                                        this.board.lastX = this.worldX;
                                        this.board.lastY = this.worldY;
                                        this.applyPendingAction();
                                        return b;
                                    }
                                }
                                else if (this.attacking && this.canReach(worldX, worldY, 4)) {
                                    this.applyPendingAction();
                                    return b;
                                }
                            }
                            // For a teammate's loose ball, the unit also takes it if its next step
                            // lands on a clear spot that nearSegment accepts from the ball's
                            // current trail point.
                            if (!clear && Ball.ballMode == 0 && Unit.lastOwner.board.side == this.board.side) {
                                final int nextX = this.worldX + this.velX;
                                final int nextY = this.worldY + this.velY;
                                if (Ball.canReachLine(nextX, nextY, 0) && GameState.nearSegment(Ball.trailX[Ball.trailIndex], Ball.trailY[Ball.trailIndex], this.worldX, this.worldY, nextX, nextY, 426)) {
                                    return true;
                                }
                            }
                            return clear;
                        }
                    }
                    if (this.active && this != Unit.passReceiver && Ball.ball.worldZ < 20480) {
                        if (this.board.controlType == 1 && this.action != 4 && this.board.hasOrder(this.slot, 11)) {
                            this.action = 4;
                        }
                        if (this.action == 4 && this.slot != 0 && this.board.pathFlag != 0 && !Ball.blocked && Ball.canReachLine(this.board.aimX, this.board.aimY, this.board.lookahead - 1)) {
                            this.applyPendingAction();
                        }
                        else if (this.action != 2 && this.action != 4 || this.slot == 0 || this.board.jumpMode != 0 || !(GameState.approxLength(this.velX, this.velY) == 0 ? this.distance < this.reachDistance
                                : Unit.stepsToReach(this.speed, this.worldX, this.worldY, this.board.aimX, this.board.aimY) <= 7) || Ball.blocked || !Ball.canReachLine(this.board.aimX, this.board.aimY, 5)
                                || Ball.trailZ[Ball.trailIndex + 6] <= 10240 || Ball.trailZ[Ball.trailIndex + 6] >= 20480) {
                            if (this.attacking) {
                                if (this.freshChase && (Ball.ballMode == 1 || Ball.ballMode == 10) && this.canReach(worldX, worldY, 4)) {
                                    this.freshChase = false;
                                    if (Ball.trailZ[Ball.trailIndex + 6] <= 10240 || Ball.trailZ[Ball.trailIndex + 6] >= 20480) {
                                        shoot = false;
                                    }
                                }
                                else {
                                    shoot = false;
                                }
                                if (shoot && this.action != -1) {
                                    if (GameState.randomRange(0, 5) > 3 && this.action == 4) {
                                        this.board.jumpMode = 4;
                                    }
                                    else {
                                        this.board.jumpMode = 0;
                                    }
                                    this.applyPendingAction();
                                }
                            }
                        }
                        else {
                            this.applyPendingAction();
                        }
                    }
                }
            }
        }
        return b;
    }
    
    /**
     * Reads one player record into ratings and levels. A playerIndex of -1 means this unit's own
     * slot. With keepState false, sprint, rest and animation are also reset.
     */
    protected final void loadAttributes(int playerIndex, final boolean keepState) {
        if (playerIndex == -1) {
            playerIndex = this.slot;
        }
        // Player records are 42 bytes each, 30 per team.
        int offset = this.board.side * 1260 + playerIndex * 42;
        this.staminaLevel = 7 - GameState.levelOf(GameState.playerData[offset + 7]);
        // The subtraction binds tighter than >>, so this is (7 - level) >> 1. A level of 3 gives 4
        // >> 1 = 2. Stamina, tackle, diving and reflex levels are not halved.
        this.controlLevel = 7 - GameState.levelOf(GameState.playerData[offset + 2]) >> 1;
        // Pace comes from the record only when the low 3 bits of byte 34 agree with whether this
        // unit sits in slot 0. Otherwise a fixed rating of 50 is used.
        if ((GameState.playerData[offset + 34] & 7) == 0 && this.slot == 0 || (GameState.playerData[offset + 34] & 7) != 0 && this.slot != 0) {
            this.paceLevel = 7 - GameState.levelOf(GameState.playerData[offset]) >> 1;
        }
        else {
            this.paceLevel = 7 - GameState.levelOf(50);
        }
        this.accelLevel = 7 - GameState.levelOf(GameState.playerData[offset + 1]) >> 1;
        this.dribbleLevel = 7 - GameState.levelOf(GameState.playerData[offset + 10]) >> 1;
        this.passLevel = 7 - GameState.levelOf(GameState.playerData[offset + 3]) >> 1;
        this.shotLevel = 7 - GameState.levelOf(GameState.playerData[offset + 5]) >> 1;
        this.lookId = GameState.playerData[offset + 29];
        this.keepingRating = GameState.playerData[offset + 12];
        this.shotRating = GameState.playerData[offset + 4];
        this.flags = (byte) (GameState.playerData[offset + 32] & 0x7f);
        this.headingRating = GameState.playerData[offset + 11];
        this.accelRating = GameState.playerData[offset + 1];
        this.staminaRating = GameState.playerData[offset + 7];
        this.passRating = GameState.playerData[offset + 3];
        this.controlRating = GameState.playerData[offset + 2];
        this.tackleLevel = 7 - GameState.levelOf(GameState.playerData[offset + 9]);
        this.divingLevel = 7 - GameState.levelOf(GameState.playerData[offset + 21]);
        this.reflexLevel = 7 - GameState.levelOf(GameState.playerData[offset + 20]);
        if (!keepState) {
            this.sprintTime = 0;
            this.restTime = 0;
            this.resetAnimation();
        }
        this.modified = false;
        GameState.slotPlayers[this.slot] = GameState.rosters[0][playerIndex];
        this.applyModifier(0);
        if (this.slot != 0) {
            byte[] data = GameState.playerData;
            offset += 18;
            // Byte 18 of the record is tested as a bit mask, and the shift is by positionIndex -
            // 1. positionIndex 1 tests bit 0, and positionIndex 3 tests mask 4.
            if ((data[offset] & 1 << this.positionIndex - 1) == 0) {
                this.applyModifier(0);
            }
        }
        if (GameState.difficulty == 5 && this.board.controlType == 1) {
            this.applyModifier(GameState.boostLevel);
            // baseAccelLevel still holds the value stored by the previous call here. The new base
            // is saved only after both difficulty adjustments.
            this.accelLevel = this.baseAccelLevel;
        }
        if (GameState.difficulty < 2 && this.board.controlType == 1 && (GameState.gameMode != 13 || this.board.side == 1)) {
            this.applyModifier(GameState.difficulty - 4);
            this.accelLevel = this.baseAccelLevel;
        }
        this.baseAccelLevel = this.accelLevel;
    }
    
    public final void update() {
        this.updateControl();
    }

    /**
     * A unit's tick: a chaser that no key steers runs the phase machine of processInput on its
     * board's slot; a unit that reaches a loose ball (chooseAction) ends its run there, takes it
     * through select and keeps it (holdTicks 0); updateCombat, the first touch in open play, also
     * keeps the ball at its owner's feet while it stands or walks in open play; the computer's
     * owner plays on; then the state machine.
     */
    private void updateControl() {
        if (this.active && !this.isLeader) {
            this.slotIndex = this.board.side;
            this.processInput();
            this.slotIndex = -1;
        }
        if (Unit.ballOwner == null && (Level.setPieceState == 0 || this.board == Level.setPieceTeam) && this.chooseAction()) {
            this.holdTicks = 0;
            this.stop(false);
            this.select();
            // a restart's taker takes the ball on its spot, without the first touch
            if (Level.setPieceState == 0) {
                this.updateCombat();
            }
        } else if (this == Unit.ballOwner && (this.state == 0 || this.state == 1) && Level.setPieceState == 0) {
            this.updateCombat();
        }
        // The computer's unit standing on the ball shoots from the shooting range in open play
        // (markPending), and passes to the nearest free team-mate at a restart, from its keeper or
        // when an opponent closes in (preparePass; setOrder ignores an order to the owner), as
        // updateCombat does on the first touch; applyPendingAction plays either. Else it runs on
        // with the ball toward the other goal, as a held arrow does.
        if (this == Unit.ballOwner && this.board.controlType == 1 && this.state == 0) {
            if (Level.setPieceState == 0 && this.slot != 0 && this.board.isInRange(this.worldX, this.worldY)) {
                this.markPending();
            } else if ((Level.setPieceState != 0 || this.slot == 0 || Unit.findNearestUnit(1 - this.board.side, false).distance < 4352) && this.selectNearestToBall()) {
                this.board.preparePass(this.slot, Unit.targetUnitIndex);
                this.action = 2;
                this.lastTargetX = Level.passX;
                this.lastTargetY = Level.passY;
            }
            if (this.action == -1) {
                this.setFacing(angleSector(this.board.toLocal(GameState.fieldLeft << 8) - this.worldX, -this.worldY));
                this.state = 10;
                this.actionUntil = GLLib.currentTime + 12L;
            } else {
                this.applyPendingAction();
            }
        }
        this.updateAi();
    }
    
    /**
     * Makes this unit the ball owner and resets pickup, hint, focus and per-unit action state.
     */
    public final void onGainBall() {
        Unit.markedSlot = -1;
        Unit.markedSide = -1;
        Unit.ownerLocked = false;
        GameState.comboCounter = 0;
        Unit.shotReady = false;
        GameState.uiTimer = 0;
        // lastOwner is still the previous owner here and at the team check below. It is moved
        // forward only further down.
        if (this != Unit.lastOwner) {
            if (this.board.side == 0) {
                GameState.possessionTicks = 0;
            }
            if (GameState.replayPending && Unit.lastOwner != Level.currentUnit) {
                GameState.replayPending = false;
                Level.cueId = -1;
            }
            if (this.board.side != Level.currentUnit.board.side) {
                if (GameState.replayPending) {
                    GameState.replayPending = false;
                }
                if (Level.cueId != 8) {
                    Level.cueId = -1;
                }
            }
            GameState.slotIcons[this.slot + this.board.side * 11] = 15;
            if (!GameState.isReplaying()) {
                ++this.touches;
            }
            GameState.hintTimer = 0;
            GameState.hintState = 0;
            GameState.hintShown = false;
        }
        if (Unit.lastOwner != null && Unit.lastOwner.board.side != this.board.side) {
            Unit.shotPending = false;
            GameState.shotMeter = 0;
        }
        Unit.pressBall = false;
        Unit.dribbling = false;
        if (Unit.teamFocus[this.board.side] != null && (Unit.teamFocus[this.board.side] == this || !this.active)) {
            Unit.teamFocusSet[this.board.side] = false;
            Unit.teamFocus[this.board.side] = null;
        }
        Unit.teamFocusSet[1 - this.board.side] = false;
        Unit.teamFocus[1 - this.board.side] = null;
        Level.lockedSlot = -1;
        // This must run before ballOwner is overwritten, or lastOwner would end up pointing at
        // this unit.
        if (Unit.ballOwner != null) {
            Unit.ballOwner.hasBall = false;
            Unit.lastOwner = Unit.ballOwner;
        }
        this.possessionStart = 0L;
        this.actionTimer = -1;
        if (Unit.lastTouchOwner != null && this.board.side != Unit.lastTouchOwner.board.side) {
            Unit.lastTouchOwner = null;
        }
        if (GameState.gameMode == 6 && this.action != 4) {
            Level.offsideArmed = false;
        }
        if (this.slot == Unit.id || Unit.markedUnit != null && this.board != Unit.markedUnit.board) {
            Unit.id = -1;
        }
        this.hasBall = true;
        Unit.ballOwner = Unit.targetUnit = this;
        if (this != null && Unit.previousOwner != Unit.ballOwner) {
            GameState.ownerLabelTimer = 0;
            GameState.ownerLabelState = 0;
        }
        Unit.previousOwner = Unit.ballOwner;
        Unit.ownerState = 0;
        // Receiving a through pass as its target starts tackle recovery, then clears all
        // through-pass state.
        if (Unit.throughPass) {
            if (this == Unit.throughPassTarget && Unit.lastReleased != null) {
                Unit.tackleRecovery = true;
                if (this.fallState == 0) {
                    this.fallState = 1;
                }
                Unit.tackleRecoveryTicks = 0;
            }
            Unit.lastReleased = null;
            Unit.throughPassTarget = null;
            Unit.throughPass = false;
        }
        else if (Unit.lastOwner != null && Unit.lastOwner.board.side == 1 && this.board.side == 0 && GameState.approxLength(this.worldX - Unit.lastOwner.worldX, this.worldY - Unit.lastOwner.worldY) < 7680) {
            Unit.tackleRecovery = true;
            if (this.fallState == 0) {
                this.fallState = 1;
            }
            Unit.tackleRecoveryTicks = 0;
        }
        // Intercepting the marked receiver from the other side sets a 20-tick pass cooldown.
        // ownerState then ends at 3 instead of the 0 set above.
        if (Unit.passReceiver != null) {
            if (Unit.markedUnit != null && Unit.passReceiver == Unit.markedUnit && this.board.side != Unit.markedUnit.board.side) {
                Unit.passCooldown = 20;
            }
            Unit.passReceiver = null;
            Unit.ownerState = 3;
        }
        if (this.board.controlType == 0) {
            this.resetFormation();
        }
        Unit.clearMarks();
        // Pending and queued actions and slot reservations of all 22 units are cleared. The
        // exception is when this is the current unit outside phase 0.
        for (int i = 0; i < 11; ++i) {
            final Unit home = Level.teamOne.units[i];
            if (Level.currentUnit != this || Level.phase == 0) {
                home.pendingAction = -1;
                home.action = -1;
                home.actionTimer = -1;
                home.actionQueued = false;
                if (home.reserved) {
                    home.reserveTicks = 0;
                    home.board.slotAvailable[home.slot] = true;
                    home.reserved = false;
                }
                final Unit away = Level.teamTwo.units[i];
                away.pendingAction = -1;
                away.action = -1;
                away.actionTimer = -1;
                if (away.reserved) {
                    away.reserveTicks = 0;
                    away.board.slotAvailable[away.slot] = true;
                    away.reserved = false;
                }
            }
        }
        if (GameState.gameMode == 13 && (Unit.referenceUnit == null || Unit.referenceUnit.stance == 1) && this.board.side == 0) {
            this.resetFormation();
        }
        // pendingEventUnit is set by startChase. The event fires only if the chaser who caused it
        // is the one who gains the ball; any other gain drops it.
        if (Unit.pendingEventUnit == this && Level.isOffside(this) && GameState.gameMode != 11) {
            Level.eventUnit = this;
            Level.fireEvent(6, 1 - this.board.side, this.worldX, this.worldY);
            GameState.recordStat(this.board.side, 5);
        }
        else {
            Unit.pendingEventUnit = null;
        }
    }
    
    /**
     * Releases the ball. The loose-ball counter is restarted, which chooseAction reads.
     */
    public final void onLoseBall() {
        Unit.shotPending = false;
        // The holding flags are cleared only when this unit really was the owner.
        if (Unit.ballOwner == this) {
            Unit.ownerTargets[0] = -1;
            Unit.ownerTargets[1] = -1;
            if (this.slot == 0) {
                Ball.holdBall = false;
            }
            Ball.ownerHolding = false;
        }
        // This reads ballOwner before it is nulled below, so the order matters.
        if (this.slot != 0) {
            Unit.lastOutfieldOwner = Unit.ballOwner;
        }
        this.hasBall = false;
        Unit.lastOwner = Unit.ballOwner;
        Unit.ballOwner = Unit.targetUnit = null;
        Unit.passReceiver = null;
        Unit.looseTicks = 0;
        // Charge state 3 survives losing the ball; the other states are reset.
        if (Unit.chargeState != 3) {
            Unit.chargeState = 0;
            Unit.chargeValue = 0;
        }
        if (Level.cueId == 7) {
            if (Unit.lastOwner == Level.currentUnit) {
                GameState.replayPending = true;
            }
            else {
                GameState.replayPending = false;
            }
        }
    }
    
    /**
     * Makes this unit its team's only chaser, taking the role from the previous one. AI teams also
     * plan a route and turn toward the aim point.
     */
    public final void startChase() {
        int decision = 1;
        if (!this.active) {
            if (Unit.activeByTeam[this.board.side] != null) {
                Unit.activeByTeam[this.board.side].active = false;
            }
            this.active = true;
            this.chasePhase = 1;
            if (Unit.activeByTeam[this.board.side] != this && Level.isOffside(this)) {
                Unit.pendingEventUnit = this;
            }
            Unit.activeByTeam[this.board.side] = this;
            this.board.pathFlag = 0;
            this.chaseTicks = 0;
            this.sprinting = false;
            this.freshChase = true;
            if ((this.board.controlType == 1)) {
                GameState.randomRange(0, 99);
                if (this.board.side == Level.attackingTeam) {
                    if (Unit.lastOwner != null && Unit.lastOwner.slot == 0 || GameState.gameMode == 6 && Level.playType == 11) {
                        decision = 0;
                    }
                    else if (Ball.ballMode == 10) {
                        // Cycle through the preset decision table.
                        decision = Unit.decisionTable[Unit.decisionIndex];
                        // The index wraps, so the table repeats in order. A decision below 100 is
                        // replaced by 0 when the target lies in the opponent area.
                        Unit.decisionIndex = (Unit.decisionIndex + 1) % Unit.decisionTable.length;
                        if (this.opponentBoard.isInArea(this.targetX, this.targetY) && decision < 100) {
                            decision = 0;
                        }
                    }
                }
                else if (Unit.lastOwner != null && Unit.lastOwner.slot == 0 || this.board.isInArea(this.worldX, this.worldY)) {
                    decision = 0;
                }
                else {
                    decision = 0;
                }
                this.board.plan(decision);
                final int sector = Unit.angleSector(this.board.aimX - this.worldX, this.board.aimY - this.worldY);
                if (this.board.controlType == 0 && Unit.turnDelta(this.facing, sector) != 0) {
                    this.setDirection(sector);
                }
            }
            else if (this != Unit.lastOwner && Ball.ballMode == 0 && this.board.lineType == 1 && this.opponentBoard.isInArea(Ball.ball.aimX, Ball.ball.aimY)) {
                GameState.randomRange(0, 99);
            }
        }
    }
    
    /**
     * Compares the ball with the unit's x position, shifted by an offset that depends on role and
     * rating. A flipped team mirrors the test.
     */
    public final boolean isFacingAway() {
        boolean b = false;
        int n;
        // Role 0 uses no offset. Slow units without trait 0x20 randomly get 0 or -8192, and all
        // others get 16384. For example, unflipped at worldX 10000 with 16384, any ball x above
        // -6384 counts.
        if (this.board.controlType == 0) {
            n = 0;
        }
        else if (this.accelRating < 80 && (this.flags & 0x20) == 0x0) {
            if (GameState.randomRange(0, 1) == 0) {
                n = 0;
            }
            else {
                n = -8192;
            }
        }
        else {
            n = 16384;
        }
        if (!this.board.attacksRight) {
            if (Ball.ball.worldX < n + this.worldX) {
                b = true;
            }
        }
        else if (Ball.ball.worldX > this.worldX - n) {
            b = true;
        }
        return b;
    }
    
    /**
     * Moves the unit for a loose or passed ball. It shadows the opposing chaser, holds position or
     * runs to where it can meet the ball's predicted trail.
     */
    public final void followPath() {
        final boolean hurry = false;
        if (Unit.lastOwner.board.side != this.board.side && !Unit.throughPass && !Ball.blocked && Ball.ballMode == 0) {
            if (!Unit.pressBall && !this.board.isInArea(Ball.ball.aimX, Ball.ball.aimY)) {
                if (Unit.activeByTeam[this.opponentBoard.side] != null) {
                    final Unit unit = Unit.activeByTeam[this.opponentBoard.side];
                    final int sector = Unit.angleSector(this.worldX - unit.worldX, this.worldY - unit.worldY);
                    if (unit.faceDir != sector) {
                        final int offset = !this.board.attacksRight ? 135168 : -135168;
                        Unit.setKickVector(6400, unit.worldX - offset, unit.worldY);
                        this.moveToward(unit.worldX + Unit.offsetX, unit.worldY + Unit.offsetY, false);
                        if (sector == this.board.facingFor(6)) {
                            this.alignState = 1;
                        }
                        return;
                    }
                }
            }
            else if ((this.flags & 0x20) == 0 && Unit.pressBall) {
                if (this.isFacingAway()) {
                    this.moveToward(Ball.ball.aimX, Ball.ball.aimY, true);
                    return;
                }
                this.moveToward(this.worldX, this.worldY, false);
                return;
            }
        }
        else if (Unit.activeByTeam[this.opponentBoard.side] != null && this.board.lineType == -1 && Ball.ballMode == 10 && this.board.isInArea(Ball.ball.aimX, Ball.ball.aimY)) {
            this.moveToward(this.opponentBoard.lastX, this.opponentBoard.lastY, true);
        }
        // Find where the ball's predicted trail comes to rest.
        int end;
        // end stops at the first pair of equal consecutive trail points. If the ball never stops,
        // end is the last index.
        for (end = 0; end < Ball.trailX.length - 1 && (Ball.trailX[end] != Ball.trailX[end + 1] || Ball.trailY[end] != Ball.trailY[end + 1]); ++end) {}
        if (this.canReachLine(worldX, worldY, end - Ball.trailIndex)) {
            this.moveToward(this.worldX, this.worldY, false);
        }
        else {
            int sector = this.faceDir;
            int trailPos = Ball.trailIndex - 1;
            int sameSectorSteps = 0;
            int catchIndex;
            boolean found;
            // Scans forward from one step before the ball's current trail index. It looks for the
            // first point the unit can reach before the ball, while the direction to it has held
            // for more than 3 steps. Airborne points above 16640 in modes 1 and 10 are skipped.
            while (true) {
                if (trailPos >= end || trailPos < 0) {
                    found = false;
                    catchIndex = 0;
                    break;
                }
                final int stepsAhead = trailPos - Ball.trailIndex;
                final int trailPtX = Ball.trailX[trailPos];
                final int trailPtY = Ball.trailY[trailPos];
                if (Ball.ballMode != 10 && Ball.ballMode != 1 || Ball.trailZ[trailPos] <= 16640) {
                    final int pointSector = Unit.angleSector(trailPtX - this.worldX, trailPtY - this.worldY);
                    if (sector != pointSector) {
                        sector = pointSector;
                        sameSectorSteps = 0;
                    }
                    else {
                        ++sameSectorSteps;
                    }
                    Unit.setKickVector(this.speed, trailPtX - this.worldX, trailPtY - this.worldY);
                    final int vectorLength = GameState.vectorLength(Unit.offsetX, Unit.offsetY);
                    if (vectorLength != 0) {
                        final int unitStep = this.speed << 8 >> 8;
                        // This scales the step to a length of speed. The check above avoids
                        // dividing by zero.
                        Unit.offsetX = Unit.offsetX * unitStep / vectorLength;
                        Unit.offsetY = unitStep * Unit.offsetY / vectorLength;
                    }
                    int stepLength = GameState.vectorLength(Unit.offsetX, Unit.offsetY);
                    final int gap = GameState.approxLength(trailPtX - this.worldX, trailPtY - this.worldY);
                    if (stepLength == 0) {
                        stepLength = this.speed;
                    }
                    // (gap + step) / step is the whole steps needed. A gap of 2560 with a step of
                    // 512 gives 6, which must be fewer than stepsAhead.
                    if ((gap + stepLength) / stepLength < stepsAhead && sameSectorSteps > 3) {
                        catchIndex = trailPos - 1;
                        found = true;
                        break;
                    }
                }
                ++trailPos;
            }
            if (found) {
                end = catchIndex;
            }
            final int runToX = Ball.trailX[end];
            final int runToY = Ball.trailY[end];
            final boolean far = !(GameState.approxLength(runToX - this.worldX, runToY - this.worldY) < 5120 && this.action == -1);
            // Sprinting is used only when already sprinting, or for a teammate's ball unless the
            // unit is idle within 5120. hurry is always false.
            this.moveToward(runToX, runToY, (Unit.lastOwner.board.side != this.board.side ? false : far) || this.sprinting ? true : hurry);
            Unit.stepsToReach(this.speed, this.worldX, this.worldY, Ball.trailX[end], Ball.trailY[end]);
        }
    }
    
    public final boolean isActive() {
        return this.stateId < 14;
    }
    
    public final boolean isOffscreen() {
        // Positions carry 8 fractional bits, so the bounds are shifted to match. A boundX of 100
        // gives 25600. Both the own-side x limit and either y limit must be passed.
        return (!this.board.attacksRight ? (this.worldX >= Unit.boundX << 8) : (this.worldX <= -Unit.boundX << 8)) && (this.worldY >= Unit.boundY << 8 || this.worldY <= -Unit.boundY << 8);
    }
    
    public final void setStandFrame() {
        this.actionState = 42;
    }
    
    public final void faceEdge() {
        // The edge is chosen by the sign of worldX. Within stopRadius the unit stops and stands;
        // otherwise it walks toward the edge at its current y.
        if (GameState.approxLength((this.worldX < 0 ? -Unit.edgeX : Unit.edgeX) - this.worldX, 0) <= this.stopRadius) {
            this.stop(true);
            this.actionState = Level.phase == 5 ? 41 : 42;
            this.atEdge = true;
        }
        else {
            this.commandTarget(this.worldX < 0 ? -Unit.edgeX : Unit.edgeX, this.worldY);
        }
    }

	private static boolean aggressive;
	/**
	 * This is evaluated once when the class loads, so screenSize must be filled in before Unit is
	 * first touched. With {480, 320} it gives 480 * 780 / 320 = 1170.
	 */
    /**
     * Scales 780 by the display ratio, multiplying before dividing to keep precision. A 3:2 ratio
     * gives 1170 and 1:1 gives 780.
     */
	public static int screenScale = Screen.screenSize[0] * 780 / Screen.screenSize[1];
	public static boolean forceMove = false;
	public static int stepCounter;

	public int hpLoss;
	public int hpMax;
	private int armor;
	public byte side;
	public int[] recentPositions = new int[10];
	public int recentCount = 0;

	public final void think() {
		// A tick that starts with state other than 1 uses the default step limit. A moving unit
		// keeps the one computed when its move vector was planned.
		if (state != 1) currentSpeed = 1 << 10;
		if (Level.playMode == 0 || Level.playMode == 3) {
			atEdge = false;
			if (Level.playMode != 3 || (Level.subMode != 11 && Level.subMode != 5) || Level.focus == null) {
				commandTarget(Level.sideAngles[side], worldY);
			} else {
				int besideFocusX;
				if (Level.focus.worldX > worldX) {
					besideFocusX = Level.focus.worldX - (15 << 8);
				} else {
					besideFocusX = Level.focus.worldX + (15 << 8);
				}
				commandTarget(besideFocusX, worldY);
			}
		} else if (Level.playMode == 1) {
			commandTarget(0, worldY);
		} else if (Level.playMode == 5 || Level.playMode == 3 || Level.playMode == 4 || Level.playMode == 6) {
			if ((Level.playMode == 5 || Level.playMode == 4) && !atEdge) {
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
					if (GLLib.abs(targetX) > 132 << 10) {
						targetX = (targetX > 0) ? (132 << 10) : -(132 << 10);
					}
					int facingDelta = angleSector(targetX - worldX, targetY - worldY);
					// The stored direction changes only when the target is more than 1024 away, so
					// a nearly zero vector cannot flip the facing on arrival.
					if (GameState.approxLength(worldX - targetX, worldY - targetY) > 1024) {
						prevDirection = facingDelta;
					}
					if (GameState.approxLength(targetX - worldX, targetY - worldY) <= currentSpeed) {
						acted = true;
						worldX = targetX;
						worldY = targetY;
					} else {
						// The target counts as reached once the next step would increase the
						// Manhattan distance to it, so a unit never oscillates around a point it
						// would overshoot.
						acted = GLLib.abs(targetX - (worldX + velX)) + GLLib.abs(targetY - (worldY + velY)) > GLLib.abs(targetX - worldX) + GLLib.abs(targetY - worldY);
					}
					if (acted) {
						if (Level.playMode == 5 || Level.playMode == 4) {
							// Mode 5 ends with action 41 and mode 4 with action 42. atEdge stops
							// faceEdge from being called again before the next think resets it.
							actionState = (Level.playMode == 5) ? 41 : 42;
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
							int mag = GameState.vectorLength(velX, velY);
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
					playAnimEx((side == 0) ? (aggressive ? 24 : 25) : (aggressive ? 26 : 27), false, false);
					stop(false);
					animating = false;
					break;
				case 41:
					velX = 0;
					velY = 0;
					playAnimEx((side == 0) ? 28 : 29, false, false);
					stop(false);
					animating = false;
					break;
				case 42:
					velX = 0;
					velY = 0;
					playAnimEx((side == 0) ? 30 : 31, false, false);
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
		loadAttributes(-1, flag);
	}

	protected final void writeStats(byte[] buf) {
		int maxHp = GameState.matchMinute();
		if (maxHp > 120) {
			maxHp = 120;
		}
		// When hpMax is 0, the stored power capped at 120 is used instead, which still fits a
		// signed byte before hpLoss is subtracted.
		buf[0] = (byte) (((hpMax != 0) ? hpMax : maxHp) - hpLoss);
		// GameState.statScale() must not be zero here.
		buf[1] = (byte) ((energy >> 5) * 5 / GameState.statScale() / 1000);
		// Each counter is clamped to 0..99 so it fits one byte. buf needs at least 14 entries.
		buf[2] = (byte) GameState.clamp(moveCount, 0, 99);
		buf[3] = (byte) GameState.clamp(agility, 0, 99);
		buf[4] = (byte) GameState.clamp(captureCount, 0, 99);
		buf[5] = (byte) GameState.clamp(captureTotal, 0, 99);
		buf[6] = (byte) GameState.clamp(defeats, 0, 99);
		buf[7] = (byte) GameState.clamp(escapes, 0, 99);
		buf[8] = (byte) GameState.clamp(armC, 0, 99);
		buf[9] = (byte) GameState.clamp(attackCount, 0, 99);
		buf[10] = (byte) GameState.clamp(shotsOnTarget, 0, 99);
		buf[11] = (byte) GameState.clamp(armB, 0, 99);
		buf[12] = (byte) GameState.clamp(idleCounter, 0, 99);
		buf[13] = (byte) GameState.clamp(bruise, 0, 99);
	}

	public final void beginTurn(boolean fullReset) {
		if (fullReset) {
			state = 0;
			actionState = 0;
			prevDirection = faceDir;
			animDirty = true;
			setAction(0);
			acted = false;
		} else {
			// This is true only when it was false before and every condition holds, so a second
			// call while it is set clears it again.
			pendingRevive = !pendingRevive && hasBall && Level.playMode == 0 && state != 0 && faceDir == prevDirection && animAction != 29 && animAction != 30;
			actionState = 0;
		}
		elapsed = 0L;
	}

	public final void commandMove(int targetX, int targetY, int targetZ) {
		int advance = 100 << 8;
		actionState = 2;
		if (isLeader && !GameState.hasFlag(2)) {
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
			if (isLeader && !GameState.hasFlag(3)) {
				GameState.setFlag(3);
			}
		}
		if (Level.playMode == 0) {
			boolean changed = false;
			int shift = 0;
			if (actionStep >= 5 && (board.controlType == 0 || this == selectedUnit)) {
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
				if (board.controlType == 1 && this != selectedUnit && (ballControl >= 80 && roll < 2 || ((flags & 8) != 0) && roll < 3) || forceMove) {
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
				int dist = GLLib.abs(worldX - targetX);
				if (dist < 60 << 8) {
					if (GLLib.abs(worldY - targetY) < 60 << 8) {
						if (board.attacksRight && targetX < worldX || !board.attacksRight && targetX > worldX) {
							advance = 50 << 8;
						} else {
							advance = 60 << 8;
						}
					} else if (GLLib.abs(worldY - targetY) < 100 << 8) {
						if (board.attacksRight && targetX < worldX || !board.attacksRight && targetX > worldX) {
							advance = 60 << 8;
						} else {
							advance = 80 << 8;
						}
					} else if (GLLib.abs(worldY - targetY) < 120 << 8) {
						if (board.attacksRight && targetX < worldX || !board.attacksRight && targetX > worldX) {
							advance = 70 << 8;
						}
					} else if (board.attacksRight && targetX < worldX || !board.attacksRight && targetX > worldX) {
						advance = 80 << 8;
					} else {
						advance = 120 << 8;
					}
				} else if (dist < 150 << 8) {
					if (board.attacksRight && targetX < worldX || !board.attacksRight && targetX > worldX) {
						advance = 80 << 8;
					}
				} else if (dist >= 150 << 8) {
					advance = 150 << 8;
				} else if (board.attacksRight && targetX < worldX || !board.attacksRight && targetX > worldX) {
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
			this.targetX += (!board.attacksRight) ? (-advance) : advance;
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

	public final void commandWait(int cmdX, int cmdY, int cmdMode) {
		if (isLeader) {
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
		targetX = cmdX;
		targetY = cmdY;
		moveMode = cmdMode;
		if (GameState.gameMode == 14) {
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

	public final void commandRotate(int cmdX, int cmdY, int cmdMode) {
		actionState = 11;
		targetX = cmdX;
		targetY = cmdY;
		moveMode = cmdMode;
		if (cmdMode == 1 || cmdMode == 3 || cmdMode == 6 || cmdMode == 2 || cmdMode == 25) {
			int facingDelta = faceDir;
			if (cmdMode == 1 || cmdMode == 25) {
				facingDelta = angleSector(targetX - worldX, targetY - worldY);
				prevDirection = facingDelta;
				acted = false;
				pendingMove = true;
				elapsed = 0L;
			}
			// An odd sector is rounded up to the next even one, wrapping with & 7: 3 becomes 4 and
			// 7 becomes 0.
			if ((facingDelta & 1) != 0 && cmdMode != 3 && cmdMode != 1 && cmdMode != 25) {
				prevDirection = (facingDelta + 1) & 7;
			}
		}
		if (cmdMode == 19) {
			prevDirection = cmdX;
			acted = false;
			pendingMove = true;
			elapsed = 0L;
		}
	}

	public final void commandTarget(int cmdX, int cmdY) {
		int facingDelta = angleSector(cmdX - worldX, cmdY - worldY);
		int dir = turnDelta(faceDir, facingDelta);
		int dist = GameState.approxLength(worldX - cmdX, worldY - cmdY);
		// The thresholds are 25600 and 9216 in approxLength units. Beyond them, or when no turn is
		// needed, the unit runs straight instead of turning first.
		if (dir == 0 || hasBall || dist > 100 << 8 || subState == 15) {
			actionState = 1;
			targetX = cmdX;
			targetY = cmdY;
			moveMode = (hasBall || dist < 36 << 8) ? 0 : 8;
		} else {
			actionState = 1;
			targetX = cmdX;
			targetY = cmdY;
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
			prevDirection = faceDir;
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
	public final boolean inSector(int pointX, int pointY, int band) {
		boolean status = false;
		pointX -= worldX;
		pointY -= worldY;
		switch (band) {
		case 1:
			if (pointY > -pointX) {
				status = true;
			}
			break;
		case 7:
			if (pointY < pointX) {
				status = true;
			}
			break;
		case 3:
			if (pointY > pointX) {
				status = true;
			}
			break;
		case 0:
			if (pointX > 0) {
				status = true;
			}
			break;
		case 6:
			if (pointY >= 0) {
				break;
			}
			status = true;
			break;
		case 5:
			if (pointY < -pointX) {
				status = true;
			}
			break;
		case 2:
			if (pointY <= 0) {
				break;
			}
			status = true;
			break;
		case 4:
			if (pointX < 0) {
				status = true;
			}
			break;
		}
		return status;
	}

	/**
	 * Returns true when a unit or aim point was chosen into targetSpotX, targetSpotY and targetIndex.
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
			if (Level.playMode == 3) {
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
				targetSpotX = Ball.ball.worldX + offsetX;
				targetSpotY = Ball.ball.worldY + offsetY;
				targetIndex = -1;
				if ((band == 0 && patrolY < 0) || (band == 4 && patrolY > 0)) {
					return false;
				}
				targetSpotX = GameState.clamp(targetSpotX, -(384 << 8), 384 << 8);
				targetSpotY = GameState.clamp(targetSpotY, -(256 << 8), 256 << 8);
				return false;
			}
			targetSpotX = board.units[bestSlot].worldX;
			targetSpotY = board.units[bestSlot].worldY;
			targetSpotY = GameState.clamp(targetSpotY, -(256 << 8), 256 << 8);
			targetIndex = bestSlot;
			if (slow && board.units[bestSlot].isRunning()) {
				targetSpotX += board.attacksRight ? (128 << 8) : (-(128 << 8));
				targetSpotX = GameState.clamp(targetSpotX, -(384 << 8), 384 << 8);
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
			targetSpotX = Ball.ball.worldX + offsetX;
			targetSpotY = Ball.ball.worldY + offsetY;
			targetIndex = -1;
			return false;
		} else if (rule == 4) {
			minDist = 24 << 8;
			maxDist = 384 << 8;
			if (Level.playMode == 3) {
				maxDist = 192 << 8;
			}
		} else {
			// An unknown rule returns false and leaves targetSpotX, targetSpotY and targetIndex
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
								dist = GameState.approxLength(px - worldX, py - worldY);
							}
							lastDist = dist;
						} else {
							if (!blocked || cand.subState != 3 && cand.subState != 2 || cand.aimX == 0 && cand.aimY == 0) {
								continue;
							}
							px = cand.aimX;
							py = cand.aimY;
							dirNum = angleSector(px - Ball.ball.worldX, py - Ball.ball.worldY);
							dist = GameState.approxLength(px - Ball.ball.worldX, py - Ball.ball.worldY);
							// An aim point is used only when its distance from the ball is within
							// 32 << 8 of the unit's own distance.
							if (GLLib.abs(lastDist - dist) > 32 << 8) {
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
								Unit cc = opponentBoard.units[j];
								if (cc.damageTaken != 0) {
									continue;
								}
								if (GameState.approxLength(cc.worldX - cand.worldX, cc.worldY - cand.worldY) < 60 << 8) {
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
							targetSpotX = px;
							targetSpotY = py;
							targetIndex = i;
						}
					}
				}
			}
		}
		if (bestDist == 0) {
			if (rule == 5 && bestSlot != -1) {
				setKickVector(stepSize, bestX - Ball.ball.worldX >> 4, bestY - Ball.ball.worldY >> 4);
				targetSpotX = Ball.ball.worldX + offsetX;
				targetSpotY = Ball.ball.worldY + offsetY;
				targetIndex = bestSlot;
				return true;
			}
			setVelocityDir(stepSize, band);
			targetSpotX = Ball.ball.worldX + offsetX;
			targetSpotY = Ball.ball.worldY + offsetY;
			targetIndex = -1;
			return false;
		}
		// For an offscreen unit, the kick points toward the far x limit and the target is kept
		// inside GameState.limitX.
		if (isOffscreen()) {
			setVelocityDir(bestDist >> 3, angleSector(board.toLocal(132 << 10) - targetSpotX, 0 - targetSpotY));
			targetSpotX += offsetX;
			targetSpotY += offsetY;
			if (board.attacksRight && targetSpotX > GameState.limitX << 8) {
				targetSpotX = GameState.limitX << 8;
			} else if (!board.attacksRight && targetSpotX < -(GameState.limitX << 8)) {
				targetSpotX = -(GameState.limitX << 8);
			}
		}
		return true;
	}

	/**
	 * This is the same half-plane test keyed by faceDir. Any other value returns false.
	 */
	public final boolean inHeadingArc(int pointX, int pointY) {
		boolean status = false;
		pointX -= worldX;
		pointY -= worldY;
		switch (faceDir) {
		case 1:
			if (pointY > pointX) {
				status = true;
			}
			break;
		case 7:
			if (pointY > -pointX) {
				status = true;
			}
			break;
		case 3:
			if (pointY < -pointX) {
				status = true;
			}
			break;
		case 0:
			if (pointY > 0) {
				status = true;
			}
			break;
		case 4:
			if (pointY < 0) {
				status = true;
			}
			break;
		case 5:
			if (pointY < pointX) {
				status = true;
			}
			break;
		case 2:
			if (pointX < 0) {
				status = true;
			}
			break;
		case 6:
			if (pointX <= 0) {
				break;
			}
			status = true;
			break;
		}
		return status;
	}

    // The shooter of the current shot, set by startShot; Ball reads it and keeps the one before.
    public static Unit shooter;
    public static Unit lastShooter;
    // Raised by Ball.launchBall for a forced kick and cleared by the same call.
    public static boolean forceKick;
    // Ball.aimFromUnit scales the keeper's throw by kickFactor tenths, so 10 leaves it as it is.
    public static int kickFactor = 10;
    // x of the keeper's line, drawn by Ball's debug overlay.
    public static int keeperLineX;
    // speed by paceIndex (0..7), read by updateStats: steps of the order of screenScale (the
    // linesman's run), well above the baseRadius that the ball carrier runs slower by.
    private static final int[] pathRadiusSteps = {768, 832, 896, 960, 1024, 1088, 1152, 1216};
    // Ball.renderUnit: whether the unit was on screen last frame, and for how many frames.
    public boolean wasOnScreen;
    public int onScreenTicks;
    public boolean dead;
    public boolean locked;
    public boolean pendingTurn;
    private boolean actPending;
    private boolean animating;
    private boolean busy;
    private boolean hasSlots;
    private boolean looping;
    private boolean turnDone;
    private boolean updated;
    private int bounceX;
    private int bounceY;
    private int waitTicks;
    private int paletteIndex;
    // A reaction queued by applyReaction; -1 when none is pending.
    private int pendingReaction = -1;

    /**
     * Sector 0..7 of the vector (dx, dy), clockwise from 0 = -y: 2 is +x, 4 is +y and 6 is -x. The
     * diagonals take the 45 degrees between the cardinal cones; a zero vector gives 0.
     */
    public static int angleSector(int dx, int dy) {
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        // 106 / 256 is tan(22.5 degrees).
        if (ax * 256 <= ay * 106) {
            return dy > 0 ? 4 : 0;
        }
        if (ay * 256 <= ax * 106) {
            return dx > 0 ? 2 : 6;
        }
        if (dx > 0) {
            return dy < 0 ? 1 : 3;
        }
        return dy < 0 ? 7 : 5;
    }

    /** Signed shortest rotation from one direction to another, -3..4 (4 is a half turn). */
    public static int turnDelta(int from, int to) {
        int delta = to - from & 7;
        return delta > 4 ? delta - 8 : delta;
    }

    /** True when the two directions are the same or one step apart. */
    public static boolean isNear(int dirA, int dirB) {
        int delta = turnDelta(dirA, dirB);
        return delta >= -1 && delta <= 1;
    }

    /** True when the two directions are three or four steps apart. */
    public static boolean isFar(int dirA, int dirB) {
        int delta = turnDelta(dirA, dirB);
        return delta <= -3 || delta >= 3;
    }

    /** Writes the vector of length speed in direction dir16 (0..15, 0 = -y, clockwise) into offsetX/offsetY. */
    public static void setVelocityDir16(int speed, int dir16) {
        // sin of dir16 * 22.5 degrees, in 256ths; the cosine is the same table four steps on.
        final int[] sin = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
        offsetX = speed * sin[dir16 & 15] >> 8;
        offsetY = -(speed * sin[dir16 + 4 & 15] >> 8);
    }

    /** Writes the vector of length speed in direction dir (0..7) into offsetX/offsetY. */
    public static void setVelocityDir(int speed, int dir) {
        setVelocityDir16(speed, dir << 1);
    }

    /** Like setVelocityDir, with dir first wrapped into 0..7. */
    public static void setVelocityClamped(int speed, int dir) {
        setVelocityDir(speed, dir & 7);
    }

    /** Steps of length speed from (x0, y0) to (x1, y1), rounded up. */
    public static int stepsToReach(int speed, int x0, int y0, int x1, int y1) {
        return (GameState.vectorLength(x1 - x0, y1 - y0) + speed - 1) / speed;
    }

    /** Starts a clash: winner leads as chaserA against secondUnit, and both are locked to it. */
    public static void beginClash(Unit winner, Unit loser) {
        chaserA = winner;
        secondUnit = loser;
        winner.leading = true;
        winner.locked = true;
        loser.locked = true;
        swapTimer = 0;
        swapState = 0;
        chaseActive = true;
    }

    /** Drops dribbler, which assignAttacker has just read; targetUnit is the ball's owner. */
    public static void clearEngagement() {
        dribbler = null;
    }

    /** Clears the marked unit and slot. */
    public static void clearMarks() {
        markedUnit = null;
        markedSlot = -1;
    }

    /** Takes control of the ball. */
    public final void select() {
        onGainBall();
    }

    /** Lets go of the ball if this unit holds it. */
    public final void deselect() {
        if (ballOwner == this) {
            onLoseBall();
        }
    }

    /** Makes this unit its team's chaser, in the place of the one before it (startChase). */
    public final void activate() {
        if (activeByTeam[board.side] != null) {
            activeByTeam[board.side].active = false;
        }
        active = true;
        activeByTeam[board.side] = this;
    }

    public final void setScreen(int x, int y) {
        screenX = x;
        screenY = y;
    }

    /** A shot is under way while its shooter is still in a shot state (2 to 4). */
    public static boolean isShooting() {
        return shooter != null && shooter.state >= 2 && shooter.state <= 4;
    }

    /** Holds the unit in state 9 for ticks; updateAi ends the state when the time has passed. */
    public final void startAction(int ticks) {
        state = 9;
        cooldownUntil = GLLib.currentTime + ticks;
        recoverUntil = cooldownUntil;
    }

    /** A falling block: the unit goes down for 40 ticks. */
    public final void knockDown() {
        setAction(BLOCK_FALLING);
        startAction(40);
    }

    public final void stopMotion() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
    }

    /** Cancels a turn in progress; prevDirection is brought to the current facing. */
    public final void resetTurn() {
        pendingTurn = false;
        turnDone = false;
        prevDirection = faceDir;
    }

    /** Enters the turn state 11 and takes the first step from faceDir toward prevDirection. */
    public final void rotate() {
        state = 11;
        pendingTurn = true;
        applyMove();
    }

    /** Takes the next turn step; once faceDir has reached prevDirection the turn counts as finished. */
    public final void continueTurn() {
        if (pendingTurn) {
            if (faceDir != prevDirection) {
                applyMove();
            } else {
                finished = true;
            }
        }
    }

    public final void setPendingAction(int code) {
        pendingAction = code;
    }

    public final boolean isIdleAction(int action) {
        return action == 0;
    }

    public final void applyReaction(int code) {
        pendingReaction = code;
    }

    public final boolean hasPendingReaction() {
        return pendingReaction != -1;
    }

    /** The queued reaction becomes the action state that updateAi starts next. */
    public final void performReaction() {
        actionState = pendingReaction;
        pendingReaction = -1;
    }

    /** Key 11 in screen mode 13 raises flagged; the selected unit answers it. */
    public final boolean hasPendingAlert() {
        return flagged && hasBall;
    }

    /** Answers flagged with the pass that key 11 asks for elsewhere. */
    public final void performAlert() {
        flagged = false;
        setPendingAction(2);
    }

    /** Enters shot state kind (2 pass, 3 lob, 4 shot) toward targetX/targetY; air keeps the velocity of a jump. */
    public final void startShot(int kind, boolean air) {
        if (!air) {
            stopMotion();
        }
        setBaseFacing(angleSector(targetX - worldX, targetY - worldY));
        effectX = targetX;
        effectY = targetY;
        state = kind;
        actionState = kind;
        shooter = this;
        setAction(kind == 2 ? 11 : kind == 3 ? 12 : 25);
    }

    public final void showAssist() {
        Level.assistUnit = this;
    }

    /** Kicks the ball in a lob to (effectX, effectY) with power effectZ. */
    public final void launchEffect() {
        deselect();
        Ball.launchBall(1, effectX, effectY, effectZ, -1, -1);
    }

    /** Starts a challenge (state 5) on targetUnit. */
    public final void engage() {
        stopMotion();
        if (targetUnit != null) {
            setBaseFacing(angleSector(targetUnit.worldX - worldX, targetUnit.worldY - worldY));
        }
        state = 5;
        actionState = 5;
        setAction(ACT_CATCH);
    }

    /** One step of the challenge toward targetUnit. */
    public final void engageStep() {
        if (targetUnit != null) {
            setKickVector(screenScale >> 2, targetUnit.worldX - worldX, targetUnit.worldY - worldY);
            velX = offsetX;
            velY = offsetY;
        }
    }

    /** One step of the feint: the reverse kick set by tryRetreat slows the lunge. */
    public final void feintStep() {
        velX += kickX;
        velY += kickY;
    }

    /** Ends a challenge or feint: a target still within reach is blocked and the ball is taken. */
    public final void finishEngage() {
        stopMotion();
        if (targetUnit != null && targetUnit.board.side != board.side
                && GameState.approxLength(targetUnit.worldX - worldX, targetUnit.worldY - worldY) <= 4352) {
            targetUnit.setAction(BLOCK_STANDING);
            targetUnit.startAction(12);
            targetUnit.deselect();
            select();
        }
    }

    /** Eases the planned target a quarter of the way toward the unit's own lane patrolY. */
    public final void easeTowardsHome() {
        targetY += patrolY - targetY >> 2;
    }

    /** Offset from y to a point inside one post of the goal mouth, the side chosen at random. */
    public final int pickSideOffset(int y) {
        int side = GameState.randomRange(0, 1) == 0 ? GameState.fieldTop + 8 : GameState.fieldBottom - 8;
        return (side << 8) - y;
    }

    public final void resetPlan() {
        pendingMove = false;
    }

    /** Every teammate plans its move again. */
    public final void resetFormation() {
        for (int i = 0; i < board.units.length; i++) {
            if (board.units[i] != null && board.units[i] != this) {
                board.units[i].resetPlan();
            }
        }
    }

    /** The next setAction restarts its animation. */
    public final void resetAnimation() {
        animDirty = true;
    }

    public final void resetLanding() {
        worldZ = 0;
        velZ = 0;
    }

    public final void resetStance() {
        stance = 0;
    }

    public final void setSubFrame(int frame) {
        subState = frame;
    }

    /** Pushes this unit back one step along dir. */
    public final void startKnockback(int dir) {
        setVelocityDir(screenScale >> 1, dir);
        velX = offsetX;
        velY = offsetY;
        setAction(BLOCK_STANDING);
        startAction(12);
    }

    /** Raises or lowers the rating levels by delta; loadAttributes restores accelLevel afterwards. */
    public final void applyModifier(int delta) {
        paceLevel = GameState.clamp(paceLevel + delta, 0, 7);
        accelLevel = GameState.clamp(accelLevel + delta, 0, 7);
        controlLevel = GameState.clamp(controlLevel + delta, 0, 7);
        dribbleLevel = GameState.clamp(dribbleLevel + delta, 0, 7);
        passLevel = GameState.clamp(passLevel + delta, 0, 7);
        shotLevel = GameState.clamp(shotLevel + delta, 0, 7);
    }

    /** A small effect at (x, y), where the unit will be after its turn steps. */
    public final void spawnEffect(int x, int y, int steps) {
        Ball.spawnEffect(5, x, y, 0, -1, -1);
    }
}
