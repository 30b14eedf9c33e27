/*
 * Adds, shows, edits, deletes and mails announcements through /Announcement.do of a logged-in
 * WebAppHarness. Ids are read back with the scalar helper of ContactsTest. The first test reuses
 * one changeable form map: after the add it swaps addButton for updateButton with the row id, so
 * the same fields make an edit. The second points outgoing mail at a GreenMail SMTP server with
 * pointOutgoingMailAt, posts two announcements with a TO address and waits for each mail. Its
 * finally block deletes both announcements by title and calls forgetOutgoingMail before the server
 * stops.
 */
package com.adventnet.servicedesk.home.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.forgetOutgoingMail;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.pointOutgoingMailAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.WebAppHarness;

public class AnnouncementActionTest {

    @Test
    public void announcementIsAddedShownEditedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Maintenance " + System.nanoTime();
        Map<String, String> f = new HashMap<>(Map.of("addButton", "Save", "title", title, "message", "Server down Sunday",
                "date_from", "17 Dec 2026 00:00:00", "userId", "1", "select", "1", "from", "home"));
        String view = browser.post("/Announcement.do", f).body();
        // Adding answers with the announcement view page showing the message.
        assertTrue(view, view.contains("<title>AnnouncementView</title>") && view.contains("Server down Sunday"));
        Object id = scalar("SELECT ANNOUNCEID FROM Announcement WHERE TITLE = ?", title);
        // The edit form is filled with the saved title.
        assertTrue(browser.get("/Announcement.do?mode=edit&id=" + id).body().contains("value=\"" + title + "\""));
        // Without addButton the next post is an update of itemId, not a second add.
        f.remove("addButton");
        f.putAll(Map.of("updateButton", "Save", "itemId", String.valueOf(id), "message", "Server down Monday", "date_to", "31 Dec 2026 00:00:00"));
        assertTrue(browser.post("/Announcement.do", f).body().contains("Server down Monday"));
        browser.get("/Announcement.do?mode=delete&id=" + id);
        // After the delete no row with this title is left, which the test expects scalar to report
        // as null.
        assertNull(scalar("SELECT ANNOUNCEID FROM Announcement WHERE TITLE = ?", title));
    }

    @Test
    public void announcementIsMailedToTheAddressesGiven() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Outage " + System.nanoTime();
        try {
            pointOutgoingMailAt(mail);
            Map<String, String> f = new HashMap<>(Map.of("addButton", "Save", "title", title, "message", "Mail is down",
                    "date_from", "17 Dec 2026 00:00:00", "date_to", "", "userId", "1", "select", "1", "from", "home"));
            f.putAll(Map.of("TO", "all@localhost", "CC", "", "BCC", ""));
            browser.post("/Announcement.do", f);
            // Waits up to 5000 ms until GreenMail has received 1 message.
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("Announcement: " + title, mail.getReceivedMessages()[0].getSubject());
            assertTrue(mail.getReceivedMessages()[0].getContent().toString().contains("Mail is down"));
            // The second post leaves out the CC and BCC keys entirely.
            f.keySet().removeAll(java.util.Set.of("CC", "BCC"));
            // A new title keeps it a separate announcement, so the finally block can delete each
            // by title.
            f.put("title", title + " again");
            browser.post("/Announcement.do", f);
            // The count is the total received, so 2 means the second announcement was mailed too.
            assertTrue(mail.waitForIncomingEmail(5000, 2));
        } finally {
            browser.get("/Announcement.do?mode=delete&id=" + scalar("SELECT ANNOUNCEID FROM Announcement WHERE TITLE = ?", title));
            browser.get("/Announcement.do?mode=delete&id=" + scalar("SELECT ANNOUNCEID FROM Announcement WHERE TITLE = ?", title + " again"));
            // Removes the outgoing server set up for this port before GreenMail stops.
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }
}
