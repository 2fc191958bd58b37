/*
 * Keeps, for each thread, one open Hibernate session with a begun transaction for each of two
 * databases, settings and mapping, and holds the two session factories that all threads share.
 * getSettingsSession and getMappingSession open a session lazily through getFactory. getFactory
 * builds each factory from the connection keys in tl.properties and rebuilds both when the config
 * folder changes. complete or rollback then ends both of the calling thread's sessions and clears
 * its started flag; until one runs, the sessions stay bound to the thread. The factory fields are
 * changed only under the class lock, which getFactory, destroy and reloadMappingSession all hold.
 */
package com.galtebex.tlx10.common.persistence;

import com.galtebex.tlx10.common.configuration.ApplicationConfiguration;
import com.galtebex.tlx10.common.persistence.entities.domain.mapping.Credential;
import com.galtebex.tlx10.common.persistence.entities.domain.mapping.audit.AdministrativeActionHistory;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.audit.LogonHistory;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.ConfigurationProperty;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.ConfigurationPropertyLarge;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.SSLConfiguration;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.oauth.Client;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One unit of work per thread over the settings and the mapping database. Sessions are opened on
 * first use, each with its own transaction, and committed by complete(). The connections are read
 * from config/tl.properties (keys settings.url/username/password and mapping.url/username/password);
 * Hibernate keeps the schema up to date.
 */
public final class UnitOfWork {

    private static final Logger log = LoggerFactory.getLogger(UnitOfWork.class);

    private static final String TL_PROPERTIES = "tl.properties";
    /**
     * Each database name serves both to pick the factory in getFactory and as the key prefix in
     * tl.properties, so MAPPING reads mapping.url, mapping.username and mapping.password.
     */
    private static final String SETTINGS = "settings";
    private static final String MAPPING = "mapping";

    /**
     * Only the entity classes listed here are known to sessions of the settings database;
     * MAPPING_ENTITIES does the same for the mapping database.
     */
    private static final Class<?>[] SETTINGS_ENTITIES = {ConfigurationProperty.class, ConfigurationPropertyLarge.class,
            SSLConfiguration.class, Client.class, LogonHistory.class};
    private static final Class<?>[] MAPPING_ENTITIES = {Credential.class, AdministrativeActionHistory.class};

    private static SessionFactory settingsFactory;
    private static SessionFactory mappingFactory;
    /**
     * The config folder the current factories were built from; it is null until the first
     * getFactory call, so that call always takes the reset branch.
     */
    private static Path factoriesConfigFolder;

    /**
     * Used as a marker: isStarted tests only for presence, so any value set counts and remove() is
     * what ends it.
     */
    private static final ThreadLocal<Boolean> started = new ThreadLocal<>();
    /**
     * Each thread's open session per database, with the transaction begun in getSession; end()
     * removes it.
     */
    private static final ThreadLocal<Session> settingsSession = new ThreadLocal<>();
    private static final ThreadLocal<Session> mappingSession = new ThreadLocal<>();

    private UnitOfWork() {
    }

    public static void start() {
        started.set(Boolean.TRUE);
    }

    public static boolean isStarted() {
        return started.get() != null;
    }

    /**
     * Commits and closes the sessions of this thread's unit of work. Nothing happens when none is
     * open.
     */
    public static void complete() {
        endAll(true);
    }

    /**
     * Rolls back and closes the sessions of this thread's unit of work.
     */
    public static void rollback() {
        endAll(false);
    }

    private static void endAll(boolean commit) {
        // The nested finally blocks end the mapping session and clear the started flag even when
        // ending the settings session throws. If both throw, the exception from the mapping side
        // is the one that propagates.
        try {
            end(settingsSession, commit);
        } finally {
            try {
                end(mappingSession, commit);
            } finally {
                started.remove();
            }
        }
    }

    private static void end(ThreadLocal<Session> holder, boolean commit) {
        Session session = holder.get();
        if (session == null) {
            return;
        }
        // The session is removed before the commit, so a failing commit or close still leaves the
        // thread without it, and the next getSession opens a fresh one.
        holder.remove();
        try {
            Transaction transaction = session.getTransaction();
            // A transaction the caller already committed or rolled back is inactive and left
            // alone; only the session is closed.
            if (transaction.isActive()) {
                // A transaction marked rollback-only is rolled back even from complete(), so
                // complete() does not always commit.
                if (commit && !transaction.getRollbackOnly()) {
                    transaction.commit();
                } else {
                    transaction.rollback();
                }
            }
        } finally {
            session.close();
        }
    }

    /**
     * Closes both databases; they are opened again on next use.
     */
    public static synchronized void destroy() {
        // rollback() ends only the calling thread's sessions before the shared factories are
        // closed.
        rollback();
        settingsFactory = close(settingsFactory);
        mappingFactory = close(mappingFactory);
    }

    public static Session getSettingsSession() {
        return getSession(settingsSession, SETTINGS);
    }

