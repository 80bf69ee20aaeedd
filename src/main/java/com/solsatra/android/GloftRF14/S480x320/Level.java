/*
 * Keeps the match's shared state in static fields and each team's board in an instance, reached
 * through teams, teamOne and teamTwo. setup builds both boards, Ball.init then places units on
 * them, and bindUnits ties each unit to its own and the opposing board; tick relies on that order.
 * Each tick refreshes the leaders, drives the computer's chaser or restart taker, hands the keys
 * to the human's unit and keeps the pass cursor on a team-mate. fireEvent starts a restart by
 * placing the ball and resetting the set-piece fields whose clock tick then counts. Region and
 * offside tests pass world x through toLocal, so one set of comparisons serves a board playing
 * either way.
 */
package com.solsatra.android.GloftRF14.S480x320;

/**
 * The match state (static) and one board per team (instance): its eleven units, its side and
 * direction of play, its keeper and leader, and the region tests in the team's own frame, where
 * the team attacks toward +x.
 */
public final class Level {
   /**
    * setup fills teams[0] and teams[1] with the same objects as teamOne and teamTwo, and bindUnits
    * pairs board t with board 1 - t, so exactly two entries are expected.
    */
   public static Level[] teams = new Level[2];
   public static Level teamOne;
   public static Level teamTwo;
   public static Level stage;
   public static Level otherStage;
   public static Level controlledTeam;
   /**
    * Set by fireEvent; tick reads its controlType and leader while the ball is loose.
    */
   public static Level setPieceTeam;

   // match phase and modes, set by the game flow
   public static int playMode;
   public static int subMode;
   public static int phase;
   public static int phaseId;
   public static int stageId;
   public static int stageMode;
   public static int matchMode;
   public static int matchPhase;
   public static int matchState;
   public static int matchType;
   public static int levelType;
   public static int gameStage;
   public static int playState;
   public static int playType;
   public static int playerPhase;
   public static int pendingMode;
   public static int dialogState;
   public static int cutsceneStep;
   public static int tutorialStep;
   public static int difficulty;
   public static int ruleSet;
   public static int bonusStage;
   public static int pauseFlag;
   public static int pauseState;
   public static int eventState;
   public static int eventBase;
   public static int eventOffset;
   public static int stateA;
   public static int stateB;
   public static int mainBoard;
   public static int altBoard;
   public static int activeCell;
   public static int activeSide;
   public static int activeSlot;
   public static int activeTeam;
   public static int attackDirection;
   public static int attackingTeam;
   public static int autoDir;
   public static int focusTeam;
   public static int focusIndex;
   public static int lastTick;
   public static int lineX;
   public static int markerHeight;
   public static int ballCellX;
   public static int ballCellY;
   public static int ballStartX;
   public static int ballStartY;
   public static int cursorX;
   public static int cursorY;
   public static int kickX;
   public static int kickY;
   public static int playerX;
   public static int playerY;
   public static int pickIndex;
   public static int[] sideAngles = {0, 4};
   public static int selectedSlot = -1;
   public static boolean autoMove;
   public static boolean blockFlag;
   public static boolean catchDisabled;
   public static boolean hasOverride;
   public static boolean hasPlayerInput;
   public static boolean highBallMode;
   public static boolean teamFlag;
   public static Unit activeUnit;
   public static Unit altFocusUnit;
   public static Unit assistUnit;
   public static Unit currentUnit;
   public static Unit excluded;
   public static Unit focus;
   public static Unit focusUnit;
   public static Unit hover;
   public static Unit kicker;
   public static Unit nearestUnit;
   public static Unit overrideUnit;

   // written by Ball and Unit
   public static boolean attackFlag;
   public static boolean autoMode;
   public static int cueId;
   public static Unit cursorUnit;
   public static Unit eventUnit;
   public static int exitDelay;
   public static boolean forceCamera;
   public static int lastTouchTeam;
   public static int lockedSlot;
   public static int lockX;
   public static int markerX;
   public static int markerY;
   public static boolean offsideArmed;
   public static boolean outWarned;
   public static Unit passTarget;
   public static int passX;
   public static int passY;
   public static int pendingIndex;
   public static boolean restartFlag;
   public static boolean resumed;
   public static long resumeTime;
   public static Unit selectedUnit;
   public static boolean setPieceReady;
   public static int setPieceState;
   /**
    * fireEvent sets this back to -1 at every restart.
    */
   public static int setPieceTaker = -1;
   public static int setPieceTimer;
   public static boolean shotAssist;
   public static boolean shotFlag;
   public static boolean showHint;
   public static int sideA;
   public static int sideB = 1;
   public static boolean skipAnim;
   public static boolean tutorialShot;
   public static boolean tutorialTarget;
   public static int supportX;
   public static int supportY;
   /** The point that queueEvent worked out. */
   public static int eventX;
   public static int eventY;
   /** How a game-mode-9 challenge ended (5 or 6), 0 while it runs. */
   public static int finishCode;
   public static int ownerId = -1;

