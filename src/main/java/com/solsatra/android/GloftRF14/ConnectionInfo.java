package com.solsatra.android.GloftRF14;

/**
 * One language's texts of a profile (slot 14, in the order of the profile's field). Every field is
 * null until assigned.
 */
public final class ConnectionInfo
{ 
    String langCode = null;
    String legalNotice = null;
    String buyText = null;
    String glcBuyText = null;
    String glcLegalText = null;
    String glcMoreLegalText = null;
    String moreLegalText = null;
    
    public ConnectionInfo() {}
}
