/*
 * Handles the admin requests for business rules on service desk requests. It lists rules grouped
 * by trigger, builds the rule page, saves, deletes, enables, disables and reorders rules, and
 * answers a contact search. execute dispatches on the action parameter. A save parses the posted
 * items JSON in getJsonMap, rejects duplicate names, and has createBusinessRuleDO rebuild the
 * rule's trigger link, select query, field-setting rows and notification rows inside one user
 * transaction. Loading goes the other way: getRuleJson runs one joined query and turns the rows
 * back into details, criteria and action JSON. It uses the instance fields criteriaArray and
 * actionArray as accumulators, which setCriteriaContents and setActionValues append to.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Business Rule Action for the admin tab 
 */

public class BusinessRuleDefAction extends Action {
    private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
    /**
     * Fetched once in the constructor and reused by every handler served by this instance.
     */
    private ServiceDeskUtil sdUtil = null;
    private ResourcesUtil rUtil = null; 
	private StringUtil strUtil = new StringUtil();
	/**
	 * Holds criteria entries only while getRuleJson runs: getRuleJson replaces it with a new array
	 * for each rule it loads, and setJsonValues appends to it.
	 */
	private JSONArray criteriaArray = null;
	/**
	 * Holds action entries while getRuleJson runs: it is replaced for each loaded rule and filled
	 * through setActionValues, then stored under the action key of the result.
	 */
	private JSONArray actionArray = null;
    /**
     * Both utility singletons are looked up here, so a failure to obtain either one makes
     * construction of the action itself fail.
     */
    public BusinessRuleDefAction() throws Exception{
        sdUtil = ServiceDeskUtil.getInstance();
        rUtil = ResourcesUtil.getInstance();
    }
    
