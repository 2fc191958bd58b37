/*
 * Reads static String constants by reflection and turns access failures into unchecked errors.
 */
package com.galtebex.tlx10.common.util;

import java.lang.reflect.Field;

public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * The value of a static String constant.
     */
    public static String getStringConstantValue(Field field) {
        try {
            // The null target only works for a static field, and this call does not change the
            // field's accessibility.
            return (String) field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read constant " + field.getName(), e);
        }
    }
}
