/*
 * Serves the product list page: after a ViewProducts permission check it puts the tab name, the
 * view list, the component types and the chosen view name into the request. It then either
 * forwards straight to the view, edit or list page or, when the form carries a delete request,
 * handles the selected product ids. Ids still referenced by an association are only flagged
 * deleted and unlinked from Rule_WO, while the rest have their attachment files removed, an index
 * Delete call made and their ComponentDefinition rows deleted. The delete path ends with a success
 * message and a forward to productList.
 */
package com.calvodex.supportcenter.product.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.util.CommonUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.product.form.ProductListViewForm;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProductListViewAction extends Action {

  private static Logger logger = Logger.getLogger(ProductListViewAction.class
      .getName());
  private static ProductListViewAction productListViewAction = null;

  public ProductListViewAction() throws Exception {
  }

  /**
   * Creates the shared instance on the first call; the method is synchronized so concurrent first
   * calls build only one.
   */
  public static synchronized ProductListViewAction getInstance() throws Exception {
    if (productListViewAction == null) {
      productListViewAction = new ProductListViewAction();
    }
    return productListViewAction;
  }

  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Users without the ViewProducts permission get the AuthError forward before any request
    // attribute is set or any product is changed.
    if (!SDAuthorizationUtil.getInstance().isUserPermitted(request,
        "ViewProducts")) {
      return mapping.findForward("AuthError");
    }
    Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
    ProductListViewForm listForm = (ProductListViewForm) form;
    request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(
        request).getString("sdp.header.products"));
    TreeMap views = ProductUtil.getInstance().getAllProductViews(request);
    request.setAttribute("defaultViews", views);
    request.setAttribute("ProductLeftView", "product");
    // The component types of the user's department, as an id-to-name table, are exposed to the
    // page under componentTypeArrayList.
    ServiceDeskUtil.getAsArrayList(this.componentTypeDefinition(departmentID),
        request, "componentTypeArrayList");
    String action = request.getParameter("action");
    HashMap hMap = new HashMap();
    hMap.put("viewHeader", ResourcesUtil.getInstance().getResourceBundle(request)
        .getString("scp.product.allProducts"));
    request.setAttribute("ProductHash", hMap);
    String delproduct = listForm.getDelProduct();
    String viewType = request.getParameter("viewName");
    logger.log(Level.INFO, "viewName is : {0} ", viewType);
    // The view name comes from the viewName parameter, then the stored PRODUCT_VIEWNAME
    // preference, then Active_Products.
    if(viewType == null) {
    	viewType =ServiceDeskUtil.getInstance().getUserPreference(request, "PRODUCT_VIEWNAME");
	}
    if (viewType == null) {
    	viewType="Active_Products";
    }
   
    String  isViewChanged = request.getParameter("ViewChanged");
	// The preference is written only when the page sends ViewChanged=true, so a plain viewName
	// parameter shows a view once without making it the default.
	if("true".equals(isViewChanged)){
	    ServiceDeskUtil.getInstance().setUserPreference(request, "PRODUCT_VIEWNAME", viewType);
	 }
	request.setAttribute("viewName", viewType);
    if ("viewProduct".equals(action)) {
      return mapping.findForward("viewProduct");
    } else if ("editProduct".equals(action)) {
      return mapping.findForward("editProduct");
    } else if ("productListView".equals(action) && ("All_Products".equals(viewType)||"Active_Products".equals(viewType)|| "Inactive_Products".equals(viewType))) {
      return mapping.findForward("productList");
    }

    // A non-null delProduct on the form marks this request as a delete; it is cleared at the end
    // so the form does not carry it into the next request.
    if (delproduct != null) {
      String ids = request.getParameter("ids");
      // ids is a comma-separated list such as "4,7,9"; each entry must parse as an integer, and
      // the whole list is checked before any product is changed.
      String[] idStr = ids.split(",");
      String succMsg = "";
      String nonAssociatedIds = "";
      String associatedIds = "";
      String[] nonAssociatedIdStr = null;
      String[] inactiveIds = null;
      Integer[] idToDel = null;
      Integer[] associatedId = null;
      for (int i = 0; i < idStr.length; i++) {
        Integer associationId = ProductUtil.getInstance()
            .checkProductAssociationPresent(new Integer(idStr[i]), request);
        // A null association id means nothing references the product, so it can be removed
        // outright; otherwise it goes to the associated list.
        if (associationId == null) {
          nonAssociatedIds = nonAssociatedIds
              + (!nonAssociatedIds.equals("") ? "," + idStr[i] : "" + idStr[i]);

          // idToDel is rebuilt from the whole accumulated string on each hit, so after the loop it
          // holds every unreferenced id: with 4 and 9 unreferenced it ends as {4, 9}.
          nonAssociatedIdStr = nonAssociatedIds.split(",");
          idToDel = new Integer[nonAssociatedIdStr.length];
          for (int j = 0; j < nonAssociatedIdStr.length; j++) {
            idToDel[j] = new Integer(nonAssociatedIdStr[j]);
          }
        } else {
          associatedIds = associatedIds
              + (!associatedIds.equals("") ? "," + idStr[i] : "" + idStr[i]);
        }
      }
      if (!"".equals(associatedIds)) {
        // Products still in use are only marked inactive
        inactiveIds = associatedIds.split(",");
        associatedId = new Integer[inactiveIds.length];
        for (int i = 0; i < inactiveIds.length; i++) {
          associatedId[i] = Integer.parseInt(inactiveIds[i]);
        }
        Criteria crit = new Criteria(Column.getColumn("ComponentDefinition",
            "COMPONENTID"), associatedId, QueryConstants.IN);
        // Rules pointing at these products get PRODUCTID set to null, and the products themselves
        // get ISDELETED true, which drops them from the Active_Products view built by
        // ProductListViewController.
        Criteria buCrit = new Criteria(Column.getColumn("Rule_WO", "PRODUCTID"), associatedId, QueryConstants.IN);
        DBUtilities.getInstance().updateColumnStatus("ComponentDefinition", "ISDELETED", Boolean.TRUE, crit);
        DBUtilities.getInstance().updateColumnStatus("Rule_WO", "PRODUCTID", null, buCrit);
      }
      try {
        if (idToDel != null) {
          // Remove the attachment files of the products being deleted
          SelectQuery sq = new SelectQueryImpl(new Table("ProductAttachment"));
          sq.addJoin(new Join("ProductAttachment", "SDeskAttachment",
              new String[] {"ATTACHMENTID"}, new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
          sq.setCriteria(new Criteria(Column.getColumn("ProductAttachment",
              "PRODUCTID"), idToDel, QueryConstants.IN));
          sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
          sq.addSelectColumn(Column.getColumn("ProductAttachment", "PRODUCTID"));
          sq.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
          DataObject attDO = DataAccessUtil.getInstance().get(sq);
          // ATTACHMENTPATH is taken as relative to the process working directory, so each file
          // path is user.dir, a separator, then that value.
          String homDir = System.getProperty("user.dir");

          if (attDO.containsTable("SDeskAttachment")) {
            Iterator iter = attDO.getRows("SDeskAttachment");
            while (iter.hasNext()) {
              Row row = (Row) iter.next();
              String path = (String) row.get("ATTACHMENTPATH");
              CommonUtil.getInstance().deleteFile(homDir + File.separator + path);
            }
          }

          for (int i = 0; i < idToDel.length; i++) {
            // Each removed product is passed to callEnterIndexDetails with the Delete operation
            // and the department before its row goes.
            ProductUtil.getInstance().callEnterIndexDetails(null, "Delete", departmentID,
                idToDel[i]);
          }
          Criteria crit = new Criteria(Column.getColumn("ComponentDefinition",
              "COMPONENTID"), idToDel, QueryConstants.IN);
          ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }
        // The plain delete-success message is used only when every selected product was deletable;
        // any mix uses the two-count message, e.g. 3 ids with 2 deletable and 1 referenced gives
        // arguments {2, 1}.
        if ("".equals(associatedIds) && !"".equals(nonAssociatedIds)) {
          succMsg = ResourcesUtil.getInstance().getResourceBundle(request)
              .getString("sdp.admin.vendor.addvendor.products");
          succMsg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(
              request).getString("sdp.admin.common.delete.success"), succMsg);

        } else {
          String[] associatedIdStr = associatedIds.split(",");
          // delIdLen stays 0 when every selected product was referenced, so the message reports
          // zero deleted.
          int delIdLen = 0;
          if (idToDel != null) {
            delIdLen = idToDel.length;
          }
          Object[] arguments = {delIdLen, associatedIdStr.length};
          succMsg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(
              request).getString("scp.product.delUpdateSuccessMsg"), arguments);
        }
        ServiceDeskUtil.addSuccessMessage(request, succMsg);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Exception while deleting product :" + e);
      }
      listForm.setDelProduct(null);
    }
    return mapping.findForward("productList");
  }

  /**
   * Builds a COMPONENTTYPEID to COMPONENTTYPENAME table of the component types that belong to the
   * given department.
   */
  private Hashtable componentTypeDefinition(Long departmentID) throws Exception {

    Hashtable hash = new Hashtable();
    SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));

    sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
    sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));

    Criteria cri = new Criteria(Column.getColumn("ComponentType", "DEPARTMENTID"),
        departmentID, QueryConstants.EQUAL);
    sql.setCriteria(cri);

    sql.addSortColumn(new SortColumn(Column.getColumn("ComponentType",
        "COMPONENTTYPENAME"), true));

    DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
    Iterator iter = dataObject.getRows("ComponentType");
    while (iter.hasNext()) {
      Row row = (Row) iter.next();
      hash.put(row.get("COMPONENTTYPEID"), row.get("COMPONENTTYPENAME"));
    }

    return hash;
  }
}
