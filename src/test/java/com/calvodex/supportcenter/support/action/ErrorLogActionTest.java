/*
 * Exercises the ErrorLog.do screen end to end through a logged-in harness. Adding the same leave
 * type twice creates one success log entry and one failure log entry. The test checks that each
 * entry's page shows its own marker, and that a custom date search answers. It then deletes one
 * entry, checks that an empty selection deletes nothing, and clears the log with delAll.
 */
package com.calvodex.supportcenter.support.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static com.calvodex.supportcenter.leave.action.LeaveTypeDefActionTest.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.WebAppHarness;

/** The support tab's log: an entry shown with its level, a date search, and deleting entries. */
public class ErrorLogActionTest {

    @Test
    public void entriesAreShownWithTheirLevelAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // nanoTime keeps the name unique, so the message queries match only this run's entries in
        // the shared database.
        String name = "Vacation" + System.nanoTime();
        add(browser, name);
        // The second add of an existing name is what the LIKE query below finds as its failure
        // entry.
        add(browser, name);
        Object info = scalar("SELECT ERRORLOGID FROM ErrorLog WHERE MESSAGE = ?", "Leave Type " + name + " added");
        Object error = scalar("SELECT ERRORLOGID FROM ErrorLog WHERE MESSAGE LIKE ?", "Failed: %" + name + "%");
        String shown = browser.get("/ErrorLog.do?action=viewLog&errorLogId=" + info).body();
        // The entry's page must carry its own marker and the message's name.
        assertTrue(shown, shown.contains("scpicon214") && shown.contains(name));
        assertTrue(browser.get("/ErrorLog.do?action=viewLog&errorLogId=" + error).body().contains("scpicon216"));
        assertTrue(browser.get("/ErrorLog.do?action=search&dates=1,2&isCustomRange=true").body().contains("DateRange"));
        browser.get("/ErrorLog.do?action=del&ids=" + info);
        assertNull(scalar("SELECT ERRORLOGID FROM ErrorLog WHERE ERRORLOGID = ?", info));
        // a deleted entry opens empty, and a delete with nothing selected deletes nothing
        assertEquals(200, browser.get("/ErrorLog.do?action=viewLog&errorLogId=" + info).statusCode());
        browser.get("/ErrorLog.do?action=del&ids=");
        assertEquals(error, scalar("SELECT ERRORLOGID FROM ErrorLog WHERE ERRORLOGID = ?", error));
        browser.get("/ErrorLog.do?action=delAll");
        // COUNT(*) may come back as Long or another Number type, so it is compared through
        // longValue().
        assertEquals(0L, ((Number) scalar("SELECT COUNT(*) FROM ErrorLog")).longValue());
    }
}
