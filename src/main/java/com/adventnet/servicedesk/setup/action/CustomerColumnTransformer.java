/*
 * Renders the customer/account list table: it loads per-department column alias rows into two
 * fields, hides user-defined-field columns that have no alias, shows the alias as header text, and
 * rewrites cell values for a few named columns. initCellRendering and checkIfColumnRendererable
 * each fill customerAliases (Customer_Fields aliases of the user's department) and globalAliases
 * (GlobalAccount_Fields aliases of the SCP config department), trying the cache first and the
 * database on a miss. renderHeader reads those fields without loading them, so a loading method
 * must have run on the same instance first. Date cells use the time format and zone that
 * CustomerListViewController sets as request attributes.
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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomerColumnTransformer extends DefaultTransformer
{

	private static Logger logger = Logger.getLogger(CustomerColumnTransformer.class.getName());
	/**
	 * ColumnAliases rows whose TABLENAME is Customer_Fields for the request's department; replaced
	 * on each call to initCellRendering or checkIfColumnRendererable, so it reflects the last
	 * request that loaded it.
	 */
	private DataObject customerAliases;
	/**
	 * Same kind of alias rows for GlobalAccount_Fields, but keyed by the SCP config department ID
	 * rather than the user's department.
	 */
	private DataObject globalAliases;
	
	public void initCellRendering(TransformerContext context) throws Exception
    {
        super.initCellRendering(context);
        
        HttpServletRequest request = context.getViewContext().getRequest();
        // The two department IDs select different alias sets: customer aliases follow the user's
        // department, global account aliases follow the SCP config department.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        
        
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");    
        // The cache key embeds the department, e.g. department 5 gives "Customer_ColumnAliases_5",
        // so each department has its own entry, passed together with the ColumnAliases table name.
        customerAliases = (DataObject)CacheManager.getCacheRepository().getFromCache("Customer_ColumnAliases_"+departmentID,tableNames,true);
        if(customerAliases == null)
        {
        	Criteria tableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "Customer_Fields",QueryConstants.EQUAL);
     		Criteria deptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);     	 	 
     		Criteria criteria = tableCriteria.and(deptCriteria);
     		// On a miss, the table and department conditions are both applied in the database
     		// query, and the result is cached under the same key so later renders for that
     		// department skip the query.
     		customerAliases = ResourcesUtil.getInstance().getPersistenceRemote().get("ColumnAliases", criteria);
         	CacheManager.getCacheRepository().addToCache("Customer_ColumnAliases_"+departmentID,customerAliases,tableNames);
        }
        
     	// The lookup repeats for global account aliases under a separate key prefix, so the two
     	// alias sets never share a cache entry.
     	globalAliases = (DataObject)CacheManager.getCacheRepository().getFromCache("GlobalAccount_ColumnAliases_"+scpConfigDeptID, tableNames, true);
     	if(globalAliases == null)
     	{
     		Criteria tableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "GlobalAccount_Fields",QueryConstants.EQUAL);
     		Criteria deptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), scpConfigDeptID,QueryConstants.EQUAL);     	 	 
     		Criteria criteria = tableCriteria.and(deptCriteria);
     		globalAliases = ResourcesUtil.getInstance().getPersistenceRemote().get("ColumnAliases", criteria);
         	CacheManager.getCacheRepository().addToCache("GlobalAccount_ColumnAliases_"+scpConfigDeptID,globalAliases,tableNames);
     	}
     	
    }
	
	/**
	 * Sets the header text: first the localized form of the display-name key, then, for UDF
	 * columns, the alias from the loaded alias rows; the final text is copied into the VALUE
	 * attribute.
	 */
	public void renderHeader(TransformerContext tableContext) throws Exception
	{	
		super.renderHeader(tableContext);		
		String propName = tableContext.getPropertyName();
		logger.log(Level.INFO," First  propName {0} ",propName);
		// When the context has no property name, the column alias from the ACColumnConfiguration
		// row stands in, so the later name checks compare against that alias.
		if(propName ==null){
			propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
			logger.log(Level.INFO," Second  propName {0} ",propName);
		}
		
		HttpServletRequest request = tableContext.getViewContext().getRequest();
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        String dispName = tableContext.getDisplayName();
        // If the bundle has no entry for the key, the exception is swallowed and the header keeps
        // the raw key.
        try
        {
        	((DefaultTransformerContext) tableContext).setDisplayName(ResourcesUtil.getInstance().getResourceBundle(request).getString(dispName));
        }
        catch(Exception ex)
        {
        	System.out.println("Error !!!. Table header value not found for key - "+dispName);
        }
     	// Both "UDF_..." and "GLOBAL_UDF_..." names contain "UDF", so the inner check tells them
     	// apart; any other name leaves the localized header untouched.
     	if(propName.indexOf("UDF")>=0)
     	{	     		
     		if(propName.indexOf("GLOBAL_UDF")>=0)
     		{
     			// Strips everything before the first "UDF", e.g. "GLOBAL_UDF_CHAR1" becomes
     			// "UDF_CHAR1", the name matched against COLUMNNAME in the global alias rows.
     			String newpropName=propName.substring(propName.indexOf("UDF"), propName.length());
     			Criteria globalTableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "GlobalAccount_Fields",QueryConstants.EQUAL);
         		Criteria globalNameCriteria=new Criteria(new Column("ColumnAliases", "COLUMNNAME"), newpropName ,QueryConstants.EQUAL);
         		Criteria globalDeptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), scpConfigDeptID,QueryConstants.EQUAL);    
         		Criteria globalCriteria = globalTableCriteria.and(globalNameCriteria);
         		globalCriteria = globalCriteria.and(globalDeptCriteria);
         		Row globalRow=null;
         		// Filters the already loaded globalAliases in memory; no database query is made
         		// here.
         		globalRow = globalAliases.getRow("ColumnAliases", globalCriteria);
         		if(globalRow!=null){
         			dispName= (String)globalRow.get("ALIASNAME");
         			
         		}
     		}
     		else
     		{
     			Criteria customerTableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "Customer_Fields",QueryConstants.EQUAL);
         		Criteria customerNameCriteria=new Criteria(new Column("ColumnAliases", "COLUMNNAME"), propName,QueryConstants.EQUAL);
             	Criteria customerDeptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL); 
             	Criteria customerCriteria = customerTableCriteria.and(customerNameCriteria);
             	customerCriteria = customerCriteria.and(customerDeptCriteria); 
             	Row customerRow=null;
             	customerRow = customerAliases.getRow("ColumnAliases", customerCriteria);
             	if(customerRow !=null){
             		dispName = (String)customerRow.get("ALIASNAME");
             	}
     		}
     		((DefaultTransformerContext) tableContext).setDisplayName(dispName);
     	}
     	
     	
  		tableContext.getRenderedAttributes().put("VALUE",tableContext.getDisplayName());
  		
  		// The edit column's header is replaced by a 16-pixel-wide spacer image, so it shows no
  		// text.
  		if(propName != null && (propName.equals("EditCustomer")))
  		{
  			tableContext.getRenderedAttributes().put("VALUE", "<img src=\"/images/spacer.gif\" width=\"16\" height=\"1\">");
  		}
		
	}
	
	/**
	 * Fills the cell for one row; a few named columns get custom VALUE content, all others keep
	 * the default rendering.
	 */
	public void renderCell(TransformerContext tableContext) throws Exception
	{	
		String popup = tableContext.getViewContext().getRequest().getParameter("pop");
        if(popup == null){
            popup = (String) tableContext.getViewContext().getStateParameter("pop");
        }
		String fromModule = (String) tableContext.getRequest().getAttribute("fromModule");
		if(fromModule == null){
			fromModule = (String) tableContext.getViewContext().getStateParameter("fromModule");
		}
		logger.log(Level.FINE,"Pop up : {0}, fromModule : {1}", new Object[]{popup,fromModule});
		
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String propName = tableContext.getPropertyName();
		tableContext.getDisplayName();
		// Same fallback to the configured column alias as in renderHeader.
		if(propName == null ){
			propName = (String)((DataObject) tableContext.getColumnConfiguration()).getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		if(propName.equals("EditCustomer"))
  		{
  			// The editicon CSS class is placed in the attributes before the default rendering
  			// runs.
  			tableContext.getRenderedAttributes().put("CSSCLASS", "editicon");
  		}
		
		// The VALUE overrides below are written after super.renderCell, so they replace whatever
		// the default rendering stored under VALUE.
		super.renderCell(tableContext);
		if(propName.equals("CompanyName"))
		{
			String AccName = (String)tableContext.getAssociatedPropertyValue("CompanyName");
  		  	boolean status = (Boolean)tableContext.getAssociatedPropertyValue("Status");
  		  	if(AccName == null)
  		  	{
  		  		AccName = "";
  		  	}
  		  	// A null name becomes empty, and the name is escaped before being concatenated into
  		  	// the HTML below.
  		  	AccName = WebClientUtil.getEscapedStringForForm(AccName);
  		  	// A true Status puts the inactive-account icon, with its localized tooltip, before the
  		  	// name; false shows the name alone.
  		  	if(status){
  		  	tableContext.getRenderedAttributes().put("VALUE", "<img src='/images/spacer.gif' class='scpicon81 paddingRightFive' border='0' title='"+ ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.accounts.viewaccounts.inactiveaccount")
  		  	+ "' align='absmiddle'/>"+AccName);
  		  	}
  		  	else
  		  	{
  		  	tableContext.getRenderedAttributes().put("VALUE", AccName);
  		  	}
		}
		else if( "UDF_DATE1".equals(propName) || "UDF_DATE2".equals(propName) || "UDF_DATE3".equals(propName) || "UDF_DATE4".equals(propName))
		{
			// Only non-null values are converted; a null date leaves the default cell output in
			// place.
			if(tableContext.getAssociatedPropertyValue(propName)!=null)
            {
                // The stored value is read back through its string form into a Long, then
                // formatted with the user's time format and zone that
                // CustomerListViewController.fetchAndCacheSelectQuery stored as request
                // attributes.
                Long time=new Long(tableContext.getAssociatedPropertyValue(propName).toString());
                String timeformat=(String)tableContext.getViewContext().getRequest().getAttribute("timeformat");
                String timeZoneCode=(String)tableContext.getViewContext().getRequest().getAttribute("timeZoneCode");
                String timeStr = ServiceDeskUtil.getInstance().getTimeAsString(time, timeformat, timeZoneCode, "");
                tableContext.getRenderedAttributes().put("VALUE", timeStr);
            }
		}
		else if("TGname".equals(propName))
		{
			//for Solution group Name
			String tgName = "-";
			Object tgID = tableContext.getAssociatedPropertyValue("TGid");
			// The id is parsed from its string form, so any object whose text is a whole number is
			// accepted.
			Long tgId = tgID != null ? Long.valueOf(tgID.toString()) : null;
			// Three cases: no id shows the localized "no topics" text, -1 shows the "all topics"
			// text, and any other id shows the row's TGname value.
			if(tgId == null)
			{
				tgName =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.solutionsview.notopics"); 
			}
			else if(tgId!= null && (tgId.longValue() == -1L))
			{
				tgName =  ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.solutionsview.alltopics");
			}
			else
			{
				tgName = tableContext.getAssociatedPropertyValue(propName).toString();
			}
			tableContext.getRenderedAttributes().put("VALUE", tgName);
		}
       
		logger.log(Level.FINE," Inside render header {0} ",propName);
		
	}
	
	/**
	 * Decides whether the column is shown; any exception, including a null property name reaching
	 * indexOf, makes it return false, which hides the column.
	 */
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
	{

		try
		{
			HttpServletRequest request = tableContext.getViewContext().getRequest();
	        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
	        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			// The property name is read by position from the column configuration row.
			String propName = (String)tableContext.getColumnConfigRow().get(3);		
			// The edit column is hidden for users without ModifyAccounts permission; this check
			// runs before any alias loading.
			if( propName != null && propName.equals("EditCustomer") && !SDAuthorizationUtil.getInstance().isUserPermitted(tableContext.getViewContext().getRequest(), "ModifyAccounts")){
				return false;
			}
			
			List tableNames = new ArrayList();
	        tableNames.add("ColumnAliases");    
	        // Reloads both alias fields exactly as initCellRendering does, leaving them set for
	        // renderHeader.
	        customerAliases = (DataObject)CacheManager.getCacheRepository().getFromCache("Customer_ColumnAliases_"+departmentID,tableNames,true);
	        if(customerAliases == null)
	        {
	        	Criteria tableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "Customer_Fields",QueryConstants.EQUAL);
	     		Criteria deptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);     	 	 
	     		Criteria criteria = tableCriteria.and(deptCriteria);
	     		customerAliases = ResourcesUtil.getInstance().getPersistenceRemote().get("ColumnAliases", criteria);
	         	CacheManager.getCacheRepository().addToCache("Customer_ColumnAliases_"+departmentID,customerAliases,tableNames);
	        }
	        
	     	globalAliases = (DataObject)CacheManager.getCacheRepository().getFromCache("GlobalAccount_ColumnAliases_"+scpConfigDeptID, tableNames, true);
	     	if(globalAliases == null)
	     	{
	     		Criteria tableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "GlobalAccount_Fields",QueryConstants.EQUAL);
	     		Criteria deptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), scpConfigDeptID,QueryConstants.EQUAL);     	 	 
	     		Criteria criteria = tableCriteria.and(deptCriteria);
	     		globalAliases = ResourcesUtil.getInstance().getPersistenceRemote().get("ColumnAliases", criteria);
	         	CacheManager.getCacheRepository().addToCache("GlobalAccount_ColumnAliases_"+scpConfigDeptID,globalAliases,tableNames);
	     	}
		     	// Columns without "UDF" in the name are shown unless an earlier step failed; a UDF
		     	// column is shown only when its department has an alias row for it, e.g.
		     	// "UDF_CHAR2" needs a Customer_Fields row with COLUMNNAME UDF_CHAR2.
		     	if(propName.indexOf("UDF")>=0)
		     	{	     		
		     		if(propName.indexOf("GLOBAL_UDF")>=0)
		     		{
		     			// Same prefix stripping as in renderHeader: "GLOBAL_UDF_CHAR1" is looked
		     			// up as "UDF_CHAR1".
		     			String newpropName=propName.substring(propName.indexOf("UDF"), propName.length());
		     			Criteria globalTableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "GlobalAccount_Fields",QueryConstants.EQUAL);
		         		Criteria globalNameCriteria=new Criteria(new Column("ColumnAliases", "COLUMNNAME"), newpropName ,QueryConstants.EQUAL);
		         		Criteria globalDeptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), scpConfigDeptID,QueryConstants.EQUAL);    
		         		Criteria globalCriteria = globalTableCriteria.and(globalNameCriteria);
		         		globalCriteria = globalCriteria.and(globalDeptCriteria);
		         		Row globalRow=null;
		         		try{
		         			globalRow = globalAliases.getRow("ColumnAliases", globalCriteria);
		         			logger.log(Level.INFO," reqRow1"+globalRow );
		         			if(globalRow==null){
		         				return false;
		         			}
		         			else{
		         				return true;
		         			}
	         			}catch(Exception ex){
	         				ex.printStackTrace();
	         				return false;
	         			}
		     		}
		     		else
		     		{
		     			Criteria customerTableCriteria = new Criteria(new Column("ColumnAliases", "TABLENAME"), "Customer_Fields",QueryConstants.EQUAL);
		         		Criteria customerNameCriteria=new Criteria(new Column("ColumnAliases", "COLUMNNAME"), propName,QueryConstants.EQUAL);
		             	Criteria customerDeptCriteria = new Criteria(new Column("ColumnAliases", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL); 
		             	Criteria customerCriteria = customerTableCriteria.and(customerNameCriteria);
		             	customerCriteria = customerCriteria.and(customerDeptCriteria); 
		             	Row customerRow=null;
		             	try{
		             	customerRow = customerAliases.getRow("ColumnAliases", customerCriteria);
		             	if(customerRow != null){
		             		return true;
		             	}else{
		             		return false;
		             	}
		             	}catch(Exception ex){
		             		ex.printStackTrace();
		             		return false;
		             	}
		     		}
		     	}		     	
			 return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
         
	}
	

}
