package com.solsatra.android.GloftRF14.S480x320;

/**
 * Per-tick behaviour of one unit on a Level board. The static fields are shared by every Unit, so
 * charge and command state is global, not per unit.
 */
public final class Unit extends Ball
{
	private static long eventCounter;
	public static boolean chaseBlocked;
	public static int targetX2;
	public static int targetY2;
	public static int targetSlot;
	public static Unit reserveUnit;
	public static Unit targetUnit;
	public static Unit allyUnit;
	public static Unit activeUnit2;
	public static int idleTimeout;
	public static int allyMoveStep;
	private static boolean exitPending;
	public static Unit leader;
	public static Unit controlledUnit;
	public static boolean flagged;
	public static int moveMode2;
	public static int actionStep;
	public static int pendingSlot;
	public static long nextActionTime;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Evaluated once at class load, so later changes to Screen.dims are not seen. Multiplying
	 * before dividing keeps precision. For example, dims of 480 and 320 give 480 * 780 / 320 =
	 * 1170.
	 */
	public static int screenScale = Screen.dims[0] * 780 / Screen.dims[1];
	public static int maxCharge;
	public static boolean actionDone;
	private static boolean attackPending;
	private static int[] lastDirections;
	private static boolean hasMoved;
	private static boolean cancelFlag;
	private static boolean actionStarted;
	private static boolean hasPath;
	private static boolean actionReady;
	static int retreatThreshold;
	public static int fallbackIndex;
	public static int fallbackSide;
	public static Unit[] cellOwners;
	public static boolean[] flaggedPlayers;
	public int speed;
	private int selectedSpeed;
	public int runSpeed;
	private int selectedRunSpeed;
	public int halfSize;
	private int easeFrame;
	public Level board;
	public Level board2;
	public int slot;
	public int animState;
	public boolean acted;
	private long actionUntil;
	public int hitPoints;
	public int facing;
	public int distance;
	private long recoverUntil;
	private long cooldownUntil;
	private int effectX;
	private int effectY;
	private int effectZ;
	public int state;
	public int actionState;
	public int facing3;
	protected int prevDirection;
	protected int targetX;
	protected int targetY;
	private int moveMode;
	public int receiverSlot;
	public int pendingAction;
	public boolean visible;
	public boolean hasHit;
	public boolean isSelected2;
	public boolean active;
	public boolean active2;
	public boolean sprinting;
	private int bufferIndex;
	private int frameCounter2;
	private boolean forceSpecial;
	public int recordSlot;
	public int action2;
	public int subState;
	public int hitCount;
	public int behavior = -1;
	public int lastAim = -1;
	private int stepCount = 0;
	private int history[] = new int[6];
	private long holdUntil = 0L;
	public int slotIndex = -1;
	public int chainAction = 0;
	private byte packet2[] = new byte[32];

