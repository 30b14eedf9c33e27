/*
 * Serves the service-contract API actions getContract, addContract, renewContract and
 * updateContract for one request, reading its parameters from the HTTP request and the caller
 * context from the struct map. handleMethod first settles a single department the user belongs to,
 * then branches: get answers at once, while add may become renew or update when the name already
 * exists and ifAvailable asks for it. Requests that go on share one validation pass over account,
 * dates, products, services and support plan, which fills a HashMap that ServiceContractAPIUtil
 * consumes. Each failure writes an error through APIError and returns, and any thrown exception
 * becomes a generic database error.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.api.ServiceContractAPIUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request state, only the logger and a StringUtil, so the one instance from
 * getInstance serves every call and all request data stays in handleMethod's locals.
 */
public class ContractHandler implements MethodHandler{

	Logger logger = Logger.getLogger(ContractHandler.class.getName());
	/**
	 * Created eagerly when the class loads and returned by every getInstance call.
	 */
	private static MethodHandler instance = new ContractHandler();
	private final StringUtil strUtil = new StringUtil();

	public static MethodHandler getInstance() {
		return instance;
	}

	/**
	 * Expects "resp-format", "action", "userID" and "departmentIDs" in struct; every outcome is
	 * written to response through APIError or APIResponse, and nothing is returned.
	 */
	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {
		HashMap contractMap = new HashMap();
		String respFormat = (String) struct.get("resp-format");
		String operation= (String) struct.get("action");
		// All parameters below are read from this Properties, so an absent one is null, and the
		// checks further down treat null and an empty string alike.
		Properties requestProp = APIUtil.setRequestDetailsinProperty(request);

		String contractId = (String) requestProp.get("id");
		logger.log(Level.INFO,"Contract ID : "+contractId);
		
		String accountName = (String)requestProp.get("account");
		logger.log(Level.INFO,"Account Name : "+accountName);

		String contractName = (String)requestProp.get("contractName");
		logger.log(Level.INFO,"Contract Name : "+contractName);
		
		String contractNumber = (String)requestProp.get("contractNumber");
		
		String contractDescription = (String)requestProp.get("description");
		
		String supportPlan = (String)requestProp.get("supportPlan");
		logger.log(Level.INFO,"supportPlan Name : "+supportPlan);

		String productsList = (String)requestProp.get("products");
		logger.log(Level.INFO,"Products : "+productsList);
		
		String fromDate = (String)requestProp.get("fromDate");
		logger.log(Level.INFO,"From Date : "+fromDate);
		
		String toDate = (String)requestProp.get("toDate");

		String noOfHours = (String)requestProp.get("noOfHours");
		String noOfMins = (String)requestProp.get("noOfMins");
		
		String noOfIncidents = (String)requestProp.get("noOfIncidents");
		String totalCost = (String)requestProp.get("totalCost");
		logger.log(Level.INFO,"Total Cost : "+totalCost);
		
		String supportPlanRates = (String)requestProp.get("supportPlanRates");
		logger.log(Level.INFO,"Support Plan Rates : "+supportPlanRates);

		
		String services = (String)requestProp.get("services");
		logger.log(Level.INFO,"services : "+services);
		
		// Only consulted when addContract finds a contract of the same name: "renew" or "update",
		// in any case, turn the call into that operation.
		String ifAvailable = (String)requestProp.get("ifAvailable");
		logger.log(Level.INFO,"ifAvailable : "+ifAvailable);
		
		String departmentName = (String)requestProp.get("businessUnit");
		logger.log(Level.INFO,"Business Unit(add Category) : "+departmentName);
				
		
		Long userID = (Long) struct.get("userID");
		// Only passed through to the contract map; nothing here checks it.
		String newContractName = (String)requestProp.get("newContractName");

		// Departments the caller may act in; the resolved department must be one of them.
		Vector departmentIDs = (Vector) struct.get("departmentIDs");

		Long contractID = null;
		Long toLong = null;
		Long fromLong = null;
		Long customerId = null;
		Long supportPlanId = null;
		Long contractInfoID = null;
		Long existContractID = null;


		Vector prodVec = new Vector();
		Vector serviceVec = new Vector();
		String[] productsArray = null;
		String[] servicesArray = null;

		String value = null;
		try{
			/*
			 * Department level Checks
			 */

			Long departmentID = null;

			// Resolution order: a named business unit wins; otherwise a caller with exactly one
			// department gets it. Example: blank name and departmentIDs of size 2 gives BadURI;
			// unknown name and size 2 gives NoSuchDepartment; unknown name and size 1 falls back
			// to that single department.
			if (departmentName != null && !departmentName.trim().equals("")) {
			    departmentID = APIUtil.getDepartmentID(departmentName.trim());
			}

			if (departmentID == null) {
			    if (departmentIDs != null && departmentIDs.size() == 1) {
				departmentID = (Long) departmentIDs.get(0);
			    } else if ((departmentName == null || departmentName.trim().equals(""))) {
				APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());
				return;
			    } else {
				APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
				return;
			    }
			}

			// Checked for every action, so a null departmentIDs rejects every request here,
			// including one that named a valid department.
			if (departmentIDs == null || !departmentIDs.contains(departmentID)) {
			    APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.DepartmentAddPermissionDenied(departmentName));
			    return;
			}

