package com.adventnet.servicedesk.setup.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.workengine.scheduler.Scheduler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import support.WebAppHarness;

/**
 * Users are read from an LDAP directory on this machine (an in-memory directory server) that the
 * domain's settings rows point at: the import screen turns a directory user into a requester, and
 * the synchronization that the AD screen schedules imports the users of the imported OUs as
 * technicians and brings a directory change into them.
 */
public class ADImporterTest {

    @Test
    public void importScreenCreatesRequesterFromDirectory() throws Exception {
        InMemoryDirectoryServer ldap = directory("imp", "jroe", "Jane Roe", "555-0100");
        try {
            WebAppHarness web = new WebAppHarness().login();
            update("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('imp.test')");
            web.post("/ImportADUsers.do", Map.of("selectOUs", "Next", "domainName", "imp.test",
                    "serverName", "localhost:" + ldap.getListenPort(), "userName", "CN=admin,DC=imp,DC=test",
                    "userPassword", "secret", "email", "true", "phone", "true"));
            web.post("/ImportADUsers.do?action=contact", Map.of("importUser", "Import",
                    "selectedOUs", "OU=Staff,DC=imp,DC=test", "email", "true", "phone", "true", "mobile", "false", "job", "false"));
            String user = "SELECT u.USER_ID FROM AaaUser u JOIN ADUser a ON a.USERID = u.USER_ID WHERE a.OBJECTGUID = 'jroe'";
            for (int i = 0; i < 100 && text(user) == null; i++) {
                Thread.sleep(200);
            }
            assertEquals("Jane Roe", text("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = (" + user + ")"));
            assertEquals("Contact", text("SELECT USERTYPE FROM DepartmentUser WHERE USERID = (" + user + ")"));
            assertEquals("jroe@imp.test", text("SELECT c.EMAILID FROM AaaContactInfo c JOIN AaaUserContactInfo uc"
                    + " ON uc.CONTACTINFO_ID = c.CONTACTINFO_ID WHERE uc.USER_ID = (" + user + ")"));
        } finally {
            ldap.shutDown(true);
        }
    }

    @Test
    public void syncTaskImportsAndUpdatesUsersOfImportedOUs() throws Exception {
        InMemoryDirectoryServer ldap = directory("syn", "msmith", "Mary Smith", "555-0200");
        try {
            WebAppHarness web = new WebAppHarness().login();
            update("INSERT INTO DomainInfo (DOMAINNAME) VALUES ('syn.test')");
            String domain = text("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = 'syn.test'");
            update("INSERT INTO PasswordInfo (DOMAINPASSWORD) VALUES ('" + com.adventnet.servicedesk.security.Encoder.convertToNewBase("secret") + "')");
            update("INSERT INTO DomainLoginInfo (DOMAINID, DOMAINLOGINNAME, PASSWORDID) VALUES (" + domain
                    + ", 'CN=admin,DC=syn,DC=test', (SELECT MAX(PASSWORDID) FROM PasswordInfo))");
            update("INSERT INTO SDActiveDirectoryInfo (DOMAIN_ID, SERVER_NAME) VALUES (" + domain + ", 'localhost:" + ldap.getListenPort() + "')");
            update("INSERT INTO ADOrganizationalUnits (DOMAINID, OUID, ISUSERSIMPORTED, DEPARTMENTID, ADSPATH) VALUES ("
                    + domain + ", 901, TRUE, 2, 'OU=Staff,DC=syn,DC=test')");
            update("DELETE FROM ImportADFields WHERE DEPARTMENTID = 2");
            update("INSERT INTO ImportADFields (DEPARTMENTID, PHONE, EMAIL) VALUES (2, TRUE, TRUE)");

            web.post("/ActiveDirectory.do", Map.of("save", "saveSchedule", "isADSync", "true", "synchronizeInDays", "1"));
            runSync();
            String user = "SELECT USERID FROM ADUser WHERE OBJECTGUID = 'msmith'";
            assertEquals("SupportRep", text("SELECT USERTYPE FROM DepartmentUser WHERE DEPARTMENTID = 2 AND USERID = (" + user + ")"));

            ldap.modify("CN=msmith,OU=Staff,DC=syn,DC=test", new Modification(ModificationType.REPLACE, "telephoneNumber", "555-0299"));
            runSync();
            assertEquals("555-0299", text("SELECT c.LANDLINE FROM AaaContactInfo c JOIN AaaUserContactInfo uc"
                    + " ON uc.CONTACTINFO_ID = c.CONTACTINFO_ID WHERE uc.USER_ID = (" + user + ")"));
        } finally {
            ldap.shutDown(true);
        }
    }

    /** A directory for the domain name.test with one user in OU=Staff, bound to as CN=admin. */
    public static InMemoryDirectoryServer directory(String name, String login, String fullName, String phone) throws Exception {
        String base = "DC=" + name + ",DC=test";
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setSchema(null);
        config.addAdditionalBindCredentials("CN=admin," + base, "secret");
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: " + base, "objectClass: domain", "dc: " + name);
        ldap.add("dn: OU=Staff," + base, "objectClass: organizationalUnit", "ou: Staff");
        ldap.add("dn: CN=" + login + ",OU=Staff," + base, "objectClass: user", "sAMAccountName: " + login,
                "displayName: " + fullName, "mail: " + login + "@" + name + ".test", "telephoneNumber: " + phone);
        ldap.startListening();
        return ldap;
    }

    /** Makes the scheduled synchronization due and lets the scheduler run it. */
    private static void runSync() throws Exception {
        update("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID ="
                + " (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ADSyncronizationSchedule')");
        Scheduler.getInstance().runDue();
    }

    private static void update(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static String text(String sql) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
