/*
 * Static values read by GameLauncher; changing them changes the orientation and alignment of every
 * launch.
 */
package com.solsatra.android.wrapper;

/**
 * Settings of GameLauncher for this game: a landscape game without the 800x480 alignment tables
 * (they need data of exactly 800x480 or 480x800).
 */
final class GameConfig
{
    static String orientation = "landscape";
    static boolean singleAxisAutoAlign = false;
    static boolean dualAxisAutoAlign = false;
}
