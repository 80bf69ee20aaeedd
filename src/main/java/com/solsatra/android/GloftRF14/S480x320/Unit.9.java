package com.solsatra.android.GloftRF14.S480x320;

public final class Unit extends Ball {
   public static int targetX3;
   public static int targetY3;
   public static int targetUnitIndex;
   public static int nearestIndex;
   public static int leftBound;
   public static int maxAngle;
   public static Unit targetUnit;
   public static Unit activeUnit2;
   public static Unit leader;
   public static int moveMode;
   private static int initDist;
   private static int centerX;
   private static int baseY;
   private static int limitY;
   public static int baseX;
   private static int halfWidth;
   private static int[] speedTable;
   public static long lastTime;
   private static int[] lastDirections;
   private static boolean hasMoved;
   public Level board;
   public Level board2;
   public int slot;
   public int damageTaken;
   public int distance;
   private int skillLevel;
   public int counter;
   private long cooldownUntil;
   public int state;
   public int actionState;
   public int facing;
   protected int prevDirection;
   public int action;
   public boolean isSelected2;
   public boolean active2;
   public boolean fast;
   public byte flags = 0;
   public int pendingAction = -1;
   public int slotIndex = -1;
   public int holdTicks = 0;

   // Picks the free unit with the smallest distance, skipping this slot and the leader.
   public final boolean selectNextByPriority() {
      boolean found = false;
      int best = -1;
      int index = 1;

      // Slot 0 is never a candidate.
      while(index < 11) {
         if (index != this.slot) {
            Unit unit = this.board.units[index];
            if (unit.damageTaken == 0 && !unit.dead && unit != leader) {
               int unitDistance = unit.distance;
               // best == -1 marks no candidate yet. The strict comparison keeps the lower index on
               // equal distances.
               if (best > unitDistance || best == -1) {
                  targetUnitIndex = index;
                  targetX3 = unit.worldX;
                  targetY3 = unit.worldY;
                  best = unitDistance;
               }
            }
         }

         ++index;
      }

      // When false, targetUnitIndex, targetX3 and targetY3 keep their old values.
      found = best != -1;
      return found;
   }

   // Picks the free unit furthest along the board's playing direction.
   public final boolean selectNearest() {
      int bestX = this.board.leftToRight ? 999999 : -999999;
      boolean found = false;

      for(int index = 1; index < 11; index++) {
         if(index != this.slot) {
            Unit unit = this.board.units[index];
            // The sentinel tests let the first qualifying unit through whatever its x.
            if(unit.damageTaken == 0 && !unit.dead && unit != leader && unit != Level.excluded && (this.board.leftToRight && bestX < unit.worldX || bestX == 999999 || !this.board.leftToRight && bestX > unit.worldX || bestX == -999999)) {
               bestX = unit.worldX;
               nearestIndex = index;
               int unitX = unit.worldX;
               int unitY = unit.worldY;
               found = true;
            }
         }
      }

      return found;
   }

