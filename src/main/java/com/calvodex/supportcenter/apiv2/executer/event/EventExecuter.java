/*
 * Serves the API's event module. performOperation wraps the first entity input in a request and
 * tags it with an action worked out from the operation name. processRequest then dispatches that
 * action to add or update, list, view, delete, or record a participant's response. Each branch
 * runs a department or role step and then a module permission check before it touches data. Add
 * and update both finish in viewEvent, so the response echoes the stored event as read back
 * through getEventDetailsDO and getEventListObj. Results and status messages go onto the shared
 * apiForm, and the top mapping methods describe field types, allowed values, search, sort and
 * search-token targets.
 */
package com.calvodex.supportcenter.apiv2.executer.event;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2InputValidations;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; everything it reads and writes goes through the inherited apiForm and
 * messageUtil fields.
 */
public class EventExecuter extends APIV2ModuleExecutor
{

    private static Logger logger = Logger.getLogger(EventExecuter.class.getName());

    public EventExecuter(APIV2Form apiForm)
    {
        super(apiForm);
    }
    
    @Override
    public String getSingularModuleName() throws Exception
    {
        return "event";
    }

    /**
     * Fields the client may not set; processRequest also overwrites created_by with the calling
     * user's id on every request.
     */
    @Override
    public List getNonEditableFields() throws Exception
    {
        List nonEditableFields = new ArrayList();
        nonEditableFields.add("created_by");
        nonEditableFields.add("created_date");
        return nonEditableFields;
    }

    /**
     * getSubmitAction resolves the action here, so only an add operation requires a title; every
     * other action gets an empty list.
     */
    @Override
    public List getMandatoryInputFields() throws Exception
    {
        List mandatoryFields = new ArrayList();
        String submitAction = getSubmitAction();

        if ("add_event".equals(submitAction))
        {
            mandatoryFields.add("title");
        }

        return mandatoryFields;
    }

    /**
     * These names match the keys getEventListObj writes; id, title, start_time and end_time are
     * always emitted there, and the rest only when they appear in the required fields.
     */
    @Override
    public String[] getDefaultFields()
    {
        return new String[]
                {
                    "id","title","description","start_time","end_time","created_by",
                    "created_date","request","contract","account","contact","associated_entity",
                    "location","is_private","all_day_event","recurrence","reminder",
                    "notify_participants","notify_creator","participants"
                };
    }

    /**
     * start_time and end_time are tagged String, not DateTime, and participants is put twice with
     * the same value, so the map holds one entry for it. attend and comment are the inputs read by
     * addResponse, and attend's tag ends in add_response, the second of the two names
     * getAllowedValues answers.
     */
    @Override
    public Map getFieldTypeMap() throws Exception
    {
    	Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("title", "String");
        attributeToType.put("description", "String");
        attributeToType.put("created_by", "ReferEntity_User");
        attributeToType.put("created_date","DateTime");
        attributeToType.put("start_time", "String");
        attributeToType.put("end_time", "String");
        attributeToType.put("associated_entity", "AllowedValues_associated_entity");
        attributeToType.put("location", "String"); 
        attributeToType.put("notify_creator", "Boolean"); 
        attributeToType.put("notify_participants", "Boolean"); 
        attributeToType.put("is_private", "Boolean"); 
        attributeToType.put("all_day_event", "Boolean"); 
        attributeToType.put("recurrence", "String"); 
        attributeToType.put("reminder","String");
        attributeToType.put("participants","String");
        attributeToType.put("request","String");
        attributeToType.put("contact","String");
        attributeToType.put("account","String");
        attributeToType.put("contract","String");
        attributeToType.put("participants","String");
        attributeToType.put("attend","AllowedValues_add_response");
        attributeToType.put("comment","String");
        return attributeToType;
    }

    /**
     * Any attribute other than the two handled names gets an empty array; addResponse compares the
     * add_response values ignoring case.
     */
    @Override
    public JSONArray getAllowedValues(String attribute)
    {
        JSONArray array = new JSONArray();
        if("associated_entity".equals(attribute))
        {
            array.put("request");
            array.put("contact");
            array.put("contract");
            array.put("account");
            array.put("none");
        }
        else if("add_response".equals(attribute))
        {
            array.put("yes");
            array.put("no");
            array.put("maybe");
        }

        return array;
    }

    /**
     * id accepts an array of longs, and the creator can be searched by id or by first name; the
     * two token maps below send both to the actCR alias.
     */
    @Override
    public Map getAllowedSearchFields() throws Exception
    {
        Map map = new HashMap();
        map.put("id", "LONG_Array");
        map.put("title", "String");
        map.put("location", "String");
        map.put("created_by.id", "Integer");
        map.put("created_by.name", "String");
        return map;
    }

	 /**
	  * Every listed field is sortable; the map's values are all true.
	  */
	 @Override
	    public Map getAllowedSortFields() throws Exception {
	        Map map = new HashMap();
	        map.put("id", true);
	        map.put("title", true);
	        map.put("created_by", true);
	        map.put("created_on", true);
	        map.put("start_time", true);
	        map.put("end_time", true);
	        map.put("is_recurring", true);
           return map;
	    }

