package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

/** Directory login and the directory user import screen (the import itself: ADImporterTest). */
public class ActiveDirectoryActionTest {

    private static final String ENABLED = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'ADAuthentication' AND PARAMETER = 'Enabled'";

    @Test
    public void directoryLoginNeedsADomainControllerAndIsSwitchedOff() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on")).body().contains("the domain controller is incorrect"));
        assertTrue(!"true".equals(first(ENABLED)));

        publicDomain(browser, "k3.test", true);
        browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on"));
        assertEquals("true", first(ENABLED));
        browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
        assertEquals("false", first(ENABLED));
    }

    @Test
    public void userImportStartsWithTheFieldsToCopy() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/ImportADUsers.do?action=contact").body().contains("domainName"));
        assertEquals(true, first("SELECT PHONE FROM ImportADFields WHERE DEPARTMENTID = 2"));
    }

    @Test
    public void passThroughSignInFollowsItsSwitchWhileDirectoryLoginIsOn() throws Exception {
        String sso = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'SSO' AND PARAMETER = 'STATUS'";
        WebAppHarness browser = new WebAppHarness().login();
        try {
            publicDomain(browser, "sso.test", true);
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
            assertEquals("false", first(sso));
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on", "ssostatus", "on"));
            assertEquals("true", first(sso));
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on"));
            assertEquals("false", first(sso));
        } finally {
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
            publicDomain(browser, "sso.test", false);
        }
    }

    /**
     * A domain with its controller saved on the import screen; public or not is the domain list of the
     * login page, which no screen here writes.
     */
    private static void publicDomain(WebAppHarness browser, String name, boolean isPublic) throws Exception {
        browser.post("/ImportADUsers.do", Map.of("selectOUs", "Next", "domainName", name, "serverName", "localhost:1",
                "userName", "admin", "userPassword", "x", "phone", "true"));
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE DomainInfo SET ISPUBLIC = " + isPublic + " WHERE DOMAINNAME = '" + name + "'");
        }
    }
}
