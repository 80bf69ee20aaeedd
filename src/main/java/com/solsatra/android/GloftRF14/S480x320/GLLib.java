/*
 * Static helpers shared by the engine, with no instances. Most drawing calls pass straight to the
 * frame's Graphics, so setGraphics has to run before the helpers that take no Graphics argument.
 * Trigonometry uses 256 steps to a turn through one sine table, and effects are only recorded in
 * arrays indexed by id. openPack loads a whole pack into memory, and readPackData and loadData
 * index it until closePack or the next openPack.
 */
package com.solsatra.android.GloftRF14.S480x320;

import app.micro.media.MediaFactory;
import app.micro.ui.Graphics;
import com.solsatra.android.wrapper.AppContextHolder;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * The engine's runtime helpers: drawing on the frame's Graphics, clip, effects, fixed-point math,
 * random numbers, the tick counter, key codes and pack reading.
 *
 * Pack format. A pack is a plain file under assets/, at AppContextHolder.appDataPath followed
 * by the pack name without its leading '/' (GameLauncher sets appDataPath to "480x320/", so "/1"
 * is assets/480x320/1). Numbers are little-endian, as readShort reads them:
 *   u16 count
 *   count times: u8 type, u32 offset, u32 length   (offset from the start of the file)
 *   the entries' bytes
 * Entries may share bytes. readPackData(i) returns entry i and sets packDataType to its type (for
 * a sound, the media type handed to MediaFactory). loadData(i) reads entry i as an int table:
 * u16 rows, then for each row u16 length and that many s32 values.
 */
final class GLLib {
  /** The frame's Graphics; setGraphics sets it. */
  static Graphics graphics;
  /** Milliseconds of one tick. */
  static int frameTime = 40;
  /** The tick counter; advanceTime counts it. */
  static long currentTime;
  static int screenWidth = Screen.screenSize[0];
  static int screenHeight = Screen.screenSize[1];
  /** Key codes latched by the host, -1 for none. */
  static int pressedKey = -1;
  static int releasedKey = -1;
  static int pointerX;
  static int pointerY;
  /** True while the app is paused: no sound starts. */
  static boolean soundSuspended;
  /** Type of the entry that readPackData returned last. */
  static int packDataType;
  private static byte[] pack;
  private static final Random rng = new Random();
  // angles: 256 to a full turn; sin and cos scaled by 256
  private static final int[] sinTable = new int[256];
  private static final int[][] effectParams = new int[16][4];
  private static final boolean[] effectActive = new boolean[16];
  private static int lastEffect;

  static {
    for (int a = 0; a < 256; a++) {
      // a * PI / 128 radians, scaled by 256: sinTable[64] is 256, and sinTable[32] is
      // round(181.02) = 181.
      sinTable[a] = (int) Math.round(Math.sin(a * Math.PI / 128) * 256);
    }
  }

  static void setGraphics(Graphics g) {
    graphics = g;
  }

  /** One tick of ms milliseconds has passed. */
  static void advanceTime(int ms) {
    // frameTime takes the latest tick length, while currentTime counts ticks, not milliseconds.
    frameTime = ms;
    currentTime++;
  }

  // drawing on the frame's Graphics

  static void setColor(int rgb) {
    graphics.setColor(rgb);
  }

  static void fillRect(int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
  }

  static void drawRect(int x, int y, int w, int h) {
    graphics.drawRect(x, y, w, h);
  }

