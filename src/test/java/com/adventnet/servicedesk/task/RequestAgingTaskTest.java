package com.adventnet.servicedesk.task;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.adventnet.workengine.scheduler.Scheduler;

import support.WebAppHarness;

/**
 * With auto close on for the department, the daily aging task run by the scheduler closes the
 * requests resolved longer ago than the closing days, and leaves the recently resolved ones.
 */
public class RequestAgingTaskTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void scheduledAgingClosesOnlyLongResolvedRequests() throws Exception {
        WebAppHarness.start();
        long old;
        long recent;
        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            old = resolved(st, System.currentTimeMillis() - 5 * DAY);
            recent = resolved(st, System.currentTimeMillis() - DAY / 24);
            st.executeUpdate("UPDATE RequestAging SET ALLOWAUTOCLOSE = TRUE, REQUESTCLOSINGDAYS = 2 WHERE DEPARTMENTID = 2");
            st.executeUpdate("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('MINUTE', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = "
                    + "(SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'RequestAgingSchedule')");
        }
        try {
            Scheduler.getInstance().runDue();
        } finally {
            try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
                 Statement st = con.createStatement()) {
                st.executeUpdate("UPDATE RequestAging SET ALLOWAUTOCLOSE = FALSE, REQUESTCLOSINGDAYS = 0 WHERE DEPARTMENTID = 2");
            }
        }

        try (Connection con = DriverManager.getConnection(System.getProperty("sd.db.url"), "sa", "");
             Statement st = con.createStatement()) {
            assertEquals(4, status(st, old));
            assertEquals(3, status(st, recent));
        }
    }

    private static long resolved(Statement st, long completed) throws Exception {
        st.executeUpdate("INSERT INTO WorkOrder (TITLE, DEPARTMENTID, CREATEDTIME, COMPLETEDTIME) VALUES ('aging', 2, "
                + (completed - DAY) + ", " + completed + ")", Statement.RETURN_GENERATED_KEYS);
        long id;
        try (ResultSet rs = st.getGeneratedKeys()) {
            rs.next();
            id = rs.getLong(1);
        }
        st.executeUpdate("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (" + id + ", 3)");
        return id;
    }

    private static int status(Statement st, long id) throws Exception {
        try (ResultSet rs = st.executeQuery("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = " + id)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
