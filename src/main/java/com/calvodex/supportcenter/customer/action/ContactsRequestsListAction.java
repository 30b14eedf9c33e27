/*
 * Struts action that guards the contact requests list page. A user without the ViewRequests
 * permission gets the AuthError forward. Otherwise the reqID parameter is copied into a request
 * attribute and the viewPage forward is returned.
 */
package com.calvodex.supportcenter.customer.action;

import com.adventnet.servicedesk.utils.SDAuthorizationUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ContactsRequestsListAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if(!SDAuthorizationUtil.getInstance().isUserPermitted(request,"ViewRequests")) {
			return mapping.findForward("AuthError");
		}
		request.setAttribute("reqID", request.getParameter("reqID"));
		return mapping.findForward("viewPage");
	}
}
