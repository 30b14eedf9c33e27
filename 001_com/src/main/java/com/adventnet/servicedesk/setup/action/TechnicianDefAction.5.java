package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.ServicesUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;

public class TechnicianDefAction extends Action {
   
    private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
    
    UserAdminUtil userUtil = UserAdminUtil.getInstance();   
 
  
    private void enableADLogin(String userList, String adRole, HttpServletRequest request, HttpServletResponse response, ActionForm form,
                               Long departmentID) throws Exception {
        DBUtilities dbUtils = DBUtilities.getInstance();
        boolean login;
        TechnicianDefForm f = (TechnicianDefForm) form;
        Scanner s = new Scanner(userList).useDelimiter("\\s*,");
        boolean NoAdImport = false;
        boolean sameLogin = false;
        String failMsg = "";
        String liceMsg = "";
        String loginMsg = "";
        String importMsg = "";
        String errorType = null;
        String msg = "AD Login enabled Succesfully";                    //No I18N           
        // The role name is used only in the log text. DepartmentAdmin is shown under a label that
        // depends on whether business units are enabled.
        String roleName = (String) dbUtils.getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), new Long(adRole), 0), "NAME");  //No I18N
        if ("DepartmentAdmin".equals(roleName)) {
            if(ServiceDeskUtil.getInstance().isBusinessUnitEnabled()){
                roleName = "Business Unit Administrator";
            }else{
                roleName = "Administrator";
            }
        }
        String errMsg = "AD login enabled for support reps <b>"; //No I18N
        int count =0;
        // The loop ends at the first token that is not a whole long, so any ids after it are
        // ignored. Each id is either skipped with a reason, re-roled, given a new login, or stops
        // the loop on the license limit.
        while (s.hasNextLong()) {
            long parsedId = s.nextLong();
            Long technicianID = new Long(parsedId);
            login = true;
            String localAuthPsd = "";
            String userPwd = null;

            String allowedTechs = null;
            int allowedTechCount = 0,techCount = 0;
            Properties licenseProps = null;

            // The license and technician count are read again for each id because every login
            // saved below raises the count. For example, with a limit of 10 and 9 technicians, the
            // first new login passes and the next one hits the limit.
            try {
                licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting the license : ", e);
            }
            allowedTechs = (String) licenseProps.get("NoOfUsers");                   //No I18N
            if (!allowedTechs.equalsIgnoreCase("unlimited")) {
                allowedTechCount = Integer.parseInt(allowedTechs);
                try{
                    techCount = UserAdminUtil.getInstance().getTechnicianCount();
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while getting the technician count : ", e);
                }
                // With a count equal to the limit there is no room left. For example, 10 allowed
                // and 10 present marks this id as unable to get a new login.
                if(allowedTechCount <= techCount) {
                    login = false;
                }
            }

            String userName = (String) dbUtils.getResultObject("ADUser", new Criteria(Column.getColumn("ADUser", "USERID"), technicianID, 0), "SAMACCNAME"); //No I18N
            String aaaName = (String) dbUtils.getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","USER_ID"),technicianID,0),"FIRST_NAME");//No I18N
            
            // The log text lists every processed id's AD name, including ids skipped later. It is
            // replaced by a generic text if anything fails.
            if(count>0){
                errMsg = errMsg+", "+userName;  //No I18N
            }
            else{
                errMsg = errMsg+userName;
            }
            count++;
            // Without an AD account name the technician has not been imported. Their first name is
            // collected into a comma-separated list for the failure message.
            if (userName == null || "".equals(userName)) {
                if (NoAdImport) {
                    importMsg = importMsg + ",";
                }
                importMsg = importMsg + aaaName;
                NoAdImport = true;
                continue;
            }
            String aaaLoginName = (String) DBUtilities.getInstance().getResultObject("AaaLogin",new Criteria(Column.getColumn("AaaLogin","USER_ID"),technicianID,0),"NAME");//No I18N
            String uName = userName.toLowerCase();
            Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);//NO18N
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID"); //No i18n
            // An existing login only gets its role and access level updated. No password or login
            // name is touched, and the license limit does not apply.
            if (aaaLoginName != null && userName != null) {

                setTechDetailsInForm(request,technicianID,f,true);
                if(adRole.equals(deptAdminroleID.toString()) && ServiceDeskUtil.getInstance().isBusinessUnitEnabled())
                    f.setAccessLevel("GlobalAdminLevel");
                f.setAssignedGlobalRole(adRole);
                
                Long accountID = getAccountID(technicianID);
                if(accountID != null && adRole != null) {
                    associateRoles(technicianID, accountID, f, departmentID);
                }
                // The same form object is reused for every id, so its values are cleared here to
                // keep the next technician from inheriting them.
                userUtil.setFormValuesNull(f);
                f.setProvideLogin(null);
                f.setRoleType(null);
                logger.log(Level.INFO, "ADLogin for the user "+aaaName+"' is already enabled : ");        //No i18n
                continue;
            }

            // The login name is the lowercased AD account name. Any existing login with that name
            // blocks this id, except the name "administrator".
            Long aaaLoginId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin",new Criteria(Column.getColumn("AaaLogin","NAME"),uName,0),"USER_ID");//No I18N
            if (aaaLoginId != null && !"administrator".equals(uName)) {
                if (sameLogin) {
                    loginMsg = loginMsg + ",";
                }
                loginMsg = loginMsg + uName;
                sameLogin = true;
                continue;
            }
            // The license check comes after the skip paths, so ids that already have a login or
            // clash on name are still handled when the license is full. The break ends the whole
            // loop, and every id after this one is neither processed nor named in the failure
            // message.
            if (!login) {
                liceMsg = "No more Support Reps left on your license ";
                break;
            }
            
            setTechDetailsInForm(request,technicianID,f,true);//No i18n
            f.setUserName(uName);
            localAuthPsd = ServiceDeskUtil.getInstance().getGlobalConfigValue("ADImport", "LocalAuthPassword");  //No i18n
            // The config value "Random Password" means each new login gets its own random UUID
            // password. Any other value is the stored password, decrypted.
            userPwd = "Random Password".equals(localAuthPsd) ? UUID.randomUUID().toString():ServicesUtil.getInstance().getDecriptedValue(localAuthPsd); //No i18n
            f.setUserPwd(userPwd);
            f.setProvideLogin("on"); //No i18n
            if(adRole.equals(deptAdminroleID.toString()) && !ServiceDeskUtil.getInstance().isBusinessUnitEnabled())
                f.setAccessLevel("GlobalAdminLevel");
            f.setAssignedGlobalRole(adRole);
            
            // The user is saved before the account is looked up, because the role association
            // below needs the account created by this save.
            userUtil.saveUserDetails(f, "SDCrew", departmentID);
            
            Long accountID = getAccountID(technicianID);
            if(accountID != null && adRole != null) {
                associateRoles(technicianID, accountID, f, departmentID);
            }
            userUtil.setFormValuesNull(f);
            f.setProvideLogin(null);
            f.setRoleType(null);
        }
        // Failure parts are joined with no separator between them. Any non-empty part turns the
        // whole run into a failure.
        if(!"".equals(liceMsg)){
            failMsg = failMsg+liceMsg;
        }
        if (!"".equals(importMsg)) {
            failMsg = failMsg + "The user[s] '" + importMsg + "' is not imported from Active Directory. Please Import first.";  //No I18N        
        }
        
        if (!"".equals(loginMsg)) {
            failMsg = failMsg + "The Login Name[s] '" + loginMsg + "' is being used by another person. please change  ";        //No I18N
        }       
        int typeInfo=1;
        String cause = "Not Defined";
        // Success is reported only when nothing was skipped. The system log is written in both
        // cases, with type 2 on success and 1 on failure.
        if ("".equals(failMsg)) {
            errMsg=errMsg+" with role <b>"+roleName+"</b>"; //No I18N
            typeInfo=2;     //No I18N
            errorType = "Success";   //No I18N
            request.setAttribute("errorType", errorType);
            logger.log(Level.INFO, "enable AD Login >> MESSAGE : " + msg);
            ServiceDeskUtil.addSuccessMessage(request, msg);       //No I18N       
        } else {
            errorType = "Exception";     //No I18N
            request.setAttribute("errorType", errorType);        
            ServiceDeskUtil.addFailureMessage(request, failMsg, false);
            cause=failMsg;
            errMsg="Error while providing login to AD users";  //No I18N
            
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Support Rep", errMsg,
            cause, typeInfo, 2); //No I18N
    }

    /**
     * Publishes the number of technicians still allowed by the license, both on the form and as a
     * request attribute.
     */
    private void techLeft(HttpServletRequest request, ActionForm form) throws Exception{
        TechnicianDefForm f = (TechnicianDefForm) form;
        String allowedTechs = null;
        int allowedTechCount = 0,techCount = 0,techLeft = 0;
        Properties licenseProps = null;
        try{
            licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
            allowedTechs = (String)licenseProps.get("NoOfUsers");       //No i18n
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while getting the license : ",e);
        }
        // A failed license read leaves the limit at 0, so the result goes negative. For example, a
        // limit of 25 with 20 technicians gives "5", while a failed read with 5 technicians gives
        // "-5". The "unlimited" match here is case-sensitive.
        if("unlimited".equals(allowedTechs)){
            System.out.println("Unlimited Techs");
            request.setAttribute("techLeft","unlimited");
            f.setTechLeft("unlimited");
        }else{
            if(allowedTechs != null) {
                allowedTechCount = Integer.parseInt(allowedTechs);
            }
            System.out.println("The allowedTechCount is"+allowedTechCount);
            techCount = UserAdminUtil.getInstance().getTechnicianCount();
            System.out.println("The techCount is"+techCount);
            techLeft = allowedTechCount - techCount; 
            System.out.println("The Technicain Left is"+techLeft);
            f.setTechLeft(""+techLeft);                                 //No i18n
            request.setAttribute("techLeft",""+techLeft);                                 //No i18n
        }
    }
    
    /**
     * Fills request attributes for the view page. It throws a ServiceDeskException with
     * ER_NO_DATA_EXISTS when no user exists for the id.
     */
    private void setTechDetails(HttpServletRequest request, Long technicianID) throws Exception {
        logger.log(Level.INFO, "Setting the Details of Technician");     //No i18n
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        Long loginID = null;
        String fName = null;
        String employeeID = null;
        String jobTitle = null;
        String smsID = null;
        String email = null;
        String mobile = null;
        String phone = null;
        String loginName = null;
        DataObject techDO = userUtil.getUserDO(technicianID);
        // Hashtable rejects null keys and values, which is why every put below is guarded by a
        // null check.
        Hashtable techDetails = new Hashtable();
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");      //No I18N
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));    //No i18N
            throw sde;
        }

        if (techDO.containsTable("AaaUser")) {
            fName = (String) techDO.getFirstValue("AaaUser", "FIRST_NAME");             //No I18N
            if (fName != null) {
                techDetails.put("fName", fName);                                        //No I18N
            }
        }

        if (techDO.containsTable("SDUser")) {
            Row sdRow = techDO.getFirstRow("SDUser");
            employeeID = (String) sdRow.get("EMPLOYEEID");      //No I18N
            jobTitle = (String) sdRow.get("JOBTITLE");      //No I18N
            smsID = (String) sdRow.get("SMSMAILID");        //No I18N

            if (employeeID != null) {
                techDetails.put("employeeID", employeeID);      //No I18N
            }

            if (jobTitle != null) {
                techDetails.put("jobTitle", jobTitle);      //No I18N
            }

            if (smsID != null) {
                techDetails.put("smsID", smsID);        //No I18N
            }
        }

        if (techDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                email = (String) contactInfoRow.get("EMAILID"); //No I18N
                phone = (String) contactInfoRow.get("LANDLINE"); //No I18N
                mobile = (String) contactInfoRow.get("MOBILE"); //No I18N
                if (email != null) {
                    techDetails.put("email", contactInfoRow.get("EMAILID"));    //No I18N
                }
                if (phone != null) {
                    techDetails.put("phone", contactInfoRow.get("LANDLINE"));   //No I18N
                }
                if (mobile != null) {
                    techDetails.put("mobile", contactInfoRow.get("MOBILE"));   //No I18N
                }
            }
        }

        if (techDO.containsTable("AaaLogin")) {
            loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");      //No I18N
            loginName = (String) techDO.getFirstValue("AaaLogin", "NAME");      //No I18N
            if (loginName != null) {
                techDetails.put("loginName", loginName);        //No I18N
            }
        }
        
        if(techDO.containsTable("HelpDeskCrew")){
            String costval = techDO.getFirstValue("HelpDeskCrew", "COSTPERHOUR").toString();        //No I18N
            String extension = (String) techDO.getFirstValue("HelpDeskCrew", "EXTENSION");      //No I18N
            String sipUser = (String) techDO.getFirstValue("HelpDeskCrew", "SIPUSER");      //No I18N
            if(costval != null){
                techDetails.put("cost", LocaleUtil.getInstance().getValueString(costval));      //No I18N
            }
            if(extension != null){
                techDetails.put("extension", extension);      //No I18N
            }
            if(sipUser != null){
                techDetails.put("sipUser", sipUser);      //No I18N
            }
            
            Boolean enabletelephony = (Boolean) techDO.getFirstValue("HelpDeskCrew", "ENABLETELEPHONY");      //No I18N
            String telephonystr=null;
            if(enabletelephony){
             telephonystr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.ad.enabled");//No i18n
            } else {
             telephonystr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.setup.ad.disabled");//No i18n
            }
            // The telephony entry is added only when telephony is enabled.
            if(enabletelephony){
                techDetails.put("telephony", telephonystr);      //No I18N
            }    
        }
        Vector globaludfFields = null;
        TreeMap globalUDFtreemap = new TreeMap(new CompareImpl());        
        if (technicianID != null) {
            globaludfFields = ServiceDeskUtil.getInstance().getUDFWithValues("GlobalSupportRep_Fields", technicianID.toString(), scpConfigDeptID); //No i18n
        }
        else {
            globaludfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);   //No i18n
        }

        // Custom field values are fetched only when fields exist. The attribute is set only when
        // some value was found.
        if (technicianID != null && globaludfFields.size() > 0) {
            globalUDFtreemap = ServiceDeskUtil.getInstance().getUDFColumValues("GlobalSupportRep_Fields", globaludfFields, technicianID);
        }
        if (globalUDFtreemap.size() > 0) {
            request.setAttribute("GlobalUDFViewProp", globalUDFtreemap);    
        }
        request.setAttribute("techDetails", techDetails);       //No I18N
        request.setAttribute("mode", "view");       //No I18N  
        Hashtable technicianDepartments = getAllDeparmentsForUser(technicianID);
        request.setAttribute("technicianDepartments", technicianDepartments);       //No I18N
    }
    
    /**
     * Maps department id to name for the non-deleted departments where this user is a SupportRep.
     */
    private Hashtable getAllDeparmentsForUser(Long technicianID) throws Exception{
        logger.log(Level.INFO, "Getting All the Department For Technician");     //No i18n
        Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), technicianID, 0); //No i18n
        Hashtable departments = new Hashtable();
            
        SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));      //No I18N
        String[] joinCol1 = {"DEPARTMENTID"};          //No I18N
        String[] joinCol2 = {"DEPARTMENTID"};          //No I18N
        Join j = new Join("DepartmentUser", "Department", joinCol1, joinCol2, 1);      //No I18N
        sq.addJoin(j);
        Criteria crit1 = new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.valueOf(false), 0);     //No I18N
        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", 0);     //No I18N
        crit = crit.and(crit1);
        crit = crit.and(crit2);
        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID")); //No I18N
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));   //No I18N
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERTYPE")); //No I18N
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));     //No I18N
        sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));     //No I18N
        sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTNAME"));     //No I18N
        sq.addSelectColumn(Column.getColumn("Department", "ISDELETED"));     //No I18N
        
        DataObject userRoles = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        Iterator it = userRoles.getRows("Department");        //No I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            departments.put(row.get("DEPARTMENTID"), row.get("DEPARTMENTNAME"));
        }
        return departments;
    }
    
    /**
     * Builds, for each selected business unit, the roles the form can offer. It also exposes the
     * technician's current role in each unit when supportRepID is given.
     */
    private void getRolesForSelectdDepartments(HttpServletRequest request) throws Exception {
        String selectedBU = null;
     HashMap userAllDeptRoles = new HashMap();
     // selectedBU is read from the raw query string and decoded as UTF-8. Any parameter whose name
     // starts with "selectedBU" matches, and the last such match wins.
     String[] queryParts = request.getQueryString().split("&");    //No I18N

    for(int i = 0; i < queryParts.length; i++) {
             if(queryParts[i].startsWith("selectedBU")) {      //No i18n     
                 selectedBU = URLDecoder.decode(queryParts[i].split("=")[1],"UTF-8");
            }
        }
        logger.log(Level.INFO,"Inside  getRolesForSelectdDepartments selectedBU "+selectedBU);  //No i18n
        String supportRepID = request.getParameter("supportRepID");
        logger.log(Level.INFO,"Inside  getRolesForSelectdDepartments supportRepID "+supportRepID);  //No i18n
        
        Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);//NO18N
        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID"); //No i18n
        Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);//NO18N
        Long contactroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");   //No i18n
        Criteria roleCrit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0);//NO18N
        Long accmanagerroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit3, "ROLE_ID");   //No i18n

        String buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");//No i18n
        String contactstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reportcols.mod1.requestername");//No i18n
        String accManagerstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.newaccount.accmanager");//No i18n
                 
        if (supportRepID != null) {
            userAllDeptRoles = ServiceDeskUtil.getInstance().getAssociatedAllRolesForAllBU(new Long(supportRepID));
            request.setAttribute("deptRolesMap", userAllDeptRoles);      //No I18N     
        }

        // A LinkedHashMap keeps the business units in the order they appear in selectedBU.
        LinkedHashMap rolesMap = new LinkedHashMap();
        // selectedBU is a comma-separated list of department ids. Each id must parse as a Long.
        String[] assignedBU = selectedBU.split(",");                         //No I18N
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID();
        if (assignedBU != null && assignedBU.length > 0) {
            for (int i = 0; i < assignedBU.length; i++) {
                Long departmentID = new Long(assignedBU[i].toString());
                Hashtable roles = new Hashtable();
                roles = getAllRoles(scpConfigDeptID);
                // The department admin role is always offered, whatever getAllRoles returns.
                roles.put(deptAdminroleID, buAdminstr);
                Long deptUserRoleID = (Long) userAllDeptRoles.get(departmentID);
                
                // The contact or account manager role is offered only when it is the technician's
                // current role in that unit.
                if (supportRepID != null && deptUserRoleID != null) {
                    if (deptUserRoleID.equals(contactroleID)) {
                        roles.put(contactroleID, contactstr);
                    }
                    else if (deptUserRoleID.equals(accmanagerroleID)) {
                        roles.put(accmanagerroleID,accManagerstr);
                    }
                    
                    String globalRoleName = (String) roles.get(deptUserRoleID);
                    // A current role missing from the list is added by its stored name, so the
                    // current assignment stays selectable.
                    if (globalRoleName == null) {
                        Criteria roleCrit4 = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), deptUserRoleID, 0);
                        String deptUserRoleName = (String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit4, "NAME");
                        roles.put(deptUserRoleID, deptUserRoleName);
                    }

                }
                rolesMap.put(departmentID, roles);
            }
        }
        request.setAttribute("rolesMap", rolesMap);      //No I18N
    }
  
}
