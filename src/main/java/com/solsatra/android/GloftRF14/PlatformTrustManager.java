/*
 * Trust manager that defers client and server certificate checks to the platform's default X.509
 * trust manager, looked up anew on every check. Lookup problems surface as CertificateException,
 * the same way a rejected chain does, so callers handle one exception type.
 */
package com.solsatra.android.GloftRF14;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager
{
    PlatformTrustManager(RequestTask task) { }
    
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        defaultTrustManager().checkClientTrusted(chain, authType);
    }
    
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }
    
    @Override
    public final X509Certificate[] getAcceptedIssuers() { return null; }

    // Looks up the system's default X.509 trust manager
    private static X509TrustManager defaultTrustManager() throws CertificateException
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust anchors.
            factory.init((KeyStore) null);
            // The first X509TrustManager found is used; with none, the method falls through to the
            // final throw.
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
        }
        catch (GeneralSecurityException e)
        {
            // Wrapping keeps the checked signature and attaches the cause.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }
}
