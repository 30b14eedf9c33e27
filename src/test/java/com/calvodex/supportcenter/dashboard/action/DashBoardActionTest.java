/*
 * Drives dashboards through their pages as a logged-in administrator and checks the outcome in the
 * page text or by direct SQL through scalar. The create helper submits a two-column public
 * dashboard holding widgets 1 and 2 and reads its id back by name. The widget helper turns a
 * dashboard id and a widget id into the association id that the widget pages take as widgetID.
 * Tests that change the default dashboard set dashboard 2 back as the default, and dashboard names
 * carry System.nanoTime() so repeated runs do not collide.
 */
package com.calvodex.supportcenter.dashboard.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.action.ResolutionDiffActionTest;

import support.Requests;
import support.WebAppHarness;

/** Dashboards: the default and the all-business-unit one, creating, editing, arranging and deleting a dashboard and its widgets. */
public class DashBoardActionTest {

    /**
     * Posts the create form with two columns of 50 each, public, no refresh time and widgets 1 and
     * 2, then finds the new id by name, so the name must be unique.
     */
    private static long create(WebAppHarness browser, String name) throws Exception {
        browser.post("/ModifyDashBoard.do", Map.of("methodCall", "submitCreateDashboard", "dashboardName", name, "dashboardDesc", "ops",
                "numberOfColumns", "2", "columnWidth1", "50", "columnWidth2", "50", "isPublic", "true", "refreshTime", "", "selectedWidgets", "1,2"));
        // The result is cast to Number and read as a long, so any numeric column type can be
        // compared with long values.
        return ((Number) scalar("SELECT DASHBOARDID FROM DashBoardDefinition WHERE DASHBOARDNAME = ?", name)).longValue();
    }

    private static Object widget(long dashboard, long widget) throws Exception {
        // Yields null when the widget is not placed on the dashboard, which the removal checks
        // rely on.
        return scalar("SELECT ASSOCIATIONID FROM WidgetAssociation WHERE DASHBOARDID = ? AND WIDGETID = ?", dashboard, widget);
    }

