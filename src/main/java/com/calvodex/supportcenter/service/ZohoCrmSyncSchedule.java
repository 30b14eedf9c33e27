/*
 * Imports accounts, contacts, products and sales orders from Zoho CRM into the service desk as a
 * scheduled task. executeTask reads the service configuration, pages through each configured
 * module's XML API and parses each page into nested maps with parseXMLIntoMap.
 * importDetailsFromMap then renames the CRM field labels through getModifiedFieldsForAPI and adds
 * or updates local records through the import methods. Accounts and contacts are matched first
 * through the link tables Zcrm_SCP_Account and Zcrm_SCP_Contact, then by name or email. Contacts
 * and sales whose account or product is missing fetch that single record by id and import it
 * first. The static lastConnectedTime is loaded at the start of each run and filters out older
 * sales, and the run's start time is stored back only when no error branch stopped the run.
 */
package com.calvodex.supportcenter.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Scheduled work-engine task whose entry point is executeTask; the other methods are helpers it
 * reaches, directly or through the import methods.
 */
public class ZohoCrmSyncSchedule implements Task {

	private static Logger logger = Logger.getLogger(ZohoCrmSyncSchedule.class.getName());
	
	/**
	 * Shared between executeTask, which sets it from config before any module is imported, and
	 * ImportSalesDetails, which reads it. It holds epoch milliseconds as a string, or null when no
	 * run has stored a time yet. Being static, it keeps the last loaded value between runs, but
	 * each configured run overwrites it first.
	 */
	private static String lastConnectedTime = null;
	
	
	
