package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class ResolutionDiffActionTest {

    @Test
    public void aChangeShowsItsOldAndNewValueAndWhoMadeIt() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Diff " + System.nanoTime());
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=3&id=" + woID + "&resolution=Replaced+the+toner");
        Object diff = Requests.value("SELECT d.HISTORYDIFFID FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
                + " WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'STATUSID'", woID);
        String page = browser.get("/ResolutionDiff.do?diffID=" + diff).body();
        assertTrue(page.contains("<td id=\"isAdded\">false</td>"));
        assertTrue(page.contains("<th>PREV_VALUE</th><td>1</td>"));
        assertTrue(page.contains("<th>CURRENT_VALUE</th><td>3</td>"));
        assertTrue(page.contains("by &lt;b&gt;administrator&lt;/b&gt;"));
    }

    @Test
    public void aResolutionEditShowsTheResolutionItReplaced() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Resolution diff " + System.nanoTime());
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=1&id=" + woID + "&resolution=Reseated+the+cable");
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=1&id=" + woID + "&resolution=Replaced+the+cable");
        Object diff = Requests.value("SELECT MAX(d.HISTORYDIFFID) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID"
                + " WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'RESOLUTION'", woID);
        String page = browser.get("/ResolutionDiff.do?operation=UPDATE&diffID=" + diff).body();
        assertTrue(page, page.contains("<th>PREV_VALUE</th><td>Reseated the cable</td>") && page.contains("<th>CURRENT_VALUE</th><td>Replaced the cable</td>"));
    }
}
