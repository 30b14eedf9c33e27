package com.adventnet.servicedesk.customer.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.customer.form.CustomersForm;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomersUtil
{    
    private static Logger logger = Logger.getLogger(CustomersUtil.class.getName());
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
        Long custID = (Long)accMap.get("customerID");
    	logger.entering("CustomerUtil","saveCustomerDetails",new Object[]{  custID });  
        Long departmentID = (Long)accMap.get("departmentID");
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
        logger.log(Level.INFO,"scpConfigDeptID : {0}", scpConfigDeptID);
        // A missing isBulkEdit entry means a normal edit.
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
        // An absent description becomes "" here, so the check on containsKey below is what keeps a
        // missing key from clearing the stored description.
        String description=(accMap.get("description")!=null)?(String)accMap.get("description"):"";
        String domainName=(String)accMap.get("domainName");
                
        String salesRepID = (String)accMap.get("salesRepID");
    	logger.log(Level.FINEST, "salesRepID : {0}", salesRepID);  
        
        String custNameBefore = null;
        Criteria critCust = new Criteria( Column.getColumn( "AaaOrganization", "ORG_ID"), custID, 0);
        DataObject beforeDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaOrganization", critCust);
        if(!beforeDO.isEmpty()){
            custNameBefore = (String) beforeDO.getFirstValue("AaaOrganization","NAME");
            // In bulk edit, or when the name is blank, the stored name is kept. This also makes
            // the name comparison before indexing report no change.
            if( isBulkEdit || customerName==null || customerName.equals("")) { 
                    customerName = custNameBefore;
            }
        }
        
        Row editCustomerRow = new Row("Customer");
        editCustomerRow.set("CUSTOMER_ID",custID);
        Row editOrgRow = new Row("AaaOrganization");
        DataObject updtDO = null;
        DataObject updateCustDO = null;
        // The alias "cust" is the one used by both the customer query and the sub-customer query.
        Criteria c1 = new Criteria(Column.getColumn("cust", "CUSTOMER_ID"), custID,2,false);
        Criteria suba = new Criteria( Column.getColumn( "SubAccount", "SUBACCOUNTID"), custID,0);
        // Finding custID among the SUBACCOUNTIDs marks a sub-account. That picks the sub-customer
        // query and skips the sales-rep handling below.
        Long issubacc = (Long) DBUtilities.getInstance().getResultObject("SubAccount", suba, "SUBACCOUNTID");
        if( issubacc != null) {
            updateCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getSubCustomerSelectQuery(c1));
        }
        else{
            updateCustDO = ResourcesUtil.getInstance().getPersistenceRemote().get(AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(c1)); 
        }
        // An unknown customerID fails here, before any row is changed.
        if(updateCustDO.isEmpty()){
            ServiceDeskException sde = new ServiceDeskException("Customer does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
       
        if(updateCustDO.containsTable("org") && !isBulkEdit){
          if(customerName != null)
             updateCustDO.set("org", "NAME",  customerName);
          // The values "0", "" and "-" clear the description, but only when the caller actually
          // sent the key.
          if(description == null || description.equals("0") || description.equals("") || description.equals("-")){
                if(accMap.containsKey("description")){
                        updateCustDO.set("org", "DESCRIPTION",  "");
                }
          }
          else
              updateCustDO.set("org", "DESCRIPTION",  description);
        }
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
               // In bulk edit only country and city can change, and "" or "-" means leave the
               // stored value.
               if( !"".equals( country.trim() ) && !"-".equals( country.trim() ) ) {
                   updateCustDO.set("post","COUNTRY",  country);
               }
               if( !"".equals( city.trim() ) && !"-".equals( city.trim() ) ) {
                   updateCustDO.set("post","CITY",  city);
               }
            }
        }
        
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
        if(issubacc == null || issubacc.equals("") ) {
            if(updateCustDO.containsTable("cust_srep")){
                // For a top-level account, salesRepID "-1" leaves the link unchanged, "0" deletes
                // it at once in a separate update, and any other value must parse as a Long or a
                // NumberFormatException is thrown.
                if((salesRepID != null) && (!salesRepID.equals("-1")) && (!salesRepID.equals("0")))
                    updateCustDO.set("cust_srep", "SALESREP_ID",  new Long(salesRepID));
                else if( ( salesRepID != null ) && ( salesRepID.equals("0") ))
                    {
                      Criteria c = new Criteria(Column.getColumn("Customer_Salesrep", "CUSTOMER_ID"), custID, 0);
                      DataObject delDO1 = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Salesrep", c);
                      delDO1.deleteRows("Customer_Salesrep", c);
                      ResourcesUtil.getInstance().getPersistenceRemote().update(delDO1);
                    }
            }
            else if(!updateCustDO.containsTable("cust_srep"))
              {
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
          // For industry and time zone, "-1" or null leaves the value, "0" clears it to null, and
          // anything else is parsed as a Long.
          if(customerIndustry != null && !customerIndustry.equals("-1")){
              if(customerIndustry.equals("0"))
                  updateCustDO.set("cust", "INDUSTRY_ID",  null);
              else 
                  updateCustDO.set("cust", "INDUSTRY_ID",  new Long(customerIndustry));
          }
          if( !isBulkEdit ) {
             // A null revenue leaves the stored value. An empty string stores 0. Any other value
             // must parse as a Double.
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

        // A null domainName leaves domains alone. Otherwise every stored domain for the account is
        // deleted first, in its own committed update, and the comma list is added back trimmed.
        // For example, "a.com, b.com" gives the rows "a.com" and "b.com", and "" leaves none.
        if( !isBulkEdit ){ 
            if(domainName!=null)
             {
                Criteria c = new Criteria(Column.getColumn("Account_DomainName", "ACCOUNTID"), custID, 0);
                DataObject delDO1 = ResourcesUtil.getInstance().getPersistenceRemote().get("Account_DomainName", c);
                delDO1.deleteRows("Account_DomainName", c);
                ResourcesUtil.getInstance().getPersistenceRemote().update(delDO1);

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
        
         // The account must be linked to departmentID. If no link exists, a Department_Account row
         // and an Account_TopicGroup row with TOPICGROUPID -1 are queued. Both must be stored by
         // the single update below, because the topic group and department custom fields take
         // their key from the new row.
         Criteria crit2=new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"),custID,0);
                 Criteria crit3=new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"),departmentID,0);
                 Criteria crit4=crit2.and(crit3);
                 Object acc_deptID=DBUtilities.getInstance().getResultObject("Department_Account",crit4,"DEPARTMENT_ACCOUNTID");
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
        // Department custom fields are keyed by the department link ID. Global account fields are
        // keyed by custID and defined under the configured department.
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
        // All rows queued on updateCustDO are written here in one update. Deletions made earlier
        // for sales rep and domains are already stored even if this fails.
        updtDO = ResourcesUtil.getInstance().update(updateCustDO);        
        HashMap luceneIndexHash  = new HashMap();
        luceneIndexHash.put("module", "Account");
        luceneIndexHash.put("id", custID);
        luceneIndexHash.put("departmentID", departmentID);
        luceneIndexHash.put("tableName", "Customer");
        // "Add" is sent only when this call created the department link. Otherwise "Update" is
        // sent, with accountNameModified set when the name changed.
        if(updateIndexDetails){luceneIndexHash.put("operation", "Add");}
        else{ 
            luceneIndexHash.put("operation", "Update");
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
        
        logger.entering("CustomerUtil","getCustomerCount");
        Table tb = new Table("AaaOrganization");
        SelectQueryImpl sqImpl  = new SelectQueryImpl(tb);
        String[] baseTableColumns1={"ORG_ID"};
        String[] referencedTableColumns1={"CUSTOMER_ID"};
        Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, 2);
        sqImpl.addJoin(join1);
        Column col = Column.getColumn("AaaOrganization","ORG_ID", "ORG_ID");
        sqImpl.addSelectColumn(col);
        DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        int custCount = custDO.size("AaaOrganization");
		logger.log(Level.INFO,"CustomerUtil : getCustomerCount : {0}", new Integer(custCount));
		logger.exiting("CustomerUtil","getCustomerCount",new Integer(custCount));
		return custCount;
    }
    
   
    /**
     * Clears the address, contact, classification, sales-rep name and ten custom field values of
     * the form. Other form fields are left as they are.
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
    
    
    /**
     * Maps TIMEZONE_ID to TIMEZONE_NAME for every row, since no criteria are given.
     */
    public Hashtable getTimeZoneValues() throws Exception{
        Hashtable timezone =  DBUtilities.getInstance().getKeyValueListAsHashtable("TimeZone_Definition", null, "TIMEZONE_ID", "TIMEZONE_NAME");
        return timezone;
    }
    
    /**
     * Maps INDUSTRY_ID to INDUSTRY_NAME for every row, since no criteria are given.
     */
    public Hashtable getIndustryValues() throws Exception{
        Hashtable industry = DBUtilities.getInstance().getKeyValueListAsHashtable("Industry_Definition", null, "INDUSTRY_ID", "INDUSTRY_NAME");
        return industry;
    }
    
    
    /**
     * Returns ORG_ID to name for customers of the department that are not deleted, with null names
     * given as "".
     */
    public Hashtable<Long,String> getCompanyList(Long departmentID,String... varArg) throws Exception {
        SelectQueryImpl sqImpl  = new SelectQueryImpl(new Table("AaaOrganization"));
		String[] baseTableColumns1={"ORG_ID"};
		String[] referencedTableColumns1={"CUSTOMER_ID"};
		Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, 2);
		sqImpl.addJoin(join1);
		String[] baseTableColumns2={"CUSTOMER_ID"};
		String[] referencedTableColumns2={"ACCOUNTID"};
		Join join2 = new Join("Customer", "Department_Account", baseTableColumns2, referencedTableColumns2, 2);
        sqImpl.addJoin(join2);
		sqImpl.addSelectColumn(Column.getColumn("AaaOrganization","ORG_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaOrganization","NAME"));
		Criteria crit = new Criteria(Column.getColumn("Department_Account","DEPARTMENTID") , departmentID,0 );
                                crit = crit.and(new Criteria(Column.getColumn("Customer","ISDELETED") , Boolean.FALSE,0));
                // Only the first extra argument is read. It is a comma-separated list of customer
                // IDs joined to the criteria with or, so these customers can be returned beyond
                // the department and not-deleted conditions.
                if(varArg.length > 0) {
                    String[] pId = varArg[0].split(",");
                    crit = crit.or(new Criteria(Column.getColumn("Customer","CUSTOMER_ID"), pId, 8));
                }
		sqImpl.setCriteria(crit);
		DataObject custDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
		Iterator custNames = custDO.getRows("AaaOrganization");
        Hashtable<Long,String> customer = new Hashtable<>();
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
    
    
    /**
     * Returns ORG_ID to name for sub-accounts whose parent is customerID within the department.
     * Null names are given as "", and no ISDELETED filter is applied.
     */
    public Hashtable getSubCompanyList(Long customerID,Long departmentID) throws Exception {
            Table tb = new Table("AaaOrganization");
            SelectQueryImpl sqImpl  = new SelectQueryImpl(tb);
            String[] baseTableColumns1={"ORG_ID"};
            String[] referencedTableColumns1={"CUSTOMER_ID"};
            Join join1 = new Join("AaaOrganization", "Customer", baseTableColumns1, referencedTableColumns1, 2);
            sqImpl.addJoin(join1);

            String[] referencedTableColumns2={"SUBACCOUNTID"};
            Join join2 = new Join("AaaOrganization", "SubAccount", baseTableColumns1, referencedTableColumns2, 2);
            sqImpl.addJoin(join2);

            String[] referencedTableColumns3={"ACCOUNTID"};
            Join join3 = new Join("Customer", "Department_Account", referencedTableColumns1, referencedTableColumns3, 1);
            sqImpl.addJoin(join3);
            Column col1 = Column.getColumn("AaaOrganization","ORG_ID");
            Column col2 = Column.getColumn("AaaOrganization","NAME");
            sqImpl.addSelectColumn(col1);
            sqImpl.addSelectColumn(col2);
            Criteria crit1 = new Criteria(Column.getColumn("SubAccount","PARENTACCOUNTID") , customerID,0 );
            Criteria crit2 = new Criteria(Column.getColumn("Department_Account","DEPARTMENTID") , departmentID,0 );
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
    

 }
