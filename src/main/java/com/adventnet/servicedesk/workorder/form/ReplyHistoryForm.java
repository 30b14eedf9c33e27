/*
 * Holds supportRepId and viewType for ReplyHistoryAction as unparsed strings that Struts sets by
 * name. The getters return them unchanged, and each stays null when its parameter is missing.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ReplyHistoryAction.
 */
public class ReplyHistoryForm extends ActionForm {

    private String supportRepId = null;
    private String viewType = null;

    public String getSupportRepId() {
        return supportRepId;
    }

    public void setSupportRepId(String supportRepId) {
        this.supportRepId = supportRepId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
