/*
 * Answers account lookups for API callers. It first resolves an optional business-unit name,
 * checks it against the caller's department list and narrows that list to it. The list is then
 * filtered to departments where the user holds the ViewAccounts role, after which the action
 * chooses a path: accounts of a named view, sub-accounts of one account, or by default a lookup by
 * id, name or name prefix. Every path turns count and countFrom into a Range and fetches a JSON
 * object whose "account" array is either shown or, when empty, replaced by a no-such-account
 * success message. The caller's department Vector taken from struct is modified in place when a
 * business unit is given.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetAccountHandler implements MethodHandler {
	
	Logger logger = Logger.getLogger(GetAccountHandler.class.getName());
	
	private static MethodHandler instance = new GetAccountHandler();

	    public static MethodHandler getInstance() {
	        return instance;
	    }
	    
	@Override
	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response)
		{
		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO,"respFormat "+respFormat);
		Long userID = (Long) struct.get("userID");
		logger.log(Level.INFO,"userID "+userID);
		String operation = (String) struct.get("action");
		logger.log(Level.INFO,"operation "+operation);
		
		Properties prop = APIUtil.setRequestDetailsinProperty(request);

		String accountID = (String) prop.get("id");
		logger.log(Level.INFO,"accountID "+accountID);
		String account = (String) prop.get("account");
		logger.log(Level.INFO,"account "+account);
		String startsWith = (String) prop.get("startsWith");
		logger.log(Level.INFO,"startsWith "+startsWith);
		String departmentName = (String) prop.get("businessUnit");
		logger.log(Level.INFO,"departmentName "+departmentName);
		
		String count = (String) prop.get("count");
		String countFrom = (String) prop.get("countFrom");
		try
		{
			Long departmentID = null;
			// An unknown name returns null here and is handled below; only a thrown lookup error
			// produces the general DB error.
			if(departmentName != null && !"".equals(departmentName.trim()))
			{
				try
				{
					departmentID = APIUtil.getDepartmentID(departmentName.trim());
				}
				catch(Exception e)
				{
					e.printStackTrace();
					APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
					return;
				}
			}
			logger.log(Level.INFO,"departmentID "+departmentID);
			Vector departmentIDs = (Vector) struct.get("departmentIDs");
			// The order matters: a resolved unit outside the caller's list is a permission error,
			// an unresolved name is a no-such-unit error, and only a permitted unit narrows the
			// list; departmentIDs must be non-null once a unit resolves, or the resulting
			// exception ends in the general error.
			if(departmentID !=null && !departmentIDs.contains(departmentID))
			{
				logger.log(Level.INFO,"No permission to access this BU ");
				APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.DepartmentGetPermissionDenied(departmentName));
				return; 
			}
			else if(departmentName != null && !"".equals(departmentName.trim()) && departmentID==null)
			{
				logger.log(Level.INFO,"No such BU ");
				APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
				return; 
			}
			else if(departmentID != null)
			{
				// Narrowing empties and refills the Vector stored in struct, so anything reading
				// struct's "departmentIDs" later sees only this one department.
				departmentIDs.removeAllElements();
				departmentIDs.addElement(departmentID);
			}
			
			
			// A null or empty result means the user may view accounts in none of the requested
			// departments, so the request is denied.
			departmentIDs = APIUtil.getDepartmentsForRole(userID,"ViewAccounts",departmentIDs);
			if(departmentIDs==null || departmentIDs.size() <=0 )
			{
				logger.log(Level.INFO,"User does not have permission to view accounts  in any businessunits ");
				APIError.getInst(respFormat).PermissionDeniedErr(struct, request, response, APIErrMsg.PermissionDenied());
				return;
			}
			
			if("getAccountsByView".equals(operation))
			{

				// Without a business unit the first permitted department is used.
				departmentID = departmentID != null ? departmentID : (Long)departmentIDs.get(0);
				String viewName = (String) prop.get("viewName");
				logger.log(Level.INFO,"viewName "+viewName);
				String searchText = (String) prop.get("search");
				logger.log(Level.INFO,"searchText "+searchText);


				String selectColumns = (String) prop.get("selectColumns");
				logger.log(Level.INFO,"selectColumns "+selectColumns);
				if(selectColumns==null || "".equals(selectColumns.trim()))
				{
					selectColumns = "Account(accountName,phone,email,timeZone,accountManager,status,solutionTopic)";
				}
				Vector columns = new Vector();

				if(selectColumns != null && !"".equals(selectColumns.trim()) )
				{
					// strip the leading "Account(" and the trailing ")"
					selectColumns = selectColumns.substring(8,selectColumns.length()-1);
					// The value is expected as "Account(a,b,...)": "Account(accountName,phone)"
					// becomes "accountName,phone" and then the Vector [accountName, phone]; a
					// string shorter than nine characters makes substring throw, which the outer
					// catch reports as the general error.
					columns = StringUtil.getInstance().makeVectorUsingSplit(selectColumns, ",");
				}

				// A missing or blank view name falls back to "All_Accounts".
				viewName  = viewName != null && !"".equals(viewName.trim()) ? viewName : "All_Accounts";

				Range range=null;

				range= APIUtil.getRangeFromCount(count, countFrom);

				JSONObject accJson = APIUtil.fetchAccountDetailsForView(viewName,userID,departmentID,range,columns,searchText,startsWith);
				if(accJson!=null && accJson.getJSONArray("account").length() >0)
				{
					APIResponse.getInst().showMouduleOutput(struct, request, response, accJson, respFormat, "account");
				}
				else
				{
					APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat,APIErrMsg.NoSuchAccountForParam());
				}	
				return;	
			}
			if("getSubAccounts".equals(operation))
			{
				Long accID = null;
				departmentID = departmentID != null ? departmentID : (Long)departmentIDs.get(0);
				
				// A numeric id takes precedence over an account name; when neither is given accID
				// stays null and the no-such-account error below reports a null name.
				if(accountID!=null && !"".equals(accountID.trim()))
				{
					try
					{
						accID = new Long(accountID);
					}
					catch(Exception e)
					{
						
						logger.log(Level.INFO,"accountID is not a number");
						APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("id","Long"));
						return;
					}
				}
				else if(account!=null && !"".equals(account.trim()))
				{
					accID = APIUtil.checkAccount(account);
				}
				if(accID==null)
				{	
					logger.log(Level.INFO,"no such account {0} ",account);
					APIError.getInst(respFormat).NoSuchAccountError(struct, request, response, APIErrMsg.NoSuchAccount(account));
					return;
				}
				// The departments the account is linked to decide which department the sub-account
				// query runs in.
				Criteria accCrit = new Criteria(new Column("Department_Account","ACCOUNTID"),accID,QueryConstants.EQUAL);
				Vector accDeptIDs = DBUtilities.getInstance().getResultVector("Department_Account",accCrit,"DEPARTMENTID");
				// If the account is linked to exactly one department and the caller may use it,
				// that department replaces the default chosen above.
				if(accDeptIDs!=null && accDeptIDs.size()==1 && departmentIDs.contains(accDeptIDs.get(0)))
				{
					departmentID = (Long)accDeptIDs.get(0);
				}
				// Example: an account linked to departments 5 and 7 while the chosen department is
				// 3 is rejected; the message names departmentName, which is null when no business
				// unit was given.
				if(accDeptIDs!=null && !accDeptIDs.contains(departmentID))
				{
					APIError.getInst(respFormat).UnSupportedOpErr(struct, request, response, "Account is not available in the business unit ["+departmentName+"]");
					return;
				}	
				
				String selectColumns = (String) prop.get("selectColumns");
				logger.log(Level.INFO,"selectColumns "+selectColumns);
				if(selectColumns==null || "".equals(selectColumns.trim()))
				{
					selectColumns = "Account(accountName,phone,email,timeZone,status)";
				}
				Vector columns = new Vector();

				if(selectColumns != null && !"".equals(selectColumns.trim()) )
				{
					// strip the leading "Account(" and the trailing ")"
					selectColumns = selectColumns.substring(8,selectColumns.length()-1);
					columns = StringUtil.getInstance().makeVectorUsingSplit(selectColumns, ",");
				}
				String searchText = (String) prop.get("search");
				logger.log(Level.INFO,"searchText "+searchText);

				Range range=null;
				range= APIUtil.getRangeFromCount(count, countFrom);
				// accID goes in the second argument with null in the first, the reverse of the
				// sub-account call in the default path below.
				JSONObject accJson = APIUtil.fetchSubAccounts(null,accID,userID,departmentID,range,columns,searchText,startsWith);
				if(accJson!=null && accJson.getJSONArray("account").length() >0)
				{
					APIResponse.getInst().showMouduleOutput(struct, request, response, accJson, respFormat, "account");
				}
				else
				{
					APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat,APIErrMsg.NoSuchAccountForParam());
				}
				return;
			}
			
			// The default path needs at least one of id, account or startsWith; otherwise the
			// request is a bad URI.
			Boolean isParamPresent = false; 
			if(accountID!=null && !"".equals(accountID.trim()) )
			{
				isParamPresent = true;
			}
			if(account!=null && !"".equals(account.trim()) )
			{
				isParamPresent = true;
			}
			if(startsWith!=null && !"".equals(startsWith.trim()) )
			{
				isParamPresent = true;
			}
			if(!isParamPresent) 
			{
				logger.log(Level.INFO,"No Contact parameter are present");
				APIError.getInst(respFormat).BadURIErr(struct, request, response, APIErrMsg.BadURIErrMsg());
				return;
			}
			Long accID = null;
			// The base criteria limit results to the permitted departments; later filters are
			// and-ed onto it.
			Criteria crit = new Criteria(new Column("dep_acc","DEPARTMENTID"),departmentIDs.toArray(),QueryConstants.IN);
			// Only one filter applies, in the order id, then account name, then prefix, so
			// startsWith is ignored whenever an id or name is present.
			if(accountID!=null && !"".equals(accountID.trim()))
			{
				try
				{
					accID = new Long(accountID);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					APIError.getInst(respFormat).WrongTypeErr(struct, request, response, APIErrMsg.WrongType("id","Long"));
					return;
				}
			}
			else if(account!=null && !"".equals(account.trim()))
			{
				accID = APIUtil.checkAccount(account);
				if(accID==null)
				{	
					APIError.getInst(respFormat).NoSuchAccountError(struct, request, response, APIErrMsg.NoSuchAccount(account));
					return;
				}
			}
			else if(startsWith!=null && !"".equals(startsWith.trim()))
			{
				// A prefix such as "Ac" becomes the LIKE pattern "Ac*" on the organisation name.
				String keyword = startsWith+"*";
				crit = crit.and(new Criteria(new Column("org","NAME"),keyword,QueryConstants.LIKE,false));
			}
			boolean isSubAcc = false;
			if(accID !=null)
			{
				// isSubAccount returns a parent id or null; a non-null value sends the lookup down
				// the sub-account path.
				Long parentAcc = CustomersUtil.getInstance().isSubAccount(accID);
				isSubAcc = parentAcc!=null ? true:false;
				crit = crit.and(new Criteria(new Column("org","ORG_ID"),accID,QueryConstants.EQUAL));
			}
			
			Range range=null;
			range= APIUtil.getRangeFromCount(count, countFrom);
			JSONObject accJson = new JSONObject();
			// The department criteria built above are used only by fetchAccountDetails; the
			// sub-account path instead passes departmentID, which is null when no business unit
			// was given.
			if(!isSubAcc)
			{
				accJson = APIUtil.fetchAccountDetails(crit,range);
			}
			else
			{
				accJson = APIUtil.fetchSubAccounts(accID,null,userID,departmentID,range,null,null,startsWith);
			}
			
			

			if(accJson!=null && accJson.getJSONArray("account").length() >0)
			{
				APIResponse.getInst().showMouduleOutput(struct, request, response, accJson, respFormat, "account");
			}
			else
			{
				APIResponse.getInst().ShowSuccessMessage(struct, request, response, respFormat,APIErrMsg.NoSuchAccountForParam());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any uncaught exception in the lookup, including JSON access on a result without an
			// "account" array, is answered with the general DB error.
			APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
		}
	}
	
	
}
