/*
 * Builds the profile request sent over the network. The constructor stores the phone info and a
 * fresh RequestTask in static fields. sendRequest then cancels any running task, gathers the game
 * code and the operator, SIM, device and language values into a URL-encoded query, and hands it to
 * the task. The static getters expose that same task and phone info, so the constructor must run
 * before sendRequest or any getter, and a later construction replaces both for every caller.
 */
package com.solsatra.android.GloftRF14;

import java.net.URLEncoder;
import java.util.Locale;

public final class SmsRequestSender {
    public static long lastRequestTime;
    private String inputText;
    public static String serverNumber = null;

    private static RequestTask requestTask;
    private static TelephonyInfo telephonyInfo;
    
    public SmsRequestSender(TelephonyInfo phoneInfo){
        telephonyInfo = phoneInfo;
        // serverNumber is reset to null here and always ends up as "" below.
        serverNumber = null;

        if(inputText != null && inputText.length() != 0){
            inputText = inputText.trim();
        }

        requestTask = new RequestTask();

        if(serverNumber == null){
            serverNumber = "";
        }else{
        	serverNumber = serverNumber.trim();
        }
    }
    
    /**
     * Uses UTF-8 form encoding, so "a b&c" becomes "a+b%26c"; if encoding throws, the raw text is
     * returned.
     */
    private static String urlEncode(String input){
    	// A value the phone does not give (such as the line number) is sent empty.
    	if (input == null) return "";
    	String encoded_input = input;

        	try{
            	encoded_input = URLEncoder.encode(input, "UTF-8");
            }catch(Exception e){
            }
        return encoded_input;
    }
    
    public static void sendRequest(String profileUrl){

        // Cancels the previous request before a new one is built on the same shared task.
        requestTask.cancel();
        
        Locale locale = Locale.getDefault();

        String query = "";

        if (Start.igpMode) {
          query = "game=" + urlEncode(Start.getConfig("SMSGameCodeIGP"));
        }else{
          query = "game=" + urlEncode(Start.instance.getString(R.string.config_game_code));
        }
        
        // A non-empty "CountryCode" config value replaces the SIM operator; it is sent as the
        // sim_operator parameter.
        String countryCode= Start.getConfig("CountryCode");
	    if(countryCode == null || (countryCode != null && countryCode.length() <= 0) ) {
	    	countryCode = telephonyInfo.getSimOperator();
	    }
	    
        // Every value except the roaming flag is encoded; the flag is appended as a raw true or
        // false.
        query+= "&network_country_ISO=" + urlEncode(telephonyInfo.getNetworkCountryIso())
                        + "&network_operator=" + urlEncode(telephonyInfo.getNetworkOperator())
                        + "&network_operator_name=" + urlEncode(telephonyInfo.getNetworkOperatorName())
                        + "&sim_country_iso=" + urlEncode(telephonyInfo.getSimCountryIso())
                        + "&sim_operator=" + urlEncode(countryCode)
                        + "&sim_operator_name=" + urlEncode(telephonyInfo.getSimOperatorName())
                        + "&line_number=" + urlEncode(telephonyInfo.getLineNumber()) 
                        + "&is_network_roaming=" + telephonyInfo.isNetworkRoaming()
                        + "&android_build_device=" + urlEncode(telephonyInfo.getBuildDevice())
                        + "&android_build_model=" + urlEncode(telephonyInfo.getBuildModel())
                        + "&lang=" + urlEncode(locale.getLanguage().toLowerCase());

        
        // Stamped just before sending, so lastRequestTime marks when the latest request started,
        // not when it was answered.
        lastRequestTime = System.currentTimeMillis();
        SmsWrapperSettings.ignore(query);

        requestTask.send(profileUrl, query);
	}

    public static void onStatusChanged(int response){
    }
    
    public static DownloadState getCarrierInfo(){
        return telephonyInfo.getCarrierInfo();
    }

    public static TelephonyInfo getTelephonyInfo(){
        return telephonyInfo;
    }
    
    public static boolean isRequestActive(){
        return requestTask.active;
    }

    public static String getLastResponse(){
        return requestTask.response;
    }
    
    public static RequestTask getRequestTask(){
        return requestTask;
    }
}
