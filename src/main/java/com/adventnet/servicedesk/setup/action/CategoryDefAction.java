/*
 * Serves the admin screens that manage a three-level classification of categories, subcategories
 * (SubCategoryDefinition rows) and items (ItemDefinition rows) for one department. execute reads
 * the "action" request parameter and picks a branch that shows a list, adds, edits, updates or
 * deletes at one level. Each write branch changes the store, then rebuilds the matching list
 * through setForCategory, setForSubCategory or setForItem, posts a localized success or failure
 * message and sends a summary map to createMsgNPopulateErrorLog. The parent currently on screen is
 * kept in the session attributes "subcategoryid" and "subcategoryitemid", which the delete
 * branches read back to redraw the same page. Deletes walk down the hierarchy, and a row whose
 * removal raises DataAccessException is flagged ISDELETED instead.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts 1 creates one instance of an Action and calls execute from many request threads, so the
 * instance fields are shared by all requests; execute keeps every per-request value in local
 * variables and request or session attributes.
 */
public class CategoryDefAction extends Action
{	
	private static Logger logger = Logger.getLogger(CategoryDefAction.class.getName());
	/**
	 * Used only to split the comma-separated id list of the delete action into a Vector.
	 */
	private StringUtil strUtil = new StringUtil();
	private ServiceDeskUtil sdUtil = null;
	public CategoryDefAction() throws Exception
	{
		sdUtil = ServiceDeskUtil.getInstance();
	}
       
	/**
	 * Dispatches on the "action" parameter; each recognised branch returns its own forward, and an
	 * absent or unknown action falls through to the default at the end, which loads the category
	 * list and forwards to "categoryPage".
	 */
	public ActionForward execute(ActionMapping mapping , ActionForm form , HttpServletRequest request , HttpServletResponse response ) throws Exception  
	{
		logger.log(Level.INFO,"Inside CategoryDefAction ......... ");		
		// Set before dispatch so every branch, including the plain-text editCategory response,
		// carries the localized admin tab title.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String action = request.getParameter("action");
		// When this is exactly "true" the whole request works on the department returned by
		// getSCPConfigDeptID instead of the user's own department; the same flag is passed to the
		// setFor methods so the reloaded list matches.
		String scpConfigDept = request.getParameter("SCPConfigDept");
		Long departmentID = null;
		String errSubModule = "Category";	//No I18N
		// Empty for an ordinary department and "Global " for the SCP configuration department; it
		// is sent as the "global" entry of every log map below so the log can tell the two apart.
		String moduleOfMsg = ""; //No I18N
		// Only the literal string "true" selects the configuration department; a missing parameter
		// or any other value selects the user's department.
		if("true".equals(scpConfigDept))	//No I18N
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("task","category_defaultconfig");	//No I18N
			errSubModule = "Global Category";	//No I18N
			moduleOfMsg = "Global ";
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			request.setAttribute("task","category");	//No I18N
		}
		// Read-only branch: no message is posted on success, and a load failure is only logged, so
		// the page may render without its model.
		if("showCategory".equals(action))	//No I18N
		{
			try
			{
					setForCategory(request,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForCategory."+e);	//No I18N
			}
			return mapping.findForward("categoryPage");		//No I18N
		}
		else if("saveCategory".equals(action))	//No I18N
		{
			// 1 means the add failed and 2 means it succeeded; the value drives the success
			// message below and is logged as "typeOfInfo".
			int typeInfo = 1;
			String errorType = "Success"; //No I18N
			String categoryName = null;
			String categoryDescription = null;
			String cause="Not Defined";	//No I18N
			
			// The values are taken from the raw query string and URL-decoded as UTF-8 instead of
			// using getParameter; a piece matches by prefix and a later match overwrites an
			// earlier one. The name keeps only the text between the first and second "=", while
			// the description split with limit 2 keeps everything after the first "=", so
			// "categoryName=Net%20Work&categoryDescription=a%3Db" yields "Net Work" and "a=b".
			String str[] = (request.getQueryString()).split("&"); //No I18N
			for(int i=0;i<str.length;i++)
			{
				if(str[i].startsWith("categoryName"))	//No I18N
					categoryName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");	//No I18N
				else if(str[i].startsWith("categoryDescription"))	//No I18N
					categoryDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");	//No I18N
			}
			// The value "0" means no technician is linked; any other value is parsed as a Long
			// technician id.
			String supportrepID=request.getParameter("supportrepID");
			// A null department means no row is written; the else branch posts the "department
			// empty" message and marks the request as failed.
			if(departmentID!=null)
			{
				try
				{
					// Builds one DataObject holding the category row and, optionally, its
					// technician link so both are written by the single add call below.
					DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row row = new Row("CategoryDefinition");
					row.set("CATEGORYNAME",categoryName);
					row.set("CATEGORYDESCRIPTION",categoryDescription);
					row.set("DEPARTMENTID",departmentID);	//No I18N

					DO.addRow(row);
					// A missing supportrepID is not "0", so it also reaches new Long(null), which
					// throws NumberFormatException and lands in the generic Exception handler with
					// the default failure message.
					if(!"0".equals(supportrepID))
					{
						Row row1 = new Row("Category_Technician");
						// CATEGORYID is never set by hand; the value object held by the new
						// category row is copied into the link row before the add, so both rows
						// are persisted together and the link refers to the category it was built
						// with.
						row1.set("CATEGORYID",row.get("CATEGORYID"));
						row1.set("TECHNICIANID",new Long (supportrepID));
						DO.addRow(row1);
					}
					// Only after this add returns without an exception is typeInfo set to 2.
					ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
					
					typeInfo=2;
				}
				catch(DataAccessException dae)
				{
					// Maps database error-code names to localized messages for the category
					// entity; AdminUtil.handleException receives the code from the exception
					// together with this table, with "Default_Message" present as the general
					// entry.
					Hashtable<String,String> ht = new Hashtable<String,String>();
					ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")));	//No I18N
					ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")));	//No I18N
					ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")));	//No I18N
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")));	//No I18N
					AdminUtil.handleException(dae.getErrorCode(),request,ht);
					errorType = "Exception";	//No I18N
					logger.log(Level.INFO,"Exception while adding the category details "+dae);	//No I18N
					cause=dae.toString(); 
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,"Exception while Saving the category Details : {0}",e);	//No I18N
					// Any non-persistence failure, such as the NumberFormatException from a
					// non-numeric technician id, gets the generic add-failure message.
					ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")), true);		//No I18N	
					errorType = "Exception";	//No I18N
					cause=e.toString();
				}
			}
			else
			{
				logger.log(Level.SEVERE,"Department ID was null for the user hence the category was not saved");			//No I18N
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.category.failure.department.empty"),false);	//No I18N
				errorType = "Exception";	//No I18N
				cause="Department ID was null for the user hence the category was not saved";	//No I18N
			}

			// The list is reloaded whether or not the add succeeded, so the page always shows the
			// current rows; a reload failure marks the request as failed even after a successful
			// add.
			try
			{
				setForCategory(request,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForCategory."+e);	//No I18N
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.category.failure.fetch.statuslist"),false); 	//No I18N
				errorType = "Exception";	//No I18N
			}

			// The success message depends only on typeInfo, so a successful add followed by a
			// failed reload shows both a success message and a failure message.
			if(typeInfo==2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")));	//No I18N
			request.setAttribute("errorType", errorType);	//No I18N		
			
 			// Summary handed to createMsgNPopulateErrorLog; "probCause" stays "Not Defined" on
 			// success and holds the exception text on failure.
 			HashMap<String,Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("name",categoryName);		//No I18N
			errMsgMap.put("module","Admin");		//No I18N
			errMsgMap.put("subModule","Category");		//No I18N
			errMsgMap.put("global",moduleOfMsg);		//No I18N
			errMsgMap.put("probCause",cause);		//No I18N
			// In this class 1 accompanies every add branch, 2 every update branch and 3 every
			// delete branch.
			errMsgMap.put("operation",1);		//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);			//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap); 			
			return mapping.findForward("categoryListPage");		//No I18N
		}
		else if("deleteCategory".equals(action))	//No I18N
		{
			String subModule = "Category";	//No I18N
			String itemName="";	//No I18N
			int typeInfo = 1;
			String cause="Not Defined";	//No I18N
			String errorType = "Success"; //No I18N
			// Chooses the level to delete: "category", "subCategory" or "item"; any other value
			// performs no delete and no reload, yet still logs with typeInfo 1 and errorType
			// "Success".
			String categoryDefForm = request.getParameter("categoryDefForm");	//No I18N
			// Comma-separated ids of the selected rows; when absent the Vector stays empty and
			// every IN query and delete loop below does nothing.
			String selectedCategoryList = request.getParameter("categoryIDs");	//No I18N
			Vector selectedCategoryVector=new Vector();
			if(selectedCategoryList!=null)
				selectedCategoryVector=strUtil.makeVector(selectedCategoryList,",");	//No I18N
			
			// Each level first collects the display names of the selected rows for the log, then
			// deletes each id, then reloads the page it came from.
			if("category".equals(categoryDefForm))	//No I18N
			{
				try
				{
					// IN criteria over the selected ids, used only to fetch the names logged as
					// "name".
					Criteria crit=new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"),selectedCategoryVector.toArray(),QueryConstants.IN);	//No I18N
					SelectQueryImpl sqi= new SelectQueryImpl(new Table("CategoryDefinition"));	//No I18N
					sqi.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));	//No I18N
					sqi.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYNAME"));	//No I18N
					sqi.setCriteria(crit);
					RelationalAPI relapi=RelationalAPI.getInstance();
					Connection conn=relapi.getConnection();
					try{
						DataSet ds=relapi.executeQuery(sqi,conn);
						while(ds.next())
						{
							// Each name is appended with a trailing ", ", so for the names
							// Hardware and Software the text becomes "Hardware, Software, " before
							// trimming.
							itemName=itemName+(String)ds.getValue(2)+", ";
						}
						// Drops the final ", "; with no matching rows the text is empty,
						// substring(0, -2) throws StringIndexOutOfBoundsException, the inner catch
						// logs it and itemName stays empty.
						itemName=itemName.substring(0,itemName.length()-2);
						ds.close();
					}
					catch(Exception e){
						logger.log(Level.INFO, "Exception while getting category name   {0}",	//No I18N
								new Object[] {e});
					}
					finally{
						// The connection comes straight from RelationalAPI, so it is closed here
						// in finally whether the name query worked or not; a close failure is only
						// logged.
						try{
						if(conn!=null)
							conn.close();
						}
						catch(Exception e){
							logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}",	//No I18N
									new Object[] {e});
						}
					}
					// Each id goes through deleteRootCategory, which cascades to its subcategories
					// and items; the loop stops at the first id that throws, and ids handled
					// before it stay deleted or flagged.
					for(int i=0;i < selectedCategoryVector.size();i++)
					{	
						deleteRootCategory((String)selectedCategoryVector.get(i),departmentID);
						
					}
					// Reached only when every selected id was processed without an exception.
					typeInfo = 2;
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")));	//No I18N

				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while trying to delete the Category List."+e);		//No I18N
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.category")), true);		//No I18N
					errorType = "Exception";	//No I18N
					cause=e.toString();
				}
					
