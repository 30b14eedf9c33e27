package com.adventnet.servicedesk.customer.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.customer.form.CustomersForm;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;


public class CustomersUtil
{
	private static Logger logger = Logger.getLogger(CustomersUtil.class.getName());
	private static CustomersUtil util = null;

	/**
	 * Lazily created shared instance; every caller of getInstance gets the same object after the
	 * first call.
	 */
	public static CustomersUtil getInstance()
	{
		if(util == null)
		{
			util = new CustomersUtil();
		}
		return util;
	}

	/**
	 * Deletes the organization, contact info and postal address rows of one customer, found by
	 * CUSTOMER_ID.
	 */
	public void deleteCustomerDetails(Object custID)throws Exception
	{
		logger.entering("CustomerUtil" ,"deleteCustomerDetails",  new Object[]{custID});
		Row delOrgRow = new Row("AaaOrganization");
		delOrgRow.set("ORG_ID", custID);

		DataObject delCustDO = null;
		Criteria c1 = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"),custID, 2,false);
		Criteria suba = new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"), custID, 0);
		// A SubAccount row for this ID means the customer is a sub account, so the sub-customer
		// query is used instead of the plain customer query.
		Long issubacc =(Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
		if(issubacc!=null){
			delCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(c1));
		} else {
			delCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(c1));	
		}
		// An ID with no matching rows is reported as ER_NO_DATA_EXISTS rather than silently doing
		// nothing.
		if(delCustDO.isEmpty())
		{
			ServiceDeskException sde=new ServiceDeskException("Customer does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		
		Long orgID = null;
		Long contID = null;
		Long postalID = null;
		Row delCustOrgRow = null;
		Row delCustContactRow = null;
		Row delCustPostRow = null;
		if(delCustDO != null){
			// Each delete runs only when its alias came back in the result, and only for the first
			// value of that alias.
			if(delCustDO.containsTable("org")){
				orgID = (Long)delCustDO.getFirstValue("org", "ORG_ID");
				delCustOrgRow = new Row("AaaOrganization");
				delCustOrgRow.set("ORG_ID", orgID);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustOrgRow);
			}
			if(delCustDO.containsTable("cinfo")){
				contID = (Long)delCustDO.getFirstValue("cinfo", "CONTACTINFO_ID");
				delCustContactRow = new Row("AaaContactInfo");
				delCustContactRow.set("CONTACTINFO_ID", contID);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustContactRow);
			}

			if(delCustDO.containsTable("post")){
				postalID = (Long)delCustDO.getFirstValue("post", "POSTALADDR_ID");
				delCustPostRow = new Row("AaaPostalAddress");
				delCustPostRow.set("POSTALADDR_ID", postalID);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(delCustPostRow);
			}
		}
		logger.exiting("CustomerUtil" ,"deleteCustomerDetails");
	}

	public DataObject addCustomerDetails(CustomersForm f, Long departmentID)throws Exception
	{
		// When the account limit is reached this returns null and only logs; callers must handle a
		// null result.
		boolean provideToAdd =checkAccountsCount();
		DataObject DO =null;
		if(provideToAdd){	
			DO=addAccountsDetails(f, departmentID);
		}else{
			logger.log(Level.INFO,"More than limit addition");	
		}
		return DO;
	}

	/**
	 * Returns false once the Customer row count reaches the licensed NoOfAccounts. For example,
	 * with a limit of "5" and 5 customers, no more can be added. "unlimited", in any case, skips
	 * counting; any other non-numeric value makes parseInt throw NumberFormatException.
	 */
	public boolean checkAccountsCount() throws Exception{
		Properties licenseProps = null ;
		try
		{
			licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
			logger.log(Level.INFO, "licenseProps"+licenseProps);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting the license : ", e);
		}
		String allowedAcc = (String) licenseProps.get("NoOfAccounts");
		logger.log(Level.INFO, "allowedAcc"+allowedAcc);
		if(!allowedAcc.equalsIgnoreCase("unlimited")){						
				DataObject acc_Count_DO = DBUtilities.getInstance().getRows("Customer",null);
				int accCount = acc_Count_DO.size("Customer");
				logger.log(Level.INFO, "accCount:" +accCount);
				int allowedAccCount = Integer.parseInt(allowedAcc);
				logger.log(Level.INFO, "allowedAccCount"+allowedAccCount);
				logger.log(Level.INFO, "accCount:" +accCount);
				if(allowedAccCount <= accCount){
				return false;
				}
		}
		return true;
	}
	

	public DataObject addAccountsDetails(CustomersForm f, Long departmentID) throws Exception
	{
		DataObject addOrgDO = null;
		logger.entering("CustomerUtil", "addAccountsDetails", new Object[]{f});
		HashMap accMap = new HashMap();
		accMap.put("departmentID", departmentID);
		accMap.put("customerName", f.getCustomerName());
		accMap.put("doorNumber", f.getDoorNumber());
		accMap.put("street", f.getStreet());
		accMap.put("landmark", f.getLandmark());
		accMap.put("city", f.getCity());
		accMap.put("postalCode", f.getPostalCode());
		accMap.put("state", f.getState());
		accMap.put("country", f.getCountry());
		accMap.put("customerEmail", f.getCustomerEmail());
		accMap.put("customerPhone", f.getCustomerPhone());
		accMap.put("customerFax", f.getCustomerFax());
		accMap.put("customerUrl", f.getCustomerUrl());
		accMap.put("customerIndustry", f.getCustomerIndustry());
		accMap.put("customerAnnualRevenue", f.getCustomerAnnualRevenue());
		accMap.put("customerTimeZone", f.getCustomerTimeZone());
		accMap.put("description", f.getDescription());
		accMap.put("domainName", f.getDomainName());
		accMap.put("masterAccountID",f.getMasterAccountID());
		accMap.put("salesRepID",f.getSalesRepID());
		HashMap udfMap = new HashMap();
		udfMap = ServiceDeskUtil.getInstance().getUDFValuesFromForm(udfMap, f, false);
		accMap.put("udfMap", udfMap);
		HashMap globalUdfMap = new HashMap();
		globalUdfMap = ServiceDeskUtil.getInstance().getUDFValuesFromForm(globalUdfMap, f, true);
		accMap.put("globalUdfMap", globalUdfMap);
		addOrgDO = addAccountsDetails(accMap);
		return addOrgDO;
	}
	
	/**
	 * Builds every row for a new account in one DataObject and adds them together. The map keys
	 * are the ones filled by addAccountsDetails(CustomersForm, Long).
	 */
	public DataObject addAccountsDetails(HashMap accMap) throws Exception
	{	
		String accName = (String)accMap.get("customerName");
		String error = "Not Defined";
		HashMap errMsgMap = new HashMap();
		errMsgMap.put("name", (String)accMap.get("customerName"));
		errMsgMap.put("module", "Account");
		errMsgMap.put("subModule", "Account");
		errMsgMap.put("probCause", error);
		errMsgMap.put("operation", 1);
		errMsgMap.put("typeOfInfo", 2);
		
		DataObject addOrgDO = null;
		Long departmentID = (Long)accMap.get("departmentID");
			
		Long scpConfigDeptID =ServiceDeskUtil.getInstance().getSCPConfigDeptID();
		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		String description = (accMap.get("description") != null)?(String)accMap.get("description"):"";
		Row r_org = new Row("AaaOrganization");
		r_org.set("NAME", accName); 
		r_org.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
		r_org.set("DESCRIPTION", description);
		dobj1.addRow(r_org);
		
		Row r_address = new Row("AaaPostalAddress");
		// Later rows take their keys from rows built earlier (r_org, r_address, r_contact,
		// dep_row). The build order must therefore stay as it is.
		r_address.set("POSTALADDR_ID", r_org.get("ORG_ID"));
		r_address.set("DOOR_NO", (String)accMap.get("doorNumber"));
		r_address.set("STREET", (String)accMap.get("street"));
		r_address.set("CITY", (String)accMap.get("city"));
		r_address.set("LANDMARK", (String)accMap.get("landmark"));
		r_address.set("POSTALCODE", (String)accMap.get("postalCode"));
		r_address.set("STATE", (String)accMap.get("state"));
		r_address.set("COUNTRY", (String)accMap.get("country"));
		dobj1.addRow(r_address);
		
		Row r_org_address = new Row("AaaOrgPostalAddr");
		r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
		r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
		dobj1.addRow(r_org_address);
		
		String emailId = (String)accMap.get("customerEmail");
		
		Row r_contact = new Row("AaaContactInfo");
		// Email is stored in lower case; a null email is stored as null.
		r_contact.set("EMAILID", emailId==null?emailId:emailId.toLowerCase());
		r_contact.set("LANDLINE", (String)accMap.get("customerPhone"));
		r_contact.set("FAX", (String)accMap.get("customerFax"));
		r_contact.set("WEB_URL", (String)accMap.get("customerUrl"));
		dobj1.addRow(r_contact);
		
		Row r_org_contact = new Row("AaaOrgContactInfo");
		r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
		r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
		dobj1.addRow(r_org_contact);
		
		Row r_cust = new Row("Customer");
		r_cust.set("CUSTOMER_ID", r_org.get("ORG_ID"));
		String customerIndustry = (String)accMap.get("customerIndustry");
		// "0" means nothing was chosen, for industry here and for time zone and sales rep below.
		// Any other non-numeric value makes new Long throw NumberFormatException.
		if(customerIndustry != null && !customerIndustry.equals("0")) {
			r_cust.set("INDUSTRY_ID",new Long(customerIndustry));
		}
		String customerAnnualRevenue = (String)accMap.get("customerAnnualRevenue");
		if(customerAnnualRevenue != null && !customerAnnualRevenue.equals("")) {
			r_cust.set("ANNUALREVENUE",new Double(customerAnnualRevenue));
		}
		String customerTimeZone = (String)accMap.get("customerTimeZone");
		if(customerTimeZone != null && !customerTimeZone.equals("0")) {
			r_cust.set("TIMEZONE_ID",new Long(customerTimeZone));
		}
		dobj1.addRow(r_cust);
		
		String domainName = (String)accMap.get("domainName");
		
	
		// Splits on commas and trims each piece, so " a.com, b.com " gives two rows, "a.com" and
		// "b.com". String.split drops trailing empty pieces.
		if(domainName != null && !domainName.equals("")) {
			domainName = domainName.trim();
			String dname[] = domainName.split(",");
			for(int i=0; i<dname.length; i++)
			{
				Row r_domain = new Row("Account_DomainName");
				r_domain.set("ACCOUNTID", r_org.get("ORG_ID"));
				r_domain.set("DOMAINNAME", dname[i].trim());
				dobj1.addRow(r_domain);
			}
		}

		Row dep_row = new Row("Department_Account");
		dep_row.set("DEPARTMENTID",departmentID);
		dep_row.set("ACCOUNTID",r_org.get("ORG_ID"));
		dobj1.addRow(dep_row);

		String masterAccountID = (String)accMap.get("masterAccountID");
		String salesRepID = (String)accMap.get("salesRepID");
		// A sub account gets only a SubAccount link to its parent. Sales rep and topic group rows
		// are created only for accounts without a master account.
		if(masterAccountID!=null && !masterAccountID.equals(""))
		{
			Row r_sa = new Row("SubAccount");
			r_sa.set("SUBACCOUNTID",r_org.get("ORG_ID"));
			r_sa.set("PARENTACCOUNTID",masterAccountID);
			dobj1.addRow(r_sa);

		}
		else
		{
		    if(salesRepID != null && !salesRepID.equals("0")){
				Row r_salesrep = new Row("Customer_Salesrep");
				r_salesrep.set("SALESREP_ID", new Long(salesRepID));
				r_salesrep.set("CUSTOMER_ID", r_org.get("ORG_ID"));
				dobj1.addRow(r_salesrep);
			}

			Row tg_row = new Row("Account_TopicGroup");
			tg_row.set("DEPARTMENT_ACCOUNTID", dep_row.get("DEPARTMENT_ACCOUNTID"));
			tg_row.set("TOPICGROUPID", new Long(-1));
			dobj1.addRow(tg_row);
		}
		CustomersForm cf = new CustomersForm();
		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields",departmentID);
		HashMap udfMap =(HashMap)accMap.get("udfMap");
		if(udfVector.size()>0 && udfMap!= null)
		{
			// Department fields are keyed by DEPARTMENT_ACCOUNTID. Global fields below are keyed
			// by ORG_ID and come from the field list of the SCP config department.
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(dobj1,udfMap , dep_row.get("DEPARTMENT_ACCOUNTID"), udfVector, "Customer_Fields",true);
		}
		
		Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalAccount_Fields",scpConfigDeptID);
		HashMap globalUdfMap =(HashMap)accMap.get("globalUdfMap");
		if(globaludfVector.size()>0 && globalUdfMap!= null)
		{
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(dobj1,globalUdfMap , r_org.get("ORG_ID"), globaludfVector, "GlobalAccount_Fields",true);
		}
		// If the add fails, probCause is updated and the exception is rethrown. Because of that,
		// the error-log entry and the index entry below are written only after a successful add,
		// with probCause still "Not Defined".
		try
		{
			addOrgDO = ResourcesUtil.getInstance().add(dobj1);
		}	
		catch(Exception e)
		{
			errMsgMap.put("probCause", e.toString());
			e.printStackTrace();
			throw e;
		}

		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		ServiceDeskUtil.getInstance().enterIndexDetails("Customer","Account","Add",(Long)r_org.get("ORG_ID"),departmentID);
		logger.exiting("CustomerUtil", "addCustomerDetails", addOrgDO);
		return addOrgDO;
	}

	
	/**
	 * Single-record save: same as the four-argument form with isBulkEdit false.
	 */
	public DataObject saveCustomerDetails(CustomersForm f, String custID, Long departmentID)throws Exception
	{
		DataObject custDO=saveCustomerDetails(f,custID,departmentID,false);
		return custDO;
	}

	public DataObject saveCustomerDetails(CustomersForm f, String custID, Long departmentID, boolean isBulkEdit)throws Exception
	{
		HashMap accMap = new HashMap();
		// custID must parse as a long, or new Long throws NumberFormatException. Unlike the add
		// path, masterAccountID is not put into the map.
		accMap.put("customerID", new Long(custID));
		accMap.put("departmentID", departmentID);
		accMap.put("isBulkEdit", isBulkEdit);
		accMap.put("customerName", f.getCustomerName());
		accMap.put("doorNumber", f.getDoorNumber());
		accMap.put("street", f.getStreet());
		accMap.put("landmark", f.getLandmark());
		accMap.put("city", f.getCity());
		accMap.put("postalCode", f.getPostalCode());
		accMap.put("state", f.getState());
		accMap.put("country", f.getCountry());
		accMap.put("customerEmail", f.getCustomerEmail());
		accMap.put("customerPhone", f.getCustomerPhone());
		accMap.put("customerFax", f.getCustomerFax());
		accMap.put("customerUrl", f.getCustomerUrl());
		accMap.put("customerIndustry", f.getCustomerIndustry());
		accMap.put("customerAnnualRevenue", f.getCustomerAnnualRevenue());
		accMap.put("customerTimeZone", f.getCustomerTimeZone());
		accMap.put("description", f.getDescription());
		accMap.put("domainName", f.getDomainName());
		accMap.put("salesRepID",f.getSalesRepID());
		HashMap udfMap = new HashMap();
		udfMap = ServiceDeskUtil.getInstance().getUDFValuesFromForm(udfMap, f, false);
		accMap.put("udfMap", udfMap);
		HashMap globalUdfMap = new HashMap();
		globalUdfMap = ServiceDeskUtil.getInstance().getUDFValuesFromForm(globalUdfMap, f, true);
		accMap.put("globalUdfMap", globalUdfMap);
		DataObject accDO=saveCustomerDetails(accMap);
		return accDO;
	}

}
