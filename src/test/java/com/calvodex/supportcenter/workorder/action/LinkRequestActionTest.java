package com.calvodex.supportcenter.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class LinkRequestActionTest {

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
        String answer = browser.post("/LinkRequest.do", Map.of("action", "linkReq", "data",
                "{\"DetailsMap\":{\"woIds\":\"" + parent + "," + child1 + "," + child2 + "\",\"parentId\":\"" + parent + "\",\"comment\":\"same outage\"}}")).body();
        assertEquals(parent + "$$2", answer.trim());
        assertEquals(parent, parentOf(child1));
        assertEquals("same outage", Requests.value("SELECT LINKCOMMENT FROM WorkOrderStates WHERE WORKORDERID = ?", child2));
        assertEquals(List.of("LINK"), Requests.column("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION LIKE '%LINK%'", child1));
        assertEquals(List.of("LINKEDWITH"), Requests.column("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION LIKE '%LINK%'", parent));

        assertTrue(browser.get("/LinkRequest.do?action=linkInfo&woID=" + child1 + "&pId=" + parent).body().contains("<td id=\"ParentSub\">" + parentTitle + "</td>"));
        long other = Requests.create(browser, "Other outage " + System.nanoTime());
        String warning = browser.post("/LinkRequest.do", Map.of("action", "checkParent", "woIds", child1 + "," + other, "refId", String.valueOf(other))).body();
        assertTrue(warning, warning.contains("#" + child1) && warning.contains("#" + parent));

        browser.post("/LinkRequest.do", Map.of("action", "rmLink", "data",
                "{\"DetailsMap\":{\"childIds\":\"" + child2 + "\",\"woID\":\"" + parent + "\",\"parentId\":\"" + parent + "\"}}"));
        assertEquals(null, parentOf(child2));
        assertEquals(parent, parentOf(child1));
        assertTrue(Requests.column("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ?", child2).contains("REMOVELINK"));
    }

    @Test
    public void aRequestAloneIsNotLinked() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long only = Requests.create(browser, "Alone " + System.nanoTime());
        String answer = browser.post("/LinkRequest.do", Map.of("action", "linkReq", "data",
                "{\"DetailsMap\":{\"woIds\":\"" + only + "\",\"parentId\":\"" + only + "\",\"comment\":\"\"}}")).body();
        assertEquals("0$$-1", answer.trim());
        assertEquals(null, parentOf(only));
    }
}
