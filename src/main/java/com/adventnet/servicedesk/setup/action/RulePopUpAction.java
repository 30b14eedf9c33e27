/*
 * Builds the popup used to enter a value for one rule criterion. The numeric selection from the
 * form picks a localized criterion label and, when the criterion has a known set of values, loads
 * those values into the request as "itemArrayList" and chooses the "selectBox" forward instead of
 * "textBox". Built-in criteria get their values from service-desk utility lookups for the current
 * department. User-defined field ranges instead search field-metadata vectors for the entry whose
 * selection value matches. The chosen forward's path then gets the label and the echoed request
 * parameters as a URL-encoded query string; any failure is logged and the popup is still returned.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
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

/**
 * Struts action; the label, popup kind and query suffix are local to each execute call, so the
 * only instance state is the utility singleton.
 */
public class RulePopUpAction extends Action
{
	private static Logger logger = Logger.getLogger(RulePopUpAction.class.getName());
	/**
	 * Cached once in the constructor and used by the user and technician lookups; other branches
	 * fetch the singleton again.
	 */
	private ServiceDeskUtil sdUtil=null;
	public RulePopUpAction() throws Exception{
		sdUtil = ServiceDeskUtil.getInstance();
	}
	/**
	 * The forward name starts as "textBox" and only becomes "selectBox" when a non-empty value
	 * list has been put in the request. Any exception inside the try block is swallowed after
	 * logging, so the method still returns a forward built from whatever label and popup kind were
	 * set before the failure.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		logger.log(Level.INFO,"Inside RulePopUpAction ......... ");
		RulePopUpForm f = 	(RulePopUpForm) form;
		String selVal = f.getSelVal();
		logger.log(Level.INFO," selVal : {0}",selVal);
		String criteria = null;
		String popup = "textBox";
		String element1 = request.getParameter("element1");
		String element2 = request.getParameter("element2");
		String from = request.getParameter("from");
		String mode = request.getParameter("mode");
		// Echoed request parameters are kept for the popup page. Each is encoded on its own, so a
		// null parameter becomes the text "null" and "a b" becomes "a+b".
		String urlStr = "&element1="+encodeParam(element1)+"&element2="+encodeParam(element2)+"&from="+encodeParam(from)+"&mode="+encodeParam(mode);
		try {
			// Department whose data every lookup below is limited to, except the global account
			// and contact field sets.
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
					if(selVal != null && !selVal.equals("")){
					// A non-numeric selection such as "abc" throws NumberFormatException here; the
					// catch leaves the label null and the popup "textBox", so the forward path
					// gets no query string.
					int selValInt = new Integer(selVal).intValue();
					logger.log(Level.INFO," selValInt : {0}",new Integer(selValInt));
					Hashtable hash = new Hashtable();
					// Built-in criteria; 16-31 are request UDFs, 41-72 account UDFs, 73-104 contact UDFs
					if((selValInt >0 && selValInt < 16) || (selValInt >=33 && selValInt <=40) || (selValInt >= 35 && selValInt <= 37)){
						if(selValInt == 1){
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.rule.addrule.criteria.sender");
						}
						else if(selValInt == 2){
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.rule.addrule.criteria.recipient");
						}
						else if(selValInt == 3){
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.rule.addrule.criteria.cc");
						}
						else if(selValInt == 4){
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.title");
						}
						else if(selValInt == 5){
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.desc");
						}
						else if(selValInt == 6){
							hash = sdUtil.getAllUser(departmentID, "Contact");
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.reqname");
						}
						else if(selValInt == 7){
							hash = sdUtil.getOrgDepartments();
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.dept");
						}
						else if(selValInt == 9){
							hash = WorkOrderUtil.getInstance().priorityDefinition(departmentID, null);
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.priority");
						}
						else if(selValInt == 10){
							hash = WorkOrderUtil.getInstance().categoryDefinition(departmentID);
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.category");
						}
						else if(selValInt == 11){
							hash = WorkOrderUtil.getInstance().levelDefinition(departmentID, null);
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.level");
						}
						else if(selValInt == 12){
							hash = WorkOrderUtil.getInstance().modeDefinition(departmentID, null);
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.mode");
						}
						else if(selValInt == 13){
							hash = WorkOrderUtil.getInstance().statusDefinition(departmentID, null, null);
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.rule.ruleaction.status");
						}
						else if(selValInt == 14){
							hash = WorkOrderUtil.getInstance().groupDefinition(departmentID);
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.rule.ruleaction.queue");
						}
						else if(selValInt == 15){
							hash = sdUtil.getAllTechnician(departmentID);
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.rule.ruleaction.technician");
						}
						else if(selValInt == 33){
							criteria = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory");
							hash = WorkOrderUtil.getInstance().popupSubCategoryDefinition(departmentID);
						}
						else if(selValInt == 34){
							criteria = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item");
							hash = WorkOrderUtil.getInstance().popupItemDefinition(departmentID);
						}
						else if(selValInt == 36){
							// In "edit" mode the productId parameter is passed to the two-argument
							// overload; otherwise the department alone is used. The same split is
							// repeated for 37.
							String prodId = request.getParameter("productId");
							if("edit".equals(mode)){
								hash = CustomersUtil.getInstance().getCompanyList(departmentID,prodId);
							}else{
								hash = CustomersUtil.getInstance().getCompanyList(departmentID);
							}
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.account");
						}
						else if(selValInt == 37){
							String prodId = request.getParameter("productId");
							if("edit".equals(mode)){
								hash = ProductUtil.getInstance().getProductList(departmentID,prodId);
							}else{
								hash = ProductUtil.getInstance().getProductList(departmentID);
							}
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.requests.common.product");
                                                }
						else if(selValInt == 38){
							hash = CustomersUtil.getInstance().getTimeZoneValues();
							 criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.customerdetails.timezone");
						}
						else if(selValInt == 39){
							hash = CustomersUtil.getInstance().getIndustryValues();
							 criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.accounts.newaccount.industry");
						}
						else if(selValInt == 40){
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.accounts.newaccount.country");
						}
						else if(selValInt == 35) {
							// Component id/name pairs for this department, leaving out rows whose
							// ISDELETED column is 'FALSE' is not set.
							hash = DBUtilities.getInstance().getResultAsHashtable("SELECT COMPONENTID, COMPONENTNAME FROM ComponentDefinition WHERE DEPARTMENTID = '"+departmentID+"' AND ISDELETED = 'FALSE'");
							criteria = ResourceBundle.getBundle("resources/ApplicationResources",request.getLocale()).getString("sdp.admin.common.product");
						}
					}
					else if(selValInt >15 && selValInt < 32){
						// The field-metadata vector is read by position: 1 holds display aliases,
						// 3 column names, 5 field types, 7 a map from column name to pick-list
						// values, and 8 each field's selection value as a string. The same layout
						// is read for the account and contact sets below.
						Vector udfVec = ServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields",departmentID);
						Vector aliasVec = (Vector)udfVec.get(1);
						Vector columnVec = (Vector)udfVec.get(3);
						Vector fieldTypeVec = (Vector)udfVec.get(5);
						Map colNameVsPickListValues = (Map) udfVec.get(7);
						Vector selValueVec = (Vector) udfVec.get(8);
						int tempInt = 0;
						String fieldType = null;	
					
						// Aliases, types and selection values are read in step by the same index.
						// The first field whose selection value parses to selValInt wins and the
						// loop stops; if none matches, the label stays null.
						for(int i=0;i<aliasVec.size();i++){
							tempInt = new Integer((String)selValueVec.get(i)).intValue();
							fieldType = (String)fieldTypeVec.get(i);
							if(tempInt == selValInt){
								criteria = (String) aliasVec.get(i);
								if(fieldType.equals("Pick List")){
									String colName = (String)columnVec.get(i);
									Vector pickListVec = (Vector)colNameVsPickListValues.get(colName);
									// Drop the leading "-" placeholder entry
									if(pickListVec != null && pickListVec.size() > 0){
										String temp = (String)pickListVec.get(0);
										if(temp != null && temp.equals("-")){
											pickListVec.remove(0);
										}
									}	
									// The pick list is re-checked after the placeholder is
									// dropped, so a list that held only "-" gives a text box.
									if(pickListVec != null && pickListVec.size() > 0){
										popup = "selectBox";
										ServiceDeskUtil.getAsArrayList(pickListVec,request,"itemArrayList");
									}
								} else if(fieldType.equals("Numeric Field")) {
			
									// Numeric fields keep the text box but add propType=long to
									// the echoed parameters.
									urlStr = urlStr +"&propType=long"; 
								}
								break;
							}
						}
					}
					else if(selValInt > 40 && selValInt < 73){
						Vector AccountFieldsVector =new Vector();
						// 41 to 56 read the department's own account fields. 57 to 72 read the
						// global account fields of the department returned by getSCPConfigDeptID,
						// so the second test always holds when it is reached.
						if(selValInt < 57){
							AccountFieldsVector = ServiceDeskUtil.getInstance().getUserDefinedFieldsforAccounts("Customer_Fields",departmentID);
						}else if(selValInt > 56){
							Long scpDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
							AccountFieldsVector = ServiceDeskUtil.getInstance().getUserDefinedFieldsforAccounts("GlobalAccount_Fields",scpDeptID);
						}
						
						Vector aliasVec = (Vector)AccountFieldsVector.get(1);
						Vector columnVec = (Vector)AccountFieldsVector.get(3);
						Vector fieldTypeVec = (Vector)AccountFieldsVector.get(5);
						Map colNameVsPickListValues = (Map) AccountFieldsVector.get(7);
						Vector selValueVec = (Vector) AccountFieldsVector.get(8);
						int tempInt = 0;
						String fieldType = null;
						for(int i=0;i<aliasVec.size();i++){
							tempInt = new Integer((String)selValueVec.get(i)).intValue();
							fieldType = (String)fieldTypeVec.get(i);
							if(tempInt == selValInt){
								criteria = (String) aliasVec.get(i);
								if(fieldType.equals("Pick List")){
									String colName = (String)columnVec.get(i);
									Vector pickListVec = (Vector)colNameVsPickListValues.get(colName);
									if(pickListVec != null && pickListVec.size() > 0){
										String temp = (String)pickListVec.get(0);
										if(temp != null && temp.equals("-")){
											pickListVec.remove(0);
										}
									}
									if(pickListVec != null && pickListVec.size() > 0){
										popup = "selectBox";
										ServiceDeskUtil.getAsArrayList(pickListVec,request,"itemArrayList");
									}
								} else if(fieldType.equals("Numeric Field")) {						
									urlStr = urlStr +"&propType=long"; 
								}
								break;
							}
						}
					}
					else if(selValInt > 72 && selValInt < 105){
						Vector ContactFieldsVector =new Vector();
						// Contact fields split the same way: 73 to 88 use the department's
						// requester fields and 89 to 104 the global contact fields.
						if(selValInt < 89){
							ContactFieldsVector = ServiceDeskUtil.getInstance().getUserDefinedFieldsforContacts("Requester_Fields",departmentID);
						}
						 if(selValInt > 88){
							 Long scpDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(); 
							 ContactFieldsVector = ServiceDeskUtil.getInstance().getUserDefinedFieldsforContacts("GlobalContact_Fields",scpDeptID);
						}
						Vector aliasVec = (Vector)ContactFieldsVector.get(1);
						Vector columnVec = (Vector)ContactFieldsVector.get(3);
						Vector fieldTypeVec = (Vector)ContactFieldsVector.get(5);
						Map colNameVsPickListValues = (Map) ContactFieldsVector.get(7);
						Vector selValueVec = (Vector) ContactFieldsVector.get(8);
						int tempInt = 0;
						String fieldType = null;
						for(int i=0;i<aliasVec.size();i++){
							tempInt = new Integer((String)selValueVec.get(i)).intValue();
							fieldType = (String)fieldTypeVec.get(i);
							if(tempInt == selValInt){
								criteria = (String) aliasVec.get(i);
								if(fieldType.equals("Pick List")){
									String colName = (String)columnVec.get(i);
									Vector pickListVec = (Vector)colNameVsPickListValues.get(colName);
									if(pickListVec != null && pickListVec.size() > 0){
										String temp = (String)pickListVec.get(0);
										if(temp != null && temp.equals("-")){
											pickListVec.remove(0);
										}
									}
									if(pickListVec != null && pickListVec.size() > 0){
										popup = "selectBox";
										ServiceDeskUtil.getAsArrayList(pickListVec,request,"itemArrayList");
									}
								} else if(fieldType.equals("Numeric Field")) {						
									urlStr = urlStr +"&propType=long"; 
								}
								break;
							}
						}
					}
					// Only built-in criteria fill this hash, so for user-defined fields the hash
					// is empty and the popup kind set in their loops stands. A non-empty hash
					// always switches to the select box, even if the label was never set.
					if(hash.size() > 0){
						popup = "selectBox";
						ServiceDeskUtil.getAsArrayList(hash,request,"itemArrayList");
					}
					logger.log(Level.INFO," criteria : {0}",criteria);
				   }
		}catch(Exception e){
			String message = "Error occured while trying to get "+criteria+"list.";
			logger.log(Level.SEVERE,message,e);
		}
		// Uses the forward configured under "textBox" or "selectBox" only for its path; a new
		// ActionForward carries the extended path, so the one held by the mapping is not changed.
		ActionForward af = mapping.findForward(popup);
		String path = af.getPath();
		// With no label the echoed parameters are dropped as well. With the label "Priority" the
		// path becomes path?criteria=Priority&element1=...&element2=...&from=...&mode=..., plus
		// &propType=long for numeric fields.
		if(criteria != null){
			path=path+"?criteria="+encodeParam(criteria)+urlStr;    
		}
		ActionForward newAF = new ActionForward(path);
		return newAF;		
}
	/**
	 * URL-encodes a value as UTF-8 after String.valueOf, so null turns into the literal "null"
	 * instead of throwing.
	 */
	private static String encodeParam(String value) {
		String str = String.valueOf(value);
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is not expected to run;
			// it turns the checked exception into an unchecked one so callers need no handler.
			throw new IllegalStateException(e.getMessage());
		}
	}
}
