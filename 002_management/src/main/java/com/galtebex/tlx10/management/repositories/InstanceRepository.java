/*
 * Manages application instances, each stored as a ConfigurationProperty row named "Port" whose
 * applicationInstanceId is the instance identifier; an instance exists exactly when such a row
 * exists. Instances are created, renamed or moved to another port, deleted along with their
 * ConfigurationProperty, ConfigurationPropertyLarge and Client rows, and restarted through
 * InstanceRunner. An instance counts as running when its port is in use on the local machine, so
 * each shutdown and restart decision comes from a port probe and not from stored state. All
 * queries go through the shared settings session from UnitOfWork, and only
 * updateAndRestartInstance calls UnitOfWork.complete itself.
 */
package com.galtebex.tlx10.management.repositories;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.ConfigurationProperty;
import com.galtebex.tlx10.common.util.PortUtil;
import com.galtebex.tlx10.management.instances.InstanceRunner;
import com.galtebex.tlx10.management.models.InstanceDTO;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceRepository {

    private static final Logger log = LoggerFactory.getLogger(InstanceRepository.class);

    /**
     * Refuses an identifier that already has a Port row, picks a port, and persists only the Port
     * property. The returned DTO always reports the instance as not running.
     */
    public static InstanceDTO createNew(String identifier, Integer preferredPort) throws Exception {
        if (exists(identifier)) {
            throw new Exception("Instance with same name already exists.");
        }

        // set port number
        int port = 1000;
        // A preferred port skips the database lookup, but it still passes through
        // PortUtil.nextAvailablePort below.
        if (preferredPort != null) { // if port was specified, use that
            port = preferredPort;
        } else { // else find highest port in use and add one (if no port in database, start at 1000)
            // Port values are stored as strings, so they are compared as numbers and the maximum
            // comes back as an Integer. For example, a stored "1005" gives a starting port of 1006.
            Query query = getSession().createQuery("SELECT MAX(CAST(value AS Integer)) FROM ConfigurationProperty WHERE name = :portProperty")
                                      .setParameter("portProperty", "Port");
            // MAX over no matching rows yields null, so with no Port rows the port stays 1000
            // before the availability step.
            Object highestPort = UnitOfWork.getSingleResultOrNull(query);
            if (highestPort != null) {
                port = (Integer) highestPort + 1;
            }
        }
        port = PortUtil.nextAvailablePort(port); // try to find next available port

        // This single row is what exists() and getInstance() look for, so persisting it is what
        // makes the instance exist.
        ConfigurationProperty portProperty = new ConfigurationProperty("Port", Integer.toString(port), identifier);
        getSession().persist(portProperty);
        return new InstanceDTO(identifier, port, false);
    }

    /**
     * Updates the instance name and port, and restarts the instance with the new name and port if it's running
     */
    public static InstanceDTO updateAndRestartInstance(String currentIdentifier, String newIdentifier,
                                                       Integer port) throws IOException {
        InstanceDTO instance = getInstance(currentIdentifier);
        if (instance == null) {
            throw new IllegalStateException("Instance does not exist.");
        }

        // Checked before the shutdown, so a refused update leaves the instance as it was; its own
        // port is not checked. A port recorded for any instance in the database is refused even if
        // nothing listens on it, and so is a new identifier that another instance has.
        if (port != instance.getPort() && (PortUtil.isLocalPortInUse(port) || !portIsAvailable(port))) {
            throw new IllegalStateException("Specified port is already in use.");
        }
        // Keeping the same identifier skips the duplicate check, because exists() would find the
        // instance itself.
        if (!currentIdentifier.equals(newIdentifier) && exists(newIdentifier)) {
            throw new IllegalStateException("Instance with same name already exists.");
        }

        // The running state is captured before the shutdown, because it decides whether the
        // instance is started again below and what the result reports.
        boolean isRunning = instanceIsRunning(instance);
        if (isRunning) {
            // The directory is cleaned up only when the identifier changes.
            shutDownIfRunning(instance, !currentIdentifier.equals(newIdentifier));
        }

        // Every property of the instance is renamed, not only Port. This must run before the port
        // update, because that query matches on the new identifier.
        Query updateInstanceNameQuery = getSession()
                .createQuery("UPDATE ConfigurationProperty SET applicationInstanceId = :newIdentifier WHERE applicationInstanceId = :currentIdentifier")
                .setParameter("newIdentifier", newIdentifier)
                .setParameter("currentIdentifier", currentIdentifier);
        updateInstanceNameQuery.executeUpdate();

        Query updateInstancePortQuery = getSession()
                .createQuery("UPDATE ConfigurationProperty SET value = :newPort WHERE applicationInstanceId = :newIdentifier and name = :portProperty")
                .setParameter("newPort", port.toString())
                .setParameter("portProperty", "Port")
                .setParameter("newIdentifier", newIdentifier);
        updateInstancePortQuery.executeUpdate();
        // The changes are completed before the restart below, and they are completed whether or
        // not the instance was running.
        UnitOfWork.complete();

        if (isRunning) {
            // The restart uses the new identifier and port, and the state returned by run() is
            // discarded.
            InstanceRunner.getTLInstance(newIdentifier, port).run();
        }

        return new InstanceDTO(newIdentifier, port, isRunning);
    }

    /**
     * Compares the stored string exactly, so the check passes only when no instance has a Port
     * value equal to String.valueOf(port); for example, 1005 matches a stored "1005".
     */
    private static boolean portIsAvailable(Integer port) {
        Query query = getSession().createQuery("SELECT value FROM ConfigurationProperty WHERE name = :portProperty and value = :port")
                         .setMaxResults(1)
                         .setParameter("portProperty", "Port")
                         .setParameter("port", String.valueOf(port));
        Object portInUse = UnitOfWork.getSingleResultOrNull(query);
        return portInUse == null;
    }

    /**
     * A null instance is a no-op. A stopped instance still gets its directory cleaned up, whatever
     * the cleanup flag is.
     */
    private static void shutDownIfRunning(InstanceDTO instance, boolean cleanup) throws IOException {
        if (instance == null) {
            return;
        }
        if (instanceIsRunning(instance)) {
            InstanceRunner.getTLInstance(instance.getIdentifier(), instance.getPort()).shutdown(cleanup);
        } else {
            InstanceRunner.getTLInstance(instance.getIdentifier(), instance.getPort()).cleanupDirectory();
        }
    }

    /**
     * Any process listening on the port makes the instance count as running.
     */
    private static boolean instanceIsRunning(InstanceDTO instance) {
        return PortUtil.isLocalPortInUse(instance.getPort());
    }

    /**
     * An unknown identifier gives a null instance, so nothing is shut down.
     */
    private static void shutDownIfRunning(String identifier, boolean cleanup) throws IOException {
        InstanceDTO instance = getInstance(identifier);
        shutDownIfRunning(instance, cleanup);
    }

    /**
     * The shutdown comes first because it finds the instance through its Port row, which the first
     * delete removes. The three deletes then clear all rows tied to the identifier.
     */
    public static void deleteByIdentifier(String identifier) throws IOException {
        shutDownIfRunning(identifier, true);
        Query query = getSession().createQuery("DELETE FROM ConfigurationProperty c WHERE c.applicationInstanceId = :identifier")
           .setParameter("identifier", identifier);
        query.executeUpdate();
        query = getSession().createQuery("DELETE FROM ConfigurationPropertyLarge c WHERE c.applicationInstanceId = :identifier")
                                                       .setParameter("identifier", identifier);
        query.executeUpdate();
        query = getSession().createQuery("DELETE FROM Client c WHERE c.applicationInstanceId = :identifier")
                                                       .setParameter("identifier", identifier);
        query.executeUpdate();
    }

    /**
     * The identifier is compared as is, so % and _ in it are plain characters.
     */
    public static boolean exists(String identifier) {
        // Only a Port row counts, so an identifier that has other properties but no Port row does
        // not exist.
        Query query = getSession().createQuery("SELECT value FROM ConfigurationProperty c WHERE c.name = :name AND c.applicationInstanceId = :identifier")
                                  .setParameter("name", "Port")
                                  .setParameter("identifier", identifier)
                                  .setMaxResults(1);
        Object identifierResult = UnitOfWork.getSingleResultOrNull(query);
        return identifierResult != null;
    }

    /**
     * Returns null when no Port row matches, and also when more than one matches, which is logged
     * as an error.
     */
    public static InstanceDTO getInstance(String identifier) {
        try {
            // The query is unwrapped to the Hibernate type so that a tuple transformer can be set;
            // the aliases identifier and port must match InstanceDTO property names for the
            // transformer to fill them.
            org.hibernate.query.Query query = UnitOfWork.getSettingsSession()
                            .createQuery("SELECT applicationInstanceId as identifier, value as port FROM ConfigurationProperty WHERE name = 'Port' and applicationInstanceId = :identifier")
                            .setParameter("identifier", identifier)
                            .setMaxResults(1)
                            .unwrap(org.hibernate.query.Query.class);
            return (InstanceDTO) query.setTupleTransformer(new AliasToBeanResultTransformer(InstanceDTO.class))
                                     .getSingleResult();
        } catch (NonUniqueResultException e) {
            log.error("Too many instances found for {}. Check ConfigurationProperty for applicationInstanceId and multiple 'Port' properties", identifier, e);
            return null;
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Returns one DTO per Port row.
     */
    private static Collection<InstanceDTO> getAllInstances() {
        org.hibernate.query.Query query = UnitOfWork.getSettingsSession()
                        .createQuery("SELECT applicationInstanceId as identifier, value as port FROM ConfigurationProperty WHERE name = 'Port'")
                        .unwrap(org.hibernate.query.Query.class);
        return (Collection<InstanceDTO>) query.setTupleTransformer(new AliasToBeanResultTransformer(InstanceDTO.class))
                                              .list();
    }

    /**
     * Instances whose port is free are left stopped.
     */
    public static void restartAllInstances() throws IOException {
        Collection<InstanceDTO> instances = getAllInstances();
        for (InstanceDTO instance : instances) {
            restartInstanceIfRunning(instance);
        }
    }

    public static InstanceRunner.InstanceState restartInstanceIfRunning(InstanceDTO instance) throws IOException {
        return restartInstanceIfRunning(instance, false);
    }

    /**
     * Returns null when the instance is stopped and forceStart is false; a running instance is
     * shut down without cleanup before it is run again.
     */
    public static InstanceRunner.InstanceState restartInstanceIfRunning(InstanceDTO instance, boolean forceStart) throws IOException {
        boolean isRunning = instanceIsRunning(instance);
        if (isRunning) {
            shutDownIfRunning(instance, false);
        }
        if (isRunning || forceStart) {
            return InstanceRunner.getTLInstance(instance.getIdentifier(), instance.getPort()).run();
        }
        return null;
    }

    /**
     * Only the exact value 'true' selects an instance. Each identifier is resolved through
     * getInstance, so an identifier without exactly one Port row yields a null entry.
     */
    public static Collection<InstanceDTO> getAutoStartInstances() {
        return (Collection<InstanceDTO>) getSession().createQuery(
                        "SELECT applicationInstanceId as identifier FROM ConfigurationProperty WHERE name = :autoStartConfigProperty and value = 'true'")
                .setParameter("autoStartConfigProperty", "autoStart")
                .getResultList()
                .stream()
                .map(identifier -> getInstance((String) identifier))
                .collect(Collectors.toList());
    }

    private static EntityManager getSession() {
        return UnitOfWork.getSettingsSession();
    }
}
