// Stand-in for the maker's persistence framework (not available): the GROUP BY columns of a query.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {
    final List<Column> columns;

    public GroupByClause(List columns) {
        this.columns = new ArrayList<Column>(columns);
    }
}
