package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Builds and saves activity and event rows from request maps, and reads a saved activity back into
 * the values an edit form needs.
 */
public class ActivityUtil {

    private static ResourcesUtil resourceUtil = null;
    private static DBUtilities dbUtil = null;
    private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());

    /**
     * Creates one event from the map and returns the new ACTIVITYID. Each map value must have the
     * type it is cast to, or a ClassCastException is thrown before anything is saved.
     */
    public Long addEventValues(HashMap<String,Object> map) throws Exception {
        Long createdBy = (Long) map.get("CreatedBy");
        String title = (String) map.get("Title");
        String description = (String) map.get("Description");
        Boolean isRec = (Boolean) map.get("IsRecurring");
        String module = (String) map.get("ModuleRelation");
        Long startTime = (Long) map.get("StartDate");
        Long dueTime = (Long) map.get("DueDate");
        String privacy = (String) map.get("Privacy");
        Boolean notifyMe = (Boolean) map.get("NotifyMe");
        Boolean notifyAll = (Boolean) map.get("NotifyAll");
        String location = (String) map.get("Location");
        Boolean allDay = (Boolean) map.get("AllDayEvent");

        Long deptId = (Long) map.get("DepartmentId");


        Long createdTime = (Long) map.get("CreatedTime");


        DataObject eventDO = DataAccess.constructDataObject();
        Row activityDefinition = new Row("ActivityDefinition");
        Row eventDefinition = new Row("EventDefinition");
       
        Row workorder_activity = new Row("WorkOrder_Activity");
        Row customer_activity = new Row("Customer_Activity");
        Row user_activity = new Row("User_Activity");
        Row contract_activity = new Row("ServiceCTR_Activity");

        activityDefinition.set("TITLE", title);
        activityDefinition.set("CREATEDTIME", createdTime);
        activityDefinition.set("DESCRIPTION", description);
        activityDefinition.set("CREATEDBY", createdBy);
        
        // ASSOCIATED_KEY is set only when a related module is chosen. "0" means none, and a
        // non-numeric value throws NumberFormatException.
        if (module != null && !"0".equals(module)) {
            activityDefinition.set("ASSOCIATED_KEY", new Integer(module));
        }
        activityDefinition.set("DEPARTMENTID", deptId);

        // The ID read from the unsaved activity row is what ties the event, Rec_Info and link rows
        // to this activity within the single add below.
        eventDefinition.set("EVENT_ID", activityDefinition.get("ACTIVITYID"));
        eventDefinition.set("ALLDAYEVENT", allDay);
        eventDefinition.set("STARTTIME", startTime);
        eventDefinition.set("ENDTIME", dueTime);
        eventDefinition.set("LOCATION", location);
        eventDefinition.set("NOTIFYINVITEES", notifyAll);
        eventDefinition.set("UPDATEINVITEERES", notifyMe);
        eventDefinition.set("PRIVACY", privacy);

        Long scheduleTime = null;

        if (isRec != null && isRec) {
            String rangeInfo = (String) map.get("RecRange");
            // RecRange is "type-value". Type 1 ends after the count in value. Any other type keeps
            // endTimes at 2, so it still counts as recurring.
            String[] rangeArr = rangeInfo.split("-");
            int rangeType = new Integer(rangeArr[0]);
            int endTimes = 2; // Atleast 2 times if infinite
            if (rangeType == 1) {
                endTimes = new Integer(rangeArr[1]);
            }
            // A count of 1 or less is a single occurrence, so the event is saved as non-recurring.
            if (endTimes > 1) {
                String pattern = (String) map.get("RecPattern");
                String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdBy);
                map.put("TimeZone", timeZoneCode);

                // A null schedule time means no future occurrence could be found, and the event
                // falls back to non-recurring.
                scheduleTime = getFutureTime4Schedule(map);

                if (scheduleTime == null) {
                    isRec = false;
                }

                if (isRec) {
                    map.put("ScheduleTime", scheduleTime);

                    Row recInfo = new Row("Rec_Info");
                    recInfo.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                    recInfo.set("PATTERN", pattern);
                    // The creator's time zone code is appended, so "1-5" is stored as "1-5-"
                    // followed by the code. The edit form reads only the first two fields.
                    recInfo.set("RANGE_INFO", rangeInfo + "-" + timeZoneCode);
                    char firstChar = rangeInfo.charAt(0); // rangeType can be
                    // directly taken
                    // instead of char

                    Integer noOfRecInstances = null;

                    // The first character equals rangeType only while the type is a single digit.
                    if( firstChar != '0') {
                        noOfRecInstances = (Integer) map.get("RemainingCount");
                        if(firstChar == '1') {
                            // The first occurrence is this activity itself, so only the rest
                            // remain. "End after 5" stores 4.
                            noOfRecInstances = endTimes;
                            noOfRecInstances = noOfRecInstances - 1; //1st time should be independent
                        }
                        else if(firstChar == '2') {
                            int recLength = (Integer) map.get("RecLength");
                            noOfRecInstances = recLength;
                            noOfRecInstances = noOfRecInstances-1; //1st time should be independent
                        }
                        recInfo.set("REMAINING_ACTIVITIES", noOfRecInstances);
                    }
                    // A null count (no end) or a non-zero count keeps Rec_Info. PARENT_ID set to
                    // the activity's own ID marks it as the recurrence parent.
                    if(noOfRecInstances == null || !noOfRecInstances.equals(0)) {
                        activityDefinition.set("PARENT_ID", activityDefinition.get("ACTIVITYID"));
                        eventDO.addRow(recInfo);
                    }
                }
            } else {
                isRec = false;
            }
        }

        // Module codes are 1 work order, 2 contract, 3 customer and 4 user. Other codes add no
        // link row. RelatedModuleId must parse as a Long.
        if (module != null && !"0".equals(module)) {
            String moduleId = (String) map.get("RelatedModuleId");
            Long relatedModuleId = new Long(moduleId);
            if ("1".equals(module)) {
                workorder_activity.set("WORKORDERID", relatedModuleId);
                workorder_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(workorder_activity);
            } else if ("2".equals(module)) {
            	contract_activity.set("CONTRACTID", relatedModuleId);
            	contract_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(contract_activity);
            } else if ("3".equals(module)) {
                customer_activity.set("CUSTOMER_ID", relatedModuleId);
                customer_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(customer_activity);
            } else if("4".equals(module)){
                user_activity.set("USERID", relatedModuleId);
                user_activity.set("ACTIVITYID", activityDefinition.get("ACTIVITYID"));
                eventDO.addRow(user_activity);
            }

        }

        
        eventDO.addRow(activityDefinition);
        eventDO.addRow(eventDefinition);


        // Participants are added to the same DataObject so they are saved in the same add.
        eventDO = addUpdateEventParticipants(map, eventDO);
        
        Long activityId = null;

        try {
        	// One user transaction covers the add, notification, scheduling, the Rec_Info update
        	// and the reminder. Any exception is logged and rolled back, not rethrown.
        	resourceUtil.getUserTransaction().begin();
            DataObject addedEventDO = resourceUtil.add(eventDO);
            String invitees = (String)map.get("Invitees");
            // Notification is skipped only when Invitees is exactly the empty string.
            if(!"".equals(invitees)) {
        		notifyAllEventParticipants(map, addedEventDO);
        	}

            activityId = (Long) addedEventDO
                    .getValue("ActivityDefinition", "ACTIVITYID", (Criteria) null);

            if (isRec != null && isRec) {
                // StartTime is swapped for the first future schedule time only while scheduling,
                // then restored so the caller's map keeps its value.
                Long startTimeTmp = (Long) map.get("StartTime");
                map.put("StartTime", scheduleTime);
                Long instanceId = addRecActToSchedule(map, activityId.toString());

                map.put("StartTime", startTimeTmp);
                // Selects this activity's Rec_Info row so the scheduled instance ID can be stored
                // in TASK_ID.
                Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), activityId, 0);
                dbUtil.updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit);
            }

            String isReminderEnabled = (String) map.get("ReminderInfo");

            // A reminder is added unless ReminderInfo is empty. Its ID and user are passed through
            // the map.
            if (!"".equals(isReminderEnabled)) {
                map.put("ActivityId", activityId);
                map.put("UserId4Reminder", createdBy);
                addTaskReminder(map, addedEventDO);
            }
            resourceUtil.getUserTransaction().commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting threads for task  {0}", e);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
        }
        return activityId;
    }

    /**
     * Copies a saved activity into valObj for the edit form and returns the same object. Keys
     * starting with "#" are checkbox flags and keys starting with "$" are views to show.
     * ActivityDefinition and a non-null ASSOCIATED_KEY are required.
     */
    public JSONObject getActValues4Edit(DataObject dObj, Long userID, JSONObject valObj, boolean isTask) throws Exception {

    	Row actRow = dObj.getRow("ActivityDefinition");
        String title = (String) actRow.get("TITLE");
        String desc = (String) actRow.get("DESCRIPTION");
        Integer module = (Integer) actRow.get("ASSOCIATED_KEY");

        valObj.put("title", title);
        valObj.put("mSearch", module.toString());

        String moduleText = "";
        Long moduleId = null;

        // Key 0 means no related record, which leaves moduleId null and moduleInfo "0-null". Any
        // key other than 1 to 3 is read as a user.
        if (!module.equals(0)) {
            if (module.equals(1)) { //When its WorkOrder Activity
                moduleText = (String) dObj.getValue("WorkOrder", "TITLE", (Criteria) null);
                moduleId = (Long) dObj.getValue("WorkOrder", "WORKORDERID", (Criteria) null);
            }

            else if (module.equals(2)) { //When its Contract Activity
            	moduleText = (String) dObj.getValue("ServiceCTR", "CONTRACTNAME", (Criteria) null);
                moduleId = (Long) dObj.getValue("ServiceCTR", "CONTRACTID", (Criteria) null);
            }
            else if (module.equals(3)) { //Customer Activity
                moduleText = (String) dObj.getValue("AaaOrganization", "NAME", (Criteria) null);
                moduleId = (Long) dObj.getValue("AaaOrganization", "ORG_ID", (Criteria) null);
            }
            else { //User Activity
            	moduleText = (String) dObj.getValue("AaaUser", "FIRST_NAME", (Criteria) null);
                moduleId = (Long) dObj.getValue("AaaUser", "USER_ID", (Criteria) null);
            }
        }


        valObj.put("_moduleTxt", moduleText);
        valObj.put("_moduleTxt", moduleText);
        // For example, "1-42" is work order 42.
        valObj.put("moduleInfo", module + "-" + moduleId);
        valObj.put("descVal", desc);

        // A Rec_Info row exists only for recurring activities.
        if (dObj.containsTable("Rec_Info")) {
            Row recRow = dObj.getRow("Rec_Info");
            String recPattern = (String) recRow.get("PATTERN");
            // PATTERN is '-'-separated. Character 0 is the type (1 daily, 2 weekly, 3 monthly,
            // other yearly), character 2 is the subtype and character 4 is the repeat interval,
            // each read as a single character.
            char rec = recPattern.charAt(0);
            String recType = Character.toString(rec);
            valObj.put("recSelB", recType);
            char patternType = recPattern.charAt(2);

            if (recType.equals("1")) {
                valObj.put("$dailyView", "show");
                if (patternType == '0') {
                    valObj.put("#dailyRec", true);
                    char repeatEvery = recPattern.charAt(4);
                    valObj.put("recDayVar", Character.toString(repeatEvery));
                } else {
                    valObj.put("#weekDys", true);
                }
            } else if (recType.equals("2")) {
                valObj.put("$weeklyView", "show");
                char repeatEvery = recPattern.charAt(4);
                valObj.put("recWeekVar", Character.toString(repeatEvery));
                // Field 3 lists weekday numbers separated by commas, with 0 for Sunday. Any value
                // outside 0 to 5 checks Saturday.
                String days = recPattern.split("-")[3];
                String[] weekDays = days.split(",");

                int len = weekDays.length;

                for( int i = 0; i < len; i++)
                {
                    days = weekDays[i];
                    if ("0".equals(days)) {
                        valObj.put("#sun", true);
                    } else if ("1".equals(days)) {
                        valObj.put("#mon", true);
                    } else if ("2".equals(days)) {
                        valObj.put("#tue", true);
                    } else if ("3".equals(days)) {
                        valObj.put("#wed", true);
                    } else if ("4".equals(days)) {
                        valObj.put("#thu", true);
                    } else if ("5".equals(days)) {
                        valObj.put("#fri", true);
                    } else {
                        valObj.put("#sat", true);
                    }
                }
            } else if (recType.equals("3")) {
                valObj.put("$monthlyView", "show");
                if (patternType == '0') {
                    valObj.put("#monNo", true);
                    // For "3-0-2-15", the day of the month is 15 and the interval is 2 months.
                    String[] patternInfo = recPattern.split("-");
                    valObj.put("dateOn", patternInfo[3]);
                    valObj.put("monInterval1", patternInfo[2]);
                    valObj.put("monInterval2", "1");
                } else {
                    valObj.put("#monName", true);
                    String[] patternInfo = recPattern.split("-");
                    // This subtype stores no day of the month, so dateOn is filled with today's
                    // day.
                    DateFormat dateFormat = new SimpleDateFormat("dd");

                    Date date = new Date();
                    String ddVal = dateFormat.format(date);
                    valObj.put("dateOn", ddVal);
                    valObj.put("dayInsForMon", patternInfo[3]);
                    valObj.put("selDayForMon", patternInfo[4]);
                    valObj.put("monInterval1", "1");
                    valObj.put("monInterval2", patternInfo[2]);
                }

            } else {
                valObj.put("$yearlyView", "show");

                if (patternType == '0') {
                    valObj.put("#yrNo", true);
                    String[] patternInfo = recPattern.split("-");
                    valObj.put("yrDate", patternInfo[2]);
                    valObj.put("selMonOpt1", patternInfo[3]);
                } else {
                    valObj.put("#yrName", true);
                    String[] patternInfo = recPattern.split("-");
                    DateFormat dateFormat = new SimpleDateFormat("dd");
                    Date date = new Date();
                    String ddVal = dateFormat.format(date);

                    dateFormat = new SimpleDateFormat("MM");
                    String mmVal = dateFormat.format(date);

                    // "MM" gives 1 to 12, and the form expects 0 to 11, so "03" becomes "2".
                    Long monthVal = new Long(mmVal) - 1;
                    mmVal = monthVal.toString();

                    valObj.put("selMonOpt1", mmVal);
                    valObj.put("yrDate", ddVal);
                    valObj.put("selMonOpt2", patternInfo[2]);
                    valObj.put("dayInsForYr", patternInfo[3]);
                    valObj.put("selDayForYr", patternInfo[4]);
                }
            }

            String recRange = (String) recRow.get("RANGE_INFO");
            String[] rangeInfo = recRange.split("-");

            // Type 1 stores one less than the count entered, so a stored 4 is shown as 5. Type 2
            // holds the end date in milliseconds, and any other type has no end.
            if ("1".equals(rangeInfo[0])) {
                Integer remaining_Activities = (Integer) recRow.get("REMAINING_ACTIVITIES");
                valObj.put("repeatEndTimeFace", remaining_Activities + 1);
                valObj.put("#endAfter", true);
            } else if ("2".equals(rangeInfo[0])) {
                Long recTillDate = new Long(rangeInfo[1]);
                String recTillTime = ServiceDeskUtil.getTimeAsString(userID, recTillDate, "dd-MM-yyyy", "-");
                if(isTask) {
                	valObj.put("task_repeatEndDate", recTillTime);
                }
                else {
                	valObj.put("event_repeatEndDate", recTillTime);
                }
                valObj.put("#endAfterDt", true);
            } else {
                valObj.put("#noEndDate", true);
            }
        } else {
            valObj.put("recSelB", "0");
        }

        boolean isReminderAvailable = false;

        if (dObj.containsTable("ActivityReminderTask")) {

            // Only this user's reminder row is shown.
            Criteria crit = new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), userID, 0);

            Row actRemRow = dObj.getRow("ActivityReminderTask", crit);

            if (actRemRow != null) {
                isReminderAvailable = true;
                Long remindOn = (Long) actRemRow.get("REMINDON");

                String emailId = "email";
                String smsId = "sms";
                String remOn = ServiceDeskUtil.getTimeAsString(userID, remindOn, "dd-MM-yyyy", "-");
                String remTime = ServiceDeskUtil.getTimeAsString(userID, remindOn, "HH:mm", "-");

                if(isTask) {
                	valObj.put("task_rmDt", remOn);
                }
                else {
                	valObj.put("event_rmDt", remOn);
                }

                valObj.put("rmTm", remTime);

                // EMAIL and SMS are unboxed, so both columns must be non-null.
                boolean email = (Boolean) actRemRow.get("EMAIL");
                boolean sms = (Boolean) actRemRow.get("SMS");

                if (email) {
                    valObj.put("#" + emailId, true);
                }

                if (sms) {
                    valObj.put("#" + smsId, true);
                }

            }
        }
        valObj.put("isRem", isReminderAvailable);
        return valObj;
    }
    
    
    /*This method iterates over the list of Invitees and assigns them to the
     * event in Event_Participants Table
     */
    public DataObject addUpdateEventParticipants(HashMap<String,Object> map, DataObject dobj) 
    {
    	// Adds one Event_Participants row per distinct user, with the creator always included even
    	// when there are no invitees.
    	String invitees = (String)map.get("Invitees");
		Long createdBy = (Long)map.get("CreatedBy");
		ArrayList<Long> inviteeList = new ArrayList<Long>();
		// Every comma-separated entry must parse as a Long. An empty entry such as in "1,,2"
		// throws NumberFormatException, which this method does not catch.
		if(invitees != null && !"".equals(invitees))
		{
			invitees = invitees+","+createdBy.toString();
		}
		else
		{
			invitees = createdBy.toString();
		}
		String[] inviteeArr = invitees.split(",");
		for(String notifyToArr : inviteeArr)
		{
			inviteeList.add(new Long(notifyToArr));
		}
		inviteeList.add(createdBy);
		try 
		{
			Row actRow = dobj.getRow("ActivityDefinition"); 
			int len = inviteeList.size();
			ArrayList dummyInviteeList = new ArrayList();
			for(int i=0;i<len;i++)   //Iterate over invitees to be added 
			{			
				Long participantsId = inviteeList.get(i);
				// Repeated IDs, including the creator added more than once, get only one row.
				if(!dummyInviteeList.contains(participantsId))  
				{
					Row eventParticipants = new Row("Event_Participants");      // Inviting participants to Event
					eventParticipants.set("EVENT_ID", actRow.get("ACTIVITYID"));
					eventParticipants.set("USERID", participantsId);
					eventParticipants.set("RESPONSE_ID", 1L);   //1- Not Responded
					eventParticipants.set("RES_DATE", System.currentTimeMillis());
					dobj.addRow(eventParticipants);
				}
				dummyInviteeList.add(participantsId);
			}
			dummyInviteeList = null;
			
		}
		catch(DataAccessException daE) {
			// The failure is logged, not thrown. The caller gets dobj with whatever participant
			// rows were added before it.
			logger.log(Level.INFO, "Exception while adding participants in Event_Participants table   {0}",daE);
		}		
		return dobj;
    }

}
