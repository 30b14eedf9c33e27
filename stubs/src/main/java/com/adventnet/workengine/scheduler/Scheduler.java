// Stand-in for the maker's scheduler framework (not here): runs the registered Task classes on the
// Schedule / Periodic / Calendar rows of the schema. A Task_Input row is one scheduled run: when its
// SCHEDULE_TIME has come and it is enabled, the task of its template runs with the row as "TaskInput",
// then the row moves to the schedule's next time (or is disabled when the schedule does not repeat).
package com.adventnet.workengine.scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.cis.service.SegmentationParameters;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler INSTANCE = new Scheduler();

    private final Map<Long, String> tasks = new HashMap<Long, String>();
    private ScheduledExecutorService timer;

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /** Names the Task class that runs the template, adding the template row when it is missing. */
    public synchronized void registerTask(String templateName, String taskClassName) throws Exception {
        tasks.put(templateId(templateName), taskClassName);
    }

    /** A repeating schedule every periodSeconds for a task that the data set starts itself. */
    public void schedulePeriodic(String scheduleName, String templateName, long periodSeconds) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            if (id(con, "SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName) != null) {
                return;
            }
            long scheduleId = insert(con, "INSERT INTO Schedule (SCHEDULE_NAME, ADMIN_STATUS) VALUES (?, 'Enabled')", scheduleName);
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) VALUES (?, ?, 'seconds')")) {
                ps.setLong(1, scheduleId);
                ps.setLong(2, periodSeconds);
                ps.executeUpdate();
            }
        }
        scheduleWorkFlow(scheduleName, templateName, null, null, 2, 500, new SegmentationParameters());
    }

    /** Adds an enabled Task_Input row for the schedule and template and answers it. */
    public DataObject scheduleWorkFlow(String scheduleName, String templateName, Object owner, DataObject taskInput,
            int priority, int maxRetries, SegmentationParameters segParams) throws Exception {
        long instanceId;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // the schedule of the name that was added last: names such as a task reminder's repeat
            Long scheduleId = id(con, "SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ? ORDER BY SCHEDULE_ID DESC", scheduleName);
            if (scheduleId == null) {
                throw new IllegalArgumentException("No schedule named " + scheduleName);
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO Task_Input (WORKFLOW_TEMPLATE_ID, SCHEDULE_ID, OPERATIONAL_STATUS, SCHEDULE_TIME)"
                    + " VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                Long at = nextTime(con, scheduleId, System.currentTimeMillis(), true);
                ps.setLong(1, templateId(templateName));
                ps.setLong(2, scheduleId);
                ps.setInt(3, at == null ? WorkEngineConstants.DISABLE : WorkEngineConstants.ENABLE);
                ps.setTimestamp(4, at == null ? null : new Timestamp(at));
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    rs.next();
                    instanceId = rs.getLong(1);
                }
            }
        }
        return taskInput(instanceId);
    }

    /** Stores the Schedule row and its Calendar or Periodic rows. */
    public DataObject createSchedule(DataObject schedule, SegmentationParameters segParams) throws Exception {
        return DataAccess.add(schedule);
    }

    /** Drops the schedule with its times and its scheduled runs. */
    public void removeSchedule(Long scheduleId) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (String table : new String[] {"Task_Input", "Calendar", "Periodic", "Scheduled_WorkFlow", "Schedule"}) {
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE SCHEDULE_ID = ?")) {
                    ps.setLong(1, scheduleId);
                    ps.executeUpdate();
                }
            }
        }
    }

    public void setTaskInputOperationalStatus(Long instanceId, int status) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE Task_Input SET OPERATIONAL_STATUS = ? WHERE INSTANCE_ID = ?")) {
            ps.setInt(1, status);
            ps.setLong(2, instanceId);
            ps.executeUpdate();
        }
    }

    public synchronized void start(long pollSeconds) {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(run -> {
                Thread thread = new Thread(run, "Scheduler");
                thread.setDaemon(true);
                return thread;
            });
            timer.scheduleWithFixedDelay(() -> {
                try {
                    runDue();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Scheduled tasks could not be read", e);
                }
            }, pollSeconds, pollSeconds, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    /** Runs every enabled Task_Input whose time has come; answers how many ran. */
    public synchronized int runDue() throws Exception {
        long now = System.currentTimeMillis();
        List<long[]> due = new ArrayList<long[]>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT INSTANCE_ID, WORKFLOW_TEMPLATE_ID, SCHEDULE_ID FROM Task_Input"
                     + " WHERE OPERATIONAL_STATUS = ? AND SCHEDULE_TIME <= ? ORDER BY SCHEDULE_TIME")) {
            ps.setInt(1, WorkEngineConstants.ENABLE);
            ps.setTimestamp(2, new Timestamp(now));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    due.add(new long[] {rs.getLong(1), rs.getLong(2), rs.getLong(3)});
                }
            }
        }
        int ran = 0;
        for (long[] input : due) {
            String taskClass;
            synchronized (this) {
                taskClass = tasks.get(input[1]);
            }
            if (taskClass == null) {
                // a template that the code adds itself names its Task class in its Java_Api row
                try (Connection con = RelationalAPI.getInstance().getConnection();
                     PreparedStatement ps = con.prepareStatement("SELECT j.CLASS_NAME FROM Java_Api j JOIN Task_Templates t"
                             + " ON t.TASK_TEMPLATE_ID = j.TASK_TEMPLATE_ID WHERE t.WORKFLOW_TEMPLATE_ID = ?")) {
                    ps.setLong(1, input[1]);
                    try (ResultSet rs = ps.executeQuery()) {
                        taskClass = rs.next() ? rs.getString(1) : null;
                    }
                }
            }
            if (taskClass == null) {
                continue;
            }
            ObjectStore store = new ObjectStore();
            store.putObject("TaskInput", taskInput(input[0]));
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                update(con, "UPDATE Task_Input SET EXECUTION_START_TIME = ? WHERE INSTANCE_ID = ?", System.currentTimeMillis(), input[0]);
            }
            try {
                Class.forName(taskClass).asSubclass(Task.class).getDeclaredConstructor().newInstance().executeTask(new TaskContext(store));
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.WARNING, "Task " + taskClass + " failed", e);
            }
            ran++;
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                long finished = System.currentTimeMillis();
                update(con, "UPDATE Task_Input SET EXECUTION_FINISH_TIME = ? WHERE INSTANCE_ID = ?", finished, input[0]);
                Long next = nextTime(con, input[2], finished + 1000, false);
                if (next == null) {
                    setTaskInputOperationalStatus(input[0], WorkEngineConstants.DISABLE);
                } else {
                    update(con, "UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE INSTANCE_ID = ?", next, input[0]);
                }
            }
        }
        return ran;
    }

    /** The id of the named workflow template, adding the template when it is missing. */
    public synchronized long templateId(String templateName) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            Long id = id(con, "SELECT TEMPLATE_ID FROM Templates WHERE NAME = ?", templateName);
            if (id != null) {
                return id;
            }
            long unit;
            try (Statement st = con.createStatement()) {
                st.executeUpdate("INSERT INTO Workflow_Unit DEFAULT VALUES", Statement.RETURN_GENERATED_KEYS);
                try (ResultSet rs = st.getGeneratedKeys()) {
                    rs.next();
                    unit = rs.getLong(1);
                }
            }
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO Templates (TEMPLATE_ID, NAME) VALUES (?, ?)")) {
                ps.setLong(1, unit);
                ps.setString(2, templateName);
                ps.executeUpdate();
            }
            return unit;
        }
    }

    private static DataObject taskInput(long instanceId) throws Exception {
        return DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), Long.valueOf(instanceId), QueryConstants.EQUAL));
    }

    /**
     * The first time at or after from that the schedule names; null when it does not run again.
     * A schedule with neither Periodic nor Calendar rows runs once, at once.
     */
    private static Long nextTime(Connection con, long scheduleId, long from, boolean first) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("SELECT TIME_PERIOD, UNIT_OF_TIME, START_DATE FROM Periodic WHERE SCHEDULE_ID = ?")) {
            ps.setLong(1, scheduleId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Timestamp startDate = rs.getTimestamp(3);
                    long start = startDate == null ? 0L : startDate.getTime();
                    return first && start > from ? start : from + rs.getLong(1) * unitMillis(rs.getString(2));
                }
            }
        }
        Long next = null;
        boolean calendar = false;
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM Calendar WHERE SCHEDULE_ID = ?")) {
            ps.setLong(1, scheduleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    calendar = true;
                    String frequency = rs.getString("REPEAT_FREQUENCY");
                    boolean once = frequency == null || "NONE".equalsIgnoreCase(frequency) || "ONCE".equalsIgnoreCase(frequency);
                    if (once && !first) {
                        continue;
                    }
                    Long at = nextDay(from, rs.getLong("TIME_OF_DAY") * unitMillis(rs.getString("UNIT_OF_TIME")), field(rs, "DATE_OF_MONTH"), field(rs, "MONTH_OF_YEAR"),
                            once ? field(rs, "YEAR_OF_DECADE") : -1, field(rs, "DAY_OF_WEEK"));
                    if (at != null && (next == null || at < next)) {
                        next = at;
                    }
                }
            }
        }
        return calendar || !first ? next : Long.valueOf(from);
    }

    /** The first day from from on that matches the date fields (-1: any), timeOfDay millis after midnight. */
    private static Long nextDay(long from, long timeOfDay, int date, int month, int year, int weekDay) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 3700; i++, day.add(Calendar.DATE, 1)) {
            long at = day.getTimeInMillis() + timeOfDay;
            if (at >= from && (date < 1 || day.get(Calendar.DATE) == date) && (month < 0 || day.get(Calendar.MONTH) == month)
                    && (year < 0 || day.get(Calendar.YEAR) == year) && (weekDay < 1 || day.get(Calendar.DAY_OF_WEEK) == weekDay)) {
                return at;
            }
        }
        return null;
    }

    private static int field(ResultSet rs, String column) {
        try {
            Object value = rs.getObject(column);
            return value == null ? -1 : ((Number) value).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private static long unitMillis(String unit) {
        String u = unit == null ? "" : unit.toLowerCase();
        if (u.startsWith("min")) {
            return 60000L;
        }
        if (u.startsWith("hour")) {
            return 3600000L;
        }
        if (u.startsWith("day")) {
            return 86400000L;
        }
        return 1000L;
    }

    private static Long id(Connection con, String sql, String name) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private static long insert(Connection con, String sql, String name) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static void update(Connection con, String sql, long value, long instanceId) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setTimestamp(1, new Timestamp(value));
            ps.setLong(2, instanceId);
            ps.executeUpdate();
        }
    }
}
