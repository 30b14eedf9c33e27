/*
 * Static helpers that create, renew, edit and read service contracts and their dated periods
 * through DataObject queries. A contract is a ServiceCTR row linked through ServiceCTR_Ref to one
 * ServiceCTRInfo row per period, and each period owns its service, product and cost rows. New
 * periods also get an EscalateToMediator row. addContract, renewContract and updateContract build
 * or fetch one DataObject, attach child rows, call addCostRows for non-Fixed plan types, then
 * persist it and call changeContractStatus inside one user transaction; renewContract and
 * updateContract first reject a period that overlaps another period of the same contract.
 * checkForOverlappingContract does the wider overlap test across a customer's contracts in a
 * department and also weighs product coverage. The read helpers turn stored rows into display
 * strings, maps and vectors, and many of them log errors and return null or empty results instead
 * of throwing.
 */
package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no instance state; its only field is the shared logger, so every helper is static and all
 * database access goes through the ResourcesUtil, ServiceDeskUtil, ServiceContractUtil and
 * DBUtilities singletons.
 */
public class ServiceContractAPIUtil {

	public static Logger logger = Logger.getLogger(ServiceContractAPIUtil.class.getName());

	/**
	 * Checks whether there is any overlapping with the contract to be created
	 * @param customerId
	 * @param fromLong
	 * @return
	 */

	public static String checkForOverlappingContract(Long customerId, Long departmentID, Long contractInfoID, String mode, Vector prodVec, Long fromLong, Long toLong, HttpServletRequest request )throws Exception{
		
		// Keeps this initial value unless an overlapping period is found, in which case
		// "Exception" is returned, so callers tell the two outcomes apart by comparing against
		// "Exception".
		String value ="sucess";
		// In ACCOUNT_BASED display mode the account's own product IDs are loaded, so that a new
		// all-products contract clashes only on products the account holds; the list is consulted
		// only in that mode.
		String productMode = ServiceDeskUtil.getInstance().getProductDisplayMode();
		Vector accProd = new Vector();
		if("ACCOUNT_BASED".equals(productMode)){
			accProd = getProductListForAccount(new Long(customerId.longValue()),departmentID);
		}
		// Fetches every period of every contract for this customer and department with the product
		// rows joined in, so the product checks below filter this one DataObject instead of
		// querying once per period.
		SelectQueryImpl sqi = getSCSelectQueryForCustomer(new Long(customerId.longValue()),departmentID);
		DataObject obj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		
		Iterator it = obj.getRows("ServiceCTRInfo");
		while (it.hasNext()) {
			Row r2 = (Row) it.next();
			Long oldContractInfoID = (Long)r2.get("CONTRACTINFOID");
			Long oldFrmDate = (Long)r2.get("FROM_DATE");
			Long oldToDate = (Long)r2.get("TO_DATE");
			boolean allProduct = true;
			// While editing, the period being edited is skipped so it is not compared with itself;
			// contractInfoID must then be non-null.
			if ("update".equals(mode) && oldContractInfoID.longValue() == contractInfoID.longValue()) {
				continue;
			} else if (!((oldFrmDate > fromLong || (oldToDate != null && fromLong >= oldToDate)) && ((toLong != null && toLong <= oldFrmDate) || fromLong > oldFrmDate))) {
				logger.log(Level.INFO, "Overlapping period exists and  hence going to check products");
				Criteria c = new Criteria(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"), oldContractInfoID, QueryConstants.EQUAL);
				Integer prodID = null;
				// An old period with no product rows counts as covering all products, so
				// allProduct turns false only once a product row is seen.
				Iterator it1 = obj.getRows("ServiceCTR_Product", c);
				while (it1.hasNext()) {
					allProduct = false;
					Row r = (Row) it1.next();
					prodID = (Integer)r.get("COMPONENTID");
					// prodVec holds product IDs as strings, so the stored Integer is compared
					// through toString; a product present on both sides is a clash.
					if(prodVec !=null && prodVec.size()>0 && prodID!=null && prodVec.contains(prodID.toString())){	
						logger.log(Level.INFO, "New contract with some products and DB contract with some products");
						logger.log(Level.INFO, "same set of products available and hence returning");
						value = "Exception";
						break;
					} 
					// The request must be non-null once an overlapping period with products is
					// reached. A products parameter equal to AllProducts marks the new contract as
					// covering all products, even in update mode.
					String isAllProducs = request.getParameter("products");
					isAllProducs = APIUtil.getUTFString(isAllProducs);
					// A new all-products contract (an empty prodVec when adding, or the
					// AllProducts parameter) clashes with this old product in ALL mode, and in
					// ACCOUNT_BASED mode only when the account holds that product.
					if( ((!"update".equals(mode) && (prodVec == null || prodVec.size() <= 0)) || "AllProducts".equalsIgnoreCase(isAllProducs)) && ("ALL".equals(productMode) || ("ACCOUNT_BASED".equals(productMode) && accProd.contains(prodID))) ){	
						logger.log(Level.INFO, "New contract with all products and DB contract with some products");
						value = "Exception";
						break;
					}
				}
				if("Exception".equals(value)){
					return value;
				}
				// Reached only when the old period has no product rows, which makes it an
				// all-products period; any date overlap with it is a clash whatever the new
				// contract covers.
				if(allProduct){
					logger.log(Level.INFO, "New contract with some products and DB contract with all products"+
			   				                "   OR  New contract with all products and DB contract with all products");
					value = "Exception";
					return value;
				}
			}	
		} 
		return value;
	}	
	
	/**
	 * Returns the Integer component IDs of the products linked to the customer, limited to the
	 * given department. Any failure is logged and yields an empty or partial Vector rather than an
	 * exception.
	 */
	public static Vector getProductListForAccount(Long customerID, Long departmentID){
		
		Vector accProd = new Vector();
		try{
	    	Table tb = new Table("Customer_Product");
	    	SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
			String[] baseTableColumns={"PRODUCT_ID"};
			String[] referencedTableColumns={"COMPONENTID"};
			// Customer_Product.PRODUCT_ID is matched to ComponentDefinition.COMPONENTID. Because
			// the department criterion is on the joined table, customer products with no component
			// definition in that department drop out.
			Join join_sla1_pri = new Join("Customer_Product","ComponentDefinition",baseTableColumns,referencedTableColumns,Join.LEFT_JOIN);
			sqImpl.addJoin(join_sla1_pri);
			sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "CUSTOMER_PRODUCT_ID"));
			sqImpl.addSelectColumn(Column.getColumn("Customer_Product", "PRODUCT_ID"));
			sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
			Criteria criteria = new Criteria(Column.getColumn("Customer_Product","CUSTOMER_ID"),customerID,QueryConstants.EQUAL);
			Criteria depcriteria = new Criteria(Column.getColumn("ComponentDefinition","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
			criteria = criteria.and(depcriteria);
			sqImpl.setCriteria(criteria);
			DataObject prodDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
			// IDs are read from the joined ComponentDefinition rows, so accProd holds Integers,
			// which checkForOverlappingContract compares against the stored COMPONENTID.
			if(!prodDO.isEmpty() && prodDO.containsTable("ComponentDefinition")){
				Iterator it = prodDO.getRows("ComponentDefinition");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					Integer prod = (Integer) r.get("COMPONENTID");
					accProd.add(prod);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,  " Excpetion while getting the account associated products ", e);
		}
		return accProd;
	}
	/**
	 * Returns the select query to get the Service Contract info for the given customer
	 * @param customerID
	 * @return
	 */

	private static SelectQueryImpl getSCSelectQueryForCustomer(Long customerID, Long departmentID) {
		// Built from the period table outward: ServiceCTRInfo is left-joined to ServiceCTR_Ref,
		// then to ServiceCTR, then to ServiceCTR_Product, so one result carries both the dates and
		// the product rows of each period.
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTRInfo"));

		String[] joinCol11a = { "CONTRACTINFOID" };
		String[] joinCol12a = { "CONTRACTINFOID" };
		Join join1a = new Join("ServiceCTRInfo", "ServiceCTR_Ref", joinCol11a, joinCol12a, Join.LEFT_JOIN);
		sqi.addJoin(join1a);

		String[] joinCol11 = { "CONTRACTID" };
		String[] joinCol12 = { "CONTRACTID" };
		Join join1 = new Join("ServiceCTR_Ref", "ServiceCTR", joinCol11, joinCol12, Join.LEFT_JOIN);
		sqi.addJoin(join1);
		
		String[] joinCol22 = { "CONTRACTINFOID" };
		Join join2 = new Join("ServiceCTRInfo", "ServiceCTR_Product", joinCol11a, joinCol22, Join.LEFT_JOIN);
		sqi.addJoin(join2);

		
		sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR", "CUSTOMER_ID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR", "DEPARTMENTID"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","CONTRACTINFOID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","FROM_DATE"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","TO_DATE"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR_Product", "*"));

		// Filtering on ServiceCTR columns excludes periods not linked to a contract of this
		// customer and department, even though the joins are left joins.
		Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
	
