/*
 * Serves the API call that lists the products of an account named by the "account" request
 * parameter. It resolves the account by numeric ID or by name, then checks that it belongs to one
 * of the caller's departments. Next it checks the caller's ViewAccounts permission over those
 * departments and writes either the product list or a "no products" success message. A missing
 * account gives a bad-URI error.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetProductHandler implements MethodHandler{

	Logger logger = Logger.getLogger(GetProductHandler.class.getName());

	/**
	 * Shared singleton; all request state lives in locals of handleMethod.
	 */
	private static MethodHandler instance = new GetProductHandler();

	public static MethodHandler getInstance() {
		return instance;
	}

	@Override
	public void handleMethod(Map struct, HttpServletRequest request,
			HttpServletResponse response) {

		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO, "respFormat " + respFormat);

		String account = request.getParameter("account");
		// Read straight from the request and passed through getUTFString before any lookup.
		account = APIUtil.getUTFString(account);
		logger.log(Level.INFO, "account " + account);

		Long userID = (Long)struct.get("userID");
		Vector departmentIDs = (Vector)struct.get("departmentIDs");

		// Caller's allowed departments as an array, needed by the membership and permission
		// checks.
		Long[] deptids = new Long[departmentIDs.size()];
	    departmentIDs.toArray(deptids);

		if(account != null && !"".equals(account.trim()))
		{

			try{

				Long accID = null;
				Vector productVector = new Vector();
				try
				{
					// A numeric value is checked as an account ID; a non-numeric one throws and is
					// looked up by checkAccount instead. A null from either path means the account
					// is unknown.
					accID = new Long(account);
					accID = APIUtil.checkAccountID(accID) ;
				}catch (Exception e) {
					accID = APIUtil.checkAccount(account) ;
				}

				if(accID == null)
	    		{
	    			APIError.getInst(respFormat).NoSuchAccountError(struct, request, response, APIErrMsg.NoSuchAccount(account));
	   		    	return;
	    		}

	        	// An account outside the caller's departments gets the same "no such account"
	        	// error as an unknown one.
	        	if(!APIUtil.checkAccountINDept(accID,deptids))
	        	{
	        		APIError.getInst(respFormat).NoSuchAccountError(struct, request, response, APIErrMsg.NoSuchAccount(account));
	        		return;
	        	}else
	        	{
		        	if(!APIUtil.isUserPermitted(userID, deptids, "ViewAccounts"))
		        	{
						logger.log(Level.INFO, "User does not have permission to view account, products " );

		            	APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response,APIErrMsg.PermissionDenied());
		            	return;
		        	}

	        		productVector = APIUtil.fetchAccountProductDetails(accID);

		        	// An empty product list is answered as a success message, not an error.
		        	if(productVector.size() > 0)
		        	{
		        		APIResponse.getInst().ShowProducts(struct, request, response,productVector, respFormat);
		        	    return;
		        	}else{
		        		APIResponse.getInst().ShowSuccessMessage(struct, request, response,respFormat,APIErrMsg.NoSuchProductForParam());
		        	    return;
		        	}

	        	}
			}catch (Exception e) {
				e.printStackTrace();
				APIError.getInst(respFormat).DBErr(struct, request, response,APIErrMsg.GenErr());
				return;
			}

		}else
		{
			logger.log(Level.INFO, "No Product parameter are present" );

			APIError.getInst(respFormat).BadURIErr(struct, request, response,APIErrMsg.BadURIErrMsg());
			return;
		}

	}

}
