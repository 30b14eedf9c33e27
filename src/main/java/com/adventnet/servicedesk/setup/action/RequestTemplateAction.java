/*
 * Serves the admin screens that list, create, edit, delete, archive and reorder request templates.
 * Each template has one RequestTemplate_List row per department and one RequestTemplate_Customizer
 * row per field. execute checks the admin permission, sets shared request attributes, then
 * branches on the "action" parameter. Read branches fill attributes and forward to a view. Save
 * branches write a plain-text result (a template ID, "samename", "false" or "newtemp") and return
 * a null forward. A save runs saveNewRT or updateRTList for the list row, then
 * saveFieldPermissions for the layout and updateRTCustomizer for per-field values, and
 * list-changing branches reload via getRTList.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTemplateAction extends Action
    {
    private static Logger logger = Logger.getLogger(RequestTemplateAction.class.getName());
    /**
     * These three helpers are assigned at the start of every execute call, and the private methods
     * below read them, so those methods must only be called from within execute.
     */
    private WorkOrderUtil woUtil = null;
    private ServiceDeskUtil sdUtil = null;
    private ResourcesUtil rsUtil = null;

    /**
     * This is the main method, which directs to different pages as per different actions
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	woUtil = WorkOrderUtil.getInstance();
        sdUtil = ServiceDeskUtil.getInstance();
    	rsUtil = ResourcesUtil.getInstance();
    	logger.log(Level.INFO,"Inside RequestTemplateAction .........");
        // The permission check comes before any parameter is read, so a user without "SDAdmin"
        // gets the AuthError view and nothing is loaded or written.
        if(! (SDAuthorizationUtil.getInstance().isUserPermitted(request,"SDAdmin") ))
        {
            return mapping.findForward("AuthError");
        }
        request.setAttribute("tabName",rsUtil.getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task","RequestTemplate");
        request.setAttribute("NewTemplate","NewTemplate");
        request.setAttribute("editmode","false");
        HttpSession session 	= request.getSession(true);
        Long userID   			= (Long)session.getAttribute("userID");
        String action 			= request.getParameter("action");
        // Only the literal "false" clears this flag, so an absent parameter counts as the contact
        // form here. The helpers get the raw string instead and test it against "true", so there
        // an absent parameter picks the technician columns.
        Boolean isContact_Form 	= true;
        String isContactForm 	= request.getParameter("isContactForm");
        if("false".equals(isContactForm)){
        	 isContact_Form = false;
        }
        Long departmentID = sdUtil.getDepartmentID(request);
        logger.log(Level.INFO, "Action is {0}", action);
        
        //Get the WO fields form ColumnAlias
        DataObject columnAliasDO =  sdUtil.getColumnAliasDO(departmentID);
        // Collects the column names of every ColumnAliases row whose TABLENAME is
        // WorkOrder_Fields. Every branch's view gets them as WOFIELDSVECTOR.
        Vector woFieldsVector = new Vector();
        Iterator woFields = columnAliasDO.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.EQUAL));

        while(woFields.hasNext())             {
           Row row2 = (Row) woFields.next();
            String columnName = (String) row2.get("COLUMNNAME");
            woFieldsVector.add(columnName);
        }
        
        request.setAttribute("WOFIELDSVECTOR", woFieldsVector);
        // Failures while loading the list are logged and swallowed, so the list view is still
        // shown, only without a ListView attribute.
        if("showRequestTemplate".equals(action)) {
        	 try {
        		 getRTList(request,departmentID);
             } catch(Exception e) {
        		 logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page in the method setForProduct." + e);
             }
             return mapping.findForward("ReqTemp");
        }
        else if("newRequestTemplate".equals(action)) {
        	try {
        		// A null template ID makes setRTValues load the default, empty form for a new
        		// template.
        		setRTValues(null,isContactForm,request,departmentID);
            } catch(Exception e) {
        		logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page in the method setForProduct." + e);
            }
        	return mapping.findForward("newReqTemp");
        }
        else if("checkTempName".equals(action)) {
        	String respValue = null;
        	try {
        		String tempName = request.getParameter("tempName");
        		tempName = checkJSONStr(tempName);
        		Criteria nameCheckCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),tempName, QueryConstants.EQUAL);
        		DataObject nameCheckObj = DataAccess.get("RequestTemplate_List",nameCheckCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL)));
        		if(nameCheckObj!=null && !nameCheckObj.isEmpty()){
        			respValue = "samename";
        		}
        		else {
        			respValue = "newtemp";
        		}
            } catch(Exception e) {
        		logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page in the method setForProduct." + e);
            }
        	response.setCharacterEncoding("UTF-8");   
	 	  	response.setContentType("text/plain");
	 	  	PrintWriter out = response.getWriter();
	 	  	out.print(respValue);
	 	  	out.close();
        	// The body is already written and the writer closed, so no view is rendered for this
        	// branch.
        	return mapping.findForward(null);
        }
        else if("changeRTTab".equals(action)) {
			// With no ReqTemplateID, templateID stays null and the form is built for a new
			// template. The order lookup and updateTempID are then skipped.
			String reqTempID = request.getParameter("ReqTemplateID");
			String fromId 	 = request.getParameter("fromId");
			Long templateID = null;
			if(reqTempID!=null) {
				templateID = new Long(reqTempID);
			}
			try {
				// fromId chooses both the loader and the forward name. "viewForm" only rebuilds
				// the field layout, while any other value also loads the dropdown lists through
				// setRTValues.
				if("viewForm".equals(fromId)) {
					woUtil.getRTviewForm(templateID, isContactForm, request,departmentID,true);
				}
				else{
					setRTValues(templateID,isContactForm,request,departmentID);
				}
				if(reqTempID!=null) {
					woUtil.getRequestTemplateOrder(reqTempID, isContactForm,request);
					request.setAttribute("updateTempID", reqTempID);
				}
			} catch(Exception e) {
				logger.log(Level.INFO, " Exception while getting the Values." + e);
			}
			return mapping.findForward(fromId);
		}
        else if("changeTabView".equals(action)) {
        	// Same loading as the edit branch, but this always forwards to the "designForm" view.
        	String reqTempID = request.getParameter("ReqTemplateID");
			
			try {
				setRTValues(new Long(reqTempID),isContactForm,request,departmentID);
				if(reqTempID!=null) {
					woUtil.getRequestTemplateOrder(reqTempID, isContactForm,request);
					request.setAttribute("updateTempID", reqTempID);
				}
			} catch(Exception e) {
				logger.log(Level.INFO, " Exception while getting the Values." + e);
			}
			return mapping.findForward("designForm");
        }
        else if("savePermissions".equals(action)) {
        	String reqTempID = request.getParameter("ReqTemplateID");
			String respValue 		= null;
			String errLogMsg		= "Error while updating request template";
			int typeInfo 			= 1;
			String cause  			= "Not Defined";
			try {
				// tempFields is a JSON object whose keys map to arrays. Only the first element of
				// the "tempDetails" array is read, and other keys are ignored here. If there is no
				// "tempDetails" key, templateMap stays empty and the name is null.
				String jsonString = request.getParameter("tempFields");
				
				JSONObject jsonObject = new JSONObject(jsonString);
				HashMap templateMap = new HashMap();
				Iterator i1 = jsonObject.keys();
				while (i1.hasNext()) {
					String catId = (String) i1.next();
					JSONArray catArr  = jsonObject.getJSONArray(catId);
					JSONObject json	  = (JSONObject) catArr.get(0);
					if("tempDetails".equals(catId)) {
						templateMap = getTemplateMap(json,userID);
					}
				}
				boolean isNew = false;
				// A blank or missing ID means a new template. saveNewRT returns the new ID,
				// "samename" or null, and that value becomes the response unless a later step
				// replaces it.
				if(reqTempID==null || "".equals(reqTempID.trim())){
					reqTempID = saveNewRT(templateMap,departmentID,request);
					respValue = reqTempID;
					isNew = true;
				}
				if(reqTempID!=null && !"".equals(reqTempID.trim())) {
					String templateName = (String)templateMap.get("name");
					//Add to already present RequestTemplate List
					if(!isNew){
						respValue = updateRTList(reqTempID,departmentID,templateMap);
					}
					// The "already exists" text is preset and is only replaced when the save goes
					// on to store field permissions. So a name clash or a failed update logs this
					// message with typeInfo 1.
					errLogMsg	= "Request template <b>"+templateName+"</b> already exists";
					if((respValue != "false") && (!"samename".equals(respValue))==true)
					{
						// fromForm false makes saveFieldPermissions take the layout from the lIds
						// and rIds parameters, not from the default form.
						respValue = saveFieldPermissions(reqTempID,isContactForm,request,departmentID,false);
						if(templateName==null) {
							templateName = "";
						}
						errLogMsg	= "Request template <b>"+templateName+"</b> updated successfully";
						typeInfo 	= 2;
					}
				}
			} catch(Exception e) {
				respValue = "false";
				logger.log(Level.INFO, " Exception while getting the Values." + e);
				cause  = e.toString();
			}
			// The system log is written for every outcome here. typeInfo is 1 unless the
			// permission step was reached, and the last argument is the operation code 2, the same
			// one the update path of saveReqTempForm uses.
			sdUtil.populateSystemLog("Admin","Request Template", errLogMsg,cause,typeInfo,2);
			response.setCharacterEncoding("UTF-8");   
		  	response.setContentType("text/plain");
		  	PrintWriter out = response.getWriter();
		  	out.print(respValue);
		  	out.close();
			return mapping.findForward(null);
        }
        else if ("saveReqTempForm".equals(action)) {
			String errLogMsg		= "Error while adding request template";
			int typeInfo 			= 1;
			String cause  			= "Not Defined";
			int operation 			= 1;
			String respValue = null;
			try {
				String reqTemId 	 = request.getParameter("reqTemId");
				Vector fieldVec  	 = new Vector();
				HashMap valueMap 	 = new HashMap();
				HashMap mandatoryMap = new HashMap();
				HashMap readonlyMap  = new HashMap();
			    HashMap orderMap  	 = new HashMap();
				// allFields maps "tempDetails" to the template header, and "fields" to an array of
				// field objects. Every other key is taken as a single field name whose settings
				// sit in the first element of its array.
				String jsonString = request.getParameter("allFields");
				String templateContent = request.getParameter("description");
				String resContent = request.getParameter("resolution");
				JSONObject jsonObject = new JSONObject(jsonString);
				HashMap templateMap = new HashMap();
				ArrayList removedFields = new ArrayList();
				
				Iterator<?> i1 = jsonObject.keys();
				while(i1.hasNext()) {
					String catId = (String)i1.next();
					JSONArray catArr  = jsonObject.getJSONArray(catId);
					JSONObject json	  = (JSONObject) catArr.get(0);
					
					if("tempDetails".equals(catId)) {
						templateMap = getTemplateMap(json,userID);
					}
					else if("fields".equals(catId)) {
						// Each element carries fieldName and may carry value, mandatory, readonly
						// and order. A value is stored in a map only when its key is present, so a
						// missing key leaves that field out of that map.
						for(int i=0; i<catArr.length(); i++)
						{
							JSONObject json1=(JSONObject) catArr.get(i);
							String catId1=(String)json1.get("fieldName");
							if(json1.has("fieldName")) {
								fieldVec.add(catId1);
							}
							if(json1.has("value")) {
								valueMap.put(catId1,checkJSONStr(json1.getString("value")));       
							}
							if(json1.has("mandatory")) {
								mandatoryMap.put(catId1,json1.getString("mandatory"));       
							}
							if(json1.has("readonly")) {
								readonlyMap.put(catId1,json1.getString("readonly"));       
							}
							if(json1.has("order")) {
								// An order that is blank or the text "null" is stored as null, and
								// the field name is recorded upper-cased as removed. For example,
								// {"fieldName":"priority","order":""} maps priority to null and
								// adds "PRIORITY" to removedFields.
								String ordVal = json1.getString("order").trim();
								if(ordVal==null || "".equals(ordVal) || "null".equals(ordVal)) {
									ordVal = null;
									if(json1.has("fieldName")) {
										String field_Name=(String)json1.get("fieldName");
										removedFields.add(field_Name.toUpperCase());
									}
								}
								orderMap.put(catId1,ordVal);       
							}
						}
					}
					else{
						// Top-level field keys are parsed the same way, but a blank order here
						// does not add the field to removedFields.
						fieldVec.add(catId);
						if(json.has("value")) {
							valueMap.put(catId,checkJSONStr(json.getString("value")));       
						}
						if(json.has("mandatory")) {
							mandatoryMap.put(catId,json.getString("mandatory"));       
						}
						if(json.has("readonly")) {
							readonlyMap.put(catId,json.getString("readonly"));       
						}
						if(json.has("order")) {
							String ordVal = json.getString("order").trim();
							if(ordVal==null || "".equals(ordVal) || "null".equals(ordVal)) {
								ordVal = null;
							}
							orderMap.put(catId,ordVal);       
						}
					}
				}
				// A reqTemId parameter means update. Rules that refer to removed fields are
				// deleted only after updateRTList has succeeded, that is, when it returned neither
				// "samename" nor "false".
				if(reqTemId!=null){
				//Update RequestTemplate List
					errLogMsg		= "Error while updating request template";
					respValue 		= updateRTList(reqTemId,departmentID,templateMap);
										
					if(!"samename".equals(respValue) && !"false".equals(respValue)){
						WorkOrderUtil.getInstance().deleteRuleDetailsForRemovedField(reqTemId,"request",removedFields,isContact_Form);
					}
					String templateName = (String)templateMap.get("name");
					if(!"samename".equals(respValue)) {
						errLogMsg		= "Request template <b>"+templateName+"</b> updated successfully";
					}
					else {
						errLogMsg		= "Request template <b>"+templateName+"</b> already exists";
					}
					// The operation code passed to the system log is 1 for add, 2 for update, and
					// 3 in the delete branch.
					operation 		= 2;
				}
				else {
					String templateName = (String)templateMap.get("name");
					// For a new template, fromForm true makes saveFieldPermissions derive the
					// layout from the default view form, because the client sends no lIds or rIds
					// on this path.
					respValue = saveNewRT(templateMap,departmentID,request);
					errLogMsg	= "Request template <b>"+templateName+"</b> already exists";
					if((respValue != "false") && (!"samename".equals(respValue))==true)
					{
						respValue = saveFieldPermissions(respValue,isContactForm,request,departmentID,true);
						errLogMsg	= "Request template <b>"+templateName+"</b> added";
					}
				}
				// respValue is passed on as the template ID. updateRTCustomizer's return, the ID
				// or "false", replaces it as the response, and typeInfo is set to 2 after that
				// call.
				if((respValue != null) && (!"samename".equals(respValue))==true)
				{
					respValue = updateRTCustomizer(respValue,fieldVec,valueMap,mandatoryMap,readonlyMap,orderMap,templateContent,resContent,isContactForm);
					typeInfo  = 2;
				}
				request.setAttribute("isContactForm",isContactForm);
			 } catch(JSONException pe) {
					respValue ="false";
					pe.printStackTrace();
					logger.log(Level.INFO,"Exception occurred while parsing JSON string",pe);
					cause  		= "JSON Exception";
			} catch(Exception e) {
				respValue = "false";
				e.printStackTrace();
				logger.log(Level.INFO," Exception occurred while getting the Values." + e);
				cause  = e.toString();
			}
			response.setCharacterEncoding("UTF-8");   
		  	response.setContentType("text/plain");
		  	PrintWriter out = response.getWriter();
		  	out.print(respValue);
		  	out.close();
			// Here the log is written after the response is closed, so a logging failure cannot
			// change what the client received.
			sdUtil.populateSystemLog("Admin","Request Template",errLogMsg,cause,typeInfo,operation);
			return mapping.findForward(null);
		}
        else if("editRequestTemplate".equals(action)) {
        	String reqTempID = request.getParameter("ReqTemplateID");
			
			try {
				// Loads the form values, the field order and updateTempID, so the new-template
				// view opens in edit mode for this ID.
				setRTValues(new Long(reqTempID),isContactForm,request,departmentID);
				woUtil.getRequestTemplateOrder(reqTempID, isContactForm,request);
				request.setAttribute("updateTempID", reqTempID);
			} catch(Exception e) {
				logger.log(Level.INFO, " Exception while getting the Values." + e);
			}
			return mapping.findForward("newReqTemp");
        }
        else if ("deleteRequestTemplate".equals(action))
        {
			int typeInfo 				= 1;
			String cause  				= "Not Defined";
			String reqTempID = request.getParameter("ReqTemplateID");
			String errorType = "Success";
			// Get Template Name to delete the rules
			String templateName = null;
			// The name is read before the row is deleted because deleteTemplateRules needs it, and
			// it also goes into the error-log map.
			try
			{
				Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTempID, QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("RequestTemplate_List"));
				sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
				sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
				sqi.setCriteria(crit);
				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn = relapi.getConnection();
				try {
                    DataSet ds = relapi.executeQuery(sqi, conn);
                    // If several rows match, the last one's name wins. If none match, templateName
                    // stays null.
                    while (ds.next())
                    {
            			templateName 		= (String)ds.getValue(2);
                    }
                    ds.close();
				} catch(Exception e) {
					logger.log(Level.INFO,"Exception while getting request template name   {0}", e);       
				}
				finally {
					// The connection is closed in finally, so a failed query still returns it.
					// Close errors are only logged.
					try {
					   if(conn != null)
					      conn.close();
					}catch(Exception ex){
					    logger.log(Level.INFO ,"Exception while closing connection    {0}" ,ex);
					}
				}
				// Delete the Request Template List
				rsUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTempID, QueryConstants.EQUAL));
				// Rules are removed after the list row. A DataAccessException from either step is
				// handled below as a request to archive.
				woUtil.deleteTemplateRules(reqTempID,"request",templateName);

				String message = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.deletetemplate.success");

				ServiceDeskUtil.addSuccessMessage(request,message);
				typeInfo 			= 2;
			}
            catch (DataAccessException dae)
            {
                // If the delete raises a DataAccessException, the template is archived by setting
                // ISDELETED instead. The makeActiveTemplate branch can undo that. typeInfo stays 1
                // on this path.
                try
                {
                    changeTemplatePermission(reqTempID, "isdelete");

					String message = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.archivetemplate.success");

					ServiceDeskUtil.addSuccessMessage(request, message);
					cause = "Request template archived";
                }
                catch(DataAccessException dea)
                {
                    logger.log(Level.SEVERE, "Exception occurred while archiving request template.", dea);
                    String fmessage = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.deletetemplate.failure.defaulterror");
                    ServiceDeskUtil.addFailureMessage(request, fmessage, true);
                    errorType = "Exception";
                    cause  = dea.toString();
                }
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while archiving request template.", e);
					String fmessage = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.deletetemplate.failure.defaulterror");
                                        ServiceDeskUtil.addFailureMessage(request, fmessage, true);
					errorType					= "Exception";
					cause  						= e.toString();
				}
            }
			catch(Exception e)
			{
                logger.log(Level.SEVERE, "Exception occurred while deleting request template.", e);
                String fmessage = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.deletetemplate.failure.defaulterror");
                ServiceDeskUtil.addFailureMessage(request, fmessage, true);
				errorType	= "Exception";
				cause 		= e.toString();
			}
			// Refresh the list
			try {
				// The list is reloaded whatever the outcome, so the list view always shows the
				// current rows.
				getRTList(request,departmentID);
			} catch(Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page in the method setForProduct." + e);
			}
			request.setAttribute("errorType", errorType);
        
			// Delete reports through createMsgNPopulateErrorLog with a keyed map, not
			// populateSystemLog. The map carries the template ID, name, cause, operation code 3
			// and typeInfo.
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			errMsgMap.put("id", reqTempID);
			errMsgMap.put("name", templateName);
			errMsgMap.put("module", "Admin");
			errMsgMap.put("subModule", "Request Template");
			errMsgMap.put("probCause", cause);
			errMsgMap.put("operation", 3);
			errMsgMap.put("typeOfInfo", typeInfo);
			
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			
			return mapping.findForward("ReqTempListView");        	
		}
        else if ("changeDefaultTemplate".equals(action))
		{
			String errLogMsg		= "";
			int typeInfo 			= 1;
			String cause  			= "Not Defined";
			String reqTempID = request.getParameter("ReqTemplateID");
			String errorType = "Success";
			String templateName = null;
			try
			{
				Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTempID, QueryConstants.EQUAL);
				SelectQueryImpl sqi = new SelectQueryImpl(new Table("RequestTemplate_List"));
				sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
				sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
				sqi.setCriteria(crit);
				RelationalAPI relapi = RelationalAPI.getInstance();
				Connection conn = relapi.getConnection();
				try {
                    DataSet ds = relapi.executeQuery(sqi, conn);
                    while (ds.next())
                    {
            			templateName 		= (String)ds.getValue(2);
                    }
                    ds.close();
				} catch(Exception e) {
					logger.log(Level.INFO,"Exception while getting request template name   {0}", e);       
				}
				finally {
				   try
				   {
				      if(conn != null)
				         conn.close();
				   }
				   catch(Exception ex)
				   {
				       logger.log(Level.INFO ,"Exception while closing connection    {0}" ,ex);
				   }
				}
				// The error text is set before the change, so a failure inside
				// changeDefaultTemplate logs it. It is replaced by the success text only after the
				// change completes.
				errLogMsg		= "Error while making request template \""+templateName+"\" as default";
				changeDefaultTemplate(reqTempID);

				String message = rsUtil.getResourceBundle(request).getString("sdp.admin.reqTemplate.updateTemplate");

				ServiceDeskUtil.addSuccessMessage(request, message);
				errLogMsg		= "\""+templateName+"\" made as default request template";
				typeInfo 		= 2;
			}
			catch (DataAccessException dae)
            {
                logger.log(Level.SEVERE, "Exception occurred while making request template as Default.", dae);
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", "Request Template does not exist. Probably it could have been deleted.");
                ht.put("Default_Message", "Error occured while updating Template");
                // AdminUtil.handleException picks the user message by the exception's error code
                // from this table, with "Default_Message" as the fallback.
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                cause  = dae.toString();
            }
            catch (Exception e)
			{
				logger.log(Level.SEVERE, "Error occurred while making request template as Default.", e);
				String fmessage = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.updateTemplate.failure.defaulterror");
				ServiceDeskUtil.addFailureMessage(request, fmessage, true);
				errorType									= "Exception";
				cause 										= e.toString();
			}
			try {
				getRTList(request,departmentID);
			} catch(Exception e) {
				 logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page." + e);
			}
			request.setAttribute("errorType", errorType);
			sdUtil.populateSystemLog("Admin","Request Template",errLogMsg,cause,typeInfo,2);
        
			return mapping.findForward("ReqTempListView");        	
		}
		else if ("changeTemplatePermission".equals(action))
		{
			String errLogMsg		= "Error while changing template permission request template";
			int typeInfo 			= 1;
			String cause  			= "Not Defined";
			String reqTempID 		= request.getParameter("ReqTemplateID");
			// changeType chooses the flag: "supportRep" or "contact" toggles visibility,
			// "isdelete" archives, and any other value changes nothing but still writes the row.
			String type 				= request.getParameter("changeType");
			String errorType 	= "Success";
			try
			{
				changeTemplatePermission(reqTempID,type);

				String message = rsUtil.getResourceBundle(request).getString("sdp.admin.reqTemplate.updateTemplate");

				ServiceDeskUtil.addSuccessMessage(request, message);
				errLogMsg		= "Request template permission changed successfully";
				typeInfo 				= 2;
			}
			catch (DataAccessException dae)
			{
				logger.log(Level.SEVERE, "Exception occurred while deleting request template.", dae);
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("ER_NO_DATA_EXISTS", "Request Template does not exist. Probably it could have been deleted.");
				ht.put("Default_Message", "Error occured while updating Template");
				AdminUtil.handleException(dae.getErrorCode(), request, ht);
				cause = dae.toString();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Error occurred while making request template as Default.", e);
				String fmessage = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.updateTemplate.failure.defaulterror");
				ServiceDeskUtil.addFailureMessage(request, fmessage, true);
				errorType									= "Exception";
			  cause 										= e.toString();
			}
			try {
				getRTList(request,departmentID);
			} catch(Exception e) {
				logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page." + e);
			}
			request.setAttribute("errorType", errorType);
			sdUtil.populateSystemLog("Admin","Request Template",errLogMsg,cause,typeInfo,2);
        
			return mapping.findForward("ReqTempListView");
		}
		else if ("makeActiveTemplate".equals(action))
		{
			String errLogMsg		= "";
			int typeInfo 			= 1;
			String cause  			= "Not Defined";
			String reqTempID = request.getParameter("ReqTemplateID");
			String errorType = "Success";
			String templateName = null;
			try
			{
				// Clears ISDELETED so an archived template is active again. If no row matches,
				// nothing is written, yet the success message and log are still produced with a
				// null name.
				Criteria isActiveCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTempID, QueryConstants.EQUAL);
				DataObject isActiveDobj 	= DataAccess.get("RequestTemplate_List",isActiveCrit);
        if(isActiveDobj!=null && !isActiveDobj.isEmpty())
        {
        	DataObject upDO = null;
        	Row rtlist = isActiveDobj.getFirstRow("RequestTemplate_List");
	        if (rtlist!=null)
	        {
				templateName = (String)rtlist.get("TEMPLATENAME");
				errLogMsg		= "Error while making request template \""+templateName+"\" active";
		        rtlist.set("ISDELETED",false);
		        isActiveDobj.updateRow(rtlist);
	        }
	        upDO = rsUtil.getPersistenceRemote().update(isActiveDobj);
	    }

				String message = rsUtil.getResourceBundle(request).getString("sdp.admin.reqTemplate.updateTemplate");

				ServiceDeskUtil.addSuccessMessage(request,message);
				errLogMsg		= "Request template \""+templateName+"\" made active";
				typeInfo 		= 2;
			}
			catch (DataAccessException dae)
            {
                logger.log(Level.SEVERE, "Exception occurred while deleting request template.", dae);
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_NO_DATA_EXISTS", "Request Template does not exist. Probably it could have been deleted.");
                ht.put("Default_Message", "Error occured while updating Template");
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                cause  = dae.toString();
                        }
            catch (Exception e)
			{
                logger.log(Level.SEVERE, "Error occurred while making request template as Default.", e);
				String fmessage = rsUtil.getResourceBundle(request).getString("sdp.admin.requesttemplate.updateTemplate.failure.defaulterror");
				ServiceDeskUtil.addFailureMessage(request, fmessage, true);
				errorType = "Exception";
				cause = e.toString();
			}

			try {
				getRTList(request,departmentID);
			} catch(Exception e) {
			     logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page." + e);
			}
			request.setAttribute("errorType", errorType);
			sdUtil.populateSystemLog("Admin","Request Template",errLogMsg,cause,typeInfo,2);
			return mapping.findForward("ReqTempListView");
		}
		else{
        
		// Any unknown or missing action falls back to showing the template list.
		try {
			 getRTList(request,departmentID);
		 } catch(Exception e) {
			 logger.log(Level.SEVERE, " Exception while setting values for the Request Template list page in the method setForProduct." + e);
		 }
		 return mapping.findForward("ReqTemp");
		}
    }

    /**
     * Loads every column of the department's templates sorted by name ascending into the ListView
     * attribute. Errors are logged, not rethrown, so callers' own catch blocks only see failures
     * from outside the query.
     */
    private void getRTList(HttpServletRequest request, Long departmentID) throws Exception
	{    
		try 
		{
			Table tb = Table.getTable("RequestTemplate_List");
			SelectQueryImpl sqImpl = new SelectQueryImpl(tb); 
			SortColumn sc = new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true);
			sqImpl.addSortColumn(sc);
			sqImpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
			Criteria deptCrit = new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
			
			sqImpl.setCriteria(deptCrit);
			DataObject reqTemDO = DataAccess.get(sqImpl);
			request.setAttribute("ListView",reqTemDO);	
		} catch(Exception dae) {
			logger.log(Level.SEVERE, " Exception while trying to get the template List.", dae);
		}
		
	}
    /**
     * Writes the left/right column layout of a template. Each field in the layout gets a slot code
     * ("L100", "R101", and so on) in the FIELDVIEW column for the form type. Existing rows outside
     * the layout have that view and index cleared, and fields without a row are added. It returns
     * the template ID, "false" on error, or null when no customizer rows object comes back.
     */
    private String saveFieldPermissions(String reqTemId, String isContactForm, HttpServletRequest request, Long departmentID, boolean fromForm) throws Exception
    {
		String respValue = null;
		try {
			logger.log(Level.INFO,"Inside saveFieldPermissions fromForm "+fromForm);
			String updateCol1  = null;
			String updateCol2  = null;
			if("true".equals(isContactForm)) {
				updateCol1 = "FIELDVIEW_REQ";
				updateCol2 = "INDEX_REQ";
			}
			else{
				updateCol1 = "FIELDVIEW_TECH";
				updateCol2 = "INDEX_TECH";
			}
			HashMap lValsMap = new HashMap();
			HashMap rValsMap = new HashMap();
			HashMap finalMap = new HashMap();
			String[] finalArr = null;
			if(!fromForm){
				String lIds = request.getParameter("lIds");
				String rIds = request.getParameter("rIds");
				String[] lVals = null;
				String[] rVals = null;
				// Each side keeps its comma order, which becomes the slot order. An empty side
				// becomes the single entry "dummy", which keeps the IN and NOT_IN arrays
				// non-empty. For example, lIds "subject,priority" with empty rIds gives
				// subject→L100, priority→L101 and dummy→R100.
				if(lIds!=null && !"".equals(lIds.trim()))
					lVals = lIds.split(",");
				if(rIds!=null && !"".equals(rIds.trim()))
					rVals = rIds.split(",");
				if(lVals==null){
					lVals = new String[1];
					lVals[0] = "dummy";
				}
				if(rVals==null) {
					rVals = new String[1];
					rVals[0] = "dummy";
				}
				finalArr = StringUtil.getInstance().joinArray(new String[][]{lVals,rVals});
				lValsMap = getFieldMap(lVals,"L");
				rValsMap = getFieldMap(rVals,"R");
			}
			else {
				// getRTviewForm with a null ID puts the default layout into the LViewFields and
				// RViewFields request attributes, which are read straight back.
				woUtil.getRTviewForm(null, isContactForm, request,departmentID,true);
				LinkedHashMap RViewFields = (LinkedHashMap)request.getAttribute("RViewFields");
				LinkedHashMap LViewFields = (LinkedHashMap)request.getAttribute("LViewFields");
				lValsMap = getFieldMap(LViewFields,"L");
				rValsMap = getFieldMap(RViewFields,"R");
				finalArr = joinMapToArray(LViewFields,RViewFields);
			}
			logger.log(Level.INFO,"lValsMap :::: "+lValsMap);
			logger.log(Level.INFO,"rValsMap :::: "+rValsMap);
			// Right-side codes are merged after left-side ones, so a field named on both sides
			// ends up with its R code.
			finalMap.putAll(lValsMap);
			finalMap.putAll(rValsMap);
			DataObject updateDO = DataAccess.get("RequestTemplate_Customizer",new Criteria(Column.getColumn("RequestTemplate_Customizer", "TEMPLATEID"), reqTemId, QueryConstants.EQUAL));
			
			if(updateDO!=null && updateDO.containsTable("RequestTemplate_Customizer")) {
				// The order matters. Fields leaving the layout are cleared and saved first. Then
				// fields in the layout get their code and are taken out of finalMap, so the keys
				// left afterwards are exactly the fields without a row, which are added below.
				Iterator updateIt2 	= updateDO.getRows("RequestTemplate_Customizer",new Criteria(Column.getColumn("RequestTemplate_Customizer", "FIELD_NAME"), finalArr, QueryConstants.NOT_IN));
				while(updateIt2.hasNext()) {
					Row row2 = (Row)updateIt2.next();
					String fName = (String)row2.get("FIELD_NAME");
					row2.set(updateCol1,null);
					row2.set(updateCol2,null);
					updateDO.updateRow(row2);
				}
				DataAccess.update(updateDO);
				Iterator updateIt1 	= updateDO.getRows("RequestTemplate_Customizer",new Criteria(Column.getColumn("RequestTemplate_Customizer", "FIELD_NAME"), finalArr, QueryConstants.IN));
				while(updateIt1.hasNext()) {
					Row row1 = (Row)updateIt1.next();
					String fName = (String)row1.get("FIELD_NAME");
					// Existing rows only get their view code, and their index and default values
					// are kept.
					row1.set(updateCol1,finalMap.get(fName.trim()));
					finalMap.remove(fName.trim());
					updateDO.updateRow(row1);
				}
				DataAccess.update(updateDO);
				
				Iterator it = finalMap.keySet().iterator();
				while(it.hasNext()) {
					String f_Name = (String)it.next();
					Row row2 = new Row("RequestTemplate_Customizer");
					row2.set("TEMPLATEID",reqTemId);
					row2.set("FIELD_NAME",f_Name);
	                row2.set(updateCol1,finalMap.get(f_Name.trim()));
	                //Default_Permissions
					row2.set("MANDATORY_REQ",false);
					row2.set("MANDATORY_TECH",false);
					row2.set("MANDATORY_ACC",false);
					row2.set("DEFAULT_VALUE_TECH","");
					row2.set("DEFAULT_VALUE_ACC","");
					row2.set("DEFAULT_VALUE_REQ","");
	                updateDO.addRow(row2);
				}
				DataAccess.update(updateDO);
				respValue = reqTemId;
				
			}
		} catch(Exception dae) {
			respValue = "false";
			logger.log(Level.SEVERE, " Exception while trying to get the template List.", dae);
			dae.printStackTrace();
		}
		return respValue;
		
	}
    /**
     * Numbering starts at 99 and is pre-incremented, so the first slot is prefix+"100". For
     * example, {"a","b"} with "L" gives a→L100 and b→L101. A repeated name keeps its last slot,
     * and a null array gives an empty map.
     */
    private HashMap getFieldMap(String[] vals,String prefix) throws Exception
    {
    	HashMap valMap = new HashMap();
    	if(vals!=null){
    		int len = vals.length;
    		int value=99;
    		for(int i=0;i<len;i++)
    		{
    			String ordVal = prefix+(++value);
    			valMap.put(vals[i],ordVal);
    		}
    	}
    	return valMap;
    }
    /**
     * Same numbering as the array version, taken in the map's insertion order. vals must not be
     * null.
     */
    private HashMap getFieldMap(LinkedHashMap vals,String prefix) throws Exception
    {
    	HashMap valMap = new HashMap();
    	int value=99;
    	Iterator entries = vals.entrySet().iterator();
    	while (entries.hasNext()) {
    	  Map.Entry entry = (Map.Entry) entries.next();
    	  String key = (String)entry.getKey();
    	  String ordVal = prefix+(++value);
  			valMap.put(key,ordVal);
    	}
    	return valMap;
    }
    /**
     * Returns the keys of vals1 then vals2, in insertion order, sized to hold both. Both maps must
     * be non-null.
     */
    private String[] joinMapToArray(LinkedHashMap vals1,LinkedHashMap vals2) throws Exception
    {
    	String arr[] = new String[vals1.size()+vals2.size()];
    	int i=0;
    	Iterator entries = vals1.entrySet().iterator();
    	while (entries.hasNext()) {
    	  Map.Entry entry = (Map.Entry) entries.next();
    	  String key = (String)entry.getKey();
    	  arr[i++] = key;
    	}
    	Iterator entries2 = vals2.entrySet().iterator();
    	while (entries2.hasNext()) {
    	  Map.Entry entry = (Map.Entry) entries2.next();
    	  String key = (String)entry.getKey();
    	  arr[i++] = key;
    	}
    	return arr;
    }
    /**
     * Fills everything the template form needs: the field layout from getRTviewForm, then dropdown
     * lists for level, status, mode, category, priority, technicians and queues. Exceptions are
     * printed and not rethrown, so the calling branch continues with whatever attributes were
     * already set.
     */
    private void setRTValues(Long reqTempID, String isContactForm, HttpServletRequest request, Long departmentID) throws Exception  {
    	try{
        logger.log(Level.INFO,"Setting Request Template Values for ID :: "+reqTempID);
        woUtil.getRTviewForm(reqTempID, isContactForm, request, departmentID, true);

        ServiceDeskUtil.getAsArrayList(woUtil.levelDefinition(departmentID, null),request,"levelArrayList");
        ServiceDeskUtil.getAsArrayList(woUtil.statusDefinition(departmentID, null, null),request,"statusArrayList");
		ServiceDeskUtil.getAsArrayList(woUtil.modeDefinition(departmentID, null),request,"modeArrayList");    	
    	request.setAttribute("categoryArrayList", woUtil.getCategoryAsList(departmentID,null));
    	ServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(departmentID, null),request,"priorityArrayList");
    	
		TreeMap techHash = sdUtil.getAllTechnicianAsTree((Long)request.getSession().getAttribute("userID"),departmentID);
		ServiceDeskUtil.getAsArrayListTM(techHash,request,"technicianArrayList");
	    TreeMap qHash = QueueUtil.getInstance().getAllQueuesAsTree(departmentID);
		// groupArrayList is only set when the department has queues, and UDFProp only when there
		// are user-defined fields, so views must handle these being absent.
		if(!qHash.isEmpty()){
			ServiceDeskUtil.getAsArrayListTM(qHash,request,"groupArrayList");
		}

		//Get the UDF Information
		Vector udfVector = sdUtil.getUserDefinedFields("WorkOrder_Fields",departmentID);
		if(udfVector != null && udfVector.size() > 0){
			request.setAttribute("UDFProp", udfVector);
			}			
		
		// The department's default status, if any, preselects the status field as a string.
		Integer statusID  = woUtil.getDefaultTemplateValues(departmentID,"status");
        if(statusID!=null){
        	request.setAttribute("statusID",statusID.toString());
        }
		} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    /**
     * Writes per-field settings into the template's existing customizer rows only. A field without
     * a row is not written, and a row whose field is missing from the maps gets null index and
     * default value and false flags. Returns the template ID, or "false" on error. If no rows
     * exist, it returns the ID without writing anything.
     */
    private String updateRTCustomizer(String reqTemId, Vector fieldVec, HashMap valueMap,HashMap mandatoryMap,HashMap readonlyMap, HashMap orderMap, String templateContent, String resContent, String isContactForm) throws Exception
    {
		String respValue = null;
		try {
			DataObject reqTemCustDO = rsUtil.getPersistenceRemote().get("RequestTemplate_Customizer",new Criteria(Column.getColumn("RequestTemplate_Customizer", "TEMPLATEID"), reqTemId, QueryConstants.EQUAL));
			//Update the existing fields
			if(reqTemCustDO!=null && !reqTemCustDO.isEmpty()) {
				Iterator reqCustIt 	= reqTemCustDO.getRows("RequestTemplate_Customizer");
				while(reqCustIt.hasNext()) {
					Boolean mandatoryValue 	= false;
					Boolean isReadValue 	= false;
					Row row 				= (Row) reqCustIt.next();
					String fName 			= (String)row.get("FIELD_NAME");
					//Set Mandatory Value
					if("mandatory show".equals(mandatoryMap.get(fName))) {
						mandatoryValue = true;
					}
					//Set Read Only Value
					if("true".equals(readonlyMap.get(fName))) {
						isReadValue = true;
					}
					//Mandatory & Read Only Values
					if("true".equals(isContactForm)) {
						row.set("MANDATORY_REQ",mandatoryValue);
						row.set("INDEX_REQ",orderMap.get(fName));
						row.set("DEFAULT_VALUE_REQ",valueMap.get(fName));
						row.set("READONLY_REQ",isReadValue);
					}
					else {	
						row.set("MANDATORY_TECH",mandatoryValue);
						row.set("MANDATORY_ACC",mandatoryValue);
						row.set("INDEX_TECH",orderMap.get(fName));
						row.set("INDEX_ACC",orderMap.get(fName));
						row.set("DEFAULT_VALUE_TECH",valueMap.get(fName));
						row.set("DEFAULT_VALUE_ACC",valueMap.get(fName));
						row.set("READONLY_TECH",isReadValue);
						row.set("READONLY_ACC",isReadValue);
					}
					reqTemCustDO.updateRow(row);
				}
				//Update Description Value
				Row descRow = reqTemCustDO.getRow("RequestTemplate_Customizer",new Criteria(Column.getColumn("RequestTemplate_Customizer", "FIELD_NAME"), "description", QueryConstants.EQUAL));
				StringUtil stringUtil = StringUtil.getInstance();
				templateContent = stringUtil.getCleanHTML(templateContent);
				if("true".equals(isContactForm)) {
					descRow.set("DEFAULT_VALUE_REQ",templateContent);
				}
				else {
					descRow.set("DEFAULT_VALUE_TECH",templateContent);
					descRow.set("DEFAULT_VALUE_ACC",templateContent);
				}
				reqTemCustDO.updateRow(descRow);
				
				//Update Resolution Value	
				Row resolutionRow = reqTemCustDO.getRow("RequestTemplate_Customizer",new Criteria(Column.getColumn("RequestTemplate_Customizer", "FIELD_NAME"), "resolution", QueryConstants.EQUAL));
				// If the resolution holds only markup or whitespace, it is reduced to an empty
				// string before cleaning. It is stored in the TECH and ACC columns for either form
				// type.
				String unhtmlResContent = ServiceDeskUtil.getInstance().getHTMLStrippedValue(resContent).trim();
				if(!("".equals(unhtmlResContent))){
						resContent = StringUtil.getInstance().getCleanHTML(resContent);
				} else {
						resContent = unhtmlResContent;
				}
				// Clean the HTML tags
				resContent = stringUtil.getCleanHTML(resContent);
				resolutionRow.set("DEFAULT_VALUE_TECH",resContent);
				resolutionRow.set("DEFAULT_VALUE_ACC",resContent);
				reqTemCustDO.updateRow(resolutionRow);
				
				rsUtil.getPersistenceRemote().update(reqTemCustDO);
			}
			respValue = reqTemId;
		}catch(Exception e) {
			respValue ="false";
			logger.log(Level.SEVERE, " Exception while setting values for the Request Template Customizer.  " + e);
		}
		return respValue;
    }
    /**
     * Makes one template the default of its own department. It first reads the template's
     * department and clears ISDEFAULT on every template there, persisting that. Then it sets the
     * target as default and visible to support reps, requesters and account managers. The clear is
     * saved before the target row is read, as a separate update.
     */
    private void changeDefaultTemplate(String reqTemId) throws Exception
    {
    	Long departmentID = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List",new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemId, QueryConstants.EQUAL),"DEPARTMENTID");
		Table tb = Table.getTable("RequestTemplate_List");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb); 
		sqImpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqImpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDEFAULT"));
		Criteria deptCrit = new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		sqImpl.setCriteria(deptCrit);
		DataObject dObject = DataAccess.get(sqImpl);
		
		Boolean isDefault = false;
		if(dObject != null && ! dObject.isEmpty())
        {
            Iterator it = dObject.getRows("RequestTemplate_List");
            while (it.hasNext())
            {
            	Row row = (Row) it.next();
            	row.set("ISDEFAULT",isDefault);
				dObject.updateRow(row);
            }
            rsUtil.getPersistenceRemote().update(dObject);
        }
		isDefault = true;
		Criteria isDefaultCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),reqTemId, QueryConstants.EQUAL);
		DataObject isDefaultObj 	= DataAccess.get("RequestTemplate_List",isDefaultCrit);
        if(isDefaultObj!=null && !isDefaultObj.isEmpty())
        {
        	DataObject upDO = null;
        	Row rtlist = isDefaultObj.getFirstRow("RequestTemplate_List");
	        if (rtlist!=null)
	        {
		        rtlist.set("ISDEFAULT",isDefault);
		        rtlist.set("SHOWTOSUPPORTREP",true);
		        rtlist.set("SHOWTOREQUESTER",true);
		        rtlist.set("SHOWTOACCOUNTMANAGER",true);
		        isDefaultObj.updateRow(rtlist);
	        }
	        upDO = rsUtil.getPersistenceRemote().update(isDefaultObj);
	    }
    }
    private void changeTemplatePermission(String reqTemId,String type) throws Exception
    {
    	// Both flags are unboxed below, so the template must exist with non-null values, otherwise
    	// a NullPointerException reaches the caller. Each new value is the inverse of the stored
    	// one.
    	Boolean isSupportRep= (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List",new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemId, QueryConstants.EQUAL),"SHOWTOSUPPORTREP");
    	Boolean isContact= (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List",new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemId, QueryConstants.EQUAL),"SHOWTOREQUESTER");
    	Boolean changeSup = true;
    	Boolean changeContact = true;
    	if(isSupportRep) {
    		changeSup = false;
    	}
    	if(isContact) {
    		changeContact = false;
    	}
		Criteria changeTypeCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),reqTemId, QueryConstants.EQUAL);
		DataObject changeTypeObj 	= DataAccess.get("RequestTemplate_List",changeTypeCrit);
        if(changeTypeObj!=null && !changeTypeObj.isEmpty())
        {
        	DataObject upDO = null;
        	Row rtlist = changeTypeObj.getFirstRow("RequestTemplate_List");
	        if (rtlist!=null)
	        {
	        	if("supportRep".equals(type)) {
	        		rtlist.set("SHOWTOSUPPORTREP",changeSup);
	        	}
	        	else if("contact".equals(type)){
	        		rtlist.set("SHOWTOREQUESTER",changeContact);
	        	}
	        	else if("isdelete".equals(type)){
	        		rtlist.set("ISDELETED",true);
	        	}
		        changeTypeObj.updateRow(rtlist);
	        }
	        upDO = rsUtil.getPersistenceRemote().update(changeTypeObj);
	    }
    }
    /**
     * Returns true when another template in the same department has exactly this name. Passing the
     * template's own ID excludes it, so saving an unchanged name is not a clash. A null ID checks
     * all templates, as for a new one.
     */
    private Boolean checkRTName(String tempName,Long departmentID,String reqTemId) throws Exception
    {
    	Criteria nameCheckCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),tempName, QueryConstants.EQUAL);
		if(reqTemId!=null) {
			Criteria idCheckCrit =  new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),reqTemId,QueryConstants.NOT_EQUAL);
			nameCheckCrit = nameCheckCrit.and(idCheckCrit);
		}
		Criteria deptCrit = new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
		DataObject nameCheckObj = DataAccess.get("RequestTemplate_List",deptCrit.and(nameCheckCrit));
		if(nameCheckObj!=null && !nameCheckObj.isEmpty()){
			return true;
		}
		else {
			return false;
		}
    }
    /**
     * Returns "samename" on a clash. Otherwise the template is created by
     * setCopryConfigDefaultReqTemplate from the header map, the department and the SCP config
     * department, and the new ID is returned as a string, or null if none came back.
     */
    private String saveNewRT(HashMap templateMap, Long departmentID, HttpServletRequest request)throws Exception{
    	String respValue = null;
    	String templateName = (String)templateMap.get("name");
		boolean isTempName = checkRTName(templateName,departmentID,null);
		if(isTempName){
			respValue = "samename";
		}
		else {
			String reqTempID = null;
			Long scpConfigDeptID = sdUtil.getSCPConfigDeptID(request);
			Long reqTemplateID = sdUtil.setCopryConfigDefaultReqTemplate(templateMap,scpConfigDeptID,departmentID);
			if (reqTemplateID != null)
			{
				respValue = Long.toString(reqTemplateID);
			}
			
		}
		return respValue;
    }
    
    /**
     * Overwrites the name, comments, the three visibility flags and the department. CREATEDBY and
     * CREATEDTIME are filled only when empty, so the first saver is kept. Any exception, including
     * a missing row, returns "false".
     */
    private String updateRTList(String reqTemId,Long departmentID,HashMap templateMap)throws Exception{
    	String respValue = null;
    	try {
			String templateName = (String)templateMap.get("name");
			boolean isTempName = checkRTName(templateName,departmentID,reqTemId);
			if(isTempName){
				respValue = "samename";
			}
			else {
				DataObject reqTemDO = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemId, QueryConstants.EQUAL));
				DataObject upDO = null;
				Row rtlist = reqTemDO.getFirstRow("RequestTemplate_List");
		        if (rtlist!=null)
		        {
			        rtlist.set("TEMPLATENAME",templateMap.get("name"));
			        rtlist.set("COMMENTS",templateMap.get("comments"));
			        if(rtlist.get("CREATEDBY")==null) {
			        	rtlist.set("CREATEDBY",templateMap.get("createdby"));
			        }
			        if(rtlist.get("CREATEDTIME")==null) {
			        	rtlist.set("CREATEDTIME",templateMap.get("time"));
			        }
			        rtlist.set("SHOWTOREQUESTER",templateMap.get("requester"));
			        rtlist.set("SHOWTOSUPPORTREP",templateMap.get("technician"));
			        rtlist.set("SHOWTOACCOUNTMANAGER",templateMap.get("accmanager"));
					rtlist.set("DEPARTMENTID",departmentID);
			        reqTemDO.updateRow(rtlist);
		        }
		        upDO = rsUtil.getPersistenceRemote().update(reqTemDO);
		        respValue = reqTemId;
			}
		} catch(Exception e) {
			respValue = "false";
			logger.log(Level.INFO, " Exception while getting the Values." + e);
		}
		return respValue;
	}
    /**
     * Builds the header map used by saveNewRT and updateRTList. Each flag is true only for the
     * literal "true", and the "technician" value drives both the support-rep and account-manager
     * flags. time is the current millis, createdby is the session user, and isdefault is always
     * false.
     */
    private HashMap getTemplateMap(JSONObject json,Long userID)throws Exception{
    	HashMap templateMap = new HashMap();
    	long tempCreatedTime=(System.currentTimeMillis());
		Boolean showToRequester = false;
		Boolean showToSupportRep = false;
		Boolean showToAccMgr = false;
		String showContact = null;
		String showAccMgr = null;
		String showSupportRep = null;
		if(json.has("name")) {
			templateMap.put("name",checkJSONStr(json.getString("name")));
		}
		if(json.has("desc")) {
			templateMap.put("comments",checkJSONStr(json.getString("desc")));
		}
		
		if(json.has("contact")) {
			showContact = json.getString("contact");
		}
		if(json.has("technician")) {
			showSupportRep = json.getString("technician");
			showAccMgr = json.getString("technician");
		}
		if(showContact!=null && showContact.equals("true")) {
			showToRequester = true;
		}
		if(showSupportRep!=null && showSupportRep.equals("true")) {
			showToSupportRep = true;
		}
		if(showAccMgr!=null && showAccMgr.equals("true")) {
			showToAccMgr = true;
		}
		templateMap.put("time",tempCreatedTime);
		templateMap.put("createdby",userID);
		templateMap.put("requester",showToRequester);
		templateMap.put("technician",showToSupportRep);
		templateMap.put("accmanager",showToAccMgr);
		templateMap.put("isdefault",false);
		return templateMap;
    }
    private String checkJSONStr(String jsonStr) throws Exception{
    	jsonStr = jsonStr.replaceAll("@@hash@@","#");
    	// Runs before the ampersand token, so "@@nbsp@@" yields the entity "&nbsp;" and no
    	// ampersand token is left inside it.
    	jsonStr = jsonStr.replaceAll("@@nbsp@@","&nbsp;");
    	jsonStr = jsonStr.replaceAll("@@ampersand@@","&");
    	jsonStr = jsonStr.replaceAll("@@percentage@@","%");
    	jsonStr = jsonStr.replaceAll("@@question@@","?");
    	jsonStr = jsonStr.replaceAll("@@rightarrow@@",">");
    	jsonStr = jsonStr.replaceAll("@@leftarrow@@","<");
    	return jsonStr;
    }
}
