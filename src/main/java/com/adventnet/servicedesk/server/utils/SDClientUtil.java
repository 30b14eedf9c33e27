package com.adventnet.servicedesk.server.utils;

/**
 * Used by the command-line tools to learn whether the web application is running, which they must
 * not disturb.
 */
public class SDClientUtil {

    /**
     * True when the web server answers on its port: the system property jetty.http.port, else
     * jetty.port, else 8080, the port of mvn jetty:run.
     */
    public boolean isServerAlreadyRunning() {
        String port = System.getProperty("jetty.http.port", System.getProperty("jetty.port", "8080"));
        return !PortCheckerUtil.getInstance().checkPortAvailability(Integer.parseInt(port));
    }
}
