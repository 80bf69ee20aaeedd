/*
 * Clears SmsLayoutModel.exitDialogShown whenever the dialog is cancelled by any route, so the exit
 * dialog can reappear.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class DialogCancelListener implements android.content.DialogInterface.OnCancelListener {

	DialogCancelListener(Start launcherActivity) {

	}

	public final void onCancel(DialogInterface dialog) {
		SmsLayoutModel.exitDialogShown = false;
	}
}
