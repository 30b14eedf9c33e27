/*
 * Serves the administration screens for support plans in a Struts web app. It reads the request
 * parameter "action" and the localized button labels posted with SupportPlanDefForm, then lists,
 * adds, edits, updates, deletes or marks a plan as default, adds a service, or returns rate types
 * as plain text. Form values become rows in SupportPlanDefinition, SupportPlan_Services and
 * SupportPlan_Cost, written through the persistence remote. Editing reads those rows back into the
 * form. Hours are stored as milliseconds, services as comma-separated IDs, and rates as "id=cost"
 * pairs joined by "&&". Most branches end by rebuilding the plan list through setForSupportPlan
 * and, for changes, passing an audit map to createMsgNPopulateErrorLog.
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
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.SupportPlanDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The only field is the static logger, so each request works only with locals, the request and the
 * form it is given.
 */
public class SupportPlanDefAction extends Action{

    private static Logger logger = Logger.getLogger(SupportPlanDefAction.class.getName());

    /**
     * Branches are tried in a fixed order. The known "action" values come first, and the add and
     * update buttons are checked only when no earlier action string matched. Each branch returns a
     * forward. The getRateTypes branch writes the response body itself.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
        
        logger.log(Level.INFO, "Inside SupportPlanDefAction ......... ");
        // The admin header text is resolved in the request's locale for the page tab.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        SupportPlanDefForm f = (SupportPlanDefForm) form;
        request.setAttribute("task", "supportPlan");
        String action = request.getParameter("action");
        logger.log(Level.INFO, "Action is {0}", action);
        // The add and update fields hold the label of the submitted button, which is compared with
        // saveStr below to decide whether this request saves a new or an existing plan.
        String addButton = f.getAddButton();
        logger.log(Level.INFO, "addButton : {0}", addButton);
        String updateButton = f.getUpdateButton();
        logger.log(Level.INFO, "updateButton : {0}", updateButton);
        // The department ID scopes the services, the rate types, the new rows and the reset of
        // default plans below.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        // Button detection depends on the posted label matching this localized "save" text
        // exactly, so the page and this check must use the same locale and key.
        String saveStr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.save");
        
        // Builds only the list view. A failure while building it is logged and the list page is
        // still shown.
        if("showSupportplan".equals(action)){
            try {
                setForSupportPlan(request);
            } catch (Exception e) {
                logger.log(Level.SEVERE," Exception while setting values for the supportplan list page in the method setForSupportPlan."+e);
            }
            return mapping.findForward("supportPlanPage");
        }
        else if("addservice".equals(action)){
            
            // A comma-separated list of the service IDs currently ticked on the page. It is sent
            // back with the new service's ID appended so the ticks survive the round trip.
            String supCheckedList = request.getParameter("checkedService");
            String serviceName = null;
            String description = null;
            // The name and desc values are read by splitting the raw query string and decoding
            // each value as UTF-8, not through getParameter. A parameter matches if its name
            // merely starts with "name" or "desc".
            String[] serviceNameEN = request.getQueryString().split("&");

            for( int count = 0; count < serviceNameEN.length; count++ ){
                if( serviceNameEN[count].startsWith("name") ){
                    serviceName = URLDecoder.decode( serviceNameEN[count].split("=")[1], "UTF-8");
                }
                else if( serviceNameEN[count].startsWith("desc") ){
                    // A query part such as "desc=" splits into one element, so indexing [1] fails.
                    // This catch then leaves description null, and the service is stored without
                    // one.
                    try{
                         description = URLDecoder.decode( serviceNameEN[count].split("=")[1], "UTF-8");
                    }
                    catch(Exception e){
                        logger.log(Level.INFO, " The ServiceDescription is null : ");
                    }
                }
            }
       
            // Re-joins the ticked IDs with plain commas. The delimiter also eats whitespace before
            // each comma, so " ,"-style input such as "3 ,5" becomes "3,5".
            boolean isFirst = true;
            String serviceList = "";
            Scanner s = new Scanner(supCheckedList).useDelimiter("\\s*,");
            while(s.hasNext()) {
                String serviceId=s.next();
                if(!isFirst) {
                    serviceList+=",";
                }
                isFirst = false;
                serviceList+=serviceId;
            }

            DataObject addService = null;
            try {
                // A service is created only when a name was sent. The SERVICEID of the new
                // ServiceDefinition row is read from the DataObject returned by add and appended
                // to the list, e.g. "3,5" plus new ID 9 gives "3,5,9", and an empty list gives
                // "9".
                if(serviceName!=null){
                    addService = addSupportPlanService(serviceName, description, departmentID);
                    Long id=(Long)addService.getFirstValue("ServiceDefinition", "SERVICEID");
                    serviceList=(serviceList!=null && serviceList.length()>0) ? serviceList+","+id : id.toString();

                    if(serviceList!=null){
                        request.setAttribute("checkedService", serviceList);
                    }
                }
            }
            catch (Exception e) {
                // On failure the ticked list attribute is not set, and the page below still
                // reloads the service map.
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.editsupportplan.failure.defaulterror"), true);
                logger.log(Level.SEVERE, " Exception while trying to add support plan service : ", e);
            }

            try{
                // The services map is loaded after the insert so the new service appears on the
                // page. It maps SERVICEID to SERVICENAME for the department.
                Hashtable supportPlanServices = getServicesMap(departmentID);
                request.setAttribute("supportServices", supportPlanServices);
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while fetching Support Plan Services :" + e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
            }
            return mapping.findForward("supportServicePage");
        }
        
        else if("getRateTypes".equals(action)){
            // Answers a background request with a plain-text body instead of a page. The body is
            // "empty" when no rate type matches, "error" when anything throws, and otherwise
            // "id=name" pairs joined by "&&".
            String value=null;
            try{
                String selectedRateTypeIDs = null;
                 String[] serviceNameEN = request.getQueryString().split("&");

                for( int count = 0; count < serviceNameEN.length; count++ ){
                    if( serviceNameEN[count].startsWith("selectedRateTypeIDs") ){
                        // The limit of 2 keeps any "=" inside the decoded value, unlike the split
                        // used for name and desc above.
                        selectedRateTypeIDs = URLDecoder.decode( serviceNameEN[count].split("=", 2)[1], "UTF-8");
                    }
                }
                // Collects the rate type IDs already chosen on the page. Parsing stops at the
                // first token that is not a long, e.g. "4,x,7" yields only 4.
                ArrayList<Long> parentIDs = new ArrayList();
                if( selectedRateTypeIDs != null && !"".equals(selectedRateTypeIDs) ){
                    Scanner s = new Scanner(selectedRateTypeIDs).useDelimiter("\\s*,"); 
                    while(s.hasNextLong()){
                        long aLong = s.nextLong(); 
                        logger.log(Level.INFO, "The service Ids are: " + aLong);
                        Long serviceId = new Long(aLong);
                        parentIDs.add(serviceId);
                    }
                }

                Criteria outerCrit = new Criteria(new Column("RateTypeDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                // With no plan ID, a non-empty list returns the department's rate types not yet
                // chosen. An empty list falls through to the branch that returns only the rate
                // type named "sdp.ratetype.normalrate.name".
                LinkedHashMap rateTypes = getRateTypeMap(null, departmentID, parentIDs);
                if(rateTypes != null && rateTypes.size() > 0){
                    Set set = rateTypes.keySet();
                    Iterator itr = set.iterator();
                    while(itr.hasNext()){
                        Long rateTypeId = (Long) itr.next();
                        String rateTypeName = (String) rateTypes.get(rateTypeId);
                        try{
                            // Rate type names are treated as resource keys. When the bundle has no
                            // such key, the exception is ignored and the stored name is sent as it
                            // is.
                            rateTypeName = ResourcesUtil.getInstance().getResourceBundle(request).getString(rateTypeName);
                        }catch(Exception ep){} // Ignore this Exception
                        // Builds the body in map order, e.g. IDs 4 and 7 with names A and B give
                        // "4=A&&7=B". Neither the names nor the separators are escaped.
                        if(value==null){
                            value=rateTypeId+"="+rateTypeName;
                        }else{
                            value+="&&"+rateTypeId+"="+rateTypeName;
                        }
                    }
                }else{
                    value="empty";
                }
            }
            catch (Exception e) {
                value="error";
                e.printStackTrace();
                logger.log(Level.SEVERE, " Exception while getting ratetypes."+e);
            }
            // The character encoding is set before getWriter, which the servlet API requires for
            // it to apply to the writer.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out=response.getWriter();  
            out.print(value);
            out.close();
            // The reply has already been written and closed above, so the forward is looked up
            // with a null name.
            return mapping.findForward(null);
        }

        else if("showAddSupportPlanPage".equals(action)){
            try {
                // A null plan ID with no parent list makes getRateTypeMap return only the
                // normal-rate entry for a new plan.
                setForAddSupportPlan(request, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE," Exception while setting values for the supportplan list page in the method setForSupportPlan."+e);
                }
             return mapping.findForward("supportPlanList");
        }

        else if(addButton!=null && saveStr.equals(addButton)) {
            // typeInfo stays 1 unless the commit succeeds, when it becomes 2. cause holds the
            // exception text for the audit map.
            int typeInfo = 1;
            String cause = "Not Defined";
            System.out.println("Inside adding");
            String errorType = "Success";
            DataObject addedMod = null;
            SupportPlanDefForm formForName = (SupportPlanDefForm)form;
            String name = formForName.getName(); 
            
            try {
                // The plan row and its service and cost rows are written between begin and commit
                // of one user transaction, and each catch block below rolls it back.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                addedMod = addSupportPlanInfo(form, departmentID);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                typeInfo = 2;
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.addsupportplan.success"));
		// On success only the name, item ID and description are cleared. On failure they stay in
		// the form so the user can correct them.
		setFormValuesNull(f);
                } 

            catch (DataAccessException dae) {
                // The database error code is matched against the keys in this table by
                // AdminUtil.handleException, e.g. a duplicate entry gives the "duplicate" message.
                // Any other code falls back to Default_Message.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Support Plan.");
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.addsupportplan.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.addsupportplan.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.addsupportplan.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.addsupportplan.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while adding the support plan details ",dae);
                errorType = "Exception";
                cause = dae.toString();
                }
            
            catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Support Plan.");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.addsupportplan.failure.defaulterror"), true);
                logger.log(Level.SEVERE," Exception while adding the support plan details : ",e);
                errorType = "Exception";
                cause = e.toString();
            }
            
            // The list is rebuilt whether the add succeeded or failed, so the target page always
            // has its model.
            try {
                setForSupportPlan(request);
                } catch (Exception e) {
                    logger.log(Level.SEVERE," Exception while setting values for the supportplan list page in the method setForSupportPlan."+e);
                }
            // Clears the button value so it is not seen as a new add when this form object is next
            // submitted.
            f.setAddButton(null);
            request.setAttribute("errorType", errorType);
            // The audit record carries the plan name, the module names, the cause, operation code
            // 1 for this branch, and typeInfo.
            HashMap<String, Object> errMsgMap = new HashMap();
            errMsgMap.put("name", name);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Support Plan");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 1);
            errMsgMap.put("typeOfInfo", typeInfo);
            (ServiceDeskUtil.getInstance()).createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("supportPlanList");
        }
        else if("editSupportplan".equals(action))      {
            
            String errorType = "Success";
            // Opens an existing plan for editing. A missing or non-numeric supportPlanId makes new
            // Long throw, which the generic catch below reports.
            String supPlanID= request.getParameter("supportPlanId");
            System.out.println( "support pla n id i si "+supPlanID );
            try{                
                //Get the details of this supportplan from the database and set it in the form
                setSupportPlanInfoInForm(new Long(supPlanID), form, request);
                request.setAttribute("supportPlanID", supPlanID);
                }

                catch(ServiceDeskException sde) {
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.editsupportplan.failure.nodata"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.editsupportplan.failure.defaulterror"));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while fetching the support plan details "+sde);
                errorType = "Exception";
                }
                
                catch (DataAccessException dae) {
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.editsupportplan.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while fetching the support plan details "+dae);
                errorType = "Exception";
                }
                
                catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.editsupportplan.failure.defaulterror"), true);
                logger.log(Level.SEVERE," Exception while trying to get the support plan details : "+e);
                errorType = "Exception";
            }
                // Puts the SLA list model for this plan on the request. Unlike the calls around
                // it, this call is not inside a try block.
                setCVToRequestforSla(new Long(supPlanID), request);
                try {
                    // Passing the plan ID limits the rate types to those that have a
                    // SupportPlan_Cost row for this plan.
                    setForAddSupportPlan(request, new Long(supPlanID));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while setting values for the supportplan list page in the method setForSupportPlan." + e);
                }

            // errorType is "Success" unless one of the three catches above ran.
            request.setAttribute("errorType", errorType);
            return mapping.findForward("supportPlanList");
        }
        else if(updateButton!=null && saveStr.equals(updateButton)) {
            int typeInfo = 1;
            String cause = "Not Defined";
            System.out.println("Inside updating");
            String errorType = "Success";
            // The item ID is the plan ID placed in the form by setSupportPlanInfoInForm when the
            // edit page was opened.
            String supportPlanID = f.getItemID();
            String planName = f.getName();
            
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // Loading the plan first both checks that it exists, with a missing plan caught
                // below as ServiceDeskException, and gives the old name for the log attribute.
                DataObject supPlanDO = getSupportPlanDetails(new Long(supportPlanID));
                if(supPlanDO.containsTable("SupportPlanDefinition")){
                    request.setAttribute("supportPlanName" , (String)supPlanDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME")); //For LOG 
                    }
                // The plan, service and cost changes run inside the same user transaction as the
                // read above.
                saveSupportPlanInfo(new Long(supportPlanID), form);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                typeInfo = 2;
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.success"));
		setFormValuesNull(f);
                }                 
                catch(ServiceDeskException sde) {
                // Each failure rolls back the transaction and maps the error code to localized
                // "savesupportplan" messages.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Support Plan: "+ supportPlanID);
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.failure.nodata"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.failure.defaulterror"));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while saving the support plan." +sde);
                errorType = "Exception";
                cause = sde.toString();
                }                 
                catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of SupportPlan : "+ supportPlanID);
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while saving the support plan details "+dae);
                // On a persistence failure the plan ID stays on the request for the page that
                // follows.
                request.setAttribute("supportPlanID", supportPlanID);
                errorType = "Exception";
                cause = dae.toString();
                }
                catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, update of Support Plan : "+ supportPlanID);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.savesupportplan.failure.defaulterror"), true);
                logger.log(Level.SEVERE," Exception while saving the support plan details : "+e);
                request.setAttribute("supportPlanID", supportPlanID);
                errorType = "Exception";
                cause = e.toString();
                }
                
            // Clears the button value for the same reason as the add branch, then rebuilds the
            // list.
            f.setUpdateButton(null);
            try {
                setForSupportPlan(request);
                } catch (Exception e) {
                    logger.log(Level.SEVERE," Exception while setting values for the supportplan list page in the method setForSupportPlan."+e);
                }
            request.setAttribute("errorType", errorType);
            // The audit record adds the plan ID and uses operation code 2 for this branch.
            HashMap<String, Object> errMsgMap = new HashMap();
            errMsgMap.put("id", supportPlanID);
            errMsgMap.put("name", planName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Support Plan");
            errMsgMap.put("probCause", cause);
            errMsgMap.put("operation", 2);
            errMsgMap.put("typeOfInfo", typeInfo);
            (ServiceDeskUtil.getInstance()).createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("supportPlanList");
        }
        else if("deleteSupportplan".equals(action)) {
            // Deletes one plan. It runs outside a user transaction, and the name is looked up
            // first only for the audit record.
            int typeInfo = 1;
            String cause = "Not Defined";
            String errorType = "Success";
            String planName = null;
            //Delete the supportPlan details from the database 
            String supPlanID= request.getParameter("supportPlanId");
                 try{   
                    //get supportPlanname for log                 
                    Criteria crit = new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), new Long(supPlanID), QueryConstants.EQUAL);
                        SelectQueryImpl sqi = new SelectQueryImpl(new Table ("SupportPlanDefinition"));
                        sqi. addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));
                        sqi.addSelectColumn (Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));
                        sqi.setCriteria (crit);
                        RelationalAPI relapi = RelationalAPI.getInstance();
                                Connection conn = relapi.getConnection();
                                // A failure in this lookup is only logged. planName then stays
                                // null and the delete still goes ahead.
                                try {
                                DataSet ds = relapi.executeQuery(sqi, conn);
                                while (ds.next()) {
                                    // Value index 2 is SUPPORTPLANNAME, the second column added to
                                    // the query. If several rows matched, the last one wins.
                                    planName = (String)ds.getValue (2);
                                }
                                ds.close();
                                } 
                                catch(Exception e) {
                                logger.log(Level.INFO,"Exception while getting support plan name  {0}",e);
                                    }
                                finally {
                                try {
                                if(conn != null) {
                                    conn.close();
                                    }
                                } 
                                    catch(Exception e) {
                                    logger.log(Level.INFO,"Exception while closing connection after getting dept id   {0}",e);
                                }
                            }


                        // Deletes by criteria on SUPPORTPLAN_ID. If other rows still reference the
                        // plan, the resulting error code maps to the "referenced" message below.
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("SupportPlanDefinition", "SUPPORTPLAN_ID"), new Long(supPlanID), QueryConstants.EQUAL));
                        typeInfo = 2;
                        ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.deletesupportplan.success"));
                }
                catch (DataAccessException dae) {
                logger.log(Level.SEVERE, "Exception occurred while deleting support plan."+dae);
                // Error codes map to the "deletesupportplan" messages: no data, referenced, or the
                // default.
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.deletesupportplan.failure.nodata"));
                ht.put("ER_ROW_IS_REFERENCED", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.deletesupportplan.failure.referenced"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.deletesupportplan.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                errorType = "Exception";
                cause = dae.toString();
                }
                catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while deleting support plan.", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.deletesupportplan.failure.defaulterror"), true);
                errorType = "Exception";
                cause = e.toString();
                }
            try {
                setForSupportPlan(request);
                } catch (Exception e) {
                    logger.log(Level.SEVERE," Exception while setting values for the supportplan list page in the method setForSupportPlan."+e);
                }

            request.setAttribute("errorType", errorType);
            HashMap<String, Object> errMsgMap = new HashMap();
            errMsgMap.put("id", supPlanID);
            errMsgMap.put("name", planName);
            errMsgMap.put("module", "Admin");
            errMsgMap.put("subModule", "Support Plan");
            errMsgMap.put("probCause", cause);
            // Operation code 3 marks a delete in the audit record.
            errMsgMap.put("operation", 3);
            errMsgMap.put("typeOfInfo", typeInfo);
            (ServiceDeskUtil.getInstance()).createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("supportPlanList");
        }
        else if("makeAsDefaultSupportplan".equals(action))
            {
            // Marks one plan as default and clears the flag on the department's other plans. The
            // two updates run as separate calls with no user transaction around them.
            int typeInfo = 1;
            String cause = "Not Defined";
            String errorType = "Success";
            String supPlanID= request.getParameter("supportPlanId");
            String planName = null;
            try {
                //Make the supportPlan as default
                 Criteria crit1 = new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), new Long(supPlanID), QueryConstants.EQUAL);                                 
                    
                    // The chosen plan is looked up by ID alone. Its department is not part of this
                    // criteria.
                    DataObject updatedobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get("SupportPlanDefinition", crit1);
                        // The name is read for the audit record before the emptiness check below.
                        planName = (String) updatedobj1.getValue("SupportPlanDefinition", "SUPPORTPLANNAME", crit1);
                    if (!updatedobj1.isEmpty() && updatedobj1.containsTable("SupportPlanDefinition")) {
                        //The supportPlan is default
                        updatedobj1.set("SupportPlanDefinition", "ISDEFAULT", true);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(updatedobj1);
                        }
                
                //Make the other supportPlans of the department as not default
                Criteria crit2 = new Criteria(new Column("SupportPlanDefinition", "SUPPORTPLAN_ID"), new Long(supPlanID), QueryConstants.NOT_EQUAL);
                // Combines "not this plan" with "same department", so the other plans of the
                // current department are selected.
                Criteria crit3 = new Criteria(new Column("SupportPlanDefinition", "DEPARTMENTID"), departmentID , QueryConstants.EQUAL);
                Criteria crit4 = crit2.and(crit3);
                    
                    // Loads those other plans and writes ISDEFAULT false through set and update.
                    // If there are none, the DataObject is empty and nothing is written.
                    DataObject updatedobj2 = ResourcesUtil.getInstance().getPersistenceRemote().get("SupportPlanDefinition", crit4);
                    if (!updatedobj2.isEmpty() && updatedobj2.containsTable("SupportPlanDefinition")) {
                        //The other supportPlans are not default
                        updatedobj2.set("SupportPlanDefinition", "ISDEFAULT", false);
                        ResourcesUtil.getInstance().getPersistenceRemote().update(updatedobj2);
                        }
                
                typeInfo = 2;
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.makeasdefaultsupportplan.success"));
                } 
                catch (DataAccessException dae) {
                logger.log(Level.SEVERE, "Exception occurred while making the supportplan as default support plan."+dae);
                Hashtable<String,String> ht = new Hashtable<String,String>();
                // The "nodata" message here reuses the delete branch's resource key.
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.deletesupportplan.failure.nodata"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.makeasdefaultsupportplan.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                errorType = "Exception";
                cause = dae.toString();
                }catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while making the supportplan as default support plan."+e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.makeasdefaultsupportplan.failure.defaulterror"), true);
                errorType = "Exception";
                cause = e.toString();
                }
                    try {
                        setForSupportPlan(request);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE," Exception while setting values for the supportplan list page in the method setForSupportPlan."+e);
                            }

                    request.setAttribute("errorType", errorType);
                    HashMap<String, Object> errMsgMap = new HashMap();
                    errMsgMap.put("id", supPlanID);
                    errMsgMap.put("name", planName);
                    errMsgMap.put("module", "Admin");
                    errMsgMap.put("subModule", "Support Plan");
                    errMsgMap.put("probCause", cause);
                    // Operation code 4 with the "otherAction" text describes this change in the
                    // audit record.
                    errMsgMap.put("operation", 4);
                    errMsgMap.put("typeOfInfo", typeInfo);
                    errMsgMap.put("otherAction", "marked as default");
                    (ServiceDeskUtil.getInstance()).createMsgNPopulateErrorLog(errMsgMap);
                    return mapping.findForward("supportPlanList");
            }
                    else
                        {
                    // Any request matching no branch above, including a first visit with no action
                    // and no button, shows the plan list.
                    try {
                    setForSupportPlan(request);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE," Exception while setting values for the supportplan list page in the method setForSupportPlan."+e);
                        }
                    return mapping.findForward("supportPlanList");
                }
        }
   
    /**
     * Puts the admin list model named "supportPlan" for the current department on the request,
     * with its range and view options. Failures inside the try become a failure message, so
     * callers' catches see only errors thrown before it, such as from getDepartmentID.
     */
    private void setForSupportPlan(HttpServletRequest request) throws Exception
    {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        try
            {
            CVTableModelImpl model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("supportPlan", departmentID);            
            if( model != null )
                {
                request.setAttribute("supportPlanModel", model);
                // The list range is set only when a model was built, but the view options are set
                // either way.
                AdminUtil.setListViewRange(request, model);
                }
            AdminUtil.setViewOptionsList(request);
        }
        catch (Exception dae) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportplan.listview.failure"), true);
            logger.log(Level.SEVERE," Exception while trying to get the support plan List."+dae);
        }  
    }
    
    /**
     * Loads the drop-down data for the add and edit page: plan types, the department's services,
     * and rate types. Each load has its own catch, so one failure still leaves the other two
     * attributes on the request.
     */
    private void setForAddSupportPlan(HttpServletRequest request, Long supportPlanID) throws Exception
    {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        try {
            Criteria crit = null;
            // Plan types are read with a null criteria, so they are not scoped to a department.
            // They are keyed SUPPORTPLANTYPEID to SUPPORTPLANTYPENAME and exposed as the list
            // "supportPlanTypeArrayList".
            Hashtable supportPlanType = DBUtilities.getInstance().getKeyValueListAsHashtable("SupportPlanTypeDefinition", null, crit, "SUPPORTPLANTYPEID", "SUPPORTPLANTYPENAME");
            logger.log(Level.INFO, "Printing supportPlanType :: "+supportPlanType);
            ServiceDeskUtil.getAsArrayList(supportPlanType, request, "supportPlanTypeArrayList");
            }
        catch (DataAccessException dae) {
            Hashtable ht = new Hashtable();
            ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"));
            // Only Default_Message is supplied, so any error code gets the generic message.
            AdminUtil.handleException(dae.getErrorCode(), request, ht);
            logger.log(Level.SEVERE, "Exception while fetching Support Plan type :" + dae);
            } 
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching Support Plan type :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
            }

        try{
            Hashtable supportServices = getServicesMap(departmentID);
            request.setAttribute("supportServices", supportServices);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching Support Plan Services :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
            }

        try {
            // With a plan ID this gives the plan's priced rate types. With null it gives only the
            // normal-rate entry.
            LinkedHashMap rateTypes = getRateTypeMap(supportPlanID, departmentID);
            request.setAttribute("rateTypes", rateTypes);
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching rateTypes :" + e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.accounttype.error"), true);
            }        
    }

    /**
     * Maps SERVICEID to SERVICENAME for the department. An empty or table-less DataObject yields
     * an empty map, and any failure is rethrown as a RuntimeException for the caller to catch.
     */
    private Hashtable getServicesMap(Long departmentID){
            Hashtable supportPlanServices = new Hashtable();
            try{
                DataObject serviceDo = (ResourcesUtil.getInstance()).getServiceDefinitionDO(departmentID);
                if( (!serviceDo.isEmpty()) && (serviceDo.containsTable("ServiceDefinition")) ){
                    Iterator it = serviceDo.getRows("ServiceDefinition");
                    while(it.hasNext()){
                        Row row = (Row) it.next();
                        // Hashtable rejects null keys and values, so a row with a null name makes
                        // put throw, and that is wrapped like any other failure.
                        supportPlanServices.put( row.get("SERVICEID"), row.get("SERVICENAME"));
                    }
                }
            }catch(Exception e){
                logger.log(Level.SEVERE, "Exception while fetching services :" + e);
                throw new RuntimeException(e);
                }
            return supportPlanServices;
    }

    /**
     * Inserts one ServiceDefinition row with name, description and department. The caller reads
     * the new SERVICEID from the DataObject that add returns.
     */
    private DataObject addSupportPlanService(String name, String description, Long departmentID) throws Exception
    {
        logger.entering("SupportPlanDefAction", "addSupportPlanService",name);
        DataObject addService = null;
        DataObject dobj1 = (ResourcesUtil.getInstance().getPersistenceRemote()).constructDataObject();
        Row r_service = new Row("ServiceDefinition");
        r_service.set("SERVICENAME", name);
        r_service.set("DESCRIPTION", description);
        r_service.set("DEPARTMENTID", departmentID);
        dobj1.addRow(r_service);
        addService = (ResourcesUtil.getInstance().getPersistenceRemote()).add(dobj1);
        logger.exiting("SupportPlanDefAction", "addSupportPlanService",addService);
        return addService;
    }

    /**
     * Builds one DataObject holding the new plan row plus its SupportPlan_Services and
     * SupportPlan_Cost rows, and stores it with a single add call. The caller provides the
     * transaction.
     */
    private DataObject addSupportPlanInfo(ActionForm form, Long departmentID) throws Exception
    {
        logger.entering("SupportPlanDefAction", "addSupportPlanInfo", new Object[]{form});
        SupportPlanDefForm f = (SupportPlanDefForm)form;
        String name = f.getName();
        logger.log(Level.FINEST, "name : {0}", name);
        String description = f.getDescription();
        logger.log(Level.FINEST, "description : {0}", description);
        String supportType =f.getSupportPlanType();
        String noofHours= f.getNoofHours();
        String noofMins=f.getNoofMins();
        String noofIncidents=f.getNoofIncidents();
        String totalCost = f.getTotalCost();
        String services= f.getServices();
        String supportPlanRates = f.getSupportPlanRates();

        DataObject addModDO =  null;

        DataObject dobj1 = (ResourcesUtil.getInstance().getPersistenceRemote()).constructDataObject();
        Row r_supportPlan = new Row("SupportPlanDefinition");
        r_supportPlan.set("SUPPORTPLANNAME", name); // name 
        r_supportPlan.set("SUPPORTPLANDESC", description); // description
        // The plan type must be numeric or new Long throws. Types "1" and "2" decide which of
        // hours or incidents is stored, and type "3" also skips the cost rows.
        r_supportPlan.set("SUPPORTPLANTYPEID", new Long(supportType)); // support plan type
        // Hours and minutes are stored together as milliseconds, e.g. 2 h 30 min = 2*3,600,000 +
        // 30*60,000 = 9,000,000. An empty hours field leaves NOOFHOURS unset, and empty minutes
        // count as 0.
        if("1".equals(supportType) && !noofHours.equals("")){
            Long hours=(new Long(noofHours))*1000*60*60;
            Long mins= (noofMins.equals("")) ? 0 : (new Long(noofMins))*1000*60;
            Long hoursPurchased=hours+mins;
            r_supportPlan.set("NOOFHOURS", hoursPurchased); // noOfTotalHours
        }else if("2".equals(supportType) && !noofIncidents.equals("")){
            r_supportPlan.set("NOOFINCIDENTS", new Long(noofIncidents)); // noOfIncidents
        }
        // The total cost is optional. A null or empty field leaves TOTALCOST unset, and a
        // non-numeric one throws.
        if( !(totalCost==null || totalCost.equals("")) ){
            r_supportPlan.set("TOTALCOST", new Double(totalCost)); // cost
        }
        r_supportPlan.set("DEPARTMENTID", departmentID);
        dobj1.addRow(r_supportPlan);

        // Each service ID becomes a link row. The loop stops at the first token that is not a
        // long, so "3,x,5" links only service 3.
        Scanner s = new Scanner(services).useDelimiter("\\s*,"); 
        while(s.hasNextLong()) 
            {
            long aLong = s.nextLong(); 
            System.out.println("The service Ids are: " + aLong);
            Long serviceId = new Long(aLong);
            Row r_services = new Row("SupportPlan_Services");
            // Each child row copies the plan row's SUPPORTPLAN_ID as the Row holds it before add,
            // and all rows are stored together.
            r_services.set("SUPPORTPLAN_ID", r_supportPlan.get("SUPPORTPLAN_ID")); // supportplanId
            r_services.set("SERVICEID", serviceId); // serviceId
            dobj1.addRow(r_services);
            }
        // Rates arrive as "id=cost" pairs joined by "&&", e.g. "4=10.5&&7=20" gives two cost rows.
        // A pair without exactly one "=" is skipped, while a non-numeric ID or cost throws.
        if(!"3".equals(supportType)){
        s = new Scanner(supportPlanRates).useDelimiter("&&");
        while(s.hasNext()) 
            {
            String str = s.next(); 
            logger.log(Level.INFO, "The str is: " + str);
            String[] strarr = str.split("=");
            if(strarr!=null && strarr.length==2){
                Long rateTypeID = new Long(strarr[0]);
                Double rateTypeCost = new Double(strarr[1]);
                Row r_cost = new Row("SupportPlan_Cost");
                r_cost.set("SUPPORTPLAN_ID", r_supportPlan.get("SUPPORTPLAN_ID")); // supportplanId
                r_cost.set("RATETYPEID", rateTypeID); // rateTypeId
                r_cost.set("RATETYPECOST", rateTypeCost);
                dobj1.addRow(r_cost);
                }
            }
        }
        // The single add stores the plan with all its child rows and returns the stored
        // DataObject.
        addModDO =  (ResourcesUtil.getInstance().getPersistenceRemote()).add(dobj1);
        logger.exiting("SupportPlanDefAction", "addSupportPlanInfo",addModDO);
        return addModDO;
    }
    
    /**
     * Updates an existing plan inside the caller's transaction. It loads the current rows,
     * overwrites the plan fields, replaces the service links in the loaded DataObject, deletes the
     * old cost rows directly in the store, adds new cost rows, and writes everything with update.
     */
    private DataObject saveSupportPlanInfo(Long supportPlanID, ActionForm form) throws Exception
    {
        logger.entering("SupportPlanDefAction", "saveSupportPlanInfo", new Object[]{supportPlanID, form});
        SupportPlanDefForm f = (SupportPlanDefForm)form;
        String name = f.getName();
        logger.log(Level.FINEST, "name : {0}", name);
        String description = f.getDescription();
        logger.log(Level.FINEST, "description : {0}", description);
        String supportType =f.getSupportPlanType();
        String noofHours= f.getNoofHours();
        String noofMins = f.getNoofMins();
        String noofIncidents=f.getNoofIncidents();
        String totalCost = f.getTotalCost();
        String services= f.getServices();
        String supportPlanRates = f.getSupportPlanRates();


        // Throws a ServiceDeskException with ER_NO_DATA_EXISTS when the plan is missing, so
        // nothing below runs.
        DataObject supPlanDO_before = getSupportPlanDetails(supportPlanID);
        logger.log(Level.FINEST, "The support plan details before update is {0}", supPlanDO_before);
        if(supPlanDO_before.containsTable("SupportPlanDefinition"))
            {
                supPlanDO_before.set("SupportPlanDefinition", "SUPPORTPLANNAME", name);
                supPlanDO_before.set("SupportPlanDefinition", "SUPPORTPLANDESC", description); // description
                supPlanDO_before.set("SupportPlanDefinition", "SUPPORTPLANTYPEID", new Long(supportType)); // support plan type
                // Uses the same millisecond conversion as addSupportPlanInfo. Fields left empty
                // keep their stored values because set is skipped for them.
                if("1".equals(supportType) && !noofHours.equals("")){
                    Long hours=(new Long(noofHours))*1000*60*60;
                    Long mins= (noofMins.equals("")) ? 0 : (new Long(noofMins))*1000*60;
                    Long hoursPurchased=hours+mins;
                    supPlanDO_before.set("SupportPlanDefinition", "NOOFHOURS", hoursPurchased); // noOfTotalHours
                }else if("2".equals(supportType) && !noofIncidents.equals("")){
                    supPlanDO_before.set("SupportPlanDefinition", "NOOFINCIDENTS", new Long(noofIncidents)); // incidents
                }
                if( !(totalCost==null || totalCost.equals("")) ){
                    supPlanDO_before.set("SupportPlanDefinition", "TOTALCOST", new Double(totalCost)); // cost
                }
            }
        // The plan's current links are removed from the loaded DataObject before the form's list
        // is added, so update writes the form's set instead of merging with the old one.
        supPlanDO_before.deleteRows("SupportPlan_Services",
                                new Criteria(new Column("SupportPlan_Services","SUPPORTPLAN_ID"),supportPlanID,QueryConstants.EQUAL));
        
        Scanner s = new Scanner(services).useDelimiter("\\s*,"); 
        while(s.hasNextLong()) 
            {
            long aLong = s.nextLong(); 
            System.out.println("The service Ids are: " + aLong);
            Long serviceId = new Long(aLong);
            Row r_services = new Row("SupportPlan_Services");
            r_services.set("SUPPORTPLAN_ID", supportPlanID); // supportplanId
            r_services.set("SERVICEID", serviceId); // serviceId
            supPlanDO_before.addRow(r_services);
            }
        (ResourcesUtil.getInstance().getPersistenceRemote()).delete(new Criteria(new Column("SupportPlan_Cost","SUPPORTPLAN_ID"),supportPlanID,QueryConstants.EQUAL));

        if(!"3".equals(supportType)){
        s = new Scanner(supportPlanRates).useDelimiter("&&"); 
        while(s.hasNext()) 
            {
            String str = s.next(); 
            logger.log(Level.INFO, "The str is: " + str);
            String[] strarr = str.split("=");
            if(strarr!=null && strarr.length==2){
                Long rateTypeID = new Long(strarr[0]);
                Double rateTypeCost = new Double(strarr[1]);
                Row r_cost = new Row("SupportPlan_Cost");
                r_cost.set("SUPPORTPLAN_ID", supportPlanID); // supportplanId
                r_cost.set("RATETYPEID", rateTypeID); // rateTypeId
                r_cost.set("RATETYPECOST", rateTypeCost);
                supPlanDO_before.addRow(r_cost);
                }
            }
        }
        // The returned DataObject is not used by execute.
        DataObject supPlanDO_after = (ResourcesUtil.getInstance().getPersistenceRemote()).update(supPlanDO_before);
        logger.exiting("SupportPlanDefAction", "saveSupportPlanInfo", supPlanDO_after);
        return supPlanDO_after;
    }
    
    /**
     * Loads a plan with the query from AdminSelectQueryUtil. An empty result becomes a
     * ServiceDeskException carrying ER_NO_DATA_EXISTS, which execute maps to the "nodata"
     * messages.
     */
    private DataObject getSupportPlanDetails(Long supportPlanID) throws Exception
    {
        logger.entering("SupportPlanDefAction", "getSupportPlanDetails", supportPlanID);

        SelectQuery selquery = AdminSelectQueryUtil.getInstance().getSupportPlanSelectQuery(supportPlanID);
        DataObject supPlanDO = (ResourcesUtil.getInstance().getPersistenceRemote()).get(selquery);
        System.out.println("SupportPlan DataObject is "+supPlanDO);         
        if(supPlanDO.isEmpty())
            {
                ServiceDeskException sde = new ServiceDeskException("SupportPlan does not exist.");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }
        logger.exiting("SupportPlanDefAction", "getSupportPlanDetails", supPlanDO);
        return supPlanDO;
    }

    /**
     * Returns the plan's rates in the same "id=cost&&id=cost" form that addSupportPlanInfo parses.
     * It returns null when there are no cost rows, and any exception is printed and the string
     * built so far is returned.
     */
    public String getSupportPlanRates(Long supPlanId) throws Exception {
        logger.entering("SupportPlanDefAction", "getSupportPlanRates", supPlanId);
        String supportPlanRates = "";
        try {
            Criteria crit = new Criteria(new Column("SupportPlan_Cost", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL);
            
            DataObject costDO = (ResourcesUtil.getInstance().getPersistenceRemote()).get("SupportPlan_Cost", crit);
            logger.log(Level.FINE, "costDO : {0}", costDO);
           if (costDO.isEmpty()) {
                logger.log(Level.FINE, "No SupportPlan Services, hence returning null");
                return null;
            }
            if (costDO.containsTable("SupportPlan_Cost")) {
                Iterator it = costDO.getRows("SupportPlan_Cost");
                boolean isFirst = true;    
                while (it.hasNext()) {
                    Row serviceRow = (Row) it.next();
                    Long rateTypeID = (Long) serviceRow.get("RATETYPEID");
                    Double cost = (Double) serviceRow.get("RATETYPECOST");
                    logger.log(Level.FINE, " rateTypeID : {0} ", rateTypeID);
                    // The cost is rounded by getDouble2Dec, and toPlainString avoids exponent
                    // form, e.g. 1.0E7 prints as "10000000", so the value can be parsed back by
                    // new Double.
                    String str = rateTypeID+"="+(BigDecimal.valueOf(ServiceDeskUtil.getDouble2Dec(cost)).toPlainString());
                    if(!isFirst)
                        supportPlanRates+="&&";
                    isFirst = false;
                    supportPlanRates += str;
                }
            }
            logger.log(Level.INFO, " supportPlanRates : {0}", supportPlanRates);
            return supportPlanRates;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supportPlanRates;
    }
    
    
    /**
     * Returns the plan's linked service IDs joined by commas, e.g. "3,5", or null when there are
     * none. Unlike getSupportPlanRates, it rethrows errors.
     */
    public String getCheckedContractServices(Long supPlanId) throws Exception {
        logger.entering("SupportPlanDefAction", "getCheckedContractServices", supPlanId);
        String serviceList = "";
        try {
            Criteria crit = new Criteria(new Column("SupportPlan_Services", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL);
            
            DataObject servicetDO = (ResourcesUtil.getInstance().getPersistenceRemote()).get("SupportPlan_Services", crit);
            logger.log(Level.FINE, "servicetDO : {0}", servicetDO);
           if (servicetDO.isEmpty()) {
                logger.log(Level.FINE, "No SupportPlan Services, hence returning null");
                return null;
            }
            if (servicetDO.containsTable("SupportPlan_Services")) {
                Iterator it = servicetDO.getRows("SupportPlan_Services");
                boolean isFirst = true;    
                String serviceName = null;
                while (it.hasNext()) {
                    Row serviceRow = (Row) it.next();
                    Long serviceId = (Long) serviceRow.get("SERVICEID");
                    logger.log(Level.FINE, " serviceId : {0} ", serviceId);
                    if(!isFirst)
                        serviceList+=",";
                    isFirst = false;
                    serviceList += serviceId;
                }
            }
            logger.log(Level.FINE, " serviceList : {0}", serviceList);
            return serviceList;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Clears only name, item ID and description. Type, hours, services and rates keep their values
     * in the form.
     */
    private void setFormValuesNull(SupportPlanDefForm f){
        f.setName(null);
        f.setItemID(null);
        f.setDescription(null);
    }
    
    /**
     * Reverses the save path to fill the form for editing: plan fields, hours split back from
     * milliseconds, the ticked services, and the rate string. The last two are null when the plan
     * has no such rows.
     */
    private void setSupportPlanInfoInForm(Long supportPlanID, ActionForm form, HttpServletRequest request) throws Exception
    {
        logger.entering("SupportPlanDefAction", "setSupportPlanInfoInForm", new Object[]{supportPlanID, form, request});

        SupportPlanDefForm f = (SupportPlanDefForm)form;
        DataObject supPlanDO = getSupportPlanDetails(supportPlanID);
        logger.log(Level.FINEST, "The support plan details : {0}", supPlanDO);
        if(supPlanDO.containsTable("SupportPlanDefinition"))
        {
            f.setItemID(supportPlanID.toString());
            f.setName( (String)supPlanDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME") ); 
            f.setDescription( (String) supPlanDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANDESC") );
            Long supportPlanTypeID = (Long) supPlanDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANTYPEID");
            f.setSupportPlanType( supportPlanTypeID.toString() );
            // Converts milliseconds back to hours and minutes, e.g. 9,000,000 ms gives 9,000 s,
            // then 150 min, which splits into 2 h and 150 % 60 = 30 min. A null value shows as "0"
            // and "0".
            if(supportPlanTypeID.equals(new Long("1"))){
                Long noofHours = (Long) supPlanDO.getFirstValue("SupportPlanDefinition", "NOOFHOURS");
                long hrstotal=0;
                long hrstotalmin=0;
                if(noofHours!=null){
                    long totalHrsInSec=noofHours/1000;
                    hrstotalmin=totalHrsInSec/60;
                    hrstotal=hrstotalmin/60;
                    hrstotalmin=hrstotalmin%60;
                }
                f.setNoofHours( new Long(hrstotal).toString() );
                f.setNoofMins( new Long(hrstotalmin).toString() );
            }else if(supportPlanTypeID.equals(new Long("2"))){
                Long noofIncidents = (Long)supPlanDO.getFirstValue("SupportPlanDefinition", "NOOFINCIDENTS");
                // A null incident count shows as an empty field.
                f.setNoofIncidents( (noofIncidents != null) ? noofIncidents.toString() : "" );
            }
            // Formats the cost the same way as getSupportPlanRates so the field holds plain
            // decimal text.
            f.setTotalCost( (BigDecimal.valueOf(ServiceDeskUtil.getDouble2Dec((Double)supPlanDO.getFirstValue("SupportPlanDefinition", "TOTALCOST")))).toPlainString() );
            request.setAttribute("supportPlanName" , (String)supPlanDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME") ); //For LOG
        }
        // Services and rates are read from their own tables even when the plan row check above
        // failed.
        String serviceList = getCheckedContractServices(supportPlanID);
        f.setCheckedService(serviceList);
        String supportPlanRates = getSupportPlanRates(supportPlanID);
        f.setSupportPlanRates(supportPlanRates);
        logger.exiting("SupportPlanDefAction", "setSupportPlanInfoInForm");
    }
    
    /**
     * Puts the SLA list model for one plan on the request under "supportPlanSlaModel", and always
     * sets the view options.
     */
    public void setCVToRequestforSla(Long supPlanID, HttpServletRequest request) throws Exception
    {
        String modelName = "supportPlanSla"; 
        logger.log(Level.FINEST, "Inside setCVToRequestforSla ... modelName : {0}", modelName);
        CVTableModelImpl model = null;
        model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().getCVModelSupportPlanSla(supPlanID);

        modelName = modelName+"Model";
        logger.log(Level.FINEST, " modelName : {0}", modelName);
        logger.log(Level.FINEST, " model is : {0}", model);
        if( model != null )
        {
            request.setAttribute(modelName, model);
            AdminUtil.setListViewRange(request, model);
        }
        AdminUtil.setViewOptionsList(request);
    }
    
    /**
     * Calls the full form with no parent IDs, so a null plan ID selects only the normal-rate
     * entry.
     */
    private LinkedHashMap getRateTypeMap(Long supportPlanID, Long departmentID){
        return getRateTypeMap(supportPlanID, departmentID, null);
    }

    /**
     * Returns rate type ID to name for the department in one of three modes. With a plan ID, it
     * gives types that have a cost row for that plan. Otherwise, with a non-empty ID list, it
     * gives types not in that list. Otherwise it gives only the type named
     * "sdp.ratetype.normalrate.name". Errors are rethrown as RuntimeException.
     */
    private LinkedHashMap getRateTypeMap(Long supportPlanID, Long departmentID, ArrayList parentIDs){
        LinkedHashMap rateTypes = new LinkedHashMap();
        try{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RateTypeDefinition"));
            Criteria crit = new Criteria(new Column("RateTypeDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            if(supportPlanID!=null){
                String[] joinCol1 ={"RATETYPEID"};
                String[] joinCol2 ={"RATETYPEID"};
                // The inner join keeps only rate types that have a SupportPlan_Cost row, and the
                // added criteria narrows those rows to this plan.
                Join join = new Join("RateTypeDefinition", "SupportPlan_Cost", joinCol1, joinCol2, Join.INNER_JOIN);
                sql.addJoin(join);
                sql.addSelectColumn(Column.getColumn("SupportPlan_Cost","SUPPORTPLAN_COSTID"));
                crit = crit.and(new Criteria(new Column("SupportPlan_Cost", "SUPPORTPLAN_ID"), supportPlanID, QueryConstants.EQUAL));
            }
            else if(parentIDs!=null && parentIDs.size()>0){
                // The already-chosen IDs are passed as an array for a NOT_IN test.
                crit = crit.and(new Criteria(new Column("RateTypeDefinition", "RATETYPEID"), parentIDs.toArray(), QueryConstants.NOT_IN));
            }
            else{
                crit = crit.and(new Criteria(new Column("RateTypeDefinition", "RATETYPENAME"), "sdp.ratetype.normalrate.name", QueryConstants.EQUAL));
            }
            sql.setCriteria(crit);
            sql.addSelectColumn(Column.getColumn("RateTypeDefinition","*"));
            // Sorted ascending by the stored RATETYPENAME, which may be a resource key, not the
            // translated text. The LinkedHashMap keeps that order for the caller.
            SortColumn sc = new SortColumn(new Column("RateTypeDefinition","RATETYPENAME"),true);
            sql.addSortColumn(sc);
            DataObject dob = (ResourcesUtil.getInstance().getPersistenceRemote()).get(sql);
            // An empty result gives an empty map, which the getRateTypes branch reports as
            // "empty".
            if( (!dob.isEmpty()) && (dob.containsTable("RateTypeDefinition")) ){
                Iterator it = dob.getRows("RateTypeDefinition");
                while(it.hasNext()){
                     Row r = (Row) it.next();
                     Long rateTypeId = (Long) r.get("RATETYPEID");
                     String rateTypeName = (String) r.get("RATETYPENAME");
                     rateTypes.put( rateTypeId, rateTypeName);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching rateTypes :" + e);
            throw new RuntimeException(e);
        }
        return rateTypes;
    }

}
