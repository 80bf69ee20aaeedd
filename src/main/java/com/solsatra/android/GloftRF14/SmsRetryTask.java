/*
 * Blocks a worker thread until the sender is finishing or SmsLayoutModel.lastSmsTimeout reads -1,
 * then posts to the UI thread to show dialog 2 and finish the sender.
 */
package com.solsatra.android.GloftRF14;

/**
 * Sends the purchase SMS of an SMSSender off the UI thread, then waits for its result; when the
 * sending countdown ends first, the no-answer dialog offers to send again.
 */
final class SmsRetryTask implements Runnable
{
  private final SMSSender sender;

  SmsRetryTask(SMSSender sender) {
    this.sender = sender;
  }

  @Override
  public final void run() {
    sender.sendSms();
    try {
      while (!sender.isFinishing() && SmsLayoutModel.lastSmsTimeout != -1) {
        Thread.sleep(200L);
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait without showing any dialog.
      return;
    }
    if (!sender.isFinishing() && Start.instance != null) {
      Start.instance.runOnUiThread(new Runnable() {
        public void run() {
          // Checked again on the UI thread because the sender may have finished after the worker's
          // check.
          if (!sender.isFinishing()) {
            Start.instance.showDialog(2);
            sender.finish();
          }
        }
      });
    }
  }
}
