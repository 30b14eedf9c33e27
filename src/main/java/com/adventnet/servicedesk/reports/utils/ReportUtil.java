/*
 * Holds the custom-report helpers that all users share. Designer working values live in one static
 * concurrent map. Named periods are turned into millisecond ranges, and folders, schedules, column
 * details and chart types are looked up through DataAccess. A SelectQueryImpl can be run into a
 * CVTableModel. Callers reach these methods through getInstance, which builds one CustomReportUtil
 * on first use and answers the abstract methods. Keys of the value map start with the user id and
 * "_", and clearUserProperties depends on that prefix to drop one user's values.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Base of the custom-report helper: the report designer's per-user working values, schedule
 * and folder look-ups and query models. The module catalogue and date ranges are answered by
 * CustomReportUtil, which getInstance hands out.
 */
public abstract class ReportUtil {

    private static final Logger logger = Logger.getLogger(ReportUtil.class.getName());

    private static ReportUtil instance = null;

    /** Working values of the report designer, keyed "&lt;userID&gt;_&lt;name&gt;". */
    private static final Map<String, Object> userProperties = new ConcurrentHashMap<String, Object>();

    /**
     * Synchronized so that two threads calling at the same moment cannot each build their own
     * CustomReportUtil.
     */
    public static synchronized ReportUtil getInstance() {
        if (instance == null) {
            instance = new CustomReportUtil();
        }
        return instance;
    }

    public abstract DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception;

    public abstract HashMap getModuleNames() throws Exception;

    public abstract HashMap getReportFolderDetails(String viewName, Long folderId, Long userId) throws Exception;

    /**
     * [from, to] in milliseconds of the named period: today, yesterday, this_week, last_week,
     * this_month, last_month, this_quarter, last_quarter, this_year or last_year (the "_" may be
     * left out). From is the first millisecond of the period, to its last; weeks start on Sunday.
     * Null for any other name.
     */
    public ArrayList getFromToDate(String period) throws Exception {
        if (period == null) {
            return null;
        }
        // Case and underscores are dropped first, so "Last_Week" and "lastweek" follow the same
        // path.
        String p = period.toLowerCase().replace("_", "");
        Calendar from = new GregorianCalendar(Locale.US);
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        int unit;
        // A back of 1 moves the start one unit earlier. "lastmonth" and "yesterday" give 1, while
        // "thismonth" and "today" give 0.
        int back = p.startsWith("last") || "yesterday".equals(p) ? 1 : 0;
        if ("today".equals(p) || "yesterday".equals(p)) {
            unit = Calendar.DATE;
            from.add(Calendar.DATE, -back);
        } else if (p.endsWith("week")) {
            unit = Calendar.WEEK_OF_YEAR;
            // In a Locale.US calendar the week starts on Sunday, so this moves to the Sunday on or
            // before today, still at midnight.
            from.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            from.add(Calendar.WEEK_OF_YEAR, -back);
        } else if (p.endsWith("month")) {
            unit = Calendar.MONTH;
            from.set(Calendar.DAY_OF_MONTH, 1);
            from.add(Calendar.MONTH, -back);
        } else if (p.endsWith("quarter")) {
            // Calendar has no quarter field, so -1 marks the quarter case and the end is found by
            // adding three months.
            unit = -1;
            from.set(Calendar.DAY_OF_MONTH, 1);
            // Integer division rounds down to the quarter's first month. May (index 4) gives 4/3*3
            // = 3, which is April.
            from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
            from.add(Calendar.MONTH, -3 * back);
        } else if (p.endsWith("year")) {
            unit = Calendar.YEAR;
            from.set(Calendar.DAY_OF_YEAR, 1);
            from.add(Calendar.YEAR, -back);
        } else {
            return null;
        }
        // Checked after the unit match, so a name like "nextweek" reaches the week branch but
        // still returns null here.
        if (!p.startsWith("this") && !p.startsWith("last") && !"today".equals(p) && !"yesterday".equals(p)) {
            return null;
        }
        // The end starts as a copy, so adding the unit leaves the start unchanged.
        Calendar to = (Calendar) from.clone();
        if (unit == -1) {
            to.add(Calendar.MONTH, 3);
        } else {
            to.add(unit, 1);
        }
        ArrayList range = new ArrayList(2);
        range.add(Long.valueOf(from.getTimeInMillis()));
        // Subtracting 1 gives the last millisecond of the period. For today the range runs from
        // midnight to one millisecond before the next midnight.
        range.add(Long.valueOf(to.getTimeInMillis() - 1));
        return range;
    }

    public Object getUserReportProperties(String key) {
        return userProperties.get(key);
    }

    public void setUserReportProperties(String key, Object value) {
        // A null value removes the key, because ConcurrentHashMap does not accept null values.
        if (value == null) {
            userProperties.remove(key);
        } else {
            userProperties.put(key, value);
        }
    }

    public void removeUserProperty(String key) {
        userProperties.remove(key);
    }

    public void clearUserProperties(Long userID) {
        // The underscore keeps the match exact. User 5 drops "5_moduleID" but keeps "51_moduleID".
        userProperties.keySet().removeIf(k -> k.startsWith(userID + "_"));
    }

