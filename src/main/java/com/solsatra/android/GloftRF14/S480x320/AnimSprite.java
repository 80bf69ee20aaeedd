/*
 * Combines three sets of state in one class: a frame animator over a SpriteRenderer sequence, a
 * scrolling tile-layer (cell) renderer, and a small multi-slot sound player. Each instance keeps
 * its own sequence, frame, elapsed time and remaining loops; advance moves it forward and draw
 * paints the current frame at posX, posY. Tile layers are set up by init, then initCell,
 * positioned with setCellPosition and drawn by renderCells, which in cached mode redraws only
 * newly exposed rows and columns into a wrapping cache image shared by every cell before copying
 * the visible window out. Sound calls such as playSound and queueStop only queue commands per slot
 * after initSound has allocated the slot arrays; processCommands, reached through updateSound,
 * later runs them against MediaControl players.
 */
package com.solsatra.android.GloftRF14.S480x320;

import app.sound.MediaControl;
import app.micro.media.MediaFactory;
import app.micro.ui.Graphics;
import java.io.ByteArrayInputStream;

final class AnimSprite implements Runnable {
  /**
   * Index of the running sequence in animSet; -1 means none, which makes draw and advance do
   * nothing, getFrameDuration return 0 and isFinished return true.
   */
  private int sequence;
  private int paletteOverride;
  /**
   * Time collected toward the current frame; advance compares it with the frame length before
   * adding the new delta, and setFrame clears it.
   */
  private int elapsed;
  /**
   * Plays left after the current one: setSequence stores loops minus one, so 1 gives 0 (stop on
   * the last frame), 3 gives 2 (three plays in all) and -1 gives -2; any negative value repeats
   * forever.
   */
  private int loopCount;
  private SpriteRenderer animSet;
  private int frame;
  private int transform;
  private boolean finished;
  /**
   * Multiplier copied from the static frameTime (1000 / Config.animFps) on each setSequence;
   * getFrameDuration multiplies the renderer's per-frame time by it.
   */
  private int frameDuration;
  private int blendParam;
  private int effectParam;
  int posX;
  int posY;
  /**
   * Per cell, dirty rectangles as x, y, width, height in cache pixels, appended by drawTiles;
   * drawSpriteFrame reads the first rectCount entries of cell 0.
   */
  private static int[][][] cellRects;
  /**
   * Graphics of each cell's cache image; after initCell every cell other than 0 holds the same
   * object as cell 0.
   */
  private static Graphics[][] cellGraphics;
  static int currentSound;
  private static int playerCount;
  /**
   * Raw bytes of each loaded sound by index; loadSound clears an entry again once it has built a
   * cached player from it.
   */
  private static byte[][] soundData;
  private static int[] soundTypes;
  /**
   * Current player of each slot; with player caching it can be the same object as
   * cachedPlayers[sound].
   */
  private static MediaControl[] players;
  private static MediaControl[] cachedPlayers;
  private static int[] playerSound;
  private static int[] playerPriority;
  /**
   * Per-slot state as set in this class: 0 no player, 1 prepared or stopped, 2 started, 3 paused.
   */
  private static int[] playerState;
  private static int[] playerVolume;
  private static int[] playerLoops;
  // per slot ring buffer of 5-int commands: type, sound, priority, volume, loops
  private static int[] commandQueue;
  /**
   * Ring-buffer position of the oldest queued command of each slot; queueCount holds how many
   * follow from there.
   */
  private static int[] queueHead;
  private static int[] queueCount;
  /**
   * Priority last given to each slot by playSound; allocSlot reads it. In every priority
   * comparison in this class the smaller number wins.
   */
  private static byte[] slotPriority;
  /**
   * Shared buffer filled by dequeueCommand: five command ints, then at index 5 the queue length
   * before the pop.
   */
  private static int[] command;
  /**
   * Layer-wide settings: entries 0 and 1 hold the view width and height given to init, entries 2
   * and 5 the tile width and height (24 and 24).
   */
  private static int[] tileParams;
  private static boolean initialized;
  private static int cellCount;
  /**
   * Per-cell row of 20 ints: 0 and 1 allow rendering when both are 1; 2, 3 map size in tiles; 5, 6
   * map size in pixels; 7, 8 cache image size; 9 to 12 first column, first row, last column and
   * last row already in the cache; 13, 14 scroll position; 15 flag bits; 16, 17 extra scroll
   * offsets; 18, 19 view size.
   */
  private static int[][] cellInfo;
  private static CountryInfo[][] cellImages;
  /**
   * Per cell, layer 0 holds tile indices and layer 1 optional tile transform flags, one entry per
   * map square in row-major order.
   */
  private static byte[][][] cellData;
  private static SpriteRenderer[] cellFrames;
  private static int frameTime;
  /**
   * Number of dirty rectangles recorded since renderCells last cleared the count; drawTiles
   * appends and drawSpriteFrame reads.
   */
  private static int rectCount;
  /**
   * Global zoom in percent; renderCells divides the copied region by it (480 at 50 becomes 960),
   * and any value other than 100 wraps tile and sprite drawing in effect 13.
   */
  private static int scalePercent;
  private static final int infoSize;
  private static final int rectLimit;
  /**
   * Set by initSound; most sound methods do nothing until then.
   */
  private static boolean ready;
  private static final int maxSlots;

  /**
   * Prepares cell cellIndex for a new map: header gives width and height in tiles as two shorts,
   * tiles and tileFlags become its data layers, and sprite draws the tiles. Does nothing before
   * init. Cell 0 owns the cache image and other cells copy its reference, so cell 0 has to be set
   * up first or the others get null.
   */
  static void initCell(int cellIndex, byte[] header, byte[] tiles, byte[] tileFlags, SpriteRenderer sprite) {
    if (initialized) {
      // Clears the old state row but keeps the image references, so a cache of the right size can
      // be reused below.
      clearCell(cellIndex, false);
      cellInfo[cellIndex][18] = 0;
      cellInfo[cellIndex][19] = 0;
      cellInfo[cellIndex][18] = tileParams[0];
      cellInfo[cellIndex][19] = tileParams[1];
      cellData[cellIndex][0] = tiles;
      cellData[cellIndex][1] = tileFlags;
      cellInfo[cellIndex][2] = GLLib.readShort(header, 0);
      cellInfo[cellIndex][3] = GLLib.readShort(header, 2);
      // Map size in pixels; 40 tiles of 24 give 960.
      cellInfo[cellIndex][5] = cellInfo[cellIndex][2] * tileParams[2];
      cellInfo[cellIndex][6] = cellInfo[cellIndex][3] * tileParams[5];
      cellFrames[cellIndex] = sprite;
      int viewW = tileParams[0];
      int viewH = tileParams[1];
      if (cellIndex >= 0) {
        viewW = cellInfo[cellIndex][18];
        viewH = cellInfo[cellIndex][19];
      }
      // cache size: view size rounded up to whole tiles plus one spare tile
      int remX = viewW % tileParams[2];
      int padX;
      if (remX != 0) {
        padX = 1;
      } else {
        padX = 0;
      }
      padX++;
      // View width 480 leaves no remainder, so padX is 1 and the cache is 504; width 500 leaves
      // 20, padX is 2 and the cache is 480 + 48 = 528. The spare tile lets a window that starts
      // mid-tile still fit.
      cellInfo[cellIndex][7] = viewW - remX + padX * tileParams[2];
      int remY = viewH % tileParams[5];
      int padY;
      if (remY != 0) {
        padY = 1;
      } else {
        padY = 0;
      }
      padY++;
      cellInfo[cellIndex][8] = viewH - remY + padY * tileParams[5];
      // Rebuilds the image only when it is missing or of another size; a creation error is
      // swallowed and the previous image stays.
      if (cellIndex == 0) {
        if (cellImages[cellIndex][0] == null || cellImages[cellIndex][0].image.getWidth() != cellInfo[cellIndex][7]
            || cellImages[cellIndex][0].image.getHeight() != cellInfo[cellIndex][8]) {
          try {
            cellImages[cellIndex][0] = CountryInfo.createImage(cellInfo[cellIndex][7], cellInfo[cellIndex][8]);
            cellGraphics[cellIndex][0] = cellImages[cellIndex][0].image.getGraphics();
          } catch (Exception e) {}
        }
        if (Config.useDirtyRects) {
          setFlag(cellIndex, 64, true);
        }
      } else {
        // Other layers render through cell 0's image and Graphics.
        cellImages[cellIndex][0] = cellImages[0][0];
        cellGraphics[cellIndex][0] = cellGraphics[0][0];
      }
      // Turns on cached rendering and, with dirty rects and bit 64, recording of redrawn areas.
      setFlag(cellIndex, 4, true);
      if (Config.useDirtyRects && hasFlag(cellIndex, 64)) {
        setFlag(cellIndex, 128, true);
      }
      // Marks no tile range as cached, so the next renderCells normally treats the whole window as
      // new.
      cellInfo[cellIndex][9] = -1;
      cellInfo[cellIndex][10] = -1;
      cellInfo[cellIndex][11] = -1;
      cellInfo[cellIndex][12] = -1;
      // Both set to 1 let renderCells draw this cell; a cleared row holds zeros and is skipped.
      cellInfo[cellIndex][0] = 1;
      cellInfo[cellIndex][1] = 1;
      cellInfo[cellIndex][13] = 0;
      cellInfo[cellIndex][14] = 0;
      cellInfo[cellIndex][16] = 0;
      cellInfo[cellIndex][17] = 0;
      setFlag(cellIndex, 1, false);
      setFlag(cellIndex, 16, false);
      setFlag(cellIndex, 2, false);
      setFlag(cellIndex, 32, false);
      setFlag(cellIndex, 8, false);
    }
  }

