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

/** Directory login and the directory user import, up to the call to the directory server. */
public class ActiveDirectoryActionTest {

    private static final String ENABLED = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'ADAuthentication' AND PARAMETER = 'Enabled'";

    @Test
    public void directoryLoginNeedsADomainControllerAndIsSwitchedOff() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on")).body().contains("Incorrectdomaincontroller"));
        assertTrue(!"true".equals(first(ENABLED)));

        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO DomainInfo (DOMAINID, DOMAINNAME, ISPUBLIC) VALUES (900, 'k3.test', TRUE)");
            s.executeUpdate("INSERT INTO SDActiveDirectoryInfo (DOMAIN_ID, SERVER_NAME) VALUES ('900', 'dc.k3.test')");
        }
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
}
