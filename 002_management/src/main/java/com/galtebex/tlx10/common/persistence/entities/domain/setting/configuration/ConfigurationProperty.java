/*
 * Stores one named setting value per application instance in the settings database, in a column of
 * length 4000.
 */
package com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * One named setting of an application instance (table CONFIGURATIONPROPERTY). Global settings
 * belong to the instance DEFAULT.
 */
@Entity
public class ConfigurationProperty {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * The length 4000 sets the size of the column Hibernate creates; ConfigurationPropertyLarge
     * keeps its value in a LOB column with no such length.
     */
    @Column(length = 4000)
    private String value;

    private String applicationInstanceId;

    public ConfigurationProperty() {
    }

    public ConfigurationProperty(String name, String value, String applicationInstanceId) {
        this.name = name;
        this.value = value;
        this.applicationInstanceId = applicationInstanceId;
    }

    public String getValue() {
        return value;
    }

    /**
     * This is the only setter, so name and instance stay fixed; a changed value is written on
     * commit by the session that loaded the row.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
