package com.solsatra.android.GloftRF14.S480x320;

public final class Unit extends Ball {

    private static boolean boostEnabled;
    public static int targetX2;
    public static int targetY2;
    public static int leftBound;
    public static int maxAngle;
    public static Unit targetUnit;
    public static Unit allyUnit;
    public static Unit activeUnit2;
    public static Unit leader;
    public static Unit selectedUnit;
    public static int actionStep;
    public static int offsetX;
    public static int offsetY;
    private static int baseRadius = Screen.speedBase;
    private static int scaleFactor = 20;
    private static int[][] table = {{3}, {1, 4}, {2, 3, 5}, {1, 2, 5, 4}, {1, 2, 3, 5, 4}, {1, 2, 3, 3, 5, 4}};
    public static int maxCharge;
    private static int[] lowThresholds;
    private static int[] highThresholds;
    public static int[] lowLimits;
    public static int[] highLimits;
    private static int[] dribbleChance;
    private static int[] spinChance;
    public static boolean attacking;
    private static int[] clampMargins;
    private static int[][] ranges;
    public static Unit[] activeByTeam;
    public static int boundX;
    public static Unit[] cellOwners;
    public int armA;
    public int armB;
    public int armC;
    private int moveCount;
    public int energy;
    public int agility;
    public int speed;
    private int facingLeft;
    private int dashSpeed;
    public int normalRange;
    private int skillRange;
    public int halfSize;
    private int aimSpread;
    private int clearance;
    private int priority;
    private int control;
    private int attack;
    public int defense;
    public Level board;
    public Level board2;
    public int slot;
    public int animState;
    public int cooldown;
    public int captureCount;
    public int captureTotal;
    public int defeats;
    public int escapes;
    private int idleCounter;
    private int bruise;
    public int attackCount;
    public int rating;
    private int maxHealth;
    private int lastRating;
    public int role;
    public boolean acted;
    private boolean pendingMove;
    private int currentSpeed;
    private long elapsed;
    public int ballControl;
    public int damageTaken;
    public int facing;
    public int distance;
    private int prevBaseY;
    private int baseX;
    public int baseY;
    private int bodyOffsetA;
    private int bodyOffsetB;
    public int attackMode;
    private int bodyOffsetD;
    public int delayFrames;
    private int facing2;
    public int energy2;
    public int counter;
    private int holdMode;
    public int state;
    public int actionState;
    public int facing3;
    protected int prevDirection;
    protected int targetX;
    protected int targetY;
    private int moveMode;
    public int targetSlot;
    public int action;
    private int hitPoints;
    public boolean activeFlag;
    public boolean blockedAlt;
    public boolean isSelected2;
    public boolean active;
    public boolean active2;
    public boolean fast;
    public int teamId;
    public int action2;
    public int elevation;
    public int subState;
    public byte flags = 0;
    public int pendingAction = -1;
    public int lastAim = -1;
    public int holdTicks = 0;

    // Scales (dx, dy) to the length power and stores the result in offsetX/offsetY.
    public static void setKickVector(int power, int dx, int dy) {
        int dist = GameState.hypot(dx, dy);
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
        this.bodyOffsetA -= delta;
        this.bodyOffsetB -= delta;
        this.attackMode -= delta;
        this.bodyOffsetD -= delta;
        this.baseX = GameState.clamp(this.baseX, 0, 3);
        this.baseY = GameState.clamp(this.baseY, 0, 3);
        // bodyOffsetA is kept in 0..7 because it indexes pathRadiusSteps.
        this.bodyOffsetA = GameState.clamp(this.bodyOffsetA, 0, 7);
        this.bodyOffsetB = GameState.clamp(this.bodyOffsetB, 0, 3);
        this.attackMode = GameState.clamp(this.attackMode, 0, 3);
        this.bodyOffsetD = GameState.clamp(this.bodyOffsetD, 0, 3);
        this.speed = pathRadiusSteps[this.bodyOffsetA];
        this.currentSpeed = this.speed;
        this.facingLeft = this.speed - baseRadius;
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
        this.energy2 = 0;
        // With ratingMode 0 the count argument is ignored.
        if (GameState.ratingMode == 0) {
            this.counter = 0;
        } else {
            this.counter = count;
        }
        this.rating = 0;
    }

