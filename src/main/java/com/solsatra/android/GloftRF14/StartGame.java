/*
 * Each create, and each new intent, reruns launch. launch resets the shared context and data path,
 * sets the demo flag from the kept intent, and lets GameLauncher choose and start an activity. A
 * data path that is still empty afterwards means nothing started. Coming back to this screen after
 * the game has finished ends it as well.
 */
package com.solsatra.android.GloftRF14;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import app.display.AppState;
import com.solsatra.android.wrapper.AppContextHolder;
import com.solsatra.android.wrapper.GameLauncher;

/**
 * The activity that config_game_activity names. It picks the bundled game activity that suits the
 * screen with GameLauncher and starts it with this intent's IS_DEMO or IS_FULL extra: the full game
 * only with IS_FULL, which Start gives once the game is unlocked, else the demo. If none suits, a
 * dialog says so and its exit button or back ends the app.
 */
public final class StartGame extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        launch();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // An intent that comes back to the running game keeps its mode; Start's IS_FULL turns it
        // into the full game.
        if (intent.hasExtra("IS_FULL")) setIntent(intent);
        launch();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Back from the game: this screen ends with it, and Start, which started the demo here
        // for result 274, gets that result.
        if (AppState.currentActivity != null && AppState.currentActivity.isFinishing()) finish();
    }

    private void launch()
    {
        // The holder must point here before GameLauncher runs; the started game activity
        // overwrites it later.
        AppContextHolder.context = this;
        AppContextHolder.activity = this;
        // GameLauncher sets the data path only when it starts a game activity.
        AppContextHolder.appDataPath = "";
        AppState.isDemo = !getIntent().hasExtra("IS_FULL");

        // The constructed object is not kept, so only the constructor's effect on GameLauncher
        // matters; launchGame is static and reads that state.
        new GameLauncher(this, 0.01f, new String[] { "0", "25", "50" }, new String[0], new String[0], getPackageName());
        GameLauncher.launchGame(getPackageManager(), getWindowManager().getDefaultDisplay());

        // This check depends on the reset above: without it, a path left by an earlier launch
        // would hide a failed one.
        if (AppContextHolder.appDataPath.length() == 0)
        {
            new AlertDialog.Builder(this).setMessage(R.string.launcher_screen_not_supported)
            .setCancelable(false)
            .setOnKeyListener(new ExitOnBackKeyListener(this))
            .setNeutralButton(R.string.launcher_exit, new ExitClickListener(this)).create().show();
        }
    }
}
