/*
 * Struts form bean for a contact list view. Its string and array properties are filled from
 * request parameters by matching bean names. Its properties cover deleting selected users,
 * searching, the view type, assigning users to an account, select-all and a stored search query.
 */
package com.adventnet.servicedesk.customer.form;

import org.apache.struts.action.ActionForm;

public class ContactListViewForm extends ActionForm{
    /**
     * selectAll is exposed as bean property selectedAll through getSelectedAll and setSelectedAll,
     * so it binds to a "selectedAll" parameter.
     */
    private String delete,search,viewType,assignToId,assignToAccount,selectAll, searchViewQuery;
    /**
     * Holds every value of a multi-valued request parameter, one per user.
     */
    private String[] delUserList;

    /**
     * Shows only delete, search, viewType and delUserList; appending the array prints its type and
     * hash, not its elements.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("delete ").append(delete);
        sb.append(", search:").append(search);
        sb.append(", viewType:").append(viewType);
        sb.append(", delUserList:").append(delUserList);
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
    public String[] getDelUserList(){
        return delUserList;
    }
    public void setDelUserList(String[] val){
        delUserList = val;
    }
    public String getAssignToAccount(){
        return assignToAccount;
    }
    public void setAssignToAccount(String val){
        assignToAccount = val;
    }
    public String getAssignToId(){
        return assignToId;
    }
    public void setAssignToId(String val){
        assignToId = val;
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
