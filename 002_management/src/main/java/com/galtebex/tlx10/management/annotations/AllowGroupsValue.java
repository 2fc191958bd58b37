/*
 * Group roles that AllowGroupsValidator maps to configured group names.
 */
package com.galtebex.tlx10.management.annotations;

public enum AllowGroupsValue {

    ADMIN,
    READ_ONLY
    ;
}
