package com.adventnet.servicedesk.telephony.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import localservice.AsteriskManagerReplacement;
import support.Requests;
import support.WebAppHarness;

/**
 * Enabling a telephony service on the telephony screen connects the code to the telephony server
 * its rows point at (host localhost and a port of this machine); a call to a technician's line
 * then reaches the code's call handling.
 */
public class TelephonyServersTest {

    /**
     * The Asterisk listener, connected to a local replacement of the manager interface, holds a
     * call that dials a technician's SIP account for that account.
     */
    @Test
    public void asteriskCallToATechniciansSipAccountIsHeldForIt() throws Exception {
        AsteriskManagerReplacement ami = new AsteriskManagerReplacement(0, "sdmanager", "amp111");
        WebAppHarness web = new WebAppHarness().login();
        long service = addService(web, "Asterisk", ami.getPort(), "sdmanager", "amp111", "", "UPDATE HelpDeskCrew SET SIPUSER = '201' WHERE TECHNICIANID = 1");
        try {
            assertTrue(web.get("/TelephonyDef.do?action=Enable&serviceId=" + service).body().contains("<TYPE>Success</TYPE>"));

            ami.incomingCall("5550142", "Carol Caller", "201");
            Hashtable calls = AsteriskChangeListener.getInstance().getCallDetails("201");
            for (int i = 0; i < 50 && calls.containsKey("201"); i++) {
                Thread.sleep(100);
                calls = AsteriskChangeListener.getInstance().getCallDetails("201");
            }
            Hashtable call = (Hashtable) calls.values().iterator().next();
            assertEquals("5550142", call.get("callerNum"));
            assertEquals("Carol Caller", call.get("callerName"));
        } finally {
            web.get("/TelephonyDef.do?action=Disable&serviceId=" + service);
            removeServer(service);
            ami.stop();
        }
    }

    /** Enabling Asterisk before its server is saved fails, and does not keep the server saved next from starting. */
    @Test
    public void asteriskEnabledBeforeItsServerIsSavedStartsOnceSaved() throws Exception {
        AsteriskManagerReplacement ami = new AsteriskManagerReplacement(0, "sdmanager", "amp111");
        WebAppHarness web = new WebAppHarness().login();
        long service = ((Number) Requests.value("SELECT SERVICEID FROM TelephonyService WHERE SERVICENAME = 'Asterisk'")).longValue();
        removeServer(service);
        try {
            assertTrue(web.get("/TelephonyDef.do?action=Enable&serviceId=" + service).body().contains("<TYPE>Exception</TYPE>"));
            addService(web, "Asterisk", ami.getPort(), "sdmanager", "amp111", "", "UPDATE HelpDeskCrew SET SIPUSER = '201' WHERE TECHNICIANID = 1");
            assertEquals(Boolean.TRUE, Requests.value("SELECT ENABLESERVICE FROM TelephonyService WHERE SERVICEID = ?", service));
        } finally {
            web.get("/TelephonyDef.do?action=Disable&serviceId=" + service);
            removeServer(service);
            ami.stop();
        }
    }

    /**
     * The Avaya call server logs in to a host speaking the line protocol of the JTAPI stand-in and
     * listens on the technicians' extensions; a ringing extension is queued and logged with the
     * caller.
     */
    @Test
    public void avayaRingingExtensionReachesTheCallHandling() throws Exception {
        BlockingQueue<String> handled = new LinkedBlockingQueue<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                handled.add(String.valueOf(record.getMessage()));
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger(AvayaCallServer.class.getName());
        log.addHandler(handler);
        BlockingQueue<PrintWriter> sessions = new LinkedBlockingQueue<PrintWriter>();
        try (ServerSocket host = new ServerSocket(0)) {
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = host.accept();
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        out.println(line.startsWith("SERVICES") ? "AVAYA#CM#CSTA#AES" : line.equals("LOGIN AVAYA#CM#CSTA#AES agent pw") ? "OK" : "NO");
                        sessions.add(out);
                    }
                } catch (Exception e) {
                    // the host is closed
                }
            });
            accept.setDaemon(true);
            accept.start();
            WebAppHarness web = new WebAppHarness().login();
            long service = addService(web, "Avaya", host.getLocalPort(), "agent", "pw", "AVAYA#CM#CSTA#AES", "UPDATE HelpDeskCrew SET EXTENSION = '4100' WHERE TECHNICIANID = 1");
            try {
                assertTrue(web.get("/TelephonyDef.do?action=Enable&serviceId=" + service).body().contains("<TYPE>Success</TYPE>"));
                sessions.poll(5, TimeUnit.SECONDS);
                sessions.poll(5, TimeUnit.SECONDS).println("RING 5550199 4100");
                String message;
                do {
                    message = handled.poll(5, TimeUnit.SECONDS);
                } while (message != null && !message.startsWith("Call received from: 5550199"));
                assertTrue(message != null);
                // the settings screen lists the host's services to choose the link from
                assertTrue(web.get("/TelephonyDef.do?action=getTLink&teleHost=localhost&telePort=" + host.getLocalPort()).body().contains("AVAYA#CM#CSTA#AES"));
            } finally {
                web.get("/TelephonyDef.do?action=Disable&serviceId=" + service);
                removeServer(service);
            }
        } finally {
            log.removeHandler(handler);
        }
    }

    /** The screen's own settings tests find the service unconfigured again, and the administrator without a line. */
    private static void removeServer(long service) throws Exception {
        Requests.update("DELETE FROM TelephonyServer WHERE SERVICEID = ?", service);
        Requests.update("UPDATE HelpDeskCrew SET SIPUSER = NULL, EXTENSION = NULL WHERE TECHNICIANID = 1");
    }

    /** The technician's line, then the seeded service's server saved on the telephony screen (host localhost, the port, the login). */
    private static long addService(WebAppHarness web, String name, int port, String user, String password, String link, String technicianLine) throws Exception {
        long service = ((Number) Requests.value("SELECT SERVICEID FROM TelephonyService WHERE SERVICENAME = ?", name)).longValue();
        removeServer(service);
        // The administrator's line (the technician form writes it) is set here.
        Requests.update(technicianLine);
        web.post("/TelephonyDef.do", Map.of("addTelephonySetting", "Save", "telephonyServiceID", String.valueOf(service), "telephonyHost", "localhost",
                "userName", user, "userPwd", password, "telephonyPort", String.valueOf(port), "jtapiLink", link));
        return service;
    }
}
