package com.solsatra.android.GloftRF14;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and hands screen updates to the UI thread. Start.instance must be set
 * before it fires.
 */
public final class ScreenTimerTask extends TimerTask
{
	// the screen this task was scheduled for
	int screenId;

	// this is the reference object from which we come
	SmsLayoutModel owner;

	public ScreenTimerTask(SmsLayoutModel reference, int screenNo) {
		screenId = screenNo;
		owner = reference;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public final void run() {
		SmsWrapperSettings.debugLog();
		Start.instance.runOnUiThread(new ScreenUpdateTask(this));
		SmsWrapperSettings.debugLog();
	}
}
