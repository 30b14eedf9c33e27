// Stand-in for the maker's persistence framework (not available): JDBC access to the H2 database
// named by db.url in database.properties (the system property sd.db.url overrides it).
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private String url;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    private synchronized String getURL() {
        if (url == null) {
            url = System.getProperty("sd.db.url");
            if (url == null) {
                Properties p = new Properties();
                try (InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream("database.properties")) {
                    p.load(in);
                } catch (Exception e) {
                    throw new IllegalStateException("database.properties not readable", e);
                }
                url = p.getProperty("db.url");
            }
        }
        return url;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getURL(), "sa", "");
    }

    public DataSet executeQuery(SelectQuery query, Connection conn) throws QueryConstructionException, SQLException {
        List<Object> params = new ArrayList<Object>();
        String sql = ((SelectQueryImpl) query).toSQL(params);
        PreparedStatement ps = prepare(conn, sql, params, null);
        try {
            return new DataSet(ps.executeQuery(), ps);
        } catch (SQLException e) {
            ps.close();
            throw new SQLException(e.getMessage() + " in " + sql + " " + params, e.getSQLState(), e.getErrorCode(), e);
        }
    }

    /** A statement with the parameters bound; generated, if not null, names the key column to return. */
    public static PreparedStatement prepare(Connection c, String sql, List<Object> params, String generated) throws SQLException {
        PreparedStatement ps = generated == null ? c.prepareStatement(sql) : c.prepareStatement(sql, new String[] {generated});
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
        return ps;
    }

    /** The SQL of the query with its values written in as literals, for callers that run it as text. */
    public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
        List<Object> params = new ArrayList<Object>();
        String sql = ((SelectQueryImpl) query).toSQL(params);
        StringBuilder sb = new StringBuilder();
        int p = 0;
        boolean quoted = false;
        for (char ch : sql.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            }
            if (ch == '?' && !quoted) {
                Object v = params.get(p++);
                sb.append(v == null ? "NULL" : v instanceof Number || v instanceof Boolean ? v.toString()
                    : "'" + v.toString().replace("'", "''") + "'");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** The query with every "*" column replaced by the columns it stands for. */
    public SelectQuery getModifiedQuery(SelectQuery query) throws QueryConstructionException {
        SelectQueryImpl sq = (SelectQueryImpl) query;
        List<com.adventnet.ds.query.Column> expanded = sq.getExpandedColumns();
        sq.getSelectColumns().clear();
        for (com.adventnet.ds.query.Column c : expanded) {
            sq.addSelectColumn(c);
        }
        return sq;
    }
}
