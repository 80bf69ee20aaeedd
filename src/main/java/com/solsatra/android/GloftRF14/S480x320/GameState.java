/*
 * Gathers the match's shared state into static fields, with small helpers that Ball, Unit and the
 * host call in a fixed order. The host's setKey may write key bits at any time; tick, once per
 * engine tick, latches them through updateInput, moves match time on, fires a scheduled event and
 * steps the camera, and the isKey and direction queries read only what was latched. projectPoint
 * and setScreenCoords return their results in the shared fields projX and projY, which the next
 * call overwrites, so callers copy them out first. scrollTo sets the camera's target and speed,
 * and updateCamera moves the camera toward it once per tick. Stats, one-shot flags and the key
 * bits are plain counters and bit masks.
 */
package com.solsatra.android.GloftRF14.S480x320;

/**
 * The match's shared static state and helpers, read by Ball and Unit: fixed-point math, random
 * numbers, the input layer, sound, the projection between world and screen, stats, one-shot
 * flags, the match flow and the read-only field values.
 *
 * World coordinates are 8.8 fixed point; the field values below are whole units (Ball shifts them
 * by 8). The pitch is drawn rotated: one world unit along x is (2, -1) screen pixels, one along y
 * is (1, 2), and one unit of height is one pixel up.
 *
 * The team data comes from pack "/1" (see loadTeams): entry 0 holds one row per team of eleven
 * 42-value player records, entry 1 the team and player names, entry 9 the rating weights.
 *
 * The host reports keys with setKey (1 to 4 the arrows, 6 to 15 the keypad 0 to 9, 11 also fire,
 * 16 star, 17 hash), calls tick once a tick before the units run, and beginFrame before drawing.
 */
public final class GameState {
   // goal frame and field lines, in whole world units
   public static int fieldLeft = 528;
   // Ball counts a goal while the ball stays past the line and short of fieldRightEdge; once in,
   // it stops at the net's back at fieldRight, so the back stands inside that volume.
   public static int fieldRight = 538;
   public static int fieldRightEdge = 548;
   public static int fieldTop = -37;
   public static int fieldBottom = 37;
   public static int fieldZ = 88;
   /**
    * Derived once, when the class is initialised, from the starting values: 37 - (-37) is 74, and
    * a later change to fieldTop or fieldBottom does not update it.
    */
   public static int goalSpan = fieldBottom - fieldTop;
   public static int borderSize = 3;
   public static int fieldEndX = 363;
   /**
    * Likewise fixed when the class is initialised: 528 - 363 is 165, and zoneHeight below is 201 -
    * (-201), that is 402.
    */
   public static int zoneWidth = fieldLeft - fieldEndX;
   public static int goalTopY = -201;
   public static int goalBottomY = 201;
   public static int zoneHeight = goalBottomY - goalTopY;
   public static int zoneSize = 480;
   public static int zoneA = -40;
   public static int zoneB = 40;
   public static int sideLine = 337;
   public static int goalLine = 337;
   public static int fieldWidth = 65;
   public static int homeBenchX = -48;
   public static int homeBenchY = -357;
   public static int awayBenchX = 48;
   public static int awayBenchY = -357;
   public static int limitX = 500;
   public static int fallbackX = 264;
   // advertising boards round the pitch
   public static int nearWallY = 360;
   public static int farWallY = -360;
   public static int nearWallMin = -560;
   public static int nearWallMax = 560;
   public static int farWallMin = -560;
   public static int farWallMax = 560;
   public static int rightWallX = 570;
   public static int leftWallX = -570;
   public static int rightWallMin = -360;
   public static int rightWallMax = 360;
   public static int leftWallMin = -360;
   public static int leftWallMax = 360;
   public static int wallHeight = 10;
   // where the camera goes when a set piece ends in free play (screen pixels)
   public static int restartLeftX = -1056;
   public static int restartLeftY = 528;
   /**
    * These are where projectPoint puts the middle of each goal line: for (528, 0, 0) in 8.8, x is
    * 2 * 528 = 1056 and y is -528.
    */
   public static int restartRightX = 1056;
   public static int restartRightY = -528;
   public static int rangeLow = -480;
   public static int rangeHigh = 480;

