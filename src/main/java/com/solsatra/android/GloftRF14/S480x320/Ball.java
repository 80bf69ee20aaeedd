/*
 * Runs the single ball's physics, its predicted flight path and its goal, net and wall collisions,
 * and also sets up, steps and draws every other match actor, with kind choosing the behaviour.
 * Static fields hold the actor registry, the one ball and the shared flight state (ballMode,
 * dirX/dirY, drag values, the released and trailDirty flags). Instance fields hold each actor's
 * position, velocity and sprite. Each tick, tickState dispatches on kind; for the ball it runs
 * updateMovement, which moves the ball along the trail or by velocity and judges goals and outs,
 * then moveStep, which sets the next step's velocity, resolves collisions and refreshes the aim.
 * launchBall and setVelocityKick set a new flight, and simulateFlight refills the 200-step trail
 * and restarts trailIndex at 0. render dispatches on kind to renderSimple or renderUnit, and
 * renderFor draws a marker tied to a unit.
 */
package com.solsatra.android.GloftRF14.S480x320;

import app.micro.ui.Graphics;

/**
 * One instance per actor on screen; kind picks init, tickState and render behaviour, and kinds 100
 * to 102 are cast to Unit, so those actors must be created as Unit instances.
 */
public class Ball {
   /**
    * In this class bottom, top, left, right and cornerA are only read, by the debug box that
    * renderUnit draws for kind 101.
    */
   public static int bottom;
   /**
    * Next free slot in actors; spawnEffect and the kind 210 splash append at actorCount++ with no
    * capacity test, so callers must keep it below 618. clearActors does not reset it; initActors
    * does.
    */
   public static int actorCount;
   public static Ball[] actors;
   /**
    * The one ball actor; the static physics methods (launchBall, placeBall, moveBallTo,
    * setVelocityKick) always act on this reference, not on the actor they are called from.
    */
   public static Ball ball;
   /**
    * init gives kind 83 actors these slots in the order pieceA, pieceB, pieceC, pieceD; pieceE is
    * never assigned in this class.
    */
   public static Ball pieceA;
   public static Ball pieceB;
   private static Ball pieceC;
   public static Ball pieceD;
   public static Ball pieceE;
   /**
    * Screen position of the ball's ground shadow, camera already subtracted, refreshed by
    * renderUnit each time the ball is drawn.
    */
   private static int ballScreenX;
   private static int ballScreenY;
   /**
    * While set, renderUnit draws no shadow under the ball.
    */
   public static boolean isSelected;
   public static int spareCount;
   /**
    * Signed counter: positive values count consecutive ticks with the ball inside a goal volume,
    * negative values count consecutive ticks outside it while beyond the ±135168 by ±86272 box.
    * Moving from one sign to the other resets the count to zero first.
    */
   private static int outOfFieldTicks;
   /**
    * Index of the next trail entry for the ball; updateMovement stops it at 189 so moveStep's
    * look-ahead of trailIndex + 9 stays inside the 200 entries, and simulateFlight sets it back to
    * 0.
    */
   public static int trailIndex;
   /**
    * Counts ticks of a released mode 0 ball; moveStep checks the aim every 10 ticks and then sets
    * it back to 0.
    */
   private static int trailCounter;
   /**
    * Set while a keeper has caught the ball (grab); a release or onLoseBall clears it.
    */
   public static boolean holdBall;
   /**
    * While set, renderUnit draws neither the ball nor its shadow.
    */
   public static boolean blocked;
   /**
    * Set when a unit starts moving with the ball bound to it (Unit.enterMoving, action 48) and
    * cleared when it takes or drops the ball; no other unit binds it meanwhile.
    */
   public static boolean ballLocked;
   // Set by setHolder and cleared by Unit.onLoseBall.
   public static boolean ownerHolding;
   // Whether the ball is off the ground this tick; updateMovement keeps it.
   public static boolean ballAirborne;
   /**
    * Ticks since the last launch; launchBall restarts it and updateMovement counts it.
    */
   public static int stateTicks;
   // Intercept times are counted in ticks, so one step is 1.
   public static int timeStep = 1;
   // Flags that only the units set or test.
   public static boolean followBall;
   public static boolean ballReady;
   public static boolean useCursor;
   public static boolean autoSwitch;
   public static boolean eventFlag;
   public static boolean exitRequested;
   public static boolean redraw;
   /** The HUD prompt line that the units put prompts on. */
   public static GameState.Prompt uiHandler = new GameState.Prompt();
   /**
    * Asks moveStep to recompute aimX/aimY on its next tick; simulateFlight saves and restores it
    * around its dry run.
    */
   private static boolean trailDirty;
   /**
    * Horizontal direction of the ball's flight as a unit vector scaled by 256 (for example 181,
    * 181 for a diagonal); computeAccel applies drag along it and stepPhysics applies the bounce
    * push along it.
    */
   private static int dirX;
   private static int dirY;
   /**
    * Drag per tick on the ground (dampenLow) and in the air (dampenHigh); launchBall and
    * setVelocityKick set both for the current mode.
    */
   private static int dampenLow;
   private static int dampenHigh;
   /**
    * The first two kind 48 actors from init, placed at x -12288 and +12288.
    */
   public static Ball goalLeft;
   public static Ball goalRight;
   /**
    * The first kind 102 actor created; the later ones become keepers.
    */
   public static Ball startUnit;
   /**
    * The kind 100 actor whose params[4] is 22; init parks it at 384000, 384000, outside the
    * ±135168 by ±86272 box.
    */
   public static Unit focusUnit;
   public static int shotPower;
   public static Ball[] reserveBalls;
   public static Ball sideBallA;
   public static Ball sideBallB;
   public static int phase;
   /**
    * Value of GLLib.currentTime until which kickFrom keeps steering the ball with moveBallTo
    * instead of handing it the unit's velocity.
    */
   public static long kickDeadline;
   /**
    * Set by launchBall when a mode 0 kick distance had to be clamped. computeAccel and stepPhysics
    * then take 60% of the drag or gravity once |x| is beyond |aimX| (shot modes only), and
    * simulateFlight clears it once the ball slows to 1024.
    */
   private static boolean extraDamping;
   public static int cornerA;
   /**
    * Latches the first tick the ball is inside a goal volume; until then moveStep puts the back
    * net at fieldRightEdge instead of fieldRight.
    */
   public static boolean fenceReached;
   /**
    * Which part of the goal the ball touched this tick: -1 none, 0 upper net area or top post, 1
    * lower third of the back net, 2 middle of the back net, 3 crossbar, roof, bottom post or lower
    * side net. It picks the net animation.
    */
   private static int netContact;
   /**
    * True while the ball moved this tick, in which case moveStep has filled pathBuf.
    */
   public static boolean pathMoving;
   public static int left;
   public static int right;
   public static int top;
   /**
    * Index in keepers of the second keeper; init fills keepers[0] first and keepers[keeperIndex]
    * after.
    */
   public static byte keeperIndex = 1;
   public static Unit[] keepers = new Unit[2];
   private static boolean specialMarker;
   private static boolean pickMarker;
   /**
    * Length of the snapshot trail that drawTrail draws; 0 means it draws up to trailIndex - 1
    * instead.
    */
   public static int savedTrailCount;
   public static int lobDrag;
   public static int passDrag;
   /**
    * Current flight mode of the ball. 6 is at rest (placeBall) and 7 is steered by velocity
    * (moveBallTo, kickFrom); these two integrate velocity, while every other mode replays the
    * trail. launchBall sets 0, 1, 2, 4, 5, 9 or 10, and setVelocityKick sets 3.
    */
   public static int ballMode;
   /**
    * Once set, clampMin enforces a minimum drag step for every mode; it is set when the ball
    * passes its aim, on a bounce that pushes, and at once by modes 2, 4, 5, 9 and by
    * setVelocityKick.
    */
   protected static boolean released;
   /**
    * Predicted ball positions one tick apart, written by simulateFlight and read by updateMovement
    * at trailIndex.
    */
   public static int[] trailX;
   public static int[] trailY;
   public static int[] trailZ;
   /**
    * Copies of the trail kept for drawing in game modes 10 and 14; net contact zeroes entries from
    * trailIndex on.
    */
   public static int[] snapX;
   public static int[] snapY;
   public static int[] snapZ;
   public static int[] guideX;
   public static int[] guideY;
   public static int[] guideZ;
   /**
    * Per-step released and trailDirty values recorded by simulateFlight; moveStep ORs them back
    * into the live flags as the ball reaches each step.
    */
   public static boolean[] trailDirtyFlags;
   private static boolean[] trailReleasedFlags;
   /**
    * Percent of each step's movement that simulateFlight takes back in the first five steps when
    * there is no last owner; only step 0 (40%) is non-zero.
    */
   private static int[] dampenTable;
   /**
    * pathBuf holds pathCount points of pathStride ints (x, y, z) that moveStep interpolates
    * between the previous and current ball position.
    */
   public static int pathCount;
   public static int pathStride;
   public static int[] pathBuf;
   /**
    * Ring of the last four projected ground points of a moving ball under handicap 1, three ints
    * each; recentHead is the next slot, wrapping modulo 4.
    */
   private static int[] recentPoints;
   private static int recentHead;
   private static int kickGravity;
   public static int kickGroundDrag;
   private static int kickAirDrag;
   public static final int sizeUnit;
   private static int passGroundDrag;
   private static int dragB;
   public static int dragC;
   private static int lobGroundDrag;
   private static int lobDragStep;
   /**
    * The shot tables have four entries, so powerLevel must stay in 0 to 3 when a mode 2 shot is
    * launched; mode 9 always uses entry 0.
    */
   private static int[] shotGravity;
   private static int shotGroundDrag;
   private static int[] shotAirDrag;
   /**
    * Shot speed caps in whole units; launchBall shifts them left by 8, so level 0 caps speed at
    * 5888.
    */
   private static int[] maxSpeedTable;
   private static int reboundGravity;
   private static int reboundGroundDrag;
   private static int reboundAirDrag;
   private static int relaunchGravity;
   private static int relaunchGroundDrag;
   private static int relaunchAirDrag;
   public static boolean pendingSpin;
   /**
    * Set by launchBall for modes 1 and 10 when any of the 200 predicted steps reaches x at or past
    * +135168 (entry 1) or -135168 (entry 0); both can be true.
    */
   private static boolean[] wallHit;
   /**
    * Distance from the ball to the last launch target, at least 1.
    */
   public static int lastPower;
   /**
    * Index into the shot tables and an add-on to mode 0/5 gravity and drag; launchBall resets it
    * to 0 only for modes 0 and 5.
    */
   public static int powerLevel;
   /**
    * aimFromUnit multiplies both by 16 to get the rebound power range for slot 0, 32 to 80 with
    * the defaults, against 256 as full speed.
    */
   public static int angleMin;
   public static int angleMax;
   public static final int[] spriteOf;
   /**
    * Screen y of the top of the kind 37 sprite; during a transition renderUnit skips units whose
    * whole sprite lies above it.
    */
   public static int fenceY;
   private static int targetFocus;
   /**
    * Set by a kind 200 target when the ball crosses its plane and misses, in auto mode or on
    * screen state 302.
    */
   public static boolean ballFlag;
   /**
    * Percent playback speed for animations 320-324, 325-329 and 330-339 in advanceAnim.
    */
   public static int[] shotFactors;
   int kind;
   /**
    * Taken from params[0] by init for most kinds.
    */
   int ident;
   /**
    * Other end of a kind 200 target's path in z; updateMovement swaps it with aimZ at each turn,
    * as homeY is swapped with aimY.
    */
   private int homeZ;
   /**
    * Per-tick velocity in world units, which carry 8 fraction bits: the code shifts field sizes
    * left by 8 to compare and shifts positions right by 8 to print them.
    */
   int velX;
   int velY;
   int velZ;
   /**
    * Per-tick speed loss along dirX/dirY, set by computeAccel and taken off by applyDrag.
    */
   int accelX;
   int accelY;
   /**
    * Subtracted from velZ each tick the ball is off the ground.
    */
   private int gravity;
   /**
    * Launch target, later the landing or look-ahead point that moveStep refreshes; for kind 200,
    * the far end of its path, with aimY -1 meaning it does not move.
    */
   public int aimX;
   public int aimY;
   public int aimZ;
   AnimSprite sprite;
   /**
    * Bit 0 drives the horizontal flip; addFlag and clearFlag keep the sprite transform and flipX
    * in step with it.
    */
   private int flagBits;
   public int worldX;
   public int worldY;
   public int worldZ;
   public int prevX;
   public int prevY;
   private int prevZ;
   /**
    * Starts as kind and is overwritten by many kinds; for kind 200 it is the target's frame, below
    * 6 for zoned targets on the goal plane and 6 or more for ground targets.
    */
   public int frameIndex;
   /**
    * Sprite bank index passed to GameState.recordDraw with every draw.
    */
   public int frameSet;
   protected int animId;
   protected boolean finished;
   /**
    * For kinds 100 to 102, tickState copies the sprite's current frame here each tick.
    */
   protected int animTicks;
   public int frameNo;
   protected boolean flipX;
   protected boolean flipY;
   /**
    * Projected screen position without the camera offset; draws subtract
    * GameState.cameraX/cameraY.
    */
   protected int screenX;
   protected int screenY;
   public boolean onScreen;
   public int subType;
   /**
    * Kind 102 actors start in standby, and updateMovement moves a kind 102 only while it is set.
    */
   public boolean standby = false;
   public int layer = 3;
   protected boolean active = true;
   protected int animPhase = 0;
   private boolean useSprite = false;
   public boolean fromSpawn = false;
   public int spawnTag = -1;
   public int spawnArg = -1;
   public boolean spawnFlag = false;
   /**
    * Time spent showing this actor's badge, grown by GLLib.frameTime each draw; for kind 200, 1
    * marks a fresh hit and values above 500 end it.
    */
   public int celebrateTicks = 0;
   /**
    * Points a kind 200 target awarded on its last hit, shown by its badge and already added to
    * GameState.totalScore.
    */
   private int celebrateFrame = 0;
   public boolean celebrating = false;
   /**
    * Ticks left that a kind 90 actor keeps its active animation after the trigger ends; tickState
    * sets 40 on each trigger.
    */
   private int attackTicks = 0;
   /**
    * Other end of a kind 200 target's path in y, swapped with aimY at each turn.
    */
   int homeY = 0;
   // Where init placed the actor.
   public int anchorX;
   public int anchorY;

   /**
    * Must run before any append to actors, since it also sets actorCount back to 0; both arrays
    * hold 618 slots.
    */
   public static void initActors() {
      actors = new Ball[618];
      reserveBalls = new Ball[618];
      actorCount = 0;
   }

   /**
    * Drops the registry and the static actor references; actorCount, goalLeft, goalRight and the
    * flight state are left as they are.
    */
   public static void clearActors() {
      actors = null;
      ball = null;
      pieceA = null;
      pieceB = null;
      pieceC = null;
      pieceD = null;
      pieceE = null;
      startUnit = null;
      focusUnit = null;
      reserveBalls = null;
      keepers[0] = null;
      keepers[1] = null;
      sideBallA = null;
      sideBallB = null;
   }

   public static void resetPhase() {
      phase = 1;
   }

   /**
    * Draws the actors that need no movement: applies per-kind sprite changes first, then draws and
    * records the sprite, debug overlays and any badge. Kinds without a sprite skip the draw but
    * still reach the badge code.
    */
   private void renderSimple() {
      // When a kind 34 sprite ends, both registered net actors restart on the handicap's block of
      // four sequences: sideBallA at offset 1 and sideBallB at offset 0, the same side offsets
      // moveStep uses. Example: handicap 2 gives 9 and 8.
      if (this.kind == 34 && this.sprite.isFinished()) {
         sideBallA.playAnim((GameState.handicap << 2) + 1, true);
         sideBallB.playAnim((GameState.handicap << 2) + 0, true);
      }

      if (this.kind == 83) {
         // Transform value 2 flips horizontally and 1 vertically, matching flipX and flipY.
         int transform = 0;
         transform |= this.flipX ? 2 : 0;
         transform |= this.flipY ? 1 : 0;
         this.sprite.setTransform(transform);
      }

      if (this.kind == 110) {
         // A kind 110 actor is drawn only when its spawnTag equals the level's event slot (bank
         // 15, animId) or the one after (bank 17, animId - 11); otherwise it returns before
         // drawing anything, badges included.
         if (this.spawnTag != Level.eventBase + Level.eventOffset) {
            if (this.spawnTag != Level.eventBase + Level.eventOffset + 1) {
               return;
            }

            this.sprite.setAnimation(GameState.sprites[17]);
            this.sprite.setSequence(this.animId - 11, -1);
         } else {
            this.sprite.setAnimation(GameState.sprites[15]);
            this.sprite.setSequence(this.animId, -1);
         }
      }

      if (this.sprite != null) {
         this.sprite.setPosition(this.screenX - GameState.cameraX, this.screenY - GameState.cameraY);
         this.sprite.draw();
         // Kind 104 and pieceA, pieceB and pieceD are drawn but not recorded through recordDraw;
         // pieceC is recorded.
         if (this.kind != 104 && this != pieceD && this != pieceA && this != pieceB) {
            GameState.recordDraw(
               this.frameSet,
               this.screenX - GameState.cameraX,
               this.screenY - GameState.cameraY,
               this.flipX,
               this.flipY,
               this.sprite.getSequence(),
               this.sprite.getFrame(),
               this.sprite.getPaletteOverride()
            );
         }

         if (GameState.debugDraw && GameState.gameMode == 9) {
            // Debug frame around the actor at GameState.focusIndex, the same box that
            // updateMovement tests the ball against.
            Ball focus = actors[GameState.focusIndex];
            if (focus == this) {
               GLLib.drawRect(
                  focus.screenX - GameState.cameraX - 15, focus.screenY - GameState.cameraY - 15, 70, 70
               );
            }
         }
      }

      if (GameState.debugView && this.kind == 34) {
         GLLib.setColor(16711680);
         GLLib.fillRect(GameState.probe1X - GameState.cameraX, GameState.probe1Y - GameState.cameraY, 5, 5);
         GLLib.fillRect(GameState.probe2X - GameState.cameraX, GameState.probe2Y - GameState.cameraY, 5, 5);
         GLLib.fillRect(GameState.probe3X - GameState.cameraX, GameState.probe3Y - GameState.cameraY, 5, 5);
         GLLib.fillRect(GameState.probe4X - GameState.cameraX, GameState.probe4Y - GameState.cameraY, 5, 5);
         GLLib.setColor(255);
         // projectPoint returns its result through the shared GameState.projX/projY, so each
         // corner must be read out before the next call overwrites it.
         GameState.projectPoint(GameState.fieldLeft << 8, GameState.fieldTop << 8, GameState.fieldZ << 8);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         int aX = GameState.projX - GameState.cameraX;
         int aY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(GameState.fieldLeft << 8, GameState.fieldTop << 8, 0);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         int bX = GameState.projX - GameState.cameraX;
         int bY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(GameState.fieldLeft << 8, GameState.fieldBottom << 8, 0);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         int cX = GameState.projX - GameState.cameraX;
         int cY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(GameState.fieldLeft << 8, GameState.fieldBottom << 8, GameState.fieldZ << 8);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         int fX = GameState.projX - GameState.cameraX;
         int fY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(GameState.fieldRight << 8, GameState.fieldBottom << 8, 0);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         int dX = GameState.projX - GameState.cameraX;
         int dY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(GameState.fieldRightEdge << 8, GameState.fieldBottom << 8, GameState.fieldZ << 8);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         int eX = GameState.projX - GameState.cameraX;
         int eY = GameState.projY - GameState.cameraY;
         GLLib.drawLine(aX, aY, bX, bY);
         GLLib.drawLine(bX, bY, cX, cY);
         GLLib.drawLine(aX, aY, fX, fY);
         GLLib.drawLine(cX, cY, fX, fY);
         GLLib.drawLine(cX, cY, dX, dY);
         GLLib.drawLine(dX, dY, eX, eY);
         GLLib.drawLine(fX, fY, eX, eY);
         int postX;
         // Posts are drawn on the goal line of the half the ball is in: +fieldLeft for positive x,
         // -fieldLeft otherwise.
         if (ball.worldX > 0) {
            postX = GameState.fieldLeft << 8;
         } else {
            postX = -GameState.fieldLeft << 8;
         }

         GameState.projectPoint(postX, 0, 0);
         int postAX = GameState.projX - GameState.cameraX;
         int postAY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(postX, GameState.fieldTop << 8, 0);
         int postBX = GameState.projX - GameState.cameraX;
         int postBY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(postX, GameState.fieldBottom << 8, 0);
         int postCX = GameState.projX - GameState.cameraX;
         int postCY = GameState.projY - GameState.cameraY;
         GameState.projectPoint(ball.worldX, ball.worldY, ball.worldZ);
         GLLib.drawLine(postAX, postAY, GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY);
         GLLib.drawLine(postBX, postBY, GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY);
         GLLib.drawLine(postCX, postCY, GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY);
         GLLib.setColor(16711680);
         GLLib.drawOval(postAX - 56, postAY - 56, 112, 112);
         GLLib.drawOval(postAX - 14, postAY - 14, 28, 28);
         GLLib.drawLine(aX - 8, 0, aX - 8, 480);
         GLLib.drawLine(aX - 768, 0, aX - 768, 480);
         GLLib.fillRect(postAX - (GameState.fieldLeft - (ball.worldX >> 8)),
            postAY - (-ball.worldY >> 8),
            5,
            5
         );
         GLLib.setColor(255);
         GameState.projectPoint(-GameState.fieldLeft << 8, GameState.fieldTop << 8, GameState.fieldZ << 8);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         GameState.projectPoint(-GameState.fieldLeft << 8, GameState.fieldTop << 8, 0);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         GameState.projectPoint(-GameState.fieldLeft << 8, GameState.fieldBottom << 8, 0);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
         GameState.projectPoint(-GameState.fieldLeft << 8, GameState.fieldBottom << 8, GameState.fieldZ << 8);
         GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
      }

      // Kinds 109 and 112 with animId 1 to 8, and kind 113 with 82 to 85, keep growing
      // celebrateTicks with no end here; only the animId 10 case stops, after 1000, and clears
      // celebrating.
      if (this.celebrating && (this.kind == 109 || this.kind == 112) && this.animId > 0 && this.animId <= 8) {
         GameState.drawBadge(
            this.kind == 109 ? GameState.tuning[1][1] : GameState.tuning[3][1],
            this.screenX - GameState.cameraX,
            this.screenY - GameState.cameraY,
            this.celebrateTicks
         );
         this.celebrateTicks += GLLib.frameTime;
      } else if (this.celebrating && (this.kind == 109 || this.kind == 112) && this.animId == 10) {
         GameState.drawBadge(
            this.kind == 109 ? GameState.tuning[0][1] : GameState.tuning[2][1],
            this.screenX - GameState.cameraX,
            this.screenY - GameState.cameraY,
            this.celebrateTicks
         );
         this.celebrateTicks += GLLib.frameTime;
         if (this.celebrateTicks > 1000) {
            this.celebrateTicks = 0;
            this.celebrating = false;
         }
      } else if (this.celebrating && this.kind == 113 && this.animId >= 82 && this.animId <= 85) {
         GameState.drawBadge(
            GameState.tuning[4][1],
            this.screenX - GameState.cameraX,
            this.screenY - GameState.cameraY,
            this.celebrateTicks
         );
         this.celebrateTicks += GLLib.frameTime;
      }

      // Game mode 9 badge over the net while teamOne has scored; x is two thirds of the width when
      // teamOne attacks right, else a sixth (320 or 80 at 480 wide).
      if (GameState.gameMode == 9 && this.kind == 34 && Level.teamOne.score > 0) {
         GameState.drawBadge(
            GameState.tuning[6][0],
            Level.teamOne.attacksRight ? (GLLib.getScreenWidth() << 1) / 3 : GLLib.getScreenWidth() / 6,
            GLLib.getScreenHeight() / 2,
            this.celebrateTicks
         );
         this.celebrateTicks += GLLib.frameTime;
      }

      // In game mode 12 every actor other than a kind 34 with the special on has its
      // celebrateTicks reset each draw, so the special badge restarts its timing from 0 each time
      // it turns on.
      if (GameState.gameMode == 12) {
         if (this.kind == 34 && GameState.specialOn) {
            GameState.drawBadge(
               GameState.specialSprite,
               Level.teamOne.attacksRight ? (GLLib.getScreenWidth() << 1) / 3 : GLLib.getScreenWidth() / 6,
               GLLib.getScreenHeight() / 2,
               this.celebrateTicks
            );
            this.celebrateTicks += GLLib.frameTime;
         } else {
            this.celebrateTicks = 0;
         }
      }
   }