  /**
   * Pops the oldest command of slot into out[0..4] and puts the count before popping in out[5], so
   * out[5] > 0 means out holds a command; with an empty queue out[0..4] keep their old values.
   */
  private static void dequeueCommand(int slot, int[] out) {
    out[5] = queueCount[slot];
    if (queueCount[slot] > 0) {
      int offset = queueOffset(slot, queueHead[slot]);
      System.arraycopy(commandQueue, offset, out, 0, 5);
      queueHead[slot] = wrapQueueIndex(queueHead[slot] + 1);
      queueCount[slot]--;
    }
  }

  /**
   * Copies a width by height block from (srcX, srcY) of the cell's cache to (destX, destY) on g.
   * Blocks wholly outside the given clip are skipped; otherwise the clip is narrowed to the block
   * and the whole image is drawn shifted by the source offset, so only the block shows. clipRect
   * only narrows, so callers reset the clip before each call.
   */
  private static void drawCellImage(Graphics g, int cellIndex, int srcX, int srcY, int width, int height, int destX,
      int destY, int clipX, int clipY, int clipW, int clipH) {
    if (destX <= clipX + clipW && destY <= clipY + clipH && destX + width >= clipX && destY + height >= clipY) {
      GLLib.clipRect(g, destX, destY, width, height);
      GLLib.drawImage(g, cellImages[cellIndex][0], destX - srcX, destY - srcY);
    }
  }

  /**
   * Paints one frame into the cache, limited to one part of the wrapped window and, with dirty
   * rects, to one rect. The clip is first restored to the saved values because each clipRect after
   * it only narrows. The ignored parameters are not read.
   */
  private static void drawFrameClipped(Graphics g, Object sprite, int frameIndex, int flags, int clipX, int clipY,
      int clipW, int clipH, int x, int y, int ignoredX, int ignoredY, int ignoredZ, int restoreX, int restoreY,
      int restoreW, int restoreH, int[] rect, boolean ignoreRect) {
    GLLib.setClip(g, restoreX, restoreY, restoreW, restoreH);
    GLLib.clipRect(g, clipX, clipY, clipW, clipH);
    if (Config.useDirtyRects && !ignoreRect) {
      GLLib.clipRect(g, rect[0], rect[1], rect[2], rect[3]);
    }
    ((SpriteRenderer) sprite).paintFrame(g, frameIndex, x, y, flags);
  }

  // draws a sprite frame into the cached background of cell 0, or straight to the screen if it has no cache
  static final void drawSpriteFrame(SpriteRenderer sprite, int frameIndex, int x, int y, int flags) {
    // A zoom other than 100 wraps the whole draw in effect 13 with the zoom as parameter 1, ended
    // at the bottom.
    if (scalePercent != 100) {
      GLLib.beginEffect(13);
      GLLib.setEffectParam(13, 1, scalePercent);
      GLLib.applyEffects();
    }
    if (hasFlag(0, 4)) {
      // With dirty rects the frame is drawn only when rects have been recorded, and below only
      // where it meets them, so the rest of the cache keeps its content.
      if (hasFlag(0, 4) && (!Config.useDirtyRects || rectCount != 0)) {
        int[] info = cellInfo[0];
        int frameX = sprite.getFrameX(frameIndex);
        int frameY = sprite.getFrameY(frameIndex);
        int frameW = sprite.getFrameWidth(frameIndex);
        int frameH = sprite.getFrameHeight(frameIndex);
        // Frame bounds follow the active scale: an offset of 30 at 50 percent becomes 15.
        if (Config.useScaleEffect && GLLib.isEffectActive(13)) {
          int scale = GLLib.getEffectParam(13, 1);
          frameX = frameX * scale / 100;
          frameY = frameY * scale / 100;
          frameW = frameW * scale / 100;
          frameH = frameH * scale / 100;
        }
        // Bits 1 and 2 mirror the box around the anchor: a box starting at 10 with width 20
        // becomes -30 to -10.
        if ((flags & 1) != 0) {
          frameX = -frameX - frameW;
        }
        if ((flags & 2) != 0) {
          frameY = -frameY - frameH;
        }
        int offsetY;
        int width;
        // Bit 4 rotates the frame, so width and height swap; offsetY and width hold the rotated
        // box from here on.
        if ((flags & 4) != 0) {
          offsetY = frameX;
          frameX = -frameY - frameH;
          width = frameH;
          frameH = frameW;
        } else {
          offsetY = frameY;
          width = frameW;
        }
        int adjustedY = adjustY(0, y);
        int scrollX = info[13];
        int scrollY = info[14];
        int tileW = tileParams[2];
        int tileH = tileParams[5];
        // alignedX is the scroll rounded down to a tile edge, negatives included: scroll -10 gives
        // remainder -10, corrected to 14, so -24.
        int modX = scrollX % tileW;
        int modY = scrollY % tileH;
        int alignedX = scrollX - (modX < 0 ? modX + tileW : modX);
        int alignedY = scrollY - (modY < 0 ? modY + tileH : modY);
        // localX and localY place the frame relative to the tile at the top-left of the cached
        // window.
        int localX = x - alignedX;
        int localY = adjustedY - alignedY;
        // With any bit of the mask set, a negative aligned position is moved into the cache's
        // range before the remainder below.
        int wrapX = hasFlag(0, 273) && alignedX < 0 ? info[7] + alignedX % info[7] : alignedX;
        int wrapY = hasFlag(0, 290) && alignedY < 0 ? info[8] + alignedY % info[8] : alignedY;
        // startX is where the window's first tile sits in the cache; endX is the width left before
        // the cache's right edge, after which the window wraps to 0.
        int startX = wrapX % info[7];
        int startY = wrapY % info[8];
        int endX = info[7] - startX;
        int endY = info[8] - startY;
        Graphics cache = cellGraphics[0][0];
        int clipX = GLLib.getClipX(cache);
        int clipY = GLLib.getClipY(cache);
        int clipW = GLLib.getClipWidth(cache);
        int clipH = GLLib.getClipHeight(cache);
        int rects = Config.useDirtyRects ? rectCount : 1;
        int cacheW = info[7];
        int cacheH = info[8];
        // SpriteRenderer is told the screen has the cache's size while drawing, and the old size
        // is put back at the end.
        int prevW = GLLib.getScreenWidth();
        int prevH = GLLib.getScreenHeight();
        SpriteRenderer.setScreenSize(cacheW, cacheH);
        int left = localX + frameX;
        int top = localY + offsetY;
        int right = left + width;
        int bottom = top + frameH;
        // Both pass loops run exactly once.
        for (int passY = 0; passY <= 0; passY++) {
          for (int passX = 0; passX <= 0; passX++) {
            // Frames wholly outside the cache window are skipped.
            if (left <= cacheW && bottom >= 0 && right >= 0 && top <= cacheH) {
              for (int rect = rects - 1; rect >= 0; rect--) {
                int[] dirty = null;
                if (Config.useDirtyRects) {
                  dirty = cellRects[0][rect];
                  // Turns the rect's cache position into a window position; a rect before startX
                  // lies in the wrapped part, so the cache width is added. Rects the frame misses
                  // are skipped.
                  int rectX = dirty[0] - startX;
                  if (dirty[0] < startX) {
                    rectX += info[7];
                  }
                  if (left >= dirty[2] + rectX || right < rectX) {
                    continue;
                  }
                  int rectY = dirty[1] - startY;
                  if (dirty[1] < startY) {
                    rectY += info[8];
                  }
                  if (top >= dirty[3] + rectY || bottom < rectY) {
                    continue;
                  }
                }
                // the cache wraps around, so the frame may need up to four parts
                if (left < endX) {
                  if (top < endY) {
                    drawFrameClipped(cache, sprite, frameIndex, flags, startX, startY, endX, endY,
                        startX + left - frameX, startY + top - offsetY, 0, 0, 0, clipX, clipY, clipW, clipH, dirty,
                        false);
                  }
                  // The part below endY wraps to the cache top, so it is drawn shifted up by endY;
                  // startY 0 means the window does not wrap vertically.
                  if (bottom >= endY && startY != 0) {
                    drawFrameClipped(cache, sprite, frameIndex, flags, startX, 0, endX, startY,
                        startX + left - frameX, top - offsetY - endY, 0, 0, 0, clipX, clipY, clipW, clipH, dirty,
                        false);
                  }
                }
                // The part right of endX wraps to the cache's left edge and is drawn shifted left
                // by endX.
                if (right >= endX && startX != 0) {
                  if (top < endY) {
                    drawFrameClipped(cache, sprite, frameIndex, flags, 0, startY, startX, endY,
                        left - frameX - endX, startY + top - offsetY, 0, 0, 0, clipX, clipY, clipW, clipH, dirty,
                        false);
                  }
                  if (bottom >= endY && startY != 0) {
                    drawFrameClipped(cache, sprite, frameIndex, flags, 0, 0, startX, startY, left - frameX - endX,
                        top - offsetY - endY, 0, 0, 0, clipX, clipY, clipW, clipH, dirty, false);
                  }
                }
              }
            }
          }
        }
        // Restores the cache clip changed by the part draws.
        GLLib.setClip(cache, clipX, clipY, clipW, clipH);
        SpriteRenderer.setScreenSize(prevW, prevH);
      }
    } else {
      // Without a cache the frame goes straight to the screen, shifted by the scroll; with bit 8
      // the y scroll is flipped as in adjustY.
      sprite.paintFrame(GLLib.graphics, frameIndex, x - cellInfo[0][13],
          y - (hasFlag(0, 8) ? cellInfo[0][6] - tileParams[1] - cellInfo[0][14] : cellInfo[0][14]), flags);
    }
    if (scalePercent != 100) {
      GLLib.endEffect(13);
    }
  }

