package com.adventnet.servicedesk.asset.discovery;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Reachability of a host ("host" or "host:port"). */
public class IpUtil {

    /** True when the host answers, or when its LDAP port (or the given port) takes a connection. */
    public boolean ping(String server) throws Exception {
        String host = server.indexOf(':') > 0 ? server.substring(0, server.indexOf(':')) : server;
        int port = server.indexOf(':') > 0 ? Integer.parseInt(server.substring(server.indexOf(':') + 1)) : 389;
        if (InetAddress.getByName(host).isReachable(3000)) {
            return true;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
