/*
 * Sets the keep-screen-on window flag when the shared static flag says it is off, then records it
 * as on.
 */
package app.display;

import android.view.WindowManager;

final class ScreenOnRunnable implements Runnable {

	private AppState activity;

	ScreenOnRunnable(AppState activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (!AppState.keepScreenOn) {
			// The mask equals the flag, so only that bit changes.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppState.keepScreenOn = true;
		}
	}
}
