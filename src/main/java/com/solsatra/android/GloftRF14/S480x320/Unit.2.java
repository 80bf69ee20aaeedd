package com.solsatra.android.GloftRF14.S480x320;

public final class Unit extends Ball
{

    // Keeps the two tracked units apart once they come too close to each other.
    public static void updateChase()
    {
        boolean close = false;
        if(ClickListener.gameMode == 2 || ClickListener.gameMode == 6 || ClickListener.gameMode == 9 || Level.eventState != 0)
            return;
        Unit unit = chaserA;
        Unit other = secondUnit;
        if(unit == null || other == null || unit == other || !chaseActive)
            return;
        // Any of these actions or states on either unit ends the chase for good until chaseActive
        // is set again.
        if(unit.action2 == 15 || unit.action2 == 90 || unit.action2 == 17 || unit.action2 == 14 || unit.action2 == 31 || unit.action2 == 13 || unit.state == 13 || other.state == 13 || other.state == 9 || other.action2 == 14 || other.action2 == 15 || other.action2 == 90 || other.action2 == 17 || other.action2 == 16 || other.action2 == 31)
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
        if(separating && !ClickListener.nearSegment(other.worldX, other.worldY, unit.worldX + unit.velX, unit.worldY + unit.velY, unit.worldX, unit.worldY, 2048) && !ClickListener.nearSegment(unit.worldX, unit.worldY, other.worldX + other.velX, other.worldY + other.velY, other.worldX, other.worldY, 2048))
            return;
        int i = ClickListener.approxDistance(unit.worldX - other.worldX, unit.worldY - other.worldY);
        if(i > 1536)
            return;
        // On even ticks only, the roles swap when the other unit ranks more than two steps higher,
        // so the two units take turns being pushed.
        if(!chaseBlocked && unit.priority < other.priority && other.state != 0 && ClickListener.rankOf(other.priority) - ClickListener.rankOf(unit.priority) > 2 && (GLLib.tick & 1) == 0)
        {
            Unit swap = other;
            other = unit;
            unit = swap;
        }
        int j = angleSector(other.worldX - unit.worldX, other.worldY - unit.worldY);
        // Within 3000 ms of lastSelectTime, or when blocked or at least 1280 apart, the other unit
        // is moved to the offset that setKickVector leaves in offsetX/offsetY instead of being
        // stepped.
        if(ClickListener.now() - lastSelectTime <= 3000L || (chaseBlocked || i >= 1280) && other.state != 0)
        {
            setKickVector(2048, other.worldX - unit.worldX, other.worldY - unit.worldY);
            other.worldX = unit.worldX + offsetX;
            other.worldY = unit.worldY + offsetY;
            other.pendingMove = true;
            other.blocked = true;
            // If the unit faces straight at the other but the other sits outside its heading arc,
            // the other is shifted sideways a further two sectors round.
            if(!unit.inHeadingArc(other.worldX, other.worldY) && isNear(unit.facing3, j) && unit.facing3 == j)
            {
                setVelocityDir(204, j + 2 & 7);
                other.worldX = other.worldX + offsetX;
                other.worldY = other.worldY + offsetY;
            }
            // If the other is still closer than 1408 after the sidestep, it is put back on the
            // plain offset from the unit.
            if(ClickListener.distanceOf(other.worldX - unit.worldX, other.worldY - unit.worldY) < 1408)
            {
                setKickVector(2048, other.worldX - unit.worldX, other.worldY - unit.worldY);
                other.worldX = unit.worldX + offsetX;
                other.worldY = unit.worldY + offsetY;
                close = true;
            }
            if(close && (!other.active2 || other.state != 1 || other.moveMode != 7))
            {
                other.pendingMove = true;
                other.blocked = true;
                // Remembers the old facing so a turn forced by the push can be undone.
                if(other.facing3 != other.facing)
                    other.prevDirection = other.facing;
            }
            return;
        }
        // Neither unit is pushed here: only the one not in state 0 is updated, and the leader is
        // skipped while cooldown3 is positive.
        if(unit.state == 0)
        {
            if(other != leader || cooldown3 <= 0)
                other.updateState();
            return;
        }
        if(unit != leader || cooldown3 <= 0)
            unit.updateState();
    }