  /**
   * Each slot owns soundQueueLength entries of five ints. With length 4, slot 2 entry 1 starts at
   * 40 + 5 = 45.
   */
  private static final int queueOffset(int slot, int index) {
    return Config.soundQueueLength * slot * 5 + index * 5;
  }

  /**
   * Allocates storage for cellCount layers, fixes tiles at 24 by 24 pixels and records the view
   * size; initCell does nothing until this has run.
   */
  static void init(int maxW, int maxH) {
    tileParams = new int[8];
    cellInfo = new int[cellCount][infoSize];
    cellImages = new CountryInfo[cellCount][1];
    cellGraphics = new Graphics[cellCount][1];
    cellData = new byte[cellCount][2][];
    cellFrames = new SpriteRenderer[cellCount];
    tileParams[2] = 24;
    tileParams[4] = 0;
    tileParams[5] = 24;
    tileParams[7] = 0;
    if (Config.useDirtyRects) {
      cellRects = new int[cellCount][rectLimit][4];
    }
    tileParams[0] = maxW;
    tileParams[1] = maxH;
    initialized = true;
  }

  /**
   * True if any bit of flag is set in word 15, so masks such as 273 and 290 pass when any one of
   * their bits is set.
   */
  private static boolean hasFlag(int cellIndex, int flag) {
    return (cellInfo[cellIndex][15] & flag) != 0;
  }

  // flips y when the cell is drawn bottom-up (flag 8)
  private static final int adjustY(int cellIndex, int y) {
    // Map height 640 and view height 320 turn y 0 into 320 and y 320 into 0; applying it twice
    // gives back y.
    return hasFlag(cellIndex, 8) ? cellInfo[cellIndex][6] - tileParams[1] - y : y;
  }

  /**
   * Reads entry index of a data layer as unsigned: wide reads the 16-bit value at byte 2 * index,
   * otherwise one byte.
   */
  private static int readCellValue(int cellIndex, int layer, int index, boolean wide) {
    return wide ? GLLib.readShort(cellData[cellIndex][layer], index << 1) & 0xffff
        : cellData[cellIndex][layer][index] & 0xff;
  }

  /**
   * Updates the cache of cellIndex (every cell for -1) and copies the visible window to g at (0,
   * 0).
   */
  static final void drawCells(Graphics g, int cellIndex) {
    renderCells(g, 0, 0, cellIndex);
  }

  /**
   * Brings an index into 0..soundQueueLength-1 by whole steps; with length 4, 5 becomes 1 and -1
   * becomes 3.
   */
  private static final int wrapQueueIndex(int index) {
    for (; index >= Config.soundQueueLength; index -= Config.soundQueueLength) {}
    for (; index < 0; index += Config.soundQueueLength) {}
    return index;
  }

  /**
   * True when sound i has raw bytes or a cached player; an index past the arrays gives false.
   */
  static boolean hasSound(int i) {
    return ((soundData != null && i < soundData.length && soundData[i] != null)
         || (cachedPlayers != null && i < cachedPlayers.length && cachedPlayers[i] != null));
  }

  /**
   * Drops the loaded data of sound i. With player caching it also closes the cached player and
   * empties every slot using it, setting those slots' players to null without closing them again.
   */
  static void releaseSound(int i) {
    if (!Config.soundEnabled) {
      return;
    }
    if (AnimSprite.ready && i >= 0) {
      AnimSprite.soundData[i] = null;
      if (Config.cacheSoundPlayers) {
        if (AnimSprite.cachedPlayers != null && AnimSprite.cachedPlayers[i] != null) {
          AnimSprite.cachedPlayers[i].close();
        }
        AnimSprite.cachedPlayers[i] = null;
        for (int p = 0; p < AnimSprite.maxSlots; ++p) {
          if (i == slotSound(p)) {
            AnimSprite.playerState[p] = 0;
            AnimSprite.players[p] = null;
          }
        }
      }
      GLLib.collectGarbage();
    }
  }

  /**
   * Picks the first slot whose stored priority is positive and takes it only if the new priority
   * number is smaller, discarding that slot's oldest queued command and stopping its player;
   * otherwise returns -1. If the first positive slot holds 3, priority 1 takes it and priority 3
   * does not; with no positive slot only a negative priority takes slot 0.
   */
  private static final int allocSlot(int priority) {
    int maxPriority = 0;
    int chosenSlot = 0;
    for (int i = 0; i < maxSlots; ++i) {
      final int slotPri = slotPriority[i];
      if (slotPri > 0) {
        maxPriority = slotPri;
        chosenSlot = i;
        break;
      }
    }
    if (priority < maxPriority) {
      dequeueCommand(chosenSlot, command);
      try {
        stopPlayer(chosenSlot);
      } catch (Exception ex) {}
    }
    else {
      chosenSlot = -1;
    }
    return chosenSlot;
  }

