/*
 * Carries four text values from a posted request: Struts calls each setter whose property name
 * matches a request parameter, and the handling code reads the values back through the getters
 * without any parsing.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of DeptEmailAction.
 */
public class DeptEmailForm extends ActionForm {

    /**
     * Every field starts null and stays null when its parameter is not posted, so readers must
     * handle null as well as empty text.
     */
    private String deptEmailID = null;
    private String replyAddr = null;
    private String saveDeptEmail = null;
    private String senderName = null;

    public String getDeptEmailID() {
        return deptEmailID;
    }

    public void setDeptEmailID(String deptEmailID) {
        this.deptEmailID = deptEmailID;
    }

    public String getReplyAddr() {
        return replyAddr;
    }

    public void setReplyAddr(String replyAddr) {
        this.replyAddr = replyAddr;
    }

    public String getSaveDeptEmail() {
        return saveDeptEmail;
    }

    public void setSaveDeptEmail(String saveDeptEmail) {
        this.saveDeptEmail = saveDeptEmail;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
