package com.adventnet.servicedesk.utils;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.servicedesk.ServiceDeskException;

/**
 * Permission answers for the logged-in user, from the user's roles and the roles they imply.
 */
public class SDAuthorizationUtil {

    private static final Logger LOGGER = Logger.getLogger(SDAuthorizationUtil.class.getName());

    private static final SDAuthorizationUtil INSTANCE = new SDAuthorizationUtil();

    private SDAuthorizationUtil() {
    }

    public static SDAuthorizationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the permission is among the logged-in user's role names in the business unit of the
     * session; false when no user is logged in or the roles cannot be read.
     */
    public boolean isUserPermitted(HttpServletRequest request, String permission) {
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            Long userID = sdUtil.getLoggedInUserID(request);
            return userID != null
                    && sdUtil.getUserRoleVectorFromSession(request, sdUtil.getDepartmentID(request), userID).contains(permission);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Roles of the logged-in user could not be read", e);
            return false;
        }
    }

    /**
     * Throws unless the logged-in user may change the password of userID: users may change their
     * own; a global administrator may change anyone's; other administrators, and those who may
     * modify accounts, may change the password of anyone who is not a global administrator.
     */
    public void changePWDPermissionCheck(Long userID, Long departmentID, HttpServletRequest request) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long loggedInUserID = sdUtil.getLoggedInUserID(request);
        if (userID.equals(loggedInUserID)) {
            return;
        }
        Collection ownRoles = sdUtil.getUserRolesAndSubRoles(loggedInUserID, departmentID);
        if (ownRoles.contains("GlobalAdmin")) {
            return;
        }
        boolean mayChangeOthers = ownRoles.contains("SDAdmin") || ownRoles.contains("DepartmentAdmin")
                || ownRoles.contains("ModifyAccounts");
        if (!mayChangeOthers || sdUtil.getUserRolesAndSubRoles(userID, departmentID).contains("GlobalAdmin")) {
            throw new ServiceDeskException("User " + loggedInUserID + " may not change the password of user " + userID);
        }
    }
}