   // Computes the band [leftBound, maxAngle] around this unit; returns false when the ball is before baseX outside phase 10.
   public final boolean updateBounds() {
      int offset = 0;
      boolean result = true;
      int ballX = this.board.scale(Ball.ball.worldX);
      int ballY = this.board.scale(Ball.ball.worldY);
      if (GameState.stage == 7) {
         ballX = this.board.scale(this.worldX);
         ballY = this.board.scale(this.worldY);
      }

      // On this path leftBound and maxAngle keep their previous values.
      if (ballX < baseX && GameState.phase != 10) {
         result = false;
      } else if (this.board.scale(this.board2.lead.worldX) >= ballX && (ballX < initDist || GLLib.abs(ballY) >= centerX) && (this.board.pitchMode != 1 || ballX < baseY || GLLib.abs(ballY) >= limitY)) {
         int dir = this.facing;
         if (!this.board.leftToRight) {
            // Parses as (8 - dir) & 7, mirroring directions for right-to-left boards: 1 becomes 7,
            // while 0 and 4 stay.
            dir = 8 - dir & 7;
         }

         int width;
         if (GameState.phase == 10) {
            int level = this.skillLevel;
            // Indexed by skillLevel, so it must be 0 to 3 here.
            width = (new int[]{50, 30, 15, 10})[level];
         } else if (GameState.ballMode != 1 && GameState.ballMode != 0) {
            width = speedTable[this.skillLevel + 1];
            if (Level.difficulty == 0 && (this.flags & 1) != 0 && this.board.isBlocked(this.worldX, this.worldY)) {
               // speedTable[0] is reached only by this case; the other skill levels start at index
               // 1.
               width = speedTable[0];
            }
         } else {
            int shift = GameState.ballMode == 0 ? 1 : 0;
            // Mode 0 reads skillLevel 0 to 4 and mode 1 reads 0 to 3.
            int level = this.skillLevel + 1 - shift;
            width = (new int[]{25, 28, 31, 34, 37})[level];
         }

         int range = halfWidth - width;
         // Grows linearly from width at baseX to halfWidth at baseX + 102400. Example: width 30,
         // halfWidth 80, ballX - baseX = 51200 gives 55. The product must fit in an int.
         int spread = (ballX - baseX) * range / 102400 + width;
         int step;
         if (GameState.ballMode != 1 && GameState.ballMode != 0) {
            offset = 8;
            step = 8;
         } else {
            step = 0;
         }

         if (dir != 0 && dir != 4) {
            if (dir == 5 || dir == 6 || dir == 7) {
               spread += offset << 1;
            }
         } else {
            spread += offset;
         }

         if (GameState.ballMode != 1 && GameState.ballMode != 0) {
            spread += GLLib.abs(ballY) >> 12;
         }

         int posY = this.worldY >> 12;
         if (dir == 0) {
            posY -= step << 1;
         } else if (dir == 4) {
            posY += step << 1;
         } else if (dir != 1 && dir != 7) {
            if (dir == 3 || dir == 5) {
               posY += step;
            }
         } else {
            posY -= step;
         }

         // Scales spread by (337 - |posY*16|/3)/337, shifted into <<8 units. Example: spread 55,
         // posY 21 gives 55*225/337 = 36, so half = 9216. Near |posY| 63 the factor reaches zero
         // and beyond it half turns negative.
         int half = spread * (337 - GLLib.abs(posY << 4) / 3) / 337 << 8;
         int center = posY << 8;
         leftBound = center - half;
         maxAngle = center + half;
         if (Level.difficulty == 8) {
            if (this.board.pitchMode == 0) {
               leftBound -= 7680;
               maxAngle += 7680;
            } else {
               leftBound = (GameState.screenLeftPx << 8) - 768;
               maxAngle = (GameState.screenTopPx << 8) + 768;
            }
         }
      } else {
         // Falls back to a band spanning the screen values with a 768 (3 << 8) margin.
         leftBound = (GameState.screenLeftPx << 8) - 768;
         maxAngle = (GameState.screenTopPx << 8) + 768;
      }

      return result;
   }

   public final void switchTo() {
      // Re-selecting the current leader does nothing.
      if (leader != this) {
         hasMoved = true;
         // The outgoing leader's turn and input state are cleared before leader is replaced.
         if (leader != null) {
            lastTime = GLLib.gameTime;
            leader.lastAim = -1;
            leader.action = -1;
            leader.active2 = false;
            leader.fast = false;
            leader.blocked3 = false;
            leader.beginTurn(false);
            leader.holdTicks = 0;
            moveMode = 0;
            leader.pendingAction = -1;
            if (this.slotIndex == -1 && GameState.phase == 8) {
               // Takes the opposite of the old leader's slot, treating -1 as 1. Example: old slot
               // 0 gives 1, old -1 gives 0.
               this.assignSlot(1 - (leader.slotIndex == -1 ? 1 : leader.slotIndex));
            }

            GameState.showHint = false;
         } else if (GameState.phase == 8) {
            this.assignSlot(0);
         }

         this.active2 = true;
         leader = this;
         if (GameState.phase != 8) {
            this.assignSlot(this.board.pendingSlot);
         }

         this.cooldownUntil = 0L;
         if (Level.difficulty == 0 && !this.isSelected2 && GameState.phase != 13) {
            this.pendingAction = 1;
         }

         if (this.slot != 0) {
            this.beginTurn(false);
         }

         // Needs slotIndex of 0 or more, so assignSlot must run first.
         lastDirections[this.slotIndex] = -1;
         this.holdTicks = 0;
         moveMode = 0;
         this.pendingAction = -1;
         GameState.selectUnit(GameState.unitIds[this.slot]);
      }

   }

   public final void markPending() {
      this.action = 4;
   }

   public final void setState(int state) {
      this.state = state;
   }

   public final void markMoveMode() {
      if (this.board2.lead.state != 8) {
         this.actionState = 5;
      }

   }

   public final void setActionState(int actionState) {
      this.actionState = actionState;
   }

   public final void onRelease() {
      if (this.active2) {
         hasMoved = false;
      }

      this.fast = true;
      // While the lead's state is 8, actionState is left unchanged.
      if (this.board2.lead.state != 8) {
         if (GameState.phase == 9) {
            this.actionState = 5;
         } else {
            this.actionState = 6;
         }
      }

   }

   public final void setAction(int action) {
      this.action = action;
   }

   public final void markCounted() {
      this.actionState = 7;
      ++this.counter;
   }

   public final void setFacing(int facing) {
      this.facing = facing;
   }

   public final void updatePendingAction() {
      // Set to 1 only for the active unit, when no target or activeUnit2 is set and the phase is
      // not 13.
      this.pendingAction = targetUnit == null && activeUnit2 == null && GameState.phase != 13 && this.active2 ? 1 : -1;
   }

   public final void setPrevDirection(int prevDirection) {
      this.prevDirection = prevDirection;
   }
}
