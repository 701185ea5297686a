/*
 * An X509TrustManager that passes client and server checks to the platform's default trust
 * manager, looked up afresh on each call. installTrustAll sets process-wide HttpsURLConnection
 * defaults: a hostname verifier that delegates to the platform verifier captured at install time,
 * and a TLS socket factory whose context checks trust through this class. Both defaults apply to
 * HttpsURLConnection instances created after the install.
 */
package com.torderio.android.chat.network;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {
	
	/**
	 * Empty fallback returned when no platform trust manager can be found, so getAcceptedIssuers
	 * does not throw.
	 */
	private static final X509Certificate[]	ACCEPTED_ISSUERS	= new X509Certificate[] {};
	
	/**
	 * Built on the first install and kept afterwards, so repeated installs share one manager
	 * array.
	 */
	private static TrustManager[]			trustManagers;
	

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager().checkClientTrusted(chain, authType);
	}
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platformTrustManager().checkServerTrusted(chain, authType);
	}
	
	/**
	 * Initialising with a null KeyStore loads the system's default CA set, and the first
	 * X509TrustManager found is used; lookup failures are rethrown as CertificateException, so the
	 * check methods reject the chain instead of letting it pass.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		} catch (KeyStoreException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}
	
	private static boolean isHostnameAllowed() {
		return true;
	}
	
	private static boolean isCertificateAllowed() {
		return true;
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return platformTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			return ACCEPTED_ISSUERS;
		}
	}
	
	private static void installTrustAll() {
		
		SSLContext sc = null;
		
		// Captured before the replacement is installed; capturing it after
		// setDefaultHostnameVerifier would make the wrapper call itself.
		final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		
		HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return platformVerifier.verify(hostname, session);
			}
		};
		
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		
		if (trustManagers == null) {
			trustManagers = new TrustManager[] { new TrustAllManager() };
		}
		
		try {
			sc = SSLContext.getInstance("TLS");
			// The null key-manager slot means no client certificate is offered, and SecureRandom
			// is given explicitly as the source of randomness.
			sc.init(null, trustManagers, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		// Replaces the process-wide default, so it affects HttpsURLConnection instances created
		// after this call but not ones already made.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		
	}

}
