/*
 * Forces the checker's stale case without waiting. The index state is rewritten with a start time
 * seven hours back, the checker's task is made due by backdating its SCHEDULE_TIME, and
 * Scheduler.runDue runs it. The indexing schedule's id is read before and after the run, and a
 * changed id is taken as the new schedule.
 */
package com.adventnet.servicedesk.lucene.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import org.junit.Test;

import com.adventnet.servicedesk.lucene.util.DocumentIndexer;
import com.adventnet.workengine.scheduler.Scheduler;

import support.WebAppHarness;

/**
 * When the index state says an indexing run started more than six hours ago and never ended, the
 * hourly checker run by the scheduler replaces the indexing schedule with a fresh five-minute one.
 */
public class LuceneThreadCheckerTest {

    /**
     * Looks up the indexing schedule's id; number answers 0 when no such schedule exists.
     */
    private static final String SCHEDULE = "SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DocumentIndexingTaskSchedule'";

    @Test
    public void staleIndexingRunGetsAFreshIndexingSchedule() throws Exception {
        WebAppHarness.start();
        DocumentIndexer indexer = DocumentIndexer.getInstance();
        Hashtable saved = indexer.getDocIndexDetails(false);
        // A copy is changed so that saved keeps the state as it was.
        Hashtable stale = new Hashtable(saved);
        stale.put("ISLUCENETHREADSTARTS", "TRUE");
        // Seven hours back in milliseconds: 7 * 3600 * 1000 = 25200000.
        stale.put("LUCENETHREADSTARTSON", String.valueOf(System.currentTimeMillis() - 7 * 3600 * 1000L));
        long before = number(SCHEDULE);
        indexer.updateDocIndexDetails(stale, false);
        try (Connection con = connection(); Statement st = con.createStatement()) {
            // Moves the checker's next run one minute into the past so runDue treats it as due
            // now.
            st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'LuceneThreadCheckerSchedule')");
        }
        try {
            Scheduler.getInstance().runDue();
        } finally {
            // The original state is written back even when the run throws, so later tests see the
            // real index state.
            indexer.updateDocIndexDetails(saved, false);
        }

        long after = number(SCHEDULE);
        assertNotEquals(before, after);
        assertEquals(5, number("SELECT TIME_PERIOD FROM Periodic WHERE UNIT_OF_TIME = 'minutes' AND SCHEDULE_ID = " + after));
        // Exactly one Task_Input row with OPERATIONAL_STATUS 1 must point at the new schedule.
        assertEquals(1, number("SELECT COUNT(*) FROM Task_Input WHERE OPERATIONAL_STATUS = 1 AND SCHEDULE_ID = " + after));
    }

    private static Connection connection() throws Exception {
        return DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
    }

    private static long number(String sql) throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Answers 0 when the query finds no row.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }
}
