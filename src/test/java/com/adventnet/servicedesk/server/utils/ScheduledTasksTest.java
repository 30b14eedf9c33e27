/*
 * Each test sets up data through WebAppHarness, makes the relevant schedule due by editing
 * Task_Input over JDBC, calls Scheduler.runDue, and then checks database rows, files or a
 * GreenMail inbox. The static helpers pointOutgoingMailAt, forgetOutgoingMail and runScheduled are
 * imported by other test classes. Mail tests call pointOutgoingMailAt after starting GreenMail,
 * and call forgetOutgoingMail before stopping it in finally. connection opens a fresh JDBC
 * connection to the URL in the sd.db.url system property, and every caller closes it with
 * try-with-resources.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

/**
 * The periodic tasks that the start-up hands to the scheduler do their work once due: expired
 * solutions are marked and their escalation list mailed, viewed records reach the recent items,
 * attachments move to the configured folder.
 */
public class ScheduledTasksTest {

    @Test
    public void expiredSolutionIsMarkedAndTheEscalationListMailed() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            WebAppHarness browser = new WebAppHarness().login();
            pointOutgoingMailAt(mail);
            String topic = browser.post("/AddTopic.do", Map.of("action", "addTopic", "items", "{\"topicName\":\"Expiry\",\"parentTopicID\":\"-1\"}")).body();
            // Takes the topic id as the first run of digits after "topicID" in the answer,
            // whatever characters separate them.
            java.util.regex.Matcher topicID = java.util.regex.Pattern.compile("topicID\\D*(\\d+)").matcher(topic);
            assertTrue(topic, topicID.find());
            // Today in the form's dd MMM yyyy pattern, with month names from the default locale.
            String today = new java.text.SimpleDateFormat("dd MMM yyyy").format(new java.util.Date());
            // The trimmed body of the answer is used as the new solution's id in the SQL below.
            String solution = browser.post("/Solution.do", Map.of("action", "addSolution", "items", "{\"TITLE\":\"Reset the zqxexpiry printer\","
                    + "\"DESCRIPTION\":\"Power it off\",\"TOPICID\":\"" + topicID.group(1) + "\",\"EXPIRE\":\"ondate\",\"EXPIREDATE\":\"" + today
                    + "\",\"NOTIFYBEFORE\":\"1\",\"NOTIFYUSERS\":\"1\"}")).body().trim();
            // the form takes a day and expires a past one at once: the expiry passes here as a due run's time does
            try (Connection con = connection(); Statement st = con.createStatement()) {
                // Exactly one row must change; EXPIREDATE holds epoch milliseconds, here set one
                // minute in the past.
                assertEquals(1, st.executeUpdate("UPDATE SolExpireInfo SET EXPIREDATE = " + (System.currentTimeMillis() - 60000) + " WHERE SOLUTIONID = " + solution));
            }

            runScheduled("SolutionExpireNotifSchedule");

