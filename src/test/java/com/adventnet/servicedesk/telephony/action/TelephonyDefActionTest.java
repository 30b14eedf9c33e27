/*
 * Works with the seeded telephony service 1 through TelephonyDef.do. The tests save its server and
 * check the settings page, then enable and disable it, reading ENABLESERVICE through
 * ContactsTest.scalar.
 */
package com.adventnet.servicedesk.telephony.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class TelephonyDefActionTest {

    @Test
    public void serverIsConfiguredShownAndNotEnabledWithoutAnAnswer() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The user name carries System.nanoTime, so the page check finds the value saved by this
        // run.
        String user = "pbx" + System.nanoTime();
        browser.post("/TelephonyDef.do", Map.of("addTelephonySetting", "Save", "telephonyServiceID", "1", "telephonyHost", "127.0.0.1",
                "userName", user, "userPwd", "secret", "telephonyPort", "1", "jtapiLink", ""));
        String page = browser.get("/TelephonyDef.do?action=showAsterisk").body();
        // The page is the assertion's message, shown on failure.
        assertTrue(page, page.contains("value=\"" + user + "\"") && page.contains("value=\"1\""));
        assertTrue(browser.get("/TelephonyDef.do?action=Enable&serviceId=1").body().contains("<TYPE>Exception</TYPE>"));
        assertEquals(Boolean.FALSE, scalar("SELECT ENABLESERVICE FROM TelephonyService WHERE SERVICEID = 1"));
        assertTrue(browser.get("/TelephonyDef.do?action=Disable&serviceId=1").body().contains("<TYPE>Success</TYPE>"));
    }

    /** A service still marked enabled after a restart, with no listener running, can be disabled. */
    @Test
    public void enabledServiceWithoutARunningListenerIsDisabled() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The row is marked enabled straight in the table, so no listener has been started for it.
        Requests.update("UPDATE TelephonyService SET ENABLESERVICE = TRUE WHERE SERVICEID = 1");
        try {
            assertTrue(browser.get("/TelephonyDef.do?action=Disable&serviceId=1").body().contains("<TYPE>Success</TYPE>"));
            assertEquals(Boolean.FALSE, scalar("SELECT ENABLESERVICE FROM TelephonyService WHERE SERVICEID = 1"));
        } finally {
            // Restores the disabled flag even when Disable or the assertion failed.
            Requests.update("UPDATE TelephonyService SET ENABLESERVICE = FALSE WHERE SERVICEID = 1");
        }
    }
}
