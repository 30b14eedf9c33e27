/*
 * Names the field types an API v2 module can declare, as plain strings; DepartmentExecuter, for
 * instance, maps each of its output and search fields to one of these.
 */
package com.calvodex.supportcenter.apiv2.constants;

public class APIFieldTypeConstants {

	public static final String PERCENTAGE = "Percentage";
	public static final String DATETIME = "DateTime";
	public static final String DOUBLE = "Double";
	public static final String STRING = "String";
	public static final String RTA = "RichTextArea";
	public static final String INTEGER = "Integer";
	public static final String LONG = "Long";
	public static final String BOOLEAN = "Boolean";
	/**
	 * The two array names differ in case, "String_Array" against "LONG_Array", so use the
	 * constants rather than retyping the text.
	 */
	public static final String STRING_ARRAY = "String_Array";
	public static final String LONG_ARRAY = "LONG_Array";
	public static final String UDF_FIELDS = "UDF_Fields";
	public static final String SUB_ENTITY = "Sub_Entity";
	public static final String UNIQUE = "Unique";
	/**
	 * Values starting with ReferEntity_ type fields that point to another record;
	 * DepartmentExecuter uses USER for created_by.
	 */
	public static final String ACTIVITY_STATUS = "ReferEntity_Act_Status";
	public static final String ACTIVITY_PRIORITY = "ReferEntity_Act_Priority";
	public static final String STATUS = "ReferEntity_Status";
	public static final String PRIORITY = "ReferEntity_Priority";
	public static final String ASSOCIATED_ENTITY = "AllowedValues_associated_entity";
	public static final String ADD_RESPONSE = "AllowedValues_add_response";
	public static final String USER = "ReferEntity_User";
	public static final String TOPIC = "ReferEntity_SolutionTopic";
	public static final String TASK = "Entity_Task";
	
	public static final String JSONOBJECT = "JsonObject";
	
	public static final String EMAIL = "email";
	
	
}
