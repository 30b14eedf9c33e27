/*
 * Handles a leave-type admin request chosen by its "action" parameter. "add" parses the "items"
 * parameter as JSON and saves it, "del" deletes by the "id" parameter, and "list" returns all
 * leave types; each writes the helper's JSON result straight to the response. Any other or missing
 * action forwards to the "list" view, which can read the tab attributes set on the request.
 */
package com.calvodex.supportcenter.leave.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.leave.util.LeaveTypeUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveTypeDefAction extends Action {

	private static Logger logger = Logger.getLogger(LeaveTypeDefAction.class.getName());

	public LeaveTypeDefAction() throws Exception {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// These attributes are set before dispatch so that the forwarded page can read them; the
		// JSON branches set them too but never use them.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin")); //tab name
		request.setAttribute("task", "leave");
		String action = request.getParameter("action");
		logger.log(Level.INFO, "LeaveTypeDef action ::::  {0}", action);
		if ("add".equals(action)) {
			String items = request.getParameter("items");
			// The "items" parameter must hold a JSON object string, or the JSONObject constructor
			// throws before anything is saved.
			JSONObject inputObj = new JSONObject(items);
			JSONObject outputJson = LeaveTypeUtil.getInstance().saveLeaveType(inputObj);

			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(outputJson);
			out.close();
			// The body is already written and the writer closed, so no view output should follow
			// the JSON.
			return mapping.findForward(null);
		} else if ("del".equals(action)) {
			String id = request.getParameter("id");
			JSONObject outputJson = LeaveTypeUtil.getInstance().deleteLeaveType(id);

			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(outputJson);
			out.close();
			return mapping.findForward(null);
		}
		else if ("list".equals(action)) {
			JSONArray json = LeaveTypeUtil.getInstance().getLeaveTypesListJSON();
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/json");
			PrintWriter out = response.getWriter();
			out.print(json);
			out.close();
			return mapping.findForward(null);
		}
		// Reached for a missing or unknown action, including null, because each equals check is
		// called on the literal.
		return mapping.findForward("list");

	}

}