    private void updateMovement()
    {
        // Horizontal motion stops before the unit would reach ±0x21000.
        if(worldX + velX >= 0x21000 || worldX + velX <= -0x21000)
            velX = 0;
        updated = true;
        if(action2 >= 100 && action2 <= 106 || action2 >= 113 && action2 <= 116 || action2 >= 122 && action2 <= 123)
        {
handled:
            {
                if(targetUnit == null && phase >= -1)
                {
                    boolean contact;
checked:
                    {
                        if(ClickListener.gameMode == 6)
                        {
                            contact = false;
                            break checked;
                        }
                        // Line actions on a low ball (below 0x6400), with the lock line off the
                        // field edge, first check whether the ball crossed that line this frame
                        // within 1280 sideways of the unit.
                        if((action2 == 102 || action2 == 115 || action2 == 116 || action2 == 123 || action2 == 122) && Ball.ball.worldZ < 0x6400 && GLLib.abs(lockX) != ClickListener.fieldEdge << 8)
                            if(facing3 != 0 && facing3 != 4)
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
                        if(action2 == 102)
                        {
                            spanMin = -2816;
                            spanMax = 2816;
                            zHigh = 0xf00;
                            zLow = 0;
                        } else
                        if(action2 == 115 || action2 == 122)
                        {
                            spanMin = -2816;
                            spanMax = 2816;
                            zHigh = 0x4100;
                            zLow = 0xf00;
                        } else
                        if(action2 == 116 || action2 == 123)
                        {
                            spanMin = -2816;
                            spanMax = 2816;
                            zHigh = 0x5000;
                            zLow = 0x4100;
                        } else
                        if(action2 == 100 || action2 == 101)
                        {
                            spanMin = -4480;
                            spanMax = 4480;
                            zHigh = 0x4600;
                            zLow = 0xf00;
                        } else
                        if(action2 == 103 || action2 == 104)
                        {
                            spanMin = -8320;
                            spanMax = 8320;
                            zHigh = 0xf00;
                            zLow = 0;
                        } else
                        if(action2 == 105 || action2 == 106)
                        {
                            spanMin = -8064;
                            spanMax = 8064;
                            zHigh = 0x4100;
                            zLow = 0xf00;
                        } else
                        if(action2 == 114 || action2 == 113)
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
                        if(action2 != 115 && action2 != 116 && action2 != 102 && action2 != 122 && action2 != 123)
                        {
                            spanMin -= margin;
                            spanMax += margin;
                        }
                        if(margin > 0 && action2 != 115 && action2 != 116 && action2 != 102 && action2 != 122 && action2 != 123)
                        {
                            zLow -= margin;
                            zHigh += margin;
                        }
                        if(zLow < 0)
                            zLow = 0;
                        // This widening applies to every action, the fixed-reach ones too.
                        if(board.controlMode == 1 && ClickListener.difficulty > 1)
                        {
                            spanMin -= 256;
                            spanMax += 256;
                        }
                        // Example: action 103 with no margin on low difficulty reaches -4160 to
                        // 4160 instead of -8320 to 8320.
                        if(ClickListener.difficulty < 2 && action2 != 115 && action2 != 116 && action2 != 102 && action2 != 122 && action2 != 123)
                        {
                            spanMin >>= 1;
                            spanMax >>= 1;
                        }
                        // A missing ally counts as distance 0, so with no ally the reach is always
                        // halved for these actions.
                        if((allyUnit != null ? ClickListener.distanceOf(worldX - allyUnit.worldX, worldY - allyUnit.worldY) : 0) < 0x8200 && action2 != 115 && action2 != 116 && action2 != 102 && action2 != 122 && action2 != 123)
                        {
                            zLow >>= 1;
                            zHigh >>= 1;
                            spanMax >>= 1;
                            spanMin >>= 1;
                        }
                        // Facing 0 or 4 tests a line at worldY with the span along X; any other
                        // facing swaps the axes. The bounds go to Ball before the test.
                        if(facing3 == 0 || facing3 == 4)
                        {
                            Ball.lineCoord = worldY;
                            Ball.left = worldX + spanMin;
                            Ball.right = worldX + spanMax;
                            Ball.bottom = worldZ + zLow;
                            Ball.top = worldZ + zHigh;
                            contact = Ball.ball.crossesLine(2, worldY, worldX + spanMin, worldX + spanMax, worldZ + zHigh, worldZ + zLow);
                        } else
                        {
                            Ball.lineCoord = worldX;
                            Ball.left = worldY + spanMin;
                            Ball.right = worldY + spanMax;
                            Ball.bottom = worldZ + zLow;
                            Ball.top = worldZ + zHigh;
                            contact = Ball.ball.crossesLine(3, worldX, worldY + spanMin, worldY + spanMax, worldZ + zHigh, worldZ + zLow);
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
                        int speed = ClickListener.distanceOf(Ball.ball.velX, Ball.ball.velY);
                        // Always true on this path, since only keeper actions reach the contact
                        // test.
                        boolean keeperAction = action2 >= 100 && action2 <= 106 || action2 >= 113 && action2 <= 116 || action2 >= 122 && action2 <= 123;
                        boolean nearSide = false;
                        // Near and far halves come from the ball's screen X against half of
                        // rangeHigh or rangeLow, swapped when the board is mirrored.
                        if(Ball.ball.screenX >> 8 > ClickListener.rangeHigh >> 1 && !board.mirrored || Ball.ball.screenX >> 8 < ClickListener.rangeLow >> 1 && board.mirrored)
                            nearSide = true;
                        boolean farSide = false;
                        if(Ball.ball.screenX >> 8 > ClickListener.rangeHigh >> 1 && board.mirrored || Ball.ball.screenX >> 8 < ClickListener.rangeLow >> 1 && !board.mirrored)
                            farSide = true;
                        boolean wrongSide = false;
                        // A dive toward the half opposite to where the ball is counts as the wrong
                        // side and never holds a fast ball.
                        if(farSide && (action2 == 101 || action2 == 104 || action2 == 106 || action2 == 113) || nearSide && (action2 == 100 || action2 == 103 || action2 == 105 || action2 == 114))
                            wrongSide = true;
                        // Decide whether the ball is held or only deflected
                        int catches = 1;
                        if(opposingUnit != null && opposingUnit.board.teamId == board.teamId || !keeperAction && !chooseAction())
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
                                if(action2 == 102 || action2 == 115 || action2 == 116)
                                    catches = 1;
                                else
                                if(action2 == 122 || action2 == 123)
                                    catches = 0;
                                else
                                if(ClickListener.random(0, ClickListener.altMode == 0 ? 4 : 3) < 2 + excess)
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
                            if(ClickListener.gameMode != 2 && ClickListener.gameMode != 6)
                                if(board == Level.homeTeam)
                                    ClickListener.playSound(48);
                                else
                                    ClickListener.playSound(49);
                            Ball.ball.worldX = worldX;
                            Ball.ball.worldY = worldY;
                            // Actions 100 and 101 lift the held ball to 0x2800; 105 and 106 leave
                            // its height unchanged.
                            if(action2 == 100 || action2 == 101)
                                Ball.ball.worldZ = 0x2800;
                            else
                            if(action2 != 105 && action2 != 106)
                                Ball.ball.worldZ = worldZ;
                            Ball.ball.velX = velX;
                            Ball.ball.velY = velY;
                            Ball.ball.velZ = 0;
                            resetTurn();
                            ClickListener.kickPending = false;
                            // The counter is not advanced during a replay.
                            if(!ClickListener.isReplay())
                                bruise++;
                            if(Level.matchType == 8 && Level.activeUnit != null && Level.activeUnit.board.teamId == 1)
                                ClickListener.saveCount++;
                        } else
                        {
                            if(ClickListener.gameMode != 2 && ClickListener.gameMode != 6)
                                if(board == Level.homeTeam)
                                    ClickListener.playSound(48);
                                else
                                    ClickListener.playSound(49);
                            ClickListener.playSound(45);
                            Ball.deflect(this);
                            resetTurn();
                            deselect();
                            if(!ClickListener.isReplay())
                                bruise++;
                            if(Level.matchType == 8 && Level.activeUnit != null && Level.activeUnit.board.teamId == 1)
                                ClickListener.saveCount++;
                        }
                        break handled;
                    }
                }
                // After beginPursuit sets phase to -2, contact is skipped and early dive frames
                // choose a move instead.
                if(phase < -1 && (action2 == 103 || action2 == 104) && animStep < 4)
                    decideMove();
            }
            frameCounter++;
        }
        if(isSelected2)
        {
            Ball.placeAt(Ball.ball.worldX, Ball.ball.worldY);
            Ball.redraw = true;
        }
        // Dives halt at these animation steps.
        if((action2 == 103 || action2 == 104) && animStep == 6 || (action2 == 101 || action2 == 100) && animStep == 8 || (action2 == 113 || action2 == 114) && animStep == 8)
        {
            StringBuffer log = new StringBuffer(" GK        distace ");
            int range = ClickListener.distanceOf(velX, velY) * 100 / 14 >> 8;
            log.append(range);
            velY = 0;
            velX = 0;
        }
        // Everything below runs only once the current action has finished.
        if(!needsUpdate)
            return;
        if(action2 == 100 || action2 == 101 || action2 == 105 || action2 == 106 || action2 >= 102 && action2 <= 104 || action2 == 114 || action2 == 113)
        {
            velX = 0;
            velY = 0;
            if(action2 == 103)
                setBaseFacing(((facing3 - 1 & 7) / 2 << 1) + 3 & 7);
            else
            if(action2 == 104)
            {
                // Action 104 turns toward the ally, so allyUnit must be set here.
                facing3 = angleSector(allyUnit.worldX - worldX, allyUnit.worldY - worldY);
                if(facing3 == 6 && !board.mirrored)
                    facing3++;
                // Example: facing3 7 gives ((6)/2 << 1) + 7 = 13, masked to 5.
                setBaseFacing(((facing3 - 1 & 7) / 2 << 1) + 7 & 7);
            } else
            if(action2 == 100 || action2 == 105 || action2 == 114)
                setBaseFacing(worldX <= 0 ? 2 : 0);
            else
            if(action2 == 101 || action2 == 106 || action2 == 113)
                setBaseFacing(worldX <= 0 ? 0 : 2);
            // Action 102 is pinned inside ±0x20600 and then continues as action 107.
            if(action2 == 102)
            {
                if(worldX + velX >= 0x20600 || worldX + velX <= -0x20600)
                    if(worldX > 0)
                        worldX = 0x20600;
                    else
                        worldX = -0x20600;
                setAction(107);
            } else
            if(isSelected2)
                startEscape();
            else
                resetState2();
        } else
        if(action2 == 115 || action2 == 116)
        {
            setBaseFacing(worldX <= 0 ? 2 : 0);
            if(isSelected2)
                startEscape();
            else
                startAction(halfSize >> 3);
        } else
        if(action2 == 122 || action2 == 123)
        {
            if(isSelected2)
                startEscape();
            else
            if(action2 == 122)
                startAction(halfSize >> 3);
            else
                resetState2();
        } else
        if(action2 == 107)
        {
            if(isSelected2)
                startEscape();
            else
                resetState2();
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
        if(slot == 0 && moveStep >= 3 && Level.eventState == 0 && targetUnit == null && (opposingUnit == null || opposingUnit.board.teamId != board.teamId) && board.inZone(worldX, worldY) && distance < 4608 && GLLib.abs(turnDelta(facing, facing3)) < 3 && Ball.ball.worldZ < 3072)
            return true;
        else
            return false;
    }

    private void beginPursuit()
    {
        flagCleared = true;
        facing3 = facing;
        prevDirection = facing3;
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
        Ball.placeAt(worldX, worldY);
        Ball.ball.worldZ = 0x4100;
        state = 8;
        actionState = state;
        facing3 = board.mirrored ? 2 : 6;
        prevDirection = facing3;
        Ball.redraw = true;
        setAction(108);
    }

    /**
     * Closer than 0x19000, a draw above 5 picks state 2 and action 124 with the ball just off the
     * ground; otherwise state 3 and action 110. Farther away always uses action 109.
     */
    private void moveToGoal()
    {
        facing3 = board.mirrored ? 2 : 6;
        prevDirection = facing3;
        int i = ClickListener.distanceOf(targetX - worldX, targetY - worldY);
        int j = ClickListener.random(1, 10);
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
        return targetUnit == null && allyUnit != null && allyUnit.slot == 0 && (allyUnit.action2 == 109 || allyUnit.action2 == 110 || allyUnit.action2 == 124) && moveStep == 0;
    }

    // Picks a teammate in the pressed direction, preferring close ones.
    private boolean findNearestTarget()
    {
        int candidates[] = {
            -1, -1, -1, -1
        }, candidateDist[] = {
            0, 0, 0, 0
        }, best = -1, bestDist = -1;
        int dir = ClickListener.keyDirection(ClickListener.keyState);
        // Index 0 is scanned last, so it is only picked when nothing closer was found first and
        // actionStep is below 5.
        for(int index = 10; index >= 0; index--)
        {
            if(index == slot || board.players[index].damageTaken != 0)
                continue;
            int sector = angleSector(board.players[index].worldX - worldX, board.players[index].worldY - worldY);
            int dist = ClickListener.distanceOf(worldX - board.players[index].worldX, worldY - board.players[index].worldY);
            int rank = -1;
            if(sector == dir)
                rank = dist <= 38400 ? 0 : 2;
            else
            if(sector == (dir + 1) % 8 || sector == (dir - 1) % 8)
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
                    if(best == -1 || bestDist <= dist)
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
            Level.passTarget = board.players[best];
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

    public int halfSize;
        public int facing;
        public int distance;
        private int aimSpread;
        public int facing3;
        public boolean blocked;
        protected int prevDirection;
    private int moveMode;
        private boolean pendingMove;
        private static boolean chaseActive;
    public static int moveStep;
    public static Unit allyUnit;
    public static Unit targetUnit;
        private static int cooldown3;
        public static boolean chaseBlocked;
    public static Unit chaserA;
        private static Unit secondUnit;
    public static Unit selectedUnit;
    public static Unit opposingUnit;
        public static int lastDistance;
    public static int actionStep;
    public static int fallbackSide;
    public static int fallbackIndex;
    public static int lockX;
        public static int lockY;
        private static int frameCounter;
        private static boolean flagCleared;
        public static int offsetX;
        public static int offsetY;
        private static int phase;
        private static long lastSelectTime;
        public static Unit leader;
        private int clearance;
        private int priority;
    public Level board;
    public int slot;
    private int bruise;
    public int state;
    public int actionState;
    protected int targetX;
    protected int targetY;
    public boolean marked;
    public boolean isSelected2;
    public boolean active2;
    public int action2;
    public byte flags = 0;

}
