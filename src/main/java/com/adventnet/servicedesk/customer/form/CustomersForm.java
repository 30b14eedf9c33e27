/*
 * Holds the account add and edit screen as string properties that CustomersUtil reads. Its add
 * path copies the name, address, contact, industry, revenue, time zone, description, domain,
 * master account and sales rep properties into a map and builds the new account rows from it. Its
 * save path copies the same set except the master account and updates the stored rows. Custom
 * field values come from the inherited UDFForm part through ServiceDeskUtil. Every property starts
 * null, and setFormValuesNull puts the account data properties, the sales rep first name and ten
 * inherited custom field names back to null.
 */
package com.adventnet.servicedesk.customer.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * Form bean of CSVCustomerUtil, CSVProductUtil, CsvMapUtil, CustomersAction, CustomersUtil,
 * LicenseEntryServlet.
 */
public class CustomersForm extends UDFForm {

    private String addAndAddNew = null;
    private String addButton = null;
    private String advisory = null;
    private String associateContact = null;
    private String attSize = null;
    private String attach = null;
    private String bulkEditAccList = null;
    private String cancel = null;
    /**
     * In a bulk edit save, city and country are the only address values applied, and a blank or
     * "-" value keeps the stored one.
     */
    private String city = null;
    private String contactConfirmUserPwd = null;
    private String contactEmail = null;
    private String contactJobTitle = null;
    private String contactName = null;
    private String contactPhone = null;
    private String contactUserName = null;
    private String contactUserPwd = null;
    private String country = null;
    private String custID = null;
    /**
     * Parsed as a Double, so it must be numeric when not empty. On add, null or "" stores nothing.
     * On a save that is not a bulk edit, null keeps the stored revenue and "" stores 0.
     */
    private String customerAnnualRevenue = null;
    /**
     * Stored in lower case on both add and save, so "ABC" is kept as "abc"; on save a null value
     * keeps the stored address.
     */
    private String customerEmail = null;
    private String customerFax = null;
    /**
     * An ID as text. On add, null or "0" sets no industry. On save, null or "-1" keeps the stored
     * one and "0" clears it. Any other value is parsed as a Long, so "abc" throws
     * NumberFormatException.
     */
    private String customerIndustry = null;
    /**
     * On save, a null or empty name keeps the stored name, and a bulk edit always keeps the stored
     * name, whatever this holds.
     */
    private String customerName = null;
    /**
     * Phone, fax and URL, like email, are left unchanged on a save when null, and none of them is
     * applied in a bulk edit.
     */
    private String customerPhone = null;
    /**
     * Uses the same codes as customerIndustry: on add "0" means none, on save "-1" keeps and "0"
     * clears, and anything else must parse as a Long.
     */
    private String customerTimeZone = null;
    private String customerUrl = null;
    /**
     * A save from this form always sends the description key, so null, "0", "" or "-" clears the
     * stored description. On add, a null description is stored as "".
     */
    private String description = null;
    /**
     * A comma-separated list with each piece trimmed, so "x, y" gives the domains "x" and "y". On
     * save, null leaves the stored domains, and any other value replaces them all, "" leaving
     * none.
     */
    private String domainName = null;
    /**
     * For the door number, street, landmark, city, postal code, state and country, a null value on
     * a normal save keeps the stored value; on add each is stored as given.
     */
    private String doorNumber = null;
    private String editAdvisory = null;
    private String editAdvisoryID = null;
    private String editContact = null;
    private String editContactID = null;
    private String emoployees = null;
    private String id = null;
    private String isAdminContact = null;
    private String isEnabled = null;
    private String landmark = null;
    /**
     * Read only on add: a non-empty value makes the new account a sub account of this parent ID,
     * and then salesRepID is ignored and no topic group row is made.
     */
    private String masterAccountID = null;
    private String organizationID = null;
    private String postalCode = null;
    private String salesRepFirstName = null;
    /**
     * A user ID as text. On add, null or "0" means no sales rep. On save of a top-level account,
     * "-1" keeps the link, "0" removes it, and any other value must parse as a Long; sub accounts
     * ignore it.
     */
    private String salesRepID = null;
    private String saveAdvisory = null;
    private String saveContact = null;
    private String state = null;
    private String street = null;
    private String updateAndAddNew = null;
    private String updateButton = null;
    private String updateCustomerDetails = null;

    public String getAddAndAddNew() {
        return addAndAddNew;
    }

