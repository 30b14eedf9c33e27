package com.calvodex.supportcenter.dashboard.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** Dashboards: the default and the all-business-unit one, creating, editing, arranging and deleting a dashboard and its widgets. */
public class DashBoardActionTest {

    private static long create(WebAppHarness browser, String name) throws Exception {
        browser.post("/ModifyDashBoard.do", Map.of("methodCall", "submitCreateDashboard", "dashboardName", name, "dashboardDesc", "ops",
                "numberOfColumns", "2", "columnWidth1", "50", "columnWidth2", "50", "isPublic", "true", "refreshTime", "", "selectedWidgets", "1,2"));
        return ((Number) scalar("SELECT DASHBOARDID FROM DashBoardDefinition WHERE DASHBOARDNAME = ?", name)).longValue();
    }

    private static Object widget(long dashboard, long widget) throws Exception {
        return scalar("SELECT ASSOCIATIONID FROM WidgetAssociation WHERE DASHBOARDID = ? AND WIDGETID = ?", dashboard, widget);
    }

    @Test
    public void defaultAndAllBusinessUnitDashboardsShowTheirWidgets() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/DashBoard.do").body().contains("RequestsByPriority"));
        assertTrue(browser.get("/AllBUDashBoard.do").body().contains("BUInboundRequests"));
        String chart = browser.get("/WidgetDetails.do?widgetID=" + widget(2, 1) + "&widgetWidth=300").body();
        assertTrue(chart, chart.contains("Pie2D.swf"));
        // the category widget's data are pie slices, drawn as a pie
        chart = browser.get("/WidgetDetails.do?widgetID=" + widget(2, 2) + "&widgetWidth=300").body();
        assertTrue(chart, chart.contains("Pie2D.swf"));
    }

    @Test
    public void dashboardIsCreatedEditedMadeDefaultAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Ops" + System.nanoTime();
        assertEquals("notavailable", browser.get("/ModifyDashBoard.do?methodCall=checkNameAvailability&dashboardName=" + name).body().trim());
        long id = create(browser, name);
        assertEquals("available", browser.get("/ModifyDashBoard.do?methodCall=checkNameAvailability&dashboardName=" + name).body().trim());
        assertTrue(browser.get("/DashBoard.do?methodCall=showCustomDashboard&dashboardID=" + id).body().contains("RequestsByCategory"));
        assertTrue(browser.get("/ModifyDashBoard.do?methodCall=editDashboard&dashboardID=" + id).body().contains("value=\"" + name + "\""));
        Map<String, String> edit = new HashMap<>(Map.of("methodCall", "submitEditDashboard", "dashboardID", String.valueOf(id), "dashboardName", name + "b",
                "dashboardDesc", "ops", "numberOfColumns", "3", "columnWidth1", "30", "columnWidth2", "30", "columnWidth3", "40", "isPublic", "true"));
        edit.putAll(Map.of("refreshTime", "5", "selectedWidgets", "1"));
        browser.post("/ModifyDashBoard.do", edit);
        assertEquals(3L, ((Number) scalar("SELECT COUNT(*) FROM DashboardColumns WHERE DASHBOARDID = ?", id)).longValue());
        assertEquals(5L, ((Number) scalar("SELECT REFRESHTIME FROM DashBoardDefinition WHERE DASHBOARDID = ?", id)).longValue());
        browser.get("/DashBoard.do?methodCall=setAsDefault&dashboardID=" + id);
        assertEquals(id, ((Number) scalar("SELECT DASHBOARDID FROM UserDefaultDashboard WHERE USERID = 1")).longValue());
        browser.get("/DashBoard.do?methodCall=setAsDefault&dashboardID=2");
        browser.get("/DashBoard.do?methodCall=deleteDashBoard&dashboardID=" + id);
        assertNull(scalar("SELECT DASHBOARDID FROM DashBoardDefinition WHERE DASHBOARDID = ?", id));
    }

    @Test
    public void widgetsAreMovedEditedAndRemoved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long id = create(browser, "Desk" + System.nanoTime());
        Object first = widget(id, 1);
        Object second = widget(id, 2);
        browser.get("/DashBoard.do?methodCall=updatePosition&dashboardID=" + id + "&positionArray=" + first + "_2");
        assertEquals(2L, ((Number) scalar("SELECT LEVEL FROM WidgetLevel WHERE ASSOCIATIONID = ?", first)).longValue());
        browser.get("/DashBoard.do?methodCall=submitEditWidget&widgetID=" + first + "&widgetSource=HTML&widgetName=Urgent%20work&widgetDesc=by%20priority&time_range=this_week");
        String edit = browser.get("/DashBoard.do?methodCall=editWidget&widgetID=" + first).body();
        assertTrue(edit.contains("Urgent work") && edit.contains("this_week"));
        assertTrue(browser.get("/DashBoard.do?methodCall=getHTMLContent&widgetID=" + first).body().contains("&&WIDGETNAME&&Urgent work"));
        assertEquals("by priority", browser.get("/DashBoard.do?methodCall=getWidgetDescription&widgetID=" + first).body().trim());
        browser.get("/DashBoard.do?methodCall=deleteWidgetProperty&widgetID=" + first);
        assertEquals(0L, ((Number) scalar("SELECT COUNT(*) FROM WidgetProperty WHERE ASSOCIATIONID = ?", first)).longValue());
        browser.get("/DashBoard.do?methodCall=deleteWidget&widgetID=" + second);
        assertNull(widget(id, 2));
    }
}
