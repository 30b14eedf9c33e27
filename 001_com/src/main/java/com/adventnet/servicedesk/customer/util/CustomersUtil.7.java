package com.adventnet.servicedesk.customer.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Helper methods for customer accounts.
 */
public class CustomersUtil {

	private static Logger logger = Logger.getLogger(CustomersUtil.class
			.getName());

	public void logAccDetails(ArrayList accDetails, int operation)
			throws Exception {
		StringBuffer delBuf = new StringBuffer();
		int len = accDetails.size();
		String action = "updated";
		// Only operation 3 is logged as "deleted"; every other value reads "updated", and the
		// value is passed on to the system log.
		if (operation == 3) {
			action = "deleted";
		}
		delBuf.append("Following Account(s) " + action + ":<br/>");
		for (int i = 0; i < len; i++) {
			HashMap map = (HashMap) accDetails.get(i);
			Set keys = map.keySet();
			Iterator j = keys.iterator();
			while (j.hasNext()) {
				String accID = (String) j.next();
				// Each map entry adds one line, keyed by account id with the account name as
				// value.
				String accName = (String) map.get(accID);
				delBuf.append("#@Account ID: " + "<b>"
						+ accID + "</b>" + "  Account Name: " + "<b>"
						+ accName + "</b><br/>");
			}
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Account", "Account",
				delBuf.toString(), "Not Defined", 2, operation);
	}

	/**
	 * Returns "true" when any of the comma-separated domains belongs to an account other than
	 * accountID; any exception yields "false".
	 */
	public String checkForExistingDomain(String domainName, String accountID) {
		logger.log(Level.INFO, "checkForExistingDomain domain name is "
				+ domainName);
		
		String value = "false";
		try {
			String[] dname = domainName.split(",");
			
			Vector accVec = getAccountsFormDomains(dname);
			for (int i = 0; i < accVec.size(); i++) {
				Long accID = (Long) accVec.get(i);
				if (accID != null) {
					// With no accountID, any account owning one of the domains counts as a clash.
					if (accountID == null || accountID.equals("")) {
						value = "true";
						break;
					}
					// A non-numeric accountID throws here and the method answers "false" from the
					// catch block.
					if (!accID.equals(new Long(accountID))) {
						value = "true";
						break;
					}

					// A match on the account itself does not end the loop; a later domain owned by
					// another account still yields "true".
					value = "false";
				}

			}

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception while checking for existing account Names " + e);
			value = "false";

		}
		return value;

	}

	/**
	 * Splits the given accounts and their sub accounts into those that can be
	 * deleted and those that still have requests and can only be updated.
	 */
	public HashMap getUpdateNDelVectors(String[] id, Long departmentID, HttpServletRequest request) throws Exception {
		HashMap hMap = new HashMap();
		Vector idToDelVec = new Vector();
		Vector idToUpdateVec = new Vector();
		Long associatedId = null;
		if (id != null && id.length > 0) {
			for (int i = 0; i < id.length; i++) {
				HashMap accParentChildMap = CustomersUtil.getInstance().getAccNSubAccInHashMap(new Long(id[i]),departmentID);
				
				Set keys = accParentChildMap.keySet();
				Iterator keyIter = keys.iterator();
				Object idAsKey = null;
				String accType = null;
				Long parentId = null;
				Long accID = null;
				boolean isAssociatedId = false;				
				while(keyIter.hasNext()){
					idAsKey =  keyIter.next();
					accID = (Long)(idAsKey);
					accType = (String)accParentChildMap.get(idAsKey);
					// The parent is whichever key is not marked "ChildAccount"; the code relies on
					// each map holding one such key, and if several exist the last one iterated
					// wins.
					if("ChildAccount".equals(accType)){
						associatedId=ServiceDeskUtil.getInstance().checkRequestPresent(accID,departmentID, request);
						if(associatedId!=null){
							idToUpdateVec.add(accID);
							isAssociatedId = true;
						}else{
							idToDelVec.add(accID.toString());
						}
					}else {
						parentId = accID;
					}
				}
				
				if(isAssociatedId){
					idToUpdateVec.add(parentId);
				}else{
					// A parent is checked for requests only when none of its sub accounts had any;
					// otherwise it goes to update unchecked, since it cannot be deleted while a
					// sub account it owns is kept.
					associatedId=ServiceDeskUtil.getInstance().checkRequestPresent(parentId, departmentID, request);
					if(associatedId!=null){
						idToUpdateVec.add(parentId);
					}else{
						idToDelVec.add(parentId.toString());
					}
				}
			}
		}
		
		// DelVec holds ids as Strings while UpdateVec holds them as Longs, so callers must read
		// the two vectors with different types.
		hMap.put("DelVec", idToDelVec);
		hMap.put("UpdateVec", idToUpdateVec);
		return hMap;

	}

