/*
 * On RESULT_OK it records in preferences that the SMS went out, along with the bill type from
 * config value 7, then shows the sent layout. Any other result code shows dialog 1 instead. Both
 * paths finish the sender.
 */
package com.solsatra.android.GloftRF14;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the SMS_SENT result of the purchase SMS and shows the sent or the failed screen.
 */
final class SmsSentReceiver extends BroadcastReceiver
{
  private final SMSSender sender;

  SmsSentReceiver(SMSSender sender) {
    this.sender = sender;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (getResultCode() == Activity.RESULT_OK)
    {
      SmsWrapperSettings.savePreference("PREFERENCES_SMS_WAS_SENT", true);
      SmsWrapperSettings.savePreference("PREFERENCES_BILL_TYPE", SmsLayoutModel.getConfigValue(7));
      // When SMS.smsStarted is set, the bill type is also stored under the key held in
      // lastBillType, and the _igp variant of the sent layout is chosen.
      if (SMS.smsStarted) {
        SmsWrapperSettings.savePreference(SmsWrapperSettings.lastBillType, SmsLayoutModel.getConfigValue(7));
      }
      if (Start.game != null) {
        Start.game.setLayout(SMS.smsStarted ? R.layout.layout_sms_sent_sucess_igp : R.layout.layout_sms_sent_sucess);
      }
    }
    else if (Start.instance != null)
    {
      Start.instance.showDialog(1);
    }
    sender.finish();
  }
}