   /**
    * Draws units, the ball and kind 200 targets at their projected world position. For units it
    * sets palettes, visibility and debug aids; for the ball it also draws the shadow and chooses
    * between a still frame and the animated sprite. Most paths end with recordDraw.
    */
   private void renderUnit() {
      if (!GameState.transitionActive) {
         this.updateScreen();
      }

      int x = this.screenX - GameState.cameraX;
      int y = this.screenY - GameState.cameraY;
      // Zoned kind 200 targets shift 8 pixels right on the positive side and 4 left on the
      // negative side.
      if (this.kind == 200 && this.frameIndex < 6) {
         if (this.worldX > 0) {
            x += 8;
         } else {
            x -= 4;
         }
      }

      if (this.kind == 100 || this.kind == 101 || this.kind == 102) {
         Unit unit = (Unit)this;
         // With a slot selected in match mode 12, the focus unit's palette comes from slotTable
         // rows of 6 per side, where slot 2 uses side 0's row. Entry 5 being 0 picks palette
         // selectedSlot + 22; otherwise entry 2 is offset by selectedSlot * 30 + 25.
         if (unit == focusUnit && Level.matchMode == 12 && Level.selectedSlot != -1) {
            int side;
            if (Level.selectedSlot == 2) {
               side = 0;
            } else {
               side = Level.selectedSlot;
            }

            if (GameState.slotTable[side * 6 + 5 - GameState.slotOffsets[side]] == 0) {
               int frame = Level.selectedSlot + 2 + 20;
               unit.sprite.setPaletteOverride(frame);
            } else {
               int frame = GameState.slotTable[side * 6 + 2 - GameState.slotOffsets[side]] + (Level.selectedSlot * 30 + 6) - 1 + 20;
               unit.sprite.setPaletteOverride(frame);
            }
         }

         // A unit that has taken damage is not drawn at all, and its draw is not recorded.
         if (unit.damageTaken != 0) {
            return;
         }

         // Team units other than the focus unit take palette (slot - 1) + side * 30 + 26, with
         // slot 0 treated like slot 1. Example: side 1, slot 3 gives 58.
         if (this.kind == 100 && this != focusUnit && !GameState.noTeamRotate) {
            int side = unit.board.side;
            int slot = unit.slot;
            int frame = (slot != 0 ? slot - 1 : slot) + (side * 30 + 6) + 20;
            unit.sprite.setPaletteOverride(frame);
         }

         // Visible when the feet are within 55 pixels sideways of the 480 by 320 view and the
         // 110-pixel-tall sprite overlaps it vertically. onScreenTicks counts consecutive visible
         // draws and drops to 0 on the first draw off screen.
         this.onScreen = this.screenX + 55 >= GameState.cameraX
            && this.screenX - 55 <= GameState.cameraX + 480
            && this.screenY >= GameState.cameraY
            && this.screenY - 110 <= GameState.cameraY + 320;
         unit.wasOnScreen = this.onScreen;
         unit.onScreenTicks++;
         if (!unit.wasOnScreen) {
            unit.onScreenTicks = 0;
         }

         // hidden behind the fence while the transition plays
         if (GameState.transitionActive
            && this.screenY - 110 < fenceY
            && this.sprite.getFrameId() >= 0
            && this.screenY - this.sprite.getAnimation().getFrameHeight(this.sprite.getFrameId()) < fenceY) {
            return;
         }

         if (this.kind == 102
            && (
               this.sprite.getSequence() >= 5 && this.sprite.getSequence() <= 8
                  || this.sprite.getSequence() >= 2 && this.sprite.getSequence() <= 3
            )) {
            SpriteRenderer anim = this.sprite.getAnimation();
            int frameId = this.sprite.getFrameId();
            anim.getFrameInts(frameId);
         }

         // Game mode 9 markers are drawn only for the nearest unit of kind 100 under rule set 4,
         // when shown.
         if (GameState.gameMode == 9 && !GameState.markerHidden && GameState.markersOn && Level.ruleSet == 4 && this.kind == 100 && unit == Level.nearestUnit) {
            if (GameState.marker1 != null) {
               GameState.marker1.draw();
            }

            if (GameState.marker2 != null) {
               GameState.marker2.draw();
            }
         }
      }

      if (this == ball) {
         if (GameState.gameMode == 10) {
            // In game mode 10 the trail dots go under the ball.
            drawTrail(GLLib.graphics);
         }

         if (GameState.transitionActive) {
            return;
         }

         // The ball marker shows only while a keeper holds the ball.
         if (holdBall) {
            GameState.ballMarker.setVisible(true);
         } else {
            GameState.ballMarker.setVisible(false);
         }

         if (GameState.debugView) {
            drawDebugPaths();
         }

         // The ball and its shadow are skipped while a holder's frame box exists, while blocked,
         // or during a shot whose shooter has a smaller y than the ball; this return also skips
         // the final recordDraw.
         if (holdBall && Unit.ballOwner.sprite.getFrameBox() != null
            || blocked
            || Unit.isShooting() && Unit.shooter.worldY < this.worldY) {
            return;
         }

         // shadow on the ground
         GameState.projectPoint(this.worldX, this.worldY, 0);
         // Kept in statics so the shadow position is available after this draw.
         ballScreenX = GameState.projX - GameState.cameraX;
         ballScreenY = GameState.projY - GameState.cameraY;
         if (!isSelected) {
            GameState.sprites[9].paintAnimFrame(GLLib.graphics, 19, 0, ballScreenX, ballScreenY, 0);
            GameState.recordDraw(9, ballScreenX, ballScreenY, false, false, 19, 0, 0);
         }

         // A ball moving at most 256 per tick, summed over the three axes, is drawn as frame 0 of
         // bank 9 with the default palette and records itself, returning before the animated
         // sprite draw.
         if (GLLib.abs(this.velX) + GLLib.abs(this.velY) + GLLib.abs(this.velZ) <= 256) {
            GameState.sprites[9].setPalette(GameState.defaultPalette);
            GameState.sprites[9].paintFrame(GLLib.graphics, 0, x, y, 0);
            GameState.recordDraw(this.frameSet, x, y, this.flipX, this.flipY, 0, 0, GameState.defaultPalette);
            if (GameState.debugDraw && GameState.gameMode == 9) {
               GLLib.drawRect(this.screenX - GameState.cameraX - 15, this.screenY - GameState.cameraY - 15, 30, 30);
            }

            return;
         }

         this.sprite.setPaletteOverride(GameState.defaultPalette);
         if (GameState.debugDraw && GameState.gameMode == 9) {
            GLLib.drawRect(this.screenX - GameState.cameraX - 15, this.screenY - GameState.cameraY - 15, 30, 30);
         }
      }

      // Every remaining path draws the actor's own sprite at the camera-relative spot.
      this.sprite.setPosition(x, y);
      this.sprite.draw();
      if (this.kind == 200
         && (GameState.gameMode == 10 || GameState.gameMode == 15)
         && this.celebrateTicks > 0
         && this.celebrateTicks < 500) {
         // A kind 200 badge's time only advances while GameState.badgeCount is not positive, and a
         // freshly hit target (celebrateTicks still 1) is not drawn while it is positive. Each
         // badge still under 333 adds to the count. At 480 by 320 the badge sits at x 320 or 160,
         // y 80.
         if (GameState.badgeCount <= 0) {
            this.celebrateTicks += GLLib.frameTime;
         }

         if (this.celebrateTicks != 1 || GameState.badgeCount <= 0) {
            GameState.drawBadge(
               this.celebrateFrame,
               Level.teamOne.attacksRight ? (GLLib.getScreenWidth() << 1) / 3 : GLLib.getScreenWidth() / 3,
               GLLib.getScreenHeight() >> 2,
               this.celebrateTicks
            );
         }

         if (this.celebrateTicks < 333) {
            GameState.badgeCount++;
         }
      }

      if (GameState.debugView) {
         if (this.kind == 101) {
            Unit unit = (Unit)this;
            // Debug labels for kind 101 show facing, action, animation, whole-unit position and
            // distance to the ball; on the positive side they also show the projected position and
            // a line to the unit's target.
            int distance = GameState.vectorLength(ball.worldX - unit.worldX, ball.worldY - unit.worldY);
            GameState.sprites[70].drawLabel(
               GLLib.graphics,
               new StringBuffer("dir:").append(unit.faceDir).append(" ").append(unit.animAction).append("/").append(this.animId)
                  .append(" ").append(unit.worldX >> 8).append(",").append(unit.worldY >> 8).append(" DTB:").append(distance >> 8)
                  .toString(),
               x,
               y - 53,
               33
            );
            GameState.sprites[70].drawLabel(
               GLLib.graphics, new StringBuffer("Ball Speed:").append(Unit.lastDistance >> 8).toString(), 100, 170, 33
            );
            if (unit.worldX > 0) {
               GameState.sprites[70].drawLabel(
                  GLLib.graphics,
                  new StringBuffer("dir:")
                     .append(unit.faceDir)
                     .append(" ")
                     .append(unit.animAction)
                     .append("/")
                     .append(this.animId)
                     .append(" ")
                     .append(unit.worldX >> 8)
                     .append(",")
                     .append(unit.worldY >> 8)
                     .toString(),
                  100,
                  200,
                  33
               );
               GameState.projectPoint(unit.worldX, unit.worldY, unit.worldZ);
               GameState.sprites[70].drawLabel(
                  GLLib.graphics,
                  new StringBuffer(" GKScreen POS:").append(GameState.projX).append(",").append(GameState.projY).toString(),
                  100,
                  230,
                  33
               );
               GameState.projectPoint(unit.worldX, unit.worldY, 0);
               int footX = GameState.projX;
               int footY = GameState.projY;
               GameState.projectPoint(unit.targetX, unit.targetY, 0);
               int targetScreenX = GameState.projX;
               int targetScreenY = GameState.projY;
               GLLib.setColor(16711680);
               GLLib.drawLine(
                  targetScreenX - GameState.cameraX, targetScreenY - GameState.cameraY, footX - GameState.cameraX, footY - GameState.cameraY
               );
            }

            GLLib.fillRect(this.screenX - GameState.cameraX, this.screenY - GameState.cameraY, 5, 5);
            int cornerX1;
            int cornerY1;
            int cornerX2;
            int cornerY2;
            int cornerX3;
            int cornerY3;
            // Facings 0 and 4 lay the debug box along x between left and right at y cornerA; other
            // facings lay it along y at x cornerA.
            if (unit.faceDir != 0 && unit.faceDir != 4) {
               cornerX1 = cornerA;
               cornerY1 = left;
               cornerY3 = right;
               cornerX3 = cornerX1;
               cornerY2 = cornerY3;
               cornerX2 = cornerX1;
            } else {
               cornerY1 = cornerA;
               cornerX1 = left;
               cornerX2 = cornerX3 = right;
               cornerY2 = cornerY1;
               cornerY3 = cornerY1;
            }

            int boxBottom = bottom;
            int boxTop = top;
            GLLib.setColor(255);
            GameState.projectPoint(cornerX1, cornerY1, boxTop);
            GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
            int p1X = GameState.projX - GameState.cameraX;
            int p1Y = GameState.projY - GameState.cameraY;
            GameState.projectPoint(cornerX2, cornerY2, boxTop);
            GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
            int p2X = GameState.projX - GameState.cameraX;
            int p2Y = GameState.projY - GameState.cameraY;
            GameState.projectPoint(cornerX3, cornerY3, boxBottom);
            GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
            int p3X = GameState.projX - GameState.cameraX;
            int p3Y = GameState.projY - GameState.cameraY;
            GameState.projectPoint(cornerX1, cornerY1, boxBottom);
            GLLib.fillRect(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY, 5, 5);
            int p4X = GameState.projX - GameState.cameraX;
            int p4Y = GameState.projY - GameState.cameraY;
            GLLib.drawLine(p1X, p1Y, p2X, p2Y);
            GLLib.drawLine(p2X, p2Y, p3X, p3Y);
            GLLib.drawLine(p1X, p1Y, p4X, p4Y);
            GLLib.drawLine(p3X, p3Y, p4X, p4Y);
         }

         if (this.kind == 80) {
            GameState.sprites[70].drawLabel(GLLib.graphics, new StringBuffer().append(ball.worldZ >> 8).toString(), x, y - 20, 33);
         }
      }

      if (this.kind == 100 || this.kind == 101) {
         Unit unit = (Unit)this;
         // setScreen takes the camera offset back out, so a unit keeps its screen position in the
         // same space as screenX.
         unit.setScreen(GameState.cameraX + x, GameState.cameraY + y);
         if (GameState.debugDraw
            && (
               unit.board == Level.teamOne
                  || (Unit.ballOwner != null || Unit.lastOwner != null)
                     && Level.teamOne.focusSlot == -1
                     && unit == (Unit.ballOwner != null ? Unit.ballOwner : Unit.lastOwner)
            )) {
            // Debug squares on the last up to five recorded positions: recentPositions is a ring
            // of five x, y pairs, read newest first.
            int[] colors = new int[]{16711680, 65280, 255, 16776960, 65535};

            int drawn = 0;

            for (int i = unit.recentCount - 1; i >= 0; i--) {
               int px = unit.recentPositions[i % 5 << 1] - GameState.cameraX;
               int py = unit.recentPositions[(i % 5 << 1) + 1] - GameState.cameraY;
               GLLib.setColor(colors[i % 5]);
               GLLib.drawRect(px - 55, py - 83, 110, 110);
               if (++drawn >= 5) {
                  break;
               }
            }

            if (unit.board != null) {
               GameState.sprites[70].setPalette(unit.board.attacksRight ? 1 : 3);
               if (unit.isLeader) {
                  GameState.sprites[70].setPalette(2);
               }

               GameState.sprites[70].drawLabel(
                  GLLib.graphics,
                  new StringBuffer().append(GameState.slotNames[unit.board.attacksRight ? 0 : 1][unit.slot]).append(",").append(unit.slot).toString(),
                  x,
                  y,
                  33
               );
            }
         }
      }

      // Every draw path that reaches the end is recorded with the sprite's current sequence, frame
      // and palette.
      GameState.recordDraw(this.frameSet, x, y, this.flipX, this.flipY, this.sprite.getSequence(), this.sprite.getFrame(), this.sprite.getPaletteOverride());
   }

