package com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

/**
 * A setting of an application instance whose value is too long for ConfigurationProperty, such as
 * a PEM key.
 */
@Entity
public class ConfigurationPropertyLarge {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Lob
    private String value;

    private String applicationInstanceId;

    public ConfigurationPropertyLarge() {
    }

    public ConfigurationPropertyLarge(String name, String value, String applicationInstanceId) {
        this.name = name;
        this.value = value;
        this.applicationInstanceId = applicationInstanceId;
    }

    public String getValue() {
        return value;
    }
}
