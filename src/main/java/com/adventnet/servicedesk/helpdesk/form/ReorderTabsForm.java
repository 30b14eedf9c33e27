/*
 * Carries the reorder-tabs submission as three strings that Struts fills from the enableTabList,
 * disableTabList and saveOrder parameters through the matching setters; each list stays one
 * unparsed string, and a missing parameter leaves its field null.
 */
package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

public class ReorderTabsForm extends ActionForm{
	
    
	private String enableTabList;
	private String disableTabList;
	private String saveOrder;
	
    
	public String getEnableTabList() {
		return enableTabList;
	}
	public void setEnableTabList(String enableTabList) {
		this.enableTabList = enableTabList;
	}
	public String getDisableTabList() {
		return disableTabList;
	}
	public void setDisableTabList(String disableTabList) {
		this.disableTabList = disableTabList;
	}
	public String getSaveOrder() {
		return saveOrder;
	}
	public void setSaveOrder(String saveOrder) {
		this.saveOrder = saveOrder;
	}
	
}
