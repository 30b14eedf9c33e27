/*
 * Drives the resolution-diff page through a logged-in browser harness. Each test creates a request
 * and changes it through the resolution screen so that history rows are written. It then reads the
 * diff or history id back with SQL, fetches the diff page and checks its HTML. technician() builds
 * a second, lower-privileged login by saving a role and then a technician as the admin; the role
 * must be saved first, because the technician form needs its id. Names carry System.nanoTime() so
 * repeated runs against one database do not clash.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class ResolutionDiffActionTest {

    /** A technician of the default business unit whose role holds only the permissions, added on the role and technician screens, logged in. */
    public static WebAppHarness technician(WebAppHarness admin, String permissions) throws Exception {
        // The nanoTime suffix keeps the login unique, so the lookup of the role by NAME below
        // finds only this role even when earlier runs left others behind.
        String login = "tech" + System.nanoTime();
        // The role form takes a JSON payload in a query parameter, so it is URL-encoded; the
        // permission list goes in as given, e.g. "ViewReports" or
        // "ViewActivities,CreateActivities".
        admin.get("/RoleDef.do?action=saveRole&items=" + URLEncoder.encode("{\"details\":[{\"name\":\"" + login + "\",\"desc\":\"d\",\"permissions\":\""
                + permissions + "\"}]}", StandardCharsets.UTF_8));
        Object role = Requests.value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", login);
        // Map.of is immutable and takes at most ten pairs, so the fields are copied into a HashMap
        // and the rest are added with putAll.
        Map<String, String> fields = new HashMap<>(Map.of("addButton", "save", "fullName", login, "userName", login, "userPwd", "Tech-pw-123",
                "confirmUserPwd", "Tech-pw-123", "provideLogin", "on", "email", login + "@example.com"));
        // The same role is given both as the global role and as the role for unit 2, and unit 2 is
        // the only unit assigned.
        fields.putAll(Map.of("roleType", "BURole", "assignedGlobalRole", role.toString(), "buRoles", "2=" + role, "allAssignedBU", "2", "allAssignedBUData", "x,2"));
        admin.post("/TechnicianDef.do", fields);
        // A fresh harness keeps the technician's session apart from the admin's; it logs in by
        // posting to the container's form-login endpoint.
        WebAppHarness technician = new WebAppHarness();
        technician.post("/j_security_check", Map.of("j_username", login, "j_password", "Tech-pw-123"));
        return technician;
    }

    @Test
    public void aChangeShowsItsOldAndNewValueAndWhoMadeIt() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Diff " + System.nanoTime());
        // Passing status=3 on the resolution screen saves a resolution and also changes the
        // status, which yields a STATUSID diff row.
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=3&id=" + woID + "&resolution=Replaced+the+toner");
        Object diff = Requests.value("SELECT d.HISTORYDIFFID FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
                + " WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'STATUSID'", woID);
        String page = browser.get("/ResolutionDiff.do?diffID=" + diff).body();
        assertTrue(page.contains("<td id=\"isAdded\">false</td>"));
        // The request starts at status 1, so the diff should show 1 before the change and 3 after
        // it.
        assertTrue(page.contains("<th>PREV_VALUE</th><td>1</td>"));
        assertTrue(page.contains("<th>CURRENT_VALUE</th><td>3</td>"));
        // The performer's name reaches the page with its bold markup HTML-escaped.
        assertTrue(page.contains("by &lt;b&gt;administrator&lt;/b&gt;"));
    }

    @Test
    public void aResolutionEditShowsTheResolutionItReplaced() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Resolution diff " + System.nanoTime());
        // Both saves keep status 1, so only the RESOLUTION column is diffed; MAX then picks the
        // second save's diff, whose previous value is the first text.
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=1&id=" + woID + "&resolution=Reseated+the+cable");
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=1&id=" + woID + "&resolution=Replaced+the+cable");
        Object diff = Requests.value("SELECT MAX(d.HISTORYDIFFID) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
                + " WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'RESOLUTION'", woID);
        String page = browser.get("/ResolutionDiff.do?operation=UPDATE&diffID=" + diff).body();
        assertTrue(page, page.contains("<th>PREV_VALUE</th><td>Reseated the cable</td>") && page.contains("<th>CURRENT_VALUE</th><td>Replaced the cable</td>"));
    }

    @Test
    public void aUserWhoMayNotViewRequestsSeesNoChangeOfOne() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Hidden diff " + System.nanoTime());
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=3&id=" + woID + "&resolution=Replaced+the+toner");
        // The history id is read as well, because the page is probed both by diffID and by
        // historyid.
        Object history = Requests.value("SELECT d.HISTORYID FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
                + " WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'STATUSID'", woID);
        Object diff = Requests.value("SELECT HISTORYDIFFID FROM WorkOrderHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = 'STATUSID'", history);
        // A technician holding only ViewReports may not view requests, so neither lookup may
        // reveal the diff values.
        WebAppHarness reporter = technician(browser, "ViewReports");
        String page = reporter.get("/ResolutionDiff.do?diffID=" + diff).body();
        // Only the absence of the CURRENT_VALUE label is checked, so any page or error passes as
        // long as no value row appears.
        assertFalse(page, page.contains("CURRENT_VALUE"));
        page = reporter.get("/ResolutionDiff.do?historyid=" + history).body();
        assertFalse(page, page.contains("CURRENT_VALUE"));
    }
}
