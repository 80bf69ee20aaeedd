/*
 * Reacts to a click only on the view with id wigp_tv_condition, passing the screenshot screen's
 * fully qualified class name to SMS.handleSmsFlow; clicks on other views are ignored.
 */
package com.solsatra.android2d.igp;

import android.view.View;

import com.solsatra.android.GloftRF14.R;
import com.solsatra.android.GloftRF14.SMS;

/**
 * Listen to TC click events.
 * 
 */
final class ConditionClickListener implements View.OnClickListener {

	ConditionClickListener(IGPScreenshot screenshot) {
		// Do nothing.
	}

	@Override
	public final void onClick(View view) {
		if (view.getId() == R.id.wigp_tv_condition) {
			SMS.handleSmsFlow("com.solsatra.android2d.igp.IGPScreenshot");
		}
	}
}
