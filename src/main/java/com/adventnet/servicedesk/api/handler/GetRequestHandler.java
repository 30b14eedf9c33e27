/*
 * Answers an API call that lists service desk requests. It reads filter parameters from the HTTP
 * request and decodes most of them with APIUtil.getUTFString. It then limits the departments to
 * those where the user holds ViewRequests and checks the inputs. After that it takes one of three
 * paths in a fixed order of priority: a single request by id, a full-text search, or a query built
 * from the collected filter map. Each outcome is written through APIResponse or through the
 * APIError variant chosen by the struct's "resp-format", and the method returns right after
 * writing it.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.workorder.util.ConversationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetRequestHandler implements MethodHandler {

	Logger logger = Logger.getLogger(GetRequestHandler.class.getName());
	/**
	 * One shared instance serves every call; handleMethod keeps all per-call data in locals, so
	 * this object carries no request state.
	 */
	private static MethodHandler instance = new GetRequestHandler();

	public static MethodHandler getInstance() {
		return instance;
	}

	/**
	 * The struct must supply "resp-format", a Long "userID" and a Vector "departmentIDs"; that
	 * Vector may be changed in place when a businessUnit is named.
	 */
	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response) {

		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO,"respFormat " +respFormat);

		Long userID = (Long) struct.get("userID");
		logger.log(Level.INFO,"userID " +userID);

		String requestID = request.getParameter("id");
		logger.log(Level.INFO,"requestID " +requestID);
		String account = request.getParameter("account");
		account = APIUtil.getUTFString(account);
		logger.log(Level.INFO,"account " +account);
		String contact = request.getParameter("email");
		contact = APIUtil.getUTFString(contact);
		logger.log(Level.INFO,"contact " +contact);
		String departmentName = request.getParameter("businessUnit");
		departmentName = APIUtil.getUTFString(departmentName);
		logger.log(Level.INFO,"departmentName " +departmentName);
		String count = request.getParameter("count");
		logger.log(Level.INFO,"count " +count);
		String countFrom = request.getParameter("countFrom");
		logger.log(Level.INFO,"countFrom " +countFrom);

		String status = request.getParameter("status");
		status = APIUtil.getUTFString(status);
		logger.log(Level.INFO,"status " +status);
		String level = request.getParameter("level");
		level = APIUtil.getUTFString(level);
		logger.log(Level.INFO,"level " +level);
		String priority = request.getParameter("priority");
		priority = APIUtil.getUTFString(priority);
		logger.log(Level.INFO,"priority " +priority);
		String mode = request.getParameter("mode");
			mode = APIUtil.getUTFString(mode);
		logger.log(Level.INFO,"mode " +mode);
		String group = request.getParameter("group");
			group = APIUtil.getUTFString(group);
		logger.log(Level.INFO,"group " +group);
		String supportrep = request.getParameter("supportRep");
			supportrep = APIUtil.getUTFString(supportrep);
		logger.log(Level.INFO,"supportrep " +supportrep);
		String product = request.getParameter("product");
		product = APIUtil.getUTFString(product);
		logger.log(Level.INFO,"product " +product);
		String producttype = request.getParameter("productType");
		producttype = APIUtil.getUTFString(producttype);
		logger.log(Level.INFO,"producttype " +producttype);
		String category = request.getParameter("category");
		category = APIUtil.getUTFString(category);
		logger.log(Level.INFO,"category " +category);
		String subcategory = request.getParameter("subCategory");
		subcategory = APIUtil.getUTFString(subcategory);
		logger.log(Level.INFO,"subcategory " +subcategory);
		String item = request.getParameter("item");
		item = APIUtil.getUTFString(item);
		logger.log(Level.INFO,"item " +item);

		String subject = request.getParameter("subject");
		subject = APIUtil.getUTFString(subject);
		logger.log(Level.INFO,"subject " +subject);
		String contract = request.getParameter("contract");
		contract = APIUtil.getUTFString(contract);
		logger.log(Level.INFO,"contract " +contract);

		String createdDuring = request.getParameter("createdDuring");
		logger.log(Level.INFO,"createdDuring " +createdDuring);

		String duebyDuring = request.getParameter("dueByDuring");
		logger.log(Level.INFO,"duebyDuring " +duebyDuring);

		String completedDuring = request.getParameter("completedDuring");
		logger.log(Level.INFO,"completedDuring " +completedDuring);

		String searchText = request.getParameter("search");
		searchText = APIUtil.getUTFString(searchText);
		logger.log(Level.INFO,"searchText " +searchText);

		// A *During parameter is accepted only if its trimmed, lower-cased form is in this list.
		Vector during = APIUtil.getDuringValues();

		// This is the filter map passed to APIUtil.getAllRequest on the final path; the id and
		// search paths use only its department array, not the map itself.
		HashMap woCriteriaHash = new HashMap();

		// This is set by any usable filter except count, countFrom and businessUnit. A call
		// carrying only paging or a department is rejected as a bad URI.
		Boolean isParamPresent = false;
		// These two flags hold errors until every parameter has been read. They are then reported
		// in this order: bad time value, unknown support rep, no filter.
		Boolean invalidDate = false;
		Boolean invalidSRep = false;
		Long departmentID = null;
		// A blank businessUnit skips the lookup. A failed lookup is reported as a database error.
		if(departmentName != null && !"".equals(departmentName.trim())){
			try {
				departmentID = APIUtil.getDepartmentID(departmentName);
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}
		}
		logger.log(Level.INFO,"departmentID " +departmentID);
		// If the named unit is among the caller's departments, the struct's own Vector is shrunk
		// to that one ID. Every later department check then works on the single unit.
		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		if(departmentID != null && departmentIDs.contains(departmentID)){
			departmentIDs.removeAllElements();
			departmentIDs.addElement(departmentID);
		}
		Vector deptIDs = new Vector();
		try {
			// This keeps only the departments where the user has the ViewRequests role. A null or
			// empty result is refused before any parameter is checked.
			deptIDs = APIUtil.getDepartmentsForRole(userID,"ViewRequests",departmentIDs);
			if(deptIDs == null || deptIDs.size() <= 0 ){
				logger.log(Level.INFO,"User does not have permission to view requests  in any businessunits ");
				APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
			return;
		}
		Long[] deptids = new Long[deptIDs.size()];
		deptIDs.toArray(deptids);
		// The criteria map gets the department list as a Long[]; the search path passes the same
		// array to SearchFiles.
		woCriteriaHash.put("departmentIDs",deptids);

		if(searchText != null && !"".equals(searchText.trim())){
			isParamPresent = true;
		}
		if (requestID != null && !"".equals(requestID.trim())) {
			isParamPresent = true;
			// Requests are migrated here while the global flag reads exactly "FALSE". Failures are
			// only printed, including a non-numeric id, which is reported properly further down.
			try{
				String isConvMigra_Completed = ServiceDeskUtil.getInstance().getGlobalConfigValue("CONVERSATION_MIGRATION", "IS_CONVERSATION_MIGRATION_COMPLETED");
				if(isConvMigra_Completed != null && "FALSE".equals(isConvMigra_Completed)){
					ConversationUtil.getInstance().executeConversationMigration(new Long(requestID));
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(account != null && !"".equals(account.trim())){
			isParamPresent = true;
		}
		if(contact != null && !"".equals(contact.trim())){
			isParamPresent = true;
		}
		// Status, level, priority, mode, group, product, product type, category, subcategory and
		// item go into the map as the strings sent, untrimmed.
		if(status != null && !"".equals(status.trim())){	
			woCriteriaHash.put("status",status);
			isParamPresent = true;
		}
		if(level != null  && !"".equals(level.trim())){
			woCriteriaHash.put("level",level);
			isParamPresent = true;
		}
		if(priority != null  && !"".equals(priority.trim())){
			woCriteriaHash.put("priority",priority);
			isParamPresent = true;
		}
		if(mode != null  && !"".equals(mode.trim())){
			woCriteriaHash.put("mode",mode);
			isParamPresent = true;
		}
		if(group != null && !"".equals(group.trim())){
			woCriteriaHash.put("group",group);
			isParamPresent = true;
		}
		if(product != null && !"".equals(product.trim())){
			woCriteriaHash.put("product",product);
			isParamPresent = true;
		}
		if(producttype != null && !"".equals(producttype.trim())){
			woCriteriaHash.put("producttype",producttype);
			isParamPresent = true;
		}
		if(category != null && !"".equals(category.trim())){
			woCriteriaHash.put("category",category);
			isParamPresent = true;
		}
		if(subcategory != null && !"".equals(subcategory.trim())){
			woCriteriaHash.put("subcategory",subcategory);
			isParamPresent = true;
		}
		if(item != null && !"".equals(item.trim())){
			woCriteriaHash.put("item",item);
			isParamPresent = true;
		}

		// "unassigned" is accepted in any case and with spaces. Any other value is first tried as
		// a numeric ID, then looked up as a SupportRep user by its trimmed, lower-cased name. For
		// example, " 42 " parses to 42. A name whose lookup throws or returns null sets
		// invalidSRep. The map receives the original string, not the resolved ID.
		if(supportrep != null && !"".equals(supportrep.trim())){
			String supportrepstr = supportrep.trim().toLowerCase();
			Long supportRepID = null;
			if(!"unassigned".equals(supportrepstr)){
				try{
					supportRepID = new Long(supportrepstr);
				}
				catch(Exception e){
					try{
						supportRepID = APIUtil.getUserID(supportrepstr,"SupportRep");
					}
					catch(Exception e1){
						logger.log(Level.INFO,"Exception while getting SupportRep ID ");
					}
				}
			}
			if(supportRepID == null && !"unassigned".equals(supportrepstr)){
				invalidSRep = true;
			}
			else{
				woCriteriaHash.put("supportrep",supportrep);
				isParamPresent = true;
			}
		}
		if(subject != null && !"".equals(subject.trim())){
			woCriteriaHash.put("subject",subject);
			isParamPresent = true;
		}
		if(contract != null && !"".equals(contract.trim())){
			woCriteriaHash.put("contract",contract);
			isParamPresent = true;
		}
		// The three date filters store the normalised value. A value that is not in the list only
		// flags invalidDate and does not count as a filter.
		if(createdDuring != null && !"".equals(createdDuring.trim())){
			String createdDuringstr = createdDuring.trim().toLowerCase();
			if(during.contains(createdDuringstr)){
				woCriteriaHash.put("createdDuring",createdDuringstr);
				isParamPresent = true;
			}
			else{
				invalidDate = true;
			}
		}
		if(duebyDuring != null && !"".equals(duebyDuring.trim())){
			String duebyDuringstr = duebyDuring.trim().toLowerCase();
			if(during.contains(duebyDuringstr)){
				woCriteriaHash.put("duebyDuring",duebyDuringstr);
				isParamPresent = true;
			}
			else{
				invalidDate = true;
			}
		}
		if(completedDuring != null && !"".equals(completedDuring.trim())){
			String completedDuringstr = completedDuring.trim().toLowerCase();
			if(during.contains(completedDuringstr)){
				woCriteriaHash.put("completedDuring",completedDuringstr);
				isParamPresent = true;
			}
			else{
				invalidDate = true;
			}
		}
		// The paging values are stored as raw strings and do not count as a filter.
		if(count != null && !"".equals(count.trim())){
			woCriteriaHash.put("count",count);
		}
		if(countFrom != null && !"".equals(countFrom.trim())){
			woCriteriaHash.put("countFrom",countFrom);
		}

		if(invalidDate){
			logger.log(Level.INFO,"Invalid time format");
			APIError.getInst(respFormat).NoSuchTimeDurationError(struct, request, response, APIErrMsg.NoSuchTimeDuration());
			return;
		}
		if(invalidSRep){
			logger.log(Level.INFO,"Invalid SupportRep Name");
			APIError.getInst(respFormat).NoSuchUserErr(struct, request, response, APIErrMsg.NoSuchSRep());
			return;
		}
		if(!isParamPresent){
			logger.log(Level.INFO,"No request parameter are present");
			APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());
			return;
		}

		// If a businessUnit was resolved but is not among the caller's departments, the call is
		// refused. A name that resolved to no ID gets the no-such-department error.
		if(departmentID != null){
			if(!departmentIDs.contains(departmentID)){
				APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.DepartmentGetPermissionDenied(departmentName));
				return;
			}
		}
		else if(departmentName != null && !"".equals(departmentName.trim())){
			APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
			return;
		}
		// The id must parse as a Long, must exist, and must belong to a department in
		// deptIDs, where the caller holds ViewRequests. That list may have been cut down to the
		// named businessUnit above.
		if(requestID != null && !"".equals(requestID.trim())){ //WO with requestID
			Long woID = null;
			try {
				// The inner try separates a non-numeric id, which gets a wrong-type error, from
				// database failures, which the outer catch reports as a generic DB error.
				try {
					woID = new Long(requestID);
				} catch (Exception e) {
					e.printStackTrace();
					APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("requestid","Long"));
					return;
				}
				if(!APIUtil.checkRequestID(woID)){
					APIError.getInst(respFormat).NoSuchRequestError(struct, request, response, APIErrMsg.NoSuchRequest(requestID));
					return;
				}

				Long deptID = APIUtil.getDepartmentIDForRequest(woID);
				if(deptIDs == null || !deptIDs.contains(deptID)){ 
					APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, APIErrMsg.PermissionDenied());
					return;
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}

			Vector woVector = new Vector();
			try {
				// The user ID travels to fetchRequestDetails as a request attribute, not as an
				// argument.
				request.setAttribute("User_Id_4_Search",userID);
				woVector = APIUtil.fetchRequestDetails(woID,request);
				if(woVector.size() > 0){
					// the native app gets the full description as plain text
					String isFromApp = request.getHeader("scpnativeapp");
					logger.log(Level.INFO,"isFromApp for request view " +isFromApp);
					// The header must equal "true" exactly, in lower case; any other value returns
					// the rows unchanged.
					if(isFromApp != null && !"".equals(isFromApp) && "true".equals(isFromApp)){
						// The first row is taken out, given a plain-text "fulldescription" built
						// from the stored HTML description, and appended again. With the single
						// row an id lookup gives, its position stays the same.
						HashMap woHash = (LinkedHashMap)woVector.get(0);
						woVector.removeElementAt(0);
						Criteria reqDes = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woID, QueryConstants.EQUAL);
						String htmldescription = (String)DBUtilities.getInstance().getResultObject("WorkOrderToDescription", reqDes,	"FULLDESCRIPTION");
						woHash.put("fulldescription", ServiceDeskUtil.getInstance().getText(htmldescription));
						woVector.add(woHash);
					}
					APIResponse.getInst().ShowRequests(struct, request, response, woVector, respFormat);
					return;
				}
				else{
					APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIErrMsg.NoSuchRequestForParam());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}
		} //end WO with requestID
		// Search runs only when no id was given, because the id path always returns. It ignores
		// every filter in the map; only the department array, count and countFrom affect it.
		if(searchText != null && !"".equals(searchText.trim())){ //WO with Search Text
			ArrayList woIDs = new ArrayList();
			Range range = null;
			if(searchText != null && !"".equals(searchText.trim())){
				try {
					String[] modules = {"Request"};
					// The index is searched only in the "Request" module and only within the
					// permitted departments. Matching IDs come back under the "Request" key.
					Hashtable hash = SearchFiles.search(searchText,modules,deptids);
					woIDs = (ArrayList)hash.get("Request");
					// An empty search result is reported as a no-such-request error. An empty
					// fetch further on gets a success message instead.
					if(woIDs == null || (woIDs != null && woIDs.isEmpty())){
						APIError.getInst(respFormat).NoSuchRequestError(struct, request, response, APIErrMsg.NoSuchRequestForParam());
						return;
					}
					// The count and countFrom strings are turned into the Range that limits which
					// matched requests are fetched.
					range = APIUtil.getRangeFromCount(count,countFrom);
				} catch (Exception e) {
					e.printStackTrace();
					APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
					return;
				}
			}
			Vector woVector = new Vector();
			try {
				request.setAttribute("User_Id_4_Search",userID);
				// departmentID is null here unless a businessUnit was named and resolved.
				request.setAttribute("Dept_Id_4_Search",departmentID);
				woVector = APIUtil.fetchRequestDetails(woIDs,range,request);
				if(woVector.size() > 0){
					APIResponse.getInst().ShowRequests(struct, request, response, woVector, respFormat);
					return;
				}
				else{
					APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIErrMsg.NoSuchRequestForParam());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}
		} //end WO with Searchtext
		// Account and contact are resolved only on this last path, so a bad account or email sent
		// together with an id or search term is never reported. The map receives the numeric ID,
		// not the text.
		if(account != null && !"".equals(account.trim())){
			try {
				Long accID = APIUtil.checkAccount(account);
				if(accID == null){
					APIError.getInst(respFormat).NoSuchAccountError(struct, request, response, APIErrMsg.NoSuchAccount(account));
					return;
				}
				woCriteriaHash.put("account",accID);
			} catch (Exception e1) {
				e1.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}
		}
		if(contact != null && !"".equals(contact.trim())){
			try {
				Long contactID = null;
				// The email format is checked before the contact lookup, so a malformed address
				// gets the email error without touching the database.
				if(!APIUtil.validateEmail(contact)){
					APIError.getInst(respFormat).NoSuchEmailError(struct, request, response, APIErrMsg.NoSuchEmail());
					return;
			}
				contactID = APIUtil.checkContact(contact);
				if(contactID == null){
					APIError.getInst(respFormat).NoSuchContactError(struct, request, response, APIErrMsg.NoSuchContact());
					return;
				}
				woCriteriaHash.put("contact",contactID);
			} catch (Exception e1) {
				e1.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				return;
			}
		}
		try {
			DataObject woDO = APIUtil.getAllRequest(woCriteriaHash);
			// A null or empty result, or fewer than one "wo" row, is answered with a success
			// message saying nothing matched, not with an error.
			if(woDO == null || woDO.isEmpty() || woDO.size("wo") < 1){
				APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat, APIErrMsg.NoSuchRequestForParam());
				return;
			}
			Vector woVector = new Vector();
			woVector = APIUtil.fetchRequestDetails(woDO,request);
			APIResponse.getInst().ShowRequests(struct, request, response, woVector, respFormat);
		} catch (Exception e) {
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
			return;
		}
	}
}
