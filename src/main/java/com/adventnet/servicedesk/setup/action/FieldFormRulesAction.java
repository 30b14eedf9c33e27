/*
 * Serves the admin screens for field and form rules on request templates: listing, creating,
 * editing, saving, enabling or disabling, deleting and copying rules, reading and updating a
 * rule's script code, and supplying a template's rules for execution. Most handlers first call
 * setAdminPageAuthorization, and a non-null forward from it is returned at once. Data work goes to
 * the WorkOrderUtil, ServiceDeskUtil and DBUtilities singletons, and results are put on request
 * attributes before forwarding to "success" or "execute". The script, copy and duplicate-name
 * paths write plain text to the response and return null, so no view is forwarded to.
 * addDataForListView is shared by the list, save, status and delete flows; its boolean picks the
 * div shown, "ListRules" or "RuleInfo".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class FieldFormRulesAction extends DispatchAction {

	 private static Logger logger =Logger.getLogger(FieldFormRulesAction.class.getName());
	 /**
	  * These helpers are instance fields filled once in the constructor, and every handler method
	  * of this action reads them.
	  */
	 private PersistenceRemote persistenceRemote = null;
	 private WorkOrderUtil woUtil = null;
	 private ServiceDeskUtil sdUtil = null;
	 
	 /**
	  * Any failure to obtain a singleton propagates, so the action cannot be built without all
	  * three helpers.
	  */
	 public FieldFormRulesAction() throws Exception {
		 woUtil = WorkOrderUtil.getInstance();
		 sdUtil = ServiceDeskUtil.getInstance();
		 persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
	 }
    
 /*
  * List Rules View
  */
   public ActionForward getRulesList(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
     	
   	 // The authorization check runs before any parameter is read; a denied user gets the AuthError
   	 // forward and nothing else happens.
   	 ActionForward authForward = setAdminPageAuthorization(mapping, request);
   	 if(authForward != null){
   		 return authForward;
   	 }
     String templateId   =  request.getParameter("templateId");
     String module       =  "request"; //Only for request at this moment
     String ruleEvent    =  request.getParameter("ruleEvent");
     // Stays "RuleInfo" when the template has no rules for the event or when loading them fails.
     String divToShow = "RuleInfo"; //Default div to show
     
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> List Rules View for template Id:: {0},module::  {1} and ruleEvent:: {2}",new Object[]{templateId, module, ruleEvent});
     
     try {
         // When no event is given, WorkOrderUtil picks a valid event type for the template; if
         // templateId is missing, new Long(null) throws, the exception is caught, and ruleEvent
         // stays null.
         if(ruleEvent == null){
     		    ruleEvent = woUtil.getValidEventType(new Long(templateId), module);
     	   }
     	   
          // True only when at least one rule exists and the list-view attributes were set, so only
          // then is the list div shown.
          if(addDataForListView(request, module, templateId, ruleEvent)){
         	  divToShow = "ListRules";
     	   }
     	   
     } catch(Exception e) {
     	  logger.log(Level.INFO,"Exception Inside Field Form Rules Action -->> List Rules View");
    	  e.printStackTrace();
     }
     
     
   // These attributes are set even after an exception, so the view still gets the incoming
   // parameters.
   request.setAttribute("TemplateId", templateId);	
   request.setAttribute("Module", module);	
   request.setAttribute("RuleEvent", ruleEvent);	
   // The caller's container name is echoed back unchanged so the view can target the same div.
   request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));	
   request.setAttribute("FieldFormDisplayTableId", divToShow);	
        
   logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> List Rules View");
     
    return mapping.findForward("success");
  }
   
   /*
    * Create New Rule
    */
   public ActionForward createRule(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	
   	 String templateId   =  request.getParameter("templateId");
     // Unlike the other view handlers, module is taken from the request here instead of being
     // fixed to "request".
     String module       =  request.getParameter("module");
     String ruleEvent    =  request.getParameter("ruleEvent");
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> Create New Rule for template Id:: {0},module::  {1} and ruleEvent:: {2}",new Object[]{templateId, module, ruleEvent});
     
     try {
    	    // The check sits inside the try, so an exception thrown by it is logged like any other
    	    // failure in this handler.
    	    ActionForward authForward = setAdminPageAuthorization(mapping, request);
    	    if(authForward != null){
    	    	return authForward;
    	    }
    	    JSONObject ruleDetailsJSON = WorkOrderUtil.getInstance().getRuleDetailsJSON(request, new Long(templateId));
   	        Long departmentId = sdUtil.getDepartmentID(request);
   	        JSONObject fieldJSON = woUtil.getRequestTemplateJSON(new Long(templateId), departmentId, request);
                // Only the FIELDOBJECT part of the template JSON is handed to the rule form.
                fieldJSON = fieldJSON.getJSONObject("FIELDOBJECT");
   	        request.setAttribute("FieldDetails",fieldJSON);
   	        request.setAttribute("RuleCreationDetails",ruleDetailsJSON);
    	    
     } catch(Exception e) {
     	  logger.log(Level.INFO,"Exception Inside Field Form Rules Action -->> Create New Rule");
    	  e.printStackTrace();
     }
     
     
   request.setAttribute("TemplateId", templateId);	
   request.setAttribute("Module", module);	
   request.setAttribute("RuleEvent", ruleEvent);	
   request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));	
   // "RuleDetails" selects the rule editing form, which is used for both new and edited rules.
   request.setAttribute("FieldFormDisplayTableId", "RuleDetails");	
   logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Create New Rule");
        
    return mapping.findForward("success");
  }
   
   /*
    * Save New Rule Data
    */
   public ActionForward saveRuleData(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	 
   	 String templateId   =  request.getParameter("templateId");
     String module       =  "request"; //Only for request at this moment
     String ruleEvent    =  request.getParameter("ruleEvent");
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> Save Rule Data for template Id:: {0},module::  {1} and ruleEvent:: {2}",new Object[]{templateId, module, ruleEvent});
   
     String divToShow = "RuleInfo"; //Default div to show
     
     try {
    	 ActionForward authForward = setAdminPageAuthorization(mapping, request);
    	 if(authForward != null){
    		 return authForward;
    	 }
    	 // ruleData must be a JSON object with RULENAME and RuleEvent keys; a missing key makes
    	 // getString throw, which ends in a 500 status.
    	 JSONObject ruleObject = new JSONObject(request.getParameter("ruleData"));
    	 String scriptCode     = request.getParameter("script");
    	 String ruleName       = ruleObject.getString("RULENAME");
    	 // From here on the event comes from the submitted object, so the name check, the
    	 // refreshed list and the RuleEvent attribute all use that value.
    	 ruleEvent = ruleObject.getString("RuleEvent"); //Taking Rule Event from Object insted of Parameter
    	 String ruleId = null;
         // A RULEID in the object marks a change to an existing rule; without it ruleId stays null
         // and the rule is treated as new.
         if(ruleObject.has("RULEID")){
         	ruleId = ruleObject.getString("RULEID");
         }
    	// Take RuleEventType id as parameter to check is rule already exist or not
    	 Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);
    	 // Maps the event name to its RULETYPEID so the name check works on the event type's id
    	 // rather than its name.
    	 Long ruleTypeID = (Long)DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCrit, "RULETYPEID");
    	 // The name check uses template, module, rule name, event type id and the rule's own id;
    	 // when it reports a clash nothing is saved.
    	 if(woUtil.IsRuleExistWithSameName(new Long(templateId), module, ruleName, ruleTypeID, ruleId)){
    		 //Rule With Same Name Exist
    		 response.setContentType("plain/text");
    	     // On a clash the body is just "ruleAlreadyExist" and null is returned, so the caller
    	     // sees that text instead of a rendered view.
    	     response.setCharacterEncoding("UTF-8");
    	     PrintWriter out = response.getWriter();
    	     out.print("ruleAlreadyExist");
    	     out.close();
    		 return null;
    	 }
    	   // Saving happens only after the name check has passed.
    	   woUtil.saveRuleData(ruleObject, templateId, module, scriptCode, ruleId);
    	 // The list is rebuilt from stored data after saving; RuleName is set only when the list
    	 // is shown.
    	 if(addDataForListView(request, module, templateId, ruleEvent)){
        	  request.setAttribute("RuleName", ruleName);
           	  divToShow = "ListRules";
    	 }
        
     } catch(Exception e) {
     	  logger.log(Level.SEVERE,"Getting Out Of Field Form Rules Action -->> Save Rule Data");
    	    e.printStackTrace();
    	    // The status is set to 500, but the method still falls through and forwards to
    	    // "success" with the attributes below.
    	    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
     }
      
    
    request.setAttribute("TemplateId", templateId);	
    request.setAttribute("Module", module);	
    request.setAttribute("RuleEvent", ruleEvent);	
    request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));	
    request.setAttribute("FieldFormDisplayTableId", divToShow);	
   
    logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Save Rule Data");
            
    return mapping.findForward("success");
  }
   
   /*
    * Get Rule Data For Editing (Change Rule)
    */
   public ActionForward editRule(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	
   	 String templateId   =  request.getParameter("templateId");
     String module       =  "request"; //Only for request at this moment
     String ruleEvent    =  request.getParameter("ruleEvent");
     
     String ruleId    =  request.getParameter("ruleId");
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> Get Rule Data For Editing(edit rule) for template Id:: {0},module::  {1} , ruleEvent :: {2} "
     		+ "and rule Id :: {3}",new Object[]{templateId, module, ruleEvent, ruleId});
     
     try {
    	 ActionForward authForward = setAdminPageAuthorization(mapping, request);
    	 if(authForward != null){
    		 return authForward;
    	 }
    	 // ruleId must be numeric; otherwise the exception skips all the edit attributes.
    	 Long ruleID = new Long(ruleId);
    	 JSONObject ruleJson = new JSONObject();
    	 // The rules object is keyed by event name, and each key holds an array of rule objects.
    	 JSONObject rulesObject = woUtil.getRulesObject(module, templateId);
    	 // If the event has no key in the rules object, getJSONArray throws and none of the edit
    	 // attributes are set.
    	 JSONArray rulesArray = rulesObject.getJSONArray(ruleEvent);
    	 JSONObject ruleObj;
    	 Long rId;
    	 // Linear scan for the rule whose RULEID matches; e.g. with [{RULEID:5},{RULEID:9}] and
    	 // ruleId "9", the second entry is taken and the loop stops.
    	 for(int i=0; i < rulesArray.length(); i++){
    		 ruleObj = rulesArray.getJSONObject(i);
    		 rId = ruleObj.getLong("RULEID");
    		 if(ruleID.equals(rId)){
    			 ruleJson = ruleObj;
    			 break;
    		 }
    	 }
    	 // If no rule matched, ruleJson is still the empty object, so RuleData carries only the
    	 // event name.
    	 ruleJson.put("RuleEvent", ruleEvent);
         JSONObject ruleDetailsJSON = woUtil.getRuleDetailsJSON(request, new Long(templateId));
         request.setAttribute("RuleCreationDetails",ruleDetailsJSON);
    	 Long departmentId = sdUtil.getDepartmentID(request);
   	     JSONObject fieldJSON = woUtil.getRequestTemplateJSON(new Long(templateId), departmentId, request);
         fieldJSON = fieldJSON.getJSONObject("FIELDOBJECT");
   	     request.setAttribute("FieldDetails",fieldJSON);
         
         request.setAttribute("RuleData",ruleJson);
       
          
         // IsEdit and RuleId tell the shared form that it is changing an existing rule rather than
         // creating one.
         request.setAttribute("IsEdit",true);
         request.setAttribute("RuleId",ruleId);
    	
     } catch(Exception e) {
     	logger.log(Level.INFO,"Getting Exception In Field Form Rules Action -->> Get Rule Data For Editing(edit rule)");
     	e.printStackTrace();
     }
     
     
   request.setAttribute("TemplateId", templateId);	
   request.setAttribute("Module", module);	
   request.setAttribute("RuleEvent", ruleEvent);	
   request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));	
   request.setAttribute("FieldFormDisplayTableId", "RuleDetails");	
   logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Get Rule Data For Editing(edit rule)");
        
    return mapping.findForward("success");
  }
   
   /*
    * Change Status(Enable/Disable) for Multiple Rules
    */
   public ActionForward changeRulesStatus(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	
   	 String templateId   =  request.getParameter("templateId");
     String module       =  request.getParameter("module"); 
     String ruleEvent    =  request.getParameter("ruleEvent");
     // All rule ids come from the repeated "ruleIds[]" parameter.
     String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
     String status          =  request.getParameter("status"); //Status Enable/Disable
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> Change Rules Status for template Id:: {0}, " + 
     		  "module::  {1}, ruleEvent:: {2} and RuleIds:: {3}",new Object[]{templateId, module, ruleEvent, getRuleIdsArray.toString()});
     
     try {
    	 ActionForward authForward = setAdminPageAuthorization(mapping, request);
    	 if(authForward != null){
    		 return authForward;
    	 }
    	 // Only "enable" or "disable" changes anything; any other value leaves the rules as they
    	 // are but still refreshes the list, and a null status throws and is caught.
    	 if(status.equals("enable")){
    		woUtil.changeStatusRulesArray(getRuleIdsArray, true);
    	 }
    	 else if(status.equals("disable")){
    		 woUtil.changeStatusRulesArray(getRuleIdsArray, false);
    	 }
    	 // The result is ignored because this handler always shows "ListRules".
    	 addDataForListView(request, module, templateId, ruleEvent);
    	
     } catch(Exception e) {
     	logger.log(Level.INFO,"Getting Exception In Field Form Rules Action -->> Change Rules Status");
     	e.printStackTrace();
     }
     
     
  request.setAttribute("TemplateId", templateId);	
  request.setAttribute("Module", module);	
  request.setAttribute("RuleEvent", ruleEvent);	
  request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));	
  request.setAttribute("FieldFormDisplayTableId", "ListRules");	
  logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Change Rules Status");
        
    return mapping.findForward("success");
  }
   
   /*
    * Delete Selected Rules
    */
   public ActionForward deleteRule(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	
   	 String templateId   =  request.getParameter("templateId");
     String module       =  request.getParameter("module"); 
     String ruleEvent    =  request.getParameter("ruleEvent");
     String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> Delete Selected Rules for template Id:: {0},module::  {1} , " + 
    		    "ruleEvent:: {2} and rule Ids :: {3}",new Object[]{templateId, module, ruleEvent, getRuleIdsArray.toString()});
   
     String divToShow   = "RuleInfo"; //Default div to show
     
     try {
    	 ActionForward authForward = setAdminPageAuthorization(mapping, request);
    	 if(authForward != null){
    		 return authForward;
    	 }
    	 // One IN criteria over the submitted ids is used both to read the names and to delete the
    	 // rows.
    	 Criteria rulesCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), getRuleIdsArray, QueryConstants.IN); 
    	 // Names are read before the delete so the system log can still list them.
    	 Vector rulesVtr = DBUtilities.getInstance().getResultVector("RuleData", rulesCriteria, "RULENAME");
    	 ResourcesUtil.getInstance().getPersistenceRemote().delete(rulesCriteria);
    	 String errLogMsg = "Following rule(s) successfully deleted \n" + rulesVtr.toString();
    	 // Records the deleted rule names in the system log under the admin module.
    	 sdUtil.populateSystemLog("Admin", "Field & Form Rules", errLogMsg, "Not Defined", 2, 3);
    	 // Deleting the last remaining rule makes this return false, so the view falls back to
    	 // "RuleInfo".
    	 if(addDataForListView(request, module, templateId, ruleEvent)){
  		      divToShow = "ListRules";
  	    }
      
     } catch(Exception e) {
     	  logger.log(Level.SEVERE,"Getting Exception In Field Form Rules Action -->> Delete Selected Rules");
    	  e.printStackTrace();
    	  // On failure the status is 500, but the view is still forwarded with the attributes
    	  // below.
    	  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
     }
     
      request.setAttribute("TemplateId", templateId);	
      request.setAttribute("Module", module);	
      request.setAttribute("RuleEvent", ruleEvent);	
      request.setAttribute("FieldFormRulesDiv", request.getParameter("FieldFormRulesDiv"));	
      request.setAttribute("FieldFormDisplayTableId", divToShow);	
   logger.log(Level.INFO,"Getting Out Of In Field Form Rules Action -->> Delete Selected Rules");
        
    return mapping.findForward("success");
  }
   
   /*
    * Get Script Code for the Rule Id
    */
   public ActionForward getScript(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	 String ruleId =  request.getParameter("ruleId");
     String templateId   =  request.getParameter("templateId");
     String module       =  request.getParameter("module"); 
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> Get Script Code for Rule Id:: {0}",ruleId);
     
     try {
    	 Long ruleID = new Long(ruleId);
    	 Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleID, QueryConstants.EQUAL); 
    	 // Reads the JSCODE column of the single rule row matching the id.
    	 String scriptCode = (String)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "JSCODE");
    	 response.setContentType("text/plain");
    	 response.setCharacterEncoding("UTF-8");
    	 PrintWriter out = response.getWriter();
    	 // The script is written as raw text; a null script comes out as the text "null", as
    	 // PrintWriter.print does for a null String.
    	 out.print(scriptCode);
    	 out.close();
    	
     } catch(Exception e) {
     	logger.log(Level.INFO,"Getting Exception In Field Form Rules Action -->> Get Script Code");
     	e.printStackTrace();
     }
     
     
  logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Get Script Code");
    // Null tells Struts the response is already written, so no forward is used.
    return null;
  }
   
   /*
    * Update Script Code for the Rule Id
    */
   public ActionForward updateScript(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	 String ruleId =  request.getParameter("ruleId");
   	 logger.log(Level.INFO,"Inside Field Form Rules Action -->> Update Script Code for Rule Id:: {0}",ruleId);
   	 try {
   		 ActionForward authForward = setAdminPageAuthorization(mapping, request);
   		 if(authForward != null){
   			 return authForward;
   		 }
   		 String jsCode = request.getParameter("script");
   		 // The boolean result is turned into the body text "success" or "failure"; if an exception
   		 // occurs, nothing is written.
   		 boolean updated = woUtil.updateRuleScript(new Long(ruleId), jsCode);
   		 response.setContentType("plain/text");
   		 response.setCharacterEncoding("UTF-8");
   		 PrintWriter out = response.getWriter();
   		 out.print(updated ? "success" : "failure");
   		 out.close();
   		
         } catch(Exception e) {
       	     logger.log(Level.INFO,"Getting Exception In Field Form Rules Action -->> Update Script Code");
       	     e.printStackTrace();
         }
        	 
    	logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Update Script Code");
    	return null;
   }
   
   /*
    * Copy Selected Rules To Another Template
    */
   public ActionForward copyRules(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
   	 String module       =  "request"; 
   	 String templateId   =  request.getParameter("templateId");
     String ruleEvent    =  request.getParameter("ruleEvent");
     // templateId is the source template and tempId the target template the selected rules go to.
     String tempId        =  request.getParameter("tempId"); //Template Id To copy to
     String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
     logger.log(Level.INFO,"Inside Field Form Rules Action -->> Copy Selected Rules To Another Template " +
    		    "from template Id:: {0},module::  {1} , ruleEvent:: {2} to template Id :: {3} and rules Ids :: {4} , ",new Object[]{templateId, module, ruleEvent, tempId, getRuleIdsArray.toString()});
   	 try {
   		 ActionForward authForward = setAdminPageAuthorization(mapping, request);
   		 if(authForward != null){
   			 return authForward;
   		 }
   		 // Whatever text CopyRulesArrayToTemplate returns is sent to the caller unchanged.
   		 String result = WorkOrderUtil.getInstance().CopyRulesArrayToTemplate(request, new Long(templateId), new Long(tempId), module, ruleEvent, getRuleIdsArray);
   		 response.setContentType("plain/text");
   		 response.setCharacterEncoding("UTF-8");
   		 PrintWriter out = response.getWriter();
   		 out.print(result);
   		 out.close();
   		
         } catch(Exception e) {
       	     logger.log(Level.INFO,"Getting Exception In Field Form Rules Action -->> Copy Selected Rules To Another Template");
       	     e.printStackTrace();
         }
        	 
    	logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Copy Selected Rules To Another Template");
    	return null;
   }
   
   public ActionForward getTemplateRules(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
    	String templateId   =  request.getParameter("templateId");
    	String module = "request";
	    String userType     = request.getParameter("userType");
	    String operationType     = request.getParameter("operationType");
	    logger.log(Level.INFO,"Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , " +
                                  "user:: {2} and operation :: {3}",new Object[]{templateId, module, userType, operationType});
	    try {
	    		// The helper field is fetched again from the singleton on this path before use.
	    		woUtil = WorkOrderUtil.getInstance();
	    	    Long departmentId = sdUtil.getDepartmentID(request);
	    	    // An empty templateId means the department's default template; a null one is not
	    	    // equal to "" and fails in new Long below.
	    	    if("".equals(templateId)){
	    		   templateId = woUtil.getDefaultTemplateId(departmentId).toString();  
	    	    }
	    	    // Rules are filtered by the user type and operation type given in the request.
	    	    JSONObject ruleEventsData = woUtil.getTemplateRules(new Long(templateId), module, userType, operationType);
	    	    JSONObject fieldObject = woUtil.getRequestTemplateJSON(new Long(templateId), departmentId, request);
	            // This path uses REVFIELDOBJECT, while the admin views use FIELDOBJECT.
	            fieldObject = fieldObject.getJSONObject("REVFIELDOBJECT");
	    	    request.setAttribute("rules",ruleEventsData);
	            request.setAttribute("fields",fieldObject);
	    	    
	     } catch(Exception e) {
	     	logger.log(Level.INFO,"Getting Exception In Field Form Rules Action -->> Get Template Allowed Rules For Execution");
	     	e.printStackTrace();
	     }
	    
	    
	   logger.log(Level.INFO,"Getting Out Of Field Form Rules Action -->> Get Template Allowed Rules For Execution");
	   // Forwards to "execute" even after an exception, in which case the rules and fields
	   // attributes are absent.
	   return mapping.findForward("execute");
 }
    
	/**
	 * Returns true only after setting FieldDetails, TemplateEventRules and Templates; it returns
	 * false when the event has no rules or when anything throws.
	 */
	public boolean addDataForListView(HttpServletRequest request, String module, String templateId, String ruleEvent){
		try {
			   JSONObject templateEventRuleData = woUtil.getTemplateEventRulesJson(new Long(templateId), module, ruleEvent);
			   // With an empty rules array none of the attributes are set, so the caller shows its
			   // default div.
			   if((templateEventRuleData.getJSONArray("rules")).length() == 0){
  	     			return false; //No Rules Available in List View
  	    	    }
			   Long departmentId = sdUtil.getDepartmentID(request);
			   JSONObject fieldObject = woUtil.getRequestTemplateJSON(new Long(templateId), departmentId, request);
			   fieldObject = fieldObject.getJSONObject("FIELDOBJECT");
			   // Maps each of the department's template ids to its title.
			   Hashtable templatesMap = woUtil.templateDefinition(departmentId);
		       JSONArray reqTemplates = new JSONArray();
			   Set<String> keys = templatesMap.keySet();
			   // Every template except the current one is offered as a copy target
			   for (Iterator i = keys.iterator(); i.hasNext();) {
			          Object key = i.next();
			          String val = (String) templatesMap.get(key);
			          String key_Str = key.toString();
			          // Keys are compared as strings, so templateId "12" matches key 12 and that
			          // template is left out of the copy targets.
			          if(!templateId.equals(key_Str)){
			        	  reqTemplates.put(new JSONObject().put("VALUE",key_Str).put("TITLE",val));
			          }
			    }
			  
			    // The targets are wrapped in one category object, e.g. [{CATEGORY:"Request
			    // Templates",TEMPLATES:[{VALUE:"7",TITLE:...}]}].
			    JSONObject templatesCategory = new JSONObject();
			    templatesCategory.put("CATEGORY", "Request Templates");
			    templatesCategory.put("TEMPLATES", reqTemplates);
			    JSONArray templates = new JSONArray();
			    templates.put(templatesCategory);
   	        
   	        // The attributes are set only after all three values are built, so a failure earlier
   	        // leaves none of them on the request.
   	        request.setAttribute("FieldDetails",fieldObject);
   	        request.setAttribute("TemplateEventRules",templateEventRuleData);
   	        request.setAttribute("Templates",templates);
   	     return true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the AuthError forward when the user lacks the SDAdmin permission, and null when the
	 * caller may go on.
	 */
	private ActionForward setAdminPageAuthorization(ActionMapping mapping, HttpServletRequest request ) throws Exception
	{
		
		// task and tabName are set before the permission check, so even the error page gets them.
		request.setAttribute("task", "fieldFormRules");
		// The tab title comes from the request's resource bundle; a missing key throws and
		// propagates to the caller.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		if(!SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin"))
		{
			return mapping.findForward("AuthError");
		}
			return null;
	}
} // End of Class FieldFormRulesAction
