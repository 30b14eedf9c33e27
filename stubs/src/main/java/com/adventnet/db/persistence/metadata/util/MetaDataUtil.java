// Stand-in for the maker's persistence framework (not available): table metadata read from the
// database itself (JDBC DatabaseMetaData) and cached per table.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetaDataUtil {
    private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<String, TableDefinition>();
    private static final Map<String, List<ForeignKeyDefinition>> REFERENCING = new ConcurrentHashMap<String, List<ForeignKeyDefinition>>();

    private MetaDataUtil() {
    }

    public static DataDictionary getDataDictionary(String moduleName) {
        return new DataDictionary();
    }

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toUpperCase();
        TableDefinition td = TABLES.get(key);
        if (td == null) {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                td = read(c.getMetaData(), key);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the definition of " + tableName, e);
            }
            if (td != null) {
                TABLES.put(key, td);
            }
        }
        return td;
    }

    private static TableDefinition read(DatabaseMetaData md, String table) throws SQLException {
        TableDefinition td = new TableDefinition();
        try (ResultSet rs = md.getColumns(null, null, table, null)) {
            while (rs.next()) {
                if ("INFORMATION_SCHEMA".equals(rs.getString("TABLE_SCHEM")) || !table.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                ColumnDefinition cd = new ColumnDefinition();
                cd.setColumnName(rs.getString("COLUMN_NAME"));
                String type = rs.getString("TYPE_NAME").toUpperCase();
                cd.setDataType(type.contains("CHAR") || type.contains("CLOB") ? "CHAR" : type);
                cd.setMaxLength(rs.getInt("COLUMN_SIZE"));
                cd.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                cd.setDefaultValue(defaultOf(rs.getString("COLUMN_DEF"), type));
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                    UniqueValueGeneration g = new UniqueValueGeneration();
                    g.setGeneratorName(table + "." + cd.getColumnName());
                    cd.setUniqueValueGeneration(g);
                }
                td.setTableName(rs.getString("TABLE_NAME"));
                td.addColumnDefinition(cd);
            }
        }
        if (td.getTableName() == null) {
            return null;
        }
        try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
            List<String[]> pk = new ArrayList<String[]>();
            while (rs.next()) {
                pk.add(new String[] {rs.getString("KEY_SEQ"), rs.getString("COLUMN_NAME")});
                td.getPrimaryKey().setName(rs.getString("PK_NAME"));
            }
            pk.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));
            for (String[] p : pk) {
                td.getPrimaryKey().addColumnName(p[1]);
            }
        }
        try (ResultSet rs = md.getImportedKeys(null, null, table)) {
            td.getForeignKeyList().addAll(readKeys(rs));
        }
        return td;
    }

    /** A literal default as a value of the column's type; null for none or for an expression. */
    private static Object defaultOf(String def, String type) {
        String d = def == null ? "" : def.trim();
        if (d.length() > 1 && d.startsWith("'") && d.endsWith("'")) {
            return d.substring(1, d.length() - 1).replace("''", "'");
        }
        if (d.equalsIgnoreCase("TRUE") || d.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(d);
        }
        try {
            switch (type) {
                case "BIGINT": return Long.valueOf(d);
                case "INTEGER": case "SMALLINT": case "TINYINT": return Integer.valueOf(d);
                case "DOUBLE PRECISION": case "REAL": case "FLOAT": return Double.valueOf(d);
                case "NUMERIC": case "DECIMAL": return new java.math.BigDecimal(d);
                default: return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<ForeignKeyDefinition> readKeys(ResultSet rs) throws SQLException {
        List<ForeignKeyDefinition> keys = new ArrayList<ForeignKeyDefinition>();
        ForeignKeyDefinition fk = null;
        while (rs.next()) {
            if (fk == null || rs.getInt("KEY_SEQ") == 1) {
                fk = new ForeignKeyDefinition(rs.getString("FKTABLE_NAME"), rs.getString("PKTABLE_NAME"));
                keys.add(fk);
            }
            fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
            fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
        }
        return keys;
    }

    /** The foreign keys of other tables that point at this table. */
    public static List<ForeignKeyDefinition> getReferencingKeys(String tableName) {
        String key = tableName.toUpperCase();
        List<ForeignKeyDefinition> keys = REFERENCING.get(key);
        if (keys == null) {
            try (Connection c = RelationalAPI.getInstance().getConnection();
                 ResultSet rs = c.getMetaData().getExportedKeys(null, null, key)) {
                keys = readKeys(rs);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot read the keys of " + tableName, e);
            }
            REFERENCING.put(key, keys);
        }
        return keys;
    }

    /** The foreign keys between the two tables, in either direction; null when there is none. */
    public static List<ForeignKeyDefinition> getForeignKeys(String table1, String table2) {
        List<ForeignKeyDefinition> keys = new ArrayList<ForeignKeyDefinition>();
        for (String[] pair : new String[][] {{table1, table2}, {table2, table1}}) {
            TableDefinition td = getTableDefinitionByName(pair[0]);
            if (td != null) {
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    if (fk.getMasterTableName().equalsIgnoreCase(pair[1]) && !keys.contains(fk)) {
                        keys.add(fk);
                    }
                }
            }
        }
        return keys.isEmpty() ? null : keys;
    }

    /** The column's name as the table defines it. */
    public static String getDefinedColumnName(String tableName, String columnName) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        if (cd == null) {
            throw new MetaDataException("No column " + columnName + " in " + tableName, null);
        }
        return cd.getColumnName();
    }

    /** Forgets what was read, after the schema has changed. */
    public static void clear() {
        TABLES.clear();
        REFERENCING.clear();
    }
}
