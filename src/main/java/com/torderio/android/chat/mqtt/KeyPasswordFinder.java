/*
 * Returns a new char array of the stored password on every call, so clearing a returned array does
 * not affect later calls. A null password makes getPassword throw.
 */
package com.torderio.android.chat.mqtt;

import org.bouncycastle.openssl.PasswordFinder;

/**
 * Hands the client key's password to the PEM reader.
 */
final class KeyPasswordFinder implements PasswordFinder {

    private final String password;

    KeyPasswordFinder(MqttSslSocketFactoryBuilder builder, String password) {
        this.password = password;
    }

    @Override
    public char[] getPassword() {
        return password.toCharArray();
    }
}
