/*
 * Merges duplicate requester contacts into one chosen master contact for a Struts request. execute
 * branches on the action parameter. reconcile_data returns the selected users' details as JSON
 * through getReconcileContactInfo, and reconcile runs reconcileNAnonymizeUser and returns its
 * JSON. Any other value drives a form flow: it first lists the contacts named in clist, and once a
 * radio choice arrives it moves their work orders, conversations, notes and notifications to the
 * chosen user and deletes the others. Both merge paths copy the last merged user's email into the
 * master's second email, carry over a Twitter screen name when the master has none, reindex
 * affected records and import related accounts for each department of the merged users.
 */
package com.adventnet.servicedesk.customer.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.customer.form.ReconcileForm;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.customer.util.UserUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request fields; each request's data lives in locals and request attributes, and
 * only the logger is shared.
 */
public class ReconcileAction extends Action{
	/**
	 * Exceptions caught in the data steps are logged here at INFO level.
	 */
	private static Logger logger= Logger.getLogger(ReconcileAction.class.getName());
/**
 * Returns a null forward for the two JSON actions, because their response body is already written;
 * the form flow always forwards to ReconcilePage. Number or JSON parsing that fails outside the
 * inner try blocks throws out of this method to Struts.
 */
public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
	// The action parameter selects one of the JSON endpoints; a null or any other value falls
	// through to the form-based flow.
	String action = request.getParameter("action");
	logger.log(Level.INFO,"action value isss  "+action);
	if("reconcile_data".equals(action))
	{
		JSONObject resultJson = getReconcileContactInfo(request);
		// The JSON object is printed in its string form and the writer is then closed, so nothing
		// else may be written to the response afterwards.
		response.setContentType("text/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(resultJson);
		out.close();
	}
	else if("reconcile".equals(action))
	{
		JSONObject resultJson = reconcileNAnonymizeUser(request);
		response.setContentType("text/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(resultJson);
		out.close();
	}
	else
	{
		System.out.println("Inside the Reconcile Action");
	  // clist wins over the radio selection: when it is present the page is in its listing step,
	  // even if a radio value was also submitted.
	  String idList = request.getParameter("clist");
	  ReconcileForm rcf = (ReconcileForm)form;
	  rcf.getReconcile();
	  // radioSel carries the chosen master's user id as a string and is only used when clist is
	  // absent.
	  String radioSel = rcf.getRadioSel();
	  System.out.println("This is radio "+radioSel);
	  if(idList!=null)
	  {
		   System.out.println("--Before iterating all the request values--");
		   Enumeration e = request.getParameterNames();
		while(e.hasMoreElements()){
			String paramName = (String)e.nextElement();
			request.getParameter(paramName);
		}
		   String selectid = request.getParameter("clist");
		   request.setAttribute("relist",selectid);
		   System.out.println("This is the clist "+selectid);
		   // Splits on commas with any whitespace before them, and hasNextLong stops at the first
		   // token that is not a long. For clist "12,15,20" the loop reads 12, 15 and 20, while
		   // "12,x,20" yields only 12.
		   Scanner s = new Scanner(selectid).useDelimiter("\\s*,");
		   Criteria c = null;
		   Criteria c1=null;
		   while(s.hasNextLong())
		   {
			   long aLong = s.nextLong();
			   System.out.println("This is long ids "+aLong);
			   Long userid = new Long(aLong);
			   // Each id's EQUAL criteria is OR-ed into c1, giving USER_ID = 12 OR USER_ID = 15 OR
			   // USER_ID = 20 for the example above; c1 stays null when no id parses.
			   c = new Criteria(Column.getColumn("aaauser", "USER_ID"),userid,QueryConstants.EQUAL);
			           if(c1==null)
				           {
				        	   c1=c;
				           }
				           else
				           {
					   c1=c1.or(c);
				           }
		   }
		   Criteria criteria = c1;
		   try{
			   // The user query is given extra select columns from the ucinfo, user_contact,
			   // AaaLogin, custreq and org aliases, so those key columns are in the fetched
			   // DataObject and the per-user lookups below can match on them.
			   SelectQuery reconid = AdminSelectQueryUtil.getInstance().getUserSelectQuery(criteria);
			   System.out.println("This is select query "+reconid);
				  
				  reconid.addSelectColumn(Column.getColumn("ucinfo", "CONTACTINFO_ID"));
				  reconid.addSelectColumn(Column.getColumn("user_contact", "CONTACTINFO_ID"));
				  reconid.addSelectColumn(Column.getColumn("user_contact", "USER_ID"));
				  reconid.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
				  reconid.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
				  reconid.addSelectColumn(Column.getColumn("custreq", "CUST_REQ_ID"));
				  reconid.addSelectColumn(Column.getColumn("custreq", "REQUESTER_ID"));
				  reconid.addSelectColumn(Column.getColumn("custreq", "CUSTOMER_ID"));
				  reconid.addSelectColumn(Column.getColumn("org", "ORG_ID"));
				  DataObject recondata = ResourcesUtil.getInstance().getPersistenceRemote().get(reconid);
				  // Each aaauser row is one user. The other values come from the same DataObject
				  // by chaining keys: user id to contact info id to email and landline, user id to
				  // login name, and user id to customer id to org name.
				  Iterator it = recondata.getRows("aaauser");
				  Hashtable master = new Hashtable();
				  while(it.hasNext()){
 					   	Row r = (Row) it.next();
				  Long userId = (Long)r.get("USER_ID");
				  Criteria c2 = new Criteria(Column.getColumn("user_contact", "USER_ID"), userId, QueryConstants.EQUAL);
				  Long contactid = (Long)recondata.getValue("user_contact", "CONTACTINFO_ID",c2);
				  Criteria c3 = new Criteria(Column.getColumn("ucinfo", "CONTACTINFO_ID"),contactid,QueryConstants.EQUAL); 
				  Criteria c4 = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
				  Criteria c41 = new Criteria(Column.getColumn("custreq", "REQUESTER_ID"),userId,QueryConstants.EQUAL);
				  Long custid = (Long)recondata.getValue("custreq", "CUSTOMER_ID",c41);
				  
				  Criteria c42 = new Criteria(Column.getColumn("org", "ORG_ID"), custid,QueryConstants.EQUAL);
				  String name1 = (String)r.get("FIRST_NAME");
				  String login = (String)recondata.getValue("AaaLogin", "NAME",c4);
				  String email = (String)recondata.getValue("ucinfo", "EMAILID",c3);
				  String phone = (String)recondata.getValue("ucinfo", "LANDLINE",c3);
				  String account = (String)recondata.getValue("org", "NAME",c42);
					// Only non-null values are stored, so the page sees a missing key for an empty
					// field; master maps each user id to this table.
					Hashtable ht = new Hashtable();
					if(userId!=null){
				       ht.put("userid", userId);
					}
					if(name1!=null){
				       ht.put("name", name1);
					}
					if(login!=null){
				       ht.put("login", login);
					}
					if(email!=null){
				       ht.put("email", email);
					}
					if(phone!=null){
	   				   ht.put("phone", phone);
	   				}
					if(account!=null){
	   				   ht.put("account", account);
	   				}
					if(ht!=null)
						{
							master.put(userId,ht);
						}
				  					if(master!=null)
				  					{
				  						// The attribute is set inside the row loop, so it exists
				  						// only when at least one aaauser row came back.
				  						request.setAttribute("master", master);
				  					}
				  					else
				  					{
				  						request.setAttribute("master", "NoData");
				  					}
				  }
				  // Reads the attribute back only to print each user's table to the console.
				  Hashtable nam = (Hashtable)request.getAttribute("master");
				  Enumeration e1 = nam.keys();
				  while (e1.hasMoreElements())
				  {
                      System.out.println(nam.get(e1.nextElement()));
				  }			 
		   }catch(Exception dae){
			   // Any failure in the query or the lookups becomes a failure message on the request,
			   // and the page is still shown.
			   ServiceDeskUtil.addFailureMessage(request, "Error while listing the Contacts.", true); 
			   logger.log(Level.INFO, " Exception while trying to get the contacts List. {0}",dae);
		   }
		return mapping.findForward("ReconcilePage");
	}
         else if(radioSel!=null)
          {
		System.out.println("The radioSel "+radioSel);
		// radioSel must parse as a long; otherwise NumberFormatException leaves execute, because
		// this line is outside the try blocks.
		Long radioId = new Long(radioSel);
		System.out.println("The radioId_Long "+radioId);
		// relist holds the same comma-separated id list as the listing step and is parsed the same
		// way.
		String newlist = request.getParameter("relist");
		System.out.println("The new list is "+newlist);
      	   Scanner s = new Scanner(newlist).useDelimiter("\\s*,");
      	   Criteria c=null;
      	   Criteria conC = null;
      	   Criteria createdIDCrit = null;
      	   Criteria c2 = null;
      	   Criteria c3 = null;
      	   Criteria c1 = null;
      	   Criteria c12 = null;
      	   Criteria c4=null;
      	   Criteria c14=null;
      	   Criteria c5=null;
      	   Criteria c13= null;
      	   Criteria c11= null;
      	   Criteria dep = null;
      	   Criteria depCri=null;
      	// second ends as the last non-master id in list order, and it names the user whose email
      	// and screen name are copied to the master.
      	Long second= null;
      	  // Collects every merged id except the master; these users are deleted after their
      	  // records are moved.
      	  ArrayList delIndexArray =new ArrayList();
      	   while(s.hasNextLong())
      	   {
      		   
      		   
      		   long aLong = s.nextLong();
      		   System.out.println("The User Ids are: "+aLong);
      		   Long userno = new Long(aLong);
      		   // The master is skipped, so it is never deleted and adds no criteria. Example:
      		   // relist "12,15,20" with radioSel 15 gives delIndexArray [12, 20] and second 20.
      		   if(userno.longValue()==radioId.longValue())
      		   {
      			   System.out.println("Inside if loop to avoid  ");
      			 continue;
      		   }
      		   
                    second = userno;
      				delIndexArray.add(second);
      				   
      				    // One EQUAL criteria is built per merged id for each table column; each is
      				    // OR-ed into its accumulator below, so each accumulator covers every
      				    // merged id.
      				    c = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),userno,QueryConstants.EQUAL);
      				 Criteria cretedByCrit = new Criteria(Column.getColumn("WorkOrder", "CREATEDBYID"),userno,QueryConstants.EQUAL);
      				   Criteria conCrit = new Criteria(Column.getColumn("Conversation", "REQUESTERID"),userno,QueryConstants.EQUAL);
      				   c5 = new Criteria(Column.getColumn("Notes", "USERID"),userno,QueryConstants.EQUAL);
      				   c11 = new Criteria(Column.getColumn("AaaUser", "USER_ID"),userno,QueryConstants.EQUAL);
      				   c13 = new Criteria(Column.getColumn("Notification", "RECIPIENTID"),userno,QueryConstants.EQUAL);
      				   dep = new Criteria(Column.getColumn("DepartmentUser", "USERID"),userno,QueryConstants.EQUAL);
      				   // The same OR accumulation is used as below, written as a conditional: the
      				   // first criteria starts the chain and later ones are OR-ed on.
      				   conC = (conC==null) ? conCrit : conC.or(conCrit);
      				   createdIDCrit = (createdIDCrit==null) ? cretedByCrit : createdIDCrit.or(cretedByCrit);
      			   if(c1==null)
      			   {
      				   c1=c;
      			   } 
      			   else
      			   {
      				   c1=c1.or(c);
      			   }
      			   if(c2==null)
      			   {
      				   c2=c4;
      			   }
      			   else
      			   {
      				   c2=c2.or(c4);
      			   }
      			   if(c3==null)
      			   {
      				   c3=c5;
      			   }
      			   else
      			   {
      			   	c3=c3.or(c5);
      			   }
      			   if(c12==null)
      			   {
      				   c12=c11;
      			   }
      			   else
      			   {
      			   	c12=c12.or(c11);
      			   }
      			   if(c14==null)
      			   {
      				   c14=c13;
      			   }
      			   else
      			   {
      			   c14=c14.or(c13);
      			   }
      			   if(depCri == null)
       			   {
      				depCri=dep;
       			   }
       			   else
       			   {
       				depCri=depCri.or(dep);
       			   }
      		        
      	   }
      	  // secondID is null when every listed id equals the master, and then the copy step below
      	  // is skipped.
      	  Long secondID = second;
		Criteria criteria = c1;
		Criteria criteriaCon = conC;
		   Criteria createdCrit = createdIDCrit;
      	   Criteria criteria2 = c3;
      	   Criteria criteria11 = c12;
      	   Criteria criteria13 = c14;
      	   Criteria depCriteria = depCri;
		System.out.println("This is the ccriteria "+criteria);
		System.out.println("This is the ccriteria2 "+criteria2);
		System.out.println("This is the ccriteria111 "+criteria11);
		System.out.println("This is the ccriteria133 "+criteria13);
		System.out.println("This is thedepCriteria "+depCriteria);
		Long secondId=null;
		if(secondID!=null)
			{
			   try{
				   // Looks up the last merged user's primary email through its contact info row,
				   // and its Twitter screen name.
				   Criteria cr1 = new Criteria(Column.getColumn("aaauser", "USER_ID"),secondID,QueryConstants.EQUAL);
				   System.out.println("Criteria Cr1 "+cr1);
			       SelectQuery secondq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(cr1);
			       System.out.println("Select Query secondq "+secondq);
			       secondq.addSelectColumn(Column.getColumn("ucinfo", "CONTACTINFO_ID"));
			       secondq.addSelectColumn(Column.getColumn("user_contact", "CONTACTINFO_ID"));
			       secondq.addSelectColumn(Column.getColumn("user_contact", "USER_ID"));
			       DataObject querydata = ResourcesUtil.getInstance().getPersistenceRemote().get(secondq);
			       System.out.println("Data Object querydata "+querydata);
				     Row sr = querydata.getRow("aaauser");
				     System.out.println("The Row sr "+sr);
				     secondId = (Long)sr.get("USER_ID");
				     System.out.println("secondId  from aaauser" +secondId);
					 Criteria cr2 = new Criteria(Column.getColumn("user_contact", "USER_ID"),secondID,QueryConstants.EQUAL);
					 Long contacts1 = (Long)querydata.getValue("user_contact", "CONTACTINFO_ID",cr2);
					 Criteria cr3 = new Criteria(Column.getColumn("ucinfo", "CONTACTINFO_ID"),contacts1,QueryConstants.EQUAL);
					  String secondEmail = (String)querydata.getValue("ucinfo", "EMAILID",cr3);
					  Criteria twtCrit = new Criteria(Column.getColumn("TwitterUser", "USERID"),secondID,QueryConstants.EQUAL);
					  String screenName  = (String)DBUtilities.getInstance().getResultObject("TwitterUser",twtCrit, "SCREENNAME");
					  System.out.println("This is the second ScreenName "+screenName);
					  System.out.println("This is the secondEmail "+secondEmail);
					  // The merged user's email is written into the master's SECONDEMAILID column
					  // in SDUser.
					  if(secondEmail!=null)
					  {
						  Criteria criteriase =new  Criteria(Column.getColumn("SDUser", "USERID"),radioId,QueryConstants.EQUAL);
						  DBUtilities.getInstance().updateColumnStatus("SDUser", "SECONDEMAILID", secondEmail, criteriase);
						  
					  }
					  // A screen name is carried over only when the master has no TwitterUser row,
					  // in which case one is inserted, or has one whose screen name is null or
					  // empty. A non-empty existing name is kept.
					  if(screenName!=null)
					  {
						  Criteria criter_twt = new  Criteria(Column.getColumn("TwitterUser", "USERID"),radioId,QueryConstants.EQUAL);
						  DataObject twtDo = DataAccess.get("TwitterUser",criter_twt);
						  if(!twtDo.isEmpty())
						  {
							  Row twt_row = twtDo.getRow("TwitterUser");
							  String oldscreenName = (String)twt_row.get("SCREENNAME");
							  if(oldscreenName==null||"".equals(oldscreenName))
							  {
							  	DBUtilities.getInstance().updateColumnStatus("TwitterUser", "SCREENNAME",screenName,criter_twt);
							  }					  
						  }
						  else
						  {
							  Hashtable hash = new Hashtable();
							  hash.put("USERID",radioId);
							  hash.put("SCREENNAME",screenName);
							  DBUtilities.getInstance().insertRecord("TwitterUser", hash);
						  }
					  }
			   }
			   catch(Exception se)
				{
					// Failures in the copy step are only logged; the reassignment below still
					// runs.
					logger.log(Level.INFO, " Exception while trying to update secondemail. {0}",se);
				}
		}
		try{
			// The department ids of all merged users are read before deleteUsers runs, so the list
			// does not depend on what the deletion removes.
			Vector depVEctor = DBUtilities.getInstance().getResultVector("DepartmentUser", depCriteria,"DEPARTMENTID");
			
		// Points every row that refers to a merged user at the master: work order requester and
		// creator, conversation requester, note user and notification recipient. The boolean
		// results are only printed, so a false return does not stop the merge.
		boolean result = DBUtilities.getInstance().updateColumnStatus("WorkOrder", "REQUESTERID", radioId, criteria);
		DBUtilities.getInstance().updateColumnStatus("WorkOrder", "CREATEDBYID", radioId, createdCrit);
		DBUtilities.getInstance().updateColumnStatus("Conversation", "REQUESTERID", radioId, criteriaCon);
		System.out.println("This is the new result "+result);
		boolean result2 = DBUtilities.getInstance().updateColumnStatus("Notes", "USERID", radioId, criteria2);
		System.out.println("This is the result2 "+result2);
		boolean result13 =  DBUtilities.getInstance().updateColumnStatus("Notification", "RECIPIENTID", radioId, criteria13);
		System.out.println("This is the result13 "+result13);
		
		
		// Exposes the master id and the original list to the page.
		request.setAttribute("radioid",radioId);
		request.setAttribute("rlist",newlist);  
		int arrLen = delIndexArray.size();
		// deleteUsers takes the ids as strings, so the collected Longs are converted in order.
		String[] selectCon = new String[arrLen];
		for(int i =0;i<arrLen;i++)
		{
			selectCon[i]= delIndexArray.get(i).toString();
		}
		boolean result11 = UserUtil.getInstance().deleteUsers(selectCon, request);
		// Index updates run only when deletion reports success: first a Delete entry for each
		// removed contact under the request's department, then an Update queue entry for each work
		// order now requested by the master, using that work order's own department.
		if(result11){
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			for(int delContact=0;delContact<delIndexArray.size();delContact++)
			{
				Long delContactId = (Long)delIndexArray.get(delContact);
				ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Delete", delContactId, departmentID);
			}
			
			Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),radioId, QueryConstants.EQUAL);
			DataObject woReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder",critWO);
			if(woReqDO != null && !woReqDO.isEmpty())
			{
				Iterator woIT = woReqDO.getRows("WorkOrder");
				while(woIT.hasNext())
				{
					Row rowReq = (Row)woIT.next();
					Long woID = (Long)rowReq.get("WORKORDERID");
					departmentID =(Long)rowReq.get("DEPARTMENTID");
					ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", woID, departmentID);
				}
			}
		
		}
		System.out.println("This is the result11 "+result11);
		Vector newVec = new Vector();
		// Drops duplicate department ids while keeping first-seen order; for [3, 5, 3] newVec
		// becomes [3, 5]. Related accounts are then imported for the master once per remaining
		// department.
		for(int i =0;i<depVEctor.size();i++)
		{
			if(newVec.contains(depVEctor.get(i)))
			{
				
			}
			else
			{
				newVec.add(depVEctor.get(i));
			}
		}
		Criteria depcheckCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"),radioId,QueryConstants.EQUAL);
		System.out.println("the dep vector with duplicate is "+depVEctor);
		System.out.println("the dep vector without duplicate is "+newVec);
		DataObject depDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		for(int i =0;i<newVec.size();i++)
		{
			String depStr = newVec.get(i).toString();
			CustomersUtil.getInstance().importRelatedAccounts(radioId,new Long(depStr));
		}
		ResourcesUtil.getInstance().getPersistenceRemote().add(depDO);
		 // Reloads the master's details with the same joins and lookups as the listing step, plus
		 // the org name, and exposes them as the rad attribute.
		 Criteria criteriaa = new Criteria(Column.getColumn("aaauser", "USER_ID"),radioId,QueryConstants.EQUAL);
	     SelectQuery reconid = AdminSelectQueryUtil.getInstance().getUserSelectQuery(criteriaa);
	    reconid.addSelectColumn(Column.getColumn("ucinfo", "CONTACTINFO_ID"));
	    reconid.addSelectColumn(Column.getColumn("user_contact", "CONTACTINFO_ID"));
	    reconid.addSelectColumn(Column.getColumn("user_contact", "USER_ID"));
	    reconid.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
	    reconid.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
	    reconid.addSelectColumn(Column.getColumn("custreq", "CUST_REQ_ID"));
	    reconid.addSelectColumn(Column.getColumn("custreq", "REQUESTER_ID"));
	    reconid.addSelectColumn(Column.getColumn("custreq", "CUSTOMER_ID"));
	    reconid.addSelectColumn(Column.getColumn("org", "ORG_ID"));
	    reconid.addSelectColumn(Column.getColumn("org", "NAME"));
	    DataObject recondata = ResourcesUtil.getInstance().getPersistenceRemote().get(reconid);
	    System.out.println("This is the dataobject "+recondata);
	    // The query is restricted to the master id, so the single aaauser row taken here is the
	    // master.
	    Row r = recondata.getRow("aaauser");
	    System.out.println("This is the row of usertable "+r);
	    Long userId = (Long)r.get("USER_ID");
	    
	    Criteria ca = new Criteria(Column.getColumn("user_contact", "USER_ID"), userId, QueryConstants.EQUAL);
	    Long contactid = (Long)recondata.getValue("user_contact", "CONTACTINFO_ID",ca);
	    Criteria cb = new Criteria(Column.getColumn("ucinfo", "CONTACTINFO_ID"),contactid,QueryConstants.EQUAL); 
	    Criteria cc = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
	    Criteria c41 = new Criteria(Column.getColumn("custreq", "REQUESTER_ID"),userId,QueryConstants.EQUAL);
	    Long custid = (Long)recondata.getValue("custreq", "CUSTOMER_ID",c41);
	    Criteria c42 = new Criteria(Column.getColumn("org", "ORG_ID"), custid,QueryConstants.EQUAL);
	    String name1 = (String)r.get("FIRST_NAME");
	    String login = (String)recondata.getValue("AaaLogin", "NAME",cc);
	    String email = (String)recondata.getValue("ucinfo", "EMAILID",cb);
	    String phone = (String)recondata.getValue("ucinfo", "LANDLINE",cb);
	    String account = (String)recondata.getValue("org", "NAME",c42);
	    Hashtable ht = new Hashtable();
	    if(userId!=null){
	      ht.put("userid", userId);
		}
	    if(name1!=null){
	      ht.put("name", name1);
		}
	    if(login!=null){
		   ht.put("login", login);
		}
		if(email!=null){
	       ht.put("email", email);
		}
		if(phone!=null){
			ht.put("phone", phone);
		}
		if(account!=null){
			ht.put("account", account);
		}
		if(ht!=null){
	    request.setAttribute("rad", ht);
		}
		else{
	    	request.setAttribute("rad" , "NoData");
	    }  
		}
		catch(Exception dbe){
			// Any failure from the department read onward adds a failure message, and the page is
			// still shown.
			ServiceDeskUtil.addFailureMessage(request, "Error while reconciling the Contacts.", true);
			logger.log(Level.INFO, " Exception while trying to update. {0}",dbe);
		}
		return mapping.findForward("ReconcilePage");
		
		
	     
          } 
	  else{
		  // With neither a clist nor a radio choice, the page is shown without data.
		  return mapping.findForward("ReconcilePage");
		  
	  }
	}
	// Reached only after the two JSON actions, whose output is already written.
	return mapping.findForward(null);
    }

