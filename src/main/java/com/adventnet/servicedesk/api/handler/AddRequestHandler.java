/*
 * Creates a service request from an API call. It reads the call's fields into a Properties object,
 * then resolves the requester, the business unit and the lookup IDs, checks permissions and passes
 * a filled map to APIUtil.addRequest. The checks run in a fixed order: requester and subject,
 * department, close permission, create permission, contact resolution, then the product-to-account
 * match. Each failed check writes an error response through APIError and returns at once. On
 * success the handler stores attachments, reloads the new request and writes it out with
 * APIResponse.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AddRequestHandler implements MethodHandler{
	Logger logger = Logger.getLogger( AddRequestHandler.class.getName() );
	
	/**
	 * One shared handler is returned by getInstance. handleMethod keeps all per-call data in local
	 * variables, so concurrent calls do not share request state through this object.
	 */
	private static MethodHandler instance = new AddRequestHandler();
	
	public static MethodHandler getInstance(){
		return instance;
	}

	/**
	 * struct supplies the response format, the caller's userID and the departmentIDs the caller
	 * may act in. Every field of the new request comes from the Properties built out of the HTTP
	 * request.
	 */
	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response){
		String respFormat = (String)struct.get("resp-format");
		logger.log(Level.INFO,"respFormat "+respFormat);
		
		Properties requestProp = APIUtil.setRequestDetailsinProperty(request);
		
		String email = (String)requestProp.get("email");
		logger.log(Level.INFO,"email "+email);

		String contactIDStr = (String)requestProp.get("contactID");
		logger.log(Level.INFO,"contactIDStr "+contactIDStr);

		String contact = (String)requestProp.get("contact");
		logger.log(Level.INFO,"contact "+contact);
		
		String subject = (String)requestProp.get("subject");
		logger.log(Level.INFO,"subject "+subject);

		String description = (String)requestProp.get("description");
		// Defaulting to an empty string lets the later newline replacement run without a null
		// check.
		description = description !=null ? description : "";
		logger.log(Level.INFO,"description "+description);

		String departmentName = (String)requestProp.get("businessUnit");
		logger.log(Level.INFO,"departmentName "+departmentName);
		
		String productName = (String)requestProp.get("product");
		logger.log(Level.INFO,"productName "+productName);
		
		String statusName = (String)requestProp.get("status");
		logger.log(Level.INFO,"statusName "+statusName);
		
		String levelName = (String)requestProp.get("level");
		logger.log(Level.INFO,"levelName "+levelName);
		
		String priorityName = (String)requestProp.get("priority");
		logger.log(Level.INFO,"priorityName "+priorityName);
		
		String groupName = (String)requestProp.get("group");
		
		String technician = (String)requestProp.get("supportRep");
		
		//For Category, SubCategory, Item
		String category = (String)requestProp.get("category");
		
		String subCategory = (String)requestProp.get("subCategory");
		
		String item = (String)requestProp.get("item");
		
		String markFcr = (String)requestProp.get("mark_fcr");
		
		Vector departmentIDs = (Vector)struct.get("departmentIDs");
		
		Long userID = (Long)struct.get("userID");
		logger.log(Level.INFO,"userID "+userID);
		
		String isFromApp = request.getHeader("scpnativeapp");
		logger.log(Level.INFO,"isFromApp "+isFromApp);
		
		boolean contactAvailable = false;
		boolean contactEmailAvailable = false;
		boolean contactIDAvailable = false;
		
		Long requesterID = null;
		
		// The requester is chosen in priority order: a non-blank contactID first, then email, then
		// contact name. If the contactID does not parse, only the contact name can rescue the
		// call; email is not consulted. If the ID parses but checkContactID rejects it,
		// contactAvailable stays false.
		if((contactIDStr != null) && !("".equals(contactIDStr.trim()))){
			try{
				requesterID = new Long(contactIDStr.trim());
				contactAvailable = APIUtil.checkContactID(requesterID);
				contactIDAvailable = contactAvailable;
			}catch(Exception e){
				if((contact != null) && !("".equals(contact.trim()))){
					contactAvailable = true;
				}
			}
		}else if((email != null) && !(email.trim().equals(""))){
			contactAvailable = true;
			contactEmailAvailable = true;
		}else if((contact != null) && !(contact.trim().equals(""))){
			contactAvailable = true;
		}
		
		// A requester and a non-blank subject are both required before any database work starts,
		// so a whitespace-only subject is rejected here.
		if(!contactAvailable || (subject == null) || (subject.trim().equals(""))){
			logger.log(Level.INFO,"No request parameter are present");
			APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
			return;
		}		
		
		try{
			HashMap woAddHash = new HashMap();
			Long departmentID = null;
			
			
			if((departmentName != null) && !(departmentName.trim().equals(""))){
				departmentID = APIUtil.getDepartmentID(departmentName.trim());
			}
			// When no department is found by name, a caller with exactly one department defaults
			// to it. For example, departmentIDs [5] with no businessUnit gives departmentID 5.
			// With several departments, an unknown name yields a no-such-department error, and a
			// missing name yields a bad-URI error.
			if(departmentID == null){
				if((departmentIDs != null ) && (departmentIDs.size()) == 1){
					departmentID = (Long)departmentIDs.get(0);
				}else if((departmentName != null) && !(departmentName.trim().equals(""))){
					APIError.getInst(respFormat).NoSuchDepartmentError(struct,request,response,APIErrMsg.NoSuchDepartment());
					return;
				}else{
					APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
					return;
				}
			}
			
			// A department found by name must still be one of the caller's departments, otherwise
			// the add is refused.
			if((departmentIDs == null) || !(departmentIDs.contains(departmentID))){
				APIError.getInst(respFormat).UnSupportedOpErr(struct,request,response,APIErrMsg.DepartmentAddPermissionDenied(departmentName));
				return;
			}
			
			Integer statusID = APIUtil.checkStatus(statusName,departmentID);
			
			try{
				
				ArrayList completedWoStatusIds = WorkOrderUtil.getInstance().getCompleteWoStatusID(departmentID);
				
				// Completed status IDs are compared as strings, so statusID is turned into text
				// with ""+ before contains. Choosing a closing status at creation needs the
				// CanCloseRequest permission.
				if(!(APIUtil.isUserPermitted(userID,departmentID,"CanCloseRequest")) && completedWoStatusIds.contains(""+statusID)){
					APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
					return;
				}
			}catch(Exception e1){
				e1.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
				return;
			}
			
			if(!(APIUtil.isUserPermitted(userID,departmentID,"CreateRequests"))){
				logger.log(Level.INFO,"User does not have permission to add request in businessunit "+departmentID);
				APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
				return;
			}


			woAddHash.put("departmentID",departmentID);
			
			Long contactID = null;
			
			// A contactID already validated above is reused directly. An email is format-checked
			// and then looked up. A name-only requester leaves contactID null and goes down the
			// new-user path.
			if(contactIDAvailable){
				contactID = requesterID;
			}else if(contactEmailAvailable){
				if(!APIUtil.validateEmail(email)){
					APIError.getInst(respFormat).NoSuchEmailError(struct,request,response,APIErrMsg.NoSuchEmail());
					return;
				}
				contactID = APIUtil.checkContact(email); 
			}
			if (contactID == null){
				String mailTicketCreation = null;
				// Calls that carry the scpnativeapp header with value "true" use the RestrictLogin
				// mode instead of the configured ticket-creation setting. A configured
				// "RejectMail" skips user creation, so such a call ends with a no-such-contact
				// error.
				if(isFromApp!=null && "true".equals(isFromApp)){
					mailTicketCreation = "RestrictLogin"; // No I18N
				}
				else{
					mailTicketCreation = ServiceDeskUtil.getInstance().getTicketCreateDetails();
				}
				
				if((mailTicketCreation==null) || !("RejectMail".equals(mailTicketCreation))){
					
					DataObject userDO = null;
					if(contactEmailAvailable){
						// An email without "@" creates no user. Otherwise the sender name is the
						// contact name if one is given, else the part of the email before "@".
						int index = email.indexOf("@");
						
						String sendersName = null;
						if(index != -1){
							if((contact != null) && !("".equals(contact.trim()))){
								sendersName = contact;
							}else{
								sendersName = email.substring(0,index);
							}
							userDO = SelectQueryUtil.getInstance().addNewUser(email,sendersName,mailTicketCreation,departmentID); 
						}
					}else if(contactAvailable){
						userDO = SelectQueryUtil.getInstance().addNewUser(email,contact,mailTicketCreation,departmentID);
					}
					// The new user's ID is read from the AaaUser table of the DataObject returned
					// by addNewUser.
					if((userDO != null) && !userDO.isEmpty() && userDO.containsTable("AaaUser")){
						contactID = (Long) userDO.getFirstValue("AaaUser","USER_ID");
					}
				}
				if(contactID == null){
					APIError.getInst(respFormat).NoSuchContactError(struct,request,response,APIErrMsg.NoSuchContactRequest());
					return;
				}
			}else{
				// An existing contact that has no DepartmentUser row for this department is
				// imported into it together with related accounts, and then indexed. Failures are
				// only logged, and request creation continues.
				Criteria deptCrit1 = new Criteria(new Column("DepartmentUser","USERID"), contactID, QueryConstants.EQUAL);
				Criteria deptCrit2 = new Criteria(new Column("DepartmentUser","DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
				
				Criteria deptCrit = deptCrit1.and(deptCrit2);
				
				Long deptUserCheck = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptCrit, "USERID");
				
				if(deptUserCheck == null){
					
					try{
						
						CustomersUtil.getInstance().importRelatedAccounts(contactID,departmentID);
						ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", contactID, departmentID);
					
					}catch(Exception deptuser){
					   logger.log(Level.SEVERE,"Exception Occured while importing the existing contact and assosiated accounts to the department");
					   deptuser.printStackTrace();
					}
				}
			}
			woAddHash.put("contactID",contactID);
			
			// Each lookup is resolved within the chosen department. A name that resolves to
			// nothing leaves its ID null, and that field is left out of the map below.
			Integer productID = APIUtil.checkProduct(productName,departmentID);
			Integer priorityID = APIUtil.checkPriority(priorityName,departmentID);
			Integer levelID = APIUtil.checkLevel(levelName,departmentID);
			
			Long queueID = (Long)APIUtil.checkRequestProperty("group",groupName,departmentID);
			Long ownerID = APIUtil.getUserID(technician,"SupportRep",departmentID);
			// When both a technician and a group resolve, the group is kept only if it is in the
			// technician's group list; otherwise only the owner remains. When just one of them
			// resolves, that one is kept.
			if((ownerID!= null) && (queueID != null)){
				ArrayList groupTech = WorkOrderUtil.getInstance().getGroupListForTechnician(ownerID);
				if((groupTech != null && !groupTech.contains(queueID)) || (groupTech == null)){
					queueID = null;
				}
			}else if(ownerID!= null){
				queueID = null;
			}else if(queueID != null){
				ownerID = null;
			}
			
			logger.log(Level.INFO,"departmentID "+departmentID);
			logger.log(Level.INFO,"contactID "+contactID);
			logger.log(Level.INFO,"productID "+productID);
			logger.log(Level.INFO,"priorityID "+priorityID);
			logger.log(Level.INFO,"statusID "+statusID);
			logger.log(Level.INFO,"levelID "+levelID);
			logger.log(Level.INFO,"queueID "+queueID);
			logger.log(Level.INFO,"ownerID "+ownerID);
			
			
			woAddHash.put("subject",subject);
			// Newlines become <br> and carriage returns are removed, so "a\r\nb" is stored as
			// "a<br>b".
			description = description.replaceAll("\n", "<br>");
			description = description.replaceAll("\r","");
			woAddHash.put("description",description);
			 
			
			if(productID != null){
				String prodListDisplayMode = ServiceDeskUtil.getInstance().getProductDisplayMode();

                // Unless the product display mode is "ALL", the product must belong to the
                // requester's account. For a sub-account, the parent account is used instead. A
                // missing account on either side, or a mismatch, gives a no-such-product error.
                if(!"ALL".equals(prodListDisplayMode)){
                	
                	Criteria acccrit = new Criteria(new Column("Customer_Requester","REQUESTER_ID"),contactID,QueryConstants.EQUAL);
                	Long accID = (Long) DBUtilities.getInstance().getResultObject("Customer_Requester", acccrit, "CUSTOMER_ID");
                	
            		Criteria suba1=new Criteria(new Column("SubAccount","SUBACCOUNTID"),accID,QueryConstants.EQUAL);
            		
            		Long subaccID=(Long) DBUtilities.getInstance().getResultObject("SubAccount", suba1, "SUBACCOUNTID");
            		
            		if(subaccID!=null){
            			
            			logger.log(Level.INFO,"IF SubAccount");
            			accID=(Long) DBUtilities.getInstance().getResultObject("SubAccount", suba1, "PARENTACCOUNTID");
            			
            		}
                	
                	
                	Criteria prodCrit = new Criteria(new Column("Customer_Product","PRODUCT_ID"),productID,QueryConstants.EQUAL);
                	Long accountID = (Long) DBUtilities.getInstance().getResultObject("Customer_Product", prodCrit, "CUSTOMER_ID");
                	 
                	if((accountID == null) || (accID == null)||(accID != null && accountID != null && !accID.equals(accountID))){
                		APIError.getInst(respFormat).NoSuchProductError(struct,request,response,APIErrMsg.NoSuchProduct(productName));
                		return;
                	}
                }
				woAddHash.put("productID",productID);
			}
			if(statusID != null){
				woAddHash.put("statusID",statusID);
			}
			
			if(priorityID != null){
				woAddHash.put("priorityID",priorityID);
			}
			
			if(levelID != null){
				woAddHash.put("levelID",levelID);
			}
			
			if(queueID != null){
				woAddHash.put("queueID",queueID);
			}
			
			if(ownerID != null){
				woAddHash.put("ownerID",ownerID);
			}
			
			if(userID != null){
				woAddHash.put("userID",userID);
			}
			if(markFcr != null){
				// parseBoolean makes any value other than "true" (in any case) false, so
				// mark_fcr=yes is stored as false.
				woAddHash.put("markFcr",Boolean.parseBoolean(markFcr));
			}
			
			Integer modeID = APIUtil.getAPIModeID(departmentID);
			woAddHash.put("modeID",modeID);
			
			// User-defined fields are copied from requestProp into the map. checkCSIRelation then
			// receives category, subCategory and item and returns the map that is actually
			// submitted.
			woAddHash = APIUtil.setWorkOrderUDF(woAddHash,requestProp);			
			
			HashMap csiMap =  new HashMap();
			csiMap.put("category",category);
			csiMap.put("subCategory",subCategory);
			csiMap.put("item",item);
			
			woAddHash=APIUtil.checkCSIRelation(woAddHash,csiMap);
			
			logger.log(Level.INFO,"woAddHash for adding request via API "+woAddHash);
			
			// The ID returned here links the uploaded attachments and is used to reload the stored
			// request for the response.
			Long woID = APIUtil.addRequest(woAddHash,request);
			
			APIUtil.addAttachment(userID, woID, request,"Request");
			
			Vector woVector = new Vector();

			// The caller's ID is placed on the HTTP request before fetchRequestDetails is handed
			// that same request.
			request.setAttribute("User_Id_4_Search",userID);
			
			woVector = APIUtil.fetchRequestDetails(woID,request);
			
			APIResponse.getInst().ShowRequests(struct,request,response,woVector,respFormat);	
		}catch(Exception e){
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
		}
		
		
		
	}

}