	/**
	 * Does nothing unless hitPoints is 0. It records movement packets, handles command keys, stops
	 * units at the focus point, then advances the state switch.
	 */
	public final void updateAi()
   {
      if (hitPoints != 0) return;
      if (GameState.screenMode == 6 && board.index == 0 &&
         ((Level.stageMode == 40 && !GameState.isKeyHeld(16)) ||
          (Level.stageMode == 16 && this != leader && !Level.showHint) ||
          (Level.stageMode == 14 && this != leader && Level.selectedSlot == -1))) {
         resetAction(); return;
      }
      if (GameState.screenMode == 6 && Level.stageMode == 29 &&
          this == Level.otherStage.units[0] && targetUnit != null && this != targetUnit &&
          Level.stage.containsPoint(Ball.ball.worldX, Ball.ball.worldY)) {
         // Level.eventX and eventY are read right after queueEvent, so the call must stay before
         // the move.
         Level.queueEvent(60, 135168, 0, Ball.ball.worldX, Ball.ball.worldY);
         moveToward(Level.eventX, Level.eventY, false);
      }
      // Record movement packets into a ring of four 8-byte slots
      if (GameState.touchMode == 1) {
         // Each slot holds 8 bytes: the value 11, a direction code, its frame lookup, 0, then
         // projX and projY as low byte followed by high byte. Four slots times 8 fill the 32-byte
         // packet2, and bufferIndex cycles 0..3.
         if (action2 == 15) {
            packet2[bufferIndex * 8] = 11;
            int f2 = facing3;
            // Direction code: facing 4 gives 3; facing 2, 3 or 7 give 4; any other facing gives 2.
            if (f2 == 4) f2 = 3; else
            if (f2 == 2 || f2 == 3 || f2 == 7)   f2 = 4; else f2 = 2;
            packet2[(bufferIndex * 8) + 1] = (byte)f2;
            packet2[(bufferIndex * 8) + 2] = (byte)GameState.frameTable[11].lookup(f2); 
            packet2[(bufferIndex * 8) + 3] = (byte)0;
            GameState.projectToScreen(worldX, worldY, worldZ);
            // Only the low 16 bits of each coordinate are kept. For example, projX 300 (0x012C) is
            // stored as 0x2C then 0x01.
            packet2[(bufferIndex * 8) + 4] = (byte)(GameState.projX &0xFF);
            packet2[(bufferIndex * 8) + 5] = (byte)(GameState.projX >> 8);
            packet2[(bufferIndex * 8) + 6] = (byte)(GameState.projY &0xFF);
            packet2[(bufferIndex * 8) + 7] = (byte)(GameState.projY >> 8);
            bufferIndex = (bufferIndex + 1) % 4;
         } else if ((frameCounter2++ % 4 == 0)&&((velX != 0) || (velY != 0))) {
			packet2[(bufferIndex * 8) + 0] = 11;
		    packet2[(bufferIndex * 8) + 1] = 6;
		    packet2[(bufferIndex * 8) + 2] = (byte)GameState.frameTable[11].lookup(6); 
		    packet2[(bufferIndex * 8) + 3] = (byte)0;                           

			GameState.projectToScreen(worldX, worldY, worldZ);
			packet2[(bufferIndex * 8) + 4] = (byte)GameState.projX;
		    packet2[(bufferIndex * 8) + 5] = (byte)(GameState.projX >> 8);
		    packet2[(bufferIndex * 8) + 6] = (byte)GameState.projY;
		    packet2[(bufferIndex * 8) + 7] = (byte)(GameState.projY >> 8);
			bufferIndex = (bufferIndex + 1) % 4;
         }
         
      } else if (GameState.touchMode == 2) {
         if ((frameCounter2++ % 4 == 0)&&((velX != 0) || (velY != 0))) {
            packet2[(bufferIndex * 8) + 0] = 11;
            packet2[(bufferIndex * 8) + 1] = 0;
            packet2[(bufferIndex * 8) + 2] = (byte)GameState.frameTable[11].lookup(0); 
            packet2[(bufferIndex * 8) + 3] = (byte)0;                           

            GameState.projectToScreen(worldX, worldY, worldZ);
            packet2[(bufferIndex * 8) + 4] = (byte)GameState.projX;
            packet2[(bufferIndex * 8) + 5] = (byte)(GameState.projX >> 8);
            packet2[(bufferIndex * 8) + 6] = (byte)GameState.projY;
            packet2[(bufferIndex * 8) + 7] = (byte)(GameState.projY >> 8);
            bufferIndex = (bufferIndex + 1) % 4;
         }
      }

      if (forceSpecial) {
         // Claim the next slot of the ten-entry record table
         recordSlot = GameState.nextRecord;
         GameState.nextRecord++;
         // Ten records of five ints each. The eleventh claim wraps to slot 0 and overwrites the
         // oldest record.
         if (GameState.nextRecord >= 10) GameState.nextRecord = 0;
         int idx = recordSlot * 5;
         int dir = facing3 & 0x7;
         int flip = 0;
         // Directions 5..7 are mirrored to 3..1 and marked with bit 0x40. For example, facing 6 is
         // stored as 2 | 0x40 = 0x42.
         if (dir > 0x4) { dir = 8 - dir; flip = 0x40; }
         dir = dir|flip;
         GameState.recordTable[idx + 0] = dir;
         GameState.recordTable[idx + 1] = 0;
         GameState.recordTable[idx + 4] = 200;

         forceSpecial = false;
      }
      if (recordSlot >= 0) {
         if ((action2 == 15) || (action2 == 90)) {
            int idx = recordSlot * 5;

            // Screen position in fields 2 and 3 is refreshed only while field 1 is below 4. Field
            // 1 is zeroed when the record is claimed.
            if (GameState.recordTable[idx + 1] < 4) {

               GameState.projectToScreen(worldX, worldY, worldZ);
               GameState.recordTable[idx + 2] = GameState.projX;
               GameState.recordTable[idx + 3] = GameState.projY;
            }
         }
      }
      if (hasSlots == false) {
         // A first byte of -1 marks all four packet slots empty.
         for(int i = 0; i <4; i++) packet2[i * 8] = (byte)(-1);
      }

      if (this == Ball.activeUnit) {
         if ((Level.levelType == 2) && (actionFinished == true)) {
            // Level type 2 alternates two actions. Finishing 0x50 stops the unit; finishing 7
            // flips facing between 2 and 6 and moves at a quarter of screenScale (1170 >> 2 =
            // 292).
            if (action2 == 0x50) {
               setAction(7);
               velY = 0;
               velX = 0;
            } else {
               if (action2 == 7) {
                  if (facing3 == 2) setFacing(6); else setFacing(2);
                  setAction(0x50);
                  setVelocityClamped (screenScale >> 2, facing3);
                  // offsetX and offsetY are read just after setVelocityClamped, so the velocity
                  // must be copied after that call.
                  velX = offsetX;
                  velY = offsetY;
               }
            }
         } else if (Level.levelType == 12) {
            if ((this.sprite.getStageId() == 0x123) && (actionFinished == true)) {
               setFacing(4);
               setVelocityClamped (screenScale >> 1, facing3);
               velX = offsetX;
               velY = offsetY;
               setAction(1);
               if (Ball.uiHandler != null) { Ball.uiHandler.showPrompt(0xB, true); }
            }
         }
      } else {
         // A break out of this labelled block skips the rest of command handling, including
         // processInput and the charge reset. Focus and state handling below still run.
         commandInput: {
         // Input is skipped on a tick where Level.lastTick equals GLLib.rE.
         if (active2 && (Level.lastTick != (GLLib.rE)) &&
             (
                (GameState.screenMode != 9) ||
                (GameState.inputLocked == false && !GameState.isKeyPressed(11) && !GameState.isKeyPressed(17))
             ) &&
             ((Level.dialogState == 0 && GameState.popupId != 99)||
               (Level.hasPlayerInput && Level.levelType > 4 &&
            	   !(GameState.isKeyHeld(11)|GameState.isKeyHeld(17)| GameState.isKeyHeld(6)| GameState.isKeyHeld(16)))) &&
                (GameState.cutsceneActive == false || Level.cutsceneStep == 4)) {

            if (GameState.screenMode == 6) {
               GLLib.cP();
               GameState.flushInput();
               GLLib.cR();
               GameState.flushInput();
            }

            if ((GameState.screenMode == 13) && (this != controlledUnit)) {
               if (behavior == 1) moveToward(Ball.ball.worldX, Ball.ball.worldY, true);
            } else {
               // Offer a hint once per side when the player has been idle
               if ((GameState.hintCooldown < 320) && (GameState.hintCount > 1) &&
                   (System.currentTimeMillis() - GameState.lastHintTime) > 1000) {
                  if ((cellOwners[board.index] == null) && (flaggedPlayers[board.index] == false)) {
                     if ((slot != 0) && (GameState.screenMode != 6)) {
                        Level.showHint = true;
                        flaggedPlayers[board.index] = true;
                        // A cooldown of 1000 is above the 320 limit, so no hint fires again until
                        // the cooldown drops back. flaggedPlayers limits the hint to once per
                        // board index.
                        GameState.hintCooldown = 1000;
                        GameState.hintCount = 0;
                        GameState.lastHintTime = System.currentTimeMillis();
                     }
                  }
               }

               if (moveMode2 == 5) {
                  // Steps 0..5 rise by one per tick, then by two. This path runs while holdTime is
                  // at most 50 or the step is already above 5.
                  if (!actionStarted && ((GameState.holdTime <= 50) || (actionStep > 5))) {
                     if (GameState.isKeyHeld(11) && (actionStep < 12)) {
                        if (actionStep <= 5) actionStep++;
                        else actionStep += 2;
                     } else if (cancelFlag == true) {
                        if (actionStep >= 12) actionStep = 12;
                        setPendingAction(2);
                     } else {
                        if (isSelected2 == true && state != 13) {
                           if (attackPending == false) {
                              // Convert the facing into an action code
                              if (GameState.chosenAction == -1) {
                                 // Facings 0..7 map to codes 50, 51, 54, 57, 56, 55, 52, 49. This
                                 // happens only when no action has been chosen yet.
                                 if (facing3 == 0)      GameState.chosenAction = 50;
                                 else if (facing3 == 1) GameState.chosenAction = 51;
                                 else if (facing3 == 2) GameState.chosenAction = 54;
                                 else if (facing3 == 3) GameState.chosenAction = 57;
                                 else if (facing3 == 4) GameState.chosenAction = 56;
                                 else if (facing3 == 5) GameState.chosenAction = 55;
                                 else if (facing3 == 6) GameState.chosenAction = 52;
                                 else if (facing3 == 7) GameState.chosenAction = 49;
                              }

                              if (findNearestTarget() == true) {
                            	     commandMove (Level.cursorX, Level.cursorY, Level.cursorUnit.slot);
                              } else {
                                 findTarget(GameState.mapAction(GameState.chosenAction), 0);
                                 commandMove (targetX2, targetY2, targetSlot);
                              }
                           } else {
                              commandMove (Level.cursorX, Level.cursorY, Level.cursorUnit.slot);
                              // distanceSq is compared with 1280 (32*40), the same limit used for
                              // distance further down.
                              if (GameState.distanceSq(Level.cursorUnit.worldX-targetX, Level.cursorUnit.worldY-targetY) <= (32*40)) {
                                 Level.cursorUnit.resetAction();
                              }
                           }
                        } else{
                        	setPendingAction(2);
                        }
                        GameState.chargingFlag = false;
                        GameState.chosenAction = -1;
                        attackPending = false;
                        moveMode2 = 0;
                        // The 15-tick command cooldown is applied only when the charge reached
                        // step 5.
                        if (actionStep >= 5) nextActionTime = GLLib.rE+15;
                     }
                  } else {
                     if (actionStarted == false) {
                        actionStarted = true;
                        // This is an assignment, not a comparison: hasPath keeps the isOffscreen
                        // result for the later steps of this charge. An offscreen start begins at
                        // step 6, an onscreen one at step 4.
                        if (hasPath = isOffscreen()) {
                           actionStep = 6;
                        } else {
                           actionStep = 4;
                        }
                     }
                     if (hasPath == true) {
                        if (cancelFlag == true) {
                           setPendingAction(3);
                        } else {
                           updateTarget();
                           actionReady = true;
                        }
                     } else if (GameState.isKeyHeld(11) && (actionStep < 12)) {
                        actionStep++;
                        if (actionStep > 12) actionStep = 12;
                     } else if (cancelFlag == true) {
                        setPendingAction(3);
                        if (actionStep > 12) actionStep = 12;
                     } else {
                        actionReady = true;
                     }
                     if (actionReady == true) {
                        if ((GameState.screenMode == 6) && (Level.stageMode == 9)) {
                           Level.forceCamera = true;
                           // In stage mode 9 of screen mode 6 the leader is sent to the aim point.
                           // The charge flags are cleared before leaving the block.
                           leader.commandWait (Level.aimX, Level.aimY, 5120);
                           actionStarted = false;
                           hasPath = false;
                           actionReady = false;
                           break commandInput;
                        }
                        if (hasPath == false) {
                           if (GameState.chosenAction != -1) findTarget(GameState.mapAction(GameState.chosenAction), 2);
                           else findTarget(facing3, 2);
                        }

                        if (isSelected2 == true && state!=13) {
                           if (GameState.screenMode == 6) {
                              Level.forceCamera = true;
                              if ((Level.stageMode == 9) && (targetUnit != Level.stage.units[8])) {
                                 Level.queueEvent(100, worldX, worldY, Level.stage.units[8].worldX, Level.stage.units[8].worldY);
                                 commandWait (Level.eventX, Level.eventY, 5120);
                              } else if (((Level.stageMode != 19) && (Level.stageMode != 11)) || 
									   (isOffscreen() == false)) {
                                 commandWait (targetX2, targetY2, 5120);
                              } else {
                                 commandWait(122368, 0, 5120);
                                 Level.skipAnim = true;
                              }
                           } else {
                              commandWait (targetX2, targetY2, 5120);
                           }
                           GameState.chargingFlag = false;
                           GameState.chosenAction = -1;
                           actionStarted = false;
                           hasPath = false;
                           actionReady = false;
                        } else{
                     	   setPendingAction(3);
                        }
                        // Every resolved charge returns to moveMode2 0, whether or not the unit
                        // was selected.
                        moveMode2 = 0;

                        // Cooldown before next command
                        nextActionTime = GLLib.rE+15;
                     }
                  }
               } else if (moveMode2 == 2) {
                  if ((GameState.isKeyHeld(17)) && (actionStep < 12)) {
                     actionStep++;
                     if (actionStep > 12) actionStep = 12;
                  } else {
                     if ((GameState.screenMode == 6) && (Level.stageMode == 9)) {
                        Level.forceCamera = true;
                        leader.commandWait (Level.aimX, Level.aimY, 5120);
                        break commandInput;
                     }
                     if (isOffscreen() == true) updateTarget();
                     else findTarget(prevDirection, 2);

                     if (isSelected2 == true && state != 13) {
                        if (GameState.screenMode == 6) {
                           Level.forceCamera = true;
                           if ((Level.stageMode == 9) && (targetUnit != Level.stage.units[8])) {
                              Level.queueEvent(100, worldX, worldY, Level.stage.units[8].worldX, Level.stage.units[8].worldY);
                              commandWait (Level.eventX, Level.eventY, 5120);
                           } else if (((Level.stageMode != 19) && (Level.stageMode != 11)) ||
                         		  (isOffscreen() == false)) {
                              commandWait (targetX2, targetY2, 5120);
                           } else {
                              commandWait(122368, 0, 5120);
                              Level.skipAnim = true;
                           }
                        } else {
                           commandWait (targetX2, targetY2, 5120);
                        }
                        GameState.chargingFlag = false;
                        GameState.chosenAction = -1;
                     } else{
                    	 setPendingAction(3);
                     }
                     moveMode2 = 0;
                     nextActionTime = GLLib.rE+15;
                  }
               } else if (moveMode2 == 3) {
                  if ((GameState.isKeyHeld(6)) && (actionStep < 12)) {
                     actionStep++;
                     if (actionStep > 12) actionStep = 12;
                     // Above step 6 the charge counts as strong, so steps 7..12 set strongCharge.
                     if (actionStep > 6) GameState.strongCharge = true; else GameState.strongCharge = false;
                  } else {
                     if (isSelected2 == true && state != 13) {
                        // The multiplication comes first so the scaled value keeps precision. For
                        // example, maxCharge 600 at step 6 gives 300.
                        updateMovement (maxCharge * actionStep/12);
                        GameState.chargingFlag = false;
                        GameState.chosenAction = -1;
                        moveMode2 = 0;
                     } else {
                    	 setPendingAction(4);
                     }
                     nextActionTime = GLLib.rE+15;
                  }
               } else if ((moveMode2 != 6) && (moveMode2 != 9)) {

                  // New commands start only when there is no player input and one of keys 11, 17,
                  // 6 or 16 was triggered this tick.
                  if ((Level.hasPlayerInput == false) && (GameState.isKeyTriggered(11) || GameState.isKeyTriggered(17) || GameState.isKeyTriggered(6) || GameState.isKeyTriggered(16))) {

                      if ((slot == 0) && (state == 8) && ((action2 == 0x6B) || (action2 == 0x6C))) {
                        if (GameState.isKeyTriggered(11)) {
                            // Pick a random unit from the leading run of ready units
                            int pp=1;
                            // pp ends one below the highest-numbered unit in 1..10 whose animState
                            // is not 1, and stays 1 if all are 1. For example, units 4 and 7 not
                            // at 1 give pp = 6, so any of units 1..6 can be picked, unit 4
                            // included. board.units needs at least 11 entries.
                            for(int xx=1;xx<11;++xx) if (board.units[xx].animState != 1) pp=xx-1;
                            Level.cursorUnit=board.units[GameState.randomInt(1,pp)];
                            commandWait (Level.cursorUnit.worldX, Level.cursorUnit.worldY, 5120);
                        } else {
                           // rx is picked in -150..150 and ry in -200..200. When the roll exceeds
                           // 20, rx is pushed 30..60 further from zero: rx 10 with push 40 becomes
                           // 50, and rx -10 becomes -50.
                           int rx = GameState.randomInt(-120-30, 120+30);
                           int ry = GameState.randomInt(-160-40, 160+40);
                           if (GameState.randomInt(0,100)>20) {
                              int push = GameState.randomInt(30,60);
                              rx = ((rx <= 0) ? -push : push) + rx;
                           }
                           if (board.mirrored == false) rx = -rx;
                           // Shifting left by 8 multiplies by 256. For example, rx 150 becomes
                           // 38400.
                           commandWait (rx<<8, ry<<8, 5120);
                        }
                     } else if (active == false && this != activeUnit2) {

                        if (isSelected2 == true) {
                           if (state==13 && moveMode==1) {
                              actionFinished=true;
                              holdUntil=0L;
                           }

                           if ((GameState.isKeyPressed(11)) && (state != 13) && (GameState.screenMode != 12)) {
                              moveMode2 = 5;
                              actionStep = 0;
                              GameState.chargingFlag = true;
                           } else if ((GameState.isKeyPressed(17)) && (state != 13)) {
                              moveMode2 = 2;
                              actionStep = 4;
                              GameState.chargingFlag = true;
                           } else if ((GameState.isKeyPressed(6)) && (state != 13)) {
                              moveMode2 = 3;
                              actionStep = 1;
                              GameState.chargingFlag = true;
                           } else if (GameState.isKeyTriggered(16)) {
                              moveMode2 = 6;
                              actionStep = 0;
                           }
                        } else {
                           if (((targetUnit != null) && (board != targetUnit.board)) || 
                        		   ((activeUnit2 != null) && (board != activeUnit2.board))) {
                              if (GameState.isKeyTriggered(17)) {
                                 // In screen mode 8 both cycleLeft and cycleRight run. In other
                                 // modes only cycleRight runs.
                                 if (GameState.screenMode == 8) board.cycleLeft(true);
                                 board.cycleRight(true);
                              } else if (board2.lead.state != 8) {
                                 boolean r = false;
                                 if (GameState.isKeyTriggered(11)) {
                            if((distance<=(32*40)) && (Level.stageMode != 40))
						{
							markMoveMode();
							 r = true;
						}
					    else
						{
							// The condition above only passes when targetUnit or activeUnit2 is
							// non-null and on another board, so activeUnit2 is non-null whenever
							// targetUnit is null.
							setTask((targetUnit != null) ? targetUnit.slot : activeUnit2.slot);
							r = false;
						}
                                  } else if (GameState.isKeyTriggered(17)) {
                                    onRelease();
                                    r = true;
                                 } else if (GameState.isKeyTriggered(6)) {
                                    onRelease();
                                 }

                                 // Key 6 calls onRelease but leaves r false, so only keys 11 and
                                 // 17 can lead to updatePendingAction.
                                 if ((r==true) && (behavior == 0)) updatePendingAction();
                              }
                           } else {
                              if ((GameState.screenMode == 13) && (board.sideType == 1)) {
                                 if (GameState.isKeyTriggered(11)) flagged = true;
                              } else {
                                 if (GameState.screenMode != 13) {
                                    behavior = 1;
                                 }

                                 if (board.sideType == 1) {
                                    if (GameState.isKeyTriggered(11)) {
                                       setPendingAction(2);
                                       actionStep=6;
                                     } else if (GameState.isKeyTriggered(17)) {
                                       setPendingAction(3);
                                       actionStep=6;
                                     } else if (GameState.isKeyTriggered(6)) {
                                       setPendingAction(4);
                                      actionStep=6;
                                     }
                                 } else {
                                    if (GameState.isKeyTriggered(17)) {
                                       if (GameState.screenMode == 8) board.cycleLeft(true);
                                       board.cycleRight(true);
                                     } else if (GameState.isKeyTriggered(6)) {
                                       setPendingAction(4);
                                       actionStep=6;
                                     }
                                 }
                              }
                           }
                        }
                     } else {
                        if (GameState.isKeyTriggered(11) && (state != 13) && (GameState.screenMode != 12)) {
                           if ((board.sideType == 1) && (isSelected2 == true)) {
                              moveMode2 = 5;
                              actionStep = 0;
                              GameState.chargingFlag = true;
                           } else if((GameState.screenMode == 13) && (board.sideType == 1) && (isSelected2 == false)) {
                              // A retreatThreshold of 0 always allows the charge. Otherwise
                              // distance must be under 30% of it; for example, 1000 needs distance
                              // below 300. The threshold is cleared once used.
                              if ((retreatThreshold == 0) || (distance < (retreatThreshold*3)/10)) {
                                 moveMode2 = 5;
                                 actionStep = 0;
                                 GameState.chargingFlag = true;
                                 retreatThreshold = 0;
                              }
                           } else {
                              moveMode2 = 5;
                              actionStep = 0;
                              cancelFlag = true;
                              if (board.sideType == 1)   GameState.chargingFlag = true;
                           }
                        } else if (GameState.isKeyTriggered(17) && (state != 13)) {
                           if (isSelected2 == true) {
                              moveMode2 = 2;
                              actionStep = 4;
                              GameState.chargingFlag = true;
                           } else if (board.sideType == 1){
                              actionStep = 6;
                              setPendingAction(3);
                           } else {
                              if (GameState.screenMode == 8) board.cycleLeft(true);
                              board.cycleRight(true);
                           }
                        } else if (GameState.isKeyTriggered(6) && (state != 13)) {
                           moveMode2 = 3;
                           actionStep = 1;
                           if (board.sideType == 1) GameState.chargingFlag = true;
                        } else if (GameState.isKeyTriggered(16)) {
                           moveMode2 = 9;
                           actionStep = 0;
                        }
                     }
                  }
               } else if (isSelected2 == true) {
                  // Modes 6 and 9 end here for a selected unit. The idle counters restart from the
                  // current time.
                  knockDown(pendingSlot);
                  actionStep = 0;
                  moveMode2 = 0;
                  pendingSlot = -1;
                  GameState.idleTime = 0L;
                  GameState.idleCount = 0;
                  GameState.idleStart = System.currentTimeMillis();
               }

               if (actionState == 1 || actionState == 0) {
                  int sv= slotIndex;
                  // processInput sees board.index when slotIndex is -1. The saved value is
                  // restored right after.
                  if (slotIndex == -1) slotIndex = board.index;
                  processInput();
                  slotIndex = sv;
               }

               // Charge state is dropped when unit 0 on either board is selected, or when charging
               // is still flagged with no charge mode and no pending action 2, 3 or 4. The
               // fallback fields are cleared only in the first case.
               if (board.units[0].isSelected2 == true || board2.units[0].isSelected2 == true ||
                   (moveMode2 == 0 &&
                    (pendingAction != 2 && pendingAction != 4 && pendingAction != 3) &&
                   GameState.chargingFlag == true)) {
                  GameState.chargingFlag = false;
                  GameState.chosenAction = -1;
                  actionStarted = false;
                  hasPath = false;
                  actionReady = false;
                  if (board.units[0].isSelected2 == true || board2.units[0].isSelected2 == true) {
                     fallbackIndex = -1;
                     fallbackSide = -1;
                  }
               }
            }
         }
         }

         // Stop a unit that reached the focus point on screen and turn it toward the focus unit
         if ((Level.dialogState == 5 && Level.levelType == 6) || Level.autoMove) {
            if ((board.index == Level.focusSlot) && (slot != 0) && (GameState.focusEnabled) &&
            		(((Level.focusUnit == null) || (slot != Level.focusUnit.slot)) && ((Level.altFocusUnit == null) || (slot != Level.altFocusUnit.slot)))) {
            	GameState.projectToScreen(worldX, worldY, 0);
            	// The bounds are strict, so the projected point must be within 9 pixels of the
            	// focus on each axis.
            	if (((GameState.projX<GameState.focusX+10) && (GameState.projY<GameState.focusY+10)) &&
            			((GameState.projX>GameState.focusX-10) && (GameState.projY>GameState.focusY-10))) {
                  if (Level.dialogState == 5 || Level.autoMove) {
                     velY = 0; velX = 0; pendingTurn = false;
                     Level.focusSlot2 = slot;
                     setFacing(angleSector((Level.focusUnit.worldX-worldX), (Level.focusUnit.worldY-worldY)));
                     // flipX is first taken from the sector toward the focus unit. Then facing
                     // collapses to 1 or 0, and if the focus board is not mirrored flipX is
                     // recomputed from facing3.
                     flipX = (facing3 > 4);
                     if (facing3 > 2) setFacing(1); else setFacing(0);
                     if (Level.focusUnit.board.mirrored == false) flipX = (facing3 > 0 && facing3 < 4);
                     playEffect (297, false, pendingTurn);
                  }

                  velY = 0; velX = 0;
                  pendingTurn = false;
                  setActionState (11);
                  // Targeting its own position makes the unit stay put after it halts.
                  targetX = worldX;
                  targetY = worldY;
                  moveMode = 0;
               }
            }
         }

         if (hasHit == true) {

            int fDest = angleSector ((Ball.ball.worldX - worldX), (Ball.ball.worldY - worldY));
            if (this.facing3 != fDest) {
               setBaseFacing(fDest);
               resetAction();
            }

            if (Level.highBallMode == true) {
               // A ball above 0xA00 (2560) triggers action 118. Otherwise the slot is locked at
               // once, just as it is when 118 finishes.
               if (Ball.ball.worldZ > 0xA00) {
                  setAction(118);
               } else {
                  hitCount = 0;
                  board.lockedSlots[slot] = true;
               }
            }

            if ((action2 == 118) && (actionFinished == true)) {
               hitCount = 0;
               board.lockedSlots[slot] = true;
            }

            // Try to catch the ball when it passes through this unit's height band
            if ((Level.catchDisabled == false) && ((Ball.ballPhase == 9) || (Ball.ballPhase == 2))) {

               SpriteRenderer sr = sprite.getRenderer();
               int y1 = sr.getPartBoundsY(this.spriteId) / 2;
               int y2 = (sr.getPartHeight(this.spriteId) / 2) + y1;

               GameState.projectToScreen(worldX, worldY, 0);

               y1 = GameState.clampValue (GameState.projY, (y1 + GameState.projY));
               y2 = GameState.clampValue (GameState.projY, (y2 + GameState.projY));
               if ((Ball.ball.worldZ > y2) && (Ball.ball.worldZ <= y1) && (this == findNearestUnit(board.index, false))) {
                  if (Ball.ballInside(worldX, worldY, 0) == true) {
                     int prob = GameState.randomInt(1, 10);
                     int h = y1 - y2;
                     // Catch band: y1 is the top and y2 the bottom, so h = y1 - y2. Above y2 +
                     // 8h/9 the grab needs prob <= 5. Above one third of the way up it needs prob
                     // <= 8, and below that prob <= 7. With y2 = 0 and y1 = 90 the cut points are
                     // 80 and 30.
                     if (Ball.ball.worldZ > y2 + ((h<<3) / 9)) {
                        if (prob <= 5)  {
                           Ball.grab(this);
                           // After a grab, hasHit is cleared on field units 1..10 so no other unit
                           // tries for the same ball. Unit 0 is not cleared here.
                           for(int i = 1; i < 11; i++) board.units[i].hasHit = false;
                        }
                     } else if (Ball.ball.worldZ > (y2 + y2 + y1)/3) {
                        if (prob <= 8) {
                           Ball.grab(this);
                           for(int i = 1; i < 11; i++) board.units[i].hasHit = false;
                        }
                     } else {
                        if (prob <= 7) {
                           Ball.grab(this);
                           for(int i = 1; i < 11; i++) board.units[i].hasHit = false;
                        }
                     }
                  }
               }
            }
         } else {
            if (isSelected2 == true){
            	idleTimeout++;
            }else if (allyUnit == this){ 
            	allyMoveStep+=Ball.moveStep;
            }

            if (behavior == 0 && hasMoved == true && chaseBlocked == false) {
               Ball receiver = board2.units[receiverSlot];
               int receiverDistance = GameState.distanceSq(receiver.worldX - worldX, receiver.worldY - worldY);
               if (state == 9 && action2 == 0) {
                  actionFinished = true;
               }
               if (receiverDistance < 2048) {
                  board.preparePass(slot, receiverSlot);
                  // distanceSq is compared with runSpeed. When close to the receiver the unit
                  // follows the pass point at the sprinting setting; when far it always runs fast.
                  if (GameState.distanceSq(Level.passX - worldX, Level.passY - worldY) < runSpeed) {
                     beginTurn(false);
                     setBaseFacing(facing);
                  } else {
                     moveToward(Level.passX, Level.passY, sprinting);
                  }
               } else {
                  board.preparePass(slot, receiverSlot);
                  if (GameState.distanceSq(Level.passX - worldX, Level.passY - worldY) < runSpeed) {
                     updatePendingAction();
                  } else {
                     moveToward(Level.passX, Level.passY, true);
                  }
               }
            }

            if ((keyCode != 308 && keyCode != 309) || actionFinished == false) {
               if (visible == true && isSelected2 == true && keyCode >= 122 && keyCode <= 125) {
                  // The bounds check comes first so history[comboIndex + 1] stays inside the six
                  // entries.
                  if ((comboIndex < (history.length - 1) && history[comboIndex + 1] < 0)) actionFinished = true;
                  else {
                     if (actionFinished == true) {
                        if (history[comboIndex] > 0) {
                           history[comboIndex]--;
                           comboIndex--;
                           actionFinished = false;
                        }
                     } else if (comboIndex > 0 && history[comboIndex - 1] > 0) {
                        history[comboIndex - 1]--;
                        comboIndex--;
                     }
                  }
               }

            switch(state) {
            case 0:
            case 1:
               if (actionFinished == false && pendingTurn == false) {
                  if (isIdleAction(action2)) {
                     if (hasPendingReaction() == true) {
                        performReaction();
                        return;
                     }
                     if (hasPendingAlert() == true) performAlert();
                     return;
                  }
                  if ((action2 != 29 && action2 != 30) || isSelected2 == false) {
                     return;
                  }
                  // Leaving the switch with break makes this unit the ball holder at the end of
                  // the switch. Returning here instead would skip that.
                  break;
               }
               if (actionState == 7) {
                  shoot(false);
                  return;
               }

               // A feint happens only when randomInt(0,5) returns 0 and the unit's opposite facing
               // is far from the target's facing.
               if (canEngage() == true && GameState.screenMode != 6) {
                  if ((GameState.screenMode != 9) && (active2 == false) &&
                      ((slot != 0) || (board.inOwnArea(worldX, worldY) == false)) &&
                      (isFar((facing3 + 4) & 0x7, targetUnit.facing3) == true) && 
                      (GameState.randomInt(0,5) <= 0)) {
                     feint();
                     return;
                  }
                  engage();
                  return;
               }

               // Shot states 2..4 take the new direction at once. Other states rotate first.
               if ((prevDirection & 0x7) != (facing3 & 0x7)) {
                  if (hasPendingReaction() == true) { performReaction(); return; }
                  if (hasPendingAlert() == true) { performAlert(); return; }
                  if (this == activeUnit2 && facing3 == facing) return;
                  if (actionState != 2 && actionState != 3 && actionState != 4) {
                     rotate();
                     return;
                  }
                  prevDirection = facing3;
                  return;
               }
               switch(actionState) {
               case 0:
                  resetAction();
                  break;
               case 1:
                  startRun();
                  break;
               case 2:
                  startShot(2, false);
                  break;
               case 3:
                  startShot(3, false);
                  break;
               case 4:
                  startShot(4, false);
                  break;
               case 5:
                  engage();
                  break;
               case 6:
                  feint();
                  break;
               case 8:
                  startSpecial();
                  break;
               case 11:
                  startHalt();
                  break;
               case 13:
                  startPass();
                  break;
               default:
                  break;
               }

               if (hasPendingReaction() == true) {
                  performReaction();
                  return;
               }
               if (hasPendingAlert() == true) performAlert();
               return;
            case 2:
            case 3:
            case 4:
               if (actionFinished == true) {
                  if (action2 != 47 && action2 != 36 && action2 != 50) {
                     // Keep the unit inside the vertical field limits
                     if (worldY > 86272) {
                        resetAction();
                        moveToward(worldX, 86272, false);
                     } else if (worldY < -86272) {
                        resetAction();
                        moveToward(worldX, -86272, false);
                     } else if (state == 3) {
                        startAction(halfSize >> 1);
                     } else {
                        resetAction();
                     }
                  } else {
                     enterDeath();
                  }
                  if (active2 == true) {
                     return;
                  }
                  return;
               }
               if (isSelected2 == true) {
                  steer();
                  return;
               }
               if (action2 != 15 && action2 != 36 && action2 != 50) {
                  if (state == 2) {
                     if (flaggedPlayers[board.index]) {
                        flaggedPlayers[board.index] = false;
                        if (slot != 0) {
                           showAssist();
                           if (board.pendingCount == 0) {
                              moveMode2 = 5;
                              actionStep = 0;
                              return;
                           }
                        }
                        return;
                     }
                     // During action 13 the unit stops once it is more than 1280 (by distanceSq)
                     // from the board anchor.
                     if (action2 == 13 && GameState.distanceSq(worldX - board.anchorX, worldY - board.anchorY) > 1280) {
                        velY = 0;
                        velX = 0;
                        return;
                     }
                  }
                  return;
               }
               // Friction starts at combo frame 1, or at frame 2 for action 15.
               if (comboIndex >= ((action2 != 15) ? 1 : 2)) {
                  applyFriction();
               }
               if (velX == 0 && velY == 0) {
                  return;
               }
               applyVelocity();
               return;
            case 5:
               if (actionFinished  == true) {
                  finishEngage();
                  eventCounter = System.currentTimeMillis();
                  resetAction();
                  return;
               }
               if (comboIndex < 4) engageStep();
               return;
            case 6:
               // easeFrame below 70 allows 1 feint step, 70..79 allows 2, and 80 or more allows 3.
               int lastFrame = 2;
               if (easeFrame < 70) lastFrame = 1;
               else if (easeFrame >= 80) lastFrame = 3;

               if (actionFinished == true) {
                  finishEngage();
                  if (targetUnit != null) {
                     startAction(halfSize);
                  } else {
                     behavior = 1;
                     resetAction();
                  }
                  if ((active2 == true) && (hasMoved == false)) hasMoved = true;
                  return;
               }
               if (comboIndex < lastFrame) {
                  feintStep();
               }
               return;
            case 7:
               if (Level.dialogState == 6) {
                  setState(0);
                  setActionState(0);
                  return;
               }
               updateRecover();
               return;
            case 8:
            {
               if (isSelected2 == false) beginTurn(false);
               int dcur=-1;
               // Keys 1 to 4 choose directions 1, 5, 7 and 3 for moving the cursor to another
               // unit.
               if (GameState.isKeyTriggered(1)) { dcur=1; }
               if (GameState.isKeyTriggered(2)) { dcur=5; }
               if (GameState.isKeyTriggered(3)) { dcur=7; }
               if (GameState.isKeyTriggered(4)) { dcur=3; }
               if (Level.cursorUnit != null) {
                  if ((dcur!=-1) && (Level.cursorUnit.findTarget(dcur, 4) == true)) {
                     Level.cursorUnit = Level.boards[board.index].units[targetSlot];
                  }
                  Level.markerX = Level.cursorUnit.worldX;
                  Level.markerY = Level.cursorUnit.worldY;
                  // The marker holds world coordinates only for a moment. It ends up in screen
                  // coordinates.
                  GameState.projectToScreen(Level.markerX, Level.markerY, 0);
                  Level.markerX = GameState.projX;
                  Level.markerY = GameState.projY;
               }

               if (active2 == true && idleTimeout > 100) {
                  findTarget(facing3, 3);
                  commandWait (targetX2, targetY2, 5120);
               }

               if (actionFinished == true) {
                  if (action2 != 104 && action2 != 103) {
                     if ((GameState.screenMode == 0) && (action2 == 108) && (Level.dialogState == 0)
                           && (board.inOwnArea(worldX, worldY) == false) && (slot != 0)) {
                        advanceMove(0);
                        return;
                     }
                     if (actionState == 3) {
                        effectX = targetX;
                        effectY = targetY + 256;
                        effectZ = moveMode;
                        launchEffect();
                     }
                     return;
                  }
                  // Finishing action 103 or 104 requests an exit and starts the special action
                  // again.
                  Ball.exitRequested = true;
                  exitPending = false;
                  startSpecial();
               }
               return;
            }
            case 9:
               // State 9 ends on time alone: actionFinished is overwritten by whether
               // cooldownUntil has passed.
               actionFinished = (cooldownUntil <= GLLib.rE);
               if (actionFinished == true) {
                  velY = 0; velX = 0;
                  if (action2 == 17) {
                     enterDeath();
                     return;
                  }
                  if (recoverUntil <= GLLib.rE) {
                     if (actionState == 5) {
                        if (canEngage() == true) {
                           engage();
                           return;
                        }
                        resetAction();
                        return;
                     }
                     if (actionState != 1) {
                        resetAction();
                        return;
                     }
                     resetAction();
                     if (active2 == true) {
                        return;
                     }
                     return;
                  }
                  // The cooldown is over but recovery is still pending, so the unit holds action 0
                  // until recoverUntil passes.
                  setAction(0);
                  return;
               }
               applyFriction();
               return;
            case 10:
               if ((action2 >= 2) && (action2 <= 9)) {
                  if (hasPendingReaction() == true) {
                     performReaction();
                  } else if (hasPendingAlert() == true) {
                     performAlert();
                  }

                  // Bumping actionUntil by one each tick while the animation plays stops the play
                  // time eating into the timed run checked below.
                  if (actionFinished == false) {
                     actionUntil++;
                     return;
                  }
                  setAction(1);
                  return;
               }
               // The unit keeps running while GLLib.rE has not passed actionUntil. In screen mode
               // 9 with action 16 it holds instead. Once time is up the state drops to 1.
               if (GLLib.rE <= actionUntil) {
                  if (GameState.screenMode == 9 && action2 == 16) {
                     return;
                  }

                  int spd;
                  if (sprinting == true) {
                     spd = isSelected2 ? selectedRunSpeed : runSpeed;
                     setAction(32);
                  } else {
                     spd = isSelected2 ? selectedSpeed : speed;
                     setAction(1);
                  }
                  setVelocityClamped (spd, facing3);
                  velX = offsetX;
                  velY = offsetY;

                  if (isSelected2 == true) {
                     if (chainAction != 0) {
                        updateSelection();
                        return;
                     }
                     Ball.setHolder(this);
                  }
                  return;
               }
               setState(1);
               return;
            case 11:
               if (pendingTurn == true) {
                  if (actionFinished == true) {
                     if (facing3 != prevDirection) {
                        rotate();
                        return;
                     }
                     switch(actionState) {
                     case 0:
                        resetAction();
                        return;
                     case 1:
                        startRun();
                        return;
                     case 11:
                        startHalt();
                        return;
                     default:
                        return;
                     }
                  }
                  continueTurn();
                  return;
               }
               applyFriction();
               if (actionFinished == true) {
                  if (action2 == 36) {
                     enterDeath();
                     return;
                  }
                  if (action2 == 48) {
                     // Drop the ball next to the unit, offset by the animation's side
                     int deltaX = 2560;
                     // The same offset is added to X and Y, so the ball is placed diagonally.
                     // keyCode 265 or 266 places it on the unit, and 267 on the opposite side.
                     if (keyCode == 265 || keyCode == 266) deltaX = 0;
                     else if (keyCode == 267) deltaX = -2560;

                     Ball.positionFixed = false;
                     Ball.ball.worldX=worldX+deltaX;
                     Ball.ball.worldY=deltaX+worldY;
                     resetAction();
                     return;
                  }
                  // Actions 55, 35, 36, 54 and 92 keep their final pose instead of resetting.
                  if ((action2 != 55) && (action2 != 35) && (action2 != 36) && (action2 != 54) && (action2 != 92)) {
                     resetAction();
                  }
                  return;
               }
               continueTurn();
               return;
            case 12:
               if ((actionFinished == true) && (recoverUntil <= GLLib.rE)) {
                  if (subState != 20) {
                     resetAction();
                     return;
                  }
                  setAction(33);
               }
               return;
            case 13:
               if ((actionFinished == false) && (pendingTurn == false)) {
                  return;
               }
               // The ball is taken only while it lies within ±135168 on X and ±86272 on Y.
               // Otherwise the unit goes back to state 0.
               if (Ball.ball.worldX <= 135168 && Ball.ball.worldX >= -135168 &&
                     Ball.ball.worldY <= 86272 && Ball.ball.worldY >= -86272) {
                  if (actionState == 13) {
                     startPass();
                     return;
                  }
                  if (moveMode == 3) {
                     setVisible(true);
                     resetState(1);
                     // Addition binds tighter than &, so this is (facing3 + lastAim) & 7. For
                     // example 6 + 3 gives 9 & 7 = 1, and 0 + (-1) wraps to 7.
                     setBaseFacing(facing3 + lastAim & 0x7);
                     lastAim = -1;
                  } else if (moveMode == 1) {
                     if (active2 == true && moveMode2 == 6) {
                        return;
                     }
                     if (holdUntil > GLLib.rE) {
                        // actionDone is raised only on the exact tick before holdUntil expires,
                        // when holdUntil - 1 equals GLLib.rE.
                        if (holdUntil - 1L == GLLib.rE) actionDone = true;
                        return;
                     }
                     holdUntil = 0L;
                     board.tickHold = -1;
                  } else {
                     lastAim = -1;
                  }
                  Ball.positionFixed = false;
                  Ball.setHolder(this);
                  acted = true;
                  if (moveMode == 3) {
                     setVelocityClamped (selectedSpeed, facing3 & 0x7);
                     Ball.ball.worldX += offsetX;
                     Ball.ball.worldY += offsetY;
                  }

					// lastDirections is static and indexed by slotIndex. It keeps the first
					// direction recorded for a slot, except that a moveMode 3 pickup always
					// overwrites it below.
					if(slotIndex!=-1 && lastDirections[slotIndex]==-1)
					{
						lastDirections[slotIndex]=facing3;
					}
                  if (pendingAction != -1) resetState(1);
                  if (moveMode == 3) {
					  if(slotIndex!=-1){
					lastDirections[slotIndex]=facing3;
					  }
                     Ball.eventFlag=true;
                  }
                  // moveMode is overwritten only here, after the moveMode == 3 checks above have
                  // run. Moving this line earlier would change those checks.
                  moveMode = sprinting?7:3;
                  startRun();
                  actionDone=false;
                  return;
               }
               setState(0);
               setActionState(0);
               Ball.positionFixed = false;
               resetAction();
               return;
            case 14:
               if (actionFinished == true) {
                  if (actionState == 0) {
                     resetLanding();
                     resetStance();
                     moveMode = 7;
                     setState(0);
                     setActionState(1);
                     if (active2 == true) {
                        return;
                     }
                     return;
                  }
                  switch(actionState) {
                  case 2:
                     startShot(2, true);
                     return;
                  case 3:
                     startShot(3, true);
                     return;
                  case 4:
                     startShot(4, true);
                     return;
                  default:
                     resetLanding();
                     resetStance();
                     moveMode = 7;
                     setState(0);
                     setActionState(1);
                     if (active2 == true) {
                        return;
                     }
                     return;
                  }
               }
               return;
            case 15:
               if (actionFinished == true) {
                  switch(actionState) {
                  case 1:
                     startRun();
                     return;
                  case 2:
                     startShot(2, true);
                     return;
                  case 3:
                     startShot(3, true);
                     return;
                  case 4:
                     startShot(4, true);
                     return;
                  default:
                     resetAction();
                     return;
                  }
               }
               break;
            default:
               return;
            }
            // Only a break out of the state switch reaches this line: the 29/30 case in states 0
            // and 1, and state 15 before its action finishes. Every other path returns first and
            // never calls setHolder here.
            Ball.setHolder(this);
            } else if (Level.exitDelay == -1) {
               Level.exitDelay = 15;
            }
         }
      }
   }
}
