/*
 * Imports requesters from an Active Directory server and reports progress by appending script-call
 * fragments to the ADI_PROGRESS session attribute. The constructor captures the domain, server,
 * credentials and chosen OUs. startImport reads the import options from JSON, clears the progress
 * text, and hands a map to ADHandler.processInformation together with an inner updater. It then
 * records the import time in GlobalConfig. The inner updater shares the four counters with the
 * outer instance and routes each change through updateCount, which formats the fragment that
 * updateImportStatus appends under the instance lock. startImport must run before any progress
 * call, since it stores the session those methods use.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ADImporter is used to import requesters from AD. 
 * Usually this is used when the requesters are bulk imported during the setup ui or from requester list view.
 *
 */
public class ADImporter
{
    private static Logger logger = Logger.getLogger(ADImporter.class.getName());
	
	/**
	 * Running totals shown in the UI; they start at zero and nothing resets them, so one instance
	 * tracks one import.
	 */
	private int totalRequestersCount=0;
	private int addedRequestersCount=0;
	private int updatedRequestersCount=0;
	private int failedRequestersCount=0;
	private HttpSession session=null;
	
	private String domainName;
	private String serverName;
	private String userName;
	private String passWord;
	private String[] selectedOUs;
	private boolean flushing=false;
	
	public ADImporter(Properties serverProperty, String[] selectedOUsList)
	{
		// Missing properties stay null; only userName and passWord are later replaced with empty
		// strings.
		domainName = serverProperty.getProperty("domainName");
		serverName = serverProperty.getProperty("serverName");
		userName = serverProperty.getProperty("userName");
		passWord = serverProperty.getProperty("userPassword");
		selectedOUs=selectedOUsList;
    }
	
	/**
	 * Imports requesters from AD and records the progress in the session.
	 * @param session a <code>HttpSession</code> a javax.servlet.http.HttpSession.
	 * @param inputJson a <code>JSONOBject</code> includes request data related to import
	 * @see javax.servlet.http.HttpSession
	 * @see org.json.JSONObject
	 */
	public void startImport(HttpSession session, JSONObject inputJson)
	{
		String importFromModule = null;
		String loginName = "";
		String userErrType = "Contact";
		String noLoginUserErr = "";
		String overwrite = "";
		Long departmentID = null;
		// Each option keeps its default when its key is absent; a JSONException on one key skips
		// the keys after it, since they share this try.
		try {
			if (inputJson.has("action")) {
				importFromModule = inputJson.getString("action");
				if("contact".equals(importFromModule)) {
					userErrType = "Support Rep";
				}
			}
			if (inputJson.has("login_name")) {
				loginName =  inputJson.getString("login_name");
			}
			if (inputJson.has("department_id")) {
				departmentID = inputJson.getLong("department_id");
			}
			if (inputJson.has("err_message")) {
				noLoginUserErr = inputJson.getString("err_message");
			}
			if (inputJson.has("overwrite")) {
				overwrite = inputJson.getString("overwrite");
			}
		} catch (JSONException je) {
			logger.log(Level.INFO,"JSON Exception while retreiving data from input json  {0}",je);
		}
		// The session must be stored before the first updateCount, because updateImportStatus
		// reads and writes it; removing ADI_PROGRESS first makes the text restart with code 0 and
		// the server name.
		this.session = session;
		session.removeAttribute("ADI_PROGRESS");
		updateCount(0,serverName,"");
		try
		{ 
            if(userName == null) userName ="";
            if(passWord == null) passWord ="";

            HashMap<String, Object> userNDomainInfo = new HashMap<String, Object>();
            userNDomainInfo.put("UserName", userName);
			userNDomainInfo.put("ServerName", serverName);
			userNDomainInfo.put("DomainName", domainName);
			userNDomainInfo.put("Password", passWord);
			userNDomainInfo.put("OUsArray",selectedOUs);
			userNDomainInfo.put("DepartmentId", departmentID);
			userNDomainInfo.put("TechOrContact", importFromModule);
			userNDomainInfo.put("LoginName", loginName);
			userNDomainInfo.put("Overwrite", overwrite);
			// Unlike the keys above, the four has_ flags are read with get, which throws
			// JSONException when a key is missing; that lands in the generic catch and reports
			// "Unknown Error". A non-String value fails the cast the same way.
			String hasEmail = (String) inputJson.get("has_email");
			String hasMobile = (String) inputJson.get("has_mobile");
			String hasPhone = (String) inputJson.get("has_phone");
			String hasJobTitle = (String) inputJson.get("has_job_title");
			// Only the exact string "true" enables an attribute; "TRUE", "yes" or a null value all
			// give false.
			userNDomainInfo.put("has_email", "true".equals(hasEmail) ? true : false);
			userNDomainInfo.put("has_mobile", "true".equals(hasMobile) ? true : false);
			userNDomainInfo.put("has_phone", "true".equals(hasPhone) ? true : false);
			userNDomainInfo.put("has_job_title", "true".equals(hasJobTitle) ? true : false);
			logger.log(Level.INFO, "user and domain info for import AD User :  {0}", userNDomainInfo);
			Hashtable ht = ADHandler.processInformation(userNDomainInfo, new RequestersImportUpdater());
			// An ERROR_MESSAGE from the handler is reported as code 5; otherwise a TOTAL of "0"
			// reports the caller's err_message as code 6. A null result adds nothing more.
			if (ht != null) {
				String errorMessage = (String) ht.get("ERROR_MESSAGE");
				String totalCount = (String) ht.get("TOTAL");
				if (errorMessage != null) {
					updateCount(5,"",errorMessage);
				} else if("0".equals(totalCount)) {
					updateCount(6,"",noLoginUserErr);
				}
			}

			// The import time is stored even when the handler returned an error message, but not
			// when an exception was thrown.
			updateADImportTime();
		}
		catch(ServiceDeskException sde)
		{
			// The error code is mapped to display text, and code 5 shows that text in the progress
			// stream.
			String exceptionStr = getErrorMessage(sde.getErrorCode());
			updateCount(5,"",exceptionStr);
			logger.log( Level.SEVERE,"Service Desk Exception occurred while importing users from AD ",sde);
		}
		catch(Exception e)
		{
			logger.log( Level.SEVERE,"Exception occurred while importing users from AD ",e);
			updateCount(5,"","Unknown Error");
		}		
	}
	