    /**
     * Paired key by key with getTokenNTableMap4Search, which names the table or alias for the same
     * token; for example, created_by.name resolves to actCR.FIRST_NAME. start_time.value and
     * end_time.value are also read directly by getEventList as a time window.
     */
    @Override
    public HashMap getTokenNColumnMap4Search() throws Exception
    {
        HashMap map = new HashMap();
        map.put("id", "EVENT_ID");
        map.put("title", "TITLE");
        map.put("created_by.id","USER_ID");
        map.put("created_by.name","FIRST_NAME");
        map.put("created_time", "CREATEDTIME");
        map.put("start_time.value", "STARTTIME");
        map.put("end_time.value", "ENDTIME");
        map.put("location", "LOCATION"); 
        return map;
    }

    /**
     * actCR is the alias for the creator's user row, the same alias getEventListObj reads
     * FIRST_NAME from. associated_to has a table here but no column in the other map.
     */
    @Override
    public HashMap getTokenNTableMap4Search() throws Exception
    {
        HashMap map = new HashMap();
        map.put("id", "EventDefinition");
        map.put("title", "ActivityDefinition");
        map.put("created_by.id", "actCR");
        map.put("created_by.name", "actCR");
        map.put("created_time", "ActivityDefinition");
        map.put("start_time.value", "EventDefinition");
        map.put("end_time.value", "EventDefinition");
        map.put("location", "EventDefinition");
        map.put("associated_to", "ActivityDefinition");
        return map;
    }

    /**
     * Only the first entity in the input is used, and the method always returns null; every
     * outcome is left on apiForm by the branch methods.
     */
    @Override
    public Object performOperation() throws APIV2Exception,Exception
    {
        RequestWrapper reqWrrapper = APIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        reqWrrapper.setAttribute("submitaction",getSubmitAction());
        // The branch methods read this back as the event_id parameter, and checkUserRoleOnEventId
        // skips its work when it is absent.
        if(apiForm.getEntityID() != null)//to handle the operations like delete, edit, view 
            reqWrrapper.setAttribute("event_id", apiForm.getEntityID());
        processRequest(reqWrrapper);

        return null;
    }

    /**
     * Stamps the first input object with the caller's id, department and roles before dispatching.
     * addNUpdateEvent and addResponse then read created_by from it, and getParticipants reads
     * dept_id. When getSubmitAction returned null, no branch matches and nothing is done or
     * reported.
     */
    private void processRequest(RequestWrapper request) throws Exception
    {
        String submit = request.getParameter("submitaction");
        Long userId = apiForm.getUserId();
        JSONArray inputArray = apiForm.getEntityInputArray();
        JSONObject json = inputArray.getJSONObject(0);
        // Overwrites any client-supplied created_by, so the identity used for visibility checks is
        // always the caller's own.
        json.put("created_by", userId);
        Long deptId = apiForm.getDeptId();
        json.put("dept_id",deptId);
        Vector roleVector = apiForm.getUserRoles();
        json.put("user_roles", roleVector);
        
        if ("add_event".equals(submit)) 
        {
        	// Add and list are scoped by the form's department, so the business-unit check runs on
        	// deptId. The id-based actions instead take the event's department in
        	// checkUserRoleOnEventId.
        	APIV2Exception.throwBusinessUnitError(deptId);
	        ActivityUtil.getInstance().checkModuleActionPermission("add", apiForm);
	        addNUpdateEvent(request, inputArray);
        } 
        else if ("update_event".equals(submit))
        {
        	// Runs before the permission check because it may replace apiForm's department with
        	// the event's own department and load roles for it, and the permission check reads
        	// apiForm.
        	checkUserRoleOnEventId(request,json);
	        ActivityUtil.getInstance().checkModuleActionPermission("update", apiForm);
	        String eventId = request.getParameter("event_id");
	        // Without an id in the URI the update has no target; the error names the event module.
	        if (eventId == null) 
	        {
	            List messageParams = new LinkedList();
	            messageParams.add("sdp.events.event");
	            throw messageUtil.constructSDException("scp.apiv2.module.no.id.uri.error", messageParams);
	        } 
	        else 
	        {
	            // Read again after checkUserRoleOnEventId, so dept_id now holds the event's
	            // department rather than the value stamped above. event_id in the JSON is what
	            // sends addNUpdateEvent down its update path.
	            json.put("dept_id", apiForm.getDeptId());
	            json.put("event_id", new Long(eventId));
	            json.put("user_roles",apiForm.getUserRoles());
	        }
	
	        addNUpdateEvent(request, inputArray);
        } 
        else if ("event_list".equals(submit))
        {
        	APIV2Exception.throwBusinessUnitError(deptId);
	    	ActivityUtil.getInstance().checkModuleActionPermission("list",apiForm);
	        getEventList(request, userId);
        } 
        else if ("delete_event".equals(submit))
        {
        	checkUserRoleOnEventId(request,json);
	        ActivityUtil.getInstance().checkModuleActionPermission("delete", apiForm);
	        deleteEvent(request, userId);
        } 
        else if ("view_event".equals(submit))
        {
        	checkUserRoleOnEventId(request,json);
	    	ActivityUtil.getInstance().checkModuleActionPermission("list",apiForm);
	        // The id is parsed here; a missing or non-numeric id fails with NumberFormatException.
	        Long eventId = new Long(request.getParameter("event_id"));
	        viewEvent(request, eventId, null);
        } 
        else if ("add_response".equals(submit))
        {
            checkUserRoleOnEventId(request, json);
	        // Responding to an event needs only the list permission, the same as viewing one.
	        ActivityUtil.getInstance().checkModuleActionPermission("list", apiForm);
	        addResponse(inputArray, request);
        }
    }

