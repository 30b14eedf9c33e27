// Stand-in for the web-client framework's paged table model: the page shown, the total and the sort order.
package com.adventnet.idioms.tablenavigator;

import com.adventnet.beans.xtable.SortColumn;

public interface TableNavigatorModel {

    String getColumnName(int column);

    long getStartIndex();

    long getEndIndex();

    long getPageLength();

    long getTotalRecordsCount();

    SortColumn[] getModelSortedColumns();
}
