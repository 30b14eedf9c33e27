/*
 * Holds the values of a settings form as bean properties on top of LanguageForm. Almost all
 * properties are Strings stored and returned unchanged, with no parsing, trimming or validation;
 * two are Struts FormFile uploads. The save, dateFormat and timeFormat accessors are marked
 * @Override, so calls through the parent type reach this class's own fields. Properties are
 * independent of each other, none is derived from another, and any call order works. Each one
 * reads null until its setter runs.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.helpdesk.form.LanguageForm;

import org.apache.struts.upload.FormFile;

public class SettingsForm extends LanguageForm {

	private String chooseLanguage;

	/**
	 * These fields have no initializer and so start as null.
	 */
	private String dnsName;
	private String showFreeAnswers;
	private String save;
	private String logcheck;
	private String headcheck;
	private String logSubmit;
	private String headSubmit;
	/**
	 * The only non-String properties; they hold uploaded files as Struts FormFile objects, exposed
	 * through getLogBrowse/getHeadBrowse.
	 */
	private FormFile logbrowse;
	private FormFile headbrowse;
	private String taskShow;
	private String peopleShow;
	private String peopleShowForTech;
	private String currency;
	private String reqSearch;
	private String autoTicketConfigure;
	private String loginAccount;
	private String costShow;
	/**
	 * Attachment sizes are kept as text; no unit or numeric range is enforced here, and an empty
	 * or non-numeric value is returned as given.
	 */
	private String incomingAttSize;
	private String outgoingAttSize;
	private String productDisplayMode;
	private String loginAuto;
	private String taskSyncOpt;
	private String eventSyncOpt;
	private String forumEmail; //For forum email Settings
	private String reqdetail ; //For showing thumbnail view in request details
	private String reqInformation; //For showing request custom fields in request information tab
	private String custInformation; //For showing contact Custom fields in Contact information tab
	private String loginShow; //For showing Login Account Information in Contact details
	private String defaultDepartment; //For Enabling Default departmnet setting
	private String withoutAccSol;
	private String woaccTemplate;
	private String convFeatureSettings;
	
	private String showSolutions;
	private String showReports;
	private String dateFormat;
	private String timeFormat;
	/**
	 * dnsName, dnsName1 and dnsName2 are three separate fields with their own accessors; setting
	 * one never changes the others.
	 */
	private String dnsName1;
	private String dnsName2;
	private String defaultSettings;
	private String departmentFeatureSettings;
	private String contactSugSol;
	private String supportRepSugSol;
	/**
	 * Each *Div field is a plain String with its own getter and setter, all stored as given.
	 */
	private String languageDiv;
	private String requestDiv;
	private String userAddImportDiv;
	private String contactDiv;
	private String supportRepDiv;
	private String businessUnitDiv;
	private String logoDiv;
	private String otherSettingsDiv;
	private String outlookDiv;
    private String userToAccAutoAssign;
    private String autoAccountAddition;
    private String autoAssignNotificaion;
    private String autoAssignNotifyList;
    private String selectedAutoAssignNotifyList;
	private String onHoldToOpenSetting;
	private String closedReqReOpenSetting;
	private String reOpenConfiguration;
	private String contactCustomWidget;
	private String attachmentPath;

	public void setLanguageDiv(String languageDiv) {
		this.languageDiv = languageDiv;
	}

	public String getLanguageDiv() {
		return languageDiv;
	}

	public void setRequestDiv(String requestDiv) {
		this.requestDiv = requestDiv;
	}

	public String getRequestDiv() {
		return requestDiv;
	}

	public void setUserAddImportDiv(String userAddImportDiv) {
		this.userAddImportDiv = userAddImportDiv;
	}

	public String getUserAddImportDiv() {
		return userAddImportDiv;
	}

	public void setContactDiv(String contactDiv) {
		this.contactDiv = contactDiv;
	}

	public String getContactDiv() {
		return contactDiv;
	}

	public void setSupportRepDiv(String supportRepDiv) {
		this.supportRepDiv = supportRepDiv;
	}

	public String getSupportRepDiv() {
		return supportRepDiv;
	}

	public void setBusinessUnitDiv(String businessUnitDiv) {
		this.businessUnitDiv = businessUnitDiv;
	}

	public String getBusinessUnitDiv() {
		return businessUnitDiv;
	}

	public void setLogoDiv(String logoDiv) {
		this.logoDiv = logoDiv;
	}

	public String getLogoDiv() {
		return logoDiv;
	}

	public void setOtherSettingsDiv(String otherSettingsDiv) {
		this.otherSettingsDiv = otherSettingsDiv;
	}

	public String getOtherSettingsDiv() {
		return otherSettingsDiv;
	}

	public void setOutlookDiv(String outlookDiv) {
		this.outlookDiv = outlookDiv;
	}

	public String getOutlookDiv() {
		return outlookDiv;
	}

	
	/**
	 * The accessors for dnsName are split around those for dnsName1 and dnsName2, but each pair
	 * still reads and writes only its own field.
	 */
	public String getDnsName() {
		return dnsName;
	}
	public String getDnsName1() {
		return dnsName1;
	}

	public void setDnsName1(String dnsName1) {
		this.dnsName1 = dnsName1;
	}

	public String getDnsName2() {
		return dnsName2;
	}

	public void setDnsName2(String dnsName2) {
		this.dnsName2 = dnsName2;
	}
	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}
	
	public String getPeopleShow()
	{
		return peopleShow;
	}
	public void setPeopleShow(String peopleShow)
	{
		this.peopleShow = peopleShow;
	}
	
	/**
	 * The parameter is named cshow, but the bean property is "costShow", taken from the accessor
	 * names.
	 */
	public void setCostShow(String cshow) {
		this.costShow = cshow;
	}

	public String getCostShow() {
		return this.costShow;
	}

	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
		}

	public String getShowFreeAnswers() {
		return showFreeAnswers;
	}
	public void setShowFreeAnswers(String showFreeAnswers) {
		this.showFreeAnswers = showFreeAnswers;
		}

	public String getTaskShow() {
		return taskShow;
	}
	public void setTaskShow(String taskShow) {
		this.taskShow = taskShow;
		}
		
	public String getReqSearch() {
		return reqSearch;
	}
	public void setReqSearch(String reqSearch) {
		this.reqSearch = reqSearch;
		}
	@Override
	public String getSave() {
		return save;
	}
	@Override
	public void setSave(String save) {
		this.save = save;
		}

	/** For Default Logo ** */
	public String getLogCheck() {
		// The bean property name comes from the accessors as "logCheck", while the field is
		// spelled logcheck; request parameters must use the accessor spelling.
		return logcheck;
	}
	public void setLogCheck(String logcheck) {
		this.logcheck = logcheck;
	}

	/**
	 * Same split as logCheck: the property is "headCheck" and the field is headcheck.
	 */
	public String getHeadCheck() {
		return headcheck;
	}
	public void setHeadCheck(String headcheck) {
		this.headcheck = headcheck;
	}

	public String getLogSubmit() {
		return logSubmit;
	}
	public void setLogSubmit(String logSubmit) {
		this.logSubmit = logSubmit;
	}

	public String getHeadSubmit() {
		return headSubmit;
	}
	public void setHeadSubmit(String headSubmit) {
		this.headSubmit = headSubmit;
	}

	/**
	 * The property is "logBrowse" while the field is logbrowse; it holds the uploaded FormFile, or
	 * null if none was set.
	 */
	public FormFile getLogBrowse() {
		return logbrowse;
	}
	public void setLogBrowse(FormFile logbrowse) {
		this.logbrowse = logbrowse;
	}

	/**
	 * The property is "headBrowse" and the field is headbrowse, following the same rule as
	 * logBrowse.
	 */
	public FormFile getHeadBrowse() {
		return headbrowse;
	}
	public void setHeadBrowse(FormFile headbrowse) {
		this.headbrowse = headbrowse;
	}
	
	public String getAutoTicketConfigure() {
		return autoTicketConfigure;
	}

	public void setAutoTicketConfigure(String autoTicketConfigure) {
		this.autoTicketConfigure = autoTicketConfigure;
	}

