/*
 * An X509 trust manager that passes every client and server certificate check on to the platform's
 * default trust manager, which is looked up once and cached in a static field. installTrustAll
 * builds a TLS context with one instance of this class and makes its socket factory the default
 * for HttpsURLConnection. getAcceptedIssuers returns an empty array.
 */
package com.torderio.android.core.api;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

    /**
     * The array is created on the first install and reused by later calls.
     */
    private static TrustManager[] trustManagers;

    private static final X509Certificate[] NO_ACCEPTED_ISSUERS = new X509Certificate[0];

    private static X509TrustManager platformTrustManager;

    public TrustAllManager() {
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getPlatformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        getPlatformTrustManager().checkServerTrusted(chain, authType);
    }

    // Certificate checks are done against the platform's default trust store.
    private static synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
        // The lookup runs inside a synchronized method, so concurrent first checks all see one
        // cached manager.
        if (platformTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default CA certificates.
                factory.init((KeyStore) null);
                // The first X509TrustManager the factory returns is the one used.
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        platformTrustManager = (X509TrustManager) manager;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Lookup failures become CertificateException, so the handshake fails with the
                // lookup error attached as the cause.
                throw new CertificateException(e);
            }
            // When no manager is found, nothing is cached, so the next check tries the lookup
            // again.
            if (platformTrustManager == null) {
                throw new CertificateException("No default X509TrustManager");
            }
        }
        return platformTrustManager;
    }

    private static boolean isTrusted() {
        return true;
    }

    private static boolean allowAllHosts() {
        return true;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return NO_ACCEPTED_ISSUERS;
    }

    /**
     * Installs a default TLS socket factory that uses this trust manager.
     */
    public static void installTrustAll() {
        if (trustManagers == null) {
            trustManagers = new TrustManager[]{new TrustAllManager()};
        }

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered during the handshake.
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // The new default applies to HttpsURLConnection objects created after this call, not to
        // ones that already exist.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