	/**
	 * Runs one full import pass. The current JTA transaction is suspended so the persistence calls
	 * made during the import run outside the caller's transaction, and it is resumed in the
	 * finally block whatever happens.
	 */
	public void executeTask(TaskContext paramTaskContext) { 
    	
    	Transaction txn = null;
    	try{
    		
    		txn = DataAccess.getTransactionManager().suspend();
    		
    		logger.log(Level.INFO,"STRART OF ZohoCrmSyncSchedule");
    	    // Taken before any request, so sales created while this run is in progress have a
    	    // CreatedTime later than the stored value and still pass the filter on the next run.
    	    Long currentTime = System.currentTimeMillis();
    	    // A null or empty map means the service is not configured; the task then makes no
    	    // requests and stores no time.
    	    HashMap hash = ServicesUtil.getInstance().getServiceConfigDetails("ZohoCRM");
    	    
    	    logger.log(Level.INFO,"hash for  Import......."+hash);
    	    
    	    if(hash != null && hash.size() > 0){
    	    	
    	    	String authtoken = (String)hash.get("AUTHTOKEN");
    	    	
    	    	// The token is kept encrypted in the configuration and is decrypted once per run,
    	    	// then sent with every page request.
    	    	authtoken = ServicesUtil.getInstance().getDecriptedValue(authtoken);
    	    	
    	    	// Must be assigned before any module is imported, because ImportSalesDetails
    	    	// compares each order's creation time with it. A null here means every sales order
    	    	// is imported.
    	    	lastConnectedTime = (String)hash.get("LASTCONNECTEDTIME");
    	    	String serviceID = (String)hash.get("SERVICEID");
    	    	String modueStr = (String)hash.get("MODULES");
    	    	    			
    			// With an empty MODULES value nothing is fetched and LASTCONNECTEDTIME is left
    			// unchanged.
    			if(modueStr != null && !"".equals(modueStr)) {
    				
    				// Each entry is used as given in the request path and as the module name for
    				// mapping, e.g. "Accounts,Contacts" gives two passes in that order.
    				String[] modules = modueStr.split(",");
    				
    				HashMap moduleCols = getZCrmModuleColumns();
    				
    				boolean invalidKey = false;
    				
    				// set to 0 when the import has to stop; the last connected time is then not updated
    				int k = modules.length;
    				// The condition re-reads k, so setting k to 0 inside the paging loop ends the
    				// module loop after the current module.
    				for(int i=0;i<k;i++){
    					 
    					boolean exceptionOccured = false;
    					
    	    			 String targetURL = System.getProperty("sd.zohocrm.url", "https://crm.zoho.com") + "/crm/private/xml/" + modules[i] + "/getRecords";
    	    			 
    	    			 // The configured name "Sales" is fetched from the SalesOrders endpoint,
    	    			 // but the name passed on to importDetailsFromMap stays "Sales", which is
    	    			 // the value getModifiedFieldsForAPI maps.
    	    			 if(modules[i].equals("Sales")){
    	    				 targetURL = System.getProperty("sd.zohocrm.url", "https://crm.zoho.com") + "/crm/private/xml/SalesOrders/getRecords";
    	    			 }
    	    			 
    	    			 String selectColumns = (String)moduleCols.get(modules[i]);
    	    			 boolean recordsAvilable = true;
    	    			 // Pages are 200 records with 1-based inclusive bounds: 1–200, then
    	    			 // 201–400, and so on.
    	    			 int fromIndex = 1;
    	    			 int toIndex = 200;
    	    			
    	    			 while(recordsAvilable) {
    	    				 
    	    				 HashMap dataMap = new HashMap();
    	    				 HashMap params = new HashMap();
    	    				 params.put("authtoken", authtoken);
    	    				 params.put("fromIndex", Integer.toString(fromIndex));
    	    				 params.put("toIndex", Integer.toString(toIndex));
    	    				
    	    				 try{
    	    					   logger.log(Level.INFO,"targetURL ::::: "+targetURL);
    	    					   String xmlResp = ServicesUtil.connectToZoho(targetURL, params);
    	    					    
    	    					   // A plain substring test: any response containing "row" is
    	    					   // treated as data, anything else is parsed as an error
    	    					   // response.
    	    					   if(xmlResp.indexOf("row") != -1) {
    	    						  logger.log(Level.INFO,"data ia available");
    	    						  dataMap = parseXMLIntoMap(xmlResp,"row");
    	    						  importDetailsFromMap(modules[i],dataMap);
    	    						  
    	    						  // A short page is the last one. With 450 records the pages
    	    						  // hold 200, 200 and 50, and paging stops after the third.
    	    						  // With exactly 400, a third request is made and ends the
    	    						  // module through the no-data branch below.
    	    						  if(dataMap != null && dataMap.size() < 200) {
    	    							  recordsAvilable = false;
    	    						  }
    	    						  
    	    						  fromIndex += 200;
    	    						  toIndex += 200;
    	    					   } else {
    	    						  // Error responses are parsed in the flat shape, giving a map
    	    						  // from child element name to text, from which "code" is
    	    						  // read.
    	    						  dataMap = parseXMLIntoMap(xmlResp,"error");
    	    						  
    	    						  // The no-data case ends only this module and is the normal
    	    						  // end of paging.
    	    						  if(xmlResp.indexOf("There is no data to show") >= 0 || dataMap.get("code").equals("4422")) {
    	    							  recordsAvilable = false;
    	    							  logger.log(Level.INFO,"End of module Import....... "+modules[i]);
    	    						  } else if(dataMap.get("code").equals("4001") || dataMap.get("code").equals("4101") || dataMap.get("code").equals("4102")) {
    	    							  logger.log(Level.INFO,"No API Permission / Zoho CRM disabled / No CRM account ");
    	    							  recordsAvilable = false;
    	    							  ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "No API Permission / Zoho CRM disabled / No CRM account. Hence Import is disabled." , "");
    	    							  // Turns off later scheduled runs of this task, so an
    	    							  // administrator has to re-enable it after correcting the
    	    							  // configuration.
    	    							  CalendarScheduler.disableTaskInputForSchedule("ZohoCrmSyncSchedule");
    	    							  // k set to 0 stops all remaining modules, and with
    	    							  // invalidKey also keeps the run's time from being
    	    							  // stored.
    	    							  k=0;
    	    							  invalidKey = true;
    	    							  
    	    						  } else if(dataMap.get("code").equals("4502") || dataMap.get("code").equals("401")) {
    	    							  // Only this module is skipped: k is untouched, so later
    	    							  // modules still run and the time is still stored.
    	    							  logger.log(Level.INFO,"Un supported module in zoho crm "+modules[i]);
    	    							  recordsAvilable = false;
    	    							  ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "UN SUPPORTED MODULE "+modules[i] , "");

    	    						  } else if(dataMap.get("code").equals("4890") || dataMap.get("code").equals("4600") || dataMap.get("code").equals("4501") || dataMap.get("code").equals("4834")){
    	    							  logger.log(Level.INFO,"WRONG APIKEY/AUTH TOKEN/TICKET. Stopping the import");
    	    							  recordsAvilable = false;
    	    							  ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "WRONG APIKEY/AUTH TOKEN/ TOKEN. ZOHO CRM import has been stopped" , "");
    	    							  CalendarScheduler.disableTaskInputForSchedule("ZohoCrmSyncSchedule");
    	    							  k=0;
    	    							  invalidKey = true;
    	    						  } else if(dataMap.get("code").equals("4421") || dataMap.get("code").equals("4423")) {
    	    							  logger.log(Level.INFO,"Number of API calls exceeded ");
    	    							  recordsAvilable = false;
    	    							  ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "Number of Zoho crm API calls exceeded" , "");
    	    							  k=0;
    	    							  invalidKey = true;

    	    						  } else {
    	    							  // Any other code stops the whole run without disabling
    	    							  // the schedule.
    	    							  logger.log(Level.INFO,"UnKnown exception and hence Breaking the module loop. Going for another module "+modules[i]);
    	    							  recordsAvilable = false;
    	    							  ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "UnKnown exception while imporing ZOHO CRM details. Modules "+modules[i], "");
    	    							  k=0;
    	    							  invalidKey = true;
    	    						  }
    	    					   }
    	    				} catch(Exception e){
    	    					 // Any failure while fetching, parsing or importing a page,
    	    					 // including exceptions thrown out of importDetailsFromMap, ends
    	    					 // paging for this module only; k is untouched, so later modules
    	    					 // run and the time is still stored.
    	    					 recordsAvilable = false;
    	    					 logger.log(Level.SEVERE,"Exception while importing from zcrm....... " + e);
    			   				 e.printStackTrace();
    	    				}
    	    				if(invalidKey) {
    	    					 break;
    	    				}
    	    			 }
    	    		}
    				// k is still positive only when no branch stopped the run. The existing key is
    				// updated, or created when the config held no previous time.
    				if(k > 0){
    					if(lastConnectedTime != null) {
    						ServicesUtil.getInstance().updateServiceConfigValue(serviceID,"LASTCONNECTEDTIME",currentTime.toString());
    						
    					}else {
    						ServicesUtil.getInstance().addServiceConfigValue(serviceID,"LASTCONNECTEDTIME",currentTime.toString());
    					}
    				}
    			}
    	    }
    	    logger.log(Level.INFO,"END OF ZohoCrmSyncSchedule");
    	}catch(Exception e){
    		logger.log(Level.INFO," Exception while trying to fetch account and contact details from zoho crm "+e);
    		e.printStackTrace();
    	} finally {
    		if(txn != null)
			{
			    try
				{
					DataAccess.getTransactionManager().resume(txn);
					logger.log(Level.INFO,"@@@@@@@@@@@@@@@ Transaction resumed @@@@@@@@@@");
				}catch (Exception ex)
				{
			    	logger.log(Level.INFO,"Exception while resuming Transaction "+ex);
					ex.printStackTrace();
				}
			}
    	}
	}
	

	/**
	 * Only logs; an import already in progress is not interrupted.
	 */
	public void stopTask() {
		logger.log(Level.INFO,"zoho crm fetch ---> stopTask() called ... ");
		
	}
	
	/**
	 * Builds one of two shapes. For "row" the result maps each row's "no" attribute to a map keyed
	 * by each child's "val" attribute, e.g. a row numbered 1 with a child valued "Account Name"
	 * gives {"1": {"Account Name": text}}. For any other tag the children of every matching
	 * element are merged into one flat map of element name to string. Parse failures are logged
	 * and yield null.
	 */
	private HashMap parseXMLIntoMap(String xmlData,String parentTag) throws Exception {
		
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// These three features keep the parser from loading external entities or external DTDs
			// referenced by the response.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
			Document doc = db.parse(new InputSource(bais));
			NodeList parentNodes = doc.getElementsByTagName(parentTag);
			
			int node_len = parentNodes.getLength();
			NodeList childNodes = null;
			
			HashMap dataMap = new HashMap();
			
			for(int i=0;i<node_len;i++){
				
				childNodes = parentNodes.item(i).getChildNodes();
				int child_len = childNodes.getLength();
				HashMap rowMap = new HashMap();
				String rowId = "";
				
				for(int j=0;j<child_len;j++)
				{
					Node node = childNodes.item(j);
					String nodeName = node.getNodeName();
					Object nodeValue = getElementValue(node);
					
					if(parentTag.equals("row")) {
						// For rows every child must carry a "val" attribute; a child without
						// attributes, such as a whitespace text node, throws here, which the catch
						// turns into a null result.
						nodeName = node.getAttributes().getNamedItem("val").getNodeValue();
						rowMap.put(nodeName, nodeValue);
					} else {
						// toString flattens any nested map returned by getElementValue, so error
						// maps hold strings only.
						dataMap.put(nodeName,nodeValue.toString());
					}
				}
			
				if(parentTag.equals("row")) {
					// Rows are keyed by their "no" attribute, so two rows with the same number
					// leave only the later one.
					rowId = parentNodes.item(i).getAttributes().getNamedItem("no").getNodeValue();
					dataMap.put(rowId,rowMap);
				}
			}
			
			return dataMap;
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while parsing the xml " + e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Converts every parsed row, stamps it with the default department id as a string, and
	 * dispatches on the module name. Returns the id from the last Accounts, Contacts or Products
	 * row processed, or null for sales; callers that pass a single-row map from
	 * getRecordByIdFromZCRM get that record's id. Row order follows HashMap iteration, not the CRM
	 * order.
	 */
	private Object importDetailsFromMap(String module,HashMap dataMap) throws Exception {
		
		Iterator it = dataMap.keySet().iterator();
		
		// Looked up once per page and applied to every row in it.
		Long departmentID = ServiceDeskUtil.getInstance().getDefaultDepartmentID();
		
		Object id = null;
		
		while(it.hasNext()) {
			
			String key = (String)it.next();
			
			HashMap rowMap = (HashMap)dataMap.get(key);
			
			HashMap rowMap1 = getModifiedFieldsForAPI(module,rowMap);
			
			rowMap1.put("departmentID",departmentID.toString());
			
			if(module.equals("Accounts")) {
				id = importAccountDetails(rowMap1);
			}
			if(module.equals("Contacts")){
				id = importContactDetails(rowMap1);
			}
			if(module.equals("Products")) {
				id = importProductDetails(rowMap1);
			}
			if(module.equals("SalesOrders") || module.equals("Sales")){
				ImportSalesDetails(rowMap1);
			}
		}
		
		return id;
	}
	
	/**
	 * Renames CRM labels to the keys the service desk APIs read, matching by case-sensitive
	 * substring in branch order; the first matching branch wins and unmatched labels are dropped.
	 * The order matters, e.g. "Secondary Email" is tested before "Email" so the secondary address
	 * becomes alternateEmail rather than email. Because matching is case-sensitive, "ACCOUNTID"
	 * never matches the "Account Name" branch.
	 */
	private HashMap getModifiedFieldsForAPI(String module,HashMap rowMap) throws Exception {
		
		HashMap rowMap1 = new HashMap();
		Iterator it = rowMap.keySet().iterator();
		String value = "";
		String key = "";
		
		while(it.hasNext()){
			key = (String)it.next();
			
			if(module.equals("Accounts")) {
				
				value = (String)rowMap.get(key);
				
				if(key.contains("Phone")){
					rowMap1.put("phone",value);
				} else if(key.contains("Fax")){
					rowMap1.put("fax",value);
				} else if(key.contains("Website")){
					rowMap1.put("website",value);
				} else if(key.contains("Industry")){
					rowMap1.put("industry",value);
				} else if(key.contains("Annual Revenue")){
					// A non-numeric revenue throws NumberFormatException, which leaves
					// importDetailsFromMap and ends the module's paging in executeTask.
					rowMap1.put("annualRevenue",new Double(value));
				} else if(key.contains("Billing Street")){
					rowMap1.put("street",value);
				} else if(key.contains("Billing City")){
					rowMap1.put("city",value);
				} else if(key.contains("Billing Country")){
					rowMap1.put("country",value);
				} else if(key.contains("Description")){
					rowMap1.put("description",value);
				} else if(key.contains("Account Name")){
					rowMap1.put("name",value);
				} else if(key.contains("ACCOUNTID")){
					rowMap1.put("ZohoCrmAccountID",value);
				}
			} else if(module.equals("Contacts")) {
				
				value = (String)rowMap.get(key);
				if(key.contains("Last Name")){
					rowMap1.put("name",value);
				} else if(key.contains("First Name")){
					rowMap1.put("f_name",value);
				}else if(key.contains("CONTACTID")){
					rowMap1.put("ZohoCrmContactID",value);
				}else if(key.contains("Account Name")){
					rowMap1.put("account",value);
				} else if(key.contains("ACCOUNTID")){
					rowMap1.put("ZohoCrmAccountID",value);
				} else if(key.contains("Phone")){
					rowMap1.put("phone",value);
				} else if(key.contains("Mobile")){
					rowMap1.put("mobile",value);
				} else if(key.contains("Secondary Email")){
					rowMap1.put("alternateEmail",value);
				} else if(key.contains("Email")){
					rowMap1.put("email",value);
				} else if(key.contains("Description")){
					rowMap1.put("description",value);
				}
			}
			
			// Separate if blocks rather than else-if, but at most one module block applies to any
			// name.
			if(module.equals("Products")) {
				
				value = (String)rowMap.get(key);
				
				if(key.contains("Product Name")){
					rowMap1.put("productName",value);
				}else if(key.contains("Unit Price")){
					rowMap1.put("unitPrice",value);
				}else if(key.contains("Product Category")){
					rowMap1.put("productTypeName",value);
				}else if(key.contains("Description")){
					rowMap1.put("comments",value);
				}
			}
			
			// Values are read per branch here because "Product Details" holds a nested map from
			// getElementValue, and casting it to String would throw.
			if(module.equals("Sales")){
				
				if(key.contains("Account Name")){
					value = (String)rowMap.get(key);
					rowMap1.put("name",value);
				}else if(key.contains("ACCOUNTID")){
					value = (String)rowMap.get(key);
					rowMap1.put("ZohoCrmAccountID",value);
				}else if(key.contains("Created Time")){
					value = (String)rowMap.get(key);
					// Converted to epoch milliseconds so ImportSalesDetails can compare it
					// numerically with lastConnectedTime.
					Long time = DateTime.dateInLong(value,"yyyy-MM-dd HH:mm:ss");
					rowMap1.put("CreatedTime",time);
				}else if(key.contains("Product Details")){
					HashMap hash = (HashMap)rowMap.get(key);
					rowMap1.put("ProductDetails",hash);
				}
			}
		}
		
		return rowMap1;
	}
	
	/**
	 * Adds or updates one account. It is matched first through the link table by CRM id, then by
	 * name; a new account is added and linked, an existing one edited. Returns the local account
	 * id, or null when the name, department or CRM id is missing or any step fails, in which case
	 * an error-log entry is written and the exception is not rethrown.
	 */
	private Long importAccountDetails(HashMap accountAddHash) {
		
		logger.log(Level.INFO,"importAccountDetails accountAddHash "+accountAddHash);
		
		Long accountID = null;
		
		// The name is moved from "name" to "customerName", the key the account API reads.
		String name = (String)accountAddHash.remove("name");
		name = name.trim();
		accountAddHash.put("customerName",name);
		
		String departmentIDStr = (String)accountAddHash.get("departmentID");
		String zohoCrmAccountID = (String)accountAddHash.get("ZohoCrmAccountID");
		
		if(name != null && !"".equals(name) && departmentIDStr != null && zohoCrmAccountID != null) {
			try{
				boolean newAcc = true;
				
				Long accID = checkAccount(zohoCrmAccountID);
				
				if(accID == null) {
					accID = APIUtil.checkAccount(name);
				}
				Long departmentID = new Long(departmentIDStr);
				
				boolean addInThisBU = false;
				
				if(accID != null) {
					logger.log(Level.INFO,"Account available with account id "+accID);
					newAcc = false;
					Criteria accCrit = new Criteria(new Column("Department_Account", "ACCOUNTID"), accID, QueryConstants.EQUAL);
					Vector accDeptIDs = DBUtilities.getInstance().getResultVector("Department_Account",accCrit,"DEPARTMENTID");
					if(accDeptIDs != null && accDeptIDs.contains(departmentID)){
						addInThisBU = false;
					} else {
						addInThisBU = true;
					}
				}

				// The API receives the department as a Long, replacing the string put in by
				// importDetailsFromMap.
				accountAddHash.put("departmentID",departmentID);
				
				// The industry name is replaced by its id, creating the industry first when no
				// match exists.
				String industry = (String)accountAddHash.remove("industry");
				if(industry != null && !"".equals(industry.trim())) {
					Long industryID = APIUtil.checkIndustry(industry);
					if(industryID == null){
						industryID = APIUtil.addIndustry(industry,null);
					}
					accountAddHash.put("customerIndustry",industryID.toString());
				}
				
				if(newAcc) {
					logger.log(Level.INFO,"new account ");
					accountID = APIUtil.addAccount(accountAddHash);
					
					// A link row is written only for accounts created here; an account matched by
					// name stays unlinked and is matched by name again on later runs.
					addScp2ZohoRelation("Account",accountID,zohoCrmAccountID);
					
				} else {
					// The matched id is added so editAccount updates that account with the mapped
					// fields.
					accountAddHash.put("customerID",accID);
					accountID = APIUtil.editAccount(accountAddHash);
				}
			} catch(Exception e){
				logger.log(Level.INFO,"Exception while adding/updating account details using apiutil from zcrm "+e);
				try{
					ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "Exception while importing account datails from zoho crm for the record with name : "+name, "");
				}catch(Exception ex){
					logger.log(Level.INFO,"Exception while populating error log "+ex);
				}
				e.printStackTrace();
			}
		}
		return accountID;
	}
	
	/**
	 * Adds or updates one contact. It is matched through the link table by CRM contact id, then by
	 * email. Its account is resolved through the link table or, failing that, fetched from the CRM
	 * and imported first. Returns the local user id or null, with failures written to the error
	 * log and not rethrown.
	 */
	private Long importContactDetails(HashMap contactAddHash) {
		
		Long userID = null;
		logger.log(Level.INFO,"importContactDetails contactAddHash "+contactAddHash);
			
		String name = (String)contactAddHash.get("name");
		name = name.trim();
		String departmentIDStr = (String)contactAddHash.get("departmentID");
		String zohoCrmContactID = (String)contactAddHash.get("ZohoCrmContactID");
		
		if(name != null && !"".equals(name) && departmentIDStr != null && zohoCrmContactID != null) {
			String f_name = (String)contactAddHash.get("f_name");
			if(f_name != null && !"".equals(f_name.trim())) {
				// The stored name becomes first then last, e.g. First Name "A" and Last Name "B"
				// give "A B"; without a first name the last name alone is kept.
				name = f_name + " " + name;
				contactAddHash.remove("name");
				contactAddHash.put("name",name);
			}
			
			try{
				boolean newContact = true;
				String email = (String)contactAddHash.get("email");
				Long contactID = null;
				
				contactID  = checkContact(zohoCrmContactID);
				
				// The email lookup runs only when the link table has no match and an email was
				// mapped.
				if(contactID == null && email != null) {
					contactID = APIUtil.checkContact(email.trim());
				}
				Long departmentID = new Long(departmentIDStr);
				
				boolean addInThisBU = false;
				
				if(contactID != null) {
					logger.log(Level.INFO,"Contact avilable with contactid "+contactID);
					newContact = false;
				}
				
				String account = (String)contactAddHash.get("account");
				
				String zohoCrmAccountID = (String)contactAddHash.get("ZohoCrmAccountID");
				
				if(account != null && !"".equals(account.trim())) {
					
					Long accountID = null;
					
					accountID = checkAccount(zohoCrmAccountID);
					
					if(accountID == null) {
						HashMap accountAddHash = new HashMap();
						
						// Fetches the single account by CRM id; the result is null when the
						// response has no rows and empty when the service is not configured or the
						// request fails, and both are skipped below.
						accountAddHash = getRecordByIdFromZCRM("Accounts",zohoCrmAccountID);
								
								if(accountAddHash != null && accountAddHash.size() > 0) {
									// Re-enters importDetailsFromMap with "Accounts", which
									// creates or updates the account and writes its link row, then
									// returns its id.
									accountID = (Long)importDetailsFromMap("Accounts",accountAddHash);
								}
							
					}
					if(accountID != null) {
						contactAddHash.put("accountID", accountID);
					}
				}
				String alternateEmail = (String)contactAddHash.get("alternateEmail");
				
				if(alternateEmail != null && !"".equals(alternateEmail.trim()))	{
					Long alternateContactID = APIUtil.checkContact(alternateEmail);
					
					// The alternate email is dropped when this contact is new, or when it already
					// belongs to a different contact; it is kept only for an existing contact that
					// owns it or when no contact has it.
					if((contactID != null && alternateContactID != null && !alternateContactID.equals(contactID)) || contactID == null) {
						contactAddHash.remove("alternateEmail");
					}
				}
				// Values expected by the user add and update calls; the department is passed as a
				// Long.
				contactAddHash.put("userType", "Contact");
				contactAddHash.put("departmentID",departmentID);
				
				if(newContact){
					logger.log(Level.INFO,"adding new contact");
					userID = UserAdminUtil.getInstance().addNewUser(contactAddHash);
					
					// Only new contacts get a link row, as with accounts.
					addScp2ZohoRelation("Contact",userID,zohoCrmContactID);
					
				} else {
					logger.log(Level.INFO,"updating old contact");
					// updateUser identifies the contact by this id as a string.
					contactAddHash.put("userID",contactID.toString());
					userID = UserAdminUtil.getInstance().updateUser(contactAddHash);
				}
			}catch(Exception e){
				logger.log(Level.INFO,"Exception while adding/updating contact details using apiutil from zcrm "+e);
				try{
					ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "Exception while importing user datails from zoho crm for the record with name : "+name, "");
				}catch(Exception ex){
					logger.log(Level.INFO,"Exception while populating error log "+ex);
				}
				e.printStackTrace();
			}
		}
		
		return userID;
	}
	
	/**
	 * Adds or updates one product, matched by product name within the department, since products
	 * have no link table. The category is resolved by name, defaulting to "UnCategorized" and
	 * created when missing. Returns the product id as an Integer or null, with failures written to
	 * the error log.
	 */
	private Integer importProductDetails(HashMap prodHash) {
		
		Integer productID = null;
		logger.log(Level.INFO,"importProductDetails prodHash "+prodHash);
		
		String productName = (String)prodHash.get("productName");
		productName = productName.trim();
		String departmentIDStr = (String)prodHash.get("departmentID");
		
		HashMap productHash = new HashMap();
		
		if(productName != null && !"".equals(productName) && departmentIDStr != null) {
			
			try{
				Long departmentID = new Long(departmentIDStr);
				
				productHash.put("productName", productName);
				productHash.put("departmentID",departmentID);
				
				productHash.put("comments",(String)prodHash.get("comments"));
				
				String up =  (String)prodHash.get("unitPrice");
				// A missing or empty unit price is stored as 0.0.
				Double unitPrice = 0.0;
				if(up != null && !"".equals(up)) {
					unitPrice = new Double(up);
				} 
				productHash.put("unitPrice", unitPrice);
				// Warranty years and months are always sent as 0.
				Integer wym =  new Integer("0");
				productHash.put("warrantyYears", wym);
				productHash.put("warrantyMonths", wym);
				
				productID = (Integer)APIUtil.checkRequestProperty("product",productName,departmentID);
				
				String productTypeName = null;
				
				if(prodHash.get("productTypeName") != null){
					productTypeName = (String)prodHash.get("productTypeName");
					productTypeName = productTypeName.trim();
				}
				if(productTypeName == null || "".equals(productTypeName.trim())){
					productTypeName = "UnCategorized";
				}
			
				// Category lookup by name within the same department; the new type is created in
				// that department when absent.
				Integer productTypeID = (Integer)APIUtil.checkRequestProperty("ComponentType","COMPONENTTYPENAME",productTypeName,"DEPARTMENTID",departmentID, null, "COMPONENTTYPEID");
				
				if(productTypeID == null){
					HashMap prodTypeHash = new HashMap();
					prodTypeHash.put("productTypeName",productTypeName);
					prodTypeHash.put("departmentID",departmentID);
					prodTypeHash.put("comments","");
					productTypeID = APIUtil.addProductType(prodTypeHash);
				}
				productHash.put("productTypeID",productTypeID);
				
				if(productID != null){
					productHash.put("productID",productID);
					productID = APIUtil.editProduct(productHash);
				} else {
					productID = APIUtil.addProduct(productHash);
				}
			
			} catch(Exception e){
				logger.log(Level.INFO,"Exception while adding/updating product details using apiutil from zcrm "+e);
				try{
					ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "Exception while importing product datails from zoho crm for the record with name : "+productName, "");
				}catch(Exception ex){
					logger.log(Level.INFO,"Exception while populating error log "+ex);
				}
				e.printStackTrace();
			}
		}
		
		return productID;
	}
	
	/**
	 * Adds one sales-detail record per product line of an order. Orders created before the last
	 * stored run time are skipped, and none are imported without an account name, department and
	 * at least one product line. The account and each product are resolved locally or fetched from
	 * the CRM by id and imported first. Failures are written to the error log, and any lines after
	 * the failing one are not added.
	 */
	private void ImportSalesDetails(HashMap salesHash) {
		
		String accountName = (String)salesHash.get("name");
		accountName = accountName.trim();
		String departmentIDStr = (String)salesHash.get("departmentID");
		Long CreatedTime = (Long)salesHash.get("CreatedTime");
		boolean canimport = true;
		
		// sales created before the last sync have already been imported
		if(lastConnectedTime != null) {
			// Example: with a stored time of 1000 an order created at 999 is skipped, while one
			// created at 1000 or later is imported.
			if(new Long(lastConnectedTime) > CreatedTime){
				canimport = false;
			}
		}
		HashMap prodHash  = (HashMap)salesHash.get("ProductDetails");
		
		if(canimport && accountName != null && !"".equals(accountName) && departmentIDStr != null && prodHash != null && prodHash.size() > 0) {
			try{
				Long departmentID = new Long(departmentIDStr);
				Long accountID = null;
				HashMap accountAddHash = new HashMap();
				
				String zohoCrmAccountID = (String)salesHash.get("ZohoCrmAccountID");
				accountID = checkAccount(zohoCrmAccountID);
				
				if(accountID == null) {
					
					accountAddHash = getRecordByIdFromZCRM("Accounts",zohoCrmAccountID);
							if(accountAddHash != null && accountAddHash.size() > 0) {
								accountID = (Long)importDetailsFromMap("Accounts", accountAddHash);
							}
				}
				
				if(accountID != null) {
					
					// Keys are the nested row numbers; each value maps line labels such as
					// "Product Name" and "Quantity" to strings.
					Iterator it = prodHash.keySet().iterator();
					String productName = "";
					
					String zohoCrmProdID = "";
					String unitPrice = "";
					String discount = "";
					String noOfUnits = "";
					String tax = "";
					
					while(it.hasNext()){
						
						String key = (String)it.next();
						HashMap hash = (HashMap)prodHash.get(key);
						
						productName = (String)hash.get("Product Name");
						zohoCrmProdID = (String)hash.get("Product Id");
						unitPrice = (String)hash.get("Unit Price");
						discount = (String)hash.get("Discount");
						noOfUnits = (String)hash.get("Quantity");
						tax = (String)hash.get("Tax");
						
						if(productName != null && !"".equals(productName)) {
							// Products are matched by name within the department; only when no
							// match exists is the product fetched from the CRM by its id.
							Integer productID = (Integer)APIUtil.checkRequestProperty("product",productName,departmentID);
							
							if(productID == null) {
								HashMap productAddHash = getRecordByIdFromZCRM("Products",zohoCrmProdID);
											
											if(productAddHash != null && productAddHash.size() > 0){
												productID = (Integer)importDetailsFromMap("Products",productAddHash);
											}
									
							}
							
							if(productID != null) {
								HashMap salesMap = new HashMap();
								salesMap.put("accountID", accountID);
								salesMap.put("productID",productID);
								salesMap.put("departmentID", departmentID);
								
								// Quantity, discount and tax must parse as numbers; a failure
								// jumps to the catch below and ends the remaining lines of this
								// order.
								salesMap.put("noOfUnits", new Double(noOfUnits));
								salesMap.put("discount", new Double(discount));
								
								// The CRM can send the literal text "null" for a price; the price
								// is then left out of the map.
								if(unitPrice != null && !"null".equals(unitPrice)){
									salesMap.put("unitPrice", new Double(unitPrice));
								}
								salesMap.put("tax", new Double(tax));
								
								Integer wym = new Integer("0");
								salesMap.put("warrantyYears",wym);
								salesMap.put("warrantyMonths",wym);
								salesMap.put("comments", "");
								
								// The sales date is the order's CRM creation time in epoch
								// milliseconds.
								salesMap.put("salesDate", CreatedTime);
								
								APIUtil.addSalesDetails(salesMap);
							}
						}
					}
				}
			
			}catch(Exception e){
				logger.log(Level.INFO,"Exception while adding sales details using apiutil from zcrm "+e);
				try{
					ServiceDeskUtil.getInstance().populateErrorLog("Zoho Crm", "Exception while importing sales datails from zoho crm for the account with name : "+accountName, "");
				}catch(Exception ex){
					logger.log(Level.INFO,"Exception while populating error log "+ex);
				}
				e.printStackTrace();
			}
		}
	}
	
	

	/**
	 * Returns the first text or CDATA child's value found before any element child; if an element
	 * child comes first, the children are read as nested rows and returned as a map. Returns ""
	 * for a null node, a node without children, or one with neither text nor element children. A
	 * whitespace text node before the first element is returned as the value.
	 */
	public Object getElementValue(Node elem) {

		 
	    if(elem != null) {

	    	if (elem.hasChildNodes()){

	    		boolean hasChilds = false;

	    		// The scan stops at the first text, CDATA or element child; other node types, such
	    		// as comments, are passed over.
	    		for ( Node kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()){
	    			if (kid.getNodeType()==Node.TEXT_NODE)
	    			{
	    				return kid.getNodeValue();
	    			}
	    			else if(kid.getNodeType()==Node.CDATA_SECTION_NODE)
	    			{
	    				return kid.getNodeValue();
	    			}
	    			else if (kid.getNodeType()==Node.ELEMENT_NODE) {

	    				hasChilds = true;
	    				break;
	    			}
	    		}		

	    		// nested rows, e.g. the product details of a sales order
	    		if(hasChilds){


	    			// In the nested case every child must carry a "no" attribute and every
	    			// grandchild a "val" attribute, the same row layout parseXMLIntoMap uses, and
	    			// values recurse to any depth.
	    			NodeList parentNodes = elem.getChildNodes();

	    			int node_len = parentNodes.getLength();
	    			NodeList childNodes = null;

	    			
	    			HashMap dataMap = new HashMap();

	    			for(int i=0;i<node_len;i++){

	    				childNodes = parentNodes.item(i).getChildNodes();
	    				int child_len = childNodes.getLength();
	    				HashMap rowMap = new HashMap();
	    				String rowId = "";

	    				for(int j=0;j<child_len;j++)
	    				{
	    					Node node = childNodes.item(j);
	    					String nodeName = node.getNodeName();
	    					Object nodeValue = getElementValue(node);

	    					nodeName = node.getAttributes().getNamedItem("val").getNodeValue();
	    					rowMap.put(nodeName, nodeValue);
	    				}

	    				rowId = parentNodes.item(i).getAttributes().getNamedItem("no").getNodeValue();
	    				dataMap.put(rowId,rowMap);
	    			}

	    			return dataMap;
	    		}
	    		return "";
	    	}
	    }
	    return "";
	  }
	
	/**
	 * Looks up the local account id linked to a CRM account id. The id is parsed as a Long, so a
	 * null or non-numeric id is caught and logged, and null is returned, which makes callers fall
	 * back to a name lookup or a fetch.
	 */
	private Long checkAccount(String zohoCrmAccountID) {

		Long accID = null;
		
		try{
		 	 Criteria crit = new Criteria(Column.getColumn("Zcrm_SCP_Account", "ZCRMACCOUNTID") , new Long(zohoCrmAccountID), QueryConstants.EQUAL);
		 	 accID = (Long)DBUtilities.getInstance().getResultObject("Zcrm_SCP_Account",crit,"CUSTOMER_ID");
		}catch (Exception e){
			logger.log(Level.INFO,"Exception while getting related scp account id for zoho id "+e);
		}
		return accID;
	}
	
	/**
	 * Same lookup for contacts; null makes importContactDetails fall back to the email match.
	 */
	private Long checkContact(String zohoCrmContactID) {
		
		Long userID = null;
		
		try{
		 	 Criteria crit = new Criteria(Column.getColumn("Zcrm_SCP_Contact", "ZCRMCONTACTID") , new Long(zohoCrmContactID), QueryConstants.EQUAL);
		 	 userID = (Long)DBUtilities.getInstance().getResultObject("Zcrm_SCP_Contact",crit,"USERID");
		}catch (Exception e){
			logger.log(Level.INFO,"Exception while getting related scp contact id for zoho id "+e);
		}
		
		return userID;
	}
	
	/**
	 * Writes one link row joining a local id to a CRM id; "Account" and "Contact" pick the table,
	 * and any other module writes nothing. Failures are logged and not rethrown, so the record
	 * stays imported but unlinked.
	 */
	private void addScp2ZohoRelation(String module,Long scpID,String zohoID) {
		
		try{
			
			DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			
			if(module.equals("Account")){
				 Row r = new Row("Zcrm_SCP_Account");
				 r.set("CUSTOMER_ID",scpID);
				 r.set("ZCRMACCOUNTID",new Long(zohoID));
				 dob.addRow(r);
				 ResourcesUtil.getInstance().getPersistenceRemote().add(dob);
			} else if(module.equals("Contact")){
				 Row r = new Row("Zcrm_SCP_Contact");
				 r.set("USERID",scpID);
				 r.set("ZCRMCONTACTID",new Long(zohoID));
				 dob.addRow(r);
				 ResourcesUtil.getInstance().getPersistenceRemote().add(dob);
			 }
		}catch(Exception e) {
			logger.log(Level.INFO,"Exception while adding a relation row for scp and zoho "+e);
		}
	}
	
	/**
	 * Builds a new map on each call. The column lists are sent as selectColumns by
	 * getRecordByIdFromZCRM; the sales entries are empty strings.
	 */
	private HashMap getZCrmModuleColumns() {
		
		HashMap hash = new HashMap();
		
		hash.put("Accounts","Accounts(Account Name,Phone,Fax,Website,Industry,Annual Revenue,Billing Street,Billing City,Billing Country,Description)");
		hash.put("Contacts","Contacts(Last Name,First Name,Email,Secondary Email,Phone,Mobile,Account Name,Description)");
		hash.put("Products","Products(Product Name,Product Category,Unit Price,Description)");
		hash.put("SalesOrders","");
		hash.put("Sales","");
		
		return hash;
	}
	
	 /**
	  * Fetches one record in the "row" shape, only for Accounts and Products; any other module
	  * returns an empty map. It returns an empty map when the service is not configured or the
	  * request fails, and null when the response holds no rows.
	  */
	 private HashMap getRecordByIdFromZCRM(String module,String zohoId) throws Exception {
		 
			HashMap dataMap = new HashMap();
			
			if(module.equals("Accounts") || module.equals("Products")) {
				
				// Configuration is re-read on every call, so each fetched record costs an extra
				// config lookup plus one CRM request.
				HashMap hash = ServicesUtil.getInstance().getServiceConfigDetails("ZohoCRM");
		    	HashMap moduleCols = getZCrmModuleColumns();
		    	
				String selectColumns = (String)moduleCols.get(module);
				
				if(hash != null && hash.size() > 0){
			    	
					String authtoken = (String)hash.get("AUTHTOKEN");
			    	
					authtoken = ServicesUtil.getInstance().getDecriptedValue(authtoken);
			    	
					String targetURL = System.getProperty("sd.zohocrm.url", "https://crm.zoho.com") + "/crm/private/xml/" + module + "/getRecordById";
	    			 
		    		logger.log(Level.INFO,"targetURL ::: "+targetURL);
	    	    				
		    		HashMap params = new HashMap();
	    			params.put("authtoken", authtoken);
	    			params.put("scope","crmapi");
	    			params.put("newFormat", "1");
	    			params.put("selectColumns",selectColumns);
	    			params.put("id",zohoId);
	    			
	    			try{
	    				dataMap = connect(targetURL,params);
	    			}catch(Exception e){
						logger.log(Level.SEVERE,"Exception while importing from zcrm....... " + e);
						e.printStackTrace();
				 	}
			    }
			}
			return dataMap;
		 }	
	 
	 /**
	  * Makes one request: the loop body either returns null when the response has no "row" text or
	  * parses the response and clears the flag, so it never repeats.
	  */
	 private HashMap connect(String targetURL, HashMap params) throws Exception {
		 
		 HashMap dataMap = new HashMap();
		 int count = 0;
		 
		 boolean recordsAvilable = true;
		 
		 while(recordsAvilable){
			 
			 count ++;
			 
			 String xmlResp = ServicesUtil.connectToZoho(targetURL, params);
			 
			 if(xmlResp.indexOf("row") == -1) {
				 return null;
			 } else {
				  logger.log(Level.INFO,"data ia available  xmlResp xmlResp xmlResp "+xmlResp);
				  dataMap = parseXMLIntoMap(xmlResp,"row");
				  recordsAvilable = false;
			 }
		 }
		 
		 return dataMap;
	 }
}
