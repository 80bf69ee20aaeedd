package com.solsatra.android.GloftRF14.S480x320;

/**
 * A player on the pitch. The static fields hold possession state shared by every unit, such as the
 * owner, the last owner, the pass receiver and the per-team chaser. The instance fields hold one
 * player's ratings, levels and movement state.
 */
public final class Unit extends Ball
{
    private static int tackleRecoveryTicks;
    private static Unit lastReleased;
    public static Unit throughPassTarget;
    private static long lastReleaseTime;
    private static boolean dribbling;
    public static Unit ballOwner;
    public static Unit lastOwner;
    public static Unit passReceiver;
    public static Unit lastOutfieldOwner;
    public static int ownerState;
    public static int looseTicks;
    public static Unit lastTouchOwner;
    private static Unit previousOwner;
    public static Unit markedUnit;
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
    private static int[] ownerTargets;
    private static boolean ownerLocked;
    public static int markedSlot;
    public static int markedSide;
    private static int passCooldown;
    public static Unit[] chasers;
    private static int decisionIndex;
    private static final int[] decisionTable;
    public static int boundX;
    public static int boundY;
    public static Unit[] teamFocus;
    public static boolean[] teamFocusSet;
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
    public Level ownTeam;
    public Level opponentTeam;
    public int slot;
    public int positionIndex;
    public int escapes;
    private int keepingRating;
    public boolean attacking;
    private int stopRadius;
    private int controlRating;
    public int shotRating;
    public int stance;
    public int direction;
    public int distance;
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
    public int facing;
    protected int targetX;
    protected int targetY;
    private int alignState;
    public int action;
    private boolean actionQueued;
    public boolean active;
    public boolean reserved;
    public boolean hasBall;
    public boolean chasing;
    private int chasePhase;
    public boolean sprinting;
    private boolean freshChase;
    public int stateId;
    public int controlMode;
    public int reserveTicks;
    public byte traits = 0;
    public int actionTimer = -1;
    public int pendingAction = -1;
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
        if (Unit.markedUnit != null && Unit.markedUnit.slot == Unit.markedSlot && Unit.markedUnit.slot == this.slot && Unit.markedUnit.ownTeam.team == this.ownTeam.team && GameState.approxDistance(Ball.ball.posX - this.posX, Ball.ball.posY - this.posY) < 1280) {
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
                    : Unit.throughPass && Unit.throughPassTarget == this || (Unit.lastOwner != null && Unit.lastOwner.ownTeam.team != this.ownTeam.team ? Unit.passReceiver != null && Ball.ballMode == 0
                    : (Unit.lastOwner == null || Unit.lastOwner.ownTeam.team != this.ownTeam.team) && Unit.lastOwner != this))
                    : Unit.looseTicks >= 10 || !Unit.pressBall || Unit.lastOwner == null || Unit.lastOwner.ownTeam.team == this.ownTeam.team) && ((this != Unit.lastReleased || GameState.nowMillis() - Unit.lastReleaseTime >= 200L)
                    && (Unit.passReceiver == null || Unit.passReceiver == this || Unit.passReceiver.ownTeam.team != this.ownTeam.team)
                    && (Ball.ballMode != 2 && Ball.ballMode != 9 || Unit.lastOwner.ownTeam.team != this.ownTeam.team || Unit.looseTicks >= 6)
                    && (Level.pendingMode == 0 || Ball.ballMode != 9 || GameState.randomRange(0, 3) != 0 || this.ownTeam == Level.candidates[Level.pickIndex] || this.slot < 11 - Level.pendingMode) && Level.phase == 0)) {
                // This is the airborne contact path, never for the keeper. Trail height 6 steps
                // ahead must be at most 20480 when jumpMode is 0, or at most 17920 when jumpMode
                // is 4.
                if (!Ball.isClear(this.posX, this.posY, 0) && this.slot != 0 && (this.action == 1 || Ball.ballMode == 10) && (this.ownTeam.jumpMode == 0 && Ball.isOpen(this.posX, this.posY, 6)
                        && Ball.trailZ[Ball.trailIndex + 6] <= 20480 || this.ownTeam.jumpMode == 4 && Ball.isOpen(this.posX, this.posY, 6) && Ball.trailZ[Ball.trailIndex + 6] <= 17920)) {
                    if (this.ownTeam.lineType == -1 && Ball.ballMode == 10) {
                        this.action = 4;
                    }
                    // lastTouchOwner is saved before applyPendingAction runs, so it still names
                    // the player who played the ball in.
                    Unit.lastTouchOwner = Unit.lastOwner;
                    if (!GameState.isLive()) {
                        ++Unit.lastOwner.escapes;
                    }
                    this.applyPendingAction();
                }
                else {
                    // A chasing unit only reacts inside 10240, while a non-chasing one reacts
                    // inside 20480.
                    if ((this.chasing && this.distance < 10240) || (!this.chasing && this.distance < 20480)) {
                        if (this.slot != 0 && Ball.ballMode == 0 && this.ownTeam.pathFlag == 1 && (this.distance <= 1280 || !Unit.isNear(this.ownTeam.sectorOf(this.facing), 2))) {
                            this.ownTeam.pathFlag = 0;
                        }
                        // The intended receiver must get closer (1280) than anyone else (2048)
                        // before the ball counts as reached.
                        if ((this == Unit.passReceiver && this.distance <= 1280 || this != Unit.passReceiver && this.distance <= 2048) && Ball.ball.posZ <= 16640) {
                            final Unit nearestUnit = Unit.findNearestUnit(1 - this.ownTeam.team, false);
                            // The shift applies to the whole difference, and the integer division
                            // truncates. Difficulty 5 gives 60<<8 = 15360, difficulty 3 gives
                            // 30<<8 = 7680, and difficulty 0 or 1 gives 0, so no opponent distance
                            // passes.
                            if (nearestUnit != null && nearestUnit.distance < 60 - (5 - GameState.difficulty) / 2 * 30 << 8 && this.ownTeam.role == 1 && this.ownTeam.nearest.distance < 89600) {
                                if (this.ownTeam.nearest.distance < 51200) {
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
                        if (Ball.ball.posZ <= 16640 || Ball.trailZ[Ball.trailIndex] <= 16640) {
                            final boolean clear = Ball.isClear(this.posX, this.posY, 0);
                            // When the ball is clear in mode 9 with a pending mode, a side other
                            // than the picked candidate usually backs off, with about a 20% chance
                            // to go on.
                            if (clear && Ball.ballMode == 9 && Level.pendingMode != 0 && this.ownTeam != Level.candidates[Level.pickIndex] && GameState.randomRange(0, 100) > 20) {
                                return b;
                            }
                            if (!clear && this.action == 4 && this.slot != 0 && Ball.ballMode == 0) {
                                if (this.ownTeam.pathFlag == 1) {
                                    if (!Ball.ballBlocked && Ball.isClear(this.targetX, this.targetY, this.ownTeam.lookahead - 1)) {
                                        this.ownTeam.aimX = this.targetX;
                                        this.ownTeam.aimY = this.targetY;
                                        this.ownTeam.lastX = this.posX;
                                        this.ownTeam.lastY = this.posY;
                                        this.applyPendingAction();
                                        return b;
                                    }
                                }
                                else if (this.attacking && this.canReachTarget()) {
                                    this.applyPendingAction();
                                    return b;
                                }
                            }
                            // For a teammate's loose ball, the unit also takes it if its next step
                            // lands on a clear spot that isVisibleTo accepts from the ball's
                            // current trail point.
                            if (!clear && Ball.ballMode == 0 && Unit.lastOwner.ownTeam.team == this.ownTeam.team) {
                                final int n = this.posX + this.velX;
                                final int n2 = this.posY + this.velY;
                                if (Ball.isClear(n, n2, 0) && GameState.isVisibleTo(Ball.trailX[Ball.trailIndex], Ball.trailY[Ball.trailIndex], this.posX, this.posY, n, n2, 426)) {
                                    return true;
                                }
                            }
                            return clear;
                        }
                    }
                    if (this.chasing && this != Unit.passReceiver && Ball.ball.posZ < 20480) {
                        if (this.ownTeam.role == 1 && this.action != 4 && this.ownTeam.hasSlot(this.slot, 11)) {
                            this.action = 4;
                        }
                        if (this.action == 4 && this.slot != 0 && this.ownTeam.pathFlag != 0 && !Ball.ballBlocked && Ball.isClear(this.ownTeam.aimX, this.ownTeam.aimY, this.ownTeam.lookahead - 1)) {
                            this.applyPendingAction();
                        }
                        else if (this.action != 2 && this.action != 4 || this.slot == 0 || this.ownTeam.jumpMode != 0 || !(GameState.approxDistance(this.velX, this.velY) == 0 ? this.distance < this.reachDistance
                                : Unit.stepsToReach(this.speed, this.posX, this.posY, this.ownTeam.aimX, this.ownTeam.aimY) <= 7) || Ball.ballBlocked || !Ball.isClear(this.ownTeam.aimX, this.ownTeam.aimY, 5)
                                || Ball.trailZ[Ball.trailIndex + 6] <= 10240 || Ball.trailZ[Ball.trailIndex + 6] >= 20480) {
                            if (this.attacking) {
                                if (this.freshChase && (Ball.ballMode == 1 || Ball.ballMode == 10) && this.canReachTarget()) {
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
                                        this.ownTeam.jumpMode = 4;
                                    }
                                    else {
                                        this.ownTeam.jumpMode = 0;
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
        int offset = this.ownTeam.team * 1260 + playerIndex * 42;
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
        this.traits = (byte) (GameState.playerData[offset + 32] & 0x7f);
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
        if (GameState.playerData[offset + 31] != 0 && GameState.playerData[offset + 31] != 2) {
            byte[] data = GameState.playerData;
        }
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
        if (GameState.difficulty == 5 && this.ownTeam.role == 1) {
            this.applyModifier(GameState.boostLevel);
            // baseAccelLevel still holds the value stored by the previous call here. The new base
            // is saved only after both difficulty adjustments.
            this.accelLevel = this.baseAccelLevel;
        }
        if (GameState.difficulty < 2 && this.ownTeam.role == 1 && (GameState.gameMode != 13 || this.ownTeam.team == 1)) {
            this.applyModifier(GameState.difficulty - 4);
            this.accelLevel = this.baseAccelLevel;
        }
        this.baseAccelLevel = this.accelLevel;
    }
    
    public final void update() {
        this.updateControl();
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
            if (this.ownTeam.team == 0) {
                GameState.possessionTicks = 0;
            }
            if (GameState.replayPending && Unit.lastOwner != Level.currentUnit) {
                GameState.replayPending = false;
                Level.cueId = -1;
            }
            if (this.ownTeam.team != Level.currentUnit.ownTeam.team) {
                if (GameState.replayPending) {
                    GameState.replayPending = false;
                }
                if (Level.cueId != 8) {
                    Level.cueId = -1;
                }
            }
            GameState.slotIcons[this.slot + this.ownTeam.team * 11] = 15;
            if (!GameState.isLive()) {
                ++this.touches;
            }
            GameState.hintTimer = 0;
            GameState.hintState = 0;
            GameState.hintShown = false;
        }
        if (Unit.lastOwner != null && Unit.lastOwner.ownTeam.team != this.ownTeam.team) {
            Unit.shotPending = false;
            GameState.shotMeter = 0;
        }
        Unit.pressBall = false;
        Unit.dribbling = false;
        if (Unit.teamFocus[this.ownTeam.team] != null && (Unit.teamFocus[this.ownTeam.team] == this || !this.chasing)) {
            Unit.teamFocusSet[this.ownTeam.team] = false;
            Unit.teamFocus[this.ownTeam.team] = null;
        }
        Unit.teamFocusSet[1 - this.ownTeam.team] = false;
        Unit.teamFocus[1 - this.ownTeam.team] = null;
        Level.lockedSlot = -1;
        // This must run before ballOwner is overwritten, or lastOwner would end up pointing at
        // this unit.
        if (Unit.ballOwner != null) {
            Unit.ballOwner.hasBall = false;
            Unit.lastOwner = Unit.ballOwner;
        }
        this.possessionStart = 0L;
        this.actionTimer = -1;
        if (Unit.lastTouchOwner != null && this.ownTeam.team != Unit.lastTouchOwner.ownTeam.team) {
            Unit.lastTouchOwner = null;
        }
        if (GameState.gameMode == 6 && this.action != 4) {
            Level.offsideArmed = false;
        }
        if (this.slot == Unit.id || Unit.markedUnit != null && this.ownTeam != Unit.markedUnit.ownTeam) {
            Unit.id = -1;
        }
        this.hasBall = true;
        Unit.ballOwner = this;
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
        else if (Unit.lastOwner != null && Unit.lastOwner.ownTeam.team == 1 && this.ownTeam.team == 0 && GameState.approxDistance(this.posX - Unit.lastOwner.posX, this.posY - Unit.lastOwner.posY) < 7680) {
            Unit.tackleRecovery = true;
            if (this.fallState == 0) {
                this.fallState = 1;
            }
            Unit.tackleRecoveryTicks = 0;
        }
        // Intercepting the marked receiver from the other side sets a 20-tick pass cooldown.
        // ownerState then ends at 3 instead of the 0 set above.
        if (Unit.passReceiver != null) {
            if (Unit.markedUnit != null && Unit.passReceiver == Unit.markedUnit && this.ownTeam.team != Unit.markedUnit.ownTeam.team) {
                Unit.passCooldown = 20;
            }
            Unit.passReceiver = null;
            Unit.ownerState = 3;
        }
        if (this.ownTeam.role == 0) {
            this.resetFormation();
        }
        Unit.clearMarks();
        // Pending and queued actions and slot reservations of all 22 units are cleared. The
        // exception is when this is the current unit outside phase 0.
        for (int i = 0; i < 11; ++i) {
            final Unit home = Level.home.units[i];
            if (Level.currentUnit != this || Level.phase == 0) {
                home.pendingAction = -1;
                home.action = -1;
                home.actionTimer = -1;
                home.actionQueued = false;
                if (home.reserved) {
                    home.reserveTicks = 0;
                    home.ownTeam.slotAvailable[home.slot] = true;
                    home.reserved = false;
                }
                final Unit away = Level.away.units[i];
                away.pendingAction = -1;
                away.action = -1;
                away.actionTimer = -1;
                if (away.reserved) {
                    away.reserveTicks = 0;
                    away.ownTeam.slotAvailable[away.slot] = true;
                    away.reserved = false;
                }
            }
        }
        if (GameState.gameMode == 13 && (Unit.referenceUnit == null || Unit.referenceUnit.stance == 1) && this.ownTeam.team == 0) {
            this.resetFormation();
        }
        // pendingEventUnit is set by startChase. The event fires only if the chaser who caused it
        // is the one who gains the ball; any other gain drops it.
        if (Unit.pendingEventUnit == this && Level.isEligible(this) && GameState.gameMode != 11) {
            Level.eventUnit = this;
            Level.triggerEvent(6, 1 - this.ownTeam.team, this.posX, this.posY);
            GameState.notifyEvent(this.ownTeam.team, 5);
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
                Ball.keeperHolding = false;
            }
            Ball.ownerHolding = false;
        }
        // This reads ballOwner before it is nulled below, so the order matters.
        if (this.slot != 0) {
            Unit.lastOutfieldOwner = Unit.ballOwner;
        }
        this.hasBall = false;
        Unit.lastOwner = Unit.ballOwner;
        Unit.ballOwner = null;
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
        if (!this.chasing) {
            if (Unit.chasers[this.ownTeam.team] != null) {
                Unit.chasers[this.ownTeam.team].chasing = false;
            }
            this.chasing = true;
            this.chasePhase = 1;
            if (Unit.chasers[this.ownTeam.team] != this && Level.isEligible(this)) {
                Unit.pendingEventUnit = this;
            }
            Unit.chasers[this.ownTeam.team] = this;
            this.ownTeam.pathFlag = 0;
            this.chaseTicks = 0;
            this.sprinting = false;
            this.freshChase = true;
            if (this.ownTeam.aiControlled) {
                GameState.randomRange(0, 99);
                if (this.ownTeam.team == Level.attackingTeam) {
                    if (Unit.lastOwner != null && Unit.lastOwner.slot == 0 || GameState.gameMode == 6 && Level.playType == 11) {
                        decision = 0;
                    }
                    else if (Ball.ballMode == 10) {
                        // Cycle through the preset decision table.
                        decision = Unit.decisionTable[Unit.decisionIndex];
                        // The index wraps, so the table repeats in order. A decision below 100 is
                        // replaced by 0 when the target lies in the opponent area.
                        Unit.decisionIndex = (Unit.decisionIndex + 1) % Unit.decisionTable.length;
                        if (this.opponentTeam.containsPoint(this.targetX, this.targetY) && decision < 100) {
                            decision = 0;
                        }
                    }
                }
                else if (Unit.lastOwner != null && Unit.lastOwner.slot == 0 || this.ownTeam.containsPoint(this.posX, this.posY)) {
                    decision = 0;
                }
                else {
                    decision = 0;
                }
                this.ownTeam.plan(decision);
                final int sector = Unit.angleSector(this.ownTeam.aimX - this.posX, this.ownTeam.aimY - this.posY);
                if (this.ownTeam.role == 0 && Unit.directionDelta(this.facing, sector) != 0) {
                    this.turnTo(sector);
                }
            }
            else if (this != Unit.lastOwner && Ball.ballMode == 0 && this.ownTeam.lineType == 1 && this.opponentTeam.containsPoint(Ball.ball.destX, Ball.ball.destY)) {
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
        // others get 16384. For example, unflipped at posX 10000 with 16384, any ball x above
        // -6384 counts.
        if (this.ownTeam.role == 0) {
            n = 0;
        }
        else if (this.accelRating < 80 && (this.traits & 0x20) == 0x0) {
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
        if (this.ownTeam.flipped) {
            if (Ball.ball.posX < n + this.posX) {
                b = true;
            }
        }
        else if (Ball.ball.posX > this.posX - n) {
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
        if (Unit.lastOwner.ownTeam.team != this.ownTeam.team && !Unit.throughPass && !Ball.ballBlocked && Ball.ballMode == 0) {
            if (!Unit.pressBall && !this.ownTeam.containsPoint(Ball.ball.destX, Ball.ball.destY)) {
                if (Unit.chasers[this.opponentTeam.team] != null) {
                    final Unit unit = Unit.chasers[this.opponentTeam.team];
                    final int sector = Unit.angleSector(this.posX - unit.posX, this.posY - unit.posY);
                    if (unit.direction != sector) {
                        final int offset = this.ownTeam.flipped ? 135168 : -135168;
                        Unit.setKickVector(6400, unit.posX - offset, unit.posY);
                        this.moveToward(unit.posX + Unit.kickX, unit.posY + Unit.kickY, false);
                        if (sector == this.ownTeam.sectorOf(6)) {
                            this.alignState = 1;
                        }
                        return;
                    }
                }
            }
            else if ((this.traits & 0x20) == 0 && Unit.pressBall) {
                if (this.isFacingAway()) {
                    this.moveToward(Ball.ball.destX, Ball.ball.destY, true);
                    return;
                }
                this.moveToward(this.posX, this.posY, false);
                return;
            }
        }
        else if (Unit.chasers[this.opponentTeam.team] != null && this.ownTeam.lineType == -1 && Ball.ballMode == 10 && this.ownTeam.containsPoint(Ball.ball.destX, Ball.ball.destY)) {
            this.moveToward(this.opponentTeam.lastX, this.opponentTeam.lastY, true);
        }
        // Find where the ball's predicted trail comes to rest.
        int end;
        // end stops at the first pair of equal consecutive trail points. If the ball never stops,
        // end is the last index.
        for (end = 0; end < Ball.trailX.length - 1 && (Ball.trailX[end] != Ball.trailX[end + 1] || Ball.trailY[end] != Ball.trailY[end + 1]); ++end) {}
        if (this.isPassable(end - Ball.trailIndex)) {
            this.moveToward(this.posX, this.posY, false);
        }
        else {
            int sector = this.direction;
            int n3 = Ball.trailIndex - 1;
            int sameSectorSteps = 0;
            int catchIndex;
            boolean found;
            // Scans forward from one step before the ball's current trail index. It looks for the
            // first point the unit can reach before the ball, while the direction to it has held
            // for more than 3 steps. Airborne points above 16640 in modes 1 and 10 are skipped.
            while (true) {
                if (n3 >= end || n3 < 0) {
                    found = false;
                    catchIndex = 0;
                    break;
                }
                final int stepsAhead = n3 - Ball.trailIndex;
                final int n8 = Ball.trailX[n3];
                final int n9 = Ball.trailY[n3];
                if (Ball.ballMode != 10 && Ball.ballMode != 1 || Ball.trailZ[n3] <= 16640) {
                    final int angleSector = Unit.angleSector(n8 - this.posX, n9 - this.posY);
                    if (sector != angleSector) {
                        sector = angleSector;
                        sameSectorSteps = 0;
                    }
                    else {
                        ++sameSectorSteps;
                    }
                    Unit.setKickVector(this.speed, n8 - this.posX, n9 - this.posY);
                    final int vectorLength = GameState.vectorLength(Unit.kickX, Unit.kickY);
                    if (vectorLength != 0) {
                        final int n10 = this.speed << 8 >> 8;
                        // This scales the step to a length of speed. The check above avoids
                        // dividing by zero.
                        Unit.kickX = Unit.kickX * n10 / vectorLength;
                        Unit.kickY = n10 * Unit.kickY / vectorLength;
                    }
                    int stepLength = GameState.vectorLength(Unit.kickX, Unit.kickY);
                    final int gap = GameState.approxDistance(n8 - this.posX, n9 - this.posY);
                    if (stepLength == 0) {
                        stepLength = this.speed;
                    }
                    // (gap + step) / step is the whole steps needed. A gap of 2560 with a step of
                    // 512 gives 6, which must be fewer than stepsAhead.
                    if ((gap + stepLength) / stepLength < stepsAhead && sameSectorSteps > 3) {
                        catchIndex = n3 - 1;
                        found = true;
                        break;
                    }
                }
                ++n3;
            }
            if (found) {
                end = catchIndex;
            }
            final int n11 = Ball.trailX[end];
            final int n12 = Ball.trailY[end];
            final boolean far = !(GameState.approxDistance(n11 - this.posX, n12 - this.posY) < 5120 && this.action == -1);
            // Sprinting is used only when already sprinting, or for a teammate's ball unless the
            // unit is idle within 5120. hurry is always false.
            this.moveToward(n11, n12, (Unit.lastOwner.ownTeam.team != this.ownTeam.team ? false : far) || this.sprinting ? true : hurry);
            Unit.stepsToReach(this.speed, this.posX, this.posY, Ball.trailX[end], Ball.trailY[end]);
        }
    }
    
    public final boolean isActive() {
        return this.stateId < 14;
    }
    
    public final boolean isOffscreen() {
        // Positions carry 8 fractional bits, so the bounds are shifted to match. A boundX of 100
        // gives 25600. Both the own-side x limit and either y limit must be passed.
        return (this.ownTeam.flipped ? (this.posX >= Unit.boundX << 8) : (this.posX <= -Unit.boundX << 8)) && (this.posY >= Unit.boundY << 8 || this.posY <= -Unit.boundY << 8);
    }
    
    public final void setStandFrame() {
        this.animation = 42;
    }
    
    public final void faceEdge() {
        // The edge is chosen by the sign of posX. Within stopRadius the unit stops and stands;
        // otherwise it walks toward the edge at its current y.
        if (GameState.approxDistance((this.posX < 0 ? -Unit.edgeX : Unit.edgeX) - this.posX, 0) <= this.stopRadius) {
            this.stop(true);
            this.animation = Level.phase == 5 ? 41 : 42;
            this.atEdge = true;
        }
        else {
            this.setTarget(this.posX < 0 ? -Unit.edgeX : Unit.edgeX, this.posY);
        }
    }
}
