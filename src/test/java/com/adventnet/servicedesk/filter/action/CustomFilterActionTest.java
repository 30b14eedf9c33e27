package com.adventnet.servicedesk.filter.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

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
                    views.add(rs.getString(1) + ":" + rs.getObject(2));
                }
            }
        }
        return views;
    }

    @Test
    public void manageViewsShowsTheModulesPage() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        var page = browser.get("/CustomFilter.do?action=manageViews&mid=1");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Requests"));
    }

    @Test
    public void newFilterPageListsTheModulesColumns() throws Exception {
        var page = new WebAppHarness().login().get("/CustomFilter.do?mid=1");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<td id=\"filter_columns\">"));
    }

    @Test
    public void saveManageViewsReplacesTheOrderAndLinksStoredFilters() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO CustomFilter_SQL (QUERYID, FILTERID) VALUES (9101, 9201)");
        }
        String saved = browser.post("/CustomFilter.do?action=saveManageViews&mid=71", Map.of("mvData", "Open_Requests,9101_MyView")).body();
        assertEquals("true", saved.trim());
        assertEquals(List.of("Open_Requests:null", "9101_MyView:9201"), viewOrder(71));

        // module 13 (all business units) names its own views with the prefix "AllBU_"
        browser.post("/CustomFilter.do?action=saveManageViews&mid=13", Map.of("mvData", "AllBU_9101_MyView"));
        assertEquals(List.of("AllBU_9101_MyView:9201"), viewOrder(13));

        // a view name without a stored query is refused, and the old order is gone
        String refused = browser.post("/CustomFilter.do?action=saveManageViews&mid=71", Map.of("mvData", "x_MyView")).body();
        assertEquals("false", refused.trim());
        assertEquals(List.of(), viewOrder(71));
    }
}
