/*
 * Drives the scheduled request screen: a periodic request is added, edited, run at once and
 * deleted together with its schedule. A weekly request stores a time of day for the chosen day, a
 * periodic one of zero days is refused with no schedule made, and of two contacts with the same
 * name the chosen one becomes the requester. The request helper builds the base form as a mutable
 * map, and each schedule is found by the name ScheduledRequest followed by the request's ID.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.customer.action.ContactsTest;

import support.WebAppHarness;

/** The scheduled request screen: add, edit, run now and delete, and a schedule of zero days. */
public class ScheduleRequestActionTest {

    /**
     * Returns a mutable periodic form for requester 1, the administrator, with the interval in
     * days; tests replace fields before posting.
     */
    private static Map<String, String> request(String title, String days) {
        return new HashMap<>(Map.of("save", "Save", "title", title, "description", "check the backups", "reqID", "1", "reqName", "administrator",
                "status", "1", "priority", "2", "scheduleType", "Periodic", "scheduleInterval", days, "enableSchedule", "on"));
    }

    @Test
    public void scheduledRequestIsAddedEditedRunAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/ScheduleRequest.do?mode=add").body().contains("name=\"enableSchedule\" value=\"on\""));
        String title = "Backup check " + System.nanoTime();
        browser.post("/ScheduleRequest.do", request(title, "7"));
        Object id = first("SELECT WORKORDERID FROM SWorkOrder WHERE TITLE = ?", title);
        // Seven days are stored as a period in hours: 7 * 24 = 168.
        assertEquals(168L, ((Number) first("SELECT TIME_PERIOD FROM Periodic p JOIN Schedule s ON p.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?",
                "ScheduledRequest" + id)).longValue());
        String edit = browser.get("/ScheduleRequest.do?mode=edit&id=" + id).body();
        assertTrue(edit, edit.contains("name=\"title\" value=\"" + title + "\"") && edit.contains("name=\"scheduleInterval\" value=\"7\""));
        assertTrue(browser.get("/ScheduleRequest.do?action=showSRequest").body().contains(title));

        // Running now creates exactly one ordinary request with the same title.
        browser.get("/ScheduleRequest.do?mode=execute&id=" + id);
        assertEquals(1L, first("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", title));

        browser.get("/ScheduleRequest.do?mode=delete&id=" + id);
        assertNull(first("SELECT WORKORDERID FROM SWorkOrder WHERE WORKORDERID = ?", id));
        // Deleting the scheduled request removes its schedule as well.
        assertNull(first("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", "ScheduledRequest" + id));
    }

    @Test
    public void aWeeklyScheduleRunsOnTheChosenDaysButOneOfZeroDaysIsNotMade() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String weekly = "Weekly " + System.nanoTime();
        // The periodic interval is left empty because the weekly type uses the hour, minute and
        // day fields instead.
        Map<String, String> fields = request(weekly, "");
        fields.putAll(Map.of("scheduleType", "Weekly", "weeklyHours", "8", "weeklyMinutes", "0", "selectedDays", "2"));
        browser.post("/ScheduleRequest.do", fields);
        Object weeklyID = first("SELECT WORKORDERID FROM SWorkOrder WHERE TITLE = ?", weekly);
        // 8 hours and 0 minutes on day 2 are stored as seconds from midnight: 8 * 3600 = 28800.
        assertEquals(28800L, ((Number) first("SELECT c.TIME_OF_DAY FROM Calendar c JOIN Schedule s ON c.SCHEDULE_ID = s.SCHEDULE_ID "
                + "WHERE s.SCHEDULE_NAME = ? AND c.DAY_OF_WEEK = 2", "ScheduledRequest" + weeklyID)).longValue());

        String title = "Never " + System.nanoTime();
        // An interval of 0 days is refused with an errors block and the Exception page.
        String refused = browser.post("/ScheduleRequest.do", request(title, "0")).body();
        assertTrue(refused.contains("class=\"errors\""));
        assertTrue(refused.contains("<td id=\"errorType\">Exception</td>"));
        // If no SWorkOrder row was kept, id is null and the name becomes ScheduledRequestnull,
        // which also finds no schedule.
        Object id = first("SELECT WORKORDERID FROM SWorkOrder WHERE TITLE = ?", title);
        assertNull(first("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", "ScheduledRequest" + id));
    }

    /** Of two contacts with the same name, the one chosen on the form is the scheduled request's requester. */
    @Test
    public void theChosenOfTwoContactsOfOneNameIsTheRequester() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long account = ContactsTest.account(browser);
        String name = "Pat Same " + System.nanoTime();
        ContactsTest.contact(browser, account, name, "pat1" + System.nanoTime() + "@example.com");
        ContactsTest.contact(browser, account, name, "pat2" + System.nanoTime() + "@example.com");
        // The larger of the two user IDs is chosen, so the test does not pass by simply picking
        // the first contact found by name.
        Object second = first("SELECT MAX(USER_ID) FROM AaaUser WHERE FIRST_NAME = ?", name);
        String title = "Pat's check " + System.nanoTime();
        Map<String, String> fields = request(title, "7");
        fields.putAll(Map.of("reqID", second.toString(), "reqName", name));
        browser.post("/ScheduleRequest.do", fields);
        assertEquals(second, first("SELECT REQUESTERID FROM SWorkOrder WHERE TITLE = ?", title));
    }
}
