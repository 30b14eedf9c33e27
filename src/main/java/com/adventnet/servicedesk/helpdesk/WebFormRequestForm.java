/*
 * Carries the values a web request form posts, held as plain strings that Struts fills from the
 * submitted parameters and the handling action reads: requester id and name, description,
 * attachment list and its size, auto-CC list, notify id, the original request id as text, and the
 * submit value. Every field starts null. Each getter and setter pair only stores and returns its
 * value, with no parsing, trimming or checks.
 */
package com.adventnet.servicedesk.helpdesk;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of WebFormRequestAction.
 */
public class WebFormRequestForm extends ActionForm {

    /**
     * The attachment size and the attachment list stay unparsed text, so any number conversion or
     * splitting is left to the code that reads the form.
     */
    private String attSize = null;
    private String attach = null;
    private String autoCCList = null;
    private String desc = null;
    private String notifyId = null;
    private String orgReqIDStr = null;
    private String reqID = null;
    private String reqName = null;
    private String submit = null;

    public String getAttSize() {
        return attSize;
    }

    public void setAttSize(String attSize) {
        this.attSize = attSize;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getAutoCCList() {
        return autoCCList;
    }

    public void setAutoCCList(String autoCCList) {
        this.autoCCList = autoCCList;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public String getOrgReqIDStr() {
        return orgReqIDStr;
    }

    public void setOrgReqIDStr(String orgReqIDStr) {
        this.orgReqIDStr = orgReqIDStr;
    }

    public String getReqID() {
        return reqID;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }

    public String getReqName() {
        return reqName;
    }

    public void setReqName(String reqName) {
        this.reqName = reqName;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }
}
