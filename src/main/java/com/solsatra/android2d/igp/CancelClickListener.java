package com.solsatra.android2d.igp;

import android.content.DialogInterface;

/**
 * Listen to cancel click events.
 * 
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

	CancelClickListener(IGPScreenshot screenshot) {
		// Do nothing.
	}

	@Override
	public final void onClick(DialogInterface dialog, int arg) {
		// The button that was clicked is ignored; the dialog is always cancelled.
		dialog.cancel();
	}
}