//For Login Account of Technician in users details
	 public String getLoginAccount() {
		return loginAccount;
	 }

	 public void setLoginAccount(String loginAccount) {
		this.loginAccount = loginAccount;
	}
	 
	 public void setIncomingAttSize(String incomingAttSize) {
		this.incomingAttSize = incomingAttSize;
	}

	public String getIncomingAttSize() {
		return incomingAttSize;
	}

	public void setOutgoingAttSize(String outgoingAttSize) {
		this.outgoingAttSize = outgoingAttSize;
	 }

	public String getOutgoingAttSize() {
		return outgoingAttSize;
	}
	
	public void setProductDisplayMode(String productDisplayMode) {
		this.productDisplayMode = productDisplayMode;
	}

	public String getProductDisplayMode() {
		return productDisplayMode;
	}
	 
	 public String getLoginAuto() {
		return loginAuto;
	 }

	 public void setLoginAuto(String loginAuto) {
		this.loginAuto = loginAuto;
	}

	 /**
	  * The task and event sync options are independent strings; neither setter affects the other.
	  */
	 public String getTaskSyncOpt() {
		return taskSyncOpt;
	 }

	 public void setTaskSyncOpt(String taskSyncOpt) {
		this.taskSyncOpt = taskSyncOpt;
	 }

	 public String getEventSyncOpt() {
		return eventSyncOpt;
	 }

	 public void setEventSyncOpt(String eventSyncOpt) {
		this.eventSyncOpt = eventSyncOpt;
	 }