  /**
   * Queues a stop for slot; it runs at the next processCommands.
   */
  static final void queueStop(int slot) {
    if (Config.soundEnabled) {
      enqueue(slot, 4, -1, -1, -1, -1);
    }
  }

  /**
   * Records i in currentSound once sound is ready.
   */
  static void setCurrentSound(int i) {
    if (!Config.soundEnabled) {
      return;
    }
    if (AnimSprite.ready) {
      currentSound = i;
      try {
        for (int slot = 0; slot < maxSlots; ++slot) {
          int[] times = AnimSprite.playerVolume;
          if (Config.soundEnabled && AnimSprite.ready) {
            MediaControl[] active = AnimSprite.players;
          }
        }
      } catch (Exception ex) {}
    }
  }

  /**
   * Stops the slot's player but keeps it, with state 1 so a later play can start it again.
   */
  private static void stopPlayer(int i) {
    if (AnimSprite.players[i] != null) {
      AnimSprite.players[i].stop();
      AnimSprite.playerState[i] = 1;
    }
  }

  /**
   * True only when the slot's player reports state 400, the value this class treats as started.
   */
  protected static boolean isPlaying(int slot) {
    return (Config.soundEnabled
         && AnimSprite.ready
         && slot < maxSlots
         && AnimSprite.players[slot] != null
         && AnimSprite.players[slot].getState() == 400);
  }

  /**
   * Stops and drops the slot's player. It is reset unless prefetchSounds is set, and closed only
   * when it is not a cached player, so cached players stay usable for later preparePlayer calls.
   * State 0 and sound -1 then mark the slot empty.
   */
  private static void releasePlayer(int i) {
    if (!Config.soundEnabled) {
      return;
    }
    if (AnimSprite.ready) {
      if (AnimSprite.players[i] != null) {
        AnimSprite.players[i].stop();
        if (!Config.prefetchSounds) {
          AnimSprite.players[i].reset();
        }

        final int sound;
        if (!Config.cacheSoundPlayers || (sound = AnimSprite.playerSound[i]) < 0
            || AnimSprite.cachedPlayers[sound] == null) {
          AnimSprite.players[i].close();
        }
        AnimSprite.players[i] = null;
      }

      AnimSprite.playerState[i] = 0;
      AnimSprite.playerSound[i] = -1;
    }
  }

  /**
   * Gives -1 before initSound.
   */
  static int slotSound(int i) {
    return (AnimSprite.ready && AnimSprite.playerSound != null) ? AnimSprite.playerSound[i] : -1;
  }

  /**
   * Wipes the cell's state and its image references; renderCells skips it until initCell runs
   * again.
   */
  static void resetCell(int cellIndex) {
    clearCell(cellIndex, true);
  }

  /**
   * Brings the cache of cellIndex up to date; with a null g the copy step in renderCells is
   * skipped.
   */
  static final void updateCells(int cellIndex) {
    renderCells(null, 0, 0, cellIndex);
  }

  /**
   * Returns cell 0's image whatever the argument, since all cells share it.
   */
  static final CountryInfo getCellImage(int cellIndex) {
    return cellImages[0][0];
  }

  /**
   * Sets or clears bits in the cell's flag word. Bits used here: 1 and 2 wrap columns and rows, 4
   * use the cache image, 8 count y from the bottom, 16 and 32 clamp the position in
   * setCellPosition and stop drawTiles from trimming the tile range, 64 and 128 record dirty
   * rects.
   */
  private static void setFlag(int cellIndex, int flag, boolean enabled) {
    if (enabled) {
      cellInfo[cellIndex][15] |= flag;
    } else {
      cellInfo[cellIndex][15] &= ~flag;
    }
  }

