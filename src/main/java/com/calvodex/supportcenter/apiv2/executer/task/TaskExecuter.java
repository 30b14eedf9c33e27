/*
 * Serves the version 2 API for tasks: it describes task fields, search and sort keys to the
 * framework, and runs add, update, view, list, delete and add-comment operations. performOperation
 * wraps the first input entity in a RequestWrapper carrying the submit action and TASKID, and
 * processRequest dispatches on that action. Each branch runs its permission checks before touching
 * data. Add, update and view end by building task JSON through getTaskListObj, which reads rows
 * from one DataObject fetched with ActivityUtil's task query. Results and status messages are
 * written into the shared apiForm, which checkUserRoleOnTaskId also changes by resetting its
 * department and roles from the task being accessed.
 */
package com.calvodex.supportcenter.apiv2.executer.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.scheduler.util.SchedulerAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskExecuter extends APIV2ModuleExecutor {

	private static Logger logger = Logger.getLogger(TaskExecuter.class.getName());
	public TaskExecuter(APIV2Form apiForm) {
		super(apiForm);
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "task";
	}

	/* getting noneditable fields for add and update operation
	 * (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getNonEditableFields()
	 */
	public List getNonEditableFields() throws Exception{
		// Fields a client may not set on add or update; the creator is always taken from the
		// calling user in processRequest instead.
		List nonEditableFields = new ArrayList();
		
		nonEditableFields.add("created_by");
		nonEditableFields.add("created_date");
		
		return nonEditableFields;
	}
	
	/* getting mandatory fields for add operation
	 * (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getMandatoryInputFields()
	 */
	@Override
	public List getMandatoryInputFields() throws Exception  {
		// Only adding a task requires a title; every other action returns an empty list, so
		// update, view and comment calls need no mandatory field.
		List mandatoryFields = new ArrayList();
		String submitAction = getSubmitAction();
		if("add_task".equals(submitAction)) {
			mandatoryFields.add("title");
		}
		
		return mandatoryFields;
	}

	@Override
	public Map getFieldTypeMap() throws Exception {
		// Declared type of each attribute, which the framework uses to validate and convert input;
		// ReferEntity_ types name the entity an id must refer to, and associated_entity is checked
		// against getAllowedValues.
		Map attributeToType = new HashMap();
		attributeToType.put("id", "Integer");
		attributeToType.put("title", "String");
		attributeToType.put("description", "String");
		attributeToType.put("created_date", "DateTime");
		attributeToType.put("start_time", "String");
		attributeToType.put("due_by_time", "String");
		attributeToType.put("created_by", "ReferEntity_User");
		attributeToType.put("status", "ReferEntity_Act_Status");
		attributeToType.put("priority", "ReferEntity_Act_Priority");
		attributeToType.put("owner", "ReferEntity_User"); 
		attributeToType.put("associated_entity", "AllowedValues_associated_entity"); 
		attributeToType.put("recurrence", "String");
		attributeToType.put("reminder", "String");
		attributeToType.put("comment", "String");
		attributeToType.put("request", "String");
		attributeToType.put("contact", "String");
		attributeToType.put("account", "String");
		attributeToType.put("contract", "String");
		return attributeToType;
	}
	
	@Override
	public JSONArray getAllowedValues(String attribute) {
		// Only associated_entity has a fixed value set, and "none" is accepted beside the four
		// modules that getTaskListObj can report; any other attribute gets an empty array.
		JSONArray array = new JSONArray();
		if("associated_entity".equals(attribute)) {
			array.put("request");
			array.put("contact");
			array.put("contract");
			array.put("account");
			array.put("none");
			return array;
		}
		return new JSONArray();
	}
	/* 
	 * allowed search fields name 
	 * (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getAllowedSearchFields()
	 */
	public Map getAllowedSearchFields() throws Exception{
		// Search keys with the value type the framework expects; "id" accepts an array of longs,
		// so a search can match several tasks at once.
		Map map = new HashMap();
		map.put("id", "LONG_Array");
		map.put("title", "String");
		map.put("support_rep.id", "Long");
		map.put("support_rep.name", "String");
		map.put("status.id", "Long");
		map.put("status.name", "String");
		map.put("priority.id", "Long");
		map.put("priority.name", "String");
		map.put("created_by.id", "Long");
		map.put("created_by.name", "String");
		return map;
	}
	
	  public Map getAllowedSortFields() throws Exception{
		  // Every listed key is marked sortable with true; keys not present here cannot be used
		  // for sorting.
		  Map  map = new HashMap();
		  map.put("id", true);
		  map.put("title", true);
		  map.put("owner", true);
		  map.put("status", true);
		  map.put("priority", true);
		  map.put("created_by", true);
		  map.put("created_on", true);
		  map.put("is_recurring", true);
		  return  map;
	  }
	
	/*
	 * mapping JSON key to column
	 * (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getTokenNColumnMap4Search()
	 */
	@Override
	public HashMap getTokenNColumnMap4Search() throws Exception{
		// support_rep and created_by both map to USER_ID and FIRST_NAME, so the column alone is
		// ambiguous; getTokenNTableMap4Search tells them apart by table alias.
		HashMap map = new HashMap();
		map.put("id", "TASKID");
		map.put("title", "TITLE");
		map.put("status.id", "STATUSID");
		map.put("status.name", "STATUSNAME");
		map.put("priority.id", "PRIORITYID");
		map.put("priority.name", "PRIORITYNAME");
		map.put("support_rep.id", "USER_ID");
		map.put("support_rep.name", "FIRST_NAME");
		map.put("created_by.id", "USER_ID");
		map.put("created_by.name", "FIRST_NAME");
		map.put("created_time", "CREATEDTIME");
		map.put("associated_to", "ASSOCIATED_KEY");

		return map;
	}
	
	/*
	 * mapping JSON key to table
	 * (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getTokenNTableMap4Search()
	 */
	public HashMap getTokenNTableMap4Search() throws Exception{
		// Table, or table alias, for each search key; taskOwner and actCR are the user aliases the
		// task query joins for the owner and the creator.
		HashMap map = new HashMap();
		map.put("id", "TaskDefinition");
		map.put("title", "ActivityDefinition");
		map.put("status.id", "ActivityStatus");
		map.put("status.name", "ActivityStatus");
		map.put("priority.id", "ActivityPriority");
		map.put("priority.name", "ActivityPriority");
		map.put("support_rep.id", "taskOwner");
		map.put("support_rep.name", "taskOwner");
		map.put("created_by.id", "actCR");
		map.put("created_by.name", "actCR");
		map.put("created_time", "ActivityDefinition");
		map.put("associated_to", "ActivityDefinition");
		return map;
	}

	@Override
	public String[] getDefaultFields() {
		// Fields returned when the caller names none; reminder and comments are only filled for a
		// single-task view, because the list path removes them.
		return new String[]{"id", "title", "status", "priority", "owner", "description", "start_time", "due_by_time", "created_by", "created_date",	"request", "contact", "contract", "account", "associated_entity", "recurrence", "reminder", "comments"};
	}
	

	@Override
	public String getSubmitAction() throws Exception {
		// Maps the framework's operation name to the action string that processRequest dispatches
		// on; an operation not in this map yields null.
		Map apiOperationToTaskAction = new HashMap();
		apiOperationToTaskAction.put("add", "add_task");
		apiOperationToTaskAction.put("GET", "view_task");
		apiOperationToTaskAction.put("update", "update_task");
		apiOperationToTaskAction.put("delete", "delete_task");
		apiOperationToTaskAction.put("GET_ALL", "task_list");
		
		// A comment sub-operation takes precedence over the plain operation name, so adding on the
		// comment resource becomes add_comment rather than add_task.
		String otherOperation = apiForm.getSophisticatedOperation();
		if("comment".equals(otherOperation) && "add".equals(apiForm.getOperationName())) {
			return "add_comment";
		} else if("comment".equals(otherOperation) && "update".equals(apiForm.getOperationName())) {
			return "update_comment";
		}
		return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
	}

	@Override
	public Object performOperation() throws APIV2Exception, Exception {
		
		// Only the first entity of the input is wrapped; the submit action and the id from the URI
		// are set as attributes so processRequest can read them as parameters.
		RequestWrapper reqWrrapper = APIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		reqWrrapper.setAttribute("submitaction", this.getSubmitAction()); // No I18N
		if(apiForm.getEntityID() != null) {
			reqWrrapper.setAttribute("TASKID", apiForm.getEntityID()); //NO I18N
		}
		processRequest(reqWrrapper);
		// Output goes into apiForm during processing, so nothing is returned here.
		return null;
	}

	private void processRequest(RequestWrapper request) throws Exception {
		// The action string decides the branch; a null or unmatched action falls through every
		// branch and the call does nothing.
		String submit = request.getParameter("submitaction"); //NO I18N
		Long userId = apiForm.getUserId();
		JSONArray inputArray = apiForm.getEntityInputArray();
		// json is the same object held in inputArray, so the keys put below are seen by
		// addNUpdateTask and addComment when they read the array's first element.
		JSONObject json = inputArray.getJSONObject(0);
		// The creator is forced to the calling user whatever the client sent, which is also why
		// created_by is non-editable.
		json.put("created_by", userId);
		Long deptId = apiForm.getDeptId();
		json.put("dept_id", deptId);
		Vector roleVector = apiForm.getUserRoles();
		json.put("user_roles", roleVector);
		
		if("add_task".equals(submit)) {
			APIV2Exception.throwBusinessUnitError(deptId);
			ActivityUtil.getInstance().checkModuleActionPermission("add", apiForm);
			this.addNUpdateTask(request, inputArray);
		} else if("update_task".equals(submit)) {
			// This runs before the permission check because it replaces apiForm's department with
			// the task's own department and loads roles for it, so the check is made against that
			// department.
			checkUserRoleOnTaskId(request, json);
			ActivityUtil.getInstance().checkModuleActionPermission("update", apiForm);
			String task_id = request.getParameter("TASKID"); //NO I18N
			if(task_id == null) {
				List messageArgs = new LinkedList();
				messageArgs.add("sdp.header.addnew.newtask");
				throw messageUtil.constructSDException("scp.apiv2.module.no.id.uri.error", messageArgs);
			}
			// Re-read after checkUserRoleOnTaskId changed it, so dept_id now holds the task's
			// department, which handleOwnerNotInBusinessUnit uses to validate a new owner.
			json.put("dept_id", apiForm.getDeptId());
			// The presence of task_id is what makes addNUpdateTask treat the call as an update
			// rather than an add.
			json.put("task_id", new Long(task_id)); //NO I18N
			json.put("user_roles", apiForm.getUserRoles());
			this.addNUpdateTask(request, inputArray);
		} else if("task_list".equals(submit)) { // NO I18N
			// Listing uses the caller's current department as sent, not one taken from a task,
			// since no task id is involved.
			APIV2Exception.throwBusinessUnitError(deptId);
			ActivityUtil.getInstance().checkModuleActionPermission("list", apiForm);
			this.getTaskList(request);
		} else if("delete_task".equals(submit)) {
			checkUserRoleOnTaskId(request, json);
			ActivityUtil.getInstance().checkModuleActionPermission("delete", apiForm);
			this.deleteTask(request, userId);
		} else if("view_task".equals(submit)) {
			checkUserRoleOnTaskId(request, json);
			ActivityUtil.getInstance().checkModuleActionPermission("list", apiForm); //NO I18N
			Long taskId = new Long(request.getParameter("TASKID")); //NO I18N
			this.viewTask(request, taskId);
		} else if("add_comment".equals(submit)) {
			checkUserRoleOnTaskId(request, json);
			// Adding a comment is gated by the list permission, the same one used for viewing, not
			// by update.
			ActivityUtil.getInstance().checkModuleActionPermission("list", apiForm); //NO I18N
			this.addComment(inputArray,request);
		}
		
		
	}
	/**
	 * Method to construct View Task JSON and message form
	 * @param request
	 * @param taskId
	 * @throws Exception
	 */
	private void viewTask(RequestWrapper request, Long taskId) throws Exception {
		// Fetch the task, turn it into a one-element JSON array using the fields the caller asked
		// for, and record a success message and status keyed by the task id.
		DataObject dob = getTaskDetailsDO(taskId);
		List requiredFields = apiForm.getFieldsRequired();
		// false selects the single-task form, which also adds reminder and comments when
		// requested.
		JSONArray array = getTaskListObj(dob, requiredFields, false);
		List messageArgs = new LinkedList();
		messageArgs.add("sdp.header.addnew.newtask"); //No I18N
		apiForm.addOutput("tasks", array); //NO I18N
		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.view.success", messageArgs)); //NO I18N
		// The status text comes from the StatusMessage attribute that appendMessageForm sets on
		// the request just before.
		apiForm.addOperationStatus(taskId.toString(), request.getAttribute("StatusMessage"));
	}


	/**
	 * Method to get Task details based on task id
	 * @param taskId
	 * @return dataobject
	 * @throws Exception
	 */
	private DataObject getTaskDetailsDO(Long taskId) throws Exception {
		
		Long userId = apiForm.getUserId();
		
		// departmentIds which current user has access to view the task.
		Long[] deptIds = APIV2Util.getInstance().getAssociatedDepartmentForUser(userId);
		
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), taskId, QueryConstants.EQUAL); 
		crit = crit.and(new Criteria(Column.getColumn("ActivityDefinition","DEPARTMENTID"), deptIds, QueryConstants.IN));
		
		SelectQueryImpl sqi = ActivityUtil.getInstance().getTaskSelectQuery(crit);
		DataObject viewTaskDO = DataAccess.get(sqi);
		// keep only the current user's reminders.
		crit = new Criteria(Column.getColumn("ActivityReminderTask","USERID"), userId, QueryConstants.NOT_EQUAL);
		// Reminder rows of other users are dropped from the in-memory result before the empty
		// check, so getReminderObj later sees only the caller's reminders.
		viewTaskDO.deleteRows("ActivityReminderTask", crit);
		
		// An empty result covers both a missing id and a task outside the caller's departments,
		// and both produce the same error.
		if(viewTaskDO.isEmpty()) {
			handleTaskIDException();
		}
		
		return viewTaskDO;
	}

	/**
	 * Method to handle if taskid is not available and throw error
	 * @throws Exception
	 */
	private void handleTaskIDException() throws Exception {
		// Builds an error form with the no-id-in-database message for a task and throws it; every
		// caller relies on this method never returning normally.
		List messageArgs = new LinkedList();
		messageArgs.add("sdp.header.addnew.newtask");
		APIV2Exception apiv2 = new APIV2Exception();
		apiv2.setStatusMessageForm(messageUtil.constructMSGForm("error", "scp.apiv2.module.no.id.db.error", messageArgs));
		throw apiv2;
		
	}

	/**
	 * Method to add or update task
	 * @param request
	 * @param inputArray
	 * @throws Exception
	 */
	private void addNUpdateTask(RequestWrapper request, JSONArray inputArray) throws Exception {
		// The input object already carries created_by, dept_id and user_roles added by
		// processRequest, and task_id only on update.
		JSONObject inputJson = (JSONObject) inputArray.get(0);
		// created_by was put as a Long by processRequest, so the cast holds.
		Long createdBy = (Long) inputJson.get("created_by");
		HashMap<String, Object> map = null;
		Long taskId =  null;
		if(inputJson.has("task_id")) {
			taskId = (Long)inputJson.get("task_id");
			// Existence is checked before any conversion so that an update of a missing task fails
			// without building the update map.
			boolean isTaskAvailable = ActivityUtil.getInstance().isTaskExist(taskId);
			if(!isTaskAvailable) {
				List messageArgs = new LinkedList();
				messageArgs.add("sdp.header.addnew.newtask"); 
				throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageArgs);
			}
			// Both branches convert the raw input the same way; only the add branch sets a default
			// owner.
			map = ActivityUtil.getInstance().updateActivityAPIInputObject(inputArray, true);
		} else {
			map = ActivityUtil.getInstance().updateActivityAPIInputObject(inputArray, true);
			// A new task is owned by its creator unless the input names an owner, which the block
			// below then applies.
			map.put("Owner", createdBy); //NoI18N
		}
		
		if(inputJson.has("owner")) {
			// The owner must be a support rep of the task's department, otherwise an exception is
			// thrown before the owner is placed in the map.
			handleOwnerNotInBusinessUnit(inputJson);	
			// owner, priority and status are cast straight to Long, so the input converter must
			// have turned these ids into Long values.
			Long ownerId = (Long) inputJson.get("owner");
			map.put("Owner", ownerId);
		}
		if(inputJson.has("priority")) {
			Long priority = (Long)inputJson.get("priority");
			map.put("Priority", priority);
		}
		if(inputJson.has("status")) {
			Long status = (Long)inputJson.get("status");
			map.put("Status", status);
		}
		
		String msg;
		if(taskId != null) {
			map.put("ActivityId", taskId);
			// The update returns the task id used for the follow-up view, and the same value is
			// kept in taskId.
			taskId = ActivityUtil.getInstance().getTaskUpdateInfo(map);
			msg = "scp.apiv2.module.update.success";
		} else {
			taskId = ActivityUtil.getInstance().addTaskValues(map);
			// A new task has no comments, so the comments field is removed from the required
			// fields before the view below builds its output.
			ActivityUtil.getInstance().eleminateField("comments", apiForm);
			msg = "scp.apiv2.module.add.success";
		}
		// The saved task is read back so the response shows the stored values, including defaults
		// filled in by the add.
		this.viewTask(request, taskId);
		
		List messageArgs = new LinkedList();
		messageArgs.add("sdp.header.addnew.newtask"); 
		// The add or update message is appended after the view message that viewTask already
		// added.
		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", msg, messageArgs));
	}
	
	/**
	 * method to get Task list info to show in list view
	 * @param request
	 * @throws Exception
	 */
	private void getTaskList(RequestWrapper request) throws Exception {
		// Reminders and comments are single-task details; removing them keeps list output smaller,
		// and the second call's result is the field list used below.
		ActivityUtil.getInstance().eleminateField("reminder", apiForm);
		List requiredFields = ActivityUtil.getInstance().eleminateField("comments", apiForm);
		
		Long deptId  = apiForm.getDeptId();
		JSONObject listAttrJson = apiForm.getListInfoJson();
		// Only tasks in the caller's current department are listed, whereas a single view accepts
		// any department the user is associated with.
		Criteria crit = new Criteria(Column.getColumn("ActivityDefinition","DEPARTMENTID"), deptId, QueryConstants.EQUAL);
		// A null search criteria means no search was given, and only the department filter
		// applies.
		Criteria searchCrit = APIV2Util.getInstance().getSearchCriteria(apiForm);
		
		if(searchCrit != null) {
			crit = crit.and(searchCrit);
		}

		// Adding additional criteria based on start and due time
		if(listAttrJson.has("search_fields")){
			JSONObject json = (JSONObject)listAttrJson.get("search_fields");
			boolean isStartExists = false;
			boolean isDueByTimeExists = false;
			// Times in search_fields are epoch milliseconds, read through their string form so
			// that both Integer and Long JSON values parse.
			Long start = null;;
			Long dueBy = null;
			if(json.has("start_time.value")){
				isStartExists = true;
				start = new Long(json.get("start_time.value")+"");
			}
			if(json.has("due_by_time.value")){
				isDueByTimeExists = true;
				dueBy = new Long(json.get("due_by_time.value")+"");
			}
			// The time filter is applied only when a start time is given; a due time on its own is
			// ignored.
			if(isStartExists){
				Criteria timeCrit = null;
				// With no due time, the range ends on the last day of the start's month at the
				// same time of day; for example a start of 10 March 09:30 gives a due time of 31
				// March 09:30, using the JVM's default time zone.
				if(!isDueByTimeExists){
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(start);
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					Date lastDate = c.getTime();
					dueBy = lastDate.getTime();
				}
				Long[] time = new Long[2];
				time[0] = start;
				time[1] = dueBy;
				// The two-element array holds start then due; the criteria is built against the
				// STARTTIME and DUEBYTIME columns of TaskDefinition.
				timeCrit = SchedulerAPIUtil.getInstance().getTimeCriteriaWithCase(time, "TaskDefinition", "STARTTIME", "DUEBYTIME");
				crit = crit.and(timeCrit);
			}
		}

		SelectQueryImpl sqi = ActivityUtil.getInstance().getTaskSelectQuery(crit);

		// Sort order is added before the fetch because it has to be part of the query that runs.
		sqi = APIV2Util.getInstance().addSortOrder2SQI(apiForm, sqi);
		
		DataObject viewTaskDO = DataAccess.get(sqi);
		
		// List settings such as paging information are worked out from the query and the fetched
		// rows before the output is built.
		APIV2Util.getInstance().processListConfElements(apiForm, sqi, "TaskDefinition", viewTaskDO);
		List messageArgs = new LinkedList();
		messageArgs.add("sdp.header.addnew.newtask"); 
		// An empty result is still a success, only with a no-data message and no tasks output.
		if(viewTaskDO.isEmpty()) {
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.home.reminder.noDataErr"));
		} else {
			JSONArray listJson = getTaskListObj(viewTaskDO, requiredFields, true);
			
			apiForm.addOutput("tasks", listJson);
			
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.getall.success", messageArgs));
		}			
		// List results are recorded under status key "0" because they do not concern a single task
		// id.
		apiForm.addOperationStatus("0", request.getAttribute("StatusMessage")); //No I18N
	
	}
	
	
	/**
	 * Method to get the task details in JSON format
	 * @param dob
	 * @param requiredFields
	 * @param isList
	 * @return
	 * @throws Exception
	 */
	private JSONArray getTaskListObj(DataObject dob, List requiredFields, boolean isList) throws Exception {
		// Builds one JSON object for each ActivityDefinition row, pulling related rows out of the
		// same DataObject by id rather than running new queries, so dob must already hold the
		// joined task, status, priority, owner and creator tables.
		JSONArray listJson = new JSONArray();
		Long userId = apiForm.getUserId();
		
		Iterator itr = dob.getRows("ActivityDefinition");
		while(itr.hasNext()){
			JSONObject json = new JSONObject();	
			Row actDefinitionRow = (Row )itr.next();
			
			Long actId = (Long) actDefinitionRow.get("ACTIVITYID");
			
			String title = (String) actDefinitionRow.get("TITLE");
			
			// Ids are returned as strings, here and in the nested id fields below.
			json.put("id", actId +"");
			json.put("title", title);
			
			Criteria crit = new Criteria(Column.getColumn("TaskDefinition", "TASKID"), actId, QueryConstants.EQUAL);
			// The task row shares its key with the activity row, TASKID equal to ACTIVITYID.
			Row taskDefinitionRow = dob.getRow("TaskDefinition", crit);
			
			Long startTime = (Long) taskDefinitionRow.get("STARTTIME");
			
			Long dueByTime = (Long) taskDefinitionRow.get("DUEBYTIME");
			
			JSONObject startJson = APIV2Util.getInstance().getDateAsJson(startTime, userId);
			
			json.put("start_time", startJson);
			// A stored due time of 0 is returned as JSON null rather than formatted as a date.
			if(dueByTime != 0) {
				JSONObject endJson = APIV2Util.getInstance().getDateAsJson(dueByTime, userId);
			
				json.put("due_by_time", endJson);
			} else {
				json.put("due_by_time", JSONObject.NULL);
			}
			if(requiredFields.contains("description")) {

				String desc = (String) actDefinitionRow.get("DESCRIPTION");
				
				json.put("description", desc);
			}
			if(requiredFields.contains("status")) {
				JSONObject statusJson = new JSONObject();
				Long statusId = (Long) taskDefinitionRow.get("STATUSID");
				
				crit = new Criteria(Column.getColumn("ActivityStatus", "STATUSID"), statusId, QueryConstants.EQUAL); 
				// Each lookup below expects the joined row to be present in dob for the id on the
				// task row.
				Row actStatusRow = dob.getRow("ActivityStatus", crit);
				
				String statusName = (String) actStatusRow.get("STATUSNAME");
				statusJson.put("id", statusId +"");
				statusJson.put("name", statusName);
			
				json.put("status", statusJson);
			}
			if(requiredFields.contains("owner")) {
				JSONObject ownerJson = new JSONObject();
				
				Long ownerId = (Long) taskDefinitionRow.get("OWNERID");
				
				crit = new Criteria(Column.getColumn("taskOwner", "USER_ID"), ownerId, QueryConstants.EQUAL);
				// The owner's name comes from the taskOwner alias, which is separate from actCR
				// because owner and creator can be different users.
				Row ownerRow = dob.getRow("taskOwner", crit);
				
				String ownerName = (String) ownerRow.get("FIRST_NAME");
				
				ownerJson.put("id", ownerId + "");
				ownerJson.put("name", ownerName);
			
				json.put("owner", ownerJson);
			}
			if(requiredFields.contains("priority")) {
				JSONObject priorityJson = new JSONObject();
				Long priorityId = (Long) taskDefinitionRow.get("PRIORITYID");
				
				crit = new Criteria(Column.getColumn("ActivityPriority", "PRIORITYID"), priorityId, QueryConstants.EQUAL);
				Row actStatusRow = dob.getRow("ActivityPriority", crit);
				
				String priorityName = (String) actStatusRow.get("PRIORITYNAME");
				
				priorityJson.put("id", priorityId +"");
				priorityJson.put("name", priorityName);
			
				json.put("priority", priorityJson);
			}
			if(requiredFields.contains("associated_entity")) {
				String module  = "none";
				// The key decides which linked module is reported: 1 request, 2 contract, 3
				// account, 4 contact; any other value reports "none" and no linked object is
				// added.
				int associationKey = (Integer)actDefinitionRow.get("ASSOCIATED_KEY");
				if(associationKey == 1){
					module = "request";
				}
				else if(associationKey == 2){
					module = "contract";
				}
				else if(associationKey == 3){
					module = "account";
				}
				else if(associationKey == 4){
					module = "contact";
				}	

				json.put("associated_entity", module);
				if(!"none".equals(module)) {
					JSONObject associationEntityJson = ActivityUtil.getInstance().getAssociatedObj(dob, actDefinitionRow);
					// The linked object is stored under the module name itself, for example a
					// "request" key next to associated_entity "request".
					json.put(module, associationEntityJson);
				}
			}
			if(requiredFields.contains("recurrence")) {
				
				JSONObject recJson = ActivityUtil.getInstance().getRecurringObj(dob, userId, actId);
			
				json.put("recurrence", recJson);
			}
			if(requiredFields.contains("created_by")) {
				Long createdBy = (Long) actDefinitionRow.get("CREATEDBY");
				crit = new Criteria(Column.getColumn("actCR", "USER_ID"), createdBy, QueryConstants.EQUAL);
				Row createdByRow = dob.getRow("actCR", crit);
				
				String creatorName = (String) createdByRow.get("FIRST_NAME");
				JSONObject createdByJson = new JSONObject();
				createdByJson.put("id", createdBy + ""); //NO I18N
				createdByJson.put("name", creatorName); 
				
				json.put("created_by",createdByJson);
			}
			if(requiredFields.contains("created_date")) {
				Long createdOn = (Long) actDefinitionRow.get("CREATEDTIME");
				
				// Unlike start and due times, the creation time is returned as raw epoch
				// milliseconds, not as a date object.
				json.put("created_date", createdOn);
			}
			// Reminder and comments are only added for a single-task view; list calls skip them
			// even if they stay in the field list.
			if(!isList) {
				if(requiredFields.contains("reminder")) {
					
					JSONObject remJson = ActivityUtil.getInstance().getReminderObj(dob, userId);
				
					json.put("reminder", remJson);
				}
				if(requiredFields.contains("comments")) {
					
					JSONArray commentArray = getCommentObj(dob, actId);
					
					json.put("comments", commentArray);
				}
			}
			listJson.put(json);
		}
			
		return listJson;
	}
	
	/**
	 * Method to get comments details in JSON format
	 * @param dob
	 * @param actId
	 * @return
	 * @throws Exception
	 */
	private JSONArray getCommentObj(DataObject dob, Long actId) throws Exception {
		// Collects the task's comments from ActivityComments in dob and resolves each author's
		// name through the CommentBy alias, which must be present in the same DataObject.
		Long userId = apiForm.getUserId();
		JSONArray commentArray = new JSONArray();
		Criteria crit = new Criteria(Column.getColumn("ActivityComments", "ACTIVITYID"), actId, QueryConstants.EQUAL); 
		Iterator itr1 = dob.getRows("ActivityComments", crit);
		while(itr1.hasNext()) {
			Row commentRow = (Row)itr1.next();
			JSONObject commentJson = new JSONObject();
			
			Long commentId = (Long) commentRow.get("COMMENTID");
			
			Long commentDate = (Long) commentRow.get("COMMENTDATE");
			
			String comment = (String) commentRow.get("COMMENTTEXT");
			
			Long commentBy = (Long) commentRow.get("USERID");
			
			crit = new Criteria(Column.getColumn("CommentBy", "USER_ID"), commentBy, QueryConstants.EQUAL);
			Row commentByRow = dob.getRow("CommentBy", crit);
			
			String commentByName = (String) commentByRow.get("FIRST_NAME");
			
			commentJson.put("id", commentId +"");
			commentJson.put("text", comment);
			
			JSONObject commentByJson = new JSONObject();
			commentByJson.put("id", commentBy +""); //NO I18N
			commentByJson.put("name", commentByName);
			commentJson.put("comment_by", commentByJson);
			
			JSONObject commentDateJson = new JSONObject(); 
			commentDateJson.put("value", commentDate);
			// The date is given both as raw milliseconds and as a string formatted for the viewing
			// user.
			commentDateJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, commentDate, "-"));
			commentJson.put("commented_date", commentDateJson);
		
			
			commentArray.put(commentJson);
			
		}
		return commentArray;
	}

	/**
	 * Method to add comments for particular task
	 * @param inputArray
	 * @param request
	 * @throws Exception
	 */
	private void addComment(JSONArray inputArray,
			RequestWrapper request) throws Exception {
	
		// The comment and the caller come from the first input object; created_by was set to the
		// calling user by processRequest.
		JSONObject json = (JSONObject) inputArray.get(0);
		
		Long actId = new Long(request.getParameter("TASKID"));
		// An archived business unit gives the same not-found error as a missing task, and it is
		// checked before existence.
		throwBusinessUnitArchivedError(actId);
		boolean isTaskAvailable = ActivityUtil.getInstance().isTaskExist(actId);
		if(isTaskAvailable) {
			// A missing comment key makes JSONObject.get throw; an empty string instead raises the
			// mandatory-field error below.
			String comment = (String) json.get("comment");
			Long userId = (Long) json.get("created_by");
			
			if(!"".equals(comment)) {
				HashMap<String, Object>  map = new HashMap<String, Object>();
				map.put("ActId", actId);
				map.put("CommentText", comment);
				map.put("UserId", userId);
				
				// The saved DataObject returned by addComments supplies the new comment's id and
				// the date the system assigned to it.
				DataObject addedDObj = ActivityUtil.getInstance().addComments(map, null);
				
				Row commentRow = addedDObj.getRow("ActivityComments"); 
				Long commentId = (Long) commentRow.get("COMMENTID");
				
				Long commentedTime = (Long) commentRow.get("COMMENTDATE");
				
				Long commentedBy = (Long) commentRow.get("USERID");
				
				JSONObject addResJson = new JSONObject();
				addResJson.put("id", commentId +"");
				
				JSONObject commentTimeJson = new JSONObject();
				commentTimeJson.put("value", commentedTime);
				commentTimeJson.put("display_value", ServiceDeskUtil.getTimeAsString(userId, commentedTime, "-"));
				addResJson.put("commented_date",commentTimeJson);
				
				addResJson.put("comment_by",APIV2Util.getInstance().getUserInfoAsJson(commentedBy));
				addResJson.put("text", comment);
				
				// The response holds only the newly added comment, wrapped in a comments array
				// under the tasks output.
				JSONArray participantsArray = new JSONArray().put(addResJson); 
				JSONObject finalJson = new JSONObject();
				finalJson.put("comments", participantsArray);
			
				apiForm.addOutput("tasks", finalJson);
			
				List messageArgs = new LinkedList();
				messageArgs.add("sdp.solution.notificationfeilds.solstatuscomment"); 
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.add.success", messageArgs));
				apiForm.addOperationStatus(actId.toString(), request.getAttribute("StatusMessage"));
			} else {
				List messageArgs = new LinkedList();
				messageArgs.add("sdp.solution.notificationfeilds.solstatuscomment"); 
				throw messageUtil.constructSDException("scp.apiv2.validation.mandatory.notfound",messageArgs);
			}
		} else {
			List messageArgs = new LinkedList();
			messageArgs.add("sdp.header.addnew.newtask"); 
			throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageArgs);
		}
		
	}

	/**
	 * Method to delete the task based on id
	 * @param request
	 * @param userId
	 * @throws Exception
	 */
	private void deleteTask(RequestWrapper request, Long userId) throws Exception {
		// Archived business units are rejected before any delete attempt.
		Long taskId = new Long(request.getParameter("TASKID"));
		throwBusinessUnitArchivedError(taskId);
		// A false result does not say why; the branch below tells an authorization refusal from a
		// missing task.
		boolean isDeleted = ActivityUtil.getInstance().deleteTask(taskId, userId, "");
		if(isDeleted) {
			List messageArgs = new LinkedList();
			messageArgs.add("sdp.header.addnew.newtask"); 
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.delete.success", messageArgs));
			apiForm.addOperationStatus(taskId.toString(), request.getAttribute("StatusMessage"));
		} else {
			// If the activity still exists the delete was refused, which gives an authorization
			// error; otherwise the task id is reported as not found.
			boolean actExists = ActivityUtil.getInstance().isActivityExist(taskId);
			if(actExists) {
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			} else
				this.handleTaskIDException();
		}
		
	}

	/**
	 * Method to check if owner belongs to current business unit
	 * @param inputJson
	 * @throws Exception
	 */
	private void handleOwnerNotInBusinessUnit(JSONObject inputJson) throws Exception {
		// Both values were put as Long, owner by the input converter and dept_id by
		// processRequest.
		Long ownerId = (Long) inputJson.get("owner");
		
		Long deptId = (Long) inputJson.get("dept_id");
		
		// A match needs all three: the given user, membership in the task's department, and the
		// SupportRep user type on that membership.
		Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownerId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL));
		
		// AaaUser is joined through SDUser to DepartmentUser so that the department and user type
		// criteria can be applied; only USER_ID is selected.
		SelectQuery sq =  new SelectQueryImpl(new Table("AaaUser"));
		Join join= new Join("AaaUser","SDUser",new String[] {"USER_ID"},new String[] {"USERID"},Join.INNER_JOIN);
		sq.addJoin(join);
		join= new Join("AaaUser","AaaUserContactInfo",new String[] {"USER_ID"},new String[] {"USER_ID"},Join.LEFT_JOIN);
		sq.addJoin(join);
		join= new Join("AaaUserContactInfo","AaaContactInfo",new String[] {"CONTACTINFO_ID"},new String[] {"CONTACTINFO_ID"},Join.LEFT_JOIN);
		sq.addJoin(join);
		join= new Join("SDUser","DepartmentUser",new String[] {"USERID"},new String[] {"USERID"},Join.LEFT_JOIN);
		sq.addJoin(join);
		
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		
		DataObject dobj = DataAccess.get(sq);
		// No AaaUser table in the result means no user met the criteria, so the owner is rejected.
		if(!dobj.containsTable("AaaUser")) {
			throw messageUtil.constructSDException("scp.apiv2.task.owner.not.available.bu.error");
		}
		
	}

	/**
	 * Method to check user role on TaskID
	 * @param request
	 * @param json
	 * @return
	 * @throws Exception
	 */
	private JSONObject checkUserRoleOnTaskId(RequestWrapper request,
			JSONObject json) throws Exception {
		// The task's department replaces apiForm's department, so later permission checks and the
		// update path work against the department that owns the task.
		Vector roleVector = apiForm.getUserRoles();
		Long taskId = new Long(request.getParameter("TASKID"));
		Long deptId = ActivityUtil.getInstance().getDeptIdFromAct(taskId);
		apiForm.setDeptId(deptId);
		// Roles are loaded only when none were supplied; they are the roles of the calling user in
		// the task's department, stored back on apiForm for the permission check that follows.
		if(roleVector.isEmpty()) {
			Long userId = (Long) json.get("created_by");
			roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userId, deptId);
			apiForm.setUserRoles(roleVector);
		}
		// The same json object is returned unchanged; callers ignore it.
		return json;
	}
	
	/**
	 * Method to check if bu is archived or not
	 * @param actId
	 * @throws Exception
	 */
	private void throwBusinessUnitArchivedError(Long actId) throws Exception{
		// An archived business unit is reported with the task not-found error rather than a
		// separate message.
		boolean isArchived = ActivityUtil.getInstance().isBU4ActivityArcieved(actId);
		if(isArchived){
			handleTaskIDException();
		}
	}
	
}
