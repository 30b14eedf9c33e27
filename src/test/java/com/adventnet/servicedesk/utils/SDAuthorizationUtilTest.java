/*
 * Checks SDAuthorizationUtil against users created once in the default business unit: a global
 * admin and a department admin, each given its role by a User_DepartmentRoles row, and a plain
 * requester. Calls reach the util with a proxied request whose session holds only the userID
 * attribute, as a login leaves it. isUserPermitted is asserted per user. changePWDPermissionCheck
 * returns normally when the change is allowed and must throw ServiceDeskException when it is not.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.ServiceDeskException;

import support.WebAppHarness;

/**
 * Permission answers: from the roles a user holds in the business unit of the session, and who
 * may change whose password.
 */
public class SDAuthorizationUtilTest {

    /**
     * Set once in createUsers and shared by every test, which only read them.
     */
    private static Long department;
    private static Long globalAdmin;
    private static Long departmentAdmin;
    private static Long requester;

    @BeforeClass
    public static void createUsers() throws Exception {
        // The harness is started first, before ServiceDeskUtil and DBUtilities are used.
        WebAppHarness.start();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        department = sdUtil.getDefaultDepartmentID();
        globalAdmin = userWithRole("authtest-global", "GlobalAdmin");
        departmentAdmin = userWithRole("authtest-deptadmin", "DepartmentAdmin");
        requester = sdUtil.addNewUser("authtest-requester", department);
    }

    /**
     * Adds the user to the department, then links that user's DEPARTMENTUSERID to the ROLE_ID of
     * the named AaaRole; setup fails unless the insert reports success.
     */
    private static Long userWithRole(String name, String role) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().addNewUser(name, department);
        DBUtilities db = DBUtilities.getInstance();
        Hashtable grant = new Hashtable();
        grant.put("DEPARTMENTUSERID", db.getResultObject("DepartmentUser",
                new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, QueryConstants.EQUAL), "DEPARTMENTUSERID"));
        grant.put("ROLEID", db.getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL), "ROLE_ID"));
        assertTrue(db.insertRecord("User_DepartmentRoles", grant));
        return userID;
    }

    /** A request whose session belongs to the user, as after login. */
    private static HttpServletRequest requestOf(Long userID) {
        Map<String, Object> sessionAttributes = new HashMap<String, Object>();
        sessionAttributes.put("userID", userID);
        // The session proxy serves get, set and remove of attributes from its own map. The request
        // proxy returns that same session from every getSession call and keeps a separate
        // attribute map.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class[] {HttpSession.class}, (proxy, method, args) -> attribute(sessionAttributes, method.getName(), args));
        Map<String, Object> requestAttributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getSession") ? session : attribute(requestAttributes, method.getName(), args));
    }

    /**
     * getAttribute returns the stored value; setAttribute and removeAttribute change the map and
     * return null, and so does every other method.
     */
    private static Object attribute(Map<String, Object> attributes, String method, Object[] args) {
        if (method.equals("getAttribute")) {
            return attributes.get(args[0]);
        }
        if (method.equals("setAttribute")) {
            attributes.put((String) args[0], args[1]);
        }
        if (method.equals("removeAttribute")) {
            attributes.remove(args[0]);
        }
        return null;
    }

    @Test
    public void permissionsComeFromTheRolesOfTheLoggedInUser() {
        SDAuthorizationUtil auth = SDAuthorizationUtil.getInstance();
        assertTrue(auth.isUserPermitted(requestOf(departmentAdmin), "DepartmentAdmin"));
        assertFalse(auth.isUserPermitted(requestOf(requester), "DepartmentAdmin"));
        // A session whose userID is null, as with no login, must be refused.
        assertFalse(auth.isUserPermitted(requestOf(null), "DepartmentAdmin"));
    }

    @Test
    public void onlyAGlobalAdministratorMayChangeTheGlobalAdministratorsPassword() throws Exception {
        SDAuthorizationUtil auth = SDAuthorizationUtil.getInstance();
        // Allowed: a requester changing his own password, a department admin changing a
        // requester's, and a global admin changing a department admin's.
        auth.changePWDPermissionCheck(requester, department, requestOf(requester));
        auth.changePWDPermissionCheck(requester, department, requestOf(departmentAdmin));
        auth.changePWDPermissionCheck(departmentAdmin, department, requestOf(globalAdmin));
        // Refused: a requester changing a department admin's password, and a department admin
        // changing the global admin's.
        assertRefused(departmentAdmin, requester);
        assertRefused(globalAdmin, departmentAdmin);
    }

    /**
     * The first argument is the user whose password changes and the second is the one logged in; a
     * normal return fails the test.
     */
    private static void assertRefused(Long userID, Long loggedInUserID) throws Exception {
        try {
            SDAuthorizationUtil.getInstance().changePWDPermissionCheck(userID, department, requestOf(loggedInUserID));
            fail("user " + loggedInUserID + " changed the password of user " + userID);
        } catch (ServiceDeskException refused) {
            // expected
        }
    }
}
