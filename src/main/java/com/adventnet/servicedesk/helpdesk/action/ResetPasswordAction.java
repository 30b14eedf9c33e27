/*
 * Drives the reset-password form for a login. When a loginID parameter is present, the AaaLogin
 * row is loaded, the caller's right to change that user's password is checked, and the stored
 * login name is put into the form. When the reset button was submitted, the login is found by the
 * form's name, checked the same way, and its password is changed. Depending on the department's
 * login-info notification setting, the new password is also mailed through sendMail. Success or
 * failure is reported as admin messages. Every path that does not throw ends at the
 * "showResetPwdForm" forward.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResetPasswordAction extends Action {

	private static Logger logger = Logger.getLogger(ResetPasswordAction.class.getName());
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			ChangePasswordForm roleForm = (ChangePasswordForm) form;
			// This is the name from the submitted form; the reset branch below uses this value,
			// not the one set on the form at the end of the loginID branch.
			String loginName = (String) roleForm.getLoginName();
			logger.log(Level.FINEST, "loginName : {0}", loginName);

			String newPwd = (String) roleForm.getNewPwd();
			logger.log(Level.FINEST, "newPwd received : {0}", newPwd != null);

			String resetPwdButton = (String) roleForm.getResetPwdButton();
			logger.log(Level.FINEST, "resetPwdButton : {0}", resetPwdButton);

			String loginID = request.getParameter("loginID");
			logger.log(Level.INFO, "The loginID passed for editing is {0}", loginID);

			Long userID = null;
			// The department id scopes both permission checks and the notification setting read
			// further down.
			Long departmentID = ServiceDeskUtil.getInstance().getDepartmentID(request);

			if (loginID != null)
			{
				// A non-numeric loginID makes new Long throw NumberFormatException, which leaves
				// execute uncaught.
				Criteria loginCrit = new Criteria(new Column("AaaLogin", "LOGIN_ID"),  new Long(loginID),QueryConstants.EQUAL);
				Row userRow = DataAccessUtil.getInstance().get("AaaLogin", loginCrit).getFirstRow("AaaLogin");
				userID = (Long) userRow.get("USER_ID");

				// Checking the Permission of the user!
				SDAuthorizationUtil.getInstance().changePWDPermissionCheck(userID, departmentID, request);

			String name = null;
			try 
			{
				// If NAME cannot be read, a failure message is added and name stays null, so the
				// form's login name is cleared.
				name = (String) userRow.get("NAME");
				logger.log(Level.FINEST, "Login Name is {0}", name);
			}
			catch (Exception e) 
			{
				AdminUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.nologinname"));
				logger.log(Level.SEVERE, "Exception while fetching the login name :", e);
			}
			roleForm.setLoginName(name);
		}

		// The reset branch runs whenever the button value is non-null, and it can run in the same
		// request as the loginID branch above.
		if (resetPwdButton != null)
		{
			String sendPwdMail = (String) roleForm.getSendPwdMail();
			// logID is only used to build the mail; sendMail resolves the user from it again.
			Long logID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL), "LOGIN_ID");
			logger.log(Level.INFO, "sendPwdMail : {0}", sendPwdMail);

			// Checking the Permission of the user whose password is reset!
			Long resetUserID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL), "USER_ID");
			// The permission check runs only when a login with this name exists.
			if (resetUserID != null)
			{
				SDAuthorizationUtil.getInstance().changePWDPermissionCheck(resetUserID, departmentID, request);
			}

			try
			{
				AuthenticationUtil.changePassword(loginName, "AdventNetSupportCenter", newPwd);
				// Three outcomes: notification enabled and mail sent gives the success message;
				// enabled but not sent gives the mail-error message; disabled gives the "intimate"
				// success message. Each message is formatted with loginName as {0}.
				if(NotificationStringParser.getInstance().isNotificationEnabled("EMail_Requester_On_Login_Info",departmentID))
				{
				    boolean mailSent = sendMail(logID, loginName, newPwd, departmentID);
				    if (mailSent)
					AdminUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.success"), loginName));
                    		    else
					AdminUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.mailerror"), loginName));
				}else{
					AdminUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.success.intimate"), loginName));
				}
				// closeWindow is set only after changePassword returned and the message was
				// chosen; any exception skips it, so the window stays open to show the failure.
				request.setAttribute("closeWindow", "true");
			}
			catch (PasswordException pe)
			{
				logger.log(Level.SEVERE, "Exception changing the password :", pe);
				// A PasswordException's own message is shown to the user unchanged.
				AdminUtil.addFailureMessage(request,  pe.getMessage());
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception changing the password :", e);
				// Because sendMail runs inside the same try, an exception from it also lands here,
				// after the password has already been changed.
				AdminUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.defaulterror"));
			}

		}

		return mapping.findForward("showResetPwdForm");
	}

    /**
     * Looks up USER_ID from the login id, then the user's email and FIRST_NAME. It packs these,
     * the login name, the new password and the department into a map for mailRequesterOnLoginInfo,
     * whose boolean is returned as the result.
     */
    private boolean sendMail(Long loginID, String loginName, String newPwd, Long departmentID) throws Exception {

        Long userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL), "USER_ID");
		logger.log(Level.INFO, "userID of the person to whom the pwd reset notification is going to be sent to is {0}", userID);

        String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(userID);
		logger.log(Level.INFO, "emailID of the person to whom the pwd reset notification is going to be sent to is {0}", toAddress);

        String email = ServiceDeskUtil.getInstance().getUserEMailID(userID);
		Criteria c = new Criteria(new Column("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
        // The "fullName" entry is filled from FIRST_NAME only.
        String fullName = (String) DBUtilities.getInstance().getResultObject("AaaUser", c, "FIRST_NAME");

        HashMap ht = new HashMap();
        ht.put("userID", userID);
        ht.put("email", email);
        ht.put("userName", loginName);
        ht.put("userPwd", newPwd);
        ht.put("fullName", fullName);
        ht.put("departmentID", departmentID);

        return NotificationStringParser.getInstance().mailRequesterOnLoginInfo(ht);
    }
}
