/*
 * Spring's configuration binding fills these fields through the setters. Relaxed binding maps a
 * setting such as allowed-origin-patterns to allowedOriginPatterns, and comma-separated text
 * becomes a list. Every field is boxed or a list, so a setting that is not given stays null, and a
 * reader can tell it apart from false or zero.
 */
package com.galtebex.tlx10.management.security;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * CORS settings of the prod profile, bound from the settings tlx10.cors.* (for example
 * tlx10.cors.allowed-origins=https://host1,https://host2). Unset values leave CORS closed.
 */
@Component
@ConfigurationProperties(prefix = "tlx10.cors")
public class CorsProperties {

    /**
     * Each entry is one origin, taken from one comma-separated part of the setting.
     */
    private List<String> allowedOrigins;

    private List<String> allowedOriginPatterns;

    private List<String> allowedMethods;

    /**
     * A Boolean rather than a boolean, so an absent setting is null instead of false.
     */
    private Boolean allowCredentials;

    private List<String> allowedHeaders;

    /**
     * A Long rather than a long, so an absent setting is null instead of 0.
     */
    private Long maxAge;

    public List<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    public List<String> getAllowedOriginPatterns() {
        return allowedOriginPatterns;
    }

    public void setAllowedOriginPatterns(List<String> allowedOriginPatterns) {
        this.allowedOriginPatterns = allowedOriginPatterns;
    }

    public List<String> getAllowedMethods() {
        return allowedMethods;
    }

    public void setAllowedMethods(List<String> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    public Boolean getAllowCredentials() {
        return allowCredentials;
    }

    public void setAllowCredentials(Boolean allowCredentials) {
        this.allowCredentials = allowCredentials;
    }

    public List<String> getAllowedHeaders() {
        return allowedHeaders;
    }

    public void setAllowedHeaders(List<String> allowedHeaders) {
        this.allowedHeaders = allowedHeaders;
    }

    public Long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Long maxAge) {
        this.maxAge = maxAge;
    }
}
