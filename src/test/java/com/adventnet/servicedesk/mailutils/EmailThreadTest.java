/*
 * Starts GreenMail with SMTP and IMAP on free ports, saves it as the incoming server through
 * EMailDef.do, writes the thread state RUNNING, and calls EmailThread.main. Mails are then sent to
 * desk@localhost over SMTP, and the database is polled until requests appear. fetchUntil marks the
 * state STOPPED when it is done, and stop removes the test server's rows and turns the storm guard
 * off. Each test therefore calls startThread before fetchUntil, and calls stop in finally. Every
 * wait is a bounded loop that sleeps, so a run that never produces a row fails instead of hanging.
 */
package com.adventnet.servicedesk.mailutils;

import static org.junit.Assert.assertEquals;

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

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import com.adventnet.servicedesk.server.utils.ScheduledTasksTest;

import support.WebAppHarness;

/**
 * The mail thread started by its main, while the stored thread state says running, reads the
 * mailbox over IMAP and turns each mail into a request, removing it from the server.
 */
public class EmailThreadTest {

    @Test
    public void runningThreadTurnsImapMailIntoRequest() throws Exception {
        // dynamicPort picks free ports so the test servers do not clash with a mail server already
        // running on the host.
        GreenMail mail = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});
        mail.start();
        try {
            GreenMailUser desk = startThread(mail, Map.of());
            send(mail, "sam@example.com", "Scanner zqximap offline");
            // One mail with this subject gives exactly one request.
            assertEquals(1, fetchUntil("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Scanner zqximap offline'"));
            MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(desk);
            // Waits up to five seconds (50 × 100 ms) for the thread to remove the mail it read,
            // since retainMailOnServer is false.
            for (int i = 0; i < 50 && inbox.getMessageCount() > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, inbox.getMessageCount());
        } finally {
            stop(mail);
        }
    }

    /**
     * With "3 mails in 10 minutes" set, the third request from one sender stops the fetching, logs why
     * and mails the warning to the administrator chosen for system errors; the fourth mail waits.
     */
    @Test
    public void mailStormFromOneSenderStopsTheThread() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});
        mail.start();
        WebAppHarness admin = new WebAppHarness().login();
        try {
            ScheduledTasksTest.pointOutgoingMailAt(mail);
            // outgoingPort points outgoing mail at GreenMail, so the warning mail can be caught
            // there.
            startThread(mail, Map.of("mailFetchingEnable", "true", "mailFetchingInterval", "10", "mailFetchingFrequency", "3",
                    "outgoingPort", String.valueOf(mail.getSmtp().getPort())));
            // toNotify on turns the system-error notice on; the finally block turns it off again.
            admin.get("/DefaultConfig.do?action=saveGeneralNotifRules&toNotify=on&selectedError=1&senderName=Desk&replyAddress=desk@localhost");
            for (int i = 0; i < 4; i++) {
                send(mail, "zqxstorm@example.com", "Storm zqxstorm " + i);
            }
            String logged = "SELECT COUNT(*) FROM ErrorLog WHERE PROBABLECAUSE LIKE '%zqxstorm@example.com, the mail fetching is stopped%'";
            assertEquals(1, fetchUntil(logged));
            // Only three of the four mails become requests, because the third one stops the
            // fetching.
            assertEquals(3, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE LIKE 'Storm zqxstorm %'"));
            long warned = 0;
            // Polls for up to about ten seconds (100 × 100 ms) for the warning, counting received
            // mails whose headers carry the subject text.
            for (int i = 0; i < 100 && warned == 0; i++, Thread.sleep(100)) {
                warned = java.util.Arrays.stream(mail.getReceivedMessagesForDomain("administrator@localhost"))
                        .filter(m -> GreenMailUtil.getHeaders(m).contains("WARNING : Mail fetching process stopped")).count();
            }
            assertEquals(1, warned);
        } finally {
            // These settings are undone before stop, so the notice and the outgoing mail setting
            // do not outlive the test.
            admin.get("/DefaultConfig.do?action=saveGeneralNotifRules&toNotify=off&senderName=Desk&replyAddress=desk@localhost");
            ScheduledTasksTest.forgetOutgoingMail(mail.getSmtp().getPort());
            stop(mail);
        }
    }

    /** Saves the IMAP server of the mail server (with the extra settings) on the screen, marks the thread running and starts it. */
    private static GreenMailUser startThread(GreenMail mail, Map<String, String> extra) throws Exception {
        GreenMailUser desk = mail.setUser("desk@localhost", "desk", "secret");
        // A HashMap is used because Map.of takes at most ten pairs and the form has more; the
        // extra settings are put in last so they override defaults such as outgoingPort.
        Map<String, String> server = new HashMap<>(Map.of("addEmailSetting", "Save", "mailConfig", "incoming", "incomingHost", "localhost",
                "userName", "desk", "userPwd", "secret", "fetchInterval", "1", "retainMailOnServer", "false", "incomingEmailType", "IMAP",
                "incomingPort", String.valueOf(mail.getImap().getPort()), "outgoingEmailType", "SMTP"));
        server.putAll(Map.of("outgoingPort", "25", "charSet", "UTF-8"));
        server.putAll(extra);
        new WebAppHarness().login().post("/EMailDef.do", server);
        try (Connection con = connection(); Statement st = con.createStatement()) {
            // no code of the program writes the thread's state row: EmailThread only reads and updates it
            st.executeUpdate("DELETE FROM SCPGlobalConfig WHERE CATEGORY = 'MailFetching' AND PARAMETER = 'THREAD_STATE'");
            st.executeUpdate("INSERT INTO SCPGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MailFetching', 'THREAD_STATE', 'RUNNING')");
        }
        return desk;
    }

    private static void send(GreenMail mail, String from, String subject) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from, "Sam Poe"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("desk@localhost"));
        message.setSubject(subject);
        message.setText("It does not answer.");
        Transport.send(message);
    }

    /** Runs the thread until the query counts a row, then marks it stopped; answers the count. */
    private static long fetchUntil(String countQuery) throws Exception {
        try {
            EmailThread.main(new String[0]);
            // Polls for up to twenty seconds (100 × 200 ms) until a matching row appears.
            for (int i = 0; i < 100 && count(countQuery) == 0; i++) {
                Thread.sleep(200);
            }
        } finally {
            // STOPPED is written even when main or the polling throws, so the stored state is
            // never left at RUNNING.
            try (Connection con = connection(); Statement st = con.createStatement()) {
                st.executeUpdate("UPDATE SCPGlobalConfig SET PARAMVALUE = 'STOPPED' WHERE CATEGORY = 'MailFetching' AND PARAMETER = 'THREAD_STATE'");
            }
        }
        // The count is read again after the state change, so it includes mails handled in the
        // meantime.
        return count(countQuery);
    }

    /** Forgets the test's mail server (the screen has no delete) and turns the mail-storm guard off again. */
    private static void stop(GreenMail mail) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement()) {
            // Incoming server rows are deleted through the port id of the test's IMAP port, and
            // that port row is set back to 143, the standard IMAP port.
            st.executeUpdate("DELETE FROM IncomingMailServer WHERE PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = " + mail.getImap().getPort() + ")");
            st.executeUpdate("UPDATE MailPortDetails SET PORT = 143 WHERE PORT = " + mail.getImap().getPort());
            // ENABLED false switches the mail-storm guard off.
            st.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'MailFetching' AND PARAMETER = 'ENABLED'");
        }
        mail.stop();
    }

    private static Connection connection() throws Exception {
        return DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
    }

    private static long count(String sql) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Answers 0 when the query yields no row.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }
}
