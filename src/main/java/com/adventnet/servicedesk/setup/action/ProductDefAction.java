/*
 * Serves the product administration pages as a Struts action: it lists, views, adds, edits,
 * updates, enables or disables and deletes product rows (table ComponentDefinition), and creates
 * product types (table ComponentType). execute picks one branch from the "action" request
 * parameter, or from which submit label the form carries, and the first branch that matches
 * returns. The lookup branches write a small text or HTML body straight to the response; the page
 * branches fill a HashMap stored as request attribute ProductHash and forward to a named page.
 * Product writes run inside a user transaction, and the search index is updated only after the
 * commit. Warranty is stored as a total month count and split back into years and months for forms
 * and display.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.setup.form.ProductDefForm;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request state in fields, only the static logger. Everything a request needs travels
 * in the request, its attributes and the ProductDefForm bean.
 */
public class ProductDefAction extends Action {

    private static Logger logger = Logger.getLogger(ProductDefAction.class.getName());

    /**
     * Branches are tested in a fixed order and each one returns, so a request naming an action
     * never reaches the button checks below it. The add and update branches compare the submitted
     * button text with the localized "add" and "update" labels, so a button only works when its
     * label equals the resource bundle text for the user's locale. When no branch matches, the add
     * form is shown.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside ProductDefAction ......... ");        
        try {
            // The view name comes first from the viewName parameter, then from the saved
            // PRODUCT_VIEWNAME preference, then falls back to "Active_Products". Any failure here
            // is only logged, and the page still renders without defaultViews or viewName.
            TreeMap views                = ProductUtil.getInstance().getAllProductViews(request);
            request.setAttribute("defaultViews", views);
            String viewType              = request.getParameter("viewName");
            logger.log(Level.INFO, "viewName is : {0} ",viewType);
            if(viewType == null){
                viewType = ServiceDeskUtil.getInstance().getUserPreference(request,"PRODUCT_VIEWNAME");
            }
            if(viewType == null){
                viewType = "Active_Products";
            }
            String isViewChanged          = request.getParameter("ViewChanged");
            // The preference is stored only when ViewChanged is exactly "true". A link that just
            // carries viewName therefore shows that view without overwriting the saved choice.
            if("true".equals(isViewChanged)) {
                ServiceDeskUtil.getInstance().setUserPreference(request, "PRODUCT_VIEWNAME", viewType);
            }
            request.setAttribute("viewName",viewType);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while getting the contract views :  "+e);
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.products"));
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        ProductDefForm f = (ProductDefForm)form;

        try {        
            // If the default currency cannot be read, the page gets "$" so the price fields still
            // have a symbol.
            request.setAttribute("currency",ServiceDeskUtil.getInstance().getDefaultCurrency());
        } catch (Exception e) {
            request.setAttribute("currency","$");
            logger.log(Level.SEVERE, "Exception while trying to get default currency. Hence using \"$\" as default currency... ",e);
        }

        f.getName();
        // These hold the label text of the submit button that was pressed, or null when that
        // button was not used. They are compared further down with the localized add and update
        // strings.
        String addButton = f.getAddButton();
        String updateButton = f.getUpdateButton();
        String action = request.getParameter("action");

        request.setAttribute("ProductLeftView", "product");
            
        String add = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.add");
        String update = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.update");
        
        // Collects the display values for the page under fixed keys. Most forward paths store it
        // as ProductHash, and viewHeader is always present.
        HashMap hMap = new HashMap();

        hMap.put("viewHeader", ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.product.allProducts"));

        //To view the product details
        if ("viewProduct".equals(action)) {
            // The id is parsed with Integer.parseInt inside getProductDataObject, so a missing or
            // non-numeric productId throws out of execute instead of falling back to the list.
            String productId = request.getParameter("productId");
            DataObject viewProDO = getProductDataObject(productId);
            // getProductDataObject returns an empty DataObject when the product or its type row is
            // missing. In that case, and when the product belongs to a department the session may
            // not use, the user is sent back to the list.
            if (viewProDO == null || !viewProDO.containsTable("ComponentDefinition")) {
                return mapping.findForward("productList");
            }
            Row componetDefRow = viewProDO.getFirstRow("ComponentDefinition");
            Long db_deptID = (Long) componetDefRow.get("DEPARTMENTID");
            if (!ServiceDeskUtil.getInstance().requestDepartmentSession(request, db_deptID)) {
                return mapping.findForward("productList");
            }
            if (viewProDO != null) {
                hMap = setValuesForProductView(request, viewProDO, hMap);
            }
            request.setAttribute("ProductHash", hMap);
            return mapping.findForward("viewProduct");
        }
        //To Enable/disable product 
        if ("changeStatus".equals(action)) {
            // Answers an asynchronous call with a plain-text body: the submitted status when the
            // change was made, or "unauthorised". Two checks must pass: the ModifyProducts
            // permission, and access to the department recorded on the product itself.
            String status = request.getParameter("status");
            String productId = request.getParameter("productId");
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyProducts")) {
                status = "unauthorised";
            } else if (!ServiceDeskUtil.getInstance().requestDepartmentSession(request, (Long) DBUtilities.getInstance().getResultObject("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"), new Long(productId), QueryConstants.EQUAL), "DEPARTMENTID"))) {
                status = "unauthorised";
            } else {
                // Business-unit rules (Rule_WO) that point at this product have PRODUCTID cleared
                // only when status is exactly "true". The flag is then written as
                // Boolean.parseBoolean(status). For example, status "true" clears the rule links
                // and stores ISDELETED = TRUE, while "false" stores ISDELETED = FALSE and leaves
                // Rule_WO untouched.
                Criteria critBU = new Criteria(Column.getColumn("Rule_WO", "PRODUCTID"), new Integer(productId), QueryConstants.EQUAL);
                DataObject do_BU = DataAccess.get("Rule_WO",critBU);
                if(!do_BU.isEmpty() && "true".equals(status)){
                    Criteria buCrit = new Criteria(Column.getColumn("Rule_WO","PRODUCTID"), new Integer(productId), QueryConstants.EQUAL);
                    DBUtilities.getInstance().updateColumnStatus("Rule_WO", "PRODUCTID", null, buCrit);
                }
                Criteria crit = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"), new Long(productId), QueryConstants.EQUAL);
                DBUtilities.getInstance().updateColumnStatus("ComponentDefinition", "ISDELETED", Boolean.valueOf(Boolean.parseBoolean(status)), crit);
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(status);
            out.close();
            // The body has already been written and the writer closed, so no page forward is
            // wanted after this point.
            return mapping.findForward(null);
        }
        //To check for product name duplication 
        if ("checkProduct".equals(action)) {
            // Reads the raw query string instead of getParameter and URL-decodes the value as
            // UTF-8 itself. Every pair whose name starts with "productName" is decoded, and the
            // last one wins.
            String[] str = request.getQueryString().split("&");
            String compName="";
            for(int i=0;i<str.length;i++) {
                if(str[i].startsWith("productName")) {
                    compName = URLDecoder.decode(str[i].split("=")[1],"UTF-8");
                }
            }
            // The name must match within the current department only, so the same name in another
            // department does not count. The body "true" means a product with this name already
            // exists; "false" means the name is free.
            Criteria crit = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTNAME"), compName, QueryConstants.EQUAL);
            Criteria deptCrit = new Criteria(Column.getColumn("ComponentDefinition","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            crit = crit.and(deptCrit);
            DataObject checkProDO = DataAccess.get("ComponentDefinition", crit);
            boolean available = false;
            if (checkProDO.containsTable("ComponentDefinition")) {
                available = true;
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(available);
            out.close();
            return mapping.findForward(null);
        }     
        //To check for product type name duplication 
        if ("checkProName".equals(action)) {
            // Same check for product type names. The split limit of 2 keeps everything after the
            // first "=", and an empty name matches only a type stored with an empty name.
            String[] str = request.getQueryString().split("&");
            String compName="";
            for(int i=0;i<str.length;i++) {
                if(str[i].startsWith("productTypeName")) {
                    compName = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
            }
            Criteria crit = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPENAME"), compName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ComponentType","DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
            DataObject checkProDO = DataAccess.get("ComponentType", crit);
            boolean available = false;
            if (checkProDO.containsTable("ComponentType")) {
                available = true;
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.print(available);
            out.close();
            return mapping.findForward(null);
        }    
        //To get product name from popup and refresh the product type select box 
        if ("newProductType".equals(action)) {
            // Creates the type and returns HTML for the caller to rebuild its select box. No
            // duplicate check is made here, so the same name can be inserted again unless
            // checkProName was called first.
            String[] str = request.getQueryString().split("&");
            String compName="";
            for(int i=0;i<str.length;i++) {
                if(str[i].startsWith("productTypeName")) {
                    compName = URLDecoder.decode(str[i].split("=", 2)[1],"UTF-8");
                }
            }
            // The department criteria is built before the insert but queried after it, so the list
            // sent back already contains the new type.
            Criteria crit = new Criteria(Column.getColumn("ComponentType","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.addproduct.type.choose");
            DataObject addProductTypeDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row compTypeRow = new Row("ComponentType");
            compTypeRow.set("COMPONENTTYPENAME",compName);
            compTypeRow.set("DEPARTMENTID",departmentID);
            addProductTypeDO.addRow(compTypeRow);
            // The returned DataObject carries the generated COMPONENTTYPEID. If it has no
            // ComponentType table, compTId stays null and the SELECT marker is left out.
            DataObject newProDO = ResourcesUtil.getInstance().getPersistenceRemote().add(addProductTypeDO);
            Integer compTId = null;
            if(newProDO != null && newProDO.containsTable("ComponentType")) {
                compTId = (Integer) newProDO.getFirstValue("ComponentType", "COMPONENTTYPEID");
            }
            
            DataObject selBoxDO = DataAccess.get("ComponentType", crit);
            Iterator compTypeRows = selBoxDO.getRows("ComponentType");
            String selBox = "";
            // The output is one SELECT div with the new id, then one LIST div per department type,
            // in the order the rows come back. For example, new id 7 with types 3 "Laptop" and 7
            // "A&B" gives <div detail='SELECT'>7</div><div detail='LIST' proId
            // ='3'>Laptop</div><div detail='LIST' proId ='7'>A&amp;B</div>.
            if(compTId!=null) {
                selBox = "<div detail='SELECT'>"+compTId.toString()+"</div>";
            }
            while(compTypeRows.hasNext()) {
                Row proTypeRow = (Row) compTypeRows.next();
                Integer proId = (Integer) proTypeRow.get("COMPONENTTYPEID");
                String proName = (String) proTypeRow.get("COMPONENTTYPENAME");
                // Type names are user text, so they are escaped before going into markup; ids are
                // integers and are written as they are.
                selBox = selBox+"<div detail='LIST' proId ='"+proId.toString()+"'>" + escapeHtml(proName) + "</div>";
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.print(selBox.toString());
            out.close();
            return mapping.findForward(null);
        }    

        if ("cancel".equals(action)) {
            request.setAttribute("ProductHash", hMap);
            return mapping.findForward("productList");
        }
        //Add a new product
        if (add.equals(addButton)) {
            if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateProducts")) {
                return mapping.findForward("AuthError");
            }
            String errorType = "Success";
            DataObject addedCatg = null;
            if (departmentID != null) {
                try {
                    // The product row and its user-defined field rows are inserted in one
                    // transaction. The index update and the form reset run only after the commit.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    addedCatg = addProductInfo(form, departmentID);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    ProductUtil.getInstance().callEnterIndexDetails(addedCatg, "Add", departmentID,null);
                    // Clears the product's fixed fields on the bean so the next add form does not
                    // show the values just saved.
                    setFormValuesNull(f);
                } catch(DataAccessException dae) {
                    // The localized messages are keyed by database error name (duplicate, missing
                    // reference, null value) plus Default_Message. They are handed to
                    // AdminUtil.handleException with the error code from the exception.
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product.");
                    Hashtable ht = new Hashtable();
                    ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                    ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                    ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                    ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                    AdminUtil.handleException(dae.getErrorCode(), request, ht);
                    logger.log(Level.SEVERE,"Exception while adding the product details ",dae);
                    errorType = "Exception";
                }
                catch (Exception e) {
                    ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Product.");
                    ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")), true);
                    logger.log(Level.SEVERE," Exception while adding the product details : ",e);
                    errorType = "Exception";
                }
            } else { // No dept set in session.
                logger.log(Level.SEVERE,"Department was not set for the user hence the product was not saved");
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.failure.department.empty"), false);
                errorType = "Exception";
            }
            if (addedCatg != null) {
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
            }
            f.setAddButton(null);
            // On success the view page shows the new product, built from the DataObject
            // addProductInfo returned. On failure ProductHash holds only viewHeader and ErrorType.
            if(addedCatg != null) {
                hMap = setValuesForProductView(request, addedCatg, hMap);
            }
            hMap.put("ErrorType",errorType);
            request.setAttribute("ProductHash", hMap);
            return mapping.findForward("viewProduct");
        }

        // Loads an existing product into the form and forwards to the same page used for adding.
        // The permission check runs before anything is read.
        if ("editProduct".equals(action)) {
            if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifyProducts")) {
                return mapping.findForward("AuthError");
            }
            String errorType = "Success";
            try {
                String prodID = request.getParameter("productId");
                setForProduct(request,"edit");
                // productId must be numeric. A parse failure lands in the generic catch and is
                // reported with the default failure message.
                setProductInfoInForm(new Integer(prodID), form, request); 
                hMap.put("ProductId",prodID);
                f.setItemID(prodID);
            } catch(ServiceDeskException sde) {
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while fetching the product details ",sde);
                errorType = "Exception";
            } catch(DataAccessException dae) {
                Hashtable ht = new Hashtable();
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while fetching the product details ",dae);
                errorType = "Exception";
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")),true);
                logger.log(Level.SEVERE," Exception while trying to get the product details : ",e);
                errorType = "Exception";
            }
            try {
                // Runs again whatever happened above, so the form page still gets its product type
                // list and user-defined field attributes after a failed load.
                setForProduct(request,"edit");
            } catch (Exception e) {
                logger.log(Level.SEVERE," Exception while setting values for the Product list page in the method setForProduct."+e);
            }
            hMap.put("ErrorType",errorType);
            request.setAttribute("ProductHash", hMap);
            return mapping.findForward("addProduct");
        }
        //Update the product details
        if (update.equals(updateButton)) {
            if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ModifyProducts")) {
                return mapping.findForward("AuthError");
            }
            // The product to update is named by the form's itemID, which the edit branch set when
            // the form was filled. A blank or non-numeric itemID fails at new Integer and is
            // rolled back like any other error.
            String productID = f.getItemID();
            String errorType = "Success";
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                DataObject prod_saved = updateProductInfo(new Integer(productID), form,request);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // The index is refreshed only after the commit succeeds, using the saved
                // DataObject and the session department.
                ProductUtil.getInstance().callEnterIndexDetails(prod_saved, "Update", departmentID,null);
                if(prod_saved != null) {
                    hMap = setValuesForProductView(request, prod_saved,hMap);
                }
                ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
            } catch( ServiceDeskException sde) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Product : "+productID);
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                AdminUtil.handleException(sde.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while saving the product.",sde);
                errorType = "Exception";
            } catch (DataAccessException dae) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Product : "+productID);                
                Hashtable ht = new Hashtable();
                ht.put("ER_DUP_ENTRY", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                ht.put("ER_NO_REFERENCED_ROW", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                ht.put("ER_BAD_NULL_ERROR", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                AdminUtil.handleException(dae.getErrorCode(), request, ht);
                logger.log(Level.SEVERE,"Exception while saving the product details ",dae);
                // After a failed save the id is kept under ProductID so the result page can still
                // refer to the product.
                hMap.put("ProductID",productID); 
                errorType = "Exception";
            } catch (Exception e) {
                ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Product : "+productID);
                ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")), true);
                logger.log(Level.SEVERE," Exception while saving the product details : ",e);
                hMap.put("ProductID",productID); 
                errorType = "Exception";
            }
            hMap.put("ErrorType",errorType);
            request.setAttribute("ProductHash", hMap);
            return mapping.findForward("viewProduct");
        }
        //Delete the product, or mark it inactive if it is still associated
        if ("deleteProduct".equals(action)) {
            if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"DeleteProducts")) { 		
                return mapping.findForward("AuthError");
            }
            String errorType = "Success";
            String prodID = request.getParameter("productId");
            if (prodID != null) {
                Integer associationId = ProductUtil.getInstance().checkProductAssociationPresent(new Integer(prodID),request);
                logger.log(Level.INFO,"association id isssssssssss  "+associationId);
                boolean inactiveProduct = false;
                Criteria crit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),new Integer(prodID),QueryConstants.EQUAL);
                if(associationId == null) {
                    try {
                        //Fetch the attachment files of the product, if any
                        SelectQueryImpl sq = new SelectQueryImpl(new Table("ProductAttachment"));
                        // Attachment paths are read before the transaction starts, so the files
                        // can still be found and removed after the product rows are gone.
                        sq.addJoin(new Join("ProductAttachment","SDeskAttachment",new String[]{"ATTACHMENTID"},new String[]{"ATTACHMENTID"},Join.INNER_JOIN));
                        sq.setCriteria(new Criteria(Column.getColumn("ProductAttachment", "PRODUCTID"), prodID, QueryConstants.EQUAL));
                        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
                        sq.addSelectColumn(Column.getColumn("ProductAttachment", "PRODUCTID"));
                        sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
                        DataObject attDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);

                        // The Rule_WO references are cleared and the product rows deleted inside
                        // one transaction, so a failed delete also restores the rule links.
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        //set productId null in Business Unit for this product
                        Criteria buCrit = new Criteria(Column.getColumn("Rule_WO","PRODUCTID"), new Integer(prodID), QueryConstants.EQUAL);
                        DBUtilities.getInstance().updateColumnStatus("Rule_WO", "PRODUCTID", null, buCrit);
                        //Removing product itself
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
                        ResourcesUtil.getInstance().getUserTransaction().commit();

                        //Removing product from search module
                        ProductUtil.getInstance().callEnterIndexDetails(null, "Delete", departmentID,new Integer(prodID));

                        //Delete files in the Attachments folder if any
                        String homDir = System.getProperty("user.dir");
                        if(attDO.containsTable("SDeskAttachment")){
                            Iterator iter = attDO.getRows("SDeskAttachment");
                            while(iter.hasNext()){
                                Row row = (Row)iter.next();
                                String path = (String)row.get("ATTACHMENTPATH");
                                CommonUtil.getInstance().deleteFile(homDir+File.separator+path);
                            }
                        }
                        // Request templates in this department that refer to the deleted product
                        // are updated after the delete.
                        WorkOrderUtil.getInstance().updateRequestTemplates(departmentID,"product",prodID);
                        ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));                       
                    } catch (DataAccessException dae) {
                        ServiceDeskUtil.rollback("Exception while rolling back transaction, deletion of Product : "+prodID);
                        logger.log(Level.SEVERE, "Exception occurred while deleting product.", dae);
                        Hashtable ht = new Hashtable();
                        ht.put("ER_NO_DATA_EXISTS", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                        ht.put("ER_ROW_IS_REFERENCED", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.product.cantDelMsg"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                        ht.put("Default_Message", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.leftpanel.assetmgmt.product")));
                        AdminUtil.handleException(dae.getErrorCode(), request, ht);
                        errorType = "Exception";
                        DataObject delProDO = DataAccess.get("ComponentDefinition", crit);
                        if(! delProDO.isEmpty()) {
                            inactiveProduct=true;
                        }
                    }

                } else {
                    inactiveProduct = true;
                }       
                // The inactive flag is written outside any transaction. It is used both for
                // associated products and for deletes that failed while the row remained.
                if(inactiveProduct) {
                    DBUtilities.getInstance().updateColumnStatus("ComponentDefinition", "ISDELETED", Boolean.TRUE, crit);
                    ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.product.cantDelMsg"));
                }
            }
            hMap.put("ErrorType",errorType);
            request.setAttribute("ProductHash", hMap);
            return mapping.findForward("productList");                
        }

        try {
            // This is the default path when no action or button matched. It fills the type list
            // and user-defined field definitions for an empty add form, and the permission check
            // comes only after the attributes are set.
            setForProduct(request, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE," Exception while setting values for the Product list page in the method setForProduct."+e);
        }
        hMap.put("ProductId",null);
        request.setAttribute("ProductHash", hMap);
        if (!SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateProducts")) {
            return mapping.findForward("AuthError");
        }
        return mapping.findForward("addProduct");
    }

    /**
     * Returns null for null. Otherwise it replaces the five HTML-special characters and copies
     * everything else. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Puts the type list and the product's user-defined fields into request attributes. The two
     * parts fail independently: each catch adds its own failure message, so a type-list error does
     * not stop the fields from loading.
     */
    private void setForProduct(HttpServletRequest request, String mode) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        try {
            ServiceDeskUtil.getAsArrayList(componentTypeDefinition(departmentID),request,"componentTypeArrayList");
        } catch(Exception e) {
            String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.listproducttype.defaulterror");
            logger.log(Level.SEVERE,message,e);
            ServiceDeskUtil.addFailureMessage(request, message, true);
        } 
        try {
            Vector udfFields=null;
            // In "edit" mode the fields come with the stored values of the product named by the
            // productId parameter. Otherwise only the field definitions for the department are
            // loaded.
            if(mode != null && "edit".equals(mode)) {
                String prodID = request.getParameter("productId");
                udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Product_Fields",prodID,departmentID);
            } else {
                udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields",departmentID);
            }
            System.out.println("The product fields are "+udfFields);
            // productUDFProps is set only when at least one field exists, so the page can treat a
            // missing attribute as "no custom fields".
            if (udfFields.size() > 0) {
                request.setAttribute("productUDFProps", udfFields);
            }
        }
        catch(Exception e) {
            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.product.addproduct.failure.udf"), true);
            logger.log(Level.SEVERE,"Error while fetching the Products User Defined fields : ", e);
        }
    }
    /**
     * Returns the component types of the department, keyed by their id.
     */
    private Hashtable componentTypeDefinition(Long departmentID) throws Exception {
        // Builds a map from COMPONENTTYPEID to COMPONENTTYPENAME for the department's types. An
        // empty department yields an empty map rather than an error.
        Row row = null;
        java.util.Hashtable hash = new java.util.Hashtable();

        SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        Criteria cri = new Criteria(Column.getColumn("ComponentType", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        sql.setCriteria(cri);

        sql.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true));
        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        Iterator iter = dataObject.getRows("ComponentType");
        while (iter.hasNext()) {
            row = (Row) iter.next();
            hash.put(row.get("COMPONENTTYPEID"), row.get("COMPONENTTYPENAME"));
        }

        return (hash);
    }

    /**
     * Builds and inserts a new ComponentDefinition row, plus its user-defined field rows, from the
     * form. It returns the persisted DataObject with an extra ComponentType row holding only the
     * type name.
     */
    private DataObject addProductInfo(ActionForm form, Long departmentID) throws Exception {
        ProductDefForm f = (ProductDefForm)form;

        String componentName = f.getName();
        String description = f.getDescription();
        String componentType = f.getComponentType();
        String partNo = f.getPartNo();
        String wy=f.getWarrantyYears(),wm=f.getWarrantyMonths();
        Integer warrantyPeriod=null;
        int warrantyYears=0,warrantyMonths=0;
        // An empty string counts as 0, while null or non-numeric text throws
        // NumberFormatException. For example, years "2" and months "3" give 12*2+3 = 27 months.
        if(!"".equals(wy)) warrantyYears=Integer.parseInt(wy);
        if(!"".equals(wm)) warrantyMonths=Integer.parseInt(wm);
        warrantyPeriod = new Integer(12*warrantyYears+warrantyMonths);
        String prodCode=f.getProductCode();
        String unitPrice=f.getUnitPrice();
        DataObject addProdDO=null,dobj1=null;
        dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row componentRow = new Row("ComponentDefinition");
        componentRow.set("COMPONENTNAME",componentName);
        // The form's componentType must be a numeric type id. It is used here and again to look up
        // the type name.
        componentRow.set("COMPONENTTYPEID",new Integer(componentType));
        componentRow.set("PARTNO",partNo);  
        componentRow.set("COMMENTS",description);
        componentRow.set("WARRANTY_PERIOD",warrantyPeriod);
        componentRow.set("PRODUCT_CODE",prodCode);
        // UNIT_PRICE is set only for non-blank input, after passing through
        // ServiceDeskUtil.getDouble2Dec. A blank price leaves the column unset.
        if(unitPrice!=null && !unitPrice.trim().equals(""))
        componentRow.set("UNIT_PRICE",ServiceDeskUtil.getDouble2Dec(new Double(unitPrice)));
        componentRow.set("DEPARTMENTID",departmentID);
        dobj1.addRow(componentRow);
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields",departmentID);
        if(udfVector.size() >0){
            // The user-defined field rows are added to the same DataObject, keyed by the
            // COMPONENTID the new row holds before it is persisted. That lets one add call insert
            // the product and its fields together.
            dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(f,dobj1,componentRow.get("COMPONENTID"),udfVector,"Product_Fields",true);
        }
        Criteria crit = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),new Integer(componentType),QueryConstants.EQUAL);
        DataObject compTypeDO = DataAccess.get("ComponentType",crit);
        Row componentTypeRow = compTypeDO.getFirstRow("ComponentType");
        String compName = (String) componentTypeRow.get("COMPONENTTYPENAME");
        // The type name is read before the insert. After the insert, a name-only ComponentType row
        // is appended so setValuesForProductView can show the type without another query.
        addProdDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);

        Row comTypeRow = new Row("ComponentType");
        comTypeRow.set("COMPONENTTYPENAME",compName);
        addProdDO.addRow(comTypeRow);

        return addProdDO;
    }
    /**
     * method is used to set product information in form
     *
     *
     */
    private void setProductInfoInForm(Integer productID, ActionForm form, HttpServletRequest request) throws Exception {

        logger.entering("ProductDefAction", "setProductInfoInForm", new Object[]{
            productID, form, request
        });
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request); 
        ProductDefForm f = (ProductDefForm) form;
        // If no ComponentDefinition row is found for the id in this department, the fixed form
        // fields keep their current values. The user-defined fields are still loaded below.
        DataObject componentDO = ProductUtil.getInstance().getProductDetail(productID, departmentID);
        if (!componentDO.isEmpty() && componentDO.containsTable("ComponentDefinition")) {
            Row componentRow = componentDO.getRow("ComponentDefinition");
            f.setItemID(productID.toString());
            String compName = (String) componentRow.get("COMPONENTNAME");
            f.setName(compName);
            f.setManufacturer((String) componentRow.get("MANUFACTURERNAME"));
            f.setComponentType(((Integer) componentRow.get("COMPONENTTYPEID")).toString());
            f.setPartNo((String) componentRow.get("PARTNO"));
            f.setDescription((String) componentRow.get("COMMENTS"));
            Integer wp=(Integer) componentRow.get("WARRANTY_PERIOD");
            String warrantyYears=null,warrantyMonths=null;
            // Splits the stored month count back into years and months. For example, 27 gives "2"
            // and "3". A null period leaves both fields null.
            if(wp!=null){
            warrantyYears=wp.intValue()/12+"";
            warrantyMonths=wp.intValue()%12+"";
            }    
            f.setWarrantyYears(warrantyYears);
            f.setWarrantyMonths(warrantyMonths);
            String prodCode = (String) componentRow.get("PRODUCT_CODE");
            f.setProductCode(prodCode);
            Double unitPrice = (Double) componentRow.get("UNIT_PRICE");
            // The stored price goes into the form as Double.toString text, for example 12.5
            // becomes "12.5". A null price leaves the form's unitPrice unchanged.
            if(unitPrice != null)
            f.setUnitPrice(unitPrice.doubleValue() + "");
        }
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields",departmentID);
        if(udfVector.size() >0){
            ServiceDeskUtil.getInstance().setUDFColumProduct("Product_Fields", udfVector,productID,(UDFForm)form);
        }        
        logger.exiting("ProductDefAction", "setProductInfoInForm");
    }

    /**
     * Resets only the fixed product fields and the item id. User-defined field values on the bean
     * are not touched here.
     */
    private void setFormValuesNull(ProductDefForm f) {
        f.setName(null);
        f.setManufacturer(null);
        f.setComponentType(null);
        f.setPartNo(null);
        f.setItemID(null);
        f.setDescription(null);
        f.setWarrantyYears(null);
        f.setWarrantyMonths(null);
        f.setProductCode(null);
        f.setUnitPrice(null);
    }

    /**
     * Turns a DataObject holding a ComponentDefinition row and a ComponentType row into display
     * strings in hashMap, and returns that same map. Missing values are shown as "-", and the
     * user-defined field values are put into the request as ProductAddFields.
     */
    private HashMap setValuesForProductView(HttpServletRequest request, DataObject productShowDO, HashMap hashMap) throws Exception {
        Row compDefRow = productShowDO.getRow("ComponentDefinition");
        Row compTypeRow = productShowDO.getRow("ComponentType");
        Long depID=ServiceDeskUtil.getInstance().getDepartmentID(request);
        int compId = ((Integer) compDefRow.get("COMPONENTID")).intValue();
        int compTypeId = ((Integer) compDefRow.get("COMPONENTTYPEID"));
        Integer warrantyPeriod =(Integer) compDefRow.get("WARRANTY_PERIOD");
        Double unitPrice = (Double) compDefRow.get("UNIT_PRICE");

        String compName = (String) compDefRow.get("COMPONENTNAME");
        String partNo = (String) compDefRow.get("PARTNO");
        String comments = (String) compDefRow.get("COMMENTS");
        String productCode = (String) compDefRow.get("PRODUCT_CODE");        
        Long deptId = (Long) compDefRow.get("DEPARTMENTID");
        Boolean isDel = (Boolean) compDefRow.get("ISDELETED");
        String compType = (String) compTypeRow.get("COMPONENTTYPENAME");
       // The ComponentType row may carry no name, for example when it was rebuilt without one. The
       // name is then looked up by the product's type id.
       if (compType==null) {
            Criteria crit = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),Integer.valueOf(compTypeId),QueryConstants.EQUAL);
            compType=(String) DBUtilities.getInstance().getResultObject("ComponentType", crit, "COMPONENTTYPENAME");
        }
        Vector productFields = null;
        TreeMap productUDFTreeMap = new TreeMap(new CompareImpl());
        if(new Integer(compId) != null) {
            productFields = ServiceDeskUtil.getInstance().getUDFWithValues("Product_Fields", new Integer(compId).toString(),depID);
        } else {
            productFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields",depID);
        }
        if(new Integer(compId) != null && productFields.size()>0) {
            productUDFTreeMap  = ServiceDeskUtil.getInstance().getUDFColumValues("Product_Fields",productFields,new Long(compId));
        }
        if (productUDFTreeMap.size() > 0) {
            request.setAttribute("ProductAddFields", productUDFTreeMap);
        }
        hashMap.put("ProductId", compId);
        hashMap.put("ProductName", compName);
        if(comments==null) {
        comments = "-";
        }
        if(partNo == null) {
        partNo = "-";
        }
        // Comments are escaped first and newlines turned into <br> afterwards, so the inserted
        // tags are not escaped along with the text.
        hashMap.put("ProductComments", StringUtil.getInstance().replaceSomeString(escapeHtml(comments), "\n", "<br>"));
        hashMap.put("PartNo", partNo);
        hashMap.put("ProductType", compType);
        if(warrantyPeriod!=null) {
                String yrText = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.warranty.years");
                String mnText = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.productvendor.listview.warranty.months");
                int years = warrantyPeriod.intValue()/12;
                int months = warrantyPeriod.intValue()%12;
                String strWarrantPeriod = "-";
                // Formats the month total. 14 gives "1 <years text> 2 <months text>", 5 gives "5
                // <months text>", 24 gives "2 <years text>", and 0 stays "-".
                if(years > 0 && months > 0) {
                    strWarrantPeriod = (new Integer(years)).toString()+" "+yrText+" "+(new Integer(months)).toString()+" "+mnText;
                }
                else if(years <= 0 && months > 0) {
                    strWarrantPeriod = (new Integer(months)).toString()+" "+mnText;  
                }
                else if(warrantyPeriod.intValue() != 0) {
                    strWarrantPeriod = (new Integer(years)).toString()+" "+yrText;
                }
                hashMap.put("WarrantyPeriod", strWarrantPeriod);
        }
        else {
            hashMap.put("WarrantyPeriod", "-");
        }
        if(unitPrice != null) {
            // The price is always shown with two decimals. For example, 12.5 is shown as "12.50".
            DecimalFormat df = new DecimalFormat("0.00");
            hashMap.put("UnitPrice", df.format(unitPrice));
        }
        else {
            hashMap.put("UnitPrice", "-");
        }
        hashMap.put("IsDeleted", isDel);
           

        return hashMap;
    }
     /**
      * Reads one product joined to its type by a left join, then copies the values into fresh rows
      * of a new DataObject. If the product or its type is missing, it returns an empty DataObject,
      * which the viewProduct branch treats as "not found". A non-numeric id throws at parseInt.
      */
     private DataObject getProductDataObject(String productId) throws Exception {
        int proId = Integer.parseInt(productId);
        Criteria crit = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"), Integer.valueOf(proId),QueryConstants.EQUAL);
        PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
        DataObject viewProductDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("ComponentDefinition"));
        String[] joinCol1 = {
            "COMPONENTTYPEID"
        };
        String[] joinCol2 = {
            "COMPONENTTYPEID"
        };
        Join join = new Join("ComponentDefinition", "ComponentType", joinCol1, joinCol2, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "MANUFACTURERNAME"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "WARRANTY_PERIOD"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "UNIT_PRICE"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "PRODUCT_CODE"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "DEPARTMENTID"));
        sqi.addSelectColumn(Column.getColumn("ComponentDefinition", "ISDELETED"));
        sqi.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sqi.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        sqi.setCriteria(crit);

        DataObject productDO = persistenceRemote.get(sqi);
        // With a left join, a product whose type row is missing still returns its
        // ComponentDefinition row but no ComponentType table. That case is handled the same as a
        // missing product.
        if(productDO.containsTable("ComponentDefinition") && productDO.containsTable("ComponentType")) {
            Row compDefRow = productDO.getRow("ComponentDefinition");
            Row comTypeRow = productDO.getRow("ComponentType");
            Integer compId = (Integer) compDefRow.get("COMPONENTID");
            String compName = (String) compDefRow.get("COMPONENTNAME");
            Integer comTypeId = (Integer) comTypeRow.get("COMPONENTTYPEID");
            String manufName = (String) compDefRow.get("MANUFACTURERNAME");
            String partNo = (String) compDefRow.get("PARTNO");
            String proCode = (String) compDefRow.get("PRODUCT_CODE");
            String comments = (String) compDefRow.get("COMMENTS");
            Integer warPeriod = (Integer) compDefRow.get("WARRANTY_PERIOD");
            Double unitPrice = (Double) compDefRow.get("UNIT_PRICE");
            Long deptId = (Long) compDefRow.get("DEPARTMENTID");
            Boolean isDel = (Boolean) compDefRow.get("ISDELETED");
            String proType = (String) comTypeRow.get("COMPONENTTYPENAME");

            //row create for COMPONENTDEFINITION
            Row viewComDefRow = new Row("ComponentDefinition");
            //row create for COMPONENTTYPE (child row)
            Row viewComTypeRow = new Row("ComponentType");
            //Add value for the parent row
            viewComDefRow.set("COMPONENTID",compId);
            viewComDefRow.set("COMPONENTNAME",compName);
            viewComDefRow.set("MANUFACTURERNAME",manufName);
            viewComDefRow.set("PARTNO",partNo);
            viewComDefRow.set("COMMENTS",comments);
            viewComDefRow.set("WARRANTY_PERIOD",warPeriod);
            viewComDefRow.set("UNIT_PRICE",unitPrice);
            viewComDefRow.set("PRODUCT_CODE",proCode);
            viewComDefRow.set("COMPONENTTYPEID",comTypeId);
            viewComDefRow.set("DEPARTMENTID",deptId);
            viewComDefRow.set("ISDELETED",isDel);
            //Add value for the child row
            viewComTypeRow.set("COMPONENTTYPENAME",proType);           
            //addRow to DataObject
            viewProductDO.addRow(viewComDefRow);
            viewProductDO.addRow(viewComTypeRow);            
        }
        return viewProductDO;
    }
    /**
     * Updates the stored product from the form and returns the DataObject the persistence layer
     * gives back after the update. It relies on getProductDetail returning a ComponentType row
     * along with the product row.
     */
    private DataObject updateProductInfo(Integer productID, ActionForm form, HttpServletRequest request) throws Exception {
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
      
        ProductDefForm f = (ProductDefForm) form;

        String componentName = f.getName();
        String description = f.getDescription();
        f.getManufacturer();
        String proId = f.getComponentType();
        String partNo = f.getPartNo();
        String warrantyYears=f.getWarrantyYears(),warrantyMonths=f.getWarrantyMonths();
        int y=0,m=0;
        // An empty string counts as 0, while null or non-numeric text throws. For example, years
        // "1" and months "6" give 12 + 6 = 18 months.
        if(!"".equals(warrantyYears)) y=Integer.parseInt(warrantyYears)*12;
        if(!"".equals(warrantyMonths)) m=Integer.parseInt(warrantyMonths);
        Integer warrantyPeriod=new Integer(y+m);
        String unitPrice=f.getUnitPrice();
        String prodCode = f.getProductCode();       
        Criteria crit = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),new Integer(proId),QueryConstants.EQUAL);
        String proName = (String) DBUtilities.getInstance().getResultObject("ComponentType", crit, "COMPONENTTYPENAME");
        DataObject prodDO_before = ProductUtil.getInstance().getProductDetail(productID, departmentID);
        if(prodDO_before.containsTable("ComponentDefinition")){
        Row compDefRow = prodDO_before.getRow("ComponentDefinition");
        compDefRow.set("COMPONENTNAME", componentName);        
        compDefRow.set("WARRANTY_PERIOD", warrantyPeriod);
        compDefRow.set("PRODUCT_CODE", prodCode);        
        // Unlike add, a blank price here actively clears UNIT_PRICE to null, so removing the price
        // in the form removes it from the product.
        if(unitPrice!=null && !unitPrice.trim().equals(""))
        compDefRow.set("UNIT_PRICE", ServiceDeskUtil.getDouble2Dec(new Double(unitPrice)));           
        else 
        compDefRow.set("UNIT_PRICE", null);           
        compDefRow.set("COMPONENTTYPEID", new Integer(proId));
        compDefRow.set("PARTNO", partNo);       
        compDefRow.set("COMMENTS", description);        
        prodDO_before.updateRow(compDefRow);
        }  
            Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Product_Fields", departmentID);
            if (udfVector.size() > 0) {
                // The user-defined field values are merged into the same DataObject with the last
                // argument false, so they are saved in the same update call as the product row.
                prodDO_before =  ServiceDeskUtil.getInstance().insertUDFProps(f,prodDO_before,productID,udfVector, "Product_Fields",false);
            }
        DataObject prodDO_after=ResourcesUtil.getInstance().getPersistenceRemote().update(prodDO_before);
        // The returned ComponentType row still describes the type loaded before the change. It
        // gets the newly chosen id and name so the view built from prodDO_after shows the new
        // type.
        Row compTypeRow = prodDO_after.getRow("ComponentType");
        compTypeRow.set("COMPONENTTYPEID", new Integer(proId));
        compTypeRow.set("COMPONENTTYPENAME", proName);
        prodDO_before.updateRow(compTypeRow);  
       
        return prodDO_after;
    }
}
