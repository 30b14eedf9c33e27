/*
 * Holds five text values of a Struts form as plain properties, each read or written only through
 * its own getter and setter, with no validation or reset logic of its own.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ZohoMeetingAction.
 */
public class ZohoMeetingForm extends ActionForm {

    /**
     * Each field starts null, so a value that was never set reads back as null.
     */
    private String cancel = null;
    private String password = null;
    private String services = null;
    private String submit = null;
    private String userName = null;

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is stored exactly as given, with no encoding or trimming.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
