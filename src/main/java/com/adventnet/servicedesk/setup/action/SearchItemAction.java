/*
 * Fetches the option list for one search criterion and hands it to the "success" view as the
 * request attribute "itemArrayList". The criterion string from SearchItemForm is matched exactly
 * against a fixed set of names, and each name calls a different lookup, most of them scoped to the
 * user's department. A non-empty Hashtable result is stored, while an empty result or an unknown
 * criterion stores nothing. Any exception is logged and the forward is still "success".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.setup.form.SearchItemForm;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchItemAction extends Action {
    
    private static Logger logger = Logger.getLogger(SearchItemAction.class.getName());
    
    /**
     * Obtained once in the constructor and shared by every request this action instance serves.
     */
    private ServiceDeskUtil sdUtil = null;
    
    public SearchItemAction() throws Exception {
        sdUtil = ServiceDeskUtil.getInstance();
    }
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        
        logger.log(Level.INFO,"Inside SearchItemAction ......... ");
        SearchItemForm f =  (SearchItemForm) form;
        // A null criterion makes the first equals call inside the try throw, which is caught,
        // logged and still forwards to "success".
        String criteria = f.getCriteria();
        logger.log(Level.INFO," criteria : {0}", criteria);
        
        try {
            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
            // Starts empty so that an unmatched criterion leaves size 0 and no attribute is set.
            Hashtable hash = new Hashtable();
            if (criteria.equals("Requester Name")) {
            	// This branch writes "itemArrayList" to the request itself and leaves hash empty,
            	// so the size check below does not replace it.
            	ServiceDeskUtil.getAsArrayList(sdUtil.getAllUser(departmentID, "Contact"), request, "itemArrayList");
            	
            } else if (criteria.equals("Department Name")) {
                hash = sdUtil.getOrgDepartments();
            } else if (criteria.equals("Priority")) {
                hash  = WorkOrderUtil.getInstance().priorityDefinition(departmentID, null);
            } else if (criteria.equals("Category")) {
                hash = WorkOrderUtil.getInstance().categoryDefinition(departmentID);
            } else if (criteria.equals("SubCategory")) {
                hash = WorkOrderUtil.getInstance().subCategoryDefinition(departmentID);
            } else if (criteria.equals("CategoryItem")) {
                hash = WorkOrderUtil.getInstance().itemDefinition(departmentID);                
            } else if (criteria.equals("Level")) {
                hash = WorkOrderUtil.getInstance().levelDefinition(departmentID, null);
            } else if (criteria.equals("Status")) {
                hash = WorkOrderUtil.getInstance().statusDefinition(departmentID, null,null);
            } else if(criteria.equals("Mode")) {
                hash = WorkOrderUtil.getInstance().modeDefinition(departmentID, null);
            } else if (criteria.equals("Queue")) {
                hash = QueueUtil.getInstance().getAllQueues(departmentID);
            } else if (criteria.equals("Technician Name")) {
                hash = sdUtil.getAllTechnician(departmentID);
            } else if (criteria.equals("All Technician Name")) {
                // Unlike "Technician Name" above, this call takes no department, so the list is
                // not limited to the user's department.
                hash = sdUtil.getAllTechnician();
            } else if(criteria.equals("Queue Technician")) {
                // The raw techList parameter is passed on unparsed, and a missing parameter passes
                // null.
                String techIDs = request.getParameter("techList");
                System.out.println("techList >>> "+techIDs);
                hash = AdminUtil.getInstance().getTechnicians(techIDs);
            } else if(criteria.equals("Support Plan")) {
                hash = CustomersUtil.getInstance().supportPlanDefinition();
                System.out.println("support plan list : "+hash);
            } else if(criteria.equals("Account")) {
                String prodId = request.getParameter("productId");
                // Only mode "edit" passes productId as an extra argument, and any other mode, or
                // none, uses the one-argument overload.
                if("edit".equals(request.getParameter("mode"))){
                    hash = CustomersUtil.getInstance().getCompanyList(departmentID,prodId);
                }else{
                    hash = CustomersUtil.getInstance().getCompanyList(departmentID);
                }
                System.out.println("account list : "+hash);
            } else if(criteria.equals("Product")) {            	
                String prodId = request.getParameter("productId");
                if("edit".equals(request.getParameter("mode"))){
                    hash = ProductUtil.getInstance().getProductList(departmentID,prodId);
                }else{
                    hash = ProductUtil.getInstance().getProductList(departmentID);
                }
                System.out.println("product list is : "+hash);
            }
            
            // Only a non-empty result is published, so the view sees either a filled Hashtable or,
            // apart from the Requester Name branch, no attribute.
            if (hash.size() > 0) {
            	request.setAttribute("itemArrayList", hash);//No I18N

            }
        } catch (Exception e) {
            String message = "Error occured while trying to get "+criteria+"list.";//No I18N
            logger.log(Level.SEVERE,message, e);
        }
        
        return mapping.findForward("success");//No I18N
    }
}
