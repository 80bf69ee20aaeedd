package com.solsatra.android.GloftRF14.S480x320;

/** Screen.speedBase under the name Unit's speed code uses. */
final class Tuning {
  static final int speedBase = Screen.speedBase;
}
