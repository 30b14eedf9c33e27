package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Describes the fields used in Email Command Setup Page
 * 
 */
public class EmailCommandForm  extends ActionForm{

    /**
     * All fields start null. The setters store request values as given, without trimming or
     * checking.
     */
    private String emailCommandSubject = null;

    /**
     * The property name is spelled emailCommandDelimitter. Request parameters and JSP fields must
     * use this same spelling to bind.
     */
    private String emailCommandDelimitter = null;

    /**
     * Holds the submitted value of the addButton parameter. It stays null when the request has no
     * such parameter.
     */
    private String addButton;

    private String isEmailCommandEnable = null;

    private String sampleContent;

    /**
     * @return the addButton
     */
    public String getAddButton() {
        return addButton;
    }

    /**
     * @param addButton the addButton to set
     */
    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    /**
     * @return the sampleContent
     */
    public String getSampleContent() {
        return sampleContent;
    }

    /**
     * @param sampleContent the sampleContent to set
     */
    public void setSampleContent(String sampleContent) {
        this.sampleContent = sampleContent;
    }

    /**
     * @return the isEmailCommandEnable
     */
    public String getIsEmailCommandEnable() {
        return isEmailCommandEnable;
    }

    /**
     * @param isEmailCommandEnable the isEmailCommandEnable to set
     */
    public void setIsEmailCommandEnable(String isEmailCommandEnable) {
        this.isEmailCommandEnable = isEmailCommandEnable;
    }
    /**
     * @return the emailCommandSubject
     */
    public String getEmailCommandSubject() {
        return emailCommandSubject;
    }

    /**
     * @param emailCommandSubject the emailCommandSubject to set
     */
    public void setEmailCommandSubject(String emailCommandSubject) {
        this.emailCommandSubject = emailCommandSubject;
    }

    /**
     * @return the emailCommandDelimitter
     */
    public String getEmailCommandDelimitter() {
        return emailCommandDelimitter;
    }

    /**
     * @param emailCommandDelimitter the emailCommandDelimitter to set
     */
    public void setEmailCommandDelimitter(String emailCommandDelimitter) {
        this.emailCommandDelimitter = emailCommandDelimitter;
    }

}
