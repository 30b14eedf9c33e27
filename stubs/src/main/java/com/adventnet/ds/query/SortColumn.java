// Stand-in for the maker's persistence framework (not available): an ORDER BY column.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(new Column(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean equals(Object o) {
        return o instanceof SortColumn && ((SortColumn) o).column.equals(column) && ((SortColumn) o).ascending == ascending;
    }

    public int hashCode() {
        return column.hashCode();
    }
}
