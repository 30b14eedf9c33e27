/*
 * Handles the admin pages for two kinds of configuration: automatic actions and menu actions.
 * Automatic actions are stored as Auto_Actions rows, each linked to an External_Action executor,
 * an Auto_Trigger row that carries its order, and a stored SelectQuery that holds its criteria.
 * Menu actions are Menu_Actions rows with one or more executors plus optional template and role
 * link rows. Every public handler runs setAdminPageAuthorization first and returns its forward
 * when it is non-null, then reads the department and does its reads and writes through the
 * persistence layer, with writes inside a user transaction. Each handler then records the result
 * in the error or system log and either forwards to a page or writes a plain-text reply.
 * getActionJson and setCriteriaContents share the criteriaArray and actionArray fields, so the
 * array must be reset before the criteria tree is walked.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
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

/**
 * Struts dispatch action: the request parameter configured in the mapping picks which public
 * handler runs. Struts keeps one action instance for all requests, so the instance fields below
 * are seen by every request.
 */
public class ExternalActionsSettings extends DispatchAction {

    private static Logger logger = Logger.getLogger(ExternalActionsSettings.class.getName());
    private PersistenceRemote persistenceRemote = null;
    private ServiceDeskUtil sdUtil = null;
    private StringUtil strUtil = new StringUtil();
    /**
     * Output buffers for getActionJson. setJsonValues appends to criteriaArray, so it is only
     * valid after getActionJson has replaced it with a fresh array. getActionJson is synchronized
     * so that two calls on this shared instance cannot interleave their appends.
     */
    private JSONArray criteriaArray = null;
    private JSONArray actionArray = null;

