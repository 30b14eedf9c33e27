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
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.WebAppHarness;

/**
 * The mail thread started by its main, while the stored thread state says running, reads the
 * mailbox over IMAP and turns each mail into a request, removing it from the server.
 */
public class EmailThreadTest {

    @Test
    public void runningThreadTurnsImapMailIntoRequest() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort()});
        mail.start();
        try {
            GreenMailUser desk = mail.setUser("desk@localhost", "desk", "secret");
            Map<String, String> server = new HashMap<>(Map.of("addEmailSetting", "Save", "mailConfig", "incoming", "incomingHost", "localhost",
                    "userName", "desk", "userPwd", "secret", "fetchInterval", "1", "retainMailOnServer", "false", "incomingEmailType", "IMAP",
                    "incomingPort", String.valueOf(mail.getImap().getPort()), "outgoingEmailType", "SMTP"));
            server.putAll(Map.of("outgoingPort", "25", "charSet", "UTF-8"));
            new WebAppHarness().login().post("/EMailDef.do", server);
            try (Connection con = connection(); Statement st = con.createStatement()) {
                // no code of the program writes the thread's state row: EmailThread only reads and updates it
                st.executeUpdate("INSERT INTO SCPGlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('MailFetching', 'THREAD_STATE', 'RUNNING')");
            }
            Properties props = new Properties();
            props.put("mail.smtp.host", "localhost");
            props.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress("sam@example.com", "Sam Poe"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress("desk@localhost"));
            message.setSubject("Scanner zqximap offline");
            message.setText("It does not answer.");
            Transport.send(message);

            try {
                EmailThread.main(new String[0]);
                for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Scanner zqximap offline'") == 0; i++) {
                    Thread.sleep(200);
                }
            } finally {
                try (Connection con = connection(); Statement st = con.createStatement()) {
                    st.executeUpdate("UPDATE SCPGlobalConfig SET PARAMVALUE = 'STOPPED' WHERE CATEGORY = 'MailFetching' AND PARAMETER = 'THREAD_STATE'");
                }
            }
            assertEquals(1, count("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Scanner zqximap offline'"));
            MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(desk);
            for (int i = 0; i < 50 && inbox.getMessageCount() > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, inbox.getMessageCount());
        } finally {
            try (Connection con = connection(); Statement st = con.createStatement()) {
                st.executeUpdate("DELETE FROM IncomingMailServer WHERE PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = " + mail.getImap().getPort() + ")");
                st.executeUpdate("UPDATE MailPortDetails SET PORT = 143 WHERE PORT = " + mail.getImap().getPort());
            }
            mail.stop();
        }
    }

    private static Connection connection() throws Exception {
        return DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
    }

    private static long count(String sql) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }
}
