/*
 * Serves JSON for the error-log screen; the "action" request parameter selects a first page
 * listing (list), selected or full deletion (del, delAll), one entry's details (info) or
 * next/previous paging (pageNav). Paging state comes from a "DetailsMap" parsed out of the request
 * by getJsonMap, with the page size falling back to the "range" parameter and then to 10. Before
 * any branch runs, getRowDisplayStatics rewrites that state into a "first - last" label and the
 * last row number. List queries fetch one row more than the page size so errorLogListInfo can
 * report whether a further page exists. Every branch writes its own response body, and all paths
 * return findForward(null).
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorLogDetailsAction extends Action {
	private static Logger logger = Logger
			.getLogger(ErrorLogDetailsAction.class.getName());
	/**
	 * Set once in the constructor and used for resource-bundle lookups.
	 */
	ResourcesUtil rUtil = null;

	public ErrorLogDetailsAction() throws Exception {
		rUtil = ResourcesUtil.getInstance();
	}

	/**
	 * This method handles the request for ErrorLog Action.
	 * 
	 * @parm ActionMapping
	 * @parm ActionForm
	 * @parm HttpServletRequest
	 * @parm HttpServletResponse
	 * 
	 * @returns ActionForward
	 * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException, Exception {

		logger.log(Level.INFO, "Inside ErrorLogAction .....");
		ResourceBundle rBundle = rUtil.getResourceBundle(request);
		request.setAttribute("tabName", rBundle
				.getString("sdp.header.support"));

		String action = request.getParameter("action");

		HashMap<String, HashMap<String, String>> map = null;
		// A parse failure is treated as a plain URL call: it is logged at INFO, map stays null and
		// detailsMap starts empty.
		try {
			map = ServiceDeskUtil.getInstance().getJsonMap(request);
		} catch (Exception e) {
			logger.log(Level.INFO, "Calling action from url");
		}
		HashMap<String, String> detailsMap = new HashMap<String, String>();
		if (map != null) {
			detailsMap = map.get("DetailsMap");
		}
		// Page size precedence: DetailsMap value, then request parameter, then "10"; it is written
		// back because getRowDisplayStatics reads it from the map.
		String range = detailsMap.get("range");
		if (range == null) {
			range = request.getParameter("range");
			if (range == null) {
				range = "10";
			}
			detailsMap.put("range", range);
		}

		// getRowDisplayStatics overwrites varRange in the map, so the list and pageNav branches
		// re-read the updated value rather than using this one.
		String varRange = detailsMap.get("varRange");
		detailsMap = getRowDisplayStatics(detailsMap);

		logger.log(Level.INFO, "action is   " + action);
		if ("list".equals(action)) {
			int size = new Integer(detailsMap.get("range"))
					.intValue();
			DataObject errorLogInfoDObj = getErrorLogDetailsDataObject(
					(Criteria) null, size + 1, false);
			// The query asked for size + 1 rows; errorLogListInfo keeps at most size of them and
			// uses the extra one only to set hasNext.
			JSONObject jsonObj = errorLogListInfo(errorLogInfoDObj, size);
			JSONArray arr = jsonObj.getJSONArray("listInfo");
			if (arr.length() > 0) {
				String sizeInfo = detailsMap.get("sizeInfo");
				varRange = detailsMap.get("varRange");
				// Short page: with size 10 and sizeInfo "1 - 10" (varRange "10") and 4 rows,
				// varRange becomes 0, subStr keeps "1 - " and the label becomes "1 - 4".
				if (arr.length() < size) {
					varRange = new Integer((new Integer(varRange).intValue()
							- size)).toString();
					String subStr = sizeInfo.substring(0, sizeInfo
							.indexOf("-") + 2);
					int finalRowVal = new Integer(varRange).intValue()
							+ arr.length();
					Integer finalRowValObj = new Integer(finalRowVal);
					sizeInfo = subStr.concat(finalRowValObj.toString());
				}
				// sizeInfo is added only when at least one row came back; an empty list carries no
				// label.
				jsonObj.put("sizeInfo", sizeInfo);
			}
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(jsonObj);
			
			// Return a null response as the response is taken care of
			// by this action
			return mapping.findForward(null);
		}

		else if ("delAll".equals(action)) {

			// A null criteria deletes every ErrorLog row.
			DataAccess.delete("ErrorLog", (Criteria) null);
			JSONObject jsonObj = new JSONObject();

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(jsonObj);

			// Return a null response as the response is taken care of
			// by this action
			return mapping.findForward(null);
		}

		else if ("del".equals(action)) {
			String ids = request.getParameter("ids");
			Criteria crit = null;
			// An empty or missing ids string leaves crit null, and then nothing is deleted.
			// Otherwise each comma-separated value must parse as a Long.
			if(ids != null && !"".equals(ids)){
				ArrayList<Long> list = new ArrayList<Long>();
				String[] idsArr = ids.split(",");
				for (int i = 0; i < idsArr.length; i++) {
					list.add(new Long(idsArr[i]));
				}
				crit = new Criteria(Column.getColumn("ErrorLog",
						"ERRORLOGID"), list.toArray(), QueryConstants.IN);
			}
			if (crit != null) {
				DataAccess.delete("ErrorLog", crit);
			}
			JSONObject jsonObj = new JSONObject();
			// The paging label is reset to "0 - 0" whatever number of rows was deleted.
			jsonObj.put("sizeInfo", "0 - 0");
			jsonObj.put("varRange", "0");

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(jsonObj);

			// Return a null response as the response is taken care of
			// by this action
			return mapping.findForward(null);
		}

		else if ("info".equals(action)) {
			try {
				String errorId = request.getParameter("errorId");
				// A missing or non-numeric errorId throws here; the catch adds a failure message
				// and execution falls through to the final forward without writing a JSON body.
				Criteria crit = new Criteria(Column.getColumn("ErrorLog",
						"ERRORLOGID"), new Long(errorId), QueryConstants.EQUAL);
				// At most one row is fetched, since ERRORLOGID is matched by equality.
				DataObject errorLogInfoDObj = getErrorLogDetailsDataObject(
						crit, 1, true);
				JSONObject jsonObj = errorLogInfo(errorLogInfoDObj);

				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(jsonObj);

				// Return a null response as the response is taken care of
				// by this action
				return mapping.findForward(null);

			} catch (Exception e) {
				String message = rBundle
						.getString("sdp.support.errorlog.details.failure.defaulterror");
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(request, message, true);
			}
		}

		else if ("pageNav".equals(action)) {
			JSONObject jsonObj = null;

			int size = new Integer(range).intValue();

			String isFwd = detailsMap.get("isFwd");
			String critId = detailsMap.get("critId");
			String sizeInfo = null;

			// isFwd "true" fetches IDs below the boundary critId with the same sort flag as the
			// first page; otherwise it fetches IDs above it with the flag reversed. critId must be
			// numeric, or new Long throws.
			if ("true".equals(isFwd)) {
				Criteria crit = new Criteria(Column.getColumn("ErrorLog",
						"ERRORLOGID"), new Long(critId), QueryConstants.LESS_THAN);
				DataObject errorLogInfoDObj = getErrorLogDetailsDataObject(
						crit, size + 1, false);

				jsonObj = errorLogListInfo(errorLogInfoDObj, size);
				sizeInfo = detailsMap.get("sizeInfo");
				JSONArray arr = jsonObj.getJSONArray("listInfo");
				varRange = detailsMap.get("varRange");
				// Same short-page label adjustment as in the list branch.
				if (arr.length() < size) {
					varRange = new Integer((new Integer(varRange).intValue()
							- size)).toString();
					String subStr = sizeInfo.substring(0, sizeInfo
							.indexOf("-") + 2);
					int finalRowVal = new Integer(varRange).intValue()
							+ arr.length();
					Integer finalRowValObj = new Integer(finalRowVal);
					sizeInfo = subStr.concat(finalRowValObj.toString());
				}
			} else {

				Criteria crit = new Criteria(Column.getColumn("ErrorLog",
						"ERRORLOGID"), new Long(critId), QueryConstants.GREATER_THAN);
				DataObject errorLogInfoDObj = getErrorLogDetailsDataObject(
						crit, size + 1, true);

				jsonObj = errorLogListInfo(errorLogInfoDObj, size);
				// Going back keeps the label computed by getRowDisplayStatics unchanged.
				sizeInfo = detailsMap.get("sizeInfo");
			}
			jsonObj.put("sizeInfo", sizeInfo);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(jsonObj);

			// Return a null response as the response is taken care of
			// by this action
			return mapping.findForward(null);
		}

		// Reached for a missing or unknown action and after a failed info lookup; no body is
		// written.
		return mapping.findForward(null);
	}

	/**
	 * This method returns Data Object for ErrorLog details.
	 * 
	 * @parm Criteria
	 * @parm int
	 * @parm boolean
	 * 
	 * @returns DataObject
	 * 
	 */
	private DataObject getErrorLogDetailsDataObject(Criteria crit, int size,
			boolean rowOrder) throws Exception {

		SelectQueryImpl sqi = new SelectQueryImpl(Table
				.getTable("ErrorLog"));
		// A left join keeps log entries that have no OWNERID or no matching user.
		Join join = new Join("ErrorLog", "AaaUser", new String[] { "OWNERID" },
				new String[] { "USER_ID" }, Join.LEFT_JOIN);

		sqi.addJoin(join);

		sqi.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "MESSAGE"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "ERRORMODULE"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "SUBERRORMODULE"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "ACTION"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "PROBABLECAUSE"));
		sqi.addSelectColumn(Column.getColumn("ErrorLog", "OWNERID"));

		sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

		sqi.addSortColumn(new SortColumn(Column.getColumn("ErrorLog",
				"ERRORLOGID"), rowOrder));
		// Caps the result at size rows; callers pass size + 1 to detect a further page, or 1 for a
		// single entry.
		sqi.setRange(new Range(1, size));

		// A null criteria applies no filter.
		sqi.setCriteria(crit);
		return DataAccess.get(sqi);

	}

	/**
	 * This method is used for getting the JSONObject for particular ErrorLog.
	 * 
	 * @parm DataObject
	 * 
	 * @returns JSONObject
	 * 
	 */
	private JSONObject errorLogInfo(DataObject dObject) throws Exception {
		JSONObject json = new JSONObject();
		if (dObject != null) {

			// Takes the first ErrorLog row; the info query returns at most one.
			Row errLogRow = dObject.getRow("ErrorLog");
			Long time = (Long) errLogRow.get("OCCURREDTIME");
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String executionTime = ServiceDeskUtil.getTimeAsString(userId,
					time, "");
			String module = (String) errLogRow.get("ERRORMODULE");
			String subModule = (String) errLogRow.get("SUBERRORMODULE");
			if ("".equals(subModule) || subModule == null) {
				subModule = "--";
			}

			String errMsg = (String) errLogRow.get("MESSAGE");

			// For these seven sub-modules "#@" becomes four non-breaking spaces, and "####" then
			// becomes a literal "#@". Example: "a#@b####c" becomes
			// "a&nbsp;&nbsp;&nbsp;&nbsp;b#@c", because "####" contains no "#@" for the first
			// replacement to match.
			if ("Account".equals(subModule)
					|| "Customer Portal Settings".equals(subModule)
					|| "Request Closing Rules".equals(subModule)
					|| "Notification Rules".equals(subModule)
					|| "Operational Hours".equals(subModule)
					|| "Contact".equals(subModule)
					|| "Settings".equals(subModule)) {
				errMsg = errMsg.replaceAll("#@",
						"&nbsp;&nbsp;&nbsp;&nbsp;");
				if (errMsg.indexOf("####") >= 0) {
					errMsg = errMsg.replaceAll("####", "#@");
				}
			}

			String probCause = (String) errLogRow.get("PROBABLECAUSE");

			String action = (String) errLogRow.get("ACTION");
			if (action == null) {
				action = "--";
			}

			String type = (String) errLogRow.get("TYPE");
			if (type == null) {
				type = "Info";
			}

			Row aaaUserRow = dObject.getRow("AaaUser");
			// Without a joined user row the entry is shown as performed by "System"; the list view
			// uses "-" instead.
			String performedBy = "System";
			if (aaaUserRow != null) {
				performedBy = (String) aaaUserRow.get("FIRST_NAME");
			}

			json.put("message", errMsg);
			json.put("module", module);
			json.put("subModule", subModule);
			json.put("action", action);
			json.put("level", type);
			json.put("time", executionTime);
			json.put("performedBy", performedBy);
			json.put("probableCause", probCause);
		}
		return json;
	}

	/**
	 * This method is used for getting the JSONObject for ErrorLog's List.
	 * 
	 * @parm DataObject
	 * @parm int
	 * 
	 * @returns JSONObject
	 * 
	 */
	private JSONObject errorLogListInfo(DataObject dObject, int size)
			throws Exception {

		JSONObject json = new JSONObject();
		JSONArray jsonArr = new JSONArray();
		Iterator<?> itr = dObject.getRows("ErrorLog");
		int i = 0;
		String isNextAvailable = "0";
		while (itr.hasNext()) {
			// With size 10, eleven fetched rows give ten entries and hasNext "1"; ten or fewer
			// give hasNext "0".
			if (i >= size) {
				isNextAvailable = "1";
				break;
			}
			Row errLogRow = (Row) itr.next();
			Long errId = (Long) errLogRow.get("ERRORLOGID");
			String errMsg = (String) errLogRow.get("MESSAGE");
			String subModule = (String) errLogRow.get("SUBERRORMODULE");
			errMsg = errMsg.replaceAll("<br/>", "");
			errMsg = errMsg.replaceAll("&nbsp;", "");
			// The list view leaves "Settings" out of this set and deletes "#@" instead of turning
			// it into spaces; "####" still becomes "#@".
			if ("Account".equals(subModule)
					|| "Customer Portal Settings".equals(subModule)
					|| "Request Closing Rules".equals(subModule)
					|| "Notification Rules".equals(subModule)
					|| "Operational Hours".equals(subModule)
					|| "Contact".equals(subModule)) {
				errMsg = errMsg.replaceAll("#@", "");
				if (errMsg.indexOf("####") >= 0) {
					errMsg = errMsg.replaceAll("####", "#@");
				}
			}
			// List messages lose "<br/>" and "&nbsp;" and are cut to 50 characters; the detail
			// view keeps the full text.
			errMsg = AdminUtil.getInstance().trimTo(errMsg, 50);
			Long time = (Long) errLogRow.get("OCCURREDTIME");
			Long userId = ServiceDeskUtil.getInstance().getUserId();

			String executionTime = ServiceDeskUtil.getTimeAsString(userId,
					time, "");
			String module = (String) errLogRow.get("ERRORMODULE");

			if ("".equals(subModule) || subModule == null) {
				subModule = "--";
			}

			String action = (String) errLogRow.get("ACTION");
			if (action == null) {
				action = "--";
			}

			String type = (String) errLogRow.get("TYPE");
			if (type == null) {
				type = "Info";
			}

			// The owner's name is looked up among the AaaUser rows the join already loaded into
			// the same DataObject, matched by USER_ID.
			Long ownerId = (Long) errLogRow.get("OWNERID");
			String performedBy = "-";
			if (ownerId != null) {
				Criteria crit = new Criteria(Column.getColumn("AaaUser",
						"USER_ID"), ownerId, QueryConstants.EQUAL);
				Row aaaUserRow = dObject.getRow("AaaUser", crit);
				performedBy = (String) aaaUserRow.get("FIRST_NAME");
			}
			JSONObject localJson = new JSONObject();
			localJson.put("id", errId.toString());
			localJson.put("message", errMsg);
			localJson.put("module", module);
			localJson.put("subModule", subModule);
			localJson.put("action", action);
			localJson.put("level", type);
			localJson.put("time", executionTime);
			localJson.put("performedBy", performedBy);
			jsonArr.put(localJson);
			i++;
		}
		json.put("listInfo", jsonArr);
		json.put("hasNext", isNextAvailable);
		return json;
	}

	/**
	 * This method is for page navigations.
	 * 
	 * @parm HashMap
	 * 
	 * @returns HashMap
	 * 
	 */
	private HashMap<String, String> getRowDisplayStatics(
			HashMap<String, String> detailsMap) throws Exception {
		// varRange defaults to "1", so a first request with no paging state gets the first page.
		String varRange = detailsMap.get("varRange");
		if (varRange == null) {
			varRange = "1";
		}

		String range = detailsMap.get("range");
		int varIntRange = new Integer(varRange).intValue();
		int size = new Integer(range).intValue();
		// Example: range 10 and varRange 3 give nxtVarRange 30, sizeInfo "21 - 30" and varRange
		// "30"; with no varRange the result is "1 - 10" and "10".
		int nxtVarRange = (varIntRange * size);
		Integer firstVal = new Integer(nxtVarRange - size + 1);
		Integer lastVal = new Integer(nxtVarRange);
		String sizeInfo = firstVal.toString() + " - " + lastVal.toString();
		detailsMap.put("sizeInfo", sizeInfo);
		// varRange now holds the last row number, so varRange minus size is the number of rows
		// before the page, which the short-page adjustment uses.
		detailsMap.put("varRange", lastVal.toString());
		return detailsMap;
	}
}
