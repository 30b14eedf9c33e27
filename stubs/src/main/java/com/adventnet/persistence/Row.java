// Stand-in for the maker's persistence framework (not available): one row of a table, its values by
// column name or 1-based index, with the values it had when read so that changes can be written.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Row implements Serializable {
    static final int ADDED = 1;
    static final int UPDATED = 2;
    static final int DELETED = 3;

    private final String tableName;
    private final String originalTableName;
    private final List<String> columns = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private Map<String, Object> original;
    private final TreeSet<Integer> changed = new TreeSet<Integer>();
    /** The column aliases of the query that read the row, each to the column it names. */
    private final Map<String, String> columnAliases = new LinkedHashMap<String, String>();
    /** The last operation recorded on the row (1 add, 2 update, 3 delete), kept after it is written. */
    int operationIndex;
    /** True while the operation waits to be written. */
    boolean pending;

    /**
     * A new row of the table with the columns' default values; a generated single-column key holds
     * a placeholder until the row is added.
     */
    public Row(String tableName) {
        this(tableName, tableName);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                columns.add(cd.getColumnName());
                values.add(cd.getDefaultValue());
            }
            List pk = td.getPrimaryKey().getColumnList();
            if (pk.size() == 1 && td.getColumnDefinitionByName((String) pk.get(0)).getUniqueValueGeneration() != null) {
                values.set(columns.indexOf(pk.get(0)), new UniqueValueGeneration());
            }
        }
    }

    /** A row read from the database under a table alias. */
    Row(String tableAlias, String originalTableName) {
        this.tableName = tableAlias;
        this.originalTableName = originalTableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    public List getColumns() {
        return new ArrayList<String>(columns);
    }

    private int index(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        String named = columnAliases.get(column.toUpperCase());
        return named == null ? -1 : index(named);
    }

    public Object get(String column) {
        int i = index(column);
        return i < 0 ? null : values.get(i);
    }

    public Object get(int index) {
        return values.get(index - 1);
    }

    public void set(String column, Object value) {
        value = toColumnType(column, value);
        int i = index(column);
        if (i < 0) {
            columns.add(column.toUpperCase());
            values.add(value);
            i = columns.size() - 1;
        } else {
            values.set(i, value);
        }
        changed.add(i + 1);
    }

    /** A number, text or flag given for a column of another of these types becomes a value of the column's type. */
    private Object toColumnType(String column, Object value) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(originalTableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
        if (cd == null || value == null || value instanceof UniqueValueGeneration) {
            return value;
        }
        try {
            switch (cd.getDataType()) {
                case "BIGINT": return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value instanceof String ? Long.valueOf(((String) value).trim()) : value;
                case "INTEGER": case "SMALLINT": case "TINYINT": return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value instanceof String ? Integer.valueOf(((String) value).trim()) : value;
                case "BOOLEAN": return value instanceof String ? Boolean.valueOf(((String) value).trim()) : value;
                case "CHAR": return value instanceof Number || value instanceof Boolean ? value.toString() : value;
                default: return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** Sets a value as read from the database, not as a change; the query may name the column by an alias. */
    void load(String column, String alias, Object value) {
        columns.add(column.toUpperCase());
        values.add(value);
        if (alias != null) {
            columnAliases.put(alias.toUpperCase(), column);
        }
    }

    public List getPKColumns() {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(originalTableName);
        return td == null ? new ArrayList<String>() : td.getPrimaryKey().getColumnList();
    }

    /** The 1-based indices of the columns set since the row was read or written. */
    public List getChangedColumnIndices() {
        return new ArrayList<Integer>(changed);
    }

    public Object getOriginalValue(String column) {
        return original == null ? null : original.get(column.toUpperCase());
    }

    public Object getOriginalValue(int index) {
        return getOriginalValue(columns.get(index - 1));
    }

    public int getOperationIndex() {
        return operationIndex;
    }

    /** The values now held become the stored ones. */
    void markClean() {
        original = new LinkedHashMap<String, Object>();
        for (int i = 0; i < columns.size(); i++) {
            original.put(columns.get(i).toUpperCase(), values.get(i));
        }
        changed.clear();
    }

    /** Values as they are stored, for finding the row in the database. */
    Map<String, Object> getStoredValues() {
        return original;
    }

    /** Replaces every value that is the placeholder with the generated key. */
    void replace(Object placeholder, Object key) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == placeholder) {
                values.set(i, key);
            }
        }
    }

    /**
     * The columns that make the row a condition: those set on it, else its key, else every column
     * with a value; placeholders of generated keys never count.
     */
    List<String> conditionColumns() {
        List<String> cols = new ArrayList<String>();
        for (int i : changed) {
            cols.add(columns.get(i - 1));
        }
        if (cols.isEmpty()) {
            cols.addAll(getPKColumns());
            for (String c : cols) {
                if (get(c) == null) {
                    cols = new ArrayList<String>(columns);
                    break;
                }
            }
        }
        cols.removeIf(c -> get(c) == null || get(c) instanceof UniqueValueGeneration);
        return cols;
    }

    /** True when this row has the template's condition values. */
    boolean matches(Row template) {
        for (String c : template.conditionColumns()) {
            if (!sameValue(template.get(c), get(c))) {
                return false;
            }
        }
        return true;
    }

    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append(':');
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : " ").append(columns.get(i)).append('=').append(values.get(i));
        }
        return sb.toString();
    }
}