   /**
    * Debug view of the ball's predicted path and of the teamTwo leader's blocking line. The path
    * is drawn as a polyline with a longer tick every fifth step; segment 1 to 40 is tested against
    * a 200-unit diagonal through the leader, chosen by its facing, and the keeper line spans y
    * ±86272.
    */
   public static void drawDebugPaths() {
      GLLib.setColor(16711680);

      int py = 0;
      int px = 0;

      for (int i = 0; i < trailX.length; i++) {
         GameState.projectPoint(trailX[i], trailY[i], trailZ[i]);
         int x = GameState.projX;
         int y = GameState.projY;
         // Two steps that project to the same point end the drawing, so a stopped ball ends the
         // line; a path whose first point projects to 0, 0 draws nothing.
         if (x == px && y == py) {
            break;
         }

         // The step that matches the unit lock point and target height gets its own colour.
         if (Unit.lockX == trailX[i] && Unit.lockY == trailY[i] && Unit.targetZ == trailZ[i]) {
            GLLib.setColor(16711680);
         } else {
            GLLib.setColor(65280);
         }

         if (i % 5 == 0) {
            GLLib.drawLine(x - GameState.cameraX, y - 4 - GameState.cameraY, x - GameState.cameraX, y + 4 - GameState.cameraY);
         } else {
            GLLib.drawLine(x - GameState.cameraX, y - 2 - GameState.cameraY, x - GameState.cameraX, y + 2 - GameState.cameraY);
         }

         if (i == 0) {
            py = y;
            px = x;
         } else {
            GLLib.drawLine(x - GameState.cameraX, y - GameState.cameraY, px - GameState.cameraX, py - GameState.cameraY);
            py = y;
            px = x;
         }
      }

      GLLib.setColor(16776960);
      GameState.projectPoint(trailX[1], trailY[1], 0);
      int x0 = GameState.projX;
      int y0 = GameState.projY;
      GameState.projectPoint(trailX[40], trailY[40], 0);
      int x1 = GameState.projX;
      int y1 = GameState.projY;
      GLLib.setColor(16711680);
      GLLib.drawLine(x0 - GameState.cameraX, y0 - GameState.cameraY, x1 - GameState.cameraX, y1 - GameState.cameraY);

      int leaderX = Level.teamTwo.leader.worldX;
      int leaderY = Level.teamTwo.leader.worldY;
      if (Level.teamTwo.leader.faceDir == 5) {
         GameState.projectPoint(leaderX + 25600, leaderY + 25600, 0);
         int hx1 = GameState.projX;
         int hy1 = GameState.projY;
         GameState.projectPoint(leaderX - 25600, leaderY - 25600, 0);
         int hx2 = GameState.projX;
         int hy2 = GameState.projY;
         GLLib.drawLine(hx1 - GameState.cameraX, hy1 - GameState.cameraY, hx2 - GameState.cameraX, hy2 - GameState.cameraY);
      } else {
         GameState.projectPoint(leaderX - 25600, leaderY + 25600, 0);
         int hx1 = GameState.projX;
         int hy1 = GameState.projY;
         GameState.projectPoint(leaderX + 25600, leaderY - 25600, 0);
         int hx2 = GameState.projX;
         int hy2 = GameState.projY;
         GLLib.drawLine(hx1 - GameState.cameraX, hy1 - GameState.cameraY, hx2 - GameState.cameraX, hy2 - GameState.cameraY);
      }

      if (Level.teamTwo.leader.faceDir != 5 && Level.teamTwo.leader.faceDir != 1) {
         GLLib.testSegments(
            trailX[1] >> 8, trailY[1] >> 8, trailX[40] >> 8, trailY[40] >> 8,
            (leaderX >> 8) - 100, (leaderY >> 8) + 100, (leaderX >> 8) + 100, (leaderY >> 8) - 100
         );
      } else {
         GLLib.testSegments(
            trailX[1] >> 8, trailY[1] >> 8, trailX[40] >> 8, trailY[40] >> 8,
            (leaderX >> 8) + 100, (leaderY >> 8) + 100, (leaderX >> 8) - 100, (leaderY >> 8) - 100
         );
      }

      GameState.projectPoint(leaderX, leaderY, 0);
      int heroX = GameState.projX;
      int heroY = GameState.projY;
      GameState.projectPoint(GLLib.pointerX << 8, GLLib.pointerY << 8, 0);
      int holdX = GameState.projX;
      int holdY = GameState.projY;
      GLLib.drawLine(holdX - GameState.cameraX, holdY - GameState.cameraY, heroX - GameState.cameraX, heroY - GameState.cameraY);

      GameState.projectPoint(Unit.keeperLineX, 86272, 0);
      int lineTopX = GameState.projX;
      int lineTopY = GameState.projY;
      GameState.projectPoint(Unit.keeperLineX, -86272, 0);
      int lineBottomX = GameState.projX;
      int lineBottomY = GameState.projY;
      GLLib.setColor(65280);
      GLLib.drawLine(lineTopX - GameState.cameraX, lineTopY - GameState.cameraY, lineBottomX - GameState.cameraX, lineBottomY - GameState.cameraY);
   }

   /**
    * Moves one actor for the tick, remembering the previous position first. For the ball it also
    * judges goals and outs on stage 0, release past the aim and game-mode bookkeeping. It moves
    * kind 200 targets along their path and units by velocity, with limits on entering the goal and
    * leaving the box.
    */
   private void updateMovement() {
      this.prevX = this.worldX;
      this.prevY = this.worldY;
      this.prevZ = this.worldZ;
      if (this.kind == 80) {
         if (ballMode != 7 && ballMode != 6) {
            // Trail modes copy the precomputed step; modes 6 and 7 integrate velocity instead.
            this.worldX = trailX[trailIndex];
            this.worldY = trailY[trailIndex];
            this.worldZ = trailZ[trailIndex];
            if (trailIndex < 189) {
               trailIndex++;
            }
         } else {
            this.worldX += this.velX;
            this.worldY += this.velY;
            this.worldZ += this.velZ;
            // On stage 7, while the owner is in state 0, the ball is pinned to the level's start
            // spot.
            if (7 == Level.stageId
               && Unit.ballOwner != null
               && Unit.ballOwner.state == 0
               && (this.worldX != Level.ballStartX || this.worldY != Level.ballStartY)) {
               this.worldX = Level.ballStartX;
               this.worldY = Level.ballStartY;
            }

            // In mode 7, a step that would take the ball more than 1280 from an owner in state 0
            // is undone while that owner's distance is under 1280.
            if (ballMode == 7
               && Unit.ballOwner != null
               && Unit.ballOwner.state == 0
               && GameState.vectorLength(this.worldX - Unit.ballOwner.worldX, this.worldY - Unit.ballOwner.worldY) > 1280
               && Unit.ballOwner.distance < 1280) {
               this.worldX = this.prevX;
               this.worldY = this.prevY;
               this.worldZ = this.prevZ;
            }
         }

         if (this.worldZ < 0) {
            this.worldZ = 0;
         }

         ballAirborne = this.worldZ > 0;
         stateTicks++;

         // Applies only on stage 0 with a loose ball, once any part of it (768 either side) leaves
         // the ±135168 by ±86272 box. A ball at a restart taker's feet, before the restart is
         // played, is not loose, and the counter keeps its count until the ball is played.
         if (Level.stageId == 0
            && !holdBall
            && (Unit.ballOwner == null || !Level.isBusy())
            && (
               this.worldX - 768 > 135168
                  || this.worldX + 768 < -135168
                  || this.worldY - 768 > 86272
                  || this.worldY + 768 < -86272
            )) {
            Unit owner;
            // Outs are charged against the current owner, or else the last one; the throw-in code
            // below needs one of them set.
            if (Unit.ballOwner != null) {
               owner = Unit.ballOwner;
            } else {
               owner = Unit.lastOwner;
            }

            // Same goal volume as isInsideField, but the top edge is 3 units further in.
            if (GLLib.abs(ball.worldX) > GameState.fieldLeft << 8
               && GLLib.abs(ball.worldX) < GameState.fieldRightEdge << 8
               && ball.worldY > GameState.fieldTop + 3 << 8
               && ball.worldY < GameState.fieldBottom << 8
               && ball.worldZ < GameState.fieldZ << 8) {
               // Worked example: a ball rolling into the goal goes 0, 1, 2, 3, 4, 5 and scores at
               // 5, and the test runs again on each later tick the count is 5 or more. A ball
               // crossing the side line goes -1, then -2, where the out fires once, then -3 and on
               // with no repeat.
               if (++outOfFieldTicks < 0) {
                  outOfFieldTicks = 0;
               }
            } else {
               if (--outOfFieldTicks > 0) {
                  outOfFieldTicks = 0;
               }

               // In phase 8, an out while the nearest unit is on side 0 sets pendingFallout.
               if (Level.phaseId == 8
                  && Level.nearestUnit != null
                  && Level.nearestUnit.board.side == 0) {
                  GameState.pendingFallout = true;
               }
            }

            // Cleared on every tick the ball is beyond the box.
            GameState.kickoffPending = false;
            if (outOfFieldTicks >= 5) {
               // ball stayed inside the goal long enough
               if (GameState.controlMode == 99) {
                  if (!Level.outWarned && !GameState.autoPlay) {
                     GameState.playSound(16);
                  }

                  Level.outWarned = true;
               } else {
                  int scorer;
                  // A goal at positive x counts for Level.activeSide, one at negative x for the
                  // other side; fireEvent gets the conceding side.
                  if (this.worldX > 0) {
                     scorer = Level.activeSide;
                  } else {
                     scorer = 1 - Level.activeSide;
                  }

                  if (GameState.gameMode != 9) {
                     if (GameState.gameMode == 6) {
                        Level.restartFlag = true;
                        Level.fireEvent(10, 1 - scorer, 0, 1536);
                     } else {
                        Level.fireEvent(1, 1 - scorer, 0, 1536);
                     }
                  }

                  // During a replay the score is not incremented, but the goal is still awarded.
                  if (!GameState.isReplaying()) {
                     Level.teams[scorer].score++;
                  }

                  GameState.awardGoal(scorer);
                  // With d as the scorer's lead after the goal, d * (d - 1) <= 0 holds only for d
                  // of 0 or 1, so the turn switches when the goal levels the score or takes a
                  // one-goal lead. Example: 2-1 gives 1 * 0, which switches; 3-1 gives 2, which
                  // does not.
                  if ((Level.teams[scorer].score - Level.teams[1 - scorer].score)
                        * (Level.teams[scorer].score - 1 - Level.teams[1 - scorer].score)
                     <= 0) {
                     Level.teamTwo.switchTurn(true);
                  }

                  GameState.clearSide(scorer);
                  GameState.resetKickState();
                  if (GameState.autoPlay) {
                     if (GameState.gameMode == 9) {
                        if (Level.ownerId == -1) {
                           GameState.playSound(40);
                           Level.finishWith(6);
                        } else {
                           Level.finishWith(5);
                        }
                     }
                  } else {
                     GameState.setupAiming();
                     Level.teams[scorer].scoreBonus(10);
                     Level.teams[1 - scorer].scorePenalty(15);
                  }

                  if (GameState.noTeamRotate) {
                     GameState.resetRound();
                  }
               }
            } else if (GameState.controlMode == 99) {
               // Under control mode 99 an out only plays a sound, once, at -2.
               if (outOfFieldTicks == -2) {
                  if (1 - Level.stateA == 0 && Level.stateB != 0) {
                     GameState.playSound(48);
                  } else if (Level.stateB != 0) {
                     GameState.playSound(49);
                  }
               }
            } else if (outOfFieldTicks == -2) {
               // once, on the second tick outside: a throw-in's spot lies outside the box
               if (owner.board.attacksRight ? this.worldX >= -135168 : this.worldX <= 135168) {
                  if (owner.board.attacksRight ? this.worldX <= 135168 : this.worldX >= -135168) {
                     if (this.worldY > 86272 || this.worldY < -86272) {
                        // over the side line
                        if (GameState.gameMode == 6) {
                           // Side line restart spots: event 10 puts y 1024 or 1536 beyond the
                           // line, event 3 puts it 1536 or 2048 beyond, on the side the ball left.
                           Level.fireEvent(10, 1 - owner.board.side, this.worldX, this.worldY <= 0 ? -87296 : 87808);
                        } else if (GameState.gameMode == 9) {
                           if (Level.ownerId == -1) {
                              Level.finishWith(6);
                           } else {
                              Level.finishWith(5);
                           }
                        } else {
                           Level.fireEvent(3, 1 - owner.board.side, this.worldX, this.worldY <= 0 ? -87808 : 88320);
                           if (!GameState.autoPlay) {
                              GameState.playSound(10);
                           }
                        }

                        boolean aggressive;
                        // aggressive is the opposite of whether the team taking the restart
                        // attacks right, and both keepers get the same value.
                        if (Level.teams[1 - owner.board.side].attacksRight) {
                           aggressive = false;
                        } else {
                           aggressive = true;
                        }

                        keepers[0].setAggressive(aggressive);
                        keepers[keeperIndex].setAggressive(aggressive);
                     }
                  } else {
                     // over the goal line of the defending side
                     if ((ballMode == 2 || ballMode == 9 || ballMode == 3)
                        && ball.worldY > GameState.zoneA << 8
                        && ball.worldY < GameState.zoneB << 8) {
                        GameState.zoneHit = true;
                        Level.attackFlag = false;
                     }

                     if (GameState.gameMode == 6) {
                        Level.fireEvent(
                           10,
                           1 - owner.board.side,
                           owner.board.attacksRight ? GameState.zoneSize << 8 : -GameState.zoneSize << 8,
                           ball.worldY > 0 ? 10240 : -10240
                        );
                     } else if (GameState.gameMode == 9) {
                        if (Level.ownerId == -1) {
                           Level.finishWith(6);
                        } else {
                           Level.finishWith(5);
                        }
                     } else {
                        if (ballMode != 2 && ballMode != 9) {
                           if (!GameState.autoPlay) {
                              GameState.playSound(10);
                           }
                        } else {
                           GameState.playSound(49);
                           if (!GameState.autoPlay) {
                              GameState.playSound(10);
                           }
                        }

                        Level.fireEvent(
                           4,
                           1 - owner.board.side,
                           owner.board.attacksRight ? GameState.zoneSize << 8 : -GameState.zoneSize << 8,
                           ball.worldY > 0 ? 10240 : -10240
                        );
                        // The keeper stopped is keepers[0] for a ball at negative x and
                        // keepers[keeperIndex] otherwise.
                        if (ball.worldX < 0) {
                           keepers[0].stop(true);
                           keepers[0].faceEdge();
                        } else {
                           keepers[keeperIndex].stop(true);
                           keepers[0].faceEdge();
                        }
                     }
                  }
               } else if (GameState.gameMode == 9) {
                  if (Level.ownerId == -1) {
                     Level.finishWith(6);
                  } else {
                     Level.finishWith(5);
                  }
               } else {
                  // The restart for crossing this line is placed 768 inside it (x ±134400) and 768
                  // inside the side line (y ±85504), on the side the ball left.
                  Level.fireEvent(
                     5,
                     1 - owner.board.side,
                     owner.board.attacksRight ? -134400 : 134400,
                     this.worldY <= 0 ? -85504 : 85504
                  );
                  if (ball.worldX < 0) {
                     keepers[0].stop(true);
                     keepers[0].faceEdge();
                  } else {
                     keepers[keeperIndex].stop(true);
                     keepers[0].faceEdge();
                  }

                  if (!GameState.autoPlay) {
                     GameState.playSound(10);
                  }

                  // The camera scrolls to the restart spot.
                  GameState.projectPoint(this.worldX, this.worldY, 0);
                  GameState.scrollTo(false, GameState.projX, GameState.projY, 1, -1);
               }
            }
         } else if (Unit.ballOwner == null || !Level.isBusy()) {
            outOfFieldTicks = 0;
         }

         // A mode 0 kick counts as released once the ball passes its aim between the last and this
         // position, which also asks for a new aim. Under handicap 1 it is also released once the
         // ball is on the ground and not rising.
         if (ballMode == 0 && !released) {
            if (GameState.isBetween(this.aimX, this.aimY, this.worldX, this.worldY, this.prevX, this.prevY)) {
               released = true;
               trailDirty = true;
            } else if (GameState.handicap == 1 && this.velZ <= 0 && this.worldZ <= 0) {
               released = true;
            }
         }

         // In game mode 9 the ball state is saved whenever a restore is pending and the ball has
         // left the last saved spot.
         if (GameState.gameMode == 9 && GameState.pendingRestore && (GameState.lastBallX != this.worldX || GameState.lastBallY != this.worldY)) {
            GameState.saveBallState();
         }

         // When the focus actor is kind 104, the ball's 30-pixel box touching the focus box (15 up
         // and left, 70 down and right of its spot) advances focusIndex to the next actor.
         if (GameState.gameMode == 9 && GameState.focusIndex > 0 && actors[GameState.focusIndex].kind == 104) {
            Ball focus = actors[GameState.focusIndex];
            if (GLLib.rectsOverlap(
               this.screenX - 15,
               this.screenY - 15,
               this.screenX + 15,
               this.screenY + 15,
               focus.screenX - 15,
               focus.screenY - 15,
               focus.screenX + 70,
               focus.screenY + 70
            )) {
               GameState.focusIndex++;
            }
         }
      } else if (this.kind == 200) {
         // A kind 200 target moves only in game mode 15 with a kickoff pending and not done, or in
         // game mode 10 with the kickoff ready and flag 6 unset, and only when it has an aim (aimY
         // not -1).
         if ((GameState.gameMode == 15 && GameState.kickoffPending && !GameState.kickoffDone
               || GameState.gameMode == 10 && GameState.kickoffReady && !GameState.hasFlag(6))
            && this.aimY != -1) {
            this.worldY += this.velY;
            this.worldZ += this.velZ;
            if (GameState.isBetween(this.aimZ, this.aimY, this.worldZ, this.worldY, this.prevZ, this.prevY)) {
               // turn around at the end of the path
               this.worldY = this.aimY;
               this.worldZ = this.aimZ;
               // Swapping ends and reversing velocity makes the next leg return home. Example:
               // home y 0, aim y 10240, velY 512; at 10240 the aim becomes 0, home 10240 and velY
               // -512.
               int aimZ = this.aimZ;
               this.aimZ = this.homeZ;
               this.homeZ = aimZ;
               int aimY = this.aimY;
               this.aimY = this.homeY;
               this.homeY = aimY;
               this.velY = -this.velY;
               this.velZ = -this.velZ;
            }
         }
      } else if ((this.kind != 102 || this.standby) && this.kind != 38) {
         this.worldX += this.velX;
         this.worldY += this.velY;
         this.worldZ += this.velZ;
         if (this.worldZ < 0) {
            this.worldZ = 0;
         }

         Unit unit = (Unit)this;
         if (unit.isLeader) {
            // The leader may not enter the goal volume: x and y go back, z stays.
            if (GLLib.abs(this.worldX) > GameState.fieldLeft + 2 << 8
               && GLLib.abs(this.worldX) < GameState.fieldRight << 8
               && this.worldY > GameState.fieldTop - 10 << 8
               && this.worldY < GameState.fieldBottom + 10 << 8
               && this.worldZ < GameState.fieldZ << 8) {
               this.worldX = this.prevX;
               this.worldY = this.prevY;
            }

            // Action 125 stops the leader's horizontal motion after this step.
            if (unit.animAction == 125) {
               this.velX = 0;
               this.velY = 0;
            }
         }

         // While Level.blockFlag is set, a leader of kind 100 other than the nearest unit that
         // ends up within 30720 of the ball yet farther from it than its anchor has the whole step
         // undone. Game mode 3 is exempt.
         if (Level.blockFlag
            && this.kind == 100
            && unit != Level.nearestUnit
            && unit.isLeader
            && GameState.gameMode != 3) {
            int toBall = GameState.approxLength(ball.worldX - this.worldX, ball.worldY - this.worldY);
            int anchorToBall = GameState.approxLength(ball.worldX - unit.anchorX, ball.worldY - unit.anchorY);
            if (toBall < 30720 && toBall > anchorToBall) {
               this.worldX = this.prevX;
               this.worldY = this.prevY;
               this.worldZ = this.prevZ;
            }
         }

         if (Level.stageId == 0 && (this.kind == 100 || this.kind == 101) && !GameState.isReplaying()) {
            // On stage 0 units add the ground distance of each step to their energy, except during
            // a replay.
            unit.energy += GameState.vectorLength(unit.worldX - unit.prevX, unit.worldY - unit.prevY);
         }

         // A unit that leaves the ±135168 by ±86272 box this step is clamped back onto its edge. A
         // dribbling unit also deselects and sends the ball on in the direction of the step, as a
         // mode 0 kick of strength 5120.
         if ((Level.stageId == 0 || Level.matchMode == 3)
            && (!unit.isLeader || unit == Unit.ballOwner || unit == Unit.lastOwner)
            && (
               this.worldY > 86272
                  || this.worldY < -86272
                  || this.worldX > 135168
                  || this.worldX < -135168
            )
            && this.prevX <= 135168
            && this.prevX >= -135168
            && this.prevY <= 86272
            && this.prevY >= -86272
            && !unit.standby) {
            int sector = Unit.angleSector(this.worldX - this.prevX, this.worldY - this.prevY);
            this.worldX = GameState.clamp(this.worldX, -135168, 135168);
            this.worldY = GameState.clamp(this.worldY, -86272, 86272);
            if (unit.dribbling) {
               unit.deselect();
               Unit.setVelocityDir(5120, sector);
               launchBall(0, Unit.offsetX + ball.worldX, Unit.offsetY + ball.worldY, 0, -1, -1);
            }

            // A unit in standby stops; any other has its action reset.
            if (unit.standby) {
               unit.stop(true);
            } else {
               unit.resetAction();
            }
         }
      }
   }

