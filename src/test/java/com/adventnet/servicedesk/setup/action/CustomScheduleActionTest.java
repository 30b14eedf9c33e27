/*
 * Covers the custom schedule admin action. A schedule posted as URL-encoded JSON through items()
 * is saved, listed, read back as JSON, checked for name clashes, disabled and enabled, replaced by
 * an update and deleted. Each step is confirmed against the scheduler tables Schedule, Periodic,
 * Task_Input and Custom_Schedule, and status values are compared with WorkEngineConstants.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.enc;
import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import support.WebAppHarness;

public class CustomScheduleActionTest {

    /**
     * Fixes the executor class, the start date 2030-01-01 and the time 02:30, and leaves the name,
     * time unit, period and status to the caller; the result is already encoded for a query
     * string.
     */
    private static String items(String name, String unit, String period, String status) {
        return enc("{\"details\":[{\"SCHEDULE_NAME\":\"" + name + "\",\"EXECUTION_TYPE\":\"class\",\"EXECUTOR_CLASS\":\"com.example.Job\","
                + "\"SCHEDULE_DATE\":\"2030-01-01\",\"HOURS\":\"2\",\"MINUTES\":\"30\",\"UNIT_OF_TIME\":\"" + unit + "\",\"TIME_PERIOD\":\""
                + period + "\",\"SCHEDULE_STATUS\":\"" + status + "\"}]}");
    }

    @Test
    public void scheduleIsSavedReadCheckedSwitchedUpdatedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Nightly" + System.nanoTime();
        assertTrue(browser.get("/CustomSchedule.do?action=saveCustomSchedule&items=" + items(name, "days", "1", "Enable")).body().contains(name));
        Object id = first("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", name);
        // Periodic keeps the period in hours: 1 day is stored as 24, and the update below stores 5
        // hours as 5.
        assertEquals(24L, first("SELECT TIME_PERIOD FROM Periodic WHERE SCHEDULE_ID = ?", id));
        assertTrue(browser.get("/CustomSchedule.do?action=showCustomSchedules").body().contains("01 Jan 2030, 02:30:00"));
        JSONArray edit = new JSONArray(browser.get("/CustomSchedule.do?action=editSchedule&scheduleId=" + id).body());
        // The edit answer is a JSON array whose second element holds unitoftime, which comes back
        // as days.
        assertEquals("days", edit.getJSONObject(1).getString("unitoftime"));

        // a second schedule of the same name is refused by the page; the check ignores the one being edited
        assertEquals("true", browser.get("/CustomSchedule.do?action=checkSchedule&scheduleName=" + name).body());
        assertEquals("false", browser.get("/CustomSchedule.do?action=checkSchedule&scheduleName=" + name + "&scheduleId=" + id).body());
        // An unused name is free even when scheduleId is empty.
        assertEquals("false", browser.get("/CustomSchedule.do?action=checkSchedule&scheduleName=New" + name + "&scheduleId=").body());

        // Only the HTTP status of these calls is checked here; their effect is read from
        // OPERATIONAL_STATUS in Task_Input.
        assertEquals(200, browser.get("/CustomSchedule.do?action=disableSchedule&scheduleId=" + id).statusCode());
        assertEquals(WorkEngineConstants.DISABLE, first("SELECT OPERATIONAL_STATUS FROM Task_Input WHERE SCHEDULE_ID = ?", id));
        assertEquals(200, browser.get("/CustomSchedule.do?action=enableSchedule&scheduleId=" + id).statusCode());
        assertEquals(WorkEngineConstants.ENABLE, first("SELECT OPERATIONAL_STATUS FROM Task_Input WHERE SCHEDULE_ID = ?", id));

        // An update with status Disable leaves no Task_Input row for the old ID, and the schedule
        // is then looked up again by its new name.
        browser.get("/CustomSchedule.do?action=updateSchedule&scheduleId=" + id + "&items=" + items(name + "b", "hours", "5", "Disable"));
        assertNull(first("SELECT SCHEDULE_ID FROM Task_Input WHERE SCHEDULE_ID = ?", id));
        Object updated = first("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", name + "b");
        assertEquals(5L, first("SELECT TIME_PERIOD FROM Periodic WHERE SCHEDULE_ID = ?", updated));

        browser.get("/CustomSchedule.do?action=deleteSchedule&scheduleId=" + updated);
        // Deleting removes both the Custom_Schedule row and the Periodic row.
        assertNull(first("SELECT SCHEDULE_ID FROM Custom_Schedule WHERE SCHEDULE_ID = ?", updated));
        assertNull(first("SELECT SCHEDULE_ID FROM Periodic WHERE SCHEDULE_ID = ?", updated));
    }
}
