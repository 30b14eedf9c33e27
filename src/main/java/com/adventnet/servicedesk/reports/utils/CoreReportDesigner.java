package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * The custom-report designer: one user's report definition (module, display columns, criteria,
 * names) and the report's SelectQuery built from the report tables (Report_Modules,
 * ReportSubModules, ReportColumnDetails). A saved report keeps its module and its query
 * (CustomReport_Details.MODULE_ID, QUERYID); generating limits the query to what the runner may
 * see (alterCustomReportSQL), runs it and writes the rows to an HTML file.
 */
public class CoreReportDesigner {

    /** Comparator of each ReportCriteria id; ids 20 to 25 compare dates given in milliseconds. */
    private static final int[] COMPARATORS = new int[26];

    static {
        int[][] pairs = {{1, QueryConstants.EQUAL}, {2, QueryConstants.NOT_EQUAL}, {3, QueryConstants.LIKE},
            {4, QueryConstants.NOT_LIKE}, {5, QueryConstants.LIKE}, {6, QueryConstants.LIKE},
            {7, QueryConstants.GREATER_THAN}, {8, QueryConstants.LESS_THAN}, {20, QueryConstants.LESS_THAN},
            {21, QueryConstants.GREATER_THAN}, {22, QueryConstants.LESS_EQUAL}, {23, QueryConstants.GREATER_EQUAL},
            {24, QueryConstants.EQUAL}, {25, QueryConstants.NOT_EQUAL}};
        for (int[] p : pairs) {
            COMPARATORS[p[0]] = p[1];
        }
    }

    /** The aliases that the department rules of CustomReportDesigner give the modules' tables. */
    private static final Map<String, String> ALIASES = Map.of("WorkOrder", "wo", "Customer", "cust", "AaaUser", "aaauser", "Solution", "solution",
        "WorkOrderStates", "wos", "WorkOrder_Account", "woacc");

    /** REPORTTYPE_ID of a report built here from columns and criteria (2 is a query report). */
    private static final Long TABULAR_REPORT = 1L;

    private Long userID;
    private Long moduleID;
    private String reportName;
    private String reportTitle;
    private String reportDesc;
    private Long folderId;
    private String reportVisibility;
    private Long[] displayColumnList = new Long[0];
    private ArrayList criteriaDetails = new ArrayList();
    private String preDateFilterType;
    private Long dateFilterColumn;
    private String dateFilterType;
    private String preFromDate;
    private String preToDate;
    private Hashtable chartProperties = new Hashtable();
    /** Per column of the last report run: true where its ReportColumnDetails DATA_TYPE is a date. */
    private boolean[] dateColumns = new boolean[0];

    public CoreReportDesigner() {
    }

