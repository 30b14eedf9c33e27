/*
 * Manages account-manager users in the service desk's persistence layer. It creates them with
 * their user, status, contact, department and optional login rows, updates those rows, removes or
 * anonymizes them, and reads them back as JSON. The request-facing methods
 * (addNUpdateAccountManager, anonymizeACManager, getaccManagerDetails) read an "input_data" or
 * "id" parameter and call the row-level methods. They turn each result or exception into localized
 * status JSON plus an audit entry sent to createMsgNPopulateErrorLog. Form-based overloads copy
 * form fields into a JSONObject under the keys name, emp_id, email, phone, mobile, login,
 * password, dept_id and sys_time, which the JSON-based methods read back. Login rows are built
 * only by setAccountInfo, as an unsaved DataObject that the add and save paths merge before
 * writing.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.AccountManagerDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.supportcenter.apiv2.util.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.supportcenter.compliance.pii.PIIUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManagersUtil {

	private static Logger logger = Logger.getLogger(AccountManagersUtil.class.getName());

    /**
     * Shared instance, created by the first getInstance call and returned by every later call.
     */
    private static AccountManagersUtil util = null;

    public static AccountManagersUtil getInstance() {
        if (util == null) {
            util = new AccountManagersUtil();
        }
        return util;
    }
    
    /**
     * Copies the form fields into the JSON keys that saveUserDetails(JSONObject) reads, then
     * delegates to it; sys_time is set later by that overload itself. The manager ID is stored as
     * a string, e.g. 42L becomes "42", because the JSON overload reads "id" with getString and
     * parses it.
     */
    public DataObject saveUserDetails(AccountManagerDefForm f, Long accManagerID, Long departmentID) throws Exception {

        String fullName = f.getFullName();
        String employeeID = f.getEmployeeID();
        String email = f.getEmail();
        logger.log(Level.FINEST,"email : {0}",email);
        String phone = f.getPhone();
        logger.log(Level.FINEST,"phone : {0}",phone);
        String mobile = f.getMobile();
        logger.log(Level.FINEST,"mobile : {0}",mobile);
        String userName = f.getUserName();
        logger.log(Level.FINEST,"userName : {0}",userName);

        JSONObject json = new JSONObject();
        json.put("name", fullName);
        json.put("email", email);
        json.put("emp_id", employeeID);
        json.put("phone", phone);
        json.put("mobile", mobile);
        json.put("login", userName);
        json.put("id", String.valueOf(accManagerID));
        json.put("dept_id", departmentID);
        
        return saveUserDetails(json);
    }

    /**
     * Updates an existing user from the JSON keys and writes the user's data object with one final
     * update call. Contact edits, login renames and requester cleanup are written by separate
     * persistence calls before that final update. Throws a ServiceDeskException carrying the
     * ER_NO_DATA_EXISTS code when no user has the given id.
     */
    public DataObject saveUserDetails(JSONObject json) throws Exception {

        String acmIdStr= json.getString("id");
        // "id" arrives as a decimal string, e.g. "42" becomes 42L; a non-numeric value throws
        // NumberFormatException before anything is read or written.
        Long acmId = new Long(acmIdStr);

        String fullName = json.getString("name");
        String employeeID = json.getString("emp_id");
        String email = json.getString("email");
        String phone = json.getString("phone");
        String mobile = json.getString("mobile");
        String userName = json.getString("login");
        Long departmentID= json.getLong("dept_id");

        // sys_time is written back into the caller's JSON, so setAccountInfo, which reads the same
        // object, stamps any new login rows with this time.
        json.put("sys_time", System.currentTimeMillis());
        // the password is kept out of the log
        JSONObject logJson = new JSONObject(json.toString());
        logJson.remove("password");
        logger.log(Level.FINEST,"input json object for update account manager  {0}",logJson);

        DataObject updtDO = null;
        Row editUserRow = new Row("AaaUser");
        editUserRow.set("USER_ID", acmId);
        // Loads the user together with the rows of the SDUser personality, keyed by
        // AaaUser.USER_ID; an empty result means no such user.
        DataObject editUserDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", editUserRow);
        logger.log(Level.FINEST,"The user DO before updation is {0}", editUserDO);
        if (editUserDO.isEmpty()) {
            ServiceDeskException sde=new ServiceDeskException("User does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }
        if (editUserDO.containsTable("AaaUser")) {
            editUserDO.set("AaaUser", "FIRST_NAME", fullName);
        }
        if (editUserDO.containsTable("SDUser")) {
            // The employee ID is only overwritten with a real value: null, "" or "-" keep the
            // stored ID. STATUS is set to ACTIVE on every save, whatever it was before.
            if (employeeID != null && !employeeID.equals("") && !employeeID.equals("-")) {
                editUserDO.set("SDUser", "EMPLOYEEID", employeeID);
            }
            editUserDO.set("SDUser", "STATUS", "ACTIVE");

        }
        // Two paths. With an existing contact link, the AaaContactInfo row is loaded and edited in
        // place. Without one, a new contact row and link row are added to editUserDO and written
        // with it at the end.
        boolean contInfoExists = editUserDO.containsTable("AaaUserContactInfo");

        if (contInfoExists) {
            // Only the first linked contact is edited; a link whose CONTACTINFO_ID is null leaves
            // contact data untouched.
            Long editContID = (Long) editUserDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (editContID != null) {
                Row editContRow = new Row("AaaContactInfo");
                editContRow.set("CONTACTINFO_ID", editContID);
                DataObject editContactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", editContRow);
                logger.log(Level.FINEST,"The contact DO before updation is {0}", editContactDO);
                Row editContactInfoRow = editContactDO.getFirstRow("AaaContactInfo");

                if (email != null && !email.equals("") && !email.equals("-")) {
                    editContactInfoRow.set("EMAILID", email.toLowerCase());
                } else {
                    editContactInfoRow.set("EMAILID", null);
                }
                if (phone != null && !phone.equals("") && !phone.equals("-")) {
                    editContactInfoRow.set("LANDLINE", phone);
                } else {
                    editContactInfoRow.set("LANDLINE", null);
                }
                if (mobile != null && !mobile.equals("") && !mobile.equals("-")) {
                    editContactInfoRow.set("MOBILE", mobile);
                } else {
                    editContactInfoRow.set("MOBILE", null);
                }
                editContactDO.updateRow(editContactInfoRow);

                // Contact changes are saved now in their own update, before the user rows are
                // written at the end.
                DataObject updatedContactInfo = ResourcesUtil.getInstance().getPersistenceRemote().update(editContactDO);
                logger.log(Level.FINEST,"The contact DO after updation is {0}", updatedContactInfo);
            }
        } else {
            Row r_ed_contact = new Row("AaaContactInfo");
            // On a new contact row, blank or "-" values are simply left unset. Only the email
            // check trims first, so " - " counts as blank for email but would be stored as given
            // for phone or mobile.
            if (email != null && !email.trim().equals("") && !email.trim().equals("-")) {
                r_ed_contact.set("EMAILID", email.toLowerCase());
            }
            if (phone != null && !phone.equals("") && !phone.equals("-")) {
                r_ed_contact.set("LANDLINE", phone);
            }
            if (mobile != null && !mobile.equals("") && !mobile.equals("-")) {
                r_ed_contact.set("MOBILE", mobile);
            }
            editUserDO.addRow(r_ed_contact);

            Row r_ed_user_contact = new Row("AaaUserContactInfo");
            r_ed_user_contact.set("USER_ID", acmId);
            // The link row takes the contact row's CONTACTINFO_ID as held before saving, so when
            // editUserDO is written both rows refer to the same contact.
            r_ed_user_contact.set("CONTACTINFO_ID", r_ed_contact.get("CONTACTINFO_ID"));
            editUserDO.addRow(r_ed_user_contact);
        }

        // Renames the existing login when a non-blank name differs from it. If the user has no
        // login yet, resetLoginName finds no row and does nothing, and the login is created
        // further down instead.
        if(userName != null && !userName.trim().equals(""))
        	resetLoginName(acmId,userName);

        // Finds this user's DepartmentUser row in the target department and deletes any Requester
        // rows tied to it, dropping the requester record for that department.
        Criteria deptusercrit1 = new Criteria(new Column("DepartmentUser", "USERID"), acmId, QueryConstants.EQUAL);
        Criteria deptusercrit2 = new Criteria(new Column("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        Criteria deptusercrit3 = deptusercrit1.and(deptusercrit2);
        Long deptuserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit3, "DEPARTMENTUSERID");
        Criteria deptreqcrit = new Criteria(new Column("Requester", "DEPARTMENTUSERID"), deptuserID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(deptreqcrit);
        // Then looks for a DepartmentUser row of type Contact in any other department. Only when
        // there is none are the user's Customer_Requester rows deleted, so a contact link
        // elsewhere keeps them.
        Criteria deptusercrit4 = new Criteria(new Column("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.NOT_EQUAL);
        Criteria deptusercrit5 = new Criteria(new Column("DepartmentUser", "USERTYPE"), "Contact", QueryConstants.EQUAL);
        Criteria deptusercrit6 = deptusercrit1.and(deptusercrit4);
        Criteria deptusercrit7 = deptusercrit6.and(deptusercrit5);
        Long deptuserIDchk = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", deptusercrit7, "DEPARTMENTUSERID");
        if (deptuserIDchk == null) {
            Criteria custreqcrit = new Criteria(new Column("Customer_Requester", "REQUESTER_ID"), acmId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(custreqcrit);
        }


        // A login is built only when the user has none and a non-blank login name is given. It is
        // tied to the department user found above, so its department role lands in this
        // department.
        if (!editUserDO.containsTable("AaaLogin") && userName != null && !userName.trim().equals("")) {
            logger.log(Level.FINEST,"User DO available so far {0}", editUserDO);
            DataObject acctDO = setAccountInfo(acmId, deptuserID, json);
            logger.log(Level.FINEST,"User account DO available {0}", acctDO);
            editUserDO.merge(acctDO);
            logger.log(Level.FINEST,"Merged User DO {0}", editUserDO);
        }

        logger.log(Level.FINEST,"The user DO after setting page values is {0}", editUserDO);
        // One update writes the user, SDUser, any new contact rows and any merged login rows; the
        // returned DataObject is what updateAccountManager inspects afterwards.
        updtDO = ResourcesUtil.getInstance().getPersistenceRemote().update(editUserDO);
        return updtDO;
    }

    /**
     * Copies the form fields, including the password and the current time as sys_time, into the
     * JSON keys read by addUserDetails(JSONObject) and delegates to it.
     */
    public DataObject addUserDetails(AccountManagerDefForm f, Long departmentID) throws Exception {

        JSONObject json = new JSONObject();
        json.put("sys_time", System.currentTimeMillis());
        json.put("name", f.getFullName());
        json.put("emp_id", f.getEmployeeID());
        json.put("email", f.getEmail());
        json.put("phone", f.getPhone());
        json.put("mobile", f.getMobile());
        json.put("login", f.getUserName());
        json.put("password", f.getUserPwd());
        json.put("dept_id", departmentID);

        return addUserDetails(json);
    }

    /**
     * Builds every row of a new account manager in one unsaved DataObject and writes them all with
     * a single add. Each child row takes USER_ID from the new AaaUser row before it is saved,
     * which is how the rows refer to the same user.
     */
    public DataObject addUserDetails(JSONObject json) throws Exception {

        String fullName = json.getString("name");
        String employeeID = json.getString("emp_id");

        String email = json.getString("email");
        // Email, phone and mobile are trimmed when present; the name and employee ID are stored as
        // given.
        if(email != null && !email.equals("")) {
            email = email.trim();
        }
        logger.log(Level.INFO,"email : {0}",email);
        String phone = json.getString("phone");
        if(phone != null && !phone.equals("")) {
            phone = phone.trim();
        }
        logger.log(Level.INFO,"phone : {0}",phone);
        String mobile = json.getString("mobile");
        if(mobile != null && !mobile.equals("")) {
            mobile = mobile.trim();
        }
        String userName = json.getString("login");
        Long sysTime  = json.getLong("sys_time");
        Long deptId = json.getLong("dept_id");
        logger.log(Level.FINEST,"userName : {0}",userName);

        DataObject addUserDO = null;
        DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row r_aaUser = new Row("AaaUser");
        r_aaUser.set("FIRST_NAME", fullName);
        // The user's CREATEDTIME, the status UPDATEDTIME and the account times set in
        // setAccountInfo all use the caller's sys_time, so the rows of one add share one
        // timestamp.
        r_aaUser.set("CREATEDTIME", sysTime);
        dobj1.addRow(r_aaUser);

        Row r_user_status = new Row("AaaUserStatus");
        r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_status.set("STATUS", "ACTIVE");
        r_user_status.set("UPDATEDTIME", sysTime);
        dobj1.addRow(r_user_status);

        Row r_sdUser = new Row("SDUser");
        r_sdUser.set("USERID" ,r_aaUser.get("USER_ID"));
        r_sdUser.set("EMPLOYEEID", employeeID);
        r_sdUser.set("STATUS", "ACTIVE");
        dobj1.addRow(r_sdUser);

        // ACCMANAGERID takes the same value as the new USER_ID.
        Row r_accmanager = new Row("Account_Manager");
        r_accmanager.set("ACCMANAGERID", r_aaUser.get("USER_ID"));
        dobj1.addRow(r_accmanager);

        // The contact row is added even when email, phone and mobile are all blank, so a manager
        // created here always has a linked AaaContactInfo row.
        Row r_contact = new Row("AaaContactInfo");

        if (email != null && !email.trim().equals("")) {
            r_contact.set("EMAILID", email.toLowerCase());
        }
        if (phone != null && !phone.trim().equals("")) {
            r_contact.set("LANDLINE", phone);
        }
        if (mobile != null && !mobile.trim().equals("")) {
            r_contact.set("MOBILE", mobile);
        }
        dobj1.addRow(r_contact);

        Row r_user_contact = new Row("AaaUserContactInfo");
        r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dobj1.addRow(r_user_contact);

        // Links the user to the department with USERTYPE AccountManager; this row's
        // DEPARTMENTUSERID feeds the department role built in setAccountInfo.
        Row r_departmentuser = new Row("DepartmentUser");
        r_departmentuser.set("DEPARTMENTID", deptId);
        r_departmentuser.set("USERTYPE", "AccountManager");
        r_departmentuser.set("USERID", r_aaUser.get("USER_ID"));
        dobj1.addRow(r_departmentuser);

        // With a blank login name, no AaaLogin, account or password rows are made for the user.
        if (userName != null && !userName.trim().equals("")) {
            logger.log(Level.FINEST,"User DO available so far {0}", dobj1);
            DataObject acctDO = setAccountInfo(r_aaUser.get("USER_ID"), r_departmentuser.get("DEPARTMENTUSERID"),json);
            logger.log(Level.FINEST,"User account DO available {0}", acctDO);
            dobj1.merge(acctDO);
            logger.log(Level.FINEST,"Merged User DO {0}", dobj1);
        }

        addUserDO = ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
        return addUserDO;
    }

    /**
     * Builds, without saving, the login chain for a user: AaaLogin, AaaAccount, account status, a
     * salted password with its link and status rows, the SCPSalesRep authorized role, and the same
     * role for the given department user. It reads login, password and sys_time from json. Rows
     * are linked through IDs read from unsaved parent rows, so the caller must merge the result
     * into the DataObject it writes.
     */
    private DataObject setAccountInfo(Object userID, Object deptUserID,JSONObject json) throws Exception {

        Long sysTime = json.getLong("sys_time");
        String userName = json.getString("login");
        String userPwd = json.getString("password");

        DataObject acctInfoDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();

        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        r_login.set("NAME", userName);
        acctInfoDO.addRow(r_login);

        Row r_acc = new Row("AaaAccount");
        r_acc.set("LOGIN_ID", r_login.get("LOGIN_ID"));
        // The account profile and the password profile are both looked up by the name "Profile 2",
        // and the service by the name "System".
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID", accProfID);
        r_acc.set("CREATEDTIME", sysTime);
        r_acc.set("SERVICE_ID", AuthenticationUtil.getServiceId("System"));
        acctInfoDO.addRow(r_acc);

        Row r_act_status = new Row("AaaAccountStatus");
        r_act_status.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_act_status.set("EXPIREAT", new Long(-1));
        r_act_status.set("UPDATEDTIME", sysTime);
        acctInfoDO.addRow(r_act_status);

        Row r_pwd = new Row("AaaPassword");
        // The salt is the current time in milliseconds as a string and is stored beside the hash.
        // The same string parsed back becomes the password's CREATEDTIME, e.g. salt "12345" gives
        // CREATEDTIME 12345, which can differ from sys_time.
        String salt = String.valueOf(System.currentTimeMillis());
        String password = AuthenticationUtil.getEncryptedPassword(userPwd, salt);
        r_pwd.set("PASSWORD", password);
        r_pwd.set("SALT", salt);

        // The password rule is looked up by the name "Normal".
        Criteria pwdRuleCrit = new Criteria(new Column("AaaPasswordRule", "NAME"), "Normal", QueryConstants.EQUAL);
        Long pwdRuleID = (Long) DBUtilities.getInstance().getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID", pwdRuleID);

        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID", pwdProfID);
        r_pwd.set("CREATEDTIME", new Long(salt));
        acctInfoDO.addRow(r_pwd);

        Row r_acc_pwd = new Row("AaaAccPassword");
        r_acc_pwd.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_acc_pwd.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        acctInfoDO.addRow(r_acc_pwd);

        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME", sysTime);
        acctInfoDO.addRow(r_pwd_status);

        Row r_auth_role = new Row("AaaAuthorizedRole");
        r_auth_role.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        // The role ID is fetched once and used for both the account-wide AaaAuthorizedRole row and
        // the department-scoped User_DepartmentRoles row.
        Criteria roleCrit = new Criteria(new Column("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
        Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
        r_auth_role.set("ROLE_ID", roleID);
        acctInfoDO.addRow(r_auth_role);

        Row user_deptroles = new Row("User_DepartmentRoles");
        user_deptroles.set("DEPARTMENTUSERID", deptUserID);
        user_deptroles.set("ROLEID", roleID);
        acctInfoDO.addRow(user_deptroles);

        return acctInfoDO;
    }

    /**
     * Form overload: takes the login name from the form and delegates.
     */
    public void resetLoginName(Long userID,AccountManagerDefForm f) throws Exception{
    	String userName = f.getUserName();
    	resetLoginName(userID,userName);
    }
    
    /**
     * Renames the user's login only when its stored NAME differs from userName. A missing login
     * and an unchanged name both give an empty result and no write. When several rows match, the
     * first AaaLogin row is the one renamed.
     */
    public void resetLoginName(Long userID,String userName) throws Exception{

        Row r_login=new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        Criteria cc1 = new Criteria(new Column("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
        Criteria cc2 = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.NOT_EQUAL);
        Criteria criteria = cc1.and(cc2);
        DataObject loginState = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaLogin", criteria);

        if (!loginState.isEmpty()) {
            Row reset = loginState.getRow("AaaLogin");
            reset.set("NAME", userName);
            loginState.updateRow(reset);
            // The rename is written at once, on its own, independent of any later update of the
            // user's data object.
            DataObject dofind = ResourcesUtil.getInstance().getPersistenceRemote().update(loginState);

            Row testRow = dofind.getRow("AaaLogin");
            String test = (String) testRow.getOriginalValue("NAME");

            logger.log(Level.INFO,"The username {0} has been updated successfully updated in the login page",userName);

        }

    }
    
    /**
     * Removes an account manager from a department. If the user belongs to no other department,
     * the marker, contact info, logins, all department links and presence rows are deleted, and
     * the SDUser row is kept with status RESIGNED. Otherwise only the DepartmentUser row for
     * departmentID is removed. Two or more extraArgs turn on privacy handling: PII pre-deletion
     * and, when extraArgs[1] is not empty, replacing FIRST_NAME with it. extraArgs[0] is not read.
     */
    public void deleteUserDetails(Long userID, Long departmentID, String ... extraArgs) throws Exception {

        Criteria delDeptUserRow1 = new Criteria(new Column("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL);
        Criteria delDeptUserRow2 = new Criteria(new Column("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.NOT_EQUAL);
        Criteria delDeptUserRow = delDeptUserRow1.and(delDeptUserRow2);
        // A non-null result means the user still has a DepartmentUser row in some other
        // department.
        Long delDeptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", delDeptUserRow, "DEPARTMENTUSERID");
        if (delDeptUserID == null) {

            if(extraArgs.length>1){
                String userId=userID.toString();
                String[] userIds = new String[1];
                userIds[0]=userId;
                // PII pre-deletion runs before the existence check below, so it is called even for
                // an ID that then fails with ER_NO_DATA_EXISTS.
                PIIUtil.getInstance().preDelete(userIds);
            }


            Row delUserRow = new Row("AaaUser");
            delUserRow.set("USER_ID", userID);
            // Loaded before the deletes, so the contact and login tables it holds decide which
            // related rows are removed.
            DataObject delDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", delUserRow);
            logger.log(Level.FINEST,"The delete user DO is {0}", delDO);
            if (delDO.isEmpty()) {
                ServiceDeskException sde=new ServiceDeskException("User does not exist.");
                sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
                throw sde;
            }

            Row delAccManagerRow = new Row("Account_Manager");
            delAccManagerRow.set("ACCMANAGERID", userID);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delAccManagerRow);


            if (delDO.containsTable("AaaUserContactInfo")) {
                Long contactInfoID = (Long) delDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                Row delUserContactRow = new Row("AaaContactInfo");
                delUserContactRow.set("CONTACTINFO_ID", contactInfoID);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delUserContactRow);
            }
            if (delDO.containsTable("AaaLogin")) {
                // Deletes every login row of the user, not just the first.
                Criteria delLoginRow = new Criteria(new Column("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(delLoginRow);
            }
            // delDeptUserRow1 matches the user alone, so all of the user's DepartmentUser rows are
            // deleted here.
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delDeptUserRow1);
            Criteria delPresenceRow = new Criteria(new Column("Presence", "USER_ID"), userID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delPresenceRow);

            if (delDO.containsTable("SDUser")) {
                Row sdUserRow = delDO.getRow("SDUser");
                // The user record stays, marked RESIGNED, with the second email and job title
                // blanked to empty strings.
                sdUserRow.set("STATUS", "RESIGNED");
                sdUserRow.set("SECONDEMAILID","");
                sdUserRow.set("JOBTITLE","");
                delDO.updateRow(sdUserRow);
                if(extraArgs.length>1){
                    String anonymizedUserName = extraArgs[1];
                    if(!"".equals(anonymizedUserName)) {
                        Row aaaUserRow = delDO.getRow("AaaUser");
                        aaaUserRow.set("FIRST_NAME", anonymizedUserName);
                        delDO.updateRow(aaaUserRow);
                    }
                }
                ResourcesUtil.getInstance().getPersistenceRemote().update(delDO);
                logger.log(Level.FINEST,"The user {0} has been updated successfully with status as RESIGNED",userID);
            }
        } else {
            // The user remains in another department, so only the link to departmentID is deleted;
            // the user, login and contact rows stay intact.
            Criteria delDeptUserRow3 = new Criteria(new Column("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
            Criteria delDeptUserRow4 = delDeptUserRow1.and(delDeptUserRow3);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(delDeptUserRow4);
        }
    }

    /**
     * Replaces the user's roles in departmentID with the single SCPSalesRep role, but only when
     * the user has a login; without an AaaLogin row the method does nothing. Existing
     * User_DepartmentRoles rows for that department user are deleted first, so repeated calls
     * leave one role row rather than duplicates.
     */
    public void associateAccountManagerRoles(Long userID,Long departmentID) throws Exception
    {
    	
    	 Criteria cc1 = new Criteria(new Column("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
         Long loginAccID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", cc1, "LOGIN_ID");

         if(loginAccID != null) {
        	
        	Criteria crit1 = new Criteria(new Column("DepartmentUser", "DEPARTMENTID"), departmentID, QueryConstants.EQUAL);
        	crit1 = crit1.and(new Criteria(new Column("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL));
        	Long deptUserID = (Long) DBUtilities.getInstance().getResultObject("DepartmentUser", crit1, "DEPARTMENTUSERID");
        	
        	Criteria crit2 = new Criteria(new Column("User_DepartmentRoles", "DEPARTMENTUSERID"), deptUserID, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit2);
            
            Criteria roleCrit = new Criteria(new Column("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.EQUAL);
            Long roleID = (Long)DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
            
            DataObject depDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            
            Row dep_role = new Row("User_DepartmentRoles");
            dep_role.set("DEPARTMENTUSERID", deptUserID);
            dep_role.set("ROLEID", roleID);
            depDO.addRow(dep_role);
            
            ResourcesUtil.getInstance().getPersistenceRemote().add(depDO);
            
         }
    }
    
    /**
     * Handles a delete request whose input_data parameter holds dept_id, a user array and len. The
     * id, name and, with privacy on, anonymize_name of the first len users are collected, but only
     * the first entry is deleted and audited. Failures inside the try block are reported through
     * the status and msg fields of the result rather than thrown.
     */
    public JSONObject anonymizeACManager(HttpServletRequest request) throws Exception{

        SDResourceBundle bnd = new SDResourceBundle(request);

        JSONObject resultJson=new JSONObject();
        resultJson.put("status", "success");

        String input=request.getParameter("input_data");
        JSONObject json = new JSONObject(input);

        int typeInfo=1;
        String cause= "Not Defined";

        // Anonymization applies only when the global config value Privacy_Conf/Anon_User is
        // exactly "true"; any other value, or null, gives a plain delete.
        String isAnonUserEnabled = ServiceDeskUtil.getInstance().getGlobalConfigValue("Privacy_Conf","Anon_User");
        boolean isAnonymizeUser = "true".equals(isAnonUserEnabled);
        json.put("is_privacy_enabled",isAnonymizeUser);

        String deptID = json.getString("dept_id");
        Long deptId = new Long(deptID);

        JSONArray userArray = json.getJSONArray("user");
        // len must be at least 1 and no larger than the array. A larger len makes getJSONObject
        // throw, and len 0 makes idArray.getString(0) throw, both before the try block, so no
        // audit entry is written.
        int len = json.getInt("len");

        JSONArray idArray=new JSONArray();
        JSONArray anonNameArray=new JSONArray();
        JSONArray nameArray=new JSONArray();

        for(int i=0;i<len;i++) {

            JSONObject userJson = userArray.getJSONObject(i);

            String id = userJson.getString("id");
            idArray.put(id);

            String name = userJson.getString("name");
            nameArray.put(name);

            if(isAnonymizeUser) {
                String anonUserName = userJson.getString("anonymize_name");
                // Angle brackets are stored as HTML entities: "<b>" becomes "&lt;b&gt;". No other
                // character is changed.
                anonUserName=anonUserName.replace("<", "&lt;");
                anonUserName=anonUserName.replace(">", "&gt;");
                anonNameArray.put(anonUserName);
            }
        }

        String acMgrID=idArray.getString(0);
        Long acMgrId = new Long(acMgrID);
        String accManagerName = nameArray.getString(0);


        try{

            if(isAnonymizeUser) {
                String anonymizedUserName=anonNameArray.getString(0);
                // Passing two extra arguments makes deleteUserDetails run PII pre-deletion and
                // rename the user; the value "true" itself is not read there.
                deleteUserDetails(acMgrId, deptId, "true", anonymizedUserName);
            }
            else {
                deleteUserDetails(acMgrId, deptId);
            }
            // typeInfo 2 marks success in the audit entry; it stays 1 when either catch block
            // runs.
            typeInfo=2;

            String msg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.success"), bnd.getString("sdp.common.accountmanager"));
            resultJson.put("msg", msg);
        }
        catch (DataAccessException dae) {
            logger.log(Level.SEVERE,"Exception occurred while deleting Account Manager : ",dae);
            HashMap errorMap = new HashMap();
            errorMap.put("ER_NO_DATA_EXISTS", MessageFormat.format(bnd.getString("sdp.admin.common.failure.nodata"), bnd.getString("sdp.common.accountmanager")));
            errorMap.put("ER_ROW_IS_REFERENCED", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.referenced"), bnd.getString("sdp.common.accountmanager")));
            errorMap.put("Default_Message", MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.accountmanager")));
            // The numeric error code of the DataAccessException is mapped to its error string,
            // e.g. ER_ROW_IS_REFERENCED, which selects the localized message. Strings with no
            // entry in errorMap fall back to a fixed English text.
            ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode)ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(dae.getErrorCode());
            String errorStr = aec.getErrorString();
            if (errorStr != null && errorMap.get(errorStr) != null){
                String msg = (String)errorMap.get(errorStr);
                resultJson.put("msg", msg);
                resultJson.put("status", "failure");
            }
            else {
                resultJson.put("msg","Exception while deleting Account Manager");
                resultJson.put("status", "failure");
            }

            cause=errorStr;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while deleting Account Manager : ",e);

            String msg = MessageFormat.format(bnd.getString("sdp.admin.common.delete.failure.defaulterror"), bnd.getString("sdp.common.accountmanager"));
            resultJson.put("msg", msg);
            resultJson.put("status", "failure");

            cause=e.toString();

        }

        // Written whether the delete succeeded or failed; this class sends operation 1 for adds, 2
        // for updates and 3 for deletes.
        HashMap<String,Object> errMsgMap=new HashMap<>();
        errMsgMap.put("id",acMgrID);
        errMsgMap.put("name",accManagerName);
        errMsgMap.put("module","Admin");
        errMsgMap.put("subModule","Account Manager");
        errMsgMap.put("probCause",cause);
        errMsgMap.put("operation",3);
        errMsgMap.put("typeOfInfo",typeInfo);
        ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);

        return resultJson;
    }

    /**
     * Returns status, message and account_manager for the user whose id is the request parameter.
     * A missing user sets status to failure, but the method still goes on and returns whatever
     * fields the data object yields. Contact fields come from a second fetch of AaaContactInfo.
     */
    public JSONObject getaccManagerDetails(HttpServletRequest request) throws Exception {
        String acMgrId = request.getParameter("id");
        // A missing or non-numeric id throws NumberFormatException.
        Long accManagerID = new Long(acMgrId);
        JSONObject resultObj =new JSONObject();
        JSONObject json = new JSONObject();

        SDResourceBundle bnd= new SDResourceBundle(request);
        resultObj.put("status","success");
        resultObj.put("message","Account Manager data fetched successfully");

        DataObject accDO = getUserDO(accManagerID);
        logger.log(Level.FINEST,"The edit account manager DO is {0}", accDO);
        if (accDO.isEmpty()) {
            resultObj.put("status","failure");
            resultObj.put("message","Account Manager does not exist.");
        }

        if (accDO.containsTable("AaaUser")) {
            String fName = (String) accDO.getFirstValue("AaaUser", "FIRST_NAME");
            json.put("name", fName);
            json.put("id", acMgrId);
        }
        if (accDO.containsTable("SDUser")) {
            Row sdRow = accDO.getFirstRow("SDUser");
            String empId = (String) sdRow.get("EMPLOYEEID");
            json.put("emp_id", empId);
        }
        if (accDO.containsTable("AaaUserContactInfo")) {
            Long contID = (Long) accDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
            if (contID != null) {
                Row contRow = new Row("AaaContactInfo");
                contRow.set("CONTACTINFO_ID", contID);
                DataObject contactDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaContactInfo", contRow);
                logger.log(Level.FINEST,"The Account Manager contact DO is {0}", contactDO);
                Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
                String email = (String) contactInfoRow.get("EMAILID");
                String phone = (String) contactInfoRow.get("LANDLINE");
                String mobile = (String) contactInfoRow.get("MOBILE");
                json.put("email", email);
                json.put("phone", phone);
                json.put("mobile", mobile);
            }
        }

        // Only a user with a login gets the login name and the reset-password link, which embeds
        // LOGIN_ID and a localized dialog title in a javascript: URL.
        if (accDO.containsTable("AaaLogin")) {
            Long loginID = (Long) accDO.getFirstValue("AaaLogin", "LOGIN_ID");
            String loginName = (String) accDO.getFirstValue("AaaLogin", "NAME");

            String resetPasswordLink = "javascript:showURLInDialog('resetPwd.do?loginID=" + loginID + "&task=user&operation=edit&resetPwd=true','title=" + bnd.getString("sdp.admin.requesterDef.resetPassword") + ",position=absolute,height=238,width=400,top=100, left=250')";

            json.put("login", loginName);
            json.put("reset_pw_link", resetPasswordLink);
            logger.log(Level.FINEST,"Account Manager Login ID is {0}", loginID);
        }

        resultObj.put("account_manager",json);

        return resultObj;


    }

    /**
     * Loads the user with the rows of the SDUser personality; the result is empty when no AaaUser
     * row has this ID.
     */
    public DataObject getUserDO(Long userID) throws Exception {
        Row userRow = new Row("AaaUser");
        userRow.set("USER_ID", userID);
        DataObject userDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", userRow);
        return userDO;
    }

    /**
     * Lists the department's account managers as account_managers, an array of objects with id,
     * name, login, email and phone. One query from getAccountManagerQuery loads all the tables,
     * and rows are then matched in memory by USER_ID and CONTACTINFO_ID rather than queried again
     * for each user.
     */
    public JSONObject getAccountManagerList(Long deptId) throws Exception {

        SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getAccountManagerQuery(deptId);
        DataObject dobj= DataAccess.get(sqImpl);

        JSONArray array=new JSONArray();
        Iterator itr =dobj.getRows("AaaUser");

        while (itr.hasNext()) {

            Row row = (Row) itr.next();
            JSONObject json = new JSONObject();

            Long id = (Long) row.get("USER_ID");
            String name = (String) row.get("FIRST_NAME");
            json.put("id",id);
            json.put("name",name);

            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), id, QueryConstants.EQUAL);
            Row loginRow = dobj.getRow("AaaLogin", crit);
            // A user without a login gets an empty login string rather than null.
            String login="";
            if(loginRow!=null)
                login=(String) loginRow.get("NAME");

            json.put("login",login);

            // Each listed user is expected to have an AaaUserContactInfo row and a matching
            // AaaContactInfo row, as addUserDetails creates.
            crit = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), id, QueryConstants.EQUAL);
            Row aaaUserContactRow = dobj.getRow("AaaUserContactInfo", crit);

            Long contactInfoId = (Long) aaaUserContactRow.get("CONTACTINFO_ID");
            crit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL);

            Row aaaContactRow = dobj.getRow("AaaContactInfo", crit);

            String email = (String) aaaContactRow.get("EMAILID");
            String phone = (String) aaaContactRow.get("LANDLINE");

            json.put("email",email);
            json.put("phone",phone);

            array.put(json);
        }

        return new JSONObject().put("account_managers",array);
     }

    /**
     * Entry point for the save request: an empty id string means a new account manager, and any
     * other id means an update. dept_id is converted to a Long and sys_time is set in the JSON
     * before either path reads them. The response is the refreshed list for the department with
     * the outcome under response_status, so the list is returned even when the save failed.
     */
    public JSONObject addNUpdateAccountManager(HttpServletRequest request) throws Exception{

        SDResourceBundle bnd = new SDResourceBundle(request);
        String input = request.getParameter("input_data");
        JSONObject json = new JSONObject(input);

        String acmId = json.getString("id");

        String departmentId = json.getString("dept_id");
        // The parsed Long replaces the string under dept_id, e.g. "3" becomes 3L.
        Long deptId = new Long(departmentId);
        json.put("dept_id",deptId);
        json.put("sys_time", System.currentTimeMillis());

        JSONObject statusJson;
        if("".equals(acmId)) {
            statusJson = addAccountManager(json,bnd);
        }
        else {
            statusJson = updateAccountManager(json,bnd);
        }

        JSONObject resultJson =getAccountManagerList(deptId);
        resultJson.put("response_status",statusJson);

        return resultJson;
    }

    /**
     * Adds a new account manager through addUserDetails and returns message and status; the
     * success message is set first and overwritten on failure. Every DataAccessException is
     * reported with the duplicate-login message and calls ServiceDeskUtil.rollback, while any
     * other exception gets the generic save-failure message. The audit entry has no id, since the
     * user is new.
     */
    public JSONObject addAccountManager(JSONObject json, SDResourceBundle bnd) throws Exception {

        int typeInfo=1;
        String cause="Not Defined";

        JSONObject statusJson=new JSONObject();

        String msg = MessageFormat.format(bnd.getString("scp.apiv2.module.add.success"), bnd.getString("sdp.accounts.newaccount.accmanager"));
        statusJson.put("message",msg);
        statusJson.put("status","success");

        try{

            addUserDetails(json);
            typeInfo=2;

        }
        catch (DataAccessException dae) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Account Manager.");
            logger.log(Level.SEVERE, "DataAccessException while saving the Account Manager details.  {0}",dae);
            msg = bnd.getString("sdp.admin.technician.addtechnician.failure.duplicatelogin");
            statusJson.put("message",msg);
            statusJson.put("status","failure");
            cause=dae.toString();
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while saving the Account Manager details.  {0}",e);

            cause=e.toString();
            msg = MessageFormat.format(bnd.getString("sdp.admin.common.save.failure.defaulterror"), bnd.getString("sdp.common.accountmanager"));
            statusJson.put("message",msg);
            statusJson.put("status","failure");
        }

        HashMap<String,Object> errMsgMap=new HashMap<>();
        errMsgMap.put("id",null);
        errMsgMap.put("name",json.getString("name"));
        errMsgMap.put("module","Admin");
        errMsgMap.put("subModule","Account Manager");
        errMsgMap.put("probCause",cause);
        errMsgMap.put("operation",1);
        errMsgMap.put("typeOfInfo",typeInfo);
        ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);

        return statusJson;
    }

    /**
     * Updates an account manager inside a user transaction. It makes sure a DepartmentUser link
     * and an Account_Manager row exist, resets the department role and saves the user details. It
     * then deletes ADUser and HelpDeskCrew rows when no SupportRep link is found. Any exception
     * rolls back through ServiceDeskUtil.rollback: a ServiceDeskException, such as the one
     * saveUserDetails raises for an unknown user, gets the no-data message, and a
     * DataAccessException gets the duplicate-login one.
     */
    public JSONObject updateAccountManager(JSONObject json, SDResourceBundle bnd) throws Exception {

        JSONObject statusJson=new JSONObject();
        String msg = MessageFormat.format(bnd.getString("scp.apiv2.module.update.success"), bnd.getString("sdp.accounts.newaccount.accmanager"));
        statusJson.put("message",msg);
        statusJson.put("status","success");

        int typeInfo=1;
        String cause="Not Defined";


        String accManagerID = json.getString("id");
        Long acMgrId = new Long(accManagerID);
        String accMgrName = json.getString("name");

        Long deptId=json.getLong("dept_id");

        logger.log(Level.INFO,"accManagerID inside update: {0}",accManagerID);

        try {

            ResourcesUtil.getInstance().getUserTransaction().begin();

            Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), acMgrId, QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, QueryConstants.EQUAL);
            Criteria crit3=crit1.and(crit2);

            // Collects every department ID the user is linked to, using crit1 without the
            // department condition.
            Vector deptID = DBUtilities.getInstance().getResultVector("DepartmentUser", crit1,"DEPARTMENTID");
            logger.log(Level.INFO," DepartmentID in DB :  {0}" ,deptID+" Department ID from input :  "+deptId);

            // When the returned vector lacks deptId, a new DepartmentUser row of type
            // AccountManager is added; a null vector goes to the else branch.
            if(deptID!=null && !deptID.contains(deptId)){
                DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row r_user_dept = new Row("DepartmentUser");
                r_user_dept.set("DEPARTMENTID", deptId);
                r_user_dept.set("USERTYPE", "AccountManager");
                r_user_dept.set("USERID",acMgrId);
                dobj.addRow(r_user_dept);
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
            }
            else {
                // the user is already in this department: set its user type to AccountManager
                DBUtilities.getInstance().updateColumnStatus("DepartmentUser","USERTYPE","AccountManager",crit3);

            }

            Criteria accManagerCrit = new Criteria(new Column("Account_Manager", "ACCMANAGERID"), acMgrId, QueryConstants.EQUAL);
            // The Account_Manager row is added only when none exists, so a user coming from
            // another role gets one and a repeated save adds no duplicate.
            Long accManagerCritID = (Long) DBUtilities.getInstance().getResultObject("Account_Manager", accManagerCrit, "ACCMANAGERID");
            if (accManagerCritID == null) {
                DataObject dobj1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row r_accManager = new Row("Account_Manager");
                r_accManager.set("ACCMANAGERID", acMgrId);
                dobj1.addRow(r_accManager);
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj1);
            }


            //assign role scpsalesrep to the Account manager
             associateAccountManagerRoles(acMgrId, deptId);

             DataObject dobj=saveUserDetails(json);

            // deleting "AD" role for an Account Manager
            Criteria adDelCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), acMgrId, QueryConstants.EQUAL);
            adDelCrit = adDelCrit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", QueryConstants.EQUAL));
            // Counts the DepartmentUser rows of type SupportRep for this user in the data object
            // returned by the save. When the count is zero, the user's ADUser and HelpDeskCrew
            // rows are deleted.
            Iterator itr=dobj.getRows("DepartmentUser", adDelCrit);
            int i=0;
            while (itr.hasNext()){
                itr.next();
                i++;
            }
            if(i==0){
                adDelCrit =new Criteria(Column.getColumn("ADUser", "USERID"), acMgrId, QueryConstants.EQUAL);
                DataAccess.delete("ADUser",adDelCrit);
                DataAccess.delete("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew","TECHNICIANID"), acMgrId, QueryConstants.EQUAL));
            }
            // Commit runs only after every step has succeeded, and typeInfo becomes 2 only after
            // the commit.
            ResourcesUtil.getInstance().getUserTransaction().commit();

            typeInfo=2;

        } catch (ServiceDeskException sde) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account Manager.");
            logger.log(Level.SEVERE,"Exception while saving the Account Manager details.  {0}",sde);
            cause=sde.toString();
            msg = MessageFormat.format(bnd.getString("sdp.admin.common.save.failure.nodata"), bnd.getString("sdp.common.accountmanager"));
            statusJson.put("message",msg);
            statusJson.put("status","failure");
        } catch (DataAccessException dae) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account Manager.");
            msg = bnd.getString("sdp.admin.technician.savetechnician.failure.duplicatelogin");
            statusJson.put("message",msg);
            statusJson.put("status","failure");
            logger.log(Level.SEVERE,"Exception while saving the Account Manager details {0}", dae);
            cause=dae.toString();
        }

        catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Account Manager.");
            msg = MessageFormat.format(bnd.getString("sdp.admin.common.save.failure.defaulterror"), bnd.getString("sdp.common.accountmanager"));
            statusJson.put("message",msg);
            statusJson.put("status","failure");
            logger.log(Level.SEVERE," Exception while saving the Account Manager details : {0}", e);
            cause=e.toString();
        }

        // Audited with operation 2 whether the update succeeded or not.
        HashMap<String,Object> errMsgMap=new HashMap<>();
        errMsgMap.put("id",accManagerID);
        errMsgMap.put("name",accMgrName);
        errMsgMap.put("module","Admin");
        errMsgMap.put("subModule","Account Manager");
        errMsgMap.put("probCause",cause);
        errMsgMap.put("operation",2);
        errMsgMap.put("typeOfInfo",typeInfo);
        ServiceDeskUtil.getInstance().createMsgNPopulateErrorLog(errMsgMap);

        return statusJson;
    }
}
