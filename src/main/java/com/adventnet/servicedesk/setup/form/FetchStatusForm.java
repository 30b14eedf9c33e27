/*
 * Holds a single text request parameter, set by Struts through its setter and left null when the
 * request omits it.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of FetchStatusAction.
 */
public class FetchStatusForm extends ActionForm {

    private String connect = null;

    public String getConnect() {
        return connect;
    }

    public void setConnect(String connect) {
        this.connect = connect;
    }
}