   // the board
   public final Unit[] units = new Unit[11];
   public int side;
   public boolean attacksRight;
   /** 0 for a human board, 1 for the computer. */
   public int controlType;
   public Unit keeper;
   public Unit leader;
   public int score;
   public int points;
   public boolean hasTurn;
   public int tactic;
   public int stance;
   public int spacing;
   public int plan;
   public int mode;
   public int zone;
   public int pitchMode;
   public int sideMode;
   public int sideType;
   public int matchHalf;
   public int lockFlag = -1;
   public int ballHolder = -1;
   public int ballControl;
   public int focusSlot = -1;
   /** The controller slot (Unit.slotUnits) that a unit of this board claims when it is switched to. */
   public int pendingSlot;
   public int pendingOrder;
   public int pendingCount;
   public int pendingId;
   public int cellKey;
   public int hasSupply;
   public boolean hasTarget;
   public int targetKind;
   public int targetX;
   public int targetY;
   public int anchorX;
   public int anchorY;
   public int aimX;
   public int aimY;
   public int lastX;
   public int lastY;
   public int lookahead = 8;
   public int lineType;
   public int pathFlag;
   public int jumpMode;
   public int attackPhase;
   public int tickHold;
   public boolean longPass;
   public boolean shotPending;
   public boolean interceptActive;
   public int interceptState;
   public int interceptDelay;
   public int interceptTime = -1;
   public int interceptX;
   public int interceptY;
   public final int[] orders = new int[11];
   public final int[] links = new int[11];
   public final int[] tackles = new int[11];
   public final int[] playerIds = new int[11];
   public final int[] playerRatings = new int[11];
   public final int[] slotActions = new int[11];
   public final boolean[] lockedSlots = new boolean[11];
   public final boolean[] slotAvailable = new boolean[11];

   /**
    * Every slot starts available, with a player id equal to its slot index.
    */
   public Level(int side, boolean attacksRight, int controlType) {
      this.controlType = controlType;
      setSide(side, attacksRight);
      for (int i = 0; i < 11; i++) {
         this.playerIds[i] = i;
         this.slotAvailable[i] = true;
      }
   }

   /** Builds the two boards, team 0 the human's attacking +x first, and reads the team data. */
   public static void setup(int humanControl) {
      teams[0] = teamOne = new Level(0, true, humanControl);
      // The second board is always computer-controlled, whatever humanControl is.
      teams[1] = teamTwo = new Level(1, false, 1);
      stage = controlledTeam = teamOne;
      otherStage = teamTwo;
      setPieceState = 0;
      playMode = 0;
      finishCode = 0;
      GameState.hudA = null;
      GameState.hudB = null;
      GameState.loadTeams();
   }

   /**
    * pendingSlot follows the side, so board 0 claims controller slot 0 and board 1 claims slot 1.
    */
   public void setSide(int side, boolean attacksRight) {
      this.side = side;
      this.pendingSlot = side;
      this.attacksRight = attacksRight;
   }

   /** Binds the units that Ball.init put on the boards to their own and the other board. */
   public static void bindUnits() {
      for (int t = 0; t < 2; t++) {
         for (int i = 0; i < teams[t].units.length; i++) {
            if (teams[t].units[i] != null) {
               teams[t].units[i].board = teams[t];
               teams[t].units[i].opponentBoard = teams[1 - t];
            }
         }
         // keeper and leader come from slots 0 and 10 even when those slots are null; updateLeader
         // later replaces leader with the nearest outfield unit.
         teams[t].keeper = teams[t].units[0];
         teams[t].leader = teams[t].units[10];
      }
      // the human's pass cursor starts on its forward
      cursorUnit = teamOne.units[10];
   }

   /** The board's leader is its outfield unit nearest the ball. */
   private void updateLeader() {
      // Every distance is refreshed first, the current leader's included, so the comparison below
      // uses this tick's figures; the keeper's distance is stored, but slot 0 is never picked.
      for (int i = 0; i < this.units.length; i++) {
         this.units[i].distance = GameState.approxLength(this.units[i].worldX - Ball.ball.worldX, this.units[i].worldY - Ball.ball.worldY);
      }
      // The search starts from the previous leader, not from null, and needs a strictly smaller
      // distance: with the leader and slot 7 both at 40, the old leader stays.
      for (int i = 1; i < 11; i++) {
         if (this.units[i] != null && (this.leader == null || this.units[i].distance < this.leader.distance)) {
            this.leader = this.units[i];
         }
      }
   }

