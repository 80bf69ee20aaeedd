/*
 * updateScale resets the canvas to the data size, then applyAlignment sets one uniform scale and
 * the centring margins for a screen. getScaleIndex rates that scale against GameLauncher's levels.
 * Every call overwrites the fields, so an entry holds only the results for its latest screen.
 */
package com.solsatra.android.wrapper;

/**
 * One bundled game activity and the size of its data (the WxH in its class name), with the scale,
 * margins and canvas that GameLauncher works out for the current screen.
 */
final class GameActivityEntry
{
    String activityName;
    int dataWidth;
    int dataHeight;

    float scaleW = 1f;
    float scaleH = 1f;

    /** Margins around the canvas in canvas pixels, as in GameLauncher.findVirtualScreen. */
    int translateX;
    int translateY;

    int canvasWidth;
    int canvasHeight;

    GameActivityEntry(String activityName, int dataWidth, int dataHeight)
    {
        this.activityName = activityName;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        canvasWidth = dataWidth;
        canvasHeight = dataHeight;
    }

    /**
     * Fits the data to the screen. The canvas goes back to the data size, since the alignment
     * tables may have rewritten it on an earlier search.
     */
    void updateScale(int screenW, int screenH, boolean usingScaleAxis)
    {
        canvasWidth = dataWidth;
        canvasHeight = dataHeight;
        applyAlignment(screenW, screenH, usingScaleAxis);
    }

    /**
     * Scales the canvas by the axis that limits it, so it keeps its aspect (the factor column of
     * the tables, e.g. 1024x600 over 819x480 gives 1.25), and centres it. Without the scale axis
     * the canvas keeps its size.
     */
    void applyAlignment(int screenW, int screenH, boolean usingScaleAxis)
    {
        float scale = 1f;
        if (usingScaleAxis)
            scale = Math.min((float) screenW / canvasWidth, (float) screenH / canvasHeight);

        scaleW = scale;
        scaleH = scale;
        // Margins are the screen size divided by the scale, minus the canvas, halved. Worked
        // example, 480x320 data on an 800x480 screen: the scale is min(1.667, 1.5) = 1.5 and
        // 800/1.5 = 533.3, so translateX = (533.3-480)/2, truncated to 26. 480/1.5 = 320, so
        // translateY is 0.
        translateX = (int) ((screenW / scaleW - canvasWidth) / 2.f);
        translateY = (int) ((screenH / scaleH - canvasHeight) / 2.f);
    }

    /**
     * The first scale level (a percentage, counted in GameLauncher.scaleStep) that the change in
     * size stays within, or -1 if it exceeds them all.
     */
    int getScaleIndex()
    {
        // Only scaleW is read; scaleH always equals it. With a step of 0.01 and levels {0, 25,
        // 50}, a scale of 1.25 gives round(0.25/0.01) = 25, which is index 1. A scale of 0.4 gives
        // 60, which exceeds every level, so the result is -1.
        int percent = Math.round(Math.abs(scaleW - 1f) / GameLauncher.scaleStep);
        for (int i = 0; i < GameLauncher.scaleLevels.length; i++)
        {
            // Levels are tried in order, so they must ascend for the first match to be the
            // smallest that fits; abs makes shrinking and growing count alike.
            if (percent <= GameLauncher.scaleLevels[i]) return i;
        }
        return -1;
    }
}
