/*
 * Drives the knowledge-base endpoints over HTTP as a logged-in user through the WebAppHarness, and
 * checks the bodies they answer. Each test names its topic or solution with System.nanoTime(), so
 * repeated runs against the same database do not clash on unique topic names. Topic ids are
 * scraped from the page AddTopic.do answers, and solution ids are the bare number addSolution
 * answers. Later calls in a test feed these ids back in, so the calls must run in the order
 * written.
 */
package com.adventnet.servicedesk.kbase.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // checkTopicName answers the text false while the name is free; the items parameter
        // carries the form fields as one JSON object.
        assertEquals("false", browser.post("/AddTopic.do", Map.of("action", "checkTopicName", "items", check)).body().trim());
        String page = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}")).body();
        assertTrue(page.contains(topic));
        // A second addTopic with the same name is refused with an error text instead of the topic
        // page, and after that checkTopicName answers true.
        assertEquals("ExceptionError: A topic of this name already exists.", browser.post(
                "/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}")).body().trim());
        assertEquals("true", browser.post("/AddTopic.do", Map.of("action", "checkTopicName", "items", check)).body().trim());
    }

    @Test
    public void addedSolutionIsShownWithItsAuthor() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String topic = "Topic" + System.nanoTime();
        String topicPage = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}")).body();
        // \D* skips any non-digit characters between topicID and its number, so topicID="42" and
        // topicID: 42 both give 42 in group 1.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("topicID\\D*(\\d+)").matcher(topicPage);
        assertTrue(m.find());
        String title = "Paper jam " + System.nanoTime();
        String items = "{\"TITLE\":\"" + title + "\",\"DESCRIPTION\":\"Open tray 2\",\"TOPICID\":\"" + m.group(1) + "\",\"ISPUBLIC\":\"true\",\"KEYWORDS\":\"jam\"}";
        String id = browser.post("/Solution.do", Map.of("action", "addSolution", "items", items)).body().trim();
        // The id is also the failure message, so a failed match shows the text that came back.
        assertTrue(id, id.matches("\\d+"));
        String view = browser.get("/Solution.do?solID=" + id).body();
        assertTrue(view.contains(title));
        // The view names the solution's author as administrator.
        assertTrue(view.contains("administrator"));
    }

    /**
     * Adds a root topic (parentTopicID -1) and answers its id, scraped from the returned page;
     * fails the calling test when no id is found.
     */
    private static String topic(WebAppHarness browser, String name) throws Exception {
        String page = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + name + "\",\"parentTopicID\":\"-1\"}")).body();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("topicID\\D*(\\d+)").matcher(page);
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Adds a public solution under the given topic and answers the trimmed response body, which is
     * the new solution's id.
     */
    private static String solution(WebAppHarness browser, String title, String topicID) throws Exception {
        String items = "{\"TITLE\":\"" + title + "\",\"DESCRIPTION\":\"Open tray 2\",\"TOPICID\":\"" + topicID + "\",\"ISPUBLIC\":\"true\",\"KEYWORDS\":\"jam\"}";
        return browser.post("/Solution.do", Map.of("action", "addSolution", "items", items)).body().trim();
    }

    @Test
    public void commentsAreAddedRejectedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String id = solution(browser, "Toner " + System.nanoTime(), topic(browser, "Topic" + System.nanoTime()));
        String added = browser.post("/Solution.do", Map.of("action", "addComments", "id", id, "items", "{\"newCommentText\":\"Worked for me\",\"isPublic\":\"true\"}")).body();
        // The addComments answer is JSON that holds the new comment's numeric COMMENTID, which
        // both the status change and the delete below need.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"COMMENTID\":(\\d+)").matcher(added);
        assertTrue(added, m.find() && added.contains("Worked for me"));
        assertTrue(browser.get("/Solution.do?action=getComments&id=" + id).body().contains("Worked for me"));
        String item = "{\"commentId\":\"" + m.group(1) + "\",\"status\":\"Rejected\",\"solutionId\":\"" + id + "\"}";
        // One item JSON serves both calls: the status change answers the comment with STATUS
        // Rejected, and the delete answers a list that no longer holds the text.
        assertTrue(browser.post("/Solution.do", Map.of("action", "changeSolCommentStatus", "items", item)).body().contains("\"STATUS\":\"Rejected\""));
        assertFalse(browser.post("/Solution.do", Map.of("action", "deleteSolComment", "items", item)).body().contains("Worked for me"));
        assertTrue(browser.get("/Solution.do?action=solCommentsList").body().contains("PendingApprovals"));
    }

    @Test
    public void solutionIsApprovedRatedEditedAndKeepsItsHistory() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String topic = topic(browser, "Topic" + System.nanoTime());
        String id = solution(browser, "Fuser " + System.nanoTime(), topic);
        String item = "{\"solutionId\":\"" + id + "\",\"comment\":\"ok\",\"status\":\"Approve\"}";
        // changeSolStatus with status Approve answers the state that results, Approved; getHistory
        // at the end must show this change.
        assertEquals("Approved", browser.post("/Solution.do", Map.of("action", "changeSolStatus", "items", item)).body().trim());
        // An ISO date such as 2030-01-01 is not accepted as an expire date and answers Exception,
        // while 01 Jan 2030 and Jan 01 2030 both answer Success.
        assertEquals("Exception", browser.post("/Solution.do", Map.of("action", "makeSolActive", "items",
                "{\"mode\":\"listview\",\"solutionId\":\"" + id + "\",\"expireDate\":\"2030-01-01\"}")).body().trim());
        assertEquals("Success", browser.post("/Solution.do", Map.of("action", "makeSolActive", "items",
                "{\"mode\":\"listview\",\"solutionId\":\"" + id + "\",\"expireDate\":\"01 Jan 2030\"}")).body().trim());
        assertEquals("Success", browser.post("/Solution.do", Map.of("action", "makeSolActive", "items",
                "{\"mode\":\"listview\",\"solutionId\":\"" + id + "\",\"expireDate\":\"Jan 01 2030\"}")).body().trim());
        // The first like gives one like and no dislikes, answered as JSON.
        assertEquals("{\"DISLIKES\":0,\"LIKES\":1}", browser.get("/Solution.do?action=rateSolution&id=" + id + "&isLiked=true").body().trim());
        String title = "Fuser fixed " + System.nanoTime();
        String saved = browser.post("/Solution.do", Map.of("action", "saveSolution", "items", "{\"SOLID\":\"" + id + "\",\"TITLE\":\"" + title
                + "\",\"DESCRIPTION\":\"Replace it\",\"TOPICID\":\"" + topic + "\",\"ISPUBLIC\":\"true\",\"KEYWORDS\":\"fuser\"}")).body().trim();
        // saveSolution answers the id of the solution it edited, which must be the same id and not
        // a new one.
        assertEquals(id, saved);
        assertTrue(browser.get("/Solution.do?solID=" + id).body().contains(title));
        assertTrue(browser.get("/Solution.do?action=getHistory&id=" + id).body().contains("Approved"));
    }
}
