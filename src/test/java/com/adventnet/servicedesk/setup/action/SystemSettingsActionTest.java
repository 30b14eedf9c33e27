/*
 * Drives four admin settings screens through a logged-in WebAppHarness and checks what each save
 * writes to the database. Archiving is enabled with a 90-day period and then disabled. Backup is
 * scheduled into a fresh temp folder, and a zero-day interval is refused without touching the
 * stored period. The close-request rules are saved, then reset so the mode field is not mandatory
 * for other tests. A last test hides the login hint. Every schedule check reads the task status or
 * period through the schedule's name.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import support.WebAppHarness;

/** The archiving, backup, request closing and login-screen settings of the admin. */
public class SystemSettingsActionTest {

    /**
     * TASK joins each task input to its schedule by SCHEDULE_ID, so a schedule name such as
     * DataArchivingSchedule yields that task's operational status.
     */
    private static final String TASK = "SELECT t.OPERATIONAL_STATUS FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?";

    @Test
    public void archivingIsScheduledShownAndStopped() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The checked box is sent as "on". The period lands in GlobalConfig as text, hence the
        // CAST below so `first` returns a String.
        browser.post("/ArchiveForm.do", Map.of("addArchiveSetting", "Save", "enableArchiveSchedule", "on", "criteriaPeriod", "90"));
        assertEquals("90", first("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'DataArchiving' AND PARAMETER = 'Period'"));
        assertEquals(WorkEngineConstants.ENABLE, first(TASK, "DataArchivingSchedule"));
        assertTrue(browser.get("/ArchiveForm.do").body().contains("name=\"criteriaPeriod\" value=\"90\""));

        // Leaving enableArchiveSchedule out, as an unchecked box would, switches the archiving
        // task to DISABLE.
        browser.post("/ArchiveForm.do", Map.of("addArchiveSetting", "Save"));
        assertEquals(WorkEngineConstants.DISABLE, first(TASK, "DataArchivingSchedule"));
    }

    @Test
    public void backupIsScheduledAndAZeroIntervalRefused() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // A nanoTime-named folder under the temp dir does not exist yet, so the isDirectory check
        // proves the save created it.
        String location = new File(System.getProperty("java.io.tmpdir"), "sd-backup-" + System.nanoTime()).getPath();
        // The start date lies in the future, and the hours field sets its time: the answer shows
        // it as 02:00:00.
        Map<String, String> form = Map.of("backupLocation", location, "backupstatus", "enabled", "days", "7", "hours", "2",
                "minutes", "0", "backupStartDate", "2030-01-01", "backupType", "full", "mailto", "");
        // The screen answers plain text: a status word, "#", then the formatted first run.
        assertEquals("success#01 Jan 2030, 02:00:00", browser.post("/BackupSchedule.do?module=save_schedule", form).body());
        assertTrue(new File(location).isDirectory());
        // A 7-day interval is stored as 7 × 24 = 168 in TIME_PERIOD. The hours field goes into the
        // start time, not the period.
        assertEquals(168L, first("SELECT p.TIME_PERIOD FROM Periodic p JOIN Schedule s ON s.SCHEDULE_ID = p.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'BackupSchedule'"));
        assertTrue(browser.get("/BackupSchedule.do?action=showBackup").body().contains(location));

        // form is immutable from Map.of, so a mutable copy is made to change only days.
        Map<String, String> never = new java.util.HashMap<>(form);
        never.put("days", "0");
        // Zero days is answered with "error#" and a fixed message instead of a saved schedule.
        assertEquals("error#Unable to save the schedule settings...", browser.post("/BackupSchedule.do?module=save_schedule", never).body());
        // the refused save leaves the stored schedule in place
        assertEquals(168L, first("SELECT p.TIME_PERIOD FROM Periodic p JOIN Schedule s ON s.SCHEDULE_ID = p.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'BackupSchedule'"));
    }

    @Test
    public void closingRulesAreSavedAndShown() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The first save makes the mode filter mandatory and sets a 5-day closing age with both
        // close options on.
        browser.post("/CloseRequestFilter.do", Map.of("saveButton", "Save", "closeFilter.filters[0].mandatory", "true",
                "requestAge", "5", "autoClose", "true", "contactClose", "true"));
        assertEquals(true, first("SELECT MANDATORY FROM Form_Customizer WHERE FORM_NAME = 'CloseRequest' AND FIELD_NAME = 'mode' AND DEPARTMENTID = 2"));
        // requestAge 5 is stored as REQUESTCLOSINGDAYS 5 for department 2.
        assertEquals(5L, first("SELECT REQUESTCLOSINGDAYS FROM RequestAging WHERE DEPARTMENTID = 2"));
        // The rule page reads the age back into its requestAge field.
        assertTrue(browser.get("/CloseRequestFilter.do?action=showReqClosingRule").body().contains("name=\"requestAge\" value=\"5\""));
        // other tests close requests without a mode
        browser.post("/CloseRequestFilter.do", Map.of("saveButton", "Save", "closeFilter.filters[0].mandatory", "false", "requestAge", "5"));
        assertEquals(false, first("SELECT MANDATORY FROM Form_Customizer WHERE FORM_NAME = 'CloseRequest' AND FIELD_NAME = 'mode' AND DEPARTMENTID = 2"));
        // a mode mandatory on closing would keep the later tests' closed requests open
        browser.post("/CloseRequestFilter.do", Map.of("saveButton", "Save", "requestAge", "5"));
        // The third post leaves the mandatory field out altogether, and the flag stays false, so
        // omitting it does not turn it back on.
        assertEquals(false, first("SELECT MANDATORY FROM Form_Customizer WHERE FORM_NAME = 'CloseRequest' AND FIELD_NAME = 'mode' AND DEPARTMENTID = 2"));
    }

    @Test
    public void loginHintIsHidden() throws Exception {
        // A plain GET of HideLogin stores the string "false" for Show_LoginInfo_In_LoginScreen,
        // cast to VARCHAR so it compares as a String.
        new WebAppHarness().login().get("/HideLogin.do");
        assertEquals("false", first("SELECT CAST(PARAMVALUE AS VARCHAR) FROM GlobalConfig WHERE CATEGORY = 'LoginInfo' AND PARAMETER = 'Show_LoginInfo_In_LoginScreen'"));
    }
}
