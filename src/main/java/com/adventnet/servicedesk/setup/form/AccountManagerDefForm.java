/*
 * Carries one account-manager form submission as plain strings for the classes named below. Struts
 * fills each property by calling its setter with the request parameter of the same name, and
 * readers fetch it through the getter. Every property starts as null, so null means the parameter
 * was never applied, while an empty string means it was sent blank.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of CSVCustomerUtil, CsvMapUtil, AccountManagerDefAction, AccountManagersUtil.
 */
public class AccountManagerDefForm extends ActionForm {

    /**
     * Struts binds parameters by JavaBeans property name, so getAccManagerID and setAccManagerID
     * bind a parameter named accManagerID exactly, with the capital ID kept.
     */
    private String accManagerID = null;
    /**
     * This holds whatever text the request sent under this name, and stays null when that
     * parameter is absent.
     */
    private String addButton = null;
    /**
     * The bean stores the two password values side by side, and the class itself never compares
     * userPwd with confirmUserPwd.
     */
    private String confirmUserPwd = null;
    /**
     * The email, phone and mobile values are kept with no format check, so any text, including an
     * empty string, is accepted.
     */
    private String email = null;
    private String employeeID = null;
    private String fullName = null;
    private String mobile = null;
    private String phone = null;
    private String updateButton = null;
    /**
     * ActionForm's default reset does nothing and is not overridden here, so if the bean is reused
     * across requests, a field not resubmitted keeps its earlier value instead of going back to
     * null.
     */
    private String userName = null;
    private String userPwd = null;

    public String getAccManagerID() {
        return accManagerID;
    }

    public void setAccManagerID(String accManagerID) {
        this.accManagerID = accManagerID;
    }

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getConfirmUserPwd() {
        return confirmUserPwd;
    }

    public void setConfirmUserPwd(String confirmUserPwd) {
        this.confirmUserPwd = confirmUserPwd;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }
}
