/*
 * Builds Apache HTTP clients whose https scheme uses this class as its socket factory; the private
 * constructor means instances come only from createHttpClient. Sockets come from a TLS context
 * with default managers, and browser-compatible hostname checks are added on top. Unlike
 * LenientSslSocketFactory, the layered createSocket passes autoClose through. If setup fails, a
 * plain DefaultHttpClient is returned instead.
 */
package com.torderio.android.chat.network;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class SecureHttpClientFactory extends SSLSocketFactory {
	
	/**
	 * Created before the constructor body runs, so the init call there always sees a fresh
	 * context.
	 */
	SSLContext	sslContext	= SSLContext.getInstance("TLS");
	
	
	
	private SecureHttpClientFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		
		// null trust managers select the platform's default certificate checks
		sslContext.init(null, null, null);
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// autoClose is forwarded, so the caller decides whether closing the TLS socket also closes
		// the wrapped one.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
	
	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
	
	/**
	 * Each call builds a new client with its own pooled connection manager, and shutting it down
	 * is left to the caller. Any Exception during setup yields a plain DefaultHttpClient, so the
	 * result is never null.
	 */
	public static HttpClient createHttpClient() {
		
		DefaultHttpClient ret = null;
		
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			
			SSLSocketFactory sf = new SecureHttpClientFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			
			SchemeRegistry registry = new SchemeRegistry();
			// The shared PlainSocketFactory instance serves port 80; only https goes through this
			// class.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			
			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
			
			ret = new DefaultHttpClient(ccm, params);
			
		} catch (Exception e) {
			ret = new DefaultHttpClient();
		}
		
		return ret;
	}
}
