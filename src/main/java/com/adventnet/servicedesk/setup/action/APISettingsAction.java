/*
 * Runs the admin screens for API applications through one Struts action. It reads the "action"
 * request parameter, or else the add and update buttons on APISettingsForm, and runs one branch to
 * show, mail, regenerate, disable, enable, delete, edit, add or update an application and its key.
 * Each write branch records "Success" or "Exception" in the errorType request attribute, queues a
 * success or failure message and rebuilds the application list through setForAPISettings. Most
 * branches also write a system log entry. Editing fills the form from the stored user row, the
 * department lists and setRolePermissionsInFormForApp, while adding and updating share
 * saveAPIAppDetails, which packs the form into a map for APIUtil.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.form.APISettingsForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request fields. All per-request data passes through the form, request attributes
 * and the session, which matters because Struts reuses one action instance across requests.
 */
public class APISettingsAction extends Action {

	
	
    private static Logger logger = Logger.getLogger(APISettingsAction.class.getName());
	/**
	 * Dispatch order matters here. The action parameter is checked first, so a request naming a
	 * known action ignores both buttons. The add button is checked before the update button, and
	 * anything unmatched falls through to just rebuilding the list. Each branch wraps its work in
	 * its own try block and still forwards, so a failure there reaches the page as a message
	 * rather than as an error response.
	 */
	@Override
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
																														throws Exception {
		logger.log(Level.INFO," Inside APISettingsAction .......... ");
		
		// The admin header label is looked up from the request's resource bundle, so it follows
		// the user's locale.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		
		APISettingsForm f=(APISettingsForm)form;
		// Used only by the mail branch, to choose the department's notification template.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		String action = request.getParameter("action");
		logger.log(Level.INFO, "Action is "+action);

		// Both buttons are read up front but only consulted when the action parameter matched none
		// of the named actions.
		String addButton = f.getAddButton();
		logger.log(Level.INFO,"addButton : {0}",addButton);	
		String updateButton = f.getUpdateButton();
		logger.log(Level.INFO,"updateButton : {0}",updateButton);
		
		// Set before dispatch, so it is present on whichever page the chosen branch forwards to.
		request.setAttribute("task", "apiSettings");
		
		// The only branch that forwards to apiSettingsPage; all others go to apiSettingsListPage.
		// A failure while loading the list is logged and the page is still shown.
		if("showAPISettings".equals(action)){
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			return mapping.findForward("apiSettingsPage");
		}
		else if("emailAPIKeyToEmailID".equals(action)){
			logger.log(Level.INFO," Inside emailAPIKeyToEmailID.");	
			String errorType = "Success";
			// In this branch appdetailsID serves both as the AaaUser USER_ID and as the
			// SRepKeyInfo SREPID, so both lookups address the same application account.
			String appdetailsID = request.getParameter("appdetailsID");
			logger.log(Level.INFO," appdetailsID "+appdetailsID);	
			String mailToEmailID = request.getParameter("mailToEmailID");
			logger.log(Level.INFO," mailToEmailID "+mailToEmailID);	
			
			try{
				String fromAddress = null;
				// The sender comes from the cached outgoing mail aliases, and only the first
				// FROMEMAILID is read. It stays null if the cache or its table is missing, which
				// later leads to the reply address error.
				DataObject outgoingMailAliasesDO = ServiceDeskUtil.getInstance().getOutGoingMailAliasesCache();
				if(outgoingMailAliasesDO != null && outgoingMailAliasesDO.containsTable("OutgoingMailAliases")){
					fromAddress = (String) outgoingMailAliasesDO.getFirstValue("OutgoingMailAliases","FROMEMAILID");
				}
				// new Long throws NumberFormatException for a missing or non-numeric appdetailsID.
				// That lands in the catch below and reports the generic send error.
				Criteria apiDetailsCrit = new Criteria(new Column("SRepKeyInfo", "SREPID"), new Long(appdetailsID), QueryConstants.EQUAL);
				Criteria crit = new Criteria(new Column("AaaUser", "USER_ID"), new Long(appdetailsID), QueryConstants.EQUAL);
				String appName = (String) DBUtilities.getInstance().getResultObject("AaaUser", crit, "FIRST_NAME");
				String apiKey = (String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", apiDetailsCrit, "SREPAPIKEY");
				
				// data object used to fill the placeholders of the notification template
				DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                // These rows are built in memory only and never saved. They carry FIRST_NAME and
                // SREPAPIKEY so the template parser can substitute the application name and its
                // key.
                Row aaaRow = new Row("AaaUser");
				aaaRow.set("FIRST_NAME",appName);
				Row apiDetRow = new Row("SRepKeyInfo");
				apiDetRow.set("SREPAPIKEY",apiKey);
				dObject.addRow(aaaRow);
				dObject.addRow(apiDetRow);
				// Mail is sent only when an outgoing server is configured and a sender address
				// exists. The subject and the body of the APIKey_Notify template are both parsed
				// against the same data object.
				if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && fromAddress != null){
					String title = NotificationStringParser.getInstance().getSubjectConfiguration("APIKey_Notify",departmentID);
					title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
					String content = NotificationStringParser.getInstance().getContentConfiguration("APIKey_Notify",departmentID);
					content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
					String messageID = null;
					// HTML notifications pass "text/html" as the content type; otherwise that
					// argument is null.
					if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
						messageID = NotificationFactory.getInstance().sendMailNotification(mailToEmailID,title,content,null,"text/html",null,null,null,null,null);
					}
					else{
						messageID = NotificationFactory.getInstance().sendMailNotification(mailToEmailID,title,content,null,null,null,null,null,null,null);
					}
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.akikey.sendsuccess"));
				}
				else{
					// The three conditions cover every way the outer test can fail, so
					// errorMessage is always set. For example, with no mail server and a null
					// sender the third test matches, so the mail server message is shown rather
					// than the reply address one.
					String errorMessage = null;
					if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && fromAddress != null){
						errorMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.mailserver.configuration.error");
					}
					else if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && fromAddress == null){
						errorMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.replyaddress.configuration.error");
					}
					else if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured() && fromAddress == null){
						errorMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.mailserver.configuration.error");
					}
					ServiceDeskUtil.addFailureMessage(request,errorMessage,false);
					errorType = "Exception";
					// On a configuration error the name and key are echoed back with the
					// emailapikeyerr flag, so the page can show the key that could not be mailed.
					request.setAttribute("emailapikeyerr","EmailAPIKeyErr");
					request.setAttribute("appdetailsID",appdetailsID);
					request.setAttribute("appName",appName);
					request.setAttribute("apiKey",apiKey);
				}
			}
			catch(Exception e){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.send.error"),false);
				logger.log(Level.SEVERE," Exception caught while sending APIKey."+e);
				e.printStackTrace();
				errorType = "Exception";
			}
			// from and errorType are set whether or not sending succeeded, so the list page always
			// knows it came from the mail branch.
			request.setAttribute("from","EmailAPIKey");
			request.setAttribute("errorType",errorType);
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			return mapping.findForward("apiSettingsListPage");
		}
		else if("regenerateAPIKey".equals(action)){
			String errLogMsg= "Error while regenerating API key";
			// typeInfo starts at 1 and becomes 2 only after a successful update. It is passed with
			// errLogMsg to populateSystemLog after the list is rebuilt, so a failed attempt is
			// still logged, with the default message.
			int typeInfo = 1;
			String cause = "Not Defined";	
			logger.log(Level.INFO," Inside regenerateAPIKey.");	
			String errorType = "Success";
			String appdetailsID = request.getParameter("appdetailsID");
			logger.log(Level.INFO," appdetailsID "+appdetailsID);	
			try{
				Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),  new Long(appdetailsID), QueryConstants.EQUAL);
				String appName = (String) DBUtilities.getInstance().getResultObject("AaaUser", crit, "FIRST_NAME");
				Criteria apiDetailsCrit = new Criteria(new Column("SRepKeyInfo", "SREPID"), new Long(appdetailsID), QueryConstants.EQUAL);
				String apiKey = APIUtil.generateAPIAppKey();
				// The boolean result drives a failure path separate from the exception handler
				// below. Both paths set the same failure message and cause.
				boolean result = DBUtilities.getInstance().updateColumnStatus("SRepKeyInfo","SREPAPIKEY",apiKey,apiDetailsCrit);
				if(result){
					errLogMsg= "API key: <b>"+apiKey+"</b> regenerated successfully";
					typeInfo = 2;
				}
				// These attributes are set even when the update returned false, so the page
				// receives the freshly generated key in either case.
				request.setAttribute("appName",appName);
				request.setAttribute("apiKey",apiKey);
				request.setAttribute("appdetailsID",appdetailsID);
				request.setAttribute("from","Regenerate");
				if(!result){
					logger.log(Level.SEVERE," Exception while regenerating the APIKey.");
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.regenerate.failure"),false);
					errorType = "Exception";
					cause = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.regenerate.failure");
				}
				else{
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.regenerate.success"));
				}
			}
			catch(Exception e){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.regenerate.failure"),false);
				logger.log(Level.SEVERE," Exception caught while regenerating APIKey."+e);
				e.printStackTrace();
				errorType = "Exception";
				cause = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.regenerate.failure");
			}
			request.setAttribute("errorType",errorType);
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			// Runs outside any try block, after the page messages are set. Its last argument is 2
			// here, 3 for delete and 1 for add.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "API", errLogMsg, cause, typeInfo, 2);
			return mapping.findForward("apiSettingsListPage");
		}
		else if("disableAPIApplication".equals(action)){
			String errLogMsg= "Error while disabling API key";
			int typeInfo = 1;
			String cause = "Not Defined";
			logger.log(Level.INFO," Inside disableAPIApplication.");	
			String errorType = "Success";
			String appdetailsID = request.getParameter("appdetailsID");
			logger.log(Level.INFO," appdetailsID "+appdetailsID);	
			try{
				// Taken from the session; if the attribute is absent, DISABLEDBY is set to null.
				Long disabledByID = (Long) request.getSession().getAttribute("userID");
				Long crTimeLong = new Long(System.currentTimeMillis());
				Criteria apiDetailsCrit = new Criteria(new Column("ApiAppDetails", "APIAPPDETAILSID"), new Long(appdetailsID), QueryConstants.EQUAL);
				DataObject updateAPIDetailsDO =  ResourcesUtil.getInstance().getPersistenceRemote().get("ApiAppDetails",apiDetailsCrit);
				updateAPIDetailsDO.set("ApiAppDetails","ISENABLED",false);
				updateAPIDetailsDO.set("ApiAppDetails","DISABLEDBY",disabledByID);
				updateAPIDetailsDO.set("ApiAppDetails","DISABLEDDATE",crTimeLong);
				// The key is read from the loaded object before the update so that the log message
				// can name it.
				String apiKey = (String) updateAPIDetailsDO.getValue("ApiAppDetails","APIKEY",apiDetailsCrit);
				ResourcesUtil.getInstance().getPersistenceRemote().update(updateAPIDetailsDO);
				errLogMsg= "API key: "+apiKey+" disabled successfully";
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.disable.success"));
			}
			catch(Exception e){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.disable.failure"),false);
				logger.log(Level.SEVERE," Exception caught while disabling APIKey."+e);
				e.printStackTrace();
				errorType = "Exception";
			}
			request.setAttribute("errorType",errorType);
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "API", errLogMsg, cause, typeInfo, 2);
			return mapping.findForward("apiSettingsListPage");
		}
		else if("enableAPIApplication".equals(action)){
			String errLogMsg= "Error while enabling API key";
			int typeInfo = 1;
			String cause = "Not Defined";
			logger.log(Level.INFO," Inside enableAPIApplication.");	
			String errorType = "Success";
			String appdetailsID = request.getParameter("appdetailsID");
			logger.log(Level.INFO," appdetailsID "+appdetailsID);	
			// Starts empty, so the log message is still built if the query finds no row or fails.
			String apiKey = "";
			try{
				Criteria apiDetailsCrit = new Criteria(new Column("ApiAppDetails", "APIAPPDETAILSID"), new Long(appdetailsID), QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("ApiAppDetails"));
			 	sqi.addSelectColumn(Column.getColumn("ApiAppDetails", "APIAPPDETAILSID"));
			    sqi.addSelectColumn(Column.getColumn("ApiAppDetails", "APIKEY"));
				sqi.setCriteria(apiDetailsCrit);

				DataSet ds = null;
			    Connection conn = null;
			    RelationalAPI relapi = RelationalAPI.getInstance();
			    conn = relapi.getConnection();
				// Query errors are logged at INFO and swallowed, so enabling still proceeds with
				// apiKey left empty. The finally block closes the connection however the query
				// ends.
				try{
					ds = relapi.executeQuery(sqi,conn);
				  	// If several rows match, the last one's key is kept. Index 2 is the APIKEY
				  	// column because it was added as the second select column, so reordering the
				  	// addSelectColumn calls would change what is read.
				  	while(ds.next()){
                                                apiKey = (String)ds.getValue(2);
				  	}
					ds.close();
				}catch(Exception e){
					logger.log(Level.INFO,"Exception while getting group id   {0}",e);
				}finally{
					try
					{
						if(conn!=null)
						{
							conn.close();
							conn = null;
						}
					}catch(Exception e)
					{
						logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);
					}
				}
		
				logger.log(Level.INFO," apiDetailsCrit "+apiDetailsCrit);	
				// Writes true into ISENABLED for the row matching apiDetailsCrit.
				boolean result = DBUtilities.getInstance().updateColumnStatus("ApiAppDetails","ISENABLED",Boolean.valueOf(true),apiDetailsCrit);
				if(result){
					errLogMsg= "API key: "+apiKey+" enabled successfully";
					typeInfo = 2;
				}
				logger.log(Level.INFO," result "+result);	
				if(!result){
					logger.log(Level.SEVERE," Exception while enabling the APIKey.");
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.enable.failure"),false);
					errorType = "Exception";
				}
				else{
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.enable.success"));
				}
			}
			catch(Exception e){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.apikey.enable.failure"),false);
				logger.log(Level.SEVERE," Exception caught while enabling APIKey."+e);
				e.printStackTrace();
				errorType = "Exception";
				// Only the exception path records a cause; a false result keeps "Not Defined".
				cause = e.toString();
			}
			request.setAttribute("errorType",errorType);
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "API", errLogMsg, cause, typeInfo, 2);
			return mapping.findForward("apiSettingsListPage");
		}
		else if("deleteAPIApplication".equals(action)){
			String errLogMsg= "Error while deleting API application";
			int typeInfo = 1;
			String cause = "Not Defined";
			logger.log(Level.INFO," Inside deleteAPIApplication.");	
			String errorType = "Success";
			String appdetailsID = request.getParameter("appdetailsID");
			logger.log(Level.INFO," appdetailsID "+appdetailsID);	
			String apiKey = "";
			try{
				Criteria apiDetailsCrit = new Criteria(new Column("SRepKeyInfo", "SREPID"), new Long(appdetailsID), QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("SRepKeyInfo"));
			 	sqi.addSelectColumn(Column.getColumn("SRepKeyInfo", "SREPID"));
			    sqi.addSelectColumn(Column.getColumn("SRepKeyInfo", "SREPAPIKEY"));
				sqi.setCriteria(apiDetailsCrit);

				DataSet ds = null;
			    Connection conn = null;
			    RelationalAPI relapi = RelationalAPI.getInstance();
			    conn = relapi.getConnection();
				try{
					ds = relapi.executeQuery(sqi,conn);
				  	// As in the enable branch, the last matching row wins, and index 2 is
				  	// SREPAPIKEY, the second select column.
				  	while(ds.next()){
                                                apiKey = (String)ds.getValue(2);
				  	}
					ds.close();
				}catch(Exception e){
					logger.log(Level.INFO,"Exception while getting group id   {0}",e);
				}finally{
					try
					{
						if(conn!=null)
						{
							conn.close();
							conn = null;
						}
					}catch(Exception e)
					{
						logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);
					}
				}
				// Deletion runs even when the key lookup above failed, because that failure is
				// swallowed; the log then names an empty key.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(apiDetailsCrit);
				errLogMsg= "API key <b>"+apiKey+"</b> deleted successfully";
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.delete.sucess"));
			}
			catch(Exception e){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.delete.failure"),false);
				logger.log(Level.SEVERE," Exception caught while deleting API App."+e);
				e.printStackTrace();
				errorType = "Exception";
				cause = e.toString();
			}
			request.setAttribute("errorType",errorType);
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			// Delete passes 3 as the last argument, where the other change branches pass 2.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "API", errLogMsg, cause, typeInfo, 3); 
			return mapping.findForward("apiSettingsListPage");
		}
		else if("editAPIApplication".equals(action)){
			logger.log(Level.INFO," Inside editAPIApplication.");	
			String errorType = "Success";
			String appdetailsID = request.getParameter("appdetailsID");
			logger.log(Level.INFO," appdetailsID "+appdetailsID);	
			try{
				Criteria apiDetailsCrit = new Criteria(new Column("ApiAppDetails", "APIAPPDETAILSID"), new Long(appdetailsID), QueryConstants.EQUAL);
				Long appID = (Long) DBUtilities.getInstance().getResultObject("ApiAppDetails", apiDetailsCrit, "APPID");
				Row appRow = new Row("AaaUser");
				appRow.set("USER_ID",appID);
				// get with a Row holding only USER_ID fetches the AaaUser record for that ID. A
				// missing user ends in an exception that the catch below reports as an edit
				// failure.
				DataObject appDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser",appRow);
				Row row = appDO.getFirstRow("AaaUser");
				String appName = (String) row.get("FIRST_NAME");
				String description = (String) row.get("DESCRIPTION");
				logger.log(Level.INFO," appName "+appName);	
				logger.log(Level.INFO," description "+description);	
				logger.log(Level.INFO," appID "+appID);	
				f.setAppdetailsID(appdetailsID);
				f.setAppName(appName);
				f.setDescription(description);

				// Available departments are the non-deleted ones, held as a map of DEPARTMENTID to
				// DEPARTMENTNAME.
				Criteria crit = new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
		        Hashtable avldepartments = DBUtilities.getInstance().getKeyValueListAsHashtable("Department", crit, "DEPARTMENTID", "DEPARTMENTNAME");
				Hashtable seldepartments = ServiceDeskUtil.getInstance().getAssociatedDepartmentForUser(appID);

				logger.log(Level.INFO," avldepartments "+avldepartments);	
				logger.log(Level.INFO," seldepartments "+seldepartments);	

				// drop departments already associated with the application from the available list
				if (avldepartments != null && avldepartments.size() > 0) {
					// Matching is by name, not by ID: an available entry is removed when its name
					// equals any selected name. For example, available {1=IT, 2=HR} with selected
					// {2=HR} leaves {1=IT}.
					Enumeration e = avldepartments.keys();
					while (e.hasMoreElements()) {
						Long avldepartmentId = (Long) e.nextElement();
						String avldeptNamestrchk = avldepartments.get(avldepartmentId).toString();
						logger.log(Level.INFO," avldeptNamestrchk "+avldeptNamestrchk);	

						if (seldepartments != null && seldepartments.size() > 0) {
							Enumeration ee = seldepartments.keys();
							while (ee.hasMoreElements()) {
								Long seldepartmentId = (Long) ee.nextElement();
								String seldeptNamestrchk = seldepartments.get(seldepartmentId).toString();
								logger.log(Level.INFO," seldeptNamestrchk "+seldeptNamestrchk);	
									if(avldeptNamestrchk.equals(seldeptNamestrchk)) {
										avldepartments.remove(avldepartmentId);
									}
							}
						}
					}
				}
		        logger.log(Level.INFO," avldepartments "+avldepartments);	
		        logger.log(Level.INFO," seldepartments "+seldepartments);	
		        // Each list is published only when it is non-empty, so no departmentArrayList
		        // attribute is set when every department is already selected.
		        if (avldepartments != null && avldepartments.size() > 0) {
		            ServiceDeskUtil.getAsArrayList(avldepartments, request, "departmentArrayList");
		        }
		        if (seldepartments != null && seldepartments.size() > 0) {
		            ServiceDeskUtil.getAsArrayList(seldepartments, request, "selectedDepartmentArrayList");
		        }
				// Fills the form's three permission strings from the application's role.
				setRolePermissionsInFormForApp(appID,f);
			}
			catch(Exception e){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.application.edit.failure"),false);
				logger.log(Level.SEVERE," Exception caught while getting API App details for editing."+e);
				e.printStackTrace();
				errorType = "Exception";
			}
			// Edit refreshes the active and disabled application views instead of calling
			// setForAPISettings.
			request.setAttribute("from","Edit");
			request.setAttribute("errorType",errorType);
			try{
				AdminUtil.getInstance().setCVToRequest("apiActiveApp", request);
				AdminUtil.getInstance().setCVToRequest("apiDisabledApp", request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			return mapping.findForward("apiSettingsListPage");
		}
		else if("save".equals(addButton)){
			String errLogMsg= "Error while adding API";
			int typeInfo = 1;
			String cause = "Not Defined";
			
			String errorType = "Success";
			DataObject addAppDO = null;
			try{
				ResourcesUtil.getInstance().getUserTransaction().begin();
				Long appID =saveAPIAppDetails(f,request,"Add");
				String appName = f.getAppName();
				ResourcesUtil.getInstance().getUserTransaction().commit();
				errLogMsg= "API settings added successfully";
				typeInfo = 2;
				Criteria crit = new Criteria(new Column("ApiAppDetails", "APPID"), appID, QueryConstants.EQUAL);	
				String apiKey = (String) DBUtilities.getInstance().getResultObject("ApiAppDetails", crit, "APIKEY");
				Long appdetailsID = (Long) DBUtilities.getInstance().getResultObject("ApiAppDetails", crit, "APIAPPDETAILSID");
				request.setAttribute("appName",appName);
				request.setAttribute("apiKey",apiKey);
				request.setAttribute("appdetailsID",appdetailsID);
				request.setAttribute("from","Add");
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications.add.success"));
			}
			catch(Exception e){
				// Rolls back the transaction begun above. The failure message fills the shared
				// save-failure template with the applications label.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new api Application.");
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications")),false);
				logger.log(Level.SEVERE," Exception while adding the api Application details : "+e);
				e.printStackTrace();
				errorType = "Exception";
				cause = e.toString();
			}
			request.setAttribute("errorType",errorType);
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "API", errLogMsg, cause, typeInfo, 1);
			return mapping.findForward("apiSettingsListPage");
		}else if("save".equals(updateButton)){
			String errLogMsg= "Error while updating API settings";
			int typeInfo = 1;
			String cause = "Not Defined";
			
			String errorType = "Success";
			DataObject updateAppDO = null;
			try{
				saveAPIAppDetails(f,request,"Update");
				errLogMsg= "API settings updated successfully";
				typeInfo = 2;
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications")));
			}
			catch(Exception e){
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new api Application.");
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.api.applications")),false);
				logger.log(Level.SEVERE," Exception while adding the api Application details : "+e);
				e.printStackTrace();
				errorType = "Exception";
				cause = e.toString();
			}
			request.setAttribute("errorType",errorType);
			try{
				setForAPISettings(request);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
				e.printStackTrace();
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "API", errLogMsg, cause, typeInfo, 2);
			return mapping.findForward("apiSettingsListPage");
		}
		
		// Fallback when no action or button matched: only the list is rebuilt.
		try{
			setForAPISettings(request);
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while setting values for the APISettings list page in the method setForAPISettings."+e);
			e.printStackTrace();
		}
		return mapping.findForward("apiSettingsListPage");
    }
	
	/**
	 * Follows DepartmentUser by USERID to DEPARTMENTUSERID, then User_DepartmentRoles to ROLEID,
	 * and loads that role's details.
	 */
	private void setRolePermissionsInFormForApp(Long appID,APISettingsForm f)throws Exception{
		Criteria appCrit = new Criteria(new Column("DepartmentUser", "USERID"), appID, QueryConstants.EQUAL);
		Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", appCrit, "DEPARTMENTUSERID");
		Criteria deptUserCrit = new Criteria(new Column("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, QueryConstants.EQUAL);
		Long roleID = (Long) DBUtilities.getInstance().getResultObject("User_DepartmentRoles", deptUserCrit, "ROLEID");
		logger.log(Level.INFO," deptUserID "+deptUserID);
		logger.log(Level.INFO," roleID "+roleID);
		DataObject roleDO = APIUtil.getRoleDetails(new Long(roleID.longValue()));
		// These stay empty strings when the role has no AaaRole or AaaImpliedRole rows, so the
		// form then shows no permissions.
		String woPermission = "";
		String solutionPermission = "";
		String accountsPermission = "";
		// sort the implied roles into comma separated permission lists per module
		if (roleDO.containsTable("AaaRole") && roleDO.containsTable("AaaImpliedRole")) {
			// Each implied role's name is fetched with its own query and sorted by substring,
			// tested in the order Requests, Solutions, Accounts, so a name containing two of them
			// goes to the first. Names are joined with a trailing comma: ViewRequests and
			// EditRequests give "ViewRequests,EditRequests,". Names matching none of the three are
			// dropped.
			Iterator it = roleDO.getRows("AaaImpliedRole");
			while(it.hasNext()){
				Row aceRow = (Row)it.next();
				Long permissionID = (Long) aceRow.get("IMPLIEDROLE_ID");
				Criteria permissionCrit = new Criteria(new Column("AaaRole", "ROLE_ID"), permissionID, QueryConstants.EQUAL);
				String permissionName = (String) DBUtilities.getInstance().getResultObject("AaaRole", permissionCrit, "NAME");
				if(permissionName.indexOf("Requests")!=-1){
					woPermission = woPermission + permissionName +",";
				}
				else if(permissionName.indexOf("Solutions")!=-1){
					solutionPermission = solutionPermission + permissionName +",";
				}
				else if(permissionName.indexOf("Accounts")!=-1){
					accountsPermission = accountsPermission + permissionName +",";
				}
			}
		}
		logger.log(Level.INFO," accountsPermission "+accountsPermission);
		logger.log(Level.INFO," solutionPermission "+solutionPermission);
		logger.log(Level.INFO," woPermission "+woPermission);
		f.setRequestPermission(woPermission);
		f.setSolutionPermission(solutionPermission);
		f.setAccountPermission(accountsPermission);
	}
	
	/**
	 * Publishes the apiUsers view to the request. Every caller wraps it in its own try block, so a
	 * failure here never changes a branch's outcome.
	 */
	private void setForAPISettings(HttpServletRequest request)throws Exception{
		AdminUtil.getInstance().setCVToRequest("apiUsers", request);
	}
	
	/**
	 * Packs the form into the map that APIUtil reads. It returns the application ID from
	 * addNewApiApp for "Add", or from updateApiApp for any other operation string.
	 */
	private Long saveAPIAppDetails(APISettingsForm form, HttpServletRequest request, String operation)throws Exception{
		Long returnAppID = null;
		
		String appName = form.getAppName();
        logger.log(Level.INFO,"appName : {0}",appName);
        String appdetailsID = form.getAppdetailsID();
        logger.log(Level.INFO,"appdetailsID : {0}",appdetailsID);
        String description = form.getDescription();
        logger.log(Level.INFO,"description : {0}",description);
        String requestPermission = form.getRequestPermission();
        logger.log(Level.INFO,"requestPermission : {0}",requestPermission);
        String solutionPermission= form.getSolutionPermission();
        logger.log(Level.INFO,"solutionPermission : {0}",solutionPermission);
        String accountPermission = form.getAccountPermission();
        logger.log(Level.INFO,"accountPermission : {0}",accountPermission);
		String[] assignedDepartments = form.getAllAssignedBU();
		logger.log(Level.INFO,"assignedDepartments : {0}",assignedDepartments);
		Vector deptIDs = new Vector();
		// Each entry is parsed with new Long, so a non-numeric ID throws NumberFormatException to
		// the caller. A null array falls back to the current department; an empty array gives an
		// empty vector with no fallback.
		if(assignedDepartments != null){
			for(int i=0;i<assignedDepartments.length;i++){
				Long deptID = new Long(assignedDepartments[i]);
				deptIDs.add(deptID);
				logger.log(Level.INFO,"All assignedDepartments : {0}",assignedDepartments[i]);
			}
		}
		else{
			// no departments chosen: fall back to the current department
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			deptIDs.add(departmentID);
			logger.log(Level.INFO,"assignedDepartment : {0}",departmentID);
		}
		// createdByID comes from the session and is put into the map for both add and update.
		Long createdByID = (Long) request.getSession().getAttribute("userID");	
		
		HashMap apiAppAddHash = new HashMap();
		apiAppAddHash.put("appName",appName);
		// Optional fields are added only when they are non-blank after trimming, but the untrimmed
		// value is stored. An absent key means the field was empty.
		if(description != null && !"".equals(description.trim())){
			apiAppAddHash.put("description",description);
		}
		if(requestPermission != null && !"".equals(requestPermission.trim())){
			apiAppAddHash.put("requestPermission",requestPermission);
		}
		if(solutionPermission != null && !"".equals(solutionPermission.trim())){
			apiAppAddHash.put("solutionPermission",solutionPermission);
		}
		if(accountPermission != null && !"".equals(accountPermission.trim())){
			apiAppAddHash.put("accountPermission",accountPermission);
		}
		// deptIDs is never null at this point, so the vector, possibly empty, is always put into
		// the map.
		if(deptIDs != null){
			apiAppAddHash.put("assignedDepartments",deptIDs);
		}
		apiAppAddHash.put("createdByID",createdByID);
		
		if("Add".equals(operation)){
			returnAppID = APIUtil.addNewApiApp(apiAppAddHash);
		}
		else{
			// Only updates carry appdetailsID, passed as the form's string value.
			apiAppAddHash.put("appdetailsID",appdetailsID);
			returnAppID = APIUtil.updateApiApp(apiAppAddHash);
		}
		return returnAppID;
	}
}
