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

import support.WebAppHarness;

/**
 * A request noted for the indexer is indexed when the scheduler runs the indexing task, and the
 * search then finds it by a word of its subject.
 */
public class DocumentIndexingTaskTest {

    @Test
    public void scheduledIndexingMakesNewRequestSearchable() throws Exception {
        WebAppHarness.start();
        long woId;
        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            st.executeUpdate("INSERT INTO WorkOrder (TITLE, DEPARTMENTID, CREATEDTIME) VALUES ('Printer zqxindexed jams', 2, "
                    + System.currentTimeMillis() + ")", Statement.RETURN_GENERATED_KEYS);
            try (ResultSet rs = st.getGeneratedKeys()) {
                rs.next();
                woId = rs.getLong(1);
            }
            st.executeUpdate("INSERT INTO IndexDetails (MODULENAME, TABLENAME, ACTION, PRIMARYID, DEPARTMENTID, ISDELETED) VALUES "
                    + "('Request', 'WorkOrder', 'Add', " + woId + ", 2, FALSE)");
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
