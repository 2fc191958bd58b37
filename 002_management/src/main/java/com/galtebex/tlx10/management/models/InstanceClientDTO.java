/*
 * A plain mutable holder for one client's fields, with a getter and setter per field and no checks
 * or conversions. Setters keep the references they are given, so a list passed in is the same
 * object a getter later returns, and changes to it by either side show through.
 */
package com.galtebex.tlx10.management.models;

import java.time.Instant;
import java.util.List;

/**
 * An OAuth client of an instance as the API reads and writes it.
 */
public class InstanceClientDTO {
    private String clientId;
    private String clientName;
    /**
     * A primitive, so it reads as false when never set.
     */
    private boolean confidential;
    private String clientSecret;
    /**
     * An Instant is a point on the UTC timeline, and this field is null when unset.
     */
    private Instant clientSecretExpiresAt;
    /**
     * Null until set, and nothing here turns a missing list into an empty one; the same holds for
     * redirectUris and scopes.
     */
    private List<String> authorizationGrantTypes;
    private List<String> redirectUris;
    private List<String> scopes;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public void setConfidential(boolean confidential) {
        this.confidential = confidential;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public Instant getClientSecretExpiresAt() {
        return clientSecretExpiresAt;
    }

    public void setClientSecretExpiresAt(Instant clientSecretExpiresAt) {
        this.clientSecretExpiresAt = clientSecretExpiresAt;
    }

    public List<String> getAuthorizationGrantTypes() {
        return authorizationGrantTypes;
    }

    public void setAuthorizationGrantTypes(List<String> authorizationGrantTypes) {
        this.authorizationGrantTypes = authorizationGrantTypes;
    }

    public List<String> getRedirectUris() {
        return redirectUris;
    }

    public void setRedirectUris(List<String> redirectUris) {
        this.redirectUris = redirectUris;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }
}
