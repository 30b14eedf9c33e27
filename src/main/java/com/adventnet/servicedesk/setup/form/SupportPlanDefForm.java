/*
 * Holds the fields of a support plan definition page as strings for a Struts form: the framework
 * fills it from request parameters through the setters, and actions read it back through the
 * getters. Every field starts null, and hours, minutes, rates and costs are all kept as text, so
 * any parsing or arithmetic happens outside this class. Each submit control (add, add-and-new,
 * update, update-and-new, cancel) has its own field, because a browser sends a value only for the
 * control that was pressed. setFormValuesNull clears most fields so the same instance can serve a
 * fresh page.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

public class SupportPlanDefForm extends ActionForm{
	private String name=null;
	private String description=null;
	private String itemID=null;
	private String divToShow=null;
	private String updateButton=null;
	private String updateAndAddNew=null;
	private String addButton=null;
	private String addAndAddNew=null;
	private String cancel=null;
	private String isDeleted=null;
	private String supportPlanType=null;
	/**
	 * Hours and minutes are kept as two separate text fields, and nothing in this class combines
	 * them into one duration.
	 */
	private String noofHours=null;
	private String noofMins=null;
	private String costperHour=null;
	private String noofIncidents=null;
	private String costperIncident=null;
	/**
	 * totalCost, totalHrsCost and totalIncidentsCost are stored as supplied; no setter or getter
	 * derives them from the counts and per-unit costs.
	 */
	private String totalCost=null;
	private String totalHrsCost=null;
	private String totalIncidentsCost=null;
	private String services=null;
    private String checkedService = null; 
    private String supportPlanRates=null;
	/*
	 * Methods to get the value
	 */
	public String getName(){
		return name;
	}
	public String getDescription(){
		return description;
	}
	public String getItemID(){
		return itemID;
	}
	public String getDivToShow(){
		return divToShow;
	}
	public String getAddButton(){
		return addButton;
	}
	public String getAddAndAddNew(){
		return addAndAddNew;
	}
	public String getUpdateButton(){
		return updateButton;
	}
	public String getUpdateAndAddNew(){
		return updateAndAddNew;
	}
	public String getCancel(){
		return cancel;
	}
	public String getIsDeleted(){
		return isDeleted;
	}
	public String getSupportPlanType(){
		return supportPlanType;
	}
		
	public String getNoofHours(){
		return noofHours;
	}
	
	public String getCostperHour(){
		return costperHour;
	}
		
	public String getNoofIncidents(){
		return noofIncidents;
	}

	public String getCostperIncident(){
		return costperIncident;
	}
	public String getTotalCost(){
		return totalCost;
	}
	public String getTotalHrsCost(){
		return totalHrsCost;
	}
	public String getTotalIncidentsCost(){
		return totalIncidentsCost;
	}
	public String getServices(){
		return services;
	}
	public String getCheckedService(){
		return checkedService;
	}
	
	
	/*
	 * Methods to set the value
	 */
	public void setName(String nameArg){
		name=nameArg;
	}
	public void setDescription(String descriptionArg){
		description=descriptionArg;
	}
	public void setItemID(String itemID){
		this.itemID=itemID;
	}
	public void setDivToShow(String divToShow){
		this.divToShow=divToShow;
	}
	public void setAddButton(String addButton){
		this.addButton=addButton;
	}
	public void setAddAndAddNew(String addAndAddNew){
		this.addAndAddNew=addAndAddNew;
	}
	
	public void setUpdateButton(String updateButton){
		this.updateButton=updateButton;
	}
	public void setUpdateAndAddNew(String updateAndAddNew){
		this.updateAndAddNew=updateAndAddNew;
	}
	public void setCancel(String cancel){
		this.cancel=cancel;
	}
	public void setIsDeleted(String isDeleted){
		this.isDeleted=isDeleted;
	}
	public void setSupportPlanType(String supportPlanType){
		// Writes each incoming plan type to standard output on every call, including null, which
		// prints as the text null.
		System.out.println("supportPlanType inside form"+supportPlanType);
		this.supportPlanType=supportPlanType;
	}
	
	public void setNoofHours(String noofHours){
		this.noofHours=noofHours;
	}
	
	public void setCostperHour(String costperHour){
		this.costperHour=costperHour;
	}
	
	public void setNoofIncidents(String noofIncidents){
		this.noofIncidents=noofIncidents;
	}
	
	public void setCostperIncident(String costperIncident){
		this.costperIncident=costperIncident;
	}
	public void setTotalCost(String totalCost){
		this.totalCost=totalCost;
	}
	public void setTotalHrsCost(String totalHrsCost){
		this.totalHrsCost=totalHrsCost;
	}
	public void setTotalIncidentsCost(String totalIncidentsCost){
		this.totalIncidentsCost=totalIncidentsCost;
	}
	public void setServices(String services){
		this.services=services;
	}
	public void setCheckedService(String checkedService){
		this.checkedService=checkedService;
	}
	/**
	 * @return the supportPlanRates
	 */
	public String getSupportPlanRates() {
		return supportPlanRates;
	}
	/**
	 * @param supportPlanRates the supportPlanRates to set
	 */
	public void setSupportPlanRates(String supportPlanRates) {
		this.supportPlanRates = supportPlanRates;
	}
	/**
	 * @return the noofMins
	 */
	public String getNoofMins() {
		return noofMins;
	}
	/**
	 * @param noofMins the noofMins to set
	 */
	public void setNoofMins(String noofMins) {
		this.noofMins = noofMins;
	}
	/**
	 * Clears the form for reuse, but noofHours, noofMins, noofIncidents, services and
	 * checkedService are not touched, so they keep their earlier values.
	 */
	public void setFormValuesNull(){
		this.name=null;
		this.description=null;
		this.itemID=null;
		this.divToShow=null;
		this.updateButton=null;
		this.updateAndAddNew=null;
		this.addButton=null;
		this.addAndAddNew=null;
		this.cancel=null;
		this.isDeleted=null;
		this.supportPlanType=null;
		this.costperHour=null;
		this.costperIncident=null;
		this.totalCost=null;
		this.totalHrsCost=null;
		this.totalIncidentsCost=null;
		// supportPlanRates is reset to an empty string rather than null, so getSupportPlanRates
		// returns a non-null value after this call.
		this.supportPlanRates="";
	}
}