			logger.log(Level.INFO,"Department ID : "+departmentID);

			if("getContract".equals(operation)){
			    // Viewing needs only ViewServiceContract; the per-action permissions for add,
			    // renew and update are checked further down.
			    if (!APIUtil.isUserPermitted(userID, departmentID, "ViewServiceContract")) {
					logger.log(Level.INFO,"User does not have permission to view Contract in businessunit "+departmentID);
					APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
					return;
				}

				// An id takes precedence over a name; a non-numeric id makes new Long throw
				// NumberFormatException, which the outer catch reports as a generic database
				// error.
				if(contractId != null && !"".equals(contractId)){
					existContractID = new Long(contractId);

					Long ctrDeptID = ServiceContractAPIUtil.getContractDept(existContractID);
					// A contract from another department is rejected with the same message as a
					// missing one, so ids cannot reach across business units.
					if(ctrDeptID == null || !ctrDeptID.equals(departmentID)){
						logger.log(Level.INFO,"Specified contract does not exists in the business unit "+departmentID);
						APIError.getInst(respFormat).ContractAddErr(struct, request, response, "Specified contract does not exists in the business unit "); //No I18N
						return;
					}

				}else if(contractName != null && !"".equals(contractName)){
					existContractID = ServiceContractAPIUtil.getContractId(contractName,departmentID);
					if(existContractID == null){
						logger.log(Level.INFO,"NO such contract found");
						APIError.getInst(respFormat).ContractAddErr(struct, request, response, "No such Contract exist ["+contractName+"] ");
						return;
					}
				}


				// Reached when neither id nor name was sent, since a failed lookup has already
				// returned above.
				if(existContractID == null){
					logger.log(Level.INFO,"Contract Specified is not available, get operation");
					APIError.getInst(respFormat).ContractAddErr(struct, request, response, "No Contract specified");
					return;
				}
				logger.log(Level.INFO,"Existing Contractid from Contract Name :"+existContractID);

				Vector conVector = new Vector();
				// The empty Vector made above is replaced at once; a null contractInfoID is passed
				// here, whereas update passes the current one.
				conVector = ServiceContractAPIUtil.fetchContractDetails(existContractID,null,request);
				APIResponse.getInst().ShowContract(struct, request, response, conVector,respFormat,"Contract");
				return;
			}

