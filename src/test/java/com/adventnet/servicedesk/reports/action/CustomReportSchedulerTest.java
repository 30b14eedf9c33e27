package com.adventnet.servicedesk.reports.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

public class CustomReportSchedulerTest {

    private static Object[] schedule(String name) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT rst.INSTANCE_ID, ti.EXECUTION_FINISH_TIME, rsd.DEPARTMENTID FROM ReportScheduleTask rst"
                        + " JOIN Task_Input ti ON ti.INSTANCE_ID = rst.INSTANCE_ID JOIN ReportSchedule_Department rsd ON rsd.TASKID = rst.TASKID"
                        + " WHERE rst.SCHEDULENAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Object[] {rs.getLong(1), rs.getTimestamp(2), rs.getLong(3)} : null;
            }
        }
    }

    @Test
    public void aSavedReportIsScheduledListedAndRun() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Report row " + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("INSERT INTO WorkOrder (TITLE, CREATEDTIME, DEPARTMENTID) VALUES (?, 1, ?)")) {
            for (long department : new long[] {2, 1}) {
                ps.setString(1, title + " in " + department);
                ps.setLong(2, department);
                ps.executeUpdate();
            }
        }
        browser.get("/CustomReportHandler.do?op=new_report&mid=1&displayColumnList=1&displayColumnList=2");
        String saved = browser.post("/CustomReportHandler.do?op=save_report_details", Map.of("reportName", "Open requests",
                "reportTitle", "Open requests", "desc", "d", "folderId", "1", "ispublic", "public")).body().trim();
        assertTrue(saved, saved.matches("success_\\d+"));
        String reportId = saved.substring("success_".length());

        String name = "Weekly " + System.nanoTime();
        browser.post("/CustomReportScheduler.do?mode=save_schedule", Map.of("report_id", reportId, "mail_id", "boss@example.com",
                "subject", "Requests", "schedule_name", name, "format", "html"));
        Object[] stored = schedule(name);
        assertNotNull(stored);
        assertEquals(2L, stored[2]);
        assertTrue(browser.get("/CustomReportScheduler.do?mode=all_schedule_reports").body().contains(name));

        String page = browser.get("/CustomReportScheduler.do?mode=run_schedule&instance_id=" + stored[0]).body();
        assertNotNull(schedule(name)[1]);
        Matcher file = Pattern.compile("id=\"report_file\">([^<]+)<").matcher(page);
        assertTrue(file.find());
        Path path = Path.of(file.group(1));
        String report = Files.readString(path);
        Files.delete(path);
        // the run shows the requests of the runner's department (2) alone
        assertTrue(report.contains("<th>Subject</th>") && report.contains(title + " in 2"));
        assertFalse(report.contains(title + " in 1"));
    }
}
