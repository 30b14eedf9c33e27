/*
 * Exercises the custom filter pages of the request module: adding a one-condition public filter,
 * editing and updating it, placing its view in a module's view order, deleting it, and using it as
 * a view of the request list. Each filter is found afterwards by its unique name in
 * CustomFilter_Details. Its QUERYID from CustomFilter_SQL plus "_MyView" gives the view name that
 * the view-order and list pages take. viewOrder reads CustomFilter_Order back so the tests can
 * compare it with what was posted.
 */
package com.adventnet.servicedesk.filter.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.Requests;
import support.WebAppHarness;

public class CustomFilterActionTest {

    /** VIEWNAME:FILTERID of the module's view order, by level. */
    private static List<String> viewOrder(long moduleId) throws Exception {
        List<String> views = new ArrayList<String>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT VIEWNAME, FILTERID FROM CustomFilter_Order WHERE MODULE_ID = ? ORDER BY LEVEL")) {
            ps.setLong(1, moduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getObject keeps a missing FILTERID as null, which string concatenation
                    // writes as "null". A built-in view therefore reads for example
                    // "Open_Requests:null".
                    views.add(rs.getString(1) + ":" + rs.getObject(2));
                }
            }
        }
        return views;
    }

    /** Adds a public filter of the module with one condition through the filter form; answers its FILTERID. */
    private static Object addFilter(WebAppHarness browser, long moduleId, String name, String columnId, String criteriaId, String criteriaName, String value)
            throws Exception {
        // The single condition is numbered 1 in every field name (columnID1, criteriaID1, values1
        // and so on). The filter is then found by name and module, since the post's answer is not
        // parsed.
        browser.post("/CustomFilter.do?mid=" + moduleId, Map.of("addButton", "Add", "filterName", name, "isPublic", "public", "columnID1", columnId,
                "criteriaID1", criteriaId, "criteriaName1", criteriaName, "values1", value, "matchType1", "AND"));
        return Requests.value("SELECT FILTERID FROM CustomFilter_Details WHERE FILTER_NAME = ? AND MODULE_ID = ?", name, moduleId);
    }

    @Test
    public void manageViewsShowsTheModulesPage() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        var page = browser.get("/CustomFilter.do?action=manageViews&mid=1");
        assertEquals(200, page.statusCode());
        // Module id 1 is the one whose manage-views page is expected to name "Requests".
        assertTrue(page.body().contains("Requests"));
    }

    /** A request filter (Subject contains Printer) is added, shown for editing, updated, placed in the view order and deleted. */
    @Test
    public void filterIsAddedEditedUpdatedOrderedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Printers " + System.nanoTime();
        // the form lists the module's columns that a condition names by COLUMN_ID
        assertTrue(browser.get("/CustomFilter.do?mid=1").body().contains("COLUMN_ID=2, DISPLAY_NAME=Subject"));
        // The fields are copied into a HashMap because Map.of is immutable, and the same set is
        // reused for the update below with put, remove and putAll.
        Map<String, String> filter = new HashMap<>(Map.of("filterName", name, "isPublic", "public", "columnID1", "2", "criteriaID1", "3",
                "criteriaName1", "contains", "values1", "Printer", "matchType1", "AND"));
        filter.put("addButton", "Add");
        assertTrue(browser.post("/CustomFilter.do?mid=1", filter).body().contains(name));
        Object filterId = Requests.value("SELECT FILTERID FROM CustomFilter_Details WHERE FILTER_NAME = ?", name);
        // The edit page must show the stored condition value back in the values1 input.
        assertTrue(browser.get("/CustomFilter.do?mid=1&mode=edit&id=" + filterId).body().contains("name=\"values1\" value=\"Printer\""));

        // Dropping addButton leaves updateButton as the only button in the update post. That post
        // carries the filter's id and the new value "Toner".
        filter.remove("addButton");
        filter.putAll(Map.of("updateButton", "Update", "filterID", filterId.toString(), "values1", "Toner"));
        browser.post("/CustomFilter.do?mid=1", filter);
        // A single condition row holding "Toner" shows the update replaced the condition rather
        // than adding a second one.
        assertEquals(List.of("Toner"), Requests.column("SELECT VALUE FROM CustomFilter_CritCols WHERE FILTERID = ?", filterId));
        Object queryId = Requests.value("SELECT QUERYID FROM CustomFilter_SQL WHERE FILTERID = ?", filterId);

        // mvData is a comma-separated list of view names in the wanted order. With a queryId of 57
        // it reads "Open_Requests,57_MyView", and the stored order is expected as
        // "Open_Requests:null" followed by "57_MyView:" plus the filter's id.
        String saved = browser.post("/CustomFilter.do?action=saveManageViews&mid=71", Map.of("mvData", "Open_Requests," + queryId + "_MyView")).body();
        assertEquals("true", saved.trim());
        assertEquals(List.of("Open_Requests:null", queryId + "_MyView:" + filterId), viewOrder(71));
        // module 13 (all business units) names its own views with the prefix "AllBU_"
        browser.post("/CustomFilter.do?action=saveManageViews&mid=13", Map.of("mvData", "AllBU_" + queryId + "_MyView"));
        assertEquals(List.of("AllBU_" + queryId + "_MyView:" + filterId), viewOrder(13));
        // a view name without a stored query is refused, and the old order stays
        String refused = browser.post("/CustomFilter.do?action=saveManageViews&mid=71", Map.of("mvData", "x_MyView")).body();
        assertEquals("false", refused.trim());
        assertEquals(List.of("Open_Requests:null", queryId + "_MyView:" + filterId), viewOrder(71));

        browser.post("/CustomFilter.do?mid=1", Map.of("deleteButton", "Delete", "filterIds", filterId.toString()));
        // After deletion both the filter's details row and its query row are gone. Module 13's
        // order, which held only this filter's view, must be empty.
        assertNull(Requests.value("SELECT FILTERID FROM CustomFilter_Details WHERE FILTERID = ?", filterId));
        assertNull(Requests.value("SELECT FILTERID FROM CustomFilter_SQL WHERE FILTERID = ?", filterId));
        assertEquals(List.of(), viewOrder(13));
    }

    /** A saved request filter (Subject contains Printer) is a view of the request list that lists the requests it matches and no other. */
    @Test
    public void filterViewListsTheMatchingRequests() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Printer view " + System.nanoTime();
        Object filterId = addFilter(browser, 1, name, "2", "3", "contains", "Printer");
        // The view name is the filter's QUERYID followed by "_MyView", the same form the
        // view-order test posts.
        String view = Requests.value("SELECT QUERYID FROM CustomFilter_SQL WHERE FILTERID = ?", filterId) + "_MyView";
        String printer = "Printer jam " + System.nanoTime();
        String monitor = "Monitor flickers " + System.nanoTime();
        // The two requests differ only in title, one matching "contains Printer" and one not, so
        // the list must separate them by the condition alone.
        for (String title : List.of(printer, monitor)) {
            browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", title, "description", "At the front desk", "reqName", "administrator",
                    "reqID", "1", "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
        }
        // The list view page must head itself with the filter's name.
        assertTrue(browser.get("/WOListView.do?viewName=" + view).body().contains("id=\"viewHeader\">" + name + "<"));
        String list = browser.get("/listview/RequestsView?viewName=" + view).body();
        // The page is passed as the assertion message so it is printed when the check fails.
        assertTrue(list, list.contains(">" + printer + "</a>"));
        assertFalse(list, list.contains(monitor));
        // Deletion runs after the assertions, so it happens only when they all pass.
        browser.post("/CustomFilter.do?mid=1", Map.of("deleteButton", "Delete", "filterIds", filterId.toString()));
    }

    /** A filter of all business units (module 13) is added on a looked-up column of its own, Status is Onhold. */
    @Test
    public void allBusinessUnitFilterIsAdded() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Object filterId = addFilter(browser, 13, "All units " + System.nanoTime(), "58", "1", "is", "Onhold");
        // Only the existence of a stored query is checked for module 13, not which requests it
        // matches.
        assertNotNull(Requests.value("SELECT QUERYID FROM CustomFilter_SQL WHERE FILTERID = ?", filterId));
        browser.post("/CustomFilter.do?mid=13", Map.of("deleteButton", "Delete", "filterIds", filterId.toString()));
    }
}
