package com.solsatra.android.GloftRF14.S480x320;

public final class Unit extends Ball {

    private int bodyOffsetA;
    private int bodyOffsetB;
    private int attackRange;

    public int state;
    public int actionState;
    public int facing3;
    public int pendingAction = -1;
    public boolean acted;

    public boolean fast;
    public int action2;
    public static boolean chaseBlocked;
    public static Unit chaserA;
    public static Unit targetUnit;
    public boolean blockedAlt;
    public boolean activeFlag;

    public static Unit[] slotUnits;
    public static Unit[] cellOwners;
    public static Unit leader;
    private static Unit secondUnit;
    public static Unit activeUnit2;
    public static int actionStep;
    public static int offsetX;
    public static int offsetY;
    private int aimAngle;

    protected int targetX;
    protected int targetY;
    public boolean isSelected2;
    public boolean active2;
    private boolean pendingRevive;
    private boolean forceSpecial;
    private boolean animDirty;
    public boolean hasHit;
    public int slot;
    protected int prevDirection;
    public Level board;
    public int moveSpeed;

    /**
     * Both fields are set so prevDirection does not lag behind the new facing.
     */
    public final void setFacing(int dir) {
        this.prevDirection = dir;
        this.facing3 = dir;
    }

    public final void setMoveSpeed(int spd) {
        // Speed changes made while paused are dropped, not deferred.
        if (!GameState.isPaused()) {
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
            aimAngle = facing3 << 1;
        }
        velX = 0;
        velY = 0;
        state = 0;
        actionState = 0;
        // Units of kind 101 turn toward the ball unless they are in action 107. This runs before
        // prevDirection is copied, so the two agree.
        if (kind == 101 && action2 != 107) {
            facing3 = angleSectorWide(ball.worldX - worldX, ball.worldY - worldY);
        }
        prevDirection = facing3;
        // Only a selected unit consumes the revive flag. Otherwise it waits for a later reset.
        if (pendingRevive && isSelected2) {
            pendingRevive = false;
            setAction(40);
        } else {
            setAction(0);
        }
        if (isSelected2) {
            Ball.updateSelection(this);
        }
        // This runs after updateSelection, which therefore still sees activeUnit2 set to this
        // unit.
        if (this == activeUnit2 && isSelected2) {
            activeUnit2 = null;
        }
    }

    public final boolean isInArea(int idx) {
        return Ball.isPointInArea(worldX, worldY, idx);
    }

    /**
     * Puts this unit into slotUnits[slotIdx]. The evicted unit gets slotIndex -1 and hands over
     * its patrolling unless this unit is active2. Re-claiming its own slot goes through the same
     * eviction, so an active2 unit loses patrolling that way.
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
            if (wasActive && !active2) {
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
                && leader.worldX < GameState.zoneCenterX[slot] + GameState.zoneWidth[slot] / 2
                && leader.worldX > GameState.zoneCenterX[slot] - GameState.zoneWidth[slot] / 2
                && leader.worldY < GameState.zoneCenterY[slot] + GameState.zoneHeight[slot] / 2
                && leader.worldY > GameState.zoneCenterY[slot] - GameState.zoneHeight[slot] / 2;
    }

    /**
     * Fast units keep two thirds of their speed and others keep half. velX 9 becomes 6 or 4,
     * truncating toward zero.
     */
    public final void stagger() {
        setAction(16);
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
        if (this == leader && isSelected2) {
            deselect();
            setVelocityDir(5120, prevDirection);
            Ball.spawnEffect(5, ball.worldX + offsetX, ball.worldY + offsetY, 0, -1, -1);
            pendingAction = 1;
        }
    }

