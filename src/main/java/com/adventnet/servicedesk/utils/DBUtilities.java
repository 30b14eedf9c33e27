package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single-table reads and writes that the screens share: one value, one column, key/value maps and
 * rows as hashtables, all through the persistence layer.
 */
public class DBUtilities {
    private static DBUtilities instance = null;
    private static final Logger logger = Logger.getLogger(DBUtilities.class.getName());

    public static synchronized DBUtilities getInstance() {
        if (instance == null) {
            instance = new DBUtilities();
        }
        return instance;
    }

    private PersistenceRemote persistence() throws Exception {
        return ResourcesUtil.getInstance().getPersistenceRemote();
    }

    /** Every column of the table's rows that meet the criteria; a table the criteria names is joined by its foreign key. */
    private SelectQuery allColumns(String tableName, Criteria criteria) {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        if (criteria != null) {
            List<String> tables = new ArrayList<String>();
            criteria.collectTables(tables);
            for (String other : tables) {
                List<ForeignKeyDefinition> keys = other.equalsIgnoreCase(tableName) ? null : MetaDataUtil.getForeignKeys(tableName, other);
                if (keys != null) {
                    ForeignKeyDefinition fk = keys.get(0);
                    boolean slave = fk.getSlaveTableName().equalsIgnoreCase(tableName);
                    List mine = slave ? fk.getFkColumns() : fk.getFkRefColumns();
                    List theirs = slave ? fk.getFkRefColumns() : fk.getFkColumns();
                    sq.addJoin(new Join(tableName, other, (String[]) mine.toArray(new String[0]), (String[]) theirs.toArray(new String[0]), Join.INNER_JOIN));
                }
            }
            sq.setCriteria(criteria);
        }
        return sq;
    }

