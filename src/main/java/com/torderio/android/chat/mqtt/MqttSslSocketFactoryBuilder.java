/*
 * Builds a TLS socket factory for mutual authentication from three PEM files: a CA certificate, a
 * client certificate and a password-protected client private key. The CA becomes the only trust
 * anchor, and the client certificate and key are presented to the server. The files are read from
 * app assets or from classpath resources, depending on a static resource-mode flag.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;

import com.torderio.android.core.TordeRioSDK;

import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

public final class MqttSslSocketFactoryBuilder {
    /**
     * keyPassword decrypts the PEM key and also protects the key entry and the key manager, so all
     * three uses must agree.
     */
    private SSLSocketFactory createSslSocketFactory(Context context, String caCertPath,
            String clientCertPath,
            String clientKeyPath, final String keyPassword) throws Exception {
        // Registers the Bouncy Castle provider that PEMReader uses. Security.addProvider returns
        // -1 and changes nothing if it is already installed.
        Security.addProvider(new BouncyCastleProvider());
        InputStreamReader caCertReader = null;
        InputStreamReader clientCertReader = null;
        InputStreamReader clientKeyReader = null;

        // Mode 1 opens asset paths. Any other mode uses Class.getResourceAsStream, which resolves
        // a path relative to this class's package unless it starts with "/".
        if (TordeRioSDK.resourceMode == 1) {
            caCertReader = new InputStreamReader(context.getAssets().open(caCertPath));
            clientCertReader = new InputStreamReader(context.getAssets().open(clientCertPath));
            clientKeyReader = new InputStreamReader(context.getAssets().open(clientKeyPath));

        } else {
            caCertReader = new InputStreamReader(this.getClass().getResourceAsStream(caCertPath));
            clientCertReader = new InputStreamReader(
                    this.getClass().getResourceAsStream(clientCertPath));
            clientKeyReader = new InputStreamReader(this.getClass().getResourceAsStream(clientKeyPath));
        }

        PEMReader pemParser = new PEMReader(caCertReader);
        // The casts require each file to hold the expected object first: a certificate, a
        // certificate, then an encrypted key pair.
        X509Certificate caCertificateX509 = (X509Certificate) pemParser.readObject();
        pemParser.close();
        pemParser = new PEMReader(clientCertReader);
        X509Certificate clientCertificateX509 = (X509Certificate) pemParser.readObject();
        pemParser.close();
        pemParser = new PEMReader(clientKeyReader, new PasswordFinder() {
            @Override
            public char[] getPassword() {
                return keyPassword.toCharArray();
            }
        });
        KeyPair clientKeyPair = (KeyPair) pemParser.readObject();
        pemParser.close();

        // An in-memory key store holding only the CA, so the server's certificate must chain to
        // that CA.
        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        caKeyStore.load(null, null);
        caKeyStore.setCertificateEntry("ca-certificate", caCertificateX509);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(caKeyStore);

        KeyStore clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        clientKeyStore.load(null, null);
        clientKeyStore.setCertificateEntry("certificate", clientCertificateX509);
        // The private key's chain is just the client certificate itself.
        clientKeyStore.setKeyEntry("private-key", clientKeyPair.getPrivate(),
                keyPassword.toCharArray(),
                new Certificate[]{clientCertificateX509});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(clientKeyStore, keyPassword.toCharArray());
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the platform default.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
                null);
        return sslContext.getSocketFactory();
    }
}
