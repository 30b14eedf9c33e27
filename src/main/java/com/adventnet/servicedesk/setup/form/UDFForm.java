/*
 * Carries the values of a field-definition page between a Struts page and its action: alias and
 * column name, description, data and field type, default value, list choices and module, plus two
 * boolean flags. String fields start null and the two flags start false. The setters and getters
 * store and return values without checking or converting them. List choices are held twice, as a
 * Vector and as a single string, and nothing here keeps the two in step.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.Vector;

import org.apache.struts.action.ActionForm;

public class UDFForm extends ActionForm {

    private String aliasName = null;
    private String columnName = null;
    private String desc = null;
    private String dataType = null;
    private String fieldType = null;
    private String defaultValue = null;
    /**
     * This is a raw Vector, so element types are unchecked and callers must cast whatever they
     * read from it.
     */
    private Vector listvalues = null;
    private String listvaluesstr = null;
    private String listselected = null;
    private String module = null;
    private String submit = null;
    private String columnAliasID = null;
    /**
     * These are primitive booleans, so unlike the string fields they are never null and read false
     * until they are set.
     */
    private boolean isPII=false;
    private boolean isEncrypted=false;
    
    public void setModule(String module) {
        this.module = module;
    }
    
    public String getModule() {
        return this.module;
    }
    
    public void setSubmit(String submit) {
        this.submit = submit;
    }
    
    public String getSubmit() {
        return this.submit;
    }
    
	/**
	 * This is the public no-argument constructor that Struts uses to create instances by
	 * reflection. It sets nothing beyond the field initialisers.
	 */
	public UDFForm() { }
	
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	
	public String getAliasName() {
		return this.aliasName;
	}
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public String getColumnName() {
		return this.columnName;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getDesc() {
		return this.desc;
	}
	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
	public String getDataType() {
		return this.dataType;
	}
	
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	
	public String getFieldType() {
		return this.fieldType;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}
	
	public void setListvalues(Vector listvalues) {
		this.listvalues = listvalues;
	}
	
	public Vector getListvalues() {
		return this.listvalues;
	}
	
	public void setListvaluesstr(String listvaluesstr) {
		this.listvaluesstr = listvaluesstr;
	}
	
	public String getListvaluesstr() {
		return this.listvaluesstr;
	}
	
	public void setListselected(String listselected) {
		this.listselected = listselected;
	}
	
	public String getListselected() {
		return this.listselected;
	}
    
    /**
     * @param id the column alias id
     */
   public void setColumnAliasID(String id){
       this.columnAliasID=id;
   }
   
   /**
    * @return the column alias id
    */
   public String getColumnAliasID(){
       return this.columnAliasID;
   }
   
   /**
    * @param isPii the isPII to set
    */
  public void setIsPII(boolean isPii){
      this.isPII=isPii;
  }
  /**
   * @return the isPII
   */
   public boolean getIsPII(){
      return this.isPII;
   }
   
   
   /**
    * @param isEncry the isEncrypted to set
    */
 public void setIsEncrypted(boolean isEncry){
     this.isEncrypted=isEncry;
 }
 /**
  * @return the isEncrypted
  */
  public boolean getIsEncrypted(){
     return this.isEncrypted;
  }
}
