/*
 * Handles the admin screens that list, add, edit, update and delete mode definitions, which are
 * stored as ModeDefinition rows owned by a department. The "action" request parameter picks a
 * branch in execute. Each write branch persists its change, posts success, warning or failure
 * messages on the request, rebuilds the list model through setForMode, records the outcome through
 * createMsgNPopulateErrorLog and forwards to the list page. The editMode branch writes a delimited
 * plain-text record straight to the response. When SCPConfigDept is "true", the configuration
 * department is used in place of the user's department and logged messages are marked "Global ".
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for Modes.
 */

public class ModeDefAction extends Action {
	
	private static Logger		   logger	= Logger.getLogger(ModeDefAction.class.getName());
	private		   ServiceDeskUtil sdUtil   = null;    
	
	public ModeDefAction() throws Exception
    {
        sdUtil = ServiceDeskUtil.getInstance();
    }
	
	/**
	 * Dispatches on the "action" parameter. A missing or unrecognised action falls through to the
	 * end and shows the list, as showMode does.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  throws Exception 
	{
		logger.log(Level.INFO, "Inside ModeDefAction ......... ");
		
		// Sets the header tab label from the request's resource bundle, so it follows the user's
		// locale.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String action = request.getParameter("action");
		String scpConfigDept = request.getParameter("SCPConfigDept");
		Long departmentID = null;
		String errSubModule="Mode",moduleOfMsg="";
		
		// The comparison is exact and case-sensitive. A missing parameter is null and takes the
		// else branch.
		if("true".equals(scpConfigDept))
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("task", "mode_defaultconfig");
			errSubModule = "Global Mode";
			// moduleOfMsg is passed as the "global" entry of each log map, so
			// configuration-department operations are labelled "Global ".
			moduleOfMsg = "Global ";
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			request.setAttribute("task", "mode");
		}
			
		logger.log(Level.INFO, "Action is " + action);
		
		if("showMode".equals(action))
		{
			try
			{
				// A failure while building the list is only logged, and the page is still
				// forwarded with whatever attributes were already set.
				setForMode(request, scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the Mode list page in the method setForLevel." + e.toString());				
			}
			return mapping.findForward("modePage");
		}
		else if("saveMode".equals(action))
		{
			// typeInfo is 1 until the write returns and 2 after it. Only 2 adds the success
			// message, and the value goes into the log entry as typeOfInfo.
			int typeInfo = 1;
			String  cause = "Not Defined";
			String modeName = null;
			String errorType="Success";
			String modeDescription = null;
	    	
	    	// Name and description are taken from the raw query string, split on '&', keeping the
	    	// text after the first '=' and URL-decoding it. For example,
	    	// "modeName=Walk%20in&modeDescription=a+b" gives "Walk in" and "a b". A parameter that
	    	// is absent leaves its value null, and a later matching pair overwrites an earlier
	    	// one.
	    	String queryString = request.getQueryString();
	    	String[] params = queryString.split("&");
	    	for(int i = 0; i < params.length ; i++)
	    	{
	    		if(params[i].startsWith("modeName"))
	    		{
	    			modeName = params[i].substring(params[i].indexOf("=") + 1);
	    			modeName = URLDecoder.decode(modeName,"UTF-8");
	    		}
	    		else if(params[i].startsWith("modeDescription"))
	    		{
	    			modeDescription = params[i].substring(params[i].indexOf("=") + 1);
	    			modeDescription = URLDecoder.decode(modeDescription,"UTF-8");
	    		}
	    	} 
	    	
			// With no department resolved, nothing is inserted and a failure message is posted.
			if (departmentID != null) {
				try {
					// Builds a new DataObject holding one ModeDefinition row and adds it through
					// the persistence service in a single call.
					DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row r_mode = new Row("ModeDefinition");
					r_mode.set("MODENAME", modeName);
					r_mode.set("MODEDESCRIPTION", modeDescription);
					r_mode.set("DEPARTMENTID", departmentID);
					dobj1.addRow(r_mode);
					ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);	
					typeInfo = 2;
				} catch (DataAccessException dae) {

					// Maps error names to localized messages. AdminUtil.handleException receives
					// this map with the exception's error code. Default_Message covers codes that
					// have no entry of their own.
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
					ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
					ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
					ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
					
					AdminUtil.handleException(dae.getErrorCode(), request, ht);
					errorType="Exception";
					cause = dae.toString();
					logger.log(Level.INFO, "Exception while adding the mode details " + dae);
				} catch (Exception e) {
					logger.log(Level.SEVERE, " Exception while Saving the mode Details." + e.toString());
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")), true);
					errorType="Exception";
					cause = e.toString();
				}
			} else {
				logger.log(Level.SEVERE, "Department was not set for the user hence the mode was not saved");
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.mode.failure.department.empty"), false);
				errorType="Exception";
				cause = "Department was not set for the user hence the mode was not saved" ;
			}
			// The list is rebuilt whatever the outcome, so the page shows current rows. A failure
			// here sets errorType but leaves typeInfo alone, so a save that succeeded still gets
			// its success message.
			try
			{
				setForMode(request, scpConfigDept);
			}
			catch(Exception e)
			{ 
				logger.log(Level.SEVERE," Exception while setting values for the Mode list page in the method setForMode." + e.toString());
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.mode.failure.fetch.statuslist"), false);  
				errorType="Exception";
			}
			if (typeInfo == 2)
			ServiceDeskUtil.addSuccessMessage(request,
					MessageFormat.format(
							ResourcesUtil.getInstance()
									.getResourceBundle(request)
									.getString("sdp.admin.common.add.success"),
							ResourcesUtil.getInstance().getResourceBundle(
									request).getString(
									"sdp.admin.leftpanel.helpdesk.mode")));
			// errorType is "Success" unless one of the earlier steps set it to "Exception".
			request.setAttribute("errorType", errorType);
			// Within this class, the operation code is 1 for add, 2 for update and 3 for delete.
			// typeOfInfo records whether the write finished.
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("name", modeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Mode");
			errMsgMap.put("global", moduleOfMsg);     
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 1);
            errMsgMap.put("typeOfInfo", typeInfo);   
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		
			return mapping.findForward("modeListPage");
		}
		else if("editMode".equals(action))
		{
			String value = null;
			// A null or non-numeric modeID makes new Integer throw inside updateFormData. The
			// catch below then answers with the text "false".
			String modeID = request.getParameter("modeID");
			
			try
			{
				value = updateFormData(modeID);
			}
			catch(Exception e)
			{
				value = "false";
				logger.log(Level.SEVERE," Exception while fetching the mode details." + e.toString());
			}
			
			// The body is written and the writer closed here, because this branch answers a
			// request with raw text rather than a rendered page.
			response.setCharacterEncoding("UTF-8");
	        response.setContentType("text/plain");
	        PrintWriter out = response.getWriter();
			out.print(value);
	        out.close();
	        
			return mapping.findForward(null);
		}
		else if ("updateMode".equals(action))
		{
			int typeInfo = 1;
			String  cause = "Not Defined";
			String errorType="Success";
			String modeName = null;
			String modeDescription = null;
	    	
	    	String queryString = request.getQueryString();
	    	String[] params = queryString.split("&");
	    	for(int i = 0 ; i < params.length ; i++)
	    	{
	    		if(params[i].startsWith("modeName"))
	    		{
	    			modeName = params[i].substring(params[i].indexOf("=") + 1);
	    			modeName = URLDecoder.decode(modeName,"UTF-8");
	    		}
	    		else if(params[i].startsWith("modeDescription"))
	    		{
	    			modeDescription = params[i].substring(params[i].indexOf("=") + 1);
	    			modeDescription = URLDecoder.decode(modeDescription,"UTF-8");
	    		}
	    	} 
			String modeID = request.getParameter("modeID"); 
			String isdeleted = request.getParameter("isDeleted");
			// new Boolean(String) is true only for "true" in any letter case. A missing parameter
			// gives false, so leaving it out marks the mode as not deleted.
			Boolean isDeleted = new Boolean(isdeleted);
			try
			{
				// Loads the existing row first. If no row matches, getModeDetails throws a
				// ServiceDeskException carrying ER_NO_DATA_EXISTS, which the first catch below
				// maps to the "no data" message.
				DataObject modDO_before = getModeDetails(new Integer(modeID));
				// Overwrites name, description and deleted flag on the loaded row, and then the
				// whole DataObject is sent back through update.
				if(modDO_before.containsTable("ModeDefinition")){
                    modDO_before.set("ModeDefinition","MODENAME",modeName);
                    modDO_before.set("ModeDefinition","MODEDESCRIPTION",modeDescription);
                    modDO_before.set("ModeDefinition","ISDELETED",isDeleted);
				}
				ResourcesUtil.getInstance().getPersistenceRemote().update(modDO_before);
				typeInfo = 2;
			}
			catch(ServiceDeskException sde)
			{
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
				ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
				AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.INFO, "ServiceDeskException while updating the mode.", sde);
                errorType="Exception";
                cause = sde.toString();
			}
			catch(DataAccessException dae)
			{
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
				ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
				ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
				ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
				AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.INFO, "DataAccessException while updating the mode details ", dae);
                errorType="Exception";
                cause = dae.toString();
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")), true);
				logger.log(Level.SEVERE," Exception while updating the mode details." + e.toString());
				errorType="Exception";
				cause = e.toString();
			}
			
			try
			{
				setForMode(request, scpConfigDept);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception while setting values for the Mode list page in the method setForMode." + e.toString());
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.mode.failure.fetch.statuslist"), false);
				errorType="Exception";
			}
			// As with save, the success message depends only on typeInfo, not on the list rebuild.
			if (typeInfo == 2)
			ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
			request.setAttribute("errorType", errorType);
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("id", modeID);
			errMsgMap.put("name", modeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Mode");
			errMsgMap.put("global", moduleOfMsg);     
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 2);
            errMsgMap.put("typeOfInfo", typeInfo);   
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		
			return mapping.findForward("modeListPage");
		} 
		else if ("deleteMode".equals(action))
		{
			int typeInfo = 1;
			String  cause = "Not Defined";
			String modeName = null;
			String errorType="Success";
			String modeID = request.getParameter("modeID");
			try
			{
				// Looks up the MODEID of the mode named "Web Form". If it matches the requested
				// id, the delete is refused with the mandatory-mode message.
				Integer temp = (Integer)DBUtilities.getInstance().getResultObject( "ModeDefinition",
						new Criteria(new Column("ModeDefinition","MODENAME"), "Web Form", QueryConstants.EQUAL), "MODEID");
				if(!(temp.equals(new Integer(modeID)))){
				// Request templates for this department are updated for the mode before its row is
				// removed.
				WorkOrderUtil.getInstance().updateRequestTemplates(departmentID, "mode", modeID);
				Criteria crit = new Criteria(Column.getColumn("ModeDefinition", "MODEID"), new Integer(modeID), QueryConstants.EQUAL);
				
				// Reads the mode's name only for the log entry. getValue(2) is MODENAME because it
				// is the second select column.
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("ModeDefinition"));
				sqi.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
				sqi.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
				sqi.setCriteria(crit);

				DataSet ds;
				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn = relapi.getConnection();
				try {
					ds = relapi.executeQuery(sqi, conn);

					while (ds.next()) {
						modeName = (String) ds.getValue(2);
					}
					ds.close();
				} catch (Exception e) {
				    logger.log(Level.INFO,"Exception while getting mode name  {0}",e);
				}
				finally{
				    try{
				        if(conn != null) {
				            conn.close();
				        }
				    }
				    catch(Exception e){
				        logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);
				    }
				}
				
				// Deletes the row by MODEID. If other rows still reference it, this throws a
				// DataAccessException that the handler below treats separately.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
				typeInfo = 2;
				ArrayList<String> tableNames  = new ArrayList<String>();
				tableNames.add("ModeDefinition");
				// Clears cached ModeDefinition data so later reads do not return the deleted mode.
				CacheManager.getCacheRepository().removeCachedData(tableNames);
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
				
				}
				else{
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.mode.deletemode.failure.mandatory"), false);
                    errorType="Exception";
                    cause = "Mode not available";
				}
				
			}
			catch(DataAccessException dae)
			{
				// Turns the numeric error code into its name so the referenced-row case can be
				// matched.
				String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
				// A referenced mode is not removed. Its ISDELETED flag is set to true and saved
				// instead, the user sees a warning, and typeInfo stays 1 because the delete itself
				// did not happen.
				if("ER_ROW_IS_REFERENCED".equals(errorStr)) {
				try {
					DataObject modeDO = getModeDetails(new Integer(modeID));
		            if(modeDO.containsTable("ModeDefinition")){
		            			Row row = modeDO.getFirstRow("ModeDefinition");
						row.set("ISDELETED", new Boolean(true));
						modeDO.updateRow(row);
						ResourcesUtil.getInstance().getPersistenceRemote().update(modeDO);
		                    		cause = "Mode is referenced";
		            }
		            // The warning is added even when the loaded object has no ModeDefinition table
		            // and nothing was updated.
		            ServiceDeskUtil.addWarningMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.warning"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.mode"))); 
		            			errorType="Warning";
		          	} catch(Exception ee) {
		             logger.log(Level.INFO,"Exception occurred while deleting mode.",ee);
		             ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")), true); 
		             errorType="Exception"; 
		             cause = ee.toString(); 
		          	}
				}
				else
				{
					// For any other data error, cause is set to the localized "no data" text, and
					// the same text is used as the ER_NO_DATA_EXISTS message.
					logger.log(Level.SEVERE,"Data Access Exception occurred while deleting mode." + dae);
					cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode"));
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put("ER_NO_DATA_EXISTS", cause);
					ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")));
					AdminUtil.handleException(dae.getErrorCode(), request, ht);
					errorType="Exception";
				}
			}
			catch(Exception e)
			{
				logger.log(Level.INFO,"Exception occurred while deleting mode." + e);
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.mode")), true);
				errorType="Exception";
				cause = e.toString();
			}
			
			try
			{
				setForMode(request, scpConfigDept);
			}
			catch(Exception e)
			{ 
				logger.log(Level.SEVERE," Exception while setting values for the Mode list page in the method setForMode." + e.toString());
				// Uses a different fetch-failure key than the save and update branches use for the
				// same step.
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.mode.show.fetch.modelist"), false);  
				errorType="Exception";
			}
			request.setAttribute("errorType", errorType);
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("id", modeID);
			errMsgMap.put("name", modeName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Mode");
			errMsgMap.put("global", moduleOfMsg);     
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);   
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("modeListPage");
		}
		
		// Default path for a missing or unknown action. It gives the same result as showMode.
		try
		{
			setForMode(request, scpConfigDept);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while setting values for the Mode list page in the method setForLevel." + e.toString());				
		}		
		return mapping.findForward("modePage");
	}
	
	/**
	 * Resolves the department the same way execute does, then stores the list model and its
	 * display range on the request. The SCPConfigDept attribute tells the page it is in
	 * configuration-department mode. A null model leaves modeModel unset, but the view options are
	 * always set.
	 */
	private void setForMode(HttpServletRequest request, String scpConfigDept) throws Exception
	{
		Long departmentID = null;
		
		if("true".equals(scpConfigDept))
		{
			departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			request.setAttribute("SCPConfigDept", "SCPConfigDept" );
		}
		else
		{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		}
		
		logger.log(Level.INFO ,"departmentID in setForMode "+departmentID);
		// The "mode" key and the department select which admin list query builds the table model.
		CVTableModelImpl model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("mode", departmentID);
						
		if (model != null)
		{
			request.setAttribute("modeModel", model);
			AdminUtil.getInstance().setListViewRange(request, model);
		}
		
		AdminUtil.getInstance().setViewOptionsList(request);
	}
	