/**
 * Get contactinfo for reconcile
 */

private JSONObject getReconcileContactInfo(HttpServletRequest request) throws Exception {

	// input_data must be JSON with an id array of numeric strings, such as {"id":["12","20"]}.
	// Parse failures here throw out of the method, because they come before the try block.
	String input = request.getParameter("input_data");
	JSONObject inputJson = new JSONObject(input);

	JSONArray array = new JSONArray();
	JSONObject resultJson = new JSONObject();

	JSONArray idArray = inputJson.getJSONArray("id");
	int len = idArray.length();

	Long[] userIds = new Long[len];
	for (int i = 0; i < len; i++) {
		String id = idArray.getString(i);
		userIds[i] = new Long(id);
	}
	// A single IN criteria fetches all requested users in one query.
	Criteria crit = new Criteria(Column.getColumn("aaauser", "USER_ID"), userIds, QueryConstants.IN);
	try {
		SelectQuery sqi = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit);

		sqi.addSelectColumn(Column.getColumn("ucinfo", "CONTACTINFO_ID"));
		sqi.addSelectColumn(Column.getColumn("user_contact", "CONTACTINFO_ID"));
		sqi.addSelectColumn(Column.getColumn("user_contact", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sqi.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("custreq", "CUST_REQ_ID"));
		sqi.addSelectColumn(Column.getColumn("custreq", "REQUESTER_ID"));
		sqi.addSelectColumn(Column.getColumn("custreq", "CUSTOMER_ID"));
		sqi.addSelectColumn(Column.getColumn("org", "ORG_ID"));
		DataObject dobj = DataAccess.get(sqi);
		Iterator it = dobj.getRows("aaauser");
		while (it.hasNext()) {

			Row row = (Row) it.next();
			Long userId = (Long) row.get("USER_ID");
			String name = (String) row.get("FIRST_NAME");

			crit = new Criteria(Column.getColumn("user_contact", "USER_ID"), userId, QueryConstants.EQUAL);
			Long contactid = (Long) dobj.getValue("user_contact", "CONTACTINFO_ID", crit);

			crit = new Criteria(Column.getColumn("custreq", "REQUESTER_ID"), userId, QueryConstants.EQUAL);
			Long custid = (Long) dobj.getValue("custreq", "CUSTOMER_ID", crit);

			crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
			String login = (String) dobj.getValue("AaaLogin", "NAME", crit);

			crit = new Criteria(Column.getColumn("ucinfo", "CONTACTINFO_ID"), contactid, QueryConstants.EQUAL);
			String email = (String) dobj.getValue("ucinfo", "EMAILID", crit);
			String phone = (String) dobj.getValue("ucinfo", "LANDLINE", crit);

			crit = new Criteria(Column.getColumn("org", "ORG_ID"), custid, QueryConstants.EQUAL);
			String account = (String) dobj.getValue("org", "NAME", crit);

			// Login, email, phone and account start as "-" and are replaced only by a non-null
			// lookup, so the client always receives those keys. name is put directly, and org.json
			// drops the key when FIRST_NAME is null.
			JSONObject json = new JSONObject();
			json.put("id", userId);
			json.put("name", name);
			json.put("login", "-");
			json.put("email", "-");
			json.put("phone", "-");
			json.put("account", "-");

			if (login != null) {
				json.put("login", login);
			}
			if (email != null) {
				json.put("email", email);
			}
			if (phone != null) {
				json.put("phone", phone);
			}
			if (account != null) {
				json.put("account", account);
			}

			array.put(json);

		}
		// On success the result holds the user array, a message and status success.
		resultJson.put("user", array);
		resultJson.put("msg", "Contacts for reconcile fetched successfully");
		resultJson.put("status", "success");
	} catch (Exception dae) {
		// On a query failure the result holds only msg and status failure, with no user array.
		resultJson.put("msg", "Error while listing the Contacts for reconcilation.");
		resultJson.put("status", "failure");
	}
	return resultJson;
}

