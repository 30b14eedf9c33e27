/*
 * Shows and saves the data archiving schedule settings as a Struts action. When the form carries
 * addArchiveSetting, saveArchiveSettings first replaces the "DataArchiving" GlobalConfig rows and
 * then creates, enables or disables the "DataArchivingSchedule" schedule. It writes the outcome to
 * the system log. setForArchiveSettings then always reads the schedule's Task_Input state and the
 * GlobalConfig rows back into the form and request attributes, so the page shows what is stored.
 * Because saving runs before loading, the page reflects the new settings.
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
import com.adventnet.servicedesk.setup.form.ArchiveForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ArchiveFormAction extends Action {
	
	/**
	 * The static logger is shared by every instance of this action.
	 */
	private static Logger logger = Logger.getLogger(ArchiveFormAction.class.getName());

	public ActionForward execute(ActionMapping aMapping, ActionForm aForm, HttpServletRequest aRequest,HttpServletResponse aResponse) throws Exception
	{
		logger.log(Level.INFO, "Inside  ArchiveFormAction......... ");
		aRequest.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.header.admin")); 
		ArchiveForm f = (ArchiveForm) aForm;
		// A non-null addArchiveSetting marks a submitted save; a plain page load leaves it null
		// and only loads the settings.
		String save = f.getAddArchiveSetting();
		aRequest.setAttribute("task", "data_archiving");
		if (save != null)
		{
			String errLogMsg = "Error while adding archiving schedule settings";
			int typeInfo = 1;
			String cause = "Not Defined";
			String errorType="Success";
			// The save flag is cleared before the save runs, whether or not the save then
			// succeeds.
			f.setAddArchiveSetting(null);
			try
			{
				// saveArchiveSettings writes a failure in the enable/disable step to the system log
				// and then rethrows it, so it reaches the catch below, as does a failure in the
				// config delete or the schedule lookup.
				errorType=saveArchiveSettings(f,aRequest);
				String criteriaPeriod = f.getCriteriaPeriod();
				ServiceDeskUtil.addSuccessMessage(aRequest,ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.admin.archive.settings.sucessmsg")); 
			}
			catch (Exception e)
			{
				// The view receives "Exception" here; on success it receives the value
				// saveArchiveSettings returns, which is always "Success".
				errorType="Exception"; //No I18N
				ServiceDeskUtil.addFailureMessage(aRequest,ResourcesUtil.getInstance().getResourceBundle(aRequest).getString("sdp.admin.archive.settings.errormsg"),true);	
				logger.log(Level.SEVERE, "Exception while saving the archive schedule settings : ", e); 
			}
			aRequest.setAttribute("errorType", errorType);
		}
		try
		{
			// Loading runs after a save and on a plain load alike; a failure here is only logged
			// and the page is still forwarded.
			setForArchiveSettings(aRequest, f);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, " Exception while trying to get the archive settings.", e);
			e.printStackTrace();
		}
		return  aMapping.findForward("showArchiveSettings");
	}
	
	/**
	 * Clears the stored archiving config and reads whether the schedule is currently running. In
	 * the try it either writes new config rows, creating the schedule if it is not running, or
	 * disables the schedule. It logs the result to the system log and rethrows any failure from
	 * that step.
	 */
	private String saveArchiveSettings(ArchiveForm f,HttpServletRequest aRequest) throws Exception{
		String errLogMsg = "Error while enabling Data Archive Schedule";
		int typeInfo = 1;
		String cause = "Not Defined";
		String errorType="Success";
        DataObject dObject;
        Exception failure = null;
        
		String isArchiveSchedule = f.getEnableArchiveSchedule();
		String criteriaPeriod = f.getCriteriaPeriod();
		String excludeBU= f.getExcludeBU();
		String excludeBUIds= f.getExDeptID();
		
        String dataArchivingSchedule = "DataArchiving";
        Criteria globalDELCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), dataArchivingSchedule, QueryConstants.EQUAL);
        // Every "DataArchiving" config row is deleted before the mode is checked, so turning
        // archiving off also removes the Period, ExcludeBU and ExcludeBUIds rows. A failure here
        // happens outside the try and so skips the system log.
        ResourcesUtil.getInstance().getPersistenceRemote().delete(globalDELCrit);
        
        // Selects Task_Input rows joined to Schedule on SCHEDULE_ID for the
        // "DataArchivingSchedule" schedule; only the first row is read.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
        final String[] base = { "SCHEDULE_ID" };
        final Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
        sqi.addJoin(j0);
        final Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),"DataArchivingSchedule", QueryConstants.EQUAL);
        sqi.setCriteria(c);
        dObject = DataAccess.get(sqi);
        boolean isScheduleEnabled = false;
        // With no row the schedule counts as not enabled, so the enable branch creates it. Any
        // OPERATIONAL_STATUS other than DISABLE, including null, counts as enabled.
        if (!dObject.isEmpty() && dObject.containsTable("Task_Input")) {
                final Row r = dObject.getFirstRow("Task_Input");
                final Integer disable = WorkEngineConstants.DISABLE;
                final Integer dis = (Integer) r.get("OPERATIONAL_STATUS");
                if (disable.equals(dis)) {
                    isScheduleEnabled = false;
                }
                else {
                    isScheduleEnabled = true;
                }
        }
       
        
		try
		{
			logger.log(Level.INFO, "enabling Archive Schedule :::::::::::::: " + isArchiveSchedule);
		    // Only the value "on" enables archiving; any other value, including null, takes the
		    // disable branch.
		    if ("on".equals(isArchiveSchedule))
			{
				logger.log(Level.INFO, "in adding global config part");
				DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row globalRow = new Row("GlobalConfig");
				globalRow.set("CATEGORY", dataArchivingSchedule);
				globalRow.set("PARAMETER", "Period");
				globalRow.set("PARAMVALUE", criteriaPeriod);
				dobj.addRow(globalRow);
				//for Excluding BU
				if(excludeBU != null && !("null".equals(excludeBUIds))){
					
					Row globalRow1 = new Row("GlobalConfig");
					globalRow1.set("CATEGORY", dataArchivingSchedule);
					globalRow1.set("PARAMETER", "ExcludeBU");
					globalRow1.set("PARAMVALUE", excludeBU);
					dobj.addRow(globalRow1);
				
					Row globalRow2 = new Row("GlobalConfig");
					globalRow2.set("CATEGORY", dataArchivingSchedule);
					globalRow2.set("PARAMETER", "ExcludeBUIds");
					globalRow2.set("PARAMVALUE", excludeBUIds);
					dobj.addRow(globalRow2);
				}
				
				// The config rows are added before any schedule is created, so they are stored
				// even if schedule creation then fails.
				ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
				
				// An already running schedule is left as it is; only the config rows change.
				if(!isScheduleEnabled){
                    
					logger.log(Level.INFO, "in enabling schedule");
					// The new schedule repeats every 12 hours, set through TIME_PERIOD 12 with
					// UNIT_OF_TIME "Hours".
					final Long period = new Long(12L);
                    if (!dobj.isEmpty() && dobj.containsTable("GlobalConfig")) {
                    	
                    //Delete the existing schedule if creating new one
                    CalendarScheduler.deleteSchedule("DataArchivingSchedule");
                    
                    logger.log(Level.INFO, "Going to add preodic schedule task : ");
			        DataObject schObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			        Row sRow = new Row("Schedule");
			        sRow.set("SCHEDULE_NAME","DataArchivingSchedule");
			        sRow.set("ADMIN_STATUS","Enabled");
			        schObject.addRow(sRow);
			        
			        Row periodicRow = new Row("Periodic");
                    // The Periodic row copies the SCHEDULE_ID of the Schedule row in the same
                    // DataObject, so both are added together for one schedule.
                    periodicRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID")); //No I18N
                    periodicRow.set("TIME_PERIOD", period);
                    periodicRow.set("UNIT_OF_TIME", "Hours"); //No I18N
                    schObject.addRow(periodicRow);
                    logger.log(Level.FINE, "Going to add schedule period : {0} ", schObject);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(schObject);
                    
                    // The task input is enabled only after the schedule rows exist, because it is
                    // looked up by the schedule name.
                    CalendarScheduler.enableTaskInputForSchedule("DataArchivingSchedule","DataArchiveTemplate");
                    
			        
                    }
				}
				
				// typeInfo 2 goes with a success message; if an exception is thrown, typeInfo
				// stays 1 and the default error text is logged. For example, a period of "30" logs
				// "Data Archiving Schedule settings saved for 30 older requests".
				errLogMsg = "Data Archiving Schedule settings saved for " + criteriaPeriod+ " older requests";
				typeInfo = 2;
			}
			else
			{
				
				CalendarScheduler.disableTaskInputForSchedule("DataArchivingSchedule");
				errLogMsg = "Data Archiving Schedule disabled successfully";
				typeInfo = 2;
			}
		}
		catch (Exception e)
		{
			// The exception is held rather than rethrown at once, so the system log entry below is
			// written first, with the exception text as its cause.
			cause = e.toString();
			failure = e;
		}
		//createLog
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Data Archiving Schedule", errLogMsg, cause,
				typeInfo, 2);
		// The system log entry has already been written at this point, whether or not the try
		// failed; a held failure is now rethrown to execute.
		if (failure != null) {
			throw failure;
		}
		return errorType;
	}
	
	/**
	 * Method that helps to show the existing archiving record to the form page
	 * @param aRequest
	 * @param aForm
	 * @throws Exception
	 */
	private void setForArchiveSettings(HttpServletRequest aRequest,ArchiveForm aForm) throws Exception{
		logger.log(Level.INFO, " Entering setForArchiveSettings");
		
		String isArchiveSchedule = null;
		String criteriaPeriod = null;
		String isExcludeEnabled = null;
		
		// The enable flag on the form comes from the schedule's Task_Input status, not from
		// GlobalConfig.
		setArchiveScheduleInfo(aRequest, aForm);
		
		Criteria arcSchCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DataArchiving", QueryConstants.EQUAL);
		DataObject arcGlobalDO = ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", arcSchCriteria);
		// With no "DataArchiving" rows, for example after archiving was disabled, the period and
		// exclusion fields keep their current form values and no exclusion attributes are set.
		if (!arcGlobalDO.isEmpty() && arcGlobalDO.containsTable("GlobalConfig"))
		{
		  Criteria criteriaPeriodCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Period", QueryConstants.EQUAL);
		  Row arcCritPeriodRow = arcGlobalDO.getRow("GlobalConfig",criteriaPeriodCrit);
		  // Period is read without a null check. Save only ever writes the exclusion rows together
		  // with a Period row.
		  criteriaPeriod = (String) arcCritPeriodRow.get("PARAMVALUE");
		  aForm.setCriteriaPeriod(criteriaPeriod);
		  
		  Criteria criteriaExcludeCrit= new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ExcludeBU", QueryConstants.EQUAL);
		  Row arcCritExcludeRow = arcGlobalDO.getRow("GlobalConfig",criteriaExcludeCrit);
		  if(arcCritExcludeRow != null){
			  isExcludeEnabled = (String) arcCritExcludeRow.get("PARAMVALUE"); 
		  }
		  
		  // A stored "on" becomes "true"; any other value or a missing row becomes "false". The
		  // result goes to both the request and the form.
		  String isExEnabled= "false";
		  if("on".equals(isExcludeEnabled)){
			  isExEnabled="true";
		  }
		  else
			  isExEnabled = "false";
		  
		  aRequest.setAttribute("isExEnabled", isExEnabled);
		  aForm.setExcludeBU(isExEnabled);
		  
		  Criteria excludeBuCrit= new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ExcludeBUIds", QueryConstants.EQUAL);
		  Row arcExDeptRow =arcGlobalDO.getRow("GlobalConfig",excludeBuCrit);
		  // "null" is the default here, the same literal the save side treats as meaning no
		  // excluded IDs.
		  String exDeptIds = "null";
		  if(arcExDeptRow != null){
			  exDeptIds = (String) arcExDeptRow.get("PARAMVALUE"); 
		  }
			  
		  
		  if(exDeptIds != "null"){
			  // The stored ID list is turned into Department rows and exposed to the view as
			  // "deptsDobj".
			  DataObject deptsDobj =getExcludeDepartmentsList(exDeptIds);
			  aRequest.setAttribute("deptsDobj",deptsDobj);
		  }
		  
		}
	}
	
	/**
	 * Reads the schedule's Task_Input row and publishes its last run time, next run time and
	 * enabled state. Any exception is logged and swallowed, so the page still loads.
	 */
	private void setArchiveScheduleInfo(HttpServletRequest aRequest,ArchiveForm aForm){
        DataObject dObject;
        String NAME = "DataArchivingSchedule";
        try {
                final SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
                sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
                final String[] base = { "SCHEDULE_ID" };
                final Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
                sqi.addJoin(j0);
                final Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),NAME, QueryConstants.EQUAL);
                sqi.setCriteria(c);
                dObject = DataAccess.get(sqi);
                // These defaults are shown when the schedule is disabled or its times are missing.
                String nextScheduleTime = "N/A";
                String lastScheduleTime = "-";
                boolean isScheduleEnabled = false;
                
                if (!dObject.isEmpty() && dObject.containsTable("Task_Input")) {
                        final Row r = dObject.getFirstRow("Task_Input");
                        final Integer disable = WorkEngineConstants.DISABLE;
                        final Integer dis = (Integer) r.get("OPERATIONAL_STATUS");
                        if (disable.equals(dis)) {
                            isScheduleEnabled = false;
                        }
                        else {
                            isScheduleEnabled = true;
                        }
                        // A next run time is only shown while the schedule is enabled and has a
                        // SCHEDULE_TIME.
                        if (isScheduleEnabled && r.get("SCHEDULE_TIME") != null) {
                                final Date date = new Date(((Timestamp) r.get("SCHEDULE_TIME")).getTime());
                                nextScheduleTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A"); //No I18N
                                // With no finish time recorded, 12 hours are added to
                                // SCHEDULE_TIME: 43200 seconds become 43,200,000 ms. This matches
                                // the 12-hour period used when the schedule is created.
                                if (r.get("EXECUTION_FINISH_TIME") == null) {
									Long nextSchTime = new Long(43200L);
									nextSchTime = TimeUnit. MILLISECONDS .convert(nextSchTime, TimeUnit. SECONDS );
									Long actualNextTime = date.getTime() + nextSchTime;
									nextScheduleTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), actualNextTime, "N/A"); //No I18N
								}
                        }
                        if (r.get("EXECUTION_START_TIME") != null) {
                                final Date date = new Date(((Timestamp) r.get("EXECUTION_START_TIME")).getTime());
                                lastScheduleTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A"); //No I18N
                        }
                        // These attributes are only set when a Task_Input row exists; with no row
                        // the view gets none of them.
                        aRequest.setAttribute("LastScheduleTime",lastScheduleTime);
						aRequest.setAttribute("NextScheduleTime",nextScheduleTime);
						aRequest.setAttribute("isSchEnabled",isScheduleEnabled);
						
                }
                // The form gets "true" or "false", and is set even when no schedule row was found.
                aForm.setEnableArchiveSchedule(Boolean.toString(isScheduleEnabled));
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting schedule details ......... "+e); //No I18N
            e.printStackTrace();
        }
    }
	
	/**
	 * Splits a comma-separated ID string, e.g. "3,7" into [3, 7], and selects those departments'
	 * ID, name and ISDELETED columns with an IN criteria. A non-numeric piece throws
	 * NumberFormatException.
	 */
	public DataObject getExcludeDepartmentsList(String departmentIDs) throws Exception{
		SelectQueryImpl excludeSql = new SelectQueryImpl(Table.getTable("Department"));
		excludeSql.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));//No I18N
		excludeSql.addSelectColumn(Column.getColumn("Department", "DEPARTMENTNAME"));//No I18N
		excludeSql.addSelectColumn(Column.getColumn("Department", "ISDELETED"));//No I18N
		
		String deptIDs[] = departmentIDs.split(",");
		Long data[] = new Long[deptIDs.length];
		for (int i=0; i<deptIDs.length; i++ ) {
			   data[i] = Long.valueOf(deptIDs[i]);
		}
		
		Criteria deptIDCrit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), data, QueryConstants.IN);
		excludeSql.setCriteria(deptIDCrit);
		DataObject deptList = ResourcesUtil.getInstance().getPersistenceRemote().get(excludeSql);
		return deptList;
	}
	
}
