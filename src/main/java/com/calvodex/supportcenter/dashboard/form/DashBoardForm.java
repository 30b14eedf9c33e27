/*
 * Struts form bean holding a dashboard id and a site id as strings bound from the request, with
 * plain getters and setters and no validation.
 */
package com.calvodex.supportcenter.dashboard.form;

import org.apache.struts.action.ActionForm;

public class DashBoardForm extends ActionForm
{
	private String dashBoardId;
	private String siteId;
	
	public void setDashBoardId(String dashBoardId)
	{
		this.dashBoardId = dashBoardId;
	}
	public String getDashBoardId()
	{
		return dashBoardId;
	}
	public void setSiteId(String siteId)
	{
		this.siteId = siteId;
	}
	public String getSiteId()
	{
		return siteId;
	}
	
	
}
