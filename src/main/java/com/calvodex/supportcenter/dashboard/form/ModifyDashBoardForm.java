/*
 * Struts form bean that carries the fields of a dashboard edit request: name, description, column
 * count, up to four column widths, refresh time, public flag, a method-call value, the dashboard
 * id and the selected widgets. Every property is kept as the raw String bound from the request.
 * Nothing here parses, trims or validates, so whatever reads the form must convert and check
 * numeric and flag values.
 */
package com.calvodex.supportcenter.dashboard.form;

import org.apache.struts.action.ActionForm;

public class ModifyDashBoardForm extends ActionForm {
	
	private String dashboardName;
	private String dashboardDesc;
	/**
	 * Held as text, not an int, so a caller that parses it must handle null or non-numeric input.
	 */
	private String numberOfColumns;
	private String refreshTime;
	private String isPublic;
	/**
	 * The four widths are independent fields, and nothing here ties them to numberOfColumns, so
	 * any width that is not submitted stays null.
	 */
	private String columnWidth1;
	private String columnWidth2;
	private String columnWidth3;
	private String columnWidth4;
	private String methodCall;
	private String dashboardID;
	/**
	 * A single string, not a list; any splitting into individual widgets is left to the reader.
	 */
	private String selectedWidgets;

	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	public void setDashboardDesc(String dashboardDesc) {
		this.dashboardDesc = dashboardDesc;
	}

	public String getDashboardDesc() {
		return dashboardDesc;
	}

	public void setNumberOfColumns(String numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
	}

	public String getNumberOfColumns() {
		return numberOfColumns;
	}

	public void setRefreshTime(String refreshTime) {
		this.refreshTime = refreshTime;
	}

	public String getRefreshTime() {
		return refreshTime;
	}

	public void setIsPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	public String getIsPublic() {
		return isPublic;
	}

	public void setColumnWidth1(String columnWidth1) {
		this.columnWidth1 = columnWidth1;
	}

	public String getColumnWidth1() {
		return columnWidth1;
	}

	public void setColumnWidth2(String columnWidth2) {
		this.columnWidth2 = columnWidth2;
	}

	public String getColumnWidth2() {
		return columnWidth2;
	}

	public void setColumnWidth3(String columnWidth3) {
		this.columnWidth3 = columnWidth3;
	}

	public String getColumnWidth3() {
		return columnWidth3;
	}

	public void setColumnWidth4(String columnWidth4) {
		this.columnWidth4 = columnWidth4;
	}

	public String getColumnWidth4() {
		return columnWidth4;
	}

	public void setMethodCall(String methodCall) {
		this.methodCall = methodCall;
	}

	public String getMethodCall() {
		return methodCall;
	}

	public void setDashboardID(String dashboardID) {
		this.dashboardID = dashboardID;
	}

	public String getDashboardID() {
		return dashboardID;
	}

	public void setSelectedWidgets(String selectedWidgets) {
		this.selectedWidgets = selectedWidgets;
	}

	public String getSelectedWidgets() {
		return selectedWidgets;
	}
}
