package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

/** The mode, priority and status screens of the help-desk admin. */
public class HelpdeskListsActionTest {

    /** First column of the first row of the query, or null. */
    static Object first(String sql, Object... params) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void modeIsSavedShownEditedUpdatedAndDeletedButWebFormStays() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Fax " + System.nanoTime();
        String saved = browser.get("/ModeDef.do?action=saveMode&modeName=" + enc(name) + "&modeDescription=" + enc("sent by fax")).body();
        assertTrue(saved.contains("The Mode has been added.") && saved.contains(name));
        Object id = first("SELECT MODEID FROM ModeDefinition WHERE MODENAME = ? AND DEPARTMENTID = 2", name);
        assertTrue(browser.get("/ModeDef.do?action=showMode").body().contains(name));
        assertEquals(name + "&&MODEDESC&&sent by fax&&MODEISDEL&&false", browser.get("/ModeDef.do?action=editMode&modeID=" + id).body());

        browser.get("/ModeDef.do?action=updateMode&modeID=" + id + "&isDeleted=false&modeName=" + enc(name + " 2") + "&modeDescription=x");
        assertEquals(name + " 2", first("SELECT MODENAME FROM ModeDefinition WHERE MODEID = ?", id));

        browser.get("/ModeDef.do?action=deleteMode&modeID=" + id);
        assertNull(first("SELECT MODEID FROM ModeDefinition WHERE MODEID = ?", id));

        Object webForm = first("SELECT MODEID FROM ModeDefinition WHERE MODENAME = 'Web Form'");
        assertTrue(browser.get("/ModeDef.do?action=deleteMode&modeID=" + webForm).body().contains("<li>This mode is mandatory and cannot be deleted.</li>"));
        assertEquals(webForm, first("SELECT MODEID FROM ModeDefinition WHERE MODEID = ?", webForm));
    }

    @Test
    public void priorityIsSavedInItsOwnOrderShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Crit " + System.nanoTime();
        browser.get("/PriorityDef.do?action=savePriority&priorityColor=%23123456&priorityName=" + enc(name) + "&priorityDescription=d");
        Object id = first("SELECT PRIORITYID FROM PriorityDefinition WHERE PRIORITYNAME = ? AND PRIORITYCOLOR = '#123456'", name);
        assertEquals(id, first("SELECT PRIORITYORDER FROM PriorityDefinition WHERE PRIORITYID = ?", id));
        assertTrue(browser.get("/PriorityDef.do?action=showPriority").body().contains(name));

        browser.get("/PriorityDef.do?action=deletePriority&priorityID=" + id);
        assertNull(first("SELECT PRIORITYID FROM PriorityDefinition WHERE PRIORITYID = ?", id));
    }

    @Test
    public void statusIsSavedShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Waiting " + System.nanoTime();
        String saved = browser.get("/Status.do?action=saveStatus&isPending=true&stopClock=true&statusName=" + enc(name) + "&statusDescription=w").body();
        assertTrue(saved.contains("The Status has been added.") && saved.contains(name));
        Object id = first("SELECT STATUSID FROM StatusDefinition WHERE STATUSNAME = ? AND INTERNALNAME = ? AND DEPARTMENTID = 2", name, name);
        assertEquals(Boolean.TRUE, first("SELECT STATUSSTOPCLOCK FROM StatusDefinition WHERE STATUSID = ?", id));
        assertTrue(browser.get("/Status.do?action=showStatus").body().contains(name));

        browser.get("/Status.do?action=deleteStatus&statusID=" + id);
        assertNull(first("SELECT STATUSID FROM StatusDefinition WHERE STATUSID = ?", id));
    }

    /** The database refuses a second row of a name that the business unit has, and the screen says so. */
    @Test
    public void takenNamesAreRefusedAsDuplicates() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/ModeDef.do?action=saveMode&modeName=" + enc("Web Form") + "&modeDescription=d").body().contains("of this name already exists."));
        assertEquals(1L, first("SELECT COUNT(*) FROM ModeDefinition WHERE MODENAME = 'Web Form' AND DEPARTMENTID = 2"));
        assertTrue(browser.get("/PriorityDef.do?action=savePriority&priorityColor=%23123456&priorityName=High&priorityDescription=d").body()
                .contains("of this name already exists."));
        assertTrue(browser.get("/Status.do?action=saveStatus&statusName=Open&statusDescription=d").body().contains("of this name already exists."));
        assertTrue(browser.get("/LevelDef.do?action=saveLevel&levelName=" + enc("Tier 1") + "&levelDescription=d").body().contains("of this name already exists."));
        assertEquals(1L, first("SELECT COUNT(*) FROM StatusDefinition WHERE STATUSNAME = 'Open' AND DEPARTMENTID = 2"));

        String manager = browser.post("/AccountManagerDef.do", java.util.Map.of("addButton", "Save", "fullName", "Twin", "userName", "administrator",
                "userPwd", "pw123456", "confirmUserPwd", "pw123456", "email", "twin@acme.test", "employeeID", "E1", "phone", "", "mobile", "")).body();
        assertTrue(manager.contains("This login name is already in use."));
        assertEquals(1L, first("SELECT COUNT(*) FROM AaaLogin WHERE NAME = 'administrator'"));
    }
}
