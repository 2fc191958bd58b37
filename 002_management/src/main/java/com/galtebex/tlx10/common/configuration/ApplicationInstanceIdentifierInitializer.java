package com.galtebex.tlx10.common.configuration;

/**
 * Holds the identifier of the application instance this process runs as.
 */
public final class ApplicationInstanceIdentifierInitializer {

    private static String identifier;

    private ApplicationInstanceIdentifierInitializer() {
    }

    public static void setIdentifier(String applicationInstanceIdentifier) {
        identifier = applicationInstanceIdentifier;
    }
}
