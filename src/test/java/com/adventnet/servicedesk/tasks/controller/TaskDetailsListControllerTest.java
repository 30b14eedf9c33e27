package com.adventnet.servicedesk.tasks.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import com.adventnet.db.api.RelationalAPI;

import support.WebAppHarness;

public class TaskDetailsListControllerTest {

    /** A task of the department; the first commit has no screen that adds one. */
    private static void addTask(String title, long department) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement s = c.prepareStatement("INSERT INTO TaskDetails (TITLE, MODULE, OWNERID, STATUSID, DEPARTMENTID, SCHEDULEDSTARTTIME) VALUES (?, 'Request', 1, 1, ?, 1765900000000)")) {
            s.setString(1, title);
            s.setLong(2, department);
            s.executeUpdate();
        }
    }

    @Test
    public void tasksOfTheDepartmentAreListed() throws Exception {
        WebAppHarness browser = new WebAppHarness().login();
        String title = "Swap disk " + System.nanoTime();
        addTask(title, 2);
        addTask(title + " elsewhere", 1);
        String list = browser.get("/listview/TaskDetailsView?TYPE=ALLTASKS").body();
        assertTrue(list, list.contains(title));
        assertFalse(list.contains(title + " elsewhere"));
    }
}
