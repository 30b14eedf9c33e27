/*
 * Walks one job sheet through its life on JobSheet.do: add form, save, refused duplicate, edit,
 * enable and disable, default, list and delete. After each step the test reads the database with
 * the shared first helper. A second test checks the text that the restore-default action answers.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import support.WebAppHarness;

public class JobSheetActionTest {

    @Test
    public void jobSheetIsSavedEditedSwitchedMadeDefaultAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // The nanoTime suffix keeps the name unique across runs, so the duplicate check below
        // fires only on this test's own second save.
        String name = "Sheet" + System.nanoTime();
        assertTrue(browser.get("/JobSheet.do?action=addNewJobSheet").body().contains("jobSheetName"));
        String saved = browser.post("/JobSheet.do", Map.of("addButton", "Save", "jobSheetName", name, "desc", "Visit notes")).body();
        assertTrue(saved.contains(name));
        // The sheet is expected under department 2. Its id drives every later step.
        Object id = first("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEET_NAME = ? AND DEPARTMENTID = 2", name);
        // Saving the same name again must be refused with "already in use" and must leave a count
        // of one row.
        String dup = browser.post("/JobSheet.do", Map.of("addButton", "Save", "jobSheetName", name, "desc", "again")).body();
        assertTrue(dup.contains("already in use"));
        assertEquals(1L, first("SELECT COUNT(*) FROM JobSheet WHERE JOBSHEET_NAME = ?", name));

        assertTrue(browser.get("/JobSheet.do?action=editJobSheet&id=" + id).body().contains("Visit notes"));
        // Passing jobSheetId makes the save update that row, here renaming it and replacing its
        // description, rather than add a new sheet.
        browser.post("/JobSheet.do", Map.of("addButton", "Save", "jobSheetId", id.toString(), "jobSheetName", name + "b", "desc", "Site notes"));
        assertEquals("Site notes", first("SELECT CAST(JOBSHEETDESCRIPTION AS VARCHAR) FROM JobSheet WHERE JOBSHEETID = ?", id));

        browser.get("/JobSheet.do?action=enableJobSheet&id=" + id);
        assertEquals(true, first("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = ?", id));
        browser.get("/JobSheet.do?action=disableJobSheet&id=" + id);
        assertEquals(false, first("SELECT ISENABLED FROM JobSheet WHERE JOBSHEETID = ?", id));
        assertTrue(browser.get("/JobSheet.do?action=setDefaultJobSheet&id=" + id).body().contains(name + "b"));
        // After setDefaultJobSheet, the default row read for department 2 must be this sheet.
        assertEquals(id, first("SELECT JOBSHEETID FROM JobSheet WHERE ISDEFAULT = TRUE AND DEPARTMENTID = 2"));
        assertTrue(browser.get("/JobSheet.do?action=showJobSheetList").body().contains(name + "b"));

        browser.get("/JobSheet.do?action=deleteJobSheet&id=" + id);
        // After the delete, no row is expected for the id, so the lookup must give null.
        assertNull(first("SELECT JOBSHEETID FROM JobSheet WHERE JOBSHEETID = ?", id));
    }

    @Test
    public void restoreDefaultAnswersTheDefaultDescription() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        assertEquals("Work done:", browser.get("/JobSheet.do?action=restoreDefault").body());
    }
}
