/*
 * Global holders: assetRoot starts null and USER_AGENT starts empty.
 */
package com.solsatra.android.GloftRF14;

public final class RuntimeInfo
{
    public static String assetRoot;
    public static String USER_AGENT;
  
    static
    {
        USER_AGENT = "";
    }
}
