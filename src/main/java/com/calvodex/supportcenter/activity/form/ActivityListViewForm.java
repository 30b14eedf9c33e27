/*
 * Struts form bean for the activity list view, holding the view name, a delete-action value and
 * the selected checkbox values; all start null.
 */
package com.calvodex.supportcenter.activity.form;

import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class ActivityListViewForm extends ActionForm {

	private static Logger logger = Logger.getLogger(ActivityListViewForm.class
			.getName());

	public ActivityListViewForm() {

	}

	private String viewName = null;

	public void setViewName(String viewname) {
		this.viewName = viewname;
	}

	public String getViewName() {
		return viewName;
	}

	private String delAct = null;
	
	public String getDelAct() {
		return delAct;
	}

	public void setDelAct(String comName) {
		delAct = comName;
	}

	
	/**
	 * Exposed through the checkbox accessors rather than the field name, so the bound request
	 * property is checkbox; it holds all selected values.
	 */
	private String[] check = null;
	
public void setCheckbox(String[] chk){
		
		check=chk;
	
	}
	
	
	public String[] getCheckbox(){
		
		
		return check;
		
	}

	
}
