// Stand-in for the web-client framework's table sort column: which model column a table is sorted on, and the direction.
package com.adventnet.beans.xtable;

public class SortColumn {

    private final int columnIndex;
    private final boolean ascending;

    public SortColumn(int columnIndex, boolean ascending) {
        this.columnIndex = columnIndex;
        this.ascending = ascending;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public boolean isAscending() {
        return ascending;
    }
}
