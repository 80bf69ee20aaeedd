/*
 * Static state and entry points for an SMS purchase-and-unlock flow shared across activities. The
 * page-facing calls startSmsPage, checkPageUnlock and getSmsContent record the page code and point
 * SmsWrapperSettings.statusText at that page's unlock preference key. isPageUnlocked and
 * handleSmsFlow then read that key, so their results depend on the page set last. The launch
 * methods build explicit intents from the package and activity names read by loadConfigStrings, so
 * it must run first. Most checks return early when a boolean resource flag is set and
 * Start.smsEnabled is false.
 */
package com.solsatra.android.GloftRF14;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;

import app.display.AppState;

import com.solsatra.android.wrapper.AppContextHolder;

/**
 * SMS support class that starts the SMS purchase and unlock flow.
 */
public class SMS {
	
	public static Activity smsActivity;
	public static Activity smsCallbackActivity;
	
	/**
	 * These stay empty until loadConfigStrings fills them from string resources.
	 */
	private static String gamePackage = "";
	private static String wrapperActivity = "";
	private static String gameActivityName = "";
	
	public static String smsServerNumber = "";
	public static String smsContent = "";
	
	public static String errorResult = "";
	
	public static boolean unlockPending = false;
	public static boolean smsStarted = false;
	
	/* SMS States */
	public static final int SMS_STATE_NONE            = 0;
	public static final int SMS_STATE_ONE_CLICK       = 3;
	public static final int SMS_STATE_PURCHASE        = 4;
	/**
	 * handleSmsFlow sets this to ONE_CLICK and startSmsPage sets it to PURCHASE; nothing in this
	 * class resets it to NONE.
	 */
	public static int smsState = SMS_STATE_NONE;
	
	public static String gameCode = "";
	public static String pageCode = "";
	public static String gameUrl = "";
	
	public static String smsExtra = "";
	
	public static int franceProfileCount = 0;
	
	static boolean smsFlag = false;
	
	/**
	 * Sets the current activity.
	 * @param activity the activity to store
	 */
	public static void setCurrentActivity(Activity activity) {
		smsActivity = activity;
	}
	
