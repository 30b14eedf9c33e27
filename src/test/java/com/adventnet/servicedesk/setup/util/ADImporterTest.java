/*
 * Drives the directory import end to end. directory builds an in-memory LDAP server with one user
 * under OU=Staff. importOU posts both steps of the import screen against that server and polls
 * ADUser until the login appears. Each test then checks database rows, logins or sync results. All
 * tests share one web application and database, so each switches off in a finally block what it
 * switched on (directory login, the sync schedule) and shuts its directory down. Each test uses a
 * domain name of its own, so its queries by login find only its own user.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import support.Requests;
import support.WebAppHarness;

/**
 * Users are read from an LDAP directory on this machine (an in-memory directory server): the import
 * screen saves the domain, turns the users of the chosen OU into requesters or technicians and keeps
 * the OU for the synchronization that the AD screen schedules; an imported user logs in with the
 * directory's password (on the login page while directory login is switched on).
 */
public class ADImporterTest {

    @Test
    public void importScreenCreatesRequesterFromDirectoryWhoLogsInWithTheDirectoryPassword() throws Exception {
        InMemoryDirectoryServer ldap = directory("imp", "jroe", "Jane Roe", "555-0100");
        WebAppHarness web = new WebAppHarness().login();
        try {
            // The action "contact" makes the import create requesters, which the USERTYPE check
            // below expects as Contact.
            importOU(web, "imp", ldap, "contact", "jroe");
            // The ADUser row found by OBJECTGUID 'jroe' gives the local user id that the following
            // queries read from.
            String user = "SELECT USERID FROM ADUser WHERE OBJECTGUID = 'jroe'";
            assertEquals("Jane Roe", Requests.value("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = (" + user + ")"));
            assertEquals("Contact", Requests.value("SELECT USERTYPE FROM DepartmentUser WHERE USERID = (" + user + ")"));
            assertEquals("jroe@imp.test", Requests.value("SELECT c.EMAILID FROM AaaContactInfo c JOIN AaaUserContactInfo uc"
                    + " ON uc.CONTACTINFO_ID = c.CONTACTINFO_ID WHERE uc.USER_ID = (" + user + ")"));

            // The JSON login API checks the password against the directory of domain imp.test:
            // jroe-pw answers Success, and a wrong password gets an answer containing "wrong".
            String login = web.post("/api/json/AUTH", Map.of("username", "jroe", "password", "jroe-pw", "domain", "imp.test")).body();
            assertTrue(login, login.contains("Success"));
            assertTrue(web.post("/api/json/AUTH", Map.of("username", "jroe", "password", "wrong", "domain", "imp.test")).body().contains("wrong"));

            // imported before a local password was chosen: a random one, not "null"
            assertEquals("failed=true", new WebAppHarness().post("/j_security_check", Map.of("j_username", "jroe", "j_password", "null")).uri().getQuery());
            // Saving the AD screen with adauth on switches directory login on, so the form login
            // below accepts the directory password; the finally block saves without adauth to
            // switch it off again.
            web.post("/ActiveDirectoryAction.do", Map.of("save", "Save", "adauth", "on"));
            WebAppHarness jroe = new WebAppHarness();
            // A successful form login lands on /HomePage.do, while a failed one comes back with
            // failed=true in the query.
            assertEquals("/HomePage.do", jroe.post("/j_security_check", Map.of("j_username", "jroe", "j_password", "jroe-pw")).uri().getPath());
            // a requester is no administrator: the business unit stays
            assertEquals("removeDepartment", jroe.get("/AdminHome.do?action=removeDepartment&departmentID=2").body());
            // The request to remove the department must leave department 2 in place, still named
            // Support.
            assertEquals("Support", Requests.value("SELECT DEPARTMENTNAME FROM Department WHERE DEPARTMENTID = 2"));
            // With directory login on, a wrong password is still refused, and the local
            // administrator can still log in and reach the home page.
            assertEquals("failed=true", new WebAppHarness().post("/j_security_check", Map.of("j_username", "jroe", "j_password", "wrong")).uri().getQuery());
            assertEquals("/HomePage.do", new WebAppHarness().login().get("/HomePage.do").uri().getPath());
        } finally {
            // Runs even after a failed assertion, so that later tests start with directory login
            // off.
            web.post("/ActiveDirectoryAction.do", Map.of("save", "Save"));
            // true also closes the connections still open to the directory, so the server stops
            // right away.
            ldap.shutDown(true);
        }
    }

    @Test
    public void technicianImportAndSyncTaskImportAndUpdateUsersOfImportedOUs() throws Exception {
        // Directory syn.test with msmith, whose phone is 555-0200 before the sync.
        InMemoryDirectoryServer ldap = directory("syn", "msmith", "Mary Smith", "555-0200");
        WebAppHarness web = new WebAppHarness().login();
        try {
            // An empty action imports the OU's users as technicians (SupportRep), as the next
            // check shows.
            importOU(web, "syn", ldap, "", "msmith");
            assertEquals("SupportRep", Requests.value("SELECT d.USERTYPE FROM DepartmentUser d JOIN ADUser a ON a.USERID = d.USERID WHERE a.OBJECTGUID = 'msmith'"));
            // Saving the schedule with sync on, every 1 day, sets up the ADSyncronizationSchedule
            // that runSync makes due.
            web.post("/ActiveDirectory.do", Map.of("save", "saveSchedule", "isADSync", "true", "synchronizeInDays", "1"));

            // A user added after the import, in an OU that was already imported, must be created
            // by the sync alone.
            ldap.add("dn: CN=tnew,OU=Staff,DC=syn,DC=test", "objectClass: user", "sAMAccountName: tnew", "displayName: Tom New");
            runSync();
            assertEquals("SupportRep", Requests.value("SELECT d.USERTYPE FROM DepartmentUser d JOIN ADUser a ON a.USERID = d.USERID WHERE a.OBJECTGUID = 'tnew'"));

            // The sync must copy a changed directory phone to the user's LANDLINE, turning
            // 555-0200 into 555-0299.
            ldap.modify("CN=msmith,OU=Staff,DC=syn,DC=test", new Modification(ModificationType.REPLACE, "telephoneNumber", "555-0299"));
            runSync();
            assertEquals("555-0299", Requests.value("SELECT c.LANDLINE FROM AaaContactInfo c JOIN AaaUserContactInfo uc ON uc.CONTACTINFO_ID = c.CONTACTINFO_ID"
                    + " WHERE uc.USER_ID = (SELECT USERID FROM ADUser WHERE OBJECTGUID = 'msmith')"));
        } finally {
            // Switching the sync off keeps its schedule from running during later tests.
            web.post("/ActiveDirectory.do", Map.of("save", "saveSchedule", "isADSync", "false"));
            ldap.shutDown(true);
        }
    }

