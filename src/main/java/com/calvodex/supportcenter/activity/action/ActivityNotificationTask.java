/*
 * Sends the reminder for one activity by e-mail and/or SMS, run by the work engine as a task.
 * executeTask reads an instance ID from the "TaskInput" object and finds its ActivityReminderTask
 * row. It then loads the activity and its linked work order through getActivityDataObject, and
 * skips an activity whose work order is not a parent. Depending on ISTASK it runs the task or the
 * event detail query and fills the department's "Task_Reminder_Notify" or "Event_Reminder_Notify"
 * templates for the reminder owner before sending. The only instance state is the resource bundle
 * built in the constructor, used for the SMS module label.
 */
package com.calvodex.supportcenter.activity.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CommonUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;
import com.calvodex.supportcenter.activity.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements the work engine's Task contract; stopTask has an empty body, so all work happens
 * inside one executeTask call.
 */
public class ActivityNotificationTask implements Task {

	private static Logger logger = Logger.getLogger(TaskDefAction.class.getName());
	/**
	 * Built from the JVM default locale, so the module label passed with each SMS is resolved in
	 * the server's locale rather than the recipient's.
	 */
	private SDResourceBundle bnd = null;
	
	public ActivityNotificationTask() throws Exception {
		Locale locale = Locale.getDefault();
		bnd = new SDResourceBundle(locale);
	}
	
