/*
 * Holds the settings of an API application as Struts form properties: its name and id, a
 * description, three permission strings, two department lists and the add and update button
 * values. Each field has a plain getter and setter, so Struts fills it from request parameters
 * with matching names and the action reads it back; nothing is validated or converted here.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class APISettingsForm extends ActionForm
{
	private String appName = null;
	private String appdetailsID = null;
	private String description = null;
	/**
	 * Each permission is kept as a raw string; the form sets no default and does not check the
	 * value.
	 */
	private String requestPermission = null;
	private String solutionPermission = null;
	private String accountPermission = null;
	/**
	 * Multi-valued parameters land in these arrays; the getters return the same array that was
	 * set, so changes a caller makes are visible through the form.
	 */
	private String [] availableDepartments = null;
	private String [] allAssignedBU = null;
	/**
	 * Button values are plain strings that stay null until set; the form gives them no meaning.
	 */
	private String addButton = null;
	private String updateButton = null;
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppdetailsID(String appdetailsID)
	{
		this.appdetailsID = appdetailsID;
	}
	
	public String getAppdetailsID()
	{
		return appdetailsID;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setRequestPermission(String requestPermission)
	{
		this.requestPermission = requestPermission;
	}
	
	public String getRequestPermission()
	{
		return requestPermission;
	}
	
	public void setSolutionPermission(String solutionPermission)
	{
		this.solutionPermission = solutionPermission;
	}
	
	public String getSolutionPermission()
	{
		return solutionPermission;
	}
	
	public void setAccountPermission(String accountPermission)
	{
		this.accountPermission = accountPermission;
	}
	
	public String getAccountPermission()
	{
		return accountPermission;
	}
	
	public String[] getAvailableDepartments() 
	{
		return availableDepartments;
	}
	
	public void setAvailableDepartments(String[] availableDepartments) 
	{
		this.availableDepartments = availableDepartments;
	}
	
	public String[] getAllAssignedBU() 
	{
		return allAssignedBU;
	}
	
	public void setAllAssignedBU(String[] allAssignedBU) 
	{
		this.allAssignedBU = allAssignedBU;
	}

	public void setAddButton(String addButton)
	{
		this.addButton = addButton;
	}
	
	public String getAddButton()
	{
		return addButton;
	}
	
	public void setUpdateButton(String updateButton)
	{
		this.updateButton = updateButton; 
	}
	
	public String getUpdateButton()
	{
		return updateButton;
	}
	
}
