/*
 * Runs the IGP loading sequence on a background thread while a progress screen is shown, then
 * opens the IGP activity. run walks loadStep from 0 to 7: step 0 releases images and launches IGP
 * with the screen size, the later steps each load one resource group, and after every step a
 * LoadingProgressRunnable is posted to the UI thread. onCreate resets the shared loadStep to 0,
 * which a loop already running also reads. At most one loading thread is started at a time; when
 * done it clears loadingThread and finishes the instance shown last.
 */
package com.solsatra.android2d.igp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.solsatra.android.GloftRF14.R;

public class IGPLoading extends Activity implements Runnable {
    /**
     * Static step counter shared with the running thread: 0 to 7 are work steps and 8 ends the
     * loop.
     */
    static int loadStep = 0;
    private static Thread loadingThread = null;
    /** The instance shown now: a recreated screen takes over the running thread's progress and end. */
    private static volatile IGPLoading current = null;
    private int screenHeight = 0;
    private int screenWidth = 0;
    ProgressBar progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wdigp_newloading);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;
        this.progressBar = (ProgressBar) this.findViewById(R.id.wigp_process_mainloading);
        findViewById(R.id.wigp_tv_loading);
        // Each extra is copied into IGP only when the intent has extras; a missing key gives the
        // Bundle default, 0 or false. Without extras, IGP keeps its earlier values.
        if (this.getIntent().getExtras() != null) {
            IGP.languageIndex = this.getIntent().getExtras().getInt("language");
        }
        if (this.getIntent().getExtras() != null) {
            IGP.isPortrait = this.getIntent().getExtras().getBoolean("isPortrait");
        }
        if (this.getIntent().getExtras() != null) {
            IGP.welcomeMode = this.getIntent().getExtras().getBoolean("hasWelcomePage");
        }
        // Set orientation
        this.setRequestedOrientation(IGP.isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        loadStep = 0;
        current = this;
        // A thread is started only when none is running; a recreated screen reuses the running
        // one.
        if (loadingThread == null) {
            loadingThread = new Thread(this);
            loadingThread.start();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user on this screen until loading ends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // No action on back key during loading
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void run() {
        while (loadStep != 8) {
            switch (loadStep) {
                case 0:
                    IGP.releaseImages();
                    // Step 0 uses the size measured by whichever instance is current at that
                    // moment.
                    IGP.launch(current, current.screenWidth, current.screenHeight);
                    break;
                // Steps 1 to 7 call loadResources with the step minus 2, so step 1 passes -1 and
                // step 7 passes 5.
                case 1:
                    IGP.loadResources(-1);
                    break;
                case 2:
                    IGP.loadResources(0);
                    break;
                case 3:
                    IGP.loadResources(1);
                    break;
                case 4:
                    IGP.loadResources(2);
                    break;
                case 5:
                    IGP.loadResources(3);
                    break;
                case 6:
                    IGP.loadResources(4);
                    break;
                case 7:
                    IGP.loadResources(5);
                    break;
            }
            // Posted after every step, including the last, to the instance current now rather than
            // the one that started the thread.
            current.runOnUiThread(new LoadingProgressRunnable(current));
            loadStep++;
        }
        if (loadStep == 8) {
            // current is read once so the intent, the start and the finish all use the same
            // activity.
            final IGPLoading activity = current;
            Intent intent = new Intent(activity, IGP.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            // Cleared before finishing so a later IGPLoading starts a fresh thread.
            loadingThread = null;
            activity.finish();
        }
    }
}
