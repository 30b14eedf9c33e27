/*
 * Handles the announcement API: view one, list, add, update and delete, each picked by a submit
 * action derived from the API operation name. performOperation turns the first entity input into a
 * request wrapper, stores the submit action and entity ID on it, and passes it to commonExecute.
 * commonExecute resolves the department and user roles, checks permissions and dispatches. Reads
 * share one select query that left-joins the creating user, and getAnnouncementJSON turns the rows
 * into JSON, honouring the requested field list and refusing non-public rows to guest-like roles.
 * Writes and mail sends each record an audit entry through createMsgNPopulateErrorLog, and every
 * message is built with the shared messageArgs list.
 */
package com.calvodex.supportcenter.apiv2.executer.annoucement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.home.util.AnnounceCriteria;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementExecuter extends APIV2ModuleExecutor{
	private static Logger logger = Logger.getLogger(AnnouncementExecuter.class.getName());
	/**
	 * Arguments passed to every success and error message built here; performOperation appends the
	 * heading key on each call, so a reused instance accumulates one entry per call.
	 */
	private List<String> messageArgs = new LinkedList<String>();
	/**
	 * The form passed here is exposed to every method below as apiForm, which carries the user,
	 * department, roles, input, required fields and outputs.
	 */
	public AnnouncementExecuter(APIV2Form apiForm){
		super(apiForm);
	}

	/*
	 * The fields which are mentioned here are not changeable by user.
	 */
	public List<String> getNonEditableFields() throws Exception{
		List<String> nonEditableFields = new ArrayList<String>();
		nonEditableFields.add("created_by");
		nonEditableFields.add("created_date");
		nonEditableFields.add("id");
		return nonEditableFields;
	}
	/**
	 * Only the add action requires title and from_date; every other action gets an empty list, so
	 * an update may send any subset of fields.
	 */
	public List<String> getMandatoryInputFields() throws Exception{
		List<String> mandatoryFields = new ArrayList<String>();
		String submitAction = getSubmitAction();
		if("add_announcement".equals(submitAction)){
			mandatoryFields.add("title");
			mandatoryFields.add("from_date");
		}		
		return mandatoryFields;
	}

	public Object performOperation() throws APIV2Exception, Exception{
		// Added before dispatch so that every message built later in this call carries the module
		// heading key as an argument.
		messageArgs.add("sdp.home.announcement.addnew.headTitle");
		// Only the entity input at index 0 becomes request parameters; addNUpdateAnnouncement also
		// reads index 0 of the entity input array directly.
		RequestWrapper reqWrrapper = APIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0),apiForm);
		reqWrrapper.setAttribute("submitAction", getSubmitAction());
		Long annId = apiForm.getEntityID();
		// The ID is attached only when the form has one; the update and delete branches of
		// commonExecute check ANNOUNCEMENTID on the request before acting and otherwise raise the
		// no-ID error.
		if(annId != null){
			reqWrrapper.setAttribute("ANNOUNCEMENTID", annId);
		}
		commonExecute(reqWrrapper);
		// Results travel through apiForm outputs and the operation status, so nothing is returned.
		return null;
	}

	/**
	 * send_mail and the address fields from getFieldTypeMap are not listed, and
	 * getAnnouncementJSON never writes them.
	 */
	public String[] getDefaultFields(){
		return new String[]{"id","title","content","created_by","created_date","from_date","to_date","is_public"};					
	}
	/**
	 * id, title and content take arrays of values, the creator is searched through separate id and
	 * name tokens, and filter is not a column but a keyword that getAnnouncementList turns into
	 * date criteria.
	 */
	public Map<String,String> getAllowedSearchFields() throws Exception{
		Map<String,String> map = new HashMap<String,String>();
		map.put("id","LONG_Array");
		map.put("title","String_Array");
		map.put("content","String_Array");
		map.put("created_by_id","Long");
		map.put("created_by_name","String");
		map.put("created_date","Long");
		map.put("from_date","Long");
		map.put("to_date","Long");
		map.put("is_public","Long");
		map.put("filter","String");
		return map;
	}
	
	/**
	 * Every search token except filter is sortable.
	 */
	public Map<String,Boolean> getAllowedSortFields() throws Exception{
		Map<String,Boolean> map = new HashMap<String,Boolean>();
		map.put("id",true);
		map.put("title",true);
		map.put("content",true);
		map.put("created_by_id", true);
		map.put("created_by_name", true);
		map.put("created_date",true);
		map.put("from_date",true);
		map.put("to_date",true);
		map.put("is_public",true);
		return map;
	}
	
	/**
	 * created_by_id and created_by_name resolve to USER_ID and FIRST_NAME of the user table joined
	 * in getAnnouncementSelectQuery; every other token is an Announcement column.
	 */
	public HashMap<String,String> getTokenNColumnMap4Search() throws Exception{
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("id","ANNOUNCEID");
		map.put("title","TITLE");
		map.put("content","MESSAGE");
		map.put("created_by_id", "USER_ID");
		map.put("created_by_name", "FIRST_NAME");
		map.put("created_date","CREATEDDATE");
		map.put("from_date","DATE_FROM");
		map.put("to_date","DATE_TO");
		map.put("is_public","ISPUBLIC");
		return map;
	}
	/**
	 * Only the tokens backed by Announcement columns appear here; the two created_by tokens are
	 * present only in the column map.
	 */
	public HashMap<String,String> getTokenNTableMap4Search() throws Exception {
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("id","Announcement");
		map.put("title","Announcement");
		map.put("content","Announcement");
		map.put("created_date","Announcement");
		map.put("from_date","Announcement");
		map.put("to_date","Announcement");
		map.put("is_public","Announcement");
		return map;

	}
	/**
	 * The three address fields are typed as email although they arrive nested inside the send_mail
	 * object.
	 */
	public Map<String,String> getFieldTypeMap() throws Exception{
		Map<String, String> attributeToType = new HashMap<String, String>();
		attributeToType.put("id", "Integer");
		attributeToType.put("title", "String");
		attributeToType.put("content", "String");
		attributeToType.put("created_by", "ReferEntity_User");
		attributeToType.put("created_date", "DateTime");
		attributeToType.put("from_date", "DateTime");
		attributeToType.put("to_date", "DateTime");
		attributeToType.put("is_public", "Boolean");
		attributeToType.put("send_mail", "String");
		attributeToType.put("to_address", "email");
		attributeToType.put("cc_address", "email");
		attributeToType.put("bcc_address", "email");
		return attributeToType;
	}    
	/**
	 * The map is rebuilt on each call and matched exactly, so "GET" and "GET_ALL" must be
	 * uppercase while the write operations are lowercase; any other operation gives null, which
	 * matches no branch in commonExecute.
	 */
	public String getSubmitAction() throws Exception{
		Map<String,String> apiOperationToCategoryAction =  new HashMap<String,String>();
		apiOperationToCategoryAction.put("add", "add_announcement");
		apiOperationToCategoryAction.put("GET", "view_announcement");
		apiOperationToCategoryAction.put("update", "update_announcement");
		apiOperationToCategoryAction.put("delete", "delete_announcement");
		apiOperationToCategoryAction.put("GET_ALL", "announcement_list");
		return apiOperationToCategoryAction.get(apiForm.getOperationName());
	}
	public String getSingularModuleName() throws Exception{
		return "announcements";
	}
	private void commonExecute(RequestWrapper request) throws Exception{
		String submitAction = request.getParameter("submitAction");
		Long userId = apiForm.getUserId();
		Long deptId=apiForm.getDeptId();
		Vector userRoles = apiForm.getUserRoles();
		// Without a department on the form, an entity ID lets the department be taken from the
		// stored announcement; setDepartmentId throws when the row is missing or flagged deleted,
		// so that request stops here.
		if (deptId == null){
			Long annId = apiForm.getEntityID();
			if(annId != null){
				setDepartmentId(annId);
				deptId = apiForm.getDeptId();
			}
		}
		// Roles are loaded for the resolved department and stored on the form, so later helpers
		// reading apiForm.getUserRoles see the same set.
		if(userRoles == null || userRoles.isEmpty()){
			userRoles = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userId, deptId);
			apiForm.setUserRoles(userRoles);
		}
		// A known user with no roles is refused; with a null user ID the call continues and the
		// readers treat the empty roles like a guest.
		if(userId != null && (userRoles == null || userRoles.isEmpty())){
			throw messageUtil.constructSDException("sdp.permission.denied");
		}
		// Reads carry no module permission check of their own; each write branch calls
		// checkModuleActionPermission first.
		if("view_announcement".equals(submitAction)){
			getAnnouncement(request);
		}else if("announcement_list".equals(submitAction)){
			getAnnouncementList(request);
		}else if("add_announcement".equals(submitAction)){
			// Adding passes deptId to throwBusinessUnitError before the permission check.
			APIV2Exception.throwBusinessUnitError(deptId);
			checkModuleActionPermission(userRoles);
			addNUpdateAnnouncement(request);
		}else if("update_announcement".equals(submitAction)){
			String announcementId = request.getParameter("ANNOUNCEMENTID");
			if(announcementId == null){
				throw messageUtil.constructSDException("scp.apiv2.module.no.id.uri.error", messageArgs);
			}else{
				checkModuleActionPermission(userRoles);
				addNUpdateAnnouncement(request);
			}
		}else if("delete_announcement".equals(submitAction)){
			String announcementId = request.getParameter("ANNOUNCEMENTID");
			if(announcementId == null){
				throw messageUtil.constructSDException("scp.apiv2.module.no.id.uri.error", messageArgs);
			}else{
				checkModuleActionPermission(userRoles);
				deleteAnnouncement(request);
			}
		}		
		// Reached after every branch, including reads that caught their own errors; the text is
		// the StatusMessage attribute left on the request by the message utilities.
		apiForm.addOperationStatus("0",request.getAttribute("StatusMessage"));
	}
	/**
	 * Selects all Announcement columns plus the creator's USER_ID and FIRST_NAME through a left
	 * join on USERID, so announcements whose creator has no user row are still returned. The
	 * generated SQL is logged before the query object is returned.
	 */
	private SelectQueryImpl getAnnouncementSelectQuery() throws QueryConstructionException{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Announcement"));
		Join join = new Join("Announcement","AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("Announcement", "*"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		String query = RelationalAPI.getInstance().getSelectSQL(sql);
		logger.log(Level.INFO,"plain  query issss ddd  {0}",query);
		return sql;
	}
	/**
	 * The department criterion is always applied and any extra criteria are ANDed to it; an empty
	 * result throws the no-ID error, so callers never receive an empty object.
	 */
	private DataObject getAnnouncementDo(Long deptId,Criteria crit) throws Exception{
		Criteria criteria = new Criteria(new Column("Announcement","DEPARTMENTID"), deptId,QueryConstants.EQUAL);
		if(crit != null){
			criteria = criteria.and(crit);
		}
		SelectQuery sql =getAnnouncementSelectQuery();
		sql.setCriteria(criteria);
		DataObject annDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		if(annDO.isEmpty()){
			throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageArgs);
		}	
		return annDO;
	}
	private void getAnnouncement(RequestWrapper request) throws Exception{
		try{
			// A missing or non-numeric ANNOUNCEMENTID fails here and is reported through the catch
			// below like any other error.
			Long annId = new Long(request.getParameter("ANNOUNCEMENTID"));
			Long deptId=apiForm.getDeptId();
			Vector userRoles = apiForm.getUserRoles();  
			Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL);
			DataObject annDO = getAnnouncementDo(deptId,crit);
			// Guest-like callers (no roles, SDGuest or SCPSalesRep) also need the row to meet the
			// currently-showing criteria and the department to belong to an active portal; the row
			// is matched within the loaded object, not by a second query.
			if(userRoles == null || userRoles.isEmpty() || userRoles.contains("SDGuest") || userRoles.contains("SCPSalesRep")){
				crit = crit.and(AnnounceCriteria.getCriteria("currentlyShowing"));
				if(annDO.getRow("Announcement", crit) == null || !APIV2Util.getInstance().isAssociatedActivePortal(deptId)){
					throw messageUtil.constructSDException("sdp.permission.denied");
				}
			}
			// getAnnouncementJSON separately refuses non-public rows to the same guest-like roles.
			JSONArray listJson = getAnnouncementJSON(annDO);
			apiForm.addOutput("announcements", listJson);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.view.success", messageArgs));
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error occuered while loaing view announcement {0}", e);
			messageUtil.handleAPIV2Exception(request, e);
		}
	}
	/**
	 * id and title are always written, the other fields only when named in the required field
	 * list. A single non-public row seen by a guest-like role aborts the whole array with a
	 * permission error instead of being skipped.
	 */
	private JSONArray getAnnouncementJSON(DataObject annDO) throws Exception{
		JSONArray listJson = new JSONArray();
		Row annRow;
		JSONObject json;
		Iterator itr = annDO.getRows("Announcement");
		List requiredFields = apiForm.getFieldsRequired();
		Vector userRoles = apiForm.getUserRoles();
		boolean isPublic;
		while(itr.hasNext()){
			json = new JSONObject();
			annRow = (Row)itr.next();
			isPublic = (Boolean)annRow.get("ISPUBLIC");
			if((!isPublic) && (userRoles == null || userRoles.isEmpty() || userRoles.contains("SDGuest") || userRoles.contains("SCPSalesRep"))){
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			json.put("id", (Long)annRow.get("ANNOUNCEID"));
			json.put("title", (String)annRow.get("TITLE"));
			if(requiredFields.contains("content")){
				json.put("content", (String)annRow.get("MESSAGE"));
			}
			if(requiredFields.contains("created_by")){
				Long userId = (Long)annRow.get("USERID");
				// The creator is found among the joined user rows by USERID; without a match
				// created_by is omitted rather than written as null.
				if(annDO.containsTable("AaaUser")){
					Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userId,QueryConstants.EQUAL);
					Row row = annDO.getRow("AaaUser",crit);
					if(row != null){
						JSONObject createdBy = new JSONObject();
						createdBy.put("id", userId);
						createdBy.put("name", (String)row.get("FIRST_NAME"));
						json.put("created_by", createdBy);				
					}
				}
			}
			if(requiredFields.contains("created_date")){
				json.put("created_date", (Long)annRow.get("CREATEDDATE"));
			}
			if(requiredFields.contains("from_date")){
				json.put("from_date", (Long)annRow.get("DATE_FROM"));
			}
			if(requiredFields.contains("to_date")){
				json.put("to_date", (Long)annRow.get("DATE_TO"));
			}
			if(requiredFields.contains("is_public")){
				// Uses the value already read for the permission check above.
				json.put("is_public", isPublic);
			}
			listJson.put(json);
		}
		return listJson;
	}	
	private void getAnnouncementList(RequestWrapper request) throws Exception{
		try{
			Long deptId=apiForm.getDeptId();
			Vector userRoles = apiForm.getUserRoles();
			SelectQueryImpl sql = getAnnouncementSelectQuery();
			Criteria crit=null;
			APIV2Util apiv2Util = APIV2Util.getInstance();
			// With a department, guest-like callers need it to belong to an active portal and
			// results are limited to it. Without one, portal_id is required and every department
			// of that portal is matched: portal departments 3 and 5 give DEPARTMENTID IN (3, 5).
			if(deptId != null){
				if((userRoles == null || userRoles.isEmpty() || userRoles.contains("SDGuest") || userRoles.contains("SCPSalesRep")) && !apiv2Util.isAssociatedActivePortal(deptId)){
					throw messageUtil.constructSDException("sdp.permission.denied");
				}
				crit = new Criteria(Column.getColumn("Announcement","DEPARTMENTID"),deptId,QueryConstants.EQUAL);
			}else{
				String portalId = request.getParameter("portal_id");
				if(portalId == null){
					throw MessageUtil.getInstance().constructSDException("sdp.common.business.unit.error");
				}else{
					ArrayList deptIds = apiv2Util.getPortalDepartmentsList(Long.parseLong(portalId));
					crit = new Criteria(Column.getColumn("Announcement","DEPARTMENTID"),deptIds.toArray(),QueryConstants.IN);
				}
			}
			// Guest-like callers only ever see public, currently showing announcements, whatever
			// search terms they send.
			if(userRoles == null || userRoles.isEmpty() || userRoles.contains("SDGuest") || userRoles.contains("SCPSalesRep")  ){
				crit=crit.and(new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), true, QueryConstants.EQUAL));
				crit = crit.and(AnnounceCriteria.getCriteria("currentlyShowing"));
			}
			Criteria searchCrit = apiv2Util.getSearchCriteria(apiForm);
			if(searchCrit != null){
				crit = crit.and(searchCrit);
			}
			// The filter keyword is lower-cased, so "Currently Showing" and "currently showing"
			// act alike; any other value adds no criterion.
			JSONObject listAttrJson = apiForm.getListInfoJson();
			JSONObject searchField = (JSONObject)listAttrJson.get("search_fields");        			
			if(searchField.has("filter")){
				String filter = searchField.getString("filter").toLowerCase();
				if("currently showing".equals(filter)){
					crit = crit.and(AnnounceCriteria.getCriteria("currentlyShowing"));
				}else if("to be shown".equals(filter)){
					crit = crit.and(AnnounceCriteria.getCriteria("toBeShown"));
				}else if("already shown".equals(filter)){
					crit = crit.and(AnnounceCriteria.getCriteria("alreadyShown"));
				}
			}
			// addSortOrder2SQI returns the query to use, and the criteria are set on that returned
			// object.
			sql = apiv2Util.addSortOrder2SQI(apiForm, sql);
			sql.setCriteria(crit);
			DataObject annDO = DataAccess.get(sql);
			// An empty result adds no output and no message, yet the call still counts as a
			// success in commonExecute.
			if(!annDO.isEmpty()){
				JSONArray listJson = getAnnouncementJSON(annDO);
				apiForm.addOutput("announcements", listJson);
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.view.success", messageArgs));
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error occuered while loaing view announcement list {0}", e);
			messageUtil.handleAPIV2Exception(request, e);
		}
		
	}	
	/**
	 * Serves both add and update: an entity ID on the form selects update, otherwise a new row is
	 * added. Both paths refetch the stored row, optionally mail it, and write it to the output.
	 */
	private void addNUpdateAnnouncement(RequestWrapper request) throws Exception{
		String cause = "Not Defined";
		int typeInfo = 1;
		Long userId = apiForm.getUserId();
		HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
		errMsgMap.put("module","Home");
		errMsgMap.put("subModule","Announcement");
		errMsgMap.put("global",""); 
		errMsgMap.put("user_id",userId);
		JSONArray inputArray = apiForm.getEntityInputArray();
		JSONObject json = inputArray.getJSONObject(0);
		String toAddress=null,ccAddress=null,bccAddress=null;
		// Addresses are validated before any database write, so one bad address rejects the
		// request with nothing saved.
		if(json.has("send_mail")){
			JSONObject sendMailObj =json.getJSONObject("send_mail");
			toAddress = sendMailObj.has("to_address") ? sendMailObj.getString("to_address") : null;
			ccAddress = sendMailObj.has("cc_address") ? sendMailObj.getString("cc_address") : null;
			bccAddress = sendMailObj.has("bcc_address") ? sendMailObj.getString("bcc_address") : null;
			checkEmail(toAddress,"to_address");
			checkEmail(ccAddress,"cc_address");
			checkEmail(bccAddress,"bcc_address");
		}
		Long deptId = apiForm.getDeptId();
		Long annId = apiForm.getEntityID();
		String title =  json.has("title") ? json.getString("title") : null;
		String content = json.has("content") ? json.getString("content") : null;
		Long currentTime = new Date().getTime();
		Long fromDate =  json.has("from_date") ? (Long)json.get("from_date") :null;
		Long toDate =  json.has("to_date")?(Long)json.get("to_date") : null;
		// is_public defaults to true when absent, so new announcements are public unless the input
		// says otherwise.
		boolean isPublic =  json.has("is_public") ? ((Boolean)json.get("is_public")).booleanValue() : true;
		// Checked only when to_date is sent: it may not lie in the past, nor before a from_date
		// sent in the same input. With now 800, from_date 900 and to_date 850 the second test
		// fails; an update that sends only from_date is not compared with the stored to_date.
		if(toDate != null){
			if(currentTime > toDate || (fromDate != null && fromDate > toDate)){
				throw messageUtil.constructSDException("scp.apiv2.announcement.date.error");
			}
		}
		String msg =null; 
		// The stored row is loaded within the form's department, so an ID from another department
		// is reported as not found. Only fields present in the input overwrite stored values; a
		// missing title is read back so the audit entry still has a name.
		if(annId != null){
			errMsgMap.put("id",annId.toString());
			errMsgMap.put("operation",2);
			try{
				Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL);
				DataObject annDO = getAnnouncementDo(deptId,crit);
				if(annDO.containsTable("Announcement")){
					if(title != null){
						annDO.set("Announcement","TITLE",title);
					}else{
						title = (String)annDO.getRow("Announcement").get("TITLE");
					}
					if(content != null){
						annDO.set("Announcement","MESSAGE",content);
					}
					if(fromDate != null){
						annDO.set("Announcement","DATE_FROM",fromDate);
					}
					if(toDate != null){
						annDO.set("Announcement","DATE_TO",toDate);
					}
					if(json.has("is_public")){
						annDO.set("Announcement","ISPUBLIC",isPublic);
					}
				}	
				ResourcesUtil.getInstance().update(annDO);
				// typeInfo 2 marks the audit entry as successful and is set only after update
				// returns.
				typeInfo = 2;
				msg = "scp.apiv2.module.update.success";
				
				errMsgMap.put("name",title);
				errMsgMap.put("probCause",cause);
				errMsgMap.put("typeOfInfo",typeInfo); 
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			}catch (Exception e){
				logger.log(Level.SEVERE, "Error occured while update announcement  {0}", e);
				messageUtil.handleAPIV2Exception(request, e);
				return;
			}
		}else{
			// The new row takes its creation time, creator and department from the server and
			// form, never from the input; DATE_TO is set only when given.
			errMsgMap.put("operation",1);
			try{
				DataObject annDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row announceRow = new Row("Announcement");
				announceRow.set("TITLE",title);
				announceRow.set("MESSAGE", content);
				announceRow.set("DATE_FROM", fromDate);
				announceRow.set("ISPUBLIC", isPublic);
				announceRow.set("CREATEDDATE",new Date().getTime());
				announceRow.set("USERID",userId);
				announceRow.set("DEPARTMENTID",deptId);
				if(toDate != null){
					announceRow.set("DATE_TO", toDate);					
				}
				annDO.addRow(announceRow);
				// add returns the stored object, from which the generated ANNOUNCEID is read for
				// the refetch below.
				annDO = ResourcesUtil.getInstance().add(annDO);
				typeInfo = 2;
				msg = "scp.apiv2.module.add.success";
				annId = (Long)annDO.getValue("Announcement","ANNOUNCEID",(Criteria)null);
				errMsgMap.put("name",title);
				errMsgMap.put("probCause",cause);
				errMsgMap.put("typeOfInfo",typeInfo); 
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			}catch(Exception e){
				logger.log(Level.SEVERE, "Error occured while add announcement  {0}", e);
				messageUtil.handleAPIV2Exception(request, e);
				return;
			}
			
		}

		// Refetching after either branch makes the output and mail reflect the stored values and
		// the joined creator name; this lookup is outside any try, so its failure propagates to
		// the caller.
		Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL);
		DataObject annDO = getAnnouncementDo(deptId,crit);
		// Mail goes out only after the save succeeded.
		if(json.has("send_mail")){
			sendAnnouncementAsMail(toAddress, ccAddress, bccAddress, annDO, deptId, userId);
		}
		JSONArray listJson = getAnnouncementJSON(annDO);
		apiForm.addOutput("announcements", listJson);
		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", msg, messageArgs));
	}
	/**
	 * Subject and body come from the department's Announcement_Notify configuration, with body
	 * placeholders filled from the announcement object. A send failure is logged and recorded as
	 * the audit cause but not rethrown, so the API still reports success; the template lookups sit
	 * outside the try, so errors there propagate.
	 */
	private void sendAnnouncementAsMail(String toAddress,String ccAddress,String bccAddress,DataObject annDO, Long deptId,Long userId) throws Exception{
		int typeInfo = 1;
		String cause = "Not Defined";
		String mailTitle = NotificationStringParser.getInstance().getSubjectConfiguration("Announcement_Notify",deptId);
		String mailContent = NotificationStringParser.getInstance().getContentConfiguration("Announcement_Notify",deptId);
		mailContent = NotificationUtil.getInstance().getReplacedString(mailContent, annDO, NotificationUtil.getReplaceListForAnnouncement()) ;
		try{
			NotificationFactory.getInstance().sendMailNotification(toAddress,mailTitle,mailContent,ccAddress,"text/html",null,userId,deptId,null,bccAddress,null,null,null,true,new String[0]);
			typeInfo = 2;
		}catch(Exception e){
			logger.log(Level.INFO, "Error while trying to send announcement as mail ---> ",e);
			cause = e.toString();
		}
		HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
		errMsgMap.put("name",(String)annDO.getRow("Announcement").get("TITLE"));
		errMsgMap.put("user_id",userId);
		errMsgMap.put("module","Home");
		errMsgMap.put("subModule","Announcement");
		errMsgMap.put("otherAction","Sended");
		errMsgMap.put("global","");
		errMsgMap.put("probCause",cause);
		// Operation 4 with otherAction marks a mail event; typeOfInfo is 2 after a successful send
		// and stays 1 otherwise.
		errMsgMap.put("operation",4);
		errMsgMap.put("typeOfInfo",typeInfo);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
	}
	
	/**
	 * The row is loaded first, so a missing ID or one from another department fails, and its title
	 * is kept for the audit entry. The audit entry is written whether or not the delete succeeded:
	 * typeInfo and cause record the outcome, and title stays empty when loading failed.
	 */
	private void deleteAnnouncement(RequestWrapper request) throws Exception{
		int typeInfo = 1;
		String cause = "Not Defined";
		String title="";
		Long userId = apiForm.getUserId();
		try{
			Long annId = apiForm.getEntityID();
			Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"),annId, QueryConstants.EQUAL);
			DataObject annDO = getAnnouncementDo(apiForm.getDeptId(),crit);
			Row annRow = annDO.getRow("Announcement");
			title = (String)annRow.get("TITLE");			
			// The delete uses the ANNOUNCEID criteria alone; the department was already checked by
			// the load above.
			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
			typeInfo = 2;
			messageUtil.appendMessageForm(request, MessageUtil.getInstance().constructMSGForm("success", "scp.apiv2.module.delete.success", messageArgs));
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error occured while delete announcement  {0}", e);
			cause = e.toString();
			messageUtil.handleAPIV2Exception(request, e);
		}
		
		
		HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
		errMsgMap.put("name",title);
		errMsgMap.put("user_id",userId);
		errMsgMap.put("module","Home");
		errMsgMap.put("subModule","Announcement");
		errMsgMap.put("global","");
		errMsgMap.put("probCause",cause);
		errMsgMap.put("operation",3);
		errMsgMap.put("typeOfInfo",typeInfo); 
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
	}
	/**
	 * Uses the row returned by isBusinessUnitArchived for this announcement; the department goes
	 * on the form only when its ISDELETED is false. A missing row or a true flag throws the no-ID
	 * error.
	 */
	private void setDepartmentId(Long annId) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"),annId, QueryConstants.EQUAL);
		Row row = APIV2Util.getInstance().isBusinessUnitArchived("Announcement","DEPARTMENTID",crit);
		if(row != null){
			boolean isArchived = ((Boolean)row.get("ISDELETED")).booleanValue();
			if(isArchived == false){
				apiForm.setDeptId((Long)row.get("DEPARTMENTID"));
				return;
			}			
		}
		throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", messageArgs);
	}
	/**
	 * Guest-like means no roles, or SDGuest or SCPSalesRep among them; each write branch calls
	 * this and the read paths repeat the same test inline.
	 */
	private void checkModuleActionPermission(Vector userRoles) throws Exception{
		if((userRoles == null || userRoles.isEmpty() || userRoles.contains("SDGuest") || userRoles.contains("SCPSalesRep")  )){
			throw messageUtil.constructSDException("sdp.permission.denied");
		}
	}
	private void checkEmail(String email , String field) throws Exception{
		if(email == null) return;
		String emailRegex = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
		List<String> fields = new LinkedList<String>();
		fields.add(field);
		String[] emails = email.split(",");
		for(String mailId :emails){
			if(!mailId.matches(emailRegex)){
				throw messageUtil.constructSDException("scp.apiv2.validation.invalid", fields);
			}
		}
	}
}
