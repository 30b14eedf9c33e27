/*
 * Carries one API request through its handling: the operation, entity and IDs, parsed input,
 * caller identity and uploaded files are set on it, and results are collected back into it as an
 * output JSON object and per-entity status lists. Input arrives as a JSONArray of entity objects
 * that getEntityInputMap turns into nested maps, one element at a time. addOutput stores every
 * value as a JSONArray under its key, and BaseForm values are rendered through getFormAsJson with
 * the fields-required list inherited from BaseForm. Module executor class names are looked up by
 * entity from a properties resource through APIV2Util.
 */
package com.calvodex.supportcenter.apiv2.form;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.HttpRequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIV2Form extends BaseForm {
	
	public APIV2Form () {
		
	}
	
	public APIV2Form (String operationNameParams) {
		operationName = operationNameParams ;
	}
	
	// Api input information
	private String operationName = null ;
	
	public void setOperationName (String operationNameParams) {
		operationName = operationNameParams ;
	}
	
	public String getOperationName () {
		return operationName ;
	}

	/**
	 * There is no setter, so getApiVersion always returns 1.
	 */
	private int apiVersion = 1 ;
	public int getApiVersion ()
	{
		return apiVersion ;
	}
	
	/**
	 * Keys are appended and never replaced, so adding the same key twice keeps both copies.
	 */
	private List authenticationResponseKeys = new ArrayList ();
	
	public void setAuthenticationResponseKey (String authenticationResponseKey)
	{
		this.authenticationResponseKeys.add(authenticationResponseKey) ;
	}
	public List getAuthenticationResponseKeys ()
	{
		return this.authenticationResponseKeys ; 
	}
	
	private APIV2ModuleExecutor moduleExecutor = null ;
	
	public void setModuleExecutor (APIV2ModuleExecutor moduleExecutorParams) {
		this.moduleExecutor = moduleExecutorParams ;
	}
	public APIV2ModuleExecutor getModuleExecutor () {
		return this.moduleExecutor ;
	}
	private boolean isAllowedValuesRequired = false ;
	public void setAllowedValuesRequired (boolean isAllowedValuesRequired) {
		this.isAllowedValuesRequired = isAllowedValuesRequired ;
	}
	/**
	 * Returns true for a GET whose response includes hold "allowed_values", even if the flag was
	 * set false; otherwise returns the stored flag.
	 */
	public boolean getAllowedValuesRequired () {
		if(getResponseIncludes().contains("allowed_values") && "GET".equals(getOperationName()))
		{
			return true ;
		}
		return this.isAllowedValuesRequired ; 
	}
	
	
	private Long entityID = null ;
	
	public void setEntityID (Long entityIDParams) {
		this.entityID = entityIDParams ;
	}
	
	public Long getEntityID () {
		return this.entityID ;
	}
	
	private JSONObject inputData = new JSONObject () ;
	
	public void setAPIInputData (JSONObject inputDataParams) {
		this.inputData = inputDataParams ;
	}
	
	public JSONObject getAPIInputData () {
		return this.inputData ;
	}
	
	private String sophisticatedOperation = null ;
	
	public void setSophisticatedOperation (String sophisticatedOperation) {
		this.sophisticatedOperation = sophisticatedOperation;
	}
	
	public String getSophisticatedOperation () {
		return this.sophisticatedOperation ;
	}
	
	private String userName = null ;
	public void setUserName (String userName)
	{
		this.userName = userName ;
	}
	public String getUserName ()
	{
		return this.userName ;
	}
	
	private String passWord = null ;
	public void setPassword (String password)
	{
		this.passWord = password ;
	}
	public String getPassword ()
	{
		return this.passWord ;
	}
	private Long userId = null ;
	public void setUserId (Long userId)
	{
		this.userId = userId ;
	}
	/**
	 * When no id was set, this falls back to the current user id from ServiceDeskUtil; the
	 * fallback is not stored, so each call repeats the lookup.
	 */
	public Long getUserId () throws Exception {
		if (this.userId==null)
		{
			return ServiceDeskUtil.getInstance().getUserId();
		}
		return this.userId ;
	}
	
	private HttpRequestWrapper httpWrapper = null ;
	public void setHttpWrapper (HttpRequestWrapper httpWrapper)
	{
		this.httpWrapper = httpWrapper ;
	}
	public HttpRequestWrapper getHttpWrapper ()
	{
		return this.httpWrapper ;
	}
	
	private boolean isMultipartResponse = false ;
	public void setIsMultipartResponse (boolean isMultipartResponseParam)
	{
		this.isMultipartResponse = isMultipartResponseParam ;
	}
	public boolean getIsMultipartResponse ()
	{
		return this.isMultipartResponse ;
	}
	
	private Long clientVersion = null ;
	/**
	 * Null, empty or non-numeric input keeps the earlier value: "12a" leaves clientVersion
	 * unchanged, while "42" stores 42.
	 */
	public void setClientVersion (String clientVersionParams)
	{
		if( clientVersionParams != null && (!"".equals(clientVersionParams)) )
		{
			try {
				this.clientVersion = new Long(clientVersionParams) ;
			} catch(NumberFormatException ce)
			{
				// a non-numeric client version is ignored
			}
		}
	}
	public Long getClientVersion ()
	{
		return this.clientVersion ;
	}
	
	private String parentEntity = null ;
	public void setParentEntity (String parentEntityParams)
	{
		this.parentEntity = parentEntityParams;
	}
	public String getParentEntity ()
	{
		return this.parentEntity ;
	}
	
	private Long parentEntityID = null ;
	public void setParentEntityID (Long parentEntityIDParams)
	{
		this.parentEntityID = parentEntityIDParams ;
	}
	public Long getParentEntityID ()
	{
		return this.parentEntityID ;
	}
	
	private String auth_key = null ;
	public void setAuth_key (String auth_key)
	{
		this.auth_key = auth_key ;
	}
	public String getAuth_key ()
	{
		return this.auth_key ;
	}
	
	private Long deptId = null ;
	public void setDeptId (Long deptId)
	{
		this.deptId = deptId ;
	}
	public Long getDeptId ()
	{
		return this.deptId ;
	}
	private Map moduleExecutorsMap = null ;
	/**
	 * Loaded on the first call using the entity set at that moment; a later setEntity does not
	 * refresh the cached map.
	 */
	public Map getModuleExecutorsMap ()
	{
		if(this.moduleExecutorsMap == null)
		{
			moduleExecutorsMap = APIV2Util.getInstance().getModuleClassNamesMap(getEntity(), "APIV2ModuleExecutors.properties") ;
		}
		return this.moduleExecutorsMap;
	}
	public boolean isNonLoginEntity()
	{
		// Reads the non-login resource on every call, with no caching.
		Map nonLoginExecutors = APIV2Util.getInstance().getModuleClassNamesMap(getEntity(), "SDPAPINonLoginModuleExecutors.properties") ;
		return nonLoginExecutors.containsKey(getEntity());
		
	}
	private List entityIDs = new ArrayList ();
	/**
	 * Appends to the existing list instead of replacing it, and skips parts that fail to parse, so
	 * "5, 7,x,9" yields [5, 9], because " 7" with its leading space also fails Long parsing.
	 */
	public void setEntityIDs (String entityIDsParams)
	{
		if(entityIDsParams != null && (! "".equals(entityIDsParams)) )
		{
			String[] entityIDsArray = entityIDsParams.split(",");
			Long tempLong = null ;
			for (String entityID : entityIDsArray)
			{
				try{
					tempLong = new Long (entityID) ;
					entityIDs.add(tempLong) ;
				}
				catch(Exception e)
				{
					// the value is not a number, continue to the next one.
				}
			}
		}
	}
	public List getEntityIDs ()
	{
		return this.entityIDs ;
	}
	
	private List<File> uploadedFiles = new ArrayList<File>();

	public void addFileUpload(File fileObject) {
			// Null files are ignored, so the returned list never holds null from this method.
			if (fileObject != null)uploadedFiles.add(fileObject);
		
	}

	public  List<File> getFileUploads() {
		return uploadedFiles;
	}
	private ViewContext viewContext = null;

	public void setViewContext(ViewContext vieCtx) {
		this.viewContext = vieCtx;
	}

	public ViewContext getViewContext() {
		return viewContext;
	}
	
	private BaseForm baseForm = null ;
	public void setEntityForm (BaseForm baseform)
	{
		this.baseForm = baseform ;
	}
	public BaseForm getEntityForm ()
	{
		return this.baseForm ;
	}
	
	/**
	 * Starts as an empty array so getEntityInputMap works before any input is set.
	 */
	private JSONArray entityInput = new JSONArray ();
	public void setEntityInputArray (JSONArray entityInputArray)
	{
		this.entityInput = entityInputArray ;
	}
	public JSONArray getEntityInputArray ()
	{
		return this.entityInput ;
	}
	
	public Map getEntityInputMap (int index) throws Exception
	{
		// An empty array yields an empty map for any index; otherwise the index must lie within
		// the array and name a JSONObject, or the JSON library throws.
		JSONObject inputJson = entityInput.length() > 0 ? entityInput.getJSONObject(index) : new JSONObject ();
		return getJsonAsMap(inputJson) ;
	}
	/**
	 * Nested JSONObjects become nested maps recursively, while arrays and other values, including
	 * JSONObject.NULL, are stored as the JSON library returns them.
	 */
	private Map getJsonAsMap (JSONObject json) throws Exception
	{
		Map map = new HashMap ();
		Iterator jsonIter = json.keys();
		while(jsonIter.hasNext())
		{
			String jsonKey = (String) jsonIter.next() ;
			if (json.get(jsonKey) instanceof JSONObject )
			{
				map.put(jsonKey,getJsonAsMap(json.getJSONObject(jsonKey)));
			}
			else
			{
				map.put(jsonKey, json.get(jsonKey));
			}
		}
		return map ;
	}
	
	private JSONObject outputObj = new JSONObject ();
	/**
	 * A JSONObject or Map becomes a one-element array, and a BaseForm becomes a one-element array
	 * of its JSON limited to this form's fields-required list. A JSONArray is used as is, and
	 * anything else is cast to List, so other types throw ClassCastException. A second call with
	 * the same key replaces the earlier array.
	 */
	public void addOutput (String key, Object value) throws Exception
	{
		JSONArray valueArr = new JSONArray();
		if( value instanceof JSONObject || value instanceof Map)
		{
			valueArr.put(value instanceof JSONObject ? value : new JSONObject ((Map)value));
		}
		else if (value instanceof BaseForm)
		{
			valueArr.put(((BaseForm) value).getFormAsJson(getFieldsRequired()));
		}
		else
		{
			valueArr = value instanceof JSONArray ? (JSONArray) value : new JSONArray ((List) value) ;
		}
		outputObj.put(key, valueArr);
	}
	
	public void addOutput (Object output) throws Exception
	{
		// Accepts only a Map or a JSONObject and sends each top-level entry through addOutput(key,
		// value).
		JSONObject outputJson = output instanceof Map ?  new JSONObject ((Map) output) : (JSONObject) output ;
		Iterator iter = outputJson.keys();
		while(iter.hasNext())
		{
			String key = (String) iter.next();
			addOutput(key, outputJson.get(key));
		}
	}
	public JSONObject getOutputJson ()
	{
		return this.outputObj ;
	}
	/**
	 * Insertion-ordered, so statuses come back in the order entity IDs were first added.
	 */
	private Map operationalStatus = new LinkedHashMap ();
	public void addOperationStatus (String entityID, Object statusMessage)
	{
		// A List is used as the status list itself, a StatusMessageForm is wrapped in a new list,
		// and any other value records an empty list.
		List statusList = new LinkedList ();
		if(statusMessage instanceof List)
		{
			statusList = (List) statusMessage;
		}
		else if (statusMessage instanceof StatusMessageForm)
		{
			statusList.add(statusMessage);
		}
		// The first list stored for an ID is kept by reference, so later messages for that ID are
		// appended to it, even when it is a list the caller passed in.
		if(this.operationalStatus.containsKey(entityID))
		{
			((List)this.operationalStatus.get(entityID)).addAll(statusList);
		}
		else
		{
			this.operationalStatus.put(entityID, statusList);
		}
	}
	public Map getOperationalStatus()
	{
		return this.operationalStatus ;
	}
	private Vector roles = new Vector ();
	
	public void setUserRoles (Vector roleParams)
	{
		this.roles = roleParams ;
	}
	public Vector getUserRoles ()
	{
		return this.roles ;
	}
	private JSONObject userInfo = null ;
	public void setUserInfoObject (JSONObject userInfoParams)
	{
		this.userInfo = userInfoParams ;
	}
	public JSONObject getUserInfoObject ()
	{
		return this.userInfo ;
	}
}
