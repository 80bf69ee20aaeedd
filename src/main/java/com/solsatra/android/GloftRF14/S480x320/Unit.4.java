package com.solsatra.android.GloftRF14.S480x320;

public final class Unit
  extends Ball
{
  public static boolean chaseBlocked;
  public static Unit targetUnit;
  public static Unit allyUnit;
  public static Unit activeUnit2;
  public static Unit leader;
  public static Unit selectedUnit;
  public static int moveMode2;
  public static int actionStep;
  /**
   * offsetX and offsetY are static and shared by all units. The velocity copy in
   * calcMovementAttack reads whatever the last call left here.
   */
  public static int offsetX;
  public static int offsetY;
  /**
   * Computed once at class load, so Screen.size must already be filled, and size[1] must not be 0.
   * With size {480, 320} this is 1170.
   */
  public static int SCREEN_HEIGHT = Screen.size[0] * 780 / Screen.size[1];
  private static int turnSteps;
  private static boolean blockMoveMode;
  public static int[] speedPercents;
  public static boolean blocked2;
  private static int[] lastDirections;
  private static int bonusValue;
  public int speed;
  private int facingLeft;
  private int dashSpeed;
  public int normalRange;
  private int skillRange;
  public Level board;
  public int slot;
  public boolean acted;
  private boolean pendingMove;
  private int currentSpeed;
  public int facing;
  public int distance;
  public boolean blocked;
  private int bodyOffsetA;
  private int bodyOffsetB;
  public int energy2;
  private int planVelX;
  private int planVelY;
  private int holdMode;
  public int state;
  public int actionState;
  public int facing3;
  private int aimAngle;
  protected int prevDirection;
  protected int targetX;
  protected int targetY;
  private int moveMode;
  public boolean visible;
  private boolean flagS;
  private int hitPoints;
  public boolean activeFlag;
  public boolean blockedAlt;
  public boolean isSelected2;
  public boolean active;
  public boolean active2;
  public boolean isPatrolling;
  public boolean fast;
  private boolean animDirty;
  public int action2;
  public int subState;
  public boolean checked = false;
  private int easeFrame = 0;
  private int easeStep = 0;
  private int easeSteps = 4;
  public int slotIndex = -1;
  public int holdTicks = 0;
  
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
        // aimAngle is facing3 on a 16-step scale, e.g. facing3 3 gives 6.
        aimAngle = (facing3 << 1);
      }
    }
    if (moveMode == -1)
    {
      resetState2();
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
      if (GameState.distanceSq(targetX - worldX, targetY - worldY) <= currentSpeed)
      {
        acted = true;
        worldX = targetX;
        worldY = targetY;
      }
      else
      {
        // Arrival also counts when one more step would raise the GLLib.bf sum of the target
        // offsets above its current value, so a step larger than the gap cannot carry the unit
        // past the target and back.
        acted = GLLib.bf(targetX - (worldX + velX)) + GLLib.bf(targetY - (worldY + velY)) > GLLib.bf(targetX - worldX) + GLLib.bf(targetY - worldY);
      }
      if ((GameState.gameMode == 9) && (slot != 0))
      {
        if ((!GameState.freeMove) && (Level.stage == 4) && ((board.zone == leader.board.zone) || (isPlayerInZone()) || (GameState.frozen[slot])))
        {
          if ((GameState.frozen[slot]) || (isPlayerInZone()))
          {
            acted = false;
            pendingMove = true;
            // A frozen slot, or one with the player inside its zone, retargets the ball and plans
            // a fresh mode 8 move.
            facing3 = facing;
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
          (!isPlayerInZone()) && 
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
      if ((GameState.gameMode == 12) && (slot != 0) && ((GameState.freeMove) || (Level.stage != 4))) {
        acted = true;
      }
      if (acted)
      {
        holdMode = 0;
        if (this == activeUnit2)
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
              Unit activeUnit = getActiveUnit();
              if (!isNear(Ball.ball.worldX, Ball.ball.worldY))
              {
                board.linkSlots(slot, activeUnit.slot);
                moveToward(Level.kickX, Level.kickY, false);
              }
            }
            else if ((chaseBlocked) && (!isSelected2) && (!isNear(Ball.ball.worldX, Ball.ball.worldY)) && ((activeFlag) || (blockedAlt)))
            {
              moveToward(Ball.ball.worldX, Ball.ball.worldY, false);
            }
            else if ((subState == 8) || ((subState == 7) && (targetUnit != null)))
            {
              if (subState == 8) {
                beginTurn(false);
              } else {
                resetState2();
              }
            }
            else if ((active) && (targetUnit == null) && (Level.playMode == 0))
            {
              if (((Ball.phase != 0) && (Ball.phase != 5)) || (blocked2))
              {
                int destX = Ball.ball.cursorX;
                int destY = Ball.ball.cursorY;
                if (Ball.useCursor)
                {
                  destX = Ball.ball.worldX;
                  destY = Ball.ball.worldY;
                }
                int d = GameState.distanceSq(destX - worldX, destY - worldY);
                if ((d > currentSpeed) && (board.hasSupply != 0))
                {
                  moveToward(destX, destY, d > 12800);
                }
                else if (allyUnit != this)
                {
                  resetState2();
                }
              }
              else if ((board.sideMode == 0) || (this == selectedUnit))
              {
                beginTurn(false);
                if (active2) {}
              }
              else if (allyUnit != this)
              {
                resetState2();
              }
            }
            else if (subState == 5)
            {
              beginTurn(false);
            }
            else
            {
              resetState2();
            }
          }
          else
          {
            resetState2();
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
        if ((action2 == 23) || (action2 == 24)) {
          beginTurn(true);
        }
        if (isSelected2) {
          distance = facingLeft;
        } else {
          distance = speed;
        }
        if (Level.playMode == 5) {
          distance = speed >> 1;
        }
        if (distance == facingLeft) {
          holdTicks = ((bodyOffsetB == 3) && (bodyOffsetA > 5) && (GameState.gameMode != 6) ? 1 : 0);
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
      if (isSelected2)
      {
        resetState2();
        prevDirection = facing3;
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
      if (isSelected2) {
        distance = facingLeft;
      } else {
        distance = speed;
      }
      if ((targetUnit == null) && (facing3 == facing))
      {
        setKickVector(distance, Ball.ball.worldX - worldX, Ball.ball.worldY - worldY);
      }
      else if (((active2) && (Level.teamFlag)) || (targetUnit == null) || (targetUnit.board.zone == board.zone) || (GLLib.bf(turnDelta(facing3, targetAngle)) > 1))
      {
        // slope of the aim input, 8.8 fixed point
        int aimSlope;
        if (GameState.aimX == 0)
        {
          if (GameState.aimY != 0) {
            // A vertical-only input gets 1500, above every threshold, so it counts as steep. With
            // no input, -1 fails all eight sector tests, because each needs a slope above a bound
            // or a sign of aimX or aimY, and facing3 alone drives the velocity.
            aimSlope = 1500;
          } else {
            aimSlope = -1;
          }
        }
        else {
          aimSlope = (GLLib.bf(GameState.aimY) << 8) / GLLib.bf(GameState.aimX);
        }
        // The aim input steers only when it falls inside the sector of facing3. Thresholds are 8.8
        // slopes: 383 is about 1.5, 171 about 0.67, and 51 to 1287 about 0.2 to 5.0. The diagonal
        // bands overlap their neighbours.
        if (((facing3 == 0) && (aimSlope > 383) && (GameState.aimY < 0)) || 
          ((facing3 == 1) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY < 0) && (GameState.aimX > 0)) || 
          ((facing3 == 2) && (aimSlope < 171) && (GameState.aimX > 0)) || 
          ((facing3 == 3) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY > 0) && (GameState.aimX > 0)) || 
          ((facing3 == 4) && (aimSlope > 383) && (GameState.aimY > 0)) || 
          ((facing3 == 5) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY > 0) && (GameState.aimX < 0)) || 
          ((facing3 == 6) && (aimSlope < 171) && (GameState.aimX < 0)) || 
          ((facing3 == 7) && (aimSlope > 51) && (aimSlope < 1287) && (GameState.aimY < 0) && (GameState.aimX < 0))) 
        {
          offsetX = 0;
          offsetY = 0;
          setKickVector(distance, GameState.aimX, GameState.aimY);
        }
        else
        {
          setVelocityDir(distance, facing3);
        }
      }
      else if (((!active2) && (!isPatrolling)) || (slotIndex == -1) || (lastDirections[slotIndex] == -1))
      {
        facing3 = angleSector(Level.playerX - worldX, Level.playerY - worldY);
        setKickVector(distance, Level.playerX - worldX, Level.playerY - worldY);
      }
      else
      {
        setVelocityDir(distance, facing3);
      }
      if ((this == activeUnit2) && (this == allyUnit) && (!isSelected2))
      {
        setAction(action2);
        break;
      }
      // In moveMode2 4 after actionStep 3 the step is halved, e.g. 1200 becomes 600.
      distance = (moveMode2 == 4) && (actionStep > 3) ? distance >> 1 : distance;
      setAction(1);
      break;
    }
    case 4: 
    case 5: 
      if (isSelected2)
      {
        resetState2();
        prevDirection = facing3;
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
      if ((activeUnit2 != this) && (!isSelected2))
      {
        if (energy2 > 90) {
          distance = speed;
        } else {
          distance = normalRange;
        }
      }
      else if (energy2 > 90) {
        distance = facingLeft;
      } else {
        distance = skillRange;
      }
      if ((activeUnit2 != this) && (facing3 != facing))
      {
        if ((fast) && (holdTicks == 1)) {
          setVelocityDir16(distance, aimAngle);
        } else {
          setVelocityDir(distance, facing3);
        }
      }
      else
      {
        if (facing != facing3)
        {
          if ((Level.playMode == 9) && (GLLib.bf(facing - facing3) == 4))
          {
            deselect();
            resetState2();
            return;
          }
          prevDirection = facing;
          applyMove();
          holdTicks = 0;
          fast = false;
          return;
        }
        if (isSelected2)
        {
          // blockMoveMode lets a single tick use the 16-step aimAngle even when it disagrees with
          // facing3. It is cleared right after.
          if (((aimAngle >> 1) != facing3) && (!blockMoveMode)) {
            setVelocityDir(distance, facing3);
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
        if ((activeUnit2 != this) && (!isSelected2))
        {
          if (energy2 > 90) {
            distance = speed;
          } else {
            distance = normalRange;
          }
        }
        else if (energy2 > 90) {
          distance = facingLeft;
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
    if ((velX == 0) && (velY == 0) && (action2 != 23) && (action2 != 24))
    {
      checked = true;
      easeStep = 1;
      easeFrame = 0;
      if (action2 == 32) {
        hitPoints = 1;
      } else if (action2 == 1) {
        hitPoints = 1;
      } else if (action2 == 18) {
        hitPoints = 1;
      }
    }
    easeSteps = turnSteps;
    if (isSelected2) {
      easeSteps = turnSteps - 2;
    }
    easeSteps -= GameState.getStatDelta(getFrame(8));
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
        (this != leader) && (!leader.isSelected2) && ((leader.velX != 0) || (leader.velY != 0)) && 
        (angleSector(velX, velY) == angleSector(leader.velX, leader.velY)))
      {
        velX = leader.velX;
        velY = leader.velY;
      }
      planVelX = velX;
      planVelY = velY;
    }
    // Acceleration ramp: easeStep moves up one each time easeFrame reaches hitPoints. With
    // easeSteps 4 and hitPoints 1, the next ticks give 2/4 and then 3/4 of the planned velocity,
    // and the ramp ends on the third. Division only happens while easeSteps > easeStep >= 1, so it
    // never divides by zero.
    if (checked)
    {
      easeFrame += 1;
      if (hitPoints == easeFrame)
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
    if ((Level.playMode != 0) && (facing3 != angleSector(velX, velY)) && 
      (facing3 != angleSector(targetX - worldX, targetY - worldY)) && 
      ((velX != 0) || (velY != 0)) && ((moveMode == 0) || (moveMode == 3) || (moveMode == 8) || (moveMode == 7)))
    {
      facing3 = angleSector(velX, velY);
      setAction(action2);
    }
    state = 1;
    actionState = 1;
    if (isSelected2) {
      if ((state == 1) && (holdTicks == 1)) {
        updateSelection();
      } else {
        detach(this);
      }
    }
  }
  
  private int getBonus(int dir)
  {
    // Bonus only when lockFlag is not 1, dir is set, dir is not close to facing, and distance is
    // at least 6400.
    return (board.lockFlag != 1) && (dir != -1) && (!isDirectionClose(facing, dir)) && (distance >= 6400) ? bonusValue : 0;
  }
  
  private void updateSelection()
  {
    if (holdTicks == 2)
    {
      activeUnit2 = null;
      detach(this);
    }
    else
    {
      deselect();
      activeUnit2 = this;
      attach(this);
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
    int turn = turnDelta(facing3, prevDirection);
    // Any turn other than one step drops the velocity to zero before turning.
    if ((turn != 1) && (turn != -1))
    {
      velX = 0;
      velY = 0;
    }
    else if (isSelected2)
    {
      if ((turn == 1) || (turn == -1))
      {
        // rotate the velocity by one direction step (362/256 ~ sqrt 2)
        if ((facing3 == 0) || (facing3 == 4))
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
        else if ((facing3 == 2) || (facing3 == 6))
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
        else if ((facing3 == 1) || (facing3 == 5))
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
        else if ((facing3 == 3) || (facing3 == 7))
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
      else if ((facing3 == 0) || (facing3 == 4))
      {
        velY >>= 1;
        velX = 0;
      }
      else if ((facing3 == 2) || (facing3 == 6))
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
    if (((isSelected2) && (state == 1) && ((fast) || (visible))) || (((turn == 3) || (turn == -3)) && (isSelected2))) {
      sharpTurn = true;
    } else {
      sharpTurn = false;
    }
    // Without a sharp turn a three-step turn is cut to two, so facing3 moves at most two steps per
    // call.
    if (!sharpTurn)
    {
      if (turn == 3) {
        turn = 2;
      } else if (turn == -3) {
        turn = -2;
      }
    }
    if (((!activeFlag) && (!blockedAlt)) || (isSelected2) || (board.sideMode != 1))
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
        if (isSelected2)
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
        if (isSelected2)
        {
          setAction(2);
          break;
        }
        steps = 2;
        break;
      case 1: 
        animDirty = true;
        if (isSelected2)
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
        if (isSelected2)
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
      // Adds before masking, so 1 with turn -2 wraps to 7, and facing3 stays in 0..7.
      facing3 = (facing3 + turn & 0x7);
      if (isSelected2)
      {
        if ((!active2) && (facing3 == prevDirection) && (actionState != 1) && (slot != 0)) {
          setWaitTimer(5);
        }
        if ((active2) && ((turn == 1) || (turn == -1))) {
          setWaitTimer(2);
        }
        if ((active2) && ((turn == 1) || (turn == -1))) {
          setWaitTimer(2);
        }
        setVelocityDir(1280, facing3);
        // The effect is placed where the unit will be after steps ticks at the new velocity, e.g.
        // worldX 0, velX 100, steps 7 gives 700 plus offsetX.
        spawnEffect(worldX + velX * steps + offsetX, worldY + velY * steps + offsetY, steps);
      }
    }
    else
    {
      facing3 = (turn + facing3 & 0x7);
    }
  }
  
  private void updateApproach()
  {
    if ((Level.playMode == 4) && (Level.playerPhase == 15))
    {
      resetState2();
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
      currentSpeed = normalizeMove(approachSpeed, targetX - worldX, targetY - worldY, (approachSpeed >> 1) + 256);
      velX = offsetX;
      velY = offsetY;
      if (GameState.distanceSq(targetX - worldX, targetY - worldY) <= currentSpeed)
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
        resetState2();
      } else {
        if ((pendingMove) && (!blocked)) {
          pendingMove = false;
        }
        setBaseFacing(angleSector(targetX - worldX, targetY - worldY));
      }
    }
  }
}
