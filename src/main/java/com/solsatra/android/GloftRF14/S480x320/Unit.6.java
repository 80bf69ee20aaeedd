package com.solsatra.android.GloftRF14.S480x320;
import java.util.Vector;

public final class Unit
  extends Ball
{
  private static Unit attackTarget;
  public static Unit activeUnit;
  private static long lastSelectTime;
  private static long lastEventTime;
  public static boolean useDistanceCheck;
  private static boolean boostEnabled;
  public static int targetX2;
  public static int targetY2;
  public static int targetIndex;
  public static Unit chaserA;
  private static Unit secondUnit;
  public static Unit targetUnit;
  public static Unit allyUnit;
  public static Unit activeUnit2;
  public static int idleTurns;
  public static Unit selectedUnit;
  public static int actionStep;
  public static int offsetX;
  public static int offsetY;
  /**
   * The multiplication comes before the division so the ratio is not truncated to zero first.
   */
  public static int baseSpeed = Tuning.speedRatio[0] * 780 / Tuning.speedRatio[1];
  private static int speedOffset = Tuning.speedBase;
  public static boolean chaseBlocked;
  public static boolean fleeing2;
  public static int boostStep;
  public static Unit[] activeByTeam;
  public static int boundX;
  public static Unit[] cellOwners;
  private static int[] unitXByTeam;
  public int armA;
  private int priority;
  public Level board;
  public Level board2;
  public int slot;
  public int captureCount;
  public int captureTotal;
  public int defeats;
  public int attackCount;
  private int agility2;
  public int damageTaken;
  public int ballDirection;
  public int distance;
  public int bodyOffsetD;
  private int ballOffsetMax;
  private int effectX;
  private int effectY;
  private int attackRange;
  private int ballHeight;
  public int state;
  public int actionState;
  public int facing3;
  public boolean facing;
  public boolean activeFlag;
  public boolean blockedAlt;
  public boolean isSelected2;
  public boolean active2;
  public boolean slotOccupied;
  public int action2;
  public int elevation;
  public int patrolY;
  public int aiResponse;
  public byte flags = 0;
  public int pendingState = -1;
  
  private void updateAction()
  {
    int nKicks = 0;
    switch (action2)
    {
    case 47: 
      nKicks = 2;
      break;
    case 11: 
      if (((board.controller != 0) && (this != selectedUnit)) || (actionStep < 5))
      {
        // A different unit holding this team's cell gives two kick frames. Otherwise the action
        // resolves after one wait tick.
        if ((cellOwners[board.index] != null) && (cellOwners[board.index] != this)) {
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
    int nCurrentDelta = GameState.distance(Ball.ball.prevX - this.worldX, Ball.ball.prevY - this.worldY);
    if ((state == 4) && ((action2 == 26) || (action2 == 25)) && (frame == nKicks - 1))
    {
      Ball.ball.velX = (Ball.ball.velY = 0);
    }
    else if (distance > nCurrentDelta)
    {
      Ball.nBallState = 7;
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
        int nKickVelDir = facing3;
        if ((action2 == 19) || (action2 == 21) || (action2 == 25) || (action2 == 111)) {
          // Operator precedence makes this (facing3 + 2) & 7, so the eight directions wrap: facing
          // 7 gives 1, and facing 0 with the -2 below gives 6.
          nKickVelDir = facing3 + 2 & 0x7;
        } else if ((action2 == 20) || (action2 == 22) || (action2 == 26) || (action2 == 112)) {
          nKickVelDir = facing3 - 2 & 0x7;
        } else if ((action2 == 27) || (action2 == 28)) {
          nKickVelDir = facing3 - 4 & 0x7;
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
    if ((action2 == 13) || (action2 == 47))
    {
      int nMaxBallDepth = action2 == 13 ? 20480 : 17920;
      if (frame < nKicks)
      {
        // Height eases from ballHeight toward the cap as frames advance (nKicks - frame of nKicks
        // + 1 steps). With nKicks 2, frame 0 puts the ball two thirds of the way from the cap to
        // ballHeight and frame 1 one third, then the else branch pins it at the cap.
        Ball.ball.worldZ = (nMaxBallDepth + (ballHeight - nMaxBallDepth) * (nKicks + 1 - frame - 1) / (nKicks + 1));
        if (distance < 1280)
        {
          setVelocityDir(1280, facing3);
          Ball.ball.worldX = (worldX + offsetX);
          Ball.ball.worldY = (worldY + offsetY);
        }
      }
      else
      {
        setVelocityDir(1280, facing3);
        Ball.ball.worldZ = nMaxBallDepth;
        Ball.ball.worldX = (worldX + offsetX);
        Ball.ball.worldY = (worldY + offsetY);
      }
    }
    AnimSprite sp = new AnimSprite(sprite.getData(), 0, sheet);
    sp.setSequence(sequence, -1);
    sp.setFrame(frame);
    // The kick resolves on frame nKicks. Actions that left nKicks at 0 only bump waitTicks below,
    // so they resolve on the following call instead.
    if (((frame == nKicks) && (nKicks != 0)) || (waitTicks > 0))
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
        } else if (Level.setPieceTeam.mirrored) {
          GameState.startSetPiece(false, GameState.restartLeftX, GameState.restartLeftY, 18, -1);
        } else {
          GameState.startSetPiece(false, GameState.restartRightX, GameState.restartRightY, 18, -1);
        }
        GameState.scheduleEvent(39, 1000);
      }
      // A held ball takes priority over action 13 and the other branches.
      if ((Ball.ballHeld) && (Level.ballHolder == this))
      {
        deselect();
        Ball.ballHeld = false;
        // The released ball's Y is kept within ±86271 and its height reset to 20480.
        Ball.ball.worldY = GameState.clamp(Ball.ball.worldY, -86271, 86271);
        Ball.ball.worldZ = 20480;
        if (state == 3)
        {
          Ball.kick(0, effectX, effectY, 0, -1, -1);
          GameState.recordStat(this.board.index, 10);
          // Per-unit counters skip replays so replayed kicks are not counted twice. recordStat
          // still runs either way.
          if (!GameState.isReplaying()) {
            defeats += 1;
          }
        }
      }
      else if (action2 == 13)
      {
        velX = (velY = 0);
        deselect();
        if ((state == 2) || (state == 3))
        {
          Ball.kick(0, effectX, effectY, 0, -1, -1);
          GameState.recordStat(board.index, 10);
          if (!GameState.isReplaying()) {
            defeats += 1;
          }
          GameState.playSound(45);
        }
        else if (state == 4)
        {
          Ball.kickPower = ballOffsetMax;
          Ball.kick(2, effectX, effectY, attackRange, -1, -1);
          GameState.recordStat(board.index, 0);
          if (!GameState.isReplaying()) {
            attackCount += 1;
          }
          if (isOk())
          {
            if (!GameState.isReplaying()) {
              armA += 1;
            }
            GameState.recordStat(board.index, 1);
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
            Ball.kickPower = Ball.basicStep;
          }
          if ((boostEnabled) && ((activeFlag) || (blockedAlt)))
          {
            int iDelta = GameState.statLevel(agility2);
            // Higher stat levels shrink the reduction: boostStep 16 at level 6 removes 16 * 2 / 8
            // = 4.
            Ball.kickPower -= boostStep * (8 - iDelta) / 8;
          }
          Ball.kick(0, effectX, effectY, 0, -1, -1);
          GameState.recordStat(board.index, 10);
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
          if (((board.mirrored ? -worldX : worldX) < -GameState.fieldEndX << 8)) {
            if ((worldY < GameState.goalTopY << 8) || (worldY > GameState.goalBottomY << 8)) {
              GameState.shotWide = true;
            }
          }
          if ((slot == 0) || (((GameState.gameMode == 11) && (Level.controlledTeam.index == 0))))
          {
            if (action2 == 110) {
              Ball.kick(10, effectX, effectY, attackRange, -1, -1);
            } else {
              // fleeing2 is raised only for the duration of this kick call and cleared right
              // after.
              fleeing2 = true;
              Ball.kick(1, effectX, effectY, attackRange, -1, -1);
            }
            fleeing2 = false;
          }
          else if (pendingState == 4)
          {
            pendingState = -1;
            Ball.kick(1, effectX, effectY, attackRange, -1, -1);
          }
          else if (!board.mirrored ? worldX < boundX << 8 : worldX > -boundX << 8)
          {
            if ((actionStep == 12) && (isOffscreen()))
            {
              // An offscreen unit at actionStep 12 gets minimal power 2.
              Ball.kickPower = 2;
              Ball.kick(2, effectX, effectY, attackRange, -1, -1);
            }
            else
            {
              Ball.kickPower = bodyOffsetD;
              Ball.kick(10, effectX, effectY, attackRange, -1, -1);
            }
          }
          else
          {
            Ball.kick(1, effectX, effectY, attackRange, -1, -1);
          }
          GameState.recordStat(this.board.index, 10);
          if (!GameState.isReplaying()) {
            defeats += 1;
          }
          if ((action2 != 110) && (action2 != 124) && (action2 != 46)) {
            GameState.playSound(45);
          }
        }
        else if (state == 4)
        {
          if (GameState.gameMode == 6) {
            Level.tutorialShot = true;
          }
          Ball.kickPower = ballOffsetMax;
          if (((flags & 0x4) != 0) && (((board.controller == 0) && (actionStep >= 6)) || ((board.controller == 1) && (GameState.random(0, 1) == 0))))
          {
            if (((flags & 0x2) != 0) && (attackRange > 0) && (GameState.random(0, 2) == 0) && (!GameState.specialDisabled)) {
              Ball.kick(2, effectX, effectY, attackRange, 150, 0);
            } else {
              Ball.kick(9, effectX, effectY, attackRange, -1, -1);
            }
          }
          else if (((flags & 0x2) != 0) && (attackRange > 0) && (!GameState.specialDisabled) && (GameState.random(0, 1) == 0)) {
            Ball.kick(2, effectX, effectY, attackRange, 150, 0);
          } else {
            Ball.kick(2, effectX, effectY, attackRange, -1, -1);
          }
          GameState.markShot(Ball.ball.worldX, Ball.ball.worldY, Ball.ball.worldZ);
          GameState.recordStat(this.board.index, 0);
          if (!GameState.isReplaying()) {
            attackCount += 1;
          }
          if (isOk())
          {
            if (!GameState.isReplaying()) {
              armA += 1;
            }
            GameState.recordStat(this.board.index, 1);
          }
          GameState.playSound(44);
        }
      }
      // longPass needs ball state 10 or 1, at least 30720 of nBallTime, and either a non-zero slot
      // or a zone above -4. It must be computed before nBallTime is cleared below.
      board.longPass = (((Ball.nBallState == 10) || (Ball.nBallState == 1)) && (30720 <= Ball.nBallTime) && ((slot != 0) || (board.zoneOf(Ball.ball.cell) > -4)));
      // Both boards are kept in step so either side reads the same flag.
      board2.longPass = board.longPass;
      Level.lastTouchTeam = board.index;
      Ball.nBallTime = 0;
      if (Level.setPieceState != 0) {}
    }
    else if (nKicks == 0)
    {
      waitTicks += 1;
    }
  }
  
  private boolean canEngage()
  {
    if ((Level.setPieceState == 0) && (targetUnit != null) && (Ball.nBallState != 3))
    {
      int iDistAI = distance;
      int iRangeTeam = 2;
      int iRangeAI;
      if (board.controller == 0) {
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
      } else if (activeUnit2 != null) {
        tunit = activeUnit2;
      }
      boolean bAboveTeam = true;
      if (board.controller == 0)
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
      // must be on the other team and have been idle past the difficulty delay (waived in mode 9).
      // This unit must not lie in the target's heading arc. At least 2000 ms must have passed
      // since lastEventTime.
      if (((iDistAI < ((bAboveTeam ? iRangeAI : iRangeTeam) << 8) + 2048) || ((slot == 0) && (distance < 7680)) ||
              (GameState.distance(worldX - targetUnit.worldX, worldY - targetUnit.worldY) < 2048)) && (targetUnit.board.index != board.index) &&
                      ((targetUnit.slot != 0) || ((targetUnit.state != 8) && (targetUnit.state != 7) && (targetUnit.state != 14) && (targetUnit.state != 5))) && (2000L < System.currentTimeMillis() - Unit.lastEventTime) &&
                      ((GameState.gameMode == 9) || ((Unit.idleTurns > (board.controller == 1 ? GameState.pickByDifficulty(GameState.aiDelayLevel0, GameState.aiDelayLevel1, GameState.aiDelayLevel2, GameState.aiDelayLevel3, GameState.aiDelayLevel4, GameState.aiDelayLevel5) : GameState.pickByDifficulty(GameState.aiDelayLevel2, GameState.aiDelayLevel2, GameState.aiDelayLevel2, GameState.aiDelayLevel5, GameState.aiDelayLevel5, GameState.aiDelayLevel5))) && (!targetUnit.inHeadingArc(worldX, worldY))))) {
        if ((board.controller == 1) && (targetUnit.state == 0) && (GameState.random(0, 1) > 0)) {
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
        int dist = GameState.distance(un.worldX - x, un.worldY - y);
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
    if ((unitA.state != 0) || (unitA.isSelected2)) {
      boolean bFlee;
      if (unitA.state == 0) {
        bFlee = false;
      } else if (GLLib.rE == Ball.kickDeadline) {
        bFlee = GameState.statLevel(unitA.priority) - 2 >= GameState.statLevel(tunit.priority);
      } else if (!useDistanceCheck) {
        bFlee = ((GameState.statLevel(unitA.priority) - GameState.statLevel(tunit.priority) > 3) && (GLLib.rE % 10 < 3)) || (tunit.isSelected2);
      } else {
        bFlee = (unitA.distance > tunit.distance) && (GLLib.rE % 10 < 5);
      }
      if ((targetUnit == tunit) || (activeUnit2 == tunit))
      {
        if (!GameState.isReplaying()) {
          unitA.captureCount += 1;
          unitA.captureTotal += 1;
        }
        if (unitA.board.index == 0) {
          GameState.recordTackle(1);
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
        // Example: baseSpeed 100 and speedOffset 40 give 160.
        int speed = baseSpeed + baseSpeed - speedOffset;
        Ball chaserBall = Unit.chaserA;
        // Only the offsetX/offsetY side effect is used here, because scale 0 makes the return
        // value 0.
        scaleOffset(speed, chaserBall.velX, chaserBall.velY, 0);
        Ball.kick(0, Ball.ball.worldX + offsetX, Ball.ball.worldY + offsetY, 0, -1, -1);
        if (chaser.active2)
        {
          chaser.pendingState = 1;
          activeUnit = chaser;
        }
        else if (chaser.board.controller == 1)
        {
          chaser.aiResponse = 1;
        }
        unitA.state = 1;
        unitA.actionState = 1;
      }
      // 2560 is 10 whole units of height, so this kick is taken only for a low ball.
      if ((Ball.ball.worldZ < 2560) && ((unitA.isSelected2) || (unitA.chooseAction())) && (allyUnit != unitA))
      {
        if (unitA.isSelected2) {
          unitA.deselect();
        }
        setVelocityDir(5120, unitA.facing3);
        Ball.kick(4, Ball.ball.worldX + offsetX, Ball.ball.worldY + offsetY, 0, -1, -1);
      }
      if (bFlee)
      {
        tunit.setBaseFacing(unitA.facing3);
        tunit.setAction(17);
        tunit.startAction(40);
      }
      else
      {
        tunit.setAction(16);
        tunit.startAction(12);
      }
      unitA.board.registerTackle(unitA.slot);
      // Read targetUnit and activeUnit2 before clearEngagement runs below.
      unitA.pendingState = ((targetUnit == unitA) || (activeUnit2 == unitA) ? -1 : 1);
      clearEngagement();
    }
  }
  
  private void updateTarget()
  {
    boolean bCursor = true;
    int x1 = 0;
    if (board.mirrored) {
      x1 = GameState.fieldEndX << 8;
    } else {
      x1 = -135168;
    }
    int y1 = GameState.goalTopY << 8;
    int w = GameState.zoneWidth << 8;
    int h = GameState.zoneHeight << 8;
    int y2 = y1 + h / 3;
    int y3 = -y2;
    int h2;
    if (GameState.zoneMode == 50) {
      h2 = h / 3;
    } else if (GameState.zoneMode == 56) {
      h2 = h / 3;y1 = y3;
    } else {
      // The remainder of the thirds goes to the middle band: h 3001 gives h / 3 = 1000 and h2 =
      // 1001.
      h2 = h - (h / 3 << 1);y1 = y2;
    }
    // When this unit stands inside the band, the band is trimmed so that one edge sits at this
    // unit's Y.
    if ((worldY >= y1) && (worldY <= y1 + h2))
    {
      bCursor = true;
      // This holds whenever worldY < 0, whichever way the team is mirrored.
      if (((worldY < 0) && (board.mirrored)) || ((worldY < 0) && (!board.mirrored)))
      {
        h2 = h2 + y1 - worldY;
        y1 = worldY;
      }
      else
      {
        h2 = worldY - y1;
      }
    }
    else
    {
      bCursor = false;
    }
    Unit un = null;
    if ((GameState.gameMode == 13) && (selectedUnit != null) && (board.contains(selectedUnit.worldX, selectedUnit.worldY))) {
      un = selectedUnit;
    } else {
      Vector[] vctr = new Vector[2];
      int team = board.index;
      Level lv = Level.teams[team];
      for (int i = 0; i < 2; i++)
      {
        vctr[i] = new Vector();
        if (i == 1) {
          lv = Level.teams[(1 - team)];
        }
        for (int j = 1; j < 11; j++)
        {
          Unit u = lv.units[j];
          if ((u.damageTaken == 0) && (u.worldX >= x1) && (u.worldX <= x1 + w) && (u.worldY >= y1) && (u.worldY <= y1 + h2)) {
            vctr[i].addElement(u);
          }
        }
      }
      int nMax = vctr[0].size();
      if (nMax == 0)
      {
        un = null;
      }
      else if (nMax == 1)
      {
        un = (Unit)vctr[0].elementAt(0);
      }
      else if ((board.controller != 0) && (this != selectedUnit))
      {
        // sort candidates by distance to this unit, nearest first
        for (int i = 0; i < nMax - 1; i++) {
          for (int jx0 = i + 1; jx0 > 0; jx0--)
          {
            Unit ui = (Unit)vctr[0].elementAt(jx0);
            Unit ui_1 = (Unit)vctr[0].elementAt(jx0 - 1);
            int d0 = GameState.distance(ui.worldX - worldX, ui.worldY - worldY);
            if (GameState.distance(ui_1.worldX - worldX, ui_1.worldY - worldY) > d0)
            {
              vctr[0].setElementAt(ui_1, jx0);
              vctr[0].setElementAt(ui, jx0 - 1);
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
        un = (Unit)vctr[0].elementAt(idx);
      }
      else
      {
        un = null;
        for (int i = 0; i < nMax - 1; i++)
        {
          Unit un0 = (Unit)vctr[0].elementAt(i);
          // This keeps the candidate furthest toward positive X, or negative X when mirrored. On a
          // tie the earlier candidate is kept.
          if ((un != null) && ((board.mirrored ? un0.worldX >= un.worldX : un0.worldX <= un.worldX))) {
            un0 = un;
          }
          un = un0;
        }
      }
    }
    if ((un == null) || (un == this))
    {
      // With no candidate, or only this unit, the unit heads for the centre of the zone band.
      int dist = GameState.distance(worldX - (x1 + (w >> 1)), worldY - (y1 + (h2 >> 1)));
      int dir = angleSector(x1 + (w >> 1) - worldX, y1 + (h2 >> 1) - worldY);
      if ((board.controller != 0) && (this != selectedUnit))
      {
        if (!findTarget(facing3, 1))
        {
          // The fallback X sign follows the attack direction. Y returns to the centre line.
          targetX2 = (Level.attackDirection > 0 ? GameState.fallbackX << 8 : -GameState.fallbackX << 8);
          targetY2 = 0;
        }
      }
      else
      {
        setVelocityDir(dist, dir);
        targetX2 = (Ball.ball.worldX + offsetX);
        targetY2 = (Ball.ball.worldY + offsetY);
        targetIndex = -1;
        // Clamping is skipped for direction 0 with a negative patrolY and for direction 4 with a
        // positive one.
        if (((dir != 0) || (patrolY >= 0)) && ((dir != 4) || (patrolY <= 0)))
        {
          targetX2 = GameState.clamp(targetX2, -98304, 98304);
          targetY2 = GameState.clamp(targetY2, -65536, 65536);
        }
      }
    }
    else
    {
      targetX2 = un.worldX;
      targetY2 = un.worldY;
      int dx = 1280;
      int dy = 1280;
      if (!bCursor)
      {
        dx = 6400;
        dy = 5120;
      }
      if (un.state != 0)
      {
        // bTop is true for a mirrored team with worldY > 0, or an unmirrored one with worldY < 0.
        // It flips the sign of the Y offset.
        boolean bTop = ((worldY <= 0) || (board.mirrored != true)) && ((worldY >= 0) || (board.mirrored == true)) ? false : true;
        if (board.mirrored) {
          // X is shifted by dy toward this team's own end and kept between the field end line and
          // ±135168.
          targetX2 = GameState.clamp(un.worldX + dy, GameState.fieldEndX << 8, 135168);
        } else {
          targetX2 = GameState.clamp(un.worldX - dy, -135168, -GameState.fieldEndX << 8);
        }
        targetY2 = GameState.clamp(un.worldY + (bTop ? -dx : dx), -GLLib.bf(y1), GLLib.bf(y1));
      }
    }
    if ((GameState.gameMode == 6) && (Level.tutorialStep == 11)) {
      Level.tutorialTarget = true;
    }
  }
  
  public static void releaseHoverUnits()
  {
    // Entries are reset and nulled per team. Empty entries are left alone.
    if (activeByTeam[0] != null)
    {
      activeByTeam[0].active = false;
      activeByTeam[0].phase2 = 0;
      activeByTeam[0] = null;
    }
    if (activeByTeam[1] != null)
    {
      activeByTeam[1].active = false;
      activeByTeam[1].phase2 = 0;
      activeByTeam[1] = null;
    }
  }
  
  private void occupySlot()
  {
    // cellOwners is indexed by team, so updateAction's case 11 sees this unit as the cell owner.
    cellOwners[board.index] = this;
    unitXByTeam[board.index] = worldX;
    slotOccupied = true;
    state = 1;
    actionState = 1;
    busy = true;
    setBaseFacing(board.facingFor(2));
  }
  
  // Rescales the offset vector to the 24-bit signed speed; returns speed * scale / length when both are non-zero.
  public static int scaleOffset(int speed, int vx, int vy, int scale)
  {
    computeOffset(speed, vx, vy);
    // The shift pair sign-extends the low 24 bits, so 0x00FFFFFF becomes -1 while ordinary
    // positive speeds pass unchanged.
    int signedSpeed = speed << 8 >> 8;
    int length = GameState.magnitude(offsetX, offsetY);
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
    // computeOffset produced it.
    return 0;
  }
}
