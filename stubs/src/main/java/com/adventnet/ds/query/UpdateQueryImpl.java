// Stand-in for the maker's persistence framework (not available): the UpdateQuery that callers
// build; it writes itself as SQL with its values as JDBC parameters.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sb.append(i++ > 0 ? ", " : "").append(e.getKey()).append(" = ?");
            params.add(e.getValue());
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sb.toString();
    }
}
