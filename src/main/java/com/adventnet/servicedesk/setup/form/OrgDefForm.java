package com.adventnet.servicedesk.setup.form;

import org.apache.struts.upload.FormFile;

/**
 * Describes the fields used in Organization Definition Setup Page
 * 
 */
public class OrgDefForm extends SetUpCommonForm {

    /**
     * Name of the Organization
     */
    private String organizationName = null;

    /**
     * Organization Description as a text to identify the organization
     * 
     */
    private String organizationDesc = null;

    /**
     * Door Number of the Address of the Organization.
     */
    private String doorNumber = null;

    /**
     * Street of the Address of the Organization.
     */
    private String street = null;

    /**
     * Landmark of the Address of the Organization.
     */
    private String landmark = null;

    /**
     * City of the Address of the Organization.
     */
    private String city = null;

    /**
     * The Postal Code of the Address of the Organization.
     */
    private String postalCode = null;

    /**
     * The State of the Address of the Organization.
     */
    private String state = null;

    /**
     * The Country of the Address of the Organization.
     */
    private String country = null;

    /**
     * The Organization's Email ID
     */
    private String organizationEmail = null;

    /**
     * The Organization's Phone NUmber
     */
    private String organizationPhone = null;

    /**
     * The Organization's Fax Number.
     */
    private String organizationFax = null;

    /**
     * The URL of the Organization
     */
    private String organizationUrl = null;

    /**
     * The Unique ID of the Organization to be used to differentiate
     * organizations.
     * 
     */
    private String organizationID = null;
    
    /**
     * A primitive boolean is never null and reads false until set. Its getter is getImageSelect,
     * not isImageSelect; JavaBeans introspection accepts a get-prefixed getter for a boolean
     * property.
     */
    private boolean imageSelect = false;

    /**
     * The Logo of the Organization.
     */
    private FormFile organizationLogo = null;

    /**
     * The submit value of the Organization Logo.
     */
    private String olSubmit = null;

    /**
     * Setter for 'organizationName' attribute.
     * 
     * @param organizationName
     *            name of the organization.
     */
    public void setOrganizationName(String organizationName) {
        // Setters in this class store the value as given; none trims, checks length or rejects
        // null or empty text. This class adds no setFormValuesNull override of its own, unlike
        // QueueDefForm.
        this.organizationName = organizationName;
    }

    /**
     * Getter for 'organizationName' attribute.
     * 
     * @return organizationName The name of the organization
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Setter for 'organizationDesc' attribute.
     * 
     * @param organizationDesc
     *            Description of the organization
     */
    public void setOrganizationDesc(String organizationDesc) {
        this.organizationDesc = organizationDesc;
    }

    /**
     * Getter for 'organizationDesc' attribute.
     * 
     * @return organizationDesc The Description of the organization
     */
    public String getOrganizationDesc() {
        return organizationDesc;
    }

    /**
     * Setter for 'doorNumber' attribute.
     * 
     * @param doorNumber
     *            Door Number.
     */
    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    /**
     * Getter for 'doorNumber' attribute.
     * 
     * @return doorNumber The Door number of the Address
     */
    public String getDoorNumber() {
        return doorNumber;
    }

    /**
     * Setter for 'street' attribute.
     * 
     * @param street
     *            The Street.
     */
    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * Getter for 'street' attribute.
     * 
     * @return street The Street
     */
    public String getStreet() {
        return street;
    }

    /**
     * Setter for 'landmark' attribute.
     * 
     * @param landmark
     *            The landmark.
     */
    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    /**
     * Getter for 'landmark' attribute.
     * 
     * @return landmark The landmark
     */
    public String getLandmark() {
        return landmark;
    }

    /**
     * Setter for 'city' attribute.
     * 
     * @param city
     *            The CIty.
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Getter for 'city' attribute.
     * 
     * @return city The City
     */
    public String getCity() {
        return city;
    }

    /**
     * Setter for 'postalCode' attribute.
     * 
     * @param postalCode
     *            The postalCode.
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Getter for 'postalCode' attribute.
     * 
     * @return postalCode The Postal Code
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Setter for 'state' attribute.
     * 
     * @param state
     *            The state.
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * Getter for 'state' attribute.
     * 
     * @return state The state
     */
    public String getState() {
        return state;
    }

    /**
     * Setter for 'country' attribute.
     * 
     * @param country
     *            The country.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Getter for 'country' attribute.
     * 
     * @return country The country
     */
    public String getCountry() {
        return country;
    }

    /**
     * Setter for 'organizationEmail' attribute.
     * 
     * @param organizationEmail
     *            The organizationEmail.
     */
    public void setOrganizationEmail(String organizationEmail) {
        this.organizationEmail = organizationEmail;
    }

