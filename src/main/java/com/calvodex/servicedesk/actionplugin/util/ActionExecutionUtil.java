package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.ActionMenuData;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Loads the custom action classes and the custom menus that the admin defines per business unit
 * (Menu_Actions with Menu_To_Templates, Menu_To_Roles and Menu_Executor/External_Action).
 */
public class ActionExecutionUtil {

	private static final ActionExecutionUtil INSTANCE = new ActionExecutionUtil();

	public static ActionExecutionUtil getInstance() {
		return INSTANCE;
	}

	/** A new instance of the named class, which must implement ActionInterface. */
	public ActionInterface getActionInterface(String className) throws Exception {
		Class<?> actionClass = Class.forName(className.trim());
		if (!ActionInterface.class.isAssignableFrom(actionClass)) {
			throw new ClassCastException(className + " does not implement " + ActionInterface.class.getName());
		}
		return (ActionInterface) actionClass.getDeclaredConstructor().newInstance();
	}

	/**
	 * The enabled menus of the business unit, in menu id order. Menus are defined for requests
	 * alone, so every module gets the same list.
	 */
	public ArrayList getActionMenuDetails(String module, Long departmentID) throws Exception {
		ArrayList<ActionMenuData> menus = new ArrayList<ActionMenuData>();
		DataObject menuDO = DataAccessUtil.getInstance().get("Menu_Actions",
				new Criteria(Column.getColumn("Menu_Actions", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
		Iterator it = menuDO.getRows("Menu_Actions");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (Boolean.FALSE.equals(row.get("ISENABLED"))) {
				continue;
			}
			Long menuId = (Long) row.get("MENU_ID");
			ActionMenuData menu = new ActionMenuData(menuId, (String) row.get("MENU_NAME"), (String) row.get("DISPLAY_TEXT"),
					Boolean.TRUE.equals(row.get("E_FOR_ALL_TEMPLATES")), Boolean.TRUE.equals(row.get("E_FOR_ALL_ROLES")));
			menu.getTemplateIds().addAll(ids("Menu_To_Templates", "MENU_ID", menuId, "TEMPLATE_ID"));
			menu.getRoleIds().addAll(ids("Menu_To_Roles", "MENU_ID", menuId, "ROLE_ID"));
			for (Long executorId : ids("Menu_Executor", "MENUID", menuId, "EXECUTORID")) {
				Criteria htmlCrit = new Criteria(Column.getColumn("External_Action", "ACTION_EXECUTORID"), executorId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("External_Action", "EXECUTION_TYPE"), "HTML_LOAD", QueryConstants.EQUAL));
				DataObject htmlDO = DataAccessUtil.getInstance().get("External_Action", htmlCrit);
				if (htmlDO.containsTable("External_Action")) {
					menu.setHtmlLoad((String) htmlDO.getFirstValue("External_Action", "EXECUTOR"));
				}
			}
			menus.add(menu);
		}
		menus.sort((a, b) -> a.getMenuId().compareTo(b.getMenuId()));
		return menus;
	}

	/**
	 * Whether the menu may be shown on a request of the given template to the logged-in user: it
	 * must be enabled for all templates or for this one, and for all roles or for one of the user's
	 * roles in the business unit.
	 */
	public boolean isActionMenuShowable(HttpServletRequest request, ActionMenuData menuData, String templateName,
			Long departmentID) throws Exception {
		if (!menuData.isForAllTemplates()) {
			Hashtable templates = WorkOrderUtil.getInstance().templateDefinition(departmentID);
			boolean templateMatch = false;
			for (Long templateId : menuData.getTemplateIds()) {
				if (templateName != null && templateName.equals(templates.get(templateId))) {
					templateMatch = true;
				}
			}
			if (!templateMatch) {
				return false;
			}
		}
		if (menuData.isForAllRoles()) {
			return true;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Vector userRoles = sdUtil.getUserRolesAndSubRoles(sdUtil.getLoggedInUserID(request), departmentID);
		for (Long roleId : menuData.getRoleIds()) {
			if (userRoles.contains(roleId)) {
				return true;
			}
		}
		return false;
	}

	private ArrayList<Long> ids(String table, String keyColumn, Long key, String valueColumn) throws Exception {
		ArrayList<Long> ids = new ArrayList<Long>();
		DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
		Iterator it = dataObject.getRows(table);
		while (it.hasNext()) {
			ids.add((Long) ((Row) it.next()).get(valueColumn));
		}
		return ids;
	}
}
