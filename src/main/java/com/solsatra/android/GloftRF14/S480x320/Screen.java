/*
 * Holds fixed constants of this build that other classes read: the logical screen size and a speed
 * offset.
 */
package com.solsatra.android.GloftRF14.S480x320;

/**
 * The logical screen of this build, 480 by 320. Ball and Unit read it when their classes load, so
 * a runtime size must be written into screenSize before then.
 */
final class Screen {
  static final int[] screenSize = {480, 320};
  // the speed offset that Unit's speed code starts from
  static final int speedBase = 50;
}
