/*
 * Answers department requests in API v2 for administrators by fetching one department, listing
 * departments, or listing deleted ones. performOperation turns the first entity input into a
 * request, stamps it with the action from getSubmitAction and the entity id, and hands it to
 * processRequest, which checks the caller's role and dispatches on that action. Both listing paths
 * build one query that joins the caller's department-user rows to department roles and
 * departments, then share getDeptArray with the single fetch to turn Department rows into JSON.
 * Results and status messages are written to apiForm rather than returned.
 */
package com.calvodex.supportcenter.apiv2.executer.department;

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
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.constants.APIFieldTypeConstants;
import com.calvodex.supportcenter.apiv2.constants.APIV2Constants;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentExecuter extends APIV2ModuleExecutor {
	private static Logger logger = Logger.getLogger(DepartmentExecuter.class.getName());
	/**
	 * Set by getArchievedDept before it calls getDeptList, which then adds the ISDELETED = true
	 * filter; nothing here resets it, so it stays on for later list calls on the same instance.
	 */
	private boolean listArchived = false;

	public DepartmentExecuter(APIV2Form apiForm) {
		super(apiForm);
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "department";
	}

	@Override
	public List<String> getMandatoryInputFields() throws Exception {
		// No input field is required for any operation.
		List<String> mandatoryFields = new ArrayList<String>();
		return mandatoryFields;
	}

	@Override
	public Object performOperation() throws APIV2Exception, Exception {
		// Only the first entity input, index 0, is read.
		RequestWrapper request = APIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		request.setAttribute("action", this.getSubmitAction());
		// The entity id, when present, becomes department_id, which getDept later parses as a
		// Long.
		if(apiForm.getEntityID()!=null) {
			request.setAttribute("department_id", apiForm.getEntityID());
		}
		processRequest(request);
		return null;
	}

	@Override
	public String[] getDefaultFields() {
		// getDeptArray always emits id, name and is_default whatever fields are required, and adds
		// description, is_active, created_by and created_date only when they appear in
		// apiForm.getFieldsRequired().
		String[] fields = { "id", "name", "description", "is_active", "created_date", "created_by" };
		return fields;
	}

	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();

		attributeToType.put("id", APIFieldTypeConstants.INTEGER);
		attributeToType.put("name", APIFieldTypeConstants.STRING);
		attributeToType.put("description", APIFieldTypeConstants.STRING);
		attributeToType.put("is_active", APIFieldTypeConstants.STRING);
		attributeToType.put("created_date", APIFieldTypeConstants.DATETIME);
		attributeToType.put("created_by", APIFieldTypeConstants.USER);

		return attributeToType;
	}

	@Override
	public Map<String, String> getAllowedSearchFields() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// Each search key here has a matching entry in the two token maps below, which resolve id,
		// name and is_deleted to columns of the Department table.
		map.put("id", APIFieldTypeConstants.LONG_ARRAY);
		map.put("name", APIFieldTypeConstants.STRING_ARRAY);
		map.put("is_deleted", APIFieldTypeConstants.BOOLEAN);
		return map;
	}

	@Override
	public Map<String, Boolean> getAllowedSortFields() throws Exception {
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		// id and name are the sortable fields.
		map.put("id", true);
		map.put("name", true);
		return map;
	}

	@Override
	public HashMap<String, String> getTokenNColumnMap4Search() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "DEPARTMENTID");
		map.put("name", "DEPARTMENTNAME");
		map.put("is_deleted", "ISDELETED");
		return map;
	}

	@Override
	public HashMap<String, String> getTokenNTableMap4Search() throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "Department");
		map.put("name", "Department");
		map.put("is_deleted", "Department");
		return map;
	}

	@Override
	public String getSubmitAction() throws Exception {
		Map action = new HashMap();
		action.put(APIV2Constants.ADD, "add");
		action.put(APIV2Constants.GET, "get");
		action.put(APIV2Constants.UPDATE, "update");
		action.put(APIV2Constants.DELETE, "delete");
		action.put(APIV2Constants.GET_ALL, "list");
		// A sophisticated operation of archived_department overrides the operation name; any other
		// value, including null, falls back to the table, and an operation missing from it yields
		// null, which matches no branch in processRequest.
		String otherOperation = apiForm.getSophisticatedOperation();
		if("archived_department".equals(otherOperation)) {
			return otherOperation;
		}
		return (String) action.get(apiForm.getOperationName()); 
	}

	private void processRequest(RequestWrapper request) throws Exception {
		// The role check runs before dispatch, so even an unrecognized action fails for a caller
		// lacking the GlobalAdmin or SDAdmin role.
		checkModuleActionPermission();
		String action = request.getParameter("action");
		if ("list".equals(action)) {
			getAllDept(request);
		} else if ("get".equals(action)) {
			getDept(request);
		}else if ("archived_department".equals(action)) {
			getArchievedDept(request);
		}

	}
	
	public void checkModuleActionPermission() throws Exception{
		// Roles and sub-roles are looked up for the calling user within the form's department;
		// holding either admin role is enough to pass.
		Vector userRole = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(apiForm.getUserId(), apiForm.getDeptId());
		if(!userRole.contains("GlobalAdmin") && !userRole.contains("SDAdmin")){
			throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
		}
	}

	private void getAllDept(RequestWrapper request) throws Exception {

		JSONArray array = getDeptList();
		apiForm.addOutput("departments", array);

		List messageArgs = new LinkedList();
		messageArgs.add("sdp.requests.common.dept");
		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.getall.success", messageArgs));
		// The status key is "0" here, unlike getDept, which passes the department id; an empty
		// list still reports success.
		apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));
	}
	
	/**
	 * Uses the list query restricted to deleted departments, with the same output shape.
	 */
	private void getArchievedDept(RequestWrapper request) throws Exception {

		// Must precede getDeptList, which reads this flag to restrict the query to deleted
		// departments.
		listArchived = true;
		JSONArray array = getDeptList();
		apiForm.addOutput("departments", array);

		List messageArgs = new LinkedList();
		messageArgs.add("sdp.requests.common.dept");
		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.getall.success", messageArgs));
		apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));
	}

	private JSONArray getDeptList() throws Exception {

				// Looks up the ROLE_ID of the DepartmentAdmin role so the list can be limited to
				// departments where the caller holds that role.
				Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", QueryConstants.EQUAL);
				Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("DepartmentUser"));
				// Left joins keep DepartmentUser as the base table; the USERID and ROLEID criteria
				// below then drop rows without a matching role, so a department appears only where
				// the caller is its department admin.
				Join join = new Join("DepartmentUser", "User_DepartmentRoles", new String[] { "DEPARTMENTUSERID" }, new String[] { "DEPARTMENTUSERID" }, Join.LEFT_JOIN);
				sqi.addJoin(join);
				join = new Join("DepartmentUser", "Department", new String[] { "DEPARTMENTID" }, new String[] { "DEPARTMENTID" }, Join.LEFT_JOIN);
				sqi.addJoin(join);
				sqi.addSelectColumn(Column.getColumn("Department", "*"));
				sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
				sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));
				sqi.addSelectColumn(Column.getColumn("User_DepartmentRoles", "USER_DEPARTMENTROLESID"));
				sqi.addSelectColumn(Column.getColumn("User_DepartmentRoles", "ROLEID"));
				
				// Client search filters and sort order come from the form; a null search criteria
				// is handled below by using the user criteria alone.
				Criteria crit = APIV2Util.getInstance().getSearchCriteria(apiForm);
				sqi = APIV2Util.getInstance().addSortOrder2SQI(apiForm, sqi);
				// the internal configuration department is never listed
				Criteria criteria = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), "SCPConfigDept", QueryConstants.NOT_EQUAL);
				Criteria userCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), apiForm.getUserId(), QueryConstants.EQUAL);
				userCrit = userCrit.and(new Criteria(Column.getColumn("User_DepartmentRoles", "ROLEID"), deptAdminroleID, QueryConstants.EQUAL));
				userCrit = userCrit.and(criteria);
				// With listArchived set, only departments whose ISDELETED is true are kept;
				// otherwise no ISDELETED filter is added here, so the plain list includes deleted
				// departments unless the client searches on is_deleted.
				if (listArchived) {
					userCrit = userCrit.and(new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL));
				}
				if(crit != null) {
					crit = crit.and(userCrit);
				}else {
					crit = userCrit;
				}
				
				sqi.setCriteria(crit);
				DataObject dObj = DataAccess.get(sqi);
				APIV2Util.getInstance().processListConfElements(apiForm, sqi, "Department", dObj);
				// Passing false skips the time-zone block, since this query selects nothing from
				// TimeZoneDefinition.
				JSONArray array = getDeptArray(dObj, false);
				return array;
		
	}

	/**
	 * Converts every Department row in dObj to JSON in row order; ids are written as strings, so
	 * 42 becomes "42", and is_default compares each id with the system default department id.
	 */
	private JSONArray getDeptArray(DataObject dObj, boolean isNotList) throws Exception {
		JSONArray array = new JSONArray();
		List requiredFields = apiForm.getFieldsRequired();
		Long defaltDeptId = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
		Iterator itr = dObj.getRows("Department");
		while (itr.hasNext()) {
			Row deptRow = (Row) itr.next();

			JSONObject json = new JSONObject();

			Long deptId = (Long) deptRow.get("DEPARTMENTID");
			String name = (String) deptRow.get("DEPARTMENTNAME");

			json.put("id", deptId + "");
			json.put("name", name);
			json.put("is_default", (deptId.equals(defaltDeptId)));

			if (requiredFields.contains("description")) {
				String desc = (String) deptRow.get("DESCRIPTION");
				json.put("description", desc);
			}

			if (requiredFields.contains("is_active")) {
				// Unboxing requires a non-null ISDELETED, since a null here throws
				// NullPointerException; is_active is its negation, so a deleted department shows
				// false.
				boolean isDeleted = (Boolean) deptRow.get("ISDELETED");
				json.put("is_active", !isDeleted);
			}

			if (requiredFields.contains("created_by")) {
				Long createdBy = (Long) deptRow.get("CREATEDBY");
				// Each row that needs created_by triggers a separate lookup of the creator's
				// FIRST_NAME in AaaUser.
				Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), createdBy, QueryConstants.EQUAL);
				String userName = (String) DBUtilities.getInstance().getResultObject("AaaUser", crit, "FIRST_NAME");

				JSONObject createdbyJson = new JSONObject();
				createdbyJson.put("id", createdBy + "");
				createdbyJson.put("name", userName);
				json.put("created_by", createdbyJson);
			}

			if (requiredFields.contains("created_date")) {
				Long createdTime = (Long) deptRow.get("CREATEDDATE");
				// The stored CREATEDDATE Long is formatted for the requesting user by
				// getDateAsJson.
				json.put("created_date", APIV2Util.getInstance().getDateAsJson(createdTime, this.apiForm.getUserId()));
			}

			if (isNotList) {
				// Only the single-department path joins TimeZoneDefinition; when dObj holds no row
				// of that table, time_zone is written as JSON null.
				if (dObj.containsTable("TimeZoneDefinition")) {
					Row tzRow = dObj.getRow("TimeZoneDefinition");

					Long tzId = (Long) tzRow.get("TIMEZONEID");
					String tzName = (String) tzRow.get("DISPLAYNAME");
					JSONObject tzJson = new JSONObject();
					tzJson.put("id", tzId + "");
					tzJson.put("name", tzName);
					json.put("time_zone", tzJson);
				} else {
					json.put("time_zone", JSONObject.NULL);
				}
			}

			array.put(json);
		}

		return array;
	}

	private void getDept(RequestWrapper request) throws Exception {
		// department_id was set by performOperation from the entity id; a missing or non-numeric
		// value makes this constructor throw NumberFormatException.
		Long deptId = new Long(request.getParameter("department_id"));
		SelectQuery sq = new SelectQueryImpl(new Table("Department"));
		Join join = new Join("Department", "TimeZoneDefinition", new String[] { "TIMEZONEID" }, new String[] { "TIMEZONEID" }, Join.LEFT_JOIN);
		sq.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("Department", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
		// Deleted departments are excluded, so fetching an archived id ends in the not-found error
		// below.
		crit = crit.and(new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));

		sq.setCriteria(crit);

		sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));
		sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTNAME"));
		sq.addSelectColumn(Column.getColumn("Department", "CREATEDBY"));
		sq.addSelectColumn(Column.getColumn("Department", "CREATEDDATE"));
		sq.addSelectColumn(Column.getColumn("Department", "DESCRIPTION"));
		sq.addSelectColumn(Column.getColumn("Department", "ISDELETED"));
		sq.addSelectColumn(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"));
		sq.addSelectColumn(Column.getColumn("TimeZoneDefinition", "DISPLAYNAME"));

		DataObject dObj = DataAccess.get(sq);

		List messageArgs = new LinkedList();
		messageArgs.add("sdp.requests.common.dept");

		JSONArray array = getDeptArray(dObj, true);

		// No matching row means the id is unknown or deleted; this throws instead of returning an
		// empty array.
		if (array.length() < 1) {
			throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageArgs);
		}
		apiForm.addOutput("departments", array);

		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.view.success", messageArgs));
		apiForm.addOperationStatus(deptId.toString(), request.getAttribute("StatusMessage"));
	}
}
