/*
 * Exercises the technician admin screens through a logged-in WebAppHarness, always acting on user
 * 1, the administrator the harness logs in as. The tests cover the licence and name or email
 * checks, the list, view and edit pages, and every delete, anonymize and login-disabling route.
 * They also save the administrator's own edit form and log in again. Database checks through
 * `first` confirm that the administrator's department link, login and role survive each of these
 * calls.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.WebAppHarness;

/**
 * The technician screens. The licence holds no technicians, so the add page refuses to open (the
 * first test); the save has no licence check of its own. The screens that remove technicians or
 * their logins run on the administrator.
 */
public class TechnicianDefActionTest {

    /**
     * The add-count check answers a refusal message, while the edit check for existing technician
     * 1 and the CTI check both answer "true".
     */
    @Test
    public void licenceRefusesAnotherTechnicianAndTheChecksAnswer() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/TechnicianDef.do?action=checkSupportRepCount").body().startsWith("The licence allows only"));
        assertEquals("true", browser.get("/TechnicianDef.do?action=checkSupportRepCountEdit&supportRepID=1").body());
        assertEquals("true", browser.get("/TechnicianDef.do?action=checkCTISupportRepCount").body());
        // The key generator answers 36 characters of upper-case hex digits and dashes.
        assertTrue(browser.get("/TechnicianDef.do?action=generateSREPKEY").body().matches("[0-9A-F-]{36}"));

        // A name that has a login answers a body containing that user's email, and an unknown name
        // answers "false". The global and email checks answer with the matching name.
        assertTrue(browser.get("/TechnicianDef.do?action=checkSupportRepName&supportRepName=administrator").body().contains("administrator@localhost"));
        assertEquals("false", browser.get("/TechnicianDef.do?action=checkSupportRepName&supportRepName=nobody").body());
        assertTrue(browser.get("/TechnicianDef.do?action=checkGlobalSupportRepName&supportRepName=administrator").body().contains("administrator"));
        assertTrue(browser.get("/TechnicianDef.do?action=checkSupportRepEmail&primaryEmail=administrator@localhost").body().contains("administrator"));
        assertTrue(browser.get("/TechnicianDef.do?action=checkGlobalSupportRepEmail&primaryEmail=administrator@localhost").body().contains("administrator"));
    }

    @Test
    public void technicianIsListedViewedAndEdited() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The list and global list pages name their task in a td cell, which the checks use to
        // tell the two pages apart.
        assertTrue(browser.get("/TechnicianDef.do?action=showSupportRep").body().contains("<td id=\"task\">technician</td>"));
        assertTrue(browser.get("/TechnicianDef.do?action=showAllSupportRep").body().contains("<td id=\"task\">globalTechnician</td>"));
        // The view mode takes the user id as id and lists the login name in a header and cell
        // pair.
        assertTrue(browser.get("/TechnicianDef.do?mode=view&id=1").body().contains("<th>loginName</th><td>administrator</td>"));
        String edit = browser.get("/TechnicianDef.do?action=editSupportRep&supportRepID=1").body();
        assertTrue(edit, edit.contains("<td id=\"errorType\">Success</td>") && edit.contains("<td id=\"technicianName\">administrator</td>"));
        assertTrue(browser.get("/TechnicianDef.do?action=editGlobalSupportRep&supportRepID=1").body().contains("<td id=\"errorType\">Success</td>"));
        // Roles are fetched for department 2 and include ViewRequests.
        assertTrue(browser.get("/TechnicianDef.do?action=getBURoles&selectedBU=2").body().contains("ViewRequests"));
    }

    @Test
    public void theLoggedInAdministratorIsNeverRemovedAndItsLoginStays() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // the administrator has a login and a technician's place; the System user has neither
        assertEquals("0", browser.get("/TechnicianDef.do?action=checkSrepLoginCount&userList=1").body());
        // Adding user 2 to the list raises the count by one, so the answer depends on each listed
        // user rather than on the list length.
        assertEquals("1", browser.get("/TechnicianDef.do?action=checkSrepLoginCount&userList=1,2").body());

        // The single, bulk and global delete routes are all tried on user 1. Their answers are not
        // checked; only the surviving department link below is.
        browser.get("/TechnicianDef.do?action=deleteSupportRep&id=1");
        browser.get("/TechnicianDef.do?action=deleteSupportReps&userList=1");
        browser.get("/TechnicianDef.do?action=deleteGlobalSupportReps&userList=1");
        // input_data is URL-encoded JSON asking for a single deletion of technician 1 in
        // department 2. The screen answers success, yet the DepartmentUser row still exists
        // afterwards.
        String anon = browser.get("/TechnicianDef.do?action=anonymizeUser&input_data=" + enc("{\"is_single_del\":\"true\",\"user_type\":\"SR\","
                + "\"dept_id\":\"2\",\"user\":[{\"id\":\"1\",\"name\":\"administrator\"}],\"len\":1}")).body();
        assertTrue(anon, anon.contains("\"status\":\"success\""));
        assertEquals(1L, first("SELECT COUNT(*) FROM DepartmentUser WHERE USERID = 1 AND DEPARTMENTID = 2"));

        // a login is disabled by its id: without one the screen answers the failure and nothing goes
        assertFalse("true".equals(browser.get("/TechnicianDef.do?action=disableLogin&supportRepID=1").body()));
        // The login row of user 1 remains, with LOGIN_ID 1.
        assertEquals(1L, first("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = 1"));
        // Enabling an AD login for user 1 answers a page carrying the errors class.
        assertTrue(browser.get("/TechnicianDef.do?action=EnableADLogin&adRole=2&userList=1").body().contains("class=\"errors\""));
    }

    @Test
    public void theAdministratorSavesItsOwnDetailsAndStaysAGlobalAdministrator() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Map<String, String> fields = new HashMap<>();
        // The regex copies every input name and value from the administrator's edit page, so the
        // update posts the screen's own values. Inputs with an empty value do not match [^"]+ and
        // are left out.
        Matcher input = Pattern.compile("<input name=\"([^\"]+)\" value=\"([^\"]+)\"").matcher(browser.get("/TechnicianDef.do?action=editSupportRep&supportRepID=1").body());
        while (input.find()) {
            fields.put(input.group(1), input.group(2));
        }
        // updateButton selects the update path of the same action the add form posts to.
        fields.put("updateButton", "save");
        assertTrue(browser.post("/TechnicianDef.do", fields).body().contains("\"status\":\"success\""));
        // A fresh login checks the saved account still works with admin rights: the rule page
        // opens, department 2 can be made default, and role 3 stays on account 1.
        WebAppHarness again = new WebAppHarness().login();
        assertTrue(again.get("/BusinessRuleDef.do?action=new_rule").body().contains("actionSelMap"));
        assertTrue(again.get("/AdminHome.do?action=makeAsDefaultDepartment&departmentID=2").body().contains("\"msg_type\":\"success\""));
        assertEquals(3L, first("SELECT ROLE_ID FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 1"));
        // the save forgets the business unit the administrator had chosen: it is chosen again
        assertEquals("Support", again.get("/AdminHome.do?action=setDepartmentID&departmentID=2").body());
    }
}
