package com.adventnet.servicedesk.lucene.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

public class DocumentIndexer 
{
    /**
     * Static, so every instance shares it. It must be assigned before either add method runs,
     * because both call addDocument on it.
     */
    private static IndexWriter writer;
     
    
    /**
     * Collects one account's searchable text for one department from several tables, builds a
     * single Lucene document from it and adds that document to the shared writer.
     */
    private void addAccountDocumentToIndex(Long custId, Long departmentID, String tableName)
    throws Exception
    {
        Long createdTime = null;
        Long accFields13 = null, accFields14 = null, accFields15 = null, accFields16 = null, attachID = null;
        Long globalAccFields13 = null, globalAccFields14 = null, globalAccFields15 = null, globalAccFields16 = null,priAccID = null;

        String name = null, description = null, address = null, emailId = null, fax = null, webUrl = null;
        String accFields1 = null, accFields2 = null, accFields3 = null, accFields4 = null, accFields5 = null;
        String accFields6 = null, accFields7 = null, accFields8 = null, accFields9 = null, accFields10 = null;
        String accFields11 = null, accFields12 = null , attachmentNames = null, attachmentName = null;
        String globalAccFields1 = null, globalAccFields2 = null, globalAccFields3 = null, globalAccFields4 = null, globalAccFields5 = null;
        String globalAccFields6 = null, globalAccFields7 = null, globalAccFields8 = null, globalAccFields9 = null, globalAccFields10 = null;
        String globalAccFields11 = null, globalAccFields12 = null,domainName = null, domainNames = null;
        String account_products = null, sales_fields = null;
        
        
        DataObject customerDO = getCustomerDetails(custId);
        // A SubAccount row with this id means the account is a sub-account, and its parent becomes
        // the primary account. With no such row, the account is its own primary.
        DataObject priAccIDDO = DataAccess.get("SubAccount", new Criteria(Column.getColumn("SubAccount", "SUBACCOUNTID"), custId,0));
		if ((priAccIDDO != null) && (!priAccIDDO.isEmpty())) {
			priAccID = ((Long) priAccIDDO.getFirstRow("SubAccount").get("PARENTACCOUNTID"));
		}
		else { 
			priAccID = custId; 
		}
		
		// Name, description and created time come from the first organization row. They stay null
		// if the table is absent.
		if (customerDO.containsTable("AaaOrganization")){
			name = (String) customerDO.getFirstValue("AaaOrganization", "NAME");
	        description = (String) customerDO.getFirstValue("AaaOrganization", "DESCRIPTION");
	        createdTime = (Long) customerDO.getFirstValue("AaaOrganization","CREATEDTIME");
			
		}
		

		//get domainnames
		if (customerDO.containsTable("Account_DomainName")) {
			// Only rows for this account are used, joined with single spaces. For example, "a.com"
			// then "b.org" gives "a.com b.org".
			Iterator domainIt = customerDO.getRows("Account_DomainName", new Criteria(Column.getColumn("Account_DomainName", "ACCOUNTID"), custId,0));
			while (domainIt.hasNext()) {
				Row domainRow = (Row)domainIt.next(); 
				if(domainRow != null) {
					domainName = (String)domainRow.get("DOMAINNAME");
				}
				if (domainNames == null) { 
					domainNames = domainName; 
				}
				else {
					domainNames += " " + domainName;
				}
			}
		}

		//get attachment names
		if (customerDO.containsTable("CustomerAttachment")) {
			Iterator acAttachIt = customerDO.getRows("CustomerAttachment", new Criteria(Column.getColumn("CustomerAttachment", "CUSTOMERID"), custId,0));
			while (acAttachIt.hasNext()) {
				Row acAttachRow = (Row)acAttachIt.next(); 
				if(acAttachRow != null) {
					attachID = (Long)acAttachRow.get("ATTACHMENTID");
					if (attachID != null) {
						// The attachment name comes from the SDeskAttachment rows in the same
						// DataObject. A link whose id has no matching row adds nothing.
						Row attach_Row = customerDO.getRow("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachID,0));
						if (attach_Row != null) {
							attachmentName = (String)attach_Row.get("ATTACHMENTNAME");
							// Names are passed through getAttachmentName before they are joined.
							attachmentName = getAttachmentName(attachmentName);
							// Names are joined with single spaces in row order. attachmentNames
							// stays null when none are found.
							if (attachmentNames == null) { 
								attachmentNames = attachmentName; 
							}
							else {
								attachmentNames += " " + attachmentName;
							}
						}
					}
				}
			}
		}

		//get postal address fields
		if (customerDO.containsTable("AaaPostalAddress")) {
			// Only the first postal address row is read.
			Row postalRow = customerDO.getFirstRow("AaaPostalAddress");
			// Each present part is appended with a leading space, so the text always starts with a
			// space. For example, DOOR_NO "12" and CITY "Pune" give " 12 Pune". Null parts are
			// skipped.
			address = "";
			if ((String)postalRow.get("DOOR_NO") != null) {
				address += " " + (String)postalRow.get("DOOR_NO");
			}
			if ((String)postalRow.get("STREET") != null) {
				address += " " + (String)postalRow.get("STREET");
			}
			if ((String)postalRow.get("CITY") != null) {
				address += " " + (String)postalRow.get("CITY");
			}
			if ((String)postalRow.get("LANDMARK") != null) {
				address += " " + (String)postalRow.get("LANDMARK");
			}
			if ((String)postalRow.get("POSTALCODE") != null) {
				address += " " + (String)postalRow.get("POSTALCODE");
			}
			if ((String)postalRow.get("STATE") != null) {
				address += " " + (String)postalRow.get("STATE");
			}
			if ((String)postalRow.get("COUNTRY") != null) {
				address += " " + (String)postalRow.get("COUNTRY");
			}
		}

		//get contact info and domainnames for email containing rows
		if (customerDO.containsTable("AaaContactInfo")) {
			Row contactInfoRow = customerDO.getFirstRow("AaaContactInfo");
			if ((String)contactInfoRow.get("EMAILID") != null) {
				emailId = (String)contactInfoRow.get("EMAILID");
				// The value from getDomainName is appended after a space, so emailId carries both
				// the full address and that value.
				if ((emailId != null) && (!"".equals(emailId))) {
					String domName = getDomainName(emailId);
					emailId += " " + domName;
				}
			}
			if ((String)contactInfoRow.get("WEB_URL") != null) {
				webUrl = (String)contactInfoRow.get("WEB_URL");
			}
			if ((String)contactInfoRow.get("FAX") != null) {
				fax = (String)contactInfoRow.get("FAX");
			}
			if ((String)contactInfoRow.get("LANDLINE") != null) {
				// no postal address row leaves address unset
				if (address == null) {
					address = "";
				}
				// The landline goes into the address text, after any postal parts, rather than
				// into its own field.
				address += " " + (String)contactInfoRow.get("LANDLINE");
			}
		}

		//get globalaccount fields 
		if (customerDO.containsTable("GlobalAccount_Fields")) {
			// Only one GlobalAccount_Fields row is read. Null columns leave their variables null.
			Row globalAccFields = customerDO.getRow("GlobalAccount_Fields");
			if ((String)globalAccFields.get("UDF_CHAR1") != null) {
				globalAccFields1 = (String)globalAccFields.get("UDF_CHAR1");
			}
			if ((String)globalAccFields.get("UDF_CHAR2") != null) {
				globalAccFields2 = (String)globalAccFields.get("UDF_CHAR2");
			}
			if ((String)globalAccFields.get("UDF_CHAR3") != null) {
				globalAccFields3 = (String)globalAccFields.get("UDF_CHAR3");
			}
			if ((String)globalAccFields.get("UDF_CHAR4") != null) {
				globalAccFields4 = (String)globalAccFields.get("UDF_CHAR4");
			}
			if ((String)globalAccFields.get("UDF_CHAR5") != null) {
				globalAccFields5 = (String)globalAccFields.get("UDF_CHAR5");
			}
			if ((String)globalAccFields.get("UDF_CHAR6") != null) {
				globalAccFields6 = (String)globalAccFields.get("UDF_CHAR6");
			}
			if ((String)globalAccFields.get("UDF_CHAR7") != null) {
				globalAccFields7 = (String)globalAccFields.get("UDF_CHAR7");
			}
			if ((String)globalAccFields.get("UDF_CHAR8") != null) {
				globalAccFields8 = (String)globalAccFields.get("UDF_CHAR8");
			}
			if ((String)globalAccFields.get("UDF_CHAR9") != null) {
				globalAccFields9 = (String)globalAccFields.get("UDF_CHAR9");
			}
			if ((String)globalAccFields.get("UDF_CHAR10") != null) {
				globalAccFields10 = (String)globalAccFields.get("UDF_CHAR10");
			}
			if ((String)globalAccFields.get("UDF_CHAR11") != null) {
				globalAccFields11 = (String)globalAccFields.get("UDF_CHAR11");
			}
			if ((String)globalAccFields.get("UDF_CHAR12") != null) {
				globalAccFields12 = (String)globalAccFields.get("UDF_CHAR12");
			}
			if ((Long)globalAccFields.get("UDF_LONG1") != null) {
				globalAccFields13 = (Long)globalAccFields.get("UDF_LONG1");
			}
			if ((Long)globalAccFields.get("UDF_LONG2") != null) {
				globalAccFields14 = (Long)globalAccFields.get("UDF_LONG2");
			}
			if ((Long)globalAccFields.get("UDF_LONG3") != null) {
				globalAccFields15 = (Long)globalAccFields.get("UDF_LONG3");
			}
			if ((Long)globalAccFields.get("UDF_LONG4") != null) {
				globalAccFields16 = (Long)globalAccFields.get("UDF_LONG4");
			}
		}

		// Account and department must both match, so the custom fields below belong to this
		// account in this department only.
		Criteria crit1 = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), custId, 0);
        Criteria crit2 = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), departmentID, 0);
        crit1 = crit2.and(crit1);
        DataObject depaccIDDobj = DataAccess.get("Department_Account", crit1);
        Long depaccID = null;
		// depaccID stays null when the account has no Department_Account row for this department.
		if ((depaccIDDobj != null) && (!depaccIDDobj.isEmpty())) {
			depaccID = ((Long) depaccIDDobj.getFirstRow("Department_Account").get("DEPARTMENT_ACCOUNTID"));
		}

        Criteria accFieldsCrit = new Criteria(Column.getColumn("Customer_Fields", "DEPARTMENT_ACCOUNTID"), depaccID, 0);
        DataObject accountFieldsDO = DataAccess.get("Customer_Fields", accFieldsCrit);
		//get CUSTOMER_FIELDS
		if (accountFieldsDO.containsTable("Customer_Fields")) {
			// Only one Customer_Fields row is read. UDF_CHAR1..12 map to accFields1..12 and
			// UDF_LONG1..4 to accFields13..16.
			Row accFields =accountFieldsDO.getRow("Customer_Fields");
			if ((String)accFields.get("UDF_CHAR1") != null) {
				accFields1 = (String)accFields.get("UDF_CHAR1");
			}
			if ((String)accFields.get("UDF_CHAR2") != null) {
				accFields2 = (String)accFields.get("UDF_CHAR2");
			}
			if ((String)accFields.get("UDF_CHAR3") != null) {
				accFields3 = (String)accFields.get("UDF_CHAR3");
			}
			if ((String)accFields.get("UDF_CHAR4") != null) {
				accFields4 = (String)accFields.get("UDF_CHAR4");
			}
			if ((String)accFields.get("UDF_CHAR5") != null) {
				accFields5 = (String)accFields.get("UDF_CHAR5");
			}
			if ((String)accFields.get("UDF_CHAR6") != null) {
				accFields6 = (String)accFields.get("UDF_CHAR6");
			}
			if ((String)accFields.get("UDF_CHAR7") != null) {
				accFields7 = (String)accFields.get("UDF_CHAR7");
			}
			if ((String)accFields.get("UDF_CHAR8") != null) {
				accFields8 = (String)accFields.get("UDF_CHAR8");
			}
			if ((String)accFields.get("UDF_CHAR9") != null) {
				accFields9 = (String)accFields.get("UDF_CHAR9");
			}
			if ((String)accFields.get("UDF_CHAR10") != null) {
				accFields10 = (String)accFields.get("UDF_CHAR10");
			}
			if ((String)accFields.get("UDF_CHAR11") != null) {
				accFields11 = (String)accFields.get("UDF_CHAR11");
			}
			if ((String)accFields.get("UDF_CHAR12") != null) {
				accFields12 = (String)accFields.get("UDF_CHAR12");
			}
			if ((Long)accFields.get("UDF_LONG1") != null) {
				accFields13 = (Long)accFields.get("UDF_LONG1");
			}
			if ((Long)accFields.get("UDF_LONG2") != null) {
				accFields14 = (Long)accFields.get("UDF_LONG2");
			}
			if ((Long)accFields.get("UDF_LONG3") != null) {
				accFields15 = (Long)accFields.get("UDF_LONG3");
			}
			if ((Long)accFields.get("UDF_LONG4") != null) {
				accFields16 = (Long)accFields.get("UDF_LONG4");
			}
		}

		//get account products
		DataObject customer_product_obj = getCustomerAssociatedProducts(custId, departmentID); 
		// Products are those tied to this account and department, and their names are joined with
		// spaces in row order.
		if(customer_product_obj.containsTable("Customer_Product")) {

			Iterator cust_pro_iterator = customer_product_obj.getRows("Customer_Product");
			while(cust_pro_iterator.hasNext()) {

				Row cust_product_row = (Row)cust_pro_iterator.next();
	
				// PRODUCT_ID is read as an Integer, unlike the Long ids elsewhere, and is compared
				// against COMPONENTID as such.
				Integer product_id = (Integer)cust_product_row.get("PRODUCT_ID");
	
				Row component_row = customer_product_obj.getRow("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), product_id, 0));
				String product_name =(String) component_row.get("COMPONENTNAME");
	
				if(account_products == null)
				account_products = product_name;
				else
				account_products+=" "+ product_name;
	
				Long customer_product_id = (Long)cust_product_row.get("CUSTOMER_PRODUCT_ID");
				// Sales fields are keyed by SALESID equal to CUSTOMER_PRODUCT_ID. A product with
				// no such row, or whose getSalesFieldsString result is null, adds nothing to
				// sales_fields.
				Row sales_fields_row = customer_product_obj.getRow("Sales_Fields", new Criteria(Column.getColumn("Sales_Fields", "SALESID"), customer_product_id, 0));
	
				if(sales_fields_row != null) {
					String sales_fields_str = getSalesFieldsString(sales_fields_row);
	
					if(sales_fields_str != null) {
						if(sales_fields == null) {
							sales_fields = sales_fields_str;
						}
						else {
							sales_fields+=" "+ sales_fields_str;
						}
					}
				}
			}
		}	

        // Arguments are positional and most are Strings, so swapping two of them still compiles.
        // The order must follow createAccountDocument's parameter list exactly.
        Document document = createAccountDocument(departmentID, custId, priAccID, name, description, address, emailId, webUrl, fax, createdTime,
        accFields1, accFields2, accFields3, accFields4, accFields5, accFields6, accFields7, accFields8, accFields9, accFields10, accFields11, 
        accFields12, accFields13, accFields14, accFields15, accFields16, attachmentNames, domainNames, globalAccFields1, globalAccFields2, 
        globalAccFields3, globalAccFields4, globalAccFields5, globalAccFields6, globalAccFields7, globalAccFields8, globalAccFields9, 
        globalAccFields10, globalAccFields11, globalAccFields12, globalAccFields13, globalAccFields14, globalAccFields15, 
        globalAccFields16 ,account_products, sales_fields);
		// addDocument only appends, so each call adds a new document for this account.
		writer.addDocument(document);

    }

    /**
     * Collects one contract's searchable text and adds a single document for it to the shared
     * writer.
     */
    private void addContractDocumentToIndex(Long contractID, Long departmentID, String tableName)
    throws Exception
    {
        String name = null, description = null, contractNumber = null, acctName = null, createdBy = null;
        String createdNames = null, productName = null, productNames = null, statusName = null, supportPlan = null;
        String attachmentNames = null, attachmentName = null,serviceName = null, serviceNames = null;
        
		DataObject contractDO = getContractDetails(contractID);
		if (contractDO.containsTable("ServiceCTR")) {
			name = (String) contractDO.getFirstValue("ServiceCTR", "CONTRACTNAME");
			contractNumber = (String) contractDO.getFirstValue("ServiceCTR", "CONTRACTNUMBER");
			description = (String) contractDO.getFirstValue("ServiceCTR", "DESCRIPTION");
		}
		
		//get customername
		if (contractDO.containsTable("AaaOrganization")) {
			acctName = (String) contractDO.getFirstValue("AaaOrganization", "NAME");
		}

		//get statusname
		if (contractDO.containsTable("ServiceContractStatus")) {
			statusName = (String) contractDO.getFirstValue("ServiceContractStatus", "STATUSNAME");
		}

		//get supportplan name
		if (contractDO.containsTable("SupportPlanDefinition")) {
			supportPlan = (String) contractDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME");
		}

		//get creator names
		if (contractDO.containsTable("AaaUser")) {
			// Every AaaUser row in the contract's DataObject contributes its FIRST_NAME, joined
			// with spaces.
			Iterator createdbyIt = contractDO.getRows("AaaUser");
			while (createdbyIt.hasNext()) {
				Row createdbyRow = (Row)createdbyIt.next(); 
				if(createdbyRow != null) {
					createdBy = (String)createdbyRow.get("FIRST_NAME");
					if (createdNames == null) { 
						createdNames = createdBy; 
					}
					else {
						createdNames += " " + createdBy;
					}
				}
			}
		}

		//get product names
		if (contractDO.containsTable("ComponentDefinition")) {
			Iterator ctrinfoIt = contractDO.getRows("ComponentDefinition");
			while (ctrinfoIt.hasNext()) {
				Row ctrinfoRow = (Row)ctrinfoIt.next(); 
				if(ctrinfoRow != null) {
					productName = (String)ctrinfoRow.get("COMPONENTNAME");
					if (productNames == null) { 
						productNames = productName; 
					}
					else {
						productNames += " " + productName;
					}
				}
			}
		}

		//get attachment names
		if (contractDO.containsTable("SDeskAttachment")) {
			// Contract attachments are read straight from SDeskAttachment rows, with no per-row
			// link lookup as in the account path.
			Iterator coAttachIt = contractDO.getRows("SDeskAttachment");
			while (coAttachIt.hasNext()) {
				Row coAttachRow = (Row)coAttachIt.next(); 
				if(coAttachRow != null) {
					attachmentName = (String)coAttachRow.get("ATTACHMENTNAME");
					attachmentName = getAttachmentName(attachmentName);
					if (attachmentNames == null) { 
						attachmentNames = attachmentName; 
					}
					else {
						attachmentNames += " " + attachmentName;
					}
				}
			}
		}

		//get service names
		if (contractDO.containsTable("ServiceDefinition")) {
			// Service names are joined with single spaces. serviceNames stays null when the table
			// is absent.
			Iterator coServiceIt = contractDO.getRows("ServiceDefinition");
			while (coServiceIt.hasNext()) {
				Row coServiceRow = (Row)coServiceIt.next(); 
				if(coServiceRow != null) {
					serviceName = (String)coServiceRow.get("SERVICENAME");
					if (serviceNames == null) { 
						serviceNames = serviceName; 
					}
					else {
						serviceNames += " " + serviceName;
					}
				}
			}
		}
		
        // Arguments are positional. The order must follow createContractDocument's parameter list.
        Document document = createContractDocument(departmentID, contractID, name, description, contractNumber, acctName, 
        	createdNames, productNames, statusName, supportPlan, attachmentNames,serviceNames);
		// addDocument only appends, so each call adds a new document for this contract.
		writer.addDocument(document);
    }

    

}
