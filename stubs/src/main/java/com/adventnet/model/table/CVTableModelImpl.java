// Stand-in for the custom-view table model: holds the rows that CustomViewManager fetched for a query (one page of it
// when the query has a range) with the total count, and shows a window of them. As a list of column-to-value maps it is
// also shown as a table by the generic view.
package com.adventnet.model.table;

import com.adventnet.beans.xtable.SortColumn;
import com.adventnet.model.table.internal.CVTableModelRow;

import java.util.AbstractList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CVTableModelImpl extends AbstractList<Map<String, Object>> implements CVTableModel {

    private final String[] columnNames;
    private final List<Object[]> rows;
    /** Index (1-based) of rows.get(0) within the whole result. */
    private final long firstIndex;
    private final long total;
    private final long pageLength;
    private SortColumn[] sortColumns;
    private long shownFrom;
    private long shownTo;

    public CVTableModelImpl(String[] columnNames, List<Object[]> rows, long firstIndex, long total, long pageLength, SortColumn[] sortColumns) {
        this.columnNames = columnNames;
        this.rows = rows;
        this.firstIndex = firstIndex;
        this.total = total;
        this.pageLength = pageLength;
        this.sortColumns = sortColumns;
        showRange(firstIndex, firstIndex + rows.size() - 1);
    }

    public void showRange(long fromIndex, long toIndex) {
        shownFrom = Math.max(fromIndex, firstIndex);
        shownTo = Math.min(toIndex, firstIndex + rows.size() - 1);
    }

    public int getRowCount() {
        return (int) Math.max(0, shownTo - shownFrom + 1);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    /** Index of the column with this name (alias), or -1. */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public Object getValueAt(int row, int column) {
        return rows.get((int) (shownFrom - firstIndex) + row)[column];
    }

    public CVTableModelRow getCVTableModelRow(int row) {
        return new CVTableModelRow(rows.get((int) (shownFrom - firstIndex) + row));
    }

    public long getStartIndex() {
        return shownFrom;
    }

    public long getEndIndex() {
        return shownTo;
    }

    public long getPageLength() {
        return pageLength;
    }

    public long getTotalRecordsCount() {
        return total;
    }

    public SortColumn[] getModelSortedColumns() {
        return sortColumns;
    }

    public void setModelSortedColumns(SortColumn[] sortColumns) {
        this.sortColumns = sortColumns;
    }

    public Object getRow(long row) {
        return get((int) row);
    }

    public Map<String, Object> get(int row) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int c = 0; c < columnNames.length; c++) {
            map.put(columnNames[c], getValueAt(row, c));
        }
        return map;
    }

    public int size() {
        return getRowCount();
    }
}