	/**
	 * Returns "name&&MODEDESC&&description&&MODEISDEL&&flag" for the edit form to split. For
	 * example, a mode "Phone" with description "Calls" that is not deleted gives
	 * "Phone&&MODEDESC&&Calls&&MODEISDEL&&false". A null description appears as the text "null".
	 */
	private String updateFormData(String modeID) throws Exception
	{	
		String value = null;
		String modeName = null;
		String modeDescription = null;
		String isDeleted = null;
		DataObject modDO = getModeDetails(new Integer(modeID));
		
		if(modDO.containsTable("ModeDefinition"))
        {
			modeName = (String)modDO.getFirstValue("ModeDefinition","MODENAME");
			modeDescription = (String)modDO.getFirstValue("ModeDefinition","MODEDESCRIPTION");
			// ISDELETED is read as a Boolean and turned into "true" or "false" for the client.
			isDeleted = ((Boolean)modDO.getFirstValue("ModeDefinition","ISDELETED")).toString();
        }
		
		value = modeName +"&&MODEDESC&&"+ modeDescription+"&&MODEISDEL&&"+isDeleted;	
		logger.log(Level.INFO, " value = " + value);
		
		return value;
	}
	
	/**
	 * Fetches the ModeDefinition row or rows matching the id. An empty result throws a
	 * ServiceDeskException whose error code is the one for ER_NO_DATA_EXISTS, so callers always
	 * receive a non-empty DataObject or an exception.
	 */
	private DataObject getModeDetails(Integer modeID) throws Exception
	{
		// The entering and exiting trace calls log at FINER level, so they appear only when that
		// level is enabled.
		logger.entering("ModeDefAction", "getModeDetails", modeID);
		
		Criteria criteria =  new Criteria(new Column("ModeDefinition", "MODEID"), modeID, QueryConstants.EQUAL);
		DataObject modDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ModeDefinition", criteria);
		
		if(modDO.isEmpty())
		{
			ServiceDeskException sde = new ServiceDeskException("Mode does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		logger.exiting("ModeDefAction", "getModeDetails", modDO);
		
		return modDO;
	}

}
