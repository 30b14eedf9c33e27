/*
 * Creates one open and one closed request for the logged-in user. It checks that the default
 * ListRequests view shows only the open one and that viewType=Closed_Requester shows only the
 * closed one.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class ListRequestsActionTest {

    /**
     * Matches the table cell the page renders for a request id, so one id cannot match as part of
     * a longer one.
     */
    private static String row(long woID) {
        return "<th>WORKORDERID</th><td>" + woID + "</td>";
    }

    @Test
    public void aRequestersOpenAndClosedRequestsAreListedApart() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long open = Requests.create(browser, "Mine open " + System.nanoTime());
        long closed = Requests.createClosed(browser, "Mine closed " + System.nanoTime());
        String openList = browser.get("/ListRequests.do?id=1").body();
        assertTrue(openList.contains(row(open)));
        assertFalse(openList.contains(row(closed)));
        String closedList = browser.get("/ListRequests.do?id=1&viewType=Closed_Requester").body();
        assertTrue(closedList.contains(row(closed)));
        assertFalse(closedList.contains(row(open)));
    }
}
