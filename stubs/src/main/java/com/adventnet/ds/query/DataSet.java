// Stand-in for the maker's persistence framework (not available): the live result of a query over
// a JDBC ResultSet; values by label or by 1-based index.
package com.adventnet.ds.query;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {
    private final ResultSet resultSet;
    private final Statement statement;

    /** The data set closes the statement; the caller closes the connection. */
    public DataSet(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String label) throws SQLException {
        return toJava(resultSet.getObject(label));
    }

    public Object getValue(int index) throws SQLException {
        return toJava(resultSet.getObject(index));
    }

    public void close() throws SQLException {
        statement.close();
    }

    /** Text columns come back as String, binary ones as byte[], small integers as Integer. */
    public static Object toJava(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof java.sql.Blob) {
            java.sql.Blob b = (java.sql.Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        if (v instanceof Byte || v instanceof Short) {
            return ((Number) v).intValue();
        }
        return v;
    }
}
