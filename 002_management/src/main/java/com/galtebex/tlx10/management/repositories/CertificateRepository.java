/*
 * Stores SSL certificates per server and private keys per instance in the settings database.
 * processCertificate converts a non-keystore upload (PEM, with an optional separate key) into
 * PKCS12 bytes, or checks a keystore upload against its password. It then replaces any row for the
 * server and can restart every instance once the unit of work ends. The key methods delete before
 * inserting, so each instance keeps a single JDE_PRIVATE_KEY record, and they derive a trust store
 * or certificate from that stored key.
 */
package com.galtebex.tlx10.management.repositories;

import com.galtebex.tlx10.common.persistence.Configuration;
import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.ConfigurationPropertyLarge;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.SSLConfiguration;
import com.galtebex.tlx10.common.security.KeyHelper;
import com.galtebex.tlx10.common.security.ssl.SSLHelper;
import com.galtebex.tlx10.management.security.SSLConverter;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.springframework.web.multipart.MultipartFile;

public class CertificateRepository {
    /**
     * Name of the large configuration property that holds each instance's private key as PEM text.
     */
    private static final String JDE_PRIVATE_KEY = "JDE_PRIVATE_KEY";

    public static boolean processCertificate(
            String server,
            MultipartFile certificateFile,
            MultipartFile keyFile,
            String password,
            String alias,
            boolean restartInstances
    ) throws Exception {

        byte[] certificate = null;
        SSLConfiguration.CertificateType type = null;

        // Password verification, Extension, and update type validation
        String originalFilename = certificateFile.getOriginalFilename();
        if (originalFilename == null)
            throw new IllegalArgumentException("certificateFile name is empty");

        // The extension check ignores case, so "CERT.PFX" is taken as a keystore. Any other name,
        // such as "server.crt", goes down the PEM conversion path.
        if (!originalFilename.toLowerCase().endsWith(".pfx") && !originalFilename.toLowerCase().endsWith(".p12") && !originalFilename.toLowerCase().endsWith(".jks")) {

            // The upload name becomes the temp file prefix, and File.createTempFile throws
            // IllegalArgumentException when that prefix is shorter than three characters.
            File tempCert = File.createTempFile(originalFilename, "");
            File tempKey = null;

            try (FileOutputStream writeCert = new FileOutputStream(tempCert)){
                writeCert.write(certificateFile.getBytes());
            }

            // Written only when a separate key file is uploaded; otherwise the converter receives
            // a null key file.
            if (keyFile != null) {
                tempKey = File.createTempFile(keyFile.getOriginalFilename(), "");
                try (FileOutputStream writeKey = new FileOutputStream(tempKey)){
                    writeKey.write(keyFile.getBytes());
                }
            }

            // The conversion returns a file path, and the converted bytes are read back from that
            // path. The temporary files and the converted file hold key material, so they are
            // deleted once read, or when the conversion fails.
            try {
                String p12 = SSLConverter.convertToP12Cert(tempCert, tempKey, password, SSLConverter.InputCertType.pem);
                certificate = Files.readAllBytes(Path.of(p12));
                Files.delete(Path.of(p12));
            } finally {
                tempCert.delete();
                if (tempKey != null) {
                    tempKey.delete();
                }
            }
            type = SSLConfiguration.CertificateType.PKCS12;
        } else {
            certificate = certificateFile.getBytes();
            // Keystore bytes are stored as uploaded. Verification runs before any database change,
            // so if it throws, the stored certificate is untouched.
            type = SSLConfiguration.CertificateType.PKCS12;
            SSLHelper.verifyCertificate(new ByteArrayInputStream(certificate), password);
        }

        // Generate Config
        SSLConfiguration certificateConfig = generateConfig(server, certificate, password, alias, type);

        // The old row is removed with restartInstances false, so the only restart is the optional
        // one at the end, and it runs once.
        if (certificateExists(server))
            deleteCertificate(server, false);

        getSession().persist(certificateConfig);

        // Optional restart all tenant instances
        if (restartInstances) {
            // Ends the current unit of work before restarting, so the delete and insert are
            // finished before instances restart. It then starts a fresh unit of work for the code
            // that follows.
            UnitOfWork.complete();
            UnitOfWork.start();
            InstanceRepository.restartAllInstances();
        }

        // Returns true on every path that completes; failures surface only as exceptions.
        return true;
    }