    /**
     * Caches the two singletons at construction. A failed lookup throws, so the action cannot be
     * created.
     */
    public ExternalActionsSettings() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
        persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
    }

    /**
     * Lists the automatic actions for the caller's department. showAutoActions fills the
     * triggerMap, rulesMap and picker attributes that the "actionList" page reads.
     */
    public ActionForward getAutoActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        showAutoActions(departmentID, request);
        return mapping.findForward("actionList");
    }

    /**
     * Opens an empty automatic-action form. If the picker lists cannot be built, the failure is
     * only logged and the page is still shown, just without criteriaSelMap or condSelMap.
     */
    public ActionForward showAddNewAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        try {
            setAutoActionDefaultFields(departmentID, request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to get the list of business rules in setForBusinessRule.", e);
        }
        return mapping.findForward("newActionPage");
    }

    /**
     * Adds or updates one automatic action from the "items" JSON parameter, then shows the list
     * again. A save is an update when action_id is present, and an add otherwise. The flow is:
     * parse, check for a duplicate name, then build and write the rows inside one transaction.
     * Because the inner handler rethrows, the error-log entry and the success message below are
     * reached only after a commit.
     */
    public ActionForward saveAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String respValue = "false";
        String actionName="";
        // Defaults for the error-log entry: typeInfo 1 and operation 2. A committed save changes
        // typeInfo to 2, and an add also changes operation to 1, so an add logs (1, 2) and an
        // update logs (2, 2).
        int typeInfo = 1,operation=2;
        String cause="Not Defined";
        String actionIDStr = request.getParameter("action_id");
        try {
            // Starts as an empty DataObject for a new action. On edit it is replaced by the loaded
            // action, and createActionDefDO then updates that action's rows in place instead of
            // adding new ones.
            DataObject action_DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            try{
                boolean isUpdate = false;
                boolean isSameName = false;
                HashMap jsonMap = getJsonMap(request);
                // Treats the literal text "null" the same as a missing or empty id, so such a
                // request saves a new action.
                if (actionIDStr != null && !"".equals(actionIDStr) && !"null".equals(actionIDStr)) {
                    /* Edit old action */
                    Long actionId = new Long(actionIDStr);
                    // Loads the action together with its executor, trigger and trigger-action rows
                    // in one query. createActionDefDO needs all of these rows when it updates an
                    // existing action.
                    SelectQueryImpl sqiRule = createActionSelectQuery(actionId);
                    action_DO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqiRule);
                    // Writes an audit line naming the session user and the action's current name
                    // and description before anything changes.
                    if (action_DO.containsTable("Auto_Actions")) {
                    	String userName = (String) request.getSession().getAttribute("loginName");
                    	String aName = (String) action_DO.getFirstValue("Auto_Actions", "ACTION_NAME");
                    	String comm = (String) action_DO.getFirstValue("Auto_Actions", "DESCRIPTION");
                    	StringBuilder delBuf = new StringBuilder();
                    	delBuf.append("User:").append(userName).append(" Trying to Update Custom Trigger").append("\n");
                    	delBuf.append("ActionName:").append(aName).append("  Description:").append(comm).append("\n");
                    	logger.log(Level.INFO, "Trying to update Custom Trigger by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
                    }
                    isUpdate = true;
                }

                /* Json Parsing */
                HashMap<String, String> detailsMap = (HashMap) jsonMap.get("detailsMap");
                // If the JSON has no "details" entry, detailsMap is empty and the name is null.
                // The duplicate check then throws on name.trim(), and the outer handler reports
                // the save as failed.
                actionName = detailsMap.get("name");
                /* Check for the name is same or not */
                if (isUpdate) {
                    // On edit, the action's own id is passed in so that keeping the same name does
                    // not count as a duplicate.
                    isSameName = checkDuplitaceActionName(actionName, departmentID, actionIDStr, "Auto_Actions", "ACTION_NAME", "ACTION_ID");
                } else {
                    isSameName = checkDuplitaceActionName(actionName, departmentID, null, "Auto_Actions", "ACTION_NAME", "ACTION_ID");
                }
                // A duplicate name stops the save before any transaction begins. The list is
                // rebuilt and a failure message is set so the list page can show the error.
                if (isSameName) {
                    showAutoActions(departmentID, request);
                    String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.groupemail.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.action.name"));
                    ServiceDeskUtil.addFailureMessage(request, msg, true);
                    request.setAttribute("errorType", "Exception");
                    return mapping.findForward("actionList");
                }
                // The transaction also covers createActionDefDO, because that method deletes and
                // adds the criteria SelectQuery directly through persistence. Those writes
                // therefore commit or roll back together with the action rows.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                action_DO = createActionDefDO(action_DO, departmentID, request, jsonMap);
                if (isUpdate) {
                    ResourcesUtil.getInstance().getPersistenceRemote().update(action_DO);
                    typeInfo = 2;
                } else {
                    ResourcesUtil.getInstance().getPersistenceRemote().add(action_DO);
                    typeInfo = 2;
                    operation = 1;
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
            }catch(Exception e){ 
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new action.");
                logger.log(Level.INFO,"Exception while adding Custom Trigger");
                cause=e.toString();
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.commmon.failuremsg"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action"));
            ServiceDeskUtil.addFailureMessage(request, message, true);
            request.setAttribute("errorType", "Exception");
                throw e;
            }

            // Error-log entry for the save. The id is the raw action_id parameter, so it is null
            // for a new action.
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
                errMsgMap.put("id", actionIDStr);
                errMsgMap.put("name", actionName);
                errMsgMap.put("module", "Admin");
                errMsgMap.put("subModule", "Custom Triggers");
                errMsgMap.put("probCause", cause);
                errMsgMap.put("operation", operation);
                errMsgMap.put("typeOfInfo", typeInfo);
                ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            
            // The success message is added only while cause still holds its initial "Not Defined"
            // value.
            if("Not Defined".equals(cause)){
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action")));
                request.setAttribute("errorType", "Success");
            }
            Row respRow = action_DO.getRow("Auto_Actions");
            respValue = ((Long) respRow.get("ACTION_ID")).toString();
        } catch (Exception dae) {
            logger.log(Level.INFO, "Excpetion while trying to add new Rule.", dae);
            String mappingException = (String) request.getAttribute("mappingException");
            if (mappingException != null) {
                ServiceDeskUtil.addFailureMessage(request, mappingException, true);
            } else {
                String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action"));
                logger.log(Level.SEVERE, message, dae);
                ServiceDeskUtil.addFailureMessage(request, message, true);
            }
            request.setAttribute("errorType", "Exception");
        }
        // Both the success path and the outer-failure path end here, so the list page always gets
        // freshly loaded data.
        showAutoActions(departmentID, request);
        return mapping.findForward("actionList");
    }

    /**
     * Opens the form for an existing automatic action. The picker lists are built outside the try
     * block, so a failure there propagates to the caller. A failure while loading the action sets
     * actionIDStr to "false" but still shows the form.
     */
    public ActionForward editAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        setAutoActionDefaultFields(departmentID, request);
        try {
            String actionIDStr = request.getParameter("action_id");
            // A blank or missing id shows the same form with no mainJson, which is the same as the
            // add page.
            if (actionIDStr != null && !"".equals(actionIDStr.trim())) {
                Long actionID = new Long(actionIDStr);
                // mainJson has the same details/criteria/action layout that saveAutoAction reads
                // back from the "items" parameter.
                JSONObject mainJson = getActionJson(actionID, request);
                request.setAttribute("mainJson", mainJson);
                request.setAttribute("actionIDStr", actionIDStr);
            }
        } catch (Exception e) {
            request.setAttribute("actionIDStr", "false");
            logger.log(Level.SEVERE, "Exception while trying to edit Custom Trigger .", e);
        }
        logger.log(Level.INFO, "Sucessfuly Returning after Edit Page  ");
        return mapping.findForward("newActionPage");
    }

    /**
     * Deletes one automatic action and its stored criteria query, then writes an error-log entry
     * with operation 3. If the id matches no row, nothing is deleted, typeInfo stays 1, errorType
     * stays "Success" and no message is set.
     */
    public ActionForward deleteAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String errorType = "Success";
        String aName="";
        String actionIDStr = request.getParameter("action_id");
        int typeInfo = 1;
        String cause="Not Defined";
        try {
            if (actionIDStr != null && !"".equals(actionIDStr.trim())) {
                Long actionID = new Long(actionIDStr);
                Criteria del_crit = new Criteria(Column.getColumn("Auto_Actions", "ACTION_ID"), actionID, QueryConstants.EQUAL);
                DataObject actionDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Auto_Actions", del_crit);
                if (actionDO.containsTable("Auto_Actions")) {
                	typeInfo = 2;
                	String userName = (String) request.getSession().getAttribute("loginName");
                        aName = (String) actionDO.getFirstValue("Auto_Actions", "ACTION_NAME");
                	String comm = (String) actionDO.getFirstValue("Auto_Actions", "DESCRIPTION");
                	// The criteria live in a separate SelectQuery row keyed by QUERYID. That id is
                	// read here before the action row it comes from is deleted.
                	Long queryId = (Long) actionDO.getFirstValue("Auto_Actions", "QUERYID");
                	Criteria select_delCrit = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL);
                	StringBuilder delBuf = new StringBuilder();
                	delBuf.append("User:").append(userName).append(" trying to delete Custom Trigger").append("\n");
                	delBuf.append("Action Name:").append(aName).append("  Description:").append(comm).append("\n");
                	logger.log(Level.INFO, "Trying to delete Custom Trigger by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
                	 // Both deletes run in one transaction, so if the second delete fails the
                	 // first is rolled back by the catch below.
                	 ResourcesUtil.getInstance().getUserTransaction().begin(); 
                	 ResourcesUtil.getInstance().getPersistenceRemote().delete(del_crit); 
                	 ResourcesUtil.getInstance().getPersistenceRemote().delete(select_delCrit);
                	 ResourcesUtil.getInstance().getUserTransaction().commit();
                	 // The list attributes are refreshed only after a successful delete. The
                	 // failure path forwards without them.
                	 showAutoActions(departmentID, request);
                	 ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action")));
                    logger.log(Level.INFO, "Sucessfuly deleted Action   : {0}", aName);
                }
            }
        } catch (Exception dae) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Custom Trigger.");
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action"));
            logger.log(Level.SEVERE, message, dae);
            ServiceDeskUtil.addFailureMessage(request, message, true);
            errorType = "Exception";
            cause=dae.toString();
        }
        // Written on every path past the authorization check, including failures. In that case
        // cause holds the exception text.
        HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", actionIDStr);
            errMsgMap.put("name", aName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Custom Triggers");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
        request.setAttribute("errorType", errorType);
        return mapping.findForward("actionListPage");
    }

    /**
     * Flips the enabled flag of one automatic action and shows the list. enableOrDisableAction
     * returns the new state: true selects the enable-success message and false selects the
     * disable-success message.
     */
    public ActionForward enableOrDisableAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String errorType = "Success";
        String actionIDStr = request.getParameter("action_id");
        try {
            if (actionIDStr != null && !"".equals(actionIDStr.trim())) {
                Long actionID = new Long(actionIDStr);
                Criteria en_crit = new Criteria(Column.getColumn("Auto_Actions", "ACTION_ID"), actionID, QueryConstants.EQUAL);
                // The name is fetched only to build the system-log text inside
                // enableOrDisableAction.
                String actionName = (String) DBUtilities.getInstance().getResultObject("Auto_Actions", en_crit, "ACTION_NAME");
                Boolean updatedVal = enableOrDisableAction(actionID, actionName, "Auto_Actions", "ACTION_ID");
                showAutoActions(departmentID, request);
                String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enable.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action"));
                if (!updatedVal) {
                    msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.disable.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action"));
                }
                ServiceDeskUtil.addSuccessMessage(request, msg);
            }
        } catch (Exception dae) {
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.autoinvocation.action"));
            logger.log(Level.SEVERE, message, dae);
            ServiceDeskUtil.addFailureMessage(request, message, true);
            errorType = "Exception";
        }
        request.setAttribute("errorType", errorType);
        return mapping.findForward("actionListPage");
    }

    /**
     * Saves a new display order for automatic actions from a comma-separated "sortorder"
     * parameter, and replies with plain text. The action at position j gets ORDERID j+1. For
     * example, "7,3,9" gives action 7 order 1, action 3 order 2 and action 9 order 3.
     */
    public ActionForward reorderAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        ServiceDeskUtil.getInstance().getDepartmentID(request);
        String respValue = "false";
        String errLogMsg="Error while reordering Automatic Invocations";
        int typeInfo = 1;
        try {
        	
	        String sortorder = request.getParameter("sortorder");
	        if(sortorder!=null && !"".equals(sortorder.trim())){
	        	// Each part must parse as a long. Text such as "7, 3" with a space fails in
	        	// Long.valueOf, and the reply is then "false".
	        	String[] action_Ids = sortorder.split(",");
	        	int len = action_Ids.length;
	        	// Only lists with at least two ids are written. A single id writes nothing, yet
	        	// the reply is still "true".
	        	if(action_Ids!=null && len>1){
		        	Long[] actionIds = new Long[len];
		        	for(int i=0;i<len;i++){
		        		actionIds[i] = Long.valueOf(action_Ids[i]);
		        	}
		        	
		            Criteria triggerCrit = new Criteria(Column.getColumn("Auto_Trigger", "ACTION_ID"), actionIds, QueryConstants.IN);
		            // All trigger rows for the listed actions are fetched in one query, renumbered
		            // in memory, and written back with a single update.
		            DataObject triggerDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Auto_Trigger",triggerCrit);
		            
		            for(int j=0;j<len;j++){
		            	// An id that has no Auto_Trigger row gives a null row, and the set call
		            	// then throws. The catch turns that into a "false" reply with nothing
		            	// written.
		            	Row trigger_Row = triggerDO.getRow("Auto_Trigger", new Criteria(Column.getColumn("Auto_Trigger", "ACTION_ID"), actionIds[j], QueryConstants.EQUAL));
		            	Long orderId = new Long(j+1);
		            	trigger_Row.set("ORDERID", orderId);
			        	triggerDO.updateRow(trigger_Row);
		            }
		            ResourcesUtil.getInstance().getPersistenceRemote().update(triggerDO);
		            errLogMsg="Automatic Invocations reordered";
		            typeInfo = 2;
		        }
	        	
	        respValue = "true";
       		logger.log(Level.INFO, "Sucessfuly Returning after saving Order");
	        }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while trying to set order of BusinessRules.", e);
        }
        // Always writes a system-log entry. The message and typeInfo 2 change only when a reorder
        // of two or more ids was written.
        sdUtil.populateSystemLog("Admin", "Business Rule", errLogMsg, "Not Defined", typeInfo, 2);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print(respValue);
        out.close();
        // The reply body has already been written and closed, so no page is forwarded to.
        return mapping.findForward(null);
    }

    /**
     * Plain-text variant of the enable/disable toggle. The reply is the new state, "true" or
     * "false", or "null" when the id is missing or the toggle failed.
     */
    public ActionForward disableAutoAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Auto_Action");
        if (authForward != null) {
            return authForward;
        }
        ServiceDeskUtil.getInstance().getDepartmentID(request);
        String respValue = "null";
        String actionIDStr = request.getParameter("action_id");
        try {
            if (actionIDStr != null && !"".equals(actionIDStr.trim())) {
                Long actionID = new Long(actionIDStr);
                Criteria en_crit = new Criteria(Column.getColumn("Auto_Actions", "ACTION_ID"), actionID, QueryConstants.EQUAL);
                String actionName = (String) DBUtilities.getInstance().getResultObject("Auto_Actions", en_crit, "ACTION_NAME");
                Boolean updatedVal = enableOrDisableAction(actionID, actionName, "Auto_Actions", "ACTION_ID");
                respValue = updatedVal.toString();
            }
        } catch (Exception dae) {
            logger.log(Level.INFO, " Excpetion while trying to disable/Enabling Rule.", dae);
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print(respValue);
        out.close();
        return mapping.findForward(null);
    }
    
    /*-----------------------------------------------------------------------------------------------------
     * Menu Invocation
     *---------------------------------------------------------------------------------------------------*/
    
    public ActionForward getMenuActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The same admin check as for automatic actions, with mode Menu_Action, which sets the
        // task attribute to menu_action.
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Menu_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        showMenuActions(departmentID, request);
        return mapping.findForward("menuList");
    }
    
    /**
     * Opens an empty menu-action form with the department's templates and roles for the pickers.
     */
    public ActionForward showAddNewMenuAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Menu_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Hashtable templateList = WorkOrderUtil.getInstance().templateDefinition(departmentID);
        Hashtable roleList = ServiceDeskUtil.getInstance().getBUNGlobalRoles(departmentID);
        request.setAttribute("templateList", templateList);
        request.setAttribute("roleList", roleList);
        return mapping.findForward("newMenuPage");
    }
    
    /**
     * Adds or updates a menu action from the "items" JSON, and replies with plain text. The reply
     * is "samename" for a duplicate name, "true" after a commit, and "false" on any failure.
     * Unlike saveAutoAction, failures are not rethrown, so the error-log entry records the cause.
     */
    public ActionForward saveMenuAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Menu_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String respValue = "false";
        String menuName="";
        int typeInfo = 1,operation=2;
        String cause="Not Defined";
        // Built outside the try block, so a failure to construct the DataObject propagates instead
        // of producing a "false" reply.
        DataObject  menu_DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        String menuIdStr = request.getParameter("menu_id");
            try {
                boolean isUpdate = false;
                boolean isSameName = false;
                String jsonString = request.getParameter("items");
                // The expected layout is {"details":[{...}]}. Only the first details element is
                // read, and a missing MENU_NAME or malformed JSON ends in the catch below.
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArr = jsonObject.getJSONArray("details");
                JSONObject detailsObj = (JSONObject) jsonArr.get(0);
                /* Json Map */
                menuName = (String) detailsObj.get("MENU_NAME");
                
                if (menuIdStr != null && !"".equals(menuIdStr) && !"null".equals(menuIdStr)) {
                    /* Edit old menu */
                    Long menuId = new Long(menuIdStr);
                    // Loads the menu through the Edit variant of the shared menu query, restricted
                    // to this menu id. createMenuDefDO then updates the loaded rows.
                    SelectQueryImpl sq = ServiceDeskUtil.getInstance().getMenuActionsSelectQuery("Edit");
                    Criteria menu_crit = new Criteria(Column.getColumn("Menu_Actions", "MENU_ID"), menuId, QueryConstants.EQUAL);
                    sq.setCriteria(menu_crit);
                    menu_DO = DataAccessUtil.getInstance().get(sq);
                    if (menu_DO.containsTable("Menu_Actions")) {
                    	String userName = (String) request.getSession().getAttribute("loginName");
                    	String mName = (String) menu_DO.getFirstValue("Menu_Actions", "MENU_NAME");
                    	StringBuilder delBuf = new StringBuilder();
                    	delBuf.append("User:").append(userName).append(" Trying to Update Menu Action").append("\n");
                    	delBuf.append("MenuName:").append(mName).append("\n");
                    	
                    	logger.log(Level.INFO, "Trying to update Menu Action by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
                    	
                    }
                    isUpdate = true;
                }

                /* Check for the name is same or not */
                if (isUpdate) {
                    isSameName = checkDuplitaceActionName(menuName, departmentID, menuIdStr, "Menu_Actions", "MENU_NAME", "MENU_ID");
                } else {
                    isSameName = checkDuplitaceActionName(menuName, departmentID, null, "Menu_Actions", "MENU_NAME", "MENU_ID");
                }
                // A duplicate name is answered before any transaction begins.
                if (isSameName) {
                	response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/plain");
                    PrintWriter out = response.getWriter();
                    out.print("samename");
                    out.close();
                    return mapping.findForward(null);
                }
                
                // On edit, all template and role links are deleted first. createMenuDefDO then
                // adds the links in the submitted lists, so a save replaces the lists rather than
                // merging into them. The deletes share the transaction, so a later failure
                // restores the old links.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if (isUpdate) {
                    Long menuId = new Long(menuIdStr);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("Menu_To_Templates", "MENU_ID"), menuId, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("Menu_To_Roles", "MENU_ID"), menuId, QueryConstants.EQUAL));
                }
                menu_DO = createMenuDefDO(menu_DO, departmentID, request, detailsObj);
                if (isUpdate) {
                    ResourcesUtil.getInstance().getPersistenceRemote().update(menu_DO);
                    typeInfo = 2;
                } else {
                    ResourcesUtil.getInstance().getPersistenceRemote().add(menu_DO);
                    typeInfo = 2;
                    operation = 1;
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                respValue = "true";
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, Menu Action.");
                logger.log(Level.INFO, "Exception while trying to add menu details", e);
               cause=e.toString();
            }
            HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
                errMsgMap.put("id", menuIdStr);
                errMsgMap.put("name", menuName);
                errMsgMap.put("module", "Admin");
                errMsgMap.put("subModule", "Menu Invocation");
                errMsgMap.put("probCause", cause);
                errMsgMap.put("operation", operation);
                errMsgMap.put("typeOfInfo", typeInfo);
               ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(respValue);
                out.close();
        return mapping.findForward(null);
    }
    
    /**
     * Loads one menu action into the form. The id comes from the "menuid" parameter, not
     * "menu_id". On failure the actionIDStr attribute is set to "false" and the form is still
     * shown.
     */
    public ActionForward editMenuAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Menu_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        try {
            String menuIdStr = request.getParameter("menuid");
            if (menuIdStr != null && !"".equals(menuIdStr.trim())) {
                Long menuId = new Long(menuIdStr);
                JSONObject mainJson = getMenuJson(menuId);
                request.setAttribute("mainJson", mainJson);
                request.setAttribute("menuIdStr", menuIdStr);
                Hashtable templateList = WorkOrderUtil.getInstance().templateDefinition(departmentID);
                Hashtable roleList = ServiceDeskUtil.getInstance().getBUNGlobalRoles(departmentID);
                request.setAttribute("templateList", templateList);
                request.setAttribute("roleList", roleList);
            }
        } catch (Exception e) {
            request.setAttribute("actionIDStr", "false");
            logger.log(Level.SEVERE, "Exception while trying to edit Menu Action .", e);
        }
        logger.log(Level.INFO, "Sucessfuly Returning after Edit Page  ");
        return mapping.findForward("newMenuPage");
    }
    
    /**
     * Deletes one menu action by its id inside a transaction and writes an error-log entry with
     * operation 3. The pattern is the same as deleteAutoAction: an id with no matching row leaves
     * typeInfo at 1 and sets no message.
     */
    public ActionForward deleteMenuAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward authForward = setAdminPageAuthorization(mapping, request, "Menu_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String errorType = "Success";
        String menuName="";
        String menuIdStr = request.getParameter("menuid");
        int typeInfo = 1;
        String cause="Not Defined";
        try {
            if (menuIdStr != null && !"".equals(menuIdStr.trim())) {
                Long menuId = new Long(menuIdStr);
                Criteria del_crit = new Criteria(Column.getColumn("Menu_Actions", "MENU_ID"), menuId, QueryConstants.EQUAL);
                DataObject menuDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Menu_Actions", del_crit);
                if (menuDO.containsTable("Menu_Actions")) {
                	typeInfo = 2;
                	menuName = (String) menuDO.getFirstValue("Menu_Actions", "MENU_NAME");
                	String userName = (String) request.getSession().getAttribute("loginName");
                	StringBuilder delBuf = new StringBuilder();
                	delBuf.append("User:").append(userName).append(" trying to delete Menu Action").append("\n");
                	delBuf.append("Menu Name:").append(menuName).append("\n");
                	logger.log(Level.INFO, "Trying to delete Menu Action by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
                	ResourcesUtil.getInstance().getUserTransaction().begin(); 
                	ResourcesUtil.getInstance().getPersistenceRemote().delete(del_crit);
                	ResourcesUtil.getInstance().getUserTransaction().commit();
                	showMenuActions(departmentID, request);
                	ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuinvocation.menu")));
                    logger.log(Level.INFO, "Sucessfuly deleted Menu   : {0}", menuName);
                }
            }
        } catch (Exception dae) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Menu Action.");
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuinvocation.menu"));
            logger.log(Level.SEVERE, message, dae);
            ServiceDeskUtil.addFailureMessage(request, message, true);
            errorType = "Exception";
            cause=dae.toString();
        }
        HashMap<String, Object> errMsgMap = new HashMap<String, Object>();
            errMsgMap.put("id", menuIdStr);
            errMsgMap.put("name", menuName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Menu Invocation");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
        request.setAttribute("errorType", errorType);
        return mapping.findForward("menuListPage");
    }
    
    /**
     * Flips the enabled flag of one menu action, shows the menu list, and picks the enable or
     * disable message from the new state returned by enableOrDisableAction.
     */
    public ActionForward enableOrDisableMenuAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	ActionForward authForward = setAdminPageAuthorization(mapping, request, "Menu_Action");
        if (authForward != null) {
            return authForward;
        }
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        String errorType = "Success";
        String menuIDStr = request.getParameter("menuid");
        try {
            if (menuIDStr != null && !"".equals(menuIDStr.trim())) {
                Long menuId = new Long(menuIDStr);
                Criteria en_crit = new Criteria(Column.getColumn("Menu_Actions", "MENU_ID"), menuId, QueryConstants.EQUAL);
                String menuName = (String) DBUtilities.getInstance().getResultObject("Menu_Actions", en_crit, "MENU_NAME");
                Boolean updatedVal = enableOrDisableAction(menuId, menuName, "Menu_Actions", "MENU_ID");
                showMenuActions(departmentID, request);
                String msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.enable.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuinvocation.menu"));
                if (!updatedVal) {
                    msg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.disable.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuinvocation.menu"));
                }
                ServiceDeskUtil.addSuccessMessage(request, msg);
            }
        } catch (Exception dae) {
            String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuinvocation.menu"));
            logger.log(Level.SEVERE, message, dae);
            ServiceDeskUtil.addFailureMessage(request, message, true);
            errorType = "Exception";
        }
        request.setAttribute("errorType", errorType);
        return mapping.findForward("menuListPage");
     }

    /**
     * Returns null when the user has the SDAdmin permission, and otherwise returns the AuthError
     * forward for the caller to return. The task and tabName attributes are set before the check,
     * so the error page also receives them. A mode other than the two known ones leaves task
     * unset.
     */
    private ActionForward setAdminPageAuthorization(ActionMapping mapping, HttpServletRequest request, String mode) throws Exception {
        if("Menu_Action".equals(mode)){
                request.setAttribute("task", "menu_action");
        }else if("Auto_Action".equals(mode)){
                request.setAttribute("task", "auto_action");
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "SDAdmin")) {
            return mapping.findForward("AuthError");
        }
        return null;
    }

    /**
     * Builds the list-page data for automatic actions. triggerMap maps a localized trigger label
     * to the action ids under that trigger. rulesMap maps each action id to its JSON from
     * getActionJson, which costs one further query per action. It also refreshes the picker
     * attributes through setAutoActionDefaultFields.
     */
    private void showAutoActions(Long departmentID, HttpServletRequest request) throws Exception {
        setAutoActionDefaultFields(departmentID, request);
        DataObject actionTriggerDO = getActionListDataObject(departmentID);
        LinkedHashMap triggerMap = new LinkedHashMap();
        HashMap rulesMap = new HashMap();
        if (actionTriggerDO.containsTable("Auto_Trigger")) {
            Iterator trigger_It = actionTriggerDO.getRows("Auto_Trigger");
            ArrayList c_actionIds = new ArrayList();
            ArrayList e_actionIds = new ArrayList();
            Long prevVal = null;
            // Rows arrive sorted by TRIGGERID and then ORDERID, so each id list is in display
            // order. Re-putting the same list object under the same key does not change the key's
            // position in the LinkedHashMap.
            while (trigger_It.hasNext()) {
                Row trigger_Row = (Row) trigger_It.next();
                Long triggerId = (Long) trigger_Row.get("TRIGGERID");
                Long orderId = (Long) trigger_Row.get("ORDERID");
                Long action_Id = (Long) trigger_Row.get("ACTION_ID");
                String trig_action = (String) actionTriggerDO.getValue("TriggerActions", "ACTION", new Criteria(Column.getColumn("TriggerActions", "TRIGGERID"), triggerId, QueryConstants.EQUAL));
                // Only REQ_CREATE and REQ_EDIT triggers are grouped. Actions under any other
                // trigger action still get a rulesMap entry but do not appear in triggerMap.
                if("REQ_CREATE".equals(trig_action)){
                    c_actionIds.add(action_Id);
                    triggerMap.put(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.rule.trigger.created"), c_actionIds);
                }else if("REQ_EDIT".equals(trig_action)){
                    e_actionIds.add(action_Id);
                    triggerMap.put(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.rule.trigger.edited"), e_actionIds);
                }
                JSONObject mainJson = getActionJson(action_Id, request);
                rulesMap.put(action_Id, mainJson);
            }

        }
        request.setAttribute("triggerMap", triggerMap);
        request.setAttribute("rulesMap", rulesMap);
    }

    /**
     * Fetches every trigger row with its trigger action and its action, for one department.
     * Filtering on Auto_Actions.DEPARTMENTID means that rows from other departments, and trigger
     * rows without a matching action, drop out even though the joins are left joins. The sort
     * columns use ascending order, as in getOrderID where false gives the largest first.
     */
    private DataObject getActionListDataObject(Long departmentID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Auto_Trigger"));
        String[] action_ID = {"ACTION_ID"};
        String[] trigger_Id = {"TRIGGERID"};
        Join join1 = new Join("Auto_Trigger", "TriggerActions", trigger_Id, trigger_Id, Join.LEFT_JOIN);
        sq.addJoin(join1);
        Join join2 = new Join("Auto_Trigger", "Auto_Actions", action_ID, action_ID, Join.LEFT_JOIN);
        sq.addJoin(join2);
        SortColumn sortCol2 = new SortColumn(Column.getColumn("Auto_Trigger", "TRIGGERID"), true);
        sq.addSortColumn(sortCol2);
        SortColumn sortCol4 = new SortColumn(Column.getColumn("Auto_Trigger", "ORDERID"), true);
        sq.addSortColumn(sortCol4);
        sq.addSelectColumn(Column.getColumn("TriggerActions", "*"));
        sq.addSelectColumn(Column.getColumn("Auto_Trigger", "*"));
        sq.addSelectColumn(Column.getColumn("Auto_Actions", "*"));
        Criteria dept_crit = new Criteria(Column.getColumn("Auto_Actions", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        sq.setCriteria(dept_crit);

        DataObject actionTriggerDO = DataAccessUtil.getInstance().get(sq);
        return actionTriggerDO;
    }

    /**
     * Builds the query for one action and its related rows. Left joins keep the action even when
     * it has no executor or trigger row. The id criteria is applied only when actionID is
     * non-null; otherwise the query is unfiltered.
     */
    private SelectQueryImpl createActionSelectQuery(Long actionID) throws Exception {

        SelectQueryImpl sqi = new SelectQueryImpl(new Table("Auto_Actions"));
        Criteria criteria = new Criteria(Column.getColumn("Auto_Actions", "ACTION_ID"), actionID, QueryConstants.EQUAL);
        String[] joinCol11 = {"ACTION_EXECUTORID"};
        String[] joinCol12 = {"ACTION_EXECUTORID"};
        Join join1 = new Join("Auto_Actions", "External_Action", joinCol11, joinCol12, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        String[] joinCol21 = {"ACTION_ID"};
        String[] joinCol22 = {"ACTION_ID"};
        Join join2 = new Join("Auto_Actions", "Auto_Trigger", joinCol21, joinCol21, Join.LEFT_JOIN);
        sqi.addJoin(join2);
        String[] joinCol31 = {"TRIGGERID"};
        String[] joinCol32 = {"TRIGGERID"};
        Join join3 = new Join("Auto_Trigger", "TriggerActions", joinCol31, joinCol32, Join.LEFT_JOIN);
        sqi.addJoin(join3);

        sqi.addSelectColumn(Column.getColumn("Auto_Actions", "*"));
        sqi.addSelectColumn(Column.getColumn("External_Action", "*"));
        sqi.addSelectColumn(Column.getColumn("Auto_Trigger", "*"));
        sqi.addSelectColumn(Column.getColumn("TriggerActions", "*"));
        if (actionID != null && criteria != null) {
            sqi.setCriteria(criteria);
        }
        return sqi;
    }

    /**
     * Flattens a criteria tree into criteriaArray in left-to-right order. Each leaf is appended
     * with comp, the operator that joins it to the conditions before it. A right child inherits
     * its parent's operator. A left child receives null, so it uses its own operator or falls back
     * to "and".
     */
    private void setCriteriaContents(Criteria queryCriteria, HttpServletRequest request, String comp) throws Exception {

        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        if (queryCriteria.getOperator() != null) {
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if (comp == null) {
            comp = "and";
        }
        // A node with neither child is a single condition and becomes one JSON entry. A composite
        // node contributes only through its children.
        if (left_criteria == null && right_criteria == null) {
            setJsonValues(queryCriteria, comp, request);
        } else {

            if (left_criteria != null) {
                setCriteriaContents(left_criteria, request, null);
            }

        }
        if (right_criteria != null) {
            setCriteriaContents(right_criteria, request, comp);
        }
    }

    /**
     * Converts one leaf condition to JSON through the shared utility and appends it. It therefore
     * depends on criteriaArray having been initialised by getActionJson.
     */
    private void setJsonValues(Criteria crit, String comp, HttpServletRequest request) throws Exception {
        JSONObject jsonObj = ServiceDeskUtil.getInstance().getCriteriaJsonObject(crit, comp, request);
        criteriaArray.put(jsonObj);
    }

    /**
     * Returns the next free order for a trigger. The rows are sorted by ORDERID with false, which
     * makes the highest order come first, and the first row's ORDERID is incremented by one. For
     * example, existing orders 1, 2 and 5 give 6. A trigger with no actions yet gives 1.
     */
    private Long getOrderID(Long triggerID) throws Exception {

        Long orderId = new Long(1);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("Auto_Trigger"));
        Criteria crit = new Criteria(Column.getColumn("Auto_Trigger", "TRIGGERID"), triggerID, QueryConstants.EQUAL);
        SortColumn sc = new SortColumn(Column.getColumn("Auto_Trigger", "ORDERID"), false);
        sqi.addSortColumn(sc);
        sqi.addSelectColumn(Column.getColumn("Auto_Trigger", "*"));
        sqi.setCriteria(crit);
        DataObject action_DO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
        if (action_DO.containsTable("Auto_Trigger")) {
            Row row = action_DO.getRow("Auto_Trigger");
            orderId = (Long) row.get("ORDERID");
            orderId = orderId + new Long(1);
        }
        return orderId;
    }

    /**
     * Splits the "items" JSON into three entries: "detailsMap", a cleaned string map from
     * details[0]; "critSql", a query built from the whole criteria array; and "actionMap", a
     * string map from action[0]. Other top-level keys are ignored. A missing key leaves an empty
     * map or a null query.
     */
    private HashMap getJsonMap(HttpServletRequest request) throws Exception {
        HashMap jsonMap = new HashMap();

        String jsonString = request.getParameter("items");
        JSONObject jsonObject = new JSONObject(jsonString);
        Iterator i1 = jsonObject.keys();
        HashMap<String, String> detailsMap = new HashMap<String, String>();
        HashMap<String, String> actionMap = new HashMap<String, String>();
        SelectQueryImpl critSql = null;
        JSONObject json;

        while (i1.hasNext()) {
            String catId = (String) i1.next();
            JSONArray catArr = jsonObject.getJSONArray(catId);
            if ("details".equals(catId)) {
                json = (JSONObject) catArr.get(0);
                detailsMap = getDetailsMap(json);
            } else if ("criteria".equals(catId)) {
                critSql = sdUtil.getRuleSelectQuery(catArr);
            } else if ("action".equals(catId)) {
                json = (JSONObject) catArr.get(0);
                actionMap = getActionMap(json);
            }
        }
        jsonMap.put("detailsMap", detailsMap);
        jsonMap.put("critSql", critSql);
        jsonMap.put("actionMap", actionMap);
        return jsonMap;
    }

    /**
     * Writes the action's executor, action and trigger rows into actionDO, and stores a fresh
     * criteria query. The action is treated as existing when actionDO already holds an
     * Auto_Actions row, and as new otherwise. When the trigger text matches no trigger action,
     * triggerID is null and actionDO is returned unchanged.
     */
    private DataObject createActionDefDO(DataObject actionDO, Long departmentID, HttpServletRequest request, HashMap jsonMap) throws Exception {

        HashMap<String, String> detailsMap = (HashMap) jsonMap.get("detailsMap");
        SelectQueryImpl critSql = (SelectQueryImpl) jsonMap.get("critSql");
        HashMap<String, String> actionMap = (HashMap) jsonMap.get("actionMap");

        Long triggerID = getTriggerID(detailsMap);
        if (triggerID != null) {
            Long actionId = null;
            Long queryId = null;
            if (actionDO != null && actionDO.containsTable("Auto_Actions")) {
                Row action_row = actionDO.getRow("Auto_Actions");
                actionId = (Long) action_row.get("ACTION_ID");
                queryId = (Long) action_row.get("QUERYID");
            }

            /* External Definition Row */
            Row executor_Row = new Row("External_Action");
            if (actionId != null) {
                executor_Row = actionDO.getRow("External_Action");
            }

            /* Auto Actions */
            String cascadeStr = detailsMap.get("cascade");
            Boolean isCascade = false;
            if ("true".equals(cascadeStr)) {
                isCascade = true;
            }
            // The executor row is filled first because the action row below copies its
            // ACTION_EXECUTORID. Likewise the trigger row copies ACTION_ID from the action row, so
            // this order of row construction must be kept.
            executor_Row.set("EXECUTION_TYPE", actionMap.get("exe_type"));
            executor_Row.set("EXECUTOR", actionMap.get("executor"));
            if (actionId != null) {
                actionDO.updateRow(executor_Row);
            } else {
                actionDO.addRow(executor_Row);
            }
            
            Long previousOrderId = null;
            Long orderId = null;
            
            if (actionId != null) {
                Row trigger_row = actionDO.getRow("Auto_Trigger");
                previousOrderId = (Long) trigger_row.get("ORDERID");
            }
            logger.log(Level.INFO, "previousOrderId   : {0}", previousOrderId);
            
            // An existing action keeps its previous ORDERID, even when the submitted trigger
            // differs from the one it was under. Only a new action is placed after the current
            // last order of its trigger.
            if(previousOrderId == null){
                orderId = getOrderID(triggerID);
            }else{
                orderId = previousOrderId;
            }
            
            /* Select Query Row*/
            if(queryId!= null){
                ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, QueryConstants.EQUAL));
            }
            DataObject crit_DO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(critSql, crit_DO);
            ResourcesUtil.getInstance().getPersistenceRemote().add(crit_DO);
            Long queryID = (Long) row.get("QUERYID");

            /* Actions Row */
            Row auto_ActionsRow = new Row("Auto_Actions");
            if (actionId != null) {
                auto_ActionsRow = actionDO.getRow("Auto_Actions");
            }
            auto_ActionsRow.set("ACTION_EXECUTORID", executor_Row.get("ACTION_EXECUTORID"));
            auto_ActionsRow.set("ACTION_NAME", detailsMap.get("name"));
            auto_ActionsRow.set("DESCRIPTION", detailsMap.get("desc"));
            auto_ActionsRow.set("ISCASCADE", isCascade);
            auto_ActionsRow.set("QUERYID", queryID);
            auto_ActionsRow.set("DEPARTMENTID", departmentID);
            if (actionId != null) {
                actionDO.updateRow(auto_ActionsRow);
            } else {
                actionDO.addRow(auto_ActionsRow);
            }

            /* Trigger Row */
            Row auto_TriggerRow = new Row("Auto_Trigger");
            if (actionId != null) {
                auto_TriggerRow = actionDO.getRow("Auto_Trigger");
            }
            auto_TriggerRow.set("ACTION_ID", auto_ActionsRow.get("ACTION_ID"));
            auto_TriggerRow.set("TRIGGERID", triggerID);
            auto_TriggerRow.set("ORDERID", orderId);
            if (actionId != null) {
                actionDO.updateRow(auto_TriggerRow);
            } else {
                actionDO.addRow(auto_TriggerRow);
            }

        }
        return actionDO;
    }

    /**
     * Copies only the name, desc, trigger and cascade keys that are present, each passed through
     * checkJSONStr. Absent keys are left out, so a later get returns null.
     */
    private HashMap<String, String> getDetailsMap(JSONObject json) throws Exception {
        HashMap<String, String> detailsMap = new HashMap<String, String>();
        if (json.has("name")) {
            detailsMap.put("name", sdUtil.checkJSONStr(json.getString("name")));
        }
        if (json.has("desc")) {
            detailsMap.put("desc", sdUtil.checkJSONStr(json.getString("desc")));
        }
        if (json.has("trigger")) {
            detailsMap.put("trigger", sdUtil.checkJSONStr(json.getString("trigger")));
        }
        if (json.has("cascade")) {
            detailsMap.put("cascade", sdUtil.checkJSONStr(json.getString("cascade")));
        }
        return detailsMap;
    }

    /**
     * Copies only exe_type and executor, when present, each passed through checkJSONStr.
     */
    private HashMap<String, String> getActionMap(JSONObject json) throws Exception {
        HashMap<String, String> actionMap = new HashMap<String, String>();
        if (json.has("exe_type")) {
            actionMap.put("exe_type", sdUtil.checkJSONStr(json.getString("exe_type")));
        }
        if (json.has("executor")) {
            actionMap.put("executor", sdUtil.checkJSONStr(json.getString("executor")));
        }
        return actionMap;
    }

    /**
     * Resolves the submitted trigger text, such as REQ_CREATE, to its TRIGGERID by matching
     * TriggerActions.ACTION. createActionDefDO treats a null result as "no trigger" and writes
     * nothing.
     */
    private Long getTriggerID(HashMap<String, String> detailsMap) throws Exception {
        String actionVal = detailsMap.get("trigger");
        Criteria crit = new Criteria(Column.getColumn("TriggerActions", "ACTION"), actionVal, QueryConstants.EQUAL);
        Long triggerID = (Long) DBUtilities.getInstance().getResultObject("TriggerActions", crit, "TRIGGERID");
        return triggerID;
    }

    /**
     * Publishes two ordered picker maps for the rule form. criteriaSelMap maps string keys to
     * localized field labels, followed by the department's user-defined request fields. condSelMap
     * maps six condition keys to localized labels. The product entry is added only when that
     * module is enabled.
     */
    public void setAutoActionDefaultFields(Long departmentID, HttpServletRequest request) throws Exception {
        Vector udfVec = ServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields", departmentID);
        Vector aliasVec = new Vector();
        Vector selValueVec = new Vector();
        Vector aliasAccVec = new Vector();
        Vector selValueAccVec = new Vector();
        Vector aliasConVec = new Vector();
        Vector selValueConVec = new Vector();
        // An empty result adds no user-defined fields. Otherwise, element 1 gives the labels and
        // element 8 gives the keys, paired by index.
        if (udfVec.size() > 0) {
            aliasVec = (Vector) udfVec.get(1);
            selValueVec = (Vector) udfVec.get(8);
        }
        LinkedHashMap criteriaSelMap = new LinkedHashMap();
        criteriaSelMap.put("1", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.sender"));
        criteriaSelMap.put("2", (ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.to") + "/" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.cc")));
        criteriaSelMap.put("13", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.status"));
        criteriaSelMap.put("4", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.title"));
        criteriaSelMap.put("5", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.desc"));
        criteriaSelMap.put("9", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority"));
        criteriaSelMap.put("11", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level"));
        criteriaSelMap.put("12", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.mode"));
        criteriaSelMap.put("14", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.queue"));
        criteriaSelMap.put("15", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.technician"));
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            criteriaSelMap.put("37", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.product"));
        }
        criteriaSelMap.put("10", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category"));
        criteriaSelMap.put("33", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory"));
        criteriaSelMap.put("34", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item"));
        String aliasName = null;
        String selConValue = null;
        if (aliasConVec.size() > 0) {
            for (int j = 0; j < aliasConVec.size(); j++) {
                aliasName = (String) aliasConVec.get(j);
                selConValue = (String) selValueConVec.get(j);
                criteriaSelMap.put(selConValue, aliasName);
            }

        }
        if (aliasAccVec.size() > 0) {
            for (int i = 0; i < aliasAccVec.size(); i++) {
                aliasName = (String) aliasAccVec.get(i);
                selConValue = (String) selValueAccVec.get(i);
                criteriaSelMap.put(selConValue, aliasName);
            }

        }
        // A user-defined key that equals an existing key replaces that entry's label but keeps its
        // earlier position in the LinkedHashMap.
        if (aliasVec.size() > 0) {
            for (int l = 0; l < aliasVec.size(); l++) {
                aliasName = (String) aliasVec.get(l);
                selConValue = (String) selValueVec.get(l);
                criteriaSelMap.put(selConValue, aliasName);
            }

        }
        request.setAttribute("criteriaSelMap", criteriaSelMap);
        LinkedHashMap conditionMap = new LinkedHashMap();
        conditionMap.put("1", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains"));
        conditionMap.put("2", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain"));
        conditionMap.put("3", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is"));
        conditionMap.put("4", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot"));
        conditionMap.put("5", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins"));
        conditionMap.put("6", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends"));
        request.setAttribute("condSelMap", conditionMap);
    }

    /**
     * Rebuilds an action as {"details":[...],"criteria":[...],"action":[...]}, using the same keys
     * that getJsonMap reads on save, plus isenabled. An unknown id returns an empty JSON object.
     * The method is synchronized because it resets and fills the shared criteriaArray and
     * actionArray fields.
     */
    public synchronized JSONObject getActionJson(Long actionID, HttpServletRequest request) throws Exception {
        JSONObject mainJson = new JSONObject();
        SelectQueryImpl sqiRule = createActionSelectQuery(actionID);
        DataObject action_DO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqiRule);

        if (action_DO != null && action_DO.containsTable("Auto_Actions")) {
            JSONArray detailsArray = new JSONArray();
            criteriaArray = new JSONArray();
            actionArray = new JSONArray();
            Row autoActionRow = action_DO.getFirstRow("Auto_Actions");
            String actionName = (String) autoActionRow.get("ACTION_NAME");
            String comments = (String) autoActionRow.get("DESCRIPTION");
            // A null description becomes "" so the form receives an empty string.
            if (comments == null) {
                comments = "";
            }
            Boolean isEnabled = (Boolean) autoActionRow.get("ISENABLED");
            Boolean isCascade = (Boolean) autoActionRow.get("ISCASCADE");
            Long queryId = (Long) autoActionRow.get("QUERYID");

            JSONObject detailsJson = new JSONObject();

            detailsJson.put("name", actionName);
            detailsJson.put("desc", comments);
            detailsJson.put("isenabled", isEnabled);
            detailsJson.put("iscascade", isCascade);
            // The trigger key is added only when both the trigger row and its trigger-action row
            // exist, so an action without a trigger has no "trigger" entry.
            if (action_DO != null && action_DO.containsTable("Auto_Trigger")) {
                Row trig_Row = action_DO.getFirstRow("Auto_Trigger");
                Long triggerID = (Long) trig_Row.get("TRIGGERID");
                Row trig_action_Row = action_DO.getRow("TriggerActions", new Criteria(Column.getColumn("TriggerActions", "TRIGGERID"), triggerID, QueryConstants.EQUAL));
                if (trig_action_Row != null) {
                    String trig_action = (String) trig_action_Row.get("ACTION");
                    detailsJson.put("trigger", trig_action);
                }
            }

            detailsArray.put(detailsJson);

            mainJson.put("details", detailsArray);

            // Loads the stored query by id and flattens its criteria tree into criteriaArray. An
            // action without a query, or a query without criteria, yields an empty criteria array.
            if (queryId != null) {
                SelectQuery sq = QueryUtil.getSelectQuery(queryId);
                Criteria queryCriteria = sq.getCriteria();
                if (queryCriteria != null) {
                    setCriteriaContents(queryCriteria, request, null);
                }
            }
            mainJson.put("criteria", criteriaArray);
            if (action_DO.containsTable("External_Action")) {
                Row extActionRow = action_DO.getFirstRow("External_Action");
                String execution_Type = (String) extActionRow.get("EXECUTION_TYPE");
                String executor = (String) extActionRow.get("EXECUTOR");
                JSONObject actionJson = new JSONObject();
                actionJson.put("exe_type", execution_Type);
                actionJson.put("executor", executor);
                actionArray.put(actionJson);
            }
            mainJson.put("action", actionArray);

            logger.log(Level.INFO, "mainJson   : {0}", mainJson);
        }
        return mainJson;

    }

    /**
     * Toggles ISENABLED for one row of either table, matched by the given id column, and returns
     * the new value. For example, a row that is currently true is written as false, false is
     * returned, and the log says "disabled". After the commit it writes a system-log entry worded
     * for menu actions when the table is Menu_Actions, and for custom triggers otherwise.
     */
    public Boolean enableOrDisableAction(Long actionId, String actionName, String tableName, String columnName) throws Exception {
        Boolean updateVal = true;
        try {
            String errLogMsg = "Custom Trigger: <b>" + actionName + "</b> enabled";
            String action="Custom Triggers";
            if("Menu_Actions".equals(tableName)){
                errLogMsg = "Menu Action: <b>" + actionName + "</b> enabled";
                action = "Menu Invocation";
            }
        int typeInfo = 2;
            Criteria en_crit = new Criteria(Column.getColumn(tableName, columnName), actionId, QueryConstants.EQUAL);
            Boolean isEnabled = (Boolean) DBUtilities.getInstance().getResultObject(tableName, en_crit, "ISENABLED");
            // A null ISENABLED throws when it is unboxed here. Like any failure in this method,
            // that is rolled back and rethrown to the caller.
            if (isEnabled) {
                updateVal = false;
                if("Menu_Actions".equals(tableName)){
                    errLogMsg = "Menu Action: <b>" + actionName + "</b> disabled";
                }else{
                    errLogMsg = "Custom Trigger: <b>" + actionName + "</b> disabled";
                }
        }
        ResourcesUtil.getInstance().getUserTransaction().begin();
        DBUtilities.getInstance().updateColumnStatus(tableName, "ISENABLED", updateVal, en_crit);
        ResourcesUtil.getInstance().getUserTransaction().commit();
            logger.log(Level.INFO, "Sucessfuly Enabled/Disable Action Id   : {0}", actionId);
            sdUtil.populateSystemLog("Admin", action, errLogMsg, "Not Defined", typeInfo, 2);
        }catch(Exception e){ 
            ServiceDeskUtil.rollback("Exception while rolling back transaction, disable/enable externalaction.");
            logger.log(Level.INFO,"Exception while adding Custom Trigger");
            throw e;
         }
     return updateVal;
    }
    
    /**
     * Reports whether another row in the same department already uses the trimmed name, matched
     * exactly. When id is given, the row with that id is excluded so a record can keep its own
     * name. A null name throws on trim.
     */
    private Boolean checkDuplitaceActionName(String name, Long departmentID, String id, String table, String column,
			String columnId) throws Exception {
		Criteria nameCheckCrit = new Criteria(Column.getColumn(table, column), name.trim(), QueryConstants.EQUAL);
        if (id != null) {
            Criteria idCheckCrit = new Criteria(Column.getColumn(table, columnId), id, QueryConstants.NOT_EQUAL);
            nameCheckCrit = nameCheckCrit.and(idCheckCrit);
        }
        Criteria deptCrit = new Criteria(Column.getColumn(table, "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        DataObject nameCheckObj = DataAccessUtil.getInstance().get(table, deptCrit.and(nameCheckCrit));
        if (nameCheckObj != null && !nameCheckObj.isEmpty()) {
            return true;
        }
        return false;
	}
    
    /**
     * Builds MENU_DETAILS_ARRAY, one JSON object per menu in MENU_ID order. Each object holds the
     * primary executor and the HTML_LOAD executor, plus readable template and role lists, or the
     * localized "all" text when a flag is set. Failures are logged and turned into a failure
     * message with errorType "Exception" instead of being thrown.
     */
    private void showMenuActions(Long deptId, HttpServletRequest request) {
    	DataObject menuListDO = null;
    	try {
    		SelectQueryImpl sq = ServiceDeskUtil.getInstance().getMenuActionsSelectQuery("ListView");
    		Criteria dept_crit = new Criteria(Column.getColumn("Menu_Actions", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
    		sq.setCriteria(dept_crit);
     		sq.addSortColumn(new SortColumn(Column.getColumn("Menu_Actions", "MENU_ID"), true));
     		menuListDO = DataAccessUtil.getInstance().get(sq);
     		Hashtable templateList = WorkOrderUtil.getInstance().templateDefinition(deptId);
    		request.setAttribute("templateList", templateList);
    		Hashtable roleList = ServiceDeskUtil.getInstance().getBUNGlobalRoles(deptId);
    		request.setAttribute("roleList", roleList);
    		
    		JSONArray detailsArray = new JSONArray();
    		Iterator iter = menuListDO.getRows("Menu_Actions");
    		while(iter.hasNext()) {
    			JSONObject menuDetails = new JSONObject();
    			Row menuRow = (Row) iter.next();
    			String menu_Name = (String) menuRow.get("MENU_NAME");
    			String displayTxt = (String) menuRow.get("DISPLAY_TEXT");
    			Long menuId = (Long) menuRow.get("MENU_ID");
    			Boolean isEnabled = (Boolean) menuRow.get("ISENABLED");
    			Long executorId = (Long) menuRow.get("ACTION_EXECUTORID");
    			Boolean isEnableForAllTemplates = (Boolean) menuRow.get("E_FOR_ALL_TEMPLATES");
    			Boolean isEnableForAllRoless = (Boolean) menuRow.get("E_FOR_ALL_ROLES");
    			
    			menuDetails.put("MENU_NAME", menu_Name);
    			menuDetails.put("DISPLAY_TEXT", displayTxt);
    			menuDetails.put("MENU_ID", menuId.toString());
    			menuDetails.put("ISENABLED", isEnabled);
    			Row action_ExecutorRow = menuListDO.getRow("External_Action", new Criteria(Column.getColumn("External_Action", "ACTION_EXECUTORID"), executorId, QueryConstants.EQUAL));
    			String execution_Type = (String) action_ExecutorRow.get("EXECUTION_TYPE");
    			String executor = (String) action_ExecutorRow.get("EXECUTOR");
                menuDetails.put("EXE_TYPE", execution_Type);
    			menuDetails.put("EXECUTOR", executor);
    			Criteria menuExCrit = new Criteria(Column.getColumn("Menu_Executor", "MENUID"), menuId, QueryConstants.EQUAL);
    			Iterator it1 = menuListDO.getRows("Menu_Executor", menuExCrit);
    			String htmlFile="";
    			// Scans every executor linked to the menu and keeps the last HTML_LOAD executor
    			// found. The HTML_LOAD key is set only when the menu has at least one
    			// Menu_Executor link, and its value is "" if none of the links is an HTML load.
    			while(it1.hasNext()) {
    				Row menuExRow = (Row) it1.next();
    				Long exe_ID = (Long) menuExRow.get("EXECUTORID");
    				Criteria htmlFileCrict1 = new Criteria(Column.getColumn("External_Action", "ACTION_EXECUTORID"), exe_ID, QueryConstants.EQUAL);
    				Criteria htmlFileCrict2 = new Criteria(Column.getColumn("External_Action", "EXECUTION_TYPE"), "HTML_LOAD", QueryConstants.EQUAL);
    				Criteria htmlFileCrict = htmlFileCrict1.and(htmlFileCrict2);
    				Row externalAcRow = menuListDO.getRow("External_Action", htmlFileCrict);
    				if(externalAcRow!=null) {
        				htmlFile = (String) externalAcRow.get("EXECUTOR");
    				}
    				menuDetails.put("HTML_LOAD", htmlFile);
    			}
    			String tempListStr = "", rolesListStr = "";
    			if(isEnableForAllTemplates) {
    				tempListStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuintegration.alltemplatesstr");
    			} else {
    				Iterator tempItr = menuListDO.getRows("Menu_To_Templates", new Criteria(Column.getColumn("Menu_To_Templates", "MENU_ID"), menuId, QueryConstants.EQUAL));
    				while(tempItr.hasNext()) {
    					Row row = (Row)tempItr.next();
    					Long templateId = (Long) row.get("TEMPLATE_ID");
    					// Template names are joined with ", ". For example, templates 4 and 7 give
    					// the label of 4, then ", ", then the label of 7. Role names are joined
    					// the same way below.
    					if("".equals(tempListStr))
    						tempListStr = (String) templateList.get(templateId);
    					else
    						tempListStr = tempListStr+", "+(String) templateList.get(templateId);
    				}
    			}
    			menuDetails.put("TEMPLATE_STR", tempListStr);
    			if(isEnableForAllRoless) {
    				rolesListStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuintegration.allrolessstr");
    			} else {
    				Iterator rolesItr = menuListDO.getRows("Menu_To_Roles", new Criteria(Column.getColumn("Menu_To_Roles", "MENU_ID"), menuId, QueryConstants.EQUAL));
    				while(rolesItr.hasNext()) {
    					Row row = (Row)rolesItr.next();
    					Long roleId = (Long) row.get("ROLE_ID");
    					if("".equals(rolesListStr))
    						rolesListStr = (String) roleList.get(roleId);
    					else
    						rolesListStr = rolesListStr+", "+(String) roleList.get(roleId);
    				}
    			}
    			menuDetails.put("ROLELIST_STR", rolesListStr);
    			detailsArray.put(menuDetails);
    		}
    		request.setAttribute("MENU_DETAILS_ARRAY", detailsArray);
    	} catch(Exception e) {
    		logger.log(Level.INFO, "Exception while getting menu list", e);
    		try {
    			String message = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.admin.menuinvocation.menu"));
    			ServiceDeskUtil.addFailureMessage(request, message, true);
    		} catch(Exception ex) {
    			logger.log(Level.INFO, "Exception while setting menu list failure message", ex);
    		}
    		request.setAttribute("errorType", "Exception");
    	}
    }
    
    /**
     * Fills menu_DO with the menu row, its primary executor, the Menu_Executor link, the HTML_LOAD
     * executor and the template and role link rows. A menu is treated as existing when menu_DO
     * already holds a Menu_Actions row. The incoming flag keys are E_FOR_ALLTEMPLATES and
     * E_FOR_ALLROLES, which differ from the column names, and both must be present as booleans.
     */
    private DataObject createMenuDefDO(DataObject menu_DO, Long departmentID, HttpServletRequest request, JSONObject detailsObj) throws Exception {
    	
    	Long menuId = null;
    	if (menu_DO != null && menu_DO.containsTable("Menu_Actions")) {
            menuId = (Long) menu_DO.getFirstValue("Menu_Actions", "MENU_ID");
        }
    	String exe_type = (String) detailsObj.get("EXE_TYPE");
    	String executor = (String) detailsObj.get("EXECUTOR");
    	
    	Row executor_Row = new Row("External_Action");
    	if(menuId!=null) {
    		// On edit, the primary executor is the linked External_Action row whose type is not
    		// HTML_LOAD.
    		Criteria classCrit = new Criteria(Column.getColumn("External_Action", "EXECUTION_TYPE"), "HTML_LOAD", QueryConstants.NOT_EQUAL);
    		executor_Row = menu_DO.getRow("External_Action", classCrit);
    	}
    	
    	String menu_Name = (String) detailsObj.get("MENU_NAME");
    	String display_Txt = (String) detailsObj.get("DISPLAY_TEXT");
    	Boolean isEnableForAllTemplates = (Boolean) detailsObj.get("E_FOR_ALLTEMPLATES");
    	Boolean isEnableForAllRoles = (Boolean) detailsObj.get("E_FOR_ALLROLES");
    	
    	Row menu_Row = new Row("Menu_Actions");
    	if(menuId!=null) {
    		menu_Row = menu_DO.getRow("Menu_Actions");
    	}
    	// The menu row and the link row copy keys from the executor and menu rows, so those rows
    	// are created before their keys are read.
    	menu_Row.set("ACTION_EXECUTORID", executor_Row.get("ACTION_EXECUTORID"));
    	menu_Row.set("MENU_NAME", menu_Name);
    	menu_Row.set("DISPLAY_TEXT", display_Txt);
    	menu_Row.set("E_FOR_ALL_TEMPLATES", isEnableForAllTemplates);
    	menu_Row.set("E_FOR_ALL_ROLES", isEnableForAllRoles);
    	menu_Row.set("DEPARTMENTID", departmentID);
    	
    	executor_Row.set("EXECUTION_TYPE", exe_type);
    	executor_Row.set("EXECUTOR", executor);
    	
    	Row menuExRow = new Row("Menu_Executor");
    	menuExRow.set("MENUID", menu_Row.get("MENU_ID"));
    	menuExRow.set("EXECUTORID", executor_Row.get("ACTION_EXECUTORID"));
    	if(menuId!=null) {
    		menu_DO.updateRow(executor_Row);
    		menu_DO.updateRow(menuExRow);
    	} else {
    		menu_DO.addRow(executor_Row);
    		menu_DO.addRow(menuExRow);
    	}
    	
    	//html file executor
    	if(menuId!=null) {
    		Criteria htmlLoadCrit = new Criteria(Column.getColumn("External_Action","EXECUTION_TYPE"),"HTML_LOAD",QueryConstants.EQUAL);
    		String html_load = (String) detailsObj.get("HTML_LOAD");
    		Row htmlUpdate = menu_DO.getRow("External_Action", htmlLoadCrit);
    		if(htmlUpdate!=null) {
    			htmlUpdate.set("EXECUTION_TYPE", "HTML_LOAD");
    			htmlUpdate.set("EXECUTOR", html_load);
    			menu_DO.updateRow(htmlUpdate);
    		} else {
    			Row exAcRow2a = new Row("External_Action");
    			Row menuExRow2a = new Row("Menu_Executor");
    			exAcRow2a.set("EXECUTION_TYPE", "HTML_LOAD");
    	    	exAcRow2a.set("EXECUTOR", html_load);
    	    	menuExRow2a.set("MENUID", menuId);
    	    	menuExRow2a.set("EXECUTORID", exAcRow2a.get("ACTION_EXECUTORID"));
    	    	menu_DO.addRow(exAcRow2a);
    	    	menu_DO.addRow(menuExRow2a);
    		}
    	} else {
    		String html_load = (String) detailsObj.get("HTML_LOAD");
    		if (html_load!=null && !"".equals(html_load)) {
    	    	Row exAcRow2 = new Row("External_Action");
    	    	Row menuExRow2 = new Row("Menu_Executor");
    	    	exAcRow2.set("EXECUTION_TYPE", "HTML_LOAD");
    	    	exAcRow2.set("EXECUTOR", html_load);
    	    	menuExRow2.set("MENUID", menu_Row.get("MENU_ID"));
    	    	menuExRow2.set("EXECUTORID", exAcRow2.get("ACTION_EXECUTORID"));
    	    	menu_DO.addRow(exAcRow2);
    	    	menu_DO.addRow(menuExRow2);
    	    	}
    	}
    	
    	if(menuId!=null) {
    		menu_DO.updateRow(menu_Row);
    	} else {
    		menu_DO.addRow(menu_Row);
    	}
    	
    	// When not every template applies, TEMPLATE_LIST must be a comma-separated id list; for
    	// example, "3, 8" adds links to 3 and 8. An empty list makes new Long("") throw, and the
    	// caller rolls the whole save back. ROLE_LIST below follows the same rule.
    	if(!isEnableForAllTemplates) {
    		String template_List = (String) detailsObj.get("TEMPLATE_LIST");
    		String[] tempListIds = template_List.split(","); 
    		for (int i = 0; i < tempListIds.length; ++i) {
    			Row menu_To_TemplatesRow = new Row("Menu_To_Templates");
    			if(menuId!=null) {
    				menu_To_TemplatesRow.set("MENU_ID", menuId);
    			} else {
    				menu_To_TemplatesRow.set("MENU_ID", menu_Row.get("MENU_ID"));
    			}
    			menu_To_TemplatesRow.set("TEMPLATE_ID", new Long(tempListIds[i].trim()));
    			menu_DO.addRow(menu_To_TemplatesRow);
    		}
    	}
    	if(!isEnableForAllRoles) {
    		String roles_List = (String) detailsObj.get("ROLE_LIST");
    		String[] rolesListIds = roles_List.split(","); 
    		for (int i = 0; i < rolesListIds.length; ++i) {
    			Row menu_To_RolesRow = new Row("Menu_To_Roles");
    			if(menuId!=null) {
    				menu_To_RolesRow.set("MENU_ID", menuId);
    			} else {
    				menu_To_RolesRow.set("MENU_ID", menu_Row.get("MENU_ID"));
    			}
    			menu_To_RolesRow.set("ROLE_ID", new Long(rolesListIds[i].trim()));
    			menu_DO.addRow(menu_To_RolesRow);
    		}
    	}
    	return menu_DO;
    }
    
    /**
     * Builds the form JSON for one menu. It differs from the list entry in showMenuActions in
     * several ways: it includes both flags, puts the HTML executor under EXECUTOR_HTML, and joins
     * template and role ids with a bare comma. TEMPLATE_STR and ROLELIST_STR are present only when
     * their flag is false. Failures are logged and rethrown.
     */
    private JSONObject getMenuJson(Long menuId) throws Exception {
    	JSONObject menuDetails = new JSONObject();
    	try {
    		SelectQueryImpl sq = ServiceDeskUtil.getInstance().getMenuActionsSelectQuery("ListView");
    		Criteria menu_crit = new Criteria(Column.getColumn("Menu_Actions", "MENU_ID"), menuId, QueryConstants.EQUAL);
    		sq.setCriteria(menu_crit);
    		DataObject menuListDO = DataAccessUtil.getInstance().get(sq);
    		Row menuRow = menuListDO.getRow("Menu_Actions");
			String menu_Name = (String) menuRow.get("MENU_NAME");
			String displayTxt = (String) menuRow.get("DISPLAY_TEXT");
			Long executorId = (Long) menuRow.get("ACTION_EXECUTORID");
			Boolean isEnabled = (Boolean) menuRow.get("ISENABLED");
			Boolean isEnableForAllTemplates = (Boolean) menuRow.get("E_FOR_ALL_TEMPLATES");
			Boolean isEnableForAllRoless = (Boolean) menuRow.get("E_FOR_ALL_ROLES");
			menuDetails.put("MENU_NAME", menu_Name);
			menuDetails.put("DISPLAY_TEXT", displayTxt);
			menuDetails.put("MENU_ID", menuId.toString());
			menuDetails.put("ISENABLED", isEnabled);
			menuDetails.put("E_FOR_ALL_TEMPLATES",isEnableForAllTemplates);
			menuDetails.put("E_FOR_ALL_ROLES",isEnableForAllRoless);
			Row action_ExecutorRow =  menuListDO.getRow("External_Action", new Criteria(Column.getColumn("External_Action", "ACTION_EXECUTORID"), executorId, QueryConstants.EQUAL));
			String execution_Type = (String) action_ExecutorRow.get("EXECUTION_TYPE");
			String executor = (String) action_ExecutorRow.get("EXECUTOR");
			menuDetails.put("EXE_TYPE", execution_Type);
			menuDetails.put("EXECUTOR", executor);
			// The HTML_LOAD row is found by type alone, which works because the DataObject holds
			// only this menu's rows.
			Criteria crit = new Criteria(Column.getColumn("External_Action","EXECUTION_TYPE"),"HTML_LOAD",QueryConstants.EQUAL);
			Row action_ExecutorRow1 = menuListDO.getRow("External_Action", crit);
			if(action_ExecutorRow1!=null) {
				String htmlExecutor = (String) action_ExecutorRow1.get("EXECUTOR");
				menuDetails.put("EXECUTOR_HTML",htmlExecutor);
			}
			if(!isEnableForAllTemplates) {
				Iterator tempItr = menuListDO.getRows("Menu_To_Templates", new Criteria(Column.getColumn("Menu_To_Templates", "MENU_ID"), menuId, QueryConstants.EQUAL));
				String tempListStr = "";
				while(tempItr.hasNext()) {
					Row row = (Row)tempItr.next();
					Long templateId = (Long) row.get("TEMPLATE_ID");
					if("".equals(tempListStr))
						tempListStr = templateId.toString();
					else
						tempListStr = tempListStr+","+templateId.toString();
				}
				menuDetails.put("TEMPLATE_STR", tempListStr);
			}
			if(!isEnableForAllRoless) {
				Iterator roleItr = menuListDO.getRows("Menu_To_Roles", new Criteria(Column.getColumn("Menu_To_Roles", "MENU_ID"), menuId, QueryConstants.EQUAL));
				String rolesListStr = "";
				while(roleItr.hasNext()) {
					Row roleRow = (Row)roleItr.next();
					Long roleId = (Long) roleRow.get("ROLE_ID");
					if("".equals(rolesListStr))
						rolesListStr = roleId.toString();
					else
						rolesListStr = rolesListStr+","+roleId.toString();
				}
				menuDetails.put("ROLELIST_STR", rolesListStr);
			}
    	} catch(Exception e) {
    		logger.log(Level.INFO, "Exception while getting menu details", e);
    		throw e;
    	}
    	return menuDetails;
    }
}
