/*
 * Handles the availability (leave) API for support reps: create, view, list, update and delete of
 * TechLeaveInfo records. performOperation wraps the request and passes control to processRequest,
 * which runs the login check and then dispatches on the action. The create and update paths run
 * processMarkLeaveInput, then checkPostResponsePermission, then markLeave, which refuses a leave
 * whose time is already taken. processMarkLeaveInput fills missing fields from the stored record
 * through getLeaveInfoDob, so update requires "id" to be set on the input JSON before it runs.
 * Every path reports through apiForm outputs and status messages rather than a return value.
 */
package com.calvodex.supportcenter.apiv2.executer.availability;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.scheduler.util.SchedulerAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailabilityExecuter extends APIV2ModuleExecutor {

    private static Logger logger = Logger.getLogger(AvailabilityExecuter.class.getName());

    public AvailabilityExecuter(APIV2Form formObject) {
        super(formObject);
    }

    public String getSingularModuleName() throws Exception {
        return "availability";
    }

    /**
     * Output fields used when the caller names none; "created_by" is here even though
     * getFieldTypeMap gives it no type.
     */
    public String[] getDefaultFields() {
        return new String[]{"id", "support_rep", "leave_type", "start_date", "end_date", "comment", "notified_support_reps", "created_by"};
    }

    @Override
    public List getMandatoryInputFields() throws Exception {
        // Only create ("mark_leave") has required inputs; update, delete, view and list return an
        // empty list, so an update may send any subset of fields.
        List mandatoryFields = new ArrayList();
        String submitAction = getSubmitAction();
        if ("mark_leave".equals(submitAction)) {
            mandatoryFields.add("support_rep");
            mandatoryFields.add("leave_type");
            mandatoryFields.add("start_date");
            mandatoryFields.add("end_date");
        }
        return mandatoryFields;
    }

    /**
     * Declared input types; dates are typed "String" here even though processMarkLeaveInput reads
     * them as JSON objects holding "value" or "display_value".
     */
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("comment", "String");
        attributeToType.put("start_date", "String");
        attributeToType.put("end_date", "String");
        attributeToType.put("leave_type", "String");
        attributeToType.put("support_rep", "String");
        attributeToType.put("notified_support_reps", "String");
        return attributeToType;
    }

    /**
     * Maps the framework operation name to the internal action. An operation not in this map
     * yields null, which processRequest sends to its final branch where neither update nor delete
     * matches.
     */
    public String getSubmitAction() throws Exception {
        Map action = new HashMap();
        action.put("add", "mark_leave");
        action.put("GET", "leave_info");
        action.put("update", "update_leave");
        action.put("delete", "delete_leave");
        action.put("GET_ALL", "list");
        return (String) action.get(apiForm.getOperationName());
    }

    public Object performOperation() throws APIV2Exception, Exception {
        // Only the first entity input is turned into request parameters; processRequest later
        // reads the same first element straight from the entity input array.
        RequestWrapper reqWrrapper = APIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        reqWrrapper.setAttribute("action",getSubmitAction());
        // The id taken from the URI becomes the "leave_id" parameter that view, update and delete
        // depend on; create and list never read it.
        if(apiForm.getEntityID()!=null)
        {
            reqWrrapper.setAttribute("leave_id",apiForm.getEntityID());
        }
        processRequest(reqWrrapper);
        // Results are placed on apiForm by processRequest, so nothing is returned.
        return null;
    }

    public void processRequest(RequestWrapper request) throws Exception {
        String action = request.getParameter("action");
        Long userId = apiForm.getUserId();
        JSONArray inputArray = apiForm.getEntityInputArray();
        JSONObject json = inputArray.getJSONObject(0);
        // created_by and dept_id are written into the shared first input object before dispatch,
        // because processMarkLeaveInput reads "created_by" as the acting user when it resolves ids
        // and time zones.
        json.put("created_by", userId);

        Long deptId = apiForm.getDeptId();
        json.put("dept_id",deptId);
        // The login check runs before any action, so view and list are covered as well as the
        // writes.
        APIV2Util.getInstance().throwNonSupportRepLogin(apiForm);
        if ("leave_info".equals(action)) {
            getLeaveInfo(request);
        }
        else if ("list".equals(action)) {
            getLeaveList(request);
        } else if ("mark_leave".equals(action)) {
            // The business-unit check applies only to create; updates and deletes skip it.
            APIV2Exception.throwBusinessUnitError(deptId);
            JSONObject inputData = processMarkLeaveInput(json);
            
            // leaveId is null here, so checkPostResponsePermission uses only the caller's own
            // roles and checks the resolved "tech_id" against them.
            checkPostResponsePermission(action, null, inputData);
            markLeave(inputData, request);
        } else {
            // Update, delete and any unmapped action all need an id from the URI; without one the
            // request fails before any lookup.
            String leave_id = request.getParameter("leave_id");
            if (leave_id == null) {
                List messageParams = new LinkedList();
                messageParams.add("scp.apiv2.module.leave.info");
                throw messageUtil.constructSDException("scp.apiv2.module.no.id.uri.error", messageParams);
            }
            Long leaveId = new Long(leave_id);
            // Setting "id" before processMarkLeaveInput makes it load the stored leave and use its
            // values for every field the caller left out.
            json.put("id", leaveId);
            if ("update_leave".equals(action)) {
               
                // The first check is against the stored leave's support rep; the second one, on
                // the resolved input, stops a caller moving a leave to a rep they may not manage.
                checkPostResponsePermission(action, leaveId, json);
                JSONObject inputData = processMarkLeaveInput(json);
                // The resolved support rep must also be one the caller may act on.
                checkPostResponsePermission("mark_leave", leaveId, inputData);
                // "id" is set again after processing so markLeave treats this as an update: the
                // overlap check ignores the leave itself and the success message says update.
                inputData.put("id", leaveId);
                markLeave(inputData, request);
            } else if ("delete_leave".equals(action)) {
                checkPostResponsePermission(action, leaveId, json);
                deleteLeave(request);
            }
        }
    }

    /**
     * Listing is delegated to SchedulerAPIUtil with the whole form. The operation name is switched
     * to "GET" before output is added, and list info is cleared, so the result goes out as a
     * single "availability" entry.
     */
    private void getLeaveList(RequestWrapper request) throws Exception {
        JSONArray array =  SchedulerAPIUtil.getInstance().getLeaveList(apiForm);
        apiForm.setOperationName("GET");
        apiForm.addOutput("availability", array);
        apiForm.setListInfoJson(null);
        List messageParams = new LinkedList();
        messageParams.add("scp.apiv2.module.leave.info");
        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.getall.success",messageParams));
         // Status id "0" is used because a list has no single record id.
         apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));

    }

    private void getLeaveInfo(RequestWrapper request) throws Exception {
        // Throws NumberFormatException if the parameter is missing or not numeric.
        Long leave_id = new Long(request.getParameter("leave_id"));

        JSONObject inputData = new JSONObject().put("id", leave_id)
                .put("user_id", apiForm.getUserId());
        inputData.put("required_fields", apiForm.getFieldsRequired());

        // The caller's user id and requested fields are passed along, so the lookup may return
        // nothing for a leave this user cannot see.
        JSONArray resultObj = SchedulerAPIUtil.getInstance().getLeaveDetails(inputData, apiForm);
        List messageParams = new LinkedList();
        messageParams.add("scp.apiv2.module.leave.info");
        if (resultObj.length() > 0) {
            // Only the first match is returned.
            JSONObject leaveJson = (JSONObject) resultObj.get(0);
            apiForm.addOutput("availability", leaveJson);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.view.success", messageParams));
            apiForm.addOperationStatus(leave_id.toString(), request.getAttribute("StatusMessage"));
        } else {
            // An empty result is split into two cases: the row exists but was filtered out, which
            // is reported as an authorization error, or the row does not exist at all, which is
            // reported as not found.
            Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo","LEAVE_ID"),leave_id,QueryConstants.EQUAL);
            DataObject dObj = DataAccess.get("TechLeaveInfo",crit);
            if(dObj.containsTable("TechLeaveInfo"))
            {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageParams);
        }
    }

    /**
     * Returns true when the input time range is free. Any match blocks a create. On update, only a
     * first match that is the same leave id is allowed through. Example: updating leave 12 where
     * the first match has id 12 gives true; a first match with id 15 gives false.
     */
    private boolean isLeaveNotExist4InputTime(JSONObject inputData) throws Exception {

        Long leaveId = null;
        if (inputData.has("id")) {
            leaveId = new Long(inputData.get("id") + "");
        }
        // The prepared input JSON itself is the search filter and no form is passed; only the
        // first element of the result is ever inspected.
        JSONArray existingArray = SchedulerAPIUtil.getInstance().getLeaveDetails(inputData, null);
        int len = existingArray.length();

        if (leaveId == null) {
            if (len > 0) {
                return false;
            }
        } else if (len > 0) {
            JSONObject json = (JSONObject) existingArray.get(0);
            Long existingLeaveId = new Long(json.get("id") + "");
            if (!leaveId.equals(existingLeaveId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves a new or updated leave and builds the response JSON from the row that comes back. If
     * the time range is taken, only a warning status is written and nothing is saved.
     */
    private void markLeave(JSONObject inputData, RequestWrapper request) throws Exception {
        boolean isLeaveNotExist = isLeaveNotExist4InputTime(inputData);
        if (isLeaveNotExist) {
            DataObject dObj = SchedulerAPIUtil.getInstance().markLeave(inputData);
            JSONObject json = new JSONObject();
            Long userId = apiForm.getUserId();
            // Stays 0 when the save returns no DataObject, so the status id becomes "0" and an
            // empty JSON is output.
            Long techLeaveId = 0L;
            if (dObj != null) {
                Row techLeaveInfoRow = dObj.getRow("TechLeaveInfo");
                techLeaveId = (Long) techLeaveInfoRow.get("LEAVE_ID");
                json.put("id", techLeaveId + "");

                // Stored dates are epoch milliseconds, converted to the API date shape for the
                // acting user.
                Long startTime = (Long) techLeaveInfoRow.get("START_DATE");
                json.put("start_date", APIV2Util.getInstance().getDateAsJson(startTime, userId));

                Long endTime = (Long) techLeaveInfoRow.get("END_DATE");
                json.put("end_date", APIV2Util.getInstance().getDateAsJson(endTime, userId));


                String comment = (String) techLeaveInfoRow.get("COMMENTS");
                json.put("comment", comment);

                Long createdBy = (Long) techLeaveInfoRow.get("CREATED_BY");
                json.put("created_by", APIV2Util.getInstance().getUserInfoAsJson(createdBy));

                Long createdTime = (Long) techLeaveInfoRow.get("CREATED_DATE");
                json.put("created_date", APIV2Util.getInstance().getDateAsJson(createdTime, userId));

                Long supportRep = (Long) techLeaveInfoRow.get("TECHNICIAN_ID");
                json.put("support_rep", APIV2Util.getInstance().getUserInfoAsJson(supportRep));

                JSONObject leaveTypeJson = new JSONObject();
                // The leave type name and colour are not in the saved row, so LeaveTypeDefinition
                // is queried by id. This assumes that row exists; processMarkLeaveInput checked it
                // when the type came from the input.
                Long leaveTypeId = (Long) techLeaveInfoRow.get("LEAVETYPEID");
                Criteria crit = new Criteria(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), leaveTypeId, QueryConstants.EQUAL);
                DataObject obj = DataAccess.get("LeaveTypeDefinition", crit);
                Row leaveTypeRow = obj.getRow("LeaveTypeDefinition");
                String leaveTypeName = (String) leaveTypeRow.get("NAME");
                String leaveTypeColor = (String) leaveTypeRow.get("COLORCODE");
                leaveTypeJson.put("id", leaveTypeId + "");
                leaveTypeJson.put("name", leaveTypeName);
                leaveTypeJson.put("color", leaveTypeColor);
                json.put("leave_type", leaveTypeJson);

                // Notified reps come from the EscalateToN rows of the saved object and are then
                // resolved to names with one IN query on AaaUser, so their order follows the
                // AaaUser result.
                ArrayList backUpList = new ArrayList();
                Iterator itr = dObj.getRows("EscalateToN");
                while (itr.hasNext()) {
                    Row backUpTechRow = (Row) itr.next();
                    Long id = (Long) backUpTechRow.get("USERID");
                    backUpList.add(id);
                }
                JSONArray array = new JSONArray();
                // The IN query is skipped when nobody is to be notified, and an empty array is
                // returned instead.
                if (!backUpList.isEmpty()) {
                    crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), backUpList.toArray(), QueryConstants.IN);
                    DataObject dobj = DataAccess.get("AaaUser", crit);
                    Iterator it = dobj.getRows("AaaUser");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        Long id = (Long) row.get("USER_ID");
                        String name = (String) row.get("FIRST_NAME");
                        JSONObject backUpTechJson = new JSONObject();
                        backUpTechJson.put("id", id + "");
                        backUpTechJson.put("name", name);
                        array.put(backUpTechJson);
                    }
                }
                json.put("notified_support_reps", array);

            }
            apiForm.addOutput("availability", json);
            List messageParams = new LinkedList();
            messageParams.add("scp.apiv2.module.leave.info");
            String msg = "scp.apiv2.module.add.success";
            // The presence of "id" decides the message: processRequest sets it only on the update
            // path.
            if (inputData.has("id")) {
                msg = "scp.apiv2.module.update.success";
            }
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", msg, messageParams));
            apiForm.addOperationStatus(techLeaveId.toString(), request.getAttribute("StatusMessage"));
        } else {
            //leave already exists for the requested time
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "scp.scheduler.leave.exist.msg"));
            apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));
        }
    }

    /**
     * Deletes the leave named by "leave_id" after reloading it to find its support rep. A missing
     * row gives an error status, not an exception.
     */
    private void deleteLeave(RequestWrapper request) throws Exception {
        String leave_id = request.getParameter("leave_id");
        if (leave_id == null) {
            List messageParams = new LinkedList();
            messageParams.add("scp.apiv2.module.leave.info");
            throw messageUtil.constructSDException("scp.apiv2.module.no.id.uri.error", messageParams);
        }
        Long leaveId = new Long(leave_id);
        DataObject dObj = getLeaveInfoDob(leaveId);
        if (dObj.containsTable("TechLeaveInfo")) {
            Long techId = (Long) dObj.getValue("TechLeaveInfo", "TECHNICIAN_ID", (Criteria) null);
            JSONObject inputObj = new JSONObject();
            int id = (int) leaveId.longValue();
            int supportRepId = (int) techId.longValue();
            // SchedulerAPIUtil takes both ids as ints, narrowed from the stored longs.
            inputObj.put("id", id).put("tech_id", supportRepId);
            boolean isDeleted = SchedulerAPIUtil.getInstance().deleteTechLeave(inputObj);
            // When the delete call returns false no status is added at all.
            if (isDeleted) {
                List messageParams = new LinkedList();
                messageParams.add("scp.apiv2.module.leave.info");
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.delete.success", messageParams));
                apiForm.addOperationStatus(leave_id, request.getAttribute("StatusMessage"));
            }
        } else {
            List messageParams = new LinkedList();
            messageParams.add("scp.apiv2.module.leave.info");
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "scp.apiv2.module.no.id.db.error", messageParams));
            apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));
        }

    }

    /**
     * Turns API input into the field names SchedulerAPIUtil expects: tech_id, notify_id,
     * start_date and end_date as epoch millis, leave_type_id, desc and created_by_id. On update
     * ("id" present) each field the caller omits is copied from the stored leave.
     */
    private JSONObject processMarkLeaveInput(JSONObject inputJson) throws Exception {
        Long userId = (Long) inputJson.get("created_by");
        Long deptId = apiForm.getDeptId();
        Long leaveId = null;
        if (inputJson.has("id")) {
            leaveId = new Long(inputJson.get("id") + "");
        }
        DataObject dobj = null;
        if (leaveId != null) {
            dobj = getLeaveInfoDob(leaveId);
        }
        Long techId;
        // The support rep is resolved by id (checked against a department), by name, or defaults
        // to the caller. With no support_rep in the input, an update keeps the stored rep and a
        // create uses the caller.
        if (inputJson.has("support_rep")) {
            JSONObject techJson = (JSONObject) inputJson.get("support_rep");
            if (techJson.has("id")) {
                techId = new Long(techJson.get("id") + "");
                Criteria crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),techId,QueryConstants.EQUAL);
                // With a department in the request, the rep must belong to it. Without one, the
                // rep must belong to any of the caller's departments; otherwise it is reported as
                // not found.
                if (deptId != null) {
                    crit = crit.and(new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),deptId,QueryConstants.EQUAL));
                }
                else
                {
                    Long[] deptIds = APIV2Util.getInstance().getAssociatedDepartmentForUser(userId);
                    crit = crit.and(new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),deptIds,QueryConstants.IN));   
                }
                DataObject techDobj = APIV2Util.getInstance().getTechOnCriteria(crit);
                if(!techDobj.containsTable("AaaUser"))
                {
                     List messageParams = new LinkedList();
                     messageParams.add("sdp.requests.common.technician");
                     throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error",messageParams);
                }
            } else if (techJson.has("name")) {
                String techName = (String) techJson.get("name");
                techId = APIV2Util.getInstance().getSupportRepId(techName);
            } else {
                techId = userId;
            }
        } else if (dobj != null) {
            techId = (Long) dobj.getValue("TechLeaveInfo", "TECHNICIAN_ID", (Criteria) null);
        } else {
            techId = userId;
        }
        inputJson.put("tech_id", techId);
        // The same rep is also given as a one-element array under "support_rep.id".
        inputJson.put("support_rep.id", new JSONArray().put(techId));
        String notifyId = "";
        // A notified_support_reps array in the input replaces the stored list completely, even
        // when it is empty. Entries with neither id nor name are ignored.
        if (inputJson.has("notified_support_reps")) {
            JSONArray array = (JSONArray) inputJson.get("notified_support_reps");
            int len = array.length();
            ArrayList idList = new ArrayList();
            ArrayList nameList = new ArrayList();
            for (int i = 0; i < len; i++) {
                JSONObject json = (JSONObject) array.get(i);
                if (json.has("id")) {
                    Long id = new Long(json.get("id") + "");
                    idList.add(id);
                } else if (json.has("name")) {
                    String name = (String) json.get("name");
                    nameList.add(name);
                }
            }
            // With a department, ids not found among its reps are dropped without error. Without a
            // department, the ids are kept unchecked.
            if (!idList.isEmpty()) {
                if (deptId != null) {
                    Criteria crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),idList.toArray(),QueryConstants.IN);
                    crit = crit.and(new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),deptId,QueryConstants.EQUAL));
                    DataObject techDobj = APIV2Util.getInstance().getTechOnCriteria(crit);
                    Iterator itr = techDobj.getRows("AaaUser");
                    while(itr.hasNext())
                    {
                        Row row = (Row)itr.next();
                        Long id = (Long)row.get("USER_ID");
                        notifyId = notifyId +"," + id;
                    }
            
                } else {
                    // Ids are collected as a string with a leading comma. Example: ids 5 and 7
                    // give ",5,7", and the substring below turns that into "5,7".
                    for (Object id : idList) {
                        notifyId = notifyId + "," + id;
                    }
                }
            }
            // Name matches are appended after the id matches, so an id given both ways may appear
            // twice.
            if (!nameList.isEmpty()) {
                ArrayList techIds = APIV2Util.getInstance().getSupportRepIdList(nameList);
                for (Object id : techIds) {
                    notifyId = notifyId + "," + id;
                }
            }
        } else if (dobj != null) {
            Iterator itr = dobj.getRows("EscalateToN");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long id = (Long) row.get("USERID");
                notifyId = notifyId + "," + id;
            }
        }

        // An empty string is stored when nobody is to be notified.
        if (!"".equals(notifyId)) {
            inputJson.put("notify_id", notifyId.substring(1));
        } else {
            inputJson.put("notify_id", "");
        }
        // Both times start at 0, so a create that gives only end_date passes the order check below
        // against start 0.
        Long startTime = 0l, endTime = 0l;
        if (inputJson.has("start_date")) {
            JSONObject timeJson = (JSONObject) inputJson.get("start_date");
            if (timeJson.has("value")) {
                // A "value" epoch is first turned into a dd-MM-yyyy day string for the caller and
                // then parsed as that day in the support rep's time zone, so only the calendar day
                // is kept and it is aligned to the rep's zone.
                startTime = (Long) timeJson.get("value");
                String time = ServiceDeskUtil.getTimeAsString(userId, startTime, "dd-MM-yyyy", "-");
                String timeZoneCode = ServiceDeskUtil.getUserTimeZone(techId);
                TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
                startTime = DateTime.dateInLong(time, "dd-MM-yyyy", stm);
                inputJson.put("start_date", startTime);
            } else if (timeJson.has("display_value")) {
                String startDisplayValue = (String) timeJson.get("display_value");
                String timeZoneCode = ServiceDeskUtil.getUserTimeZone(techId);
                TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
                startTime = DateTime.dateInLong(startDisplayValue, "dd-MM-yyyy", stm);
                inputJson.put("start_date", startTime);
            }
        } else if (dobj != null) {
            startTime = (Long) dobj.getValue("TechLeaveInfo", "START_DATE", (Criteria) null);
            inputJson.put("start_date", startTime);
        }
        // end_date follows the same two input forms as start_date; an update with no end_date
        // keeps the stored end unchanged, with no day-end shift.
        if (inputJson.has("end_date")) {
            JSONObject timeJson = (JSONObject) inputJson.get("end_date");
            if (timeJson.has("value")) {
                endTime = (Long) timeJson.get("value");
                String time = ServiceDeskUtil.getTimeAsString(userId, endTime, "dd-MM-yyyy", "-");
                String timeZoneCode = ServiceDeskUtil.getUserTimeZone(techId);
                TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
                endTime = DateTime.dateInLong(time, "dd-MM-yyyy", stm);
                // move the end to 23:59 of the end day
                endTime = endTime + 86340000l;

                inputJson.put("end_date", endTime);
            } else if (timeJson.has("display_value")) {
                String endDisplayValue = (String) timeJson.get("display_value");
                String timeZoneCode = ServiceDeskUtil.getUserTimeZone(techId);
                TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
                endTime = DateTime.dateInLong(endDisplayValue, "dd-MM-yyyy", stm);
                // Same day-end shift as the "value" branch, so both input forms store the same end
                // minute for a given day.
                endTime = endTime + 86340000l;
                inputJson.put("end_date", endTime);
            }
        } else if (dobj != null) {
            endTime = (Long) dobj.getValue("TechLeaveInfo", "END_DATE", (Criteria) null);
            inputJson.put("end_date", endTime);        
        }
        
        // Example: start and end given as the same day give end = start + 86,340,000, which
        // passes. An end day before the start day gives an end earlier than the start's midnight,
        // so the request is rejected.
        if (endTime < startTime) {
            throw messageUtil.constructSDException("sdp.admin.operatinghours.greaterendtimejserror");
        }

        // A leave type may be given by id or by name. A create accepts only types not flagged
        // deleted, while an update may keep a type that has since been deleted.
        if (inputJson.has("leave_type")) {
            JSONObject json = (JSONObject) inputJson.get("leave_type");
            if (json.has("id")) {
                Long leave_type_id = new Long(json.get("id") + "");
                Criteria crit = new Criteria(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), leave_type_id, QueryConstants.EQUAL);
                if (leaveId == null) {
                    crit = crit.and(new Criteria(Column.getColumn("LeaveTypeDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
                    
                }
                DataObject dObj = DataAccess.get("LeaveTypeDefinition", crit);
                if (dObj.isEmpty()) {
                     List messageParams = new LinkedList();
                     messageParams.add("scp.leaveType.leaveType");
                     throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error",messageParams);
                    
                }
                inputJson.put("leave_type_id", leave_type_id);            
                
            } else if (json.has("name")) {
                String leaveName = (String) json.get("name");
                Criteria crit = new Criteria(Column.getColumn("LeaveTypeDefinition", "NAME"), leaveName, QueryConstants.EQUAL);
                if (leaveId == null) {
                    crit = crit.and(new Criteria(Column.getColumn("LeaveTypeDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
                    
                }
                DataObject dObj = DataAccess.get("LeaveTypeDefinition", crit);
                if (dObj.isEmpty()) {
                     List messageParams = new LinkedList();
                     messageParams.add("scp.leaveType.leaveType");
                     throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error",messageParams);
                   
                }
                // If several definitions share the name, the value comes from the first row
                // matching the same criteria.
                Long leaveTypeId = (Long) dObj.getValue("LeaveTypeDefinition", "LEAVETYPEID", crit);
                inputJson.put("leave_type_id", leaveTypeId);
            } else if (dobj != null) {
                Long leaveTypeId = (Long) dobj.getValue("TechLeaveInfo", "LEAVETYPEID", (Criteria) null);
                inputJson.put("leave_type_id", leaveTypeId);
            }
        } else if (dobj != null) {
            Long leaveTypeId = (Long) dobj.getValue("TechLeaveInfo", "LEAVETYPEID", (Criteria) null);
            inputJson.put("leave_type_id", leaveTypeId);
        }
        // The acting user is always recorded as creator, including on update.
        inputJson.put("created_by_id", userId);
        // The API "comment" field is stored as "desc"; an update without a comment keeps the
        // stored one.
        if (inputJson.has("comment")) {
            String comment = (String) inputJson.get("comment");
            inputJson.put("desc", comment);
        } else if (dobj != null) {
            String desc = (String) dobj.getValue("TechLeaveInfo", "COMMENTS", (Criteria) null);
            inputJson.put("desc", desc);

        }
        List requiredFields = apiForm.getFieldsRequired();
        inputJson.put("required_fields", requiredFields);
        return inputJson;
    }

    /**
     * Loads one leave together with its notification users. The left joins make sure a leave with
     * no EscalateToMediator or EscalateToN rows still returns its TechLeaveInfo row, so
     * containsTable checks reflect only whether the leave exists.
     */
    private DataObject getLeaveInfoDob(Long leaveInfoId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo", "LEAVE_ID"), leaveInfoId, QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("TechLeaveInfo"));
        Join join = new Join("TechLeaveInfo", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("EscalateToMediator", "EscalateToN", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.setCriteria(crit);
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "LEAVE_ID"));
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "CREATED_BY"));
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "COMMENTS"));
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "START_DATE"));
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "END_DATE"));
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "TECHNICIAN_ID"));
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "LEAVETYPEID"));
        sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "ESCALATETOID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "ESCALATETOID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
        DataObject dobj = DataAccess.get(sqi);
        return dobj;
    }
    
     /**
      * Throws an authorization error unless the caller may act on the support rep in question.
      * GlobalAdmin may act on any rep, DepartmentAdmin only on reps of their departments, and
      * anyone else only on themselves. For "mark_leave" the rep is json's tech_id; for update and
      * delete it is the stored leave's rep.
      */
     private void checkPostResponsePermission(String action,Long leaveId,JSONObject json)throws Exception{
        
        Vector userRole = apiForm.getUserRoles();
        // A caller with no general roles, acting on an existing leave, may gain DepartmentAdmin
        // through a department shared with the leave's rep; the roles from that department then
        // replace the empty set.
        if(userRole.isEmpty() && leaveId!=null)
        {
            Long userId = apiForm.getUserId();
            ArrayList deptIds = APIV2Util.getInstance().getAssociatedDepartmentIdList4User(userId);
            Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo","LEAVE_ID"),leaveId,QueryConstants.EQUAL);
            DataObject dObj = DataAccess.get("TechLeaveInfo",crit);
            if(!dObj.containsTable("TechLeaveInfo"))
            {
                List messageParams = new LinkedList();
                 messageParams.add("scp.apiv2.module.leave.info");
                 throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error",messageParams);
            }
            Long techId = (Long)dObj.getValue("TechLeaveInfo","TECHNICIAN_ID",crit);
            ArrayList techDeptIds = APIV2Util.getInstance().getAssociatedDepartmentIdList4User(techId);
            // Each shared department is checked in turn, and the roles of the last one that grants
            // DepartmentAdmin are the ones kept.
            for(Object techDept : techDeptIds){
                Long techDeptId = (Long)techDept ;
                if(deptIds.contains(techDeptId))
                {
                    Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userId,techDeptId);
                    if(roleVector.contains("DepartmentAdmin")){
                        userRole = roleVector ;
                    }
                }
            }
        }
        if (!userRole.contains("GlobalAdmin")) {
            Long userId = apiForm.getUserId();
            if (!userRole.contains("DepartmentAdmin")) {
                // A plain rep may create or move a leave only for their own id.
                if ("mark_leave".equals(action)) {
                    Long supportRepId = (Long) json.get("tech_id");
                    if (!userId.equals(supportRepId)) {
                        throw messageUtil.constructSDException("sdp.common.operation.autherror");
                    }
                }
                else if ("update_leave".equals(action) || "delete_leave".equals(action)) {
                    Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo","LEAVE_ID"),leaveId,QueryConstants.EQUAL);
                    DataObject dobj = SchedulerAPIUtil.getInstance().getTechLeaveDataObject(crit);
                    Long supportRepId = (Long)dobj.getValue("TechLeaveInfo","TECHNICIAN_ID",(Criteria)null);
                    if (!userId.equals(supportRepId)) {
                        throw messageUtil.constructSDException("sdp.common.operation.autherror");
                    }
                }
            } else {
                // The map holds the technicians of all of the caller's departments, keyed by id,
                // and the rep must be one of its keys.
                Long[] deptIds = APIV2Util.getInstance().getAssociatedDepartmentForUser(userId);
                HashMap map = APIV2Util.getInstance().getAllTechnician(deptIds);
                Long supportRepId = null;
                if ("mark_leave".equals(action)) {
                    supportRepId = (Long)json.get("tech_id");
                }
                else if ("update_leave".equals(action) || "delete_leave".equals(action)) {
                    Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo","LEAVE_ID"),leaveId,QueryConstants.EQUAL);
                    DataObject dobj = SchedulerAPIUtil.getInstance().getTechLeaveDataObject(crit);
                    supportRepId = (Long)dobj.getValue("TechLeaveInfo","TECHNICIAN_ID",(Criteria)null);
                }
                // When no rep id was found for the action, such as an unmapped action, the check
                // passes without error.
                if(supportRepId!=null)
                {
                    if (!map.containsKey(supportRepId)) {
                        throw messageUtil.constructSDException("sdp.common.operation.autherror");
                    }
                }
            }
        }
    }
}
