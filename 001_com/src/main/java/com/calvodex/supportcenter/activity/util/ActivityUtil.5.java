package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ActivityUtil {
    private static ResourcesUtil         resourceUtil      = null;
    private static DBUtilities           dbUtil            = null;
    private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());

	/**
	 * The result is never negative, whatever the order of the arguments. The arguments are cloned,
	 * so the caller's calendars are left untouched.
	 */
	public static int daysBetween(Calendar c1, Calendar c2)
	{
		int diff= 0;
		Calendar e = Calendar.getInstance();
		Calendar l = Calendar.getInstance();
		if(c1.before(c2))	
		{
			e = (Calendar)c1.clone();
			l = (Calendar)c2.clone();
		}
		else 
		{
			e = (Calendar)c2.clone();
			l = (Calendar)c1.clone();	
		}
		int eY = e.get(Calendar.YEAR);
		int lY = l.get(Calendar.YEAR);
		if (eY == lY) 
		{
			// Within one year this is the difference in day of the year. For example, Mar 10 (day
			// 69) minus Mar 1 (day 60) gives 9 in a non-leap year.
			diff = l.get(Calendar.DAY_OF_YEAR) - e.get(Calendar.DAY_OF_YEAR);
		}
		else
		{
			while (eY != lY)
			{
				int tdiff = e.getActualMaximum(Calendar.DAY_OF_YEAR) - e.get(Calendar.DAY_OF_YEAR);
				e.set(Calendar.DATE,l.get(Calendar.DATE));
				e.set(Calendar.MONTH,l.get(Calendar.MONTH));
				e.set(Calendar.YEAR,eY++);
				tdiff += e.get(Calendar.DAY_OF_YEAR);
				diff += tdiff;
			}
		}
		return diff;
	}
	

    
	public String getStartTimeListForRecAct(HashMap<String, Object> map) throws Exception
	{
		map=getMap4RecStartTime(map);
		String recType = (String) map.get("RecurringType");
		String startDateList = null;
		// Only types "1" to "4" are handled. Any other type returns null.
		if("1".equals(recType))
		{
			startDateList = getDailyRepDates(map);
		}
		else if("2".equals(recType))
		{
			startDateList = getWeeklyRepDates(map);
		}
		else if("3".equals(recType))
		{
			startDateList = getMonthlyRepDates(map);
		}
		else if("4".equals(recType))
		{
			startDateList = getYearlyRepDates(map);
		}
		return startDateList;
	}
	
	
	public HashMap<String, Object> getMap4RecStartTime(HashMap<String, Object> map) throws Exception
	{
		String recPattern = (String)map.get("RecPattern");
		// Fields are separated by "-", and the first character selects the type: 1 daily, 2
		// weekly, 3 monthly, 4 yearly. Fields missing for the chosen type throw
		// ArrayIndexOutOfBoundsException, except in the daily case.
		String[] recPatternValues = recPattern.split("-");
		char recType = recPattern.charAt(0);
		map.put("RecurringType", Character.toString(recType));
		if(recType=='1')
		{
			String recOption=recPatternValues[1];
			map.put("DailyRecOption", recOption);
			try
			{
				String recEveryDay=recPatternValues[2];
				map.put("RecEveryDay", recEveryDay);
			}
			catch(ArrayIndexOutOfBoundsException  aIEx)
			{
				logger.log(Level.INFO,"Repeat every day option edited");
				// A daily pattern without an interval field repeats every day.
				map.put("RecEveryDay", "1");
			}			
		}
		else if(recType=='2')
		{
			String recEveryDay=recPatternValues[2];
			map.put("RecEveryDay", recEveryDay);
			// The weekdays come as one comma-separated field.
			String[] weekDays=recPatternValues[3].split(",");
			map.put("SelectedDaysOfWeek", weekDays);
		}
		else if(recType=='3')
		{
			String recOption=recPatternValues[1];
			String recEveryDay=recPatternValues[2];
			map.put("MonRecOption", recOption);
			map.put("RecEveryDay", recEveryDay);
			// Option "0" gives a fixed date of the month in field 3. Otherwise fields 3 and 4 hold
			// a week count and a day of the week.
			if("0".equals(recOption))
			{
				String opt1DateOfMonth=recPatternValues[3];
				map.put("DateOfMonth", opt1DateOfMonth);
			}
			else
			{
				String opt2CountOfWeek=recPatternValues[3];
				map.put("CountOfWeek", opt2CountOfWeek);
				String opt2DayOfWeek=recPatternValues[4];
				map.put("DayOfWeek", opt2DayOfWeek);
			}
		}
		
		else if(recType=='4')
		{
			String recOption=recPatternValues[1];
			map.put("YearRecOpt", recOption);
			String opt1DateOfMonth=recPatternValues[3];
			map.put("MonthOfYear", opt1DateOfMonth);
			// For option "0" the date of the month is in field 2.
			if("0".equals(recOption))
			{
				String recEveryDay=recPatternValues[2];
				map.put("DateOfMonth", recEveryDay);
			}
			else
			{
				String opt2CountOfWeek=recPatternValues[3];
				map.put("CountOfWeek", opt2CountOfWeek);

				String opt2DayOfWeek=recPatternValues[4];
				map.put("DayOfWeek", opt2DayOfWeek);
			}
		}
		String rangeInfo = (String)map.get("RecRange");
		char rangeType = rangeInfo.charAt(0);
		// This is stored as a Character, not a String.
		map.put("RangeType", rangeType);
		// Range '0' has no end and gets EndTimes "2". Range '1' carries an occurrence count, so
		// "1-5" gives "5". Any other range carries an end date in millis and gets EndTimes "0".
		if(rangeType=='0')
		{
			map.put("EndTimes", "2");
		}
		else if(rangeType=='1')
		{
			String recOccurenceCount = rangeInfo.split("-")[1];
			map.put("EndTimes", recOccurenceCount);
		}
		else
		{
			String recTillDate=rangeInfo.split("-")[1];
			map.put("RecurringTillDate", new Long(recTillDate));
			map.put("EndTimes", "0");
		}         
		
		return map;
	}
	
	public Long addTaskValues(HashMap<String,Object> map) throws Exception
	{	
		Long createdBy = (Long)map.get("CreatedBy");
		String title = (String)map.get("Title");
		String description = (String)map.get("Description");
		Boolean isRec = (Boolean)map.get("IsRecurring");
		String module = (String)map.get("ModuleRelation");
		Long startTime = (Long) map.get("StartDate");
		Long dueTime = (Long)map.get("DueDate");
		Long status = (Long)map.get("Status");
		Long priority = (Long)map.get("Priority");
		Long assignedTo = (Long) map.get("Owner");
		Long deptId = (Long) map.get("DepartmentId");
		Long createdTime = (Long)map.get("CreatedTime");
		if(priority==null)
		{
			Criteria crit = new Criteria(Column.getColumn("ActivityPriority","PRIORITYNAME"), "Low",QueryConstants.EQUAL);
			DataObject priorityDobj = DataAccess.get("ActivityPriority",crit);
			priority = (Long)priorityDobj.getValue("ActivityPriority", "PRIORITYID", crit);
		}
		if(status==null)
		{
			Criteria crit = new Criteria(Column.getColumn("ActivityStatus","STATUSNAME"), "Not Started",QueryConstants.EQUAL);
			DataObject statusDobj = DataAccess.get("ActivityStatus",crit);
			status = (Long)statusDobj.getValue("ActivityStatus", "STATUSID", crit);
		}
		DataObject taskDO = DataAccess.constructDataObject();
		Row activityDefinition = new Row("ActivityDefinition");
		Row taskDefinition = new Row("TaskDefinition");
		Row workorder_activity = new Row("WorkOrder_Activity");
		Row customer_activity = new Row("Customer_Activity");
		Row user_activity = new Row("User_Activity");
		Row contract_activity = new Row("ServiceCTR_Activity");
		activityDefinition.set("TITLE", title);
		activityDefinition.set("CREATEDTIME", createdTime);
		activityDefinition.set("DESCRIPTION", description);
		activityDefinition.set("CREATEDBY", createdBy);
		activityDefinition.set("ISTASK", true);
		if(module!=null && !"0".equals(module))
		{
			activityDefinition.set("ASSOCIATED_KEY", new Integer(module));
		}
		activityDefinition.set("DEPARTMENTID", deptId);	
		// The key is read from the row before it is saved. Every linked row takes this same value,
		// so all of them are added together in one DataObject.
		taskDefinition.set("TASKID",activityDefinition.get("ACTIVITYID"));
		taskDefinition.set("PRIORITYID",priority);
		taskDefinition.set("STATUSID", status);
		taskDefinition.set("OWNERID", assignedTo);
		taskDefinition.set("DUEBYTIME", dueTime);
		taskDefinition.set("STARTTIME", startTime);
		Long scheduleTime=null;
		if((isRec!=null) && isRec)
		{
			String pattern = (String)map.get("RecPattern");
			String rangeInfo = (String)map.get("RecRange");
			String[] rangeArr = rangeInfo.split("-");
			int rangeType = new Integer(rangeArr[0]);
			// Defaults to 2 so that never-ending and till-date ranges pass the check below. Only
			// an explicit count of 1 or less makes the task a single instance.
			int endTimes=2;
			if(rangeType==1)
			{
				endTimes = new Integer(rangeArr[1]);
			}
			if(endTimes>1)
			{
				String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdBy);
				map.put("TimeZone", timeZoneCode);
				scheduleTime = getFutureTime4Schedule(map);
				// When no future schedule time is found, the task is saved as a plain,
				// non-recurring one.
				if(scheduleTime==null)
				{
					isRec = false;
				}
				if(isRec)
				{
					map.put("ScheduleTime", scheduleTime);
					Row recInfo = new Row("Rec_Info");
					recInfo.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
					recInfo.set("PATTERN",pattern );
					// The creator's time zone code is stored as an extra "-" field after the
					// range, so later occurrences are computed in that zone.
					recInfo.set("RANGE_INFO",rangeInfo+"-"+timeZoneCode );
					char firstChar=rangeInfo.charAt(0);
					Integer noOfRecInstances = null;
					if(firstChar!='0')
					{
						noOfRecInstances = (Integer) map.get("RemainingCount");
						if(firstChar=='1')
						{
							noOfRecInstances=endTimes;
							// The task being created is the first occurrence, so it is not
							// counted. For example, a range of "1-5" leaves 4 remaining.
							noOfRecInstances = noOfRecInstances - 1;
						}
						else if(firstChar=='2')
						{
							int recLength = (Integer) map.get("RecLength");
							noOfRecInstances=recLength;
							noOfRecInstances = noOfRecInstances - 1;
						}
						recInfo.set("REMAINING_ACTIVITIES", noOfRecInstances);
					}
					// When no occurrences remain, neither Rec_Info nor PARENT_ID is written. A
					// task pointing to itself through PARENT_ID heads a series.
					if(!(noOfRecInstances!=null && noOfRecInstances.equals(0)))
					{
						activityDefinition.set("PARENT_ID",activityDefinition.get("ACTIVITYID"));
						taskDO.addRow(recInfo);
					}
				}
			}
			else
			{
				isRec = false;
			}
		}
		if(module!=null && !"0".equals(module))
		{
			String moduleId = (String) map.get("RelatedModuleId");
			Long relatedModuleId = new Long(moduleId);
			if("1".equals(module))
			{
				workorder_activity.set("WORKORDERID", relatedModuleId);
				workorder_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(workorder_activity);
			}
			else if("2".equals(module))
			{
				contract_activity.set("CONTRACTID", relatedModuleId);
				contract_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(contract_activity);
			}
			else if("3".equals(module))
			{
				customer_activity.set("CUSTOMER_ID", relatedModuleId);
				customer_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(customer_activity);
			}	
			else if("4".equals(module))
			{
				user_activity.set("USERID", relatedModuleId);
				user_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
				taskDO.addRow(user_activity);
			}
		}
		taskDO.addRow(activityDefinition);
		taskDO.addRow(taskDefinition);
		Long activityId = null;
		try 
		{
			resourceUtil.getUserTransaction().begin();
			DataObject addedTaskDO = resourceUtil.add(taskDO);
			activityId =(Long)addedTaskDO.getValue("ActivityDefinition", "ACTIVITYID", (Criteria) null);
			if((isRec!=null) && isRec)
			{
				Long startTimeTmp = (Long) map.get("StartTime");
				// The scheduler reads StartTime, so it is swapped for the first recurrence time
				// for this call only and then restored.
				map.put("StartTime", scheduleTime);
				Long instanceId=addRecActToSchedule(map,activityId.toString());
				map.put("StartTime", startTimeTmp);
				Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"),activityId,QueryConstants.EQUAL);
				dbUtil.updateColumnStatus("Rec_Info","TASK_ID",instanceId, crit);
			}
			String isReminderEnabled = (String) map.get("ReminderInfo");
			// A null ReminderInfo also enters this branch. In that case addTaskReminder falls back
			// to the RemindersInfo list.
			if(!"".equals(isReminderEnabled))
			{
				map.put("ActivityId", activityId);				
				map.put("UserId4Reminder", createdBy);
				addTaskReminder(map, addedTaskDO);
			}
			resourceUtil.getUserTransaction().commit();
		} 
		catch (Exception e) 
		{   
			logger.log(Level.INFO,"Exception while deleting threads for activity event schedule  {0}", e);
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity event schedule thread. ");
		}
		// Sent outside the transaction, so a mail failure is only logged and never undoes the
		// saved task.
		try
		{
			map.put("UserId", assignedTo);
			map.put("NotifyAll", true);
			sendMailNotification(taskDO,map,"Task");
		}
		catch (Exception e) 
		{
		       logger.log(Level.INFO,"Exception occured while sending task assigned mail  {0}", e);
		}
		return activityId;
	}
	
	
	public Long addRecActToSchedule(HashMap<String, Object> map,String actId)throws Exception
	{
		Long scheduleTime = (Long) map.get("StartTime");
		Long userID = (Long) map.get("CreatedBy");
		Properties properties = new Properties();
		String amPm = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"a","");
		properties.put("AMPM", amPm);
		String year = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"yyyy","");
		properties.put("YEAR", year);
		String month = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"MM","");
		// "MM" is 1-based but the schedule takes a 0-based month, as Calendar.MONTH does. For
		// example, "03" is stored as 2.
		long monthInLong = Long.parseLong(month);
	    long month1 = monthInLong - 1L;
		properties.put("MONTH", Long.toString(month1));
		String day = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"dd","");
		properties.put("DATE", day);
		String scheduleHours = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"hh","");
		Long hoursInLong;
		// The "hh" field is 12-hour, so it is mapped to 24-hour form: 12 PM stays 12, 3 PM becomes
		// 15, and 12 AM becomes 0.
		if("PM".equals(amPm))
		{
			 if ("12".equals(scheduleHours))
			 {
			        long hoursValue = 12L;
			        hoursInLong = Long.valueOf(hoursValue);
			 } 
			 else
			 {
			        long hoursValue = new Long(scheduleHours).longValue() + 12L;
			        hoursInLong = Long.valueOf(hoursValue);
			 }
		}
		else
		{
			if ("12".equals(scheduleHours)) 
			{
			       hoursInLong = Long.valueOf(0L);
			} 
			else
			{
			       hoursInLong = new Long(scheduleHours);
			}
		}
		properties.put("HOURS", Long.toString(hoursInLong));
		String minutes = ServiceDeskUtil.getTimeAsString(userID, scheduleTime,"mm","");
		properties.put("MINUTES", minutes);
		// The schedule name carries the activity id, which links the one-time schedule to this
		// activity.
		DataObject task_InputDObj = scheduleEventOnce("Act_"+actId, "RecActivityTemplate", properties);
		Long instanceId = (Long) task_InputDObj.getValue("Task_Input","INSTANCE_ID",(Criteria) null);

		return instanceId;
	}
	
	
	public static DataObject scheduleEventOnce(String scheduleName,String scheduleTemplate, Properties prop)
	{	
		prop.put("workflowName",scheduleTemplate);
		prop.put("scheduleName",scheduleName);
		prop.put("scheduleType", "Once");
		Integer date = new Integer(prop.getProperty("DATE"));
		Integer mon = new Integer(prop.getProperty("MONTH"));
		Integer year = new Integer(prop.getProperty("YEAR"));
		Integer hours = new Integer(prop.getProperty("HOURS"));
		Integer minutes = new Integer(prop.getProperty("MINUTES"));
		String amPm = (String) prop.get("AMPM");
		// This check is case-sensitive and expects hours in 12-hour form. addRecActToSchedule
		// already passes 24-hour HOURS, so any AMPM value other than lowercase "pm" leaves them
		// unchanged. With "pm", 12 would be added a second time.
		if (amPm.equals("pm") && (hours.longValue() != 12L))
		{
			hours=hours+12;
		}
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours,minutes));
		prop.put("dateOfMonth", date.toString());
		prop.put("monthOfYear", mon.toString());
		prop.put("yearOfDecade", year.toString());
		CalendarScheduler scheduler = new CalendarScheduler();
		return scheduler.addSchedule(prop);
	}
	
	
	public HashMap<String, Object> getRelatedModule(Integer module,HttpServletRequest request,Long actId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition","ACTIVITYID"), actId,QueryConstants.EQUAL);
		SelectQueryImpl sqi=getSCSelectQueryForAssociation(crit);
		DataObject associatedModuleDObj=DataAccess.get(sqi);
		HashMap<String,Object> map=new HashMap<String, Object>();
		// Module codes are 1 request, 2 contract, 3 account and 4 requester. Any other code
		// returns an empty map.
		if(module.equals(1))
		{
			Row woActRow=associatedModuleDObj.getRow("WorkOrder_Activity");
			Row woRow=associatedModuleDObj.getRow("WorkOrder");
			Long woId=(Long)woActRow.get("WORKORDERID");
			String title=(String)woRow.get("TITLE");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.request");
			String moduleLink="WorkOrder.do?woMode=viewWO&woID="+woId;
			map.put("ModuleId", woId);
			map.put("ModuleTitle", title);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		else if(module.equals(2))
		{
			Row cntrActRow=associatedModuleDObj.getRow("ServiceCTR_Activity");
			Row cntrRow=associatedModuleDObj.getRow("ServiceCTR");
			Long cntrId=(Long)cntrActRow.get("CONTRACTID");
			String cntrName=(String)cntrRow.get("CONTRACTNAME");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.admin.roles.addrole.contract");
			String moduleLink="ServiceContractDef.do?mode=view&contractID="+cntrId;
			map.put("ModuleId", cntrId);
			map.put("ModuleTitle", cntrName);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		else if(module.equals(3))
		{
			Row accActRow=associatedModuleDObj.getRow("Customer_Activity");
			Row accRow=associatedModuleDObj.getRow("AaaOrganization");
			Long accountId=(Long)accActRow.get("CUSTOMER_ID");
			String accountName=(String)accRow.get("NAME");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.admin.common.account");
			String moduleLink="CustomerDef.do?mode=view&id="+accountId;
			map.put("ModuleId", accountId);
			map.put("ModuleTitle", accountName);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		else if(module.equals(4))
		{
			Row contactActRow=associatedModuleDObj.getRow("User_Activity");
			Row contactRow=associatedModuleDObj.getRow("AaaUser");
			Long contactId=(Long)contactActRow.get("USERID");
			String contactName=(String)contactRow.get("FIRST_NAME");
			String moduleName=resourceUtil.getResourceBundle(request).getString("sdp.requests.viewrequest.requester");
			String moduleLink="RequesterDef.do?mode=view&showBackLink=true&id="+contactId;
			map.put("ModuleId", contactId);
			map.put("ModuleTitle", contactName);
			map.put("ModuleName",moduleName);
			map.put("ModuleLink", moduleLink);
			return map;
		}
		return map;
	}
	
	
	

    
    public void addTaskReminder(HashMap map,DataObject dobj) throws Exception
    {
    	DataObject reminderDO = resourceUtil.getPersistenceRemote().constructDataObject();
    	Long activityId = (Long)map.get("ActivityId");
    	String reminderInfo = (String)map.get("ReminderInfo");
    	ArrayList remList = (ArrayList) map.get("RemindersInfo");
    	boolean isReminderNow=false;
    	boolean isEmail=false;
    	boolean isSms=false;
    	if((reminderInfo!=null) && !"".equals(reminderInfo))
    	{
    		remList = new ArrayList();
    		Long userID = (Long) map.get("UserId4Reminder");
    		// A single ReminderInfo lacks the user field, so the reminder user is appended as the
    		// fourth field.
    		reminderInfo = reminderInfo + "-" + userID.toString();
    		remList.add(reminderInfo);
    	}
    	else if(remList == null)
    	{
    		remList = new ArrayList();
    	}
    	for(Object remDetails : remList)
    	{
    		Row actReminderRow = new Row("ActivityReminderTask");
    		reminderInfo = (String)remDetails;
    		// Each entry has the form remindOn millis-email flag-sms flag-user id. A flag of "0"
    		// means that channel is off.
    		String[] remInfo = reminderInfo.split("-");
    		Long userID = new Long(remInfo[3]);
    		Long instanceId=null;
    		Long currentTime = System.currentTimeMillis();
    		Long remindOn = new Long(remInfo[0]);
    		// A reminder time already in the past is sent at once, and no reminder thread is
    		// scheduled for it, so INSTANCE_ID stays null.
    		if(remindOn < currentTime) 
    		{
    			isReminderNow=true;
    		}
    		actReminderRow.set("REMINDON", remindOn);
    		if(!isReminderNow)
    		{
    			instanceId=addReminderThread(remindOn, userID, activityId);
    		}
    		actReminderRow.set("ACTIVITYID", activityId);
    		actReminderRow.set("INSTANCE_ID", instanceId);
    		actReminderRow.set("USERID", userID);
    		boolean isRemindViaAvailable=false;
    		if(!"0".equals(remInfo[1]))
    		{
    			actReminderRow.set("EMAIL", true);
    			isRemindViaAvailable=true;
    			isEmail=true;
    		}
    		if(!"0".equals(remInfo[2]))
    		{
    			actReminderRow.set("SMS", true);
    			isRemindViaAvailable=true;
    			isSms=true;
    		}
    		// When neither channel is chosen, email is used.
    		if(!isRemindViaAvailable)
    		{
    			actReminderRow.set("EMAIL", true);
    			isEmail=true;
    		}
    		reminderDO.addRow(actReminderRow);    
    		if(isReminderNow)
    		{
    			// The row is also put into the caller's DataObject so that the immediate
    			// notification can read it.
    			dobj.addRow(actReminderRow);
    			map.put("NotifyAll", true);
    			Criteria crit = new Criteria(Column.getColumn("ActivityDefinition","ACTIVITYID"), activityId,QueryConstants.EQUAL);
    			boolean isTask=(Boolean)dobj.getValue("ActivityDefinition", "ISTASK",crit);
    			String notifyEmailType="notifyByEmailNowEvent";
    			String notifySmsType="notifyBySmsNowEvent";
    			if(isTask)
    			{
    				notifyEmailType="notifyByEmailNowTask";
    				notifySmsType="notifyBySmsNowTask";
    			}
    			if(isEmail)
    			{
    				sendMailNotification(dobj,map,notifyEmailType);
    			}
    			if(isSms)
    			{
    				sendMailNotification(dobj,map,notifySmsType);
    			}
    		}
    	}
    	// All reminder rows are stored together in one add, after every thread has been scheduled.
    	resourceUtil.getPersistenceRemote().add(reminderDO);
    }
        
	
	
}