    /**
     * A bulk delete removes every SSLConfiguration row for the server. The restart runs only when
     * at least one row went away, so deleting an unknown server does nothing more.
     */
    public static void deleteCertificate(String server, boolean restartInstances) throws IOException {
        Query deleteQuery = getSession().createQuery("DELETE FROM SSLConfiguration c WHERE c.server = :server")
                .setParameter("server", server);

        // delete certificate from DB
        int deleted = deleteQuery.executeUpdate();

        // Optional restart all tenant instances
        if (restartInstances && deleted > 0) {
            UnitOfWork.complete();
            UnitOfWork.start();
            InstanceRepository.restartAllInstances();
        }
    }


    private static SSLConfiguration generateConfig(final String server, final byte[] certificateFile,
                                                   final String password, final String alias,
                                                   SSLConfiguration.CertificateType type) throws SQLException {
        return new SSLConfiguration(server, certificateFile, password, alias, type);
    }

    public static boolean certificateExists(String server) {
        // Fetches at most one matching server value and reports whether any row exists.
        return UnitOfWork.getSingleResultOrNull(getSession().createQuery("SELECT server FROM SSLConfiguration WHERE server = :server")
                .setParameter("server", server)
                .setMaxResults(1)
        ) != null;
    }

    private static EntityManager getSession(){
        return UnitOfWork.getSettingsSession();
    }

    public static void generateJdePrivateKey(String identifier) throws IOException {
        // Creates a new RSA key pair and stores only the private half, as PEM text, replacing any
        // existing key for the instance.
        String key = KeyHelper.keyToPEM(KeyHelper.generateRsaKey().getPrivate());
        updateJdePrivateKey(identifier, key);
    }

    public static void processJdePrivateKey(MultipartFile certFile, String identifier) throws IOException {
        // The upload is decoded as UTF-8 and stored as text without being parsed here.
        String key = new String(certFile.getBytes(), StandardCharsets.UTF_8);
        updateJdePrivateKey(identifier, key);
    }

    public static void updateJdePrivateKey(String identifier, String key) {
        // Deleting first keeps one key record per instance instead of adding a second one.
        deleteKeyRecord(identifier);

        ConfigurationPropertyLarge newKeyRecord = new ConfigurationPropertyLarge(JDE_PRIVATE_KEY, key, identifier);
        UnitOfWork.getSettingsSession().persist(newKeyRecord);
    }

    public static void removeJdePrivateKey(String identifier) {
        deleteKeyRecord(identifier);
    }

    public static boolean jdePrivateKeyExists(String identifier) {
        Configuration repo = Configuration.getInstance(identifier);
        ConfigurationPropertyLarge keyRecord = repo.getConfigurationPropertyLarge(JDE_PRIVATE_KEY);
        return keyRecord != null;
    }

    private static void deleteKeyRecord(String identifier) {
        Configuration repo = Configuration.getInstance(identifier);
        ConfigurationPropertyLarge keyRecord = repo.getConfigurationPropertyLarge(JDE_PRIVATE_KEY);
        if (keyRecord != null) {
            // The bulk delete runs only when the lookup found a record. The like pattern has no
            // wildcards, so it matches the exact property name.
            Query deleteQuery = UnitOfWork.getSettingsSession().createQuery("DELETE FROM ConfigurationPropertyLarge c WHERE c.applicationInstanceId = :identifier and c.name like :name")
                    .setParameter("identifier", identifier)
                    .setParameter("name", JDE_PRIVATE_KEY);
            deleteQuery.executeUpdate();
        }
    }

    public static byte[] getJDETrustStore(String identifier) {
        Configuration repo = Configuration.getInstance(identifier);
        ConfigurationPropertyLarge keyRecord = repo.getConfigurationPropertyLarge(JDE_PRIVATE_KEY);
        // Requires a stored key. With none, keyRecord is null and getValue throws
        // NullPointerException; jdePrivateKeyExists can be checked first.
        String value = keyRecord.getValue();
        return KeyHelper.createTrustStore(value);
    }

    public static String getJDECertificate(String identifier) {
        Configuration repo = Configuration.getInstance(identifier);
        ConfigurationPropertyLarge keyRecord = repo.getConfigurationPropertyLarge(JDE_PRIVATE_KEY);
        String value = keyRecord.getValue();
        // Has the same precondition as getJDETrustStore: a key record must exist for the
        // identifier.
        return KeyHelper.createCertificate(value);
    }
}
