/*
 * Saves which work-order form fields are viewable for the current department and shows the admin
 * page where this is set. execute shows the settings page unless the form carries a save value; in
 * that case it runs saveReqPermissions inside a user transaction and forwards to the list page
 * with an errorType attribute. saveReqPermissions walks the form's close-filter entries and
 * inserts or updates one Form_Customizer row per field, always keeping "status" viewable. For each
 * field switched off, it clears FIELDVIEW_REQ and INDEX_REQ on the department's request-template
 * customizer rows, then writes a system log entry listing every submitted field's new state with
 * localized labels.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.setup.form.Filter;
import com.adventnet.servicedesk.setup.form.ReqFieldPermissionsForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReqFieldPermissionsAction extends Action {

    private static Logger logger =Logger.getLogger(ReqFieldPermissionsAction.class.getName());

    /**
     * One null check picks the outcome: a null save forwards to the settings page, and any
     * non-null save value runs the save. The form is cast to ReqFieldPermissionsForm, so a form of
     * another type throws ClassCastException.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.FINE, " Inside ReqFieldPermissions Action .......... ");
        // tabName and task are set before the branch so that both forwards receive them.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ReqFieldPermissionsForm reqForm= (ReqFieldPermissionsForm)form;
        String save=reqForm.getSave();

        request.setAttribute("task", "ReqFieldPermission");
        if(save!=null){
        String errorType = "Success";
        try{
            // The transaction starts before any write, so new Form_Customizer rows, updated rows
            // and cleared template columns commit or roll back together.
            ResourcesUtil.getInstance().getUserTransaction().begin();
            saveReqPermissions(form, request);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // The success message is added only after commit returns; an exception from commit
            // that is not a DataAccessException goes to the generic catch and is rethrown.
            ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.reqFieldPermissions.success"));
        }
        catch(DataAccessException dae){
            // Only DataAccessException is reported here; other exceptions are rolled back and
            // rethrown. errorType tells the list page which message to show.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Request Field Permissions Settings.");
            errorType = "Exception";
            logger.log(Level.SEVERE, "Exception while saving the Request Field Permissions details ", dae);            
           
        }
        catch(Exception e){
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Request Field Permissions Settings.");
            throw e;
        }
        // errorType stays "Success" unless a DataAccessException was caught, and both outcomes go
        // to the same list forward.
        request.setAttribute("errorType", errorType);
        return (mapping.findForward("reqFieldPermissionsList"));
        }

        return (mapping.findForward("reqFieldPermissionsPage"));
    
    }


    /**
     * Returns true on every normal exit, and execute ignores the value; failures reach execute
     * only as thrown exceptions, which it uses to roll back.
     */
    private boolean saveReqPermissions(ActionForm form, HttpServletRequest request) throws Exception{
        SDResourceBundle rBundle = new SDResourceBundle(request);
        logger.log(Level.INFO, " Inside Saving Request Field Permissions ");
        ReqFieldPermissionsForm aform= (ReqFieldPermissionsForm)form;
        Long departmentID=ServiceDeskUtil.getInstance().getDepartmentID(request);

        PersistenceRemote pr=ResourcesUtil.getInstance().getPersistenceRemote();
        // dobj collects only rows created in this call, while crDO holds the loaded rows that get
        // updated; the two are persisted separately after the loop.
        DataObject dobj= pr.constructDataObject();
        Iterator iter=aform.getCloseFilter().getFilters().iterator();
        String formName="WorkOrder";
        Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, QueryConstants.EQUAL);
        Criteria departmentCrit=new Criteria(Column.getColumn("Form_Customizer", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL);
        // Loads the WorkOrder Form_Customizer rows for every department; each field's row is
        // narrowed to this department later by getRow on crDO.
        DataObject crDO = pr.get("Form_Customizer", closeReqCrit);
        ArrayList notViewFields=new ArrayList();
        StringBuffer errMsg = new StringBuffer();
        errMsg.append("Contact field permissions update information:<br/>");
        // The user-defined-field result is read by position, with column names at index 3 and
        // aliases at index 1, paired by index. Keys are lower-cased, so a column "UDF_CHAR1" is
        // stored under "udf_char1".
        Vector<Vector<String>> udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields", departmentID);
        HashMap<String, String> displayMap = new HashMap<String, String>();
        if (udfVector.size() > 0) {
            
            Vector<String> columnVec = udfVector.get(3);
            Vector<String> aliasVec = udfVector.get(1);
            if(columnVec.size() > 0){
                for(int i=0;i<columnVec.size();i++){
                    String column = columnVec.get(i);
                    String aliasName = aliasVec.get(i);
                    displayMap.put(column.toLowerCase(), aliasName);
                }
            }
        }
        // The built-in labels are put after the user-defined ones, so a user-defined column whose
        // lower-cased name equals one of these keys has its alias replaced.
        displayMap.put("requestid",rBundle.getString("sdp.requests.common.requestid"));
        displayMap.put("subject", rBundle.getString("sdp.requests.common.title"));
        displayMap.put("account", rBundle.getString("sdp.admin.common.account"));
        displayMap.put("requestername", rBundle.getString("sdp.leftpanel.quickcreate.requestername"));
        displayMap.put("subaccount", rBundle.getString("sdp.common.subaccount"));
        displayMap.put("lastupdated", rBundle.getString("sdp.requests.viewrequest.lastupdated"));
        displayMap.put("status", rBundle.getString("sdp.requests.common.status"));
        displayMap.put("mode", rBundle.getString("sdp.requests.common.mode"));
        displayMap.put("level", rBundle.getString("sdp.requests.common.level"));
        displayMap.put("technician", rBundle.getString("sdp.requests.common.technician"));
        displayMap.put("group", rBundle.getString("sdp.requests.common.queue"));
        displayMap.put("category", rBundle.getString("sdp.requests.common.category"));
        displayMap.put("subCategory", rBundle.getString("sdp.common.subcategory"));
        displayMap.put("item", rBundle.getString("sdp.common.item"));
        displayMap.put("priority", rBundle.getString("sdp.requests.common.priority"));
        displayMap.put("description", rBundle.getString("sdp.requests.common.desc"));
        displayMap.put("resolution", rBundle.getString("sdp.requests.viewrequest.resolution"));
        displayMap.put("timespent", rBundle.getString("sdp.requests.requestcost.costdetails"));
        displayMap.put("product", rBundle.getString("sdp.admin.common.product"));
        displayMap.put("createddate", rBundle.getString("sdp.requests.common.createddate"));
        displayMap.put("duedate", rBundle.getString("sdp.requests.common.duedate"));
        displayMap.put("respondeddate", rBundle.getString("sdp.requests.viewrequest.respondeddate"));
        displayMap.put("timeelapsed", rBundle.getString("sdp.requests.viewrequest.timespent"));
        displayMap.put("completeddate", rBundle.getString("sdp.requests.viewrequest.completeddate"));
        displayMap.put("responseduebytime", rBundle.getString("sdp.request.details.responsetime"));
        
        while(iter.hasNext()){
        Filter fl=(Filter)iter.next();

        String fName=fl.getFieldName();
        Boolean viewable=fl.getView().booleanValue();
        String isEnabled = "disabled";
        // "status" is saved as viewable whatever the form sent, so it is never added to
        // notViewFields and its template settings are never cleared.
        if("status".equals(fName)){
            viewable=true;
        }
        if(viewable){
            isEnabled = "<b>enabled</b>";
        }
        // A field name with no entry in displayMap is appended as the text "null", because string
        // concatenation turns a null value into "null".
        errMsg.append("<br/>" + displayMap.get(fName) + " : " + isEnabled);
        logger.log(Level.INFO, "field name : {0}  viewable : {1}",new Object[]{fName,viewable});
        
        // Field name plus department, together with the FORM_NAME filter used when crDO was
        // loaded, identifies at most the row that getRow returns.
        Criteria searchCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fName, QueryConstants.EQUAL);
        searchCriteria=searchCriteria.and(departmentCrit);
        if(!viewable){
            notViewFields.add(fName);
        }       
        Row searchRow = crDO.getRow("Form_Customizer", searchCriteria);
        logger.log(Level.FINE, "result row : {0}",searchRow);
        // A new row gets MANDATORY and EDIT false and takes only VIEWABLE from the form; an
        // existing row has only VIEWABLE changed and keeps its mandatory and edit flags.
        if(searchRow==null) {
            searchRow = new Row("Form_Customizer");
            searchRow.set("FORM_NAME",formName);
            searchRow.set("FIELD_NAME",fName);
            searchRow.set("MANDATORY",false);
            searchRow.set("EDIT",false);
            searchRow.set("VIEWABLE",viewable);
            searchRow.set("DEPARTMENTID", departmentID);
            logger.log(Level.FINE, "Adding new row " + searchRow);
            dobj.addRow(searchRow);
            }
        else {
            searchRow.set("VIEWABLE",viewable);
            logger.log(Level.FINE, "Updating existing row " + searchRow);
            crDO.updateRow(searchRow);
            }
        }
        // add inserts the newly built rows and update writes the changed loaded rows, both inside
        // the transaction opened by execute.
        dobj=pr.add(dobj);
        pr.update(crDO);
        int size=notViewFields.size();
        logger.log(Level.FINE, "notViewFields "+notViewFields);
        // The template query runs only when at least one field was switched off. For example, if
        // "priority" and "item" were unchecked, the IN criteria lists exactly those two names.
        if(size>0){
            // The inner join limits the customizer rows to templates whose list row belongs to
            // this department.
            SelectQueryImpl sql=new SelectQueryImpl(new Table("RequestTemplate_List"));
            Join j1 = new Join("RequestTemplate_List", "RequestTemplate_Customizer",
                    new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.INNER_JOIN);
            sql.addJoin(j1);
            sql.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_Customizer","CUSTOMIZERID"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_Customizer","TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_Customizer","FIELDVIEW_REQ"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_Customizer","INDEX_REQ"));
            
            Criteria crit1 = new Criteria(Column.getColumn("RequestTemplate_List", "DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
            Criteria crit2=new Criteria(Column.getColumn("RequestTemplate_Customizer","FIELD_NAME" ),notViewFields.toArray(),QueryConstants.IN);            
            sql.setCriteria(crit1.and(crit2));
            DataObject reqTemCustDO=DataAccess.get(sql);
            // When no customizer row matches, the table is absent from the result and nothing is
            // updated.
            if (reqTemCustDO.containsTable("RequestTemplate_Customizer")) {
                Iterator reqIt = reqTemCustDO.getRows("RequestTemplate_Customizer");
                while (reqIt.hasNext()) {
                    Row reqRow = (Row)reqIt.next();
                    if(reqRow != null){
                        // Every matching customizer row for a hidden field gets both columns set
                        // to null before the whole object is written back in a single update.
                        reqRow.set("FIELDVIEW_REQ", null);
                        reqRow.set("INDEX_REQ", null);
                        reqTemCustDO.updateRow(reqRow);
                    }
                }
                ResourcesUtil.getInstance().getPersistenceRemote().update(reqTemCustDO);
            }
        }
        // The log text is the HTML built in the loop, with one line per submitted field showing
        // its label and whether it is enabled.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Contact Field Permission", errMsg.toString(), "Not Defined", 2, 2);
        return true;
    }
}
