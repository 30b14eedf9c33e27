/*
 * Checks moving a request to another business unit through MoveRequest.do, with the unit read back
 * as the DEPARTMENTID of its WorkOrder row. A move to unit 1 must change that value. The property
 * form for unit 1 must show the request and its priority choices. A move to unit 2 must leave the
 * request where Requests.create placed it.
 */
package com.adventnet.servicedesk.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class MoveRequestActionTest {

    private static Object department(long woID) throws Exception {
        // Requests.value answers an Object. The assertions compare it with 1L and 2L, so the
        // column is expected to come back as a Long.
        return Requests.value("SELECT DEPARTMENTID FROM WorkOrder WHERE WORKORDERID = ?", woID);
    }

    @Test
    public void movedRequestBelongsToTheOtherBusinessUnit() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Move " + System.nanoTime());
        String answer = browser.post("/MoveRequest.do", Map.of("moveRequest", "moveRequest", "moveToBU", "1",
                "requestID", String.valueOf(woID), "view", "ListView")).body();
        // The answer must name the moved request's id.
        assertTrue(answer, answer.contains(String.valueOf(woID)));
        assertEquals(1L, department(woID));
    }

    @Test
    public void theMoveFormShowsTheRequestAndTheChosenBusinessUnitsChoices() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Move with fields " + System.nanoTime();
        long woID = Requests.create(browser, title);
        String page = browser.get("/MoveRequest.do?action=setBUProperties&moveToBUID=1&reqID=" + woID).body();
        assertTrue(page.contains("<td id=\"moveToBUID\">1</td>"));
        assertTrue(page.contains(title));
        assertTrue(page.contains("priorityArrayList"));
    }

    @Test
    public void movingToItsOwnBusinessUnitLeavesTheRequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Stay " + System.nanoTime());
        // Unit 2 is the request's own unit, as the last assertion shows. The page therefore
        // reports sameBU, returns to the list view and changes nothing.
        String page = browser.post("/MoveRequest.do", Map.of("moveRequest", "moveRequest", "moveToBU", "2", "requestID", String.valueOf(woID))).body();
        assertTrue(page.contains("<td id=\"operationState\">sameBU</td>"));
        assertTrue(page.contains("<title>WOListView</title>"));
        assertEquals(2L, department(woID));
    }
}
