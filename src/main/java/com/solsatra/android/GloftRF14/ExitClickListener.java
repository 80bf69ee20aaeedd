/*
 * Ends the whole process at once with System.exit(0) when the dialog button is pressed.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class ExitClickListener implements android.content.DialogInterface.OnClickListener {

	ExitClickListener(StartGame startGameActivity){

	}

	public final void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}