   // tuning and settings
   public static int basePower = 20;
   public static int powerScale = 100;
   public static int normalPct = 100;
   public static int dashPct = 100;
   public static int handicap;
   public static int difficulty;
   public static int skillLevel;
   public static int speedLevel;
   public static int boostLevel = 2;
   public static int hasBonus;
   public static int ratingMode;
   public static int aiDelayLevel0 = 12;
   public static int aiDelayLevel1 = 10;
   public static int aiDelayLevel2 = 8;
   public static int aiDelayLevel3 = 6;
   public static int aiDelayLevel4 = 4;
   public static int aiDelayLevel5 = 2;
   public static boolean specialDisabled;
   public static int aimMin;
   public static int aimMax = 200;
   public static int aimValue = 100;
   public static int aimOffset;
   public static boolean aimOverride;
   public static boolean manualAim;
   /** Loaded from pack "/1" by Unit.updateRating on first use. */
   public static int[][] ratingWeights;
   /** Points by target kind and zone, the centre (zone 0) worth most. */
   public static int[][] tuning = {{30, 20, 10}, {60, 40, 20}, {30, 20, 10}, {60, 40, 20}, {90, 60, 30},
      {50, 30, 10}, {20, 10, 5}, {40, 20, 10}, {15, 10, 5}, {30, 20, 10}, {50, 30, 10}};

   // modes set by the game flow
   public static int gameMode;
   public static int controlMode;
   public static int inputState;
   public static int matchPhase;
   public static int scene;
   public static int popupId;
   public static int screenState;
   public static int playState;
   public static int stage;
   public static int sideMode;
   public static int teamSideDir;
   public static boolean autoPlay;
   public static boolean cutsceneActive;
   public static boolean fastForward;
   public static boolean focusEnabled;
   public static boolean freeMove;
   public static boolean freePlay;
   public static boolean mirror;
   public static boolean noTeamRotate;
   public static boolean useAlt;
   public static boolean twoPlayer;
   public static boolean dragSteering;
   public static boolean inputLocked;
   public static int touchMode;

   // input
   private static int keysDown;
   private static int keysBefore;
   private static int keysTriggered;
   private static int keysReleased;
   /**
    * pads holds one bit at a time (see setPad).
    */
   private static int pads;
   public static int pendingKey = -1;
   public static boolean chargingFlag;
   public static boolean strongCharge;
   public static int queuedDirection = -1;
   public static int inputDirection = -1;
   public static boolean inputActive;
   public static int aimX;
   public static int aimY;
   public static int holdTime;
   public static boolean holdState;
   public static boolean turnBackPending;
   public static int ballYBase;
   public static int ballYCheck;

   // camera and projection
   public static int cameraX;
   public static int cameraY;
   public static int projX;
   public static int projY;
   public static boolean freezeView;
   private static int freezeTicks;
   private static int scrollX;
   private static int scrollY;
   private static int scrollSpeed;
   private static boolean scrolling;
   public static int focusX;
   public static int focusY;

   // art
   public static SpriteRenderer[] sprites = new SpriteRenderer[71];
   public static SpriteRenderer[] sprites2 = new SpriteRenderer[22];
   /** Per frame set, the frame that shows each of the eight facings. */
   public static FrameMap[] frameTable = new FrameMap[12];
   public static Unit ballMarker;
   public static AnimSprite marker1;
   public static AnimSprite marker2;
   public static boolean markersOn = true;
   public static boolean markerHidden;
   public static int defaultPalette;
   public static int teamPalette;
   public static int badgeCount;
   public static Ball hudA;
   public static Ball hudB;
   public static Ball[] effects = new Ball[0];
   public static boolean transitionActive;
   public static int mapMode;
   public static int[] mapIndex = {0, 1};
   public static byte[] mapSprites = {0, 1};
   public static int[] slotTable = new int[12];
   public static int[] slotOffsets = new int[2];
   public static boolean specialOn;
   public static int specialSprite;
   public static boolean debugDraw;
   public static boolean debugView;
   public static int focusIndex;
   public static int probe1X, probe1Y, probe2X, probe2Y, probe3X, probe3Y, probe4X, probe4Y;

