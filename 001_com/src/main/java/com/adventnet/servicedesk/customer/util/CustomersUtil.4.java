package com.adventnet.servicedesk.customer.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Links accounts, their parent accounts and users to departments, adding Account_TopicGroup rows
 * with TOPICGROUPID -1 for new top-level links.
 */
public class CustomersUtil {

	private static Logger logger = Logger.getLogger(CustomersUtil.class.getName());

	public Vector getCustomerDepartments(Long accID) throws Exception {

		Criteria crit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID, 0);
		Vector deptID = DBUtilities.getInstance().getResultVector("Department_Account", crit, "DEPARTMENTID");
		return deptID;
	}

	public Long getCustomerID(Long userID) throws Exception {

		Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), userID, 0);
		Long accID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", crit, "CUSTOMER_ID");
		return accID;
	}

	public void importRelatedAccounts(Long oldAccID, Long newAccID, Vector depVector, Vector reqOldDep) throws Exception {
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

		Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), newAccID, 0);
		Long parentID = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");

		Criteria acccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), newAccID, 0);
		// Both IDs set means departments come from depVector; only newAccID set means they come
		// from reqOldDep; a null newAccID adds nothing.
		if(newAccID!=null && oldAccID!=null)
		{
			for (int j = 0; j < depVector.size(); j++) {
				String depStr = depVector.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), 0);
				Criteria crit = acccri.and(depcri);
				Long dep_accID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit, "DEPARTMENT_ACCOUNTID");

				if (dep_accID == null) {
					Row r_acc_dept = new Row("Department_Account");
					r_acc_dept.set("DEPARTMENTID", new Long(depStr));
					r_acc_dept.set("ACCOUNTID", newAccID);
					dobj.addRow(r_acc_dept);
					// Only a top-level account gets a topic-group row of its own. For a
					// subaccount, that row is created on the parent's link below.
					if (parentID == null) {
						Row tg_row = new Row("Account_TopicGroup");
						// The topic-group row takes its DEPARTMENT_ACCOUNTID from the row built
						// just above, so both must be added in the same DataObject.
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);
					}
				}
				if (parentID != null) {

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, 0);
					Criteria crit1 = parentacccri.and(depcri);
					Long dep_parentaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit1, "DEPARTMENT_ACCOUNTID");

					if (dep_parentaccID == null) {
						Row r_acc_dept1 = new Row("Department_Account");
						r_acc_dept1.set("DEPARTMENTID", new Long(depStr));
						r_acc_dept1.set("ACCOUNTID", parentID);
						dobj.addRow(r_acc_dept1);

						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept1.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);

						importRelatedSalesRep(parentID, new Long(depStr));
					}
				}
				// Sales reps are imported for every department in the list, even where the account
				// was already linked.
				importRelatedSalesRep(newAccID, new Long(depStr));
			}
		}
		if(newAccID!=null && oldAccID==null)
		{
			for (int j = 0; j < reqOldDep.size(); j++) {
				String depStr = reqOldDep.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), 0);
				Criteria crit = acccri.and(depcri);
				Long dep_accID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit, "DEPARTMENT_ACCOUNTID");

				if (dep_accID == null) {
					Row r_acc_dept = new Row("Department_Account");
					r_acc_dept.set("DEPARTMENTID", new Long(depStr));
					r_acc_dept.set("ACCOUNTID", newAccID);
					dobj.addRow(r_acc_dept);
					if (parentID == null) {
						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);
					}
				}
				if (parentID != null) {

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, 0);
					Criteria crit1 = parentacccri.and(depcri);
					Long dep_parentaccIDOld = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit1, "DEPARTMENT_ACCOUNTID");

					if (dep_parentaccIDOld == null) {
						Row r_acc_dept1 = new Row("Department_Account");
						r_acc_dept1.set("DEPARTMENTID", new Long(depStr));
						r_acc_dept1.set("ACCOUNTID", parentID);	
						dobj.addRow(r_acc_dept1);

						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept1.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);

						importRelatedSalesRep(parentID, new Long(depStr));
					}
				}
				importRelatedSalesRep(newAccID, new Long(depStr));
			}
		}
		// All new links and topic-group rows from both loops are stored in one add call.
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
	}
	
	public void importAccountAndSubAccount(Long accID, Long departmentID) throws Exception {
		Criteria deptCrit1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID, 0);
		Criteria deptCrit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, 0);
		Criteria deptCrit = deptCrit1.and(deptCrit2);
		Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("Department_Account", deptCrit, "ACCOUNTID");
		// The whole method does nothing when the account is already linked to the department.
		if (deptUserCheck == null) {
			DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row r_acc_dept = new Row("Department_Account");
			r_acc_dept.set("DEPARTMENTID", departmentID);
			r_acc_dept.set("ACCOUNTID", accID);
			dobj.addRow(r_acc_dept);
			Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accID, 0);
			Long parentID = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
			if (parentID == null) {
				Row tg_row = new Row("Account_TopicGroup");
				tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
				tg_row.set("TOPICGROUPID", new Long(-1));
				dobj.addRow(tg_row);
			}else{
				Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, 0);
				Criteria crit1 = parentacccri.and(deptCrit2);
				Long dep_parentaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit1, "DEPARTMENT_ACCOUNTID");
				if (dep_parentaccID == null) {
					Row r_acc_dept1 = new Row("Department_Account");
					r_acc_dept1.set("DEPARTMENTID", departmentID);
					r_acc_dept1.set("ACCOUNTID", parentID);
					dobj.addRow(r_acc_dept1);

					Row tg_row = new Row("Account_TopicGroup");
					tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept1.get("DEPARTMENT_ACCOUNTID"));
					tg_row.set("TOPICGROUPID", new Long(-1));
					dobj.addRow(tg_row);
					importRelatedSalesRep(parentID, departmentID);
				}
			}
			// The sales-rep import for the account runs only after its link has been stored.
			ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
			importRelatedSalesRep(accID, departmentID);
		}
	}

	public void importCustomerToDepartment(Long departmentID, Long custID) throws Exception {
				Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, 0);
				Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");

				// Only a top-level account spreads the department to its subaccounts; a subaccount
				// ID leaves this method without changes.
				if (issubacc == null) {
					Criteria crit1 = new Criteria(Column.getColumn("SubAccount", "PARENTACCOUNTID"), custID, 0);
					Vector subaccVec = DBUtilities.getInstance().getResultVector("SubAccount", crit1, "SUBACCOUNTID");
					// custID is appended after its subaccounts. For custID 10 with subaccounts 11
					// and 12 the vector is [11,12,10], and only 10 gets an Account_TopicGroup row.
					subaccVec.add(custID);
					DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					for (int i = 0; i < subaccVec.size(); i++) {
						String val = subaccVec.get(i).toString();

						Criteria crit2 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), new Long(val), 0);
						Vector deptID = DBUtilities.getInstance().getResultVector("Department_Account", crit2, "DEPARTMENTID");
						logger.log(Level.INFO, " DepartmentID in DB : " + deptID);
						logger.log(Level.INFO, " DepartmentID in Cache : " + departmentID);
						// An account whose department lookup returns null is skipped, and so is
						// every account when departmentID is null.
						if (deptID != null && departmentID != null && !deptID.contains(departmentID)) {
							Row r_acc_dept = new Row("Department_Account");
							r_acc_dept.set("DEPARTMENTID", departmentID);
							r_acc_dept.set("ACCOUNTID", new Long(val));
							dobj.addRow(r_acc_dept);

							if (val.equals(custID.toString())) {
								Row tg_row = new Row("Account_TopicGroup");
								tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
								tg_row.set("TOPICGROUPID", new Long(-1));
								dobj.addRow(tg_row);
							}
							importRelatedSalesRep(new Long(val), departmentID);
						}
					}
					ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
				}
	}
	
	/**
	 * Null accounts make the four-argument method derive the account from the user's customer
	 * record.
	 */
	public void importRelatedAccounts(Long userID, Long departmentID) throws Exception {
		importRelatedAccounts(null, null, userID, departmentID);
	}

	public void importRelatedAccounts(Long oldAccID, Long newAccID, Long userID, Long departmentID) throws Exception {
		DataObject dobj = null;

		// With no accounts given, both IDs become the user's own customer, so the both-IDs loop
		// runs over depVector. If the user has no customer, both stay null and neither account
		// loop runs.
		if (oldAccID == null && newAccID == null) {
			oldAccID = getCustomerID(userID);
			newAccID = oldAccID;
		}

		dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		Criteria helpdeskcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
		Criteria helpdeskcrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", 0);
		Criteria helpdeskcrit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 1);
		Criteria helpdeskcrit4 = helpdeskcrit1.and(helpdeskcrit2);
		Criteria helpdeskcrit5 = helpdeskcrit4.and(helpdeskcrit3);
		// helpdeskID is null unless the user has a SupportRep DepartmentUser row matching all
		// three criteria; in that case the user's HelpDeskCrew rows are removed.
		Long helpdeskID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", helpdeskcrit5, "USERID");
		if (helpdeskID == null) {
			Criteria helpdeskcrit = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userID, 0);
			// This delete runs immediately, not through dobj, so it stays in effect even if the
			// later add fails.
			ResourcesUtil.getInstance().getPersistenceRemote().delete(helpdeskcrit);
		}

		Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
		Criteria crit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
		Criteria crit4 = crit2.and(crit3);
		Vector deptID = DBUtilities.getInstance().getResultVector("DepartmentUser", crit2, "DEPARTMENTID");
		
		Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
		Long loginuserID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "USER_ID");
		DataObject depguestroleDO = null;

		// A DepartmentUser row is built only when the user is not already in the department.
		// Otherwise, including when deptID is null, the existing row for this user and department
		// is set to Contact.
		if (deptID != null && departmentID != null && !deptID.contains(departmentID)) {
			Row r_user_dept = new Row("DepartmentUser");
			r_user_dept.set("DEPARTMENTID", departmentID);
			r_user_dept.set("USERTYPE", "Contact");
			r_user_dept.set("USERID", userID);
			dobj.addRow(r_user_dept);
			if (loginuserID != null) {
				// Guest roles are attached only to users who have an AaaLogin row.
				depguestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dept.get("DEPARTMENTUSERID"));
				dobj.merge(depguestroleDO);
			}
		} else {
			DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", "Contact", crit4);
		}

		// dobj is not added until the end of this method, so the DepartmentUser row built above is
		// not yet stored when the user's departments are read here.
		Vector reqOldDep = UserUtil.getInstance().getUserDepartments(new Long(userID.longValue()));
		if (loginuserID != null) {
			if (reqOldDep != null && reqOldDep.size() > 0) {
				for (int i = 0; i < reqOldDep.size(); i++) {
					Long dep_ID = new Long(reqOldDep.get(i).toString());
					// Every other department of the user has its existing role rows deleted at
					// once, while the replacement guest roles are only merged into dobj and stored
					// by the add at the end.
					if (!(dep_ID.equals(departmentID))) {
						Criteria crit11 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
						Criteria crit12 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), dep_ID, 0);
						Criteria crit13 = crit11.and(crit12);
						Long depuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit13, "DEPARTMENTUSERID");
						Criteria crit14 = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), depuserID, 0);
						ResourcesUtil.getInstance().getPersistenceRemote().delete(crit14);
						DataObject guestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(depuserID);
						dobj.merge(guestroleDO);
					}
				}
			}
		}

		// depVector keeps only the old account's departments that the user also belongs to, then
		// adds departmentID. For example, an old account in {1,2,3}, a user in {2,3,4} and
		// departmentID 5 give {2,3,5}.
		Vector oldAccDep = new Vector();
		Vector depVector = new Vector();
		if (oldAccID != null) {
			oldAccDep = getInstance().getCustomerDepartments(oldAccID);
			for (int i = 0; i < oldAccDep.size(); i++) {
				if (reqOldDep.contains(oldAccDep.get(i))) {
					depVector.add(oldAccDep.get(i));
				}
			}
			if (!depVector.contains(departmentID)) {
				depVector.add(departmentID);
			}
		}
		
		Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), newAccID, 0);
		Long parentID = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");

		Criteria acccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), newAccID, 0);
		if(newAccID!=null && oldAccID!=null)
		{
			for (int j = 0; j < depVector.size(); j++) {
				String depStr = depVector.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), 0);
				Criteria crit = acccri.and(depcri);
				Long dep_accID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit, "DEPARTMENT_ACCOUNTID");

				if (dep_accID == null) {
					Row r_acc_dept = new Row("Department_Account");
					r_acc_dept.set("DEPARTMENTID", new Long(depStr));
					r_acc_dept.set("ACCOUNTID", newAccID);
					dobj.addRow(r_acc_dept);
					if (parentID == null) {
						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);
					}
				}
				if (parentID != null) {

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, 0);
					Criteria crit1 = parentacccri.and(depcri);
					Long dep_parentaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit1, "DEPARTMENT_ACCOUNTID");

					if (dep_parentaccID == null) {
						Row r_acc_dept1 = new Row("Department_Account");
						r_acc_dept1.set("DEPARTMENTID", new Long(depStr));
						r_acc_dept1.set("ACCOUNTID", parentID);
						dobj.addRow(r_acc_dept1);

						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept1.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);
					}
				}
			}
		}
		if(newAccID!=null && oldAccID==null)		{
			for (int j = 0; j < reqOldDep.size(); j++) {
				String depStr = reqOldDep.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), 0);
				Criteria crit = acccri.and(depcri);
				Long dep_accID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit, "DEPARTMENT_ACCOUNTID");

				if (dep_accID == null) {
					Row r_acc_dept = new Row("Department_Account");
					r_acc_dept.set("DEPARTMENTID", new Long(depStr));
					r_acc_dept.set("ACCOUNTID", newAccID);
					dobj.addRow(r_acc_dept);
					if (parentID == null) {
						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);
					}
				}
				if (parentID != null) {

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, 0);
					Criteria crit1 = parentacccri.and(depcri);
					Long dep_parentaccIDOld = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit1, "DEPARTMENT_ACCOUNTID");

					if (dep_parentaccIDOld == null) {
						Row r_acc_dept1 = new Row("Department_Account");
						r_acc_dept1.set("DEPARTMENTID", new Long(depStr));
						r_acc_dept1.set("ACCOUNTID", parentID);	
						dobj.addRow(r_acc_dept1);

						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept1.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);
					}
				}
			}
		}
		
	

		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
		// This walks every Department_Account row in dobj, including rows created for the parent
		// account, so each new link gets an index entry.
		Iterator it1 = dobj.getRows("Department_Account");
		while (it1.hasNext()) {
			Row r1 = (Row) it1.next();
			Long deptId = (Long) r1.get("DEPARTMENTID");
			Long primaryId = (Long) r1.get("ACCOUNTID");
			ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", primaryId, deptId);
		}
		// Sales reps are imported once, for the parent when newAccID is a subaccount, and
		// otherwise for newAccID itself.
		if (parentID != null) {
			importRelatedSalesRep(parentID, departmentID);
		} else {
			importRelatedSalesRep(newAccID, departmentID);
		}

	}
	
}
