/*
 * Checks that task reminders handed to the scheduler end up as one mail to the administrator. Each
 * test starts a GreenMail SMTP server on a port picked at start, logs in, and points the program's
 * outgoing mail at that server. It then makes a reminder due and runs the scheduler. The first
 * test builds the task, its link to a request and a scheduled run by SQL, then runs that schedule
 * by name. The second adds a task through TaskDetails.do and moves its reminder's run one minute
 * into the past before running everything due. Each finally block undoes the mail setting with the
 * port that was actually bound, then stops the server.
 */
package com.adventnet.servicedesk.server.utils;

import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.connection;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.forgetOutgoingMail;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.insert;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.pointOutgoingMailAt;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.runScheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.adventnet.servicedesk.tasks.TaskDetailsActionTest;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import support.Requests;
import support.WebAppHarness;

/** The task reminders that the start-up hands to the scheduler (a task's, added through TaskDetails.do, among them) mail the task's owner once due. */
public class TaskRemindersTest {

    @Test
    public void requestTaskReminderIsMailedToItsOwner() throws Exception {
        // dynamicPort leaves the port open until start, so the finally block reads the bound port
        // back from mail.getSmtp() rather than assuming one.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            WebAppHarness browser = new WebAppHarness().login();
            pointOutgoingMailAt(mail);
            // The System.nanoTime() suffixes keep the request title and the schedule name unique
            // when tests run again against the same database.
            long woID = Requests.create(browser, "Task reminder zqx " + System.nanoTime());
            String schedule = "zqxTaskReminder" + System.nanoTime();
            // No code of the program writes the request reminders of TaskTable, so they are inserted here.
            try (Connection con = connection(); Statement st = con.createStatement()) {
                // The value insert answers is used as TASKID in the rows that follow. USERID 1 is
                // the task's owner, and the mail is expected at administrator@localhost.
                long task = insert(st, "INSERT INTO TaskTable (USERID, TASKSTATUS, TASKDATE, TASKTEXT, DEPARTMENTID) VALUES (1, 'Open', "
                        + System.currentTimeMillis() + ", 'Call zqxtasker back', 2)");
                // Ties the task to the request just created, so the reminder belongs to a request.
                st.executeUpdate("INSERT INTO WorkOrderToTaskTable (TASKID, WORKORDERID) VALUES (" + task + ", " + woID + ")");
                // The run is enabled but set ten minutes ahead, so it is not yet due; runScheduled
                // below runs it by its schedule name instead of waiting.
                long instance = laterRun(st, schedule, "TaskScheduleReminderTemplate");
                // Links the run's INSTANCE_ID to the task, which lets the reminder template find
                // the task text it mails.
                st.executeUpdate("INSERT INTO TaskScheduleReminder (INSTANCE_ID, TASKID) VALUES (" + instance + ", " + task + ")");
            }

            runScheduled(schedule);

            // The subject is "Reminder: " followed by the task text, here "Call zqxtasker back".
            assertEquals("Reminder: Call zqxtasker back", onlyMailToTheAdministrator(mail).getSubject());
        } finally {
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }

    @Test
    public void taskDetailsReminderIsMailedToItsOwner() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            WebAppHarness browser = new WebAppHarness().login();
            pointOutgoingMailAt(mail);
            // 3600000L is one hour in milliseconds, so the reminder that add creates is not yet
            // due; the UPDATE below pulls it forward.
            long task = TaskDetailsActionTest.add(browser, "Order zqxtoner " + System.nanoTime(), 3600000L);
            try (Connection con = connection(); Statement st = con.createStatement()) {
                // Expecting exactly one updated row checks that add left one TaskDetailsReminder
                // run for the task. Setting its time one minute before now makes runDue pick it
                // up.
                assertEquals(1, st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE INSTANCE_ID = "
                        + "(SELECT INSTANCE_ID FROM TaskDetailsReminder WHERE TASKID = " + task + ")"));
            }

            Scheduler.getInstance().runDue();

            String body = GreenMailUtil.getBody(onlyMailToTheAdministrator(mail));
            // The body must carry the task's edit link, for example TASKID=42&MODE=Edit for task
            // 42; the body is the assertion message so a failure shows it.
            assertTrue(body, body.contains("TASKID=" + task + "&MODE=Edit"));
            // Deletes the added task through the same page once the mail is checked.
            browser.get("/TaskDetails.do?action=delete&checkbox=" + task);
        } finally {
            forgetOutgoingMail(mail.getSmtp().getPort());
            mail.stop();
        }
    }

    /** The one mail that the mail server received, checked to be addressed to the administrator. */
    private static MimeMessage onlyMailToTheAdministrator(GreenMail mail) throws Exception {
        // Demands exactly one received message, so a second mail from any other due run fails the
        // test as well.
        MimeMessage[] sent = mail.getReceivedMessages();
        assertEquals(1, sent.length);
        // Only the first recipient is compared.
        assertEquals("administrator@localhost", sent[0].getAllRecipients()[0].toString());
        return sent[0];
    }

    /** A one-off schedule with an enabled run of the template ten minutes ahead; answers the run's INSTANCE_ID. */
    private static long laterRun(Statement st, String scheduleName, String templateName) throws Exception {
        // Resolves the template's id by name; it fills WORKFLOW_TEMPLATE_ID in the run inserted
        // below.
        long template = Scheduler.getInstance().templateId(templateName);
        long schedule = insert(st, "INSERT INTO Schedule (SCHEDULE_NAME, ADMIN_STATUS) VALUES ('" + scheduleName + "', 'Enabled')");
        // The database evaluates DATEADD, so "ten minutes ahead" is measured by the database
        // clock. The id insert answers for this Task_Input row is returned as the run's
        // INSTANCE_ID.
        return insert(st, "INSERT INTO Task_Input (WORKFLOW_TEMPLATE_ID, SCHEDULE_ID, OPERATIONAL_STATUS, SCHEDULE_TIME) VALUES ("
                + template + ", " + schedule + ", " + WorkEngineConstants.ENABLE + ", DATEADD('MINUTE', 10, CURRENT_TIMESTAMP))");
    }
}