   // the team's frame: x and y turned round when the team attacks -x

   public int toLocal(int v) {
      // For a board attacking -x, world x -5000 becomes local 5000, deep in its attacking half.
      return this.attacksRight ? v : -v;
   }

   public int facingFor(int dir) {
      // There are eight directions, so adding 4 turns half round and & 7 wraps (+ binds before &):
      // for a board attacking -x, dir 6 becomes 2 and dir 1 becomes 5.
      return this.attacksRight ? dir : dir + 4 & 7;
   }

   /** The band, from -8 at the own goal line to 8 at the other, of a world x. */
   public int zoneOf(int x) {
      // Local x is 8.8, so this divides the whole-unit x by fieldLeft / 8. With fieldLeft 400, x =
      // 400 << 8 gives 102400 / 12800 = 8. Division truncates toward zero, so band 0 spans both
      // sides of the centre line and is twice as wide as the others.
      return toLocal(x) / (GameState.fieldLeft << 5);
   }

   // regions, in world 8.8

   public boolean isInOwnHalf(int x, int y) {
      // The halfway line itself, local x 0, does not count as the own half.
      return toLocal(x) < 0;
   }

   /** The own penalty area. */
   public boolean isInArea(int x, int y) {
      // Unary minus binds before the shift, so the bound is (-fieldEndX) << 8; both tests are
      // strict, so a point on the edge is outside.
      return toLocal(x) < -GameState.fieldEndX << 8 && Math.abs(y) < GameState.goalBottomY << 8;
   }

   /** The own goal area, 55 units deep and 55 past each post. */
   public boolean isNearOwnGoal(int x, int y) {
      // + and - bind tighter than <<, so each sum is formed in whole units and then shifted to
      // 8.8.
      return toLocal(x) < -(GameState.fieldLeft - 55) << 8 && Math.abs(y) < GameState.fieldBottom + 55 << 8;
   }

   /** Shooting range: past the line 100 units short of the other penalty area. */
   public boolean isInRange(int x, int y) {
      // The bound is (fieldEndX - 100) << 8: with fieldEndX 300 the line is local x 51200, 200
      // whole units past the centre.
      return toLocal(x) > GameState.fieldEndX - 100 << 8;
   }

   // plans and orders

   public void setTactic(int tactic) {
      this.tactic = tactic;
   }

   public void setStance(int stance) {
      this.stance = stance;
   }

   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   public void plan(int decision) {
      this.plan = decision;
   }

   public void setStateTo(int slot, int order) {
      this.orders[slot] = order;
   }

   public boolean hasOrder(int slot, int order) {
      return this.orders[slot] == order;
   }

   /**
    * A link of -1 marks a slot with no partner; orders go back to 0, which hasOrder(slot, 0)
    * matches.
    */
   public void clearMarking() {
      for (int i = 0; i < 11; i++) {
         this.orders[i] = 0;
         this.links[i] = -1;
      }
   }

   public void linkSlots(int slot, int other) {
      this.links[slot] = other;
   }

   public void registerTackle(int slot) {
      this.tackles[slot]++;
   }

   public void resetSelection() {
      this.focusSlot = -1;
   }

   public void moveUnitTo(int x, int y, int slot) {
      // Only the unit's target fields are written; nothing moves in this call.
      this.units[slot].targetX = x;
      this.units[slot].targetY = y;
   }

   /** The pass about to go from slot to receiver. */
   public void preparePass(int slot, int receiver) {
      // passX and passY take the receiver's position at this moment and do not follow it
      // afterwards.
      passTarget = this.units[receiver];
      passX = passTarget.worldX;
      passY = passTarget.worldY;
   }

   /** Behind the unit in activeSlot, on slot's side of it. */
   public void computeSupportPoint(int slot, int activeSlot) {
      Unit active = this.units[activeSlot];
      // toLocal(10240) puts the point 40 whole units toward the own goal: active.worldX - 10240
      // for a board attacking +x, active.worldX + 10240 for one attacking -x.
      supportX = active.worldX - toLocal(10240);
      // The offset is 30 units toward slot's side, and a unit level with the active one goes to
      // the -y side; active at y 0 and slot at y 5000 give supportY 7680.
      supportY = active.worldY + (this.units[slot].worldY > active.worldY ? 7680 : -7680);
   }