   /**
    * True while the ball is strictly inside either goal volume: |x| between fieldLeft and
    * fieldRight, y between fieldTop and fieldBottom, below fieldZ, all scaled by 256.
    */
   public static boolean isInsideField() {
      return GLLib.abs(ball.worldX) > GameState.fieldLeft << 8
         && GLLib.abs(ball.worldX) < GameState.fieldRight << 8
         && ball.worldY > GameState.fieldTop << 8
         && ball.worldY < GameState.fieldBottom << 8
         && ball.worldZ < GameState.fieldZ << 8;
   }

   /**
    * For positive x the ball counts as outside at or before the fieldLeft plane, above fieldZ or
    * past fieldBottom; for negative x the test is x below -fieldRight, past fieldBottom or above
    * fieldZ.
    */
   public static boolean isOutsideField() {
      boolean flag = false;
      if (ball.worldX > 0) {
         if (ball.worldX <= GameState.fieldLeft << 8 || ball.worldZ > GameState.fieldZ << 8 || ball.worldY > GameState.fieldBottom << 8) {
            flag = true;
         }
      } else if (ball.worldX < -GameState.fieldRight << 8 || ball.worldY > GameState.fieldBottom << 8 || ball.worldZ > GameState.fieldZ << 8) {
         flag = true;
      }

      return flag;
   }

   /**
    * Raises a non-zero-direction drag step to a minimum size, 12 in mode 4 and 16 otherwise,
    * keeping its sign; 0 becomes +16. Before release, modes 0, 1 and 10 and game mode 10 pass the
    * value through. Example: 5 becomes 16 and -3 becomes -16.
    */
   private static int clampMin(int value) {
      if (released || ballMode != 1 && ballMode != 10 && GameState.gameMode != 10 && ballMode != 0) {
         if (ballMode == 4) {
            if (value >= 0 && value < 12) {
               value = 12;
            } else if (value < 0 && value > -12) {
               value = -12;
            }
         } else if (value >= 0 && value < 16) {
            value = 16;
         } else if (value < 0 && value > -16) {
            value = -16;
         }
      }

      return value;
   }

   /**
    * Chooses this tick's drag and splits it along dirX/dirY into accelX/accelY. A released ball at
    * horizontal speed 1024 or less uses a fixed 32 (24 in mode 4), except in mode 5. Example: drag
    * 64 with dir 181, 181 gives 45 on each axis; handicap 1 adds 10% and handicap 2 takes 10% off.
    */
   private void computeAccel() {
      int drag;
      if (GameState.vectorLength(this.velX, this.velY) <= 1024
         && (ballMode != 1 && ballMode != 10 || released)
         && ballMode != 5) {
         if (ballMode == 4) {
            drag = 24;
         } else {
            drag = 32;
         }
      } else {
         if (this.worldZ <= 0) {
            drag = dampenLow;
         } else {
            drag = dampenHigh;
         }

         if ((ballMode == 2 || ballMode == 9) && extraDamping && GLLib.abs(this.worldX) > GLLib.abs(this.aimX)) {
            drag = drag * 6 / 10;
         }
      }

      this.accelX = clampMin(dirX * drag >> 8);
      this.accelY = clampMin(drag * dirY >> 8);
      if (GameState.handicap == 1) {
         this.accelX = this.accelX * 11 / 10;
         this.accelY = this.accelY * 11 / 10;
      } else if (GameState.handicap == 2) {
         this.accelX = this.accelX * 9 / 10;
         this.accelY = this.accelY * 9 / 10;
      }
   }

   /**
    * Takes one drag step off each axis, but a step that would reach or cross zero along the
    * direction sets that axis to 0 instead. Example: velX 30, accelX 45, dirX positive gives 0.
    */
   private void applyDrag() {
      if (dirX >= 0 && this.velX <= this.accelX || dirX <= 0 && this.velX >= this.accelX) {
         this.velX = 0;
      } else {
         this.velX -= this.accelX;
      }

      if (dirY >= 0 && this.velY <= this.accelY || dirY <= 0 && this.velY >= this.accelY) {
         this.velY = 0;
      } else {
         this.velY -= this.accelY;
      }
   }

   /**
    * One physics tick of the ball without moving it: bounce or settle on the ground, otherwise
    * gravity, then drag. Callers add the velocity afterwards, and simulateFlight replays the same
    * order so the trail matches live flight.
    */
   private void stepPhysics() {
      if (this.velZ < 0 && this.worldZ <= 0) {
         // bounce on the ground
         if (ballMode == 0 ? this.velZ < -256 : this.velZ < -256) {
            // The bounce keeps a quarter of the fall speed under any handicap, otherwise half, or
            // a third for a shot once Unit.actionStep is 3 or more. Example: velZ -1024 at
            // handicap 0 in mode 1 bounces at 512.
            if (GameState.handicap != 0) {
               this.velZ = -(this.velZ >> 2);
            } else if (ballMode != 2 && ballMode != 9 || Unit.actionStep < 3) {
               this.velZ = -(this.velZ >> 1);
            } else {
               this.velZ = -(this.velZ / 3);
            }

            // Bounces in modes other than 0 and 5 also push the ball along its direction by a
            // quarter of the new vertical speed (an eighth in modes 1 and 10). Example: 512 up in
            // mode 2 with dirX 181 adds 90 to velX.
            if (ballMode != 0 && ballMode != 5) {
               int boost;
               if (ballMode != 1 && ballMode != 10) {
                  boost = this.velZ >> 2;
               } else {
                  boost = this.velZ >> 3;
               }

               this.velX += dirX * boost >> 8;
               this.velY = (boost * dirY >> 8) + this.velY;
               released = true;
               trailDirty = true;
            }
         } else {
            // Falls of 256 or less end on the ground with no bounce.
            this.worldZ = 0;
            this.velZ = 0;
            if (ballMode != 0 && ballMode != 5) {
               trailDirty = true;
            }
         }
      } else if (this.worldZ != 0 || this.velZ != 0) {
         // Past its aim, a falling mode 9 shot with extraDamping feels 60% of gravity.
         if (ballMode == 9 && extraDamping && this.velZ < 0 && GLLib.abs(this.worldX) > GLLib.abs(this.aimX)) {
            this.velZ -= this.gravity * 6 / 10;
         } else {
            this.velZ -= this.gravity;
         }
      }

      this.computeAccel();
      this.applyDrag();
   }

   /**
    * True when any GameState.effects entry is active; an empty list gives false.
    */
   public static boolean anyEffectActive() {
      boolean flag = false;

      for (int i = 0; i < GameState.effects.length; i++) {
         if (GameState.effects[i].isEffectActive()) {
            flag = true;
            break;
         }
      }

      return flag;
   }

   /**
    * Before kickDeadline the ball is steered to a point ahead of the unit over the remaining
    * ticks; since moveBallTo recomputes the deadline as now plus the remaining time, the deadline
    * does not change. After it, the ball takes the unit's velocity and is held in mode 7 beside
    * the unit.
    */
   protected static void kickFrom(Unit unit) {
      if (GLLib.currentTime < kickDeadline) {
         int remaining = (int)(kickDeadline - GLLib.currentTime);
         Unit.setVelocityDir(1280, unit.faceDir);
         moveBallTo(
            unit.worldX + Unit.offsetX + unit.velX,
            unit.worldY + Unit.offsetY + unit.velY,
            remaining
         );
      } else {
         // The ball takes the unit's ground velocity, never rises (velZ forced down) and loses its
         // drag, so mode 7 moves it at that speed.
         ball.velX = unit.velX;
         ball.velY = unit.velY;
         if (ball.velZ > 0) {
            ball.velZ = -ball.velZ;
         }

         ball.accelX = 0;
         ball.accelY = 0;
         // A unit in state 0 keeps the ball 1536 ahead; a moving unit cycles through 1536, 1792,
         // 1536 and 1280 over each 12 time units, three units per value.
         if (unit.state == 0) {
            Unit.setVelocityDir(1536, unit.faceDir);
         } else if (GLLib.currentTime % 12 < 3) {
            Unit.setVelocityDir(1536, unit.faceDir);
         } else if (GLLib.currentTime % 12 >= 3 && GLLib.currentTime % 12 < 6) {
            Unit.setVelocityDir(1792, unit.faceDir);
         } else if (GLLib.currentTime % 12 >= 6 && GLLib.currentTime % 12 < 9) {
            Unit.setVelocityDir(1536, unit.faceDir);
         } else {
            Unit.setVelocityDir(1280, unit.faceDir);
         }

         // On stage 0 the ball is placed at the unit plus that offset, or half of it once
         // Unit.actionDone is set.
         if (Level.stageId == 0) {
            ball.worldX = unit.worldX + Unit.offsetX;
            ball.worldY = unit.worldY + Unit.offsetY;
            if (Unit.actionDone) {
               ball.worldX = unit.worldX + (Unit.offsetX >> 1);
               ball.worldY = unit.worldY + (Unit.offsetY >> 1);
            }
         }

         ballMode = 7;
      }
   }

   /**
    * Starts a new ball flight toward a target: sets the mode, direction, gravity, drag and launch
    * velocity, then has simulateFlight write the trail. curve > 0 bends the path, and curveSide 0
    * lets simulateFlight choose the side.
    */
   protected static void launchBall(int mode, int targetX, int targetY, int targetZ, int curve, int curveSide) {
      int dxAim = targetX - ball.worldX;
      int dyAim = targetY - ball.worldY;
      int dist;
      // Modes 0, 1 and 10 measure distance with approxLength, the others with vectorLength; a
      // distance of 0 becomes 1 so the direction division below cannot fail.
      if (mode != 0 && mode != 1 && mode != 10) {
         dist = GameState.vectorLength(dxAim, dyAim);
      } else {
         dist = GameState.approxLength(dxAim, dyAim);
      }

      if (dist <= 0) {
         dist = 1;
      }

      lastPower = dist;
      ball.aimX = targetX;
      ball.aimY = targetY;
      ball.aimZ = targetZ;
      // Unit direction scaled by 256. Example: a target 3000 right and 4000 down gives 153, 204.
      dirX = (dxAim << 8) / dist;
      dirY = (dyAim << 8) / dist;
      // Each launch starts unreleased, with a clean aim, no extra damping and stateTicks at 0;
      // cases below may set released again.
      trailDirty = false;
      released = false;
      ballMode = mode;
      stateTicks = 0;
      extraDamping = false;
      switch (mode) {
         case 0:
         case 5: {
            ball.gravity = kickGravity + powerLevel;
            dampenLow = kickGroundDrag + powerLevel;
            dampenHigh = kickAirDrag + powerLevel;
            powerLevel = 0;
            if (mode == 0) {
               Unit kicker = null;
               if (Unit.ballOwner != null) {
                  kicker = Unit.ballOwner;
               } else if (Unit.lastOwner != null) {
                  kicker = Unit.lastOwner;
               }

               // The lead distance added to a mode 0 kick is 7680 for a kicker in state 1 on its
               // first hold tick and checked, 10752 for one not checked, and 8192 otherwise; the
               // total is then clamped to 6144 to 98304.
               if (kicker != null && kicker.state == 1 && kicker.holdTicks == 1) {
                  if (kicker.checked) {
                     dist += 7680;
                  } else {
                     dist += 10752;
                  }
               } else {
                  dist += 8192;
               }

               int clampedDist = GameState.clamp(dist, 6144, 98304);
               if (clampedDist != dist) {
                  extraDamping = true;
               }

               dist = clampedDist;
            }

            // Example: dist 20480 with dampenHigh 64 gives 10240 before fixedSqrt. A third of the
            // speed goes into lift.
            int speed = GameState.fixedSqrt(dist * dampenHigh >> 7);
            ball.velX = dirX * speed >> 8;
            ball.velY = dirY * speed >> 8;
            ball.velZ = speed / 3;
            // A ball lower than 1024 starts the kick at height 1.
            if (ball.worldZ < 1024) {
               ball.worldZ = 1;
            }

            // Mode 5 counts as released from the start; mode 0 waits until it passes its aim.
            released = mode == 5;
            break;
         }
         case 1:
         case 10: {
            if (GameState.gameMode == 14) {
               Unit.forceKick = true;
            }

            // Distance is held between 6144 and 98304, or 196608 for a forced kick; a keeperKick with
            // the ball above 2560 allows 30720 more. forceKick is consumed here.
            int clampedDist = GameState.clamp(
               dist,
               6144,
               (Unit.forceKick ? 196608 : 98304) + (Unit.keeperKick && ball.worldZ > 2560 ? 30720 : 0)
            );
            Unit.forceKick = false;
            if (ballMode == 10) {
               // Gravity falls by 100 across distances 30720 to 122880, so longer passes fly
               // flatter. Example: a mode 1 pass at 61440 gets 250 - 33 = 217, and at 6144 it gets
               // 276.
               ball.gravity = 300 - (clampedDist - 30720) * 100 / 92160;
               dampenLow = lobGroundDrag;
               dampenHigh = lobDrag;
               if (GameState.gameMode != 14) {
                  // Each power level takes lobDragStep off a lob's air drag, except in game mode 14.
                  // powerLevel is not reset here.
                  dampenHigh -= powerLevel * lobDragStep;
               }
            } else if (Unit.keeperKick) {
               ball.gravity = 400 - (clampedDist - 30720) * 100 / 92160;
               dampenLow = dragB;
               dampenHigh = dragC;
            } else {
               ball.gravity = 250 - (clampedDist - 30720) * 100 / 92160;
               dampenLow = passGroundDrag;
               dampenHigh = passDrag;
            }

            // Example: 30720 with dampenHigh 50 gives 16000 before fixedSqrt.
            int speed = GameState.fixedSqrt((clampedDist << 3) * dampenHigh / 3 >> 8);
            ball.velX = dirX * speed >> 8;
            ball.velY = dirY * speed >> 8;
            // velZ is worked out from the height to climb to targetZ, the drag and the gravity, so
            // the arc depends on all three.
            ball.velZ = (dampenHigh * 8 * dampenHigh * (targetZ - ball.worldZ >> 8) + ball.gravity * (speed * speed >> 8))
               / ((speed * dampenHigh >> 8) * 4);
            // A ground ball starts at height 1; a ball already up is lowered by an eighth of velZ,
            // except for keeper kicks, which move one step along x and take velZ as their height.
            if (ball.worldZ == 0) {
               ball.worldZ = 1;
               break;
            }

            if (Unit.keeperKick) {
               ball.worldX += ball.velX;
               ball.worldZ = ball.velZ;
               break;
            }

            ball.velZ -= ball.velZ >> 3;
            break;
         }
         case 2:
         case 9: {
            // A shot aimed inside the goal mouth and no higher than the crossbar scores the
            // shooter's team a bonus of 10.
            if (targetY >= GameState.fieldTop << 8
               && targetY <= GameState.fieldBottom << 8
               && targetZ <= GameState.fieldZ << 8
               && Unit.shooter != null) {
               Unit.shooter.board.scoreBonus(10);
            }

            Unit.lastShooter = Unit.shooter;
            if (ballMode == 9) {
               ball.gravity = shotGravity[0];
               dampenLow = shotGroundDrag;
               dampenHigh = shotAirDrag[0];
            } else {
               ball.gravity = shotGravity[powerLevel];
               dampenLow = shotGroundDrag;
               dampenHigh = shotAirDrag[powerLevel];
            }

            // Outside game mode 14, shots longer than 40960 use three quarters of the distance,
            // and the speed is capped at maxSpeedTable[powerLevel] << 8 (5888 at level 0), mode 9
            // included.
            int speed = GameState.fixedSqrt((dist > 40960 && GameState.gameMode != 14 ? dist - (dist >> 2) : dist) * 28 * dampenHigh / 7 >> 8);
            if (speed > maxSpeedTable[powerLevel] << 8 && GameState.gameMode != 14) {
               speed = maxSpeedTable[powerLevel] << 8;
            }

            ball.velX = dirX * speed >> 8;
            ball.velY = dirY * speed >> 8;
            // A shot already at target height gets lift from speed times gravity over drag;
            // otherwise velZ comes from the height to reach.
            if (ball.worldZ == targetZ) {
               ball.velZ = speed * ball.gravity / dampenHigh >> 4;
            } else {
               ball.velZ = GameState.fixedSqrt((targetZ << 1) * dampenHigh >> 8);
            }

            // On stage 8 or under control mode 99, a random actionStep above 9 adds 1024 lift; a
            // new actionStep is drawn only while Level.stateA is 1.
            if (Level.stageId == 8 || GameState.controlMode == 99) {
               if (Level.stateA == 1) {
                  Unit.actionStep = GameState.randomRange(1, 12);
               }

               if (Unit.actionStep > 9) {
                  ball.velZ += 1024;
               }
            }

            if (ball.worldZ == 0) {
               ball.worldZ = 1;
            }

            released = true;
            break;
         }
         case 4: {
            ball.gravity = relaunchGravity;
            dampenLow = relaunchGroundDrag;
            dampenHigh = relaunchAirDrag;
            // Mode 4 flies for 2048 / gravity ticks, and speed is set so the distance is covered
            // with drag over that time. Example at 480 by 320: gravity 375 gives 5 ticks; distance
            // 10240 with drag 60 gives (20480 + 1500) / 10 = 2198.
            int flightTime = 2048 / ball.gravity;
            int speed = ((dist << 1) + dampenHigh * flightTime * flightTime) / (flightTime << 1);
            ball.velX = dirX * speed >> 8;
            ball.velY = speed * dirY >> 8;
            ball.velZ = 1024;
            released = true;
            break;
         }
         default:
            break;
      }

      // The trail is rebuilt after every launch, and trailIndex restarts at 0.
      simulateFlight(curve, curveSide);
      wallHit[0] = false;
      wallHit[1] = false;
      if (mode == 10 || mode == 1) {
         for (int i = 0; i < 200; i++) {
            if (trailX[i] >= 135168) {
               wallHit[1] = true;
            } else if (trailX[i] <= -135168) {
               wallHit[0] = true;
            }
         }
      }
   }

   /**
    * Draws two dotted paths: the guide points until one projects to exactly 0, 0, then the
    * snapshot trail, up to savedTrailCount points or trailIndex - 1 when no count is saved.
    */
   private static void drawTrail(Graphics graphics) {
      GLLib.setColor(16711680);

      for (int i = 0; i < guideX.length - 1; i++) {
         GameState.projectPoint(guideX[i], guideY[i], guideZ[i]);
         int x = GameState.projX;
         int y = GameState.projY;
         if (x == 0 && y == 0) {
            break;
         }

         GLLib.setColor(12517430);
         GLLib.fillArc(graphics, x - GameState.cameraX - 3, y - 7 - GameState.cameraY, 4, 4, 0, 360);
      }

      for (int i = 0; i < (savedTrailCount == 0 ? trailIndex - 1 : savedTrailCount); i++) {
         GameState.projectPoint(snapX[i], snapY[i], snapZ[i]);
         int x = GameState.projX;
         int y = GameState.projY;
         if (x == 0 && y == 0) {
            break;
         }

         GLLib.setColor(16777215);
         GLLib.fillArc(graphics, x - GameState.cameraX - 3, y - 7 - GameState.cameraY, 4, 4, 0, 360);
      }
   }

   /**
    * Sends the ball off a unit as a mode 0 kick whose strength falls with the unit's defense.
    * Example: defense 65 at powerScale 100 gives 1600 - 140 = 1460, which a checked unit that
    * turned cuts to 876; defense under 60 adds a fifth.
    */
   protected static void applyKickEffect(Unit unit) {
      int power = (1600 - (unit.defense - 55) * 14) * GameState.powerScale / 100;
      if (unit.checked && unit.faceDir != unit.prevDirection) {
         power = power * 3 / 5;
      }

      if (unit.defense - 55 < 5) {
         power += power / 5;
      }

      // A unit that is not fast uses a tenth of the power along its velocity, quadrupled, from the
      // ball.
      if (!unit.fast) {
         power /= 10;
         Unit.scaleOffset(power, unit.velX, unit.velY, 0);
         Unit.offsetX <<= 2;
         Unit.offsetY <<= 2;
      }

      if (unit.fast) {
         Unit.scaleOffset(power, unit.worldX - unit.aimX, unit.worldY - unit.aimY, 0);
         Unit.scaleOffset(power, unit.velX, unit.velY, 0);
         // A fast unit kicks from its own position with the offset times 5, unless a spin is
         // pending: then it kicks from the ball with half the offset and clears the pending spin.
         if (!pendingSpin) {
            Unit.offsetX *= 5;
            Unit.offsetY *= 5;
            launchBall(0, unit.worldX + Unit.offsetX, unit.worldY + Unit.offsetY, 0, -1, -1);
         } else {
            Unit.offsetX >>= 1;
            Unit.offsetY >>= 1;
            pendingSpin = false;
            launchBall(0, ball.worldX + Unit.offsetX, ball.worldY + Unit.offsetY, 0, -1, -1);
         }
      } else {
         launchBall(0, ball.worldX + Unit.offsetX, ball.worldY + Unit.offsetY, 0, -1, -1);
      }

      GameState.playSound(20);
   }

