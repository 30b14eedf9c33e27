/*
 * Builds the data maps, chart XML and caption HTML behind dashboard widgets. getXMLData loads a
 * widget's definition and graph type through getWidgetDO, then picks a data builder:
 * getMSColumn2DChartData for the MSLine2D type, getChartData for every other type. getChartData
 * turns the widget name into a raw SQL string and passes it to one of several result-set readers
 * (pie, stacked bar, overdue-split bar, gauge), and the resulting map goes to
 * ConstructFusionChart. Each reader opens its own JDBC connection from RelationalAPI and closes it
 * in a finally block. State passes between steps through request attributes: "time_range" is
 * stored before most readers read it back into drill-down links, and "Nodata" is set when a reader
 * collects nothing.
 */
package com.calvodex.supportcenter.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DashBoardUtil {
	/**
	 * Shared instance returned by getInstance. The class has no instance fields, so callers share
	 * only behavior through it.
	 */
	private static DashBoardUtil dbUtil = null;
	private static Logger logger = Logger.getLogger(DashBoardUtil.class.getName());

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static DashBoardUtil getInstance() throws Exception {
		if (dbUtil == null) {
			dbUtil = new DashBoardUtil();
		}
		return dbUtil;
	}

	/**
	 * Builds the chart XML for one widget and sets graphType, widgetName, widgetDisplayName, swfFile
	 * and displayText as request attributes. An unknown graph type leaves swfFile and the returned XML null.
	 */
	public String getXMLData(String widgetID, String widget_associationId, HttpServletRequest request) throws Exception {
		String xmlStr = null;
		String swfFile = null;
		String displayText = "";
		String widgetGraphType = null;
		String widgetName = null;
		// The DataObject holds the WidgetDefinition row plus any left-joined WidgetToGraph and
		// GraphType rows. The graph type read from it drives both the data builder and the chart
		// constructor chosen below.
		DataObject widgetDetailsDO = getWidgetDO(widgetID);

		Row tempRow = widgetDetailsDO.getRow("GraphType");
		widgetGraphType = tempRow.get("GRAPHTYPE").toString();

		// tempRow now holds the WidgetDefinition row, so widgetName and the display name set on
		// the request a few lines down come from the same row.
		tempRow = widgetDetailsDO.getRow("WidgetDefinition");
		widgetName = tempRow.get("WIDGETNAME").toString();

		logger.log(Level.INFO, "graphType " + widgetGraphType);
		logger.log(Level.INFO, "widgetID " + widgetID);
		logger.log(Level.INFO, "widgetName " + widgetName);
		request.setAttribute("graphType", widgetGraphType);
		request.setAttribute("widgetName", widgetName);
		request.setAttribute("widgetDisplayName", tempRow.get("WIDGETDISPLAYNAME"));

		Map chartDataMap = new LinkedHashMap();
		// Only MSLine2D uses the time-bucketed series; every other type is looked up by widget
		// name in getChartData, which returns an empty map when no name branch matches.
		if (widgetGraphType != null && "MSLine2D".equals(widgetGraphType)) {
			chartDataMap = getMSColumn2DChartData(request, widgetID, widget_associationId);
		} else {
			chartDataMap = getChartData(widgetName, widget_associationId, request);
		}

		// The graph type strings are compared exactly and are case-sensitive. A type with no
		// branch here leaves xmlStr and swfFile null and displayText empty, and those values are
		// still written to the request below.
		if (widgetGraphType != null) {
			if ("AngularFusionChart".equals(widgetGraphType)) {
				// For gauges the same chartDataMap is also handed to getAngularDisplayMessage,
				// which reads its "trendPoints", "chartProperties" and dial entries to build the
				// caption HTML.
				xmlStr = ConstructFusionChart.getInstance().constructAngularChart(chartDataMap);
				swfFile = "AngularGauge.swf";
				displayText = getAngularDisplayMessage(request, widgetName, chartDataMap);
			} else if ("Pie2DFusionChart".equals(widgetGraphType)) {
				xmlStr = ConstructFusionChart.getInstance().constructPie2DChart(chartDataMap);
				swfFile = "Pie2D.swf";
			} else if ("Pie3DFusionChart".equals(widgetGraphType)) {
				// The 3D pie reuses the 2D pie XML builder; only the swf file name differs.
				xmlStr = ConstructFusionChart.getInstance().constructPie2DChart(chartDataMap);
				swfFile = "Pie3D.swf";
			} else if ("StackedBar3DFusionChart".equals(widgetGraphType)) {
				String columnColor = "f46728";
				// The stacked variants add a columnColor entry to the data map before building,
				// and both the 2D and the 3D variant go through constructStacked3DBarChart.
				chartDataMap.put("columnColor", columnColor);
				xmlStr = ConstructFusionChart.getInstance().constructStacked3DBarChart(chartDataMap);
				swfFile = "StackedColumn3D.swf";
			} else if ("StackedBar2DFusionChart".equals(widgetGraphType)) {
				String columnColor = "f46728";
				chartDataMap.put("columnColor", columnColor);
				xmlStr = ConstructFusionChart.getInstance().constructStacked3DBarChart(chartDataMap);
				swfFile = "StackedColumn2D.swf";
			} else if ("Bar3DFusionChart".equals(widgetGraphType)) {
				xmlStr = ConstructFusionChart.getInstance().construct3DBarChart(chartDataMap);
				swfFile = "Column3D.swf";
			} else if ("MSColumn3D".equals(widgetGraphType)) {
				xmlStr = ConstructFusionChart.getInstance().constructMSColumn3DChart(chartDataMap);
				swfFile = "MSColumn3D.swf";
			} else if ("MSLine2D".equals(widgetGraphType)) {
				xmlStr = ConstructFusionChart.getInstance().constructMS2DLineChart(chartDataMap);
				swfFile = "MSLine.swf";
			}
		}
		// These attributes are written for every graph type, so the view can tell an unmatched
		// type by a null swfFile.
		request.setAttribute("swfFile", swfFile);
		request.setAttribute("displayText", displayText);

		return xmlStr;
	}

	// getting the widget details
	public DataObject getWidgetDO(String widgetID) throws Exception {
		// Selects every column of the three tables. The left joins from WidgetDefinition to
		// WidgetToGraph to GraphType keep the widget row even when no graph is mapped to it.
		SelectQuery sq = new SelectQueryImpl(new Table("WidgetDefinition"));
		sq.addSelectColumn(new Column("WidgetDefinition", "*"));
		sq.addSelectColumn(new Column("WidgetToGraph", "*"));
		sq.addSelectColumn(new Column("GraphType", "*"));
		sq.addJoin(new Join("WidgetDefinition", "WidgetToGraph", new String[] { "WIDGETID" }, new String[] { "WIDGETID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("WidgetToGraph", "GraphType", new String[] { "GRAPHTYPEID" }, new String[] { "GRAPHTYPEID" }, Join.LEFT_JOIN));
		// widgetID must parse as a long; new Long throws NumberFormatException for any other text,
		// before any query runs.
		Criteria widgetCriteria = new Criteria(new Column("WidgetDefinition", "WIDGETID"), new Long(widgetID), QueryConstants.EQUAL);
		sq.setCriteria(widgetCriteria);
		DataObject widgetDetailsDO = DataAccess.get(sq);
		return widgetDetailsDO;
	}

	// getting widget chart data...
	public Map getChartData(String widgetName, String widget_associationId, HttpServletRequest request) throws Exception {
		// The department ID is inserted into most queries below as a quoted literal, so every
		// chart is limited to the department this request is working in.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		String query = "";
		Map chartData = new LinkedHashMap();
		// The widget-name tests are separate if statements, not an else-if chain, so control
		// passes through all of them. Because the names differ, at most one branch assigns
		// chartData. The time-range block after these first three branches runs for every widget,
		// these three included.
		if ("TodayCreatedAndClosedReq".equals(widgetName)) {
			// getFromToDate("today") returns a list whose elements 0 and 1 are the start and end
			// millis. Both queries compare against them with strict > and <.
			ArrayList ht = CustomReportUtil.getInstance().getFromToDate("today");
			long fromdate = ((Long) ht.get(0)).longValue();
			long todate = ((Long) ht.get(1)).longValue();
			// query1 counts today's created parent requests and query2 counts today's completed
			// ones, each grouped by overdue flag. Column 1 is the count and column 2 the flag,
			// which is the layout the two-query getChartProperties reads.
			String query1 = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"ISOVERDUE\", COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\"  FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
					+ "WHERE wo.CREATEDTIME > " + fromdate + " AND wo.CREATEDTIME < " + todate + " AND wo.DEPARTMENTID = '" + departmentID + "'  AND wo.ISPARENT = '1'  GROUP BY wos.ISOVERDUE order by 1 desc";
			String query2 = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"ISOVERDUE\", COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\"  FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
					+ "WHERE wo.COMPLETEDTIME > " + fromdate + " AND wo.COMPLETEDTIME < " + todate + " AND wo.DEPARTMENTID = '" + departmentID + "'  AND wo.ISPARENT = '1'  GROUP BY wos.ISOVERDUE order by 1 desc";
			chartData = getChartProperties(query1, query2, widgetName, request);
		}
		if ("OpenNDueRequestsByPriority".equals(widgetName)) {
			String type = getWidgetProperty(widget_associationId, "time_range");
			type = (type == "all") ? null : type;
			ArrayList ht = CustomReportUtil.getInstance().getFromToDate(type);
			long fromdate = 0;
			long todate = 0;
			if (ht != null) {
				fromdate = ((Long) ht.get(0)).longValue();
				todate = ((Long) ht.get(1)).longValue();
			}
			// Counts open parent requests (status internal name 'Open') per priority and overdue
			// flag, with no time filter. The column order of count, group label, then flag is what
			// the three-argument getChartProperties expects.
			query = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"ISOVERDUE\", COALESCE(pd.PRIORITYNAME,'Not Assigned') \"Priority\" , COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\"  FROM  WorkOrder wo LEFT JOIN "
					+ "WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN PriorityDefinition pd ON wos.PRIORITYID=pd.PRIORITYID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE std.INTERNALNAME = 'Open' AND wo.DEPARTMENTID = '" + departmentID
					+ "'  AND wo.ISPARENT = '1'  GROUP BY pd.PRIORITYNAME,wos.ISOVERDUE order by 1 desc";
			// This call runs before the "time_range" attribute is set further down. Its drill-down
			// links therefore carry whatever value the request already held for that attribute, or
			// the text null when it held none.
			chartData = getChartProperties(query, widgetName, request);
		}
		if ("OpenNDueRequestsByLevel".equals(widgetName)) {
			String type = getWidgetProperty(widget_associationId, "time_range");
			query = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"ISOVERDUE\", COALESCE(le.LEVELNAME,'Not Assigned') \"Level\" , COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Statu\"  FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN LevelDefinition le ON wos.LEVELID=le.LEVELID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE std.INTERNALNAME = 'Open' AND wo.DEPARTMENTID = '" + departmentID
					+ "'  AND wo.ISPARENT = '1'  GROUP BY le.LEVELNAME,wos.ISOVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		String type = request.getParameter("time_range");
		// The range is resolved in order: the request parameter (skipped when empty or the literal
		// "undefined"), then the widget's stored property, then "this_month". Example: no
		// parameter and no stored property gives this_month.
		type = (type != null && !"".equals(type) && !"undefined".equals(type)) ? type : getWidgetProperty(widget_associationId, "time_range");
		type = (type == null) ? "this_month" : type;
		logger.log(Level.INFO, "type ::::::::::::::::: " + type);
		// Stored on the request so that getPieCharProperties and getChartProperties put the same
		// range into their drill-down URLs.
		request.setAttribute("time_range", type);
		ArrayList ht = CustomReportUtil.getInstance().getFromToDate(type);
		long fromdate = ((Long) ht.get(0)).longValue();
		long todate = ((Long) ht.get(1)).longValue();
		// The five fragments share the same exclusive bounds but use different table aliases. Each
		// query below uses the fragment whose alias it joins: wo for created or completed
		// requests, org for accounts, sol_info for solutions and aaauser for contacts.
		String reqQuery = " wo.CREATEDTIME > " + fromdate + " AND wo.CREATEDTIME < " + todate + " ";
		String reqCmpQuery = " wo.COMPLETEDTIME > " + fromdate + " AND wo.COMPLETEDTIME < " + todate + " ";
		String accQuery = " org.CREATEDTIME > " + fromdate + " AND org.CREATEDTIME < " + todate + " ";
		String solQuery = " sol_info.CREATEDTIME > " + fromdate + " AND sol_info.CREATEDTIME < " + todate + " ";
		String conQuery = " aaauser.CREATEDTIME > " + fromdate + " AND aaauser.CREATEDTIME < " + todate + " ";

		// These three values are computed for every widget. techDepIDs feeds only the BU widgets'
		// IN lists, and dbServer feeds only the top-10 queries. getActiveDBServer parses the
		// datasource XML on every call.
		Long technicianID = ServiceDeskUtil.getInstance().getUserId();
		String techDepIDs = getDepartmentStrForTech(technicianID, request);
		String dbServer = getActiveDBServer();
		// pie charts..
		if ("RequestsByMode".equals(widgetName)) {
			// Pie queries return the count in column 1 and the label in column 2.
			// getPieCharProperties also uses the label of column 2 ("Mode" here) as the drill-down
			// column name. ISPENDING='1' limits the queries to pending statuses.
			query = "SELECT count(COALESCE(mdd.MODENAME,'Not Assigned')) \"Request Count\" ,COALESCE(mdd.MODENAME,'Not Assigned') \"Mode\"  FROM WorkOrder wo LEFT JOIN WorkOrderStates wos on wo.WORKORDERID = wos.WORKORDERID LEFT JOIN ModeDefinition mdd ON wo.MODEID=mdd.MODEID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "'"
					+ "  AND wo.ISPARENT = '1' AND std.ISPENDING='1' GROUP BY mdd.MODENAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("RequestsBySrep".equals(widgetName)) {
			// Groups by owner first name, so owners who share a first name are counted in one
			// slice.
			query = "SELECT count(COALESCE(ti.FIRST_NAME,'Not Assigned')) \"Request Count\",COALESCE(ti.FIRST_NAME,'Not Assigned') \"Owner\"  FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN "
					+ "SDUser td ON wos.OWNERID=td.USERID LEFT JOIN AaaUser ti ON td.USERID=ti.USER_ID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE  " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = '1' AND std.ISPENDING='1'"
					+ "  GROUP BY ti.FIRST_NAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("RequestsByLevel".equals(widgetName)) {
			query = "SELECT count(COALESCE(lvd.LEVELNAME,'Not Assigned')) \"Request Count\",COALESCE(lvd.LEVELNAME,'Not Assigned') \"Level\"  FROM  WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN "
					+ "LevelDefinition lvd ON wos.LEVELID=lvd.LEVELID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE  " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = '1'  AND std.ISPENDING='1' GROUP BY lvd.LEVELNAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("RequestsByPriority".equals(widgetName)) {
			query = "SELECT count(COALESCE(pd.PRIORITYNAME,'Not Assigned')) \"Request Count\",COALESCE(pd.PRIORITYNAME,'Not Assigned') \"Priority\"  FROM WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN"
					+ " PriorityDefinition pd ON wos.PRIORITYID=pd.PRIORITYID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = '1' AND std.ISPENDING = '1'  GROUP BY pd.PRIORITYNAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("RequestsByCategory".equals(widgetName)) {
			query = "SELECT count(COALESCE(cd.CATEGORYNAME,'Not Assigned')) \"Request Count\" ,COALESCE(cd.CATEGORYNAME,'Not Assigned') \"Category\"  FROM WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID"
					+ " LEFT JOIN CategoryDefinition cd ON wos.CATEGORYID=cd.CATEGORYID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE " + reqQuery
					+ " AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = '1'  AND std.ISPENDING = '1'  GROUP BY cd.CATEGORYNAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("BURequestsBySLA".equals(widgetName)) {
			// The department comes from the technician's list in techDepIDs rather than the single
			// current department, grouped by department and overdue flag for the two-series bar
			// reader.
			query = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0'))  \"ISOVERDUE\", COALESCE(dep.DEPARTMENTNAME,'Not Assigned') \"Department\" , COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\"  FROM  "
					+ "WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN Department dep ON wo.DEPARTMENTID=dep.DEPARTMENTID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE  " + reqQuery
					+ " AND wo.DEPARTMENTID IN " + techDepIDs + " AND std.ISPENDING = '1' AND wo.ISPARENT = '1'  GROUP BY dep.DEPARTMENTNAME,wos.ISOVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("BUInboundRequests".equals(widgetName)) {
			// Uses today's bounds whatever range was selected. A missing department becomes an
			// empty label rather than 'Not Assigned', and getPieCharProperties builds no link for
			// this widget.
			ArrayList ht1 = CustomReportUtil.getInstance().getFromToDate("today");
			long fromdate1 = ((Long) ht1.get(0)).longValue();
			long todate1 = ((Long) ht1.get(1)).longValue();
			query = "SELECT count(COALESCE(dep.DEPARTMENTNAME,'')) \"Request Count\",COALESCE(dep.DEPARTMENTNAME,'') \"Department\"  FROM WorkOrder wo LEFT "
					+ "JOIN WorkOrderStates wos on wo.WORKORDERID = wos.WORKORDERID LEFT JOIN Department dep ON wo.DEPARTMENTID=dep.DEPARTMENTID "
					+ "WHERE  wo.CREATEDTIME > " + fromdate1 + " AND wo.CREATEDTIME < " + todate1 + " AND dep.DEPARTMENTID IN " + techDepIDs + " AND wo.ISPARENT = '1' GROUP BY dep.DEPARTMENTNAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("SLAResolutionTimeRequestsBySrep".equals(widgetName)) {
			// The SLA resolution widgets split on ISOVERDUE, and the SLA response widgets further
			// down split on IS_FR_OVERDUE. In both, column 3 is the flag and column 1's label
			// tells the drill-down which flag to filter on.
			query = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0'))  \"ISOVERDUE\", COALESCE(ti.FIRST_NAME,'Not Assigned') \"Owner\" , COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\""
					+ "  FROM  WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN SDUser td ON wos.OWNERID=td.USERID LEFT JOIN AaaUser ti ON "
					+ "td.USERID=ti.USER_ID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE  " + reqQuery + "  AND wo.DEPARTMENTID = '" + departmentID + "' AND std.ISPENDING = '1' AND wo.ISPARENT = '1'  GROUP BY ti.FIRST_NAME,wos.ISOVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("SLAResolutionTimeRequestsByLevel".equals(widgetName)) {
			query = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"ISOVERDUE\" , COALESCE(lvd.LEVELNAME,'Not Assigned') \"Level\","
					+ " COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\"  FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos "
					+ "ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN LevelDefinition lvd ON wos.LEVELID=lvd.LEVELID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
					+ "WHERE  " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "'  AND std.ISPENDING = '1'  AND wo.ISPARENT = '1' GROUP BY lvd.LEVELNAME,wos.ISOVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("SLAResolutionTimeRequestsByPriority".equals(widgetName)) {
			query = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"ISOVERDUE\" , COALESCE(pd.PRIORITYNAME,'Not Assigned') \"Priority\" , COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')"
					+ " \"Overdue Status\"  FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN PriorityDefinition pd ON wos.PRIORITYID=pd.PRIORITYID "
					+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE " + reqQuery + "  AND wo.DEPARTMENTID = '" + departmentID + "'  AND std.ISPENDING = '1' AND wo.ISPARENT = '1' GROUP BY "
					+ "pd.PRIORITYNAME,wos.ISOVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("SLAResolutionTimeRequestsByCategory".equals(widgetName)) {
			query = "Select count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"ISOVERDUE\", COALESCE(cd.CATEGORYNAME,'Not Assigned') \"Category\" , COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\"  "
					+ "FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN CategoryDefinition cd ON wos.CATEGORYID=cd.CATEGORYID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE "
					+ reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND std.ISPENDING = '1'  AND wo.ISPARENT = '1'  GROUP BY cd.CATEGORYNAME,wos.ISOVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("SLAResponseTimeRequestsBySrep".equals(widgetName)) {
			// Same layout as the resolution queries, but on the first-response overdue flag. The
			// column 1 label IS_FR_OVERDUE travels into each drill-down URL as ODcolumn.
			query = "Select count(COALESCE(RTRIM(CAST(wos.IS_FR_OVERDUE AS NCHAR(30))),'0')) \"IS_FR_OVERDUE\", COALESCE(ti.FIRST_NAME,'Not Assigned') \"Owner\" , COALESCE(RTRIM(CAST"
					+ "(wos.IS_FR_OVERDUE AS NCHAR(30))),'0') \"First Response Overdue Status\"  FROM  WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
					+ "LEFT JOIN SDUser td ON wos.OWNERID=td.USERID LEFT JOIN AaaUser ti ON td.USERID=ti.USER_ID "
					+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID
					+ "' AND std.ISPENDING = '1'  AND wo.ISPARENT = '1' GROUP BY ti.FIRST_NAME,wos.IS_FR_OVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("SLAResponseTimeRequestsByLevel".equals(widgetName)) {
			query = "Select count(COALESCE(RTRIM(CAST(wos.IS_FR_OVERDUE AS NCHAR(30))),'0')) \"IS_FR_OVERDUE\" , COALESCE(lvd.LEVELNAME,'Not Assigned') \"Level\" , COALESCE(RTRIM(CAST"
					+ "(wos.IS_FR_OVERDUE AS NCHAR(30))),'0') \"First Response Overdue Status\"  FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
					+ "LEFT JOIN LevelDefinition lvd ON wos.LEVELID=lvd.LEVELID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE  " + reqQuery + " AND "
					+ "wo.DEPARTMENTID = '" + departmentID + "' AND std.ISPENDING = '1'   AND wo.ISPARENT = '1'  GROUP BY lvd.LEVELNAME,wos.IS_FR_OVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("SLAResponseTimeRequestsByPriority".equals(widgetName)) {
			query = "Select count(COALESCE(RTRIM(CAST(wos.IS_FR_OVERDUE AS NCHAR(30))),'0')) \"IS_FR_OVERDUE\" , COALESCE(pd.PRIORITYNAME,'Not Assigned') \"Priority\" ,"
					+ " COALESCE(RTRIM(CAST(wos.IS_FR_OVERDUE AS NCHAR(30))),'0') \"First Response Overdue Status\"  FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
					+ "LEFT JOIN PriorityDefinition pd ON wos.PRIORITYID=pd.PRIORITYID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
					+ "WHERE " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND std.ISPENDING = '1'  AND wo.ISPARENT = '1' GROUP BY pd.PRIORITYNAME,wos.IS_FR_OVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		if ("SLAResponseTimeRequestsByCategory".equals(widgetName)) {
			query = "Select count(COALESCE(RTRIM(CAST(wos.IS_FR_OVERDUE AS NCHAR(30))),'0')) \"IS_FR_OVERDUE\", COALESCE(cd.CATEGORYNAME,'Not Assigned') \"Category\" ,"
					+ " COALESCE(RTRIM(CAST(wos.IS_FR_OVERDUE AS NCHAR(30))),'0') \"First Response Overdue Status\"  FROM "
					+ " WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN CategoryDefinition cd"
					+ " ON wos.CATEGORYID=cd.CATEGORYID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID"
					+ " WHERE " + reqQuery + "  AND wo.DEPARTMENTID = '" + departmentID + "' AND std.ISPENDING = '1'  AND wo.ISPARENT = '1'"
					+ " GROUP BY cd.CATEGORYNAME,wos.IS_FR_OVERDUE order by 1 desc";
			chartData = getChartProperties(query, widgetName, request);
		}

		// stacked bar charts...
		if ("AvgResolutionTimeRequestsBySrep".equals(widgetName)) {
			// The average is total seconds spent divided by the request count, per owner. Example:
			// two closed requests with TIMESPENTONREQ 120000 and 60000 give (120 + 60) / 2 = 90.
			// The completed-time bounds apply, and ordering is by the average (column 2).
			query = "Select  COALESCE(ti.FIRST_NAME,'Not Assigned') \"Support Rep\", ROUND((sum(wo.TIMESPENTONREQ/1000)/count(wo.WORKORDERID)),0) \"Avg Resolution Time\"  FROM "
					+ " WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN SDUser td ON wos.OWNERID=td.USERID "
					+ "LEFT JOIN AaaUser ti ON td.USERID=ti.USER_ID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
					+ "WHERE " + reqCmpQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND std.INTERNALNAME = 'Closed' GROUP BY ti.FIRST_NAME order by 2 desc";
			chartData = getBarChartProperties(query, widgetName, request);

		}

		if ("AvgResolutionTimeRequestsByLevel".equals(widgetName)) {
			// Same average per level. getBarChartProperties reads the label from column 1 and the
			// value from column 2, the reverse of the pie layout.
			query = "Select  COALESCE(lvd.LEVELNAME,'Not Assigned') \"Level\" ,ROUND((sum(wo.TIMESPENTONREQ/1000)/count(wo.WORKORDERID)),0) \"Avg Resolution Time\"   " + "FROM  WorkOrder wo "
					+ "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN LevelDefinition lvd ON wos.LEVELID=lvd.LEVELID "
					+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
					+ "WHERE " + reqCmpQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND std.INTERNALNAME = 'Closed' GROUP BY lvd.LEVELNAME order by 2 desc";
			chartData = getBarChartProperties(query, widgetName, request);
		}

		if ("AvgResolutionTimeRequestsByPriority".equals(widgetName)) {
			query = "Select COALESCE(pd.PRIORITYNAME,'Not Assigned') \"Priority\" , ROUND((sum(wo.TIMESPENTONREQ/1000)/count(wo.WORKORDERID)),0) \"Avg Resolution Time\""
					+ " FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN PriorityDefinition pd ON wos.PRIORITYID=pd.PRIORITYID "
					+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE " + reqCmpQuery + "  AND wo.DEPARTMENTID = '" + departmentID
					+ "' AND std.INTERNALNAME = 'Closed' GROUP BY pd.PRIORITYNAME order by 2 desc";
			chartData = getBarChartProperties(query, widgetName, request);
		}

		if ("AvgResolutionTimeRequestsByCategory".equals(widgetName)) {
			query = "Select  COALESCE(cd.CATEGORYNAME,'Not Assigned') \"Category\" ,ROUND((sum(wo.TIMESPENTONREQ/1000)/count(wo.WORKORDERID)),0) \"Avg Resolution Time\" "
					+ " FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN CategoryDefinition cd ON wos.CATEGORYID=cd.CATEGORYID "
					+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
					+ "WHERE " + reqCmpQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND std.INTERNALNAME = 'Closed'  AND wo.ISPARENT = '1'  "
					+ "GROUP BY cd.CATEGORYNAME order by 2 desc";
			chartData = getBarChartProperties(query, widgetName, request);
		}

		// requests vs contracts / products charts..
		if ("RequestsVsContracts".equals(widgetName)) {
			// Returns a single row with two count columns. count(wop.WORKORDERID) counts only rows
			// with a matching contract link. Example: 10 requests with 3 linked give 7 and 3. The
			// column aliases must match the exact strings getPieCharProperties tests to localize
			// the slice labels.
			query = "select (count(wo.WORKORDERID)-count(wop.WORKORDERID)) \"Requests without contract\", count(wop.WORKORDERID) \"Requests with contract\" from WorkOrder wo LEFT JOIN Workorder_ServiceCTR "
					+ "wop on wo.WORKORDERID=wop.WORKORDERID WHERE " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "'  AND wo.ISPARENT = '1' ";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("RequestsVsProducts".equals(widgetName)) {
			query = "select (count(wo.WORKORDERID)-count(wop.WORKORDERID)) \"Requests without product\", count(wop.WORKORDERID) \"Requests with product\" from WorkOrder wo LEFT JOIN Workorder_Product "
					+ "wop on wo.WORKORDERID=wop.WORKORDERID WHERE " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "'  AND wo.ISPARENT = '1' ";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		// solutions charts
		if ("SrepVsSolutions".equals(widgetName)) {
			// Counts solutions per creator, bounded by the solution's creation time and limited to
			// topics of the current department.
			query = "SELECT count(COALESCE(Creator.FIRST_NAME,'Not Assigned')) \"Sol count\",COALESCE(Creator.FIRST_NAME,'Not Assigned') \"Created By\"  FROM"
					+ " Solution solution LEFT JOIN KB_Topics kb_topics ON solution.TOPICID=kb_topics.TOPICID LEFT JOIN SolutionCreationInfo sol_"
					+ "crinfo ON solution.SOLUTIONID=sol_crinfo.SOLUTIONID LEFT JOIN AaaUser Creator ON sol_crinfo.CREATEDBY=Creator.USER_ID LE"
					+ "FT JOIN SolutionInfo sol_info ON solution.SOLUTIONID=sol_info.SOLUTIONID WHERE  " + solQuery + "  AND kb_topics.DEPAR"
					+ "TMENTID = '" + departmentID + "' GROUP BY Creator.FIRST_NAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		// accounts charts
		if ("AccountVsTopicsTemplate".equals(widgetName)) {
			// Account widgets are bounded by the organization's creation time and filtered through
			// the account-to-department link.
			query = "SELECT count(COALESCE(tgdef.TOPICGROUPNAME,'Not Assigned')) \"Acc Count\",COALESCE(tgdef.TOPICGROUPNAME,'Not Assigned') \"Topics Temp"
					+ "late\"  FROM Customer cust LEFT JOIN AaaOrganization org ON cust.CUSTOMER_ID=org.ORG_ID LEFT JOIN Department_Account dep_"
					+ "acc ON cust.CUSTOMER_ID=dep_acc.ACCOUNTID LEFT JOIN Account_TopicGroup Acc_tg ON dep_acc.DEPARTMENT_ACCOUNTID=Acc_tg."
					+ "DEPARTMENT_ACCOUNTID LEFT JOIN TopicGroupDefinition tgdef ON Acc_tg.TOPICGROUPID=tgdef.TOPICGROUPID WHERE  " + accQuery
					+ " AND dep_acc.DEPARTMENTID = '" + departmentID + "' GROUP BY tgdef.TOPICGROUPNAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("AccountsByTimeZone".equals(widgetName)) {
			query = "SELECT count(COALESCE(tzone.TIMEZONE_NAME,'Not Assigned')) \"Acc Count\",COALESCE(tzone.TIMEZONE_NAME,'Not Assigned') \"Timezone\""
					+ "  FROM Customer cust LEFT JOIN AaaOrganization org ON cust.CUSTOMER_ID=org.ORG_ID LEFT JOIN AaaOrgPostalAddr org_post ON or"
					+ "g.ORG_ID=org_post.ORG_ID LEFT JOIN AaaPostalAddress post ON org_post.POSTALADDR_ID=post.POSTALADDR_ID LEFT JOIN TimeZone_"
					+ "Definition tzone ON cust.TIMEZONE_ID=tzone.TIMEZONE_ID LEFT JOIN Department_Account dep_acc ON cust.CUSTOMER_ID=dep_acc"
					+ ".ACCOUNTID WHERE  " + accQuery + " AND dep_acc.DEPARTMENTID = '" + departmentID + "' GROUP BY tzone.TIMEZONE_NAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("AccountsByIndustry".equals(widgetName)) {
			query = "SELECT count(COALESCE(ind.INDUSTRY_NAME,'Not Assigned')) \"Acc Count\",COALESCE(ind.INDUSTRY_NAME,'Not Assigned') \"Industry\"  FR"
					+ "OM Customer cust LEFT JOIN AaaOrganization org ON cust.CUSTOMER_ID=org.ORG_ID LEFT JOIN AaaOrgPostalAddr org_post ON or"
					+ "g.ORG_ID=org_post.ORG_ID LEFT JOIN AaaPostalAddress post ON org_post.POSTALADDR_ID=post.POSTALADDR_ID LEFT JOIN Indust"
					+ "ry_Definition ind ON cust.INDUSTRY_ID=ind.INDUSTRY_ID LEFT JOIN Department_Account dep_acc ON cust.CUSTOMER_ID=dep_acc."
					+ "ACCOUNTID WHERE  " + accQuery + "  AND dep_acc.DEPARTMENTID = '" + departmentID + "' GROUP BY ind.INDUSTRY_NAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("AccountsByAccountManager".equals(widgetName)) {
			query = "SELECT count(COALESCE(aaauser.FIRST_NAME,'Not Assigned')) \"Acc Count\",COALESCE(aaauser.FIRST_NAME,'Not Assigned') \"Accoun"
					+ "t Manager\"  FROM Customer cust LEFT JOIN AaaOrganization org ON cust.CUSTOMER_ID=org.ORG_ID LEFT JOIN Customer_S"
					+ "alesrep cust_srep ON org.ORG_ID=cust_srep.CUSTOMER_ID LEFT JOIN AaaUser aaauser ON cust_srep.SALESREP_ID=aaauser.USER_ID"
					+ " LEFT JOIN Department_Account dep_acc ON cust.CUSTOMER_ID=dep_acc.ACCOUNTID WHERE  " + accQuery + " AND dep_acc"
					+ ".DEPARTMENTID = '" + departmentID + "' GROUP BY aaauser.FIRST_NAME order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}
		if ("AccountsWithMaxProducts".equals(widgetName)) {
			// dbServer picks the row-limit syntax: TOP 10 when the adapter name is "mssql", LIMIT
			// 10 for any other name. Column 3, the customer ID, is read only for
			// AccountsWithMaxProducts, to build its account link.
			if ("mssql".equals(dbServer)) {
				query = "SELECT top 10 count(cup.CUSTOMER_ID) 'Product count', org.NAME , cu.CUSTOMER_ID from Customer cu LEFT JOIN AaaOrganization org ON cu.CUSTOMER_ID = org.ORG_ID INNER "
						+ "JOIN Customer_Product cup ON cu.CUSTOMER_ID = cup.CUSTOMER_ID LEFT JOIN Department_Account dep_acc ON cu.CUSTOMER_ID = dep"
						+ "_acc.ACCOUNTID WHERE " + accQuery + " AND dep_acc.DEPARTMENTID = '" + departmentID + "' Group By cu.CUSTOMER_ID,org.NAME Order BY 1 desc ";
			} else {
				query = "SELECT  count(cup.CUSTOMER_ID) \"Product count\", org.NAME , cu.CUSTOMER_ID from Customer cu LEFT JOIN AaaOrganization org ON cu.CUSTOMER_ID = org.ORG_ID INNER JOIN "
						+ "Customer_Product cup ON cu.CUSTOMER_ID = cup.CUSTOMER_ID LEFT JOIN Department_Account dep_acc ON cu.CUSTOMER_ID = dep_acc"
						+ ".ACCOUNTID WHERE " + accQuery + " AND dep_acc.DEPARTMENTID = '" + departmentID + "'  Group By cu.CUSTOMER_ID,org.NAME Order BY 1 desc limit 10";
			}
			chartData = getPieCharProperties(query, widgetName, request);
		}
		if ("AccountsWithMaxSubaccounts".equals(widgetName)) {
			if ("mssql".equals(dbServer)) {
				query = "SELECT  top 10 count(sub.PARENTACCOUNTID) 'SubAccounts Count', org.NAME , cu.CUSTOMER_ID from Customer cu LEFT JOIN AaaOrganization org ON cu.CUSTOMER_ID = or"
						+ "g.ORG_ID INNER JOIN SubAccount sub ON cu.CUSTOMER_ID = sub.PARENTACCOUNTID LEFT JOIN Department_Account dep_acc ON cu."
						+ "CUSTOMER_ID = dep_acc.ACCOUNTID WHERE " + accQuery + " AND dep_acc.DEPARTMENTID = '" + departmentID
						+ "' Group By cu.CUSTOMER_ID,org.NAME Order BY 1 desc ;";
			} else {
				query = "SELECT  count(sub.PARENTACCOUNTID) \"SubAccounts Count\", org.NAME , cu.CUSTOMER_ID from Customer cu LEFT JOIN AaaOrganization org ON cu.CUSTOMER_ID = org.ORG_ID INNER JOIN"
						+ " SubAccount sub ON cu.CUSTOMER_ID = sub.PARENTACCOUNTID LEFT JOIN Department_Account dep_acc ON cu.CUSTOMER_ID = dep_acc.ACCO"
						+ "UNTID WHERE " + accQuery + "  AND dep_acc.DEPARTMENTID = '" + departmentID + "' Group By cu.CUSTOMER_ID,org.NAME Order BY 1 desc limit 10 ;";
			}
			chartData = getPieCharProperties(query, widgetName, request);
		}

		// Both the account's department link and the request's own department must equal the
		// current department. Drill-down links for this widget use the All_Requests view because
		// the query does not filter on pending status.
		if ("AccountsWithMaxRequests".equals(widgetName)) {
			if ("mssql".equals(dbServer)) {
				query = "SELECT  top 10 count(woa.ACCOUNTID) 'Requests Count', org.NAME 'CustomerName', cu.CUSTOMER_ID from Customer cu LEFT JOIN AaaOrganization org ON cu.CUSTOMER_ID = org.ORG"
						+ "_ID INNER JOIN WorkOrder_Account woa ON cu.CUSTOMER_ID = woa.ACCOUNTID LEFT JOIN Department_Account dep_acc ON cu.CUSTOM"
						+ "ER_ID = dep_acc.ACCOUNTID LEFT JOIN WORKORDER wo ON woa.WORKORDERID = wo.WORKORDERID WHERE " + reqQuery + " AND dep_acc.DEPAR"
						+ "TMENTID ='" + departmentID + "' AND wo.DEPARTMENTID = '" + departmentID + "'  AND wo.ISPARENT = '1' Group By cu.CUSTOMER_ID,org.NAME Order BY 1 desc ";
			} else {
				query = "SELECT  count(woa.ACCOUNTID) \"Requests Count\", org.NAME \"CustomerName\", cu.CUSTOMER_ID from Customer cu LEFT JOIN AaaOrganization org ON cu.CUSTOMER_ID = org.ORG_ID I"
						+ "NNER JOIN WorkOrder_Account woa ON cu.CUSTOMER_ID = woa.ACCOUNTID LEFT JOIN Department_Account dep_acc ON cu.CUSTOMER_ID ="
						+ " dep_acc.ACCOUNTID LEFT JOIN WORKORDER wo ON woa.WORKORDERID = wo.WORKORDERID "
						+ "WHERE " + reqQuery + " AND dep_acc.DEPARTMENTID ='" + departmentID + "' AND wo.DEPARTMENTID = '" + departmentID + "'  AND wo.ISPARENT = '1' Group By cu.CUSTOMER_ID,org.NAME Order BY 1 desc limit 10";
			}
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("ContactsWithMaxRequests".equals(widgetName)) {
			// Top ten requesters by number of parent requests in range. Column 3 holds the user
			// ID, but getPieCharProperties builds the default drill-down link from the label for
			// this widget.
			if ("mssql".equals(dbServer)) {
				query = "SELECT  top 10 count(wo.REQUESTERID) 'Request Count' ,aaauser.FIRST_NAME 'Requester' , aaauser.USER_ID 'Contact ID' from Aaauser aaauser LEFT JOIN SDUSER sd ON aaauser."
						+ "USER_ID = sd.USERID LEFT JOIN WorkOrder wo ON sd.USERID = wo.REQUESTERID where " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = 1 "
						+ " Group By aaauser.USER_ID,aaauser.FIRST_NAME Order BY 1 desc ";
			} else {
				query = "SELECT  count(wo.REQUESTERID) \"Request Count\" ,aaauser.FIRST_NAME \"Requester\" , aaauser.USER_ID \"Contact ID\" from Aaauser aaauser LEFT JOIN SDUSER"
						+ " sd ON aaauser.USER_ID = sd.USERID LEFT JOIN WorkOrder wo ON sd.USERID = wo.REQUESTERID where " + reqQuery + " AND wo.DEPARTMENTID = '" + departmentID
						+ "' AND wo.ISPARENT = '1' Group By aaauser.USER_ID,aaauser.FIRST_NAME Order BY 1 desc limit 10";
			}
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("UDFChart".equals(widgetName)) {
			// Groups open parent requests by the UDF_CHAR3 field value, shown under the label
			// "Region". Missing values become 'Not Assigned'.
			query = "Select count(COALESCE(RTRIM(CAST(wof.UDF_CHAR3 AS NCHAR(30))),'0')) \"Count\", COALESCE(wof.UDF_CHAR3,'Not Assigned') \"Region\""
					+ " FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN WorkOrder_fi"
					+ "elds wof ON wo.WORKORDERID=wof.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE std.INT"
					+ "ERNALNAME = 'Open' AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = '1'  GROUP BY wof.UDF_CHAR3 order by 1 desc";
			chartData = getPieCharProperties(query, widgetName, request);
		}

		if ("NewOpenRequests".equals(widgetName)) {
			// Returns one row per open parent request with its owner, or '0' when it has none.
			// getNewAndOpenReqData counts all rows and the rows whose owner reads as 0.
			query = "SELECT COALESCE(wo.WORKORDERID,'0') \"WorkOrderID\",  COALESCE(wos.OWNERID,'0') \"owner\" FROM WorkOrder wo LEFT JO"
					+ "IN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
					+ "WHERE std.INTERNALNAME = 'Open' AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = '1' GROUP BY wo.WORKOR"
					+ "DERID,wos.OWNERID order by 1 desc";
			chartData = getNewAndOpenReqData(query);
		}

		if ("SLAViolatedRequests".equals(widgetName)) {
			// Returns a count per overdue flag value for open parent requests, with no time
			// filter. getSLAViolatedRequests separates the rows by reading column 2 as a boolean.
			query = "SELECT count(COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0')) \"Request Count\", COALESCE(RTRIM(CAST(wos.ISOVERDUE AS NCHAR(30))),'0') \"Overdue Status\" " + "FROM "
					+ " WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON"
					+ " wos.STATUSID=std.STATUSID WHERE std.INTERNALNAME = 'Open' AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.ISPARENT = '1' GROUP BY wos.ISOVERDUE order by 1 desc";
			chartData = getSLAViolatedRequests(query, widgetName);
		}

		if ("RequestsApprochingSLA".equals(widgetName)) {
			long currentTime = System.currentTimeMillis();
			// 180 * 60 * 1000 = 10,800,000 ms, so the window is the next three hours. Rows are
			// grouped per request and due time, so each row's count column covers one request.
			long endTime = 180 * 60 * 1000 + currentTime;
			query = "SELECT count(COALESCE(RTRIM(CAST(wo.DUEBYTIME AS NCHAR(30))),'0')) \"WorkOrderID\",  COALESCE(wo.DUEBYTIME,'0') \"DueTime\" FROM WorkOrder wo"
					+ " LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std."
					+ "STATUSID WHERE std.INTERNALNAME = 'Open' AND wo.DEPARTMENTID = '" + departmentID + "' AND wo.DUEBYTIME > '" + currentTime + "' AND wo.DUEBYTIME < '" + endTime
					+ "' AND wo.ISPARENT = '1' GROUP BY wo.WORKORDERID,wo.DUEBYTIME order by 1 desc";
			chartData = getRequestsApprochingSLA(query, widgetName);
		}

		return chartData;
	}

	// Pie Chart Method
	public Map getPieCharProperties(String query, String widgetName, HttpServletRequest request) throws Exception {
		Map chartProperties = new LinkedHashMap();
		ArrayList pieDataProperties = new ArrayList();
		ResourcesUtil rsUtil=ResourcesUtil.getInstance();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The bundle here is chosen by the logged-in user's locale, while the other readers take
		// it from the request.
		ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));
		String time_range = (String) request.getAttribute("time_range");
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(query);
			int numberOfColumns = rs.getMetaData().getColumnCount();
			// The label of column 2 becomes the drill-down column name for every slice. Example:
			// "Priority" for RequestsByPriority.
			String columnName = rs.getMetaData().getColumnLabel(2);
			String label = "";
			// All_Pending matches the pending-status filter most pie queries use. The two
			// max-requests widgets switch to All_Requests because their queries do not filter on
			// status.
			String viewName = "All_Pending";
			if ("AccountsWithMaxRequests".equals(widgetName) || "ContactsWithMaxRequests".equals(widgetName)) {
				viewName = "All_Requests";
			}
			while (rs.next()) {
				// For the two comparison widgets the single result row is split by column: each
				// column becomes a slice whose label is localized by matching the column alias
				// exactly. Example: row (7, 3) gives a without-contract slice of 7 and a
				// with-contract slice of 3.
				if ("RequestsVsContracts".equals(widgetName) || "RequestsVsProducts".equals(widgetName)) {
					for (int i = 1; i < numberOfColumns + 1; i++) {
						PieDataProperties pdp = new PieDataProperties();
						label = rs.getMetaData().getColumnName(i);
						if ("Requests without contract".equals(label)) {
							pdp.label = bnd.getString("scp.dashboard.requests.wocontract");
						} else if ("Requests with contract".equals(label)) {
							pdp.label = bnd.getString("scp.dashboard.requests.wtihcontract");
						} else if ("Requests without product".equals(label)) {
							pdp.label = bnd.getString("scp.dashboard.requests.woproduct");
						} else if ("Requests with product".equals(label)) {
							pdp.label = bnd.getString("scp.dashboard.requests.wtihproduct");
						}
						pdp.value = rs.getObject(i).toString();
						// criteriaName carries the raw alias rather than the localized label. The
						// whole URL is then encoded once so it can travel as a single value in the
						// chart XML.
						String url = "/WOListView.do?fromModule=dashboard&time_range=" + time_range + "&viewName=All_Requests&criteriaName=" + label;
						pdp.link = URLEncoder.encode(url, "UTF-8");
						pieDataProperties.add(pdp);
					}
				} else {
					PieDataProperties pdp = new PieDataProperties();
					Object valueObj = rs.getObject(1);
					Object labelObj = rs.getObject(2);

					// A null count or label is replaced by the localized "not assigned" text, so
					// every slice has both a value and a label.
					if (valueObj != null) {
						pdp.value = valueObj.toString();
					} else {
						pdp.value = bnd.getString("sdp.common.notassigned");
					}
					
					if (labelObj != null) {
						pdp.label = labelObj.toString();
					} else {
						pdp.label = bnd.getString("sdp.common.notassigned");
					}
					
					// no drill-down link for inbound requests or unassigned slices
					if("BUInboundRequests".equals(widgetName) || "Not Assigned".equals(labelObj)) {
					}else if("AccountsWithMaxProducts".equals(widgetName)) {
						// Links to the account record by the customer ID in column 3 rather than
						// to a request list.
						String url = "CustomerDef.do?mode=view&id=" + rs.getObject(3) + "&";
						pdp.link = URLEncoder.encode(url, "UTF-8");
					}else if("AccountsByTimeZone".equals(widgetName) || "AccountsByIndustry".equals(widgetName)) {
						// The label is encoded inside the URL and the whole URL is encoded again,
						// so the label arrives double-encoded and the target must decode twice.
						String url = "/DrillDownRequest.do?fromModule=dashboard_account&time_range=" + time_range + "&columnNames=" + columnName + "&columnValues=" + URLEncoder.encode(pdp.label, "UTF-8") + "&viewName=All_Accounts&GV=true&CN="+columnName;
						pdp.link = URLEncoder.encode(url, "UTF-8");
					}else {
						String url = "/DrillDownRequest.do?fromModule=dashboard&time_range=" + time_range + "&columnNames=" + columnName + "&columnValues=" + URLEncoder.encode(pdp.label, "UTF-8") + "&viewName=" + viewName + "&GV=true&CN="+columnName;
						pdp.link = URLEncoder.encode(url, "UTF-8");
					}
					pieDataProperties.add(pdp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			conn.close();
		}
		// pieDataProperties is created non-null above, so only the empty test matters. "Nodata"
		// lets the view show a no-data state instead of an empty chart.
		if (pieDataProperties == null || pieDataProperties.isEmpty()) {
			request.setAttribute("Nodata", "true");
		}
		chartProperties.put("pieDataProperties", pieDataProperties);

		return chartProperties;
	}

	/*
	 * Getting New and Open Requests Data
	 */
	public Map getNewAndOpenReqData(String query) throws Exception {
		Map chartDataProperties = new LinkedHashMap();
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		// openReqCnt counts every row, one per open request. newRewCnt counts rows whose owner
		// column reads 0, which covers the COALESCE default and a SQL NULL, since getInt returns 0
		// for NULL. Example: owners 0, 12, 0, 7 give 4 open and 2 new.
		int openReqCnt = 0;
		int newRewCnt = 0;
		int ownerid;
		try {
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				openReqCnt++;
				ownerid = Integer.valueOf(rs.getInt(2));
				if (ownerid == 0) {
					newRewCnt++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			conn.close();
		}

		// Passes 0, the open total and the unassigned count to FusionChartUtil.
		// getAngularSingleDialMessage later reads "upperLimit" and trend point "1" from the map it
		// returns.
		chartDataProperties = FusionChartUtil.getInstance().getDataForFusionChart(0, openReqCnt, newRewCnt);
		return chartDataProperties;
	}

	/*
	 * Getting requests due within the configured time frames
	 */
	public Map getRequestsApprochingSLA(String query, String widgetName) throws Exception {
		Map chartDataProperties = new LinkedHashMap();
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		int openReqCnt = 0, cntVal = 0, timeRange = 0;
		ArrayList range = new ArrayList();
		// time frames in minutes
		range.add("180");
		range.add("120");
		range.add("60");

		// the largest time frame is dropped from the list
		int tempRange = 0, maxRange = 0, maxRangeIndex = 0;
		// The comparison is strict, so if two frames tie for the largest, the first one is
		// removed.
		for (int i = 0; i < range.size(); i++) {
			tempRange = Integer.parseInt((String) range.get(i));
			if (tempRange > maxRange) {
				maxRange = tempRange;
				maxRangeIndex = i;
			}
		}
		range.remove(maxRangeIndex);

		ArrayList valueArr = new ArrayList();
		logger.log(Level.INFO, "range ==>> " + range);
		long currentTime = System.currentTimeMillis();
		long timeDiff = 0, dueByTime = 0;
		TreeMap rangeMap = new TreeMap();
		try {
			for (int i = 0; i < range.size(); i++) {
				int tempCnt = 0;
				String rangeStr = range.get(i).toString();
				// Converts minutes to milliseconds: 120 gives 7,200,000 and 60 gives 3,600,000.
				timeRange = new Integer(rangeStr) * 60 * 1000;
				// The same query runs once per frame on the same Statement. Running a new query
				// closes the previous ResultSet on that Statement, as JDBC requires, so rs always
				// refers to the latest result.
				rs = stmt.executeQuery(query);
				while (rs.next()) {
					dueByTime = Long.valueOf(rs.getLong(2));
					timeDiff = dueByTime - currentTime;
					// A row counts toward a frame when it is due strictly after now and no later
					// than now plus the frame. Example: a request due 90 minutes from now
					// (5,400,000 ms) counts for 120 but not for 60.
					if (timeDiff > 0 && (timeDiff <= timeRange)) {
						cntVal = Integer.valueOf(rs.getInt(1));
						tempCnt += cntVal;
					}
				}
				// Each frame adds a map with a toolText such as "120Mins" and its count at
				// position i. After the loop a TreeMap keyed by minutes, in ascending order, is
				// appended last, giving [120 map, 60 map, {60: n, 120: m}].
				HashMap tempMap = new HashMap();
				tempMap.put("toolText", rangeStr + "Mins");
				tempMap.put("value", tempCnt);
				rangeMap.put(new Integer(rangeStr), tempCnt);
				valueArr.add(i, tempMap);
			}
			valueArr.add(rangeMap);

			logger.log(Level.INFO, "valueArr ===>> " + valueArr);
			// The last pass adds up the counts of every row with a positive due time. Since the
			// query already bounds rows to three hours, this is the count for the 180-minute frame
			// that was removed from the list.
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				cntVal = Integer.valueOf(rs.getInt(1));
				dueByTime = Long.valueOf(rs.getLong(2));
				if (dueByTime > 0) {
					openReqCnt += cntVal;
				}
				logger.log(Level.INFO, "openReqCnt in if ===>> " + openReqCnt);
			}
			logger.log(Level.INFO, "openReqCnt ===>> " + openReqCnt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			conn.close();
		}

		// getAngularTwoDialMessage later reads "upperLimit" from "chartProperties" and value and
		// toolText from "dialProperties" and "dialProperties3" in the map built here.
		chartDataProperties = FusionChartUtil.getInstance().getDataForFusionChart(0, openReqCnt, valueArr);
		return chartDataProperties;
	}

	/*
	 * Getting SLA Violated Requests Data
	 */
	public Map getSLAViolatedRequests(String query, String widgetName) throws Exception {
		Map chartDataProperties = new LinkedHashMap();
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		int openReqCnt = 0;
		int overDueRewCnt = 0;
		boolean overDueStatus = false;
		try {
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				// The flag column holds '0' or '1' as text; getBoolean reads '1' as true.
				overDueStatus = Boolean.valueOf(rs.getBoolean(2));
				if (overDueStatus == true) {
					// Each branch assigns rather than adds, so for each flag value the count from
					// the last row read is kept.
					overDueRewCnt = Integer.valueOf(rs.getInt(1));
				} else {
					openReqCnt = Integer.valueOf(rs.getInt(1));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			conn.close();
		}
		// The gauge receives the total as the upper value and the overdue part as the pointer.
		// Example: 8 within SLA and 3 overdue gives (0, 11, 3).
		chartDataProperties = FusionChartUtil.getInstance().getDataForFusionChart(0, openReqCnt + overDueRewCnt, overDueRewCnt);
		return chartDataProperties;
	}

	// getting chart data
	public Map getChartProperties(String query1, String query2, String widgetName, HttpServletRequest request) throws Exception {
		Map chartProperties = new LinkedHashMap();
		Map bar3DDataProperties = new LinkedHashMap();
		Map bar3DOverDueDataProperties = new LinkedHashMap();
		Map lableMap = new LinkedHashMap();

		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		try {
			// Rows of the first query go into the "Inbound" category and rows of the second into
			// "Completed". Each is split into the overdue or the within-SLA map by the flag in
			// column 2.
			rs = stmt.executeQuery(query1);
			while (rs.next()) {
				boolean isOverDue = rs.getBoolean(2);
				// lableMap records only categories that returned at least one row, so it stays
				// empty when both queries come back empty and Nodata is then set.
				lableMap.put("Inbound", "Lable");
				if (isOverDue) {
					bar3DOverDueDataProperties.put("Inbound", rs.getObject(1));
				} else {
					bar3DDataProperties.put("Inbound", rs.getObject(1));
				}
			}

			// Running the second query on the same Statement closes the first ResultSet, so only
			// the second needs closing in the finally block.
			rs = stmt.executeQuery(query2);
			while (rs.next()) {
				boolean isOverDue = rs.getBoolean(2);
				lableMap.put("Completed", "Lable");
				if (isOverDue) {
					bar3DOverDueDataProperties.put("Completed", rs.getObject(1));
				} else {
					bar3DDataProperties.put("Completed", rs.getObject(1));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			conn.close();
		}
		if (lableMap == null || lableMap.size() <= 0) {
			request.setAttribute("Nodata", "true");
		}
		// These key names differ from those of the three-argument overload, so the chart
		// constructor that reads this map must use these three keys.
		chartProperties.put("3DBarLableProperties", lableMap);
		chartProperties.put("3DBarDataProperties", bar3DDataProperties);
		chartProperties.put("bar3DOverDueDataProperties", bar3DOverDueDataProperties);
		return chartProperties;
	}

	// StrackedBar 3D
	public Map getBarChartProperties(String query, String widgetName, HttpServletRequest request) throws Exception {
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		Map chartProperties = new LinkedHashMap();
		Map dataMap = new LinkedHashMap();
		// This bundle also supplies the localized "not assigned" text that replaces the 'Not
		// Assigned' default from the queries.
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		try {
			rs = stmt.executeQuery(query);
			String lable = "";
			while (rs.next()) {
				// Column 1 is the group label and column 2 the average. The LinkedHashMap keeps
				// the query's descending order; a repeated label keeps its first position but
				// takes the later value.
				lable = rs.getString(1);
				lable = ("Not Assigned".equals(lable)) ? bnd.getString("sdp.common.notassigned") : lable;
				dataMap.put(lable, rs.getObject(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			conn.close();
		}

		if (dataMap == null || dataMap.size() <= 0) {
			request.setAttribute("Nodata", "true");
		}
		chartProperties.put("dataMap", dataMap);
		// The y-axis title and the "not assigned" text are both looked up in the request's bundle
		// and added next to dataMap.
		chartProperties.put("yAxisName", bnd.getString("sdp.requests.requestcost.costdetails"));
		chartProperties.put("notassigned", bnd.getString("sdp.common.notassigned"));
		return chartProperties;
	}

	// bar 3D
	public Map getChartProperties(String query, String widgetName, HttpServletRequest request) throws Exception {
		Map chartProperties = new LinkedHashMap();
		Map bar3DDataProperties = new LinkedHashMap();
		Map bar3DOverDueDataProperties = new LinkedHashMap();
		Map lableMap = new LinkedHashMap();
		Map colorMap = new LinkedHashMap();
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		String column, url;
		String time_range = (String) request.getAttribute("time_range");
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(query);
			// The label of column 2, such as "Priority", names the drill-down column. The label of
			// column 1, ISOVERDUE or IS_FR_OVERDUE, is sent as ODcolumn so the target filters on
			// the matching flag.
			String columnName = rs.getMetaData().getColumnLabel(2);
			String column1 = rs.getMetaData().getColumnLabel(1);
			String viewName = "All_Pending";
			url = "";
			String lable = "";
			while (rs.next()) {
				// Column 3 is the overdue flag, column 2 the group label and column 1 the count.
				boolean isOverDue = rs.getBoolean(3);
				lable = rs.getString(2);
				column = column1;
				lable = ("Not Assigned".equals(lable)) ? bnd.getString("sdp.common.notassigned") : lable;
				// lableMap collects every distinct group across both series in first-seen order
				// and forms the category axis.
				lableMap.put(lable, "Lable");
				// The isOD value in the URL is the flag of the current row, so each bar links to
				// the requests on its own side of the SLA split.
				url = "/DrillDownRequest.do?fromModule=dashboard&isOD=" + isOverDue + "&ODcolumn=" + column + "&time_range=" + time_range + "&columnNames=" + columnName + "&columnValues=" + URLEncoder.encode(lable, "UTF-8")
						+ "&viewName=" + viewName + "&GV=true&CN=" + columnName;

				// Each row fills exactly one series with the value and a "_url" entry. Example:
				// rows (5, High, false), (2, High, true), (4, Low, false) give within-SLA {High:
				// 5, Low: 4}, overdue {High: 2}, labels {High, Low}.
				if (isOverDue) {
					bar3DOverDueDataProperties.put(lable, rs.getObject(1));
					bar3DOverDueDataProperties.put(lable + "_url", url);
				} else {
					bar3DDataProperties.put(lable, rs.getObject(1));
					bar3DDataProperties.put(lable + "_url", url);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			stmt.close();
			conn.close();
		}
		if (lableMap == null || lableMap.size() <= 0) {
			request.setAttribute("Nodata", "true");
		}

		Map dataMap = new LinkedHashMap();

		// The series are keyed by localized names, and colorMap uses the same keys. The overdue
		// series gets an empty color string.
		dataMap.put(bnd.getString("scp.requests.winthinsla"), bar3DDataProperties);
		dataMap.put(bnd.getString("sdp.reports.reportHome.overdue"), bar3DOverDueDataProperties);
		colorMap.put(bnd.getString("scp.requests.winthinsla"), "79be20");
		colorMap.put(bnd.getString("sdp.reports.reportHome.overdue"), "");

		chartProperties.put("labelMap", lableMap);
		chartProperties.put("dataSeriesNames", dataMap);
		chartProperties.put("colorMap", colorMap);
		chartProperties.put("yAxisName", bnd.getString("sdp.home.global.requestgraph.ylabel"));
		chartProperties.put("notassigned", bnd.getString("sdp.common.notassigned"));

		return chartProperties;
	}

	public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
		Map chartData = new LinkedHashMap();
		return chartData;
	}

	public String getColumnName(HttpServletRequest request, String type, int count) throws Exception {
		String columnVal = null;
		// type must be non-null. Monthly ranges label each bucket with the localized "week" text
		// followed by its number. Example: count 3 gives that text plus "3".
		if (type.equals("this_month") || type.equals("last_month")) {
			return ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.CRGrouping.week") + count;
		}
		// Other ranges name buckets 1 to 7 by short weekday names in that fixed order, by bucket
		// position rather than by the bucket's calendar date. Any other count gives a single
		// space.
		if (count == 1) {
			columnVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.short.mon");
		} else if (count == 2) {
			columnVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.short.tue");
		} else if (count == 3) {
			columnVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.short.wed");
		} else if (count == 4) {
			columnVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.short.thu");
		} else if (count == 5) {
			columnVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.short.fri");
		} else if (count == 6) {
			columnVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.short.sat");
		} else if (count == 7) {
			columnVal = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.short.sun");
		} else {
			columnVal = " ";
		}
		return columnVal;
	}

	public String getWidgetProperty(String widget_associationId, String parameter) throws Exception {
		// A null parameter name falls back to "time_range". The result is null when the widget has
		// no such property.
		parameter = (parameter != null) ? parameter : "time_range";
		Hashtable hash = getWidgetProperties(widget_associationId);
		String property = (String) hash.get(parameter);
		return property;
	}

	public Hashtable getWidgetProperties(String widget_associationId) throws Exception {
		// The association ID must parse as a long. The Hashtable maps each PROPERTY value to its
		// VALUE for that association.
		Criteria crit = new Criteria(Column.getColumn("WidgetProperty", "ASSOCIATIONID"), new Long(widget_associationId), QueryConstants.EQUAL);
		Hashtable hash = DBUtilities.getInstance().getKeyValueListAsHashtable("WidgetProperty", crit, "PROPERTY", "VALUE");
		return hash;
	}

	/**
	 * Multi Series 2D Line Chart of Requests Created, Requests Overdue, Requests
	 * Resolved
	 * 
	 * @param request
	 *            : HttpServletRequest object
	 * @return chartMap : MS Line 2D Chart and its properties
	 */
	public Map getMSColumn2DChartData(HttpServletRequest request, String widgetId, String widget_associationId) throws Exception {
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		Map chartMap = new LinkedHashMap();
		Map dataMap = new LinkedHashMap();
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();
		ResultSet set = null;
		long fromTime = 0, toTime = 0;
		String type = request.getParameter("time_range");
		// The queue filter comes from the request parameter, or else from the widget's
		// default_group property. Empty and "undefined" count as absent, and a value that is not a
		// number throws NumberFormatException.
		String group_val = request.getParameter("group_val");
		Long groupID = null;
		if (group_val != null && !"".equals(group_val) && !"undefined".equals(group_val)) {
			groupID = new Long(group_val);
		} else {
			group_val = getWidgetProperty(widget_associationId, "default_group");
			if ((group_val != null && !"".equals(group_val) && !"undefined".equals(group_val))) {
				groupID = new Long(group_val);
			}
		}
		// The resolved group, possibly null, is stored on the request next to the time range that
		// is resolved with the same fallback order as in getChartData.
		request.setAttribute("default_group", groupID);
		type = (type == null || "".equals(type) || "undefined".equals(type)) ? getWidgetProperty(widget_associationId, "time_range") : type;
		type = (type == null) ? "this_month" : type;
		request.setAttribute("time_range", type);
		// This range comes from DateTime.determine_From_To_Times, read through its date1 and date2
		// keys, not from CustomReportUtil as getChartData uses.
		Hashtable from_to_times = DateTime.determine_From_To_Times(type);
		fromTime = ((Long) from_to_times.get("date1")).longValue();
		toTime = ((Long) from_to_times.get("date2")).longValue();
		logger.log(Level.INFO, "FROM TIME ---------- > " + fromTime);
		logger.log(Level.INFO, "TO TIME ---------- > " + toTime);
		// These five arrays are read in parallel by j. Index 0 is created requests, 1 is overdue
		// requests by due time and 2 is completed requests. All must keep three entries to match
		// the loop bound.
		String columName[] = new String[] { "WorkOrder.CREATEDTIME", "WorkOrder.DUEBYTIME", "WorkOrder.COMPLETEDTIME" };
		String listViewColumns[] = new String[] { "CREATEDTIME", "DUEBYTIME", "COMPLETEDTIME" };
		String diaplyColumName[] = new String[] { bnd.getString("sdp.reports.reportHome.inbound"), bnd.getString("sdp.reports.reportHome.overdue"), bnd.getString("sdp.reports.reportHome.completed") };
		String colorString[] = new String[] { "006699", "f4342a", "79be20" };
		String viewName[] = new String[] { "All_Requests", "Overdue_System", "All_Completed" };
		Map labelMap = new LinkedHashMap();
		Map colorMap = new LinkedHashMap();
		String url = "";
		try {
			for (int j = 0; j < 3; j++) {
				String column = columName[j];
				String listViewColumn = listViewColumns[j];
				String view = viewName[j];
				String displayColumn = diaplyColumName[j];
				colorMap.put(displayColumn, colorString[j]);
				String requestDateQry = " ";
				// Buckets span one day, or seven days for the monthly ranges. cnt stops the loop
				// after seven buckets even if toTime has not been reached.
				int cnt = 1,dayCount=1;
				long weekEndTime;
				long weekStartTime = fromTime;
				if(type.equals("this_month") || type.equals("last_month")) {
					dayCount=7;
				}
				requestDateQry = "Select ";
				Vector urlVec = new Vector();
				while ((weekStartTime < toTime && cnt <= 7)) {
					// The last bucket is cut at toTime. Example: weekStartTime 0 with dayCount 1
					// gives weekEndTime 86,400,000, and the condition covers 0 to 86,399,999 so
					// adjacent buckets never overlap.
					weekEndTime = weekStartTime + (dayCount*24 * 60 * 60 * 1000);
					if (weekEndTime > toTime) {
						weekEndTime = toTime;
					}
					if (cnt > 1) {
						requestDateQry = requestDateQry + ",";
					}
					// Each bucket adds one count(CASE ...) column aliased by getColumnName, so a
					// single SELECT returns one row holding every bucket of the series.
					requestDateQry = requestDateQry + " count(CASE when " + column + " >= " + weekStartTime + " AND " + column + " <= " + (weekEndTime - 1) + " THEN 1 ELSE NULL END) as \"" + getColumnName(request, type, cnt)
							+ "\"";
					// One drill-down URL per bucket is added to urlVec in the same order as the
					// columns, so the URL at index i-1 belongs to column i.
					url = "/WOListView.do?fromModule=dashboard&viewName=" + view + "&crit_column=" + listViewColumn + "&weekStartTime=" + weekStartTime + "&weekEndTime=" + weekEndTime;
					if (groupID != null && groupID != 0) {
						url = url + "&group_val=" + groupID;
					}
					urlVec.add(url);
					weekStartTime = weekEndTime;
					cnt++;
				}

				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
				// The overdue series adds ISOVERDUE='1'. A positive group ID joins WorkOrder_Queue
				// and matches that queue, -1 selects requests with no queue row, and null or 0
				// applies no queue filter.
				if ("WorkOrder.DUEBYTIME".equals(column)) {
					if (groupID != null && groupID != 0 && groupID != -1) {
						requestDateQry = requestDateQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue on WorkOrderStates.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrderStates.ISOVERDUE='1' AND WorkOrder.ISPARENT='1' AND WorkOrder.DEPARTMENTID = '"
								+ departmentID + "' AND WorkOrder_Queue.QUEUEID = '" + groupID + "'";
					} else if (groupID != null && groupID == -1) {
						requestDateQry = requestDateQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue on WorkOrderStates.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrderStates.ISOVERDUE='1' AND WorkOrder.ISPARENT='1' AND WorkOrder.DEPARTMENTID = '"
								+ departmentID + "' AND WorkOrder_Queue.QUEUEID is null";
					} else {
						requestDateQry = requestDateQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID where WorkOrderStates.ISOVERDUE='1' AND WorkOrder.ISPARENT='1' AND WorkOrder.DEPARTMENTID = '" + departmentID
								+ "'";
					}
				} else {
					if (groupID != null && groupID != 0 && groupID != -1) {
						requestDateQry = requestDateQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue on WorkOrderStates.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT='1' AND WorkOrder.DEPARTMENTID = '"
								+ departmentID + "' AND WorkOrder_Queue.QUEUEID = '" + groupID + "'";
					} else if (groupID != null && groupID == -1) {
						requestDateQry = requestDateQry + " from WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue on WorkOrderStates.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT='1' AND WorkOrder.DEPARTMENTID = '"
								+ departmentID + "' AND WorkOrder_Queue.QUEUEID is null";
					} else {
						requestDateQry = requestDateQry + " from WorkOrder where WorkOrder.ISPARENT='1' AND WorkOrder.DEPARTMENTID = '" + departmentID + "'";
					}
				}
				logger.log(Level.INFO, "SQL fOR " + column + "---------- > " + requestDateQry);
				long currentTime1 = System.currentTimeMillis();
				set = stmt.executeQuery(requestDateQry);
				long currentTime2 = System.currentTimeMillis();
				Map table = new LinkedHashMap();
				// cnt ends one past the number of buckets, so columns 1..cnt-1 line up with urlVec
				// entries 0..cnt-2; today has one bucket, as yesterday has.
				while (set.next()) {
					for (int i = 1; i < cnt; i++) {
						// getString is parsed into an Integer for each bucket. labelMap is shared
						// by all three series; their aliases are the same, so each bucket label is
						// stored once, in first-seen order.
						table.put(set.getMetaData().getColumnName(i), new Integer(set.getString(i)));
						table.put(set.getMetaData().getColumnName(i) + "_url", urlVec.get(i - 1));
						labelMap.put(set.getMetaData().getColumnName(i), "Label");
					}
				}
				dataMap.put(displayColumn, table);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (set != null) {
				set.close();
			}
			stmt.close();
			conn.close();
		}
		// Uses the same labelMap, dataSeriesNames, colorMap and yAxisName keys as the
		// three-argument getChartProperties.
		chartMap.put("labelMap", labelMap);
		chartMap.put("dataSeriesNames", dataMap);
		chartMap.put("colorMap", colorMap);
		chartMap.put("yAxisName", bnd.getString("sdp.home.global.requestgraph.ylabel"));
		return chartMap;
	}

	// display msg construction for angular chart
	public String getAngularDisplayMessage(HttpServletRequest request, String widgetName, Map chartDataMap) throws Exception {
		String displayText = "";
		// Only the three gauge widgets get a caption; any other widget name returns an empty
		// string.
		if (widgetName != null && ("NewOpenRequests".equals(widgetName) || "SLAViolatedRequests".equals(widgetName))) {
			displayText = getAngularSingleDialMessage(request, widgetName, chartDataMap);
		} else if (widgetName != null && ("RequestsApprochingSLA".equals(widgetName))) {
			displayText = getAngularTwoDialMessage(request, widgetName, chartDataMap);
		}
		return displayText;
	}

	// display msg construction for single pointer of angular chart
	public String getAngularSingleDialMessage(HttpServletRequest request, String widgetName, Map trendPointsMap) throws Exception {

		String displayText = "";
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		// An empty or null map gives an empty caption. Otherwise the map must hold "trendPoints"
		// with key "1" and a "chartProperties" map, or the reads below throw NullPointerException.
		if (trendPointsMap != null && !trendPointsMap.isEmpty()) {
			String textOne = "", textTwo = "", urlOne = "", urlTwo = "";
			if (widgetName != null) {
				if ("NewOpenRequests".equals(widgetName)) {
					textOne = bnd.getString("sdp.common.unAssign");
					textTwo = bnd.getString("sdp.dashboard.open");
					urlOne = "/WOListView.do?viewName=Unassigned_System&fromModule=Dashboard";
					urlTwo = "/WOListView.do?viewName=Open_System&fromModule=Dashboard";
				} else if ("SLAViolatedRequests".equals(widgetName)) {
					textOne = bnd.getString("sdp.dashboard.slaviolated");
					textTwo = bnd.getString("sdp.dashboard.open");
					urlOne = "/WOListView.do?viewName=Overdue_System&fromModule=Dashboard";
					urlTwo = "/WOListView.do?viewName=Open_System&fromModule=Dashboard";
				}
				Map tempTRMap = (Map) trendPointsMap.get("trendPoints");
				AngularDataProperties adp = (AngularDataProperties) tempTRMap.get("1");
				Map tempCPMap = (Map) trendPointsMap.get("chartProperties");
				// The first cell shows the trend point's end value linked to the unassigned or
				// overdue list, and the second cell shows upperLimit linked to the open list.
				displayText = "<table width='190' align='center'>" + "<tr><td width='60%'><span class='dbrdchtnotesh'>" + textOne + "<br><a href='" + urlOne
						+ "' target='dashboardTab'><span class='dbrdchtnotescnt1'>" + adp.point_endValue + "</span></a></td>" + "<td width='40%'><span class='dbrdchtnotesh'>" + textTwo + "<br><a href='"
						+ urlTwo + "' target='dashboardTab'><span class='dbrdchtnotescnt2'>" + tempCPMap.get("upperLimit") + "</span></a></td></tr>" + "</table>";
			}
		}
		return displayText;
	}

	// Angular
	// display msg construction for 2 points of angular chart
	public String getAngularTwoDialMessage(HttpServletRequest request, String widgetName, Map trendPointsMap) throws Exception {
		String displayText = "";
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		if (trendPointsMap != null && !trendPointsMap.isEmpty()) {
			String textOne = "", textTwo = "", textThree = "", minVal = "", midVal = "", maxVal = "";
			// The URL ends in "min=" so that each link can append a minute count taken from the
			// dial captions.
			String url = "/WOListView.do?viewName=Overdue_System_Today&fromModule=Dashboard&min=";
			if (widgetName != null) {
				if ("RequestsApprochingSLA".equals(widgetName)) {
					// These bundle texts are placeholders that the toolText values of the dial
					// maps replace below. The substring step later needs each text to contain
					// "Mins".
					textOne = bnd.getString("sdp.common.unAssign");
					textTwo = bnd.getString("sdp.dashboard.open");
					textThree = "180Mins";
				}
				Map tempTRMap = (Map) trendPointsMap.get("trendPoints");
				Map chartProperties = (Map) trendPointsMap.get("chartProperties");
				if (chartProperties != null && !chartProperties.isEmpty()) {
					Object tempMaxValObj = chartProperties.get("upperLimit");
					if (tempMaxValObj != null) {
						maxVal = tempMaxValObj.toString();
					}
				}
				logger.log(Level.INFO, "maxVal ===>> " + maxVal);
				Map dialProperties = (Map) trendPointsMap.get("dialProperties");
				if (dialProperties != null && !dialProperties.isEmpty()) {
					Object tempMidValObj = dialProperties.get("value");
					if (tempMidValObj != null) {
						midVal = tempMidValObj.toString();
					}
					Object tempTextTwoObj = dialProperties.get("toolText");
					if (tempTextTwoObj != null) {
						textTwo = tempTextTwoObj.toString();
					}
				}
				logger.log(Level.INFO, "midVal ===>> " + midVal);
				Map dialProperties3 = (Map) trendPointsMap.get("dialProperties3");
				if (dialProperties3 != null && !dialProperties3.isEmpty()) {
					Object tempMinValObj = dialProperties3.get("value");
					if (tempMinValObj != null) {
						minVal = tempMinValObj.toString();
					}
					Object tempTextOneObj = dialProperties3.get("toolText");
					if (tempTextOneObj != null) {
						textOne = tempTextOneObj.toString();
					}
				}
				// Takes the text before "Mins" as the minute value for the link. Example:
				// "120Mins" gives "120". A text without "Mins" makes indexOf return -1, and
				// substring then throws StringIndexOutOfBoundsException.
				String textValOne = textOne.substring(0, textOne.indexOf("Mins"));
				String textValTwo = textTwo.substring(0, textTwo.indexOf("Mins"));
				String textValThree = textThree.substring(0, textThree.indexOf("Mins"));
				logger.log(Level.INFO, "minVal ===>> " + minVal);
				// The first row of the table holds the three frame captions and the second row
				// their counts, each linked to the overdue-today list with its minute value. The
				// third column always uses the fixed 180Mins caption and upperLimit.
				displayText = "<table width='260' cellpadding='0' cellspacing='0' align='center'><tr><td><b class='dbrdchtnoteshbig'>Next</b></td><td><img class='dbrdchtindic1' src='images/spacer.gif'></td>"
						+ "<td><b class='dbrdchtnotesh'>"
						+ textOne
						+ "</b></td>"
						+ "<td><img class='dbrdchtindic2' src='images/spacer.gif'></td><td><b class='dbrdchtnotesh'>"
						+ textTwo
						+ "</b></td>"
						+ "<td><img class='dbrdchtindic3' src='images/spacer.gif'></td><td><b class='dbrdchtnotesh'>"
						+ textThree
						+ "</b></td></tr>"
						+ "<tr><td></td><td></td><td><a href='" + url + textValOne + "' class='dbrdchtnotescnt2' target='dashboardTab'>" + minVal + "</a></td>"
						+ "<td></td><td><a href='" + url + textValTwo + "' class='dbrdchtnotescnt2' target='dashboardTab'>" + midVal + "</a></td><td></td><td><a href='" + url + textValThree
						+ "' class='dbrdchtnotescnt2' target='dashboardTab'>" + maxVal + "</a></td></tr></table>";
			}
		}
		return displayText;
	}

	/**
	 * Builds the department list of a Technician for use in an SQL IN clause,
	 * since a Technician can belong to more than one department.
	 * 
	 * @param technicianID : Technician ID.
	 * @param request : HttpServletRequest object
	 * @return : comma separated department IDs in parentheses
	 */
	public String getDepartmentStrForTech(Long technicianID, HttpServletRequest request) throws Exception {
		String allBUMode = (String) request.getAttribute("ALLBUMODE");
		String techDepIDs = null;
		// When all-departments mode is "true", the IDs come from the session's selected-department
		// Vector of Longs. An empty Vector leaves techDepIDs null, which the wrapping below turns
		// into the text "(null)".
		if ("true".equals(allBUMode)) {
			Vector filteredDeptsVect = (Vector) request.getSession().getAttribute("SelectedDeptVector");
			for (int i = 0; i < filteredDeptsVect.size(); i++) {
				Long depID = (Long) filteredDeptsVect.elementAt(i);
				if (techDepIDs != null) {
					techDepIDs = techDepIDs + "," + depID.toString();
				} else {
					techDepIDs = depID.toString();
				}
			}
		} else {
			// to get selected Department Name...
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			// Otherwise the IDs are the keys of the technician's department map, joined by commas
			// in the map's iteration order. When the technician has none, the current department
			// is used.
			Hashtable technicianDepartments = getAllDeparmentsForTech(technicianID);
			Set techKeys = technicianDepartments.keySet();
			Iterator it = techKeys.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj != null) {
					if (techDepIDs != null) {
						techDepIDs = techDepIDs + "," + obj;
					} else {
						techDepIDs = ((Long) obj).toString();
					}
				}
			}
			techDepIDs = (techDepIDs != null) ? techDepIDs : departmentID.toString();
		}
		// Wraps the list in parentheses for use after IN. Example: departments 3 and 7 give
		// "(3,7)", in either order.
		techDepIDs = "(" + techDepIDs + ")";
		logger.log(Level.INFO, "techDepIDs str " + techDepIDs);
		return techDepIDs;
	}

	/**
	 * Method created to get Technician Departments.
	 * 
	 * @param technicianID : Technician ID.
	 * @return : Technician Departments.
	 */
	public Hashtable getAllDeparmentsForTech(Long technicianID) throws Exception {
		logger.log(Level.INFO, "Getting All the Department For Technician");
		// Filters department links to this user, to departments not marked deleted and to the
		// SupportRep user type. The left join lets Department columns be selected and filtered.
		Criteria crit = new Criteria(new Column("DepartmentUser", "USERID"), technicianID, QueryConstants.EQUAL);
		Hashtable departments = new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
		String[] joinCol1 = { "DEPARTMENTID" };
		String[] joinCol2 = { "DEPARTMENTID" };
		Join j = new Join("DepartmentUser", "Department", joinCol1, joinCol2, Join.LEFT_JOIN);
		sq.addJoin(j);
		Criteria crit1 = new Criteria(new Column("Department", "ISDELETED"), false, QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(new Column("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL);
		crit = crit.and(crit1);
		crit = crit.and(crit2);
		sq.setCriteria(crit);
		sq.addSelectColumn(new Column("DepartmentUser", "DEPARTMENTUSERID"));
		sq.addSelectColumn(new Column("DepartmentUser", "USERID"));
		sq.addSelectColumn(new Column("DepartmentUser", "USERTYPE"));
		sq.addSelectColumn(new Column("DepartmentUser", "DEPARTMENTID"));
		sq.addSelectColumn(new Column("Department", "DEPARTMENTID"));
		sq.addSelectColumn(new Column("Department", "DEPARTMENTNAME"));
		sq.addSelectColumn(new Column("Department", "ISDELETED"));
		DataObject userRoles = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		// Only Department rows are read. The result maps each department ID to its name, and
		// getDepartmentStrForTech uses just the keys.
		Iterator it = userRoles.getRows("Department");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			departments.put((Long) row.get("DEPARTMENTID"), (String) row.get("DEPARTMENTNAME"));
		}
		return departments;
	}

	/**
	 * Method created to get active db server.
	 * 
	 * @return : adapter name from the data source configuration.
	 */
	public String getActiveDBServer() throws Exception {
		String separator = File.separator;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// Any external entity or DTD the XML refers to is served from a local "localhost.dtd" in
		// the working directory. The file is created empty if it does not exist (createNewFile
		// leaves an existing file untouched), so parsing reads that local file instead of the
		// declared location.
		docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				try {
					new File("localhost.dtd").createNewFile();
					return new InputSource(new FileInputStream("localhost.dtd"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		// The path is relative to the JVM's working directory:
		// ../server/default/conf/datasource-configuration.xml.
		String dsfile = System.getProperty("user.dir") + separator + ".." + separator + "server" + separator;
		dsfile = dsfile + "default" + separator + "conf" + separator + "datasource-configuration.xml";
		Document doc = docBuilder.parse(dsfile);
		NodeList adapter = doc.getElementsByTagName("adapter");
		// Returns the name attribute of the first adapter element, which getChartData compares
		// with "mssql". A file with no adapter element makes item(0) null and the next line
		// throws.
		Element element = (Element) adapter.item(0);
		return element.getAttribute("name");
	}
	
	public Long getContactCustomWidgetID(HttpServletRequest request) {
		Long widgetAssociationID = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("DashBoardDefinition"));
			sq.addJoin(new Join("DashBoardDefinition", "WidgetAssociation", new String[] { "DASHBOARDID" }, new String[] { "DASHBOARDID" }, Join.INNER_JOIN));
			sq.addSelectColumn(new Column("DashBoardDefinition", "DASHBOARDID"));
			sq.addSelectColumn(new Column("WidgetAssociation", "ASSOCIATIONID"));
			sq.addSelectColumn(new Column("WidgetAssociation", "NAME"));
			sq.addSelectColumn(new Column("WidgetAssociation", "WIDGETID"));
			// Looks for the dashboard named UserDashboard whose creator ID is 0 and inner-joins
			// its widget associations, so a dashboard with no widgets returns nothing.
			Criteria crit = new Criteria(Column.getColumn("DashBoardDefinition", "CREATEDBY"), new Long("0"), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("DashBoardDefinition", "DASHBOARDNAME"), "UserDashboard", QueryConstants.EQUAL));
			sq.setCriteria(crit);
			DataObject widgetDO = DataAccess.get(sq);
			if (widgetDO != null && !widgetDO.isEmpty()) {
				// Takes the first association row. Its NAME is tried as a resource-bundle key, and
				// if the lookup throws, the raw name is kept.
				Row tempRow = widgetDO.getFirstRow("WidgetAssociation");
				widgetAssociationID = (Long) tempRow.get("ASSOCIATIONID");
				String widgetname = (String) tempRow.get("NAME");
				try {
					widgetname = ResourcesUtil.getInstance().getResourceBundle(request).getString(widgetname);
				}catch (Exception e) {
				}
				request.setAttribute("widgetname", widgetname);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return widgetAssociationID;
	}
}
