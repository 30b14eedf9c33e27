/*
 * Renders requester table columns. It replaces UDF header labels with department-specific aliases,
 * formats date UDF cells, marks unapproved contacts, and decides for each column whether it is
 * shown. Two column-alias data objects, one for the request's department and one for
 * scpConfigDeptID, are held in fields. They are loaded in initCellRendering and reloaded in
 * checkIfColumnRendererable, and renderHeader reads them, so one of those must run first. Alias
 * lookups match ColumnAliases rows on table name, column name and department id. GLOBAL_UDF names
 * are matched against GlobalContact_Fields with their prefix stripped, and other UDF names against
 * Requester_Fields.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RequesterColumnTransformer extends DefaultTransformer
{
	private static Logger logger = Logger.getLogger(RequesterColumnTransformer.class.getName());
	/**
	 * Alias rows for the request's department. They are shared between calls on this instance and
	 * overwritten by each reload.
	 */
	private DataObject daob ;
	/**
	 * Alias rows for scpConfigDeptID, which GLOBAL_UDF columns use.
	 */
	private DataObject daob1 ;

	@Override
	public void initCellRendering(TransformerContext context) throws Exception
	{
		super.initCellRendering(context);

		HttpServletRequest request = context.getViewContext().getRequest();
		Long departmentID=ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long scpConfigDeptID=ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		java.util.List tableNames = new java.util.ArrayList();
		tableNames.add("ColumnAliases");

		daob = ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID);
		daob1 = ServiceDeskUtil.getInstance().getColumnAliasDO(scpConfigDeptID);

	}

	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception
	{
		super.renderHeader(tableContext);
		String propName = tableContext.getPropertyName();
		// With no property name, the column's COLUMNALIAS from the column configuration is used
		// instead.
		if(propName ==null)
		{
			propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		Long departmentID=ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long scpConfigDeptID=ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		String dispName = tableContext.getDisplayName();
		// A missing resource key leaves the raw name and prints a console message.
		try{
			((DefaultTransformerContext)tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
		}
		catch(Exception ex){
			System.out.println("Error !!!. Table header value not found for key - "+dispName);
		}
		// Any name containing "UDF" qualifies. For example, "GLOBAL_UDF_CHAR1" is cut at the index
		// of "UDF" to give "UDF_CHAR1" before matching.
		if(propName.indexOf("UDF")>=0)
		{
			Row reqRow = null;
			if(propName.indexOf("GLOBAL_UDF")>=0)
			{
				String newpropName = propName.substring(propName.indexOf("UDF"),propName.length());
				Criteria c111 = new Criteria(new Column("ColumnAliases" ,"TABLENAME"),"GlobalContact_Fields",QueryConstants.EQUAL);
				Criteria c211 = new Criteria(new Column("ColumnAliases" ,"COLUMNNAME"),newpropName,QueryConstants.EQUAL);
				Criteria c311 = new Criteria(new Column("ColumnAliases" ,"DEPARTMENTID"),scpConfigDeptID,QueryConstants.EQUAL);
				Criteria c411 = c111.and(c211);
				c411 = c411.and(c311);

				Row reqRow1  = null;

				// When no row matches, dispName still holds the untranslated key read before the
				// bundle lookup, and that key is what gets set as the display name.
				reqRow1 = daob1.getRow("ColumnAliases", c411);
				if(reqRow1 != null)
				{
					dispName = (String)reqRow1.get("ALIASNAME");
				}		
			}
			else
			{

				Criteria c11 = new Criteria(new Column("ColumnAliases" ,"TABLENAME"),"Requester_Fields",QueryConstants.EQUAL);
				Criteria c21 = new Criteria(new Column("ColumnAliases" ,"COLUMNNAME"),propName,QueryConstants.EQUAL);
				Criteria c31 = new Criteria(new Column("ColumnAliases" ,"DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
				Criteria c41 = c11.and(c21);
				c41 = c41.and(c31);


				reqRow = daob.getRow("ColumnAliases", c41);
				if(reqRow != null)
				{
					dispName = (String)reqRow.get("ALIASNAME");
				}
			}
			((DefaultTransformerContext)tableContext).setDisplayName(dispName);
		}
		// VALUE takes the display name after any translation or alias replacement.
		tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
		logger.log(Level.FINE, " Inside render header {0} ", propName);
	}

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String popup = tableContext.getViewContext().getRequest().getParameter("pop");
		if(popup == null){
			popup = (String)tableContext.getViewContext().getStateParameter("pop");
		}
		String fromModule = (String)tableContext.getRequest().getAttribute("fromModule");
		if(fromModule == null){
			fromModule = (String)tableContext.getViewContext().getStateParameter("fromModule");
		}
		logger.log(Level.FINE, "Pop up : {0}, fromModule : {1}", new Object[]{popup, fromModule});
		String propName = tableContext.getPropertyName();
		if(propName ==null)
		{
			propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration","COLUMNALIAS");
		}
		// The CSS class is set before super.renderCell, which then renders the cell with it.
		if(propName.equals("EditContact"))
		{
			tableContext.getRenderedAttributes().put("CSSCLASS","editicon");
		}
		super.renderCell(tableContext);
		// Only these eight date columns are formatted. The stored value's string form must parse
		// as a Long, and it is formatted using the request attributes "timeformat" and
		// "timeZoneCode".
		if("UDF_DATE1".equals(propName)||"UDF_DATE2".equals(propName)||"UDF_DATE3".equals(propName)||"UDF_DATE4".equals(propName)||
				"GLOBAL_UDF_DATE1".equals(propName)||"GLOBAL_UDF_DATE2".equals(propName)||"GLOBAL_UDF_DATE3".equals(propName)||"GLOBAL_UDF_DATE4".equals(propName)	)
		{
			if(tableContext.getAssociatedPropertyValue(propName)!=null)
			{
				Long time = new Long((tableContext.getAssociatedPropertyValue(propName)).toString());
				String timeformat=(String)tableContext.getViewContext().getRequest().getAttribute("timeformat");
				String timeZoneCode = (String)tableContext.getViewContext().getRequest().getAttribute("timeZoneCode");
				String timrStr = "";
				timrStr = ServiceDeskUtil.getInstance().getTimeAsString(time,timeformat,timeZoneCode,"");
				tableContext.getRenderedAttributes().put("VALUE", timrStr);
			}

		}
		if("FullName".equals(propName))
		{
			String requester =  (String)tableContext.getAssociatedPropertyValue("FullName");
			String contactStatus = (String)tableContext.getAssociatedPropertyValue("ContactStatus");
			// The name is escaped before it is embedded in HTML. An "UNAPPROVE" status puts an
			// icon with a localized title in front of it.
			requester = WebClientUtil.getEscapedStringForForm(requester);
			if("UNAPPROVE".equals(contactStatus))
			{
				tableContext.getRenderedAttributes().put("VALUE","<img src='/images/spacer.gif' class='scpicon110' border='0' title='"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contacts.unapprove")+"' align='absmiddle'/>" + requester);
			}
			else
			{
				tableContext.getRenderedAttributes().put("VALUE",requester);
			}

		}
	}

	protected boolean checkIfColumnRendererable(final TransformerContext tableContext)
	{
		try
		{

			HttpServletRequest request = tableContext.getViewContext().getRequest();
			Long departmentID=ServiceDeskUtil.getInstance().getDepartmentID(request);
			Long scpConfigDeptID=ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			// Both alias objects are reloaded on every column check, so each check uses the
			// request's current departments.
			daob = ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID);
			daob1 = ServiceDeskUtil.getInstance().getColumnAliasDO(scpConfigDeptID);

			final String propName = (String)tableContext.getColumnConfigRow().get(3);
			if((propName!=null)&&(propName.equals("EditContact")))
			{
				try
				{
				// Without ModifyAccounts, EditContact is hidden. If the check throws, the error is
				// only logged and the later checks decide.
				if(!SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyAccounts"))
				{
					logger.log(Level.INFO, "propName in contact list view while return false {0}", propName);
					return false;
				}


				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "Exception while geting the role for Contact details modification : {0}", e);
				}
			} 
			if("Edit".equals(propName))
			{

				// The Edit column is hidden when the user's role list for the current department
				// contains "SCPSalesRep".
				Hashtable roles = ServiceDeskUtil.getInstance().getALLBURolesFromSession(request);
				Vector deptRole = (Vector)roles.get(departmentID);
				if(deptRole.contains("SCPSalesRep") )
				{
					return false;
				}
			}
			// A null column name throws here and is caught by the outer handler, so such a column
			// is hidden.
			if(propName.indexOf("UDF")>=0)
			{
				if(propName.indexOf("GLOBAL_UDF")>=0)
				{

					String newpropName = propName.substring(propName.indexOf("UDF"),propName.length());
					Criteria c111 = new Criteria(new Column("ColumnAliases" ,"TABLENAME"),"GlobalContact_Fields",QueryConstants.EQUAL);
					Criteria c211 = new Criteria(new Column("ColumnAliases" ,"COLUMNNAME"),newpropName,QueryConstants.EQUAL);
					Criteria c311 = new Criteria(new Column("ColumnAliases" ,"DEPARTMENTID"),scpConfigDeptID,QueryConstants.EQUAL);
					Criteria c411 = c111.and(c211);
					c411 = c411.and(c311);

					Row reqRow1  = null;
					try
					{
						// A GLOBAL_UDF column with no alias row in the scpConfigDeptID data, or a
						// failed lookup, is hidden.
						reqRow1 = daob1.getRow("ColumnAliases", c411);

						logger.log(Level.INFO, " reqRow1" + reqRow1);
						if(reqRow1 == null)
						{
							return false;
						}
					}   
					catch(Exception ex)
					{
						ex.printStackTrace();
						return false;
					}
				} 
				else
				{
					Criteria c11 = new Criteria(new Column("ColumnAliases" ,"TABLENAME"),"Requester_Fields",QueryConstants.EQUAL);
					Criteria c21 = new Criteria(new Column("ColumnAliases" ,"COLUMNNAME"),propName,QueryConstants.EQUAL);
					Criteria c31 = new Criteria(new Column("ColumnAliases" ,"DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
					Criteria c41 = c11.and(c21);
					c41 = c41.and(c31);

					Row reqRow = null;
					try
					{
						// A plain UDF column with no alias row for the current department is
						// hidden.
						reqRow = daob.getRow("ColumnAliases", c41);
						if(reqRow == null)
						{
							return false;
						}
					}   
					catch(Exception ex)
					{
						ex.printStackTrace();
						return false;
					}
				}
			}
			if((propName!=null)&&(propName.equals("LoginName")))
			{
				// LoginName is shown only while the "SelfServicePortal" module is enabled.
				if(!ServiceDeskUtil.getInstance().isModuleEnabled("SelfServicePortal"))
				{
					return false;
				}
			}
		}
		catch(Exception ex)
		{
			// Any other failure while checking hides the column.
			ex.printStackTrace();
			return false;
		}
		return true;
	}
}
