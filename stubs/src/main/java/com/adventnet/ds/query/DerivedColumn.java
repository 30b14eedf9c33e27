// Stand-in for the maker's persistence framework (not available): a column whose value is a sub-query.
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    String toSQL(List<Object> params) {
        return "(" + ((SelectQueryImpl) subQuery).toSQL(params) + ")";
    }
}
