/*
 * Setting names as string constants, each annotated with TLConfigurationProperty so code reading
 * fields by reflection gets its category, label, input type, required flag and order. The
 * constant's value is the stored key that Configuration queries by name. sortOrder counts within a
 * category, and the global SECURITY entries reuse 1 and 2 next to the per-instance ones.
 */
package com.galtebex.tlx10.common.configuration;

import com.galtebex.tlx10.common.configuration.annotations.TLConfigurationProperty;
import com.galtebex.tlx10.common.configuration.annotations.TLConfigurationProperty.Category;
import com.galtebex.tlx10.common.configuration.annotations.TLConfigurationProperty.FieldType;

/**
 * Names of the stored settings. Per instance unless isGlobal; global ones are stored under the
 * instance DEFAULT.
 */
public final class ConfigurationProperties {

    @TLConfigurationProperty(category = Category.SERVER, isRequired = true, friendlyName = "Port", fieldType = FieldType.NUMBER, sortOrder = 1)
    public static final String PORT = "Port";

    @TLConfigurationProperty(category = Category.SERVER, friendlyName = "Start with the management service", fieldType = FieldType.BOOLEAN, sortOrder = 2)
    public static final String AUTO_START = "autoStart";

    /**
     * A SELECT field; OptionsHelper supplies its choices by matching this constant's value.
     */
    @TLConfigurationProperty(category = Category.SECURITY, isRequired = true, friendlyName = "Authentication type", fieldType = FieldType.SELECT, sortOrder = 1)
    public static final String AUTHENTICATION_TYPE = "AuthenticationType";

    @TLConfigurationProperty(category = Category.SECURITY, friendlyName = "Use SSL", fieldType = FieldType.BOOLEAN, sortOrder = 2)
    public static final String USE_SSL = "useSSL";

    @TLConfigurationProperty(isGlobal = true, category = Category.SECURITY, friendlyName = "Admin group", sortOrder = 1)
    public static final String ADMIN_GROUP = "AdminGroup";

    @TLConfigurationProperty(isGlobal = true, category = Category.SECURITY, friendlyName = "Read-only group", sortOrder = 2)
    public static final String READ_ONLY_GROUP = "ReadOnlyGroup";

    /**
     * No instances; only the constants are used.
     */
    private ConfigurationProperties() {
    }
}
