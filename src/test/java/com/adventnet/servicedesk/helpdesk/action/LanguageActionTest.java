/*
 * Drives the personal settings screen at /Language.do through a logged-in WebAppHarness and checks
 * the profile row of user 1 with Requests.value. The shortcut test switches keyboard shortcuts off
 * and checks three places: the JSON reply, the database flag and the shortcuts page. It then sends
 * a value that is neither true nor false and expects an empty JSON object with the flag left as it
 * was. The format test saves a time zone id and a date format, reads them back from the form and
 * then restores the earlier zone.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.Requests;
import support.WebAppHarness;

public class LanguageActionTest {

    @Test
    public void keyboardShortcutsAreTurnedOffAndOnAndOnlyTrueOrFalseCounts() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        try {
            // The reply is JSON, so the new state is matched as the literal "isenabled":false.
            assertTrue(browser.post("/Language.do", Map.of("action", "toggle_keyboard_shorcuts", "enabled", "false")).body().contains("\"isenabled\":false"));
            assertEquals(Boolean.FALSE, Requests.value("SELECT KEYBOARD_SHORCUTS_ENABLED FROM SDUserProfile WHERE USERID = 1"));
            // The shortcuts page carries the same JSON inside HTML, where each quote is escaped as
            // &quot;.
            assertTrue(browser.get("/Language.do?action=showKeyboardShortcuts").body().contains("isenabled&quot;:false"));
            // "maybe" is rejected with {} and the flag read next is still FALSE, so an unknown
            // value changes nothing.
            assertEquals("{}", browser.post("/Language.do", Map.of("action", "toggle_keyboard_shorcuts", "enabled", "maybe")).body().trim());
            assertEquals(Boolean.FALSE, Requests.value("SELECT KEYBOARD_SHORCUTS_ENABLED FROM SDUserProfile WHERE USERID = 1"));
        } finally {
            // Runs even after a failed assertion, so later tests find shortcuts enabled again.
            browser.post("/Language.do", Map.of("action", "toggle_keyboard_shorcuts", "enabled", "true"));
        }
        // Checked after the finally block, which proves that "true" turns the flag back on.
        assertEquals(Boolean.TRUE, Requests.value("SELECT KEYBOARD_SHORCUTS_ENABLED FROM SDUserProfile WHERE USERID = 1"));
    }

    @Test
    public void timeZoneAndFormatsAreSavedAndShown() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertTrue(browser.get("/Language.do").body().contains("(GMT+05:30) Asia/Kolkata"));
        // Read before saving so the finally block can put it back; it may be null.
        Object zone = Requests.value("SELECT TIMEZONEID FROM SDUserProfile WHERE USERID = 1");
        try {
            browser.post("/Language.do", Map.of("save", "Save", "chooseLanguage", "default", "timeZone", "18", "timeFormat", "hh:mm a",
                    "dateFormat", "dd/MM/yyyy", "signature", ""));
            String page = browser.get("/Language.do").body();
            assertTrue(page, page.contains("name=\"timeZone\" value=\"18\"") && page.contains("name=\"dateFormat\" value=\"dd/MM/yyyy\""));
        } finally {
            // A null zone is sent as "None", otherwise as its id; empty time and date formats are
            // sent back.
            browser.post("/Language.do", Map.of("save", "Save", "chooseLanguage", "default", "timeZone", zone == null ? "None" : zone.toString(),
                    "timeFormat", "", "dateFormat", "", "signature", ""));
        }
    }
}
