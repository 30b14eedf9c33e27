/*
 * Handles the requests for managing canned reply templates: creating, updating, deleting, loading
 * one into the form for editing, and listing them. execute checks the form's save, update and
 * cancel values, then the mode and id request parameters, to pick one branch. It checks the user's
 * permission for that branch, writes through the persistence layer, and forwards either to the
 * edit page ("success") or to the template list ("showtemplates"). Before it branches, it puts the
 * subject and content option lists and the header attributes on the request. The private helpers
 * build the department-scoped list model, look up one template within the department, read a
 * template's creator, and copy row values into the form or clear it.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.ReplyTemplateForm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no field beyond the logger. Everything for one request lives on the request and the form.
 */
public class ReplyTemplateAction extends CommonAction {

	private Logger logger = Logger.getLogger(ReplyTemplateAction.class.getName());

	/**
	 * Entry point of the action. Routes the request depending on the save, update and cancel
	 * form values and the mode parameter, and returns the forward to show.
	 * 
	 * @param form     reference to the ActionForm
	 * @param request the http request
	 * @param response the http response
	 * @param mapping The ActionMapping used to select this instance.
	 *
	 * @exception Exception if business system exception occurs 
	 */
	@Override
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception{

		new SDResourceBundle(request);
		// A failure in the parent action's setup is printed and ignored, so the rest of the page
		// setup still runs.
		try{
			super.execute(mapping, form, request, response);
		}catch(Exception e){e.printStackTrace();}
		try{
			// The default views go on the request only when the map is non-empty. Any failure here
			// is logged and does not stop the action.
			TreeMap queues = new TreeMap();
			queues = WorkOrderUtil.getInstance().getDefaultViews(request);
			if(!queues.isEmpty()){
				request.setAttribute("defaultViews",queues);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while getting default views. ",e);
		}
		logger.log(Level.INFO, "Entering ReplyTemplateAction");
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
		request.setAttribute("showNavigator", "yes");
		ReplyTemplateForm f = (ReplyTemplateForm) form;

		// notifType feeds the content dropdown and cannedReplyType the subject dropdown. getOption
		// puts a "choose" entry with id "0" at the top of each list.
		String notifType="RequestReply_E-Mail";      
		String cannedReplyType="CannedReply_E-Mail";
		ArrayList subjectlist=getOption(request,cannedReplyType);
		request.setAttribute("columnNames1",subjectlist);                   //For Subject Dropdown 
		ArrayList list = getOption(request,notifType);
		request.setAttribute("columnNames2",list);                         //For content Dropdown
		String temID = request.getParameter("id");
		String mode = request.getParameter("mode");

		// The branch order sets precedence: save beats update, and update beats cancel. mode is
		// read only when all three are null. For example, save="x" together with mode="delete"
		// runs the save branch and never deletes.
		String save = f.getSave();
		String update = f.getUpdate();
		String cancel = f.getCancel();

		// departmentID can be null. The save branch then refuses to insert, while the other
		// branches pass the null on to their queries.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

		logger.log(Level.INFO, "Entering TemplateId details :{0}"+" Mode: {1}"+" Saved: {2}"+" Updated: {3}"+" cancel: {4}",new Object[]{temID,mode,save,update,cancel});

		if(save != null){
			// Adding needs the AddCannedResponse permission. Without it nothing is read from the
			// form and nothing is written.
			if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"AddCannedResponse")){
				return mapping.findForward("AuthError");
			}
			String templateName = f.getTemplateName();
			String description = f.getDescription();
			String subject = f.getSubject();
			String content = f.getContent();
			// Any non-empty checkbox value, such as "on", stores ISPUBLIC as true. A null or ""
			// value stores false.
			String isPrivate = f.getCheckbox();
			boolean checkbox = false;
			if(isPrivate != null && !isPrivate.isEmpty()){
				checkbox = true;
			}else{
				checkbox = false;
			}
			if(departmentID != null) {
				// If the content is empty once its HTML is stripped and trimmed, it is saved as
				// that empty string. Otherwise the original HTML goes through the cleaner and
				// keeps its markup.
				String unhtml_content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content).trim();
				if(!"".equals(unhtml_content))
				{
					content = StringUtil.getInstance().getCleanHTML(content);
				}
				else
				{
					content = unhtml_content;
				}
				try{
					// Builds one new ReplyTemplate row. Its creator is the logged-in user and its
					// department is the request's department; TEMPLATEID is not set here.
					DataObject dobj = DataAccess.constructDataObject();
					Row row = new Row("ReplyTemplate");
					row.set("TEMPLATENAME",templateName);
					row.set("DESCRIPTION",description);
					row.set("SUBJECT",subject);
					row.set("CONTENT",content);
					row.set("CREATEDBY",userID);
					row.set("ISPUBLIC",checkbox);
					row.set("DEPARTMENTID",departmentID);
					dobj.addRow(row);
					logger.log(Level.INFO, "Canned Response saved successfully");
					ResourcesUtil.getInstance().add(dobj);
				}catch(DataAccessException dae){
					// A DataAccessException is rolled back, and its error code is mapped through
					// this table to a localized message: duplicate entry, missing reference, null
					// value, or the default. The user goes back to the edit page with the typed
					// values still in the form.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new ReplyTemplate.");
					Hashtable ht = new Hashtable();
					ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					AdminUtil.handleException(dae.getErrorCode(), request, ht);

					logger.log(Level.SEVERE, "Data Access Exception while adding the replytemplate details "+dae);
					return mapping.findForward("success");  
				}catch(Exception e){
					// Any other failure adds the default add-failure message and also returns to
					// the edit page without clearing the form.
					logger.log(Level.SEVERE, "Exception while adding the replytemplate details "+e);
					e.printStackTrace();
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")), true);
					return mapping.findForward("success");
				}
				// The SAVEOPERATION flag and the clearing of the form run only after the add
				// succeeds. A failed save therefore keeps the user's input.
				request.setAttribute("SAVEOPERATION", "true");
				setFormValuesNull(f);

				// Clearing save means that if this form object is used again, its stale value will
				// not send the next request into the save branch.
				f.setSave(null);
			} else {
				// Without a department the template is not stored. Only a failure message is
				// added, and the list view is still shown.
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
						.getString("sdp.request.replytemplate.failure.department.empty"), true);
				logger.log(Level.SEVERE, " Department was not set for the user hence the canned response was not saved.");
			}
			try{
				// The list is rebuilt for the showtemplates view whether the row was added or
				// skipped for lack of a department.
				setForReplyTemplate(request);
			}catch(Exception dae){
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")), true);
				logger.log(Level.SEVERE, " Exception while trying to get the templates List."+dae);
			}

			return mapping.findForward("showtemplates");
		}else if(update != null){
			String templateName = f.getTemplateName();
			// Update takes the id from the form's templateID field, not from the id request
			// parameter that edit and delete use.
			String templateID = f.getTemplateID();
			String description = f.getDescription();
			String subject = f.getSubject();
			String content = f.getContent();
			String isPrivate = f.getCheckbox();

			boolean checkbox = false;
			if(isPrivate != null && !isPrivate.isEmpty()){
				checkbox = true;
			}else{
				checkbox = false;
			}
			try{
				String unhtml_content = ServiceDeskUtil.getInstance().getHTMLStrippedValue(content).trim();
				if(!"".equals(unhtml_content))
				{
					content = StringUtil.getInstance().getCleanHTML(content);
				}
				else
				{
					content = unhtml_content;
				}
				// A null or non-numeric templateID makes new Long throw NumberFormatException. A
				// template not visible in this department makes getTemplateDetails throw
				// ServiceDeskException. Both land in the generic catch below.
				getTemplateDetails(new Long(templateID), departmentID);
				// Ownership is decided by comparing the creator id and the user id as strings. For
				// example, creator 5 and user 5 need EditCannedResponse, while creator 5 and user
				// 7 need EditOtherUserCannedRespone. A null on either side also takes the second
				// permission.
				Long cannedResponseAddedUser = getCRAddedUser(new Long(templateID));
				Boolean isCREditable = false;
				if(userID != null && cannedResponseAddedUser != null && cannedResponseAddedUser.toString().equals(userID.toString())){
					isCREditable = SDAuthorizationUtil.getInstance().isUserPermitted(request,"EditCannedResponse");
				} else {
					isCREditable = SDAuthorizationUtil.getInstance().isUserPermitted(request,"EditOtherUserCannedRespone");
				}
				if(!isCREditable){
					return mapping.findForward("AuthError");
				}
				Criteria criteria1 = null;
				request.setAttribute("templateID",templateID);

				// The row is fetched by TEMPLATEID alone, with the string id as the match value.
				// The department check was already made by getTemplateDetails above.
				criteria1 = new Criteria(new Column("ReplyTemplate", "TEMPLATEID"),templateID,QueryConstants.EQUAL);
				DataObject replytemplateDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ReplyTemplate", criteria1);
				// When no row matches, nothing is written and the flow still goes on to clear the
				// form and show the list.
				if(replytemplateDO.containsTable("ReplyTemplate")){
					replytemplateDO.set("ReplyTemplate","TEMPLATENAME",templateName);
					replytemplateDO.set("ReplyTemplate","DESCRIPTION",description);
					replytemplateDO.set("ReplyTemplate","SUBJECT",subject);
					replytemplateDO.set("ReplyTemplate","CONTENT",content);
					replytemplateDO.set("ReplyTemplate","ISPUBLIC",checkbox);
					logger.log(Level.INFO, "Canned Response updated successfully");
					ResourcesUtil.getInstance().update(replytemplateDO);
				}
				else{
					logger.log(Level.INFO, "No Canned Reply Found in the Table to update the details.");
				}
			}catch(DataAccessException dae){
				// Database errors are mapped to messages the same way as in the save branch. The
				// user is returned to the edit page with the form intact.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new ReplyTemplate.");
				Hashtable ht = new Hashtable();
				ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
				AdminUtil.handleException(dae.getErrorCode(), request, ht);

				logger.log(Level.SEVERE, "Data Access Exception while adding the replytemplate details "+dae);
				return mapping.findForward("success");  
			}catch(Exception e){
				// Other failures, including a bad id, a template outside the department, or a
				// failing permission lookup, show the default failure message on the edit page.
				e.printStackTrace();
				logger.log(Level.SEVERE, " Exception while trying to update the Canned Reply."+e);
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")), true);
				return mapping.findForward("success");
			}
			// After a successful update the edited fields and both the save and update triggers
			// are cleared before the list is rebuilt.
			setFormValuesNull(f);
			f.setSave(null);
			f.setUpdate(null);
			try{
				setForReplyTemplate(request);
			}catch(Exception dae){
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")), true);
				logger.log(Level.SEVERE, " Exception while trying to get the templates List."+dae);
			}

			return mapping.findForward("showtemplates");
		}
		else if(cancel != null){
			// Cancel throws away the form input and shows the list without touching the database.
			setFormValuesNull(f);
			f.setCancel(null);
			try{
				setForReplyTemplate(request);
			}catch(Exception dae){
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")), true);
				logger.log(Level.SEVERE, " Exception while trying to get the templates List."+dae);
			}
			return mapping.findForward("showtemplates");
		}
		else if(mode!=null){
			// mode is compared case-sensitively. An unknown mode skips every branch and reaches
			// the final "success" forward with the form unchanged.
			if(mode.equals("newtemplate")){
				try{
					if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"AddCannedResponse")){
						return mapping.findForward("AuthError");
					}
					// A new template starts with its subject taken from the reply notification's
					// subject setting for the user's department.
					String title = NotificationStringParser.getInstance().getSubjectConfiguration("RequestReply_E-Mail", departmentID);
					f.setSubject(title);
					return mapping.findForward("success");
				}catch(Exception e){
					e.printStackTrace();
					logger.log(Level.SEVERE, " Exception while trying to Create New Canned Reply."+e);    	
				}			
			}else if(mode.equals("edit")){
				try{
					// temID comes from the id request parameter. If it is null or not a number,
					// new Long throws NumberFormatException, which the last catch reports as a
					// default failure.
					Long cannedResponseAddedUser = getCRAddedUser(new Long(temID));
					Boolean isCREditable = false;
					if(userID != null && cannedResponseAddedUser != null && cannedResponseAddedUser.toString().equals(userID.toString())){
						isCREditable = SDAuthorizationUtil.getInstance().isUserPermitted(request,"EditCannedResponse");
					} else {
						isCREditable = SDAuthorizationUtil.getInstance().isUserPermitted(request,"EditOtherUserCannedRespone");
					}
					if(!isCREditable){
						return mapping.findForward("AuthError");
					}
					// Fills the form from the stored row. A template outside the user's department
					// raises ServiceDeskException with the ER_NO_DATA_EXISTS code.
					setTemplateInfoInForm(new Long(temID),form,request);
					request.setAttribute("temID", temID);
				} catch (ServiceDeskException sde){
					// The ServiceDeskException's code selects the "no data" message, or the
					// default message for any other code. The edit page is still shown.
					Hashtable ht=new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					AdminUtil.handleException(sde.getErrorCode(), request, ht);   			
					logger.log(Level.SEVERE, "Exception while fetching the template details "+sde);
				} catch (DataAccessException dae){
					Hashtable ht=new Hashtable();
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					AdminUtil.handleException(dae.getErrorCode(), request, ht);
					logger.log(Level.SEVERE, "Exception while fetching the template details "+dae);
				}
				catch (Exception e){
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")), true);
					logger.log(Level.SEVERE, " Exception while trying to get the template details : " +e);
				}      	
			}else if(mode.equals("delete")){
				try{
					// Deleting uses the same ownership test as editing, but with
					// DeleteCannedResponse for the owner and DelOtherUserCannedRespone for anyone
					// else.
					Long cannedResponseAddedUser = getCRAddedUser(new Long(temID));
					Boolean isCRDel = false;
					if(userID != null && cannedResponseAddedUser != null && cannedResponseAddedUser.toString().equals(userID.toString())){
						isCRDel = SDAuthorizationUtil.getInstance().isUserPermitted(request,"DeleteCannedResponse");
					} else {
						isCRDel = SDAuthorizationUtil.getInstance().isUserPermitted(request,"DelOtherUserCannedRespone");
					}
					if(!isCRDel){
						return mapping.findForward("AuthError");
					}
					// The row is deleted by TEMPLATEID alone. If other rows still reference it,
					// the database error maps to ER_ROW_IS_REFERENCED below.
					ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("ReplyTemplate", "TEMPLATEID"),new Long(temID),QueryConstants.EQUAL));  

					// The list is rebuilt after the delete so the view no longer shows the row.
					// The success message is added only when neither the delete nor the rebuild
					// threw.
					setForReplyTemplate(request);
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));

				}catch(DataAccessException dae){
					logger.log(Level.SEVERE, "DataAccessException occurred while deleting template."+dae);
					Hashtable ht=new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")));
					AdminUtil.handleException(dae.getErrorCode(), request, ht);
				}
				catch(Exception e){
					logger.log(Level.SEVERE, "Exception occurred while deleting template."+e);
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.replytemplate")), true);
				}
				return mapping.findForward("showtemplates");
			}
			// The edit branch, the newtemplate branch on failure, and unknown modes all end here
			// on the edit page.
			return mapping.findForward("success");
		}
		else{
			try{
				// With no trigger and no mode, the request simply shows the template list.
				setForReplyTemplate(request);
			}catch(Exception dae){
				logger.log(Level.SEVERE, " Exception while trying to get the templates List."+dae);
			}
			return mapping.findForward("showtemplates");
		}
	}

	/**
	 * Builds the department's template list as a table model under "replytemplateModel" and sets
	 * its display range and view options. Exceptions from the query or model are caught here and
	 * turned into a failure message, so callers see only the ones thrown before the try.
	 */
	private void setForReplyTemplate(HttpServletRequest request) throws Exception {    	
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		try{
			SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getReplyTemplatesSelectQuery(departmentID);    
			CVTableModelImpl model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().getCVModel(sqImpl);
			// A null model leaves the model and range unset, but the view options are still set.
			if(model!=null){
				request.setAttribute("replytemplateModel",model);
				AdminUtil.getInstance().setListViewRange(request,model);
			}
			AdminUtil.getInstance().setViewOptionsList(request);         
		}catch(Exception dae){
			ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")), true);
			logger.log(Level.SEVERE, " Exception while trying to get the products List.",dae);
		}
	}


	/*This method returns an arraylist of options for subject dropdown & content dropdown */

	private ArrayList getOption(HttpServletRequest request,String notifType) throws Exception{
		// Fetches the options for the given type and inserts a "choose" entry with id "0" at index
		// 0, so the real options start at index 1.
		ArrayList list=NotificationStringParser.getOptionsForType(request , notifType);
		CommonListForm clf = new CommonListForm();
		clf.setId("0");
		clf.setName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.notificationrules.customize.notify.template.choose"));
		list.add(0, clf);
		return list;
	}

	/**
	 * Clears only the five edited fields. templateID and the save, update and cancel triggers are
	 * left as they are, so callers reset those themselves.
	 */
	public void setFormValuesNull(ReplyTemplateForm f){
		f.setTemplateName(null);
		f.setDescription(null);
		f.setSubject(null);
		f.setContent(null);
		f.setCheckbox(null);
	}


	/**
	 * Loads the template through getTemplateDetails, so it inherits that method's department check
	 * and its ServiceDeskException on a miss. It then copies the row's name, description, subject
	 * and content into the form.
	 */
	private void setTemplateInfoInForm(Long temID,ActionForm form,HttpServletRequest request) throws Exception{

		logger.entering("ReplyTemplateAction","setTemplateInfoInForm",new Object[]{temID,form,request});
		ReplyTemplateForm f = (ReplyTemplateForm)form;
		DataObject replytemplateDO = null;	
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		replytemplateDO = getTemplateDetails(temID,departmentID);
		if(!replytemplateDO.isEmpty() && replytemplateDO.containsTable("ReplyTemplate")){
			Row replytemplateRow = replytemplateDO.getFirstRow("ReplyTemplate");
			f.setTemplateName((String)replytemplateRow.get("TEMPLATENAME"));
			f.setDescription((String)replytemplateRow.get("DESCRIPTION"));
			f.setSubject((String)replytemplateRow.get("SUBJECT"));
			f.setContent((String)replytemplateRow.get("CONTENT"));
			Boolean checkbox1 = false;
			// A true ISPUBLIC is shown as a ticked checkbox by setting "on". False clears the
			// checkbox value.
			checkbox1 = (Boolean)replytemplateRow.get("ISPUBLIC");  
			if(checkbox1 == true){
				f.setCheckbox("on");
			}else{
				f.setCheckbox(null);
			}
		}
	}

	/**
	 * Starts from the department's list query and ANDs a TEMPLATEID match onto it, so a template
	 * from another department is not found. It returns the result only when the ReplyTemplate
	 * table has rows. Otherwise it throws ServiceDeskException with the ER_NO_DATA_EXISTS code,
	 * which execute turns into a "no data" message.
	 */
	private DataObject getTemplateDetails(Long temID, Long departmentID) throws Exception{
		logger.entering("ReplyTemplateAction","getTemplateDetails",temID);
		Criteria criteria = null;
		Criteria criteria1 = null;	

		criteria1 = new Criteria(new Column("ReplyTemplate", "TEMPLATEID"),temID,QueryConstants.EQUAL);
		SelectQuery replytemplatedata = AdminSelectQueryUtil.getInstance().getReplyTemplatesSelectQuery(departmentID);
		criteria = replytemplatedata.getCriteria();
		// If the list query has no criteria of its own, the id match alone is used, rather than
		// ANDing onto null.
		if(criteria==null){
			criteria = criteria1;
		}else{
			criteria = criteria.and(criteria1);
		}
		replytemplatedata.setCriteria(criteria);
		replytemplatedata.addSelectColumn(new Column("ReplyTemplate","TEMPLATEID"));

		DataObject replytemplateDO = ResourcesUtil.getInstance().getPersistenceRemote().get(replytemplatedata);
		if(!replytemplateDO.isEmpty() && replytemplateDO.containsTable("ReplyTemplate")){
			logger.exiting("ReplyTemplateAction","getTemplateDetails",replytemplateDO);
			return replytemplateDO;
		}
		ServiceDeskException sde = new ServiceDeskException("Template does not exist.");
		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
		throw sde;
	}

	/**
	 * Reads the CREATEDBY value of the template with this id. The result can be null, which the
	 * callers' ownership test treats as "not the owner".
	 */
	private Long getCRAddedUser(Long templateId) throws Exception{
		Criteria crit = new Criteria(new Column("ReplyTemplate", "TEMPLATEID"),templateId,QueryConstants.EQUAL);
		Long userId=(Long)DBUtilities.getInstance().getResultObject("ReplyTemplate", crit, "CREATEDBY");
		return userId;
	}
}
