// Stand-in for the maker's persistence framework (not available): the SelectQuery that callers
// build; it writes itself as SQL with its values as JDBC parameters.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final List<Table> tables = new ArrayList<Table>();
    private final List<Column> selectColumns = new ArrayList<Column>();
    private final List<Join> joins = new ArrayList<Join>();
    private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private final List<Column> groupByColumns = new ArrayList<Column>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumn(Column column, int index) {
        selectColumns.add(index, column);
    }

    public List getSelectColumns() {
        return selectColumns;
    }

    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(new Table(join.getReferencedTableName(), join.getReferencedTableAlias()));
    }

    public List getJoins() {
        return joins;
    }

    public List getTableList() {
        return tables;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(ArrayList<SortColumn> sortColumns) {
        this.sortColumns.addAll(sortColumns);
    }

    public List getSortColumns() {
        return sortColumns;
    }

    public void removeSortColumn(int index) {
        sortColumns.remove(index);
    }

    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        groupByColumns.clear();
        groupByColumns.addAll(groupByClause.columns);
    }

    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    public List getGroupByColumns() {
        return groupByColumns;
    }

    public void removeGroupByColumn(int index) {
        groupByColumns.remove(index);
    }

    /** The table name behind an alias of this query, or the alias itself. */
    public String getTableName(String alias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return t.getTableName();
            }
        }
        return alias;
    }

    /** The select columns with each "*" replaced by the columns of its table (or of every table). */
    public List<Column> getExpandedColumns() {
        List<Column> out = new ArrayList<Column>();
        for (Column c : selectColumns) {
            if (!"*".equals(c.getColumnName()) || c instanceof DerivedColumn) {
                out.add(c);
                continue;
            }
            for (Table t : tables) {
                if (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                    if (td == null) {
                        out.add(new Column(t.getTableAlias(), "*"));
                        continue;
                    }
                    for (ColumnDefinition cd : td.getColumnList()) {
                        out.add(new Column(t.getTableAlias(), cd.getColumnName()));
                    }
                }
            }
        }
        return out;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder("SELECT ");
        List<Column> cols = getExpandedColumns();
        if (cols.isEmpty()) {
            sb.append('*');
        }
        for (int i = 0; i < cols.size(); i++) {
            Column c = cols.get(i);
            sb.append(i > 0 ? ", " : "").append(c.toSQL(params));
            if (c.getColumnAlias() != null) {
                sb.append(" AS ").append(quote(c.getColumnAlias()));
            }
        }
        sb.append(" FROM ").append(tables.get(0).toSQL());
        for (Join j : joins) {
            sb.append(j.toSQL(params));
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < groupByColumns.size(); i++) {
            sb.append(i == 0 ? " GROUP BY " : ", ").append(groupByColumns.get(i).toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn s = sortColumns.get(i);
            Column c = s.getColumn();
            String ref = c.getTableAlias() != null ? c.toSQL(params) : isAlias(c.getColumnName(), cols) ? quote(c.getColumnName()) : c.getColumnName();
            sb.append(i == 0 ? " ORDER BY " : ", ").append(ref).append(s.isAscending() ? " ASC" : " DESC");
        }
        if (range != null && (range.getNumberOfObjects() > 0 || range.getStartIndex() > 1)) {
            sb.append(" LIMIT ").append(range.getNumberOfObjects() > 0 ? range.getNumberOfObjects() : Integer.MAX_VALUE);
            sb.append(" OFFSET ").append(Math.max(0, range.getStartIndex() - 1));
        }
        return sb.toString();
    }

    /** A column alias is quoted, so that one like "Group" is no keyword to the database. */
    private static String quote(String alias) {
        return '"' + alias.replace("\"", "\"\"") + '"';
    }

    private static boolean isAlias(String name, List<Column> cols) {
        for (Column c : cols) {
            if (name.equals(c.getColumnAlias())) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        List<Object> params = new ArrayList<Object>();
        return toSQL(params) + " " + params;
    }

    public Object clone() {
        return com.adventnet.ds.query.util.QueryUtil.copy(this);
    }
}
