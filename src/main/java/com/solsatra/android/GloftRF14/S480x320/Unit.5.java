package com.solsatra.android.GloftRF14.S480x320;

public final class Unit extends Ball {
    private static boolean canAttack;
    private static boolean boostEnabled;
    public static int targetX2;
    public static int targetY2;
    public static int targetSlot;
    public static Unit targetUnit;
    public static Unit allyUnit;
    public static Unit activeUnit2;
    public static Unit lastTarget;
    public static Unit selectedUnit;
    public static int actionStep;
    public static int vectorX;
    public static int vectorY;
    /**
     * Scales 780 by the display ratio, multiplying before dividing to keep precision. A 3:2 ratio
     * gives 1170 and 1:1 gives 780.
     */
    public static int screenScale = DisplayConfig.ratio[0] * 780 / DisplayConfig.ratio[1];
    public static int maxCharge;
    private static boolean halfStepTurn;
    public static boolean blocked2;
    private static boolean hitFlag;
    private static boolean attackPending;
    public static Unit lastActor;
    public static int boostStep;
    private static int[] lastDirections;
    private static boolean actionStarted;
    private static boolean hasPath;
    private static boolean actionReady;
    public static int targetIndex;
    /**
     * Indexed by board.teamIndex, one entry per team.
     */
    public static Unit[] cellOwners;

    public int armA;
    public int agility;
    public int speed;
    private int facingLeft;
    private int dashSpeed;
    public Level board;
    public Level board2;
    public int slot;
    public int captureTotal;
    public int defeats;
    public int escapes;
    public int attackCount;
    public boolean acted;
    private boolean pendingMove;
    private int currentSpeed;
    private long elapsed;
    private int agility2;
    public int damageTaken;
    public int heading;
    public int distance;
    public boolean blocked;
    public int attackMode;
    private int effectX;
    private int effectY;
    private int attackRange;
    public int state;
    public int actionState;
    public int facing3;
    private int aimAngle;
    protected int prevDirection;
    protected int targetX;
    protected int targetY;
    private int moveMode;
    public int action;
    private int lastTargetX;
    private int lastTargetY;
    private boolean blocked3;
    public boolean visible;
    private boolean flagS;
    public boolean activeFlag;
    public boolean blockedAlt;
    public boolean active2;
    public boolean fast;
    public int action2;
    public int elevation;
    public int patrolY;
    public byte flags = 0;
    public int lastAim = -1;
    private int cooldown2 = -1;
    private long holdUntil = 0L;
    /**
     * slotIndex stays -1 until it is assigned, and lastDirections is indexed by it, so it must be
     * set before a turn or move stores a direction.
     */
    public int slotIndex = -1;
    public int holdTicks = 0;

