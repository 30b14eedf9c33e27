/*
 * Returns the CSI data for one business unit named by the "business_unit" request parameter. The
 * name is resolved to a department ID, turned back into a department name through ServiceDeskUtil,
 * and that name is passed to CSIUtil.getCSI. The result is always written as JSON through
 * showCSIResponse. A missing parameter gives a bad-URI error, while a blank or unknown unit gives
 * a no-such-department error.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.admin.util.CSIUtil;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCSIHandler implements MethodHandler {
	
	Logger logger = Logger.getLogger(GetCSIHandler.class.getName());
	
	private static MethodHandler instance = new GetCSIHandler();

	public static MethodHandler getInstance() {
		return instance;
	}

	@Override
	public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response)
	{
		String respFormat = (String) struct.get("resp-format");
		logger.log(Level.INFO,"Response Format : "+ respFormat);
		Properties requestProp = APIUtil.setRequestDetailsinProperty(request);
		logger.log(Level.INFO,"Printing the requestProp from GetCSIHandler"+ requestProp);
		
		// containsKey separates an absent parameter, which is a bad URI, from one that is present
		// but empty, which is treated as an unknown unit.
		if(requestProp.containsKey("business_unit")){
			
			String departmentName = requestProp.getProperty("business_unit");
			Long departmentID=null;
			
			try {
				if(departmentName==null || departmentName.equals("")){  
					APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
					return;
				}
				departmentID = APIUtil.getDepartmentID(departmentName);
				if(departmentID !=null) {
					// The output format is fixed to "json" here, whatever respFormat the caller
					// requested.
					APIResponse.getInst().showCSIResponse(struct, request, response,CSIUtil.getInstance().getCSI(ServiceDeskUtil.getInstance().getDepartmentName(departmentID)),"json","admin");
					return;
				}
				APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
				return;
				
			}
			catch (Exception e) {
				// An exception is only printed, so in that case no response body is written.
				e.printStackTrace();
			}
			
			
		}else{
			
			APIError.getInst(respFormat).BadURIErr(struct, request, response, "Business Unit is not provided.");
			
		}
		
	}
		
}
