/*
 * Carries the values of a form between the browser and its action as a Struts form bean. Struts
 * fills each field by calling the setter whose name matches a request parameter, and the page
 * reads the values back through the getters. Every value is kept as the text that was submitted,
 * with no parsing, checking or conversion here, so any numeric or date handling falls to the code
 * that reads the form. Neither reset nor validate is overridden, so ActionForm's defaults apply.
 */
package com.adventnet.servicedesk.contract.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of ServiceContractDefAction.
 */
public class ServiceContractDefForm extends ActionForm {

    /**
     * Fields that start as null hold null until their setter is called.
     */
    private String addContract = null;
    private String attSize = null;
    private String attach = null;
    private String beforeDays = null;
    private String beforeEnd = null;
    private String checkbox = null;
    private String checkedService = null;
    private String component = null;
    private String contractID = null;
    private String contractInfoID = null;
    private String contractMode = null;
    private String contractName = null;
    private String contractNumber = null;
    /**
     * Kept as text; nothing in this class checks that it is a number, so whatever was entered
     * reaches the reader unchanged.
     */
    private String costperIncident = null;
    private String createdBy = null;
    private String createdTime = null;
    private String currentDate = null;
    private String customerID = null;
    private String customerName = null;
    private String description = null;
    /**
     * Dates stay in whatever text form was submitted; this class fixes no format.
     */
    private String fromDate = null;
    /**
     * Unlike most fields, this one starts as the empty string, so its getter returns "" rather
     * than null before any value is set.
     */
    private String noofHours = "";
    /**
     * Also starts as "", so a reader can test its length without a null check until a setter
     * stores null.
     */
    private String noofIncidents = "";
    /**
     * Starts as "", but a setter call with null still replaces it with null.
     */
    private String noofMins = "";
    private String prodId = null;
    /**
     * Has an empty-string default like the count fields. Struts overwrites it only when the
     * request carries this parameter.
     */
    private String productList = "";
    private String selected = null;
    /**
     * Starts as "" too, so code that splits or appends to it never sees null unless null was set.
     */
    private String services = "";
    private String status = null;
    private String supportPlanID = null;
    private String supportPlanRates = null;
    private String supportPlanType = null;
    /**
     * Same as the start date: text with no format imposed here.
     */
    private String toDate = null;
    /**
     * Kept as text like the per-incident cost; no total is computed in this class.
     */
    private String totalCost = null;
    private String updateContract = null;

    public String getAddContract() {
        return addContract;
    }

    public void setAddContract(String addContract) {
        this.addContract = addContract;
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

    public String getBeforeDays() {
        return beforeDays;
    }

    public void setBeforeDays(String beforeDays) {
        this.beforeDays = beforeDays;
    }

    public String getBeforeEnd() {
        return beforeEnd;
    }

    public void setBeforeEnd(String beforeEnd) {
        this.beforeEnd = beforeEnd;
    }

    public String getCheckbox() {
        return checkbox;
    }

    public void setCheckbox(String checkbox) {
        this.checkbox = checkbox;
    }

    public String getCheckedService() {
        return checkedService;
    }

    public void setCheckedService(String checkedService) {
        this.checkedService = checkedService;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getContractID() {
        return contractID;
    }

    public void setContractID(String contractID) {
        this.contractID = contractID;
    }

    public String getContractInfoID() {
        return contractInfoID;
    }

    public void setContractInfoID(String contractInfoID) {
        this.contractInfoID = contractInfoID;
    }

    public String getContractMode() {
        return contractMode;
    }

    public void setContractMode(String contractMode) {
        this.contractMode = contractMode;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public String getCostperIncident() {
        return costperIncident;
    }

    public void setCostperIncident(String costperIncident) {
        this.costperIncident = costperIncident;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * Returns "" rather than null until a setter replaces the initial value.
     */
    public String getNoofHours() {
        return noofHours;
    }

    public void setNoofHours(String noofHours) {
        this.noofHours = noofHours;
    }

    public String getNoofIncidents() {
        return noofIncidents;
    }

    public void setNoofIncidents(String noofIncidents) {
        this.noofIncidents = noofIncidents;
    }

    public String getNoofMins() {
        return noofMins;
    }

    public void setNoofMins(String noofMins) {
        this.noofMins = noofMins;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getProductList() {
        return productList;
    }

    public void setProductList(String productList) {
        this.productList = productList;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSupportPlanID() {
        return supportPlanID;
    }

    public void setSupportPlanID(String supportPlanID) {
        this.supportPlanID = supportPlanID;
    }

    public String getSupportPlanRates() {
        return supportPlanRates;
    }

    public void setSupportPlanRates(String supportPlanRates) {
        this.supportPlanRates = supportPlanRates;
    }

    public String getSupportPlanType() {
        return supportPlanType;
    }

    public void setSupportPlanType(String supportPlanType) {
        this.supportPlanType = supportPlanType;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public String getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(String totalCost) {
        this.totalCost = totalCost;
    }

    public String getUpdateContract() {
        return updateContract;
    }

    /**
     * Setters store the reference as given, including null or blank text; nothing is trimmed.
     */
    public void setUpdateContract(String updateContract) {
        this.updateContract = updateContract;
    }
}
