package com.adventnet.servicedesk.customer.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Utility methods for customer lookups, customer deletion, contact and product
 * queries, and contract listing.
 */
public class CustomersUtil
{
    private static Logger logger = Logger.getLogger(CustomersUtil.class.getName());

	public Hashtable getPrimaryCompanyList(Long departmentID)throws  Exception{
	   // Lists the non-deleted accounts of the department that are not sub accounts, keyed by ORG_ID.
					Table tb = new Table("AaaOrganization");
					SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
					String[] baseTableColumns1 = {"ORG_ID"};
					String[] referencedTableColumns1 = {"CUSTOMER_ID"};
					String [] referencedTableColumns2 = {"SUBACCOUNTID"};
					String [] referencedTableColumns3 = {"ACCOUNTID"};
					Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, 2);
					sqImpl.addJoin(join1);
					Join join2 = new Join("AaaOrganization", "SubAccount", baseTableColumns1, referencedTableColumns2, 1);
					sqImpl.addJoin(join2);
					Join join3 = new Join("Customer","Department_Account",referencedTableColumns1,referencedTableColumns3,1);
					sqImpl.addJoin(join3);
					Column col1 = Column.getColumn("AaaOrganization","ORG_ID");
					Column col2 = Column.getColumn("AaaOrganization","NAME");
					sqImpl.addSelectColumn(col1);
					sqImpl.addSelectColumn(col2);
					// Matching a null SUBACCOUNTID from the SubAccount join keeps only
					// organizations that have no SubAccount row.
					Criteria crit1 = new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),null,0);
					Criteria crit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, 0);
					Criteria crit3 = new Criteria(Column.getColumn("Customer","ISDELETED"),false,0);
					Criteria crit4 = crit1.and(crit3);
					Criteria crit = crit4.and(crit2);
					sqImpl.setCriteria(crit);
					DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
					Iterator custNames = custDO.getRows("AaaOrganization");
					Hashtable customer = new Hashtable();
					while(custNames.hasNext()){
						Row row = (Row)custNames.next();
						Long org_id = (Long)row.get("ORG_ID");
						// An empty string stands in for a null NAME, because Hashtable rejects
						// null values.
						String name = "";
						if(row.get("NAME")!=null){
							name = (String)row.get("NAME");
						}
						customer.put(org_id,name);
					}
		   return customer;
   }

	/**
	 * Adds CustomerID only when the requester has a Customer_Requester row. CustomerName stays ""
	 * in that case.
	 */
	public Hashtable getCustomerNameForRequester(Long userID) throws Exception {

		String custName = "";
		Hashtable custDetails = new Hashtable();

		Criteria c1 = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), userID, 0);

		Long custID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", c1, "CUSTOMER_ID");
		if (custID != null) {
			custDetails.put("CustomerID", custID);
			custName = getCustomerNameForCustomerID(custID);
		}
		custDetails.put("CustomerName", custName);

		return custDetails;
	}

	public String getCustomerNameForCustomerID(Long custID) throws Exception {

		String custName = "";

		Criteria c1 = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), custID, 0);
		custName = (String) DBUtilities.getInstance().getResultObject("AaaOrganization", c1, "NAME");

		return custName;
	}

	public Hashtable getOwnershipValues() throws Exception {
		Hashtable ownership = DBUtilities.getInstance().getKeyValueListAsHashtable(
			"Ownership_Definition",null, "OWNERSHIP_ID", "OWNERSHIP_NAME");
		return ownership;
	}

	/**
	 * Returns the customer only if it is not marked deleted.
	 */
	public DataObject getCustomerDO(Long custID) throws Exception {

		// The criteria refer to the alias "cust", which the query from getCustomerSelectQuery has
		// to use.
		Criteria c1 = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"), custID, 0);
		Criteria c2 = new Criteria(Column.getColumn("cust", "ISDELETED"), false, 0);
		Criteria crit = c1.and(c2);

		DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(crit));
		return custDO;
	}

	/**
	 * Uses the sub-customer query when the id appears as a SUBACCOUNTID, and the customer query
	 * otherwise. Unlike getCustomerDO, it has no ISDELETED filter.
	 */
	public DataObject getCustomerDOForHeaderSearch(Long custID) throws Exception {
		Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, 0);
		Criteria crit = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"), custID, 0);
		Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
		DataObject custDO = null;
		if (issubacc != null) {
			custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(crit));
		}
		else {
			custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(crit));
		}
		return custDO;

	}

	/**
	 * Returns true when an AaaOrganization row with exactly this NAME exists, that is, when the
	 * name is already in use.
	 */
	public boolean isCustomerNameAvailable(String custName) throws Exception {

		String value = DBUtilities.getInstance().getSingleValueForField("AaaOrganization", "NAME", custName, "ORG_ID");
		if (value == null) {
			return false;
		}
		else
		return true;
	}

	public Hashtable supportPlanDefinition() throws Exception {

		Hashtable hash = DBUtilities.getInstance().getKeyValueListAsHashtable("CustomerType_Definition", null, "CUSTOMERTYPE_ID",
			"CUSTOMERTYPE_NAME");
            logger.log(Level.FINE," CustomerTypeDefinition : "+hash);
		return hash;

	}

	/**
	 * Requester ids are read before the transaction begins. The account rows are removed only if
	 * removing those users reports true. Exceptions are printed and rolled back here, not rethrown
	 * to the caller.
	 */
	public void deleteSubCustomer(Long custID, HttpServletRequest request) throws Exception {

		Criteria userCri = new Criteria(Column.getColumn("Customer_Requester", "CUSTOMER_ID"), custID, 0);
		DataObject delIdDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Requester", userCri);
		Iterator iterateID = delIdDO.get("Customer_Requester", "REQUESTER_ID");
		// The ids are turned into strings because deleteUsersFromAllDepartments takes a String
		// array.
		ArrayList ar = getInArrayList(iterateID);
		Object[] longID = ar.toArray();
		String[] DelUserId = getStringArray(longID);
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			boolean updateSdUser = UserUtil.getInstance().deleteUsersFromAllDepartments(DelUserId, request);
			if (updateSdUser) {
                                Criteria deptusetcrit1 = new Criteria(Column.getColumn("Department_Account","ACCOUNTID"),custID,0);
                                if(deptusetcrit1 != null){
                                    ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit1);
                                }

				Criteria delCriteria = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), custID, 0);
				if (delCriteria != null) {
					ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria);
				}

				// Contact info and postal address rows are matched by the customer id itself.
				Criteria delCriteria1 = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), custID, 0);
				if (delCriteria1 != null) {
					ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria1);
				}

				Criteria delCriteria2 = new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), custID, 0);
				if (delCriteria2 != null) {
					ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria2);
				}
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();

		}
		catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Sub Customer");
		}
	}
		
	public HashMap deleteCustomer(String[] id, HttpServletRequest request) throws Exception {
        // Passes a null department, so deleteCustomer resolves it from the request.
        String deleteType = "noramlACCDelete";
		return deleteCustomer(id, null, request, deleteType);
	}
	
   
    /**
     * Deletes each id in turn. deleteType is the first extra argument, or null if there is none.
     * An empty id array returns an empty map without resolving the department. A non-numeric id
     * throws NumberFormatException. The map holds deleted_ac, inactive_ac and, for sub accounts,
     * parent_id.
     */
    public HashMap deleteCustomer(String[] id, Long departmentID, HttpServletRequest request, String... varArg) throws Exception {
		String deleteType = null;
        if(varArg.length > 0 && varArg[0] != null) {
			deleteType = varArg[0];
        }
		int idLength = id.length;
		ArrayList failedList = new ArrayList();
		ArrayList deletedList = new ArrayList();
		ArrayList deleteLogInfo = new ArrayList(); 
		ArrayList inactiveLogInfo = new ArrayList(); 
		HashMap map = new HashMap();

		if (idLength > 0) {
			if (departmentID == null) {
				departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			}
			for (int l = 0; l < idLength; l++) {
				Long accId = new Long(id[l]);
				JSONObject json = new JSONObject();
				json.put("account_id", accId);
				json.put("department_id", departmentID);
				json.put("request_obj", request);
				json.put("delete_type", deleteType);
				json = getContactInfoIDNPostalAddID(json);

				// Entries equal to accId are skipped below, so only the other ids are treated as
				// sub accounts.
				Long[] accParentChildMap 	= getAccountNSubACIds(accId, departmentID);
				int len 					= accParentChildMap.length;
				
				//Check if it is a sub account.
				Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accId, 0);
				Long subAccId = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
				// Computed before deleteAccount runs, so it reflects the account as it was before
				// deletion.
				boolean isSubAC = subAccId != null;
				if(isSubAC){					
					Criteria crit = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), subAccId, 0);
					Long parentId = (Long) DBUtilities.getInstance().getResultObject("SubAccount", crit, "PARENTACCOUNTID");
					// Holds only the last sub account's parent when several sub accounts are
					// deleted in one call.
					map.put("parent_id", parentId);
				}
						
				boolean isDeleted = deleteAccount(json);
				if(isDeleted){
					// account_name must be in json by now, because JSONObject.getString throws
					// when the key is missing.
					String accountName 	  = json.getString("account_name");
					//Maintaining delete account log details.
					HashMap accDetailsMap = new HashMap();
					accDetailsMap.put(accId.toString(), accountName);
					deleteLogInfo.add(accDetailsMap);
					deletedList.add(accId);
					//If parent account deleted, delete its sub accounts too.
					if(!isSubAC){
						for (int i = 0; i < len; i++) {
							Long subACId = accParentChildMap[i];
							if(!subACId.equals(accId)){
								deletedList.add(subACId);
								//To delete a sub account, we need their contact info and address info id's. so doing again below
								json.put("account_id", subACId);
								json = getContactInfoIDNPostalAddID(json);
								deleteAccount(json);
								accountName 	 = json.getString("account_name");
								//Maintaining delete account log details.
								accDetailsMap = new HashMap();
								accDetailsMap.put(subACId.toString(), accountName);
								deleteLogInfo.add(accDetailsMap);
								
							}
						}
					}					
				}
				else{	//If delete fails, add to fail list, and try deleting subaccount.			
					failedList.add(accId);
					json = getContactInfoIDNPostalAddID(json);
					String accountName 	  = json.getString("account_name");
					//Maintaining inactivated account log details.
					HashMap accDetailsMap = new HashMap();
					accDetailsMap.put(accId.toString(), accountName);
					inactiveLogInfo.add(accDetailsMap);
					
					if(!isSubAC){
						for (int i = 0; i < len; i++) {
							Long subACId = accParentChildMap[i];
							if(!subACId.equals(accId)){
								json.put("account_id", subACId);
								json = getContactInfoIDNPostalAddID(json);
								accountName = json.getString("account_name");
								boolean isSubACDel = deleteAccount(json);
								if (isSubACDel) {
									deletedList.add(subACId);
									//Maintaining delete account log details.
									accDetailsMap = new HashMap();
									accDetailsMap.put(subACId.toString(), accountName);
									deleteLogInfo.add(accDetailsMap);
								}
								else{
									failedList.add(subACId);
									//Maintaining inactivated account log details.
									accDetailsMap = new HashMap();
									accDetailsMap.put(subACId.toString(), accountName);
									inactiveLogInfo.add(accDetailsMap);
								}
							}					
						}
					}									
				}
			}
			// Runs once, after every id has been attempted. One user transaction covers all failed
			// ids, and the inactive log is written only after that commit.
			if (failedList.size() > 0) {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf","Anon_User");
				if ("true".equals(isAnonUserEnabled)) {
					  setAccountInactive(failedList, departmentID);
				}
				else {
					// Failed accounts get Customer.ISDELETED set to true. getPrimaryCompanyList
					// and getCustomerDO filter on ISDELETED false, so they stop returning these
					// accounts.
					Criteria statusCrit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), failedList.toArray(), 8);
					DBUtilities.getInstance().updateColumnStatus("Customer", "ISDELETED", Boolean.TRUE, statusCrit);

				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
				logAccDetails(inactiveLogInfo, 2);
			}
			else if("noramlACCDelete".equals(deleteType)){ //If inactive list empty, log it as fully deleted.
				logAccDetails(deleteLogInfo, 3);
			}
			map.put("deleted_ac", deletedList);
			map.put("inactive_ac", failedList);
		}
		return map;
    }

	/**
	 * Only builds the query and does not run it. It matches contacts of the account whose SDUser
	 * STATUS is "ACTIVE".
	 */
	public SelectQueryImpl getActiveContactsForAcc(long id) {
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Customer_Requester"));
		String column1[]  = {"REQUESTER_ID"};
		String column1a[] = {"USERID"};
		Join join1 = new Join("Customer_Requester", "SDUser", column1, column1a, 1);
		sq.addJoin(join1);
		
		sq.addSelectColumn(Column.getColumn("Customer_Requester", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));

		Criteria contactCrit = new Criteria(Column.getColumn("Customer_Requester", "CUSTOMER_ID"), id, 0);
		contactCrit = contactCrit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
		sq.setCriteria(contactCrit);
		return sq;
	}

    private ArrayList getInArrayList(Iterator iter)
        {
          ArrayList arrayList = new ArrayList();
          while(iter.hasNext())
          {
                arrayList.add(iter.next());
            }
          return arrayList;

        }

  private String[] getStringArray(Object[] ar)
        {
                int len=ar.length;
                String[] id=new String[len];
          for(int i=0;i<len;i++)
          {
              String sid=ar[i].toString();

              id[i]=sid;
          }
        return id;

        }

	public TreeMap getProductList(SelectQueryImpl sql1, String... varArg) throws Exception {

		// The select columns below are added to the clone, not to sql1.
		SelectQueryImpl sql = (SelectQueryImpl) sql1.clone();

		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
		// sql1 must already carry criteria, because the result of getCriteria is combined with
		// and() directly.
		Criteria crit = sql.getCriteria();
		crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), Boolean.FALSE , 0));
		if(varArg.length > 0 &&  varArg[0] != null) {
		 // The result is (base criteria AND not deleted) OR this COMPONENTID. The given component
		 // is therefore listed even when it is deleted or falls outside the base criteria.
		 crit = crit.or(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), varArg[0], 0));
		}
		TreeMap<String, TreeMap<String,String> > pTypeProList= DBUtilities.getInstance().getProductListSelectQuery(sql, crit);
		
		return pTypeProList;
	}

	public TreeMap getProductListForContact(Long contactId) throws Exception {
		return getProductList(SelectQueryUtil.getInstance().getProductQueryForContact(contactId));

	}

	public TreeMap getProductListForContact(Long contactId, Long departmentID,String... varArg) throws Exception {
		// Only the first extra argument is forwarded. A null value there is ignored by
		// getProductList.
		if(varArg.length > 0) {
		return getProductList(SelectQueryUtil.getInstance().getProductQueryForContact(contactId, departmentID),varArg[0]);
		} else {
		return getProductList(SelectQueryUtil.getInstance().getProductQueryForContact(contactId, departmentID));
		}
}

	public TreeMap getProductListForAccount(Long accountId) throws Exception {
		return getProductList(SelectQueryUtil.getInstance().getProductQueryForAccount(accountId));

	}

	public TreeMap getProductListForAccount(Long accountId, Long departmentID) throws Exception {
		return getProductList(SelectQueryUtil.getInstance().getProductQueryForAccount(accountId, departmentID));

	}
	
	/**
	 * Returns the CUSTOMERTYPE_ID of the first Customer row joined to this contact, or null when
	 * the contact has no customer.
	 */
	public Long getSupportPlanIDForContact(Long contactId) throws Exception
    {
    	 Table tb = new Table("Customer");
         SelectQueryImpl sql = new SelectQueryImpl(tb);
         String[] baseTableColumns0 = {"CUSTOMER_ID"};
         String[] referencedTableColumns0 = {"CUSTOMER_ID"};
         Join join0 = new Join("Customer", "Customer_Requester", baseTableColumns0,referencedTableColumns0, 1);
         sql.addJoin(join0);

         Column cl_1 = Column.getColumn("Customer_Requester", "REQUESTER_ID");
         sql.setCriteria(new Criteria(cl_1,contactId,0));

         Column cl1 = Column.getColumn("Customer", "CUSTOMER_ID");
         Column cl2 = Column.getColumn("Customer", "CUSTOMERTYPE_ID");

         sql.addSelectColumn(cl1);
         sql.addSelectColumn(cl2);
         DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        if (!dobj.isEmpty())
        {
        	if (dobj.containsTable("Customer")){
                        Row aRow =  dobj.getFirstRow("Customer");
                        Long supId = (Long)aRow.get("CUSTOMERTYPE_ID");
                        return supId;
        	}
            else
            {
            	return null;
            }
        }
        
        else{        	
        	return null;
        }
   }
	
	 /**
	  * Lists contracts of the customer in the department whose validity window, checked against
	  * the current time, is open. A null TO_DATE is accepted. The result is keyed by CONTRACTID.
	  */
	 public Hashtable getContractList(Long customerID, Long departmentID) throws Exception {
	  	// Read once so the FROM_DATE and TO_DATE checks use the same instant.
	  	long currTime = System.currentTimeMillis();
	  	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTRInfo"));
	  	
		String[] joinCol11a = {"CONTRACTINFOID"};
		String[] joinCol12a = {"CONTRACTINFOID"};
		Join join1a = new Join("ServiceCTRInfo","ServiceCTR_Ref",joinCol11a,joinCol12a,1);
		sqi.addJoin(join1a);
	  	
		String[] joinCol11 = {"CONTRACTID"};
		String[] joinCol12 = {"CONTRACTID"};
		Join join1 = new Join("ServiceCTR_Ref","ServiceCTR",joinCol11,joinCol12,1);
		sqi.addJoin(join1);
		
		String[] joinCol22 = {"CONTRACTINFOID"};
		Join join2 = new Join("ServiceCTRInfo","ServiceCTR_Product",joinCol11a,joinCol22, 1);
		sqi.addJoin(join2);
		
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","CONTRACTID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","CONTRACTNAME"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","CUSTOMER_ID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","DEPARTMENTID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref","*"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","CONTRACTINFOID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","FROM_DATE"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","TO_DATE"));
	  	
		Criteria crit = new Criteria(Column.getColumn("ServiceCTR","CUSTOMER_ID"),customerID,0);
		
		crit = crit.and(new Criteria(Column.getColumn("ServiceCTR","DEPARTMENTID"),departmentID,0));
		
		Criteria toCrit = new Criteria(Column.getColumn("ServiceCTRInfo","TO_DATE"),new Long(currTime),4);
				toCrit = toCrit.or(new Criteria(Column.getColumn("ServiceCTRInfo","TO_DATE"),null,0));
		Criteria fromCrit = new Criteria(Column.getColumn("ServiceCTRInfo","FROM_DATE"),new Long(currTime),6);
				Criteria timeCrit = toCrit.and(fromCrit);
		crit = crit.and(timeCrit);
		sqi.setCriteria(crit);
	  	DataObject contDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		Iterator contNames = contDO.getRows("ServiceCTR");
		Hashtable contact = new Hashtable();
		while(contNames.hasNext()){
			Row row = (Row)contNames.next();
			Long cont_id = (Long)row.get("CONTRACTID");
			String contname = null;
			
			// Contracts with a null CONTRACTNAME are left out. Several info rows for one contract
			// collapse into one entry.
			if(row.get("CONTRACTNAME")!=null){
				  contname = (String)row.get("CONTRACTNAME"); 
				  contact.put(cont_id,contname);
			  }
		}
	  		
		return contact;
	  }
}
