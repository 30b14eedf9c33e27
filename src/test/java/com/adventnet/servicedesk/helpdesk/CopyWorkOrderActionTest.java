/*
 * Checks request duplication through CopyWorkOrder.do. Copies are counted by the original's title,
 * and the newest copy's status and the original's DUPLICATE history entry are checked. A missing
 * request must not be reported as duplicated, and the number of copies is capped.
 */
package com.adventnet.servicedesk.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class CopyWorkOrderActionTest {

    private static long copies(String title) throws Exception {
        // Copies keep the original's title, so the original is subtracted from the count of rows
        // with that title. Two copies give 3 rows and a result of 2.
        return ((Number) Requests.value("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", title)).longValue() - 1;
    }

    @Test
    public void duplicatedRequestsAreNamedInTheOriginalsHistory() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Copy " + System.nanoTime();
        long woID = Requests.create(browser, title);
        String answer = browser.post("/CopyWorkOrder.do", Map.of("action", "duplicateRequsts",
                "items", "{\"woID\":\"" + woID + "\",\"noOfCopies\":\"2\"}")).body();
        assertTrue(answer.startsWith("The request has been duplicated"));
        assertEquals(2, copies(title));
        // The highest id with this title is taken as a copy, which holds while new requests get
        // higher ids than the original.
        Object copy = Requests.value("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", title);
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM WorkOrderStates WHERE WORKORDERID = ? AND STATUSID = 1", copy));
        // The cast to VARCHAR makes the description come back as a String for the cast in Java.
        String history = (String) Requests.value("SELECT CAST(DESCRIPTION AS VARCHAR) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'DUPLICATE'", woID);
        assertTrue(history, history.contains("#" + copy));
        // a request that does not exist is not reported as duplicated
        String none = browser.post("/CopyWorkOrder.do", Map.of("action", "duplicateRequsts", "items", "{\"woID\":\"999999999\",\"noOfCopies\":\"1\"}")).body();
        assertFalse(none, none.startsWith("The request has been duplicated"));
    }

    @Test
    public void noMoreThanNineCopiesAreMade() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Copies " + System.nanoTime();
        long woID = Requests.create(browser, title);
        browser.post("/CopyWorkOrder.do", Map.of("action", "duplicateRequsts", "items", "{\"woID\":\"" + woID + "\",\"noOfCopies\":\"12\"}"));
        // Twelve copies are asked for and nine are expected, so the number of copies is capped at
        // nine.
        assertEquals(9, copies(title));
    }
}
