/*
 * Handles the Struts admin page for Active Directory settings: turning AD authentication on or
 * off, the periodic AD import schedule, the local password given to imported users, and
 * pass-through (SSO) login backed by a computer account in the domain. execute dispatches on the
 * "action" parameter and the form's save value, then always refreshes the page state from the
 * database before choosing a forward. The SSO path runs Windows scripts through cscript, collects
 * their output with two reader threads, and classifies that text to decide success and to fill
 * request attributes. The instance fields errMsg and sql are shared between execute and the helper
 * methods it calls.
 */
package com.calvodex.supportcenter.activedirectory.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activedirectory.form.ActiveDirectoryForm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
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
 * Struts action for the Active Directory admin page; the errMsg field carries the current error
 * text from helper methods back to execute, and sql caches the schedule query after its first use.
 */
public class ActiveDirectoryAction extends Action{
	private static Logger logger = Logger.getLogger(ActiveDirectoryAction.class.getName());
	/**
	 * Built once by createSQLforPeriodicSchedule and reused on later requests; stays null until AD
	 * sync is first seen as enabled.
	 */
	private SelectQueryImpl sql = null;	
    /**
     * Error text for the current request: execute resets it, setSSODetails and executeVbsFile set
     * it, and a non-empty value picks the failure message and forward.
     */
    String errMsg = "";	
	/**
	 * Drains the process's standard output on its own thread so the script cannot block on a full
	 * pipe while the error stream is read elsewhere.
	 */
	private static class InputStreamThread extends Thread{
		Process p = null;
        /**
         * Volatile so the polling thread in readInputStream sees the final text and completion
         * flag written by this thread.
         */
        volatile String output = null;
        volatile boolean completed = false;
		public InputStreamThread(Process p,String output){
			this.p = p;
			this.output = output;
		}
		public void run(){
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line = null;
				while( (line = br.readLine()) != null){
	    			// Each line is appended with a trailing newline, so callers match on
	    			// substrings, never on line positions.
	    			output += line + "\n";
				}
				br.close();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Set in finally so the poller stops waiting even when reading fails.
				completed = true;
			}
		}
	}
	/**
	 * Same as InputStreamThread but for the process's error stream, so both pipes are drained at
	 * once.
	 */
	private static class ErrorStreamThread extends Thread{
		Process p = null;
	    volatile String output = null;
	    volatile boolean completed = false;
		public ErrorStreamThread(Process p,String output){
			this.p = p;
			this.output = output;
		}
		public void run(){
			try{
				BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String line = null;
				while( (line = err.readLine()) != null){	    			
					output += line + "\n";
				}
				err.close();	    			
			}catch(Exception exp){
				exp.printStackTrace();
			}finally{
				completed = true;
			}
		}
	}
   
    /**
     * Synchronized, so requests through this action instance run one at a time and never
     * interleave writes to errMsg or sql.
     */
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
    	errMsg = "";
    	request.setAttribute("tabName" , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
    	boolean isADAuthentication = false;
    	boolean isSSOEnable = false;    	
    	request.setAttribute("task","activeDirectory");
    	String action = request.getParameter("action");    	
		// Password reset for the computer account is served before the demo check and without
		// touching the form; it returns straight to the ResetPassword view.
		if("resetCompAcctPwd".equals(action)){
			String compAcctName = request.getParameter("acct");
			String domain = request.getParameter("domainName");			
			// When no acct parameter is sent, falls back to the acctName request attribute.
			if ((compAcctName == null) || "".equals(compAcctName)) {
				compAcctName = (String)request.getAttribute("acctName");
			}
			String newPwd = request.getParameter("newPwd");
			logger.log(Level.INFO, "domain--->"+domain+"--compAcctName-->"+compAcctName);			
			// updateDB is true here, so the new password is also saved into JespaConfiguration; on
			// failure the manual cscript command is put on the request.
			boolean ret = resetCompAcctPwd(request, domain, compAcctName, newPwd,true);
			if(!ret) {
				request.setAttribute("resetCommand", "cscript SetComputerPass.vbs "+compAcctName+" /p "+newPwd+" /d "+domain);
			} else {
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().
						getResourceBundle(request).getString("sdp.admin.compacct.resetpwd.success"));
			}			
			return mapping.findForward("ResetPassword");
		}
    	
		// Demo builds stop here with an "operation not supported" message, before any setting is
		// read or changed.
		if(SDDataManager.getInstance().isDemoBuild()){
			logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
			errMsg = "Active Directory Authentication is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
			request.setAttribute("operation_not_supported", errMsg);
			return mapping.findForward("ActiveDirectory");
		}
		ADAuthenticationUtil authUtil = null;
		// A failure to read the current AD status is only logged; isADAuthentication then stays
		// false.
		try{
			authUtil = ADAuthenticationUtil.getInstance();
			isADAuthentication = authUtil.isADAuthenticationEnabled();
		}catch(Exception ex){
			logger.log(Level.INFO, "Exception in AD Util instance {0}" , ex.getMessage());
			ex.printStackTrace();
		}
    	final ActiveDirectoryForm adForm = (ActiveDirectoryForm)form;
    	String save = adForm.getSave();
		// For SystemLogs
    	String successMsg = "";
    	String errLogMsg = "";
		String cause = "Not Defined";
		// Starts at 1 and becomes 2 once the chosen save succeeds; it is passed to the system log
		// and also picks the pass-through suffix wording near the end.
		int typeInfo = 1;   
		DataObject aduserDO = null;
		if("saveADAuth".equals(save)){			
			try{
				// A missing adauth parameter (unchecked box) means disable.
				String enableADAuth = request.getParameter("adauth");
				logger.log(Level.INFO, "enable Ad Auth  "+enableADAuth);
				if(enableADAuth == null){
					// The error text is set before the call, so if disabling throws, the system
					// log records this message; on success it is replaced below.
					errLogMsg = "Error while disabling <b>Active Directory Authentication</b>";
					ADAuthenticationUtil.getInstance().enableDefaultAuthentication();
					adForm.setStatus("Disabled");
					isADAuthentication = false;
					typeInfo = 2;
					successMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.disable.success");
					errLogMsg = "<b>"+successMsg+"</b>";
				}else{
					// Fetches at most one ADUser row with Range(1, 1); enabling is allowed only
					// when at least one user has been imported. The result is kept in aduserDO so
					// the import check below need not query again.
					SelectQueryImpl sqi = new SelectQueryImpl(new Table("ADUser"));
					Range range = new Range(1, 1);
					sqi.setRange(range);	        
					sqi.setCriteria(null);
					sqi.addSelectColumn(Column.getColumn("ADUser","USERID"));	
					aduserDO = DataAccess.get(sqi);
					if (aduserDO.containsTable("ADUser")) {
						ADAuthenticationUtil.getInstance().enableADAuthentication();
						adForm.setStatus("Enabled");
						isADAuthentication = true;
						successMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.enable.success");
						errLogMsg = "<b>Active Directory Authentication is</b> enabled";
						typeInfo = 2;
						errMsg = "";
					}else{
						errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.enable.failure.incorrectdomaincontroller");
						cause = errMsg;
					}
				}
			}catch(Exception e){
				logger.log(Level.SEVERE,"Exception orrured while setting the AD Authentication status ",e);
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.enable.failure.defaulterror");
				cause = errMsg;
			}
		}
		else if("saveSchedule".equals(save)){
			errLogMsg= "";
			String isADSync = adForm.getIsADSync();
			String syncInterval = adForm.getSynchronizeInDays();
			String taskTemplateName="ADSyncronizationTemplate";
			try{
				if("true".equalsIgnoreCase(isADSync)){
					// The form gives days, the task takes hours, e.g. "7" becomes 7 * 24 = 168
					// with unit Hours. A non-numeric value throws here and ends in the schedule
					// failure message.
					Long time_period = new Long(syncInterval);
					time_period=time_period*24;
					String timeUnit = "Hours";
					// Set before resuming or suspending so a failure leaves the "Error while ..."
					// text for the system log written just after this block.
					errLogMsg = "Error while enabling schedule AD import ";
					AdminUtil.getInstance().resumeTask(taskTemplateName,time_period,timeUnit);
					errLogMsg = "AD import schedule enabled and it will import every "+syncInterval+" day(s)";
				}else{
					errLogMsg = "Error while disabling schedule AD import ";
					AdminUtil.getInstance().suspendTask(taskTemplateName);
					errLogMsg = "AD import schedule disabled successfully";
				}
				typeInfo = 2;
				adForm.setSynchronizeInDays(syncInterval);
				successMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.schedulescan.success");
			}catch(Exception adSyncExp){
				logger.log(Level.SEVERE,"Exception occured while updating ADSyncronizationSchedule ",adSyncExp);
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.activedirectory.schedulescan.failure");
				cause = errMsg;
			}	        
			// The schedule branch writes its own system log entry; the common logging near the end
			// skips saveSchedule and savePassword.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin",
					"Active Directory", errLogMsg, cause, typeInfo, 2);
		}
		else if("savePassword".equals(save)){
			try{
				String localAuthPassword = adForm.getLocalAuthPassword();
				String preDefinedPassword = adForm.getPreDefinedPassword();
				// Encrypts the predefined password only when the predefined option is chosen and a
				// value was entered.
				if(!"randomPassword".equals(localAuthPassword) && preDefinedPassword != null && !"".equals(preDefinedPassword)){
					preDefinedPassword = ServicesUtil.getInstance().getEncriptedValue(preDefinedPassword);	
				}
				// With no predefined value the literal "Random Password" is stored; that marker is
				// what the form-population step below reads back.
				localAuthPassword = (preDefinedPassword != null && !"".equals(preDefinedPassword)) ? preDefinedPassword : "Random Password";
				ResourcesUtil.getInstance().setGlobalConfigDetails("ADImport", "LocalAuthPassword", localAuthPassword);
				// For SystemLogs
				typeInfo = 2;
				successMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.adsettings.localauth.savepassword.success");
			}catch(Exception adSyncExp){
				logger.log(Level.SEVERE,"Exception occured while saving local authentication password for AD Users ",adSyncExp);
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.adsettings.localauth.savepassword.failure");
				cause = errMsg;
			}	        
		}

		// For checking AD Imported or not
		try{
			// Queries only when the saveADAuth branch has not already loaded the row; the
			// isADImported attribute is set only when an ADUser row exists.
			if(aduserDO == null){
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("ADUser"));
				Range range = new Range(1, 1);
				sqi.setRange(range);	        
				sqi.setCriteria(null);
				sqi.addSelectColumn(Column.getColumn("ADUser","USERID"));	
				aduserDO = DataAccess.get(sqi);
			}
			if (aduserDO.containsTable("ADUser")) {
				request.setAttribute("isADImported", true);
			}else{            
				logger.log(Level.INFO, "Users have not been imported yet. So automatic AD syncronization will be disabled");	            
			}
		}catch(Exception adImpExp){
			logger.log(Level.SEVERE,"Exception occured while setting the isADImported parameter",adImpExp);
		}        
		// For checking timed  sync is enabled or not
		if (AdminUtil.getInstance().isScheduleEnabled("ADSyncronizationTemplate")){
			adForm.setIsADSync("true");
			logger.log(Level.INFO, "ADSyncronizationSchedule is Enabled");
		}else{
			adForm.setIsADSync("false");
			logger.log(Level.INFO, "ADSyncronizationSchedule is Disabled");
		}
		logger.log(Level.INFO, "isADSync : "+adForm.getIsADSync());
		//getting scheduled period
		if(adForm.getIsADSync().equalsIgnoreCase("true")) {
			if(sql==null){
				createSQLforPeriodicSchedule();            
			}
			// Reads the Periodic row of ADSyncronizationSchedule and converts hours back to days,
			// e.g. 168 / 24 = 7; integer division drops any remainder.
			DataObject formDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
			Row periodicRow = formDO.getRow("Periodic");
			if(periodicRow != null){    
				Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
				timePeriod = timePeriod/24;
				logger.log(Level.INFO, "Time period is "+timePeriod);            
				adForm.setSynchronizeInDays(timePeriod.toString());
			}else{
				logger.log(Level.FINE, "no period specified. Setting to null");
				adForm.setSynchronizeInDays("");
			}
		}else{
			logger.log(Level.FINE, "IsADSync is false. Setting period to null");
			adForm.setSynchronizeInDays("");
		}
		
		logger.log(Level.FINE, "is active directory authenticated  " + isADAuthentication);
		if (isADAuthentication) {
			// SSO details are saved only on an AD-auth save with the ssostatus box checked; any
			// exception marks AD authentication off for the rest of this request and sets the
			// download-script message.
			if("saveADAuth".equals(save) && "on".equals(request.getParameter("ssostatus"))){
				try {
					isSSOEnable = setSSODetails(request);
				}
				 catch (Exception e) {
					e.printStackTrace();
					isADAuthentication = false;
					errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.sd.download.script");
				}
			
			}
			// Turns the stored SSO status on whenever the box is checked and it is not already on,
			// independent of what setSSODetails returned.
			if("on".equals(request.getParameter("ssostatus")) && (getSSOStatus()!=true)) {
				updateSSO("enable",request.getSession());
			} else if(getSSOStatus() && "saveADAuth".equals(save) && !"on".equals(request.getParameter("ssostatus"))){
				isSSOEnable = false;
			}
			request.setAttribute("isADAuthentication", "true");
		}
		
		//Getting saved password for sending it to form
		String localAuthPassword = ServiceDeskUtil.getInstance().getGlobalConfigValue("ADImport", "LocalAuthPassword");   
		// Maps the stored value to the radio choice: the "Random Password" marker selects
		// randomPassword, anything else selects preDefinedPsd.
		if("Random Password".equals(localAuthPassword)){
			adForm.setLocalAuthPassword("randomPassword");
		}else{
			adForm.setLocalAuthPassword("preDefinedPsd");
			request.setAttribute("preDefinedPsd", "preDefinedPsd");
		}
		// For SystemLogs
		if(save != null){
			// On an AD-auth save without SSO success, SSO is switched off and the log text gains a
			// pass-through suffix whose wording depends on whether the save succeeded.
			if (!isSSOEnable && "saveADAuth".equals(save)) {
				updateSSO("disable",request.getSession());
				if(typeInfo == 2) {
					errLogMsg += " and <b>Pass-through Authentication</b> disabled";
				} else {
					errLogMsg += " and <b>Pass-through Authentication</b>";
				}
			} else if(isSSOEnable && getSSOStatus()){
				if(typeInfo == 2) {
					errLogMsg += " and <b>Pass-through Authentication</b> enabaled";
				} else {
					errLogMsg += " and <b>Pass-through Authentication</b>";
				}
				successMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.ad.sso.saved");
			}
			// Only saves other than saveSchedule and savePassword are logged here, since
			// saveSchedule logs itself above.
			if (!"saveSchedule".equals(save) && !"savePassword".equals(save)){
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						"Active Directory", errLogMsg, cause, typeInfo, 2);
			}
		}
		request.setAttribute("isSSOEnabled", isSSOEnable);
		//Populating Domains details 
		DataObject jespaConfigDO = DataAccessUtil.getInstance().get("JespaConfiguration", (Criteria)null);		
		// Copies the saved pass-through settings to the request for the page: domain, account, DNS
		// servers, bind string and, when present, the DNS site.
		if(jespaConfigDO!=null && jespaConfigDO.size("JespaConfiguration")>=0){
			Criteria crit1 = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.domainname", QueryConstants.EQUAL);
			Criteria crit2 = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.service.acctname", QueryConstants.EQUAL);			
			Criteria crit6 = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.dns.servers", QueryConstants.EQUAL);
			Criteria crit7 = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.bindstr", QueryConstants.EQUAL);
			Criteria crit8 = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.dns.site", QueryConstants.EQUAL);
			Row jespaCredRow1 = jespaConfigDO.getRow("JespaConfiguration",crit1);
			Row jespaCredRow2 = jespaConfigDO.getRow("JespaConfiguration",crit2);			
			Row jespaCredRow6 = jespaConfigDO.getRow("JespaConfiguration",crit6);
			Row jespaCredRow7 = jespaConfigDO.getRow("JespaConfiguration",crit7);
			Row jespaCredRow8 = jespaConfigDO.getRow("JespaConfiguration",crit8);
			request.setAttribute("selectDomain", jespaCredRow1.get("JESPACONFIG_VALUE"));
			String acctName = (String)jespaCredRow2.get("JESPACONFIG_VALUE");
			// The stored account has the form name$@BIND, e.g. "SDPSSO$@DC1.CORP.LOCAL"; the regex
			// splits on the literal "$@" and keeps "SDPSSO".
			String acct[] = acctName.split("\\$\\@");
			request.setAttribute("acctName", acct[0]);
			request.setAttribute("dnsServerIP", jespaCredRow6.get("JESPACONFIG_VALUE"));
			request.setAttribute("bindStr", jespaCredRow7.get("JESPACONFIG_VALUE"));
			if(jespaCredRow8!=null){
				request.setAttribute("dnssite", jespaCredRow8.get("JESPACONFIG_VALUE"));
			}
			adForm.setDomainName((String)jespaCredRow1.get("JESPACONFIG_VALUE"));
		}
		
		// With no save, the settings page is shown and isSSOEnabled is taken from the stored
		// status; after a save, the ADSuccess forward carries either the success message (only
		// when errMsg is empty and a success text exists) or the error.
		if (save == null) {
			if(getSSOStatus()){				
				request.setAttribute("isSSOEnabled", true);
			}
			return mapping.findForward("ActiveDirectory");
		} else if ("".equals(errMsg) && !"".equals(successMsg) && save != null) {
			ServiceDeskUtil.addSuccessMessage(request, successMsg);
			return mapping.findForward("ADSuccess");
		} else if(!"".equals(errMsg)){
			ServiceDeskUtil.addFailureMessage(request, errMsg, false);
			return mapping.findForward("ADSuccess");	
		}
		return mapping.findForward("ADSuccess");
	}
    
    /**
     * True only for the exact stored value "true" of the SSO STATUS global setting.
     */
    private boolean getSSOStatus() throws Exception {
		String ssoStatus = ServiceDeskUtil.getInstance().getGlobalConfigValue("SSO", "STATUS");	
		if("true".equals(ssoStatus)) {
			return true;			
		} else {
			return false;
		} 
	}  
    /**
     * Writes the SSO STATUS global setting as "true" or "false" and mirrors it in the session's
     * SSO_ENABLED attribute; disabling also drops LOGGED_USER and LOGGED_DOMAIN from the session.
     * An existing SSO category is updated in place; otherwise the row is added inside a user
     * transaction.
     */
    private void updateSSO(String operation,HttpSession session) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SSO", QueryConstants.EQUAL);
		DataObject ssoDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", crit);
		Row globalRow = new Row("GlobalConfig");
		globalRow.set("CATEGORY", "SSO");
		globalRow.set("PARAMETER", "STATUS");
		if(ssoDO.containsTable("GlobalConfig") && !ssoDO.isEmpty()) {
			if("disable".equals(operation)) {
				globalRow.set("PARAMVALUE", "false");
				session.setAttribute("SSO_ENABLED", "false");
				session.removeAttribute("LOGGED_USER");
				session.removeAttribute("LOGGED_DOMAIN");
			} else {
				globalRow.set("PARAMVALUE", "true");
				session.setAttribute("SSO_ENABLED", "true");
			}
			ssoDO.updateRow(globalRow);
			ResourcesUtil.getInstance().getPersistenceRemote().update(ssoDO);
		} else {
			if("disable".equals(operation)) {
				globalRow.set("PARAMVALUE", "false");
				session.setAttribute("SSO_ENABLED", "false");
				session.removeAttribute("LOGGED_USER");
				session.removeAttribute("LOGGED_DOMAIN");
			} else {
				globalRow.set("PARAMVALUE", "true");
				session.setAttribute("SSO_ENABLED", "true");
			}
			ssoDO.addRow(globalRow);
			ResourcesUtil.getInstance().getUserTransaction().begin();
			ResourcesUtil.getInstance().getPersistenceRemote().add(ssoDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
    }
    
    /**
     * Builds the cached query joining Schedule to Periodic on SCHEDULE_ID for the schedule named
     * ADSyncronizationSchedule, and logs its SQL; an exception is only logged.
     */
    private void createSQLforPeriodicSchedule(){
        try{
            sql = new SelectQueryImpl(new Table("Schedule"));        
            sql.addSelectColumn(Column.getColumn("Schedule", "*"));        
            sql.addSelectColumn(Column.getColumn("Periodic", "*"));
            String[] baseTableColumns={"SCHEDULE_ID"};
            String[] referencedTableColumns={"SCHEDULE_ID"};
            Join join = new Join("Schedule", "Periodic", baseTableColumns,
                    referencedTableColumns, Join.INNER_JOIN);
            sql.addJoin(join);
            Criteria cr = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ADSyncronizationSchedule",QueryConstants.EQUAL);
            sql.setCriteria(cr);
            String sqlStr = RelationalAPI.getInstance().getSelectSQL(sql);
            logger.logp(Level.INFO, "ActiveDirectoryAction", "createSQLforPeriodicSchedule", "\nSQL query is :" + sqlStr);            
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while preparing SQL statement", e);
        }
    }
    /**
     * Validates the pass-through form, optionally creates the computer account in AD through
     * CreateComputerAccount.vbs, then rewrites every JespaConfiguration row. Returns false with
     * errMsg set on missing fields, a domain without imported AD and login info, or a script
     * error; on failure it also puts manual cscript commands on the request.
     */
    private boolean setSSODetails(HttpServletRequest request) throws Exception { 
    	String domainController = null;		
		String domainLoginName = null;
		String password = null;
		String domainName = request.getParameter("domainName");		
		String compAcct = request.getParameter("compacctname");		
		String acctPwd = request.getParameter("acctpassword");		
		String dnsServerIP = request.getParameter("dnsServerIP");		
		String bindStr = request.getParameter("bindStr");
		String site = request.getParameter("site");
		String pwdChanged = request.getParameter("changePwd");
		String domainChanged = request.getParameter("domainchanged");
		String compAcctChanged = request.getParameter("compacctchanged");
		// Trims the required fields; domain, account, bind string and DNS server must be
		// non-empty, while site may be left empty.
		domainName = domainName.trim();
		compAcct = compAcct.trim();
		acctPwd = acctPwd.trim();
		dnsServerIP = dnsServerIP.trim();
		bindStr = bindStr.trim();
		String enctAcctPwd = "";
		String fullAcctName = "";
		if("".equals(domainName) || "".equals(compAcct) || "".equals(bindStr) || "".equals(dnsServerIP)) {
			errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.mandatory");
			return false;
		}
		DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);		
		DataObject jespaConfigDO = DataAccessUtil.getInstance().get("JespaConfiguration", (Criteria)null);
		// Starts from the stored encrypted password when configuration rows exist; when the table
		// is absent (size -1) the submitted password is encoded instead.
		if(jespaConfigDO.size("JespaConfiguration")>0) {
			Criteria cr = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.service.password", QueryConstants.EQUAL);
			enctAcctPwd = (String)jespaConfigDO.getValue("JespaConfiguration", "JESPACONFIG_VALUE",cr);
			Criteria cr1 = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.service.acctname", QueryConstants.EQUAL);
			fullAcctName = (String)jespaConfigDO.getValue("JespaConfiguration", "JESPACONFIG_VALUE",cr1);
		} else if(jespaConfigDO.size("JespaConfiguration")==-1) {
			enctAcctPwd = Encoder.convertToNewBase(acctPwd.trim());
		}
		logger.log(Level.INFO,"is password changed :"+pwdChanged);			
		// A changePwd flag other than "false" replaces the stored password with the newly
		// submitted one.
		if((pwdChanged != null && pwdChanged != "" && !pwdChanged.equals("false")) && (acctPwd != null)) {
			enctAcctPwd = Encoder.convertToNewBase(acctPwd.trim());
		}			
		if (dObject.isEmpty() || !dObject.containsTable("SDActiveDirectoryInfo")
        		|| !dObject.containsTable("DomainLoginInfo")) {            
		            String msg = "Domain : " + domainName + " - No Data available";
		            logger.log(Level.INFO, msg);
					errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.ad.sso.importreq.failure");
					return false;
		}
		// The domain controller comes from SDActiveDirectoryInfo and the domain login from
		// DomainLoginInfo; the domain password, stored encoded, is decoded only when PasswordInfo
		// exists.
		if (dObject.containsTable("SDActiveDirectoryInfo")) {
			Row row = dObject.getRow("SDActiveDirectoryInfo");
			domainController = (String) row.get("SERVER_NAME");
		}
		if(dObject.containsTable("DomainLoginInfo")) {
			Row row = dObject.getRow("DomainLoginInfo");
			domainLoginName = (String) row.get("DOMAINLOGINNAME");
			if(dObject.containsTable("PasswordInfo")) {
				 row = dObject.getRow("PasswordInfo");
				password = (String) row.get("DOMAINPASSWORD");
				password = Encoder.convertFromBase(password);
			}
		}
		
		
		
		// Fixed argument order for the scripts: computer account, its password, domain, domain
		// controller, domain login, domain password; a slot whose value is empty stays null.
		String[] args = new String[6];
		args[0] = compAcct;
		if (acctPwd != null && !acctPwd.equals("")) {
			args[1] = acctPwd;
		}
		if (domainName != null && !domainName.equals("")) {
			args[2] = domainName;
		}
		if (domainController != null && !domainController.equals("")) {
			args[3] = domainController;
		}
		if (domainLoginName != null && !domainLoginName.equals("")) {
			args[4] = domainLoginName;
		}
		if (password != null && !password.equals("")) {
			args[5] = password;
		}
		for(int p=0; p<args.length; p++){
		// positions 1 and 5 hold passwords
		logger.log(Level.FINE, "args is : "+((p == 1 || p == 5) ? "********" : args[p])); 
		}
		// Script path is relative to the working directory:
		// <user.dir>/../server/default/conf/scripts/CreateComputerAccount.vbs.
		String vbsFile = System.getProperty("user.dir")+File.separator+".."+File.separator+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"scripts"+File.separator+"CreateComputerAccount.vbs";		
		boolean ret;
		// The account is created in AD only when the page flags a changed domain or computer
		// account; otherwise the stored account name is passed to the page and the step counts as
		// successful.
		if (((domainChanged != null && !"".equals(domainChanged)) && !domainChanged.equals("false")) || 
								((compAcctChanged != null && !"".equals(compAcctChanged)) && !compAcctChanged.equals("false"))) {
			logger.log(Level.INFO, "domain or computer acct changed..hence calling vb script");
			ret = executeVbsFile(vbsFile, args, request);
		} else {
			if(jespaConfigDO.size("JespaConfiguration")>0) {
				Criteria cr = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.service.acctname", QueryConstants.EQUAL);
				Row jespaRow = jespaConfigDO.getRow("JespaConfiguration", cr);
				String acct = (String)jespaRow.get("JESPACONFIG_VALUE");
				request.setAttribute("compAcctName", acct);
			}
			ret = true;
		}
		
		logger.log(Level.INFO,"Return from VBScript is:"+ret);
		
		ArrayList keyList = new ArrayList(9);
		ArrayList valueList = new ArrayList(9);
		List tableName = new ArrayList(1);
		// Stored account is the name, "$@" and the upper-cased bind string, e.g. "SDPSSO" with
		// "dc1.corp.local" gives "SDPSSO$@DC1.CORP.LOCAL".
		fullAcctName = compAcct+"$@"+bindStr.toUpperCase();
		// Keys and values pair by index; ten entries each, 0 through 9, which the insert loop
		// below walks.
		keyList.add(0,"jespa.bindstr");
		keyList.add(1,"jespa.service.acctname");
		keyList.add(2,"jespa.service.password");
		keyList.add(3,"jespa.dns.servers");
		keyList.add(4,"jespa.account.canonicalForm");
		keyList.add(5,"jespa.log.level");
		keyList.add(6,"jespa.domainname");
		keyList.add(7,"jespa.fallback.location");
		keyList.add(8,"jespa.dns.site");
		keyList.add(9,"jespa.msrpc.useNamedPipe");
		
		valueList.add(0,bindStr);
		valueList.add(1,fullAcctName);
		valueList.add(2,enctAcctPwd);
		valueList.add(3,dnsServerIP);
		valueList.add(4,"3");
		valueList.add(5,"3");
		valueList.add(6,domainName);
		valueList.add(7,"HomePage.do");
		valueList.add(8,site);
		valueList.add(9,"false");
		
		
		tableName.add("JespaConfiguration");				
			
		// Existing rows are deleted and committed first so the ten rows added next replace the
		// configuration instead of duplicating keys; this happens whether or not the script step
		// succeeded.
		if (jespaConfigDO.size("JespaConfiguration") > 0) {
			jespaConfigDO.deleteRows("JespaConfiguration",(Criteria)null);
			DataAccess.update(jespaConfigDO);
		}
		for(int i=0;i<=9;i++){
			Row jespaCredRow = new Row("JespaConfiguration");
			jespaCredRow.set("JESPACONFIG_KEY",keyList.get(i));
			jespaCredRow.set("JESPACONFIG_VALUE", valueList.get(i));
			jespaConfigDO.addRow(jespaCredRow);
		}
		ServiceDeskUtil.isPropModified=true;
		DataAccess.add(jespaConfigDO);	
		request.setAttribute("domainName", domainName);
		request.setAttribute("bindStr", bindStr);
		request.setAttribute("dnsServerIP", dnsServerIP);
		request.setAttribute("dnssite", site);
		logger.log(Level.INFO,"outside error "+ret);
		// Any error recorded in errMsg during this call forces a false result.
		if(!"".equals(errMsg)) {	
			logger.log(Level.INFO,"inside error");
			ServiceDeskUtil.addFailureMessage(request, errMsg, false);
			ret = false;
		}
		if(ret) {
			return true;
		} else {
			request.setAttribute("createCommand", "cscript NewComputerAccount.vbs "+compAcct+" /p "+acctPwd+" /d "+domainName);
			request.setAttribute("resetCommand", "cscript SetComputerPass.vbs "+compAcct+" /p "+acctPwd+" /d "+domainName);
			return false;
		}
    }
    /**
     * Runs a script through cscript and classifies its combined output: "Error" with the
     * already-exists code or text still counts as success, other known messages set errMsg and
     * return false. An existing account gets its password reset in AD alone, and a SUCCESS# line
     * fills the account and bind-string attributes.
     */
    public boolean executeVbsFile(String vbsFile, String[] args, HttpServletRequest request) throws Exception {
    	boolean isSuccess = true;
    	try {
			// Command is cscript, //Nologo, the script path, then the six arguments; a null
			// environment makes the child inherit this process's environment.
			String[] command = new String[args.length+3];
			command[0] = "cscript";
	        command[1] = "//Nologo";
			command[2] = vbsFile;
			if(args != null) {
				System.arraycopy(args, 0, command,3, args.length);
			}
			
			Process process = Runtime.getRuntime().exec(command, null);
			String acct = "", bndString = "";
			String scriptOutput =  readInputStream(process);			
			logger.log(Level.INFO,"script output is :"+scriptOutput);
			if(scriptOutput.indexOf("Error")!= -1) {
				if((scriptOutput.contains("80071392")) || (scriptOutput.contains("The object already exists."))) {
					logger.log(Level.INFO,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.acctexists.failure"));					
					isSuccess = true;					
				} else {
					errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.sd.download.script");
				}
			} else if(scriptOutput.contains("The server is not operational")) {
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.adserver.failure");
			} else if(scriptOutput.contains("The object already exists.")) {				
				logger.log(Level.INFO,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.acctexists.failure"));	
				isSuccess = true;
			} else if (scriptOutput.contains("General access denied error") || (scriptOutput.contains("Logon failure"))) {
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.noaccess");
			} else if(scriptOutput.contains("(null)") || scriptOutput.contains("CreateComputerAccount.vbs")){
				errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.sd.download.script");
			} 
			// errMsg is the shared field, so a message set earlier in the same request also makes
			// this return false.
			if(!"".equals(errMsg)) {			
				ServiceDeskUtil.addFailureMessage(request, errMsg, false);
				return false;
			}
			// Creation found the account already present, so its password is reset through
			// ResetComputerPwd.vbs with updateDB false, because setSSODetails writes the
			// configuration itself afterwards.
			if(scriptOutput.contains("The object already exists.")) {
				isSuccess = true;
				String compacctname = request.getParameter("compacctname");
				String bndstr = request.getParameter("bindStr");
				String domain = request.getParameter("domainName");
				String acctPwd = request.getParameter("acctpassword");
				if(bndstr != null) {
					bndstr = bndstr.toUpperCase();
				}
				logger.log(Level.INFO,"Computer account with same name already exists, hence calling resetpassword script to reset the password in AD alone..");
				isSuccess = resetCompAcctPwd(request, domain, compacctname, acctPwd,false);
				if(!isSuccess) {
					request.setAttribute("resetCommand", "cscript SetComputerPass.vbs "+compacctname+" /p "+acctPwd+" /d "+domain);
				}
				request.setAttribute("acctName",compacctname);
				request.setAttribute("compAcctName", compacctname+"$@"+bndstr);
				request.setAttribute("bindStr",bndstr);
			}
			// Parses output of the form SUCCESS#account#bind, e.g.
			// "SUCCESS#SDPSSO$@CORP.LOCAL#CORP.LOCAL" gives acctName "SDPSSO", compAcctName
			// "SDPSSO$@CORP.LOCAL" and bindStr "corp.local".
			if(scriptOutput.contains("SUCCESS#")) {
				String[] out1 = scriptOutput.split("#");
				String[] out2 = scriptOutput.split("#");
				if(out1 != null) {
					acct = out1[1];
					bndString = out1[2];					
				}
				if(bndString != null && bndString != ""){
					bndString = bndString.toLowerCase();
				}
				if(acct != null && acct != "") {
					out2 = acct.split("\\$\\@");
				}
				request.setAttribute("acctName",out2[0]);
				request.setAttribute("compAcctName", acct);
				request.setAttribute("bindStr",bndString);				
			}
								
		} catch (IOException ioe) {
			logger.log(Level.INFO, "Execption while executing vb script - " + ioe.getMessage());
			ioe.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	/**
	 * Starts both reader threads and polls their completion flags every 10 seconds. After 31
	 * sleeps (about 310 seconds) it appends a timeout note and destroys the process. The result is
	 * any note, then standard output, then error output.
	 */
	private static String readInputStream(Process proc){
		String output = "";
		try{
			final InputStreamThread it = new InputStreamThread(proc,output);
			it.start();
			final ErrorStreamThread et = new ErrorStreamThread(proc,output);
			et.start();                
			int count = 0;
			while(!it.completed || !et.completed){
				if(count++ > 30){
					output += " Script thread not responding..Hence quitting the thread."; 
					proc.destroy();
					break;
				}
				try{
					Thread.sleep(10000);
				}catch(Exception exp){
					exp.printStackTrace();
				}
			}
			// Stops waiting on threads still alive after a timeout; whatever each has gathered so
			// far is read below.
			if(it.isAlive()){
				it.interrupt();
			}	            
			if(et.isAlive()){
				et.interrupt();
			}
			output += it.output;
			output += et.output;
		}catch(Exception e){
			output += "\n Exception caught while executing the process : "+e.getMessage();
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Resets the computer account's AD password through ResetComputerPwd.vbs, succeeding only when
	 * the output contains "SUCCESS#". With updateDB true it also replaces the stored
	 * jespa.service.password row, whatever the script result. It adds a success or failure message
	 * and sets domainName and acctName on the request.
	 */
	private boolean resetCompAcctPwd(HttpServletRequest request, String domainName, String compAcct, String newPwd, boolean updateDB) throws Exception {		
		String domainController = null;		
		String domainLoginName = null;
		String domainPassword = null;
		String enctAcctPwd = "";
		domainName = domainName.trim();
		compAcct = compAcct.trim();
		// Domain, account and new password must be non-empty; otherwise a mandatory-field failure
		// message is added and nothing runs.
		if("".equals(domainName) || "".equals(compAcct) || "".equals(newPwd)) {
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.ad.sso.mandatory"), false);
			return false;
		}
		enctAcctPwd = Encoder.convertToNewBase(newPwd.trim());		
		DataObject dObject = AssetUtil.getInstance().getDomainInfo(domainName);
		if (dObject.isEmpty() || !dObject.containsTable("SDActiveDirectoryInfo")
        		|| !dObject.containsTable("DomainLoginInfo")) {            
		            String msg = "Domain : " + domainName + " - No Data available";
		            logger.log(Level.INFO, msg);
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.ad.sso.importreq.failure"), false);
					return false;
		}
		if (dObject.containsTable("SDActiveDirectoryInfo")) {
			Row row = dObject.getRow("SDActiveDirectoryInfo");
			domainController = (String) row.get("SERVER_NAME");
		}
		if(dObject.containsTable("DomainLoginInfo")) {
			Row row = dObject.getRow("DomainLoginInfo");
			domainLoginName = (String) row.get("DOMAINLOGINNAME");
			if(dObject.containsTable("PasswordInfo")) {
				 row = dObject.getRow("PasswordInfo");
				domainPassword = (String) row.get("DOMAINPASSWORD");
				domainPassword = Encoder.convertFromBase(domainPassword);
			}
		}
		
		String[] args = new String[6];
		args[0] = compAcct;
		if (newPwd != null && !newPwd.equals("")) {
			args[1] = newPwd;
		}
		if (domainName != null && !domainName.equals("")) {
			args[2] = domainName;
		}
		if (domainController != null && !domainController.equals("")) {
			args[3] = domainController;
		}
		if (domainLoginName != null && !domainLoginName.equals("")) {
			args[4] = domainLoginName;
		}
		if (domainPassword != null && !domainPassword.equals("")) {
			args[5] = domainPassword;
		}
		for(int p=0; p<args.length; p++){
		// positions 1 and 5 hold passwords
		logger.log(Level.FINE, "args is : "+((p == 1 || p == 5) ? "********" : args[p])); 
		}
		String vbsFile = System.getProperty("user.dir")+File.separator+".."+File.separator+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"scripts"+File.separator+"ResetComputerPwd.vbs";
		
		boolean ret = false;
		String[] command = new String[args.length+3];
		command[0] = "cscript";
        command[1] = "//Nologo";
		command[2] = vbsFile;
		if(args != null) {
			System.arraycopy(args, 0, command,3, args.length);
		}
		Process process = Runtime.getRuntime().exec(command, null);
		String scriptOutput =  readInputStream(process);					
		if (scriptOutput.contains("SUCCESS#")) {
			ret = true;
		} 
		
		if(updateDB) {
			Criteria criteria = new Criteria(Column.getColumn("JespaConfiguration", "JESPACONFIG_KEY"), "jespa.service.password", QueryConstants.EQUAL);			
			DataObject jespaConfigDO = DataAccessUtil.getInstance().get("JespaConfiguration", (Criteria)null);
			// The password row is replaced only when more than one configuration row exists; the
			// delete is committed before the new encrypted row is added.
			if (jespaConfigDO.size("JespaConfiguration") > 1) {
				jespaConfigDO.deleteRows("JespaConfiguration",criteria);
				ResourcesUtil.getInstance().getPersistenceRemote().update(jespaConfigDO);
				Row jespaCredRow = new Row("JespaConfiguration");
				jespaCredRow.set("JESPACONFIG_KEY","jespa.service.password");
				jespaCredRow.set("JESPACONFIG_VALUE", enctAcctPwd);
				jespaConfigDO.addRow(jespaCredRow);				
				ResourcesUtil.getInstance().getPersistenceRemote().update(jespaConfigDO);
				ServiceDeskUtil.isPropModified=true;
			}
		}
		
		if(ret) {
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.compacct.resetpwd.success"));
			// closeWindow is set only on success.
			request.setAttribute("closeWindow", "true");
		} else {
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.messages.passwordreset.failure"), false);
		}
		request.setAttribute("domainName", domainName);
		request.setAttribute("acctName", compAcct);			
		
		return ret;
	}
}
