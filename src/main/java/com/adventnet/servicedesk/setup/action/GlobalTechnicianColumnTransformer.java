/*
 * Supplies the technician table's column headers, cell icon classes and column visibility.
 * initCellRendering loads the request department's column-alias data into daob. renderHeader reads
 * daob to replace headers of global user-defined columns with their alias, and
 * checkIfColumnRendererable reads it to hide such columns that have no alias. Headers are first
 * localized through the resource bundle. The edit and delete columns get a spacer image as their
 * header and an icon CSS class on each cell.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class GlobalTechnicianColumnTransformer extends DefaultTransformer{
private static Logger logger = Logger.getLogger(GlobalTechnicianColumnTransformer.class.getName());
/**
 * Column-alias rows for the request's department. initCellRendering fills it, or
 * checkIfColumnRendererable loads it when it is still null, and both alias lookups read it. It is
 * kept across calls on this instance.
 */
private DataObject daob = null;
	
	public void initCellRendering(TransformerContext context) throws Exception {
	    super.initCellRendering(context);
	    HttpServletRequest request = context.getViewContext().getRequest();
		Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		this.daob = ServiceDeskUtil.getInstance().getColumnAliasDO(scpConfigDeptID);
	}
	public void renderHeader(TransformerContext tableContext) throws Exception {
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		// When the context carries no property name, the column alias from the column
		// configuration is used in its place.
		if(propName == null) {
			propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		String dispName = tableContext.getDisplayName();
		// The display name is treated as a resource-bundle key. If the lookup throws, the
		// unlocalized name stays and only an INFO line is logged.
		try{
			((DefaultTransformerContext)tableContext).setDisplayName(com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}catch(Exception ex){
			logger.log(Level.INFO,"Error !!!. Table header value not found for key - "+dispName);
		}
		// Global user-defined columns take their header from ColumnAliases. For example,
		// "GLOBAL_UDF_CHAR1" is cut to "UDF_CHAR1" and matched against table
		// GlobalSupportRep_Fields and the department ID. If no row matches, the localized name is
		// kept.
		if(propName.indexOf("GLOBAL_UDF") >= 0) {
			String newpropName = propName.substring(propName.indexOf("UDF") , propName.length());
			Criteria c11 = new Criteria( new Column("ColumnAliases" , "TABLENAME" ) , "GlobalSupportRep_Fields" , QueryConstants.EQUAL);
			Criteria c21 = new Criteria( new Column("ColumnAliases", "COLUMNNAME" ) , newpropName , QueryConstants.EQUAL);
			Criteria c31 = new Criteria( new Column("ColumnAliases", "DEPARTMENTID") , scpConfigDeptID , QueryConstants.EQUAL);
			Criteria c41 = c11.and(c21);
			c41 = c41.and(c31);
			Row reqRow = null;
			reqRow = this.daob.getRow("ColumnAliases", c41);
			if(reqRow != null){
				dispName = (String)reqRow.get("ALIASNAME");
				((DefaultTransformerContext)tableContext).setDisplayName(dispName);
			}
		}
			// VALUE is set after the alias step, so it carries the final display name.
			tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
	
				// The edit and delete icon columns replace the header text with a 16-pixel-wide
				// spacer image.
				if( "EditTech".equals(propName ) || "DeleteTech".equals(propName ) )
		{
			tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
		}
	}
		/**
		 * Decides whether a column is shown. A column without GLOBAL_UDF in its name always
		 * renders. A global UDF column renders only when an alias row exists for this department.
		 * Any exception yields false.
		 */
		protected boolean checkIfColumnRendererable(TransformerContext tableContext)
	{
			try{
				HttpServletRequest request = tableContext.getViewContext().getRequest();
				Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
				if(daob == null){
					daob = ServiceDeskUtil.getInstance().getColumnAliasDO(scpConfigDeptID);
				}
				// Index 3 of the column configuration row is read as the property name.
				String propName = (String)tableContext.getColumnConfigRow().get(3);
				if(propName.indexOf("GLOBAL_UDF") < 0) {
						return true;
				}else{
					String newpropName = propName.substring(propName.indexOf("UDF") , propName.length());
					Criteria c11 = new Criteria( new Column("ColumnAliases" , "TABLENAME" ) , "GlobalSupportRep_Fields" , QueryConstants.EQUAL);
					Criteria c21 = new Criteria( new Column("ColumnAliases", "COLUMNNAME" ) , newpropName , QueryConstants.EQUAL);
					Criteria c31 = new Criteria( new Column("ColumnAliases", "DEPARTMENTID") , scpConfigDeptID , QueryConstants.EQUAL);
					Criteria c41 = c11.and(c21);
					c41 = c41.and(c31);
					Row reqRow = null;
					try{
						reqRow = daob.getRow("ColumnAliases", c41);
						if(reqRow != null){
							return true;
						}else{
							return false;
						}
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}	
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		return false;
	}
	public void renderCell(TransformerContext tableContext)
	    throws Exception
	{
			String propName = tableContext.getPropertyName();
			if(propName == null) {
				propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			}	
			// The icon classes are added after the default rendering, on top of the attributes it
			// produced.
			super.renderCell(tableContext);
				if(propName.equals("EditTech"))
			{
				tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
			}
			else if(propName.equals("DeleteTech"))
			{
				tableContext.getRenderedAttributes().put("CSSCLASS", "deleteicon");
			}
	}
}
