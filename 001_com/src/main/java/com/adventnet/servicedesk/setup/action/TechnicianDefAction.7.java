package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * Struts action whose shown methods delete technicians and release the work orders they own.
 */
public class TechnicianDefAction extends Action
{
        private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
        
        /**
         * Every call on this action instance uses this one reference.
         */
        UserAdminUtil userUtil = UserAdminUtil.getInstance();
        
        /**
         * Removes each selected technician from departmentID, each in its own transaction, so one
         * failure rolls back only that ID and the loop goes on. The rows matched by deptusetcrit5
         * decide the path: if there are any, only the link to this department is removed; if none,
         * the technician's user details are deleted outright.
         */
        private void deleteSupportRep(Long departmentID, String module, TechnicianDefForm f, HttpServletRequest request, String[] selectCon)throws Exception{
        	Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        	Vector deptIDchk = new Vector();
    		String errorType="Success";
    		String supportRepID=new String();
    	    for(int i =0;i<selectCon.length;i++){
    		supportRepID = new String();
    		supportRepID= selectCon[i];
    		supportRepID=supportRepID.trim();
    		// The logged-in user's own ID is always skipped, so nobody can delete themselves here;
    		// a skipped ID leaves errorType as the previous ID set it.
    		if(!supportRepID.equals(userID.toString())){
    		deptIDchk = new Vector();
    		errorType="Success";
        	Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser","USERID"),new Long(supportRepID), 0);
        	Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID, 0);
			Criteria deptusetcrit3 = new Criteria(Column.getColumn("DepartmentUser","DEPARTMENTID"),departmentID, 1);
			Criteria deptusetcrit4 = deptusetcrit1.and(deptusetcrit2);
        	Criteria deptusetcrit5 = deptusetcrit1.and(deptusetcrit3);
        	deptIDchk = DBUtilities.getInstance().getResultVector("DepartmentUser",deptusetcrit5,"DEPARTMENTUSERID");
        	
        	try{
        		long createdTime = System.currentTimeMillis();
        	
        		// The account is looked up before the transaction begins. When it is null, every
        		// AaaAuthorizedRole step is skipped.
        		Long accountID = getAccountID(new Long(supportRepID));
            	ResourcesUtil.getInstance().getUserTransaction().begin();
				
            	//Call to method to change tempalte's technician
				WorkOrderUtil.getInstance().updateRequestTemplates(departmentID, "technician", supportRepID);
            	if (deptIDchk != null && deptIDchk.size()>0){
            		logger.log(Level.INFO,"Deleting the user from this department ");
					ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);			
            		
					Criteria user_deptCrit = new Criteria(Column.getColumn("User_Department","USERID"),new Long(supportRepID),0);
		        	user_deptCrit=user_deptCrit.and(new Criteria(Column.getColumn("User_Department","DEPARTMENTID"),departmentID,0));
	             	
            	  	ResourcesUtil.getInstance().getPersistenceRemote().delete(user_deptCrit);
		         	//delete values from aaaAuthorizedrole table 
                    if(accountID!=null){
                    	//Before deleting values from the AaaAuthorizedRoleTable check for other Department Admin Roles for this user
                    	Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"DepartmentAdmin",0);
            			Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole",roleCrit,"ROLE_ID");
                    	Vector userRoles = getAllRolesForUser(new Long(supportRepID), departmentID);
                    	// A DepartmentAdmin holder loses the GlobalAdmin row first.
                    	// AaaAuthorizedRole values are removed only when none of the
                    	// DepartmentUser IDs in deptIDchk still carries the DepartmentAdmin role.
                    	if(userRoles!=null && userRoles.contains(deptAdminroleID)){
                    		Criteria admincrit = new Criteria( Column.getColumn( "GlobalAdmin","SUPPORTREPID"), new Long(supportRepID), 0);
							ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
                    		
                    		// deptIDchk is non-empty here because of the check at the top of this
                    		// branch, so the IN list is never empty.
                    		Long[] deptuserids = new Long[deptIDchk.size()];
            				deptIDchk.toArray(deptuserids);
							Criteria usercrit1 = new Criteria(Column.getColumn("User_DepartmentRoles","DEPARTMENTUSERID"),deptuserids, 8);
            				Criteria usercrit2 = new Criteria(Column.getColumn("User_DepartmentRoles","ROLEID"),deptAdminroleID,0);
            				Criteria usercrit3 = usercrit1.and(usercrit2);
            				Long deptadminroleID = (Long) DBUtilities.getInstance().getResultObject("User_DepartmentRoles",usercrit3,"ROLEID");
            				if(deptadminroleID == null)
            				deleteAaaAuthorizedTableValues(accountID, userRoles);
                    	}
                    	else{		
                    		deleteAaaAuthorizedTableValues(accountID, userRoles);
                    	}
                    }
            	}else {
					logger.log(Level.INFO,"Deleting the user ");
				
                    // delete values from aaaAuthorizedrole table 
                    if(accountID!=null){
                    	Criteria acccrit = new Criteria( Column.getColumn( "AaaAuthorizedRole","ACCOUNT_ID"), accountID, 0);
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
                    }
                    userUtil.deleteUserDetails(supportRepID,"SDCrew");
					ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit4);
                    try{
                    	logger.log(Level.INFO, "Before Trying to delete");
                        ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("ADUser","USERID"),supportRepID,0));
	                    logger.log(Level.INFO, "AAfter delete");
                    }catch(Exception e){
	                	// A failure here is logged and swallowed, so the transaction still reaches
	                	// commit.
	                	logger.log(Level.INFO, "Exception occurred while deleting ADUser Table:: This user May not be imported from the AD, So No need to delete : ");
                    }
				}	
            	ResourcesUtil.getInstance().getUserTransaction().commit();	
			
             	ServiceDeskUtil.addSuccessMessage( request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
            	
            	// Runs after commit. Each matching work order gets OWNERID cleared and a
            	// DISSOCIATED history row, and all of them are saved by the single update below.
            	Integer[] statusIDs = getClosedStatusAsArray(departmentID);
				//dissociating all the requests of this technician from him
				Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(supportRepID),0);
				Criteria tec = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusIDs, 8);
				techcrit = techcrit.and(tec);
				DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",techcrit);
				Iterator it = wotech.getRows("WorkOrderStates");
				Row wos = new Row("WorkOrderStates");
				while(it.hasNext())
				{
					Row historyRow = new Row("WorkOrderHistory") ;	
					wos = (Row)it.next();
					wos.set("OWNERID",(Long)null);
					historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
					historyRow.set("OPERATIONOWNERID",userID);
					historyRow.set("OPERATION","DISSOCIATED");
					// createdTime is taken once per ID, so every history row written for that
					// technician has the same timestamp.
					historyRow.set("OPERATIONTIME",new Long(createdTime));
					wotech.updateRow( wos );
					wotech.addRow(historyRow);
				}
				wotech = ResourcesUtil.getInstance().getPersistenceRemote().update( wotech );
            		
			}
			catch( DataAccessException dae)
			{
				// Rolls back the per-ID transaction. The error code picks one of the three
				// messages in ht, with Default_Message as the fallback key.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE,"Data Access Exception occurred while deleting Technicians : "+dae);
				Hashtable ht  = new Hashtable();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
				AdminUtil.handleException(dae.getErrorCode(), request,ht );
				errorType="Exception";
			}	
			catch(Exception e)
			{
				ServiceDeskUtil.rollback("Exception while rolling back transaction, deleting Technician.");
				logger.log(Level.SEVERE,"Exception occurred while deleting Technicians : "+e);
				ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")),true);
				errorType="Exception";
			}
    		}
        }
			/* Now get the list page view */
			try{
    			// Runs once after the loop and reads supportRepID and deptIDchk as the last
    			// processed ID left them. With an empty selection deptIDchk stays empty, so the
    			// Long parse of the empty supportRepID is never reached.
    			if("GlobalSupportRep".equals(module)){
    				if (deptIDchk != null && deptIDchk.size()>0){
    					setTechDetails(request,new Long(supportRepID));
    					setForGlobalSupportRep(request);
    				}else{
    					setForGlobalSupportRep(request);
    				}
    			}else{
    				setForSupportRep(request);
    			}
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the Support Rep list page in the method setForSupportRep."+e);
				ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.supportrep.failure.fetch.supportreplist"),false);
				errorType="Exception" ;
			}
			
        	
        	f.setAddButton(null);
            f.setUpdateButton(null);
            // Only the outcome of the last processed ID reaches the page, because errorType is
            // reset to Success for every ID.
            request.setAttribute("errorType",errorType);
        	
        }
        
	/**
	 * Deletes a technician from every department. Nothing here opens a transaction or rolls one
	 * back, so deletes that finished before a failure stay in place.
	 */
	private void deleteGlobalSupportRep(String supportRepID, TechnicianDefForm f, HttpServletRequest request)throws Exception{

		String errorType="Success";
		try{
			long createdTime = System.currentTimeMillis();
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
			Long techID = new Long(supportRepID);
				
			// to get All the added deparmenst of user
			Hashtable technicianDepartments = getAllDeparmentsForUser(techID);
			Criteria deptusetcrit = new Criteria(Column.getColumn("DepartmentUser","USERID"),new Long(supportRepID), 0);
			Criteria globalAdminCrit = new Criteria( Column.getColumn( "GlobalAdmin","SUPPORTREPID"), new Long(supportRepID), 0);
			Long accountID = getAccountID(new Long(supportRepID));
			Criteria acccrit = null;
			logger.log(Level.INFO,"Deleting the user ");
			// With no account, acccrit stays null and the AaaAuthorizedRole delete is skipped.
			if (accountID!=null)
				acccrit = new Criteria( Column.getColumn( "AaaAuthorizedRole","ACCOUNT_ID"), accountID, 0);
			userUtil.deleteUserDetails(supportRepID,"SDCrew");
			ResourcesUtil.getInstance().getPersistenceRemote().delete(deptusetcrit);
			ResourcesUtil.getInstance().getPersistenceRemote().delete(globalAdminCrit);
			if(acccrit!=null)
				ResourcesUtil.getInstance().getPersistenceRemote().delete(acccrit);
			// The success message is added before work orders are released. A later failure adds a
			// failure message too, so the page shows both.
			ServiceDeskUtil.addSuccessMessage( request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			Set set = technicianDepartments.keySet();
			Iterator itr = set.iterator();
			// Each department uses its own status list and saves through its own update call, so
			// departments handled before a failure keep their changes.
			while(itr.hasNext()){
				Long departmentID = (Long)itr.next();
				Integer[] statusIDs = getClosedStatusAsArray(departmentID);
				//dissociating all the requests of this technician from him
				Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(supportRepID),0);
				Criteria tec = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statusIDs, 8);
				techcrit = techcrit.and(tec);
				DataObject wotech = ResourcesUtil.getInstance().getPersistenceRemote().get("WorkOrderStates",techcrit);
				Iterator it = wotech.getRows("WorkOrderStates");
				Row wos = new Row("WorkOrderStates");
				while(it.hasNext())
				{
					Row historyRow = new Row("WorkOrderHistory") ;	
					wos = (Row)it.next();
					wos.set("OWNERID",(Long)null);
					historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
					historyRow.set("OPERATIONOWNERID",userID);
					historyRow.set("OPERATION","DISSOCIATED");
					historyRow.set("OPERATIONTIME",new Long(createdTime));
					wotech.updateRow( wos );
					wotech.addRow(historyRow);
				}
				wotech = ResourcesUtil.getInstance().getPersistenceRemote().update( wotech );
			}
		}
		catch( DataAccessException dae)
		{
			logger.log(Level.SEVERE,"Data Access Exception occurred while deleting Technicians : "+dae);
			Hashtable ht  = new Hashtable();
			ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")));
			AdminUtil.handleException(dae.getErrorCode(), request,ht );
			errorType="Exception";
		}	
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception occurred while deleting Technicians : "+e);
			ServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.technician")),true);
			errorType="Exception";
		}
		f.setAddButton(null);
        f.setUpdateButton(null);
        request.setAttribute("errorType",errorType);
	}
	/**
	 * Builds the STATUSID filter values for one department from the status definition DataObject
	 * passed to getResultVector. If no status matches, the array is empty.
	 */
	private Integer[] getClosedStatusAsArray(Long departmentID)throws Exception{
		Criteria statuscrit1 = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",1);
		Criteria statuscrit2 = new Criteria(Column.getColumn("StatusDefinition","DEPARTMENTID"),departmentID,0);
		Criteria statuscrit3 = statuscrit1.and(statuscrit2);
		DataObject statusDO = ServiceDeskUtil.getInstance().getStatusDefinitionDO();
		Vector statusIDvect = DBUtilities.getInstance().getResultVector("StatusDefinition",statuscrit3,"STATUSID",statusDO);
		Integer[] statusIDs = new Integer[statusIDvect.size()];
		statusIDvect.toArray(statusIDs);
		return statusIDs;
	}
    
}
