/*
 * Static fields that whichever activity ran last overwrites. The getters return the fields as they
 * stand, so they are null until some activity fills them.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the application context and the current activity for the wrapper, sound, IGP and
 * Facebook code. Whoever starts (Start, StartGame, the game activity) fills it.
 */
public final class AppContextHolder {
    public static Context context;
    public static Activity activity;
    /** Folder of the game's data for the chosen screen size, set by GameLauncher. */
    public static String appDataPath = "";
    public static boolean debug = false;

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }
}
