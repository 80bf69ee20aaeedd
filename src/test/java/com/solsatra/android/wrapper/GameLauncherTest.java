/*
 * Runs StartGame under Robolectric on screens of several sizes and checks which game activity it
 * starts and the scale, viewport and canvas that GameLauncher leaves in static fields of Screen
 * and AppState. Every screen here ends at the 480x320 activity; only the fitting differs.
 */
package com.solsatra.android.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import app.display.AppState;
import com.solsatra.android.GloftRF14.StartGame;
import lib.runtime.graphics.Screen;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** GameLauncher's choice of the 480x320 game activity, and its scale and viewport, per screen. */
@RunWith(RobolectricTestRunner.class)
public class GameLauncherTest {

    @Before
    public void reset() {
        // These statics outlive a test, so a virtual screen or viewport set by one test would leak
        // into the next.
        AppState.virtualScaled = false;
        Screen.setViewport(0, 0, 0, 0);
    }

    private Intent launch() {
        // setup takes StartGame through create, start and resume; the activity it starts is then
        // read from its shadow.
        StartGame start = Robolectric.buildActivity(StartGame.class, new Intent().putExtra("IS_FULL", "full")).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals("com.solsatra.android.GloftRF14.S480x320.GameActivity", next.getComponent().getClassName());
        assertEquals("480x320/", AppContextHolder.appDataPath);
        return next;
    }

    private static void assertScreen(float sx, float sy, int vx, int vy, int cw, int ch) {
        assertEquals(sx, Screen.scaleX, 0.001f);
        assertEquals(sy, Screen.scaleY, 0.001f);
        assertEquals(vx, Screen.viewportX);
        assertEquals(vy, Screen.viewportY);
        assertEquals(cw, AppState.canvasWidth);
        assertEquals(ch, AppState.canvasHeight);
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void exactScreenIsChosenInStageOneWithoutScale() {
        launch();
        assertScreen(1f, 1f, 0, 0, 480, 320);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void portraitScreenIsSwappedAndShrunkAtTheSecondLevel() {
        Intent next = launch();
        assertEquals(470, GameLauncher.screenWidth);
        // The 320x470 portrait screen is taken as 470x320; fitting 480 into 470 gives scale
        // 470/480 and a game about 313 high, leaving about 3 pixels above.
        assertScreen(470f / 480, 470f / 480, 0, 3, 480, 320);
        assertEquals(0, next.getIntExtra("SCREEN_ORIENTATION", -1));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void widerScreenIsFittedAtTheThirdLevelWithSideMargins() {
        launch();
        // Scale 480/320 = 1.5 fits the height, and 480 * 1.5 = 720 of the 800 width leaves side
        // margins; 26 matches (800 - 720) / 2 / 1.5, truncated.
        assertScreen(1.5f, 1.5f, 26, 0, 480, 320);
        assertTrue(!AppState.virtualScaled);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void largeScreenGetsTheVirtualScreen() {
        launch();
        assertTrue(AppState.virtualScaled);
        // The canvas becomes 854x480, scaled by 1280/854 across and 720/480 = 1.5 down, while
        // Screen.canvasWidth stays at the game's 480.
        assertScreen(1280f / 854, 1.5f, 0, 0, 854, 480);
        assertEquals(480, Screen.canvasWidth);
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-port-mdpi")
    public void largePortraitScreenMovesTheNavigationBarToTheWidth() {
        launch();
        // The expected navigation bar of 48 pixels moves from the height to the width.
        int bar = 1328 - 1280;
        assertEquals(1280 + bar, GameLauncher.screenWidth);
        assertEquals(720 - bar, GameLauncher.screenHeight);
    }

    @Test
    public void withoutAnActivityTheScreenIsReadAndNothingStarts() {
        Context app = RuntimeEnvironment.getApplication();
        AppContextHolder.appDataPath = "";
        // With a null activity the launcher only measures the display: Robolectric's default
        // screen yields width 470, and the empty data path shows no game was chosen.
        new GameLauncher(null, 0.01f, new String[] { "0", "25", "50" }, new String[0], new String[0], app.getPackageName());
        GameLauncher.launchGame(app.getPackageManager(), ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        assertEquals(470, GameLauncher.screenWidth);
        assertEquals("", AppContextHolder.appDataPath);
    }
}