    public final int getFrame(int offset) {
        int levelIndex = this.board.teamIndex;
        int tier = GameState.slotPlayers[levelIndex][this.slot];
        // Tiers above 10 fall back to the board's player id for this slot.
        if (tier > 10) {
            tier = this.board.playerIds[this.slot];
        }
        int cell = tier % GameState.squadSizes[levelIndex];
        // Each team holds 1260 values, that is 30 players × 42 stats, so offset must be 0..41.
        // Example: team 1, cell 2, offset 5 reads index 1349.
        return GameState.playerStats[(1260 * levelIndex) + (cell * 42) + offset];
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
        this.armA = 0;
        GameState.statTimer = 0;
    }

    public final void setSlot(int aim) {
        this.lastAim = aim;
        this.action = -1;
        // Clearing the team's cell owner changes the fast-run check in moveToward.
        cellOwners[this.board.teamIndex] = null;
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
        this.energy2 = (this.rating + this.counter);
        this.energy2 = GameState.clamp(this.energy2, 0, 99);
        // Stats only change when the rating changes, so repeated calls with the same rating do not
        // stack boosts.
        if (this.lastRating != this.rating) {
            this.lastRating = this.rating;
            if (this.energy2 > 90) {
                updateStats(-2);
            } else if (this.energy2 > 70) {
                updateStats(-1);
            }
        }
        this.board.playerRatings[this.board.playerIds[this.slot]] = this.energy2;
    }