  // refreshes the tile cache of a cell (or all cells for -1) and copies the visible part to g
  private static void renderCells(Graphics g, int renderX, int renderY, int cellIndex) {
    if (initialized) {
      if (cellIndex == -1) {
        for (int i = 0; i < cellCount; i++) {
          renderCells(g, renderX, renderY, i);
        }
      } else {
        // The copied region grows as zoom shrinks: view width 480 at 50 percent gives 960. A zero
        // size falls back to the view size from init.
        int regionW = cellInfo[cellIndex][18] * 100 / scalePercent;
        int regionH = cellInfo[cellIndex][19] * 100 / scalePercent;
        if (regionW == 0) {
          cellInfo[cellIndex][18] = tileParams[0];
          regionW = cellInfo[cellIndex][18];
        }
        if (regionH == 0) {
          cellInfo[cellIndex][19] = tileParams[1];
          regionH = cellInfo[cellIndex][19];
        }
        int[] info = cellInfo[cellIndex];
        if (info[0] == 1 && info[1] == 1) {
          // Scroll plus the offsets in 16 and 17 picks the map pixel at the window's top-left.
          int scrollX = info[13] + info[16];
          int scrollY = info[14] + info[17];
          if (hasFlag(cellIndex, 4)) {
            int clipX = 0;
            int clipY = 0;
            int clipW = 0;
            int clipH = 0;
            if (GLLib.hasClip(g)) {
              clipX = GLLib.getClipX(g);
              clipY = GLLib.getClipY(g);
              clipW = GLLib.getClipWidth(g);
              clipH = GLLib.getClipHeight(g);
            }
            // Redrawn areas are collected afresh on each pass, so drawSpriteFrame only sees this
            // pass's rects.
            if (Config.useDirtyRects && hasFlag(cellIndex, 128)) {
              rectCount = 0;
            }
            // Subtracting a tile for a negative scroll makes truncating division round down: -10
            // becomes -34, giving column -1.
            int tileScrollX = scrollX < 0 ? scrollX - tileParams[2] : scrollX;
            int tileScrollY = scrollY < 0 ? scrollY - tileParams[5] : scrollY;
            int firstCol = tileScrollX / tileParams[2];
            int firstRow = tileScrollY / tileParams[5];
            // The window spans as many tiles as fit in the cache: width 504 holds 21, so firstCol
            // 3 gives lastCol 23.
            int lastCol = info[7] / tileParams[2] + firstCol - 1;
            int lastRow = info[8] / tileParams[5] + firstRow - 1;
            // rows that became visible since the last update
            int newRowEnd;
            int newRowStart;
            // Compared with the cached rows in 10 and 12: the same range gives none; moving up
            // gives the rows above the old first, or all when they no longer overlap; moving down
            // gives the rows after the old last. Old 5..25 and new 7..27 give 26..27.
            if (info[10] == firstRow && info[12] == lastRow) {
              newRowEnd = 0;
              newRowStart = 0;
            } else if (info[10] >= firstRow && info[12] >= lastRow) {
              if (info[10] > lastRow) {
                newRowEnd = lastRow;
                newRowStart = firstRow;
              } else {
                newRowEnd = info[10] - 1;
                newRowStart = firstRow;
              }
            } else if (info[12] < firstRow) {
              newRowEnd = lastRow;
              newRowStart = firstRow;
            } else {
              newRowStart = info[12] + 1;
              newRowEnd = lastRow;
            }
            // When the column range changed, draws the new columns only over rows already in the
            // cache; new rows get their full width below.
            if (info[9] != firstCol || info[11] != lastCol) {
              // columns that became visible since the last update
              int newColEnd;
              int newColStart;
              if (info[9] >= firstCol && info[11] >= lastCol) {
                if (info[9] > lastCol) {
                  newColEnd = lastCol;
                  newColStart = firstCol;
                } else {
                  newColEnd = info[9] - 1;
                  newColStart = firstCol;
                }
              } else if (info[11] < firstCol) {
                newColEnd = lastCol;
                newColStart = firstCol;
              } else {
                newColStart = info[11] + 1;
                newColEnd = lastCol;
              }
              // rowSpan is the row count minus one, as drawTiles expects; removing the new rows
              // leaves -1 when no old row remains, which skips the call.
              int rowSpan = lastRow - firstRow;
              int rowStart;
              if (info[10] == firstRow && info[12] == lastRow) {
                rowStart = firstRow;
              } else if (info[10] >= firstRow && info[12] >= lastRow) {
                rowSpan -= newRowEnd - newRowStart + 1;
                rowStart = firstRow + (newRowEnd - newRowStart + 1);
              } else {
                rowSpan -= newRowEnd - newRowStart + 1;
                rowStart = firstRow;
              }
              if (rowSpan >= 0) {
                drawTiles(cellGraphics[cellIndex][0], cellIndex, newColStart, rowStart, newColEnd - newColStart,
                    rowSpan, 0, 0);
              }
              info[9] = firstCol;
              info[11] = lastCol;
            }
            // Draws the new rows across every window column, then records the row range.
            if (info[10] != firstRow || info[12] != lastRow) {
              drawTiles(cellGraphics[cellIndex][0], cellIndex, firstCol, newRowStart, lastCol - firstCol,
                  newRowEnd - newRowStart, 0, 0);
              info[10] = firstRow;
              info[12] = lastRow;
            }
            if (g != null) {
              int srcX;
              // Without wrap bits the copy is clamped to the map: scroll -30 copies from 0 and
              // moves renderX right by 30, leaving that margin undrawn; past the far edge the
              // shift goes the other way.
              if (!hasFlag(cellIndex, 273)) {
                if (scrollX < 0) {
                  srcX = 0;
                  renderX -= scrollX;
                } else if (scrollX > info[5] - regionW) {
                  renderX -= scrollX - (info[5] - regionW);
                  srcX = info[5] - regionW;
                } else {
                  srcX = scrollX;
                }
              } else {
                // With wrap bits, a negative scroll is raised by whole cache widths until it is
                // not negative.
                for (srcX = scrollX; srcX < 0; srcX += info[7]) {}
              }
              if (!hasFlag(cellIndex, 290)) {
                if (scrollY < 0) {
                  renderY -= scrollY;
                  scrollY = 0;
                } else if (scrollY > info[6] - regionH) {
                  renderY -= scrollY - (info[6] - regionH);
                  scrollY = info[6] - regionH;
                }
              } else {
                for (; scrollY < 0; scrollY += info[8]) {}
              }
              // Map pixel x lives at x mod cache width, so the window starts at startX and may run
              // past the cache edge, ending at endX after wrapping. Cache 504, region 480 and srcX
              // 100 give 100 and 76, so the copy wraps.
              int startX = srcX % info[7];
              int startY = scrollY % info[8];
              int endX = (srcX + regionW) % info[7];
              int endY = (scrollY + regionH) % info[8];
              GLLib.setClip(g, clipX, clipY, clipW, clipH);
              // the cache wraps around, so the region may need up to four parts
              if (endX > startX) {
                if (endY > startY) {
                  drawCellImage(g, cellIndex, startX, startY, regionW, regionH, renderX, renderY, clipX, clipY,
                      clipW, clipH);
                } else {
                  // Wraps vertically only: the top piece runs to the cache bottom and the rest
                  // comes from row 0, drawn below it.
                  drawCellImage(g, cellIndex, startX, startY, regionW, regionH - endY, renderX, renderY, clipX,
                      clipY, clipW, clipH);
                  GLLib.setClip(g, clipX, clipY, clipW, clipH);
                  drawCellImage(g, cellIndex, startX, 0, regionW, endY, renderX, renderY + (regionH - endY), clipX,
                      clipY, clipW, clipH);
                }
              } else if (endY > startY) {
                // Wraps horizontally only: with the numbers above, 404 pixels from x 100, then 76
                // from x 0 placed at renderX + 404.
                drawCellImage(g, cellIndex, startX, startY, regionW - endX, regionH, renderX, renderY, clipX, clipY,
                    clipW, clipH);
                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                drawCellImage(g, cellIndex, 0, startY, endX, regionH, renderX + (regionW - endX), renderY, clipX,
                    clipY, clipW, clipH);
              } else {
                // Wraps both ways, so four pieces, one per cache corner.
                drawCellImage(g, cellIndex, startX, startY, regionW - endX, regionH - endY, renderX, renderY, clipX,
                    clipY, clipW, clipH);
                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                drawCellImage(g, cellIndex, startX, 0, regionW - endX, endY, renderX, regionH - endY + renderY,
                    clipX, clipY, clipW, clipH);
                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                drawCellImage(g, cellIndex, 0, startY, endX, regionH - endY, regionW - endX + renderX, renderY,
                    clipX, clipY, clipW, clipH);
                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                drawCellImage(g, cellIndex, 0, 0, endX, endY, renderX + (regionW - endX),
                    renderY + (regionH - endY), clipX, clipY, clipW, clipH);
              }
              // Leaves g with its original clip.
              GLLib.setClip(g, clipX, clipY, clipW, clipH);
            }
          } else if (g != null) {
            // Without a cache, tiles go straight to g on every call, with one extra column and row
            // since drawTiles counts inclusively. Scroll 30 gives firstCol 1 and x 24 - 30 = -6.
            int tileScrollX = scrollX < 0 ? scrollX - tileParams[2] : scrollX;
            int tileScrollY = scrollY < 0 ? scrollY - tileParams[5] : scrollY;
            int firstCol = tileScrollX / tileParams[2];
            int firstRow = tileScrollY / tileParams[5];
            int cols = regionW / tileParams[2];
            int colCount = tileParams[2] * cols < regionW ? cols + 1 : cols;
            int rows = regionH / tileParams[5];
            drawTiles(g, cellIndex, firstCol, firstRow, colCount, tileParams[5] * rows < regionH ? rows + 1 : rows,
                tileParams[2] * firstCol - scrollX + renderX, tileParams[5] * firstRow - scrollY + renderY);
          }
        }
      }
    }
  }

