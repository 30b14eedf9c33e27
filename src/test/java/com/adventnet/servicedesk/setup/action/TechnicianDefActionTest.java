package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

/**
 * The technician screens. The licence holds no technicians, so adding one is refused; the tests
 * begin behind that check with technicians written straight into the database.
 */
public class TechnicianDefActionTest {

    private static long insert(Connection c, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /** Adds a technician of department 2 with contact details, and a login when one is named; answers its user id. */
    private static long addTechnician(String name, String login) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long id = insert(c, "INSERT INTO AaaUser (FIRST_NAME, CREATEDTIME) VALUES (?, 1700000000000)", name);
            insert(c, "INSERT INTO SDUser (USERID, STATUS) VALUES (?, 'ACTIVE')", id);
            insert(c, "INSERT INTO DepartmentUser (USERID, DEPARTMENTID, USERTYPE) VALUES (?, 2, 'SupportRep')", id);
            insert(c, "INSERT INTO HelpDeskCrew (TECHNICIANID, COSTPERHOUR) VALUES (?, 0)", id);
            long contact = insert(c, "INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", "t" + id + "@acme.test");
            insert(c, "INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", id, contact);
            if (login != null) {
                insert(c, "INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", id, login);
            }
            if (!c.getAutoCommit()) {
                c.commit();
            }
            return id;
        }
    }

    private static Object inDepartment(long id) throws Exception {
        return first("SELECT DEPARTMENTID FROM DepartmentUser WHERE USERID = ?", id);
    }

    @Test
    public void licenceRefusesAnotherTechnicianAndTheChecksAnswer() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/TechnicianDef.do?action=checkSupportRepCount").body().startsWith("The licence allows only"));
        assertEquals("true", browser.get("/TechnicianDef.do?action=checkSupportRepCountEdit&supportRepID=1").body());
        assertEquals("true", browser.get("/TechnicianDef.do?action=checkCTISupportRepCount").body());
        assertTrue(browser.get("/TechnicianDef.do?action=generateSREPKEY").body().matches("[0-9A-F-]{36}"));

        assertTrue(browser.get("/TechnicianDef.do?action=checkSupportRepName&supportRepName=administrator").body().contains("administrator@localhost"));
        assertEquals("false", browser.get("/TechnicianDef.do?action=checkSupportRepName&supportRepName=nobody").body());
        assertTrue(browser.get("/TechnicianDef.do?action=checkGlobalSupportRepName&supportRepName=administrator").body().contains("administrator"));
        assertTrue(browser.get("/TechnicianDef.do?action=checkSupportRepEmail&primaryEmail=administrator@localhost").body().contains("administrator"));
        assertTrue(browser.get("/TechnicianDef.do?action=checkGlobalSupportRepEmail&primaryEmail=administrator@localhost").body().contains("administrator"));
    }

    @Test
    public void technicianIsListedViewedAndEdited() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/TechnicianDef.do?action=showSupportRep").body().contains("<td id=\"task\">technician</td>"));
        assertTrue(browser.get("/TechnicianDef.do?action=showAllSupportRep").body().contains("<td id=\"task\">globalTechnician</td>"));
        assertTrue(browser.get("/TechnicianDef.do?mode=view&id=1").body().contains("<th>loginName</th><td>administrator</td>"));
        String edit = browser.get("/TechnicianDef.do?action=editSupportRep&supportRepID=1").body();
        assertTrue(edit, edit.contains("<td id=\"errorType\">Success</td>") && edit.contains("<td id=\"technicianName\">administrator</td>"));
        assertTrue(browser.get("/TechnicianDef.do?action=editGlobalSupportRep&supportRepID=1").body().contains("<td id=\"errorType\">Success</td>"));
        assertTrue(browser.get("/TechnicianDef.do?action=getBURoles&selectedBU=2").body().contains("ViewRequests"));
    }

    @Test
    public void technicianLoginIsDisabledAndTechniciansAreRemovedFromTheDepartment() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String stamp = Long.toString(System.nanoTime());
        long withLogin = addTechnician("Eve " + stamp, "eve" + stamp);
        Object login = first("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", withLogin);
        assertEquals("1", browser.get("/TechnicianDef.do?action=checkSrepLoginCount&userList=" + addTechnician("Ann " + stamp, null)).body());
        assertEquals("true", browser.get("/TechnicianDef.do?action=disableLogin&loginID=" + login + "&supportRepID=" + withLogin).body());
        assertNull(first("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", withLogin));

        long one = addTechnician("Tom " + stamp, null);
        browser.get("/TechnicianDef.do?action=deleteSupportRep&id=" + one);
        long two = addTechnician("Bob " + stamp, null);
        browser.get("/TechnicianDef.do?action=deleteSupportReps&userList=" + two);
        long three = addTechnician("Cat " + stamp, null);
        browser.get("/TechnicianDef.do?action=deleteGlobalSupportRep&supportRepID=" + three);
        long four = addTechnician("Dan " + stamp, null);
        browser.get("/TechnicianDef.do?action=deleteGlobalSupportReps&userList=" + four);
        long five = addTechnician("Fay " + stamp, null);
        String anon = browser.get("/TechnicianDef.do?action=anonymizeUser&input_data=" + enc("{\"is_single_del\":\"true\",\"user_type\":\"SR\","
                + "\"dept_id\":\"2\",\"user\":[{\"id\":\"" + five + "\",\"name\":\"Fay\"}],\"len\":1}")).body();
        assertTrue(anon, anon.contains("\"status\":\"success\""));
        for (long id : new long[] {one, two, three, four, five}) {
            assertNull("technician " + id, inDepartment(id));
        }

        long notImported = addTechnician("Gus " + stamp, null);
        assertTrue(browser.get("/TechnicianDef.do?action=EnableADLogin&adRole=2&userList=" + notImported).body().contains("class=\"errors\""));
        assertNull(first("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", notImported));
    }
}
