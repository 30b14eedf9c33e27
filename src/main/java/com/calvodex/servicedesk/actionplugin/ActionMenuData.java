package com.calvodex.servicedesk.actionplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * One custom menu of a business unit (a Menu_Actions row): its names, the HTML page it loads and
 * the templates and roles it is limited to.
 */
public class ActionMenuData {

	private final Long menuId;
	private final String menuName;
	private final String displayText;
	private String htmlLoad;
	private final boolean forAllTemplates;
	private final boolean forAllRoles;
	private final List<Long> templateIds = new ArrayList<Long>();
	private final List<Long> roleIds = new ArrayList<Long>();

	public ActionMenuData(Long menuId, String menuName, String displayText, boolean forAllTemplates, boolean forAllRoles) {
		this.menuId = menuId;
		this.menuName = menuName;
		this.displayText = displayText;
		this.forAllTemplates = forAllTemplates;
		this.forAllRoles = forAllRoles;
	}

	public Long getMenuId() {
		return menuId;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getHtmlLoad() {
		return htmlLoad;
	}

	public void setHtmlLoad(String htmlLoad) {
		this.htmlLoad = htmlLoad;
	}

	public boolean isForAllTemplates() {
		return forAllTemplates;
	}

	public boolean isForAllRoles() {
		return forAllRoles;
	}

	public List<Long> getTemplateIds() {
		return templateIds;
	}

	public List<Long> getRoleIds() {
		return roleIds;
	}
}
