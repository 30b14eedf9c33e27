/*
 * Runs a keyword search over one or more named modules, limited to business units, and returns
 * matching ids grouped by module. handleMethod checks the modules and searchText parameters, turns
 * the optional comma-separated businessUnit names into department IDs, or uses the caller's
 * department list when that parameter is absent, and reads a result count. For each module it
 * keeps the departments where the user holds that module's search role, calls SearchFiles.search,
 * and adds id and "Business Unit" pairs to one JSON object. The private helpers map module names,
 * collect unknown names and build comma-joined error messages.
 */
package com.adventnet.servicedesk.api.handler;

import com.adventnet.servicedesk.api.APIErrMsg;
import com.adventnet.servicedesk.api.APIError;
import com.adventnet.servicedesk.api.APIResponse;
import com.adventnet.servicedesk.api.APIUtil;
import com.adventnet.servicedesk.api.MethodHandler;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.lucene.util.SearchFiles;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchModuleHandler implements MethodHandler
{

    Logger logger = Logger.getLogger(SearchModuleHandler.class.getName());
	
    private static MethodHandler instance = new SearchModuleHandler();
    private SolutionUtil solUtil = null;
	
    public static MethodHandler getInstance()
    {
	return instance;
    }
    
    public void handleMethod(Map struct, HttpServletRequest request, HttpServletResponse response)
    {
	String respFormat = (String) struct.get("resp-format");
	logger.log(Level.INFO, "respFormat::::::" + respFormat);
			
	Long userID = (Long) struct.get("userID");
	logger.log(Level.INFO, "userID:::::" + userID);
	
// Support Rep active business units list
	Vector supportRepActiveBUs = (Vector) struct.get("departmentIDs");
	logger.log(Level.INFO, "departmentIDs " + supportRepActiveBUs);
	
// get the modules	
    String modules = request.getParameter("modules");
    modules = APIUtil.getUTFString(modules);

			
	String selectModules[] = null;
	
	String searchText = request.getParameter("searchText");
	searchText = APIUtil.getUTFString(searchText);
	logger.log(Level.INFO, "searchText:::::" + searchText);
		
	// A missing or empty modules parameter is rejected through NoSuchRequestError with a fixed
	// message.
	if("".equals(modules) || modules == null)
	{
		String noModuleResponse = "No modules present,please provide a module";
		APIError.getInst(respFormat).NoSuchRequestError(struct, request, response,noModuleResponse);
		return;
	}
	else
	{
		if(!"".equals(modules) && modules != null)
		{
			// For example "request,contact" gives two entries. Spaces are kept, so " contact"
			// matches no module and is reported as unknown.
			selectModules = modules.split(",");
		}

		if("".equals(searchText) || searchText == null)
		{
			APIError.getInst(respFormat).NoSuchRequestError(struct, request, response,"Search text should not be empty, provide the text to search");
			return;
		}

		// Any name without a mapping, such as "ticket", fails the whole call with "ticket
		// module[s] doesn't exists in the system".
		ArrayList list = validateSelectedModules(selectModules);
		logger.log(Level.INFO, "list:::::" + list);
		if(list.size() > 0)
		{
			String errorMesg = getSearchRespone(list,"moduledoesntexist");
			APIError.getInst(respFormat).NoSuchRequestError(struct, request, response, errorMesg);
			return;
		}

		logger.log(Level.INFO, "modules:::::" + modules);
		String departmentName = request.getParameter("businessUnit");
		logger.log(Level.INFO, "departmentName:::::" + departmentName);
	
		Boolean isBuParameterAvailable = false;
		String deptName[] = null;
		// Once businessUnit is present, the caller's own department list is not used, even if
		// every name in it is empty, such as ",".
		if(!"".equals(departmentName) && departmentName != null)
		{
			deptName = departmentName.split(",");
			isBuParameterAvailable = true;
		}

	
		ArrayList notAvailabeDepts = new ArrayList();
		ArrayList availableDepts = new ArrayList();
		ArrayList noParmissionDepts = new ArrayList();

		String moduleRole = null;
	
		if(deptName != null)
		{
			int deptLength = deptName.length;
			for(int dept = 0; dept < deptLength; dept++)
			{
				String dept_Name = deptName[dept];
				Long departmentID = null;
				// Empty names between commas are skipped rather than reported.
				if(!"".equals(dept_Name))
				{
					try
					{
						// The name is looked up as sent first, and looked up again after UTF
						// conversion only when the first lookup finds nothing.
						departmentID = APIUtil.getDepartmentID(dept_Name);
						if(departmentID == null)
						{
							dept_Name = APIUtil.getUTFString(dept_Name);
							departmentID = APIUtil.getDepartmentID(dept_Name);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
						return;
					}
					if(departmentID != null)
					{
						availableDepts.add(departmentID);
					}
					else if(departmentID == null)
					{
						notAvailabeDepts.add(dept_Name);
					}
			   	}
			   	logger.log(Level.INFO, "departmentID:::::" + departmentID);
			}
		}
	
	
		// One unknown business unit rejects the whole request, and the message lists every unknown
		// name joined by commas.
		if(notAvailabeDepts.size() > 0)
		{
			String searchResponse = getSearchRespone(notAvailabeDepts,"unavailabebus");
			APIError.getInst(respFormat).NoSuchRequestError(struct, request, response, searchResponse);
			return;
		}
		
		// Names supplied in businessUnit are not checked against the caller's department vector;
		// they are filtered only by the per-module roles below.
		if(!isBuParameterAvailable && supportRepActiveBUs != null)
		{
			int len = supportRepActiveBUs.size();
			availableDepts = new ArrayList();
			for(int i=0;i<len;i++)
			{
				Long deptId = (Long)supportRepActiveBUs.get(i);
				availableDepts.add(deptId);
			}
		}

		logger.log(Level.INFO, "availableDepts:::::" + availableDepts);
		
		// count defaults to 10. Non-numeric text leaves 10, and values above 500 reset to 10, for
		// example 600 gives 10.
		String count = request.getParameter("count");
		int searchCount = 10;
		if(!"".equals(count) && (count != null))
		{
			try
			{
				searchCount = Integer.parseInt(count);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(searchCount > 500)
			{
				searchCount = 10;
			}
		}
	
		// With no departments, for example when businessUnit was ",", the response is an empty
		// JSON object.
		if(availableDepts.size() > 0)
		{
			int searchModuleLen = selectModules.length;
			int availableDeptSize = availableDepts.size();
			JSONObject searchResponseObj = new JSONObject();
			
			for(int i = 0; i < searchModuleLen; i++)
			{
				
				Vector modulePermissionDeptIds = new Vector();
				ArrayList moduleIds = new ArrayList();
				try
				{
					// A null role means no department qualifies, so that module adds no key to the
					// response.
					moduleRole = APIUtil.getSearchRoleBasedOnModule(selectModules[i]);
				
					for(int j = 0; j < availableDeptSize; j++)
					{
						if(moduleRole != null && APIUtil.isUserPermitted(userID,(Long)availableDepts.get(j),moduleRole))
						{
							modulePermissionDeptIds.add(availableDepts.get(j));
						}
					}	
					logger.log(Level.INFO, "modulePermissionDeptIds:::::" + modulePermissionDeptIds);
			
					if(modulePermissionDeptIds.size() > 0)
					{
						int modulePermissionDeptIdsSize = modulePermissionDeptIds.size();
							
						Long deptids[] = new Long[modulePermissionDeptIdsSize];
						for(int k = 0; k < modulePermissionDeptIdsSize; k++)
						{
							deptids[k] = (Long)modulePermissionDeptIds.get(k);
						}
						
						String searchModule = getSearchRelatedModule(selectModules[i]);
						String search_Module[] = {searchModule};
						
						// The result is read as holding, under searchModule, the list of ids and,
						// under searchModule + "_deptIds", a JSONObject that maps each id to its
						// department id as a string.
						Hashtable hash = SearchFiles.search(searchText, search_Module, deptids, "relavance", null);
					 	moduleIds =  (ArrayList)hash.get(searchModule);
					 	
					 	if("request".equals(selectModules[i]))
					 	{
					 		// For the request module, the hit list is replaced by what
					 		// WorkOrderUtil returns for this user and the permitted departments.
					 		moduleIds = WorkOrderUtil.getInstance().getRequestsForUserBasedOnRoles(userID, moduleIds, modulePermissionDeptIds);
					 	}
					 	
					 	if(moduleIds != null)
					 	{
							JSONArray idsArray = new JSONArray();
							JSONObject parentIdsDeptIdsList = (JSONObject) hash.get(searchModule + "_deptIds"); 
							int moduleLen = moduleIds.size();
							
							// stop once searchCount results have been added
							for(int z = 0; z < moduleLen && z != searchCount; z++)
							{
								JSONObject reponseObj = new JSONObject();
								String id = (String)moduleIds.get(z);
								String deptId = (String)parentIdsDeptIdsList.get(id);
								reponseObj.put("id",id);
								reponseObj.put("Business Unit",ServiceDeskUtil.getInstance().getDepartmentName(new Long(deptId)));
								idsArray.put(reponseObj);
							}
						
							// Keys get an "s" suffix, so "request" becomes "requests".
							searchResponseObj.put(selectModules[i]+"s", idsArray);
						}
					}
				}
				catch(Exception e)
				{
					// A failure in any module drops the results already gathered and returns a
					// database error instead.
					e.printStackTrace();
				    APIError.getInst(respFormat).DBErr(struct, request, response, APIErrMsg.GenErr());
				    return;
				}
			}
			APIResponse.getInst().showSearchModuleResponse(struct, request, response, searchResponseObj, respFormat);
		}
		else
		{
			APIResponse.getInst().showSearchModuleResponse(struct, request, response, new JSONObject(), respFormat);
		}
	}
}

/**
 * Matching is exact and case-sensitive, so "Request" returns "". validateSelectedModules treats
 * that empty result as an unknown module.
 */
private String getSearchRelatedModule(String module)
{
	String searchModule = "";
	if("request".equals(module))
	{
		searchModule = "Request";
	}
	else if("contact".equals(module))
	{
		searchModule = "Contact";
	}
	else if("account".equals(module))
	{
		searchModule = "Account";
	}
	else if("solution".equals(module))
	{
		searchModule = "Solution";
	}
	else if("contract".equals(module))
	{
		searchModule = "Contract";
	}
	else if("product".equals(module))
	{
		searchModule = "Product";
	}
	return searchModule;
}


/**
 * Returns the names that have no search module; an empty list means every name is valid.
 */
private ArrayList validateSelectedModules(String modules[])
{
	ArrayList moduleList = new ArrayList();
	
	int moduleLen = modules.length;
	for(int i=0;i < moduleLen;i++)
	{
		String module = modules[i];
	
		String search_Module = getSearchRelatedModule(module);
		
		if("".equals(search_Module))
		{
			moduleList.add(module);
		}
	}
	
	return moduleList;
}

/**
 * Joins the entries with commas and appends a suffix chosen by the second argument. For example,
 * ["A","B"] with "unavailabebus" gives "A,B Business Unit[s] doesn't exists", and any other key
 * gives the permission-denied suffix.
 */
private String getSearchRespone(ArrayList buList,String module)
{
	String searchResponse = "";
	
	int buSize = buList.size();
	
	for(int i=0;i<buSize;i++)
	{
		if("".equals(searchResponse))
		{
			searchResponse = (String)buList.get(i);
		}
		else
		{
			searchResponse = searchResponse + ","+(String)buList.get(i);
		}
	}
	
	if("unavailabebus".equals(module))
	{
		searchResponse = searchResponse + " Business Unit[s] doesn't exists";
	}
	else if("moduledoesntexist".equals(module))
	{
		searchResponse = searchResponse + " module[s] doesn't exists in the system";	
	}
	else
	{
		searchResponse = searchResponse + " Business Unit[s] permission denied";
	}
	return searchResponse;
}
}
