/*
 * Struts action for report schedules. execute reads the user and the optional instance_id and
 * passes the "mode" step, with the default forward "schedule_reports", to the abstract
 * handleSchedule. A subclass calls handleOperations with its permission flags. Saving creates a
 * Schedule row, then a ReportScheduleTemplate workflow under that schedule's name, and then hands
 * the workflow's data object to the subclass's saveReportSchedule. Running and deleting find the
 * ReportScheduleTask row of the instance. runSchedule is static, so ReportScheduleTask can run a
 * due schedule with no request.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.cis.service.SegmentationParameters;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.scheduler.Scheduler;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The report schedules screen: the "mode" parameter names the step. A subclass answers its own
 * steps in handleSchedule and hands the others to handleOperations: saving a schedule of a saved
 * report, running a schedule (the report is generated and mailed to its receivers) and deleting one.
 * A saved schedule runs once, at its schedule_time (else at once), when the scheduler finds it due
 * (ReportScheduleTemplate, ReportScheduleTask).
 */
public abstract class ReportRequestScheduler extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
        throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // instance_id is optional, and a non-numeric value throws NumberFormatException here.
        String instance = req.getParameter("instance_id");
        String forward = handleSchedule(req.getParameter("mode"), "schedule_reports", userId,
                                        instance == null ? null : Long.valueOf(instance), req, res, (ReportSchedulerForm) form);
        return forward == null ? null : mapping.findForward(forward);
    }

    public abstract String handleSchedule(String mode, String forward, Long userId, Long instanceId, HttpServletRequest req,
                                          HttpServletResponse res, ReportSchedulerForm rhf) throws Exception;

    public abstract void saveReportSchedule(DataObject spTaskInput, Long userId, String reportId, String mailId, String subject,
                                            String message, String sc_name, String format) throws Exception;

    public String handleOperations(String mode, String forward, Long userId, Long instanceId, HttpServletRequest req,
                                   HttpServletResponse res, ReportSchedulerForm rhf, Boolean canView, Boolean canCreate,
                                   Boolean canModify, Boolean canDelete) throws Exception {
        if ("save_schedule".equals(mode) && canCreate) {
            String time = req.getParameter("schedule_time");
            // A blank schedule_time counts as absent, so no SCHEDULE_TIME is written.
            if (time != null && time.trim().isEmpty()) {
                time = null;
            }
            Timestamp at;
            // Both inputs are checked before any schedule row exists. Timestamp.valueOf throws
            // IllegalArgumentException on text outside its JDBC escape format. Long.valueOf throws
            // NumberFormatException, a subclass of it, on a missing or non-numeric report_id, so
            // one catch covers both.
            try {
                at = time == null ? null : Timestamp.valueOf(time);
                Long.valueOf(req.getParameter("report_id"));
            } catch (IllegalArgumentException e) {
                // The escaped parse message becomes the whole response, and the null forward keeps
                // it.
                PrintWriter pout = res.getWriter();
                pout.print(StringUtil.escapeHtml(e.getMessage()));
                pout.close();
                return null;
            }
            // The name joins the user id and the current milliseconds, for example
            // "ReportSchedule_5_<millis>", so the workflow call below can find the schedule by
            // name.
            String scheduleName = "ReportSchedule_" + userId + "_" + System.currentTimeMillis();
            Row schedule = new Row("Schedule");
            schedule.set("SCHEDULE_NAME", scheduleName);
            schedule.set("ADMIN_STATUS", "ENABLED");
            DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            dobj.addRow(schedule);
            Scheduler scheduler = CalendarScheduler.getScheduler();
            // The Schedule row must be created before scheduleWorkFlow refers to it by name.
            scheduler.createSchedule(dobj, new SegmentationParameters());
            dobj = scheduler.scheduleWorkFlow(scheduleName, "ReportScheduleTemplate", null, null, 2, 500, new SegmentationParameters());
            // Only a given time is stamped on the workflow's Task_Input row, which is then
            // persisted.
            if (time != null) {
                Row input = dobj.getFirstRow("Task_Input");
                input.set("SCHEDULE_TIME", at);
                dobj.updateRow(input);
                ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
            }
            // The subclass gets the workflow's data object with the report, receivers, subject,
            // message, name and format.
            saveReportSchedule(dobj, userId, req.getParameter("report_id"), req.getParameter("mail_id"), req.getParameter("subject"),
                               req.getParameter("message"), req.getParameter("schedule_name"), req.getParameter("format"));
            return forward;
        }
        // task stays null without an instance id or a matching row, and then run and delete fall
        // through to "failure".
        Row task = null;
        if (instanceId != null) {
            DataObject tasks = DataAccess.get("ReportScheduleTask", new Criteria(Column.getColumn("ReportScheduleTask", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            task = tasks.containsTable("ReportScheduleTask") ? tasks.getFirstRow("ReportScheduleTask") : null;
        }
        if ("run_schedule".equals(mode) && canView && task != null) {
            // The report runs now, inside the request, and its file path goes to report_file.
            req.setAttribute("report_file", runSchedule(task));
            return forward;
        }
        if ("delete_schedule".equals(mode) && canDelete && task != null) {
            // The task's department rows and its ReportScheduleTask row are deleted first. The
            // instance's Task_Input is then read, and its SCHEDULE_ID removes the schedule.
            ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ReportSchedule_Department", "TASKID"), task.get("TASKID"), QueryConstants.EQUAL));
            ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ReportScheduleTask", "TASKID"), task.get("TASKID"), QueryConstants.EQUAL));
            DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
            CalendarScheduler.getScheduler().removeSchedule((Long) input.getFirstValue("Task_Input", "SCHEDULE_ID"));
            return forward;
        }
        // An unknown mode, missing rights or a missing task gives "failure".
        return "failure";
    }

    /**
     * Generates the schedule's report as its owner's designer does when no user is signed in,
     * mails it to the schedule's receivers and stamps the run on the Task_Input row. Answers the file.
     */
    public static String runSchedule(Row task) throws Exception {
        // The report runs as its owner with a null request, so the owner's designer and date
        // format apply, not the runner's.
        Long ownerId = (Long) task.get("OWNERID");
        // start is taken before generation, so the stamped times span both generating and mailing.
        Timestamp start = new Timestamp(System.currentTimeMillis());
        Properties prop = new Properties();
        prop.setProperty("reportId", task.get("REPORTID").toString());
        prop.setProperty("user_id", String.valueOf(ownerId));
        prop.setProperty("task_id", task.get("TASKID").toString());
        String file = DesignerObject.getDesignerObject(ownerId).generateReport(null, prop);
        // The first department row of the task gives the department id passed with the mail.
        DataObject dept = DataAccess.get("ReportSchedule_Department", new Criteria(Column.getColumn("ReportSchedule_Department", "TASKID"), task.get("TASKID"), QueryConstants.EQUAL));
        // The file is attached to an HTML mail sent to MAILID with the task's subject and message.
        NotificationFactory.getInstance().sendMailNotification((String) task.get("MAILID"), (String) task.get("SUBJECT"), (String) task.get("MESSAGE"),
            null, "text/html", new String[] {file}, ownerId, (Long) dept.getFirstValue("ReportSchedule_Department", "DEPARTMENTID"), null, true);
        DataObject input = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), task.get("INSTANCE_ID"), QueryConstants.EQUAL));
        // The run is stamped only when the instance still has a Task_Input row.
        if (input.containsTable("Task_Input")) {
            Row row = input.getFirstRow("Task_Input");
            row.set("EXECUTION_START_TIME", start);
            row.set("EXECUTION_FINISH_TIME", new Timestamp(System.currentTimeMillis()));
            input.updateRow(row);
            ResourcesUtil.getInstance().getPersistenceRemote().update(input);
        }
        return file;
    }
}