    /**
     * To map business rule actions for Admin tab
     */
    
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception {
    	// The resource bundle is resolved per request, so every message below uses the caller's
    	// locale. tabName is set before the permission check, so it is on the request even when
    	// AuthError is returned.
    	ResourceBundle rBundle = rUtil.getResourceBundle(request);		
    	request.setAttribute("tabName", rBundle.getString("sdp.header.admin"));
    	// Only users holding the SDAdmin permission reach any branch below; everyone else is
    	// forwarded to AuthError before any rule data is read or written.
    	if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin")) {
        	 return mapping.findForward("AuthError");
         }
        String userName = (String)request.getSession().getAttribute("loginName");
        Long departmentID = sdUtil.getDepartmentID(request); 
        // action selects the handler. A missing or unknown value matches no branch and falls
        // through to the final ruleList forward, without any list data placed on the request.
        String action = request.getParameter("action");
        logger.log(Level.INFO,"Action is : {0}",action);
        request.setAttribute("task", "rule");
        // An exception that escapes a branch is logged by the outer catch, and the request still
        // ends at ruleList. Branches that write a plain-text response close the writer and return
        // a null forward instead of a page.
        try{
            if ("showBusinessRule".equals(action)) {
            	// Fills triggerMap and rulesMap on the request before the list page is shown.
            	showBusinessRules(departmentID,request);
            	return mapping.findForward("ruleList");
			}
			else if ("new_rule".equals(action)) {
				// A failure while building the page fields is only logged; the rule page is still
				// returned, possibly without its select maps.
				try{
					setFields(departmentID,request);
				}
				catch(Exception e){
					logger.log(Level.SEVERE,"Exception while trying to get the list of business rules in setForBusinessRule.",e);
				}
				return mapping.findForward("rulePage");				 
			}
			else if ("getContacts".equals(action)) {
				// Answers an autocomplete lookup with an HTML list fragment. respValue stays null
				// when no search text is given and is then sent as the literal false.
				String respValue = null;
				try {					
					String str_ids = request.getParameter("ids");
					String searchVal = request.getParameter("search");
					Criteria crit = null;
					// ids lists users already chosen on the page. Blank entries from doubled or
					// leading commas are dropped; for example ",5,,7" splits to "", "5", "", "7"
					// and keeps 5 and 7. The remainder becomes a NOT IN filter, so chosen users
					// are not offered again.
					if (str_ids != null && !"".equals(str_ids)) {
						String[] ids = str_ids.split(",");
						if (ids.length > 0) {
							ArrayList<String> list = new ArrayList<String>();
							for (String s : ids) {
								if (!"".equals(s)) {
									list.add(s);
								}
							}
							ids = list.toArray(new String[list.size()]);
							crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), ids, QueryConstants.NOT_IN);
						}
					}
					// The search text is trimmed, and whitespace-only text runs no lookup at all.
					if (searchVal != null && !"".equals(searchVal.trim())) {
						respValue = sdUtil.getMatchingContact(searchVal.trim(), request, "BRContacts", crit);
					}
					// An empty list fragment from getMatchingContact is replaced by a single
					// localized no-matches item, so the page always has something to show.
					if (respValue != null && respValue.equals("<ul><li></li></ul>")) {
						respValue = "<ul><li>"+rBundle.getString("scp.common.nomatchesfound")+"</li></ul>";
					}
				} catch (Exception dae) {
					logger.log(Level.INFO, "Excpetion while trying to get Contacts." , dae);
				}
				// No search text and a failed lookup both end here with the literal false.
				if (respValue == null) {
					respValue = "false";
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(respValue);
				out.close();
				return mapping.findForward(null);
			}
            else if ("save_rule".equals(action)) {
            	// respValue stays false unless the whole save succeeds, and then becomes the
            	// rule's RULEID. typeInfo and operation are reported to createMsgNPopulateErrorLog
            	// after a successful save: typeInfo becomes 2, and operation stays 2 for an update
            	// or becomes 1 for a new rule.
            	String respValue = "false";
            	boolean isUpdate = false;
            	boolean isSameName =false;
            	int typeInfo  = 1;
        		int operation = 2;
        		String cause  = "Not Defined";
        		Long ruleID = null;
            	String ruleName = "";
            	// The literal string null and an empty value are both treated as having no
            	// rule_id, which makes the save create a new rule.
            	String ruleIDStr = request.getParameter("rule_id");
				try {
					// rule_DO starts as an empty object for a new rule and is replaced by the
					// stored RuleDefinition data when an id is supplied.
					DataObject rule_DO = rUtil.getPersistenceRemote().constructDataObject();				
					try{
					 // The items payload is parsed before the transaction begins, so a malformed
					 // payload fails without any write.
					 HashMap jsonMap  = getJsonMap(request);
					 if (ruleIDStr != null && !"".equals(ruleIDStr) && !"null".equals(ruleIDStr)){
						 ruleID = new Long(ruleIDStr);
						 rule_DO = rUtil.getPersistenceRemote().get("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition","RULEID"),ruleID,QueryConstants.EQUAL));
						 logger.log(Level.FINE,"  rule_DO {0}",rule_DO);
						 // The stored name is kept for the audit entry written after the save.
						 if(rule_DO.containsTable("RuleDefinition")){
							ruleName = (String)rule_DO.getFirstValue("RuleDefinition","RULENAME");
						 	request.setAttribute("ruleName",(String)rule_DO.getFirstValue("RuleDefinition","RULENAME"));
						 }
					 	// isUpdate depends only on rule_id being present and numeric, not on a row
					 	// having been found.
					 	isUpdate =true;					 
					 }
					 // For an update, the rule's own id is excluded from the duplicate check, so
					 // saving a rule under its current name is accepted.
					 if(isUpdate){
						 isSameName =  checkDuplicateRuleName(jsonMap,departmentID,ruleIDStr);
					 }
					else {
						isSameName =  checkDuplicateRuleName(jsonMap,departmentID,null);
					}
				 // A clash answers with the text samename and returns before the transaction
				 // starts, so nothing is written.
				 if(isSameName){
					response.setCharacterEncoding("UTF-8");
        		 	response.setContentType("text/plain");
    				PrintWriter out = response.getWriter();
    					out.print("samename");
               			out.close();
         			 return mapping.findForward(null);
				  }
			    // Everything up to the commit runs after begin. That includes the child-row
			    // deletes, the select-query insert and any new trigger row made inside
			    // createBusinessRuleDO. The catch below calls ServiceDeskUtil.rollback before
			    // rethrowing.
			    rUtil.getUserTransaction().begin();
				rule_DO = createBusinessRuleDO(rule_DO,departmentID,request,jsonMap);
				if(isUpdate){
					rUtil.getPersistenceRemote().update(rule_DO);
					typeInfo  = 2;
				} else {
					// A new rule's RULEID is read back from the object returned by add, picking
					// the RuleDefinition row by the submitted name.
					DataObject newRuleObj = rUtil.getPersistenceRemote().add(rule_DO);
					HashMap<String, String> detailsMap = (HashMap<String, String>) jsonMap.get("detailsMap");
					ruleName = detailsMap.get("name");
					Criteria crit = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleName, QueryConstants.EQUAL);
					ruleID = (Long) newRuleObj.getValue("RuleDefinition", "RULEID", crit);
					typeInfo  = 2;
					operation = 1;
				}
	    		rUtil.getUserTransaction().commit();
	    	}
			catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Rule.");
					cause = e.toString();
				// Rethrowing skips the audit entry and success message below. The outer catch then
				// turns the failure into a user-facing message.
				throw e;
			}
				  // The audit entry records the rule id as posted, its name, and the operation and
				  // result codes set above.
				  HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
				  errMsgMap.put("id", ruleIDStr);
				  errMsgMap.put("name", ruleName);
				  errMsgMap.put("module", "Admin");
				  errMsgMap.put("subModule", "Business Rule");
				  errMsgMap.put("probCause", cause);
				  errMsgMap.put("operation", operation);
				  errMsgMap.put("typeOfInfo", typeInfo);
				  ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		    	ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(rBundle.getString("sdp.admin.common.add.success"), rBundle.getString("sdp.admin.common.rule")));
				// The response body is the RULEID read from rule_DO's RuleDefinition row.
				Row respRow = rule_DO.getRow("RuleDefinition");
				respValue = (((Long)respRow.get("RULEID"))).toString();
	    	}
    			catch (Exception dae) {
		    	logger.log(Level.INFO, "Excpetion while trying to add new Rule." , dae);
		    	// checkParentCategory leaves a specific text in mappingException before it throws.
		    	// That text is shown instead of the generic failure message.
		    	String mappingException = ((String)request.getAttribute("mappingException"));
		    	if (mappingException != null) {
		    		ServiceDeskUtil.addFailureMessage(request, mappingException, true);
		    	}
		    	else {
		    	String message = MessageFormat.format(rBundle.getString("sdp.admin.common.add.failure.defaulterror"), rBundle.getString("sdp.admin.common.rule"));
		    	logger.log(Level.SEVERE, message, dae);
            	ServiceDeskUtil.addFailureMessage(request, message, true);
		    	}
			}		 
    		response.setCharacterEncoding("UTF-8");
	 		response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(respValue);
		   		out.close();
			 return mapping.findForward(null);		
			}
			else if ("disable_rule".equals(action)) {
				// The response is the rule's new ISENABLED value as true or false. It is the
				// literal null when no rule_id is given or the toggle throws.
				String respValue = "null";
				
				String ruleIDStr = request.getParameter("rule_id");
				try {
					if (ruleIDStr !=null && !"".equals(ruleIDStr.trim())){
						Long ruleID = new Long (ruleIDStr);
						Boolean updatedVal = enableOrDisableRule(ruleID, request);
						respValue = updatedVal.toString();
					}
				} catch (Exception dae) {
					ServiceDeskUtil.rollback("Excpetion while trying to disable/Enabling Rule.");
					logger.log(Level.INFO, " Excpetion while trying to disable/Enabling Rule." , dae);
				}
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(respValue);
				out.close();
				return mapping.findForward(null);
			 }
			else if ("delete_rule".equals(action)) {
				
				String errorType="Success";
				
				String ruleIDStr = request.getParameter("rule_id");
				String errLogMsg = "Error while associating group email id";
				// rule_id is parsed before the try block, so a missing or non-numeric id throws
				// here and is handled by the outer catch, which forwards to ruleList.
				Long ruleID = new Long (ruleIDStr);
				
				String ruleName = "";
				int typeInfo  = 1;
				String cause  = "Not Defined";
				
				try {					
					if (ruleIDStr !=null && !"".equals(ruleIDStr.trim())){

						Criteria del_crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.EQUAL);
						DataObject ruleDO = rUtil.getPersistenceRemote().get("RuleDefinition", del_crit);
						// The name is read before the delete, so the audit entry can still name
						// the rule afterwards.
						ruleName = (String) ruleDO.getValue("RuleDefinition", "RULENAME", del_crit);
						if(ruleDO.containsTable("RuleDefinition")){
							// Only the RuleDefinition delete by RULEID runs inside this
							// transaction.
							rUtil.getUserTransaction().begin();
							rUtil.getPersistenceRemote().delete(del_crit);
							rUtil.getUserTransaction().commit();
							
							typeInfo = 2;
							// The list is rebuilt after the commit, so the page returned below no
							// longer shows the deleted rule.
							showBusinessRules(departmentID, request);
							ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(rBundle.getString("sdp.admin.common.delete.success"), rBundle.getString("sdp.admin.common.rule")));
						}
					}
				
				} catch (Exception dae) {
				    ServiceDeskUtil.rollback("Exception while rolling back transaction, delete Rule.");
			    	String message = MessageFormat.format(rBundle.getString("sdp.admin.common.delete.failure.defaulterror"), rBundle.getString("sdp.admin.common.rule"));
			    	logger.log(Level.SEVERE, message, dae);
			    	ServiceDeskUtil.addFailureMessage(request, message, true);
				
					errorType="Exception";
					
					cause = dae.toString();
				}
				// Written on success and failure alike. operation is 3, typeInfo is 2 only after a
				// committed delete, and cause holds the exception text when the delete failed.
				HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
				errMsgMap.put("id", ruleIDStr);
				errMsgMap.put("name", ruleName);
				errMsgMap.put("module", "Admin");
				errMsgMap.put("subModule", "Business Rule");
				errMsgMap.put("probCause", cause);
				errMsgMap.put("operation", 3);
				errMsgMap.put("typeOfInfo", typeInfo);
				ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
				
				request.setAttribute("errorType",errorType);
				return mapping.findForward("ruleListPage");
			}
			else if ("en_dis_rule".equals(action)) {
				
				// Performs the same toggle as disable_rule but answers with the reloaded list
				// page. The message follows the new state: true means the rule is now enabled.
				String errorType="Success";
				String ruleIDStr = request.getParameter("rule_id");
				try {					
					if (ruleIDStr !=null && !"".equals(ruleIDStr.trim())){
						Long ruleID = new Long (ruleIDStr);
						Boolean updatedVal = enableOrDisableRule(ruleID, request);
						showBusinessRules(departmentID, request);
						
						String msg = rBundle.getString("scp.admin.rule.enablemsg");
						if (!updatedVal) {
							msg = rBundle.getString("scp.admin.rule.disablemsg");
						}
						ServiceDeskUtil.addSuccessMessage(request, msg);
					}
				} catch (Exception dae) {
			    	ServiceDeskUtil.rollback("Exception while rolling back transaction, delete Rule.");
			    	String message = MessageFormat.format(rBundle.getString("sdp.admin.common.delete.failure.defaulterror"), rBundle.getString("sdp.admin.common.rule"));
			    	logger.log(Level.SEVERE, message, dae);
			    	ServiceDeskUtil.addFailureMessage(request, message, true);
					errorType="Exception";
				}
				
				request.setAttribute("errorType",errorType);
				return mapping.findForward("ruleListPage");								
			}
			else if ("edit_rule".equals(action)) {
				// setFields runs first because it fills the field, condition and action maps used
				// by the rule page.
				setFields(departmentID,request);
				try{				
					String ruleIDStr = request.getParameter("rule_id");
					if (ruleIDStr !=null && !"".equals(ruleIDStr.trim())){
						Long ruleID = new Long (ruleIDStr);
						// mainJson holds the rule's details, criteria and action arrays for the
						// page to fill its form. If loading throws, ruleIDStr is set to false
						// instead.
						JSONObject mainJson = getRuleJson(ruleID,request);
						request.setAttribute("mainJson",mainJson);
						request.setAttribute("ruleIDStr",ruleIDStr);
					}
				}
				catch(Exception e){
					request.setAttribute("ruleIDStr","false");
					logger.log(Level.SEVERE,"Exception while trying to edit business rules .",e);
				}					
				logger.log(Level.INFO,"Sucessfuly Returning after Edit Page  ");
				return mapping.findForward("rulePage");				
			}
			else if ("save_order".equals(action)) {
					// sortorder lists rule ids in their new order, and the rule at position j gets
					// ORDERID j+1. For example "12,7,30" gives rule 12 order 1, rule 7 order 2 and
					// rule 30 order 3.
					String errLogMsg = "Error while reordering business rules";
					int typeInfo = 1;
					String respValue = "false";
				try{					
					String sortorder = request.getParameter("sortorder");				
					if(sortorder!=null && !"".equals(sortorder.trim())){
						String[] rule_Ids = sortorder.split(",");
						int len = rule_Ids.length;
						// With a single id nothing is updated, but respValue still becomes true
						// below, while errLogMsg and typeInfo keep their initial values.
						if (rule_Ids != null && len>1) {
							Long[] ruleIds = new Long[len];
							for (int i = 0; i < len; i++) {
								ruleIds[i] = Long.valueOf(rule_Ids[i]);
							}
							// All trigger rows for the listed rules are fetched in one query. Each
							// row is then picked out of that object by RULEID and changed in
							// memory, and a single update call writes them all.
							DataObject triggerDO = rUtil.getPersistenceRemote().get("Rule_Triggers",new Criteria(Column.getColumn("Rule_Triggers","RULEID"), ruleIds,QueryConstants.IN));
							for (int j = 0; j < len; j++) {
									Row trigger_Row = triggerDO.getRow("Rule_Triggers", new Criteria(Column.getColumn("Rule_Triggers","RULEID"), ruleIds[j], QueryConstants.EQUAL));
									Long orderId = new Long(j + 1);
									trigger_Row.set("ORDERID", orderId);
									triggerDO.updateRow(trigger_Row);
							}
							rUtil.getPersistenceRemote().update(triggerDO);
							errLogMsg = "Business rule reordered";
							typeInfo = 2;
						}	
					respValue ="true";
					logger.log(Level.INFO,"Sucessfuly Returning after saving Order");
					}	
					 }		
				catch(Exception e){					
					logger.log(Level.INFO,"Exception while trying to set order of BusinessRules." ,e);
				}
				// The system log entry is written whether or not the reorder succeeded.
				sdUtil.populateSystemLog("Admin", "Business Rule", errLogMsg, "Not Defined", typeInfo, 2);
				response.setCharacterEncoding("UTF-8");
   				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(respValue);
           			out.close();
           	 return mapping.findForward(null);	
            }
        }
        catch(Exception e){
        logger.log(Level.SEVERE," Excpetion while trying to show the Business Rule Page.",e);
        }        
    // Reached by unknown actions and by any branch whose exception reached the outer catch.
    return mapping.findForward("ruleList");
    }
    
	/**
	 * Groups the department's rules by trigger for the list page. triggerMap keeps insertion order
	 * and maps a localized trigger label to a list of rule ids. rulesMap maps each rule id to its
	 * full JSON from getRuleJson.
	 */
	private void showBusinessRules(Long deptID,HttpServletRequest request) throws Exception {
		ResourceBundle rBundle = rUtil.getResourceBundle(request);
		// The select maps are set first, so the list page can translate the codes inside each
		// rule's JSON.
		setDefaultFields(deptID, request);
		
		DataObject triggerDO = WorkOrderUtil.getInstance().getRuleListDataObject(deptID);
		LinkedHashMap triggerMap = new LinkedHashMap();
		Long prevVal = null;
		HashMap rulesMap = new HashMap();
		if (triggerDO.containsTable("Rule_Triggers")) {
			Iterator trigger_It = triggerDO.getRows("Rule_Triggers");
			ArrayList c_ruleIds = new ArrayList();
			ArrayList e_ruleIds = new ArrayList();
			ArrayList u_ruleIds = new ArrayList();	
			// Created and edited rules each share one list across the whole loop. A last-updated
			// list restarts whenever the hours value differs from the previous last-updated row.
			// Rows with hours 4, 4, 8 in that order give a 4-hour entry with two rules and an
			// 8-hour entry with one. If an hours value comes back after a change, its entry is
			// replaced by the new list.
			while (trigger_It.hasNext()) {
				Row trigger_Row  = (Row)trigger_It.next();
				Long triggerId = (Long)trigger_Row.get("TRIGGERID");
				Long orderId = (Long)trigger_Row.get("ORDERID");
				Long ruleID = (Long)trigger_Row.get("RULEID");
				// The trigger's ACTION is looked up inside the same DataObject returned by
				// getRuleListDataObject, by the row's TRIGGERID.
				String trig_action = (String) triggerDO.getValue("TriggerActions", "ACTION",new Criteria(Column.getColumn("TriggerActions", "TRIGGERID"), triggerId, QueryConstants.EQUAL));
				if ("REQ_CREATE".equals(trig_action)) {
					c_ruleIds.add(ruleID);
					// put is repeated with the same list object on every match. Re-putting a key
					// does not move it in a LinkedHashMap, so the entry's position is fixed by the
					// first rule seen for that trigger.
					triggerMap.put(rBundle.getString("scp.admin.rule.trigger.created"), c_ruleIds);
			    }
				else if ("REQ_EDIT".equals(trig_action)) {
					e_ruleIds.add(ruleID);
					triggerMap.put(rBundle.getString("scp.admin.rule.trigger.edited"), e_ruleIds);
				 }
				else if ("REQ_LASTUPDATED".equals(trig_action)) {
					Long hours = (Long) triggerDO.getValue("TriggerActions", "TRIGGER_HOURS", new Criteria(Column.getColumn("TriggerActions","TRIGGERID"), triggerId, QueryConstants.EQUAL));
					 String updateStr = MessageFormat.format(rBundle.getString("scp.admin.rule.trigger.lastupdated2"), hours.toString());
					 
					 if (!hours.equals(prevVal)) {
						 u_ruleIds = new ArrayList();
					 }								
					 u_ruleIds.add(ruleID);
				     triggerMap.put(updateStr, u_ruleIds);
				     prevVal = hours;
				}
				// Each listed rule costs a separate joined query through getRuleJson.
				JSONObject mainJson = getRuleJson(ruleID, request);
				rulesMap.put(ruleID, mainJson);
			}
		}
		request.setAttribute("triggerMap", triggerMap);
		request.setAttribute("rulesMap", rulesMap);
	}
	
	/**
	 * Copies field-setting actions from the posted action array into one row. With isProduct true
	 * only PRODUCTID is filled, for Rule_WO. With false the Rule_WOStates columns are filled, and
	 * checkParentCategory then reconciles category, subcategory and item.
	 */
	private Row getWOActionRules(Row row,JSONArray jsonArray,HttpServletRequest request,boolean isProduct)throws Exception{
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = (JSONObject) jsonArray.get(i);
			// Field-setting actions carry at most "selact", "values" and "names". Notification
			// actions also carry "sub", "msg" and "owner". Entries are told apart only by key
			// count: this method takes up to three keys, and getNotificationActionRules takes
			// more than two.
			if (json.length() <= 3) {
				row = setWOActionValues(row, json, isProduct);
			}
		}
		if (!isProduct) {
			row = checkParentCategory(row, request);	
		}
		logger.log(Level.FINE,"  getWOActionRules Leaving::::: {0}",row);
		return row;
	}
	
	/**
	 * Makes the category chain of a Rule_WOStates row agree with the definition tables. A parent
	 * that is set must match what the database records for a child that is set; otherwise
	 * mappingException is set and an exception aborts the save. A parent that is missing is filled
	 * in from the child.
	 */
	private Row checkParentCategory(Row row, HttpServletRequest request)throws Exception {
		Integer category = (Integer) row.get("CATEGORYID");
		Integer subcategory = (Integer) row.get("SUBCATEGORYID");
		Integer item = (Integer) row.get("ITEMID");
		// Both criteria are built before checking for nulls. Each one is used only in branches
		// where its id is set.
		Criteria crit1 = new Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"), subcategory,QueryConstants.EQUAL);
		Criteria crit2 = new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), item, QueryConstants.EQUAL);
		// Category set: a subcategory must belong to it, and an item must belong to that
		// subcategory. A category and item without a subcategory is rejected outright.
		if (category != null) {
			if (subcategory != null) {
				Integer dbCategory = (Integer) (DBUtilities.getInstance().getResultObject("SubCategoryDefinition", crit1, "CATEGORYID"));
				if (dbCategory.intValue() != category.intValue()) {
					request.setAttribute("mappingException", "Category->Sub category mapping is not proper");
					throw new Exception("Mapping Not Available");
				} else if (item != null) {
					Integer dbSubCategory = (Integer) (DBUtilities.getInstance().getResultObject("ItemDefinition", crit2, "SUBCATEGORYID"));
					if (dbSubCategory.intValue() != subcategory.intValue()) {
						request.setAttribute("mappingException",   "Sub category->Item mapping is not proper");
						throw new Exception("Mapping Not Available");
					}
				}

			} else if (item != null) {
				request.setAttribute("mappingException","Category -> Sub category->Item mapping is not proper");
				throw new Exception("Mapping Not Available");
			}
		} else if (subcategory != null) {
			if (item != null) {
				Integer dbSubCategory = (Integer) (DBUtilities.getInstance().getResultObject("ItemDefinition", crit2,
						"SUBCATEGORYID"));
				if (dbSubCategory.intValue() != subcategory.intValue()) {
					request.setAttribute("mappingException",
							"Sub category->Item mapping is not proper");
					throw new Exception("Mapping Not Available");
				}
				Integer dbCategory = (Integer) (DBUtilities.getInstance().getResultObject("SubCategoryDefinition",
						crit1, "CATEGORYID"));
				row.set("CATEGORYID", dbCategory);
			} else {
				Integer dbCategory = (Integer) (DBUtilities.getInstance().getResultObject("SubCategoryDefinition",
						crit1, "CATEGORYID"));
				row.set("CATEGORYID", dbCategory);
			}
		}else if(item != null) {
			Integer dbSubCategory = (Integer) (DBUtilities.getInstance().getResultObject("ItemDefinition", crit2,
			"SUBCATEGORYID"));
			Criteria crit = new Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"), dbSubCategory,QueryConstants.EQUAL);
			Integer dbCategory = (Integer) (DBUtilities.getInstance().getResultObject("SubCategoryDefinition",crit, "CATEGORYID"));
			row.set("SUBCATEGORYID", dbSubCategory);
			row.set("CATEGORYID", dbCategory);
		}
		return row;
	}
    
	/**
	 * Maps one action entry onto a column: selact is the numeric action code and values is the
	 * chosen id. For example {selact:"9", values:"3"} sets PRIORITYID to 3 when filling
	 * Rule_WOStates and is ignored for Rule_WO. An empty or "null" selact gives code -1, and codes
	 * of 200 and above, the notification codes, leave the row unchanged.
	 */
	private Row setWOActionValues(Row row, JSONObject json, boolean isProduct) throws Exception {
		String selAction = null;
		String value = null;
		if (json.has("selact")) {
			selAction = json.getString("selact");
		}
		if (json.has("values")) {
			value = json.getString("values");
		}
		int prop = -1;
		if (selAction != null && !"".equals(selAction) && !"null".equals(selAction)) {
			prop = new Integer(selAction).intValue();
		}
		// Code 35 is the only one applied to the product row; every code in the switch below
		// applies only to the non-product row.
		if (prop == 35 && value != null && isProduct) {
			row.set("PRODUCTID", new Integer(value));
		} else if (prop > 0 && prop < 200 && value != null && !isProduct) {
			// Each column is parsed with the type getRuleJson later casts it to: Integer for
			// priority, category, level, status, subcategory and item, and Long for queue,
			// technician and template. A code not listed here is ignored.
			switch (prop) {
			case 9: {
				row.set("PRIORITYID", new Integer(value));
				break;
			}
			case 10: {
				row.set("CATEGORYID", new Integer(value));
				break;
			}
			case 11: {
				row.set("LEVELID", new Integer(value));
				break;
			}
			case 13: {
				row.set("STATUSID", new Integer(value));
				break;
			}
			case 14: {
				row.set("QUEUEID", new Long(value));
				break;
			}
			case 15: {
				row.set("TECHNICIANID", new Long(value));
				break;
			}
			case 33: {
				row.set("SUBCATEGORYID", new Integer(value));
				break;
			}
			case 34: {
				row.set("ITEMID", new Integer(value));
				break;
			}			
			case 36: {
				row.set("ACCOUNTID", new Integer(value));
				break;
			}
			case 199: {
				row.set("TEMPLATEID", new Long(value));
				break;
			}
			}
		}

		return row;
	}
  
	/**
	 * Builds one query that loads a rule with everything getRuleJson reads. That covers the
	 * trigger and its action, the select-query link, the field rows, notification rows with their
	 * recipients, and the display names of each referenced status, priority, category,
	 * subcategory, item, level, queue, technician, product and account.
	 */
	private SelectQueryImpl createRuleSelectQuery(Long ruleID) {
		
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleDefinition"));
		Criteria criteria = new Criteria(Column.getColumn("RuleDefinition","RULEID"), ruleID, QueryConstants.EQUAL);
		String[] joinCol11 = { "RULEID" };
		String[] joinCol12 = { "RULEID" };
		// Rule_WOStates, Rule_Triggers, Rule_WOFields and Rule_SelectQuery are inner joins, so a
		// rule lacking any of them returns no RuleDefinition row and getRuleJson gives an empty
		// object. createBusinessRuleDO writes all four whenever it finds a trigger.
		Join join1 = new Join("RuleDefinition", "Rule_WOStates", joinCol11,joinCol12, Join.INNER_JOIN);
		sqi.addJoin(join1);
		
		
		String[] trig_RuleID = { "RULEID" };
		String[] trig_action_id = { "TRIGGERID" };
		
		String[] esc_id = { "ESCALATETOID" };
			
		Join join_trig = new Join("RuleDefinition", "Rule_Triggers", joinCol11,trig_RuleID, Join.INNER_JOIN);
		sqi.addJoin(join_trig);
		Join join_trig_action = new Join("Rule_Triggers", "TriggerActions",trig_action_id, trig_action_id, Join.LEFT_JOIN);
		sqi.addJoin(join_trig_action);
		Join join_Notification = new Join("RuleDefinition", "Rule_Notifications", joinCol11,trig_RuleID, Join.LEFT_JOIN);
		sqi.addJoin(join_Notification);
		Join join_Escalation = new Join("Rule_Notifications", "EscalateToN", esc_id,
				esc_id, Join.LEFT_JOIN);
		sqi.addJoin(join_Escalation);
		String[] join_userId1 = { "USERID" };
		String[] join_userId2 = { "USER_ID" };
		
		// AaaUser is joined twice. The alias supportRep, reached through EscalateToN, supplies
		// notification recipients. The plain table name, reached through HelpDeskCrew, supplies
		// the technician. getRuleJson reads recipient names from supportRep for that reason.
		Join join_AaaUser = new Join("EscalateToN", "AaaUser", join_userId1,
				join_userId2, "EscalateToN", "supportRep", Join.LEFT_JOIN);
		sqi.addJoin(join_AaaUser);
		
		
		String[] joinCol22 = { "RULEID" };
		Join join2 = new Join("RuleDefinition", "Rule_WOFields", joinCol11,joinCol22, Join.INNER_JOIN);
		sqi.addJoin(join2);
		
		String[] joinCol42 = { "RULEID" };
		Join join4 = new Join("RuleDefinition", "Rule_SelectQuery", joinCol11,joinCol42, Join.INNER_JOIN);
		sqi.addJoin(join4);

		String[] joinCol51 = { "STATUSID" };
		String[] joinCol52 = { "STATUSID" };
		Join join5 = new Join("Rule_WOStates", "StatusDefinition", joinCol51,joinCol52, Join.LEFT_JOIN);
		sqi.addJoin(join5);
		
		String[] joinCol61 = { "PRIORITYID" };
		String[] joinCol62 = { "PRIORITYID" };
		Join join6 = new Join("Rule_WOStates", "PriorityDefinition",joinCol61, joinCol62, Join.LEFT_JOIN);
		sqi.addJoin(join6);
		
		String[] joinCol71 = { "CATEGORYID" };
		String[] joinCol72 = { "CATEGORYID" };
		Join join7 = new Join("Rule_WOStates", "CategoryDefinition",joinCol71, joinCol72, Join.LEFT_JOIN);
		sqi.addJoin(join7);

		String[] joinCol71a = { "SUBCATEGORYID" };
		String[] joinCol72b = { "SUBCATEGORYID" };
		Join join7a = new Join("Rule_WOStates", "SubCategoryDefinition",joinCol71a, joinCol72b, Join.LEFT_JOIN);
		sqi.addJoin(join7a);
		
		String[] joinCol71c = { "ITEMID" };
		String[] joinCol72d = { "ITEMID" };
		Join join7b = new Join("Rule_WOStates", "ItemDefinition",joinCol71c, joinCol72d, Join.LEFT_JOIN);
		sqi.addJoin(join7b);
		
		String[] joinCol81 = { "LEVELID" };
		String[] joinCol82 = { "LEVELID" };
		Join join8 = new Join("Rule_WOStates", "LevelDefinition",joinCol81, joinCol82, Join.LEFT_JOIN);
		sqi.addJoin(join8);
		
		String[] joinCol91 = { "QUEUEID" };
		String[] joinCol92 = { "QUEUEID" };
		Join join9 = new Join("Rule_WOStates", "QueueDefinition",joinCol91, joinCol92, Join.LEFT_JOIN);
		sqi.addJoin(join9);
		
		String[] joinCol101 = { "TECHNICIANID" };
		String[] joinCol102 = { "TECHNICIANID" };
		Join join10 = new Join("Rule_WOStates", "HelpDeskCrew",joinCol101, joinCol102, Join.LEFT_JOIN);
		sqi.addJoin(join10);
		
		String[] joinCol111 = { "TECHNICIANID" };
		String[] joinCol112 = { "USER_ID" };
		Join join11 = new Join("HelpDeskCrew", "AaaUser",joinCol111, joinCol112, Join.LEFT_JOIN);
		sqi.addJoin(join11);
		
		String[] joinCol122 = { "RULEID" };
		Join join12 = new Join("RuleDefinition", "Rule_WO", joinCol11, joinCol122,Join.LEFT_JOIN);
		sqi.addJoin(join12);
		
		String[] joinCol131 = { "PRODUCTID" };
		String[] joinCol132 = { "COMPONENTID" };
		// The product chosen in Rule_WO is matched by its PRODUCTID against ComponentDefinition's
		// COMPONENTID.
		Join join13 = new Join("Rule_WO", "ComponentDefinition",joinCol131, joinCol132, Join.LEFT_JOIN);
		sqi.addJoin(join13);
		
		
		String[] joinCol71b = { "ACCOUNTID" };
		String[] joinCol72ab = { "ORG_ID" };
		Join join71b = new Join("Rule_WOStates", "AaaOrganization", joinCol71b,joinCol72ab, Join.LEFT_JOIN);
		sqi.addJoin(join71b);
		
		sqi.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_Triggers", "*"));
		sqi.addSelectColumn(Column.getColumn("TriggerActions", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_Notifications", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_SelectQuery", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_WOFields", "*"));
		
		sqi.addSelectColumn(Column.getColumn("Rule_WOStates", "*"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
		sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
		sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
		sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));

		sqi.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
		sqi.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

		sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
		sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
		
		sqi.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
		sqi.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));

		sqi.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
		sqi.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));

		
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		
		sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));

		sqi.addSelectColumn(Column.getColumn("HelpDeskCrew", "TECHNICIANID"));
		
		sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));
		sqi.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));
		
		sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sqi.addSelectColumn(Column.getColumn("Rule_WO", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("supportRep", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("supportRep", "FIRST_NAME"));
        // A null ruleID leaves the query without a filter.
        if(ruleID!=null && criteria !=null){
		sqi.setCriteria(criteria);
         }
		return sqi;
	}   

/**
 * Flattens a criteria tree into criteriaArray from left to right. Each leaf is stored with the
 * joining word of the node that links it to what came before. A node's own operator wins, the left
 * branch is walked with comp null, and the right branch inherits the current word. For example (A
 * and B) or C stores A with and, B with and, and C with or, when leaves carry no operator of their
 * own.
 */
private void setCriteriaContents(Criteria queryCriteria,HttpServletRequest request,String comp)throws Exception{         
    Criteria right_criteria = queryCriteria.getRightCriteria();
    Criteria left_criteria = queryCriteria.getLeftCriteria();
    if(queryCriteria.getOperator() != null){
         comp = queryCriteria.getOperator().toLowerCase().trim();
    }
    // The very first leaf has no preceding node, so it falls back to and.
    if (comp == null) {
		comp = "and";
	}    
	if (left_criteria == null && right_criteria == null) {
		setJsonValues(queryCriteria, comp,request);
	} else {
		if (left_criteria != null) {
			setCriteriaContents(left_criteria,request,null);
		}
	}
	if (right_criteria != null) {
		setCriteriaContents(right_criteria,request,comp);
	}
}	
    
  /**
   * Appends one action entry to actionArray. varArg[0] is the id or comma-joined id list and
   * varArg[1] the display names; both must be passed, since varArg[1] is read unconditionally. An
   * optional map in varArg[2] contributes its sub, msg and owner keys only when they are non-null,
   * which keeps field actions at three keys or fewer.
   */
  private void setActionValues(String selact, Object... varArg)throws Exception {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("selact", selact);
		jsonObj.put("values", varArg[0]);
		if (varArg[1] != null) {
			String dispVals = (String) varArg[1];
			jsonObj.put("names", dispVals);
		}
		if (varArg.length > 2 && varArg[2] != null) {
			HashMap<String, String> notificationMap = (HashMap<String, String>) varArg[2];
			if (notificationMap.get("sub") != null) {
				jsonObj.put("sub", notificationMap.get("sub"));
			}
			if (notificationMap.get("msg") != null) {
				jsonObj.put("msg", notificationMap.get("msg"));
			}
			if (notificationMap.get("owner") != null) {
				jsonObj.put("owner", notificationMap.get("owner"));
			}
		}
		actionArray.put(jsonObj);
	}

	/**
	 * Converts one leaf criterion through getCriteriaJsonObject with its joining word and appends
	 * it to criteriaArray.
	 */
	private void setJsonValues(Criteria crit,String comp,HttpServletRequest request) throws Exception {
		JSONObject jsonObj = sdUtil.getCriteriaJsonObject(crit, comp, request);
		criteriaArray.put(jsonObj);
	}
	
	/**
	 * Returns the next ORDERID for a trigger. The rows are sorted by ORDERID descending and the
	 * first row read, so a trigger whose highest order is 5 yields 6; a trigger with no rules
	 * yields 1.
	 */
	private Long getOrderID(Long triggerID) throws Exception {
		Long orderId = new Long(1);
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("Rule_Triggers"));
		Criteria crit = new Criteria(Column.getColumn("Rule_Triggers","TRIGGERID"), triggerID,QueryConstants.EQUAL);
		SortColumn sc = new SortColumn(Column.getColumn("Rule_Triggers","ORDERID"), false);
		sqi.addSortColumn(sc);
		sqi.addSelectColumn(Column.getColumn("Rule_Triggers", "*"));
		sqi.setCriteria(crit);
		DataObject rule_DO = rUtil.getPersistenceRemote().get(sqi);
		if (rule_DO.containsTable("Rule_Triggers")) {
			Row row = rule_DO.getRow("Rule_Triggers");
			orderId = (Long) row.get("ORDERID");
			orderId = orderId + new Long(1);
		}
		return orderId;
	}
	
	/**
	 * Turns each notification action entry into rows added to rule_DO. Each entry gets an
	 * EscalateToMediator row, one EscalateToN row per recipient user id, and a Rule_Notifications
	 * row holding type, subject, cleaned HTML content and the send-to-owner flag. An entry needs
	 * selact, a non-empty subject and a non-empty values list, or it is skipped.
	 */
	private DataObject getNotificationActionRules(DataObject rule_DO,JSONArray jsonArray)throws Exception{
	logger.log(Level.INFO,"  getNotificationActionRules Enterting ");
			Object ruleID = null;
		 	// ruleID is null for a new rule, and then RULEID on each notification row is left
		 	// unset.
		 	if(rule_DO!= null && rule_DO.containsTable("RuleDefinition")){
		 		Row row = rule_DO.getRow("RuleDefinition");
		 		ruleID = row.get("RULEID");
		 	}
		 	boolean isContactEmail = false;
		 	boolean isContactSMS = false;
		 	for(int i = 0; i<jsonArray.length();i++){
		 		JSONObject json = (JSONObject) jsonArray.get(i);
                if(json.length() >2){
				String selAction = null;
				String values = null;
				String isOwner = null;
				String sub = null;
				String msg = null;
				if(json.has("selact")){
					selAction = json.getString("selact");
				}
				if(json.has("owner")){
					isOwner = json.getString("owner");
				}
				if(json.has("values")){
					values = json.getString("values");
				}
				if(json.has("sub")){
					sub = sdUtil.checkJSONStr(json.getString("sub"));					
				}
				if(json.has("msg")){
					msg = sdUtil.checkJSONStr(json.getString("msg"));					
				}
				if(selAction!=null && sub!= null && !"".equals(sub) && values!=null && !"".equals(values)){
				int selValInt = new Integer(selAction).intValue();
				// only one requester e-mail and one requester SMS notification is kept
				if ((!isContactEmail || selValInt !=205) && (!isContactSMS || selValInt !=206)) {
				// Codes 201 to 206 map to the six notification types. Lower codes are field
				// actions and are skipped here, and a code above 206 leaves notifType null.
				if(selValInt >200){
					String notifType = null;
					Boolean sendToUser = false;
					// Only the exact string true in owner sets SENDTOUSER.
					if("true".equals(isOwner)){
						sendToUser = true;
					}
					switch(selValInt){
						case 201 :notifType = "Technician_E-Mail";
								 break;
						case 202 :notifType = "Technician_SMS";
								 break;
						case 203 :notifType = "AccManager_E-Mail";
								 break;
					    case 204 :notifType = "AccManager_SMS";
								 break;
						case 205 :notifType = "Requester_E-Mail";
								  isContactEmail = true;
								 break;
					    case 206 :notifType = "Requester_SMS";
					    		isContactSMS = true;
								 break;
					}
					Vector notifyList = new Vector();
					notifyList = strUtil.makeVector(values, ",");
					if(notifyList.size()>0){
						// d0 is the owner placeholder that getRuleJson puts first in the list when
						// SENDTOUSER is set. It is removed so only real user ids become
						// EscalateToN rows; for example "d0,15,22" yields rows for 15 and 22.
						notifyList.remove("d0");
						Row escmedrow = new Row("EscalateToMediator");
						rule_DO.addRow(escmedrow);
						Object escID = null;					 	
						int userSize = notifyList.size();					
						// For requester types, or when d0 was the only id, no recipient rows are
						// added and escID stays null. The notification row then has no
						// ESCALATETOID, although a mediator row is still added.
						if(userSize >0 && !"Requester_E-Mail".equals(notifType) && !"Requester_SMS".equals(notifType)){
							escID = escmedrow.get("ESCALATETOID");
							for(int j=0;j<userSize;j++){
								logger.log(Level.FINE," USER_ID {0}",(String)notifyList.get(j));
								Row escalateToNRow = new Row("EscalateToN");
								// Each recipient row copies the new mediator row's ESCALATETOID,
								// so recipients and the notification row refer to the same
								// mediator.
								escalateToNRow.set("ESCALATETOID",escmedrow.get("ESCALATETOID")); 
								escalateToNRow.set("USERID",new Long((String)notifyList.get(j)));
								rule_DO.addRow(escalateToNRow);
							}
						}
						Row ruleNOF = new Row("Rule_Notifications");
						ruleNOF.set("RULEID",ruleID);      
		    			ruleNOF.set("ESCALATETOID",escID);
						ruleNOF.set("SENDTOUSER",sendToUser);
						ruleNOF.set("NOTIFICATIONTYPE",notifType);
						ruleNOF.set("SUBJECT",sub);
						msg = strUtil.getCleanHTML(msg);
						ruleNOF.set("CONTENT",msg);
						rule_DO.addRow(ruleNOF);
					}
				}
				}
				}
                }
		 	}
		    logger.log(Level.FINE,"  getNotificationActionRules Leaving ");
          return rule_DO;
    }
    
    
    /**
     * Parses the items parameter, an object whose keys details, criteria and action each hold an
     * array. The first details element becomes detailsMap, criteria becomes a select query through
     * getRuleSelectQuery, and action is kept as raw JSON. Other keys are ignored. A missing key
     * leaves its value null, and an empty detailsMap when details is missing.
     */
    private HashMap getJsonMap(HttpServletRequest request)throws Exception{
    	HashMap jsonMap = new HashMap();
    	String jsonString = request.getParameter("items");
		JSONObject jsonObject = new JSONObject(jsonString);
		Iterator i1 = jsonObject.keys();
		HashMap<String,String> detailsMap = new HashMap();
		SelectQueryImpl critSql = null;
		JSONArray actionJsonArray = null;
		while(i1.hasNext()){
			String catId = (String) i1.next();
			JSONArray catArr = jsonObject.getJSONArray(catId);
			if ("details".equals(catId)) {
			   JSONObject json = (JSONObject) catArr.get(0);
			   detailsMap = getDetailsMap(json);				
			}
			else if ("criteria".equals(catId)) {
				critSql = sdUtil.getRuleSelectQuery(catArr);				
			}
			else if ("action".equals(catId)) {
				actionJsonArray = catArr;				
			}
							
		}
		jsonMap.put("detailsMap", detailsMap);
		jsonMap.put("critSql", critSql);
		jsonMap.put("actionJsonArray", actionJsonArray);
    	return jsonMap;
    }
    
    
	/**
	 * Fills rule_DO with the rule row and all its child rows. When getTriggerID finds no trigger,
	 * nothing is changed and rule_DO is returned as passed. For an existing rule, the stored
	 * trigger link, select-query link, field rows and notification rows are deleted and rebuilt
	 * from the posted JSON.
	 */
	private DataObject createBusinessRuleDO(DataObject rule_DO,Long departmentID,HttpServletRequest request,HashMap jsonMap)throws Exception{
    				HashMap<String,String> detailsMap = (HashMap<String,String>) jsonMap.get("detailsMap");
    				SelectQueryImpl critSql =  (SelectQueryImpl) jsonMap.get("critSql");
    				JSONArray actionJsonArray =  (JSONArray) jsonMap.get("actionJsonArray");								    				
    				Long ruleID = null;
    				Row rule_Row = new Row("RuleDefinition");
                    if(rule_DO!= null && rule_DO.containsTable("RuleDefinition")){
					  rule_Row = rule_DO.getRow("RuleDefinition");
					  ruleID = (Long)rule_Row.get("RULEID");	
					}
                    Long triggerID = getTriggerID(detailsMap);
                    if(triggerID!=null){
                     	String overrideStr = detailsMap.get("override");
						String cascadeStr = detailsMap.get("cascade");
						Boolean isOverRide = false;
						Boolean isCascade = false;
						// Only the exact string true turns override or cascade on; any other
						// value, or a missing key, stores false.
						if("true".equals(overrideStr)){
							isOverRide = true;
						}
						if("true".equals(cascadeStr)){
							isCascade = true;
						}
						Long opHours = null;
						String opHoursStr =  detailsMap.get("ophours");
					 	// A blank or "null" ophours stores a null OPHOURS_TYPE, which getRuleJson
					 	// later reports as 1.
					 	if(opHoursStr !=null && !"".equals(opHoursStr.trim()) && !"null".equals(opHoursStr.trim()) ){
					 		opHours = new Long(opHoursStr);
					 	}
						rule_Row.set("RULENAME",detailsMap.get("name"));
						rule_Row.set("COMMENTS",detailsMap.get("desc"));
						rule_Row.set("ISOVERRIDE",isOverRide);
						rule_Row.set("ISCASCADE",isCascade);
						rule_Row.set("OPHOURS_TYPE",opHours);
						rule_Row.set("DEPARTMENTID",departmentID);
					   	if(ruleID !=null){
					   rule_DO.updateRow(rule_Row);
					   }
					   else{
					  	rule_DO.addRow(rule_Row);
					   }	
	                // The previous ORDERID is read before the trigger link is deleted, because
	                // that row is where it is stored. An edited rule therefore keeps its place
	                // even when its trigger changes.
	                Long previousOrderId = null;
	    			if(ruleID !=null){
	    			Criteria trigCrit = new Criteria(Column.getColumn("Rule_Triggers", "RULEID"), ruleID, QueryConstants.EQUAL);
	    			previousOrderId = (Long) DBUtilities.getInstance().getResultObject("Rule_Triggers", trigCrit, "ORDERID");
	    			rUtil.getPersistenceRemote().delete(trigCrit);	
	    			rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("Rule_SelectQuery","RULEID"), ruleID, QueryConstants.EQUAL));
	    			rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("Rule_WOStates","RULEID"), ruleID, QueryConstants.EQUAL));
	    			rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("Rule_WO","RULEID"), ruleID, QueryConstants.EQUAL));
	    			rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("Rule_WOFields","RULEID"), ruleID, QueryConstants.EQUAL));
	    			rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("Rule_Notifications","RULEID"), ruleID, QueryConstants.EQUAL));
	    			}
	    			
	    			Long orderId = null;
	    			logger.log(Level.INFO,"previousOrderId   : {0}",previousOrderId);
	    			// A new rule goes after the last rule already on its trigger.
	    			if (previousOrderId == null) {
	    				orderId = getOrderID(triggerID);
	    			} else {
	    				orderId = previousOrderId;
	    			}
					Row rule_trig_Row = new Row("Rule_Triggers");
					rule_trig_Row.set("RULEID", rule_Row.get("RULEID"));
					rule_trig_Row.set("TRIGGERID",triggerID);
					rule_trig_Row.set("ORDERID", orderId);
					rule_DO.addRow(rule_trig_Row);
	                    
						/*	
						 * Adding Select Query
						 */
						
						DataObject crit_DO = rUtil.getPersistenceRemote().constructDataObject();
						// The criteria query is stored as a record of its own first, and its
						// QUERYID is read back after the add so Rule_SelectQuery can link it to
						// the rule.
						Row row = QueryUtil.addSelectQueryIntoDO(critSql, crit_DO);
						rUtil.getPersistenceRemote().add(crit_DO);
						Long queryID = (Long)row.get("QUERYID");
						Row rule_Sq_Row = new Row("Rule_SelectQuery"); 
						rule_Sq_Row.set("RULEID",rule_Row.get("RULEID"));	 
						rule_Sq_Row.set("QUERYID",queryID);
						rule_DO.addRow(rule_Sq_Row);
						
						/*
						 * Rule_WOStates Define
						 */
						Row rule_WOS = new Row("Rule_WOStates");
						rule_WOS.set("RULEID",rule_Row.get("RULEID"));						
						// The same action array is read twice, once for Rule_WOStates and once for
						// Rule_WO, and each pass keeps only the codes that belong to that table.
						rule_WOS = getWOActionRules(rule_WOS,actionJsonArray,request,false);
						rule_DO.addRow(rule_WOS);
						
						/*
						 * Rule_WO 
						 */
						Row rule_WO = new Row("Rule_WO");
						rule_WO.set("RULEID",rule_Row.get("RULEID"));						
						rule_WO = getWOActionRules(rule_WO,actionJsonArray,request,true);
						rule_DO.addRow(rule_WO);
						
						/*
						 * Rule_WOFields
						 */
						Row rule_WOF = new Row("Rule_WOFields");
						// This row carries only RULEID, but it must exist, because
						// createRuleSelectQuery joins Rule_WOFields with an inner join.
						rule_WOF.set("RULEID",rule_Row.get("RULEID"));						
						rule_DO.addRow(rule_WOF);
						
						/*
						 * Rule_Notifications
						 */						
                		rule_DO = getNotificationActionRules(rule_DO,actionJsonArray);	
                    }				 
        return rule_DO;
  }

    
    /**
     * Copies the known detail keys through checkJSONStr. Keys absent from the JSON are left out,
     * so callers get null for them.
     */
    private HashMap<String,String> getDetailsMap(JSONObject json)throws Exception{
    	HashMap<String,String> detailsMap = new HashMap<String,String>();
		if(json.has("name")){
			detailsMap.put("name",sdUtil.checkJSONStr(json.getString("name")));							
		}
		if(json.has("desc")){
			detailsMap.put("desc",sdUtil.checkJSONStr(json.getString("desc")));							
		}
		if(json.has("trigger")){
			detailsMap.put("trigger",sdUtil.checkJSONStr(json.getString("trigger")));							
		}
		if(json.has("r_t_val")){
			detailsMap.put("r_t_val",sdUtil.checkJSONStr(json.getString("r_t_val")));							
		}
		if(json.has("override")){
			detailsMap.put("override",sdUtil.checkJSONStr(json.getString("override")));								
		}
		if(json.has("cascade")){
			detailsMap.put("cascade",sdUtil.checkJSONStr(json.getString("cascade")));								
		}
	  	if(json.has("ophours")){
			detailsMap.put("ophours",sdUtil.checkJSONStr(json.getString("ophours")));								
		}
		return detailsMap;
    }
    
    /**
     * Finds the TriggerActions row for the chosen trigger. A last-updated trigger needs an hours
     * value: without one this returns null, which makes createBusinessRuleDO skip the rule body.
     * With one, ACTION and TRIGGER_HOURS must both match, and the row is created when none exists.
     * For example, a first rule for 48 hours adds a row with TRIGGER_HOURS 48. Other triggers are
     * only looked up by ACTION.
     */
    private Long getTriggerID(HashMap<String,String> detailsMap )throws Exception{
    	String actionVal = detailsMap.get("trigger");
		String t_val = detailsMap.get("r_t_val");
		Long triggerID = null ;
		Long hoursVal = null ;
		Criteria crit = new Criteria(Column.getColumn("TriggerActions", "ACTION"), actionVal, QueryConstants.EQUAL);
		if (t_val != null && !"".equals(t_val) && "REQ_LASTUPDATED".equals(actionVal)) {
			 hoursVal = new Long(t_val);
			Criteria hoursCrit = new Criteria(Column.getColumn("TriggerActions", "TRIGGER_HOURS"), hoursVal,
					QueryConstants.EQUAL);
			crit = crit.and(hoursCrit);
		}
		else if ((t_val == null || "".equals(t_val)) && "REQ_LASTUPDATED".equals(actionVal)) {
			return triggerID;
		}
		triggerID = (Long) DBUtilities.getInstance().getResultObject("TriggerActions", crit, "TRIGGERID");			
		if(triggerID == null && "REQ_LASTUPDATED".equals(actionVal)){
		DataObject trigDO = rUtil.getPersistenceRemote().constructDataObject();
		   			Row trigRow = new Row("TriggerActions");
	   				trigRow.set("ACTION",actionVal);
	   				trigRow.set("TRIGGER_HOURS",hoursVal);
	   				trigDO.addRow(trigRow);
			rUtil.getPersistenceRemote().add(trigDO);
			// The new TRIGGERID is read from the row after the add.
			triggerID = (Long)trigRow.get("TRIGGERID");
		}    	
		return triggerID;
    }
 

	/**
	 * Publishes three ordered maps for the rule page: criterion code to label, condition code to
	 * label, and action code to label. Iteration follows insertion order. The action codes are the
	 * same numbers that setWOActionValues and getNotificationActionRules interpret on save.
	 */
	public void setDefaultFields(Long deptID, HttpServletRequest request)throws Exception{
		ResourceBundle rBundle = rUtil.getResourceBundle(request);
		
			Vector udfVec = sdUtil.getUserDefinedFields4BR("WorkOrder_Fields",deptID);
			Vector accountFields = sdUtil.getUserDefinedFieldsforAccounts("JobSheetAccountFields",deptID);
			Vector contactFields = sdUtil.getUserDefinedFieldsforContacts("JobSheetContactFields",deptID);
			
			
			
			Vector   aliasVec    = new Vector();
			Vector  selValueVec = new Vector();
			
			Vector   aliasAccVec    = new Vector();
			Vector  selValueAccVec = new Vector();
			
			Vector   aliasConVec    = new Vector();
			Vector  selValueConVec = new Vector();
		
			// In each user-defined field result, the vector at index 1 holds labels and the one at
			// index 8 holds codes, matched by position. An empty result leaves both lists empty.
			if(udfVec.size() > 0){
				aliasVec   = (Vector)udfVec.get(1);
				selValueVec= (Vector)udfVec.get(8);
			}	
			if(accountFields.size() > 0){
				aliasAccVec    = (Vector)accountFields.get(1);
				selValueAccVec= (Vector)accountFields.get(8);
			}	
			if(contactFields.size() > 0){
				aliasConVec    = (Vector)contactFields.get(1);
				selValueConVec= (Vector)contactFields.get(8);
			}	
			
			
			
			LinkedHashMap<String, String> criteriaSelMap = new LinkedHashMap<String, String>();  
		    criteriaSelMap.put("9",rBundle.getString("sdp.requests.common.priority"));
		    criteriaSelMap.put("11",rBundle.getString("sdp.requests.common.level"));
		    criteriaSelMap.put("12",rBundle.getString("sdp.requests.common.mode"));
		    // The status criterion is offered only when the global setting is exactly true, and
		    // the product entries only when the Product module is on.
		    String includeStatusCrit = ServiceDeskUtil.getInstance().getGlobalConfigValue("BusinessRule","Status_Criteria");
		    if("true".equals(includeStatusCrit))
				 criteriaSelMap.put("13",rBundle.getString("sdp.requests.common.status"));
		    criteriaSelMap.put("14",rBundle.getString("sdp.common.queue"));
		    criteriaSelMap.put("15",rBundle.getString("sdp.requests.common.technician"));
		    if(sdUtil.isModuleEnabled("Product")){
				  criteriaSelMap.put("37",rBundle.getString("sdp.requests.common.product"));
			 }
		    				
			criteriaSelMap.put("10",rBundle.getString("sdp.requests.common.category"));
			criteriaSelMap.put("33", rBundle.getString("sdp.common.subcategory"));
			criteriaSelMap.put("34", rBundle.getString("sdp.common.item"));
			
			criteriaSelMap.put("1",rBundle.getString("sdp.admin.rule.addrule.criteria.sender"));
			criteriaSelMap.put("2",rBundle.getString("sdp.common.to")+ "/" + rBundle.getString("sdp.common.cc"));
			criteriaSelMap.put("4",rBundle.getString("sdp.requests.common.title"));
		    criteriaSelMap.put("5",rBundle.getString("sdp.requests.common.desc"));
		    criteriaSelMap.put("6",rBundle.getString("sdp.requests.common.reqname"));
		    
			String aliasName = null;
			String selConValue = null;
			// User-defined contact fields follow the requester name, account fields follow the
			// fixed account entries, and request fields come last. A code that is already present
			// keeps its original position but takes the new label.
			if (aliasConVec.size() > 0) {
				for (int j = 0; j < aliasConVec.size(); j++) {
					aliasName = (String) aliasConVec.get(j);					
					selConValue = (String) selValueConVec.get(j);
					criteriaSelMap.put(selConValue, aliasName);
				}
			}
			criteriaSelMap.put("36",rBundle.getString("sdp.requests.common.account"));
			criteriaSelMap.put("38",rBundle.getString("sdp.admin.customerdetails.timezone"));
			criteriaSelMap.put("39",rBundle.getString("sdp.accounts.newaccount.industry"));
		    criteriaSelMap.put("40",rBundle.getString("sdp.accounts.newaccount.country"));
			if (aliasAccVec.size() > 0) {
				for (int i = 0; i < aliasAccVec.size(); i++) {
					aliasName = (String) aliasAccVec.get(i);					
					selConValue = (String) selValueAccVec.get(i);
					criteriaSelMap.put(selConValue, aliasName);
				}
			}
			if (aliasVec.size() > 0) {
				for (int l = 0; l < aliasVec.size(); l++) {
					aliasName = (String) aliasVec.get(l);					
					selConValue = (String) selValueVec.get(l);
					criteriaSelMap.put(selConValue, aliasName);
				}
			}
		    request.setAttribute("criteriaSelMap",criteriaSelMap);
		    /* Condition Select Map*/
		    LinkedHashMap<String, String> conditionMap = new LinkedHashMap<String, String>();
		    conditionMap.put("1",rBundle.getString("sdp.admin.rule.addrule.condition.contains"));
		    conditionMap.put("2",rBundle.getString("sdp.admin.rule.addrule.condition.dncontain"));
		    conditionMap.put("3",rBundle.getString("sdp.admin.rule.addrule.condition.is"));
		    conditionMap.put("4",rBundle.getString("sdp.admin.rule.addrule.condition.isnot"));
		    conditionMap.put("5",rBundle.getString("sdp.admin.rule.addrule.condition.begins"));
		    conditionMap.put("6",rBundle.getString("sdp.admin.rule.addrule.condition.ends"));
		    request.setAttribute("condSelMap",conditionMap);
		    /* ActionSelectMap*/
		    LinkedHashMap<String,String> actionSelMap = new LinkedHashMap<String,String>();
		    actionSelMap.put("199",rBundle.getString("sdp.admin.rule.ruleaction.changetemplate"));
		    actionSelMap.put("9",rBundle.getString("sdp.admin.rule.ruleaction.priority"));
		    actionSelMap.put("11",rBundle.getString("sdp.admin.rule.ruleaction.level"));
		    actionSelMap.put("13",rBundle.getString("sdp.admin.rule.ruleaction.status"));
		    actionSelMap.put("14",rBundle.getString("sdp.admin.rule.ruleaction.queue"));
		    actionSelMap.put("15",rBundle.getString("sdp.admin.rule.ruleaction.technician"));
		    actionSelMap.put("10",rBundle.getString("sdp.admin.rule.ruleaction.category"));
		    actionSelMap.put("33",rBundle.getString("sdp.admin.rule.ruleaction.subcategory"));
		    actionSelMap.put("34",rBundle.getString("sdp.admin.rule.ruleaction.item"));
		    if(sdUtil.isModuleEnabled("Product")){
				 actionSelMap.put("35",rBundle.getString("sdp.admin.businessrule.chooseaction"));
		    }	    
		    actionSelMap.put("201", rBundle.getString("scp.admin.rule.notify.supportrep.email"));
		    actionSelMap.put("202", rBundle.getString("scp.admin.rule.notify.supportrep.sms"));
		    actionSelMap.put("203", rBundle.getString("scp.admin.rule.notify.accmgr.email"));
		    actionSelMap.put("204", rBundle.getString("scp.admin.rule.notify.accmgr.sms"));
		    actionSelMap.put("205", rBundle.getString("scp.admin.rule.notify.contact.email"));
		    actionSelMap.put("206", rBundle.getString("scp.admin.rule.notify.contact.sms"));
		    
		    request.setAttribute("actionSelMap",actionSelMap);			
	    	
    }
    
    /**
     * Adds notification defaults to the select maps. These are the request fields usable as
     * placeholders for the technician e-mail type, and a default subject and body that use
     * $BusinessRuleName, $Title and $AppName.
     */
    private void setFields(Long deptID, HttpServletRequest request)throws Exception{
    		
    		setDefaultFields(deptID, request);
    		String subjectTxt = "Business rule $BusinessRuleName applied on request $Title";
    		String contentTxt = "Hi,<br><br>Business rule <b>$BusinessRuleName</b> has been applied on request <b>$Title</b>. The request attributes are updated as specified in the Business rule actions.<br><br>Thanks<br>$AppName";
            ArrayList requestFieldsArray = NotificationStringParser.getOptionsForType(request,"TechIntimation_E-Mail");
            request.setAttribute("requestFields",requestFieldsArray);
        	request.setAttribute("subjectText",subjectTxt);
        	request.setAttribute("contentText",contentTxt);
   	 }
    
    
	/**
	 * Rebuilds a stored rule as JSON with details, criteria and action arrays. It is synchronized
	 * because it resets and then fills the shared criteriaArray and actionArray fields through
	 * setCriteriaContents and setActionValues, and a second call on the same instance must not
	 * interleave. When the query finds no rule, the result is an empty object.
	 */
	public synchronized JSONObject getRuleJson(Long ruleID, HttpServletRequest request) throws Exception {
		ResourceBundle rBundle = rUtil.getResourceBundle(request);
		
		JSONObject mainJson = new JSONObject();
		SelectQueryImpl sqiRule = createRuleSelectQuery(ruleID);
		DataObject rule_DO = rUtil.getPersistenceRemote().get(sqiRule);
		if(rule_DO!=null && rule_DO.containsTable("RuleDefinition")){
			JSONArray detailsArray = new JSONArray();
			criteriaArray = new JSONArray();
			actionArray = new JSONArray();
			Row ruleRow = rule_DO.getFirstRow("RuleDefinition");
			String ruleName = (String)ruleRow.get("RULENAME");
			String comments = (String)ruleRow.get("COMMENTS");
			Long ophours = (Long)ruleRow.get("OPHOURS_TYPE");
			// A null OPHOURS_TYPE is reported as 1.
			String ophoursVal = "1";
			if(ophours!=null){
				ophoursVal = ophours.toString();
			}
			if(comments == null)
				comments ="";
			Boolean isEnabled = (Boolean)ruleRow.get("ISENABLED");
			Boolean isOverRide = (Boolean)ruleRow.get("ISOVERRIDE");
			Boolean isCascade = (Boolean)ruleRow.get("ISCASCADE");
			Long departmentId = (Long)ruleRow.get("DEPARTMENTID");
			JSONObject detailsJson = new JSONObject();
			detailsJson.put("name",ruleName);
			detailsJson.put("ophours",ophoursVal);
			detailsJson.put("desc",comments);
			detailsJson.put("isenabled",isEnabled);
			detailsJson.put("isoverride",isOverRide);
			detailsJson.put("iscascade",isCascade);
			// r_t_val is the trigger's TRIGGER_HOURS, which is null unless the trigger row has
			// hours.
			if(rule_DO!=null && rule_DO.containsTable("Rule_Triggers")){
				Row trig_Row = rule_DO.getFirstRow("Rule_Triggers");
				Long triggerID = (Long)trig_Row.get("TRIGGERID");
				Row trig_action_Row = rule_DO.getRow("TriggerActions",new Criteria(Column.getColumn("TriggerActions","TRIGGERID"),triggerID,QueryConstants.EQUAL));
				if(trig_action_Row!=null){
					String trig_action = (String)trig_action_Row.get("ACTION");
					Long hours = (Long)trig_action_Row.get("TRIGGER_HOURS");
					detailsJson.put("trigger",trig_action);
					detailsJson.put("r_t_val",hours);						
				} 						
			}
			detailsArray.put(detailsJson);
			mainJson.put("details",detailsArray);				
			
			if(rule_DO!=null && rule_DO.containsTable("Rule_SelectQuery")){
				Long queryID = (Long) rule_DO.getFirstValue("Rule_SelectQuery","QUERYID");
				SelectQuery sq = null;
				// A select query that cannot be loaded is only logged, and the rule then reports
				// an empty criteria array.
				try {
					sq = QueryUtil.getSelectQuery(queryID);
				}
				catch(Exception e){
					logger.log(Level.INFO,"Exception while getting select query  {0}",e);
				}
				if(sq!=null && sq.getCriteria() != null){		
					setCriteriaContents(sq.getCriteria(),request,null);
				}
			}
			mainJson.put("criteria",criteriaArray);						
			
			// Each non-null Rule_WOStates column becomes one action entry. It uses the code
			// setWOActionValues reads for that column and the display name from the joined
			// definition table; the technician name comes from the plain AaaUser join.
			if(rule_DO.containsTable("Rule_WOStates")){
				Row ruleWOS = rule_DO.getFirstRow("Rule_WOStates");
				Integer statusID = (Integer)ruleWOS.get("STATUSID");
				Integer categoryID = (Integer)ruleWOS.get("CATEGORYID");
				Integer subcategoryID = (Integer)ruleWOS.get("SUBCATEGORYID");
				Integer itemID = (Integer)ruleWOS.get("ITEMID");
				Integer priorityID = (Integer)ruleWOS.get("PRIORITYID");
				Integer levelID = (Integer)ruleWOS.get("LEVELID");
				Long queueID = (Long)ruleWOS.get("QUEUEID");
				Long techID = (Long)ruleWOS.get("TECHNICIANID");
				Long accountID = (Long) ruleWOS.get("ACCOUNTID");
				Long templateID = (Long) ruleWOS.get("TEMPLATEID");
				String statusName = null;
				String categoryName = null;
				String subCatName = null;
				String itemName = null;
				String priorityName = null;
				String levelName = null;
				String queueName = null;
				String techName = null;
				String accountName = null;
				if(statusID!=null){
					statusName = (String)rule_DO.getValue("StatusDefinition", "STATUSNAME",new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL));
					setActionValues("13", statusID, statusName);
				}
				if(categoryID!=null){
					categoryName = (String)rule_DO.getValue("CategoryDefinition", "CATEGORYNAME",new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL));
					setActionValues("10", categoryID, categoryName);
				}
				if(subcategoryID!=null){
					subCatName = (String)rule_DO.getValue("SubCategoryDefinition", "NAME",new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subcategoryID, QueryConstants.EQUAL));
					setActionValues("33", subcategoryID, subCatName);
				}
				if(itemID!=null){
					itemName = (String)rule_DO.getValue("ItemDefinition", "NAME",new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), itemID, QueryConstants.EQUAL));
					setActionValues("34", itemID, itemName);
				}	
				if(priorityID!=null){
					priorityName = (String)rule_DO.getValue("PriorityDefinition", "PRIORITYNAME",new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"), priorityID, QueryConstants.EQUAL));
					setActionValues("9", priorityID, priorityName);
				}
				if(levelID!=null){
					levelName = (String)rule_DO.getValue("LevelDefinition", "LEVELNAME",new Criteria(Column.getColumn("LevelDefinition", "LEVELID"), levelID, QueryConstants.EQUAL));
					setActionValues("11", levelID, levelName);
				}
				if(queueID!=null){
					queueName = (String)rule_DO.getValue("QueueDefinition", "QUEUENAME",new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueID, QueryConstants.EQUAL));
					setActionValues("14", queueID, queueName);
				}
				if(techID!=null){
					 techName = (String)rule_DO.getValue("AaaUser", "FIRST_NAME",new Criteria(Column.getColumn("AaaUser", "USER_ID"), techID, QueryConstants.EQUAL));
					 setActionValues("15", techID, techName);
				}	
				if(accountID!=null){
					 accountName = (String)rule_DO.getValue("AaaOrganization", "NAME",new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accountID, QueryConstants.EQUAL));
					 setActionValues("36", accountID, accountName);
				}	
				// Template names come from templateDefinition for the rule's own department rather
				// than from the joined query.
				if(templateID!=null){
					Hashtable templateList = WorkOrderUtil.getInstance().templateDefinition(departmentId); 
					String templateName = (String)templateList.get(templateID);
					setActionValues("199", templateID, templateName);
				}
			}
					
			if(rule_DO.containsTable("Rule_WO")){
				Row ruleWO = rule_DO.getFirstRow("Rule_WO");	
				Integer prodID = (Integer)ruleWO.get("PRODUCTID");
				String prodName  = null;
				if(prodID!=null){
					prodName = (String)rule_DO.getValue("ComponentDefinition", "COMPONENTNAME",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), prodID, QueryConstants.EQUAL));
					setActionValues("35", prodID, prodName);
				}
			}		
			 // Recipient ids are joined with commas and their first names with ##SCP##. For
			 // example, users 15 and 22 give "15,22" and the two names with ##SCP## between them.
			 if(rule_DO !=null && rule_DO.containsTable("Rule_Notifications")){
				 Iterator<?>  it_rule_notif = rule_DO.getRows("Rule_Notifications",new Criteria(Column.getColumn("Rule_Notifications", "RULEID"),ruleID,QueryConstants.EQUAL));					
					 while(it_rule_notif.hasNext()){
						 Row rule_notif_row = (Row)it_rule_notif.next();
						 String notifType = (String)rule_notif_row.get("NOTIFICATIONTYPE");
						 String selActionVal = getSelectActionVal(notifType);				 					
						 String subject = (String)rule_notif_row.get("SUBJECT"); 
						 String content = (String)rule_notif_row.get("CONTENT");
						 Long escID = (Long)rule_notif_row.get("ESCALATETOID"); 
						 String user_ids = null;
						 String user_names = null;
						 if(escID!= null){
							Iterator<?>  it_rule_esc = rule_DO.getRows("EscalateToN",new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escID,QueryConstants.EQUAL));
						 	while(it_rule_esc.hasNext()){
							 	 Row rule_esc_row  =(Row)it_rule_esc.next();						 	 	
							     Long userID = (Long)rule_esc_row.get("USERID");
							     String esc_ID = userID.toString();
						     	 String user_Name = (String)rule_DO.getValue("supportRep","FIRST_NAME",new Criteria(Column.getColumn("supportRep","USER_ID"),userID,QueryConstants.EQUAL));
						    	 if(user_ids == null){
									  user_ids = esc_ID;							 	 	
									  user_names = user_Name;
						     		}
							  	else{
								  		user_ids = user_ids + "," + esc_ID;
								  		user_names = user_names + "##SCP##" + user_Name;
								  }
							}	
						 }						 
						 Boolean sendToUser = (Boolean)rule_notif_row.get("SENDTOUSER");
						 String ownerVal = "false";
						 if(sendToUser){							 	
							String dollarTxt = null;
							if("201".equals(selActionVal) || "202".equals(selActionVal)){
								dollarTxt = "$" + rBundle.getString("sdp.requests.common.technician");
							}
							if("203".equals(selActionVal) || "204".equals(selActionVal)){
								dollarTxt = "$" + rBundle.getString("sdp.requests.common.accountmanager");
							 }
							if("205".equals(selActionVal) || "206".equals(selActionVal)){
								dollarTxt = "$" + rBundle.getString("sdp.commom.contact");
							 }
							// When SENDTOUSER is set, d0 and a $-prefixed localized role label are
							// put at the front of the lists, so "15,22" becomes "d0,15,22". With
							// no recipients the list is just d0. getNotificationActionRules
							// removes d0 again on save.
							if(dollarTxt!=null){
								if(escID !=null){
									user_ids = "d0," + user_ids;
									user_names = dollarTxt + "##SCP##" + user_names;
								}
								else {
									user_ids = "d0";
									user_names = dollarTxt;									
								}
							 }
							ownerVal = "true";								
						 }
						HashMap<String, String> notificationMap = new HashMap<String, String>();
						notificationMap.put("sub", subject);
						notificationMap.put("msg", content);
						notificationMap.put("owner", ownerVal);
						setActionValues(selActionVal, user_ids, user_names, notificationMap);
					}
					 
				}
				mainJson.put("action",actionArray);	
				logger.log(Level.INFO,"mainJson   : {0}",mainJson);
			}
		return mainJson;		 
}

