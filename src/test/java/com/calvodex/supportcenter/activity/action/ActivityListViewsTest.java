/*
 * Adds events and tasks through the v2 API as the admin and checks how the calendar's list views
 * render them. Titles carry nanoTime, so each assertion finds only its own rows.
 */
package com.calvodex.supportcenter.activity.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

/** The event and task list views of the calendar. */
public class ActivityListViewsTest {

    @Test
    public void addedEventIsListedAsNonRecurring() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Review " + System.nanoTime();
        // Start is one day ahead and end one hour later, both in epoch milliseconds.
        long start = System.currentTimeMillis() + 86400000L;
        browser.post("/api/v2/events", Map.of("input_data", "{\"event\":{\"title\":\"" + title + "\",\"description\":\"d\","
                + "\"start_time\":{\"value\":" + start + "},\"end_time\":{\"value\":" + (start + 3600000L) + "},\"is_private\":false}}"));
        String list = browser.get("/listview/EventListView").body();
        // The title must appear as link text together with the non-recurring marker.
        assertTrue(list, list.contains(">" + title + "</a>") && list.contains("title='Non Recurring Event'"));
        // An event must not show up in the task list.
        assertFalse(browser.get("/listview/TaskListView").body().contains(title));
    }

    @Test
    public void addedTaskIsListedNotStarted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Call back " + System.nanoTime();
        browser.post("/api/v2/tasks", Map.of("input_data", "{\"task\":{\"title\":\"" + title + "\",\"description\":\"d\"}}"));
        String list = browser.get("/listview/TaskListView").body();
        // A task added with only a title and description is expected to start as not started.
        assertTrue(list, list.contains(">" + title + "</a>") && list.contains("<td>Not started</td>"));
    }

    @Test
    public void forwardedTaskSearchListsOnlyMatchingTitles() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String term = "toner" + System.nanoTime();
        // Only the first task contains the term; the second title shares none of it.
        browser.post("/api/v2/tasks", Map.of("input_data", "{\"task\":{\"title\":\"Order " + term + "\"}}"));
        browser.post("/api/v2/tasks", Map.of("input_data", "{\"task\":{\"title\":\"Call vendor " + System.nanoTime() + "\"}}"));
        // The term is sent upper-cased, so finding the task shows the search ignores case, while
        // the other task must stay out of the list.
        String list = browser.get("/listview/TaskListView?forwardedFrom=" + term.toUpperCase()).body();
        assertTrue(list, list.contains(">Order " + term + "</a>") && !list.contains("Call vendor"));
    }
}
