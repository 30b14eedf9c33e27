/*
 * Holds the fields of ByPassRequestAction's submission, which Struts fills by parameter name
 * through the setters. The getters return whatever was stored, with no checking, trimming or
 * conversion, so nothing in this class validates the captcha answer, email or department.
 */
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ByPassRequestAction.
 */
public class ByPassRequestForm extends ActionForm {

    private String captchaSum = null;
    /**
     * Starts as an empty string rather than null, so getContactNo yields null only if setContactNo
     * is called with null; every other field stays null until it is set.
     */
    private String contactNo = "";
    private String departmentID = null;
    private String description = null;
    private String emailID = null;
    /**
     * mathCaptcha and captchaSum are stored separately as text, and this class never compares
     * them.
     */
    private String mathCaptcha = null;
    private String save = null;
    private String title = null;
    private String userName = null;

    public String getCaptchaSum() {
        return captchaSum;
    }

    public void setCaptchaSum(String captchaSum) {
        this.captchaSum = captchaSum;
    }

    public String getContactNo() {
        return contactNo;
    }

    public void setContactNo(String contactNo) {
        this.contactNo = contactNo;
    }

    public String getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmailID() {
        return emailID;
    }

    public void setEmailID(String emailID) {
        this.emailID = emailID;
    }

    public String getMathCaptcha() {
        return mathCaptcha;
    }

    public void setMathCaptcha(String mathCaptcha) {
        this.mathCaptcha = mathCaptcha;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
