package com.galtebex.tlx10.common.configuration;

import com.galtebex.tlx10.common.configuration.annotations.TLConfigurationProperty;
import com.galtebex.tlx10.common.util.ReflectionUtil;

import java.lang.reflect.Field;

/**
 * The choices offered for a setting: the authentication types, or true/false for a flag.
 */
public final class OptionsHelper {

    private static final String[] AUTHENTICATION_TYPES = {"Basic", "Windows", "OAuth"};
    private static final String[] BOOLEAN_OPTIONS = {"true", "false"};

    private OptionsHelper() {
    }

    /**
     * An empty array for settings without fixed choices.
     */
    public static String[] getOptionsByProperty(Field field) {
        if (ConfigurationProperties.AUTHENTICATION_TYPE.equals(ReflectionUtil.getStringConstantValue(field))) {
            return AUTHENTICATION_TYPES.clone();
        }
        TLConfigurationProperty annotation = field.getAnnotation(TLConfigurationProperty.class);
        if (annotation != null && annotation.fieldType() == TLConfigurationProperty.FieldType.BOOLEAN) {
            return BOOLEAN_OPTIONS.clone();
        }
        return new String[0];
    }
}
