/*
 * Runs a GreenMail server with SMTP and POP3 on free ports and points the help desk's incoming and
 * outgoing mail settings at it through /EMailDef.do. It then starts fetching at /FetchStatus.do,
 * and the order matters: settings saved, fetching started, and only then mail sent. fetchUntil
 * pushes the MailFetchingSchedule task's time into the past and calls Scheduler.runDue until a
 * count query finds the expected row. Assertions read the database directly over JDBC at the
 * sd.db.url system property. Each test ends with forgetMailServers, which removes the server rows
 * for the test ports before the mail server stops.
 */
package com.adventnet.servicedesk.helpdesk.mail.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;


import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.WebAppHarness;

/**
 * With the mail settings pointing at a mail server on this machine and fetching started from the
 * admin screen, the fetching task run by the scheduler turns a new mail into a request and a
 * reply to it into a conversation of that request; a mail that stops fetching stays on the server.
 */
public class MailFetchingTaskTest {

    @Test
    public void fetchedMailBecomesRequestAndReplyBecomesConversation() throws Exception {
        // dynamicPort takes free ports in place of the fixed test ports, and the test reads them
        // back with getPort.
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
        try {
            // The login helpdesk/secret must match the userName and userPwd posted below.
            GreenMailUser desk = mail.setUser("helpdesk@localhost", "helpdesk", "secret");
            WebAppHarness web = new WebAppHarness().login();
            // Map.of stops at ten pairs, so the fields are split between this call and putAll; the
            // HashMap copy keeps the map changeable.
            Map<String, String> server = new HashMap<>(Map.of("addEmailSetting", "Save", "mailConfig", "incoming", "incomingHost", "localhost",
                    "userName", "helpdesk", "userPwd", "secret", "fetchInterval", "1", "retainMailOnServer", "false", "incomingEmailType", "POP3",
                    "incomingPort", String.valueOf(mail.getPop3().getPort()), "outgoingHost", "localhost"));
            server.putAll(Map.of("outgoingEmailType", "SMTP", "outgoingPort", String.valueOf(mail.getSmtp().getPort()), "charSet", "UTF-8"));
            web.post("/EMailDef.do", server);
            // The same form is posted again with mailConfig switched, so both the incoming and the
            // outgoing settings are saved.
            server.put("mailConfig", "outgoing");
            web.post("/EMailDef.do", server);
            web.get("/FetchStatus.do?submit=Start");

            int smtp = mail.getSmtp().getPort();
            // The returned Message-ID is later looked for on the reply page.
            String mailID = send(smtp, "Printer zqxmail on fire", "It smokes.");
            String newRequest = "SELECT WORKORDERID FROM WorkOrder WHERE TITLE = 'Printer zqxmail on fire'";
            fetchUntil("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Printer zqxmail on fire'");
            // Read only after fetchUntil; number gives 0 if the request were still missing.
            long id = number(newRequest);
            // the mobile reply page keeps the mail's thread
            String reply = web.get("/MCHome.do?action=REQREPLY&id=" + id).body();
            // The Message-ID is wrapped in angle brackets, which the substring drops: "<abc@host>"
            // becomes "abc@host".
            assertTrue(reply, reply.contains(mailID.substring(1, mailID.length() - 1)));

            // The subject carries "##<id>##" inside the request tag, which the fetcher has to tie
            // to the request made above.
            send(smtp, "Re: [Request ##" + id + "##] : Printer zqxmail on fire", "Still smoking.");
            fetchUntil("SELECT COUNT(*) FROM Conversation WHERE WORKORDERID = " + id);
            // LIKE would also match a request titled after the "Re:" subject, so a count of 1
            // shows the reply did not open a second request.
            assertEquals(1, number("SELECT COUNT(*) FROM WorkOrder WHERE TITLE LIKE '%zqxmail%'"));

            // a mail that keeps its Bcc header in the mailbox stores that address as a BCC recipient
            MimeMessage bcc = new MimeMessage(Session.getInstance(new Properties()));
            bcc.setFrom(new InternetAddress("jane@example.com"));
            bcc.setRecipients(Message.RecipientType.TO, "helpdesk@localhost");
            bcc.setRecipients(Message.RecipientType.BCC, "boss@example.com");
            bcc.setSubject("Printer zqxbcc on fire");
            bcc.setText("It smokes.");
            // deliver drops the message straight into the helpdesk mailbox without SMTP.
            desk.deliver(bcc);
            fetchUntil("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Printer zqxbcc on fire'");
            assertEquals(1, number("SELECT COUNT(*) FROM WorkOrder_Recipients WHERE RECIPIENT_EMAIL = 'boss@example.com' AND TO_CC_BCC = 'BCC'"));

            web.get("/FetchStatus.do?submit=Stop+fetching");
            // After Stop no MailFetchingSchedule task input remains with OPERATIONAL_STATUS 1.
            assertEquals(0, number("SELECT COUNT(*) FROM Task_Input WHERE OPERATIONAL_STATUS = 1 AND SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'MailFetchingSchedule')"));
        } finally {
            forgetMailServers(mail.getPop3().getPort(), mail.getSmtp().getPort());
            mail.stop();
        }
    }

