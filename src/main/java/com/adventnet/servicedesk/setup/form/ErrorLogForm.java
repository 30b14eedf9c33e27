/*
 * Holds two single text values and one multi-valued selection from a request; Struts sets them
 * through the setters, and nothing here validates them or links them to each other.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of AdminErrorLogAction.
 */
public class ErrorLogForm extends ActionForm {

    private String delete = null;
    private String deleteAll = null;
    /**
     * Bound from a repeated request parameter, so every posted value lands in the array; when none
     * are posted it stays null rather than becoming an empty array.
     */
    private String[] selectedList = null;

    public String getDelete() {
        return delete;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDeleteAll() {
        return deleteAll;
    }

    public void setDeleteAll(String deleteAll) {
        this.deleteAll = deleteAll;
    }

    public String[] getSelectedList() {
        return selectedList;
    }

    public void setSelectedList(String[] selectedList) {
        this.selectedList = selectedList;
    }
}