				// The reload runs even after a delete failure so the list reflects whatever was
				// removed.
				try
				{
					setForCategory(request,scpConfigDept);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForCategory."+e);	//No I18N
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.category.show.fetch.statuslist"),false); 	//No I18N
					errorType = "Exception";	//No I18N
				}
				
			}
			else if("subCategory".equals(categoryDefForm))	//No I18N
			{
				try
				{
					subModule="Sub Category";
					// Same name lookup as the category level, against SubCategoryDefinition and
					// its NAME column.
					Criteria crit=new Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),selectedCategoryVector.toArray(),QueryConstants.IN);	//No I18N
					SelectQueryImpl sqi= new SelectQueryImpl(new Table("SubCategoryDefinition"));	//No I18N
					sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));	//No I18N
					sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));	//No I18N 
					sqi.setCriteria(crit);
					RelationalAPI relapi=RelationalAPI.getInstance();
					Connection conn=relapi.getConnection();
					try{
						DataSet ds=relapi.executeQuery(sqi,conn);
						while(ds.next())
						{
							itemName=itemName+(String)ds.getValue(2)+", ";	//No I18N 
						}
						itemName=itemName.substring(0,itemName.length()-2);
						ds.close();
					}
					catch(Exception e){
						logger.log(Level.INFO, "Exception while getting sub category name   {0}",	//No I18N
								new Object[] {e});
					}
					finally{
						try{
						if(conn!=null)
							conn.close();
						}
						catch(Exception e){
							logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}",	//No I18N
									new Object[] {e});
						}
					}
					
					
					// deleteSubCategory also handles the items under each subcategory.
					for(int i=0;i < selectedCategoryVector.size();i++)
					{	
						deleteSubCategory((String)selectedCategoryVector.get(i),departmentID);
					}
					typeInfo = 2;
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while trying to delete the Sub Category List."+e);	//No I18N
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")), true);		//No I18N
					errorType = "Exception";	//No I18N
					cause=e.toString();
				}

				// "subcategoryid" is written by setForSubCategory and setForItem, so it names the
				// category whose subcategory list was last shown; reloading with it returns the
				// user to the same list.
				HttpSession session = request.getSession();
				String categoryID = (String)session.getAttribute("subcategoryid");	//No I18N

				try
				{
					// Rebuilds the subcategory list of that category; a failure posts the "show"
					// fetch message and marks the request as failed.
					setForSubCategory(request, categoryID,scpConfigDept);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForSubCategory."+e);		//No I18N
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.subcategory.show.fetch.statuslist"),false); 	//No I18N
					errorType = "Exception";	//No I18N
				}


			}
			else if("item".equals(categoryDefForm))	//No I18N
			{
				subModule ="Item";
				try
				{
					// Same name lookup against ItemDefinition rows selected by ITEMID.
					Criteria crit=new Criteria(Column.getColumn("ItemDefinition","ITEMID"),selectedCategoryVector.toArray(),QueryConstants.IN);	//No I18N
					SelectQueryImpl sqi= new SelectQueryImpl(new Table("ItemDefinition"));	//No I18N
					sqi.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));	//No I18N
					sqi.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));	//No I18N 
					sqi.setCriteria(crit);
					RelationalAPI relapi=RelationalAPI.getInstance();
					Connection conn=relapi.getConnection();
					try{
						DataSet ds=relapi.executeQuery(sqi,conn);
						while(ds.next())
						{
							itemName=itemName+(String)ds.getValue(2)+", ";    	//No I18N
						}
						itemName=itemName.substring(0,itemName.length()-2);
						ds.close();
					}
					catch(Exception e){
						logger.log(Level.INFO, "Exception while getting item name   {0}",	//No I18N
								new Object[] {e});
					}
					finally{
						try{
						if(conn!=null)
							conn.close();
						}
						catch(Exception e){
							logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}",	//No I18N
									new Object[] {e});
						}
					}

					// Each selected item is removed or flagged through deleteSubCategoryItem.
					for(int i=0;i < selectedCategoryVector.size();i++)
					{	
						deleteSubCategoryItem((String)selectedCategoryVector.get(i),departmentID);
					}
					typeInfo = 2;
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));		//No I18N
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while trying to delete the Sub Category List."+e);	//No I18N
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")), true);		//No I18N
					errorType = "Exception";	//No I18N
					cause=e.toString();
				}

				// "subcategoryitemid" is written by setForItem, so it names the subcategory whose
				// item list was last shown.
				HttpSession session = request.getSession();
				String subCategoryID = (String)session.getAttribute("subcategoryitemid");	//No I18N

				try
				{
					// Redraws that subcategory's item list after the delete.
					setForItem(request, subCategoryID,scpConfigDept);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForItem."+e);	//No I18N
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.item.show.fetch.statuslist"),false); 	//No I18N
					errorType = "Exception";	//No I18N
				}

			}
			// Shared tail of all three delete levels; subModule was set to "Category", "Sub
			// Category" or "Item" by the level that ran.
			request.setAttribute("errorType", errorType);	//No I18N		
			
			HashMap<String,Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("name",itemName);		//No I18N
			errMsgMap.put("module","Admin");		//No I18N
			errMsgMap.put("subModule",subModule);		//No I18N
			errMsgMap.put("global",moduleOfMsg);		//No I18N
			errMsgMap.put("probCause",cause);		//No I18N
			// 3 marks a delete in the log map.
			errMsgMap.put("operation",3);		//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);			//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap); 			

			return mapping.findForward("categoryListPage");		//No I18N
		}
		else if("showSubCategory".equals(action))	//No I18N
		{
			// Stays null on success, so "errorType" is only put on the request when loading
			// failed.
			String errorType =null;
			// Id of the category whose subcategories are to be listed; setForSubCategory also
			// stores it in the session for later redraws.
			String categoryID = request.getParameter("categoryID");	//No I18N
			try
			{
				setForSubCategory(request, categoryID,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForSubCategory."+e);	//No I18N
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.subcategory.show.fetch.statuslist"),false); 		//No I18N
				errorType = "Exception";	//No I18N
			}
			if("Exception".equals(errorType))	//No I18N
				request.setAttribute("errorType",errorType);	//No I18N
			return mapping.findForward("categoryListPage");	//No I18N
		}
		else if("showItem".equals(action))	//No I18N
		{
			String errorType =null;
			// Id of the subcategory whose items are to be listed.
			String subCategoryID = request.getParameter("subCategoryID");	//No I18N
			try
			{
				setForItem(request, subCategoryID,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForItem."+e);			//No I18N
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.item.show.fetch.statuslist"),false); 		//No I18N
				errorType = "Exception";	//No I18N
			}
			if("Exception".equals(errorType))	//No I18N
				request.setAttribute("errorType",errorType);	//No I18N
			return mapping.findForward("categoryListPage");	//No I18N
		}
		else if("saveRootSubCategory".equals(action))		//No I18N
		{
			String errLogMsg="Error while adding subcategory";	//No I18N
			int typeInfo = 1;
			String cause="Not Defined";	//No I18N
			String errorType = "Success"; //No I18N
			// Same flow as saveCategory one level down: parse the name and description, add the
			// row under the parent from "categoryID", reload that parent's subcategory list, then
			// log.
			String subCategoryName = null;
			String subCategoryDescription = null;
			// Same raw query-string parsing as saveCategory, keyed on "subCategoryName" and
			// "subCategoryDescription".
			String str[] = (request.getQueryString()).split("&"); //No I18N
			for(int i=0;i<str.length;i++)
			{
				if(str[i].startsWith("subCategoryName"))	//No I18N
					subCategoryName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");	//No I18N
				else if(str[i].startsWith("subCategoryDescription"))	//No I18N
					subCategoryDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");	//No I18N
			}
			// Parent category id; addSubCategory parses it with new Integer, so a missing or
			// non-numeric value fails in the generic Exception handler.
			String categoryID=request.getParameter("categoryID");
			Integer subCategoryID=null;
			try
			{
				// Returns the SUBCATEGORYID the row holds after the add; it stays null when the
				// add throws, which keeps "id" out of the log map below.
				subCategoryID = addSubCategory(categoryID,subCategoryName,subCategoryDescription);
				errLogMsg="Subcategory added successfully";	//No I18N
				typeInfo=2;

			}
			catch(DataAccessException dae)
			{
				// Same error-code table as for categories, worded for subcategories.
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.wfaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				errorType = "Exception";	//No I18N
				logger.log(Level.INFO,"Exception while adding the sub category details "+dae);	//No I18N
				cause=dae.toString(); 
			}
			catch(Exception e)
			{	
				logger.log(Level.SEVERE,"Exception while Saving the sub category Details : {0}",e);	//No I18N				
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")), true);	//No I18N		
				errorType = "Exception";	//No I18N
				cause=e.toString();
			}
			try
			{
				setForSubCategory(request, categoryID,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForSubCategory."+e);	//No I18N
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.subcategory.failure.fetch.statuslist"),false); 	//No I18N
				errorType = "Exception";	//No I18N
			}
			
			if(typeInfo==2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));		//No I18N
			request.setAttribute("errorType", errorType);	//No I18N		
			
			HashMap<String,Object> errMsgMap = new HashMap<String, Object>();
			// The id is logged only for a successful add.
			if(subCategoryID!=null){
				errMsgMap.put("id",subCategoryID.toString());		//No I18N
			}
			errMsgMap.put("name",subCategoryName);			//No I18N
			errMsgMap.put("module","Admin");			//No I18N
			errMsgMap.put("subModule","Sub Category");		//No I18N
			errMsgMap.put("global",moduleOfMsg);			//No I18N
			errMsgMap.put("probCause",cause);			//No I18N
			errMsgMap.put("operation",1);			//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);				//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap); 

			return mapping.findForward("categoryListPage");  //No I18N
		}
		else if("saveRootCategoryItem".equals(action))		//No I18N
		{
			int typeInfo = 1;
			String cause="Not Defined";	//No I18N
			String errorType = "Success"; //No I18N
			logger.log(Level.INFO,"inside saveRootCategoryItem ");			//No I18N
			// Same flow as saveRootSubCategory one level down, adding an item under the
			// subcategory given by "subCategoryID".
			String itemName = null;
			String itemDescription = null;
			String str[] = (request.getQueryString()).split("&"); //No I18N
			for(int i=0;i<str.length;i++)
			{
				if(str[i].startsWith("itemName"))	//No I18N
					itemName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");	//No I18N
				else if(str[i].startsWith("itemDescription"))	//No I18N
					itemDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");	//No I18N
			}
			// Parsed with new Integer inside addSubCategoryItem and also used to redraw the item
			// list, so the list shown is the one the item was added to.
			String subCategoryID=request.getParameter("subCategoryID");
			Integer itemID=null;
			try
			{
				// Returns the ITEMID of the new row, logged as "id" when set.
				itemID = addSubCategoryItem(subCategoryID,itemName,itemDescription);
				typeInfo=2;
			}
			catch(DataAccessException dae)
			{
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				errorType = "Exception";	//No I18N
				logger.log(Level.INFO,"Exception while adding the item details "+dae);	//No I18N
				cause=dae.toString();
			}
			catch(Exception e)
			{	
				logger.log(Level.SEVERE,"Exception while Saving the item Details : {0}",e);		//No I18N			
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")), true);	//No I18N		
				errorType = "Exception";	//No I18N
				cause=e.toString();
			}
			try
			{
				setForItem(request, subCategoryID,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForItem."+e);	//No I18N
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.item.failure.fetch.statuslist"),false); 	//No I18N
				errorType = "Exception";	//No I18N
			}
			
			if(typeInfo==2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));			//No I18N
			request.setAttribute("errorType", errorType);	//No I18N		
			
			HashMap<String,Object> errMsgMap = new HashMap<String, Object>();
			// The id is logged only for a successful add.
			if(itemID!=null){
				errMsgMap.put("id",itemID.toString());		//No I18N
			}
			errMsgMap.put("name",itemName);			//No I18N
			errMsgMap.put("module","Admin");			//No I18N
			errMsgMap.put("subModule","Item");		//No I18N
			errMsgMap.put("global",moduleOfMsg);			//No I18N
			errMsgMap.put("probCause",cause);			//No I18N
			errMsgMap.put("operation",1);			//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);				//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap); 

			return mapping.findForward("categoryListPage");  //No I18N
		}
		else if("editCategory".equals(action))	//No I18N
		{
			// Lookup used to pre-fill an edit form; the answer is written as plain text straight
			// to the response instead of going to a JSP.
			String value = null;
			String categoryID = request.getParameter("categoryID");	//No I18N
			// "root", "subcategory" or "subcategoryitem", choosing which table updateFormData
			// reads.
			String categoryDef = request.getParameter("categoryDef");	//No I18N
			try
			{
				// On success the value is the delimited string built in updateFormData.
				value = updateFormData(categoryDef, categoryID);		
			}
			catch(Exception e)
			{
				// Any failure, including a non-numeric id, makes the response body the text
				// "false".
				value = "false";	//No I18N
				logger.log(Level.SEVERE," Exception while fetching the category details."+e);	//No I18N
			}
			// The encoding is set before getWriter is taken, so non-ASCII names reach the client
			// as UTF-8.
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			// The response is already written and closed, so no page is rendered.
			return mapping.findForward(null);
		}
		else if("updateCategory".equals(action))	//No I18N
		{
			int typeInfo = 1;
			String cause="Not Defined";	//No I18N
			String errorType = "Success"; //No I18N
			String categoryName = null;
			String categoryDescription = null;
			// The category being edited; updateRootCategory parses it as Integer.
			String categoryID = request.getParameter("categoryID");
			String str[] = (request.getQueryString()).split("&"); //No I18N
			for(int i=0;i<str.length;i++)
			{
				if(str[i].startsWith("categoryName"))	//No I18N
					categoryName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");	//No I18N
				else if(str[i].startsWith("categoryDescription"))	//No I18N
					categoryDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");	//No I18N
			}

			String supportrepID = request.getParameter("supportrepID");
			// Only the exact value "true" marks the category deleted; anything else, including
			// absence, saves it as active and reactivates its children.
			String isDeleted = request.getParameter("isDeleted");

			try
			{
				// May delete or create the technician link, update the category row and reactivate
				// its subcategories and items.
				updateRootCategory(categoryID, categoryName, categoryDescription,supportrepID,isDeleted);
				typeInfo=2;
			}
			catch(ServiceDeskException sde)
			{
				// ServiceDeskException codes get their own table with a "no data" entry and the
				// default save-failure text.
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")));	//No I18N
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.INFO,"ServiceDeskException while updating the category.",sde);	//No I18N
				cause=sde.toString();
				errorType = "Exception"; //No I18N
			}
			catch(DataAccessException dae)
			{
				// Persistence failures use the save-side wording of the same error-code table as
				// the add branches.
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")));	//No I18N
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")));	//No I18N
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")));	//No I18N
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.INFO,"DataAccessException while updating the category details ",dae);		//No I18N
				errorType = "Exception";	//No I18N
				cause=dae.toString();
			}			
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")), true);		//No I18N	
				logger.log(Level.SEVERE," Exception while updating the category details."+e);	//No I18N
				errorType = "Exception";	//No I18N
				cause=e.toString();
			}
			// Redraws the top-level category list after the update, successful or not.
			try
			{
				setForCategory(request,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForCategory."+e);	//No I18N
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.category.failure.fetch.statuslist"),false);		//No I18N
				errorType = "Exception";	//No I18N
			}
			
			if(typeInfo==2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category")));	//No I18N
			request.setAttribute("errorType", errorType);	//No I18N						

			HashMap<String,Object> errMsgMap = new HashMap<String, Object>();
			// Updates log the id taken from the request, since it is known before the write.
			errMsgMap.put("id",categoryID);		//No I18N
			errMsgMap.put("name",categoryName);		//No I18N
			errMsgMap.put("module","Admin");			//No I18N
			errMsgMap.put("subModule","Category");		//No I18N 
			errMsgMap.put("global",moduleOfMsg);         //No I18N
			errMsgMap.put("probCause",cause);		//No I18N
			// 2 marks an update in the log map.
			errMsgMap.put("operation",2);			//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);			//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap); 			
			
			return mapping.findForward("categoryListPage");	//No I18N
		}
		else if("updateRootSubCategory".equals(action))		//No I18N
		{
			String cause="Not Defined";	//No I18N
			int typeInfo = 1;
			String errorType = "Success"; //No I18N
			String subCategoryName = null;
			String subCategoryDescription = null;
			// The subcategory being edited; updateSubCategory parses it as Integer.
			String subCategoryID = request.getParameter("subCategoryID");	//No I18N
			String str[] = (request.getQueryString()).split("&"); //No I18N
			for(int i=0;i<str.length;i++)
			{
				if(str[i].startsWith("subCategoryName"))	//No I18N
					subCategoryName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");	//No I18N
				else if(str[i].startsWith("subCategoryDescription"))	//No I18N
					subCategoryDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");	//No I18N
			}

			// New parent category; it may differ from the current one, in which case
			// updateSubCategory also moves the request state rows.
			String rootCategoryID = request.getParameter("rootCategoryID");	//No I18N
			String isDeleted = request.getParameter("isDeleted");	//No I18N

			try
			{
				// departmentID is passed along with the parsed form values.
				updateSubCategory(subCategoryID, subCategoryName, subCategoryDescription,rootCategoryID,isDeleted,departmentID);
				typeInfo=2;
			}
			catch(ServiceDeskException sde)
			{
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.INFO,"ServiceDeskException while updating the sub category.",sde);	//No I18N
				errorType = "Exception";	//No I18N
				cause=sde.toString(); 
			}
			catch(DataAccessException dae)
			{
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));	//No I18N
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.INFO,"DataAccessException while updating the sub category details ",dae);	//No I18N
				errorType = "Exception";	//No I18N
				cause=dae.toString(); 
			}			
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")), true);		//No I18N
				logger.log(Level.SEVERE," Exception while updating the sub category details."+e);	//No I18N
				errorType = "Exception";	//No I18N
				cause=e.toString();
			}

			try
			{
				// Redraws the subcategory list of the new parent, so after a move the user sees
				// the list the subcategory now belongs to.
				setForSubCategory(request, rootCategoryID,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForSubCategory."+e);	//No I18N
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.subcategory.failure.fetch.statuslist"),false); 	//No I18N
				errorType = "Exception";	//No I18N
			}
			
			if(typeInfo==2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory")));		//No I18N
			request.setAttribute("errorType", errorType);	//No I18N						
			
			HashMap<String,Object> errMsgMap = new HashMap<String, Object>();
			// As in updateCategory, the id from the request is logged.
			errMsgMap.put("id",subCategoryID);			//No I18N
			errMsgMap.put("name",subCategoryName);			//No I18N
			errMsgMap.put("module","Admin");			//No I18N
			errMsgMap.put("subModule","Sub Category");		//No I18N
			errMsgMap.put("global",moduleOfMsg);		//No I18N
			errMsgMap.put("probCause",cause);			//No I18N
			errMsgMap.put("operation",2);			//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);				//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap); 

			return mapping.findForward("categoryListPage");	//No I18N
		}
		else if("updateRootCategoryItem".equals(action))		//No I18N
		{
			String cause="Not Defined";	//No I18N
			int typeInfo = 1;
			String errorType = "Success"; //No I18N
			String itemName = null;
			String itemDescription = null;
			// The item being edited; updateSubCategoryItem parses it as Integer.
			String itemID = request.getParameter("itemID");	//No I18N
			String str[] = (request.getQueryString()).split("&"); //No I18N
			for(int i=0;i<str.length;i++)
			{
				if(str[i].startsWith("itemName"))	//No I18N
					itemName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");	//No I18N
				else if(str[i].startsWith("itemDescription"))	//No I18N
					itemDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");	//No I18N
			}

			// New parent subcategory of the item; a change moves the item's request state rows as
			// well.
			String rootSubCategoryID = request.getParameter("rootSubCategoryID");	//No I18N
			String isDeleted = request.getParameter("isDeleted");	//No I18N
			try
			{
				// Updates the item row, then rewrites the state rows that pointed at the old
				// subcategory.
				updateSubCategoryItem(itemID, itemName,itemDescription,rootSubCategoryID,isDeleted,departmentID);
				typeInfo=2;
			}
			catch(ServiceDeskException sde)
			{
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
				logger.log(Level.INFO,"ServiceDeskException while updating the item.",sde);	//No I18N
				errorType = "Exception";	//No I18N
				cause=sde.toString();
			}
			catch(DataAccessException dae)
			{
				Hashtable<String,String> ht = new Hashtable<String,String>();
				ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));	//No I18N
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
				logger.log(Level.INFO,"DataAccessException while updating the item details ",dae);	//No I18N
				errorType = "Exception";	//No I18N
				cause=dae.toString();
			}			
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")), true);		//No I18N
				logger.log(Level.SEVERE," Exception while updating the item details."+e);		//No I18N
				errorType = "Exception";	//No I18N
				cause=e.toString();
			}
			try
			{
				// Redraws the item list of the new parent subcategory.
				setForItem(request, rootSubCategoryID,scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForItem."+e);	//No I18N
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.item.failure.fetch.statuslist"),false);			//No I18N
				errorType = "Exception";	//No I18N
			}
			
			if(typeInfo==2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item")));			//No I18N
			request.setAttribute("errorType", errorType);	//No I18N						

			HashMap<String,Object> errMsgMap = new HashMap<String, Object>();
			// As in the other updates, the id from the request is logged.
			errMsgMap.put("id",itemID);		//No I18N
			errMsgMap.put("name",itemName);			//No I18N
			errMsgMap.put("module","Admin");		//No I18N
			errMsgMap.put("subModule","Item");		//No I18N
			errMsgMap.put("global",moduleOfMsg);		//No I18N
			errMsgMap.put("probCause",cause);		//No I18N
			errMsgMap.put("operation",2);			//No I18N
			errMsgMap.put("typeOfInfo",typeInfo);			//No I18N
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap); 			
			
			return mapping.findForward("categoryListPage");	//No I18N
		}
		// Default for an absent or unrecognised action: load the category list and show the main
		// category page; a load failure is only logged.
		try
		{
				setForCategory(request,scpConfigDept);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while setting values for the category list page in the method setForCategory."+e);	//No I18N
		}
		return mapping.findForward("categoryPage");		//No I18N
	}
	
	/**
	 * Puts everything the top-level list page needs on the request; it chooses the department the
	 * same way execute does and marks the request with "SCPConfigDept" when in configuration mode.
	 */
	private void setForCategory(HttpServletRequest request,String scpConfigDept) throws Exception	
	{
		Long departmentID = null;
		// Repeats execute's department choice so this method can be called with only the flag.
		if("true".equals(scpConfigDept))	//No I18N
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("SCPConfigDept","SCPConfigDept");		//No I18N
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
		logger.log(Level.INFO,"departmentID in setForCategory "+departmentID);		//No I18N
		try
		{
			// Failures inside this try are logged and swallowed so the technician list and lookup
			// maps below are still attempted.
			CVTableModelImpl model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("category", departmentID);	//No I18N
			String modelName = "categoryModel";   	//No I18N
			// With a null model neither the model attribute nor the list range is set; the view
			// options are set either way.
			if(model != null)
			{
				request.setAttribute(modelName,model);
				AdminUtil.getInstance().setListViewRange(request, model);
			}
			AdminUtil.getInstance().setViewOptionsList(request);				
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while trying to get the Category List." +e);	//No I18N
		}
		try {
			// Stores the department's technicians under "techArrayList"; a failure here is logged
			// only.
			ServiceDeskUtil.getInstance().getAsArrayList(ServiceDeskUtil.getInstance().getAllTechnician(departmentID), request, "techArrayList");	//No I18N
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while trying to get the SupportRep List." +e);	//No I18N
		}
		
		// Unlike the two blocks above, these lookups are not wrapped, so their exceptions reach
		// the caller's catch in execute.
		request.setAttribute("subcategory_details", WorkOrderUtil.getInstance().subCategoryDefinition(departmentID));	//No I18N
		// Active categories of the department in name order, from categoryDefinition.
		request.setAttribute("category_details", categoryDefinition(request, scpConfigDept));	//No I18N
		// "root" tells the page which level is shown; it is also the value updateFormData expects
		// for top-level categories.
		request.setAttribute("CategoryDefForm", "root");	//No I18N
		request.setAttribute("datasource","categoryModel");	//No I18N
	}
	
	/**
	 * Puts the subcategory list of one category on the request and records that category in the
	 * session so later requests, such as a delete, can redraw the same list.
	 */
	private void setForSubCategory(HttpServletRequest request, String categoryID,String scpConfigDept) throws Exception
	{
		Long departmentID = null;
		if("true".equals(scpConfigDept))	//No I18N
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("SCPConfigDept","SCPConfigDept");		//No I18N
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
		logger.log(Level.INFO,"departmentID in setForSubCategory "+departmentID);		//No I18N
		HttpSession session = request.getSession();
		// Read back by the subCategory delete branch of execute.
		session.setAttribute("subcategoryid",categoryID);	//No I18N
		// An empty map is returned when the category id matches no row, so both session values
		// below become null.
		HashMap hash =getCategoryDetails(categoryID);
		session.setAttribute("subcategoryname",hash.get("CATEGORY"));	//No I18N
		session.setAttribute("subcategorydesc",hash.get("DESCRIPTION"));	//No I18N
		// First name of the first technician linked to the category, or an empty string when none.
		session.setAttribute("technicianname",getTechnicianName(categoryID));	//No I18N

		// "datasource" names the attribute holding the model, here "subCategoryModel".
		CVTableModelImpl cvt = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().getSubCategoryCVModel(categoryID);
		request.setAttribute("subCategoryModel", cvt);	//No I18N
		request.setAttribute("datasource", "subCategoryModel");	//No I18N

		// "subcategory" is the level name updateFormData accepts for subcategories.
		request.setAttribute("CategoryDefForm","subcategory");		//No I18N
		request.setAttribute("subcategory_details", WorkOrderUtil.getInstance().subCategoryDefinition(departmentID));	//No I18N
		request.setAttribute("category_details", categoryDefinition(request, scpConfigDept));		//No I18N
	}

	/**
	 * Puts the item list of one subcategory on the request and fills the session with both the
	 * subcategory and its parent category, so the page can show both levels.
	 */
	private void setForItem(HttpServletRequest request, String subCategoryID,String scpConfigDept) throws Exception
	{
		Long departmentID = null;
		if("true".equals(scpConfigDept))	//No I18N
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("SCPConfigDept","SCPConfigDept");		//No I18N
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
		logger.log(Level.INFO,"departmentID in setForItem "+departmentID);		//No I18N
		
		HttpSession session = request.getSession();
		// Read back by the item delete branch of execute.
		session.setAttribute("subcategoryitemid",subCategoryID);	//No I18N
		// getSubCategoryDetails returns the same "CATEGORY"/"DESCRIPTION" keys as
		// getCategoryDetails, so both levels are read the same way.
		HashMap hash =getSubCategoryDetails(subCategoryID);
		session.setAttribute("subcategoryitemname",hash.get("CATEGORY"));	//No I18N
		session.setAttribute("subcategoryitemdesc",hash.get("DESCRIPTION"));	//No I18N
		
		// Criteria for the parent lookup; the id is compared as the string received from the
		// request.
		Criteria cri = new Criteria(new Column("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryID, QueryConstants.EQUAL);
		// Parent category id of the subcategory, cast to Integer by the caller.
		Integer categoryID = (Integer)DBUtilities.getInstance().getResultObject("SubCategoryDefinition", cri, "CATEGORYID");
		// Stored as an Integer here, while setForSubCategory stores the request String under the
		// same key.
		session.setAttribute("subcategoryid",categoryID);	//No I18N
		
		hash =getCategoryDetails(categoryID.toString());
		session.setAttribute("subcategoryname",hash.get("CATEGORY"));	//No I18N
		session.setAttribute("subcategorydesc",hash.get("DESCRIPTION"));	//No I18N
		session.setAttribute("technicianname",getTechnicianName(categoryID.toString()));	//No I18N
		
		// "itemModel" holds the item list; "subcategoryitem" below is the level name
		// updateFormData accepts for items.
		CVTableModelImpl cvt = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().getSubCategoryItemCVModel(subCategoryID);
		request.setAttribute("itemModel",cvt);		//No I18N
		request.setAttribute("datasource", "itemModel");	//No I18N
		
		request.setAttribute("CategoryDefForm","subcategoryitem");	//No I18N
		request.setAttribute("subcategory_details", WorkOrderUtil.getInstance().subCategoryDefinition(departmentID));	//No I18N
		request.setAttribute("category_details", categoryDefinition(request, scpConfigDept));		//No I18N
	}

	/**
	 * Removes one item: request templates are updated first, then the row is deleted; if the
	 * delete raises DataAccessException the row is kept and flagged ISDELETED.
	 */
	private void deleteSubCategoryItem(String cat_id,Long departmentID) throws Exception
	{
		try
		{
			// Runs before the delete attempt, so templates are updated even when the row ends up
			// only flagged.
			WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"item",cat_id);	//No I18N
			Criteria cri = new Criteria(new Column("ItemDefinition", "ITEMID"), cat_id, QueryConstants.EQUAL);
			// Deletes by ITEMID criteria; a DataAccessException here moves to the soft-delete path
			// instead of reaching the caller.
			ResourcesUtil.getInstance().getPersistenceRemote().delete(cri);
		}
		catch(DataAccessException e)
		{
			// the row could not be removed, so mark it as deleted instead
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));	//No I18N
			sql.addSelectColumn(new Column("ItemDefinition", "ITEMID"));	//No I18N
			sql.addSelectColumn(new Column("ItemDefinition", "ISDELETED"));	//No I18N

			Criteria cri = new Criteria(new Column("ItemDefinition", "ITEMID"), cat_id, QueryConstants.EQUAL);
			sql.setCriteria(cri);

			// Re-reads just the key and ISDELETED columns so the update writes only the flag.
			DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
			// The id is matched by equality, so only the first row returned is flagged; with no
			// row nothing is written and no error is raised.
			if ( dObject.containsTable("ItemDefinition") )	//No I18N
			{
				Iterator it = dObject.getRows("ItemDefinition");	//No I18N
				Row userRow = null;
				if ( it.hasNext() ) 
				{
					userRow = (Row) it.next();
					userRow.set("ISDELETED",new Boolean(true));	//No I18N
					dObject.updateRow(userRow);
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
				}
			}
		}
	}

	/**
	 * Removes one subcategory: updates templates for it and for each of its items, deletes or
	 * flags its row, then removes or flags each item through deleteSubCategoryItem.
	 */
	private void deleteSubCategory(String cat_id,Long departmentID) throws Exception
	{
		try
		{
			// Template updates happen before the delete, for the subcategory and every item under
			// it.
			WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"subCategory",cat_id);	//No I18N
			// Items are matched by SUBCATEGORYID with no ISDELETED filter, so flagged items are
			// included.
			Vector item_sub_cat_ids = getSubCategoryItemIds(cat_id);
			for(int j =0; j< item_sub_cat_ids.size(); j++)
			{
				WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"item",item_sub_cat_ids.get(j).toString());	//No I18N
			}

			Criteria cri = new Criteria(new Column("SubCategoryDefinition", "SUBCATEGORYID"), cat_id, QueryConstants.EQUAL);
			// A DataAccessException here leads to the soft-delete path below.
			ResourcesUtil.getInstance().getPersistenceRemote().delete(cri);
		}
		catch(DataAccessException e)
		{	
			// the row could not be removed, so mark it as deleted instead
			SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));	//No I18N
			sql.addSelectColumn(new Column("SubCategoryDefinition", "SUBCATEGORYID"));	//No I18N
			sql.addSelectColumn(new Column("SubCategoryDefinition", "ISDELETED"));	//No I18N

			Criteria cri = new Criteria(new Column("SubCategoryDefinition", "SUBCATEGORYID"), cat_id, QueryConstants.EQUAL);
			sql.setCriteria(cri);

			DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
			// As with items, only the first matching row is flagged and a missing row writes
			// nothing.
			if ( dObject.containsTable("SubCategoryDefinition") )	//No I18N
			{
				Iterator it = dObject.getRows("SubCategoryDefinition");		//No I18N
				Row userRow = null;
				if ( it.hasNext() ) 
				{
					userRow = (Row) it.next();
					userRow.set("ISDELETED",new Boolean(true));	//No I18N
					dObject.updateRow(userRow);
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
				}
			}
		}
		// Runs after either path: the item ids are read again and each goes through
		// deleteSubCategoryItem, which updates its templates again and then deletes or flags it.
		Vector sub_cat_ids = getSubCategoryItemIds(cat_id);
		for(int i =0; i< sub_cat_ids.size(); i++)
		{
			deleteSubCategoryItem(sub_cat_ids.get(i).toString(),departmentID);
		}
	}

	/**
	 * Returns the ITEMID values of all items whose SUBCATEGORYID equals the argument, soft-deleted
	 * ones included; the Vector is empty when there are none.
	 */
	private Vector getSubCategoryItemIds(String sub_cat_id) throws Exception
	{
		Vector sub_catids = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));		//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "ITEMID"));	//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "NAME"));		//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "DESCRIPTION"));	//No I18N

		// The id is compared as a String.
		Criteria cri = new Criteria(new Column("ItemDefinition", "SUBCATEGORYID"), sub_cat_id, QueryConstants.EQUAL);	//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		// Only ITEMID is collected, although NAME and DESCRIPTION are fetched too.
		if ( dObject.containsTable("ItemDefinition") )	//No I18N
		{	
			Iterator it = dObject.getRows("ItemDefinition");	//No I18N
			Row userRow = null;
			while ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				sub_catids.add(userRow.get("ITEMID"));	//No I18N
			}
		}
		return sub_catids;	
	}

	/**
	 * Returns the SUBCATEGORYID values of all subcategories under the given category id,
	 * soft-deleted ones included; empty when there are none.
	 */
	private Vector getSubCategoryIds(String cat_id) throws Exception
	{
		Vector sub_catids = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "SUBCATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "NAME"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "DESCRIPTION"));	//No I18N

		// Matched on the parent CATEGORYID column, compared as a String.
		Criteria cri = new Criteria(new Column("SubCategoryDefinition", "CATEGORYID"), cat_id, QueryConstants.EQUAL);	//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("SubCategoryDefinition") )	//No I18N
		{	
			Iterator it = dObject.getRows("SubCategoryDefinition");		//No I18N
			Row userRow = null;
			while ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				sub_catids.add(userRow.get("SUBCATEGORYID"));	//No I18N
			}
		}
		return sub_catids;	
	}

	/**
	 * Removes one top-level category: updates templates for the category, each subcategory and
	 * each item, deletes or flags the row, then passes each subcategory to deleteSubCategory.
	 */
	private void deleteRootCategory(String cat_id,Long departmentID) throws Exception
	{
		try
		{
			// Template updates run top-down before any delete, while the child rows can still be
			// found.
			WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"category",cat_id); 	//No I18N
			// Each subcategory's items are looked up here only to update their templates; the
			// items are removed later through deleteSubCategory.
			Vector sub_cat_ids = getSubCategoryIds(cat_id);
			for(int i =0; i< sub_cat_ids.size(); i++)
			{	
				WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"subCategory",sub_cat_ids.get(i).toString());		//No I18N
			
				Vector item_sub_cat_ids = getSubCategoryItemIds(sub_cat_ids.get(i).toString());
				for(int j =0; j< item_sub_cat_ids.size(); j++)
				{
					WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"item",item_sub_cat_ids.get(j).toString());	//No I18N
				}
			}
			
			Criteria cri = new Criteria(new Column("CategoryDefinition", "CATEGORYID"), cat_id, QueryConstants.EQUAL);
			// A DataAccessException from this delete skips the cache clearing and goes to the
			// soft-delete path.
			ResourcesUtil.getInstance().getPersistenceRemote().delete(cri);
			//clear the cached CategoryDefinition data
			ArrayList tableName=new ArrayList();
			tableName.add("CategoryDefinition");
			// Removes cached CategoryDefinition data, which happens only after a successful hard
			// delete; the soft-delete path below does not clear it.
			CacheManager.getCacheRepository().removeCachedData(tableName);

		}
		catch(DataAccessException e)
		{
			// the row could not be removed, so mark it as deleted instead
			SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));	//No I18N
			sql.addSelectColumn(new Column("CategoryDefinition", "CATEGORYID"));		//No I18N
			sql.addSelectColumn(new Column("CategoryDefinition", "ISDELETED"));		//No I18N

			Criteria cri = new Criteria(new Column("CategoryDefinition", "CATEGORYID"), cat_id, QueryConstants.EQUAL);	//No I18N
	 		sql.setCriteria(cri);

			// Same soft-delete pattern as the lower levels: only the first row with this
			// CATEGORYID gets ISDELETED set.
			DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
			if ( dObject.containsTable("CategoryDefinition") )	//No I18N
			{
				Iterator it = dObject.getRows("CategoryDefinition");	//No I18N
				Row userRow = null;
				if ( it.hasNext() ) 
				{
					userRow = (Row) it.next();
					userRow.set("ISDELETED",new Boolean(true));	//No I18N
					dObject.updateRow(userRow);
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
				}
			}
		}
		// Subcategories are re-read after the category is deleted or flagged, and each is removed
		// or flagged in turn, which also reaches its items.
		Vector sub_cat_ids = getSubCategoryIds(cat_id);
		for(int i =0; i< sub_cat_ids.size(); i++)
		{
			deleteSubCategory(sub_cat_ids.get(i).toString(),departmentID);
		}
	}

	/**
	 * Returns the FIRST_NAME of the first user linked to the category through Category_Technician,
	 * or an empty string when the category has no linked user.
	 */
	private String getTechnicianName(String catid) throws Exception
	{
		String tech_name = "";
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Category_Technician"));	//No I18N
		String []bs={"TECHNICIANID"};	//No I18N
		String []rf={"USER_ID"};	//No I18N
		// Left join from the link table to AaaUser, joined on TECHNICIANID = USER_ID.
		Join join1 = new Join("Category_Technician", "AaaUser", bs, rf, Join.LEFT_JOIN);	//No I18N
		sql.addJoin(join1);

		sql.addSelectColumn(new Column("Category_Technician", "*"));	//No I18N
		sql.addSelectColumn(new Column("AaaUser", "*"));		//No I18N

		Criteria cri = new Criteria(new Column("Category_Technician", "CATEGORYID"), catid, QueryConstants.EQUAL);//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		// With no link row the AaaUser table is absent from the result and the empty name is
		// returned.
		if ( dObject.containsTable("AaaUser") )		//No I18N
		{	
			Iterator it = dObject.getRows("AaaUser");		//No I18N
			Row userRow = null;
			if ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				// Only the first user is used when more than one technician is linked.
				tech_name = userRow.get("FIRST_NAME").toString();	//No I18N
			}
		}
		return tech_name;
	}

	/**
	 * Returns a map with "CATEGORY" (the name) and "DESCRIPTION" for one category; the map is
	 * empty when the id matches no row.
	 */
	private HashMap getCategoryDetails(String catid) throws Exception
	{
		// LinkedHashMap keeps the two keys in insertion order for the log line below.
		HashMap cat_name = new LinkedHashMap(2);
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));	//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition", "CATEGORYID"));		//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition", "CATEGORYNAME"));	//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition", "CATEGORYDESCRIPTION"));	//No I18N

		Criteria cri = new Criteria(new Column("CategoryDefinition", "CATEGORYID"), catid, QueryConstants.EQUAL);//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("CategoryDefinition") )	//No I18N
		{	
			Iterator it = dObject.getRows("CategoryDefinition");	//No I18N
			Row userRow = null;
			if ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				cat_name.put("CATEGORY",userRow.get("CATEGORYNAME").toString());	//No I18N
				// A null description becomes an empty string so the session never holds null for
				// an existing row.
				cat_name.put("DESCRIPTION",(userRow.get("CATEGORYDESCRIPTION")==null)?"":userRow.get("CATEGORYDESCRIPTION").toString());	//No I18N
			}
		}
		logger.log(Level.INFO, "ITEM = "+cat_name);	//No I18N
		return cat_name;
	}

	/**
	 * Returns the parent CATEGORYID of a subcategory as a String, or an empty string when the
	 * subcategory id matches no row.
	 */
	private String getRootCategory(String cat_id) throws Exception
	{
		String cat_name = "";
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "CATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "SUBCATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "NAME"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "DESCRIPTION"));	//No I18N

		Criteria cri = new Criteria(new Column("SubCategoryDefinition", "SUBCATEGORYID"), cat_id, QueryConstants.EQUAL);	//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("SubCategoryDefinition") )	//No I18N
		{	
			Iterator it = dObject.getRows("SubCategoryDefinition");		//No I18N
			Row userRow = null;
			if ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				// Only the parent id is used, although name and description are selected too.
				cat_name = userRow.get("CATEGORYID").toString();	//No I18N
			}
		}
		return cat_name;
	}

	/**
	 * Returns "CATEGORY" and "DESCRIPTION" for one subcategory, mirroring getCategoryDetails so
	 * setForItem reads both levels with the same keys; empty when not found.
	 */
	private HashMap getSubCategoryDetails(String cat_id) throws Exception
	{
		HashMap cat_name = new LinkedHashMap(2);
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "SUBCATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "NAME"));		//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "DESCRIPTION"));	//No I18N

		Criteria cri = new Criteria(new Column("SubCategoryDefinition", "SUBCATEGORYID"), cat_id, QueryConstants.EQUAL);//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("SubCategoryDefinition") )	//No I18N
		{	
			Iterator it = dObject.getRows("SubCategoryDefinition");		//No I18N
			Row userRow = null;
			if ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				cat_name.put("CATEGORY",userRow.get("NAME").toString());		//No I18N
				cat_name.put("DESCRIPTION",(userRow.get("DESCRIPTION")==null)?"":userRow.get("DESCRIPTION").toString());	//No I18N
			}
		}
		logger.log(Level.INFO, "ITEM = "+cat_name);	//No I18N
		return cat_name;
	}
	
	/**
	 * Adds one item row under the given subcategory and returns the ITEMID the row holds after the
	 * add.
	 */
	private Integer addSubCategoryItem(String parent,String catName,String catDesc) throws Exception
	{
		DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row row = new Row("ItemDefinition");
		// The parent id is parsed with new Integer, so a null or non-numeric value throws
		// NumberFormatException before anything is written.
		row.set("SUBCATEGORYID",new Integer(parent));
		row.set("NAME",catName);
		row.set("DESCRIPTION",catDesc);
                
		DO.addRow(row);
	
		ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
		// Read from the same row object after add; saveRootCategoryItem logs it as the new item's
		// id.
		return (Integer)row.get("ITEMID");
	}

	/**
	 * Adds one subcategory row under the given category and returns the SUBCATEGORYID the row
	 * holds after the add; a non-numeric parent throws before any write.
	 */
	private Integer addSubCategory(String parent,String catName,String catDesc) throws Exception
	{
		DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row row = new Row("SubCategoryDefinition");
		row.set("CATEGORYID",new Integer(parent));
		row.set("NAME",catName);
		row.set("DESCRIPTION",catDesc);
	
		DO.addRow(row);
		ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
		// saveRootSubCategory logs this value as "id".
		return (Integer)row.get("SUBCATEGORYID");
	}

	/**
	 * Returns an ordered map from CATEGORYID to CATEGORYNAME of the active categories of the
	 * current department, sorted by name.
	 */
	private HashMap categoryDefinition(HttpServletRequest request, String scpConfigDept) throws Exception
	{
		HashMap hash = new LinkedHashMap();
		Long departmentID = null;
		// Same department choice as execute and the setFor methods, so the map matches the list
		// being shown.
		if("true".equals(scpConfigDept))		//No I18N
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));	//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition","CATEGORYNAME"));		//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition","CATEGORYID"));	//No I18N
		// Both conditions must hold: the row is not flagged deleted and it belongs to the chosen
		// department.
		Criteria crt1 = new Criteria(new Column("CategoryDefinition", "ISDELETED"), new Boolean(false), QueryConstants.EQUAL);		//No I18N
		Criteria cri2 =new Criteria(new Column("CategoryDefinition","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
		Criteria cri = crt1.and(cri2);
		sql.setCriteria(cri);
		// Ascending name sort; the LinkedHashMap keeps this order, so for Network and Hardware the
		// map iterates Hardware first.
		sql.addSortColumn(new SortColumn(new Column("CategoryDefinition","CATEGORYNAME"),true));

		DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		Iterator iter=dataObject.getRows("CategoryDefinition");	//No I18N
		while(iter.hasNext())
		{	
			Row row =(Row)iter.next();
			// Keys are the raw CATEGORYID values from the rows, not Strings.
			hash.put(row.get("CATEGORYID"),row.get("CATEGORYNAME")); //No I18N
		}

		return hash;
	}
	
	/**
	 * Builds the text sent back by editCategory: name, description, deleted flag and a linked id
	 * joined by fixed markers. For a top-level category the linked id is the technician's USER_ID;
	 * for a subcategory or item it is the parent id. For example "Network", "LAN", not deleted,
	 * user 5 gives "Network&&CATDESC&&LAN&&CATISDEL&&false&&CATROOTID&&5".
	 */
	private String updateFormData(String categoryDefForm, String categoryID) throws Exception	
	{
		String table =  null;
		String cmp_column = null;
		String cat_name = null;
		String cat_desc = null;
		String is_deleted = null;
		String id_column = null;
		String value = null;

		String categoryName = null;
		String categoryDescription = null;
		String isDeletedstr = null;
		String rootIDstr = null;

		SelectQueryImpl sqImpl = null;
		Criteria cri = null;
		DataObject DO = null;
		Iterator it = null;
		Row userRow = null;

		// Each level name maps to its table, key column, name and description columns and, below
		// the top level, the column holding the parent id.
		if("root".equals(categoryDefForm))	//No I18N
		{
			table = "CategoryDefinition";	//No I18N
			cmp_column = "CATEGORYID";	//No I18N
			cat_name = "CATEGORYNAME";	//No I18N
			cat_desc = "CATEGORYDESCRIPTION";	//No I18N
			is_deleted = "ISDELETED";	//No I18N
		}
		else if("subcategory".equals(categoryDefForm))	//No I18N
		{
			table = "SubCategoryDefinition";	//No I18N
			cmp_column = "SUBCATEGORYID";	//No I18N
			id_column = "CATEGORYID";	//No I18N
			cat_name = "NAME";	//No I18N
			cat_desc = "DESCRIPTION";	//No I18N
			is_deleted = "ISDELETED";	//No I18N
		}
		else if("subcategoryitem".equals(categoryDefForm))	//No I18N
		{
			table = "ItemDefinition";	//No I18N
			cmp_column = "ITEMID";	//No I18N
			id_column = "SUBCATEGORYID";	//No I18N
			cat_name = "NAME";	//No I18N
			cat_desc = "DESCRIPTION";	//No I18N
			is_deleted = "ISDELETED";	//No I18N
		}

		sqImpl = new SelectQueryImpl(new Table(table));
		// Only top-level categories have a technician: the two left joins reach the linked AaaUser
		// row, if any, without dropping a category that has none.
		if("root".equals(categoryDefForm))	//No I18N
		{
			String[] base = {"CATEGORYID"};	//No I18N
			Join j0 = new Join(table, "Category_Technician", base, base, Join.LEFT_JOIN);	//No I18N
			sqImpl.addJoin(j0);
			
			String[] base1 = {"TECHNICIANID"};	//No I18N
			String[] base2 = {"USER_ID"};	//No I18N
			Join j1 = new Join("Category_Technician", "AaaUser", base1, base2, Join.LEFT_JOIN);	//No I18N 
			sqImpl.addJoin(j1);
			sqImpl.addSelectColumn(new Column("AaaUser", "*"));	//No I18N
		}

		// The id is parsed as Integer; a non-numeric value throws and editCategory answers
		// "false".
		cri = new Criteria(new Column(table,cmp_column),new Integer(categoryID),QueryConstants.EQUAL);
		sqImpl.setCriteria(cri);
		// All columns of the level's table are selected so the name, description, flag and parent
		// columns are present.
		sqImpl.addSelectColumn(new Column(table, "*"));	//No I18N
		DO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

		if(DO. containsTable(table))
		{
			it = DO.getRows(table);
			if(it.hasNext())
			{
				userRow = (Row) it.next();
				Integer cat_id = (Integer)userRow.get(cmp_column);
				categoryName = (String)userRow.get(cat_name);
				categoryDescription = (String)userRow.get(cat_desc);
				// The flag is sent as the text "true" or "false".
				Boolean isDeleted = (Boolean)userRow.get(is_deleted);
				isDeletedstr = isDeleted.toString();
				if("root".equals(categoryDefForm))	//No I18N
				{
					// With no linked technician the AaaUser table is absent and the linked id
					// stays null, so the text ends with "CATROOTID&&null".
					if(DO. containsTable("AaaUser"))	//No I18N
					{
						it = DO.getRows("AaaUser");	//No I18N
						if(it.hasNext())
						{
							userRow = (Row) it.next();
							Long user_id = (Long)userRow.get("USER_ID");	//No I18N
							rootIDstr = user_id.toString().trim();
						}
					}
				}
				else
				{
					// The parent id is fetched again with the same criteria through DBUtilities,
					// from the parent-id column chosen above.
					Integer rootID = (Integer)DBUtilities.getInstance().getResultObject(table, cri, id_column);	//No I18N
					rootIDstr = rootID.toString().trim();
				}
			}
		}

		// When no row matched, every part is null and Java string concatenation writes each as
		// "null".
		value = categoryName+"&&CATDESC&&"+categoryDescription+"&&CATISDEL&&"+isDeletedstr+"&&CATROOTID&&"+rootIDstr;	//No I18N
		logger.log(Level.INFO," value = "+value);	//No I18N
		return value;
	}

	/**
	 * Clears ISDELETED on every subcategory of the given category and on every item of those
	 * subcategories, so reactivating a category brings back its whole subtree.
	 */
	private void activateSubAndItem(Integer catid) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));	//No I18N

		String []base={"CATEGORYID"};	//No I18N
		String []refer={"CATEGORYID"};	//No I18N
		Join j1 = new Join("CategoryDefinition", "SubCategoryDefinition", base, refer, Join.LEFT_JOIN);	//No I18N

		base =new String[]{"SUBCATEGORYID"};	//No I18N
		refer =new String[]{"SUBCATEGORYID"};	//No I18N
		// The second left join reaches items through their subcategories; with left joins a
		// category without children still returns rows.
		Join j2 = new Join("SubCategoryDefinition", "ItemDefinition", base, refer, Join.LEFT_JOIN);	//No I18N

		sql.addJoin(j1);
		sql.addJoin(j2);
		sql.addSelectColumn(new Column("SubCategoryDefinition", "*"));	//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "*"));	//No I18N

		// The criteria is on the category only; all subcategory and item rows beneath it are
		// returned.
		Criteria cri = new Criteria(new Column("CategoryDefinition", "CATEGORYID"), catid, QueryConstants.EQUAL);	//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("SubCategoryDefinition") )	//No I18N
		{
			Iterator it = dObject.getRows("SubCategoryDefinition");		//No I18N
			Row userRow = null;
			while ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				Integer sub_cat_id= (Integer)userRow.get("SUBCATEGORYID");	//No I18N
				// Rows whose key is null are skipped and not touched.
				if(sub_cat_id!=null)
				{
					userRow.set("ISDELETED",new Boolean(false));	//No I18N
					dObject.updateRow(userRow);
					// The whole DataObject is written after each changed row, so a subtree with
					// many rows causes as many update calls.
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
				}
			}
		}
		// Items are handled after subcategories, with the same flag and update pattern.
		if ( dObject.containsTable("ItemDefinition") )	//No I18N
		{
			Iterator it = dObject.getRows("ItemDefinition");	//No I18N
			Row userRow = null;
			while ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				Integer item_id= (Integer)userRow.get("ITEMID");	//No I18N
				if(item_id!=null)
				{
					userRow.set("ISDELETED",new Boolean(false));	//No I18N
					dObject.updateRow(userRow);
					ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
				}
			}
		}
	}

	/**
	 * Removes every Category_Technician link of the category; the id is parsed as Long, so a
	 * non-numeric id throws.
	 */
	private void deleteCategoryTechnician(String categoryID) throws Exception
	{
		Criteria cri = new Criteria(new Column("Category_Technician", "CATEGORYID"),new Long(categoryID), QueryConstants.EQUAL);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(cri);
	}

	/**
	 * Updates a top-level category's name, description and deleted flag, reactivates its subtree
	 * when saved active, and sets, replaces or removes its technician link depending on
	 * supportrepID.
	 */
	private void updateRootCategory(String categoryID, String categoryName, String categoryDescription,String supportrepID,String checkIsDeleted) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));	//No I18N

		// A technician id other than "0" adds a left join so an existing link row is loaded
		// together with the category and can be updated in the same DataObject.
		if(!"0".equals(supportrepID))
		{
			logger.log(Level.INFO,"Calling Tech IN 1");		//No I18N
			String[] base = {"CATEGORYID"};		//No I18N
			Join j0 = new Join("CategoryDefinition", "Category_Technician", base, base, Join.LEFT_JOIN);	//No I18N
			sql.addJoin(j0);
			sql.addSelectColumn(new Column("Category_Technician", "*"));	//No I18N
		}
		else
		{
			logger.log(Level.INFO,"Calling 1 Tech Delete");		//No I18N
			// With "0" the link is removed right away in its own call, before the category row is
			// read.
			deleteCategoryTechnician(categoryID);
		}
		
		sql.addSelectColumn(new Column("CategoryDefinition", "CATEGORYID"));		//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition", "CATEGORYNAME"));	//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition", "CATEGORYDESCRIPTION"));	//No I18N
		sql.addSelectColumn(new Column("CategoryDefinition", "ISDELETED"));	//No I18N

		// The id is parsed as Integer; a non-numeric id throws before any read, though with "0"
		// the link delete above has already run.
		Criteria cri = new Criteria(new Column("CategoryDefinition", "CATEGORYID"), new Integer(categoryID), QueryConstants.EQUAL);	//No I18N
		sql.setCriteria(cri);

		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("CategoryDefinition") )	//No I18N
		{
			Iterator it = dObject.getRows("CategoryDefinition");		//No I18N
			Row userRow = null;
			if ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				// Kept as a String for the Integer and activateSubAndItem conversions below.
				String cat_id= userRow.get("CATEGORYID").toString();	//No I18N
				userRow.set("CATEGORYID", userRow.get("CATEGORYID"));	//No I18N
				userRow.set("CATEGORYNAME",categoryName);			//No I18N
				userRow.set("CATEGORYDESCRIPTION",categoryDescription);	//No I18N
				// Only the exact text "true" sets the flag; null, "false" or anything else saves
				// the category as active.
				Boolean isDeleted = new Boolean(false);
				if("true".equals(checkIsDeleted))	//No I18N
					isDeleted = new Boolean(checkIsDeleted); 
				userRow.set("ISDELETED",isDeleted);	//No I18N
				dObject.updateRow(userRow);
				
				// Runs for every update that leaves the category active, so all subcategories and
				// items under it are cleared of ISDELETED even if they were flagged one by one
				// earlier.
				if(!isDeleted)
					activateSubAndItem(new Integer(cat_id));

				// The join was only added for a non-zero technician id, so link rows exist in the
				// result only in that case.
				if(!"0".equals(supportrepID))
				{
					it = dObject.getRows("Category_Technician");	//No I18N
					userRow=null;
					logger.log(Level.INFO,"Calling 2");		//No I18N
					// An existing link row gets the new technician and is saved by the update call
					// below together with the category row.
					if ( dObject.containsTable("Category_Technician") && it.hasNext() )	//No I18N
					{
						userRow = (Row) it.next();
						userRow.set("TECHNICIANID",new Long (supportrepID));	//No I18N
						dObject.updateRow(userRow);
					}
					else
					{
						// With no link row yet, a new one is written in its own add call before
						// the category update.
						DataObject DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
						Row row = new Row("Category_Technician");	//No I18N
						row.set("CATEGORYID",new Integer (cat_id));	//No I18N
						row.set("TECHNICIANID",new Long (supportrepID));	//No I18N
						DO.addRow(row);
						ResourcesUtil.getInstance().getPersistenceRemote().add(DO);
					}
				}
				// Persists the category row changes and, when present, the changed link row.
				ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			}
		}
	}

	/**
	 * Updates a subcategory's parent, name, description and deleted flag, then rewrites request
	 * state rows that pointed at the old parent so they follow the move.
	 */
	private void updateSubCategory(String subCategoryID, String subCategoryName, String subCategoryDescription, String categoryID,String checkIsDeleted,Long departmentID) throws Exception
	{
            logger.log(Level.INFO,"Inside updateSubCategory");    //No I18N
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "SUBCATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "NAME"));		//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "DESCRIPTION"));	//No I18N
		sql.addSelectColumn(new Column("SubCategoryDefinition", "ISDELETED"));	//No I18N

		Criteria cri = new Criteria(new Column("SubCategoryDefinition", "SUBCATEGORYID"), new Integer(subCategoryID), QueryConstants.EQUAL);//No I18N
		sql.setCriteria(cri);
                // The old parent is read before the update so the state rows can be matched on it;
                // read after the write it would already be the new parent.
                Integer oldcategoryID = (Integer)DBUtilities.getInstance().getResultObject("SubCategoryDefinition", cri, "CATEGORYID");//No I18N
                logger.log(Level.INFO," oldcategoryID"+oldcategoryID);
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("SubCategoryDefinition") )	//No I18N
		{
			Iterator it = dObject.getRows("SubCategoryDefinition");		//No I18N
			Row userRow = null;
			if ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				// The new parent is parsed as Integer; a non-numeric value throws before the
				// write.
				userRow.set("CATEGORYID", new Integer(categoryID));	//No I18N
				userRow.set("NAME",subCategoryName);			//No I18N
				userRow.set("DESCRIPTION",subCategoryDescription);	//No I18N

				// Only "true" flags the subcategory deleted; unlike updateRootCategory, saving it
				// active does not touch its items.
				Boolean isDeleted = new Boolean(false);
				if ("true".equals(checkIsDeleted))	//No I18N
					isDeleted = new Boolean(checkIsDeleted);

				userRow.set("ISDELETED",isDeleted);	//No I18N
				dObject.updateRow(userRow);
				// The write happens inside the found-row check, so a missing subcategory writes
				// nothing.
				ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			}
		}
                // For example subcategory 12 moved from category 3 to 7: state rows with
                // CATEGORYID 3 and SUBCATEGORYID 12 get CATEGORYID 7 in both state tables; if the
                // parent did not change, the rows are rewritten with the same value.
                updateWorkOrderStates(subCategoryID,oldcategoryID.toString(),categoryID);
                 updateSWorkOrderStates(subCategoryID,oldcategoryID.toString(),categoryID);
	}

	/**
	 * Updates an item's parent subcategory, name, description and deleted flag, then moves its
	 * request state rows to the new subcategory and that subcategory's category.
	 */
	private void updateSubCategoryItem(String itemID, String itemName, String itemDescription, String rootSubCategoryID,String checkIsDeleted,Long departmentID) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ItemDefinition"));	//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "ITEMID"));	//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "NAME"));	//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "DESCRIPTION"));	//No I18N
		sql.addSelectColumn(new Column("ItemDefinition", "ISDELETED"));	//No I18N

		Criteria cri = new Criteria(new Column("ItemDefinition", "ITEMID"), new Integer(itemID), QueryConstants.EQUAL);		//No I18N
		sql.setCriteria(cri);

                // The old subcategory is read before the row is changed so the state rows can
                // still be found by it.
                Integer oldSubCategoryID = (Integer)DBUtilities.getInstance().getResultObject("ItemDefinition", cri, "SUBCATEGORYID");//No I18N
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if ( dObject.containsTable("ItemDefinition") )	//No I18N
		{
			Iterator it = dObject.getRows("ItemDefinition");	//No I18N
			Row userRow = null;
			if ( it.hasNext() ) 
			{
				userRow = (Row) it.next();
				// The new parent is parsed as Integer; a non-numeric value throws before any
				// write.
				userRow.set("SUBCATEGORYID", new Integer(rootSubCategoryID));	//No I18N
				userRow.set("NAME",itemName);			//No I18N
				userRow.set("DESCRIPTION",itemDescription);	//No I18N

				Boolean isDeleted = new Boolean(false);
				if("true".equals(checkIsDeleted))	//No I18N
					isDeleted = new Boolean(checkIsDeleted);

				userRow.set("ISDELETED",isDeleted);	//No I18N
				dObject.updateRow(userRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			}
		}
                // Both state tables are rewritten with the new subcategory and its root category.
                updateWorkOrderStatesItem(itemID,oldSubCategoryID.toString(),rootSubCategoryID);
                updateSWorkOrderStatesItem(itemID,oldSubCategoryID.toString(),rootSubCategoryID);
	}

        /**
         * Sets CATEGORYID to newparent on every WorkOrderStates row that has CATEGORYID oldparent
         * and SUBCATEGORYID subcatid.
         */
        private void updateWorkOrderStates(String subcatid, String oldparent,String newparent) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrderStates")); //No I18N
       	sql.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));	//No I18N
		sql.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));	//No I18N
                // The ids are compared and written as Strings, as passed in.
                Criteria cri = new Criteria(new Column("WorkOrderStates", "CATEGORYID"), oldparent,QueryConstants.EQUAL); //NO I18N
                // Both conditions must hold, so rows of the same subcategory under another
                // category are left as they are.
                cri = cri.and(new Column("WorkOrderStates", "SUBCATEGORYID"), subcatid,QueryConstants.EQUAL); //NO I18N
		sql.setCriteria(cri);
                DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                if ( dObject.containsTable("WorkOrderStates") ) {
                    Iterator<?> it = dObject.getRows("WorkOrderStates");
                    Row userRow = null;
                    boolean is_available = false;
                    while (it.hasNext()) {
                        userRow = (Row) it.next();
                      	// The change is staged on the fetched DataObject and written once after
                      	// the loop.
                      	userRow.set("CATEGORYID",newparent);	//No I18N
                        dObject.updateRow(userRow);
                        is_available =true;
                    }
                    // The update is skipped when no row matched.
                    if(is_available){
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
                    }
                }
    }

    /**
     * Same rewrite as updateWorkOrderStates, applied to the SWorkOrderStates table.
     */
    private void updateSWorkOrderStates(String subcatid, String oldparent,String newparent) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SWorkOrderStates")); //No I18N
       	sql.addSelectColumn(new Column("SWorkOrderStates", "WORKORDERID"));	//No I18N
		sql.addSelectColumn(new Column("SWorkOrderStates", "CATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SWorkOrderStates", "SUBCATEGORYID"));	//No I18N
                Criteria cri = new Criteria(new Column("SWorkOrderStates", "CATEGORYID"), oldparent,QueryConstants.EQUAL); //NO I18N
                cri = cri.and(new Column("SWorkOrderStates", "SUBCATEGORYID"), subcatid,QueryConstants.EQUAL); //NO I18N
		sql.setCriteria(cri);
                DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                if ( dObject.containsTable("SWorkOrderStates") ) {
                    Iterator<?> it = dObject.getRows("SWorkOrderStates");
                    Row userRow = null;
                    boolean is_available = false;
                    while (it.hasNext()) {
                        userRow = (Row) it.next();
                      	userRow.set("CATEGORYID",newparent);	//No I18N
                        dObject.updateRow(userRow);
                        is_available =true;
                    }
                    if(is_available){
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
                    }
                }
    }

    /**
     * Moves SWorkOrderStates rows of one item from its old subcategory to the new one and sets
     * their CATEGORYID to the new subcategory's parent.
     */
    private void updateSWorkOrderStatesItem(String itemid, String oldparent, String newparent) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SWorkOrderStates")); //No I18N
       	sql.addSelectColumn(new Column("SWorkOrderStates", "WORKORDERID"));	//No I18N
		sql.addSelectColumn(new Column("SWorkOrderStates", "CATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SWorkOrderStates", "SUBCATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("SWorkOrderStates", "ITEMID"));		//No I18N
                // Rows are matched on the old subcategory plus the item id.
                Criteria cri = new Criteria(new Column("SWorkOrderStates", "SUBCATEGORYID"), oldparent,QueryConstants.EQUAL); //NO I18N
                cri = cri.and(new Column("SWorkOrderStates", "ITEMID"), itemid,QueryConstants.EQUAL); //NO I18N
		sql.setCriteria(cri);
                DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                if ( dObject.containsTable("SWorkOrderStates") ) {
                    // Looked up only when the table is present; if the new subcategory is not
                    // found this is an empty string and is written as the category.
                    String newRootparent=getRootCategory(newparent);
                    Iterator<?> it = dObject.getRows("SWorkOrderStates");
                    Row userRow = null;
                    boolean is_available = false;
                    while (it.hasNext()) {
                        userRow = (Row) it.next();
                        // For example item 40 moved from subcategory 12 to 15 under category 7:
                        // matching rows get CATEGORYID "7" and SUBCATEGORYID "15".
                        userRow.set("CATEGORYID",newRootparent);	//No I18N
                        userRow.set("SUBCATEGORYID",newparent);	//No I18N
                        dObject.updateRow(userRow);
                        is_available =true;
                    }
                    if(is_available){
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
                    }
                }
    }
    /**
     * Same item move as updateSWorkOrderStatesItem, applied to WorkOrderStates.
     */
    private void updateWorkOrderStatesItem(String itemid, String oldparent, String newparent) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("WorkOrderStates")); //No I18N
       	sql.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));	//No I18N
		sql.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));	//No I18N
		sql.addSelectColumn(new Column("WorkOrderStates", "ITEMID"));		//No I18N
                Criteria cri = new Criteria(new Column("WorkOrderStates", "SUBCATEGORYID"), oldparent,QueryConstants.EQUAL); //NO I18N
                cri = cri.and(new Column("WorkOrderStates", "ITEMID"), itemid,QueryConstants.EQUAL); //NO I18N
		sql.setCriteria(cri);
                DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                if ( dObject.containsTable("WorkOrderStates") ) {
                    // The root category is resolved once and used for every matched row.
                    String newRootparent=getRootCategory(newparent);
                    Iterator<?> it = dObject.getRows("WorkOrderStates");
                    Row userRow = null;
                    boolean is_available = false;
                    while (it.hasNext()) {
                        userRow = (Row) it.next();
                        userRow.set("CATEGORYID",newRootparent);	//No I18N
                        userRow.set("SUBCATEGORYID",newparent);	//No I18N
                        dObject.updateRow(userRow);
                        is_available =true;
                    }
                    if(is_available){
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
                    }
                }
    }
}
