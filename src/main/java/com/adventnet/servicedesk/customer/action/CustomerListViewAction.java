/*
 * Struts action behind the accounts list page: it settles which list view is shown and, driven by
 * request parameters, runs at most one account operation before forwarding to
 * "customerListViewPage". execute first resolves the view name and its header, then checks in a
 * fixed order for a starts-with search, a delete, a sub-account assignment, a copy to another
 * department, or a topic-group unassign, taking only the first that applies. getFromParam reads a
 * value out of the raw query string, UnAssignTopicTemplate strips topic-group links, and
 * DeleteaccThread moves select-all deletes of more than 100 accounts off the request thread.
 * Outcomes are mostly reported as success, warning or failure messages on the request; a missing
 * DeleteAccounts permission forwards to "AuthError" instead.
 */
package com.adventnet.servicedesk.customer.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.customer.form.CustomerListViewForm;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomerListViewAction extends Action
{

	private static Logger logger = Logger.getLogger(CustomerListViewAction.class.getName());

	/**
	 *	The customer ListView Page call using this action.
	 */
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// The page tab title is set before anything else, so it is present whichever branch below
		// runs or returns early.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.accounts"));	
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		CustomerListViewForm clvf = (CustomerListViewForm) form;
		String viewType = clvf.getViewType();
		String viewChange = request.getParameter("ViewChanged");
		// When ViewChanged is "true", the viewName request parameter overrides the view type bound
		// on the form and is URL-decoded as UTF-8 first.
		if("true".equals(viewChange)){
			viewType = request.getParameter("viewName");
			viewType = URLDecoder.decode(viewType,"UTF-8");
		}
		// With no view chosen at all, the list falls back to Active_Accounts under the
		// all-accounts header.
		if(viewType==null){
			viewType="Active_Accounts";
			request.setAttribute("viewHeader",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.allaccounts"));
		}
		
		CustomersUtil util = CustomersUtil.getInstance();		
		logger.log(Level.INFO,"Form class called ======================{0}",clvf);
		// Keys of this map are compared with the view name and its values are used as the header
		// text, so it maps view names to display headers.
		TreeMap views=CustomersUtil.getInstance().getDefaultViews(request);		
		if(!views.isEmpty())
		{			
			request.setAttribute("defaultViews",views);
			       System.out.println("queues  "+views+"\n viewName "+viewType);
			       TreeMap viewList=(TreeMap)views.clone();
			Set set = viewList.entrySet();
			Iterator it = set.iterator();
			String trStr = null;
			// Linear scan for an entry whose key, by toString, equals the view type; the first
			// match supplies the header and ends the loop, e.g. viewType "Active_Accounts" picks
			// that entry's value.
			while(it.hasNext()){
				Map.Entry entry=(Map.Entry)it.next();
				Object eVn = entry.getKey(); 
				if(eVn != null && eVn.toString().equals(viewType))
				{
					trStr =(String) entry.getValue();
					request.setAttribute("viewHeader", trStr);
					break;
				}
			}
			// No default view matched, so the header comes from the custom display-name lookup for
			// this department, and viewType is cleared; the form and the viewType/viewName
			// attributes set below then carry null. This only happens when the default-view map is
			// non-empty.
			if(trStr == null){
				System.out.println("does not contain key");
				request.setAttribute("viewHeader", ServiceDeskUtil.getInstance().getCustomDisplayNameForViewName(request, viewType, departmentID));
				
				viewType = null;
			}
		}
		String forwardedFrom = (String) request.getAttribute("forwardedFrom");
		logger.log(Level.INFO, "--->>> search forwardedFrom : "+forwardedFrom);
		// A request forwarded here, as from search, gets the search title as header in place of
		// whatever was chosen above.
		if(forwardedFrom != null)
		{
			request.setAttribute("forwardedFrom", forwardedFrom);
			request.setAttribute("viewHeader", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.leftpanel.search.title"));
			request.setAttribute("viewType", viewType);
			request.setAttribute("viewName", viewType);
		}
		else
		{
			request.setAttribute("viewType", viewType);
			request.setAttribute("viewName", viewType);
		}
		clvf.setViewType(viewType);
		
		String unAssign = request.getParameter("unassign");
		
		String copyToDept = request.getParameter("copyToDept");
		String copyToDeptId = request.getParameter("copyToId");
		
		String delete = clvf.getDelete();
		String selectall =clvf.getSelectedAll();
		
		String from = request.getParameter("from");
		String startsWith = request.getParameter("StartsWith");
		// The delete flag is taken from the form first and from the request parameter only when
		// the form has none; asign below follows the same rule.
		if(delete == null){
			delete = request.getParameter("delete");
		}
		
		String asign = clvf.getSubaccToAccount();
		logger.log(Level.INFO,"asign .. {0}", asign);
		if(asign==null){
			asign = request.getParameter("asign");
		}
		logger.log(Level.INFO,"asign1 .. {0}", asign);
		
		String search   = ((CustomerListViewForm)form).getSearch();
		// Branch order matters: a StartsWith value wins over delete, assign, copy and unassign,
		// and each request runs at most one of these branches.
		if(startsWith!=null)
		{
			request.setAttribute("startsWith",startsWith);
			logger.log(Level.INFO,"Entered startsWith != null");
			
	        // StartsWith "Ac" becomes the pattern "Ac*", matched with LIKE against the org NAME
	        // column of the customer query.
	        String keyword=startsWith+"*";
		 	Criteria c1 = new Criteria(new Column("org","NAME"),keyword,QueryConstants.LIKE,false);
			Criteria criteria = c1;
			try
				{
				System.out.println("the keyword is "+keyword);
				SelectQuery custSqlImpl = AdminSelectQueryUtil.getInstance().getCustomerSelectQuery(criteria);
				Criteria c = custSqlImpl.getCriteria();
				System.out.println("whole criteria is "+c);
				// The resulting model goes to the request as customerModel, and its paging range
				// is set from the request by AdminUtil.
				CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(custSqlImpl );
				request.setAttribute("customerModel", model);
				AdminUtil.setListViewRange(request, model);
				logger.log(Level.INFO," The model of customer view is.",model);
				}
			catch (Exception dae)
				{
					ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.customer.listcustomererror"), true);
					logger.log(Level.INFO," Exception while trying to get the customers List.",dae);
				}
		}
				
		else if(delete!=null)
		{
			logger.log(Level.INFO," From value is with in delete {0} ",from);
			// Permission is checked before any ids are collected or anything is deleted.
			boolean isUserAllowed = SDAuthorizationUtil.getInstance().isUserPermitted(request, "DeleteAccounts");
			if(!isUserAllowed)
	        {				
				return mapping.findForward("AuthError");
	        }
			String[] id = null;
			// Ids come from one of three places: a single id when deleting from the preview page,
			// every id matched by the stored list query for select-all, or the checked rows
			// otherwise.
			if("preview".equals(from))
			{
				id = new String[1];
				String strId = request.getParameter("id");
				id[0] = strId;	
				logger.log(Level.INFO," It is now in delete page form preview id is {0} ",id);
			}
			else if("selectAll".equals(selectall))
			{
				HttpSession httpSession=request.getSession();

				Column rCount  = new Column("org", "ORG_ID");
				// For select-all, the count query saved in the session is reshaped to return only
				// ORG_ID. Selects, sorts and group-bys are removed from the highest index down, so
				// each removal leaves the remaining indexes unchanged. The SQL text is then built
				// and the cached query cleared before the ids are fetched.
				SelectQuery sq = (SelectQuery)httpSession.getAttribute("CUSTOMER_COUNT_QUERY");
				if(sq!=null)
				{
					List selectColumns = sq.getSelectColumns();
					for(int i=selectColumns.size()-1;i>=0;i--)
					{
						sq.removeSelectColumn(i);
					}
					List sortColumns = sq.getSortColumns();
					for(int i=sortColumns.size()-1;i>=0;i--)
					{
						sq.removeSortColumn(i);
					}
					List groupByColumns = sq.getGroupByColumns();
					for(int i=groupByColumns.size()-1;i>=0;i--)
					{
						sq.removeGroupByColumn(i);
					}
					sq.addSelectColumn(rCount);
					sq.setRange(new Range(1, 0));
					String query = RelationalAPI.getInstance().getSelectSQL(sq);
					ServiceDeskUtil.getInstance().clearFromLocalCache("CUSTOMER_COUNT_QUERY", request);
					logger.log(Level.INFO, " The query to delete is. {0}",query);
					// The ids arrive as one comma-separated string, e.g. "5,9,12" becomes three
					// ids.
					String selectedIds = CustomersUtil.getInstance().getAllIdsString(query);
					id = selectedIds.split(",");
					
				}

			}
			else
			{
				id = request.getParameterValues("delCustomerList");
				String[] temp = new String[0];
				// The form's checked list is emptied so the selection does not carry into the next
				// render.
				clvf.setDelCustomerList(temp);
			}
			try
			{
				// Only a select-all delete of more than 100 ids goes to the background thread, and
				// the user sees a warning at once. Anything smaller is deleted inline with a
				// detailed result.
				if(selectall!=null && selectall.equals("selectAll") && id.length>100){
				new DeleteaccThread(id,departmentID,request);
				String message=  ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.accounts.delete.warningmsg");
					ServiceDeskUtil.addWarningMessage(request,message);
				}else{
				// deleteCustomer returns two lists: deleted_ac holds the accounts removed and
				// inactive_ac the accounts only made inactive. No deletions shows the inactive
				// message, no inactivations shows the plain delete success, and otherwise both
				// counts fill the message, e.g. 3 deleted and 2 inactivated give arguments {3, 2}.
				HashMap oprtationDetails = util.deleteCustomer(id,request);
				ArrayList deletedAc = (ArrayList) oprtationDetails.get("deleted_ac");
				ArrayList inactiveAc = (ArrayList) oprtationDetails.get("inactive_ac");
				if(deletedAc.isEmpty()){
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.account.inactiveSuccessMsg"));			
				}else if(inactiveAc.isEmpty()){
					ServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.accounts")));	
				}else{ 
					Object[] arguments= {deletedAc.size(),inactiveAc.size()};
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.account.delUpdateSuccessMsg"), arguments));	
				}
			}
			}
			catch(Exception e)
			{		
				clvf.setDelete(null);
				logger.log(Level.INFO," Exception while deleting Customer details ",e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.customer.details.deleteerror"), true);
			}
			// The delete flag is cleared on the form after both success and failure, so the form
			// no longer carries the delete request.
			clvf.setDelete(null);
		}
		else if (asign != null)
		{
			logger.log(Level.INFO," inside Asign Sub Account ");
			String email = null;
			String[] id = null;
			// The checked rows become the sub-accounts to assign; with none checked the user gets
			// an error and the page reloads with the assign state cleared.
			id = request.getParameterValues("delCustomerList");
			logger.log(Level.INFO," The Selected ids to asign is."+id);
			if(id == null)
			{
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.subaccount.asign.errormsg") , true);
				clvf.setSearchCustText(null);
				clvf.setSubaccToAccount(null);
				return mapping.findForward("customerListViewPage");
			}
			String[] temp = new String[0];
			clvf.setDelCustomerList(temp);
			// The primary account name is parsed from the raw query string by getFromParam, and
			// getOrganizationID then resolves it to an id. A null id means no such organization
			// exists yet.
			String param=request.getQueryString();
			String primaryCust = getFromParam(param,"primaryCust"); 
			logger.log(Level.INFO,"primaryCust .. {0}", primaryCust);
			Long primaryCustID = ServiceDeskUtil.getInstance().getOrganizationID(primaryCust);
			logger.log(Level.INFO,"primaryCustID .. {0}", primaryCustID);
			// The ids are parsed before the try blocks, so a non-numeric id throws
			// NumberFormatException out of execute.
			long [] selectedCustID = new long[id.length];
			for (int i = 0; i < id.length; i++) {
				selectedCustID[i] = Long.parseLong(id[i]);
				logger.log(Level.INFO," selectedCust long id {0} ",selectedCustID[i]);
			}
			if(primaryCustID != null){
				try
				{
					DataObject addOrgDO = null;
					// Existing primary account: one SubAccount row per selected id, all saved in a
					// single add call.
					DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					for(int j=0;j<selectedCustID.length;j++){
						Row r_sa = new Row("SubAccount");
						r_sa.set("SUBACCOUNTID", selectedCustID[j]);
						r_sa.set("PARENTACCOUNTID", primaryCustID);
						dobj1.addRow(r_sa);
					}
					addOrgDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.subaccount.asign.successmsg"));
				}
				catch(Exception e)
				{		
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.subaccount.asign.errormsg") , true);
					logger.log(Level.SEVERE," Error while asigning the Sub Account(s) to the Primary Account. : ", e);	    				
				}
			}
			else{
				DataObject addOrgDO = null;
				try{
					DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					// New primary account: the organization, postal address, contact info,
					// customer and department link rows are built in one DataObject. Child rows
					// copy ORG_ID, POSTALADDR_ID and CONTACTINFO_ID from the new rows before
					// anything is saved, and everything is written by the single add below.
					Row r_org = new Row("AaaOrganization");
					r_org.set("NAME",primaryCust);
					r_org.set("CREATEDTIME",System.currentTimeMillis());
					dobj1.addRow(r_org);

					Row r_address = new Row("AaaPostalAddress");
					r_address.set("POSTALADDR_ID",r_org.get("ORG_ID"));
					dobj1.addRow(r_address);

					Row r_org_address = new Row("AaaOrgPostalAddr");
					r_org_address.set("ORG_ID",r_org.get("ORG_ID"));
					r_org_address.set("POSTALADDR_ID",r_address.get("POSTALADDR_ID"));
					dobj1.addRow(r_org_address);

					Row r_contact = new Row("AaaContactInfo");
					r_contact.set("EMAILID",(email==null)?email:email.toLowerCase());
					dobj1.addRow(r_contact);

					Row r_org_contact = new Row("AaaOrgContactInfo");
					r_org_contact.set("ORG_ID",r_org.get("ORG_ID"));
					r_org_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
					dobj1.addRow(r_org_contact);

					Row r_cust = new Row("Customer");
					r_cust.set("CUSTOMER_ID",r_org.get("ORG_ID"));
					dobj1.addRow(r_cust);
					
					Row dep_row = new Row("Department_Account");
					dep_row.set("DEPARTMENTID",departmentID);
					dep_row.set("ACCOUNTID",r_org.get("ORG_ID"));
					dobj1.addRow(dep_row);
					
					// Each selected account is linked under the new organization. Its own
					// Department_Account row in the current department is looked up and, if
					// present, deleted right away, before the add below runs.
					for(int k=0;k<selectedCustID.length;k++){
						Row r_sa = new Row("SubAccount");
						r_sa.set("SUBACCOUNTID", selectedCustID[k]);
						r_sa.set("PARENTACCOUNTID", r_org.get("ORG_ID"));
						dobj1.addRow(r_sa);
						Criteria crit = new Criteria(new Column("Department_Account", "ACCOUNTID"),
								Long.valueOf(selectedCustID[k]), QueryConstants.EQUAL);
						crit = crit.and(new Criteria(new Column("Department_Account", "DEPARTMENTID"),departmentID, QueryConstants.EQUAL));
						Long depaccid = (Long) DBUtilities.getInstance().getResultObject("Department_Account",crit, "DEPARTMENT_ACCOUNTID");
						if (depaccid != null) {
							ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
						}
					}
					
					addOrgDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
					ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.subaccount.asign.successmsg"));
				}
				catch(Exception e)
				{		
					ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.subaccount.asign.errormsg") , true);
					logger.log(Level.SEVERE," Error while asigning the Sub Account(s) to the Primary Account. : ", e);	    				
				}
			}
			// The search text and assign target are cleared on the form after either outcome.
			clvf.setSearchCustText(null);
			clvf.setSubaccToAccount(null);
		}
		else if(copyToDept != null && copyToDept.equals("copyToDept"))
		{
			try {
				// For each checked account, the keys of the map from getAccNSubAccInHashMap are
				// the account ids to copy. Each one gets a Department_Account row in the target
				// department only when none exists there, so running the copy twice adds no
				// duplicates. A new row is paired with an Account_TopicGroup row whose
				// TOPICGROUPID is -1.
				String[] copyToDeptList = request.getParameterValues("delCustomerList");
				for (int i = 0; i < copyToDeptList.length; i++) {
					
					HashMap accParentChildMap = CustomersUtil.getInstance().getAccNSubAccInHashMap(new Long(copyToDeptList[i]), departmentID);
					Set keys = accParentChildMap.keySet();
					Iterator keyIter = keys.iterator();
					Long accID= null;
					while (keyIter.hasNext()) {
						Object idAsKey = keyIter.next();
						accID = (Long) idAsKey;
						
						Criteria accCrit = new Criteria(Column.getColumn("Department_Account", "ACCOUNTID"), accID, QueryConstants.EQUAL);
						Criteria deptCrit = new Criteria(Column.getColumn("Department_Account", "DEPARTMENTID"), new Long(copyToDeptId), QueryConstants.EQUAL);
						accCrit = accCrit.and(deptCrit);
						Long dep_accID = (Long)DBUtilities.getInstance().getResultObject("Department_Account", accCrit, "DEPARTMENT_ACCOUNTID");
						if(dep_accID==null){
							DataObject depDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
							Row dep_row = new Row("Department_Account");
							dep_row.set("DEPARTMENTID",new Long(copyToDeptId));
							dep_row.set("ACCOUNTID",accID);
							depDO.addRow(dep_row);
							Row tg_row = new Row ("Account_TopicGroup");
							tg_row.set("DEPARTMENT_ACCOUNTID",dep_row.get("DEPARTMENT_ACCOUNTID"));
							tg_row.set("TOPICGROUPID",new Long(-1L));
							depDO.addRow(tg_row);
							ResourcesUtil.getInstance().getPersistenceRemote().add(depDO);
						}
					}
					
					// After the links, the account's related sales reps are imported.
					CustomersUtil.getInstance().importRelatedSalesRep(new Long(copyToDeptList[i]),departmentID); 
					
					// An index entry is recorded only when the target department differs from the
					// current one.
					if(!departmentID.equals(new Long(copyToDeptId))){
						ServiceDeskUtil.getInstance().enterIndexDetails("Customer", "Account", "Add", new Long(copyToDeptList[i]), new Long(copyToDeptId));
								
					}
				}
				ServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.departments.copyto"));
			} catch (Exception e) {
				// The failure text here is a fixed English string rather than a resource-bundle
				// message.
				ServiceDeskUtil.addFailureMessage(request,"Error while copying to Business Unit" , true);
				logger.log(Level.INFO,"Exception while copying to Business Unit ::::::{0}",e);
			}
		}
		else if(search == null && unAssign != null) 
		{
			// The selection is read from the form and the form list is emptied before the work, so
			// the selection is cleared even if the unassign fails.
			String[] selectCus = clvf.getDelCustomerList();
			String[] temp = new String[0];
			clvf.setDelCustomerList(temp);
			try {
				UnAssignTopicTemplate(selectCus,departmentID);
				ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.unassign.success"));
			} 
			catch (Exception e) {
				// Any failure during unassign triggers a rollback, then an error message.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, unassigning Topic Group.");		
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.solutions.topicgroup.unassigntopicgroup.failure.defaulterror"), true);
				logger.log(Level.SEVERE," Exception while unassigning the Topic Group details : ",e);
				e.printStackTrace();
			}		
		}
		return mapping.findForward("customerListViewPage");
	}

	/**
	 * Splits the query string on "&" and takes the first "=" separated value of each piece that
	 * starts with the given name, URL-decoded. There is no break, so the last matching piece wins,
	 * and a longer name with the same prefix also matches. For "x=1&primaryCust=Acme%20Ltd" it
	 * returns "Acme Ltd". The result is null when the string is null, nothing matches, or decoding
	 * throws.
	 */
	private String getFromParam(String param,String value){
		String retValue = null; 
		try{
			if(param!=null){
				String[] params = param.split("&");
				if(params!=null){
					for(int i=0;i<params.length;i++){
						if(params[i].startsWith(value)){
							String[] split = params[i].split("=");
							if(split.length>=2){
								retValue=URLDecoder.decode(split[1],"UTF-8");
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while trying to parse parameter values"); 
		}
		return retValue;
	}
	/**
	 * For each account id, looks up its Department_Account id in the given department and deletes
	 * every Account_TopicGroup row carrying that id. Ids must be numeric strings, and any
	 * exception propagates so that execute can roll back.
	 */
	public void UnAssignTopicTemplate(String [] id,Long departmentID) throws Exception {		
		for (int i= 0; i< id.length; i++) {
			Criteria criteria1 = new Criteria(new Column("Department_Account",
					"ACCOUNTID"), new Long(id[i]), QueryConstants.EQUAL);
			criteria1 = criteria1 .and(new Criteria(new Column("Department_Account",
					"DEPARTMENTID"), departmentID, QueryConstants.EQUAL));
			Long dep_accID = (Long)DBUtilities.getInstance().getResultObject("Department_Account",
					criteria1, "DEPARTMENT_ACCOUNTID");
			
			Criteria crit = new Criteria(new Column("Account_TopicGroup",
					"DEPARTMENT_ACCOUNTID"), dep_accID, QueryConstants.EQUAL);		
			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
		}
	}
	private class DeleteaccThread extends Thread
	{
		/**
		 * Ids, department and login name are copied into fields, so the thread does not need the
		 * request once it is running.
		 */
		String [] id=null;
		Long departmentID = null;
		String loginName = null;
	 DeleteaccThread(String [] ids, Long depID, HttpServletRequest request1)
	{
		// The constructor reads loginName from the session up front, so run never touches the
		// request, and it calls start() itself, so creating the object is enough to begin the
		// delete.
		id= ids;
		loginName = (String)request1.getSession().getAttribute("loginName");
		departmentID = depID;
		start();
	}
	 @Override
	 public void run()
	 {
		 // The whole id set goes to the four-argument deleteCustomer, tagged "bulkAccDelete" with
		 // null as its third argument.
		 logger.log(Level.INFO," The Account thread started");
		 try
		 {
				CustomersUtil.getInstance().deleteCustomer(id,departmentID, null,"bulkAccDelete");
				StringBuffer delBuf = new StringBuffer();
				// The attempt is written to the error log with the user's login name only after
				// deleteCustomer returns without throwing; failures are only logged at SEVERE.
				delBuf.append("User:" + loginName + " trying to Delete all Account(s)");
				ServiceDeskUtil.getInstance().populateErrorLog("Account", delBuf.toString(), "");
				
		 }
		 catch (Exception e)
		 {
			logger.log(Level.SEVERE," Exception while deleting Account(s) in background for user " + loginName, e);
		 }
		 logger.log(Level.INFO," The Account thread ended");
	 
	 }

	}

}
