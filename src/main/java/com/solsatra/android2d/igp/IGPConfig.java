/*
 * Holds the IGP settings as static fields, set once when the class loads. baseUrl comes from a
 * system property with a built-in default; the codes, keys and three game ids are fixed strings.
 * The flags start with forceOffline false, showBanner true and testMode false.
 */
package com.solsatra.android2d.igp;

final class IGPConfig
{
    public static String baseUrl;
    public static boolean forceOffline = false;
    public static String[] gameIds;
    public static String offerCode;
    public static String offerKey;
    public static String serviceCode;
    public static String serviceKey;
    public static boolean showBanner = true;
    public static boolean testMode;
    
    static {
        IGPConfig.testMode = false;
        // The setting igp.freemium.url points the freemium link server elsewhere (e.g. at this machine).
        IGPConfig.baseUrl = System.getProperty("igp.freemium.url", "http://iap.publisher.example/freemium/game/");
        IGPConfig.serviceCode = "8829";
        IGPConfig.serviceKey = "1234";
        IGPConfig.offerCode = "UC70";
        IGPConfig.offerKey = "1234";
        IGPConfig.gameIds = new String[] { "1504", "1660", "1556" };
    }
}
