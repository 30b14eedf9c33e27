/*
 * Serves a settings screen for the default list-view columns of each department and for the global
 * configuration values, as Struts dispatch methods. Three methods only forward to pages; the
 * others answer with JSON or plain text through the response writer and return a null forward.
 * Column data is read from the ACColumnConfiguration and ACTableColumns tables, keyed by view name
 * with the department ID appended. Saving a list updates both tables with the same order and
 * visibility, then clears the cache for the personalized copies of that view and deletes them.
 * Global config rows come from a clone of the cached DataObject, with a fixed set of
 * category/parameter pairs removed before display.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.cache.web.ClientDataObjectCache;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomSettingsAction extends DispatchAction {
	
	private static Logger logger = Logger.getLogger(CustomSettingsAction.class.getName());
	private StringUtil strUtil = new StringUtil();
	private ServiceDeskUtil sdUtil = null;
	private ResourcesUtil rUtil = null;

	/**
	 * Gets the shared utility instances once per action object; the methods below use sdUtil for
	 * the department ID and rUtil for resource bundles and persistence.
	 */
	public CustomSettingsAction() throws Exception {
		sdUtil = ServiceDeskUtil.getInstance();
		rUtil = ResourcesUtil.getInstance();
	}
	
	public ActionForward customSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return mapping.findForward("showCustomSettings");
	}
	
	public ActionForward defaultList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		return mapping.findForward("defaultlist");
	}
	
	public ActionForward globalConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		return mapping.findForward("globalconfig");
	}
	
	/**
	 * Returns the column list of a department's default view as
	 * {"listview":[{column,name,visible,order},...]}, in ascending COLUMNINDEX order as sorted by
	 * the query.
	 */
	public ActionForward getDefaultList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject listViewJson = new JSONObject(); 
		try {
			Long departmentID = sdUtil.getDepartmentID(request);
			String viewName = request.getParameter("viewName");
			// UDF aliases are looked up with the bare view name, so this must run before the
			// department suffix is added below.
			HashMap udfAliases = getUDFAliasesForModule(viewName, departmentID);
			// For example, "RequestsView" in department 2 becomes "RequestsView_2", the CONFIGNAME
			// stored for that department.
			viewName = viewName+"_"+departmentID;
			DataObject acColumnDobj = getACColumnConfigurationDOForViewName(viewName);
			if(!acColumnDobj.isEmpty()) {
				Iterator it = acColumnDobj.getRows("ACColumnConfiguration");
				JSONArray listArray = new JSONArray();
				while(it.hasNext()) {
					JSONObject rowJson = new JSONObject();
					Row currRow = (Row)it.next();
					String columnAlias = (String)currRow.get("COLUMNALIAS");
					String displayName = (String)currRow.get("DISPLAYNAME");
					Boolean isvisbile = (Boolean)currRow.get("VISIBLE");
					Integer columnIndex = (Integer)currRow.get("COLUMNINDEX");
					// User-defined field columns take their label from the alias map; all other
					// columns treat DISPLAYNAME as a resource-bundle key.
					if (columnAlias != null && (columnAlias.startsWith("UDF_") || columnAlias.startsWith("GLOBAL_UDF_"))) {
							displayName = (String) udfAliases.get(columnAlias);
					}else {
						displayName = rUtil.getResourceBundle(request).getString(displayName);
					}
					
					// A column whose label resolves to null is left out of the list.
					if(displayName != null) {
						rowJson.put("column", columnAlias);
						rowJson.put("name", displayName);
						rowJson.put("visible", isvisbile);
						rowJson.put("order", columnIndex);
						listArray.put(rowJson);
	                }
				}
				listViewJson.put("listview", listArray);
			}
			
			logger.log(Level.INFO, " listViewJson ------> "+listViewJson);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Unable to load default list view columns", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/json");
		PrintWriter out = response.getWriter(); 
		out.print(listViewJson);
		out.close();
		// The response has already been written, so no page is forwarded to.
		return mapping.findForward(null);
	}
	
	/**
	 * Saves column order and visibility from the "items" parameter, shaped as
	 * {"listview":[{"column":"X","visible":true},...]}, and replies "true" or "false".
	 */
	public ActionForward saveDefaultList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String value = "true";
		try {
			Long departmentID = sdUtil.getDepartmentID(request);
			String viewName = request.getParameter("viewName");
			String deptViewName = viewName+"_"+departmentID;
			
			// Both tables are loaded for the same department view so each column can be updated in
			// step in each of them.
			DataObject acColumnDobj = getACColumnConfigurationDOForViewName(deptViewName);
			DataObject acTableDobj = getACTableColumnsDOForViewName(deptViewName);
			
			String jsonString = request.getParameter("items");
			JSONObject jsonObject = new JSONObject(jsonString);
			for (Iterator i1 = jsonObject.keys(); i1.hasNext();)
		    {
		        String arrId = (String)i1.next();
		        JSONArray jArr = jsonObject.getJSONArray(arrId);
		        int listViewLength = jArr.length(); 
		        // Keys other than "listview", and an empty list, cause no change.
		        if("listview".equals(arrId) && listViewLength > 0) {
		        	for(int i=0;i<listViewLength;i++) {
		        		JSONObject json = (JSONObject)jArr.get(i);
		        		String column = json.getString("column");
		        		Boolean visible = json.getBoolean("visible");
		        		Row r1 = acColumnDobj.getRow("ACColumnConfiguration", new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), column, QueryConstants.EQUAL));
		        		// The position in the posted array becomes the new COLUMNINDEX: the first
		        		// entry gets 0, the second 1, and so on.
		        		r1.set("COLUMNINDEX", i);
		        		r1.set("VISIBLE", visible);
		        		acColumnDobj.updateRow(r1);
		        		
		        		Row r2 = acTableDobj.getRow("ACTableColumns", new Criteria(new Column("ACTableColumns", "COLUMNALIAS"), column, QueryConstants.EQUAL));
		        		r2.set("COLUMNINDEX", i);
		        		r2.set("VISIBLE", visible);
		        		acTableDobj.updateRow(r2);
		        	}
		        	// Both DataObjects are written back once, after every posted column has been
		        	// updated in memory.
		        	ResourcesUtil.getInstance().getPersistenceRemote().update(acColumnDobj);
		        	ResourcesUtil.getInstance().getPersistenceRemote().update(acTableDobj);
		        	
		        	// Personalized copies of this view are dropped so they pick up the new defaults
		        	String persViewName = viewName+"_"+departmentID+"_PERSVIEW_"+"*";
		        	// The LIKE pattern uses "*" as its wildcard, for example
		        	// "RequestsView_2_PERSVIEW_*".
		        	Criteria viewNameCrit = new Criteria(new Column("PersonalizedViewMap", "PERSVIEWNAME"), persViewName, QueryConstants.LIKE);
					Vector vec = DBUtilities.getInstance().getResultVector("PersonalizedViewMap", viewNameCrit,"PERSVIEWNAME");
					// Each matching personalized view's cache is cleared before its
					// PersonalizedViewMap rows are deleted with the same criteria.
					for(int i=0;i<vec.size();i++) {
						String personalized_viewName = (String) vec.get(i);
						ClientDataObjectCache.clearCacheForView(personalized_viewName);
					}
					
					rUtil.getPersistenceRemote().delete(viewNameCrit);
		    	}
		    }
		} catch(Exception e) {
			// Any failure, including bad JSON or an update error, turns the reply into "false".
			value = "false";
			e.printStackTrace();
		}
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter(); 
		out.print(value);
		out.close();
		return mapping.findForward( null);
	}
	
	/**
	 * Returns every remaining GlobalConfig row as
	 * {"globalconfig":[{category,parameter,value},...]}.
	 */
	public ActionForward getGlobalConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject globalConfigJson = new JSONObject(); 
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		// Rows are removed from a clone, so the deletions act on the copy and not on the object
		// returned by the cache.
		DataObject clonedGlobalConfigDO =(DataObject) globalConfigDO.clone();
		clonedGlobalConfigDO = removeUnWantedGlobalConfigRows(clonedGlobalConfigDO);
		if(clonedGlobalConfigDO.containsTable("GlobalConfig")) {
			Iterator it = clonedGlobalConfigDO.getRows("GlobalConfig");
			JSONArray globalConfigArray = new JSONArray();
			while(it.hasNext()) {
				JSONObject rowJson = new JSONObject();
				Row currRow = (Row)it.next();
                String category = (String)currRow.get("CATEGORY");
                String parameter = (String)currRow.get("PARAMETER");
                String paramVal = (String)currRow.get("PARAMVALUE");
				rowJson.put("category", category);
				rowJson.put("parameter", parameter);
				rowJson.put("value", paramVal);
				globalConfigArray.put(rowJson);
			}
			globalConfigJson.put("globalconfig", globalConfigArray);
		}
		
		logger.log(Level.INFO, " globalConfigJson ------> "+globalConfigJson);
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/json");
		PrintWriter out = response.getWriter(); 
		out.print(globalConfigJson);
		out.close();
		return mapping.findForward(null);
	}
	
	/**
	 * Expects "items" as {"category":...,"parameter":...,"value":...}; a missing key makes
	 * getString throw, so the reply stays "false".
	 */
	public ActionForward saveGlobalConfValues(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String value = "false";
		try {
			String jsonString = request.getParameter("items");
			logger.log(Level.INFO, "Saving GlobalConfig Values jsonString ------> "+jsonString);
			JSONObject jsonObject = new JSONObject(jsonString);	
			String category = jsonObject.getString("category");
			String parameter = jsonObject.getString("parameter");
			String paramvalue = jsonObject.getString("value");
			ResourcesUtil.getInstance().setGlobalConfigDetails(category, parameter, paramvalue);
			value = "true";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter(); 
		out.print(value);
		out.close();
		return mapping.findForward(null);
	}
	
	/**
	 * Loads the column configuration rows whose CONFIGNAME equals the given name, sorted by
	 * COLUMNINDEX ascending; the caller passes a name that already carries the department suffix.
	 */
	public DataObject getACColumnConfigurationDOForViewName(String viewName) throws Exception {
		Table tab = Table.getTable("ACColumnConfiguration");
		SelectQueryImpl seqImpl = new SelectQueryImpl(tab);
		seqImpl.addSortColumn(new SortColumn(Column.getColumn("ACColumnConfiguration", "COLUMNINDEX"), true));
		
		seqImpl.addSelectColumn(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
		seqImpl.addSelectColumn(Column.getColumn("ACColumnConfiguration", "COLUMNINDEX"));
		seqImpl.addSelectColumn(Column.getColumn("ACColumnConfiguration", "DISPLAYNAME"));
		seqImpl.addSelectColumn(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"));
		seqImpl.addSelectColumn(Column.getColumn("ACColumnConfiguration", "VISIBLE"));
		
		Criteria viewNameCrit = new Criteria(new Column("ACColumnConfiguration", "CONFIGNAME"),viewName,QueryConstants.EQUAL);
		seqImpl.setCriteria(viewNameCrit);
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(seqImpl);
		
		return dobj;
	}
	
	/**
	 * Same lookup as above against ACTableColumns, matching on VIEWNAME, so that saveDefaultList
	 * can update each column in both tables.
	 */
	public DataObject getACTableColumnsDOForViewName(String viewName) throws Exception {
		Table tab2 = Table.getTable("ACTableColumns");
		
		SelectQueryImpl seqImpl = new SelectQueryImpl(tab2);
		seqImpl.addSortColumn(new SortColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"), true));
		
		seqImpl.addSelectColumn(Column.getColumn("ACTableColumns", "VIEWNAME"));
		seqImpl.addSelectColumn(Column.getColumn("ACTableColumns", "COLUMNINDEX"));
		seqImpl.addSelectColumn(Column.getColumn("ACTableColumns", "DISPLAYNAME"));
		seqImpl.addSelectColumn(Column.getColumn("ACTableColumns", "COLUMNALIAS"));
		seqImpl.addSelectColumn(Column.getColumn("ACTableColumns", "VISIBLE"));
		
		Criteria viewNameCrit = new Criteria(new Column("ACTableColumns", "VIEWNAME"),viewName,QueryConstants.EQUAL);
		seqImpl.setCriteria(viewNameCrit);
		DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().get(seqImpl);
		
		return dobj;
	}
	
	/**
	 * Maps each UDF column alias to its label for the given view; any view not named here gets an
	 * empty map.
	 */
	public HashMap getUDFAliasesForModule(String viewName, Long departmentID) throws Exception {
		HashMap udfAliases = new HashMap();
		if ("RequestsView".equals(viewName)) {
			udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false, departmentID, "WorkOrder");
        } else if ("RequesterView".equals(viewName)) {
        	// Requester and customer views merge the department's own fields with the global ones
        	// read under the SCP config department; on a duplicate alias the global entry, added
        	// last, wins.
        	HashMap contactUDF1 = WorkOrderUtil.getInstance().getUDFAliasesMap(false, departmentID, "Requester");
        	HashMap contactUDF2 = WorkOrderUtil.getInstance().getUDFAliasesMap(false, ServiceDeskUtil.getInstance().getSCPConfigDeptID(), "GlobalContact");
        	if (contactUDF1 != null) {
				udfAliases.putAll(contactUDF1);
			}
			if (contactUDF2 != null) {
				udfAliases.putAll(contactUDF2);
			}
        } else if ("CustomerView".equals(viewName)) {
        	HashMap accountUDF1 = WorkOrderUtil.getInstance().getUDFAliasesMap(false, departmentID, "Customer");
        	HashMap accountUDF2 = WorkOrderUtil.getInstance().getUDFAliasesMap(false, ServiceDeskUtil.getInstance().getSCPConfigDeptID(), "GlobalAccount");
        	if (accountUDF1 != null) {
				udfAliases.putAll(accountUDF1);
			}
			if (accountUDF2 != null) {
				udfAliases.putAll(accountUDF2);
			}
        } else if ("SolutionsListView".equals(viewName)) {
        	udfAliases = WorkOrderUtil.getInstance().getUDFAliasesMap(false, departmentID, "Solution");
        }
		return udfAliases;
	}
	
	// catArray and parArray are parallel: each index is one CATEGORY/PARAMETER pair to hide
	private DataObject removeUnWantedGlobalConfigRows(DataObject globalConfigDO) throws Exception {
		String catArray[] = new String[] {"SMTPOutgoingMail", "LicenseReminder", "LicenseReminder","SuggestSolutions","SDDnsName", "SDDnsName1",
										  "DateAndTimeFormat", "DateAndTimeFormat", "BusinessUnit", "Server_Startup", "BuildNumber",
										  "EmailCommand", "EmailCommand", "EmailCommand", "SetLoglogo", "SetHeadLogo", 
										  "RequesterFeatures", "RequesterFeatures", "RequesterFeatures", "TechnicianFeatures", "SolutionsView", 
										  "RequesterFeatures", "RequesterFeatures", "System","FileAttachment","FileAttachment",
										  "ProductList_Display","OutLookConfiguration","NewFeatureConfiguration","NewFeatureConfiguration","AddNewRequestSettings",
										  "RequestFeatures","ReOpenConfiguration","ContactSettings","ForumConfiguration","MailSendOption",
										  "DocumentTool"
										  };
		String parArray[] = new String[] {"REQUIRE_AUTHENTICATION", "Subscribe", "Trial", "Contact", "WEB_URL", "WEB_URL1", 
										  "DATE_FORMAT", "TIME_FORMAT", "AdminTab", "Last_Start_Time", "NEW_BUILD_NO", 
										  "DELIMITTER", "SUBJECT", "ISEMAILCOMMANDENABLE", "LogLogo", "HeadLogo",
										  "RequesterTask", "AccountInformation", "RequesterPeople", "TechPeople", "UserWithoutAccount",
										  "RequesterCostDetails", "RequesterDetail", "LANGUAGE","AttachmentSize","OutgoingAttachmentSize",
										   "For_Request", "AutoLogin", "ConversationFeature", "ContactAutoAssign", "ContactSearch",
										   "OnHoldToOpenSetting", "ReOpenDays", "CustomWidget", "Email", "SendType",
										   "Development"
										  };
		
		// The loop runs over catArray's length, so both arrays must keep equal length and matching
		// order; index 0, for example, pairs SMTPOutgoingMail with REQUIRE_AUTHENTICATION.
		int len = catArray.length;
		for(int i=0;i<len;i++) {
			Row r1 = new Row("GlobalConfig");
			r1.set("CATEGORY", catArray[i]);
			r1.set("PARAMETER", parArray[i]);
			globalConfigDO.deleteRow(r1);
		}
		
		return globalConfigDO;
	}
	
}
