package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

/**
 * Saves a reply template and checks that it is listed and stored under department 2. A second save
 * with the same name must show the errors list and leave the row count at one.
 */
public class ReplyTemplateActionTest {

    @Test
    public void savedTemplateIsListedAndANameIsTakenOnce() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String name = "Toner " + System.nanoTime();
        String page = browser.post("/ReplyTemplate.do", Map.of("save", "Save", "templateName", name, "description", "d",
                "subject", "Toner replaced", "content", "<p>We replaced the toner</p>")).body();
        assertTrue(page.contains(name));
        // COUNT(*) comes back as a Long, so the expected value is written 1L.
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM ReplyTemplate WHERE TEMPLATENAME = ? AND DEPARTMENTID = 2", name));

        // This second post omits description; the refusal is checked through the error markup and
        // the unchanged count.
        String again = browser.post("/ReplyTemplate.do", Map.of("save", "Save", "templateName", name, "subject", "s", "content", "c")).body();
        assertTrue(again.contains("<ul class=\"errors\">"));
        assertEquals(1L, Requests.value("SELECT COUNT(*) FROM ReplyTemplate WHERE TEMPLATENAME = ?", name));
    }
}
