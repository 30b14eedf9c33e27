package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class APIUtil 
{
     	public static Logger logger = Logger.getLogger(APIUtil.class.getName());	
	public static Long updateApiApp(HashMap apiAppUpdateHash) throws Exception
	{
    		String appdetailsID = (String)apiAppUpdateHash.get("appdetailsID");
    		String appName = (String)apiAppUpdateHash.get("appName");
    		String description = (String)apiAppUpdateHash.get("description");
    		String requestPermission = (String)apiAppUpdateHash.get("requestPermission");
    		String solutionPermission = (String)apiAppUpdateHash.get("solutionPermission");
    		String accountPermission = (String)apiAppUpdateHash.get("accountPermission");
    		Vector deptIDs = (Vector) apiAppUpdateHash.get("assignedDepartments");
    		Vector requestVector = new Vector();
		if(requestPermission!=null)
		{
    			requestVector = StringUtil.getInstance().makeVector(requestPermission, ",");
    		}
    		Vector solutionVector = new Vector();
		if(solutionPermission!=null)
		{
	    		solutionVector = StringUtil.getInstance().makeVector(solutionPermission, ",");
		}
		Vector accountVector = new Vector();
		if(accountPermission!=null)
		{
			accountVector = StringUtil.getInstance().makeVector(accountPermission, ",");
		}
		String userType = "APIApplication";
		// appdetailsID must be a numeric string, since new Long throws NumberFormatException on
		// null or non-numeric input.
		Criteria apiDetailsCrit = new Criteria(Column.getColumn("ApiAppDetails","APIAPPDETAILSID"),new Long(appdetailsID),0);
		Long appID =(Long)DBUtilities.getInstance().getResultObject("ApiAppDetails", apiDetailsCrit, "APPID");
		// The role name is derived from the app id. For example, app id 42 gives
		// "SCPApiAppRole_42".
		String roleName ="SCPApiAppRole_"+appID;
		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole","NAME"),roleName,0);
		Long roleID =(Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
		 int i = 0;
		 String permission = null;
    		 String showAssignedReqValue = "ViewUnscopedReq";
    		 String commonRole = "CommonRole";
    		 // Only the role permission rewrite runs inside this transaction. The user row and the
    		 // department rows further down are written after the commit.
    		 ResourcesUtil.getInstance().getUserTransaction().begin();
		 // deleting existing permissions for role.
		 Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole","ROLE_ID"),roleID,0);
		 ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
		 DataObject roleDO = getRoleDetails(roleID);
		 for(i=0;i<requestVector.size();i++){
			permission = (String)requestVector.get(i);
			roleDO = addPermissionsForRole(roleDO,roleID,permission);
		 }
		 for(i=0;i<solutionVector.size();i++){
			permission = (String)solutionVector.get(i);
			roleDO = addPermissionsForRole(roleDO,roleID,permission);
		 }
		 for(i=0;i<accountVector.size();i++){
			permission = (String)accountVector.get(i);
			roleDO = addPermissionsForRole(roleDO,roleID,permission);
			// "AccessAllTables" is added once, after the last account permission, and only when at
			// least one account permission was given.
			if(i == (accountVector.size()-1)){
				roleDO = addPermissionsForRole(roleDO,roleID,"AccessAllTables");
			}
		 }
		 // These two permissions are added on every call, even when all three lists are empty.
		 roleDO = addPermissionsForRole(roleDO,roleID,showAssignedReqValue);
		 roleDO = addPermissionsForRole(roleDO,roleID,commonRole);
		 ResourcesUtil.getInstance().update(roleDO);
		 ResourcesUtil.getInstance().getUserTransaction().commit();
		 Criteria appcrit = new Criteria(Column.getColumn("AaaUser","USER_ID"),appID,0);
		 DataObject appDO = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaUser",appcrit);
		 if(appDO.containsTable("AaaUser")){
			appDO.set("AaaUser","FIRST_NAME",appName);
			appDO.set("AaaUser","DESCRIPTION",description);
		 }
		 ResourcesUtil.getInstance().update(appDO);
 		 Criteria deptUserCrit = new Criteria(Column.getColumn("DepartmentUser","USERID"),appID,0);
		 // Existing department links are removed before new ones are added. An empty deptIDs
		 // therefore leaves the app with no departments.
		 ResourcesUtil.getInstance().getPersistenceRemote().delete(deptUserCrit);
		 DataObject dataObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		 for(i=0;i<deptIDs.size();i++){
			Row r_user_dept = new Row("DepartmentUser");
			r_user_dept.set("DEPARTMENTID",(Long)deptIDs.get(i));
			r_user_dept.set("USERTYPE",userType);
			r_user_dept.set("USERID",appID);
			dataObj.addRow(r_user_dept);
			Row dep_role= new Row("User_DepartmentRoles");
			// The role row points at the department row built in the same pass, one pair for each
			// department id.
			dep_role.set("DEPARTMENTUSERID",r_user_dept.get("DEPARTMENTUSERID"));
			dep_role.set("ROLEID",roleID);
			dataObj.addRow(dep_role);
		 }
		 dataObj = ResourcesUtil.getInstance().add(dataObj);	
		 return appID;
	}
	public static DataObject getRoleDetails(Long id)  throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaRole"));
		Criteria crit = new Criteria(Column.getColumn("AaaRole","ROLE_ID"),id,0);
		sq.setCriteria(crit);
		String[] baseTableColumns = new String[]{"ROLE_ID"};
		String[] referencedTableColumns = new String[]{"ROLE_ID"};
		Join join = new Join("AaaRole","AaaImpliedRole",baseTableColumns,referencedTableColumns,1);
		sq.addJoin(join);
		sq.addSelectColumn(Column.getColumn(null,"*"));
		DataObject roleDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
		// Throws with ER_NO_DATA_EXISTS when no role has this id.
		if(roleDO.isEmpty()){
			ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		return roleDO;
	}
	private static DataObject addPermissionsForRole(DataObject doToBeUpdated, Object roleID, String permission) throws Exception
	{
		// A permission name that matches no AaaRole NAME is skipped without error. A name listed
		// twice adds two implied-role rows.
		Long permissionID = null;
		Criteria c = new Criteria(Column.getColumn("AaaRole","NAME"),permission,0);
		permissionID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", c, "ROLE_ID");
		if(permissionID != null){
			Row aceRow = new Row("AaaImpliedRole");
			aceRow.set("IMPLIEDROLE_ID",permissionID);
			aceRow.set("ROLE_ID",roleID);
			doToBeUpdated.addRow(aceRow);
		}
		return doToBeUpdated;
	}
	public static void updateAPIAccessLog(Map struct,HttpServletRequest request,int errCode){
		Long userID = null;
		String action = null;
		// A null struct logs the access with no action and no user.
		if(struct!=null)
		{
			action = (String)struct.get("action");
			userID = (Long)struct.get("userID");
		}
		try
		{
			DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			Row row = new Row("APIAccessLogs");
			row.set("REMOTE_HOST", request.getRemoteAddr());
			row.set("OPERATION",action);
			row.set("URL",request.getRequestURI());
			row.set("ACCESSEDBY",userID);
			row.set("STATUSCODE",errCode);
			row.set("ACCESSEDTIME",System.currentTimeMillis());
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String getDocumentAsString(Document doc) throws Exception{
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		// Indent width key understood by Xalan-based transformers. Other processors ignore it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		StreamResult res = new StreamResult ( new StringWriter());
		transformer.transform(new DOMSource(doc), res);
		return res.getWriter().toString();
	}
	/**
	* This method builds a new response document holding the result tag with the
	* status, status code and, when given, status message tags.
	* @param doc - replaced by a newly created document
	* @param request - HttpServletRequest
	* @param status - status as success or failure
	* @param statusCode - statuscode to be added
	* @param statusMessage - status message, skipped when null or empty
	*/
	public static Document updateTagInformation(Document doc, HttpServletRequest request, String status,String statusCode,String statusMessage){
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder(); 
			// The passed-in doc is always replaced. If the builder cannot be created, the doc
			// given by the caller is used as is.
			doc = docBuilder.newDocument();
		} catch(Exception e){
			e.printStackTrace();
		}
		/* Creating the root tag <response uri="technician/add">*/
		Element response = doc.createElement("response");
		response.setAttribute("uri", request.getRequestURI());
		doc.appendChild(response);
		/* Creating the result tag*/
		Element result = doc.createElement("result");
		response.appendChild(result);
		/* Creating the status tag <status>Success</status>*/
		Element statusElem = doc.createElement("status");
		statusElem.appendChild(doc.createTextNode(status));
		result.appendChild(statusElem);
		/* Creating the statuscode tag <statuscode>6601</statuscode>*/
		Element statuscodeElem = doc.createElement("statuscode");
		statuscodeElem.appendChild(doc.createTextNode(statusCode));
		result.appendChild(statuscodeElem);
		/* Creating the statusmessage tag <statusmessage>Record Deleted Successfully</statusmessage>*/
		if(statusMessage!=null && !"".equals(statusMessage))
		{
			Element statusMessageElem = doc.createElement("statusmessage");
			statusMessageElem.appendChild(doc.createTextNode(statusMessage));
			result.appendChild(statusMessageElem);
		}
		return doc;
	}
	public static String getUTFString(String utfString){
		String fromEnc = "ISO-8859-1";
		String toEnc = "UTF-8";
		try{
			if(utfString != null){
				// This re-reads text whose UTF-8 bytes were decoded as ISO-8859-1. For example,
				// "é" sent as the bytes C3 A9 arrives as "Ã©", and re-encoding gives back C3 A9,
				// which decodes as "é". Null is returned unchanged.
				utfString = new String(utfString.getBytes(fromEnc),toEnc);
			}
		}catch(Exception e){
		}
		return utfString; 
	}
	public static Properties setRequestDetailsinProperty(HttpServletRequest request)
	{
		Properties requestProp = new Properties(); 
		String keyname = null;
		String keyvalue = null;
		try
		{
			if (ServletFileUpload.isMultipartContent(request)) 
			{
				FileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				List<FileItem> items =upload.parseRequest(request);
				List<FileItem> fileItemList=new ArrayList<FileItem>();
				for (FileItem item : items) 
				{
					if (item.isFormField()) 
					{ 
						keyname = item.getFieldName(); 
						keyvalue = item.getString();
						keyvalue =getUTFString(keyvalue.trim());
						requestProp.setProperty(keyname, keyvalue.trim()); 
					} 
					else 
					{
						fileItemList.add(item);
					}
				}
				// File parts are not put in the properties. They are handed on through this
				// request attribute.
				request.setAttribute("fileItemList",fileItemList);
			}
			// Plain parameters are read after the multipart fields, so a parameter with the same
			// name overwrites the form field.
			Enumeration en = request.getParameterNames();
			while(en.hasMoreElements()){
				keyname = (String)en.nextElement();
				keyvalue =request.getParameter(keyname); 
				logger.log(Level.FINE, "Key name : {0}, key value : {1}", new Object[]{keyname, keyvalue});
				requestProp.setProperty(keyname,keyvalue.trim());
			}
		}
		catch(Exception ex)
		{ 			
			ex.printStackTrace(); 
		}
		return requestProp;
	}
	public static String generateAPIAppKey(){
		// 36 characters: 32 upper-case hex digits and four hyphens.
		String key = UUID.randomUUID().toString().toUpperCase();
		return key;
	}	
	public static DataObject insertUDFProps(DataObject parDO, HashMap woAddHash, Object parID,Vector udfVector,String tableName, boolean insert,String... varArg) throws Exception
	{
		try
		{
			// udfVector positions used here: 0 type, 1 alias, 3 column, 5 field type, 7 column
			// name to pick list values.
			Vector typeVec = (Vector)udfVector.get(0);
			Vector aliasVec = (Vector)udfVector.get(1);
			Vector columnVec = (Vector)udfVector.get(3);
			Vector fieldTypeVec = (Vector)udfVector.get(5);
                        Map colNameVsPickListValues = (Map)udfVector.get(7);
			String columnName = null;

			// A table name not listed leaves columnName null.
			if(tableName.equals("WorkOrder_Fields")){ columnName="WORKORDERID";}
			else if(tableName.equals("SWorkOrder_Fields")){ columnName="WORKORDERID";}
			else if(tableName.equals("Requester_Fields")){ columnName="DEPARTMENTUSERID";}
			else if(tableName.equals("Technician_Fields")){ columnName="DEPARTMENTUSERID";}
			else if(tableName.equals("Solution_Fields")){ columnName="SOLUTIONID";}
			else if(tableName.equals("Customer_Fields")){ columnName="DEPARTMENT_ACCOUNTID";}
			else if(tableName.equals("cust_fields")){ columnName="DEPARTMENT_ACCOUNTID";}
			else if(tableName.equals("Product_Fields")){ columnName="PRODUCTID";}
			else if(tableName.equals("Sales_Fields")){ columnName="SALESID";}
			else if(tableName.equals("TimeEntry_Fields")){ columnName="TIMEENTRYID";}
			else if(tableName.equals("GlobalAccount_Fields")){ columnName="ACCOUNTID";}
			else if(tableName.equals("gacc_fields")){ columnName="ACCOUNTID";}
			else if(tableName.equals("GlobalSupportRep_Fields")){ columnName="USERID";}
			else if(tableName.equals("GlobalContact_Fields")){ columnName="USERID";}

			Row row = null;

			if(insert)
			{
				row = new Row(tableName);
				row.set(columnName,parID);
			}
			else
			{
				if(parDO.containsTable(tableName))
				{
					Criteria crit=null;
					if(parID != null)
					{
						crit = new Criteria(Column.getColumn(tableName,columnName),parID,0);
					}

					logger.log(Level.INFO,"Criteria {0}",crit);
					row = parDO.getRow(tableName,crit );
					// When no row exists yet, a new one is built and the call switches to insert.
					// The "cust_fields" and "gacc_fields" names are mapped to their real tables
					// only in this case.
					if(row == null){

						if(tableName.equals("cust_fields")){tableName="Customer_Fields";columnName="DEPARTMENT_ACCOUNTID";}
						else if(tableName.equals("gacc_fields")){tableName="GlobalAccount_Fields";columnName="ACCOUNTID";}

						row = new Row(tableName);
						row.set(columnName,parID);
						insert = true;
					}
				}else{
					if(tableName.equals("cust_fields")){tableName="Customer_Fields";columnName="DEPARTMENT_ACCOUNTID";}
					else if(tableName.equals("gacc_fields")){tableName="GlobalAccount_Fields";columnName="ACCOUNTID";}

					row = new Row(tableName);
					row.set(columnName,parID);
					insert = true;
				}
			}

			ArrayList reqAddableField = new ArrayList();

			// A non-null varArg[0] selects the requester mode. Values are looked up by lower-case
			// alias, only requester-addable columns are set, and parDO must then hold a WorkOrder
			// row.
			if(varArg != null && varArg.length > 0 && varArg[0] != null)
			{
				Row  woRow = parDO.getRow("WorkOrder");
		    		Long depId = (Long)woRow.get("DEPARTMENTID");
				Long requterid = (Long)woRow.get("REQUESTERID");
				Long tempid = (Long)woRow.get("TEMPLATEID");


				reqAddableField = WorkOrderUtil.getInstance().getRequesterAddableFields(depId,requterid,tempid);
			}

			String cName =null;
			String value = null ;
			String column_Name = null;
			String type = null ;
			String field = null ;
			Object obj = null;
			for(int i=1 ; i <=  columnVec.size();i++)
			{
				if(varArg != null && varArg.length > 0 && varArg[0] != null)
				{
					cName = (String)aliasVec.get(i-1);
					cName = cName.toLowerCase();
				}else{
					cName = (String)columnVec.get(i-1);
				}

				value = (String)woAddHash.get(cName);
    				column_Name = (String)columnVec.get(i-1);
    				obj =null;
				// A null value leaves the column untouched. Empty strings are still set for Text
				// fields but skipped for Numeric and Time fields.
				if(value != null){
					type = (String)typeVec.get(i-1);
					field = (String)fieldTypeVec.get(i-1);
                                        
					if(type.indexOf("Text") != -1 )
					{						
						if(varArg != null && varArg.length > 0 && varArg[0] != null)
						{
                                                    if(reqAddableField.contains(column_Name)){
						    	if(field.equals("Pick List"))
                                                      {
                                                        try
                                                        {
							List pickList = (List)colNameVsPickListValues.get(column_Name);
                                                        obj =checkPickListValue(pickList,value);
                                                        }
                                                        catch(Exception ex){
                                                        obj = null;
                                                        logger.log(Level.INFO, "Excption in converting to picklist value");
                                                        }                                                                                                                
                                                      }else{
						        obj = value;
                                                      }
						    }
                                                    else{
                                                        obj = null;
                                                    }

						}else{
						obj = value;
                                                if(field.indexOf("Pick List")!= -1 && "0".equals(value)){
							obj = null; // a pick list value of '0' means nothing was selected

						}
						}
                                                logger.log(Level.FINE, " Text "+value);
					}else if(type.indexOf("Numeric") != -1  && !value.equals(""))
					{
						if(varArg != null && varArg.length > 0 && varArg[0] != null)
                                                {
						    if(reqAddableField.contains(column_Name)){
							obj = new Long(value);
						    }
						    else{
							obj = null;
						    }
						}
						else
						{
							obj = new Long(value);
						}
                                                logger.log(Level.FINE, " Numeric "+new Long(value));
					}else if(type.indexOf("Time") != -1  && !value.equals(""))
					{
						if(varArg != null && varArg.length > 0 && varArg[0] != null)
                                                 {
						    if(reqAddableField.contains(column_Name)){
							 ServiceDeskUtil.getInstance();
							 obj = new Long(ServiceDeskUtil.dateInLong(value,"dd MMM yyyy, HH:mm:ss"));
						    }else{
							 obj = null;
						    }
						}
						else
						{
			
							 ServiceDeskUtil.getInstance();
	                                                 obj = new Long(ServiceDeskUtil.dateInLong(value,"dd MMM yyyy, HH:mm:ss"));
						}
					}
					row.set(column_Name,obj);
				}//value != null
			}//for

			if(insert)
			{
				parDO.addRow(row);
			}
			else
			{
				parDO.updateRow(row);
			}

		}catch(Exception ex){
			logger.log(Level.INFO,"Excption in insering/updateing UDF row "+ex);
		}
    		logger.log(Level.FINE," parDO "+parDO);
		return parDO;
	}
	public static HashMap setWorkOrderUDF(HashMap woAddHash, Properties requestProp)
		throws Exception
	{
		return setModuleUDF(woAddHash,requestProp,"WorkOrder_Fields",null,null);
	}
	public static HashMap setWorkOrderUDF(HashMap woAddHash, Properties requestProp, HashMap emailCommandHash, ArrayList addableFieldsForRequest)
		throws Exception
	{
		return setModuleUDF(woAddHash,requestProp,"WorkOrder_Fields",emailCommandHash,addableFieldsForRequest);
	}
	public static HashMap setModuleUDF(HashMap addHash, Properties prop, String tableName, HashMap emailCommandHash, ArrayList addableFields)
			throws Exception
	{
		try
		{
			Long departmentID = (Long)addHash.get("departmentID");
			Vector udfVector = ServiceDeskUtil.getInstance().getUserDefinedFields(tableName,departmentID);
			if(udfVector != null && udfVector.size()>0)
			{
				Vector aliasVec = (Vector) udfVector.get(1);
				Vector columnVec = (Vector) udfVector.get(3);
				Vector typeVec = (Vector)udfVector.get(5);
				Map colNameVsPickListValues = (Map)udfVector.get(7);
				for(int i=0 ; i<aliasVec.size() ; i++)
				{
					String aliasName = (String) aliasVec.get(i);
					String columnName = (String)columnVec.get(i);
					String type = (String)typeVec.get(i);
					String udfValue = null;
                                        
					// With emailCommandHash set, values are read by lower-case alias, and only for
					// columns in addableFields, so addableFields must not be null. Otherwise the
					// alias is tried first, then the column name.
					if(emailCommandHash != null){
						if(addableFields.contains(columnName)){
							aliasName = aliasName.toLowerCase();
 							udfValue = (String)emailCommandHash.get(aliasName);
						}
					}else{
						udfValue = getUDFValueForKey(prop,aliasName);
						udfValue = udfValue!=null?udfValue:getUDFValueForKey(prop,columnName);
					}
					String udfVal = udfValue;
					// Null or empty values are skipped, so any earlier entry for the column in
					// addHash is kept.
					if(udfValue != null && !"".equals(udfValue))
					{
						if(columnName.indexOf("UDF_CHAR") >=0 && type.equals("Pick List")){
							   try
							   {
								List pickList = (List)colNameVsPickListValues.get(columnName);
								udfValue =checkPickListValue(pickList,udfValue);
                                                                // A pick list result of "noValue" is stored as "0",
                                                                // and checkPickListValue failing drops the value.
                                                                udfValue = udfValue.equals("noValue")?"0":udfValue;  

							   }
							   catch(Exception ex)
							   {
								udfValue = null;
                                                                logger.log(Level.INFO, "Excption in converting to picklist value");
							    }
						}else if(columnName.indexOf("UDF_LONG") >=0){
							try
							{
								// The value is only checked as a long here. The original string is
								// what gets stored, and an invalid value is dropped.
								Long.valueOf(Long.parseLong(udfValue));
							}catch(Exception ex){
								udfValue = null;
                                                                logger.log(Level.INFO, "Excption in converting to long");

							}
						}else if(columnName.indexOf("UDF_DATE") >=0){
							try
							{
								// Dates are converted only on the request path, using the
								// "time-format" property. Email values are stored as given.
								if(emailCommandHash == null)
								{
									String dateFormat = getUDFValueForKey(prop,"time-format");
									udfValue = getDateValue(udfValue.trim(),dateFormat);
								}
							}catch(Exception ex){
							 logger.log(Level.INFO, "Excption in converting to date");
								udfValue = null;
							}
						}
						// An input of exactly "noValue" always ends as an empty string, whatever
						// the column type, so a caller can clear a field. This runs after the type
						// checks and overrides their result.
						udfValue = udfVal.equals("noValue")?"":udfValue;  
						if(udfValue != null){
							addHash.put(columnName,udfValue);
						}
					}//udfValue != null
				}//for
			}
		}catch(Exception e){
				logger.log(Level.INFO, "Exception while setting udf values "+e);
		}
		return addHash;
	}
	public static String getUDFValueForKey(Properties requestProp,String udfKey)  throws Exception
	{	
		String key;
                String value;		
		Object propKey;	
		Iterator itr = requestProp.keySet().iterator();
		while(itr.hasNext())
		{
			propKey = itr.next();
			key = (String)propKey;
			// Keys match case-insensitively. If several keys differ only by case, which one wins
			// depends on the Hashtable iteration order.
			if(udfKey.equalsIgnoreCase(key))
			{
				value = (String)requestProp.get(key);
				return value;
			}
		}
		
		// No matching key, including an empty Properties, gives null.
		return null;
	}
}
