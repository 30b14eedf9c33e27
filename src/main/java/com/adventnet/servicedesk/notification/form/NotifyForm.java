/*
 * Struts form bean for the mail reply and notification forms. Each property is a String with a
 * plain getter and setter, which Struts fills from the request parameters of the same name.
 * NotificationFactory.sendMail reads the bean after the form is submitted, so nothing here parses
 * or checks the values.
 */
package com.adventnet.servicedesk.notification.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of AddReplyHandler, NotifyAction, MCHomeAction.
 */
public class NotifyForm extends ActionForm {

    /**
     * Together with attach, attSize is passed unchanged to AttachmentUtil when a sent mail is
     * recorded.
     */
    private String attPath = null;
    private String attSize = null;
    /**
     * "##scp##"-separated names of files in the sender's upload folder; sendMail attaches them
     * only when this is non-empty.
     */
    private String attach = null;
    private String attachments = null;
    private String bccAddress = null;
    private String ccAddress = null;
    private String charSet = null;
    /**
     * When null, sendMail sends the mail as text/html.
     */
    private String contentType = null;
    /**
     * Used as the mail body in preference to notifyContent whenever it is non-null, even when it
     * is empty.
     */
    private String desc = null;
    private String draftID = null;
    private String from = null;
    private String id = null;
    /**
     * An empty value is treated like null, so the mail then carries no In-Reply-To or References
     * header.
     */
    private String inReplyTo = null;
    /**
     * Only the value "Request" makes sendMail link the sent mail to a request.
     */
    private String module = null;
    private String notifyContent = null;
    /**
     * Recorded as the notification type when sendMail is given no source.
     */
    private String notifyTo = null;
    /**
     * Preferred over id as the request the mail is linked to; the value must be all digits to be
     * used.
     */
    private String orgReqIDStr = null;
    private String queueId = null;
    private String subject = null;
    private String submit = null;
    private String to = null;
    /**
     * When all digits, it is the sender recorded for the mail; otherwise sendMail falls back to
     * the session's userID attribute. It also names the upload folder that attachments are read
     * from.
     */
    private String userID = null;

    public String getAttPath() {
        return attPath;
    }

    public void setAttPath(String attPath) {
        this.attPath = attPath;
    }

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

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public String getCharSet() {
        return charSet;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDraftID() {
        return draftID;
    }

    public void setDraftID(String draftID) {
        this.draftID = draftID;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getNotifyContent() {
        return notifyContent;
    }

    public void setNotifyContent(String notifyContent) {
        this.notifyContent = notifyContent;
    }

    public String getNotifyTo() {
        return notifyTo;
    }

    public void setNotifyTo(String notifyTo) {
        this.notifyTo = notifyTo;
    }

    public String getOrgReqIDStr() {
        return orgReqIDStr;
    }

    public void setOrgReqIDStr(String orgReqIDStr) {
        this.orgReqIDStr = orgReqIDStr;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
