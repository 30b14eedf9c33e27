/*
 * Holds one text request parameter, set by Struts through its setter and null when the request
 * does not send it.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of RulePopUpAction.
 */
public class RulePopUpForm extends ActionForm {

    private String selVal = null;

    public String getSelVal() {
        return selVal;
    }

    public void setSelVal(String selVal) {
        this.selVal = selVal;
    }
}
