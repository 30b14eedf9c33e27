package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Base of the admin setup forms that define a named item (organization, queue, SLA, product
 * type): its name, description, deletion flag and the submit buttons.
 */
public class SetUpCommonForm extends ActionForm {

    private String addButton = null;
    private String description = null;
    private String isDeleted = null;
    private String name = null;
    private String updateButton = null;

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    /**
     * Clears the fields above; subclasses clear their own fields after calling this.
     */
    public void setFormValuesNull() {
        name = null;
        description = null;
        addButton = null;
        updateButton = null;
        isDeleted = null;
    }
}
