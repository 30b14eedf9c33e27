package com.adventnet.servicedesk.setup.action;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;

/**
 * Struts action that loads technician details into a TechnicianDefForm and rewrites the
 * technician's role associations for a department.
 */
public class TechnicianDefAction extends Action {
    private static Logger logger = Logger.getLogger(TechnicianDefAction.class.getName());
    UserAdminUtil userUtil = UserAdminUtil.getInstance();

    /**
     * Fills the form and request attributes for one technician; each block runs only when the
     * user's DataObject contains that table, so missing tables leave the form fields untouched.
     */
    private void setTechDetailsInForm(HttpServletRequest request, Long technicianID, ActionForm form, boolean isAD) throws Exception {
        TechnicianDefForm f = (TechnicianDefForm) form;
        String loginName = null;
        DataObject techDO = userUtil.getUserDO(technicianID);
        // A technician with no rows at all is reported as ER_NO_DATA_EXISTS instead of showing an
        // empty form.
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
        }
        if (techDO.containsTable("SDUser")) {
            Row sdRow = techDO.getRow("SDUser");
            f.setEmployeeID((String) sdRow.get("EMPLOYEEID"));
            f.setJobTitle((String) sdRow.get("JOBTITLE"));
            f.setSmsID((String) sdRow.get("SMSMAILID"));
        }
        if (techDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            // Contact fields are set only when the user has a linked contact-info ID.
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
                Row contactInfoRow = contactDO.getRow("AaaContactInfo");
                f.setEmail((String) contactInfoRow.get("EMAILID"));
                f.setPhone((String) contactInfoRow.get("LANDLINE"));
                f.setMobile((String) contactInfoRow.get("MOBILE"));
            }
        }
        // Roles and technician fields are scoped to the department taken from the request; global
        // fields use the configuration department below.
        Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);
        Long scpConfigDeptID = ServiceDeskUtil.getInstance().getSCPConfigDeptID(request);
        if (techDO.containsTable("AaaLogin")) {
            Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
            loginName = (String) techDO.getFirstValue("AaaLogin", "NAME");
            f.setLoginName(loginName);
            Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
            DataObject acctDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("AccountInfo", acctCrit);
            Long acctID = null;
            if (acctDO.containsTable("AaaAccount")) {
                acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
                // Roles are looked up only when the login has an account, so a technician without
                // one gets no assigned role.
                Hashtable userRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(technicianID, departmentID);
                if (userRoles != null && userRoles.size() > 0) {
                    Enumeration e = userRoles.keys();
                    while (e.hasMoreElements()) {
                        Long userRoleId = (Long) e.nextElement();
                        // The form holds a single role; with several keys each overwrites the
                        // last, and Hashtable enumeration order is not fixed.
                        f.setAssignedGlobalRole(userRoleId.toString());
                    }
                }
            }
            // Both attributes are set whenever a login exists, and accountID is null when no
            // account row was found.
            request.setAttribute("loginID", loginID);
            request.setAttribute("accountID", acctID);
        }

        if (techDO.containsTable("HelpDeskCrew")) {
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

            if (enabletelephony) {
                f.setEnableTelephony("on");
            }

        }

       
	 Boolean isGlobalAdmin = ServiceDeskUtil.getInstance().chechForGlobalAdmin(technicianID);
        if (isGlobalAdmin) {
            request.setAttribute("role", "Administrator");
        }
	String buAdminstr=null;
        if(ServiceDeskUtil.getInstance().isBusinessUnitEnabled()) {
           buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.departmentadmin");
        }
        else {
           buAdminstr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.addtechnician.provide.role.administrator");
        }
        Criteria roleCrit1 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);
        Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit1, "ROLE_ID");
        Hashtable roles = new Hashtable();
        roles = getAllRoles(departmentID);
        // Added after getAllRoles so the localized label replaces any name already stored for the
        // department admin role.
        roles.put(deptAdminroleID, buAdminstr);
        if (roles != null && roles.size() > 0) {
            ServiceDeskUtil.getAsArrayList(roles, request, "roleArrayList");
        }
       
        // The technician ID attribute is left unset for the isAD case.
        if (!isAD) {
            request.setAttribute("technicianID", technicianID);
        }
        Criteria deptusetcrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), technicianID, 0);
        Criteria deptusetcrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
        Criteria deptusetcrit = deptusetcrit1.and(deptusetcrit2);
        // Technician fields are keyed by this department's DepartmentUser ID, while the global
        // fields below are keyed by the technician ID itself.
        Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusetcrit, "DEPARTMENTUSERID");
        Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields", departmentID);
        if (udfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("Technician_Fields", udfVector, deptuserID, (UDFForm) form);

        }
        Vector globaludfVector = ServiceDeskUtil.getInstance().getUserDefinedFields("GlobalSupportRep_Fields", scpConfigDeptID);
        if (globaludfVector.size() > 0) {
            ServiceDeskUtil.getInstance().setUDFColumValues("GlobalSupportRep_Fields", globaludfVector, technicianID, (UDFForm) form);

        }

        Criteria apikeyCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"), technicianID, 0);
        String srepKey = (String) DBUtilities.getInstance().getResultObject("SRepKeyInfo", apikeyCrit, "SREPAPIKEY");
        f.setApiKey(srepKey);
    }

    /**
     * Replaces the user's role rows for a department: existing rows are deleted first, then new
     * ones are written in one add.
     */
    private void associateRoles(Long userID, Long accountID, TechnicianDefForm f, Long departmentID) throws Exception {
        logger.log(Level.INFO, "Entering Associate Roles");
        try {
            Criteria deptusercrit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
            Criteria deptusercrit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
            Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
            Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
            String assignedRoles = f.getAssignedGlobalRole();
            String accessLevel = f.getAccessLevel();
            logger.log(Level.INFO, "accessLevel " + accessLevel);
            logger.log(Level.INFO, "assignedRoles " + assignedRoles);
            Vector userRoles = getAllRolesForUser(userID, departmentID);
            Criteria roleCrit2 = new Criteria(Column.getColumn("AaaRole", "NAME"), "DepartmentAdmin", 0);
            Long deptAdminroleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit2, "ROLE_ID");

            Criteria admincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), userID, 0);

            Criteria criteria1 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
            // A null or GlobalAdminLevel access level removes only this department's authorized
            // roles and keeps the rest; any other level clears every authorized role of the
            // account. The GlobalAdmin row is removed in both cases.
            if (accessLevel == null || accessLevel.equals("GlobalAdminLevel")) {
                ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
                if (userRoles != null) {
                    deleteAaaAuthorizedTableValues(accountID, userRoles);
                }
            } else {
                ResourcesUtil.getInstance().getPersistenceRemote().delete(criteria1);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(admincrit);
            }
            DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            Criteria userdeptrolecrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, 0);
            // Clearing this department's role links before adding keeps repeated saves from
            // leaving duplicate links.
            ResourcesUtil.getInstance().getPersistenceRemote().delete(userdeptrolecrit);
            // A null access level falls through to the assignedRoles branch; with neither set, the
            // roles are only removed.
            if (accessLevel != null && accessLevel.equals("GlobalAdminLevel")) {

                Row globaladmin = new Row("GlobalAdmin");
                globaladmin.set("SUPPORTREPID", userID);
                associateRole.addRow(globaladmin);

                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", deptAdminroleID);
                associateRole.addRow(r_auth_role);

                Vector deptIDs = new Vector();
                Criteria globalAdmincrit = new Criteria(Column.getColumn("Department", "DEPARTMENTNAME"), "SCPConfigDept", 1);
                deptIDs = DBUtilities.getInstance().getResultVector("Department", globalAdmincrit, "DEPARTMENTID");

                // The current department reuses its existing DepartmentUser ID; every other
                // department gets a new DepartmentUser row with the department admin role.
                for (int i = 0; i < deptIDs.size(); i++) {
                    Long deptID = (Long) deptIDs.get(i);
                    if (!departmentID.equals(deptID)) {
                        Row r_user_dept = new Row("DepartmentUser");
                        r_user_dept.set("DEPARTMENTID", deptID);
                        r_user_dept.set("USERTYPE", "SupportRep");
                        r_user_dept.set("USERID", userID);
                        associateRole.addRow(r_user_dept);

                        Row user_deptroles = new Row("User_DepartmentRoles");
                        // The link takes its ID from the DepartmentUser row in the same
                        // DataObject, so both rows are written together by the single add below.
                        user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                        user_deptroles.set("ROLEID", deptAdminroleID);
                        associateRole.addRow(user_deptroles);
                    } else {
                        Row user_deptroles = new Row("User_DepartmentRoles");
                        user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                        user_deptroles.set("ROLEID", deptAdminroleID);
                        associateRole.addRow(user_deptroles);

                    }
                }

            } else if (assignedRoles != null) {

                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                // assignedRoles must parse as a Long; if it does not, the deletes above have
                // already run and nothing new is added.
                r_auth_role.set("ROLE_ID", new Long(assignedRoles));
                associateRole.addRow(r_auth_role);

                Row user_deptroles = new Row("User_DepartmentRoles");
                user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                user_deptroles.set("ROLEID", new Long(assignedRoles));
                associateRole.addRow(user_deptroles);
            }
            // One add writes all collected rows; when no branch added any, it carries no rows.
            ResourcesUtil.getInstance().getPersistenceRemote().add(associateRole);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Associating Roles : ", e);
        }
        logger.log(Level.INFO, "Exiting Associate Roles");
    }

    /**
     * Removes only the account's authorized roles that are in userRoles, one delete per role,
     * leaving other roles of the account in place.
     */
    private void deleteAaaAuthorizedTableValues(Long accountID, Vector userRoles) throws Exception {
        logger.log(Level.INFO, "Inside deleteAaaAuthorizedTableValues");

        for (int i = 0; i < userRoles.size(); i++) {
            Long userRoleID = (Long) userRoles.get(i);
            Criteria crit1 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
            Criteria crit2 = new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), userRoleID, 0);
            Criteria crit = crit1.and(crit2);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);

        }

    }

    /**
     * Maps ROLE_ID to NAME for the department's role query; returns an empty table when there are
     * no roles.
     */
    private Hashtable getAllRoles(Long departmentID) throws Exception {
        Hashtable roles = new Hashtable();
        SelectQuery sq = AdminSelectQueryUtil.getInstance().getRoleSelectQuery(departmentID);
        DataObject woDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        Iterator it = woDO.getRows("AaaRole");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                roles.put(row.get("ROLE_ID"), row.get("NAME"));
            }
        }
        return roles;
    }

    /**
     * Returns null when the user has no login or the login has no account, and throws
     * ER_NO_DATA_EXISTS when the user does not exist.
     */
    private Long getAccountID(Long userID) throws Exception {
        Row userRow = new Row("AaaUser");
        userRow.set("USER_ID", userID);
        Long acctID = null;
        DataObject techDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", userRow);
        logger.log(Level.FINEST, "The edit technician DO is {0}", techDO);
        if (techDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Technician does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if (techDO.containsTable("AaaLogin")) {
            Long loginID = (Long) techDO.getFirstValue("AaaLogin", "LOGIN_ID");
            logger.log(Level.FINEST, "Technician Login ID is {0}", loginID);
            Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
            DataObject acctDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("AccountInfo", acctCrit);
            if (acctDO.containsTable("AaaAccount")) {
                acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
            }
            logger.log(Level.FINEST, "Technician Acccount ID is {0}", acctID);
        }
        return acctID;
    }

    /**
     * Lists the role IDs linked to the user in one department, one entry per User_DepartmentRoles
     * row, and is empty when none are linked.
     */
    private Vector getAllRolesForUser(Long userID, Long departmentID) throws Exception {
        logger.entering("AssociateRoleAction", "getAllRolesForUser", userID);
        Vector vect = new Vector();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
        String baseTableColumns1[] = {
            "DEPARTMENTUSERID"
        };
        String referencedTableColumns1[] = {
            "DEPARTMENTUSERID"
        };
        Join join1 = new Join("DepartmentUser", "User_DepartmentRoles", baseTableColumns1, referencedTableColumns1, 1);
        sq.addJoin(join1);
        Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
        Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), departmentID, 0);
        Criteria crit = crit1.and(crit2);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
        sq.addSelectColumn(Column.getColumn("User_DepartmentRoles", "USER_DEPARTMENTROLESID"));
        sq.addSelectColumn(Column.getColumn("User_DepartmentRoles", "ROLEID"));
        DataObject userRoles = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
        Iterator it = userRoles.getRows("User_DepartmentRoles");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            vect.addElement(row.get("ROLEID"));
        }
        logger.exiting("AssociateRoleAction", "getAllRolesForUser", vect);
        return vect;
    }
    

    /**
     * disableLogin is a login ID in text form and must parse as a Long. The login row is deleted
     * first, then presence, the GlobalAdmin entry and the API key of techID.
     */
    private void toRemoveLoginDetail(String techID, String disableLogin) throws Exception {
        Row loginRow = new Row("AaaLogin");
        loginRow.set("LOGIN_ID", new Long(disableLogin));
        Row presenceRow = new Row("Presence");
        if (techID != null) {
            presenceRow.set("USER_ID", techID);;
        }
        ResourcesUtil.getInstance().getPersistenceRemote().delete(loginRow);
        if (techID != null) {
            ResourcesUtil.getInstance().getPersistenceRemote().delete(presenceRow);
        }
        Criteria delglobalAdmincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), new Long(techID), 0);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delglobalAdmincrit);
        Criteria apiKeyCrit = new Criteria(Column.getColumn("SRepKeyInfo", "SREPID"), new Long(techID), 0);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(apiKeyCrit);
    }

    /**
     * Counts the comma-separated technician IDs that lack a login, a SupportRep department entry,
     * or both, and returns the count as text ("0" for an empty list).
     */
    private String getSupportRepCount(String userList, HttpServletRequest request) throws Exception {
        Scanner s = new Scanner(userList).useDelimiter("\\s*,");
        Long techCount = 0L;

        // Scanning stops at the first token that is not a long, so "5,6,x,7" checks only 5 and 6.
        while (s.hasNextLong()) {
            long aLong = s.nextLong();
            Long technicianID = new Long(aLong);
            Long login_Id = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianID, 0), "LOGIN_ID");
            Criteria crit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), technicianID, 0);
            Long dep_userid = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", 0)), "DEPARTMENTUSERID");
            // Counts every technician that lacks a login or a support rep department entry
            if ((login_Id == null && dep_userid == null) || (login_Id != null && dep_userid == null) || (login_Id == null && dep_userid != null)) {
                techCount++;

            }

        }
        logger.log(Level.INFO, "Suport rep count without login  " + techCount);

        return techCount.toString();

    }

}
