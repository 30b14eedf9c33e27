/*
 * Struts action that serves the admin pages for account managers in the current user's department.
 * The execute method first checks the "action" parameter for calls that write JSON or plain text
 * straight to the response. It then handles the action values and form buttons for showing,
 * adding, editing, updating and deleting; these end by rebuilding the list model and forwarding to
 * a page. Add and update run inside a user transaction that is rolled back on failure, and add,
 * update and delete each record an audit entry through createMsgNPopulateErrorLog. The name and
 * email suggestion helpers query users and return matches as an HTML list, escaped through
 * escapeHtml, or the string "false" when nothing matches.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.AccountManagerDefForm;
import com.adventnet.servicedesk.setup.util.AccountManagersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class AccountManagerDefAction extends Action {

	/**
	 * Holds only the shared singleton from AccountManagersUtil.getInstance(), so the action keeps
	 * no per-request state in fields.
	 */
	AccountManagersUtil accMgrUtil = AccountManagersUtil.getInstance();
	private static Logger logger = Logger.getLogger(AccountManagerDefAction.class.getName());
	/**
	 * Dispatch order matters. The response-writing actions (acm_list, get_acm, save_acm,
	 * checkACMName, checkACMEmail, anonymizeUser) are tested first. After them come
	 * showAccountManager, the Save add button, editAccountManager, the Update button and
	 * deleteAccountManager, in that order. When a request matches more than one of these, the
	 * earlier branch wins.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	throws Exception
	{
		logger.log(Level.INFO,"Inside AccountManagerDefAction ......... ");
		// Set on every request, including the JSON ones, before any branch is chosen.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

		AccountManagerDefForm f = (AccountManagerDefForm)form;

		String updateButton =  f.getUpdateButton();
		logger.log(Level.FINEST,"updateButton : {0}", updateButton);

		String addButton = f.getAddButton();
		logger.log(Level.FINEST,"addButton : {0}", addButton);

		// The action parameter may be null, and each comparison is written as
		// "literal".equals(action), so a null value falls through to the default list page.
		String action = request.getParameter("action");
		logger.log(Level.FINEST,"Action is "+action);
		request.setAttribute("task", "accountManager");
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		// Returns the department's account managers as JSON with a response_status block added.
		// Without dept_id it forwards to the AccountManager page instead of writing JSON.
		if("acm_list".equals(action)){
			String departmentId = request.getParameter("dept_id");
			if(departmentId == null){
				return mapping.findForward("AccountManager");
			}
		    // Throws NumberFormatException for a non-numeric dept_id, and that exception
		    // propagates out of execute.
		    Long deptId =new Long(departmentId);
		   
		    JSONObject resultJson =  accMgrUtil.getAccountManagerList(deptId);
			
		    JSONObject statusJson = new JSONObject();
			// Builds the localized success message by inserting the account-manager label into the
			// generic "view success" pattern.
			String msg = MessageFormat.format(bnd.getString("scp.apiv2.module.view.success"),bnd.getString("sdp.accounts.newaccount.accmanager"));
			statusJson.put("message", msg);
			statusJson.put("status", "success");
			
			// Adds the status to the util's JSON, so the client receives both the list and the
			// status in one object.
			resultJson.put("response_status", statusJson);
			
			response.setContentType("text/json");
			response.setCharacterEncoding("UTF-8");
			
			// The JSON branches write the body and close the writer themselves before asking the
			// mapping for a null forward.
			PrintWriter out = response.getWriter();
			
			out.print(resultJson);
			
			out.close();
			
			return mapping.findForward(null);
		}else if("get_acm".equals(action)){
			// Starts as an empty object, so a failure below still sends "{}" rather than nothing.
			JSONObject json = new JSONObject();
		     try {
		    	json = accMgrUtil.getaccManagerDetails(request);
		    	
			 } catch (Exception e) {
				// On failure the request also gets a failure message and the "exception"
				// attribute, but the client only sees the empty JSON.
				logger.log(Level.SEVERE," Exception while trying to get the AccountManager details :  {0}", e );
				ServiceDeskUtil.addFailureMessage(
    						request,
    						MessageFormat.format(bnd.getString("sdp.admin.common.failure.defaulterror"),
    								bnd.getString("sdp.common.accountmanager")), true);
				request.setAttribute("exception", "exception");
			 }
		     response.setContentType("text/json");
			 response.setCharacterEncoding("UTF-8");
			 PrintWriter out = response.getWriter();
			 out.print(json);
			 out.close();
			return mapping.findForward(null);
		}else if("save_acm".equals(action)){
			// The util reads what it needs from the request and builds the reply JSON itself, and
			// this branch just writes it out.
			JSONObject json = accMgrUtil.addNUpdateAccountManager(request);
			
			response.setContentType("text/json");
			response.setCharacterEncoding("UTF-8");
			
			PrintWriter out = response.getWriter();
			
			out.print(json);
			
			out.close();
			
			 return mapping.findForward(null);
		}else if("checkACMName".equals(action)){
			String input = request.getParameter("input");
			JSONObject json = new JSONObject(input);
			String name = json.getString("name");
			String departmentId = json.getString("dept_id");
			Long deptId = new Long(departmentId);
			
		    // The result is either an HTML list of similar names or the literal "false".
		    String value = checkAccountManagerName(name,deptId);
		    
		    response.setCharacterEncoding("UTF-8");
		    response.setContentType("text/plain");
		    
		    PrintWriter out = response.getWriter();
		    
		    out.print(value);
		    
		    out.close();
		    
		    return mapping.findForward(null);
		}else if("checkACMEmail".equals(action)){
			// Stays "false" when no email is given or no other user has that address.
			String value="false";
			String input = request.getParameter("input");
			JSONObject json = new JSONObject(input);
			String primaryEmail = json.getString("email");
			String accountManagerID = json.getString("id");
			// An empty or absent id means a new manager, so no user is excluded from the email
			// match.
			Long editAccountManagerID = null;
			if(accountManagerID != null && !accountManagerID.equals(""))
				editAccountManagerID = Long.parseLong(accountManagerID);
			
			logger.log(Level.INFO,"accountManagerID : {0}", (accountManagerID+" email "+primaryEmail+" edit ac manager id "+editAccountManagerID));
			try{
				// The lookup runs only for a non-empty email. Otherwise the default "false" is
				// still written.
				if((primaryEmail != null) && (!primaryEmail.equals("")))
					value = checkAccountManagerEmail(primaryEmail,editAccountManagerID);
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
			}
			catch(Exception e){
				// If the failure happens before the print, nothing is written to the response.
				logger.log(Level.SEVERE,"Exception while fetching all supportRep's Email suggest :  {0}", e);
			}
			return mapping.findForward(null);
		}else if("anonymizeUser".equals(action)){
			// The util does all the work here, and unlike the other JSON branches this one sets no
			// character encoding.
			JSONObject resultJson = accMgrUtil.anonymizeACManager(request);
			response.setContentType("text/json");
		    PrintWriter out = response.getWriter();
		    out.print(resultJson);
		    out.close();
			return mapping.findForward(null);
		}
		
		
		

		// Lists the managers without changing anything. A failure while building the list is
		// logged, and the page is still shown.
		if ("showAccountManager".equals(action)) {
			try {
				setForAccountManager(request);
			} catch (Exception e) {
		
				logger.log(Level.SEVERE," Exception while setting values for the AccountManger list page in the method setForAccountManager."+e);
			}
			return mapping.findForward("AccountManager");
		} else if ("Save".equals(addButton)) {
			// typeInfo 1 marks a failed attempt in the audit entry and is set to 2 only after
			// commit. cause and errorType go to the same audit map.
			int typeInfo=1;
			String cause="Not Defined";
			String errorType = "Success";
			// The department comes from the logged-in user's context. When none is set, nothing is
			// saved and a failure message is shown.
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			logger.log(Level.INFO,"departmentID"+departmentID);
			// The id and name are read before saving so the audit entry can carry them whatever
			// the outcome.
			AccountManagerDefForm form1=f;
			String acMgrId =form1.getAccManagerID();
			String acMgrName=form1.getFullName();
			if(departmentID != null){
				try {
					// addUserDetails runs between begin and commit, so a failure in any of its
					// writes can be rolled back as one unit.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					accMgrUtil.addUserDetails(f, departmentID);
					ResourcesUtil.getInstance().getUserTransaction().commit();
					typeInfo=2;
					ServiceDeskUtil.addSuccessMessage(
	    								request,
	    								MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.success"),
	    								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
				} 
				catch (DataAccessException dae) {
					// Rollback comes first so the transaction is closed before the error messages
					// are built.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Account Manager.");
					
					// Maps error-code names to localized messages, with a Default_Message entry.
					// AdminUtil.handleException receives it along with the exception's code.
					Hashtable<String,String> ht = new Hashtable<>();
					ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.duplicatelogin"));
					ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
					ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
		   
					AdminUtil.handleException(dae.getErrorCode(),request,ht);
		
					logger.log(Level.SEVERE,"Exception while adding the Account Manager details "+dae);
					errorType = "Exception";
					cause=dae.toString();
				}	
				catch (Exception e) {
					// Any other failure gets the generic save-failure message.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Account Manager.");
					ServiceDeskUtil.addFailureMessage(
    						request,
    						MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),
    								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")), true);
					
	
					logger.log(Level.SEVERE," Exception while adding the Account Manager details : "+e);
					errorType = "Exception";
					cause=e.toString();
				}
			}else{
				// Reached when getDepartmentID returns null. The audit entry then records this
				// fixed cause.
				logger.log(Level.SEVERE,"Department was not set for the user hence the Account Manager was not saved");
				ServiceDeskUtil.addFailureMessage(
						request,
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.accountmanaget.failure.department.empty"), false);
	    		errorType = "Exception";
	    		cause="Department was not set for the user hence the Account Manager was not saved";
			}
		
			// The add button value is cleared on every path, success or failure, after the
			// attempt.
			f.setAddButton(null);
			try {
				// The list is rebuilt after the write so the page shows the current rows. A
				// failure here is logged and does not change errorType.
				setForAccountManager(request);
			} catch (Exception e) {
				
				logger.log(Level.SEVERE," Exception while setting values for the AccountManger list page in the method setForAccountManager"+e);
			}
			// errorType is "Success" unless one of the catch blocks or the missing-department path
			// replaced it with "Exception".
			request.setAttribute("errorType", errorType);
			// Audit record for the add. operation 1 is add, 2 update and 3 delete in this class,
			// and typeOfInfo is 2 on success and 1 otherwise.
			HashMap<String, Object> errMsgMap = new HashMap<>();
    		errMsgMap.put("id", acMgrId);
    		errMsgMap.put("name",acMgrName);
    		errMsgMap.put("module", "Admin");
    		errMsgMap.put("subModule", "Account Manager");
    		errMsgMap.put("probCause",cause);
    		errMsgMap.put("operation", 1);
    		errMsgMap.put("typeOfInfo",typeInfo);
    		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);	
			return mapping.findForward("AccountManagerListPage");
		}
		else if ("editAccountManager".equals(action)) {
			String accManagerID = request.getParameter("accountManagerID");
			
			try {
				// A missing or non-numeric id fails inside this try, so it is reported as the
				// generic failure message rather than thrown.
				setaccManagerDetailsInForm(request, new Long(accManagerID), f);
				f.setAccManagerID(accManagerID);
				request.setAttribute("accManagerID", accManagerID);
				
				
			} catch (Exception e) {
				
				logger.log(Level.SEVERE," Exception while trying to get the AccountManager details : "+e );
				ServiceDeskUtil.addFailureMessage(
						request,
						MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),
								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")), true);
						// The page can use this attribute to tell a failed load from a normal edit
						// view.
						request.setAttribute("exception", "exception");
			
			}
			try {
				setForAccountManager(request);
			} catch (Exception e) {
				
				logger.log(Level.SEVERE," Exception while setting values for the AccountManger list page in the method setForAccountManager"+e);
			}
			return mapping.findForward("AccountManagerListPage");
		
		}else if ("Update".equals(updateButton)) {
			int typeInfo=1;
			String cause="Not Defined";
			String errorType = "Success";
			String accManagerID = f.getAccManagerID();
			// Parsed outside the try, so the form must carry a numeric manager id. A null or bad
			// value propagates out of execute.
			Long acMgrId  = new Long(accManagerID); 
			String accMgrName  = f.getFullName() ;
			
			try {
				logger.log(Level.INFO,"accManagerID inside updatebutton: {0}", accManagerID);
				// Everything from the department link to the deletes below runs in one transaction
				// that is committed at the end.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				
					// Update Department
	            Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
	            // crit1 selects every department row of the user. crit3 narrows it to the current
	            // department for the type update.
	            Criteria crit1 = new Criteria(new Column("DepartmentUser","USERID"),acMgrId,QueryConstants.EQUAL);
	        	Criteria crit2 = new Criteria(new Column("DepartmentUser","DEPARTMENTID"),departmentID,QueryConstants.EQUAL);
	        	Criteria crit3 = crit1.and(crit2);
	        	
	        	// Reads the ids of all departments the user already belongs to.
	        	Vector deptID = DBUtilities.getInstance().getResultVector("DepartmentUser",crit1 ,"DEPARTMENTID");
	        	
	        	logger.log(Level.INFO," DepartmentID in DB : "+deptID);
	        	logger.log(Level.INFO," DepartmentID in Cache : "+departmentID);
	        	// If the user is not yet in the current department, a DepartmentUser row with type
	        	// AccountManager is added. Otherwise the existing row's type is set to
	        	// AccountManager. The else branch is also taken when either value is null.
	        	if(deptID != null && departmentID != null && !deptID.contains(departmentID)){
	        		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
	                Row r_user_dept = new Row("DepartmentUser");
	                r_user_dept.set("DEPARTMENTID", departmentID);
	                r_user_dept.set("USERTYPE", "AccountManager");
	                r_user_dept.set("USERID", acMgrId);
	                dobj.addRow(r_user_dept);
	                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
	        	}else{
	        		DBUtilities.getInstance().updateColumnStatus("DepartmentUser","USERTYPE","AccountManager",crit3);
	        	}
	        	
	        	
	        	//Adding Account Manager Id in Account_Manager table
	        	Criteria accManagerCrit = new Criteria(new Column("Account_Manager","ACCMANAGERID"),acMgrId,QueryConstants.EQUAL);
	        	
	        	// Ensures the user has an Account_Manager row, and inserts one only if the lookup
	        	// by id returns null, so repeated updates add no duplicate.
	        	Long accManagerCritID = (Long) DBUtilities.getInstance().getResultObject("Account_Manager",accManagerCrit ,"ACCMANAGERID");
	        	
	        	if(accManagerCritID == null){
	        		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
	                Row r_accManager = new Row("Account_Manager");
	                r_accManager.set("ACCMANAGERID", acMgrId);
	                dobj.addRow(r_accManager);
	                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
	        	}
	        	


				// Roles are tied to the same department used above.
				accMgrUtil.associateAccountManagerRoles(acMgrId, departmentID);
	            
				// The returned DataObject is searched below for the user's department rows.
				DataObject dobj = accMgrUtil.saveUserDetails(f, acMgrId, departmentID);
				
				// Check if any other department association with the user is exist.
				Criteria adDelCrit = new Criteria(Column.getColumn("DepartmentUser","USERID"),acMgrId,QueryConstants.EQUAL);
				// Counts DepartmentUser rows of this user with type SupportRep in the DataObject
				// returned by saveUserDetails. Only that object is searched, not the database.
				adDelCrit=adDelCrit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL));
				
				// Only the count is needed, so each row is skipped without being read.
				Iterator itr = dobj.getRows("DepartmentUser", adDelCrit);
				int i = 0; 
				while(itr.hasNext()){
					itr.next();
					i++;
				}
				
				// With no SupportRep link left, the user's ADUser and HelpDeskCrew rows are
				// deleted inside the same transaction.
				if(i == 0){
					adDelCrit = new Criteria(Column.getColumn("ADUser","USERID"),acMgrId,QueryConstants.EQUAL);
					DataAccess.delete("ADUser",adDelCrit);
					
					DataAccess.delete("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"),acMgrId,QueryConstants.EQUAL));
				}
				// Commit happens only after all writes succeed, and typeInfo turns to 2 after it.
				ResourcesUtil.getInstance().getUserTransaction().commit();
				typeInfo=2;
				ServiceDeskUtil.addSuccessMessage(
						request,
						MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.success"),
								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
			}
			catch(ServiceDeskException sde){
				// ServiceDeskException is caught before DataAccessException and Exception so its
				// ER_NO_DATA_EXISTS code gets its own message.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account Manager.");
								
				Hashtable<String,String> ht = new Hashtable<>();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
	   
				AdminUtil.handleException(sde.getErrorCode(),request,ht);
	
				logger.log(Level.SEVERE,"Exception while saving the Account Manager details."+sde);
				errorType = "Exception";
				cause=sde.toString();
			}
			catch (DataAccessException dae) {
				// Same error-code table as add, but with the save-failure texts.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account Manager.");
				Hashtable<String,String> ht = new Hashtable<>();
				ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin"));
				ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
				ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
		   
				AdminUtil.handleException(dae.getErrorCode(),request,ht);
	
				logger.log(Level.SEVERE,"Exception while saving the Account Manager details "+dae);
				errorType = "Exception";
				cause=dae.toString();
			}	
			catch (Exception e) {
				// The fallback for any other failure: rollback and the generic save-failure
				// message.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account Manager.");
				ServiceDeskUtil.addFailureMessage(
						request,
						MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.save.failure.defaulterror"),
								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")), true);
	
				logger.log(Level.SEVERE," Exception while saving the Account Manager details : "+e);
				errorType = "Exception";
				cause=e.toString();
			}
			// The update button value is cleared on every path so the form no longer carries
			// "Update" after this request.
			f.setUpdateButton(null);
			try {
				setForAccountManager(request);
			} catch (Exception e) {
				
				logger.log(Level.SEVERE," Exception while setting values for the AccountManger list page in the method setForAccountManager"+e);
			}
			request.setAttribute("errorType", errorType);
			HashMap<String, Object> errMsgMap = new HashMap<>();
    		errMsgMap.put("id", accManagerID);
    		errMsgMap.put("name",accMgrName);
    		errMsgMap.put("module", "Admin");
    		errMsgMap.put("subModule", "Account Manager");
    		errMsgMap.put("probCause",cause);
    		// Audit operation 2 is update, and it uses the manager id and name taken from the form
    		// before the transaction.
    		errMsgMap.put("operation", 2);
    		errMsgMap.put("typeOfInfo",typeInfo);
    		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("AccountManagerListPage");
		}
		else if ("deleteAccountManager".equals(action)) {
			int typeInfo=1;
			String cause = "Not Defined";
			String errorType = "Success";
			String accManagerID = request.getParameter("accountManagerID");
			String accManagerName = null;
			if(accManagerID != null){
				try{
					Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
					// Reads the user's first name before deleting so the audit entry can still
					// name the removed manager.
					Criteria c=new Criteria(new Column("AaaUser","USER_ID"),new Long(accManagerID),QueryConstants.EQUAL);
					DataObject dobj=  ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser", c);
					accManagerName = (String)dobj.getFirstValue("AaaUser", "FIRST_NAME");
					// No user transaction is started in this branch, so the delete relies on
					// whatever deleteUserDetails does itself.
					accMgrUtil.deleteUserDetails(new Long(accManagerID), departmentID);
					typeInfo=2;
					ServiceDeskUtil.addSuccessMessage(
							request,
	    								MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),
	    										ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
				}
				catch(DataAccessException dae) {
					// Unlike add and update, this branch has no rollback call.
					logger.log(Level.SEVERE,"Exception occurred while deleting Account Manager : ",dae);
					Hashtable<String,String> ht = new Hashtable<>();
					ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),
	    								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
					ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),
	    								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
	    								ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")));
						
	    			AdminUtil.handleException(dae.getErrorCode(),request,ht);
	    			errorType = "Exception";
					cause=dae.toString();
				}
				catch(Exception e) {
					logger.log(Level.SEVERE,"Exception occurred while deleting Account Manager : ",e);
	    			ServiceDeskUtil.addFailureMessage(
	    								request,
	    								MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
	    										ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.accountmanager")),true);
	    			errorType = "Exception";
					cause=e.toString();
				}
	    		
			}
			try {
				setForAccountManager(request);
			} catch (Exception e) {
				
				logger.log(Level.SEVERE," Exception while setting values for the AccountManger list page in the method setForAccountManager"+e);
			}
			request.setAttribute("errorType", errorType);
			HashMap<String, Object> errMsgMap = new HashMap<>();
    		errMsgMap.put("id", accManagerID);
    		errMsgMap.put("name",accManagerName);
    		errMsgMap.put("module", "Admin");
    		errMsgMap.put("subModule", "Account Manager");
    		errMsgMap.put("probCause",cause);
    		errMsgMap.put("operation", 3);
    		errMsgMap.put("typeOfInfo",typeInfo);
    		ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			return mapping.findForward("AccountManagerListPage");
		}
		// Default view for requests that match no branch. It builds the list and forwards to the
		// AccountManager page.
		try {
			setForAccountManager(request);
		} catch (Exception e) {
			
			logger.log(Level.SEVERE," Exception while setting values for the AccountManger list page in the method setForAccountManager."+e);
		}
			return mapping.findForward("AccountManager");
	}


	/**
	 * Puts the department's account-manager list model and view options on the request. Every
	 * page-forwarding branch calls it and logs its failures.
	 */
	@SuppressWarnings(value = { "unchecked" })
	private void setForAccountManager (HttpServletRequest request) throws Exception{
		
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		// Builds the table model for the "accountManager" view, filtered by the user's department.
		CVTableModelImpl model = (CVTableModelImpl)AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("accountManager",departmentID);
		// A null model leaves the list attribute and range unset, but the view options are still
		// set below.
		if(model!=null){
			request.setAttribute("accountManagerModel",model);
			AdminUtil.setListViewRange(request,model);
		}
		// Runs whether or not a model was built.
		AdminUtil.setViewOptionsList(request);
	
	}

	/**
	 * Fills the edit form and request attributes from the manager's stored user data. It throws
	 * ServiceDeskException with the ER_NO_DATA_EXISTS code when no data exists.
	 */
	private void setaccManagerDetailsInForm(HttpServletRequest request, Long accManagerID, AccountManagerDefForm f) throws Exception {
		String loginName =	null;

		
		DataObject accDO = accMgrUtil.getUserDO(accManagerID);
		
		logger.log(Level.FINEST,"The edit account manager DO is {0}", accDO);

		// An empty DataObject means no such user, so nothing is copied into the form.
		if (accDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Account Manager does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}

		// Each table is checked first, so a user without that table's rows keeps the form's
		// previous or default value for those fields.
		if(accDO.containsTable("AaaUser")){
			String fName = (String)accDO.getFirstValue("AaaUser","FIRST_NAME");
			f.setFullName(fName);
			
			
			request.setAttribute("fullName",fName);
		}

		if (accDO.containsTable("SDUser")) {
			Row sdRow = accDO.getFirstRow("SDUser");
			f.setEmployeeID((String)sdRow.get("EMPLOYEEID"));
		
		}

		if (accDO.containsTable("AaaUserContactInfo")) {
			// The contact row is fetched separately by CONTACTINFO_ID. A null id skips email,
			// phone and mobile.
			Long contID = (Long)accDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
			if (contID != null) {
				Row contRow = new Row("AaaContactInfo");
				contRow.set("CONTACTINFO_ID", contID);
				// Fetches by a row holding only the key, then reads the first AaaContactInfo row
				// for email, landline and mobile.
				DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
				logger.log(Level.FINEST,"The Account Manager contact DO is {0}", contactDO);
				Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
				f.setEmail((String)contactInfoRow.get("EMAILID"));
				f.setPhone((String)contactInfoRow.get("LANDLINE"));
				f.setMobile((String)contactInfoRow.get("MOBILE"));
			}
		}

		// The login name fills the form's user name, and the login id is exposed to the page as
		// loginID.
		if (accDO.containsTable("AaaLogin")) {
			Long loginID = (Long)accDO.getFirstValue("AaaLogin", "LOGIN_ID");
			loginName = (String)accDO.getFirstValue("AaaLogin", "NAME");
			f.setUserName(loginName);
			logger.log(Level.FINEST,"Account Manager Login ID is {0}", loginID);
			request.setAttribute("loginID", loginID);
		}
		// Set even when some tables were missing, so the page always knows which manager is being
		// edited.
		request.setAttribute("accManagerID",accManagerID);
	}
	//Method to check the Account Manager Name for Suggest
	private String checkAccountManagerName(String accountManagerName,Long departmentID) throws Exception{
		// Returns an HTML list of active users whose first name resembles the input, or "false"
		// when none match or any step fails.
		String value = "false";
		try{
				String userDetails =null;
				// The trimmed name is also tried with "* " in front and " *" after it, in addition
				// to the raw name.
				String accountManagerName1 = "* "+accountManagerName.trim();
				String accountManagerName2 = accountManagerName.trim()+" *";
				
				// All three patterns are passed to LIKE with the case flag set to false, and they
				// are ORed together.
				Criteria criteria1 = new Criteria(new Column("AaaUser","FIRST_NAME"), accountManagerName, QueryConstants.LIKE,false);
				Criteria criteria2 = new Criteria(new Column("AaaUser","FIRST_NAME"), accountManagerName1, QueryConstants.LIKE,false);
				Criteria criteria3 = new Criteria(new Column("AaaUser","FIRST_NAME"), accountManagerName2, QueryConstants.LIKE,false);
				
				criteria1 = criteria1.or(criteria2);
				Criteria crit = criteria1.or(criteria3);
				// Names longer than one character are also split on spaces, and each word is added
				// as its own set of patterns.
				if(accountManagerName.length() > 1){
					String sName = accountManagerName;
					int blankSpace = accountManagerName.indexOf(" ");
					Vector sNamevtr = new Vector();
					// Example: "Ann Lee Ray" gives blankSpace 3 and adds "Ann". The rest trims to
					// "Lee Ray" and adds "Lee", then "Ray" has no space and is added last. With no
					// space, or a leading space (index 0), the loop is skipped and no words are
					// added.
					while(blankSpace>0){
					   int sNamelen = sName.length();
					   sNamevtr.addElement(sName.substring(0, blankSpace));
					   sName = sName.substring(blankSpace, sNamelen);
					   sName = sName.trim();
					   blankSpace = sName.indexOf(" ");
					   if(blankSpace == -1){
						   sNamevtr.addElement(sName);
					   }
				    }
					for(int i=0;i<sNamevtr.size();i++){
						String sNamestr = (String)sNamevtr.get(i);
						// Words of one character are skipped, so "A Smith" adds patterns only for
						// "Smith".
						if(sNamestr.length()>1){
							String check1 = "* "+sNamestr;
							String check2 = sNamestr+" *";
			
							crit = crit.or(new Criteria(new Column("AaaUser","FIRST_NAME"), sNamestr, QueryConstants.LIKE,false));
							crit = crit.or(new Criteria(new Column("AaaUser","FIRST_NAME"), check1, QueryConstants.LIKE,false));
							crit = crit.or(new Criteria(new Column("AaaUser","FIRST_NAME"), check2, QueryConstants.LIKE,false));
						}
					}
		  		}
				
			logger.log(Level.INFO,"Criteria crit : "+crit);
			
			// SDUser is inner-joined so only users with an SDUser row match. Contact tables are
			// left-joined so users without an email still appear.
			String[] joinCol1 = {"USER_ID"};
			String[] joinCol2 = {"USERID"};
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			Join join1 = new Join("AaaUser", "SDUser",joinCol1, joinCol2, Join.INNER_JOIN);
			sq.addJoin(join1);
			String[] joinCol21 = {"USER_ID"};
			String[] joinCol22 = {"USER_ID"};
			Join join2 = new Join ("AaaUser", "AaaUserContactInfo",joinCol21, joinCol22, Join.LEFT_JOIN);
			sq.addJoin(join2);
			String[] joinCol31 = {"CONTACTINFO_ID"};
			String[] joinCol32 = {"CONTACTINFO_ID"};
			Join join3 = new Join ("AaaUserContactInfo", "AaaContactInfo",joinCol31, joinCol32, Join.LEFT_JOIN);
			sq.addJoin(join3);
		    
				// The global administrator ids are copied into an array for the NOT_IN condition
				// below.
				Vector globalAdmin = ServiceDeskUtil.getInstance().getGlobalAdminCache();
				Long globalAdminids [] = new Long[globalAdmin.size()];
				globalAdmin.toArray(globalAdminids); 
				
			    Criteria crit1 = new Criteria(new Column("SDUser", "STATUS"), "ACTIVE",QueryConstants.EQUAL);
				// Global administrators are left out of the suggestions
				Criteria crit2 = new Criteria(new Column("SDUser", "USERID"), globalAdminids,QueryConstants.NOT_IN);
				// Name matches are ANDed with ACTIVE status and the global-admin exclusion, so
				// every word pattern is bound by both.
				Criteria crit3 =crit1.and(crit2);
				crit = crit.and(crit3);
			
			sq.addSelectColumn(new Column("AaaUser","USER_ID"));
			sq.addSelectColumn(new Column("AaaUser","FIRST_NAME"));
			sq.addSelectColumn(new Column("AaaUserContactInfo","USER_ID"));
			sq.addSelectColumn(new Column("AaaUserContactInfo","CONTACTINFO_ID"));
			sq.addSelectColumn(new Column("AaaContactInfo","CONTACTINFO_ID"));
			sq.addSelectColumn(new Column("AaaContactInfo","EMAILID"));
			sq.setCriteria(crit);
			// Limits the fetched rows through Range(1, 25) and sorts them by FIRST_NAME.
			Range range = new Range(1,25);
			sq.setRange(range);
			sq.addSortColumn(new SortColumn(new Column("AaaUser","FIRST_NAME"),true)); 
		    DataObject reqDO= ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		    // Each user row is matched to its contact rows within the same DataObject, with no
		    // further queries.
		    Iterator it = reqDO.getRows("AaaUser");
		    
		    while(it.hasNext()){
		    	Row row=(Row)it.next();
		    	if(row !=null){
		    		String usrName = (String)row.get("FIRST_NAME");
		            Long usrID = (Long)row.get("USER_ID");
		           
		            String mail="";
		            // Follows AaaUserContactInfo by USER_ID, then AaaContactInfo by
		            // CONTACTINFO_ID. A gap at either step leaves the email empty.
		            Row r1=reqDO.getRow("AaaUserContactInfo", new Criteria( new Column("AaaUserContactInfo", "USER_ID"), usrID, QueryConstants.EQUAL) );
		            if(r1!=null && r1.get("CONTACTINFO_ID")!=null){
		                Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"), (Long)r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
		                if(r2!=null){
		                mail=(String)r2.get("EMAILID");
		            }
		            }
		            if(mail==null){
		      		mail="";
		            }else{
		            	mail=mail.trim();
		            }
		            if(!mail.isEmpty()){
		          		mail=" ("+mail+") ";
		            }
		           
		    		// The first match opens the <ul>, and later ones append <li> items. The name
		    		// and email are escaped, and the numeric id goes into the onclick call.
		    		if(userDetails != null){
						userDetails+="<li><a href='javascript:void(0);' onclick='javascript:$user.editACM(\""+usrID+"\");'>"+escapeHtml(usrName)+"</a>"+escapeHtml(mail)+"</li>";
					}else{
						userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:$user.editACM(\""+usrID+"\");'>"+escapeHtml(usrName)+"</a>"+escapeHtml(mail)+"</li>";
					}
		    		
		    	}

		    }
		     // userDetails is still null only when no row matched, and then value stays "false".
		     if(userDetails != null){
					userDetails+="</ul>";
					value = userDetails;
				 }
		}catch(Exception e){
			// Any failure, including a null name reaching trim, yields "false" rather than an
			// exception.
			logger.log(Level.SEVERE,"Exception while fetching all Account Manager Names to suggest : "+e);
			value = "false";
		}


		return value;
	}
	
	//Method to check the Account Manager e-mail for Suggest
		private String checkAccountManagerEmail(String primaryEmail, Long editAccountManagerID) throws Exception{
			// Lists other users who already use the given email as HTML items, leaving out the
			// manager being edited, or returns "false".
			String value = "false";
			    String userDetails =null;
			    // When this lookup returns null, value stays "false".
			    DataObject reqDO = ServiceDeskUtil.getInstance().checkUserEmail(primaryEmail, null);
			    if (reqDO != null) {
			    	
				    Iterator it = reqDO.getRows("AaaUser");
				    while (it.hasNext()){
				    	Row row=(Row)it.next();
				        if(row !=null){
				            String usrName = (String)row.get("FIRST_NAME");
				            Long usrID = (Long)row.get("USER_ID");
				            // Skips the row whose id equals the edited manager, so a manager's own
				            // address is not reported as taken. When the id is null, no row is
				            // skipped.
				            if(editAccountManagerID !=null && (editAccountManagerID==null || (usrID.equals(editAccountManagerID) ))){
				        		continue;
				        	}
				            String mail=""; 
				            Row r1=reqDO.getRow("AaaUserContactInfo", new Criteria( new Column("AaaUserContactInfo", "USER_ID"), usrID, QueryConstants.EQUAL) );
				            if(r1!=null && r1.get("CONTACTINFO_ID")!=null){
				                Row r2 = reqDO.getRow("AaaContactInfo", new Criteria(new Column("AaaContactInfo", "CONTACTINFO_ID"), (Long)r1.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
				                if(r2!=null){
				                mail=(String)r2.get("EMAILID");
				            }
				            }
				            if(mail==null){
				      		mail="";
				            }else{
				            	mail=mail.trim();
				            }
				            if(!mail.isEmpty()){
				          		mail=" ("+mail+") ";
				            }
				            	  
				    		if(userDetails != null){
								userDetails+="<li><a href='javascript:void(0);' onclick='javascript:$user.editACM(\""+usrID+"\");'>"+escapeHtml(usrName)+"</a>"+escapeHtml(mail)+"</li>";
							}else{
								userDetails = "<ul><li><a href='javascript:void(0);' onclick='javascript:$user.editACM(\""+usrID+"\");'>"+escapeHtml(usrName)+"</a>"+escapeHtml(mail)+"</li>";
							}
				    	}
				    	
				    }
				    // Closes the list only when at least one other user matched. Otherwise "false"
				    // is returned.
				    if( userDetails != null){
							userDetails+="</ul>";
							value = userDetails;
					 }
			    }
				return value;
			}

	/**
	 * Replaces &, <, >, double quote and single quote with HTML entities and copies other
	 * characters unchanged. For example "A&B <x>" becomes "A&amp;B &lt;x&gt;".
	 */
	private static String escapeHtml(String text) {
		// A null passes through as null. Appended to a string, it then shows as "null".
		if (text == null) {
			return null;
		}
		// Sized to the input length. Escaped characters grow the builder beyond that as needed.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
