/*
 * Records one logon as a row with no setters: the user name, the application instance id and the
 * logon time given by the caller. It is registered with the settings factory in UnitOfWork, so
 * rows are written through a settings session.
 */
package com.galtebex.tlx10.common.persistence.entities.domain.setting.audit;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One sign-in of a user to an application instance.
 */
@Entity
public class LogonHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String userName;

    private String applicationInstanceId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date logonDate;

    public LogonHistory() {
    }

    /**
     * The logon time is stored as passed, unlike AdministrativeActionHistory, which stamps its own
     * time.
     */
    public LogonHistory(String userName, String applicationInstanceId, Date logonDate) {
        this.userName = userName;
        this.applicationInstanceId = applicationInstanceId;
        this.logonDate = logonDate;
    }

    public Long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getApplicationInstanceId() {
        return applicationInstanceId;
    }

    public Date getLogonDate() {
        return logonDate;
    }
}
