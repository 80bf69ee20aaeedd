package com.solsatra.android.GloftRF14;

/**
 * Every field is null until assigned; the port is kept as a string.
 */
public final class ConnectionInfo
{ 
    String serverHost = null;
    String serverPort = null;
    String userName = null;
    String password = null;
    String token = null;
    String locale = null;
    String region = null;
    
    public ConnectionInfo() {}
}
