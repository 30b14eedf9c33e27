package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActivityUtil {

	private static ResourcesUtil resourceUtil = null;
	private static ServiceDeskUtil sdUtil = null;
	private static DBUtilities dbUtil = null;
	
	private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());
	
	public boolean isTaskVisible(Long actId,Long userId) throws Exception {
		// Visible when the user created the activity or owns the task.
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
		Criteria visCrit = new Criteria(Column.getColumn("ActivityDefinition", "CREATEDBY"), userId, 0);
		visCrit = visCrit.or(new Criteria(Column.getColumn("TaskDefinition", "OWNERID"), userId, 0));
		crit = crit.and(visCrit);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Join join = new Join("ActivityDefinition", "TaskDefinition", new String[] { "ACTIVITYID" }, new String[] { "TASKID" }, 2);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition", "OWNERID"));
		sqi.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqi);
		return dObj.containsTable("TaskDefinition");
	}
	
	public boolean isEventVisible(Long actId,Long userId,boolean... isViewable) throws Exception {
		// Visible only when the user is listed as a participant of the event.
		Criteria crit = new Criteria(Column.getColumn("Event_Participants", "EVENT_ID"), actId, 0);
		crit = crit.and(new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, 0));
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("Event_Participants"));
		sqi.addSelectColumn(Column.getColumn("Event_Participants", "EVENT_INV_ID"));
		sqi.addSelectColumn(Column.getColumn("Event_Participants", "USERID"));
		sqi.setCriteria(crit);
		DataObject dObj = DataAccess.get(sqi);
		return dObj.containsTable("Event_Participants");
	}
	
	public boolean deleteTask(Long actId,Long userId,String delType) throws Exception {
		boolean isTaskVisible = isTaskVisible(actId, userId);
		if(isTaskVisible) {
			
			Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
			SelectQueryImpl sqi = getTaskSelectQuery(crit);
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			
			// For "current", the next occurrence is created from the rows loaded above before this
			// one is deleted, so the series continues. The reminder is cleared for the copy.
			if("current".equals(delType)) {
				
				HashMap map = createHashForNextRecTaskFromOldRecAct(dObj);
				map.put("ReminderInfo", "");
				addTaskValues(map);
			}
			
			try{
				ResourcesUtil.getInstance().getUserTransaction().begin();
				
				deleteActRecThread(dObj);
				deleteActReminderThread(dObj);
				resourceUtil.getPersistenceRemote().delete(crit);
				
				sdUtil.deleteFromRecentItems("Tasks", actId, userId);
				
				resourceUtil.getUserTransaction().commit();
				
			}catch(Exception e){
				logger.log(Level.INFO,"Exception while deleting threads for task  {0}", e);
				ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
			}
		}
		// Returns visibility, not whether the delete succeeded; an exception in the transaction is
		// logged and rolled back.
		return isTaskVisible;
	}

	public HashMap createHashForNextRecTaskFromOldRecAct(DataObject dObj) throws Exception {
		
		HashMap map = new HashMap();
		Row actRow = dObj.getRow("ActivityDefinition");
		Long createdBy = (Long)actRow.get("CREATEDBY");
		String title = (String)actRow.get("TITLE");
		String desc = (String)actRow.get("DESCRIPTION");
		Integer module = (Integer)actRow.get("ASSOCIATED_KEY");
		Long deptId = (Long)actRow.get("DEPARTMENTID");
		
		map.put("CreatedBy", createdBy);
		map.put("CreatedTime", System.currentTimeMillis());
		map.put("Title", title);
		map.put("Description", desc);
		map.put("ModuleRelation", module.toString());
		// Module 0 means no related record. Values 1 to 3 pick the work order, contract or
		// customer link, and any other value reads the User_Activity row.
		if(!module.equals(0)) {
			Long relatedModuleId = null;
			if(module.equals(1)) {
				Row woAct = dObj.getRow("WorkOrder_Activity");
				relatedModuleId = (Long)woAct.get("WORKORDERID");
			} else if(module.equals(2)) {
				Row contractAct = dObj.getRow("ServiceCTR_Activity");
				relatedModuleId = (Long)contractAct.get("CONTRACTID");
			} else if(module.equals(3)) {
				Row customerAct = dObj.getRow("Customer_Activity");
				relatedModuleId = (Long)customerAct.get("CUSTOMER_ID");
			} else {
				Row userAct = dObj.getRow("User_Activity");
				relatedModuleId = (Long)userAct.get("USERID");
			}
			map.put("RelatedModuleId", relatedModuleId.toString());
		}
		map.put("DepartmentId", deptId);
		map.put("IsRecurring", Boolean.TRUE);
		
		Row taskRow = dObj.getRow("TaskDefinition");
		Long ownerId = (Long)taskRow.get("OWNERID");
		Long startTime = (Long)taskRow.get("STARTTIME");
		Long dueTime = (Long)taskRow.get("DUEBYTIME");
		Long statusId = (Long)taskRow.get("STATUSID");
		Long priorityId = (Long)taskRow.get("PRIORITYID");
		
		Long oldStartTime = startTime;
		
		map.put("StartDate", startTime);
		
		map = getDecodedRecInfoHash(dObj,map);
		
		String startDateList = getStartTimeListForRecAct(map);
		
		String[] startDateListArr = startDateList.split(",");
		// Index 1 is the second start time in the list, which becomes the next occurrence's start.
		// The list must hold at least two entries or this throws.
		startTime = new Long(startDateListArr[1]);	
		
		String recRange = (String)map.get("RecRange");
		
		String[] rangeInfoArr = recRange.split("-");
		
		// RecRange has the form "type-value". For type 1, the end-after count drops by one for the
		// new occurrence, so "1-5" becomes "1-4".
		if("1".equals(rangeInfoArr[0])){
			String range = rangeInfoArr[1];
			int rangeVal = new Integer(range).intValue() - 1;
			
			range =  rangeInfoArr[0] + "-" + rangeVal;
			
			map.put("RecRange", range);		
		}
		
		map.put("Owner", ownerId);
		map.put("StartDate", startTime);
		if(dueTime == null || dueTime.longValue() == 0) {
			map.put("DueDate", 0L);
		} else {
			// The next due time keeps the old start-to-due gap: old start 1000, old due 4000 and
			// next start 9000 give a due time of 12000. A due time of null or 0 stays 0.
			dueTime = startTime+(dueTime-oldStartTime);
			map.put("DueDate", dueTime);
		}
		map.put("Status", statusId);
		map.put("Priority", priorityId);
		
		if(dObj.containsTable("ActivityReminderTask")) {
			ArrayList rmList = new ArrayList();
			Iterator itr = dObj.getRows("ActivityReminderTask");
			while(itr.hasNext()) {
				Row actRmRow = (Row)itr.next();
				String reminderInfo = getDecodedReminderInfo(actRmRow);
				rmList.add(reminderInfo);
			}
			map.put("RemindersInfo", rmList);
		}
		
		// Reminders travel in RemindersInfo as a list, so the single ReminderInfo entry is left
		// null.
		map.put("ReminderInfo", null);
		
		return map;
	}

	public Long getTaskUpdateInfo(HashMap<String, Object> map) throws Exception {	
		Long createdById = (Long) map.get("CreatedBy");
		String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdById);
		map.put("TimeZone", timeZoneCode);
		
		Long actId = (Long)map.get("ActivityId");
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);		
		SelectQueryImpl sqi = getTaskSelectQuery(crit);		
		DataObject dObj = DataAccess.get(sqi);
		
		Boolean isRecurring = (Boolean)map.get("IsRecurring");
		// When the caller does not say, recurrence is inferred from whether a Rec_Info row exists.
		if(isRecurring == null){
			if(dObj.containsTable("Rec_Info")){
				isRecurring = true;
			}
		}
		if(isRecurring != null && isRecurring) {
			Long status = (Long)map.get("Status");
			// Status 4 on a recurring task creates the next occurrence from the stored rows. This
			// one is then marked non-recurring so it is not rescheduled again.
			if(status != null && status.equals(4L)) {
				HashMap recMap = createHashForNextRecTaskFromOldRecAct(dObj);
				addTaskValues(recMap);
				
				map.put("IsRecurring", Boolean.FALSE);
			} else { 
				//Edit in recurring task changes IsRecurring flag to false if the recurrence range ends after count 1.
				String recRange = (String)map.get("RecRange");
				if(recRange != null) {
					String[] rangeInfo = recRange.split("-");
					// A count range ending at 1 means no further occurrences, e.g. "1-1".
					if(rangeInfo.length > 1) {
						String rangeLimit = rangeInfo[1];
						if("1".equals(rangeLimit)) {
							map.put("IsRecurring", Boolean.FALSE);
						}							
					}
				}
			}
		}
		
		actId = updateTask(dObj, map);
		return actId;
	}

	public Long updateTask(DataObject dObj, HashMap<String, Object> map) throws Exception {
		
		Boolean isApi = (Boolean)map.get("is_api");
		/*
		 * If the key is not present in the map, it is assumed that previous values are intact in the db. only required to be changed.
		 * values in the incoming map override the existing values by default.
		 * */
		if(isApi == null) {
			isApi = false;
		}
		
		Long actId = (Long) map.get("ActivityId");
		String title = (String) map.get("Title");
		String desc = (String) map.get("Description");
		String module = (String) map.get("ModuleRelation");
		Row actDefRow = dObj.getRow("ActivityDefinition");
		
		Integer oldModule = (Integer) actDefRow.get("ASSOCIATED_KEY");
		
		if(isApi) {
			if(title != null) {
				actDefRow.set("TITLE", title);
			}
		} else {
			actDefRow.set("TITLE", title);
		}
		if(isApi) {
			if(desc != null) {
				actDefRow.set("DESCRIPTION", desc);
			}
		} else {
			actDefRow.set("DESCRIPTION", desc);
		}
		if(isApi) {
			if(module != null) {
				actDefRow.set("ASSOCIATED_KEY", new Integer(module));
			}
		} else {
			// Outside the API path, ModuleRelation must be a numeric string, as it is parsed here
			// and compared below.
			actDefRow.set("ASSOCIATED_KEY", new Integer(module));
		}		
		dObj.updateRow(actDefRow);
		
		Long ownerId = (Long) map.get("Owner");
		Long start = (Long) map.get("StartDate");
		Long due = (Long) map.get("DueDate");
		Long status = (Long) map.get("Status");
		Long priority = (Long) map.get("Priority");
		Row taskDefRow = dObj.getRow("TaskDefinition");
		// Read as the original value so the owner-change check before the mail compares against
		// the stored owner, not the value set just below.
		Long oldOwnerId = (Long) taskDefRow.getOriginalValue("OWNERID");
		
		if(isApi) {
			if(ownerId != null) {
				taskDefRow.set("OWNERID", ownerId);
			}
		} else {
			taskDefRow.set("OWNERID", ownerId);
		}
		if(isApi) {
			if(start != null) {
				taskDefRow.set("STARTTIME", start);
			} else {
				// With no start given, the stored start is used so the till-date check and the
				// schedule time still have a value.
				start = (Long)taskDefRow.get("STARTTIME");
				map.put("StartDate", start);
			}
		} else {
			taskDefRow.set("STARTTIME", start);
		}
		if(isApi) {
			if(due != null) {
				taskDefRow.set("DUEBYTIME", due);
			}
		} else {
			taskDefRow.set("DUEBYTIME", due);
		}
		if(isApi) {
			if(status != null) {
				taskDefRow.set("STATUSID", status);
			}
		} else {
			taskDefRow.set("STATUSID", status);
		}
		if(isApi) {
			if(priority != null) {
				taskDefRow.set("PRIORITYID", priority);
			}
		} else {
			taskDefRow.set("PRIORITYID", priority);
		}
		dObj.updateRow(taskDefRow);
		
		
		boolean isModuleChangeRequired = false;
		String relatedModuleId = (String) map.get("RelatedModuleId");
		if(isApi) {
			// Through the API, a missing or "none" related id leaves the module link as it is.
			if(relatedModuleId != null && !"none".equalsIgnoreCase(relatedModuleId)) {
				isModuleChangeRequired = true;
			}
		} else {
			isModuleChangeRequired = true;
		}
		
		if(isModuleChangeRequired) {
			
			//oldModule is Integer and module is String, hence we need to create Integer object from string 
			boolean isModuleChanged = false;
			Long oldRelatedToId = null;
			if(oldModule.equals(1)) {				
				Row wo_Act = dObj.getRow("WorkOrder_Activity");
				oldRelatedToId = (Long)wo_Act.get("WORKORDERID");
			} else if(oldModule.equals(2)) {
				Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
				oldRelatedToId = (Long)ctr_Act.get("CONTRACTID");
			} else if(oldModule.equals(3)) {
				Row ac_Act = dObj.getRow("Customer_Activity");
				oldRelatedToId = (Long)ac_Act.get("CUSTOMER_ID");
			} else if(oldModule.equals(4)) {
				Row user_Act = dObj.getRow("User_Activity");
				oldRelatedToId = (Long)user_Act.get("USERID");
			}			
			// The link is replaced when either the module type or the related id differs from the
			// stored one.
			if(!oldModule.equals(new Integer(module))) {
				isModuleChanged = true;
			} else if(relatedModuleId != null){
				if(!new Long(relatedModuleId).equals(oldRelatedToId)) {
					isModuleChanged = true;
				}
			}			
			if(isModuleChanged) {
				if(oldModule.equals(1)) {				
					Row wo_Act = dObj.getRow("WorkOrder_Activity");
					dObj.deleteRow(wo_Act);
				} else if(oldModule.equals(2)) {
					Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
					dObj.deleteRow(ctr_Act);
				} else if(oldModule.equals(3)) {
					Row ac_Act = dObj.getRow("Customer_Activity");
					dObj.deleteRow(ac_Act);
				} else if(oldModule.equals(4)) {
					Row user_Act = dObj.getRow("User_Activity");
					dObj.deleteRow(user_Act);
				}	
				// Module values 1 to 4 map to WorkOrder_Activity, ServiceCTR_Activity,
				// Customer_Activity and User_Activity.
				if("1".equals(module)) {
					Row wo_Act = new Row("WorkOrder_Activity");
					wo_Act.set("WORKORDERID", new Long(relatedModuleId));
					wo_Act.set("ACTIVITYID", actId);
					dObj.addRow(wo_Act);
				} else if("2".equals(module)) {
					Row ctr_Act = new Row("ServiceCTR_Activity");
					ctr_Act.set("CONTRACTID", new Long(relatedModuleId));
					ctr_Act.set("ACTIVITYID", actId);
					dObj.addRow(ctr_Act);
				} else if("3".equals(module)) {
					Row ac_Act = new Row("Customer_Activity");
					ac_Act.set("CUSTOMER_ID", new Long(relatedModuleId));
					ac_Act.set("ACTIVITYID", actId);
					dObj.addRow(ac_Act);
				} else if("4".equals(module)) {
					Row user_Act = new Row("User_Activity");
					user_Act.set("USERID", new Long(relatedModuleId));
					user_Act.set("ACTIVITYID", actId);
					dObj.addRow(user_Act);
				}
			}
		} else {
			//If the module relation is changed from module to 'none' (0) then delete the old module relation.
			if("0".equalsIgnoreCase(module)) {
				if(oldModule.equals(1)) {				
					Row wo_Act = dObj.getRow("WorkOrder_Activity");
					dObj.deleteRow(wo_Act);
				} else if(oldModule.equals(2)) {
					Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
					dObj.deleteRow(ctr_Act);
				} else if(oldModule.equals(3)) {
					Row ac_Act = dObj.getRow("Customer_Activity");
					dObj.deleteRow(ac_Act);
				} else if(oldModule.equals(4)) {
					Row user_Act = dObj.getRow("User_Activity");
					dObj.deleteRow(user_Act);
				}	
			}
		}
		
		boolean isRecChangeRequired = false;
		Boolean isRecurring = (Boolean) map.get("IsRecurring");
		Long scheduleTime = null;	
		if(isApi) {
			if(isRecurring != null) {
				isRecChangeRequired = true;
			}
		} else {
			isRecChangeRequired = true;
		}
		
		if(isRecChangeRequired) {
			if(isRecurring) {
				String rangeTest = (String) map.get("RecRange");
				String[] rangeArrTest = rangeTest.split("-");
				int rangeTypeTest = new Integer(rangeArrTest[0]);
				
				// A count of 0, or a till date before the start, turns recurrence off. Rec_Info
				// below is still written from the pattern, so the flag only stops the new schedule
				// from being added at commit.
				if(rangeTypeTest == 1) 	{
					String endRange = rangeArrTest[1];
					if("0".equals(endRange)) {
						/*
						 * If a recurring task activity's recurrence pattern end after count value
						 * is set as '0', then make the activity as non-recurring
						 */
						isRecurring = false;
					}
				} else if(rangeTypeTest == 2) {
					String tillDate = rangeArrTest[1];
					Long till = new Long(tillDate);
					if(till < start) {
						/*
						 * Here we will make recurrence as false when the "till date" for
						 * recurrence is less than start date.
						 */
						isRecurring = false;
					}
				}
				
				String pattern = (String) map.get("RecPattern");
				String range = (String) map.get("RecRange");
				String[] rangeArr = range.split("-");
				int rangeType = new Integer(rangeArr[0]);
				int endTimes = 2;
				if(rangeType == 1) 	{
					endTimes = new Integer(rangeArr[1]);
				} else if(rangeType == 2) {
					String tillDate = rangeArr[1];
					Long till = new Long(tillDate);
					if(till < start) {
						/*
						 * Here we will make recurrence as false when the "till date" for
						 * recurrence is less than start date.
						 */
						isRecurring = false;
					}
				}
				
				String timeZone = (String) map.get("TimeZone");
				
				scheduleTime = getFutureTime4Schedule(map);
				
				if(scheduleTime != null) {
					map.put("ScheduleTime", scheduleTime);
				
					Row rec_InfoRow = new Row("Rec_Info");
					if(dObj.containsTable("Rec_Info")) {
						rec_InfoRow = dObj.getRow("Rec_Info");
					} else {
						rec_InfoRow.set("ACTIVITYID", actId);
					}
					rec_InfoRow.set("PATTERN", pattern);
					// RecRange "1-5" is stored as "1-5-" followed by the time zone code.
					rec_InfoRow.set("RANGE_INFO", range + "-" + timeZone);
					
					char firstChar = range.charAt(0);
					Integer noOfRecInstances =(Integer)map.get("RemainingCount");
					// For type 1 with a count of 5, REMAINING_ACTIVITIES becomes 4 because the
					// current activity already exists. Type 2 uses RecLength minus one. Type 0
					// keeps whatever RemainingCount the map carried.
					switch (firstChar) {
					case '0':
						// no_end_date
						break;
					case '1':
						// end_after_count
						noOfRecInstances = endTimes;
						noOfRecInstances--;// since one activity is already created,then one less instances will be there to
										// create.
						break;
					case '2':
						// end_by_date
						int recLength = (Integer) map.get("RecLength");
						noOfRecInstances = recLength;
						noOfRecInstances--;
						break;
					default:
						break;
					}
					rec_InfoRow.set("REMAINING_ACTIVITIES", noOfRecInstances);
					
					if(dObj.containsTable("Rec_Info")) {
						dObj.updateRow(rec_InfoRow);
					} else {
						// A newly recurring activity points PARENT_ID at itself. The field is
						// cleared again when Rec_Info is removed.
						actDefRow.set("PARENT_ID", actId);
						dObj.addRow(rec_InfoRow);
					}
				}
			} else {
				if(dObj.containsTable("Rec_Info")) {
					Row rec_InfoRow = dObj.getRow("Rec_Info");
					dObj.deleteRow(rec_InfoRow);
					actDefRow.set("PARENT_ID", null);
				}
			}
		}

		// Written again because PARENT_ID may have changed after the first updateRow.
		dObj.updateRow(actDefRow);
		
		boolean isRemChangeRequired = false;
		boolean isReminderChanged = false;
		String remInfo = (String) map.get("ReminderInfo");
		Long loggedUserId = (Long) map.get("CreatedBy");
		// Only the reminder row of the creating user is examined or replaced.
		Criteria crit = new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), loggedUserId, 0);
		if(isApi) {
			if(remInfo != null) {
				isRemChangeRequired = true;
			}
		} else {
			isRemChangeRequired = true;
		}
		if(isRemChangeRequired) {
			// A changed reminder row is removed now and added again inside the transaction after
			// its schedule is deleted. With no row and non-empty info, the reminder is added
			// directly.
			Row actRemRow = dObj.getRow("ActivityReminderTask",crit);
			if(actRemRow != null) {
				isReminderChanged = isReminderChanged(actRemRow,remInfo);
				if(isReminderChanged) {
					dObj.deleteRow(actRemRow);
				}
			} else if(!"".equals(remInfo)){
				Long userId = (Long)map.get("CreatedBy");
				map.put("UserId4Reminder", userId);
				addTaskReminder(map, dObj);
			}
		}
		
		try {
			resourceUtil.getUserTransaction().begin();
			
			DataObject updatedDObj= resourceUtil.update(dObj);
			
			if(isRemChangeRequired) {
				if(isReminderChanged) {
					Long userId = (Long) map.get("CreatedBy");
					map.put("UserId4Reminder", userId);
					// The reminder schedule is keyed by activity and user, e.g. activity 12 and
					// user 7 give "Act_Reminder_12_7".
					String scheduleName = "Act_Reminder_"+actId+"_"+userId;		
					crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
					resourceUtil.getPersistenceRemote().delete(crit);
					
					addTaskReminder(map, dObj);
				}
			}
			
			boolean isNotifyRequired = false;
			if(isApi) {
				if(ownerId != null) {
					isNotifyRequired = true;
				}
			} else {
				isNotifyRequired = true;
			}
			if(isNotifyRequired){
				// Mail goes out only on an owner change. A mail failure is logged and does not
				// roll back the update.
				if(!oldOwnerId.equals(ownerId)) {
					try{
						map.put("UserId", ownerId);
						map.put("NotifyAll", Boolean.TRUE);
						sendMailNotification(updatedDObj,map,"Task");
					}catch(Exception e){
						logger.log(Level.INFO,"Exception occured while sending task assigned mail  {0}", e);
					}
				}
			}
			
			if(isRecChangeRequired) {
				// The old recurrence schedule is always dropped. It is re-added only while still
				// recurring, and Rec_Info.TASK_ID records the new instance id.
				Criteria threadCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_"+actId, 0);
				resourceUtil.getPersistenceRemote().delete(threadCrit);
				
				if(isRecurring) {
					map.put("StartTime", scheduleTime);
					Long instanceId = addRecActToSchedule(map, actId.toString());
					crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), actId, 0);
					dbUtil.updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit);
				}
			}
			
			resourceUtil.getUserTransaction().commit();
			
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while deleting threads for task  {0}", e);
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
		}
		return actId;
	}
	

}
