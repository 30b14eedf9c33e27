package com.adventnet.servicedesk.server.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether a port of this machine is free, that is, whether no server answers on it.
 */
public class PortCheckerUtil {

    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

    private PortCheckerUtil() {
    }

    public static PortCheckerUtil getInstance() {
        return INSTANCE;
    }

    /** True when nothing accepts a connection on the port of localhost. */
    public boolean checkPortAvailability(int port) {
        if (port <= 0 || port > 65535) {
            return true;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), CONNECT_TIMEOUT_MILLIS);
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
