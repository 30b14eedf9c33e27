/*
 * Drives the admin system-log screens through a logged-in WebAppHarness and checks the ErrorLog
 * table directly with the shared first query helper. Each test first creates its own log entries
 * by adding a label whose name carries System.nanoTime(), so a LIKE on the message finds them
 * without matching rows from earlier runs. The HTML list page is tested for search and single and
 * bulk deletes, and the JSON endpoint for list, paging, detail and deletes. Both tests end with a
 * delete of every entry and check that the table count is 0.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import support.WebAppHarness;

/** The system log of the admin: the list page (AdminErrorLog) and its JSON calls (ErrorLogDetails). */
public class ErrorLogActionTest {

    /** Adds a label, which writes a log entry naming it; returns the entry's id. */
    private static Object logEntry(WebAppHarness browser, String name) throws Exception {
        // The label name is placed into the JSON items string without escaping, so it must hold no
        // quotes; the callers pass letters and digits only.
        browser.post("/LabelDef.do", Map.of("action", "add_label", "items", "{\"label_name\":\"" + name + "\"}"));
        // The surrounding % signs make this a substring match on the message; the result is null
        // when no entry names the label.
        return first("SELECT ERRORLOGID FROM ErrorLog WHERE MESSAGE LIKE ?", "%" + name + "%");
    }

    @Test
    public void logIsSearchedAndEntriesDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Logged" + System.nanoTime();
        Object id = logEntry(browser, name);
        assertTrue(browser.get("/AdminErrorLog.do").body().contains(name));
        // forwardedFrom carries the search text; the result must hold the new entry and must lack
        // text from other entries such as the mail-fetching ones.
        String found = browser.get("/AdminErrorLog.do?forwardedFrom=" + name).body();
        assertTrue(found.contains(name) && !found.contains("Mail fetching"));

        // An id prefixed with x is not a number, so the delete fails and the page reports it
        // rather than removing a row.
        String bad = browser.post("/AdminErrorLog.do", Map.of("delete", "Delete", "selectedList", "x" + id)).body();
        assertTrue(bad.contains("could not be deleted"));
        browser.post("/AdminErrorLog.do", Map.of("delete", "Delete", "selectedList", id.toString()));
        assertNull(first("SELECT ERRORLOGID FROM ErrorLog WHERE ERRORLOGID = ?", id));

        // A fresh entry is written so the delete-all has at least one row to remove; the count
        // afterwards covers the whole table, not only this test's rows.
        logEntry(browser, name + "b");
        browser.post("/AdminErrorLog.do", Map.of("deleteAll", "Delete all"));
        assertEquals(0L, first("SELECT COUNT(*) FROM ErrorLog"));
    }

    @Test
    public void entriesAreListedPagedShownAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Listed" + System.nanoTime();
        Object older = logEntry(browser, name + "a");
        Object newer = logEntry(browser, name + "b");
        // range=1 asks for one row, and the entry added second comes first, so the newest entry
        // leads the list.
        JSONObject list = new JSONObject(browser.get("/ErrorLogDetails.do?action=list&range=1").body());
        assertTrue(list.getJSONArray("listInfo").getJSONObject(0).getString("message").contains(name + "b"));
        // The navigation state names the newer entry as critId and asks to move forward, so the
        // next one-row page holds the older entry.
        String details = "{\"DetailsMap\":{\"range\":\"1\",\"isFwd\":\"true\",\"critId\":\"" + newer + "\",\"sizeInfo\":\"2 - 2\",\"varRange\":\"2\"}}";
        JSONObject next = new JSONObject(browser.post("/ErrorLogDetails.do", Map.of("action", "pageNav", "data", details)).body());
        assertTrue(next.getJSONArray("listInfo").getJSONObject(0).getString("message").contains(name + "a"));
        JSONObject info = new JSONObject(browser.get("/ErrorLogDetails.do?action=info&errorId=" + older).body());
        // An entry written by a label add carries no probable cause, so the detail shows the
        // placeholder text.
        assertEquals("Not Defined", info.getString("probableCause"));

        browser.get("/ErrorLogDetails.do?action=del&ids=" + older);
        assertNull(first("SELECT ERRORLOGID FROM ErrorLog WHERE ERRORLOGID = ?", older));
        // a delete with nothing selected deletes nothing
        browser.get("/ErrorLogDetails.do?action=del&ids=");
        // The empty ids list left the newer entry in place.
        assertEquals(newer, first("SELECT ERRORLOGID FROM ErrorLog WHERE ERRORLOGID = ?", newer));
        // Once the older entry is deleted, the info call for its id no longer answers with a JSON
        // object.
        String missing = browser.get("/ErrorLogDetails.do?action=info&errorId=" + older).body();
        assertFalse(missing.startsWith("{"));
        browser.get("/ErrorLogDetails.do?action=delAll");
        assertEquals(0L, first("SELECT COUNT(*) FROM ErrorLog"));
    }
}
