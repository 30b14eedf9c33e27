package com.adventnet.servicedesk.kbase.action;

import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.workorder.action.ByPassRequestActionTest;

import support.WebAppHarness;

public class SolutionHomeActionTest {

    /** A visitor who is not logged in browses the topics of the business unit his portal serves. */
    @Test
    public void aVisitorBrowsesThePortalsTopics() throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        Object portal = ByPassRequestActionTest.portal(admin);
        String topic = "Visitor topic " + System.nanoTime();
        admin.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}"));
        WebAppHarness visitor = new WebAppHarness();
        String browse = "/SolutionHome.do?mode=Browse&portalID=" + portal;
        assertTrue(visitor.get(browse).body().contains("<td id=\"errorPage\">enablePortal</td>"));

        admin.get("/WebPortalSettings.do?action=showPortalSettings&fromAction=changePermission&portalID=" + portal);
        admin.get("/WebPortalSettings.do?mode=saveAssocDepts&portalID=" + portal + "&deptIDs=2");
        String page = visitor.get(browse).body();
        assertTrue(page, page.contains(topic) && !page.contains("errorPage"));
    }
}
