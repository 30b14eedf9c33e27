/*
 * Serves the contact list web request as a Struts action. It first answers three request-and-reply
 * actions (duplicate email lookup, anonymization and duplicate email reconciliation) by writing
 * text or JSON straight to the response. Otherwise it settles which list view to show, runs at
 * most one bulk operation on the selected contacts and forwards to a page. Selected IDs come from
 * the "delUserList" parameter or, for a select-all, from the count query kept in the session under
 * "REQUESTER_COUNT_QUERY", which is rewritten to return only user IDs. Select-all runs of more
 * than 100 IDs go to the inner DelContactThread, which deletes or anonymizes them in the
 * background and logs the outcome.
 */
package com.adventnet.servicedesk.customer.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.customer.form.ContactListViewForm;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.json.JSONObject;

/**
 * Branch order in execute decides precedence: "action" values first, then the duplicateEmail page,
 * then the StartsWith filter, then search, then the first bulk-operation parameter present, and
 * finally the plain list page.
 */
public class ContactListViewAction extends CommonAction
{
	private static Logger logger =  Logger.getLogger(ContactListViewAction.class.getName());

/**
 * Returns either a named forward, a forward built from the CustomerPage path, or the forward for a
 * null name after a text or JSON body has already been written and closed.
 */
public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// A failure in the parent action is printed and ignored, so the contact page is still
			// handled even when the shared setup throws.
			super.execute(mapping, form, request,response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Department ID of the current request; it scopes search, approval, copy, assignment and
		// deletion below.
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.contacts"));

		HttpSession session = request.getSession(); 
		String action = request.getParameter("action");
		logger.log(Level.INFO,"Action is "+ action);
		// Replies in plain text with details of every user sharing the given email, or a fixed
		// message when the address is not duplicated.
		if("checkDuplicateEmail".equals(action))
		{
			String emailID=request.getParameter("emailID");
			String value="false";
			java.util.Vector vect = ServiceDeskUtil.getInstance().getAllUserForEmailId(emailID);
			logger.log(Level.INFO,"vect.size():"+vect.size());
			// Only more than one matching user counts as a duplicate; a single match is the user's
			// own record, so it gets the "no duplicate" message.
			if( vect!=null  && vect.size() > 1)
			{
				value = ServiceDeskUtil.getInstance().getAllInfoForUser(vect,emailID);
			}
			else
			{
				value = "There is no duplicate email.";
			}
			response.setCharacterEncoding("UTF-8");                                                         
			response.setContentType("text/plain");                                                          
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();                                                                                    
			// The body is already written and the writer closed, so no page is rendered for this
			// action.
			return mapping.findForward(null);
		}
		else if("anonymizeUser".equals(action)){
			String info = request.getParameter("showList");
			SDResourceBundle bnd = new SDResourceBundle(request);
			// "CV" and "RC" only queue a success message and then fall through to the normal list
			// rendering; any other showList value, including none, runs the anonymization and
			// returns its JSON result.
			if("CV".equals(info)){
				ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.requests.viewrequest.requesterdeletemsg"));
			}
			else if("RC".equals(info)){
				ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(bnd.getString("scp.apiv2.module.update.success"),bnd.getString("sdp.header.contacts")));
			}
			else{	
				JSONObject json = anonymizeUser(request);
				response.setContentType("text/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(json);
				out.close();
				return mapping.findForward(null);
			}
		}
		else if("reconcileDuplicateEmail".equals(action))
		{
			String value="false";
			String emailID=request.getParameter("emailID");
			String userID=request.getParameter("userID");
			java.util.Vector vect = ServiceDeskUtil.getInstance().getAllUserForEmailId(emailID);
			// userID is turned into a Long with new Long, so a missing or non-numeric value throws
			// out of execute before anything is written.
			value = CustomersUtil.getInstance().reconcileDuplicateEmail(vect,new Long(userID));
			response.setCharacterEncoding("UTF-8");                                                         
			response.setContentType("text/plain");                                                          
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();                                                                                    
			return mapping.findForward(null);
		}

		// Map from view key to display name for the built-in contact views; keys are compared with
		// viewType below.
		TreeMap views =  UserUtil.getInstance().getDefaultViews(request);
		ContactListViewForm clvf = (ContactListViewForm)form;
		String viewType = clvf.getViewType();
		String selectall= clvf.getSelectedAll();
		System.out.println("viewType1 in ContactListViewAction is :"+ viewType);

			
		// An explicit view switch replaces the form's view with the URL-decoded viewName
		// parameter, e.g. "All%5FContacts" becomes "All_Contacts".
		String viewChange= request.getParameter("ViewChanged");
		if(viewChange != null && "true".equals(viewChange)){
		viewType= request.getParameter("viewName");
		viewType = URLDecoder.decode(viewType, "UTF-8");
		}
		
		// With no view from the form or a view switch, the list falls back to all contacts with
		// its localized header.
		if(viewType == null)
		{
			viewType = "All_Contacts";
			request.setAttribute("viewHeader", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contacts.allcontacts"));
		}

		if(!views.isEmpty())
		{

			request.setAttribute("defaultViews", views);
			System.out.println("queues  "+views +"\n viewName "+viewType);
			// Walks a copy of the default views and stops at the first key whose string equals
			// viewType, using its value as the page header.
			TreeMap viewList = (TreeMap)views.clone();
			Set set=viewList.entrySet();
			Iterator it = set.iterator();
			String trStr = null;
			while(it.hasNext()){
				Map.Entry me = (Map.Entry)it.next();
				Object eVn=me.getKey();
				if(eVn != null && eVn.toString().equals(viewType))
				{
					trStr = (String)me.getValue();
					request.setAttribute("viewHeader", trStr);
					break;
				}
			}
			// No default view matched, so viewType names a custom view: the header comes from the
			// custom display name for this department, and viewType is set to null so the request
			// attributes and the form carry no built-in view name.
			if(trStr == null){
			System.out.println("does not contain key");
			request.setAttribute("viewHeader", ServiceDeskUtil.getInstance().getCustomDisplayNameForViewName(request,viewType,departmentID));
			viewType = null;
			}

		}
		
		// A forwarding action can set forwardedFrom as a request attribute; it is then
		// re-published with the search results header instead of the view header.
		String forwardedFrom = (String)request.getAttribute("forwardedFrom");
		logger.log(Level.INFO,"--->>> search forwardedFrom : "+forwardedFrom);
		if(forwardedFrom != null)
		{
			request.setAttribute("forwardedFrom",forwardedFrom);
			request.setAttribute("viewHeader", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.leftpanel.search.title"));
			request.setAttribute("viewName",viewType);
			request.setAttribute("viewType", viewType);
		}
		else
		{
			request.setAttribute("viewType", viewType);
			request.setAttribute("viewName",viewType);
		}
		clvf.setViewType(viewType);
		logger.log(Level.INFO,"Form class called for ContactListView======================{0}",clvf);
		String startsWith = request.getParameter("StartsWith");
		// The delete flag may come from the form or the request; it is then cleared on the form so
		// the form no longer holds it after this request.
		String delete=clvf.getDelete();

		if (delete == null)
			delete = request.getParameter("delete");

		clvf.setDelete(null);

		// The forwardedFrom request parameter wins over the request attribute as the search text.
		String searchString = request.getParameter("forwardedFrom");
		if (searchString == null) {
			searchString = (String) request.getAttribute("forwardedFrom");
		}
		String assignToAccount= request.getParameter("assignToAccount");
		String accountId=request.getParameter("assignToId");
			logger.log(Level.INFO,"Assign To Account {0}",assignToAccount);
			logger.log(Level.INFO,"Assign To AccountID {0}",accountId);
			// The form's assign target is reset to "0"; the account ID actually used is the one
			// read from the assignToId parameter above.
			clvf.setAssignToId("0");
		String approveContact= request.getParameter("approveContact");
		String copyToDept= request.getParameter("copyToDept");
		String copyToDeptId = request.getParameter("copyToId");
		String approveWithLogin = request.getParameter("approveWithLogin");
		logger.log(Level.INFO,"approveContact {0}",approveContact);
		logger.log(Level.INFO,"approveWithLogin {0}",approveWithLogin);
		logger.log(Level.INFO,"copyToDeptId "+copyToDeptId);
		String duplicateEmail = request.getParameter("duplicateEmail");

		// A duplicate email check skips all list work and forwards to the duplicate email page,
		// passing the email through when one is given.
		if((duplicateEmail != null) && (duplicateEmail.equals("true")))
		{
			String email = request.getParameter("email");

			if(email != null)
			{
				request.setAttribute("email", email);
			}

			return mapping.findForward("duplicateEmailPage");
		}
		
		// Alphabet filter: the letter or prefix gets a trailing "*" for a LIKE match on first
		// name, e.g. StartsWith "A" searches "A*". Errors only add a failure message, and the list
		// page is still returned.
		if(startsWith != null)
		{
			CVTableModelImpl model = null;
			request.setAttribute("startsWith",startsWith);
			logger.log(Level.INFO, "Entered startsWith != null");
			String keyword = startsWith + "*";
			Criteria c1 = new Criteria(new Column("aaauser","FIRST_NAME"),keyword,QueryConstants.LIKE,false);
			Criteria criteria = c1;
			try
			{
				SelectQuery custSqlImpl = AdminSelectQueryUtil.getInstance().getUserSelectQuery(criteria);
				model=(CVTableModelImpl)(SelectQueryUtil.getInstance().getTableModel(custSqlImpl));
				request.setAttribute("requesterModel",model);
				AdminUtil.setListViewRange(request,model);
				logger.log(Level.INFO, " The model of customer view is.",model);
			}
			catch(Exception dae)
			{
				ServiceDeskUtil.addFailureMessage(request,"Error while listing the Contacts.",true);
				logger.log(Level.INFO, " Exception while trying to get the contacts List. {0}",dae);
			}

			isAdUserImportEnabled(request, session);
			return mapping.findForward("ContactListPage");
		}

		// Search branch: results are only computed when one of the three search flags is present,
		// and the forward depends on which flag equals "yes".
		if(searchString != null) {
			request.setAttribute("forLogCall", "true");
			String isFromSearch = request.getParameter("isFromSearch");
			String isFromContactSearch = request.getParameter("isFromContactSearch");
			String isFromAccountSearch = request.getParameter("isFromAccountSearch");
			logger.log(Level.INFO, "Entered searchString for Contact != null"+searchString);
			try
			{
				if(isFromSearch != null || isFromContactSearch != null || isFromAccountSearch != null) {
					// The search text is read again from the raw query string and decoded once;
					// split with limit 2 keeps any "=" inside the value, so "forwardedFrom=a%3Db"
					// yields "a=b". If the parameter repeats, the last occurrence wins.
					String str[] = request.getQueryString().split("&");
					for(int i=0;i<str.length;i++) {
						if(str[i].startsWith("forwardedFrom"))
							searchString = java.net.URLDecoder.decode(str[i].split("=", 2)[1], "UTF-8");
					}
					// Angle brackets are escaped before the text is stored for display on the
					// results page.
					searchString = searchString.replaceAll("<", "&lt;");
					searchString = searchString.replaceAll(">", "&gt;");
					request.setAttribute("searchString", searchString);
					// Page size shown to the results page; it is fixed at 5 and is not used in the
					// lookups here.
					int indexRange = 5;
					Long department[] = new Long[]{departmentID};
					// Global search looks in both contacts and accounts and always shows items 1
					// to 5 of each, publishing both vectors and both index maps.
					if(isFromSearch != null && "yes".equals(isFromSearch)) {
						int startIndex = 1;
						int lastIndex = 5;
						String[] modules = new String[]{"Contact","Account"};
						Hashtable hash = SearchFiles.search(searchString,modules,department);
						ArrayList con_parentIDs = (ArrayList)hash.get("Contact");
                        Vector conVec = UserUtil.getInstance().getContactSearchVector(con_parentIDs,startIndex,lastIndex,request);
                        ArrayList acc_parentIDs = (ArrayList)hash.get("Account");
                        Vector accVec = CustomersUtil.getInstance().getAccountSearchVector(acc_parentIDs,startIndex,lastIndex,request);
                        request.setAttribute("requesterVector",conVec);
                        request.setAttribute("customerVector",accVec);
                        HashMap contactHash = new HashMap();
                        contactHash.put("conStartIndex", startIndex);contactHash.put("conLastIndex", lastIndex);contactHash.put("conIndexRange", indexRange);
                        request.setAttribute("contactHash", contactHash);
                        HashMap accountHash = new HashMap();
                        accountHash.put("accStartIndex", startIndex);accountHash.put("accLastIndex", lastIndex);accountHash.put("accIndexRange", indexRange);
                        request.setAttribute("accountHash", accountHash);
					}
					else if(isFromContactSearch != null && "yes".equals(isFromContactSearch)) {
						int conStartIndex = 1;
                        int conLastIndex = 5;
                        String siStr = request.getParameter("conStartIndex");
                        String liStr = request.getParameter("conLastIndex");
                        if(siStr != null) {
                           conStartIndex = Integer.parseInt(siStr);
                        }
                        if(liStr != null) {
                            conLastIndex = Integer.parseInt(liStr);
                        }
                        String[] modules = new String[]{"Contact"};
                        Hashtable hash = SearchFiles.search(searchString,modules,department);
                        ArrayList con_parentIDs = (ArrayList)hash.get("Contact");
                        Vector conVec = UserUtil.getInstance().getContactSearchVector(con_parentIDs,conStartIndex,conLastIndex,request);
                        request.setAttribute("requesterVector",conVec);
                        HashMap contactHash = new HashMap();
                        contactHash.put("conStartIndex", conStartIndex);contactHash.put("conLastIndex", conLastIndex);contactHash.put("conIndexRange", indexRange);
                        request.setAttribute("contactHash", contactHash);
					}
					else if(isFromAccountSearch != null && "yes".equals(isFromAccountSearch)) {
						int accStartIndex = 1;
                        int accLastIndex = 5;
						String siStr = request.getParameter("accStartIndex");
                        String liStr = request.getParameter("accLastIndex");
                        if(siStr != null) {
                            accStartIndex = Integer.parseInt(siStr);
                        }
                        if(liStr != null) {
                            accLastIndex = Integer.parseInt(liStr);
                        }
                        String[] modules = new String[]{"Account"};
                        Hashtable hash = SearchFiles.search(searchString,modules,department);
                        ArrayList acc_parentIDs = (ArrayList)hash.get("Account");
                        Vector accVec = CustomersUtil.getInstance().getAccountSearchVector(acc_parentIDs,accStartIndex,accLastIndex,request);
                        request.setAttribute("customerVector",accVec);
                        HashMap accountHash = new HashMap();
                        accountHash.put("accStartIndex", accStartIndex);accountHash.put("accLastIndex", accLastIndex);accountHash.put("accIndexRange", indexRange);
                        request.setAttribute("accountHash", accountHash);
					}
				}
			}
			catch(Exception dae)
			{
				ServiceDeskUtil.addFailureMessage(request,"Error while listing the Contacts.",true);
				logger.log(Level.INFO, " Exception while trying to get the contacts List. {0}",dae);
			}
			// Each search flag leads to its own results page; when no flag is "yes" the normal
			// contact list page is shown.
			if(isFromSearch != null && "yes".equals(isFromSearch)) {
				return mapping.findForward("SearchtList");
			}
			else if(isFromContactSearch != null && "yes".equals(isFromContactSearch)) {
				System.out.println("to ContactSearchtList");
				return mapping.findForward("ContactSearchtList");
			}
			else if(isFromAccountSearch != null && "yes".equals(isFromAccountSearch)) {
				System.out.println("to AccountSearchtList");
				return mapping.findForward("AccountSearchtList");
			}
			isAdUserImportEnabled(request, session);
			return mapping.findForward("ContactListPage");
		}
		// Only the first present parameter among approveContact, copyToDept, approveWithLogin,
		// assignToAccount and delete is acted on; the rest are ignored in that request.
		if(approveContact!=null)
		{
			String approveList[] = request.getParameterValues("delUserList");
			// The null check in the loop condition makes an empty selection a no-op; each contact
			// is approved and then sent an acknowledgement.
			for(int i=0;approveList!=null && i<approveList.length;i++)
			{
				UserUtil.getInstance().UpdateToApprove(new Long(approveList[i]),departmentID);
				WorkOrderUtil.getInstance().sendAcknowledgeForContactRequest(new Long(approveList[i]));
			}
		}
		else if(copyToDept!=null)
		{
			try
			{
				String copyToDeptList[] = request.getParameterValues("delUserList");
				for(int i=0;i<copyToDeptList.length;i++)
				{
					CustomersUtil.getInstance().importRelatedAccounts(new Long(copyToDeptList[i]), new Long(copyToDeptId));
					// An index entry for the target department is only added when it differs from
					// the current department.
					if(!departmentID.equals(new Long(copyToDeptId)))
					{
						ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", new Long(copyToDeptList[i]), new Long(copyToDeptId));
					}
				}
				ServiceDeskUtil.addSuccessMessage( request , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contacts.departments.copyto") );
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,"Error while copying to Business Unit",true);
				logger.log(Level.INFO,"Exception while copying to Business Unit ::::::{0}",e);
			}
		}
		else if(approveWithLogin!=null)
		{
			String approveList[] = request.getParameterValues("delUserList");

			logger.log(Level.INFO," Inside Approve and giv login permission >>>>>>>>{0}");
			for (int j=0;j<approveList.length;j++ )
			{
				// With approveWithLogin, login account details are set and the acknowledgement
				// sent only for contacts whose approval returned true.
				boolean result =UserUtil.getInstance().UpdateToApprove(new Long(approveList[j]),departmentID);
				logger.log(Level.INFO," result is >>>>>>>>{0}",result);
				if(result)
				{
					logger.log(Level.INFO," result is now inside >>>>>>>>{0}",result);
					UserUtil.getInstance().setAccountInfo(new Long(approveList[j]),departmentID);
					WorkOrderUtil.getInstance().sendAcknowledgeForContactRequest(new Long(approveList[j]));
				}

			}
		}
		else if(assignToAccount!=null)
		{
			try{
				logger.log(Level.INFO,"Inside Assign to Account");
				String contactArray[] = request.getParameterValues("delUserList");
				logger.log(Level.INFO,"Contact Array to Assign to Account :{0}",contactArray);
				logger.log(Level.INFO,"Contact Array to Assign to Account accountid:{0}",accountId);
				// The form's selection is emptied before assigning, so the checked contacts are
				// not carried into the next rendering.
				String temp1[] = new String[]{};
				clvf.setDelUserList(temp1);
				// Assignment runs inside a user transaction. Index updates run after the commit
				// and only when the assignment reports success; any exception adds a failure
				// message and rolls the transaction back.
				ResourcesUtil.getInstance().getUserTransaction().begin();
			boolean isAssign = UserUtil.getInstance().AssignContactsToAccount(new Long(accountId),contactArray,departmentID);
			ResourcesUtil.getInstance().getUserTransaction().commit();
				if(isAssign)
				{
					for(int i=0;i<contactArray.length;i++)
					{
						Long upUserID = new Long(contactArray[i]);
			 			ServiceDeskUtil.getInstance().enterIndexDetails("Requester","Contact","Update",upUserID,departmentID);
					}
				    ServiceDeskUtil.addSuccessMessage( request , ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.contacts.assign.account") );
				}
			}
			catch(Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request,"Error while assign to Account",true);
				ServiceDeskUtil.rollback("Exception while rolling back transaction, Assigning Contacts to Accounts");
				logger.log(Level.INFO,"Exception while assign to Account ::::::{0}",e);
			}

		}
		else if(delete != null)   
		{
		String[] selectCon = null;
		// Select-all takes its IDs from the session's count query rather than from the checked
		// boxes, so it covers every contact the current list query matches.
		if("selectAll".equals(selectall)){
				HttpSession httpSession = request.getSession();
				Column rCount = new Column("aaauser","USER_ID");
				SelectQuery sq = (SelectQuery)httpSession.getAttribute("REQUESTER_COUNT_QUERY");
				if(sq != null){
					List selectColumns= sq.getSelectColumns();
					// Select, sort and group-by columns are removed from the last index down to 0,
					// so each removal does not shift the positions still to be removed; the query
					// then selects only USER_ID.
					for(int i=selectColumns.size()-1; i>=0 ;i--)
					{
						sq.removeSelectColumn(i);
					}
					List sortColumns=sq.getSortColumns();
					for(int i=sortColumns.size()-1; i>=0 ;i--)
					{
						sq.removeSortColumn(i);
					}
					List groupByColumns=sq.getGroupByColumns();
					for(int i=groupByColumns.size()-1; i>=0 ;i--)
					{
						sq.removeGroupByColumn(i);
					}
					sq.addSelectColumn(rCount);
					sq.setRange(new Range(1,0));
					String query= RelationalAPI.getInstance().getSelectSQL(sq);
					// The session query is changed in place, and its cache entry is cleared once
					// the SQL text has been produced.
					ServiceDeskUtil.getInstance().clearFromLocalCache("REQUESTER_COUNT_QUERY",request);
					logger.log(Level.INFO," The query to delete is."+query);
					String selectedIds=UserUtil.getInstance().getAllIdsString(query);
					// The helper returns the IDs as one comma-separated string, which is split
					// into the array to delete.
					selectCon= selectedIds.split(",");
				}
		}
		else{
		selectCon = request.getParameterValues("delUserList");
		}
		logger.log(Level.INFO," The Selected ids to delete is.  {0}",selectCon);	
		String[] temp =  new String[]{};
		clvf.setDelUserList(temp);
		// Only a select-all of more than 100 IDs goes to the background thread, with a warning
		// message; 150 IDs start the thread, while exactly 100 are deleted in this request.
		// Checked-box selections are always deleted here, whatever their count.
		if("selectAll".equals(selectall) && selectCon!=null && selectCon.length>100){
			new DelContactThread(selectCon,departmentID);
			String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("scp.accounts.delete.warningmsg");
			ServiceDeskUtil.addWarningMessage(request,message);
		}
		else if(selectCon!=null && selectCon.length>0)
		{
			UserUtil.getInstance().deleteUsers(selectCon,request);
		}
	   String FromAcc=request.getParameter("FromAcc");
	   // After deleting from an account's page, control returns to that account: with a
	   // CustomerPage path P and AccId 5 the forward becomes
	   // "P?id=5&mode=view&from=ContactDelete".
	   if(FromAcc!=null)
	   {
	      String AccID=request.getParameter("AccId");
	      ActionForward forward=mapping.findForward("CustomerPage");
	      String path=forward.getPath();
	      logger.log(Level.INFO, " Action forward path : {0}",path);
	      path=path+"?id="+AccID+"&mode=view&from=ContactDelete";
	      forward=new ActionForward(path);
          path=forward.getPath();
	      logger.log(Level.INFO, " Action forward path : {0}",path);
	      return forward;
	   }	   
	}

	// Reached after a bulk operation or when nothing else matched; the import link is prepared and
	// the list page shown.
	isAdUserImportEnabled(request, session);
	return mapping.findForward("ContactListPage");

} 
	/**
	 * Background worker for large bulk runs; each constructor calls start(), so creating an
	 * instance is enough to begin processing and callers keep no reference.
	 */
	public class DelContactThread extends Thread
	{
		String selectCon[] = null ;
		Long departmentID=null;
		/**
		 * Chooses between anonymizing and deleting each contact; the two-argument constructor
		 * leaves it false, so that path always deletes.
		 */
		boolean isAnonmynize = false;

		DelContactThread(String selectCon[],Long departmentID)
		{
			this.selectCon =  selectCon;
			this.departmentID=departmentID;
			start();
		}
		
		DelContactThread(String[] userIds,Long departmentID,boolean isAnonymize) {
			isAnonmynize = isAnonymize;
			this.departmentID=departmentID;
			this.selectCon = userIds;
			start();
		}

		public void run()
		{
			logger.log(Level.INFO," The Contact deletion/anonymization thread started");
			ArrayList failedUserDelList=new ArrayList();
			ArrayList successUserIdDelList=new ArrayList();
			String deleteType = "bulkContDel";
			// IDs are handled one at a time; a failure on one ID is recorded and the loop goes on
			// with the next.
			for(int i=0,len = selectCon.length;i<len;i++)
			{
				String id = selectCon[i];
				try
				{
					if(isAnonmynize){
						// Anonymized contacts get the name "Anonymize_" plus their ID, e.g. ID 42
						// becomes "Anonymize_42".
						String anonymizeUserName = "Anonymize_"+id;
						UserAdminUtil.getInstance().deleteContactDetails(id,departmentID,null,false,deleteType,anonymizeUserName);
					}
					else{
						UserAdminUtil.getInstance().deleteContactDetails(id,departmentID,null,false,deleteType);
					}
					successUserIdDelList.add(id);
				}
				catch(Exception e)
				{
					failedUserDelList.add(id);
				}

			}
			try{
				// One summary line lists the succeeded IDs and, only when there are any, the
				// failed IDs, and is written to the error log; a failure to write it is only
				// logged.
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("Contacts (in bulk) with ids ");
				stringBuilder.append(successUserIdDelList);
				stringBuilder.append(" deleted successfully.");
				if (failedUserDelList.size() > 0) {
					stringBuilder.append(" Failed to delete users with its ids ");
					stringBuilder.append(failedUserDelList );
				}
				ServiceDeskUtil.getInstance().populateErrorLog("Contact", stringBuilder.toString(), "");
			}
			catch(Exception e){
				logger.log(Level.INFO,"Exception while populating error log for contact delete in thread  {0}",e);
			}
			logger.log(Level.INFO,"The Contact deletion/anonymization ended");
		}
	}

	/**
	 * This method is used to handle the HTML part to import user form Active Directory.
	 * @param request
	 * @param session
	 * @throws Exception
	 */
	private void isAdUserImportEnabled(HttpServletRequest request,HttpSession session) throws Exception{
		// Sets the "ImportAdUsers" attribute to an empty string unless the user may create
		// accounts. For permitted users, a demo build with a login other than administrator gets a
		// link that calls disableForDemo. Otherwise, with the directory module enabled, Windows
		// hosts get a link that opens the import window and other hosts get a link that calls
		// disableForLinux.
		boolean isContactAdditionPermitted = SDAuthorizationUtil.getInstance().isUserPermitted(request, "CreateAccounts");
		String adLink = "";
		if(isContactAdditionPermitted){
		boolean isADEnable = ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory");
		String osName = System.getProperties().getProperty("os.name");
		String aTxt = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterList.importFromActiveDir");
		if(SDDataManager.getInstance().isDemoBuild() && !session.getAttribute("loginName").equals("administrator")){
			adLink = "<a href='javascript:disableForDemo()' class='fontBlackBold'>"+aTxt+"</a>";
			}
		else if(isADEnable){
		if(osName.toLowerCase().contains("windows")){
			adLink = "<a href=\"javascript:NewWindow('ImportADUsers.do?action=contact', 'ImportADUsers', 600, 500, 'yes', 'center')\" class='fontBlackBold'>"+aTxt+"</a>";
			} 
		else {
			adLink = "<a class='fontBlackBold' href='javascript:disableForLinux()'>"+aTxt+"</a>";
					}
				}
		}
		request.setAttribute("ImportAdUsers", adLink);
	}

	/**
	 * Parses the "input_data" JSON, adds an is_privacy_enabled flag and needs a dept_id string,
	 * since getString throws when the key is missing. With is_all_contact "true" and more than 100
	 * IDs from the session query it starts the background thread and answers success at once;
	 * every other case goes to the synchronous anonymization helper with the enriched JSON.
	 */
	private JSONObject anonymizeUser(HttpServletRequest request)throws Exception{
		String input = request.getParameter("input_data");
		JSONObject json = new JSONObject(input);
		JSONObject resultJson = new JSONObject();
		String isAllContact = null;
		SDResourceBundle bnd = new SDResourceBundle(request);
		if(json.has("is_all_contact")){
			isAllContact = json.getString("is_all_contact");
		}
		String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf", "Anon_User");
		// Privacy is on only when the stored value is exactly "true". The same flag is given to
		// the thread, so with privacy off the background run deletes contacts instead of
		// anonymizing them.
		boolean isAnon =  "true".equals(isAnonUserEnabled) ? true : false;
		json.put("is_privacy_enabled", isAnon);
		String departmentId = json.getString("dept_id");
		Long deptId = new Long(departmentId);
		if("true".equals(isAllContact)){
			String[] userIds = null;
			try{
				HttpSession httpSession = request.getSession();
				Column rCount = new Column("aaauser","USER_ID");
				SelectQuery sq = (SelectQuery)httpSession.getAttribute("REQUESTER_COUNT_QUERY");
				// Same rewrite as the select-all delete: the session count query is cut down to
				// USER_ID so its result is the full list of IDs.
				if(sq != null){
					List selectColumns= sq.getSelectColumns();
					for(int i=selectColumns.size()-1; i>=0 ;i--)
					{
						sq.removeSelectColumn(i);
					}
					List sortColumns=sq.getSortColumns();
					for(int i=sortColumns.size()-1; i>=0 ;i--)
					{
						sq.removeSortColumn(i);
					}
					List groupByColumns=sq.getGroupByColumns();
					for(int i=groupByColumns.size()-1; i>=0 ;i--)
					{
						sq.removeGroupByColumn(i);
					}
					sq.addSelectColumn(rCount);
					sq.setRange(new Range(1,0));
					String query= RelationalAPI.getInstance().getSelectSQL(sq);
					ServiceDeskUtil.getInstance().clearFromLocalCache("REQUESTER_COUNT_QUERY",request);
					String selectedIds=UserUtil.getInstance().getAllIdsString(query);
					userIds= selectedIds.split(",");
				}
			}
			catch(Exception e){
				// If building the ID list fails, userIds stays null and the request falls through
				// to the synchronous helper.
				logger.log(Level.INFO,"Exception while getting select query to delete all contacts id from session   {0}",e);
			}
			if(userIds != null && userIds.length > 100){
				new DelContactThread(userIds,deptId,isAnon);
				resultJson.put("status", "success");
				resultJson.put("msg", bnd.getString("scp.accounts.delete.warningmsg"));
			}
			else{
				resultJson =  UserUtil.getInstance().anonymizeUser(request,json);
			}
		}
		else{
		    resultJson =  UserUtil.getInstance().anonymizeUser(request,json);
		}
		return resultJson;
	}

}
