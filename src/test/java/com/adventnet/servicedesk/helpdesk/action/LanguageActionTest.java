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
            assertTrue(browser.post("/Language.do", Map.of("action", "toggle_keyboard_shorcuts", "enabled", "false")).body().contains("\"isenabled\":false"));
            assertEquals(Boolean.FALSE, Requests.value("SELECT KEYBOARD_SHORCUTS_ENABLED FROM SDUserProfile WHERE USERID = 1"));
            assertTrue(browser.get("/Language.do?action=showKeyboardShortcuts").body().contains("isenabled&quot;:false"));
            assertEquals("{}", browser.post("/Language.do", Map.of("action", "toggle_keyboard_shorcuts", "enabled", "maybe")).body().trim());
            assertEquals(Boolean.FALSE, Requests.value("SELECT KEYBOARD_SHORCUTS_ENABLED FROM SDUserProfile WHERE USERID = 1"));
        } finally {
            browser.post("/Language.do", Map.of("action", "toggle_keyboard_shorcuts", "enabled", "true"));
        }
        assertEquals(Boolean.TRUE, Requests.value("SELECT KEYBOARD_SHORCUTS_ENABLED FROM SDUserProfile WHERE USERID = 1"));
    }
}