	public static void startSmsPage(String pageCode, String gamecode, String gameurl, String extra, String serverNumber) {
		
		smsExtra = extra;
		smsServerNumber = serverNumber;
		
		SmsWrapperSettings.debugLog();
		String pageCodeMessage = "********* pageCode : " + pageCode;
		SmsWrapperSettings.debugLog();
		String gameCodeMessage = "********* gameCode : " + gamecode;
		SmsWrapperSettings.debugLog();
		String gameUrlMessage = "********* gameURL : " + gameurl;
		SmsWrapperSettings.debugLog();
		
		SMS.pageCode = pageCode;
		gameCode = gamecode;
		gameUrl = gameurl;
		
		// A null or empty page code stores the arguments but launches nothing.
		if (pageCode == null || (pageCode != null && pageCode.equalsIgnoreCase(""))) {}
		else {
			
			SmsWrapperSettings.statusText = SmsWrapperSettings.buyGamePrefKey + pageCode;
			SmsWrapperSettings.lastBillType = SmsWrapperSettings.billTypeGamePrefKey + pageCode;
			
			// Page codes are 1-based, so "1" selects supportedIds[0]. A non-numeric code throws
			// NumberFormatException, and a value outside 1..length throws
			// ArrayIndexOutOfBoundsException, after statusText and lastBillType have already been
			// changed.
			int gameId = Integer.parseInt(pageCode) - 1;
			RuntimeInfo.assetRoot = AppConfig.supportedIds[gameId];
			
			smsStarted = true;
			smsState = SMS_STATE_PURCHASE;
			
			ComponentName componentName = new ComponentName(gamePackage, wrapperActivity);    	
	    	final Intent purchaseIntent = new Intent();
	    	// SINGLE_TOP with REORDER_TO_FRONT brings an existing instance of the wrapper activity
	    	// forward instead of stacking a new one.
	    	purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);     	
	    	purchaseIntent.setComponent(componentName);
	    	AppState.currentActivity.startActivity(purchaseIntent);
	    	
	    	// The purchase flow starts only when the current activity's intent lacks IS_FULL, the
	    	// full game was not launched, the use_igp_PHD resource is false and Start has an
	    	// instance.
	    	if (!AppState.currentActivity.getIntent().hasExtra("IS_FULL") && !SmsLayoutModel.fullGameLaunched && !AppContextHolder.getContext().getResources().getBoolean(R.integer.use_igp_PHD) && Start.instance != null){
	    		SmsLayoutModel.onPurchaseFlow();
	    	}
	    	
		}
		
	}
	
	/**
	 * Starts the one-click flow when the current page is not yet unlocked and smsContent is
	 * non-empty. Returns false only on the resource-flag early exit; otherwise it returns true,
	 * whether or not anything was launched.
	 */
	public static boolean handleSmsFlow(String serverNumber) {
		
		boolean result = true;
		smsServerNumber = serverNumber;
		SmsWrapperSettings.debugLog();
		
		if ((AppContextHolder.getContext().getResources().getBoolean(R.integer.is_use_remove_one_click_flow_for_digp)) && !Start.smsEnabled)
			return false;
		
		// Reads the key last stored in statusText, so a page-setting call must come first.
		if (!SmsWrapperSettings.getBooleanPreference(SmsWrapperSettings.statusText) && smsContent != null && (!smsContent.equalsIgnoreCase("")))
		{
			
			smsStarted = true;
			smsState = SMS_STATE_ONE_CLICK;
			
			ComponentName componentName = new ComponentName(gamePackage, wrapperActivity);    	
	    	final Intent sendSMSMessageIntent = new Intent();
	    	sendSMSMessageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);     	
	    	sendSMSMessageIntent.setComponent(componentName);    	
	    	AppState.currentActivity.startActivity(sendSMSMessageIntent);
	    	
	    	if (!AppState.currentActivity.getIntent().hasExtra("IS_FULL") && !SmsLayoutModel.fullGameLaunched && !AppContextHolder.getContext().getResources().getBoolean(R.integer.use_igp_PHD) && Start.instance != null){
	    		SmsLayoutModel.onPurchaseFlow();
	    	}
	    	
		}
			
		return result;
	}
	
	/**
	 * Stores the given activity as the callback activity.
	 * @param activity the activity to store
	 */
	public static void setPendingActivity(Activity activity) {
		smsCallbackActivity = activity;
	}

	public static void launchGameActivity(Activity fromActivity) {
	
		ComponentName componentName = new ComponentName(gamePackage, gameActivityName);    	
    	final Intent gameIntent = new Intent();
    	gameIntent.setComponent(componentName);
    	gameIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	fromActivity.startActivity(gameIntent);
	}
	
	/**
	 * Returns an empty string on the early exit, for a null or empty code, or when the page is
	 * unlocked; otherwise it returns errorResult.
	 */
	public static String checkPageUnlock(String pageCode, String gameCode) {
		
		SmsWrapperSettings.debugLog();
		String pageCodeMessage = "********* pageCode : " + pageCode;
		SmsWrapperSettings.debugLog();
		String gameCodeMessage = "********* gameCode : " + gameCode;
		SmsWrapperSettings.debugLog();
		
		if ((AppContextHolder.getContext().getResources().getBoolean(R.integer.is_use_remove_one_click_flow_for_digp)) && !Start.smsEnabled)
			return "";
		
		SMS.pageCode = pageCode;
		
		if (pageCode == null || (pageCode != null && pageCode.equalsIgnoreCase(""))) return "";
		
		SmsWrapperSettings.statusText = SmsWrapperSettings.buyGamePrefKey + pageCode;
		
		if (SmsWrapperSettings.getBooleanPreference(SmsWrapperSettings.statusText)) return "";
		else return errorResult;
	}
	
	public static String getSmsContent(String pageCode, String gameCode) {
		
		SmsWrapperSettings.debugLog();
		String pageCodeMessage = "********* pageCode : " + pageCode;
		SmsWrapperSettings.debugLog();
		String gameCodeMessage = "********* gameCode : " + gameCode;
		SmsWrapperSettings.debugLog();
		
		String smsCode = "";
		
		if ((AppContextHolder.getContext().getResources().getBoolean(R.integer.is_use_remove_one_click_flow_for_digp)) && !Start.smsEnabled)
			return "";
		
		SMS.pageCode = pageCode;
		
		if (pageCode == null || (pageCode != null && pageCode.equalsIgnoreCase(""))) return smsCode;
		
		SmsWrapperSettings.statusText = SmsWrapperSettings.buyGamePrefKey + pageCode;
		
		// An unlocked page still yields smsContent while Start.smsEnabled is true; only an
		// unlocked page with SMS disabled returns empty.
		if (SmsWrapperSettings.getBooleanPreference(SmsWrapperSettings.statusText)) {
			
			if (!Start.smsEnabled) return "";
		}
		
		smsCode = SMS.smsContent;
		
		return smsCode;
	}
	
	public static boolean isSmsReady() {
		return Start.smsEnabled;
	}
	
	public static boolean loadConfigStrings() {
		SmsWrapperSettings.debugLog();
		Resources resources = AppContextHolder.getContext().getResources();
		
		gamePackage = resources.getString(R.string.config_game_package);
    	wrapperActivity = resources.getString(R.string.config_wrapper_activity);
    	gameActivityName = resources.getString(R.string.config_game_activity);
		
		return true;
	}
	
	public static String getCarrierCode() {
		
		String carrierCode = null;
		
		// The condition reduces to three checks: MCC and countryIso are both non-null with at
		// least two characters, and a profile is selected. For example, an MCC of "2" gives null.
		if (SmsLayoutModel.MCC != null && (SmsLayoutModel.MCC == null || SmsLayoutModel.MCC != null && SmsLayoutModel.MCC.length() > 1)
				&& (SmsLayoutModel.countryIso != null && (SmsLayoutModel.countryIso == null || SmsLayoutModel.countryIso != null && SmsLayoutModel.countryIso.length() > 1))
				&& (SmsLayoutModel.smsData.getSelectedProfile() != null)) {
			
			carrierCode = SmsLayoutModel.getConfigValue(2);
		}
		
		return carrierCode;
	}
	
	public static void resetSmsState() {
		SmsWrapperSettings.debugLog();
		// Clears only smsStarted; smsState and unlockPending keep their values.
		smsStarted = false;
	}
	
	public static boolean isPageUnlocked() {
		return SmsWrapperSettings.getBooleanPreference(SmsWrapperSettings.statusText);
	}
	
	public static String getSmsUrl() {
		
		// Reads the string preference under lastBillType, which startSmsPage sets for a non-empty
		// page code.
		return SmsWrapperSettings.getStringPreference(SmsWrapperSettings.lastBillType);
	}
	
}
