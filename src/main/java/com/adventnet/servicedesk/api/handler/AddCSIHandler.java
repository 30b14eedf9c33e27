/*
 * Adds CSI records for one business unit from a JSON array in the INPUT_DATA request parameter and
 * writes CSIUtil's result back as JSON. handleMethod requires a non-empty "business_unit" property
 * that resolves to a department. Any exception, including malformed JSON, becomes a BadURI error
 * response carrying the exception message.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.admin.util.CSIUtil;
import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.MethodHandler;

import java.io.BufferedReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddCSIHandler implements MethodHandler{
	Logger logger = Logger.getLogger(AddCSIHandler.class.getName());
	
	/**
	 * One shared instance serves every request, and the only instance field is the logger.
	 */
	private static com.adventnet.servicedesk.api.MethodHandler instance = new com.adventnet.servicedesk.api.handler.AddCSIHandler();
    
    public static com.adventnet.servicedesk.api.MethodHandler getInstance(){
        return instance;
    } 
   

	public void handleMethod(java.util.Map struct,javax.servlet.http.HttpServletRequest request,javax.servlet.http.HttpServletResponse response) 
	{
		String respFormat = (String)struct.get("resp-format");
		logger.log(Level.INFO,"Response Format : "+respFormat);
		

		Properties requestProp = com.adventnet.servicedesk.api.APIUtil.setRequestDetailsinProperty(request);
		if(requestProp.containsKey("business_unit"))
		{
			String departmentName = requestProp.getProperty("business_unit"); 
			Long departmentID = null;
			try 
			{
				if(departmentName != null && !departmentName.equals(""))
				{
					// INPUT_DATA is parsed before the department ID is checked for null, so
					// malformed JSON gives a parse error even when the business unit does not
					// exist.
					departmentID = com.adventnet.servicedesk.api.APIUtil.getDepartmentID(departmentName);
					String input_data = request.getParameter("INPUT_DATA");
					logger.log(Level.INFO,"Printing the input_data"+input_data);
					JSONArray jsonArray = new JSONArray(input_data);
					if(departmentID != null && !"".equals(departmentID))
					{
						// CSIUtil receives the department name, not the resolved ID; the ID serves
						// only to confirm that the department exists.
						JSONObject CSIdetails = CSIUtil.getInstance().addCSI(jsonArray,departmentName);
						logger.log(Level.INFO,"Printing the CSIdetails"+CSIdetails);
						// The response format is fixed to "json" here, whatever resp-format the
						// request asked for.
						com.adventnet.servicedesk.api.APIResponse.getInst().showCSIResponse(struct, request, response, CSIdetails, "json", "admin");
					}
					else
					{
						com.adventnet.servicedesk.api.APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
					}
				}
				else
				{
					com.adventnet.servicedesk.api.APIError.getInst(respFormat).NoSuchDepartmentError(struct, request, response, APIErrMsg.NoSuchDepartment());
				}
				
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Exception while adding CSI", e);
				com.adventnet.servicedesk.api.APIError.getInst(respFormat).BadURIErr(struct, request, response, "Unable to add CSI: " + e.getMessage());
			}
		}
		else
		{
			com.adventnet.servicedesk.api.APIError.getInst(respFormat).BadURIErr(struct, request, response, "Business Unit is not provided.");
		}
	}

	/**
	 * Reads the request body into one string, dropping line breaks.
	 */
	public String getPostData(HttpServletRequest request)throws Exception
	{
		StringBuilder buffer = new StringBuilder();
		// Under the servlet API, getReader throws IllegalStateException if getInputStream was
		// already used on this request, and it decodes the body with the request's character
		// encoding.
		BufferedReader reader = request.getReader();
		String line ;
		while((line=reader.readLine()) != null)
		{
			buffer.append(line);
		}
		String data = buffer.toString();
		return data;
	}
}
