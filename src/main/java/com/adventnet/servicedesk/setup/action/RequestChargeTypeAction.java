/*
 * Handles the admin screens for time entry types, which are rows of the RequestChargeType table
 * scoped to a department. execute dispatches on the "action" request parameter to show, save,
 * edit, update or delete, and any other value falls back to the list page. Save, update and delete
 * change a row through the persistence layer and put success or failure messages on the request.
 * They then rebuild the list model with setForTimeEntryType and pass a summary map to
 * createMsgNPopulateErrorLog. SCPConfigDept="true" switches every step to the configuration
 * department and the "Global" variant of the task. Edit and update both read the row through
 * getReqChargeTypeDetails, which throws when no row matches.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RequestChargeTypeAction extends Action {

    private static Logger logger = Logger.getLogger(RequestChargeTypeAction.class.getName());

    private ServiceDeskUtil sdUtil = null;


    
    /**
     * Resolves the ServiceDeskUtil singleton once per action instance; the constructor declares
     * Exception, so a failure in getInstance stops the action from being created.
     */
    public RequestChargeTypeAction() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
    }

	
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside RequestChargeTypeAction ......... ");
        // Sets the header tab label from the request's resource bundle, so the page shows the
        // admin tab in the user's locale whatever branch follows.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String action =  request.getParameter("action");
        String scpConfigDept = request.getParameter("SCPConfigDept");
        String errSubModule = "Time Entry Type";
        String moduleOfMsg = "";
        logger.log(Level.INFO, "Action is {0}", action);
        // Only the exact string "true" selects the global variant; a missing parameter or any
        // other value uses the user's own department. moduleOfMsg keeps its trailing space because
        // it is later passed as "global" in the log map.
        if("true".equals(scpConfigDept)){
            request.setAttribute("task", "TimeEntryType_defaultconfig");
            errSubModule = "Global Time Entry Type";
            moduleOfMsg = "Global ";
        }
        else{
            request.setAttribute("task", "TimeEntryType");
        }
        // Listing failures are only logged here, not shown to the user, and the page is still
        // forwarded to.
        if("showTimeEntryType".equals(action))
        {
            try{
                setForTimeEntryType(request,scpConfigDept);
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while setting values for the Time Entry Type list page in the method setForTimeEntryType."+e);
            }
            return mapping.findForward("requestChargeTypePage");
        }
        else if("saveTimeEntryType".equals(action))
        {
            String errLogMsg ="Error while adding time entry type";
            // typeInfo stays 1 unless the add completes, and becomes 2 only after the commit and
            // success message, so the log map tells failures from successes.
            int typeInfo = 1;
            String cause = "Not Defined";
            String timeEntryTypeName = null;
            String errorType = "Success";
            String timeEntryTypeDescription = null;
            // name and description are read from the raw query string and decoded as UTF-8
            String str[] = (request.getQueryString()).split("&");
            // getQueryString returns the undecoded query, so each piece is decoded explicitly as
            // UTF-8 rather than relying on the container's parameter encoding. Pieces are matched
            // by prefix, and a later matching piece overwrites an earlier one. Example:
            // "timeEntryTypeName=Travel%20Time" splits with limit 2 into "timeEntryTypeName" and
            // "Travel%20Time", which decodes to "Travel Time". "timeEntryTypeName=" yields an
            // empty string, and an absent parameter leaves the value null.
            for(int i=0;i<str.length;i++)
            {
                if(str[i].startsWith("timeEntryTypeName")){
                    timeEntryTypeName = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
                else if(str[i].startsWith("timeEntryTypeDescription")) {
                    timeEntryTypeDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
            }
            Long departmentID = null;
            // The department is chosen the same way as in setForTimeEntryType, so the new row
            // belongs to the department whose list is rebuilt afterwards.
            if("true".equals(scpConfigDept)){
                    departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
            }
            else{
                departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            }
            // With no department, no row is written; the user gets a failure message and the log
            // map records the failure.
            if(departmentID != null){
                try{
                    // Builds a DataObject holding one new RequestChargeType row with name,
                    // description and department; the ID column is not set here.
                    DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    Row r_reqChargeType = new Row("RequestChargeType");
                    r_reqChargeType.set("REQUESTCHARGETYPENAME",timeEntryTypeName);
                    r_reqChargeType.set("DESCRIPTION",timeEntryTypeDescription);
                    r_reqChargeType.set("DEPARTMENTID",departmentID);
                    dobj1.addRow(r_reqChargeType);
                    // The add runs between begin and commit of the user transaction, so an
                    // exception from add or commit reaches a catch block that calls rollback.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.addtimeentrytype.success"));
                    typeInfo = 2;
                }
                catch (DataAccessException dae)
                {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, Saving Time Entry.");
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.duplicate"));
                    ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.noreference"));
                    ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.nullvalue"));
                    ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.addtimeentrytype.failure.defaulterror"));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);  
                    logger.log(Level.SEVERE,"Exception while adding the Time Entry Type details ",dae);
                    errorType = "Exception";
                    cause = dae.toString();
                }
                catch(Exception e)
                {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Level.");
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.addtimeentrytype.failure.defaulterror"), true);
                    logger.log(Level.SEVERE," Exception while adding the Time Entry Type details : ",e);
                    errorType = "Exception";
                    cause = e.toString();
                }
            }
            else{
                logger.log(Level.SEVERE,"Department was not set for the user hence the timeentry type was not saved");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.failure.department.empty"),false);
                errorType = "Exception";
                cause = "Department was not set for the user hence the timeentry type was not saved";
            }
            // The list is rebuilt on success and on failure alike, so the list page shows the
            // current rows. A failure here sets errorType to "Exception" even after a successful
            // save, while typeInfo keeps its value.
            try{
                setForTimeEntryType(request,scpConfigDept);
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while setting values for the Time Entry Type list page in the method setForProductType."+e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.listview.failure"), true);
                errorType = "Exception";
            }
            request.setAttribute("errorType", errorType);
            // In this class, operation 1 is add, 2 is update and 3 is delete, and typeOfInfo is 1
            // on failure and 2 on success. subModule stays "Time Entry Type" in the global variant
            // too; the difference travels in "global".
            HashMap<String,Object> errMsgMap = new HashMap<String,Object> ();
            errMsgMap.put("name",timeEntryTypeName);
            errMsgMap.put("module","Admin");
            errMsgMap.put("subModule","Time Entry Type");  
            errMsgMap.put("global",moduleOfMsg);
            errMsgMap.put("probCause",cause);
            errMsgMap.put("operation",1);
            errMsgMap.put("typeOfInfo",typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("requestChargeTypeListPage");
        }
        else if("editTimeEntryType".equals(action))
        {
            String value = null;
            // Edit answers with plain text for the client instead of a page.
            String timeEntryTypeID = request.getParameter("timeEntryTypeID"); 

            try{
                // On any exception the client receives the literal text "false" instead of the
                // name and description pair.
                value = updateFormData(timeEntryTypeID);
            }catch(Exception e){
                value = "false";
                logger.log(Level.SEVERE," Exception while fetching the Time Entry Type details." + e);
            }
			
            // The encoding is set before getWriter is called, which is needed for the writer to
            // encode the text as UTF-8.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return mapping.findForward(null);
        }
        else if("updateTimeEntryType".equals(action))
        {
            int typeInfo = 1;
            String cause = "Not Defined";
            String timeEntryTypeName = null;
            String errorType = "Success";
            String timeEntryTypeDescription = null;
            // Name and description are parsed exactly as in the save branch, by prefix from the
            // raw query string with UTF-8 decoding.
            String str[] = (request.getQueryString()).split("&");
            for(int i=0;i<str.length;i++)
            {
                if(str[i].startsWith("timeEntryTypeName")){
                    timeEntryTypeName = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
                else if(str[i].startsWith("timeEntryTypeDescription")) {
                    timeEntryTypeDescription = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
            }

            // The ID comes through getParameter instead. A missing or non-numeric value makes new
            // Long throw NumberFormatException, which the generic catch below handles.
            String reqChargeTypeID = request.getParameter("timeEntryTypeID");		
            try
            {
                // getReqChargeTypeDetails throws ServiceDeskException when no row has this ID, and
                // the first catch maps that to the no-data message. update then writes the changed
                // name and description back.
                DataObject chargeTypeDO = getReqChargeTypeDetails(new Long(reqChargeTypeID));
                if(chargeTypeDO.containsTable("RequestChargeType")) {
                    chargeTypeDO.set("RequestChargeType","REQUESTCHARGETYPENAME",timeEntryTypeName);
                    chargeTypeDO.set("RequestChargeType","DESCRIPTION",timeEntryTypeDescription);

                }
                ResourcesUtil.getInstance().getPersistenceRemote().update(chargeTypeDO);
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.success"));
                typeInfo = 2;
            }
            catch(ServiceDeskException sde)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Time Entry Type : "+reqChargeTypeID);
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_NO_DATA_EXISTS", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.nodata"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.defaulterror") );
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while saving the Time Entry Type.",sde);
                errorType = "Exception";
                cause = sde.toString();
            }
            catch (DataAccessException dae)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Time Entry Type : "+reqChargeTypeID);
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("ER_DUP_ENTRY", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.duplicate"));
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.noreference"));
                ht.put("ER_BAD_NULL_ERROR", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.nullvalue"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);  
                logger.log(Level.SEVERE,"Exception while saving the Time Entry type details ",dae);
                // The ID is put back on the request only for the database and generic failures,
                // not for the no-data case.
                request.setAttribute("reqChargeTypeID", reqChargeTypeID);
                errorType = "Exception";
                cause = dae.toString();
            }
            catch(Exception e)
            {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Time Entry Type : "+reqChargeTypeID);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.savetimeentrytype.failure.defaulterror"), true);
                logger.log(Level.SEVERE," Exception while saving the Time Entry Type  details : ",e);
                request.setAttribute("reqChargeTypeID", reqChargeTypeID);
                errorType = "Exception";
                cause = e.toString();
            }
            try{
                setForTimeEntryType(request,scpConfigDept);
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while setting values for the Time Entry Type list page in the method setForProductType."+e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.listview.failure"), true);
                errorType = "Exception";
            }
            request.setAttribute("errorType", errorType);
            HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
            // Unlike the add map, the update map also carries the row ID.
            errMsgMap.put("id",reqChargeTypeID);
            errMsgMap.put("name",timeEntryTypeName);
            errMsgMap.put("module","Admin");
            errMsgMap.put("subModule","Time Entry Type");  
            errMsgMap.put("global",moduleOfMsg);
            errMsgMap.put("probCause",cause);
            errMsgMap.put("operation",2);
            errMsgMap.put("typeOfInfo",typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("requestChargeTypeListPage");
        }
        else if("deleteTimeEntryType".equals(action))
        {
            int typeInfo = 1;
            String cause = "Not Defined";
            String chargeTypeID = request.getParameter("timeEntryTypeID");
            String chargeTypeName = null;
            String errorType = "Success";
            try
            {
                // The same criteria drive the name lookup and the delete, so both act on rows with
                // exactly this ID. A missing or non-numeric ID throws here and is handled by the
                // generic catch.
                Criteria crit = new Criteria(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"), new Long(chargeTypeID), QueryConstants.EQUAL );
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("RequestChargeType"));
                sqi.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPEID"));
                sqi.addSelectColumn(Column.getColumn("RequestChargeType", "REQUESTCHARGETYPENAME"));
                sqi.setCriteria(crit);
                RelationalAPI relapi = RelationalAPI.getInstance();
                // The connection is closed in the finally block whether or not the query succeeds.
                // Lookup errors are only logged, so chargeTypeName stays null and the delete still
                // goes ahead.
                Connection conn = relapi.getConnection();
                try
                {
                    DataSet ds = relapi.executeQuery(sqi, conn);
                    // The loop keeps the name from the last row returned; when nothing matches,
                    // the name stays null.
                    while(ds.next())
                    {
                        // Index 2 refers to REQUESTCHARGETYPENAME, the second column added to the
                        // select.
                        chargeTypeName = (String) ds.getValue(2);
                    }
                    ds.close();
                }
                catch(Exception e)
                {
                    logger.log(Level.INFO, "Exception while getting category name   {0}", e);
                }
                finally
                {
                    try
                    {
                        if(conn != null)
                        {
                            conn.close();
                        }
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.INFO, "Exception while closing connection after getting dept id   {0}", e);
                    }
                }
                // The row is removed by criteria. The name was read first only so it can appear in
                // the log map after the row is gone.
                ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.deletetimeentrytype.success"));
                typeInfo = 2;
            }
            catch(DataAccessException dae){
                logger.log(Level.SEVERE,"Exception occurred while deleting Request Charge Type.",dae);
                Hashtable<String,String> ht = new Hashtable<String,String>();
                ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.deletetimeentrytype.failure.nodata"));
                ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.deletetimeentrytype.failure.referenced"));
                ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.deletetimeentrytype.failure.defaulterror"));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);  
                errorType = "Exception";
                cause = dae.toString();
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception occurred while deleting Time Entry Type.",e);
                ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.deletetimeentrytype.failure.defaulterror"),true);
                errorType = "Exception";
                cause = e.toString();
            }
            try{
                setForTimeEntryType(request,scpConfigDept);
            }catch(Exception e){
                logger.log(Level.SEVERE," Exception while setting values for the Time Entry Type list page in the method setForProductType."+e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.listview.failure"), true);
                errorType = "Exception";
            }
            request.setAttribute("errorType", errorType);
            HashMap<String,Object> errMsgMap = new HashMap<String,Object> ();
            errMsgMap.put("id",chargeTypeID);
            errMsgMap.put("name",chargeTypeName);
            errMsgMap.put("module","Admin");
            errMsgMap.put("subModule","Time Entry Type");  
            errMsgMap.put("global",moduleOfMsg);
            errMsgMap.put("probCause",cause);
            errMsgMap.put("operation",3);
            errMsgMap.put("typeOfInfo",typeInfo);
            ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
            return mapping.findForward("requestChargeTypeListPage");
        }
        // Any other action, including a missing one, falls through to the list page. Unlike the
        // show branch, a listing failure here also adds a failure message for the user.
        try{
            setForTimeEntryType(request,scpConfigDept);
        }catch(Exception e){
            logger.log(Level.SEVERE," Exception while setting values for the Time Entry Type list page in the method setForProductType."+e);
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.timeentrytype.listview.failure"), true);
        }
        return mapping.findForward("requestChargeTypePage");
    }
		
    /**
     * Picks the department the same way as execute. The SCPConfigDept attribute is set only for
     * the global variant, so the page can tell the two apart. A null table model skips both the
     * model attribute and the list range, but the view options are always set. Exceptions are left
     * to the callers, and each caller catches them.
     */
    private void setForTimeEntryType(HttpServletRequest request,String scpConfigDept) throws Exception{
        Long departmentID = null;
        if("true".equals(scpConfigDept)){
            departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
            request.setAttribute("SCPConfigDept", "SCPConfigDept");
        }
        else
        {
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        }
        logger.log(Level.INFO, "departmentID in setForTimeEntryType "+departmentID);
        // Builds the list model for the "reqChargeType" view filtered by the chosen department;
        // the result is cast to CVTableModelImpl.
        CVTableModelImpl model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("reqChargeType",departmentID);
        if(model != null){
            request.setAttribute("reqChargeTypeModel",model);		
            AdminUtil.getInstance().setListViewRange(request, model);
        }
        AdminUtil.getInstance().setViewOptionsList(request);
    }

    /**
     * Produces the text the edit branch sends back. Example: name "Travel" with a null description
     * gives "Travel&&TIMEENTRYTYPEDESC&&". The lookup throws when no row exists, so the name is
     * normally read from a real row. If the name itself is null, string concatenation writes
     * "null" before the separator.
     */
    private String updateFormData(String timeEntryTypeID) throws Exception
    {
        String value = null;
        String timeEntryTypeName = null;
        String timeEntryTypeDescription = null;
        DataObject chargeTypeDO = getReqChargeTypeDetails(new Long(timeEntryTypeID));	
        if(chargeTypeDO.containsTable("RequestChargeType")) {
            timeEntryTypeName = (String)chargeTypeDO.getFirstValue("RequestChargeType", "REQUESTCHARGETYPENAME");
            timeEntryTypeDescription = (String)chargeTypeDO.getFirstValue("RequestChargeType", "DESCRIPTION");
           
        }
        // name and description are joined with a separator the client splits on
        value = timeEntryTypeName+"&&TIMEENTRYTYPEDESC&&"+(timeEntryTypeDescription == null ? "" : timeEntryTypeDescription);
        logger.log(Level.INFO," value = "+value);
        return value;
		
    }
	
    /**
     * Loads the RequestChargeType row with the given ID. An empty result throws a
     * ServiceDeskException whose error code is looked up for "ER_NO_DATA_EXISTS", which the update
     * branch maps to its no-data message and the edit branch turns into "false".
     */
    private DataObject getReqChargeTypeDetails(Long reqChargeTypeID) throws Exception
    {
        // entering and exiting log at FINER level, so these traces appear only when that level is
        // enabled for this logger.
        logger.entering("RequestChargeTypeAction","getreqChargeTypeDetails",reqChargeTypeID);
        Criteria criteria = new Criteria(new Column("RequestChargeType", "REQUESTCHARGETYPEID"), reqChargeTypeID, QueryConstants.EQUAL);
        DataObject chargeTypeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RequestChargeType", criteria);
        if (chargeTypeDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("RequestChargeType does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        logger.exiting("RequestChargeTypeAction","getreqChargeTypeDetails",chargeTypeDO);
        return chargeTypeDO;
    }
	
}
