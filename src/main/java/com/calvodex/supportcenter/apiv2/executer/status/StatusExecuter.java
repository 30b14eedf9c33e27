/*
 * Handles the status-definition endpoints of the API: it maps API operation names to internal
 * actions and declares which fields can be searched, sorted and returned, along with their types.
 * performOperation wraps the first entity input into a RequestWrapper. commonExecute then resolves
 * the department and user roles, checks admin rights and dispatches to view, list, add/update or
 * delete. Status rows for one department are read through a cached DataObject that
 * getStatusDetailsDO loads on a miss. Every handler appends to or reads the shared messageArgs
 * list and relies on serviceDeskUtil, which commonExecute assigns before dispatching.
 */
package com.calvodex.supportcenter.apiv2.executer.status;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.ExecuterUtil;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusExecuter extends APIV2ModuleExecutor{

	private Logger logger = Logger.getLogger(StatusExecuter.class.getName());
	/**
	 * Message arguments shared by every success and error form built in this executor;
	 * commonExecute appends the status label first, so it sits at index 0, and the add path may
	 * later append or insert a department name after it.
	 */
	private List<String> messageArgs = new LinkedList<String>();
	/**
	 * Assigned only in commonExecute; isDefaultStatus, getDepartmentID and the add, update and
	 * delete paths dereference it, so they must run after commonExecute has set it.
	 */
	private ServiceDeskUtil serviceDeskUtil;

	public StatusExecuter(APIV2Form apiForm) {
		super(apiForm);
	}

	/* (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getNonEditableFields()
	 */
	@Override
	public List<String> getNonEditableFields() throws Exception {
		// Only timer_status is declared non-editable, for every operation.
		List<String> nonEditableFields = new ArrayList<String>();
		nonEditableFields.add("timer_status");
		return nonEditableFields;
	}

	@Override
	public Map<String,String> getAllowedSearchFields() throws Exception {
		// Search tokens mapped to framework type names; the token-to-column and token-to-table
		// maps below use the same five keys, so a new search field must be added to all three
		// maps.
		Map<String,String> map=new HashMap<String,String>();
		map.put("id","LONG_Array");
		map.put("name","String_Array");
		map.put("description","String");
		map.put("is_pending","Boolean");
		map.put("stop_clock","Boolean");
		return map;
	}

	@Override
	public Map<String,Boolean> getAllowedSortFields() throws Exception {
		// Only id and name may be sorted on; getStatusList hands the client's order to
		// APIV2Util.addSortOrder2SQI.
		Map<String,Boolean> map=new HashMap<String,Boolean>();
		map.put("id",true);
		map.put("name",true);
		return map;
	}

	@Override
	 public HashMap<String,String> getTokenNColumnMap4Search() throws Exception{
		HashMap<String,String> map=new HashMap<String,String>();
		map.put("id","STATUSID");
		map.put("name","STATUSNAME");
		map.put("description","STATUSDESCRIPTION");
		map.put("is_pending","ISPENDING");
		map.put("stop_clock","STATUSSTOPCLOCK");
		return map;
    }
	@Override
	public HashMap<String, String> getTokenNTableMap4Search()throws Exception {
		HashMap<String, String> map = new HashMap<String,String>();
		map.put("id","StatusDefinition");
		map.put("name","StatusDefinition");
		map.put("description","StatusDefinition");
		map.put("is_pending","StatusDefinition");
		map.put("stop_clock","StatusDefinition");
		return map;
	}
	/* (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getMandatoryInputFields()
	 */
	@Override
	public List<String> getMandatoryInputFields() throws Exception {
		// Only adding requires name and is_pending; update, view, list and delete need no body
		// fields, and an unknown operation gives a null action and so an empty list.
		List<String> mandatoryFields=new ArrayList<String>();
		String submitAction = getSubmitAction();
		if("add_status".equals(submitAction)){
			mandatoryFields.add("name");
			mandatoryFields.add("is_pending");
		}
		return mandatoryFields;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#performOperation()
	 */
	@Override
	public Object performOperation() throws APIV2Exception, Exception {

		// Only the first entity input map is wrapped; addNUpdateStatus still walks every element
		// of the entity input array taken directly from apiForm.
		RequestWrapper reqWrrapper = APIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		reqWrrapper.setAttribute("submitaction", getSubmitAction());
		// The URI entity id is stored as the STATUSID attribute for the handlers that follow.
		if(apiForm.getEntityID()!=null){
			reqWrrapper.setAttribute("STATUSID", apiForm.getEntityID());
		}
		commonExecute(reqWrrapper);
		// Results reach the caller through apiForm.addOutput and addOperationStatus, so nothing is
		// returned.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getDefaultFields()
	 */
	@Override
	public String[] getDefaultFields() {
		return new String[] {"id", "name", "is_pending", "stop_clock", "description", "is_active"};
	}

	/* (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getSubmitAction()
	 */
	@Override
	public String getSubmitAction() throws Exception {
		// Operation names are matched exactly as given: add, update and delete in lower case, GET
		// and GET_ALL in upper case. Any other name maps to null, which matches no branch in
		// commonExecute.
		Map<String,String> apiOperationToStatusAction = new HashMap<String,String>();
		apiOperationToStatusAction.put("add", "add_status");
		apiOperationToStatusAction.put("GET", "view_status");
		apiOperationToStatusAction.put("update", "update_status");
		apiOperationToStatusAction.put("delete", "delete_status");
		apiOperationToStatusAction.put("GET_ALL", "status_list");

		return apiOperationToStatusAction.get(apiForm.getOperationName());
	}

	/* (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getFieldTypeMap()
	 */
	@Override
	public Map<String, String> getFieldTypeMap() throws Exception{
		Map<String,String> attributeToType=new HashMap<String,String>();
		attributeToType.put("id", "Integer");
		attributeToType.put("name", "String");
		attributeToType.put("is_pending", "Boolean");
		attributeToType.put("stop_clock", "Boolean");
		attributeToType.put("description", "String");
		attributeToType.put("is_active", "Boolean");
		return attributeToType;
	}

	/* (non-Javadoc)
	 * @see com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor#getSingularModuleName()
	 */
	@Override
	public String getSingularModuleName() throws Exception {
		return "status";
	}
	/**
	 * With a null statusId, returns the department's whole StatusDefinition set; otherwise returns
	 * a DataObject narrowed to the row whose STATUSID matches. The set comes from the STATUS_DO
	 * cache keyed by deptId. On a miss it is loaded with the admin status query and cached. An
	 * empty load raises the not-found APIV2Exception before anything is cached.
	 */
	private DataObject getStatusDetailsDO (Long statusId, Long deptId)throws Exception{
		DataObject statusDO = (DataObject) CacheUtil.getFromCache("STATUS_DO", deptId);
		// The same one-table list serves as the cache entry's table dependency and as the
		// projection for the narrowed DataObject.
		List<String> tableNames = new ArrayList<String>(1);
		tableNames.add("StatusDefinition");
		if(statusDO == null){
			SelectQuery sq = AdminSelectQueryUtil.getInstance().getStatusSelectQuery(deptId);
			statusDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
 			if(statusDO.isEmpty()){
				handleStatusIDException(statusId);
			}
			CacheUtil.addToCache("STATUS_DO", deptId, statusDO, tableNames);
		}
		if(statusId == null){
			return statusDO;
		}
		Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL);
		return statusDO.getDataObject(tableNames, statusDO.getRow("StatusDefinition", crit));
	}

	/**
	 * Logs, then throws an APIV2Exception carrying the generic not-found error with messageArgs as
	 * its arguments; it never returns normally.
	 */
	private void handleStatusIDException(Long statusId) throws Exception{
		logger.log(Level.INFO,"The status details with status id : {0} does not exist in the application.",statusId);
		APIV2Exception apiv2= new APIV2Exception();
		apiv2.setStatusMessageForm(messageUtil.constructMSGForm("error", "scp.apiv2.module.no.id.db.error",messageArgs));
		throw apiv2;
	}

	/**
	 * Resolves the department and roles before dispatching. When the form has no department but
	 * does have an entity id, the department is taken from that status row itself; for example,
	 * GET of id 5 uses row 5's DEPARTMENTID. Roles are loaded only when the form has none, then
	 * stored back on the form. Only GlobalAdmin or DepartmentAdmin pass the permission check.
	 */
	public void commonExecute(RequestWrapper request) throws Exception{
		// Appended on every call, so this label is the first message argument for every form built
		// during the request.
		messageArgs.add("sdp.requests.common.status");
		serviceDeskUtil = ServiceDeskUtil.getInstance();
		String submit = request.getParameter("submitaction");
		Long userId = apiForm.getUserId();
		JSONArray inputArray = apiForm.getEntityInputArray();
		Long deptId = apiForm.getDeptId();
		Vector roleVector = apiForm.getUserRoles();

		if(deptId == null){
			Long statusId = apiForm.getEntityID();
			if(statusId != null){
				deptId = getDepartmentID(statusId);
				apiForm.setDeptId(deptId);
			}
		}
		if(roleVector.isEmpty()){
			roleVector  = serviceDeskUtil.getUserRolesAndSubRoles(userId, deptId);
			apiForm.setUserRoles(roleVector);
		}
		checkModuleActionPermission(roleVector);
		if("view_status".equals(submit)){
			getStatus(request, userId);
		}
		else if("status_list".equals(submit)){
			// Listing and adding call the department-level business-unit check; view, update and
			// delete instead check the status's own unit through throwBusinessUnitArchivedError.
			APIV2Exception.throwBusinessUnitError(deptId);
			getStatusList(request);
		}
		else if("add_status".equals(submit)){
			APIV2Exception.throwBusinessUnitError(deptId);
			addNUpdateStatus(request, inputArray, userId);
		}
		else if("update_status".equals(submit)){
			// Update requires an id in the URI; without one it fails before any input is read.
			String statusId = request.getParameter("STATUSID");
			if(statusId== null){
				throw messageUtil.constructSDException("scp.apiv2.module.no.id.uri.error", messageArgs);
			}
			addNUpdateStatus(request, inputArray, userId);
		}
		else if("delete_status".equals(submit)){
			deleteStatus(request, userId);
		}
		// Publishes the request's StatusMessage attribute as the operation status, with code 0.
		apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));
	}

	/**
	 * Every exception, including the not-found and archived-unit errors and a missing or
	 * non-numeric id, is caught and passed to handleAPIV2Exception instead of propagating, so a
	 * bad id ends as an error message on the request.
	 */
	public void getStatus(RequestWrapper request, Long userId) throws Exception {
		try{
			Long statusId = new Long(request.getParameter("STATUSID"));
			// Runs before the read, so a status in an archived unit other than SCPConfigDept is
			// reported as not found.
			throwBusinessUnitArchivedError(statusId);
			Long deptId = apiForm.getDeptId();
			DataObject dob = getStatusDetailsDO(statusId, deptId);
			JSONArray listJson = getStatusJsonArray(dob);
			apiForm.addOutput("status", listJson);
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "scp.apiv2.module.view.success", messageArgs));
		}catch(Exception e){
			logger.log(Level.SEVERE,"Error occuered while loaing view status    {0}",e);
			messageUtil.handleAPIV2Exception(request, e);
		}
	}
	/**
	 * Unlike view, this builds a fresh query and reads through DataAccess instead of the STATUS_DO
	 * cache, so search and sort options can apply. The department filter is ANDed with any search
	 * criteria taken from the form.
	 */
	private void getStatusList(RequestWrapper request) throws Exception{
		Long deptId = apiForm.getDeptId();
		Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
		Criteria searchCrit = APIV2Util.getInstance().getSearchCriteria(apiForm);
		if (searchCrit != null) {
			crit = crit.and(searchCrit);
		}
		// The shared status query is requested without a department, and a descending ISPENDING
		// sort column is removed before the client's sort order is added.
		SelectQueryImpl sq=(SelectQueryImpl)AdminSelectQueryUtil.getInstance().getStatusSelectQuery(null);
		SortColumn sc = new SortColumn(Column.getColumn("StatusDefinition", "ISPENDING"), false);
		sq.removeSortColumn(sc);
		sq=APIV2Util.getInstance().addSortOrder2SQI(apiForm,sq);
		sq.setCriteria(crit);
		DataObject viewStatusDo = DataAccess.get(sq);
		// An empty result still counts as success, but it carries the not-found message key and
		// adds no status output.
		if(viewStatusDo.isEmpty()){
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "scp.apiv2.module.no.id.db.error", messageArgs));
		}
		else{
			JSONArray listJson = getStatusJsonArray(viewStatusDo);
			apiForm.addOutput("status", listJson);
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "scp.apiv2.module.view.success", messageArgs));
		}
	}

	/**
	 * id and name are always emitted, id as a string; the other four fields are emitted only when
	 * named in the form's required fields. is_active is the negation of ISDELETED, so a
	 * soft-deleted row gives is_active false.
	 */
	private JSONArray getStatusJsonArray(DataObject statusDo) throws JSONException, DataAccessException{
		JSONArray listJson = new JSONArray();
		Iterator itr = statusDo.getRows("StatusDefinition");
		while (itr.hasNext()) {
			List requiredFields = apiForm.getFieldsRequired();
			JSONObject json = new JSONObject();
			Row statusDefinitionRow = (Row) itr.next();
			json.put("id", statusDefinitionRow.get("STATUSID").toString());
			json.put("name", (String) statusDefinitionRow.get("STATUSNAME"));
			if(requiredFields.contains("description")){
				json.put("description", (String) statusDefinitionRow.get("STATUSDESCRIPTION"));
			}
			if(requiredFields.contains("is_active")){
				json.put("is_active", !((Boolean) statusDefinitionRow.get("ISDELETED")).booleanValue());
			}
			if(requiredFields.contains("is_pending")){
				json.put("is_pending", (Boolean) statusDefinitionRow.get("ISPENDING"));
			}
			if(requiredFields.contains("stop_clock")){
				json.put("stop_clock", (Boolean) statusDefinitionRow.get("STATUSSTOPCLOCK"));
			}
			listJson.put(json);
		}
		return listJson;
	}

	/**
	 * Handles every element of the input array in one of two modes, chosen by the STATUSID
	 * parameter. With an id, it edits the cached row and writes it at once. Without one, it builds
	 * new rows into dobj1 and adds them all in a single call after the loop. In add mode a name
	 * that already exists is skipped inside the loop; an add run that produced no rows ends in a
	 * duplicate or already-exists error.
	 */
	public void addNUpdateStatus(RequestWrapper request, JSONArray inputArray, Long userId) throws Exception
	{
		String msg = null;
		int length = inputArray.length();
		Long deptId = apiForm.getDeptId();
		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		DataObject statusDO = null;
		// statusDO is the department's full cached set, used in add mode to detect names that
		// already exist.
		if(deptId != null){
			statusDO = getStatusDetailsDO(null, deptId);
		}
		boolean isUpdateMode = false;
		String moduleOfMsg = "";
		// A status in the SCP config department is labelled Global in the log entry; because
		// getSCPConfigDeptID is the receiver, a null deptId simply compares unequal.
		if((serviceDeskUtil.getSCPConfigDeptID()).equals(deptId))
		{
			moduleOfMsg = "Global ";
		}
		Long statusId = null;
		for(int i=0;i<length;i++) {
			String name = null;
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			String cause = "Not Defined";
			int typeInfo = 1;
			JSONObject inputJson = (JSONObject)inputArray.get(i);
			// The id comes from the request, not the element, so in update mode every array
			// element edits the same status.
			if(request.getParameter("STATUSID") != null){
				statusId = new Long(request.getParameter("STATUSID"));
			}
			if(inputJson.has("name")){
				name = (String)inputJson.get("name");
			}
			String description = null;
			if(inputJson.has("description")){
				try{
					description = (String)inputJson.get("description");
				}
				catch(Exception e){
					description = null;
				}
			}
			// Defaults when a key is absent: is_pending true, stop_clock false. These apply only
			// to new rows, since update checks whether each key is present.
			boolean is_pending = true;
			if(inputJson.has("is_pending")){
				is_pending = ((Boolean)inputJson.get("is_pending")).booleanValue();
			}
			boolean stop_clock = false;
			if(inputJson.has("stop_clock")){
				stop_clock = ((Boolean)inputJson.get("stop_clock")).booleanValue();
			}
			if(statusId != null){
				isUpdateMode = true;
				errMsgMap.put("operation", 2);
				throwBusinessUnitArchivedError(statusId);
				try{
					DataObject staDO_before = getStatusDetailsDO(statusId, deptId);
					if(staDO_before.containsTable("StatusDefinition"))
					{
						errMsgMap.put("id", statusId.toString());
						// Stop-clock value before the edit, compared below to decide whether open
						// requests must be held or released.
						Boolean stopclock_Before = (Boolean) staDO_before.getFirstValue("StatusDefinition", "STATUSSTOPCLOCK");
						if(name != null)
						{
							staDO_before.set("StatusDefinition", "STATUSNAME",name);
						}
						else{
							// Without a new name the stored one is kept, so the log entry still
							// names the status.
							name = (String)staDO_before.getRow("StatusDefinition").get("STATUSNAME");
						}
						// Default statuses (internal name Open, Resolved, Onhold or Closed) keep
						// their internal name and stop-clock setting; only their display name,
						// description and active flag change.
						if(!isDefaultStatus(statusId)) {
							if(name != null)
							{
								staDO_before.set("StatusDefinition", "INTERNALNAME", name);
							}
							// Stop-clock can change only on a pending status; for a non-pending
							// status the input flag is ignored.
							if(inputJson.has("stop_clock") && ((Boolean)staDO_before.getRow("StatusDefinition").get("ISPENDING")).booleanValue())
							{
								staDO_before.set("StatusDefinition","STATUSSTOPCLOCK",(Boolean)inputJson.get("stop_clock"));
							}
						}
						if(description != null)
						{
							staDO_before.set("StatusDefinition", "STATUSDESCRIPTION", description);
						}
						if(inputJson.has("is_active"))
						{
							staDO_before.set("StatusDefinition","ISDELETED",false);
						}
						ResourcesUtil.getInstance().getPersistenceRemote().update(staDO_before);
						// Timers are touched only when the stored flag actually flips. From false
						// to true, every request in this status is put on hold and gets a REQHOLD
						// history row; from true to false, they are released with REQUNHOLD. The
						// history rows are added first, then the work orders in woDO are written
						// back.
						if(!(isDefaultStatus(statusId)) && inputJson.has("stop_clock") && ((Boolean)staDO_before.getRow("StatusDefinition").get("ISPENDING")).booleanValue() && stop_clock!=stopclock_Before.booleanValue()){
							// WorkOrderStates.STATUSID is matched with an Integer built from the
							// id; woDO is passed to each hold call and updated afterwards.
							Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),new Integer (statusId.toString()), QueryConstants.EQUAL);
							DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);
							if(!(woDO.isEmpty()) && woDO.containsTable("WorkOrder") ){
								logger.log(Level.INFO,"The edited status had some requests");
								Iterator<?> iter= woDO.get("WorkOrder", "WORKORDERID");
								DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
								ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
								Locale locale = resourcesUtil.getLocale(userId);
								if(stop_clock){
									logger.log(Level.INFO,"It perform Onhold operation");
									while(iter.hasNext()){
										Long idwo = ((Long)iter.next());
										WorkOrderUtil.getInstance().requestHoldOperation(idwo, woDO,"hold",null,statusId.toString());
										// The history description comes from the resource bundle
										// for the acting user's locale.
										SetHistory(historyDO, idwo,userId,"REQHOLD", resourcesUtil.getResourceBundle(locale).getString("sdp.admin.StatusAction.edit.stopTimer"));
									}
								}
								else{
									logger.log(Level.INFO,"It perform the Unhold operation");
									while(iter.hasNext()){
										Long idwo = ((Long)iter.next());
										WorkOrderUtil.getInstance().requestHoldOperation(idwo, woDO,"unhold",null,statusId.toString());
										SetHistory(historyDO, idwo,userId,"REQUNHOLD",resourcesUtil.getResourceBundle(locale).getString("sdp.admin.StatusAction.edit.startTimer"));
									}
								}
								ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
								ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
							}
						}
					}
					else
					{
						ResourcesUtil.getInstance().getPersistenceRemote().update(staDO_before);
					}
				}catch(APIV2Exception e){
					cause = e.toString();
					throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error",messageArgs);
				}catch(Exception e){
					logger.log(Level.SEVERE,"Error occured while update status    {0}",e);
					messageUtil.handleAPIV2Exception(request,e);
					cause = e.toString();
					throw messageUtil.constructSDException("sdp.admin.common.failure.duplicate", messageArgs);
				}
				// typeInfo 2 with cause "Not Defined" records a successful edit; operation code 2
				// marks an update.
				typeInfo=2;
				errMsgMap.put("name", name);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Status");
				errMsgMap.put("global", moduleOfMsg);
				errMsgMap.put("probCause", cause);
				errMsgMap.put("typeOfInfo", typeInfo);
				serviceDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
				msg = "scp.apiv2.module.update.success";
			}
			else
			{
				// Operation code 1 marks an add in the log map.
				errMsgMap.put("operation", 1);
				try{
					// A name already used by a row in the department is skipped without error
					// here; only a run in which every name was skipped is reported after the loop.
					Row status_row = statusDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL));
					if(status_row == null)
					{
						Row r_status = new Row("StatusDefinition");
						r_status.set("STATUSNAME", name);
						// INTERNALNAME mirrors the display name, and isDefaultStatus matches on
						// INTERNALNAME.
						r_status.set("INTERNALNAME", name);
						r_status.set("STATUSDESCRIPTION", description);
						r_status.set("ISPENDING",is_pending);
						// A non-pending status never stops the clock, so STATUSSTOPCLOCK is forced
						// to false whatever the input says.
						if(is_pending){
							r_status.set("STATUSSTOPCLOCK", stop_clock);
						}
						else
						{
							r_status.set("STATUSSTOPCLOCK",false);
						}

						r_status.set("DEPARTMENTID", deptId);
						dobj1.addRow(r_status);
						typeInfo = 2;
						errMsgMap.put("name", name);
						errMsgMap.put("module", "Admin");
						errMsgMap.put("subModule", "Status");
						errMsgMap.put("global", moduleOfMsg);
						errMsgMap.put("probCause", cause);
						errMsgMap.put("typeOfInfo", typeInfo);
						serviceDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
						}
				}catch(Exception e){
					logger.log(Level.SEVERE,"Error occured while add status  {0}",e);
					messageUtil.handleAPIV2Exception(request,e);
				}
			}
		}
		String action = request.getParameter("action");
		// An empty dobj1 after an add run means no row was built. A single plain add reports a
		// duplicate; a multi-row or copy run reports already-exists, with the department name
		// appended as an argument.
		if(!isUpdateMode)
		{
			if(dobj1.isEmpty())
			{
				if(length==1 && !"copy".equals(action)){
					throw messageUtil.constructSDException("sdp.admin.common.failure.duplicate", messageArgs);
				}
				else{
					messageArgs.add(serviceDeskUtil.getDepartmentName(deptId));
					throw messageUtil.constructSDException ("scp.admin.module.alredy.exist.error", messageArgs);
				}
			}else{
				// All new rows are inserted in one add. For a single plain add, the generated
				// STATUSID is read back from the returned DataObject so the created status can be
				// echoed.
				DataObject statusObject = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
				if(length == 1 && !"copy".equals(action)){
						statusId = new Long(statusObject.getValue("StatusDefinition", "STATUSID", (Criteria)null)+"");
						msg = "scp.apiv2.module.add.success";
				}else{
					msg = "scp.admin.module.copy.success";
					// The department name is inserted at index 1, right after the status label.
					messageArgs.add(1,serviceDeskUtil.getDepartmentName(deptId));
				}
			}
		}
		// For a single non-copy call, whether add or update, the saved status is read again
		// through getStatusDetailsDO and returned as output.
		if(length == 1 && !"copy".equals(action)){
			DataObject dob = getStatusDetailsDO(statusId, deptId);
			JSONArray listJson = getStatusJsonArray(dob);
			apiForm.addOutput("status", listJson);
		}
		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", msg,messageArgs));
	}

	/**
	 * True when the id's row has an INTERNALNAME matching Open, Resolved, Onhold or Closed by
	 * LIKE; the id criterion is ANDed with the OR of the four names. The lookup runs on
	 * serviceDeskUtil's StatusDefinition DataObject.
	 */
	private Boolean isDefaultStatus(Long statusID) throws Exception {
		Criteria c = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),statusID,QueryConstants.EQUAL);
		Criteria c1=new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Open",QueryConstants.LIKE);
		Criteria c2=new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Resolved",QueryConstants.LIKE);
		Criteria c3=new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Onhold",QueryConstants.LIKE);
		Criteria c4=new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.LIKE);
		c2=c1.or(c2);
		c3=c2.or(c3);
		c4=c3.or(c4);
		c=c.and(c4);
		DataObject statusDo = serviceDeskUtil.getStatusDefinitionDO();
		Row statusRow = statusDo.getRow("StatusDefinition", c);
		if(statusRow == null){
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Default statuses cannot be deleted. Request templates are updated through WorkOrderUtil for
	 * this department and status before either path runs. A status still used by current or
	 * archived requests is soft-deleted by setting ISDELETED, and the call ends with a warning;
	 * otherwise the row is deleted outright. Every outcome is logged in the finally block with
	 * operation code 3.
	 */
	public void deleteStatus(RequestWrapper request, Long userId) throws Exception{
		String cause = "Not Defined";
		int typeInfo = 1;
		String moduleOfMsg = "";
		HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
		Long statusId = apiForm.getEntityID();
		throwBusinessUnitArchivedError(statusId);
		Long departmentId = apiForm.getDeptId();
		// Fetched before the try, so a missing id or an archived unit propagates to the caller
		// instead of being turned into a message.
		DataObject staDO_before = getStatusDetailsDO(statusId, departmentId);
		String statusName = (String)staDO_before.getRow("StatusDefinition").get("STATUSNAME");
		try{
			if(isDefaultStatus(statusId)){
				throw messageUtil.constructSDException("scp.apiv2.status.id.mandatory.error");
			}
			WorkOrderUtil.getInstance().updateRequestTemplates(departmentId, "status", statusId.toString());
			if(isStatusUsed(statusId)){
				staDO_before.set("StatusDefinition","ISDELETED",true);
				ResourcesUtil.getInstance().getPersistenceRemote().update(staDO_before);
				throw messageUtil.constructSDException("sdp.admin.common.delete.warning",messageArgs);
			}
			else{
				Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId,QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
				typeInfo = 2;
				MessageUtil.getInstance().appendMessageForm(request,MessageUtil.getInstance().constructMSGForm("success", "scp.apiv2.module.delete.success",messageArgs));
			}
		}catch(Exception e){
			cause = e.toString();
			logger.log(Level.SEVERE,"Error occured while delete status    {0}",e);
			messageUtil.handleAPIV2Exception(request, e);
			// The finally block still runs after this return, so failures are logged too, with
			// cause holding the exception text and typeInfo left at 1.
			return;
		}
		finally{
			if(departmentId.equals(serviceDeskUtil.getSCPConfigDeptID()))
			{
				moduleOfMsg = "Global ";
			}
			errMsgMap.put("id", statusId.toString());
			errMsgMap.put("name", statusName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Status");
			errMsgMap.put("global", moduleOfMsg);
			errMsgMap.put("probCause", cause);
			errMsgMap.put("operation", 3);
			errMsgMap.put("typeOfInfo", typeInfo);
			serviceDeskUtil.createMsgNPopulateErrorLog(errMsgMap);
		}
	}

	/**
	 * Looks the id up in serviceDeskUtil's StatusDefinition set and returns its DEPARTMENTID; an
	 * unknown id throws the generic not-found error.
	 */
	private Long getDepartmentID (Long statusId)throws Exception{
		DataObject statusDo = serviceDeskUtil.getStatusDefinitionDO();
		Criteria c = new Criteria (Column.getColumn("StatusDefinition","STATUSID"),statusId,QueryConstants.EQUAL);
		Row row = statusDo.getRow("StatusDefinition", c);
		if(row == null){
			throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error",messageArgs);
		}
		return (Long)row.get("DEPARTMENTID");
	}

	/**
	 * Only GlobalAdmin and DepartmentAdmin roles may use any status operation, reading included.
	 */
	private void checkModuleActionPermission(Vector userRole) throws Exception{
		if(!userRole.contains("GlobalAdmin") && !userRole.contains("DepartmentAdmin") ){

			throw messageUtil.constructSDException("sdp.permission.denied");
		}
	}
	/**
	 * A status counts as used when any current WorkOrderStates row or archived Arc_WorkOrder row
	 * carries its id; both must be empty for a hard delete.
	 */
	private boolean isStatusUsed(Long statusId) throws Exception{
		ExecuterUtil exUtil=ExecuterUtil.getInstance();
		if(exUtil.getMatchingDO("WorkOrderStates", "STATUSID", statusId).isEmpty() && exUtil.getMatchingDO("Arc_WorkOrder", "STATUSID", statusId).isEmpty()){
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * Looks up the business unit that owns the status. No row means the id does not exist. An
	 * archived unit raises the same not-found error, unless it is the SCPConfigDept unit, which
	 * stays usable even when flagged deleted.
	 */
	private void throwBusinessUnitArchivedError(Long statusId) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"),statusId,QueryConstants.EQUAL);
		Row row =  APIV2Util.getInstance().isBusinessUnitArchived("StatusDefinition", "DEPARTMENTID", crit);
		if(row != null){
			String deptName = (String) row.get("DEPARTMENTNAME");
			boolean isArchived = ((Boolean) row.get("ISDELETED")).booleanValue();
			if(!("SCPConfigDept".equals(deptName)) && isArchived){
				handleStatusIDException(statusId);
			}
		}
		else{
			handleStatusIDException(statusId);
		}
	}
	/**
	 * Appends one WorkOrderHistory row to historyDO without saving it; the caller adds the whole
	 * batch. It also sets the work order's last-updated time at once, from a separate clock
	 * reading.
	 */
	private void SetHistory(DataObject historyDO,Long woID,Long userID,String operation,String desc) throws Exception{
		logger.log(Level.INFO,"Inside SetHistory");
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID",woID);
		historyRow.set("OPERATIONOWNERID",userID);
		historyRow.set("DESCRIPTION",desc);
		historyRow.set("OPERATIONTIME",System.currentTimeMillis());
		historyRow.set("OPERATION",operation);
		historyDO.addRow(historyRow);
		WorkOrderUtil.getInstance().updateLastUpdatedTime(woID,Long.valueOf(System.currentTimeMillis()));
	}
}
