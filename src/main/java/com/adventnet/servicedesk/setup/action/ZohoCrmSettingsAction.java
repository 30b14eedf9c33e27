/*
 * Handles the admin page for Zoho CRM settings. execute saves the form when its save flag is set,
 * wrapping the save in a user transaction and recording a success or failure message. It then
 * always reloads the stored settings into the form and request before forwarding to zcrmPage. The
 * save stores the auth token encrypted, the period converted from hours to minutes, and the
 * modules, and writes a system-log entry listing what changed. It then rebuilds or disables the
 * ZohoCrmSyncSchedule. The load reverses this: it decrypts the token, converts minutes back to
 * hours, and reads the schedule's task row for its status and run times.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ZohoCrmSettingsForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ZohoCrmSettingsAction extends Action {

	private static Logger logger = Logger.getLogger(ZohoCrmSettingsAction.class.getName());

  	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
	  logger.log(Level.INFO, "Inside ZohoCrmSettingsAction ......... ");	
	  
	  String altLabel = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin");
	  request.setAttribute("tabName",altLabel);
	     
	  
	  ZohoCrmSettingsForm f = (ZohoCrmSettingsForm)form;	  	

	  String action = request.getParameter("action");
	  logger.log(Level.INFO, "Action is " +action);	  
	  request.setAttribute("task", "zohoCrm");
	  
	  String save = f.getAddZohoCrmSetting();
	  logger.log(Level.INFO, "save is " +save);	 
	  if(save != null)
	  {
		String errorType = "Success";		  
		// The flag is cleared before saving, so the reload below and the returned page no longer
		// carry a pending save.
		f.setAddZohoCrmSetting(null);
	  	    
	  	try 
		{
			ResourcesUtil.getInstance().getUserTransaction().begin(); 							
			
			// saveZohoCrmDetails returns "Success" or throws, so errorType becomes "Exception"
			// only through the catch.
			errorType = saveZohoCrmDetails(f, request);			
			
			ResourcesUtil.getInstance().getUserTransaction().commit();
			ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.zohocrm.settings.save.success"));
		}
		catch (Exception e) 
		{
			// Any failure, including a bad period or a scheduler error, rolls back the service
			// settings and schedule changes made inside the transaction.
			errorType = "Exception";
			ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.zohocrm.setting.save.error"),true);  
			logger.log(Level.SEVERE, "Exception while saving the zoho crm settings : ",e);		
			ServiceDeskUtil.rollback("Exception while rolling back the zoho crm settings : ");
		}
		request.setAttribute("errorType", errorType);      	    
      }
      
      try 
	{	     
	  	// Runs whether or not a save happened, so the page always shows what is now stored rather
	  	// than what was submitted.
	  	setForZohoCrm(request, f);  	    
	}
	catch (Exception e) 
	{
	  logger.log(Level.SEVERE, " Exception while trying to get the ratetype List.",e);
	  e.printStackTrace();
	}	 
		
      return mapping.findForward("zcrmPage"); 
  }
  
     
  	private void setForZohoCrm(HttpServletRequest request, ZohoCrmSettingsForm f) throws Exception
  	{
  	  logger.log(Level.INFO, " Entering setForZohoCrm");  	
  	  
  	  String userName = "";
  	  String passWord = "";
  	  String authtoken = "";
  	  String modules = "";
  	  // Hours shown when no ZohoCRM configuration exists yet.
  	  String scheduleTime = "1";
  	  
  	  HashMap hash = ServicesUtil.getInstance().getServiceConfigDetails("ZohoCRM");  	  
  	  if(hash != null && hash.size() > 0)
  	  {
  	  	authtoken = (String) hash.get("AUTHTOKEN");
  	  	authtoken = ServicesUtil.getInstance().getDecriptedValue(authtoken);
  	  	
  	  	modules = (String) hash.get("MODULES");
  	  	
  	  	String periodStr = (String) hash.get("SCHEDULEPERIOD");
  	  	if(periodStr != null && !"".equals(periodStr))
  	  	{
  	  		Long period = new Long(periodStr);
  	  		// Integer division back to hours: a stored 120 gives "2", and 90 would give "1".
  	  		period = period / 60; // minute is stored in db so get the hour
  	  		scheduleTime = period.toString();
  	   	}  	  	
  	  }  	  
	  request.setAttribute("scheduleTime", scheduleTime);

	  f.setAuthtoken(authtoken);	
	  f.setSchedulePeriod(scheduleTime);
	  f.setModules(modules);	  
	  
	  setZcrmScheduleInfo(request,f);
  	}  	
  	
  	
  	private void setZcrmScheduleInfo(HttpServletRequest request, ZohoCrmSettingsForm f)
	{
		try
		{
		  // Selects the task-input row of the schedule named ZohoCrmSyncSchedule by joining
		  // Task_Input to Schedule on SCHEDULE_ID.
		  SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
		  sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
		  String[] base = new String[]{"SCHEDULE_ID"};
		  Join j0 = new Join("Task_Input","Schedule",base, base,Join.INNER_JOIN);
		  sqi.addJoin(j0);
		  
		  Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"ZohoCrmSyncSchedule",QueryConstants.EQUAL);
		  sqi.setCriteria(c);		  
		  DataObject dObject = (DataObject)DataAccess.get(sqi);
		  
		  String nextScheduleTime = "-";
		  String lastScheduleTime = "-";
		  boolean isScheduleEnabled = false;
		  // With no such row, the time and status request attributes are not set and the form
		  // reports the schedule as disabled.
		  if(!dObject.isEmpty() && dObject.containsTable("Task_Input"))
		  {
			Row r = dObject.getFirstRow("Task_Input");
			
			Integer disable = WorkEngineConstants.DISABLE;
			Integer dis = (Integer)r.get("OPERATIONAL_STATUS");
			
			// Only an OPERATIONAL_STATUS equal to DISABLE counts as disabled; a null status counts
			// as enabled.
			if(disable.equals(dis))
				isScheduleEnabled = false;
			else
				isScheduleEnabled =true; 
				
			// The next run time is shown only for an enabled schedule, while the last start time
			// is shown whenever it was recorded.
			if(isScheduleEnabled && r.get("SCHEDULE_TIME") != null)
			{
				Date date = new Date(((Timestamp)r.get("SCHEDULE_TIME")).getTime());
		  		nextScheduleTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
		  	}
		  		  	
		  	if(r.get("EXECUTION_START_TIME") != null)
			{				
				Date date = new Date(((Timestamp)r.get("EXECUTION_START_TIME")).getTime());
		  		lastScheduleTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
		  	}		  	
		  	
		  	request.setAttribute("LASTSCHEDULETIME", lastScheduleTime);
		  	request.setAttribute("NEXTSCHEDULETIME", nextScheduleTime);
		  	request.setAttribute("isScheduleEnabled", isScheduleEnabled);   
		  }
			
		  f.setEnableZcrmSchedule(Boolean.toString(isScheduleEnabled));
		}
		catch(Exception e)
		{
		  logger.log(Level.SEVERE, "Exception while getting schedule details ......... "+e);
		  e.printStackTrace();
		}
	}   	
  
  	private String saveZohoCrmDetails(ZohoCrmSettingsForm f, HttpServletRequest request) throws Exception
  	{
  	  String errorType = "Success";  	
  	  
  	  String authtoken = f.getAuthtoken();
  	  // Whitespace is stripped before encryption, e.g. " ab cd " is stored as the encrypted
  	  // "abcd"; a null token makes trim throw, which execute catches and rolls back.
  	  authtoken =  authtoken.trim();
  	  authtoken = authtoken.replaceAll(" ","");
  	  authtoken = ServicesUtil.getInstance().getEncriptedValue(authtoken);
	  	  
  	  String periodStr = f.getSchedulePeriod();
  	  // Hours from the form become minutes, e.g. "2" becomes 120; non-numeric input throws
  	  // NumberFormatException.
  	  Long period = new Long(periodStr);
  	  period = period * 60; // in minutes
  	  
  	  String modules = f.getModules();
  	  HashMap<String,String> hash = new HashMap();  	  
  	  hash.put("AUTHTOKEN", authtoken);
  	  hash.put("SCHEDULEPERIOD", period.toString());
  	  hash.put("MODULES", modules);  	  
	  
		//Check for update	  
  	  	Criteria crit=new Criteria(Column.getColumn("Services","SERVICENAME"), "ZohoCRM",QueryConstants.EQUAL);
		// Loads the stored ZohoCRM parameters only to compare them with the new values for the log
		// message.
		SelectQueryImpl sqi=new SelectQueryImpl(Table.getTable("ServiceConfig"));        
        Join join = new Join("ServiceConfig","Services",new String[]{"SERVICEID"},new String[]{"SERVICEID"}, Join.INNER_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("ServiceConfig", "SERVICECONFIGID"));
        sqi.addSelectColumn(Column.getColumn("ServiceConfig", "SERVICEPARAMETER"));
        sqi.addSelectColumn(Column.getColumn("ServiceConfig", "PARAMVALUE"));
        sqi.setCriteria(crit);      
		DataObject statusDObj=DataAccess.get(sqi);
		String schedulePeriodValue = null;
		String authTokenValue=null;
		String modulesValue=null;
		
		StringBuffer errMsg = new StringBuffer();
		
		Iterator<?> itr = statusDObj.getRows("ServiceConfig");
		while(itr.hasNext()){
			Row serviceConfigRow = (Row)itr.next();
			String serviceParam = (String)serviceConfigRow.get("SERVICEPARAMETER");
			if("SCHEDULEPERIOD".equals(serviceParam)){
				schedulePeriodValue = (String)serviceConfigRow.get("PARAMVALUE");				
			}else if("AUTHTOKEN".equals(serviceParam)){
				authTokenValue = (String)serviceConfigRow.get("PARAMVALUE");
			}else if("MODULES".equals(serviceParam)){
				modulesValue = (String)serviceConfigRow.get("PARAMVALUE");
			}
		}
		
		// A change counts only when a stored value exists and differs, e.g. a new token and period
		// give "Zoho CRM Setting's auth token and schedule period: 120 updated".
		errMsg.append("Zoho CRM Setting's ");
		boolean isTokenUpdated = false;
		boolean isSchPeriodUpdated = false;
		boolean isModulesUpdated = false;
		if(authTokenValue!=null && !authTokenValue.equals(hash.get("AUTHTOKEN"))){ isTokenUpdated = true; }
		if(schedulePeriodValue!=null && !schedulePeriodValue.equals(hash.get("SCHEDULEPERIOD"))){ isSchPeriodUpdated = true; }
		if(modulesValue!=null && !modulesValue.equals(hash.get("MODULES"))){ isModulesUpdated = true; }
		
		if(isTokenUpdated){
			errMsg.append("auth token");
		}
		if(isSchPeriodUpdated){
			if(isTokenUpdated){ errMsg.append(" and "); }
			errMsg.append("schedule period: "+hash.get("SCHEDULEPERIOD"));
		}	
		if(isModulesUpdated){
			if(isTokenUpdated || isSchPeriodUpdated){ errMsg.append(" and "); }
			errMsg.append("modules: "+hash.get("MODULES"));
		}	
		
		int operation = 2;
		// The absence of a stored schedule period marks a first save: the message ends "added" and
		// operation 1 is logged, otherwise "updated" and 2.
		if(schedulePeriodValue==null){ 
			errMsg.append(" added");
			operation = 1;
		}else{
			errMsg.append(" updated");
		}
		
  	  // Stores the new values, and the returned data object decides below whether a schedule may
  	  // be created.
  	  DataObject serviceDO = ServicesUtil.getInstance().saveServiceDetails(hash, "ZohoCRM");
  	  ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Zoho CRM Settings",errMsg.toString(), "Not Defined", 2, operation);

  	  String enableZcrmSchedule = f.getEnableZcrmSchedule();  
	  logger.log(Level.INFO, "enableZcrmSchedule :::::::::::::: " +enableZcrmSchedule);    
	  
  	  // Enabling deletes any existing ZohoCrmSyncSchedule, adds a fresh Schedule with a Periodic
  	  // row of the period in minutes, then enables its task input from ZohoCrmSyncTemplate, so a
  	  // changed period takes effect.
  	  if("true".equals(enableZcrmSchedule)) 
  	  {
  	  	logger.log(Level.INFO, "in enabling schedule");
  	  	  String ticket = null;  	  	 
		  if(!serviceDO.isEmpty() && serviceDO.containsTable("ServiceConfig")) 
		  {
		  	CalendarScheduler.deleteSchedule("ZohoCrmSyncSchedule");
			logger.log(Level.INFO, "Going to add preodic schedule task : ");

			DataObject scObject = ResourcesUtil.getInstance().getPersistenceRemote( ).constructDataObject( );
			Row sRow = new Row ( "Schedule" );
			sRow.set("SCHEDULE_NAME", "ZohoCrmSyncSchedule");
			sRow.set("ADMIN_STATUS", "Enabled");
			scObject.addRow ( sRow );

			Row periodicRow = new Row ( "Periodic" );
			// The periodic row takes sRow's SCHEDULE_ID, which links both rows when they are added
			// together in one data object.
			periodicRow.set("SCHEDULE_ID" , sRow.get("SCHEDULE_ID") );
			periodicRow.set("TIME_PERIOD", period);
			periodicRow.set("UNIT_OF_TIME", "Minutes");
			scObject.addRow(periodicRow);
			
			logger.log(Level.FINE, "Going to add schedule period : {0} ",scObject);      
			ResourcesUtil.getInstance().getPersistenceRemote( ).add ( scObject );
						
	    	CalendarScheduler.enableTaskInputForSchedule("ZohoCrmSyncSchedule", "ZohoCrmSyncTemplate");
		  }
  	  }
  	  else
  	  {
  	  	// When the box is unchecked, the schedule's task input is disabled but the schedule itself
  	  	// is kept.
  	  	CalendarScheduler.disableTaskInputForSchedule("ZohoCrmSyncSchedule");
  	  }
  	   	    	
  	  return errorType;	
  	}  	  	
}
