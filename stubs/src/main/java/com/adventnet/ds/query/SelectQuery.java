// Stand-in for the maker's persistence framework (not available): a SELECT built from tables,
// joins, columns, a criteria, sort columns, a range and a GROUP BY.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public interface SelectQuery extends java.io.Serializable {
    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    List getSelectColumns();

    void removeSelectColumn(int index);

    void addJoin(Join join);

    List getJoins();

    List getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(ArrayList<SortColumn> sortColumns);

    List getSortColumns();

    void removeSortColumn(int index);

    void removeSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    void addGroupByColumn(Column column);

    List getGroupByColumns();

    void removeGroupByColumn(int index);

    Object clone();
}
