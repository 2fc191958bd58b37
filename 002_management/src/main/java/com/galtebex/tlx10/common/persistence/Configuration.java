/*
 * Per-instance settings over ConfigurationProperty rows keyed by instance id and name. getInstance
 * makes a new object each call holding only the id; every method queries through
 * UnitOfWork.getSettingsSession, so calls belong inside a unit of work with that session open.
 * Reads take one row through setMaxResults(1) and getSingleResultOrNull; writes either change the
 * loaded entity, saved when the session flushes, or persist a new row.
 */
package com.galtebex.tlx10.common.persistence;

import com.galtebex.tlx10.common.configuration.ConfigurationProperties;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.ConfigurationProperty;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.ConfigurationPropertyLarge;

/**
 * The settings of one application instance, read and written in the settings session of the
 * current unit of work. Global settings belong to the instance DEFAULT.
 */
public class Configuration {

    private final String applicationInstanceId;

    private Configuration(String applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
    }

    public static Configuration getInstance(String applicationInstanceId) {
        return new Configuration(applicationInstanceId);
    }

    /**
     * The stored value, or null when the property is not set.
     */
    public String getPropertyValue(String name) {
        // Null both when no row exists and when the stored value is null.
        ConfigurationProperty property = getProperty(name);
        return property != null ? property.getValue() : null;
    }

    public void updatePropertyValue(String name, String value) {
        ConfigurationProperty property = getProperty(name);
        if (property == null) {
            UnitOfWork.getSettingsSession().persist(new ConfigurationProperty(name, value, applicationInstanceId));
        } else {
            property.setValue(value);
        }
    }

    public void deletePropertyValue(String name) {
        // A bulk delete: a matching entity already loaded in this session keeps its old value in
        // memory, and a missing name deletes nothing without error.
        UnitOfWork.getSettingsSession()
                .createQuery("DELETE FROM ConfigurationProperty c WHERE c.applicationInstanceId = :identifier AND c.name = :name")
                .setParameter("identifier", applicationInstanceId)
                .setParameter("name", name)
                .executeUpdate();
    }

    public ConfigurationPropertyLarge getConfigurationPropertyLarge(String name) {
        return (ConfigurationPropertyLarge) UnitOfWork.getSingleResultOrNull(UnitOfWork.getSettingsSession()
                .createQuery("SELECT c FROM ConfigurationPropertyLarge c WHERE c.applicationInstanceId = :identifier AND c.name = :name", ConfigurationPropertyLarge.class)
                .setParameter("identifier", applicationInstanceId)
                .setParameter("name", name)
                .setMaxResults(1));
    }

    /**
     * Queries with this object's id, so it finds the group only when that id is the instance the
     * global value is stored under.
     */
    public String getAdminGroup() {
        return getPropertyValue(ConfigurationProperties.ADMIN_GROUP);
    }

    public String getReadOnlyGroup() {
        return getPropertyValue(ConfigurationProperties.READ_ONLY_GROUP);
    }

    /**
     * If several rows share id and name, the query has no ORDER BY, so which one comes back is not
     * fixed.
     */
    private ConfigurationProperty getProperty(String name) {
        return (ConfigurationProperty) UnitOfWork.getSingleResultOrNull(UnitOfWork.getSettingsSession()
                .createQuery("SELECT c FROM ConfigurationProperty c WHERE c.applicationInstanceId = :identifier AND c.name = :name", ConfigurationProperty.class)
                .setParameter("identifier", applicationInstanceId)
                .setParameter("name", name)
                .setMaxResults(1));
    }
}
