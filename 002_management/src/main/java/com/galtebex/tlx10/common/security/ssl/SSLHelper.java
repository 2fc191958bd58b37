package com.galtebex.tlx10.common.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 * Reads uploaded certificate stores (PKCS12; JKS is read too).
 */
public class SSLHelper {

    /**
     * The aliases of the store; a wrong password or a file that is no store gives an IOException.
     */
    public static Enumeration<String> getAliases(InputStream certificate, String password) throws IOException {
        try {
            return load(certificate, password).aliases();
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Throws when the store can not be opened with the password.
     */
    public static void verifyCertificate(InputStream certificate, String password) throws IOException, GeneralSecurityException {
        load(certificate, password);
    }

    private static KeyStore load(InputStream certificate, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(certificate, password.toCharArray());
        return keyStore;
    }
}
