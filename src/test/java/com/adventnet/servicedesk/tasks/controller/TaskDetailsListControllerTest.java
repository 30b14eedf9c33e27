/*
 * Checks the task list view. Of two tasks added through TaskDetailsActionTest.add, the one closed
 * here appears only among all tasks, and the open one appears in the open list.
 */
package com.adventnet.servicedesk.tasks.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.adventnet.servicedesk.tasks.TaskDetailsActionTest;

import support.WebAppHarness;

public class TaskDetailsListControllerTest {

    @Test
    public void openTasksAreListedAndClosedOnesAmongAllTasks() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Swap disk " + System.nanoTime();
        long open = TaskDetailsActionTest.add(browser, title, 0);
        long closed = TaskDetailsActionTest.add(browser, title + " done", 0);
        browser.get("/TaskDetails.do?action=close&checkbox=" + closed);
        try {
            // The page is the assertion's message, so a failure shows what was listed.
            String list = browser.get("/listview/TaskDetailsView?TYPE=OPEN").body();
            assertTrue(list, list.contains(title));
            // The open list must leave out the closed task, whose title extends the open one's by
            // " done".
            assertFalse(list.contains(title + " done"));
            assertTrue(browser.get("/listview/TaskDetailsView?TYPE=ALLTASKS").body().contains(title + " done"));
        } finally {
            // Both tasks are deleted in one request, repeating checkbox, even when an assertion
            // has failed.
            browser.get("/TaskDetails.do?action=delete&checkbox=" + open + "&checkbox=" + closed);
        }
    }
}