		sqi.setCriteria(crit);
		return sqi;
	}
	
	/**
	 * Returns the value present in the DO for given table,column and criteria
	 * It Also checks for empty DO and whether Table is present or not 
	 * @param doj
	 * @param table
	 * @param column
	 * @param c
	 * @return
	 */
	public static Object getValue(DataObject doj, String table, String column, Criteria c) {
		
		Object value = null;
		try {
			// Gives null when the DataObject is empty, lacks the table, or the lookup throws; the
			// exception is printed and logged, never rethrown.
			if (!doj.isEmpty() && doj.containsTable(table)) {
				value = doj.getValue(table, column, c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,  " Exception getting value");
		}
		return value;
	}
	
	/**
	 * The support plan id for the given supportPlan is returned
	 * @param supportPlanName
	 * @return
	 */
	
	public static Long getSupportPlanId(String supportPlanName, Long departmentID) {
		
		Long planId = null;
		try {
			// Matches the plan name within the department's SupportPlanDefinition DataObject from
			// ResourcesUtil, passing the same extra false flag that getServicesId and
			// getContractId pass. Returns null when the plan is not found or on error.
			Criteria c1 = new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"), supportPlanName, QueryConstants.EQUAL, false);
			DataObject supportPlanDo = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
			planId = (Long) getValue(supportPlanDo, "SupportPlanDefinition", "SUPPORTPLAN_ID", c1);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,  " Exception getting SupportPlan");
		}
		return planId;
	}
	
	/**
	 * Returns the Support plan name for the given Plan ID
	 * @param supportPlanId
	 * @return
	 */

	public static String getSupportPlanName(Long supportPlanId, Long departmentID) throws Exception {
		
		// Unlike the ID lookup above, this lookup lets exceptions from the DataObject propagate to
		// the caller.
		DataObject supportPlanDo = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
		String supportPlanName = (String) supportPlanDo.getValue("SupportPlanDefinition", "SUPPORTPLANNAME",
				new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supportPlanId, QueryConstants.EQUAL));
		return supportPlanName;
	}
	
	/**
	 * Resolves a plan ID to its type name in two steps: first the plan's SUPPORTPLANTYPEID from
	 * the department's plan definitions, then that type's SUPPORTPLANTYPENAME. Callers here branch
	 * on Hour Based, Incident Based and Fixed. A failure yields null, which matches neither Hour
	 * Based nor Incident Based and is not Fixed, so cost rows are still written for it.
	 */
	public static String getSupportPlanType(Long supportPlanId, Long departmentID) {
		
		String supportPlanType = null;
		try {
			Criteria c1 = new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supportPlanId, QueryConstants.EQUAL);
			DataObject supportPlanDo = ResourcesUtil.getInstance().getSupportPlanDefinitionDO(departmentID);
			Long supportPlanTypeId = (Long) getValue(supportPlanDo, "SupportPlanDefinition", "SUPPORTPLANTYPEID", c1);
			
			Criteria c2 = new Criteria(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"), supportPlanTypeId, QueryConstants.EQUAL);
			DataObject supportPlanTypeDo = ServiceDeskUtil.getInstance().getSupportPlanTypeDefinition_DO();
			supportPlanType = (String) getValue(supportPlanTypeDo, "SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME", c2);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,  " Exception getting SupportPlan Name");
		}
		
		return supportPlanType;
	}
	
	/**
	 * returns the service Id for the given service from the DB
	 * Returns null if the service does not exist in the DB
	 * @param serviceName
	 * @return
	 */
	public static Long getServicesId(String serviceName, Long departmentID) {
		
		Long ServiceId = null;
		try {
			// A null name throws here and is caught, so the method returns null; the name is
			// trimmed of surrounding spaces before matching.
			serviceName = serviceName.trim();
			Criteria c1 = new Criteria(Column.getColumn("ServiceDefinition", "SERVICENAME"), serviceName, QueryConstants.EQUAL, false);
			DataObject serviceDo = ResourcesUtil.getInstance().getServiceDefinitionDO(departmentID);
			if (serviceDo != null & !"".equals(serviceDo)) {
				ServiceId = (Long) serviceDo.getValue("ServiceDefinition", "SERVICEID", c1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,  " Exception getting Service");
		}
		return ServiceId;
	}
	
	/**
	 * Returns the Rate type Map
	 * @return
	 */
	private static HashMap getRateTypeMap(Long departmentID, boolean isForCompare){
		
		// Maps each rate type of the department to its RATETYPEID, keyed by its text from the
		// en_US SDResourceBundle, or by the raw RATETYPENAME when the bundle lookup throws. With
		// isForCompare the key is lower-cased so addCostRows can match user input in any case; a
		// rate type whose text is Remote Support is then keyed remote support. Two rate types with
		// the same text share one key, and the later row wins.
		HashMap rateTypeMap = new HashMap();
		try{
			String rateTypeName = null;
			
			// A fixed English locale keeps the keys independent of the caller's locale.
			SDResourceBundle bnd = new SDResourceBundle(new Locale("en","US"));
			
			DataObject rateTypeDo = getRateTypeDataObject(departmentID);
			if(rateTypeDo!=null && !rateTypeDo.isEmpty() && rateTypeDo.containsTable("RateTypeDefinition")){
				Iterator itr = rateTypeDo.getRows("RateTypeDefinition");
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					String rateTypeNameInTable = (String)r.get("RATETYPENAME");
					Long rateTypeIdInTable = (Long)r.get("RATETYPEID");
					logger.log(Level.INFO,"rateTypeInTable"+rateTypeNameInTable);
					try {
						rateTypeName = bnd.getString(rateTypeNameInTable);
					}catch(Exception e1) {
						rateTypeName = rateTypeNameInTable;
					}
					if(isForCompare){
						rateTypeMap.put(rateTypeName.toLowerCase(), rateTypeIdInTable);
					}
					else{
						rateTypeMap.put(rateTypeName, rateTypeIdInTable);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rateTypeMap;
	}
	
	/**
	 * Returns the DataObject of RateTypeDefinition Table
	 * @return
	 */	
	private static DataObject getRateTypeDataObject(Long departmentID){
		
		// Returns null if the query throws; getRateTypeMap checks for null before iterating.
		DataObject rateTypeDo = null;
		try{

			SelectQueryImpl RateTypeSelect = new SelectQueryImpl(new Table("RateTypeDefinition"));
			RateTypeSelect.addSelectColumn(Column.getColumn("RateTypeDefinition", "*"));
			Criteria c2 = new Criteria(Column.getColumn("RateTypeDefinition", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
			RateTypeSelect.setCriteria(c2);
			rateTypeDo = ResourcesUtil.getInstance().getPersistenceRemote().get(RateTypeSelect);
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, " Exception getting ratetype");
		}
		return rateTypeDo;
	}
	
	/**
	 * Changes the status of contract to new contract
	 */
	public static void changeContractStatus(Long contractID ) {
		// The status ID is chosen by ServiceContractUtil for this contract and written directly to
		// ServiceCTR.STATUSID. Errors are only logged, so a failure here does not stop the calling
		// add, renew or update from committing.
		try {
			Long  status = ServiceContractUtil.getInstance().getNewContractStatusID(contractID);
			Criteria crit = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("ServiceCTR", "STATUSID", status, crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE,  " Excpetion while updating the contract status",e);
		}
	}

	/**
	 * Returns contract id for the given contract
	 * Returns null if the contract does not exist
	 * @param contractName
	 * @return
	 */
	public static Long getContractId( String contractName ,Long departmentId) {
		Long contractId = null;
		try {
			// A null name throws on trim and the method returns null. When several contracts in
			// the department match, the ID from the first row is returned.
			contractName = contractName.trim();
			SelectQueryImpl contractSelect = new SelectQueryImpl(new Table("ServiceCTR"));
			contractSelect.addSelectColumn(Column.getColumn("ServiceCTR", "*"));
	
			Criteria c1 = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTNAME"), contractName, QueryConstants.EQUAL, false);
			Criteria c2 = new Criteria(Column.getColumn("ServiceCTR", "DEPARTMENTID"), departmentId, QueryConstants.EQUAL);
			
			contractSelect.setCriteria(c1.and(c2));
			DataObject contractSelectDo = ResourcesUtil.getInstance().getPersistenceRemote().get(contractSelect);
			
			if (!contractSelectDo.isEmpty() && contractSelectDo.containsTable("ServiceCTR")) {
				contractId = (Long) contractSelectDo.getFirstRow("ServiceCTR").get("CONTRACTID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contractId;
		
	}
	
	/**
	 * check whether given account is present in the given dept or not.
	 * @param accountId
	 * @param departmentId
	 * @return
	 */

	public static Boolean checkAccountinDept(Long accountId , Long departmentId){
		
		// Stays false when the query fails.
		Boolean available = false;
		try {
			
			SelectQueryImpl separtmentSelect = new SelectQueryImpl(new Table("Department_Account"));
			separtmentSelect.addSelectColumn(Column.getColumn("Department_Account", "*"));
			Criteria c1 = new Criteria(new Column("Department_Account", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
			Criteria c2 = new Criteria(new Column("Department_Account", "DEPARTMENTID"), departmentId, QueryConstants.EQUAL);
			separtmentSelect.setCriteria(c1.and(c2));
		
			DataObject departmentSelectDo = ResourcesUtil.getInstance().getPersistenceRemote().get(separtmentSelect);
			// Any matching Department_Account row makes the fetched DataObject report that table,
			// and that is taken as membership.
			if(departmentSelectDo !=null && departmentSelectDo.containsTable("Department_Account")){
				available = true;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while retreving Department account relation");
			e.printStackTrace();
		}
		return available;
	
	}

	/**
	 * Adds the Service Contract
	 * @param contractHash
	 * @return
	 * @throws Exception
	 */
	public static Long addContract(HashMap contractHash) throws Exception {
		
		// Each value is read from contractHash by key. customerId, totalCost and serviceVec must
		// be present, while prodVec and costVector may be null.
		String contractName = (String)contractHash.get("contractName");
		Long customerId = (Long)contractHash.get("customerId");
		String contractNumber = (String)contractHash.get("contractNumber");
		String contractDescription = (String)contractHash.get("contractDescription");
		Long supportPlanId = (Long)contractHash.get("supportPlanId");
		logger.log(Level.INFO, "Support PlanID : "+ supportPlanId);
		Long departmentID = (Long)contractHash.get("departmentID");
		Long userID = (Long)contractHash.get("userID");

		Long fromLong = (Long)contractHash.get("fromLong");
		logger.log(Level.INFO, "From Long : "+ fromLong);
		Long toLong = (Long)contractHash.get("toLong");
		logger.log(Level.INFO, "To Long : "+ toLong);
		
		String noOfHours = (String)contractHash.get("noOfHours");
		String noOfMins = (String)contractHash.get("noOfMins");
		String noOfIncidents = (String)contractHash.get("noOfIncidents");
		String totalCost = (String)contractHash.get("totalCost");
		Vector serviceVec = (Vector)contractHash.get("serviceVec");
		Vector prodVec = (Vector)contractHash.get("prodVec");		
		Vector costVector = (Vector)contractHash.get("costVector");
		
		Long contractID = null;
		new ServiceContractUtil();
		ServiceContractUtil ctrUtil = ServiceContractUtil.getInstance();
		PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
		// All rows of the new contract are collected in one fresh DataObject and written by a
		// single add call at the end, so nothing is persisted before the transaction starts.
		DataObject contractDO = persistenceRemote.constructDataObject();
		Row contractRow = new Row("ServiceCTR");
		// A new contract starts with the Active status ID, which changeContractStatus may replace
		// after the add.
		Long status = ctrUtil.getStatusID("Active");
		Long createdTime = new Long(System.currentTimeMillis());

		contractRow.set("CONTRACTNAME", contractName);
		contractRow.set("CUSTOMER_ID", new Long(customerId.longValue()));
		contractRow.set("CONTRACTNUMBER", contractNumber);
		contractRow.set("STATUSID", status);
		contractRow.set("DESCRIPTION", contractDescription);
		contractRow.set("SUPPORTPLAN_ID", supportPlanId);
		contractRow.set("LASTRENEWEDDATE", createdTime);
		contractRow.set("DEPARTMENTID", departmentID);
		
		contractDO.addRow(contractRow);

		// The mediator row is added before the period row so that its ESCALATETOID can be copied
		// onto the period. The ServiceCTR_Ref link row is built the same way, from the CONTRACTID
		// and CONTRACTINFOID read off the unsaved rows.
		Row escMediatorRow = new Row("EscalateToMediator");
		contractDO.addRow(escMediatorRow);

		Row contractInfoRow = new Row("ServiceCTRInfo");
		contractInfoRow.set("CREATEDBY", userID);
		contractInfoRow.set("CREATEDDATE", createdTime);
		contractInfoRow.set("FROM_DATE", fromLong);
		contractInfoRow.set("TO_DATE", toLong);
		contractInfoRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));

		String supportPlanType = getSupportPlanType(supportPlanId, departmentID);
		logger.log(Level.INFO, "supportPlanType in add contract "+ supportPlanType);
		
		// Hour Based plans store time in milliseconds: 2 hours and 30 minutes give 7,200,000 plus
		// 1,800,000, so 9,000,000 is stored as both purchased and remaining. noOfMins must be
		// non-null whenever noOfHours is given, and an empty minutes string counts as zero.
		// Incident Based plans store the count as given. Other plan types store neither value.
		if (("Hour Based".equals(supportPlanType)) && (noOfHours != null && !"".equals(noOfHours))) {
			Long hours = new Long(noOfHours) * 1000L * 60L * 60L;
			Long mins = (!(noOfMins.equals("")) ? new Long(noOfMins) * 1000L * 60L : 0L);
			Long hoursPurchased = hours + mins;
			contractInfoRow.set("HOURS_PURCHASED", hoursPurchased);
			contractInfoRow.set("HOURS_REMAINING", hoursPurchased);
		} else if (("Incident Based".equals(supportPlanType)) && (noOfIncidents != null && !"".equals(noOfIncidents))) {
			contractInfoRow.set("INCIDENT_PURCHASED", new Long(noOfIncidents));
			contractInfoRow.set("INCIDENT_REMAINING", new Long(noOfIncidents));
		}

		// totalCost must be a numeric string; a null or non-numeric value throws before anything
		// is persisted.
		contractInfoRow.set("TOTALCOST", new Double(totalCost));
		contractDO.addRow(contractInfoRow);
		
		Row contractRefRow = new Row("ServiceCTR_Ref");
		contractRefRow.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
		contractRefRow.set("CONTRACTID", contractRow.get("CONTRACTID"));
		contractDO.addRow(contractRefRow);
 
		// Each service and product entry is parsed from its toString, so the vectors may hold
		// strings or numbers; a non-numeric entry throws NumberFormatException.
		if (!serviceVec.isEmpty()) {
			for (int i = 0; i < serviceVec.size(); i++) {
				Row r_services = new Row("ServiceCTR_Services");
				r_services.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
				r_services.set("SERVICEID", Long.parseLong(serviceVec.get(i).toString()));
				contractDO.addRow(r_services);
			}
		}
		if (prodVec != null && !prodVec.isEmpty()) {
			for (int i = 0; i < prodVec.size(); i++) {
				Row r_prod = new Row("ServiceCTR_Product");
				r_prod.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
				r_prod.set("COMPONENTID", Integer.parseInt(prodVec.get(i).toString()));
				contractDO.addRow(r_prod);
			}
		}
		// Fixed plans get no ServiceCTR_Cost rows. Every other type, including an unresolved null
		// type, gets the plan's rate costs with any overrides from costVector.
		if (!"Fixed".equals(supportPlanType)) {
			contractDO = addCostRows(contractDO,costVector,supportPlanId,departmentID,"add");	    		
		} 
		try {
			// The add, the ID read and the status change run in one user transaction. On failure
			// the transaction is rolled back and the exception is not rethrown, so the caller
			// receives whatever ID was read before the failure, or null if the add itself failed.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			ResourcesUtil.getInstance().add(contractDO);
			contractID = (Long)contractRow.get("CONTRACTID");
			changeContractStatus(contractID);
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch(Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Adding Contract");
		}
		return contractID;

	}
	
	/**
	 * Renew the Service Contract
	 * @param contractHash
	 * @return
	 * @throws Exception
	 */
	public static String renewContract( HashMap contractHash ) throws Exception {

		// A renewal keeps the stored support plan and adds a new period to an existing contract;
		// contractId must identify a stored ServiceCTR row.
		Long customerId = (Long) contractHash.get("customerId");
		Long departmentID = (Long) contractHash.get("departmentID");
		Long userID = (Long) contractHash.get("userID");
		Long fromLong = (Long) contractHash.get("fromLong");
		logger.log(Level.INFO, "From Long : " + fromLong);
		Long toLong = (Long) contractHash.get("toLong");

		String noOfHours = (String) contractHash.get("noOfHours");
		String noOfMins = (String) contractHash.get("noOfMins");
		String noOfIncidents = (String) contractHash.get("noOfIncidents");
		String totalCost = (String) contractHash.get("totalCost");
		Vector serviceVec = (Vector) contractHash.get("serviceVec");
		Vector prodVec = (Vector) contractHash.get("prodVec");
		Vector costVector = (Vector) contractHash.get("costVector");
		Long contractId =  (Long)contractHash.get("contractId");

		String value ="success";
		// Every existing period of the contract, none skipped, must lie wholly before or after the
		// new dates under the same test as checkForOverlappingContract. The first clash stops the
		// loop, and "Exception" is returned before anything is written.
		DataObject objt = getContractInfoDO(contractId);
		Iterator itr = objt.getRows("ServiceCTRInfo");
		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			Long oldFrmDate = (Long) r.get("FROM_DATE");
			Long oldToDate = (Long) r.get("TO_DATE");
			
			if ((oldFrmDate > fromLong || (oldToDate != null && fromLong >= oldToDate)) && ((toLong != null && toLong <= oldFrmDate) || fromLong > oldFrmDate)) {
				continue;
			}
			else {
				//Exception  hence returning.
				logger.log(Level.INFO, "Overlapping period for same contract exists and  hence returning ");
				value = "Exception";
				break;				
			}	
		}
		if ("Exception".equals(value)) {
			return value;
		}
	
		getSCSelectQueryForCustomer(customerId, departmentID);
		Criteria c1 = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractId, QueryConstants.EQUAL);
		PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
		// The contract row is reloaded and marked Active with a fresh LASTRENEWEDDATE. Its
		// SUPPORTPLAN_ID decides how hours, incidents and costs are stored for the new period.
		DataObject contractDO = persistenceRemote.get("ServiceCTR", c1);
		Row contractRow = contractDO.getFirstRow("ServiceCTR");
		Long supportPlanId = (Long)contractRow.get("SUPPORTPLAN_ID");

		Long status = ServiceContractUtil.getInstance().getStatusID("Active");
		Long createdTime = new Long(System.currentTimeMillis());
		contractRow.set("STATUSID", status);
		contractRow.set("LASTRENEWEDDATE", createdTime);
		contractDO.updateRow(contractRow);		

	    Row escMediatorRow = new Row("EscalateToMediator");
		contractDO.addRow(escMediatorRow);

		// The new period is built as in addContract: its own mediator row, created-by and
		// created-date stamps, and a ServiceCTR_Ref row tying it to the existing contract.
		Row contractInfoRow = new Row("ServiceCTRInfo");
		contractInfoRow.set("CREATEDBY", userID);
		contractInfoRow.set("CREATEDDATE", createdTime);
		if (fromLong != null && !"".equals(fromLong)) {
			contractInfoRow.set("FROM_DATE", fromLong);
		}	
		contractInfoRow.set("TO_DATE", toLong);
		contractInfoRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));

		String supportPlanType = getSupportPlanType(supportPlanId, departmentID);
		// Uses the same conversion as addContract; for example, 1 hour and 0 minutes gives
		// 3,600,000 ms purchased and remaining, while earlier periods keep their own counters.
		if (("Hour Based".equals(supportPlanType)) && (noOfHours != null && !"".equals(noOfHours))) {
			Long hours = new Long(noOfHours) * 1000L * 60L * 60L;
			Long mins = (!(noOfMins.equals("")) ? new Long(noOfMins) * 1000L * 60L : 0L);
			Long hoursPurchased = hours + mins;
			contractInfoRow.set("HOURS_PURCHASED", hoursPurchased);
			contractInfoRow.set("HOURS_REMAINING", hoursPurchased);
		} else if (("Incident Based".equals(supportPlanType)) && (noOfIncidents != null && !"".equals(noOfIncidents))) {
			contractInfoRow.set("INCIDENT_PURCHASED", new Long(noOfIncidents));
			contractInfoRow.set("INCIDENT_REMAINING", new Long(noOfIncidents));
		}
		
		contractInfoRow.set("TOTALCOST", new Double(totalCost));
		contractDO.addRow(contractInfoRow);

		Row contractRefRow = new Row("ServiceCTR_Ref");
		contractRefRow.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
		contractRefRow.set("CONTRACTID", contractRow.get("CONTRACTID"));
		contractDO.addRow(contractRefRow);


		if ((!serviceVec.isEmpty())) {
			for (int i = 0; i < serviceVec.size(); i++) {
				Row r_services = new Row("ServiceCTR_Services");
				r_services.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
				r_services.set("SERVICEID", Long.parseLong(serviceVec.get(i).toString()));
				contractDO.addRow(r_services);
			}
		}
		if ((prodVec != null && !prodVec.isEmpty())) {
			for (int i = 0; i < prodVec.size(); i++) {
				Integer prodId = new Integer(prodVec.get(i).toString());
				Row r_prod = new Row("ServiceCTR_Product");
				r_prod.set("CONTRACTINFOID", contractInfoRow.get("CONTRACTINFOID"));
				r_prod.set("COMPONENTID", prodId);
				contractDO.addRow(r_prod);
			}	
		}
		if (!("Fixed".equals(supportPlanType))) {
			// In renew mode addCostRows always writes cost rows for the new period and deletes no
			// cost rows of older periods.
			contractDO = addCostRows(contractDO,costVector,supportPlanId,departmentID,"renew");	    		
		} 
		// update persists the modified contract row together with all new rows. Unlike
		// addContract, a failure is rolled back and then rethrown.
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			contractDO = ResourcesUtil.getInstance().update(contractDO);
			changeContractStatus(contractId);
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch(Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.rollback("Exception while rolling back transaction, renewing Contract");
			throw e;
		}
		return value;
	} 

	/**
	 * Edits the Service Contract
	 * @param contractHash
	 * @return
	 * @throws Exception
	 */
	public static String updateContract(HashMap contractHash) throws Exception {
		
		// Fields left null or empty keep their stored values, except toLong, which is always
		// written, so a null toLong clears the period's end date. contractId and contractInfoID
		// must be non-null.
		String newContractName = (String)contractHash.get("newContractName");
		Long customerId = (Long)contractHash.get("customerId");
		String contractNumber = (String)contractHash.get("contractNumber");
		String contractDescription = (String)contractHash.get("contractDescription");
		Long supportPlanId = (Long)contractHash.get("supportPlanId");
		Long departmentID = (Long)contractHash.get("departmentID");
		Long userID = (Long)contractHash.get("userID");
		Long fromLong = (Long)contractHash.get("fromLong");
		Long toLong = (Long)contractHash.get("toLong");
		String noOfHours = (String)contractHash.get("noOfHours");
		String noOfMins = (String)contractHash.get("noOfMins");
		String noOfIncidents = (String)contractHash.get("noOfIncidents");
		String totalCost = (String)contractHash.get("totalCost");
		Vector serviceVec = (Vector)contractHash.get("serviceVec");
		Vector prodVec = (Vector)contractHash.get("prodVec");
		Vector costVector = (Vector)contractHash.get("costVector");
		Long contractId =  (Long)contractHash.get("contractId");
		Long contractInfoID = (Long)contractHash.get("contractInfoID");

		String value ="success";
		// The overlap check skips the period being edited and compares the new dates with every
		// other period of the same contract.
		DataObject objt = getContractInfoDO(contractId);
		Iterator itr = objt.getRows("ServiceCTRInfo");
		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			Long oldContractInfoID = (Long) r.get("CONTRACTINFOID");
			Long oldFrmDate = (Long) r.get("FROM_DATE");
			Long oldToDate = (Long) r.get("TO_DATE");
						
			if ( (contractInfoID.longValue() == oldContractInfoID.longValue()) || ((oldFrmDate > fromLong || (oldToDate != null && fromLong >= oldToDate)) && ((toLong != null && toLong <= oldFrmDate) || fromLong > oldFrmDate))) {
				continue;
			} else {
				//Exception  hence returning.
				logger.log(Level.INFO, "Overlapping period for same contract exists and  hence returning ");
				value = "Exception";
				break;				

			}	
		} 
		if ("Exception".equals(value)) {
			return value;
		}

		// Both IDs are used so that only the edited period is loaded. If the contract or the
		// period is not found, nothing is changed and "success" is still returned.
		Criteria criteria = new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"), contractId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
		
		SelectQueryImpl sqi1 = getSCSelectQuery(criteria);

		PersistenceRemote persistenceRemote = ResourcesUtil.getInstance().getPersistenceRemote();
		DataObject contractDO = persistenceRemote.get(sqi1);
		
		if (contractDO.containsTable("ServiceCTR") && contractDO.containsTable("ServiceCTRInfo")) {
			Row contractRow = contractDO.getFirstRow("ServiceCTR");
			Row contractInfoRow = contractDO.getFirstRow("ServiceCTRInfo");

			if(newContractName != null && !"".equals(newContractName))
				contractRow.set("CONTRACTNAME", newContractName);
			
			if (customerId != null && !"".equals(customerId))
				contractRow.set("CUSTOMER_ID", customerId);
			
			if (contractNumber != null && !"".equals(contractNumber) )
				contractRow.set("CONTRACTNUMBER", contractNumber);
			
			if (contractDescription != null && !"".equals(contractDescription))
				contractRow.set("DESCRIPTION", contractDescription);

			// Without a new plan ID the stored one is used. The contract row receives the plan ID
			// later, in addCostRows or in the Fixed branch.
			if (supportPlanId == null)
				supportPlanId = (Long)contractRow.get("SUPPORTPLAN_ID");
			contractDO.updateRow(contractRow);
		    
			if (fromLong != null && !"".equals(fromLong) ) 
				contractInfoRow.set("FROM_DATE", fromLong);			
			
			contractInfoRow.set("TO_DATE", toLong);
			
			String supportPlanType = getSupportPlanType(supportPlanId, departmentID);
			// Remaining amounts are recomputed against what has already been used: 9,000,000 ms
			// purchased with 3,600,000 ms used leaves 5,400,000 ms. HOURS_USED or INCIDENT_USED
			// must be non-null here, and a purchase smaller than the usage gives a negative
			// remainder.
			if (("Hour Based".equals(supportPlanType)) && (noOfHours != null && !"".equals(noOfHours))) {
			    Long hours = new Long(noOfHours) * 1000L * 60L * 60L;
			    Long mins = (!(noOfMins.equals("")) ? new Long(noOfMins) * 1000L * 60L : 0L);
    			Long hoursPurchased = hours + mins;
			    Long hoursUsed = (Long) contractInfoRow.get("HOURS_USED");
				Long hoursremain = hoursPurchased - hoursUsed;
				
				contractInfoRow.set("HOURS_PURCHASED", hoursPurchased);
				contractInfoRow.set("HOURS_REMAINING", hoursremain);
			} else if (("Incident Based".equals(supportPlanType)) && (noOfIncidents != null && !"".equals(noOfIncidents))) {
				Long incidentsUsed = (Long) contractInfoRow.get("INCIDENT_USED");
				Long incidentsremain = new Long(noOfIncidents) - incidentsUsed;	    	
				contractInfoRow.set("INCIDENT_PURCHASED", new Long(noOfIncidents));
				contractInfoRow.set("INCIDENT_REMAINING", incidentsremain);	    		    	
			}
			
			if (totalCost != null && !"".equals(totalCost)) {
				contractInfoRow.set("TOTALCOST", new Double(totalCost));  
			}			
		
			contractDO.updateRow(contractInfoRow);
			
			try {
			// The deletes below run at once through the persistence layer, after the transaction
			// begins and before update writes the replacement rows.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			// Services are replaced only when a non-empty list is given, so an empty serviceVec
			// keeps the stored services; serviceVec must be non-null.
			if ((!serviceVec.isEmpty())) {
		    	persistenceRemote.delete(new Criteria(Column.getColumn("ServiceCTR_Services", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
		    	for (int i = 0; i < serviceVec.size(); i++) {
		    		Row r_services = new Row("ServiceCTR_Services");
		    		r_services.set("CONTRACTINFOID", contractInfoID);
					r_services.set("SERVICEID", Long.parseLong(serviceVec.get(i).toString()));
	    	  	  	contractDO.addRow(r_services);
		    	}
			}
			// Products, by contrast, are always cleared first. An empty or null prodVec therefore
			// leaves the period with no product rows, which checkForOverlappingContract treats as
			// all products.
			persistenceRemote.delete(new Criteria(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));
			if ((prodVec != null && !prodVec.isEmpty())) {
		    	for (int i = 0; i < prodVec.size(); i++) {
		    		Integer prodId = new Integer(prodVec.get(i).toString());
		    		Row r_prod = new Row("ServiceCTR_Product");
		    		r_prod.set("CONTRACTINFOID", contractInfoID);
			   	  	r_prod.set("COMPONENTID", prodId);
	    	  	  	contractDO.addRow(r_prod);
		    	}	
			}
			
			// On a Fixed plan the plan ID is stored directly and the period's cost rows are
			// removed. For other types, addCostRows decides whether to rewrite the cost rows.
			if (!("Fixed".equals(supportPlanType))) {
				contractDO = addCostRows(contractDO,costVector,supportPlanId,departmentID,"update");	    		
			} else {
				contractRow.set("SUPPORTPLAN_ID", supportPlanId);
				contractDO.updateRow(contractRow);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ServiceCTR_Cost", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL));	    		
			}

				ResourcesUtil.getInstance().update(contractDO);
				changeContractStatus(contractId);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
			catch(Exception e) {
				e.printStackTrace();
				ServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Contract");
				throw e;
			}
		} 
		return value;
	} 

	/**
	 * Returns the SelectQuery which is used to fetch the service contract details
	 * @param criteria
	 * @return
	 */
	public static SelectQueryImpl getSCSelectQuery(Criteria criteria) {
	   
		// Starts at ServiceCTR and walks from contract to link to period with left joins, so
		// callers filter on ServiceCTR and, optionally, ServiceCTRInfo IDs. The inner join to
		// EscalateToMediator drops any period without a mediator row, while EscalateToN rows are
		// optional.
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTR"));
   		String[] joinCol11 = { "CONTRACTID" };
		String[] joinCol12 = { "CONTRACTID" };
		Join join1 = new Join("ServiceCTR", "ServiceCTR_Ref", joinCol11, joinCol12, Join.LEFT_JOIN);
		sqi.addJoin(join1);

		String[] joinCol11a = { "CONTRACTINFOID" };
		String[] joinCol12a = { "CONTRACTINFOID" };
		Join join1a = new Join("ServiceCTR_Ref", "ServiceCTRInfo", joinCol11a, joinCol12a, Join.LEFT_JOIN);
		sqi.addJoin(join1a);

		String[] joinCol21 = { "ESCALATETOID" };
		String[] joinCol22 = { "ESCALATETOID" };
		Join join2 = new Join("ServiceCTRInfo", "EscalateToMediator", joinCol21, joinCol22, Join.INNER_JOIN);
		sqi.addJoin(join2);

		String[] joinCol32 = { "ESCALATETOID" };		
		Join join3 = new Join("EscalateToMediator", "EscalateToN", joinCol22, joinCol32, Join.LEFT_JOIN);
		sqi.addJoin(join3);

		sqi.addSelectColumn(Column.getColumn("ServiceCTR", "*"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
		sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sqi.setCriteria(criteria);
		return sqi;
	}

	/**
	 * Returns the DO which consists of ServiceCTR_Ref and ServiceCTRInfo table based on the contractID
	 * @param contractID
	 * @return
	 * @throws Exception
	 */
    public static DataObject getContractInfoDO( Long contractID ) throws Exception {

    	// Returns the link rows plus the ID and date columns of every period of one contract,
    	// which is what the overlap checks in renewContract and updateContract read.
    	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ServiceCTRInfo"));
		String[] joinCol11a = { "CONTRACTINFOID" };
		String[] joinCol12a = { "CONTRACTINFOID" };
		Join join1a = new Join("ServiceCTRInfo", "ServiceCTR_Ref", joinCol12a, joinCol11a, Join.LEFT_JOIN);
		sqi.addJoin(join1a);
		sqi.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","CONTRACTINFOID"));
        sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","FROM_DATE"));
    	sqi.addSelectColumn(Column.getColumn("ServiceCTRInfo","TO_DATE"));
        Criteria c1 = new Criteria(Column.getColumn("ServiceCTR_Ref", "CONTRACTID"), contractID, QueryConstants.EQUAL);
        sqi.setCriteria(c1);
    	DataObject obj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
    	return obj;
    }
	
	/**
	 * Return the accountId for a particular contract
	 * @param contractId
	 * @return
	 */
	public static Long getCustomerIdInContract( Long contractId) {
		// Returns null when the contract is not found or the query fails.
		Long customerID = null;
		try{
			Criteria c  = new Criteria(Column.getColumn("ServiceCTR","CONTRACTID"),contractId,QueryConstants.EQUAL);
			SelectQueryImpl sqi = getSCSelectQuery(c);
			DataObject getContractDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
			if(getContractDO.containsTable("ServiceCTR")){
				Row getContractRow = getContractDO.getFirstRow("ServiceCTR");
				customerID = (Long) getContractRow.get("CUSTOMER_ID");
			}	
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Unable to get the AccountId");
			e.printStackTrace();
		}
		return customerID;
	}
	/**
	 * Returns the Contract details
	 * @param contractId,contractInfoID
	 * @return Vector
	 * @throws Exception
	 */
	public static Vector fetchContractDetails( Long contractId, Long contractInfoID, HttpServletRequest request ) throws Exception {
       
	    	Vector conVector = new Vector();
    		LinkedHashMap coHash = new LinkedHashMap();
    		try{    	
	    		// A null contractInfoID falls back to the contract's current period as chosen by
	    		// ServiceContractUtil.
	    		contractInfoID = (contractInfoID != null) ? contractInfoID : ServiceContractUtil.getInstance().getCurrentContractInfoID(contractId);
	    		logger.log(Level.INFO, "ContractInfo ID : "+ contractInfoID);	    				    	
	    	
	    		Criteria c = new Criteria(Column.getColumn("ServiceCTR","CONTRACTID"),contractId,QueryConstants.EQUAL);	    		
	    		c = c.and(new Criteria(Column.getColumn("ServiceCTRInfo","CONTRACTINFOID"),contractInfoID,QueryConstants.EQUAL));
	    		SelectQueryImpl sqi = getSCSelectQuery(c);
	    		
	    		DataObject viewContractDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
	    		
	    		// Without both rows the Vector is returned empty. Otherwise it holds a single
	    		// LinkedHashMap whose keys keep their insertion order for display.
	    		if(viewContractDO.containsTable("ServiceCTR") && viewContractDO.containsTable("ServiceCTRInfo")){
	    			Row editContractRow = viewContractDO.getFirstRow("ServiceCTR");
	    			Row editContractInfoRow = viewContractDO.getFirstRow("ServiceCTRInfo");
	    				    			
	    			String fromDate = null, toDate = "", createdDate = null;

		
	    			String contractName = (String) editContractRow.get("CONTRACTNAME");
	    			String conNumber = (String) editContractRow.get("CONTRACTNUMBER");
	    			String description = (String) editContractRow.get("DESCRIPTION");
	    			Long customerID = (Long) editContractRow.get("CUSTOMER_ID");
	    			Long status = (Long) editContractRow.get("STATUSID");
	    			Long supPlanId = (Long) editContractRow.get("SUPPORTPLAN_ID");
	    			Long departmentID = (Long) editContractRow.get("DEPARTMENTID");
	    			Long escalateBefore = (Long) editContractInfoRow.get("ESCALATEBEFORE");
	    			Long creID = (Long) editContractInfoRow.get("CREATEDBY");
	    			Long createdTime = (Long) editContractInfoRow.get("CREATEDDATE");
	    			Long fromLong = (Long) editContractInfoRow.get("FROM_DATE");
	    			Long toLong = (Long) editContractInfoRow.get("TO_DATE");
	    			Long beforeEnd = (Long) editContractInfoRow.get("BEFOREEND");
	    			Long hourPurchased = (Long) editContractInfoRow.get("HOURS_PURCHASED");
	    			Long incidentPurchased = (Long) editContractInfoRow.get("INCIDENT_PURCHASED");
	    			Double totalCost = (Double) editContractInfoRow.get("TOTALCOST");
	    			Long hourUsed = (Long) editContractInfoRow.get("HOURS_USED");
	    			Long incidentUsed = (Long) editContractInfoRow.get("INCIDENT_USED");
	    			Long hourRemain = (Long) editContractInfoRow.get("HOURS_REMAINING");
	    			Long incidentRemain = (Long) editContractInfoRow.get("INCIDENT_REMAINING");
					long remin=0;
	    			long rehours =0;
	    				
					// Millisecond counters are split into whole hours and leftover minutes:
					// 5,400,000 ms is 5,400 s, which is 90 min, so 1 hour and 30 minutes.
					// HOURS_USED is converted without a null check, so it must be stored.
					if(hourRemain!= null) {
						long resec = hourRemain/1000;
						remin = resec/60;
						rehours = remin/60;
						remin = remin%60;
					}
		    		long sec = hourUsed/1000;
					long min = sec/60;
					long hours = min/60;
					min = min%60;
	    			long hourUsage = 0L;
					long hrstotal = 0L;
					long hrstotalmin = 0L;

	    			// createdTime and fromLong are unboxed and must be positive, because their
	    			// strings are dereferenced when the map is filled. toDate stays an empty
	    			// string for an open-ended period.
	    			if (createdTime>0){
	    				createdDate = ServiceDeskUtil.getTimeAsString(null, createdTime, "N/A");
	    			}
	    			if (fromLong>0){
	    				fromDate = ServiceDeskUtil.getDateAsString(null, fromLong, "N/A");
	    			}
	    			if (toLong != null && toLong>0){
	    				toDate = ServiceDeskUtil.getDateAsString(null, toLong, "N/A");
	    			} else {
	    				toDate = "";
	    			}
	    			// Usage is a whole percentage computed in integer arithmetic before rounding:
	    			// 3,600 s used of 7,000 s purchased gives 360,000 / 7,000 = 51, not 51.43. A
	    			// zero or null purchase leaves usage at 0.
	    			if(hourPurchased!=null && hourPurchased.longValue()!=0L) {
						long totalHrsInSec = hourPurchased/1000;
						hrstotalmin = totalHrsInSec/60;
						hrstotal = hrstotalmin/60;
						hrstotalmin = hrstotalmin%60;
						double dd = (((sec)*100)/totalHrsInSec);
						hourUsage = (Math.round(dd));
					}
		    		long incidentsUsage=0L;
		    		// Incidents use the same integer percentage: 3 used of 8 gives 300 / 8 = 37.
		    		// incidentUsed must be non-null whenever a purchase is stored.
		    		if(incidentPurchased!=null && incidentPurchased.longValue()!=0L) {
		    			double dd = ((incidentUsed*100)/incidentPurchased);
		    			incidentsUsage=Math.round(dd);
		    		}
	    			String mode = "ViewContract";
	    			String serviceList = getAddedServices(contractInfoID,departmentID);
	    			String productList = getAddedProducts(contractInfoID);
	    			
		    		// Converts ESCALATEBEFORE from seconds to whole days at 86,400 seconds per
		    		// day, so 172,800 becomes 2; the stored value must be non-null.
		    		escalateBefore = new Long( (escalateBefore ) / ( 86400 )) ;
		    			
		    			            
		    		coHash.put("contractId", contractId.toString());
		    		coHash.put("contractInfoId", contractInfoID.toString());
		    		coHash.put("contractName", contractName);
		    		coHash.put("contractNumber", conNumber);
		    		coHash.put("status", getStatusName(status));
		    		if(description!=null && !description.equals("")){
		    			// Newlines in the description become <br> tags so the text renders on
		    			// separate lines in HTML; an empty or null description shows as a dash.
		    			coHash.put("description", (new StringUtil()).replaceSomeString(description,"\n","<br>"));
		    		}
		    		else{
		    			coHash.put("description", "-");
		    		}
		    		coHash.put("accountName", APIUtil.getAccountName(customerID));
		    		coHash.put("accountId", customerID.toString());
		    		coHash.put("supportPlan", getSupportPlanName(supPlanId, departmentID));
		    		coHash.put("supportPlanType", getSupportPlanType(supPlanId, departmentID));
		    		coHash.put("fromDate", fromDate.toString());
		    		coHash.put("toDate", toDate.toString());
		    		coHash.put("createdDate", createdDate.toString());
					// The purchased-hours and usage keys appear only when HOURS_PURCHASED is
					// stored. The remaining hours and minutes are always added, as zero when none
					// are stored.
					if(hourPurchased!=null) {
						coHash.put("hoursPurchased",new Long(hrstotal).toString() );					
						coHash.put("minsPurchased", new Long(hrstotalmin).toString());
						coHash.put("hoursUsed", new Long(hourUsage).toString());
					}
		   			 	coHash.put("hoursRemaining", new Long(rehours).toString());
						coHash.put("minutesRemaining",new Long(remin).toString());						
						// incidentRemain is dereferenced, so INCIDENT_REMAINING must be stored
						// whenever INCIDENT_PURCHASED is.
						if(incidentPurchased!=null) {
							coHash.put("incidentsPurchased", incidentPurchased.toString());
							coHash.put("incidentsUsed", String.valueOf(incidentsUsage));
							coHash.put("incidentsRemaining", incidentRemain.toString());
						}
	
	    			coHash.put("createdBy", getCreatedBy(creID));
	    			coHash.put("totalCost", (ServiceDeskUtil.getDouble2DecStr(totalCost)).toString());
	    			
	    			if(serviceList!=null && !serviceList.equals("")){
						coHash.put("servicesList", serviceList);
					}
					else{
					    coHash.put("servicesList", "-");
					}
					if(productList!=null && !productList.equals("")){
						coHash.put("productsList", productList);
					}
					else{
					    coHash.put("productsList", "-");
					}
	    			coHash.put("escalateBeforeDays", escalateBefore.toString());
	    			coHash.put("escalateBeforeEnd", beforeEnd.toString());
	    			NotificationFactory.getInstance().getUsersToNofity((Long) editContractInfoRow.get("ESCALATETOID"),"E-Mail");
	    			conVector.add(coHash);
	    		}
	    } 
	    catch(Exception e){
	    	// Any exception above, including one from a required column that is null, is logged
	    	// and leaves conVector empty instead of propagating.
	    	e.printStackTrace();
	    	logger.log(Level.WARNING, "Unable to retrive contract details");
	    }
	    return conVector;
    }
	/**
	 * Builds a comma-separated list of the names of one period's services, each looked up by
	 * SERVICEID in the department's services map from ServiceContractUtil; services 3 and 7 named
	 * Email and Backup give Email, Backup. Returns null when the period has no service rows or the
	 * lookup fails, and fetchContractDetails shows a dash in both cases.
	 */
	public static String getAddedServices(Long contractInfoID,Long departmentID)throws Exception{
		
		logger.entering("ServiceContractDefAction", "getAddedServices", contractInfoID);
		String serviceList = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Services", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
			DataObject servicetDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ServiceCTR_Services", crit);
			
			if (servicetDO.isEmpty()) {
				return null;
			}
			if (servicetDO.containsTable("ServiceCTR_Services")) {
				Hashtable servicesMap = ServiceContractUtil.getInstance().getServicesMap(departmentID);

				Iterator it = servicetDO.getRows("ServiceCTR_Services");
				boolean isFirst = true;
				String serviceName = null;
				while (it.hasNext()) {
					Row serviceRow = (Row) it.next();
					Long serviceId = (Long) serviceRow.get("SERVICEID");
					serviceName =(String) servicesMap.get(serviceId);
					if (!isFirst) {
						serviceList=serviceList+", ";
					}
					isFirst = false;
					serviceList=serviceList+serviceName;
				}
				
			}
			return serviceList;
		} catch (Exception e) {
			logger.log(Level.WARNING, "exception while geting the services List");
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Works like getAddedServices but for products, except that each name is read from
	 * ComponentDefinition with one query per product row. Returns null when there are no product
	 * rows or on error.
	 */
	public static String getAddedProducts(Long contractInfoID)throws Exception{
		
		logger.entering("ServiceContractDefAction", "getAddedProducts", contractInfoID);
		String productList ="";
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
			DataObject servicetDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ServiceCTR_Product", crit);
			logger.log(Level.FINE, "servicetDO : {0}", servicetDO);
			if (servicetDO.isEmpty()) {
				logger.log(Level.FINE, "No Contract Services, hence returning null");
				return null;
			}
			if (servicetDO.containsTable("ServiceCTR_Product")) {
				Iterator it = servicetDO.getRows("ServiceCTR_Product");
				boolean isFirst = true;
				String productName = null;
				while (it.hasNext()) {
					Row prodRow = (Row) it.next();
					Integer prodId = (Integer) prodRow.get("COMPONENTID");
					logger.log(Level.FINE, " prodId : {0} ", prodId);
					productName = (String)DBUtilities.getInstance().getResultObject("ComponentDefinition",
						 new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), prodId, QueryConstants.EQUAL),"COMPONENTNAME");
					if (!isFirst) {
						productList=productList+", ";
					}
					isFirst = false;
					productList=productList+productName;
				}
				isFirst = false;
			}
			return productList;
		} catch (Exception e) {
			logger.log(Level.WARNING, "exception while geting the services List");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Maps each rate type name to this period's cost, iterating the plan's SupportPlan_Cost rows
	 * so that the map follows their order. A rate type is included only when the period has a
	 * ServiceCTR_Cost row for it and the plan DataObject holds its RateTypeDefinition row. If
	 * either DataObject is empty, the map is empty.
	 */
	public static LinkedHashMap getContractCost(Long contractInfoID, Long supPlanId) throws Exception {

		LinkedHashMap costhash = new LinkedHashMap();
		String supportPlanRates=null;
		LinkedHashMap costRateType = new LinkedHashMap();
		try{
			DataObject costDO = ServiceContractUtil.getInstance().getContractCostDO(contractInfoID);
			DataObject supcostDO = ServiceContractUtil.getInstance().getSupportPlanCostDO(supPlanId);
			if ( !(supcostDO.isEmpty()) && supcostDO.containsTable("SupportPlan_Cost") && (!(costDO.isEmpty()) && costDO.containsTable("ServiceCTR_Cost"))){
				Iterator it = supcostDO.getRows("SupportPlan_Cost");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					Long rateTypeID = (Long)r.get("RATETYPEID");
					Criteria crit1 = new Criteria(Column.getColumn("ServiceCTR_Cost", "RATETYPEID"), rateTypeID, QueryConstants.EQUAL);
					Row r1 = costDO.getRow("ServiceCTR_Cost", crit1);
					Double rateTypeCost=0.0;
					if(r1!=null){
						rateTypeCost = (Double)r1.get("RATETYPECOST");
					}	
					Criteria crit = new Criteria(Column.getColumn("RateTypeDefinition", "RATETYPEID"), rateTypeID, QueryConstants.EQUAL);
					Row r2 = supcostDO.getRow("RateTypeDefinition", crit);
					if (r2 != null) {
						String rateTypeName = (String)r2.get("RATETYPENAME");
						if(r1 != null){
							costhash.put(rateTypeName, rateTypeCost);
						} 
					}		
				}
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Exception while getting contract cost details " + e);
			e.printStackTrace();
		}
		return costhash;
	}
	
	
	/**
	 * Returns USER_ID mapped to FIRST_NAME for every user linked to the escalation ID through
	 * EscalateToN. Hashtable rejects null values, so each matched user needs a first name. Query
	 * errors propagate.
	 */
	public static Hashtable getNotifyUsers(Long escalateToID)throws Exception{
		
		Hashtable hash = new Hashtable();
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaUser"));
		Criteria criteria = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"), escalateToID, QueryConstants.EQUAL);
		String[] joinCol1 = { "USER_ID" };
		String[] joinCol2 = { "USERID" };
		Join join = new Join("AaaUser", "EscalateToN", joinCol1, joinCol2, Join.INNER_JOIN);
		sqi.addJoin(join);
		sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sqi.setCriteria(criteria);
		DataObject escalateToNDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
		Iterator it = escalateToNDO.getRows("AaaUser");
		while(it.hasNext()){
			Row row = (Row) it.next();
			hash.put(row.get("USER_ID"),row.get("FIRST_NAME"));
		}
		logger.log(Level.FINE," hash "+ hash);
		return hash;
	}
	
	/**
	 * A single-value lookup of the status name through DBUtilities; errors propagate to the
	 * caller.
	 */
	public static String getStatusName(Long statusID)throws Exception{

		String statusName=null;
		statusName = (String)DBUtilities.getInstance().
		getResultObject("ServiceContractStatus",
				new Criteria(Column.getColumn("ServiceContractStatus", "STATUSID"), statusID, QueryConstants.EQUAL),"STATUSNAME");
		logger.log(Level.FINE," getStatusName "+statusName);
		return statusName;
	}
	/**
	 * An overload that reads from a plan DataObject supplied by the caller instead of the
	 * department lookup, and that propagates errors instead of returning null.
	 */
	public static String getSupportPlanName(Long supPlanId,DataObject supportPlanDO) throws Exception {

		String supPlanName=null;
		supPlanName=(String)supportPlanDO.getValue("SupportPlanDefinition","SUPPORTPLANNAME",
				new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL));
		return supPlanName;
	}
	
	/**
	 * Like the department-based getSupportPlanType, but the plan data comes from the caller, and
	 * the type table is queried fresh through getSupportPlanTypeDefinition_DO on every call;
	 * errors propagate.
	 */
	public static String getSupportPlanType(Long supPlanId, DataObject supportPlanDO) throws Exception {

		String supPlanType=null;
		Long typeId = (Long)supportPlanDO.getValue("SupportPlanDefinition", "SUPPORTPLANTYPEID", new Criteria(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"), supPlanId, QueryConstants.EQUAL));
		DataObject sptdDO = ServiceContractAPIUtil.getSupportPlanTypeDefinition_DO();
		supPlanType = (String)sptdDO.getValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME", new Criteria(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"), typeId, QueryConstants.EQUAL));
		return supPlanType;
	}
	/**
	 * Returns the user's FIRST_NAME, which fetchContractDetails shows as the created-by text.
	 */
	public static String getCreatedBy(Long userId)throws Exception{
		
		String userName=null;
		userName = (String)DBUtilities.getInstance().
		getResultObject("AaaUser",
				new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL),"FIRST_NAME");
		logger.log(Level.FINE," getCreatedBy "+userName);
		return userName;
	}
	/**
	 * Returns the Renewal Details( From and To Date)
	 * @param contractID and contractInfoID
	 * @return
	 */

	public static TreeMap getRenewalDetails(Long contractID , Long contractInfoID, HttpServletRequest request){
		
		// Lists every period of the contract for a history view. Rows are fetched sorted on
		// CREATEDDATE, but the TreeMap then reorders them with its CompareImpl comparator on the
		// formatted from date. Two periods whose from dates format the same share one key, and the
		// one iterated later replaces the other.
		TreeMap renewMap = new TreeMap(new CompareImpl());
		try{
			
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("ServiceCTRInfo"));
			
			Join join1 = new Join("ServiceCTRInfo","ServiceCTR_Ref", new String[] { "CONTRACTINFOID" }, new String[] { "CONTRACTINFOID" }, Join.LEFT_JOIN);
			sqlImpl.addJoin(join1);
			Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Ref", "CONTRACTID"), contractID, QueryConstants.EQUAL);
			sqlImpl.setCriteria(crit);
			sqlImpl.addSelectColumn(Column.getColumn("ServiceCTR_Ref", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"));
			sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "FROM_DATE"));
			sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "TO_DATE"));
			sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CREATEDBY"));
			sqlImpl.addSelectColumn(Column.getColumn("ServiceCTRInfo", "CREATEDDATE"));
			sqlImpl.addSortColumn(new SortColumn(Column.getColumn("ServiceCTRInfo", "CREATEDDATE"),false));
			DataObject renewDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqlImpl);
			if(renewDO.containsTable("ServiceCTRInfo")){
				Iterator it = renewDO.getRows("ServiceCTRInfo");
				while(it.hasNext()){
					String fromDate,toDate,createdDate; 
					Row renewRow = (Row) it.next();	
					Long ctrInfoID = (Long)renewRow.get("CONTRACTINFOID");
					Long fromLong = (Long)renewRow.get("FROM_DATE");
					Long toLong = (Long)renewRow.get("TO_DATE");
					Long createdBy = (Long)renewRow.get("CREATEDBY");
					Long createdTime = (Long)renewRow.get("CREATEDDATE");
					fromDate = "-"; toDate = "-"; createdDate = "-";
					// CREATEDDATE and FROM_DATE must be non-null. A non-positive value keeps the
					// dash, and a missing TO_DATE shows as an empty string.
					if (createdTime>0){
		    			createdDate = ServiceDeskUtil.getTimeAsString(null, createdTime, "N/A");
		    		}
		    		if (fromLong>0){
		    			fromDate = ServiceDeskUtil.getDateAsString(null, fromLong, "N/A");
		    		}
		    		if (toLong != null && toLong>0){
		    			toDate = ServiceDeskUtil.getDateAsString(null, toLong, "N/A");
		    		} else {
		    			toDate = "";
		    		}
					String userName = ServiceDeskUtil.getInstance().getUserName(createdBy);
					Hashtable hash = new Hashtable();
					hash.put("contractInfoId",ctrInfoID);
					hash.put("createdDate",createdDate);
					hash.put("createdBy",userName);
					hash.put("fromDate",fromDate);
					hash.put("toDate",toDate);
					// contractInfoID must be non-null; it marks the period the caller treats as
					// current.
					if(contractInfoID.longValue() == ctrInfoID.longValue()){
						hash.put("currentlyActive","YES");
					} else {
						hash.put("currentlyActive","NO");						
					}
					renewMap.put(fromDate, hash);
				}
			}
		}	
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception while getting the contract renewal details",e);
		}
		return renewMap;
	}
   
	/**
	 * <p>Gets data object for SupportPlanTypeDefinition table.</p>
	 *
	 * @return DataObject of Support Plan Type Definition
	 * @throws Exception
	 */
	public static DataObject getSupportPlanTypeDefinition_DO() throws Exception{
		
		Criteria crit = null;
		// Loads the ID, name and deletion flag of every support plan type with no criterion, so
		// the DataObject covers all types, including deleted ones.
		SelectQuery sq = new SelectQueryImpl(new Table("SupportPlanTypeDefinition"));
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));
		sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));
		sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "ISDELETED"));
		DataObject gDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		List tableLst = new ArrayList(1);
		tableLst.add("SupportPlanTypeDefinition");
		return gDO;
	}
	
	/**
	 * adds the Cost rows
	 * @param contractDO
	 * @param costVector
	 * @return
	 */
	
	private static DataObject addCostRows( DataObject contractDO , Vector costVector, Long supportPlanId, Long departmentID, String mode ){
		
		// Merges the plan's default rate costs with overrides from costVector, adds one
		// ServiceCTR_Cost row per plan rate type to contractDO, then sets the contract row's
		// SUPPORTPLAN_ID. Errors are logged, and the DataObject is returned as modified so far.
		try{
			boolean isAvailable = false;
			// The first ServiceCTR and ServiceCTRInfo rows are taken as the contract and the
			// period being written; in renew mode the only period row is the new one.
			Row contractRow = contractDO.getRow("ServiceCTR");
			Long oldSupPlanID = (Long)contractRow.get("SUPPORTPLAN_ID");
			Row contractInfoRow = contractDO.getRow("ServiceCTRInfo");
			HashMap supportPlanCostMap = getSPlanCostMap(supportPlanId);
			if(costVector!=null && !costVector.isEmpty()){
				HashMap rateTypeMap = getRateTypeMap(departmentID,true);
				for(int i=0;i<costVector.size();i++){
					String str = (String)costVector.get(i);
					if("".equals(str)){
						continue;
					}
					// Each entry has the form name=cost. Onsite = 45.5 splits into Onsite and
					// 45.5; the name is trimmed and lower-cased to match getRateTypeMap's keys,
					// and Double parsing ignores the surrounding spaces. An entry without exactly
					// one equals sign, or with a name that is unknown or outside this plan's
					// costs, is skipped. A non-numeric cost is logged and the default is kept.
					String[] cost = str.split("=");	
					if(cost.length == 2){
						Long rateTypeId = (Long)rateTypeMap.get(cost[0].trim().toLowerCase());
						if(rateTypeId != null && supportPlanCostMap.containsKey(rateTypeId)){
							try{
								isAvailable = true;
								supportPlanCostMap.put(rateTypeId, new Double(cost[1]));	
							}catch(Exception e){
								logger.log(Level.WARNING, "Exception while converting cost to double");
							}
						}else{
							logger.log(Level.INFO, "RateType "+cost[0]+ "is not available");
						}
					}
				}
			}
			// A changed plan forces the rewrite even without overrides, because the stored cost
			// rows follow the old plan's rate types.
			isAvailable = oldSupPlanID.equals(supportPlanId) ? isAvailable : true;
			// add and renew always write cost rows for the period. update writes them only when
			// something changed, and first deletes the period's existing rows, so an update with
			// no cost input keeps the stored costs.
			if( ("add".equals(mode)) || ("renew".equals(mode)) || ( ("update".equals(mode)) && isAvailable) ){
				if("update".equals(mode)){
					ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ServiceCTR_Cost", "CONTRACTINFOID"), contractInfoRow.get("CONTRACTINFOID"), QueryConstants.EQUAL));	    		
				}
				Iterator it = supportPlanCostMap.keySet().iterator();
				while (it.hasNext()) {
					Long key = (Long)it.next();
					Row costRow = new Row( "ServiceCTR_Cost" );
					costRow.set("CONTRACTINFOID",contractInfoRow.get("CONTRACTINFOID"));
					costRow.set("RATETYPEID",key);
					costRow.set("RATETYPECOST",supportPlanCostMap.get(key));
					contractDO.addRow(costRow);
				}
			}
			// The new plan ID is set on the contract row in every mode, and updateRow records the
			// change in contractDO for the caller's later write.
			contractRow.set("SUPPORTPLAN_ID", supportPlanId);
			contractDO.updateRow(contractRow);
		}
		catch(Exception e){
			logger.log(Level.WARNING, "Exception while adding contract cost rows ");
			e.printStackTrace();
		}
		return contractDO;
	}
	
	/**
	 * Returns the map which consists of supportbplan cost
	 * @param supPlanID
	 * @return
	 */
	private static HashMap getSPlanCostMap(Long supPlanID) {
		
		// Maps RATETYPEID to the default RATETYPECOST for the plan. The map is empty when there
		// are no rows or on error, and addCostRows then writes no cost rows.
		HashMap smap = new HashMap();
		try{
			Criteria crit = new Criteria(Column.getColumn("SupportPlan_Cost", "SUPPORTPLAN_ID"), supPlanID, QueryConstants.EQUAL);
			DataObject sDO = ResourcesUtil.getInstance().getPersistenceRemote().get("SupportPlan_Cost", crit);
			if ( !(sDO.isEmpty()) && sDO.containsTable("SupportPlan_Cost") ){
				Iterator it = sDO.getRows("SupportPlan_Cost");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					smap.put((Long)r.get("RATETYPEID"), (Double)r.get("RATETYPECOST"));
				}
			}

		} catch(Exception e){
			logger.log(Level.WARNING, "Exception whilegetting support plan cost map");
		}
		return smap;
	}
	
	
	/**
	 * Returns the period's product IDs as Integers: null when the period has no product rows, and
	 * an empty or partial Vector if the query fails.
	 */
	public static Vector getProductListForContract(Long contractInfoID)throws Exception{
		logger.entering("ServiceContractDefAction", "getAddedProducts", contractInfoID); 
		Vector productVec = new Vector();
		try {
			Criteria crit = new Criteria(Column.getColumn("ServiceCTR_Product", "CONTRACTINFOID"), contractInfoID, QueryConstants.EQUAL);
			DataObject servicetDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ServiceCTR_Product", crit);
			logger.log(Level.FINE, "servicetDO : {0}", servicetDO);
			if (servicetDO.isEmpty()) {
				logger.log(Level.FINE, "No Contract Services, hence returning null");
				return null;
			}
			if (servicetDO.containsTable("ServiceCTR_Product")) {
				Iterator it = servicetDO.getRows("ServiceCTR_Product");
				while (it.hasNext()) {
					Row prodRow = (Row) it.next();
					Integer prodId = (Integer) prodRow.get("COMPONENTID");
					productVec.add(prodId);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting product list for contract ");
		}
		return productVec;
	}
	
	/**
	 * Returns the contract's DEPARTMENTID through a single-value DBUtilities lookup; errors
	 * propagate to the caller.
	 */
	public static Long getContractDept(Long contractID) throws Exception {

		Criteria c1 = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contractID, QueryConstants.EQUAL);
		Long deptid = (Long) DBUtilities.getInstance().getResultObject("ServiceCTR", c1,"DEPARTMENTID");
		return deptid;
	}

	
}
