/*
 * Struts form bean for six request strings: cancel, comments, description, divToShow, itemID and
 * name. Struts sets each through its setter from a request parameter of the same name. The action
 * reads them back with no conversion or validation here.
 */
package com.adventnet.servicedesk.survey.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of SurveyListViewAction.
 */
public class SurveyListViewForm extends ActionForm {

    /**
     * Every field starts as null and keeps whatever text the request sends, so a check on cancel
     * or any other field must test for null first.
     */
    private String cancel = null;
    private String comments = null;
    private String description = null;
    private String divToShow = null;
    private String itemID = null;
    private String name = null;

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    /**
     * itemID is kept as text; a caller turning it into a number must handle null and non-numeric
     * input itself.
     */
    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
