/*
 * Holds one text value posted with a request, stored as entered and null when the parameter is
 * absent.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of SearchItemAction.
 */
public class SearchItemForm extends ActionForm {

    private String criteria = null;

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }
}