    /**
     * Getter for 'organizationEmail' attribute.
     * 
     * @return organizationEmail The organizationEmail
     */
    public String getOrganizationEmail() {
        return organizationEmail;
    }

    /**
     * Setter for 'organizationPhone' attribute.
     * 
     * @param organizationPhone
     *            The organizationPhone.
     */
    public void setOrganizationPhone(String organizationPhone) {
        this.organizationPhone = organizationPhone;
    }

    /**
     * Getter for 'organizationPhone' attribute.
     * 
     * @return organizationPhone The organizationPhone
     */
    public String getOrganizationPhone() {
        return organizationPhone;
    }

    /**
     * Setter for 'organizationFax' attribute.
     * 
     * @param organizationFax
     *            The organizationFax.
     */
    public void setOrganizationFax(String organizationFax) {
        this.organizationFax = organizationFax;
    }

    /**
     * Getter for 'organizationFax' attribute.
     * 
     * @return organizationFax The organizationFax
     */
    public String getOrganizationFax() {
        return organizationFax;
    }

    /**
     * Setter for 'organizationUrl' attribute.
     * 
     * @param organizationUrl
     *            The organizationUrl.
     */
    public void setOrganizationUrl(String organizationUrl) {
        this.organizationUrl = organizationUrl;
    }

    /**
     * Getter for 'organizationUrl' attribute.
     * 
     * @return organizationUrl The organizationUrl
     */
    public String getOrganizationUrl() {
        return organizationUrl;
    }

    /**
     * Setter for 'organizationID' attribute.
     * 
     * @param organizationID
     *            The organizationID.
     */
    public void setOrganizationID(String organizationID) {
        // The id is kept as a String; nothing here checks that it is numeric or matches an
        // existing organization.
        this.organizationID = organizationID;
    }

    /**
     * Getter for 'organizationID' attribute.
     * 
     * @return organizationID The organizationID
     */
    public String getOrganizationID() {
        return organizationID;
    }

    /**
     * Setter for 'organizationLogo' attribute.
     * 
     * @param organizationLogo
     *            The organizationLogo.
     */
    public void setOrganizationLogo(FormFile organizationLogo) {
        // Struts only fills a FormFile from a multipart/form-data request, so the page that posts
        // the logo needs that encoding.
        this.organizationLogo = organizationLogo;
    }

    /**
     * Getter for 'organizationLogo' attribute.
     * 
     * @return organizationLogo The organizationLogo
     */
    public FormFile getOrganizationLogo() {
        // Returns the stored FormFile itself, not a copy.
        return organizationLogo;
    }

    /**
     * Setter for 'olSubmit' attribute.
     * 
     * @param olSubmit
     *        The submit value of the organizationLogo.
     */
    public void setOrganizationLogoSubmit(String olSubmit) {
        // The bean property is organizationLogoSubmit while the field is olSubmit. Request
        // parameters and JSP fields must use the property name.
        this.olSubmit = olSubmit;
    }

    /**
     * Getter for 'olSubmit' attribute.
     * 
     * @return olSubmit The submit value of the organizationLogo.
     */
    public String getOrganizationLogoSubmit() {
        // Null until a request carries an organizationLogoSubmit parameter.
        return olSubmit;
    }
    
    /**
     * Setter for 'imageSelect' attribute.
     * 
     * @param imageSelect
     *        Whether an image is selected.
     */
    public void setImageSelect(boolean imageSelect) {
        // This setter takes a boolean, so Struts converts the request String before calling it.
        this.imageSelect = imageSelect;
    }

    /**
     * Getter for 'imageSelect' attribute.
     * 
     * @return imageSelect Whether an image is selected.
     */
    public boolean getImageSelect() {
        return imageSelect;
    }

    /**
     * attachments, attSize, attach and attPath have no documentation and start null. attSize is a
     * String, so any size arithmetic needs parsing by the caller.
     */
    private String attachments = null;
    
    public String getAttachments(){
        return attachments;
    }
    
    public void setAttachments(String attachments){
        this.attachments = attachments;
    }
    
    private String attSize = null;
    
    public String getAttSize(){
        return attSize;
    }
    
    public void setAttSize(String attSize){
        this.attSize = attSize;
    }
    
    private String attach = null;
    
    public String getAttach(){
        return attach;
    }
    
    public void setAttach(String attach){
        this.attach = attach;
    }
        
    private String attPath = null;
    
    public String getAttPath(){
        return attPath;
    } 
    
    public void setAttPath(String attPath){
        this.attPath = attPath;
    }
    
    /**
     * orgValues is a single String; any structure inside it is not parsed here.
     */
    private String orgValues = null;
    public String getOrgValues(){
        return orgValues;
    } 
    
    public void setOrgValues(String orgValues){
        this.orgValues = orgValues;
    }
}
