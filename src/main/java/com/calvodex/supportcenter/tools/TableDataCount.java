/*
 * Lists the tables of the connection's schema from JDBC metadata, counts each one's rows on a
 * single statement, and passes the name and count rows to ScheduleStatistics.writeHtml.
 */
package com.calvodex.supportcenter.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes TableDataCount.html to the server log folder for the support file: the row count of
 * every table of the database.
 */
public class TableDataCount {

	public void process() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = conn.getMetaData().getTables(null, conn.getSchema(), "%", new String[] {"TABLE"})) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
			try (Statement st = conn.createStatement()) {
				for (String table : tables) {
					// The name is double-quoted with inner quotes doubled, e.g. my"t becomes
					// "my""t", so case and odd characters survive; a count that fails throws and
					// no file is written.
					try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"")) {
						rs.next();
						rows.add(new Object[] {table, rs.getLong(1)});
					}
				}
			}
		}
		ScheduleStatistics.writeHtml("TableDataCount.html", "Table row counts", new String[] {"Table", "Rows"}, rows);
	}
}
