/*
 * Manages customer accounts, each an AaaOrganization row whose ORG_ID also keys its Customer,
 * postal address, domain, sales rep, SubAccount and department rows. Add and save paths gather
 * rows on one DataObject, persist it in a single call and then queue a search index entry. Delete
 * paths remove rows directly and make accounts inactive when work orders still reference them. A
 * SubAccount row keyed by the account id marks a sub account, and many methods look it up first to
 * choose a query or to skip sales rep and topic group rows. Apart from the lazily created shared
 * instance, methods keep no state between calls.
 */
package com.adventnet.servicedesk.customer.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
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
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.calvodex.supportcenter.activity.util.ActivityUtil;
import com.calvodex.supportcenter.compliance.pii.PIIUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;


public class CustomersUtil
{
	private static Logger logger = Logger.getLogger(CustomersUtil.class.getName());
	/**
	 * Shared instance handed out by getInstance. The class has no other fields besides the logger,
	 * so every method works only from its arguments and the database.
	 */
	private static CustomersUtil util = null;

	/**
	 * Creates the shared instance on the first call, while util is still null, and returns that
	 * same object on every later call.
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
	 * Deletes the organization, contact info and postal address rows of one account by primary
	 * key. It first loads them through the sub-account or customer select query and throws a
	 * ServiceDeskException with the no-data error code when nothing matches.
	 */
	public void deleteCustomerDetails(Object custID)throws Exception
	{
		logger.entering("CustomerUtil" ,"deleteCustomerDetails",  new Object[]{custID});
		Row delOrgRow = new Row("AaaOrganization");
		delOrgRow.set("ORG_ID", custID);

		DataObject delCustDO = null;
		// The criterion names the alias cust, so whichever select query receives it below must
		// expose the Customer table under that alias. It compares with LIKE and passes false as
		// the last argument.
		Criteria c1 = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"),custID, QueryConstants.LIKE,false);
		Criteria suba = new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"), custID, QueryConstants.EQUAL);
		// A non-null SUBACCOUNTID means a SubAccount row exists for this id, so the sub-customer
		// query is used; a null result means a top-level account and the ordinary customer query.
		Long issubacc =(Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
		if(issubacc!=null){
			delCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(c1));
		} else {
			delCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(c1));	
		}
		// An empty result stops the method before any delete, so the caller gets the no-data error
		// code rather than a silent no-op.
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
		// Each alias is checked on its own because the loaded object may lack any of the three
		// tables. Every delete is a separate persistence call with a fresh Row carrying only the
		// primary key read from the first loaded row, so a failure in a later delete leaves
		// earlier ones in place.
		if(delCustDO != null){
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

	/**
	 * Adds an account only while the licence allows another one. When the limit is reached it logs
	 * at INFO and returns null, so callers must read a null result as "not added".
	 */
	public DataObject addCustomerDetails(CustomersForm f, Long departmentID)throws Exception
	{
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
	 * Returns true when the licensed NoOfAccounts value is "unlimited" in any letter case.
	 * Otherwise the value is parsed as an int and compared with the number of Customer rows
	 * returned by getRows with a null criterion.
	 */
	public boolean checkAccountsCount() throws Exception{
		Properties licenseProps = null ;
		try
		{
			// A failure to read the licence properties is only logged here; the method carries on
			// with whatever licenseProps holds.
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
				// A licensed value that is neither "unlimited" nor a whole number makes
				// Integer.parseInt throw NumberFormatException out of this method.
				int allowedAccCount = Integer.parseInt(allowedAcc);
				logger.log(Level.INFO, "allowedAccCount"+allowedAccCount);
				logger.log(Level.INFO, "accCount:" +accCount);
				// Adding is refused once the count reaches the limit: with a limit of 10 and 10
				// Customer rows, 10 <= 10 gives false; with 9 rows the method falls through and
				// returns true.
				if(allowedAccCount <= accCount){
				return false;
				}
		}
		return true;
	}
	

	/**
	 * Copies the form fields into the key/value map read by addAccountsDetails(HashMap) and
	 * delegates to it. The key names used here must stay in step with the ones that overload
	 * reads.
	 */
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
		// getUDFValuesFromForm is called with false for the map later applied to Customer_Fields
		// and with true for the one applied to GlobalAccount_Fields; each starts from a fresh
		// HashMap.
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
	 * Builds every row of a new account on one DataObject and persists them with a single add:
	 * organization, postal address and its link, contact info and its link, Customer, optional
	 * domains, the department link, then either a SubAccount row or sales rep and topic group
	 * rows, followed by UDF rows.
	 */
	public DataObject addAccountsDetails(HashMap accMap) throws Exception
	{	
		String accName = (String)accMap.get("customerName");
		// errMsgMap holds the details for the log entry written through createMsgNPopulateErrorLog
		// after the add; operation 1 and typeOfInfo 2 are passed through unchanged.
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
			
		// Global account fields are defined under this configuration department, not the account's
		// own department, so both UDF lookups below need their own department id.
		Long scpConfigDeptID =ServiceDeskUtil.getInstance().getSCPConfigDeptID();
		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		// A missing description is stored as an empty string rather than null.
		String description = (accMap.get("description") != null)?(String)accMap.get("description"):"";
		Row r_org = new Row("AaaOrganization");
		// The organization row is added to dobj1 before its ORG_ID is read, and that same value
		// then keys the postal address, Customer, domain, department, sales rep and sub-account
		// rows, so all of them point at one organization when added together.
		r_org.set("NAME", accName); 
		r_org.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
		r_org.set("DESCRIPTION", description);
		dobj1.addRow(r_org);
		
		Row r_address = new Row("AaaPostalAddress");
		// The postal address reuses the organization id as its POSTALADDR_ID; deleteSubCustomer
		// depends on this when it deletes the address by the customer id.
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
		// Email is stored lower-cased; a null email stays null so toLowerCase is never called on
		// it.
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
		// Industry "0" means none was chosen and leaves INDUSTRY_ID unset; any other value must
		// parse as a long or new Long throws NumberFormatException.
		if(customerIndustry != null && !customerIndustry.equals("0")) {
			r_cust.set("INDUSTRY_ID",new Long(customerIndustry));
		}
		String customerAnnualRevenue = (String)accMap.get("customerAnnualRevenue");
		// An empty or null revenue leaves ANNUALREVENUE unset; otherwise the string is parsed as a
		// double, so "12500.5" is stored as 12500.5.
		if(customerAnnualRevenue != null && !customerAnnualRevenue.equals("")) {
			r_cust.set("ANNUALREVENUE",new Double(customerAnnualRevenue));
		}
		String customerTimeZone = (String)accMap.get("customerTimeZone");
		// Time zone "0" means none was chosen and leaves TIMEZONE_ID unset; other values are
		// parsed as a long.
		if(customerTimeZone != null && !customerTimeZone.equals("0")) {
			r_cust.set("TIMEZONE_ID",new Long(customerTimeZone));
		}
		dobj1.addRow(r_cust);
		
		String domainName = (String)accMap.get("domainName");
		
	
		// The comma-separated list becomes one Account_DomainName row per entry, each trimmed, so
		// " a.example, b.example " yields the rows "a.example" and "b.example".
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

		// Every new account, sub account or not, gets a link to the given department; the link's
		// DEPARTMENT_ACCOUNTID keys the topic group row and the department-level UDF rows added
		// below.
		Row dep_row = new Row("Department_Account");
		dep_row.set("DEPARTMENTID",departmentID);
		dep_row.set("ACCOUNTID",r_org.get("ORG_ID"));
		dobj1.addRow(dep_row);

		String masterAccountID = (String)accMap.get("masterAccountID");
		String salesRepID = (String)accMap.get("salesRepID");
		// A non-empty master account id makes the new account a sub account of that parent. In
		// that case only the SubAccount row is added, so sub accounts get neither a sales rep row
		// nor a topic group row here.
		if(masterAccountID!=null && !masterAccountID.equals(""))
		{
			Row r_sa = new Row("SubAccount");
			r_sa.set("SUBACCOUNTID",r_org.get("ORG_ID"));
			r_sa.set("PARENTACCOUNTID",masterAccountID);
			dobj1.addRow(r_sa);

		}
		else
		{
		    // Sales rep "0" means none; any other value is parsed as a long and linked to the new
		    // account.
		    if(salesRepID != null && !salesRepID.equals("0")){
				Row r_salesrep = new Row("Customer_Salesrep");
				r_salesrep.set("SALESREP_ID", new Long(salesRepID));
				r_salesrep.set("CUSTOMER_ID", r_org.get("ORG_ID"));
				dobj1.addRow(r_salesrep);
			}

			// A top-level account starts with topic group -1, the same value the import paths,
			// addNewAccount and assignTopicTemplate write when no template is chosen.
			Row tg_row = new Row("Account_TopicGroup");
			tg_row.set("DEPARTMENT_ACCOUNTID", dep_row.get("DEPARTMENT_ACCOUNTID"));
			tg_row.set("TOPICGROUPID", new Long(-1));
			dobj1.addRow(tg_row);
		}
		CustomersForm cf = new CustomersForm();
		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields",departmentID);
		HashMap udfMap =(HashMap)accMap.get("udfMap");
		// Department UDF rows are added only when the department defines Customer_Fields and the
		// caller supplied a udfMap; a null map skips them without error.
		if(udfVector.size()>0 && udfMap!= null)
		{
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(dobj1,udfMap , dep_row.get("DEPARTMENT_ACCOUNTID"), udfVector, "Customer_Fields",true);
		}
		
		// Global fields are looked up under the configuration department and keyed by the
		// organization id instead of the department link.
		Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalAccount_Fields",scpConfigDeptID);
		HashMap globalUdfMap =(HashMap)accMap.get("globalUdfMap");
		if(globaludfVector.size()>0 && globalUdfMap!= null)
		{
			dobj1 = ServiceDeskUtil.getInstance().insertUDFProps(dobj1,globalUdfMap , r_org.get("ORG_ID"), globaludfVector, "GlobalAccount_Fields",true);
		}
		try
		{
			// On failure the exception text replaces probCause, the stack trace is printed and the
			// exception rethrown, so neither the log entry nor the index entry below is written.
			addOrgDO = ResourcesUtil.getInstance().add(dobj1);
		}	
		catch(Exception e)
		{
			errMsgMap.put("probCause", e.toString());
			e.printStackTrace();
			throw e;
		}

		// Both steps run only after a successful add; the index entry records an Add for the new
		// organization in its department.
		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
		ServiceDeskUtil.getInstance().enterIndexDetails("Customer","Account","Add",(Long)r_org.get("ORG_ID"),departmentID);
		logger.exiting("CustomerUtil", "addCustomerDetails", addOrgDO);
		return addOrgDO;
	}

	
	/**
	 * Plain single-account save; delegates with isBulkEdit set to false.
	 */
	public DataObject saveCustomerDetails(CustomersForm f, String custID, Long departmentID)throws Exception
	{
		DataObject custDO=saveCustomerDetails(f,custID,departmentID,false);
		return custDO;
	}

	/**
	 * Builds the map read by saveCustomerDetails(HashMap) from the form. Unlike the add path it
	 * copies no masterAccountID, so saving never changes whether an account is a sub account.
	 */
	public DataObject saveCustomerDetails(CustomersForm f, String custID, Long departmentID, boolean isBulkEdit)throws Exception
	{
		HashMap accMap = new HashMap();
		// custID must be a decimal string; new Long throws NumberFormatException otherwise.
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

    /**
     * This method is used to save the customer details.
     *
     *@param accMap
     *      The HashMap containing the customer details
     *@exception
     *      Exceptions are handled by the caller.
     */
    public DataObject saveCustomerDetails(HashMap accMap) throws Exception{
    	logger.log(Level.INFO, "saveCustomerDetails inside......... accMap "+accMap);
        // Expects customerID and departmentID as Long, isBulkEdit as Boolean, string values for
        // the other form fields, and HashMaps under udfMap and globalUdfMap.
        Long custID = (Long)accMap.get("customerID");
    	logger.entering("CustomerUtil","saveCustomerDetails",new Object[]{  custID });  
        Long departmentID = (Long)accMap.get("departmentID");
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
        logger.log(Level.INFO,"scpConfigDeptID : {0}", scpConfigDeptID);
        // A missing isBulkEdit key means a normal single-account save.
        boolean isBulkEdit=accMap.get("isBulkEdit")!=null?((Boolean)accMap.get("isBulkEdit")).booleanValue():false;
        boolean updateIndexDetails=false;
            
        String customerName = (String)accMap.get("customerName");
    	logger.log(Level.FINEST, "customerName .. {0}", customerName); 
        String doorNumber = (String)accMap.get("doorNumber");
    	logger.log(Level.FINEST, "doorNumber .. {0}", doorNumber);
        String street = (String)accMap.get("street");
    	logger.log(Level.FINEST, "street .. {0}", street);
        String landmark = (String)accMap.get("landmark");
    	logger.log(Level.FINEST, "landmark .. {0}", landmark);
        String city = (String)accMap.get("city");
    	logger.log(Level.FINEST, "city .. {0}", city);
        String postalCode = (String)accMap.get("postalCode");
    	logger.log(Level.FINEST, "postalCode .. {0}", postalCode);
        String state = (String)accMap.get("state");
    	logger.log(Level.FINEST, "state .. {0}", state);
        String country = (String)accMap.get("country");
    	logger.log(Level.FINEST, "country .. {0}", country);
        String customerEmail = (String)accMap.get("customerEmail");
    	logger.log(Level.FINEST, "customerEmail .. {0}", customerEmail);
        String customerPhone = (String)accMap.get("customerPhone");
    	logger.log(Level.FINEST, "customerPhone .. {0}", customerPhone);
        String customerFax = (String)accMap.get("customerFax");
    	logger.log(Level.FINEST, "customerFax .. {0}", customerFax);
        String customerUrl = (String)accMap.get("customerUrl");
    	logger.log(Level.FINEST, "customerUrl .. {0}", customerUrl);        
        String customerIndustry = (String)accMap.get("customerIndustry");
        String customerAnnualRevenue = (String)accMap.get("customerAnnualRevenue");
        String customerTimeZone = (String)accMap.get("customerTimeZone");
        String description=(accMap.get("description")!=null)?(String)accMap.get("description"):"";
        String domainName=(String)accMap.get("domainName");
                
        String salesRepID = (String)accMap.get("salesRepID");
    	logger.log(Level.FINEST, "salesRepID : {0}", salesRepID);  
        
        // The name stored before the save is read first; the index request at the end compares
        // against it to decide whether the account was renamed.
        String custNameBefore = null;
        Criteria critCust = new Criteria( Column.getColumn( "AaaOrganization", "ORG_ID"), custID, QueryConstants.EQUAL);
        DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaOrganization", critCust);
        if(!beforeDO.isEmpty()){
            custNameBefore = (String) beforeDO.getFirstValue("AaaOrganization","NAME");
            // In bulk edit, or when no name is given, the stored name is kept, so the later
            // comparison sees no rename.
            if( isBulkEdit || customerName==null || customerName.equals("")) { 
                    customerName = custNameBefore;
            }
        }
        
        Row editCustomerRow = new Row("Customer");
        editCustomerRow.set("CUSTOMER_ID",custID);
        Row editOrgRow = new Row("AaaOrganization");
        DataObject updtDO = null;
        DataObject updateCustDO = null;
        // Same lookup as deleteCustomerDetails: the criterion names alias cust, and the
        // sub-customer query is used when a SubAccount row exists.
        Criteria c1 = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"), custID,QueryConstants.LIKE,false);
        Criteria suba = new Criteria( Column.getColumn( "SubAccount", "SUBACCOUNTID"), custID,QueryConstants.EQUAL);
        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
        if( issubacc != null) {
            updateCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(c1));
        }
        else{
            updateCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(c1)); 
        }
        // A missing account raises the no-data error before any row is changed.
        if(updateCustDO.isEmpty()){
            ServiceDeskException sde = new ServiceDeskException("Customer does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
       
        // Bulk edit leaves the organization row alone. Outside it, a non-null name replaces the
        // stored one.
        if(updateCustDO.containsTable("org") && !isBulkEdit){
          if(customerName != null)
             updateCustDO.set("org", "NAME",  customerName);
          // A description of null, "", "0" or "-" clears the stored text only when the map holds a
          // description key; the form path always puts the key, so clearing happens there, while a
          // map without the key leaves the description untouched.
          if(description == null || description.equals("0") || description.equals("") || description.equals("-")){
                if(accMap.containsKey("description")){
                        updateCustDO.set("org", "DESCRIPTION",  "");
                }
          }
          else
              updateCustDO.set("org", "DESCRIPTION",  description);
        }
        // Outside bulk edit each address field is overwritten only when non-null, so null keeps
        // the stored value and "" clears it.
        if(updateCustDO.containsTable("post")){
            if( !isBulkEdit ) {
               if(doorNumber != null)
                   updateCustDO.set("post","DOOR_NO",  doorNumber);
               if(street != null)
                   updateCustDO.set("post","STREET",  street);
               if(city != null)
                   updateCustDO.set("post","CITY",  city);
               if(landmark != null)
                   updateCustDO.set("post","LANDMARK",  landmark);
               if(state != null)
                   updateCustDO.set("post","STATE",  state);
               if(country != null)
                   updateCustDO.set("post","COUNTRY",  country);
               if(postalCode != null)
                   updateCustDO.set("post","POSTALCODE",  postalCode);
            }
            else {
               // Bulk edit may change only country and city, and only with a value that is not
               // blank or "-" after trimming; " - " leaves the stored city as it was, while "Oslo
               // " is stored untrimmed.
               if( country != null && !"".equals( country.trim() ) && !"-".equals( country.trim() ) ) {
                   updateCustDO.set("post","COUNTRY",  country);
               }
               if( city != null && !"".equals( city.trim() ) && !"-".equals( city.trim() ) ) {
                   updateCustDO.set("post","CITY",  city);
               }
            }
        }
        
        // Contact fields follow the same rule of null keeps and non-null replaces, are skipped in
        // bulk edit, and email is lower-cased before storing.
        if(updateCustDO.containsTable("cinfo") && !isBulkEdit){
          if(customerEmail != null)
             updateCustDO.set("cinfo", "EMAILID",  customerEmail.toLowerCase());
          if(customerPhone != null)
             updateCustDO.set("cinfo", "LANDLINE",  customerPhone);
          if(customerFax != null)
             updateCustDO.set("cinfo", "FAX",  customerFax);
          if(customerUrl != null)
             updateCustDO.set("cinfo", "WEB_URL",  customerUrl);
        }
        logger.log(Level.FINEST, "issubacc : {0} ", issubacc); 
        // Sales rep changes apply only when the account has no SubAccount row; sub accounts never
        // touch Customer_Salesrep here.
        if(issubacc == null || issubacc.equals("") ) {
            // With an existing sales rep row, an id other than "0" and "-1" replaces it, "0"
            // removes it, and null or "-1" keeps it.
            if(updateCustDO.containsTable("cust_srep")){
                if((salesRepID != null) && (!salesRepID.equals("-1")) && (!salesRepID.equals("0")))
                    updateCustDO.set("cust_srep", "SALESREP_ID",  new Long(salesRepID));
                else if( ( salesRepID != null ) && ( salesRepID.equals("0") ))
                    {
                      // Removing uses its own load, delete and update, committed before the main
                      // update, so the rep is gone even if a later step fails.
                      Criteria c = new Criteria(Column.getColumn("Customer_Salesrep", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
                      DataObject delDO1 = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Salesrep", c);
                      delDO1.deleteRows("Customer_Salesrep", c);
                      ResourcesUtil.getInstance().getPersistenceRemote().update(delDO1);
                    }
            }
            else if(!updateCustDO.containsTable("cust_srep"))
              {
                 // Without an existing row, only a real id adds one; null, "0" and "-1" add
                 // nothing. The new row is persisted by the main update at the end.
                 if((salesRepID != null) && (!salesRepID.equals("0")) && (!salesRepID.equals("-1")))
                 {
                    Row r_salesrep = new Row("Customer_Salesrep");
                    r_salesrep.set("SALESREP_ID",  new Long(salesRepID));
                    r_salesrep.set("CUSTOMER_ID",  custID);
                    logger.log(Level.INFO,"Row is"+r_salesrep);
                    updateCustDO.addRow(r_salesrep);
                 }
               }
        }
        if(updateCustDO.containsTable("cust")){
          // Industry and time zone use three states and also apply in bulk edit: null or "-1"
          // keeps the stored id, "0" clears it to null, and any other value is parsed as the new
          // id.
          if(customerIndustry != null && !customerIndustry.equals("-1")){
              if(customerIndustry.equals("0"))
                  updateCustDO.set("cust", "INDUSTRY_ID",  null);
              else 
                  updateCustDO.set("cust", "INDUSTRY_ID",  new Long(customerIndustry));
          }
          // Revenue changes only outside bulk edit: "" stores 0.0, null keeps the stored value,
          // and any other text is parsed as a double.
          if( !isBulkEdit ) {
             if (customerAnnualRevenue != null && !customerAnnualRevenue.equals(""))
                updateCustDO.set("cust", "ANNUALREVENUE",  new Double(customerAnnualRevenue));
             else if("".equals(customerAnnualRevenue))
                updateCustDO.set("cust", "ANNUALREVENUE",  new Double(0));

          }
          if(customerTimeZone != null && !customerTimeZone.equals("-1")){
              if(customerTimeZone.equals("0"))
                  updateCustDO.set("cust", "TIMEZONE_ID",  null);
              else
                  updateCustDO.set("cust", "TIMEZONE_ID",  new Long(customerTimeZone));
          }
         }

        // Outside bulk edit a non-null domain list replaces the existing domains; null keeps them.
        if( !isBulkEdit ){ 
            if(domainName!=null)
             {
                // All of the account's domain rows are deleted and committed through a separate
                // update before the new rows are queued on updateCustDO.
                Criteria c = new Criteria(Column.getColumn("Account_DomainName", "ACCOUNTID"), custID, QueryConstants.EQUAL);
                DataObject delDO1 = ResourcesUtil.getInstance().getPersistenceRemote().get("Account_DomainName", c);
                delDO1.deleteRows("Account_DomainName", c);
                ResourcesUtil.getInstance().getPersistenceRemote().update(delDO1);

                // An empty list stops after the delete, so "" removes every domain of the account.
                if(domainName.equals(""))
                  {}
                else{
                    String[] dname = domainName.split(",");
                    for(int j=0;j<dname.length;j++)
                    {
                        Row r_domain = new Row("Account_DomainName");
                        r_domain.set("ACCOUNTID",  custID);
                        r_domain.set("DOMAINNAME",  dname[j].trim());
                        updateCustDO.addRow(r_domain);
                    }
                     }
             }
        } 
        
         // Looks up the link between the account and the target department; saving in a department
         // the account is not yet linked to creates that link.
         Criteria crit2=new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"),custID,QueryConstants.EQUAL);
                 Criteria crit3=new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
                 Criteria crit4=crit2.and(crit3);
                 Object acc_deptID=DBUtilities.getInstance().getResultObject("Department_Account",crit4,"DEPARTMENT_ACCOUNTID");
                 // The new link gets a default topic group row, and acc_deptID then holds its id
                 // so the department UDF rows below attach to it. updateIndexDetails turns the
                 // index request into an Add.
                 if(acc_deptID==null)
                 {
                     Row dep_row = new Row("Department_Account");
                     dep_row.set("DEPARTMENTID",  departmentID);
                     dep_row.set("ACCOUNTID",  custID);
                     updateCustDO.addRow(dep_row);
                    Row tg_row = new Row("Account_TopicGroup");
                    tg_row.set("DEPARTMENT_ACCOUNTID", dep_row.get("DEPARTMENT_ACCOUNTID"));
                    tg_row.set("TOPICGROUPID", new Long(-1));
                    updateCustDO.addRow(tg_row);
                    acc_deptID=dep_row.get("DEPARTMENT_ACCOUNTID");
                    updateIndexDetails=true;
                 }
        System.out.println("acc_deptID DEPARTMENT_ACCOUNTID is "+acc_deptID);      
        // Department UDFs are keyed by the department-account id in acc_deptID, global UDFs by the
        // account id itself; insertUDFFields receives isBulkEdit for both.
        Vector udfVector =  ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields", departmentID);
        HashMap udfMap =  (HashMap)accMap.get("udfMap");
        if(udfVector.size() > 0){
            updateCustDO = ServiceDeskUtil.getInstance().insertUDFFields(updateCustDO, "cust_fields", acc_deptID, udfVector, udfMap, false, isBulkEdit);
           
        }
        Vector globaludfVector =  ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalAccount_Fields", scpConfigDeptID);
        HashMap globalUdfMap =  (HashMap)accMap.get("globalUdfMap");
        if(globaludfVector.size() > 0){
            updateCustDO = ServiceDeskUtil.getInstance().insertUDFFields(updateCustDO, "gacc_fields", custID, globaludfVector, globalUdfMap, false,isBulkEdit);
           
        }  
        // One update persists every change gathered on updateCustDO, including any sales rep,
        // domain, department link and topic group rows added above.
        updtDO = ResourcesUtil.getInstance().update(updateCustDO);        
        HashMap luceneIndexHash  = new HashMap();
        luceneIndexHash.put("module", "Account");
        luceneIndexHash.put("id", custID);
        luceneIndexHash.put("departmentID", departmentID);
        luceneIndexHash.put("tableName", "Customer");
        // A newly created department link is indexed as an Add; otherwise as an Update.
        if(updateIndexDetails){luceneIndexHash.put("operation", "Add");}
        else{ 
            luceneIndexHash.put("operation", "Update");
            // accountNameModified is set when the saved name differs from the stored one, for
            // example after renaming "North" to "North East".
            if( (!customerName.equals(custNameBefore))){
                luceneIndexHash.put("accountNameModified", "true");
            }
        }
        ServiceDeskUtil.getInstance().luceneIndex(luceneIndexHash);
        logger.exiting("CustomerUtil", "saveCustomerDetails", updtDO);
        return updtDO;
    }
    
    /**
     * This method is used to get the total customer count.
     *
     *@exception
     *      Exceptions are handled by the caller.
     */
    public int getCustomerCount() throws Exception{
        
        // Counts organizations that have a Customer row: the inner join drops organizations
        // without one, and the result is the number of fetched AaaOrganization rows.
        logger.entering("CustomerUtil","getCustomerCount");
        Table tb = new Table("AaaOrganization");
        SelectQueryImpl sqImpl  = new SelectQueryImpl(tb);
        String[] baseTableColumns1={"ORG_ID"};
        String[] referencedTableColumns1={"CUSTOMER_ID"};
        Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
        sqImpl.addJoin(join1);
        Column col = Column.getColumn("AaaOrganization","ORG_ID", "ORG_ID");
        sqImpl.addSelectColumn(col);
        DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        // ISDELETED is not filtered, so inactive accounts are counted too.
        int custCount = custDO.size("AaaOrganization");
		logger.log(Level.INFO,"CustomerUtil : getCustomerCount : {0}", new Integer(custCount));
		logger.exiting("CustomerUtil","getCustomerCount",new Integer(custCount));
		return custCount;
    }
    
   
    /**
     * Clears the account fields and the ten generic UDF slots of the form. Description, domain
     * name, master account id and sales rep id are left as they are.
     */
    public void setFormValuesNull(CustomersForm f){    
        f.setCustomerName(null);
        f.setDoorNumber(null);
        f.setStreet(null);
        f.setLandmark(null);
        f.setCity(null);
        f.setPostalCode(null);
        f.setState(null);
        f.setCountry(null);
        f.setCustomerEmail(null);
        f.setCustomerPhone(null);
        f.setCustomerFax(null);
        f.setCustomerUrl(null);
        f.setCustomerIndustry(null);
        f.setCustomerAnnualRevenue(null);
        f.setCustomerTimeZone(null);
        f.setSalesRepFirstName(null);
        f.setUdfName1(null);
        f.setUdfName2(null);
        f.setUdfName3(null);
        f.setUdfName4(null);
        f.setUdfName5(null);
        f.setUdfName6(null);
        f.setUdfName7(null);
        f.setUdfName8(null);
        f.setUdfName9(null);
        f.setUdfName10(null);
        
    }
    
    
    public Hashtable getTimeZoneValues() throws Exception{
        // Maps TIMEZONE_ID to TIMEZONE_NAME for the TimeZone_Definition rows read with no
        // criterion.
        Hashtable timezone =  DBUtilities.getInstance().getKeyValueListAsHashtable("TimeZone_Definition", null, "TIMEZONE_ID", "TIMEZONE_NAME");
        return timezone;
    }
    
    public Hashtable getIndustryValues() throws Exception{
        // Maps INDUSTRY_ID to INDUSTRY_NAME for the Industry_Definition rows read with no
        // criterion.
        Hashtable industry = DBUtilities.getInstance().getKeyValueListAsHashtable("Industry_Definition", null, "INDUSTRY_ID", "INDUSTRY_NAME");
        return industry;
    }
    
    
    /**
     * Lists accounts linked to the department and not marked deleted, keyed by ORG_ID; sub
     * accounts are included since SubAccount is not joined.
     */
    public Hashtable<Long,String> getCompanyList(Long departmentID,String... varArg) throws Exception {
        SelectQueryImpl sqImpl  = new SelectQueryImpl(new Table("AaaOrganization"));
		String[] baseTableColumns1={"ORG_ID"};
		String[] referencedTableColumns1={"CUSTOMER_ID"};
		Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
		sqImpl.addJoin(join1);
		String[] baseTableColumns2={"CUSTOMER_ID"};
		String[] referencedTableColumns2={"ACCOUNTID"};
		Join join2 = new Join("Customer", "Department_Account", baseTableColumns2, referencedTableColumns2, Join.INNER_JOIN);
        sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("AaaOrganization","ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaOrganization","NAME"));
		Criteria crit = new Criteria(Column.getColumn("Department_Account","DEPARTMENTID") , departmentID,QueryConstants.EQUAL );
                                // The department test and the ISDELETED test are combined with AND
                                // before any optional id list is added.
                                crit = crit.and(new Criteria(Column.getColumn("Customer","ISDELETED") , Boolean.FALSE,QueryConstants.EQUAL));
                // An optional comma-separated id list is OR-ed onto the whole criterion, so
                // "12,15" keeps accounts 12 and 15 in the result even when they are inactive or
                // belong to another department.
                if(varArg.length > 0) {
                    String[] pId = varArg[0].split(",");
                    crit = crit.or(new Criteria(Column.getColumn("Customer","CUSTOMER_ID"), pId, QueryConstants.IN));
                }
		sqImpl.setCriteria(crit);
		DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
		Iterator custNames = custDO.getRows("AaaOrganization");
        Hashtable<Long,String> customer = new Hashtable<>();
		while(custNames.hasNext())
		{
			Row row = (Row)custNames.next();
			Long org_id = (Long)row.get("ORG_ID");
                        // Hashtable rejects null values, so a missing name is stored as an empty
                        // string instead.
                        String name = "";
                        if(row.get("NAME") != null)
                            name = (String)row.get("NAME") ;
			customer.put(org_id, name);
		}
		return customer;
    }
    
    
    /**
     * Returns the sub accounts of customerID that are linked to the department, keyed by ORG_ID,
     * with a null name stored as "" because Hashtable rejects nulls.
     */
    public Hashtable getSubCompanyList(Long customerID,Long departmentID) throws Exception {
            Table tb = new Table("AaaOrganization");
            SelectQueryImpl sqImpl  = new SelectQueryImpl(tb);
            String[] baseTableColumns1={"ORG_ID"};
            String[] referencedTableColumns1={"CUSTOMER_ID"};
            Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
            sqImpl.addJoin(join1);

            String[] referencedTableColumns2={"SUBACCOUNTID"};
            Join join2 = new Join("AaaOrganization", "SubAccount", baseTableColumns1, referencedTableColumns2, Join.INNER_JOIN);
            sqImpl.addJoin(join2);

            String[] referencedTableColumns3={"ACCOUNTID"};
            // Department_Account is left-joined, but the department test in the criterion still
            // drops sub accounts without a link to this department.
            Join join3 = new Join("Customer", "Department_Account", referencedTableColumns1, referencedTableColumns3, Join.LEFT_JOIN);
            sqImpl.addJoin(join3);
            Column col1 = Column.getColumn("AaaOrganization","ORG_ID");
            Column col2 = Column.getColumn("AaaOrganization","NAME");
            sqImpl.addSelectColumn(col1);
            sqImpl.addSelectColumn(col2);
            // ISDELETED is not tested, so inactive sub accounts are listed as well.
            Criteria crit1 = new Criteria(Column.getColumn("SubAccount","PARENTACCOUNTID") , customerID,QueryConstants.EQUAL );
            Criteria crit2 = new Criteria(Column.getColumn("Department_Account","DEPARTMENTID") , departmentID,QueryConstants.EQUAL );
            Criteria crit3=crit1.and(crit2);
            sqImpl.setCriteria(crit3);
            DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
            Iterator custNames = custDO.getRows("AaaOrganization");
            Hashtable customer = new Hashtable<>();
            while(custNames.hasNext())
            {
                    Row row = (Row)custNames.next();
                    Long org_id = (Long)row.get("ORG_ID");
                    String name = "";
                    if(row.get("NAME") != null)
                        name = (String)row.get("NAME") ;
                    customer.put(org_id, name);
            }
            return customer;
    }

	public Hashtable getPrimaryCompanyList(Long departmentID)throws  Exception{
	   // Lists the non-deleted accounts of the department that are not sub accounts, keyed by ORG_ID.
					Table tb = new Table("AaaOrganization");
					SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
					String[] baseTableColumns1 = {"ORG_ID"};
					String[] referencedTableColumns1 = {"CUSTOMER_ID"};
					String [] referencedTableColumns2 = {"SUBACCOUNTID"};
					String [] referencedTableColumns3 = {"ACCOUNTID"};
					Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
					sqImpl.addJoin(join1);
					Join join2 = new Join("AaaOrganization", "SubAccount", baseTableColumns1, referencedTableColumns2, Join.LEFT_JOIN);
					sqImpl.addJoin(join2);
					Join join3 = new Join("Customer","Department_Account",referencedTableColumns1,referencedTableColumns3,Join.LEFT_JOIN);
					sqImpl.addJoin(join3);
					Column col1 = Column.getColumn("AaaOrganization","ORG_ID");
					Column col2 = Column.getColumn("AaaOrganization","NAME");
					sqImpl.addSelectColumn(col1);
					sqImpl.addSelectColumn(col2);
					// After the left join to SubAccount, a null SUBACCOUNTID means the
					// organization has no SubAccount row; this is how sub accounts are excluded.
					Criteria crit1 = new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),null,QueryConstants.EQUAL);
					Criteria crit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
					Criteria crit3 = new Criteria(Column.getColumn("Customer","ISDELETED"),false,QueryConstants.EQUAL);
					Criteria crit4 = crit1.and(crit3);
					Criteria crit = crit4.and(crit2);
					sqImpl.setCriteria(crit);
					DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
					Iterator custNames = custDO.getRows("AaaOrganization");
					Hashtable customer = new Hashtable();
					while(custNames.hasNext()){
						Row row = (Row)custNames.next();
						Long org_id = (Long)row.get("ORG_ID");
						String name = "";
						if(row.get("NAME")!=null){
							name = (String)row.get("NAME");
						}
						customer.put(org_id,name);
					}
		   return customer;
   }

	/**
	 * Returns a table whose CustomerName is "" when the requester has no account; CustomerID is
	 * present only when a Customer_Requester row is found.
	 */
	public Hashtable getCustomerNameForRequester(Long userID) throws Exception {

		String custName = "";
		Hashtable custDetails = new Hashtable();

		Criteria c1 = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), userID, QueryConstants.EQUAL);

		Long custID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", c1, "CUSTOMER_ID");
		// Hashtable rejects null values, which is why CustomerID is put only inside this check and
		// custName starts as "".
		if (custID != null) {
			custDetails.put("CustomerID", custID);
			custName = getCustomerNameForCustomerID(custID);
		}
		custDetails.put("CustomerName", custName);

		return custDetails;
	}