    public final void updateMovement(int heading) {
        int roll = GameState.randomRange(4, 12);
        if (this.active2) {
            if (!GameState.isFlagSet(8)) {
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
        if ((this.flags & 0x4) != 0 && GLLib.randomInt(0, 10) < 3) {
            heading -= 5120;
        }
        if (getFrame(5) > 85 && GLLib.randomInt(0, 10) < 3) {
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
        // findTarget and reads the result from targetX2/targetY2.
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
                        this.targetY = GameState.goalMaxY + 30;
                    } else {
                        this.targetY = GameState.goalMinY - 30;
                    }
                }
            } else {
                int targetDir;
                turn = 0;
                targetDir = GameState.directionFor(GameState.keyState);
                int offset;
                int sideBias;
                this.targetY = GameState.randomRange(0, 10) - 5;
                if (this.board.attacksRight) {
                    // sideBias is the facing measured from the attack direction (2 when attacking
                    // right, 6 when left), folded into -3..3, with the exact opposite folded to 0.
                    // Example: attacking right with facing3 7 gives 5, then -3.
                    sideBias = this.facing3 - 2;
                    if (sideBias == 4) {
                        sideBias = 0;
                    } else if (sideBias > 4) {
                        sideBias -= 8;
                    }
                } else {
                    offset = this.facing3 - 6;
                    if (offset == -4) {
                        sideBias = 0;
                    } else if (offset < -4) {
                        // Attacking left mirrors the sign. Example: facing3 1 gives offset -5,
                        // then 5 - 8 = -3.
                        sideBias = -offset - 8;
                    } else {
                        sideBias = -offset;
                    }
                }
                if (targetDir == -1 && GameState.heldDirection() == this.facing3) {
                    targetDir = this.facing3;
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
                    dist = GameState.hypot(this.worldX - targetUnit.worldX, this.worldY - targetUnit.worldY);
                } else if (allyUnit != null && Ball.playPhase != 10) {
                    dist = GameState.hypot(this.worldX - allyUnit.worldX, this.worldY - allyUnit.worldY);
                } else {
                    dist = GameState.hypot(this.worldX - activeByTeam[this.board.teamIndex].worldX, this.worldY - activeByTeam[this.board.teamIndex].worldY);
                }
                int rollB2 = GameState.randomRange(ranges[(((GameState.difficulty / 2) << 2) + this.bodyOffsetD)][0], ranges[(((GameState.difficulty / 2) << 2) + this.bodyOffsetD)][1]);
                if (dist < 33280) {
                    rollB2 -= 2;
                }
                if (GameState.manualAim || Level.playMode == 8 || GameState.aimOverride) {
                    if (GameState.aimOverride) {
                        GameState.aimOverride = false;
                        this.targetY = GameState.aimOffset >> 8;
                    } else {
                        offset = (this.board.attacksRight ? GameState.aimOffset : -GameState.aimOffset) >> 8;
                        this.targetY = offset;
                        if (GameState.aimValue > GameState.aimMax - 30) {
                            this.targetY = GameState.goalMaxY + GameState.randomRange(10, 20);
                            offset = this.targetY;
                            this.targetY = this.board.attacksRight ? offset : -offset;
                        } else if (GameState.aimValue < GameState.aimMin + 30) {
                            this.targetY = GameState.goalMinY - GameState.randomRange(10, 20);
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
                    rollB2 = 0;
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
                            rollB2 = -rollB2;
                        }
                    } else if (sideBias != 0) {
                        if (sideBias <= 0) {
                            rollA = -rollA;
                        }
                        if (sideBias <= 0) {
                            rollB2 = -rollB2;
                        }
                    } else {
                        rollA = 0;
                        rollB2 = 0;
                    }
                }
                if ((this.flags & 0x4) != 0 && rollA != 0) {
                    if (rollA > 0) {
                        rollA--;
                    } else {
                        rollA++;
                    }
                }
                this.targetY += (rollA + (turn + sideBias) + rollB2) * 10;
                // Flag 0x1 gives a 50% chance to pull a target lying within 10 outside a post back
                // by 10.
                if ((this.flags & 0x1) != 0 && GameState.randomRange(0, 99) < 50) {
                    if (this.targetY < GameState.goalMinY && this.targetY > GameState.goalMinY - 10) {
                        this.targetY += 10;
                    } else if (this.targetY > GameState.goalMaxY && this.targetY < GameState.goalMaxY + 10) {
                        this.targetY -= 10;
                    }
                }
                // Close shots (under 33280) are clamped to the goal plus a margin of clampMargins
                // * 10. A clamped value lands 10 inside that margin.
                if (dist < 33280 && GameState.gameMode != 10) {
                    if (this.targetY < GameState.goalMinY - (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10)) {
                        this.targetY = GameState.goalMinY - (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10) + 10;
                    } else if (this.targetY > GameState.goalMaxY + (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10)) {
                        this.targetY = GameState.goalMaxY + (clampMargins[((GameState.difficulty << 2) + this.bodyOffsetD)] * 10) - 10;
                    }
                }
                if ((GameState.randomRange(0, 99) < dribbleChance[this.bodyOffsetD]) && this.board.controlType == 0 && boostEnabled && (this.activeFlag || this.blockedAlt)) {
                    if (this.targetY > 0) {
                        this.targetY = GameState.goalMaxY + 30;
                    } else {
                        this.targetY = GameState.goalMinY - 30;
                    }
                }
                // Only this branch is shifted into the << 8 world units at the end. The AI branch
                // above keeps its values as computed.
                this.targetY <<= 8;
            }

            turn = turnDelta(angleSector((board.sideX(135168) - this.worldX), (0 - this.worldY)), this.facing3);
            int targetDist = GameState.hypot(this.worldX - this.targetX, this.worldY - this.targetY);
            boolean skillShot;
            if (this.active2) {
                skillShot = this.action == 13;
            } else {
                int keeperX = this.board2.keeper.worldX;
                int keeperY = this.board2.keeper.worldY;
                int keeperDist = GameState.hypot(keeperX - this.worldX, keeperY - this.worldY);
                // The AI lofts only on a 1-in-3 roll, and only when the keeper lies between
                // shooter and target, is within 16384 of the shooter, and is nearer the shooter
                // than the target.
                skillShot = GameState.randomRange(0, 2) == 0
                        && GameState.isBetween(keeperX, keeperY, this.worldX, this.worldY, this.targetX, this.targetY)
                        && keeperDist < 16384
                        && keeperDist < GameState.hypot(keeperX - this.targetX, keeperY - this.targetY);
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
                if (actionStep < 6 && this.board2.containsPoint(this.worldX, this.worldY) && (this.board.controlType == 0 || this == selectedUnit)) {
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
                if (actionStep < 2 && this.board2.containsPoint(this.worldX, this.worldY) && (this.board.controlType == 0 || this == selectedUnit)) {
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
                        this.moveMode += (7 - GameState.statLevel(getFrame(5))) * GameState.randomRange(10, 35) * 768;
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
                    this.targetX = (this.board.attacksRight ? 135168 : -135168);
                    this.targetY = (this.worldY + (((this.board.attacksRight ? 135168 : -135168) - this.worldX) * (this.targetY - this.worldY) / (this.targetX - this.worldX)));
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
                    findTarget(angleSectorWide(((this.board.attacksRight ? 528 : -528) << 8) - this.worldX, 0 - this.worldY), 3);
                } else {
                    findTarget(this.board.attacksRight ? 2 : 6, 3);
                }
            } else {
                if (this.worldX < (this.boundX << 8)) {
                    findTarget(angleSectorWide(((this.board.attacksRight ? 528 : -528) << 8) - this.worldX, 0 - this.worldY), 3);
                } else {
                    findTarget(this.board.attacksRight ? 2 : 6, 3);
                }
            }
            this.targetX = targetX2;
            this.targetY = targetY2;
            this.moveMode = 0;
        }
        if (GameState.gameMode == 14) {
            this.targetX = GameState.goalLineX << 8;
            this.targetY = Level.markerY << 8;
            this.moveMode = (GameState.heightBase + Level.markerHeight) << 8;
        }
        if (GameState.gameMode == 15) {
            this.targetX = GameState.goalLineX << 8;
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
        return this.state != 10 && this.facing3 == this.prevDirection
                && (this.actionState == 0 || this.acted)
                && GLLib.currentTime >= this.elapsed
                && (this.shown || this.onField)
                && (this.board.slotActions[this.slot << 4] != 13 || this.isSelected2);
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
        // State 1, active2 or active gives holdMode 3.
        this.holdMode = (this.state == 1 || this.active2 || this.active) ? 3 : 0;
        int sector = angleSector(targetX - this.worldX, targetY - this.worldY);
        int dist = GameState.hypot(this.worldX - targetX, this.worldY - targetY);
        int turn = turnDelta(this.facing3, sector);
        int chaseSector = 0;
        Unit chaseTarget = targetUnit != null ? targetUnit : activeUnit2 != null ? activeUnit2 : null;
        if (chaseTarget != null) {
            chaseSector = angleSector(this.worldX - chaseTarget.worldX, this.worldY - chaseTarget.worldY);
        }
        boolean chase;
        if ((this.board.ballHolder == -1 && this.distance > 15360 && ((!this.board.attacksRight && this.worldX > ball.worldX && chaseTarget != null && isNear(2, chaseSector)) || (this.board.attacksRight && this.worldX < ball.worldX && chaseTarget != null && isNear(6, chaseSector)))) || (this.board.ballHolder == -1 && chaseTarget != null && this.slot == chaseTarget.teamId && isFar(this.board.attacksRight ? 2 : 6, chaseTarget.facing3) && chaseTarget.action2 == 61 && this.distance < 12800) || ((turn < -1 || turn > 1) && (this.facing == this.facing3 && (!this.isSelected2 && !this.active && this != selectedUnit && this != leader) && ((turn == 4 && targetUnit == null) ? dist <= 10240 : dist <= 12800)) || (((chaseTarget == null || this.slot != chaseTarget.teamId) && chaseTarget != null && dist <= 12800) && (this.board.ballHolder != 1 && !this.active2 && !this.activeFlag && !this.blockedAlt)))) {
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
            if (dist > 1024 && ((!this.activeFlag && !this.blockedAlt) || this.isSelected2 || this.board.controlType != 1 || isNear(getActiveUnit().facing3, sector))) {
                this.prevDirection = sector;
            }
            this.targetX = targetX;
            this.targetY = targetY;
            // Running fast is forced by z, or in open play (playMode 0) when the target is over
            // 51200 away and this unit is not its team's cell owner.
            if (z || (Level.playMode == 0 && dist > 51200 && cellOwners[this.board.teamIndex] != this)) {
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
            // Every unit except isSelected2 ends with holdTicks 2, overriding the values set
            // above.
            if (!this.isSelected2) {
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
}
