/*
 * Drives the Twitter settings screen through a logged-in harness session: a keyword added by GET
 * or by form POST must appear in the returned page, and deleting it by its stored id must remove
 * it from the page.
 */
package com.adventnet.servicedesk.twitter.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class TwitterSettingsActionTest {

    @Test
    public void keywordIsAddedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The nanoTime suffix keeps the keyword unique between runs, so the page checks and the
        // SELECT by KEYWORD match only this run's row.
        String key = "outage" + System.nanoTime();
        assertTrue(browser.get("/TwitterSettings.do?action=addkeyWord&key=" + key).body().contains(key));
        Object id = scalar("SELECT KEYWORDID FROM Twitter_Keywords WHERE KEYWORD = ?", key);
        assertFalse(browser.get("/TwitterSettings.do?action=deleteKeyWord&keywordId=" + id).body().contains(key));
    }

    @Test
    public void keywordPostedFromTheFormIsAdded() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String key = "posted" + System.nanoTime();
        assertTrue(browser.post("/TwitterSettings.do", Map.of("action", "addkeyWord", "key", key)).body().contains(key));
    }
}
