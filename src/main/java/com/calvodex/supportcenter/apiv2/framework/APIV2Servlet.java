package com.calvodex.supportcenter.apiv2.framework;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.apiv2.form.APIV2Form;
import com.calvodex.supportcenter.apiv2.util.APIV2Util;
import com.calvodex.supportcenter.apiv2.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the API v2 at /api/v2/: {entity}[/{id}][/{operation}], or {parent}/{parentId}/{entity}[/{id}].
 * POST adds, GET reads one (with an id) or lists, PUT updates and DELETE deletes; the input is the
 * "input_data" parameter (JSON, the record under the entity's singular or plural name, with an
 * optional list_info) and the files of a multipart request. The caller is the logged-in session
 * or the technician of the "apikey" parameter, as in the first API; the entities of SDPAPINonLoginModuleExecutors.properties need
 * neither. The answer is the form's output JSON, with its response_status.
 */
public class APIV2Servlet extends HttpServlet {

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		List<String> path = new ArrayList<String>(Arrays.asList(String.valueOf(req.getPathInfo()).replaceAll("^/+|/+$", "").split("/")));
		String method = req.getMethod();
		String operation = "POST".equals(method) ? "add" : "PUT".equals(method) ? "update" : "DELETE".equals(method) ? "delete" : "GET";
		APIV2Form apiForm = new APIV2Form(operation);
		if (path.size() >= 3 && toLong(path.get(1)) != null
				&& !APIV2Util.getInstance().getModuleClassNamesMap(path.get(2), "APIV2ModuleExecutors.properties").isEmpty()) {
			apiForm.setParentEntity(path.remove(0));
			apiForm.setParentEntityID(toLong(path.remove(0)));
		}
		apiForm.setEntity(path.get(0));
		for (String part : path.subList(1, path.size())) {
			if (toLong(part) != null) {
				apiForm.setEntityID(toLong(part));
			} else {
				apiForm.setSophisticatedOperation(part);
			}
		}
		if ("GET".equals(operation) && apiForm.getEntityID() == null) {
			apiForm.setOperationName("GET_ALL");
		}
		HttpSession session = req.getSession(false);
		Credential credential = session == null ? null : (Credential) session.getAttribute(PAM.CREDENTIAL);
		AuthUtil.setUserCredential(credential);
		try {
			Long userId = credential != null ? ServiceDeskUtil.getInstance().getLoggedInUserID(req) : null;
			String apikey = req.getParameter("apikey");
			// as in the first API, a key serves a logged-in session, the mobile app, or an installation licensed for the API
			if (apikey != null && !"".equals(apikey) && (credential != null || "true".equals(req.getHeader("scpnativeapp"))
					|| ServiceDeskUtil.getInstance().isModuleEnabled("API"))) {
				userId = APIUtil.validateAPIKey(apikey);
			}
			String businessUnit = req.getParameter("businessUnit");
			Long deptId = businessUnit != null ? APIUtil.getDepartmentID(businessUnit.trim())
					: credential != null ? ServiceDeskUtil.getInstance().getDepartmentID(req) : null;
			apiForm.setDeptId(deptId);
			if (userId != null) {
				apiForm.setUserId(userId);
				apiForm.setUserRoles(ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userId, deptId));
			}
			execute(apiForm, req, userId);
		} catch (Exception e) {
			try {
				MessageUtil.getInstance().handleAPIV2Exception(apiForm, e);
				APIV2ResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
			} catch (Exception ignored) {
				// the answer below carries what was gathered
			}
		} finally {
			AuthUtil.setUserCredential(null);
		}
		JSONObject download = apiForm.getIsMultipartResponse() ? apiForm.getOutputJson().optJSONArray("attachment").optJSONObject(0) : null;
		if (download != null) {
			// A download answers with the file itself, found where the executer says it lies.
			String name = download.optJSONArray("fileName").optString(0);
			resp.setContentType("application/octet-stream");
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
			Files.copy(new File(download.optJSONArray("filePath").optString(0), name).toPath(), resp.getOutputStream());
			return;
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(apiForm.getOutputJson().toString());
	}

	private void execute(APIV2Form apiForm, HttpServletRequest req, Long userId) throws Exception {
		MessageUtil messages = MessageUtil.getInstance();
		if (userId == null && !apiForm.isNonLoginEntity()) {
			throw messages.constructSDException("sdp.common.operation.autherror");
		}
		APIV2ModuleExecutor executor = APIV2Util.getInstance().getV2APIModuleExecutor(apiForm.getEntity(), apiForm);
		if (executor == null) {
			throw messages.constructSDException("scp.apiv2.errormessage.inputdata.entitykeynotfound");
		}
		apiForm.setModuleExecutor(executor);
		List<FileItem> uploads = ServletFileUpload.isMultipartContent(req)
				? new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req) : new ArrayList<FileItem>();
		String input = req.getParameter("input_data");
		for (FileItem item : uploads) {
			if (item.isFormField() && "input_data".equals(item.getFieldName())) {
				input = item.getString("UTF-8");
			}
		}
		JSONObject inputJson = input == null || "".equals(input.trim()) ? new JSONObject() : new JSONObject(input);
		apiForm.setAPIInputData(inputJson);
		if (inputJson.has("list_info")) {
			apiForm.setListInfoJson(inputJson.getJSONObject("list_info"));
		}
		Object record = inputJson.opt(executor.getSingularModuleName());
		record = record != null ? record : inputJson.opt(apiForm.getEntity());
		apiForm.setEntityInputArray(record instanceof JSONArray ? (JSONArray) record
				: new JSONArray().put(record instanceof JSONObject ? record : new JSONObject()));
		// Uploaded files wait where the attachment code takes them from: bin/Attachments/<module>/<user>.
		String module = APIV2Util.getInstance().getEntityName(apiForm.getEntityInputArray().getJSONObject(0).optString("entity_name"));
		File folder = new File(System.getProperty("jboss.home.dir", "."), "bin" + File.separator + "Attachments" + File.separator + module + File.separator + userId);
		for (FileItem item : uploads) {
			if (!item.isFormField()) {
				folder.mkdirs();
				File file = new File(folder, new File(item.getName()).getName());
				item.write(file);
				apiForm.addFileUpload(file);
			}
		}
		apiForm.setHttpWrapper(new HttpRequestWrapper(req, new ArrayList<String>()));
		if (APIV2Validations.getInstance().invokeAPIInputValidation(apiForm)) {
			executor.invokeOperation();
		} else {
			APIV2ResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
		}
	}

	private static Long toLong(String value) {
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
