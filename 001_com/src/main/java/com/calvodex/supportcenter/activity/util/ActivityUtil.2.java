package com.calvodex.supportcenter.activity.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.util.ActivityListViewForModules;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ActivityUtil {

	private static ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ActivityUtil.class.getName());

	public HashMap<String, Object> getValueAsHash(String commentText,
			Long eventID, Long responseID, HttpServletRequest request,
			Long createdById, Long userID) throws Exception {
		HashMap<String, Object> commentHash = new HashMap<String, Object>();
		Long createdTime = System.currentTimeMillis();
		// A null userID falls back to the logged-in user of the request.
		if (userID == null) {
			userID = sdUtil.getLoggedInUserID(request);
		}
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition",
				"ACTIVITYID"), eventID, QueryConstants.EQUAL);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Join join = new Join("ActivityDefinition", "EventDefinition",
				new String[] { "ACTIVITYID" }, new String[] { "EVENT_ID" },
				Join.INNER_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DEPARTMENTID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "DESCRIPTION"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "UPDATEINVITEERES"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "STARTTIME"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("EventDefinition", "LOCATION"));
		sqi.setCriteria(crit);
		// The inner join returns rows only when both definitions exist for this id. If none do,
		// the rows below are missing and reading them fails.
		DataObject eventResponseDO = DataAccess.get(sqi);
		Row activityDefinition = eventResponseDO.getRow("ActivityDefinition");
		Row eventDefinition = eventResponseDO.getRow("EventDefinition");
		String titleForResponseMail = (String) activityDefinition.get("TITLE");
		String descForResponseMail = (String) activityDefinition.get("DESCRIPTION");
		Integer relatedTo = (Integer) activityDefinition.get("ASSOCIATED_KEY");
		Long deptId = (Long) activityDefinition.get("DEPARTMENTID");
		Long startTimeForResponseMail = (Long) eventDefinition.get("STARTTIME");
		Long endTimeForResponseMail = (Long) eventDefinition.get("ENDTIME");
		String location = (String) eventDefinition.get("LOCATION");
		Boolean notifyMe = (Boolean) eventDefinition.get("UPDATEINVITEERES");
		commentHash.put("EVENTID", eventID);
		commentHash.put("USERID", userID);
		commentHash.put("ResponseId", responseID);
		commentHash.put("CommentText", commentText);
		commentHash.put("CommentDate", createdTime);
		// The misspelled key must match the one addResponse reads.
		commentHash.put("CreatedBByIdForAddComment", createdById);
		commentHash.put("TitleForAddComment", titleForResponseMail);
		commentHash.put("LocationForAddComment", location);
		commentHash.put("DepartmentId", deptId);
		// A missing description becomes "-", so readers never get null here.
		if (descForResponseMail != null) {
			commentHash.put("DescriptionForAddComment", descForResponseMail);
		} else {
			commentHash.put("DescriptionForAddComment", "-");
		}
		commentHash.put("RelatedToModule", relatedTo);
		commentHash.put("NotifyMeForAddComment", notifyMe);
		commentHash.put("StartTimeForAddComment", startTimeForResponseMail);
		// An event with no end time gets 0 instead of null.
		if (endTimeForResponseMail != null) {
			commentHash.put("EndTimeForAddComment", endTimeForResponseMail);
		} else {
			long toAvoidNull = 0;
			commentHash.put("EndTimeForAddComment", toAvoidNull);
		}
		return commentHash;
	}

	//This method will add response(or respond)
	public void addResponse(HashMap<String, Object> dummyHash, Long eventID,
			Long departmentID, HttpServletRequest request, Long userID)
			throws Exception {
		// This object is never saved here. It is only handed to notifyEventOrganizer. When eventID
		// is null it stays empty.
		DataObject eventDobj = DataAccess.constructDataObject();
		Long createdTime = System.currentTimeMillis();
		Row activityDefinition = new Row("ActivityDefinition");
		Row eventDefinition = new Row("EventDefinition");
		Row event_Part = new Row("Event_Participants");
		String commentTextFromForm = (String) dummyHash.get("CommentText");
		String commentText = StringUtil
				.getInstance()
				.getUnHTMLTrimmedString(commentTextFromForm, 245);
		String title = (String) dummyHash.get("TitleForAddComment");
		String description = (String) dummyHash.get("DescriptionForAddComment");
		Integer relatedTo = (Integer) dummyHash.get("RelatedToModule");
		String location = (String) dummyHash.get("LocationForAddComment");
		Long deptId = (Long) dummyHash.get("DepartmentId");
		Long userId = (Long) dummyHash.get("USERID");
		Long response_Id = (Long) dummyHash.get("ResponseId");
		Long createdById = (Long) dummyHash.get("CreatedBByIdForAddComment");
		Long startTime = (Long) dummyHash.get("StartTimeForAddComment");
		Long endTime = (Long) dummyHash.get("EndTimeForAddComment");
		// Unboxing throws NullPointerException if the hash has no NotifyMeForAddComment value.
		// getValueAsHash copies UPDATEINVITEERES as read, so that value can be null.
		boolean notifyCreator = (Boolean) dummyHash.get("NotifyMeForAddComment");
		if (eventID != null) {
			activityDefinition.set("ACTIVITYID", eventID);
			activityDefinition.set("TITLE", title);
			activityDefinition.set("DESCRIPTION", description);
			activityDefinition.set("CREATEDBY", createdById);
			activityDefinition.set("ASSOCIATED_KEY", relatedTo);
			activityDefinition.set("DEPARTMENTID", deptId);
			eventDefinition.set("EVENT_ID", eventID);
			eventDefinition.set("STARTTIME", startTime);
			eventDefinition.set("ENDTIME", endTime);
			eventDefinition.set("LOCATION", location);
			eventDefinition.set("UPDATEINVITEERES", notifyCreator);
			event_Part.set("EVENT_ID", eventID);
			event_Part.set("USERID", userId);
			event_Part.set("RESPONSE_ID", response_Id);
			// The in-memory row keeps the raw form text for the notification. The database update
			// below stores the HTML-stripped text limited to 245.
			event_Part.set("RES_COMMENTS", commentTextFromForm);
			event_Part.set("RES_DATE", createdTime);

			eventDobj.addRow(activityDefinition);
			eventDobj.addRow(eventDefinition);
			eventDobj.addRow(event_Part);
		}
		if (userID == null) {
			userID = sdUtil.getLoggedInUserID(request);
		}
		//For updating existing value in DB
		try {
			Criteria criteria1 = new Criteria(
					Column.getColumn("Event_Participants", "EVENT_ID"), eventID,
					QueryConstants.EQUAL);
			Criteria criteria2 = new Criteria(
					Column.getColumn("Event_Participants", "USERID"), userId,
					QueryConstants.EQUAL);
			Criteria criteria3 = criteria1.and(criteria2);
			SelectQueryImpl sqi = getEventSelectQuery(criteria3);
			DataObject eventDO = DataAccess.get(sqi);
			Row event_participants = eventDO.getRow("Event_Participants");
			event_participants.set("RES_DATE", createdTime);
			event_participants.set("RES_COMMENTS", commentText);
			event_participants.set("RESPONSE_ID", response_Id);
			eventDO.updateRow(event_participants);
			DataAccess.update(eventDO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting response value   {0}",
					e);
		}
		// The organizer is notified unless both the resolved caller and the participant from the
		// hash equal the creator. A failure while sending is logged and does not stop the call.
		if (!(userID.equals(createdById)) || !(userId.equals(createdById))) {
			try {
				notifyEventOrganizer(userId, eventID, eventDobj);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occured while sending mail   {0}",
						e);
			}
		}
	}

	public Long getCreatedById(Long eventId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("EventDefinition"));
		Join join = new Join("EventDefinition", "ActivityDefinition",
				new String[] { "EVENT_ID" }, new String[] { "ACTIVITYID" },
				Join.INNER_JOIN);
		sq.addJoin(join);
		sq.addSelectColumn(Column.getColumn("EventDefinition", "EVENT_ID"));
		sq.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sq.addSelectColumn(Column.getColumn("ActivityDefinition", "CREATEDBY"));
		Criteria crit = new Criteria(Column.getColumn("EventDefinition",
				"EVENT_ID"), eventId, QueryConstants.EQUAL);
		sq.setCriteria(crit);
		DataObject dob = DataAccess.get(sq);
		// Only rows for this event id match. If several come back, the last one's creator wins. If
		// none do, null is returned.
		Iterator it = dob.getRows("EventDefinition");
		Long createdById = null;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long activityId = (Long) row.get("EVENT_ID");
			Row activityDefinitionRow = dob.getRow("ActivityDefinition",
					new Criteria(Column.getColumn("ActivityDefinition",
							"ACTIVITYID"), activityId, QueryConstants.EQUAL));
			createdById = (Long) activityDefinitionRow.get("CREATEDBY");
		}
		return createdById;
	}

	/**
	 * The creator must be looked up first, because getValueAsHash stores it and addResponse
	 * compares against it. This method always returns true. Errors either propagate or are
	 * swallowed inside addResponse.
	 */
	public boolean updateEventResponseFromNonLogin(String comment, Long eventID,
			Long res_Id, HttpServletRequest request, Long userId)
			throws Exception {
		Long createdById = getCreatedById(eventID);
		Long departmentID = sdUtil.getDepartmentID(request);
		HashMap<String, Object> map = getValueAsHash(comment, eventID, res_Id,
				request, createdById, userId);
		addResponse(map, eventID, departmentID, request, userId);
		return true;
	}

	/**
	 * Returns null for any activityType other than exactly "Tasks" or "Events".
	 */
	public LinkedHashMap<Long, ActivityListViewForModules> getActivityViewModel(HttpServletRequest request, 
			Long custID, Long departmentID, String activityType, String fromModule) throws Exception {
		LinkedHashMap<Long, ActivityListViewForModules> linkedHashMap = null;
		if("Tasks".equals(activityType))
		{
			linkedHashMap = getSelectQueryForIndependentTaskView(request, custID, fromModule, departmentID);
		}
		else if("Events".equals(activityType))
		{
			linkedHashMap = getSelectQueryForIndependentEventView(request, custID, fromModule, departmentID);
		}
		return linkedHashMap;
	}


	public LinkedHashMap<Long, ActivityListViewForModules> getSelectQueryForIndependentTaskView(HttpServletRequest request, Long custID, String fromModule, Long departmentID) throws Exception {
		LinkedHashMap<Long, ActivityListViewForModules> linkedHashMap = new LinkedHashMap<Long, ActivityListViewForModules>();
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ActivityDefinition"));
		Range range = new Range(1, 0);
		sqi.setRange(range);
		Join join = new Join("ActivityDefinition", "TaskDefinition",
				new String[] { "ACTIVITYID" }, new String[] { "TASKID" },
				Join.LEFT_JOIN);
		sqi.addJoin(join);
		// The meaning of custID depends on fromModule: work order, customer, contract or user id.
		// With no known fromModule, only the department filter applies.
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		if("Request".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Activity", "WORKORDERID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			// This join is inner, so under a module filter only tasks linked to that record are
			// listed, even though TaskDefinition is left-joined.
			join = new Join("TaskDefinition", "WorkOrder_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		else if("Account".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("Customer_Activity", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			join = new Join("TaskDefinition", "Customer_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		else if("Contract".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("ServiceCTR_Activity", "CONTRACTID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			join = new Join("TaskDefinition", "ServiceCTR_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		else if("Contact".equals(fromModule))
		{
			Criteria crit1 = new Criteria(Column.getColumn("User_Activity", "USERID"), custID, QueryConstants.EQUAL);
			crit = crit.and(crit1);
			join = new Join("TaskDefinition", "User_Activity",
					new String[] { "TASKID" }, new String[] { "ACTIVITYID" },
					Join.INNER_JOIN);
			sqi.addJoin(join);
		}
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ACTIVITYID"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "TITLE"));
		sqi.addSelectColumn(Column.getColumn("ActivityDefinition", "ASSOCIATED_KEY"));
		// Must select from the same link table joined above. Keep both fromModule chains in step.
		if("Request".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("WorkOrder_Activity", "*"));
		}
		else if("Account".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("Customer_Activity", "*"));
		}
		else if("Contract".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("ServiceCTR_Activity", "*"));
		}
		else if("Contact".equals(fromModule))
		{
			sqi.addSelectColumn(Column.getColumn("User_Activity", "*"));
		}
		// Users with ViewAssignedTasksOnly see only tasks they own.
		if(SDAuthorizationUtil.getInstance().isUserPermitted(request, "ViewAssignedTasksOnly"))
        {
			Long userID = sdUtil.getLoggedInUserID(request);
			Criteria critAssignedTasks = new Criteria(Column.getColumn("TaskDefinition", "OWNERID"), userID, QueryConstants.EQUAL);
            crit = crit.and(critAssignedTasks);
        }
		sqi.setCriteria(crit);
		DataObject activityDO = DataAccess.get(sqi);
		Iterator it = activityDO.getRows("ActivityDefinition");
		while (it.hasNext()) {
			Row activityDefinitionRow = (Row) it.next();
			Long actIdFromDb = (Long) activityDefinitionRow.get("ACTIVITYID");
			String title = (String) activityDefinitionRow.get("TITLE");
			Integer moduleId = (Integer) activityDefinitionRow.get("ASSOCIATED_KEY");
			// An ASSOCIATED_KEY outside 1 to 4 leaves "-". A null key throws on equals.
			String module = "-";
			// ASSOCIATED_KEY: 1 request, 2 contract, 3 account, 4 contact
			if(moduleId.equals(1))
			{
				module = "sdp.admin.requesttemplate.request";
			}
			else if(moduleId.equals(2))
			{
				module = "sdp.admin.roles.addrole.contract";
			}
			else if(moduleId.equals(3))
			{
				module = "sdp.admin.common.account";
			}
			else if(moduleId.equals(4))
			{
				module = "sdp.requests.viewrequest.requester";
			}
			ActivityListViewForModules taskListViewForModules = new ActivityListViewForModules();
			// Task details, status, priority and owner name take separate queries, so each listed
			// activity costs several round trips.
			Criteria critForTaskDetails = new Criteria(Column.getColumn("TaskDefinition", "TASKID"), actIdFromDb, QueryConstants.EQUAL);
			DataObject taskDO = DataAccess.get("TaskDefinition", critForTaskDetails);
			Row taskDefinitionRow = taskDO.getRow("TaskDefinition");
			Long dueByTime = (Long) taskDefinitionRow.get("DUEBYTIME");
			Long statusId = (Long) taskDefinitionRow.get("STATUSID");
			Long priorityId = (Long) taskDefinitionRow.get("PRIORITYID");
			Long ownerId = (Long) taskDefinitionRow.get("OWNERID");
			// "-" is shown when the task has no due time. Otherwise the time is formatted for the
			// logged-in user.
			String dueDate = "-";
			if (dueByTime != null) {
				Long userId = sdUtil.getLoggedInUserID(request);
				dueDate = ServiceDeskUtil.getTimeAsString(userId, dueByTime, "-");
			}
			Criteria critForStatus = new Criteria(Column.getColumn("ActivityStatus", "STATUSID"), statusId, QueryConstants.EQUAL);
			DataObject actStatusDO = getActivityStatusDataObject(critForStatus);
			String statusName = (String) actStatusDO.getValue("ActivityStatus", "STATUSNAME", critForStatus);
			Criteria critForPriority = new Criteria(Column.getColumn("ActivityPriority", "PRIORITYID"), priorityId, QueryConstants.EQUAL);
			DataObject actPriorityDO = getActivityPriorityDataObject(critForPriority);
			String priorityName = (String) actPriorityDO.getValue("ActivityPriority", "PRIORITYNAME", critForPriority);
			Criteria critForOwnerName = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownerId, QueryConstants.EQUAL);
			DataObject actOwnerNameDO = DataAccess.get("AaaUser", critForOwnerName);
			Row aaaUser = actOwnerNameDO.getRow("AaaUser");
			String assignedTo = (String) aaaUser.get("FIRST_NAME");
			taskListViewForModules.title = title;
			taskListViewForModules.associatedTo = module;
			taskListViewForModules.dueDate = dueDate;
			taskListViewForModules.status = statusName;
			taskListViewForModules.priority = priorityName;
			taskListViewForModules.assignedTo = assignedTo;
			// Insertion order follows the query's row order, keyed by activity id.
			linkedHashMap.put(actIdFromDb, taskListViewForModules);
		}
		return linkedHashMap;
	}
}
