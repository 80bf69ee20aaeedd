package com.solsatra.android.GloftRF14.S480x320;

/**
 * Static fields are shared by every Unit. timestamps, lastDirs and lastDirections are indexed by
 * slotIndex, so slotIndex (which starts at -1) must be set before processInput runs.
 */
public final class Unit extends Ball
{
    private static int dwellCounter;
    private static boolean canAttack;

    public static Unit chaserA;
    public static Unit targetUnit;
    public static Unit allyUnit;
    public static Unit activeUnit2;

    public static  int moveMode2;

    private static  int moveStep2;
    public static int  actionStep;
    public static boolean engaged = false;
    public static int maxCharge;
    public static boolean blocked2;
    private static boolean hitFlag;
    private static int pauseLimit;
    public static Unit lastActor;
    private static long[] timestamps;
    private static int[] lastDirs;
    private static int[] lastDirections;
    private static int bonusValue;
    private static int dirB;
    private static int cooldown3;
    public int pendingAction = -1;
    public int lastAim = -1;
    private int targetAimAngle = -1;
    public int slotIndex = -1;
    public int holdTicks = 0;
    public int speed;
    public int normalRange;
    private int clearance;
    public int moveSpeed;
    public int stepDelta;
    public Level board;
    public Level board2;
    public int slot;
    public boolean acted;
    public int facing;
    public int distance;
    private int bodyOffsetB;
    public int state;
    public int actionState;
    public int facing3;
    private int aimAngle;
    protected int prevDirection;
    protected int targetX;
    protected int targetY;
    public int action;
    private boolean blocked3;
    public boolean visible;
    private boolean flagS;
    public boolean activeFlag;
    public boolean blockedAlt;
    public boolean isSelected2;
    public boolean active;
    private int phase2;
    public boolean active2;
    public boolean fast;
    private  boolean pendingRevive;
    public int action2;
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
        int j = 0;
        if(GameState.releasedDirection() != -1)
        {
            j = 1;
        }
        int l = GameState.pressedDirection();
        // A fresh press wins over the queued direction.
        if(GameState.queuedDirection != -1 && l == -1)
        {
            l = GameState.queuedDirection;
        }
        // The queued direction is consumed on every call, before the pause check, so a direction
        // queued while paused is dropped rather than replayed.
        GameState.queuedDirection = -1;
        if(Level.pauseState == 0)
        {
            if(j != 0)
            {
                timestamps[slotIndex] = 0L;
            }
            label0:
            {
                if(l != -1)
                {
                    int i1 = turnDelta(facing3, l);
                    if(state == 1 && GameState.dragSteering && (i1 == 2 || i1 == -2))
                    {
                        // Under drag steering, a two-step turn is cut to one step toward the
                        // request. For example, facing 0 with a delta of -2 gives 0 - 1 + 8 = 7,
                        // masked to 7.
                        l = facing3 + (i1 >> 1) + 8 & 7;
                    } else
                    if(state == 1 && !GameState.dragSteering && isSelected2 && (i1 >= 2 || i1 <= -2))
                    {
                        lastAim = l;
                        prevDirection = l;
                        applyMove();
                        canAttack = true;
                    } else
                    if(state == 1 && !GameState.dragSteering && (i1 == -1 || i1 == 1))
                    {
                        // keep the current facing when the drag still points inside its sector
                        int j1 = 1500;
                        // j1 is |dragY| / |dragX| scaled by 256. A zero dragX uses 1500 to avoid
                        // dividing by zero; that value passes the steep checks for facings 0 and 4
                        // and fails every other sector. Example: dragX 10 and dragY -15 give 384,
                        // just enough for facing 0 to be kept.
                        if(GameState.dragX != 0)
                        {
                            j1 = (GLLib.abs(GameState.dragY) << 8) / GLLib.abs(GameState.dragX);
                        }
                        if(facing3 == 0 && j1 > 383 && GameState.dragY < 0)
                        {
                            l = facing3;
                        } else
                        if(facing3 == 1 && j1 > 51 && j1 < 1287 && GameState.dragY < 0 && GameState.dragX > 0)
                        {
                            l = facing3;
                        } else
                        if(facing3 == 2 && j1 < 171 && GameState.dragX > 0)
                        {
                            l = facing3;
                        } else
                        if(facing3 == 3 && j1 > 51 && j1 < 1287 && GameState.dragY > 0 && GameState.dragX > 0)
                        {
                            l = facing3;
                        } else
                        if(facing3 == 4 && j1 > 383 && GameState.dragY > 0)
                        {
                            l = facing3;
                        } else
                        if(facing3 == 5 && j1 > 51 && j1 < 1287 && GameState.dragY > 0 && GameState.dragX < 0)
                        {
                            l = facing3;
                        } else
                        if(facing3 == 6 && j1 < 171 && GameState.dragX < 0)
                        {
                            l = facing3;
                        } else
                        if(facing3 == 7 && j1 > 51 && j1 < 1287 && GameState.dragY < 0 && GameState.dragX < 0)
                        {
                            l = facing3;
                        }
                    }
                    // This test uses the turn delta computed before l may have been adjusted
                    // above. A selected, running unit asked to turn more than two steps forgets
                    // the remembered direction for its slot.
                    if(!isSelected2 || state != 1 || GLLib.abs(i1) <= 2)
                    {
                        timestamps[slotIndex] = GLLib.currentTime;
                        lastDirs[slotIndex] = l;
                    } else
                    {
                        timestamps[slotIndex] = 0L;
                        lastDirs[slotIndex] = -1;
                    }
                } else
                {
                    l = -1;
                    label1:
                    {
                        if(lastDirs[slotIndex] == -1 || this == activeUnit2)
                        {
                            // Index k1 stands for direction k1 + 1, wrapped, so the last entry
                            // maps to direction 0. A held key ends the scan at once and switches
                            // to moveMode2 4 with no direction.
                            int ai[] = {
                                8, 9, 12, 15, 14, 13, 10, 7
                            };
                            for(int k1 = 0; k1 <= 7; k1++)
                            {
                                if(GameState.isKeyHeld(ai[k1]))
                                {
                                    l = -1;
                                    moveMode2 = 4;
                                    actionStep = 0;
                                    break label1;
                                }
                                if(GameState.isKeyPressed(ai[k1]))
                                {
                                    l = k1 + 1 & 7;
                                    break label1;
                                }
                            }

                        }
                    }
                }
            }
            if(l != -1)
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
                    int i2 = angleSector(0 - worldX, 0 - worldY);
                    if(this == activeUnit2 && l != facing3)
                    {
                        blocked3 = true;
                    }
                    if(active)
                    {
                        canAttack = true;
                    }
                    holdTicks = 1;
                    fast = true;
                    // aimAngle counts half-steps (twice the facing). If it is more than one
                    // half-step from the facing, it snaps back before the new target is set.
                    if(GLLib.abs(aimAngle - facing3 * 2) > 1)
                    {
                        aimAngle = facing3 << 1;
                    }
                    targetAimAngle = i2 << 1;
                }
            }
            // pendingAction 0 waits for any direction or key event.
            if(pendingAction == 0 && (l != -1 || GLLib.pressedKeyCode() != -1 || GLLib.releasedKeyCode() != -1))
            {
                updatePendingAction();
            }
            if(active)
            {
                if((l != -1) && (action != 4) && (action != 2))
                {
                    setSlot(l);
                }
                // Phase machine: 1 plans a target and moves on to 2 or 4; 2 waits for an action or
                // follows; 3 waits for the turn or move to end; 4 chases and is never left here.
                if(GameState.gameMode != 6 || Level.tutorialStep < 33)
                {
                    switch(phase2)
                    {
                        case 1:
                            if(!board.interceptActive)
                            {
                                int k2 = Ball.ball.destX;
                                int i3 = Ball.ball.destY;
                                if(Ball.ballState == 1 || Ball.ballState == 10)
                                {
                                    if(board.ballControl == 1)
                                    {
                                        board.planIntercept(1);
                                        k2 = board.interceptX;
                                        i3 = board.interceptY;
                                    }
                                }
                                // find the first path step that passes the destination point
                                int k3 = Ball.pathX[0];
                                int k4 = Ball.pathY[0];
                                int j5;
                                int j6;
                                int k6;
                                for(j5 = 1; j5 < 200; j5++)
                                {
                                    j6 = Ball.pathX[j5];
                                    k6 = Ball.pathY[j5];
                                    if(j6 == k3 && k6 == k4 && j6 == k3 || GameState.onSegment(k2, i3, j6, k6, k3, k4))
                                    {
                                        break;
                                    }
                                    k4 = k6;
                                    k3 = j6;
                                }

                                // True when this unit needs more steps than the path takes to
                                // reach the destination; the unit is then sent at full pace.
                                boolean flag2 = stepsToReach(speed, worldX, worldY, Ball.ball.destX, Ball.ball.destY) > j5;
                                // When ballControl is -1, attackPhase is 0, no blocking flag is
                                // set and there is neither targetUnit nor activeUnit2, the target
                                // is moved 16384 against the attack direction.
                                if(board.ballControl == -1 && board.attackPhase == 0 && !blocked2 && !activeFlag && !blockedAlt && targetUnit == null)
                                {
                                    if(activeUnit2 == null)
                                    {
                                        if(board.attacksRight)
                                        {
                                            k2 -= 16384;
                                        } else
                                        {
                                            k2 += 16384;
                                        }
                                    }
                                }
                                if(Ball.followBall)
                                {
                                    if(Ball.ballState != 0)
                                    {
                                        k2 = Ball.ball.destX;
                                        i3 = Ball.ball.destY;
                                        flag = true;
                                    } else
                                    {
                                        k2 = Ball.ball.worldX;
                                        i3 = Ball.ball.worldY;
                                        flag = true;
                                    }
                                } else
                                if(flag2 || fast)
                                {
                                    flag = true;
                                }
                                moveToward(k2, i3, flag);
                                if(isCommandCode(action2) && !(this == allyUnit) && (board.ballControl == 1 || board.attackPhase == 1) && (state == 0 || state == 1))
                                {
                                    facing3 = prevDirection;
                                    turnDone = true;
                                }
                                phase2 = 2;
                            } else
                            {
                                // Arrival time is the steps at speed plus the intercept delay. If
                                // that is later than interceptTime, it is recomputed at
                                // normalRange and the move is flagged as hurried.
                                int i5 = stepsToReach(speed, worldX, worldY, board.interceptX, board.interceptY) + board.interceptDelay;
                                boolean flag1 = false;
                                if(i5 > board.interceptTime)
                                {
                                    i5 = stepsToReach(normalRange, worldX, worldY, board.interceptX, board.interceptY) + board.interceptDelay;
                                    flag1 = true;
                                }
                                // On early arrival, interceptTime shrinks by one time step and
                                // phase2 stays 1, so the check repeats on the next call.
                                if(i5 < board.interceptTime)
                                {
                                    board.interceptTime -= Ball.timeStep;
                                    break;
                                } else
                                if(i5 == board.interceptTime)
                                {
                                    moveToward(board.interceptX, board.interceptY, flag1);
                                } else
                                {
                                    // When too late, aim at the ball's destination clamped to
                                    // these limits and drop the intercept, so phase2 becomes 2
                                    // below.
                                    moveToward(GameState.clamp(Ball.ball.destX, -135168, 135168), GameState.clamp(Ball.ball.destY, -86272, 86272), true);
                                    board.interceptActive = false;
                                    board.interceptState = 0;
                                }
                                // interceptTime returns to -1 once a move has been chosen.
                                board.interceptTime = -1;
                                if(board.interceptActive)
                                {
                                    phase2 = 4;
                                } else
                                {
                                    phase2 = 2;
                                }
                            }
                            break;

                        case 2:
                            if(acted)
                            {
                                if(facing3 != facing && prevDirection != facing && !isPassable(9) && !chooseAction())
                                {
                                    setDirection(-1);
                                }
                                phase2 = 3;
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
                                if(activeUnit2 != null && this != activeUnit2)
                                {
                                    board.computeSupportPoint(slot, activeUnit2.slot);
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
                            if(turnDone | moveDone)
                                phase2 = 4;
                            break;

                        case 4:
                            if(Ball.followBall)
                            {
                                if(activeUnit2 != null && this != activeUnit2)
                                {
                                    board.computeSupportPoint(slot, activeUnit2.slot);
                                    moveToward(Level.supportX, Level.supportY, true);
                                } else
                                {
                                    moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                }
                            } else
                            if(active2)
                            {
                                if(Ball.ballState == 6)
                                {
                                    if(board.ballControl == -1 && board.attackPhase == 0)
                                    {
                                        moveToward(Ball.ball.worldX, Ball.ball.worldY, false);
                                    } else
                                    {
                                        moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                    }
                                } else
                                if(Ball.ballState == 0)
                                {
                                    // A resting ball more than one speed step from its destination
                                    // is approached directly unless engaged; otherwise the unit
                                    // heads to the destination.
                                    if(!engaged && GameState.length(worldX - Ball.ball.destX, worldY - Ball.ball.destY) > speed)
                                    {
                                        moveToward(Ball.ball.worldX, Ball.ball.worldY, false);
                                    } else
                                    {
                                        moveToward(Ball.ball.destX, Ball.ball.destY, false);
                                    }
                                } else
                                if((Ball.ballState == 1 || Ball.ballState == 10) && board.ballControl == -1 && Ball.ball.worldZ < 16640 && distance < 20480)
                                {
                                    // A ball in flight below 16640 and within 20480 is only chased
                                    // after it has been in that state for more than 5 ticks and
                                    // isPassable(-4) holds.
                                    if((Ball.ballState == 10 || Ball.ballState == 1) && Ball.stateTicks > 5 && isPassable(-4))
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
                if(getBonus(l) == 0 && board.ballControl != 1 && GameState.isKeyPressed(11) && !GameState.isKeyHeld(11) && !isSelected2)
                {
                    if(targetUnit != null)
                    {
                        boolean flag3 = false;
                        if(!targetUnit.inHeadingArc(worldX, worldY) && isNear(facing3 + 4 & 7, targetUnit.facing3))
                        {
                            flag3 = true;
                        }
                        if(!flag3)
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
                        if(board2.keeper.state != 8)
                        {
                            setTask(targetUnit.slot);
                        }
                    } else
                    {
                        pendingAction = -1;
                        markMoveMode();
                    }
                } else
                if(GameState.gameMode == 13 && (GameState.isKeyPressed(16) || GameState.isKeyHeld(16)) && !isSelected2 && this != activeUnit2)
                {
                    moveToward(board.toWorld(offsetX2), board.toWorld(offsetY2), false);
                } else
                if(GameState.isKeyPressed(16) && !GameState.isKeyHeld(16) && !isSelected2)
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
                if((state == 1 || state == 0) && GameState.isKeyPressed(6) && !GameState.isKeyHeld(6) && !isSelected2)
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
                    if(moveMode2 == 4)
                    {
                        pendingAction = -1;
                        actionStep = 0;
                    }
                    if(l != -1 && allyUnit != this && activeUnit2 != this && lastActor != this && getBonus(l) == bonusValue)
                    {
                        lastAim = -1;
                        action = -1;
                        if(moveMode2 == 4)
                        {
                            moveMode2 = 0;
                            actionStep = 0;
                        }
                        setFacing(l);
                    } else
                    if(getBonus(l) == dirB)
                    {
                        // With no target this reads activeUnit2, so one of the two must be set
                        // whenever the bonus equals dirB.
                        setFacing((targetUnit == null ? activeUnit2 : targetUnit).facing3);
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
                if(l != -1)
                {
                    if(this == activeUnit2)
                    {
                        if(action2 == 32)
                        {
                            visible = true;
                        }
                        setFacing(facing3);
                        // A new direction for activeUnit2 is not applied now. pendingAction 1 and
                        // holdTicks 2 hand it to the pendingAction == 1 branch on the next call.
                        if(l != facing3 && actionState != 4)
                        {
                            fast = false;
                            holdTicks = 2;
                            lastAim = l;
                            action = -1;
                            pendingAction = 1;
                        } else
                        if(!GameState.dragSteering)
                        {
                            holdTicks = 2;
                            lastAim = l;
                        }
                    } else
                    if(targetUnit == null && activeUnit2 == null)
                    {
                        if(GameState.gameMode != 13)
                        {
                            if(l != -1 && allyUnit != this && lastActor != this)
                            {
                                lastAim = -1;
                                action = -1;
                                if(moveMode2 == 4)
                                {
                                    moveMode2 = 0;
                                    actionStep = 0;
                                }
                                setFacing(l);
                            } else
                            {
                                pendingAction = 1;
                                setSlot(l);
                            }
                        }
                    } else
                    if(isSelected2)
                    {
                        visible = false;
                        int j3 = GLLib.abs(turnDelta(facing3, l));
                        if(state == 1 && j3 > 1 && actionState != 4)
                        {
                            if(moveMode2 != 3)
                            {
                                moveMode2 = 0;
                            }
                            // Remembered so that releasing the direction later can finish or hold
                            // this turn.
                            lastDirections[slotIndex] = l;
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
                        if(state != 13 && moveMode2 != 5 && action != 4)
                        {
                            lastAim = -1;
                            if(moveMode2 != 3)
                            {
                                action = -1;
                                if(moveMode2 == 4)
                                {
                                    moveMode2 = 0;
                                    actionStep = 0;
                                }
                            }
                            setFacing(l);
                        }
                    } else
                    {
                        boolean flag4 = true;
                        if(GameState.gameMode == 13)
                        {
                            lastAim = -1;
                            action = -1;
                            if(moveMode2 == 4)
                            {
                                moveMode2 = 0;
                                actionStep = 0;
                            }
                            setFacing(l);
                        } else
                        if(targetUnit == board2.keeper)
                        {
                            lastAim = -1;
                            action = -1;
                            if(moveMode2 == 4)
                            {
                                moveMode2 = 0;
                                actionStep = 0;
                            }
                            setFacing(l);
                        } else
                        {
                            if(targetUnit != null)
                            {
                                if(!targetUnit.inHeadingArc(worldX, worldY) && (facing3 + 4 & 7) == targetUnit.facing3)
                                {
                                    flag4 = true;
                                }else
                                {
                                    flag4 = false;
                                }
                                if(!flag4 && distance < 1280 && isNear(facing3 + 4 & 7, targetUnit.facing3))
                                {
                                    flag4 = true;
                                }
                            }
                            if(distance < 1280 && targetUnit != null && flag4)
                            {
                                // cooldown3 is shared by every unit and delays marking by one call
                                // per count.
                                if(cooldown3 > 0) cooldown3--; else {
                                    pendingAction = -1;
                                    markMoveMode();
                                }
                            } else
                            if(getBonus(l) == dirB)
                            {
                                setFacing((targetUnit == null ? activeUnit2 : targetUnit).facing3);
                            } else
                            if(getBonus(l) == 0)
                            {
                                if(targetUnit == null)
                                {
                                    moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
                                } else
                                if(board2.keeper.state != 8)
                                {
                                    setTask(targetUnit.slot);
                                }
                            } else
                            {
                                lastAim = -1;
                                action = -1;
                                if(moveMode2 == 4)
                                {
                                    moveMode2 = 0;
                                    actionStep = 0;
                                }
                                setFacing(l);
                            }
                        }
                    }
                    // Every direction handled in this branch is remembered for the slot.
                    lastDirections[slotIndex] = l;
                } else
                if(state == 1 && GameState.gameMode != 3)
                {
                    lastAim = -1;
                    flagS = false;
                    if(this == activeUnit2)
                    {
                        setFacing(facing);
                        fast = false;
                        holdTicks = 2;
                        if(moveMode2 == 9)
                        {
                        }
                    } else
                    if(moveMode2 == 0)
                    {
                        // On release after a sharp turn: without turnBackPending the turn just
                        // ends; with it, moveMode2 4 keeps the remembered direction for the next
                        // calls.
                        if(lastDirections[slotIndex] != -1 && isSelected2)
                        {
                            if(!GameState.turnBackPending)
                            {
                                moveMode2 = 0;
                                lastDirections[slotIndex] = -1;
                                beginTurn(false);
                                holdTicks = 0;
                                fast = false;
                            }else
                            {
                                moveMode2 = 4;
                                moveStep2 = 0;
                                setFacing(lastDirections[slotIndex]);
                                fast = false;
                                holdTicks = 2;
                            }
                        } else
                        if(isSelected2 && hitFlag){
                            // dwellCounter and pauseLimit are static, so this hold is counted
                            // across all units; the counter resets when the limit is reached.
                            if(dwellCounter < pauseLimit){
                                visible = false;
                                setFacing(facing3);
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
                    if(moveMode2 == 4)
                    {
                        // moveStep2 holds the remembered direction for 8 calls; the ninth ends the
                        // turn-back and clears turnBackPending.
                        if(moveStep2 < 8)
                        {
                            moveStep2++;
                            setFacing(lastDirections[slotIndex]);
                        } else
                        {
                            GameState.turnBackPending = false;
                            moveMode2 = 0;
                            lastDirections[slotIndex] = -1;
                            beginTurn(false);
                            holdTicks = 0;
                            fast = false;
                        }
                    }
                } else
                if(state == 0 && !isSelected2 && !active)
                {
                    // An idle, unselected, inactive unit turns back to its facing.
                    if(facing3 != facing)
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
        int i = 0;
        // With actionStep 0 nothing is simulated and 0 is returned. 0 is also returned when no
        // path point passes the limits.
        if(actionStep != 0)
        {
            int j = Ball.ballState;
            // Charge grows linearly over 12 steps; for example, maxCharge 24000 at step 6 gives
            // 12000.
            int k = (maxCharge * actionStep) / 12;
            if(GameState.gameMode == 10)
            {
                // Mode 10 starts at 10240 and divides by 10 on the last step, so step 12
                // overshoots maxCharge. Example: maxCharge 20480 gives 15360 at step 6 and 10240 *
                // 12 / 10 + 10240 = 22528 at step 12.
                k = ((maxCharge - 10240) * actionStep) / (actionStep != 12 ? 12 : 10) + 10240;
            }
            // simulating is forced on for the dry run and put back afterward. The ball state is
            // then restored and the ball's velocity and height are set to zero.
            boolean flag = GameState.simulating;
            GameState.simulating = true;
            Level.kicker.prepareKick(k);
            Ball.computeTrajectory(2, Level.kicker.targetX, Level.kicker.targetY, k, -1, -1);
            GameState.simulating = flag;
            Ball.ballState = j;
            Ball.ball.velX = Ball.ball.velY = Ball.ball.velZ = Ball.ball.worldZ = 0;
            for(int l = 0; l < Ball.pathX.length; l++)
            {
                // As ints these constants are 135168 and -135168, the same x limits used in the
                // clamp in processInput. The height at the first point at or past either limit is
                // returned.
                if(Ball.pathX[l] >= 0x21000 || Ball.pathX[l] <= 0xfffdf000)
                {
                    return Ball.pathZ[l];
                }
            }

        }
        return i;
    }

    /**
     * Applies a change of i2 to moveSpeed, with its event, sound and stats. Nothing happens while
     * paused or in game modes 2, 6, 9 and 11.
     */
    private void advanceMove(int i2)
    {
        if(Level.pauseState == 0 && GameState.gameMode != 2 && GameState.gameMode != 6 && GameState.gameMode != 11 && GameState.gameMode != 9)
        {
            // Applies only when the new speed would exceed 1, the substitution team matches, and
            // this slot's lineup value is 11 or more.
            if(moveSpeed + i2 > 1 && (GameState.substitutionTeam == 2 || GameState.substitutionTeam == board.teamIndex) && GameState.lineup[board.teamIndex][slot] >= 11)
            {
                if(targetUnit != null && targetUnit.slot == 0)
                {
                    int j2 = board.teamIndex;
                    int k2 = GameState.lineup[board.teamIndex][slot];
                    int l2 = slot;
                    int i3 = 0;
                    int j3 = -1;
                    for(int k1 = 11; k1 < GameState.squadSize[j2]; k1++)
                    {
                        if(GameState.lineup[j2][k1] < 11 || GameState.lineup[j2][k1] >= GameState.squadSize[j2])
                        {
                            i3++;
                        }
                        if(GameState.lineup[j2][k1] == k2)
                        {
                            j3 = i3;
                        }
                        if(i3 > 2)
                        {
                            break;
                        }
                    }

                    int l1 = 3 - i3;
                    for(int m = j3; (i3 > j3) && (m < i3 - j3); m++)
                    {
                        GameState.substitutionSlots[j2 * 6 + (3 - m)] = GameState.substitutionSlots[j2 * 6 + (3 - m + 1)];
                        GameState.substitutionSlots[j2 * 6 + (6 - m)] = GameState.substitutionSlots[j2 * 6 + (3 - m + 1)];
                    }

                    byte byte0 = GameState.lineup[j2][k2];
                    GameState.lineup[j2][k2] = GameState.lineup[j2][l2];
                    GameState.lineup[j2][l2] = byte0;
                    // l1 is 3 only when the scan counted nothing, which closes the substitution.
                    if(l1 == 3)
                    {
                        GameState.substitutionTeam = -1;
                    }
                } else
                {
                    // Without a target in slot 0 the change becomes 0, but the event, sound and
                    // stats below still run.
                    i2 = 0;
                }
            }
            // In the own half, the event is raised at the bench position (shifted to world units)
            // before the speed changes. Elsewhere, the speed changes first and the event uses the
            // unit's position.
            if(board.isInOwnHalf(worldX, worldY))
            {
                Level.triggerEvent(8, 1 - board.teamIndex, Level.homeTeam == board.teamIndex ? GameState.homeBenchX << 8 : GameState.awayBenchX << 8, Level.homeTeam == board.teamIndex ? GameState.homeBenchY << 8 : GameState.awayBenchY << 8);
                Level.eventUnit = this;
                stepDelta = i2;
                setMoveSpeed(moveSpeed + i2);
            } else
            {
                Level.eventUnit = this;
                stepDelta = i2;
                setMoveSpeed(moveSpeed + i2);
                Level.triggerEvent(7, 1 - board.teamIndex, worldX, worldY);
            }
            // The sound follows the resulting moveSpeed, not i2.
            if(moveSpeed == 0)
            {
                GameState.playSound(11);
            } else
            {
                GameState.playSound(12);
            }
            GameState.addStat(board.teamIndex, 4);
            // Example: i2 = 1 taking moveSpeed from 1 to 2 adds stats 4, 6 and 7; i2 = 2 adds 4
            // and 7.
            if(i2 > 0)
            {
                GameState.addStat(board.teamIndex, (i2 == 1) ? 6 : 7);
                if(i2 == 1 && moveSpeed > 1)
                {
                    GameState.addStat(board.teamIndex, 7);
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
    private boolean isInBounds()
    {
        boolean flag = false;
        int i;
        int j2;
        // Goal line x in world units, mirrored by attack direction.
        if(board.attacksRight)
        {
            i = GameState.goalLineX << 8;
        } else
        {
            i = -GameState.goalLineX << 8;
        }
        j2 = Ball.pathX[0] - i;
        int k;
        for(k = 1; k < 200; k++)
        {
            int i1 = Ball.pathX[k] - i;
            if((i1 > 0 && j2 < 0) || (i1 < 0 && j2 > 0))
            {
                break;
            }
            j2 = i1;
        }

        // No sign change within 200 points means the path never crosses the goal line.
        if(k == 200)
        {
            return false;
        }
        // Linear interpolation at the line. The two x values lie on opposite sides, so the divisor
        // is never zero. Example: x offsets of -100 and 300 put the line a quarter of the way
        // along, so y going from 1000 to 1800 gives 1200.
        int l1 = Ball.pathY[k - 1] + ((Ball.pathY[k] - Ball.pathY[k - 1]) * (i - Ball.pathX[k - 1])) / (Ball.pathX[k] - Ball.pathX[k - 1]);
        int j1 = Ball.pathZ[k - 1] + ((Ball.pathZ[k] - Ball.pathZ[k - 1]) * (i - Ball.pathX[k - 1])) / (Ball.pathX[k] - Ball.pathX[k - 1]);
        // ballRadius << 7 is half the radius in world units, so the point still counts when it
        // lies up to half a radius past goalTop, goalBottom or goalHeight.
        flag = (l1 > (GameState.goalTop << 8) - (GameState.ballRadius << 7)) && (l1 < (GameState.goalBottom << 8) + (GameState.ballRadius << 7)) && (j1 < (GameState.goalHeight << 8) + (GameState.ballRadius << 7));
        return flag;
    }

    /**
     * Friction is added to each nonzero velocity component but never carries it past zero; for
     * example, velX 100 with frictionX -150 stops at 0 rather than -50.
     */
    private void applyFriction()
    {
        if(velX != 0)
        {
            if((velX > 0 && velX + frictionX < 0) || (velX < 0 && velX + frictionX > 0))
            {
                velX = 0;
            } else
            {
                velX += frictionX;
            }
        }
        if(velY != 0)
        {
            if((velY > 0 && velY + frictionY < 0) || (velY < 0 && velY + frictionY > 0))
            {
                velY = 0;
            } else
            {
                velY += frictionY;
            }
        }
    }
}
