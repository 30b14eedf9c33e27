/*
 * Carries four string values that Struts fills through the setters from request parameters with
 * matching property names, for an action to read back through the getters. Every field starts null
 * and nothing here checks or converts them, so workOrderID stays text until a caller parses it.
 */
package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of HoldRequestAction.
 */
public class HoldRequestForm extends ActionForm {

    private String addDesc = null;
    private String desc = null;
    private String mode = null;
    private String workOrderID = null;

    public String getAddDesc() {
        return addDesc;
    }

    public void setAddDesc(String addDesc) {
        this.addDesc = addDesc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }
}
