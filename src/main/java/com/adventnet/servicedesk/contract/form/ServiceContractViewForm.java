/*
 * Holds the service contract list view's request values as strings, which Struts fills from
 * request parameters of the same names: the ticked checkbox values, a contract ID, one value each
 * for the delete, edit and new contract actions, and the view name.
 */
package com.adventnet.servicedesk.contract.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ServiceContractViewAction.
 */
public class ServiceContractViewForm extends ActionForm {

    /**
     * Null until set. setCheckbox stores the given array itself and getCheckbox returns that same
     * array, so changing its elements also changes what this form holds.
     */
    private String[] checkbox = null;
    private String contractID = null;
    private String deleteContract = null;
    private String editContract = null;
    private String newContract = null;
    private String viewName = null;

    public String[] getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String getContractID() {
        return contractID;
    }

    public void setContractID(String contractID) {
        this.contractID = contractID;
    }

    public String getDeleteContract() {
        return deleteContract;
    }

    public void setDeleteContract(String deleteContract) {
        this.deleteContract = deleteContract;
    }

    public String getEditContract() {
        return editContract;
    }

    public void setEditContract(String editContract) {
        this.editContract = editContract;
    }

    public String getNewContract() {
        return newContract;
    }

    public void setNewContract(String newContract) {
        this.newContract = newContract;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }
}
