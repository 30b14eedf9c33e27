/*
 * Base for API entity forms, extending the Struts ActionForm with status messages, module and
 * attachment fields, response-include and fields-required lists, and a list_info paging JSON
 * object. Subclasses expose fields to JSON by overriding getAttributeGettersMap with
 * attribute-to-getter-name pairs. getFormAsJson then calls, by reflection, the getter named for
 * each required field and passes its value through APIV2Util validation. The Object-typed setters
 * ignore null, and the String ones also ignore empty or non-String values, keeping the earlier
 * value.
 */
package com.calvodex.supportcenter.apiv2.form;

import com.calvodex.supportcenter.apiv2.util.APIV2Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class BaseForm extends ActionForm {
	
	private ArrayList statusMSG_List = null ;
	/**
	 * Replaces any earlier messages with a new list holding only this one, even null;
	 * appendStatusMSG instead skips null and adds to the existing list.
	 */
	public void setStatusMSG(StatusMessageForm statusMSG_Form){
		statusMSG_List = new ArrayList ();
		statusMSG_List.add(statusMSG_Form) ;
	}
	public void appendStatusMSG(StatusMessageForm statusMSG_Form){
		if(statusMSG_Form != null){
			if(	statusMSG_List == null)
			{
				statusMSG_List = new ArrayList ();
			}
			statusMSG_List.add(statusMSG_Form) ;
		}
	}
	/**
	 * Returns null until a message is set or appended.
	 */
	public ArrayList getStatusMSG(){
		return this.statusMSG_List;
	}
	private String mod_ind = "" ;
	public void setMOD_IND(Object mod_ind) {
		// Only a non-empty String replaces the stored value, so passing null or "" cannot reset it
		// to the default.
		if(mod_ind != null && mod_ind instanceof String && !"".equals(mod_ind))
		{
			this.mod_ind = mod_ind.toString() ;
		}
	}
	public String getMOD_IND(){
		return this.mod_ind ;
	}
	private String submodule = "" ;
	public void setSubModule(Object submodule) {
		if(submodule != null && submodule instanceof String && !"".equals(submodule))
		{
			this.submodule = submodule.toString() ;
		}
	}
	public String getSubModule(){
		return this.submodule ;
	}

	private String[] inlineImages = null ;
	public void setInlineImages(Object[] inlineImages) {
		if(inlineImages != null)
		{
			// Any non-null array is cast to String[], so an Object[] that was not created as a
			// String array throws ClassCastException.
			this.inlineImages = (String [])inlineImages ;
		}
	}
	public String[] getInlineImages(){
		return this.inlineImages ;
	}

	

	private String realPath = "" ;
	public void setRealPath(Object realPath) {
		if(realPath != null && realPath instanceof String && !"".equals(realPath))
		{
			this.realPath = realPath.toString() ;
		}
	}
	public String getRealPath(){
		return this.realPath ;
	}
	
	/**
	 * Both permission checks return true here; subclasses may override them.
	 */
	public Boolean isAllowedToAddAttachment() throws Exception
	{
		return true ;
	}
	public Boolean isAllowedToDeleteAttachment() throws Exception
	{
		return true ;
	}
	private String[] attachmentsSizes = null ;
	/**
	 * Accepts a String array, stored as given, or a single String, wrapped into a one-element
	 * array; other types leave the field unchanged. The names and descriptions setters below
	 * follow the same rule.
	 */
	public void setAttachmentsSizes(Object attachmentsSizes) {
		if(attachmentsSizes != null && attachmentsSizes instanceof String[] && !"".equals(attachmentsSizes))
		{
			this.attachmentsSizes = (String[])attachmentsSizes ;
		}
		if(attachmentsSizes != null && attachmentsSizes instanceof String && !"".equals(attachmentsSizes))
		{
			this.attachmentsSizes = new String [] {(String) attachmentsSizes};
		}
	}
	public String[] getAttachmentsSizes(){
		return this.attachmentsSizes ;
	}
	private String[] attachmentsNames = null ;
	public void setAttachmentsNames(Object attachmentsNames) {
		if(attachmentsNames != null && attachmentsNames instanceof String[] && !"".equals(attachmentsNames))
		{
			this.attachmentsNames = (String[])attachmentsNames ;
		}
		if(attachmentsNames != null && attachmentsNames instanceof String && !"".equals(attachmentsNames))
		{
			this.attachmentsNames = new String [] {(String) attachmentsNames};
		}
	}
	public String[] getAttachmentsNames(){
		return this.attachmentsNames ;
	}

	private String[] attachmentsDescription = null ;
	public void setAttachmentsDescription(Object attachmentsDescription) {
		if(attachmentsDescription != null && attachmentsDescription instanceof String[] && !"".equals(attachmentsDescription))
		{
			this.attachmentsDescription = (String[])attachmentsDescription ;
		}
		if(attachmentsDescription != null && attachmentsDescription instanceof String && !"".equals(attachmentsDescription))
		{
			this.attachmentsDescription = new String [] {(String) attachmentsDescription};
		}
	}
	public String[] getAttachmentsDescription(){
		return this.attachmentsDescription ;
	}
	
	private String entity ;
	public void setEntity (String entity)
	{
		this.entity = entity ;
	}
	public String getEntity ()
	{
		return this.entity ;
	}
	private List responseIncludes = new LinkedList ();
	public void addResponseInclude (String responseIncludeNode)
	{
		this.responseIncludes.add(responseIncludeNode) ;
	}
	public List getResponseIncludes ()
	{
		return this.responseIncludes ;
	}
	private List fieldsRequired = new LinkedList ();
	public void addFieldsRequired (String field)
	{
		this.fieldsRequired.add(field) ;
	}
	/**
	 * Stores the caller's list itself, so later addFieldsRequired calls add to that same list.
	 */
	public void setFieldsRequired (List fields)
	{
		this.fieldsRequired = fields ;
	}
	public List getFieldsRequired ()
	{
		return this.fieldsRequired ;
	}
	public Object validateJsonAttributeValue (Object value) throws Exception
	{
		return APIV2Util.getInstance().validateJsonAttributeValue(value) ;
	}
	private JSONObject listInfoJson = null ;
	public void setListInfoJson (JSONObject listInfoParams)
	{
		this.listInfoJson = listInfoParams ;
	}
	public JSONObject getListInfoJson () throws Exception 
	{
		// An empty object is reported as null, so callers see no list info until a key is present.
		if(listInfoJson != null && listInfoJson.length() == 0 )
		{
			return null ;
		}
		return this.listInfoJson ;
	}
	/**
	 * Each null argument removes its key, so the JSON reflects only the latest call;
	 * is_sort_ascending becomes sort_order "Asc" or "Desc". For example, (1, 10, null, true, "id",
	 * false, null, false) leaves start_index 1, row_count 10, has_more_rows true, sort_field id
	 * and sort_order Desc, with no total_count or get_total_rows.
	 */
	public void updateListInfo (Long start_index,
								Long row_count,
								Long total_count, 
								Boolean has_more_rows,
								String sort_field,
								Boolean is_sort_ascending, 
								JSONObject search_fields,
								boolean isAllRows) throws Exception 
	{
		if(listInfoJson == null)
		{
			listInfoJson = new JSONObject () ;
		}
		if (start_index != null )
		{
			listInfoJson.put("start_index", start_index);
		}
		else
		{
			listInfoJson.remove("start_index");
		}
		if (row_count != null )
		{
			listInfoJson.put("row_count", row_count);
		}
		else
		{
			listInfoJson.remove("row_count");
		}
		if (total_count != null )
		{
			listInfoJson.put("total_count", total_count);
		}
		else
		{
			listInfoJson.remove("total_count");
		}
		if (has_more_rows != null )
		{
			listInfoJson.put("has_more_rows", has_more_rows);
		}
		else
		{
			listInfoJson.remove("has_more_rows");
		}
		if (sort_field != null )
		{
			listInfoJson.put("sort_field", sort_field);
		}
		else
		{
			listInfoJson.remove("sort_field");
		}
		if (is_sort_ascending != null )
		{
			listInfoJson.put("sort_order", ( is_sort_ascending ? "Asc" : "Desc" ));
		}
		else
		{
			listInfoJson.remove("sort_order");
		}
		if (search_fields != null )
		{
			listInfoJson.put("search_fields", search_fields);
		}
		else
		{
			listInfoJson.remove("search_fields");
		}
		if(isAllRows)
		{
			listInfoJson.put("get_total_rows", true);
		}
		else
		{
			listInfoJson.remove("get_total_rows");
		}
	}
	public Map getAttributeGettersMap () throws Exception
	{
		// Returns an empty map here, so getFormAsJson yields {} unless a subclass supplies
		// attribute-to-getter-name pairs.
		return new HashMap ();
	}
	public JSONObject getFormAsJson(List fieldsRequired) throws Exception
	{
		JSONObject jsonForm = new JSONObject();
		
		Map attributesMap = getAttributeGettersMap();
		
		Iterator it = attributesMap.entrySet().iterator();
		
		while(it.hasNext())
		{
			Map.Entry pair = (Map.Entry)it.next();
			
			String attribute = (String)pair.getKey();
			String attributeGetterMethodName = (String)pair.getValue();
		    
			// Only attributes listed in fieldsRequired are emitted, and each map entry is removed
			// after it is visited, leaving the map empty afterwards.
			if(fieldsRequired.contains(attribute))
			{
				jsonForm.put(attribute, getAttributeValue(attributeGetterMethodName));
			}
		    
		    it.remove();
		}
		return jsonForm;
	}
	
	public Object getAttributeValue(String methodName)throws Exception
	{
		Class[] noparams = new Class[0] ;
		// Looks up a public no-argument method on the runtime class, so an unknown name throws
		// NoSuchMethodException.
		Method method = this.getClass().getMethod(methodName, noparams) ;
		return validateJsonAttributeValue(method.invoke(this, (Object []) null)) ;
	}
}