   /**
    * True when x, y lies within 426 of the segment from the ball to the trail step ahead ticks on;
    * modes 6 and 7 have no trail and give false. trailIndex + ahead must stay below 200.
    */
   public static boolean canReach(int x, int y, int ahead) {
      boolean hit;
      if (ballMode != 7 && ballMode != 6) {
         int index = trailIndex + ahead;
         hit = GameState.nearSegment(x, y, ball.worldX, ball.worldY, trailX[index], trailY[index], 426);
      } else {
         hit = false;
      }

      return hit;
   }

   /**
    * Deflects the ball off a unit and rebuilds its trail from the unit's position. Slot 0 uses a
    * random power between angleMin * 16 and angleMax * 16 and reacts to its save action; other
    * slots redirect at power 178, about 70% of the speed (power is out of 256).
    */
   protected static void aimFromUnit(Unit unit) {
      boolean keepLift = true;
      int power;
      if (unit.slot == 0) {
         power = GameState.randomRange(angleMin * 16, angleMax * 16);
      } else {
         power = 178;
      }

      // Other slots send the ball within 45 degrees of the unit's facing, at 45 degrees per
      // faceDir step, at the same speed; y takes the negated sine.
      if (unit.slot != 0) {
         int speed = GameState.vectorLength(ball.velX, ball.velY);
         int angle = GameState.randomRange(-45, 45) + unit.faceDir * 45;
         ball.velY = -(GLLib.sin(GLLib.toAngle(angle)) * speed) >> MathUtil.trigShift;
         ball.velX = speed * GLLib.cos(GLLib.toAngle(angle)) >> MathUtil.trigShift;
         // Kick -1 matches none of the axis flips in setVelocityKick, so only the scaling and
         // rebound drag apply.
         setVelocityKick(-1, power);
         keepLift = false;
      } else if (unit.faceDir != 0 && unit.faceDir != 4) {
         // A slot 0 unit in state 7 facing sideways picks the deflection by action; any other
         // sideways slot 0 just reverses x.
         if (unit.slot == 0 && unit.state == 7 && unit.animAction != 102) {
            boolean highSave = unit.animAction != 104 && unit.animAction != 103 && unit.animAction != 122;
            boolean midSave = unit.animAction == 122 || unit.animAction == 123;
            boolean flipSide = unit.animAction == 103 || unit.animAction == 105 || unit.animAction == 114 || unit.animAction == 100;
            // High saves knock a falling ball back up; the others reverse x instead.
            if (highSave && ball.velZ < 0) {
               setVelocityKick(1, power);
            } else {
               setVelocityKick(3, power);
               ball.velX = -ball.velX;
            }

            if (midSave) {
               ball.velX = ball.velX << 1;
               ball.velZ = GameState.randomRange(12, 15) << 8;
               if (unit.animAction == 122) {
                  ball.velZ = GameState.randomRange(8, 12) << 8;
                  ball.velX = -ball.velX << 1;
               }
            } else if (ball.aimY >> 8 <= GameState.fieldBottom >> 1 && ball.aimY >> 8 >= GameState.fieldTop >> 1) {
               if (highSave) {
                  if (midSave) {
                     ball.velX = ball.velX << 1;
                  } else {
                     ball.velX = GameState.randomRange(0, 1) == 0 ? ball.velX << 1 : -ball.velX << 2;
                  }

                  ball.velZ = GameState.randomRange(12, 15) << 8;
               } else if (midSave) {
                  ball.velX = -ball.velX * 6;
                  ball.velZ = 2048;
                  keepLift = false;
               } else {
                  ball.velX = -ball.velX;
                  keepLift = false;
               }
            } else {
               ball.velY = (GameState.randomRange(8, 10) << 8) * Unit.kickFactor / 10;
               if (flipSide) {
                  ball.velY = -ball.velY;
               }
            }
         } else {
            setVelocityKick(3, power);
            keepLift = false;
         }
      } else {
         // Facings 0 and 4 reverse y; actions 122 and 123 also quadruple it, lift by 8 to 12 units
         // and reverse x when randomRange(0, 2) is above 0.
         setVelocityKick(2, power);
         if (unit.animAction == 122 || unit.animAction == 123) {
            ball.velY = ball.velY << 2;
            ball.velZ = GameState.randomRange(8, 12) << 8;
            if (GameState.randomRange(0, 2) > 0) {
               ball.velX = -ball.velX;
            }
         } else {
            keepLift = false;
         }
      }

      // Horizontal speed is capped at ±2560 per axis before the direction is recomputed; a stopped
      // ball keeps direction 0, 0.
      ball.velX = GameState.clamp(ball.velX, -2560, 2560);
      ball.velY = GameState.clamp(ball.velY, -2560, 2560);
      int speed = GameState.vectorLength(ball.velX, ball.velY);
      dirX = 0;
      dirY = 0;
      if (speed != 0) {
         dirX = (ball.velX << 8) / speed;
         dirY = (ball.velY << 8) / speed;
      }

      // Unless a branch set the lift, velZ is random between half and all of the new horizontal
      // speed.
      if (!keepLift) {
         ball.velZ = GameState.randomRange(speed >> 1, speed);
      }

      ball.worldX = unit.worldX;
      ball.worldY = unit.worldY;
      simulateFlight(-1, 0);
   }

   /**
    * Like canReach, but for ahead above 0 it tests the segment between trail steps ahead - 1 and
    * ahead from trailIndex instead of starting at the ball.
    */
   public static boolean canReachLine(int x, int y, int ahead) {
      boolean hit;
      if (ballMode != 7 && ballMode != 6) {
         if (ahead == 0) {
            hit = GameState.nearSegment(x, y, ball.worldX, ball.worldY, trailX[trailIndex], trailY[trailIndex], 426);
         } else {
            int index = trailIndex + ahead;
            hit = GameState.nearSegment(x, y, trailX[index - 1], trailY[index - 1], trailX[index], trailY[index], 426);
         }
      } else {
         hit = false;
      }

      return hit;
   }

   /**
    * Steers the ball in mode 7 to x, y over steps ticks; 0 steps counts as 1. Integer division can
    * fall short by less than steps units. Example: dx 1000 over 3 steps moves 333 per tick, 999 in
    * all.
    */
   protected static void moveBallTo(int x, int y, int steps) {
      if (steps == 0) {
         steps = 1;
      }

      kickDeadline = GLLib.currentTime + steps;
      int dx = x - ball.worldX;
      int dy = y - ball.worldY;
      // the aim is where the ball goes, as every reader takes it
      ball.aimX = x;
      ball.aimY = y;
      ball.velX = dx / steps;
      ball.velY = dy / steps;
      // With accel zeroed, mode 7 in moveStep keeps the velocity and only gravity 512 acts while
      // the ball is off the ground.
      ball.gravity = 512;
      ball.accelX = 0;
      ball.accelY = 0;
      ballMode = 7;
   }

   // Precomputes the ball path into the trail arrays; curve > 0 bends it sideways.
   private static void simulateFlight(int curve, int curveSide) {
      // The whole live ball state is saved and put back at the end, so the dry run leaves the ball
      // where it was. dirX, dirY and extraDamping are not saved, so the curve's new direction and
      // a cleared extraDamping carry over.
      int startX = ball.worldX;
      int startY = ball.worldY;
      int startZ = ball.worldZ;
      int savedVelX = ball.velX;
      int savedVelY = ball.velY;
      int savedVelZ = ball.velZ;
      int savedAccelX = ball.accelX;
      int savedAccelY = ball.accelY;
      int savedGravity = ball.gravity;
      boolean savedDirty = trailDirty;
      boolean savedReleased = released;
      // Each step runs stepPhysics and then adds the velocity, as a live tick does. The first pass
      // records steps until the ball first touches the ground or, for a curved mode 2 shot,
      // reaches its aim.
      Level.pendingIndex = -1;
      int endIndex = -1;
      int i = 0;

      while (i < 200) {
         released = false;
         trailDirty = false;
         ball.stepPhysics();
         ball.worldX += ball.velX;
         ball.worldY += ball.velY;
         ball.worldZ += ball.velZ;
         // With no last owner, the first five steps give back dampenTable percent of their
         // movement; only step 0 loses 40%.
         if (i < 5 && Unit.lastOwner == null) {
            ball.worldX -= ball.velX * dampenTable[i] / 100;
            ball.worldY -= ball.velY * dampenTable[i] / 100;
         }

         // A curved mode 2 shot ends the flight pass once it is at or above aim height and at or
         // past aimX on the far side from its start.
         if (ballMode == 2 && curve > 0 && ball.worldZ >= ball.aimZ && (startX > 0 ? ball.worldX >= ball.aimX : ball.worldX <= ball.aimX)) {
            trailX[i] = ball.worldX;
            trailY[i] = ball.worldY;
            trailZ[i] = ball.worldZ;
            trailReleasedFlags[i] = released;
            trailDirtyFlags[i] = trailDirty;
            endIndex = i;
            break;
         }

         if (ball.worldZ >= 0) {
            trailX[i] = ball.worldX;
            trailY[i] = ball.worldY;
            trailZ[i] = ball.worldZ;
            trailReleasedFlags[i] = released;
            trailDirtyFlags[i] = trailDirty;
            i++;
            continue;
         }

         // The first step below ground is flattened to 0 and ends the flight pass; modes 1 and 10
         // also take that point as the aim. If no step lands within 200, endIndex stays -1 and
         // neither the curve nor the roll runs.
         ball.worldZ = 0;
         trailX[i] = ball.worldX;
         trailY[i] = ball.worldY;
         trailZ[i] = ball.worldZ;
         trailReleasedFlags[i] = released;
         trailDirtyFlags[i] = trailDirty;
         if (ballMode != 10 && ballMode != 1) {
            endIndex = i;
         } else {
            ball.aimX = ball.worldX;
            ball.aimY = ball.worldY;
            endIndex = i;
         }
         break;
      }

      if (curve > 0 && endIndex != -1) {
         // Without a given side, a mode 2 shot curves by GameState.ballYCheck against ballYBase +
         // 52. Other starts curve -1 unless they begin in a corner beyond 131328 by 82432, whose
         // sign rule differs per quadrant. Example: start 133000, 84000 gives -1; 50000, 84000
         // gives +1.
         if (curveSide == 0) {
            if (ballMode == 2) {
               if (GameState.ballYCheck <= GameState.ballYBase + 52) {
                  curveSide = -1;
               } else {
                  curveSide = 1;
               }
            } else if (startX > 0) {
               if (startY > 0) {
                  if (startX > 131328 && startY > 82432) {
                     curveSide = -1;
                  } else {
                     curveSide = 1;
                  }
               } else if (startX <= 131328 || startY >= -82432) {
                  curveSide = -1;
               } else {
                  curveSide = 1;
               }
            } else if (startY > 0) {
               if (startX >= -131328 || startY <= 82432) {
                  curveSide = -1;
               } else {
                  curveSide = 1;
               }
            } else if (startX < -131328 && startY < -82432) {
               curveSide = -1;
            } else {
               curveSide = 1;
            }
         }

         // along is the distance to the end point along the launch direction; radius is curve
         // percent of it and offset puts the chord's middle at the circle's centre. Example: curve
         // 100 makes radius equal along.
         int along = GLLib.abs(((trailX[endIndex] - startX) * dirX >> 8) + ((trailY[endIndex] - startY) * dirY >> 8));
         int radius = curve * along / 100;
         int offset = radius - along / 2;
         int base = GameState.fixedSqrt((radius >> 8) * radius - along * (along >> 8) / 4);

         // Each point moves sideways by bend - base. At the start (projection 0) and at the chord
         // end (projection along), the two fixedSqrt arguments reduce to the same value, radius
         // squared minus along squared over 4. So, up to the >>8 rounding, both ends stay in place
         // and only the middle bows out.
         for (int k = 0; k <= endIndex; k++) {
            int px = trailX[k];
            int py = trailY[k];
            // Each point is rebuilt from its projection on the direction only, so any sideways
            // offset it had is replaced by the bow, and heights stay as they were.
            int proj = ((px - startX) * dirX >> 8) + ((py - startY) * dirY >> 8) + offset;
            int bend = GameState.fixedSqrt((proj >> 8) * 2 * radius - (proj >> 8) * proj);
            int newX = ((proj - offset) * dirX >> 8) - ((bend - base) * (dirY * curveSide) >> 8) + startX;
            // With curveSide -1, y is worked mirrored and negated back, which flips the sideways
            // term to the other side of the chord.
            int newY = ((proj - offset) * (dirY * curveSide) >> 8) + ((bend - base) * dirX >> 8) + curveSide * startY;
            trailX[k] = newX;
            trailY[k] = newY * curveSide;
         }

         // After bending, the roll starts from the end point with the same horizontal speed along
         // the last step's direction; a one-point flight leaves the ball with no direction or
         // speed.
         if (endIndex > 0) {
            int stepX = trailX[endIndex] - trailX[endIndex - 1];
            int stepY = trailY[endIndex] - trailY[endIndex - 1];
            int stepLen = GameState.vectorLength(stepX, stepY);
            dirX = (stepX << 8) / stepLen;
            dirY = (stepY << 8) / stepLen;
            int speed = GameState.vectorLength(ball.velX, ball.velY);
            ball.velX = dirX * speed >> 8;
            ball.velY = speed * dirY >> 8;
            ball.worldX = trailX[endIndex];
            ball.worldY = trailY[endIndex];
            ball.worldZ = trailZ[endIndex];
         } else {
            dirX = 0;
            dirY = 0;
            ball.velX = 0;
            ball.velY = 0;
         }
      }

      // Second pass: the ball rolls on from the step after the landing with the same physics,
      // clamped to the ground, up to the 200th step.
      if (endIndex != -1) {
         endIndex++;

         for (; endIndex < 200; endIndex++) {
            // A mode 0 kick with extraDamping that slows to 1024 takes its current spot as the aim
            // and drops the extra damping.
            if (ballMode == 0 && extraDamping && GameState.vectorLength(ball.velX, ball.velY) <= 1024) {
               ball.aimX = ball.worldX;
               ball.aimY = ball.worldY;
               extraDamping = false;
            }

            // Once the ball stops, the last point is copied into at most the next 10 slots and the
            // pass ends; later slots keep older values.
            if (ball.velX == 0 && ball.velY == 0 && ball.velZ == 0) {
               for (int k = endIndex; k < endIndex + 10 && k < 200; k++) {
                  trailX[k] = trailX[endIndex - 1];
                  trailY[k] = trailY[endIndex - 1];
                  trailZ[k] = trailZ[endIndex - 1];
                  trailReleasedFlags[k] = released;
                  trailDirtyFlags[k] = trailDirty;
               }
               break;
            }

            released = false;
            trailDirty = false;
            ball.stepPhysics();
            ball.worldX += ball.velX;
            ball.worldY += ball.velY;
            ball.worldZ += ball.velZ;
            if (ball.worldZ < 0) {
               ball.worldZ = 0;
            }

            trailX[endIndex] = ball.worldX;
            trailY[endIndex] = ball.worldY;
            trailZ[endIndex] = ball.worldZ;
            trailReleasedFlags[endIndex] = released;
            trailDirtyFlags[endIndex] = trailDirty;
         }
      }

      ball.worldX = startX;
      ball.worldY = startY;
      ball.worldZ = startZ;
      ball.velX = savedVelX;
      ball.velY = savedVelY;
      ball.velZ = savedVelZ;
      ball.accelX = savedAccelX;
      ball.accelY = savedAccelY;
      ball.gravity = savedGravity;
      trailDirty = savedDirty;
      released = savedReleased;
      // In game modes 10 and 14, a stage 0 ball at height 1 (a ground launch) is copied into the
      // snapshot up to and including its first point below height 20; otherwise the current
      // trailIndex is kept as the snapshot length before the reset.
      if (GameState.gameMode == 14 || GameState.gameMode == 10) {
         if (Level.stageId == 0 && ball.worldZ == 1) {
            for (int k = 0; k < trailX.length; k++) {
               snapX[k] = trailX[k];
               snapY[k] = trailY[k];
               snapZ[k] = trailZ[k];
               if (snapZ[k] < 20) {
                  break;
               }
            }
         } else {
            savedTrailCount = trailIndex;
         }
      }

      trailIndex = 0;
   }

   /**
    * Also sets mode 6, where updateMovement adds the zero velocity and moveStep pins the aim to
    * the ball.
    */
   public static void placeBall(int x, int y) {
      ball.worldX = x;
      ball.worldY = y;
      ball.worldZ = 0;
      ball.velX = 0;
      ball.velY = 0;
      ball.velZ = 0;
      ballMode = 6;
   }

   /**
    * unit takes the ball: select makes it Unit.ballOwner (onGainBall).
    */
   protected static void setHolder(Unit unit) {
      unit.select();
      ownerHolding = true;
   }

   /**
    * The keeper's catch: unit takes the ball and holds it, so the ball stops at its feet.
    */
   protected static void grab(Unit unit) {
      setHolder(unit);
      holdBall = true;
      placeBall(unit.worldX, unit.worldY);
   }

   /**
    * Appends a one-shot effect actor, drawn like the splash (kind 81) until sequence seq ends, at
    * the screen point of x, y, z.
    */
   protected static void spawnEffect(int seq, int x, int y, int z, int tag, int arg) {
      // The sequence plays once and render advances it itself. Its screen position is fixed at
      // spawn time with the camera subtracted, so it does not follow later camera moves.
      // actorCount must be below the array's capacity.
      Ball effect = new Ball();
      effect.init(81, null, true);
      effect.sprite.setSequence(seq, 1);
      effect.spawnTag = tag;
      effect.spawnArg = arg;
      GameState.projectPoint(x, y, z);
      effect.sprite.setPosition(GameState.projX - GameState.cameraX, GameState.projY - GameState.cameraY);
      actors[actorCount++] = effect;
   }

   /**
    * Turns the ball into a mode 3 rebound: rebound gravity and drag, then kick 1, 2 or 3 reverses
    * z, y or x, and all three axes scale by power / 256 (16 keeps a sixteenth, 400 about 156%).
    * Only x and y are clamped to ±2560. Example: velX 2000, kick 3, power 200 gives -1563.
    */
   private static void setVelocityKick(int kick, int power) {
      ball.gravity = reboundGravity;
      dampenLow = reboundGroundDrag;
      dampenHigh = reboundAirDrag;
      if (kick == 1) {
         ball.velZ = -ball.velZ;
      } else if (kick == 2) {
         ball.velY = -ball.velY;
      } else if (kick == 3) {
         ball.velX = -ball.velX;
      }

      ball.velX = ball.velX * power >> 8;
      ball.velY = ball.velY * power >> 8;
      ball.velZ = ball.velZ * power >> 8;
      ball.velX = GameState.clamp(ball.velX, -2560, 2560);
      ball.velY = GameState.clamp(ball.velY, -2560, 2560);
      int dist = GameState.vectorLength(ball.velX, ball.velY);
      // A stopped ball falls back to direction 16, 16 so later drag still has a direction.
      if (dist != 0) {
         dirX = (ball.velX << 8) / dist;
         dirY = (ball.velY << 8) / dist;
      } else {
         dirX = 16;
         dirY = 16;
      }

      ballMode = 3;
      trailDirty = true;
      released = true;
   }

   public final void updateScreen() {
      GameState.projectPoint(this.worldX, this.worldY, this.worldZ);
      this.screenX = GameState.projX;
      this.screenY = GameState.projY;
   }

   final void setSeq(int sequence) {
      if (this.sprite != null) {
         this.sprite.setSequence(sequence, -1);
      }
   }

   /**
    * The transform follows bit 0 of the flags after each change; without a sprite, flipX is left
    * as it was.
    */
   final void addFlag(int flag) {
      this.flagBits |= flag;
      if ((this.flagBits & 1) == 0) {
         if (this.sprite != null) {
            this.sprite.setTransform(0);
            this.flipX = false;
         }
      } else if (this.sprite != null) {
         this.sprite.setTransform(2);
         this.flipX = true;
      }
   }

