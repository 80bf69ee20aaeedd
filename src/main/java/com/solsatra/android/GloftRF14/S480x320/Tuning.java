package com.solsatra.android.GloftRF14.S480x320;

/** Screen's values under the names Unit's speed code uses. */
final class Tuning {
  static final int[] speedRatio = Screen.screenSize;
  static final int speedBase = Screen.speedBase;
}
