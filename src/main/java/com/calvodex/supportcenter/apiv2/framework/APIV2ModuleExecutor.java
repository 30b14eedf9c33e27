package com.calvodex.supportcenter.apiv2.framework;

import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Base for each module's API handler. Subclasses must supply performOperation and
 * getDefaultFields. Every other hook returns an empty collection, an empty string or null, which
 * the framework reads as "no rule of this kind".
 */
public abstract class APIV2ModuleExecutor {

	protected APIV2Form apiForm = null;
	protected MessageUtil messageUtil = null;

	public APIV2ModuleExecutor(APIV2Form apiForm) {
		this.apiForm = apiForm;
		this.messageUtil = MessageUtil.getInstance();
	}

	/**
	 * Only the first executor that runs on a form registers itself, and later ones never replace
	 * it. Response construction runs only after performOperation returns, so a throwing operation
	 * leaves the output json unbuilt.
	 */
	public void invokeOperation() throws Exception {
		if( apiForm.getModuleExecutor() == null ) {
			apiForm.setModuleExecutor(this);
		}
		performOperation();
		APIV2ResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
	}

	// CRUD operation to be performed in each module entity
	public abstract Object performOperation() throws APIV2Exception, Exception;

	// parameter mappings from API to form bean attributes
	public Map getClientToServerParamMappings() throws Exception {
		Map paramMap = new HashMap();
		return paramMap;
    }

	private final Map serverToClientParamMap = null;

	public Map getServerToClientParamMap() throws Exception {
		if(serverToClientParamMap == null){
			Map reverseMap = new HashMap();
			// Keys and values are swapped, so if two client names map to one server name, only one
			// of them survives.
			for(Object key : getClientToServerParamMappings().keySet()){
				reverseMap.put(getClientToServerParamMappings().get(key), key);
			}
			return reverseMap;
		}
		else{
			return serverToClientParamMap;
		}
	}
	/**
	 * Same key/value swap for any given map. Duplicate values keep a single key, and which one
	 * depends on the map's iteration order.
	 */
	public Map reverseClientServerMappings(Map apiToHtmlParameter)throws Exception {
	     Map reverseMap = new HashMap();
			for(Object key : apiToHtmlParameter.keySet()){
				reverseMap.put(apiToHtmlParameter.get(key), key);
			}
		return reverseMap;
	}

	// parameter mappings used for list operations
	public Map getListClientToServerParamMappings() throws Exception{
		Map paramOutMap = new HashMap();
		return paramOutMap;
	}

	public Map getListServerToClientParamMap() throws Exception{
		return reverseClientServerMappings(getListClientToServerParamMappings());   
	}

	//map of request_param and API_param
	public Map getRequestParamMapping() throws Exception {
		Map requestParamMap = new HashMap();
		return requestParamMap;
    }

	//map containing date comparison of supplied date
	public Map getDateComparisonMap() throws Exception {
		Map dateComparisonMap = new HashMap();
		return dateComparisonMap;
    }

	//map containing datatype of each attribute
	public Map getFieldTypeMap() throws Exception {
		Map fieldTypeMap = new HashMap();
		return fieldTypeMap;
    }

	//returns list containing mandatory attribute in a module
	public List getMandatoryInputFields() throws Exception {
		List mandatoryList = new ArrayList();
		return mandatoryList;
    }

	//returns list containing attributes that must not be null
	public List getNotNullableInputFields() throws Exception {
		List notNullableList = new ArrayList();
		return notNullableList;
    }

	//returns the fields that cannot be edited
	public List getNonEditableFields() throws Exception{
		List nonEditabelList = new ArrayList();
		return nonEditabelList;
	}

	//This for getting the singular key name of any module.
	public String getSingularModuleName() throws Exception {
		// An empty string means no singular name, and the plural entity key is then kept in the
		// response.
		return "";
	}
	
	//This for getting the allowed values of the given attribute.
	public JSONArray getAllowedValues(String attribute) throws Exception {
		return new JSONArray();
	}
	//Submit actions that require an id / ids.
	public String[] getIDRequiredSubmitAction() throws Exception {
		return new String[]{};
	}
	public String[] getIDsRequiredSubmitAction() throws Exception {
		return new String[]{};
	}
	
	//This for getting the attachment module name of any module.
	public String getAttachmentModuleName() throws Exception {
		return "";
	}
	
	//This to get the list of columns of type RichTextArea
	public List<String> getDescriptionColumnNames() throws Exception {
		// Only attributes whose type is exactly "RichTextArea" are listed. Each type value is cast
		// to String, so a non-String type throws. The convertParams method in APIV2Validations
		// unescapes these columns.
		List<String> returnList = new ArrayList<>();
		Map fieldTypes = getFieldTypeMap();
		Iterator iter = fieldTypes.keySet().iterator();
		while (iter.hasNext()) {
			String attrName = (String) iter.next();
			String attrType = (String) fieldTypes.get(attrName);
			if ("RichTextArea".equals(attrType)) {
				returnList.add(attrName);
			}
		}
		return returnList;
	}

	/**
	 * null means the module defines no list dispatch mapping.
	 */
	public String getListDispatchMapping() throws Exception {
		return null;
	}

	public String getSubmitAction() throws Exception {
		return null;
	}
	
    public abstract String[] getDefaultFields() throws Exception;
    
	public List getMultiAssociationAttributes() throws Exception {
		return new ArrayList();
	}
	
	public HashMap getTokenNColumnMap4Search() throws Exception {
		return new HashMap();
	}
	
	public HashMap getTokenNTableMap4Search() throws Exception {
		return new HashMap();
	}
	
	public Map getAllowedSearchFields() throws Exception {
		return new HashMap();
	}
	public Map getAllowedSortFields() throws Exception {
		return new HashMap();
	}
	
}
