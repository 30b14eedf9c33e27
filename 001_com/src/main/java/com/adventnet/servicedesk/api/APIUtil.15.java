package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.product.util.ProductUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class APIUtil {

	public static HashMap getDefaultModuleFilter(Long moduleID, Long departmentID,SDResourceBundle bnd) throws Exception
	{
		// LinkedHashMap keeps insertion order, and the insertion order here is the order the views
		// are listed in.
		HashMap viewList = new LinkedHashMap();

		// Each moduleID branch adds a fixed set of default views. Any other moduleID returns an
		// empty map.
		if(new Long(1).equals(moduleID))
		{
			viewList.put("MyOpen_Or_Unassigned",bnd.getString("sdp.requests.viewrequest.myopenorunassigned"));
			viewList.put("Unassigned_System",bnd.getString("sdp.requests.viewrequest.unassignedrequests"));
			viewList.put("Open_User",bnd.getString("sdp.requests.viewrequest.myopenrequests"));
			viewList.put("Onhold_User",bnd.getString("sdp.requests.viewrequest.myrequestsonhold"));
			viewList.put("Overdue_User",bnd.getString("sdp.requests.viewrequest.myoverduerequests"));
			viewList.put("All_Pending_User",bnd.getString("sdp.requests.viewrequest.allmypendingrequests"));
			viewList.put("Due_Today_User",bnd.getString("sdp.requests.viewrequest.myrequestsduetoday"));
			viewList.put("Resolved_User",bnd.getString("sdp.requests.viewrequest.myresolvedrequests"));
			viewList.put("All_Completed_User",bnd.getString("sdp.requests.viewrequest.allmycompletedrequests"));
			viewList.put("Open_System",bnd.getString("sdp.requests.viewrequest.openrequests"));
			viewList.put("Onhold_System",bnd.getString("sdp.requests.viewrequest.requestsonhold"));
			viewList.put("Overdue_System",bnd.getString("sdp.requests.viewrequest.overduerequests"));
			viewList.put("Overdue_System_Today",bnd.getString("sdp.requests.viewrequest.requestsduetoday"));
			viewList.put("All_Pending",bnd.getString("sdp.requests.viewrequest.allpendingrequests"));
			viewList.put("Resolved_System",bnd.getString("sdp.requests.viewrequest.resolvedrequests"));
			viewList.put("All_Completed",bnd.getString("sdp.requests.viewrequest.allcompletedrequests"));
			viewList.put("All_Requests",bnd.getString("sdp.requests.viewrequest.allrequests"));
			viewList.put("Unavailable_SR_Requests",bnd.getString("scp.scheduler.request.left.view"));
			viewList.put("FCR_Requests",bnd.getString("scp.fcr.request.left.view"));
		}
		else if(new Long(11).equals(moduleID))
		{
			viewList.put("RecentSolutions",bnd.getString("sdp.solution.listview.recentsolutions"));
			viewList.put("AllSolutions",bnd.getString("sdp.solution.listview.allsolutions"));
			viewList.put("AllApprovedSolutions",bnd.getString("sdp.solution.listview.approvedsolutions"));
			viewList.put("Approval_PendingSolutions",bnd.getString("sdp.solution.listview.approvalpendingsolutions"));
			viewList.put("AllUnApprovedSolutions",bnd.getString("sdp.solution.listview.unapprovedsolutions"));
			viewList.put("RejectedSolutions",bnd.getString("sdp.solution.listview.rejectedsolutions"));
			viewList.put("ExpiredSolutions",bnd.getString("scp.solutions.expiredsolutions"));
			viewList.put("Solutions_Expiring_In_7days",bnd.getString("sdp.contract.conViewAct.sel3"));
		} else if(new Long(8).equals(moduleID)) {
            viewList.put("All_Accounts",bnd.getString("sdp.accounts.customview.allaccounts"));
            viewList.put("Recent_Accounts",bnd.getString("sdp.accounts.customview.recentaccounts"));
            // The contract-based account view is offered only while the Contracts module is
            // enabled.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
            viewList.put("Accounts_Contract",bnd.getString("sdp.accounts.customview.accountswithcontract"));
            }
            viewList.put("Accounts_Subaccount",bnd.getString("sdp.accounts.customview.accountswithsubacc"));
            viewList.put("Active_Accounts",bnd.getString("scp.accounts.customView.activeAccount"));
            viewList.put("Inactive_Accounts",bnd.getString("scp.accounts.customView.inactiveAccount"));
        } else if(new Long(9).equals(moduleID)) {
            viewList.put("All_Contacts",bnd.getString("sdp.contacts.allcontacts"));
            viewList.put("Recent_Contacts",bnd.getString("sdp.contacts.customview.recentcontacts"));
            viewList.put("Contacts_Without_Account",bnd.getString("sdp.contacts.customview.contactswithoutacc"));
            viewList.put("Primary_Contacts",bnd.getString("sdp.contacts.customview.primarycontacts"));
            viewList.put("UnApproved_Contacts",bnd.getString("sdp.contacts.defaultview.unapproved"));
            if(ServiceDeskUtil.getInstance().isModuleEnabled("SelfServicePortal")){
            viewList.put("UnRegistered_Contacts",bnd.getString("sdp.contacts.customview.unregistered"));
            }
        }
		return viewList;
	}
	public static HashMap getModuleFilters(Long userID, Long moduleID, Long departmentID,String language) throws Exception
	{
		HashMap viewList = new LinkedHashMap();
		// en_US is used when no language is given, and also when the language string cannot be
		// turned into a locale.
		Locale locale = new Locale("en","US");
		if(language != null && !"".equals(language)) {
			locale = ResourcesUtil.getInstance().getLocaleFromString(language);
			if(locale == null) {
				locale = new Locale("en","US");
			}

		}
		SDResourceBundle bnd =  new SDResourceBundle(locale);
		HashMap def_viewList = getDefaultModuleFilter(moduleID,departmentID,bnd);
		// Each saved view is mapped to a display name in the saved order. The default map is only
		// used to look up labels.
		viewList = getReOrderedRViews(userID,moduleID,departmentID,def_viewList);
		// An empty result means the user has no saved order, so the defaults are used and the
		// user's custom filters are added after them. When a saved order exists, only the saved
		// views are returned and no other custom filters are added.
		if(viewList.size()<1){
			viewList.putAll(def_viewList);
			getCustomFilters(viewList,userID,departmentID,moduleID);
		}

		return viewList;
	}

	private static HashMap getReOrderedRViews(Long userID, Long moduleID, Long departmentID,HashMap def_viewList) throws Exception{
		HashMap viewList = new LinkedHashMap();
		DataObject dObj = ServiceDeskUtil.getInstance().getCustomFilterDoForUser(userID,moduleID,departmentID);
		// With no saved rows the map stays empty, which tells getModuleFilters to fall back to the
		// defaults.
		if(!dObj.isEmpty()){
			Iterator it = dObj.getRows("CustomFilter_Order");
			while(it.hasNext()){
				Row r = (Row) it.next();
				String viewName = (String) r.get("VIEWNAME");
				// Blank view names are skipped so they never become empty entries in the list.
				if(viewName !=null && !"".equals(viewName.trim())){
					viewList.put(viewName,getCustomDisplayNameForViewName(viewName,def_viewList,departmentID));
				}
			}
		}

		return viewList;
	}

	private static String getCustomDisplayNameForViewName(String viewName,HashMap def_viewList,Long departmentID) throws Exception
	{
		DataObject dObj = null;
		Row r = null;
		String displayName = null;
		dObj = ServiceDeskUtil.getInstance().getCustomFilterDO(departmentID);
		// The check is "> 0", not "!= -1", so a name that starts with "MyView" is looked up among
		// the default views instead.
		if(viewName.indexOf("MyView")>0){
			int lastIndex = viewName.lastIndexOf("MyView");
			int ind = 0;
			// views shared across all business units carry an "AllBU_" prefix
			if(viewName.indexOf("AllBU_")!=-1)
			{
				departmentID = null;
				ind = 6;
			}
			// Custom view names end in "_MyView" and may start with "AllBU_", so this cuts out the
			// query id between them. For example, "42_MyView" gives lastIndex 3 and id "42", and
			// "AllBU_42_MyView" gives ind 6, lastIndex 9 and id "42". The "- 1" drops the
			// underscore before "MyView".
			String queryId = viewName.substring(ind, lastIndex-1);
			if(dObj!= null && !dObj.isEmpty() && dObj.containsTable("CustomFilter_Details")){
				// Finds the filter whose CustomFilter_SQL query id matches, joined to
				// CustomFilter_Details on FILTERID, and reads its FILTER_NAME.
				r = dObj.getRow("CustomFilter_Details",new Criteria(Column.getColumn("CustomFilter_SQL", "QUERYID"),queryId,0),new Join(new Table("CustomFilter_Details"),new Table("CustomFilter_SQL"),new String[] { "FILTERID" },new String[] { "FILTERID" },1));
				if(r != null){
					displayName = (String) r.get("FILTER_NAME");
				}
			}
		}
		else{
			displayName = (String) def_viewList.get(viewName);
		}
		// If nothing matched, the raw view name is shown, so a saved view that has since been
		// removed still shows up under its key.
		displayName = (displayName != null) ? displayName : viewName;
		return displayName;
	}

	private static HashMap getCustomFilters(HashMap viewList, Long userID, Long departmentID, Long moduleID) throws Exception
	{
		DataObject dObj = null;
		dObj = ServiceDeskUtil.getInstance().getCustomFilterDO(departmentID);
		Criteria ownerCrit = new Criteria(Column.getColumn("CustomFilter_Details","OWNERID"),userID,0);
		Criteria trueCrit = new Criteria(Column.getColumn("CustomFilter_Details","IS_PUBLIC"),true,0);
		Criteria falseCrit = new Criteria(Column.getColumn("CustomFilter_Details","IS_PUBLIC"),false,0);
		Criteria moduleCrit = new Criteria(Column.getColumn("CustomFilter_Details","MODULE_ID"),moduleID,0);
		// Matches filters the user owns or public ones, limited to this module.
		trueCrit = ownerCrit.or(trueCrit);
		Criteria crit = trueCrit.and(moduleCrit);
		if(dObj!= null && !dObj.isEmpty() && dObj.containsTable("CustomFilter_Details"))	{
			Iterator it  = dObj.getRows("CustomFilter_Details",crit);
			while(it.hasNext()){
				Row r = (Row) it.next();
				Long id = (Long) r.get("FILTERID");
				if(id!=null)
				{
					Row queryRow = dObj.getRow("CustomFilter_SQL",new Criteria(Column.getColumn("CustomFilter_SQL","FILTERID"),id,0));
					if(queryRow !=null){
						Long queryID = (Long) queryRow.get("QUERYID");
						String str = (String) r.get("FILTER_NAME");
						// The key "<queryID>_MyView" is the format getCustomDisplayNameForViewName
						// parses back. A filter matched by both loops keeps a single entry because
						// the key is the same.
						viewList.put(queryID+"_MyView",str);
					}
				}
			}
			Criteria crit1 = falseCrit.and(ownerCrit).and(moduleCrit);
			Iterator it1  = dObj.getRows("CustomFilter_Details",crit1);
			while(it1.hasNext()){
				Row r = (Row) it1.next();
				Long id = (Long) r.get("FILTERID");
				if(id!=null)
				{
					Row queryRow = dObj.getRow("CustomFilter_SQL",new Criteria(Column.getColumn("CustomFilter_SQL","FILTERID"),id,0));
					if(queryRow !=null){
						Long queryID = (Long) queryRow.get("QUERYID");
						String str = (String) r.get("FILTER_NAME");
						viewList.put(queryID+"_MyView",str);
					}
				}
			}
		}
		return viewList;
	}

	/**
	 * Adds a new product.
	 * @param prodHash
	 * @return the ID of the added product
	 */
	public static Integer addProduct (HashMap prodHash) throws Exception
	{
		String productName = (String) prodHash.get("productName");
		Integer productTypeID = (Integer) prodHash.get("productTypeID");
		String partNo = (String) prodHash.get("partNo");
		String comments = (String) prodHash.get("comments");
		Integer warrantyYears = (Integer) prodHash.get("warrantyYears");
		Integer warrantyMonths = (Integer) prodHash.get("warrantyMonths");
		Double unitPrice = (Double) prodHash.get("unitPrice");
		Long departmentID = (Long) prodHash.get("departmentID");

		// Warranty is stored in months, so 2 years and 3 months gives 27. Both values must be
		// non-null or this throws.
		Integer warrantyPeriod = new Integer((12* warrantyYears.intValue())+warrantyMonths.intValue());

		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row componentRow = new Row("ComponentDefinition");
			componentRow.set("COMPONENTNAME", productName);
			componentRow.set("COMPONENTTYPEID", productTypeID);
			componentRow.set("PARTNO", partNo);
			componentRow.set("COMMENTS" , comments);
			componentRow.set("WARRANTY_PERIOD", warrantyPeriod);
			if(unitPrice != null)
				componentRow.set("UNIT_PRICE", ServiceDeskUtil.getDouble2Dec(new Double(unitPrice.doubleValue())));
			componentRow.set("DEPARTMENTID", departmentID);
			dobj1.addRow(componentRow);
		DataObject prodWO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().add(dobj1);
		// The new id is read from the DataObject returned by add, not from the one that was built.
		Integer productID = (Integer) prodWO.getFirstValue("ComponentDefinition","COMPONENTID");

		return productID;
	}

	public static Integer editProduct (HashMap prodHash) throws Exception
	{
		Integer productID = (Integer) prodHash.get("productID");
		String productName = (String) prodHash.get("productName");
		Integer productTypeID = (Integer) prodHash.get("productTypeID");
		String partNo = (String) prodHash.get("partNo");
		String comments = (String) prodHash.get("comments");
		Integer warrantyYears = (Integer) prodHash.get("warrantyYears");
		Integer warrantyMonths = (Integer) prodHash.get("warrantyMonths");
		Double unitPrice = (Double) prodHash.get("unitPrice");
		Long departmentID = (Long) prodHash.get("departmentID");
		Integer warrantyPeriod = new Integer((12* warrantyYears.intValue())+warrantyMonths.intValue());


		DataObject dobj1 = ProductUtil.getInstance().getProductDetail(productID,departmentID);
		// If the product is not found, nothing is written, but the given productID is still
		// returned.
		if( !dobj1.isEmpty() && dobj1.containsTable("ComponentDefinition")){
			Row componentRow = dobj1.getFirstRow("ComponentDefinition");
			componentRow.set("COMPONENTNAME", productName);
			componentRow.set("COMPONENTTYPEID", productTypeID);
			componentRow.set("PARTNO", partNo);
			componentRow.set("COMMENTS" , comments);
			componentRow.set("WARRANTY_PERIOD", warrantyPeriod);
			if(unitPrice != null)
				componentRow.set("UNIT_PRICE", ServiceDeskUtil.getDouble2Dec(new Double(unitPrice.doubleValue())));
			dobj1.updateRow(componentRow);
			ResourcesUtil.getInstance().update(dobj1);

		}
		return productID;
	}

	/**
	 * Adds a new product type.
	 * @param prodTypeHash
	 * @return the ID of the added product type
	 */
	public static Integer addProductType (HashMap prodTypeHash) throws Exception
	{
		String productTypeName = (String) prodTypeHash.get("productTypeName");
		String comments = (String) prodTypeHash.get("comments");
		Long departmentID = (Long) prodTypeHash.get("departmentID");

		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row comRow  = new Row("ComponentType");
			comRow.set("COMPONENTTYPENAME", productTypeName);
			comRow.set("DEPARTMENTID", departmentID);
			comRow.set("DESCRIPTION", comments);
			dobj1.addRow(comRow);

		DataObject addProdDO = ResourcesUtil.getInstance().add(dobj1);
		Integer productID = (Integer)addProdDO.getFirstValue("ComponentType","COMPONENTTYPEID");

		return productID;
	}

	/**
	 * This method is used to add the sales details of a product.
	 * @param salesHash
	 * @return the ID of the added sales record.
	 */
	public static Long addSalesDetails (HashMap salesHash) throws Exception
	{
		Integer productID = (Integer) salesHash.get("productID");
		Long accountID = (Long) salesHash.get("accountID");
		Double unitPrice = (Double) salesHash.get("unitPrice");
		Double noOfUnits = (Double) salesHash.get("noOfUnits");
		Double discount = (Double) salesHash.get("discount");
		Double tax = (Double) salesHash.get("tax");
		Integer warrantyYears = (Integer) salesHash.get("warrantyYears");
		Integer warrantyMonths = (Integer) salesHash.get("warrantyMonths");
		String comments = (String) salesHash.get("comments");
		Long salesDate = (Long) salesHash.get("salesDate");

		Double netPrice = new Double(0);
		if(unitPrice!= null)
		{
			// Net price is (unit price × units − discount) with tax added as a percentage. For
			// example, 10 × 3 − 5 = 25, and with tax 8 this gives 25 × 1.08 = 27. When unitPrice
			// is set, noOfUnits, discount and tax must also be non-null. Without unitPrice, the
			// net price stays 0.
			netPrice = new Double((unitPrice.doubleValue() * noOfUnits.doubleValue()-discount.doubleValue()));
			netPrice = new Double((netPrice.doubleValue()*(1+0.01*(double)tax.doubleValue())));
		}
		Row custProd = new Row("Customer_Product");
		custProd.set("CUSTOMER_ID",accountID);
		custProd.set("PRODUCT_ID",productID);
		custProd.set("SOLD_DATE", "0");

		if (warrantyYears != null || warrantyMonths != null)
		{
			// Years and months are each optional here. For example, 1 year and no months gives 12.
			// The warranty column is left unset only when both are null.
			int wp = (warrantyYears != null ? warrantyYears.intValue() * 12 : 0) + (warrantyMonths != null ? warrantyMonths.intValue() : 0);
			custProd.set("WARRANTY_PERIOD", new Integer(wp));
		}
		custProd.set("NO_OF_UNITS", noOfUnits);
		custProd.set("UNIT_PRICE", unitPrice);
		custProd.set("TAX_RATE", tax);
		custProd.set("DISCOUNT",discount);
		custProd.set("NET_SP", netPrice);
		custProd.set("COMMENTS", comments);
		custProd.set("SOLD_DATE", salesDate);
		DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		dataObj.addRow(custProd);
		dataObj = ResourcesUtil.getInstance().getPersistenceRemote().add(dataObj);

		Long salesID = (Long) custProd.get("CUSTOMER_PRODUCT_ID");
		return salesID;
	}

	/**
	 * To add a new industry with the industryName and the Industry Description.
	 * @param industryName
	 * @param industryDescription
	 * @return The IndustryID of the added Industry.
	 */
	public static Long addIndustry (String industryName, String industryDescription)
	{
		// Any failure is swallowed and null is returned, so callers must check for null.
		Long industryID = null;
		try {
			DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				Row r_industry = new Row("Industry_Definition");
				r_industry.set("INDUSTRY_NAME", industryName);
				r_industry.set("INDUSTRY_DESC", industryDescription);
				dobj1.addRow(r_industry);
			DataObject induDO = com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
			industryID = (Long) induDO.getFirstValue("Industry_Definition", "INDUSTRY_ID");
		}
		catch (Exception e)
		{}

		return industryID;
	}

	/**
	 * Returns the details of a note, request or conversation; notifyType selects which kind id refers to.
	 */
	public static HashMap fetchRequestConversationDetails(Long woID, String id, String notifyType, boolean htmlFormat) throws Exception{
		HashMap hash = new HashMap();
		if("Notes".equalsIgnoreCase(notifyType))
		{
			// id must parse as a Long, otherwise a NumberFormatException is thrown. If the note is
			// not found, an empty map is returned.
			Criteria notescrit = new Criteria(Column.getColumn("Notes", "NOTESID"), new Long(id),0);
			DataObject noteDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Notes", notescrit);
			if(!noteDO.isEmpty() && noteDO.containsTable("Notes")){
				Row row = noteDO.getFirstRow("Notes");
				hash = getNoteHash(row,htmlFormat);
			}
		}
		else if("WORKORDER".equalsIgnoreCase(notifyType))
		{
			hash = WorkOrderUtil.getInstance().getConverToRequestDetails(id);
			// Plain-text output converts the HTML description with getText. Otherwise the
			// description is left as HTML.
			if(!htmlFormat){
				String desc = (String) hash.remove("DESCRIPTION");
				desc = ServiceDeskUtil.getInstance().getText(desc);
				hash.put("DESCRIPTION", desc);
			}
			// Internal entries are removed from the result. Attachment details are reduced to a
			// "hasAttachments" flag that is present only when at least one attachment exists.
			Boolean displayStatus = (Boolean) hash.remove("DISPLAYSTATUS");
			Hashtable attDetails = (Hashtable) hash.remove("CONATTDETAILS");
			if(attDetails!=null && attDetails.size() > 0)
			{
				hash.put("hasAttachments", "true" );
			}
		}
		else
		{
			hash = WorkOrderUtil.getInstance().getRequestConversationDetails(id);
			// Conversation details store the text under "DESC". It is moved to "DESCRIPTION" so
			// every branch returns the same key.
			String desc = (String) hash.remove("DESC");
			if(!htmlFormat){
				desc = ServiceDeskUtil.getInstance().getText(desc);
			}
			hash.put("DESCRIPTION", desc);
			Boolean displayStatus = (Boolean) hash.remove("DISPLAYSTATUS");
			Hashtable attDetails = (Hashtable) hash.remove("CONATTDETAILS");
			if(attDetails!=null && attDetails.size() > 0)
			{
				hash.put("hasAttachments", "true" );
			}

		}
		return hash;
	}

	
}
