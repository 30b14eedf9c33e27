/*
 * Checks the directory login switch, the pass-through sign-in switch and the start of the user
 * import screen through ActiveDirectoryAction.do and ImportADUsers.do. The switches are read back
 * from GlobalConfig. saveDomain first saves a domain on the import screen, and the login switch is
 * then saved for it. Posting a form without a checkbox field turns that switch off.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** Directory login and the directory user import screen (the import itself: ADImporterTest). */
public class ActiveDirectoryActionTest {

    /**
     * PARAMVALUE is cast to VARCHAR so first answers a string that compares against "true" or
     * "false".
     */
    private static final String ENABLED = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'ADAuthentication' AND PARAMETER = 'Enabled'";

    @Test
    public void directoryLoginIsSwitchedOnForADomainSavedOnTheImportScreenAndOff() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        saveDomain(browser, "k3.test");
        browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on"));
        assertEquals("true", first(ENABLED));
        // Leaving out "adauth" is how the form sends an unticked box, which turns directory login
        // off.
        browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
        assertEquals("false", first(ENABLED));
    }

    @Test
    public void userImportStartsWithTheFieldsToCopy() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/ImportADUsers.do?action=contact").body().contains("domainName"));
        // Expects department 2's ImportADFields row to have its PHONE field set.
        assertEquals(true, first("SELECT PHONE FROM ImportADFields WHERE DEPARTMENTID = 2"));
    }

    @Test
    public void passThroughSignInFollowsItsSwitchWhileDirectoryLoginIsOn() throws Exception {
        String sso = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'SSO' AND PARAMETER = 'STATUS'";
        WebAppHarness browser = new WebAppHarness().login();
        try {
            saveDomain(browser, "sso.test");
            // With directory login off, the pass-through switch reads "false".
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
            assertEquals("false", first(sso));
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on", "ssostatus", "on"));
            // With both boxes ticked, the switch reads "true"; dropping ssostatus while adauth
            // stays on turns it back to "false".
            assertEquals("true", first(sso));
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on"));
            assertEquals("false", first(sso));
        } finally {
            // Turns directory login off again even when an assertion fails, so later tests start
            // with it off.
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
        }
    }

    /** A domain with its controller, saved on the import screen. */
    private static void saveDomain(WebAppHarness browser, String name) throws Exception {
        // Posting selectOUs=Next with a domain, controller, credentials and phone=true saves the
        // domain and marks the phone field for copying.
        browser.post("/ImportADUsers.do", Map.of("selectOUs", "Next", "domainName", name, "serverName", "localhost:1",
                "userName", "admin", "userPassword", "x", "phone", "true"));
    }
}
