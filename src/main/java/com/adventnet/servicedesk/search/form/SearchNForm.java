/*
 * Struts form bean holding the search page inputs: search text, window search flag, request id as
 * text and as Long, select name, cancel and search button values, and account name. Each field
 * starts null and is read and written only through its getter and setter.
 */
package com.adventnet.servicedesk.search.form;

import org.apache.struts.action.ActionForm;

public class SearchNForm extends ActionForm
{
	private String searchText = null;
	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}

	public String getSearchText()
	{
		return searchText;
	}
	private String windowSearch = null;
	public void setWindowSearch(String windowSearch)
	{
		this.windowSearch = windowSearch;
	}

	public String getWindowSearch()
	{
		return windowSearch;
	}
	
	private String searchReqid = null;
	public void setSearchReqid(String searchReqid)
	{
		this.searchReqid = searchReqid;
	}

	public String getSearchReqid()
	{
		return searchReqid;
	}
	
	private String selectName = null;
	public void setSelectName(String selectName)
	{
		this.selectName = selectName;
	}

	public String getSelectName()
	{
		return selectName;
	}
	private Long requestID= null;
	public void setRequestID(Long requestID)
	{
		this.requestID = requestID;
	}

	public Long getRequestID()
	{
		return requestID;
	}
    private String cancelButton = null;
    public String getCancelButton(){
		return this.cancelButton;
	}
    public void setCancelButton(String cancelButton){
		this.cancelButton = cancelButton;
	}
    private String searchbutton = null;
    /**
     * The accessors are named SearchButton while the field is searchbutton; Struts binds by the
     * accessor names, so the property is searchButton.
     */
    public String getSearchButton(){
		return this.searchbutton;
	}
    public void setSearchButton(String searchbutton){
		this.searchbutton = searchbutton;
	}
    
    private String accountName = null;
    public String getAccountName(){
		return this.accountName;
	}
    public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}
