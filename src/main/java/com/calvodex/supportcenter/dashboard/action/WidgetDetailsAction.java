/*
 * Struts action that loads one widget association together with its source and graph rows, then
 * fills request attributes for the page behind the "showFusionCharts" forward. The WIDGETSOURCE
 * value picks the path. JSP widgets get a width and the widget definition's name. Custom widgets
 * get their stored HTML, or a placeholder asking the user to configure them. Any other source gets
 * a chart settings map, built from attributes read back from the request after
 * DashBoardUtil.getXMLData runs.
 */
package com.calvodex.supportcenter.dashboard.action;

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
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.calvodex.supportcenter.dashboard.util.DashBoardUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The <code>WidgetDetailsAction</code> class fetches the details of the widgets according to 
 * the given in input parameter. These details will be set in the request attribute which can be 
 * accessed from the corresponding JSP's.
 */
public class WidgetDetailsAction extends Action {
	
	private static Logger logger = Logger
			.getLogger(WidgetDetailsAction.class.getName());
	/**
	 * This method gets the input parameters from the request and fetches the corresponding details 
	 * from server and sets them in the request attributes which can be accessed from the corresponding JSP's.
	 * It identifies the source of the widget and sets the details according to it.
	 * @return The "showFusionCharts" forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
	throws Exception {
	
		new SDResourceBundle( request );
		// Despite its name, the "widgetID" parameter holds an association id; it is matched
		// against ASSOCIATIONID below and used in the chart id.
		String widget_associationId = request.getParameter( "widgetID" );
		String widget_width = request.getParameter( "widgetWidth" );
		String isAllBUMode = request.getParameter("isAllBUMode");
		request.setAttribute("ALLBUMODE", isAllBUMode);
		request.getParameter("from");
		
		String forwardTo = null;
		
		// Left joins keep the association row even when no WidgetSource or WidgetToGraph row
		// matches; the criteria narrows the result to the one requested association.
		Criteria crit =new Criteria(Column.getColumn("WidgetAssociation", "ASSOCIATIONID"), widget_associationId , QueryConstants.EQUAL);
		SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
		sq.addJoin( new Join("WidgetAssociation","WidgetSource",new String[]{"WIDGETID"},new String[]{"WIDGETID"},Join.LEFT_JOIN));
		sq.addJoin( new Join("WidgetSource","WidgetToGraph",new String[]{"WIDGETID"},new String[]{"WIDGETID"},Join.LEFT_JOIN));
		sq.addSelectColumn(new Column("WidgetAssociation","*"));
		sq.addSelectColumn(new Column("WidgetSource","*"));
		sq.addSelectColumn(new Column("WidgetToGraph","*"));
		sq.setCriteria(crit);
		DataObject widgetDO = DataAccess.get(sq);
		
		// WIDGETID from the association row links to the widget definition used by the JSP branch
		// and by getXMLData.
		Row r0 =widgetDO.getFirstRow("WidgetAssociation");
		String widgetId = r0.get("WIDGETID").toString();
		
		Row r1 = widgetDO.getFirstRow("WidgetSource");
		// Writing the literal first means a null source falls through to the chart branch instead
		// of throwing.
		String widgetSource = (String)r1.get("WIDGETSOURCE");
		if("JSP".equals(widgetSource))
		{
			// The raw widgetWidth request parameter is passed on unchanged as JSPWIDTH.
			request.setAttribute("JSPWIDTH",widget_width);
			 	DataObject widgetDetailsDO = DashBoardUtil.getInstance().getWidgetDO(widgetId);
			 	
			 	Row tempRow1 = widgetDetailsDO.getRow("WidgetDefinition");
				String widgetName = tempRow1.get("WIDGETNAME").toString();
				logger.log(Level.INFO, "widgetName widgetName "+widgetName);
			 	request.setAttribute("widgetName", widgetName);
			 	
		}
		else if("Custom".equals(widgetSource))
		{
			String customHTML = DashBoardUtil.getInstance().getWidgetProperty(widget_associationId, "HTML");
			// Null and empty stored HTML are treated alike and both get the placeholder table.
			if(customHTML==null || "".equals(customHTML))
			{
				customHTML = 
				"<table cellpadding='0' cellspacing='0' border='0' width='100%'>"+
				"<tr>"+
				"<td align='center' height='40' valign='middle'>"+
				"Configure this widget using the icon <a><img class='gear-action' src='images/spacer.gif' border='0' style='display:inline;' align='absmiddle' /></a>"+
				"</td>"+
				"</tr>"+
				"</table>";
			}
			request.setAttribute("customHTML", customHTML);
		}
		else{
		 	 String dashBoardId = request.getParameter("dashBoardId");
			 String widgetWidth =  request.getParameter("widgetWidth");
			 // groupBy stays empty and is passed as is in the chart map.
			 HashMap groupBy = new HashMap();
			if (widgetId != null) {
			 
			 String xmlData = DashBoardUtil.getInstance().getXMLData(widgetId, widget_associationId, request);
			 // A Hashtable rejects null values, so a null XML result is replaced with the literal
			 // "just" before it is stored.
			 xmlData = xmlData == null?"just":xmlData;
			 
			 // These attributes are read from the same request that getXMLData received, after
			 // that call returns.
			 String widgetName=(String)request.getAttribute("widgetName");
			 String widgetDisplayName=(String)request.getAttribute("widgetDisplayName");
			 String graphType = (String)request.getAttribute("graphType");
			 String swfName = (String)request.getAttribute("swfFile");
			 String swfFile = "/flashcharts/"+ swfName;
			 String displayText = (String)request.getAttribute("displayText");
			 

			 // Defaults are a 260x152 chart, a 278 widget width, a 281 cell width and a 432px
			 // scroll width. The widgetWidth parameter read above is overwritten here.
			 String chartWidth = "260";
			 String chartHeight = "152";
			 String dbrdchthrmpos = "";
			 String chartId = "myFirst_"+widget_associationId;
			 widgetWidth = "278";
			 String tdWidth = "281";
			 String scrollChartWidth = "432px";
			 String targetName = "";

			 // Dashboard "2" stretches the widget to full width and clears the cell width, but a
			 // graph type below can still set the widget width. For example, "2" with MSLine2D
			 // gives widgetWidth "50%", tdWidth "", a 430x250 chart and an empty scroll width.
			 if (dashBoardId != null && "2".equals(dashBoardId)) {
				 widgetWidth = "100%";
				 tdWidth = "";
			 
			 }

			 // Graph types are matched by exact name; unknown types keep the defaults, and
			 // Bar3DFusionChart only raises the height to 300.
			 if (graphType != null) {
				 if ("Pie3DFusionChart".equals(graphType)) {
					 chartWidth = "270";
					 chartHeight = "250";
				 }
				 
				 if ("MSLine2D".equals(graphType)) {
					 chartWidth = "430";
					 chartHeight = "250";
					 widgetWidth = "50%";
					 scrollChartWidth = "";
				}
				 
				 if ("StackedBar3DFusionChart".equals(graphType)) {
					 chartWidth = "430";
					 chartHeight = "300";
					 widgetWidth = "50%";
				}
				
				 if ("Bar3DFusionChart".equals(graphType)) {
					 chartHeight = "300";
				}
				 
				 if ("StackedBar2DFusionChart".equals(graphType)) {
					 chartWidth = "430";
					 chartHeight = "300";
					 widgetWidth = "50%";
				}
			}
			
			Hashtable chartData = new Hashtable();
			chartData.put("widgetName", widgetName);
			// When no display name was set, the widget name is shown instead.
			chartData.put("widgetDisplayName", widgetDisplayName != null ? widgetDisplayName : widgetName);
			chartData.put("xmlData", xmlData);
			chartData.put("graphType", graphType);
			chartData.put("swfFile", swfFile);
			chartData.put("displayText", displayText);
			chartData.put("chartWidth", chartWidth);
			chartData.put("chartHeight", chartHeight);
			chartData.put("chartId", chartId);
			chartData.put("widgetWidth", widgetWidth);
			chartData.put("tdWidth", tdWidth);
			chartData.put("scrollChartWidth", scrollChartWidth);
			chartData.put("dbrdchthrmpos", dbrdchthrmpos);
			chartData.put("targetName", targetName);
			chartData.put("groupBy", groupBy);
			
			// All chart settings travel together under the single dataMap attribute.
			request.setAttribute("dataMap", chartData);
			}
		}
	 
		// All three branches return this same forward.
		forwardTo = "showFusionCharts";


		return mapping.findForward(forwardTo);
	}
}
