/*
 * Serves the admin screens for roles: it lists roles, saves a new or edited role together with the
 * permissions it implies, deletes a role, and returns one role's details as JSON for the edit
 * form. execute picks the branch from the "action" request parameter. List views forward to
 * "rolePage". The other branches write a plain-text or JSON body straight to the response and
 * return findForward(null). Permissions are stored as AaaImpliedRole rows, each linking the role
 * to another AaaRole row that is looked up by name. Save and delete also record an audit entry
 * through createMsgNPopulateErrorLog, and they clear the tab preferences of users who hold a
 * changed or deleted role.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class RoleDefAction extends Action
{
	private static Logger logger=Logger.getLogger(RoleDefAction.class.getName());
	/**
	 * Struts reuses one Action instance across requests, so this field is shared by all of them;
	 * the only call made on it is makeVector, which splits a comma-separated permission list.
	 */
	private StringUtil strUtil=new StringUtil();

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO, "Inside RoleDefAction ......... ");
		// The admin header text is taken from the request's resource bundle, so every branch
		// renders under the admin tab.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		String action=request.getParameter("action");
		logger.log(Level.INFO, "Action is "+ action);
		String errSubModule = "Role"; //no i18n
		String moduleOfMsg = ""; //no i18n		
		// A module of "GlobalRoles" switches the page task to globalrole and sets moduleOfMsg to
		// "Global ", which later goes into the audit map under "global".
		String role_module=request.getParameter("module");
		if("GlobalRoles".equals(role_module)){
			request.setAttribute("task", "globalrole");
				errSubModule = "Global Role"; //no i18n
				moduleOfMsg = "Global "; //no i18n
		}else{
			request.setAttribute("task", "role");
		}
		if("showRoles".equals(action)){
			try{
				String module="Roles";
				setForRole(request,module);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the Role list page in the method setForRole."+e);
			}
			return mapping.findForward("rolePage");
		}else if("showGlobalRoles".equals(action)){
			// The task is forced here because this action can arrive without module=GlobalRoles,
			// in which case the earlier check would have set task to role.
			request.setAttribute("task", "globalrole");
			try{
				String module="GlobalRoles";
				setForRole(request,module);
			}catch(Exception e){
				logger.log(Level.SEVERE," Exception while setting values for the Role list page in the method setForRole."+e);
			}
			return mapping.findForward("rolePage");
		}else if("saveRole".equals(action))
         {
			// Audit codes: typeInfo moves from 1 to 2 only after a successful commit, and
			// operation is 1 for an add and 2 for an edit.
			int typeInfo = 1;	
			String returnType="";
			String cause = "Not Defined";//no i18n
			String errorType = "Success";//no i18n
			int operation = 1; //Default for Save Info - Add //no i18n
			String jsonString=request.getParameter("items");
			// The expected payload is {"details":[{"name":..,"desc":.., otherKey:"PermA,
			// PermB"}]}, and only the first element is read; the parsing sits outside any try
			// block, so a malformed payload propagates out of execute.
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArr = jsonObject.getJSONArray("details");	
		        JSONObject detailsObj = (JSONObject) jsonArr.get(0);	
			String roleName = (String)detailsObj.get("name");
			String roleDescription = (String)detailsObj.get("desc");
			String module = request.getParameter("module");
			String roleIdStr=request.getParameter("roleId");
			// A clash is answered with the body "samename" before any department lookup or
			// transaction, so nothing is written to the database.
			Boolean isDuplicateName = checkDuplicateName(roleName,roleIdStr);
			if(isDuplicateName){
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/plain");
			    PrintWriter out = response.getWriter();
			    out.print("samename");
				out.close();
				return mapping.findForward(null);
			}
			Long departmentID = null;
			// Global roles belong to the department mapped to the configured support center;
			// ordinary roles belong to the requesting user's department.
			if("GlobalRoles".equals(module)){
					//Fetch the mapped department for the configured Support Center
					departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			}else{
				departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			}
			// With no department, returnType stays "", so the client receives an empty body while
			// the audit entry records the failure.
			if(departmentID!=null){
				try
				{
					Long serID = ServiceDeskUtil.getInstance().getAaaServiceID();
	        	
	        		String commonRole = "CommonRole";//no i18n
	        		DataObject roleDO=ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		        	// The transaction starts before the old implied-role rows are deleted, so a
		        	// later failure rolls that delete back together with the save.
		        	ResourcesUtil.getInstance().getUserTransaction().begin();
	        		// A roleId that is non-null, non-empty and not the literal "null" means edit;
	        		// the same three-part test is repeated below to choose update over add and to
	        		// decide whether tab preferences are cleared.
	        		if(roleIdStr!=null && !"".equals(roleIdStr) && !"null".equals(roleIdStr)){
	        			Criteria crit=new Criteria(new Column("AaaImpliedRole","ROLE_ID"),new Long(roleIdStr),QueryConstants.EQUAL);
	        			ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
	        			// The role is reloaded after its AaaImpliedRole rows were deleted in this
	        			// transaction, so the permissions in the request replace the old set
	        			// entirely instead of being merged with it.
	        			roleDO=getRoleDetails(new Long(roleIdStr));
	        			operation = 2;
	        		}
	        		Row roleRow=null;
	        		if(roleIdStr!=null && !"".equals(roleIdStr) && !"null".equals(roleIdStr)){
	        			roleRow=roleDO.getRow("AaaRole");
	        			roleDO.set("AaaRole", "NAME", roleName);
	        			roleDO.set("AaaRole", "DESCRIPTION", roleDescription);
	        		}else{
	        			// A new role also gets a Role_Department row; its ROLEID comes from the
	        			// unsaved row's ROLE_ID, which links both rows inside the same DataObject
	        			// before add persists them.
	        			roleRow= new Row("AaaRole");
	        			roleRow.set("NAME",roleName);
	        			roleRow.set("DESCRIPTION", roleDescription);
	        			roleRow.set("SERVICE_ID",serID);
	        			roleDO.addRow(roleRow);
	        			Row role_deptRow=new Row("Role_Department");
	        			role_deptRow.set("ROLEID", roleRow.get("ROLE_ID"));
	        			role_deptRow.set("DEPARTMENTID", departmentID);
	        			roleDO.addRow(role_deptRow);
	        		}
	        		// Every key other than name and desc is treated as a group of comma-separated
	        		// permission role names; blank values are skipped, and each name is trimmed,
	        		// so "A, B" yields A and B.
	        		Iterator keys=detailsObj.keys();
	        		while(keys.hasNext()){
	        			String key=(String)keys.next();
	        			if(!"name".equals(key) && !"desc".equals(key)){
	        				// Each value is cast to String, so a non-string JSON value throws and
	        				// ends up in the generic catch, which rolls back.
	        				String val=(String)detailsObj.get(key);
	        				if(!"".equals(val.trim())){
	        			        Vector selectedRolesVector = strUtil.makeVector(val,","); //No I18N
	        			        int size = selectedRolesVector.size();
	        			        for(int i=0;i<size;i++){
		   			        		String permission = (String) selectedRolesVector.get(i);
		   			        		roleDO=addPermissionsForRole(roleDO,roleRow.get("ROLE_ID"),permission.trim());
		   			        	}
	        				}
		        		}
	        		}
		        	// CommonRole is implied for every saved role, on both add and edit, whatever
		        	// the payload holds.
		        	roleDO=addPermissionsForRole(roleDO,roleRow.get("ROLE_ID"),commonRole);
		        	if(roleIdStr!=null && !"".equals(roleIdStr) && !"null".equals(roleIdStr)){
	        			ResourcesUtil.getInstance().getPersistenceRemote().update(roleDO);
	        		}else{
	        			ResourcesUtil.getInstance().getPersistenceRemote().add(roleDO);
	        		}
		        	// Tab preferences are cleared only for edits and only after commit, so users
		        	// pick up the changed permissions; a new role has no users yet.
		        	ResourcesUtil.getInstance().getUserTransaction().commit();
		        	if(roleIdStr!=null && !"".equals(roleIdStr) && !"null".equals(roleIdStr)){
		        		//To update the tab preferences of users
		        		delRoleBasedTabPreferences(new Long(roleIdStr));
		        	}
		    		typeInfo = 2;
		        	ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.addrole.msg.success"));
		        	returnType="success";
				}catch(DataAccessException dae){
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Role.");
					Hashtable<String,String> ht=new Hashtable<String,String>();
					ht.put("ER_DUP_ENTRY",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.duplicate"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("ER_NO_REFERENCED_ROW",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.noreference"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("ER_BAD_NULL_ERROR",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.nullvalue"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					AdminUtil.handleException(dae.getErrorCode() ,request, ht);
					logger.log(Level.SEVERE,"Data Access Exception while adding the role details ",dae);
					errorType = "Exception";//no i18n
					cause = dae.toString();
					returnType="failure";
				}catch(Exception e){
					ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Role.");
					ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")), true);	
					logger.log(Level.SEVERE," Exception while adding the role details : "+e);
					errorType = "Exception";//no i18n
					cause = e.toString();
					returnType="failure";
				}
			}else{
				logger.log(Level.SEVERE,"Department was not set for the user hence the role was not saved");
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.status.failure.department.empty"), false);
				errorType = "Exception";//no i18n
				cause = "Department was not set for the user hence the role was not saved";
			}	
			// The audit map carries an "id" only for edits, because a new role has no id in the
			// request.
			request.setAttribute("errorType", errorType); //no i18n
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			if(roleIdStr!=null && !"".equals(roleIdStr) && !"null".equals(roleIdStr)){
				errMsgMap.put("id",roleIdStr);//no i18n
			}	       
			errMsgMap.put("name", roleName); //no i18n		
			errMsgMap.put("module", "Admin");//no i18n
			errMsgMap.put("subModule","Role");//no i18n
			errMsgMap.put("global", moduleOfMsg);//no i18n
			errMsgMap.put("probCause", cause); //no i18n
			errMsgMap.put("operation", operation); //no i18n
			errMsgMap.put("typeOfInfo", typeInfo); //no i18n
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			// The body is "success", "failure", or "" when no department was found.
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
	        PrintWriter out = response.getWriter();
	        out.print(returnType);
			out.close();
			return mapping.findForward(null);
		}else if("deleteRole".equals(action)){
			int typeInfo = 1; //no i18n
			String cause = "Not Defined";	//no i18n	
			String errorType = "Success";	//no i18n	
			String roleID=request.getParameter("roleID");
			String roleName = null;
			String returnType="";
			try{
				// Roles named in the mandatory list are refused by name before any delete is
				// attempted.
				Vector mandatoryRole = ServiceDeskUtil.getMandatoryRoles();
				Criteria roleCrit = new Criteria(new Column("AaaRole","ROLE_ID"),new Long(roleID),QueryConstants.EQUAL);
				// The name is fetched first so that the mandatory check and the audit entry can
				// use it; it stays null if the lookup throws.
				roleName=(String)DBUtilities.getInstance().getResultObject("AaaRole",roleCrit,"NAME");
				if(!(mandatoryRole.contains(roleName))){
					// Only the AaaRole row is deleted here, by ROLE_ID; a referenced row surfaces
					// as ER_ROW_IS_REFERENCED in the DataAccessException handler.
					ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(new Column("AaaRole","ROLE_ID"),new Long(roleID) ,QueryConstants.EQUAL));
					typeInfo = 2; //Successful Delete Info //no i18n
		    		ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
					 //To update the tab preferences of users
		    		delRoleBasedTabPreferences(new Long(roleID));
		    		returnType="success";
				 }else{
					logger.log(Level.SEVERE,"This is a mandatory role for the SupportCenter system, hence it cannot be deleted.");
					cause = "This is a mandatory role for the SupportCenter system, hence it cannot be deleted";	//no i18n
		    		ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.roles.deleterole.failure.mandatory"), roleName), false);
					errorType = "Exception";	//no i18n
					returnType="failure";
				 }//end of else
			}catch(DataAccessException dae){
				logger.log(Level.SEVERE,"Data Access Exception occurred while deleting role."+dae);
				Hashtable<String,String> ht=new Hashtable<String,String>();
				ht.put("ER_NO_DATA_EXISTS",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.nodata"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
				ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")));
				AdminUtil.handleException(dae.getErrorCode() ,request, ht);
				errorType = "Exception";		//no i18n
				cause = dae.toString();	
				returnType="failure";
		    }catch(Exception e){
		    	logger.log(Level.SEVERE,"Exception occurred while deleting role."+e);
		    	ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.role")), true);		
		    	errorType = "Exception";		//no i18n
		    	cause = e.toString();
		    	returnType="failure";
		    }
			request.setAttribute("errorType", errorType);	//no i18n		
			HashMap<String,Object> errMsgMap = new HashMap<String,Object>();
			errMsgMap.put("id",roleID);//no i18n	       
			errMsgMap.put("name", roleName);	//no i18n	
			errMsgMap.put("module", "Admin");//no i18n
			errMsgMap.put("subModule","Role");//no i18n
			errMsgMap.put("global", moduleOfMsg);//no i18n
			errMsgMap.put("probCause", cause); //no i18n
			// Operation 3 marks a delete in the audit log.
			errMsgMap.put("operation", 3); //no i18n
			errMsgMap.put("typeOfInfo", typeInfo); //no i18n
			ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/plain");
	        PrintWriter out = response.getWriter();
	        out.print(returnType);
			out.close();
			return mapping.findForward(null);
		}else if("editRole".equals(action)){
			String value=null;
			String roleID=request.getParameter("roleID");
			request.getParameter("disable");
			try{
				// On any failure the body is the literal string false instead of a JSON object,
				// and the client has to check for that value.
				JSONObject rolesObj=getRoleJSONObject(roleID);
				value=rolesObj.toString();
			}catch(Exception e){
				value="false";
				logger.log(Level.SEVERE," Exception while fetching the role details for editing."+e);
			}
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json");
			PrintWriter out = response.getWriter();
			out.print(value);
			out.close();
			return mapping.findForward(null);
		}
		// Any missing or unknown action shows the ordinary (non-global) role list.
		try{
			String module="Roles";
			setForRole(request,module);
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception while setting values for the Role list page in the method setForRole."+e);
		}
		return mapping.findForward("rolePage");
	}

        /**
         * Fills the list page's request attributes for the given module, choosing the department
         * the same way saveRole does.
         */
        private void setForRole(HttpServletRequest request,String module) throws Exception{
        	logger.log(Level.INFO," module."+module);
        	Long departmentID = null;
			if("GlobalRoles".equals(module)){
				//Fetch the mapped department for the configured Support Center
				departmentID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
			}else{
				departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
			}
        	request.setAttribute("module",module);
        	// The list view range is set only when a table model came back, but the view options
        	// are set in every case.
        	CVTableModelImpl model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().setCVTableModelToAdmin("role", departmentID);
            if(model!=null){
            	request.setAttribute("roleModel", model);
            	AdminUtil.getInstance();
            	AdminUtil.setListViewRange(request, model);
            }
            AdminUtil.getInstance();
            AdminUtil.setViewOptionsList(request); 
        }
        /**
         * This method is used to add the permissions to the selected roles
         */
        private DataObject addPermissionsForRole(DataObject doToBeUpdated,Object roleID,String permission) throws Exception{
        	Long permissionID = null; 
        	Criteria c=new Criteria(new Column("AaaRole","NAME"),permission,QueryConstants.EQUAL);
        	permissionID=(Long)DBUtilities.getInstance().getResultObject("AaaRole",c,"ROLE_ID");
        	if(permissionID!=null){
	        	Row aceRow = new Row("AaaImpliedRole");
	        	aceRow.set("IMPLIEDROLE_ID",permissionID);
	        	aceRow.set("ROLE_ID",roleID);   
	        	doToBeUpdated.addRow(aceRow);
        	}
        	return doToBeUpdated;
        }
        
        /**
         * The left join returns the role even when it has no implied rows; an unknown id gives an
         * empty DataObject, which is turned into a ServiceDeskException carrying the
         * ER_NO_DATA_EXISTS code.
         */
        private DataObject getRoleDetails(Long id) throws Exception{
    		logger.entering("RoleAction", "getRoleDetails", id);
    		SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaRole"));
    		Criteria crit = new Criteria(new Column("AaaRole", "ROLE_ID"), id, QueryConstants.EQUAL);
    		sq.setCriteria(crit);
    		String[] baseTableColumns = {"ROLE_ID"};
    		String[] referencedTableColumns = {"ROLE_ID"};
    		Join join = new Join("AaaRole","AaaImpliedRole",baseTableColumns,referencedTableColumns, Join.LEFT_JOIN);
    		sq.addJoin(join); 
    	   	sq.addSelectColumn(new Column(null, "*"));
    	   	DataObject roleDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
    	   	if(roleDO.isEmpty()){
    	   		ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
    	   		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
    	   		throw sde;
    	   	}
    	   	return roleDO;
        }
        
        /**
         * Builds {"name","desc","full_control_roles":[..],"selected_roles":"A,B"}; a role without
         * implied rows gets an empty array and an empty string.
         */
        private JSONObject getRoleJSONObject(String roleId) throws Exception{
        	JSONObject rolesObj=new JSONObject();
        	DataObject roleDO=getRoleDetails(new Long(roleId));
    	   	String name=null,desc=null;
    	   	String selectedRoles="";
    	   	int reqFullCount = 0,solFullCount = 0,contractFullCount = 0,accFullCount = 0,reportsFullCount = 0,proFullCount = 0,actyFullCount = 0;
    	   	if(roleDO.containsTable("AaaRole")){
    	   		name = (String)roleDO.getFirstValue("AaaRole","NAME");
    	   		desc = (String)roleDO.getFirstValue("AaaRole","DESCRIPTION");
    	   		rolesObj.put("name",name);
    	   		rolesObj.put("desc", desc);
    	   		if(roleDO.containsTable("AaaImpliedRole")){
    	   			String permissionName="";
    	   			Iterator it=roleDO.getRows("AaaImpliedRole");
    	   			while(it.hasNext()){
    	   				Row aceRow=(Row)it.next();
			        	Long permissionID=(Long)aceRow.get("IMPLIEDROLE_ID");
			        	Criteria permissionCrit=new Criteria(new Column("AaaRole","ROLE_ID"),permissionID,QueryConstants.EQUAL);
			        	// Each implied role costs one extra query to resolve its name.
			        	permissionName=(String)DBUtilities.getInstance().getResultObject("AaaRole",permissionCrit,"NAME");
			        	// The categories are tested in order and the first substring match wins;
			        	// for example, a name containing both "solution" and "request" counts only
			        	// toward solutions. Of the request alternatives, only otherusernotes,
			        	// cannedrespon and modifyduebydate can match a name that lacks "request".
			        	if(permissionName.toLowerCase().contains("solution")){
			        		solFullCount++;
			        	}else if(permissionName.toLowerCase().contains("contract")){
			        		contractFullCount++;
			        	}else if(permissionName.toLowerCase().contains("product")){
			        		proFullCount++;
			        	}else if(permissionName.toLowerCase().contains("account")){
			        		accFullCount++;
			        	}else if(permissionName.toLowerCase().contains("activit")){
			        		actyFullCount++;
			        	}else if(permissionName.toLowerCase().contains("request") || permissionName.toLowerCase().contains("requestnotes") || permissionName.toLowerCase().contains("otherusernotes") || permissionName.toLowerCase().contains("cannedrespon") || permissionName.toLowerCase().contains("modifyduebydate") || permissionName.toLowerCase().contains("cancloserequest")){
			        		reqFullCount++;
			        	}else if(permissionName.toLowerCase().contains("reports")){
			        		reportsFullCount++;
			        	}
			        	// The names are joined with commas in row order; CommonRole is included,
			        	// since every save implies it.
			        	if("".equals(selectedRoles)){
			        		selectedRoles=permissionName;
			        	}else{
			        		selectedRoles=selectedRoles+","+permissionName;
			        	}
    	   			}
    	   		}
    	   		JSONArray fullControlRoles=new JSONArray();
    	   		// A full-control flag is set only when its count equals the exact number
    	   		// (solutions 5, reports 11, requests 19, the other groups 4); a count of 6
    	   		// solutions, for example, sets no flag.
    	   		if(solFullCount==5){
    	   			fullControlRoles.put("sol_full");
    	   		}
        	   	if(contractFullCount==4){
        	   		fullControlRoles.put("contr_full");
        	   	}
        	   	if(proFullCount==4){
        	   		fullControlRoles.put("pro_full");
        	   	}
        	   	if(accFullCount==4){
        	   		fullControlRoles.put("acc_full");
        	   	}
        	   	if(actyFullCount==4){
       	   			fullControlRoles.put("acty_full");
       	   		}
        	   	if(reportsFullCount==11){
        	   		fullControlRoles.put("report_full");
        	   	}
        	   	if(reqFullCount==19){
        	   		fullControlRoles.put("req_full");
        	   	}
        	   	rolesObj.put("full_control_roles",fullControlRoles);
        	   	rolesObj.put("selected_roles",selectedRoles);
    	   	}
        	return rolesObj;
        }
        /**
         * Finds the users holding this role through User_DepartmentRoles and DepartmentUser and
         * deletes each user's saved tab preference. The left join can leave a DepartmentUser row
         * missing, and a null USERID is skipped.
         */
        private void delRoleBasedTabPreferences(Long roleId) throws Exception{
        	Criteria crit = new Criteria(Column.getColumn("User_DepartmentRoles", "ROLEID"),roleId,QueryConstants.EQUAL);
        	SelectQueryImpl sqi=new SelectQueryImpl(new Table("User_DepartmentRoles"));
        	String[] joinCol1={"DEPARTMENTUSERID"};
        	String[] joinCol2={"DEPARTMENTUSERID"};
        	Join join = new Join("User_DepartmentRoles", "DepartmentUser", joinCol1, joinCol2, Join.LEFT_JOIN);
        	sqi.addJoin(join);
       		sqi.addSelectColumn(Column.getColumn("User_DepartmentRoles", "USER_DEPARTMENTROLESID"));
       		sqi.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
       		sqi.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
       		sqi.setCriteria(crit);
       		DataObject userIdDO=DataAccess.get(sqi);
       		if(userIdDO.containsTable("DepartmentUser")){	
        		Iterator it=userIdDO.getRows("DepartmentUser");
        		while(it.hasNext()){
	        		Row deptUserRow=(Row)it.next();
	        		Long userId=(Long)deptUserRow.get("USERID");
	        		if(userId!=null){
	        			//Delete the existing tab preference
	        			ServiceDeskUtil.getInstance().deleteExistingTabPreference(userId);
	        		}
        		}
       		}
        }
        /**
         * Returns true when another AaaRole already has the trimmed name; on an edit the role's
         * own id is excluded, so keeping the same name is allowed. A null roleName throws on
         * trim().
         */
        private Boolean checkDuplicateName(String roleName,String roleIdStr) throws Exception{
        	Criteria nameCheckCrit = new Criteria(Column.getColumn("AaaRole","NAME"),roleName.trim(), QueryConstants.EQUAL, false);
			if(!"".equals(roleIdStr) && roleIdStr!=null && !"null".equals(roleIdStr)){
				Criteria idCheckCrit = new Criteria(Column.getColumn("AaaRole","ROLE_ID"),new Long(roleIdStr), QueryConstants.NOT_EQUAL, false);
				nameCheckCrit = nameCheckCrit.and(idCheckCrit);
			}
			DataObject nameCheckObj = DataAccessUtil.getInstance().get("AaaRole",nameCheckCrit);
			if(nameCheckObj!=null && !nameCheckObj.isEmpty()){
				return true;
			}
			return false;
        }
}
