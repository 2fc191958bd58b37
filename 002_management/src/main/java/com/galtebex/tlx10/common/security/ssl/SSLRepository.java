package com.galtebex.tlx10.common.security.ssl;

import com.galtebex.tlx10.common.persistence.UnitOfWork;
import com.galtebex.tlx10.common.persistence.entities.domain.setting.configuration.SSLConfiguration;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Reads the SSL certificate stored for this host.
 */
public final class SSLRepository {

    private SSLRepository() {
    }

    /**
     * The SSLConfiguration of this host name, or null. Outside a unit of work it runs in one of its
     * own.
     */
    public static SSLConfiguration getCertificate() throws IOException {
        String host = InetAddress.getLocalHost().getHostName();
        boolean ownUnit = !UnitOfWork.isStarted();
        if (ownUnit) {
            UnitOfWork.start();
        }
        try {
            return (SSLConfiguration) UnitOfWork.getSingleResultOrNull(UnitOfWork.getSettingsSession()
                    .createQuery("SELECT c FROM SSLConfiguration c WHERE c.server = :server", SSLConfiguration.class)
                    .setParameter("server", host)
                    .setMaxResults(1));
        } finally {
            if (ownUnit) {
                UnitOfWork.complete();
            }
        }
    }
}