   // teams and players
   public static String[] teamNames = new String[2];
   public static String[][] playerNames = new String[2][11];
   public static String[][] slotNames = new String[2][11];
   /** 30 records of 42 values per team. */
   public static byte[] playerData = new byte[2520];
   public static byte[][] lineup = new byte[2][11];
   public static int[] squadSize = {11, 11};
   public static int[] slotPlayers = new int[11];
   public static int[][] rosters = new int[2][11];
   public static int[] unitIds = new int[11];
   public static int[] slotIcons = new int[22];
   public static int[] substitutionSlots = new int[12];
   public static int substitutionTeam = -1;
   public static int selectedId = -1;
   public static Unit featuredUnit;
   public static String messageText;

   // zones of the eleven slots (8.8)
   public static int[] zoneX = new int[11];
   public static int[] zoneY = new int[11];
   public static int[] zoneW = new int[11];
   public static int[] zoneH = new int[11];
   public static int[] zoneLeftIdx = new int[11];
   public static int[] zoneRightIdx = new int[11];
   public static boolean[] frozen = new boolean[11];
   public static boolean[] hasZone = new boolean[11];

   // match state that Ball and Unit share
   public static boolean bounced;
   public static boolean directShot;
   public static boolean dirty;
   public static boolean kickPending;
   public static boolean kickoffDone;
   public static boolean kickoffPending;
   public static boolean kickoffReady;
   public static int lastBallX;
   public static int lastBallY;
   public static int lockTarget;
   public static boolean loftedShot;
   public static boolean pendingFallout;
   public static boolean pendingRestore;
   public static int[] recordTable = new int[50];
   public static int nextRecord;
   public static boolean replayPending;
   public static boolean setPieceShot;
   public static boolean shotA;
   public static boolean shotB;
   public static boolean shotWide;
   public static boolean simulating;
   public static boolean specialMove;
   public static boolean specialPose;
   public static boolean zoneHit;
   public static int saveCount;
   public static int[] actorStates = {1};
   public static int spawnX;
   public static int spawnY;
   public static int presetY;
   public static int presetHeight;
   public static int heightBase;

   // challenge board
   public static boolean sweepActive;
   public static boolean sweepBonus;
   public static boolean sweepDirty;
   public static boolean sweepDone;
   public static int sweepBest;
   public static int sweepIndex = -1;
   public static int sweepKind;
   public static int sweepScore;
   public static int sweepStart;
   public static int sweepEnd;
   public static int sweepStreak;
   public static int[][] sweepTable = new int[1][10];
   /**
    * 48 * 180, that is 8640 pixels.
    */
   public static int[] sweepPixels = new int[48 * 180];

   // stats, HUD and hints
   /** Per team: 0 shots, 1 on target, 2 goals, 4 fouls, 5 offside, 6 and 7 cards, 9 balls won, 10
    * passes, 11 challenges, 12 passes completed. */
   public static int[][] teamStats = new int[2][13];
   public static int bonusCount;
   public static int[] shotX = new int[32];
   public static int[] shotY = new int[32];
   public static int[] shotZ = new int[32];
   public static int shotCount;
   public static int passStreak;
   public static int possessionTicks;
   public static int statTimer;
   public static int totalScore;
   public static int shotRange;
   public static int shotPhase;
   public static int shotMeter;
   public static int comboCounter;
   public static int uiTimer;
   public static int aimTimer;
   public static int bestDirX;
   public static int bestDirY;
   public static int bestDstParm;
   public static int bestIndexParm;
   public static int ownerLabelState;
   public static int ownerLabelTimer;
   public static int hintCooldown;
   public static int hintCount;
   public static boolean hintShown;
   public static int hintState;
   public static int hintTimer;
   public static int idleCount;
   public static long idleStart;
   public static long idleTime;
   public static long lastHintTime;

