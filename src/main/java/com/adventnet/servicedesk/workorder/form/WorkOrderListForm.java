/*
 * Struts form bean for the request list view. It carries the chosen view name, the ids ticked in
 * the list, a technician, an operation name, a refresh interval, and one string per list action.
 * Struts fills each property from the request parameter whose name matches the setter, so any
 * field whose parameter was not submitted stays null. Nothing here validates or converts values,
 * and every getter returns what was stored.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

public class WorkOrderListForm extends ActionForm{
    private String go=null;
    private String viewName=null;
    /**
     * Exposed as the property "checkbox" through setCheckbox and getCheckbox, not as "check". The
     * array reference is stored and returned as is, so changes made by a caller are visible to
     * later readers.
     */
    private String[] check=null;
    /**
     * The action fields below, through trashRequest, are independent strings, and more than one of
     * them can be non-null if the request carries several matching parameters.
     */
    private String deleteRequest=null;
    private String pickUpRequest=null;
    private String closeRequest=null;
    private String technician=null;
    private String reqOperation=null;
    /**
     * Kept as text. Any numeric meaning is left to whoever reads it.
     */
    private String refreshTime=null;
    private String mergeRequest=null;
    private String restoreRequest=null;
    private String trashRequest=null;

    public void setViewName(String viewname){
        this.viewName=viewname;
    }

    public String getViewName(){
        return viewName;
    }

    public void setCheckbox(String[] chk){
        this.check=chk;
    }

    public String[] getCheckbox(){
        return check;
    }

    public void setDeleteRequest(String delReq){
        this.deleteRequest=delReq;
    }

    public String getDeleteRequest(){
        return deleteRequest;
    }

    public void setPickUpRequest(String pickUpReq){
        this.pickUpRequest=pickUpReq;
    }

    public String getPickUpRequest(){
        return pickUpRequest;
    }

    public void setCloseRequest(String closeReq){
        this.closeRequest=closeReq;
    }

    public String getCloseRequest(){
        return closeRequest;
    }

    public void setTechnician(String tech){
        this.technician=tech;
    }

    public String getTechnician(){
        return technician;
    }

    public void setReqOperation(String oper){
        this.reqOperation=oper;
    }

    public String getReqOperation(){
        return reqOperation;
    }

    public void setGo(String go){
        this.go=go;
    }

    public String getGo(){
        return go;
    }

    public void setRefreshTime(String refreshTime){
        this.refreshTime=refreshTime;
    }

    public String getRefreshTime(){
        return refreshTime;
    }


    public void setMergeRequest(String mergeRequest){
        this.mergeRequest=mergeRequest;
    }

    public String getMergeRequest(){
        return mergeRequest;
    }


    public void setRestoreRequest(String restoreRequest){
        this.restoreRequest=restoreRequest;
    }

    public String getRestoreRequest(){
        return restoreRequest;
    }

    public void setTrashRequest(String trashRequest){
        this.trashRequest=trashRequest;
    }

    public String getTrashRequest(){
        return trashRequest;
    }


}
