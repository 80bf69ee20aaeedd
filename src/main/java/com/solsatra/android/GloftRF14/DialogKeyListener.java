/*
 * Handles the back key inside a dialog by either passing the press to Start or closing the dialog,
 * and never consumes the event.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyListener implements android.content.DialogInterface.OnKeyListener {
	
	DialogKeyListener(Start launcherActivity) {

	}

	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {


        if (keyCode == KeyEvent.KEYCODE_BACK && !Start.keyHandled  && Start.windowFocused) {
            Start.handleBackKey(true);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (SmsLayoutModel.exitRequested){
                SmsLayoutModel.exitRequested = false;
            } else {
                SmsLayoutModel.exitDialogShown = false;
                dialog.cancel();
            }
        }
        return false;
    }
}
