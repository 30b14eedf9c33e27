/*
 * Runs as a scheduled work-engine task that creates the next occurrence of a recurring activity,
 * which is either a task or an event. executeTask reads a schedule instance id and schedule time
 * from the task input. getActivityInfoForRecurring loads the matching recurrence row with its
 * activity, detail and link rows, and createNextActivityFromRecurringPattern flattens them into a
 * map for addTask or addEvent. Those add a copy shifted to the schedule time, carry the recurrence
 * forward unless its count has run out, and book the following run through getNextStartTime. The
 * old occurrence's recurrence row and schedule are removed only after the new activity has been
 * added.
 */
package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.SystemException;

/**
 * Work-engine Task with no per-run fields; each run passes its data between methods as a
 * DataObject and one HashMap.
 */
public class RecurringActivitySchedule implements Task {

	private static Logger logger = Logger.getLogger(RecurringActivitySchedule.class.getName());
	
	public RecurringActivitySchedule() {
	}

	/**
	 * A failure reading the input is logged, and the method goes on with whatever was read, so
	 * instanceId and scheduleTime may still be null when the lookup runs. Any exception from the
	 * lookup or the creation is logged here and not rethrown.
	 */
	public void executeTask(TaskContext context) {
		Long instanceId = null;
		Object scheduleTime = null;
		try {
			// Suspends the JTA transaction bound to this thread, so the queries, adds and deletes
			// below run outside it.
			DataAccess.getTransactionManager().suspend();
			ObjectStore store = context.getObjectStore();
			// The "TaskInput" object holds a DataObject with a Task_Input row; its SCHEDULE_TIME
			// is later turned to text and parsed as yyyy-MM-dd HH:mm:ss.
			DataObject scheduleDO = (DataObject) store.getObject("TaskInput");
			Row task_Input = scheduleDO.getRow("Task_Input");
			instanceId = (Long) task_Input.get("INSTANCE_ID");
			scheduleTime = task_Input.get("SCHEDULE_TIME");
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Exception while getting instance id for recurring activity   {0}", e);
		} catch (SystemException se) {
			logger.log(Level.INFO, "Exception while getting instance id for recurring activity   {0}", se);
		}
		try {
			DataObject activityDObj = getActivityInfoForRecurring(instanceId);
			createNextActivityFromRecurringPattern(activityDObj, scheduleTime);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while creating recurring activity (task/event) {0}", e);
		}
	}
	
	/**
	 * Only logs; nothing here interrupts a run already under way.
	 */
	public void stopTask() {
		logger.log(Level.INFO, "Recurring Activity Schedule task stopped ... stopTask() called ... ");
	}
	
