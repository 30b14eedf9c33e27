/*
 * Holds the requester details posted from a requester form as Struts form properties, alongside
 * the user-defined fields of UDFForm. Almost all members are plain get/set pairs; many setters,
 * and the telephony, extension, SIP user and Twitter getters, log the value at FINEST. Two getters
 * transform what they return: getUserName lowercases the stored name, and getCost passes the
 * stored amount through locale formatting in formatFF. The update, add, add-and-add-new and cancel
 * properties simply hold the strings given to their setters and stay null until set.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.common.LocaleUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends UDFForm, so these requester properties sit beside whatever that base form holds; no
 * method here overrides or calls into it.
 */
public class RequesterDefForm extends com.adventnet.servicedesk.UDFForm {
    private String updateMyDetails = null;
    private String fullName = null;
    private String lastName = null;
    private String employeeID = null;
    private String title = null;
    private String email = null;
    private String secondEmail = null;
    private String phone = null;
    private String mobile = null;
    private String organizationName = null;
    private String deptName = null;
    private String jobTitle = null;
    private String customerName = null;
    private String smsID = null;
    private String timeZone = null;
    private String language = null;
    private String userName = null;
    private String userPwd = null;
    private String confirmUserPwd = null;
    private String mailAccessDetails = null;
    private String description = null;
    /**
     * Starts at "0.00" rather than null, so getCost hands a number string to the locale formatter
     * even when setCost is never called.
     */
    private String cost = "0.00";
    private String customerID = null;
    private String fromAccID = null;
    /**
     * Kept as a String, like enableTelephony, unlike the Boolean properties below; no parsing
     * happens in this class.
     */
    private String isAdminContact = null;
    private String departmentName = null;
    /**
     * Boxed Boolean, null until set. A caller unboxing getCanSeeDeptRequests or getImportFromAD
     * before a set gets a NullPointerException.
     */
    private Boolean canSeeDeptRequests = null;
    private Boolean importFromAD = null;
    private String addReqButton = null;
    private String domainID;
    private String userDomain;
    private String twitterId;
    private String extension  = null;
    private String sipUser = null;
    private String enableTelephony  = null;
    /**
     * Static, so one logger is shared by every instance. The FINEST calls pass the value as a {0}
     * parameter, so the message text is only formatted if a handler publishes the record.
     */
    private static Logger logger = Logger.getLogger(RequesterDefForm.class.getName());

    /**
     * These seven properties have no logging and no default value, so they read null until their
     * setters run.
     */
    private String userID;
    private String divToShow;
    private String updateButton;
    private String updateAndAddNew;
    private String addButton;
    private String addAndAddNew;
    private String cancel;


    public String getFullName() {
        return fullName;
    }
        
    /**
     * Stored exactly as given; no trimming or validation happens here.
     */
    public void setFullName(String fullName) {
        logger.log(Level.FINEST, "setting fullName...{0}", fullName);
        this.fullName = fullName;
    }
    
    public void setFromAccID(String fromAccID){
    	logger.log(Level.FINEST, "setting fromAccID...{0}", fromAccID);
    	this.fromAccID = fromAccID;
    }
    
    public String getFromAccID(){
    	return fromAccID;
    }
    