  /**
   * Draws columns + 1 by rows + 1 tiles from (column, row), since both counts are inclusive, with
   * the first tile at (x, y). Into a cache, x and y are added to the tile's wrapped cache position
   * and drawing wraps at the cache edges; otherwise they are plain target coordinates.
   */
  private static void drawTiles(Graphics g, int cellIndex, int column, int row, int columns, int rows, int x,
      int y) {
    boolean cached = hasFlag(cellIndex, 4);
    boolean wrapX = hasFlag(cellIndex, 1);
    boolean wrapY = hasFlag(cellIndex, 2);
    int width = cellInfo[cellIndex][2];
    int height = cellInfo[cellIndex][3];
    int tileW = tileParams[2];
    int tileH = tileParams[5];
    int total = width * height;
    // The cache position is tile position mod cache size; Java's remainder keeps the sign, so a
    // negative result gets the cache size added.
    if (cached) {
      x = tileParams[2] * column % cellInfo[cellIndex][7] + x;
      y = tileParams[5] * row % cellInfo[cellIndex][8] + y;
      if (x < 0) {
        x += cellInfo[cellIndex][7];
      }
      if (y < 0) {
        y += cellInfo[cellIndex][8];
      }
    }
    // With wrapping any column maps into the map; otherwise, unless bit 16 is set, the range is
    // trimmed to the map and x moves past columns left of 0.
    if (wrapX) {
      for (; column < 0; column += width) {}
      for (; column >= width; column -= width) {}
    } else if (!hasFlag(cellIndex, 16)) {
      if (column < 0) {
        x -= column * tileW;
        columns += column;
        column = 0;
        if (cached && x >= cellInfo[cellIndex][7]) {
          x = 0;
        }
      }
      // Trims so the last column is width - 1; a range wholly outside leaves columns negative and
      // returns.
      if (column + columns >= width) {
        columns = width - column - 1;
      }
      if (columns < 0) {
        return;
      }
    }
    if (wrapY) {
      for (; row < 0; row += height) {}
      for (; row >= height; row -= height) {}
    } else if (!hasFlag(cellIndex, 32)) {
      if (row < 0) {
        y -= row * tileH;
        rows += row;
        row = 0;
        if (cached && y >= cellInfo[cellIndex][8]) {
          y = 0;
        }
      }
      if (row + rows >= height) {
        rows = height - row - 1;
      }
      if (rows < 0) {
        return;
      }
    }
    int drawY = y;
    int drawX = x;
    for (int rowsLeft = rows; rowsLeft >= 0; rowsLeft--) {
      int col = column;
      drawX = x;
      for (int colsLeft = columns; colsLeft >= 0; colsLeft--) {
        // Row-major index; positions past the data are skipped.
        int index = col + row * width;
        if (index < total) {
          int tile;
          boolean empty;
          // The all-ones value of each width marks an empty square, which draws nothing.
          if (Config.useShortTileIndices) {
            tile = readCellValue(cellIndex, 0, index, true);
            empty = tile == 65535;
          } else {
            tile = readCellValue(cellIndex, 0, index, false);
            empty = tile == 255;
          }
          if (!empty) {
            int tileFlags;
            // Without a flag layer, tiles are drawn with flags 0.
            if (cellData[cellIndex][1] == null) {
              tileFlags = 0;
            } else {
              tileFlags = readCellValue(cellIndex, 1, index, false);
            }
            if (scalePercent != 100) {
              GLLib.beginEffect(13);
              GLLib.setEffectParam(13, 1, scalePercent);
              GLLib.applyEffects();
            }
            // Module type 0 paints a raw module at tile size; other types paint a frame, whose
            // anchor moves by a tile width or height when bits 1, 2 or 4 mirror or rotate the
            // tile.
            if (cellFrames[cellIndex].getModuleType() == 0) {
              cellFrames[cellIndex].paintModule(g, tile, drawX, drawY, tileFlags, tileParams[2], tileParams[5]);
            } else {
              int tileX;
              if ((tileFlags & 1) != 0) {
                tileX = drawX + tileW;
              } else {
                tileX = drawX;
              }
              int tileY = (tileFlags & 2) != 0 ? drawY + tileH : drawY;
              if ((tileFlags & 4) != 0) {
                if ((tileFlags & 1) != 0) {
                  tileX -= tileH;
                } else {
                  tileX += tileH;
                }
              }
              cellFrames[cellIndex].paintFrame(g, tile, tileX, tileY, tileFlags);
            }
            if (scalePercent != 100) {
              GLLib.endEffect(13);
            }
          }
        }
        drawX += tileW;
        col++;
        // Past the map's last column, drawing wraps to column 0 only with bit 1; otherwise the row
        // ends.
        if (col >= width) {
          if (!wrapX) {
            break;
          }
          col = 0;
        }
        // Inside a cache, drawing wraps back to x 0 at the right edge.
        if (cached && drawX >= cellInfo[cellIndex][7]) {
          drawX = 0;
        }
      }
      drawY += tileH;
      row++;
      if (row >= height) {
        if (!wrapY) {
          break;
        }
        row = 0;
      }
      if (cached && drawY >= cellInfo[cellIndex][8]) {
        drawY = 0;
      }
    }
    // record the redrawn area, split where it wraps around the cache
    if (Config.useDirtyRects && hasFlag(cellIndex, 128)) {
      int wrappedW;
      // After the loops drawX and drawY are where the last row and column ended; a value not past
      // the start means drawing wrapped. Cache 504, x 480 and two columns end at 24, giving a
      // 24-wide part at 480 and another at 0.
      if (drawX > x) {
        wrappedW = 0;
      } else {
        int cacheW = cellInfo[cellIndex][7];
        wrappedW = drawX;
        drawX = cacheW;
      }
      int bottom;
      if (drawY > y) {
        bottom = drawY;
        drawY = 0;
      } else {
        bottom = cellInfo[cellIndex][8];
      }
      // Part 0 is the main block, 1 the part wrapped to the left edge, 2 the part wrapped to the
      // top, 3 the corner; wrapped parts are stored only when not empty.
      for (int part = 0; part < 4; part++) {
        if ((part != 1 && part != 3 || wrappedW != 0) && (part != 2 && part != 3 || drawY != 0)) {
          int rectX = part != 0 && part != 2 ? 0 : x;
          int rectY = part != 0 && part != 1 ? 0 : y;
          int rectW = part != 0 && part != 2 ? wrappedW : drawX - x;
          int rectH = part != 0 && part != 1 ? drawY : bottom - y;
          if (Config.useDirtyRects) {
            int[] rect = cellRects[cellIndex][rectCount];
            rect[0] = rectX;
            rect[1] = rectY;
            rect[2] = rectW;
            rect[3] = rectH;
            rectCount++;
          }
        }
      }
    }
  }

  /**
   * Allocates per-slot player state and command queues, with room for 44 sound indexes, and marks
   * sound ready; does nothing while sound is disabled.
   */
  static void initSound() {
    if (Config.soundEnabled) {
      players = new MediaControl[maxSlots];
      if (Config.cacheSoundPlayers) {
        cachedPlayers = new MediaControl[44];
      }
      playerSound = new int[maxSlots];
      playerPriority = new int[maxSlots];
      playerState = new int[maxSlots];
      playerVolume = new int[maxSlots];
      playerLoops = new int[maxSlots];
      commandQueue = new int[maxSlots * Config.soundQueueLength * 5];
      queueHead = new int[maxSlots];
      queueCount = new int[maxSlots];
      slotPriority = new byte[maxSlots];
      command = new int[6];
      for (int i = 0; i < maxSlots; i++) {
        playerSound[i] = -1;
        queueHead[i] = 0;
        queueCount[i] = 0;
      }
      playerCount = 44;
      soundData = new byte[44][];
      soundTypes = new int[playerCount];
      currentSound = 100;
      ready = true;
    }
  }

  /**
   * First slot with no queued commands and no started player, or -1; errors also give -1.
   */
  private static final int findFreeSlot() {
    try {
      for (int i = 0; i < maxSlots; i++) {
        if (queueCount[i] == 0 && !isPlaying(i)) {
          return i;
        }
      }
      return -1;
    } catch (Exception e) {
      return -1;
    }
  }

  static void updateSound() {
    processCommands();
  }

  // command types: 1 prepare, 2 release, 3 play, 4 stop, 5 pause, 6 resume
  private static void processCommands() {
    if (Config.soundEnabled && ready) {
      for (int slot = 0; slot < maxSlots; slot++) {
        // A slot is only touched when its queue was not empty.
        dequeueCommand(slot, command);
        if (command[5] > 0) {
          // A slot marked started whose player has ended goes back to 1, so a later prepare or
          // play treats it as idle.
          if (playerState[slot] == 2) {
            boolean playing = false;
            try {
              playing = isPlaying(slot);
            } catch (Exception e) {}
            if (!playing) {
              playerState[slot] = 1;
            }
          }
          // Runs every queued command of the slot in order; a failure is swallowed and the next
          // command still runs. Commands cancelled by enqueue have type 0 and fall to default.
          while (command[5] > 0) {
            try {
              switch (command[0]) {
                case 1:
                  preparePlayer(slot, command[1], command[2]);
                  break;
                case 2:
                  releasePlayer(slot);
                  break;
                case 3:
                  {
                    int sound = command[1];
                    int priority = command[2];
                    int loops = command[4];
                    int volume = command[3];
                    // While sound is suspended the play is consumed without playing.
                    if (Config.soundEnabled && !GLLib.soundSuspended) {
                      preparePlayer(slot, sound, priority);
                      if (!GLLib.soundSuspended && playerState[slot] == 1 && players[slot] != null) {
                        // loops 0 is passed to setRepeatMode as -1; other values go through
                        // unchanged.
                        if (loops == 0) {
                          players[slot].setRepeatMode(-1);
                        } else {
                          players[slot].setRepeatMode(loops);
                        }
                        if (Config.rewindOnPlay) {
                          players[slot].setMediaTime(0L);
                        }
                        players[slot].start();
                        playerState[slot] = 2;
                        // The volume argument is stored in playerVolume.
                        playerVolume[slot] = volume;
                        playerLoops[slot] = loops;
                        playerPriority[slot] = priority;
                        playerSound[slot] = sound;
                      }
                    }
                    break;
                  }
                case 4:
                  stopPlayer(slot);
                  break;
                case 5:
                  // Pause only acts on a started slot, resume only on a paused one.
                  if (playerState[slot] == 2 && players[slot] != null) {
                    players[slot].stop();
                    playerState[slot] = 3;
                  }
                  break;
                case 6:
                  if (playerState[slot] == 3 && players[slot] != null) {
                    players[slot].start();
                    playerState[slot] = 2;
                  }
                  break;
                default:
                  break;
              }
            } catch (Exception e) {}
            dequeueCommand(slot, command);
          }
        }
      }
    }
  }

