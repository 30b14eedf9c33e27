/*
 * Sets up a scheduled CSV import of accounts from start to finish. The test finds the business
 * unit's ID on the Add page and writes a small CSV file into that unit's import folder. It then
 * maps the file's columns, saves the schedule, reads it back, edits it and deletes it. The file
 * and folder are deleted in finally whether or not the assertions pass.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.setup.action.HelpdeskListsActionTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.WebAppHarness;

public class CsvMapActionTest {

    @Test
    public void scheduledImportIsMappedShownEditedAndDeleted() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        // the import folder (which the start creates), beside the server's bin folder, of the business unit the administrator
        // works in (the one he chose last, which other tests may have changed)
        Matcher unit = Pattern.compile("<td id=\"depID\">(\\d+)<").matcher(browser.get("/CsvMap.do?action=Add").body());
        // Fails here if the Add page does not show the unit ID, before group(1) is read.
        assertTrue(unit.find());
        Long dep = Long.valueOf(unit.group(1));
        // The path is relative to the working directory of the test process.
        File folder = new File("../csv_files/" + dep);
        // mkdirs returns false when the folder already exists; the result is not checked because
        // an existing folder works as well.
        folder.mkdirs();
        File csv = new File(folder, "accounts.csv");
        // One header row and one data row, whose column names are the ones the form below maps.
        Files.writeString(csv.toPath(), "Account,Email,Login,Region\nAcme,a@acme.test,acme,North\n");
        try {
            assertTrue(browser.get("/CsvMap.do?action=Add").body().contains("accounts.csv"));
            // The step page offers each CSV header as a label and value pair, shown here through
            // the toString of LabelValueBean.
            assertTrue(browser.get("/CsvMap.do?action=step&fileEncoding=UTF-8&fileName=accounts.csv").body().contains("LabelValueBean[Email, Email]"));
            // Map.of takes at most ten pairs, so the remaining fields are added with putAll, and
            // the HashMap lets hours be changed for the second post.
            Map<String, String> form = new HashMap<>(Map.of("save", "Save", "schedulestatus", "true", "hours", "0", "hour", "2", "minute", "0",
                    "oncedate", "2030-01-01", "fileEncoding", "UTF-8", "custName", "Account", "emailId", "Email", "selectederror", ""));
            form.putAll(Map.of("accMgrUserName", "Login", "udf_char11", "Region"));
            // an import that never repeats is not scheduled
            browser.post("/CsvMap.do", form);
            // hours 0 is the import that never repeats, and no schedule named CsvSchedule followed
            // by the unit ID may exist for it.
            assertNull(first("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", "CsvSchedule" + dep));

            // With a 24-hour repeat the schedule is saved and shows its first run, 2030-01-01 at
            // hour 2 and minute 0, as 01, Jan 2030 - 02:00 AM.
            form.put("hours", "24");
            assertTrue(browser.post("/CsvMap.do", form).body().contains("01, Jan 2030 - 02:00 AM"));
            Object info = first("SELECT SCHEDULECSVINFOID FROM ScheduleCsvInfo WHERE DEPARTMENTID = ?", dep);
            // Exactly one mapping for the Account column belongs to this unit's import info.
            assertEquals(1L, first("SELECT COUNT(*) FROM CsvMap m JOIN CsvHeader h ON h.CSVHEADERID = m.CSVMAPID WHERE h.CSVCOLUMN = 'Account' AND h.SCHEDULECSVINFOID = ?", info));
            assertTrue(browser.get("/CsvMap.do?action=showCSV").body().contains("01, Jan 2030 - 02:00 AM"));
            String edit = browser.get("/CsvMap.do?action=edit").body();
            assertTrue(edit.contains("LabelValueBean[Account, Account]"));
            // the account manager's login name and an account's additional field keep their columns
            assertTrue(edit.contains("name=\"accMgrUserName\" value=\"Login\"") && edit.contains("name=\"udf_char11\" value=\"Region\""));

            browser.get("/CsvMap.do?action=delete");
            // The delete action takes no ID and removes the import info of the unit the
            // administrator works in.
            assertNull(first("SELECT SCHEDULECSVINFOID FROM ScheduleCsvInfo WHERE DEPARTMENTID = ?", dep));
        } finally {
            csv.delete();
            folder.delete();
        }
    }
}
