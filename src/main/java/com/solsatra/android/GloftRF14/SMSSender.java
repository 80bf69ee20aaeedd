/*
 * Activity that shows a sending screen, reads the server number and text from its intent extras,
 * and sends them as one text message. onCreate hands the work to a background thread running
 * SmsRetryTask with this activity. sendSms registers a receiver for the SMS_SENT broadcast that
 * the sent PendingIntent fires, and onDestroy unregisters it.
 */
package com.solsatra.android.GloftRF14;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.view.KeyEvent;

/**
 * Activity class that executes the SMS delivery.
 */
public class SMSSender extends Activity {
	
	private String serverNumber;
	private String smsText;
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	static Activity activity;
	private SmsSentReceiver sms_sent_receiver;
	
	/**
	 * Does the actual dispatching of the SMS message.
	 */
	public final void sendSms() {
		SmsWrapperSettings.debugLog();
		
	    String sent_sms = "SMS_SENT";
	    // Broadcasts SMS_SENT once the send result is reported; the receiver registered next
	    // handles it.
	    PendingIntent sent_pi = PendingIntent.getBroadcast(SMSSender.this, 0, new Intent(sent_sms), 0);
	    
	    sms_sent_receiver = new SmsSentReceiver(SMSSender.this);
	    
	    // Registered before sending so that the result broadcast cannot arrive before anything
	    // listens for it.
	    registerReceiver(sms_sent_receiver, new IntentFilter(sent_sms));
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(serverNumber, null, smsText, sent_pi, null);
		SmsWrapperSettings.debugLog();
	}
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		activity = this;
		
		Drawable backgroundDrawable = getResources().getDrawable(R.drawable.background_sms);
		getWindow().setBackgroundDrawable(backgroundDrawable);
		setContentView(R.layout.layout_sms_sending);
		
		serverNumber = activity.getIntent().getStringExtra("SMS_SERVER_NUMBER");
		smsText = activity.getIntent().getStringExtra("SMS_TEXT");
		
		String serverNumberMessage = "***** m_strSMSServerNumber: " + serverNumber;
		SmsWrapperSettings.debugLog();
		String smsTextMessage = "***** m_strSMSContent: " + smsText;
		SmsWrapperSettings.debugLog();
		
		(new Thread(new SmsRetryTask(SMSSender.this))).start();
	}
	
	public void onDestroy()
	{
		SmsWrapperSettings.debugLog();
		unregisterReceiver(sms_sent_receiver);
		super.onDestroy();
	}

	public boolean onKeyDown (int keyCode, KeyEvent keyevent)
	{
		String keyMessage = "***** onKeyDown(), keyCode: " + keyCode + ", event: " + keyevent;
		SmsWrapperSettings.debugLog();
		if(getWindow() == null)
			return false;
		// Home and Back return false so the system handles them; every other key is consumed.
		if(keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		else
			return true;
}
	
}