   final void clearFlag(int flag) {
      this.flagBits &= ~flag;
      if ((this.flagBits & 1) == 0) {
         if (this.sprite != null) {
            this.sprite.setTransform(0);
            this.flipX = false;
         }
      } else if (this.sprite != null) {
         this.sprite.setTransform(2);
         this.flipX = true;
      }
   }

   /**
    * Second half of the ball's tick, after updateMovement has moved it: it sets the velocity to
    * the next trail step, resolves goal, net and wall contacts for that step, refreshes the aim
    * when asked, and fills pathBuf. Modes 6, 7 and unknown modes leave the block early and skip
    * the trail and collision work.
    */
   public final void moveStep() {
      // Under handicap 1, a ground ball that is moving adds its projected spot to the four-entry
      // ring.
      if (GameState.handicap == 1 && (this.velX != 0 || this.velY != 0) && this.worldZ == 0) {
         GameState.projectPoint(this.worldX, this.worldY, this.worldZ);
         recentPoints[recentHead * 3] = GameState.projX;
         recentPoints[recentHead * 3 + 1] = GameState.projY;
         recentPoints[recentHead * 3 + 2] = 0;
         recentHead = (recentHead + 1) % 4;
      }

      follow: {
         switch (ballMode) {
            case 0:
               // Every 10 ticks after release, a mode 0 ball whose aim has drifted more than 1280
               // from the trail point 9 steps ahead is marked for a new aim.
               if (released) {
                  trailCounter++;
                  if (!trailDirty && trailCounter == 10) {
                     if (GameState.vectorLength(this.aimX - trailX[trailIndex + 10 - 1], this.aimY - trailY[trailIndex + 10 - 1]) > 1280) {
                        trailDirty = true;
                     }

                     trailCounter = 0;
                  }
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
               break;
            case 6:
               this.aimX = this.worldX;
               this.aimY = this.worldY;
               break follow;
            case 7:
               // Mode 7 takes accel off while it does not flip the sign, and gravity only while
               // airborne; once all three axes are zero the ball rests in mode 6.
               if ((this.velX - this.accelX) * this.accelX >= 0) {
                  this.velX -= this.accelX;
               } else {
                  this.velX = 0;
               }

               if ((this.velY - this.accelY) * this.accelY >= 0) {
                  this.velY -= this.accelY;
               } else {
                  this.velY = 0;
               }

               if (this.worldZ > 0) {
                  this.velZ -= this.gravity;
               } else {
                  this.velZ = 0;
               }

               if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
                  this.worldZ = 0;
                  ballMode = 6;
               }
               break follow;
            default:
               break follow;
         }

         // updateMovement has already moved trailIndex on, so this is the step to the next trail
         // point; the collision tests use position plus this velocity.
         this.velX = trailX[trailIndex] - this.worldX;
         this.velY = trailY[trailIndex] - this.worldY;
         this.velZ = trailZ[trailIndex] - this.worldZ;
         released |= trailReleasedFlags[trailIndex];
         trailDirty |= trailDirtyFlags[trailIndex];
         if (!GameState.debugView) {
            // goal collisions are tested on the positive side only
            boolean mirrored = this.worldX < 0;
            if (mirrored) {
               this.velX = -this.velX;
               this.worldX = -this.worldX;
               dirX = -dirX;
               trailX[trailIndex] = -trailX[trailIndex];
            }

            netContact = -1;
            // Before the ball has first been inside a goal volume, the back net sits at
            // fieldRightEdge.
            int goalBackX = GameState.fieldRight << 8;
            if (!fenceReached) {
               if (isInsideField()) {
                  fenceReached = true;
                  goalBackX = GameState.fieldRight << 8;
               } else {
                  goalBackX = GameState.fieldRightEdge << 8;
               }
            }

            // Each continue re-tests the same tick after a rebound has moved the ball and changed
            // its velocity, so several contacts can resolve in one tick; break check leaves to the
            // unmirroring.
            while (true) {
               check: {
                  // Goal tests run only within 12032 of the goal plane, and in front of it only
                  // while the ball is moving toward it.
                  if (this.worldX > (GameState.fieldLeft << 8) - 12032 && (this.worldX >= GameState.fieldLeft << 8 || this.velX >= 0)) {
                     if (this.velX > 0) {
                        // These bands only set GameState.bounced, but any collidePlane hit also
                        // moves the ball next to the plane.
                        if (!this.collidePlane(
                           3,
                           GameState.fieldLeft << 8,
                           (GameState.borderSize << 7) + (GameState.fieldTop << 8),
                           (GameState.fieldTop << 8) + (GameState.borderSize << 7) + 7680,
                           GameState.fieldZ << 8,
                           0
                        )) {
                           if (this.collidePlane(
                                 3,
                                 GameState.fieldLeft << 8,
                                 (GameState.fieldBottom << 8) + (GameState.borderSize << 7) + 7680,
                                 (GameState.borderSize << 7) + (GameState.fieldBottom << 8),
                                 GameState.fieldZ << 8,
                                 0
                              )
                              || this.collidePlane(3, GameState.fieldLeft << 8, GameState.fieldTop << 8, GameState.fieldBottom << 8, GameState.fieldZ << 8, 5120)) {
                              GameState.bounced = true;
                           }
                        } else {
                           GameState.bounced = true;
                        }
                     }

                     // A crossing within borderSize of either post's y (only the outer half in
                     // game mode 10) takes the post branch below; otherwise the nets, bar and roof
                     // are tested.
                     if (!this.collidePlane(
                        3,
                        GameState.fieldLeft << 8,
                        (GameState.fieldTop << 8) - (GameState.borderSize << 8),
                        (GameState.fieldTop << 8) + (GameState.gameMode == 10 ? 0 : GameState.borderSize << 8),
                        GameState.fieldZ << 8,
                        0
                     )) {
                        if (!this.collidePlane(
                           3,
                           GameState.fieldLeft << 8,
                           (GameState.fieldBottom << 8) - (GameState.gameMode == 10 ? 0 : GameState.borderSize << 8),
                           (GameState.borderSize << 8) + (GameState.fieldBottom << 8),
                           GameState.fieldZ << 8,
                           0
                        )) {
                           // side nets
                           if (this.collidePlane(2, GameState.fieldTop + 3 << 8, (GameState.fieldLeft << 8) + (GameState.borderSize << 7) - 768, goalBackX, GameState.fieldZ << 8, 0)) {
                              setVelocityKick(2, 16);
                              netContact = 0;
                              continue;
                           }

                           if (this.collidePlane(2, GameState.fieldBottom << 8, (GameState.fieldLeft << 8) + (GameState.borderSize << 7) - 768, goalBackX, GameState.fieldZ << 8, 0)) {
                              setVelocityKick(2, 16);
                              netContact = 3;
                              continue;
                           }

                           // crossbar
                           if (this.velX > 0
                              && this.collidePlane(
                                 3,
                                 GameState.fieldLeft << 8,
                                 GameState.fieldTop << 8,
                                 GameState.fieldBottom << 8,
                                 (GameState.fieldZ << 8) + (GameState.gameMode == 14 ? GameState.borderSize << 10 : GameState.borderSize << 7),
                                 (GameState.fieldZ << 8) - (GameState.gameMode != 15 && GameState.gameMode != 10 ? GameState.borderSize << 10 : 0)
                              )) {
                              if (GameState.gameMode == 14) {
                                 GameState.sweepActive = true;
                                 GameState.playCue(GameState.tuning[5][0]);

                                 for (int index = trailIndex; index < snapX.length; index++) {
                                    snapX[index] = 0;
                                    snapY[index] = 0;
                                    snapZ[index] = 0;
                                 }
                              }

                              setVelocityKick(3, 200);
                              GameState.projectPoint(ball.worldX, ball.worldY, ball.worldZ);
                              GameState.freezeView = true;
                              netContact = 3;
                              // After reversing at 200/256, velX is redrawn toward three quarters
                              // of itself and velZ takes the rest of |velX| + |velZ|, with a
                              // random sign.
                              int speed = GameState.vectorLength(this.velX, this.velZ);
                              if (GameState.randomRange(0, 0) == 0) {
                                 this.velX = GameState.randomRange(this.velX, this.velX * 3 / 4);
                              } else {
                                 this.velX = GameState.randomRange(-this.velX, this.velX >> 1);
                              }

                              this.velZ = speed - GLLib.abs(this.velX);
                              if (GameState.randomRange(0, 1) == 0) {
                                 this.velZ = -this.velZ;
                              }

                              Unit.setKickVector(256, ball.velX, ball.velY);
                              dirX = Unit.offsetX;
                              dirY = Unit.offsetY;
                              // A ball left on or in front of the goal plane while moving in is
                              // put one unit behind it, so the next tick does not hit the same bar
                              // again.
                              if (this.velX > 0 && this.worldX + ball.velX >> 8 <= GameState.fieldLeft) {
                                 this.worldX = GameState.fieldLeft + 1 << 8;
                              }

                              GameState.playSound(26);
                              if (1 - Level.stateA == 0 && Level.stateB != 0) {
                                 GameState.playSound(48);
                                 continue;
                              }

                              if (Level.stateB != 0 && GameState.gameMode != 14) {
                                 GameState.playSound(49);
                              }
                              continue;
                           }

                           // goal roof
                           if (this.collidePlane(1, GameState.fieldZ << 8, GameState.fieldLeft << 8, goalBackX, GameState.fieldBottom << 8, GameState.fieldTop << 8)) {
                              if (GameState.gameMode == 14) {
                                 for (int index = trailIndex; index < snapX.length; index++) {
                                    snapX[index] = 0;
                                    snapY[index] = 0;
                                    snapZ[index] = 0;
                                 }
                              }

                              // A rising ball under the roof drops to a sixteenth of its speed and
                              // is re-tested; a falling one on top bounces off at 400/256 and
                              // leaves the checks.
                              if (this.velZ > 0) {
                                 setVelocityKick(1, 16);
                                 netContact = 3;
                                 continue;
                              }

                              setVelocityKick(1, 400);
                              netContact = 3;
                              break check;
                           }

                           // back net
                           if (this.collidePlane(3, goalBackX, GameState.fieldTop + 3 << 8, GameState.fieldBottom << 8, GameState.fieldZ << 8, 0)) {
                              if (this.collidePlane(
                                 3,
                                 goalBackX,
                                 GameState.fieldTop << 8,
                                 GameState.fieldTop + GLLib.abs(GameState.fieldBottom - GameState.fieldTop) / 3 << 8,
                                 GameState.fieldZ << 8,
                                 0
                              )) {
                                 netContact = 0;
                              } else if (this.collidePlane(
                                 3,
                                 goalBackX,
                                 GameState.fieldBottom - GLLib.abs(GameState.fieldBottom - GameState.fieldTop) / 3 << 8,
                                 GameState.fieldBottom << 8,
                                 GameState.fieldZ << 8,
                                 0
                              )) {
                                 netContact = 1;
                              } else {
                                 netContact = 2;
                              }

                              setVelocityKick(3, 16);
                              continue;
                           }
                           break check;
                        }
                     }

                     // post hit
                     GameState.sweepDone = true;
                     // A post hit reverses x at 200/256; velY then takes the rest of |velX| +
                     // |velY|, and both signs are random.
                     GameState.shotCount++;
                     setVelocityKick(3, 200);
                     GameState.projectPoint(ball.worldX, ball.worldY, ball.worldZ);
                     GameState.freezeView = true;
                     if (this.collidePlane(
                        3,
                        GameState.fieldLeft << 8,
                        (GameState.fieldTop << 8) - (GameState.borderSize << 7),
                        (GameState.borderSize << 7) + (GameState.fieldTop << 8),
                        GameState.fieldZ << 8,
                        0
                     )) {
                        netContact = 0;
                     } else {
                        netContact = 3;
                     }

                     int speed = GameState.vectorLength(this.velX, this.velY);
                     if (GameState.randomRange(0, 1) == 0) {
                        this.velX = -this.velX;
                     }

                     this.velY = speed - GLLib.abs(this.velX);
                     if (GameState.randomRange(0, 1) == 0) {
                        this.velY = -this.velY;
                     }

                     Unit.setKickVector(256, ball.velX, ball.velY);
                     dirX = Unit.offsetX;
                     dirY = Unit.offsetY;
                     if (this.velX > 0 && this.worldX + ball.velX >> 8 <= GameState.fieldLeft) {
                        this.worldX = GameState.fieldLeft + 1 << 8;
                     }

                     GameState.playSound(26);
                     if (1 - Level.stateA == 0 && Level.stateB != 0) {
                        GameState.playSound(48);
                        continue;
                     }

                     if (Level.stateB != 0) {
                        GameState.playSound(49);
                     }
                     continue;
                  }
               }

               if (mirrored) {
                  this.velX = -this.velX;
                  this.worldX = -this.worldX;
                  dirX = -dirX;
                  trailX[trailIndex] = -trailX[trailIndex];
               }

               // Any contact this tick rebuilds the trail from the new velocity, which also
               // restarts trailIndex at 0; in game mode 10 the snapshot ahead is cleared first.
               if (netContact != -1) {
                  if (GameState.gameMode == 10) {
                     for (int index = trailIndex; index < snapX.length; index++) {
                        snapX[index] = 0;
                        snapY[index] = 0;
                        snapZ[index] = 0;
                     }
                  }

                  simulateFlight(-1, 0);
               }

               if (netContact != -1) {
                  // The net on the ball's side plays the contact animation: 2 by default, 12 for
                  // 0, 14 for 1 and 28 for 3, plus 1 on the positive side. Results of 28 or more
                  // add handicap * 2, the rest handicap * 4. Example: contact 1 on the positive
                  // side at handicap 1 gives 19.
                  Ball net = this.worldX < 0 ? sideBallB : sideBallA;
                  int anim = 2;
                  if (netContact == 0) {
                     anim = 12;
                  } else if (netContact == 1) {
                     anim = 14;
                  } else if (netContact == 3) {
                     anim = 28;
                  }

                  int sideAnim = anim + (this.worldX < 0 ? 0 : 1);
                  net.playAnimEx(sideAnim >= 28 ? sideAnim + (GameState.handicap << 1) : sideAnim + (GameState.handicap << 2), true, false);
               }

               // field walls
               if (this.velY > 0
                  && this.worldY > 86272
                  && this.collidePlane(2, GameState.nearWallY << 8, GameState.nearWallMin << 8, GameState.nearWallMax << 8, GameState.wallHeight << 8, 0)) {
                  // A wall contact reverses the matching axis at 200/256, rebuilds the trail and
                  // ends the checks for this tick.
                  setVelocityKick(2, 200);
                  simulateFlight(-1, 0);
                  break;
               }

               if (this.velY < 0
                  && this.worldY < -86272
                  && this.collidePlane(2, GameState.farWallY << 8, GameState.farWallMin << 8, GameState.farWallMax << 8, GameState.wallHeight << 8, 0)) {
                  setVelocityKick(2, 200);
                  simulateFlight(-1, 0);
                  break;
               }

               if (this.velX > 0
                  && this.worldX > 135168
                  && this.collidePlane(3, GameState.rightWallX << 8, GameState.rightWallMin << 8, GameState.rightWallMax << 8, GameState.wallHeight << 8, 0)) {
                  setVelocityKick(3, 200);
                  simulateFlight(-1, 0);
                  break;
               }

               if (this.velX < 0
                  && this.worldX < -86272
                  && this.collidePlane(3, GameState.leftWallX << 8, GameState.leftWallMin << 8, GameState.leftWallMax << 8, GameState.wallHeight << 8, 0)) {
                  setVelocityKick(3, 200);
                  simulateFlight(-1, 0);
               }
               break;
            }
         }

         // An airborne ball outside mode 0 has its landing point found by flying a copy down with
         // gravity and drag and no bounce; every other case aims at the trail step 9 ahead.
         if (trailDirty) {
            // recompute where the ball will land
            if (ballMode != 0 && (this.worldZ > 0 || this.velZ != 0)) {
               int savedX = this.worldX;
               int savedY = this.worldY;
               int savedZ = this.worldZ;
               int savedVelX = this.velX;
               int savedVelY = this.velY;
               int savedVelZ = this.velZ;
               this.worldX += this.velX;
               this.worldY += this.velY;
               this.worldZ += this.velZ;
               this.accelX = dirX * dampenHigh >> 8;
               this.accelY = dirY * dampenHigh >> 8;

               while (this.worldZ > 0) {
                  this.velZ -= this.gravity;
                  this.computeAccel();
                  this.applyDrag();
                  this.worldX += this.velX;
                  this.worldY += this.velY;
                  this.worldZ += this.velZ;
               }

               this.aimX = this.worldX;
               this.aimY = this.worldY;
               this.worldX = savedX;
               this.worldY = savedY;
               this.worldZ = savedZ;
               this.velX = savedVelX;
               this.velY = savedVelY;
               this.velZ = savedVelZ;
            } else {
               this.aimX = trailX[trailIndex + 10 - 1];
               this.aimY = trailY[trailIndex + 10 - 1];
            }

            trailDirty = false;
         }

         // A ball with no velocity left rests in mode 6.
         if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.worldZ = 0;
            ballMode = 6;
         }
      }

