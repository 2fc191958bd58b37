/*
 * Stores the certificate store of one server as LOB bytes, together with its password, key alias
 * and format, in the settings database. The bytes go in through the constructor and come back as a
 * new in-memory Blob on each getCertificate call.
 */
package com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * The SSL certificate store of one server (host name), with its password and key alias.
 */
@Entity
public class SSLConfiguration {

    /**
     * Stored by constant name through EnumType.STRING, so renaming a constant stops existing rows
     * from loading, while adding a constant does not.
     */
    public enum CertificateType {
        PKCS12
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String server;

    @Lob
    private byte[] certificate;

    private String password;

    private String alias;

    @Enumerated(EnumType.STRING)
    private CertificateType type;

    public SSLConfiguration() {
    }

    public SSLConfiguration(String server, byte[] certificate, String password, String alias, CertificateType type) throws SQLException {
        this.server = server;
        this.certificate = certificate;
        this.password = password;
        this.alias = alias;
        this.type = type;
    }

    /**
     * The store's bytes; readable after the session is closed.
     */
    public Blob getCertificate() {
        try {
            // SerialBlob copies the array into memory, so the Blob needs no open session or
            // connection, and each call makes a new copy.
            return new SerialBlob(certificate);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPassword() {
        return password;
    }

    public String getAlias() {
        return alias;
    }

    public CertificateType getType() {
        return type;
    }
}
