/*
 * process reads every schedule joined with its task inputs into memory and then hands the rows to
 * writeHtml, which TableDataCount also uses for its own report. The left join keeps a schedule
 * with no task input as one row whose three time cells come out empty, while a schedule with
 * several inputs gives one row per input. writeHtml overwrites any earlier file of the same name.
 */
package com.calvodex.supportcenter.tools;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes ScheduleList.html to the server log folder for the support file: each schedule with its
 * state and the times of its task runs.
 */
public class ScheduleStatistics {

	public void process() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		// Rows are collected first so the connection, statement and result set are closed before
		// any file is written.
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT s.SCHEDULE_ID, s.SCHEDULE_NAME, s.ADMIN_STATUS, t.SCHEDULE_TIME, t.EXECUTION_START_TIME, t.EXECUTION_FINISH_TIME"
						+ " FROM Schedule s LEFT JOIN Task_Input t ON s.SCHEDULE_ID = t.SCHEDULE_ID ORDER BY s.SCHEDULE_ID")) {
			while (rs.next()) {
				rows.add(new Object[] {rs.getObject(1), rs.getObject(2), rs.getObject(3), rs.getObject(4), rs.getObject(5), rs.getObject(6)});
			}
		}
		writeHtml("ScheduleList.html", "Schedules", new String[] {"Schedule id", "Name", "Status", "Scheduled at", "Started at", "Finished at"}, rows);
	}

	/** Writes the rows as one HTML table to the named file in <server home>/server/default/log. */
	static void writeHtml(String fileName, String title, String[] headers, List<Object[]> rows) throws Exception {
		// The folder is resolved from the working directory's parent, e.g. a process started in
		// /opt/app/bin writes to /opt/app/server/default/log; mkdirs creates it when missing.
		File logDir = new File(new File(System.getProperty("user.dir"), "..").getCanonicalPath(), "server" + File.separator + "default" + File.separator + "log");
		logDir.mkdirs();
		try (PrintWriter out = new PrintWriter(new File(logDir, fileName), "UTF-8")) {
			out.println("<html><head><title>" + title + "</title></head><body><table border=\"1\"><tr>");
			for (String header : headers) {
				out.println("<th>" + header + "</th>");
			}
			out.println("</tr>");
			for (Object[] row : rows) {
				out.print("<tr>");
				for (Object value : row) {
					// Null cells print empty; other values pass through escape so text holding <,
					// > or & shows as written.
					out.print("<td>" + (value == null ? "" : escape(value.toString())) + "</td>");
				}
				out.println("</tr>");
			}
			out.println("</table></body></html>");
		}
	}

	private static String escape(String text) {
		// & must be replaced first: done last, the &lt; just produced for < would turn into
		// &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