    @Test
    public void defaultAndAllBusinessUnitDashboardsShowTheirWidgets() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/DashBoard.do").body().contains("RequestsByPriority"));
        assertTrue(browser.get("/AllBUDashBoard.do").body().contains("BUInboundRequests"));
        // Dashboard 2 is the seeded default, and its widgets 1 and 2 are both expected to draw as
        // pie charts.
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
        // The check answers notavailable before the dashboard exists and available once it has
        // been created.
        assertEquals("notavailable", browser.get("/ModifyDashBoard.do?methodCall=checkNameAvailability&dashboardName=" + name).body().trim());
        long id = create(browser, name);
        assertEquals("available", browser.get("/ModifyDashBoard.do?methodCall=checkNameAvailability&dashboardName=" + name).body().trim());
        assertTrue(browser.get("/DashBoard.do?methodCall=showCustomDashboard&dashboardID=" + id).body().contains("RequestsByCategory"));
        assertTrue(browser.get("/ModifyDashBoard.do?methodCall=editDashboard&dashboardID=" + id).body().contains("value=\"" + name + "\""));
        // Map.of accepts at most ten pairs, so the edit goes into a HashMap and the remaining
        // fields are added with putAll.
        Map<String, String> edit = new HashMap<>(Map.of("methodCall", "submitEditDashboard", "dashboardID", String.valueOf(id), "dashboardName", name + "b",
                "dashboardDesc", "ops", "numberOfColumns", "3", "columnWidth1", "30", "columnWidth2", "30", "columnWidth3", "40", "isPublic", "true"));
        edit.putAll(Map.of("refreshTime", "5", "selectedWidgets", "1"));
        browser.post("/ModifyDashBoard.do", edit);
        // Three columns replace the two, and the refreshTime of 5 is stored.
        assertEquals(3L, ((Number) scalar("SELECT COUNT(*) FROM DashboardColumns WHERE DASHBOARDID = ?", id)).longValue());
        assertEquals(5L, ((Number) scalar("SELECT REFRESHTIME FROM DashBoardDefinition WHERE DASHBOARDID = ?", id)).longValue());
        browser.get("/DashBoard.do?methodCall=setAsDefault&dashboardID=" + id);
        // Setting the dashboard as default writes its id into UserDefaultDashboard for user 1.
        assertEquals(id, ((Number) scalar("SELECT DASHBOARDID FROM UserDefaultDashboard WHERE USERID = 1")).longValue());
        // Dashboard 2 becomes the default again before the delete, so later tests start from the
        // seeded default.
        browser.get("/DashBoard.do?methodCall=setAsDefault&dashboardID=2");
        browser.get("/DashBoard.do?methodCall=deleteDashBoard&dashboardID=" + id);
        assertNull(scalar("SELECT DASHBOARDID FROM DashBoardDefinition WHERE DASHBOARDID = ?", id));
    }

    @Test
    public void dashboardWithoutDescriptionIsCreatedWithNoWidgetShownAndEditedToNone() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Bare" + System.nanoTime();
        // an empty description is not posted; no widget is selected
        browser.post("/ModifyDashBoard.do", Map.of("methodCall", "submitCreateDashboard", "dashboardName", name, "numberOfColumns", "1", "isPublic", "true", "selectedWidgets", ""));
        long id = ((Number) scalar("SELECT DASHBOARDID FROM DashBoardDefinition WHERE DASHBOARDNAME = ?", name)).longValue();
        assertTrue(browser.get("/ModifyDashBoard.do?methodCall=editDashboard&dashboardID=" + id).body().contains("value=\"" + name + "\""));
        Map<String, String> edit = new HashMap<>(Map.of("methodCall", "submitEditDashboard", "dashboardID", String.valueOf(id), "dashboardName", name,
                "numberOfColumns", "1", "isPublic", "true", "selectedWidgets", "1"));
        browser.post("/ModifyDashBoard.do", edit);
        assertTrue(browser.get("/DashBoard.do?methodCall=showCustomDashboard&dashboardID=" + id).body().contains("RequestsByPriority"));
        // deselecting every widget leaves the field empty, and the form does not post it
        edit.remove("selectedWidgets");
        edit.put("dashboardName", name + "b");
        browser.post("/ModifyDashBoard.do", edit);
        // With selectedWidgets absent, widget 1's association is removed, and the rename is still
        // saved.
        assertNull(widget(id, 1));
        assertEquals(name + "b", scalar("SELECT DASHBOARDNAME FROM DashBoardDefinition WHERE DASHBOARDID = ?", id));
    }

    /** A technician who may modify dashboards edits a public one, but not another user's private one. */
    @Test
    public void anotherUsersPrivateDashboardIsNotEdited() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Own" + System.nanoTime();
        browser.post("/ModifyDashBoard.do", Map.of("methodCall", "submitCreateDashboard", "dashboardName", name, "numberOfColumns", "1", "isPublic", "false", "selectedWidgets", "1"));
        long own = ((Number) scalar("SELECT DASHBOARDID FROM DashBoardDefinition WHERE DASHBOARDNAME = ?", name)).longValue();
        long shared = create(browser, "Shared" + System.nanoTime());
        // The technician is created with ViewReports and ModifyReports and has a session of their
        // own.
        WebAppHarness technician = ResolutionDiffActionTest.technician(browser, "ViewReports,ModifyReports");
        String renamed = "Renamed" + System.nanoTime();
        Map<String, String> edit = new HashMap<>(Map.of("methodCall", "submitEditDashboard", "dashboardName", renamed,
                "numberOfColumns", "1", "isPublic", "true", "selectedWidgets", "1"));
        // The same edit is posted for each dashboard in turn, with only dashboardID changed.
        for (long id : new long[] {own, shared}) {
            edit.put("dashboardID", String.valueOf(id));
            technician.post("/ModifyDashBoard.do", edit);
        }
        // The private dashboard keeps its name while the public one takes the new name.
        assertEquals(name, scalar("SELECT DASHBOARDNAME FROM DashBoardDefinition WHERE DASHBOARDID = ?", own));
        assertEquals(renamed, scalar("SELECT DASHBOARDNAME FROM DashBoardDefinition WHERE DASHBOARDID = ?", shared));
    }

    @Test
    public void deletedDefaultDashboardLeavesOnlyTheListToPickAnother() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long id = create(browser, "Gone" + System.nanoTime());
        browser.get("/DashBoard.do?methodCall=setAsDefault&dashboardID=" + id);
        browser.get("/DashBoard.do?methodCall=deleteDashBoard&dashboardID=" + id);
        // The page is read while no default dashboard exists. Dashboard 2 is restored as the
        // default before the assertion, so a failure does not leave later tests without one.
        String page = browser.get("/DashBoard.do").body();
        browser.get("/DashBoard.do?methodCall=setAsDefault&dashboardID=2");
        // Only the dashboard list cell may appear, without actionList.
        assertTrue(page, page.contains("<td id=\"dashboardList\">") && !page.contains("actionList"));
    }

    @Test
    public void widgetsAreMovedEditedAndRemoved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long id = create(browser, "Desk" + System.nanoTime());
        Object first = widget(id, 1);
        Object second = widget(id, 2);
        // positionArray takes associationID_level, so here the first widget moves to level 2.
        browser.get("/DashBoard.do?methodCall=updatePosition&dashboardID=" + id + "&positionArray=" + first + "_2");
        assertEquals(2L, ((Number) scalar("SELECT LEVEL FROM WidgetLevel WHERE ASSOCIATIONID = ?", first)).longValue());
        // submitEditWidget is sent as a GET carrying the name, the description and a time_range of
        // this_week.
        browser.get("/DashBoard.do?methodCall=submitEditWidget&widgetID=" + first + "&widgetSource=HTML&widgetName=Urgent%20work&widgetDesc=by%20priority&time_range=this_week");
        String edit = browser.get("/DashBoard.do?methodCall=editWidget&widgetID=" + first).body();
        assertTrue(edit.contains("Urgent work") && edit.contains("this_week"));
        // getHTMLContent must hold the widget's name after the &&WIDGETNAME&& marker.
        assertTrue(browser.get("/DashBoard.do?methodCall=getHTMLContent&widgetID=" + first).body().contains("&&WIDGETNAME&&Urgent work"));
        assertEquals("by priority", browser.get("/DashBoard.do?methodCall=getWidgetDescription&widgetID=" + first).body().trim());
        // an emptied description is saved with the rest of the widget
        browser.get("/DashBoard.do?methodCall=submitEditWidget&widgetID=" + first + "&widgetSource=HTML&widgetName=Late%20work&widgetDesc=");
        assertEquals("", browser.get("/DashBoard.do?methodCall=getWidgetDescription&widgetID=" + first).body().trim());
        assertTrue(browser.get("/DashBoard.do?methodCall=getHTMLContent&widgetID=" + first).body().contains("&&WIDGETNAME&&Late work"));
        // deleteWidgetProperty must leave no WidgetProperty row for the association, while
        // deleteWidget removes the association itself.
        browser.get("/DashBoard.do?methodCall=deleteWidgetProperty&widgetID=" + first);
        assertEquals(0L, ((Number) scalar("SELECT COUNT(*) FROM WidgetProperty WHERE ASSOCIATIONID = ?", first)).longValue());
        browser.get("/DashBoard.do?methodCall=deleteWidget&widgetID=" + second);
        assertNull(widget(id, 2));
    }

    /** Opened without the width parameter, a chart is drawn at its type's width under the widget's display name. */
    @Test
    public void chartWithoutWidthShowsItsTypeWidthAndDisplayName() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String chart = browser.get("/WidgetDetails.do?widgetID=" + widget(2, 1)).body();
        // Without widgetWidth, the chart is expected at a width of 260, titled with the widget's
        // display name.
        assertTrue(chart, chart.contains("Pie2D.swf") && chart.contains("<th>chartWidth</th><td>260</td>")
                && chart.contains("<th>widgetDisplayName</th><td>Open requests by priority</td>"));
    }

    /** A category whose name holds an apostrophe keeps the pie chart's XML whole. */
    @Test
    public void apostropheInASliceLabelIsEscaped() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Manager's" + System.nanoTime();
        // The apostrophe is sent as %27 in the query string.
        browser.get("/CategoryDef.do?action=saveCategory&categoryName=" + name.replace("'", "%27") + "&categoryDescription=cd&supportrepID=0");
        Object category = scalar("SELECT CATEGORYID FROM CategoryDefinition WHERE CATEGORYNAME = ?", name);
        // A request in the new category makes the category appear as a slice in the category pie.
        browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", "Desk " + name, "description", "About it", "reqName", "administrator",
                "reqID", "1", "status", "1", "priority", "2", "category", category.toString(), "reqTemplate", "1"));
        String chart = browser.get("/WidgetDetails.do?widgetID=" + widget(2, 2) + "&widgetWidth=300").body();
        // Inside the single-quoted label, the apostrophe must appear as &amp;apos;, so it cannot
        // end the attribute early.
        assertTrue(chart, chart.contains("label='" + name.replace("'", "&amp;apos;") + "'"));
    }

    /** The line chart over today and the gauge of requests due within three hours count a request just added. */
    @Test
    public void todaysLineChartAndApproachingDueGaugeCountANewRequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String tag = " " + System.nanoTime();
        StringBuilder widgets = new StringBuilder();
        // the seed places neither widget type: a requests line chart and the approaching-SLA gauge
        for (String[] type : new String[][] {{"RequestsTrend", "8"}, {"RequestsApprochingSLA", "1"}}) {
            // The display name carries this run's tag, so the new widget's id can be found by it.
            Requests.update("INSERT INTO WidgetDefinition (WIDGETNAME, WIDGETDISPLAYNAME, MODULE) VALUES (?, ?, 'Request')", type[0], type[0] + tag);
            Object id = scalar("SELECT WIDGETID FROM WidgetDefinition WHERE WIDGETDISPLAYNAME = ?", type[0] + tag);
            Requests.update("INSERT INTO WidgetToGraph (WIDGETID, GRAPHTYPEID) VALUES (?, ?)", id, Long.valueOf(type[1]));
            Requests.update("INSERT INTO WidgetSource (WIDGETID, WIDGETSOURCE) VALUES (?, 'Graph')", id);
            // Ids are joined with commas in loop order, so ids[0] is the line chart and ids[1] is
            // the gauge.
            widgets.append(widgets.length() == 0 ? "" : ",").append(id);
        }
        String name = "Trends" + tag.trim();
        browser.post("/ModifyDashBoard.do", Map.of("methodCall", "submitCreateDashboard", "dashboardName", name, "dashboardDesc", "ops",
                "numberOfColumns", "2", "columnWidth1", "50", "columnWidth2", "50", "isPublic", "true", "refreshTime", "", "selectedWidgets", widgets.toString()));
        long dashboard = ((Number) scalar("SELECT DASHBOARDID FROM DashBoardDefinition WHERE DASHBOARDNAME = ?", name)).longValue();
        String[] ids = widgets.toString().split(",");
        long woID = Requests.create(browser, "Due soon" + tag);
        // The due date is formatted in user 1's time zone, the zone that user's requests are
        // updated in.
        SimpleDateFormat due = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
        due.setTimeZone(TimeZone.getTimeZone(ServiceDeskUtil.getUserTimeZone(1L)));
        // Adding 3,600,000 ms puts the due time one hour from now, inside the three hours the
        // gauge counts.
        browser.post("/api/json/updateRequest", Map.of("id", String.valueOf(woID), "dueByDate", due.format(new Date(System.currentTimeMillis() + 3600000L))));
        String line = browser.get("/WidgetDetails.do?widgetID=" + widget(dashboard, Long.parseLong(ids[0])) + "&time_range=today").body();
        // With time_range today, the line chart's output must name CREATEDTIME as its criteria
        // column.
        assertTrue(line, line.contains("crit_column=CREATEDTIME"));
        String gauge = browser.get("/WidgetDetails.do?widgetID=" + widget(dashboard, Long.parseLong(ids[1]))).body();
        // (?s) lets the dot cross line breaks, and a first digit of 1 to 9 rules out an upper
        // limit of 0, so the gauge must count at least one request.
        assertTrue(gauge, gauge.matches("(?s).*upperLimit='[1-9].*"));
    }
}
