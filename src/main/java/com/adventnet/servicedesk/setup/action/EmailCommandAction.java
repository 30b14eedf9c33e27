/*
 * Serves the admin email-command settings page. When the request has action=save, it reads a JSON
 * "items" parameter and builds a three-entry map (SUBJECT, DELIMITTER, ISEMAILCOMMANDENABLE). It
 * then replaces the GlobalConfig rows of category EmailCommand with one row per entry, adds a
 * success message and writes a system-log entry. On every request it then reloads the stored
 * settings through ServiceDeskUtil, fills the form, builds sample content from the stored
 * delimiter and forwards to "emailCommandPage".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.EmailCommandForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.activity.action.TaskDefAction;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class EmailCommandAction extends Action
{
	private static Logger logger=Logger.getLogger(TaskDefAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("task", "emailCommand");
		EmailCommandForm mailForm=(EmailCommandForm)form;
		String action=request.getParameter("action");
		// Only "save" writes anything; a missing or different action just displays the current
		// settings.
		if("save".equals(action)){
			String jsonString=request.getParameter("items");
			// The JSON parse sits outside the try block, so a missing or malformed "items"
			// parameter throws out of execute before anything is stored.
			JSONObject json=new JSONObject(jsonString);
			// Despite its name, errMsg gathers an HTML summary of the saved values for the system
			// log, not errors.
			StringBuffer errMsg = new StringBuffer();
			errMsg.append("Email command information: <br/><br/>");
			String errorType="Success";
			mailForm.setAddButton(null);
			// org.json getString throws when the key is absent, so subject and delimiter are
			// required, while the enable flag below is optional through the has check.
			String emailCommandSubject=json.getString("emailCommandSubject");
			// Empty values are stored as they are; only non-empty values are trimmed and added to
			// the log summary.
			if(emailCommandSubject!=null && !"".equals(emailCommandSubject)){
				emailCommandSubject=emailCommandSubject.trim();
				errMsg.append("<br/>Email subject contents - "+emailCommandSubject);
			}
			String emailCommandDelimitter=json.getString("emailCommandDelimitter");
			if(emailCommandDelimitter!=null && !"".equals(emailCommandDelimitter)){
				emailCommandDelimitter=emailCommandDelimitter.trim();
				errMsg.append("<br/>Email delimiter - "+emailCommandDelimitter);
			}
			String isEmailCommandEnable=null;
			if(json.has("isEmailCommandEnable")){
				isEmailCommandEnable=json.getString("isEmailCommandEnable");
			}
			HashMap<String, String> hash=new HashMap<String, String>();
			hash.put("SUBJECT",emailCommandSubject);
			hash.put("DELIMITTER",emailCommandDelimitter);
			// A missing flag is stored as "off", so all three parameters are always written.
			if(isEmailCommandEnable==null){
				isEmailCommandEnable = "off";
			}
			hash.put("ISEMAILCOMMANDENABLE",isEmailCommandEnable);
			errMsg.append("<br/>Email command enabled - "+isEmailCommandEnable);
			// If persisting fails, the exception propagates and no success message or log entry is
			// produced.
			addEmailCommandDetails(hash);
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.emailcommand.success.message"));
			request.setAttribute("errorType", errorType);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Command", errMsg.toString(), "No Defined", 2, 2);
		}
		try
		{
			// This runs after a save as well, so the page shows what was just stored; any
			// exception here is only logged and the page still renders.
			HashMap emailCommandDetails = ServiceDeskUtil.getInstance().getEmailCommandDetails();
			
			if(!emailCommandDetails.isEmpty())
			{
				mailForm.setEmailCommandSubject((String)emailCommandDetails.get("SUBJECT"));
				mailForm.setEmailCommandDelimitter((String)emailCommandDetails.get("DELIMITTER"));
				mailForm.setIsEmailCommandEnable((String)emailCommandDetails.get("ISEMAILCOMMANDENABLE"));
				String delimitter = (String)emailCommandDetails.get("DELIMITTER");
				// Example: with delimiter "@@" the first of seven newline-separated lines is
				// "@@CATEGORY=Sales@@" and the last is "@@SUPPORT REP=Administrator@@".
				String sample_content=delimitter+"CATEGORY=Sales"+delimitter+"\n"+delimitter+"SUB CATEGORY=License"+delimitter+"\n"
								+delimitter+"ITEM=Issues"+ delimitter+"\n"+delimitter+"PRIORITY=High"+delimitter+"\n"+delimitter+"LEVEL=Tier 4"+delimitter+"\n"
										+delimitter+"GROUP=Defective"+delimitter+"\n"+delimitter+"SUPPORT REP=Administrator"+delimitter;
				// isECEnabled is set only when stored settings exist.
				request.setAttribute("isECEnabled", (String)emailCommandDetails.get("ISEMAILCOMMANDENABLE"));
				mailForm.setSampleContent(sample_content);
			} 
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE," Exception while trying to get the ratetype List.",e);
		}
		return mapping.findForward("emailCommandPage");
	}
	
	/**
	 * Both branches insert one GlobalConfig row per map entry (CATEGORY=EmailCommand,
	 * PARAMETER=key, PARAMVALUE=value); they differ only in whether existing EmailCommand rows are
	 * deleted first.
	 */
	private void addEmailCommandDetails(HashMap<String, String> hash) throws Exception{
		Criteria crit=new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailCommand", QueryConstants.EQUAL);
		DataObject existingDObj=ResourcesUtil.getInstance().getPersistenceRemote().get("GlobalConfig", crit);
		
		if(existingDObj.isEmpty() || !existingDObj.containsTable("GlobalConfig")){
			DataObject newDObj=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			for (Map.Entry<String, String> entry: hash.entrySet()) {
			    Row row=new Row("GlobalConfig");
			    String paramName = entry.getKey();
			    String paramValue = entry.getValue();
				row.set("CATEGORY", "EmailCommand");
				row.set("PARAMETER", paramName);
				row.set("PARAMVALUE", paramValue);
				newDObj.addRow(row);
			}
			ResourcesUtil.getInstance().getPersistenceRemote().add(newDObj);
		}else{
			// Deleting first leaves the category holding only the new rows instead of old and new
			// ones side by side.
			deleteEmailCommandDetails();
			DataObject newDObj=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			for (Map.Entry<String, String> entry: hash.entrySet()) {
			    Row row=new Row("GlobalConfig");
			    String paramName = entry.getKey();
			    String paramValue = entry.getValue();
				row.set("CATEGORY", "EmailCommand");
				row.set("PARAMETER", paramName);
				row.set("PARAMVALUE", paramValue);
				newDObj.addRow(row);
			}
			ResourcesUtil.getInstance().getPersistenceRemote().add(newDObj);
		}
		
	}
	
	/**
	 * Removes every GlobalConfig row whose CATEGORY is EmailCommand, whatever its PARAMETER.
	 */
	private void deleteEmailCommandDetails() throws Exception{
		Criteria emailCommand = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailCommand", QueryConstants.EQUAL);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(emailCommand);
	}
}
