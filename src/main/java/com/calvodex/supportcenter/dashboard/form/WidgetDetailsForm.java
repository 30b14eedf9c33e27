/*
 * Struts form bean binding a widget id and a widget name from the request as plain strings, with
 * no validation or defaults applied.
 */
package com.calvodex.supportcenter.dashboard.form;

import org.apache.struts.action.ActionForm;

public class WidgetDetailsForm extends ActionForm {
	private String widgetId;
	private String widgetName;
	
	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}
	public String getWidgetId() {
		return widgetId;
	}
	public void setWidgetName(String widgetName) {
		this.widgetName = widgetName;
	}
	public String getWidgetName() {
		return widgetName;
	}
}
