package com.adventnet.servicedesk.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.contract.util.ServiceContractUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class APIUtil
{
	public static Logger logger = Logger.getLogger(APIUtil.class.getName());
	
	/**
	 * Replaces the query's sort with the user's saved sort for the view name built from def_view,
	 * department and login ID. For example, def_view "RequestView", department 5 and login 12 give
	 * "RequestView_5_PERSVIEW_12". If either ID is null or no saved row exists, all sort columns
	 * are dropped and def_sc alone is used. Exceptions are printed and the query is returned as it
	 * stands at that point.
	 */
	public static SelectQuery setModuleSortOrderForUser(SelectQuery query,Long userID,Long departmentID,String def_view,SortColumn def_sc){
		try{
			DataObject soDO = null;
			if(departmentID != null && userID != null){
				Long loginID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin","USER_ID"),new Long(userID.longValue()),0),"LOGIN_ID");
				String name = def_view + "_" + departmentID + "_PERSVIEW_" + loginID;
				Criteria crit = new Criteria(Column.getColumn("ACTableViewConfig","NAME"),name,0);
				crit = crit.and(new Criteria(Column.getColumn("ACTableViewConfig","SORTCOLUMN"),null,1));
				soDO = ResourcesUtil.getInstance().getPersistenceRemote().get("ACTableViewConfig",crit);
			}
			if(soDO!= null && !soDO.isEmpty()){
				Row r = soDO.getFirstRow("ACTableViewConfig");
				String columnName = (String)r.get("SORTCOLUMN");
				String sortOrder = (String)r.get("SORTORDER");
				// Any stored order other than exactly "DESC", null included, becomes ascending.
				if("DESC".equals(sortOrder)){
					sortOrder = "D";
				}
				else {
					sortOrder = "A";
				}	
				if(sortOrder==null){
					sortOrder = "A";
				}
				if(columnName!=null && sortOrder!=null){
					boolean isAscending = true;
					if(sortOrder.equals("D")){
						isAscending = false;
					}
					List sortColumns = query.getSortColumns();
					int size = sortColumns.size();
					// Sort columns are removed from the last index down, so each
					// removeSortColumn(i) leaves the lower indices unshifted and still valid.
					for(int i=size-1;i>-1;i--){
						query.removeSortColumn(i);
					}
					List selectColumns = query.getSelectColumns();
					size = selectColumns.size();
					for(int i=0;i<size;i++){
						Column column = (Column)selectColumns.get(i);
						// The saved SORTCOLUMN is matched against the alias when one is set,
						// otherwise against the column name. The first match wins and returns at
						// once. If nothing matches, the query comes back with no sort columns at
						// all, because they were already removed.
						String columnAlias = column.getColumnAlias();
						if(columnAlias == null)
							columnAlias = column.getColumnName();
						if(columnAlias.equals(columnName)){
							ArrayList<SortColumn> arrlist = new ArrayList<SortColumn>();
							SortColumn s = new SortColumn(column,isAscending);
							arrlist.add(s);
							query.addSortColumns(arrlist);
							return query;
						}
					}
				}
			}
			else
			{
				List sortColumns = query.getSortColumns();
				int size = sortColumns.size();
				for(int i=size-1;i>-1;i--){
					query.removeSortColumn(i);
				}
				query.addSortColumn(def_sc);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return query;
	}
	
	
	/**
	 * Maps an API key to the SREPID stored with it in SRepKeyInfo.
	 */
	public static Long validateAPIKey(String apikey) throws Exception
	{
		Criteria apiKeyCrit = new Criteria(Column.getColumn("SRepKeyInfo","SREPAPIKEY"),apikey,0);
		Long userID = (Long)DBUtilities.getInstance().getResultObject("SRepKeyInfo",apiKeyCrit,"SREPID");
		return userID;
	}

	/**
	 * Every call adds a new row with an upper-cased random UUID as the key. Any failure, including
	 * srepid not parsing as a number, is logged and gives null.
	 */
	public static String addAPIKey(String srepid){
		try{
			String srepKey = UUID.randomUUID().toString().toUpperCase(); 
			DataObject srepKeyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row srepRow = new Row("SRepKeyInfo");
			srepRow.set("SREPID",new Long(srepid));
			srepRow.set("SREPAPIKEY",srepKey);
			srepKeyDO.addRow(srepRow);
			ResourcesUtil.getInstance().getPersistenceRemote().add(srepKeyDO);
			return srepKey;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while adding support rep api key "+e);
		}
		return null;
	}
	
	/**
	 * Builds an ordered map with SupportRepID, SupportRepName and SupportRepKey, the key only when
	 * one exists. DepartmentID, DepartmentName, DepartmentCurrency and permissions are added only
	 * when a department is resolved. Errors are printed and the map built so far is returned.
	 */
	public static LinkedHashMap authenticateUserAndPopulateRoles(String userName,String isFromApp) throws Exception
	{
		LinkedHashMap srepDetailHash= new LinkedHashMap();
		try
		{
			Criteria userCrit 		= new Criteria(Column.getColumn("AaaLogin","NAME"),userName,0);
			Long    user_ID         = (Long) DBUtilities.getInstance().getResultObject("AaaLogin",userCrit,"USER_ID");
			Criteria srepNameCrit 		= new Criteria(Column.getColumn("AaaUser","USER_ID"),user_ID,0);
			String srepName = (String) DBUtilities.getInstance().getResultObject("AaaUser",srepNameCrit,"FIRST_NAME");
			Criteria srepCrit 		= new Criteria(Column.getColumn("SRepKeyInfo","SREPID"),user_ID,0);
			String srepKey = (String) DBUtilities.getInstance().getResultObject("SRepKeyInfo",srepCrit,"SREPAPIKEY");
			
			
			srepDetailHash.put("SupportRepID",user_ID.toString());
			srepDetailHash.put("SupportRepName",srepName);
			if(srepKey != null)
				srepDetailHash.put("SupportRepKey",srepKey);

			Vector depts = getSrepActiveDepartments(user_ID);
			// From the app, only departments where the user holds ViewRequests are kept, so the
			// chosen department below is one the user can view requests in.
			if(isFromApp!=null && "true".equals(isFromApp)) {
				depts = getDepartmentsForRole(user_ID,"ViewRequests",depts);
			}
			int size = depts.size();
			
			Criteria depCrit = new Criteria(Column.getColumn("User_Department","USERID"),user_ID,0);
			DataObject deptDO = ResourcesUtil.getInstance().getPersistenceRemote().get("User_Department",depCrit);
			Long dep_id      = null;
			if(!deptDO.isEmpty() && deptDO.containsTable("User_Department")) {
			  dep_id = (Long) deptDO.getFirstValue("User_Department","DEPARTMENTID");
			}

			// The stored User_Department value is kept only while it is among the allowed
			// departments. Otherwise the last allowed department replaces it, by update, or is
			// inserted when none is stored. With no allowed departments the stored value stays as
			// it is, possibly null.
			if(dep_id == null){
				if(depts!=null && size>0 ){
					dep_id = (Long) depts.get(size-1);
					DataObject addDeptDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
					Row add_userid  = new Row("User_Department");
					add_userid.set("USERID",user_ID);
					add_userid.set("DEPARTMENTID",dep_id);
					addDeptDO.addRow(add_userid);
					ResourcesUtil.getInstance().getPersistenceRemote().add(addDeptDO);
				}
			}
			else if(depts!=null && size>0 && !depts.contains(dep_id))
			{
				dep_id = (Long) depts.get(size-1);
				deptDO.set("User_Department","DEPARTMENTID",dep_id);
				ResourcesUtil.getInstance().getPersistenceRemote().update(deptDO);
			}
			
			if(dep_id != null){
				String depName = ServiceDeskUtil.getInstance().getDepartmentName(dep_id);			
				String cost_unit = ServiceDeskUtil.getInstance().getDefaultCurrency();
				if( cost_unit == null){
					// Falls back to "$" when no default currency is configured.
					cost_unit = "$";
				}
				
				srepDetailHash.put("DepartmentID",dep_id.toString());
				srepDetailHash.put("DepartmentName",depName);		
				srepDetailHash.put("DepartmentCurrency",cost_unit);	
			
				Vector userRoleVec = ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(user_ID,dep_id);				
				srepDetailHash.put("permissions",userRoleVec);
			}		
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		return srepDetailHash;
	}
  
  	/**
  	 * Keeps the key order of the LinkedHashMap, which matters because callers pick the last
  	 * element. Each key is cast to Long.
  	 */
  	public static Vector getSrepActiveDepartments(Long userID)throws Exception{
  		LinkedHashMap depIDs = ServiceDeskUtil.getInstance().getSrepActiveDepartmentFromUserID1(userID);
  		Vector vcc = new Vector();
		Set keys= depIDs.keySet();
		Iterator it = keys.iterator();
		while(it.hasNext()){
  			vcc.add((Long)it.next());
  		}
  		return vcc;
  	}
  	
  	public static boolean isUserPermitted(Long userID,Long departmentID,String role) throws Exception
	{
		return isUserPermitted(userID,new Long[]{departmentID},role);
	}
  	
  	/**
  	 * True only if role appears among the roles and sub-roles gathered for the user over all the
  	 * given departments.
  	 */
  	public static boolean isUserPermitted(Long userID,Long[] departmentIDs,String role) throws Exception
	{
		Vector userRoleVec= ServiceDeskUtil.getInstance().getUserRolesAndSubRoles(userID,departmentIDs);
		if(userRoleVec.contains(role)){
			return true;
		}
		else
			return false;
	}
  	
  	/**
  	 * Keeps the input order and makes one permission lookup per department.
  	 */
  	public static Vector getDepartmentsForRole(Long userID,String role,Vector departmentIDs) throws Exception
	{
  		Vector vec = new Vector();
  		for(int i=0;i<departmentIDs.size();i++){
  	  		Long deptID = (Long)departmentIDs.get(i);
  	  		if(isUserPermitted(userID,deptID,role)){
  	  			vec.add(deptID);
  	  		}
  	  	}
		return vec;
	}
  	
  	/**
  	 * Keeps only items for the given department and module, keyed "1", "2", … in the order found;
  	 * the LinkedHashMap preserves that order. The stored date string is parsed as a long before
  	 * formatting, so a non-numeric date throws NumberFormatException.
  	 */
  	public static HashMap getRecentItems(Long userID,Long departmentID,String module,HttpServletRequest request) throws Exception{
  		Vector recentItemsVector= ServiceDeskUtil.getInstance().getAllDeptRecentItemsFromClass(userID,request);
  		HashMap recHash = new LinkedHashMap();
  		if(recentItemsVector !=null && !recentItemsVector.isEmpty()){
  			Integer i = 1;
  			Iterator itRecI = recentItemsVector.iterator();
  			while(itRecI.hasNext()){
  				HashMap riMap = (HashMap)itRecI.next();
  				String riDeptID = (String)riMap.get("RECENTITEMS_DEPARTMENTID"); 
  				String riModule = (String)riMap.get("RECENTITEMS_MODULE"); 
  				if(riDeptID.equals(departmentID.toString()) && riModule.equals(module)){
  					String woID = (String)riMap.get("RECENTITEMS_DETAILID"); 
  					String displayStr = (String)riMap.get("RECENTITEMS_TITLE"); 
  					String date = (String)riMap.get("RECENTITEMS_DATE");        
  					String dateTime = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getTimeAsString(null,new Long(date),null);        
  					Hashtable tempHash = new Hashtable();
  					tempHash.put("ID",woID);
  					tempHash.put("DisplayString",displayStr);
  					tempHash.put("Date",dateTime);
  					tempHash.put("Module",riModule);
  					tempHash.put("DepartmentID",riDeptID);
  					recHash.put(i.toString(),tempHash);
  					i++;
  				}
  			}
  		}
  		return recHash;
  	}

	
	/**
	 * Only "status" differs here. Without CanCloseRequest, the list is limited to statuses that
	 * are pending or stop the clock. Every other field name goes to the three-argument overload.
	 */
	public static Hashtable getFieldMap(Long userID,String fieldName,Long departmentID,HttpServletRequest request) throws Exception
	{
		Hashtable hash = new Hashtable();
		if("status".equals(fieldName))
		{
			Criteria statusCriteria = null;
		    if(!isUserPermitted(userID,departmentID,"CanCloseRequest")){
		      statusCriteria = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.TRUE,0);
		      statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"),Boolean.TRUE,0));
		    }
		    hash =  WorkOrderUtil.getInstance().statusDefinition(departmentID,null,statusCriteria);
		}
		else
		{
			hash =  getFieldMap(fieldName,departmentID,request);
		}
		return hash;
	}

	/**
	 * Exact, case-sensitive match on fieldName, except "supportRep", which ignores case. An
	 * unknown name throws "Invalid field name.". The subCategory, item, rateType and customField
	 * branches read request parameters, so they need a non-null request.
	 */
	public static Hashtable getFieldMap(String fieldName,Long departmentID,HttpServletRequest request) throws Exception
	{
		Hashtable hash = new Hashtable();
		if("status".equals(fieldName))
		{			
			hash =  WorkOrderUtil.getInstance().statusDefinition(request,departmentID,null);
		}
		else if("requestTemplate".equals(fieldName))
		{		
			hash =  WorkOrderUtil.getInstance().templateDefinition(departmentID);
		}
		else if("level".equals(fieldName))
		{
			hash =  WorkOrderUtil.getInstance().levelDefinition(departmentID,null);
		}		   
		else if("category".equals(fieldName))
		{
			hash =  WorkOrderUtil.getInstance().categoryDefinition(departmentID);
		}		   
		else if("subCategory".equals(fieldName))
		{
			String category =  request.getParameter("category");
			category = APIUtil.getUTFString(category);
			Integer categoryID = (Integer)checkRequestProperty("CategoryDefinition","CATEGORYNAME",category,"DEPARTMENTID",departmentID,"ISDELETED","CATEGORYID");
			if(categoryID!= null)
				hash =  subCategoryDefinition(categoryID,departmentID);
		}
		else if("item".equals(fieldName))
		{
			String subCategory =  request.getParameter("subCategory");
			subCategory = APIUtil.getUTFString(subCategory);
			Integer subcategoryID = (Integer)checkRequestProperty("SubCategoryDefinition","NAME",subCategory,null,null,null,"SUBCATEGORYID");
			if(subcategoryID!= null)
				hash =  itemDefinition(subcategoryID,departmentID);
		}
		else if("mode".equals(fieldName))
		{
			hash =  WorkOrderUtil.getInstance().modeDefinition(departmentID,null);
		}
		else if("priority".equals(fieldName))
		{
			hash =  WorkOrderUtil.getInstance().priorityDefinition(departmentID,null);
		}
                else if("product".equals(fieldName))
                {
                   // Flattens the nested product lists and inverts each entry, so the product name
                   // is the key and its ID the value. A duplicate name keeps the last ID seen.
                   TreeMap pList = DBUtilities.getInstance().getProductList(departmentID,new String[]{});

                   if(pList.size() > 0)
                   {
                      Set set = pList.entrySet();
                      Iterator it=set.iterator();
                      while(it.hasNext())
                      {
                         Map.Entry entry=(Map.Entry)it.next();
                         TreeMap eachProdList= (TreeMap)entry.getValue();
                         Set set1 = eachProdList.entrySet();
                         Iterator it1=set1.iterator();
                         while(it1.hasNext())
                         {
                            Map.Entry entry1=(Map.Entry)it1.next();
                            Object key = entry1.getKey();
                            String val= (String)entry1.getValue();
                            hash.put(val,key);
                         }
                      }
                   }
                }
		else if("group".equals(fieldName))
		{
			hash =  WorkOrderUtil.getInstance().groupDefinition(departmentID);
		}
		else if("supportRep".equalsIgnoreCase(fieldName))
		{
			String group = null;
		    if(request != null)
		    	group = getUTFString(request.getParameter("group"));
			
			group = getUTFString(group);
			Long queueID = (Long)checkRequestProperty("group",group,departmentID);	
			TreeMap techHash = new TreeMap(new CompareImpl());
			// With no matching group, all department technicians are listed; otherwise only that
			// queue's technicians.
			if(queueID==null){
				techHash = ServiceDeskUtil.getInstance().getAllTechnicianAsTree(null,departmentID);
			}
			else {
				techHash = ServiceDeskUtil.getInstance().getQueueTechniciansAsTree(queueID.toString(),null);
			}

			if(techHash.size()>0 )
			{  
				
				Set set = techHash.entrySet();
				Iterator it=set.iterator();
				while(it.hasNext())
				{
				    Map.Entry entry=(Map.Entry)it.next();			    
					Object key = entry.getKey();
					String val= (String)entry.getValue();				
					hash.put(key,val);					
				}
			}			
		}
		else if("supportRepWithCost".equals(fieldName))
		{
			// Values read "name=<name>,cost=<cost>"; for example, key 7 gives
			// "name=Tech,cost=25.0". Cost is looked up by key.toString(), and a missing cost
			// prints as "cost=null".
			Hashtable tech_name = ServiceDeskUtil.getInstance().getAllTechnician(departmentID);
			Hashtable tech_cost = WorkOrderUtil.getInstance().getAllTechniciansCost(departmentID);
			Set keys = tech_name.keySet();
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext()){
				Object key= keyIter.next();
				String val="name="+tech_name.get(key);
				val+=",cost="+tech_cost.get(key.toString());
				hash.put(key,val);
			}
		}
		else if("rateType".equals(fieldName))
		{
			String contractID = request.getParameter("contractID");
			// Any failure, including a missing or non-numeric contractID, is swallowed and leaves
			// the table empty.
			try{
				ServiceContractUtil ctrUtil = ServiceContractUtil.getInstance();
				Long contractInfoID = ctrUtil.getContractInfoForRequest(new Long(contractID));
				if(contractInfoID != null){
					Hashtable rateType = ctrUtil.getRateTypes(contractInfoID,null);
					Hashtable rateTypeNames = (Hashtable)rateType.get("rateTypeNames");
					Hashtable rateTypeCost = (Hashtable)rateType.get("rateTypeCost");	
					Set keys = rateTypeNames.keySet();
					Iterator keyIter = keys.iterator();
					while(keyIter.hasNext()){
						Object key= keyIter.next();
						String val="name="+(String)rateTypeNames.get(key);
						val+=",cost="+(Double)rateTypeCost.get(key);
						hash.put(key,val);
					}
				}
			}catch(Exception e){}
		}
		else if("timeEntryType".equals(fieldName))
		{
			hash =  ServiceDeskUtil.getInstance().getTimeEntryTypes(departmentID);
		}
		else if("businessUnit".equals(fieldName))
		{
			hash = ServiceDeskUtil.getInstance().getAllActiveDepartments();
		}
		else if("industry".equals(fieldName))
		{
			hash =  ServiceDeskUtil.getInstance().industryDefinition();
		}
		else if("customField".equals(fieldName))
		{
			String module =  request.getParameter("module");
			module = getUTFString(module);
			String tableName = null;
			// Only module "Request", in any case, maps to a table. Other modules leave tableName
			// null, which skips the lookup and returns an empty table.
			if(module.equalsIgnoreCase("Request"))
			{
				tableName = "WorkOrder_Fields";
			}
			String columnName =  request.getParameter("columnName");
			columnName = getUTFString(columnName);
			// A blank columnName is resolved from aliasName through the department's
			// ColumnAliases; an unknown alias leaves it null, which skips the lookup.
			if(columnName == null || "".equals(columnName))
			{
				String aliasName =  request.getParameter("aliasName");
				aliasName = getUTFString(aliasName);
				DataObject ufdDO = ServiceDeskUtil.getInstance().getColumnAliasDO(departmentID);
				if(ufdDO.containsTable("ColumnAliases"))
				{
					Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),tableName,0);
					c = c.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"),aliasName,0));
					Row columnRow = ufdDO.getRow("ColumnAliases",c);
					if(columnRow!=null)
					{
						columnName = (String)columnRow.get("COLUMNNAME");
					} 
					else
					{
						columnName=null;
					}
				}
			}
			if(module != null && (columnName != null && !"".equals(columnName.trim())) && !"".equals(module.trim()) && tableName != null)
			{
				Criteria crit1 = new Criteria(Column.getColumn("UDF_PickListValues","TABLENAME"),tableName,0,false);
				Criteria crit2 = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),columnName,0,false);
				Criteria crit3 = new Criteria(Column.getColumn("UDF_PickListValues","DEPARTMENTID"),departmentID,0,false);
				Criteria crit4 = crit1.and(crit2).and(crit3);
				hash = DBUtilities.getInstance().getKeyValueListAsHashtable("UDF_PickListValues",crit4,"PickListID","VALUE");
				// A resolved column with no pick-list values is reported as an invalid column
				// rather than returned empty.
				if(hash.isEmpty())
				{
					ServiceDeskException sde = new ServiceDeskException("Invalid column name.");
        			throw sde;
				}
			}		
		}
		else
		{	ServiceDeskException sde = new ServiceDeskException("Invalid field name.");
        	throw sde;
		}
		return hash;
	}

	/**
	 * Maps SUBCATEGORYID to NAME for the given category, only when that category belongs to
	 * departmentID.
	 */
	public static Hashtable subCategoryDefinition(Integer categoryID,Long departmentID) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SubCategoryDefinition"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition","CATEGORYID"));
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","ISDELETED"),Boolean.valueOf(false),0));
		Join join1 = new Join("SubCategoryDefinition","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},2);
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("CategoryDefinition","CATEGORYID"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition","DEPARTMENTID"));
		// Replaces the ISDELETED criteria set above
		Criteria crit = new Criteria(Column.getColumn("CategoryDefinition","DEPARTMENTID"),departmentID,0);
		crit = crit.and(new Criteria(Column.getColumn("SubCategoryDefinition","CATEGORYID"),categoryID,0));
		sql.setCriteria(crit);
		DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
		Iterator iter = dataObject.getRows("SubCategoryDefinition");
		Hashtable hash = new Hashtable();
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			hash.put(row.get("SUBCATEGORYID"),row.get("NAME"));
		}
		return hash;
	}

}
