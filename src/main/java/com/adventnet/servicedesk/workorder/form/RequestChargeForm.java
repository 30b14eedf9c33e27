/*
 * Holds the charge and time-entry fields of a work-order form as strings and fills in defaults
 * when values are read, not when they are written. Most getters pass the stored value through
 * replaceIsNull, so a null or blank entry reads back as a sentinel: "-1" for ids, "0" for counts
 * and times, "0.0" for money, and "" for text. The requestType, contractID, supportPlanTypeID,
 * editWorkTime, actionVal, rateTypeID and billingStatus getters return the raw field, so null can
 * come back from them. getExecutedTime is the only getter that changes state, by stamping the
 * current time the first time it finds the field empty.
 */
package com.adventnet.servicedesk.workorder.form;

import com.adventnet.servicedesk.UDFForm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestChargeForm extends UDFForm
{
	/**
	 * The "-1" default covers a form that is never populated, and the getter applies the same
	 * sentinel again if a setter later stores null or blanks.
	 */
	private String workOrderID = "-1";
	public String getWorkOrderID(){return replaceIsNull(this.workOrderID,"-1");}
	public void setWorkOrderID(String workOrderID){this.workOrderID = workOrderID;}
	
	private String technician = "-1";
	public String getTechnicianID(){return replaceIsNull(this.technician,"-1");}
	public void setTechnicianID(String technician){this.technician =technician;}

	private String requestCostID = "-1";
	public String getRequestCostID(){return replaceIsNull(this.requestCostID,"-1");}
	public void setRequestCostID(String requestCostID){this.requestCostID = requestCostID;}
	
	private String description = "";
	public String getDescription(){return replaceIsNull(this.description,"");}
	public void setDescription(String description){this.description = description;}
	
	private String technicianName = "";
	public String getTechnicianName(){return replaceIsNull(this.technicianName,"");}
	public void setTechnicianName(String technicianName){this.technicianName = technicianName;}

	private String requestType = "";
	public void setRequestType(String requestType){this.requestType = requestType;}
	public String getRequestType(){return this.requestType;}
	
	private String workHours = "0";
	public String getWorkHours(){return replaceIsNull(this.workHours,"0");}
	public void setWorkHours(String workHours){this.workHours = workHours;}
	
	private String workMinutes = "0";
	public String getWorkMinutes(){return replaceIsNull(this.workMinutes,"0");}
	public void setWorkMinutes(String workMinutes){this.workMinutes = workMinutes;}
	
	private String cost = "0.0";
	/**
	 * The cost accessors print the raw field before substitution, so the logged value can be null
	 * or blank while the returned value is "0.0".
	 */
	public String getCost(){System.out.println("<<<COST>>>"+cost);return replaceIsNull(this.cost,"0.0");}
	public void setCost(String cost){System.out.println("<<<COST>>>"+cost);this.cost = cost;}
	
	private String addCost = "0.0";
	public String getAddCost(){System.out.println("<<<ADDITIONAL COST>>>"+addCost);return replaceIsNull(this.addCost,"0.0");}
	public void setAddCost(String addCost){System.out.println("<<<ADDITIONAL COST>>>"+addCost);this.addCost = addCost;}
	
	private String costperhour = "0.0";
	public String getCostperhour(){System.out.println("<<<COST>>>"+costperhour);return replaceIsNull(this.costperhour,"0.0");}
	public void setCostperhour(String costperhour){System.out.println("<<<COST>>>"+costperhour);this.costperhour = costperhour;}	
	
	private String title = "";
	public String getTitle(){return replaceIsNull(this.title,"");}
	public void setTitle(String title){this.title = title;}
	
	/**
	 * A missing creation time reads as "0" rather than as an empty string.
	 */
	private String createdTime = "0";
	public String getCreatedTime(){return replaceIsNull(this.createdTime,"0");}
	public void setCreatedTime(String createdTime){this.createdTime = createdTime;}
	
	private String createdBy = "-1";
	public String getCreatedBy(){return replaceIsNull(this.createdBy,"-1");}
	public void setCreatedBy(String createdBy){this.createdBy = createdBy;}

	/**
	 * A value counts as missing when it is null or only whitespace, so "  " becomes the
	 * replacement. A non-blank value is returned untrimmed, for example " 5 " comes back as " 5 ".
	 */
	private String replaceIsNull(String src,String replace)
	{
		if( src == null || "".equals(src.trim()))
		{
			return replace;
		}
		else
		{
			return src;
		}
	}
	
	private String executedTime="";

	/**
	 * Lazily fills an empty field with the current time, using the default locale, as day,
	 * abbreviated month, four-digit year and 24-hour time. The value is stored, so later calls
	 * return the same stamp until a setter clears it.
	 */
	public String getExecutedTime() {
		if(executedTime == null || "".equals(executedTime.trim())){
			executedTime=new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(new Date());
		}
		return executedTime;
	}

	public void setExecutedTime(String executedTime) {
		this.executedTime = executedTime;
	}
	
	/**
	 * Unlike the fields above, this one starts as null and is never replaced on read.
	 */
	private String contractID = null;
	public String getContractID(){return contractID;}
	public void setContractID(String value){this.contractID = value;}
	
	private String supportPlanTypeID = null;
	public String getSupportPlanTypeID(){return supportPlanTypeID;}
	public void setSupportPlanTypeID(String value){this.supportPlanTypeID = value;}

	private String editWorkTime = null;
	public String getEditWorkTime(){return editWorkTime;}
	public void setEditWorkTime(String value){this.editWorkTime = value;}
	
	private String actionVal = null;
	public String getActionVal(){return actionVal;}
	public void setActionVal(String value){this.actionVal = value;}
	
	/**
	 * The "0" default is only the initial value, and storing null through the setter makes the
	 * getter return null.
	 */
	private String rateTypeID = "0";
	public String getRateTypeID(){return rateTypeID;}
	public void setRateTypeID(String value){this.rateTypeID = value;}
	
	private String billingStatus = null;
	public void setBillingStatus(String value){this.billingStatus = value;}
	public String getBillingStatus(){return this.billingStatus;}
	
}
