/*
 * Runs owner.endDemo() when executed; setOwner must be called before run.
 */
package com.solsatra.android.GloftRF14;

public final class MainRunnable implements Runnable {

	private SmsLayoutModel owner;

	public final void setOwner(SmsLayoutModel instance) {
		owner = instance;
	}

	@Override
	public final void run() {
		owner.endDemo();
	}

}
