/*
 * Reads, saves and deletes leave-type definitions in the LeaveTypeDefinition table through one
 * lazily created instance. The list is built from a name-sorted query into a JSON array and cached
 * under "LEAVE_TYPE_JSON" together with that table name. Saving inserts when the incoming id is
 * empty and otherwise updates the row with that id. Deletion sets ISDELETED instead of removing a
 * row that is still referenced. Save and delete return JSON holding either the record or an
 * "error" message and a "code", and record the outcome in the shared error log with numeric
 * operation and result codes.
 */
package com.calvodex.supportcenter.leave.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveTypeUtil {

	/**
	 * Holds the single instance created on the first getInstance call; getInstance is synchronized
	 * so that concurrent first calls cannot build two.
	 */
	private static LeaveTypeUtil leaveTypeUtil = null;

	private static Logger logger = Logger.getLogger(LeaveTypeUtil.class.getName());

	private LeaveTypeUtil() throws Exception {

	}

	public static synchronized LeaveTypeUtil getInstance() throws Exception {
		if (leaveTypeUtil == null) {
			leaveTypeUtil = new LeaveTypeUtil();
		}
		return leaveTypeUtil;
	}

	/**
	 * Returns the cached array when present. Otherwise it queries LeaveTypeDefinition sorted
	 * ascending by NAME (the true flag), turns each row into an object with id, name, color,
	 * description and is_deleted, and caches the result. When the query finds no rows, an empty
	 * array is returned and nothing is cached, so the next call queries again.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public JSONArray getLeaveTypesListJSON() throws Exception {
		JSONArray json = (JSONArray) CacheUtil.getFromCache("LEAVE_TYPE_JSON");
		if(json == null){
			json = new JSONArray();

			SelectQuery sqi = SelectQueryUtil.getInstance().getLeaveTypeSelectQuery();

			Column leaveNameColumn = Column.getColumn("LeaveTypeDefinition", "NAME", "LeaveName");
			sqi.addSortColumn(new SortColumn (leaveNameColumn, true));
			DataObject leaveTypeDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			if (!leaveTypeDO.isEmpty() && leaveTypeDO.containsTable("LeaveTypeDefinition")) {
				Iterator it = leaveTypeDO.getRows("LeaveTypeDefinition");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					JSONObject jsonObj = new JSONObject();
					Long leaveTypeId = (Long) r.get("LEAVETYPEID");
					String name = (String) r.get("NAME");
					String colorCode = (String) r.get("COLORCODE");
					String desc = (String) r.get("DESCRIPTION");
					
					// ISDELETED must be set on every row, since the Boolean is unboxed into a
					// primitive.
					boolean isDeleted = (Boolean) r.get("ISDELETED");
					jsonObj.put("id",leaveTypeId);
					jsonObj.put("name",name);
					jsonObj.put("color",colorCode);
					jsonObj.put("description",desc);
					jsonObj.put("is_deleted",isDeleted);
					json.put(jsonObj);
				}
				
				// The entry is stored with the list of tables it was read from, here only
				// LeaveTypeDefinition.
				List tableNames = new ArrayList();
				tableNames.add("LeaveTypeDefinition");
				CacheUtil.addToCache("LEAVE_TYPE_JSON", json,tableNames);
			}
		}
		return json;
	}

	/**
	 * Reads name, color, desc and id as strings. An id of "" means insert; any other id must parse
	 * as a Long and names the row to update. On success the input object itself is returned with
	 * id and is_active added. On a DataAccessException it is replaced by an object holding only
	 * "error" and "code".
	 */
	@SuppressWarnings("unused")
	public JSONObject saveLeaveType(JSONObject inputJson) throws Exception {
		// 1 = add, 2 = update
		int actionType = 1;
		// 2 = success, 1 = failure
		int resultType = 2;
		String errCausedBy = "Not Defined";
		String errorLogMsg = "";
		// get throws if a key is absent, and the casts need string values, so the caller must send
		// all four keys, with id as a string such as "" or "12".
		String name = (String) inputJson.get("name");
		String color = (String) inputJson.get("color");
		String desc = (String) inputJson.get("desc");
		String id = (String) inputJson.get("id");
		if ("".equals(id)) {
			try {
				DataObject leaveTypeDobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row leaveTypeDef = new Row("LeaveTypeDefinition");
				leaveTypeDef.set("NAME", name);
				leaveTypeDef.set("COLORCODE", color);
				leaveTypeDef.set("DESCRIPTION", desc);
				leaveTypeDobj.addRow(leaveTypeDef);

				// add returns the stored data, whose row carries the generated LEAVETYPEID. It is
				// written back as a string, so 12 becomes "12", which is the form the update
				// branch expects.
				DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().add(leaveTypeDobj);

				Row row = dObj.getRow("LeaveTypeDefinition");
				Long leaveTypeId = (Long) row.get("LEAVETYPEID");
				inputJson.put("id", leaveTypeId + "");
				// New rows are reported as active; ISDELETED is not set on insert.
				inputJson.put("is_active", true);
				

			} catch (DataAccessException dae) {
				int errorCode = dae.getErrorCode();
				// The numeric error code is mapped to its symbolic name so that a duplicate name
				// can be told apart from other failures. ER_DUP_ENTRY is kept as the returned
				// code; anything else is reported as DEF_ADD.
				ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode) ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode);
				String errorStr = aec.getErrorString();
				if ("ER_DUP_ENTRY".equals(errorStr)) {
					errorLogMsg = "Leave type with same name already exists.";
				} else {
					errorLogMsg = "Error while adding leave type.";
					errorStr = "DEF_ADD";
				}
				logger.log(Level.INFO, "Error while adding leave type  {0}", dae);
				resultType = 1;
				errCausedBy = errorLogMsg + " " + dae.toString();
				// The input is replaced so the caller receives only the error fields.
				inputJson = new JSONObject();
				inputJson.put("error", errorLogMsg);
				inputJson.put("code", errorStr);
			}
		} else {
			try {
				actionType = 2;
				// new Long(id) throws NumberFormatException for a non-numeric id; that is not a
				// DataAccessException, so it leaves this method.
				Criteria crit = new Criteria(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), new Long(id), QueryConstants.EQUAL);
				DataObject leaveTypeDobj = ResourcesUtil.getInstance().getPersistenceRemote().get("LeaveTypeDefinition", crit);
				Row leaveTypeDef = leaveTypeDobj.getRow("LeaveTypeDefinition");
				leaveTypeDef.set("NAME", name);
				leaveTypeDef.set("COLORCODE", color);
				leaveTypeDef.set("DESCRIPTION", desc);
				// is_deleted is optional; without it the stored flag keeps its value and is read
				// back below.
				if(inputJson.has("is_deleted")){
					boolean isDeleted = (Boolean) inputJson.get("is_deleted");
					leaveTypeDef.set("ISDELETED", isDeleted);	
				}
				leaveTypeDobj.updateRow(leaveTypeDef);

				ResourcesUtil.getInstance().getPersistenceRemote().update(leaveTypeDobj);
				
				// is_active comes from the row after the update, so sending is_deleted true
				// returns is_active false.
				boolean isDeleted = (Boolean) leaveTypeDef.get("ISDELETED");
				inputJson.put("is_active", !isDeleted);
			} catch (DataAccessException dae) {
				int errorCode = dae.getErrorCode();
				ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode) (ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode));
				String errorStr = aec.getErrorString();

				if ("ER_DUP_ENTRY".equals(errorStr)) {
					errorLogMsg = "Leave type with same name already exists.";
				} else {
					errorLogMsg = "Error while updating leave type.";
					errorStr = "DEF_UPDATE";
				}

				resultType = 1;
				errCausedBy = errorLogMsg + " " + dae.toString();
				inputJson = new JSONObject();
				inputJson.put("error", errorLogMsg);
				inputJson.put("code", errorStr);

			}
		}
		
		// Logged on both success and failure. operation is 1 for add or 2 for update, and
		// typeOfInfo is 2 for success or 1 for failure.
		HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
		errMsgMap.put("name",name);
		errMsgMap.put("module","Admin");
		errMsgMap.put("subModule","Leave Type");
		errMsgMap.put("probCause",errCausedBy);
		errMsgMap.put("operation",actionType);
		errMsgMap.put("typeOfInfo",resultType);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		return inputJson;
	}

	/**
	 * Looks up the row first to capture its name, then deletes by the same criteria and returns
	 * {"id": id}. A row that is still referenced is flagged ISDELETED instead and reported with
	 * code ER_ROW_IS_REFERENCED and resultType 3. A missing row gives code ER_NO_DATA_EXISTS, and
	 * other data errors give DEF_DEL with resultType 1.
	 */
	public JSONObject deleteLeaveType(String id) throws Exception {
		JSONObject jsonObj = new JSONObject();
		// 2 = success, 1 = failure, 3 = marked as deleted instead of removed
		int resultType = 2;
		String errCausedBy = "Not Defined";
		String errorLogMsg = "";
		String leaveTypeName = "";
		// Built before the try, so a non-numeric id throws NumberFormatException to the caller
		// instead of reaching the handlers below.
		Criteria crit = new Criteria(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), new Long(id), QueryConstants.EQUAL);
		try {
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get("LeaveTypeDefinition", crit);
			Row row = dObj.getRow("LeaveTypeDefinition");
			// The name is read before deleting because the log entry at the end is written only
			// when it is non-empty.
			leaveTypeName = (String)row.get("NAME");
			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			jsonObj.put("id", id);
		} catch (DataAccessException dae) {
			jsonObj = new JSONObject();
			String errorStr = ServiceDeskUtil.getInstance().getAdventNetErrorString(dae.getErrorCode());
			if ("ER_ROW_IS_REFERENCED".equals(errorStr)) {
				try {
					// The row stays in the table with ISDELETED true, which getLeaveTypesListJSON
					// then reports as is_deleted. If this update itself fails, the code becomes
					// DEF_UPDATE.
					DBUtilities.getInstance().updateColumnStatus("LeaveTypeDefinition", "ISDELETED", Boolean.valueOf(true), crit);
					resultType = 3;
					errorLogMsg = "Leave type is being used by module. Hence cannot be delete it from database. But it has been marked as not for further usage.";
					errCausedBy = errorLogMsg;
				} catch (Exception ee) {
					errorStr = "DEF_UPDATE";
					errorLogMsg = "Error occurred while updating leave type";
					logger.log(Level.INFO, "Exception occurred while updating leave type.  {0}", ee);
					errCausedBy = dae.toString();
				}
			} else if ("ER_NO_DATA_EXISTS".equals(errorStr)) {
				errorLogMsg = "The leave type does not exists in the system.  Probably it could have been deleted.";
				errCausedBy = dae.toString();
			} else {
				errorStr = "DEF_DEL";
				errorLogMsg = "Error occurred while deleting leave type";
				resultType = 1;
			}
			jsonObj.put("error", errorLogMsg);
			jsonObj.put("code", errorStr);

		}catch (Exception e) {
			jsonObj = new JSONObject();
			String errorStr = "DEF_DEL";
			errorLogMsg = "Error occurred while deleting leave type";
			resultType = 1;
			logger.log(Level.INFO, "Exception occurred while deleting leave type.  {0}", e);
			errCausedBy = e.toString();
			jsonObj.put("error", errorLogMsg);
			jsonObj.put("code", errorStr);
		}
		
		// The log entry needs the name, so it is skipped whenever the lookup failed before NAME
		// was read, for example when the row does not exist.
		if(!"".equals(leaveTypeName)){
			HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
			errMsgMap.put("id",id);
			errMsgMap.put("name",leaveTypeName);
			errMsgMap.put("module","Admin");
			errMsgMap.put("subModule","Leave Type");
			errMsgMap.put("probCause",errCausedBy);
			// Operation 3 marks a delete, alongside 1 for add and 2 for update in saveLeaveType.
			errMsgMap.put("operation",3);
			errMsgMap.put("typeOfInfo",resultType);
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		}
		return jsonObj;
	}

}
