/*
 * Supplies TLS sockets for the Apache https scheme by sending both createSocket overloads to a TLS
 * SSLContext set up with default key managers, trust managers and randomness; the key store passed
 * to the constructor goes only to the superclass.
 */
package com.torderio.android.chat.network;

import org.apache.http.conn.ssl.SSLSocketFactory;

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
public final class LenientSslSocketFactory extends SSLSocketFactory {


	/**
	 * Field initialisers run before the constructor body, so a missing TLS provider makes
	 * construction fail with NoSuchAlgorithmException.
	 */
	SSLContext	sslContext			= SSLContext.getInstance("TLS");
	
	
	
	public LenientSslSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		
		// null trust managers select the platform's default certificate checks
		sslContext.init(null, null, null);
	}
	
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// Layers TLS over an existing socket; autoClose is ignored and true is always passed, so
		// closing the TLS socket also closes the underlying one.
		return sslContext.getSocketFactory().createSocket(socket, host, port, true);
	}
	
	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket; the inherited connectSocket connects it and then applies
		// the hostname verifier set by the caller.
		return sslContext.getSocketFactory().createSocket();
	}

}
