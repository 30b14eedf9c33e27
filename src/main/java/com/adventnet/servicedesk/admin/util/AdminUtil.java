package com.adventnet.servicedesk.admin.util;

import com.adventnet.cis.service.SegmentationParameters;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.scheduler.Scheduler;
import com.adventnet.workengine.service.WorkEngineService;
import com.adventnet.workengine.workflow.ejb.WorkEngineConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;

/**
Singleton Util class for all the module level functionality. Provides utility methods to add success and failure messages, handling ServiceDeskException etc.
*/
public class AdminUtil
{
	private static AdminUtil util;
	
        private static Logger logger = Logger.getLogger(AdminUtil.class.getName());
        
	/**
	 * This is a lazily created instance shared by all callers. The method is synchronized so
	 * concurrent first calls still create only one instance.
	 */
	public static synchronized AdminUtil getInstance() throws Exception
	{
	    if(util == null) {
		util = new AdminUtil();
	    }
            
	    return util;
        }
        
        /**
        Returns a Row with the given primary key value for the given table.
        @param tableName -  the table name to look up.
        @param passedColumn -  the primary key column name for the table.
        @param value - the primary key value for the table row entry.
        @return Row - the ServiceDesk Row object
        @see com.adventnet.persistence.Row
        */
        public Row getMatchingRow(String tableName, String passedColumn, Object value) throws Exception
        {
		// Only the first matching row is returned, even if several rows match the column.
		Criteria c = new Criteria(new Column(tableName,passedColumn),value, QueryConstants.EQUAL);
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(tableName,c);
		Row row = dObject.getFirstRow(tableName);

		return row;
        }

	/**
         * Method to add success message to pass to correspoding jsp page.
	 * @param request HttpServletRequest
	 * @param message Success message string
	*/
	public static void addSuccessMessage(HttpServletRequest request, String message)
	{
	    try
	    {
		// The bundle's sdp.success text and a space are put in front of the message. Any failure
		// is logged and not thrown, so the request may end up without the attribute.
		request.setAttribute("operation_success", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + " "+message);
	    }
	    catch(Exception e)
	    {
		logger.log(Level.SEVERE, "Exception setting success message",e);
	    }

	}

	/**
         * Method to add failure message to pass to correspoding jsp page.
	 * @param request HttpServletRequest
	 * @param message Failure message string
	*/
	public static void addFailureMessage(HttpServletRequest request,String message)
	{
	    try
	    {
		// This works like addSuccessMessage, using sdp.failure and the operation_failed attribute.
		request.setAttribute("operation_failed", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.failure") + " "+message);
	    }
	    catch(Exception e)
	    {
		logger.log(Level.SEVERE, "Exception setting failure message",e);
	    }
	}
	
	/**
         * Method used to set the listview range from and to indices in listview model objects.
	 * @param request HttpServletRequest
	 * @param model ListView model object.
	*/
	public static void setListViewRange(HttpServletRequest request,CVTableModelImpl model)
	{
		// Both attributes are expected as Strings. When FROM_INDEX is set, TO_INDEX must also be
		// set and both must parse as longs, or the Long constructor throws. Without FROM_INDEX,
		// the model's own current range is applied again.
		String startIndex = (String)request.getAttribute("FROM_INDEX");
		String endIndex = (String)request.getAttribute("TO_INDEX");

		if(startIndex != null)
		  model.showRange(new Long(startIndex).longValue(),new Long(endIndex).longValue());
		else
		  model.showRange(model.getStartIndex(),model.getEndIndex());
		
	}

	/**
         * Generic method to delete rows from the database.
	 * @param tableName Name of the table to be updated.
	 * @param pkColumn Name of the PK column.
	 * @param pkValue PK value of the entry to be deleted.
	*/
        public static void deleteObjectFromDB(String tableName,String pkColumn,Object pkValue) throws Exception
        {
	    // Only the key column is populated, so the delete depends on pkColumn and pkValue
	    // identifying the entry.
	    Row delRow = new Row(tableName);
	    delRow.set(pkColumn,pkValue);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delRow);
            
        }

        /**
         * Method to show the list view option selecttion Values
	 * @param request HttpServletRequest
	*/
	public static void setViewOptionsList(HttpServletRequest request)
	{
		// The page sizes offered in the list view are 10 and 25.
		ArrayList list = new ArrayList();
		list.add(new Integer(10));
		list.add(new Integer(25));
		request.setAttribute("optionsList",list);
	}
	
	/**
         * Method to check if the task of the given template is enabled or not.
	 * @return boolean true if the task is enabled.
	 * @throws Exception if task template is not created.
	*/
	public boolean isScheduleEnabled(String taskTemplateName) throws Exception {
		// This returns false only when the template exists but has no Task_Input rows. A template
		// that does not exist raises the exception from getExistingTask instead. Only the first
		// Task_Input row's status is checked.
		DataObject dObject = getExistingTask(taskTemplateName);
		if(dObject.isEmpty()) {
			return false;
		}
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("OPERATIONAL_STATUS");
		if(statusId.intValue() == WorkEngineConstants.ENABLE) {
			return true;
		}
		return false;
	}
	
	/**
         * Method to check if audit schedule task is enabled or not.
	 * @return boolean true if audit schedule task is enabled.
	 * @throws Exception if task template is not created.
	*/
	public boolean isAuditScheduleEnabled() throws Exception {
		// This is the same check as isScheduleEnabled("ScheduleWorkstation").
		DataObject dObject = getExistingTask("ScheduleWorkstation");
		if(dObject.isEmpty()) {
			return false;
		}
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("OPERATIONAL_STATUS");
		if(statusId.intValue() == WorkEngineConstants.ENABLE) {
			return true;
		}
		return false;
	}
	
	/**
         * Method to check if rediscovery of asset task is enabled or not.
	 * @return boolean true if rediscovery task is enabled.
	 * @throws Exception if task template is not created.
	*/
	public boolean isRediscoveryEnabled() throws Exception {
		// This is the same check as isScheduleEnabled("RediscoverWorkstation").
		DataObject dObject = getExistingTask("RediscoverWorkstation");
		if(dObject.isEmpty()) {
			return false;
		}
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("OPERATIONAL_STATUS");
		if(statusId.intValue() == WorkEngineConstants.ENABLE) {
			return true;
		}
		return false;
	}
	
