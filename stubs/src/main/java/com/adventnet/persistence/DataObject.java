// Stand-in for the maker's persistence framework (not available): rows of several tables, as a
// query returned them (with the joins that related them) or as a caller built them, together with
// the added, updated and deleted rows that DataAccess writes.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject implements Serializable {
    final Map<String, List<Row>> rows = new LinkedHashMap<String, List<Row>>();
    /** Rows that one result record of the query held together. */
    final List<List<Row>> tuples = new ArrayList<List<Row>>();
    final List<Join> joins = new ArrayList<Join>();
    final List<Row> deleted = new ArrayList<Row>();
    private final List<ActionInfo> operations = new ArrayList<ActionInfo>();
    private boolean operationsWritten;

    private static String key(String table) {
        return table.toUpperCase();
    }

    /** The rows of the table; rows read under a table alias are found by their table's name too. */
    private List<Row> list(String table) {
        List<Row> l = rows.get(key(table));
        if (l != null) {
            return l;
        }
        List<Row> aliased = new ArrayList<Row>();
        for (List<Row> held : rows.values()) {
            if (!held.isEmpty() && table.equalsIgnoreCase(held.get(0).getOriginalTableName())) {
                aliased.addAll(held);
            }
        }
        return aliased;
    }

    /** Adds a row as read from the database. */
    void addLoaded(Row row) {
        rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<Row>()).add(row);
    }

    private boolean holds(Row row) {
        for (Row r : list(row.getTableName())) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    /** The held row of the same table with the same primary key values, if any. */
    private Row heldWithKey(Row row) {
        List<?> pk = row.getPKColumns();
        for (Row r : list(row.getTableName())) {
            boolean same = !pk.isEmpty();
            for (Object c : pk) {
                Object v = row.get((String) c);
                same &= v != null && !(v instanceof UniqueValueGeneration) && Row.sameValue(v, r.get((String) c));
            }
            if (same) {
                return r;
            }
        }
        return null;
    }

    private void record(Row row, int operation) {
        if (operationsWritten) {
            operations.clear();
            operationsWritten = false;
        }
        for (ActionInfo a : operations) {
            if (a.getValue() == row && row.operationIndex == operation) {
                return;
            }
        }
        row.operationIndex = operation;
        row.pending = true;
        operations.add(new ActionInfo(row));
    }

    /**
     * Called once DataAccess has written the changes. An updated row keeps its changed columns and
     * original values, so that they still tell what the write changed; an added row is now stored.
     */
    void written() {
        for (List<Row> l : rows.values()) {
            for (Row r : l) {
                r.pending = false;
                if (r.getStoredValues() == null) {
                    r.markClean();
                }
            }
        }
        deleted.clear();
        operationsWritten = true;
    }

    private static boolean added(Row row) {
        return row.pending && row.operationIndex == Row.ADDED;
    }

    public List getOperations() {
        return operations;
    }

    public void addRow(Row row) throws DataAccessException {
        if (!holds(row)) {
            addLoaded(row);
            record(row, Row.ADDED);
        }
    }

    /**
     * Marks the row as changed; a row from elsewhere gives its set values to the held row with its
     * key, or joins this DataObject as an update of its stored row when none is held.
     */
    public void updateRow(Row row) throws DataAccessException {
        if (!holds(row)) {
            Row held = heldWithKey(row);
            if (held == null) {
                addLoaded(row);
                record(row, Row.UPDATED);
                return;
            }
            for (Object i : row.getChangedColumnIndices()) {
                held.set((String) row.getColumns().get((Integer) i - 1), row.get((Integer) i));
            }
            row = held;
        }
        if (!added(row)) {
            record(row, Row.UPDATED);
        }
    }

    /** Deletes the row, or the held row with its key. */
    public void deleteRow(Row row) throws DataAccessException {
        if (!holds(row)) {
            Row held = heldWithKey(row);
            if (held == null) {
                return;
            }
            row = held;
        }
        List<Row> l = list(row.getTableName());
        for (Iterator<Row> it = l.iterator(); it.hasNext();) {
            if (it.next() == row) {
                it.remove();
                if (!added(row)) {
                    deleted.add(row);
                    record(row, Row.DELETED);
                }
                return;
            }
        }
    }

    public void deleteRows(String table, Criteria criteria) throws DataAccessException {
        for (Row r : matching(table, criteria)) {
            deleteRow(r);
        }
    }

    /** Sets the column in every row of the table. */
    public void set(String table, String column, Object value) throws DataAccessException {
        for (Row r : list(table)) {
            r.set(column, value);
            updateRow(r);
        }
    }

    public boolean containsTable(String table) {
        return !list(table).isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> l : rows.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The number of rows of the table; -1 when it has none. */
    public int size(String table) {
        return containsTable(table) ? list(table).size() : -1;
    }

    public List getTableNames() {
        List<String> names = new ArrayList<String>();
        for (List<Row> l : rows.values()) {
            if (!l.isEmpty()) {
                names.add(l.get(0).getTableName());
            }
        }
        return names;
    }

    public boolean hasJoin(Join join) {
        return joins.contains(join);
    }

    public Iterator getRows(String table) throws DataAccessException {
        return new ArrayList<Row>(list(table)).iterator();
    }

    public Iterator getRows(String table, Criteria criteria) throws DataAccessException {
        return matching(table, criteria).iterator();
    }

    public Iterator getRows(String table, Row condition) throws DataAccessException {
        return related(table, condition).iterator();
    }

    public Row getRow(String table) throws DataAccessException {
        return first(list(table));
    }

    public Row getFirstRow(String table) throws DataAccessException {
        return first(list(table));
    }

    public Row getFirstRow(String table, Row condition) throws DataAccessException {
        return first(related(table, condition));
    }

    public Row getRow(String table, Criteria criteria) throws DataAccessException {
        return first(matching(table, criteria));
    }

    public Row getRow(String table, Row condition) throws DataAccessException {
        return first(related(table, condition));
    }

    /** The first row of the table that is joined, as the join says, to a row that meets the criteria. */
    public Row getRow(String table, Criteria criteria, Join join) throws DataAccessException {
        boolean tableIsBase = join.getBaseTableAlias().equalsIgnoreCase(table);
        String other = tableIsBase ? join.getReferencedTableAlias() : join.getBaseTableAlias();
        String[] mine = tableIsBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] theirs = tableIsBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        for (Row o : matching(other, criteria)) {
            for (Row r : list(table)) {
                boolean same = true;
                for (int i = 0; i < mine.length; i++) {
                    same &= Row.sameValue(r.get(mine[i]), o.get(theirs[i]));
                }
                if (same) {
                    return r;
                }
            }
        }
        return null;
    }

    public Object getFirstValue(String table, String column) throws DataAccessException {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(column);
    }

    public Object getFirstValue(String table, int index) throws DataAccessException {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(index);
    }

    public Object getValue(String table, String column, Criteria criteria) throws DataAccessException {
        Row r = getRow(table, criteria);
        return r == null ? null : r.get(column);
    }

    public Object getValue(String table, String column, Row condition) throws DataAccessException {
        Row r = getRow(table, condition);
        return r == null ? null : r.get(column);
    }

    /** The values of the column in all rows of the table. */
    public Iterator get(String table, String column) throws DataAccessException {
        List<Object> values = new ArrayList<Object>();
        for (Row r : list(table)) {
            values.add(r.get(column));
        }
        return values.iterator();
    }

    /** The row of this DataObject that has every value the template sets. */
    public Row findRow(Row template) throws DataAccessException {
        return first(related(template.getTableName(), template));
    }

    /** A DataObject with the row and the rows of the named tables related to it. */
    public DataObject getDataObject(List tables, Row row) throws DataAccessException {
        DataObject d = new WritableDataObject();
        d.addLoaded(row);
        d.joins.addAll(joins);
        for (Object t : tables) {
            if (!((String) t).equalsIgnoreCase(row.getTableName())) {
                for (Row r : related((String) t, row)) {
                    d.addLoaded(r);
                }
            }
        }
        return d;
    }

    /** Takes in the rows (and their pending changes) of the other DataObject that this one lacks. */
    public void merge(DataObject other) throws DataAccessException {
        for (List<Row> l : other.rows.values()) {
            for (Row r : l) {
                if (!holds(r) && heldWithKey(r) == null) {
                    addLoaded(r);
                    if (r.pending) {
                        record(r, r.operationIndex);
                    }
                }
            }
        }
        for (Row r : other.deleted) {
            deleted.add(r);
            record(r, Row.DELETED);
        }
        tuples.addAll(other.tuples);
        for (Join j : other.joins) {
            if (!joins.contains(j)) {
                joins.add(j);
            }
        }
    }

    public void append(DataObject other) throws DataAccessException {
        merge(other);
    }

    private static Row first(List<Row> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    /** Rows of the table meeting the criteria; columns of other tables are read from related rows. */
    private List<Row> matching(String table, Criteria criteria) {
        List<Row> out = new ArrayList<Row>();
        for (Row r : list(table)) {
            if (criteria == null || criteria.matches(c -> valueFor(r, c))) {
                out.add(r);
            }
        }
        return out;
    }

    private Object valueFor(Row row, Column c) {
        if (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(row.getTableName())
            || c.getTableAlias().equalsIgnoreCase(row.getOriginalTableName())) {
            return row.get(c.getColumnName());
        }
        Row r = first(related(c.getTableAlias(), row));
        return r == null ? null : r.get(c.getColumnName());
    }

    /**
     * Rows of the table related to the given row: for a row of the same table, the rows with its
     * values; else the rows that the query returned together with it, or, for rows not read
     * together, the rows that a foreign key between the two tables links to it.
     */
    List<Row> related(String table, Row row) {
        if (table.equalsIgnoreCase(row.getTableName())) {
            List<Row> out = new ArrayList<Row>();
            for (Row r : list(table)) {
                if (r.matches(row)) {
                    out.add(r);
                }
            }
            return out;
        }
        Set<Row> found = new LinkedHashSet<Row>();
        boolean inTuples = false;
        for (List<Row> tuple : tuples) {
            if (tuple.contains(row)) {
                inTuples = true;
                for (Row r : tuple) {
                    if (r != null && r.getTableName().equalsIgnoreCase(table) && holds(r)) {
                        found.add(r);
                    }
                }
            }
        }
        if (inTuples) {
            return new ArrayList<Row>(found);
        }
        List<Row> candidates = list(table);
        if (candidates.isEmpty()) {
            return new ArrayList<Row>();
        }
        List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(row.getOriginalTableName(), candidates.get(0).getOriginalTableName());
        if (fks != null) {
            ForeignKeyDefinition fk = fks.get(0);
            boolean rowIsSlave = fk.getSlaveTableName().equalsIgnoreCase(row.getOriginalTableName());
            List<?> rowCols = rowIsSlave ? fk.getFkColumns() : fk.getFkRefColumns();
            List<?> candCols = rowIsSlave ? fk.getFkRefColumns() : fk.getFkColumns();
            for (Row r : candidates) {
                boolean same = true;
                for (int i = 0; i < rowCols.size(); i++) {
                    Object v = row.get((String) rowCols.get(i));
                    same &= v != null && Row.sameValue(v, r.get((String) candCols.get(i)));
                }
                if (same) {
                    found.add(r);
                }
            }
        }
        return new ArrayList<Row>(found);
    }

    public String toString() {
        return "DataObject" + rows.values();
    }

    public Object clone() {
        return com.adventnet.ds.query.util.QueryUtil.copy(this);
    }
}