  /**
   * Queues a stop on every slot and runs the queues at once, so players halt without waiting for
   * updateSound.
   */
  static void stopAllSounds() {
    for (int i = 0; i < maxSlots; i++) {
      queueStop(i);
    }
    processCommands();
  }

  /**
   * Runs stopAllSounds only when Config.allowStopAll is set, ignoring any error.
   */
  static void stopAllSafe() {
    if (Config.allowStopAll) {
      try {
        stopAllSounds();
      } catch (Exception e) {}
    }
  }

  /**
   * Map width in pixels of cell 0.
   */
  static final int getCellWidth() {
    return cellInfo[0][5];
  }

  static final int getCellHeight() {
    return cellInfo[0][6];
  }

  static final Graphics getCellGraphics() {
    return cellGraphics[0][0];
  }

  // appends a command, cancelling queued ones of the same type that it supersedes
  private static void enqueue(int slot, int type, int sound, int priority, int volume, int loops) {
    if (ready) {
      int head = queueHead[slot];
      int count = queueCount[slot];
      // tail is the first free entry after the queued ones.
      int tail = wrapQueueIndex(head + count);
      // Walks queued entries newest first and cancels (type 0) those of the same type; prepare and
      // play entries are cancelled only if their priority number is at least the new one. A queued
      // play at priority 1 survives a new play at 2; one at 2 is cancelled by a new play at 1.
      for (int k = 0; k < count; k++) {
        int offset = queueOffset(slot, wrapQueueIndex(tail - k - 1));
        if (commandQueue[offset] == type && (type != 3 && type != 1 || commandQueue[offset + 2] >= priority)) {
          commandQueue[offset] = 0;
        }
      }
      int offset = queueOffset(slot, tail);
      commandQueue[offset] = type;
      commandQueue[offset + 1] = sound;
      commandQueue[offset + 2] = priority;
      commandQueue[offset + 3] = volume;
      commandQueue[offset + 4] = loops;
      queueCount[slot]++;
    }
  }

  /**
   * Reads entry sound of pack into soundData with the media type GLLib reports. With player
   * caching it builds the player at once, prefetches it only when preloadSounds and prefetchSounds
   * are both set, and drops the raw bytes, so later plays use cachedPlayers.
   */
  static final void loadSound(String pack, int sound) {
    boolean cache = Config.cacheSoundPlayers;
    if (Config.soundEnabled && ready && sound >= 0) {
      GLLib.openPack(pack);
      byte[] data = GLLib.readPackData(sound);
      int type = GLLib.packDataType;
      if (Config.soundEnabled && ready && data != null && data.length > 0) {
        soundData[sound] = data;
        soundTypes[sound] = type;
        if (Config.cacheSoundPlayers && cache) {
          ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
          GLLib.setMediaType(soundTypes[sound]);
          cachedPlayers[sound] = MediaFactory.createPlayer(stream);
          if (Config.preloadSounds) {
            if (Config.prefetchSounds) {
              cachedPlayers[sound].prefetch();
            }
          }
          soundData[sound] = null;
        }
      }
    }
  }

  /**
   * Replaces the state row with zeros, dropping flags, scroll and the enable values, and forgets
   * the data and renderer; images go too only when clearImages is true.
   */
  private static void clearCell(int cellIndex, boolean clearImages) {
    if (initialized) {
      cellInfo[cellIndex] = new int[20];
      if (clearImages) {
        cellImages[cellIndex] = new CountryInfo[1];
        cellGraphics[cellIndex] = new Graphics[1];
      }
      cellData[cellIndex] = new byte[2][];
      cellFrames[cellIndex] = null;
    }
  }

  /**
   * Queues sound in a free slot, or takes one over through allocSlot; if neither works the request
   * is dropped. The slot's priority is recorded before queuing and volume is always 100. Nothing
   * plays until processCommands runs.
   */
  static void playSound(int sound, int loops, int priority) {
    if (Config.soundEnabled) {
      int slot = findFreeSlot();
      if (slot == -1) {
        slot = allocSlot(priority);
        if (slot == -1) {
          return;
        }
      }
      if (sound >= 0) {
        slotPriority[slot] = (byte) priority;
        enqueue(slot, 3, sound, priority, 100, loops);
      }
    }
  }

