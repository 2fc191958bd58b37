/*
 * Turns each change to a Credential into one AdministrativeActionHistory row with one of four
 * action labels, and persists that row in the current thread's mapping session. The row reaches
 * the database only when that session's unit of work is completed. If the thread has no mapping
 * session yet, getMappingSession opens one.
 */
package com.galtebex.tlx10.common.persistence.entities.domain.mapping.audit;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.mapping.Credential;

/**
 * Writes a history row for a change to an XREF mapping, in the mapping session of the current
 * unit of work.
 */
public final class AdministrativeActionHistoryFactory {

    private static final String INSERT = "INSERT";
    /**
     * The two labels let an update be logged as two rows, one with the old values and one with the
     * new, when callers pass the credential before and after changing it.
     */
    private static final String UPDATE_FROM = "UPDATE_FROM";
    private static final String UPDATE_TO = "UPDATE_TO";
    private static final String DELETE = "DELETE";

    private AdministrativeActionHistoryFactory() {
    }

    public static void logInsert(Credential credential, String user) {
        log(INSERT, credential, user);
    }

    public static void logUpdateFrom(Credential credential, String user) {
        log(UPDATE_FROM, credential, user);
    }

    public static void logUpdateTo(Credential credential, String user) {
        log(UPDATE_TO, credential, user);
    }

    public static void logDelete(Credential credential, String user) {
        log(DELETE, credential, user);
    }

    private static void log(String action, Credential credential, String user) {
        // The values are copied when this call runs, so changes made to the credential afterwards
        // do not reach the row.
        UnitOfWork.getMappingSession().persist(new AdministrativeActionHistory(user, action, credential.getId(),
                credential.getOwner(), credential.getSystemUserName(), credential.getOwnerEmail()));
    }
}
