package com.adventnet.servicedesk.customer.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for accounts (customers): account families, default views, search pages, importing a
 * sales rep into departments and merging duplicate-email users.
 */
public class CustomersUtil {

    /**
     * Maps customer IDs to "ParentAccount" or "ChildAccount" for the family of accID within
     * departmentID. A null accID gives an empty map.
     */
    public HashMap getAccNSubAccInHashMap(Long accID,Long departmentID)throws Exception{
        HashMap parentNChildMap = new HashMap();
        if(accID != null){
            Long parentAccID = null;
            Criteria suba = new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),accID,0);
            // A subaccount points to its parent through PARENTACCOUNTID. A top-level account has
            // no SubAccount row, so it is its own parent.
            Long issubacc = (Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
            if(issubacc != null){
                parentAccID = issubacc;
            }
            else{
                parentAccID = accID;
            }
            if(parentAccID != null){
                SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Customer"));
                String [] baseTableColumns1 = new String[]{"CUSTOMER_ID"};
                String [] referencedTableColumns1 = new String[]{"ACCOUNTID"};
                Join join1 = new Join("Customer","Department_Account",baseTableColumns1,referencedTableColumns1,1);
                sqImpl.addJoin(join1);
                String [] baseTableColumns3 = new String[]{"CUSTOMER_ID"};
                String [] referencedTableColumns3 = new String[]{"SUBACCOUNTID"};
                Join join3 = new Join("Customer","SubAccount",baseTableColumns3,referencedTableColumns3,1);
                sqImpl.addJoin(join3);
                Column col1 = Column.getColumn("Customer", "CUSTOMER_ID");
                sqImpl.addSelectColumn(col1);
                // Keeps only customers that are subaccounts of the parent and belong to the given
                // department.
                Criteria crit1 = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"),null,1);
                crit1 = crit1.and(new Criteria(Column.getColumn("SubAccount","PARENTACCOUNTID"),parentAccID,0));
                crit1 = crit1.and(new Criteria(Column.getColumn("Department_Account","DEPARTMENTID"),departmentID,0));
                sqImpl.setCriteria(crit1);

                DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
                Iterator custNames = custDO.getRows("Customer");
                Vector customer = new Vector();
                while(custNames.hasNext()){
                    Row row = (Row)custNames.next();
                    Long cust_id = (Long)row.get("CUSTOMER_ID");
                    parentNChildMap.put(cust_id, "ChildAccount");
                }
            }
            // The parent goes in last, so it keeps the "ParentAccount" label even if its ID came
            // back among the children. Example: if 7 is a subaccount of 3, the map holds 3 as
            // "ParentAccount" and every subaccount of 3 in the department, 7 included, as
            // "ChildAccount".
            parentNChildMap.put(parentAccID, "ParentAccount");
        }
        return parentNChildMap;
    }

    public TreeMap getDefaultViews(HttpServletRequest request)throws Exception{
        TreeMap viewList = getDefaultViews(request, null);
        return viewList;
    }

    
    public TreeMap getDefaultViews(HttpServletRequest request, String manageViews)throws Exception{
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        TreeMap viewList = new TreeMap(new CompareImpl());
        // Only technicians get views; any other user type gets an empty tree.
        String userType = (String)request.getSession().getAttribute("userType");
        if(userType != null && userType.equals("Technician")) {
            if(manageViews == null ){
                viewList = ServiceDeskUtil.getInstance().getReOrderedViewsAsTree(request, new Long(8), departmentID);
            }
            // Built-in views are added when manageViews is "true" or when no stored views were
            // loaded. Any other non-null manageViews skips the load above and leaves the tree
            // empty, so the defaults are added then too.
            if("true".equals(manageViews) || viewList.size() < 1){
                viewList.put("GROUPOPT1", bnd.getString("sdp.accounts.customview.accountviews"));
                viewList.put("All_Accounts", bnd.getString("sdp.accounts.customview.allaccounts"));
                viewList.put("Recent_Accounts",bnd.getString("sdp.accounts.customview.recentaccounts"));
                // The contract view is offered only while the Contracts module is enabled.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
                	viewList.put("Accounts_Contract",bnd.getString("sdp.accounts.customview.accountswithcontract"));
                }
                viewList.put("Accounts_Subaccount",bnd.getString("sdp.accounts.customview.accountswithsubacc"));
                viewList.put("Active_Accounts",bnd.getString("scp.accounts.customView.activeAccount"));
                viewList.put("Inactive_Accounts",bnd.getString("scp.accounts.customView.inactiveAccount"));
                viewList = ServiceDeskUtil.getInstance().getFiltersAsTree(new Integer(8), request, viewList);
            }
        }
        return viewList;
    }
    
    /**
     * Returns the ORG_IDs of accounts in the department that have no SubAccount row, so top-level
     * accounts only. The vector is empty when none match.
     */
    public Vector getPrimaryCompanyAsVector(Long departmentID)throws Exception{
        Table tb = new Table("AaaOrganization");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String [] baseTableColumns1 = new String[]{"ORG_ID"};
        String [] referencedTableColumns1 = new String[]{"CUSTOMER_ID"};
        String [] referencedTableColumns2 = new String[]{"SUBACCOUNTID"};
        Join join1 = new Join("AaaOrganization", "Customer",baseTableColumns1, (String [])referencedTableColumns1, 2);
        sqImpl.addJoin(join1);
        Join join2 = new Join("AaaOrganization", "SubAccount",baseTableColumns1,referencedTableColumns2,1);
        sqImpl.addJoin(join2);
        String [] baseTableColumns3 = new String[]{"CUSTOMER_ID"};
        String [] referencedTableColumns3 = new String[]{"ACCOUNTID"};
        Join join3 = new Join("Customer","Department_Account",baseTableColumns3,referencedTableColumns3,2);
        sqImpl.addJoin(join3);
        Column col1 = Column.getColumn("AaaOrganization", "ORG_ID");
        Column col2 = Column.getColumn("AaaOrganization", "NAME");
        sqImpl.addSelectColumn(col1);
        sqImpl.addSelectColumn(col2);
        Criteria crit1 = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"),null,0);
        crit1 = crit1.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),departmentID,0));
        sqImpl.setCriteria(crit1);
        
        DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        Iterator custNames = custDO.getRows("AaaOrganization");
        Vector customer = new Vector();
        while(custNames.hasNext()){
            Row row = (Row)custNames.next();
            Long org_id = (Long)row.get("ORG_ID");
            customer.add(org_id);
        }
        return customer;
    }
    
    /**
     * "ManagerName" is always present, and is "" when the account has no sales rep. "ManagerId" is
     * present only when a sales rep is found.
     */
    public Hashtable getManagerNameForAccount(Long accID)throws Exception{
		String name = "";
		Hashtable salesRepDetails = new Hashtable();
		Criteria c1 = new Criteria(Column.getColumn("Customer_Salesrep", "CUSTOMER_ID"), accID, 0);
		Long salesRepID = (Long)DBUtilities.getInstance().getResultObject("Customer_Salesrep",c1, "SALESREP_ID");
		if(salesRepID != null){
			salesRepDetails.put("ManagerId", salesRepID);
			Criteria c2 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), salesRepID, 0);
			name = (String)DBUtilities.getInstance().getResultObject("AaaUser",c2, "FIRST_NAME");
		}
		salesRepDetails.put("ManagerName", name);
		return salesRepDetails;
	}
    
    /**
     * Makes the account's sales rep an AccountManager in every department the account belongs to.
     * Nothing happens when there is no sales rep or the account has no departments.
     */
    public void importRelatedSalesRep(Long accID,Long departmentID)throws Exception{
    	
    	Hashtable salesRepDetails = getManagerNameForAccount(accID);
    	Long salesRepID = (Long)salesRepDetails.get("ManagerId");
    	if(salesRepID != null && !"".equals(salesRepID)){
    		Criteria man_crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), salesRepID, 0);
    		Vector acc_depID=getInstance().getCustomerDepartments(accID);
    		if(acc_depID != null && acc_depID.size() > 0){
    			// Roles are attached only when the sales rep has a login.
    			Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), salesRepID, 0);
    			Long loginuserID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin",logincrit, "USER_ID");
    			DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    			for(int i=0;i<acc_depID.size();i++){
    				Long deptID = new Long(acc_depID.get(i).toString());
    				Criteria depcri = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),deptID,0);
    				Criteria crit = man_crit.and(depcri);
    				Long dep_userID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",crit, "DEPARTMENTUSERID");
    				if(dep_userID == null){
    					Row r_user_dept = new Row("DepartmentUser");
    					r_user_dept.set("DEPARTMENTID",deptID);
    					r_user_dept.set("USERTYPE","AccountManager");
    					r_user_dept.set("USERID", salesRepID);
    					dobj.addRow(r_user_dept);
                        if(loginuserID != null){
                            // The role row refers to the DEPARTMENTUSERID of a row not yet stored.
                            // Both rows go in through the single add below.
                            dobj = associateSalesRepRoles(dobj, r_user_dept.get("DEPARTMENTUSERID"));
                        }
    				}
    				else {
    					// Existing department users are updated directly, not through dobj, so
    					// these changes do not wait for the add below.
    					DBUtilities.getInstance().updateColumnStatus("DepartmentUser","USERTYPE","AccountManager",crit);
                        if(loginuserID != null){
                            dobj = associateSalesRepRoles(dobj, dep_userID);
                        }
    				}
    			}
    			ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
    		}
    	}
    }
    /**
     * Adds one User_DepartmentRoles row linking the department user to the SCPSalesRep role, and
     * returns the same DataObject.
     */
    private DataObject associateSalesRepRoles(DataObject depDO,Object deptuserID)throws Exception{
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0, false);
        Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");


        Row dep_role = new Row("User_DepartmentRoles");
        dep_role.set("DEPARTMENTUSERID", deptuserID);
        dep_role.set("ROLEID",roleID);
        depDO.addRow(dep_role);
        return depDO;
    }

    /**
     * Merges every user in vec other than userID into userID: department memberships, linked
     * accounts, request and report ownership. It then clears the duplicate's email addresses. It
     * always returns the same message, also for a null or empty vec.
     */
    public String reconcileDuplicateEmail(Vector vec,Long userID) throws Exception{
    	String value = "Duplicate Email is now corrected";
    	Long user = null;
    	if(vec != null && vec.size() > 0){
    		for(int i=0; i < vec.size(); i++ ){
        		user = (Long)vec.get(i);
        		if(!user.equals(userID)){
        			//for Assigning Different DepartmentID
        			Criteria c1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), user, 0);
        			Vector vect1 = DBUtilities.getInstance().getResultVector("DepartmentUser",c1, "DEPARTMENTID");
        			
        			Criteria c2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
        			Vector vect2 = DBUtilities.getInstance().getResultVector("DepartmentUser",c2, "DEPARTMENTID");
        			Long deptID = null;
        			if(vect1 != null && vect1.size() > 0){
        				for(int j=0; j<vect1.size(); j++){
        					deptID = (Long)vect1.get(j);
        					// Only departments userID lacks are moved over, and the duplicate's
        					// rows for shared departments stay with the duplicate. vect2 is read
        					// once per duplicate, before any row moves.
        					if(!vect2.contains(deptID)){
        						Criteria c3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, 0);
        						Criteria c4 = c1.and(c3);
        						
        						Long deptUserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",c4, "DEPARTMENTUSERID");
        						Criteria c5 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"), deptUserID, 0);
        						// The existing DepartmentUser row is reassigned to userID rather
        						// than a new one created, so its DEPARTMENTUSERID is kept.
        						DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERID", userID, c5);
        						// Import the duplicate user's accounts into the department
        						
        						Criteria c6 = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), user, 0);
    							// Accounts the duplicate is the requester of, or manages as sales
    							// rep, are imported into each department that was moved over.
    							Long accID = (Long)DBUtilities.getInstance().getResultObject("Customer_Requester",c6, "CUSTOMER_ID");
    							if(accID != null){
    								importAccountAndSubAccount(accID,deptID);
    							}
    							Long accmgrccID = null;
    							Criteria c7 = new Criteria(Column.getColumn("Customer_Salesrep", "SALESREP_ID"), user, 0);
    							Vector accmgraccIDvec = DBUtilities.getInstance().getResultVector("Customer_Salesrep",c7, "CUSTOMER_ID");
    							if(accmgraccIDvec != null && accmgraccIDvec.size() >0){
    								for(int k=0;k<accmgraccIDvec.size();k++){
    									accmgrccID = (Long)accmgraccIDvec.get(k);
    									importAccountAndSubAccount(accmgrccID, deptID);
    								}
    								
    							}
        					}
        				}
        			}
            
           		// These updates run for every duplicate, whether or not any department was moved.
           		Criteria crit1 = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("WorkOrder", "REQUESTERID", userID, crit1);
        		Criteria crit2 = new Criteria(Column.getColumn("WorkOrder","CREATEDBYID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("WorkOrder", "CREATEDBYID", userID, crit2);
        		Criteria crit3 = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("WorkOrderStates", "OWNERID", userID, crit3);
        		Criteria crit4 = new Criteria(Column.getColumn("RequestCharges","OWNERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("RequestCharges", "OWNERID", userID, crit4);
        		Criteria crit5 = new Criteria(Column.getColumn("TaskDetails","OWNERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("TaskDetails", "OWNERID", userID, crit5);
        		Criteria crit6 = new Criteria(Column.getColumn("CustomFilter_Details","OWNERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("CustomFilter_Details", "OWNERID", userID, crit6);
        		
        		Criteria crit9 = new Criteria(Column.getColumn("SWorkOrder","REQUESTERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("SWorkOrder", "REQUESTERID", userID, crit9);
        		Criteria crit10 = new Criteria(Column.getColumn("SWorkOrderStates","OWNERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("SWorkOrderStates", "OWNERID", userID, crit10);
        		
        		Criteria crit11 = new Criteria(Column.getColumn("CustomReport_Folder","OWNERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("CustomReport_Folder", "OWNERID", userID, crit11);
        		Criteria crit12 = new Criteria(Column.getColumn("ReplyTemplate","CREATEDBY"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("ReplyTemplate", "CREATEDBY", userID, crit12);
        		Criteria crit13 = new Criteria(Column.getColumn("CustomReport_Details","OWNERID"), user, 0);
        		DBUtilities.getInstance().updateColumnStatus("CustomReport_Details", "OWNERID", userID, crit13);
        		Criteria crit14 = new Criteria(Column.getColumn("SDUser","USERID"), user, 0);
        		// The duplicate user stays, but both its email addresses are blanked here and
        		// below.
        		DBUtilities.getInstance().updateColumnStatus("SDUser","SECONDEMAILID" ,"" , crit14);
        		
        		Criteria crit15 = new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),user,0);
        		// Only the one CONTACTINFO_ID returned here has its EMAILID blanked.
        		Long contactinfoID = (Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo",crit15,"CONTACTINFO_ID");
        		Criteria crit16 = new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),contactinfoID,0);
        		DBUtilities.getInstance().updateColumnStatus("AaaContactInfo","EMAILID",""  ,crit16);
        		}
        	}
    	}
        return value;
    }
    
    public Vector getAccountSearchVector(ArrayList parentIDs, int startIndex, int lastIndex, HttpServletRequest request) throws Exception{
		Vector vec = new Vector();
		int totalCount = 0;
		if(parentIDs!=null)
		{
		totalCount = parentIDs.size();
		int lastCount = lastIndex;
		if (totalCount < lastIndex)
			lastCount = totalCount;
		// startIndex is 1-based and lastIndex inclusive, capped at the list size. With startIndex
		// 11, lastIndex 20 and 15 IDs, indices 10 to 14 are read, which are items 11 to 15.
		for (int i=startIndex-1;i<lastCount;i++)
		{
			Hashtable reqHT = new Hashtable();
			Long orgID = new Long(parentIDs.get(i).toString());
			System.out.println("orgID "+orgID);
			DataObject customerDO = getCustomerDOForHeaderSearch(orgID);
			// IDs with no customer data are skipped, so the vector can hold fewer entries than the
			// range asked for.
			if(!customerDO.isEmpty()){
				System.out.println("orgID inside"+orgID);
				String mail = "";
				String phone = "";
				String mobile = "";
				String industry = "";
				String timezone = null;
				String accName = "";
				boolean isDeleted = false;
                Boolean isSubAcc = false;
				if(customerDO.containsTable("org")){
					accName = (String)customerDO.getFirstValue("org","NAME");
			    }
                if(customerDO.containsTable("SubAccount")){
                    isSubAcc=true;
                    Row subAccRow =customerDO.getFirstRow("SubAccount");
                    Long parentAccId = (Long)subAccRow.get("PARENTACCOUNTID");
                    reqHT.put("PARENTACCOUNTID", parentAccId);
                }
				if(customerDO.containsTable("cinfo")){
					Row contactInfoRow =customerDO.getFirstRow("cinfo");
					mail =(String) contactInfoRow.get("EMAILID");
					phone =(String) contactInfoRow.get("LANDLINE");
					mobile =(String)contactInfoRow.get("MOBILE");
				}
				if(customerDO.containsTable("cust")){
					Row customerRow = customerDO.getFirstRow("cust");
					// The timezone name is read only when the customer row has TIMEZONE_ID, and
					// then a "tzone" row is expected in the same DataObject.
					if(customerRow.get("TIMEZONE_ID")!=null){
						Long timeZoneID = (Long)customerRow.get("TIMEZONE_ID");
						Row timeZoneRow = customerDO.getFirstRow("tzone");
						timezone = (String)timeZoneRow.get("TIMEZONE_NAME");
					}
					isDeleted =(Boolean)customerRow.get("ISDELETED");
				}
				if(customerDO.containsTable("ind")){
					Row indusRow = customerDO.getFirstRow("ind");
					industry = (String)indusRow.get("INDUSTRY_NAME");
				}

				reqHT.put("orgID", orgID);
				// Hashtable rejects null values, so each field is stored only when the lookup gave
				// one. A missing key stands for an empty value.
				if(accName!=null){
					reqHT.put("accName", accName);
				}
				if(mail!=null){
					reqHT.put("mail", mail);
				}
				if(phone!=null){
					reqHT.put("phone", phone);
				}
				if(mobile!=null){
					reqHT.put("mobile", mobile);
				}
				if(industry!=null){
					reqHT.put("industry", industry);
				}
				if(timezone!=null){
					reqHT.put("timezone", timezone);
				}
                reqHT.put("IsDeleted",isDeleted);
                reqHT.put("isSubAcc",isSubAcc);
				System.out.println("adding to vec "+reqHT);
				vec.add(reqHT);
			}
			
		}
		}
		// totalCount is the size of the whole ID list, not of the page. It is 0 when parentIDs is
		// null, and the attribute is set either way.
		request.setAttribute("accTotalCount", totalCount);
		return vec;
	}
    
    /**
     * Returns up to five of the account's requests, newest created first, with their descriptions.
     */
    public CVTableModelImpl getAccRecentRequestModel(Long custID,Long departmentID) throws Exception {
        CVTableModelImpl model = null;
        HashMap ht = new HashMap();
        ht.put("CUSTOMERID", custID);
        String select = "RECENT_ALL_ACCOUNT";
        SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(select, ht,departmentID);
        Column lastUpdColumn = Column.getColumn("wo", "LASTUPDATED", "LastUpdatedTime");
        SortColumn sc = new SortColumn(lastUpdColumn, false);
        // This removes the sort only if column, alias and direction equal the one the
        // RECENT_ALL_ACCOUNT query already carries. Otherwise LASTUPDATED ordering stays ahead of
        // the CREATEDTIME sort added below.
        sq.removeSortColumn(sc);
        lastUpdColumn = Column.getColumn("wo", "CREATEDTIME");
        sc = new SortColumn(lastUpdColumn, false);
        sq.addSortColumn(sc);
        Range range = new Range(1, 5);
        sq.setRange(range);
        sq.addSelectColumn(Column.getColumn("wo", "DESCRIPTION"));
        model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sq);
        return model;

    }
    

    // Domain names configured for the account
    public DataObject getAccDomainNameDO(Long custID) throws Exception{
        
    // The returned DataObject holds only Account_DomainName rows for this account.
    Criteria cr = new Criteria(Column.getColumn("Account_DomainName","ACCOUNTID"), custID, 0);
    DataObject domainDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Account_DomainName",cr);        
    return domainDO;
        
    }
}
