/*
 * Carries two request values as strings, an account ID and a view type, which Struts fills from
 * same-named request parameters; both start null.
 */
package com.adventnet.servicedesk.customer.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of CustomerRequestsAction.
 */
public class CustomerRequestsForm extends ActionForm {

    private String accId = null;
    private String viewType = null;

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
