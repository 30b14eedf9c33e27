package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.setup.util.ADImporterTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import support.WebAppHarness;

/** Directory login and the directory user import: the OUs offered and the users imported as technicians. */
public class ActiveDirectoryActionTest {

    private static final String ENABLED = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'ADAuthentication' AND PARAMETER = 'Enabled'";

    @Test
    public void directoryLoginNeedsADomainControllerAndIsSwitchedOff() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on")).body().contains("the domain controller is incorrect"));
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

    @Test
    public void userImportListsTheOUsAndImportsTheirUsersAsTechnicians() throws Exception {
        InMemoryDirectoryServer ldap = ADImporterTest.directory("tec", "kfox", "Kim Fox", "555-0300");
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('tec.test')");
            WebAppHarness browser = new WebAppHarness().login();
            String ous = browser.post("/ImportADUsers.do", Map.of("selectOUs", "Next", "domainName", "tec.test",
                    "serverName", "localhost:" + ldap.getListenPort(), "userName", "CN=admin,DC=tec,DC=test", "userPassword", "secret")).body();
            assertTrue(ous, ous.contains("OU=Staff,DC=tec,DC=test"));
            browser.post("/ImportADUsers.do", Map.of("importUser", "Import", "selectedOUs", "OU=Staff,DC=tec,DC=test",
                    "email", "true", "phone", "true", "mobile", "false", "job", "false"));
            String type = "SELECT d.USERTYPE FROM DepartmentUser d JOIN ADUser a ON a.USERID = d.USERID WHERE a.OBJECTGUID = 'kfox'";
            for (int i = 0; i < 100 && first(type) == null; i++) {
                Thread.sleep(200);
            }
            assertEquals("SupportRep", first(type));
        } finally {
            ldap.shutDown(true);
        }
    }

    @Test
    public void passThroughSignInFollowsItsSwitchWhileDirectoryLoginIsOn() throws Exception {
        String sso = "SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'SSO' AND PARAMETER = 'STATUS'";
        WebAppHarness browser = new WebAppHarness().login();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO DomainInfo (DOMAINNAME, ISPUBLIC) VALUES ('sso.test', TRUE)");
            s.executeUpdate("INSERT INTO SDActiveDirectoryInfo (DOMAIN_ID, SERVER_NAME) SELECT DOMAINID, 'dc.sso.test' FROM DomainInfo WHERE DOMAINNAME = 'sso.test'");
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
            assertEquals("false", first(sso));
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on", "ssostatus", "on"));
            assertEquals("true", first(sso));
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on"));
            assertEquals("false", first(sso));
        } finally {
            browser.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
                s.executeUpdate("DELETE FROM SDActiveDirectoryInfo WHERE SERVER_NAME = 'dc.sso.test'");
                s.executeUpdate("DELETE FROM DomainInfo WHERE DOMAINNAME = 'sso.test'");
            }
        }
    }
}
