package com.calvodex.servicedesk.actionplugin.executor;

import com.calvodex.servicedesk.actionplugin.ActionMenuData;

import java.util.HashMap;

/**
 * What an action is run with: the menu that invoked it (null for an automatic action) and the
 * caller's additional properties (e.g. isFromAutoIntegration, actionName).
 */
public class ExecutorData {

	private final ActionMenuData actionMenuData;
	private final HashMap additionalProps;

	public ExecutorData(ActionMenuData actionMenuData, HashMap additionalProps) {
		this.actionMenuData = actionMenuData;
		this.additionalProps = additionalProps;
	}

	public ActionMenuData getActionMenuData() {
		return actionMenuData;
	}

	public HashMap getAdditionalProps() {
		return additionalProps;
	}
}
