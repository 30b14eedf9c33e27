package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ActivityUtil {
    
    private static ResourcesUtil resourceUtil	= null;
    private static ServiceDeskUtil sdUtil       = null;
    private static Logger logger			= Logger.getLogger(ActivityUtil.class.getName());

    public JSONObject updateReminder(HttpServletRequest request) throws Exception {
        String actId = request.getParameter("actId");
        String param = request.getParameter("val");
        String offSetVal = request.getParameter("off_set");
        Long userId = sdUtil.getLoggedInUserID(request);
        String[] paramValues = param.split("-");
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), new Long(actId), QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
        Join join = new Join("ActivityDefinition", "TaskDefinition", new String[]{"ACTIVITYID"}, new String[]{"TASKID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition", "EventDefinition", new String[]{"ACTIVITYID"}, new String[]{"EVENT_ID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("ActivityDefinition", "ActivityReminderTask", new String[]{"ACTIVITYID"}, new String[]{"ACTIVITYID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ISTASK"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DEPARTMENTID"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
        sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DESCRIPTION"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "TASKID"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "STARTTIME"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "DUEBYTIME"));
        sqi.addSelectColumn(Column.getColumn("TaskDefinition", "STATUSID"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "STARTTIME"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "ENDTIME"));
        sqi.addSelectColumn(Column.getColumn("EventDefinition", "LOCATION"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "ACTREMIND_TASKID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "INSTANCE_ID"));
        sqi.addSelectColumn(Column.getColumn("ActivityReminderTask", "USERID"));
        sqi.setCriteria(crit);
        DataObject dObj = DataAccess.get(sqi);
        DataObject obj = null;
        crit = new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), userId, QueryConstants.EQUAL);
        Row actRemTaskRow = dObj.getRow("ActivityReminderTask", crit);        
        try {
            resourceUtil.getUserTransaction().begin();            
            if(actRemTaskRow != null) {
                if(userId == null) {
                    userId = (Long) actRemTaskRow.get("USERID");
                }
                crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_Reminder_"+actId+"_"+userId, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(crit);
            }
            DataObject newReminderDObj = DataAccess.constructDataObject();
            Row newReminderRow = new Row("ActivityReminderTask");
            newReminderRow.set("ACTIVITYID", new Long(actId));
            newReminderRow.set("USERID", userId);
            String email = paramValues[0];
            String sms = paramValues[1];
            String reminderTime = paramValues[2];
            Long scheduleTime = new Long(reminderTime); 
            Long clientOffSet = new Long(offSetVal);
            String timeZoneCode = ServiceDeskUtil.getUserTimeZone(userId);
            TimeZone userTZ = TimeZone.getTimeZone(timeZoneCode);
            long userOffsetVal = userTZ.getOffset(scheduleTime);
            // Client offset is given in minutes; shift the reminder time by both offsets
            clientOffSet= clientOffSet * 60000;
            scheduleTime = scheduleTime - clientOffSet;
            scheduleTime = scheduleTime - userOffsetVal;
            newReminderRow.set("REMINDON", scheduleTime);
            if("1".equals(email)) {
                newReminderRow.set("EMAIL", Boolean.TRUE);
            } else {
                newReminderRow.set("EMAIL", Boolean.FALSE);
            }
            if("1".equals(sms)) {
                newReminderRow.set("SMS", Boolean.TRUE);
            } else {
                newReminderRow.set("SMS", Boolean.FALSE);
            }
            Long instanceId = null;
            if(scheduleTime > System.currentTimeMillis()) {
                instanceId = addReminderThread(scheduleTime, userId, new Long(actId));
            } else {
                crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), new Long(actId), QueryConstants.EQUAL);
                boolean isTask = (Boolean) dObj.getValue("ActivityDefinition", "ISTASK", crit);
                Long deptId = (Long) dObj.getValue("ActivityDefinition", "DEPARTMENTID", crit);
                Long createdBy = (Long) dObj.getValue("ActivityDefinition", "CREATEDBY", crit);
                HashMap map = new HashMap();
                map.put("NotifyAll", Boolean.TRUE);
                map.put("NotifyId", userId.toString());
                map.put("DepartmentId", deptId);
                map.put("UserId", createdBy);
                map.put("CreatedById", userId.toString());
                map.put("CreatedBy", userId);
                dObj.deleteRows("ActivityReminderTask", (Criteria) null);
                dObj.addRow(newReminderRow);
                map.put("NotifyAll", Boolean.TRUE);                
                String notifyEmailType = "notifyByEmailNowEvent";
                String notifySmsType = "notifyBySmsNowEvent";
                if(isTask) {
                    notifyEmailType = "notifyByEmailNowTask";
                    notifySmsType = "notifyBySmsNowTask";
                }
                if("1".equals(email)) {
                    sendMailNotification(dObj, map, notifyEmailType);
                }
                if("1".equals(sms)) {
                    sendMailNotification(dObj, map, notifySmsType);
                }
            }            
            newReminderRow.set("INSTANCE_ID", instanceId);
            newReminderDObj.addRow(newReminderRow);
            obj = resourceUtil.getPersistenceRemote().add(newReminderDObj);
            if(actRemTaskRow != null) {
                Long actRemId = (Long) actRemTaskRow.get("ACTREMIND_TASKID");
                crit = new Criteria(Column.getColumn("ActivityReminderTask", "ACTREMIND_TASKID"), actRemId, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(crit);
            }
            resourceUtil.getUserTransaction().commit();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting threads for task  {0}", e);
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Delete activity task thread. ");            
        }
        JSONObject json = new JSONObject();
        if(obj != null) {
            json = getRemViewNEditInfo(obj, json, request, userId);
            return json;
        }
        return json;
    }
    
    public boolean deleteActReminder(String actId, Long userId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ActivityReminderTask", "ACTIVITYID"), new Long(actId), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), userId, QueryConstants.EQUAL));
            DataObject reminderDObj = DataAccess.get("ActivityReminderTask", crit);
            resourceUtil.getPersistenceRemote().delete(crit);
            if(reminderDObj.containsTable("ActivityReminderTask")) {
                crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "Act_Reminder_"+actId+"_"+userId, QueryConstants.EQUAL);
                resourceUtil.getPersistenceRemote().delete(crit);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting reminder   {0}", e);
            return false;
        }
        return true;
    }
    
    public void notifyAllEventParticipants(HashMap<String, Object> map, DataObject dobj) throws Exception {
        String invitees = (String) map.get("Invitees");
        if(invitees != null) {
            String[] inviteeArr = invitees.split(",");
            Long createdBy = (Long) map.get("CreatedBy");
            for(String notifyToArr : inviteeArr) {
                if(!createdBy.equals(new Long(notifyToArr))) {
                    map.put("NotifyId", notifyToArr);
                    map.put("CreatedById", notifyToArr);
                    map.put("UserId", new Long(notifyToArr));
                    DataObject tmpDobj = (DataObject) dobj.clone();
                    Criteria crit = new Criteria(Column.getColumn("Event_Participants", "USERID"), new Long(notifyToArr), QueryConstants.NOT_EQUAL);
                    dobj.deleteRows("Event_Participants", crit);
                    sendMailNotification(dobj, map, "notifyAll");
                    dobj = (DataObject) tmpDobj.clone();
                }
            }
        }
    }
        
    public void sendMailNotification(DataObject dobj, HashMap<String, Object> map, String mailFrom) throws Exception {
        boolean isNotify = (Boolean) map.get("NotifyAll");
        String ownerId = (String) map.get("NotifyId");
        String createdId = (String) map.get("CreatedById");
        Long deptId = (Long) map.get("DepartmentId");
        Long userId = (Long) map.get("UserId");
		NotificationFactory notifyFact = NotificationFactory.getInstance();
		NotificationStringParser notifParser = NotificationStringParser.getInstance();
		DataObject outgoingMailDO = ServiceDeskUtil.getInstance().getOutGoingMailServerCache();
		String hostName = null;
        String reminderBy = "E-Mail";
        String module = null;
		if (outgoingMailDO != null && outgoingMailDO.containsTable("OutgoingMailServer")) {
			hostName = (String) outgoingMailDO.getFirstValue("OutgoingMailServer", "HOSTNAME");
		}
		if (hostName != null) {
            ArrayList<String> notTypes = new ArrayList<String>();
            if ("Task".equals(mailFrom)) {
                notTypes.add("Task_Assign");
            } else if ("notifyAll".equals(mailFrom)) {
				notTypes.add("Email_To_Event_Participants");
			} else if("notifyOrganizer".equals(mailFrom)) {
                notTypes.add("Email_To_Event_Creator");
            } else if(mailFrom.indexOf("NowTask") > 0) {
                notTypes.add("Task_Reminder_Notify");
            } else if(mailFrom.indexOf("NowEvent") > 0) {
                notTypes.add("Event_Reminder_Notify");
            }
            for (String notType : notTypes) {
                String mailId = null;
                String titleM = null;
                String subject = null;
                boolean isTask = (Boolean) dobj.getValue("ActivityDefinition", "ISTASK", (Criteria) null);
                if("Task".equals(mailFrom)) {
                    if (notifParser.isNotificationEnabled(notType, deptId)) {
                        Row taskRow = dobj.getRow("TaskDefinition");
                        Long taskId  = (Long) taskRow.get("TASKID");
                        mailId = notifyFact.getNotifyToAddress(userId, reminderBy);
                        if (mailId != null) {
                            try {
                                titleM = notifParser.getSubjectConfiguration(notType, deptId);
                                subject = notifParser.getContentConfiguration(notType, deptId);
                                titleM = getReplacedString(titleM, dobj, getReplaceListForAct(isTask), userId);
                                titleM = replaceLink(titleM, taskId.intValue(), mailFrom, null);
                                subject = getReplacedString(subject, dobj, getReplaceListForAct(isTask), userId);
                                subject = replaceLink(subject, taskId.intValue(), mailFrom, null);
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Exception while sending email for tasks   {0}", e);
                            }
                        }
                    }
                } else if(mailFrom.indexOf("Now") > 0) {
                    Integer actId = null;
                    SDResourceBundle bnd = getResourceBundleWithoutRequestObject(userId);
                    if(mailFrom.indexOf("Task") > 0) {
                        module = bnd.getString("sdp.inventory.wsRtPanel.tasks");
                        Row taskRow = dobj.getRow("TaskDefinition");
                        Long taskId  = (Long) taskRow.get("TASKID");
                        actId = taskId.intValue();
                    } else if(mailFrom.indexOf("Event") > 0) {
                        module = bnd.getString("sdp.events.events");
                        Row eventRow = dobj.getRow("EventDefinition");
                        Long eventId  = (Long) eventRow.get("EVENT_ID");
                        actId = eventId.intValue();
                    }
                    Long rem2Id = (Long) map.get("CreatedBy");
                    if(mailFrom.indexOf("Sms") > 0) {
                         reminderBy = "SMS";
                    }
                    mailId = notifyFact.getNotifyToAddress(rem2Id, reminderBy);
                    if (mailId != null) {
                        try {
                            titleM = notifParser.getSubjectConfiguration(notType, deptId);
                            subject = notifParser.getContentConfiguration(notType, deptId);
                            titleM = getReplacedString(titleM, dobj, getReplaceListForAct(isTask), userId);
                            titleM = replaceLink(titleM, actId, mailFrom, null);
                            subject = getReplacedString(subject, dobj, getReplaceListForAct(isTask), userId);
                            subject = replaceLink(subject, actId, mailFrom, null);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while sending email for tasks   {0}", e);
                        }
                    }
                } else if (isNotify) {
                    Row eventRow = dobj.getRow("EventDefinition");
                    Long eventId  = (Long) eventRow.get("EVENT_ID");
                    if("notifyAll".equals(mailFrom)) {
                        mailId = notifyFact.getNotifyToAddress(new Long(ownerId), reminderBy);
                    } else if("notifyOrganizer".equals(mailFrom)) {
                        mailId = notifyFact.getNotifyToAddress(new Long(createdId), reminderBy);
                    }
                    if (mailId != null) {
                        try {
                            titleM = notifParser.getSubjectConfiguration(notType, deptId);
                            titleM = getReplacedString(titleM, dobj, getReplaceListForAct(isTask), userId);
                            titleM = replaceLink(titleM, eventId.intValue(), mailFrom, userId);
                            subject = notifParser.getContentConfiguration(notType, deptId);
                            subject = getReplacedString(subject, dobj, getReplaceListForAct(isTask), userId);
                            subject = replaceLink(subject, eventId.intValue(), mailFrom, userId);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "Exception while {0}  {1}  ", new Object[]{mailFrom, e});
                        }
                    }
                }
                if(mailId != null) {
                    boolean isHTMLEnabled = sdUtil.isHtmlEnabledForNotification();
                    if(reminderBy.equals("SMS")) {
                        notifyFact.sendSMSNotification(module, null, mailId, titleM, subject, deptId, userId);
                    } else {
                        try {
                            if (isHTMLEnabled) {
                                notifyFact.sendMailNotification(mailId, titleM, subject, null, "text/html", null, null, deptId, null, null);
                            } else {
                                notifyFact.sendMailNotification(mailId, titleM, subject, null, null, null, null, deptId, null, null);
                            }
                        } catch (ServiceDeskException e) {
                            logger.log(Level.INFO, "Exception while sending notification  {0}", e);
                        }
                    }
                }
            }
        }
    }
    
    public ArrayList getReplaceListForAct(boolean isTask) throws Exception {
        ArrayList list = new ArrayList();
        list.add(new String[]{"ASSOCIATED_KEY", "ActivityDefinition", "AssociatedTo"});
        list.add(new String[]{"CREATEDBY", "ActivityDefinition", "CreatedBy"});
        list.add(new String[]{"CREATEDTIME", "ActivityDefinition", "CreatedDate"});
        list.add(new String[]{"USERID", "ActivityReminderTask", "UserId"});
        if(isTask) {
            list.add(new String[]{"TITLE", "ActivityDefinition", "TaskTitle"});
            list.add(new String[]{"DESCRIPTION", "ActivityDefinition", "TaskDescription"});
            list.add(new String[]{"TASKID", "TaskDefinition", "TaskId"});
            list.add(new String[]{"OWNERID", "TaskDefinition", "OwnerId"});
            list.add(new String[]{"STARTTIME", "TaskDefinition", "StartDate"});
            list.add(new String[]{"DUEBYTIME", "TaskDefinition", "DueByDate"});
            list.add(new String[]{"STATUSID", "TaskDefinition", "TaskStatus"});
        } else {
            list.add(new String[]{"TITLE", "ActivityDefinition", "EventTitle"});
            list.add(new String[]{"DESCRIPTION", "ActivityDefinition", "EventDescription"});
            list.add(new String[]{"EVENT_ID", "EventDefinition", "EventId"});
            list.add(new String[]{"STARTTIME", "EventDefinition", "EventStartDate"});
            list.add(new String[]{"ENDTIME", "EventDefinition", "EventEndDate"});
            list.add(new String[]{"LOCATION", "EventDefinition", "Location"});
            list.add(new String[]{"USERID", "Event_Participants", "ParticipantsId"});
            list.add(new String[]{"RES_COMMENTS", "Event_Participants", "ResponseText"});
        }
        return list;
    }

    public void notifyEventOrganizer(Long loggedUserId, Long actId, DataObject dobj) throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), actId, QueryConstants.EQUAL);
        Long createdBy = (Long) dobj.getValue("ActivityDefinition", "CREATEDBY", crit);
        Long deptId = (Long) dobj.getValue("ActivityDefinition", "DEPARTMENTID", crit);
        boolean isResponseEnabled = (Boolean) dobj.getValue("EventDefinition", "UPDATEINVITEERES", crit);
        String createdById = createdBy.toString();
        map.put("NotifyAll", isResponseEnabled);
        map.put("NotifyId", createdById);
        map.put("CreatedById", createdById);
        map.put("DepartmentId", deptId);
        map.put("UserId", loggedUserId);
        crit = new Criteria(Column.getColumn("Event_Participants", "USERID"), loggedUserId, QueryConstants.NOT_EQUAL);
        dobj.deleteRows("Event_Participants", crit);
        sendMailNotification(dobj, map, "notifyOrganizer");
    }
    
    public void deleteActRecThread(DataObject dObj) throws Exception {
        ArrayList <String> recScheduleNames = new ArrayList<String>();
        Iterator itr = dObj.getRows("Rec_Info");
        while(itr.hasNext()) {
           Row rec_InfoRow  = (Row)itr.next();
           Long actId = (Long) rec_InfoRow.get("ACTIVITYID");
           recScheduleNames.add("Act_"+actId);
        }
        delActSchedule(recScheduleNames);
    }
    
    public void deleteActReminderThread(DataObject dObj) throws Exception {
        ArrayList <String> reminderThreadNames = new ArrayList<String>();
        Iterator itr = dObj.getRows("ActivityReminderTask");
        while(itr.hasNext()) {
           Row actRemTask  = (Row)itr.next();
           Long actId = (Long) actRemTask.get("ACTIVITYID");
           Long userId = (Long) actRemTask.get("USERID");
           reminderThreadNames.add("Act_Reminder_"+actId+"_"+userId);
        }
        delActSchedule(reminderThreadNames);
    }
    
    public void delActSchedule(ArrayList recScheduleNames) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), recScheduleNames.toArray(), QueryConstants.IN);
        resourceUtil.getPersistenceRemote().delete(crit);
    }
    
    public SDResourceBundle getResourceBundleWithoutRequestObject(Long userId) throws Exception {
        Locale locale = resourceUtil.getLocale(userId);        
        if(locale == null) {
            locale = new Locale("en", "US");
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        return bnd;
    }
}
