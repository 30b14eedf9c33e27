/*
 * Exercises the bulk operations of the request list action over HTTP as the admin: merging,
 * assigning a technician through two different forms, and the refresh preference. Each test posts
 * the parameters its form would send and then checks the stored rows with SQL. A test passes only
 * when both the response text and the database agree.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class WorkOrderListActionTest {

    @Test
    public void mergedRequestsBecomeThreadsOfTheOldest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long oldest = Requests.create(browser, "Merge into " + System.nanoTime());
        long newer = Requests.create(browser, "Merge from " + System.nanoTime());
        // The checkbox ids are sent newer first, yet the assertions expect the older request as
        // the merge target, so the order of the ids does not choose it.
        String answer = browser.post("/WOListView.do?checkbox=" + newer + "&checkbox=" + oldest, Map.of("mergeRequest", "Merge")).body();
        assertEquals("true", answer.trim());
        // The newer request becomes a thread under the oldest and stops being a parent, and the
        // oldest gets a MERGEWITH history entry naming the newer id.
        assertEquals(oldest, Requests.value("SELECT THD_WOID FROM WorkOrder_Threaded WHERE WORKORDERID = ?", newer));
        assertEquals(Boolean.FALSE, Requests.value("SELECT ISPARENT FROM WorkOrder WHERE WORKORDERID = ?", newer));
        assertEquals(String.valueOf(newer), Requests.value("SELECT CAST(DESCRIPTION AS VARCHAR) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'MERGEWITH'", oldest));
    }

    @Test
    public void assigningATechnicianSetsTheOwner() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Assign " + System.nanoTime());
        // This assign path answers with text naming the assigned request ids; techId 1 comes back
        // as OWNERID 1.
        String answer = browser.post("/WOListView.do", Map.of("action", "assignTechnicianConflict", "woIds", String.valueOf(woID), "techId", "1")).body();
        assertTrue(answer, answer.contains(String.valueOf(woID)));
        assertEquals(1L, Requests.value("SELECT OWNERID FROM WorkOrderStates WHERE WORKORDERID = ?", woID));
    }

    @Test
    public void assigningFromTheListSaysWhichRequestsWereAssigned() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "List assign " + System.nanoTime());
        // This is the list page's assign form, sent with the "go" button and a technician value;
        // it answers with an HTML page carrying the success message.
        String page = browser.post("/WOListView.do?checkbox=" + woID, Map.of("technician", "1", "go", "Go")).body();
        assertTrue(page, page.contains("Assign succeeded for request(s) " + woID + "."));
        assertEquals(1L, Requests.value("SELECT OWNERID FROM WorkOrderStates WHERE WORKORDERID = ?", woID));
    }

    @Test
    public void refreshTimeIsKeptAndZeroTurnsItOff() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // A positive time is echoed back and saved as the REFRESH-TIME preference of user 1.
        assertEquals("5", browser.post("/WOListView.do", Map.of("action", "refreshPage", "time", "5")).body().trim());
        assertEquals("5", Requests.value("SELECT PREFVALUE FROM UserPreference WHERE USERID = 1 AND PREFKEY = 'REFRESH-TIME'"));
        // A time of zero answers empty and stores a null or empty value; COALESCE makes both read
        // as "", so either outcome passes.
        assertEquals("", browser.post("/WOListView.do", Map.of("action", "refreshPage", "time", "0")).body().trim());
        assertEquals("", Requests.value("SELECT COALESCE(PREFVALUE, '') FROM UserPreference WHERE USERID = 1 AND PREFKEY = 'REFRESH-TIME'"));
    }
}
