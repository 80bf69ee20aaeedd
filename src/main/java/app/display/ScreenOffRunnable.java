/*
 * Clears the keep-screen-on window flag when the shared static flag says it is set, then records
 * it as off.
 */
package app.display;

import android.view.WindowManager;

final class ScreenOffRunnable implements Runnable {

	private AppState activity;

	ScreenOffRunnable(AppState activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (AppState.keepScreenOn) {
			activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppState.keepScreenOn = false;
		}
	}
}