   /** The first trail point low enough to reach, steps ticks late. */
   public void planIntercept(int delay) {
      int i = Math.max(Ball.trailIndex, 0);
      // The scan stops at the last trail point even if it is still above 20480, so i is always a
      // valid index. Heights 30000, 25000, 18000 from trailIndex 0 give i = 2 and interceptTime 2.
      while (i < Ball.trailZ.length - 1 && Ball.trailZ[i] > 20480) {
         i++;
      }
      this.interceptX = Ball.trailX[i];
      this.interceptY = Ball.trailY[i];
      this.interceptTime = i - Ball.trailIndex;
      this.interceptDelay = delay;
      this.interceptActive = true;
      this.interceptState = 1;
   }

   /** The human's cursor moves to the next unit of this board, round the slots. */
   public void cycleRight(boolean skipKeeper) {
      cycle(1, skipKeeper);
   }

   public void cycleLeft(boolean skipKeeper) {
      cycle(10, skipKeeper);
   }

   /**
    * Step 10 is -1 modulo 11, so cycleLeft walks backwards. If the cursor is not on this board the
    * walk starts from slot 0, so the first pick is slot 1 going right or slot 10 going left.
    */
   private void cycle(int step, boolean skipKeeper) {
      int slot = cursorUnit != null && cursorUnit.board == this ? cursorUnit.slot : 0;
      // There are at most 11 tries; if every slot is null, or only the skipped keeper is left,
      // cursorUnit stays as it was.
      for (int n = 0; n < 11; n++) {
         slot = (slot + step) % 11;
         if (this.units[slot] != null && !(skipKeeper && slot == 0)) {
            cursorUnit = this.units[slot];
            return;
         }
      }
   }

   // scoring

   public void scoreBonus(int n) {
      this.points += n;
   }

   public void scorePenalty(int n) {
      this.points -= n;
   }

   public void switchTurn(boolean on) {
      // on false leaves hasTurn unchanged; on true flips it.
      this.hasTurn = on != this.hasTurn;
   }

   // events

   /**
    * Starts a restart for team at (x, y): 1 kick-off, 3 throw-in, 4 goal kick, 5 corner, 6 offside
    * free kick, 7 foul, 8 substitution, 10 the tutorial's restart. The ball goes to its spot at once,
    * so the goal or the line that called this is left behind, out of anyone's feet, and the
    * team's set piece begins; a kick-off also sets both teams up for it (GameActivity.kickOff).
    */
   public static void fireEvent(int type, int team, int x, int y) {
      setPieceTeam = teams[team];
      if (Unit.ballOwner != null) {
         Unit.ballOwner.deselect();
      }
      Ball.placeBall(x, y);
      // the ball's destination, where a new chase heads, is its spot
      Ball.ball.aimX = x;
      Ball.ball.aimY = y;
      Unit.releaseHoverUnits();
      // Type 10 runs in play mode 1, the kick-off's, while setPieceState keeps 10, so the tutorial
      // restart can still be told apart.
      playMode = type == 10 ? 1 : type;
      setPieceState = type;
      setPieceTimer = 0;
      setPieceTaker = -1;
      setPieceReady = false;
      // The other team is recorded as last to touch, whatever the restart type.
      lastTouchTeam = 1 - team;
      if (type == 1) {
         // kickOff runs after all the set-piece fields have been reset.
         GameActivity.kickOff(team);
      }
   }

