/*
 * Persists a registered OAuth client of one application instance in the settings database. The id
 * has no generator, so the caller must set it before persisting. Multi-valued settings are plain
 * strings in columns sized per field, and splitting or joining them is left to the callers.
 */
package com.galtebex.tlx10.common.persistence.entities.domain.setting.oauth;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.time.Instant;

/**
 * A registered OAuth client of an application instance. List values are comma-delimited strings.
 */
@Entity
public class Client {

    @Id
    private String id;

    private String applicationInstanceId;

    /**
     * This clientId is separate from the primary key id, so the two may differ.
     */
    private String clientId;

    private Instant clientIdIssuedAt;

    private String clientSecret;

    private Instant clientSecretExpiresAt;

    private String clientName;

    @Column(length = 1000)
    private String clientAuthenticationMethods;

    @Column(length = 1000)
    private String authorizationGrantTypes;

    /**
     * The length limits the whole joined string: five redirect URIs of 900 characters each already
     * come to 4500 characters, over the 4000 limit.
     */
    @Column(length = 4000)
    private String redirectUris;

    /**
     * The same rule holds here with 1000 characters for all scopes together.
     */
    @Column(length = 1000)
    private String scopes;

    /**
     * Only a setter exists for this field, so the class itself never reads the stored form back.
     */
    @Column(length = 2000)
    private String clientSettings;

    /**
     * This must be called before persist, since the id is the only key and nothing generates it.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setApplicationInstanceId(String applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientIdIssuedAt(Instant clientIdIssuedAt) {
        this.clientIdIssuedAt = clientIdIssuedAt;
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

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientAuthenticationMethods() {
        return clientAuthenticationMethods;
    }

    public void setClientAuthenticationMethods(String clientAuthenticationMethods) {
        this.clientAuthenticationMethods = clientAuthenticationMethods;
    }

    public String getAuthorizationGrantTypes() {
        return authorizationGrantTypes;
    }

    public void setAuthorizationGrantTypes(String authorizationGrantTypes) {
        this.authorizationGrantTypes = authorizationGrantTypes;
    }

    public String getRedirectUris() {
        return redirectUris;
    }

    public void setRedirectUris(String redirectUris) {
        this.redirectUris = redirectUris;
    }

    public String getScopes() {
        return scopes;
    }

    public void setScopes(String scopes) {
        this.scopes = scopes;
    }

    public void setClientSettings(String clientSettings) {
        this.clientSettings = clientSettings;
    }
}
