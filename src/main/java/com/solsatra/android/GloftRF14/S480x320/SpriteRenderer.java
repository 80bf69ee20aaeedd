/*
 * Paints sprites as filled rectangles through Graphics, using frame boxes and sequences that the
 * constructor builds from counts and one size. Sequence lookups check their range and fall back to
 * -1 or 0, so paintAnimFrame draws nothing for a missing step. A step's flags, the caller's
 * transform and the set's own flags are combined by XOR, so the same bit set twice cancels.
 * Painting honours an optional per-set clip, which paintFrame applies and then restores around
 * each frame.
 */
package com.solsatra.android.GloftRF14.S480x320;

import app.micro.ui.Graphics;

/**
 * A sprite set: frames (boxes around an anchor), animation sequences (a frame, a time in
 * AnimSprite units and transform flags per step), palettes and text. The game's sprite data is not
 * in the first commit, so the set builds placeholder data: each sequence steps through all frames,
 * and a frame is a solid box of the set's size standing on its anchor, in the current palette's
 * colour, with a darker strip at its front (right) edge so that flips show. Transform flags: 1
 * mirrors x, 2 mirrors y, 4 swaps the axes.
 */
final class SpriteRenderer {
  private final int[] palettes;
  // four ints per frame: x, y, width, height relative to the anchor
  private final int[] frames;
  // per sequence, three ints per step: frame, time, flags
  private final int[][] sequences;
  /**
   * An out-of-range palette falls back to palette 0 when painting.
   */
  private int palette;
  private int flags;
  private int clipX;
  private int clipY;
  /**
   * -1 means no clip, which is the starting state.
   */
  private int clipW = -1;
  private int clipH = -1;

  /**
   * palettes holds one RGB colour per palette. time 0 makes still frames, which AnimSprite holds.
   */
  SpriteRenderer(int[] palettes, int sequenceCount, int frameCount, int time, int width, int height) {
    this.palettes = palettes;
    frames = new int[frameCount * 4];
    for (int f = 0; f < frameCount; f++) {
      // The anchor sits at the bottom centre: width 20 and height 30 give a box from (-10, -30) to
      // (10, 0).
      frames[f * 4] = -width / 2;
      frames[f * 4 + 1] = -height;
      frames[f * 4 + 2] = width;
      frames[f * 4 + 3] = height;
    }
    // Each sequence has one step per frame, frame f at step f, and every step's flags stay 0.
    sequences = new int[sequenceCount][frameCount * 3];
    for (int s = 0; s < sequenceCount; s++) {
      for (int f = 0; f < frameCount; f++) {
        sequences[s][f * 3] = f;
        sequences[s][f * 3 + 1] = time;
      }
    }
  }

  /** The size GLLib reports as the screen's. */
  static void setScreenSize(int width, int height) {
    GLLib.screenWidth = width;
    GLLib.screenHeight = height;
  }

  int getAnimFrameCount(int seq) {
    // An unknown sequence counts as having no steps, so the three lookups below return their
    // defaults.
    return seq >= 0 && seq < sequences.length ? sequences[seq].length / 3 : 0;
  }

  /** -1 when the sequence has no such step. */
  int getAnimFrame(int seq, int step) {
    return step >= 0 && step < getAnimFrameCount(seq) ? sequences[seq][step * 3] : -1;
  }

  int getAnimFrameTime(int seq, int step) {
    return step >= 0 && step < getAnimFrameCount(seq) ? sequences[seq][step * 3 + 1] : 0;
  }

  /** The step's transform flags. */
  int getAnimFrameFlags(int seq, int step) {
    return step >= 0 && step < getAnimFrameCount(seq) ? sequences[seq][step * 3 + 2] : 0;
  }

  /** The step's collision box; the placeholder data has none. */
  int[] getAnimFrameRect(int seq, int step) {
    return null;
  }

  int getFrameX(int frame) {
    return frames[frame * 4];
  }

  int getFrameY(int frame) {
    return frames[frame * 4 + 1];
  }

  int getFrameWidth(int frame) {
    return frames[frame * 4 + 2];
  }

  int getFrameHeight(int frame) {
    return frames[frame * 4 + 3];
  }

