/*
 * Serves the admin screen for levels, dispatching on the "action" request parameter to list, add,
 * fetch one level for editing, update or delete rows of the LevelDefinition table for one
 * department. The department is the SCP configuration department when SCPConfigDept is "true",
 * otherwise the user's own department. Each add, update or delete branch writes through the
 * persistence service, turns failures into request messages, rebuilds the list model with
 * setForLevel and writes one entry through createMsgNPopulateErrorLog. getLevelDetails is the
 * shared single-row lookup used by edit, update and the delete fallback, and it throws instead of
 * returning an empty result.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LevelDefAction extends Action
{
	private static Logger logger = Logger.getLogger(LevelDefAction.class.getName());
	private ServiceDeskUtil sdUtil = null;
	
	public LevelDefAction() throws Exception
	{
		sdUtil = ServiceDeskUtil.getInstance();
	}
	
	/**
	 * Any action value other than the five handled ones, including a missing parameter, falls
	 * through to the final branch and shows the list page, the same as showLevel.
	 */
	public ActionForward execute(ActionMapping mapping,
            					ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception
    {
		logger.log(Level.INFO,"Inside LevelDefAction ......... ");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String action = request.getParameter("action");
		String scpConfigDept = request.getParameter("SCPConfigDept");
		
		Long departmentID = null;
		String errSubModule= "Level";
		String moduleOfMsg = "";
		// The literal-first comparison is null-safe, so an absent SCPConfigDept parameter or any
		// value other than "true" selects the user's own department.
		if("true".equals(scpConfigDept))
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("task", "level_defaultconfig");
			errSubModule="Global Level";
			// The "Global " prefix is passed to the log entry under the "global" key so
			// global-level operations can be told apart from department ones.
			moduleOfMsg = "Global ";
		}			
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			request.setAttribute("task", "level");
		}			
		logger.log(Level.INFO, "Action is "+action);
		// A failure in setForLevel is only logged here, so the page is still forwarded, without a
		// levelModel attribute.
		if("showLevel".equals(action))
		{				
			try
			{
				setForLevel(request, scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE," Exception while setting values for the Level list page in the method setForLevel."+e);
			}

			return(mapping.findForward("levelPage"));
		}
		else if("saveLevel".equals(action))
		{
			// typeInfo stays 1 for a failed operation and becomes 2 only after the persistence
			// call returns; it feeds both the success message and the log entry's typeOfInfo.
			int typeInfo = 1;
			String cause ="Not Defined";
			String levelName		=	null;
			String errorType = "Success";
			String levelDescription		 	=	null;	
			// Values are read from the raw URL query string and decoded as UTF-8 here, so fields
			// sent only in a POST body are not seen. For example,
			// "levelName=Tier%201&levelDescription=a%3Db" yields "Tier 1" and "a=b"; the split
			// limit of 2 keeps any further '=' in the value.
			String queryString = request.getQueryString();
			String[] allQry = queryString.split("&");
			for(int i=0;i<allQry.length;i++)
			{
				if (allQry[i].startsWith("levelName"))
					levelName = URLDecoder.decode(allQry[i].split("=", 2)[1],"UTF-8");
				else if (allQry[i].startsWith("levelDescription"))
					levelDescription = URLDecoder.decode(allQry[i].split("=", 2)[1],"UTF-8");
			}

			// Without a department no row is written, a failure message is added and typeInfo
			// stays 1.
			if(departmentID != null)
			{
				try
				{
					DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row r_level = new Row("LevelDefinition");
					r_level.set("LEVELNAME",levelName);					
					r_level.set("LEVELDESCRIPTION",levelDescription);					
					r_level.set("DEPARTMENTID", departmentID);					
					dataObject.addRow(r_level);
					ResourcesUtil.getInstance().getPersistenceRemote().add(dataObject);
					typeInfo = 2;					
				}
				catch(DataAccessException dae)
				{
					// Each error name maps to a localized message; AdminUtil.handleException
					// receives the exception's error code together with this table, and
					// Default_Message is the entry for codes not listed.
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
					ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
					ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
					ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
					AdminUtil.handleException(dae.getErrorCode(), request, ht);
					errorType="Exception";
					logger.log(Level.INFO, "Exception while adding the level details "+dae);
					cause = dae.toString();
				}		
				catch(Exception e)
				{
					logger.log(Level.SEVERE, " Exception while Saving the level Details."+e);
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")), true);				
					errorType="Exception";
					cause = e.toString();
				}	
			}	
			else
			{
				logger.log(Level.SEVERE,"Department was not set for the user hence the level was not saved");
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.level.failure.department.empty"), false);
				errorType="Exception";
				cause = "Department was not set for the user hence the level was not saved";
			}
			// The list model is rebuilt whatever the save outcome, so the list page gets the
			// current rows after both success and failure.
			try
			{
				setForLevel(request, scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE," Exception while setting values for the Level list page in the method setForLevel."+e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.level.failure.fetch.statuslist") , false);
				errorType="Exception";			}

			// typeInfo is not reset when the list refresh fails, so a successful insert still adds
			// its success message next to the refresh failure message.
			if(typeInfo == 2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
			request.setAttribute("errorType",errorType);
			// operation is 1 for add, 2 for update and 3 for delete in the three branches; name is
			// null when the query string carried no levelName.
			HashMap<String , Object> errMsgMap = new HashMap<String , Object> ();
			errMsgMap.put("name",levelName); 
			errMsgMap.put("module","Admin"); 
			errMsgMap.put("subModule","Level"); 
			errMsgMap.put("global",moduleOfMsg);
			errMsgMap.put("probCause",cause);  
			errMsgMap.put("operation",1);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return(mapping.findForward("levelListPage"));
		}
		else if("editLevel".equals(action))
		{
			// This branch writes its answer straight to the response as plain text for the caller
			// to split, and returns a null forward because no page is rendered.
			String value = null;
			String levelID							=	 request.getParameter("levelID");
			try
			{

				value = updateFormData(levelID);
			}
			catch(Exception e)
			{
				// Any failure, including a non-numeric or missing levelID or a level that no
				// longer exists, is answered with the text "false".
				value="false";
				logger.log( Level.SEVERE," Exception while fetching the level details."+e);
			}
			// The encoding must be set before getWriter is called; otherwise the writer would not
			// encode the decoded names as UTF-8.
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
			PrintWriter out=response.getWriter();
			out.print(value);
			out.close();
			return (mapping.findForward(null));
		}
		else if("updateLevel".equals(action))
		{
			int typeInfo = 1;
			String cause ="Not Defined";
			String errorType = "Success";                
			String levelName		=	null;
			String levelDescription		 	=	null;	
			String queryString = request.getQueryString();
			String[] allQry = queryString.split("&");
			for(int i=0;i<allQry.length;i++)
			{
				if (allQry[i].startsWith("levelName"))
					levelName = URLDecoder.decode(allQry[i].split("=", 2)[1],"UTF-8");
				else if (allQry[i].startsWith("levelDescription"))
					levelDescription = URLDecoder.decode(allQry[i].split("=", 2)[1],"UTF-8");
			}
			String levelID							=	 request.getParameter("levelID");
			String isdeleted						= 	 request.getParameter("isDeleted");
			// new Boolean(String) is true only for "true" in any letter case; a missing isDeleted
			// parameter or any other text gives false, so saving the form can also restore a
			// soft-deleted level.
			Boolean isDeleted = new Boolean(isdeleted);
			try
			{

				// A missing level makes getLevelDetails throw a ServiceDeskException with the
				// ER_NO_DATA_EXISTS code, which the first catch maps to the no-data message; a
				// non-numeric id throws NumberFormatException and lands in the generic catch.
				DataObject levDO_before = getLevelDetails(new Integer(levelID));
				if(levDO_before.containsTable("LevelDefinition"))
				{
					levDO_before.set("LevelDefinition", "LEVELNAME", levelName);
					levDO_before.set("LevelDefinition", "LEVELDESCRIPTION", levelDescription);
					levDO_before.set("LevelDefinition", "ISDELETED", isDeleted);
				}	
				// The data object fetched above is updated in place, so only the three columns set
				// here change and the row keeps its department.
				ResourcesUtil.getInstance().getPersistenceRemote().update(levDO_before);
				typeInfo = 2;
			}
			catch(ServiceDeskException sde)
			{
				// This table has no duplicate or null entries because the lookup that throws
				// ServiceDeskException only reports a missing row.
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
				ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
				AdminUtil.handleException(sde.getErrorCode(), request, ht);
				logger.log(Level.INFO, "ServiceDeskException while updating the level.", sde);
				errorType="Exception"; 
				cause = sde.toString();
			}	
			catch(DataAccessException dae)
			{
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
				ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
				ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
				ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
				AdminUtil.handleException(dae.getErrorCode(), request, ht);
				logger.log(Level.INFO, "DataAccessException while updating the Level details ",dae);
				errorType="Exception"; 
				cause = dae.toString();
			} 
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")), true);
				logger.log(Level.SEVERE, " Exception while updating the Level details."+e);
				errorType="Exception"; 
				cause = e.toString();
			}	
			try
			{
				setForLevel(request, scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE," Exception while setting values for the Level list page in the method setForLevel."+e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.level.failure.fetch.statuslist") , false);
				errorType="Exception";
			}

			if(typeInfo == 2)
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
			request.setAttribute("errorType",errorType);
			HashMap<String , Object> errMsgMap = new HashMap<String , Object> ();
			errMsgMap.put("id", levelID);
			errMsgMap.put("name",levelName); 
			errMsgMap.put("module","Admin"); 
			errMsgMap.put("subModule","Level"); 
			errMsgMap.put("global",moduleOfMsg);
			errMsgMap.put("probCause",cause);  
			errMsgMap.put("operation",2);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return(mapping.findForward("levelListPage"));
		}
		else if("deleteLevel".equals(action))
		{
			int typeInfo = 1;
			String cause ="Not Defined";
			String errorType = "Success";
			String levelID 				= 	 request.getParameter("levelID");
			String levelName = null;
			try
			{
				// This call comes before the name lookup and the delete, so it runs even when the
				// delete is later refused or turned into a soft delete.
				WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"level", levelID);
				// The same criteria selects the row whose name is read for the log entry and then
				// picks the row to delete.
				Criteria crit = new Criteria(Column.getColumn("LevelDefinition", "LEVELID"), new Integer(levelID),QueryConstants.EQUAL);	
				SelectQueryImpl  sqi=new SelectQueryImpl(new Table("LevelDefinition"));                            
				sqi.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
				sqi.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
				sqi.setCriteria(crit);
				// This lookup only supplies levelName for the log entry; its failures are logged
				// and swallowed, so the delete still goes ahead with levelName null, and the
				// finally block closes the connection on every path.
				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn = relapi.getConnection();
				try{					
					DataSet ds = relapi.executeQuery(sqi,conn);                            
					while (ds.next()) {
						// Index 2 is the second select column, LEVELNAME; with LEVELID as the key
						// at most one row is expected, and the last row read wins.
						levelName    = (String)ds.getValue(2);
					}        
					ds.close();                
				}
				catch(Exception e)
				{
					logger.log(Level.INFO,"Exception while getting group id   {0}",e );                                       			
				}
				finally
				{							
					try{
						if(conn!=null)
						{
							conn.close();						
						}
					}
					catch(Exception closeException)
					{
						logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",closeException);
					}		
				}
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
				typeInfo = 2;
				ArrayList<String> tableNames = new ArrayList<String>();
				tableNames.add("LevelDefinition");
				// Cached LevelDefinition data is dropped only after a successful delete, so later
				// cached reads do not show the removed level.
				CacheManager.getCacheRepository().removeCachedData(tableNames);
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));

			}
			catch(DataAccessException dae)
			{
				// The numeric error code is turned back into its name so a level still referenced
				// elsewhere can be told apart from other database failures.
				String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
				if ("ER_ROW_IS_REFERENCED".equals(errorStr))
				{
					// A referenced level is not removed but marked ISDELETED and saved, producing
					// a warning instead of an error; typeInfo stays 1 and cause records "Level is
					// referenced".
					try
					{
						DataObject levDO = getLevelDetails(new Integer(levelID));
						if(levDO.containsTable("LevelDefinition"))
						{
							Row row = levDO.getFirstRow("LevelDefinition");							
							row.set("ISDELETED", new Boolean(true));
							levDO.updateRow(row);
							ResourcesUtil.getInstance().getPersistenceRemote().update(levDO);							
							cause = "Level is referenced";
						}
						ServiceDeskUtil.addWarningMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));
						errorType="Warning";
					}
					catch(Exception ee)
					{
						logger.log(Level.INFO, "Exception occurred while deleting level.", ee);
						ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")), true);
						errorType="Exception";
						cause = ee.toString();
					}	
				}	
				else
				{
					// For every other database error, cause is set to the no-data message, and the
					// table passed to handleException maps only ER_NO_DATA_EXISTS plus a default.
					logger.log( Level.SEVERE, "Data Access Exception occurred while deleting Level."+dae);
					cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level"));
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put("ER_NO_DATA_EXISTS", cause);
					ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")));					
					AdminUtil.handleException(dae.getErrorCode(), request, ht);
					errorType="Exception";
				}
			}
			catch(Exception e)
			{
				logger.log( Level.INFO, "Exception occurred while deleting level."+e);
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level")), true);
				errorType="Exception";
				cause = e.toString();
			}
			try
			{
				setForLevel(request, scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE," Exception while setting values for the Level list page in the method setForLevel."+e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.level.show.fetch.levellist") , false);
				errorType="Exception";
			}
			// No success message is added here because the delete branch already added it right
			// after the delete succeeded.
			request.setAttribute("errorType",errorType);
			HashMap<String , Object> errMsgMap = new HashMap<String , Object> ();
			errMsgMap.put("id",levelID); 
			errMsgMap.put("name",levelName); 
			errMsgMap.put("module","Admin"); 
			errMsgMap.put("subModule","Level"); 
			errMsgMap.put("global",moduleOfMsg);
			errMsgMap.put("probCause",cause);  
			errMsgMap.put("operation",3);
			errMsgMap.put("typeOfInfo",typeInfo);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return(mapping.findForward("levelListPage"));
		}
		else
		{
			// The fallback branch behaves like showLevel: it loads the list and forwards to the
			// level page, only logging any failure.
			try
			{
				setForLevel(request, scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log( Level.SEVERE," Exception while setting values for the Level list page in the method setForLevel."+e);
			}
			return(mapping.findForward("levelPage"));
		}	
	}

	/**
	 * The department is resolved again from the request exactly as in execute, so both always
	 * agree on which department's levels are listed.
	 */
	private void setForLevel(HttpServletRequest request, String scpConfigDept) throws Exception
	{
		Long departmentID = null;
		
		if("true".equals(scpConfigDept))
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			// The marker attribute lets the list page know it is showing global levels for the SCP
			// configuration department.
			request.setAttribute("SCPConfigDept", "SCPConfigDept");			
		}
		else
		{	
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}			
		logger.log(Level.INFO, "departmentID in setForLevel "+departmentID);

		// The list model is looked up for the "level" view and the department; when it comes back
		// null no levelModel or list range is set, but the view options are still set.
		CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("level",departmentID);
		if( model!=null )
		{
			request.setAttribute("levelModel",model);
			com.adventnet.servicedesk.admin.util.AdminUtil.getInstance().setListViewRange(request, model);
		}
		com.adventnet.servicedesk.admin.util.AdminUtil.getInstance().setViewOptionsList(request);
	}

	/**
	 * Returns the three editable fields joined by fixed markers, for example "Tier
	 * 1&&LEVELDESC&&First line&&LEVELISDEL&&false"; a null name or description appears as the text
	 * "null".
	 */
	private String updateFormData(String levelID) throws Exception
	{
		String value = null;
		String levelName = null;
		String levelDescription = null;
		String isDeleted = null;
		
			DataObject levDO = getLevelDetails(new Integer(levelID));			
			if(levDO.containsTable("LevelDefinition"))
			{
				levelName				=	(String)levDO.getFirstValue("LevelDefinition", "LEVELNAME");
				levelDescription		=	(String)levDO.getFirstValue("LevelDefinition", "LEVELDESCRIPTION");
				// A null ISDELETED value makes this unboxing throw, which the editLevel caller
				// turns into the answer "false".
				isDeleted 				= 	((Boolean)levDO.getFirstValue("LevelDefinition", "ISDELETED")).toString();
			}
			value=levelName+"&&LEVELDESC&&"+levelDescription+"&&LEVELISDEL&&"+isDeleted;
			logger.log(Level.INFO, " value = "+value) ;
			return value;
	}

	/**
	 * Fetches the LevelDefinition row with the given id and never returns an empty data object, so
	 * callers can rely on the row being present.
	 */
	private DataObject getLevelDetails(Integer levelID) throws Exception
	{
		logger.entering("LevelDefAction", "getLevelDetails",levelID);
		Criteria criteria = new Criteria(new Column("LevelDefinition","LEVELID"),levelID,QueryConstants.EQUAL);
		DataObject levDO = ResourcesUtil.getInstance().getPersistenceRemote().get("LevelDefinition", criteria);
		if (levDO.isEmpty())
		{
			ServiceDeskException sde = new ServiceDeskException("Level does not exist.");
			// The error code is looked up from the name ER_NO_DATA_EXISTS so that handleException
			// in the update branch can match it against its message table.
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;	
		}
		logger.exiting("LevelDefAction", "getLevelDetails",levDO);
		return levDO;
	}
		
}
