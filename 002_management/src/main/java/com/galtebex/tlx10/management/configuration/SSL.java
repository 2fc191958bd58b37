/*
 * Switches the embedded Tomcat connector to HTTPS when a certificate is stored. The keystore bytes
 * are read from the stored blob, checked by loading them with the stored password and alias,
 * written to a file under the working directory, and then handed to Tomcat by path. Each failure
 * is logged and the customizer returns before touching the connector, so the server stays on plain
 * HTTP.
 */
package com.galtebex.tlx10.management.configuration;

import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.SSLConfiguration;
import com.galtebex.tlx10.common.security.ssl.SSLRepository;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class SSL implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    private static Logger logger = LoggerFactory.getLogger(SSL.class);

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        factory.addConnectorCustomizers(
                (connector) -> {

                    SSLConfiguration certificate;
                    try {
                        certificate = SSLRepository.getCertificate();
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                        return;
                    }

                    // No stored certificate: the connector is left as plain HTTP and nothing is
                    // logged.
                    if (certificate == null) {
                        return;
                    }

                    logger.info("SSL Certificate found, will use it to run HTTPS");

                    // A missing type falls back to PKCS12, and this keystore type is passed to
                    // both the check and Tomcat.
                    String keyStoreType = certificate.getType() != null ? certificate.getType().name() : SSLConfiguration.CertificateType.PKCS12.name();

                    Blob certBlob = certificate.getCertificate();
                    int blobLength;
                    byte[] blobAsBytes;
                    try {
                        // Blob positions start at 1, so this reads the whole blob; the length is
                        // cast to int, which limits it to Integer.MAX_VALUE bytes.
                        blobLength = (int) certBlob.length();
                        blobAsBytes = certBlob.getBytes(1, blobLength);
                    } catch (SQLException e) {
                        logger.error(e.getMessage());
                        return;
                    }

                    // Loading the keystore here catches a wrong password, type or alias and logs
                    // it before Tomcat is given the file.
                    if (!isValidKeyStore(keyStoreType, blobAsBytes, certificate.getPassword(), certificate.getAlias())) {
                        return;
                    }

                    String certFile;
                    try {
                        // Tomcat's keystore settings take a file location, so the bytes are
                        // written out first.
                        certFile = saveCertFile(certificate, blobAsBytes);
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                        return;
                    }

                    connector.setSecure(true);
                    connector.setScheme("https");

                    SSLHostConfig sslHostConfig = new SSLHostConfig();
                    sslHostConfig.setSslProtocol("TLS");
                    // Only TLS 1.2 and 1.3 are offered.
                    sslHostConfig.setProtocols("TLSv1.2,TLSv1.3");

                    // The certificate slot is typed RSA, and the entry under the stored alias is
                    // the key Tomcat is told to use.
                    SSLHostConfigCertificate sslCertificate = new SSLHostConfigCertificate(
                            sslHostConfig,
                            SSLHostConfigCertificate.Type.RSA);

                    sslCertificate.setCertificateKeystoreFile(certFile);
                    sslCertificate.setCertificateKeystorePassword(certificate.getPassword());
                    sslCertificate.setCertificateKeystoreType(keyStoreType);
                    sslCertificate.setCertificateKeyAlias(certificate.getAlias());

                    sslHostConfig.addCertificate(sslCertificate);
                    connector.addSslHostConfig(sslHostConfig);

                    Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
                    protocol.setSSLEnabled(true);
                }
        );
    }

    /**
     * Returns true only when the bytes load as a keystore of the given type with the password and
     * contain the alias; any exception, such as an unknown type or a wrong password, is logged and
     * gives false.
     */
    private boolean isValidKeyStore(String keyStoreType, byte[] blobAsBytes, String password, String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(new ByteArrayInputStream(blobAsBytes), password.toCharArray());

            if (keyStore.containsAlias(alias)) {
                return true;
            }

            logger.error("Loaded ssl certificate store, but entry with alias '{}' not found", alias);
            return false;
        } catch (Exception e) {
            logger.error("Failed to load ssl certificate store: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Writes to user.dir/SSL/cert.<type>, creating the folder as needed and overwriting a file of
     * the same name; for example, type PKCS12 with user.dir /srv/app gives
     * /srv/app/SSL/cert.PKCS12, which is returned.
     */
    private String saveCertFile(SSLConfiguration certificate, byte[] blobAsBytes)
            throws IOException, FileNotFoundException {
        String userDir = System.getProperty("user.dir");
        Path certFileDir = Path.of(userDir, "SSL");

        Files.createDirectories(certFileDir);
        String certFile = certFileDir.resolve("cert." + certificate.getType()).toString();
        if (Path.of(certFile).toFile().exists()) {
            logger.warn("Existing SSL certificate detected, will be overridden");
        }
        try (FileOutputStream writeCert = new FileOutputStream(certFile)) {
            writeCert.write(blobAsBytes);
        }
        return certFile;
    }
}
