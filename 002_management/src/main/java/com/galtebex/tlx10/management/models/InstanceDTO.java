/*
 * Holds one instance's port, running flag, derived address and connection options. The String port
 * setter parses the port, probes whether that local port is in use and rebuilds the url. The
 * three-argument constructor instead takes the running flag as given. Both paths resolve the local
 * host address and can throw UnknownHostException.
 */
package com.galtebex.tlx10.management.models;

import com.galtebex.tlx10.common.util.PortUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InstanceDTO {
    private String identifier;
    private int port;
    /**
     * Boxed flag that starts as false; setRunning can still store null, and getRunning returns it
     * unchanged.
     */
    private Boolean isRunning = false;
    private String url;
    private String authenticationType;
    private boolean autoStart;
    private boolean useSSL;
    private boolean useJWT;

    public InstanceDTO() {
    }

    public InstanceDTO(String identifier, int port, boolean isRunning) throws UnknownHostException {
        this.identifier = identifier;
        this.port = port;
        this.isRunning = isRunning;
        this.url = this.getUrl(String.valueOf(port));
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The url is built from the raw string, not the parsed int, so "0080" sets port to 80 but
     * leaves the url ending in ":0080". A non-numeric value throws NumberFormatException before
     * any field changes.
     */
    public void setPort(String port) throws UnknownHostException {
        this.port = Integer.parseInt(port);
        this.isRunning = PortUtil.isLocalPortInUse(this.port);
        this.url = this.getUrl(port);
    }
    /**
     * Looks up the local host address on every call and appends the port with no scheme, so
     * address A and port "8080" give "A:8080".
     */
    private String getUrl(String port) throws UnknownHostException {
        String address = InetAddress.getLocalHost().getHostAddress();
        return address + ":" + port;
    }

    public void setRunning(Boolean running) {
        isRunning = running;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public int getPort() {
        return this.port;
    }

    public String getUrl() {
        return this.url;
    }

    public Boolean getRunning() {
        return isRunning;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isUseJWT() {
        return this.useJWT;
    }

    public void setUseJWT(boolean useJWT) {
        this.useJWT = useJWT;
    }
}
