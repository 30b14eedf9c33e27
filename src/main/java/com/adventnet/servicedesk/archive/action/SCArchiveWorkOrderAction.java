/*
 * Shows the detail page of an archived request in a Struts web app. execute treats the woID
 * parameter first as an archived work order ID and, failing that, as an archived conversation ID
 * that maps to its work order. It checks the record's department against the session, then stores
 * the loaded archive DataObject in the request under ARC_FULLDO. setDetailsInRequest reads that
 * DataObject back, fills the request attributes the page renders, and applies role-based view
 * checks that choose between the "showDetail" and "displayList" forwards. setViews stores the
 * default views and the "Archived_Requests" view name that both forwards use.
 */
package com.adventnet.servicedesk.archive.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.helpdesk.util.WorkOrderArchiveUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action whose only instance state is the logger; each call works entirely from the request
 * and session it is given.
 */
public final class SCArchiveWorkOrderAction extends CommonAction {
    
  	/**
  	 * Named after the runtime class; used for INFO and FINE tracing and for the SEVERE entry when
  	 * a sales rep is rejected.
  	 */
  	private Logger logger = Logger.getLogger(this.getClass().getName());
  	/**
  	 * Always returns a forward. It is "displayList" when the department or role check fails or
  	 * nothing matches woID, and "showDetail" otherwise, including when no woID is given.
  	 */
  	@Override
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
    	new SDResourceBundle(request);
        // A failure in the parent action is only printed, so the header attributes below are still
        // set and the page can still render.
        try{
    			super.execute(mapping, form, request, response);
            }
            catch(Exception e){
    			e.printStackTrace();
            }
    	    request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
    		request.setAttribute("searchModule","Request");
    		// toString is called directly, so getUserId must return a non-null ID here.
    		Long userID = ServiceDeskUtil.getInstance().getUserId();
    		request.setAttribute("USER_ID",userID.toString());
    		HttpSession session = request.getSession();
    		String userType = (String)session.getAttribute("userType");
    		request.setAttribute("USER_TYPE",userType);
    				