    @Test
    public void mailThatStopsFetchingStaysOnTheServer() throws Exception {
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
        WebAppHarness web = new WebAppHarness().login();
        Map<String, String> server = new HashMap<>(Map.of("addEmailSetting", "Save", "mailConfig", "incoming", "incomingHost", "localhost",
                "userName", "helpdesk", "userPwd", "secret", "fetchInterval", "1", "retainMailOnServer", "false", "incomingEmailType", "POP3",
                "incomingPort", String.valueOf(mail.getPop3().getPort()), "outgoingHost", "localhost"));
        server.putAll(Map.of("outgoingEmailType", "SMTP", "outgoingPort", String.valueOf(mail.getSmtp().getPort()), "charSet", "UTF-8"));
        try {
            mail.setUser("helpdesk@localhost", "helpdesk", "secret");
            // the mail storm setting: one request from a sender in ten minutes stops fetching
            Map<String, String> storm = new HashMap<>(server);
            storm.putAll(Map.of("mailFetchingEnable", "true", "mailFetchingInterval", "10", "mailFetchingFrequency", "1"));
            web.post("/EMailDef.do", storm);
            web.get("/FetchStatus.do?submit=Start");

            send(mail.getSmtp().getPort(), "Printer zqxstorm on fire", "It smokes.");
            fetchUntil("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Printer zqxstorm on fire'");
            // Fetching was stopped by the storm rule right after the first request.
            assertEquals(0, number("SELECT COUNT(*) FROM Task_Input WHERE OPERATIONAL_STATUS = 1 AND SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'MailFetchingSchedule')"));
            int left = 0;
            // Counts the copies GreenMail still holds with that subject; although
            // retainMailOnServer is false, exactly one must be left.
            for (Message m : mail.getReceivedMessages()) {
                left += "Printer zqxstorm on fire".equals(m.getSubject()) ? 1 : 0;
            }
            assertEquals(1, left);
        } finally {
            web.post("/EMailDef.do", server);
            forgetMailServers(mail.getPop3().getPort(), mail.getSmtp().getPort());
            mail.stop();
        }
    }

    /** Drops the mail servers that name the test's mail server (the screen has no delete) and gives POP3 and SMTP the seed's ports back. */
    private static void forgetMailServers(int pop3, int smtp) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement()) {
            // Servers are found through MailPortDetails by test port, so these deletes must run
            // before the ports are rewritten below.
            st.executeUpdate("DELETE FROM IncomingMailServer WHERE PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = " + pop3 + ")");
            st.executeUpdate("DELETE FROM OutgoingMailServer WHERE PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = " + smtp + ")");
            // Both ports are given back after the deletes; updating first would leave the deletes
            // with nothing to match.
            st.executeUpdate("UPDATE MailPortDetails SET PORT = 110 WHERE PORT = " + pop3);
            st.executeUpdate("UPDATE MailPortDetails SET PORT = 25 WHERE PORT = " + smtp);
        }
    }

    /** Jane mails the help desk account through the mail server. */
    private static String send(int smtpPort, String subject, String text) throws Exception {
        // Host and port go into the session, which Transport.send uses to reach the GreenMail SMTP
        // port.
        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress("jane@example.com", "Jane Roe"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("helpdesk@localhost"));
        message.setSubject(subject);
        message.setText(text);
        message.setSentDate(new java.util.Date());
        Transport.send(message);
        // JavaMail sets the Message-ID while sending, so it is read only after Transport.send.
        return message.getMessageID();
    }

    /** Makes the fetching task due and lets the scheduler run it until the query counts a row. */
    private static void fetchUntil(String countQuery) throws Exception {
        // At most 20 rounds, and none once the count is already above 0.
        for (int i = 0; i < 20 && number(countQuery) == 0; i++) {
            try (Connection con = connection(); Statement st = con.createStatement()) {
                // Backdating SCHEDULE_TIME by one minute makes the task due for runDue at once.
                st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                        + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'MailFetchingSchedule')");
            }
            Scheduler.getInstance().runDue();
        }
        // The query text is the failure message when all 20 rounds found nothing.
        assertTrue(countQuery, number(countQuery) > 0);
    }

    private static Connection connection() throws Exception {
        return DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
    }

    private static long number(String sql) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Gives the first column of the first row as a long, or 0 when there is no row; COUNT
            // queries always return one row.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }
}
