package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

public class TechnicianDefAction extends Action {

	private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
	
	UserAdminUtil userUtil = UserAdminUtil.getInstance();

	private Long addUpdateSupportRepDetails(TechnicianDefForm form, HttpServletRequest request, String operation) throws Exception {
		boolean isGlobalAdmin =SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin");
	    Long returnUserID = null;
		String from = request.getParameter("saveGlobal");
		logger.log(Level.INFO,"from : {0}",from);
		Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
		logger.log(Level.INFO,"departmentID : {0}",departmentID);
		Long crTimeLong = System.currentTimeMillis();
		logger.log(Level.INFO,"crTimeLong : {0}",crTimeLong);
		String fullName = form.getFullName();
		logger.log(Level.INFO,"fullName : {0}",fullName);
		String employeeID = form.getEmployeeID();
		logger.log(Level.FINEST,"employeeID : {0}",employeeID);
		String email = form.getEmail();
		logger.log(Level.INFO,"email : {0}",email);
		String phone = form.getPhone();
		logger.log(Level.FINEST,"phone : {0}",phone);
		String mobile = form.getMobile();
		logger.log(Level.FINEST,"mobile : {0}",mobile);
		String jobTitle = form.getJobTitle();
		logger.log(Level.FINEST,"jobTitle : {0}",jobTitle);
		String smsID = form.getSmsID();
		logger.log(Level.FINEST,"smsID : {0}",smsID);
		String stc = form.getCost();
		String cost = LocaleUtil.getInstance().getLocaleValue(stc);
		logger.log(Level.INFO,"cost : {0}",cost);
		String enableTelephony = form.getEnableTelephony();
		Boolean telephony = Boolean.FALSE;
		if(enableTelephony != null){
			telephony = Boolean.TRUE;
		}
		logger.log(Level.INFO,"telephony : {0}",telephony);
		String sipUser = form.getSipUser();
		logger.log(Level.INFO,"sipUser : {0}",sipUser);
		String extension = form.getExtension();
		logger.log(Level.INFO,"extension : {0}",extension);
		String userType = "SupportRep";
		String loginName = form.getUserName();
		logger.log(Level.INFO,"loginName : {0}",loginName);
		String userPwd = form.getUserPwd();
		String provideLogin = form.getProvideLogin();
		Boolean provlogin = Boolean.FALSE;
		if(provideLogin != null){
			provlogin = Boolean.TRUE;
		}
		logger.log(Level.INFO,"provideLogin : {0}",provideLogin);
		logger.log(Level.INFO,"provlogin : {0}",provlogin);
		String accessLevel = form.getAccessLevel();
		logger.log(Level.INFO,"accessLevel : {0}",accessLevel);
		String supportRepID = form.getUserID();
		logger.log(Level.INFO,"supportRepID : {0}",supportRepID);
		String roleType = form.getRoleType();
		logger.log(Level.INFO,"roleType : {0}",roleType);
		String assignedGlobalRole = form.getAssignedGlobalRole();
		logger.log(Level.INFO,"assignedGlobalRole : {0}",assignedGlobalRole);
		String assignedDepartments[] = form.getAllAssignedBU();		
		logger.log(Level.INFO,"assignedDepartments : {0}",(Object[]) assignedDepartments);
		String assignedDeptRole = form.getBuRoles();		
		logger.log(Level.INFO,"assignedDeptRole : {0}",assignedDeptRole);
		String srepKey=form.getApiKey();	
		Vector deptIDs = new Vector();

		// the first entry of the comma separated BU data is skipped
		if(assignedDepartments!=null){
			Long deptID = null;
			String allAssignedBUData = form.getAllAssignedBUData();
			String[] buData = allAssignedBUData.split(",");
			int len = buData.length;
			for(int i=1;i<len;i++){
				deptID = new Long(buData[i]);
				deptIDs.add(deptID);
				logger.log(Level.INFO,"All assignedDepartments : {0}",deptID);
			}
		}

		Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);
		Long sdAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
		Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);
		Long contactRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");
		Criteria roleCrit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0);
		Long accManagaerRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit3, "ROLE_ID");
		Vector userDeptIDs = new Vector();

		HashMap userAllDeptRoles = new HashMap();

        
		if("Update".equals(operation)){
			if(supportRepID != null){
				if(assignedDepartments != null){
					logger.log(Level.INFO,"If  assignedDepartments not null  ");
					userDeptIDs = deptIDs;
				}else{
					logger.log(Level.INFO,"If  assignedDepartments null  ");
					Criteria deptUserCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID), 0);
					userDeptIDs = DBUtilities.getInstance().getResultVector("DepartmentUser", deptUserCrit, "DEPARTMENTID");
					if(!userDeptIDs.contains(departmentID)){
						logger.log(Level.INFO,"If  assignedDepartments doesnt contain assigned BU  ");
						userDeptIDs.add(departmentID);
					}
				}
				logger.log(Level.INFO,"userDeptIDs : {0}",userDeptIDs);
				Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), new Long(supportRepID), 0);
				Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "LOGIN_ID");
				logger.log(Level.INFO,"loginID : {0}",loginID);
            if((assignedDeptRole != null) && (!"".equals(assignedDeptRole.trim()))){
            	String[] roelStr = assignedDeptRole.split("&&");
                   for (int i =0; i< roelStr.length; i++) {
                   	String str = roelStr[i];
                   	if ((str != null) && (!"".equals(str))) {
                   		String[] r_Str = str.split("=");
                   		Long deptIDLong = new Long(r_Str[0]);
                   		Long roleIDLong = new Long(r_Str[1]);
                   		userAllDeptRoles.put(deptIDLong, roleIDLong);
                   	}
                }
            }else{
				if((SDAuthorizationUtil.getInstance().isUserPermitted(request, "GlobalAdmin")) && ("saveGlobal".equals(from))) {
					if((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim()))){
						Long roleIDLong = new Long(assignedGlobalRole);
						for(int i=0;i<userDeptIDs.size();i++){
							Long deptIDLong = (Long) userDeptIDs.get(i);
							userAllDeptRoles.put(deptIDLong,roleIDLong);
						}
					}
				}else{
					Boolean updateRolefrBU = false;
					if(loginID != null){
						if(ServiceDeskUtil.getInstance().chechForGlobalAdmin(new Long(supportRepID)) && (!"saveGlobal".equals(from))){
							boolean isBUEnabled = ServiceDeskUtil.getInstance().isBusinessUnitEnabled();
							if(isBUEnabled){
								accessLevel = "GlobalAdminLevel";
							}else if(!isBUEnabled){
								updateRolefrBU = true;
							}
						}else{
							updateRolefrBU = true;
						}
						if(updateRolefrBU){
							userAllDeptRoles = ServiceDeskUtil.getInstance().getAssociatedAllRolesForAllBU(new Long(supportRepID));
							if((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim()))){
								Long roleIDLong = new Long(assignedGlobalRole);
								userAllDeptRoles.remove(departmentID);
								userAllDeptRoles.put(departmentID,roleIDLong);
							}
						}
					}else{   //add normal role
						if((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim()))){
							Long roleIDLong = new Long(assignedGlobalRole);
							userAllDeptRoles.put(departmentID,roleIDLong);
						}
					}	
				}
			}
                    // drop roles of departments the user is no longer assigned to
                    ArrayList<Long> keyList = new ArrayList<Long>();
                    if((userAllDeptRoles != null) && (userAllDeptRoles.size() > 0)){
                            Set keys = userAllDeptRoles.keySet();
                            Iterator keyIter = keys.iterator();
                            while(keyIter.hasNext()){
                                    Long key = (Long) keyIter.next();
									logger.log(Level.INFO,"Technician update issue ==>  key : {0}",key);
                                    if(!userDeptIDs.contains(key)){
                                            keyList.add(key);
                                    }
                            }
                    }
                    for (Long key: keyList) {
                            userAllDeptRoles.remove(key);
                    }

					logger.log(Level.INFO,"userAllDeptRoles : {0}",userAllDeptRoles);
					logger.log(Level.INFO,"userDeptIDs size : {0}", userDeptIDs.size());
					logger.log(Level.INFO,"userAllDeptRoles size : {0}", userAllDeptRoles.size());
                    
                    if((userDeptIDs != null) && (userDeptIDs.size() > 0) && ((userAllDeptRoles == null) || (userAllDeptRoles.size() != userDeptIDs.size()))){
                            //assign a role, based on the user type, to each department that has none yet
                            for(int i=0;i<userDeptIDs.size();i++){
                                    Long userdeptIDchk = (Long) userDeptIDs.get(i);
                                    Long userdeptrolechk = (Long) userAllDeptRoles.get(userdeptIDchk);
                                    if(userdeptrolechk == null){
                                            Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), new Long(supportRepID), 0);
                                            Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), userdeptIDchk, 0);
                                            Criteria deptUserCrit3 = deptUserCrit1.and(deptUserCrit2);
                                            String userTypeChk = (String) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit3, "USERTYPE");
                                            if("Contact".equals(userTypeChk)){
                                                    userAllDeptRoles.put(userdeptIDchk, contactRoleID);
                                            }else if("AccountManager".equals(userTypeChk)){
                                                    userAllDeptRoles.put(userdeptIDchk, accManagaerRoleID);
                                            }else{
                                            	Criteria globalroleCrit = new Criteria(Column.getColumn("Role_Department", "ROLEID"), new Long(assignedGlobalRole), 0);
                                            	Long globalroledept = (Long) DBUtilities.getInstance().getResultObject("Role_Department", globalroleCrit, "DEPARTMENTID");

                                            	Criteria globaldeptCrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), "SCPConfigDept", 0);
                                    			Long globaldeptchk = (Long) DBUtilities.getInstance().getResultObject("Department", globaldeptCrit, "DEPARTMENTID");

                                    			if(globaldeptchk.equals(globalroledept)){
                                    				userAllDeptRoles.put(userdeptIDchk, new Long(assignedGlobalRole));
                                    			}else{
                                    				userAllDeptRoles.put(userdeptIDchk, sdAdminroleID);
                                    			}
                                            }
                                    }
                            }
                    }
            }
		}
			logger.log(Level.INFO,"departmentID : {0}",departmentID);
		if((assignedDepartments == null) && (departmentID != null)){
			assignedDepartments = new String[1];
			assignedDepartments[0] = departmentID.toString();
		}
			logger.log(Level.INFO,"assignedDepartments : {0}",(Object[]) assignedDepartments);

		if((assignedGlobalRole.equals(sdAdminroleID.toString())) && !ServiceDeskUtil.getInstance().isBusinessUnitEnabled() && isGlobalAdmin){
			accessLevel = "GlobalAdminLevel";
		}
		HashMap deptRolehash = new HashMap();
		if((accessLevel != null) && (accessLevel.equals("GlobalAdminLevel"))){
			Criteria globalAdmincrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), "SCPConfigDept", 1);
			deptIDs = DBUtilities.getInstance().getResultVector("Department", globalAdmincrit, "DEPARTMENTID");
			assignedGlobalRole = sdAdminroleID.toString();
			roleType = "GlobalRole";
		}else if (userDeptIDs != null && userDeptIDs.size()>0){
			logger.log(Level.INFO,"Inside  userDeptIDs not null deptIDs");
			deptIDs=userDeptIDs;

			for(int j=0;j<userDeptIDs.size();j++){
				logger.log(Level.INFO,"All userDeptIDs : {0}",userDeptIDs.get(j));
			}

			if (userAllDeptRoles != null && userAllDeptRoles.size()>0){
				roleType = "BURole";
				Set keys = userAllDeptRoles.keySet();
                Iterator keyIter = keys.iterator();
                while(keyIter.hasNext()){
                       Long key = (Long) keyIter.next();
					   Long val = (Long) userAllDeptRoles.get(key);
					   deptRolehash.put(key.toString(),val.toString());
				}
			}
		}else{
			for(int i=0;i<assignedDepartments.length;i++){
				Long deptID = new Long(assignedDepartments[i]);
				if(!deptIDs.contains(deptID)){
					deptIDs.add(deptID);
				}
				logger.log(Level.INFO,"All assignedDepartments : {0}",assignedDepartments[i]);
			}
		
			if((assignedDeptRole != null) && (!"".equals(assignedDeptRole.trim()))){
				String[] roelStr = assignedDeptRole.split("&&");
				for (int i =0; i< roelStr.length; i++) {
					String str = roelStr[i];
					if ((str != null) && (!"".equals(str))) {
						String[] r_Str = str.split("=");
						String deptIDstr = r_Str[0];
						String roleIDstr = r_Str[1];
						deptRolehash.put(deptIDstr, r_Str[1]);
				  }
				}
			}
		}
			
			logger.log(Level.INFO,"Now deptRolehash " + deptRolehash);
			logger.log(Level.INFO,"Now deptIDs " + deptIDs);
		
			//global UDFs
			HashMap globalUDFFields = ServiceDeskUtil.getInstance().getGlobalUDFFieldsInHashMap(form);
			//udfs
			HashMap udfFields = ServiceDeskUtil.getInstance().getUDFFieldsInHashMap(form);
			//Starts for AD Implementation						
			Boolean fromAD = form.getImportFromAD();
			logger.log(Level.INFO,"fromAD : "+ fromAD);
			String userDomain = form.getUserDomain();
			logger.log(Level.INFO,"userDomain is "+userDomain);
			Boolean phfromAD=false;
			Boolean mobfromAD=false;
			Boolean emfromAD=false;
			Boolean jofromAD=false;
			if(fromAD!=null){
				if(fromAD==true){
					Criteria cfromAD = new Criteria(Column.getColumn("ImportADFields","DEPARTMENTID"),departmentID,0);
					DataObject dataObjectfromAD = ResourcesUtil.getInstance().getPersistenceRemote().get("ImportADFields", cfromAD);
					if (!(dataObjectfromAD.isEmpty())) {
						phfromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "PHONE");
						mobfromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "MOBILE");
						emfromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "EMAIL");
						jofromAD = (Boolean) dataObjectfromAD.getFirstValue("ImportADFields", "JOB");
					} 
				} 
			}

			//Ends for AD Implementation																
			HashMap supportRepAddHash = new HashMap();
			supportRepAddHash.put("name", fullName);
			if((employeeID != null) && (!"".equals(employeeID.trim()))){
				supportRepAddHash.put("employeeID", employeeID);
			}if((jobTitle != null) && (!"".equals(jobTitle.trim()))){
				supportRepAddHash.put("jobTitle", jobTitle);
			}if((email != null) && (!"".equals(email.trim()))){
				supportRepAddHash.put("email", email);
			}if((phone != null) && (!"".equals(phone.trim()))){
				supportRepAddHash.put("phone", phone);
			}if((mobile != null) && (!"".equals(mobile.trim()))){
				supportRepAddHash.put("mobile", mobile);
			}if((smsID != null) && (!"".equals(smsID.trim()))){
				supportRepAddHash.put("smsID", smsID);
			}if((cost != null) && (!"".equals(cost.trim()))){
				supportRepAddHash.put("cost", cost);
			}if((telephony != null)){
				supportRepAddHash.put("enableTelephony", telephony);
			}if((sipUser != null) && (!"".equals(sipUser.trim()))){
				supportRepAddHash.put("sipUser", sipUser);
			}if((extension != null) && (!"".equals(extension.trim()))){
				supportRepAddHash.put("extension", extension);
			}
			supportRepAddHash.put("userType", userType);
			supportRepAddHash.put("provideLogin", provlogin);
			if((loginName != null) && (!"".equals(loginName.trim()))){
				supportRepAddHash.put("loginName", loginName);
			}if((userPwd != null) && (!"".equals(userPwd.trim()))){
				supportRepAddHash.put("password", userPwd);
			}if((accessLevel != null) && (!"".equals(accessLevel.trim()))){
				supportRepAddHash.put("accessLevel", accessLevel);
			}
			if(deptIDs != null){			
				supportRepAddHash.put("assignedDepartments", deptIDs);
			}
			supportRepAddHash.put("departmentID", departmentID);
			if((roleType != null) && (!"".equals(roleType.trim()))){
				supportRepAddHash.put("roleType", roleType);
			}if ((assignedGlobalRole != null) && (!"".equals(assignedGlobalRole.trim())))   {
				supportRepAddHash.put("assignedGlobalRole", assignedGlobalRole);
			}
			if((deptRolehash != null) && (deptRolehash.size() > 0)){			
				supportRepAddHash.put("assignedDeptRole", deptRolehash);
			}if(fromAD!=null){
				supportRepAddHash.put("fromAD", fromAD);
			}
			if((userDomain != null) && (!"".equals(userDomain.trim()))){
				supportRepAddHash.put("userDomain", userDomain);
			}
			if(phfromAD!=null){
				supportRepAddHash.put("phfromAD", phfromAD);
			}
			if(mobfromAD!=null){
				supportRepAddHash.put("mobfromAD",mobfromAD);
			}
			if(emfromAD!=null){
				supportRepAddHash.put("emfromAD", emfromAD);
			}
			if(jofromAD!=null){
				supportRepAddHash.put("jofromAD", jofromAD);
			}
			if(globalUDFFields!=null){
				supportRepAddHash.put("globalUdfMap",globalUDFFields);
			}
			if(udfFields!=null){
				supportRepAddHash.put("udfMap",udfFields);
			}
			supportRepAddHash.put("createdTime", crTimeLong);
			
			if("Add".equals(operation)){
				returnUserID = userUtil.addNewUser(supportRepAddHash);
				if(loginName!=null&&!"".equals(loginName.trim())&&srepKey != null && !"".equals(srepKey.trim())){
					
					DataObject srepKeyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row srepRow = new Row("SRepKeyInfo");
					srepRow.set("SREPID", returnUserID);
					srepRow.set("SREPAPIKEY", srepKey);
					srepKeyDO.addRow(srepRow);
					ResourcesUtil.getInstance().getPersistenceRemote().add(srepKeyDO);
				}
			}
			else{
				supportRepAddHash.put("userID", supportRepID);
				returnUserID = userUtil.updateUser(supportRepAddHash);
				Criteria aaaLoginCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),new Long(supportRepID),0);
				Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", aaaLoginCrit, "LOGIN_ID");
				String updateSREPKEY= null;
				Criteria updateCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"),new Long(supportRepID),0);
				if(loginID!=null) {
					if(srepKey!=null && !"".equals(srepKey.trim())) {
						updateSREPKEY = (String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", updateCrit, "SREPAPIKEY");
						if((updateSREPKEY!=null && !"".equals(updateSREPKEY))) {
							DBUtilities.getInstance().updateColumnStatus("SRepKeyInfo","SREPAPIKEY", srepKey, updateCrit);
						} else {
							DataObject srepKeyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
							Row srepRow = new Row("SRepKeyInfo");
							srepRow.set("SREPID", new Long(supportRepID));
							srepRow.set("SREPAPIKEY",srepKey);
							srepKeyDO.addRow(srepRow);
							ResourcesUtil.getInstance().getPersistenceRemote().add(srepKeyDO);
						}
					} 
					
				} else {																		
					ResourcesUtil.getInstance().getPersistenceRemote().delete(updateCrit);   
				}
			}
			
		return returnUserID;
		}

}
