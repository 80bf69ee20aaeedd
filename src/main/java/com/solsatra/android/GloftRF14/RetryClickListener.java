/*
 * Button listener that sends the SMS again through sendSms() on the Start activity it was built
 * with.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class RetryClickListener implements android.content.DialogInterface.OnClickListener {

	private Start start;
	
	RetryClickListener(Start launcherActivity) {
		start = launcherActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		start.sendSms();
	}
}
