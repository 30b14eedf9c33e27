/*
 * Holds a note's text, its work order ID, the submit value and the isPublic and notifyTech values
 * as String properties that Struts fills from same-named request parameters and returns through
 * the getters.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class AddNotesForm extends ActionForm {
	
	/**
	 * Each field starts null and stays null when its parameter is absent from the request.
	 */
	private String notesText = null;
	private String workorderID = null;
	private String submit = null;
	private String isPublic = null;
	private String notifyTech = null;
	
	public void setNotesText(String notesText){
		this.notesText = notesText;
	}
	
	public String getNotesText(){
		return notesText;
	}
	
	public void setWorkorderID(String workorderID){
		this.workorderID = workorderID;
	}
	
	public String getWorkorderID(){
		return workorderID;
	}
	
	public void setSubmit(String submit){
		this.submit = submit;
	}
	
	public String getSubmit(){
		return submit;
	}
	
	public void setIsPublic(String isPublic){
		this.isPublic = isPublic;
	}
	
	public String getIsPublic(){
		return isPublic;
	}
	
	public void setNotifyTech(String notifyTech){
		this.notifyTech = notifyTech;
	}
	
	public String getNotifyTech(){
		return notifyTech;
	}
}// EOC
