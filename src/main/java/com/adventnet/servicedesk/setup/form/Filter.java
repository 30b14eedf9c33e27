package com.adventnet.servicedesk.setup.form;

/**
 * One field of a customizable form with its mandatory, editable and viewable flags. The filter
 * forms list one per field, and the posted flags are set on it by name.
 */
public class Filter {

    private String fieldName = null;
    private Boolean mandatory = null;
    private Boolean edit = null;
    private Boolean view = null;

    public Filter(String fieldName, Boolean mandatory, Boolean edit, Boolean view) {
        this.fieldName = fieldName;
        this.mandatory = mandatory;
        this.edit = edit;
        this.view = view;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Boolean getEdit() {
        return edit;
    }

    public void setEdit(Boolean edit) {
        this.edit = edit;
    }

    public Boolean getView() {
        return view;
    }

    public void setView(Boolean view) {
        this.view = view;
    }
}