/*
 * Enable Or Disable Rules
 */

public Boolean enableOrDisableRule(Long ruleID, HttpServletRequest request)
throws Exception {
	// Reads the current ISENABLED with a direct query, writes its opposite and returns the new
	// value: an enabled rule becomes false and a disabled one true. If no row is read, or the read
	// fails and is only logged, isEnabled stays false and the update writes true.
	String errLogMsg = "Error while disabling bussiness rule";
	int typeInfo  = 1;
	
	Boolean updateVal = true;
	boolean isEnabled = false;
	String ruleName = "";
	Criteria crit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.EQUAL);

	SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleDefinition"));
	sqi.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID"));
	sqi.addSelectColumn(Column.getColumn("RuleDefinition", "RULENAME"));
	sqi.addSelectColumn(Column.getColumn("RuleDefinition", "ISENABLED"));
	
	sqi.setCriteria(crit);
	RelationalAPI relapi = RelationalAPI.getInstance();
	// The connection is closed in finally whether the query succeeds or not.
	Connection conn = relapi.getConnection();
	try {
		DataSet ds = relapi.executeQuery(sqi, conn);
		while (ds.next()) {
			ruleName = (String) ds.getValue(2);
			isEnabled = (Boolean) ds.getValue(3);
		}
		ds.close();
	} catch (Exception e) {
		logger.log(Level.INFO, "Exception while getting group id   {0}", e);
	} finally {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
		}
	}
	// The log text describes the state being set, and switches to disabled when the rule is
	// currently enabled.
	errLogMsg = "Business Rule : <b>" + ruleName + "</b> enabled";
	if (isEnabled) {
		updateVal = false;
		errLogMsg = "Business Rule : <b>" + ruleName + "</b> disabled";
	}
	// A failed update logs with typeInfo 1 and rethrows, so the callers' catch blocks run their
	// rollback.
	try {
		rUtil.getUserTransaction().begin();
		DBUtilities.getInstance().updateColumnStatus("RuleDefinition", "ISENABLED", updateVal, crit);
		rUtil.getUserTransaction().commit();
		typeInfo = 2;
	} catch (Exception e) {
		logger.log(Level.INFO, "Exception while enable/disable business rule  " + e);
		sdUtil.populateSystemLog("Admin", "Business Rule", errLogMsg, "Not Defined", typeInfo, 2);
		throw e;
	}
	logger.log(Level.INFO, "Sucessfuly Enabled/Disable Rule Id   : {0}", ruleID);
	sdUtil.populateSystemLog("Admin", "Business Rule", errLogMsg, "Not Defined", typeInfo, 2);
	return updateVal;
}