   // flow
   private static int flags;
   private static boolean replaying;
   private static int scheduledEvent = -1;
   private static long scheduledTime;
   /** Milliseconds of match time. */
   public static long matchTime;
   public static int lastScorer = -1;
   /**
    * One generator serves every randomRange call.
    */
   private static final java.util.Random rng = new java.util.Random();

   static {
      // Every set starts as the identity map, with facing n showing frame n.
      for (int i = 0; i < frameTable.length; i++) {
         frameTable[i] = new FrameMap(new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
      }
   }

   private GameState() {
   }

   /** A lookup from a direction to a frame number. */
   static final class FrameMap {
      final byte[] frames;

      FrameMap(byte[] frames) {
         this.frames = frames;
      }

      int lookup(int index) {
         return this.frames[index];
      }
   }

   /** The HUD's prompt line: showPrompt puts prompt id up, or takes it down. */
   static final class Prompt {
      int shown = -1;

      void showPrompt(int id, boolean on) {
         this.shown = on ? id : -1;
      }
   }

   // math

   public static int clamp(int v, int min, int max) {
      return v < min ? min : v > max ? max : v;
   }

   /** Exact length of (dx, dy) in the unit of its parts. */
   public static int vectorLength(int dx, int dy) {
      // Squaring in double avoids the int overflow that dx * dx would hit for large 8.8 values.
      return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
   }

   /** Length of (dx, dy) within 7 percent: the longer part plus 3/8 of the shorter. */
   public static int approxLength(int dx, int dy) {
      dx = Math.abs(dx);
      dy = Math.abs(dy);
      // For (3, 4) this gives 4 + (9 >> 3) = 5, the exact length; for (10, 10) it gives 13,
      // against about 14.14.
      return dx > dy ? dx + (dy * 3 >> 3) : dy + (dx * 3 >> 3);
   }

   /** Square root of an 8.8 value, in 8.8. */
   public static int fixedSqrt(int v) {
      // Shifting by 8 before the square root keeps the result in 8.8: 4.0 is 1024, 1024 << 8 is
      // 262144, and its root 512 is 2.0.
      return v <= 0 ? 0 : (int) Math.sqrt((double) ((long) v << 8));
   }

   /** True when P lies within radius of the segment from A to B. */
   public static boolean nearSegment(int px, int py, int ax, int ay, int bx, int by, int radius) {
      long dx = bx - ax;
      long dy = by - ay;
      long len = dx * dx + dy * dy;
      long t = len == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy);
      // f is the position of P's foot along A to B, held to 0..1 so that it lands on the nearest
      // point of the segment; when A equals B the test measures the distance to A.
      double f = len == 0 ? 0 : Math.max(0, Math.min(1, (double) t / len));
      double ex = ax + f * dx - px;
      double ey = ay + f * dy - py;
      return ex * ex + ey * ey <= (double) radius * radius;
   }

   /** True when P, projected on the line A-B, falls between A and B. */
   public static boolean isBetween(int px, int py, int ax, int ay, int bx, int by) {
      long dx = bx - ax;
      long dy = by - ay;
      long t = (long) (px - ax) * dx + (long) (py - ay) * dy;
      // The dot product of AP with AB must be between 0 and |AB|²; when A equals B both bounds are
      // 0, so any P passes.
      return t >= 0 && t <= dx * dx + dy * dy;
   }

   // random