    /**
     * Maps the framework operation name to the action string processRequest dispatches on. The
     * pair of sub-operation response with operation add is checked first and becomes add_response.
     * Every other combination goes by operation name alone, so an unmapped name yields null.
     * Example: GET gives view_event; add with sub-operation response gives add_response rather
     * than add_event.
     */
    @Override
    public String getSubmitAction() throws Exception
    {
        Map apiOperationToEventAction = new HashMap();
        apiOperationToEventAction.put("add", "add_event");
        apiOperationToEventAction.put("GET", "view_event");
        apiOperationToEventAction.put("update", "update_event");
        apiOperationToEventAction.put("delete", "delete_event");
        apiOperationToEventAction.put("GET_ALL", "event_list");
        String otherOperation = apiForm.getSophisticatedOperation();
        String operationName=apiForm.getOperationName();
         if ("response".equals(otherOperation) && "add".equals(operationName)) {
            return "add_response";
        } 
        return (String) apiOperationToEventAction.get(operationName);
    }

    /**
     * Shared ending for view, add and update. It re-reads the event within the caller's
     * departments and renders it in full with isList false, so reminder and participants are
     * included when requested. It then records a success message under the event id. A null msg
     * selects the plain view message; addNUpdateEvent passes its add or update message instead.
     */
    private void viewEvent(RequestWrapper request, Long eventId, String msg) throws Exception
    {
        DataObject dob = getEventDetailsDO(eventId);
        List requiredFields = apiForm.getFieldsRequired();
        JSONArray array = this.getEventListObj(dob, requiredFields, false);
        apiForm.addOutput("events",array);
        if (msg == null) 
        {
            msg = "scp.apiv2.module.view.success";
        }
        List messageParams = new LinkedList();
        messageParams.add("sdp.events.event");
        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", msg, messageParams));
        apiForm.addOperationStatus(eventId.toString(), request.getAttribute("StatusMessage"));
    }

