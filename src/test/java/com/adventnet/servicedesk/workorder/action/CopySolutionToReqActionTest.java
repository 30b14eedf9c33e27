/*
 * Creates a root topic, then a public solution with a unique title under it, then a request. The
 * test posts the solution id in the query string's checkbox parameter and the request id as a form
 * field. The answer must be the WorkOrder page with the solution's title offered as "Title : …".
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class CopySolutionToReqActionTest {

    @Test
    public void theChosenSolutionIsOfferedAsTheRequestsResolution() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String topicPage = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"Printers" + System.nanoTime() + "\",\"parentTopicID\":\"-1\"}")).body();
        // The topic id is the first run of digits after "topicID" in the addTopic response.
        Matcher topic = Pattern.compile("topicID\\D*(\\d+)").matcher(topicPage);
        assertTrue(topic.find());
        String title = "Clear the jam " + System.nanoTime();
        // The trimmed response body is the new solution's id, passed on as the checkbox value.
        String solution = browser.post("/Solution.do", Map.of("action", "addSolution", "items", "{\"TITLE\":\"" + title
                + "\",\"DESCRIPTION\":\"Open tray 2\",\"TOPICID\":\"" + topic.group(1) + "\",\"ISPUBLIC\":\"true\",\"KEYWORDS\":\"jam\"}")).body().trim();
        String request = String.valueOf(Requests.create(browser, "Jammed " + System.nanoTime()));
        String page = browser.post("/CopySolutionToReq.do?checkbox=" + solution, Map.of("requestID", request, "addSolutionToReq", "Add")).body();
        assertTrue(page.contains("<title>WorkOrder</title>"));
        assertTrue(page.contains("Title : " + title));
    }
}
