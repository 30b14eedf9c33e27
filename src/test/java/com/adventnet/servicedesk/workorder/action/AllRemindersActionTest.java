package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class AllRemindersActionTest {

    /** A request's reminder (a TaskTable row of the user, linked to the request) is listed, and its state is changed. */
    @Test
    public void listsRequestReminderAndChangesItsState() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Reminder request " + System.nanoTime());
        String text = "Call back " + System.nanoTime();
        // no code of the program writes a request's reminder: it is inserted here
        Requests.update("INSERT INTO TaskTable (USERID, TASKSTATUS, TASKDATE, TASKTEXT, DEPARTMENTID) VALUES (1, 'Open', ?, ?, 2)",
                System.currentTimeMillis(), text);
        long taskID = ((Number) Requests.value("SELECT TASKID FROM TaskTable WHERE TASKTEXT = ?", text)).longValue();
        Requests.update("INSERT INTO WorkOrderToTaskTable (TASKID, WORKORDERID) VALUES (?, ?)", taskID, woID);

        String page = browser.get("/AllReminders.do?woId=" + woID).body();
        assertTrue(page, page.contains(text));

        browser.post("/AllReminders.do?woId=" + woID, Map.of("checkbox", String.valueOf(taskID), "changeState", "Change",
                "taskState", "Completed"));
        assertEquals("Completed", Requests.value("SELECT TASKSTATUS FROM TaskTable WHERE TASKID = ?", taskID));
    }
}
