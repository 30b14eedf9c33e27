// Stand-in for the custom-view table model: the rows a query returned, by row and column index.
package com.adventnet.model.table;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

public interface CVTableModel extends TableNavigatorModel {

    int getRowCount();

    int getColumnCount();

    Object getValueAt(int row, int column);

    /** The row as a map of column name to value, in column order. */
    Object getRow(long row);

    void showRange(long fromIndex, long toIndex);
}