			if("addContract".equals(operation)){

				if(contractName == null || contractName.equals("")){
					logger.log(Level.INFO,"Contract doesn't exist");
					APIError.getInst(respFormat).ContractAddErr(struct, request, response, "Contract Name is not specified");
					return;
				}

				// Names are unique only within a department, so the lookup is scoped to
				// departmentID.
				existContractID = ServiceContractAPIUtil.getContractId(contractName,departmentID);
				if(existContractID != null){
					// Rewriting operation lets the renew/update block below handle the request;
					// contractId is overwritten with the found id so that block resolves by id and
					// re-runs its department check.
					if("renew".equalsIgnoreCase(ifAvailable)){
						operation = "renewContract";
					}else if("update".equalsIgnoreCase(ifAvailable)){
						operation = "updateContract";
					}else{
						logger.log(Level.INFO,"Contract Name already exists");
						APIError.getInst(respFormat).ContractGeneralErr(struct, request, response, "Contract Name already exists");
						return;
					}
					contractId = existContractID.toString();
				}else{
					// Only a genuinely new contract needs CreateServiceContract; an existing one
					// switched to renew or update is checked against ModifyServiceContract
					// instead.
					if (!APIUtil.isUserPermitted(userID, departmentID, "CreateServiceContract")) {
						logger.log(Level.INFO,"User does not have permission to add Contract in businessunit "+departmentID);
						APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
						return;
					}

					// A new contract cannot be created without an account, a start date and a
					// support plan; renew and update may omit them and reuse stored values.
					if(accountName == null || "".equals(accountName) || fromDate == null || fromDate.equals("") || supportPlan == null || supportPlan.equals("")){
						logger.log(Level.INFO,"Account Name or From Date or supportPlan is not specified");
						APIError.getInst(respFormat).ContractAddErr(struct, request, response,"Account Name or From Date or supportPlan is not specified");
						return;
					}
				}
			}

			if("renewContract".equals(operation) || "updateContract".equals(operation)){
				// Runs both for direct renew/update calls and for addContract calls redirected
				// above.
				if (!APIUtil.isUserPermitted(userID, departmentID, "ModifyServiceContract")) {
					logger.log(Level.INFO,"User does not have permission to update/renew Contract in businessunit "+departmentID);
					APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
					return;
				}

				if(contractId != null && !"".equals(contractId)){
					existContractID = new Long(contractId);

					Long ctrDeptID = ServiceContractAPIUtil.getContractDept(existContractID);
					if(ctrDeptID == null || !ctrDeptID.equals(departmentID)){
						logger.log(Level.INFO,"Specified contract does not exists in the business unit "+departmentID);
						APIError.getInst(respFormat).ContractAddErr(struct, request, response, "Specified contract does not exists in the business unit ");
						return;
					}

				}else if(contractName != null && !"".equals(contractName)){
					existContractID = ServiceContractAPIUtil.getContractId(contractName,departmentID);
					if(existContractID == null){
						logger.log(Level.INFO,"NO such contract found");
						APIError.getInst(respFormat).ContractAddErr(struct, request, response, "No such Contract exist ["+contractName+"] ");
						return;
					}
				}


				if(existContractID == null){
					logger.log(Level.INFO,"Contract Specified is not available, Renew / Update operation");
					APIError.getInst(respFormat).ContractAddErr(struct, request, response, "No Contract specified");
					return;
				}
				logger.log(Level.INFO,"Existing Contractid from Contract Name :"+existContractID);

				/*Code to check if FromDate is specified when Renewing*/
				if("renewContract".equals(operation)){
					// A renewal opens a new period, so it needs its own start date, while update
					// can fall back to the stored one.
					if(fromDate == null || "".equals(fromDate)){
						logger.log(Level.INFO,"From date not found to renew the contract (Add Contract)");
						APIError.getInst(respFormat).ContractAddErr(struct, request, response, " From Date is not specified to renew the Contract");
						return;
					}
				}
			}

			// Renew ignores any account parameter and always keeps the contract's own customer,
			// taken in the next step.
			if(accountName != null && !"".equals(accountName) && !"renewContract".equals(operation)){

				customerId = APIUtil.checkAccount(accountName);
				logger.log(Level.INFO,"Account ID : "+customerId);
				if(customerId == null || !ServiceContractAPIUtil.checkAccountinDept(customerId,departmentID) ){
					logger.log(Level.INFO,"Account not available / Account not available in the business unit");
					APIError.getInst(respFormat).NoSuchAccountError(struct, request, response, APIErrMsg.NoSuchAccount(accountName));
					return;
				}
			}

