/*
 * Exercises the task form at TaskDetails.do. fields builds the form map, and add posts it and
 * reads back the newest task of that title; TaskDetailsListControllerTest uses add too. The first
 * test takes a task with a reminder through view, edit, close and delete. It checks that the
 * reminder's Task_Input run is replaced on edit and removed on delete, while another task's run
 * stays. The second test shows that forms lacking a description or an owner still save. Titles
 * carry System.nanoTime, so queries by title find only this run's tasks.
 */
package com.adventnet.servicedesk.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

/** A task is added, shown, edited, closed and deleted through TaskDetails.do; its reminder's run follows it alone. */
public class TaskDetailsActionTest {

    /** The fields of the task form: owner the administrator, scheduled a day ahead. */
    private static Map<String, String> fields(String action, String title, long remindBefore) {
        // The start is 86400000 ms, one day, after now, written as day, short month name, year and
        // time; start and end are the same moment.
        String start = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L));
        // The map is copied into a HashMap, so callers can still add TASKID or remove fields;
        // REMDATE is the reminder lead in milliseconds.
        Map<String, String> task = new HashMap<>(Map.of("action", action, "MODULE", "General", "TITLE", title, "DESCRIPTION", "About " + title,
                "COMMENTS", "", "STATUSID", "OPEN", "REMDATE", String.valueOf(remindBefore), "OWNERID", "1"));
        task.putAll(Map.of("SCHEDULEDSTARTTIME", start, "SCHEDULEDENDTIME", start));
        return task;
    }

    /** Adds a task of the administrator's through the task form (with a reminder that long before its start, 0 for none); answers its id. */
    public static long add(WebAppHarness browser, String title, long remindBefore) throws Exception {
        browser.post("/TaskDetails.do", fields("add", title, remindBefore));
        // MAX(TASKID) picks the newest task of that title if the title was added more than once.
        return ((Number) Requests.value("SELECT MAX(TASKID) FROM TaskDetails WHERE TITLE = ?", title)).longValue();
    }

    @Test
    public void taskIsAddedEditedClosedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Order zqxtoner " + System.nanoTime();
        // Reminders one hour and two hours before the same start, so the two runs must fall at
        // different times.
        long task = add(browser, title, 3600000L);
        long other = add(browser, "Refill zqxpaper " + System.nanoTime(), 7200000L);
        // each reminder runs on a schedule of its own, at its own time
        String time = "SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = (SELECT INSTANCE_ID FROM TaskDetailsReminder WHERE TASKID = ?)";
        assertNotEquals(Requests.value(time, task), Requests.value(time, other));
        assertTrue(browser.get("/TaskDetails.do?MODE=View&TASKID=" + task).body().contains("About " + title));
        // the task link of the reminder mail opens the task
        assertTrue(browser.get("/tasks/CUDTask.jsp?MODULE=Notification&TASKID=" + task + "&MODE=Edit").body().contains("About " + title));

        // The edit renames the task and moves its reminder to half an hour before the start;
        // TASKID selects the task to update.
        Map<String, String> edit = fields("update", title + " twice", 1800000L);
        edit.put("TASKID", String.valueOf(task));
        assertTrue(browser.post("/TaskDetails.do", edit).body().contains(title + " twice"));
        // The history diff keeps the old title as PREV_VALUE beside the new one.
        assertEquals(title, Requests.value("SELECT CAST(PREV_VALUE AS VARCHAR(1000)) FROM TaskDetailsHistoryDiff WHERE COLUMNNAME = 'TITLE' AND CURRENT_VALUE = ?", title + " twice"));

        // the edit replaces the reminder's run
        String runs = "SELECT COUNT(*) FROM Task_Input WHERE INSTANCE_ID IN (SELECT INSTANCE_ID FROM TaskDetailsReminder WHERE TASKID = ?)";
        assertEquals(1L, Requests.value(runs, task));
        // The run id is kept to check later that deleting the task also deletes its Task_Input
        // row.
        Object run = Requests.value("SELECT INSTANCE_ID FROM TaskDetailsReminder WHERE TASKID = ?", task);

        // close and delete take the task ids as checkbox parameters.
        browser.get("/TaskDetails.do?action=close&checkbox=" + task);
        assertTrue(browser.get("/TaskDetails.do?MODE=View&TASKID=" + task).body().contains("CLOSED"));
        // The delete answers the list of all tasks, which must no longer show the title.
        assertFalse(browser.get("/TaskDetails.do?action=delete&checkbox=" + task + "&TYPE=ALLTASKS").body().contains(title));
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM TaskDetails WHERE TASKID = ?", task));
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM Task_Input WHERE INSTANCE_ID = ?", run));
        // The other task's run must survive; that task is deleted at the end without further
        // checks.
        assertEquals(1L, Requests.value(runs, other));
        browser.get("/TaskDetails.do?action=delete&checkbox=" + other);
    }

    @Test
    public void aTaskWithoutDescriptionIsUpdatedWithoutAnOwner() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Call zqxvendor " + System.nanoTime();
        Map<String, String> task = fields("add", title, 0L);
        // The add form is posted without DESCRIPTION.
        task.remove("DESCRIPTION");
        browser.post("/TaskDetails.do", task);
        Object id = Requests.value("SELECT MAX(TASKID) FROM TaskDetails WHERE TITLE = ?", title);

        // The edit sends the description "About … back" but no OWNERID. The title must still
        // change, and the history must record the new description.
        Map<String, String> edit = fields("update", title + " back", 0L);
        edit.remove("OWNERID");
        edit.put("TASKID", id.toString());
        browser.post("/TaskDetails.do", edit);
        assertEquals(title + " back", Requests.value("SELECT TITLE FROM TaskDetails WHERE TASKID = ?", id));
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM TaskDetailsHistoryDiff WHERE COLUMNNAME = 'DESCRIPTION' AND CAST(CURRENT_VALUE AS VARCHAR(1000)) = ?", "About " + title + " back"));
        browser.get("/TaskDetails.do?action=delete&checkbox=" + id);
    }
}
