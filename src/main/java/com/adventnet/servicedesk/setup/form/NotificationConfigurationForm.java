/*
 * Holds three text values from a posted form, bound by Struts through the setters and passed on
 * unchanged, with null for any parameter that is not posted.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of NotificationConfigurationAction.
 */
public class NotificationConfigurationForm extends ActionForm {

    /**
     * Stored exactly as posted, without trimming or escaping, so any markup in the text reaches
     * the reader as entered.
     */
    private String content = null;
    private String notificationType = null;
    private String subject = null;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
