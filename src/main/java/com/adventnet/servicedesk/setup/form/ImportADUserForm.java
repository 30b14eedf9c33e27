package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Describes the fields used in Import AD User Setup Page
 * 
 */
public class ImportADUserForm extends ActionForm {

  /**
   * Every field starts null, and the setters keep request values unchanged; this form does no
   * validation or trimming.
   */
  private String step = null;

  private String serverName = null;

  private String domainName = null;

  private String userName = null;

  /**
   * The password is held in memory as a plain String and returned as is by getUserPassword.
   * Nothing in this class logs it.
   */
  private String userPassword = null;

  /**
   * submit, cancel, selectOUs and importUser hold the values of their request parameters. They
   * stay null when a request does not carry them.
   */
  private String submit = null;

  private String cancel = null;

  private String selectOUs = null;

  private String importUser = null;

  /**
   * This is an array property: Struts fills it from every value of a repeated selectedOUs
   * parameter. It is a separate property from selectOUs above.
   */
  private String[] selectedOUs;

  private String mobile = null;

  private String department = null;

  private String phone = null;

  private String office = null;

  private String email = null;

  private String job = null;

  private String userLogin = null;

  private String overwrite = null;
  

  /**
   * @param step The step to set.
   */
  public void setStep(String step) {
    this.step = step;
  }

  /**
   * @return Returns the step.
   */
  public String getStep() {
    return step;
  }

  /**
   * @param serverName The serverName to set.
   */
  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  /**
   * @return Returns the serverName.
   */
  public String getServerName() {
    return serverName;
  }

  /**
   * @param domainName The domainName to set.
   */
  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  /**
   * @return Returns the domainName.
   */
  public String getDomainName() {
    return domainName;
  }

  /**
   * @param userName The userName to set.
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * @return Returns the userName.
   */
  public String getUserName() {
    return userName;
  }

  /**
   * @param userPassword The userPassword to set.
   */
  public void setUserPassword(String userPassword) {
    this.userPassword = userPassword;
  }

  /**
   * @return Returns the userPassword.
   */
  public String getUserPassword() {
    return userPassword;
  }

  /**
   * @param submit The submit to set.
   */
  public void setSubmit(String submit) {
    this.submit = submit;
  }

  /**
   * @return Returns the submit.
   */
  public String getSubmit() {
    return submit;
  }

  /**
   * @param importUser The importUser to set.
   */
  public void setImportUser(String importUser) {
    this.importUser = importUser;
  }

  /**
   * @return Returns the importUser.
   */
  public String getImportUser() {
    return importUser;
  }

  /**
   * @param selectOUs The selectOUs to set.
   */
  public void setSelectOUs(String selectOUs) {
    this.selectOUs = selectOUs;
  }

  /**
   * @return Returns the selectOUs.
   */
  public String getSelectOUs() {
    return selectOUs;
  }

  /**
   * @param cancel The cancel to set.
   */
  public void setCancel(String cancel) {
    this.cancel = cancel;
  }

  /**
   * @return Returns the cancel.
   */
  public String getCancel() {
    return cancel;
  }

  /**
   * @param selectedOUs The selectedOUs to set.
   */
  public void setSelectedOUs(String[] selectedOUs) {
    // The array reference is stored as given, not copied, so later changes the caller makes to it
    // show through getSelectedOUs.
    this.selectedOUs = selectedOUs;
  }

  /**
   * @return Returns the selectedOUs.
   */
  public String[] getSelectedOUs() {
    // Returns the stored array itself, so a caller that changes its elements changes this form's
    // state. It is null when never set.
    return selectedOUs;
  }

  /**
   * @param phone The phone to set.
   */
  public void setPhone(String phone) {
    this.phone = phone;
  }

  /**
   * @return Returns the phone.
   */
  public String getPhone() {
    return phone;
  }

  /**
   * @param office The office to set.
   */
  public void setOffice(String office) {
    this.office = office;
  }

  /**
   * @return Returns the office.
   */
  public String getOffice() {
    return office;
  }

  /**
   * @param department The department to set.
   */
  public void setDepartment(String department) {
    this.department = department;
  }

  /**
   * @return Returns the department.
   */
  public String getDepartment() {
    return department;
  }

  /**
   * @param email The email to set.
   */
  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * @return Returns the email.
   */
  public String getEmail() {
    return email;
  }

  /**
   * @param mobile The mobile to set.
   */
  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  /**
   * @return Returns the mobile.
   */
  public String getMobile() {
    return mobile;
  }

  /**
   * @param job The job to set.
   */
  public void setJob(String job) {
    this.job = job;
  }

  /**
   * @return Returns the job.
   */
  public String getJob() {
    return job;
  }

  /**
   * @param userLogin The userLogin to set.
   */
  public void setUserLogin(String userLogin) {
    this.userLogin = userLogin;
  }

  /**
   * @return Returns the userLogin.
   */
  public String getUserLogin() {
    return userLogin;
  }

  /**
   * @param overwrite The overwrite to set.
   */
  public void setOverwrite(String overwrite) {
    this.overwrite = overwrite;
  }

  /**
   * @return Returns the overwrite.
   */
  public String getOverwrite() {
    return overwrite;
  }
}
