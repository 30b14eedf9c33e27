// Stand-in for the maker's persistence framework (not available): a column of a query, with an
// optional alias, optionally made distinct or taken as COUNT (an Integer, as the callers read it), MAX or MIN.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable, Cloneable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private boolean distinct;
    private String function;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    private Column aggregate(String function) {
        Column c = copy();
        c.function = function;
        return c;
    }

    public Column distinct() {
        Column c = copy();
        c.distinct = true;
        return c;
    }

    private Column copy() {
        return (Column) clone();
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** On a COUNT, MAX or MIN column this names the result; the column it counts stays. */
    public void setColumnName(String columnName) {
        if (function != null) {
            this.columnAlias = columnName;
        } else {
            this.columnName = columnName;
        }
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The column as it stands in SQL, without its alias. */
    String toSQL(java.util.List<Object> params) {
        String s = tableAlias == null ? columnName : tableAlias + "." + columnName;
        if (distinct) {
            s = "DISTINCT " + s;
        }
        // a count comes back as an Integer, as the callers read it
        return "COUNT".equals(function) ? "CAST(COUNT(" + s + ") AS INT)" : function != null ? function + "(" + s + ")" : s;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column c = (Column) o;
        return String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(c.tableAlias))
            && String.valueOf(columnName).equalsIgnoreCase(String.valueOf(c.columnName))
            && String.valueOf(columnAlias).equalsIgnoreCase(String.valueOf(c.columnAlias))
            && String.valueOf(function).equals(String.valueOf(c.function)) && distinct == c.distinct;
    }

    public int hashCode() {
        return String.valueOf(columnName).toUpperCase().hashCode();
    }

    public String toString() {
        return toSQL(null) + (columnAlias != null ? " AS " + columnAlias : "");
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
