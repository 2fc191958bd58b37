/*
 * Creates 2048-bit RSA key pairs, writes keys as PEM text, and turns a PEM private key into a
 * self-signed X.509 certificate, either as PEM or inside a PKCS12 store. Both certificate builders
 * share one path. readKeyPair parses the PEM and rebuilds the public key from the private one.
 * selfSignedCertificate then signs a certificate for that public key with the same private key.
 * Checked parsing and signing errors reach callers as IllegalArgumentException with the cause
 * kept.
 */
package com.galtebex.tlx10.common.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * RSA keys as PEM text, and the public part of a private key as a self-signed certificate or a
 * PKCS12 trust store.
 */
public class KeyHelper {

    /**
     * Serves both as the trust store entry alias and as the certificate's CN, so subject and
     * issuer both read CN=tl-public.
     */
    private static final String TRUST_STORE_ALIAS = "tl-public";

    /**
     * Validity in days: 3650 times 86400000 ms per day is 315360000000 ms, well inside a long.
     */
    private static final long CERTIFICATE_DAYS = 3650;

    public static KeyPair generateRsaKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // RSA key generation is an algorithm every Java platform must offer, so a failure here
            // is turned into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * PEM text of a private key (PKCS#8) or a public key (X.509).
     */
    public static String keyToPEM(Key key) {
        // getEncoded gives PKCS#8 bytes for a private key and X.509 SubjectPublicKeyInfo bytes for
        // a public key, matching the two labels.
        return toPEM(key instanceof PrivateKey ? "PRIVATE KEY" : "PUBLIC KEY", key.getEncoded());
    }

    private static String toPEM(String type, byte[] encoded) {
        // The MIME encoder breaks lines at 64 characters with a bare \n and adds none after the
        // last line, hence the explicit \n before the END line.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(encoded);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    /**
     * A PKCS12 trust store, with an empty password, holding the self-signed certificate of the key.
     */
    public static byte[] createTrustStore(String pem) {
        try {
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty store; a KeyStore accepts no entries before it is
            // loaded.
            trustStore.load(null, null);
            trustStore.setCertificateEntry(TRUST_STORE_ALIAS, selfSignedCertificate(readKeyPair(pem)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An empty char array rather than null, so readers must open the store with an empty
            // password.
            trustStore.store(out, new char[0]);
            return out.toByteArray();
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalArgumentException("Trust store can not be made from the key", e);
        }
    }

    /**
     * PEM text of the self-signed certificate of the key.
     */
    public static String createCertificate(String pem) {
        try {
            return toPEM("CERTIFICATE", selfSignedCertificate(readKeyPair(pem)).getEncoded());
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalArgumentException("Certificate can not be made from the key", e);
        }
    }

    /**
     * Reads a PKCS#8 or PKCS#1 RSA private key; the public key is taken from it.
     */
    private static KeyPair readKeyPair(String pem) throws IOException, GeneralSecurityException {
        Object object;
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // Only the first PEM object is read. An empty string or a certificate placed before
            // the key gives no private key, and the IOException below.
            object = parser.readObject();
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        // A PKCS#1 RSA PRIVATE KEY block parses as a PEMKeyPair holding both halves; an encrypted
        // PEM matches neither type and ends in the IOException.
        if (object instanceof PEMKeyPair) {
            return converter.getKeyPair((PEMKeyPair) object);
        }
        if (!(object instanceof PrivateKeyInfo)) {
            throw new IOException("No private key found");
        }
        PrivateKey privateKey = converter.getPrivateKey((PrivateKeyInfo) object);
        // The cast expects an RSA key with CRT fields; a key of another algorithm throws
        // ClassCastException, which the public methods do not catch.
        RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) privateKey;
        // The modulus and public exponent are all an RSA public key consists of, so the PEM needs
        // no separate public key.
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
        return new KeyPair(publicKey, privateKey);
    }

    private static X509Certificate selfSignedCertificate(KeyPair keyPair)
            throws GeneralSecurityException, OperatorCreationException {
        X500Name name = new X500Name("CN=" + TRUST_STORE_ALIAS);
        // The current time in ms also serves as the serial number, so certificates made in
        // different milliseconds get different serials.
        long now = System.currentTimeMillis();
        // Valid from one day before now, so a verifier whose clock runs up to a day behind still
        // accepts it, until 3650 days after now.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + CERTIFICATE_DAYS * 86400000L), name, keyPair.getPublic());
        // Signed with SHA256withRSA by the key's own private half, with issuer equal to subject,
        // which makes it self-signed.
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }
}
