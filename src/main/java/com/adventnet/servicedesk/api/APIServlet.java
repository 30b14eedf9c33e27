/*
 * Serves the REST-style API by resolving each request URI through URITree, then checking in order
 * that the API is available, that the URI reached a handler and that GET is not used for a
 * POST-only action. The AUTH action is answered here from the username, password and optional
 * domain parameters. Every other action needs an apikey parameter or a logged-in session, at least
 * one active support-rep department and, if a businessUnit is named, access to it. Each failed
 * check writes its error through APIError and returns, so later checks never see a rejected
 * request. On success the Visitor's attributes, with userID and departmentIDs added, go to the
 * matched MethodHandler.
 */
package com.adventnet.servicedesk.api;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIServlet extends HttpServlet {
	Logger logger = Logger.getLogger(APIServlet.class.getName());

	/**
	 * GET and POST share one pipeline; the flag only matters for rejecting GET on POST-only
	 * actions.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.log(Level.INFO, "Inside doGet");
		process(req, resp, true);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.log(Level.INFO, "Inside doPost");
		process(req, resp, false);
	}

	// PUT & DELETE are rejected as unsupported operations
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.log(Level.INFO, "Inside doPut");
		// The URI is never traversed for this verb, so the error is built without a response
		// format.
		APIError.getInst().UnSupportedOpErr(null, req, resp, "Http PUT method is not supported");
		return;
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		logger.log(Level.INFO, "Inside doDelete");
		APIError.getInst().UnSupportedOpErr(null, req, resp, "Http DELETE method is not supported");
		return;
	}

	/**
	 * isGet is true only when called from doGet; req and resp are handed on to APIError,
	 * APIResponse or the handler, which write the reply.
	 */
	private void process(HttpServletRequest req, HttpServletResponse resp, boolean isGet)
			throws ServletException, IOException {
		logger.log(Level.INFO, "Inside process");
		// Matching stores resp-format and action in visitor.attributes as a side effect, so both
		// are read from there; respFormat stays null when the walk stopped before the format
		// segment, e.g. /api/csv/getRequest.
		URITree.Visitor visitor = URITree.traverse(req.getRequestURI());
		String respFormat = (String) visitor.attributes.get("resp-format");
		logger.log(Level.INFO, "respFormat " + respFormat);
		String isFromApp = req.getHeader("scpnativeapp");
		logger.log(Level.INFO, "isFromApp " + isFromApp);
		// && binds tighter than ||, so the API counts as available when the header is exactly
		// "true" or a session user exists, and only otherwise does the API module flag decide. An
		// exception from either lookup leaves this false and the request is refused as not
		// available.
		boolean isSupportCenterAPIEnabled = false;
		try {
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			if (isFromApp != null && !"".equals(isFromApp) && "true".equals(isFromApp) || userID != null) {
				isSupportCenterAPIEnabled = true;
			} else {
				isSupportCenterAPIEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("API");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isSupportCenterAPIEnabled) {
			logger.log(Level.INFO, "API Module not enabled");
			// This runs before the json default below, so the error format may still be null here.
			APIError.getInst(respFormat).APINotAvailableErr(null, req, resp, APIErrMsg.APINotAvailable());
			return;
		}
		// The default only affects the error paths: with an OK status the format segment has
		// matched, so the attributes given to the handler already hold resp-format.
		if (respFormat == null) {
			respFormat = "json";
		}
		logger.log(Level.INFO, "respFormat " + respFormat);
		// NOT_IN_TREE and NO_HANDLER both end here, e.g. /api/json stops at the format node, which
		// has no handler.
		if (visitor.getStatus() != URITree.Visitor.OK) {
			logger.log(Level.INFO, "If Status is not OK");
			APIError.getInst(respFormat).BadURIErr(null, req, resp, APIErrMsg.BadURIErrMsg());
			return;
		}
		// The flag comes from the last matched node; POST is accepted for every action.
		if (isGet && visitor.isPostOnly()) {
			logger.log(Level.INFO, "Action requires Http POST method");
			APIError.getInst(respFormat).UnSupportedOpErr(null, req, resp,
					"Http GET method is not supported for this operation");
			return;
		}
		String action = (String) visitor.attributes.get("action");
		logger.log(Level.INFO, "action value :: " + action);

		// AUTH is answered here and returns before dispatch; its node is POST-only, so a GET was
		// already refused. The comparison is case-sensitive against the segment as typed in the
		// URI.
		if ("AUTH".equals(action)) {
			String userName = req.getParameter("username");
			String passwd = req.getParameter("password");
			String domain = req.getParameter("domain");
			try {
				// Without a domain the name and password go to PAM.authenticate; with one, the
				// password is checked against that domain for the mapped AD login.
				if (domain == null || "".equals(domain)) {
					PAM.authenticate(userName, passwd, "AdventNetSupportCenter", req);
				} else {
					// The AD login comes from the AaaLogin row whose NAME equals the user name; if
					// none is found the domain check is never attempted.
					Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
					String adLoginName = LoginUtil.getInstance().getADUser(crit, new String[] { userName });
					byte[] password = AuthUtil.getBytes(passwd);
					if (adLoginName == null) {
						APIError.getInst(respFormat).AuthFailureErr(null, req, resp, "User not available in domain");
						return;
					}
					boolean isAuthenticated = LoginUtil.getInstance().getNativeAuthForAD(password,
							new String[] { domain, adLoginName });
					if (!isAuthenticated) {
						APIError.getInst(respFormat).AuthFailureErr(null, req, resp,
								"Username and/or password provided is wrong");
						return;
					}
				}
			} catch (Exception ee) {
				// Every exception, FailedLoginException or not, produces the same
				// wrong-credentials error.
				if (ee.getClass().getName().indexOf("FailedLoginException") != -1) {
					APIError.getInst(respFormat).AuthFailureErr(null, req, resp,
							"Username and/or password provided is wrong");
					return;
				} else {
					APIError.getInst(respFormat).AuthFailureErr(null, req, resp,
							"Username and/or password provided is wrong");
					return;
				}
			}
			// Reached only after authentication succeeded; the map from APIUtil carries
			// SupportRepKey and SupportRepID, and buildNumber is added before sending.
			try {
				Vector resVector = new Vector();
				HashMap responseHash = APIUtil.authenticateUserAndPopulateRoles(userName, isFromApp);
				String srepKey = (String) responseHash.get("SupportRepKey"); // No I18N
				String srepid = (String) responseHash.get("SupportRepID"); // No I18N
				String bNum = SDDataManager.getInstance().getBuildNumber();
				responseHash.put("buildNumber", bNum); // No I18N
				// For native app callers the rep must have an active department, otherwise
				// PermissionDeniedErr; a missing key is then created and put in the response. new
				// Long(srepid) throws NumberFormatException when SupportRepID is absent, which the
				// catch turns into a general error.
				if (isFromApp != null && !"".equals(isFromApp) && "true".equals(isFromApp)) {
					Vector departmentIDs = APIUtil.getSrepActiveDepartments(new Long(srepid));
					if (departmentIDs != null && departmentIDs.size() > 0) {
						if (srepKey == null && (departmentIDs != null && departmentIDs.size() >= 1)) {
							srepKey = APIUtil.addAPIKey(srepid);
							if (srepKey != null) {
								responseHash.put("SupportRepKey", srepKey); // No I18N
							}
						}
					} else {
						APIError.getInst(respFormat).PermissionDeniedErr(visitor.attributes, req, resp,
								"Permission Denied. Contacts are not allowed to use iPhone Application");
						return;
					}
				}
				// ShowAuthDetails receives a one-element Vector holding the response map.
				resVector.add(responseHash);
				APIResponse.getInst().ShowAuthDetails(null, req, resp, resVector, respFormat);
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(null, req, resp, APIErrMsg.GenErr());
			}
			return;
		}

		String apikey = null;
		try {
			apikey = req.getParameter("apikey");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception message " + e.getMessage());
			APIError.getInst(respFormat).DBErr(null, req, resp, e.getMessage());
			return;
		}
		Long userID = null;
		// An absent or empty apikey falls back to the session user; a present key is validated on
		// its own, even if a session exists.
		if (apikey == null || apikey.equals("")) {
			try {
				userID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(null, req, resp, APIErrMsg.GenErr());
				return;
			}
			if (userID == null) {
				APIError.getInst(respFormat).WrongAPIKeyErr(null, req, resp, APIErrMsg.WrongApiKey(null));
				return;
			}
		} else {
			try {
				userID = APIUtil.validateAPIKey(apikey);
			} catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(null, req, resp, APIErrMsg.GenErr());
				return;
			}
		}
		// Only the apikey branch can still arrive here with a null user, and the error echoes the
		// key that was sent.
		if (userID == null) {
			logger.log(Level.INFO, "Invalid API Key");
			APIError.getInst(respFormat).WrongAPIKeyErr(null, req, resp, APIErrMsg.WrongApiKey(apikey));
			return;
		}
		try {
			// action is non-null because an OK status means an action node matched and stored it;
			// the substring test is case-sensitive, e.g. getProduct needs the Product module
			// enabled.
			int productindex = action.indexOf("Product");
			if (productindex != -1) {
				boolean isProductEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Product");
				if (!isProductEnabled) {
					logger.log(Level.INFO, "Product Module not enabled");
					APIError.getInst(respFormat).ProductNotAvailableErr(null, req, resp,
							APIErrMsg.ProductNotAvailable());
					return;
				}
			}
			// The caller must hold the support-rep role in at least one active department.
			Vector departmentIDs = APIUtil.getSrepActiveDepartments(userID);
			if (departmentIDs == null || departmentIDs.size() < 1) {
				logger.log(Level.INFO, "User does not have any departments with support rep role");
				APIError.getInst(respFormat).PermissionDeniedErr(null, req, resp, APIErrMsg.PermissionDenied());
				return;
			}
			String departmentName = req.getParameter("businessUnit");
			// Checked for every action but search; a blank or whitespace-only value counts as
			// absent. The trimmed name is looked up, then once more after conversion by
			// APIUtil.getUTFString.
			if (!"search".equals(action) && departmentName != null && !(departmentName.trim().equals(""))) {
				Long departmentID = APIUtil.getDepartmentID(departmentName.trim());
				if (departmentID == null) {
					departmentName = APIUtil.getUTFString(departmentName);
					departmentID = APIUtil.getDepartmentID(departmentName.trim());
				}
				if (departmentID == null) {
					APIError.getInst(respFormat).NoSuchDepartmentError(null, req, resp,
							APIErrMsg.NoSuchDepartment());
					return;
				}

				// This only validates access: departmentIDs passed on stays the user's full list,
				// not the one named.
				if (departmentID != null && !departmentIDs.contains(departmentID)) {
					APIError.getInst(respFormat).UnSupportedOpErr(null, req, resp,
							APIErrMsg.DepartmentPermissionDenied(departmentName));
					return;
				}
			}
			logger.log(Level.INFO, "departmentIDs value :: " + departmentIDs); // No I18N
			// Handlers read these entries alongside resp-format, action and the matched node's own
			// name key.
			visitor.attributes.put("departmentIDs", departmentIDs); // No I18N
			visitor.attributes.put("userID", userID); // No I18N

		} catch (Exception e) {
			// Any failure in the product, department or business-unit checks becomes a general DB
			// error.
			e.printStackTrace();
			APIError.getInst(respFormat).DBErr(null, req, resp, APIErrMsg.GenErr());
			return;
		}

		// Dispatch happens only after every check passed; no try wraps this call, so unchecked
		// exceptions from the handler propagate to the container.
		visitor.getHandler().handleMethod(visitor.attributes, req, resp);

	}
}