			// Example: an update that sends no account leaves customerId null here, so the
			// customer is read from the stored contract; a renew always reads it from there.
			if(existContractID != null && ("renewContract".equals(operation) || customerId == null)){
				customerId = ServiceContractAPIUtil.getCustomerIdInContract(existContractID);
			}

			if(fromDate != null && !"".equals(fromDate)){
				// The from date is parsed at the start of its day in the yyyy-MM-dd pattern.
				fromLong = new Long(ServiceDeskUtil.dateInLong(fromDate,"yyyy-MM-dd"));	//No I18N
			}

			if(toDate != null && !"".equals(toDate)){
				// The to date is extended to 23:59:59 so the whole last day is covered; a from and
				// to on the same day then pass the order check below.
				toDate = toDate+" "+"23:59:59";
				toLong = new Long(ServiceDeskUtil.dateInLong(toDate,"yyyy-MM-dd hh:mm:ss"));	//No I18N
			}

			if(fromLong != null && toLong != null){
				// Only a strictly earlier to date is rejected; equal values are allowed.
				if(fromLong > toLong){
					logger.log(Level.INFO,"To Date is prior to From Date");
					APIError.getInst(respFormat).ContractGeneralErr(struct, request, response, "To Date is earlier than From Date");
					return;
				}

			}


			/*Products*/
			boolean isAllProducts = "AllProducts".equalsIgnoreCase(productsList);
			// "AllProducts", in any case, skips per-product checks; a blank list leaves prodVec
			// empty.
			if(!isAllProducts && productsList != null && !"".equals(productsList)){
				productsArray = productsList.split(",");

				// Every named product must belong to the department and to this customer's product
				// list, where customerId may have come from the stored contract.
				Vector prodList = ServiceContractAPIUtil.getProductListForAccount(customerId, departmentID);

				// Items are split on commas without trimming, so "a, b" looks up " b"; the first
				// unknown or unassociated product ends the request.
				for(int i=0;i<productsArray.length;i++){
					Integer prodID = APIUtil.checkProduct(productsArray[i], departmentID);
					if(prodID != null){

						if(prodList.contains(prodID)){
							// Product ids are stored as strings, matching serviceVec below.
							prodVec.addElement(prodID.toString());
						}else{
							logger.log(Level.INFO,"Product not associated to account "+productsArray[i]);
							APIError.getInst(respFormat).ContractGeneralErr(struct, request, response, "Product "+productsArray[i]+" not in the Business unit or not associated to the Account");
							return;
						}
					}else{
						logger.log(Level.INFO,"Product Not available "+productsArray[i]);
						APIError.getInst(respFormat).ContractGeneralErr(struct, request, response, "Product "+productsArray[i]+" not available");
						return;
					}
				}
			}

			if(services != null && !"".equals(services)){
				// Each service name must resolve within the department; the first unknown one ends
				// the request.
				servicesArray = services.split(",");
				for(int j=0;j<servicesArray.length;j++){
					Long serviceID = ServiceContractAPIUtil.getServicesId(servicesArray[j],departmentID);
					if(serviceID != null){
						serviceVec.addElement(serviceID.toString());
					}else{
						logger.log(Level.INFO,"Service Not available "+servicesArray[j]);
						APIError.getInst(respFormat).ContractGeneralErr(struct, request, response, "Service "+servicesArray[j]+" not available");
						return;
					}
				}
			}

			if(supportPlan != null && !"".equals(supportPlan)){
				// A support plan name that does not resolve in the department is rejected even on
				// update, where it is optional.
				supportPlanId = ServiceContractAPIUtil.getSupportPlanId(supportPlan,departmentID);
				if(supportPlanId == null){
					logger.log(Level.INFO,"Support Plan not available");
					APIError.getInst(respFormat).ContractGeneralErr(struct, request, response, "Support Plan doesn't Exists");
					return;
				}
			}