	public void executeTask(TaskContext context) {
		NotificationStringParser notifStrParser = NotificationStringParser.getInstance();
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			NotificationFactory notifFactory = NotificationFactory.getInstance();
			ObjectStore store = context.getObjectStore();
			DataObject taskDO = (DataObject) store.getObject("TaskInput");
			// Without a Task_Input table there is no instance ID to look up, so the task returns
			// without sending or logging anything.
			if (!taskDO.containsTable("Task_Input")){
				return;
			}
			Long instanceID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
			Criteria crit = new Criteria(Column.getColumn("ActivityReminderTask", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
			DataObject instanceIdDO = DataAccess.get("ActivityReminderTask", crit);
			// getValue with a null criteria takes ACTIVITYID from the first ActivityReminderTask
			// row that matched the instance ID.
			Long activityID = (Long) instanceIdDO.getValue("ActivityReminderTask", "ACTIVITYID", (Criteria) null);
			crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"),activityID,QueryConstants.EQUAL);
			DataObject activityIdDO = getActivityDataObject(crit);
			// The parent check only runs when the result holds a WorkOrder table; otherwise
			// execution continues straight to building the notification.
			if(!activityIdDO.isEmpty() && activityIdDO.containsTable("WorkOrder")) {
				Row woRow = activityIdDO.getRow("WorkOrder");
				Boolean isWOParent = (Boolean) woRow.get("ISPARENT");
				logger.log(Level.INFO, "Activity workorder isParent::::  {0}", isWOParent);
				if(!isWOParent) {
					return;  // if workorder is not parent, no notification has to send from activities.
				}
			}
			// The reminder row supplies the recipient (USERID) and the EMAIL and SMS channel
			// flags. The definition row supplies the department and whether the activity is a task
			// or an event.
			Row taskRow = instanceIdDO.getRow("ActivityReminderTask");
			Row taskRowActDef = activityIdDO.getRow("ActivityDefinition");
			Long deptID = (Long) taskRowActDef.get("DEPARTMENTID");
			Long ownerId = (Long) taskRow.get("USERID");
			boolean isTask = (Boolean) taskRowActDef.get("ISTASK");
			Boolean eMailFromDb = (Boolean) taskRow.get("EMAIL");
			Boolean smsFromDb = (Boolean) taskRow.get("SMS");
			String hostName=null;												
			// Host name and sender address come from cached mail settings, and each stays null
			// when its cache is null or lacks the table.
			DataObject outgoingMailServerDO = sdUtil.getOutGoingMailServerCache();
			if(outgoingMailServerDO != null && outgoingMailServerDO.containsTable("OutgoingMailServer")){
				hostName = (String)outgoingMailServerDO.getFirstValue("OutgoingMailServer", "HOSTNAME");
			}
			String fromAddress=null;
			DataObject outgoingMailAliasesDO = sdUtil.getOutGoingMailAliasesCache();
			if(outgoingMailAliasesDO != null && outgoingMailAliasesDO.containsTable("OutgoingMailAliases")){
				fromAddress = (String) outgoingMailAliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID");
			}
			
			//For sending SMS notifications
			JSONObject smsConfigDetails = CommonUtil.getInstance().getSmsConfigDetails();
			// Work continues only when a mail server host is configured or the SMS config holds
			// sms_mail as the string "false"; with neither, no mail and no SMS is sent.
			if(hostName != null || (smsConfigDetails.has("sms_mail") && smsConfigDetails.getString("sms_mail").equals("false"))){
				String mailId = null;
				ActivityUtil actUtil = ActivityUtil.getInstance();
				// Narrows the activity criteria to the reminder owner, so the detail query returns
				// only this recipient's reminder rows, e.g. ACTIVITYID = 42 AND USERID = 7.
				crit = crit.and(new Criteria(Column.getColumn("ActivityReminderTask", "USERID"), ownerId, QueryConstants.EQUAL));
				Integer actId = activityID.intValue();
				DataObject taskInfoDo = null;
				String subject = null;
				String content = null;
				// The placeholder list is chosen by isTask, so it matches the task or event query
				// used in the branch below.
				ArrayList fieldList = actUtil.getReplaceListForAct(isTask);
				String module;
				// Both branches keep the same order: fetch details, read the department's
				// template, substitute field values for the owner, then replace the link
				// placeholder with one for the activity ID.
				if (isTask) {
					module = bnd.getString("sdp.inventory.wsRtPanel.tasks");
					SelectQueryImpl sqi = getSCSelectQueryForTaskUpdate(crit);
					taskInfoDo = DataAccess.get(sqi);
					subject = notifStrParser.getSubjectConfiguration("Task_Reminder_Notify",deptID);
					subject = actUtil.getReplacedString(subject, taskInfoDo, fieldList,ownerId);
					subject = ActivityUtil.replaceLink(subject, actId, "Task", null);
					content = notifStrParser.getContentConfiguration("Task_Reminder_Notify",deptID);
					content = actUtil.getReplacedString(content, taskInfoDo, fieldList, ownerId);
					content = ActivityUtil.replaceLink(content, actId, "Task", null);
				}else {
					module = bnd.getString("sdp.events.events");
					SelectQueryImpl sqi = getSCSelectQueryForEventUpdate(crit);
					taskInfoDo = DataAccess.get(sqi);
					subject = notifStrParser.getSubjectConfiguration("Event_Reminder_Notify",deptID);
					subject = actUtil.getReplacedString(subject, taskInfoDo, fieldList,ownerId);
					subject = ActivityUtil.replaceLink(subject, actId, "Reminder_NowEvent", null);
					content = notifStrParser.getContentConfiguration("Event_Reminder_Notify",deptID);
					content = actUtil.getReplacedString(content, taskInfoDo, fieldList,ownerId);
					content = ActivityUtil.replaceLink(content, actId, "Reminder_NowEvent", null);
				}	
				// mailId stays null unless EMAIL is set and an E-Mail address resolves for the
				// owner. The mail also needs a non-empty sender alias.
				if (eMailFromDb) {
					mailId = notifFactory.getNotifyToAddress(ownerId,"E-Mail");
				}if (mailId != null && (fromAddress!=null && !"".equals(fromAddress))){
					// In HTML mode the content type passed is text/html; otherwise it is left
					// null.
					if (sdUtil.isHtmlEnabledForNotification()) {
						notifFactory.sendMailNotification(mailId, subject,content,null,"text/html",null,null,deptID,null,null);
					}else {
						notifFactory.sendMailNotification(mailId, subject,content,null,null,null,null,deptID,null,null);
					}
				}
				// SMS goes to the owner's SMS address whenever the reminder's SMS flag is set. It
				// carries the same subject and content as the mail, along with the user ID
				// ServiceDeskUtil reports.
				if (smsFromDb) {
					String smsAddress = notifFactory.getNotifyToAddress(ownerId,"SMS");
					Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
					notifFactory.sendSMSNotification(module, null, smsAddress, subject, content, deptID, loggedInUserID);
				}
			}
		}catch (Exception e) {
			// Every failure is logged at SEVERE with its stack trace and swallowed, so executeTask
			// always returns normally to the task engine.
			logger.log(Level.SEVERE,"Exception while sending notification",e);
		}
	}

	public void stopTask() {
		
	}
	
	/**
	 * Builds the task detail query. TaskDefinition and the owner's AaaUser row (alias taskOwner)
	 * are INNER joins, so a task without a matching owner user yields no rows. Status, priority,
	 * creator (alias actCR), recurrence info, comments and reminder rows are LEFT joins and may be
	 * absent.
	 */
	private SelectQueryImpl getSCSelectQueryForTaskUpdate(Criteria criteria){
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Join join = new Join("ActivityDefinition","TaskDefinition",new String[] {"ACTIVITYID" },new String[] {"TASKID"},Join.INNER_JOIN);
		sqi.addJoin(join);
		join = new Join("TaskDefinition","ActivityStatus",new String[] { "STATUSID" },new String[] {"STATUSID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("TaskDefinition","ActivityPriority",new String[] { "PRIORITYID" },new String[] {"PRIORITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},"ActivityDefinition","actCR", Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("TaskDefinition", "AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},"TaskDefinition","taskOwner", Join.INNER_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "Rec_Info",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "ActivityComments",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "ActivityReminderTask",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","*"));
		sqi.addSelectColumn(Column.getColumn("TaskDefinition","*"));
		sqi.addSelectColumn(Column.getColumn("ActivityStatus","STATUSNAME"));
		sqi.addSelectColumn(Column.getColumn("ActivityStatus","STATUSID"));
		sqi.addSelectColumn(Column.getColumn("ActivityPriority","*"));
		sqi.addSelectColumn(Column.getColumn("Rec_Info","*"));
		sqi.addSelectColumn(Column.getColumn("actCR","USER_ID"));
		sqi.addSelectColumn(Column.getColumn("actCR","FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("taskOwner","USER_ID"));
		sqi.addSelectColumn(Column.getColumn("taskOwner","FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("ActivityComments","*"));
		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","*"));
		sqi.setCriteria(criteria);
		return sqi;
	}
	/**
	 * Every join here is LEFT, so the activity row returns even without an event definition or
	 * participants. Each participant's AaaUser row is aliased eventParticipants, and an activity
	 * with several participants yields several rows.
	 */
	private SelectQueryImpl getSCSelectQueryForEventUpdate(Criteria criteria){
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Join join = new Join("ActivityDefinition", "EventDefinition",new String[]{"ACTIVITYID"},new String[]{"EVENT_ID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "AaaUser",new String[]{"CREATEDBY"},new String[]{"USER_ID"},"ActivityDefinition","actCR", Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "Rec_Info",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "Event_Participants",new String[]{"ACTIVITYID"},new String[]{"EVENT_ID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("ActivityDefinition", "ActivityReminderTask",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"}, Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("Event_Participants", "AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},"Event_Participants","eventParticipants", Join.LEFT_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition","*"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition","*"));
		sqi.addSelectColumn(Column.getColumn("Rec_Info","*"));
		sqi.addSelectColumn(Column.getColumn("actCR","USER_ID"));
		sqi.addSelectColumn(Column.getColumn("actCR","FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("eventParticipants","USER_ID"));
		sqi.addSelectColumn(Column.getColumn("eventParticipants","FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("ActivityReminderTask","*"));
		sqi.setCriteria(criteria);
		return sqi;
	}
	
	/**
	 * Loads only what executeTask needs to decide whether to notify and which template to use: the
	 * activity's department and ISTASK flag, plus the linked work order's ISPARENT, reached
	 * through two LEFT joins.
	 */
	private DataObject getActivityDataObject(Criteria crit) throws Exception{
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Join join = new Join("ActivityDefinition","WorkOrder_Activity",new String[]{"ACTIVITYID"},new String[]{"ACTIVITYID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		join =new Join("WorkOrder_Activity","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ISTASK"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DEPARTMENTID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		sqi.setCriteria(crit);
		DataObject activityObject = DataAccess.get(sqi);
		return activityObject;
	}
}
