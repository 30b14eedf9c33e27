/*
 * Tests the SearchN.do search against the document index, which a scheduled indexing task fills.
 * runIndexing is public so other tests can use it: it forces that task due, runs the Scheduler,
 * and polls IndexDetails until each given id has no pending row. The tests create records carrying
 * a unique nanoTime word, index them, and check which titles a search returns.
 */
package com.adventnet.servicedesk.search.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;

import support.Requests;
import support.WebAppHarness;

public class SearchNActionTest {

    /** Makes the indexing task due, runs it, and waits until the given ids are indexed. */
    public static void runIndexing(Object... ids) throws Exception {
        // Moving SCHEDULE_TIME a minute back on the database clock makes the indexing task due for
        // the runDue call that follows.
        Requests.update("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DocumentIndexingTaskSchedule')");
        Scheduler.getInstance().runDue();
        for (Object id : ids) {
            // Waits while an undeleted IndexDetails row remains for the id, checking every 100 ms
            // for at most 100 tries, about 10 s per id. If rows remain after that, it returns
            // without failing and the later assertions decide the outcome.
            for (int i = 0; i < 100 && ((Number) Requests.value("SELECT COUNT(*) FROM IndexDetails WHERE PRIMARYID = ? AND ISDELETED = FALSE", id)).intValue() > 0; i++) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void solutionsAndContactsAddedAfterOnesDeletedOrApprovedBeforeIndexingAreFound() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String word = "Quux" + System.nanoTime();
        String topic = "Search " + word;
        browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + topic + "\",\"parentTopicID\":\"-1\"}"));
        browser.post("/api/json/addSolution", Map.of("title", "Gone " + word, "description", "d", "topic", topic));
        Object gone = Requests.value("SELECT SOLUTIONID FROM Solution WHERE TITLE = ?", "Gone " + word);
        // This solution is deleted before indexing runs, and the search later must not list it.
        browser.post("/api/json/deleteSolution", Map.of("id", gone.toString()));
        browser.post("/api/json/addSolution", Map.of("title", "Kept " + word, "description", "d", "topic", topic));
        Object kept = Requests.value("SELECT SOLUTIONID FROM Solution WHERE TITLE = ?", "Kept " + word);
        // the contact is approved through the API without a business unit, then another one is added
        browser.post("/api/json/addContact", Map.of("name", "First " + word, "email", "first" + word + "@example.com"));
        Object first = Requests.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", "First " + word);
        browser.post("/api/json/approve_contact", Map.of("id", first.toString()));
        browser.post("/api/json/addContact", Map.of("name", "Second " + word, "email", "second" + word + "@example.com"));
        Object second = Requests.value("SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = ?", "Second " + word);
        // Waits on all four ids, including the deleted solution and the approved contact, so the
        // searches below see a finished index.
        runIndexing(gone, kept, first, second);

        String solutions = browser.get("/SearchN.do?selectName=Solution&searchText=" + word).body();
        assertTrue(solutions, solutions.contains("Kept " + word) && !solutions.contains("Gone " + word));
        assertTrue(browser.get("/SearchN.do?selectName=Contact&searchText=" + word).body().contains("Second " + word));
    }

    @Test
    public void anIndexedRequestIsFoundByAWordOfItsTitleAndAnUnknownWordFindsNone() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String word = "Zebra" + System.nanoTime();
        long woID = Requests.create(browser, word + " scanner broken");
        long other = Requests.create(browser, word + " printer jammed");
        runIndexing(woID, other);
        String found = browser.get("/SearchN.do?selectName=Requests&searchText=" + word).body();
        assertTrue(found.contains(word + " scanner broken"));
        // '+' encodes a space, so the search text is the word AND scanner, which must leave out
        // the printer request that has the word but not scanner.
        String both = browser.get("/SearchN.do?selectName=Requests&searchText=" + word + "+AND+scanner").body();
        assertTrue(both, both.contains(word + " scanner broken") && !both.contains(word + " printer jammed"));
        // A search with an empty searchString must still answer with status 200.
        assertEquals(200, browser.get("/SearchN.do?selectName=Requests&searchString=").statusCode());
        String none = browser.get("/SearchN.do?selectName=Requests&searchText=Giraffe" + System.nanoTime()).body();
        assertFalse(none.contains("scanner broken"));
    }

    @Test
    public void aSearchWithoutAModuleSearchesTheOneLastChosenInTheHeader() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        try {
            // The header search remembers the chosen module for the user, and the next search
            // without selectName uses it; the finally block empties UserSearchModules so that
            // other tests start with no module remembered.
            browser.get("/SearchN.do?action=FromHeaderSearch&selectName=Contract&searchText=Gold");
            assertTrue(browser.get("/SearchN.do?searchText=Silver").body().contains("<td id=\"module\">Contract</td>"));
        } finally {
            Requests.update("DELETE FROM UserSearchModules");
        }
    }
}
