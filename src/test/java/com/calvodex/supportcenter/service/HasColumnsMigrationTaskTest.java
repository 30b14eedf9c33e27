/*
 * Checks the has-columns migration end to end. Rows are written directly over JDBC, the schedule's
 * Task_Input row is made due, the scheduler runs due tasks, and the results are read back over a
 * fresh connection. The migration's schedule, found by the name HasColumnsMigrationSchedule, must
 * be enabled before the run and disabled after it, with a GlobalConfig flag recording completion.
 * insert, number and flag each run one statement and read the first column of the first row.
 */
package com.calvodex.supportcenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import support.WebAppHarness;

/**
 * The migration task that the start-up hands to the scheduler, once due, marks the requests that
 * have tags and then suspends its own periodic schedule.
 */
public class HasColumnsMigrationTaskTest {

    /**
     * Operational status of the migration's schedule, compared with WorkEngineConstants ENABLE and
     * DISABLE.
     */
    private static final String INPUT = "SELECT OPERATIONAL_STATUS FROM Task_Input WHERE SCHEDULE_ID = "
            + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'HasColumnsMigrationSchedule')";

    @Test
    public void scheduledMigrationMarksTaggedRequestsAndSuspendsItself() throws Exception {
        // Starting the app lets the start-up hand the task to the scheduler before the schedule is
        // inspected.
        WebAppHarness.start();
        long tagged;
        long untagged;
        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            assertEquals(WorkEngineConstants.ENABLE, number(st, INPUT));
            long tag = insert(st, "INSERT INTO Tags (TAGNAME) VALUES ('migration')");
            tagged = insert(st, "INSERT INTO WorkOrder (TITLE) VALUES ('tagged')");
            untagged = insert(st, "INSERT INTO WorkOrder (TITLE) VALUES ('untagged')");
            // Only the first work order gets a tag link; the second is the control that must stay
            // unflagged.
            st.executeUpdate("INSERT INTO WorkOrder_Tags (WORKORDERID, TAGID) VALUES (" + tagged + ", " + tag + ")");
            // Moving SCHEDULE_TIME one minute into the past makes the task due, so runDue picks it
            // up now rather than after its period.
            st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'HasColumnsMigrationSchedule')");
        }

        // The inserting connection is already closed here, so the task runs against rows already
        // written.
        Scheduler.getInstance().runDue();

        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            assertTrue(flag(st, "SELECT HAS_TAGS FROM WorkOrder WHERE WORKORDERID = " + tagged));
            assertFalse(flag(st, "SELECT HAS_TAGS FROM WorkOrder WHERE WORKORDERID = " + untagged));
            assertEquals(WorkEngineConstants.DISABLE, number(st, INPUT));
            try (ResultSet rs = st.executeQuery("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'HAS_COLUMNS' AND PARAMETER = 'Migration'")) {
                assertTrue(rs.next() && "true".equals(rs.getString(1)));
            }
        }
    }

    private static long insert(Statement st, String sql) throws Exception {
        // RETURN_GENERATED_KEYS lets the new row's identity value be read back; the statement must
        // produce a key, since rs.next() is taken as true.
        st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
        try (ResultSet rs = st.getGeneratedKeys()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static int number(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            // The query is expected to return a row; the first column of the first row is
            // returned.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static boolean flag(Statement st, String sql) throws Exception {
        try (ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            // getBoolean maps SQL NULL to false, so an unset HAS_TAGS reads as untagged.
            return rs.getBoolean(1);
        }
    }
}
