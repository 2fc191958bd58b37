/*
 * Field annotation kept at run time, so reflection such as OptionsHelper's getAnnotation can read
 * it. Only category has no default; an otherwise bare use is a text field, not global, not
 * required, with no subcategory, parent or label, and order 0.
 */
package com.galtebex.tlx10.common.configuration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant of ConfigurationProperties as a setting shown by the configuration API.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TLConfigurationProperty {

    boolean isGlobal() default false;

    Category category();

    boolean isRequired() default false;

    boolean isSubCategorySelector() default false;

    SubCategory subCategory() default SubCategory.NONE;

    String parentPropertyName() default "";

    String friendlyName() default "";

    /**
     * OptionsHelper offers "true" and "false" for BOOLEAN and an empty array for other types,
     * apart from the authentication setting.
     */
    FieldType fieldType() default FieldType.TEXT;

    int sortOrder() default 0;

    enum Category {
        SERVER("Server"),
        SECURITY("Security");

        private final String name;

        Category(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * NONE, with an empty name, is the only subcategory.
     */
    enum SubCategory {
        NONE("");

        private final String name;

        SubCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    enum FieldType {
        TEXT("text"),
        NUMBER("number"),
        BOOLEAN("boolean"),
        SELECT("select");

        private final String name;

        FieldType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
