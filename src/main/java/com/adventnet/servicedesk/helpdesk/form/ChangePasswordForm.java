/*
 * Holds four string properties that Struts fills from request parameters with the same names
 * through the setters, for an action to read back through the getters. Every field starts null,
 * and neither validate nor reset is overridden here, so a parameter that was never sent leaves its
 * field null.
 */
package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ResetPasswordAction.
 */
public class ChangePasswordForm extends ActionForm {

    private String loginName = null;
    private String newPwd = null;
    private String resetPwdButton = null;
    private String sendPwdMail = null;

    public String getLoginName() {
        return loginName;
    }

    /**
     * No trimming or validation happens here; the value is stored exactly as given, including
     * null.
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public String getResetPwdButton() {
        return resetPwdButton;
    }

    public void setResetPwdButton(String resetPwdButton) {
        this.resetPwdButton = resetPwdButton;
    }

    public String getSendPwdMail() {
        return sendPwdMail;
    }

    public void setSendPwdMail(String sendPwdMail) {
        this.sendPwdMail = sendPwdMail;
    }
}
