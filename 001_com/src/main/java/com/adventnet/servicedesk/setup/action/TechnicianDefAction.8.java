package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts action that deletes technicians and reports the outcome as a JSON object with "status"
 * and "msg".
 */
public class TechnicianDefAction extends Action{
	private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
	UserAdminUtil userUtil=UserAdminUtil.getInstance();
	
	/**
     * This will delete the support rep from the given department
     * @param request
     * @param json
     * @return JSONObject
     * @throws Exception
     */   
	private JSONObject deleteSupportRep (HttpServletRequest request, JSONObject json) throws Exception
	{
		SDResourceBundle bnd=new SDResourceBundle(request);
		// A non-numeric dept_id throws here, before any id is handled, and the exception leaves
		// the method.
		String deptID = json.getString("dept_id");
		Long deptId = new Long(deptID);
		boolean isPrivacyEnabled = json.getBoolean("is_privacy_enabled");
		// "id" and, when privacy is on, "anon_name" are read by the same index, so the two arrays
		// must line up entry for entry.
		JSONArray idArray = json.getJSONArray("id");
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		Vector deptIDchk = new Vector();
		JSONObject resultJson = new JSONObject();
		// Status starts as success and is only ever set to failure, so one failed id marks the
		// whole batch failed. "msg" keeps the text of the last id processed.
		resultJson.put("status", "success");

		int idCount = idArray.length();
		for(int i=0; i<idCount; i++)	{
			String supportRepID = idArray.getString(i);
			// The logged-in user is skipped without any message, so a technician cannot delete
			// themselves this way.
			if(!(supportRepID.equals(userID.toString()))){
			// This and the lookup below sit outside the try, so a non-numeric id ends the whole
			// call instead of being reported as a failure.
			Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID),0);
			Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId,0);
			Criteria deptusetcrit3 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId,1);
			Criteria deptusetcrit4 = deptusetcrit1.and(deptusetcrit2);
			Criteria deptusetcrit5 = deptusetcrit1.and(deptusetcrit3);
			// These are the user's DepartmentUser rows in departments other than deptId. If any
			// exist, the user is only detached from this department; otherwise the user is deleted
			// entirely.
			deptIDchk=DBUtilities.getInstance().getResultVector("DepartmentUser", deptusetcrit5,"DEPARTMENTUSERID");
			try {
				//Starting the transaction since it contains multiple operations.
				long createdTime = System.currentTimeMillis();
				// The account is looked up before the transaction begins. A null result means no
				// AaaAuthorizedRole cleanup is attempted.
				Long accountID = getAccountID(new Long (supportRepID));
				ResourcesUtil.getInstance().getUserTransaction().begin();
				WorkOrderUtil.getInstance().updateRequestTemplates(deptId,"technician",supportRepID);//for deleting the user details in Request Template for a particular department
				if(deptIDchk != null && deptIDchk.size()>0)
				{
                    logger.log(Level.INFO,"Deleting the user from this department ");
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
                    Criteria user_deptCrit=new Criteria(Column.getColumn("User_Department", "USERID"), new Long(supportRepID), 0);
                    user_deptCrit=user_deptCrit.and(new Criteria(Column.getColumn("User_Department", "DEPARTMENTID"), deptId, 0));
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(user_deptCrit);
                    
					if(accountID !=null){
						Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);
                        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole",roleCrit, "ROLE_ID");
                        Vector userRoles = getAllRolesForUser(new Long(supportRepID), deptId);
                        // Holding DepartmentAdmin here drops the GlobalAdmin row. The authorized
                        // roles are kept when another of the user's departments still grants
                        // DepartmentAdmin.
                        if (userRoles != null && userRoles.contains(deptAdminroleID)) {
                        	Criteria admincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"),new Long(supportRepID), 0);
        					ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
                            // deptIDchk holds DEPARTMENTUSERID values of the other departments, so
                            // usercrit3 only matches DepartmentAdmin grants outside deptId.
                            Long[] deptuserids = new Long[deptIDchk.size()];
                            deptIDchk.toArray(deptuserids);
                            Criteria usercrit1 = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"),  deptuserids, 8); 
                            Criteria usercrit2 = new Criteria(Column.getColumn("User_DepartmentRoles", "ROLEID"), deptAdminroleID, 0);
                            Criteria usercrit3 = usercrit1.and(usercrit2);
                            Long deptadminroleID = (Long) DBUtilities.getInstance().getResultObject("User_DepartmentRoles", usercrit3, "ROLEID");
                            if (deptadminroleID == null) {
    							deleteAaaAuthorizedTableValues(accountID, userRoles);
                            }
                        }
                        else
                        {
    						deleteAaaAuthorizedTableValues(accountID, userRoles);
                        }
					}
				}
				else
				{
                    logger.log(Level.INFO,"Deleting the user ");
					
					if(accountID !=null){
						Criteria acccrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
						ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
					}
					if(isPrivacyEnabled){
						JSONArray anonNameArray = json.getJSONArray("anon_name");
						String anonymizedUserName = anonNameArray.getString(i);
						userUtil.deleteUserDetails(supportRepID,"SDCrew","true",anonymizedUserName);
					}
					else{
						userUtil.deleteUserDetails(supportRepID,"SDCrew");
					}						
					// The department link is removed after deleteUserDetails, still inside the
					// same transaction.
					ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
					try{
						logger.log(Level.INFO, "Before Trying to delete");
						// The id is matched as a String here, unlike the Long used for the other
						// tables.
						ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ADUser", "USERID"), supportRepID, 0));
						logger.log(Level.INFO, "AAfter delete");
					}catch(Exception e){
						logger.log(Level.INFO,"Exception occurred while deleting ADUser Table:: This user May not be imported from the AD, So No need to delete : ");
					}					
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
				//Success msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.success"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
		        // This runs after the commit, so the work-order changes below are outside the
		        // transaction. Still, an exception here goes to the catch blocks and reports
		        // failure.
		        Integer[] statusIDs = getClosedStatusAsArray(deptId);
		        Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long (supportRepID),0);
	            // Only work orders in the statuses from getClosedStatusAsArray for this department
	            // are detached from the technician.
	            Criteria tec = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusIDs,8);
	            techcrit = techcrit.and(tec);
	            DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", techcrit);
	            Iterator it = wotech.getRows("WorkOrderStates");
	            Row wos = new Row("WorkOrderStates");
	            while(it.hasNext())
	            {
	            	Row historyRow = new Row("WorkOrderHistory");
	                wos = (Row)it.next();
	                // Each detached work order gets a DISSOCIATED history row, credited to the
	                // logged-in user. All rows for one technician share the createdTime captured
	                // before the transaction.
	                wos.set("OWNERID",(Long)null );
	                historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
	                historyRow.set("OPERATIONOWNERID",userID);
	                historyRow.set("OPERATION","DISSOCIATED");
	                historyRow.set("OPERATIONTIME",createdTime);
	                wotech.updateRow(wos);
	                wotech.addRow(historyRow);
	            }
				// Updates and inserted history rows are written in a single update call.
				ResourcesUtil.getInstance().getPersistenceRemote().update(wotech);
			}
			catch (DataAccessException dae)
			{
				// Both catch blocks roll back. After a successful commit, the removal stays in
				// place even though failure is reported.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE, "Data Access Exception occurred while deleting Technicians :  {0}",dae);
				HashMap errorMap = new HashMap();
				errorMap.put("ER_NO_DATA_EXISTS", MessageFormat.format(bnd.getString("sdp.admin.common.failure.nodata"), bnd.getString("sdp.common.technician")));
				errorMap.put("ER_ROW_IS_REFERENCED", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.referenced"), bnd.getString("sdp.common.technician")));
				//Default Error Message
				errorMap.put("Default_Message", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician")));
				//get error string from error code
				ErrorCodes.AdventNetErrorCode aec=(ErrorCodes.AdventNetErrorCode)ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(dae.getErrorCode());
				String errorStr=aec.getErrorString();
				// Only ER_NO_DATA_EXISTS and ER_ROW_IS_REFERENCED get specific text. Any other
				// code gets the fixed English message.
				if(errorStr!=null && errorMap.get(errorStr)!=null) {
					//Error Msg
					String successMsg = (String)errorMap.get(errorStr);
					resultJson.put("msg", successMsg);
					resultJson.put("status", "failure");
				}
				else {
					resultJson.put("msg", "Exception while deleting support rep");
					resultJson.put("status", "failure");
				}		
			}
			catch (Exception e)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE, "Exception occurred while deleting Technicians :  {0}",e);
				//Error Msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
				resultJson.put("status", "failure");
			}
		  }
		}
		return resultJson;
	}

	/**
     * This will delete the global support rep
     * @param request
     * @param json
     * @return JSONObject
     * @throws Exception
     */   
	private JSONObject deleteGlobalSupportRep (HttpServletRequest request, JSONObject json) throws Exception
	{
		SDResourceBundle bnd=new SDResourceBundle(request);
		boolean isPrivacyEnabled = json.getBoolean("is_privacy_enabled");
		JSONArray idArray = json.getJSONArray("id");
		Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		JSONObject resultJson = new JSONObject();
		resultJson.put("status", "success");
		int idCount = idArray.length();
		// Taken once, so every history row from this call shares one timestamp.
		long createdTime = System.currentTimeMillis();
		for(int i=0; i<idCount; i++)	{
			try {
				String srId = idArray.getString(i);
				Long techID = new Long(srId);
				// Departments are read before the DepartmentUser rows are deleted below.
				// Afterwards they could no longer be found, and the work orders could not be
				// processed per department.
				Hashtable technicianDepartments = getAllDeparmentsForUser(techID);
				Criteria deptusetcrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), techID,0);
				Criteria globalAdminCrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), techID, 0);
				Long accountID = getAccountID(techID);
				Criteria acccrit = null;
				logger.log(Level.INFO,"Deleting the user ");
				if(accountID !=null){
					acccrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
				}
				if(isPrivacyEnabled){
					JSONArray anonNameArray = json.getJSONArray("anon_name");
					String anonymizedUserName = anonNameArray.getString(i);
					userUtil.deleteUserDetails(srId,"SDCrew","true",anonymizedUserName);
				}
				else{
					userUtil.deleteUserDetails(srId,"SDCrew");
				}
				// Rows are removed for every department of the technician, along with the
				// GlobalAdmin row.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(globalAdminCrit);
				if(acccrit !=null){
					ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
				}
				//Success msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.success"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
				Set set = technicianDepartments.keySet();
		        Iterator itr = set.iterator();
				while(itr.hasNext()){
					Long departmentID = (Long) itr.next();
					// Status lists are department-specific, so each department's work orders are
					// filtered with that department's own list.
					Integer[] statusIDs = getClosedStatusAsArray(departmentID);
					Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),techID,0);
			        Criteria tec = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusIDs,8);
			        techcrit = techcrit.and(tec);
			        DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates", techcrit);
			        Iterator it = wotech.getRows("WorkOrderStates");
			        Row wos = new Row("WorkOrderStates");
			        while(it.hasNext())
			        {
			        	Row historyRow = new Row("WorkOrderHistory");
			            wos = (Row)it.next();
			            wos.set("OWNERID",(Long)null );
			            historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
			            historyRow.set("OPERATIONOWNERID",userID);
			            historyRow.set("OPERATION","DISSOCIATED");
			            historyRow.set("OPERATIONTIME",createdTime);
			            wotech.updateRow(wos);
			            wotech.addRow(historyRow);
			        }
			        ResourcesUtil.getInstance().getPersistenceRemote().update(wotech);
				}
			}
			catch (DataAccessException dae)
			{
				logger.log(Level.SEVERE, "Data Access Exception occurred while deleting Technicians :  {0}",dae);
				HashMap errorMap = new HashMap();
				errorMap.put("ER_NO_DATA_EXISTS", MessageFormat.format(bnd.getString("sdp.admin.common.failure.nodata"), bnd.getString("sdp.common.technician")));
				errorMap.put("ER_ROW_IS_REFERENCED", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.referenced"), bnd.getString("sdp.common.technician")));
				//Default Error Message
				errorMap.put("Default_Message", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician")));
				//get error string from error code
				ErrorCodes.AdventNetErrorCode aec=(ErrorCodes.AdventNetErrorCode)ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(dae.getErrorCode());
				String errorStr=aec.getErrorString();
				if(errorStr!=null && errorMap.get(errorStr)!=null) {
					//Error Msg
					String successMsg = (String)errorMap.get(errorStr);
					resultJson.put("msg", successMsg);
					resultJson.put("status", "failure");
				}
				else {
					resultJson.put("msg", "Exception while deleting support rep");
					resultJson.put("status", "failure");
				}		
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception occurred while deleting Technicians : {0}",e);
				//Error Msg
				String successMsg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.technician"));
				resultJson.put("msg", successMsg);
				resultJson.put("status", "failure");
			}
		}
		return resultJson;
	}

}
