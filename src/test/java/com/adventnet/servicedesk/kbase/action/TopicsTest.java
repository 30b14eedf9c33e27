/*
 * Exercises the topic screens through a logged-in WebAppHarness and checks the stored rows
 * directly with the scalar query helper from ContactsTest. Names carry System.nanoTime() so that
 * reruns do not collide with rows left by earlier runs. The topic helper creates a root topic and
 * answers its id, and each test feeds that id to the screens it calls next.
 */
package com.adventnet.servicedesk.kbase.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.WebAppHarness;

/** Topics of the knowledge base: groups, renaming, moving to another business unit, and finding their solutions. */
public class TopicsTest {

    /**
     * parentTopicID -1 makes a root topic; \D* skips whatever markup sits between topicID and its
     * number.
     */
    private static String topic(WebAppHarness browser, String name) throws Exception {
        String page = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"" + name + "\",\"parentTopicID\":\"-1\"}")).body();
        Matcher m = Pattern.compile("topicID\\D*(\\d+)").matcher(page);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void topicGroupIsAddedShownAndItsNameIsTaken() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String n = String.valueOf(System.nanoTime());
        String topic = topic(browser, "Scanners " + n);
        // The same form map is posted twice, so the second post repeats the exact name.
        Map<String, String> group = Map.of("addButton", "Save", "name", "Office " + n, "description", "d", "topicID", topic);
        assertTrue(browser.post("/TopicGroup.do", group).body().contains("The topic group has been added."));
        Object id = scalar("SELECT TOPICGROUPID FROM TopicGroupDefinition WHERE TOPICGROUPNAME = ?", "Office " + n);
        String shown = browser.get("/ViewAccTopics.do?TopicGroupId=" + id).body();
        assertTrue(shown.contains("Scanners " + n) && shown.contains("Office " + n));
        // The repeat is refused with a message and leaves a single row for the name.
        assertTrue(browser.post("/TopicGroup.do", group).body().contains("A topic group of this name already exists."));
        assertEquals(1L, ((Number) scalar("SELECT COUNT(*) FROM TopicGroupDefinition WHERE TOPICGROUPNAME = ?", "Office " + n)).longValue());
    }

    @Test
    public void topicIsRenamedAndMovedToAnotherBusinessUnit() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String n = String.valueOf(System.nanoTime());
        String topic = topic(browser, "Faxes " + n);
        // The rename form comes filled with the current name in its value attribute.
        assertTrue(browser.get("/RenameTopic.do?id=" + topic).body().contains("value=\"Faxes " + n + "\""));
        browser.post("/RenameTopic.do", Map.of("changeTopicNameButton", "Save", "topicID", topic, "topicName", "Fax machines " + n));
        assertEquals("Fax machines " + n, scalar("SELECT TOPICNAME FROM KB_Topics WHERE TOPICID = ?", Long.valueOf(topic)));
        // copyToDept with copyToId 1 moves the topic, and its DEPARTMENTID then reads 1.
        browser.get("/TopicListView.do?copyToDept=copyToDept&copyToId=1&parentparams=" + topic);
        assertEquals(1L, ((Number) scalar("SELECT DEPARTMENTID FROM KB_Topics WHERE TOPICID = ?", Long.valueOf(topic))).longValue());
    }

    @Test
    public void solutionsOfATopicAreListedForLinkingAndInserting() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Drum " + System.nanoTime();
        String topic = topic(browser, "Copiers " + System.nanoTime());
        browser.post("/Solution.do", Map.of("action", "addSolution", "items",
                "{\"TITLE\":\"" + title + "\",\"DESCRIPTION\":\"Clean it\",\"TOPICID\":\"" + topic + "\",\"ISPUBLIC\":\"true\"}"));
        String linkable = browser.get("/LinkSolution.do?topicID=" + topic).body();
        // The link list shows each solution together with its author's name.
        assertTrue(linkable, linkable.contains(title) && linkable.contains("administrator"));
        assertTrue(browser.get("/TopicDetails.do?getSolutions=getSolutions&topicID=" + topic).body().contains(title));
        String other = "Toner & ink " + System.nanoTime();
        topic(browser, other);
        // The hierarchy view escapes names as HTML, so the & in the name appears as &amp; after a
        // bullet entity and a non-breaking space.
        assertTrue(browser.get("/TopicDetails.do?getSolutions=getSolutionsHierachy").body().contains("&#8226;&nbsp;" + other.replace("&", "&amp;") + "<"));
        Object id = scalar("SELECT SOLUTIONID FROM Solution WHERE TITLE = ?", title);
        // The delete answers Success directly followed by its message, with no space between them,
        // checked as one string.
        assertEquals("SuccessThe solution has been deleted.", browser.get("/TopicDetails.do?deleteSolution=true&solID=" + id).body().trim());
    }
}
