/*
 * Covers the event action as the admin. Events are added through the v2 API, then viewed, edited,
 * commented on, reminded of and deleted through EventDef.do. Counts are read back with the shared
 * scalar helper. The mail tests start a GreenMail SMTP server on a free port, point outgoing mail
 * at it, and in finally forget it and stop it, so later tests do not send to a stopped server. The
 * technician helper from the resolution-diff test supplies a second login for tests that need two
 * participants.
 */
package com.calvodex.supportcenter.activity.action;

import static com.adventnet.servicedesk.customer.action.ContactsTest.account;
import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.forgetOutgoingMail;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.pointOutgoingMailAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.workorder.action.ResolutionDiffActionTest;
import com.adventnet.workengine.scheduler.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.WebAppHarness;

/** Events: shown, edited, commented on, reminded of, deleted, and started from a request, contract, account or contact. */
public class EventDefActionTest {

    /** A public event of tomorrow, added through the events API as the calendar adds it. */
    private static long event(WebAppHarness browser, String title) throws Exception {
        // Tomorrow keeps the event in the future; the end is one hour after the start.
        long start = System.currentTimeMillis() + 86400000L;
        String json = browser.post("/api/v2/events", Map.of("input_data", "{\"event\":{\"title\":\"" + title + "\",\"description\":\"d\","
                + "\"start_time\":{\"value\":" + start + "},\"end_time\":{\"value\":" + (start + 3600000L) + "},\"is_private\":false}}")).body();
        // The API answers JSON with the id quoted as a string, so the pattern takes the digits
        // between the quotes of the first "id" in the answer.
        Matcher m = Pattern.compile("\"id\":\"(\\d+)\"").matcher(json);
        assertTrue(json, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void eventIsShownEditedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Standup " + System.nanoTime();
        long id = event(browser, title);
        assertTrue(browser.get("/EventDef.do?action=viewEvent&activityId=" + id).body().contains(title));
        assertTrue(browser.get("/EventDef.do?action=editEvent&activityId=" + id).body().contains(title));
        // delType=all removes the whole event, so no definition row remains, and viewing it
        // afterwards gives a page containing Denied.
        browser.get("/EventDef.do?action=delEvent&actId=" + id + "&delType=all");
        assertEquals(0L, ((Number) scalar("SELECT COUNT(*) FROM ActivityDefinition WHERE ACTIVITYID = ?", id)).longValue());
        assertTrue(browser.get("/EventDef.do?action=viewEvent&activityId=" + id).body().contains("Denied"));
    }

    @Test
    public void commentAndReminder() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Review " + System.nanoTime();
        long id = event(browser, title);
        assertTrue(browser.get("/EventDef.do?action=addComment&eventID=" + id + "&res_ID=1&comment=I%20will%20come").body().contains("I will come"));
        long at = System.currentTimeMillis() + 3600000L;
        // The reminder is set one hour ahead; the answer carries remInfo, and exactly one reminder
        // task row must be stored for the event.
        assertTrue(browser.get("/EventDef.do?action=changeReminder&actId=" + id + "&val=1-0-" + at + "&off_set=0").body().contains("remInfo"));
        assertEquals(1L, ((Number) scalar("SELECT COUNT(*) FROM ActivityReminderTask WHERE ACTIVITYID = ?", id)).longValue());
        // once due, the reminder is mailed with the event's title
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            pointOutgoingMailAt(mail);
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
                // The task's schedule time is moved a minute into the past, so runDue fires it now
                // instead of in an hour.
                st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE INSTANCE_ID IN "
                        + "(SELECT INSTANCE_ID FROM ActivityReminderTask WHERE ACTIVITYID = " + id + ")");
            }
            Scheduler.getInstance().runDue();
            // Waits up to five seconds for one message; its subject must be the event title after
            // "Reminder: ".
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            assertEquals("Reminder: " + title, mail.getReceivedMessages()[0].getSubject());
        } finally {
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
        // Deleting the reminder answers true and removes its task row.
        assertEquals("true", browser.get("/EventDef.do?action=delReminder&actId=" + id).body().trim());
        assertEquals(0L, ((Number) scalar("SELECT COUNT(*) FROM ActivityReminderTask WHERE ACTIVITYID = ?", id)).longValue());
    }

    /** A participant who is not listed first sees his own answer to a public event. */
    @Test
    public void publicEventShowsTheViewersOwnAnswer() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The technician holds only the activity view and create rights and creates the event with
        // user 1 as participant.
        WebAppHarness technician = ResolutionDiffActionTest.technician(browser, "ViewActivities,CreateActivities");
        long start = System.currentTimeMillis() + 86400000L;
        String json = technician.post("/api/v2/events", Map.of("input_data", "{\"event\":{\"title\":\"Planning\",\"start_time\":{\"value\":" + start
                + "},\"end_time\":{\"value\":" + (start + 3600000L) + "},\"is_private\":false,\"participants\":[{\"id\":1}]}}")).body();
        Matcher m = Pattern.compile("\"id\":\"(\\d+)\"").matcher(json);
        assertTrue(json, m.find());
        // Both users answer, the admin first; the technician's own view must carry the
        // technician's comment.
        browser.get("/EventDef.do?action=addComment&eventID=" + m.group(1) + "&res_ID=2&comment=I%20will%20come");
        technician.get("/EventDef.do?action=addComment&eventID=" + m.group(1) + "&res_ID=3&comment=Out%20that%20day");
        String page = technician.get("/EventDef.do?action=viewEvent&activityId=" + m.group(1)).body();
        assertTrue(page, page.contains("&quot;dbComment&quot;:&quot;Out that day&quot;"));
    }

    /** A participant is mailed the event's answer link; the link carries the event and user but not the key that opens them. */
    @Test
    public void participantsAnswerLinkCarriesNoKey() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        WebAppHarness technician = ResolutionDiffActionTest.technician(browser, "ViewActivities,CreateActivities");
        // The participant notification template is set to contain $EventLink, so the mail body
        // holds the link.
        browser.post("/NotificationConfiguration.do", Map.of("action", "save", "notificationType", "Email_To_Event_Participants", "subject", "Invitation",
                "content", "Answer here: $EventLink"));
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            pointOutgoingMailAt(mail);
            long start = System.currentTimeMillis() + 86400000L;
            technician.post("/api/v2/events", Map.of("input_data", "{\"event\":{\"title\":\"Offsite\",\"start_time\":{\"value\":" + start + "},\"end_time\":{\"value\":"
                    + (start + 3600000L) + "},\"notify_participants\":true,\"participants\":[{\"id\":1}]}}"));
            assertTrue(mail.waitForIncomingEmail(5000, 1));
            String body = GreenMailUtil.getBody(mail.getReceivedMessages()[0]);
            // The link must carry eventData but no URL-encoded app parameter.
            assertTrue(body, body.contains("eventData=") && !body.contains("%26app%3D"));
        } finally {
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }

    @Test
    public void newEventNamesWhatItStartsFrom() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Visit " + System.nanoTime();
        // A request is added through the plain form so that its id can be looked up by title.
        browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", title, "description", "d", "reqID", "1", "reqName", "administrator",
                "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
        Object wo = scalar("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", title);
        assertTrue(browser.get("/EventDef.do?action=reqEventIntegration&requestID=" + wo).body().contains(title));
        assertTrue(browser.get("/EventDef.do?action=contactEventIntegration&contactId=1").body().contains("4-1"));
        // account() returns an account id, and the account page must show the stored name of that
        // organization.
        long account = account(browser);
        assertTrue(browser.get("/EventDef.do?action=accountEventIntegration&customerID=" + account).body()
                .contains((String) scalar("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account)));
    }

    @Test
    public void recurringEventOpensForEditingWithItsInterval() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long start = System.currentTimeMillis() + 86400000L;
        // Daily every 12 days for 5 occurrences; "occurence" is the spelling the API payload uses.
        String json = browser.post("/api/v2/events", Map.of("input_data", "{\"event\":{\"title\":\"Backup check\",\"start_time\":{\"value\":" + start
                + "},\"end_time\":{\"value\":" + (start + 3600000L) + "},\"recurrence\":{\"pattern\":{\"type\":\"daily\",\"every_week_day\":false,"
                + "\"interval\":12},\"range\":{\"type\":\"occurence\",\"occurence\":5}}}}")).body();
        Matcher m = Pattern.compile("\"id\":\"(\\d+)\"").matcher(json);
        assertTrue(json, m.find());
        String edit = browser.get("/EventDef.do?action=editEvent&activityId=" + m.group(1)).body();
        // The edit form must carry the interval 12 as recDayVar, HTML-escaped inside the page.
        assertTrue(edit, edit.contains("&quot;recDayVar&quot;:&quot;12&quot;"));
    }
}
