/*
 * Serves the popup used to build rule criteria. It reads the chosen criterion code (selVal) from
 * the request and either marks it for free-text entry or loads the matching choices for the user's
 * department, such as priorities, categories, technicians, accounts or products. Any list of
 * choices goes into the request as itemArrayList. A map of display values goes in as values,
 * holding the localized criterion label and whether to show a textBox or a selectBox. When the
 * caller is the add-note screen, extra parameters choose the department for the technician list
 * and take the current support rep out of it.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BuRulePopUpAction extends Action {

	private static Logger logger = Logger.getLogger(BuRulePopUpAction.class.getName());

	/**
	 * Fetched once per action instance and used only for the account manager and technician lists;
	 * the other lookups call ServiceDeskUtil.getInstance() again.
	 */
	private ServiceDeskUtil sdUtil = null;

	/**
	 * Struts builds the action itself, so a failure to get the ServiceDeskUtil instance leaves
	 * this constructor as an exception.
	 */
	public BuRulePopUpAction()
	        throws Exception {
		sdUtil = ServiceDeskUtil.getInstance();

	}

	/**
	 * The parameters element1, element2, critId, from and mode are not interpreted here except for
	 * from and mode; all five are copied unchanged into the values map for the page.
	 */
	public org.apache.struts.action.ActionForward execute(org.apache.struts.action.ActionMapping mapping, org.apache.struts.action.ActionForm form, javax.servlet.http.HttpServletRequest request,
	        javax.servlet.http.HttpServletResponse response)

	{
		logger.log(Level.INFO, "Inside BuRulePopUpAction Starts......... ");

		String criteria = null;
		String divId = null;
		String wodeptId = null;
		String supportRepId = null;
		String supportRepName = "";
		// Starts as selectBox. The free-text branches switch it to textBox, and a non-empty list
		// at the end forces it back to selectBox.
		String popup = "selectBox"; //by default we show the drop down

		String selVal = request.getParameter("selVal");
		String element1 = request.getParameter("element1");
		String element2 = request.getParameter("element2");
		String critId = request.getParameter("critId");
		String from = request.getParameter("from");
		String mode = request.getParameter("mode");
		// divId, wodeptId and suprepId are read only for the add-note caller. For any other caller
		// they stay null, which also turns off the department override and the support-rep removal
		// below.
		if ("addNote".equals(from)) {
			divId = request.getParameter("divId");
			wodeptId = request.getParameter("wodeptId");
			supportRepId = request.getParameter("suprepId");
		}

		try {
			// All lists below are scoped to this department, except the technician list when
			// wodeptId overrides it.
			Long departmentID =  ServiceDeskUtil.getInstance().getDepartmentID(request);
			// A missing or empty selVal skips every lookup: criteria stays null, popup stays
			// selectBox and no item list is set.
			if (selVal != null && !selVal.equals("")) {
				int selValInt = -1;
				try {
					// A non-numeric selVal leaves selValInt at -1. That matches none of the ranges
					// below, so the result is a textBox.
					selValInt = new Integer(selVal);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "selValInt is not a int value");
				}
				Hashtable hash = new Hashtable();

				ServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields", departmentID);
				ServiceDeskUtil.getInstance().getUserDefinedFieldsforAccounts("JobSheetAccountFields", departmentID);
				ServiceDeskUtil.getInstance().getUserDefinedFieldsforContacts("JobSheetContactFields", departmentID);
				// Codes outside these ranges, for example 16 or 100, reach the else and give a
				// textBox with no list. A code inside a range that has no branch below, such as 8,
				// leaves criteria null and hash empty, so popup stays selectBox and no list is
				// set.
				if ((selValInt > 0 && selValInt < 16) || (selValInt >= 33 && selValInt <= 40) || (selValInt >= 35 && selValInt <= 37) || (selValInt >= 201 && selValInt <= 206) || selValInt == 199) {
					if (selValInt == 1) {
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.rule.addrule.criteria.sender");
						popup = "textBox";
					} else if (selValInt == 2) {
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.rule.addrule.criteria.recipient");
						popup = "textBox";
					} else if (selValInt == 3) {
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.rule.addrule.criteria.cc");
						popup = "textBox";
					} else if (selValInt == 4) {
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.title");
						popup = "textBox";
					} else if (selValInt == 5) {
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.desc");
						popup = "textBox";
					} else if (selValInt == 6 || selValInt == 205 || selValInt == 206) {
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.reqname");
						popup = "textBox";
					}
					else if (selValInt == 7 || selValInt == 203 || selValInt == 204) {
						hash = sdUtil.getAllUser(departmentID, "AccountManager");
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.accountmanager");
					} else if (selValInt == 9) {
						hash = WorkOrderUtil.getInstance().priorityDefinition(departmentID, null);
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.priority");
					} else if (selValInt == 10) {
						hash = WorkOrderUtil.getInstance().categoryDefinition(departmentID);
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.category");
					} else if (selValInt == 11) {
						hash = WorkOrderUtil.getInstance().levelDefinition(departmentID, null);
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.level");
					} else if (selValInt == 12) {
						hash = WorkOrderUtil.getInstance().modeDefinition(departmentID, null);
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.mode");
					} else if (selValInt == 13) {
						hash = WorkOrderUtil.getInstance().statusDefinition(departmentID, null, null);
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.rule.ruleaction.status");
					} else if (selValInt == 14) {
						hash = WorkOrderUtil.getInstance().groupDefinition(departmentID);
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.rule.ruleaction.queue");
					}
					else if ((selValInt == 15 || selValInt == 201 || selValInt == 202)) { //addNote
						// A wodeptId from the add-note caller replaces the user's department from
						// here on. A non-numeric value throws, which is handled by the outer
						// catch.
						if (wodeptId != null) {
							departmentID = new Long(wodeptId);
						}    
						hash = sdUtil.getAllTechnician(departmentID);
						// A real support rep id (not null, not "null", not "0") is removed from
						// the choices, and its name is kept separately in supportRepName. When the
						// id is not a key of the list, get returns null and supportRepName becomes
						// null; without an id it stays the empty string.
						if ("addNote".equals(from) && !"null".equals(supportRepId) && !"0".equals(supportRepId) && supportRepId != null) {
							supportRepName = (String) hash.get(new Long(supportRepId));
							hash.remove(new Long(supportRepId));
						}
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.rule.ruleaction.technician");
					} else if (selValInt == 199) {
						hash = WorkOrderUtil.getInstance().templateDefinition(departmentID);
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.rule.ruleaction.queue");
					} else if (selValInt == 33) {
						criteria = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory");
						hash = WorkOrderUtil.getInstance().popupSubCategoryDefinition(departmentID);
					} else if (selValInt == 34) {
						criteria = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item");
						hash = WorkOrderUtil.getInstance().popupItemDefinition(departmentID);
					} else if (selValInt == 36) {
						String prodId = request.getParameter("productId");
						// In edit mode the productId parameter is passed on to the company lookup;
						// otherwise the department's full list is used.
						if ("edit".equals(mode)) {
							hash = CustomersUtil.getInstance().getCompanyList(departmentID, prodId);
						} else {
							hash = CustomersUtil.getInstance().getCompanyList(departmentID);
						}
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.account");
					} else if (selValInt == 37) {
						String prodId = request.getParameter("productId");
						// The same edit-mode split as for code 36, here applied to the product
						// list.
						if ("edit".equals(mode)) {
							hash = ProductUtil.getInstance().getProductList(departmentID, prodId);
						} else {
							hash = ProductUtil.getInstance().getProductList(departmentID);
						}
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.requests.common.product");
					} else if (selValInt == 38) {
						hash = CustomersUtil.getInstance().getTimeZoneValues();
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.customerdetails.timezone");
					} else if (selValInt == 39) {
						hash = CustomersUtil.getInstance().getIndustryValues();
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.accounts.newaccount.industry");
					} else if (selValInt == 40) {
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.accounts.newaccount.country");
						popup = "textBox";
					} else if (selValInt == 35) {
						// Loads id-to-name pairs of the department's components whose ISDELETED
						// flag is 'FALSE'.
						hash = DBUtilities.getInstance().getResultAsHashtable("SELECT COMPONENTID, COMPONENTNAME FROM ComponentDefinition WHERE DEPARTMENTID = '"+departmentID+"' AND "
								  + "ISDELETED = 'FALSE'");
						criteria = ResourceBundle.getBundle("resources/ApplicationResources", request.getLocale()).getString("sdp.admin.common.product");
					}
				} else {
					popup = "textBox";
				}
				// A non-empty list overrides any textBox choice made above. An empty list sets
				// nothing, so the page then finds no itemArrayList.
				if (hash.size() > 0) {
					popup = "selectBox";
					ServiceDeskUtil.getAsArrayList(hash, request, "itemArrayList");
				}				
			}
		} catch (Exception e) {

			// criteria is still null if the failure happened before a label was set, and it
			// appears as "null" in this message.
			String message = "Error occured while trying to get " + criteria + "list.";
			logger.log(Level.SEVERE, message, e);
		}

		// Built after the try, so the page receives the values map even when a lookup failed.
		// divId and supportRepName keep their null or empty defaults unless the add-note path set
		// them.
		HashMap attrVals = new HashMap();
		attrVals.put("criteria", criteria);
		attrVals.put("critId", critId);
		attrVals.put("selVal", selVal);
		attrVals.put("element1", element1);
		attrVals.put("element2", element2);
		attrVals.put("from", from);
		attrVals.put("mode", mode);
		attrVals.put("popup", popup);
		attrVals.put("divId", divId);
		attrVals.put("supportRepName", supportRepName);
		request.setAttribute("values", attrVals);

		logger.log(Level.INFO, "Inside BuRulePopUpAction Ends......... ");
		return mapping.findForward("ruleDiv");
	}

}
