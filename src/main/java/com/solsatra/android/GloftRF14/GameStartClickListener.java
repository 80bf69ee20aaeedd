/*
 * Button listener that calls exitApp() on the Start activity given to its constructor.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class GameStartClickListener implements android.content.DialogInterface.OnClickListener {

	private Start start;
	
	GameStartClickListener(Start launcherActivity) {
		start = launcherActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		start.exitApp();
	}
}
