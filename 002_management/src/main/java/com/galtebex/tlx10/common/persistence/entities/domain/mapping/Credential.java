package com.galtebex.tlx10.common.persistence.entities.domain.mapping;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import org.hibernate.annotations.Proxy;

/**
 * An XREF mapping: a user (owner) mapped to a system user name. Loaded without a proxy, so a
 * reference to a missing id fails at once.
 */
@Entity
@Proxy(lazy = false)
public class Credential {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String owner;

    private String systemUserName;

    private String ownerEmail;

    public Credential() {
    }

    public Credential(String owner, String systemUserName, String ownerEmail) {
        this.owner = owner;
        this.systemUserName = systemUserName;
        this.ownerEmail = ownerEmail;
    }

    public Long getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public String getSystemUserName() {
        return systemUserName;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public void updateOwner(String owner) {
        this.owner = owner;
    }

    public void updateSystemUserName(String systemUserName) {
        this.systemUserName = systemUserName;
    }

    public void updateOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }
}
