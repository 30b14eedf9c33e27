/*
 * Carries one department's identity, mail settings, time zone and description between the admin
 * page and its action as Struts form properties, along with the save and update button values and
 * a multi-valued department check list. Each field is declared next to its getter and setter and
 * is stored exactly as submitted; nothing is parsed or checked.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class AdminHomeForm extends ActionForm {
   
   
	private String departmentName=null;
	public String getDepartmentName() {
		return departmentName;
	}
	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}
	
	private String departmentEmail=null;

	public String getDepartmentEmail() {
		return departmentEmail;
	}

	public void setDepartmentEmail(String departmentEmail) {
		this.departmentEmail = departmentEmail;
	}
	
	private String departmentSenderName=null;
	
	public String getDepartmentSenderName() {
		return departmentSenderName;
	}
	public void setDepartmentSenderName(String departmentSenderName) {
		this.departmentSenderName = departmentSenderName;
	}
	
	/**
	 * The time zone is kept as text; turning it into a zone is left to whoever reads it.
	 */
	private String departmentTimeZone=null;
	public String getDepartmentTimeZone() {
		return departmentTimeZone;
	}
	public void setDepartmentTimeZone(String departmentTimeZone) {
		this.departmentTimeZone = departmentTimeZone;
	}
	
	private String departmentReplyAddress=null;
	public String getDepartmentReplyAddress() {
		return departmentReplyAddress;
	}
	public void setDepartmentReplyAddress(String departmentReplyAddress) {
		this.departmentReplyAddress = departmentReplyAddress;
	}
	private String description=null;
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Button values stay null unless set, and the form itself gives them no meaning.
	 */
	private String saveDepartment=null;
	public String getSaveDepartment() {
		return saveDepartment;
	}
	public void setSaveDepartment(String saveDepartment) {
		this.saveDepartment = saveDepartment;
	}
	private String updateDepartment=null;
	public String getUpdateDepartment() {
		return updateDepartment;
	}
	public void setUpdateDepartment(String updateDepartment) {
		this.updateDepartment = updateDepartment;
	}
	/**
	 * Kept as a string even though it identifies the department; no number conversion happens
	 * here.
	 */
	private String departmentID=null;

	public String getDepartmentID() {
		return departmentID;
	}
	public void setDepartmentID(String departmentID) {
		this.departmentID = departmentID;
	}
	/**
	 * Holds every checked value of the copyConfigDeptCheck parameter; the getter returns the same
	 * array that was set, not a copy.
	 */
	private String [] copyConfigDeptCheck = null;
	public String[] getCopyConfigDeptCheck() {
		return copyConfigDeptCheck;
	}
	public void setCopyConfigDeptCheck(String[] copyConfigDeptCheck) {
		this.copyConfigDeptCheck = copyConfigDeptCheck;
	}
	
}
