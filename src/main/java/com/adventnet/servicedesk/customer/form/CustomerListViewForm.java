/*
 * Struts form bean for a customer list view. Its properties are filled from request parameters by
 * bean name. They cover deleting selected customers, searching, customer search text, the view
 * type, sub-account assignment, select-all and a stored search query.
 */
package com.adventnet.servicedesk.customer.form;

import org.apache.struts.action.ActionForm;

public class CustomerListViewForm extends ActionForm{
    /**
     * subaccToId has no getter or setter here, so Struts cannot bind it; selectAll binds as
     * property selectedAll.
     */
    private String delete,search,viewType,searchCustText,subaccToId,subaccToAccount,selectAll, searchViewQuery;
    /**
     * Holds every value of a multi-valued request parameter, one per customer.
     */
    private String[] delCustomerList;

    /**
     * Shows only delete, search, viewType and delCustomerList; appending the array prints its type
     * and hash, not its elements.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("delete ").append(delete);
        sb.append(", search:").append(search);
        sb.append(", viewType:").append(viewType);
        sb.append(", delCustomerList:").append(delCustomerList);
        return sb.toString();
    }
    public String getDelete(){
        return delete;
    }
    public void setDelete(String val){
        delete = val;
    }
     public String getSearch(){
        return search;
    }
    public void setSearch(String val){
        search = val;
    }
    public String getViewType(){
        return viewType;
    }
    public void setViewType(String val){
        viewType = val;
    }
    public String[] getDelCustomerList(){
        return delCustomerList;
    }
    public void setDelCustomerList(String[] val){
        delCustomerList = val;
    }
    public String getSubaccToAccount(){
        return subaccToAccount;
    }
    public void setSubaccToAccount(String val){
        subaccToAccount = val;
    }
    public String getSearchCustText()
	{
	  return searchCustText;
	}
    public void setSearchCustText(String searchCustText)
	{
		this.searchCustText = searchCustText;
	}
    public String getSelectedAll(){
        return selectAll;
    }
    public void setSelectedAll(String val){
        selectAll = val;
    }
    public String getSearchViewQuery(){
        return searchViewQuery;
    }
    public void setSearchViewQuery(String val){
        searchViewQuery = val;
    }
}
