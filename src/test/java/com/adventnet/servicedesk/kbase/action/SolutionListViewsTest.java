/*
 * Adds a solution through the knowledge-base endpoints and then reads the listview pages to find
 * it and its comments. A comment's id is scraped from the checkbox value in its row of the
 * Approved view. That id is then passed as scIds, together with an action and a viewName, so one
 * request both changes the comment and returns the view to check.
 */
package com.adventnet.servicedesk.kbase.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.WebAppHarness;

/** The solution list view and the list of solution comments with its approve, reject and delete. */
public class SolutionListViewsTest {

    /** Adds a solution under a new topic; answers its id. */
    private static String addSolution(WebAppHarness browser, String title) throws Exception {
        // Each call makes its own root topic, named LV plus nanoTime, so every solution sits under
        // a fresh topic.
        String topicPage = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"LV" + System.nanoTime() + "\",\"parentTopicID\":\"-1\"}")).body();
        Matcher m = Pattern.compile("topicID\\D*(\\d+)").matcher(topicPage);
        assertTrue(m.find());
        String items = "{\"TITLE\":\"" + title + "\",\"DESCRIPTION\":\"Hold reset\",\"TOPICID\":\"" + m.group(1) + "\",\"ISPUBLIC\":\"true\",\"KEYWORDS\":\"router\"}";
        return browser.post("/Solution.do", Map.of("action", "addSolution", "items", items)).body().trim();
    }

    @Test
    public void addedSolutionIsListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Reset the router " + System.nanoTime();
        addSolution(browser, title);
        String list = browser.get("/listview/SolutionsListView").body();
        assertTrue(list, list.contains(title));
    }

    @Test
    public void commentIsListedRejectedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String id = addSolution(browser, "Clear the cache " + System.nanoTime());
        String comment = "Worked for me " + System.nanoTime();
        browser.post("/Solution.do", Map.of("action", "addComments", "id", id, "items", "{\"newCommentText\":\"" + comment + "\",\"isPublic\":\"true\"}"));
        // A technician's comment is approved at once.
        String approved = browser.get("/listview/SolCommentsListView?viewName=Approved").body();
        // Matches the row's checkbox value, one cell, then a cell starting with the comment text;
        // for value='7'></td><td>x</td><td>Worked for me… group 1 is 7.
        Matcher m = Pattern.compile("value='(\\d+)'></td><td>[^<]*</td><td>" + comment).matcher(approved);
        assertTrue(approved, m.find());
        // The default view does not list an approved comment.
        assertFalse(browser.get("/listview/SolCommentsListView").body().contains(comment));
        // Reject is applied and the Rejected view is returned in the same request, so that view
        // must now hold the comment; delete works the same way and takes it out again.
        assertTrue(browser.get("/listview/SolCommentsListView?viewName=Rejected&action=Reject&scIds=" + m.group(1)).body().contains(comment));
        assertFalse(browser.get("/listview/SolCommentsListView?viewName=Approved").body().contains(comment));
        assertFalse(browser.get("/listview/SolCommentsListView?viewName=Rejected&action=delete&scIds=" + m.group(1)).body().contains(comment));
    }
}
