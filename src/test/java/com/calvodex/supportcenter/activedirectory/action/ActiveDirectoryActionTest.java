/*
 * Drives the directory settings action as the admin. One test checks the answer of the
 * computer-account password reset; the others switch directory login and pass-through sign-in and
 * read GlobalConfig or JespaConfiguration back with SQL. Tests that turn the settings on restore
 * them in finally by saving with nothing ticked. The second test shows that such a save turns both
 * settings off.
 */
package com.calvodex.supportcenter.activedirectory.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class ActiveDirectoryActionTest {

    /**
     * This query reads the stored pass-through sign-in status as text.
     */
    private static final String SSO = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'SSO' AND PARAMETER = 'STATUS'";

    @Test
    public void computerAccountPasswordResetWithoutDomainControllerGivesTheCommandToRun() throws Exception {
        // The page is expected to carry the command line built from the account, new password and
        // domain.
        String page = new WebAppHarness().login().get("/ActiveDirectory.do?action=resetCompAcctPwd&acct=SDPHOST&domainName=CORP&newPwd=Secr3t").body();
        assertTrue(page, page.contains("cscript SetComputerPass.vbs SDPHOST /p Secr3t /d CORP"));
    }

    /** Saving with directory login unticked turns it and pass-through sign-in off, each time it is saved. */
    @Test
    public void directoryLoginIsDisabled() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // Saving twice checks that a save made while both settings are already off still answers
        // 200 and leaves them off.
        for (int i = 0; i < 2; i++) {
            assertEquals(200, browser.post("/ActiveDirectory.do", Map.of("save", "saveADAuth")).statusCode());
        }
        assertEquals("false", Requests.value("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'ADAuthentication' AND PARAMETER = 'Enabled'"));
        assertEquals("false", Requests.value("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'SSO' AND PARAMETER = 'STATUS'"));
    }

    /** Directory login and pass-through sign-in on, for a domain saved on the import screen. */
    private static WebAppHarness passThroughOn() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The import screen stores the domain keep.test, which the pass-through settings below
        // name.
        browser.post("/ImportADUsers.do", Map.of("selectOUs", "Next", "domainName", "keep.test", "serverName", "localhost:1",
                "userName", "admin", "userPassword", "x", "phone", "true"));
        // Both settings are switched on after the domain exists, giving the tests below a state to
        // change.
        browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on", "ssostatus", "on"));
        return browser;
    }

    @Test
    public void savingTheLocalPasswordLeavesPassThroughSignInOn() throws Exception {
        WebAppHarness browser = passThroughOn();
        try {
            // Saving only the local password must leave the pass-through status untouched.
            browser.post("/ActiveDirectory.do", Map.of("save", "savePassword", "localAuthPassword", "randomPassword"));
            assertEquals("true", Requests.value(SSO));
        } finally {
            browser.post("/ActiveDirectory.do", Map.of("save", "saveADAuth"));
        }
    }

    @Test
    public void passThroughSettingsWithAFieldEmptyAreNotSaved() throws Exception {
        WebAppHarness browser = passThroughOn();
        try {
            String page = browser.post("/ActiveDirectory.do", Map.of("save", "saveADAuth", "adauth", "on", "ssostatus", "on", "domainName", "keep.test",
                    "compacctname", "SDPHOST", "acctpassword", "Secr3t", "dnsServerIP", "", "bindStr", "keep.test", "site", "")).body();
            assertTrue(page, page.contains("Fill in all the mandatory fields."));
            // After the refused save, no DNS server row with an empty value may exist.
            assertEquals(0L, ((Number) Requests.value("SELECT COUNT(*) FROM JespaConfiguration WHERE JESPACONFIG_KEY = 'jespa.dns.servers' AND JESPACONFIG_VALUE = ''")).longValue());
        } finally {
            browser.post("/ActiveDirectory.do", Map.of("save", "saveADAuth"));
        }
    }
}
