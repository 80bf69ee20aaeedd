package com.solsatra.android.GloftRF14.S480x320;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import app.display.AppState;
import com.solsatra.android.GloftRF14.SmsLayoutModel;

/**
 * The game activity for the 480x320 data; GameLauncher finds it by the size in its name. It draws
 * the game surface at the canvas size GameLauncher chose, and lib.runtime.graphics.Screen scales
 * and places it on the display. The demo clock stands still while it is in the background.
 */
public final class GameActivity extends AppState
{
    Bitmap surface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        surface = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        paintPitch(new Canvas(surface), canvasWidth, canvasHeight);
        setContentView(new GameView(this));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (isDemo) SmsLayoutModel.resumeDemo();
    }

    @Override
    protected void onPause()
    {
        if (isDemo) SmsLayoutModel.pauseDemo();
        super.onPause();
    }

    /** The plain pitch: grass, touch lines, halfway line, centre circle and the two boxes. */
    static void paintPitch(Canvas g, int w, int h)
    {
        g.drawColor(0xff2e8b3a);
        Paint line = new Paint();
        line.setColor(0xffffffff);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2);
        int m = h / 16;
        g.drawRect(m, m, w - m, h - m, line);
        g.drawLine(w / 2, m, w / 2, h - m, line);
        g.drawCircle(w / 2, h / 2, h / 6, line);
        g.drawRect(m, h / 4, m + w / 8, h * 3 / 4, line);
        g.drawRect(w - m - w / 8, h / 4, w - m, h * 3 / 4, line);
    }

    private final class GameView extends View
    {
        GameView(Context context)
        {
            super(context);
            setBackgroundColor(0xff000000);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            lib.runtime.graphics.Screen.draw(canvas, surface);
        }
    }
}
