// Stand-in for the maker's persistence framework (not available): a table of a query, with an optional alias.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    String toSQL() {
        return tableName.equalsIgnoreCase(tableAlias) ? tableName : tableName + " " + tableAlias;
    }

    public String toString() {
        return toSQL();
    }
}
