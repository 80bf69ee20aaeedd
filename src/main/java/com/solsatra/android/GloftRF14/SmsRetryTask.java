package com.solsatra.android.GloftRF14;

/**
 * Sends the purchase SMS of an SMSSender off the UI thread.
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
  }
}