	public void assignTopicTemplate(String[] id, String topicGroupid, String accSol,
			Long departmentID) throws Exception {
		logger.log(Level.INFO,"Inside assignTopicTemplate");
				
		// Any accSol other than "template" assigns topic group -1, and topicGroupid is not parsed.
		Long tgID =new Long(-1);
		if("template".equals(accSol)){
			tgID=Long.parseLong(topicGroupid);                      
		}	
		
		logger.log(Level.INFO, "accSol ::::::::::: {0}", accSol);

		logger.log(Level.INFO, "tgID is {0}", tgID);

		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Department_Account"));

		Join join = new Join("Department_Account", "Account_TopicGroup",new String[] { "DEPARTMENT_ACCOUNTID" },new String[] { "DEPARTMENT_ACCOUNTID" }, 1);
		sqImpl.addJoin(join);

		Criteria criteria1 = new Criteria(new Column("Department_Account","ACCOUNTID"),id, 8);
		criteria1 = criteria1.and(new Criteria(new Column("Department_Account","DEPARTMENTID"), departmentID, 0));
		sqImpl.setCriteria(criteria1);

		sqImpl.addSelectColumn(Column.getColumn("Department_Account", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Account_TopicGroup", "*"));

		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

		ArrayList arr = new ArrayList();
		if (dobj1.isEmpty() == false && dobj1.containsTable("Account_TopicGroup")) {

			if("notopics".equals(accSol)){
				// With "notopics", every fetched topic group row of these accounts in this
				// department is removed and none is added.
				dobj1.deleteRows("Account_TopicGroup",(Criteria) null);
			}else{
				Iterator it = dobj1.getRows("Account_TopicGroup");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					arr.add((Long)r.get("DEPARTMENT_ACCOUNTID"));              
					r.set("TOPICGROUPID", tgID);
					dobj1.updateRow(r);
				}
			}

		}
		// Accounts without a topic group row get one for the chosen template
		if(!("notopics".equals(accSol))){	
			Criteria addCrit = new Criteria(new Column("Department_Account","DEPARTMENT_ACCOUNTID"), arr.toArray(), 9);
			// When no existing rows were updated, every fetched account gets a new row and addCrit
			// is not applied; otherwise only accounts whose id is not in arr get one.
			for (Iterator it = (arr.size() > 0) ? dobj1.getRows("Department_Account", addCrit) : dobj1.getRows("Department_Account"); it.hasNext();) {
				Row r = (Row) it.next();
				Row tg_row = new Row("Account_TopicGroup");
				tg_row.set("DEPARTMENT_ACCOUNTID", (Long)r.get("DEPARTMENT_ACCOUNTID"));
				tg_row.set("TOPICGROUPID", tgID);
				dobj1.addRow(tg_row);

			}
		}
		// One update call persists the deletes, the changed rows and the added rows together.
		ResourcesUtil.getInstance().getPersistenceRemote().update(dobj1);
	}

	public SelectQuery getSelectQuery(String viewName, Criteria c,
			String fromModule, Long departmentID) throws Exception {
		logger.log(Level.INFO, "viewName >>>>>>> {0}", viewName);
		SelectQuery sq = null;

		// View criteria are built only when fromModule is null.
		if (fromModule == null) {
			Criteria viewCrit = null;
			Criteria accountStatusCrit = new Criteria(Column.getColumn("cust",
                "ISDELETED"), false, 0);
			Criteria inactiveAccountCrit = new Criteria(Column.getColumn("cust",
                "ISDELETED"), true, 0);

			sq = AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(c);

			Criteria mainCrit = sq.getCriteria();
			DataObject do1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			logger.log(Level.FINE, "DataObject do1 >>>>>>> ", do1);
			SDResourceBundle bnd = new SDResourceBundle(new Locale("en", "US"));
			// Each view is matched by its fixed key or, ignoring case, by its en_US bundle label,
			// so a view stored under its display text resolves the same way.
			if (viewName != null
					&& (viewName.equals("Recent_Accounts") ||

					viewName.equalsIgnoreCase(bnd
							.getString("sdp.accounts.customview.recentaccounts")))
			) {
			
				Calendar cal = Calendar.getInstance(Locale.US);
				// The lenient Calendar normalises a negative or zero day into an earlier month; on
				// the 10th, DATE becomes -50, which lands 60 days back in an earlier month.
				cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 60);
				long time1 = cal.getTimeInMillis();
				logger.log(Level.INFO, "Date : " + cal.getTime());
				viewCrit = new Criteria(Column.getColumn("org",
						"CREATEDTIME"), new Long(time1),
						5);
				viewCrit = viewCrit.and(accountStatusCrit);
			} else if (viewName != null
            		&& viewName.equals("Recent_All_Accounts")) {
				Calendar cal = Calendar.getInstance(Locale.US);
				cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 60);
				long time1 = cal.getTimeInMillis();
				logger.log(Level.INFO, "Date : " + cal.getTime());
				viewCrit = new Criteria(Column.getColumn("org","CREATEDTIME"),
						new Long(time1),5);
			} else if (viewName != null
					&& (viewName
							.equals("Accounts_Contract") ||
							
					viewName.equalsIgnoreCase(bnd.getString("sdp.accounts.customview.accountswithcontract")))
			) {

				String[] baseTableColumns1 = { "CUSTOMER_ID" };
				String[] referencedTableColumns1 = { "CUSTOMER_ID" };
				Join join_sla1_pri1 = new Join("Customer", "ServiceCTR",
						baseTableColumns1, referencedTableColumns1, "cust",
						"ServiceCTR", 2);
				sq.addJoin(join_sla1_pri1);
				viewCrit = new Criteria(Column.getColumn("ServiceCTR",
						"DEPARTMENTID"), departmentID,
						0);
				viewCrit = viewCrit.and(accountStatusCrit);

			} else if (viewName != null
					&& (viewName
							.equals("Accounts_Subaccount") ||
							
					viewName.equalsIgnoreCase(bnd.getString("sdp.accounts.customview.accountswithsubacc")))
			) {

				String[] baseTableColumns2 = { "CUSTOMER_ID" };
				String[] referencedTableColumns2 = { "PARENTACCOUNTID" };

				Join join_sla1_pri2 = new Join("Customer", "SubAccount",
						baseTableColumns2, referencedTableColumns2, "cust",
						"subacc", 2);
				sq.addJoin(join_sla1_pri2);

				String[] baseTableColumns3 = { "SUBACCOUNTID" };
				String[] referencedTableColumns3 = { "ACCOUNTID" };

				Join join_sla1_pri3 = new Join("SubAccount",
						"Department_Account", baseTableColumns3,
						referencedTableColumns3, "subacc", "dep_acc1",
						2);
				sq.addJoin(join_sla1_pri3);

				viewCrit = new Criteria(
						Column.getColumn("dep_acc1", "DEPARTMENTID"),
						departmentID, 0);
				viewCrit = viewCrit.and(accountStatusCrit);

			} else if (("Active_Accounts".equals(viewName))
					||(viewName.equalsIgnoreCase(bnd.getString("scp.accounts.customView.activeAccount")))
					) {
				viewCrit = accountStatusCrit;
			} else if (("Inactive_Accounts".equals(viewName))
					||(viewName.equalsIgnoreCase(bnd.getString("scp.accounts.customView.inactiveAccount")))
					) {
				viewCrit = (viewCrit == null) ? inactiveAccountCrit
						: viewCrit.and(inactiveAccountCrit);
			}

			else {
				if (!viewName.endsWith("_MyView")) {
					viewName = ServiceDeskUtil.getInstance().getCustomViewName(
							viewName, departmentID);
				}

				// Custom views carry their query id in front of "_MyView"
				if (viewName != null && viewName.endsWith("_MyView")) {
					Long queryID = Long.parseLong(viewName.substring(0,
							viewName.indexOf("_MyView")));

					SelectQuery sql = QueryUtil.getSelectQuery(queryID);
					viewCrit = sql.getCriteria();
					List joins = sql.getJoins();
					if (!joins.isEmpty()) {
						for (int i = 0; i < joins.size(); i++) {
							Join j = (Join) joins.get(i);
							// Joins already present are skipped so the same join is not added
							// twice; do1 is fetched only for this test and for logging.
							if (!do1.hasJoin(j)) {
								sq.addJoin(j);
							}
						}
					}
				} else {
					// A name that does not resolve to a custom view falls back to active accounts.
					viewCrit = accountStatusCrit;
				}
			}
			if (mainCrit != null) {

				mainCrit = (viewCrit != null) ? mainCrit.and(viewCrit)
						: viewCrit;
			} else if (viewCrit != null) {
				mainCrit = viewCrit;
			}
			if (mainCrit != null) {
				sq.setCriteria(mainCrit);
			}
		}
		logger.log(Level.FINE,
				"SelectQuery framed for fetching customer list view : {0}",sq);