//For Forum-Email  Settings
	 public String getForumEmail() {
	   return forumEmail;
	 }

	 public void setForumEmail(String forumEmail) {
				this.forumEmail = forumEmail;
	}

//For Showing Thumbnail View in  Request details
	public String getReqDetail() {
	   // The property name is "reqDetail", following the accessor and not the field spelling
	   // reqdetail.
	   return reqdetail;
	}

	public void setReqDetail(String reqdetail) {
	this.reqdetail = reqdetail;
    }
//For showing Request Information in Request details
	public String getReqInformation() {
	   return reqInformation;
	}

	public void setReqInformation(String reqInformation) {
	this.reqInformation = reqInformation;
    }
//For showing Customer Information in Contact details
	public String getCustInformation() {
	   return custInformation;
	}

	public void setCustInformation(String custInformation) {
	this.custInformation = custInformation;
    }

//To show the login account information for customers
	public String getLoginShow() {
	   return loginShow;
	}

	public void setLoginShow(String loginShow) {
	this.loginShow = loginShow;
    }
    /**
     * Returns the string as stored; no default department is filled in when it is null.
     */
    public String getDefaultDepartment() {
    return defaultDepartment;
}
public void setDefaultDepartment(String defaultDepartment)
{
	this.defaultDepartment=defaultDepartment;
}
		public String getPeopleShowForTech()
		{
			return peopleShowForTech;
		}
		public void setPeopleShowForTech(String peopleShowForTech)
		{
			this.peopleShowForTech = peopleShowForTech;
		}
	public String getWithoutAccSol()
	{
		return withoutAccSol;
	}
	public void setWithoutAccSol(String withoutAccSol)
	{
		this.withoutAccSol=withoutAccSol;
	}
	public String getWoaccTemplate()
	{
		return woaccTemplate;
	}
	public void setWoaccTemplate(String woaccTemplate)
	{
		this.woaccTemplate=woaccTemplate;
	}
	public String getConvFeatureSettings()
	{
		return this.convFeatureSettings;
	}
	public void setConvFeatureSettings(String convFeatureSettings)
	{
		this.convFeatureSettings = convFeatureSettings;
	}
	/**
	 * The getter getIsADSync yields the bean property "isADSync". The value is a String, not a
	 * boolean, so any flag text is kept as given.
	 */
	private String isADSync = null;
	
	public String getIsADSync() {
		return isADSync;
	}
	
	public void setIsADSync(String isADSync) {
			this.isADSync = isADSync;
	}
	
	/**
	 * The number of days is held as text and never parsed here, so "" or "abc" is returned
	 * unchanged.
	 */
	private String synchronizeInDays = null;
	
	public String getSynchronizeInDays() {
		return synchronizeInDays;
	}
	
	public void setSynchronizeInDays(String synchronizeInDays) {
			this.synchronizeInDays = synchronizeInDays;
	}
	/**
	 * Set and read only through its own accessors; it is independent of isADSync and
	 * synchronizeInDays.
	 */
	private String saveADSync = null;
	public String getSaveADSync()
	{
			return saveADSync;
	}
	public void setSaveADSync(String saveADSync)
	{
		this.saveADSync = saveADSync;
	}
	/**
	 * Declared here next to its accessors rather than with the fields at the top, but it behaves
	 * the same: null until set.
	 */
	private String addRequestSettings;
	public String getAddRequestSettings()
	{
		return this.addRequestSettings;
	}
	public void setAddRequestSettings(String addRequestSettings)
	{
		this.addRequestSettings=addRequestSettings;
	}
	
	public String getShowSolutions()
	{
		return this.showSolutions;
	}
	public void setShowSolutions(String showSolutions)
	{
		this.showSolutions=showSolutions;
	}
	
	public String getShowReports()
	{
		return this.showReports;
	}
	public void setShowReports(String showReports)
	{
		this.showReports=showReports;
	}
	@Override
	public String getDateFormat()
	{
		return this.dateFormat;
	}
	@Override
	public void setDateFormat(String dateFormat)
	{
		this.dateFormat=dateFormat;
	}
	@Override
	public String getTimeFormat()
	{
		return this.timeFormat;
	}
	@Override
	public void setTimeFormat(String timeFormat)
	{
		this.timeFormat=timeFormat;
	}

	public String getDefaultSettings() {
		return defaultSettings;
	}
	public void setDefaultSettings(String defaultSettings) {
		this.defaultSettings = defaultSettings;
	}
	
	public String getDepartmentFeatureSettings() {
		return departmentFeatureSettings;
	}
	public void setDepartmentFeatureSettings(String departmentFeatureSettings) {
		this.departmentFeatureSettings = departmentFeatureSettings;
	}
	
	public String getContactSugSol() {
		return contactSugSol;
	}
	public void setContactSugSol(String contactSugSol) {
		this.contactSugSol = contactSugSol;
	}
	
	public String getSupportRepSugSol() {
		return supportRepSugSol;
	}
	public void setSupportRepSugSol(String supportRepSugSol) {
		this.supportRepSugSol = supportRepSugSol;
	}
	
	/**
	 * The auto-assign settings below are separate strings with no link between them in this class.
	 */
	public String getUserToAccAutoAssign() {
		return userToAccAutoAssign;
	}

	public void setUserToAccAutoAssign( String userToAccAutoAssign ) {
		this.userToAccAutoAssign = userToAccAutoAssign;
	}   

    public String getAutoAccountAddition() {
		return autoAccountAddition;
	}

	public void setAutoAccountAddition( String autoAccountAddition ) {
		this.autoAccountAddition = autoAccountAddition;
	}

    /**
     * The property name follows the accessor spelling "autoAssignNotificaion", and form parameters
     * must match it exactly.
     */
    public String getAutoAssignNotificaion() {
		return autoAssignNotificaion;
	}

	public void setAutoAssignNotificaion( String autoAssignNotificaion ) {
		this.autoAssignNotificaion = autoAssignNotificaion;
    }

    /**
     * Both notify lists are single Strings, not arrays, so any list is carried inside one text
     * value in whatever encoding the caller uses.
     */
    public String getAutoAssignNotifyList() {
        return autoAssignNotifyList;
    }

    public void setAutoAssignNotifyList(String autoAssignNotifyList) {
        this.autoAssignNotifyList = autoAssignNotifyList;
    }
    
    public String getSelectedAutoAssignNotifyList() {
        return selectedAutoAssignNotifyList;
	}

	public void setSelectedAutoAssignNotifyList( String selectedAutoAssignNotifyList ) {
		this.selectedAutoAssignNotifyList = selectedAutoAssignNotifyList;
	}

	/**
	 * The three reopen-related settings are stored independently; setting one does not change the
	 * others.
	 */
	public String getOnHoldToOpenSetting() {
		return onHoldToOpenSetting;
	}

	public void setOnHoldToOpenSetting(String onHoldToOpenSetting) {
		this.onHoldToOpenSetting = onHoldToOpenSetting;
	}

	public String getClosedReqReOpenSetting() {
		return closedReqReOpenSetting;
	}

	public void setClosedReqReOpenSetting(String closedReqReOpenSetting) {
		this.closedReqReOpenSetting = closedReqReOpenSetting;
	}

	public String getReOpenConfiguration() {
		return reOpenConfiguration;
	}

	public void setReOpenConfiguration(String reOpenConfiguration) {
		this.reOpenConfiguration = reOpenConfiguration;
    }
	
	/**
	 * Stored and returned as given, like the other flags.
	 */
	public String getContactCustomWidget() {
	    return contactCustomWidget;
	}
	
	public void setContactCustomWidget(String contactCustomWidget) {
		this.contactCustomWidget = contactCustomWidget;
	}

	/**
	 * @return the attachmentPath
	 */
	public String getAttachmentPath() {
		// The path is returned exactly as stored; no check for existence, format or null is made
		// here.
		return attachmentPath;
	}

	/**
	 * @param attachmentPath the attachmentPath to set
	 */
	public void setAttachmentPath(String attachmentPath) {
		// Stores the path text unchanged; an empty string and null stay distinct.
		this.attachmentPath = attachmentPath;
	}
}
