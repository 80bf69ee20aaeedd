/*
 * Hostname verifier that defers each check to HttpsURLConnection's current default verifier; the
 * constructor ignores its task argument.
 */
package com.solsatra.android.GloftRF14;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PlatformHostnameVerifier implements HostnameVerifier
{
    PlatformHostnameVerifier(RequestTask task)
    {
    }
    
    @Override
    public final boolean verify(String hostname, SSLSession session)
    {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
