// Stand-in for the maker's persistence framework (not available): a table's columns, primary key
// and foreign keys; read from the database (MetaDataUtil) or built by a caller to create a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable {
    private String tableName;
    private String displayName;
    private String description;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columns.add(column);
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }
}