	/**
	* An Implementation of RequestersCountUpdater to update the count to respective session variables. 
	* Usually this is used to show the counts and errors in the UI. 
	*
	*/
	 class RequestersImportUpdater implements RequestersCountUpdater
	 {

		public RequestersImportUpdater() {
		}
		
		/**
		 * Callbacks used by ADHandler during the import; each one bumps the shared counter of the
		 * enclosing ADImporter and appends its new value, so the counts add up over the whole
		 * import.
		 */
		public void setTotalRequestersCount(int requesters)
		{
			totalRequestersCount=requesters;
			updateCount(1,"","");
		} 
		
		public void upDateAddedRequestersCount(String requester)
		{
			addedRequestersCount++;
			updateCount(2,requester,"");
			
		} 
		
		public void upDateOverWrittenRequestersCount(String requester)
		{
			updatedRequestersCount++;
			updateCount(3,requester,"");
			
		} 
		
		public void upDateFailedRequestersCount(String requester)
		{
			failedRequestersCount++;
			updateCount(4,requester,"");
		} 
	}
	
	/**
	 * Used to update the count to respective session variables. 
	 * Usually this is used to show the counts and errors in the UI.
	 * 
	 * @param counter a <code>integer</code> initial code for dynamic ui
	 * @param entity a <code>String</code> user name that will be added in the ui
	 * @param errMsg a <code>String</code> error message that will be displayed in the ui
	 */
	private void updateCount(int counter, String entity, String errMsg)
	{
		// Both values are escaped before they go inside the single-quoted arguments. A null errMsg
		// stays null and is concatenated as the text null. entity has no null check, so callers
		// pass "" instead of null.
		entity = DBUtilities.getEscapedString(entity);
		errMsg = errMsg == null ? null : DBUtilities.getEscapedString(errMsg);
		// Codes 0 to 6 each append one fragment; after the second added requester named user1,
		// case 2 appends " updateCount(2,2,'user1','dummy'); ". Any other code appends nothing.
		switch (counter) {
			// Code 0 carries the server name in the entity slot with a count of 0.
			case 0 : updateImportStatus(" updateCount(0, 0,'"+entity+"','dummy'); ");						 
					 break;
			case 1 : updateImportStatus(" updateCount(1,"+totalRequestersCount+",'dummy','dummy'); ");
					 break;
			case 2 : updateImportStatus(" updateCount(2,"+addedRequestersCount+",'"+entity+"','dummy'); ");
					 break;
			case 3 : updateImportStatus(" updateCount(3,"+updatedRequestersCount+",'"+entity+"','dummy'); ");
					 break;
			case 4 : updateImportStatus(" updateCount(4,"+failedRequestersCount+",'"+entity+"','dummy'); ");
					 break;
			case 5 : updateImportStatus(" updateCount(5, 0,'dummy', '"+errMsg+"'); "); 
					 break;
			case 6 : updateImportStatus(" updateCount(6, 0, 'dummy', '"+errMsg+"'); "); 
					 break;
		}
	 }
	
