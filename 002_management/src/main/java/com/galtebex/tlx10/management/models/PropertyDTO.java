/*
 * Immutable description of one configuration property shown on a settings form. It holds the
 * value, category and subcategory, parent property, display label, field type, sort position and
 * an optional list of choices. Every field is set once in the constructor and only read
 * afterwards.
 */
package com.galtebex.tlx10.management.models;

public class PropertyDTO {
    final String category;
    final String propertyName;
    final String propertyValue;
    final boolean isRequired;
    final boolean isSubCategorySelector;
    final String subCategory;
    final String parentPropertyName;
    final String friendlyName;
    final String fieldType;
    final int sortOrder;
    final String[] options;

    /**
     * The parameter order differs from the field order: propertyName and propertyValue come before
     * category, and subCategory comes before parentPropertyName, so positional calls must follow
     * this list.
     */
    public PropertyDTO(final String propertyName,
                       final String propertyValue,
                       final String category,
                       final boolean isRequired,
                       final boolean isSubCategorySelector,
                       final String subCategory,
                       final String parentPropertyName,
                       final String friendlyName,
                       final String fieldType,
                       final int sortOrder,
                       final String... options) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.category = category;
        this.isRequired = isRequired;
        this.isSubCategorySelector = isSubCategorySelector;
        this.parentPropertyName = parentPropertyName;
        this.subCategory = subCategory;
        this.friendlyName = friendlyName;
        this.fieldType = fieldType;
        this.sortOrder = sortOrder;
        // Passing no options stores null rather than an empty array, so callers of getOptions must
        // handle null. A non-empty varargs array is kept by reference. An explicit null array
        // throws NullPointerException on the length check.
        this.options = options.length > 0 ? options : null;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getCategory() {
        return category;
    }

    public boolean isSubCategorySelector() {
        return this.isSubCategorySelector;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getParentPropertyName() {
        return parentPropertyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String[] getOptions() {
        return options;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
