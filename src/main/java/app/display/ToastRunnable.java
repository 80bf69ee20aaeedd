/*
 * Shows a short toast with the given message, first cancelling the toast held in the shared static
 * field so the new one replaces it.
 */
package app.display;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

	private AppState activity;
	private String message;

	ToastRunnable(AppState activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		if (AppState.currentToast != null) {
			AppState.currentToast.cancel();
		}

		AppState.currentToast = Toast.makeText(
				this.activity.getApplicationContext(), this.message, Toast.LENGTH_SHORT);
		AppState.currentToast.show();
	}
}