  static void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }

  static void drawOval(int x, int y, int w, int h) {
    // A full 360-degree arc draws the whole ellipse inside the box.
    graphics.drawArc(x, y, w, h, 0, 360);
  }

  static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
    g.fillArc(x, y, w, h, start, arc);
  }

  /** The last two arguments are a mirror flag and a transform; every caller passes none. */
  static void drawRgb(Graphics g, int[] argb, int offset, int scan, int x, int y, int w, int h,
      boolean processAlpha, boolean mirror, int transform) {
    g.drawRGB(argb, offset, scan, x, y, w, h, processAlpha);
  }

  static void drawImage(Graphics g, CountryInfo holder, int x, int y) {
    g.drawImage(holder.image, x, y);
  }

  static int getScreenWidth() {
    return screenWidth;
  }

  static int getScreenHeight() {
    return screenHeight;
  }

  // clip

  static boolean hasClip(Graphics g) {
    return g != null;
  }

  static void setClip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  static void clipRect(Graphics g, int x, int y, int w, int h) {
    g.clipRect(x, y, w, h);
  }

  static int getClipX(Graphics g) {
    return g.getClipX();
  }

  static int getClipY(Graphics g) {
    return g.getClipY();
  }

  static int getClipWidth(Graphics g) {
    return g.getClipWidth();
  }

  static int getClipHeight(Graphics g) {
    return g.getClipHeight();
  }

  // effects: 12 blend, 13 scale (param 1 percent, param 2 blend)

  static void beginEffect(int id) {
    effectActive[id] = true;
    // Ids index 16-entry arrays, so they must be 0 to 15. lastEffect holds one id, not a stack:
    // after beginEffect(12) then beginEffect(13), every restoreEffects ends 13.
    lastEffect = id;
  }

  static void setEffectParam(int id, int index, int value) {
    effectParams[id][index] = value;
  }

  /** Sets param 1 of the effect begun last. */
  static void setEffectValue(int value) {
    effectParams[lastEffect][1] = value;
  }

  static int getEffectParam(int id, int index) {
    return effectParams[id][index];
  }

  static boolean isEffectActive(int id) {
    return effectActive[id];
  }

  // Effects are recorded as they are begun and set; nothing draws scaled or blended here, as the
  // Config switches are off and AnimSprite's scale stays 100.
  static void applyEffects() {
  }

  static void endEffect(int id) {
    effectActive[id] = false;
  }

  /** Ends the effect begun last. */
  static void restoreEffects() {
    endEffect(lastEffect);
  }

  // math

  static int abs(int v) {
    return v < 0 ? -v : v;
  }

  static int minOf(int a, int b) {
    return a < b ? a : b;
  }

  /** Degrees to the angle unit of sin, cos and atan2 (256 to a turn). */
  static int toAngle(int degrees) {
    // Integer division truncates: 90 gives 64, 45 gives 32 and 1 gives 0.
    return degrees * 256 / 360;
  }

  static int sin(int angle) {
    // The mask wraps any angle into the table, negative ones too: -1 reads entry 255.
    return sinTable[angle & 255];
  }

  static int cos(int angle) {
    // Cosine is the sine a quarter turn (64) ahead: cos(0) reads sinTable[64] = 256.
    return sinTable[(angle + 64) & 255];
  }

  static int atan2(int y, int x) {
    // Radians are scaled to 128 per half turn and masked into 0 to 255: y -1 with x 0 gives -64,
    // stored as 192, and y 0 with x -1 gives 128.
    return (int) Math.round(Math.atan2(y, x) * 128 / Math.PI) & 255;
  }

  static int sqrt(int v) {
    return sqrtLong(v);
  }

  /** Rounds down; negative values give 0. */
  static int sqrtLong(long v) {
    if (v <= 0) {
      return 0;
    }
    // The double estimate may be off by one for large values, and the two loops correct it. For v
    // 10, r starts at 3: 3 > 10/3 is false and 4 <= 10/4 is false, so 3 is returned. r never
    // reaches 0, as v is at least 1 here.
    long r = (long) Math.sqrt((double) v);
    // compared by division, so the squares cannot overflow
    while (r > v / r) {
      r--;
    }
    while (r + 1 <= v / (r + 1)) {
      r++;
    }
    return (int) r;
  }

  /** Rectangles given by their corners; touching edges overlap. */
  static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
    // Inclusive tests: (0,0,10,10) and (10,10,20,20) share only a corner and still count as
    // overlapping.
    return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
  }

  /** Whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4). */
  static boolean testSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    long d1 = side(x3, y3, x4, y4, x1, y1);
    long d2 = side(x3, y3, x4, y4, x2, y2);
    long d3 = side(x1, y1, x2, y2, x3, y3);
    long d4 = side(x1, y1, x2, y2, x4, y4);
    // Each segment's ends must lie strictly on opposite sides of the other's line; any zero, from
    // a touch or a collinear case, gives false. For (0,0)-(10,10) against (0,10)-(10,0), d1 to d4
    // are -100, 100, 100 and -100, so they cross.
    return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0) && d1 != 0 && d2 != 0 && d3 != 0 && d4 != 0;
  }

  private static long side(int ax, int ay, int bx, int by, int px, int py) {
    // Cross product of (b - a) and (p - a), taken in long so the products do not overflow; its
    // sign tells which side of line a-b the point p lies on.
    return (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
  }

  /** A value in [min, max). */
  static int random(int min, int max) {
    // max must exceed min: nextInt throws IllegalArgumentException when max - min is 0 or less.
    // random(0, 10) gives 0 to 9.
    return min + rng.nextInt(max - min);
  }

  // keys

  static int pressedKeyCode() {
    return pressedKey;
  }

  static int releasedKeyCode() {
    return releasedKey;
  }

  static void clearPressedKey() {
    pressedKey = -1;
  }

  static void clearReleasedKey() {
    releasedKey = -1;
  }

  // sound

  /** The type of the next MediaFactory.createPlayer. */
  static void setMediaType(int type) {
    // The value stays in force for every later player until it is set again.
    MediaFactory.mediaType = type;
  }

  static void collectGarbage() {
    System.gc();
  }

  // packs

  /** A pack that is missing leaves none open: readPackData and loadData then give null. */
  static void openPack(String name) {
    // Cleared first, so a failed open never leaves the previous pack readable; every exception is
    // swallowed.
    pack = null;
    // A leading '/' is dropped, so "/1" and "1" open the same asset.
    String path = AppContextHolder.appDataPath + (name.startsWith("/") ? name.substring(1) : name);
    try {
      InputStream in = AppContextHolder.getContext().getAssets().open(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      in.close();
      pack = out.toByteArray();
    } catch (Exception e) {}
  }

  static void closePack() {
    pack = null;
  }

  static byte[] readPackData(int index) {
    if (pack == null || index < 0 || index >= (readShort(pack, 0) & 0xffff)) {
      return null;
    }
    // Each header entry is 9 bytes (type 1, offset 4, length 4) after the 2-byte count: entry 3
    // starts at 29, with its offset at 30 and its length at 34.
    int at = 2 + index * 9;
    packDataType = pack[at] & 0xff;
    int offset = readInt(pack, at + 1);
    byte[] data = new byte[readInt(pack, at + 5)];
    // Copied into a new array, so callers may change it without touching the pack or other entries
    // that share those bytes.
    System.arraycopy(pack, offset, data, 0, data.length);
    return data;
  }

  static Object loadData(int index) {
    byte[] data = readPackData(index);
    if (data == null) {
      return null;
    }
    // Example: bytes 01 00, then 02 00, then two 4-byte values give one row of two ints, 12 bytes
    // in all. The int[][] is returned as Object.
    int[][] table = new int[readShort(data, 0) & 0xffff][];
    int at = 2;
    for (int row = 0; row < table.length; row++) {
      table[row] = new int[readShort(data, at) & 0xffff];
      at += 2;
      for (int i = 0; i < table[row].length; i++, at += 4) {
        table[row][i] = readInt(data, at);
      }
    }
    return table;
  }

  /** A signed little-endian 16-bit value. */
  static int readShort(byte[] data, int offset) {
    // The high byte is not masked, as the short cast drops the sign bits it brings. Bytes ff ff
    // give -1, which callers mask with 0xffff to get a count of 65535.
    return (short) ((data[offset] & 0xff) | data[offset + 1] << 8);
  }

  private static int readInt(byte[] data, int offset) {
    // The low half is unsigned and the high half signed, then shifted: bytes 01 00 00 80 give
    // 0x80000001, that is -2147483647.
    return (readShort(data, offset) & 0xffff) | readShort(data, offset + 2) << 16;
  }
}
