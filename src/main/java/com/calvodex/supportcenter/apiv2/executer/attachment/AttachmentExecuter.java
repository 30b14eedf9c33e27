/*
 * Serves the attachment API for requests, solutions, contracts, accounts and products: it lists,
 * adds, deletes and downloads attachments, and it replaces a user's profile photo.
 * performOperation turns the form input into a RequestWrapper that carries the mapped action, and
 * commonExecute dispatches on that action. Before touching data, the list and add branches resolve
 * the owning entity's departments through getDepartmentId, which also stores a moduleTitle
 * attribute and may switch the entity attribute, and then check roles in actionPermission. Delete
 * and download receive only an attachment id, so deleteNDownloadAttachment finds the owning module
 * by probing each module's mapping table. Output goes into apiForm, and message arguments go into
 * the shared var list, which several methods append to or replace.
 */
package com.calvodex.supportcenter.apiv2.executer.attachment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.ServiceContractAPIUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.framework.APIV2ModuleExecutor;
import com.calvodex.supportcenter.apiv2.framework.RequestWrapper;
import com.calvodex.supportcenter.apiv2.util.APIV2Exception;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.ExecuterUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentExecuter extends APIV2ModuleExecutor {

	/**
	 * Holds the message arguments passed to constructMSGForm and constructSDException.
	 * commonExecute appends the attachments key, the size-limit path inserts two values at its
	 * front, and throwEntityNotFoundError and entityNameError replace the list outright.
	 */
	private List<String> var = new LinkedList<String>();
	/**
	 * Both helpers are assigned only at the start of commonExecute, so every private method that
	 * uses them must run after that point.
	 */
	private ExecuterUtil executerUtil;
	private AttachmentUtil attachmentUtil;
	private Logger logger = Logger.getLogger(AttachmentExecuter.class.getName());

	public AttachmentExecuter(APIV2Form apiForm) {
		super(apiForm);
	}

	@Override
	public List<String> getMandatoryInputFields() throws Exception {
		List<String> mandatoryFields = new ArrayList<>();
		String submitAction = getSubmitAction();
		if ("add_attachment".equals(submitAction)) {
			mandatoryFields.add("entity_name");
			mandatoryFields.add("entity_id");
		}
		return mandatoryFields;
	}

	@Override
	public String[] getDefaultFields() {
		return new String[] { "id", "name", "size", "size_unit" };
	}

	@Override
	public String getSubmitAction() throws Exception {
		Map<String, String> apiOperationForAttachment = new HashMap<>();
		apiOperationForAttachment.put("add", "add_attachment");
		apiOperationForAttachment.put("delete", "delete_attachment");
		apiOperationForAttachment.put("GET_ALL", "get_attachment");
		apiOperationForAttachment.put("GET", "download_attachment");
		return apiOperationForAttachment.get(apiForm.getOperationName());
	}

	@Override
	public Map<String, String> getFieldTypeMap() throws Exception {
		Map<String, String> attributeToType = new HashMap<String, String>();
		attributeToType.put("id", "Integer");
		attributeToType.put("name", "String");
		attributeToType.put("size", "String");
		attributeToType.put("size_unit", "String");
		return attributeToType;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "attachment";
	}

	@Override
	public Object performOperation() throws APIV2Exception, Exception {
		RequestWrapper request = APIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		request.setAttribute("action", getSubmitAction());
		// The id from the path is the attachment id, which deleteNDownloadAttachment and its
		// helpers read again from apiForm.
		if (apiForm.getEntityID() != null) {
			request.setAttribute("attachment_id", apiForm.getEntityID());
		}
		commonExecute(request);
		return null;
	}

	private void commonExecute(RequestWrapper request) throws Exception {
		executerUtil = ExecuterUtil.getInstance();
		attachmentUtil = AttachmentUtil.getInstance();
		// Appended on every call, so this entry follows any values already held in the shared
		// list.
		var.add("sdp.common.attachments");
		String submit = request.getParameter("action");
		Long userId = apiForm.getUserId();
		JSONArray inputArray = apiForm.getEntityInputArray();
		JSONObject inputJson = inputArray.getJSONObject(0);
		Long[] departmentIds = null;
		String entityName = null;
		if (inputJson.has("entity_name")) {
			entityName = (String) inputJson.get("entity_name");
		}
		Long entityId = null;
		if (inputJson.has("entity_id")) {
			// Concatenating with an empty string lets parseLong accept entity_id whether the JSON
			// holds it as a number or as a string. Non-numeric text raises NumberFormatException.
			entityId = Long.parseLong(inputJson.get("entity_id") + "");
		}

		if ("get_attachment".equals(submit)) {
			// A non-null parent id means the listing was reached through a parent path, so the
			// parent entity and id from the form replace entity_name and entity_id.
			Long parentEntityId = handleAttachmentAssociationCall();
			if (parentEntityId == null) {
				entityNameError(entityName, entityId);
				// Must run before the entity attribute is read, because for an archived request
				// getDepartmentId sets entity to ArcRequest.
				departmentIds = getDepartmentId(entityName, entityId, request);
				String entity = (String) request.getAttribute("entity");
				if ("".equals(entity) || null == entity) {
					entity = APIV2Util.getInstance().getEntityName(entityName);
					request.setAttribute("entity", entity);
				}
			}
			else {
				entityName = apiForm.getParentEntity();
				// Drops the last character of the parent entity name, so "requests" becomes
				// "request". This matches the singular names that actionPermission and
				// getAttachment compare against.
				entityName = entityName.substring(0, entityName.length() - 1);
				entityId = parentEntityId;
				// The nested path always takes its single department from the request lookup,
				// whatever the parent entity is.
				Long deptId = APIUtil.getDepartmentIDForRequest(entityId);
				departmentIds = new Long[] { deptId };
			}
			actionPermission(entityName, entityId, departmentIds, userId, submit);
			getAttachment(request, entityName, entityId);
		}
		else if ("add_attachment".equals(submit)) {
			List failUploads = apiForm.getHttpWrapper().getFailedUploads();
			// Profile photo upload: the moved file is not recorded as an attachment row and no
			// department or role check is made, only the ownership and directory checks below.
			if ("user_info".equals(entityName)) {
				long maxSize = 30l;
				String fileNames = (String) request.getAttribute("attach");
				// The attach attribute holds the uploaded file names joined by a separator, and
				// only the first name is used.
				Vector attVec = StringUtil.getInstance().makeVectorUsingSplit(fileNames, "##scp##");
				String fileName = (String) attVec.get(0);
				// The lookahead splits at the last dot only, so "photo.v2.png" gives "photo.v2"
				// and "png". A name without a dot yields one token and the upload fails.
				String[] tokens = fileName.split("\\.(?=[^\\.]+$)");
				if (tokens.length < 2) {
					throw messageUtil.constructSDException("scp.attachment.added.failed.error");
				}
				// The photo is renamed to the user id plus the original extension. For example,
				// user 42 uploading "me.png" gets "42.png".
				String newFileName = entityId + "." + tokens[1];
				String destinationDir = System.getProperty("jboss.home.dir") + File.separator + "custom" + File.separator + "users";
				String sourceBaseDir = System.getProperty("jboss.home.dir") + File.separator + "bin" + File.separator + "Attachments" + File.separator + entityName + File.separator + entityId;
				String sourceDir = sourceBaseDir + File.separator + fileName;
				File sourceFile = new File(sourceDir);
				File destinationFile = new File(destinationDir + File.separator + newFileName);
				// The caller may replace only their own photo, and both canonical paths must lie
				// strictly inside their base directories. Otherwise the move is refused before
				// anything on disk changes.
				if (!entityId.equals(userId) || !isInsideDirectory(sourceFile, sourceBaseDir) || !isInsideDirectory(destinationFile, destinationDir)) {
					throw messageUtil.constructSDException("sdp.permission.denied");
				}
				// Earlier images for this user are removed first. REPLACE_EXISTING then covers a
				// leftover file with the same name.
				attachmentUtil.deleteUserProfileImage(entityId.toString(), destinationDir);
				Files.move(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				JSONArray listJson = new JSONArray();
				// A relative path to the stored photo is returned rather than an attachment list.
				String resultPath = ".." + File.separator + "custom" + File.separator + "users" + File.separator + newFileName;
				JSONObject json = new JSONObject().put("path", resultPath);
				apiForm.addOutput("attachments", json);
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "Photo updated successfully", var));
			}
			else {
				// Resolved before the failed-upload check, so an unknown or out-of-department
				// entity reports not-found ahead of a size error.
				departmentIds = getDepartmentId(entityName, entityId, request);
				if (!failUploads.isEmpty()) {
					// The size limit shown in the error defaults to 3 and is replaced by the
					// global FileAttachment setting when one exists. A non-numeric setting makes
					// parseLong throw.
					long maxSize = 3l;
					String globalObj = ServiceDeskUtil.getInstance().getGlobalConfigValue("FileAttachment", "AttachmentSize");
					if (globalObj != null) {
						maxSize = Long.parseLong(globalObj);
					}
					// Indices 0 and 1 are inserted ahead of the attachments key, so the limit and
					// the failed file names become the first two message arguments.
					var.add(0, maxSize + "");
					var.add(1, failUploads.toString());
					throw messageUtil.constructSDException("scp.attachment.limit.error", var);
				}
				String entity = (String) request.getAttribute("entity");
				if ("".equals(entity) || null == entity) {
					entity = APIV2Util.getInstance().getEntityName(entityName);
					request.setAttribute("entity", entity);
				}
				actionPermission(entityName, entityId, departmentIds, userId, submit);
				// Reached only after the role check passes, and addAttachment handles its own
				// failures without rethrowing.
				addAttachment(userId, entityId, request);
			}
		}
		else if ("delete_attachment".equals(submit) || "download_attachment".equals(submit)) {
			deleteNDownloadAttachment(request);
		}
		// Reports status code 0 with whatever StatusMessage attribute the request carries at this
		// point.
		apiForm.addOperationStatus("0", request.getAttribute("StatusMessage"));
	}

	private void getAttachment(RequestWrapper request, String entityName, Long entityId) throws Exception {
		// Contract attachments are stored against a contract info id rather than the contract id.
		// The id comes from contract_info_id in the input when given, and otherwise from
		// getContractInfoId.
		String entity = (String) request.getAttribute("entity");
		if ("contract".equals(entityName)) {
			JSONArray inputArray = apiForm.getEntityInputArray();
			JSONObject inputJson = inputArray.getJSONObject(0);
			if (inputJson.has("contract_info_id")) {
				entityId = Long.parseLong(inputJson.get("contract_info_id") + "");
			}
			else {
				entityId = getContractInfoId(entityId, request.getParameter("action"));
			}
		}
		else if ("request".equals(entityName)) {
			// For requests the lookup always uses "Request", even when getDepartmentId set the
			// entity to ArcRequest.
			entity = "Request";
		}
		DataObject attachmentObj = attachmentUtil.getAttachmentDO(entity, entityId);
		apiForm.setListInfoJson(null);
		// An empty result is still reported as success, using the no-id message key.
		if (attachmentObj.isEmpty()) {
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.no.id.db.error", var));
		}
		else {
			JSONArray listJson = getAttachmentList(attachmentObj);
			apiForm.addOutput("attachment", listJson);
			// Resets the arguments so the success message carries only the attachments key and
			// none of the entries appended earlier.
			var = new LinkedList<String>();
			var.add("sdp.common.attachments");
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.getall.success", var));
		}
	}

	private JSONArray getAttachmentList(DataObject attachmentObj) throws DataAccessException, JSONException {
		// Builds one JSON entry per SDeskAttachment row. The size is always reported in bytes, and
		// the download URL is derived from the id, so id 301 gives "/api/v2/attachments/301".
		JSONArray listJson = new JSONArray();
		Iterator itr = attachmentObj.getRows("SDeskAttachment");
		while (itr.hasNext()) {
			JSONObject json = new JSONObject();
			Row attachmentRow = (Row) itr.next();
			String id = attachmentRow.get("ATTACHMENTID").toString();
			json.put("id", id);
			json.put("name", (String) attachmentRow.get("ATTACHMENTNAME"));
			json.put("size", attachmentRow.get("ATTACHMENTSIZE").toString());
			json.put("download_url", "/api/v2/attachments/" + id);
			json.put("size_unit", "Byte");
			listJson.put(json);
		}
		return listJson;
	}

	private void addAttachment(Long userID, Long entityID, RequestWrapper req) throws Exception {
		// typeInfo stays 1 unless addAttachments returns, then becomes 2. Exceptions are caught
		// and handed to handleAPIV2Exception instead of propagating, and the log entry after the
		// try block is written in both cases.
		HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
		String entityName = (String) req.getAttribute("entity");
		String cause = "Not Defined";
		int typeInfo = 1;
		try {
			// Service contract attachments are stored under the contract info id, which
			// getContractInfoId picks or validates; expired non-latest contract info is refused
			// there.
			if ("ServiceContract".equals(entityName)) {
				entityID = getContractInfoId(entityID, req.getParameter("action"));
			}
			String fileNames = (String) req.getAttribute("attach");
			if (fileNames == null) {
				// A missing attach attribute means no uploaded file reached the request, so
				// nothing is stored.
				logger.log(Level.SEVERE, "File name is not there");
				throw messageUtil.constructSDException("scp.attachment.added.failed.error");
			}
			attachmentUtil.addAttachments(fileNames, (String) req.getAttribute("attSize"), entityName, userID, entityID, System.currentTimeMillis());
			typeInfo = 2;
			// Turns the separated name list into readable text for the log cause, for example
			// "a.txt" and "b.pdf" become "a.txt, b.pdf".
			fileNames = fileNames.replaceAll("##scp##", ", ");
			cause = fileNames + " attachment(s) are added in " + req.getAttribute("moduleTitle");
			// Re-reads every attachment of the entity after the add, so the output lists both the
			// existing and the new files.
			DataObject attachmentObj = attachmentUtil.getAttachmentDO(entityName, entityID);
			JSONArray listJson = getAttachmentList(attachmentObj);
			apiForm.addOutput("attachment", listJson);
			apiForm.setListInfoJson(null);
			messageUtil.appendMessageForm(req, messageUtil.constructMSGForm("success", "scp.apiv2.module.add.success", var));
		}
		catch (Exception e) {
			e.printStackTrace();
			messageUtil.handleAPIV2Exception(req, e);
			cause = e.toString();
		}
		// moduleTitle was set by getDepartmentId. Operation code 1 marks this log entry as an add.
		errMsgMap.put("finalMsg", "Attachment(s) added for " + req.getAttribute("moduleTitle"));
		errMsgMap.put("user_id", userID);
		errMsgMap.put("module", entityName);
		errMsgMap.put("subModule", "Attachment");
		errMsgMap.put("global", "");
		errMsgMap.put("probCause", cause);
		errMsgMap.put("typeOfInfo", typeInfo);
		errMsgMap.put("operation", 1);
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
	}

	private DataObject getAttachmentObject(Long attachmentId, String moduleName) throws Exception {
		// The inner join for the named module keeps the row only if the attachment is linked to
		// that module. A name outside the five handled here adds no join and returns just the
		// SDeskAttachment row.
		SelectQuery sql = new SelectQueryImpl(new Table("SDeskAttachment"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
		sql.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
		if ("request".equals(moduleName)) {
			sql.addJoin(new Join("SDeskAttachment", "WorkOrderAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrderAttachment", "ATTACHMENTID"));
		}
		else if ("solution".equals(moduleName)) {
			sql.addJoin(new Join("SDeskAttachment", "SolutionsAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("SolutionsAttachment", "SOLUTIONID"));
			sql.addSelectColumn(Column.getColumn("SolutionsAttachment", "ATTACHMENTID"));
		}
		else if ("contract".equals(moduleName)) {
			sql.addJoin(new Join("SDeskAttachment", "ServiceCTR_Attachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN));
			// Contract attachments link to contract info, so a second join to ServiceCTR_Ref is
			// needed to reach the contract id.
			sql.addJoin(new Join("ServiceCTR_Attachment", "ServiceCTR_Ref", new String[] { "CONTRACTINFOID" }, new String[] { "CONTRACTINFOID" }, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("ServiceCTR_Attachment", "CONTRACTINFOID"));
			sql.addSelectColumn(Column.getColumn("ServiceCTR_Attachment", "ATTACHMENTID"));
			sql.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "CONTRACTINFOID"));
			sql.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "CONTRACTID"));
		}
		else if ("account".equals(moduleName)) {
			sql.addJoin(new Join("SDeskAttachment", "CustomerAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("CustomerAttachment", "CUSTOMERID"));
			sql.addSelectColumn(Column.getColumn("CustomerAttachment", "ATTACHMENTID"));
		}
		else if ("product".equals(moduleName)) {
			sql.addJoin(new Join("SDeskAttachment", "ProductAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, Join.INNER_JOIN));
			sql.addSelectColumn(Column.getColumn("ProductAttachment", "PRODUCTID"));
			sql.addSelectColumn(Column.getColumn("ProductAttachment", "ATTACHMENTID"));
		}
		DataObject attDO = DataAccessUtil.getInstance().get(sql);
		return attDO;
	}

	private void deleteNDownloadAttachment(RequestWrapper request) throws Exception {
		String cause = "Not Defined";
		int typeInfo = 1;
		HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
		Long attachmentId = apiForm.getEntityID();
		// Attachments of archived requests are refused before any module lookup.
		if (executerUtil.getMatchingRow("Arc_WorkOrderAttachment", "ATTACHMENTID", attachmentId) != null) {
			cause = "Permission denaid";
			throw messageUtil.constructSDException("sdp.permission.denied");
		}
		// Modules are tried in this fixed order. The first one whose mapping table appears in the
		// query result owns the attachment, and the method returns after handling it.
		String[] moduleNames = { "request", "solution", "contract", "account", "product" };
		for (String moduleName : moduleNames) {
			DataObject attDO = getAttachmentObject(attachmentId, moduleName);
			Long moduleId = null;
			if (attDO.containsTable("WorkOrderAttachment")) {
				moduleId = (Long) attDO.getRow("WorkOrderAttachment").get("WORKORDERID");
			}
			else if (attDO.containsTable("SolutionsAttachment")) {
				moduleId = (Long) attDO.getRow("SolutionsAttachment").get("SOLUTIONID");
			}
			else if (attDO.containsTable("ServiceCTR_Ref")) {
				moduleId = (Long) attDO.getRow("ServiceCTR_Ref").get("CONTRACTID");
				// Records the contract info id as the parent id, which actionPermission reads when
				// checking whether an expired contract may still be changed.
				apiForm.setParentEntityID((Long) attDO.getRow("ServiceCTR_Attachment").get("CONTRACTINFOID"));
			}
			else if (attDO.containsTable("CustomerAttachment")) {
				moduleId = (Long) attDO.getRow("CustomerAttachment").get("CUSTOMERID");
			}
			else if (attDO.containsTable("ProductAttachment")) {
				// Read through Number so any numeric column type converts to Long.
				moduleId = ((Number) attDO.getRow("ProductAttachment").get("PRODUCTID")).longValue();
			}
			if (moduleId != null) {
				// Only a delete writes an audit entry, with operation code 3. A download writes
				// none.
				if ("delete_attachment".equals(request.getParameter("action"))) {
					deleteAttachment(request, moduleId, moduleName);
					typeInfo = 2;
					Row row = attDO.getRow("SDeskAttachment");
					cause = row.get("ATTACHMENTNAME").toString() + " attachment is deleted in " + request.getAttribute("moduleTitle");
					errMsgMap.put("finalMsg", "Attachment deleted for " + request.getAttribute("moduleTitle"));
					errMsgMap.put("user_id", apiForm.getUserId());
					errMsgMap.put("module", APIV2Util.getInstance().getEntityName(moduleName));
					errMsgMap.put("subModule", "Attachments");
					errMsgMap.put("global", "");
					errMsgMap.put("probCause", cause);
					errMsgMap.put("operation", 3);
					errMsgMap.put("typeOfInfo", typeInfo);
					ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
				}
				else {
					downloadAttachment(request, moduleId, moduleName);
				}
				return;
			}
		}
		// No module claimed the attachment id, so a not-found error is raised with the current
		// message arguments.
		throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", var);
	}

	private void actionPermission(String entityName, Long entityId, Long[] departmentIDs, Long userId, String action) throws Exception {
		// Roles are collected across the given departments, so getDepartmentId must have produced
		// them first.
		Vector roleVector = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userId, departmentIDs);
		// Viewing requests is required for every action on a request, before any action-specific
		// check.
		if ("request".equals(entityName) && !roleVector.contains("ViewRequests")) {
			throw messageUtil.constructSDException("sdp.permission.denied");
		}
		if ("get_attachment".equals(action)) {
			if ("solution".equals(entityName) && !roleVector.contains("ViewSolutions")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("contract".equals(entityName) && !roleVector.contains("ViewServiceContract")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("account".equals(entityName) && !roleVector.contains("ViewAccounts")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("product".equals(entityName) && !roleVector.contains("ViewProducts")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
		}
		else if ("add_attachment".equals(action)) {
			// Adding needs either the create role or the modify role for the module.
			if ("solution".equals(entityName) && !roleVector.contains("CreateSolutions") && !roleVector.contains("ModifySolutions")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("contract".equals(entityName) && !roleVector.contains("CreateServiceContract") && !roleVector.contains("ModifyServiceContract")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("account".equals(entityName) && !roleVector.contains("CreateAccounts") && !roleVector.contains("ModifyAccounts")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("product".equals(entityName) && !roleVector.contains("CreateProducts") && !roleVector.contains("ModifyProducts")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
		}
		else if ("delete_attachment".equals(action)) {
			if ("request".equals(entityName) && !roleVector.contains("ModifyRequests")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("solution".equals(entityName) && !roleVector.contains("ModifySolutions")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("contract".equals(entityName) && !roleVector.contains("ModifyServiceContract")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("account".equals(entityName) && !roleVector.contains("ModifyAccounts")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			if ("product".equals(entityName) && !roleVector.contains("ModifyProducts")) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
			// For an expired contract info, the parent id set in deleteNDownloadAttachment must
			// match the final ServiceCTRInfo row in iteration order, or the delete is refused.
			if ("contract".equals(entityName)) {
				DataObject dObject = ServiceContractAPIUtil.getContractInfoDO(entityId);
				Iterator itr = dObject.getRows("ServiceCTRInfo");
				Criteria crit = new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), apiForm.getParentEntityID(), QueryConstants.EQUAL);
				Row row = dObject.getRow("ServiceCTRInfo", crit);
				Long toDate = (Long) row.get("TO_DATE");
				if ((toDate != null) && (toDate <= System.currentTimeMillis())) {
					Row lastRow = null;
					while (itr.hasNext()) {
						if (itr.hasNext()) {
							lastRow = (Row) itr.next();
						}
					}
					if (!row.equals(lastRow)) {
						throw messageUtil.constructSDException("sdp.permission.denied");
					}
				}
			}
		}
		// Requests that are in the trash or archived cannot have attachments added or deleted.
		if ("request".equals(entityName) && ("delete_attachment".equals(action) || "add_attachment".equals(action))) {
			if ((executerUtil.getMatchingRow("Request_Trash", "WORKORDERID", entityId) != null) || (executerUtil.getMatchingRow("Arc_WorkOrder", "WORKORDERID", entityId) != null)) {
				throw messageUtil.constructSDException("sdp.permission.denied");
			}
		}
		// Without the unscoped role, the request must be owned by the user or, with the queue
		// role, sit in one of the user's queues. Otherwise permission is denied.
		if ("request".equals(entityName) && !roleVector.contains("ViewUnscopedReq")) {
			SelectQuery sql = new SelectQueryImpl(new Table("WorkOrderStates"));
			sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, QueryConstants.EQUAL);
			if (roleVector.contains("ViewQueueReq")) {
				Vector groupIdVector = SelectQueryUtil.getInstance().getQueueForTech(userId);
				if (!groupIdVector.isEmpty()) {
					// A left join keeps owned requests that belong to no queue, and the OR widens
					// the match to requests in the technician's queues.
					sql.addJoin(new Join("WorkOrderStates", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
					crit = crit.or(new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), groupIdVector.toArray(), QueryConstants.IN));
				}
			}
			sql.setCriteria(crit);
			DataObject woDo = DataAccessUtil.getInstance().get(sql);
			Iterator it = woDo.getRows("WorkOrderStates");
			// Scans the permitted work order ids for this entity. A match returns normally, and
			// running off the end throws.
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if (entityId.equals(row.get("WORKORDERID"))) {
					return;
				}
			}
			throw messageUtil.constructSDException("sdp.permission.denied");
		}
	}

	private Long[] getDepartmentId(String entityName, Long entityId, RequestWrapper request) throws Exception {
		// Keeps a department only if it is among the user's active departments. A null or empty
		// result ends in a not-found error, which also covers any unrecognised entity name.
		Long[] departmentIds = null;
		Hashtable activeDepartment = ServiceDeskUtil.getInstance().getActiveDepartmentFromUserID(apiForm.getUserId());
		try {
			if ("request".equals(entityName)) {
				Row row = executerUtil.getMatchingRow("WorkOrder", "WORKORDERID", entityId);
				if (row != null) {
					Long deptId = (Long) row.get("DEPARTMENTID");
					if (activeDepartment.containsKey(deptId)) {
						departmentIds = new Long[] { deptId };
					}
					request.setAttribute("moduleTitle", row.get("TITLE"));
				}
				else {
					// Falls back to archived requests and sets the entity to ArcRequest, so later
					// attachment lookups use the archive.
					row = executerUtil.getMatchingRow("Arc_WorkOrder", "WORKORDERID", entityId);
					if (row != null) {
						Long deptId = (Long) row.get("DEPARTMENTID");
						if (activeDepartment.containsKey(deptId)) {
							departmentIds = new Long[] { deptId };
						}
						request.setAttribute("entity", "ArcRequest");
						request.setAttribute("moduleTitle", row.get("TITLE"));
					}
				}
			}
			else if ("solution".equals(entityName)) {
				SelectQuery sql = new SelectQueryImpl(new Table("Solution"));
				sql.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
				sql.addSelectColumn(Column.getColumn("Solution", "TITLE"));
				sql.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), entityId, QueryConstants.EQUAL));
				sql.addJoin(new Join("Solution", "KB_Topics", new String[] { "TOPICID" }, new String[] { "TOPICID" }, Join.INNER_JOIN));
				sql.addSelectColumn(Column.getColumn("KB_Topics", "TOPICID"));
				sql.addSelectColumn(Column.getColumn("KB_Topics", "DEPARTMENTID"));
				DataObject topicDo = DataAccessUtil.getInstance().get(sql);
				if (topicDo.containsTable("KB_Topics")) {
					Long deptId = (Long) topicDo.getRow("KB_Topics").get("DEPARTMENTID");
					if (activeDepartment.containsKey(deptId)) {
						departmentIds = new Long[] { deptId };
					}
				}
				Row row = topicDo.getRow("Solution");
				// throwEntityNotFoundError always throws, so the title read below is reached only
				// when the solution exists.
				if (row == null) {
					throwEntityNotFoundError();
				}
				request.setAttribute("moduleTitle", row.get("TITLE"));
			}
			else if ("contract".equals(entityName)) {
				Row row = executerUtil.getMatchingRow("ServiceCTR", "CONTRACTID", entityId);
				if (row != null) {
					Long deptId = (Long) row.get("DEPARTMENTID");
					if (activeDepartment.containsKey(deptId)) {
						departmentIds = new Long[] { deptId };
					}
					request.setAttribute("moduleTitle", row.get("CONTRACTNAME"));
				}
			}
			else if ("product".equals(entityName)) {
				Row row = executerUtil.getMatchingRow("ComponentDefinition", "COMPONENTID", entityId);
				if (row != null) {
					Long deptId = (Long) row.get("DEPARTMENTID");
					if (activeDepartment.containsKey(deptId)) {
						departmentIds = new Long[] { deptId };
					}
					request.setAttribute("moduleTitle", row.get("COMPONENTNAME"));
				}
			}
			else if ("account".equals(entityName)) {
				SelectQuery sql = new SelectQueryImpl(new Table("AaaOrganization"));
				sql.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
				sql.setCriteria(new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), entityId, QueryConstants.EQUAL));
				sql.addJoin(new Join("AaaOrganization", "Department_Account", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.INNER_JOIN));
				sql.addSelectColumn(Column.getColumn("Department_Account", "ACCOUNTID"));
				sql.addSelectColumn(Column.getColumn("Department_Account", "DEPARTMENTID"));
				DataObject accDo = DataAccessUtil.getInstance().get(sql);
				if (accDo.isEmpty()) {
					throwEntityNotFoundError();
				}
				Iterator iter = accDo.getRows("Department_Account");
				// Sized for every linked department, then filled only with active ones and
				// trimmed. Three linked rows with two active give an array of length 2.
				departmentIds = new Long[accDo.size("Department_Account")];
				int temp = 0;
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					Long deptId = (Long) row.get("DEPARTMENTID");
					if (activeDepartment.containsKey(deptId)) {
						departmentIds[temp] = (Long) row.get("DEPARTMENTID");
						temp++;
					}
				}
				departmentIds = Arrays.copyOf(departmentIds, temp);
				Row row = accDo.getRow("AaaOrganization");
				request.setAttribute("moduleTitle", row.get("NAME"));
			}
		}
		catch (DataAccessException e) {
			// A data access failure during lookup is reported as the entity not being found.
			throwEntityNotFoundError();
		}
		if ((null == departmentIds) || (departmentIds.length == 0)) {
			throwEntityNotFoundError();
		}
		return departmentIds;
	}

	private void deleteAttachment(RequestWrapper request, Long moduleId, String moduleName) throws Exception {
		Long attachmentId = apiForm.getEntityID();
		Long userId = apiForm.getUserId();
		// Departments and permission are resolved again for the owning module, because the delete
		// path did not check them earlier.
		Long[] departmentId = getDepartmentId(moduleName, moduleId, request);
		actionPermission(moduleName, moduleId, departmentId, userId, "delete_attachment");
		attachmentUtil.deleteAttachments(attachmentId);
		// Once a request's last attachment mapping is gone, its HASATTACHMENTS flag is cleared.
		if ("request".equals(moduleName)) {
			DataObject attMapDo = executerUtil.getMatchingDO("WorkOrderAttachment", "WORKORDERID", moduleId);
			if (attMapDo.isEmpty()) {
				DataObject woDo = executerUtil.getMatchingDO("WorkOrder", "WORKORDERID", moduleId);
				woDo.set("WorkOrder", "HASATTACHMENTS", false);
				ResourcesUtil.getInstance().getPersistenceRemote().update(woDo);
			}
		}
		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "scp.apiv2.module.delete.success", var));
	}

	private void downloadAttachment(RequestWrapper request, Long moduleId, String moduleName) throws Exception {
		Long attachmentId = apiForm.getEntityID();
		Long userId = apiForm.getUserId();
		Long[] departmentId = getDepartmentId(moduleName, moduleId, request);
		// Download requires the same roles as listing, since it checks the get_attachment action.
		actionPermission(moduleName, moduleId, departmentId, userId, "get_attachment");
		Row attachmentRow = executerUtil.getMatchingRow("SDeskAttachment", "ATTACHMENTID", attachmentId);
		String attachmentPath = (String) attachmentRow.get("ATTACHMENTPATH");
		String attachmentName = (String) attachmentRow.get("ATTACHMENTNAME");
		apiForm.setIsMultipartResponse(true);
		JSONObject outPutJson = new JSONObject();
		String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
		String defaultPath = ServiceDeskUtil.getInstance().getServerHomeDir();
		defaultPath = defaultPath.replace("..\\", "\\..");
		// Occurrences of ".." are removed from the stored path before it is appended to the
		// attachment home directory.
		attachmentPath = attachmentPath.replace("..", "");
		// JSONObject.append stores each value inside a JSON array, so filePath and fileName are
		// one-element arrays.
		outPutJson.append("filePath", attachmentPathHome + File.separator + attachmentPath);
		outPutJson.append("fileName", attachmentName);
		apiForm.addOutput("attachment", outPutJson);
	}

	private boolean isInsideDirectory(File file, String baseDir) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links. Adding the separator stops a
		// base of "users" from matching "users2", and the base directory itself returns false.
		String basePath = new File(baseDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	private void throwEntityNotFoundError() throws APIV2Exception, Exception {
		// Replaces the message arguments with the entity key and always throws, so callers may
		// rely on control not returning.
		var = new LinkedList<>();
		var.add("scp.common.entity");
		throw messageUtil.constructSDException("scp.apiv2.module.no.id.db.error", var);
	}

	private Long getContractInfoId(Long contractId, String action) throws Exception {
		JSONArray inputArray = apiForm.getEntityInputArray();
		JSONObject inputJson = inputArray.getJSONObject(0);
		DataObject dObject = ServiceContractAPIUtil.getContractInfoDO(contractId);
		Iterator itr = dObject.getRows("ServiceCTRInfo");
		// An empty contract info set raises not-found before any row is examined.
		if (dObject.isEmpty()) {
			throwEntityNotFoundError();
		}
		if (inputJson.has("contract_info_id")) {
			Long contractInfoId = Long.parseLong(inputJson.get("contract_info_id") + "");
			Criteria crit = new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoId, QueryConstants.EQUAL);
			Row row = dObject.getRow("ServiceCTRInfo", crit);
			if (row == null) {
				throwEntityNotFoundError();
			}
			Long toDate = (Long) row.get("TO_DATE");
			// For adds, an expired contract info is accepted only if it is the final
			// ServiceCTRInfo row in iteration order.
			if ("add_attachment".equals(action)) {
				if ((toDate != null) && (toDate <= System.currentTimeMillis())) {
					Row lastRow = null;
					while (itr.hasNext()) {
						if (itr.hasNext()) {
							lastRow = (Row) itr.next();
						}
					}
					if (!row.equals(lastRow)) {
						throw messageUtil.constructSDException("sdp.permission.denied");
					}
				}
			}
			return contractInfoId;
		}
		else {
			// Without an explicit id, picks the first row whose TO_DATE is absent or not yet past,
			// and otherwise the last row. Rows that are past, past and future give the third row;
			// rows that are all past give the last.
			while (itr.hasNext()) {
				Row contractRow = (Row) itr.next();
				Long toDate = (Long) contractRow.get("TO_DATE");
				if (toDate == null || toDate >= System.currentTimeMillis()) {
					return (Long) contractRow.get("CONTRACTINFOID");
				}
				if (!itr.hasNext()) {
					// return current contract information id if there is no next contract information
					return (Long) contractRow.get("CONTRACTINFOID");
				}
			}
		}
		return null;
	}
	
	private Long handleAttachmentAssociationCall() throws Exception {
		// The parent id is returned as is. Only its null check in commonExecute decides between
		// the nested path and the input-based path.
		String parentEntity = apiForm.getParentEntity();
		Long parentId = apiForm.getParentEntityID();
		logger.log(Level.INFO, "parent entity issss  "+parentEntity );
		return parentId;
	}
	
	private void entityNameError(String entity, Long id) throws Exception {
		// Fails only when entity_name is absent, listing entity_id as well if it is also missing.
		// When entity_name is given, a missing entity_id is not reported here.
		if(entity == null) {
			var = new LinkedList<String>();
			var.add("entity_name");
			if(id == null) {
				var.add("entity_id");
			}
			throw messageUtil.constructSDException("scp.apiv2.validation.mandatory.notfound", var);
		}
	}
	
}
