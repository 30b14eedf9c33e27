/*
 * Holds the description of one form field: its name, label, value, display text, mandatory flag
 * and optionally an explicit type and list of allowed values. When no explicit type is given,
 * getType falls back to a fixed table that maps known column names to editor kinds such as "Pick
 * List", "Date/Time Field", "Numeric Field", "Chooser", "Single Line" or "Not Editable". Each
 * instance builds its own copy of that table in its constructor.
 */
package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.HashMap;

public class FieldDetail {

	private String name = null;
	private String displayName = null;
	private String type = null;
	private Object value = null;
	private String displayValue = null;
	private boolean mandatory = false;
	/**
	 * Filled by initTypeMap from both constructors. Keys are case-sensitive field names.
	 */
	private HashMap typeMap = null;
	/**
	 * Set only by the seven-argument constructor and null otherwise.
	 */
	private ArrayList allowedValues = null;

	/**
	 * type and allowedValues stay null here, so getType always answers from the name table.
	 */
	public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory) throws Exception {
		this.name = name;
		this.value = value;
		this.mandatory = mandatory;
		this.displayName = displayName;
		this.displayValue = displayValue;
		this.initTypeMap();
	}

	/**
	 * A null type passed here still falls back to the name table in getType.
	 */
	public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory, String type, ArrayList values) throws Exception {
		this.name = name;
		this.type = type;
		this.value = value;
		this.mandatory = mandatory;
		this.displayName = displayName;
		this.displayValue = displayValue;
		this.allowedValues = values;
		this.initTypeMap();
	}

	/**
	 * Most keys are upper-case column names, but "group" and "technician" are lower-case, so a
	 * name must match its key exactly.
	 */
	private void initTypeMap(){
		typeMap = new HashMap();
		typeMap.put("STAGEID","Pick List");
		typeMap.put("STATUSID","Pick List");
		typeMap.put("PRIORITYID","Pick List");
		typeMap.put("group","Pick List");
		typeMap.put("technician","Pick List");
		typeMap.put("CATEGORYID","Pick List");
		typeMap.put("SUBCATEGORYID","Pick List");
		typeMap.put("ITEMID","Pick List");
		typeMap.put("OWNERID","Pick List");
		typeMap.put("SCHEDULEDSTARTTIME","Date/Time Field");
		typeMap.put("SCHEDULEDENDTIME","Date/Time Field");
		typeMap.put("DUEBYTIME","Date/Time Field");
		typeMap.put("FR_DUETIME","Date/Time Field");
		typeMap.put("REPORTEDTIME","Date/Time Field");
		typeMap.put("CLOSEDTIME","Date/Time Field");
		typeMap.put("ASSETID","Pick List");
		typeMap.put("SERVICEID","Pick List");
		typeMap.put("IMPACTID","Pick List");
		typeMap.put("ORIGINATORID","Chooser");
		typeMap.put("UDF_LONG1","Numeric Field");
		typeMap.put("UDF_LONG2","Numeric Field");
		typeMap.put("UDF_LONG3","Numeric Field");
		typeMap.put("UDF_LONG4","Numeric Field");
		typeMap.put("UDF_DATE1","Date/Time Field");
		typeMap.put("UDF_DATE2","Date/Time Field");
		typeMap.put("UDF_DATE3","Date/Time Field");
		typeMap.put("UDF_DATE4","Date/Time Field");
		typeMap.put("MODEID","Pick List");
		typeMap.put("LEVELID","Pick List");
		typeMap.put("QUEUEID","Pick List");
		typeMap.put("PRODUCTID","Pick List");
		typeMap.put("CREATEDTIME","Date/Time Field");
		// The completion time, time spent, response time and creator fields are reported as not
		// editable.
		typeMap.put("COMPLETEDTIME","Not Editable");
		typeMap.put("TIMESPENTONREQ","Not Editable");
		typeMap.put("RESPONDEDTIME","Not Editable");
		typeMap.put("CREATEDBYID","Not Editable");
		typeMap.put("CUSTOMERNAME","Pick List");
		typeMap.put("REQUESTERID","Single Line");
		typeMap.put("EMAILID","Single Line");
		typeMap.put("CONTACTNUMBER","Single Line");
		typeMap.put("MOBILENO","Single Line");
		typeMap.put("DEPARTMENTID","Pick List");
		typeMap.put("WORKSTATIONID","Pick List");
		typeMap.put("SCREENNAME","Single Line");
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * An explicit type wins. Otherwise the name is looked up: "DUEBYTIME" gives "Date/Time Field",
	 * and an unlisted name such as "SUBJECT" gives null.
	 */
	public String getType(){
		if(type==null){
			return (String)typeMap.get(this.name);
		}
		return type;
	}
	public boolean isMandatory(){
		return mandatory;
	}
	/**
	 * Returns the same list object given to the constructor, so changes to it are shared with the
	 * caller.
	 */
	public ArrayList getAllowedValues() {
		return allowedValues;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