    @Test
    public void anExistingLoginOfTheSameNameIsTakenOverByTheImport() throws Exception {
        InMemoryDirectoryServer ldap = directory("own", "kdoe", "Kim Doe", "555-0300");
        WebAppHarness web = new WebAppHarness().login();
        try {
            // A local requester with the login kdoe exists before the directory user of the same
            // name is imported.
            web.post("/RequesterDef.do", Map.of("addButton", "Save", "fullName", "Kim Local", "email", "kim@local.test",
                    "userName", "kdoe", "userPwd", "kdoe-local", "confirmUserPwd", "kdoe-local"));
            // The local user id is kept so the test can check that the import links its ADUser row
            // to this same user rather than to a new one.
            Object local = Requests.value("SELECT USER_ID FROM AaaLogin WHERE NAME = 'kdoe'");
            importOU(web, "own", ldap, "contact", "kdoe");
            assertEquals(local, Requests.value("SELECT USERID FROM ADUser WHERE OBJECTGUID = 'kdoe'"));
        } finally {
            ldap.shutDown(true);
        }
    }

    /**
     * Saves the domain name.test with its controller on the import screen, then imports the users of
     * its OU=Staff (as requesters for the action "contact") and waits for the login to be imported.
     */
    public static void importOU(WebAppHarness web, String name, InMemoryDirectoryServer ldap, String action, String login) throws Exception {
        // For name "own" the base is DC=own,DC=test, the same base that directory builds.
        String base = "DC=" + name + ",DC=test";
        // Step one sends the domain, the controller as localhost plus the server's port, and the
        // CN=admin bind. The answer lists the directory's OUs, and it must include OU=Staff.
        String ous = web.post("/ImportADUsers.do", Map.of("selectOUs", "Next", "domainName", name + ".test", "serverName",
                "localhost:" + ldap.getListenPort(), "userName", "CN=admin," + base, "userPassword", "secret", "email", "true", "phone", "true")).body();
        assertTrue(ous, ous.contains("OU=Staff," + base));
        // Step two imports OU=Staff; the action parameter picks the user type ("contact" for
        // requesters, empty for technicians in these tests).
        web.post("/ImportADUsers.do?action=" + action, Map.of("importUser", "Import", "selectedOUs", "OU=Staff," + base,
                "email", "true", "phone", "true", "mobile", "false", "job", "false"));
        // The import finishes in the background, so the helper polls up to 100 times at 200 ms,
        // about 20 seconds. On timeout it just returns, and the caller's assertions fail instead.
        for (int i = 0; i < 100 && Requests.value("SELECT USERID FROM ADUser WHERE OBJECTGUID = ?", login) == null; i++) {
            Thread.sleep(200);
        }
    }

    /**
     * A directory for the domain name.test with one user in OU=Staff (password login + "-pw"), bound
     * to as CN=admin; like a domain controller it takes login@name.test as the user's bind name.
     */
    public static InMemoryDirectoryServer directory(String name, String login, String fullName, String phone) throws Exception {
        String base = "DC=" + name + ",DC=test";
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        // With no schema, entries in Active Directory style (objectClass user, sAMAccountName) are
        // stored without schema checks.
        config.setSchema(null);
        // CN=admin with the password "secret" is the account that importOU's first step binds
        // with.
        config.addAdditionalBindCredentials("CN=admin," + base, "secret");
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                String dn = request.getRequest().getBindDN();
                if (dn.endsWith("@" + name + ".test")) {
                    request.setRequest(new SimpleBindRequest("CN=" + dn.substring(0, dn.indexOf('@')) + ",OU=Staff," + base,
                            request.getRequest().getPassword().getValue()));
                }
            }
        });
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry and the OU must exist before the user entry can be added beneath them.
        ldap.add("dn: " + base, "objectClass: domain", "dc: " + name);
        ldap.add("dn: OU=Staff," + base, "objectClass: organizationalUnit", "ou: Staff");
        ldap.add("dn: CN=" + login + ",OU=Staff," + base, "objectClass: user", "sAMAccountName: " + login, "userPassword: " + login + "-pw",
                "displayName: " + fullName, "mail: " + login + "@" + name + ".test", "telephoneNumber: " + phone);
        // Once it is listening, getListenPort tells importOU which port to send as the server.
        ldap.startListening();
        return ldap;
    }

    /** Makes the scheduled synchronization due and lets the scheduler run it. */
    private static void runSync() throws Exception {
        // Moving the schedule time a minute into the past makes the sync due now rather than a day
        // later; the assertions right after runDue read its results.
        Requests.update("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID ="
                + " (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'ADSyncronizationSchedule')");
        Scheduler.getInstance().runDue();
    }
}