    // Picks the base animation frame for the action, the sprite set, and then the direction offset and flip.
    public final void setAction(int action) {
        this.action2 = action;
        // The actions listed here loop. Below, 71 and 72 force looping on and 92 forces it off,
        // overriding this list.
        this.looping = (this.action2 == 0 || this.action2 == 1 || this.action2 == 23 || this.action2 == 24
                || this.action2 == 33 || this.action2 == 34 || this.action2 == 37 || this.action2 == 39
                || this.action2 == 61 || this.action2 == 57 || this.action2 == 32 || this.action2 == 56
                || this.action2 == 93);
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
                    } else if (board.teamIndex == Level.activeTeam && slot == Level.activeSlot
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
                frame = isSelected2 ? 310 : 0;
                // The same override appears in cases 23 and 32. While a chase is blocked, a
                // blockedAlt or activeFlag unit that is neither the target nor the active unit
                // takes frame 344 or 349. blockedAlt swaps the order of the two units passed to
                // isAheadOf.
                if (chaseBlocked && (blockedAlt || activeFlag)
                        && ((targetUnit != null && this != targetUnit) || (activeUnit2 != null && this != activeUnit2))) {
                    frame = blockedAlt ? (isAheadOf(chaserA, secondUnit) ? 344 : 349)
                            : (isAheadOf(secondUnit, chaserA) ? 344 : 349);
                }
                break;
            case 3:
            case 2:
                frame = isSelected2 ? 108 : 0;
                break;
            case 4:
            case 5:
                if (isSelected2) {
                    // bodyOffsetB values 0 and 3 have their own frames. Any other value uses the
                    // middle one.
                    frame = (bodyOffsetB == 0) ? 55 : (bodyOffsetB == 3) ? 63 : 59;
                } else {
                    frame = 84;
                }
                break;
            case 6:
            case 7:
                if (isSelected2) {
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
                frame = (board.kind == 0 && actionStep >= 5) ? 50 : 25;
                // If another unit owns this team's cell, frame 50 applies whatever the check above
                // chose.
                if (cellOwners[board.teamIndex] != null && cellOwners[board.teamIndex] != this) {
                    frame = 50;
                }
                break;
            case 12:
                frame = 35;
                break;
            case 13:
                // The special frame needs the ball on the side the unit faces, state 4, and
                // GLLib.ad(0, 100) below 30. It also raises GameState.specialMove.
                if (((board.mirrored && facing3 > 0 && facing3 < 3 && ball.worldX > worldX)
                        || (!board.mirrored && facing3 > 4 && facing3 <= 7 && ball.worldX < worldX))
                        && GLLib.ad(0, 100) < 30 && state == 4) {
                    GameState.specialMove = true;
                    frame = 188;
                    break;
                }
                frame = (GameState.randomInt(0, 1) == 0) ? 178 : 183;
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
                        && ((targetUnit != null && this != targetUnit) || (activeUnit2 != null && this != activeUnit2))) {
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
                // Each step of 2 in bodyOffsetA moves five frames, one per mirrored direction row.
                // For example, bodyOffsetA 4 gives 330.
                frame = (bodyOffsetA >> 1) * 5 + 320;
                if (chaseBlocked && (blockedAlt || activeFlag)
                        && ((targetUnit != null && this != targetUnit) || (activeUnit2 != null && this != activeUnit2))) {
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
                frame = (GameState.randomInt(0, 3) == 0) ? 265 : 267;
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
                frame = isSelected2 ? 29 : 218;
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
        if (slot == 0 && this != Ball.dummyUnit) {
            if (isSelected2 && (action == 0 || action == 1)) {
                Ball.dribbling = false;
            }
            SpriteRenderer sr;
            // Set 0 is used for actions 1 to 99, for action 107 when unselected, and for actions
            // 150 and up. The focus unit also uses it for action 0 or 125 in a non-zero phase.
            // Everything else uses set 1.
            if ((action > 0 && action < 100)
                    || (Level.focusUnit == this && (action == 0 || action == 125) && Level.phase != 0)) {
                sr = GameState.spriteSets[0];
                frameSet = 0;
            } else if (action == 107 && !isSelected2) {
                sr = GameState.spriteSets[0];
                frameSet = 0;
            } else {
                sr = GameState.spriteSets[1];
                frameSet = 1;
            }
            if (action >= 150) {
                sr = GameState.spriteSets[0];
                frameSet = 0;
            }
            // A change of set marks the animation dirty, so it restarts instead of continuing with
            // a frame index from the old set.
            if (sprite.getSpriteSet() != sr) {
                animDirty = true;
                sprite.setSpriteSet(sr);
            }
        }
        boolean validAction = false;
        int facingHalf = facing3 & 7;
        boolean dirFlip = facingHalf > 4;
        switch (action) {
            case 0:
                // Frame 279 ignores facing, and the flip follows the board side. A unit at worldY
                // 0 or less switches to 280.
                if (frame == 279) {
                    validAction = true;
                    if (worldY > 0) {
                        dirFlip = !board.mirrored;
                    } else {
                        dirFlip = !board.mirrored;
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
                dirFlip = facing3 > 5 || facing3 < 2;
                validAction = true;
                facingHalf = 0;
                if (facing3 > 2 && facing3 < 7) {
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
                if (facing3 == 2) {
                    frame = 258;
                } else if (facing3 == 6) {
                    frame = 259;
                } else if (facing3 == 0) {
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
                facingHalf = facing3 == 2 ? 0 : 1;
                dirFlip = facing3 == 6;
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
                facingHalf = facing3 <= 6 && facing3 >= 2 ? 1 : 0;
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
                if (isSelected2) {
                    facingHalf = facing3 > 2 && facing3 <= 6 ? 1 : 0;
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
                frame = board.teamIndex == 0 ? 308 : 309;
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
                    if (facing3 == 2 || facing3 == 6) {
                        frame = 300;
                    } else {
                        frame = 301;
                    }
                    dirFlip = false;
                    if (facing3 > 4) {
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
            if (flipped != dirFlip) {
                animDirty = true;
            }
            flipped = dirFlip;
            // The direction row is added to the base frame. animDirty forces a restart when the
            // sprite set or the flip has changed.
            playAnimation(frame + facingHalf, animDirty, looping);
            animDirty = false;
        }
    }

}
