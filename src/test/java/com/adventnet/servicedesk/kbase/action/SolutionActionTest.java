package com.adventnet.servicedesk.kbase.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class SolutionActionTest {

    @Test
    public void topicIsAddedAndItsNameIsThenTaken() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String topic = "Topic" + System.nanoTime();
        String check = "{\"topicName\":\"" + topic + "\"}";
        assertEquals("false", browser.post("/AddTopic.do", Map.of("action", "checkTopicName", "items", check)).body().trim());
        String page = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}")).body();
        assertTrue(page.contains(topic));
        assertEquals("true", browser.post("/AddTopic.do", Map.of("action", "checkTopicName", "items", check)).body().trim());
    }

    @Test
    public void addedSolutionIsShownWithItsAuthor() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String topic = "Topic" + System.nanoTime();
        String topicPage = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}")).body();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("topicID\\D*(\\d+)").matcher(topicPage);
        assertTrue(m.find());
        String title = "Paper jam " + System.nanoTime();
        String items = "{\"TITLE\":\"" + title + "\",\"DESCRIPTION\":\"Open tray 2\",\"TOPICID\":\"" + m.group(1) + "\",\"ISPUBLIC\":\"true\",\"KEYWORDS\":\"jam\"}";
        String id = browser.post("/Solution.do", Map.of("action", "addSolution", "items", items)).body().trim();
        assertTrue(id, id.matches("\\d+"));
        String view = browser.get("/Solution.do?solID=" + id).body();
        assertTrue(view.contains(title));
        assertTrue(view.contains("administrator"));
    }
}