  /**
   * Loads sound into slot unless a started player with a smaller priority number holds it, or the
   * same sound is already there with a player. The old player is released first; a cached player
   * is reused when present, else one is built from soundData, and with no data the slot stays
   * empty. prefetch runs here only when Config.prefetchSounds is off.
   */
  private static void preparePlayer(int slot, int sound, int priority) {
    if (Config.soundEnabled && (playerState[slot] != 2 || playerPriority[slot] >= priority)
        && (playerSound[slot] != sound || playerState[slot] == 0)) {
      int previous = playerSound[slot];
      releasePlayer(slot);
      if (Config.cacheSoundPlayers) {
        players[slot] = Config.soundEnabled ? cachedPlayers[sound] : null;
      }
      if (players[slot] == null) {
        if (soundData[sound] == null) {
          return;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
        GLLib.setMediaType(soundTypes[sound]);
        players[slot] = MediaFactory.createPlayer(stream);
      }
      if (players[slot] != null) {
        if (!Config.prefetchSounds) {
          players[slot].prefetch();
        }
        playerState[slot] = 1;
        playerSound[slot] = sound;
        // If the sound that was in this slot has a cached player still reporting 400, that player
        // is stopped too.
        if (previous >= 0 && previous < playerCount && Config.cacheSoundPlayers && (Config.soundEnabled && ready
            ? previous >= 0 && previous < playerCount && cachedPlayers != null && cachedPlayers[previous] != null
                ? cachedPlayers[previous].getState() : -1 : -1) == 400) {
          cachedPlayers[previous].stop();
        }
      }
    }
  }

  /**
   * Sets the scroll position, with y passed through adjustY. Bits 16 and 32 clamp it to keep the
   * view inside the map less one pixel: map 960, view 480 and x 500 give 479.
   */
  static final void setCellPosition(int cellIndex, int x, int y) {
    cellInfo[cellIndex][13] = x;
    cellInfo[cellIndex][14] = adjustY(cellIndex, y);
    if (hasFlag(cellIndex, 16)) {
      if (cellInfo[cellIndex][13] < 0) {
        cellInfo[cellIndex][13] = 0;
      } else if (cellInfo[cellIndex][13] + tileParams[0] >= cellInfo[cellIndex][5]) {
        cellInfo[cellIndex][13] = cellInfo[cellIndex][5] - tileParams[0] - 1;
      }
    }
    if (hasFlag(cellIndex, 32)) {
      if (cellInfo[cellIndex][14] < 0) {
        cellInfo[cellIndex][14] = 0;
      } else if (cellInfo[cellIndex][14] + tileParams[1] >= cellInfo[cellIndex][6]) {
        cellInfo[cellIndex][14] = cellInfo[cellIndex][6] - tileParams[1] - 1;
      }
    }
  }

  static {
    // Layout limits come from Config once; frameTime is 1000 / Config.animFps.
    infoSize = 20;
    rectLimit = Config.maxDirtyRects;
    frameTime = 1000 / Config.animFps;
    scalePercent = 100;
    maxSlots = Config.soundChannels;
    AnimSprite.initialized = false;
    AnimSprite.cellCount = Config.tileLayerCount;
  }
  AnimSprite() {
    reset();
  }

  /**
   * Places the sprite and attaches spr with no sequence, so nothing draws until setSequence picks
   * one.
   */
  AnimSprite(SpriteRenderer spr, int x, int y) {
    reset();
    posX = x;
    posY = y;
    setAnimation(spr);
  }

  /**
   * With a renderer the sequence becomes -1 through setSequence; with null it is set directly.
   */
  final void setAnimation(SpriteRenderer anim) {
    animSet = anim;
    if (anim != null) {
      setSequence(-1, -1);
    }
    else {
      sequence = -1;
    }
  }

  final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  /**
   * Restarts from frame 0 only when the index changes or the previous run finished, so calling it
   * each tick with the same index does not rewind a running animation.
   */
  final void setSequence(int seqIndex, int loops) {
    if (finished || seqIndex != sequence) {
      sequence = seqIndex;
      frameDuration = AnimSprite.frameTime;
      setFrame(0);
      loopCount = loops - 1;
      finished = false;
    }
  }

  final void setSequenceIndex(int seqIndex) {
    setSequence(seqIndex, -1);
  }

  /**
   * Reduces frameIndex into range by repeated subtraction (index 9 of 7 frames gives 2), sets it
   * and clears elapsed time. Returns the new frame, or -1 with no sequence, in which case nothing
   * changes.
   */
  final int setFrame(int frameIndex) {
    int numFrames = -1;
    if (sequence >= 0) {
      if (sequence >= 0) {
        numFrames = animSet.getAnimFrameCount(sequence);
      }
      while (frameIndex >= numFrames && numFrames > 0) {
        frameIndex -= numFrames;
      }
      frame = frameIndex;
      elapsed = 0;
      numFrames = frameIndex;
    }
    return numFrames;
  }

  /**
   * Swaps 1 and 2, 4 and 5, 6 and 7; 0 and 3 stay as they are, and other values keep the old
   * transform.
   */
  final void setTransform(int newTransform) {
    switch (newTransform) {
      case 0: {
        transform = 0;
        break;
      }
      case 1: {
        transform = 2;
        break;
      }
      case 2: {
        transform = 1;
        break;
      }
      case 3: {
        transform = 3;
        break;
      }
      case 4: {
        transform = 5;
        break;
      }
      case 5: {
        transform = 4;
        break;
      }
      case 6: {
        transform = 7;
        break;
      }
      case 7: {
        transform = 6;
        break;
      }
      default: {
        break;
      }
    }
  }

  final void setPaletteOverride(int overridePalette) {
    paletteOverride = overridePalette;
  }

  /**
   * Moves on by the time already collected, then adds dt, so time passed in this call counts on
   * the next one. Normally several frames can pass in one call; with singleFrameStep at most one
   * does.
   */
  final void advance(int dt) {
    if (!finished && sequence >= 0) {
      int frameDur = getFrameDuration();
      // With this option a frame of zero length holds the animation in place.
      if (Config.holdZeroDurationFrames && frameDur == 0) {
          return;
      }
      if (!Config.singleFrameStep) {
        while (elapsed >= frameDur) {
          elapsed -= frameDur;
          // On the last frame: with no loops left it finishes and stays there, with loops left it
          // counts one down and restarts, and with endless loops it just restarts.
          if (frame < animSet.getAnimFrameCount(sequence) - 1) {
            ++frame;
          }
          else if (loopCount == 0) {
            finished = true;
            break;
          }
          else if (loopCount > 0) {
            --loopCount;
            frame = 0;
          }
          else {
            frame = 0;
          }
          // The next frame's length is read before testing again: lengths of 100 and elapsed 250
          // pass two frames and leave 50.
          frameDur = getFrameDuration();
          if (Config.holdZeroDurationFrames && frameDur == 0) {
              break;
          }
        }
      }
      else if (elapsed >= frameDur) {
        elapsed -= frameDur;
        if (frame < animSet.getAnimFrameCount(sequence) - 1) {
          ++frame;
        }
        else if (loopCount == 0) {
          finished = true;
        }
        else if (loopCount > 0) {
          --loopCount;
          frame = 0;
        }
        else {
          frame = 0;
        }
      }
      elapsed += dt;
    }
  }

  final int getFrame() {
    return frame;
  }

  final int getFrameId() {
    return (animSet != null && sequence != -1) ? animSet.getAnimFrame(sequence, frame) : -1;
  }

  final int getPaletteOverride() {
    return paletteOverride;
  }

  final int getFrameDuration() {
    // Renderer time units of the frame times frameDuration; 0 with no sequence.
    return (sequence >= 0) ? (animSet.getAnimFrameTime(sequence, frame) * frameDuration) : 0;
  }

  final int[] getFrameBox() {
    return animSet.getAnimFrameRect(sequence, frame);
  }

  final boolean isFinished() {
    // No sequence counts as finished, and an endless loop never does.
    return (sequence < 0) ? true : ((loopCount < 0) ? false : finished);
  }

  /**
   * Whether the sequence has played to its end, as a unit's actions are read: a looping one each
   * time its last frame shows.
   */
  final boolean finished() {
    // An endless 8-frame loop reports true while frame 7 shows and false on frames 0 to 6.
    return isFinished() || loopCount < 0 && frame == animSet.getAnimFrameCount(sequence) - 1;
  }

  /**
   * Paints the current frame at posX, posY on the screen graphics with the current transform.
   */
  final void draw() {
    if (sequence < 0) {
      return;
    }
    if (!Config.drawFinishedAnims && finished) {
      return;
    }
    boolean pop = false;
    // Scale effect 13 takes effectParam, plus blend as parameter 2, when scale is set, not 100 and
    // not already active; otherwise a blend value uses effect 12. Either way pop makes
    // restoreEffects undo it after painting.
    if ((Config.useScaleEffect || Config.useBlendEffect) && (Config.useScaleEffect && effectParam != -1 && effectParam != 100 && !GLLib.isEffectActive(13))) {
      GLLib.beginEffect(13);
      GLLib.setEffectValue(effectParam);
      if (Config.useBlendEffect && blendParam != -1) {
        GLLib.setEffectParam(13, 2, blendParam);
      }
      pop = true;
    }
    else if (Config.useBlendEffect && blendParam != -1 && !GLLib.isEffectActive(12)) {
      GLLib.beginEffect(12);
      GLLib.setEffectParam(12, 1, blendParam);
      pop = true;
    }

    // When paletteOverride is not -1, it is applied as the palette for this draw only, and the
    // renderer's palette is put back afterwards.
    if (paletteOverride != -1) {
      final int previousPalette = animSet.getPalette();
      animSet.setPalette(paletteOverride);
      animSet.paintAnimFrame(GLLib.graphics, sequence, frame, posX, posY, transform);
      animSet.setPalette(previousPalette);
    }
    else {
      animSet.paintAnimFrame(GLLib.graphics, sequence, frame, posX, posY, transform);
    }
    if ((Config.useScaleEffect || Config.useBlendEffect) && pop) {
      GLLib.restoreEffects();
    }
  }

  /**
   * finished starts true so the next setSequence always restarts; effect values of -1 mean none.
   */
  final void reset() {
    posX = (posY = 0);
    sequence = -1;
    frame = 0;
    animSet = null;
    transform = 0;
    elapsed = 0;
    loopCount = 1;
    paletteOverride = -1;
    finished = true;
    if (Config.useScaleEffect) {
      effectParam = -1;
    }
    if (Config.useBlendEffect) {
      blendParam = -1;
    }
  }

  final SpriteRenderer getAnimation() {
    return animSet;
  }

  final int getSequence() {
    return sequence;
  }

  @Override
  public final void run() {
  }
}
