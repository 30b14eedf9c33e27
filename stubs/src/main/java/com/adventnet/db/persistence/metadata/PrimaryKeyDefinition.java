// Stand-in for the maker's persistence framework (not available): the primary key of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {
    private String name;
    private final List<String> columns = new ArrayList<String>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addColumnName(String columnName) {
        columns.add(columnName);
    }

    public List getColumnList() {
        return columns;
    }
}
