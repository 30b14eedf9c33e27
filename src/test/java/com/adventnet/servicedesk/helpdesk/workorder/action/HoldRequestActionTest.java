/*
 * Creates a request with Requests.create, puts it on hold and takes it off again through
 * /HoldRequest.do with a reason each time. After each step it checks the status in
 * WorkOrderStates, the RequestOnHold row and the WorkOrderHistory entries. A second test posts a
 * hold without workOrderID and expects the Failure reply.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class HoldRequestActionTest {

    @Test
    public void holdStopsTheClockAndUnholdReopensEachLoggedOnceWithTheReason() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // nanoTime makes the title unique.
        long woID = Requests.create(browser, "Hold " + System.nanoTime());
        String page = browser.post("/HoldRequest.do", Map.of("addDesc", "Save", "workOrderID", String.valueOf(woID),
                "mode", "hold", "desc", "Waiting for parts")).body();
        assertTrue(page.contains("Success"));
        assertEquals("Onhold", Requests.value("SELECT s.INTERNALNAME FROM WorkOrderStates w JOIN StatusDefinition s ON s.STATUSID = w.STATUSID WHERE w.WORKORDERID = ?", woID));
        // Hold writes one RequestOnHold row with a start time above 0.
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM RequestOnHold WHERE WORKORDERID = ? AND STARTTIME > 0", woID));
        browser.post("/HoldRequest.do", Map.of("addDesc", "Save", "workOrderID", String.valueOf(woID), "mode", "unhold", "desc", "Parts came"));
        // After unhold the status id is 1.
        assertEquals(1, Requests.value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", woID));
        // The hold row is removed again.
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM RequestOnHold WHERE WORKORDERID = ?", woID));
        // The pattern REQ%HOLD matches both REQHOLD and REQUNHOLD. COALESCE turns a null
        // description into "". Ordering by HISTORYID keeps insert order.
        List<Object> reasons = Requests.column("SELECT CAST(OPERATION || ':' || COALESCE(DESCRIPTION, '') AS VARCHAR) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION LIKE 'REQ%HOLD' ORDER BY HISTORYID", woID);
        // Exactly two entries means each operation was logged once, with its own reason.
        assertEquals(List.of("REQHOLD:Waiting for parts", "REQUNHOLD:Parts came"), reasons);
    }

    @Test
    public void holdWithoutARequestFails() throws Exception {
        // No workOrderID is sent.
        String page = new WebAppHarness().login().post("/HoldRequest.do", Map.of("addDesc", "Save", "mode", "hold", "desc", "x")).body();
        assertTrue(page.contains("Failure"));
    }
}
