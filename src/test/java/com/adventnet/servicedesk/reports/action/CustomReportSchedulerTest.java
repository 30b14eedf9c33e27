/*
 * Checks scheduling of saved custom reports through CustomReportHandler.do and
 * CustomReportScheduler.do, then runs the workflow Scheduler directly with runDue instead of
 * waiting for real time. The first test saves a report and schedules it a minute in the past so
 * that it is due at once. It then checks that the run finishes, disables itself, records a
 * department and writes an HTML file to the reports folder, and finally deletes the schedule. The
 * second posts a malformed time and checks both the error text and that the Schedule count is
 * unchanged.
 */
package com.adventnet.servicedesk.reports.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import support.Requests;
import support.WebAppHarness;

public class CustomReportSchedulerTest {

    /**
     * Finds a schedule's workflow instance by its schedule name; after the schedule is deleted the
     * lookup answers null.
     */
    private static final String SCHEDULE = "SELECT INSTANCE_ID FROM ReportScheduleTask WHERE SCHEDULENAME = ?";

    /** A saved report's schedule is listed (one whose time is left blank is saved too), run once by the scheduler when due (the report written for its owner's department), and deleted. */
    @Test
    public void aSavedReportIsScheduledRunByTheSchedulerAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Report row " + System.nanoTime();
        Requests.create(browser, title);
        // Opens a new report on module 1 with two display columns; the save that follows works on
        // this session's report, so the two calls must run in this order.
        browser.get("/CustomReportHandler.do?op=new_report&mid=1&displayColumnList=1&displayColumnList=2");
        String saved = browser.post("/CustomReportHandler.do?op=save_report_details", Map.of("reportName", "Open requests",
                "reportTitle", "Open requests", "desc", "d", "folderId", "1", "ispublic", "public")).body().trim();
        // The save answers success_ followed by the report id, and that id is used both to
        // schedule and to recognise the report's file names.
        assertTrue(saved, saved.matches("success_\\d+"));
        String reportId = saved.substring("success_".length());

        String name = "Weekly " + System.nanoTime();
        browser.post("/CustomReportScheduler.do?mode=save_schedule", Map.of("report_id", reportId, "mail_id", "boss@example.com", "subject", "Requests",
                "schedule_name", name, "format", "html", "schedule_time", new Timestamp(System.currentTimeMillis() - 60000).toString().replaceAll("\\.\\d+$", "")));
        assertTrue(browser.get("/CustomReportScheduler.do?mode=all_schedule_reports").body().contains(name));
        Object instance = Requests.value(SCHEDULE, name);
        assertNotNull(instance);
        // a schedule saved with the time left blank is saved too, to run at once
        String now = "Now " + System.nanoTime();
        browser.post("/CustomReportScheduler.do?mode=save_schedule", Map.of("report_id", reportId, "mail_id", "boss@example.com", "subject", "Requests",
                "schedule_name", now, "format", "html", "schedule_time", ""));
        Object nowInstance = Requests.value(SCHEDULE, now);
        assertNotNull(nowInstance);
        // The blank-time schedule is removed before the run so that it cannot also write a file
        // named after this report and upset the single-file count below.
        browser.get("/CustomReportScheduler.do?mode=delete_schedule&instance_id=" + nowInstance);

        File reports = new File(System.getProperty("user.dir"), "../reports");
        // Remembers the files already present so the filter below picks only the one this run
        // writes; list() answers null when the folder does not exist, hence the empty default.
        List<String> before = List.of(Objects.requireNonNullElse(reports.list(), new String[0]));
        Scheduler.getInstance().runDue();
        assertNotNull(Requests.value("SELECT EXECUTION_FINISH_TIME FROM Task_Input WHERE INSTANCE_ID = ?", instance));
        // a schedule runs once
        assertEquals(WorkEngineConstants.DISABLE, ((Number) Requests.value("SELECT OPERATIONAL_STATUS FROM Task_Input WHERE INSTANCE_ID = ?", instance)).intValue());
        assertEquals(2L, Requests.value("SELECT rsd.DEPARTMENTID FROM ReportScheduleTask rst JOIN ReportSchedule_Department rsd ON rsd.TASKID = rst.TASKID WHERE rst.INSTANCE_ID = ?", instance));
        // Report files are named with the report id and an underscore, and exactly one new file is
        // expected from the single run.
        File[] files = reports.listFiles((dir, file) -> file.startsWith(reportId + "_") && !before.contains(file));
        assertEquals(1, files.length);
        String report = Files.readString(files[0].toPath());
        // The file is deleted before its content is asserted, so a failing check does not leave it
        // behind for later runs.
        files[0].delete();
        assertTrue(report.contains("<th>Subject</th>") && report.contains(title));

        browser.get("/CustomReportScheduler.do?mode=delete_schedule&instance_id=" + instance);
        assertNull(Requests.value(SCHEDULE, name));
        assertNull(Requests.value("SELECT INSTANCE_ID FROM Task_Input WHERE INSTANCE_ID = ?", instance));
    }

    /** A schedule time that is no time answers why, as the other report steps answer a failure, and leaves no schedule behind. */
    @Test
    public void aScheduleTimeThatIsNoTimeIsAnsweredAndLeavesNoSchedule() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String schedules = "SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME LIKE 'ReportSchedule_%'";
        Object before = Requests.value(schedules);
        HttpResponse<String> answer = browser.post("/CustomReportScheduler.do?mode=save_schedule", Map.of("report_id", "1", "mail_id", "boss@example.com",
                "schedule_name", "Tomorrow", "format", "html", "schedule_time", "tomorrow"));
        // A bad time comes back as HTTP 200 with the message in the body, not as an error status.
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body(), answer.body().startsWith("Timestamp format must be yyyy-mm-dd hh:mm:ss"));
        // Matching the count taken beforehand shows the post added no ReportSchedule_ row to
        // Schedule.
        assertEquals(before, Requests.value(schedules));
    }
}
