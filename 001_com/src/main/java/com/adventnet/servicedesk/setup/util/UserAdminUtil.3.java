package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the GlobalAdmin, department, department-role and authorized-role rows for a user from the
 * values submitted on the user add and edit forms.
 */
public class UserAdminUtil {
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());

    /**
     * Used to build the roles for the Accountmanager
     *
     * @param dobj     - DataObject which contains the UserRow
     * @param acctDO   - DataObject which contains the AccountName
     * @param userAddHash - HashMap which contains the values submitted from User Add Form
     * @return DataObject
     * @throws Exception
     */
    private DataObject addAccountManagerRoles(DataObject dobj, DataObject acctDO, HashMap userAddHash, String operation) throws Exception {
        Vector deptIDs = (Vector) userAddHash.get("assignedDepartments");
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0);
        Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
        Object accountID = acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
        Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
        DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // assignedDepartments must be present; a null Vector throws NullPointerException here.
        for (int i = 0; i < deptIDs.size(); i++) {
            Long deptID = (Long) deptIDs.get(i);
            logger.log(Level.INFO, "DepartmentID added " + deptID);
            boolean updateDeptUser = false;
            // A null operation, or any value other than "Update", is handled as an add, so every
            // department gets a new DepartmentUser row.
            if ("Update".equals(operation)) {
                //check whether the already the user has this department
                Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, 0);
                Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
                Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                // A null result means the user is not yet in this department. In that case a new
                // DepartmentUser row is built below instead of reusing an existing id.
                Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                if (deptUserID != null) {
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                    user_deptroles.set("ROLEID", roleID);
                    associateRole.addRow(user_deptroles);
                } else {
                    updateDeptUser = true;
                }
            } else {
                updateDeptUser = true;
            }
            if (updateDeptUser) {
                Row r_user_dept = new Row("DepartmentUser");
                r_user_dept.set("DEPARTMENTID", deptID);
                r_user_dept.set("USERTYPE", "AccountManager");
                r_user_dept.set("USERID", userID);
                associateRole.addRow(r_user_dept);

                Row user_deptroles = new Row("User_DepartmentRoles");
                // Links this role row to the DepartmentUser row built just above, through the
                // DEPARTMENTUSERID that row holds before either is stored. Both rows go into the
                // same DataObject, so keep them together and in this order.
                user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                user_deptroles.set("ROLEID", roleID);
                associateRole.addRow(user_deptroles);
            }
            // One row is built per department, each with the same account and role. An empty
            // department list therefore yields no authorized role at all.
            Row r_auth_role = new Row("AaaAuthorizedRole");
            r_auth_role.set("ACCOUNT_ID", accountID);
            r_auth_role.set("ROLE_ID", roleID);
            associateRole.addRow(r_auth_role);
        }
        return associateRole;
    }

    /**
     * Used to build the roles for the Suport REp
     *
     * @param dobj     - DataObject which contains the UserRow
     * @param acctDO   - DataObject which contains the AccountName
     * @param userAddHash - HashMap which contains the values submitted from User Add Form
     * @return DataObject
     * @throws Exception
     */
    private DataObject addSupportRepRoles(DataObject dobj, DataObject acctDO, HashMap userAddHash, String operation) throws Exception {
        String accessLevel = (String) userAddHash.get("accessLevel");
        String roleType = (String) userAddHash.get("roleType");
        String assignedGlobalRole = (String) userAddHash.get("assignedGlobalRole");
        Vector deptIDs = (Vector) userAddHash.get("assignedDepartments");
        HashMap deptRolehash = (HashMap) userAddHash.get("assignedDeptRole");
        Object accountID = acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
        Long userID = (Long) dobj.getFirstValue("AaaUser", "USER_ID");
        DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // A null roleType, or one other than "GlobalRole" or "BURole", returns an empty
        // DataObject.
        if(roleType != null && "GlobalRole".equals(roleType)){
            // Only "GlobalAdminLevel" yields a GlobalAdmin row. Any other level, or none, adds
            // nothing here.
            if(accessLevel != null && (!accessLevel.equals("None")) && (accessLevel.equals("GlobalAdminLevel"))){
                Row globaladmin = new Row("GlobalAdmin");
                globaladmin.set("SUPPORTREPID", userID);
                associateRole.addRow(globaladmin);
            }
            Row r_auth_role = new Row("AaaAuthorizedRole");
            r_auth_role.set("ACCOUNT_ID", accountID);
            // assignedGlobalRole must be a numeric string. Null or other text makes new Long throw
            // NumberFormatException before any department is handled.
            r_auth_role.set("ROLE_ID", new Long(assignedGlobalRole));
            associateRole.addRow(r_auth_role);
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                boolean updateDeptUser = false;
                if ("Update".equals(operation)) {
                    //check whether the already the user has this department
                    Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, 0);
                    Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
                    Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                    Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                    if (deptUserID != null) {
                        Row user_deptroles = new Row("User_DepartmentRoles");
                        user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                        user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                        associateRole.addRow(user_deptroles);
                    } else {
                        updateDeptUser = true;
                    }
                } else {
                    updateDeptUser = true;
                }
                if (updateDeptUser) {
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", "SupportRep");
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);

                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                    associateRole.addRow(user_deptroles);
                }
            }
        }else if(roleType != null && "BURole".equals(roleType)){
            // Each distinct role is kept once. For example, three departments with roles 5, 5 and
            // 7 give two AaaAuthorizedRole rows, for 5 and 7, not three.
            Vector uniqueRoleIDs = new Vector();
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                // The role map is keyed by the department id as a string. A department with no
                // entry gives null here, and new Long then throws NumberFormatException.
                String buRole = (String) deptRolehash.get(deptID.toString());
                Long buRoleID = new Long(buRole);
                if(!uniqueRoleIDs.contains(buRoleID)){
                    uniqueRoleIDs.add(buRoleID);
                }
                //check whether the role selected for the deptment is 'Requester' role
                String userType = "SupportRep";
                // These lookups do not depend on the department, so each pass gets the same two
                // ids.
                Criteria contactRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);
                Long contactRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "contactRoleID " + contactRoleID);
                Criteria accManagerRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0);
                Long accManagaerRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "accManagaerRoleID " + accManagaerRoleID);
                // A role lookup that yields null never equals buRoleID, so the department falls
                // through to "SupportRep".
                if (buRoleID.equals(contactRoleID)) {
                    userType = "Contact";
                } else if (buRoleID.equals(accManagaerRoleID)) {
                    userType = "AccountManager";
                    Row accManager = new Row("Account_Manager");
                    accManager.set("ACCMANAGERID", userID);
                    associateRole.addRow(accManager);
                }else{
                    userType = "SupportRep";
                }
                boolean updateDeptUser = false;
                if ("Update".equals(operation)) {
                    //check whether the already the user has this department
                    Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, 0);
                    Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
                    Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                    Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                    if (deptUserID != null) {
                        Row user_deptroles = new Row("User_DepartmentRoles");
                        user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                        user_deptroles.set("ROLEID", buRoleID);
                        associateRole.addRow(user_deptroles);
                    } else {
                        updateDeptUser = true;
                    }
                } else {
                    updateDeptUser = true;
                }
                if (updateDeptUser) {
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", userType);
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", buRoleID);
                    associateRole.addRow(user_deptroles);
                    // The index entry is made only when a new Contact DepartmentUser row is built.
                    // It is made while associateRole is still unstored.
                    if("Contact".equals(userType)){
                        ServiceDeskUtil.getInstance().enterIndexDetails("Requester", "Contact", "Add", userID, deptID);
                    }
                }
            }
            for (int j = 0; j < uniqueRoleIDs.size(); j++) {
                Long uniqueRoleID = (Long) uniqueRoleIDs.get(j);
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", uniqueRoleID);
                associateRole.addRow(r_auth_role);
            }
        }
        return associateRole;
    }

    /**
     * Used to Update the roles for an existing Support Rep
     * @param userID - Long value
     * @param userAddHash - HashMap which contains the values submitted from User Edit Form
     * @return associateRole - DataObject
     * @throws Exception
     */
    private DataObject updateSupportRepRoles(Long userID, HashMap userAddHash) throws Exception{
        logger.log(Level.INFO,"Inside updateSupportRepRoles");
        String accessLevel = (String) userAddHash.get("accessLevel");
        String roleType = (String) userAddHash.get("roleType");
        String assignedGlobalRole = (String) userAddHash.get("assignedGlobalRole");
        Vector deptIDs = (Vector) userAddHash.get("assignedDepartments");
        HashMap deptRolehash = (HashMap) userAddHash.get("assignedDeptRole");
        Criteria aaaLoginCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
        Long loginID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", aaaLoginCrit, "LOGIN_ID");
        Criteria aaaAccCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0);
        // The account is found through the user's login. The resulting id keys the
        // AaaAuthorizedRole delete and the new authorized role rows.
        Long accountID = (Long) DBUtilities.getInstance().getResultObject("AaaAccount", aaaAccCrit, "ACCOUNT_ID");
        DataObject associateRole = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // Every element of assignedDepartments must be a Long, or toArray throws
        // ArrayStoreException.
        Long[] deptidsarray = new Long[deptIDs.size()];
        deptIDs.toArray(deptidsarray);
        //Deleting From all tables before inserting.
        //Deleting from GlobalAdmin Table
        Criteria delglobalAdmincrit = new Criteria(Column.getColumn("GlobalAdmin", "SUPPORTREPID"), userID, 0);
        // These deletes reach the store at once, but the rows built below are stored only by the
        // add at the end. An exception in between, such as a non-numeric role id, leaves the old
        // rows deleted and no new ones written.
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delglobalAdmincrit);
        //Deleting from AaaAuthorizedRole Table
        Criteria delaaaauthorizedcrit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delaaaauthorizedcrit);
        //Deleting from DepartmentUser Table the departments no longer assigned
        Criteria deldeptUsercrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptidsarray, 9);
        Criteria deldeptUsercrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
        Criteria deldeptUsercrit = deldeptUsercrit1.and(deldeptUsercrit2);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(deldeptUsercrit);
        // With a null roleType, or one other than "GlobalRole" or "BURole", the deletes above have
        // still run. The user is left with no GlobalAdmin row and the account with no
        // AaaAuthorizedRole rows, and only an empty DataObject is added.
        if(roleType != null && "GlobalRole".equals(roleType)){
            if(accessLevel != null && (!accessLevel.equals("None")) && (accessLevel.equals("GlobalAdminLevel"))){
                Row globaladmin = new Row("GlobalAdmin");
                globaladmin.set("SUPPORTREPID", userID);
                associateRole.addRow(globaladmin);
            }
            Row r_auth_role = new Row("AaaAuthorizedRole");
            r_auth_role.set("ACCOUNT_ID", accountID);
            r_auth_role.set("ROLE_ID", new Long(assignedGlobalRole));
            associateRole.addRow(r_auth_role);
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                //check whether the already the user has this department
                Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, 0);
                Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
                Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                if (deptUserID != null) {
                    //Delete the Role from User Dept Table
                    Criteria delUserDeptCrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, 0);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserDeptCrit);
                    // deptUserCrit matches only this user's row for this department, so only that
                    // row's USERTYPE changes.
                    DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", "SupportRep", deptUserCrit);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                    user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                    associateRole.addRow(user_deptroles);
                }else{
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", "SupportRep");
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);

                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", new Long(assignedGlobalRole));
                    associateRole.addRow(user_deptroles);
                }
            }
        }else if(roleType != null && "BURole".equals(roleType)){
            Vector uniqueRoleIDs = new Vector();
            for (int i = 0; i < deptIDs.size(); i++) {
                Long deptID = (Long) deptIDs.get(i);
                logger.log(Level.INFO, "DepartmentID added " + deptID);
                String buRole = (String) deptRolehash.get(deptID.toString());
                Long buRoleID = new Long(buRole);
                if(!uniqueRoleIDs.contains(buRoleID)){
                    uniqueRoleIDs.add(buRoleID);
                }
                //check whether the role selected for the deptment is 'Requester' role
                String userType = "SupportRep";
                Criteria contactRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);
                Long contactRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", contactRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "contactRoleID " + contactRoleID);
                Criteria accManagerRoleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", 0);
                Long accManagaerRoleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", accManagerRoleCrit, "ROLE_ID");
                logger.log(Level.INFO, "accManagaerRoleID " + accManagaerRoleID);
                if (buRoleID.equals(contactRoleID)) {
                    userType = "Contact";
                } else if (buRoleID.equals(accManagaerRoleID)) {
                    userType = "AccountManager";
                    //Deleting before insertion in table
                    Criteria delAccMgrCrit = new Criteria(Column.getColumn("Account_Manager", "ACCMANAGERID"), userID, 0);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(delAccMgrCrit);
                    Row accManager = new Row("Account_Manager");
                    accManager.set("ACCMANAGERID", userID);
                    associateRole.addRow(accManager);
                }else{
                    userType = "SupportRep";
                }
                //check whether the already the user has this department
                Criteria deptUserCrit1 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptID, 0);
                Criteria deptUserCrit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
                Criteria deptUserCrit = deptUserCrit1.and(deptUserCrit2);
                Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTUSERID");
                if (deptUserID != null) {
                    //Delete the Role from User Dept Table
                    Criteria delUserDeptCrit = new Criteria(Column.getColumn("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, 0);
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserDeptCrit);
                    DBUtilities.getInstance().updateColumnStatus("DepartmentUser", "USERTYPE", userType, deptUserCrit);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", deptUserID);
                    user_deptroles.set("ROLEID", buRoleID);
                    associateRole.addRow(user_deptroles);
                } else {
                    Row r_user_dept = new Row("DepartmentUser");
                    r_user_dept.set("DEPARTMENTID", deptID);
                    r_user_dept.set("USERTYPE", userType);
                    r_user_dept.set("USERID", userID);
                    associateRole.addRow(r_user_dept);
                    Row user_deptroles = new Row("User_DepartmentRoles");
                    user_deptroles.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
                    user_deptroles.set("ROLEID", buRoleID);
                    associateRole.addRow(user_deptroles);
                }
            }
            for (int j = 0; j < uniqueRoleIDs.size(); j++) {
                Long uniqueRoleID = (Long) uniqueRoleIDs.get(j);
                Row r_auth_role = new Row("AaaAuthorizedRole");
                r_auth_role.set("ACCOUNT_ID", accountID);
                r_auth_role.set("ROLE_ID", uniqueRoleID);
                associateRole.addRow(r_auth_role);
            }
        }
        // Only this method stores its rows; the two add methods above return an unstored
        // DataObject. The DataObject that add returns replaces the one that was built.
        associateRole = ResourcesUtil.getInstance().getPersistenceRemote().add(associateRole);
        return associateRole;
    }


}
