/*
 * Covers two scheduled jobs run on demand through runScheduled, which makes a named schedule due
 * and calls the Scheduler. The CSV test writes a contacts file into the folder of the unit id read
 * from the mapping page, saves a scheduled mapping, and checks that the contact is created and the
 * file moved to ProcessedDir. Its finally block removes the mapping and the files. The recurrence
 * test creates a daily task with three occurrences through the v2 API and checks that running it
 * creates the next activity with its own schedule.
 */
package com.adventnet.servicedesk.server.utils;

import static com.adventnet.servicedesk.customer.action.ContactsTest.account;
import static com.adventnet.servicedesk.customer.action.ContactsTest.scalar;
import static com.adventnet.servicedesk.server.utils.ScheduledTasksTest.runScheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import support.WebAppHarness;

/** The scheduled CSV import and the recurring activities do their work when the scheduler runs them. */
public class ScheduledImportAndRecurrenceTest {

    @Test
    public void scheduledCsvImportAddsItsContactsAndMovesTheFile() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String accountName = (String) scalar("SELECT NAME FROM AaaOrganization WHERE ORG_ID = ?", account(browser));
        String contact = "Zqxcsv" + System.nanoTime();
        // The Add page shows the unit's id in its depID cell, and that id names both the csv
        // folder and the CsvSchedule schedule.
        Matcher unit = Pattern.compile("<td id=\"depID\">(\\d+)<").matcher(browser.get("/CsvMap.do?action=Add").body());
        assertTrue(unit.find());
        File folder = new File("../csv_files/" + unit.group(1));
        folder.mkdirs();
        File csv = new File(folder, "contacts.csv");
        // The header names match the custName, firstName and cemailId mappings in the form below,
        // and the account is an existing one so the contact can be linked to it.
        Files.writeString(csv.toPath(), "Account,Contact,Mail\n" + accountName + "," + contact + "," + contact + "@csv.test\n");
        File processed = new File(folder, "ProcessedDir/contacts.csv");
        try {
            // Selects contacts.csv and its encoding for the mapping before the save is posted.
            browser.get("/CsvMap.do?action=step&fileEncoding=UTF-8&fileName=contacts.csv");
            Map<String, String> form = new HashMap<>(Map.of("save", "Save", "schedulestatus", "true", "hours", "24", "hour", "2", "minute", "0",
                    "oncedate", "2030-01-01", "fileEncoding", "UTF-8", "custName", "Account", "firstName", "Contact", "cemailId", "Mail"));
            // Map.of takes at most ten pairs, so this eleventh field is added to the mutable
            // HashMap copy.
            form.put("selectederror", "");
            browser.post("/CsvMap.do", form);

            runScheduled("CsvSchedule" + unit.group(1));

            assertEquals(1L, ((Number) scalar("SELECT COUNT(*) FROM AaaUser WHERE FIRST_NAME = ?", contact)).longValue());
            assertTrue(processed.exists());
        } finally {
            browser.get("/CsvMap.do?action=delete");
            csv.delete();
            processed.delete();
            // Deletes the file, then ProcessedDir, then the unit folder, because File.delete
            // removes a directory only once it is empty.
            processed.getParentFile().delete();
            folder.delete();
        }
    }

    @Test
    public void recurringTaskGetsItsNextOccurrenceWhenDue() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Zqxrecurring " + System.nanoTime();
        // The first occurrence starts a day ahead, so it is not due by itself; runScheduled forces
        // the run.
        long start = System.currentTimeMillis() + 86400000L;
        browser.post("/api/v2/tasks", Map.of("input_data", "{\"task\":{\"title\":\"" + title + "\",\"description\":\"d\","
                + "\"start_time\":{\"value\":" + start + "},\"recurrence\":{\"pattern\":{\"type\":\"daily\",\"every_week_day\":false,\"interval\":1},"
                + "\"range\":{\"type\":\"occurence\",\"occurence\":3}}}}"));
        long first = ((Number) scalar("SELECT ACTIVITYID FROM ActivityDefinition WHERE TITLE = ?", title)).longValue();
        // Three occurrences leave 2 remaining on the first activity, and the next activity is
        // expected to carry 1.
        assertEquals(2, ((Number) scalar("SELECT REMAINING_ACTIVITIES FROM Rec_Info WHERE ACTIVITYID = ?", first)).intValue());

        runScheduled("Act_" + first);

        Object next = scalar("SELECT MAX(ACTIVITYID) FROM ActivityDefinition WHERE TITLE = ?", title);
        assertTrue(((Number) next).longValue() > first);
        assertEquals(1, ((Number) scalar("SELECT REMAINING_ACTIVITIES FROM Rec_Info WHERE ACTIVITYID = ?", next)).intValue());
        assertEquals(1L, ((Number) scalar("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = ?", "Act_" + next)).longValue());
        // The first activity's Act_ schedule is gone and only the new one's remains.
        assertEquals(0L, ((Number) scalar("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME = ?", "Act_" + first)).longValue());
    }
}
