package com.solsatra.android.GloftRF14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;
import app.display.AppState;
import com.solsatra.android.GloftRF14.S480x320.GameActivity;
import com.solsatra.android.wrapper.AppContextHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The start through StartGame: the demo reaches the 480x320 game activity, which shows the pitch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGameTest {

    @Test
    public void demoStartsTheGameActivityWhichShowsThePitchScaledToTheScreen() {
        StartGame start = Robolectric.buildActivity(StartGame.class, new Intent().putExtra("IS_DEMO", "demo")).setup().get();
        assertTrue(AppState.isDemo);
        IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(274, next.requestCode);
        assertEquals("demo", next.intent.getStringExtra("IS_DEMO"));

        // The device turns to the landscape that the game asks for.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, next.intent).setup();
        GameActivity game = controller.get();
        assertSame(game, AppState.currentActivity);
        assertSame(game, AppContextHolder.getActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertTrue(AppState.keepScreenOn);

        // The default 320x470 screen, turned: 480x320 at 0.979, 3 canvas rows down.
        View view = game.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertEquals(0xff000000, shot.getPixel(100, 1));
        assertEquals(0xff2e8b3a, shot.getPixel(100, 100));
        assertEquals(0xffffffff, shot.getPixel(235, 100)); // the halfway line, 240 * 0.979

        controller.pause();
        assertFalse(AppState.keepScreenOn);
    }

    @Test
    public void aToastReplacesThePreviousOne() {
        AppState host = Robolectric.buildActivity(AppState.class).setup().get();
        host.showToast("one");
        Toast first = AppState.currentToast;
        host.showToast("two");
        assertEquals("two", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(first).isCancelled());
    }
}