   /** Inclusive of both ends, in either order. */
   public static int randomRange(int min, int max) {
      if (min > max) {
         int t = min;
         min = max;
         max = t;
      }
      // Masking off the sign bit keeps the remainder non-negative, and the long width keeps max -
      // min + 1 from overflowing; randomRange(5, 3) gives 3, 4 or 5.
      return min + (int) ((rng.nextLong() & Long.MAX_VALUE) % ((long) max - min + 1));
   }

   public static int pickByDifficulty(int v0, int v1, int v2, int v3, int v4, int v5) {
      // Any difficulty outside 0 to 4, negative ones included, picks v5.
      switch (difficulty) {
         case 0: return v0;
         case 1: return v1;
         case 2: return v2;
         case 3: return v3;
         case 4: return v4;
         default: return v5;
      }
   }

   // input: key 1 up, 2 down, 3 left, 4 right, 6 to 15 the keypad 0 to 9, 16 star, 17 hash

   /** The host reports a key going down or up; updateInput latches it for the next tick. */
   public static void setKey(int key, boolean down) {
      if (down) {
         keysDown |= 1 << key;
      } else {
         keysDown &= ~(1 << key);
      }
   }

   /** Called once a tick, before the units read the keys. */
   public static void updateInput() {
      // A key that went down since the last call shows as triggered for exactly this tick; if it
      // goes down and up between two calls, this never sees it, which is why GameActivity holds
      // back a release the latch has not yet seen.
      keysTriggered = keysDown & ~keysBefore;
      keysReleased = keysBefore & ~keysDown;
      // Keeping the state from the tick before lets isKeyHeld and heldDirection ask for two ticks
      // in a row.
      keysHeldBefore = keysBefore;
      keysBefore = keysDown;
   }

   private static int keysHeldBefore;

   /** Down now. */
   public static boolean isKeyPressed(int key) {
      return (keysBefore & 1 << key) != 0;
   }

   /** Down now and on the tick before. */
   public static boolean isKeyHeld(int key) {
      return (keysBefore & keysHeldBefore & 1 << key) != 0;
   }

   /** Went down on this tick. */
   public static boolean isKeyTriggered(int key) {
      return (keysTriggered & 1 << key) != 0;
   }

   public static void flushInput() {
      // Only the edges are cleared; keysBefore stays, so a key still down reads as pressed and
      // held.
      keysTriggered = 0;
      keysReleased = 0;
   }

   /** The facing of the arrow keys in the given mask: up 1, right 3, down 5, left 7, -1 none. */
   private static int arrowDirection(int mask) {
      // Keys 4 and 3 are bits 4 and 3 (right minus left), and keys 2 and 1 are bits 2 and 1 (down
      // minus up); pressing two opposite arrows cancels them out.
      int dx = ((mask >> 4) & 1) - ((mask >> 3) & 1);
      int dy = ((mask >> 2) & 1) - ((mask >> 1) & 1);
      if (dx == 0 && dy == 0) {
         return -1;
      }
      // up 1, up-right 2, right 3, down-right 4, down 5, down-left 6, left 7, up-left 0
      int[] dirs = {0, 1, 2, 7, -1, 3, 6, 5, 4};
      // Up alone gives dy -1 and dx 0, index 1, facing 1; right alone gives index 5, facing 3.
      // Index 4, no movement, never gets here because of the early return.
      return dirs[(dy + 1) * 3 + dx + 1];
   }

   public static int pressedDirection() {
      return arrowDirection(keysBefore);
   }

   public static int heldDirection() {
      return arrowDirection(keysBefore & keysHeldBefore);
   }

   public static int releasedDirection() {
      return arrowDirection(keysReleased);
   }

   /** A keypad code '1' to '9' to its facing, as Unit's facing-to-key table maps it back; -1 else. */
   public static int keyToDirection(int asciiKey) {
      switch (asciiKey) {
         // These go clockwise round the keypad from '2', with 0 for '2', 1 for '3', 2 for '6' and
         // so on to 7 for '1'; '5' and any other code give -1.
         case 50: return 0;
         case 51: return 1;
         case 54: return 2;
         case 57: return 3;
         case 56: return 4;
         case 55: return 5;
         case 52: return 6;
         case 49: return 7;
         default: return -1;
      }
   }