            // One run must set both flags: ISEXPIRED on the solution and ISESCALATED on its expiry
            // record.
            assertTrue(flag("SELECT ISEXPIRED FROM Solution WHERE SOLUTIONID = " + solution));
            assertTrue(flag("SELECT ISESCALATED FROM SolExpireInfo WHERE SOLUTIONID = " + solution));
            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(1, sent.length);
            assertEquals("administrator@localhost", sent[0].getAllRecipients()[0].toString());
        } finally {
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }

    @Test
    public void eventReminderIsMailedToItsOwnerWhenDue() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            WebAppHarness browser = new WebAppHarness().login();
            pointOutgoingMailAt(mail);
            // The event starts a day ahead and ends an hour later, and the reminder time passed
            // below is one hour before the start.
            long start = System.currentTimeMillis() + 86400000L;
            String json = browser.post("/api/v2/events", Map.of("input_data", "{\"event\":{\"title\":\"Zqxreminded review\",\"description\":\"d\","
                    + "\"start_time\":{\"value\":" + start + "},\"end_time\":{\"value\":" + (start + 3600000L) + "},\"is_private\":false}}")).body();
            java.util.regex.Matcher id = java.util.regex.Pattern.compile("\"id\":\"(\\d+)\"").matcher(json);
            assertTrue(json, id.find());
            // changeReminder creates the reminder task that the next statement finds through
            // ActivityReminderTask.
            browser.get("/EventDef.do?action=changeReminder&actId=" + id.group(1) + "&val=1-0-" + (start - 3600000L) + "&off_set=0");
            try (Connection con = connection(); Statement st = con.createStatement()) {
                // This reminder's task is made due by its instance rather than by schedule name,
                // so runDue is called directly instead of runScheduled.
                assertEquals(1, st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE INSTANCE_ID = "
                        + "(SELECT INSTANCE_ID FROM ActivityReminderTask WHERE ACTIVITYID = " + id.group(1) + ")"));
            }

            Scheduler.getInstance().runDue();

            MimeMessage[] sent = mail.getReceivedMessages();
            assertEquals(1, sent.length);
            assertEquals("administrator@localhost", sent[0].getAllRecipients()[0].toString());
        } finally {
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }

    @Test
    public void viewedRequestReachesTheRecentItems() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Recent zqx " + System.nanoTime();
        Map<String, String> fields = new HashMap<>();
        fields.put("addWO", "Save");
        fields.put("title", title);
        fields.put("description", "Seen once");
        fields.put("reqName", "administrator");
        fields.put("reqID", "1");
        fields.put("status", "1");
        fields.put("reqTemplate", "1");
        browser.post("/WorkOrder.do", fields);
        // The id is read back by the unique title, since the post's answer is not used.
        long woID = number("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = '" + title + "'");
        browser.get("/WorkOrder.do?woMode=viewWO&woID=" + woID);
        // Viewing the request alone does not write to RecentItems; the row appears only after the
        // flush schedule runs.
        assertEquals(0, number("SELECT COUNT(*) FROM RecentItems WHERE MODULE = 'Request' AND ITEMID = " + woID));

        runScheduled("FlushRecentItemsSchedule");

        assertEquals(1, number("SELECT COUNT(*) FROM RecentItems WHERE USERID = 1 AND MODULE = 'Request' AND ITEMID = " + woID));
    }

    @Test
    public void attachmentsMoveToTheConfiguredFolderAndVanishedOnesAreDropped() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woID = Requests.create(browser, "Attached zqx " + System.nanoTime());
        // note.txt stays on disk and is expected to move, while lost.txt is deleted from disk
        // below so that the task drops its record.
        String kept = attach(browser, woID, "note.txt", "moved");
        String gone = attach(browser, woID, "lost.txt", "lost");
        // The '..' in the stored path is replaced by the server.dir system property to get the
        // folder on disk.
        String folder = ((String) Requests.value("SELECT CAST(ATTACHMENTPATH AS VARCHAR) FROM SDeskAttachment WHERE ATTACHMENTID = ?", Long.valueOf(kept))).replace("..", System.getProperty("server.dir"));
        File old = new File(folder, "note.txt");
        assertTrue(new File(folder, "lost.txt").delete());
        // A fresh temporary folder serves as the new attachment root.
        File target = Files.createTempDirectory("sd-attachments").toFile();
        // Settings.do saves this folder, but copies the whole attachment folder there first, so the task finds
        // every file in place and moves none (the old file stays): the folder is set here directly.
        try (Connection con = connection(); Statement st = con.createStatement()) {
            st.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE = '" + target.getPath()
                    + "' WHERE CATEGORY = 'FileAttachment' AND PARAMETER = 'Attachment_Path'");
        }
        try {
            runScheduled("MoveAttachmentSchedule");
        } finally {
            // Resetting the path to NULL in finally puts the default attachment folder back even
            // when the run throws.
            try (Connection con = connection(); Statement st = con.createStatement()) {
                st.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE = NULL WHERE CATEGORY = 'FileAttachment' AND PARAMETER = 'Attachment_Path'");
            }
        }

        assertFalse(old.exists());
        // The moved file keeps its relative path under the new root: the server.dir prefix of the
        // old folder is swapped for the target path.
        assertEquals("moved", new String(Files.readAllBytes(new File(folder.replace(System.getProperty("server.dir"), target.getPath()), "note.txt").toPath())));
        assertEquals(1, number("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID = " + kept));
        // The record whose file vanished from disk is removed, while the moved one keeps its row.
        assertEquals(0, number("SELECT COUNT(*) FROM SDeskAttachment WHERE ATTACHMENTID = " + gone));
    }

    @Test
    public void backupScheduledFromTheAdminScreenWritesTheDatabaseToTheBackupFolder() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // A temporary backup folder, so that the one written file can be counted on its own.
        File folder = Files.createTempDirectory("sd-backup").toFile();
        Map<String, String> fields = new HashMap<>();
        fields.put("module", "save_schedule");
        fields.put("backupLocation", folder.getPath());
        fields.put("backupstatus", "enabled");
        fields.put("days", "1");
        fields.put("hours", "0");
        fields.put("minutes", "0");
        fields.put("backupStartDate", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        assertTrue(browser.post("/BackupSchedule.do", fields).body().startsWith("success#"));
        // saved again, the schedule replaces the old one with its runs
        assertTrue(browser.post("/BackupSchedule.do", fields).body().startsWith("success#"));
        // Counts tasks of the backup workflow template, and one task after two saves shows the
        // second save replaced the first.
        assertEquals(1, number("SELECT COUNT(*) FROM Task_Input WHERE WORKFLOW_TEMPLATE_ID = " + Scheduler.getInstance().templateId("ScheduleBackupTemplate")));

        runScheduled("BackupSchedule");

        String[] written = folder.list();
        // The single run writes exactly one .zip file into the folder.
        assertEquals(1, written.length);
        assertTrue(written[0].endsWith(".zip"));
        // The LIKE pattern is the folder path followed by %, so it matches any backup file written
        // under that folder.
        assertEquals(1, number("SELECT COUNT(*) FROM BackupSchedule WHERE STATUS = 'OK' AND BACKUPFILEPATH LIKE '" + folder.getPath() + "%'"));
    }

    @Test
    public void customScheduleRunsItsScriptAndKeepsTheOutput() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // For a script schedule, EXECUTOR_CLASS carries the command line; here echo prints a
        // marker word.
        browser.post("/CustomSchedule.do", Map.of("action", "saveCustomSchedule", "items", "{\"details\":[{\"SCHEDULE_NAME\":\"zqxscript\","
                + "\"TIME_PERIOD\":\"1\",\"UNIT_OF_TIME\":\"days\",\"SCHEDULE_DATE\":\"" + today + "\",\"EXECUTION_TYPE\":\"script\","
                + "\"EXECUTOR_CLASS\":\"echo zqxran\"}]}"));
        // the scripts run in home/custom_scripts, which the start creates
        runScheduled("zqxscript");

        String description;
        try (Connection con = connection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT DESCRIPTION FROM Custom_Schedule WHERE SCHEDULE_ID = "
                     + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'zqxscript')")) {
            assertTrue(rs.next());
            // The script's output is kept in Custom_Schedule.DESCRIPTION, and trim drops the
            // trailing newline before the comparison.
            description = rs.getString(1);
        }
        assertEquals("zqxran", description.trim());
    }

    @Test(timeout = 60000)
    public void customScriptWritingMuchToItsErrorStreamEndsAndKeepsItsOutput() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // 200 KB of errors fill the error pipe before the script writes its output
        Files.writeString(new File(SDDataManager.getInstance().getRootDir(), "custom_scripts/zqxnoisy.sh").toPath(), "yes zqxerror | head -c 200000 >&2\necho zqxdone\n");
        browser.post("/CustomSchedule.do", Map.of("action", "saveCustomSchedule", "items", "{\"details\":[{\"SCHEDULE_NAME\":\"zqxnoisy\",\"TIME_PERIOD\":\"1\","
                + "\"UNIT_OF_TIME\":\"days\",\"SCHEDULE_DATE\":\"" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())
                + "\",\"EXECUTION_TYPE\":\"script\",\"EXECUTOR_CLASS\":\"sh zqxnoisy.sh\"}]}"));
        runScheduled("zqxnoisy");

        // The newline is kept in this comparison: the stored output must be exactly zqxdone, with
        // none of the error text, and the 60000 ms timeout fails the test if the run hangs.
        assertEquals("zqxdone\n", Requests.value("SELECT CAST(DESCRIPTION AS VARCHAR) FROM Custom_Schedule WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?)", "zqxnoisy"));
    }

    /** The outgoing mail settings, saved on the mail server screen, name the test's mail server; the system's mails come from desk@localhost. */
    public static void pointOutgoingMailAt(GreenMail mail) throws Exception {
        WebAppHarness admin = new WebAppHarness().login();
        // Saves outgoing settings for host localhost on the GreenMail port; the incoming type and
        // port are sent with fixed values in the same post.
        admin.post("/EMailDef.do", Map.of("addEmailSetting", "Save", "mailConfig", "outgoing", "outgoingHost", "localhost",
                "outgoingEmailType", "SMTP", "outgoingPort", String.valueOf(mail.getSmtp().getPort()), "incomingEmailType", "POP3", "incomingPort", "110", "charSet", "UTF-8"));
        admin.get("/DefaultConfig.do?action=saveGeneralNotifRules&toNotify=off&senderName=Help%20desk&replyAddress=desk@localhost");
    }

    /** Drops the outgoing mail server that names the test's port, with its reply address (the screens have no delete), and gives SMTP the seed's port back. */
    public static void forgetOutgoingMail(int port) throws Exception {
        // A subquery that finds the servers by port; the aliases are deleted first, while the
        // server rows still exist for the subquery to match.
        String server = "SELECT SERVERID FROM OutgoingMailServer WHERE PORTID IN (SELECT PORTID FROM MailPortDetails WHERE PORT = " + port + ")";
        try (Connection con = connection(); Statement st = con.createStatement()) {
            st.executeUpdate("DELETE FROM OutgoingMailAliases WHERE SERVERID IN (" + server + ")");
            st.executeUpdate("DELETE FROM OutgoingMailServer WHERE SERVERID IN (" + server + ")");
            // The port row is reset last, once the subquery no longer needs to find it.
            st.executeUpdate("UPDATE MailPortDetails SET PORT = 25 WHERE PORT = " + port);
        }
    }

    /** Makes the named schedule's run due and lets the scheduler run what is due. */
    static void runScheduled(String scheduleName) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement()) {
            // Moves every Task_Input row of the named schedule a minute back on the database
            // clock. When no schedule has that name nothing is updated, and runDue runs only what
            // was already due.
            st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = '" + scheduleName + "')");
        }
        Scheduler.getInstance().runDue();
    }

    static Connection connection() throws Exception {
        // Opens a new connection on every call, with the fixed user sa; closing it is left to the
        // caller.
        return DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
    }

    /**
     * Runs an insert that asks for generated keys and answers the first key of the first row; the
     * caller owns the statement.
     */
    static long insert(Statement st, String sql) throws Exception {
        st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
        try (ResultSet rs = st.getGeneratedKeys()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Uploads a text file to the request through the attachments API and answers the attachment's id. */
    private static String attach(WebAppHarness browser, long woID, String name, String text) throws Exception {
        String boundary = "zqxboundary";
        // A hand-built multipart body: an input_data part naming the request, then the file part,
        // with CRLF line ends and a closing --boundary-- line as the multipart format demands.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"input_data\"\r\n\r\n"
                + "{\"attachment\":{\"entity_name\":\"request\",\"entity_id\":\"" + woID + "\"}}\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--" + boundary + "--\r\n";
        String json = browser.send("POST", "/api/v2/attachments", "multipart/form-data; boundary=" + boundary, body).body();
        // the answer lists every attachment of the request
        JSONArray all = new JSONObject(json).getJSONArray("attachment");
        // The last entry in the list is taken as the file just uploaded.
        return all.getJSONObject(all.length() - 1).getString("id");
    }

    private static long number(String sql) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // An empty result gives 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    private static boolean flag(String sql) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Answers false both when there is no row and when the value is false.
            return rs.next() && rs.getBoolean(1);
        }
    }
}