      if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
         pathMoving = false;
      } else {
         pathMoving = true;
         // The points run back from the current position in quarter steps (pathCount / 2 + 1 = 4),
         // the last three beyond the previous position. Example: x 1000, prevX 600 gives 900, 800,
         // 700, 600, 500, 400, 300.
         int steps = pathCount / 2;
         if (ballMode == 2) {
            steps = pathCount / 2;
         }

         if (ballMode == 9) {
            steps = pathCount / 2;
         }

         for (int i = 0; i < pathCount; i++) {
            pathBuf[pathStride * i] = this.worldX - (this.worldX - this.prevX) / (steps + 1) * (i + 1);
            pathBuf[pathStride * i + 1] = this.worldY - (this.worldY - this.prevY) / (steps + 1) * (i + 1);
            pathBuf[pathStride * i + 2] = this.worldZ - (this.worldZ - this.prevZ) / (steps + 1) * (i + 1);
         }
      }
   }

   /**
    * Per-tick update chosen by kind: most scenery only animates, the ball moves then collides,
    * units move and copy their animation state, kind 200 targets move and score crossings, and
    * kind 210 tracks the sweep board.
    */
   final void tickState() {
      switch (this.kind) {
         case 30:
         case 33:
         case 34:
         case 35:
         case 37:
         case 41:
         case 48:
         case 103:
         case 104:
         case 106:
         case 109:
         case 110:
         case 112:
         case 113:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 120:
            this.advanceAnim();
            break;
         case 32:
         case 49:
            // Kinds 32, 38 and 49 animate only during a transition.
            if (GameState.transitionActive) {
               this.advanceAnim();
            }
            break;
         case 38:
            if (GameState.transitionActive) {
               this.advanceAnim();
            }
            break;
         case 80:
            // updateMovement must run before moveStep, since moveStep builds the velocity toward
            // the trail step that updateMovement has just moved to.
            this.updateMovement();
            this.moveStep();
            this.advanceAnim();
            break;
         case 90: {
            boolean attacking = Unit.attacking;
            this.attackTicks--;
            // Under auto play, kind 90 is triggered outside game modes 10, 14 and 15, and inside
            // them only on stages 0, 613, 633 and 640. In match mode 0 it is triggered while any
            // unit of either team has a hitCount of exactly 20.
            if (GameState.autoPlay) {
               if (GameState.gameMode != 10 && GameState.gameMode != 14 && GameState.gameMode != 15) {
                  attacking = true;
               } else if (!(Level.stageId == 0 || Level.stageId == 613) && Level.stageId != 640 && Level.stageId != 633) {
                  attacking = false;
               } else {
                  attacking = true;
               }
            } else if (Level.matchMode == 0) {
               for (int i = 0; i < 11; i++) {
                  if (Level.teamOne.units[i].hitCount == 20 || Level.teamTwo.units[i].hitCount == 20) {
                     attacking = true;
                     break;
                  }
               }
            }

            if (attacking) {
               this.attackTicks = 40;
            }

            // While triggered or within 40 ticks of it, sequence 40 can switch to a random 38 or
            // 39 when randomRange(0, 3) is 0, and a finished 38 or 39 picks a new one. When idle,
            // 38 and 39 drop straight back to 40.
            if (attacking || this.attackTicks > 0) {
               if (this.sprite.getSequence() == 40 && GameState.randomRange(0, 3) == 0) {
                  this.sprite.setSequence(GLLib.random(0, 2) + 38, 1);
                  break;
               }

               if (this.sprite.getSequence() != 38 && this.sprite.getSequence() != 39 || !this.sprite.isFinished()) {
                  this.advanceAnim();
                  break;
               }

               this.sprite.setSequence(GLLib.random(0, 2) + 38, 1);
               break;
            }

            if (this.sprite.getSequence() != 38 && this.sprite.getSequence() != 39) {
               this.advanceAnim();
               break;
            }

            this.sprite.setSequence(40, 1);
            break;
         }
         case 100:
         case 101:
            if (!GameState.transitionActive) {
               this.updateMovement();
            }

            this.advanceAnim();
            this.animTicks = this.sprite.getFrame();
            this.finished = this.sprite.finished();
            break;
         case 102:
            this.updateMovement();
            this.advanceAnim();
            this.animTicks = this.sprite.getFrame();
            this.finished = this.sprite.finished();
            break;
         case 200:
            // A hit ground target (frameIndex 6 or more) goes back to its idle sequence once the
            // hit animation ends; a hit zoned target stays on its last frame.
            if (this.finished) {
               if (this.frameIndex < 6) {
                  break;
               }

               this.sprite.setSequence((this.worldX > 0 ? 51 : 59) + this.frameIndex, -1);
               this.sprite.setTransform(0);
            }

            this.finished = this.sprite.isFinished();
            this.updateMovement();
            this.advanceAnim();
            // Runs only for a target not yet hit whose plane |x| the ball crossed during the last
            // step.
            if (this.celebrateTicks <= 0
               && GLLib.abs(ball.worldX) > GLLib.abs(this.worldX)
               && GLLib.abs(ball.prevX) <= GLLib.abs(this.worldX)) {
               // the ball crossed this target's plane during the last step
               int halfWidth = (GameState.goalSpan << 7) / 24;
               int halfHeight = (GameState.fieldZ << 7) / 8;
               // targetFocus is worked out once and cached, with -1 meaning not yet set. sqrt(h*h -
               // w*w) is the distance from an ellipse's centre to its foci, used for zone 2. Later
               // changes to goalSpan or fieldZ are not picked up.
               if (targetFocus == -1) {
                  targetFocus = GLLib.sqrt(halfHeight * halfHeight - halfWidth * halfWidth);
               }

               // The ball's y and z are interpolated to where it crossed the target's x. Example:
               // prevX 130000 and x 136000 against 135168 take 832/6000 of the step back.
               int crossY = ball.worldY - (ball.worldX - this.worldX) * (ball.worldY - ball.prevY) / (ball.worldX - ball.prevX);
               int crossZ = ball.worldZ - (ball.worldX - this.worldX) * (ball.worldZ - ball.prevZ) / (ball.worldX - ball.prevX);
               if (this.frameIndex < 6) {
                  if (GameState.gameMode == 15) {
                     crossY = GameState.focusX;
                     crossZ = GameState.focusY;
                  }

                  // Zoned target sizes scale by 8 for frames 0 and 3, 4 for 1 and 4, and 2 for 2
                  // and 5. Zone 0 is within a quarter of the size, zone 1 within a half, and zone
                  // 2 inside an ellipse on a box enlarged by 512 and 1024.
                  int scale = 3 - this.frameIndex % 3;
                  int focus = targetFocus << scale;
                  int width = halfWidth << scale;
                  int height = halfHeight << scale;
                  int zone;
                  if (GLLib.abs(this.worldY - crossY) < width >> 2 && GLLib.abs(this.worldZ - crossZ) < height >> 2) {
                     zone = 0;
                  } else if (GLLib.abs(this.worldY - crossY) < width >> 1 && GLLib.abs(this.worldZ - crossZ) < height >> 1) {
                     zone = 1;
                  } else {
                     width += 512;
                     height += 1024;
                     if (GLLib.abs(this.worldY - crossY) < width && GLLib.abs(this.worldZ - crossZ) < height) {
                        int nearDist = GLLib.sqrtLong(
                           (long)(this.worldY - crossY) * (this.worldY - crossY)
                              + (long)(this.worldZ - crossZ - focus) * (this.worldZ - crossZ - focus)
                        );
                        long dy2 = (long)(this.worldY - crossY) * (this.worldY - crossY);
                        long farZ = this.worldZ - crossZ + focus;
                        if (GLLib.sqrtLong((this.worldZ - crossZ + focus) * farZ + dy2) + nearDist < height << 1) {
                           zone = 2;
                        } else {
                           zone = -1;
                        }
                     } else {
                        zone = -1;
                     }
                  }

                  // A hit scores tuning[frameIndex][zone], plus tuning[8][zone] for a moving
                  // target and tuning[10][0] on a bonus stage in game mode 10. celebrateTicks 1
                  // then starts the badge in renderUnit.
                  if (zone >= 0) {
                     this.celebrateTicks = 1;
                     this.celebrateFrame = GameState.tuning[this.frameIndex][zone];
                     if (this.aimY != -1) {
                        this.celebrateFrame = GameState.tuning[8][zone] + this.celebrateFrame;
                     }

                     if (Level.bonusStage != -1 && GameState.gameMode == 10) {
                        this.celebrateFrame += GameState.tuning[10][0];
                     }

                     GameState.totalScore += this.celebrateFrame;
                     this.sprite.setSequence(this.frameIndex + 67, 1);
                     if (this.worldX < 0) {
                        this.sprite.setTransform(2);
                     }

                     GameState.playSound(40);
                     break;
                  }

                  if (!Level.autoMode && GameState.screenState != 302) {
                     break;
                  }

                  ballFlag = true;
                  break;
               }

               // Ground targets take hits within twice halfWidth in y; height reach is halfHeight
               // * 10, or for layer 1 halfHeight * (skill + 2), set to 0 when GLLib.random(0, 10)
               // exceeds the nearest unit's skill.
               int reach = halfWidth << 1;
               if (this.layer == 1) {
                  if (Level.nearestUnit != null) {
                     halfHeight *= Level.nearestUnit.skillLevel + 2;
                     if (GLLib.random(0, 10) > Level.nearestUnit.skillLevel) {
                        halfHeight = 0;
                     }
                  }
               } else {
                  halfHeight *= 10;
               }

               if (GLLib.abs(this.worldY - crossY) < reach && GLLib.abs(this.worldZ - crossZ) < halfHeight) {
                  this.celebrateTicks = 1;
                  this.celebrateFrame = GameState.tuning[this.frameIndex][0];
                  GameState.totalScore += this.celebrateFrame;
                  // A ground target hit pins the ball to its x and rebounds it at 178/256 with a
                  // new trail.
                  ball.worldX = this.worldX;
                  this.sprite.setSequence(this.frameIndex + 67, 1);
                  if (this.worldX < 0) {
                     this.sprite.setTransform(2);
                  }

                  setVelocityKick(3, 178);
                  simulateFlight(-1, 0);
                  GameState.playSound(41);
               }
            }
            break;
         case 210:
            // While the sweep is active, a new splash actor is added at the ball's screen spot on
            // every tick, each taking a registry slot.
            if (GameState.sweepActive) {
               Ball splash = new Ball();
               splash.init(81, null, true);
               GameState.projectPoint(ball.worldX, ball.worldY, ball.worldZ);
               int px = GameState.projX - GameState.cameraX;
               int py = GameState.projY - GameState.cameraY;
               splash.sprite.setPosition(px, py);
               actors[actorCount++] = splash;
            }

            if (GameState.sweepDone) {
               GameState.sweepDone = false;
               GameState.sweepScore = 0;
            }

            if (GameState.sweepIndex < 0
                  && GLLib.abs(ball.worldX) > GLLib.abs(this.worldX)
                  && GLLib.abs(ball.prevX) <= GLLib.abs(this.worldX)
               || GameState.sweepActive) {
               int crossY = ball.worldY - (ball.worldX - this.worldX) * (ball.worldY - ball.prevY) / (ball.worldX - ball.prevX);
               int first = GameState.sweepStart;
               int last = GameState.sweepEnd;
               int row = first;

               // Board rows are matched only while the sweep is active: the crossing's y, counted
               // from fieldBottom, must fall in the row's cells, measured in 24ths of the goal
               // height. With no match, sweepIndex keeps its earlier value.
               while (row < last) {
                  int cellKind = GameState.sweepTable[row][3];
                  int cellStart = GameState.sweepTable[row][4];
                  int cellSpan = GameState.sweepTable[row][6];
                  int position = GameState.fieldBottom + (crossY >> 8);
                  if (position < (GameState.fieldBottom - GameState.fieldTop) * cellStart / 24
                     || position >= (cellStart + cellSpan) * (GameState.fieldBottom - GameState.fieldTop) / 24
                     || !GameState.sweepActive) {
                     row++;
                     continue;
                  }

                  GameState.sweepIndex = row;
                  GameState.sweepKind = cellKind;
                  if (GameState.sweepActive) {
                     if (GameState.sweepBonus) {
                        GameState.playCue(GameState.tuning[7][0]);
                     }

                     if (GameState.sweepTable[first][9] > 0) {
                        GameState.playCue(GameState.sweepTable[first][9] * GameState.tuning[6][0]);
                     }
                  } else {
                     GameState.sweepScore = 0;
                  }

                  GameState.playCue(GameState.tuning[cellKind][0]);
                  break;
               }

               if (GameState.sweepIndex == -1 && !GameState.sweepActive) {
                  GameState.sweepScore = 0;
               }

               if (GameState.sweepActive) {
                  GameState.sweepStreak++;
                  if (GameState.sweepBest < GameState.sweepStreak) {
                     GameState.sweepBest = GameState.sweepStreak;
                  }

                  GameState.playSound(40);
               } else {
                  GameState.sweepStreak = 0;
                  if (Level.autoMode || GameState.screenState == 302) {
                     GameState.playSound(41);
                  }
               }

               GameState.totalScore += GameState.sweepScore;
            }

            if (GameState.sweepIndex >= 0
               && (Level.stageId == 0 || Level.stageId == 633 || Level.stageId == 4 || Level.stageId == 634)) {
               int col = GameState.sweepTable[GameState.sweepIndex][4];
               int rowStart = GameState.sweepTable[GameState.sweepIndex][5];
               int cols = GameState.sweepTable[GameState.sweepIndex][6];
               int rows = GameState.sweepTable[GameState.sweepIndex][7];

               // blink the hit cell
               for (int cx = 0; cx < cols << 1; cx++) {
                  for (int cy = 0; cy < rows * 7; cy++) {
                     int pixel = ((rowStart * 7 + cy + ((col << 1) + cx << 1)) * 24 << 1) + (col << 1) + cx;
                     if (GLLib.currentTime % 4 > 1 && Level.ruleSet < 8) {
                        GameState.sweepPixels[pixel] = GameState.sweepPixels[pixel] & 0xffffff;
                     } else {
                        GameState.sweepPixels[pixel] = GameState.sweepPixels[pixel] & 0xffffff | 0x8f000000;
                     }
                  }
               }

               GameState.sweepDirty = true;
            }
            break;
         default:
            break;
      }
   }

   /**
    * True while a zoned target's badge is running: hit (celebrateTicks above 0), frameIndex below
    * 6, and either still animating or at most 500 in.
    */
   final boolean isEffectActive() {
      return (!this.finished || this.celebrateTicks <= 500) && this.frameIndex < 6 && this.celebrateTicks > 0;
   }

   /**
    * Animations 0 to 4 and 310 to 314 play at 125%, and 320 to 339 at the shotFactors percentages.
    * Example: frameTime 40 advances 50, 34, 30 or 24.
    */
   final void advanceAnim() {
      if (this.sprite != null) {
         int step = GLLib.frameTime;
         if (this.animId >= 0 && this.animId <= 4 || this.animId >= 310 && this.animId <= 314) {
            this.sprite.advance(step * 5 / 4);
         } else if (this.animId >= 320 && this.animId <= 324) {
            this.sprite.advance(step * shotFactors[0] / 100);
         } else if (this.animId >= 325 && this.animId <= 329) {
            this.sprite.advance(step * shotFactors[1] / 100);
         } else if (this.animId >= 330 && this.animId <= 334) {
            this.sprite.advance(step * shotFactors[2] / 100);
         } else if (this.animId >= 335 && this.animId <= 339) {
            this.sprite.advance(step * shotFactors[2] / 100);
         } else {
            this.sprite.advance(step);
         }

         this.frameNo = this.sprite.getFrameId();
      }
   }

   /**
    * Restarts only when forced or the animation changes, always looping.
    */
   protected final void playAnim(int animId, boolean force) {
      if (force || this.animId != animId) {
         this.animId = animId;
         this.animTicks = 0;
         this.finished = false;
         this.sprite.setSequence(animId, -1);
         this.frameNo = this.sprite.getFrameId();
      }
   }

   /**
    * Sets up an actor of the given kind. Most kinds read params[0] as ident, params[1] and
    * params[2] as screen position and params[3] as the sequence. Kinds 80, 81, 82, 83 and 210
    * never read params, so null is accepted for them. The actor's world position at the end
    * becomes its anchor.
    */
   public final void init(int kind, int[] params, boolean fromSpawn) {
      int sign = 1;
      this.kind = kind;
      this.frameIndex = kind;
      this.fromSpawn = fromSpawn;
      switch (kind) {
         case 30:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.frameIndex = params[3];
            this.sprite = new AnimSprite(GameState.sprites[3], 0, 0);
            this.sprite.setSequence(params[3], -1);
            this.frameSet = 3;
            break;
         case 32:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.sprite = new AnimSprite(GameState.sprites[6], 0, 0);
            this.sprite.setSequence(params[3], -1);
            this.frameSet = 6;
            this.frameIndex = params[3];
            break;
         case 33:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.useSprite = params[5] > 0;
            this.useSprite = false;
            if (this.useSprite) {
               GameState.sprites[spriteOf[params[3]]].setFlag(0);
               GameState.sprites[spriteOf[params[3]]].setClip(0, 0, -1, -1);
               this.sprite = new AnimSprite(GameState.sprites[spriteOf[params[3]]], 0, 0);
               this.sprite.setSequence(params[4], -1);
            }

            this.frameSet = spriteOf[params[3]];
            break;
         case 34:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            // params[4] 0 registers the kind 34 actor as sideBallB and anything else as sideBallA;
            // its animId is set but no sequence is started here.
            if (params[4] == 0) {
               sideBallB = this;
            } else {
               sideBallA = this;
            }

            this.sprite = new AnimSprite(GameState.sprites[10], 0, 0);
            this.animId = params[4];
            this.sprite.setPaletteOverride(GameState.teamPalette);
            this.frameSet = 10;
            break;
         case 35:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.sprite = new AnimSprite(GameState.sprites[6], 0, 0);
            this.sprite.setSequence(params[3], -1);
            this.frameSet = 6;
            break;
         case 37:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.sprite = new AnimSprite(GameState.sprites[13], 0, 0);
            this.sprite.setSequence(params[3], -1);
            fenceY = this.screenY - GameState.sprites[13].getFrameHeight(this.sprite.getFrameId());
            this.frameSet = 13;
            break;
         case 38:
         case 90:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.sprite = new AnimSprite(GameState.sprites[12], 0, 0);
            if (kind == 90) {
               this.sprite.setSequence(40, -1);
            } else {
               this.sprite.setSequence(params[3], -1);
            }

            this.frameSet = 12;
            break;
         case 48:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.sprite = new AnimSprite(GameState.sprites[12], 0, 0);
            this.sprite.setSequence(params[3], -1);
            // The first two kind 48 actors are placed 12288 either side of x 0 at y -91392, 5120
            // beyond the -86272 line; any later ones are not registered and keep world position 0.
            if (goalLeft == null) {
               goalLeft = this;
               this.worldX = -12288;
               goalLeft.worldY = -91392;
            } else if (goalRight == null) {
               goalRight = this;
               this.worldX = 12288;
               goalRight.worldY = -91392;
            }

            this.frameSet = 12;
            break;
         case 49:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            this.sprite = new AnimSprite(GameState.sprites[5], 0, 0);
            this.sprite.setSequence(params[3], -1);
            this.frameSet = 5;
            break;
         case 80:
            this.frameIndex = 9;
            this.layer = 0;
            this.sprite = new AnimSprite(GameState.sprites[9], 0, 0);
            this.sprite.setSequence(0, -1);
            // placeBall writes to the static ball, so ball must already refer to this actor when a
            // kind 80 is set up.
            placeBall(0, 0);
            this.frameSet = 9;
            break;
         case 81:
            this.layer = 3;
            this.sprite = new AnimSprite(GameState.sprites2[21], 0, 0);
            this.sprite.setSequence(11, 1);
            this.frameSet = 21;
            break;
         case 82:
            this.sprite = new AnimSprite(GameState.sprites2[18], 0, 0);
            this.sprite.setSequence(0, -1);
            this.frameSet = 18;
            break;
         case 83: {
            this.layer = 0;
            int sequence;
            // Pieces take sequences 7, 10, 21 and 30 in the order they are created; any after the
            // fourth get sequence 0.
            if (pieceA == null) {
               sequence = 7;
               pieceA = this;
            } else if (pieceB == null) {
               sequence = 10;
               pieceB = this;
            } else if (pieceC == null) {
               sequence = 21;
               pieceC = this;
            } else if (pieceD == null) {
               sequence = 30;
               pieceD = this;
            } else {
               sequence = 0;
            }

            this.sprite = new AnimSprite(GameState.sprites2[18], 0, 0);
            this.sprite.setSequence(sequence, -1);
            this.frameSet = 18;
            break;
         }
         case 100:
            this.layer = 0;
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            // params[4] of 22 makes the focus unit. Other values pick the team (above 11 gives
            // team 0 and up to 11 team 1, swapped under mirror) and slot params[4] % 11. Example:
            // 14 without mirror is team 0, slot 3.
            if (params[4] == 22) {
               focusUnit = (Unit)this;
               focusUnit.worldX = 384000;
               focusUnit.worldY = 384000;
            } else {
               int team = params[4] > 11 ? (!GameState.mirror ? 0 : sign) : (GameState.mirror ? 0 : sign);
               ((Unit)this).slot = params[4] % 11;
               Level.teams[team].units[params[4] % 11] = (Unit)this;
            }

            this.frameIndex = 0;
            this.sprite = new AnimSprite(GameState.sprites[0], 0, 0);
            this.frameSet = 0;
            break;
         case 101:
            this.layer = 0;
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.frameIndex = 0;
            this.sprite = new AnimSprite(GameState.sprites[0], 0, 0);
            this.frameSet = 0;
            break;
         case 102:
            this.layer = 0;
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.standby = true;
            // Kind 102 actors fill startUnit, then keepers[0], then keepers[keeperIndex], with any
            // later ones overwriting the last.
            if (startUnit == null) {
               startUnit = this;
            } else if (keepers[0] == null) {
               keepers[0] = (Unit)this;
            } else {
               keepers[keeperIndex] = (Unit)this;
            }

            this.frameIndex = 2;
            this.sprite = new AnimSprite(GameState.sprites[2], 0, 0);
            this.frameSet = 2;
            break;
         case 103:
         case 106:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            // Kind 106 gets its world position from its screen position through setScreenCoords.
            if (this.kind == 106) {
               GameState.setScreenCoords(this.screenX, this.screenY);
               this.worldX = GameState.projX;
               this.worldY = GameState.projY;
            }

            this.sprite = new AnimSprite(GameState.sprites[15], 0, 0);
            this.sprite.setSequence(params[3], -1);
            this.frameSet = 15;
            break;
         case 105:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            // Kind 105 has no sprite; when spawned, the first becomes hudA and the next hudB.
            if (fromSpawn) {
               if (GameState.hudA == null) {
                  GameState.hudA = this;
                  break;
               }

               if (GameState.hudB == null) {
                  GameState.hudB = this;
               }
            }
            break;
         case 109:
         case 110:
         case 112:
         case 113:
            this.ident = params[0];
            this.screenX = params[1];
            this.screenY = params[2];
            this.layer = 1;
            GameState.setScreenCoords(this.screenX, this.screenY);
            this.worldX = GameState.projX;
            this.worldY = GameState.projY;
            this.animId = params[3];
            this.sprite = new AnimSprite(GameState.sprites[15], 0, 0);
            this.sprite.setSequence(this.animId, -1);
            this.spawnTag = params[4];
            if (this.kind == 109) {
               this.spawnArg = params[5];
               this.subType = params[6];
            } else if (this.kind == 112) {
               this.spawnArg = params[5];
            }

            if (this.kind != 110) {
               this.spawnFlag = true;
            }

            this.frameSet = 15;
            break;
         case 200: {
            this.ident = 0;
            int frame;
            int posRow;
            int height;
            int aimRow;
            int aimHeight;
            int speedLevel;
            // Game mode 15 lists the target's values two params earlier. Elsewhere, a non-positive
            // first actor state mirrors the target to negative x.
            if (GameState.gameMode == 15) {
               frame = params[1];
               posRow = params[3];
               height = params[4];
               aimRow = params[5];
               aimHeight = params[6];
               speedLevel = params[7];
            } else {
               frame = params[3];
               posRow = params[5];
               height = params[6];
               aimRow = params[7];
               aimHeight = params[8];
               speedLevel = params[9];
               if (GameState.actorStates[0] <= 0) {
                  sign = -1;
               }
            }

            this.frameIndex = frame;
            // Rows run 0 to 24 with row 12 at y 0, each one goalSpan / 24 wide. Example: goalSpan
            // 60, row 18 gives y 3840. aimRow -1 leaves the target still.
            posRow -= 12;
            this.homeY = this.worldY = posRow * (GameState.goalSpan << 8) / 24;
            if (aimRow == -1) {
               this.aimY = -1;
            } else {
               aimRow -= 12;
               this.aimY = aimRow * (GameState.goalSpan << 8) / 24;
            }

            // Ground targets stand 1792 in front of the line at height 0; zoned ones stand on it
            // at (8 - height) / 8 of fieldZ, so height 8 is on the ground and 0 at the bar.
            if (this.frameIndex >= 6) {
               this.worldX = 133376;
               this.worldZ = 0;
               this.aimZ = 0;
               this.homeZ = 0;
            } else {
               this.worldX = 135168;
               this.homeZ = this.worldZ = (8 - height) * (GameState.fieldZ << 8) / 8;
               this.aimZ = (8 - aimHeight) * (GameState.fieldZ << 8) / 8;
            }

            this.worldX *= sign;
            this.homeY *= sign;
            this.worldY *= sign;
            if (this.aimY != -1) {
               this.aimY *= sign;
            }

            this.velX = 0;
            // Speed is 200 per level above 0 (level 1 gives 400). velY takes the sine and velZ the
            // cosine of the GLLib.atan2 angle for 3 * dy and dz, and the y part is divided by 3
            // again.
            int speed = (speedLevel + 1) * 200;
            this.velY = (GLLib.sin(GLLib.atan2((this.aimY - this.worldY) * 3, this.aimZ - this.worldZ)) * speed >> MathUtil.trigShift) / 3;
            this.velZ = speed * GLLib.cos(GLLib.atan2((this.aimY - this.worldY) * 3, this.aimZ - this.worldZ)) >> MathUtil.trigShift;
            this.layer = 0;
            this.sprite = new AnimSprite(GameState.sprites[15], 0, 0);
            this.sprite.setSequence((sign > 0 ? 51 : 59) + this.frameIndex, -1);
            this.frameSet = 15;
            break;
         }
         case 210:
            // The sweep board sits on the goal line at x 135168, y fieldTop, height 35328.
            this.worldX = 135168;
            this.worldY = GameState.fieldTop << 8;
            this.worldZ = 35328;
            GameState.projectPoint(this.worldX, this.worldY, this.worldZ);
            this.screenX = GameState.projX;
            this.screenY = GameState.projY;
            this.layer = 0;
            break;
         default:
            break;
      }

      this.anchorX = this.worldX;
      this.anchorY = this.worldY;
   }

   /**
    * Draws one actor by kind, mostly through renderSimple or renderUnit.
    */
   public final void render(Graphics graphics) {
      switch (this.kind) {
         case 30:
         case 32:
         case 39: {
            if (GameState.transitionActive) {
               this.renderSimple();
               break;
            }

            // Outside a transition these kinds draw straight from the animation frame at
            // screenX/screenY without subtracting the camera; only recordDraw subtracts it.
            int drawX = this.screenX;
            int drawY = this.screenY;
            int stepFlags = this.sprite.getAnimation().getAnimFrameFlags(this.sprite.getSequence(), this.sprite.getFrame());
            AnimSprite.drawSpriteFrame(this.sprite.getAnimation(), this.sprite.getFrameId(), drawX, drawY, stepFlags);
            if (this.kind != 103) {
               GameState.recordDraw(
                  this.frameSet,
                  drawX - GameState.cameraX,
                  drawY - GameState.cameraY,
                  this.flipX,
                  this.flipY,
                  this.sprite.getSequence(),
                  this.sprite.getFrame(),
                  this.sprite.getAnimation().getPalette()
               );
            }
            break;
         }
         case 33:
         case 34:
         case 35:
         case 37:
         case 41:
         case 48:
         case 49:
         case 83:
         case 104:
         case 106:
         case 109:
         case 110:
         case 112:
         case 113:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 120:
            this.renderSimple();
            break;
         case 80:
            this.renderUnit();
            break;
         case 81:
            // Spawned effects advance themselves here, since tickState has no case for kind 81,
            // and vanish once their sequence ends.
            if (!this.sprite.isFinished()) {
               this.sprite.draw();
               this.sprite.advance(GLLib.frameTime);
            }
            break;
         case 100:
         case 101:
            this.sprite.setTransform(((Unit)this).flipX ? 2 : 0);
            this.renderUnit();
            break;
         case 102:
            this.renderUnit();
            break;
         case 103: {
            int drawX = this.screenX;
            int drawY = this.screenY;
            int stepFlags = this.sprite.getAnimation().getAnimFrameFlags(this.sprite.getSequence(), this.sprite.getFrame());
            AnimSprite.drawSpriteFrame(this.sprite.getAnimation(), this.sprite.getFrameId(), drawX, drawY, stepFlags);
            if (this.kind != 103) {
               GameState.recordDraw(
                  this.frameSet,
                  this.screenX - GameState.cameraX,
                  this.screenY - GameState.cameraY,
                  this.flipX,
                  this.flipY,
                  this.sprite.getSequence(),
                  this.sprite.getFrame(),
                  this.sprite.getPaletteOverride()
               );
            }
            break;
         }
         case 105:
            // During a transition each HUD actor draws its side's map entry for 500: hudA takes
            // side A and hudB the other, with side A as 1 unless mirrored.
            if (GameState.transitionActive) {
               Level.sideA = !GameState.mirror ? 1 : 0;
               Level.sideB = 1 - Level.sideA;
               if (GameState.hudA == this) {
                  GameState.drawEffect(
                     graphics,
                     GameState.mapMode == 0 ? GameState.mapIndex[Level.sideA] : (int)GameState.mapSprites[GameState.mapIndex[Level.sideA]],
                     this.screenX - GameState.cameraX,
                     this.screenY - GameState.cameraY,
                     500
                  );
               }

               if (GameState.hudB == this) {
                  GameState.drawEffect(
                     graphics,
                     GameState.mapMode == 0 ? GameState.mapIndex[1 - Level.sideA] : (int)GameState.mapSprites[GameState.mapIndex[1 - Level.sideA]],
                     this.screenX - GameState.cameraX,
                     this.screenY - GameState.cameraY,
                     500
                  );
               }
            }
            break;
         case 200:
            // A target stops being drawn once its hit animation has ended and its badge is past
            // 500.
            if (this.finished && this.celebrateTicks > 500) {
               break;
            }

            this.renderUnit();
            break;
         case 210: {
            // Draws the 48 by 180 sweep pixel buffer and the trail, and shows the sweep score
            // badge while the board is dirty, timing it in celebrateTicks; otherwise the timing
            // resets to 0.
            int drawX = this.screenX - GameState.cameraX + 12;
            int drawY = this.screenY - GameState.cameraY - 14 + 17;
            GLLib.drawRgb(graphics, GameState.sweepPixels, 0, 48, drawX, drawY, 48, 180, true, false, 0);
            drawTrail(graphics);
            if (GameState.sweepDirty) {
               GameState.drawBadge(
                  GameState.sweepScore,
                  this.screenX - GameState.cameraX + 50,
                  this.screenY - GameState.cameraY + 100,
                  this.celebrateTicks
               );
               this.celebrateTicks += GLLib.frameTime;
               break;
            }

            this.celebrateTicks = 0;
            break;
         }
         default:
            break;
      }
   }

   // Draws this marker over the unit, or clamped to the screen edge pointing at it.
   public final void renderFor(Graphics graphics, int viewX, int viewY, Unit unit) {
      // Shown for undamaged units on a board with control type 0, and in game mode 13 for the
      // selected unit or, while the selected unit owns the ball, for the assist unit.
      // specialMarker and pickMarker choose the special animations in mode 13.
      boolean drawAlways = true;
      if (unit != null
         && unit.damageTaken == 0
         && (
            unit.board.controlType == 0
               || GameState.gameMode == 13
                  && unit.damageTaken == 0
                  && (Level.stageId != 1 || Level.matchMode != 0)
                  && (unit == Unit.selectedUnit || Unit.selectedUnit != null && Unit.selectedUnit == Unit.ballOwner && unit == Level.assistUnit)
         )) {
         specialMarker = GameState.gameMode == 13 && unit == Unit.selectedUnit && Unit.flagged;
         pickMarker = GameState.gameMode == 13 && unit == Unit.selectedUnit && Level.pickUnit(unit);
         if (unit.onScreen && unit.screenX >= viewX && unit.screenX <= viewX + 480) {
            this.screenX = unit.screenX;
            this.screenY = unit.screenY - 62;
            this.flipX = false;
            this.flipY = false;
            // A marker that would be above the view is held at its top edge and flipped
            // vertically.
            if (this.screenY < viewY) {
               this.screenY = viewY;
               this.flipY = true;
            }

            // Leaders and patrolling units use the ball-owner animation (7, or 6 at the sides)
            // only while they own or last owned the ball; the rest use 10 or 9, or the special and
            // pick variants.
            if (!unit.isLeader && !unit.isPatrolling || unit != Unit.ballOwner && unit != Unit.lastOwner && !unit.isPatrolling) {
               if (specialMarker) {
                  this.playAnim(61, false);
               } else if (pickMarker) {
                  this.playAnim(63, false);
               } else {
                  this.playAnim(10, true);
               }
            } else {
               this.playAnim(7, true);
            }
         } else {
            // Off screen, the larger of the offsets from the 240, 160 centre picks a top or bottom
            // edge (x kept 4 inside, y 32 above the top or bottom) or a side edge (x 16 in, y kept
            // within 6 to 285).
            int offX = unit.screenX - viewX - 240;
            int offY = unit.screenY - viewY - 160;
            if (GLLib.abs(offY) >= GLLib.abs(offX)) {
               this.screenX = GameState.clamp(unit.screenX, viewX + 4, viewX + 480 - 4);
               this.flipX = false;
               if (offY < 0) {
                  this.screenY = viewY - 32;
                  this.flipY = true;
               } else {
                  this.screenY = viewY + 320 - 32;
                  this.flipY = false;
               }

               if (!unit.isLeader && !unit.isPatrolling || unit != Unit.ballOwner && unit != Unit.lastOwner && !unit.isPatrolling) {
                  if (specialMarker) {
                     this.playAnim(61, false);
                  } else if (pickMarker) {
                     this.playAnim(63, false);
                  } else {
                     this.playAnim(10, true);
                  }
               } else {
                  this.playAnim(7, true);
               }
            } else {
               this.screenY = GameState.clamp(unit.screenY, viewY + 6, viewY + 320 - 35);
               // A side marker within 40 of the top and 50 of the left edge is moved to 9 below
               // the top.
               if (this.screenY - GameState.cameraY < 40 && this.screenX - GameState.cameraX < 50) {
                  this.screenY = GameState.cameraY + 9;
               }

               this.flipY = false;
               if (offX < 0) {
                  this.screenX = viewX + 16;
                  this.flipX = true;
               } else {
                  this.screenX = viewX + 480 - 16;
                  this.flipX = false;
               }

               if (!unit.isLeader && !unit.isPatrolling || unit != Unit.ballOwner && unit != Unit.lastOwner && !unit.isPatrolling) {
                  if (specialMarker) {
                     this.playAnim(62, false);
                  } else if (pickMarker) {
                     this.playAnim(64, false);
                  } else {
                     this.playAnim(9, true);
                  }
               } else {
                  this.playAnim(6, true);
               }
            }
         }

         this.onScreen = true;
         boolean idle = !unit.isLeader && !unit.isPatrolling;
         if (Level.pauseFlag != 0) {
            drawAlways = false;
         }

         if (unit.isLeader && unit.board.focusSlot == -1 && unit != Unit.ballOwner && unit != Unit.lastOwner) {
            unit.updateScreen();
         }

         // Idle markers are hidden while Level.pauseFlag is set. Under fast forward or control
         // mode 99, only markers for units on screen are drawn. The marker is drawn through render
         // with its own kind.
         if ((!idle || drawAlways) && (!GameState.fastForward && GameState.controlMode != 99 || unit.onScreen)) {
            this.render(graphics);
         }
      }
   }

   // Moves the ball onto an axis-aligned plane if this step crosses it inside the given bounds.
   public final boolean collidePlane(int axis, int plane, int minA, int maxA, int maxB, int minB) {
      // Axis 1 tests the plane z = plane with x as A and y as B, axis 2 the plane y with x and z,
      // and any other axis the plane x with y and z. The next height is never taken below 0.
      int coordA;
      int coordB;
      int coordPlane;
      int nextA;
      int nextB;
      int nextPlane;
      if (axis == 1) {
         coordA = this.worldX;
         coordB = this.worldY;
         coordPlane = this.worldZ;
         nextA = this.worldX + this.velX;
         nextB = this.velY + this.worldY;
         nextPlane = this.worldZ + this.velZ;
         if (nextPlane < 0) {
            nextPlane = 0;
         }
      } else if (axis == 2) {
         coordA = this.worldX;
         coordB = this.worldZ;
         coordPlane = this.worldY;
         nextA = this.worldX + this.velX;
         nextB = this.velZ + this.worldZ;
         nextPlane = this.worldY + this.velY;
         if (nextB < 0) {
            nextB = 0;
         }
      } else {
         coordA = this.worldY;
         coordB = this.worldZ;
         coordPlane = this.worldX;
         nextA = this.worldY + this.velY;
         nextB = this.velZ + this.worldZ;
         nextPlane = this.worldX + this.velX;
         if (nextB < 0) {
            nextB = 0;
         }
      }

      if (coordPlane != plane) {
         // Off the plane, the step must reach or cross it; A and B are then interpolated at the
         // crossing in whole units, dropping the fraction. Example: x 10000 to 12000 across 11000
         // with y 5120 to 7680 gives y 6400.
         if ((coordPlane > plane || nextPlane < plane) && (coordPlane < plane || nextPlane > plane)) {
            return false;
         }

         int span = nextPlane - coordPlane;
         coordA = ((coordA >> 8) * (nextPlane - plane) + (nextA >> 8) * (plane - coordPlane)) / span << 8;
         coordB = ((coordB >> 8) * (nextPlane - plane) + (nextB >> 8) * (plane - coordPlane)) / span << 8;
      }

      boolean hit;
      // Bounds are inclusive, with maxB given before minB. On a hit the ball is put one unit on
      // its own side of the hit point and of the plane, and axis 2 from the far side goes 769 past
      // it.
      if (coordA >= minA && coordA <= maxA && coordB <= maxB && coordB >= minB) {
         if (axis == 1) {
            if (this.worldX < coordA) {
               this.worldX = coordA - 1;
            } else {
               this.worldX = coordA + 1;
            }

            if (this.worldY < coordB) {
               this.worldY = coordB - 1;
            } else {
               this.worldY = coordB + 1;
            }

            if (this.worldZ < plane) {
               this.worldZ = plane - 1;
            } else {
               this.worldZ = plane + 1;
            }
         } else if (axis == 2) {
            if (this.worldX < coordA) {
               this.worldX = coordA - 1;
            } else {
               this.worldX = coordA + 1;
            }

            if (this.worldZ < coordB) {
               this.worldZ = coordB - 1;
            } else {
               this.worldZ = coordB + 1;
            }

            if (this.worldY < plane) {
               ball.worldY = plane - 1;
            } else {
               ball.worldY = plane + 768 + 1;
            }
         } else {
            if (this.worldY < coordA) {
               this.worldY = coordA - 1;
            } else {
               this.worldY = coordA + 1;
            }

            if (this.worldZ < coordB) {
               this.worldZ = coordB - 1;
            } else {
               this.worldZ = coordB + 1;
            }

            if (this.worldX < plane) {
               ball.worldX = plane - 1;
            } else {
               ball.worldX = plane + 1;
            }
         }

         hit = true;
      } else {
         hit = false;
      }

      return hit;
   }

   /**
    * Like playAnim, but loop false plays the sequence once instead of looping.
    */
   protected final void playAnimEx(int animId, boolean force, boolean loop) {
      if (force || this.animId != animId) {
         this.animId = animId;
         this.animTicks = 0;
         this.finished = false;
         this.sprite.setSequence(animId, loop ? -1 : 1);
         this.frameNo = this.sprite.getFrameId();
      }
   }

   static {
      specialMarker = false;
      pickMarker = false;
      savedTrailCount = 0;
      lobDrag = 60;
      passDrag = 50;
      // The ball starts at rest in mode 6, counted as released.
      ballMode = 6;
      released = true;
      trailX = new int[200];
      trailY = new int[200];
      trailZ = new int[200];
      snapX = new int[200];
      snapY = new int[200];
      snapZ = new int[200];
      guideX = new int[200];
      guideY = new int[200];
      guideZ = new int[200];
      trailDirtyFlags = new boolean[200];
      trailReleasedFlags = new boolean[200];
      // Only step 0 of the start-up pull-back is non-zero.
      dampenTable = new int[]{40, 0, 0, 0, 0};
      pathCount = 7;
      pathStride = 3;
      pathBuf = new int[pathCount * pathStride];
      recentPoints = new int[12];
      recentHead = 0;
      // Gravity and drag constants scale with screenSize[0] / screenSize[1]. Example: at 480 by
      // 320, kickGravity is 180 and relaunchGravity is 375.
      kickGravity = Screen.screenSize[0] * 120 / Screen.screenSize[1];
      kickGroundDrag = Screen.screenSize[0] * 60 / Screen.screenSize[1];
      kickAirDrag = Screen.screenSize[0] * 64 / Screen.screenSize[1];
      sizeUnit = Screen.screenSize[0] * 40 / Screen.screenSize[1];
      passGroundDrag = Screen.screenSize[0] * 64 / Screen.screenSize[1];
      dragB = Screen.screenSize[0] * 64 / Screen.screenSize[1];
      dragC = Screen.screenSize[0] * 40 / Screen.screenSize[1];
      lobGroundDrag = Screen.screenSize[0] * 64 / Screen.screenSize[1];
      lobDragStep = Screen.screenSize[0] * 8 / Screen.screenSize[1];
      // Shot tables are indexed by powerLevel 0 to 3.
      shotGravity = new int[]{137, 132, 128, 125};
      shotGroundDrag = 50;
      shotAirDrag = new int[]{90, 85, 85, 70};
      maxSpeedTable = new int[]{23, 22, 21, 20};
      // At 480 by 320, rebound gravity is 360 and rebound air drag 120.
      reboundGravity = Screen.screenSize[0] * 240 / Screen.screenSize[1];
      reboundGroundDrag = Screen.screenSize[0] * 64 / Screen.screenSize[1];
      reboundAirDrag = Screen.screenSize[0] * 80 / Screen.screenSize[1];
      relaunchGravity = Screen.screenSize[0] * 250 / Screen.screenSize[1];
      relaunchGroundDrag = Screen.screenSize[0] * 64 / Screen.screenSize[1];
      relaunchAirDrag = Screen.screenSize[0] * 40 / Screen.screenSize[1];
      pendingSpin = false;
      wallHit = new boolean[2];
      lastPower = 0;
      powerLevel = 0;
      angleMin = 2;
      angleMax = 5;
      spriteOf = new int[0];
      fenceY = 0;
      // -1 marks the cached focus distance as not yet worked out.
      targetFocus = -1;
      ballFlag = false;
      shotFactors = new int[]{85, 75, 60};
   }
}