			// Update leaves totalCost as sent, possibly null, while other actions default it.
			if(!"updateContract".equals(operation)){
				// "".contains(totalCost) is true only for an empty string, so null or empty both
				// become "0".
				if(totalCost == null || "".contains(totalCost)){
					totalCost = "0";
				}
			}

			// Without rates an empty Vector is stored, so the map never holds null for costVector.
			Vector costVector = supportPlanRates != null ? strUtil.makeVector(supportPlanRates,",") : new Vector();

			// Keys set here are read by ServiceContractAPIUtil; renew and update add contractId,
			// and update also adds contractInfoID and isAllProducts.
			contractMap.put("contractName", contractName);
			contractMap.put("contractNumber", contractNumber);
			contractMap.put("contractDescription", contractDescription);
			contractMap.put("supportPlanId", supportPlanId);
			contractMap.put("noOfHours", noOfHours);
			contractMap.put("noOfMins", noOfMins);
			contractMap.put("noOfIncidents", noOfIncidents);
			contractMap.put("userID", userID);
			contractMap.put("departmentID", departmentID);
			contractMap.put("fromLong", fromLong);
			contractMap.put("toLong", toLong);
			contractMap.put("totalCost", totalCost);
			contractMap.put("customerId", customerId);
			contractMap.put("prodVec", prodVec);
			contractMap.put("serviceVec",serviceVec);
			contractMap.put("costVector",costVector);
			contractMap.put("newContractName", newContractName);

			/*
			* add Contract API Operation
			*/
			if ("addContract".equals(operation)) {
				// The helper signals a clash by returning the string "Exception"; a null
				// contractInfoID is passed because no contract exists yet.
				value = ServiceContractAPIUtil.checkForOverlappingContract(customerId, departmentID, null,"add", prodVec, fromLong, toLong,request);
				if(value.equals("Exception")){
					APIError.getInst(respFormat).ContractOverlappErr(struct, request, response, "Overlapping constraints found. Choose a different product or date.");	//No I18N
					return;
				}

				// A null id means the insert did not produce a contract and is reported as a
				// generic error.
				contractID = ServiceContractAPIUtil.addContract(contractMap);

				if(contractID != null){
					// The stored contract is re-read so the reply shows persisted values rather
					// than the request's own.
					Vector conVector = ServiceContractAPIUtil.fetchContractDetails(contractID, null,request);

					APIResponse.getInst().ShowContract(struct, request, response, conVector,respFormat,"Contract added Sucessfully");
					// Indexing runs only after the reply has been written.
					ServiceDeskUtil.getInstance().enterIndexDetails("ServiceContract","Contract","Add",contractID,departmentID);
					logger.log(Level.INFO,"Contract added Sucessfully with the ID"+contractID.toString());
				}else{
					logger.log(Level.INFO,"Contract could not be added");
					APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				}
				return;
			}

			/*
			* Renew Contract API Operation
			*/
			else if ("renewContract".equals(operation)) {
				// Renew and update need the existing contract's id in the map; add does not.
				contractMap.put("contractId", existContractID);
				value = ServiceContractAPIUtil.checkForOverlappingContract(customerId, departmentID,null, "renew", prodVec, fromLong, toLong,request);
				if(value.equals("Exception")){
					APIError.getInst(respFormat).ContractOverlappErr(struct, request, response, "Overlapping constraints found. Choose a different product or date");
					return;
				}

				// Renew returns the same "Exception" sentinel when its own date check fails.
				value = ServiceContractAPIUtil.renewContract(contractMap);

				if(value.equals("Exception")){
					APIError.getInst(respFormat).ContractOverlappErr(struct, request, response, "Overlapping constraints found. Choose a different date.");	//No I18N
					return;
				}

				// Renew replies with a plain message and null struct, not the contract details
				// that add and update return.
				APIResponse.getInst().ShowSuccessMessage(null, request, response,respFormat,"Contract renewed successfully");
				ServiceDeskUtil.getInstance().enterIndexDetails("ServiceContract","Contract","Update",existContractID,departmentID);
				logger.log(Level.INFO,"Contract Renewed Sucessfully");
			}