/**
 * Reverses the switch in getNotificationActionRules, mapping a stored notification type back to
 * its code 201 to 206; an unknown type gives null.
 */
public String getSelectActionVal(String notifType)throws Exception{
	String selActionVal = null;
	if("Technician_E-Mail".equals(notifType)){
		selActionVal = "201";
	}	
	else if("Technician_SMS".equals(notifType)){
		selActionVal = "202";
	}
	else if("AccManager_E-Mail".equals(notifType)){
		selActionVal = "203";
	}
	else if("AccManager_SMS".equals(notifType)){
		selActionVal = "204";
	}
	else if("Requester_E-Mail".equals(notifType)){
		selActionVal = "205";
	}
	else if("Requester_SMS".equals(notifType)){
		selActionVal = "206";
	}
	return selActionVal;
}


/*
 * check Duplicate Rule Name 
 */

private Boolean checkDuplicateRuleName(HashMap jsonMap, Long deptId,String ruleId)throws Exception{

	// A name counts as a duplicate when another rule in the same department has exactly the
	// trimmed name. When ruleId is given, that rule itself is excluded. A missing name makes trim
	// throw, and the save handler reports that as a failure.
	HashMap<String,String>  detailsMap = (HashMap<String, String>) jsonMap.get("detailsMap");
	String ruleName = detailsMap.get("name");
	
	Criteria nameCheckCrit = new Criteria(Column.getColumn("RuleDefinition", "RULENAME"), ruleName.trim(), QueryConstants.EQUAL);
	if( ruleId != null){
		Criteria idCheckCrit = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleId, QueryConstants.NOT_EQUAL);
		nameCheckCrit = nameCheckCrit.and(idCheckCrit);
	}
	Criteria deptCrit = new Criteria(Column.getColumn("RuleDefinition", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
	DataObject nameCheckObj = DataAccessUtil.getInstance().get("RuleDefinition", deptCrit.and(nameCheckCrit));
	if (nameCheckObj != null && !nameCheckObj.isEmpty()) {
		return true;
	}
	return false;
}
}
