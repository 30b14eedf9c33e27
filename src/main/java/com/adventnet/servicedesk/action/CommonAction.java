package com.adventnet.servicedesk.action;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Base of the actions that first call super.execute and then read the logged-in user from the
 * session: it puts there the user's id, login name, type ("Technician" or "Requester"), role
 * names in the business unit of the session ("departmentRoleName") and in any unit ("roleName").
 * With no logged-in user it throws, which the subclasses catch to serve visitors of the portal.
 */
public class CommonAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (sdUtil.getUserId() == null) {
            throw new ServiceDeskException("No user is logged in");
        }
        sdUtil.getUserCredentials(request);
        sdUtil.setRolesInSession(request);
        ArrayList roleNames = new ArrayList();
        for (Object roles : sdUtil.getALLBURolesFromSession(request).values()) {
            for (Object role : (Collection) roles) {
                if (!roleNames.contains(role)) {
                    roleNames.add(role);
                }
            }
        }
        request.getSession().setAttribute("roleName", roleNames);
        return null;
    }
}
