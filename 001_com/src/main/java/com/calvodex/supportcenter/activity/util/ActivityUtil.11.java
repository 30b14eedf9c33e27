package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event and activity persistence helpers. Events are an ActivityDefinition row plus an
 * EventDefinition row, with participant, module-link, recurrence and reminder rows loaded by
 * getEventSelectQuery.
 */
public class ActivityUtil {

    private static ResourcesUtil resourceUtil = null;
    private static ServiceDeskUtil sdUtil = null;
    private static DBUtilities dbUtil = null;

    private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());

    /**
     * Loads the event by ActivityId and adds the creator's time zone to the map as TimeZone. The
     * recurrence step of updateEvent reads it from there.
     */
    public Long getEventUpdateInfo(HashMap<String, Object> map) throws Exception {
        Long createdById = (Long) map.get("CreatedBy");
        String timeZoneCode = ServiceDeskUtil.getUserTimeZone(createdById);
        map.put("TimeZone", timeZoneCode);
        Long actId = (Long) map.get("ActivityId");

        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
        SelectQueryImpl sqi = getEventSelectQuery(crit);
        DataObject dObj = DataAccess.get(sqi);
        Boolean isRecurring = (Boolean) map.get("IsRecurring");
        if (isRecurring != null && isRecurring) {
            String recRange = (String) map.get("RecRange");
            String[] rangeInfo = recRange.split("-");
            if (rangeInfo.length > 1) {
                String rangeLimit = rangeInfo[1];
                // Any RecRange whose part after the first '-' is exactly "1" turns recurrence off
                // before the update, for example "1-1". RecRange must be non-null whenever
                // IsRecurring is true.
                if ("1".equals(rangeLimit)) {
                    map.put("IsRecurring", Boolean.FALSE);
                }
            }
        }
        actId = updateEvent(dObj, map);
        return actId;
    }

    /**
     * In API mode (is_api true), only values present in the map overwrite stored columns.
     * Otherwise every column is written from the map, nulls included. Non-API callers must
     * therefore send ModuleRelation as a numeric string.
     */
    private Long updateEvent(DataObject dObj, HashMap<String, Object> map) throws Exception {
        Boolean isApi = (Boolean) map.get("is_api");
        if (isApi == null) {
            isApi = false;
        }
        Long actId = (Long) map.get("ActivityId");
        String title = (String) map.get("Title");
        String desc = (String) map.get("Description");
        String module = (String) map.get("ModuleRelation");

        Row actDefRow = dObj.getRow("ActivityDefinition");
        Integer oldModule = (Integer) actDefRow.get("ASSOCIATED_KEY");

        if (isApi) {
            if (title != null) {
                actDefRow.set("TITLE", title);
            }
        } else {
            actDefRow.set("TITLE", title);
        }
        if (isApi) {
            if (desc != null) {
                actDefRow.set("DESCRIPTION", desc);
            }
        } else {
            actDefRow.set("DESCRIPTION", desc);
        }

        if (isApi) {
            if (module != null) {
                actDefRow.set("ASSOCIATED_KEY", new Integer(module));
            }
        } else {
            actDefRow.set("ASSOCIATED_KEY", new Integer(module));
        }

        dObj.updateRow(actDefRow);

        Long start = (Long) map.get("StartDate");
        Long due = (Long) map.get("DueDate");
        String privacy = (String) map.get("Privacy");
        Boolean notifyMe = (Boolean) map.get("NotifyMe");
        Boolean notifyAll = (Boolean) map.get("NotifyAll");
        String location = (String) map.get("Location");
        Boolean allDay = (Boolean) map.get("AllDayEvent");

        Row eventDefRow = dObj.getRow("EventDefinition");
        if (isApi) {
            if (allDay != null) {
                eventDefRow.set("ALLDAYEVENT", allDay);
            }
        } else {
            eventDefRow.set("ALLDAYEVENT", allDay);
        }
        if (isApi) {
            if (start != null) {
                eventDefRow.set("STARTTIME", start);
            } else {
                // An API call without StartDate puts the stored start time into the map. Later
                // code reading StartDate from the map then sees the current value.
                Long oldStartTime = (Long) eventDefRow.get("STARTTIME");
                map.put("StartDate", oldStartTime);
            }
        } else {
            eventDefRow.set("STARTTIME", start);
        }
        if (isApi) {
            if (due != null) {
                eventDefRow.set("ENDTIME", due);
            }
        } else {
            eventDefRow.set("ENDTIME", due);
        }
        if (isApi) {
            if (location != null) {
                eventDefRow.set("LOCATION", location);
            }
        } else {
            eventDefRow.set("LOCATION", location);
        }
        if (isApi) {
            if (notifyAll != null) {
                eventDefRow.set("NOTIFYINVITEES", notifyAll);
            }
        } else {
            eventDefRow.set("NOTIFYINVITEES", notifyAll);
        }
        if (isApi) {
            if (notifyMe != null) {
                eventDefRow.set("UPDATEINVITEERES", notifyMe);
            }
        } else {
            eventDefRow.set("UPDATEINVITEERES", notifyMe);
        }
        if (isApi) {
            if (privacy != null) {
                eventDefRow.set("PRIVACY", privacy);
            }
        } else {
            eventDefRow.set("PRIVACY", privacy);
        }

        dObj.updateRow(eventDefRow);
        try {
            resourceUtil.getUserTransaction().begin();

            if (isApi) {
                String invitees = (String) map.get("Invitees");
                if (invitees != null) {
                    // Participants are replaced wholesale: all rows are removed and rebuilt from
                    // the map. In API mode this happens only when Invitees is present.
                    dObj.deleteRows("Event_Participants", (Criteria) null);
                    dObj = addUpdateEventParticipants(map, dObj);
                }
            } else {
                dObj.deleteRows("Event_Participants", (Criteria) null);
                dObj = addUpdateEventParticipants(map, dObj);
            }

            boolean isModuleChangeRequired = false;
            if (isApi) {
                String relatedModuleId = (String) map.get("RelatedModuleId");
                if (relatedModuleId != null) {
                    isModuleChangeRequired = true;
                }
            } else {
                isModuleChangeRequired = true;
            }
            if (isModuleChangeRequired) {
                boolean isModuleChanged = false;
                String relatedModuleId = (String) map.get("RelatedModuleId");
                Long oldRelatedToId = null;
                // ASSOCIATED_KEY codes: 1 is WorkOrder_Activity, 2 is ServiceCTR_Activity, 3 is
                // Customer_Activity and 4 is User_Activity. Any other value has no link row.
                if (oldModule.equals(1)) {
                    Row wo_Act = dObj.getRow("WorkOrder_Activity");
                    oldRelatedToId = (Long) wo_Act.get("WORKORDERID");
                } else if (oldModule.equals(2)) {
                    Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
                    oldRelatedToId = (Long) ctr_Act.get("CONTRACTID");
                } else if (oldModule.equals(3)) {
                    Row ac_Act = dObj.getRow("Customer_Activity");
                    oldRelatedToId = (Long) ac_Act.get("CUSTOMER_ID");
                } else if (oldModule.equals(4)) {
                    Row user_Act = dObj.getRow("User_Activity");
                    oldRelatedToId = (Long) user_Act.get("USERID");
                }

                // A link counts as changed when the module type differs, or when the same type now
                // points at another id. RelatedModuleId must then be numeric for types 1 to 4.
                if (!oldModule.equals(new Integer(module))) {
                    isModuleChanged = true;
                } else {
                    if (relatedModuleId != null && !(new Long(relatedModuleId)).equals(oldRelatedToId)) {
                        isModuleChanged = true;
                    }
                }
                if (isModuleChanged) {
                    if (oldModule.equals(1)) {
                        Row wo_Act = dObj.getRow("WorkOrder_Activity");
                        dObj.deleteRow(wo_Act);
                    } else if (oldModule.equals(2)) {
                        Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
                        dObj.deleteRow(ctr_Act);
                    } else if (oldModule.equals(3)) {
                        Row ac_Act = dObj.getRow("Customer_Activity");
                        dObj.deleteRow(ac_Act);
                    } else if (oldModule.equals(4)) {
                        Row user_Act = dObj.getRow("User_Activity");
                        dObj.deleteRow(user_Act);
                    }
                    // Module "0", or any code outside 1 to 4, leaves the activity with no link
                    // row.
                    if ("1".equals(module)) {
                        Row wo_Act = new Row("WorkOrder_Activity");
                        wo_Act.set("WORKORDERID", new Long(relatedModuleId));
                        wo_Act.set("ACTIVITYID", actId);
                        dObj.addRow(wo_Act);
                    } else if ("2".equals(module)) {
                        Row ctr_Act = new Row("ServiceCTR_Activity");
                        ctr_Act.set("CONTRACTID", new Long(relatedModuleId));
                        ctr_Act.set("ACTIVITYID", actId);
                        dObj.addRow(ctr_Act);
                    } else if ("3".equals(module)) {
                        Row ac_Act = new Row("Customer_Activity");
                        ac_Act.set("CUSTOMER_ID", new Long(relatedModuleId));
                        ac_Act.set("ACTIVITYID", actId);
                        dObj.addRow(ac_Act);
                    } else if ("4".equals(module)) {
                        Row user_Act = new Row("User_Activity");
                        user_Act.set("USERID", new Long(relatedModuleId));
                        user_Act.set("ACTIVITYID", actId);
                        dObj.addRow(user_Act);
                    }
                }
            } else {
                // Reached only by API calls without RelatedModuleId. Sending ModuleRelation "0"
                // detaches the activity from its old module.
                if ("0".equalsIgnoreCase(module)) {
                    if (oldModule.equals(1)) {
                        Row wo_Act = dObj.getRow("WorkOrder_Activity");
                        dObj.deleteRow(wo_Act);
                    } else if (oldModule.equals(2)) {
                        Row ctr_Act = dObj.getRow("ServiceCTR_Activity");
                        dObj.deleteRow(ctr_Act);
                    } else if (oldModule.equals(3)) {
                        Row ac_Act = dObj.getRow("Customer_Activity");
                        dObj.deleteRow(ac_Act);
                    } else if (oldModule.equals(4)) {
                        Row user_Act = dObj.getRow("User_Activity");
                        dObj.deleteRow(user_Act);
                    }
                }
            }

            boolean isRecChangeRequired = false;
            Boolean isRecurring = (Boolean) map.get("IsRecurring");
            Long scheduleTime = null;
            if (isApi) {
                if (isRecurring != null) {
                    isRecChangeRequired = true;
                }
            } else {
                isRecChangeRequired = true;
            }
            if (isRecChangeRequired) {
                // IsRecurring must be present in non-API calls, because the Boolean is unboxed
                // here. RecRange is "type-value": type 1 carries an occurrence count and type 2 an
                // end time in millis. A count of "0", or an end time before start, clears
                // isRecurring.
                if (isRecurring) {
                    String rangeTest = (String) map.get("RecRange");
                    String rangeArrTest[] = rangeTest.split("-");
                    int rangeTypeTest = new Integer(rangeArrTest[0]);
                    if (rangeTypeTest == 1) {
                        String endRange = rangeArrTest[1];
                        if ("0".equals(endRange)) {
                            isRecurring = false;
                        }
                    } else if (rangeTypeTest == 2) {
                        String tillDate = rangeArrTest[1];
                        Long till = new Long(tillDate);
                        if (till < start) {
                            isRecurring = false;
                        }
                    }

                    String pattern = (String) map.get("RecPattern");
                    String range = (String) map.get("RecRange");
                    String rangeArr[] = range.split("-");
                    int rangeType = new Integer(rangeArr[0]);
                    // Clearing isRecurring above does not stop Rec_Info from being written below.
                    // It only decides, after commit, whether a new "Act_" schedule is added.
                    int endTimes = 2;
                    if (rangeType == 1) {
                        endTimes = new Integer(rangeArr[1]);
                    } else if (rangeType == 2) {
                        String tillDate = rangeArr[1];
                        Long till = new Long(tillDate);
                        if (till < start) {
                            isRecurring = false;
                        }
                    }

                    String timeZone = (String) map.get("TimeZone");
                    scheduleTime = getFutureTime4Schedule(map);
                    if (scheduleTime != null) {
                        map.put("ScheduleTime", scheduleTime);
                        Row rec_InfoRow = new Row("Rec_Info");
                        if (dObj.containsTable("Rec_Info")) {
                            rec_InfoRow = dObj.getRow("Rec_Info");
                        } else {
                            rec_InfoRow.set("ACTIVITYID", actId);
                        }
                        rec_InfoRow.set("PATTERN", pattern);
                        // The time zone is appended to the range, so "1-5" is stored as "1-5-"
                        // followed by the zone code that getEventUpdateInfo put in the map.
                        rec_InfoRow.set("RANGE_INFO", range + "-" + timeZone);
                        char firstChar = range.charAt(0);
                        Integer noOfRecInstances = (Integer) map.get("RemainingCount");
                        // Only the first character of RecRange picks the case. Type 0 keeps
                        // RemainingCount from the map. Types 1 and 2 store one less than the
                        // total, so "1-5" stores 4, and RecLength 3 stores 2.
                        switch (firstChar) {
                            case '0':
                                break;
                            case '1':
                                noOfRecInstances = endTimes;
                                noOfRecInstances--;
                                break;
                            case '2':
                                int recLength = (Integer) map.get("RecLength");
                                noOfRecInstances = recLength;
                                noOfRecInstances--;
                                break;
                        }
                        rec_InfoRow.set("REMAINING_ACTIVITIES", noOfRecInstances);

                        if (dObj.containsTable("Rec_Info")) {
                            dObj.updateRow(rec_InfoRow);
                        } else {
                            // A new recurrence makes the activity its own parent, with PARENT_ID
                            // equal to actId. Turning recurrence off deletes Rec_Info and clears
                            // PARENT_ID.
                            actDefRow.set("PARENT_ID", actId);
                            dObj.addRow(rec_InfoRow);
                        }
                    }

                } else {
                    if (dObj.containsTable("Rec_Info")) {
                        Row rec_InfoRow = dObj.getRow("Rec_Info");
                        dObj.deleteRow(rec_InfoRow);
                        actDefRow.set("PARENT_ID", null);
                    }
                }
            }
            // This second update is needed because PARENT_ID may have changed after the first
            // updateRow of this row.
            dObj.updateRow(actDefRow);

            boolean isRemChangeRequired = false;
            boolean isReminderChanged = false;
            if (isApi) {
                String remInfo = (String) map.get("ReminderInfo");
                if (remInfo != null) {
                    isRemChangeRequired = true;
                }
            } else {
                isRemChangeRequired = true;
            }
            if (isRemChangeRequired) {
                String remInfo = (String) map.get("ReminderInfo");
                if (dObj.containsTable("ActivityReminderTask")) {
                    Row actRemRow = dObj.getRow("ActivityReminderTask");
                    isReminderChanged = isReminderChanged(actRemRow, remInfo);
                    if (isReminderChanged) {
                        dObj.deleteRow(actRemRow);
                    }
                } else if (!"".equals(remInfo)) {
                    Long userId = (Long) map.get("CreatedBy");
                    map.put("UserId4Reminder", userId);
                    addTaskReminder(map, dObj);
                }
            }
            resourceUtil.update(dObj);

            // A changed reminder is re-added only after resourceUtil.update has removed the old
            // row. Its schedule, named from actId and CreatedBy, is deleted first so the old one
            // does not remain alongside the new one.
            if (isRemChangeRequired && isReminderChanged) {
                Long userId = (Long) map.get("CreatedBy");
                map.put("UserId4Reminder", userId);
                String scheduleName = "Act_Reminder_" + actId + "_" + userId;
                Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
                resourceUtil.getPersistenceRemote().delete(crit);
                addTaskReminder(map, dObj);
            }

            // The "Act_" schedule is always dropped when recurrence is re-evaluated, and re-added
            // only if the event is still recurring. Rec_Info.TASK_ID is then pointed at the new
            // instance.
            if (isRecChangeRequired) {
                Criteria threadCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_" + actId, 0);
                resourceUtil.getPersistenceRemote().delete(threadCrit);
                if (isRecurring) {
                    map.put("StartTime", scheduleTime);
                    Long instanceId = addRecActToSchedule(map, actId.toString());
                    Criteria crit = new Criteria(Column.getColumn("Rec_Info", "ACTIVITYID"), actId, 0);
                    dbUtil.updateColumnStatus("Rec_Info", "TASK_ID", instanceId, crit);
                }
            }

            resourceUtil.getUserTransaction().commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting threads for task  {0}", e);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");
        }

        return actId;
    }

    public DataObject addComments(HashMap<String, Object> map, HttpServletRequest request) {
        try {
            Long actId = (Long) map.get("ActId");
            String commentTxt = (String) map.get("CommentText");
            // The text goes through getUnHTMLTrimmedString with a limit of 245 before it is
            // stored.
            commentTxt = StringUtil.getInstance().getUnHTMLTrimmedString(commentTxt, 245);
            DataObject commentDObj = resourceUtil.getPersistenceRemote().constructDataObject();
            Long createdTime = System.currentTimeMillis();
            Long userId;
            // The logged-in user is taken from the request when there is one; otherwise it comes
            // from UserId in the map. Any failure returns null.
            if (request != null) {
                userId = sdUtil.getLoggedInUserID(request);
            } else {
                userId = (Long) map.get("UserId");
            }
            Row activityComments = new Row("ActivityComments");
            activityComments.set("ACTIVITYID", actId);
            activityComments.set("USERID", userId);
            activityComments.set("COMMENTDATE", createdTime);
            activityComments.set("COMMENTTEXT", commentTxt);
            commentDObj.addRow(activityComments);
            logger.log(Level.INFO, "before comment addition   ");
            commentDObj = resourceUtil.add(commentDObj);

            return commentDObj;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding comment   {0}", e);
        }
        return null;
    }

    public JSONObject addEventResponse(JSONObject inputJson) {
        try {
            JSONObject outputJson = new JSONObject();
            // event_id is used both as EventDefinition.EVENT_ID and as
            // ActivityDefinition.ACTIVITYID. Both ids must be Long objects; an Integer throws
            // ClassCastException, which is caught and yields an empty object.
            Long actId = (Long) inputJson.get("event_id"); //No I18N
            Long userId = (Long) inputJson.get("user_id"); //No I18N
            Criteria crit = new Criteria(Column.getColumn("EventDefinition", "EVENT_ID"), actId, 0);
            dbUtil.updateColumnStatus("EventDefinition", "UPDATEINVITEERES", Boolean.TRUE, crit);
            DataObject dObj = addParticipantResponse(inputJson);
            JSONObject json = new JSONObject();
            json = getParticipantReponseObject(dObj, json);
            SelectQueryImpl sqi = getEventSelectQuery(crit);
            DataObject resDobj = DataAccess.get(sqi);

            crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
            Long createdBy = (Long) resDobj.getValue("ActivityDefinition", "CREATEDBY", crit);//No I18N
            // The organizer is notified only when someone other than the creator responds.
            if (!createdBy.equals(userId)) {
                notifyEventOrganizer(userId, actId, resDobj);
            }
            outputJson.put("response_dataobject", resDobj); //No I18N
            outputJson.put("added_dataobject", dObj); //No I18N
            outputJson.put("participants_json", json); //No I18N
            return outputJson;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding comment   {0}", e);
        }
        return new JSONObject();
    }

    /**
     * Only the first Event_Participants row is read. json is returned unchanged if there is no
     * such row or a lookup fails.
     */
    public JSONObject getParticipantReponseObject(DataObject dObj, JSONObject json) {
        try {
            if (dObj.containsTable("Event_Participants")) {
                Row eventPartRow = dObj.getRow("Event_Participants"); //No I18N
                Long responseId = (Long) eventPartRow.get("RESPONSE_ID");
                String comment = (String) eventPartRow.get("RES_COMMENTS");
                json.put("cmntView", comment); //No I18N
                json.put("dbComment", comment); //No I18N
                json.put("#resId", responseId); //No I18N
            }
        } catch (DataAccessException daEx) {
            logger.log(Level.INFO, "Exception while creating event participants response json object   {0}", daEx);
        } catch (JSONException ex) {
            logger.log(Level.INFO, "Exception while getting multilanguage value of a key    {0}", ex);
        }
        return json;
    }

    /**
     * Expects a participant row for this event and user, and stamps RES_DATE with the current
     * time. Returns null if the database access fails.
     */
    private DataObject addParticipantResponse(JSONObject json) throws Exception {
        DataObject dObj = null;
        try {
            String comment = (String) json.get("response"); //No I18N
            Long responseId = (Long) json.get("response_id"); //No I18N
            Long eventId = (Long) json.get("event_id"); //No I18N
            Long userId = (Long) json.get("user_id"); //No I18N
            Criteria eventIdCrit = new Criteria(Column.getColumn("Event_Participants", "EVENT_ID"), eventId, 0);
            Criteria userIdCrit = new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, 0);
            Criteria crit = eventIdCrit.and(userIdCrit);
            dObj = DataAccess.get("Event_Participants", crit);
            Row eventPartRow = dObj.getRow("Event_Participants"); //No I18N
            eventPartRow.set("RESPONSE_ID", responseId);
            eventPartRow.set("RES_COMMENTS", comment);
            eventPartRow.set("RES_DATE", System.currentTimeMillis());
            dObj.updateRow(eventPartRow);
            logger.log(Level.INFO, "adding/updating event response for user    {0}", userId);
            dObj = resourceUtil.update(dObj);
        } catch (DataAccessException daEx) {
            logger.log(Level.INFO, "Exception while updating Event_Participants data object   {0}", daEx);
        }
        return dObj;
    }

    public boolean deleteEvent(Long actId, Long userId, String delType) throws Exception {
        boolean isEventDeletable = isEventDeletable(actId, userId);
        if (isEventDeletable) {
            Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, 0);
            SelectQueryImpl sqi = getEventSelectQuery(crit);
            DataObject dObj = resourceUtil.getPersistenceRemote().get(sqi);
            // For "current", the next occurrence is created without a reminder before the old
            // event is removed. This runs outside the transaction below, so it stays even if the
            // delete rolls back.
            if ("current".equals(delType)) {
                HashMap map = createHashForNextRecEventFromOldRecAct(dObj);
                map.put("ReminderInfo", "");
                addEventValues(map);
            }
            try {
                resourceUtil.getUserTransaction().begin();
                // The recurrence and reminder schedules are removed before the activity rows, all
                // in one transaction. A failure is logged and rolled back, yet the method still
                // returns true.
                deleteActRecThread(dObj);
                deleteActReminderThread(dObj);
                resourceUtil.getPersistenceRemote().delete(crit);
                sdUtil.deleteFromRecentItems("Events", actId, userId); //No I18N
                resourceUtil.getUserTransaction().commit();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while deleting threads for event  {0}", e);
                ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity event thread. ");
            }
        }
        return isEventDeletable;
    }

}
