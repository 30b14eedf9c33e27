/*
 * Saves the mail spam filter through FilterDef.do and checks that it is stored in GlobalConfig
 * under category Helpdesk_Filter and shown again on its edit page. The shared MailFilter setting
 * is put back in a finally block after a two-row OR version is checked. A NotifyFilter row whose
 * first value is not a field number is refused, and no setting is stored for it.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class FilterDefActionTest {

    @Test
    public void spamFilterIsSavedAndReadBack() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The leading 4 is the field number, and the nanoTime word makes this run's value unique,
        // so the edit-page check cannot match an older save.
        String words = "4,lottery" + System.nanoTime() + ",prize";
        // rowCondVal1 picks the row's condition and andor joins the rows; with a single row only
        // the first matters.
        browser.post("/FilterDef.do", Map.of("save", "Save", "filterName", "MailFilter", "rowVal1", words, "rowCondVal1", "1", "andor", "or"));
        assertNotNull(first("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Helpdesk_Filter' AND PARAMETER = 'MailFilter'"));
        assertTrue(browser.get("/FilterDef.do?mode=edit&filterName=MailFilter").body().contains("name=\"rowVal1\" value=\"" + words + "\""));
        try {
            // a row whose three words must all be missing, ORed with another row, reads back as OR
            browser.post("/FilterDef.do", Map.of("save", "Save", "filterName", "MailFilter", "rowVal1", "4,win,cash,gift", "rowCondVal1", "2",
                    "rowVal2", "5,offer", "rowCondVal2", "1", "andor", "or"));
            assertTrue(browser.get("/FilterDef.do?mode=edit&filterName=MailFilter").body().contains("<td id=\"andor\">off</td>"));
        } finally {
            // Restores the one-row filter even when the OR check fails, so later tests see the
            // first value again.
            browser.post("/FilterDef.do", Map.of("save", "Save", "filterName", "MailFilter", "rowVal1", words, "rowCondVal1", "1", "andor", "or"));
        }

        // a row must start with the number of the field it tests
        String bad = browser.post("/FilterDef.do", Map.of("save", "Save", "filterName", "NotifyFilter", "rowVal1", "title,prize", "rowCondVal1", "1")).body();
        assertTrue(bad.contains("could not be saved"));
        // No NotifyFilter row exists after the refused save.
        assertNull(first("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Helpdesk_Filter' AND PARAMETER = 'NotifyFilter'"));
    }
}
