package com.torderio.android.chat.network;

import a.a.a.a.f.d.e;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

/**
 * SSL socket factory that creates its sockets from its own TLS context.
 */
public final class LenientSslSocketFactory extends e {


	/**
	 * Each instance owns one context, initialised once in the constructor and shared by every
	 * socket this factory creates.
	 */
	SSLContext	sslContext			= SSLContext.getInstance("TLS");
	
	
	
	public LenientSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		
		// null trust managers select the platform's default certificate checks
		sslContext.init(null, null, null);
	}
	
	/**
	 * Layers TLS over an already connected socket; true means closing the TLS socket also closes
	 * the underlying one.
	 */
	@Override
	public Socket a(Socket socket, String host, int port) throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, true);
	}
	
	@Override
	public Socket a() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

}
