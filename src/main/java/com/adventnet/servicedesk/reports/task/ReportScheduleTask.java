/*
 * Scheduler task of a report schedule. executeTask takes the Task_Input of the due instance from
 * the task context, finds that instance's ReportScheduleTask row and runs it through
 * ReportRequestScheduler.runSchedule, which generates the report and mails it.
 */
package com.adventnet.servicedesk.reports.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.action.ReportRequestScheduler;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task of a report schedule: when its Task_Input is due, the ReportScheduleTask row of
 * that instance generates its report and mails it to the schedule's receivers.
 */
public class ReportScheduleTask implements Task {

    private static Logger logger = Logger.getLogger(ReportScheduleTask.class.getName());

    public void executeTask(TaskContext taskContext) {
        try {
            // The scheduler supplies the instance's Task_Input data object under the key
            // "TaskInput".
            DataObject taskInput = (DataObject) taskContext.getObjectStore().getObject("TaskInput");
            Object instanceId = taskInput.getFirstValue("Task_Input", "INSTANCE_ID");
            DataObject tasks = DataAccess.get("ReportScheduleTask", new Criteria(Column.getColumn("ReportScheduleTask", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            // When no row matches, for example because the schedule was deleted, nothing runs.
            if (tasks.containsTable("ReportScheduleTask")) {
                ReportRequestScheduler.runSchedule(tasks.getFirstRow("ReportScheduleTask"));
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the scheduler sees a normal return.
            logger.log(Level.SEVERE, "Report schedule not run", e);
        }
    }

    /**
     * Nothing can be stopped, so a running report runs to its end.
     */
    public void stopTask() {
    }
}
