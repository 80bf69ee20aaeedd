/*
 * Holds one shift constant: dividing a GLLib.sin or GLLib.cos result by 256 gives the plain ratio.
 */
package com.solsatra.android.GloftRF14.S480x320;

/** GLLib.sin and GLLib.cos return values scaled by 1 << trigShift. */
final class MathUtil {
  static final int trigShift = 8;
}