    /**
     * Matches the event id only within the departments the caller is associated with. An id in
     * another department and an id that does not exist both give an empty result and the same
     * not-found error, so a caller never receives an empty DataObject.
     */
    private DataObject getEventDetailsDO(Long eventId) throws Exception
    {
        Long userId = apiForm.getUserId();
        Long[] deptIds = APIV2Util.getInstance().getAssociatedDepartmentForUser(userId);
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "ACTIVITYID"), eventId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ActivityDefinition", "DEPARTMENTID"), deptIds, QueryConstants.IN));
        SelectQueryImpl sqi = ActivityUtil.getInstance().getEventSelectQuery(crit);
        DataObject viewEventDO = (DataObject) DataAccess.get(sqi);
        if (viewEventDO.isEmpty())
        {
            handleEventIDException();
        }
        return viewEventDO;
    }


	/**
	 * Always throws. Callers use it as the not-found exit for missing, out-of-department or
	 * archived-business-unit events.
	 */
	private void handleEventIDException() throws Exception {
		List messageParams = new LinkedList();
        messageParams.add("sdp.events.event");
        APIV2Exception apiv2 = new APIV2Exception();
        apiv2.setStatusMessageForm(messageUtil.constructMSGForm("error", "scp.apiv2.module.no.id.db.error", messageParams));
        throw apiv2;
	}

	/**
	 * Builds the property map passed to ActivityUtil. An event_id in the input, which the update
	 * branch puts there, means an update after existence and visibility checks. Otherwise a new
	 * event is created that defaults to not all-day, no notifications and Private. Optional inputs
	 * then override map entries one by one, and the stored event is shown back through viewEvent.
	 */
	private void addNUpdateEvent(RequestWrapper request, JSONArray inputArray) throws Exception {
		JSONObject inputJson = (JSONObject) inputArray.get(0);
		// The caller's id, stamped by processRequest, is used here for the visibility check.
		Long createdBy = (Long) inputJson.get("created_by");
		HashMap<String, Object> map = null;
		Long eventId = null;
        if (inputJson.has("event_id")) 
        {
            eventId = (Long) inputJson.get("event_id");
			// Existence is checked before visibility, so an unknown id reports not-found rather
			// than an authorisation error.
			boolean isEventAvailable = ActivityUtil.getInstance().isEventExist(eventId);
            if (!isEventAvailable) 
            {
                List messageParams = new LinkedList();
                messageParams.add("sdp.events.event");
                throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageParams);
            }
            boolean isEventVisible = ActivityUtil.getInstance().isEventVisible(eventId, createdBy);
            if (!isEventVisible) 
            {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            // On update no defaults are added, so flags absent from the input are not forced to
            // false or Private by this method.
            map = ActivityUtil.getInstance().updateActivityAPIInputObject(inputArray, false);
        } 
        else 
        {
            map = ActivityUtil.getInstance().updateActivityAPIInputObject(inputArray, false);
            // These defaults apply only to a new event and are overwritten below when the input
            // supplies the matching field.
            map.put("AllDayEvent", false);
            map.put("NotifyMe", false);
            map.put("NotifyAll", false);
            map.put("Privacy", "Private");
        }
        if (inputJson.has("location")) 
        {
            String location = (String) inputJson.get("location");
            map.put("Location", location);
        }
        if (inputJson.has("all_day_event")) 
        {
            // Goes through a string, so both a JSON boolean and the text true are accepted; any
            // other value, such as yes, becomes false through Boolean.valueOf.
            String allDay = inputJson.get("all_day_event") + "";
            boolean all_day = Boolean.valueOf(allDay);
            map.put("AllDayEvent", all_day);
        }
        if (inputJson.has("is_private"))
        {
            // true maps to Private and false to Public. These are the PRIVACY strings the list
            // query and getEventListObj compare against.
            String privacy = "Private";
            // Unlike all_day_event, this cast and the notify casts below need a real JSON boolean;
            // a string value throws ClassCastException.
            boolean isPrivate = (Boolean) inputJson.get("is_private");
            if (!isPrivate) {
                privacy = "Public";
            }
            map.put("Privacy", privacy);
        }
        if (inputJson.has("participants")) 
        {
            // The participant list is turned into a comma-separated string of user ids, looked up
            // within dept_id.
            String invitees = getParticipants(inputJson);
            map.put("Invitees", invitees);
        }
        
        if(inputJson.has("notify_creator"))
        {
            boolean notifyMe = (Boolean) inputJson.get("notify_creator");
            map.put("NotifyMe", notifyMe);
        }
        if(inputJson.has("notify_participants"))
        {
            boolean notifyAll = (Boolean) inputJson.get("notify_participants");
            map.put("NotifyAll", notifyAll);
        }
        
        String msg;
        if (eventId != null) 
        {
            // ActivityId names the event to change; the id returned by either call is the one
            // viewEvent re-reads for the response.
            map.put("ActivityId", eventId);
            eventId = ActivityUtil.getInstance().getEventUpdateInfo(map);
            msg = "scp.apiv2.module.update.success";
        } 
        else {
        	eventId = ActivityUtil.getInstance().addEventValues(map);
            msg = "scp.apiv2.module.add.success";
        }
        viewEvent(request,eventId,msg);
		
	}

	/**
	 * Builds the list query from several parts: department equality, the framework search
	 * criteria, an optional time window, a public-or-participant filter and a final
	 * public-or-caller restriction. It then sorts, runs the query, and renders each event with
	 * isList true.
	 */
	private void getEventList(RequestWrapper request, Long userId) throws Exception {
		// Applied to both reminder and participants on apiForm; only the second call's returned
		// list is kept as requiredFields.
		ActivityUtil.getInstance().eleminateField("reminder",apiForm);
        List requiredFields = ActivityUtil.getInstance().eleminateField("participants",apiForm);
        
        Long deptId = apiForm.getDeptId();
        JSONObject listAttrJson = apiForm.getListInfoJson();
        // Uses the form's single department, unlike getEventDetailsDO, which accepts any
        // department associated with the caller.
        Criteria crit = new Criteria(Column.getColumn("ActivityDefinition", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
        Criteria searchCrit = APIV2Util.getInstance().getSearchCriteria(apiForm);

        if (searchCrit != null)
        {
            crit = crit.and(searchCrit);
        }
        
        // The two time tokens are read as millisecond timestamps; Calendar.setTimeInMillis below
        // treats start that way.
        if (listAttrJson.has("search_fields")) 
        {
            JSONObject json = (JSONObject) listAttrJson.get("search_fields");
            boolean isStartExists = false;
            boolean isEndTimeExists = false;
            Long start = null;
            Long dueBy = null;
            if (json.has("start_time.value")) 
            {
                isStartExists = true;
                start = new Long(json.get("start_time.value")+"");
            }
            if (json.has("end_time.value")) 
            {
                isEndTimeExists = true;
                dueBy = new Long(json.get("end_time.value")+"");
            }
            // A start without an end stretches the window to the same time of day on the last day
            // of the start's month, in the default time zone. For example, day 12 of a 30-day
            // month becomes day 30 at the same hour. An end without a start adds no time criteria.
            if(isStartExists)
            {
            	if(!isEndTimeExists)
            	{
            		Calendar c = Calendar.getInstance();
            	    c.setTimeInMillis(start);
            	    c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            	    Date lastDate = c.getTime();
            	    dueBy=lastDate.getTime();
            	}
            	Long[] time = {start,dueBy};
                Criteria timeCrit = SchedulerAPIUtil.getInstance().getTimeCriteriaWithCase(time, "EventDefinition", "STARTTIME", "ENDTIME");
                crit = crit.and(timeCrit);
            }
            
            // A given support_rep.id replaces the caller as the participant to match. Both caught
            // exceptions report support_rep.id to handleFailedAttributes in the same way.
            if (json.has("support_rep.id")) 
            {
            	try {
            		Criteria critForPublic = new Criteria(Column.getColumn("EventDefinition", "PRIVACY"), "Public", QueryConstants.EQUAL);
                    Long participantsId = new Long(json.get("support_rep.id")+"");
                    // participantsCrit is built on top of crit, so the OR below joins public
                    // events with the already filtered set of events that have this participant.
                    Criteria participantsCrit = crit.and(new Criteria(Column.getColumn("Event_Participants", "USERID"), participantsId, QueryConstants.EQUAL));
                    Criteria critForSelection = critForPublic.or(participantsCrit);
                    crit = crit.and(critForSelection);
            	}catch (JSONException e) {
            		List failedFields = new LinkedList();
            		failedFields.add("support_rep.id");
            	    APIV2InputValidations.getInstance().handleFailedAttributes(failedFields, apiForm, null);
				}catch (java.lang.NumberFormatException e) {
					List failedFields = new LinkedList();
            		failedFields.add("support_rep.id");
            	    APIV2InputValidations.getInstance().handleFailedAttributes(failedFields, apiForm, null);
				}
            }
            else
            {
            		// Without support_rep.id the caller's own id is the participant matched.
            		Criteria critForPublic = new Criteria(Column.getColumn("EventDefinition", "PRIVACY"), "Public", QueryConstants.EQUAL);
            		Criteria participantsCrit = new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, QueryConstants.EQUAL);
            		Criteria critForSelection = critForPublic.or(participantsCrit);
            		crit = crit.and(critForSelection);  		
            }
        }

        // Every list is limited to public events or events the calling user participates in.
        crit = crit.and(new Criteria(Column.getColumn("EventDefinition", "PRIVACY"), "Public", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("Event_Participants", "USERID"), userId, QueryConstants.EQUAL)));
        SelectQueryImpl sqi = ActivityUtil.getInstance().getEventSelectQuery(crit);
        // The sort order requested on the form is added to the query after all criteria are in
        // place.
        sqi = APIV2Util.getInstance().addSortOrder2SQI(apiForm, sqi);

        DataObject viewEventDO = (DataObject) DataAccess.get(sqi);
        
        // Runs whether or not any rows came back.
        APIV2Util.getInstance().processListConfElements(apiForm, sqi, "EventDefinition", viewEventDO);
        // An empty result is still a success: a no-events message is recorded and no events output
        // is added.
        if (viewEventDO.isEmpty())
        {
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.events.noeventavailable"));
        }
        else
        {
        	JSONArray listJson = getEventListObj(viewEventDO, requiredFields, true);
        	apiForm.addOutput("events",listJson);
            List messageParams = new LinkedList();
            messageParams.add("sdp.events.event");
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.getall.success", messageParams));
        }
        
        // A list has no single event id, so its one status entry is keyed 0.
        apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));
	}

	/**
	 * Turns each ActivityDefinition row into a JSON event. It joins the row to its EventDefinition
	 * row by EVENT_ID equal to ACTIVITYID, and to the actCR creator row. id, title, start_time and
	 * end_time are always written; other fields are written only when requested, and reminder and
	 * participants only when isList is false.
	 */
	private JSONArray getEventListObj(DataObject dob, List requiredFields, boolean isList) throws Exception {
		JSONArray listJson = new JSONArray();
		Long userId = apiForm.getUserId();
		Iterator itr = dob.getRows("ActivityDefinition");
		while(itr.hasNext()){
			JSONObject json = new JSONObject();
			Row actDefinitionRow = (Row)itr.next();
    		Long actId = (Long) actDefinitionRow.get("ACTIVITYID");
    		String title=(String)actDefinitionRow.get("TITLE");
    		json.put("id", actId+"");
            json.put("title", title);
            Criteria crit = new Criteria(Column.getColumn("EventDefinition", "EVENT_ID"),actId,QueryConstants.EQUAL);
            Row eventDefinitionRow= dob.getRow("EventDefinition",crit);
            Long startTime  =(Long)eventDefinitionRow.get("STARTTIME");
            Long endTime = (Long)eventDefinitionRow.get("ENDTIME");
            // The date JSON is built for the calling user.
            JSONObject  startJson= APIV2Util.getInstance().getDateAsJson(startTime,userId);
            json.put("start_time", startJson);
            // An ENDTIME of 0 is written as JSON null instead of a date object.
            if(endTime != 0l){
            	JSONObject  endJson= APIV2Util.getInstance().getDateAsJson(endTime,userId);
                json.put("end_time", endJson);
            }
            else{
            	json.put("end_time",JSONObject.NULL);
            }
            if(requiredFields.contains("description"))
            {
            	String desc =(String)actDefinitionRow.get("DESCRIPTION");
            	json.put("description", desc);
            }
            if(requiredFields.contains("associated_entity"))
            {
                String module = "none";
                // ASSOCIATED_KEY values 1 to 4 select the module, and any other value leaves none.
                // Example: key 3 gives associated_entity account, plus an account object built by
                // getAssociatedObj.
                int associationKey = (Integer) actDefinitionRow.get("ASSOCIATED_KEY");
                if (associationKey == 1) 
                {
                    module = "request";
                } else if (associationKey == 2) 
                {
                    module = "contract";
                } else if (associationKey == 3) 
                {
                    module = "account";
                }
                else if (associationKey == 4) 
                {
                    module = "contact";
                }
                json.put("associated_entity", module);
                // For none, only the associated_entity string is written and no entity object is
                // added.
                if(!"none".equals(module))
                {
                    JSONObject associationEntityJson = ActivityUtil.getInstance().getAssociatedObj(dob, actDefinitionRow);
                    json.put(module, associationEntityJson);
                }
            }
            if (requiredFields.contains("recurrence")) 
            {
                JSONObject recJson = ActivityUtil.getInstance().getRecurringObj(dob, userId, actId);
                json.put("recurrence", recJson);
            }
            if(requiredFields.contains("created_by"))
            {
		    	Long createdBy=(Long)actDefinitionRow.get("CREATEDBY");
		    	// crit is reused here to find the creator's row in the actCR alias by USER_ID.
		    	crit = new Criteria(Column.getColumn("actCR", "USER_ID"),createdBy,QueryConstants.EQUAL);
		    	Row createdByRow = dob.getRow("actCR",crit);
		    	String creatorName=(String)createdByRow.get("FIRST_NAME");
		    	JSONObject createdByJson=new JSONObject();
		    	createdByJson.put("id", createdBy+"");
		    	createdByJson.put("name", creatorName);
		    	json.put("created_by", createdByJson);
            }
            if(requiredFields.contains("created_date")){
            	Long createdOn = (Long)actDefinitionRow.get("CREATEDTIME");
            	json.put("created_date",createdOn);
            }
            if(requiredFields.contains("location")){
            	String location=(String)eventDefinitionRow.get("LOCATION");
            	json.put("location",location);
            }
            if(requiredFields.contains("is_private")){
            	// Any PRIVACY value other than Private is reported as not private.
            	String isPrivate=(String)eventDefinitionRow.get("PRIVACY");
                if(isPrivate.equals("Private")){
                	json.put("is_private",true);
                }
                else{
                	json.put("is_private",false);
                }
            }
            if(requiredFields.contains("all_day_event")){
            	boolean isAllDay=(Boolean)eventDefinitionRow.get("ALLDAYEVENT");
                json.put("all_day_event",isAllDay);
            }
            if(requiredFields.contains("notify_participants")){
                boolean notifyAll = (Boolean) eventDefinitionRow.get("NOTIFYINVITEES");
                json.put("notify_participants", notifyAll);
            }
            if(requiredFields.contains("notify_creator")){
                // notify_creator is read from UPDATEINVITEERES, while addNUpdateEvent sends it
                // under the NotifyMe key.
                boolean notifyMe = (Boolean) eventDefinitionRow.get("UPDATEINVITEERES");
                json.put("notify_creator", notifyMe);
            }
             if(!isList)
             {
                 if (requiredFields.contains("reminder"))
                 {
                     JSONObject remJson = ActivityUtil.getInstance().getReminderObj(dob, userId);
                     json.put("reminder", remJson);
                 }
                 if (requiredFields.contains("participants")) 
                 {
                     JSONArray responseArray = getResponseObj(dob, userId);
                     json.put("participants", responseArray);
                 }
             }
            
            listJson.put(json);
		}
		return listJson;
	}

	/**
	 * Records the caller's attendance answer for the event in the URI and echoes back the single
	 * stored participant entry. The checks run in this order: archived business unit, existence,
	 * visibility. A failure gives not-found, not-found and an authorisation error respectively.
	 */
	private void addResponse(JSONArray inputArray, RequestWrapper request) throws Exception {
		JSONObject json = (JSONObject) inputArray.get(0);
        Long eventId = new Long(request.getParameter("event_id"));
        throwBusinessUnitArchivedError(eventId);
        Long userId = (Long)json.get("created_by");
        boolean isEventAvailable = ActivityUtil.getInstance().isEventExist(eventId);
        if (isEventAvailable)
        {
            boolean isEventVisible = ActivityUtil.getInstance().isEventVisible(eventId, userId);
            if (isEventVisible)
            {
            	// org.json's isNull is true for both an absent key and a JSON null, so either
            	// gives an empty comment.
            	String comment = json.isNull("comment") ? "" : json.getString("comment");
                String responseType = (String) json.get("attend");
                JSONObject inputJson = new JSONObject();
                String resType = "not_responded";
                // yes, maybe and no map to response ids 2, 4 and 3, the same codes getResponseObj
                // reads back. Any other attend value sets no response_id and is reported as
                // not_responded.
                if ("yes".equalsIgnoreCase(responseType)) 
                {
                    inputJson.put("response_id", 2L);
                    resType = "attend";
                }
                else if ("maybe".equalsIgnoreCase(responseType))
                {
                    inputJson.put("response_id", 4L);
                    resType = "may_attend";
                }
                else if ("no".equalsIgnoreCase(responseType)) 
                {
                    resType = "not_attend";
                    inputJson.put("response_id",3L);
                }
                inputJson.put("event_id",eventId);
                inputJson.put("response", comment);
                inputJson.put("user_id", userId);
                JSONObject eventResObj = ActivityUtil.getInstance().addEventResponse(inputJson);
                // The stored row is taken from the added_dataobject entry of addEventResponse's
                // result, which supplies the invitation id and response date.
                DataObject addedDobj = (DataObject)eventResObj.get("added_dataobject");
                Row resRow = addedDobj.getRow("Event_Participants");
                Long participantInvId = (Long)resRow.get("EVENT_INV_ID");
                Long resDate = (Long)resRow.get("RES_DATE");
                JSONObject addResJson = new JSONObject();
                addResJson.put("id",participantInvId+"");
                JSONObject resTimeJson = new JSONObject();
                resTimeJson.put("value", resDate);
                // The display value is formatted for the responding user, with - as the third
                // argument to getTimeAsString.
                resTimeJson.put("display_value",ServiceDeskUtil.getTimeAsString(userId, resDate, "-"));
                addResJson.put("response_date",resTimeJson);
                addResJson.put("participant", APIV2Util.getInstance().getUserInfoAsJson(userId));
                addResJson.put("response_type",resType);
                addResJson.put("comment", comment);
                JSONArray participantsArray = new JSONArray().put(addResJson);
                JSONObject finalJson  = new JSONObject().put("participants",participantsArray);
                apiForm.addOutput("events", finalJson);
                List messageParams = new LinkedList();
                messageParams.add("scp.apiv2.event.response");
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.add.success", messageParams));
                apiForm.addOperationStatus(eventId.toString(), request.getAttribute("StatusMessage"));
            } 
            else 
            {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
        } 
        else 
        {
            List messageParams = new LinkedList();
            messageParams.add("sdp.events.event");
            throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageParams);
        }
		
	}
	
	/**
	 * Deletes the event in the URI for the caller. A false result is sorted out afterwards: if the
	 * activity still exists, the caller lacked rights and gets an authorisation error; otherwise
	 * the event is reported as not found.
	 */
	private void deleteEvent(RequestWrapper request, Long userId) throws Exception
    {
        Long eventId = new Long(request.getParameter("event_id"));
        // An archived business unit is reported as not found before any delete is attempted.
        throwBusinessUnitArchivedError(eventId);
        boolean isDeleted = ActivityUtil.getInstance().deleteEvent(eventId, userId,"");
        if (isDeleted) 
        {
            List messageParams = new LinkedList();
            messageParams.add("sdp.events.event");
            messageUtil.appendMessageForm(request, MessageUtil.getInstance().constructMSGForm("success", "scp.apiv2.module.delete.success", messageParams));
            apiForm.addOperationStatus(eventId.toString(), request.getAttribute("StatusMessage"));
        } 
        else 
        {
        	if (ActivityUtil.getInstance().isActivityExist(eventId)) 
        	{
                throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
            } 
            else 
            {
                handleEventIDException();
            }
        }
    }
	
	/**
	 * Each participant entry is matched by id, else email, else name; the first key present wins,
	 * and an entry with none is skipped. Each group is looked up within dept_id, and each group's
	 * id string starts with a comma. Example: id 5 plus an email matching user 9 gives ,5 then ,9,
	 * and stripping the first comma leaves 5,9.
	 */
	private String getParticipants(JSONObject json) throws Exception
	{
		 String invitees = "";
		 // dept_id was stamped by processRequest; on update it holds the event's department.
		 Long deptId = (Long)json.get("dept_id");
		 if (json.has("participants")) 
	        {
	            JSONArray participantsArray = (JSONArray) json.get("participants");
	            ArrayList idsList = new ArrayList();
	            ArrayList emailList = new ArrayList();
	            ArrayList nameList = new ArrayList();
	            for (int i = 0; i < participantsArray.length(); i++) 
	            {
	                JSONObject invitee = (JSONObject) participantsArray.get(i);
	                if (invitee.has("id")) 
	                {
	                    // Going through a string accepts numeric or text ids; a non-numeric id
	                    // throws NumberFormatException.
	                    Long id = new Long(invitee.get("id")+"");
	                    idsList.add(id);
	                } 
	                else if (invitee.has("email"))
	                {
	                    String email = (String) invitee.get("email");
	                    emailList.add(email);
	                } 
	                else if (invitee.has("name")) 
	                {
	                    String name = (String) invitee.get("name");
	                    nameList.add(name);
	                }
	            }

	            if (!idsList.isEmpty()) 
	            {
	                Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), idsList.toArray(), QueryConstants.IN);
	                crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
	                DataObject dobj = APIV2Util.getInstance().getUserOnCriteria(crit, null, new String[]
	                                        {
	                                            "ACTIVE"
	                                        });
	                String ids = getParticipantsIds(dobj);
	                invitees += ids;
	            }
	            if (!emailList.isEmpty())
	            {
	                Criteria crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailList.toArray(), QueryConstants.IN, false);
	                crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
	                DataObject dobj = APIV2Util.getInstance().getUserOnCriteria(crit, null, new String[]
	                                        {
	                                            "ACTIVE"
	                                        });
	               String ids = getParticipantsIds(dobj);
	               invitees += ids;
	            }
	            if (!nameList.isEmpty()) 
	            {
	                Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), nameList.toArray(), QueryConstants.IN, false);
	                crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
	                DataObject dobj = APIV2Util.getInstance().getUserOnCriteria(crit, null, new String[]
	                                        {
	                                            "ACTIVE"
	                                        });
	                String ids = getParticipantsIds(dobj);
	                invitees +=  ids;
	            }
	        }
		 // With no participants, or when no lookup finds a user, the result stays an empty string
		 // and no comma is stripped.
		 if(!"".equals(invitees)){
			 invitees=invitees.substring(1);
	        }
		 return invitees;
	}

	/**
	 * Returns each distinct user id with a leading comma. For example, users 5 and 9 give ,5,9,
	 * and a result with no rows gives an empty string.
	 */
	private String getParticipantsIds(DataObject dobj) throws Exception {
		String ids="";
		Long userId = null;
		String name = null; 
		Row row;
		ArrayList repeatList = new ArrayList();
		Iterator itr = dobj.getRows("AaaUser");
		while (itr.hasNext())
		{
			row = (Row) itr.next();
            userId = (Long) row.get("USER_ID");
            name = (String) row.get("FIRST_NAME");
            // Rows are de-duplicated by USER_ID, and only within this one result. The same
            // user found by both id and email is added twice.
            if(!repeatList.contains(userId)){
            	repeatList.add(userId);
            	ids +="," + userId;
            }
        }
		return ids;
	}

	/**
	 * Builds one entry per Event_Participants row and looks up the responder's first name in the
	 * ResponseBy alias. RESPONSE_ID 2, 3 and 4 become attend, not_attend and may_attend; any other
	 * id is not_responded.
	 */
	private JSONArray getResponseObj(DataObject dob, Long userId) throws Exception {
		JSONArray commentArray = new JSONArray();
		Iterator itr = dob.getRows("Event_Participants");
		while (itr.hasNext()) 
		{
			Row commentRow = (Row)itr.next();
			JSONObject json= new JSONObject();
			Long resId=(Long)commentRow.get("EVENT_INV_ID");
			Long resBy=(Long)commentRow.get("USERID");
			String res=(String)commentRow.get("RES_COMMENTS");
			Long resDate=(Long)commentRow.get("RES_DATE");
			Long resType=(Long)commentRow.get("RESPONSE_ID");
			Criteria crit = new Criteria(Column.getColumn("ResponseBy", "USER_ID"),resBy,QueryConstants.EQUAL);
        	Row resByRow = dob.getRow("ResponseBy",crit);
        	String resByName= (String)resByRow.get("FIRST_NAME");
        	json.put("id", resId+"");
        	json.put("comment",res);
        	JSONObject commentByJson = new JSONObject();
        	commentByJson.put("id",resBy+"");
        	commentByJson.put("name",resByName);
        	json.put("participant",commentByJson);
        	String responseType ="not_responded";
        	if(resType.equals(2l)){
        		responseType="attend";
        	}
        	else if(resType.equals(3l)){
        		responseType="not_attend";
        	}
        	else if(resType.equals(4l)){
        		responseType="may_attend";
        	}
        	json.put("response_type",responseType);
        	// Only id 1 is skipped, so an id outside 1 to 4 is labelled not_responded but still
        	// gets a response date.
        	if (resType != 1)// no response date for participants who have not responded
        	{ 
        	JSONObject commentDateJson = new JSONObject();	
        	commentDateJson.put("value",resDate);
        	commentDateJson.put("display_value",ServiceDeskUtil.getTimeAsString(userId, resDate, "-"));
        	json.put("response_date",commentDateJson);
        	}
            commentArray.put(json);
            
		}
		return commentArray;
	}
	
	/**
	 * For id-bearing actions, moves apiForm's department to the event's own department, so later
	 * permission checks run there. When the form carries no roles, it loads the caller's roles and
	 * sub-roles for that department. Without an event_id it changes nothing, and it always returns
	 * the JSON it was given.
	 */
	private JSONObject checkUserRoleOnEventId(RequestWrapper request,JSONObject json) throws Exception
	{
		Vector roleVector = apiForm.getUserRoles();
		if (request.getParameter("event_id") == null) {
			return json;
		}
		Long eventId = new Long(request.getParameter("event_id"));
		Long deptId = ActivityUtil.getInstance().getDeptIdFromAct(eventId);
		apiForm.setDeptId(deptId);
		if(roleVector.isEmpty()){
			Long userId = (Long) json.get("created_by");
			roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userId, deptId);
            apiForm.setUserRoles(roleVector);
    	}
		return json;
	}
	
	/**
	 * An archived business unit for the activity is reported through the same not-found error as a
	 * missing event.
	 */
	private  void throwBusinessUnitArchivedError(Long actId) throws Exception
	{
		if(ActivityUtil.getInstance().isBU4ActivityArcieved(actId)){
			 handleEventIDException();
		}
	}

}