   /**
    * Per tick: each board's leader, the ticks since the ball was let go (looseTicks, which
    * chooseAction reads), the computer's chaser going for a loose ball or the human's unit on it
    * in open play, or its unit walking to its own restarts (a won ball ends the chases), the unit
    * that the keys steer, and the running set piece's clock.
    */
   public static void tick() {
      // Leaders are refreshed first because both chase branches and the steering below read them.
      teams[0].updateLeader();
      teams[1].updateLeader();
      Unit.looseTicks++;
      if (Unit.ballOwner != null) {
         Unit.releaseHoverUnits();
      }
      // This runs only in open play, with board 1 computer-controlled and the ball loose or with
      // the human's side; when the computer holds the ball, or at a restart, the else branch is
      // tried instead.
      if (teams[1].controlType == 1 && setPieceState == 0 && (Unit.ballOwner == null || Unit.ballOwner.board == teamOne)) {
         // the computer's chaser: the receiver of its pass, else its unit nearest the ball, loose
         // or at the feet of the human's unit (chased afresh each tick)
         (Unit.passReceiver != null && Unit.passReceiver.board == teams[1] ? Unit.passReceiver : teams[1].leader).startChase();
      } else if (Unit.ballOwner == null && setPieceTeam.controlType == 1 && (setPieceTeam.leader.state == 0
            || setPieceTeam.leader.targetX != Ball.ball.worldX || setPieceTeam.leader.targetY != Ball.ball.worldY)) {
         // the computer's unit nearest its restart's spot goes to take it, unless it is on its way:
         // whatever it was doing, a walk to a point that it cannot reach too
         setPieceTeam.leader.moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
      }
      // the keys steer the human board's unit on the ball, else its unit nearest the ball, in
      // open play and at its own restarts
      Unit steered = Unit.ballOwner != null && Unit.ballOwner.board == teamOne ? Unit.ballOwner : teamOne.leader;
      // switchTo runs only when the steered unit differs from Unit.leader, so the same unit is not
      // switched to again every tick; a board 0 with controlType 1 is never steered.
      if ((setPieceState == 0 || setPieceTeam == teamOne) && teamOne.controlType == 0 && steered != Unit.leader) {
         currentUnit = steered;
         steered.switchTo();
      }
      // the human's pass cursor is on the free team-mate nearest its unit on the ball, and the
      // cursor point, where a pass to the cursor goes, is that unit's
      if (Unit.ballOwner != null && Unit.ballOwner.board == teamOne && Unit.ballOwner.selectNearestToBall()) {
         cursorUnit = teamOne.units[Unit.targetUnitIndex];
      }
      // cursorUnit is read without a check, so bindUnits must have run before the first tick.
      cursorX = cursorUnit.worldX;
      cursorY = cursorUnit.worldY;
      if (setPieceState != 0) {
         setPieceTimer++;
      }
   }

   /** Sets eventX and eventY to the point type percent of the way from (x1, y1) to (x2, y2). */
   public static void queueEvent(int type, int x1, int y1, int x2, int y2) {
      // The product is taken as a long, so 8.8 coordinates times up to 100 cannot overflow. Type
      // 25 from x1 0 to x2 4000 gives 1000, and the division truncates toward zero.
      eventX = x1 + (int) ((long) (x2 - x1) * type / 100);
      eventY = y1 + (int) ((long) (y2 - y1) * type / 100);
   }

   /** Ends a game-mode-9 challenge: 5 when a player owned the ball, 6 when none did. */
   public static void finishWith(int code) {
      // In this class only setup clears finishCode again.
      finishCode = code;
      playMode = -1;
   }

   /** A set piece runs. */
   public static boolean isBusy() {
      return setPieceState != 0;
   }

   /**
    * Offside (event 6, stat 5): in open play, with the ball last played by a team-mate, the unit
    * stands in the other half, nearer the other goal line than all but one of the other board's
    * units.
    */
   public static boolean isOffside(Unit unit) {
      // Both positions are in the unit's own frame, where larger x is nearer the goal it attacks.
      int x = unit.board.toLocal(unit.worldX);
      int level = 0;
      for (int i = 0; i < unit.opponentBoard.units.length; i++) {
         // An opponent exactly level counts toward level: local x 3000, with the keeper at 6000
         // and one defender at 3000, gives level 2, which is not offside.
         if (unit.board.toLocal(unit.opponentBoard.units[i].worldX) >= x) level++;
      }
      // x > 0 leaves the own half and the halfway line itself out.
      return setPieceState == 0 && Unit.lastOwner != null && Unit.lastOwner != unit && Unit.lastOwner.board == unit.board
            && x > 0 && level < 2;
   }

   /** The cursor's pick: the unit under the cursor. */
   public static boolean pickUnit(Unit unit) {
      return unit == cursorUnit;
   }

   /** The distance in whole units from (x, y) to the nearer goal's centre. */
   public static int distanceTo(int x, int y) {
      // x picks the goal: x < 0 measures to -fieldLeft, anything else (x = 0 included) to
      // +fieldLeft. x = -2560 (-10 units) with fieldLeft 400 gives dx -390.
      return GameState.vectorLength((x < 0 ? -GameState.fieldLeft : GameState.fieldLeft) - (x >> 8), y >> 8);
   }

   /** The index in Ball.actors of the actor with this ident, -1 for none. */
   public static int findActorIndex(int ident) {
      // Only the first actorCount entries are searched, and the first match wins if an ident
      // repeats.
      for (int i = 0; i < Ball.actorCount; i++) {
         if (Ball.actors[i] != null && Ball.actors[i].ident == ident) {
            return i;
         }
      }
      return -1;
   }
}
