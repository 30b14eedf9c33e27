/*
 * Extends the charge form with resolution details for a request: the resolution text, the request
 * id as a Long, a status, a time-spent string, and one string per submit button. It overrides the
 * contract-id accessors with its own field, so reads and writes through either class reach this
 * subclass's storage. None of its getters substitute defaults, so each returns null until its
 * setter has been called.
 */
package com.adventnet.servicedesk.workorder.form;

public final class RequestResolutionForm extends RequestChargeForm{

    private String resolution= null;
    /**
     * Held as a Long rather than a String, unlike the id fields inherited from the charge form, so
     * it carries no "-1" sentinel.
     */
    private Long requestID=null;
    private String addResolutionButton = null;
    private String cancelButton= null;
    private String saveAndAddAsSolutionButn = null;
    private String saveAndCloseReqButton = null;
    /**
     * Kept separately from the inherited workHours and workMinutes, and returned as stored with no
     * "0" default.
     */
    private String timeSpent = null;
    private String status=null;
    
    public String getSaveAndCloseReqButton() {
		return saveAndCloseReqButton;
	}
	public void setSaveAndCloseReqButton(String saveAndCloseReqButton) {
		this.saveAndCloseReqButton = saveAndCloseReqButton;
	}
	public String getResolution() {
        return resolution;
    }
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
    public Long getRequestID() {
        return requestID;
    }
    public void setRequestID(Long requestID) {
        this.requestID = requestID;
    }
    public String getAddResolutionButton() {
        return addResolutionButton;
    }
    public void setAddResolutionButton(String addResolutionButton) {
        this.addResolutionButton = addResolutionButton;
    }
    public String getCancelButton() {
        return cancelButton;
    }
    public void setCancelButton(String cancelButton) {
        this.cancelButton = cancelButton;
    }
    public String getSaveAndAddAsSolutionButn() {
        return saveAndAddAsSolutionButn;
    }
    public void setSaveAndAddAsSolutionButn(String saveAndAddAsSolutionButn) {
        this.saveAndAddAsSolutionButn = saveAndAddAsSolutionButn;
    }
    public String getTimeSpent() {
        return timeSpent;
    }
    public void setTimeSpent(String timeSpent) {
        this.timeSpent = timeSpent;
    }
	
	/**
	 * Because the parent's contractID field is private, these overriding accessors read and write
	 * this field, and the parent's copy stays null when set through a RequestResolutionForm.
	 */
	private String contractID = null;
	public String getContractID(){return contractID;}
	public void setContractID(String value){this.contractID = value;}

	private String supportPlanTypeName = null;
	public String getSupportPlanTypeName(){return supportPlanTypeName;}
	public void setSupportPlanTypeName(String value){this.supportPlanTypeName = value;}
	/**
	 * Status is a plain string with no default, so callers must handle null.
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

}
