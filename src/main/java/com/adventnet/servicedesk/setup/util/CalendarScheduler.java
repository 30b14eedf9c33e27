package com.adventnet.servicedesk.setup.util;

import com.adventnet.cis.service.SegmentationParameters;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named schedules of the work engine. A schedule is a Schedule row with its times (Calendar rows
 * for once, daily, weekly and yearly runs, a Periodic row for runs every so many minutes or
 * hours); scheduling a workflow template on it gives the Task_Input that the scheduler runs and
 * that is enabled or disabled here.
 */
public class CalendarScheduler {

    private static final Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

    public static Scheduler getScheduler() throws Exception {
        return AdminUtil.getInstance().getScheduler();
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Seconds since midnight. */
    public static Long getConvertedTime(Integer hours, Integer minutes) {
        return Long.valueOf(hours.intValue() * 3600L + minutes.intValue() * 60L);
    }

    /** Day of a "dd-MM-yyyy" date. */
    public static String getDayOfDate(String date) {
        return String.valueOf(Integer.parseInt(date.substring(0, 2)));
    }

    /** Month of a "dd-MM-yyyy" date, counted from 0 for January. */
    public static String getMonthOfDate(String date) {
        return String.valueOf(Integer.parseInt(date.substring(3, 5)) - 1);
    }

    /** Year of a "dd-MM-yyyy" date. */
    public static String getYearOfDate(String date) {
        return String.valueOf(Integer.parseInt(date.substring(6, 10)));
    }

    private static Integer intOf(Object value, int otherwise) {
        return value == null ? Integer.valueOf(otherwise) : Integer.valueOf(value.toString());
    }

    private static Long scheduleID(String scheduleName) throws Exception {
        DataObject dobj = DataAccess.get("Schedule", eq("Schedule", "SCHEDULE_NAME", scheduleName));
        return dobj.containsTable("Schedule") ? (Long) dobj.getFirstValue("Schedule", "SCHEDULE_ID") : null;
    }

    private static DataObject taskInputs(String scheduleName) throws Exception {
        Long id = scheduleID(scheduleName);
        return id == null ? new WritableDataObject() : DataAccess.get("Task_Input", eq("Task_Input", "SCHEDULE_ID", id));
    }

    private static DataObject scheduleWorkflow(String scheduleName, String templateName) throws Exception {
        DataObject taskInput = new WritableDataObject();
        taskInput.addRow(new Row("Task_Input"));
        SegmentationParameters segParams = new SegmentationParameters();
        segParams.setOwnerModuleName("Helpdesk");
        return getScheduler().scheduleWorkFlow(scheduleName, templateName, null, taskInput, 2, 500, segParams);
    }

    /** Adds the enabled Schedule row of the name to the data object and answers it. */
    private static Row newSchedule(DataObject dobj, String scheduleName) throws Exception {
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", scheduleName);
        schedule.set("ADMIN_STATUS", "ENABLED");
        dobj.addRow(schedule);
        return schedule;
    }

    private static Row calendarRow(Object scheduleID, Properties prop, String frequency) {
        Row row = new Row("Calendar");
        row.set("SCHEDULE_ID", scheduleID);
        row.set("REPEAT_FREQUENCY", frequency);
        row.set("TIME_OF_DAY", Long.valueOf(prop.get("timeOfDay").toString()));
        row.set("UNIT_OF_TIME", "seconds");
        row.set("DATE_OF_MONTH", intOf(prop.get("dateOfMonth"), -1));
        row.set("MONTH_OF_YEAR", intOf(prop.get("monthOfYear"), -1));
        row.set("YEAR_OF_DECADE", intOf(prop.get("yearOfDecade"), -1));
        row.set("DAY_OF_WEEK", intOf(prop.get("dayOfWeek"), -1));
        return row;
    }

    /**
     * Creates the calendar schedule that the properties describe (scheduleName, scheduleType
     * Once, Daily, Weekly or Yearly, timeOfDay, dateOfMonth, monthOfYear, yearOfDecade, and the
     * lists daysOfWeek or monthsList) and schedules workflowName on it. Answers the Task_Input,
     * or null when it could not be scheduled.
     */
    public static DataObject addSchedule(Properties prop) {
        try {
            String scheduleName = (String) prop.get("scheduleName");
            String type = (String) prop.get("scheduleType");
            DataObject dobj = new WritableDataObject();
            Object id = newSchedule(dobj, scheduleName).get("SCHEDULE_ID");
            if (prop.get("daysOfWeek") != null) {
                for (Object day : (List) prop.get("daysOfWeek")) {
                    Row row = calendarRow(id, prop, type);
                    row.set("DAY_OF_WEEK", Integer.valueOf(day.toString()));
                    dobj.addRow(row);
                }
            } else if (prop.get("monthsList") != null) {
                for (Object month : (List) prop.get("monthsList")) {
                    Row row = calendarRow(id, prop, type);
                    row.set("MONTH_OF_YEAR", Integer.valueOf(month.toString()));
                    dobj.addRow(row);
                }
            } else {
                dobj.addRow(calendarRow(id, prop, type));
            }
            DataAccess.add(dobj);
            return scheduleWorkflow(scheduleName, (String) prop.get("workflowName"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Schedule " + prop.get("scheduleName") + " could not be added", e);
            return null;
        }
    }

    /**
     * A periodic schedule: "schedule_name" runs "template_Name" every "schedule_interval" hours
     * (minutes when "forLuceneThread" is "enableMinutes"), from "START_DATE" when given.
     * Answers the schedule's id.
     */
    public static Long handleScheduling(Hashtable hash) throws Exception {
        String scheduleName = (String) hash.get("schedule_name");
        DataObject dobj = new WritableDataObject();
        Row schedule = newSchedule(dobj, scheduleName);
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        periodic.set("TIME_PERIOD", Long.valueOf(hash.get("schedule_interval").toString()));
        periodic.set("UNIT_OF_TIME", "enableMinutes".equals(hash.get("forLuceneThread")) ? "minutes" : "hours");
        Object start = hash.get("START_DATE");
        periodic.set("START_DATE", start instanceof Timestamp ? (Timestamp) start : new Timestamp(System.currentTimeMillis()));
        dobj.addRow(periodic);
        Long id = (Long) DataAccess.add(dobj).getFirstValue("Schedule", "SCHEDULE_ID");
        scheduleWorkflow(scheduleName, (String) hash.get("template_Name"));
        return id;
    }

    /** The backup schedule: the earlier one is replaced by one that runs ScheduleBackupTemplate. */
    public static void HandleBackupScheduling(Hashtable hash) throws Exception {
        deleteSchedule((String) hash.get("schedule_name"));
        Hashtable periodic = new Hashtable(hash);
        periodic.put("template_Name", "ScheduleBackupTemplate");
        handleScheduling(periodic);
    }

    public static boolean isScheduleEnabled(String scheduleName) throws Exception {
        DataObject dobj = taskInputs(scheduleName);
        if (dobj.containsTable("Task_Input")) {
            for (Iterator it = dobj.getRows("Task_Input"); it.hasNext();) {
                Object status = ((Row) it.next()).get("OPERATIONAL_STATUS");
                if (status != null && ((Number) status).intValue() == WorkEngineConstants.ENABLE) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void setStatus(DataObject dobj, int status) throws Exception {
        if (dobj.containsTable("Task_Input")) {
            for (Iterator it = dobj.getRows("Task_Input"); it.hasNext();) {
                getScheduler().setTaskInputOperationalStatus((Long) ((Row) it.next()).get("INSTANCE_ID"), status);
            }
        }
    }

    /** Enables the schedule's task, scheduling templateName on it when it has none. Answers its Task_Input. */
    public static DataObject enableTaskInputForSchedule(String scheduleName, String templateName) throws Exception {
        DataObject dobj = taskInputs(scheduleName);
        if (!dobj.containsTable("Task_Input")) {
            return scheduleWorkflow(scheduleName, templateName);
        }
        setStatus(dobj, WorkEngineConstants.ENABLE);
        return taskInputs(scheduleName);
    }

    public static void disableTaskInputForSchedule(String scheduleName) throws Exception {
        setStatus(taskInputs(scheduleName), WorkEngineConstants.DISABLE);
    }

    /** Removes the schedule with its times and its tasks. */
    public static void deleteSchedule(String scheduleName) throws Exception {
        Long id = scheduleID(scheduleName);
        if (id == null) {
            return;
        }
        DataAccess.delete("Task_Input", eq("Task_Input", "SCHEDULE_ID", id));
        DataAccess.delete("Calendar", eq("Calendar", "SCHEDULE_ID", id));
        DataAccess.delete("Periodic", eq("Periodic", "SCHEDULE_ID", id));
        DataAccess.delete("Schedule", eq("Schedule", "SCHEDULE_ID", id));
    }
}
