/*
 * Walks a request through the web app, using a logged-in harness for the forms and Requests for
 * SQL checks. The mail test starts a GreenMail SMTP server, points the outgoing mail settings at
 * it, and reads the delivered messages. The closing-rule and SLA tests change unit-wide settings
 * and put them back in finally blocks. The SLA test saves fixed working hours, an SLA, a scheduled
 * request and a holiday, then compares WorkOrderUtil.getDueByTime against local clock values built
 * with at.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.adventnet.servicedesk.setup.action.SLADefActionTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

/**
 * The request path as a technician walks it: mails of notes and groups shown with their request,
 * its conversations and reply history, closing rules, and SLA due times in working hours.
 */
public class RequestPathTest {

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Posts the new-request form with the given group and returns the largest WORKORDERID with
     * that title, so a title reused by an earlier run still yields the newest request.
     */
    private static long addRequest(WebAppHarness browser, String title, String group) throws Exception {
        Map<String, String> form = new HashMap<>(Map.of("addWO", "Save", "title", title, "description", "Jammed", "reqName", "administrator",
                "reqID", "1", "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
        form.put("group", group);
        browser.post("/WorkOrder.do", form);
        return ((Number) Requests.value("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", title)).longValue();
    }

    @Test
    public void mailsOfANoteAndOfAGroupAreSentAndListedWithTheirRequest() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String tag = String.valueOf(System.nanoTime());
        // A dynamic port avoids a clash with a fixed SMTP port; the port chosen is then written
        // into the outgoing server settings.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            browser.post("/EMailDef.do", Map.of("addEmailSetting", "Save", "mailConfig", "outgoing", "outgoingHost", "127.0.0.1",
                    "outgoingPort", String.valueOf(mail.getSmtp().getPort()), "outgoingEmailType", "SMTP", "incomingEmailType", "POP3", "incomingPort", "110", "charSet", "UTF-8"));
            // With emailTechOnQAdd on, adding a request to a group mails its technicians, which
            // the notification type check below expects.
            browser.post("/DefaultConfig.do", Map.of("action", "saveNotifRules", "emailTechOnQAdd", "on", "senderName", "Support", "replyAddr", "support@localhost"));
            String group = "Printers " + tag;
            // selectedSupportReps=1 puts user 1 in the group, and the group's mail addresses carry
            // the run tag so they stay unique.
            browser.get("/QueueDef.do?action=saveQueue&groupName=" + enc(group) + "&groupDescription=g&groupSName=P&groupINCEMails=p" + tag
                    + "@example.com&groupReplyAdd=p" + tag + "@example.com&selectedSupportReps=1");
            long woID = addRequest(browser, "Path " + tag, Requests.value("SELECT QUEUEID FROM QueueDefinition WHERE QUEUENAME = ?", group).toString());
            assertEquals("QueueReqTechNotify_E-Mail", Requests.value("SELECT n.NOTIFICATIONTYPE FROM Notification n JOIN Notify_WorkOrder w"
                    + " ON w.NOTIFICATIONID = n.NOTIFICATIONID WHERE w.WORKORDERID = ?", woID));

            // NOTIFY_LIST mixes a user id and a plain address, and the mails found below are
            // expected to go to user 1's address and to the plain one.
            String note = "{\"NOTES\":\"Toner ordered\",\"ISNOTIFY\":\"on\",\"NOTIFY_LIST\":\"1,boss" + tag + "@example.com\"}";
            assertEquals("success", browser.post("/WorkOrder.do", Map.of("action", "addNote", "woId", String.valueOf(woID), "items", note)).body().trim());
            List<String> noted = new ArrayList<>();
            // Only messages with "Note added" in the subject and the note text in the body count,
            // which leaves out the group mail delivered earlier to the same server.
            for (MimeMessage sent : mail.getReceivedMessages()) {
                if (sent.getSubject().contains("Note added") && GreenMailUtil.getBody(sent).contains("Toner ordered")) {
                    noted.add(sent.getAllRecipients()[0].toString());
                }
            }
            // Sorting in natural order makes the check independent of delivery order.
            noted.sort(null);
            assertEquals(List.of("administrator@localhost", "boss" + tag + "@example.com"), noted);
            // Posted as the requester through the web form with orgReqIDStr set, this reply is
            // expected among the conversations of the same request.
            browser.post("/WebFormRequest.do", Map.of("submit", "Submit", "orgReqIDStr", String.valueOf(woID), "desc", "Still jammed", "reqID", "1", "reqName", "administrator"));

