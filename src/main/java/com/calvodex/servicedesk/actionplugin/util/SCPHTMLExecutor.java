/*
 * Serves a Struts request that opens a custom action menu's HTML page for one request (work
 * order), given the `requestId` and `menuId` parameters. It looks up the request's department,
 * scans that department's "Request" action menus for the given menu id, and checks the menu is
 * showable for the request's template. It then reads the menu's HTML file into a string and
 * records the invocation as a work order history row. It hands the page content, the menu id and
 * the request details as JSON to the "default" forward through request attributes. Any
 * non-matching, disallowed or failing case ends in the "AuthError" forward.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.ActionMenuData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class SCPHTMLExecutor extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		// Stays empty unless the HTML file is read successfully.
		String htmlContent = "";
		try {
			String itemId = request.getParameter("requestId");
			itemId = itemId.trim();
			String menuId = request.getParameter("menuId");
			menuId = menuId.trim();
			if (menuId != null) {
				// A non-numeric `menuId` or `requestId` throws `NumberFormatException` here or
				// below; the catch at the end turns that into the "AuthError" forward.
				Long menuIdURL = new Long(menuId);
				Long departmentID = ServiceDeskUtil.getInstance().getWODepartmentId(new Long(itemId), request);
				ArrayList list = ActionExecutionUtil.getInstance().getActionMenuDetails("Request", departmentID);
				ArrayList<ActionMenuData> selectedMenuDetailsArr = null;

				// If a matching menu is not allowed, the loop keeps scanning, so a later entry
				// with the same id can still be served.
				for (int menus = 0; menus < list.size(); menus++) {
					ActionMenuData menuDataTemp = (ActionMenuData) list.get(menus);
					Long arrMenuId = menuDataTemp.getMenuId();

					if ((arrMenuId.equals(menuIdURL))) {
						ActionMenuData menuData = menuDataTemp;
						// The work order's template id is mapped to a template name through the
						// department's template definitions; the name feeds the visibility check.
						Long woTemplateID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder",
								new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(itemId), QueryConstants.EQUAL),
								"TEMPLATEID");
						Hashtable templateDefinition = WorkOrderUtil.getInstance().templateDefinition(departmentID);
						String templateName = (String) templateDefinition.get(woTemplateID);
						boolean isMenuAllowed = ActionExecutionUtil.getInstance().isActionMenuShowable(request, menuData,
								templateName, departmentID);
						if (isMenuAllowed) {
						
							String htmlLoad = menuData.getHtmlLoad();

							// The menu's HTML page lives under <root>/integration/resources
							String htmlFilePath = SDDataManager.getInstance().getRootDir() + File.separator
									+ "integration" + File.separator + "resources" + File.separator + htmlLoad;
							// Try-with-resources closes the reader. Each line is re-appended with
							// the platform separator, so the lines "a" and "b" become "a\nb\n" on
							// Unix, with a trailing separator.
							try (BufferedReader reader = new BufferedReader(new FileReader(htmlFilePath))) {
								String line = null;
								StringBuilder stringBuilder = new StringBuilder();
								String ls = System.getProperty("line.separator");
								while ((line = reader.readLine()) != null) {
									stringBuilder.append(line);
									stringBuilder.append(ls);
								}
								htmlContent = stringBuilder.toString();
							}
							
							request.setAttribute("menuID",menuId);
							// May be null when the details lookup fails, in which case
							// `request_json` is set to null.
							JSONObject entityJSONObject = fetchEntityAsJSON(new Long(itemId));
							request.setAttribute("request_json", entityJSONObject);
							
							String invokeMsg = "Menu Invoked is  :" + "<b>" + menuData.getMenuName() + "</b>";
							Long technicianID = ServiceDeskUtil.getInstance().getUserId();
							// The history row is written before forwarding, so each successful
							// page load leaves one INTEGRATE entry stamped with the current user
							// and the time in milliseconds.
							Row historyRow = new Row("WorkOrderHistory");
							historyRow.set("WORKORDERID", new Long(itemId));
							historyRow.set("OPERATIONOWNERID", technicianID);
							historyRow.set("OPERATION", "INTEGRATE");
							historyRow.set("DESCRIPTION", invokeMsg);
							historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
							DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote()
									.constructDataObject();
							historyDO.addRow(historyRow);
							ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
							
							request.setAttribute("htmldata",htmlContent);
							
							// The only path that reaches the "default" view.
							return mapping.findForward("default");
							
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when the menu id is not in the list, the menu is not showable, or any step above
		// threw.
		return mapping.findForward("AuthError");
	}
	
	/**
	 * Wraps the request details map returned for the id in a `JSONObject`; returns null if
	 * fetching or conversion fails.
	 */
	protected JSONObject fetchEntityAsJSON(Long entityId) {
		try {
			HashMap requestDetails = WorkOrderUtil.getInstance().getRequestDetails(entityId.toString());
			JSONObject jsonObject = new JSONObject(requestDetails);
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