    		String woID = request.getParameter("woID");
    		String returnString = "showDetail";
    		String mode = request.getParameter("woMode");
    		logger.log(Level.INFO, "mode in SCC"+mode);
    		// The request parameter takes precedence; the request attribute is consulted only when
    		// the parameter is absent.
    		if(mode==null)
    			mode = (String)request.getAttribute("woMode");
    		logger.log(Level.FINE, "Mode :  {0}",	mode);		
    		woID = request.getParameter("woID");
            // Without woID nothing is loaded and the "showDetail" forward is returned as is.
            if(woID != null){
                Long arcWOID = null;
                Long arc_DeptID = null;
                // new Long throws NumberFormatException for a non-numeric woID, and nothing here
                // catches it.
                DataObject arc_FullDO = WorkOrderArchiveUtil.getInstance().getArchiveWorkOrder(new Long(woID)); 
                // arcWOID stays null unless the archive holds an Arc_WorkOrder row for this ID,
                // which sends control to the conversation lookup below.
                if(!arc_FullDO.isEmpty() && arc_FullDO.containsTable("Arc_WorkOrder")){
                    Row arcWORow = arc_FullDO.getRow("Arc_WorkOrder");
                    arcWOID = (Long)arcWORow.get("WORKORDERID");
                    arc_DeptID = (Long)arcWORow.get("DEPARTMENTID");
                    // When the session may not view this department, the user gets the same
                    // "record not found" message used for missing records and is sent to the list.
                    boolean canView = ServiceDeskUtil.getInstance().requestDepartmentSession(request, arc_DeptID);
                    if(!canView){
                	setViews(request);
                	ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.recordNotFound"));
                	return mapping.findForward("displayList");		
                    }		
                }
    	    if (arcWOID != null){
                     request.setAttribute("ARC_FULLDO",arc_FullDO);
                     // setDetailsInRequest reads the ARC_FULLDO attribute set just above instead
                     // of reloading. Its false result comes from the role checks and switches the
                     // forward to the list.
                     boolean canView = this.setDetailsInRequest(request); 
            	     if(!canView){
                	  returnString = "displayList";
                     }
                     setViews(request); 
    		     return  mapping.findForward(returnString);
            }
                
            else{   
    			// No archived work order has this ID, so it is tried as an archived conversation
    			// ID and mapped to the WORKORDERID of that conversation.
    			Criteria arcConCrit = new Criteria(Column.getColumn("Arc_Conversation", "CONVERSATIONID"),new Long(woID),QueryConstants.EQUAL);
    			arcWOID = (Long)DBUtilities.getInstance().getResultObject("Arc_Conversation", arcConCrit, "WORKORDERID");
    	                if (arcWOID != null) {
    	        		arc_FullDO = WorkOrderArchiveUtil.getInstance().getArchiveWorkOrder(arcWOID);
            	    		// Only the first Arc_WorkOrder row's department is used for the access
            	    		// check.
            	    		arc_DeptID = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder", "DEPARTMENTID");
            	    		boolean canView = ServiceDeskUtil.getInstance().requestDepartmentSession(request, arc_DeptID);
            	    		if(!canView){
                   	    	    setViews(request);
                                ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.recordNotFound"));
                   	    	    return mapping.findForward("displayList");		
                       		}
                       		setViews(request);
                			request.setAttribute("ARC_FULLDO",arc_FullDO);
                	    		// setDetailsInRequest takes its ID from the woID request attribute
                	    		// or parameter, not from arcWOID. Only the DataObject loaded here
                	    		// reaches it, through ARC_FULLDO.
                	    		canView = this.setDetailsInRequest(request);  
            	    		if(!canView){
                	    		returnString = "displayList";
            	    		}
                	    		return mapping.findForward(returnString);
            	    	}
                       	// Reached when woID matched neither an archived work order nor an archived
                       	// conversation; the user gets the request-ID search message.
                       	setViews(request); 
            	    	ServiceDeskUtil.getInstance();
            		ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.search.requestid"));
            		return  mapping.findForward("displayList");
                  } 
        }
        else{
    		return mapping.findForward(returnString);
        }
    }
    /**
     * Stores the default views only when WorkOrderUtil returns a non-empty map. The view name is
     * always "Archived_Requests", whichever forward follows.
     */
    private void setViews(HttpServletRequest request) throws Exception { 	
    	logger.log(Level.INFO," View Request ");
        TreeMap queues = WorkOrderUtil.getInstance().getDefaultViews(request);
    	if(!queues.isEmpty()){
            request.setAttribute("defaultViews", queues);
    	}
    	String viewName = "Archived_Requests";
    	request.setAttribute("viewName", viewName);
    }
    /**
     * Returns whether the current user may view the archived request and fills the request
     * attributes the detail page reads. Steps run in order: resolve the ID, collect display values
     * into woHash, add recipients, customer and contract data, build the layout, flag tasks, then
     * check permissions. The CANACCESS attribute holds a separate flag that only says an
     * Arc_WorkOrder row was found.
     */
    public boolean setDetailsInRequest(HttpServletRequest request) throws Exception{
    	new SDResourceBundle(request);
    	// This is the session's current department. departmentID is later overwritten with the
    	// record's own department, and this value is kept in presentDeptID for comparison.
    	Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
    	String woID = request.getParameter("woID");
    	// A Long "woID" request attribute wins over the string parameter. If neither exists,
    	// curworkOrderId stays null and is passed on as null.
    	Long curworkOrderId = (Long)request.getAttribute("woID");
    	if ((curworkOrderId==null)&&(woID!=null)){
        	 curworkOrderId=new Long(woID);
    	}
    	// When the archive reports a different parent request, the parent's details are shown
    	// instead. For example, ID 12 with parent 10 displays request 10.
    	Long parentArcRequestId=WorkOrderArchiveUtil.getInstance().getParentArchivedRequest(curworkOrderId);
    	if(parentArcRequestId!=null){
    		if(!(curworkOrderId.equals(parentArcRequestId))){
                	curworkOrderId=parentArcRequestId;
    		}
    	}
    	if(curworkOrderId!=null){
            // The resolved ID is written back so later readers of the "woID" attribute see the
            // Long, including any parent substitution.
            request.setAttribute("woID", curworkOrderId);
    	}
		boolean result = false;
		String converMode = request.getParameter("converMode");
		// Any value other than "AllReplies", missing included, ends up as "ReqReplies". For
		// example, "foo" stores "ReqReplies".
		if(converMode==null){	
			converMode = "ReqReplies";
		}
		if(converMode != null && (converMode.equals("AllReplies"))){
		    request.setAttribute("converMode","AllReplies");
		}
		else{
		    request.setAttribute("converMode","ReqReplies");
		}
		// Each display key starts as an empty string, so the page finds a value even when the
		// record has none. putValueInHash later overwrites a key only with a non-null value.
		String emptyValue = "";
		Hashtable woHash = new Hashtable();
		woHash.put("TITLE",emptyValue);
		woHash.put("OWNERNAME",emptyValue);
		woHash.put("REQUESTERNAME",emptyValue);
		woHash.put("PRIORITY", emptyValue);
		woHash.put("DUEBYTIME",emptyValue);
		woHash.put("COMPLETEDTIME",emptyValue);
		woHash.put("RESPONDEDTIME",emptyValue);
		woHash.put("STATUS", emptyValue);
		woHash.put("CUSTOMERNAME",emptyValue);
		woHash.put("SUBCUSTOMERNAME",emptyValue);
				
		Long reqID = null;
		Long userID = null;
		String contact = null;
		String mobileNo = null;
		String eMailID = null;
		String ownerName = null;
		String requesterName = null;
		String title = null;
		String status = null;
		String priority = null;
		Long createdTime = null;
		Long dueByTime = null;
		// These defaults can be replaced by null from the row; putValueInHash then leaves the key
		// out of woHash.
		Boolean isOverDue = false;
		Boolean isFrOverDue = false;
		Boolean isFcr = false;
		String approvalStatus = null;
		Long templateID = null;
		Long changeId = null;
		Long problemId = null;
		// The logged-in user's ID is used to format the due time and is passed to the field-detail
		// lookups.
		Long loggedUserID = (Long) request.getSession().getAttribute("userID");
		// "-" stays as the due date when the record has no DUEBYTIME.
		String dueDate="-";
		DataObject arc_FullDO = (DataObject)request.getAttribute("ARC_FULLDO");
		// A caller that did not preload the archive gets it loaded here and stored for the page.
		if(arc_FullDO == null){
	    		arc_FullDO = WorkOrderArchiveUtil.getInstance().getArchiveWorkOrder(curworkOrderId); 
			request.setAttribute("ARC_FULLDO",arc_FullDO);
		}
		// Recipients are loaded separately by the resolved work order ID, not taken from
		// ARC_FULLDO.
		DataObject arcRecipientDO = WorkOrderArchiveUtil.getInstance().getTo_CC_AddressesForRequest(curworkOrderId);
		// archWOHash feeds ARCHWOHASH with STATUS, APPR_STATUS, PRIORITY and DueDate. userHash
		// maps the creator, requester and owner user IDs to first names, and a repeated ID keeps
		// the last name put.
		Hashtable archWOHash = new Hashtable();
		Hashtable userHash = new Hashtable();
		Integer priorityID = null;
	    	if(!arc_FullDO.isEmpty() && arc_FullDO.containsTable("Arc_WorkOrder")){
    			Row workOrderRow = arc_FullDO.getRow("Arc_WorkOrder");  
			title = (String) workOrderRow.get("TITLE");
			reqID  = (Long)workOrderRow.get("REQUESTERID");
			createdTime = (Long) workOrderRow.get("CREATEDTIME");
			templateID = (Long) workOrderRow.get("TEMPLATEID");
			// The template decides the page layout built by getRTviewForm below, so a record
			// without one falls back to the department's default template.
			if(templateID == null){
				templateID = WorkOrderUtil.getInstance().getDefaultTemplateId(departmentID);
		    	}
		    	Row creatorTableRow = arc_FullDO.getRow("CreatorTable");
		    	if(creatorTableRow != null){
				String creatorName = (String) creatorTableRow.get("FIRST_NAME");
				Long createdByID =(Long) creatorTableRow.get("USER_ID");
				userHash.put(createdByID,creatorName);
		    	}		
	    		Integer statusID = (Integer)workOrderRow.get("STATUSID");
			status = SDUtil.getStatusName(statusID,null);
			archWOHash.put("STATUS",status);
			priorityID = (Integer)workOrderRow.get("PRIORITYID");
			// This "not assigned" label is what woHash PRIORITY receives. The real priority name
			// is computed further down, only for archWOHash and only when the layout shows
			// PRIORITYID.
			priority = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.notassigned");
			dueByTime = (Long) workOrderRow.get("DUEBYTIME");
			if(dueByTime != null){
				// "-" is handed to the formatter as its fallback text.
				dueDate = ServiceDeskUtil.getTimeAsString(loggedUserID,new Long(dueByTime),"-");
			}
			isOverDue = (Boolean) workOrderRow.get("ISOVERDUE");
			isFrOverDue = (Boolean) workOrderRow.get("IS_FR_OVERDUE");
			isFcr = (Boolean) workOrderRow.get("ISFCR");	
			if(arc_FullDO.containsTable("ApprovalStatusDefinition")){
				approvalStatus = (String)arc_FullDO.getFirstValue("ApprovalStatusDefinition","STATUSNAME");
		    	}
			// Hashtable rejects null values, so APPR_STATUS is added only when a status name
			// exists.
			if(approvalStatus!=null){
		    		archWOHash.put("APPR_STATUS",approvalStatus);
			}			
			if(arc_FullDO.containsTable("RequesterTable")){
				Row requesterTableRow = arc_FullDO.getRow("RequesterTable");
				requesterName = (String) requesterTableRow.get("FIRST_NAME");
				userID = (Long) requesterTableRow.get("USER_ID");
				userHash.put(userID,requesterName);
				
				// The query starts from the requester's AaaUser row and left-joins through
				// AaaUserContactInfo to AaaContactInfo. A user with no contact data still matches
				// but yields no AaaContactInfo table.
				SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaUser"));
			    	sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
			    	String[] baseUserColumns = new String[] {"USER_ID"};
			    	String[] referencedUserColumns = new String[] {"USER_ID"};
			    	Join aaaUserJoin = new Join("AaaUser", "AaaUserContactInfo", baseUserColumns, referencedUserColumns, Join.LEFT_JOIN);
			    	sq.addJoin(aaaUserJoin);
			    	sq.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
			   	sq.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
			   	String[] baseContactColumns = new String[] {"CONTACTINFO_ID"};
			   	String[] referencedContactColumns = new String[] {"CONTACTINFO_ID"};
			   	Join contactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", baseContactColumns, referencedContactColumns, Join.LEFT_JOIN);
			   	sq.addJoin(contactInfoJoin);
			    	sq.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
			   	sq.addSelectColumn(new Column("AaaContactInfo", "EMAILID"));
			   	sq.addSelectColumn(new Column("AaaContactInfo", "LANDLINE"));
			   	sq.addSelectColumn(new Column("AaaContactInfo", "MOBILE"));
			   	Criteria aaaUserConCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userID,QueryConstants.EQUAL);
			   	sq.setCriteria(aaaUserConCrit);
			   	DataObject contactDetailsDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
			   	if (contactDetailsDO.containsTable("AaaContactInfo")){
				    	// getFirstValue takes the first contact row if the user has several.
				    	contact = (String) contactDetailsDO.getFirstValue("AaaContactInfo","LANDLINE");
					mobileNo =  (String)contactDetailsDO.getFirstValue("AaaContactInfo","MOBILE");
					eMailID =  (String)contactDetailsDO.getFirstValue("AaaContactInfo","EMAILID");
				}
		    	}
			if(arc_FullDO.containsTable("OwnerTable")){
				Row ownerTableRow = arc_FullDO.getRow("OwnerTable");
		    	    	ownerName = (String) ownerTableRow.get("FIRST_NAME");
		    		Long ownerID = (Long) ownerTableRow.get("USER_ID");
				userHash.put(ownerID,ownerName);
			}
		
			if(contact != null){
				woHash.put("CONTACTNUMBER",contact);
				}
			if(mobileNo != null){
		    		woHash.put("MOBILENO",mobileNo);
			}
			// A missing e-mail shows as "-", while a missing landline or mobile simply leaves
			// CONTACTNUMBER or MOBILENO out.
			if(eMailID != null){
		    	woHash.put("EMAILID",eMailID);
		    	}
			else{
				woHash.put("EMAILID","-");
			}
			// Set only when an Arc_WorkOrder row was found; it becomes CANACCESS and is not the
			// return value.
			result = true;
	    	} 
		request.setAttribute("USERHASH",userHash);
		// Rows are filtered to the current work order, and TO and CC addresses are joined with ",
		// " in iteration order. Other types such as BCC are ignored. For example, TO a, TO b, CC c
		// gives TOADDRESS "a, b" and CCADDRESS "c".
		if(!arcRecipientDO.isEmpty() && arcRecipientDO.containsTable("Arc_WorkOrder_Recipients")){
	    		Iterator recipientIterator = arcRecipientDO.getRows("Arc_WorkOrder_Recipients", new Criteria(new Column("Arc_WorkOrder_Recipients", "WORKORDERID"), curworkOrderId, QueryConstants.EQUAL)); 
	    		String toAddress = null;
	    		String ccAddress = null;
			while(recipientIterator.hasNext()){
				Row row  = (Row)recipientIterator.next();
				String type = (String)row.get("TO_CC_BCC");
				String mailID = (String)row.get("RECIPIENT_EMAIL");
				if((type != null) && (type.equals("TO")) ){
		    		if(toAddress != null){
						toAddress = toAddress +", "+ mailID;
		    		}
					else{
						toAddress = mailID;
					}
				}
				else if((type != null) && (type.equals("CC")) ){
		   		if(ccAddress != null){
						ccAddress = ccAddress +", "+ mailID;
				}
				else{
						ccAddress = mailID;
				}
			    }
		    	}
			if(toAddress != null){
				woHash.put("TOADDRESS",toAddress);
		    	} 	
			if(ccAddress != null){
		    		woHash.put("CCADDRESS",ccAddress);
			}
	    	}
		if(!arc_FullDO.isEmpty() && arc_FullDO.containsTable("Arc_WorkOrder")){
			Long customerID  = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder","ACCOUNTID");
			Long subCustomerID  = (Long) arc_FullDO.getFirstValue("Arc_WorkOrder","SUBACCOUNTID");
			Criteria orgCriteria = null;
			// With a null criteria every AaaOrganization row is fetched. The customer and
			// sub-customer are then picked from it in memory by ORG_ID.
			DataObject aaaOrgDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaOrganization",orgCriteria);
			String custName = null;
			String subCustName = null;
			if(!aaaOrgDO.isEmpty() && aaaOrgDO.containsTable("AaaOrganization")){
		    		Criteria custCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"),customerID,QueryConstants.EQUAL);
		    		Row custRow = aaaOrgDO.getRow("AaaOrganization",custCrit);
		    	if(custRow != null){
					custName = (String) custRow.get("NAME");
		    	}
		    		Criteria subCustCrit = new Criteria(Column.getColumn("AaaOrganization", "ORG_ID"),subCustomerID,QueryConstants.EQUAL); 
		    		Row subCustRow = aaaOrgDO.getRow("AaaOrganization",subCustCrit);
		    	if(subCustRow != null){
					subCustName = (String) subCustRow.get("NAME");
		    	}
	    		}
		// A found, non-empty name stores the ID as a string. Otherwise the pair is "-" and "-1",
		// and the same rule applies to the sub-customer.
		if(custName!=null && !custName.equals("")){
			    	putValueInHash(woHash, "CUSTOMERNAME", custName);
			    	putValueInHash(woHash, "CUSTOMERID", customerID.toString());
			    }
			else{
				    putValueInHash(woHash, "CUSTOMERNAME", "-");
				    putValueInHash(woHash, "CUSTOMERID", "-1");
			    }
		if(subCustName!=null && !subCustName.equals("")){
	    			putValueInHash(woHash, "SUBCUSTOMERNAME", subCustName);
	    			putValueInHash(woHash, "SUBCUSTOMERID", subCustomerID.toString());
	    		}	
		else{
	    			putValueInHash(woHash, "SUBCUSTOMERNAME", "-");
	    			putValueInHash(woHash, "SUBCUSTOMERID", "-1");
	    		}
	    	}	
		//getting contractname for request
		String contName = null;
		String supportPlanName = null;
		Double contractcostperhour = null;
		Double costperincident = null;
		String supportPlanTypeName = null;
		Long supportPlanTypeID = null;
		// Contract details are fetched only when the archived work order names a contract.
		Long contID = (Long)arc_FullDO.getFirstValue("Arc_WorkOrder","CONTRACTID");
		if(contID!=null && !contID.equals("")){
	   		// ServiceCTR is left-joined to its support plan, the plan type and the contract cost,
	   		// so a contract without a plan or cost still returns its own row.
	   		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceCTR"));
			Join supportPlanJoin = new Join("ServiceCTR", "SupportPlanDefinition", new String[]{"SUPPORTPLAN_ID"}, new String[]{"SUPPORTPLAN_ID"} , Join.LEFT_JOIN);
			sql.addJoin(supportPlanJoin);
			Join supportPlanTypeJoin = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition", new String[]{"SUPPORTPLANTYPEID"}, new String[]{"SUPPORTPLANTYPEID"} , Join.LEFT_JOIN);
			sql.addJoin(supportPlanTypeJoin);
			Join contractCostJoin = new Join("ServiceCTR", "ServiceContractCost", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
			sql.addJoin(contractCostJoin);
			sql.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTID"));
			sql.addSelectColumn(Column.getColumn("ServiceCTR", "CONTRACTNAME"));
			sql.addSelectColumn(Column.getColumn("ServiceCTR", "SUPPORTPLAN_ID"));
			sql.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));
			sql.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));
			sql.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANTYPEID"));
			sql.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));
			sql.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));
			sql.addSelectColumn(Column.getColumn("ServiceContractCost", "CONTRACTID"));
			sql.addSelectColumn(Column.getColumn("ServiceContractCost", "COSTPERHOUR"));
			sql.addSelectColumn(Column.getColumn("ServiceContractCost", "COSTPERINCIDENT"));
			
			Criteria contractcri = new Criteria(new Column("ServiceCTR", "CONTRACTID"), contID, QueryConstants.EQUAL);
			sql.setCriteria(contractcri);
			DataObject sctrDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
			if (!sctrDO.isEmpty() && sctrDO.containsTable("ServiceCTR")) { 
			   	contName = (String)sctrDO.getFirstValue("ServiceCTR", "CONTRACTNAME");	
			// The contract name and ID fall back to "-" and "-1" when the name is empty.
			if(contName!=null && !contName.equals("")){
		    		woHash.put("CONTRACTNAME",contName);
				woHash.put("CONTRACTID",contID.toString());
			}
			else{
					woHash.put("CONTRACTNAME","-");
		    		woHash.put("CONTRACTID","-1");
			}
			Long supportPlanID = (Long)sctrDO.getFirstValue("ServiceCTR", "SUPPORTPLAN_ID");
			supportPlanName = (String)sctrDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANNAME");
			supportPlanTypeID = (Long)sctrDO.getFirstValue("SupportPlanDefinition", "SUPPORTPLANTYPEID");
			supportPlanTypeName = (String)sctrDO.getFirstValue("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME");
			// The cost table appears only when a ServiceContractCost row matched the contract.
			if(sctrDO.containsTable("ServiceContractCost")){
				contractcostperhour = (Double)sctrDO.getFirstValue("ServiceContractCost", "COSTPERHOUR");
				 costperincident = (Double)sctrDO.getFirstValue("ServiceContractCost", "COSTPERINCIDENT");
			}
			// supportPlanID is converted only when a plan name was found, which implies the plan
			// row joined.
			if(supportPlanName!=null && !supportPlanName.equals("")){
					woHash.put("supportPlanName",supportPlanName);
					woHash.put("supportPlanID",supportPlanID.toString());
			}
			else{
					woHash.put("supportPlanName","-");
				woHash.put("supportPlanID","-1");
			}
			if(supportPlanTypeName!=null && !supportPlanTypeName.equals("")){
		    		woHash.put("supportPlanTypeName",supportPlanTypeName);
				woHash.put("supportPlanTypeID",supportPlanTypeID.toString());
			}
			else{
					woHash.put("supportPlanTypeName","-");
		    			woHash.put("supportPlanTypeID","-1");
			}
			String contractcostperhourst=null;
			if(contractcostperhour != null){
				contractcostperhourst = contractcostperhour.toString();
			}
			String  costperincidentst=null;
			if(costperincident!= null){
		    		costperincidentst = costperincident.toString();
			}
			String hourbased="1";
			String incidentbased="2";
			String fixed="3";
			// Plan type 1 stores hourly cost keys, type 2 stores per-incident keys and type 3
			// stores "0.00" as costperhour. Any other or missing type adds no cost keys. For
			// example, type 1 with no cost row gives costperhour "-" and contractcostperhour "-1".
			if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") && supportPlanTypeID==1){ 
				if(contractcostperhourst!=null && !contractcostperhourst.equals("")){
					woHash.put("costperhour",contractcostperhourst);
					woHash.put("contractcostperhour",contractcostperhour.toString());
				}
				else{
					woHash.put("costperhour","-");
		    			woHash.put("contractcostperhour","-1");
				}
				if(hourbased!=null && !hourbased.equals("")){ 
					woHash.put("hourbased",hourbased);
			}
			else{
					woHash.put("hourbased","-");
				}
			}
			else if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") && supportPlanTypeID==2){ 
				if(incidentbased!=null && !incidentbased.equals("")){ 
					woHash.put("incidentbased",incidentbased);
			}
			else{
					woHash.put("incidentbased","-");
		    		}
				if(costperincidentst!=null && !costperincidentst.equals("")){ 
					woHash.put("costperincidentst",costperincidentst);
			}
			else{
					woHash.put("costperincidentst","-");
				}
				// costperhourdouble holds the Double itself, not its string form.
				if(costperincident!=null && !costperincident.equals("")){ 
					woHash.put("costperhourdouble",costperincident);
			}
			else{
					woHash.put("costperhourdouble","-");
					}
			}
			else if(supportPlanTypeID!=null && !supportPlanTypeID.equals("") && supportPlanTypeID==3){ 
				if(fixed!=null && !fixed.equals("")){ 
					woHash.put("fixed",fixed);
				}
				else{
					woHash.put("fixed","-");
			}
				woHash.put("costperhour","0.00");
			}
			}
		}
		// The cost table model is built from the resolved work order ID independently of
		// ARC_FULLDO.
		CVTableModel costCVModel = WorkOrderArchiveUtil.getInstance().getCostCVModel(curworkOrderId);
		request.setAttribute("costCVModel",costCVModel);
		// These overwrite the empty-string defaults only for non-null values. A record without an
		// owner, for example, keeps OWNERNAME as "".
		putValueInHash(woHash, "REQUESTERID", reqID);
		putValueInHash(woHash, "TITLE", title);
		putValueInHash(woHash, "OWNERNAME", ownerName);
		putValueInHash(woHash, "REQUESTERNAME", requesterName);
		putValueInHash(woHash, "STATUS", status);
		putValueInHash(woHash, "PRIORITY", priority);
		putValueInHash(woHash, "CREATEDTIME_LONG", createdTime);
		putValueInHash(woHash, "DUEBYTIME_LONG", dueByTime);
		putValueInHash(woHash, "ISOVERDUE", isOverDue);
		putValueInHash(woHash, "ISFCR", isFcr);
		putValueInHash(woHash, "IS_FR_OVERDUE", isFrOverDue);
		putValueInHash(woHash, "APPR_STATUS", approvalStatus);
		request.setAttribute("ArchiveWOProp",woHash);
		request.setAttribute("CANACCESS", result);
		// True only when the session userType equals "Technician"; it is passed to the
		// field-detail lookups.
		Boolean techi = false;
		if(request.getSession().getAttribute("userType")!=null){
			techi = request.getSession().getAttribute("userType").equals("Technician");
    	     	}
	    	request.setAttribute("isTech", techi);
		// Passed as a string flag to getRTviewForm, true only for the "Requester" user type.
		String isContactForm = "false";
    		if("Requester".equals(request.getSession().getAttribute("userType"))){
    			isContactForm = "true";
		}
		Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields",departmentID);
		// getRTviewForm must run before the next lines, which read the LViewFields and RViewFields
		// attributes it sets and assume both are present.
		WorkOrderUtil.getInstance().getRTviewForm(templateID, isContactForm, request, departmentID, false, udfVector);	
		LinkedHashMap LViewFields = (LinkedHashMap) request.getAttribute("LViewFields"); 
		LinkedHashMap RViewFields = (LinkedHashMap) request.getAttribute("RViewFields");
		// The priority name is resolved only when either layout column shows PRIORITYID; a record
		// without a priority shows "-".
		if(LViewFields.containsKey("PRIORITYID") || RViewFields.containsKey("PRIORITYID")){
			if(priorityID!=null){
				priority = SDUtil.getPriorityName(priorityID,null);
		    	}
		    	else{
				priority = "-";
			}
			archWOHash.put("PRIORITY",priority);
		}
		// DueDate reaches archWOHash only when the layout shows DUEBYTIME.
		if(LViewFields.containsKey("DUEBYTIME") || RViewFields.containsKey("DUEBYTIME")){
			archWOHash.put("DueDate",dueDate);
		}
		request.setAttribute("ARCHWOHASH",archWOHash);
    		// Field details are built separately for the left and right layout columns from the
    		// same archive DataObject.
    		LinkedHashMap arcWOLFields = WorkOrderArchiveUtil.getInstance().getArcWOFieldDetails(curworkOrderId,request,techi,LViewFields,loggedUserID,arc_FullDO);
    		request.setAttribute("ARCWOLFIELDS",arcWOLFields);
		LinkedHashMap arcWORFields = WorkOrderArchiveUtil.getInstance().getArcWOFieldDetails(curworkOrderId,request,techi,RViewFields,loggedUserID,arc_FullDO);
    		request.setAttribute("ARCWORFIELDS",arcWORFields);
		
	    	// One lookup per activity row decides whether it is a task, and only the presence of a
	    	// task matters for isTaskAvl. The Boolean ISTASK is unboxed, so each activity needs a
	    	// definition row with a value.
	    	Criteria wo_Taskcrit = new Criteria(new Column("Arc_WorkOrder_Activity", "WORKORDERID"), curworkOrderId, QueryConstants.EQUAL);
		DataObject arc_WO_TaskDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Arc_WorkOrder_Activity", wo_Taskcrit);
		Long taskID = null;
		if(!arc_WO_TaskDO.isEmpty() && arc_WO_TaskDO.containsTable("Arc_WorkOrder_Activity")){
			Iterator activityIterator = arc_WO_TaskDO.getRows("Arc_WorkOrder_Activity");
			while(activityIterator.hasNext()){
				Row row = (Row)activityIterator.next();
				Long activityID = (Long) row.get("ACTIVITYID");
				Criteria activityTypeCrit = new Criteria(Column.getColumn("Arc_ActivityDefinition","ACTIVITYID"),activityID,QueryConstants.EQUAL);
				boolean isTask = (Boolean) DBUtilities.getInstance().getResultObject("Arc_ActivityDefinition", activityTypeCrit, "ISTASK");
				if(isTask)
					taskID = activityID;
			}
		}
		boolean isArcTaskAvlForRequest = false;
		if(taskID!=null){
			isArcTaskAvlForRequest = true;
		}
		request.setAttribute("isTaskAvl", isArcTaskAvlForRequest);	
		// The permission phase starts here. departmentID is switched to the record's department so
		// it can be compared with the session's department in presentDeptID.
		List roleName=(List) request.getSession().getAttribute("departmentRoleName");
		Long user_id = (Long) request.getSession().getAttribute("userID");
		Long presentDeptID = departmentID;
		DataObject woDO = null;
		if(arc_FullDO != null){
			if(!arc_FullDO.isEmpty()&arc_FullDO.containsTable("Arc_WorkOrder")){
				Row woRow = arc_FullDO.getFirstRow("Arc_WorkOrder");
				departmentID = (Long) woRow.get("DEPARTMENTID");
		    	}
			woDO = arc_FullDO;
		}
		boolean canView = true;
		// When no Arc_WorkOrder row exists, no check runs and canView stays true.
		if(woDO.containsTable("Arc_WorkOrder")){
			Row woRow = woDO.getFirstRow("Arc_WorkOrder");
			// A requester viewing a record from another department gets the "record not found"
			// message, and false is returned before any role check.
			if(("Requester").equals(request.getSession().getAttribute("userType"))&& !(presentDeptID.equals(departmentID))){
				ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.recordNotFound"));
				return false;
			}
			// A sales rep may view the request if they are its requester or if its account is
			// among the customers assigned to them in Customer_Salesrep.
			if(roleName!=null && roleName.contains("SCPSalesRep")){
		    		Long user_id_in_db = (Long) woRow.get("REQUESTERID");
		    		Long viewCustomerID  = (Long) woRow.get("ACCOUNTID");
		    		ArrayList salesRepCustomerID = new ArrayList();
		    		Criteria salesRepCriteria = new Criteria(Column.getColumn("Customer_Salesrep", "SALESREP_ID"), user_id, QueryConstants.EQUAL); 
		    		DataObject salesRepDO = ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Salesrep",salesRepCriteria);       		 
		    		Iterator salesRepIterator = salesRepDO.getRows("Customer_Salesrep");
		    		while(salesRepIterator.hasNext()){
		    			Row r = (Row)salesRepIterator.next();
		    			Long temp = (Long)r.get("CUSTOMER_ID");
		    			salesRepCustomerID.add(temp);
		    		}
			    	boolean reqViewPermission = false;
			    	if(salesRepCustomerID != null && viewCustomerID != null && salesRepCustomerID.contains(viewCustomerID)){
					reqViewPermission = true;
			    	}
		    		if (!(user_id.equals(user_id_in_db)) && !(reqViewPermission)){
		        		logger.log(Level.SEVERE, "Unauthorised access.  SalesRep with id : {0} tried to view request {1}, but the SalesRep is not assingned to the request.  Entry rejected.",new Object[] {user_id, woID});
		    			return false;
		    		}
			}
			else if(request.getSession().getAttribute("userType").equals("Requester")){
				Long user_id_in_db = (Long) woRow.get("REQUESTERID");
				Long reqCustomerID  = (Long) woRow.get("ACCOUNTID");
				if((user_id.equals(user_id_in_db))){
					canView = true;
		    		}
		    		else{
		    			canView = false;
		    		}
			}
			else{
				// Every other user is checked against the technician view roles.
				canView = this.checkArcTechViewPermission(woDO,roleName,request);
				if(!canView){
					return false;
				}
			}
		}
		// True unless a requester check set it to false.
		return canView;
	}
    	/**
    	 * Skips null values because Hashtable.put throws on them, so an earlier default for the
    	 * key stays in place.
    	 */
    	private void putValueInHash(Hashtable woHash, String key, Object value) throws Exception{
        	if(value != null){
            		woHash.put(key, value);
        	}
    	}
    	/**
    	 * Returns true when roleName is null, when it contains "ViewUnscopedReq", or when it has
    	 * neither queue nor scoped roles. With "ViewQueueReq", a queued request needs the user in
    	 * that queue's Queue_Technician rows, and an unqueued request needs the user as owner.
    	 * With "ViewScopedReq", only the owner may view. For example, roles [ViewScopedReq] with
    	 * OWNERID 5 and user 7 gives false.
    	 */
    	private boolean checkArcTechViewPermission(DataObject woDO,List roleName, HttpServletRequest request) throws Exception{
    		Long user_id = (Long) request.getSession().getAttribute("userID");
    		Row wosRow = woDO.getFirstRow("Arc_WorkOrder");
    		if((roleName != null) && (!roleName.contains("ViewUnscopedReq"))){
    		if(roleName.contains("ViewQueueReq")){ 
    			Long owner_id_in_db = (Long) wosRow.get("OWNERID");
    			Long db_qid=null;
    			if(woDO.containsTable("Arc_WorkOrder")){
    				Row wo_qRow = woDO.getFirstRow("Arc_WorkOrder");
    				db_qid = (Long) wo_qRow.get("QUEUEID");  
    			}    
    			Criteria criteria = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"), user_id, QueryConstants.EQUAL);
    			Vector user_qid = (Vector)DBUtilities.getInstance().getResultVector("Queue_Technician",criteria,"QUEUEID");
    			// A request with no queue falls back to ownership, and a request with no owner is
    			// refused.
    			if(db_qid==null){
    				if(owner_id_in_db==null)
    					return false;
    				if (!user_id.equals(owner_id_in_db)){
    					return false;
    				}
    			}else{
    				// A null queue vector means no membership list was returned, and ownership
    				// decides instead.
    				if (user_qid != null){
    					if (!user_qid.contains(db_qid)){
    						return false;
    					}	  
    				}
    				else{
    					if(owner_id_in_db==null || !user_id.equals(owner_id_in_db)){
    						return false;
    					}	    	  
    				}
    			}  
    		}
    		else if(roleName.contains("ViewScopedReq")){ 
    			Long owner_id_in_db = (Long) wosRow.get("OWNERID");
    			if(owner_id_in_db==null)
    				return false;
    			if (!user_id.equals(owner_id_in_db)){
    				return false; 
    			}
    		} 
    		return true;
    		}
	    	 else{
	    		 return true;
	    	 }
    	}	
}
