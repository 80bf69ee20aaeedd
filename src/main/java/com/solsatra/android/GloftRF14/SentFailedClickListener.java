/*
 * Button listener that switches the shared game view to the "SMS sent failed" layout.
 */
package com.solsatra.android.GloftRF14;

import android.content.DialogInterface;

final class SentFailedClickListener implements android.content.DialogInterface.OnClickListener {
    

	SentFailedClickListener(Start launcherActivity) {

	}

	public final void onClick(DialogInterface dialog, int which) {
		Start.game.setLayout(R.layout.layout_sms_sent_failed);		
	}
}