   public static boolean isPadSet(int pad) {
      return (pads & 1 << pad) != 0;
   }

   public static void setPad(int pad) {
      // The mask is replaced rather than added to, so only the last pad set stays set.
      pads = 1 << pad;
   }

   // sound

   public static void playSound(int id) {
      AnimSprite.playSound(id, 1, 1);
   }

   // projection

   /** World (8.8) to world-screen pixels in projX and projY; callers take the camera off. */
   public static void projectPoint(int wx, int wy, int wz) {
      // A world point one unit along x moves (2, -1) pixels; for example (528 << 8, 0, 0) gives
      // projX 1056 and projY -528.
      projX = (int) ((2L * wx + wy) >> 8);
      projY = (int) ((2L * wy - wx - wz) >> 8);
   }

   /** The ground point (8.8) under world-screen pixel (sx, sy), in projX and projY. */
   public static void setScreenCoords(int sx, int sy) {
      // This undoes projectPoint at height 0 by solving sx = 2x + y, sy = 2y - x; (1056, -528)
      // gives back 528 << 8 for x and 0 for y.
      projX = (int) (((2L * sx - sy) << 8) / 5);
      projY = (int) (((sx + 2L * sy) << 8) / 5);
   }

   /** The height (8.8) of screen row screenY above a foot drawn at row footScreenY. */
   public static int heightAbove(int footScreenY, int screenY) {
      return (footScreenY - screenY) << 8;
   }

   /** Moves the camera centre toward world-screen pixel (x, y), speed pixels a tick (0 at once). */
   public static void scrollTo(boolean instant, int x, int y, int speed, int follow) {
      // The target is stored as the view's top-left corner, so the point (x, y) ends up in the
      // middle of the screen.
      scrollX = x - (GLLib.getScreenWidth() >> 1);
      scrollY = y - (GLLib.getScreenHeight() >> 1);
      // An unlimited step lets the next updateCamera land on the target in one move.
      scrollSpeed = instant || speed <= 0 ? Integer.MAX_VALUE : speed;
      scrolling = true;
   }

   /** Per tick: the camera follows the ball unless a scroll runs or the view is frozen. */
   public static void updateCamera() {
      if (freezeView) {
         // A freeze holds the camera for 25 calls, and tick makes one call per tick.
         if (++freezeTicks < 25) {
            return;
         }
         freezeView = false;
      }
      freezeTicks = 0;
      // With no scroll running, the target follows the ball's ground point at up to 24 pixels a
      // call.
      if (!scrolling && Ball.ball != null) {
         projectPoint(Ball.ball.worldX, Ball.ball.worldY, 0);
         scrollX = projX - (GLLib.getScreenWidth() >> 1);
         scrollY = projY - (GLLib.getScreenHeight() >> 1);
         scrollSpeed = 24;
      }
      // Each axis moves at most scrollSpeed pixels toward its target.
      cameraX += clamp(scrollX - cameraX, -scrollSpeed, scrollSpeed);
      cameraY += clamp(scrollY - cameraY, -scrollSpeed, scrollSpeed);
      // The scroll ends only once both axes have reached their target; until then the ball-follow
      // above is skipped.
      if (cameraX == scrollX && cameraY == scrollY) {
         scrolling = false;
      }
   }

   // stats and levels

   public static void recordStat(int team, int statId) {
      // Stats are not counted during a replay.
      if (!replaying) {
         teamStats[team][statId]++;
      }
   }

   /** A commentary event: its sound. */
   public static void recordEvent(int id) {
      playSound(id);
   }

   /** The human team won the ball n times more. */
   public static void addBonus(int n) {
      bonusCount += n;
   }

