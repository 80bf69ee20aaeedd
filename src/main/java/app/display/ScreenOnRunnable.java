package app.display;

final class ScreenOnRunnable implements Runnable {

	private AppState activity;

	ScreenOnRunnable(AppState activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The static flag skips repeated window updates; ScreenOffRunnable clears it again.
		if (!AppState.keepScreenOn) {
			// 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			activity.getWindow().setFlags(128, 128);
			AppState.keepScreenOn = true;
		}
	}
}
