/*
 * Adds a request's time entry with a 30-minute part, then edits it and checks the stored duration.
 * It marks the entry billed, then deletes it. A second test checks that the chosen timesheet view
 * persists between requests, and a third that a non-numeric hours value is refused with no row
 * added.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class RequestChargeActionTest {

    /**
     * Each entry has 30 minutes plus the given hours, and billingStatus "on" stores CHARGETYPE as
     * Billable. The map is mutable so the edit step can change rcMode and add requestCostID.
     */
    private static Map<String, String> entry(long woID, String hours) {
        Map<String, String> fields = new HashMap<>();
        fields.put("rcMode", "new_cost");
        fields.put("workOrderID", String.valueOf(woID));
        fields.put("workHours", hours);
        fields.put("workMinutes", "30");
        fields.put("cost", "45");
        fields.put("addCost", "5");
        fields.put("description", "Replaced the toner");
        fields.put("technicianID", "1");
        fields.put("billingStatus", "on");
        return fields;
    }

    @Test
    public void timeEntryIsAddedBilledAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Charge " + System.nanoTime());
        browser.post("/RequestCharges.do", entry(woID, "1"));
        Object id = Requests.value("SELECT REQUESTCHARGEID FROM RequestCharges WHERE WORKORDERID = ?", woID);
        // One hour plus 30 minutes is 90 minutes, stored in milliseconds as 90 × 60000 =
        // 5,400,000.
        assertEquals(90L * 60000L, Requests.value("SELECT MM2COMPLETEREQUEST FROM RequestCharges WHERE REQUESTCHARGEID = ?", id));
        assertEquals("Billable", Requests.value("SELECT CHARGETYPE FROM RequestCharges WHERE REQUESTCHARGEID = ?", id));

        String edit = browser.get("/RequestCharges.do?rcMode=editRC&RCID=" + id + "&workOrderID=" + woID).body();
        assertTrue(edit.contains("Replaced the toner"));
        Map<String, String> changed = entry(woID, "2");
        changed.put("rcMode", "edit_cost");
        changed.put("requestCostID", id.toString());
        browser.post("/RequestCharges.do", changed);
        // After the edit, 2 hours plus 30 minutes is 150 minutes, which is 9,000,000 ms.
        assertEquals(150L * 60000L, Requests.value("SELECT MM2COMPLETEREQUEST FROM RequestCharges WHERE REQUESTCHARGEID = ?", id));

        // The billing-status call answers the plain text "true" and moves CHARGETYPE from Billable
        // to Billed.
        assertEquals("true", browser.post("/RequestCharges.do", Map.of("action", "updateBillingStatus", "ids", id.toString())).body().trim());
        assertEquals("Billed", Requests.value("SELECT CHARGETYPE FROM RequestCharges WHERE REQUESTCHARGEID = ?", id));

        // Delete answers "success", and the count confirms that the request has no charges left.
        assertEquals("success", browser.post("/RequestCharges.do", Map.of("rcMode", "delete_cost", "requestCostID", id.toString())).body().trim());
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM RequestCharges WHERE WORKORDERID = ?", woID));
    }

    @Test
    public void theChosenTimesheetViewIsKept() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        browser.get("/RequestCharges.do?action=timesheets&viewName=Billed&ViewChanged=true");
        // The second call names no view, so showing Billed proves that the choice made with
        // ViewChanged=true was stored.
        assertTrue(browser.get("/RequestCharges.do?action=timesheets").body().contains("<td id=\"viewName\">Billed</td>"));
    }

    @Test
    public void timeEntryWithoutHoursIsRefused() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "No hours " + System.nanoTime());
        // "soon" is not a number of hours; the page reports the failure and the count stays zero.
        String page = browser.post("/RequestCharges.do", entry(woID, "soon")).body();
        assertTrue(page.contains("Unable to add request charges"));
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM RequestCharges WHERE WORKORDERID = ?", woID));
    }
}