    private void selectAction() {
        // All motion is cleared first. Cases that move set their own velocity afterwards, and the
        // rest leave the unit at rest.
        this.state = 11;
        this.velY = 0;
        this.velX = 0;
        this.velY = 0;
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
                // The result comes back through the shared static vectorX/vectorY, so it is copied
                // into velX/velY before any other call that sets them.
                setVelocityClamped(Unit.screenScale, this.facing3);
                this.velX = Unit.vectorX;
                this.velY = Unit.vectorY;
                int n5;
                int n6;
                if (this.moveMode == 3) {
                    n5 = 20;
                    n6 = 35;
                } else if (this.moveMode == 4) {
                    n5 = 20;
                    n6 = 36;
                } else if (this.moveMode == 12) {
                    n5 = 15;
                    n6 = 54;
                } else if (this.moveMode == 24) {
                    n5 = 30;
                    n6 = 92;
                } else {
                    n5 = 15;
                    n6 = 55;
                }
                // Decelerate to a stop over the action's frames
                this.accelX = -this.velX / (n5 - 1);
                this.accelY = -this.velY / (n5 - 1);
                this.setAction(n6);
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
                    GameState.unitData[this.board.teamIndex * 1260 + this.slot * 42 + 31] = 3;
                    this.updateStats(-4);
                }
                // Pairs of the 8 directions snap to an even base facing: 7 and 0 go to 0, 1 and 2
                // go to 2, and so on. A facing3 outside 0..7 leaves the facing as it was.
                switch (this.facing3) {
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
                final int j = GameState.random(0, 1);
                // featuredPlayer packs the team in bits 8..11 and the player in the low 8 bits, so
                // 0x105 is team 1, player 5. String 884 gets the team name and 885 gets the player
                // name in place of '~'.
                final int n7 = GameState.featuredPlayer >> 8 & 0xF;
                GameState.messageText = GameState.replace(GameState.getString(j + 884), '~', (j == 0) ? GameState.teamNames[n7] : GameState.playerNames[n7][GameState.featuredPlayer & 0xFF]);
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
                final int n8 = Unit.screenScale >> 2;
                setVelocityClamped(n8, this.targetX);
                this.velX = Unit.vectorX;
                this.velY = Unit.vectorY;
                // Here targetX is the movement direction and targetY the destination coordinate.
                // Direction 0 moves along Y and any other direction along X.
                if (this.facing3 != this.targetX) {
                    this.facing3 = this.targetX;
                }
                if (this.targetX == 0) {
                    // Within one step (screenScale / 4) of the destination, the unit is placed
                    // exactly on it and the move finishes, so it cannot step past.
                    if (GLLib.bf(this.targetY - this.worldY) <= n8) {
                        this.acted = true;
                        this.worldY = this.targetY;
                    }
                } else if (GLLib.bf(this.targetY - this.worldX) <= n8) {
                    this.acted = true;
                    this.worldX = this.targetY;
                }
                if (this.acted) {
                    this.resetState2();
                    break;
                }
                if (this.pendingMove && !this.blocked) {
                    this.pendingMove = false;
                    this.facing3 = this.targetX;
                }
                this.setAction(57);
                this.actionState = 11;
                break;
            }
            case 21: {
                this.setAction(49);
                setVelocityClamped(Unit.screenScale >> 2, this.facing3);
                this.velX = Unit.vectorX;
                this.velY = Unit.vectorY;
                // This acceleration has the same sign as the velocity, so the unit speeds up.
                // Every other case here slows down.
                this.accelX = this.velX / 4;
                this.accelY = this.velY / 4;
                break;
            }
            case 22: {
                this.setBaseFacing(4);
                this.setAction(51);
                setVelocityClamped(Unit.screenScale >> 1, this.facing3);
                this.velY = Unit.vectorY;
                // Only the vertical component is set and damped by a tenth per step. velX keeps
                // the zero set at the top.
                this.accelY = -this.velY / 10;
                break;
            }
        }
    }

    private void enterDeath() {
        this.state = 12;
        if (this.action2 == 17 || this.action2 == 36 || this.action2 == 50) {
            this.setAction(31);
        }
    }

    private void enterMoving() {
        // While the ball is frozen nothing happens at all, including the state change and ball
        // binding.
        if (!Ball.ballFrozen) {
            switch (this.moveMode) {
                case 0: {
                    this.facing3 &= 0x7;
                    this.prevDirection = this.facing3;
                    this.lastAim = (isNear(this.facing3, 7) ? 1 : -1);
                    // Speed starts at half of facingLeft plus 256, so 512 gives 512.
                    this.currentSpeed = (this.facingLeft >> 1) + 256;
                    // The run direction is one step off the facing, wrapped to 0..7, so facing 7
                    // with lastAim 1 runs in direction 0.
                    setVelocityClamped(this.facingLeft, this.facing3 + this.lastAim & 0x7);
                    this.velX = Unit.vectorX;
                    this.velY = Unit.vectorY;
                    this.setAction(60);
                    break;
                }
                case 1: {
                    this.prevDirection = this.facing3;
                    this.holdUntil = GLLib.rE + 12L;
                    setVelocityClamped(this.speed, this.facing3 & 0x7);
                    this.velX = Unit.vectorX;
                    this.velY = Unit.vectorY;
                    this.setAction(61);
                    break;
                }
                case 3: {
                    this.setBaseFacing(this.facing3 & 0x7);
                    this.lastAim = (isNear(this.facing3, 7) ? 1 : -1);
                    setVelocityClamped(this.dashSpeed, this.facing3 & 0x7);
                    this.velX = Unit.vectorX;
                    this.velY = Unit.vectorY;
                    this.setAction(63);
                    break;
                }
            }
            // State 13 is set for every moveMode, including ones the switch does not handle, which
            // keep their current velocity.
            this.state = 13;
            this.actionState = 1;
            Ball.bindUnit(this);
            Ball.ballLocked = true;
        }
    }

    private boolean isInArea() {
        return Ball.inZone(this.worldX, this.worldY, 6);
    }

    private void updateCombat() {
        int stepSign = -1;
        boolean b = false;
        // Modes 0 and 4 switch to mode 1. Any other mode is kept.
        if (this.board.mode == 0 || this.board.mode == 4) {
            this.board.mode = 1;
        }
        if (Unit.activeUnit2 != null && Unit.activeUnit2.board.teamIndex != this.board.teamIndex && GameState.vectorLength(Unit.activeUnit2.worldX - this.worldX, Unit.activeUnit2.worldY - this.worldY) < 3840) {
            if (GameState.random(0, 3) < 4) {
                Unit.activeUnit2.setAction(16);
                Unit.activeUnit2.startAction(12);
            } else {
                Unit.activeUnit2.setAction(17);
                Unit.activeUnit2.startAction(40);
            }
            if (!GameState.isReplay()) {
                ++this.agility;
            }
            if (this.board.teamIndex == 0) {
                GameState.addBonus(1);
            }
            // The ball is relaunched 5120 units ahead of its own position along this unit's
            // facing.
            setVelocityDir(5120, this.facing3);
            Ball.launchBall(4, Ball.ball.worldX + Unit.vectorX, Ball.ball.worldY + Unit.vectorY, 0, -1, -1);
            b = true;
        }
        if (Unit.lastActor != null && Unit.lastActor.board.teamIndex == this.board.teamIndex) {
            if (!GameState.isReplay()) {
                ++Unit.lastActor.captureTotal;
            }
            if (this.board.teamIndex == 0) {
                GameState.addBonus(1);
            }
            GameState.recordEvent(this.board.teamIndex, 9);
            this.action = -1;
            Unit.actionStep = 0;
        } else if (Unit.activeUnit2 == null && Unit.allyUnit != null && Unit.allyUnit.board.teamIndex != this.board.teamIndex && (Ball.playMode == 0 || Ball.playMode == 1 || Ball.playMode == 10)) {
            if (!GameState.isReplay()) {
                ++this.agility;
            }
            if (this.board.teamIndex == 0) {
                GameState.addBonus(1);
            }
            b = true;
        }
        // lastActor is cleared after one use, so the capture credit above is given only once.
        Unit.lastActor = null;
        if (Unit.allyUnit != this && Unit.allyUnit.board.teamIndex == this.board.teamIndex && !Unit.blocked2 && (Ball.playMode == 0 || Ball.playMode == 1 || Ball.playMode == 10)) {
            Unit.hitFlag = false;
            Unit.lastTarget = Unit.allyUnit;
            if (!GameState.isReplay()) {
                ++Unit.allyUnit.escapes;
            }
            GameState.recordEvent(this.board.teamIndex, 12);
            if (Unit.cellOwners[this.board.teamIndex] != null && Unit.cellOwners[this.board.teamIndex] == this && (Unit.allyUnit.board.controlType == 0 || Unit.allyUnit == Unit.selectedUnit)) {
                this.board.setTactic(5);
            } else if (((this.board.attacksRight && Unit.allyUnit.worldX < this.worldX && this.worldX > 0) || (!this.board.attacksRight && Unit.allyUnit.worldX > this.worldX && this.worldX < 0)) && Level.setPieceState == 0) {
                boolean b2 = true;
                // Tactic 10 is used only when every one of the 11 opposing members has taken
                // damage or is at least 8192 away.
                for (int n = 0; n < 11; ++n) {
                    if (this.board2.members[n].damageTaken == 0 && this.board2.members[n].distance < 8192) {
                        b2 = false;
                        break;
                    }
                }
                if (b2) {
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
            if (Ball.playMode == 1 || Ball.playMode == 10) {
                ++GameState.passStreak;
            }
        } else {
            GameState.passStreak = 0;
        }
        boolean b3 = false;
        // True when an aim has been set that differs from the current facing.
        if (this.lastAim != -1 && this.lastAim != this.facing3) {
            b3 = true;
        }
        if (this.board.controlType == 1 && this != Unit.selectedUnit) {
            if (this.board.hasOrder(this.slot, 11)) {
                // goalLineX is shifted by 8 into world units and negated when not attacking right,
                // so 100 becomes 25600. Sectors 0 and 4 clear the action, and any other sector
                // picks action 4.
                int n2 = angleSector((this.board.attacksRight ? (GameState.goalLineX << 8) : (-GameState.goalLineX << 8)) - this.worldX, 0 - this.worldY);
                if (n2 != 0 && n2 != 4) {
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
            if ((Ball.playMode == 1 || Ball.playMode == 10) && this.action == -1 && Ball.ball.worldZ < 9216 && findNearestUnit(1 - this.board.teamIndex, false).distance < 4352) {
                this.action = 2;
            } else if ((this.action == 2 || this.action == 4) && Ball.ballAirborne) {
                this.action = -1;
            }
        } else if (b && (this.action == 2 || this.action == 4)) {
            this.action = -1;
        }
        if (!this.applyPendingAction()) {
            if (!this.flagS) {
                this.flagS = (this.visible && this.blocked3);
            }
            int n3;
            if (this.flagS && this.lastAim != -1) {
                n3 = turnDelta(this.facing3, this.lastAim + 8 & 0x7);
            } else {
                n3 = 7;
            }
            // aimAngle has 16 directions (0..15), twice as fine as the 8 facings.
            // setBaseFacing(aimAngle >> 1) maps it onto facing3, so aim 5 gives facing 2.
            int n4 = this.aimAngle & 0xF;
            // Wrap the input-to-aim difference into the range -7..8
            int n6;
            // Worked numbers: input 15 against aim 2 gives 13, which wraps to -3. Input 0 against
            // aim 14 gives -14, which wraps to 2.
            if ((n6 = GameState.inputDirection - n4) > 8) {
                n6 += -15;
                --n6;
            } else if (n6 < -7) {
                n6 += 15;
                ++n6;
            }
            if (GameState.inputActive && Unit.activeUnit2 == this && ((GameState.inputDirection != -1 && GameState.inputDirection != this.cooldown2 && GLLib.bf(n3) < 3) || (GameState.inputDirection != -1 && GameState.inputDirection != this.aimAngle && GLLib.bf(n6) < 6))) {
                Unit.hitFlag = false;
                if (this.state == 1) {
                    // holdTicks 1 means a turn has already been taken under this input, so further
                    // input ends the turn instead of turning again.
                    if (this.holdTicks == 1) {
                        this.resetTurn();
                        this.updateSelection();
                        return;
                    }
                    if (this.active2) {
                        this.flagS = (n3 != 0);
                        this.fast = true;
                        this.holdTicks = 1;
                        int n7;
                        if (n6 > 0) {
                            n7 = 1;
                        } else if (n6 < 0) {
                            n7 = -1;
                        } else if (GameState.inputDirection % 2 != 0) {
                            n7 = this.aimAngle - this.cooldown2;
                        } else {
                            n7 = 0;
                        }
                        // cooldown2 keeps the aim from before this step. Both the next turn
                        // decision and the n3/n6 checks above compare against it.
                        this.cooldown2 = this.aimAngle;
                        // Turn direction: a positive n7 steps +1 and zero does not turn. A
                        // negative n7 keeps the initial -1, so the step is always -1, 0 or +1.
                        if (n7 > 0) {
                            stepSign = 1;
                        } else if (n7 >= 0) {
                            stepSign = n7;
                        }
                        final int aimAngle = this.aimAngle + stepSign & 0xF;
                        this.aimAngle = aimAngle;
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
                        Unit.lastDirections[this.slotIndex] = this.facing3;
                        this.resetTurn();
                        this.updateState2();
                        return;
                    }
                }
            }
            if (this.blocked3) {
                this.fast = true;
                this.holdTicks = 1;
            }
            final boolean b4 = b && Ball.playMode == 0;
            if (b3) {
                Unit.hitFlag = false;
                this.prevDirection = this.lastAim;
                if (this.active2) {
                    Unit.lastDirections[this.slotIndex] = this.lastAim;
                }
                final boolean canAttack = Unit.canAttack;
                this.resetTurn();
                if (isNear(this.heading + 4 & 0x7, this.prevDirection) && ((this.board.controlType == 1 && this != Unit.selectedUnit) || ((this.board.controlType == 0 || this == Unit.selectedUnit) && canAttack)) && Unit.allyUnit != this && Ball.playMode == 0) {
                    this.facing3 = this.prevDirection;
                    this.deselect();
                    this.select();
                    this.moveMode = 7;
                    this.actionState = 1;
                } else if (b4 && this.active2) {
                    this.prevDirection = this.facing3;
                    this.elapsed = 0L;
                    Unit.lastDirections[this.slotIndex] = this.facing3;
                    this.moveMode = 3;
                    this.acted = false;
                    this.updateState2();
                } else {
                    this.applyMove();
                    this.actionState = 0;
                    if (this.active2) {
                    }
                }
            } else if (b4 && (this.board.controlType == 0 || this == Unit.selectedUnit)) {
                this.resetTurn();
                this.prevDirection = this.facing3;
                this.elapsed = 0L;
                Unit.lastDirections[this.slotIndex] = this.facing3;
                this.moveMode = 3;
                this.acted = false;
                this.updateState2();
            } else {
                if ((Ball.playMode == 10 || Ball.playMode == 1) && !Ball.ballAirborne) {
                    this.setBaseFacing(angleSector(Ball.ball.velX, Ball.ball.velY) + 4 & 0x7);
                }
                if (Unit.allyUnit != this && Ball.ball.worldZ > 10240 && Ball.playMode != 4 && Ball.playMode != 2 && Ball.playMode != 5) {
                    this.resetState2();
                    boolean b5 = false;
                    if (Ball.ball.velZ < 0 && this.slot != 0) {
                        this.setAction(150);
                        b5 = true;
                    } else {
                        this.setAction(10);
                    }
                    this.resetTurn();
                    if (b5) {
                        if (this.board.controlType == 0) {
                            this.switchTo();
                        }
                        this.state = 14;
                        setVelocityDir(2560, this.facing3);
                        Ball.ball.worldX = this.worldX;
                        // The ball is offset by one unit in Y, matching the sign of vectorY. A
                        // vectorY of -300 gives -1, and 0 leaves it level.
                        Ball.ball.worldY = this.worldY + ((Unit.vectorY > 0) ? 1 : ((Unit.vectorY < 0) ? -1 : 0));
                        Ball.ball.worldZ = 14080;
                        Ball.launchBall(4, this.worldX + Unit.vectorX, this.worldY + Unit.vectorY, 0, -1, -1);
                    } else {
                        setVelocityDir(1536, this.facing3);
                        Ball.ball.worldX = this.worldX;
                        Ball.ball.worldY = this.worldY + ((Unit.vectorY > 0) ? 1 : ((Unit.vectorY < 0) ? -1 : 0));
                        Ball.launchBall(5, this.worldX + Unit.vectorX, this.worldY + Unit.vectorY, 0, -1, -1);
                    }
                } else {
                    if (Unit.activeUnit2 == null || this != Unit.activeUnit2) {
                        this.velX = 0;
                        this.velY = 0;
                    }
                    int n8;
                    if (Ball.ball.velX == 0 && Ball.ball.velY == 0) {
                        // n8 is the number of steps the ball rolls. It is 2 when the ball is still
                        // or no touch action plays, and 6 after action 29 or 30.
                        n8 = 2;
                    } else if (this.board.controlType == 1) {
                        if (GLLib.bf(turnDelta(this.facing3, angleSector(Ball.ball.velX, Ball.ball.velY))) >= 2) {
                            if (this.distance < 1280 && Ball.playMode == 0) {
                                setVelocityDir(1280, this.facing3);
                                Ball.ball.worldX = this.worldX + Unit.vectorX;
                                Ball.ball.worldY = this.worldY + Unit.vectorY;
                            } else if (Ball.playMode == 1 || Ball.playMode == 10) {
                                this.resetState2();
                            }
                            this.setAction(29);
                            n8 = 6;
                        } else if (this.inHeadingArc(Ball.ball.worldX, Ball.ball.worldY)) {
                            this.setAction(30);
                            n8 = 6;
                        } else {
                            n8 = 2;
                        }
                    } else if ((((this.board.attacksRight && this.facing3 > 0 && this.facing3 < 4) || (!this.board.attacksRight && this.facing3 > 4)) && this.state == 1) || (Unit.activeUnit2 != null && this == Unit.activeUnit2)) {
                        n8 = 2;
                    } else {
                        if (this.distance < 1280 && Ball.playMode == 0) {
                            setVelocityDir(1280, this.facing3);
                            Ball.ball.worldX = this.worldX + Unit.vectorX;
                            Ball.ball.worldY = this.worldY + Unit.vectorY;
                        } else if (Ball.playMode == 1 || Ball.playMode == 10) {
                            this.resetState2();
                        }
                        this.setAction(29);
                        n8 = 6;
                    }
                    setVelocityDir(1280, this.prevDirection);
                    this.resetTurn();
                    // The roll target is 1280 ahead along prevDirection plus n8 steps of this
                    // unit's velocity. A velX of 100 with n8 6 adds 600.
                    Ball.rollBallTo(this.worldX + Unit.vectorX + this.velX * n8, this.worldY + Unit.vectorY + this.velY * n8, n8);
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
                // A human-controlled team returns false here when allyUnit is on the other side.
                // action stays 2 and attackPending stays set.
                if (Unit.allyUnit.board.teamIndex != this.board.teamIndex) {
                    return false;
                }
                if (this.lastAim == -1) {
                    this.lastAim = this.facing3;
                }
                // Keypad key code ('1'..'9') matching the facing direction
                if (GameState.pendingKey == -1) {
                    if (this.facing3 == 0) {
                        GameState.pendingKey = 50;
                    } else if (this.facing3 == 1) {
                        GameState.pendingKey = 51;
                    } else if (this.facing3 == 2) {
                        GameState.pendingKey = 54;
                    } else if (this.facing3 == 3) {
                        GameState.pendingKey = 57;
                    } else if (this.facing3 == 4) {
                        GameState.pendingKey = 56;
                    } else if (this.facing3 == 5) {
                        GameState.pendingKey = 55;
                    } else if (this.facing3 == 6) {
                        GameState.pendingKey = 52;
                    } else if (this.facing3 == 7) {
                        GameState.pendingKey = 49;
                    }
                }
                if (this.findNearestTarget()) {
                    this.commandMove(Level.passX, Level.passY, Level.passTarget.slot);
                } else {
                    this.findTarget(GameState.keyToDirection(GameState.pendingKey), 0);
                    this.commandMove(Unit.targetX2, Unit.targetY2, Unit.targetSlot);
                }
            } else if (this.board.controlType == 1 && this.board.leadUnit.distance < 89600 && findNearestUnit(1 - this.board.teamIndex, false).distance < 60 - (5 - GameState.difficulty) / 2 * 30 << 8) {
                final int x = this.elevation + GLLib.ad(6, 15);
                final int y = this.patrolY + GLLib.ad(-5, 5);
                this.commandMove(this.board.toPitch(x), this.board.toPitch(y), -1);
            } else {
                this.commandMove(this.lastTargetX, this.lastTargetY, -1);
            }
            GameState.keyHeld = false;
            GameState.pendingKey = -1;
            this.actionState = actionState;
            this.updateAi(2, true);
            return true;
        }
        if (this.action == 3) {
            if (this.board.controlType != 0 && this != Unit.selectedUnit) {
                this.commandWait(this.lastTargetX, this.lastTargetY, 5120);
            } else {
                if (this.canReachTarget()) {
                    this.updateTarget();
                } else if (GameState.pendingKey != -1) {
                    this.findTarget(GameState.keyToDirection(GameState.pendingKey), 2);
                } else {
                    this.findTarget(this.facing3, 2);
                }
                this.commandWait(Unit.targetX2, Unit.targetY2, 5120);
            }
            GameState.keyHeld = false;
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
                    n = GameState.basePower + GameState.random(5, 10) - frame << 8;
                } else {
                    final int frame = this.getFrame(5) / 10;
                    n = GameState.basePower + GameState.random(7, 13) - frame << 8;
                }
            }
            this.updateMovement(n);
            GameState.keyHeld = false;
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
        // Continues only in two cases. One is play mode 0 with allyUnit on this team, state 4 and
        // action2 15. The other is when this is not allyUnit, there is no targetUnit, and a shot
        // is pending on the board.
        if ((Ball.playMode != 0 || Unit.allyUnit.board.teamIndex != this.board.teamIndex || this.state != 4 || this.action2 != 15) && (Unit.allyUnit == this || Unit.targetUnit != null || !this.board.shotPending)) {
            return;
        }
        // This is a separate sprite set to the same sequence and frame, used to read the current
        // frame's duration without changing this unit's own sprite.
        final AnimSprite animSprite = new AnimSprite(this.sprite.getAnimation(), 0, this.paletteIndex);
        animSprite.setSequence(this.sequence, -1);
        animSprite.setFrame(this.frameIndex);
        final int n = animSprite.getFrameDuration();
        int frameLimit = (this.action2 == 15) ? 2 : 1;
        if (n > 1 && this.frameIndex == --frameLimit && n - 1 == 0 && this.distance < 5120) {
            this.resetTurn();
            this.deselect();
            final int height = (this.action2 == 15) ? 5120 : 10752;
            // In play mode 0 the ball always starts at height 256. The per-action height applies
            // only in other modes.
            final int n2 = (Ball.playMode == 0) ? 256 : height;
            setVelocityDir(3072, this.facing3);
            Ball.ball.worldX = this.worldX + Unit.vectorX;
            Ball.ball.worldY = this.worldY + Unit.vectorY;
            Ball.ball.worldZ = n2;
            if (this.state == 2) {
                if ((this.flags & 0x8) != 0x0) {
                    Ball.launchPower = Ball.defaultLaunchPower;
                }
                if (Unit.boostEnabled && (this.activeFlag || this.blockedAlt)) {
                    // Boost lowers power by the missing stat levels in eighths of boostStep. Stat
                    // level 5 with boostStep 16 subtracts 6.
                    Ball.launchPower -= (8 - GameState.getStatLevel(this.agility2)) * Unit.boostStep / 8;
                }
                Ball.launchBall(0, this.effectX, this.effectY, 0, -1, -1);
                GameState.recordEvent(this.board.teamIndex, 10);
                if (!GameState.isReplay()) {
                    ++this.defeats;
                }
                GameState.playSound(45);
            } else if (this.state == 3) {
                Ball.launchBall(1, this.effectX, this.effectY, this.attackRange, -1, -1);
                GameState.recordEvent(this.board.teamIndex, 10);
                if (!GameState.isReplay()) {
                    ++this.defeats;
                }
                GameState.playSound(45);
            } else if (this.state == 4) {
                Ball.launchPower = this.attackMode;
                Ball.launchBall(2, this.effectX, this.effectY, this.attackRange, -1, -1);
                GameState.recordEvent(this.board.teamIndex, 0);
                if (!GameState.isReplay()) {
                    ++this.attackCount;
                }
                if (this.isInBounds()) {
                    GameState.recordEvent(this.board.teamIndex, 1);
                    if (!GameState.isReplay()) {
                        ++this.armA;
                    }
                }
                GameState.playSound(44);
            }
            Unit opponent = findNearestUnit(1 - this.board.teamIndex, false);
            // Only an opponent that is idle or in state 1 and within 8192 reacts to the shot.
            if (opponent != null && (opponent.state == 0 || opponent.state == 1) && GameState.vectorLength(this.worldX - opponent.worldX, this.worldY - opponent.worldY) < 8192) {
                opponent.applyReaction(3);
            }
            // shotPending is cleared only when the launch above actually happens.
            this.board.shotPending = false;
        }
    }

}
