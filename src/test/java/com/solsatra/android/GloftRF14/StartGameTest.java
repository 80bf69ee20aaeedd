/*
 * Runs StartGame and the 480x320 GameActivity under Robolectric, building each activity from the
 * intent the one before it recorded on its shadow, so the hand-off goes Start, then StartGame,
 * then GameActivity. The full start is checked through AppState flags and the pixels of the drawn
 * window. The demo start is checked against the main looper's clock. AppState, GameState and
 * SmsLayoutModel are static, so what one activity sets is read directly by the assertions and by
 * the activities that follow.
 */
package com.solsatra.android.GloftRF14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import app.display.AppState;
import com.solsatra.android.GloftRF14.S480x320.GameActivity;
import com.solsatra.android.GloftRF14.S480x320.GameState;
import com.solsatra.android.wrapper.AppContextHolder;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

/** The start through StartGame: the game reaches the 480x320 game activity, which shows the pitch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGameTest {

    @Test
    public void fullGameStartsTheGameActivityWhichShowsThePitchScaledToTheScreen() {
        // With IS_FULL present, StartGame clears AppState.isDemo and starts the game with a plain
        // start, not for a result, passing the extra on unchanged.
        StartGame start = Robolectric.buildActivity(StartGame.class, new Intent().putExtra("IS_FULL", "full")).setup().get();
        assertFalse(AppState.isDemo);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals("full", next.getStringExtra("IS_FULL"));

        // The device turns to the landscape that the game asks for.
        RuntimeEnvironment.setQualifiers("+land");
        // The qualifier is set before building, so the activity is created with a landscape
        // configuration. setup takes it through create, start and resume.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, next).setup();
        GameActivity game = controller.get();
        assertSame(game, AppState.currentActivity);
        assertSame(game, AppContextHolder.getActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertTrue(AppState.keepScreenOn);

        // The default 320x470 screen, turned: 480x320 at 0.979, 3 canvas rows down.
        View view = game.getWindow().getDecorView();
        // The bitmap matches the decor view. Drawing into it gives real pixel values only because
        // the class runs in native graphics mode.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // Fitting 480 wide into 470 gives 470/480 = 0.979, so the canvas is about 313 rows tall
        // with a black band above it, and row 1 falls in that band.
        assertEquals(0xff000000, shot.getPixel(100, 1));
        assertEquals(0xff2e8b3a, shot.getPixel(100, 100));
        assertEquals(0xffffffff, shot.getPixel(234, 155)); // the ball on the centre spot, 240 * 0.979

        controller.pause();
        assertFalse(AppState.keepScreenOn);
    }

    /** The wrapper at its main menu (in a new process: no demo has ended), a demo started there. */
    private static Start playDemo() throws Exception {
        // demoEnded is set back by hand. Airplane mode and a listed device take the wrapper to its
        // main menu without a profile server.
        SmsLayoutModel.demoEnded = false;
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setModel("Nexus One");
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "airplane_mode_on", 1);
        Start start = Robolectric.buildActivity(Start.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The splash ends on a real timer, so the loop sleeps and drains the main looper, up to
        // 100 times 50 ms (5 s), until the demo button exists.
        for (int i = 0; i < 100 && start.findViewById(R.id.button_play_demo) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        start.findViewById(R.id.button_play_demo).performClick();
        return start;
    }

    @Test
    public void aStartWithoutIsFullIsTheDemoWhoseClockStandsStillInTheBackgroundThenEndsItAndExitEndsTheGame() throws Exception {
        Start start = playDemo();
        // The recorded StartGame intent is dropped. StartGame is built from an empty intent
        // instead, and with no IS_FULL extra it runs as the demo.
        shadowOf(start).clearNextStartedActivities();
        StartGame startGame = Robolectric.buildActivity(StartGame.class, new Intent()).setup().get();
        assertTrue(AppState.isDemo);
        IntentForResult toGame = shadowOf(startGame).getNextStartedActivityForResult();
        assertEquals(274, toGame.requestCode);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, toGame.intent).setup();
        shadowOf(game.get()).clearNextStartedActivities();

        // Of the 419 s the looper moves in the next steps, the demo survives the 60 + 59 = 119 s
        // while resumed, and the 300 s in the background do not end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        game.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        game.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        // The wrapper counts the time left by the wall clock, which hardly moves in a test: 120 s left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(Start.class.getName(), shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
        // the match ran until the demo ended, and stops there
        long matchTime = GameState.matchTime;
        // Match time has reached at least 119 000 ms. Another 5 s of idling leaves it unchanged,
        // so the match stops once the demo has ended.
        assertTrue(matchTime >= 119000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(matchTime, GameState.matchTime);

        // Exit on the wrapper finishes both the wrapper and the game activity still open behind
        // it.
        start.findViewById(R.id.button_exit).performClick();
        assertTrue(start.isFinishing());
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void backFromTheDemoEndsItsStartGameAndTheWrapperStartsTheNextDemo() throws Exception {
        Start start = playDemo();
        // This is the intent Start recorded from the demo click, kept so the result can be routed
        // back to the same request.
        Intent toStartGame = shadowOf(start).getNextStartedActivityForResult().intent;
        ActivityController<StartGame> startGame = Robolectric.buildActivity(StartGame.class, toStartGame).setup();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, shadowOf(startGame.get()).getNextStartedActivity());
        // StartGame is paused and stopped before the game is set up, so it waits in the background
        // behind the game.
        startGame.pause().stop();
        game.setup();

        game.get().onBackPressed();
        assertTrue(game.get().isFinishing());
        // Restarting StartGame after the game has finished makes it finish too. Its result code is
        // then handed to Start as onActivityResult would receive it.
        startGame.restart();
        assertTrue(startGame.get().isFinishing());
        shadowOf(start).receiveResult(toStartGame, shadowOf(startGame.get()).getResultCode(), null);
        start.findViewById(R.id.button_play_demo).performClick();
        assertEquals(StartGame.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
