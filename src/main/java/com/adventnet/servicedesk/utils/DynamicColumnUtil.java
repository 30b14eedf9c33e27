package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;

/**
 * Additional (user-defined) fields. Each module's fields table holds the columns UDF_CHAR1..n
 * (text), UDF_LONG1..n (numeric) and UDF_DATE1..n (date/time); a field takes a free one of its
 * type and is described by a ColumnAliases row of its department. Forms and request templates
 * refer to the field by the column name in lower case.
 */
public class DynamicColumnUtil {

    private static final DynamicColumnUtil INSTANCE = new DynamicColumnUtil();

    /** Module names of the additional-field pages and their fields tables. */
    private static final Properties MODULE_TABLES = new Properties();

    static {
        MODULE_TABLES.setProperty("requests", "WorkOrder_Fields");
        MODULE_TABLES.setProperty("timeEntry", "TimeEntry_Fields");
        MODULE_TABLES.setProperty("product", "Product_Fields");
        MODULE_TABLES.setProperty("account", "Customer_Fields");
        MODULE_TABLES.setProperty("sales", "Sales_Fields");
        MODULE_TABLES.setProperty("contact", "Requester_Fields");
        MODULE_TABLES.setProperty("supportrep", "Technician_Fields");
        MODULE_TABLES.setProperty("globalContact", "GlobalContact_Fields");
        MODULE_TABLES.setProperty("globalSupportRep", "GlobalSupportRep_Fields");
        MODULE_TABLES.setProperty("globalAccount", "GlobalAccount_Fields");
        MODULE_TABLES.setProperty("solution", "Solution_Fields");
    }

    private DynamicColumnUtil() {
    }

    public static DynamicColumnUtil getInstance() {
        return INSTANCE;
    }

    private PersistenceRemote persistence() throws Exception {
        return ResourcesUtil.getInstance().getPersistenceRemote();
    }

    /**
     * The first column of the submitted type ("dataType": CHAR, LONG or DATE) that no field of the
     * department uses in the submitted module's table, or "CanNotBeAdded" when all are taken.
     * Modules have 12 text and 4 numeric and date/time columns; requests have as many as the
     * GlobalConfig category RequestUDFCount says, else 40, 10 and 10.
     */
    public String getUDFColumnName(HttpServletRequest request, Long departmentID) throws Exception {
        String module = request.getParameter("module");
        String dataType = request.getParameter("dataType");
        String tableName = MODULE_TABLES.getProperty(module);
        int count = "CHAR".equals(dataType) ? 12 : 4;
        if ("requests".equals(module)) {
            String configured = ServiceDeskUtil.getInstance().getGlobalConfigValue("RequestUDFCount", dataType);
            count = configured != null ? Integer.parseInt(configured) : ("CHAR".equals(dataType) ? 40 : 10);
        }
        DataObject used = persistence().get("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ColumnAliases", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)));
        for (int i = 1; i <= count; i++) {
            String columnName = "UDF_" + dataType + i;
            if (used.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL)) == null) {
                return columnName;
            }
        }
        return "CanNotBeAdded";
    }

    /**
     * The search-index names ("udfchar3", "udflong1") of the text and numeric columns that a field
     * of any department uses in the table; date/time fields are not indexed.
     */
    public List getUDFColumnForSearch(String tableName) throws Exception {
        DataObject fields = persistence().get("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "Date/Time Field", QueryConstants.NOT_EQUAL)));
        List names = new ArrayList();
        Iterator it = fields.getRows("ColumnAliases");
        while (it.hasNext()) {
            String name = ((String) ((Row) it.next()).get("COLUMNNAME")).replace("_", "").toLowerCase();
            if (name.startsWith("udfchar") || name.startsWith("udflong")) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** The new request field gets the department's WorkOrder form permissions, all off. */
    public void insertFormCustomizerEntries(String columnName, Long departmentID) throws Exception {
        Row row = new Row("Form_Customizer");
        row.set("FORM_NAME", "WorkOrder");
        row.set("FIELD_NAME", columnName.toLowerCase());
        row.set("MANDATORY", false);
        row.set("EDIT", false);
        row.set("VIEWABLE", false);
        row.set("DEPARTMENTID", departmentID);
        DataObject dataObject = persistence().constructDataObject();
        dataObject.addRow(row);
        persistence().add(dataObject);
    }

    /**
     * Every request template of the department gets an entry for the new field, not mandatory,
     * without default values and not yet placed in either view.
     */
    public void insertReqTemplateCustomizerEntries(String columnName, Long departmentID) throws Exception {
        DataObject templates = persistence().get("RequestTemplate_List",
                new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
        DataObject dataObject = persistence().constructDataObject();
        Iterator it = templates.getRows("RequestTemplate_List");
        while (it.hasNext()) {
            Row row = new Row("RequestTemplate_Customizer");
            row.set("TEMPLATEID", ((Row) it.next()).get("TEMPLATEID"));
            row.set("FIELD_NAME", columnName.toLowerCase());
            row.set("MANDATORY_REQ", false);
            row.set("MANDATORY_TECH", false);
            row.set("MANDATORY_ACC", false);
            row.set("DEFAULT_VALUE_TECH", "");
            row.set("DEFAULT_VALUE_ACC", "");
            row.set("DEFAULT_VALUE_REQ", "");
            dataObject.addRow(row);
        }
        if (!dataObject.isEmpty()) {
            persistence().add(dataObject);
        }
    }

    /**
     * Nothing is stored: the list views name their additional-field columns in the view registry
     * and take each column's header, and whether it is shown, from its ColumnAliases row.
     */
    public void insertListviewCustomizerEntries(String columnName, String module, String dataType, Long departmentID) {
    }

    /** As insertListviewCustomizerEntries, for the solution list views. */
    public void insertSolListviewCustomizerEntries(String columnName, String module, String dataType, Long departmentID) {
    }

    /**
     * Removes the field: its pick-list values and, for request fields, its form and request
     * template entries in the department, then its ColumnAliases row, which frees the column.
     */
    public void deleteUDFColumn(String module, Long columnAliasID, Long departmentID) throws Exception {
        Row alias = persistence().get("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASID"), columnAliasID, QueryConstants.EQUAL)).getFirstRow("ColumnAliases");
        String tableName = (String) alias.get("TABLENAME");
        String columnName = (String) alias.get("COLUMNNAME");
        persistence().delete(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("UDF_PickListValues", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)));
        if ("requests".equals(module)) {
            String fieldName = columnName.toLowerCase();
            persistence().delete(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Form_Customizer", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)));
            DataObject templates = persistence().get("RequestTemplate_List",
                    new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
            List templateIDs = new ArrayList();
            Iterator it = templates.getRows("RequestTemplate_List");
            while (it.hasNext()) {
                templateIDs.add(((Row) it.next()).get("TEMPLATEID"));
            }
            if (!templateIDs.isEmpty()) {
                persistence().delete(new Criteria(Column.getColumn("RequestTemplate_Customizer", "FIELD_NAME"), fieldName, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("RequestTemplate_Customizer", "TEMPLATEID"), templateIDs.toArray(), QueryConstants.IN)));
            }
        }
        persistence().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASID"), columnAliasID, QueryConstants.EQUAL));
    }
}