   /** Stores a shot's spot (8.8) for the shot map. */
   public static void markShot(int x, int y, int z) {
      // The shots go in a ring of 32: shotCount keeps rising, so the 33rd shot, with shotCount 32,
      // overwrites slot 0.
      int i = shotCount++ & 31;
      shotX[i] = x;
      shotY[i] = y;
      shotZ[i] = z;
   }

   public static void markShot(int x, int y) {
      markShot(x, y, 0);
   }

   /** A rating 0..99 to a level 0..7: 52 to 57 is 0, each six more one level up. */
   public static int levelOf(int rating) {
      // A rating of 70 gives 18 / 6 = 3; anything under 58 gives 0, and anything from 94 up is
      // held at 7.
      return clamp((rating - 52) / 6, 0, 7);
   }

   /** World units per metre, the divisor of the distance counters. */
   public static int statScale() {
      return 10;
   }

   /** The minute of the match. */
   public static int matchMinute() {
      // Whole minutes, with the remainder dropped: 119999 ms is still minute 1.
      return (int) (matchTime / 60000);
   }

   // one-shot flags

   public static boolean hasFlag(int id) {
      return (flags & 1 << id) != 0;
   }

   public static void setFlag(int id) {
      flags |= 1 << id;
   }

   // replay: the engine runs during a replay, but counts nothing

   public static boolean isReplaying() {
      return replaying;
   }

   public static boolean isLocked() {
      // Locked for as long as Level.setPieceState is not zero.
      return Level.setPieceState != 0;
   }

   // time

   public static long currentTime() {
      return System.currentTimeMillis();
   }

   // match flow

   /** After Ball counted a goal: the whistle, the team's goal stat and a held view. */
   public static void awardGoal(int scorer) {
      lastScorer = scorer;
      recordStat(scorer, 2);
      if (!autoPlay) {
         // The goal stat and the frozen view happen even under autoPlay; only the whistle is
         // skipped.
         playSound(10);
      }
      freezeView = true;
   }

   /** The scorer's side drops its selection and charge. */
   public static void clearSide(int scorer) {
      Level.teams[scorer].resetSelection();
      queuedDirection = -1;
   }

   public static void resetKickState() {
      pendingKey = -1;
      chargingFlag = false;
      strongCharge = false;
      aimOverride = false;
      kickPending = false;
      // Flushing the edges keeps the key that started the kick from counting again on the next
      // tick.
      flushInput();
   }

   /** The aim meter back to its middle for the restart. */
   public static void setupAiming() {
      // With the starting aimMin 0 and aimMax 200 this is 100.
      aimValue = (aimMin + aimMax) / 2;
      aimOffset = 0;
      aimTimer = 0;
   }

   /** Both teams swap ends for the next kick-off. */
   public static void resetRound() {
      for (int i = 0; i < 2; i++) {
         // Each team is given the opposite of its current attacksRight.
         Level.teams[i].setSide(i, !Level.teams[i].attacksRight);
      }
   }

   /** Open play again after a set piece. */
   public static void resumePlay(boolean follow) {
      Level.playMode = 0;
      // With follow true, scrolling is cleared so updateCamera goes back to following the ball;
      // otherwise the scroll already set up carries on.
      scrolling = !follow;
   }

   /** Event id (its sound, as recordEvent) comes after delayMs. */
   public static void scheduleEvent(int id, int delayMs) {
      scheduledEvent = id;
      // Only one event can be pending: a second call replaces the first. The time is wall-clock
      // time, not matchTime.
      scheduledTime = currentTime() + delayMs;
   }

   /** The ball's position is saved for a restore, so the next tick compares against it. */
   public static void saveBallState() {
      lastBallX = Ball.ball.worldX;
      lastBallY = Ball.ball.worldY;
   }

   /** The HUD shows the player with this id. */
   public static void selectUnit(int id) {
      shownUnitId = id;
   }

   public static int shownUnitId = -1;

