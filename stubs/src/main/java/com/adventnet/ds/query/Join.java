// Stand-in for the maker's persistence framework (not available): a join of a query, by pairs of
// columns or by a criteria. Type 2 is an inner join, type 1 a left outer join.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Join implements Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String baseTableAlias;
    private final String referencedTable;
    private final String referencedTableAlias;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns,
            baseTable.getTableAlias(), referencedTable.getTableAlias(), joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
                String baseTableAlias, String referencedTableAlias, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(baseTable, baseTable, referencedTable, referencedTable, criteria, joinType);
    }

    public Join(String baseTable, String baseTableAlias, String referencedTable, String referencedTableAlias,
                Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.baseTableAlias = baseTableAlias;
        this.referencedTable = referencedTable;
        this.referencedTableAlias = referencedTableAlias;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getReferencedTableName() {
        return referencedTable;
    }

    public String getReferencedTableAlias() {
        return referencedTableAlias;
    }

    public String[] getBaseTableColumns() {
        return baseColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedColumns;
    }

    String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder(joinType == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
        sb.append(new Table(referencedTable, referencedTableAlias).toSQL()).append(" ON ");
        if (criteria != null) {
            return sb.append(criteria.toSQL(params)).toString();
        }
        for (int i = 0; i < baseColumns.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(baseTableAlias).append('.').append(baseColumns[i])
                .append(" = ").append(referencedTableAlias).append('.').append(referencedColumns[i]);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return baseTableAlias.equalsIgnoreCase(j.baseTableAlias) && referencedTableAlias.equalsIgnoreCase(j.referencedTableAlias)
            && referencedTable.equalsIgnoreCase(j.referencedTable) && joinType == j.joinType
            && Arrays.equals(baseColumns, j.baseColumns) && Arrays.equals(referencedColumns, j.referencedColumns)
            && String.valueOf(criteria).equals(String.valueOf(j.criteria));
    }

    public int hashCode() {
        return referencedTableAlias.toUpperCase().hashCode();
    }

    public String toString() {
        return toSQL(new java.util.ArrayList<Object>());
    }
}
