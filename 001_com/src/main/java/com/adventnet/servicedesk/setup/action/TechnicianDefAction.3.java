package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;

public class TechnicianDefAction extends Action {

    private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
    UserAdminUtil userUtil = UserAdminUtil.getInstance();

    /**
     * Each lookup sits in its own try block, so a failure is only logged and the other attributes
     * are still set. List attributes are skipped when their source is empty.
     */
    private void setForGlobalSupportRep(HttpServletRequest request) throws Exception {
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        request.setAttribute("task", "globalTechnician");
        try {
            Vector globaludfFields
                    = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
            if (globaludfFields.size() > 0) {
                request.setAttribute("globaltechUDFProps", globaludfFields);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching the Support Rep's User Defined fields : " + e);
        }
        try {
            Hashtable departments = ServiceDeskUtil.getInstance().getAllActiveDepartments();
            if (departments != null && departments.size() > 0) {
                ServiceDeskUtil.getAsArrayList(departments, request, "departmentArrayList");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all roles : " + e);
        }
        try {
            String buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
            Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");
            Hashtable globalroles = new Hashtable();
            globalroles = this.getAllRoles(scpConfigDeptID);
            // The department admin role is added alongside the roles from getAllRoles. An existing
            // entry with the same ID takes this localized label.
            globalroles.put(deptAdminroleID, buAdminstr);
            if (globalroles != null && globalroles.size() > 0) {
                ServiceDeskUtil.getAsArrayList(globalroles, request, "globalroleArrayList");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching all global roles : " + e);
        }
    }

    /**
     * Returns the string "true" when another CTI technician may be enabled, otherwise a localized
     * message explaining why not.
     */
    private String checkCTISupportRepCount(HttpServletRequest request) throws Exception {
        String value = "true";
        Properties licenseProps = null;
        try {
            licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
        } catch (Exception e) {
            value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
            logger.log(Level.SEVERE, "Exception while getting the license : " + e);
        }
        String allowedTechs = (String) licenseProps.get("NoOfCTIUsers");
        int allowedTechCount = 0;
        // A missing or empty NoOfCTIUsers is treated as no CTI allowance: the failure message is
        // built with a count of 0. The comparison with "unlimited" ignores case and skips the
        // count check. A non-numeric value makes parseInt throw out of this method.
        if (allowedTechs != null && !allowedTechs.equals("")) {
            if (!allowedTechs.equalsIgnoreCase("unlimited")) {
                allowedTechCount = Integer.parseInt(allowedTechs);
                int techCount = 0;
                try {
                    techCount = userUtil.getCTITechnicianCount();
                } catch (Exception e) {
                    value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
                    logger.log(Level.SEVERE, "Exception while getting the technician count for CTI : " + e);
                }
                // The limit is reached when the current count equals the allowance. For example,
                // with 5 allowed and 5 CTI technicians, the 6th is refused. If the count lookup
                // failed, techCount stays 0, so the check-license message survives unless the
                // allowance is 0 or less.
                if (allowedTechCount <= techCount) {
                    value = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.ctienable.license.failure"), new Integer(allowedTechCount));
                }
            }
        } else {
            value = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.ctienable.license.failure"), new Integer(allowedTechCount));
        }
        return value;
    }

    /**
     * Returns "true" when another technician fits the NoOfUsers license limit, otherwise a
     * localized message. The limit counts as reached at equality, the same as in the CTI check.
     */
    private String checkSupportRepCount(HttpServletRequest request) throws Exception {
        String value = "true";
        Properties licenseProps = null;
        try {
            licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
        } catch (Exception e) {
            value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
            logger.log(Level.SEVERE, "Exception while getting the license : " + e);
        }
        String allowedTechs = (String) licenseProps.get("NoOfUsers");
        if (!allowedTechs.equalsIgnoreCase("unlimited")) {
            int allowedTechCount = Integer.parseInt(allowedTechs);
            int techCount = 0;
            try {
                techCount = userUtil.getTechnicianCount();
            } catch (Exception e) {
                value = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.failure.checklicense");
                logger.log(Level.SEVERE, "Exception while getting the technician count : " + e);
            }
            if (allowedTechCount <= techCount) {
                value = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.license.failure"), new Integer(allowedTechCount));
            }
        }
        return value;
    }

    /**
     * Fills the form and request attributes for editing an existing technician. Each section runs
     * only when its table is present in the user's DataObject.
     */
    private void setGlobalTechDetailsInForm(HttpServletRequest request, Long technicianID, ActionForm form) throws Exception {
        logger.log(Level.INFO, "Entering setGlobalTechDetailsInForm ");
        TechnicianDefForm f = (TechnicianDefForm) form;
        String loginName = null;
        DataObject techDO = userUtil.getUserDO(technicianID);
        // The error code lets callers tell a missing technician apart from other failures.
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if (techDO.containsTable("AaaUser")) {
            String fName = (String) techDO.getFirstValue("AaaUser", "FIRST_NAME");
            f.setFullName(fName);
            f.setUserID(((Long) techDO.getFirstValue("AaaUser", "USER_ID")).toString());
            request.setAttribute("technicianName", fName);
            logger.log(Level.INFO, "Name " + fName);
            f.setUserID(technicianID.toString());
        }
        if (techDO.containsTable("SDUser")) {
            Row sdRow = techDO.getFirstRow("SDUser");
            f.setEmployeeID((String) sdRow.get("EMPLOYEEID"));
            f.setJobTitle((String) sdRow.get("JOBTITLE"));
            f.setSmsID((String) sdRow.get("SMSMAILID"));
        }
        if (techDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            // Contact fields are loaded only when a contact row is linked. Otherwise email, phone
            // and mobile keep their current form values.
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                f.setEmail((String) contactInfoRow.get("EMAILID"));
                f.setPhone((String) contactInfoRow.get("LANDLINE"));
                f.setMobile((String) contactInfoRow.get("MOBILE"));
            }
        }
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        Long prevUserRoleId = null;
        // The available list is fetched outside the login block because it is published further
        // down in every case. Technicians without an AaaLogin row get the full, unpruned list.
        Hashtable avldepartments = ServiceDeskUtil.getInstance().getAllActiveDepartments();
        logger.log(Level.INFO, "avldepartments : " + avldepartments);
        if (techDO.containsTable("AaaLogin")) {
            logger.log(Level.INFO, "Login Present ");
            Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
            loginName = (String) techDO.getFirstValue("AaaLogin", "NAME");
            logger.log(Level.INFO, "loginName " + loginName);
            f.setLoginName(loginName);
            Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
            DataObject acctDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("AccountInfo", acctCrit);
            Long acctID = null;
            if (acctDO.containsTable("AaaAccount")) {
                acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
            }
            request.setAttribute("loginID", loginID);
            request.setAttribute("accountID", acctID);
            // Global admins get GlobalAdminLevel. Every other technician with a login gets
            // BULevel.
            Boolean isGlobalAdmin = ServiceDeskUtil.getInstance().chechForGlobalAdmin(technicianID);
            if (isGlobalAdmin) {
                f.setAccessLevel("GlobalAdminLevel");
            } else {
                f.setAccessLevel("BULevel");
            }
            try {
                Hashtable seldepartments = ServiceDeskUtil.getInstance().getAssociatedDepartmentForUser(technicianID);
                logger.log(Level.INFO, "seldepartments : " + seldepartments);
                // drop departments already associated with the technician from the available list
                if (avldepartments != null && avldepartments.size() > 0) {
                    Enumeration e = avldepartments.keys();
                    while (e.hasMoreElements()) {
                        Long avldepartmentId = (Long) e.nextElement();
                        String avldeptNamestrchk = avldepartments.get(avldepartmentId).toString();
                        if (seldepartments != null && seldepartments.size() > 0) {
                            Enumeration ee = seldepartments.keys();
                            while (ee.hasMoreElements()) {
                                Long seldepartmentId = (Long) ee.nextElement();
                                String seldeptNamestrchk = seldepartments.get(seldepartmentId).toString();
                                // Departments are matched by display name, not by ID. An available
                                // department is dropped whenever its name equals the name of any
                                // associated department.
                                if (avldeptNamestrchk.equals(seldeptNamestrchk)) {
                                    avldepartments.remove(avldepartmentId);
                                }
                            }
                        }
                    }
                }
                logger.log(Level.INFO, "avldepartments : " + avldepartments);
                if (seldepartments != null && seldepartments.size() > 0) {
                    ServiceDeskUtil.getAsArrayList(seldepartments, request, "selectedDepartmentArrayList");
                }
                request.setAttribute("deptCount", seldepartments.size());
                Hashtable userAllDeptRoles = ServiceDeskUtil.getInstance().getAssociatedAllRolesForUser(technicianID);
                // Hashtable keys are distinct, so any second key fails the equals test. sameRole
                // therefore stays true only when the technician has at most one role key. For
                // example, keys {5} give GlobalRole with 5, and keys {5, 7} give BURole. In the
                // BURole case prevUserRoleId keeps whichever key the enumeration returned first.
                boolean sameRole = true;
                if (userAllDeptRoles != null && userAllDeptRoles.size() > 0) {
                    Enumeration eee = userAllDeptRoles.keys();
                    while (eee.hasMoreElements()) {
                        Long userRoleId = (Long) eee.nextElement();
                        if (prevUserRoleId == null) {
                            prevUserRoleId = userRoleId;
                        } else {
                            if (!prevUserRoleId.equals(userRoleId)) {
                                sameRole = false;
                                break;
                            }
                        }
                    }
                }
                String roleType = null;
                if (sameRole) {
                    roleType = "GlobalRole";
                } else {
                    roleType = "BURole";
                }
                f.setRoleType(roleType);
                f.setAssignedGlobalRole(prevUserRoleId.toString());
                request.setAttribute("roleType", roleType);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching departments : " + e);
            }
        }
        if (avldepartments != null && avldepartments.size() > 0) {
            ServiceDeskUtil.getAsArrayList(avldepartments, request, "departmentArrayList");
        }
        if (techDO.containsTable("HelpDeskCrew")) {
            // The stored cost is converted to text and then formatted for the locale before it
            // reaches the form.
            String costval = techDO.getFirstValue("HelpDeskCrew", "COSTPERHOUR").toString();
            String extension = (String) techDO.getFirstValue("HelpDeskCrew", "EXTENSION");
            String sipUser = (String) techDO.getFirstValue("HelpDeskCrew", "SIPUSER");
            f.setCost(LocaleUtil.getInstance().getValueString(costval));
            logger.log(Level.INFO, "value of cost is : {0}", costval);
            if (extension != null) {
                f.setExtension(extension);
            }
            if (sipUser != null) {
                f.setSipUser(sipUser);
            }
            Boolean enabletelephony = (Boolean) techDO.getFirstValue("HelpDeskCrew", "ENABLETELEPHONY");
            // This unboxes the flag. Only true sets "on"; false leaves the form's telephony value
            // unchanged.
            if (enabletelephony) {
                f.setEnableTelephony("on");
            }
        }
        Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);
        Long contactroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");
        Criteria roleCrit3 = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0);
        Long accmanagerroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit3, "ROLE_ID");
        Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);
        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
        String buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
        String contactstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reportcols.mod1.requestername");
        String accManagerstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.accounts.newaccount.accmanager");
        Hashtable roles = new Hashtable();
        roles = this.getAllRoles(scpConfigDeptID);
        // This is put after getAllRoles so the department admin entry is always present. If that
        // ID is already a key, its label is replaced by the localized string.
        roles.put(deptAdminroleID, buAdminstr);
        // This makes the technician's current role appear among the choices even if getAllRoles
        // did not return it. Guest and sales-rep roles get localized labels. Any other missing
        // role is shown by its stored NAME from AaaRole.
        if (prevUserRoleId != null && prevUserRoleId.equals(contactroleID)) {
            roles.put(contactroleID, contactstr);
        } else if (prevUserRoleId != null && prevUserRoleId.equals(accmanagerroleID)) {
            roles.put(accmanagerroleID, accManagerstr);
        } else if (prevUserRoleId != null) {
            String globalRoleName = (String) roles.get(prevUserRoleId);
            if (globalRoleName == null) {
                Criteria roleCrit4 = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), prevUserRoleId, 0);
                String deptUserRoleName = (String) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit4, "NAME");
                roles.put(prevUserRoleId, deptUserRoleName);
            }
        }
        if (roles != null && roles.size() > 0) {
            ServiceDeskUtil.getAsArrayList(roles, request, "globalroleArrayList");
        }
        // UDF values are copied into the form only when the department defines global support rep
        // fields.
        Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
        if (globaludfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("GlobalSupportRep_Fields", globaludfVector, technicianID, (UDFForm) form);
        }
        Criteria apikeyCrit=new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"),technicianID,0);
        String srepKey=(String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", apikeyCrit, "SREPAPIKEY");
        f.setApiKey(srepKey);
    }

}
