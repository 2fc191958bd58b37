package com.galtebex.tlx10.common.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class PortUtil {

    private static final int CONNECT_TIMEOUT_MILLIS = 500;

    private PortUtil() {
    }

    /**
     * True when something accepts connections on the port of this machine.
     */
    public static boolean isLocalPortInUse(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The given port, or the first one after it that is free.
     */
    public static int nextAvailablePort(int port) {
        while (isLocalPortInUse(port)) {
            port++;
        }
        return port;
    }
}