    public void showUserReportProperties() {
        logger.fine("Report designer values: " + userProperties);
    }

    /** The folder of the saved report. */
    public long getFolderID(String reportID) throws Exception {
        // A report id that is not a number throws NumberFormatException before any query runs.
        DataObject dobj = DataAccess.get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), Long.valueOf(reportID), QueryConstants.EQUAL));
        // A result with no matching row lacks the table. So an unknown report, or one without
        // FOLDER_ID, gives folder 0.
        Object folder = dobj.containsTable("CustomReport_Details") ? dobj.getFirstValue("CustomReport_Details", "FOLDER_ID") : null;
        return folder == null ? 0L : ((Number) folder).longValue();
    }

    /** The user's schedule of the report, or null. */
    public Row getScheduleRow(Long reportID, Long userID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ReportScheduleTask", "REPORTID"), reportID, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), userID, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get("ReportScheduleTask", crit);
        // If several schedules match, only the first row is returned.
        return dobj.containsTable("ReportScheduleTask") ? dobj.getFirstRow("ReportScheduleTask") : null;
    }

    /** The column's details (COLUMN_NAME, DISPLAY_NAME, DATA_TYPE, ...) by column name. */
    public Hashtable getColumnDetails(Long columnID) throws Exception {
        Hashtable details = new Hashtable();
        DataObject dobj = DataAccess.get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
        if (dobj.containsTable("ReportColumnDetails")) {
            Row row = dobj.getFirstRow("ReportColumnDetails");
            // Null column values are skipped, because Hashtable throws on null values.
            for (Object col : row.getColumns()) {
                Object value = row.get((String) col);
                if (value != null) {
                    details.put(col, value);
                }
            }
        }
        return details;
    }

    /** "true" when the filter offers the column's values as a pick list (its PICKSTATUS). */
    public String getPickStatus(String columnID) throws Exception {
        // A missing PICKSTATUS, or any value other than Boolean TRUE, gives "false".
        return String.valueOf(Boolean.TRUE.equals(getColumnDetails(Long.valueOf(columnID)).get("PICKSTATUS")));
    }

    /** The chart types, without those whose id is listed. */
    public static DataObject getChartTypes(Long[] removeIDs) throws Exception {
        DataObject dobj = DataAccess.get("ReportChartTypes", (Criteria) null);
        if (removeIDs != null && dobj.containsTable("ReportChartTypes")) {
            List remove = Arrays.asList(removeIDs);
            List<Row> drop = new ArrayList<Row>();
            for (Iterator it = dobj.getRows("ReportChartTypes"); it.hasNext();) {
                Row row = (Row) it.next();
                Object id = row.get(1);
                // The id is read by position and widened to a Long, so an Integer id still matches
                // the Long entries of removeIDs.
                if (id != null && remove.contains(Long.valueOf(((Number) id).longValue()))) {
                    drop.add(row);
                }
            }
            // Matching rows are collected first and deleted afterwards, so no row is deleted while
            // the iterator walks the table.
            for (Row row : drop) {
                dobj.deleteRow(row);
            }
        }
        return dobj;
    }

    public static boolean isOutgoingMailConfigured() throws Exception {
        DataObject dobj = DataAccess.get("OutgoingMailServer", (Criteria) null);
        // Mail counts as configured only when an OutgoingMailServer row exists and its HOSTNAME is
        // set.
        return dobj.containsTable("OutgoingMailServer") && dobj.getFirstValue("OutgoingMailServer", "HOSTNAME") != null;
    }

    /** Folder id to name of the user's own folders and the shared ones. */
    public HashMap getFolderNames(Long userID) throws Exception {
        DataObject dobj = DataAccess.get("CustomReport_Folder", (Criteria) null);
        HashMap folders = new LinkedHashMap();
        if (dobj.containsTable("CustomReport_Folder")) {
            for (Iterator it = dobj.getRows("CustomReport_Folder"); it.hasNext();) {
                Row row = (Row) it.next();
                Object owner = row.get("OWNERID");
                // A folder with no owner is shared and listed for everyone. LinkedHashMap keeps
                // the rows in the order they were read.
                if (owner == null || owner.equals(userID)) {
                    folders.put(row.get("FOLDER_ID"), row.get("FOLDER_NAME"));
                }
            }
        }
        return folders;
    }

    /** Runs the query, its values as parameters, and answers its rows as a table model, columns named by their labels. */
    public CVTableModel getTableModel(SelectQueryImpl query) throws Exception {
        List<Object> params = new ArrayList<Object>();
        // toSQL collects the query's values into params, which prepare binds in place of the
        // statement's placeholders.
        String sql = query.toSQL(params);
        // The resources are closed in reverse order, result set first, even when reading a row
        // fails.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement st = RelationalAPI.prepare(conn, sql, params, null);
             ResultSet rs = st.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                // JDBC columns count from 1. Labels are used, so a column alias names its model
                // column.
                names[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            // The last count is kept at 1 or more, so an empty result passes 1 rather than 0.
            return new CVTableModelImpl(names, rows, 1, rows.size(), Math.max(rows.size(), 1), null);
        }
    }

    /** Deletes the generated report files kept in the folder. */
    public void clearReportCache(File dir) {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted. Subfolders are always left in place.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }
}