    public void setEmployeeID(String employeeID) {
        logger.log(Level.FINEST, "setting employeeID...{0}", employeeID);
        this.employeeID = employeeID;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setTitle(String title) {
        logger.log(Level.FINEST, "setting title...{0}", title);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the raw string. Only the getter applies locale formatting, so setCost followed by
     * getCost can return a different string from the one stored.
     */
    public void setCost(String cost) {
        logger.log(Level.FINEST, "setting title...{0}", cost);
        this.cost = cost;
    }

    /**
     * Formats on every read and never writes back. With the default "0.00", the result is whatever
     * LocaleUtil.getLocaleNumber returns for "0.00".
     */
    public String getCost() {
        return formatFF(cost);
    }

    public void setEmail(String email) {
        logger.log(Level.FINEST, "setting email...{0}", email);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
    
    public void setSecondEmail(String secondEmail) {
        logger.log(Level.FINEST, "setting email...{0}", secondEmail);
        this.secondEmail = secondEmail;
    }

    public String getSecondEmail() {
        return secondEmail;
    }

    public void setPhone(String phone) {
        logger.log(Level.FINEST, "setting phone...{0}", phone);
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setMobile(String mobile) {
        logger.log(Level.FINEST, "setting mobile...{0}", mobile);
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Unlike most setters here, logs nothing. customerID and customerName are separate fields, so
     * setting one leaves the other unchanged.
     */
    public void setCustomerID(String id) {
        customerID = id;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setOrganizationName(String organizationName) {
        logger.log(Level.FINEST, "setting organizationName...{0}", organizationName);
        this.organizationName = organizationName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * setDeptName and setDepartmentName write separate fields, so one does not change what the
     * other getter returns.
     */
    public void setDeptName(String deptName) {
        logger.log(Level.FINEST, "setting deptName...{0}", deptName);
        this.deptName = deptName;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setJobTitle(String jobTitle) {
        logger.log(Level.FINEST, "setting jobTitle...{0}", jobTitle);
        this.jobTitle = jobTitle;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    /**
     * Method to set Customer Name.
     * @param customerName, customer name.
     */
    public void setCustomerName(String customerName) {
        logger.log(Level.FINEST, "setting customerName...{0}", customerName);
        this.customerName = customerName;
    }

    /**
     * Method to get customer name.
     * @return customerName, customer name.
     */
    public String getCustomerName() {
        return customerName;
    }

    public void setSmsID(String smsID) {
        logger.log(Level.FINEST, "setting smsID...{0}", smsID);
        this.smsID = smsID;
    }

    public String getSmsID() {
        return smsID;
    }

    public void setTimeZone(String timeZone) {
        logger.log(Level.FINEST, "setting timeZone...{0}", timeZone);
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setLanguage(String language) {
        logger.log(Level.FINEST, "setting language...{0}", language);
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * set user name.
     */
    public void setUserName(String userName) {
        // The given case is kept in the field; only getUserName lowercases it.
        logger.log(Level.FINEST, "setting userName...{0}", userName);
        this.userName = userName;
    }

    /**
     * Getting the user name of the current requester, in lower case
     * @return String , User name.
     */
    public String getUserName() {
        // Example: a stored "JSmith" is returned as "jsmith", using the default locale's rules for
        // toLowerCase. A null name returns null rather than throwing.
        if (userName != null) {
            return userName.toLowerCase();
        }
        return null;
    }

    /**
     * The password setters log nothing, so these values are not written to the FINEST log by this
     * class.
     */
    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getUserPwd() {
        return userPwd;
    }

    /**
     * Stored separately from userPwd; nothing in this class compares the two.
     */
    public void setConfirmUserPwd(String confirmUserPwd) {
        this.confirmUserPwd = confirmUserPwd;
    }

    public String getConfirmUserPwd() {
        return confirmUserPwd;
    }

    public String getUserID() {
        return userID;
    }

    public String getDivToShow() {
        return divToShow;
    }

    public String getAddButton() {
        return addButton;
    }

    public String getAddAndAddNew() {
        return addAndAddNew;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public String getCancel() {
        return cancel;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public void setAddAndAddNew(String addAndAddNew) {
        this.addAndAddNew = addAndAddNew;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getUpdateMyDetails() {
        return updateMyDetails;
    }

    /**
     * Logged at FINEST like the other detail setters, while the button setters below it log
     * nothing.
     */
    public void setUpdateMyDetails(String updateMyDetails) {
        logger.log(Level.FINEST, "setting updateMyDetails...{0}", updateMyDetails);
        this.updateMyDetails = updateMyDetails;
    }

    public String getMailAccessDetails() {
        return mailAccessDetails;
    }

    public void setMailAccessDetails(String mailAccessDetails) {
        logger.log(Level.FINEST, "setting mailAccessDetails ...{0}", mailAccessDetails);
        this.mailAccessDetails = mailAccessDetails;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        logger.log(Level.FINEST, "setting description ...{0}", description);
        this.description = description;
    }

    public String getIsAdminContact() {
        return isAdminContact;
    }

    public void setIsAdminContact(String isAdminContact) {
        logger.log(Level.FINEST, "setting isAdminContact ...{0}", isAdminContact);
        this.isAdminContact = isAdminContact;
    }

    /**
     * Converts the amount with one call to LocaleUtil and returns it unchanged; getCost is its
     * only caller in this class.
     */
    private String formatFF(String doller) {
        String num = LocaleUtil.getInstance().getLocaleNumber(doller);

        return num;
    }

    /**
     * Set department Name of the requester
     * @param departmentName , name of the department
     */
    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    /**
     * Get the department name to which the requester belongs to
     * @return String, department name
     */
    public String getDepartmentName() {
        return departmentName;
    }

    /**
     * Get the flag for view department requests
     * @return Boolean, Value of the view department requests flag
     */
    public Boolean getCanSeeDeptRequests() {
        return canSeeDeptRequests;
    }

    /**
     * Set the view department requests
     * @param canSeeDeptRequests , Boolean value of requesters
     */
    public void setCanSeeDeptRequests(Boolean canSeeDeptRequests) {
        // Accepts null, which returns the property to its unset state.
        this.canSeeDeptRequests = canSeeDeptRequests;
    }

    /**
     * Set add requester button
     * @param addReqButton
     */
    public void setAddReqButton(String addReqButton) {
        this.addReqButton = addReqButton;
    }

    /**
     * Get the Add requester button
     * @return String, value
     */
    public String getAddReqButton() {
        return addReqButton;
    }

    /**
     * Get import from AD value
     * @return value of import from AD
     */
    public Boolean getImportFromAD() {
        return importFromAD;
    }

    /**
     * set the import value of AD
     * @param importFromAD
     */
    public void setImportFromAD(Boolean importFromAD) {
        this.importFromAD = importFromAD;
    }

    /**
     * Set domain ID of the requester
     * @param domainID
     */
    public void setDomainID(String domainID) {
        // domainID and userDomain are set independently; nothing here keeps them consistent.
        this.domainID = domainID;
    }

    /**
     * @return Domain ID of the user
     */
    public String getDomainID() {
        return domainID;
    }

    /**
     * @return User domain
     */
    public String getUserDomain() {
        return userDomain;
    }

    /**
     * Set user domain to the user
     */
    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    /**
     * @return  Last name of the user
     */
    public String getLastName() {
        return lastName;
    }


    /**
     * Set Last name to the user
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Set enable telephony
     */
    public void setEnableTelephony(String enableTelephony) {
        // A String rather than a Boolean; any interpretation of its value happens outside this
        // class.
        logger.log(Level.FINEST, "setting enableTelephony... {0}", enableTelephony);
        this.enableTelephony = enableTelephony;
    }

    /**
     * @return  String enable telephony
     */
    public String getEnableTelephony() {
        // This getter and the extension, SIP user and Twitter ID getters log every read at FINEST,
        // as well as every write in their setters.
        logger.log(Level.FINEST, "getting enableTelephony...{0}", enableTelephony);
        return enableTelephony;
    }
    
    /**
     * Set Extension
     */
    public void setExtension(String extension) {
        logger.log(Level.FINEST, "setting extension... {0}", extension);
        this.extension = extension;
    }

    /**
     * @return  string get Extension
     */
    public String getExtension() {
    	logger.log(Level.FINEST, "getting extension...{0}", extension);
        return extension;
    }
    
    /**
     * Set Sip User
     */
    public void setSipUser(String sipUser) {
        logger.log(Level.FINEST, "setting sipUser... {0}", sipUser);
        this.sipUser = sipUser;
    }

    /**
     * @return  string get Sip User
     */
    public String getSipUser() {
    	logger.log(Level.FINEST, "getting sipUser...{0}", sipUser);
        return sipUser;
    }
    
    /**
     * Set Twitter Id
     */
    public void setTwitterId(String twitterId) {
        logger.log(Level.FINEST, "setting sipUser... {0}", twitterId);
        this.twitterId = twitterId;
    }

    /**
     * @return  string get Twitter Id
     */
    public String getTwitterId() {
    	logger.log(Level.FINEST, "getting twitterId...{0}", twitterId);
        return twitterId;
    }

}
