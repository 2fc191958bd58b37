/*
 * Creates, updates, fetches and deletes Credential rows that map an owner name to a system user
 * name, using the mapping session from UnitOfWork. Names are trimmed and the system user name is
 * stored in upper case, so lookups and duplicate checks use that same form. Every insert, update
 * and delete is recorded through AdministrativeActionHistoryFactory together with the acting user.
 */
package com.galtebex.tlx10.management.repositories;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.mapping.Credential;
import com.galtebex.tlx10.common.persistence.entities.domain.mapping.audit.AdministrativeActionHistoryFactory;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.Query;

import org.springframework.data.rest.webmvc.ResourceNotFoundException;

public final class UserMappingRepository {

    public static void createUserMapping(String userName, String mappedUserName, String email, String loggedUser) throws Exception {
        userName = userName.trim();
        mappedUserName = mappedUserName.trim();
        email = (email != null) ? email.trim() : email;
        // The check uses the uppercased system name, so it matches the stored form; for example, "
        // svc " is stored and checked as "SVC".
        if (userExists(userName, mappedUserName.toUpperCase())) {
            throw new Exception("This user already exists.");
        }
        Credential userMapping = new Credential(userName, mappedUserName.toUpperCase(), email);
        getSession().persist(userMapping);
        // The audit entry is written after persist, so it describes the entity that was persisted.
        AdministrativeActionHistoryFactory.logInsert(userMapping, loggedUser);
    }

    private static boolean userExists(String userName, String mappedUserName) {
        Query query = UnitOfWork.getMappingSession().createQuery("SELECT id FROM Credential WHERE owner = :userName AND " +
                                   "systemUserName = :mappedUserName")
                .setParameter("userName", userName)
                .setParameter("mappedUserName", mappedUserName)
                .setMaxResults(1);
        Object result = UnitOfWork.getSingleResultOrNull(query);
        return result != null;
    }

    /**
     * logUpdateFrom runs before the changes and logUpdateTo after them, so both the old and the
     * new state are recorded. No duplicate check is made here.
     */
    public static void updateUserMapping(Credential credential, String userName, String mappedUserName, String email,
                                         String loggedUser) {
        AdministrativeActionHistoryFactory.logUpdateFrom(credential, loggedUser);
        credential.updateOwner(userName.trim());
        credential.updateSystemUserName(mappedUserName.trim().toUpperCase());
        credential.updateOwnerEmail((email != null) ? email.trim() : email);
        AdministrativeActionHistoryFactory.logUpdateTo(credential, loggedUser);
    }

    /**
     * Returns null only when getReference itself throws EntityNotFoundException.
     */
    public static Credential getUserMappingById(Long id) {
        try {
            return getSession().getReference(Credential.class, id);
        } catch (EntityNotFoundException e) {
            return null;
        }
    }

    /**
     * An unknown id raises ResourceNotFoundException. The audit entry is written before the entity
     * is removed.
     */
    public static void deleteUserMapping(Long id, String loggedUser) {
        Credential userMapping = getUserMappingById(id);
        if (userMapping == null) {
            throw new ResourceNotFoundException("Credential with id " + id + " not found");
        }
        AdministrativeActionHistoryFactory.logDelete(userMapping, loggedUser);
        getSession().remove(userMapping);
    }

    private static EntityManager getSession() {
        return UnitOfWork.getMappingSession();
    }
}