    public void setAddAndAddNew(String addAndAddNew) {
        this.addAndAddNew = addAndAddNew;
    }

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getAdvisory() {
        return advisory;
    }

    public void setAdvisory(String advisory) {
        this.advisory = advisory;
    }

    public String getAssociateContact() {
        return associateContact;
    }

    public void setAssociateContact(String associateContact) {
        this.associateContact = associateContact;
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

    public String getBulkEditAccList() {
        return bulkEditAccList;
    }

    public void setBulkEditAccList(String bulkEditAccList) {
        this.bulkEditAccList = bulkEditAccList;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getContactConfirmUserPwd() {
        return contactConfirmUserPwd;
    }

    public void setContactConfirmUserPwd(String contactConfirmUserPwd) {
        this.contactConfirmUserPwd = contactConfirmUserPwd;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactJobTitle() {
        return contactJobTitle;
    }

    public void setContactJobTitle(String contactJobTitle) {
        this.contactJobTitle = contactJobTitle;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getContactUserName() {
        return contactUserName;
    }

    public void setContactUserName(String contactUserName) {
        this.contactUserName = contactUserName;
    }

    public String getContactUserPwd() {
        return contactUserPwd;
    }

    public void setContactUserPwd(String contactUserPwd) {
        this.contactUserPwd = contactUserPwd;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCustID() {
        return custID;
    }

    public void setCustID(String custID) {
        this.custID = custID;
    }

    public String getCustomerAnnualRevenue() {
        return customerAnnualRevenue;
    }

    public void setCustomerAnnualRevenue(String customerAnnualRevenue) {
        this.customerAnnualRevenue = customerAnnualRevenue;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerFax() {
        return customerFax;
    }

    public void setCustomerFax(String customerFax) {
        this.customerFax = customerFax;
    }

    public String getCustomerIndustry() {
        return customerIndustry;
    }

    public void setCustomerIndustry(String customerIndustry) {
        this.customerIndustry = customerIndustry;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerTimeZone() {
        return customerTimeZone;
    }

    public void setCustomerTimeZone(String customerTimeZone) {
        this.customerTimeZone = customerTimeZone;
    }

    public String getCustomerUrl() {
        return customerUrl;
    }

    public void setCustomerUrl(String customerUrl) {
        this.customerUrl = customerUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    public String getEditAdvisory() {
        return editAdvisory;
    }

    public void setEditAdvisory(String editAdvisory) {
        this.editAdvisory = editAdvisory;
    }

    public String getEditAdvisoryID() {
        return editAdvisoryID;
    }

    public void setEditAdvisoryID(String editAdvisoryID) {
        this.editAdvisoryID = editAdvisoryID;
    }

    public String getEditContact() {
        return editContact;
    }

    public void setEditContact(String editContact) {
        this.editContact = editContact;
    }

    public String getEditContactID() {
        return editContactID;
    }

    public void setEditContactID(String editContactID) {
        this.editContactID = editContactID;
    }

    public String getEmoployees() {
        return emoployees;
    }

    public void setEmoployees(String emoployees) {
        this.emoployees = emoployees;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsAdminContact() {
        return isAdminContact;
    }

    public void setIsAdminContact(String isAdminContact) {
        this.isAdminContact = isAdminContact;
    }

    public String getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(String isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getMasterAccountID() {
        return masterAccountID;
    }

    public void setMasterAccountID(String masterAccountID) {
        this.masterAccountID = masterAccountID;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public void setOrganizationID(String organizationID) {
        this.organizationID = organizationID;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getSalesRepFirstName() {
        return salesRepFirstName;
    }

    public void setSalesRepFirstName(String salesRepFirstName) {
        this.salesRepFirstName = salesRepFirstName;
    }

    public String getSalesRepID() {
        return salesRepID;
    }

    public void setSalesRepID(String salesRepID) {
        this.salesRepID = salesRepID;
    }

    public String getSaveAdvisory() {
        return saveAdvisory;
    }

    public void setSaveAdvisory(String saveAdvisory) {
        this.saveAdvisory = saveAdvisory;
    }

    public String getSaveContact() {
        return saveContact;
    }

    public void setSaveContact(String saveContact) {
        this.saveContact = saveContact;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public String getUpdateCustomerDetails() {
        return updateCustomerDetails;
    }

    public void setUpdateCustomerDetails(String updateCustomerDetails) {
        this.updateCustomerDetails = updateCustomerDetails;
    }
}