			/*
			* Update Contract API Operation
			*/
			else if ("updateContract".equals(operation)) {

				contractMap.put("contractId", existContractID);

				// Update edits the contract's current info record, whose id drives the date
				// lookup, the overlap check and the reply.
				contractInfoID = ServiceContractUtil.getInstance().getCurrentContractInfoID(existContractID);
				logger.log(Level.INFO,"ContractInfoID : "+contractInfoID);
				contractMap.put("contractInfoID", contractInfoID);

				// Getting From and To date from ContractInfo if it is not given in request
				if(fromLong == null || toLong == null){
					// Both criteria narrow the query to the contract and its current info record.
					Criteria c =  new Criteria(Column.getColumn("ServiceCTR", "CONTRACTID"),existContractID,QueryConstants.EQUAL);
					c = c.and(new Criteria(Column.getColumn("ServiceCTRInfo", "CONTRACTINFOID"),contractInfoID, QueryConstants.EQUAL));
					SelectQueryImpl sqi = ServiceContractAPIUtil.getSCSelectQuery(c);
					DataObject getContractDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
					// When either table is absent the dates stay as sent, possibly null, and are
					// still written to the map below.
					if(getContractDO.containsTable("ServiceCTR") && getContractDO.containsTable("ServiceCTRInfo")){
						Row editContractInfoRow = getContractDO.getFirstRow("ServiceCTRInfo");
						// Only the missing end is filled, so a request giving only a new to date
						// keeps the stored from date.
						fromLong = fromLong != null ? fromLong :(Long)editContractInfoRow.get("FROM_DATE");
						toLong = toLong != null ? toLong :(Long)editContractInfoRow.get("TO_DATE");
					}
					contractMap.put("fromLong", fromLong);
					contractMap.put("toLong", toLong);
				}
				// Get product under contract if atleast one product is not specified.
				if(!isAllProducts && (prodVec == null || prodVec.size() <= 0)){
					// With no products named and not AllProducts, the contract's current products
					// are kept, so the overlap check still covers them.
					prodVec = ServiceContractAPIUtil.getProductListForContract(contractInfoID);
					contractMap.put("prodVec", prodVec);
				}
				// Only update receives this flag; the other actions act on prodVec alone.
				contractMap.put("isAllProducts", isAllProducts);
				// Passing the current contractInfoID, unlike add and renew, identifies the
				// contract's own record to the helper.
				value = ServiceContractAPIUtil.checkForOverlappingContract(customerId, departmentID,contractInfoID, "update", prodVec, fromLong, toLong,request);
				if(value.equals("Exception")){
					APIError.getInst(respFormat).ContractOverlappErr(struct, request, response, "Overlapping constraints found. Choose a different product or date. ");	//No I18N
					return;
				}

				value = ServiceContractAPIUtil.updateContract(contractMap);

				// Details are fetched for the same info record that was edited.
				if(!value.equals("Exception")){
					Vector conVector = ServiceContractAPIUtil.fetchContractDetails(existContractID, contractInfoID,request);
					APIResponse.getInst().ShowContract(struct, request, response, conVector,respFormat, "Contract Updated Successfully");
					ServiceDeskUtil.getInstance().enterIndexDetails("ServiceContract","Contract","Update",existContractID,departmentID);
					logger.log(Level.INFO,"Contract updated Sucessfully");
				}else{
					APIError.getInst(respFormat).ContractOverlappErr(struct, request, response, "Overlapping constraints found. Choose a different date");	//No I18N
					return;
				}
			}


		}catch(Exception e){
			// Any exception, including date parsing and numeric id conversion, ends in the same
			// generic database error.
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
			return;
		}
	}
}
