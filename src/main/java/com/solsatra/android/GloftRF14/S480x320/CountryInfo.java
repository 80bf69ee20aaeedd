/*
 * Wraps one Image; createImage is the only factory and allocates a new ARGB bitmap of the given
 * size.
 */
package com.solsatra.android.GloftRF14.S480x320;

import app.micro.ui.Image;

/** Holds an off-screen image, such as AnimSprite's tile cache; GLLib.drawImage draws it. */
final class CountryInfo {
  Image image;

  static CountryInfo createImage(int width, int height) {
    CountryInfo holder = new CountryInfo();
    holder.image = new Image(width, height);
    return holder;
  }
}