    public CoreReportDesigner(Long userId) {
        setUserID(userId);
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getModuleID() {
        return moduleID;
    }

    public void setModuleID(Long moduleID) {
        this.moduleID = moduleID;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setReportDesc(String reportDesc) {
        this.reportDesc = reportDesc;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    /** "private" keeps the report to its owner; anything else shares it. */
    public void setReportVisibility(String reportVisibility) {
        this.reportVisibility = reportVisibility;
    }

    public void setDisplayColumnList(Long[] displayColumnList) {
        this.displayColumnList = displayColumnList == null ? new Long[0] : displayColumnList;
    }

    public ArrayList getCriteriaDetails() {
        return criteriaDetails;
    }

    public void setCriteriaDetails(ArrayList criteriaDetails) {
        this.criteriaDetails = criteriaDetails == null ? new ArrayList() : criteriaDetails;
    }

    public String getPreDateFilterType() {
        return preDateFilterType;
    }

    public void setPreDateFilterType(String preDateFilterType) {
        this.preDateFilterType = preDateFilterType;
    }

    public Long getDateFilterColumn() {
        return dateFilterColumn;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public String getPreFromDate() {
        return preFromDate;
    }

    public String getPreToDate() {
        return preToDate;
    }

    public Hashtable getChartProperties() {
        return chartProperties;
    }

    /**
     * The report's query: the module's base table, a left join to each other submodule that a
     * display or criteria column lives in (along the path its ReportColumnDetails links give), the
     * display columns under their display names, and, when withCriteria, the criteria joined by
     * their match types. Answers "select_query_object". Date criteria (ids 20 to 25) take
     * milliseconds or yyyy-MM-dd.
     */
    public Hashtable getQuery(Locale locale, boolean withCriteria) throws Exception {
        Object baseSmid = getBaseSubModule();
        String baseTable = tableOf(baseSmid);
        SelectQueryImpl query = new SelectQueryImpl(new Table(baseTable, alias(baseTable)));
        Map<Object, String[]> joined = new LinkedHashMap<Object, String[]>();
        joined.put(baseSmid, new String[] {baseTable, alias(baseTable)});
        for (Long columnId : displayColumnList) {
            String[] col = getColumn(columnId, query, joined);
            String name = col[2];
            try {
                name = ResourcesUtil.getInstance().getResourceBundle(locale).getString(name);
            } catch (Exception e) {
                // the display name is shown as it is stored
            }
            query.addSelectColumn(Column.getColumn(col[3], col[1], name));
        }
        if (withCriteria) {
            Criteria crit = null;
            for (Object o : criteriaDetails) {
                CriteriaDetails cd = (CriteriaDetails) o;
                String[] col = getColumn(cd.columnID, query, joined);
                int id = Integer.parseInt(cd.criteriaID);
                Object value = cd.value;
                if (id == 3 || id == 4) {
                    value = "*" + cd.value + "*";
                } else if (id == 5) {
                    value = cd.value + "*";
                } else if (id == 6) {
                    value = "*" + cd.value;
                } else if (id >= 20) {
                    value = cd.value.matches("-?\\d+") ? Long.valueOf(cd.value) : new SimpleDateFormat("yyyy-MM-dd").parse(cd.value).getTime();
                }
                Criteria c = new Criteria(Column.getColumn(col[3], col[1]), value, COMPARATORS[id]);
                crit = crit == null ? c : "OR".equalsIgnoreCase(cd.matchType) ? crit.or(c) : crit.and(c);
            }
            query.setCriteria(crit);
        }
        Hashtable result = new Hashtable();
        result.put("select_query_object", query);
        return result;
    }

    private static String alias(String table) {
        return ALIASES.getOrDefault(table, table);
    }

    /** The module's base submodule: its BASE_SMID, or its parent's. */
    private Object getBaseSubModule() throws Exception {
        DataObject mod = DataAccess.get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleID, QueryConstants.EQUAL));
        if (!mod.containsTable("Report_Modules")) {
            throw new Exception("No report module " + moduleID);
        }
        Object smid = mod.getFirstValue("Report_Modules", "BASE_SMID");
        if (smid == null && mod.getFirstValue("Report_Modules", "PARENT_ID") != null) {
            mod = DataAccess.get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), mod.getFirstValue("Report_Modules", "PARENT_ID"), QueryConstants.EQUAL));
            smid = mod.getFirstValue("Report_Modules", "BASE_SMID");
        }
        return smid;
    }

    private static String tableOf(Object smid) throws Exception {
        DataObject sub = DataAccess.get("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), smid, QueryConstants.EQUAL));
        return (String) sub.getFirstValue("ReportSubModules", "TABLE_NAME");
    }

    /** [table, column, display name, table alias] of a report column; joins its submodule to the query once. */
    private String[] getColumn(Long columnId, SelectQueryImpl query, Map<Object, String[]> joined) throws Exception {
        DataObject col = DataAccess.get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL));
        if (!col.containsTable("ReportColumnDetails")) {
            throw new Exception("No report column " + columnId);
        }
        Row row = col.getFirstRow("ReportColumnDetails");
        String[] sub = join(row.get("SUBMODULE_ID"), query, joined);
        return new String[] {sub[0], (String) row.get("COLUMN_NAME"), (String) row.get("DISPLAY_NAME"), sub[1]};
    }

    /**
     * [table, alias] of a submodule, left joined to the query once. A column whose MAP2SUBMODULE
     * names the submodule links it: that column's own submodule is joined first, and the column
     * meets the first key column of this submodule's table. A submodule that no column links is
     * joined to the base table along the foreign key between the two. A table joined twice takes
     * its submodule id after its alias.
     */
    private String[] join(Object smid, SelectQueryImpl query, Map<Object, String[]> joined) throws Exception {
        if (joined.containsKey(smid)) {
            return joined.get(smid);
        }
        String table = tableOf(smid);
        String alias = alias(table);
        for (String[] j : joined.values()) {
            if (j[1].equals(alias)) {
                alias = alias + smid;
            }
        }
        DataObject link = DataAccess.get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), smid, QueryConstants.EQUAL));
        if (link.containsTable("ReportColumnDetails")) {
            Row row = link.getFirstRow("ReportColumnDetails");
            String[] from = join(row.get("SUBMODULE_ID"), query, joined);
            String key = (String) MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0);
            query.addJoin(new Join(from[0], table, new String[] {(String) row.get("COLUMN_NAME")}, new String[] {key}, from[1], alias, Join.LEFT_JOIN));
        } else {
            String[] base = joined.values().iterator().next();
            List<ForeignKeyDefinition> keys = MetaDataUtil.getForeignKeys(base[0], table);
            if (keys == null) {
                throw new Exception("No relation between " + base[0] + " and " + table);
            }
            ForeignKeyDefinition fk = keys.get(0);
            boolean baseIsSlave = fk.getSlaveTableName().equalsIgnoreCase(base[0]);
            List baseCols = baseIsSlave ? fk.getFkColumns() : fk.getFkRefColumns();
            List refCols = baseIsSlave ? fk.getFkRefColumns() : fk.getFkColumns();
            query.addJoin(new Join(base[0], table, (String[]) baseCols.toArray(new String[0]), (String[]) refCols.toArray(new String[0]),
                                   base[1], alias, Join.LEFT_JOIN));
        }
        String[] result = {table, alias};
        joined.put(smid, result);
        return result;
    }

    /**
     * Saves the report: its CustomReport_Details row (a new one, or the user's open report when
     * "&lt;user&gt;_reportId" is set) and its query. Answers the saved rows.
     */
    public DataObject saveReport(HttpServletRequest req) throws Exception {
        SelectQuery query = (SelectQuery) getQuery(ResourcesUtil.getInstance().getLocale(req), true).get("select_query_object");
        DataObject queryDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        QueryUtil.addSelectQueryIntoDO(query, queryDO);
        queryDO = ResourcesUtil.getInstance().getPersistenceRemote().add(queryDO);
        Object reportId = ReportUtil.getInstance().getUserReportProperties(userID + "_reportId");
        DataObject dobj = reportId == null ? null
            : DataAccess.get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
        Row row = dobj != null && dobj.containsTable("CustomReport_Details") ? dobj.getFirstRow("CustomReport_Details") : new Row("CustomReport_Details");
        row.set("OWNERID", userID);
        row.set("FOLDER_ID", folderId);
        row.set("REPORT_NAME", reportName);
        row.set("REPORTTYPE_ID", TABULAR_REPORT);
        row.set("MODULE_ID", moduleID);
        row.set("REPORT_DESC", reportDesc);
        row.set("IS_PUBLIC", Boolean.valueOf(!"private".equals(reportVisibility)));
        row.set("QUERYID", queryDO.getFirstValue("SelectQuery", "QUERYID"));
        if (dobj != null && dobj.containsTable("CustomReport_Details")) {
            dobj.updateRow(row);
            return ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
        }
        dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        dobj.addRow(row);
        return ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
    }

    /** Runs the saved report "reportId" of prop and writes its rows to an HTML table; answers the file's path. */
    public String generateReport(HttpServletRequest req, Properties prop) throws Exception {
        CVTableModel model = runReport(prop);
        StringBuilder html = new StringBuilder("<tr>");
        for (int c = 0; c < model.getColumnCount(); c++) {
            html.append("<th>").append(escape(model.getColumnName(c))).append("</th>");
        }
        html.append("</tr>\n");
        for (int r = 0; r < model.getRowCount(); r++) {
            html.append("<tr>");
            for (int c = 0; c < model.getColumnCount(); c++) {
                html.append("<td>").append(escape(value(model, r, c))).append("</td>");
            }
            html.append("</tr>\n");
        }
        return writeReport(prop, html);
    }

    public String generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        return generateReport(req, prop);
    }

    /**
     * Runs the saved report and writes a matrix: the values of its first column down, those of its
     * second across, and in each cell the number of rows that have both.
     */
    public String generateMatrixReport(HttpServletRequest req, Properties prop) throws Exception {
        CVTableModel model = runReport(prop);
        if (model.getColumnCount() < 2) {
            throw new Exception("A matrix report needs two columns");
        }
        Map<String, Map<String, Integer>> cells = new TreeMap<String, Map<String, Integer>>();
        TreeSet<String> across = new TreeSet<String>();
        for (int r = 0; r < model.getRowCount(); r++) {
            String down = String.valueOf(value(model, r, 0));
            String acr = String.valueOf(value(model, r, 1));
            across.add(acr);
            cells.computeIfAbsent(down, k -> new HashMap<String, Integer>()).merge(acr, 1, Integer::sum);
        }
        StringBuilder html = new StringBuilder("<tr><th>").append(escape(model.getColumnName(0))).append("</th>");
        for (String a : across) {
            html.append("<th>").append(escape(a)).append("</th>");
        }
        html.append("</tr>\n");
        for (Map.Entry<String, Map<String, Integer>> e : cells.entrySet()) {
            html.append("<tr><td>").append(escape(e.getKey())).append("</td>");
            for (String a : across) {
                html.append("<td>").append(e.getValue().getOrDefault(a, 0)).append("</td>");
            }
            html.append("</tr>\n");
        }
        return writeReport(prop, html);
    }

    public String generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        return generateMatrixReport(req, prop);
    }

    private CVTableModel runReport(Properties prop) throws Exception {
        DataObject dobj = DataAccess.get("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), Long.valueOf(prop.getProperty("reportId")), QueryConstants.EQUAL));
        if (!dobj.containsTable("CustomReport_Details")) {
            throw new Exception("No report " + prop.getProperty("reportId"));
        }
        Row report = dobj.getFirstRow("CustomReport_Details");
        reportName = (String) report.get("REPORT_NAME");
        moduleID = (Long) report.get("MODULE_ID");
        SelectQueryImpl query = (SelectQueryImpl) QueryUtil.getSelectQuery((Long) report.get("QUERYID"));
        List columns = query.getSelectColumns();
        dateColumns = new boolean[columns.size()];
        for (int c = 0; c < dateColumns.length; c++) {
            Column col = (Column) columns.get(c);
            SelectQueryImpl type = new SelectQueryImpl(new Table("ReportColumnDetails"));
            type.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"}, Join.INNER_JOIN));
            type.addJoin(new Join("ReportColumnDetails", "RDTDefinition", new String[] {"DATA_TYPE"}, new String[] {"TYPE_ID"}, Join.INNER_JOIN));
            type.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
            type.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), col.getColumnName(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), query.getTableName(col.getTableAlias()), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), "DATE", QueryConstants.EQUAL)));
            dateColumns[c] = !DataAccess.get(type).isEmpty();
        }
        return ReportUtil.getInstance().getTableModel(alterCustomReportSQL(query));
    }

    /** The cell's value; in a date column the milliseconds as a date and time in the runner's format. */
    private Object value(CVTableModel model, int r, int c) {
        Object value = model.getValueAt(r, c);
        return c < dateColumns.length && dateColumns[c] && value instanceof Number
            ? ServiceDeskUtil.getTimeAsString(userID, ((Number) value).longValue(), "") : value;
    }

    /** Limits a report's query to what its runner may see, before it runs; this designer shows every row. */
    public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql) throws Exception {
        return sql;
    }

    /** Writes the table to home/reports/&lt;reportId&gt;_&lt;time&gt;.html. */
    private String writeReport(Properties prop, StringBuilder rows) throws Exception {
        File dir = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "reports");
        dir.mkdirs();
        File file = new File(dir, prop.getProperty("reportId") + "_" + System.currentTimeMillis() + ".html");
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("<html><body><h3>" + escape(reportTitle != null ? reportTitle : reportName) + "</h3><table border=\"1\">");
            out.print(rows);
            out.println("</table></body></html>");
        }
        return file.getCanonicalPath();
    }

    private static String escape(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
