/*
 * Carries a mapping from a username to a mapped username together with an email. The API schema
 * marks all three required, and they are set only through the constructor.
 */
package com.galtebex.tlx10.management.models;

import io.swagger.v3.oas.annotations.media.Schema;

public class UserMappingPOJO {
    @Schema(required = true)
    private String username;

    @Schema(required = true)
    private String mappedUsername;

    @Schema(required = true)
    private String email;

    public UserMappingPOJO(String username, String mappedUsername, String email) {
        this.username = username;
        this.email = email;
        this.mappedUsername = mappedUsername;
    }

    public String getUsername() {
        return username;
    }

    public String getMappedUsername() {
        return mappedUsername;
    }

    public String getEmail() {
        return email;
    }
}