	/**
	 * Used to get error message for some errorCode.
	 * 
	 * @param errorCode a <code>integer</code> code
	 * 
	 * @return String error message
	 */
	String getErrorMessage(int errorCode)
	{
		String exceptionStr="";
		try
		{
			exceptionStr = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
		}catch(Exception e)
		{
			// exceptionStr is still empty at this point, so the result is exactly "Unknown Error".
			exceptionStr+="Unknown Error";
			logger.log( Level.INFO,"Exception while getting error message   {0}",e);
		}
		return exceptionStr;
	}
	/**
	 * Stores the time of the last AD user import in GlobalConfig.
	 */
	private void updateADImportTime() {
		try {
			// The setting is keyed by category AD_User_Import and parameter Last_Import; the value
			// is epoch milliseconds stored as a decimal string.
			Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "AD_User_Import", QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Last_Import", QueryConstants.EQUAL);
			DataObject importDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig",crit1.and(crit2));
			Long currentTime = System.currentTimeMillis();
			// An existing row is updated in place, otherwise a new row is added, so later imports
			// overwrite the same entry.
			if(!importDO.isEmpty() && importDO.containsTable("GlobalConfig")) {
				Row row = importDO.getFirstRow("GlobalConfig");
				row.set("PARAMVALUE", currentTime+"");
				importDO.updateRow(row);
				ResourcesUtil.getInstance().getPersistenceRemote().update(importDO);
			} else {
				DataObject newDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row r1 = new Row("GlobalConfig");  
				r1.set("CATEGORY", "AD_User_Import");
				r1.set("PARAMETER", "Last_Import");
				r1.set("PARAMVALUE", currentTime+"");
				newDO.addRow(r1);
				ResourcesUtil.getInstance().getPersistenceRemote().add(newDO);
				
			}
		} catch(Exception e) {
			logger.log( Level.INFO,"!!! Exception while updating Last Ad Info  {0}",e.getMessage());
		}
	}
	
	private StringBuffer getOperations()
	{
		// A null or empty attribute starts a new buffer; otherwise the existing text is copied and
		// extended.
		String str = (String)session.getAttribute("ADI_PROGRESS");
		if ((str == null) || (str.equals("")))
		{
			return new StringBuffer();
		}
		return new StringBuffer(str);
	}
	
	private void setOperations(StringBuffer sb)
	{
		session.setAttribute("ADI_PROGRESS",sb.toString());
	}
	
	/**
	 * synchronized on this instance makes the read, append and write of ADI_PROGRESS one step for
	 * calls on the same importer; a second importer sharing the session does not take this lock.
	 */
	public synchronized void updateImportStatus(String str)
	{
		StringBuffer sb = getOperations();
		logger.log(Level.INFO,"ADImporter.updateImportStatus >>>   {0}",str);
		   sb.append(str);
		   setOperations(sb);
		}
}