   /** Adds points to the attempt's score and plays the cue. */
   public static void playCue(int points) {
      sweepScore += points;
      playSound(41);
   }

   /** Per tick: time, hints, scheduled events and the camera. */
   public static void tick(int ms) {
      // The keys are latched before anything else in the tick; matchTime moves on by ms, while
      // scheduled events go by the wall clock.
      updateInput();
      matchTime += ms;
      if (hintCooldown > 0) {
         // The cooldown counts down in ms and stops at 0.
         hintCooldown = Math.max(0, hintCooldown - ms);
      }
      hintCount++;
      if (scheduledEvent != -1 && currentTime() >= scheduledTime) {
         recordEvent(scheduledEvent);
         scheduledEvent = -1;
      }
      if (sweepDone) {
         sweepActive = false;
      }
      updateCamera();
   }

   /** Before the actors are drawn. */
   public static void beginFrame() {
      badgeCount = 0;
   }

   // drawing

   /** Records the sprite that an actor drew last in lastDraw; it draws nothing. */
   public static void recordDraw(int frameSet, int x, int y, boolean flipX, boolean flipY, int seq, int frame, int palette) {
      // The flip flags and the palette are not kept.
      lastDraw[0] = frameSet;
      lastDraw[1] = x;
      lastDraw[2] = y;
      lastDraw[3] = seq;
      lastDraw[4] = frame;
   }

   /** The last sprite drawn: frame set, x, y, sequence and frame. */
   public static final int[] lastDraw = new int[5];

   /** A points badge rising over its first 500 ms. */
   public static void drawBadge(int value, int x, int y, int ms) {
      GLLib.setColor(0xffff00);
      // The badge rises one pixel for every 25 ms and stops after 20 pixels; at 250 ms it has
      // risen 10.
      GLLib.fillRect(x - 12, y - 8 - Math.min(ms, 500) / 25, 24, 16);
      GLLib.setColor(0);
      GLLib.drawRect(x - 12, y - 8 - Math.min(ms, 500) / 25, 24, 16);
   }

   /** A HUD item during a transition: a bar that grows over ms. */
   public static void drawEffect(app.micro.ui.Graphics graphics, int id, int x, int y, int ms) {
      GLLib.setColor(id == 0 ? 0x2040ff : 0xff4020);
      GLLib.fillRect(x, y, 40, 8);
   }

   // text

   private static final String[] texts = {"~ has the ball", "Well played, ~"};

   public static String getString(int id) {
      // The low bit of id - 884 picks the text: 884 gives the first, 885 the second, 886 the first
      // again.
      return texts[(id - 884) & 1];
   }

   public static String replace(String s, char c, String with) {
      int i = s.indexOf(c);
      // Only the first c is replaced; the texts above use '~' for the name.
      return i < 0 ? s : s.substring(0, i) + with + s.substring(i + 1);
   }

   // data

   /** Reads the two teams from pack "/1": ratings into playerData, names, and the line-ups. */
   public static void loadTeams() {
      GLLib.openPack("/1");
      int[][] records = (int[][]) GLLib.loadData(0);
      byte[] names = GLLib.readPackData(1);
      GLLib.closePack();
      String[] lines = new String(names, java.nio.charset.StandardCharsets.UTF_8).split("\n");
      for (int team = 0; team < 2; team++) {
         for (int i = 0; i < records[team].length; i++) {
            // Each team's block starts 1260 bytes in (30 records of 42 values); each value is cut
            // down to a byte.
            playerData[team * 1260 + i] = (byte) records[team][i];
         }
         teamNames[team] = lines[team * 12];
         squadSize[team] = 11;
         for (int slot = 0; slot < 11; slot++) {
            playerNames[team][slot] = lines[team * 12 + 1 + slot];
            slotNames[team][slot] = playerNames[team][slot];
            // The line-up and the roster start out in slot order, with player n in slot n.
            lineup[team][slot] = (byte) slot;
            rosters[team][slot] = slot;
         }
      }
   }
}