    /** Rows of the table that match the criteria (all rows when it is null). */
    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        return persistence().get(allColumns(tableName, criteria));
    }

    public DataObject getRows(SelectQuery query) throws Exception {
        return persistence().get(query);
    }

    private List<Row> rowList(DataObject dobj, String tableName, Criteria criteria) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        if (dobj == null || !dobj.containsTable(tableName)) {
            return rows;
        }
        Iterator it = criteria == null ? dobj.getRows(tableName) : dobj.getRows(tableName, criteria);
        while (it.hasNext()) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    /** The column's value in the first matching row, or null when no row matches. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        List<Row> rows = rowList(getRows(tableName, criteria), tableName, null);
        return rows.isEmpty() ? null : rows.get(0).get(columnName);
    }

    /** The column's values in every matching row. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
        return getResultVector(tableName, null, columnName, getRows(tableName, criteria));
    }

    /** As above, but the rows come from a DataObject that the caller already read. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName, DataObject dobj) throws Exception {
        Vector result = new Vector();
        for (Row row : rowList(dobj, tableName, criteria)) {
            result.add(row.get(columnName));
        }
        return result;
    }

    /** The valueColumn of the rows whose keyColumn is in keys, in the order of the keys. */
    public Vector getResultVector(String tableName, Criteria criteria, String keyColumn, String valueColumn, Vector keys) throws Exception {
        Vector result = new Vector();
        if (keys == null || keys.isEmpty()) {
            return result;
        }
        Criteria crit = new Criteria(Column.getColumn(tableName, keyColumn), keys.toArray(), QueryConstants.IN);
        crit = criteria == null ? crit : crit.and(criteria);
        HashMap values = new HashMap();
        for (Row row : rowList(getRows(tableName, crit), tableName, null)) {
            values.put(String.valueOf(row.get(keyColumn)), row.get(valueColumn));
        }
        for (Object key : keys) {
            Object value = values.get(String.valueOf(key));
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
        return getKeyValueListAsHashtable(tableName, null, criteria, keyColumn, valueColumn);
    }

    /** keyColumn to valueColumn of the matching rows of tableName, read through the join if one is given. */
    public Hashtable getKeyValueListAsHashtable(String tableName, Join join, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
        SelectQuery sq = allColumns(tableName, join == null ? criteria : null);
        if (join != null) {
            // the given join is the one the criteria's table comes through
            sq.addJoin(join);
            sq.setCriteria(criteria);
        }
        return keyValues(rowList(persistence().get(sq), tableName, null), keyColumn, valueColumn);
    }

    /** As above, from the rows of tableName in the given DataObject that match the criteria. */
    public Hashtable getKeyValueListAsHashtable(String tableName, Join join, Criteria criteria, String keyColumn, String valueColumn, DataObject dobj) throws Exception {
        return keyValues(rowList(dobj, tableName, criteria), keyColumn, valueColumn);
    }

    private static Hashtable keyValues(List<Row> rows, String keyColumn, String valueColumn) {
        Hashtable result = new Hashtable();
        for (Row row : rows) {
            Object key = row.get(keyColumn);
            Object value = row.get(valueColumn);
            if (key != null && value != null) {
                result.put(key, value);
            }
        }
        return result;
    }

    private Hashtable rowAsHashtable(Row row) {
        Hashtable hash = new Hashtable();
        for (Object col : row.getColumns()) {
            Object value = row.get((String) col);
            if (value != null) {
                hash.put(col, value);
            }
        }
        return hash;
    }

    /** Each row of the table in the DataObject as a column-to-value hashtable. */
    public Vector createRowHash(DataObject dobj, String tableName) throws Exception {
        Vector result = new Vector();
        for (Row row : rowList(dobj, tableName, null)) {
            result.add(rowAsHashtable(row));
        }
        return result;
    }

    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria) throws Exception {
        return createRowHash(getRows(tableName, criteria), tableName);
    }

    /** Sorted on one column; count -1 reads every row. */
    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria, String sortColumn, boolean ascending, int count) throws Exception {
        Vector cols = new Vector();
        cols.add(sortColumn);
        Vector order = new Vector();
        order.add(Boolean.valueOf(ascending));
        return getResultAsVectorOfHashtable(tableName, criteria, cols, order, count);
    }

    /** Sorted on the columns in turn, each ascending when its Boolean in order is true; count -1 reads every row. */
    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria, Vector sortColumns, Vector order, int count) throws Exception {
        SelectQuery sq = allColumns(tableName, criteria);
        for (int i = 0; sortColumns != null && i < sortColumns.size(); i++) {
            boolean asc = order == null || i >= order.size() || ((Boolean) order.get(i)).booleanValue();
            sq.addSortColumn(new SortColumn(Column.getColumn(tableName, (String) sortColumns.get(i)), asc));
        }
        if (count > 0) {
            sq.setRange(new Range(1, count));
        }
        return createRowHash(persistence().get(sq), tableName);
    }

    /** Runs the given SQL and maps its first column to its second. */
    public Hashtable getResultAsHashtable(String sql) throws Exception {
        Hashtable result = new Hashtable();
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            st = con.createStatement();
            rs = st.executeQuery(sql);
            while (rs.next()) {
                Object key = rs.getObject(1);
                Object value = rs.getObject(2);
                if (key != null && value != null) {
                    result.put(key, value);
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (st != null) {
                st.close();
            }
            if (con != null) {
                con.close();
            }
        }
        return result;
    }

    /** returnColumn of the first row whose column equals value, as a string; null when none. */
    public String getSingleValueForField(String tableName, String columnName, String value, String returnColumn) throws Exception {
        Object result = getResultObject(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL, false), returnColumn);
        return result == null ? null : result.toString();
    }

    public boolean insertRecord(String tableName, Hashtable values) throws Exception {
        Row row = new Row(tableName);
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String col = (String) e.nextElement();
            row.set(col, values.get(col));
        }
        DataObject dobj = persistence().constructDataObject();
        dobj.addRow(row);
        persistence().add(dobj);
        return true;
    }

    /** Sets one column in every matching row (every row of the table when criteria is null). */
    public boolean updateColumnStatus(String tableName, String columnName, Object value, Criteria criteria) throws Exception {
        UpdateQueryImpl uq = new UpdateQueryImpl(tableName);
        uq.setUpdateColumn(columnName, value);
        return update(uq, criteria);
    }

    public boolean updateColumnStatus(String tableName, Hashtable values, Criteria criteria) throws Exception {
        UpdateQueryImpl uq = new UpdateQueryImpl(tableName);
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String col = (String) e.nextElement();
            uq.setUpdateColumn(col, values.get(col));
        }
        return update(uq, criteria);
    }

    private boolean update(UpdateQueryImpl uq, Criteria criteria) throws Exception {
        if (criteria != null) {
            uq.setCriteria(criteria);
        }
        persistence().update(uq);
        return true;
    }

    public void deleteRecord(Criteria criteria) throws Exception {
        persistence().delete(criteria);
    }

    /** Deletes the rows of the row's table that have every value set in the row. */
    public void delete(Row row) throws Exception {
        Criteria crit = null;
        for (Object col : row.getColumns()) {
            Object value = row.get((String) col);
            if (value != null) {
                Criteria c = new Criteria(Column.getColumn(row.getOriginalTableName(), (String) col), value, QueryConstants.EQUAL);
                crit = crit == null ? c : crit.and(c);
            }
        }
        if (crit != null) {
            persistence().delete(crit);
        }
    }

    /** Doubles single quotes so the text can stand inside a quoted SQL literal. */
    public static String getEscapedString(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    private Integer getModeID(String modeName) throws Exception {
        return (Integer) getResultObject("ModeDefinition", new Criteria(Column.getColumn("ModeDefinition", "MODENAME"), modeName, QueryConstants.EQUAL, false), "MODEID");
    }

    /** The mode that requests created from mail get. */
    public Integer getEmailModeID(Long departmentID) throws Exception {
        return getModeID("E-Mail");
    }

    /** The mode that requests created from the web form get. */
    public Integer getWebFormModeID(Long departmentID) throws Exception {
        return getModeID("Web Form");
    }

    /** The department (site) that the requester belongs to, or null. */
    public Integer getDepartmentOfRequester(Long userID) throws Exception {
        return (Integer) getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL), "DEPTID");
    }

    /** The technician that requests of this category are assigned to, or null. */
    public Long getOwnerForCategory(Integer categoryID) throws Exception {
        if (categoryID == null) {
            return null;
        }
        return (Long) getResultObject("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL), "TECHNICIANID");
    }

    /** Product type name to (product id to product name), for the query's rows that match the criteria. */
    public TreeMap<String, TreeMap<String, String>> getProductListSelectQuery(SelectQuery sql, Criteria criteria) throws Exception {
        if (criteria != null) {
            sql.setCriteria(criteria);
        }
        DataObject dobj = persistence().get(sql);
        HashMap typeNames = new HashMap();
        for (Row row : rowList(dobj, "ComponentType", null)) {
            typeNames.put(row.get("COMPONENTTYPEID"), row.get("COMPONENTTYPENAME"));
        }
        TreeMap<String, TreeMap<String, String>> result = new TreeMap<String, TreeMap<String, String>>();
        for (Row row : rowList(dobj, "ComponentDefinition", null)) {
            String type = String.valueOf(typeNames.get(row.get("COMPONENTTYPEID")));
            TreeMap<String, String> products = result.get(type);
            if (products == null) {
                products = new TreeMap<String, String>();
                result.put(type, products);
            }
            products.put(String.valueOf(row.get("COMPONENTID")), (String) row.get("COMPONENTNAME"));
        }
        return result;
    }

    /** The department's products that are not deleted, and the given products even if deleted. */
    public TreeMap getProductList(Long departmentID, String[] productIDs) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentDefinition"));
        sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        Criteria crit = new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        if (productIDs != null && productIDs.length > 0) {
            Integer[] ids = new Integer[productIDs.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Integer.valueOf(productIDs[i]);
            }
            crit = crit.or(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), ids, QueryConstants.IN));
        }
        logger.log(Level.FINE, "product list criteria {0}", crit);
        return getProductListSelectQuery(sql, crit);
    }
}
