package com.adventnet.servicedesk.lucene.task;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.workengine.scheduler.Scheduler;

import support.Requests;
import support.WebAppHarness;

/**
 * A request added on the request form is noted for the indexer and indexed when the scheduler runs
 * the indexing task; the search then finds it by a word of its subject, also when it has no
 * description.
 */
public class DocumentIndexingTaskTest {

    @Test
    public void scheduledIndexingMakesNewRequestSearchable() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        long woId = Requests.create(browser, "Printer zqxindexed jams");
        // A request saved without a description keeps a null full description.
        browser.post("/WorkOrder.do", Map.of("addWO", "Save", "title", "Zqxnodesc", "reqName", "administrator", "reqID", "1",
                "status", "1", "priority", "2", "category", "1", "reqTemplate", "1"));
        long noDesc = ((Number) Requests.value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = 'Zqxnodesc'")).longValue();
        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DocumentIndexingTaskSchedule')");
        }

        Scheduler.getInstance().runDue();
        // The scheduler's own timer may have taken the due run first: wait until the entry is done.
        for (int i = 0; i < 100 && pending(woId) + pending(noDesc) > 0; i++) {
            Thread.sleep(100);
        }

        List found = (List) SearchFiles.search("zqxindexed", new String[] {"Request"}, new Long[] {2L}).get("Request");
        assertTrue("search answered " + found, found != null && found.contains(String.valueOf(woId)));
        found = (List) SearchFiles.search("zqxnodesc", new String[] {"Request"}, new Long[] {2L}).get("Request");
        assertTrue("search answered " + found, found != null && found.contains(String.valueOf(noDesc)));
        assertTrue("the done entries are forgotten", pending(woId) + pending(noDesc) == 0);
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
