package com.solsatra.android.GloftRF14.S480x320;

/** ratio is Screen.screenSize under another name. */
final class DisplayConfig {
  static final int[] ratio = Screen.screenSize;
}
