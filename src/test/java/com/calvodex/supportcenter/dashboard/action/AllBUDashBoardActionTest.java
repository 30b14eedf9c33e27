/*
 * Logs in and creates a request with a unique subject so that today has at least one request. It
 * then checks that the all-business-unit dashboard page carries the BUInboundRequests widget and
 * that widget 1 in all-unit mode draws a pie chart naming the Support unit.
 */
package com.calvodex.supportcenter.dashboard.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class AllBUDashBoardActionTest {

    /** Opened straight after login, the all-business-unit dashboard's chart counts today's requests per unit. */
    @Test
    public void allBusinessUnitChartShowsTodaysRequestsPerUnit() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        Requests.create(browser, "All units chart " + System.nanoTime());
        assertTrue(browser.get("/AllBUDashBoard.do").body().contains("BUInboundRequests"));
        String chart = browser.get("/WidgetDetails.do?widgetID=1&widgetWidth=300&isAllBUMode=true").body();
        assertTrue(chart, chart.contains("Pie2D.swf") && chart.contains("Support"));
    }
}
