package com.adventnet.servicedesk.lucene.task;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.workengine.scheduler.Scheduler;

import support.Requests;
import support.WebAppHarness;

/**
 * A request added on the request form is noted for the indexer and indexed when the scheduler runs
 * the indexing task; the search then finds it by a word of its subject.
 */
public class DocumentIndexingTaskTest {

    @Test
    public void scheduledIndexingMakesNewRequestSearchable() throws Exception {
        long woId = Requests.create(new WebAppHarness().login(), "Printer zqxindexed jams");
        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DocumentIndexingTaskSchedule')");
        }

        Scheduler.getInstance().runDue();
        // The scheduler's own timer may have taken the due run first: wait until the entry is done.
        for (int i = 0; i < 100 && pending(woId) > 0; i++) {
            Thread.sleep(100);
        }

        List found = (List) SearchFiles.search("zqxindexed", new String[] {"Request"}, new Long[] {2L}).get("Request");
        assertTrue("search answered " + found, found != null && found.contains(String.valueOf(woId)));
        assertTrue("the done entry is forgotten", pending(woId) == 0);
    }

    private static int pending(long woId) throws Exception {
        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM IndexDetails WHERE PRIMARYID = " + woId)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