	 /**
         * Method to check if audit clean up task is enabled or not.
	 * @return boolean true if audit clean up task is enabled.
	 * @throws Exception if task template is not created.
	*/
	public boolean isAuditCleanupEnabled() throws Exception {
		// This is the same check as isScheduleEnabled("CleanupAudit").
		DataObject dObject = getExistingTask("CleanupAudit");
		if(dObject.isEmpty()) {
			return false;
		}
		Row row = dObject.getFirstRow("Task_Input");
		Integer statusId = (Integer)row.get("OPERATIONAL_STATUS");
		if(statusId.intValue() == WorkEngineConstants.ENABLE) {
			return true;
		}
		return false;
	}
	
	/**
	 * Method to get the existing task
	 * @throws Exception if task template is not created.
	 */
	public DataObject getExistingTask(String taskTemplateName) throws Exception {
	    String table1="Templates";
		Criteria c = new Criteria(new Column(table1,"NAME"),taskTemplateName, QueryConstants.LIKE);
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(table1,c);
		logger.log(Level.FINE,"Existing template : {0}",dObject);
		// The template row must exist. The message text is the same for every template name. An
		// empty result from the second lookup is returned as is, and callers read that as "not
		// scheduled".
		if(dObject.isEmpty()) {
			throw new ServiceDeskException("Workstation schedule task entry is not available.");
		}
		Row row = dObject.getFirstRow(table1);
		// The template's TEMPLATE_ID is matched against Task_Input.WORKFLOW_TEMPLATE_ID.
		Long wfId = (Long)row.get("TEMPLATE_ID");
		String table2 = "Task_Input";
		c = new Criteria(new Column(table2,"WORKFLOW_TEMPLATE_ID"),wfId, QueryConstants.EQUAL);
		dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(table2,c);
		return dObject;
	}
	
