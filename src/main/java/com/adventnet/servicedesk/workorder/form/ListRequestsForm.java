/*
 * Holds the reqId and viewType parameters for ListRequestsAction as raw strings. Both stay null
 * until Struts calls their setters, and nothing here parses or checks them.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ListRequestsAction.
 */
public class ListRequestsForm extends ActionForm {

    private String reqId = null;
    private String viewType = null;

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
