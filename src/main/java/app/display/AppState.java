package app.display;

import android.app.Activity;
import android.widget.Toast;

/**
 * The game host activity: the holder of the current game activity and of the display state that
 * GameLauncher chooses.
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
}
