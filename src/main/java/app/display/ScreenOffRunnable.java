package app.display;

final class ScreenOffRunnable implements Runnable {

	private AppState activity;

	ScreenOffRunnable(AppState activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only touches the window when ScreenOnRunnable has already set keepScreenOn.
		if (AppState.keepScreenOn) {
			// Clears WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON (128)
			activity.getWindow().setFlags(0, 128);
			AppState.keepScreenOn = false;
		}
	}
}
