/*
 * Handles the request closing rules admin page for the user's department. A plain visit, or the
 * showReqClosingRule action, loads the department's RequestAging row into the form and shows the
 * page. A submit with the save button first writes the aging settings. It then inserts or updates
 * one Form_Customizer row per submitted field filter to record whether that field is mandatory on
 * close. Finally it logs an HTML summary to the system log and reloads the form from the stored
 * settings before showing the list view.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.setup.form.CloseRequestFilterForm;
import com.adventnet.servicedesk.setup.form.Filter;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * Shows and saves the request closing rules of the user's department.
 * </p>
 */

public class CloseRequestFilterAction extends Action {
    private static Logger logger = Logger.getLogger(CloseRequestFilterAction.class.getName());

    /**
     * The showReqClosingRule action is checked before the save button, so a request that carries
     * both only loads the settings.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SDResourceBundle rBundle = new SDResourceBundle(request);
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        CloseRequestFilterForm aform = (CloseRequestFilterForm) form;
        String saved = aform.getSaveButton();
        String action = request.getParameter("action");
        request.setAttribute("task", "closerequestfilter");
        if ("showReqClosingRule".equals(action)) {
            getAgingConf(request, form);
            return mapping.findForward("closerequestfilter");
        }
        if (saved != null) {
            StringBuffer errMsg = new StringBuffer();
            errMsg.append("Request Closing Rules field information: <br/>");
            // Both values are passed to populateSystemLog. typeInfo becomes 2 only after every
            // write has succeeded, and operation becomes 2 once any existing field row has been
            // changed.
            int typeInfo = 1;
            int operation = 1;
            // Keep these defaults unless the save fails or no department is set.
            String cause = "Not Defined";
            String errorType = "Success";
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            if (departmentID != null) {
                try {
                    // Aging settings are written first, in their own write. A failure there fails
                    // the whole save through the catch below. If the field rules then fail, the
                    // aging settings stay saved.
                    updateRequestAgingConf(form, departmentID);
                    PersistenceRemote pr = ResourcesUtil.getInstance().getPersistenceRemote();
                    DataObject dobj = pr.constructDataObject();
                    Iterator<?> iter = aform.getCloseFilter().getFilters().iterator();
                    String formName = "CloseRequest";
                    // closeReqCrit selects the rows to fetch, while departmentCrit is applied
                    // later in the per-field match.
                    Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, QueryConstants.EQUAL);
                    Criteria departmentCrit = new Criteria(Column.getColumn("Form_Customizer", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
                    // Fetches the CloseRequest rows of every department at once. Each field is
                    // then matched in memory on field name and department, so rows of other
                    // departments are never matched.
                    DataObject crDO = pr.get("Form_Customizer", closeReqCrit); 
                    // Labels used only in the log summary; a field name missing from this map is
                    // shown as it stands.
                    HashMap<String, String> displayMap = new HashMap<>();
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
                    displayMap.put("account", rBundle.getString("sdp.admin.common.account"));
                    // Set as soon as any field had no row yet. It makes the summary end with
                    // "added" rather than "updated".
                    boolean isUpdated = false;
                    while (iter.hasNext()) {
                        Filter fl = (Filter) iter.next();
                        String fName = fl.getFieldName();
                        // getMandatory() must return a value. Unboxing null throws here, which
                        // fails the save through the catch after the aging settings have already
                        // been written.
                        Boolean mandatoryForClose = fl.getMandatory().booleanValue();
                        logger.log(Level.FINE, "field name : {0}  mandatoryForClose : {1}", new Object[] { fName, mandatoryForClose });
                        Criteria searchCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fName, QueryConstants.EQUAL);        
                        searchCriteria = searchCriteria.and(departmentCrit);
                        String isMandatory = "Not Mandatory";
                        if (mandatoryForClose) {
                            isMandatory = "<b>Mandatory</b>";
                        }
                        String faceName = displayMap.get(fName);
                        if (faceName == null) {
                            faceName = fName;
                        }
                        // Each field adds one summary line, for example "#@Priority :
                        // <b>Mandatory</b>" when the priority label resolves to Priority.
                        errMsg.append("<br/>#@" + faceName + " : " + isMandatory);
                        Row searchRow = crDO.getRow("Form_Customizer", searchCriteria);
                        logger.log(Level.FINE, "result row : {0}", searchRow);
                        // A new row is created with its mandatory flag, EDIT and VIEWABLE false
                        // and the department, and goes into the separate dobj so that pr.add
                        // inserts it. Existing rows are changed inside crDO and written by
                        // pr.update below.
                        if (searchRow == null) {
                            searchRow = new Row("Form_Customizer");
                            searchRow.set("FORM_NAME", formName);
                            searchRow.set("FIELD_NAME", fName);
                            searchRow.set("MANDATORY", mandatoryForClose);
                            searchRow.set("EDIT", false);
                            searchRow.set("VIEWABLE", false);
                            searchRow.set("DEPARTMENTID", departmentID);
                            logger.log(Level.FINE, "Adding new row");
                            dobj.addRow(searchRow);
                            isUpdated = true;
                            continue;
                        }
                        searchRow.set("MANDATORY", mandatoryForClose);
                        logger.log(Level.FINE, "Updating existing row");
                        crDO.updateRow(searchRow);
                        operation = 2;
                    }
                    String contactClose = aform.getContactClose();
                    String requestAging = aform.getRequestAge();
                    String autoClose = aform.getAutoClose();
                    // An unchecked auto-close arrives as null. It is shown as false, and only in
                    // the summary; this method does not store it.
                    if (autoClose == null) {
                        autoClose = "false";
                    }
                    errMsg.append("<br/><br/>#@" + rBundle.getString("sdp.admin.setup.request.contact.close") + "-<b>" + contactClose + "</b>");
                    errMsg.append("<br/>#@" + rBundle.getString("sdp.admin.setup.request.aging.close.after") + " " + requestAging);
                    errMsg.append(" " + rBundle.getString("sdp.admin.setup.ad.schedule.days") + "-<b>" + autoClose + "</b>");
                    if (isUpdated) {
                        errMsg.append("<br/>added");
                    } else {
                        errMsg.append("<br/>updated");
                    }
                    // New rows are inserted before the changed rows are written back. A failure in
                    // either call goes to the catch below with typeInfo still 1.
                    dobj = pr.add(dobj);
                    pr.update(crDO);
                    logger.log(Level.FINE, "updating DO : " + dobj + crDO);
                    typeInfo = 2;
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.request.closing.rules.success"));
                    request.setAttribute("success", "true");
                    request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "CloseRequestFilterAction: in exception block #######\n" + e);
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.request.closing.rules.failure"),false);
                    errorType = "Exception";
                    cause = e.toString();
                }
            } else {
                // Without a department nothing is written, but the summary is still logged with an
                // exception cause.
                logger.log(Level.SEVERE, "Department was not set for the user hence the request closing rules were not saved");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requestclosingrules.failure.department.empty"),false);
                errorType = "Exception";
                cause = ("Department was not set for the user hence the request closing rules were not saved");
            }
            request.setAttribute("errorType", errorType);
            // Reloads the form from storage, so after a save, successful or not, the page shows
            // the stored values rather than the submitted ones.
            getAgingConf(request, form);
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Closing Rules", errMsg.toString(), cause, typeInfo, operation);
            return mapping.findForward("closerequestfilterList");
        }
        // Default path when neither the show action nor the save button is present.
        getAgingConf(request, form);
        return mapping.findForward("closerequestfilter");
    }

    /**
     * Inserts or updates the department's RequestAging row. A flag counts as set only for the
     * exact string "true". A null, empty or non-numeric request age throws at the Long conversion,
     * and the catch then prints it and passes it on, so the caller reports the failure.
     */
    private void updateRequestAgingConf(ActionForm form, Long departmentID) throws Exception {
        CloseRequestFilterForm aform = (CloseRequestFilterForm) form;
        String contactClose = aform.getContactClose();
        Boolean allowFcrPopup = "true".equals(aform.getAllowFcrPopup());
        boolean isContactClose = false;
        logger.log(Level.INFO, "  contactClose : " + contactClose);
        if ("true".equals(contactClose)) {
            isContactClose = true;
        }
        String requestAging = aform.getRequestAge();
        String autoClose = aform.getAutoClose();
        boolean isAutoClose = false;
        logger.log(Level.INFO, "  autoClose : " + autoClose);
        if ("true".equals(autoClose)) {
            isAutoClose = true;
        }
        try {
            // Selects this department's row. containsTable is true only when a row came back,
            // which decides between updating it and adding a new one.
            Criteria cr = new Criteria(Column.getColumn("RequestAging", "DEPARTMENTID"), departmentID, QueryConstants.LIKE);
            DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get("RequestAging", cr);
            if (dobj.containsTable("RequestAging")) {
                Row gbcRow = dobj.getRow("RequestAging");
                gbcRow.set("ALLOWCONTACTCLOSE", isContactClose);
                gbcRow.set("ALLOWAUTOCLOSE", isAutoClose);
                gbcRow.set("REQUESTCLOSINGDAYS", new Long(requestAging));
                gbcRow.set("ALLOWFCRPOPUP", allowFcrPopup);
                dobj.updateRow(gbcRow);
                // Updates and inserts are written here in their own call, separate from the field
                // rules written later by execute.
                ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);
            } else {
                Row gbcRow = new Row("RequestAging");
                gbcRow.set("ALLOWCONTACTCLOSE", isContactClose);
                gbcRow.set("ALLOWAUTOCLOSE", isAutoClose);
                gbcRow.set("REQUESTCLOSINGDAYS", new Long(requestAging));
                gbcRow.set("DEPARTMENTID", departmentID);
                gbcRow.set("ALLOWFCRPOPUP", allowFcrPopup);
                dobj.addRow(gbcRow);
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Fills the form from the department's RequestAging row. With no row, the form gets request
     * age "0" and all three flags cleared. Flags are set to "true" or null, matching the exact
     * "true" test used when saving. With no department the form is left unchanged and a line is
     * printed to standard output.
     */
    private void getAgingConf(HttpServletRequest request, ActionForm form) throws Exception {
        CloseRequestFilterForm f = (CloseRequestFilterForm) form;
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        if(departmentID != null){
	        Long agingDays = 0L;
	        boolean isAutoClose = false;
	        boolean isContactClose = false;
	        boolean allowFcrPopup = false;
	        try {
	            Criteria cr = new Criteria(Column.getColumn("RequestAging", "DEPARTMENTID"), departmentID, QueryConstants.LIKE);
	            DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get("RequestAging", cr);
	            if (dobj.containsTable("RequestAging")) {
	                Row gbcRow = dobj.getRow("RequestAging");
	                // A null column value here fails on unboxing or in toString. The empty catch
	                // then leaves the form filled only up to that point.
	                agingDays = (Long) gbcRow.get("REQUESTCLOSINGDAYS");
	                isAutoClose = (Boolean) gbcRow.get("ALLOWAUTOCLOSE");
	                isContactClose = (Boolean) gbcRow.get("ALLOWCONTACTCLOSE");
	                allowFcrPopup = (Boolean)gbcRow.get("ALLOWFCRPOPUP");
	            }
	            // The day count is put into the form as text, for example "0" when the department
	            // has no row.
	            f.setRequestAge(agingDays.toString());
	            if (isAutoClose) {
	                f.setAutoClose("true");
	            } else {
	                f.setAutoClose(null);
	            }
	            if (isContactClose) {
	                f.setContactClose("true");
	            } else {
	                f.setContactClose(null);
	            }
	            if ( allowFcrPopup ) { 
	            	f.setAllowFcrPopup("true"); 
	            } else { 
	            	f.setAllowFcrPopup(null); 
	            }
	        } catch (Exception exp) {
	
	        }
        }
        else{
        	System.out.println("Department is not set");
        }
    }
}
