/*
 * Checks adding, viewing, editing and annotating requests through WorkOrder.do, reading the
 * results back over RelationalAPI connections. create posts the add form with a chosen status,
 * then finds the new row by title through request, which joins WorkOrder with WorkOrderStates, so
 * each title must be unique. notes and scalar read single values for the assertions. One test runs
 * a GreenMail SMTP server, points the outgoing mail settings and the requester acknowledgement
 * template at it, and restores the settings in its finally block.
 */
package com.adventnet.servicedesk.helpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

public class WorkOrderActionTest {

    /**
     * Finds the request with this title and its status. The array holds the id as a Long and the
     * status as an Integer, or the result is null when no row matches. If several rows match, only
     * the first is used.
     */
    private static Object[] request(String title) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement s = c.prepareStatement("SELECT wo.WORKORDERID, st.STATUSID FROM WorkOrder wo JOIN WorkOrderStates st ON st.WORKORDERID = wo.WORKORDERID WHERE wo.TITLE = ?")) {
            s.setString(1, title);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? new Object[] {rs.getLong(1), rs.getInt(2)} : null;
            }
        }
    }

    private static int notes(long woID) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM Notes WHERE WORKORDERID = ?")) {
            s.setLong(1, woID);
            try (ResultSet rs = s.executeQuery()) {
                // COUNT(*) gives one row even with no notes, so rs.next() is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Reads the first column of the first row for a query with one long parameter, or null when
     * there is no row. The driver decides the Object's type, so callers compare with Long or
     * Boolean literals to match the column.
     */
    private static Object scalar(String sql, long id) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            try (ResultSet rs = s.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Only title and status vary; requester, priority, category and template are fixed.
     */
    private static long create(WebAppHarness browser, String title, String status) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("addWO", "Save");
        fields.put("title", title);
        fields.put("description", "The printer on floor 2 jams");
        fields.put("reqName", "administrator");
        fields.put("reqID", "1");
        fields.put("status", status);
        fields.put("priority", "2");
        fields.put("category", "1");
        fields.put("reqTemplate", "1");
        String page = browser.post("/WorkOrder.do", fields).body();
        // ADDOPERATION in the answer page is taken as the sign that the add was handled.
        assertTrue(page.contains("ADDOPERATION"));
        Object[] row = request(title);
        // The status string becomes an Integer to match the Integer that request puts in the
        // array. If request found no row, reading row[1] throws a NullPointerException.
        assertEquals(Integer.valueOf(status), row[1]);
        return (Long) row[0];
    }

    @Test
    public void addedRequestIsStoredShownAndTakesNotes() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Printer jam " + System.nanoTime();
        long woID = create(browser, title, "1");

        String view = browser.get("/WorkOrder.do?woMode=viewWO&woID=" + woID).body();
        assertTrue(view.contains(title));

        String added = browser.post("/WorkOrder.do", Map.of("action", "addNote", "woId", String.valueOf(woID),
                "items", "{\"NOTES\":\"Called the vendor\"}")).body();
        assertEquals("success", added.trim());
        assertEquals(1, notes(woID));
        // The cast relies on NOTESID coming back as a Long.
        long noteID = (Long) scalar("SELECT NOTESID FROM Notes WHERE WORKORDERID = ?", woID);

        // updateNotes takes the request id, note id and text all inside the items JSON, unlike
        // addNote, where woId is a separate field.
        browser.post("/WorkOrder.do", Map.of("woMode", "updateNotes",
                "items", "{\"woId\":\"" + woID + "\",\"notesId\":\"" + noteID + "\",\"notesText\":\"Vendor replied\"}"));
        // The cast to VARCHAR makes the stored text compare as a String.
        assertEquals("Vendor replied", scalar("SELECT CAST(NOTESTEXT AS VARCHAR) FROM Notes WHERE NOTESID = ?", noteID));

        assertEquals("true", browser.get("/WorkOrder.do?woMode=deleteNotes&woId=" + woID + "&notesId=" + noteID).body().trim());
        assertEquals(0, notes(woID));
    }

    @Test
    public void onlyAClosedRequestCanBeMarkedFirstCallResolved() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long open = create(browser, "Open one " + System.nanoTime(), "1");
        // Status 1 is open here, so marking is refused: the answer says false and the stored flag
        // stays false.
        assertTrue(browser.get("/WorkOrder.do?woMode=markFCR&woID=" + open).body().contains("\"isFcr\":false"));
        assertEquals(Boolean.FALSE, scalar("SELECT ISFCR FROM WorkOrderStates WHERE WORKORDERID = ?", open));

        // Status 4 is the closed state in this test. Marking succeeds, and unmarking turns the
        // flag back to false.
        long closed = create(browser, "Closed one " + System.nanoTime(), "4");
        assertTrue(browser.get("/WorkOrder.do?woMode=markFCR&woID=" + closed).body().contains("\"isFcr\":true"));
        assertEquals(Boolean.TRUE, scalar("SELECT ISFCR FROM WorkOrderStates WHERE WORKORDERID = ?", closed));
        assertTrue(browser.get("/WorkOrder.do?woMode=unMarkFCR&woID=" + closed).body().contains("\"isFcr\":false"));
        assertEquals(Boolean.FALSE, scalar("SELECT ISFCR FROM WorkOrderStates WHERE WORKORDERID = ?", closed));
    }

    /** The acknowledgement that a new request mails its requester: the unit's template with the request's fields put in. */
    @Test
    public void addedRequestIsAcknowledgedWithTheTemplateFilledIn() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // dynamicPort lets the server take a free port, which is then given to the mail settings
        // below.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        // The rules map is built before try so the finally block can repost it without property20.
        Map<String, String> rules = new HashMap<>(Map.of("action", "saveNotifRules", "senderName", "Support", "replyAddr", "support@localhost"));
        try {
            // Outgoing mail points at the GreenMail port on localhost. The incoming POP3 fields
            // are sent in the same form.
            browser.post("/EMailDef.do", Map.of("addEmailSetting", "Save", "mailConfig", "outgoing", "outgoingHost", "localhost", "outgoingEmailType", "SMTP",
                    "outgoingPort", String.valueOf(mail.getSmtp().getPort()), "incomingEmailType", "POP3", "incomingPort", "110", "charSet", "UTF-8"));
            // $RequestId, $Title and $RequesterName are expected to be filled in, while $Unknown,
            // which names no field, stays in the text as written.
            browser.post("/NotificationConfiguration.do?action=save", Map.of("notificationType", "RequesterAck_E-Mail",
                    "subject", "Request $RequestId: $Title", "content", "For $RequesterName; $Unknown stays"));
            rules.put("property20", "on");
            browser.post("/DefaultConfig.do", rules);
            String title = "Acknowledged " + System.nanoTime();
            long woID = create(browser, title, "1");

            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(1, sent.length);
            // With woID 42 and title "Acknowledged 123", the subject would read "Request 42:
            // Acknowledged 123".
            assertEquals("Request " + woID + ": " + title, sent[0].getSubject());
            // The acknowledgement goes to the requester administrator at administrator@localhost.
            assertEquals("administrator@localhost", sent[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(sent[0]), GreenMailUtil.getBody(sent[0]).contains("For administrator; $Unknown stays"));
        } finally {
            // The restore steps run even when an assertion above failed. They repost the rules
            // without property20, put the template's subject and content back, remove the outgoing
            // server, set the SMTP port back to 25 and stop the mail server.
            rules.remove("property20");
            browser.post("/DefaultConfig.do", rules);
            browser.post("/NotificationConfiguration.do?action=save", Map.of("notificationType", "RequesterAck_E-Mail",
                    "subject", "[Request ##$RequestId##] : $Title", "content", "$Description"));
            Requests.update("DELETE FROM OutgoingMailServer");
            Requests.update("UPDATE MailPortDetails SET PORT = 25 WHERE EMAILTYPE = 'SMTP'");
            mail.stop();
        }
    }

    @Test
    public void anAddedRequestIsEditedFromItsEditPage() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = create(browser, "Edit me " + System.nanoTime(), "1");
        String page = browser.get("/WorkOrder.do?woMode=editWO&woID=" + woID).body();
        Map<String, String> fields = new HashMap<>();
        // The pattern takes inputs written as name then value with a non-empty value. An input
        // with value="" or with its attributes in the other order is not copied into the post.
        Matcher input = Pattern.compile("<input name=\"([^\"]+)\" value=\"([^\"]+)\"").matcher(page);
        while (input.find()) {
            fields.put(input.group(1), input.group(2));
        }
        // The scraped workOrderID must be the request's own id, so the update below targets this
        // request.
        assertEquals(String.valueOf(woID), fields.get("workOrderID"));
        String title = "Edited " + System.nanoTime();
        // Only title, priority and status change, with updateWO as the button. Priority 3 and
        // status 2 are expected to show as High and Onhold.
        fields.putAll(Map.of("title", title, "priority", "3", "status", "2", "updateWO", "Update"));
        browser.post("/WorkOrder.do", fields);

        String view = browser.get("/WorkOrder.do?woMode=viewWO&woID=" + woID).body();
        assertTrue(view, view.contains(title) && view.contains("<th>PRIORITY</th><td>High</td>") && view.contains("<th>STATUS</th><td>Onhold</td>"));
    }

    @Test
    public void theFirstResponseOfAnAddedRequestIsNoted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = create(browser, "First response " + System.nanoTime(), "1");
        // A new request has RESPONDEDTIME 0, compared with 0L because the column comes back as a
        // Long.
        assertEquals(0L, scalar("SELECT RESPONDEDTIME FROM WorkOrder WHERE WORKORDERID = ?", woID));
        browser.get("/WorkOrder.do?woMode=firstResponse&woID=" + woID);
        // After the firstResponse call the time must be positive, so the first response is
        // recorded.
        assertTrue((Long) scalar("SELECT RESPONDEDTIME FROM WorkOrder WHERE WORKORDERID = ?", woID) > 0);
    }
}