	    SelectQuery qry = null;
	    qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
	    RelationalAPI.getInstance().getSelectSQL(qry);
        return qry;
	}

	public Criteria getSearchCriteria(String forwardedFrom, Long departmentID)
			throws Exception {
		Long[] department = new Long[] { departmentID };
		String[] modules = new String[] { "Account" };
		Criteria c0 = null;
		Hashtable hash = SearchFiles
				.search(forwardedFrom, modules, department);
		ArrayList parentIDs = (ArrayList) hash.get("Account");
		if (parentIDs != null && parentIDs.size() > 0) {
			c0 = new Criteria(Column.getColumn("org", "ORG_ID"),
					parentIDs.toArray(), 8);
		} else {

			// With no search hits, the filter becomes a condition no real id is expected to meet,
			// so the list comes back empty instead of unfiltered.
			c0 = new Criteria(Column.getColumn("org", "ORG_ID"), -1,
					0);

		}
		return c0;
	}

	public JSONObject getAccountJson(Long accountID, DataObject customerDO,
			String mode, Long userID, Long departmentID) throws Exception {
		
		JSONObject json = new JSONObject();
		String emptyStr = "";
		// A null or empty customerDO yields an empty JSON object; otherwise accountID must be
		// non-null.
		if ((customerDO != null) && (!customerDO.isEmpty())) {
			json.put("accountID", accountID.toString());
			String desc = null;
			if (customerDO.containsTable("org")) {
				json.put("accountName",(String)customerDO.getFirstValue("org", "NAME"));
				desc = (String)customerDO.getFirstValue("org", "DESCRIPTION");
				desc = ((desc != null) ? desc : emptyStr);
				json.put("description", desc);
			}
			if (customerDO.containsTable("cust")) {
				Row customerRow = customerDO.getFirstRow("cust");
				Double annualRevenue = (Double) customerRow.get("ANNUALREVENUE");
				json.put("annualRevenue",((annualRevenue != null) ? annualRevenue.toString() : "0.0"));
				Boolean isDeleted = (Boolean)customerRow.get("ISDELETED");
				// ISDELETED must be non-null here; true reads as "inActive".
				json.put("status", isDeleted.booleanValue() ? "inActive"  : "Active");
			}
			if (customerDO.containsTable("cinfo")) {
				Row contactInfoRow = customerDO.getFirstRow("cinfo");
				String emailID = (String) contactInfoRow.get("EMAILID"); 
				String phone = (String)contactInfoRow.get("LANDLINE");
				String fax = (String)contactInfoRow.get("FAX");
				String url = (String)contactInfoRow.get("WEB_URL");
				emailID = ((emailID != null) ? emailID : emptyStr);
				json.put("email", emailID);
				phone = ((phone != null) ? phone : emptyStr);
				json.put("phone", phone);
				fax = ((fax != null) ? fax : emptyStr);
				json.put("fax", fax);
				url = ((url != null) ? url : emptyStr);
				json.put("website", url);
			}
			if (customerDO.containsTable("post")) {
				Row postalRow = customerDO.getFirstRow("post");
				String door = (String)postalRow.get("DOOR_NO");
				String street = (String)postalRow.get("STREET");
				String city = (String)postalRow.get("CITY");
				String landmark = (String)postalRow.get("LANDMARK");
				String postalcode = (String)postalRow.get("POSTALCODE");
				String state = (String)postalRow.get("STATE");
				String country = (String)postalRow.get("COUNTRY");
				door = ((door != null) ? door : emptyStr);
				json.put("doorNo", door);
				street = ((street != null) ? street : emptyStr);
				json.put("street", street);
				city = ((city != null) ? city : emptyStr);
				json.put("city", city);
				landmark = ((landmark != null) ? landmark : emptyStr);
				json.put("landmark", landmark);
				postalcode = ((postalcode != null) ? postalcode : emptyStr);
				json.put("zipCode", postalcode);
				state = ((state != null) ? state : emptyStr);
				json.put("province", state);
				country = ((country != null) ? country : emptyStr);
				json.put("country", country);
			}
			String indisutry = null;
			if (customerDO.containsTable("ind")) {
				Row indusRow = customerDO.getFirstRow("ind");
				indisutry = (String)indusRow.get("INDUSTRY_NAME");
				
			}
			
			json.put(
					"industry",
					(String) ((indisutry != null) ? indisutry
							: emptyStr));
			String timeZone = null;
			if (customerDO.containsTable("tzone")) {
				Row timexoneRow = customerDO.getFirstRow("tzone");
			    timeZone = (String)timexoneRow.get("TIMEZONE_NAME");
			}
			json.put("timeZone",(String) ((timeZone != null) ? timeZone : emptyStr));
			boolean isSubAcc = false;
			if (customerDO.containsTable("SubAccount")) {
				isSubAcc = true;
				Long parentAccountID = (Long)customerDO.getRow("SubAccount").get("PARENTACCOUNTID");
				String parentAccountName = getCustomerNameForCustomerID(parentAccountID);
				json.put("parentAccountID", (parentAccountID != null) ? parentAccountID.toString() : emptyStr);
				json.put("parentAccountName",parentAccountName);
			}
			
			Long dep_acc_id = null;
			// A single department link overrides the departmentID argument.
			if (customerDO.size("dep_acc") == 1) {
				departmentID=(Long) (customerDO.getRow("dep_acc").get("DEPARTMENTID"));
			}
			Criteria crit1 = new Criteria(Column.getColumn("dep_acc","DEPARTMENTID"), departmentID,0);
			// dep_acc_id is looked up only when a department is known, and the solution topic and
			// per-department fields depend on it.
			if(departmentID !=null){
			Row dep_acc_row = customerDO.getRow(
					"dep_acc", crit1);
			 dep_acc_id = (Long) dep_acc_row
					.get("DEPARTMENT_ACCOUNTID");
			}

			// Account manager and solution topic are reported only for top-level accounts.
			if (!isSubAcc) {
				String salesrep = null;
				if (customerDO.containsTable("aaauser")) {
					Row salesrepRow = customerDO.getFirstRow("aaauser");
					salesrep = (String) salesrepRow.get("FIRST_NAME");
				}
				json.put(
						"accountManager",
						(String) ((salesrep != null) ? salesrep
								: emptyStr));

				String solutionTopic = "notopics";
				if (customerDO.containsTable("Acc_tg") && dep_acc_id!=null) {
					 crit1 = new Criteria(
							Column.getColumn("Acc_tg",
									"DEPARTMENT_ACCOUNTID"), dep_acc_id,
							0);
				
					Row acc_tg_Row = customerDO.getRow(
							"Acc_tg", crit1);
					if(acc_tg_Row!=null){
						Long tgID = (Long)acc_tg_Row
								.get("TOPICGROUPID");
						crit1 = new Criteria(
								Column.getColumn("tgdef", "TOPICGROUPID"),tgID,
								0);
						Row r = customerDO.getRow("tgdef",
								crit1);
						if (r != null) {
							
							String tgName = (String)r.get("TOPICGROUPNAME");
							// The default template is reported as "allTopics"; without a topic
							// group row the answer stays "notopics".
							solutionTopic = ("SCPDefaultTemplate"
									.equals(tgName)) ? "allTopics"
									: tgName;
						} 
					}
				} 
				if(dep_acc_id!=null){
				json.put("solutionTopic",solutionTopic);
				}
			}

			Criteria c = new Criteria(Column
					.getColumn("Account_DomainName", "ACCOUNTID"),
					accountID, 0);
			DataObject domainDO = ResourcesUtil.getInstance().getPersistenceRemote().get(
					"Account_DomainName", c);
			String domainNames = null;
			if (!domainDO.isEmpty()) {
				String domain = null;
				for (Iterator it = domainDO.getRows("Account_DomainName"); it
						.hasNext();) {
					Row r = (Row) it.next();
					domain = (String)r.get("DOMAINNAME");
					// Domains are joined with commas in row order, for example "a.com,b.com".
					domainNames = (domainNames != null) ? (domainNames + "," + domain)
							: domain;
				}
			}
			json.put("domainNames", ((domainNames != null) ? domainNames : ""));

			String businessUnits = null;
			String deptName = null;

			if(departmentID != null){
				crit1 = new Criteria(Column.getColumn("cust_fields", "DEPARTMENT_ACCOUNTID"),dep_acc_id, 0);
				Row cfRow = (customerDO.containsTable("cust_fields"))? customerDO.getRow("cust_fields", crit1) : null ;
				json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(cfRow,json,"Customer_Fields",userID,departmentID,"aliasName");
			
			}
			else{
				// Without a department, fields from every linked department are merged and their
				// names listed in businessUnits.
				for (Iterator it = customerDO.getRows("dep_acc"); it.hasNext();) {
					Row r = (Row) it.next();
					dep_acc_id = (Long) r.get("DEPARTMENT_ACCOUNTID");
					departmentID = (Long) r.get("DEPARTMENTID");
					deptName = ServiceDeskUtil.getInstance()
							.getDepartmentName(departmentID);
					businessUnits = (businessUnits != null) ? (businessUnits + "," + deptName)
							: deptName;
					crit1 = new Criteria(
							Column.getColumn("cust_fields",
									"DEPARTMENT_ACCOUNTID"), dep_acc_id,
							0);
					Row cfRow = (customerDO.containsTable("cust_fields"))? customerDO
							.getRow("cust_fields", crit1) : null ;
					json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(cfRow,json,"Customer_Fields",userID,departmentID,"aliasName");
				}

				json.put("businessUnits",((businessUnits != null) ? businessUnits : emptyStr));
			}
			Row gfRow = (customerDO.containsTable("gacc_fields")) ? customerDO.getRow("gacc_fields"):null;
			// Global account fields are always read under the SCP config department, whatever
			// departmentID holds.
			json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(gfRow,json,"GlobalAccount_Fields",userID,ServiceDeskUtil.getInstance().getSCPConfigDeptID(),"aliasName");
			
		}
		return json;
	}

}
