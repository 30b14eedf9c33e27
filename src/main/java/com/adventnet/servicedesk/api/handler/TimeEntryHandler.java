/*
 * Handles time-entry API calls on a service request, choosing among add, get, update and delete by
 * the "action" value in the struct map. handleMethod parses the numeric id and confirms the record
 * exists. It then resolves the department of the owning request and requires that department to be
 * in the caller's list and the user to hold the matching permission, answering each failure
 * through APIError and returning at once. For add and update, setTimeEntryInForm copies request
 * parameters into a RequestChargeForm, including contract, rate type, technician, entry type and
 * billing fields, before WorkOrderUtil persists it. After a successful write, every time entry of
 * the request is reloaded and rendered through APIResponse.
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
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.RequestChargeForm;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TimeEntryHandler implements MethodHandler {
	Logger logger = Logger.getLogger(TimeEntryHandler.class.getName());
	/**
	 * One instance is built when the class loads and handed out by getInstance, so handleMethod
	 * keeps all per-call data in locals rather than fields.
	 */
	private static MethodHandler instance = new TimeEntryHandler();
	
	public static MethodHandler getInstance(){
		return instance;
	}

	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response){
	    String respFormat=(String)struct.get("resp-format");
	    logger.log(Level.INFO,"respFormat "+respFormat);
	    String operation = (String)struct.get("action");
	    logger.log(Level.INFO,"operation "+operation);
	    Long userID = (Long)struct.get("userID");
	    logger.log(Level.INFO,"userID "+userID);
	    Vector departmentIDs =(Vector)struct.get("departmentIDs");
	    logger.log(Level.INFO,"departmentIDs "+departmentIDs);
	    // The same "id" parameter means the request id for addTimeEntry and the time entry id for
	    // every other action.
	    String timeEntryID=request.getParameter("id");
	    logger.log(Level.INFO,"timeEntryID "+timeEntryID);
	    
	    /*
	     *Display HTML fragment instead of Plain Text in the Notes
	     */
	    Boolean htmlFormat = Boolean.FALSE;
	    // Only the value "true", in any letter case, switches on HTML output; a missing, blank or
	    // other value leaves htmlFormat false for fetchRequestTimeEntryDetails.
	    String htmlDescription = request.getParameter("htmlDescription");
	    if (htmlDescription != null && !"".equals(htmlDescription))
	    {
	      if ("true".equalsIgnoreCase(htmlDescription))
	      {
	        htmlFormat = Boolean.TRUE;
	      }
	    }
	    
	    try{
	    	// The add branch returns on every path, so the code after it only sees get, update and
	    	// delete.
	    	if("addTimeEntry".equals(operation)){
	    		String requestID=request.getParameter("id");
	    		if(requestID!=null && !"".equals(requestID.trim())){
    				Long woID=null;
    		    	// A non-numeric id such as "12a" makes the Long constructor throw, which is
    		    	// reported as a wrong-type error before any lookup is done.
    		    	try{
    		    		 woID = new Long(requestID);
    		    	}catch(Exception e){
    		    		e.printStackTrace();
    		    		APIError.getInst(respFormat).WrongTypeErr(struct,request,response,APIErrMsg.WrongType("requestid", "Long"));
    		    		return;
    		    	}
    		    	
    		    	if(!APIUtil.checkRequestID(woID))
    		    	{
    		      		APIError.getInst(respFormat).NoSuchRequestError(struct,request,response,APIErrMsg.NoSuchRequest(requestID));
    		      		return;
    		      	}
    		    	Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
    			    // The null check short-circuits before contains, so a request with no
    			    // department goes straight to the permission-denied reply.
    			    if(departmentID!=null && departmentIDs.contains(departmentID) && APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests"))
    			    {	
    			    	RequestChargeForm af = new RequestChargeForm();
    			    	// setTimeEntryInForm throws when the named time entry type is unknown in
    			    	// the department, and its message becomes the error text.
    			    	try{
        			    	setTimeEntryInForm(request,af,departmentID,null,woID,userID);
    			    	}catch (Exception e) {
    						APIError.getInst(respFormat).DBErr(struct, request, response, e.getMessage());
    						return;
	    				}
    		    		af.setWorkOrderID(requestID);
    		    		// A null id from addRequestCharges means nothing was stored, so a generic
    		    		// error is sent instead of the entry list.
    		    		Long requestCostID = WorkOrderUtil.getInstance().addRequestCharges(af, userID, departmentID);
    		    		if(requestCostID==null){
    	    				APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
    	    				return;
    	    			}
    			    	HashMap woHash = new HashMap();
    					// The list is reloaded after the insert so the response includes the new
    					// entry, whose id is passed along to build the reply.
    					DataObject woDO = APIUtil.getAllTimeEntryForRequest(woID);
    					woHash=APIUtil.fetchRequestTimeEntryDetails(woDO,requestCostID,htmlFormat,userID);
    					APIResponse.getInst().ShowTimeEntries(struct, request, response, woHash, respFormat,"Time Entry added Successfully");
    					return;
    				}else{
    					logger.log(Level.INFO,"User does not have permission to delete time entry in businessunit "+departmentID);
    	    			APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
    	    			return;
    				}
	    		}else{
	    			logger.log(Level.INFO,"No time entry parameter are present");
	    			APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
	    			return;
	    		}
	    	}
	    		
	    	// Get, update and delete all need a non-blank id; without one the call is rejected as
	    	// a bad URI.
	    	if(timeEntryID!=null && !"".equals(timeEntryID.trim())){
		    	Long requestCostID=null;
		    	try{
		    		 requestCostID = new Long(timeEntryID);
		    	}catch(Exception e){
		    		e.printStackTrace();
		    		APIError.getInst(respFormat).WrongTypeErr(struct,request,response,APIErrMsg.WrongType("timeentryid", "Long"));
		    		return;
		    	}
		    	
		    	if(!APIUtil.checkTimeEntryID(requestCostID))
		    	{
		    		APIError.getInst(respFormat).NoSuchTimeEntryError(struct,request,response,APIErrMsg.NoSuchTimeEntry(timeEntryID));
		    		return;
		    	}
		    	
		    	String reqID=null;
				// The owning request is found from the entry, and its department drives every
				// permission check below.
				Long woID = 
					WorkOrderUtil.getInstance().getWoIDForTimeEntry(requestCostID);
				Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
			    // This gate needs only ViewRequests; update and delete check again for
			    // ModifyRequests, so a write needs both permissions.
			    if(departmentID!=null && departmentIDs.contains(departmentID) && APIUtil.isUserPermitted(userID, departmentID, "ViewRequests"))
			    {
					if("getTimeEntry".equals(operation)){
			   			DataObject woDO = APIUtil.getAllTimeEntryForRequest(woID);
			   			// A request with no RequestCharges rows is answered with a success message
			   			// saying there are no entries, not with an error.
			   			if(woDO==null || woDO.isEmpty() || woDO.size("RequestCharges")<1)
			   			{
			   				APIResponse.getInst().ShowSuccessMessage(struct,request,response, respFormat, APIErrMsg.NoTimeEntryForRequest());
			   				return;
			   			}
			   			HashMap woHash = new HashMap();
					    woHash=APIUtil.fetchRequestTimeEntryDetails(woDO,requestCostID,htmlFormat,userID);
					    APIResponse.getInst().ShowTimeEntries(struct, request, response, woHash, respFormat,null);
					    return;
					}else if("updateTimeEntry".equals(operation)){
						if(departmentID!=null && departmentIDs.contains(departmentID) && APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests"))
					    {
							RequestChargeForm af = new RequestChargeForm();
							// Setting the entry id on the form ties the update to the existing
							// record; the add path leaves it unset.
							af.setRequestCostID(timeEntryID);
					    	try{
					    		setTimeEntryInForm(request,af,departmentID,requestCostID,woID,userID);
					    	}catch (Exception e) {
							APIError.getInst(respFormat).DBErr(struct, request, response, e.getMessage());
							return;
    					 	}
							WorkOrderUtil.getInstance().updateRequestCharges(af, userID, departmentID);
							// The entries are read back after the update so the response shows the
							// stored values, with the same emptiness check as the get branch.
							DataObject woDO = APIUtil.getAllTimeEntryForRequest(woID);
				   			if(woDO==null || woDO.isEmpty() || woDO.size("RequestCharges")<1)
				   			{
				   				APIResponse.getInst().ShowSuccessMessage(struct,request,response, respFormat, APIErrMsg.NoTimeEntryForRequest());
				   				return;
				   			}
				   			HashMap woHash = new HashMap();
						    woHash=APIUtil.fetchRequestTimeEntryDetails(woDO,requestCostID,htmlFormat,userID);
						    APIResponse.getInst().ShowTimeEntries(struct, request, response, woHash, respFormat,"Time Entry updated Successfully");
						    return;
					    }else{
							logger.log(Level.INFO,"User does not have permission to delete time entry in businessunit "+departmentID);
	    					APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
	    					return;
						}
					}else if("deleteTimeEntry".equals(operation)){
						if(departmentID!=null && departmentIDs.contains(departmentID) && APIUtil.isUserPermitted(userID, departmentID, "ModifyRequests"))
					    {
							// After deletion the list is rebuilt with a null entry id, since the
							// removed entry can no longer be picked out.
							WorkOrderUtil.getInstance().deleteRequestCharge(requestCostID, userID);
							DataObject woDO = APIUtil.getAllTimeEntryForRequest(woID);
							HashMap woHash = new HashMap();
							woHash=APIUtil.fetchRequestTimeEntryDetails(woDO,null,htmlFormat,userID);
							APIResponse.getInst().ShowTimeEntries(struct, request, response, woHash, respFormat,"Time Entry deleted Successfully");
							return;
					    }else{
							logger.log(Level.INFO,"User does not have permission to delete time entry in businessunit "+departmentID);
	    					APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
	    					return;
						}
					}
			    }else{
			    	logger.log(Level.INFO,"User does not have permission to delete time entry in businessunit "+departmentID);
	    			APIError.getInst(respFormat).PermissionDeniedErr(struct,request,response,APIErrMsg.PermissionDenied());
	    			return;
			    }
	    	}else{
	    		logger.log(Level.INFO,"No time entry parameter are present");
	    		APIError.getInst(respFormat).BadURIErr(struct,request,response,APIErrMsg.BadURIErrMsg());
	    		return;
	    	}
	    }catch(Exception e){
		      e.printStackTrace();
		      APIError.getInst(respFormat).DBErr(struct,request,response,APIErrMsg.GenErr());
		}
	}
	
	/**
	 * Fills the form from the request's parameters, returned as Properties by
	 * setRequestDetailsinProperty, and throws Exception when the time entry type name does not
	 * match one in the department.
	 */
	private void setTimeEntryInForm(HttpServletRequest request,
			RequestChargeForm af,Long departmentID,Long rcID,Long workID,Long userID) throws Exception{
		
		Properties requestProp=APIUtil.setRequestDetailsinProperty(request);
		
		logger.log(Level.INFO," workID "+workID);
		af.setWorkOrderID(workID.toString());
		// The contract, if any, comes from the WorkOrder_ServiceCTR row whose WORKORDERID is this
		// request.
		Criteria contractcrit = new Criteria(Column.getColumn("WorkOrder_ServiceCTR","WORKORDERID"),workID,QueryConstants.EQUAL);
		Long contractID = (Long) DBUtilities.getInstance().getResultObject("WorkOrder_ServiceCTR", contractcrit, "CONTRACTID");
		
		// With a contract, the form gets its contract id, support plan type and optional rate
		// type; without one, all three are cleared.
		if(contractID!=null){
			af.setContractID(contractID.toString());
			HashMap hash=ServiceContractUtil.getInstance().getSupportPlanDetails(contractID);
			Long supportPlanTypeID = (Long) hash.get("supportTypeID");
			af.setSupportPlanTypeID(supportPlanTypeID.toString());
			
			String rateType=(String)requestProp.get("rateType");
			Long rateTypeID=null;
			if(rateType!=null && !"".equals(rateType) && contractID != null){
				 // The rate type is matched by name within the department; when nothing matches,
				 // the row named "sdp.ratetype.normalrate.name" is used. No rateType parameter
				 // leaves the rate type unset.
				 rateTypeID=(Long)APIUtil.checkRequestProperty("RateTypeDefinition","RATETYPENAME", rateType, "DEPARTMENTID",departmentID,null, "RATETYPEID");
				 if(rateTypeID==null){
					 rateTypeID=(Long)APIUtil.checkRequestProperty("RateTypeDefinition","RATETYPENAME", "sdp.ratetype.normalrate.name", "DEPARTMENTID",departmentID,null, "RATETYPEID"); 
				 }
				 af.setRateTypeID(rateTypeID.toString());
			}
		}else{
			af.setContractID(null);
			af.setSupportPlanTypeID(null);
			af.setRateTypeID(null);
		}
		af.setWorkOrderID(workID.toString());
		af.setCostperhour((String)requestProp.get("costperhour"));
		// The request type starts as null and is only filled when a timeEntryType parameter names
		// an existing type below.
		af.setRequestType(null);
		af.setDescription((String)requestProp.get("description"));
		af.setWorkHours((String)requestProp.get("workHours"));
		af.setWorkMinutes((String)requestProp.get("workMinutes"));
		af.setCost((String)requestProp.get("cost"));
		af.setAddCost((String)requestProp.get("additionalCost"));
		String executedTime=(String)requestProp.get("executedTime");
		String dateFormat=(String)requestProp.get("time-format");
		// The executed time is parsed with the caller's time-format; a null or blank result falls
		// back to the current time in "dd MMM yyyy, HH:mm:ss" form.
		executedTime=APIUtil.getDateValue(executedTime,dateFormat);
		if(executedTime==null || "".equals(executedTime.trim())){
			executedTime = DateTime.longdateToString(System.currentTimeMillis(),"dd MMM yyyy, HH:mm:ss");
		}
		af.setExecutedTime(executedTime);
		String srepName=(String)requestProp.get("supportRep");
		// The support rep is looked up by name as a SupportRep of the department; if none matches,
		// the calling user is recorded as technician.
		Long srepID = APIUtil.getUserID(srepName, "SupportRep", departmentID);
		srepID = (srepID!=null)?srepID:userID;
		af.setTechnicianID(srepID.toString());
		String timeEntryType=(String)requestProp.get("timeEntryType");
		if(timeEntryType!=null && !"".equals(timeEntryType)){
			Long timeEntryTypeID=(Long)APIUtil.checkRequestProperty("timeEntryType", timeEntryType, departmentID);
			if(timeEntryTypeID==null){
				throw new Exception("Time Entry Type "+timeEntryType+" does not exist");
			}
			af.setRequestType(timeEntryTypeID.toString());
		}
		String billingStatus=(String)requestProp.get("billingStatus");
		// Only "Billable", in any letter case, marks the entry billable with "on"; any other
		// value, such as "Non-Billable", or none, clears it.
		if(billingStatus!=null && "Billable".equalsIgnoreCase(billingStatus)){
			af.setBillingStatus("on");
		}else{
			af.setBillingStatus(null);
		}
		af.setEditWorkTime((String)requestProp.get("editWorkTime"));
}
	
}
