package com.adventnet.servicedesk.task;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;

import support.Requests;
import support.WebAppHarness;

/**
 * With auto close turned on in the closing rules, the daily aging task run by the scheduler closes
 * the requests resolved longer ago than the closing days, and leaves the recently resolved ones.
 */
public class RequestAgingTaskTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void scheduledAgingClosesOnlyLongResolvedRequests() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long old = resolved(browser, "Aging old " + System.nanoTime());
        long recent = resolved(browser, "Aging recent " + System.nanoTime());
        // no screen resolves a request in the past: its resolution time is moved back, as a due run's time is
        Requests.update("UPDATE WorkOrder SET COMPLETEDTIME = ? WHERE WORKORDERID = ?", System.currentTimeMillis() - 5 * DAY, old);
        Map<String, String> rules = closingRules();
        Map<String, String> aging = new HashMap<>(rules);
        aging.put("autoClose", "true");
        aging.put("requestAge", "2");
        browser.post("/CloseRequestFilter.do", aging);
        try {
            Requests.update("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'RequestAgingSchedule')");
            Scheduler.getInstance().runDue();
        } finally {
            browser.post("/CloseRequestFilter.do", rules);
        }

        assertEquals(4, status(old));
        assertEquals(3, status(recent));
    }

    /** Adds a request on the request form and resolves it on the edit form. */
    private static long resolved(WebAppHarness browser, String title) throws Exception {
        long woID = Requests.create(browser, title);
        browser.post("/WorkOrder.do", Map.of("updateWO", "Save", "workOrderID", String.valueOf(woID), "status", "3",
                "reqName", "administrator", "reqID", "1", "priority", "2", "title", title));
        return woID;
    }

    /** The closing rules form as the unit's aging settings stand. */
    private static Map<String, String> closingRules() throws Exception {
        Map<String, String> form = new HashMap<>(Map.of("saveButton", "Save"));
        for (String[] field : new String[][] {{"requestAge", "REQUESTCLOSINGDAYS"}, {"contactClose", "ALLOWCONTACTCLOSE"},
                {"autoClose", "ALLOWAUTOCLOSE"}, {"allowFcrPopup", "ALLOWFCRPOPUP"}}) {
            form.put(field[0], String.valueOf(Requests.value("SELECT " + field[1] + " FROM RequestAging WHERE DEPARTMENTID = 2")));
        }
        return form;
    }

    private static int status(long woID) throws Exception {
        return ((Number) Requests.value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", woID)).intValue();
    }
}