  /** x, y, width and height of the frame. */
  int[] getFrameInts(int frame) {
    int[] box = new int[4];
    // The box is a fresh array, so changing it leaves the frame untouched.
    System.arraycopy(frames, frame * 4, box, 0, 4);
    return box;
  }

  /** 0: tiles are modules, drawn by paintModule. */
  int getModuleType() {
    return 0;
  }

  void setPalette(int p) {
    palette = p;
  }

  int getPalette() {
    return palette;
  }

  /** Transform flags added to every frame this set paints. */
  void setFlag(int f) {
    flags = f;
  }

  /** Limits this set's painting to the rectangle; a negative width or height removes the limit. */
  void setClip(int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    clipW = w;
    clipH = h;
  }

  void paintAnimFrame(Graphics g, int seq, int step, int x, int y, int transform) {
    int frame = getAnimFrame(seq, step);
    if (frame >= 0) {
      paintFrame(g, frame, x, y, transform ^ getAnimFrameFlags(seq, step));
    }
  }

  void paintFrame(Graphics g, int frame, int x, int y, int transform) {
    // An out-of-range frame paints nothing and leaves the clip as it was.
    if (frame < 0 || frame * 4 >= frames.length) {
      return;
    }
    // The clip is saved before clipRect narrows it and is restored only when this set's clip was
    // applied.
    int oldX = g.getClipX();
    int oldY = g.getClipY();
    int oldW = g.getClipWidth();
    int oldH = g.getClipHeight();
    if (clipW >= 0 && clipH >= 0) {
      g.clipRect(clipX, clipY, clipW, clipH);
    }
    // A set flag of 1 and a transform of 1 cancel, so the frame is painted unmirrored.
    transform ^= flags;
    int fx = getFrameX(frame);
    int fy = getFrameY(frame);
    int fw = getFrameWidth(frame);
    int fh = getFrameHeight(frame);
    int color = color();
    g.setColor(color);
    fillBox(g, transform, x, y, fx, fy, fw, fh);
    // Each channel is halved, and the mask stops bits crossing channels: 0xFF8040 becomes
    // 0x7F4020.
    g.setColor(color >> 1 & 0x7f7f7f);
    // The strip is the last quarter of the width: fx -10 and fw 20 give x 5 and width 5, the right
    // edge until a mirror moves it.
    fillBox(g, transform, x, y, fx + fw - fw / 4, fy, fw / 4, fh);
    if (clipW >= 0 && clipH >= 0) {
      g.setClip(oldX, oldY, oldW, oldH);
    }
  }

  /** A tile: a box of the tile's size at (x, y), shaded by the module index. */
  void paintModule(Graphics g, int module, int x, int y, int transform, int w, int h) {
    // Even module indices use the palette colour and odd ones the darker shade, so neighbouring
    // indices alternate.
    g.setColor((module & 1) == 0 ? color() : color() >> 1 & 0x7f7f7f);
    g.fillRect(x, y, w, h);
  }

  void drawLabel(Graphics g, String text, int x, int y, int anchor) {
    g.setColor(color());
    g.drawString(text, x, y, anchor);
  }

  private int color() {
    // Any palette outside the array's range uses entry 0.
    return palettes[palette >= 0 && palette < palettes.length ? palette : 0];
  }

  // mirrors and swaps the box (bx, by, bw, bh) around the anchor (x, y), as AnimSprite does
  private static void fillBox(Graphics g, int transform, int x, int y, int bx, int by, int bw, int bh) {
    // Mirroring reflects the box across the anchor: the strip at x 5, width 5 moves to x -10.
    if ((transform & 1) != 0) {
      bx = -bx - bw;
    }
    if ((transform & 2) != 0) {
      by = -by - bh;
    }
    // The swap runs after both mirrors and turns the box a quarter round: (-10, -30, 20, 30)
    // becomes (0, -10, 30, 20).
    if ((transform & 4) != 0) {
      int swapX = -by - bh;
      by = bx;
      bx = swapX;
      int swapW = bh;
      bh = bw;
      bw = swapW;
    }
    g.fillRect(x + bx, y + by, bw, bh);
  }
}