    public static Session getMappingSession() {
        return getSession(mappingSession, MAPPING);
    }

    private static Session getSession(ThreadLocal<Session> holder, String database) {
        Session session = holder.get();
        if (session == null) {
            // Opening a session also marks the unit of work as started, so isStarted() is true
            // after any session use, even without an explicit start().
            start();
            session = getFactory(database).openSession();
            session.beginTransaction();
            holder.set(session);
        }
        return session;
    }

    private static synchronized SessionFactory getFactory(String database) {
        // The databases follow the config folder: when it changes, they are opened again from there.
        Path configFolder = ApplicationConfiguration.getConfigFolder();
        // This is also true on the first call, while factoriesConfigFolder is null. Example: the
        // folder moves from A to B; a settings request closes both factories, records B and builds
        // only the settings factory, and the mapping factory is built on its own first request.
        if (!configFolder.equals(factoriesConfigFolder)) {
            settingsFactory = close(settingsFactory);
            mappingFactory = close(mappingFactory);
            factoriesConfigFolder = configFolder;
        }
        // Any name other than SETTINGS selects the mapping factory.
        if (SETTINGS.equals(database)) {
            if (settingsFactory == null) {
                settingsFactory = buildFactory(SETTINGS, SETTINGS_ENTITIES);
            }
            return settingsFactory;
        }
        if (mappingFactory == null) {
            mappingFactory = buildFactory(MAPPING, MAPPING_ENTITIES);
        }
        return mappingFactory;
    }

    /**
     * The single result, or null when the query finds nothing.
     */
    public static Object getSingleResultOrNull(Query query) {
        try {
            // More than one row still throws NonUniqueResultException; only the no-row case
            // becomes null.
            return query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Tries a connection to the mapping database as tl.properties names it now.
     */
    public static boolean testConnection() {
        try {
            // The file is read anew on each call, so edits made after the factories were built are
            // tested here before any reload.
            Properties props = loadProperties();
            try (Connection connection = DriverManager.getConnection(props.getProperty(MAPPING + ".url"),
                    props.getProperty(MAPPING + ".username", ""), props.getProperty(MAPPING + ".password", ""))) {
                // isValid waits at most 5 seconds. Any failure, such as a missing file or url, is
                // logged and returned as false.
                return connection.isValid(5);
            }
        } catch (Exception e) {
            log.warn("Mapping database connection failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Reopens the mapping database with the connection settings tl.properties holds now.
     */
    public static synchronized void reloadMappingSession() {
        // This thread's open mapping session is committed first because it belongs to the factory
        // about to be closed.
        end(mappingSession, true);
        mappingFactory = close(mappingFactory);
        // If building throws, mappingFactory stays null from the close above, and the next
        // getFactory call tries to build it again.
        mappingFactory = buildFactory(MAPPING, MAPPING_ENTITIES);
    }

    private static SessionFactory close(SessionFactory factory) {
        if (factory != null) {
            factory.close();
        }
        // Always null, so a caller clears its field in the same assignment.
        return null;
    }

    private static Properties loadProperties() throws IOException {
        Properties props = new Properties();
        // The config folder is looked up at call time, the same folder getFactory compares
        // against.
        try (InputStream is = new FileInputStream(ApplicationConfiguration.getConfigFolder().resolve(TL_PROPERTIES).toFile())) {
            props.load(is);
        }
        return props;
    }

    private static SessionFactory buildFactory(String database, Class<?>[] entities) {
        Properties props;
        try {
            props = loadProperties();
        } catch (IOException e) {
            // A missing or unreadable tl.properties makes the first session request for that
            // database fail with this unchecked exception.
            throw new IllegalStateException("Cannot read " + TL_PROPERTIES + ": " + e.getMessage(), e);
        }
        // The update mode runs at every factory build, including rebuilds after a folder change,
        // and only adds tables and columns for the listed entities.
        StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.JAKARTA_JDBC_URL, props.getProperty(database + ".url"))
                .applySetting(AvailableSettings.JAKARTA_JDBC_USER, props.getProperty(database + ".username", ""))
                .applySetting(AvailableSettings.JAKARTA_JDBC_PASSWORD, props.getProperty(database + ".password", ""))
                .applySetting(AvailableSettings.HBM2DDL_AUTO, "update")
                .build();
        try {
            MetadataSources sources = new MetadataSources(registry);
            for (Class<?> entity : entities) {
                sources.addAnnotatedClass(entity);
            }
            return sources.buildMetadata().getSessionFactoryBuilder()
                    .applyEntityNotFoundDelegate((entityName, id) -> {
                        throw new EntityNotFoundException(entityName + " with id " + id + " not found");
                    })
                    .build();
        } catch (RuntimeException e) {
            // The registry built above is destroyed when metadata or factory building fails, so it
            // is not left behind.
            StandardServiceRegistryBuilder.destroy(registry);
            throw e;
        }
    }
}
