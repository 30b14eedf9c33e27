/*
 * Posts two announcements through the announcement form and checks that the home page lists only
 * the one whose period includes now. It also checks that a forwardedFrom value sent as a posted
 * form field, not a query parameter, is echoed back.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class HomePageActionTest {

    /**
     * Both dates are formatted as "dd MMM yyyy HH:mm:ss" in Locale.US, so the month abbreviations
     * are English whatever the default locale is.
     */
    private static void announce(WebAppHarness browser, String title, long from, long to) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        browser.post("/Announcement.do", Map.of("addButton", "Save", "title", title, "message", "Printers down", "date_from", format.format(new Date(from)),
                "date_to", format.format(new Date(to)), "userId", "1", "select", "1", "from", "home"));
    }

    @Test
    public void theHomePageShowsTheAnnouncementsOfToday() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // One day in milliseconds is 24 × 3600 × 1000 = 86,400,000.
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        String current = "Now " + System.nanoTime();
        String past = "Past " + System.nanoTime();
        // The current announcement runs from one day ago to one day ahead; the past one ended two
        // days ago, so only the first is due today.
        announce(browser, current, now - day, now + day);
        announce(browser, past, now - 3 * day, now - 2 * day);
        String home = browser.get("/HomePage.do").body();
        assertTrue(home.contains(current));
        assertFalse(home.contains(past));
        // the search text posted by a form, with no query string, is kept
        assertTrue(browser.post("/HomePage.do", Map.of("forwardedFrom", "toner")).body().contains("<td id=\"forwardedFrom\">toner</td>"));
    }
}
