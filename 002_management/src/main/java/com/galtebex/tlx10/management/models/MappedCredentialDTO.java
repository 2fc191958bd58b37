/*
 * A mutable bean carrying the fields of one mapping row, with plain getters and setters and no
 * validation.
 */
package com.galtebex.tlx10.management.models;

/**
 * One XREF mapping as listed by the API.
 */
public class MappedCredentialDTO {
    /**
     * A boxed Long, so it can be null when unset instead of reading as 0 the way a primitive
     * would.
     */
    private Long id;
    private String username;
    private String mappedUsername;
    private String email;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMappedUsername() {
        return mappedUsername;
    }

    public void setMappedUsername(String mappedUsername) {
        this.mappedUsername = mappedUsername;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
