package com.solsatra.android.GloftRF14;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Updates the caption of the sending screen (SMSSender) on every tick. lastSmsTimeout holds
 * milliseconds and drops by 1000 per tick.
 */
final class SmsCountdownTimer extends CountDownTimer
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.CountDownTimer#CountDownTimer(long, long)
	 */
	SmsCountdownTimer(SmsLayoutModel smsModel, long millisInFuture, long countDownInterval) {
		// The interval is fixed at 1000 ms and countDownInterval is ignored. The 1000 subtracted
		// in onTick depends on this.
		super(millisInFuture, 1000);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.CountDownTimer#onFinish()
	 */
	@Override
	public final void onFinish() {
		// -1 marks the countdown as finished.
		SmsLayoutModel.lastSmsTimeout = -1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.CountDownTimer#onTick(long)
	 */
	@Override
	public final void onTick(long millisUntilFinished) {
		SmsLayoutModel.lastSmsTimeout -= 1000;
		// Before SMSSender shows its screen, the failure is swallowed so a tick never throws.
		try {
			TextView countDownString = (TextView) SMSSender.activity.findViewById(R.id.text_view_country_selection_caption);
			countDownString.setText(Start.instance.getString(R.string.MAINTEXT_SENDING_SMS) + "\n" + SmsLayoutModel.lastSmsTimeout / 1000);
		} catch (Exception e) {
		}
	}
}
