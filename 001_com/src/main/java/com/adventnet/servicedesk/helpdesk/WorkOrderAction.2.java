package com.adventnet.servicedesk.helpdesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class WorkOrderAction extends CommonAction {

	private WorkOrderUtil woUtil=null;


	private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());
	

	/**
	 * This method sets the request scope attributes for request view pages.
	 * @param request
	 * @throws Exception
	 */
	private void setViews(HttpServletRequest request) throws Exception {
		logger.log(Level.INFO, " View Request ");
		java.util.TreeMap queues = WorkOrderUtil.getInstance().getDefaultViews(request);
		// The defaultViews attribute is set only when there is at least one view, and viewName
		// only when a preference exists. Pages must handle both being absent.
		if(!queues.isEmpty())
		{
			request.setAttribute("defaultViews", queues);
		}
		String viewName = ServiceDeskUtil.getInstance().getUserPreference(request,"REQUEST_VIEWNAME");
		
		if(viewName!=null){
			request.setAttribute("viewName", viewName);
		}
	}





	/**
	 * This method will return true or false based on the Technician deletion permission of the Request.
	 * @param woID
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private boolean checkTechDeletePermission(Long woID, HttpServletRequest request) throws Exception {

		Long user_id = (Long)request.getSession().getAttribute("userID");
        	Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0 );
                DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c); 
        	Long departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);

		// A department mismatch returns false without adding the unauthorised message.
		if(!ServiceDeskUtil.getInstance().requestDepartmentSession(request, departmentID)) {
        		return false;
        	}
		
		// Deleting needs both view permission and the DeleteRequests role. A null role list denies
		// here, even though checkTechViewPermission would allow it.
		boolean canDelete = true;
		List roleName = (List)request.getSession().getAttribute("departmentRoleName");
		if(roleName!=null)
		{
			boolean cenView = checkTechViewPermission(woDO,roleName,request);
			if(cenView)
			{
				if(!roleName.contains("DeleteRequests"))//No I18N
				{
					canDelete=false;
				}
			}
			else
			{
				canDelete=false;
			}
		}
		else
		{
			canDelete=false;
		}
		
        	if(!canDelete) {
                	logger.log(Level.SEVERE,"Unauthorised access.  Requester with id : {0} tried to delete request {1}, but the user has not access to delete the request.  Entry rejected.",new Object[] { user_id, woID});
                	ServiceDeskUtil.addInfoMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.deleterequest.unauthorisedmsg"));
                	// The operationName attribute is cleared so the rejected delete does not carry
                	// on to later processing.
                	request.removeAttribute("operationName");//No I18N
                	return false;
        	}
		return true;
	}
	
	/**
	 * Rules are tried in order, so ViewUnscopedReq wins over the queue and scoped roles, and a
	 * null role list is allowed. A role list holding none of the three view roles falls through to
	 * true.
	 */
	private boolean checkTechViewPermission(DataObject woDO,List roleName,HttpServletRequest request) throws Exception
	{
		Long user_id = (Long)request.getSession().getAttribute("userID");
		Row wosRow=woDO.getFirstRow("WorkOrderStates");//No I18N   
		if(roleName==null||roleName.contains("ViewUnscopedReq"))//No I18N
		{
			return true;
		}
		else if(roleName.contains("ViewQueueReq")) //No I18N
		{
			Long owner_id_in_db = (Long) wosRow.get("OWNERID");
			Long db_qid = null;
			if(woDO.containsTable("WorkOrder_Queue"))  //No i18N
			{
				Row wo_qRow=woDO.getFirstRow("WorkOrder_Queue"); //No I18N
				db_qid=(Long)wo_qRow.get("QUEUEID"); //No I18N
			}
			Criteria criteria = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),user_id,0);//No I18N
			Vector user_qid = DBUtilities.getInstance().getResultVector("Queue_Technician",criteria,"QUEUEID");//No I18N
			// A request with no queue is visible only to its owner, and a request with neither
			// queue nor owner is hidden.
			if(db_qid==null) //Ticket is assigned to Owner
			{
				if(owner_id_in_db==null) //No Owner and No queue
				{
					return false;
				}
				else if(!user_id.equals(owner_id_in_db))
				{
					return false;
				}
			}
			else if(user_qid!=null) //Ticket is in some queue
			{
				if(!user_qid.contains(db_qid))//User is Not in the Ticket Queue
				{
					return false;
				}
			}
			else if(!(owner_id_in_db==null))//User is not in any queue, So Ticket Must be assigned to owner
			{
				if(!user_id.equals(owner_id_in_db))
				{
					return false;
				}
			}
		}
		else if(roleName.contains("ViewScopedReq"))//No I18N
		{
			Long owner_id_in_db = (Long) wosRow.get("OWNERID");
			if(owner_id_in_db==null)
			{
				return false;
			}
			else if(!user_id.equals(owner_id_in_db))
			{
				return false;
			}
		}
		return true;
	}
	

	/**
	 * This method sets the Request details to the request scope attributes to be used in view page included files.
	 * @param woID
	 * @param request
	 * @param udfVector
	 * @return
	 * @throws Exception
	 */

	private boolean setRequestFormValues(Long woID, HttpServletRequest request,Vector udfVector)  throws Exception {
		return setRequestFormValues(woID,request,udfVector,null);
	}

	
	private boolean setRequestFormValues(Long woID, HttpServletRequest request,Vector udfVector,DataObject workDO)  throws Exception {

		Long departmentID = null;
		DataObject woDO = null;
		
		if(workDO !=null){
			// If the given DataObject is empty or has no WorkOrder table, departmentID stays null
			// for the role and department checks below.
			if(!workDO.isEmpty() & workDO.containsTable("WorkOrder")){
				Row woRow = workDO.getFirstRow("WorkOrder");
				departmentID = (Long)woRow.get("DEPARTMENTID");
				
				
			}
			woDO=workDO;
		}else{
			departmentID = ServiceDeskUtil.getInstance().getDepartmentForWO(woID);
			woDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0 ));
                    	
		}
        Long user_id = (Long)request.getSession().getAttribute("userID"); //No I18N



		Vector UserRoleVec  = ServiceDeskUtil.getInstance().getUserRoleVectorFromSession(request,departmentID,user_id);//No I18N
		String[] userRolesArray = new String[UserRoleVec.size()];
		UserRoleVec.toArray(userRolesArray);
		// The role vector becomes a List so the role checks can use contains.
		List roleName = Arrays.asList(userRolesArray);

	// check whether the request's department is the department in session; if not, remove it from the recent items and return false.
		
		if(!ServiceDeskUtil.getInstance().requestDepartmentSession(request,departmentID)) {
			// A request from another department is dropped from this user's recent items so it is
			// not offered again.
			ServiceDeskUtil.getInstance().deleteFromRecentItems("Request",woID,user_id);
		    return false;
		}
		
		Boolean hasSurvey = (Boolean)woDO.getFirstValue("WorkOrder","HAS_SURVEY");
		checkSurvey(woID,woDO,request);

		checkOperationalTime(request,departmentID);


	// if the request is having WorkOrder and WorkOrderStates.
		
		if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates") ) {

                	Row woRow = woDO.getFirstRow("WorkOrder");

		// if the user's roles include SCPSalesRep.

                	if((roleName!=null)&&(roleName.contains("SCPSalesRep"))) {
				Long user_id_in_db = (Long)woRow.get("REQUESTERID");


				
						Criteria customercrit = new Criteria(Column.getColumn("WorkOrder_Account","WORKORDERID"),woID,0);
						Long viewCustomerID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder_Account",customercrit,"ACCOUNTID");
						
						ArrayList salesRepCustomerID = new ArrayList();
						Criteria c1 = new Criteria(Column.getColumn("Customer_Salesrep","SALESREP_ID"),user_id,0);
						DataObject salesRepDO=ResourcesUtil.getInstance().getPersistenceRemote().get("Customer_Salesrep",c1);
						Iterator it= salesRepDO.getRows("Customer_Salesrep");
						while(it.hasNext()){
							Row r=(Row)it.next();
							
							Long temp=(Long)r.get("CUSTOMER_ID");
							
							salesRepCustomerID.add(temp);
						}
						// A sales rep may view a request they raised, or one whose account is
						// among the customers assigned to them.
						boolean reqViewPermission=false;
						if((salesRepCustomerID !=null) && (viewCustomerID !=null)){ 
							if(salesRepCustomerID.contains(viewCustomerID)){
								reqViewPermission = true;
								}
						}
				// if the new request object doesn't has the same session user as requester id, Error message and return false.
				

				if(!user_id.equals(user_id_in_db) && !reqViewPermission) {
					logger.log(Level.SEVERE,"Unauthorised access.  SalesRep with id : {0} tried to view request {1}, but the SalesRep is not assingned to the request.  Entry rejected.",new Object[] { user_id, woID});
					return false;
				}
			}
			else if(request.getSession().getAttribute("userType").equals("Requester")) {
                                Long user_id_in_db = (Long)woRow.get("REQUESTERID");
				Criteria customercrit1 = new Criteria(Column.getColumn("WorkOrder_Account","WORKORDERID"),woID,0);
				Long reqCustomerID = (Long)DBUtilities.getInstance().getResultObject("WorkOrder_Account",customercrit1,"ACCOUNTID");

				/**
				 * Now we are checking the particular viewer have the accessed priviledges for the Account of the request.
				 */

				Hashtable htsc2 = CustomersUtil.getInstance().getCustomerNameForRequester(user_id);
				String viewCustomerName = (String)htsc2.get("CustomerName");
				Long viewCustomerID=(Long)htsc2.get("CustomerID");
				
				//Following check is done to check if the customer is a subaccount or not
				Criteria suba=new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),viewCustomerID,0);		
				Long issubacc=(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"SUBACCOUNTID");
				if(issubacc!=null){
					viewCustomerID=(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba,"PARENTACCOUNTID");
				}
				
				logger.log(Level.FINE,"view Customer:{0} DB customer{1}",new Object[] { reqCustomerID,viewCustomerID });
				boolean reqViewPermission = false;
				
				if(reqCustomerID !=null && viewCustomerID !=null){
					if(reqCustomerID.equals(viewCustomerID)){
						reqViewPermission = true;
					}
				} 
				
				
				// if the new request object doesn't has the same session user as requester id, Error message and return false.

				if(!user_id.equals(user_id_in_db) && !reqViewPermission) {
					logger.log(Level.SEVERE,"Unauthorised access.  Requester with id : {0} tried to view request {1}, but the user has not raised the request.  Entry rejected.",new Object[] { user_id, woID});
					return false;
				}
				else if(!user_id.equals(user_id_in_db) && reqViewPermission)
				{
					boolean canView=true;
					
					String userStat= getUserStatus(user_id,departmentID);
					if("User".equals(userStat)){
						canView=false;
					}
					else if("Manager".equals(userStat)){
						Hashtable htsc3 = CustomersUtil.getInstance().getCustomerNameForRequester(user_id_in_db);
       						String reqCustomerName_db = (String)htsc3.get("CustomerName");
	        					Long reqCustomer_dbID=(Long)htsc3.get("CustomerID");
						Criteria suba1=new Criteria(Column.getColumn("SubAccount","SUBACCOUNTID"),reqCustomer_dbID,0);		
						Long issubacc1=(Long)DBUtilities.getInstance().getResultObject("SubAccount",suba1,"SUBACCOUNTID");
						// A manager is denied when exactly one of the two requesters is in a
						// subaccount, or when both are in different subaccounts. When neither is
						// in a subaccount, the view is allowed.
						if((issubacc1!=null && issubacc!=null && !issubacc1.equals(issubacc))){
							canView=false;
						
						}
						else if((issubacc1!=null && issubacc==null) || (issubacc1==null &&issubacc!=null)){
							canView=false;
						}
						
					}
					
					if(!canView)
					{
						logger.log(Level.SEVERE,"Unauthorised access.  Requester with id : {0} tried to view request {1}, but the user has not access to view the request.  Entry rejected.",new Object[] { user_id, woID});
                                			return false;
					}

				}

                	}
			else {

				boolean canView = checkTechViewPermission(woDO,roleName,request);
				if(!canView)
				{
					return false;
				}

                	}
        	}
        	boolean result =woUtil.setRequestFormValues(woID,request,woDO,udfVector,"ReqViewPage");
        	return result;
	}
	
	/**
	 * Returns the Requester USERSTATUS for the user in the department, or "User" when no row
	 * matches. If several rows match, the last one read wins.
	 */
	public String getUserStatus(Long userID,Long departmentID) throws Exception
	{
		String userStat = new String ("User");
		SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
		String[] joinCol1={"DEPARTMENTUSERID"};
		String[] joinCol2={"DEPARTMENTUSERID"};
		Join j = new Join("DepartmentUser","Requester",joinCol1,joinCol2,1);
		sq.addJoin(j);
		Criteria crit1=new Criteria(Column.getColumn("DepartmentUser","USERID"),userID,0);
		Criteria crit2=new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID,0);		
		Criteria crit=crit1.and(crit2);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTUSERID"));
		sq.addSelectColumn(Column.getColumn("DepartmentUser","USERID"));
		sq.addSelectColumn(Column.getColumn("DepartmentUser","DEPARTMENTID"));
		sq.addSelectColumn(Column.getColumn("Requester","DEPARTMENTUSERID"));
		sq.addSelectColumn(Column.getColumn("Requester","USERSTATUS"));
		DataObject userStatus = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		Iterator it = userStatus.getRows("Requester");
		while(it.hasNext()){
			Row row = (Row) it.next();
			userStat = (String) row.get("USERSTATUS");
		}
		return userStat;
	}
	/**
	 * Looks up the mode id by reverse lookup of its name in the cached map of mode id to name. The
	 * database is queried only when the cache returns null, not when it is empty. On an exception
	 * this returns null.
	 */
	private Integer getModeID(String str){									
		Integer id = null;
		try
		{
			List tableNames = new ArrayList();
			tableNames.add("ModeDefinition");
			Hashtable hash=(Hashtable)CacheManager.getCacheRepository().getFromCache("MODE_NAMES",tableNames,true);
			if(hash!=null)
			{
				if(hash != null && hash.size() > 0)
				{
					Enumeration modeEnum=hash.keys();
					while(modeEnum.hasMoreElements())
					{
						Object key=modeEnum.nextElement();
						String val=(String)hash.get(key);
						// If two ids share the name, the one kept depends on Hashtable key order.
						if(val!=null && val.equals(str))
						{
							id = (Integer)key;
						}
					}
				}
			}
			else
			{
				id = (Integer)DBUtilities.getInstance().getResultObject("ModeDefinition",new Criteria(Column.getColumn("ModeDefinition","MODENAME"),str,0),"MODEID");
			}	
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while trying to get mode id " + str.toString(), e);
		}
		logger.log(Level.INFO," ModeID "+id);
		return id;
	}

	/**
	 * This method will set the ISREAD value as true for the given workorder object, if the technician is the request owner.
	 * @param woDO
	 * @param userID
	 * @throws Exception
	 */
	private void markIsRead(DataObject woDO,Long userID) throws Exception {

		// The read flag is set only for the request's owner. Other viewers leave it unchanged.
		Row wosRow=woDO.getFirstRow("WorkOrderStates");
		Long technicianID=(Long)wosRow.get("OWNERID");
		if(technicianID!=null && technicianID.equals(userID)) {
			wosRow.set("ISREAD",true);
			woDO.updateRow(wosRow);
			// The whole DataObject is written back, so any other pending changes in it are saved
			// too.
			ResourcesUtil.getInstance().update(woDO);
		}
	}
	
}
