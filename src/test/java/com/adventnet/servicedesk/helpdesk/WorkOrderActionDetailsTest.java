/*
 * Checks detail operations on a single request through WorkOrder.do and related pages: tags,
 * followers, description and notes, resolution and quick create, conversation labels, and
 * archiving. Each test creates its own request with Requests.create and a nanoTime-suffixed title.
 * It then performs the operation over HTTP and reads the tables behind it through Requests.value
 * and Requests.column. Literal answers such as "true", "tagExists" or the archive messages are
 * compared as the action returns them.
 */
package com.adventnet.servicedesk.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class WorkOrderActionDetailsTest {

    @Test
    public void aTagIsAddedOnceAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Tagged " + System.nanoTime());
        String tag = "printer" + System.nanoTime();
        // The same tag is added twice: the first answer has no "tagExists" and the second does.
        // Only one link row results, so a repeated tag is not linked again.
        assertFalse(browser.get("/WorkOrder.do?action=addTag&woID=" + woID + "&tagName=" + tag).body().contains("tagExists"));
        assertTrue(browser.get("/WorkOrder.do?action=addTag&woID=" + woID + "&tagName=" + tag).body().contains("tagExists"));
        Object tagID = Requests.value("SELECT TAGID FROM Tags WHERE TAGNAME = ?", tag);
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM WorkOrder_Tags WHERE WORKORDERID = ?", woID));
        // HAS_TAGS on the request follows its tag links: true with one link, false after the
        // deletion below.
        assertEquals(Boolean.TRUE, Requests.value("SELECT HAS_TAGS FROM WorkOrder WHERE WORKORDERID = ?", woID));

        // Deletion is given both the tag's id and its name.
        browser.get("/WorkOrder.do?action=deleteTagName&woID=" + woID + "&tagID=" + tagID + "&tagName=" + tag);
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM WorkOrder_Tags WHERE WORKORDERID = ?", woID));
        assertEquals(Boolean.FALSE, Requests.value("SELECT HAS_TAGS FROM WorkOrder WHERE WORKORDERID = ?", woID));
    }

    @Test
    public void followersAreSetAndOneIsRemoved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Followed " + System.nanoTime());
        // items carries the followers as a comma-separated list, here user id 1 and an e-mail
        // address, with matching display names.
        String list = browser.post("/WorkOrder.do", Map.of("woMode", "updateFollowers", "id", String.valueOf(woID),
                "items", "{\"followersList\":\"1,boss@example.com\",\"followersNames\":\"administrator, boss@example.com\"}")).body();
        assertTrue(list.contains("boss@example.com"));
        String left = browser.post("/WorkOrder.do", Map.of("woMode", "delFollower", "id", String.valueOf(woID), "items", "{\"email\":\"boss@example.com\"}")).body();
        assertFalse(left.contains("boss@example.com"));
        // Only follower 1 remains after the e-mail one is removed. The column holds Long values,
        // so it is compared with 1L.
        assertEquals(List.of(1L), Requests.column("SELECT FOLLOWER_ID FROM WorkOrder_CCList WHERE WORKORDERID = ?", woID));
    }

    @Test
    public void descriptionAndConversationsWithNotesAreShown() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Talked " + System.nanoTime();
        long woID = Requests.create(browser, title);
        // The description is expected to be "About " followed by the title, the text
        // Requests.create gives the request.
        assertEquals("About " + title, browser.get("/WorkOrder.do?woMode=getWorkOrderDescription&woID=" + woID).body().trim());
        browser.post("/WorkOrder.do", Map.of("action", "addNote", "woId", String.valueOf(woID), "items", "{\"NOTES\":\"Checked the cable\"}"));
        assertTrue(browser.get("/WorkOrder.do?woMode=loadConversations&woId=" + woID).body().contains("Checked the cable"));
    }

    @Test
    public void theResolutionTabShowsTheResolutionAndQuickCreateOpensTheForm() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Resolved " + System.nanoTime());
        // The resolution is set through a GET on MCHome.do. The "+" signs in the query decode to
        // spaces, so the view shows "Reseated the cable".
        browser.get("/MCHome.do?action=resolution&mode=addresolution&status=-1&id=" + woID + "&resolution=Reseated+the+cable");
        assertTrue(browser.get("/WorkOrder.do?woMode=viewWOResolution&woID=" + woID).body().contains("RESOLUTION</th><td>Reseated the cable"));
        assertTrue(browser.get("/WorkOrder.do?woMode=quickCreate").body().contains("<td id=\"quickCreate\">quickCreate</td>"));
    }

    @Test
    public void aConversationIsLabelledAndUnlabelled() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Labelled " + System.nanoTime());
        // The conversation to label comes from a web form reply to the request.
        browser.post("/WebFormRequest.do", Map.of("submit", "Submit", "orgReqIDStr", String.valueOf(woID), "desc", "Any news?", "reqID", "1", "reqName", "administrator"));
        Object conversation = Requests.value("SELECT CONVERSATIONID FROM Conversation WHERE WORKORDERID = ?", woID);
        String name = "Urgent" + System.nanoTime();
        browser.post("/LabelDef.do", Map.of("action", "add_label", "module", "request", "items", "{\"label_name\":\"" + name + "\",\"label_desc\":\"d\",\"label_color\":\"#ff0000\"}"));
        Object label = Requests.value("SELECT LABEL_ID FROM LabelDefinition WHERE LABEL_NAME = ?", name);
        // The same items string serves both assign and remove, naming the conversation and the
        // label.
        String items = "{\"CONVERSATIONID\":\"" + conversation + "\",\"label_id\":\"" + label + "\"}";
        assertEquals("true", browser.post("/WorkOrder.do", Map.of("action", "assignLabel", "items", items)).body().trim());
        assertTrue(browser.get("/WorkOrder.do?woMode=loadConversations&woId=" + woID).body().contains(name));
        assertEquals("true", browser.post("/WorkOrder.do", Map.of("action", "removeLabel", "items", items)).body().trim());
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM Conv_Label WHERE CONVERSATIONID = ?", conversation));
        // Malformed JSON is answered with "false##scp##" followed by more text, not a bare
        // "false".
        assertTrue(browser.post("/WorkOrder.do", Map.of("action", "assignLabel", "items", "not json")).body().startsWith("false##scp##"));
    }

    @Test
    public void onlyAClosedRequestIsArchived() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long open = Requests.create(browser, "Still open " + System.nanoTime());
        // An open request is refused with this message and keeps its WorkOrder row.
        assertEquals("Only closed requests can be archived", browser.get("/WorkOrder.do?woMode=archiveRequest&woIDs=" + open).body().trim());
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", open));

        String title = "Done " + System.nanoTime();
        long closed = Requests.createClosed(browser, title);
        assertEquals("The closed requests are archived", browser.get("/WorkOrder.do?woMode=archiveRequest&woIDs=" + closed).body().trim());
        assertEquals(0L, Requests.value("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", closed));
        // The literal 4 is boxed to an Integer and compared as an Object, so STATUSID must come
        // back as an Integer; a Long 4 would not be equal. The closed request has moved from
        // WorkOrder to Arc_WorkOrder, and the archive page still shows its title.
        assertEquals(4, Requests.value("SELECT STATUSID FROM Arc_WorkOrder WHERE WORKORDERID = ?", closed));
        assertTrue(browser.get("/SCArchiveWorkOrder.do?woID=" + closed).body().contains(title));
    }
}