	/**
	 * Reads the account name by ORG_ID through a single-value query on AaaOrganization.
	 */
	public String getCustomerNameForCustomerID(Long custID) throws Exception {

		String custName = "";

		Criteria c1 = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), custID, QueryConstants.EQUAL);
		custName = (String) DBUtilities.getInstance().getResultObject("AaaOrganization", c1, "NAME");

		return custName;
	}

	/**
	 * Maps OWNERSHIP_ID to OWNERSHIP_NAME for the Ownership_Definition rows read with no
	 * criterion.
	 */
	public Hashtable getOwnershipValues() throws Exception {
		Hashtable ownership = DBUtilities.getInstance().getKeyValueListAsHashtable(
			"Ownership_Definition",null, "OWNERSHIP_ID", "OWNERSHIP_NAME");
		return ownership;
	}

	/**
	 * Loads the full account view through the customer select query, limited to this id and to
	 * accounts not marked deleted, so an inactive account yields an empty DataObject.
	 */
	public DataObject getCustomerDO(Long custID) throws Exception {

		Criteria c1 = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("cust", "ISDELETED"), false, QueryConstants.EQUAL);
		Criteria crit = c1.and(c2);

		DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(crit));
		return custDO;
	}

	/**
	 * Loads an account whatever its status, choosing the sub-customer query when a SubAccount row
	 * exists; getAccountSearchVector reads the SubAccount, cinfo, cust, tzone and ind aliases from
	 * the result.
	 */
	public DataObject getCustomerDOForHeaderSearch(Long custID) throws Exception {
		Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, QueryConstants.EQUAL);
		Criteria crit = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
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
	 * Returns true when getSingleValueForField finds an ORG_ID for an organization with this NAME,
	 * and false when none is found.
	 */
	public boolean isCustomerNameAvailable(String custName) throws Exception {

		String value = DBUtilities.getInstance().getSingleValueForField("AaaOrganization", "NAME", custName, "ORG_ID");
		if (value == null) {
			return false;
		}
		else
		return true;
	}

	/**
	 * Maps CUSTOMERTYPE_ID to CUSTOMERTYPE_NAME for every CustomerType_Definition row read with no
	 * criterion and logs the map at FINE.
	 */
	public Hashtable supportPlanDefinition() throws Exception {

		Hashtable hash = DBUtilities.getInstance().getKeyValueListAsHashtable("CustomerType_Definition", null, "CUSTOMERTYPE_ID",
			"CUSTOMERTYPE_NAME");
            logger.log(Level.FINE," CustomerTypeDefinition : "+hash);
		return hash;

	}

	/**
	 * Requester ids are read before the transaction begins. The account rows are removed only if
	 * removing those users reports true. Exceptions are printed, rolled back here and rethrown
	 * to the caller.
	 */
	public void deleteSubCustomer(Long custID, HttpServletRequest request) throws Exception {

		// Contacts are collected through Customer_Requester before anything is deleted and
		// converted to strings, since deleteUsersFromAllDepartments takes a String array.
		Criteria userCri = new Criteria(Column.getColumn("Customer_Requester", "CUSTOMER_ID"), custID, QueryConstants.EQUAL);
		DataObject delIdDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Requester", userCri);
		Iterator iterateID = delIdDO.get("Customer_Requester", "REQUESTER_ID");
		ArrayList ar = getInArrayList(iterateID);
		Object[] longID = ar.toArray();
		String[] DelUserId = getStringArray(longID);
		try {
			// The user removal and every account delete below run inside one user transaction,
			// which the catch block rolls back.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			boolean updateSdUser = UserUtil.getInstance().deleteUsersFromAllDepartments(DelUserId, request);
			// A false result from the user removal skips every account delete, but the transaction
			// is still committed with whatever that call changed.
			if (updateSdUser) {
                                Criteria deptusetcrit1 = new Criteria(Column.getColumn("Department_Account","ACCOUNTID"),custID,QueryConstants.EQUAL);
                                if(deptusetcrit1 != null){
                                    ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit1);
                                }

				// The contact info id is looked up through AaaOrgContactInfo before the
				// organization row is deleted.
				Long contInfoID = (Long) DBUtilities.getInstance().getResultObject("AaaOrgContactInfo", new Criteria(Column.getColumn("AaaOrgContactInfo", "ORG_ID"), custID, QueryConstants.EQUAL), "CONTACTINFO_ID");
				Criteria delCriteria = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), custID, QueryConstants.EQUAL);
				if (delCriteria != null) {
					ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria);
				}

				// Contact info is matched through the organization's contact link; the postal
				// address row is matched by the customer id itself.
				Criteria delCriteria1 = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contInfoID, QueryConstants.EQUAL);
				// An account without a contact link has a null contInfoID, and the contact info
				// delete is skipped.
				if (contInfoID != null) {
					ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria1);
				}

				// Deletes the address by the customer id, matching add paths that give the postal
				// address the organization's id.
				Criteria delCriteria2 = new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), custID, QueryConstants.EQUAL);
				if (delCriteria2 != null) {
					ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria2);
				}
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();

		}
		catch (Exception e) {
			e.printStackTrace();
			// Rollback happens here before the exception is rethrown, so callers must not roll
			// back again.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Sub Customer");
			throw e;
		}
	}
		
	/**
	 * Deletes accounts in the request's department with delete type "noramlACCDelete", the only
	 * type that makes a run without failures write the deleted-accounts log.
	 */
	public HashMap deleteCustomer(String[] id, HttpServletRequest request) throws Exception {
        String deleteType = "noramlACCDelete";
		return deleteCustomer(id, null, request, deleteType);
	}
	
   
    /**
     * Tries to delete each listed account and, for a top-level account, its sub accounts linked to
     * the same department. Accounts whose delete is blocked by work orders end up in inactive_ac
     * and are made inactive afterwards; the rest end up in deleted_ac. The returned map also
     * carries parent_id when a listed account is a sub account.
     */
    public HashMap deleteCustomer(String[] id, Long departmentID, HttpServletRequest request, String... varArg) throws Exception {
		String deleteType = null;
        // The optional first extra argument sets deleteType; when it is absent or null the type
        // stays null and no deleted-accounts log is written.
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
			// With no department given, the department is taken from the request.
			if (departmentID == null) {
				departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			}
			for (int l = 0; l < idLength; l++) {
				// Every id must parse as a long; a bad entry throws before that account is
				// processed.
				Long accId = new Long(id[l]);
				// One JSON object carries the ids and the request into deleteAccount and collects
				// contact_info_id, postal_add_id and account_name; it is reused and overwritten
				// for each sub account below.
				JSONObject json = new JSONObject();
				json.put("account_id", accId);
				json.put("department_id", departmentID);
				json.put("request_obj", request);
				json.put("delete_type", deleteType);
				json = getContactInfoIDNPostalAddID(json);

				// Holds the ChildAccount ids from getAccNSubAccInHashMap, so only sub accounts
				// linked to this department are ever deleted along with their parent.
				Long[] accParentChildMap 	= getAccountNSubACIds(accId, departmentID);
				int len 					= accParentChildMap.length;
				
				//Check if it is a sub account.
				Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accId, QueryConstants.EQUAL);
				Long subAccId = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
				// For a sub account the map is built from its parent and lists its siblings, but
				// the loops over it run only for top-level accounts.
				boolean isSubAC = subAccId != null;
				if(isSubAC){					
					Criteria crit = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), subAccId, QueryConstants.EQUAL);
					Long parentId = (Long) DBUtilities.getInstance().getResultObject("SubAccount", crit, "PARENTACCOUNTID");
					// Each listed sub account overwrites parent_id, so with several in one call
					// the last parent found is returned.
					map.put("parent_id", parentId);
				}
						
				// deleteAccount returns false instead of throwing when a work order reference
				// blocks the delete. The deletes in this loop run outside any user transaction;
				// only the inactivation step below opens one.
				boolean isDeleted = deleteAccount(json);
				if(isDeleted){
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
								//To delete a sub account, we need their contact info and address info id's. so doing again below
								json.put("account_id", subACId);
								// The contact and address ids are fetched again because they
								// belong to the sub account now set as account_id.
								json = getContactInfoIDNPostalAddID(json);
								boolean isSubACDel = deleteAccount(json);
								accountName 	 = json.getString("account_name");
								//Maintaining delete account log details.
								accDetailsMap = new HashMap();
								accDetailsMap.put(subACId.toString(), accountName);
								if (isSubACDel) {
									deletedList.add(subACId);
									deleteLogInfo.add(accDetailsMap);
								} else {
									failedList.add(subACId);
									inactiveLogInfo.add(accDetailsMap);
								}
								
							}
						}
					}					
				}
				else{	//If delete fails, add to fail list, and try deleting subaccount.			
					// A parent that could not be deleted is marked failed, yet its sub accounts
					// are still tried one by one, so children can be removed while the parent
					// stays as an inactive account.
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
			// When anything failed, the failed accounts are made inactive in one user transaction,
			// rolled back and rethrown on error.
			if (failedList.size() > 0) {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				try {
				// With the privacy setting Anon_User equal to "true", setAccountInactive also
				// blanks the account's personal fields; otherwise only ISDELETED is set to true.
				String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf","Anon_User");
				if ("true".equals(isAnonUserEnabled)) {
					  setAccountInactive(failedList, departmentID);
				}
				else {
					Criteria statusCrit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), failedList.toArray(), QueryConstants.IN);
					DBUtilities.getInstance().updateColumnStatus("Customer", "ISDELETED", Boolean.TRUE, statusCrit);

				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					ServiceDeskUtil.rollback("Exception while rolling back transaction, marking accounts inactive");
					throw e;
				}
				// When any account failed, only the inactivated accounts are logged with operation
				// 2, even if others in the same call were deleted.
				logAccDetails(inactiveLogInfo, 2);
			}
			else if("noramlACCDelete".equals(deleteType)){ //If inactive list empty, log it as fully deleted.
				logAccDetails(deleteLogInfo, 3);
			}
			// Both lists hold Long ids; when the id array is empty the map is returned without
			// these keys.
			map.put("deleted_ac", deletedList);
			map.put("inactive_ac", failedList);
		}
		return map;
    }

	/**
	 * Builds, without running it, a query for the account's Customer_Requester rows whose SDUser
	 * STATUS is "ACTIVE"; deleteAccount uses it to choose which contacts to anonymize.
	 */
	public SelectQueryImpl getActiveContactsForAcc(long id) {
		SelectQueryImpl sq = new SelectQueryImpl(new Table("Customer_Requester"));
		String column1[]  = {"REQUESTER_ID"};
		String column1a[] = {"USERID"};
		Join join1 = new Join("Customer_Requester", "SDUser", column1, column1a, Join.LEFT_JOIN);
		sq.addJoin(join1);
		
		sq.addSelectColumn(Column.getColumn("Customer_Requester", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));

		Criteria contactCrit = new Criteria(Column.getColumn("Customer_Requester", "CUSTOMER_ID"), id, QueryConstants.EQUAL);
		// Testing an SDUser column after the left join drops contacts that have no SDUser row.
		contactCrit = contactCrit.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		sq.setCriteria(contactCrit);
		return sq;
	}

    /**
     * Drains the iterator into a new list in iteration order; the iterator is exhausted
     * afterwards.
     */
    private ArrayList getInArrayList(Iterator iter)
        {
          ArrayList arrayList = new ArrayList();
          while(iter.hasNext())
          {
                arrayList.add(iter.next());
            }
          return arrayList;

        }

  /**
   * Converts each element with toString, keeping order, so Long requester ids become their decimal
   * strings.
   */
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

	/**
	 * Adds the component type and definition columns to a clone of the given query, not to the
	 * argument itself, then fetches the product list through getProductListSelectQuery.
	 */
	public TreeMap getProductList(SelectQueryImpl sql1, String... varArg) throws Exception {

		SelectQueryImpl sql = (SelectQueryImpl) sql1.clone();

		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
		Criteria crit = sql.getCriteria();
		// The query must already carry criteria, which are narrowed here to components not marked
		// deleted.
		crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), Boolean.FALSE , QueryConstants.EQUAL));
		// An optional component id is OR-ed onto the whole criterion, so a component already
		// chosen stays listed even when deleted.
		if(varArg.length > 0 &&  varArg[0] != null) {
		 crit = crit.or(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), varArg[0], QueryConstants.EQUAL));
		}
		TreeMap<String, TreeMap<String,String> > pTypeProList= DBUtilities.getInstance().getProductListSelectQuery(sql, crit);
		
		return pTypeProList;
	}

	public TreeMap getProductListForContact(Long contactId) throws Exception {
		return getProductList(SelectQueryUtil.getInstance().getProductQueryForContact(contactId));

	}

	public TreeMap getProductListForContact(Long contactId, Long departmentID,String... varArg) throws Exception {
		// With an extra argument its first value is passed on as the component id to keep listed.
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
	 * Returns the CUSTOMERTYPE_ID of the account the contact belongs to, or null when no such
	 * account row is found.
	 */
	public Long getSupportPlanIDForContact(Long contactId) throws Exception
    {
    	 Table tb = new Table("Customer");
         SelectQueryImpl sql = new SelectQueryImpl(tb);
         String[] baseTableColumns0 = {"CUSTOMER_ID"};
         String[] referencedTableColumns0 = {"CUSTOMER_ID"};
         Join join0 = new Join("Customer", "Customer_Requester", baseTableColumns0,referencedTableColumns0, Join.LEFT_JOIN);
         sql.addJoin(join0);

         Column cl_1 = Column.getColumn("Customer_Requester", "REQUESTER_ID");
         // Testing a Customer_Requester column after the left join keeps only Customer rows linked
         // to this contact, so the join acts as an inner join.
         sql.setCriteria(new Criteria(cl_1,contactId,QueryConstants.EQUAL));

         Column cl1 = Column.getColumn("Customer", "CUSTOMER_ID");
         Column cl2 = Column.getColumn("Customer", "CUSTOMERTYPE_ID");

         sql.addSelectColumn(cl1);
         sql.addSelectColumn(cl2);
         DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);

        // When several rows match, the first Customer row decides the result.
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
	  * Returns contracts of the account in the department whose period covers the current time,
	  * keyed by CONTRACTID; contracts with a null name are left out because Hashtable rejects null
	  * values.
	  */
	 public Hashtable getContractList(Long customerID, Long departmentID) throws Exception {
	  	// now is read once so the from and to tests compare against the same instant.
	  	long currTime = System.currentTimeMillis();
	  	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTRInfo"));
	  	
		String[] joinCol11a = {"CONTRACTINFOID"};
		String[] joinCol12a = {"CONTRACTINFOID"};
		Join join1a = new Join("ServiceCTRInfo","ServiceCTR_Ref",joinCol11a,joinCol12a,Join.LEFT_JOIN);
		sqi.addJoin(join1a);
	  	
		String[] joinCol11 = {"CONTRACTID"};
		String[] joinCol12 = {"CONTRACTID"};
		Join join1 = new Join("ServiceCTR_Ref","ServiceCTR",joinCol11,joinCol12,Join.LEFT_JOIN);
		sqi.addJoin(join1);
		
		String[] joinCol22 = {"CONTRACTINFOID"};
		Join join2 = new Join("ServiceCTRInfo","ServiceCTR_Product",joinCol11a,joinCol22, Join.LEFT_JOIN);
		sqi.addJoin(join2);
		
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","CONTRACTID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","CONTRACTNAME"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","CUSTOMER_ID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR","DEPARTMENTID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref","*"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","CONTRACTINFOID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","FROM_DATE"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","TO_DATE"));
	  	
		Criteria crit = new Criteria(Column.getColumn("ServiceCTR","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
		
		crit = crit.and(new Criteria(Column.getColumn("ServiceCTR","DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
		
		// The period test is FROM_DATE at or before now and TO_DATE at or after now or unset; a
		// contract that began an hour ago with no TO_DATE is listed, while one starting tomorrow
		// is not.
		Criteria toCrit = new Criteria(Column.getColumn("ServiceCTRInfo","TO_DATE"),new Long(currTime),QueryConstants.GREATER_EQUAL);
				toCrit = toCrit.or(new Criteria(Column.getColumn("ServiceCTRInfo","TO_DATE"),null,QueryConstants.EQUAL));
		Criteria fromCrit = new Criteria(Column.getColumn("ServiceCTRInfo","FROM_DATE"),new Long(currTime),QueryConstants.LESS_EQUAL);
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
			
			if(row.get("CONTRACTNAME")!=null){
				  contname = (String)row.get("CONTRACTNAME"); 
				  contact.put(cont_id,contname);
			  }
		}
	  		
		return contact;
	  }

	/**
	 * Returns the DEPARTMENTID of every Department_Account row of the account.
	 */
	public Vector getCustomerDepartments(Long accID) throws Exception {

		Criteria crit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID, QueryConstants.EQUAL);
		Vector deptID = DBUtilities.getInstance().getResultVector("Department_Account", crit, "DEPARTMENTID");
		return deptID;
	}

	/**
	 * Returns the account of a requester through Customer_Requester, or null when the requester
	 * has none.
	 */
	public Long getCustomerID(Long userID) throws Exception {

		Criteria crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), userID, QueryConstants.EQUAL);
		Long accID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", crit, "CUSTOMER_ID");
		return accID;
	}

	/**
	 * Links the new account, and its parent when it is a sub account, to every department in
	 * depVector when both ids are given, or in reqOldDep when only the new id is. Missing links
	 * get default topic groups, and the sales rep of each account is imported per department; the
	 * rows are persisted by one add at the end.
	 */
	public void importRelatedAccounts(Long oldAccID, Long newAccID, Vector depVector, Vector reqOldDep) throws Exception {
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

		// parentID is non-null only when the new account is a sub account.
		Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), newAccID, QueryConstants.EQUAL);
		Long parentID = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");

		Criteria acccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), newAccID, QueryConstants.EQUAL);
		if(newAccID!=null && oldAccID!=null)
		{
			for (int j = 0; j < depVector.size(); j++) {
				String depStr = depVector.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), QueryConstants.EQUAL);
				Criteria crit = acccri.and(depcri);
				Long dep_accID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit, "DEPARTMENT_ACCOUNTID");

				// Existing links are detected first, so a department already linked adds no
				// duplicate row.
				if (dep_accID == null) {
					Row r_acc_dept = new Row("Department_Account");
					r_acc_dept.set("DEPARTMENTID", new Long(depStr));
					r_acc_dept.set("ACCOUNTID", newAccID);
					dobj.addRow(r_acc_dept);
					// Only a top-level account gets the topic group row; for a sub account the
					// parent's link receives it below.
					if (parentID == null) {
						Row tg_row = new Row("Account_TopicGroup");
						tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
						tg_row.set("TOPICGROUPID", new Long(-1));
						dobj.addRow(tg_row);
					}
				}
				// The parent of a sub account is linked to the department as well, with its own
				// default topic group and a sales rep import, when it lacks that link.
				if (parentID != null) {

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, QueryConstants.EQUAL);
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
				importRelatedSalesRep(newAccID, new Long(depStr));
			}
		}
		// With no old account, the departments come from reqOldDep instead of depVector.
		if(newAccID!=null && oldAccID==null)
		{
			for (int j = 0; j < reqOldDep.size(); j++) {
				String depStr = reqOldDep.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), QueryConstants.EQUAL);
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

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, QueryConstants.EQUAL);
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
		// Every queued row is persisted in one add; nothing is written before this point except
		// what the sales rep imports write themselves.
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
	}
	
	/**
	 * Links one account to a department when not already linked. A top-level account gets a
	 * default topic group; a sub account instead has its parent linked too, with topic group and
	 * sales rep import, when the parent lacks that link.
	 */
	public void importAccountAndSubAccount(Long accID, Long departmentID) throws Exception {
		Criteria deptCrit1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID, QueryConstants.EQUAL);
		Criteria deptCrit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		Criteria deptCrit = deptCrit1.and(deptCrit2);
		// Any existing link ends the method at once, with no rows and no sales rep changes.
		Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("Department_Account", deptCrit, "ACCOUNTID");
		if (deptUserCheck == null) {
			DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row r_acc_dept = new Row("Department_Account");
			r_acc_dept.set("DEPARTMENTID", departmentID);
			r_acc_dept.set("ACCOUNTID", accID);
			dobj.addRow(r_acc_dept);
			Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accID, QueryConstants.EQUAL);
			// A non-null parent id means the account is a sub account.
			Long parentID = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
			if (parentID == null) {
				Row tg_row = new Row("Account_TopicGroup");
				tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
				tg_row.set("TOPICGROUPID", new Long(-1));
				dobj.addRow(tg_row);
			}else{
				Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, QueryConstants.EQUAL);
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
			// The account's own sales rep import runs after this add, so the newly stored
			// department is among the departments it reads.
			ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
			importRelatedSalesRep(accID, departmentID);
		}
	}

	/**
	 * For a top-level account, links it and every one of its sub accounts to the department where
	 * a link is missing. Nothing happens when the given id is itself a sub account.
	 */
	public void importCustomerToDepartment(Long departmentID, Long custID) throws Exception {
				Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, QueryConstants.EQUAL);
				Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");

				if (issubacc == null) {
					Criteria crit1 = new Criteria(Column.getColumn("SubAccount", "PARENTACCOUNTID"), custID, QueryConstants.EQUAL);
					Vector subaccVec = DBUtilities.getInstance().getResultVector("SubAccount", crit1, "SUBACCOUNTID");
					// The account's own id joins its sub account ids so one loop handles parent
					// and children alike.
					subaccVec.add(custID);
					DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					for (int i = 0; i < subaccVec.size(); i++) {
						String val = subaccVec.get(i).toString();

						Criteria crit2 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), new Long(val), QueryConstants.EQUAL);
						Vector deptID = DBUtilities.getInstance().getResultVector("Department_Account", crit2, "DEPARTMENTID");
						logger.log(Level.INFO, " DepartmentID in DB : " + deptID);
						logger.log(Level.INFO, " DepartmentID in Cache : " + departmentID);
						// Accounts already in the department are skipped, and so is every account
						// when departmentID is null.
						if (deptID != null && departmentID != null && !deptID.contains(departmentID)) {
							Row r_acc_dept = new Row("Department_Account");
							r_acc_dept.set("DEPARTMENTID", departmentID);
							r_acc_dept.set("ACCOUNTID", new Long(val));
							dobj.addRow(r_acc_dept);

							// Ids are compared as strings, so only the top-level account receives
							// the topic group row.
							if (val.equals(custID.toString())) {
								Row tg_row = new Row("Account_TopicGroup");
								tg_row.set("DEPARTMENT_ACCOUNTID", r_acc_dept.get("DEPARTMENT_ACCOUNTID"));
								tg_row.set("TOPICGROUPID", new Long(-1));
								dobj.addRow(tg_row);
							}
							// Each newly linked account also brings its sales rep into its stored
							// departments.
							importRelatedSalesRep(new Long(val), departmentID);
						}
					}
					ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
				}
	}
	
	/**
	 * Passes null old and new account ids, which makes the four-argument overload look up the
	 * user's own account.
	 */
	public void importRelatedAccounts(Long userID, Long departmentID) throws Exception {
		importRelatedAccounts(null, null, userID, departmentID);
	}

	/**
	 * Brings a user and their account into a department: drops HelpDeskCrew rows when the user is
	 * no SupportRep elsewhere, makes the user a Contact there, gives login users guest roles in
	 * their other departments, links the account and parent to the relevant departments, indexes
	 * each new link and imports the sales rep.
	 */
	public void importRelatedAccounts(Long oldAccID, Long newAccID, Long userID, Long departmentID) throws Exception {
		DataObject dobj = null;

		// With both ids null the user's current account serves as both old and new; if the user
		// has none, both stay null.
		if (oldAccID == null && newAccID == null) {
			oldAccID = getCustomerID(userID);
			newAccID = oldAccID;
		}

		dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		// helpdeskID is found only when the user is a SupportRep in some other department.
		Criteria helpdeskcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
		Criteria helpdeskcrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL);
		Criteria helpdeskcrit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.NOT_EQUAL);
		Criteria helpdeskcrit4 = helpdeskcrit1.and(helpdeskcrit2);
		Criteria helpdeskcrit5 = helpdeskcrit4.and(helpdeskcrit3);
		Long helpdeskID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", helpdeskcrit5, "USERID");
		// When no such row exists, every HelpDeskCrew row naming the user as technician is deleted
		// at once.
		if (helpdeskID == null) {
			Criteria helpdeskcrit = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(helpdeskcrit);
		}

		Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
		Criteria crit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
		Criteria crit4 = crit2.and(crit3);
		// deptID lists every department the user belongs to, since only crit2 is used; crit4 is
		// kept for the update further down.
		Vector deptID = DBUtilities.getInstance().getResultVector("DepartmentUser", crit2, "DEPARTMENTID");
		
		Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
		// A non-null result means the user has a login row, which decides whether roles are
		// assigned.
		Long loginuserID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "USER_ID");
		DataObject depguestroleDO = null;

		// A user not yet in the department gets a Contact row, plus guest roles when they can log
		// in; a user already there has USERTYPE set to Contact for that department.
		if (deptID != null && departmentID != null && !deptID.contains(departmentID)) {
			Row r_user_dept = new Row("DepartmentUser");
			r_user_dept.set("DEPARTMENTID", departmentID);
			r_user_dept.set("USERTYPE", "Contact");
			r_user_dept.set("USERID", userID);
			dobj.addRow(r_user_dept);
			if (loginuserID != null) {
				depguestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(r_user_dept.get("DEPARTMENTUSERID"));
				dobj.merge(depguestroleDO);
			}
		} else {
			DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", "Contact", crit4);
		}

		Vector reqOldDep = UserUtil.getInstance().getUserDepartments(new Long(userID.longValue()));
		// For a login user, the roles in each other department are deleted at once and guest roles
		// are queued on dobj, so after the add the user holds only guest roles outside the target
		// department.
		if (loginuserID != null) {
			if (reqOldDep != null && reqOldDep.size() > 0) {
				for (int i = 0; i < reqOldDep.size(); i++) {
					Long dep_ID = new Long(reqOldDep.get(i).toString());
					if (!(dep_ID.equals(departmentID))) {
						Criteria crit11 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
						Criteria crit12 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), dep_ID, QueryConstants.EQUAL);
						Criteria crit13 = crit11.and(crit12);
						Long depuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit13, "DEPARTMENTUSERID");
						Criteria crit14 = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), depuserID, QueryConstants.EQUAL);
						ResourcesUtil.getInstance().getPersistenceRemote().delete(crit14);
						DataObject guestroleDO = ServiceDeskUtil.getInstance().associateGuestRoles(depuserID);
						dobj.merge(guestroleDO);
					}
				}
			}
		}

		Vector oldAccDep = new Vector();
		Vector depVector = new Vector();
		// depVector keeps the account's departments that the user also belongs to, plus the
		// target: account in {1,2,3}, user in {2,3,4} and target 5 give {2,3,5}.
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
		
		// parentID is non-null when the new account is a sub account; the parent then receives the
		// topic group rows.
		Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), newAccID, QueryConstants.EQUAL);
		Long parentID = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");

		Criteria acccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), newAccID, QueryConstants.EQUAL);
		// Same linking as the other importRelatedAccounts overload, but the sales rep is imported
		// once after the add instead of per department.
		if(newAccID!=null && oldAccID!=null)
		{
			for (int j = 0; j < depVector.size(); j++) {
				String depStr = depVector.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), QueryConstants.EQUAL);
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

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, QueryConstants.EQUAL);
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
		// Reached when the caller supplied a new account without an old one; the user's
		// departments are then used directly.
		if(newAccID!=null && oldAccID==null)		{
			for (int j = 0; j < reqOldDep.size(); j++) {
				String depStr = reqOldDep.get(j).toString();
				Criteria depcri = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),new Long(depStr), QueryConstants.EQUAL);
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

					Criteria parentacccri = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), parentID, QueryConstants.EQUAL);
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
		
	

		// User, role, link and topic group rows are all persisted by this one add.
		ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
		// Only links created by this call are in dobj, so each one is sent to the index as an Add
		// for its department.
		Iterator it1 = dobj.getRows("Department_Account");
		while (it1.hasNext()) {
			Row r1 = (Row) it1.next();
			Long deptId = (Long) r1.get("DEPARTMENTID");
			Long primaryId = (Long) r1.get("ACCOUNTID");
			ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", primaryId, deptId);
		}
		// The sales rep import runs for the parent when the account is a sub account, otherwise
		// for the account itself.
		if (parentID != null) {
			importRelatedSalesRep(parentID, departmentID);
		} else {
			importRelatedSalesRep(newAccID, departmentID);
		}

	}

    /**
     * Maps the top-level account, which is the given one or its parent, to "ParentAccount" and
     * each of its sub accounts linked to the department to "ChildAccount"; a null id gives an
     * empty map. For sub account 7 under parent 3 with siblings 7 and 8 in the department, the
     * result is {3: ParentAccount, 7: ChildAccount, 8: ChildAccount}.
     */
    public HashMap getAccNSubAccInHashMap(Long accID,Long departmentID)throws Exception{
        HashMap parentNChildMap = new HashMap();
        if(accID != null){
            Long parentAccID = null;
            Criteria suba = new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),accID,QueryConstants.EQUAL);
            // The lookup returns PARENTACCOUNTID, so a non-null value is the parent's id, not a
            // flag.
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
                Join join1 = new Join("Customer","Department_Account",baseTableColumns1,referencedTableColumns1,Join.LEFT_JOIN);
                sqImpl.addJoin(join1);
                String [] baseTableColumns3 = new String[]{"CUSTOMER_ID"};
                String [] referencedTableColumns3 = new String[]{"SUBACCOUNTID"};
                Join join3 = new Join("Customer","SubAccount",baseTableColumns3,referencedTableColumns3,Join.LEFT_JOIN);
                sqImpl.addJoin(join3);
                Column col1 = Column.getColumn("Customer", "CUSTOMER_ID");
                sqImpl.addSelectColumn(col1);
                // A non-null SUBACCOUNTID after the left join keeps only Customer rows that are
                // sub accounts of parentAccID in this department.
                Criteria crit1 = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"),null,QueryConstants.NOT_EQUAL);
                crit1 = crit1.and(new Criteria(Column.getColumn("SubAccount","PARENTACCOUNTID"),parentAccID,QueryConstants.EQUAL));
                crit1 = crit1.and(new Criteria(Column.getColumn("Department_Account","DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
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
            // The parent entry is put after the children, so it always ends up in the map even
            // when no sub account matched.
            parentNChildMap.put(parentAccID, "ParentAccount");
        }
        return parentNChildMap;
    }

    /**
     * Delegates with no manageViews flag, so the stored view order is tried first.
     */
    public TreeMap getDefaultViews(HttpServletRequest request)throws Exception{
        TreeMap viewList = getDefaultViews(request, null);
        return viewList;
    }

    
    /**
     * Builds the account view list for technicians; other user types, or a session without
     * userType, get an empty map.
     */
    public TreeMap getDefaultViews(HttpServletRequest request, String manageViews)throws Exception{
    	SDResourceBundle bnd = new SDResourceBundle(request);
    	Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        TreeMap viewList = new TreeMap(new CompareImpl());
        String userType = (String)request.getSession().getAttribute("userType");
        if(userType != null && userType.equals("Technician")) {
            // Without a flag the reordered views for id 8 are loaded; manageViews "false" skips
            // them, leaves the map empty and so gets the built-in list below.
            if(manageViews == null ){
                viewList = ServiceDeskUtil.getInstance().getReOrderedViewsAsTree(request, new Long(8), departmentID);
            }
            // The built-in entries are used when manageViews is "true" or nothing was loaded;
            // their keys are the view names getSelectQuery recognises, and GROUPOPT1 carries the
            // group label.
            if("true".equals(manageViews) || viewList.size() < 1){
                viewList.put("GROUPOPT1", bnd.getString("sdp.accounts.customview.accountviews"));
                viewList.put("All_Accounts", bnd.getString("sdp.accounts.customview.allaccounts"));
                viewList.put("Recent_Accounts",bnd.getString("sdp.accounts.customview.recentaccounts"));
                // The contract view is offered only when the Contracts module is enabled.
                if(ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")){
                	viewList.put("Accounts_Contract",bnd.getString("sdp.accounts.customview.accountswithcontract"));
                }
                viewList.put("Accounts_Subaccount",bnd.getString("sdp.accounts.customview.accountswithsubacc"));
                viewList.put("Active_Accounts",bnd.getString("scp.accounts.customView.activeAccount"));
                viewList.put("Inactive_Accounts",bnd.getString("scp.accounts.customView.inactiveAccount"));
                // Saved filters for id 8 are merged into the same map after the built-in entries.
                viewList = ServiceDeskUtil.getInstance().getFiltersAsTree(new Integer(8), request, viewList);
            }
        }
        return viewList;
    }
    
    /**
     * Returns the ids of top-level accounts linked to the department, inner-joined to
     * Department_Account and without any ISDELETED test, in the order the query returns them.
     */
    public Vector getPrimaryCompanyAsVector(Long departmentID)throws Exception{
        Table tb = new Table("AaaOrganization");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        String [] baseTableColumns1 = new String[]{"ORG_ID"};
        String [] referencedTableColumns1 = new String[]{"CUSTOMER_ID"};
        String [] referencedTableColumns2 = new String[]{"SUBACCOUNTID"};
        Join join1 = new Join("AaaOrganization", "Customer",baseTableColumns1, referencedTableColumns1, Join.INNER_JOIN);
        sqImpl.addJoin(join1);
        Join join2 = new Join("AaaOrganization", "SubAccount",baseTableColumns1,referencedTableColumns2,Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        String [] baseTableColumns3 = new String[]{"CUSTOMER_ID"};
        String [] referencedTableColumns3 = new String[]{"ACCOUNTID"};
        Join join3 = new Join("Customer","Department_Account",baseTableColumns3,referencedTableColumns3,Join.INNER_JOIN);
        sqImpl.addJoin(join3);
        Column col1 = Column.getColumn("AaaOrganization", "ORG_ID");
        Column col2 = Column.getColumn("AaaOrganization", "NAME");
        sqImpl.addSelectColumn(col1);
        sqImpl.addSelectColumn(col2);
        // A null SUBACCOUNTID after the left join excludes sub accounts.
        Criteria crit1 = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"),null,QueryConstants.EQUAL);
        crit1 = crit1.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),departmentID,QueryConstants.EQUAL));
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
     * Returns ManagerId and ManagerName, the FIRST_NAME of the account's sales rep; without a rep
     * only ManagerName is set, to "".
     */
    public Hashtable getManagerNameForAccount(Long accID)throws Exception{
		String name = "";
		Hashtable salesRepDetails = new Hashtable();
		Criteria c1 = new Criteria(Column.getColumn("Customer_Salesrep", "CUSTOMER_ID"), accID, QueryConstants.EQUAL);
		Long salesRepID = (Long)DBUtilities.getInstance().getResultObject("Customer_Salesrep",c1, "SALESREP_ID");
		// ManagerId is put only when found because Hashtable rejects null values.
		if(salesRepID != null){
			salesRepDetails.put("ManagerId", salesRepID);
			Criteria c2 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), salesRepID, QueryConstants.EQUAL);
			name = (String)DBUtilities.getInstance().getResultObject("AaaUser",c2, "FIRST_NAME");
		}
		salesRepDetails.put("ManagerName", name);
		return salesRepDetails;
	}
    
    /**
     * Makes the account's sales rep an AccountManager in every department stored for the account.
     * A missing DepartmentUser row is created, an existing one is retyped, and a rep with a login
     * gets the SCPSalesRep role on that department user.
     */
    public void importRelatedSalesRep(Long accID,Long departmentID)throws Exception{
    	
    	Hashtable salesRepDetails = getManagerNameForAccount(accID);
    	Long salesRepID = (Long)salesRepDetails.get("ManagerId");
    	// Nothing happens when the account has no sales rep.
    	if(salesRepID != null && !"".equals(salesRepID)){
    		Criteria man_crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), salesRepID, QueryConstants.EQUAL);
    		// Departments come from the stored Department_Account rows, so links still waiting on
    		// an unpersisted DataObject are not seen.
    		Vector acc_depID=getInstance().getCustomerDepartments(accID);
    		if(acc_depID != null && acc_depID.size() > 0){
    			Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), salesRepID, QueryConstants.EQUAL);
    			Long loginuserID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin",logincrit, "USER_ID");
    			DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    			for(int i=0;i<acc_depID.size();i++){
    				Long deptID = new Long(acc_depID.get(i).toString());
    				Criteria depcri = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"),deptID,QueryConstants.EQUAL);
    				Criteria crit = man_crit.and(depcri);
    				// A null result means the rep is not yet a member of that department.
    				Long dep_userID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",crit, "DEPARTMENTUSERID");
    				if(dep_userID == null){
    					Row r_user_dept = new Row("DepartmentUser");
    					r_user_dept.set("DEPARTMENTID",deptID);
    					r_user_dept.set("USERTYPE","AccountManager");
    					r_user_dept.set("USERID", salesRepID);
    					dobj.addRow(r_user_dept);
                        if(loginuserID != null){
                            dobj = associateSalesRepRoles(dobj, r_user_dept.get("DEPARTMENTUSERID"));
                        }
    				}
    				else {
    					// The retype is written immediately, separate from the rows gathered on
    					// dobj.
    					DBUtilities.getInstance().updateColumnStatus("DepartmentUser","USERTYPE","AccountManager",crit);
                        if(loginuserID != null){
                            dobj = associateSalesRepRoles(dobj, dep_userID);
                        }
    				}
    			}
    			// New department users and role rows are persisted together in one add after the
    			// loop.
    			ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
    		}
    	}
    }
    /**
     * Adds a User_DepartmentRoles row that gives the department user the role named SCPSalesRep,
     * looked up by NAME in AaaRole; the row is only queued on depDO, not persisted.
     */
    private DataObject associateSalesRepRoles(DataObject depDO,Object deptuserID)throws Exception{
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL, false);
        Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");


        Row dep_role = new Row("User_DepartmentRoles");
        dep_role.set("DEPARTMENTUSERID", deptuserID);
        dep_role.set("ROLEID",roleID);
        depDO.addRow(dep_role);
        return depDO;
    }

    /**
     * Merges every other user in vec into userID: department memberships the duplicate has and
     * userID lacks are moved to userID along with the duplicate's accounts, then ownership in work
     * orders, tasks, charges, filters, reports and reply templates is reassigned, and the
     * duplicate's email fields are blanked. Always returns the same fixed message.
     */
    public String reconcileDuplicateEmail(Vector vec,Long userID) throws Exception{
    	String value = "Duplicate Email is now corrected";
    	Long user = null;
    	if(vec != null && vec.size() > 0){
    		for(int i=0; i < vec.size(); i++ ){
        		user = (Long)vec.get(i);
        		// userID itself may be in vec and is skipped.
        		if(!user.equals(userID)){
        			//for Assigning Different DepartmentID
        			Criteria c1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), user, QueryConstants.EQUAL);
        			// vect1 holds the duplicate's departments and vect2 the target user's.
        			Vector vect1 = DBUtilities.getInstance().getResultVector("DepartmentUser",c1, "DEPARTMENTID");
        			
        			Criteria c2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
        			Vector vect2 = DBUtilities.getInstance().getResultVector("DepartmentUser",c2, "DEPARTMENTID");
        			Long deptID = null;
        			if(vect1 != null && vect1.size() > 0){
        				for(int j=0; j<vect1.size(); j++){
        					deptID = (Long)vect1.get(j);
        					// vect2 is read once per duplicate, so departments moved in this loop
        					// are not rechecked against it.
        					if(!vect2.contains(deptID)){
        						Criteria c3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, QueryConstants.EQUAL);
        						Criteria c4 = c1.and(c3);
        						
        						Long deptUserID = (Long)DBUtilities.getInstance().getResultObject("DepartmentUser",c4, "DEPARTMENTUSERID");
        						Criteria c5 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"), deptUserID, QueryConstants.EQUAL);
        						// The duplicate's DepartmentUser row is reassigned to userID
        						// rather than copied, keeping its DEPARTMENTUSERID.
        						DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERID", userID, c5);
        						// Import the duplicate user's accounts into the department
        						
        						Criteria c6 = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), user, QueryConstants.EQUAL);
    							Long accID = (Long)DBUtilities.getInstance().getResultObject("Customer_Requester",c6, "CUSTOMER_ID");
    							// The duplicate's own account is linked into the moved department
    							// through importAccountAndSubAccount.
    							if(accID != null){
    								importAccountAndSubAccount(accID,deptID);
    							}
    							Long accmgrccID = null;
    							Criteria c7 = new Criteria(Column.getColumn("Customer_Salesrep", "SALESREP_ID"), user, QueryConstants.EQUAL);
    							// Accounts the duplicate manages as sales rep are linked into that
    							// department too.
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
            
           		// These reassignments run for every duplicate, whether or not any department was
           		// moved.
           		Criteria crit1 = new Criteria(Column.getColumn("WorkOrder","REQUESTERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("WorkOrder", "REQUESTERID", userID, crit1);
        		Criteria crit2 = new Criteria(Column.getColumn("WorkOrder","CREATEDBYID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("WorkOrder", "CREATEDBYID", userID, crit2);
        		Criteria crit3 = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("WorkOrderStates", "OWNERID", userID, crit3);
        		Criteria crit4 = new Criteria(Column.getColumn("RequestCharges","OWNERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("RequestCharges", "OWNERID", userID, crit4);
        		Criteria crit5 = new Criteria(Column.getColumn("TaskDetails","OWNERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("TaskDetails", "OWNERID", userID, crit5);
        		Criteria crit6 = new Criteria(Column.getColumn("CustomFilter_Details","OWNERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("CustomFilter_Details", "OWNERID", userID, crit6);
        		
        		// The SWorkOrder tables receive the same requester and owner reassignment as the
        		// WorkOrder ones.
        		Criteria crit9 = new Criteria(Column.getColumn("SWorkOrder","REQUESTERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("SWorkOrder", "REQUESTERID", userID, crit9);
        		Criteria crit10 = new Criteria(Column.getColumn("SWorkOrderStates","OWNERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("SWorkOrderStates", "OWNERID", userID, crit10);
        		
        		Criteria crit11 = new Criteria(Column.getColumn("CustomReport_Folder","OWNERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("CustomReport_Folder", "OWNERID", userID, crit11);
        		Criteria crit12 = new Criteria(Column.getColumn("ReplyTemplate","CREATEDBY"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("ReplyTemplate", "CREATEDBY", userID, crit12);
        		Criteria crit13 = new Criteria(Column.getColumn("CustomReport_Details","OWNERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("CustomReport_Details", "OWNERID", userID, crit13);
        		// The duplicate's second email is blanked in SDUser.
        		Criteria crit14 = new Criteria(Column.getColumn("SDUser","USERID"), user, QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("SDUser","SECONDEMAILID" ,"" , crit14);
        		
        		Criteria crit15 = new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),user,QueryConstants.EQUAL);
        		// The duplicate's contact email is blanked too, so the address is no longer shared
        		// with userID.
        		Long contactinfoID = (Long)DBUtilities.getInstance().getResultObject("AaaUserContactInfo",crit15,"CONTACTINFO_ID");
        		Criteria crit16 = new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),contactinfoID,QueryConstants.EQUAL);
        		DBUtilities.getInstance().updateColumnStatus("AaaContactInfo","EMAILID",""  ,crit16);
        		}
        	}
    	}
        return value;
    }
    
    /**
     * Builds one Hashtable of display values per account id between the 1-based positions
     * startIndex and lastIndex, capped at the list size, skipping ids whose account lookup returns
     * nothing. accTotalCount on the request always holds the full list size, 0 for a null list.
     */
    public Vector getAccountSearchVector(ArrayList parentIDs, int startIndex, int lastIndex, HttpServletRequest request) throws Exception{
		Vector vec = new Vector();
		int totalCount = 0;
		if(parentIDs!=null)
		{
		totalCount = parentIDs.size();
		int lastCount = lastIndex;
		// With 25 ids, startIndex 11 and lastIndex 30, lastCount becomes 25 and the loop reads
		// list indexes 10 to 24.
		if (totalCount < lastIndex)
			lastCount = totalCount;
		for (int i=startIndex-1;i<lastCount;i++)
		{
			Hashtable reqHT = new Hashtable();
			Long orgID = new Long(parentIDs.get(i).toString());
			System.out.println("orgID "+orgID);
			// getCustomerDOForHeaderSearch loads the account whatever its status, so inactive
			// accounts appear with IsDeleted true.
			DataObject customerDO = getCustomerDOForHeaderSearch(orgID);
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
                // A SubAccount alias in the result marks a sub account and supplies its parent id.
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
					// The time zone name is read from the tzone alias only when the account has a
					// TIMEZONE_ID.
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
				// Hashtable rejects null values, so each key is added only when its value is
				// non-null: an account without a cinfo alias gets mail "", while a contact row
				// with a null EMAILID leaves the mail key out.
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
		request.setAttribute("accTotalCount", totalCount);
		return vec;
	}
    
    /**
     * Starts from the RECENT_ALL_ACCOUNT query for the account in the department, replaces its
     * sort by LASTUPDATED with a descending sort on CREATEDTIME, applies Range(1, 5) and adds the
     * description column before building the table model.
     */
    public CVTableModelImpl getAccRecentRequestModel(Long custID,Long departmentID) throws Exception {
        CVTableModelImpl model = null;
        HashMap ht = new HashMap();
        ht.put("CUSTOMERID", custID);
        String select = "RECENT_ALL_ACCOUNT";
        SelectQuery sq = SelectQueryUtil.getInstance().getSelectQuery(select, ht,departmentID);
        Column lastUpdColumn = Column.getColumn("wo", "LASTUPDATED", "LastUpdatedTime");
        SortColumn sc = new SortColumn(lastUpdColumn, false);
        // Removal relies on a SortColumn built with the same column and direction as the one the
        // query holds.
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
        
    Criteria cr = new Criteria(Column.getColumn("Account_DomainName","ACCOUNTID"), custID, QueryConstants.EQUAL);
    DataObject domainDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Account_DomainName",cr);        
    return domainDO;
        
    }

    /**
     * Returns the account that owns the trimmed domain name, or null for null or "" input; unlike
     * getAccountsFormDomains, the name is not lower-cased here.
     */
    public Long getAccountFormDomain(String domainName) throws Exception {
        Long accID = null;
        logger.log(Level.INFO, "domainName for the domainName " + domainName);
        if (domainName != null && !"".equals(domainName)) {
            domainName = domainName.trim();
            Criteria cr = new Criteria(Column.getColumn("Account_DomainName", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
            accID = (Long) DBUtilities.getInstance().getResultObject("Account_DomainName", cr, "ACCOUNTID");
        }
        logger.log(Level.INFO, "accID for the domainName " + accID);
        return accID;
    }

    /**
     * Returns the ACCOUNTID of every domain row matching any of the names; null or empty input
     * gives an empty vector.
     */
    public Vector getAccountsFormDomains(String[] domainNames) throws Exception {
        Vector accVec = new Vector();
        if (domainNames != null && domainNames.length > 0) {
            for (int i = 0; i < domainNames.length; i++) {
                String str = domainNames[i];
                // Names are trimmed and lower-cased in place, so the caller's array changes too.
                domainNames[i] = str.trim().toLowerCase();
            }
            Criteria cr = new Criteria(Column.getColumn("Account_DomainName", "DOMAINNAME"), domainNames, QueryConstants.IN, false);
            accVec = DBUtilities.getInstance().getResultVector("Account_DomainName", cr, "ACCOUNTID");
        }
        logger.log(Level.INFO, "accVec for the domainNames " + accVec);
        return accVec;
    }

    /**
     * Links a requester to an account found by the domain of their email address, optionally
     * creating the account, then notifies and imports the user and account into the department.
     * Every failure after the domain checks is logged and swallowed.
     */
    public void associateAccount(Long userID, String trimFromAddress, Long departmentID) throws Exception {
        int index = trimFromAddress.indexOf("@");
        String domainName = trimFromAddress.substring(index + 1, trimFromAddress.length());
        ServiceDeskUtil sUtil = ServiceDeskUtil.getInstance();
        if (domainName != null && !"".equals(domainName)) {
            Hashtable excludeDomains = sUtil.getExcludeDomainList();
            // Domains found among the values of the exclusion table end the method without
            // linking.
            if (excludeDomains.containsValue(domainName)) {
                logger.log(Level.INFO, " domain name is in exluded list, hence not associating the contact to account. " + domainName);
                return;
            }
        } else {
            logger.log(Level.INFO, " Auto acccount association is not possible, DomainName is null");
            return;
        }
        boolean associateAcc = false;
        Long accID = null;
        boolean newAccount = false;
        // Without auto assignment switched on nothing is linked or imported.
        associateAcc = sUtil.getAutoAccountAssign();
        logger.log(Level.INFO, "associateAcc in associateAccount " + associateAcc);
        try {
            if (associateAcc) {
                accID = getAccountFormDomain(domainName);
                // With no account for the domain, one is created only when auto addition is
                // enabled; newAccount records that for the notification.
                if (accID == null) {
                    boolean autoAccAddition = sUtil.getAutoAccountAddition();
                    logger.log(Level.INFO, "autoAccAddition in associateAccount " + autoAccAddition);
                    if (autoAccAddition) {
                        accID = sUtil.addAccountForDomain(domainName, departmentID);
                        newAccount = true;
                    }
                }
                if (accID != null) {
                    logger.log(Level.INFO, "Inside associating account in associateAccount " + accID);
                    DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    // The link is persisted on its own before the notification is built, so a
                    // notification failure does not undo it.
                    Row r_custUser = new Row("Customer_Requester");
                    r_custUser.set("CUSTOMER_ID", accID);
                    r_custUser.set("REQUESTER_ID", userID);
                    dobj1.addRow(r_custUser);
                    ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
                    // Title and content come from the AutoAssociation_Notify templates filled with
                    // the values loaded for this user and department.
                    SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("AutoAssociation", userID, departmentID);
                    DataObject dObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
                    String title = NotificationStringParser.getInstance().getSubjectConfiguration("AutoAssociation_Notify", departmentID);
                    title = NotificationStringParser.getInstance().getNotificationString(dObject, title);
                    String content = null;
                    if (newAccount) {
                        content = NotificationStringParser.getInstance().getContentConfiguration("AutoAssociation_Notify", departmentID);
                        content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null);
                    } else {
                        content = NotificationStringParser.getInstance().getContentConfiguration("AutoAssociation_Notify", departmentID);
                        content = NotificationStringParser.getInstance().getNotificationString(dObject, content, null, null);
                    }
                    notifyAutoAssign(title, content);
                }
                // The import runs even when no account was found, bringing the user into the
                // department.
                importRelatedAccounts(userID, departmentID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception occured while auto associating contact to account.");
            e.printStackTrace();
        }
    }

    /**
     * When the EmailAutoAssign setting is "on" in any case, mails the title and content to the
     * users returned for the configured ESCALATETOID and records the notification; otherwise it
     * only logs. Any exception is logged at INFO and not rethrown.
     */
    public void notifyAutoAssign(String titleStr, String contentStr) throws Exception {
        logger.log(Level.INFO, "notifyAutoAssign called");
        String toAddress = null;
        String messageID = null;
        String title = titleStr;
        String content = contentStr;
        try {
            String toNotify = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoAssignNotification", "EmailAutoAssign");
            if (toNotify != null && toNotify.equalsIgnoreCase("on")) {
                String escalatedTo = ServiceDeskUtil.getInstance().getGlobalConfigValue("AutoAssignNotification", "ESCALATETOID");
                Long escToID = null;
                if (escalatedTo != null) {
                    // A missing ESCALATETOID setting leaves escToID null, which is passed on
                    // unchanged.
                    escToID = new Long(escalatedTo);
                }
                logger.log(Level.INFO, "calling escalation ID {0}", escToID);
                Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
                Enumeration en = hash.keys();
                logger.log(Level.FINE, " hash " + hash);
                while (en.hasMoreElements()) {
                    Long temp = (Long) en.nextElement();
                    if (toAddress != null) {
                        toAddress = toAddress + "," + (String) hash.get(temp);
                    } else {
                        toAddress = (String) hash.get(temp);
                    }
                }
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content, null, "text/html", null, null, null, null, null);
                NotificationFactory.getInstance().populateNotificationTable(Long.valueOf(1), null, title, content, "", messageID, toAddress);
            } else {
                logger.log(Level.INFO, "toNotify is off. No Notification send");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while notifying auto assign {0}", e);
        }
    }

    /**
     * Sets ISDELETED to statusValue for all given ids in one update.
     */
    public void updateCustomersStatus(boolean statusValue, Long[] id, HttpServletRequest request) throws Exception {
        Criteria statusCrit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), id, QueryConstants.IN);
        DBUtilities.getInstance().updateColumnStatus("Customer", "ISDELETED", Boolean.valueOf(statusValue), statusCrit);
        // With a request present, each account's name is looked up and a log entry is written with
        // operation 3, which logAccDetails words as "deleted" whatever statusValue was.
        if (request != null) {
            ArrayList accDetails = new ArrayList();
            for (int i = 0; i < id.length; i++) {
                Criteria accNameCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), id[i], QueryConstants.EQUAL);
                String accName = (String) DBUtilities.getInstance().getResultObject("AaaOrganization", accNameCrit, "NAME");
                HashMap accDetailsMap = new HashMap();
                accDetailsMap.put(id[i].toString(), accName);
                accDetails.add(accDetailsMap);
            }
            logAccDetails(accDetails, 3);
        }
    }

    /**
     * Keeps only the ids whose accounts are not marked deleted, preserving the caller's order and
     * any repeats; ids are compared as Long, so an entry given as the string "42" matches account
     * 42.
     */
    public ArrayList activeCustomersIds(ArrayList parentIDs) throws Exception {
        ArrayList modifiedArr = new ArrayList();
        ArrayList newParentIDs = new ArrayList();
        if (parentIDs != null) {
            // A null list returns an empty result without querying.
            Criteria crit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), parentIDs.toArray(), QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("Customer", "ISDELETED"), false, QueryConstants.EQUAL));
            SelectQueryImpl sq = new SelectQueryImpl(new Table("Customer"));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));
            DataObject actDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            if (actDO.isEmpty() == false) {
                Iterator it = actDO.getRows("Customer");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long custId = (Long) row.get("CUSTOMER_ID");
                    modifiedArr.add(custId);
                }
            }
            for (int i = 0; i < parentIDs.size(); i++) {
                Long id = new Long(parentIDs.get(i).toString());
                if (modifiedArr.contains(id)) {
                    newParentIDs.add(id);
                }
            }
        }
        return newParentIDs;
    }

    /**
     * Builds an ordered label-to-value map for an account: the account manager first, then the
     * department's custom field values, then the global ones.
     */
    public LinkedHashMap getCustomerFieldDetails(HashMap hMap, HttpServletRequest request) throws Exception {
        LinkedHashMap map = new LinkedHashMap();
        String custId = (String) hMap.get("CUSTOMERID");
        Long deptId = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        // A null CUSTOMERID gives a criterion on a null id.
        Criteria c = new Criteria(Column.getColumn("Customer_Salesrep", "CUSTOMER_ID"), (custId != null) ? new Long(custId) : null, QueryConstants.EQUAL);
        SDResourceBundle bnd = new SDResourceBundle(request);
        SelectQuery sqi = new SelectQueryImpl(new Table("Customer_Salesrep"));
        String[] joinCol1 = {"SALESREP_ID"};
        String[] joinCol2 = {"USER_ID"};
        Join join = new Join("Customer_Salesrep", "AaaUser", joinCol1, joinCol2, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("Customer_Salesrep", "CUSTOMER_SALESREP_ID"));
        sqi.addSelectColumn(Column.getColumn("Customer_Salesrep", "SALESREP_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sqi.setCriteria(c);
        DataObject custDO = DataAccess.get(sqi);
        if (custDO.containsTable("AaaUser")) {
            // An empty manager name is shown as "-"; the entry is present only when the join
            // returned an AaaUser row.
            String acMngr = "".equals(custDO.getFirstValue("AaaUser", "FIRST_NAME")) ? "-" : (String) custDO.getFirstValue("AaaUser", "FIRST_NAME");
            map.put(bnd.getString("sdp.accounts.viewaccount.accountmanager"), acMngr);
        }
        Long deptaccID = null;
        // The department link id is needed because department field values are keyed by it rather
        // than by the account id.
        if (custId != null && !"".equals(custId)) {
            Criteria c1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), new Long(custId), QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
            Criteria crit = c1.and(c2);
            deptaccID = (Long) DBUtilities.getInstance().getResultObject("Department_Account", crit, "DEPARTMENT_ACCOUNTID");
        }
        TreeMap UDFtreemap = new TreeMap(new CompareImpl());
        TreeMap globalUDFtreemap = new TreeMap(new CompareImpl());
        Vector udfFields = null;
        Vector globaludfFields = null;
        // For CUSTOMERID "-1" the department fields come from their definitions instead of stored
        // values.
        if (("-1").equals(custId)) {
            udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Customer_Fields", deptId);//for account
        } else if (deptaccID != null) {
            udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Customer_Fields", deptaccID.toString(), deptId);
        }
        if (udfFields != null && udfFields.size() > 0) {
            // Labels are inserted in the TreeMap's CompareImpl order, and LinkedHashMap keeps that
            // order in the result.
            UDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("Customer_Fields", udfFields, deptaccID);//Passing Department_accountid for an account
            Set set = UDFtreemap.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String cust_FieldLabel = (String) entry.getKey();
                String cust_FieldValue = (String) entry.getValue();
                map.put(cust_FieldLabel, cust_FieldValue);
            }

        }
        // Global fields are loaded with values for a known account and as bare definitions when
        // CUSTOMERID is null.
        if (custId != null) {
            globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalAccount_Fields", custId, scpConfigDeptID);
        } else {
            globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalAccount_Fields", scpConfigDeptID);
        }
        if (globaludfFields != null && globaludfFields.size() > 0) {
            globalUDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("GlobalAccount_Fields", globaludfFields, (custId != null) ? new Long(custId) : null);
            Set set = globalUDFtreemap.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String global_FieldLabel = (String) entry.getKey();
                String global_FieldValue = (String) entry.getValue();
                map.put(global_FieldLabel, global_FieldValue);
            }

        }
        return map;
    }

    /**
     * Runs a raw SQL query on a fresh connection and joins its org_id column into a
     * comma-separated string, or returns null when no rows come back; the statement, connection
     * and result set are closed in the finally block.
     */
    public String getAllIdsString(String query) throws Exception {
        // Every lower-case "like n" in the query becomes "like N" before it runs.
        query = query.replaceAll("like n", "like N");
        Statement st = null;
        ResultSet rs = null;
        Connection con = RelationalAPI.getInstance().getConnection();
        String accList = null;
        try {
            st = con.createStatement();
            rs = st.executeQuery(query);
            // With rows 5, 9 and 12 the result is "5,9,12".
            while (rs.next()) {
                if (accList == null) {
                    accList = rs.getString("org_id");
                } else {
                    accList = accList + "," + rs.getString("org_id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (st != null) {
                st.close();
            }
            if(con != null){
                con.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        return accList;
    }

    /**
     * Builds the basic product query limited to the department's components and to products of the
     * contact's account; a sub account uses its parent's products. A null contactId leaves the
     * base query's criteria as they are.
     */
    public SelectQueryImpl getProductQueryForContact(Long contactId, Long departmentID, String... varArg) throws Exception {

        SelectQueryImpl sql = SelectQueryUtil.getInstance().getBasicProductQuery();
        if (contactId != null) {
            Criteria ct1 = null;
            Criteria crit = null;
            Long accountID = null;
            // An extra argument is a work order id, and the account is then taken from
            // WorkOrder_Account instead of the contact.
            if (varArg.length > 0) {
                crit = new Criteria(Column.getColumn("WorkOrder_Account", "WORKORDERID"), Long.parseLong(varArg[0]), QueryConstants.EQUAL);
                accountID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder_Account", crit, "ACCOUNTID");
            } else {
                crit = new Criteria(Column.getColumn("Customer_Requester", "REQUESTER_ID"), contactId, QueryConstants.EQUAL);
                accountID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", crit, "CUSTOMER_ID");
            }
            logger.log(Level.INFO, " accountID {0} ", accountID);
            if (accountID != null) {
                Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), accountID, QueryConstants.EQUAL);
                Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
                if (issubacc != null) {
                    // The same SubAccount criterion is reused to fetch PARENTACCOUNTID.
                    Long parentacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
                    ct1 = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), parentacc, QueryConstants.EQUAL);
                } else {
                    ct1 = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), accountID, QueryConstants.EQUAL);
                }
            } else {
                // Without an account, -1 is used as the customer id for the product criterion.
                ct1 = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), new Long(-1), QueryConstants.EQUAL);
            }
            // ct1 is always set at this point, so the department test is always joined with it.
            Criteria crit12 = new Criteria(Column.getColumn("ComponentDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            if (ct1 != null) {
                crit12 = (crit12).and(ct1);
            }
            logger.log(Level.INFO, " criteria {0} ", ct1);
            sql.setCriteria(crit12);
        }
        return sql;
    }

    /**
     * Same as getProductList, but it adds columns to the query it receives instead of a clone, so
     * the caller's query is changed.
     */
    public TreeMap getComponentList(SelectQueryImpl sql, String... varArg) throws Exception {
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
        // The query must already carry criteria; the optional component id is OR-ed onto the whole
        // criterion.
        Criteria crit = sql.getCriteria();
        crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
        if (varArg.length > 0 && varArg[0] != null) {
            crit = crit.or(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), varArg[0], QueryConstants.EQUAL));
        }
        TreeMap<String, TreeMap<String, String>> pTypeProList = DBUtilities.getInstance().getProductListSelectQuery(sql, crit);
        return pTypeProList;
    }
    
    /**
     * One extra argument is a component id to keep listed; two are that component id followed by a
     * work order id; any other count passes neither on.
     */
    public TreeMap getProListForContact(Long contactId,Long departmentID, String ...varArg) throws Exception{
        if(varArg.length == 1){
            return getComponentList(getProductQueryForContact(contactId,departmentID), varArg[0]);
        }
        else if(varArg.length == 2){
            return getComponentList(getProductQueryForContact(contactId,departmentID, varArg[1]), varArg[0]);
        }
        return getComponentList(getProductQueryForContact(contactId,departmentID));
    }
    
    //Returns the DataObject of the account with the given name: an existing account is imported
    //into the department, otherwise a new account is added to it
    public DataObject addNewAccount(String accName, HttpServletRequest request, Long... deptId) throws Exception{
        Long departmentID = null;
        // Without a request, the first deptId argument is required.
        if(request == null){
            departmentID = deptId[0];
        }
        else{
            departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        }
        DataObject addOrgDO = null;
        // An existing organization with this name is reused instead of creating a duplicate.
        Long custID = ServiceDeskUtil.getInstance().getOrganizationID(accName);
        // For an existing account only the organization row is returned, after linking it to the
        // department.
        if (custID != null) {
            Criteria crit = new Criteria(new Column("AaaOrganization", "ORG_ID"), custID, QueryConstants.EQUAL);
            addOrgDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaOrganization", crit);
            try {
                importAccountAndSubAccount(custID, departmentID);
            } catch (Exception deptacc) {
                // Import failures are logged and swallowed, so the existing organization is still
                // returned.
                logger.log(Level.SEVERE, "Exception Occured while importing the existing Account and assosiated subaccounts to the department");
                deptacc.printStackTrace();
            }
        } else {
            // The new account gets the same set of linked rows as the full add path, with empty
            // postal address and contact info rows.
            DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Row r_org = new Row("AaaOrganization");
            r_org.set("NAME", accName);
            r_org.set("CREATEDTIME", new Long(System.currentTimeMillis()));
            dobj1.addRow(r_org);
            // As in addAccountsDetails, the postal address takes the organization id as its
            // POSTALADDR_ID.
            Row r_address = new Row("AaaPostalAddress");
            r_address.set("POSTALADDR_ID", r_org.get("ORG_ID"));
            dobj1.addRow(r_address);
            Row r_org_address = new Row("AaaOrgPostalAddr");
            r_org_address.set("ORG_ID", r_org.get("ORG_ID"));
            r_org_address.set("POSTALADDR_ID", r_address.get("POSTALADDR_ID"));
            dobj1.addRow(r_org_address);
            Row r_contact = new Row("AaaContactInfo");
            dobj1.addRow(r_contact);
            Row r_org_contact = new Row("AaaOrgContactInfo");
            r_org_contact.set("ORG_ID", r_org.get("ORG_ID"));
            r_org_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
            dobj1.addRow(r_org_contact);
            Row r_cust = new Row("Customer");
            r_cust.set("CUSTOMER_ID", r_org.get("ORG_ID"));
            dobj1.addRow(r_cust);
            // The department link and topic group -1 make the new account top-level in this
            // department.
            Row r_dep = new Row("Department_Account");
            r_dep.set("ACCOUNTID", r_org.get("ORG_ID"));
            r_dep.set("DEPARTMENTID", departmentID);
            dobj1.addRow(r_dep);
            Row tg_row = new Row("Account_TopicGroup");
            tg_row.set("DEPARTMENT_ACCOUNTID", r_dep.get("DEPARTMENT_ACCOUNTID"));
            tg_row.set("TOPICGROUPID", new Long(-1));
            dobj1.addRow(tg_row);
            // The index entry is written only after the add succeeds.
            addOrgDO = ResourcesUtil.getInstance().add(dobj1);
            ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", (Long) r_org.get("ORG_ID"), departmentID);
        }
        return addOrgDO;
    }

	/**
	 * Writes one system log entry that lists each account as an id and an HTML-escaped name under
	 * a heading of "deleted" for operation 3 and "updated" for anything else.
	 */
	public void logAccDetails(ArrayList accDetails, int operation)
			throws Exception {
		StringBuffer delBuf = new StringBuffer();
		int len = accDetails.size();
		String action = "updated";
		if (operation == 3) {
			action = "deleted";
		}
		// For id "42" named "North" with operation 3 the text is "Following Account(s)
		// deleted:<br/>#@Account ID: <b>42</b>  Account Name: <b>North</b><br/>".
		delBuf.append("Following Account(s) " + action + ":<br/>");
		for (int i = 0; i < len; i++) {
			HashMap map = (HashMap) accDetails.get(i);
			Set keys = map.keySet();
			Iterator j = keys.iterator();
			while (j.hasNext()) {
				String accID = (String) j.next();
				String accName = (String) map.get(accID);
				// Each account is preceded by #@ and ends with <br/>, and the name goes through
				// StringUtil.escapeHtml before being embedded in the markup.
				delBuf.append("#@Account ID: " + "<b>"
						+ accID + "</b>" + "  Account Name: " + "<b>"
						+ StringUtil.escapeHtml(accName) + "</b><br/>");
			}
		}
		// "Not Defined" and 2 are passed through unchanged, with operation given as the last
		// argument.
		ServiceDeskUtil.getInstance().populateSystemLog("Account", "Account",
				delBuf.toString(), "Not Defined", 2, operation);
	}

	/**
	 * Returns the string "true" when any of the comma-separated domains already belongs to an
	 * account other than accountID, or to any account when accountID is null or "", and "false"
	 * otherwise or on error.
	 */
	public String checkForExistingDomain(String domainName, String accountID) {
		logger.log(Level.INFO, "checkForExistingDomain domain name is "
				+ domainName);
		
		String value = "false";
		try {
			// getAccountsFormDomains trims and lower-cases these entries before matching.
			String[] dname = domainName.split(",");
			
			Vector accVec = getAccountsFormDomains(dname);
			for (int i = 0; i < accVec.size(); i++) {
				Long accID = (Long) accVec.get(i);
				if (accID != null) {
					// Without an accountID, any owner at all counts as a clash.
					if (accountID == null || accountID.equals("")) {
						value = "true";
						break;
					}
					// With domains owned by accounts 9 and 4 and accountID "9", the loop reaches 4
					// and returns "true"; if only 9 owns them, the result is "false".
					if (!accID.equals(new Long(accountID))) {
						value = "true";
						break;
					}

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
		// A null or empty id array gives empty DelVec and UpdateVec entries; DelVec holds ids as
		// strings while UpdateVec holds Longs.
		if (id != null && id.length > 0) {
			for (int i = 0; i < id.length; i++) {
				// A sub account is classified on its own: it goes to the update list when
				// checkRequestPresent finds a request, otherwise to the delete list.
				if (isSubAccount(new Long(id[i])) != null) {
					associatedId = ServiceDeskUtil.getInstance().checkRequestPresent(new Long(id[i]), departmentID, request);
					if (associatedId != null) {
						idToUpdateVec.add(new Long(id[i]));
					} else {
						idToDelVec.add(new Long(id[i]).toString());
					}
					continue;
				}
				// For a top-level account the map holds it and its sub accounts in this
				// department.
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
					// Each sub account is classified separately, and any one with a request forces
					// its parent onto the update list.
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
				
				// Parent 3 with child 7 having a request and child 8 without gives UpdateVec with
				// 7 and 3 and DelVec with "8".
				if(isAssociatedId){
					idToUpdateVec.add(parentId);
				}else{
					associatedId=ServiceDeskUtil.getInstance().checkRequestPresent(parentId, departmentID, request);
					if(associatedId!=null){
						idToUpdateVec.add(parentId);
					}else{
						idToDelVec.add(parentId.toString());
					}
				}
			}
		}
		
		hMap.put("DelVec", idToDelVec);
		hMap.put("UpdateVec", idToUpdateVec);
		return hMap;

	}

	/**
	 * Sets the topic group of the given accounts in one department: "template" uses topicGroupid,
	 * "notopics" deletes their topic group rows, and any other choice writes -1.
	 */
	public void assignTopicTemplate(String[] id, String topicGroupid, String accSol,
			Long departmentID) throws Exception {
		logger.log(Level.INFO,"Inside assignTopicTemplate");
				
		Long tgID =new Long(-1);
		// topicGroupid must be a decimal string when a template is chosen, or parseLong throws.
		if("template".equals(accSol)){
			tgID=Long.parseLong(topicGroupid);                      
		}	
		
		logger.log(Level.INFO, "accSol ::::::::::: {0}", accSol);

		logger.log(Level.INFO, "tgID is {0}", tgID);

		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("Department_Account"));

		Join join = new Join("Department_Account", "Account_TopicGroup",new String[] { "DEPARTMENT_ACCOUNTID" },new String[] { "DEPARTMENT_ACCOUNTID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join);

		// Ids are passed as a String array to the IN test on ACCOUNTID.
		Criteria criteria1 = new Criteria(new Column("Department_Account","ACCOUNTID"),id, QueryConstants.IN);
		criteria1 = criteria1.and(new Criteria(new Column("Department_Account","DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
		sqImpl.setCriteria(criteria1);

		sqImpl.addSelectColumn(Column.getColumn("Department_Account", "*"));
		sqImpl.addSelectColumn(Column.getColumn("Account_TopicGroup", "*"));

		DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);

		ArrayList arr = new ArrayList();
		// Existing topic group rows are changed only when the loaded object actually contains
		// some.
		if (dobj1.isEmpty() == false && dobj1.containsTable("Account_TopicGroup")) {

			if("notopics".equals(accSol)){
				// A null criterion is given so the loaded topic group rows of the selected links
				// are removed.
				dobj1.deleteRows("Account_TopicGroup",(Criteria) null);
			}else{
				// arr records which department links already had a row, so the step below adds
				// rows only for the others.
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
			// Department links without a topic group row receive one with the chosen value; when
			// arr is empty, every loaded link is used.
			Criteria addCrit = new Criteria(new Column("Department_Account","DEPARTMENT_ACCOUNTID"), arr.toArray(), QueryConstants.NOT_IN);
			for (Iterator it = (arr.size() > 0) ? dobj1.getRows("Department_Account", addCrit) : dobj1.getRows("Department_Account"); it.hasNext();) {
				Row r = (Row) it.next();
				Row tg_row = new Row("Account_TopicGroup");
				tg_row.set("DEPARTMENT_ACCOUNTID", (Long)r.get("DEPARTMENT_ACCOUNTID"));
				tg_row.set("TOPICGROUPID", tgID);
				dobj1.addRow(tg_row);

			}
		}
		// One update persists the changed, deleted and added topic group rows.
		ResourcesUtil.getInstance().getPersistenceRemote().update(dobj1);
	}

	/**
	 * Builds the account list query for a view by AND-ing view criteria onto those of the customer
	 * select query. Built-in views are matched by key or by their English label; other names are
	 * resolved to saved custom views whose criteria and joins are borrowed. The query is passed
	 * through getModifiedQuery before it is returned.
	 */
	public SelectQuery getSelectQuery(String viewName, Criteria c,
			String fromModule, Long departmentID) throws Exception {
		logger.log(Level.INFO, "viewName >>>>>>> {0}", viewName);
		SelectQuery sq = null;

		// Only when fromModule is null is the query built; with any other value sq stays null.
		if (fromModule == null) {
			Criteria viewCrit = null;
			Criteria accountStatusCrit = new Criteria(Column.getColumn("cust",
                "ISDELETED"), false, QueryConstants.EQUAL);
			Criteria inactiveAccountCrit = new Criteria(Column.getColumn("cust",
                "ISDELETED"), true, QueryConstants.EQUAL);

			sq = AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(c);

			Criteria mainCrit = sq.getCriteria();
			// The base query is run once so hasJoin can later tell which joins of a custom view
			// the result already covers.
			DataObject do1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			logger.log(Level.FINE, "DataObject do1 >>>>>>> ", do1);
			// Labels are compared against the en_US bundle, so an English label is recognised
			// whatever the user's locale.
			SDResourceBundle bnd = new SDResourceBundle(new Locale("en", "US"));
			if (viewName != null
					&& (viewName.equals("Recent_Accounts") ||

					viewName.equalsIgnoreCase(bnd
							.getString("sdp.accounts.customview.recentaccounts")))
			) {
			
				// Setting DATE to today minus 60 lets the lenient Calendar roll back into earlier
				// months, giving 60 days before now at the current time of day.
				Calendar cal = Calendar.getInstance(Locale.US);
				cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 60);
				long time1 = cal.getTimeInMillis();
				logger.log(Level.INFO, "Date : " + cal.getTime());
				viewCrit = new Criteria(Column.getColumn("org",
						"CREATEDTIME"), new Long(time1),
						QueryConstants.GREATER_THAN);
				viewCrit = viewCrit.and(accountStatusCrit);
			} else if (viewName != null
            		&& viewName.equals("Recent_All_Accounts")) {
				// Recent_All_Accounts uses the same cutoff without the status filter, so inactive
				// accounts are included.
				Calendar cal = Calendar.getInstance(Locale.US);
				cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 60);
				long time1 = cal.getTimeInMillis();
				logger.log(Level.INFO, "Date : " + cal.getTime());
				viewCrit = new Criteria(Column.getColumn("org","CREATEDTIME"),
						new Long(time1),QueryConstants.GREATER_THAN);
			} else if (viewName != null
					&& (viewName
							.equals("Accounts_Contract") ||
							
					viewName.equalsIgnoreCase(bnd.getString("sdp.accounts.customview.accountswithcontract")))
			) {

				// The inner join to ServiceCTR keeps only accounts with at least one contract in
				// the department.
				String[] baseTableColumns1 = { "CUSTOMER_ID" };
				String[] referencedTableColumns1 = { "CUSTOMER_ID" };
				Join join_sla1_pri1 = new Join("Customer", "ServiceCTR",
						baseTableColumns1, referencedTableColumns1, "cust",
						"ServiceCTR", Join.INNER_JOIN);
				sq.addJoin(join_sla1_pri1);
				viewCrit = new Criteria(Column.getColumn("ServiceCTR",
						"DEPARTMENTID"), departmentID,
						QueryConstants.EQUAL);
				viewCrit = viewCrit.and(accountStatusCrit);

			} else if (viewName != null
					&& (viewName
							.equals("Accounts_Subaccount") ||
							
					viewName.equalsIgnoreCase(bnd.getString("sdp.accounts.customview.accountswithsubacc")))
			) {

				// Accounts_Subaccount keeps parents that have a sub account linked to this
				// department, through the dep_acc1 alias.
				String[] baseTableColumns2 = { "CUSTOMER_ID" };
				String[] referencedTableColumns2 = { "PARENTACCOUNTID" };

				Join join_sla1_pri2 = new Join("Customer", "SubAccount",
						baseTableColumns2, referencedTableColumns2, "cust",
						"subacc", Join.INNER_JOIN);
				sq.addJoin(join_sla1_pri2);

				String[] baseTableColumns3 = { "SUBACCOUNTID" };
				String[] referencedTableColumns3 = { "ACCOUNTID" };

				Join join_sla1_pri3 = new Join("SubAccount",
						"Department_Account", baseTableColumns3,
						referencedTableColumns3, "subacc", "dep_acc1",
						Join.INNER_JOIN);
				sq.addJoin(join_sla1_pri3);

				viewCrit = new Criteria(
						Column.getColumn("dep_acc1", "DEPARTMENTID"),
						departmentID, QueryConstants.EQUAL);
				viewCrit = viewCrit.and(accountStatusCrit);

			} else if (("Active_Accounts".equals(viewName))
					||(viewName != null && viewName.equalsIgnoreCase(bnd.getString("scp.accounts.customView.activeAccount")))
					) {
				// Active_Accounts keeps accounts not marked deleted.
				viewCrit = accountStatusCrit;
			} else if (("Inactive_Accounts".equals(viewName))
					||(viewName != null && viewName.equalsIgnoreCase(bnd.getString("scp.accounts.customView.inactiveAccount")))
					) {
				// viewCrit is still null here, so Inactive_Accounts keeps exactly the accounts
				// marked deleted.
				viewCrit = (viewCrit == null) ? inactiveAccountCrit
						: viewCrit.and(inactiveAccountCrit);
			}

			else {
				// Other names are first mapped through getCustomViewName unless they already end
				// in _MyView.
				if (viewName != null && !viewName.endsWith("_MyView")) {
					viewName = ServiceDeskUtil.getInstance().getCustomViewName(
							viewName, departmentID);
				}

				// Custom views carry their query id in front of "_MyView"
				if (viewName != null && viewName.endsWith("_MyView")) {
					// The numeric prefix before _MyView is the saved query id, so "1234_MyView"
					// loads query 1234; a non-numeric prefix makes parseLong throw.
					Long queryID = Long.parseLong(viewName.substring(0,
							viewName.indexOf("_MyView")));

					SelectQuery sql = QueryUtil.getSelectQuery(queryID);
					viewCrit = sql.getCriteria();
					List joins = sql.getJoins();
					if (!joins.isEmpty()) {
						for (int i = 0; i < joins.size(); i++) {
							Join j = (Join) joins.get(i);
							// Only joins not already present are added, so the borrowed criteria
							// can refer to the custom view's tables.
							if (!do1.hasJoin(j)) {
								sq.addJoin(j);
							}
						}
					}
				} else {
					// A null or unresolved view name falls back to active accounts.
					viewCrit = accountStatusCrit;
				}
			}
			// When the view adds nothing, the base query keeps its own criteria; otherwise both
			// are AND-ed together.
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
	    // The rewritten query from getModifiedQuery is the one returned.
	    qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
	    RelationalAPI.getInstance().getSelectSQL(qry);
        return qry;
	}

	/**
	 * Runs a text search over the Account module of the department and turns the hits into an IN
	 * test on org.ORG_ID.
	 */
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
					parentIDs.toArray(), QueryConstants.IN);
		} else {

			// With no hits, ORG_ID equal to -1 is used in place of the IN test.
			c0 = new Criteria(Column.getColumn("org", "ORG_ID"), -1,
					QueryConstants.EQUAL);

		}
		return c0;
	}

	/**
	 * Flattens an account DataObject, as loaded by the customer or sub-customer query, into JSON
	 * with empty strings for missing values. A given departmentID, or an account linked to exactly
	 * one department, selects one department link for department fields and solution topic;
	 * otherwise fields of every linked department are merged and their names listed in
	 * businessUnits.
	 */
	public JSONObject getAccountJson(Long accountID, DataObject customerDO,
			String mode, Long userID, Long departmentID) throws Exception {
		
		JSONObject json = new JSONObject();
		String emptyStr = "";
		// A null or empty DataObject yields an empty JSON object.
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
				// A null revenue is reported as "0.0".
				json.put("annualRevenue",((annualRevenue != null) ? annualRevenue.toString() : "0.0"));
				Boolean isDeleted = (Boolean)customerRow.get("ISDELETED");
				// ISDELETED true is reported as "inActive", false as "Active".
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
					(indisutry != null) ? indisutry
							: emptyStr);
			String timeZone = null;
			if (customerDO.containsTable("tzone")) {
				Row timexoneRow = customerDO.getFirstRow("tzone");
			    timeZone = (String)timexoneRow.get("TIMEZONE_NAME");
			}
			json.put("timeZone",(timeZone != null) ? timeZone : emptyStr);
			boolean isSubAcc = false;
			// A SubAccount alias marks a sub account; its parent's id and name are added and the
			// manager and topic fields are skipped below.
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
			Criteria crit1 = new Criteria(Column.getColumn("dep_acc","DEPARTMENTID"), departmentID,QueryConstants.EQUAL);
			// The DEPARTMENT_ACCOUNTID of the chosen department's link keys the topic group and
			// department field lookups below.
			if(departmentID !=null){
			Row dep_acc_row = customerDO.getRow(
					"dep_acc", crit1);
			 dep_acc_id = (Long) dep_acc_row
					.get("DEPARTMENT_ACCOUNTID");
			}

			if (!isSubAcc) {
				String salesrep = null;
				if (customerDO.containsTable("aaauser")) {
					Row salesrepRow = customerDO.getFirstRow("aaauser");
					salesrep = (String) salesrepRow.get("FIRST_NAME");
				}
				json.put(
						"accountManager",
						(salesrep != null) ? salesrep
								: emptyStr);

				// solutionTopic defaults to "notopics" when no topic group row exists for the
				// link.
				String solutionTopic = "notopics";
				if (customerDO.containsTable("Acc_tg") && dep_acc_id!=null) {
					 crit1 = new Criteria(
							Column.getColumn("Acc_tg",
									"DEPARTMENT_ACCOUNTID"), dep_acc_id,
							QueryConstants.EQUAL);
				
					Row acc_tg_Row = customerDO.getRow(
							"Acc_tg", crit1);
					if(acc_tg_Row!=null){
						Long tgID = (Long)acc_tg_Row
								.get("TOPICGROUPID");
						crit1 = new Criteria(
								Column.getColumn("tgdef", "TOPICGROUPID"),tgID,
								QueryConstants.EQUAL);
						Row r = customerDO.getRow("tgdef",
								crit1);
						if (r != null) {
							
							String tgName = (String)r.get("TOPICGROUPNAME");
							// The default template SCPDefaultTemplate is reported as "allTopics";
							// any other template is reported by its name.
							solutionTopic = ("SCPDefaultTemplate"
									.equals(tgName)) ? "allTopics"
									: tgName;
						} 
					}
				} 
				// solutionTopic is put only when a department link was chosen.
				if(dep_acc_id!=null){
				json.put("solutionTopic",solutionTopic);
				}
			}

			// Domains are read by a separate query rather than from customerDO and joined with
			// commas, giving "" when there are none.
			Criteria c = new Criteria(Column
					.getColumn("Account_DomainName", "ACCOUNTID"),
					accountID, QueryConstants.EQUAL);
			DataObject domainDO = ResourcesUtil.getInstance().getPersistenceRemote().get(
					"Account_DomainName", c);
			String domainNames = null;
			if (!domainDO.isEmpty()) {
				String domain = null;
				for (Iterator it = domainDO.getRows("Account_DomainName"); it
						.hasNext();) {
					Row r = (Row) it.next();
					domain = (String)r.get("DOMAINNAME");
					domainNames = (domainNames != null) ? (domainNames + "," + domain)
							: domain;
				}
			}
			json.put("domainNames", ((domainNames != null) ? domainNames : ""));

			String businessUnits = null;
			String deptName = null;

			// With one department known, that link's custom field row is passed on, or null when
			// the alias is absent.
			if(departmentID != null){
				crit1 = new Criteria(Column.getColumn("cust_fields", "DEPARTMENT_ACCOUNTID"),dep_acc_id, QueryConstants.EQUAL);
				Row cfRow = (customerDO.containsTable("cust_fields"))? customerDO.getRow("cust_fields", crit1) : null ;
				json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(cfRow,json,"Customer_Fields",userID,departmentID,"aliasName");
			
			}
			else{
				// Without a chosen department, every link contributes its department name to
				// businessUnits and its field values to the same JSON, so equal aliases from a
				// later department overwrite earlier ones.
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
							QueryConstants.EQUAL);
					Row cfRow = (customerDO.containsTable("cust_fields"))? customerDO
							.getRow("cust_fields", crit1) : null ;
					json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(cfRow,json,"Customer_Fields",userID,departmentID,"aliasName");
				}

				json.put("businessUnits",((businessUnits != null) ? businessUnits : emptyStr));
			}
			// Global field values are added last, using the configuration department.
			Row gfRow = (customerDO.containsTable("gacc_fields")) ? customerDO.getRow("gacc_fields"):null;
			json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(gfRow,json,"GlobalAccount_Fields",userID,ServiceDeskUtil.getInstance().getSCPConfigDeptID(),"aliasName");
			
		}
		return json;
	}

    /**
     * Returns the PARENTACCOUNTID of the account, so a non-null result both marks a sub account
     * and gives its parent.
     */
    public Long isSubAccount(Long custID) throws Exception {
        Criteria suba = new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custID, QueryConstants.EQUAL);
        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "PARENTACCOUNTID");
        return (issubacc);
    }

    /**
     * Returns the ChildAccount ids of getAccNSubAccInHashMap in the map's iteration order.
     */
    private Long[] getAccountNSubACIds(Long accountId, Long deptId) throws Exception {
        HashMap accParentChildMap = getAccNSubAccInHashMap(accountId, deptId);
        Set keys = accParentChildMap.keySet();
        Iterator keyIter = keys.iterator();
        int i = 0;
        // The array is one shorter than the map because the map also holds the ParentAccount
        // entry; an account without sub accounts in the department gives an empty array.
        Long[] acIdArr = new Long[accParentChildMap.size() - 1];
        while (keyIter.hasNext()) {
            Object idAsKey = keyIter.next();
            String accType = (String) accParentChildMap.get(idAsKey);
            if ("ChildAccount".equals(accType)) {
                Long accID = (Long) idAsKey;
                acIdArr[i] = accID;
                i++;
            }
        }
        return acIdArr;
    }

    /**
     * Deletes one account in a department and returns false instead of throwing when the database
     * refuses because work orders or archived work orders still reference it. Other
     * DataAccessExceptions are rethrown.
     */
    private boolean deleteAccount(JSONObject json) throws Exception {
        Long accId = json.getLong("account_id");
        Long deptId = json.getLong("department_id");
        HttpServletRequest request = null;
        if (json.has("request_obj")) {
            request = (HttpServletRequest) json.get("request_obj");
        }
        PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
        // Active contacts are collected before anything is deleted, for the anonymization step.
        SelectQuery contactIds = getActiveContactsForAcc(accId);
        DataObject delIdDO = DataAccess.get(contactIds);
        Iterator iterateID = delIdDO.get("Customer_Requester", "REQUESTER_ID");
        ArrayList ar = getInArrayList(iterateID);
        Object[] longID = ar.toArray();
        String[] DelUserId = getStringArray(longID);                 
        try {
            // The organization goes first, so a reference failure stops the method before any
            // other row changes.
            Criteria crit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accId, QueryConstants.EQUAL);
            persistenceRemote.delete(crit);

            // Only the link to this department is removed; links to other departments are not
            // touched here.
            crit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
            persistenceRemote.delete(crit);

            // The index is told of the delete right after the department link goes.
            ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Delete", accId, deptId);

            // Contracts of the account in this department are deleted next.
            Criteria ctr_crit = new Criteria(Column.getColumn("ServiceCTR", "CUSTOMER_ID"), accId, QueryConstants.EQUAL);
            ctr_crit = ctr_crit.and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
            persistenceRemote.delete(ctr_crit);
            
            //To anonymize the users associated with that account
            JSONObject inputJson = new JSONObject();
            JSONArray userJsonArray = new JSONArray();
            JSONObject obj;
            int idLen = DelUserId.length;
            // Each active contact is sent with the name "Anonymize_" plus its id, so contact 501
            // becomes "Anonymize_501".
            for(int i=0;i<idLen;i++){
                obj = new JSONObject();
                String userId = DelUserId[i];
                obj.put("id",userId);
                obj.put("anonymize_name","Anonymize_"+userId);
                userJsonArray.put(obj);
            }
            inputJson.put("user", userJsonArray);
            inputJson.put("len", idLen);
            String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf","Anon_User");
            // is_privacy_enabled is true only when the Anon_User setting equals "true".
            inputJson.put("is_privacy_enabled","true".equals(isAnonUserEnabled));
            inputJson.put("dept_id",deptId.toString());
            UserUtil.getInstance().anonymizeUser(request,inputJson);

            // Activities associated with the account are deleted after the users are handled.
            ArrayList<Long> actIds = ActivityUtil.getInstance().getAssociatedActIdList("account", new Long[]{accId});
            ActivityUtil.getInstance().delAssociatedAct(actIds);
            
            // org.json's put removes a key when given null, so these has() checks are false when
            // the account had no contact or address link.
            if (json.has("contact_info_id")) {                

                Long contactInfoId = json.getLong("contact_info_id");

                crit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL);

                persistenceRemote.delete(crit);
            }

            if (json.has("postal_add_id")) {

                Long postalAddId = json.getLong("postal_add_id");

                crit = new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), postalAddId, QueryConstants.EQUAL);

                persistenceRemote.delete(crit);
            }            
        } catch (DataAccessException dae) {
            // The cause's text is matched against known PostgreSQL, SQL Server and MySQL foreign
            // key messages.
            String cause = dae.getCause().toString();
            String pSqlVioletKey = "update or delete on table \"customer\" violates foreign key constraint \"workorder_account_";
            String msSqlVioletKey = "The DELETE statement conflicted with the REFERENCE constraint \"WorkOrder_";
            String mySqlVioletKey = "Cannot delete or update a parent row: a foreign key constraint fails";
            // The PostgreSQL and SQL Server texts name work order constraints; the MySQL text
            // carries no table or constraint name.
            if (cause.contains(pSqlVioletKey) || cause.contains(msSqlVioletKey) || cause.contains(mySqlVioletKey)) {
                return false;
            } else {
                // A second set of texts matches the archived work order constraints.
                pSqlVioletKey = "update or delete on table \"customer\" violates foreign key constraint \"arc_workorder_";
                msSqlVioletKey = "DELETE statement conflicted with the REFERENCE constraint \"Arc_WorkOrder";
                if (cause.contains(pSqlVioletKey) || cause.contains(msSqlVioletKey)) {
                    return false;
                }
            }
            // Any other data access failure reaches the caller unchanged.
            throw dae;
        }

        return true;
    }

    /**
     * Reads the account's name and the ids of its contact info and postal address links in one
     * query and stores them in the given JSON under contact_info_id, postal_add_id and
     * account_name, putting null for any that are missing.
     */
    private JSONObject getContactInfoIDNPostalAddID(JSONObject json) throws Exception{
        
        Long accId = json.getLong("account_id");

        SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaOrganization"));

        Join join = new Join("AaaOrganization", "AaaOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);

        sqi.addJoin(join);

        join = new Join("AaaOrganization", "AaaOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);

        sqi.addJoin(join);

        Criteria crit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"), accId, QueryConstants.EQUAL);

        sqi.setCriteria(crit);

        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrganization", "NAME"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "ORG_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "CONTACTINFO_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgPostalAddr", "ORG_ID"));

        sqi.addSelectColumn(Column.getColumn("AaaOrgPostalAddr", "POSTALADDR_ID"));

        // Both joins are left joins, so an account without links still returns its organization
        // row.
        DataObject dobj = DataAccess.get(sqi);

        // The first row of each table is used; with no row the id stays null.
        Row row = dobj.getRow("AaaOrgContactInfo");

        Long contactInfoId = null;

        if (row != null) {

            contactInfoId = (Long) row.get("CONTACTINFO_ID");

        }

        row = dobj.getRow("AaaOrgPostalAddr");

        Long postalAddressId = null;

        if (row != null) {

            postalAddressId = (Long) row.get("POSTALADDR_ID");

        }

        row = dobj.getRow("AaaOrganization");

        String accountName = null;

        if (row != null) {

            accountName = (String) row.get("NAME");

        }
        
        // Putting null removes the key in org.json, which deleteAccount's has() checks rely on.
        json.put("contact_info_id", contactInfoId);
        json.put("postal_add_id", postalAddressId);
        json.put("account_name", accountName);
        
        return json;
    }
    
    //To set the account status as inactive
    
    private void setAccountInactive(ArrayList failedList, Long deptId) throws Exception {
            
            // With PII field info available, marks each failed account deleted, blanks its address
            // and contact fields, deletes its domains and clears the PII columns of its
            // department, global and sales field rows; without it, only ISDELETED is set. Called
            // inside deleteCustomer's transaction.
            JSONObject piiJSON = PIIUtil.getInstance().getPIIFieldsInfoAsJSON();

            logger.log(Level.INFO, "pii json fields are   {0}", piiJSON);

            if (piiJSON != null) {

                SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaOrganization"));

                // All related tables are left-joined from AaaOrganization so one fetch loads every
                // row that is cleared below.
                Join join = new Join("AaaOrganization", "Customer", new String[]{"ORG_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "AaaOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "GlobalAccount_Fields", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "Account_DomainName", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "Department_Account", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("Department_Account", "Customer_Fields", new String[]{"DEPARTMENT_ACCOUNTID"}, new String[]{"DEPARTMENT_ACCOUNTID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("AaaOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("AaaOrganization", "AaaOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("AaaOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("Customer", "Customer_Product", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                join = new Join("Customer_Product", "Sales_Fields", new String[]{"CUSTOMER_PRODUCT_ID"}, new String[]{"SALESID"}, Join.LEFT_JOIN);

                sqi.addJoin(join);

                sqi.addSelectColumn(Column.getColumn("AaaOrganization", "ORG_ID"));

                sqi.addSelectColumn(Column.getColumn("Customer", "CUSTOMER_ID"));

                sqi.addSelectColumn(Column.getColumn("Customer", "ISDELETED"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "DEPARTMENT_ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "DEPARTMENTID"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("Customer_Fields", "*"));

                sqi.addSelectColumn(Column.getColumn("GlobalAccount_Fields", "*"));

                sqi.addSelectColumn(Column.getColumn("Account_DomainName", "ACCOUNT_DOMAINNAMEID"));

                sqi.addSelectColumn(Column.getColumn("Account_DomainName", "ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("Department_Account", "ACCOUNTID"));

                sqi.addSelectColumn(Column.getColumn("AaaOrgPostalAddr", "*"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "CITY"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "COUNTRY"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "DOOR_NO"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "LANDMARK"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "LOCATION"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "POSTALCODE"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "STATE"));

                sqi.addSelectColumn(Column.getColumn("AaaPostalAddress", "STREET"));

                sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "ORG_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaOrgContactInfo", "CONTACTINFO_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "FAX"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));

                sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "WEB_URL"));

                sqi.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));

                sqi.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_ID"));

                sqi.addSelectColumn(Column.getColumn("Sales_Fields", "*"));

                // Only accounts linked to deptId are loaded, so failed accounts without a link to
                // this department are not changed on this path.
                Criteria crit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), failedList.toArray(), QueryConstants.IN);
                crit = crit.and(new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), deptId, QueryConstants.EQUAL));
            
                sqi.setCriteria(crit);
                
                DataObject dobj = DataAccess.get(sqi);

                // PII_FIELDS groups field lists by module; only ACCOUNT and SALES entries are used
                // here.
                JSONObject moduleJson = piiJSON.getJSONObject("PII_FIELDS");

                JSONArray accPiiJson;

                JSONObject acJson = new JSONObject();

                JSONObject salesJson = new JSONObject();

                if (moduleJson.has("ACCOUNT")) {

                    accPiiJson = moduleJson.getJSONArray("ACCOUNT");

                    logger.log(Level.INFO, "Account PII fields to be emptied are  {0}", accPiiJson);

                    int piiLen = accPiiJson.length();

                    JSONObject piiJson;

                    String tableName;

                    String colName;

                    String key;

                    for (int i = 0; i < piiLen; i++) {

                        piiJson = accPiiJson.getJSONObject(i);

                        tableName = piiJson.getString("TABLE_NAME");

                        colName = piiJson.getString("COLUMN_NAME");

                        // Entries are keyed by table and column name joined with "_", so table T
                        // with column C gives the key "T_C".
                        key = tableName + "_" + colName;

                        acJson.put(key, piiJson);

                    }

                }

                if (moduleJson.has("SALES")) {

                    JSONArray salesPiiJson = moduleJson.getJSONArray("SALES");

                    JSONObject piiJson;

                    String tableName;

                    String colName;

                    String key;

                    int salesPiiLen = salesPiiJson.length();

                    for (int i = 0; i < salesPiiLen; i++) {

                        piiJson = salesPiiJson.getJSONObject(i);

                        tableName = piiJson.getString("TABLE_NAME");

                        colName = piiJson.getString("COLUMN_NAME");

                        key = tableName + "_" + colName;

                        salesJson.put(key, piiJson);

                    }

                }

                JSONObject json;

                String key;

                // Each loaded Customer row is one failed account to make inactive.
                Iterator itr = dobj.getRows("Customer");

                while (itr.hasNext()) {

                    Row customerRow = (Row) itr.next();

                    Long customerId = (Long) customerRow.get("CUSTOMER_ID");

                    // The account is flagged deleted in the loaded object; nothing is written
                    // until the single update at the end.
                    customerRow.set("ISDELETED", true);

                    dobj.updateRow(customerRow);

                    // The address and contact rows are found through their organization link rows
                    // in the loaded object.
                    crit = new Criteria(Column.getColumn("AaaOrgPostalAddr", "ORG_ID"), customerId, QueryConstants.EQUAL);

                    Row postatAddLinkRow = dobj.getRow("AaaOrgPostalAddr", crit);

                    Long postalAddressId = (Long) postatAddLinkRow.get("POSTALADDR_ID");

                    crit = new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), postalAddressId, QueryConstants.EQUAL);

                    Row postatAddRow = dobj.getRow("AaaPostalAddress", crit);

                    // Address fields are blanked to "" rather than deleted, so the row stays
                    // linked to the account.
                    postatAddRow.set("CITY", "");

                    postatAddRow.set("COUNTRY", "");

                    postatAddRow.set("DOOR_NO", "");

                    postatAddRow.set("LANDMARK", "");

                    postatAddRow.set("LOCATION", "");

                    postatAddRow.set("POSTALCODE", "");

                    postatAddRow.set("STATE", "");

                    postatAddRow.set("STREET", "");

                    dobj.updateRow(postatAddRow);

                    crit = new Criteria(Column.getColumn("AaaOrgContactInfo", "ORG_ID"), customerId, QueryConstants.EQUAL);

                    Row contactLinkRow = dobj.getRow("AaaOrgContactInfo", crit);

                    Long contactInfoId = (Long) contactLinkRow.get("CONTACTINFO_ID");

                    crit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL);

                    Row contactInfoRow = dobj.getRow("AaaContactInfo", crit);

                    // Email, fax, landline and website are blanked the same way.
                    contactInfoRow.set("EMAILID", "");

                    contactInfoRow.set("FAX", "");

                    contactInfoRow.set("LANDLINE", "");

                    contactInfoRow.set("WEB_URL", "");

                    dobj.updateRow(contactInfoRow);

                    // Every domain row of the account is deleted, freeing those domains for other
                    // accounts.
                    crit = new Criteria(Column.getColumn("Account_DomainName", "ACCOUNTID"), customerId, QueryConstants.EQUAL);                    
                    
                    Iterator it = dobj.getRows("Account_DomainName", crit);
                   
                    
                    while(it.hasNext()) {
                        
                        Row accountDomainRow = (Row)it.next();
                        
                        dobj.deleteRow(accountDomainRow);
                        
                    }

                    // Department fields are reached through the account's link to this department.
                    crit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), customerId, QueryConstants.EQUAL);

                    Row deptACRow = dobj.getRow("Department_Account", crit);

                    Long deptACId = (Long) deptACRow.get("DEPARTMENT_ACCOUNTID");

                    crit = new Criteria(Column.getColumn("Customer_Fields", "DEPARTMENT_ACCOUNTID"), deptACId, QueryConstants.EQUAL);

                    Row acFieldsRow = dobj.getRow("Customer_Fields", crit);

                    crit = new Criteria(Column.getColumn("GlobalAccount_Fields", "ACCOUNTID"), customerId, QueryConstants.EQUAL);

                    Row globalACFieldsRow = dobj.getRow("GlobalAccount_Fields", crit);

                    // Every configured account PII column is cleared for this account.
                    Iterator<?> keys = acJson.keys();

                    while (keys.hasNext()) {

                        key = (String) keys.next();

                        json = acJson.getJSONObject(key);

                        String colName = json.getString("COLUMN_NAME");

                        // Keys beginning with GlobalAccount apply to the global fields row; all
                        // others apply to the department fields row.
                        if (key.indexOf("GlobalAccount") == 0) {

                            if (globalACFieldsRow != null) {

                                // A column whose name contains CHAR after the first position is
                                // blanked with "", any other is set to null, so a UDF_CHAR3 column
                                // would become "" while UDF_LONG1 would become null.
                                if (colName.indexOf("CHAR") > 0) {

                                    globalACFieldsRow.set(colName, "");

                                } else {
                                    Long val = null;
                                    globalACFieldsRow.set(colName, val);

                                }

                            }

                        } else {                            
                           
                            if (acFieldsRow != null) {

                                if (colName.indexOf("CHAR") > 0) {

                                    acFieldsRow.set(colName, "");

                                } else {
                                    Long val = null;
                                    acFieldsRow.set(colName, val);

                                }

                            }

                        }

                    }

                    // Sales field rows are reached through each of the account's Customer_Product
                    // rows, whose CUSTOMER_PRODUCT_ID equals the SALESID.
                    crit = new Criteria(Column.getColumn("Customer_Product", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);

                    Iterator acProductItr = dobj.getRows("Customer_Product", crit);

                    while (acProductItr.hasNext()) {

                        Row acProductRow = (Row) acProductItr.next();

                        if (acProductRow != null) {

                            Long acProductId = (Long) acProductRow.get("CUSTOMER_PRODUCT_ID");

                            crit = new Criteria(Column.getColumn("Sales_Fields", "SALESID"), acProductId, QueryConstants.EQUAL);

                            Row salesFieldsRow = dobj.getRow("Sales_Fields", crit);

                            Iterator<?> salesFieldskeys = salesJson.keys();

                            // The SALES PII columns are cleared with the same CHAR rule as the
                            // account fields.
                            while (salesFieldskeys.hasNext()) {

                                key = (String) salesFieldskeys.next();

                                json = salesJson.getJSONObject(key);

                                String colName = json.getString("COLUMN_NAME");

                                if (salesFieldsRow != null) {

                                    if (colName.indexOf("CHAR") > 0) {

                                        salesFieldsRow.set(colName, "");

                                    } else {
                                        Long val = null;
                                        salesFieldsRow.set(colName, val);

                                    }

                                }

                            }

                            if (salesFieldsRow != null) {

                                dobj.updateRow(salesFieldsRow);
                            }
                        }

                    }

                    // Field rows are marked updated only when they exist for this account.
                    if (acFieldsRow != null) {

                        dobj.updateRow(acFieldsRow);
                    }

                    if (globalACFieldsRow != null) {

                        dobj.updateRow(globalACFieldsRow);
                    }
                }

                // One update writes every change made to the loaded rows for all failed accounts.
                DataAccess.update(dobj);

            } else {

                // Without PII info, the failed accounts are only flagged deleted in one column
                // update.
                Criteria statusCrit = new Criteria(Column.getColumn("Customer", "CUSTOMER_ID"), failedList.toArray(), QueryConstants.IN);

                DBUtilities.getInstance().updateColumnStatus("Customer", "ISDELETED", true, statusCrit);

            }

            
        }
}