            // the mails that people sent, the note and the requester's reply; the group's system mail is left out
            String conversations = browser.post("/api/json/getConversations", Map.of("id", String.valueOf(woID))).body();
            assertTrue(conversations, conversations.contains("\"notifyType\":\"Notes\"") && conversations.contains("\"notifDesc\":\"Still jammed\"")
                    && conversations.contains("\"notifyType\":\"AddingNote_E-Mail\"") && !conversations.contains("QueueReqTechNotify"));
            assertTrue(browser.post("/api/json/getRequestRecentActivity", Map.of("id", String.valueOf(woID))).body().contains("Still jammed"));
            String mobile = browser.get("/MCHome.do?action=viewwo&id=" + woID).body();
            assertTrue(mobile, mobile.contains("<th>recentActType</th><td>CONVERSATION</td>") && mobile.contains("Still jammed"));

            // The note's mail to the plain address is found by its recipient, and the reply
            // history of that notification must name the administrator as sender.
            Object toBoss = Requests.value("SELECT NOTIFICATIONID FROM Notification_Recipients WHERE RECIPIENT_EMAIL = ?", "boss" + tag + "@example.com");
            String reply = browser.get("/ReplyHistory.do?ViewReply=true&ViewID=" + toBoss).body();
            assertTrue(reply, reply.contains("<th>SENDER_NAME</th><td>administrator</td>") && reply.contains("<th>SENDER_EMAIL</th><td>administrator@localhost</td>"));
        } finally {
            // Saving the rules again without emailTechOnQAdd turns that notice off, and the
            // outgoing server row is deleted and the SMTP port set back to 25, so the settings no
            // longer point at the stopped server.
            browser.post("/DefaultConfig.do", Map.of("action", "saveNotifRules", "senderName", "Support", "replyAddr", "support@localhost"));
            Requests.update("DELETE FROM OutgoingMailServer");
            Requests.update("UPDATE MailPortDetails SET PORT = 25 WHERE EMAILTYPE = 'SMTP'");
            mail.stop();
        }
    }

    /** The closing-rule form of the unit, with the aging settings as they are now. */
    private static Map<String, String> closingRules(boolean modeMandatory) throws Exception {
        // Copies the current REQUESTCLOSINGDAYS and the three close flags of department 2 into the
        // form, so saving it changes only the mandatory flag of the first close filter.
        Map<String, String> form = new HashMap<>(Map.of("saveButton", "Save", "closeFilter.filters[0].mandatory", String.valueOf(modeMandatory),
                "requestAge", Requests.value("SELECT REQUESTCLOSINGDAYS FROM RequestAging WHERE DEPARTMENTID = 2").toString()));
        for (String[] flag : new String[][] {{"contactClose", "ALLOWCONTACTCLOSE"}, {"autoClose", "ALLOWAUTOCLOSE"}, {"allowFcrPopup", "ALLOWFCRPOPUP"}}) {
            form.put(flag[0], String.valueOf(Requests.value("SELECT " + flag[1] + " FROM RequestAging WHERE DEPARTMENTID = 2")));
        }
        return form;
    }

    private static Object status(long woID) throws Exception {
        return Requests.value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", woID);
    }

    @Test
    public void aClosingRuleHoldsTheCloseFromTheListAndTheEditFormUntilItsFieldIsFilled() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long listed = Requests.create(browser, "Rule list " + System.nanoTime());
        String title = "Rule edit " + System.nanoTime();
        long edited = Requests.create(browser, title);
        browser.post("/CloseRequestFilter.do", closingRules(true));
        try {
            // With the rule on, closing from the list must leave the request in status 1, and the
            // edit form asking for status 4 is held the same way.
            browser.post("/WOListView.do?checkbox=" + listed, Map.of("closeRequest", "Close"));
            assertEquals(1, status(listed));
            Map<String, String> edit = new HashMap<>(Map.of("updateWO", "Save", "workOrderID", String.valueOf(edited), "status", "4",
                    "reqName", "administrator", "reqID", "1", "priority", "2", "title", title));
            browser.post("/WorkOrder.do", edit);
            assertEquals(1, status(edited));
            // Adding modeID lets the same edit reach status 4.
            edit.put("modeID", "1");
            browser.post("/WorkOrder.do", edit);
            assertEquals(4, status(edited));
        } finally {
            // Saves the same form with mandatory false, so the rule is off again even when an
            // assert above failed.
            browser.post("/CloseRequestFilter.do", closingRules(false));
        }
    }

    /**
     * Turns a day of the test month and a clock time into epoch millis in the JVM's default zone,
     * the form in which due times are compared.
     */
    private static long at(int day, int hour, int minute) {
        return LocalDateTime.of(2026, 12, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Working days and hours as OperHoursDef.do takes them: each day {WEEKDAY, isWorking, start
     * "H:m:s", end "H:m:s"}; a day from 00:00:00 to 23:59:59 works round the clock.
     */
    private static void saveHours(WebAppHarness browser, List<String[]> days) throws Exception {
        StringBuilder json = new StringBuilder();
        for (String[] day : days) {
            String[] start = day[2].split(":");
            String[] end = day[3].split(":");
            // A day counts as custom unless it spans exactly 00:00:00 to 23:59:59; seconds are
            // dropped, so "09:00:00" sends startHours "09" and startMinutes "00".
            boolean custom = !("00:00:00".equals(day[2]) && "23:59:59".equals(day[3]));
            json.append(json.length() == 0 ? "" : ",").append("{\"day\":\"").append(day[0]).append("\",\"isWorking\":\"").append(day[1])
                    .append("\",\"customTime\":\"").append(custom).append("\",\"startHours\":\"").append(start[0]).append("\",\"startMinutes\":\"").append(start[1])
                    .append("\",\"endHours\":\"").append(end[0]).append("\",\"endMinutes\":\"").append(end[1]).append("\"}");
        }
        // The days array follows a common block of 09:00 to 18:00 with is24Hrs on, and the whole
        // JSON goes URL-encoded in the items parameter.
        String items = "{\"details\":[{\"is24Hrs\":\"on\",\"commonstartHours\":\"09\",\"commonstartMinutes\":\"00\",\"commonendHours\":\"18\",\"commonendMinutes\":\"00\"}],"
                + "\"days\":[" + json + "]}";
        browser.get("/OperHoursDef.do?action=save_oper&items=" + enc(items));
    }

    /** An SLA of four hours for Urgent requests. */
    private static Map<String, String> sla(String name) {
        // Starts from the fields of SLADefActionTest.sla and overrides the due hours; the same map
        // serves both add and update, and the caller puts in the button and id.
        Map<String, String> fields = SLADefActionTest.sla(name, "0");
        fields.putAll(Map.of("dueByHours", "4", "frDueByHours", "0", "rowVal1", "4,4"));
        return fields;
    }

    @Test
    public void dueTimesCountWorkingHoursOnlyAndAScheduledRequestGetsItsSLA() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        List<String[]> before = new ArrayList<>();
        List<String[]> weekdays = new ArrayList<>();
        // Each weekday's current ISWORKING, STARTTIME and ENDTIME go into before for the finally
        // block. Meanwhile weekdays gets 09:00 to 18:00, with any day whose name begins with "S"
        // not working.
        for (Object day : Requests.column("SELECT WEEKDAY FROM DaysOfOperation WHERE DEPARTMENTID = 2")) {
            String[] was = new String[4];
            was[0] = (String) day;
            was[1] = String.valueOf(Requests.value("SELECT ISWORKING FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = ?", day));
            was[2] = (String) Requests.value("SELECT STARTTIME FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = ?", day);
            was[3] = (String) Requests.value("SELECT ENDTIME FROM DaysOfOperation WHERE DEPARTMENTID = 2 AND WEEKDAY = ?", day);
            before.add(was);
            weekdays.add(new String[] {was[0], String.valueOf(!was[0].startsWith("S")), "09:00:00", "18:00:00"});
        }
        saveHours(browser, weekdays);
        String name = "Four hours " + System.nanoTime();
        Map<String, String> fields = sla(name);
        fields.put("addButton", "Save");
        browser.post("/SLADef.do", fields);
        // The SLA is found by its unique name, and its id also tags the holiday's description so
        // that finally can find and delete the holiday.
        Integer slaID = (Integer) Requests.value("SELECT SLAID FROM SLADefinition WHERE SLANAME = ?", name);
        String title = "Scheduled " + System.nanoTime();
        browser.post("/ScheduleRequest.do", new HashMap<>(Map.of("save", "Save", "title", title, "description", "check the backups", "reqID", "1",
                "reqName", "administrator", "status", "1", "priority", "4", "scheduleType", "Periodic", "scheduleInterval", "7")));
        Object scheduled = Requests.value("SELECT WORKORDERID FROM SWorkOrder WHERE TITLE = ?", title);
        // The holiday falls on the Monday after the test's Friday, so the second due time must
        // skip it as well as the weekend.
        browser.get("/HolidayDef.do?action=saveHoliday&date=21+Dec+2026&description=Path" + slaID);
        try {
            WorkOrderUtil util = WorkOrderUtil.getInstance();
            // A Thursday request at 06:04 waits for the 09:00 start, so four working hours end at
            // 13:00. The Friday 16:00 case owes two hours after that day, which run from Tuesday
            // 09:00 to 11:00.
            assertEquals(at(17, 13, 0), util.getDueByTime(slaID, at(17, 6, 4), 2L, null));
            // Friday 16:00: two hours left that day, then the weekend and the Monday holiday pass
            assertEquals(at(22, 11, 0), util.getDueByTime(slaID, at(18, 16, 0), 2L, null));

            // Running the schedule now creates a request with the title, which must carry the new
            // SLA and a DUEBYTIME equal to getDueByTime for its own created time.
            browser.get("/ScheduleRequest.do?mode=execute&id=" + scheduled);
            Object woID = Requests.value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", title);
            assertEquals(slaID, Requests.value("SELECT SLAID FROM WorkOrder WHERE WORKORDERID = ?", woID));
            long created = ((Number) Requests.value("SELECT CREATEDTIME FROM WorkOrder WHERE WORKORDERID = ?", woID)).longValue();
            assertEquals(util.getDueByTime(slaID, created, 2L, null), Requests.value("SELECT DUEBYTIME FROM WorkOrder WHERE WORKORDERID = ?", woID));

            fields = sla(name);
            // With overrideOperatingHours on, the hours run on the clock, so 06:04 plus four hours
            // is 10:04 the same day.
            fields.putAll(Map.of("updateButton", "Save", "slaID", slaID.toString(), "isDeleted", "false", "overrideOperatingHours", "on"));
            browser.post("/SLADef.do", fields);
            assertEquals(at(17, 10, 4), util.getDueByTime(slaID, at(17, 6, 4), 2L, null));
        } finally {
            // Removes the scheduled request, the SLA and the holiday, then restores the saved
            // hours, even when an assert failed; afterwards the SLA id must be gone from
            // SLADefinition.
            browser.get("/ScheduleRequest.do?mode=delete&id=" + scheduled);
            browser.get("/SLADef.do?action=deleteSLA&slaID=" + slaID);
            browser.get("/HolidayDef.do?action=deleteHoliday&holidayID=" + Requests.value("SELECT HOLIDAYID FROM HolidayDefinition WHERE CAST(DESCRIPTION AS VARCHAR) = ?", "Path" + slaID));
            saveHours(browser, before);
        }
        assertFalse(Requests.column("SELECT SLAID FROM SLADefinition").contains(slaID));
    }
}
