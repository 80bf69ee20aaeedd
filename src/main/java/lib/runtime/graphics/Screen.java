/*
 * All state is static, so one mapping serves the whole process. The setters only store values, and
 * draw applies the scale and then the viewport offset to each frame.
 */
package lib.runtime.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Maps the game's canvas onto the display, as GameLauncher sets it up: a display point is
 * (canvas point + viewport offset) * scale, filtered when smoothing is on.
 */
public final class Screen
{
    public static float scaleX = 1f;
    public static float scaleY = 1f;
    public static int viewportX;
    public static int viewportY;
    public static int viewportWidth;
    public static int viewportHeight;
    public static int canvasWidth;
    public static int canvasHeight;

    /**
     * One shared Paint, so setSmoothing affects every later draw.
     */
    private static Paint paint = new Paint();

    public static void setScale(float sx, float sy)
    {
        scaleX = sx;
        scaleY = sy;
    }

    public static void setSmoothing(boolean smooth)
    {
        // Filtering smooths the bitmap when the scale is not 1; without it, scaled pixels are
        // sampled as they are.
        paint.setFilterBitmap(smooth);
    }

    public static void setViewport(int x, int y, int w, int h)
    {
        viewportX = x;
        viewportY = y;
        viewportWidth = w;
        viewportHeight = h;
    }

    public static void setCanvasSize(int w, int h)
    {
        canvasWidth = w;
        canvasHeight = h;
    }

    /** Draws the game surface on the display's canvas. */
    public static void draw(Canvas display, Bitmap surface)
    {
        // save and restore leave the display canvas's own matrix as it was for later drawing.
        display.save();
        display.scale(scaleX, scaleY);
        // Translating after scaling puts the offset in canvas pixels, which the scale then
        // enlarges: with scale 1.5 and viewportX 26, the surface's left edge lands at 39 display
        // pixels.
        display.translate(viewportX, viewportY);
        display.drawBitmap(surface, 0, 0, paint);
        display.restore();
    }
}
