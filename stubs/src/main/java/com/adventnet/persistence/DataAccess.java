// Stand-in for the maker's persistence framework (not available): reads DataObjects through
// SelectQuery SQL on JDBC and writes the rows a DataObject added, updated or deleted, in foreign-key
// order and in one transaction, giving added rows the keys the database generates.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataAccess {
    private static final TransactionControl TRANSACTIONS = new TransactionControl();

    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        List<Object> params = new ArrayList<Object>();
        List<Column> cols = sq.getExpandedColumns();
        String sql = sq.toSQL(params);
        Map<String, List<Integer>> byAlias = new LinkedHashMap<String, List<Integer>>();
        Map<String, String> aliasNames = new HashMap<String, String>();
        for (int i = 0; i < cols.size(); i++) {
            Column c = cols.get(i);
            if (c.getTableAlias() != null && !(c instanceof DerivedColumn)) {
                String key = c.getTableAlias().toUpperCase();
                byAlias.computeIfAbsent(key, k -> new ArrayList<Integer>()).add(i);
                aliasNames.putIfAbsent(key, c.getTableAlias());
            }
        }
        WritableDataObject d = new WritableDataObject();
        d.joins.addAll(sq.getJoins());
        Map<String, Row> seen = new HashMap<String, Row>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(c, sql, params, null)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                List<Row> tuple = new ArrayList<Row>();
                for (Map.Entry<String, List<Integer>> e : byAlias.entrySet()) {
                    String alias = aliasNames.get(e.getKey());
                    Row r = new Row(alias, sq.getTableName(alias));
                    boolean any = false;
                    for (int i : e.getValue()) {
                        Object v = DataSet.toJava(rs.getObject(i + 1));
                        any |= v != null;
                        r.load(cols.get(i).getColumnName(), cols.get(i).getColumnAlias(), v);
                    }
                    if (!any) {
                        continue;
                    }
                    String key = e.getKey() + identity(r);
                    Row known = seen.get(key);
                    if (known == null) {
                        r.markClean();
                        d.addLoaded(r);
                        seen.put(key, r);
                        known = r;
                    }
                    tuple.add(known);
                }
                d.tuples.add(tuple);
            }
        } catch (SQLException e) {
            throw failure(e, sql + " " + params);
        }
        return d;
    }

    /** The primary key values of the row, or all its values when the key was not selected. */
    private static String identity(Row r) {
        List<Object> key = new ArrayList<Object>();
        for (Object col : r.getPKColumns()) {
            Object v = r.get((String) col);
            if (v == null) {
                key.clear();
                break;
            }
            key.add(v);
        }
        if (key.isEmpty()) {
            for (Object col : r.getColumns()) {
                key.add(r.get((String) col));
            }
        }
        return key.toString();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        return get(tableName, criteriaOf(condition));
    }

    /** The rows that the instances stand for, with the rows of the named tables linked to them. */
    public static DataObject get(List tableNames, List instances) throws DataAccessException {
        DataObject d = new WritableDataObject();
        for (Object o : instances) {
            d.merge(get(tableNames, (Row) o));
        }
        return d;
    }

    /** The stored rows with the condition row's values, with the rows of the named tables linked to them. */
    public static DataObject get(List tableNames, Row condition) throws DataAccessException {
        return withRelated(get(condition.getOriginalTableName(), criteriaOf(condition)), condition.getOriginalTableName(), tableNames);
    }

    /**
     * The rows of the first table that meet the criteria (all rows when it is null), with the rows of
     * the other tables linked to them by a foreign key.
     */
    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        String base = (String) tableNames.get(0);
        if (criteria != null) {
            return withRelated(get(base, criteria), base, tableNames);
        }
        DataObject d = new WritableDataObject();
        for (Object t : tableNames) {
            d.merge(get((String) t, (Criteria) null));
        }
        return d;
    }

    /**
     * A personality: the rows that the criteria selects from the table it names, with the rows that
     * refer to them (to three levels), and the rows those link to through a key they are keyed by.
     * Where the criteria names a table that refers to the personality's table by a one-column key,
     * the personality's rows that those rows refer to are its root instead.
     */
    public static DataObject getForPersonality(String personality, Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<String>();
        criteria.collectTables(tables);
        DataObject d = get(tables.get(0), criteria);
        List<ForeignKeyDefinition> up = personality.equalsIgnoreCase(tables.get(0)) ? null : MetaDataUtil.getForeignKeys(tables.get(0), personality);
        if (up != null && up.get(0).getMasterTableName().equalsIgnoreCase(personality) && up.get(0).getFkColumns().size() == 1) {
            List<Object> keys = new ArrayList<Object>();
            for (Row r : d.rows.getOrDefault(tables.get(0).toUpperCase(), new ArrayList<Row>())) {
                keys.add(r.get((String) up.get(0).getFkColumns().get(0)));
            }
            return keys.isEmpty() ? new WritableDataObject()
                    : getForPersonality(personality, new Criteria(new Column(personality, (String) up.get(0).getFkRefColumns().get(0)), keys.toArray(), QueryConstants.IN));
        }
        Set<String> visited = new LinkedHashSet<String>();
        visited.add(tables.get(0).toUpperCase());
        addReferring(d, tables.get(0), visited, 0, new HashMap<String, Row>());
        return d;
    }

    public static DataObject getForPersonality(String personality, Row condition) throws DataAccessException {
        return getForPersonality(personality, criteriaOf(condition));
    }

    private static void addReferring(DataObject d, String table, Set<String> visited, int level, Map<String, Row> seen) throws DataAccessException {
        if (level == 3) {
            return;
        }
        for (ForeignKeyDefinition fk : MetaDataUtil.getReferencingKeys(table)) {
            String child = fk.getSlaveTableName();
            if (!visited.add(child.toUpperCase())) {
                continue;
            }
            List<Row> children = new ArrayList<Row>();
            for (Row parent : d.rows.getOrDefault(table.toUpperCase(), new ArrayList<Row>())) {
                children.addAll(link(d, parent, fk, seen));
            }
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(child);
            for (ForeignKeyDefinition up : td.getForeignKeyList()) {
                if (!visited.contains(up.getMasterTableName().toUpperCase()) && td.getPrimaryKey().getColumnList().containsAll(up.getFkColumns())) {
                    for (Row r : children) {
                        link(d, r, up, seen);
                    }
                }
            }
            addReferring(d, child, visited, level + 1, seen);
        }
    }

    /** Adds the rows of the tables named that a foreign key links to rows of the base table. */
    private static DataObject withRelated(DataObject d, String base, List<?> tables) throws DataAccessException {
        Map<String, Row> seen = new HashMap<String, Row>();
        for (Object t : tables) {
            List<ForeignKeyDefinition> between = ((String) t).equalsIgnoreCase(base) ? null : MetaDataUtil.getForeignKeys(base, (String) t);
            for (ForeignKeyDefinition fk : between == null ? new ArrayList<ForeignKeyDefinition>() : between) {
                for (Row r : new ArrayList<Row>(d.rows.getOrDefault(base.toUpperCase(), new ArrayList<Row>()))) {
                    link(d, r, fk, seen);
                }
            }
        }
        return d;
    }

    /** Reads the rows on the other side of the foreign key from the row and adds them, related to it. */
    private static List<Row> link(DataObject d, Row from, ForeignKeyDefinition fk, Map<String, Row> seen) throws DataAccessException {
        boolean fromIsMaster = fk.getMasterTableName().equalsIgnoreCase(from.getOriginalTableName());
        String other = fromIsMaster ? fk.getSlaveTableName() : fk.getMasterTableName();
        List<?> otherCols = fromIsMaster ? fk.getFkColumns() : fk.getFkRefColumns();
        List<?> fromCols = fromIsMaster ? fk.getFkRefColumns() : fk.getFkColumns();
        Criteria c = null;
        for (int i = 0; i < otherCols.size(); i++) {
            Object v = from.get((String) fromCols.get(i));
            if (v == null) {
                return new ArrayList<Row>();
            }
            Criteria one = new Criteria(new Column(other, (String) otherCols.get(i)), v, QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        List<Row> found = new ArrayList<Row>();
        for (List<Row> l : get(other, c).rows.values()) {
            for (Row r : l) {
                String key = r.getTableName().toUpperCase() + identity(r);
                if (seen.putIfAbsent(key, r) == null) {
                    d.addLoaded(r);
                }
                r = seen.get(key);
                found.add(r);
                List<Row> tuple = new ArrayList<Row>();
                tuple.add(from);
                tuple.add(r);
                d.tuples.add(tuple);
            }
        }
        return found;
    }

    private static Criteria criteriaOf(Row row) {
        Criteria c = null;
        for (String col : row.conditionColumns()) {
            Criteria one = new Criteria(new Column(row.getTableName(), col), row.get(col), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return write(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        UpdateQueryImpl uq = (UpdateQueryImpl) query;
        List<Object> params = new ArrayList<Object>();
        return execute(uq.toSQL(params), params, uq.getTableName());
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        List<String> tables = new ArrayList<String>();
        criteria.collectTables(tables);
        return delete(tables.get(0), criteria);
    }

    /** Deletes the stored rows that have every value the template row sets. */
    public static int delete(Row template) throws DataAccessException {
        Criteria c = criteriaOf(template);
        if (c == null) {
            throw new DataAccessException("The row to delete has no values: " + template, ErrorCodes.ER_NO_DATA_EXISTS, null);
        }
        return delete(template.getOriginalTableName(), c);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        String sql = "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria.toSQL(params));
        return execute(sql, params, tableName);
    }

    private static int execute(String sql, List<Object> params, String tableName) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(c, sql, params, null)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e, sql + " " + params);
        } finally {
            CacheManager.getCacheRepository().tablesChanged(java.util.Collections.singleton(tableName));
        }
    }

    public static TransactionControl getTransactionManager() {
        return TRANSACTIONS;
    }

    /** Writes deletes (children first), then adds (parents first), then updates, in one transaction. */
    private static DataObject write(DataObject d) throws DataAccessException {
        Set<String> touched = new LinkedHashSet<String>();
        List<Row> added = new ArrayList<Row>();
        List<Row> updated = new ArrayList<Row>();
        for (List<Row> l : d.rows.values()) {
            for (Row r : l) {
                if (r.pending) {
                    (r.operationIndex == Row.ADDED ? added : updated).add(r);
                }
            }
        }
        List<Row> deleted = new ArrayList<Row>(d.deleted);
        Comparator<Row> parentsFirst = Comparator.comparingInt(r -> depth(r.getOriginalTableName(), new LinkedHashSet<String>()));
        added.sort(parentsFirst);
        deleted.sort(parentsFirst.reversed());
        String sql = null;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            try {
                for (Row r : deleted) {
                    touched.add(r.getOriginalTableName());
                    List<Object> params = new ArrayList<Object>();
                    sql = "DELETE FROM " + r.getOriginalTableName() + where(r, params);
                    run(c, sql, params, null).close();
                }
                for (Row r : added) {
                    touched.add(r.getOriginalTableName());
                    sql = insert(c, r, d);
                }
                for (Row r : updated) {
                    touched.add(r.getOriginalTableName());
                    List<Object> params = new ArrayList<Object>();
                    StringBuilder set = new StringBuilder();
                    for (Object i : r.getChangedColumnIndices()) {
                        set.append(set.length() > 0 ? ", " : "").append(r.getColumns().get((Integer) i - 1)).append(" = ?");
                        params.add(r.get((Integer) i));
                    }
                    if (set.length() > 0) {
                        sql = "UPDATE " + r.getOriginalTableName() + " SET " + set;
                        sql += where(r, params);
                        try (PreparedStatement ps = run(c, sql, params, null)) {
                            if (ps.getUpdateCount() == 0) {
                                throw new DataAccessException("No such row: " + r, ErrorCodes.ER_NO_DATA_EXISTS, null);
                            }
                        }
                    }
                }
                c.commit();
            } catch (SQLException | DataAccessException e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw failure(e, sql);
        } finally {
            CacheManager.getCacheRepository().tablesChanged(touched);
        }
        d.written();
        return d;
    }

    /** Inserts the row; a generated key replaces its placeholder in every row of the DataObject. */
    private static String insert(Connection c, Row r, DataObject d) throws SQLException, DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(r.getOriginalTableName());
        List<?> pk = td == null ? new ArrayList<Object>() : td.getPrimaryKey().getColumnList();
        String generated = pk.size() == 1 && td.getColumnDefinitionByName((String) pk.get(0)).getUniqueValueGeneration() != null
            ? (String) pk.get(0) : null;
        Object placeholder = null;
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        List<String> selfRefs = new ArrayList<String>();
        for (Object col : r.getColumns()) {
            Object v = r.get((String) col);
            if (v instanceof UniqueValueGeneration && ((String) col).equalsIgnoreCase(generated)) {
                placeholder = v;
                continue;
            }
            if (v == null) {
                continue;
            }
            if (v instanceof UniqueValueGeneration && generated != null && v == r.get(generated)) {
                selfRefs.add((String) col);
                continue;
            }
            if (v instanceof UniqueValueGeneration) {
                throw new DataAccessException(col + " of " + r + " refers to a row that is not added", ErrorCodes.ER_NO_REFERENCED_ROW, null);
            }
            names.append(names.length() > 0 ? ", " : "").append(col);
            marks.append(marks.length() > 0 ? ", ?" : "?");
            params.add(v);
        }
        boolean generate = generated != null && r.get(generated) == placeholder;
        String sql = names.length() == 0 ? "INSERT INTO " + r.getOriginalTableName() + " DEFAULT VALUES"
            : "INSERT INTO " + r.getOriginalTableName() + " (" + names + ") VALUES (" + marks + ")";
        PreparedStatement ps = run(c, sql, params, generate ? generated : null);
        if (generate) {
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            Object key = DataSet.toJava(keys.getObject(1));
            if (placeholder == null) {
                r.set(generated, key);
            } else {
                for (List<Row> l : d.rows.values()) {
                    for (Row other : l) {
                        other.replace(placeholder, key);
                    }
                }
            }
            // a column that takes the row's own generated key (such as an order that starts as the id)
            for (String col : selfRefs) {
                List<Object> keyParams = new ArrayList<Object>();
                keyParams.add(key);
                keyParams.add(key);
                run(c, "UPDATE " + r.getOriginalTableName() + " SET " + col + " = ? WHERE " + generated + " = ?", keyParams, null).close();
            }
        }
        ps.close();
        return sql;
    }

    /** WHERE clause finding the stored row by its key, or by all its stored values. */
    private static String where(Row r, List<Object> params) {
        Map<String, Object> stored = r.getStoredValues();
        List<?> cols = r.getPKColumns().isEmpty() ? new ArrayList<Object>(stored.keySet()) : r.getPKColumns();
        StringBuilder sb = new StringBuilder();
        for (Object col : cols) {
            Object v = stored.get(((String) col).toUpperCase());
            sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(col).append(v == null ? " IS NULL" : " = ?");
            if (v != null) {
                params.add(v);
            }
        }
        return sb.toString();
    }

    /** How many levels of referenced tables lie above the table. */
    private static int depth(String table, Set<String> path) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td == null || !path.add(table.toUpperCase())) {
            return 0;
        }
        int depth = 0;
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (!fk.getMasterTableName().equalsIgnoreCase(table)) {
                depth = Math.max(depth, 1 + depth(fk.getMasterTableName(), path));
            }
        }
        path.remove(table.toUpperCase());
        return depth;
    }

    private static PreparedStatement run(Connection c, String sql, List<Object> params, String generated) throws SQLException {
        PreparedStatement ps = prepare(c, sql, params, generated);
        ps.execute();
        return ps;
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params, String generated) throws SQLException {
        return RelationalAPI.prepare(c, sql, params, generated);
    }

    static DataAccessException failure(SQLException e, String sql) {
        return new DataAccessException(e.getMessage() + (sql == null ? "" : " in " + sql), ErrorCodes.codeOf(e), e);
    }

    /**
     * The transaction control that callers suspend and resume around their work. Each write runs in
     * its own JDBC transaction, so no caller transaction is ever active: suspend answers null.
     */
    public static final class TransactionControl {
        public javax.transaction.Transaction suspend() throws javax.transaction.SystemException {
            return null;
        }

        /**
         * This stub ignores the transaction it is given and does nothing, whereas a JTA
         * TransactionManager's resume ties the given transaction to the calling thread again.
         */
        public void resume(javax.transaction.Transaction transaction) {
        }
    }
}
