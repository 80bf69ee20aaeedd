/*
 * Hosts the game screen: onCreate records this activity in static fields that other code reads and
 * decides demo or full mode from the starting intent's extras. It hands itself to AppContextHolder
 * as both activity and context, and applies the orientation carried on the intent, landscape when
 * there is none. onResume and onPause post runnables that turn keeping the screen on and off, so
 * the screen stays awake only between those two calls.
 */
package app.display;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.solsatra.android.wrapper.AppContextHolder;

/**
 * The game host activity: the holder of the current game activity and of the display state that
 * GameLauncher chooses. It keeps the screen on while the game is in front.
 */
public class AppState extends Activity {
    /** The running game activity (started with IS_DEMO or IS_FULL). */
    public static Activity currentActivity;
    public static boolean sessionRunning;
    public static boolean sessionVisible;
    public static boolean keepScreenOn;
    public static Toast currentToast;
    public static boolean loginActive;
    public static boolean isDemo;
    public static boolean virtualScaled;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static double screenInches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        // only Start's IS_FULL (the game unlocked) starts the full game
        isDemo = !getIntent().hasExtra("IS_FULL");
        AppContextHolder.activity = this;
        AppContextHolder.context = this;
        // GameLauncher puts the orientation of the chosen data on the intent.
        setRequestedOrientation(getIntent().getIntExtra("SCREEN_ORIENTATION",
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    }

    /**
     * setIntent only changes what getIntent returns later; isDemo is computed in onCreate alone,
     * so a new intent does not change it here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The full game after the demo brings this activity back with its extras; any other
        // intent keeps the mode that the game has.
        if (intent.hasExtra("IS_FULL")) setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle callbacks run on the UI thread, where runOnUiThread runs the runnable at once
        // rather than queueing it, so the screen state changes inside the callback itself.
        runOnUiThread(new ScreenOnRunnable(this));
    }

    @Override
    protected void onPause() {
        runOnUiThread(new ScreenOffRunnable(this));
        super.onPause();
    }
}
