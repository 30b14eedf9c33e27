/*
 * Checks AdminHome.do's department name check and department list. It then checks that add_dept
 * refuses a new department with an error message and adds no row, counting Department rows before
 * and after through RelationalAPI.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

public class AdminHomeActionTest {

    /**
     * Counts every row in Department, so the refusal check compares totals rather than looking for
     * one name.
     */
    private static int countDepartments() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM Department")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void departmentNameCheckListAndLicenceRefusal() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The name check answers "true" for a name that already exists, such as Support, and
        // "false" for a fresh one. trim drops any whitespace around the answer.
        assertEquals("true", browser.get("/AdminHome.do?action=checkDepartmentName&departmentName=Support").body().trim());
        assertEquals("false", browser.get("/AdminHome.do?action=checkDepartmentName&departmentName=K3None" + System.nanoTime()).body().trim());
        assertTrue(browser.get("/AdminHome.do?action=departmentListAjax").body().contains("Support"));
        int before = countDepartments();
        // The JSON for the department is URL-encoded so it can travel as the items query
        // parameter.
        String items = URLEncoder.encode("{\"name\":\"K3Dept" + System.nanoTime() + "\",\"description\":\"d\",\"time_zone\":\"\"}", StandardCharsets.UTF_8);
        String refused = browser.get("/AdminHome.do?action=add_dept&items=" + items).body();
        assertTrue(refused.contains("\"msg_type\":\"error\""));
        // An unchanged count confirms the refused department was not stored.
        assertEquals(before, countDepartments());
    }
}
