package com.adventnet.servicedesk.api;

import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class APIUtil {
    public static Logger logger = Logger.getLogger(APIUtil.class.getName());

    /**
     * Returns a map with maxSize, sizeInBytes, fileNames and fileSizes. Files land under
     * jboss.home.dir/bin/Attachments/<module>/<userID>.
     */
    public static HashMap getAddAttachements(Long userID, HttpServletRequest request, String module) throws Exception {
        logger.log(Level.INFO, " IN getAddAttachements ");
        HashMap attMap = new HashMap();
        // Default limit is 3 * 1024 * 1024 = 3145728 bytes. A configured AttachmentSize is read in
        // megabytes, so "10" becomes 10 * 1024 * 1024 = 10485760 bytes.
        long maxSize = 3145728L;
        String globalObj = ServiceDeskUtil.getInstance().getGlobalConfigValue("FileAttachment", "AttachmentSize");
        if (globalObj != null) {
            maxSize = Long.parseLong(globalObj);
            maxSize = maxSize * 1024L * 1024L;
        }
        logger.log(Level.INFO, "file maxSize : " + maxSize);
        attMap.put("maxSize", new Long(maxSize));
        String fileNames = null;
        String fileSizes = null;
        long sizeInBytes = 0L;
        boolean isMutiPart = ServletFileUpload.isMultipartContent(request);
        logger.log(Level.INFO, " isMutiPart ::: " + isMutiPart);
        String base64Data = request.getParameter("fileContent");
        logger.log(Level.INFO, " base64Data ::: " + base64Data);
        // The base64 path is taken only for non-multipart requests with a non-empty fileContent
        // parameter. Otherwise, for a non-multipart request, no file is written and the name
        // fields stay null.
        if (!isMutiPart && base64Data != null && !base64Data.equals("")) {
            int index = base64Data.indexOf("base64,");
            logger.log(Level.INFO, " index ::::: " + index);
            if (index >= 0) {
                // Skips past a data-URL style prefix; "base64," is 7 characters long. Without a
                // marker, the whole value is decoded.
                base64Data = base64Data.substring(index + 7);
            }
            byte[] fileBytes = Base64Coder.decode(base64Data);
            sizeInBytes = fileBytes.length;
            logger.log(Level.INFO, " file size in bytes ::: " + sizeInBytes);
            if (sizeInBytes > maxSize) {
                logger.log(Level.SEVERE, "File size is too large");
            }
            ByteArrayInputStream arrst = new ByteArrayInputStream(fileBytes);
            BufferedInputStream bufFile = new BufferedInputStream(arrst);
            BufferedOutputStream bufot = null;
            try {
                String fileName = request.getParameter("fileName");
                fileName = getUTFString(fileName);
                // Falls back to this fixed name when the request carries no fileName.
                fileName = fileName != null ? fileName : "Koala.jpg";
                // keep only the last path element so the file stays inside the attachment directory
                fileName = new File(fileName).getName();
                String fileSep = File.separator;
                String dir = System.getProperty("jboss.home.dir") + File.separator + "bin" + File.separator
                        + "Attachments" + File.separator + module + File.separator + userID.toString();
                new File(dir).mkdirs();
                File uploadedFile = new File(dir + File.separator + fileName);
                bufot = new BufferedOutputStream(new FileOutputStream(uploadedFile));
                int c;
                while ((c = bufFile.read()) != -1) {
                    bufot.write(c);
                }
                bufot.close();
                fileNames = fileName;
                fileSizes = Long.toString(uploadedFile.length());
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                if (bufot != null) {
                    bufot.close();
                }
                bufFile.close();
                arrst.close();
            }
        } else if (isMutiPart) {
            // Relies on the multipart body having been parsed earlier and stored under
            // "fileItemList". This list must not be null.
            List<FileItem> items = (List) request.getAttribute("fileItemList");
            FileItem attachmentItem = null;
            String dir = System.getProperty("jboss.home.dir") + File.separator + "bin" + File.separator + "Attachments"
                    + File.separator + module + File.separator + userID.toString();
            new File(dir).mkdirs();
            for (FileItem item : items) {
                if (!item.isFormField()) {
                    try {
                        long size = item.getSize();
                        sizeInBytes += size;
                        // The running total already includes the item that went over, so the
                        // returned sizeInBytes exceeds maxSize and the caller refuses the whole
                        // batch. Items after it are not written or listed.
                        if (sizeInBytes > maxSize) {
                            break;
                        }
                        // Only the last path element of the client-supplied name is kept, so the
                        // write stays inside dir. A second file with the same name in the same
                        // call overwrites the first.
                        String fileName = new File(item.getName()).getName();
                        // Several names and sizes are joined with "##scp##" in the same order, so
                        // the n-th size belongs to the n-th name.
                        fileNames = fileNames != null ? fileNames + "##scp##" + fileName : fileName;
                        fileSizes = fileSizes != null ? fileSizes + "##scp##" + Long.toString(size)
                                : Long.toString(size);
                        File uploadedFile = new File(dir + File.separator + fileName);
                        item.write(uploadedFile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        attMap.put("sizeInBytes", new Long(sizeInBytes));
        attMap.put("fileNames", fileNames);
        attMap.put("fileSizes", fileSizes);
        return attMap;
    }

    public static boolean addAttachment(Long userID, Long moduleID, HttpServletRequest request, String module) {
        boolean isAttached = false;
        try {
            HashMap attMap = getAddAttachements(userID, request, module);
            String fileNames = (String) attMap.get("fileNames");
            long maxSize = (Long) attMap.get("maxSize");
            long sizeInBytes = (Long) attMap.get("sizeInBytes");
            // Attachments are recorded only when at least one name came back and the total is
            // strictly below maxSize, so a total exactly equal to the limit is refused here too.
            if (fileNames != null && sizeInBytes < maxSize) {
                System.currentTimeMillis();
                AttachmentUtil.getInstance()
                        .addAttachments(fileNames, (String) attMap.get("fileSizes"), module, userID, moduleID,
                        System.currentTimeMillis());
                isAttached = true;
            } else {
                logger.log(Level.SEVERE, "File size is too large");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAttached;
    }

    public static Long addRequestNote(HashMap notesAddHash) throws Exception {
        Long userID = (Long) notesAddHash.get("userID");
        Long requestID = (Long) notesAddHash.get("requestID");
        String isPublic = (String) notesAddHash.get("isPublic");
        String comment = (String) notesAddHash.get("comment");
        // Technicians are always notified, and the note is always added as a technician.
        String notifyTechnician = "on";
        Long noteID = WorkOrderUtil.getInstance()
                .addNotes(requestID, comment, userID, isPublic, notifyTechnician, "technician");
        return noteID;
    }

    public static Long addAccount(HashMap accountAddHash) throws Exception {
        DataObject dataObj = CustomersUtil.getInstance().addAccountsDetails(accountAddHash);
        Long accountID = (Long) dataObj.getFirstRow("AaaOrganization").get("ORG_ID");
        return accountID;
    }

    public static Long editAccount(HashMap accountAddHash) throws Exception {
        DataObject dataObj = CustomersUtil.getInstance().saveCustomerDetails(accountAddHash);
        Long accountID = (Long) dataObj.getFirstRow("org").get("ORG_ID");
        // Runs after the save so the account ID from the saved row is available.
        CustomersUtil.getInstance().importRelatedSalesRep(accountID, (Long) accountAddHash.get("departmentID"));
        ArrayList accDetails = new ArrayList();
        HashMap updateCustDetailsMap = new HashMap();
        // Maps the account ID to its organisation name, read from the saved data object.
        updateCustDetailsMap.put(accountID.toString(), (String) dataObj.getFirstValue("org", "NAME"));
        accDetails.add(updateCustDetailsMap);
        CustomersUtil.getInstance().logAccDetails(accDetails, 2);
        return accountID;
    }

    public static DataObject addContactLogin(DataObject dataObj, String loginName, String userPwd, Object userID)
            throws Exception {
        // Each row reads its parent's generated key (LOGIN_ID, ACCOUNT_ID, PASSWORD_ID) after the
        // parent row is created, so this order of creation must be kept.
        Row r_login = new Row("AaaLogin");
        r_login.set("USER_ID", userID);
        r_login.set("NAME", loginName);
        dataObj.addRow(r_login);
        Row r_acc = new Row("AaaAccount");
        r_acc.set("LOGIN_ID", r_login.get("LOGIN_ID"));
        Long accProfID = AuthenticationUtil.getAccountProfileId("Profile 2");
        r_acc.set("ACCOUNTPROFILE_ID", accProfID);
        r_acc.set("CREATEDTIME", new Long(System.currentTimeMillis()));
        r_acc.set("SERVICE_ID", AuthenticationUtil.getServiceId("System"));
        dataObj.addRow(r_acc);
        Row r_act_status = new Row("AaaAccountStatus");
        r_act_status.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_act_status.set("EXPIREAT", new Long(-1L));
        r_act_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dataObj.addRow(r_act_status);
        Row r_pwd = new Row("AaaPassword");
        // The current time in milliseconds serves as the salt and, parsed back, as the password's
        // CREATEDTIME, so the two values are always equal.
        String salt = String.valueOf(System.currentTimeMillis());
        String password = AuthenticationUtil.getEncryptedPassword(userPwd, salt);
        r_pwd.set("PASSWORD", password);
        r_pwd.set("SALT", salt);
        Criteria pwdRuleCrit = new Criteria(Column.getColumn("AaaPasswordRule", "NAME"), "Normal", 0);
        Long pwdRuleID = (Long) DBUtilities.getInstance()
                .getResultObject("AaaPasswordRule", pwdRuleCrit, "PASSWDRULE_ID");
        r_pwd.set("PASSWDRULE_ID", pwdRuleID);
        Long pwdProfID = AuthenticationUtil.getPasswordProfileId("Profile 2");
        r_pwd.set("PASSWDPROFILE_ID", pwdProfID);
        r_pwd.set("CREATEDTIME", new Long(salt));
        dataObj.addRow(r_pwd);
        Row r_acc_pwd = new Row("AaaAccPassword");
        r_acc_pwd.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        r_acc_pwd.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        dataObj.addRow(r_acc_pwd);
        Row r_pwd_status = new Row("AaaPasswordStatus");
        r_pwd_status.set("PASSWORD_ID", r_pwd.get("PASSWORD_ID"));
        r_pwd_status.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
        dataObj.addRow(r_pwd_status);
        Row r_auth_role = new Row("AaaAuthorizedRole");
        r_auth_role.set("ACCOUNT_ID", r_acc.get("ACCOUNT_ID"));
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", 0);
        Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
        // The same SDGuest role ID is used both for the account role and for the department role
        // row below.
        r_auth_role.set("ROLE_ID", roleID);
        dataObj.addRow(r_auth_role);
        // dataObj must already hold a DepartmentUser row; the guest role is bound to that
        // department user.
        Object deptUserID = dataObj.getFirstRow("DepartmentUser").get("DEPARTMENTUSERID");
        Row dep_role = new Row("User_DepartmentRoles");
        dep_role.set("DEPARTMENTUSERID", deptUserID);
        dep_role.set("ROLEID", roleID);
        dataObj.addRow(dep_role);
        return dataObj;
    }

    public static Boolean checkAllLoginNames(String loginName, Long userID) throws Exception {
        Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
        Long checkUserID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "USER_ID");
        // True when the login name belongs to some user and either no userID was given or it
        // belongs to a different user. A user keeping their own name is not a clash.
        return checkUserID != null && userID == null
                || checkUserID != null && userID != null && !checkUserID.equals(userID);
    }

    public static Boolean checkIfLoginPresent(Long userID) throws Exception {
        Criteria logincrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0, false);
        Long checkUserID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", logincrit, "USER_ID");
        return checkUserID != null;
    }

    public static Vector getDepartmentForApp(Long appID, String module, String operation) throws Exception {
        Vector departmentIDs = new Vector();
        Criteria appcrit = new Criteria(Column.getColumn("ApiAppDetails", "APIAPPDETAILSID"), appID, 0);
        // appID here is the ApiAppDetails key. It is resolved to the app's user ID, which is what
        // roles and departments are keyed on.
        Long userID = (Long) DBUtilities.getInstance().getResultObject("ApiAppDetails", appcrit, "APPID");
        Vector roleVector = checkRolesInSession(userID);
        String chkRolestr = operation + module;
        // Access requires a role named exactly operation + module. Without it, the result is an
        // empty vector, the same as an app with no live departments.
        if (chkRolestr != null && roleVector != null && roleVector.contains(chkRolestr)) {
            SelectQueryImpl sq = new SelectQueryImpl(new Table("DepartmentUser"));
            String[] baseTableColumns1 = {"DEPARTMENTID"};
            String[] referencedTableColumns1 = {"DEPARTMENTID"};
            Join join1 = new Join("DepartmentUser", "Department", baseTableColumns1, referencedTableColumns1, 1);
            sq.addJoin(join1);
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTUSERID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "DEPARTMENTID"));
            sq.addSelectColumn(Column.getColumn("DepartmentUser", "USERID"));
            sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));
            sq.addSelectColumn(Column.getColumn("Department", "ISDELETED"));
            // Only departments not marked deleted are returned.
            Criteria crit1 = new Criteria(Column.getColumn("Department", "ISDELETED"), Boolean.valueOf(false), 0);
            Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0);
            Criteria crit = crit1.and(crit2);
            sq.setCriteria(crit);
            DataObject appDept = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
            Iterator it = appDept.getRows("DepartmentUser");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                departmentIDs.addElement(row.get("DEPARTMENTID"));
            }
        }
        return departmentIDs;
    }

    /**
     * The parameter holds a user ID. Roles are looked up for the first department found for that
     * user.
     */
    public static Vector checkRolesInSession(Long appID) throws Exception {
        Vector roleVector = new Vector();
        Criteria deptUserCrit = new Criteria(Column.getColumn("DepartmentUser", "USERID"), appID, 0);
        Long departmentID = (Long) DBUtilities.getInstance()
                .getResultObject("DepartmentUser", deptUserCrit, "DEPARTMENTID");
        SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaImpliedRole"));
        String[] baseTableColumns1 = {"IMPLIEDROLE_ID"};
        String[] referencedTableColumns1 = {"ROLE_ID"};
        Join join1 = new Join("AaaImpliedRole", "AaaRole", baseTableColumns1, referencedTableColumns1, 1);
        sq.addJoin(join1);
        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        Hashtable appRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(appID, departmentID);
        if (appRoles != null && appRoles.size() > 0) {
            Enumeration e = appRoles.keys();
            while (e.hasMoreElements()) {
                Long roleId = (Long) e.nextElement();
                String roleName = appRoles.get(roleId).toString();
                roleVector.addElement(roleName);
                Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleId, 0);
                // The same query is reused for each role, with its criteria replaced. The result
                // holds each direct role name followed by the names of the roles it implies, and
                // duplicates are possible.
                sq.setCriteria(crit);
                DataObject appRole = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
                Iterator it = appRole.getRows("AaaRole");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    roleVector.addElement(row.get("NAME"));
                }
            }
        }
        return roleVector;
    }

    public static void deleteApiApp(Long appdetailsID, HttpServletRequest request) throws Exception {
        Criteria apiDetailsCrit = new Criteria(Column.getColumn("ApiAppDetails", "APIAPPDETAILSID"), appdetailsID, 0);
        // APPID must be read before the details row is deleted, because the role name is built
        // from it.
        Long appID = (Long) DBUtilities.getInstance().getResultObject("ApiAppDetails", apiDetailsCrit, "APPID");
        // Must match the role name built in addNewApiApp.
        String roleName = "SCPApiAppRole_" + appID;
        UserAdminUtil.getInstance().deleteContactDetails(appID, request, true);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(apiDetailsCrit);
        Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(roleCrit);
    }

    public static Long addApiAppAsContact(HashMap appAddHash) throws Exception {
        String name = (String) appAddHash.get("name");
        String description = (String) appAddHash.get("description");
        Long crTimeLong = new Long(System.currentTimeMillis());
        DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row r_aaUser = new Row("AaaUser");
        r_aaUser.set("FIRST_NAME", name);
        r_aaUser.set("CREATEDTIME", crTimeLong);
        if (description != null) {
            r_aaUser.set("DESCRIPTION", description);
        }
        dataObj.addRow(r_aaUser);
        Row r_user_status = new Row("AaaUserStatus");
        r_user_status.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_status.set("UPDATEDTIME", crTimeLong);
        dataObj.addRow(r_user_status);
        Row r_sdUser = new Row("SDUser");
        r_sdUser.set("USERID", r_aaUser.get("USER_ID"));
        // Marks the user as an API application rather than an ordinary contact.
        r_sdUser.set("STATUS", "APIACTIVE");
        dataObj.addRow(r_sdUser);
        Row r_contact = new Row("AaaContactInfo");
        dataObj.addRow(r_contact);
        Row r_user_contact = new Row("AaaUserContactInfo");
        r_user_contact.set("USER_ID", r_aaUser.get("USER_ID"));
        r_user_contact.set("CONTACTINFO_ID", r_contact.get("CONTACTINFO_ID"));
        dataObj.addRow(r_user_contact);
        // The contact rows are committed here on their own, before the role, department and key
        // rows that addNewApiApp adds afterwards.
        ResourcesUtil.getInstance().add(dataObj);
        Long contactID = (Long) dataObj.getFirstRow("AaaUser").get("USER_ID");
        return contactID;
    }

    public static Long addNewApiApp(HashMap apiAppAddHash) throws Exception {
        String appName = (String) apiAppAddHash.get("appName");
        String description = (String) apiAppAddHash.get("description");
        String requestPermission = (String) apiAppAddHash.get("requestPermission");
        String solutionPermission = (String) apiAppAddHash.get("solutionPermission");
        String accountPermission = (String) apiAppAddHash.get("accountPermission");
        Long createdByID = (Long) apiAppAddHash.get("createdByID");
        Long crTimeLong = new Long(System.currentTimeMillis());
        Vector deptIDs = (Vector) apiAppAddHash.get("assignedDepartments");
        String userType = "APIApplication";
        Vector requestVector = new Vector();
        if (requestPermission != null) {
            requestVector = StringUtil.getInstance().makeVector(requestPermission, ",");
        }
        Vector solutionVector = new Vector();
        if (solutionPermission != null) {
            solutionVector = StringUtil.getInstance().makeVector(solutionPermission, ",");
        }
        Vector accountVector = new Vector();
        if (accountPermission != null) {
            accountVector = StringUtil.getInstance().makeVector(accountPermission, ",");
        }
        HashMap appAddHash = new HashMap();
        appAddHash.put("name", appName);
        // A blank or whitespace-only description is left out rather than stored.
        if (description != null && !"".equals(description.trim())) {
            appAddHash.put("description", description);
        }
        Long appID = addApiAppAsContact(appAddHash);
        int i = 0;
        Long serID = ServiceDeskUtil.getInstance().getAaaServiceID();
        String permission = null;
        String showAssignedReqValue = "ViewUnscopedReq";
        String commonRole = "CommonRole";
        DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        // The role name is tied to the new user ID; deleteApiApp rebuilds it the same way to
        // remove the role.
        String roleName = "SCPApiAppRole_" + appID;
        String roleDescription = "This a mandatory Role created for the API App " + appName;
        Row roleRow = new Row("AaaRole");
        roleRow.set("NAME", roleName);
        roleRow.set("DESCRIPTION", roleDescription);
        roleRow.set("SERVICE_ID", serID);
        dataObj.addRow(roleRow);
        for (i = 0; i < requestVector.size(); i++) {
            permission = (String) requestVector.get(i);
            dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), permission);
        }
        for (i = 0; i < solutionVector.size(); i++) {
            permission = (String) solutionVector.get(i);
            dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), permission);
        }
        for (i = 0; i < accountVector.size(); i++) {
            permission = (String) accountVector.get(i);
            dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), permission);
            // AccessAllTables is added once, after the last account permission, and only when at
            // least one account permission was given.
            if (i == accountVector.size() - 1) {
                dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), "AccessAllTables");
            }
        }
        // These two permissions are granted to every app, whatever was requested.
        dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), showAssignedReqValue);
        dataObj = addPermissionsForRole(dataObj, roleRow.get("ROLE_ID"), commonRole);
        // assignedDepartments must not be null. Each department gets a DepartmentUser row for the
        // app plus a link from that row to the app role.
        for (i = 0; i < deptIDs.size(); i++) {
            Row r_user_dept = new Row("DepartmentUser");
            r_user_dept.set("DEPARTMENTID", (Long) deptIDs.get(i));
            r_user_dept.set("USERTYPE", userType);
            r_user_dept.set("USERID", appID);
            dataObj.addRow(r_user_dept);
            Row dep_role = new Row("User_DepartmentRoles");
            dep_role.set("DEPARTMENTUSERID", r_user_dept.get("DEPARTMENTUSERID"));
            dep_role.set("ROLEID", roleRow.get("ROLE_ID"));
            dataObj.addRow(dep_role);
        }
        // The key is stored with the role and department rows in one add, so they are persisted
        // together.
        String apiKey = generateAPIAppKey();
        Row r_apiDetails = new Row("ApiAppDetails");
        r_apiDetails.set("APPID", appID);
        r_apiDetails.set("APIKEY", apiKey);
        r_apiDetails.set("CREATEDBY", createdByID);
        r_apiDetails.set("CREATEDDATE", crTimeLong);
        dataObj.addRow(r_apiDetails);
        dataObj = ResourcesUtil.getInstance().add(dataObj);
        return appID;
    }
}
