/*
 * Closes the dialog when its button is pressed and clears SmsLayoutModel.exitDialogShown so the
 * exit dialog can be shown again.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class DialogCancelClickListener implements android.content.DialogInterface.OnClickListener {

	DialogCancelClickListener(Start launcherActivity){

	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		SmsLayoutModel.exitDialogShown = false;			
	}
}