	/**
	 * Loads everything needed to copy one occurrence in a single query: the Rec_Info row whose
	 * TASK_ID equals the schedule instance id, joined to its ActivityDefinition and from there to
	 * detail, participant, reminder and link tables. Left joins keep the Rec_Info and activity
	 * rows when a side table has no match, for example a task with no EventDefinition. A failed
	 * read is logged and null is returned, which makes the next step throw.
	 */
	private DataObject getActivityInfoForRecurring(Long instanceId)throws Exception{
		Criteria crit = new Criteria(Column.getColumn("Rec_Info","TASK_ID"),instanceId,QueryConstants.EQUAL);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("Rec_Info"));
		Join join=new Join("Rec_Info","ActivityDefinition",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		// TaskDefinition and EventDefinition are keyed by the activity id itself, through TASKID
		// and EVENT_ID.
		join=new Join("ActivityDefinition","TaskDefinition",new String[]{"ACTIVITYID"},new String[]{"TASKID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("ActivityDefinition","EventDefinition",new String[]{"ACTIVITYID"},new String[]{"EVENT_ID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("EventDefinition","Event_Participants",new String[]{"EVENT_ID"},new String[]{"EVENT_ID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("ActivityDefinition","ActivityReminderTask",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("ActivityDefinition","WorkOrder_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("ActivityDefinition","ServiceCTR_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("ActivityDefinition","Customer_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join=new Join("ActivityDefinition","User_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("Rec_Info","ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("Rec_Info","PATTERN"));
		sqi.addSelectColumn(Column.getColumn("Rec_Info","RANGE_INFO"));
		sqi.addSelectColumn(Column.getColumn("Rec_Info","TASK_ID"));
		sqi.addSelectColumn(Column.getColumn("Rec_Info","REMAINING_ACTIVITIES"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","CREATEDBY"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","TITLE"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","DESCRIPTION"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","ISTASK"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","ASSOCIATED_KEY"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","DEPARTMENTID"));
		
		sqi.addSelectColumn(Column.getColumn("TaskDefinition","TASKID"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition","OWNERID"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition","STARTTIME"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition","DUEBYTIME"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition","STATUSID"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition","PRIORITYID"));
		
		sqi.addSelectColumn(Column.getColumn("EventDefinition","EVENT_ID"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","ALLDAYEVENT"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","STARTTIME"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","LOCATION"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","NOTIFYINVITEES"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","UPDATEINVITEERES"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","PRIVACY"));
		sqi.addSelectColumn(Column.getColumn("Event_Participants","*"));

		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","ACTREMIND_TASKID"));
		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","USERID"));
		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","REMINDON"));
		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","EMAIL"));
		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","SMS"));
		
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity","*"));
		sqi.addSelectColumn(Column.getColumn("Customer_Activity","*"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity","*"));
		sqi.addSelectColumn(Column.getColumn("User_Activity","*"));
		sqi.setCriteria(crit);
		DataObject recActDataObject = null;
		try {
			recActDataObject = DataAccess.get(sqi);
		} catch (DataAccessException e) {
			logger.log(Level.INFO, "Data Access Exception while getting data object for instance id   {0}", e);

		}
		return recActDataObject;
	}
	
	private void createNextActivityFromRecurringPattern(DataObject activityDObj, Object scheduleTime) throws Exception{
		// Reads ISTASK from the first ActivityDefinition row; a null DataObject or a null ISTASK
		// throws here, and the exception reaches executeTask's catch.
		boolean isTask = (Boolean)activityDObj.getValue("ActivityDefinition", "ISTASK", (Criteria)null);
		if(isTask){
			createRecTask(activityDObj, scheduleTime);
		}else{
			createRecEvent(activityDObj, scheduleTime);
		}		
	}
	
	/**
	 * The raw schedule time goes into the map under Task_Input_Sch_Time; addTask and
	 * getNextStartTime each parse it again as the new start.
	 */
	private void createRecTask(DataObject activityDObj, Object scheduleTime) throws Exception{
		HashMap<String, Object> map = setTaskValuesInHashtable(activityDObj);
		map.put("Task_Input_Sch_Time", scheduleTime);
		addTask(map, activityDObj);
	}
	
	/**
	 * Same as createRecTask but ends in addEvent, which reads the event fields this map holds.
	 */
	private void createRecEvent(DataObject activityDObj, Object scheduleTime) throws Exception{
		HashMap<String, Object> map = setTaskValuesInHashtable(activityDObj);
		map.put("Task_Input_Sch_Time", scheduleTime);
		addEvent(map, activityDObj);
	}

	/**
	 * Flattens the fetched rows into one map whose keys addTask, addEvent and the ActivityUtil
	 * mail and schedule helpers all read. For a task it stores owner, priority and start; for an
	 * event it stores flags, location, privacy, start and a comma-separated invitee list. DueDate
	 * is put only when the stored due or end time is non-null.
	 */
	private HashMap<String, Object> setTaskValuesInHashtable(
			DataObject activityDObj) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Row activityRow = activityDObj.getRow("ActivityDefinition");
		final Long actId = (Long)activityRow.get("ACTIVITYID");
		final Long createdBy = (Long)activityRow.get("CREATEDBY");
		final String title = (String)activityRow.get("TITLE");
		final boolean isTask = (Boolean)activityRow.get("ISTASK");
		final String desc = (String)activityRow.get("DESCRIPTION");
		final Integer module = (Integer)activityRow.get("ASSOCIATED_KEY");
		final Long deptId = (Long)activityRow.get("DEPARTMENTID");
		if(isTask){
			Row taskRow = activityDObj.getRow("TaskDefinition");
			final Long ownerId = (Long)taskRow.get("OWNERID");
			final Long startTime = (Long)taskRow.get("STARTTIME");
			final Long dueByTime = (Long)taskRow.get("DUEBYTIME");
			final Long priorityId = (Long)taskRow.get("PRIORITYID");
			map.put("StartDate", startTime);
			if(dueByTime!=null){
				map.put("DueDate", dueByTime);
			}
			map.put("Priority", priorityId);      
			map.put("Owner", ownerId);
		}else{
			Row eventRow = activityDObj.getRow("EventDefinition");
			final boolean allDay = (Boolean)eventRow.get("ALLDAYEVENT");
			final boolean notifyAll = (Boolean)eventRow.get("NOTIFYINVITEES");
			final boolean notifyMe = (Boolean)eventRow.get("UPDATEINVITEERES");
			final Long startTime = (Long)eventRow.get("STARTTIME");
			final Long dueByTime = (Long)eventRow.get("ENDTIME");
			final String location = (String)eventRow.get("LOCATION");
			final String privacy = (String)eventRow.get("PRIVACY");
			map.put("StartDate", startTime);
			if(dueByTime!=null){
				map.put("DueDate", dueByTime);
			}
			// The three event flags are always stored as Boolean constants, since addEvent unboxes
			// each of them.
			if(notifyMe){
				map.put("NotifyMe", Boolean.TRUE);
			}else{
				map.put("NotifyMe", Boolean.FALSE);
			}
			if(notifyAll){
				map.put("NotifyAll", Boolean.TRUE);
			}else {
				map.put("NotifyAll", Boolean.FALSE);
			}
			if(allDay){
				map.put("AllDayEvent", Boolean.TRUE);
			}else{
				map.put("AllDayEvent", Boolean.FALSE);
			}
			map.put("Location", location);
			map.put("Privacy", privacy);
			
			String inviteesId = "";
			// Joins participant user ids: users 5 and 9 give "5,9," before the trim below and
			// "5,9" after it. With no participants the value stays "", which addEvent reads as no
			// invitees.
			Iterator it = activityDObj.getRows("Event_Participants");
			while (it.hasNext()){
				Row participantsRow = (Row)it.next();
				final Long userId = (Long)participantsRow.get("USERID");                                
				inviteesId = inviteesId+userId.toString()+",";
			}
			// Strip the trailing separator, if any participant was added
			if(inviteesId.length()>0){
				inviteesId = inviteesId.substring(0, inviteesId.length()-1);
			}
			map.put("Invitees", inviteesId);
		}
		map.put("ActivityId", actId);
		map.put("CreatedBy", createdBy);
		map.put("Title", title);
		map.put("Description", desc);
		// CreatedTime is the moment this run builds the map, not the old activity's creation time;
		// addEvent also uses it as each participant's RES_DATE.
		map.put("CreatedTime", System.currentTimeMillis());
		map.put("ModuleRelation", module);
		// ASSOCIATED_KEY selects the link table that holds the related record: 1
		// WorkOrder_Activity, 2 ServiceCTR_Activity, 3 Customer_Activity, 4 User_Activity. Any
		// other value leaves RelatedModuleId unset, and a null key throws on unboxing.
		if(module.intValue()==1){
			Long woId = (Long) activityDObj.getValue("WorkOrder_Activity", "WORKORDERID", (Criteria)null);
			map.put("RelatedModuleId", woId);
		}else if(module.intValue()==2){
			Long contractId = (Long) activityDObj.getValue("ServiceCTR_Activity", "CONTRACTID", (Criteria)null);
			map.put("RelatedModuleId", contractId);
		}else if(module.intValue()==3){
			Long accountId = (Long) activityDObj.getValue("Customer_Activity", "CUSTOMER_ID", (Criteria)null);
			map.put("RelatedModuleId", accountId);
		}else if(module.intValue()==4){
			Long userId = (Long) activityDObj.getValue("User_Activity", "USERID", (Criteria)null);
			map.put("RelatedModuleId", userId);
		}
		map.put("DepartmentId", deptId);
		return map;
	}
	
	/**
	 * Adds the next task occurrence, its link row and, while occurrences remain, its Rec_Info row
	 * in one add call, then mails the owner, books the following run and removes the old
	 * occurrence's recurrence data. A DataAccessException or NumberFormatException during the add
	 * is logged and leaves activityId null, which returns before any cleanup, so the old
	 * recurrence stays as it was. Other exceptions propagate to executeTask.
	 */
	private void addTask(HashMap<String, Object> map, DataObject activityDObj)throws Exception{

		Row recInfoRow = activityDObj.getRow("Rec_Info");
		Integer remainingActCount = (Integer)recInfoRow.get("REMAINING_ACTIVITIES");
		// A missing count is treated as 2, which never equals 1, so the recurrence is carried on.
		if(remainingActCount==null){ 
			remainingActCount = 2;
		}
		final Long createdBy = (Long)map.get("CreatedBy");
		final Long createdTime = (Long)map.get("CreatedTime");
		final String title = (String)map.get("Title");
		final String description = (String)map.get("Description");
		final Integer module = (Integer)map.get("ModuleRelation");
		final Long departmentID = (Long)map.get("DepartmentId");
		final Long assignedTo = (Long)map.get("Owner");
		final Long oldActStartTime = (Long)activityDObj.getValue("TaskDefinition","STARTTIME", (Criteria)null);
		Object task_Input_Sch_Time = map.get("Task_Input_Sch_Time");
		// The new start is the parsed schedule time, whatever start the old task stored.
		String scheduleDate = task_Input_Sch_Time.toString();
		Long currentSchedule_Time = ServiceDeskUtil.dateInLong(scheduleDate, "yyyy-MM-dd HH:mm:ss");
		final Long startTime = currentSchedule_Time;
		// The old due time comes from the fetched TaskDefinition row rather than from the map.
		Long dueByTime = (Long)activityDObj.getValue("TaskDefinition", "DUEBYTIME", (Criteria)null);
		final Long priority = (Long)map.get("Priority");
		Long activityId = null;
		final Long oldActId = (Long)recInfoRow.get("ACTIVITYID");
		DataObject addedTaskDO = null;
		try {

			DataObject taskDO = DataAccess.constructDataObject();
			final Row activityDefinition = new Row("ActivityDefinition");
			final Row taskDefinition = new Row("TaskDefinition");

			activityDefinition.set("TITLE", title);
			activityDefinition.set("CREATEDTIME", createdTime);
			activityDefinition.set("DESCRIPTION", description);
			activityDefinition.set("CREATEDBY", createdBy);
			activityDefinition.set("ISTASK",Boolean.TRUE);

			// Module 0 means no related record, so neither ASSOCIATED_KEY nor a link row is set.
			if(!module.equals(0)){
				activityDefinition.set("ASSOCIATED_KEY", module);
				final Long moduleId = (Long)map.get("RelatedModuleId");
				if(module.intValue()==1){
					final Row workorder_activity = new Row("WorkOrder_Activity");
					workorder_activity.set("WORKORDERID", moduleId);
					// The link row takes the new activity row's ACTIVITYID value, which ties it to
					// the activity added in the same DataObject.
					workorder_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					taskDO.addRow(workorder_activity);
				}else if(module.intValue()==2){
					final Row contract_activity = new Row("ServiceCTR_Activity");
					contract_activity.set("CONTRACTID", moduleId);
					contract_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					taskDO.addRow(contract_activity);
				}else if(module.intValue()==3){
					final Row customer_activity = new Row("Customer_Activity");
					customer_activity.set("CUSTOMER_ID", moduleId);
					customer_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					taskDO.addRow(customer_activity);
				}else if(module.intValue()==4){
					final Row user_activity = new Row("User_Activity");
					user_activity.set("USERID", moduleId);
					user_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					taskDO.addRow(user_activity);
				}
			}
			activityDefinition.set("DEPARTMENTID", departmentID);

			taskDefinition.set("TASKID",activityDefinition.get("ACTIVITYID"));
			taskDefinition.set("OWNERID",assignedTo);
			taskDefinition.set("STARTTIME", startTime);
			// The due time keeps its offset from the start. Old start 1,000, old due 4,600 and new
			// start 87,400 give a shift of 86,400 and a new due of 91,000. A missing or zero due
			// is stored as 0. The shift goes into the map as TimeDiff for the helpers.
			final Long recTaskDiff = startTime - oldActStartTime;
			if(dueByTime!=null && dueByTime!=0){
				dueByTime = dueByTime + recTaskDiff;
			}else{
				dueByTime = 0L;
			}
			taskDefinition.set("DUEBYTIME", dueByTime);
			map.put("TimeDiff", recTaskDiff);
			// The status id is looked up by the name "Not Started" on every run.
			Criteria crit= new Criteria(Column.getColumn("ActivityStatus","STATUSNAME"), "Not Started", QueryConstants.EQUAL);
			final Long statusId = (Long) DBUtilities.getInstance().getResultObject("ActivityStatus",crit,"STATUSID" );
			taskDefinition.set("STATUSID", statusId);
			taskDefinition.set("PRIORITYID", priority);

			// The recurrence goes on unless exactly one occurrence remained, meaning this one is
			// the last. A RANGE_INFO starting with '0' repeats without end, so no count is
			// written. Otherwise the count drops by one, for example from 5 to 4. An empty
			// RANGE_INFO throws at charAt, and the catches below do not take that exception.
			if(remainingActCount!=1){
				String range_Info = (String) recInfoRow.get("RANGE_INFO");
				char firstChar = range_Info.charAt(0);     
				Row recInfo = new Row("Rec_Info");
				String pattern = (String)recInfoRow.get("PATTERN");
				recInfo.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				recInfo.set("PATTERN", pattern);
				recInfo.set("RANGE_INFO", range_Info);
				if (firstChar!='0'){
					recInfo.set("REMAINING_ACTIVITIES", remainingActCount - 1);
				}
				taskDO.addRow(recInfo);
				// The new activity points PARENT_ID at its own id; the cleanup below clears
				// PARENT_ID on the old activity.
				activityDefinition.set("PARENT_ID", activityDefinition.get("ACTIVITYID"));                    								

			}

			taskDO.addRow(activityDefinition);
			taskDO.addRow(taskDefinition);

			// activityId is read from the DataObject the add returns, so it stays null when the
			// add fails.
			addedTaskDO = ResourcesUtil.getInstance().getPersistenceRemote().add(taskDO);  

			activityId = (Long) addedTaskDO.getValue("ActivityDefinition", "ACTIVITYID", (Criteria)null);


		} catch (DataAccessException dae) {

			logger.log(Level.INFO, "Data Access Exception while adding task for recurring using thread   {0}", dae);

		} catch (NumberFormatException nfe) {

			logger.log(Level.INFO, "Number Format Exception while adding task for recurring using thread   {0}", nfe);

		}

		// The mail step runs even when the add failed, passing a null DataObject; any exception
		// from it is only logged. UserId and NotifyAll tell the helper to notify the owner.
		try{
			// Send email notification to the owner
			map.put("UserId", assignedTo);
			map.put("NotifyAll", Boolean.TRUE);
			ActivityUtil.getInstance().sendMailNotification(addedTaskDO, map, "Task");
		}catch(Exception e){
			logger.log(Level.INFO, "Exception occured while sending task assigned mail  {0}", e);
		}

		// Keep the old recurrence row and schedule when the new occurrence was not added.
		if(activityId == null){
			return;
		}
		//Add the remaining activity details and removes unneccessary rows
		try{
			// Rec_Info is present in the added DataObject only when occurrences remain. For the
			// last occurrence no further run is booked, but the old data below is still removed.
			if(activityId != null && addedTaskDO != null && addedTaskDO.containsTable("Rec_Info")){
				map.put("StartDate", startTime);
				final Long scheduleStartTime = getNextStartTime(map, activityDObj);
					//add the created recurring activity in scheduler table for next schedule
				  map.put("StartTime", scheduleStartTime);
				  // The new schedule instance id is written into the new Rec_Info.TASK_ID, which
				  // is the column getActivityInfoForRecurring filters on at the next run.
				  Long instanceId = ActivityUtil.getInstance().addRecActToSchedule(map, activityId.toString());
				  Criteria crit = new Criteria(Column.getColumn("Rec_Info","ACTIVITYID"),activityId,QueryConstants.EQUAL);
				  DBUtilities.getInstance().updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit); 
				
			}
			//Removing the old activity's recurrence entry and schedule
			Criteria crit;
			// A failed delete of the old Rec_Info row is logged, and the remaining cleanup still
			// runs.
			try {
				crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), oldActId, QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			} catch (DataAccessException e) {
				logger.log(Level.INFO, "Exception while deleting unwanted entry in rec_info table for task   {0}", e);
			}
			crit = new Criteria(Column.getColumn("ActivityDefinition","ACTIVITYID"),oldActId,QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("ActivityDefinition", "PARENT_ID", null, crit);
			// The old occurrence's schedule is found by the name "Act_" plus its activity id, for
			// example Act_301 for activity 301.
			crit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"Act_"+oldActId,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);

		}catch(DataAccessException e){
			logger.log(Level.INFO, "Exception while updating multiple stuff after adding activity from thread  {0}", e);

		}
	}
	
	/**
	 * Same flow as addTask, with three differences. The end time comes from the map's DueDate. One
	 * Event_Participants row is added per invitee. The invitees are notified inside the add's try
	 * block, so this happens only after a successful add, instead of the owner getting a mail. The
	 * error handling and the early return when no activity was added match addTask.
	 */
	private void addEvent(HashMap<String, Object> map, DataObject activityDObj)throws Exception{

		Row recInfoRow = activityDObj.getRow("Rec_Info");
		Integer remainingActCount = (Integer)recInfoRow.get("REMAINING_ACTIVITIES");
		// A missing count is treated as 2, so the recurrence is carried on, as in addTask.
		if(remainingActCount==null){ 
			remainingActCount = 2;
		}
		
		final Long createdBy = (Long)map.get("CreatedBy");
		final Long createdTime = (Long)map.get("CreatedTime");	
		final String title = (String)map.get("Title");		
		final String description = (String)map.get("Description");	
		final Integer module = (Integer)map.get("ModuleRelation");	
		final Long departmentID = (Long)map.get("DepartmentId");	
		final Long oldActStartTime = (Long)activityDObj.getValue("EventDefinition","STARTTIME", (Criteria)null);
		Object task_Input_Sch_Time = map.get("Task_Input_Sch_Time");
		String scheduleDate = task_Input_Sch_Time.toString();
		Long currentSchedule_Time = ServiceDeskUtil.dateInLong(scheduleDate, "yyyy-MM-dd HH:mm:ss");
		final Long startTime = currentSchedule_Time;
		Long dueByTime = (Long)map.get("DueDate");
		final boolean allDay = (Boolean)map.get("AllDayEvent");
		final boolean notifyAll = (Boolean)map.get("NotifyAll");
		final boolean notifyMe = (Boolean)map.get("NotifyMe");
		final String location = (String)map.get("Location");
		final String privacy = (String)map.get("Privacy");
		final String invitees = (String)map.get("Invitees");
		Long activityId = null;
		final Long oldActId = (Long)recInfoRow.get("ACTIVITYID");
		DataObject addedEventDO = null;
		try {

			DataObject eventDO = DataAccess.constructDataObject();
			final Row activityDefinition = new Row("ActivityDefinition");
			final Row eventDefinition = new Row("EventDefinition");

			activityDefinition.set("TITLE", title);
			activityDefinition.set("CREATEDTIME", createdTime);
			activityDefinition.set("DESCRIPTION", description);
			activityDefinition.set("CREATEDBY", createdBy);
			activityDefinition.set("ISTASK",Boolean.FALSE);

			if(!module.equals(0)){
				activityDefinition.set("ASSOCIATED_KEY", module);
				final Long moduleId = (Long)map.get("RelatedModuleId");
				if(module.intValue()==1){
					final Row workorder_activity = new Row("WorkOrder_Activity");
					workorder_activity.set("WORKORDERID", moduleId);
					workorder_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					eventDO.addRow(workorder_activity);
				}else if(module.intValue()==2){
					final Row contract_activity = new Row("ServiceCTR_Activity");
					contract_activity.set("CONTRACTID", moduleId);
					contract_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					eventDO.addRow(contract_activity);
				}else if(module.intValue()==3){
					final Row customer_activity = new Row("Customer_Activity");
					customer_activity.set("CUSTOMER_ID", moduleId);
					customer_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					eventDO.addRow(customer_activity);
				}else if(module.intValue()==4){
					final Row user_activity = new Row("User_Activity");
					user_activity.set("USERID", moduleId);
					user_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					eventDO.addRow(user_activity);
				}
			}
			activityDefinition.set("DEPARTMENTID", departmentID);

			eventDefinition.set("EVENT_ID",activityDefinition.get("ACTIVITYID"));
			eventDefinition.set("ALLDAYEVENT", allDay);
			eventDefinition.set("STARTTIME", startTime);
			// ENDTIME shifts by the same start difference as a task's due time; a missing or zero
			// end is stored as 0.
			final Long recEventDiff = startTime - oldActStartTime;                   
			if(dueByTime!=null && dueByTime!=0){
				dueByTime = dueByTime + recEventDiff;
			}else{
				dueByTime = 0L;
			}
			eventDefinition.set("ENDTIME", dueByTime);
			map.put("TimeDiff", recEventDiff);
			eventDefinition.set("NOTIFYINVITEES", notifyAll);
			eventDefinition.set("UPDATEINVITEERES", notifyMe);
			eventDefinition.set("LOCATION", location);
			eventDefinition.set("PRIVACY", privacy);

			// Each invitee id is parsed with new Long. A non-numeric id throws
			// NumberFormatException before anything is added, and the catch below leaves
			// activityId null, so no data changes. Every participant gets RESPONSE_ID 1 and
			// RES_DATE set to createdTime.
			if (!"".equals(invitees)) {
				String[] participantsArr = invitees.split(",");
				for (int i=0,len = participantsArr.length; i<len; i++) {                    
					Row eventParticipants = new Row("Event_Participants");
					eventParticipants.set("EVENT_ID",activityDefinition.get("ACTIVITYID"));
					eventParticipants.set("USERID",new Long(participantsArr[i]));
					eventParticipants.set("RESPONSE_ID",1l);
					eventParticipants.set("RES_DATE",createdTime);
					eventDO.addRow(eventParticipants);
				}
			}

			// Carries the recurrence forward exactly as in addTask: stop after the last
			// occurrence, and decrement the count unless RANGE_INFO starts with '0'.
			if(remainingActCount!=1){
				String range_Info = (String) recInfoRow.get("RANGE_INFO");
				char firstChar = range_Info.charAt(0);         
				Row recInfo = new Row("Rec_Info");
				String pattern = (String)recInfoRow.get("PATTERN");
				recInfo.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				recInfo.set("PATTERN", pattern);
				recInfo.set("RANGE_INFO", range_Info);
				if (firstChar!='0'){
					recInfo.set("REMAINING_ACTIVITIES", remainingActCount - 1);
				}
				eventDO.addRow(recInfo);
				activityDefinition.set("PARENT_ID", activityDefinition.get("ACTIVITYID"));                 
			}

			eventDO.addRow(activityDefinition);
			eventDO.addRow(eventDefinition);

			addedEventDO = ResourcesUtil.getInstance().getPersistenceRemote().add(eventDO);
			activityId = (Long) addedEventDO.getValue("ActivityDefinition", "ACTIVITYID", (Criteria)null);
			//If there are participants, notify them of the new event
			if (!"".equals(invitees)) {
				ActivityUtil.getInstance().notifyAllEventParticipants(map, addedEventDO);
			}	

		} catch (DataAccessException dae) {
			logger.log(Level.INFO, "Data Access Exception while adding task for recurring using thread   {0}", dae);

		} catch (NumberFormatException nfe) {
			logger.log(Level.INFO, "Number Format Exception while adding task for recurring using thread   {0}", nfe);

		}

		// Keep the old recurrence row and schedule when the new occurrence was not added.
		if(activityId == null){
			return;
		}
		//Add the remaining activity details and removes unneccessary rows
		try{
			// As in addTask, only a DataObject that still has a Rec_Info row gets a next run
			// booked and linked through TASK_ID.
			if(activityId!=null && addedEventDO!=null && addedEventDO.containsTable("Rec_Info")){
				map.put("StartDate", startTime);
				final Long scheduleStartTime = getNextStartTime(map, activityDObj);
				map.put("StartTime", scheduleStartTime);
				Long instanceId = ActivityUtil.getInstance().addRecActToSchedule(map, activityId.toString());
				Criteria crit = new Criteria(Column.getColumn("Rec_Info","ACTIVITYID"),activityId,QueryConstants.EQUAL);
				DBUtilities.getInstance().updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit); 
				
			}
			//Removing the old activity's recurrence entry and schedule
			Criteria crit;
			// Removes the old event's Rec_Info row, clears its PARENT_ID and deletes its "Act_"
			// schedule, in the same order as for tasks.
			try {
				crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), oldActId, QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			} catch (DataAccessException e) {
				logger.log(Level.INFO, "Exception while deleting unwanted entry in rec_info table for event   {0}", e);
			}
			crit = new Criteria(Column.getColumn("ActivityDefinition","ACTIVITYID"),oldActId,QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("ActivityDefinition", "PARENT_ID", null, crit);
			crit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"Act_"+oldActId,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);

		}catch(DataAccessException e){
			logger.log(Level.INFO, "Exception while updating multiple stuff after adding activity from thread  {0}", e);

		}
	}
	
	/**
	 * Decodes the dash-separated RANGE_INFO and PATTERN into the map keys that
	 * ActivityUtil.getStartTimeListForRecAct reads, sets StartDate to the current schedule time
	 * and returns the second start in the list it produces. RANGE_INFO needs at least three parts
	 * and PATTERN at least three. Shorter values throw ArrayIndexOutOfBoundsException, which
	 * addTask and addEvent do not catch, after the new activity has been added and before the old
	 * data is removed.
	 */
	private Long getNextStartTime(HashMap<String, Object> map, DataObject dObj)throws Exception{
		boolean isTask = (Boolean) dObj.getValue("ActivityDefinition", "ISTASK", (Criteria)null);
		String rangeInfo = (String) dObj.getValue("Rec_Info", "RANGE_INFO", (Criteria)null);
		String pattern = (String) dObj.getValue("Rec_Info", "PATTERN", (Criteria)null);
		
		map.put("RecPattern", pattern);
		map.put("RecRange", rangeInfo);
		
		String[] rangeDetails = rangeInfo.split("-");
		String[] patternDetails = pattern.split("-");
		
		String rangeType = rangeDetails[0];

		// Range type "0" sets EndTimes to the string "2". Type "1", for example "1-5-tz", sets
		// EndTimes to 5 as a Long. Type "2" copies the second part to RecurringTillDate and sets
		// EndTimes to "0".
		if ("0".equals(rangeType)) { // repeats always
			map.put("EndTimes", "2");
		} else if ("1".equals(rangeType)) {	// repeats several times
			map.put("EndTimes", new Long(rangeDetails[1]));
		} else if ("2".equals(rangeType)) {	// repeats end by
			map.put("RecurringTillDate", rangeDetails[1]);
			map.put("EndTimes", "0");
		}
		// A non-numeric third pattern part throws NumberFormatException here, which propagates out
		// of addTask or addEvent.
		map.put("EVERYDAYHASH", new Long(patternDetails[2]));
		String recType = patternDetails[0];
		if(!isTask){
			// Events also copy the second range part to ALLDAYEVENTHASH.
			map.put("ALLDAYEVENTHASH", rangeDetails[1]);
		}
		if ("1".equals(recType)) {	// repeats every day
			String recOption = patternDetails[1];
			String recEveryDay = patternDetails[2];
			map.put("DailyRecOption", recOption);
			map.put("RecEveryDay", recEveryDay);
		} else if ("2".equals(recType)) {
			map.put("DailyRecOption", patternDetails[1]);
		} else if ("3".equals(recType)) { // repeats every month
			String recOption = patternDetails[1];
			String recEveryDay = patternDetails[2];
			map.put("MonRecOption", recOption);
			map.put("RecEveryDay", recEveryDay);
			if ("0".equals(recOption)) {
				String opt1DateOfMonth = patternDetails[3];
				map.put("DateOfMonth", opt1DateOfMonth);
			} else {
				String opt2CountOfWeek = patternDetails[3];
				map.put("CountOfWeek", opt2CountOfWeek);
				String opt2DayOfWeek = patternDetails[4];
				map.put("DayOfWeek", opt2DayOfWeek);		
			}
			map.put("MonRecOption", patternDetails[1]);

		} else if ("4".equals(recType)) { // repeats every year
			String recOption = patternDetails[1];
			String opt1DateOfMonth = patternDetails[3];
			map.put("YearRecOpt", recOption);
			map.put("MonthOfYear", opt1DateOfMonth);
			if ("0".equals(recOption)) {
				String recEveryDay = patternDetails[2];
				map.put("DateOfMonth", recEveryDay);
			} else {
				String opt2CountOfWeek = patternDetails[3];
				map.put("CountOfWeek", opt2CountOfWeek);
				map.put("MonthOfYear", patternDetails[2]);
				String opt2DayOfWeek = patternDetails[4];
				map.put("DayOfWeek", opt2DayOfWeek);
			}
		}
		// The third range part is read for every range type, so even a never-ending range must
		// have three parts.
		String eventTimeZone = rangeDetails[2];
		map.put("TimeZone", eventTimeZone);

		Object task_Input_Sch_Time = map.get("Task_Input_Sch_Time");
		String scheduleDate = task_Input_Sch_Time.toString();
		Long currentSchedule_Time = ServiceDeskUtil.dateInLong(scheduleDate, "yyyy-MM-dd HH:mm:ss");
		map.put("StartDate", currentSchedule_Time);
		// The helper returns comma-separated start times. Index 1 is taken, so the list needs at
		// least two entries: "1000,87400" returns 87400.
		String startDateList = ActivityUtil.getInstance().getStartTimeListForRecAct(map);
		String[] startDateListArr = startDateList.split(",");
	    Long nxtstartTime = new Long(startDateListArr[1]);
		return nxtstartTime;
	}
	
	
	
}