/**
 * Reconcile and anonymize user
 */

private JSONObject reconcileNAnonymizeUser(HttpServletRequest request) throws Exception {

	JSONObject resultJson = new JSONObject();
	// input_data must carry a users array of id strings and a master_id; this same JSON object is
	// then extended and handed to UserUtil.anonymizeUser.
	String input = request.getParameter("input_data");
	JSONObject json = new JSONObject(input);
	JSONArray idArray = json.getJSONArray("users");
	String masterID = json.getString("master_id");
	Long masterId = new Long(masterID);
	// The id key repeats the users array under the name that anonymizeUser reads alongside the
	// other added keys.
	json.put("id",idArray);
	
	String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf","Anon_User");
	// is_privacy_enabled is true only when the Privacy_Conf Anon_User value is exactly the string
	// true.
	boolean isAnon = "true".equals(isAnonUserEnabled) ?true:false;
	json.put("is_privacy_enabled",isAnon);
	
	JSONArray userJsonArray = new JSONArray();
	int idLen = idArray.length();
	Long lastUserId = null;
	Long[] contactIds = new Long[idLen];
	// For each id, builds an entry of the id and its anonymize_name, which is "Anonymize_" plus
	// the id (for example "Anonymize_20"), and collects the ids as Longs. lastUserId ends as the
	// last id in the array.
	for (int i = 0; i < idLen; i++) {
		String reconcileContactId = idArray.getString(i);
		JSONObject userJson = new JSONObject();
		userJson.put("id",reconcileContactId);
		userJson.put("anonymize_name","Anonymize_"+reconcileContactId);
		userJsonArray.put(userJson);
		lastUserId = new Long(reconcileContactId);
		contactIds[i] = lastUserId;
	}
	json.put("user",userJsonArray);
	json.put("len",idLen);
	Criteria crit = new Criteria(Column.getColumn("aaauser", "USER_ID"),contactIds, QueryConstants.IN);
	SelectQuery sqi = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit);
	sqi.addSelectColumn(Column.getColumn("ucinfo", "CONTACTINFO_ID"));
	sqi.addSelectColumn(Column.getColumn("user_contact", "CONTACTINFO_ID"));
	sqi.addSelectColumn(Column.getColumn("user_contact", "USER_ID"));
	DataObject dobj = DataAccess.get(sqi);
	// Selects the last listed user's row; as in the form flow, that user's email and screen name
	// are what the master inherits.
	crit = new Criteria(Column.getColumn("aaauser", "USER_ID"), lastUserId,QueryConstants.EQUAL);
	Row sr = dobj.getRow("aaauser", crit);
	lastUserId = (Long)sr.get("USER_ID");
	try{
		crit = new Criteria(Column.getColumn("user_contact", "USER_ID"), lastUserId,QueryConstants.EQUAL);
		Long contactInfoId = (Long)dobj.getValue("user_contact", "CONTACTINFO_ID",crit);
		crit = new Criteria(Column.getColumn("ucinfo", "CONTACTINFO_ID"),contactInfoId,QueryConstants.EQUAL);
		String secondEmail = (String)dobj.getValue("ucinfo", "EMAILID",crit);
		crit = new Criteria(Column.getColumn("TwitterUser", "USERID"),lastUserId,QueryConstants.EQUAL);
		String screenName  = (String)DBUtilities.getInstance().getResultObject("TwitterUser",crit, "SCREENNAME");
		
		if(secondEmail!=null)
		  {
			  crit =new  Criteria(Column.getColumn("SDUser", "USERID"),masterId,QueryConstants.EQUAL);
			  DBUtilities.getInstance().updateColumnStatus("SDUser", "SECONDEMAILID", secondEmail, crit);
			  
		  }
		
		if(screenName!=null)
		  {
			  crit = new  Criteria(Column.getColumn("TwitterUser", "USERID"),masterId,QueryConstants.EQUAL);
			  DataObject twtDobj = DataAccess.get("TwitterUser",crit);
			  // An existing master row keeps a non-empty screen name but is still passed to
			  // updateRow; DataAccess.update then persists either the changed row or the newly
			  // added one.
			  if(twtDobj.containsTable("TwitterUser"))
			  {
				  Row row = twtDobj.getRow("TwitterUser");
				  String oldscreenName = (String)row.get("SCREENNAME");
				  if(oldscreenName == null || "".equals(oldscreenName))
				  {
					  row.set("SCREENNAME",screenName);
				  }	
				  twtDobj.updateRow(row);
			  }
			  else
			  {
				  Row row = new Row("TwitterUser");
				  row.set("USERID",masterId);
				  row.set("SCREENNAME",screenName);
				  twtDobj.addRow(row);
			  }
			  DataAccess.update(twtDobj);
		 }
	}
	catch(Exception se)
	{
		// Failures in the copy step are only logged, and the reassignment below still runs.
		logger.log(Level.INFO, " Exception while trying to update secondemail. {0}",se);
	}
	try{
	
		crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"),contactIds,QueryConstants.IN);
		// Department ids are read before anonymizeUser runs, using one IN criteria over all merged
		// ids.
		Vector depVEctor = DBUtilities.getInstance().getResultVector("DepartmentUser", crit,"DEPARTMENTID");
		
		//workorder,conversation,notes,notifications updating
		SelectQuery sq = new SelectQueryImpl(new Table("WorkOrder"));
		// Loads work orders where a merged user is requester or creator in one query, then filters
		// that DataObject twice in memory. A row matching both filters gets both columns set to
		// the master before the single update call.
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sq.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDBYID"));
		crit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),contactIds,QueryConstants.IN);
		crit = crit.or(new Criteria(Column.getColumn("WorkOrder", "CREATEDBYID"),contactIds,QueryConstants.IN));
		sq.setCriteria(crit);
		DataObject woDO = DataAccess.get(sq);
		crit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),contactIds,QueryConstants.IN);
		
		Iterator itr = woDO.getRows("WorkOrder", crit);
		while(itr.hasNext())
	         {
		       	Row woRow = (Row)itr.next();
				woRow.set("REQUESTERID", masterId);
				woDO.updateRow(woRow);
	         }
		crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDBYID"),contactIds,QueryConstants.IN);
		itr = woDO.getRows("WorkOrder", crit);
		while(itr.hasNext())
	         {
		       	Row woRow = (Row)itr.next();
				woRow.set("CREATEDBYID", masterId);
				woDO.updateRow(woRow);
	         }
		ResourcesUtil.getInstance().getPersistenceRemote().update(woDO);
		
		crit = new Criteria(Column.getColumn("Conversation", "REQUESTERID"),contactIds,QueryConstants.IN);
		// Conversations, notes and notifications are reassigned with IN criteria over all merged
		// ids.
		DBUtilities.getInstance().updateColumnStatus("Conversation", "REQUESTERID", masterId, crit);
		crit =new  Criteria(Column.getColumn("Notes", "USERID"),contactIds,QueryConstants.IN);
		DBUtilities.getInstance().updateColumnStatus("Notes", "USERID", masterId, crit);
		crit =new  Criteria(Column.getColumn("Notification", "RECIPIENTID"),contactIds,QueryConstants.IN);
		DBUtilities.getInstance().updateColumnStatus("Notification", "RECIPIENTID", masterId, crit);
		
		// anonymizeUser receives the extended JSON, and its result becomes the response; the
		// indexing below runs only when it reports success.
		resultJson = UserUtil.getInstance().anonymizeUser(request,json);
		
		if("success".equals(resultJson.getString("status")))
		{
			// dept_id is read from the same json object. getString throws if the key is missing,
			// and the catch below turns that into a failure response.
			String deptId = json.getString("dept_id");
			Long departmentID = new Long(deptId);
			for(int i =0;i<idLen;i++)
			{
				String reconcileContactId = idArray.getString(i);
				Long delContactId = new Long(reconcileContactId);
				ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Delete", delContactId, departmentID);
			}
			Criteria critWO = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"),masterId,QueryConstants.EQUAL);
			DataObject woReqDO = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrder",critWO);
			if(woReqDO != null && !woReqDO.isEmpty())
			{
				Iterator woIT = woReqDO.getRows("WorkOrder");
				while(woIT.hasNext())
				{
					Row rowReq = (Row)woIT.next();
					Long woID = (Long)rowReq.get("WORKORDERID");
					departmentID =(Long)rowReq.get("DEPARTMENTID");
					// Each work order now requested by the master is queued for an index update
					// under its own department.
					ServiceDeskUtil.getInstance().enterIndexDetailsQueue("Active", "WorkOrder", "Request", "Update", woID, departmentID);
				}
			}
		}
		
		Vector newVec = new Vector();
		// Drops duplicate department ids while keeping first-seen order, as in the form flow.
		for(int i =0;i<depVEctor.size();i++)
		{
			if(newVec.contains(depVEctor.get(i)))
			{
				
			}
			else
			{
				newVec.add(depVEctor.get(i));
			}
		}
		
		int len = newVec.size();
		// Related accounts are imported for the master per department whether or not anonymizeUser
		// reported success.
		for(int i =0;i<len;i++)
		{
			String depStr = newVec.get(i).toString();
			CustomersUtil.getInstance().importRelatedAccounts(masterId,new Long(depStr));
		}
		
	}catch(Exception dbe){
		// Any failure replaces the result, including a result already returned by anonymizeUser,
		// with a failure response.
		logger.log(Level.INFO, " Exception while trying to update. {0}",dbe);
		resultJson = new JSONObject();
		resultJson.put("msg", "Error while reconciling the Contacts.");
		resultJson.put("status", "failure");
	}
	return resultJson;
}

}
