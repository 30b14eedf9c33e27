/*
 * Handles technician leave records. It adds or updates a leave together with its list of
 * technicians to notify, deletes a leave, and lists leaves as JSON for API callers. A leave is a
 * TechLeaveInfo row that may point, through ESCALATETOID, to an EscalateToMediator row; the
 * notified users are EscalateToN rows under that mediator. For listing, getLeaveList turns the
 * request's search fields into a filter object with processLeaveListInput. getLeaveDetails then
 * builds criteria, using getTimeCriteriaWithCase to match leaves that overlap a date window, runs
 * the shared query from getTechLeaveSQI, and reads each requested field from the joined rows. The
 * only state shared across calls is the lazily created single instance.
 */
package com.calvodex.supportcenter.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerAPIUtil {

	/**
	 * Holds the single instance; it is null until the first getInstance call.
	 */
	private static SchedulerAPIUtil schedulerUtil = null;
	private static Logger logger = Logger.getLogger(SchedulerAPIUtil.class.getName());

	private SchedulerAPIUtil() throws Exception {

	}

	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance;
	 * every call after the first returns the same object.
	 */
	public static synchronized SchedulerAPIUtil getInstance() throws Exception {
		if (schedulerUtil == null) {
			schedulerUtil = new SchedulerAPIUtil();
		}
		return schedulerUtil;
	}

	/**
	 * Builds the leave query around TechLeaveInfo. SDUser and AaaUser are joined three times under
	 * separate aliases, so that callers' criteria and the row lookups can name them: creator for
	 * the user who entered the leave, aaaAlias1 for the technician on leave, and backUpTech for
	 * the notified users. The DepartmentUser join lets callers filter by department. Leaves
	 * without a leave type, creator or notify list still appear, because those joins are left
	 * joins.
	 */
	public SelectQueryImpl getTechLeaveSQI(Criteria crit) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("TechLeaveInfo"));
		Join join = new Join("TechLeaveInfo", "LeaveTypeDefinition", new String[] { "LEAVETYPEID" },
				new String[] { "LEAVETYPEID" }, Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("TechLeaveInfo", "SDUser", new String[] { "CREATED_BY" }, new String[] { "USERID" },
				"TechLeaveInfo", "sdAlias", Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, "sdAlias", "creator",
				Join.LEFT_JOIN);
		sqi.addJoin(join);
		// This is the only inner join, so a leave whose TECHNICIAN_ID has no matching SDUser row
		// is dropped from every result.
		join = new Join("TechLeaveInfo", "SDUser", new String[] { "TECHNICIAN_ID" }, new String[] { "USERID" },
				"TechLeaveInfo", "sdAlias1", Join.INNER_JOIN);
		sqi.addJoin(join);
		join = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, "sdAlias1",
				"aaaAlias1", Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("SDUser", "DepartmentUser", new String[] { "USERID" }, new String[] { "USERID" }, "sdAlias1",
				"DepartmentUser", Join.LEFT_JOIN);
		sqi.addJoin(join);
		// The chain runs from TechLeaveInfo to EscalateToMediator, then to EscalateToN, then
		// through SDUser (sdAlias2) to AaaUser (backUpTech). This yields one row per notified
		// user, all under the same mediator id.
		join = new Join("TechLeaveInfo", "EscalateToMediator", new String[] { "ESCALATETOID" },
				new String[] { "ESCALATETOID" }, Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("EscalateToMediator", "EscalateToN", new String[] { "ESCALATETOID" },
				new String[] { "ESCALATETOID" }, Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("EscalateToN", "SDUser", new String[] { "USERID" }, new String[] { "USERID" }, "EscalateToN",
				"sdAlias2", Join.LEFT_JOIN);
		sqi.addJoin(join);
		join = new Join("SDUser", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, "sdAlias2",
				"backUpTech", Join.LEFT_JOIN);
		sqi.addJoin(join);
		// The criteria may reference any alias set up above, for example aaaAlias1.USER_ID or
		// DepartmentUser.DEPARTMENTID as getLeaveDetails does.
		sqi.setCriteria(crit);
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "LEAVE_ID"));
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "CREATED_BY"));
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "COMMENTS"));
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "START_DATE"));
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "END_DATE"));
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "TECHNICIAN_ID"));
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "LEAVETYPEID"));
		sqi.addSelectColumn(Column.getColumn("TechLeaveInfo", "ESCALATETOID"));
		sqi.addSelectColumn(Column.getColumn("creator", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("creator", "FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("aaaAlias1", "USER_ID"));
		Column userNameCol = Column.getColumn("aaaAlias1", "FIRST_NAME");
		sqi.addSelectColumn(userNameCol);
		// Results come back ordered by the technician's first name, ascending.
		sqi.addSortColumn(new SortColumn(userNameCol, true));
		sqi.addSelectColumn(Column.getColumn("backUpTech", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("backUpTech", "FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"));
		sqi.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "NAME"));
		sqi.addSelectColumn(Column.getColumn("LeaveTypeDefinition", "COLORCODE"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "ESCALATETOID"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETOID"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
		return sqi;
	}

	/**
	 * Runs the query in a single call; the returned DataObject holds the rows of each joined table
	 * and alias, which getLeaveDetails then searches in memory.
	 */
	public DataObject getTechLeaveDataObject(Criteria crit) throws Exception {
		SelectQueryImpl sqi = getTechLeaveSQI(crit);
		DataObject dObj = DataAccess.get(sqi);
		return dObj;
	}
	/**
	 * The task query is built by ActivityUtil; this method only runs it.
	 */
	public DataObject getTaskDataObject(Criteria crit) throws Exception {
		SelectQueryImpl sqi = ActivityUtil.getInstance().getTaskSelectQuery(crit);
		DataObject dObj = DataAccess.get(sqi);
		return dObj;
	}

	/**
	 * Adds a leave, or updates one when the input has "id", and returns the DataObject produced by
	 * ResourcesUtil. The caller identifies people either by ids or by first names. The method
	 * returns null if a DataAccessException or NumberFormatException is caught; other exceptions
	 * propagate to the caller.
	 */
	public DataObject markLeave(JSONObject inputObj) throws Exception {
		String backUpTechIds = "";
		Long techId, createdById, leaveTypeId;
		// In the id form, tech_id, created_by_id and leave_type_id must be Long values, and
		// notify_id is a comma-separated string of user ids that may be empty.
		if (inputObj.has("tech_id")) {
			techId = (Long) inputObj.get("tech_id");
			createdById = (Long) inputObj.get("created_by_id");
			backUpTechIds = (String) inputObj.get("notify_id");
			leaveTypeId = (Long) inputObj.get("leave_type_id");

		}
		else {
			// In the name form, a single query fetches every needed AaaUser row by first name.
			// With notify_names "A,B", tech "C" and creator "D", techArray becomes [A, B, C, D];
			// the individual rows are then picked out of that one result in memory.
			String techName = (String) inputObj.get("tech_name");
			String creatorName = (String) inputObj.get("created_by_name");
			String notifyNames = (String) inputObj.get("notify_names");
			String[] notifyNamesArray = notifyNames.split(",");
			int len = notifyNamesArray.length;
			String[] techArray = new String[len + 2];
			System.arraycopy(notifyNamesArray, 0, techArray, 0, len);
			techArray[len] = techName;
			techArray[len + 1] = creatorName;
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), techArray, QueryConstants.IN);
			DataObject dObj = DataAccess.get("AaaUser", crit);
			crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), techName, QueryConstants.EQUAL);
			Row row = dObj.getRow("AaaUser", crit);
			Long userId = (Long) row.get("USER_ID");
			techId = userId;
			crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), creatorName, QueryConstants.EQUAL);
			row = dObj.getRow("AaaUser", crit);
			createdById = (Long) row.get("USER_ID");
			// An empty notify_names skips the lookup, so backUpTechIds stays empty and no notify
			// rows are built later.
			if (!"".equals(notifyNames)) {
				crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), notifyNamesArray, QueryConstants.IN);
				Iterator itr = dObj.getRows("AaaUser", crit);
				while (itr.hasNext()) {
					row = (Row) itr.next();
					userId = (Long) row.get("USER_ID");
					// Each id is prefixed with a comma, and the leading comma is stripped
					// afterwards. For example, ids 5 and 9 produce ",5,9" and then "5,9".
					backUpTechIds = backUpTechIds + "," + userId;
				}
				if (!"".equals(backUpTechIds)) {
					backUpTechIds = backUpTechIds.substring(1);
				}
			}
			String leaveTypeName = (String) inputObj.get("leave_type_name");
			// The leave type is resolved by its NAME, and the first row returned is used.
			crit = new Criteria(Column.getColumn("LeaveTypeDefinition", "NAME"), leaveTypeName, QueryConstants.EQUAL);
			dObj = DataAccess.get("LeaveTypeDefinition", crit);
			row = dObj.getRow("LeaveTypeDefinition");
			leaveTypeId = (Long) row.get("LEAVETYPEID");
		}
		String timeZoneCode = ServiceDeskUtil.getUserTimeZone(techId);
		TimeZone.getTimeZone(timeZoneCode);
		long startTime = (Long) inputObj.get("start_date");
		long endTime = (Long) inputObj.get("end_date");
		String comment = (String) inputObj.get("desc");
		Long updateId = null;
		// Whether "id" is present chooses between the add branch and the update branch below.
		if (inputObj.has("id")) {
			updateId = (Long) inputObj.get("id");
		}
		// An empty string splits into one empty element, which both loops below skip.
		String[] backUpIds = backUpTechIds.split(",");
		boolean isNotifyRowAdded = false;
		if (updateId == null) {
			try {
				DataObject dobj = DataAccess.constructDataObject();
				// A new mediator row is created first because its ESCALATETOID is read and copied
				// into each EscalateToN row and into the leave row. All of these rows are then
				// saved together in one DataObject.
				Row escMediatorRow = new Row("EscalateToMediator");
				dobj.addRow(escMediatorRow);
				String supportRepId = techId.toString();
				for (String backUpId : backUpIds) {
					// The technician on leave is never added to their own notify list, and empty
					// entries are ignored. For example, with tech 7 and ids "7,12", only 12 gets
					// an EscalateToN row.
					if (!backUpId.equals(supportRepId) && !"".equals(backUpId)) {
						Row escalateToNRow = new Row("EscalateToN");
						escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
						// A non-numeric id makes new Long throw NumberFormatException; the catch
						// below handles it, so nothing is added and the method returns null.
						escalateToNRow.set("USERID", new Long(backUpId));
						dobj.addRow(escalateToNRow);
						isNotifyRowAdded = true;
					}
				}
				Row techLeaveInfoRow = new Row("TechLeaveInfo");
				techLeaveInfoRow.set("TECHNICIAN_ID", techId);
				techLeaveInfoRow.set("START_DATE", startTime);
				techLeaveInfoRow.set("END_DATE", endTime);
				techLeaveInfoRow.set("CREATED_BY", createdById);
				techLeaveInfoRow.set("CREATED_DATE", System.currentTimeMillis());
				techLeaveInfoRow.set("COMMENTS", comment);
				techLeaveInfoRow.set("LEAVETYPEID", leaveTypeId);
				// The leave is linked to the mediator only when at least one notify row was added;
				// otherwise its ESCALATETOID is left unset.
				if (isNotifyRowAdded) {
					techLeaveInfoRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				}
				dobj.addRow(techLeaveInfoRow);
				logger.log(Level.INFO, "adding leave for user  {0}", techId);
				// The add persists the mediator, notify and leave rows in a single call.
				return ResourcesUtil.getInstance().add(dobj);
			}
			catch (DataAccessException e) {
				logger.log(Level.INFO, "Data Access Exception while add marking leave   {0}", e);
			}
			catch (NumberFormatException e) {
				logger.log(Level.INFO, "Number Format Exception while add marking leave   {0}", e);
			}
			return null;
		}
		else {
			// Loads the existing leave together with its current mediator and notify rows, so that
			// the old notify list can be replaced within the same DataObject.
			Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo", "LEAVE_ID"), updateId, QueryConstants.EQUAL);
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("TechLeaveInfo"));
			Join join = new Join("TechLeaveInfo", "EscalateToMediator", new String[] { "ESCALATETOID" },
					new String[] { "ESCALATETOID" }, Join.LEFT_JOIN);
			sqi.addJoin(join);
			join = new Join("EscalateToMediator", "EscalateToN", new String[] { "ESCALATETOID" },
					new String[] { "ESCALATETOID" }, Join.LEFT_JOIN);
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
			try {
				// If the leave already has a mediator, its notify rows are removed from the
				// DataObject, and a new mediator row receives the rebuilt list.
				Row escMediatorRow = dobj.getRow("EscalateToMediator");
				if (escMediatorRow != null) {
					Long escalateToId = (Long) escMediatorRow.get("ESCALATETOID");
					crit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToId,
							QueryConstants.EQUAL);
					dobj.deleteRows("EscalateToN", crit);
				}
				escMediatorRow = new Row("EscalateToMediator");
				dobj.addRow(escMediatorRow);
				String supportRepId = techId.toString();
				for (String backUpId : backUpIds) {
					if (!backUpId.equals(supportRepId) && !"".equals(backUpId)) {
						Row escalateToNRow = new Row("EscalateToN");
						escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
						escalateToNRow.set("USERID", new Long(backUpId));
						dobj.addRow(escalateToNRow);
						isNotifyRowAdded = true;
					}
				}
				Row techLeaveInfoRow = dobj.getRow("TechLeaveInfo");
				techLeaveInfoRow.set("TECHNICIAN_ID", techId);
				techLeaveInfoRow.set("START_DATE", startTime);
				techLeaveInfoRow.set("END_DATE", endTime);
				// On update, CREATED_BY is overwritten with the resolved creator, while
				// CREATED_DATE is left unchanged.
				techLeaveInfoRow.set("CREATED_BY", createdById);
				techLeaveInfoRow.set("COMMENTS", comment);
				techLeaveInfoRow.set("LEAVETYPEID", leaveTypeId);
				if (isNotifyRowAdded) {
					techLeaveInfoRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				}
				dobj.updateRow(techLeaveInfoRow);
				logger.log(Level.INFO, "updating leave for user  {0}", techId);
				// The update writes back the rows that were added, removed and changed in dobj.
				return ResourcesUtil.getInstance().update(dobj);
			}
			catch (DataAccessException e) {
				logger.log(Level.INFO, "Data Access Exception while update mark leave   {0}", e);
			}
			catch (NumberFormatException e) {
				logger.log(Level.INFO, "Number Format Exception while update mark leave   {0}", e);
			}
		}
		// Reached only when the update branch caught one of the two exceptions above.
		return null;
	}

	/**
	 * Deletes one leave. Here "id" must be an Integer, unlike the Long ids the other methods read.
	 * The leave is loaded first because its ESCALATETOID is needed to remove the mediator after
	 * the leave row is gone. The method returns true whenever the steps finish without a caught
	 * exception.
	 */
	public boolean deleteTechLeave(JSONObject inputObj) throws Exception {
		int id = (Integer) inputObj.get("id");
		boolean isDeleted = false;
		Long escalateToId = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("TechLeaveInfo", "LEAVE_ID"), new Long(id),
					QueryConstants.EQUAL);
			DataObject dObj = getTechLeaveDataObject(crit);
			// If no leave matched, escalateToId stays null, so only the TechLeaveInfo delete is
			// issued.
			if (dObj.containsTable("TechLeaveInfo")) {
				Row techLeaveRow = dObj.getRow("TechLeaveInfo");
				escalateToId = (Long) techLeaveRow.get("ESCALATETOID");
			}
			DataAccess.delete("TechLeaveInfo", crit);
			if (escalateToId != null) {
				crit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToId,
						QueryConstants.EQUAL);
				DataAccess.delete("EscalateToMediator", crit);
			}
			isDeleted = true;
		}
		catch (NumberFormatException e) {
			logger.log(Level.INFO, "Number Format Exception while deleting leave  {0}", e);
		}
		catch (DataAccessException e) {
			logger.log(Level.INFO, "Data Access Exception while deleting leave  {0}", e);
		}
		return isDeleted;
	}

	/**
	 * Returns one JSON object per leave. With "id" it matches that single leave. Otherwise it
	 * matches leaves overlapping start_date to end_date, narrowed by the first filter present in
	 * this order: group.id, group.name, support_rep.id, support_rep.name. When none of these
	 * applies, it narrows to the calling user. Each result holds "id" plus only the fields named
	 * in required_fields.
	 */
	public JSONArray getLeaveDetails(JSONObject inputObj, APIV2Form apiForm) throws Exception {
		String dateFormat = "dd MMM yyyy";
		JSONArray resultArray = new JSONArray();
		Criteria crit;
		if (inputObj.has("id")) {
			Long id = (Long) inputObj.get("id");
			crit = new Criteria(Column.getColumn("TechLeaveInfo", "LEAVE_ID"), id, QueryConstants.EQUAL);
		}
		else {
			Long start_Time = (Long) inputObj.get("start_date");
			Long end_Time = (Long) inputObj.get("end_date");
			Long[] time = { start_Time, end_Time };
			crit = getTimeCriteriaWithCase(time, "TechLeaveInfo", "START_DATE", "END_DATE");
			boolean isUserFilterPresent = false;
			// group.id may come as any JSON type and is parsed through its string form. A value of
			// 0 or less adds no technician restriction but still counts as a user filter, so
			// leaves of every technician in the range are returned.
			if (inputObj.has("group.id")) {
				Object groupObj = inputObj.get("group.id");
				Long group = new Long(groupObj + "");
				if (group > 0) {
					String grpId = group + "";
					Hashtable hash = ServiceDeskUtil.getInstance().getQueueTechnicians(grpId);
					int i = 0;
					Long[] techArr = new Long[hash.size()];
					Set<Long> keys = hash.keySet();
					for (Long id : keys) {
						techArr[i] = id;
						i++;
					}
					crit = crit.and(
							new Criteria(Column.getColumn("TechLeaveInfo", "TECHNICIAN_ID"), techArr, QueryConstants.IN));
				}
				isUserFilterPresent = true;
			}
			else if (inputObj.has("group.name")) {
				String groupName = (String) inputObj.get("group.name");
				HashMap map = APIV2Util.getInstance().getQueueTechnicians(groupName);
				int i = 0;
				Long[] techArr = new Long[map.size()];
				Set<Long> keys = map.keySet();
				for (Long id : keys) {
					techArr[i] = id;
					i++;
				}
				crit = crit.and(
						new Criteria(Column.getColumn("TechLeaveInfo", "TECHNICIAN_ID"), techArr, QueryConstants.IN));

				isUserFilterPresent = true;
			}
			else if (inputObj.has("support_rep.id")) {
				JSONArray arr = (JSONArray) inputObj.get("support_rep.id");
				int len = arr.length();
				ArrayList idList = new ArrayList();
				for (int i = 0; i < len; i++) {
					Object idObj = arr.get(i);
					Long id = new Long(idObj + "");
					idList.add(id);
				}
				if (!idList.isEmpty()) {
					crit = crit
							.and(new Criteria(Column.getColumn("aaaAlias1", "USER_ID"), idList.toArray(), QueryConstants.IN));
					isUserFilterPresent = true;
				}
			}
			else if (inputObj.has("support_rep.name")) {
				JSONArray arr = (JSONArray) inputObj.get("support_rep.name");
				int len = arr.length();
				ArrayList nameList = new ArrayList();
				for (int i = 0; i < len; i++) {
					String name = (String) arr.get(i);
					nameList.add(name);
				}
				if (!nameList.isEmpty()) {
					crit = crit.and(new Criteria(Column.getColumn("aaaAlias1", "FIRST_NAME"), nameList.toArray(),
							QueryConstants.IN, false));
					isUserFilterPresent = true;
				}
			}

			// Without any group or support rep filter, only the calling user's own leaves are
			// listed.
			if (!isUserFilterPresent) {
				crit = crit
						.and(new Criteria(Column.getColumn("aaaAlias1", "USER_ID"), apiForm.getUserId(), QueryConstants.EQUAL));
			}
		}

		// Restricts results to technicians in the departments associated with user_id.
		// getLeaveList always supplies user_id, so list requests always apply this restriction.
		if (inputObj.has("user_id")) {
			Long userId = (Long) inputObj.get("user_id");
			Long[] deptIds = APIV2Util.getInstance().getAssociatedDepartmentForUser(userId);
			crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptIds, QueryConstants.IN));
		}
		// required_fields must be present, because org.json's get throws when a key is missing.
		// processLeaveListInput stores a List here, which org.json's put wraps as a JSONArray, as
		// this cast expects.
		JSONArray requiredField = (JSONArray) inputObj.get("required_fields");
		DataObject dObj = getTechLeaveDataObject(crit);
		// The full criteria is kept here because crit is reused below for per-row lookups, and the
		// list metadata at the end needs the original.
		Criteria listCrit = crit;
		Iterator itr = dObj.getRows("TechLeaveInfo");
		while (itr.hasNext()) {
			Row leaveInfoRow = (Row) itr.next();
			JSONObject resultJson = new JSONObject();
			Long leaveId = (Long) leaveInfoRow.get("LEAVE_ID");
			Long techId = (Long) leaveInfoRow.get("TECHNICIAN_ID");
			resultJson.put("id", leaveId + "");
			for (int i = 0; i < requiredField.length(); i++) {
				String field = (String) requiredField.get(i);
				if ("comment".equals(field)) {
					String comment = (String) leaveInfoRow.get("COMMENTS");
					resultJson.put("comment", comment);
				}
				else if ("support_rep".equals(field)) {
					JSONObject json = new JSONObject();
					// Names are looked up in the rows already fetched under each alias, so no
					// further query runs per leave.
					crit = new Criteria(Column.getColumn("aaaAlias1", "USER_ID"), techId, QueryConstants.EQUAL);
					Row leaveTechRow = dObj.getRow("aaaAlias1", crit);
					String techName = (String) leaveTechRow.get("FIRST_NAME");
					json.put("id", techId + "");
					json.put("name", techName);
					resultJson.put("support_rep", json);
				}
				else if ("created_by".equals(field)) {
					JSONObject json = new JSONObject();
					Long createdById = (Long) leaveInfoRow.get("CREATED_BY");
					crit = new Criteria(Column.getColumn("creator", "USER_ID"), createdById, QueryConstants.EQUAL);
					Row createdByRow = dObj.getRow("creator", crit);
					String createdByName = (String) createdByRow.get("FIRST_NAME");
					json.put("id", createdById + "");
					json.put("name", createdByName);
					resultJson.put("created_by", json);
				}
				else if ("leave_type".equals(field)) {
					JSONObject json = new JSONObject();
					Long leaveTypeId = (Long) leaveInfoRow.get("LEAVETYPEID");
					crit = new Criteria(Column.getColumn("LeaveTypeDefinition", "LEAVETYPEID"), leaveTypeId,
							QueryConstants.EQUAL);
					Row leaveTypeRow = dObj.getRow("LeaveTypeDefinition", crit);
					String leaveTypeName = (String) leaveTypeRow.get("NAME");
					String color = (String) leaveTypeRow.get("COLORCODE");
					json.put("id", leaveTypeId + "");
					json.put("name", leaveTypeName);
					json.put("color", color);
					resultJson.put("leave_type", json);
				}
				else if ("notified_support_reps".equals(field)) {
					JSONArray jsonArray = new JSONArray();
					Long escalateToId = (Long) leaveInfoRow.get("ESCALATETOID");
					crit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId,
							QueryConstants.EQUAL);
					// The notified user ids are collected from EscalateToN first, and their names
					// are then read from the backUpTech rows matching those ids.
					Iterator it1 = dObj.getRows("EscalateToN", crit);
					ArrayList backUpTechIdList = new ArrayList();
					while (it1.hasNext()) {
						Row row = (Row) it1.next();
						Long userId = (Long) row.get("USERID");
						backUpTechIdList.add(userId);
					}
					crit = new Criteria(Column.getColumn("backUpTech", "USER_ID"), backUpTechIdList.toArray(),
							QueryConstants.IN);
					Iterator it = dObj.getRows("backUpTech", crit);
					while (it.hasNext()) {
						JSONObject json = new JSONObject();
						Row backUpTechRow = (Row) it.next();
						Long backupTechId = (Long) backUpTechRow.get("USER_ID");
						String backUpTechName = (String) backUpTechRow.get("FIRST_NAME");
						json.put("id", backupTechId + "");
						json.put("name", backUpTechName);
						jsonArray.put(json);
					}
					resultJson.put("notified_support_reps", jsonArray);
				}
				else if ("start_date".equals(field)) {
					Long startDate = (Long) leaveInfoRow.get("START_DATE");
					String displayStartDate;
					// A single-leave request shows dates in "dd MMM yyyy" form, while list
					// requests use the ISO-style pattern; both are rendered for the leave's
					// technician.
					if (inputObj.has("id")) {
						displayStartDate = ServiceDeskUtil.getTimeAsString(techId, startDate, dateFormat, "-");
					}
					else {
						displayStartDate = ServiceDeskUtil.getTimeAsString(techId, startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "-");
					}
					JSONObject json = new JSONObject();
					json.put("display_value", displayStartDate);
					json.put("value", startDate);
					resultJson.put("start_date", json);
				}
				else if ("end_date".equals(field)) {
					Long endDate = (Long) leaveInfoRow.get("END_DATE");
					String displayEndDate;
					if (inputObj.has("id")) {
						displayEndDate = ServiceDeskUtil.getTimeAsString(techId, endDate, dateFormat, "-");
					}
					else {
						displayEndDate = ServiceDeskUtil.getTimeAsString(techId, endDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "-");
					}
					JSONObject json = new JSONObject();
					json.put("display_value", displayEndDate);
					json.put("value", endDate);
					resultJson.put("end_date", json);
				}
			}
			resultArray.put(resultJson);
		}
		// List metadata is computed from a fresh query built with the saved list criteria,
		// together with the rows already fetched.
		if (apiForm != null) {
			SelectQueryImpl sqi = getTechLeaveSQI(listCrit);
			APIV2Util.getInstance().processListConfElements(apiForm, sqi, "TechLeaveInfo", dObj);
		}
		return resultArray;
	}

	/**
	 * Matches records whose col1 to col2 span overlaps the window time[0] to time[1], with both
	 * ends inclusive. The cases are: the record covers the whole window, the record lies inside
	 * it, the record starts inside and ends after, and the record starts before and ends inside.
	 * For a window of 10 to 20, a record from 5 to 12 matches the fourth case, and a record from
	 * 25 to 30 matches none.
	 */
	public Criteria getTimeCriteriaWithCase(Long[] time, String table, String col1, String col2) throws Exception {
		Long startTime = time[0];
		Long endTime = time[1];
		Criteria case1Crit = new Criteria(Column.getColumn(table, col1), startTime, QueryConstants.LESS_EQUAL);
		case1Crit = case1Crit.and(new Criteria(Column.getColumn(table, col2), endTime, QueryConstants.GREATER_EQUAL));
		Criteria case2Crit = new Criteria(Column.getColumn(table, col1), startTime, QueryConstants.GREATER_EQUAL);
		case2Crit = case2Crit.and(new Criteria(Column.getColumn(table, col2), endTime, QueryConstants.LESS_EQUAL));
		Criteria case3Crit = new Criteria(Column.getColumn(table, col1), startTime, QueryConstants.GREATER_EQUAL);
		case3Crit = case3Crit.and(new Criteria(Column.getColumn(table, col2), endTime, QueryConstants.GREATER_EQUAL));
		case3Crit = case3Crit.and(new Criteria(Column.getColumn(table, col1), endTime, QueryConstants.LESS_EQUAL));
		Criteria case4Crit = new Criteria(Column.getColumn(table, col1), startTime, QueryConstants.LESS_EQUAL);
		case4Crit = case4Crit.and(new Criteria(Column.getColumn(table, col2), endTime, QueryConstants.LESS_EQUAL));
		case4Crit = case4Crit.and(new Criteria(Column.getColumn(table, col2), startTime, QueryConstants.GREATER_EQUAL));
		Criteria timeCrit = case1Crit.or(case2Crit).or(case3Crit).or(case4Crit);
		return timeCrit;
	}

	/**
	 * Builds the filter from the form's list info and returns the leave details for it.
	 */
	public JSONArray getLeaveList(APIV2Form apiForm) throws Exception {
		JSONObject inputData = processLeaveListInput(apiForm);
		JSONArray array = getLeaveDetails(inputData, apiForm);
		inputData.remove("dept_id");
		inputData.remove("user_id");
		inputData.remove("start_date");
		inputData.remove("end_date");
		inputData.remove("required_fields");
		return array;
	}

	/**
	 * Builds the input for getLeaveDetails from the list request's search_fields. Each end of the
	 * date range comes from a raw value, or from a "dd-MM-yyyy" display value parsed in a
	 * technician's time zone, or else from a default of the current month. The method also adds
	 * user_id, dept_id and required_fields from the form.
	 */
	private JSONObject processLeaveListInput(APIV2Form apiForm) throws Exception {
		JSONObject listAttrJson = apiForm.getListInfoJson();
		JSONObject json = new JSONObject();
		if (listAttrJson.has("search_fields")) {
			json = (JSONObject) listAttrJson.get("search_fields");
		}
			Long start, end;
			if (json.has("start_date.value")) {
				start = (Long) json.get("start_date.value");
			}
			else if (json.has("start_date.display_value")) {
				// The display value is parsed in the time zone of the first support_rep.id if one
				// is given, and otherwise in the calling user's time zone.
				Long techId = apiForm.getUserId();
				if (json.has("support_rep.id")) {
					JSONArray arr = (JSONArray) json.get("support_rep.id");
					techId = new Long(arr.get(0) + "");
				}
				String startDisplayValue = (String) json.get("start_date.display_value");
				String timeZoneCode = ServiceDeskUtil.getUserTimeZone(techId);
				TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
				start = DateTime.dateInLong(startDisplayValue, "dd-MM-yyyy", stm);
			}
			else {
				// The default start is the first day of the current month at 00:00:00.000, in the
				// default time zone of the JVM.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.DATE, 1);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				Date firstDate = c.getTime();
				start = firstDate.getTime();
			}

			if (json.has("end_date.value")) {
				end = (Long) json.get("end_date.value");
				// An end value earlier than the start is replaced with the end of the current
				// month; this check applies only to raw values, not to parsed display values.
				if (end < start) {
					Calendar c = Calendar.getInstance();
					// getActualMaximum returns the length of the current month, 28 to 31, so for a
					// 30-day month this sets day 30 at 23:59:59.999.
					c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					c.set(Calendar.HOUR_OF_DAY, 23);
					c.set(Calendar.MINUTE, 59);
					c.set(Calendar.SECOND, 59);
					c.set(Calendar.MILLISECOND, 999);
					Date lastDate = c.getTime();
					end = lastDate.getTime();
				}
			}
			else if (json.has("end_date.display_value")) {
				Long techId = apiForm.getUserId();
				if (json.has("support_rep.id")) {
					JSONArray arr = (JSONArray) json.get("support_rep.id");
					techId = new Long(arr.get(0) + "");
				}
				String endDisplayValue = (String) json.get("end_date.display_value");
				String timeZoneCode = ServiceDeskUtil.getUserTimeZone(techId);
				TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
				end = DateTime.dateInLong(endDisplayValue, "dd-MM-yyyy", stm);
			}
			else {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.DATE, c.getActualMaximum(Calendar.DAY_OF_MONTH));
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				c.set(Calendar.MILLISECOND, 999);
				Date lastDate = c.getTime();
				end = lastDate.getTime();
			}
			json.put("start_date", start);
			json.put("end_date", end);
			// user_id is always set here, so getLeaveDetails always applies its department filter
			// to list requests.
			json.put("user_id", apiForm.getUserId());
			json.put("dept_id", apiForm.getDeptId());

		List requiredFields = apiForm.getFieldsRequired();
		json.put("required_fields", requiredFields);
		return json;
	}
}
