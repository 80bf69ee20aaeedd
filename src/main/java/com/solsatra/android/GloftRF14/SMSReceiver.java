/*
 * Broadcast receiver that parses each PDU of an incoming SMS broadcast. When a message's sender
 * passes validateServerNumber and its body passes validateUnlockCode, it saves the
 * PREFERENCES_GAME_UNLOCKED flag and, if Start has an instance, switches the game to the silent
 * unlocked layout.
 */
package com.solsatra.android.GloftRF14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * BroadcastReceiver class that receives and handles the incoming SMS messages.
 */
public class SMSReceiver extends BroadcastReceiver { 
	
	/**
	 * Both flags are overwritten for each message, so after onReceive they hold the results for
	 * the last message checked.
	 */
	private boolean senderMatches = false;
	private boolean bodyMatches = false;
	
	@Override
	public void onReceive(Context context, Intent intent) { 
		// Expects the pdus extra to be an array of byte arrays, one per message part.
		Object[] smsextras = (Object[]) intent.getExtras().get("pdus"); 
		SmsWrapperSettings.setContext(context.getApplicationContext());

		SmsMessage[] messages = new SmsMessage[smsextras.length];
		for(int i = 0; i < messages.length; i++)
		{
		    messages[i] = SmsMessage.createFromPdu((byte[])smsextras[i]);
		    senderMatches = SmsWrapperSettings.validateServerNumber(messages[i].getOriginatingAddress());
			if(senderMatches)
			{
				bodyMatches = SmsWrapperSettings.validateUnlockCode(messages[i].getMessageBody().toString());
				if(bodyMatches)
				{
					SmsWrapperSettings.debugLog();
					SmsWrapperSettings.savePreference("PREFERENCES_GAME_UNLOCKED", true);
					if (Start.instance != null) {
						Start.game.setLayout(R.layout.layout_unlocked_silent);
					}
				}
			}
		}
	}
		
}
