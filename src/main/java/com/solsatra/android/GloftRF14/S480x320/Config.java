/*
 * Compile-time switches and sizes for the engine. Being static final constants, they are copied
 * into each class that reads them when it is compiled, so changing one means rebuilding those
 * classes.
 */
package com.solsatra.android.GloftRF14.S480x320;

/**
 * Build constants of the engine: AnimSprite's tile caches, animation timing and sound slots.
 */
final class Config {
  // tile caches: one layer, drawn whole each update, 8-bit tile indices
  static final int tileLayerCount = 1;
  static final boolean useDirtyRects = false;
  static final int maxDirtyRects = 16;
  static final boolean useShortTileIndices = false;
  static final boolean useScaleEffect = false;
  static final boolean useBlendEffect = false;
  // animation time units per second: 25 gives 40 ms, one game tick (GLLib.frameTime)
  static final int animFps = 25;
  // a frame with no time holds, so advance() never spins on it
  static final boolean holdZeroDurationFrames = true;
  static final boolean singleFrameStep = false;
  // a finished animation keeps showing its last frame
  static final boolean drawFinishedAnims = true;
  // sound: four slots of four queued commands, one player per sound made and prefetched at load
  static final boolean soundEnabled = true;
  /**
   * Four slots of four commands: up to 16 sound commands can wait at once.
   */
  static final int soundChannels = 4;
  static final int soundQueueLength = 4;
  static final boolean cacheSoundPlayers = true;
  static final boolean preloadSounds = true;
  static final boolean prefetchSounds = true;
  static final boolean rewindOnPlay = true;
  static final boolean allowStopAll = true;
}
