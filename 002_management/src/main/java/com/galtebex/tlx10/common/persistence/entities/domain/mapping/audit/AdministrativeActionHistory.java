/*
 * Holds one audit row for a change to a Credential: the acting user, an action label, the time,
 * and copies of the credential's id, owner, system user name and owner email. The full
 * constructor, used by AdministrativeActionHistoryFactory, sets every field. Because there are no
 * setters, a row keeps these values once created.
 */
package com.galtebex.tlx10.common.persistence.entities.domain.mapping.audit;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One change to an XREF mapping: who made it, when, the action and the mapping's values.
 */
@Entity
public class AdministrativeActionHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Temporal(TemporalType.TIMESTAMP)
    private Date actionDate;

    private String userName;

    private String action;

    /**
     * This is a plain copied id, not a relation, so no foreign key ties the row to a credential
     * row.
     */
    private Long credentialId;

    private String owner;

    private String systemUserName;

    private String ownerEmail;

    /**
     * JPA needs this no-argument constructor to load rows.
     */
    public AdministrativeActionHistory() {
    }

    public AdministrativeActionHistory(String userName, String action, Long credentialId, String owner,
                                       String systemUserName, String ownerEmail) {
        // The time is stamped when the object is constructed, not when the transaction commits.
        this.actionDate = new Date();
        this.userName = userName;
        this.action = action;
        this.credentialId = credentialId;
        this.owner = owner;
        this.systemUserName = systemUserName;
        this.ownerEmail = ownerEmail;
    }

    public Long getId() {
        return id;
    }

    public Date getActionDate() {
        return actionDate;
    }

    public String getUserName() {
        return userName;
    }

    public String getAction() {
        return action;
    }

    public Long getCredentialId() {
        return credentialId;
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
}