	/**
	 * Method to suspend the task which are currently scheduled
	 * @throws Exception if task template is not created.
	 */
	public void suspendTask(String taskTemplateName) throws Exception {
		logger.log(Level.INFO,"Going to suspend workstation schedule for : "+taskTemplateName);
		DataObject dObject = getExistingTask(taskTemplateName);
		logger.log(Level.FINE,"Existing schedule : {0}",dObject);
		if(dObject.isEmpty()) {
			logger.log(Level.INFO,"Audit schedule task is not currently scheduled.");
			return;
		}
		String table2 = "Task_Input";
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
			if(opStatus.intValue() != WorkEngineConstants.DISABLE) {
				Long instanceId = (Long)row.get("INSTANCE_ID");
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
				logger.log(Level.INFO,"Unscheduled task : {0}",row);
			}
			else {
				logger.log(Level.INFO,"The task is already disabled : {0}",row);
			}
		}
	}
	
	/**
	 * Method to suspend schedule task
	 * @throws Exception where schedule not created.
	 */
	public void suspendWorkstationSchedule() throws Exception {
		logger.log(Level.INFO,"Going to suspend workstation schedule.");
		DataObject dObject = getExistingTask("ScheduleWorkstation");
		logger.log(Level.FINE,"Existing schedule : {0}",dObject);
		if(dObject.isEmpty()) {
			logger.log(Level.INFO,"Audit schedule task is not currently scheduled.");
			return;
		}
		String table2 = "Task_Input";
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
			if(opStatus.intValue() != WorkEngineConstants.DISABLE) {
				Long instanceId = (Long)row.get("INSTANCE_ID");
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
				logger.log(Level.FINE,"Unscheduled task : {0}",row);
			}
			else {
				logger.log(Level.FINE,"The task is already disabled : {0}",row);
			}
		}
	}
	
	/**
	 * Method to suspend rediscovery of asset task
	 * @throws Exception where task is not created.
	 */
	public void suspendWorkstationRediscovery() throws Exception {
		logger.log(Level.INFO,"Going to suspend workstation rediscovery.");
		DataObject dObject = getExistingTask("RediscoverWorkstation");
		logger.log(Level.FINE,"Existing schedule : {0}",dObject);
		if(dObject.isEmpty()) {
			logger.log(Level.INFO,"Rediscovery task is not currently scheduled.");
			return;
		}
		String table2 = "Task_Input";
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
			if(opStatus.intValue() != WorkEngineConstants.DISABLE) {
				Long instanceId = (Long)row.get("INSTANCE_ID");
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
				logger.log(Level.FINE,"Unscheduled task : {0}",row);
			}
			else {
				logger.log(Level.FINE,"The task is already disabled : {0}",row);
			}
		}
	}
	
	/**
	 * Method to suspend agent audit clean up task
	 * @throws Exception if task is not created.
	 */
	public void suspendAuditCleanup() throws Exception {
		logger.log(Level.INFO,"Going to suspend audit clean up task.");
		DataObject dObject = getExistingTask("CleanupAudit");
		logger.log(Level.FINE,"Existing schedule : {0}",dObject);
		if(dObject.isEmpty()) {
			logger.log(Level.INFO,"Audit cleanup task is not currently scheduled.");
			return;
		}
		String table2 = "Task_Input";
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
			if(opStatus.intValue() != WorkEngineConstants.DISABLE) {
				Long instanceId = (Long)row.get("INSTANCE_ID");
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
				logger.log(Level.FINE,"Unscheduled task : {0}",row);
			}
			else {
				logger.log(Level.FINE,"The task is already disabled : {0}",row);
			}
		}
	}
	
	/**
	 * Method to get the existing schedule
	 * @return dObject the DataObject
	 * @throws Exception if value not found in dependent tables.
	 */
	public DataObject getExistingSchedule(String scheduleName) throws Exception {
		String table0 = "Schedule";
		String table1 = "Periodic";
		SelectQuery sq = new SelectQueryImpl(new Table(table0));
		sq.addSelectColumn(new Column(table0, "*"));
		sq.addSelectColumn(new Column(table1, "*"));
		Criteria c = new Criteria(new Column(table0,"SCHEDULE_NAME"),scheduleName, QueryConstants.LIKE);
		sq.setCriteria(c);
		String[] base = {"SCHEDULE_ID"};
		Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
		sq.addJoin(j0);
		logger.log(Level.FINE,"Going to get schedule period : {0} ",sq);
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		return dObject;
	}
	
	/**
	 * Method to get the existing rediscovery schedule
	 * @return dObject the DataObject
	 * @throws Exception if value not found in dependent tables.
	 */
	public DataObject getExistingRediscovery() throws Exception {
		String table0 = "Schedule";
		String table1 = "Periodic";
		SelectQuery sq = new SelectQueryImpl(new Table(table0));
		sq.addSelectColumn(new Column(table0, "*"));
		sq.addSelectColumn(new Column(table1, "*"));
		// This is the same query as getExistingSchedule("WorkstationRediscovery").
		Criteria c = new Criteria(new Column(table0,"SCHEDULE_NAME"),"WorkstationRediscovery", QueryConstants.LIKE);
		sq.setCriteria(c);
		String[] base = {"SCHEDULE_ID"};
		Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
		sq.addJoin(j0);
		logger.log(Level.FINE,"Going to get rediscovery period : {0} ",sq);
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		return dObject;
	}
	
	 /**
	 * Method to get the existing asset audit clean up schedule
	 * @return dObject the DataObject
	 * @throws Exception if value not found in dependent tables.
	 */
	public DataObject getExistingAuditCleanupSchedule() throws Exception {
		Criteria c = null;
		// The lookup uses a null Criteria, so it is not narrowed by any column. The resume method
		// uses only the first AuditConfiguration row returned.
		DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get("AuditConfiguration",c);
		return dObject;
	}
	
	/**
         * Gets data object contained entry in Task_Input for the given task template.
         */ 
	public DataObject getExistingTaskSchedule(String taskTemplateName) throws Exception {
	    SelectQuery sq = new SelectQueryImpl(new Table("Task_Input"));
			    
	    sq.addSelectColumn(new Column("Task_Input", "*"));
	    sq.addSelectColumn(new Column("Schedule", "SCHEDULE_ID"));
	    sq.addSelectColumn(new Column("Schedule", "SCHEDULE_NAME"));
	    sq.addSelectColumn(new Column("Periodic", "SCHEDULE_ID"));
	    sq.addSelectColumn(new Column("Periodic", "TIME_PERIOD"));
	    sq.addSelectColumn(new Column("Periodic", "UNIT_OF_TIME"));
	    sq.addSelectColumn(new Column("Templates", "TEMPLATE_ID"));
	    sq.addSelectColumn(new Column("Templates", "NAME"));

	    // The rows are filtered by Templates.NAME. Task_Input is reached through
	    // WORKFLOW_TEMPLATE_ID -> TEMPLATE_ID, and Periodic through Schedule.SCHEDULE_ID.
	    // resumeTask relies on whether Periodic and Task_Input appear in the result.
	    Criteria c = new Criteria(new Column("Templates","NAME"),taskTemplateName, QueryConstants.LIKE);
	    sq.setCriteria(c);
		
	    String[] baseA = {"SCHEDULE_ID"};
	    Join joinA = new Join("Task_Input", "Schedule", baseA, baseA, Join.INNER_JOIN);
	    Join joinB = new Join("Schedule", "Periodic", baseA, baseA, Join.INNER_JOIN);
	    String[] baseB = {"WORKFLOW_TEMPLATE_ID"};	
	    String[] ref = {"TEMPLATE_ID"};
	    Join joinC = new Join("Task_Input","Templates",baseB,ref,Join.LEFT_JOIN);

	    sq.addJoin(joinA);
	    sq.addJoin(joinB);
	    sq.addJoin(joinC);
			    
	    logger.log(Level.FINE,"Going to get schedule period \nSQL : "+RelationalAPI.getInstance().getSelectSQL(sq)+"\nsq object:{0}",sq);
	    DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			
	    return dObject; 
	}
	
	/**
	 * Method to resume a task
	 * @param timePeriod the time period to schedule the task, if the period is different from the existing schedule time the task will be rescheduled, otherwise existing schedule will be resumed.
	 * @param unit the unit of time period
	 * @throws Exception if any value is not properly set
	 */
	public void resumeTask(String taskTemplateName, Long timePeriod, String unit) throws Exception {
	    logger.log(Level.INFO,"Going to resume schedule task : ");
	    DataObject dObject = getExistingTaskSchedule(taskTemplateName);
	    logger.log(Level.INFO,"Existing SCHEDULE PERIOD TASK TEMPLATE tables: {0}",dObject);
	    
	    boolean changed = false;
	    if(!dObject.containsTable("Periodic")){
		// When the joined query yields no Periodic rows, the period is read from the schedule
		// that taskTemplateName is scheduled with. That fallback
		// DataObject holds only Schedule and Periodic columns and no Task_Input rows, so the
		// method always takes the "add new schedule" branch further down.
		dObject = getPeriodicScheduleInfo(getScheduleName(taskTemplateName));
	    }

	    Row periodicRow = dObject.getRow("Periodic");
	    Long time = (Long)periodicRow.get("TIME_PERIOD");
	    String u = (String)periodicRow.get("UNIT_OF_TIME");
	    // changed is worked out against the stored values before either column is overwritten.
	    // Example: stored 2 with "days" and request 2 with "hours" gives changed = true, so only
	    // UNIT_OF_TIME is set.
	    if(time.longValue() != timePeriod.longValue() || !u.equals(unit)) {
		changed = true;
	    }
			
	    if(timePeriod != null && time.longValue() != timePeriod.longValue()) {
		periodicRow.set("TIME_PERIOD",timePeriod);
	    }
	    if(unit != null && !u.equals(unit)) {
		periodicRow.set("UNIT_OF_TIME",unit);
	    }
	    // The row is marked updated and persisted even when neither column changed.
	    dObject.updateRow(periodicRow);
			
	    logger.log(Level.INFO,"Going to update time period : {0} ",periodicRow);
	    ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);

	    // Only the five template names below schedule a new task. Any other name returns here with
	    // the period already updated and nothing scheduled. Matching ignores case, e.g.
	    // "cleanupaudit" still reaches scheduleAuditCleanup.
	    if(!dObject.containsTable("Task_Input")) {
		logger.log(Level.INFO,"Going to add new schedule.");
		if(taskTemplateName.equalsIgnoreCase("ADSyncronizationTemplate")){
		    scheduleADSynchronization();
		}else if(taskTemplateName.equalsIgnoreCase("CleanupAudit")){
		    scheduleAuditCleanup();
		}else if(taskTemplateName.equalsIgnoreCase("ScheduleWorkstation")){
		    scheduleWorkstation();
		}else if(taskTemplateName.equalsIgnoreCase("RediscoverWorkstation")){
		    rediscoverWorkstation();
		}else if(taskTemplateName.equalsIgnoreCase("ConversationMigrationTemplate")){
		    scheduleConversationMigration();
		}
		return;
	    }
	    Iterator iterator = dObject.getRows("Task_Input");
	    while(iterator.hasNext()) {
		Row row = (Row)iterator.next();
		Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
		// An instance is cycled DISABLE then ENABLE when the period or unit changed, or when it
		// was disabled. Setting DISABLE first means an instance that is already enabled also goes
		// through the enable step. Enabled instances whose period is unchanged are left untouched.
		if(changed || opStatus.intValue() == WorkEngineConstants.DISABLE) {
		    Long instanceId = (Long)row.get("INSTANCE_ID");
		    logger.log(Level.FINE,"Going to enable task : {0}",row);
		    getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
		    getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.ENABLE);
		}
	    }
	}
	
	/**
	 * Method to resume the schedule task
	 * @param timePeriod the time period to schedule the task, if the time period is different from the existing schedule time, appropriate update will be done.
	 * @param unit the unit of time period
	 * @throws Exception if data object has null values.
	 */
	public void resumeWorkstationSchedule(Long timePeriod,String unit) throws Exception{
		logger.log(Level.INFO,"Going to resume schedule task : ");
		DataObject dObject = getExistingSchedule("WorkstationSchedule");
		logger.log(Level.FINE,"Existing schedule period : {0}",dObject);
		 
		String table1 = "Periodic";
		boolean changed = false;
		// When no WorkstationSchedule row exists the period is not touched and changed stays
		// false. Existing instances are then only re-enabled if they were disabled.
		if(!dObject.isEmpty()) {
			Row periodicRow = dObject.getFirstRow(table1);
			Long time = (Long)periodicRow.get("TIME_PERIOD");
			String u = (String)periodicRow.get("UNIT_OF_TIME");
			if(time.longValue() != timePeriod.longValue() || !u.equals(unit)) {
				changed = true;
			}
			
			if(timePeriod != null && time.longValue() != timePeriod.longValue()) {
				periodicRow.set("TIME_PERIOD",timePeriod);
			}
			if(unit != null && !u.equals(unit)) {
				periodicRow.set("UNIT_OF_TIME",unit);
			}
			dObject.updateRow(periodicRow);
			logger.log(Level.FINE,"Going to update schedule period : {0} ",dObject);
			ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		}
		String table2 = "Task_Input";
		// A missing ScheduleWorkstation template throws here. An existing template with no
		// Task_Input rows schedules a fresh task instead.
		dObject = getExistingTask("ScheduleWorkstation");
		logger.log(Level.FINE,"Current task scheduled : {0}",dObject);
		if(dObject.isEmpty()) {
			logger.log(Level.INFO,"Going to add new schedule.");
			scheduleWorkstation();
			return;
		}
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
			if(changed || opStatus.intValue() == WorkEngineConstants.DISABLE) {
				Long instanceId = (Long)row.get("INSTANCE_ID");
				logger.log(Level.FINE,"Going to enable task : {0}",row);
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.ENABLE);
			}
		}
	}
	
	/**
	 * Method to resume rediscovery of asset schedule task
	 * @throws Exception if data object has null values.
	 */
	 public void resumeWorkstationRediscovery(Long timePeriod,String unit) throws Exception{
		 logger.log(Level.INFO,"Going to resume rediscovery task : ");
		DataObject dObject = getExistingRediscovery();
		logger.log(Level.FINE,"Existing rediscovery period : {0}",dObject);
		 
		String table1 = "Periodic";
		boolean changed = false;
		// This follows the same rules as resumeWorkstationSchedule, using the
		// WorkstationRediscovery schedule and the RediscoverWorkstation template.
		if(!dObject.isEmpty()) {
			Row periodicRow = dObject.getFirstRow(table1);
			Long time = (Long)periodicRow.get("TIME_PERIOD");
			String u = (String)periodicRow.get("UNIT_OF_TIME");
			if(time.longValue() != timePeriod.longValue() || !u.equals(unit)) {
				changed = true;
			}
			
			if(timePeriod != null && time.longValue() != timePeriod.longValue()) {
				periodicRow.set("TIME_PERIOD",timePeriod);
			}
			if(unit != null && !u.equals(unit)) {
				periodicRow.set("UNIT_OF_TIME",unit);
			}
			dObject.updateRow(periodicRow);
			logger.log(Level.FINE,"Going to update rediscovery period : {0} ",dObject);
			ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
		}
		String table2 = "Task_Input";
		dObject = getExistingTask("RediscoverWorkstation");
		logger.log(Level.FINE,"Current task scheduled : {0}",dObject);
		if(dObject.isEmpty()) {
			logger.log(Level.INFO,"Going to add new rediscovery.");
			rediscoverWorkstation();
			return;
		}
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
			if(changed || opStatus.intValue() == WorkEngineConstants.DISABLE) {
				Long instanceId = (Long)row.get("INSTANCE_ID");
				logger.log(Level.FINE,"Going to enable task : {0}",row);
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.ENABLE);
			}
		}
	}
	
	 /**
	 * Method to resume agent audit clean up schedule task
	 * @param timePeriod the time period to schedule the task, if the time period is different from existing one it will be updated.
	 * @throws Exception if the data object has null values.
	 */
	public void resumeAuditCleanupSchedule(Long timePeriod) throws Exception{
		logger.log(Level.INFO,"Going to resume audit cleanup task : ");
		DataObject dObject = getExistingAuditCleanupSchedule();
		logger.log(Level.FINE,"Existing cleanup period : {0}",dObject);
		String table1 = "AuditConfiguration";
		boolean changed = false;
		if(!dObject.isEmpty()) {
			Row row = dObject.getFirstRow(table1);
			Long currentTimePeriod = (Long)row.get("CLEANUPINTERVAL");
			// The row is written back only when the interval differs. An equal interval leaves
			// changed false, so only disabled instances get re-enabled.
			if(currentTimePeriod.longValue() != timePeriod.longValue()) {
				changed = true;
				row.set("CLEANUPINTERVAL",timePeriod);
				dObject.updateRow(row);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			}
		}
		else {
			// With no AuditConfiguration row present, a new one is added holding only
			// CLEANUPINTERVAL, and changed is forced true so every existing instance is cycled.
			changed = true;
			Row row = new Row("AuditConfiguration");
			row.set("CLEANUPINTERVAL",timePeriod);
			dObject.addRow(row);
			ResourcesUtil.getInstance().getPersistenceRemote().add(dObject);
		}
		String table2 = "Task_Input";
		dObject = getExistingTask("CleanupAudit");
		logger.log(Level.FINE,"Current task scheduled : {0}",dObject);
		if(dObject.isEmpty()) {
			logger.log(Level.INFO,"Going to add new audit cleanup task.");
			scheduleAuditCleanup();
			return;
		}
		Iterator iterator = dObject.getRows(table2);
		while(iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Integer opStatus = (Integer)row.get("OPERATIONAL_STATUS");
			if(changed || opStatus.intValue() == WorkEngineConstants.DISABLE) {
				Long instanceId = (Long)row.get("INSTANCE_ID");
				logger.log(Level.FINE,"Going to enable task : {0}",row);
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.DISABLE);
				getScheduler().setTaskInputOperationalStatus(instanceId,WorkEngineConstants.ENABLE);
			}
		}
	}  
	
	/**
	 * Method to schedule conversation migration task.
	 * @throws Exception if failed to schedule task.
	 */
	public void scheduleConversationMigration() throws Exception{
		logger.log(Level.INFO,"Going to schedule conversation migration.");
        DataObject spTaskInput = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO,"Task Input to be added : {0} ",spTaskInput);
		SegmentationParameters segParams = new SegmentationParameters();
		segParams.setOwnerModuleName("Helpdesk");
		logger.log(Level.INFO,"Going to schedule rediscovery task : ");
		// This passes 1 where the other schedule* methods pass 2 in the same position. The
		// schedule and template names must match the ones resumeTask looks up.
		spTaskInput = getScheduler().scheduleWorkFlow("ConversationMigrationSchedule","ConversationMigrationTemplate",null, spTaskInput, 1,500, segParams);	
		logger.log(Level.INFO,"Task added : {0}",spTaskInput);
		// The transaction-time override runs only when scheduling returned a Task_Input row. The
		// Scheduled_WorkFlow row is found through that row's SCHEDULE_ID and written with
		// DataAccess directly, not through the persistence remote.
		if(!spTaskInput.isEmpty() && spTaskInput.containsTable("Task_Input")){
			Row taskRow = spTaskInput.getFirstRow("Task_Input"); 
			Criteria c = new Criteria(Column.getColumn("Scheduled_WorkFlow","SCHEDULE_ID"),taskRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
	        	DataObject dobj = DataAccess.get("Scheduled_WorkFlow",c);
	        	if(!dobj.isEmpty()){
	        		Row row = dobj.getFirstRow("Scheduled_WorkFlow");
	    		row.set("TRANSACTION_TIME",new Integer(46800));
				dobj.updateRow(row);
				DataAccess.update(dobj); 
	        	}
		}
	}
	
	 
	/**
	 * Method to return scheduler instance
	 * @throws Exception if problem with scheduler instance
	 */
	public Scheduler getScheduler() throws Exception{
		// Every call builds a new InitialContext and repeats the JNDI lookup of the Helpdesk work
		// engine. The resume loops call this twice per instance they cycle.
		InitialContext ic = new InitialContext();
		WorkEngineService weSC = (WorkEngineService) ic.lookup("WorkEngineService");
		WorkEngine we = weSC.getWorkEngine("Helpdesk");
		logger.log(Level.FINE,"Workengine looked up :{0}",we);
		Scheduler scheduler = we.getScheduler(1);
		return scheduler;				
        }
	
	/**
	 * Method to schedule Active Directory task
	 * @throws Exception
	 */
	public void scheduleADSynchronization() throws Exception{
		logger.log(Level.INFO,"----->>>>> Going to schedule ADSyncronizationTemplate");
		// An empty Task_Input row is passed in. The DataObject returned by scheduleWorkFlow
		// replaces it and is logged.
		DataObject spTaskInput = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.INFO, "----->>>>> Task Input added : "+spTaskInput);
		SegmentationParameters segParams = new SegmentationParameters();
		segParams.setOwnerModuleName("Helpdesk");
		logger.log(Level.INFO, "----->>>>> Going to schedule task : ADSyncronization ");
		spTaskInput = getScheduler().scheduleWorkFlow("ADSyncronizationSchedule","ADSyncronizationTemplate",null, spTaskInput, 2, 500, segParams);	
		logger.log(Level.INFO, "----->>>>> Task added : "+spTaskInput);
	}
	
	/**
	 * Method to schedule task for workstation such as invoking discovery plugin, asset reconciliation and notification services.
	 * @throws Exception
	 */
	public void scheduleWorkstation() throws Exception{
		logger.log(Level.INFO,"Going to schedule workstations.");
		DataObject spTaskInput = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.FINE,"Task Input added : {0} ",spTaskInput);
		SegmentationParameters segParams = new SegmentationParameters();
		segParams.setOwnerModuleName("Helpdesk");
		logger.log(Level.INFO,"Going to schedule task : ");
		// "WorkstationSchedule" and "ScheduleWorkstation" must stay the same as the names
		// resumeWorkstationSchedule and getExistingTask use, or resume will not find this task.
		spTaskInput = getScheduler().scheduleWorkFlow("WorkstationSchedule","ScheduleWorkstation",null, spTaskInput, 2,500, segParams);	
		logger.log(Level.FINE,"Task added : {0}",spTaskInput);
	}
	
	/**
	 * Method to schedule workstation rediscovery task.
	 * @throws Exception if failed to schedule task.
	 */
	public void rediscoverWorkstation() throws Exception{
		logger.log(Level.INFO,"Going to schedule rediscovery of workstations.");
		DataObject spTaskInput = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.FINE,"Task Input added : {0} ",spTaskInput);
		SegmentationParameters segParams = new SegmentationParameters();
		segParams.setOwnerModuleName("Helpdesk");
		logger.log(Level.INFO,"Going to schedule rediscovery task : ");
		// "WorkstationRediscovery" and "RediscoverWorkstation" must stay the same as the names
		// used by getExistingRediscovery and the rediscovery methods.
		spTaskInput = getScheduler().scheduleWorkFlow("WorkstationRediscovery","RediscoverWorkstation",null, spTaskInput, 2,500, segParams);
		logger.log(Level.FINE,"Task added : {0}",spTaskInput);
	}
	
	/**
	 * Method to schedule agent audit clean up task.
	 * @throws Exception if failed to schedule task.
	 */
	public void scheduleAuditCleanup() throws Exception{
		logger.log(Level.INFO,"Going to schedule rediscovery of workstations.");
		DataObject spTaskInput = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		spTaskInput.addRow(taskInputRow);
		logger.log(Level.FINE,"Task Input added : {0} ",spTaskInput);
		SegmentationParameters segParams = new SegmentationParameters();
		segParams.setOwnerModuleName("Helpdesk");
		logger.log(Level.INFO,"Going to schedule rediscovery task : ");
		// "CleanupAudit" must stay the same as the template name used by the audit cleanup
		// methods.
		spTaskInput = getScheduler().scheduleWorkFlow("CleanupAuditSchedule","CleanupAudit",null, spTaskInput, 2,500, segParams);
		logger.log(Level.FINE,"Task added : {0}",spTaskInput);
	} 

	/**
        utility method to get the name of the task from the attribute name.
	*/ 
	public static String getTask(String attribute)
	{
		// attribute must not be null. Matching is case-sensitive, and any unlisted attribute maps
		// to "Configuration".
		String taskName = null;

		if(attribute.equals("location"))
		{
		   taskName = "Location";
		   return taskName;
		}
        	if(attribute.equals("level"))
		{
		   taskName = "Level";
		   return taskName;
		}
		if(attribute.equals("status"))
		{
		   taskName = "Status";
		   return taskName;
		}
		if(attribute.equals("mode"))
		{
		   taskName = "Mode";
		   return taskName;
		}
		if(attribute.equals("priority"))
		{
		   taskName = "Priority";
		   return taskName;
		}
		if(attribute.equals("componentType"))
		{
		   taskName = "Product Type";
		   return taskName;
		}
		if(attribute.equals("component"))
		{
		   taskName = "Product";
		   return taskName;
		}
		if(attribute.equals("compVendor"))
		{
		   taskName = "Product - Vendor";
		   return taskName;
		}
		if(attribute.equals("vendor"))
		{
		   taskName = "Vendor";
		   return taskName;
		}
		if(attribute.equals("category"))
		{
		   taskName = "Category";
		   return taskName;
		}else{
		   taskName = "Configuration";
		}
	
		return taskName;
	}

	/**
	utility method to trim the string to specific length.
	*/
	public String trimTo(String str , int length)
	{
		// A null string becomes "". Example: trimTo("Printer", 4) gives "Prin...", so a trimmed
		// result is length + 3 characters long. length must not be negative when str is non-empty,
		// or substring throws.
		if(str == null)
		  return "";
		if(str.length() > length)
			return (str.substring(0,length)+"...");
		else
			return str;
	}
	
	/** 
	 * Method to handle ServiceDeskException.
	 * @param errorCode - the int value representing the error returned by the low level modules, see com.adventnet.persistence.ErrorCodes.
	 * @param request - the HttpServletRequest object.
	 * @param ht - the Hashtable required for handling the exception. 
	 * @see com.adventnet.persistence.ErrorCodes
	 * @see javax.servlet.http.HttpServletRequest
	 */
	public static void handleException(int errorCode,HttpServletRequest request,Hashtable ht)
	{
	    try
	    {
	      ServiceDeskUtil.getInstance().handleException(errorCode,request,ht);
	    }
	    catch(Exception e)
	    {
		// If ServiceDeskUtil cannot handle the code, the bundle's sdp.fatalerror text is used. If
		// the bundle itself fails, a hard-coded English text is used. The message is then sent
		// through ServiceDeskUtil.addFailureMessage with the extra true argument rather than this
		// class's addFailureMessage.
		String message = null;
		try
		{
		  message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.fatalerror");
		}catch(Exception ex)
		{
		  message = "Fatal Error : Atleast one of the low level module is not properly initialized.";
		  ex.printStackTrace();
		}

		logger.log(Level.SEVERE,message);
		ServiceDeskUtil.addFailureMessage(request,message,true);
	    }
	}

	/** 
	 * Method to get the ServiceDeskException message.
	 * @param errorCode - the int value representing the error returned by the low level modules, see com.adventnet.persistence.ErrorCodes.
	 * @param request - the HttpServletRequest object.
	 * @param ht - the Hashtable required for handling the exception. 
	 * @see com.adventnet.persistence.ErrorCodes
	 * @see javax.servlet.http.HttpServletRequest
	 */
	public static String getException(int errorCode,HttpServletRequest request,Hashtable ht)
	{
	    String message = null;

	    try
	    {
	       // Any exception while resolving the code or reading ht yields the fatal-error text
	       // instead of a mapped message.
	       ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode)ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode);

	       String str = aec.getErrorString();

	       boolean matched = false;
	       if(str != null)
	       {
		 // ht maps error strings to messages. Example: an entry "X" -> "Could not save" returns
		 // "Could not save" when the code's error string is "X".
		 if(ht.get(str) != null)
		 {
		   matched = true;
		   message = (String)ht.get(str);
		 }
	       }

	       // Without a match, "Default_Message" is used with the low-level message appended, e.g.
	       // "Save failed : <error message>". If ht has no Default_Message, null is returned.
	       if(!matched)
	       {
		 message = (String)ht.get("Default_Message");
		 if(message != null)
		   message = message+" : "+aec.getErrorMessage();
	       }
	    }catch(Exception e)
	    {
		try
		{
		  message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.fatalerror");
		}catch(Exception ex)
		{
		  message = "Fatal Error : Atleast one of the low level module is not properly initialized.";
		  ex.printStackTrace();
		}
		logger.log(Level.SEVERE,message);
	  	
	    }

	    return message;
	}
    
	/** 
	 * Method to set the ListView model object to HttpServletRequest object.
	 * modelName - the modelName for which the ListView model has been requested.
	 * request - the HttpServletRequest object.
	 * @see javax.servlet.http.HttpServletRequest
	 * @see com.adventnet.model.table.CVTableModelImpl
	 */
	public void setCVToRequest(String modelName ,HttpServletRequest request) throws Exception
	{
		logger.log(Level.FINE,"Inside setCVToRequest ... modelName : {0}",modelName);
		CVTableModelImpl model = null;
		
		model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().getCVModel(modelName);
		// The request attribute is the model name plus "Model", e.g. "stage" becomes "stageModel".
		// The range is applied only when a model was found, but the options list is always set.
		modelName = modelName+"Model";
		logger.log(Level.FINE," modelName : {0}",modelName);
		logger.log(Level.FINE," model : {0}",model);
		
		if(model != null)
		{
			request.setAttribute(modelName,model);
			setListViewRange(request,model);
		}
		setViewOptionsList(request);
	}

	/**
         * Gets the first names of the technicians with the given ids.
         * @param techIDs comma seperated technician ids.
         * @return Hashtable of user id to first name.
         */
	public Hashtable getTechnicians(String techIDs) throws Exception
	{
	    StringUtil.getInstance().makeVector(techIDs,",");

	    Criteria criteria = null;
	    // String.split never returns null or an empty array for a non-null input. Example: "3,7"
	    // gives ["3","7"] and "" gives [""], so the criteria is always set. techIDs must not be
	    // null.
	    String ids[] = techIDs.split(",");
	    if(ids != null && ids.length > 0)
	    {
	        criteria = new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"),ids, QueryConstants.IN);
	    }
	    logger.log(Level.INFO,"the criteria is :::::::::::: "+criteria);
	    String joinCol1[] = {"USER_ID"};
	    String joinCol2[] = {"TECHNICIANID"};
	    
	    SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
	    Join j = new Join("AaaUser", "HelpDeskCrew",joinCol1 , joinCol2, Join.INNER_JOIN);
	    sq.addJoin(j);
	    sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
	    sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
	    
	    sq.setCriteria(criteria);
	    
	    DataObject doWO = null;
	    
	    Hashtable qtechList = new Hashtable();
	    
	    doWO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
	    if(doWO != null){
		Iterator it  = doWO.getRows("AaaUser");
		while(it.hasNext()){
		    Row row = (Row)it.next();
		    // Hashtable allows no null keys or values, so every matched user needs USER_ID and
		    // FIRST_NAME set. A repeated USER_ID overwrites its earlier entry.
		    qtechList.put((Long)row.get("USER_ID"),(String)row.get("FIRST_NAME"));
		}
	    }
	    logger.log(Level.INFO,"the qtechList is :::::::::::: "+qtechList);
	    return qtechList;
	} 
	
 /**
         * Method to add a stage, service or impact definition.
         * @param forwardTo the kind of definition: "stage", "service" or "impact"
         * @param request the HttpServletRequest object.
         * @throws Exception if failed to add the definition
         * @return DataObject object of the added definition
         */
        public DataObject addAdminConfiguration(String forwardTo, HttpServletRequest request) throws Exception{
                DataObject confDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		logger.log(Level.INFO,"forwardTo:w===="+forwardTo);
                String tableName = "StageDefinition";
		// Any forwardTo other than "service" or "impact" writes to StageDefinition.
		if("service".equals(forwardTo)){
                        tableName = "ServiceDefinition";
                }else if("impact".equals(forwardTo)){
                        tableName = "ImpactDefinition";
                }
                Row confRow = new Row(tableName);
                String name = request.getParameter("NAME");
                String description = request.getParameter("DESCRIPTION");
		logger.log(Level.INFO,"description===="+description);
                logger.log(Level.INFO,"name===="+name);
		
		// NAME and DESCRIPTION are set only for the three exact kinds. Any other forwardTo adds a
		// StageDefinition row without them.
		if("stage".equals(forwardTo)){
                        confRow.set("NAME",name);
                        confRow.set("DESCRIPTION",description);
		}else if("service".equals(forwardTo)){
			confRow.set("NAME",name);
                        confRow.set("DESCRIPTION",description);
		}else if("impact".equals(forwardTo)){
			confRow.set("NAME",name);
                        confRow.set("DESCRIPTION",description);
		}
		confDO.addRow(confRow);
                confDO = ResourcesUtil.getInstance().getPersistenceRemote().add(confDO);
                return confDO;
        }

        /**
         * Method to update a stage, service or impact definition.
         * @param forwardTo the kind of definition: "stage", "service" or "impact"
         * @param request the HttpServletRequest object.
	 * @param commonId primary key id of the definition
         * @throws Exception if failed to update the definition
         * @return DataObject object of the updated definition
         */
	 public DataObject updateAdminConfiguration(String forwardTo,String commonId,HttpServletRequest request)throws Exception{
		// commonId must parse as an int or NumberFormatException is thrown. The table defaults to
		// StageDefinition as in addAdminConfiguration.
		Integer itemId = new Integer(commonId);
		String tableName = "StageDefinition";
		if("service".equals(forwardTo)){
			tableName = "ServiceDefinition";
		}else if("impact".equals(forwardTo)){
			tableName = "ImpactDefinition";
		}
		SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		Column critColumn = null;
		if("StageDefinition".equals(tableName)){
			critColumn = Column.getColumn(tableName,"STAGEID");
                }else if("ServiceDefinition".equals(tableName)){
			critColumn = Column.getColumn(tableName,"SERVICEID");
                }else if("ImpactDefinition".equals(tableName)){
			critColumn = Column.getColumn(tableName,"IMPACTID");
                }
		sql.setCriteria(new Criteria(critColumn,itemId,QueryConstants.EQUAL));
		DataObject confDO =  ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		// getRow returns the first row of the table, which the key criteria limits to the one
		// definition.
		Row confRow = confDO.getRow(tableName);
		String name = request.getParameter("NAME");
		String description = request.getParameter("DESCRIPTION");
	        if("StageDefinition".equals(tableName)){
			confRow.set("NAME",name);
			confRow.set("DESCRIPTION",description);
		}else if("ServiceDefinition".equals(tableName)){
			confRow.set("NAME",name);
			confRow.set("DESCRIPTION",description);
		}else if("ImpactDefinition".equals(tableName)){
			confRow.set("NAME",name);
			confRow.set("DESCRIPTION",description);
		}
                confDO.updateRow(confRow);
		confDO = ResourcesUtil.getInstance().getPersistenceRemote().update(confDO);
		return confDO;
	}
                
       /**
        * Method to get the stage, service or impact definition details for the edit form.
        * @param forwardTo the kind of definition: "stage", "service" or "impact"
        * @param commonId primary key id of the definition, or null for a new one.
        * @throws Exception if failed
        * @return HashMap of the definition details.
        */
	public HashMap editAdminConfiguration(String forwardTo,String commonId)throws Exception{
		HashMap map = new HashMap();
		// A null commonId means a new definition, so blank fields and an "Add" title are returned.
		if(commonId != null){
			DataObject commonDO = null;
			String tableName = "StageDefinition";
			String colName = "STAGEID";
			if("service".equals(forwardTo)){
				tableName = "ServiceDefinition";
				colName = "SERVICEID";
			}else if("impact".equals(forwardTo)){
				tableName = "ImpactDefinition";
				colName = "IMPACTID";
			}
			SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			// commonId is parsed as an int and widened to Long, so values outside int range fail
			// to parse.
			sql.setCriteria(new Criteria(Column.getColumn(tableName,colName),new Long((new Integer(commonId)).intValue()),QueryConstants.EQUAL));
			commonDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
			map.put("NAME",commonDO.getFirstValue(tableName, "NAME"));
			map.put("DESCRIPTION",commonDO.getFirstValue(tableName, "DESCRIPTION"));
			// The title is built from the stored name, e.g. NAME "Build" gives "Update - Build".
			map.put("DISPLAY","Update"+" - "+(String)map.get("NAME"));
		}else{
			map.put("NAME","");
			map.put("DESCRIPTION","");
			map.put("DISPLAY","Add");
		}
		return map;
        }
        
        /**
         * Method to get serviceAffected name from id.
         * @param serviceId id of the ServiceDefinition entry
         * @throws Exception if failed
         * @return String serviceAffected Name
         */
        public String getServiceAffectedName(String serviceId)throws Exception{
                // serviceId must parse as an int.
                Integer itemId = new Integer(serviceId);
                SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("ServiceDefinition"));
                sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition","*"));
                Criteria cr = new Criteria(Column.getColumn("ServiceDefinition","SERVICEID"),itemId,QueryConstants.EQUAL);
                sqImpl.setCriteria(cr);
                DataObject daob = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
                Row serRow = daob.getRow("ServiceDefinition");
                String name = (String)serRow.get("NAME");
                return name;
        }

 /**
        * Method to delete definitions in bulk; entries that cannot be deleted are marked as deleted.
        * @param cabIds primary keys of the definitions
	* @param forwardTo the kind of definition: "service", "impact" or otherwise stage.
        * @throws Exception if failed to delete from database.
        */
        public void deleteBulkAdminConfiguration(String[] cabIds,String forwardTo)throws Exception{
                // The stage case here targets StageDefinition, as the add, update and
                // edit methods do for the same forwardTo value.
                String tableName = "StageDefinition";
                String colName = "STAGEID";
                if("service".equals(forwardTo)){
                        tableName = "ServiceDefinition";
			colName = "SERVICEID";
                }else if("impact".equals(forwardTo)){
                        tableName = "ImpactDefinition";
			colName = "IMPACTID";
                }
		// Each id is handled on its own. Ids processed before a failure stay deleted. A
		// non-numeric id throws NumberFormatException from new Long and stops the remaining ids.
		for (int i = 0; i < cabIds.length; i++){
			try{
				Criteria crit = new Criteria(Column.getColumn(tableName,colName),new Long(cabIds[i]),QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			}catch(DataAccessException e){
				logger.log(Level.INFO,"~~~~~~~~~~~~iam inside catch.");
				SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
				sql.addSelectColumn(Column.getColumn(tableName, colName));
				sql.addSelectColumn(Column.getColumn(tableName, "ISDELETED"));
		                Criteria cri = new Criteria(Column.getColumn(tableName,colName),new Long(cabIds[i]),QueryConstants.EQUAL);
				sql.setCriteria(cri);
				DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
				Row userRow = dObject.getRow(tableName);
				userRow.set("ISDELETED",true);
				dObject.updateRow(userRow);
				ResourcesUtil.getInstance().getPersistenceRemote().update(dObject);
			}
		}
	}
	/**
	 * Only varArg[0] is read, so at least one argument is required or
	 * ArrayIndexOutOfBoundsException is thrown. The result carries Schedule and Periodic columns
	 * only.
	 */
	private DataObject getPeriodicScheduleInfo(String...varArg) throws Exception {
	    Criteria crit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),varArg[0], QueryConstants.LIKE);
	    SelectQuery sq=new SelectQueryImpl(new Table("Schedule"));
	    sq.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_ID"));
	    sq.addSelectColumn(Column.getColumn("Periodic","SCHEDULE_ID"));
	    sq.addSelectColumn(Column.getColumn("Periodic","TIME_PERIOD"));
	    sq.addSelectColumn(Column.getColumn("Periodic","UNIT_OF_TIME"));
	    sq.setCriteria(crit);
	    String[] joinCol1 = {"SCHEDULE_ID"};
	    String[] joinCol2={"SCHEDULE_ID"};
	    Join join=new Join("Schedule", "Periodic", joinCol1, joinCol2, Join.INNER_JOIN);
	    sq.addJoin(join);
	    logger.log(Level.FINE,"Going to get schedule period \nSQL : "+RelationalAPI.getInstance().getSelectSQL(sq)+"\nsq object:{0}",sq);
	    return ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
	}

	/**
	 * Returns the schedule name that the given task template is scheduled with.
	 */
	private String getScheduleName(String taskTemplateName) {
	    if(taskTemplateName.equalsIgnoreCase("CleanupAudit")){
		return "CleanupAuditSchedule";
	    }else if(taskTemplateName.equalsIgnoreCase("ScheduleWorkstation")){
		return "WorkstationSchedule";
	    }else if(taskTemplateName.equalsIgnoreCase("RediscoverWorkstation")){
		return "WorkstationRediscovery";
	    }else if(taskTemplateName.equalsIgnoreCase("ConversationMigrationTemplate")){
		return "ConversationMigrationSchedule";
	    }
	    return "ADSyncronizationSchedule";
	}
}
