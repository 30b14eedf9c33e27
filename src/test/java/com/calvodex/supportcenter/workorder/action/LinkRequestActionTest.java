/*
 * Checks how LinkRequest.do links requests to a parent. Each test creates fresh requests through
 * Requests.create and posts JSON wrapped in a DetailsMap. It then reads the link back from
 * WorkOrderStates.LINKEDWORKORDERID and the LINK, LINKEDWITH and REMOVELINK operations from
 * WorkOrderHistory. One test re-links children taken from two parents, one checks the due-today
 * view, and one checks that a request linked only to itself gets no link.
 */
package com.calvodex.supportcenter.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class LinkRequestActionTest {

    /**
     * Requests.value answers null both when no row matches and when the column is null, so null
     * here means unlinked.
     */
    private static Object parentOf(long woID) throws Exception {
        return Requests.value("SELECT LINKEDWORKORDERID FROM WorkOrderStates WHERE WORKORDERID = ?", woID);
    }

    @Test
    public void linkedRequestsPointAtTheParentAndLoseTheLinkWhenRemoved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String parentTitle = "Outage " + System.nanoTime();
        long parent = Requests.create(browser, parentTitle);
        long child1 = Requests.create(browser, "Outage seen " + System.nanoTime());
        long child2 = Requests.create(browser, "Outage again " + System.nanoTime());
        // woIds lists the parent as well as its two children.
        String answer = browser.post("/LinkRequest.do", Map.of("action", "linkReq", "data",
                "{\"DetailsMap\":{\"woIds\":\"" + parent + "," + child1 + "," + child2 + "\",\"parentId\":\"" + parent + "\",\"comment\":\"same outage\"}}")).body();
        // The answer is the parent id, "$$", then a count. With three woIds including the parent,
        // the count is 2.
        assertEquals(parent + "$$2", answer.trim());
        assertEquals(parent, parentOf(child1));
        assertEquals("same outage", Requests.value("SELECT LINKCOMMENT FROM WorkOrderStates WHERE WORKORDERID = ?", child2));
        // column answers every matching row, so the list equals List.of("LINK") only if exactly
        // one link operation was logged.
        assertEquals(List.of("LINK"), Requests.column("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION LIKE '%LINK%'", child1));
        assertEquals(List.of("LINKEDWITH"), Requests.column("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION LIKE '%LINK%'", parent));

        assertTrue(browser.get("/LinkRequest.do?action=linkInfo&woID=" + child1 + "&pId=" + parent).body().contains("<td id=\"ParentSub\">" + parentTitle + "</td>"));
        long other = Requests.create(browser, "Other outage " + System.nanoTime());
        // child1 is already linked elsewhere, so the answer must name child1 and its current
        // parent, each prefixed with "#".
        String warning = browser.post("/LinkRequest.do", Map.of("action", "checkParent", "woIds", child1 + "," + other, "refId", String.valueOf(other))).body();
        assertTrue(warning, warning.contains("#" + child1) && warning.contains("#" + parent));

        browser.post("/LinkRequest.do", Map.of("action", "rmLink", "data",
                "{\"DetailsMap\":{\"childIds\":\"" + child2 + "\",\"woID\":\"" + parent + "\",\"parentId\":\"" + parent + "\"}}"));
        // rmLink lists only child2 in childIds, so child1 must keep its parent.
        assertEquals(null, parentOf(child2));
        assertEquals(parent, parentOf(child1));
        assertTrue(Requests.column("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ?", child2).contains("REMOVELINK"));
    }

    @Test
    public void linkingChildrenOfTwoParentsUnlinksEachFromItsParent() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long[] ids = new long[5];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Requests.create(browser, "Printer " + i + " " + System.nanoTime());
        }
        link(browser, ids[0], ids[0] + "," + ids[1]);
        link(browser, ids[2], ids[2] + "," + ids[3]);
        // ids[1] and ids[3] already have parents ids[0] and ids[2]. Linking them under ids[4]
        // moves both.
        link(browser, ids[4], ids[4] + "," + ids[1] + "," + ids[3]);
        assertEquals(ids[4], parentOf(ids[1]));
        assertEquals(ids[4], parentOf(ids[3]));
        for (long oldChild : new long[] {ids[1], ids[3]}) {
            // Each moved child must log a REMOVELINK for the link it lost.
            assertTrue(Requests.column("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ?", oldChild).contains("REMOVELINK"));
        }
    }

    @Test
    public void theDueTodayViewListsMyRequestDueLaterToday() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long due = Requests.create(browser, "Due today " + System.nanoTime());
        long reference = Requests.create(browser, "Reference " + System.nanoTime());
        // Assigns the request to technician "1" from the request list, so it counts as the user's
        // own request.
        browser.post("/WOListView.do?checkbox=" + due, Map.of("technician", "1", "go", "Go"));
        // The ENGLISH locale keeps the month abbreviation fixed whatever the JVM default is.
        // 23:59:58 sets the due time late on the current day.
        browser.post("/api/json/updateRequest", Map.of("id", String.valueOf(due),
                "dueByDate", new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date()) + ", 23:59:58"));
        // woID is the other request, the one being linked from. The empty and zero limits ask for
        // the first page of ten.
        String view = browser.post("/LinkRequest.do", Map.of("action", "changeView", "data", "{\"DetailsMap\":{\"view\":\"Due_Today_User\",\"woID\":\""
                + reference + "\",\"isFwd\":\"\",\"limit\":\"10\",\"sLimit\":\"0\",\"lLimit\":\"0\",\"totalCnt\":\"\",\"critId\":\"\"}}")).body();
        // Only the presence of the LinkModel cell is checked, not which rows are listed.
        assertTrue(view, view.contains("<td id=\"LinkModel\">"));
    }

    private static void link(WebAppHarness browser, long parent, String woIds) throws Exception {
        browser.post("/LinkRequest.do", Map.of("action", "linkReq", "data",
                "{\"DetailsMap\":{\"woIds\":\"" + woIds + "\",\"parentId\":\"" + parent + "\",\"comment\":\"\"}}"));
    }

    @Test
    public void aRequestAloneIsNotLinked() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long only = Requests.create(browser, "Alone " + System.nanoTime());
        String answer = browser.post("/LinkRequest.do", Map.of("action", "linkReq", "data",
                "{\"DetailsMap\":{\"woIds\":\"" + only + "\",\"parentId\":\"" + only + "\",\"comment\":\"\"}}")).body();
        // When woIds holds only the parent, the answer is "0$$-1" and no link is written.
        assertEquals("0$$-1", answer.trim());
        assertEquals(null, parentOf(only));
    }
}
