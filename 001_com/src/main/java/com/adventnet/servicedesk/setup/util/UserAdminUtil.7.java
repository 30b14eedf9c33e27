package com.adventnet.servicedesk.setup.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.customer.util.CustomersUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserAdminUtil 
{
    
    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
	
   
    public ArrayList populateDepartment() throws Exception {
        logger.entering("UserAction", "populateDepartment");
    	Criteria c1 = null;
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("DepartmentDefinition"));
    	sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
    	SortColumn sc = new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true);
        sql.addSortColumn(sc);
        // Deleted departments are left out of the list.
        Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0);
        sql.setCriteria(c);
    	DataObject dO1 = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);
        Iterator deptNames = dO1.getRows("DepartmentDefinition");
        logger.log(Level.INFO, "Departments are {0} ", deptNames);
        Hashtable deptRows = new Hashtable();
        while(deptNames.hasNext()) {
            Row row = (Row)deptNames.next();
            String deptName = (String)row.get("DEPTNAME");
            // Keyed by name, so departments with the same DEPTNAME collapse to one entry and the
            // later row wins. Hashtable rejects a null key, so a null DEPTNAME throws here.
            deptRows.put(deptName, row);     
        }
        // The TreeMap's comparator, not the query's sort, decides the final order of the list.
        TreeMap tm = new TreeMap(new AlphabeticSortImpl());
        Enumeration depEnum = deptRows.keys();
        while (depEnum.hasMoreElements()) {

            String key = (String) depEnum.nextElement();
            tm.put(key,deptRows.get(key));
        }
        Collection rowCol =tm.values();
        Iterator it=rowCol.iterator();
        ArrayList arrList=new ArrayList();
        while(it.hasNext()){
        	Row row=(Row)it.next();
        	Integer deptID = (Integer)row.get("DEPTID");
        	String deptName = (String)row.get("DEPTNAME");
	        Integer deptLoc = (Integer)row.get("LOCATIONID");
	        
	        CommonListForm f = new CommonListForm();
	        // DEPTID must be non-null; toString would throw otherwise.
	        f.setId(deptID.toString());
	        if(deptLoc!=null){
	        	// One extra query per department that has a location. The label becomes "name,
	        	// location", e.g. "Sales, Chennai".
	        	Criteria locCrit = new Criteria(Column.getColumn("LocationDefinition", "LOCATIONID"),deptLoc,0);
	        	String locName = (String)DBUtilities.getInstance().getResultObject("LocationDefinition",locCrit,"LOCATIONNAME");
	        	f.setName(deptName+", "+locName);
	        }else{
	        	f.setName(deptName);
	        }
        	arrList.add(f);
        }     
        logger.exiting("UserAction", "populateDepartment", arrList);
    	return arrList;
    }
    
    public int getCTITechnicianCount() throws Exception
    {
        logger.entering("UserAdminUtil", "getCTITechnicianCount");
        Table tb = new Table("AaaUser");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        Column col = null;
        String[] baseTableColumns1 = {"USER_ID"};
        String[] referencedTableColumns1 = {"USERID"};
        Join join1 = new Join("AaaUser", "SDUser", baseTableColumns1, referencedTableColumns1, 2);
        sqImpl.addJoin(join1);
        String[] baseTableColumns2 = {"USERID"};
        String[] referencedTableColumns2 = {"TECHNICIANID"};
        Join join2 = new Join("SDUser", "HelpDeskCrew", baseTableColumns2, referencedTableColumns2, 2);
        sqImpl.addJoin(join2);
        col = Column.getColumn("AaaUser","USER_ID","USER_ID");
        sqImpl.addSelectColumn(col);
        Criteria crit2 = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        crit2 = crit2.and(new Criteria(Column.getColumn("HelpDeskCrew", "ENABLETELEPHONY"), Boolean.TRUE, 0));
        sqImpl.setCriteria(crit2);
        
        DataObject techDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        // Counts the AaaUser rows returned, i.e. active users with telephony enabled on their
        // HelpDeskCrew record.
        int techCount = techDO.size("AaaUser");
		logger.log(Level.INFO, "UserAdminUtil : getCTITechnicianCount : {0}", new Integer(techCount));
		logger.exiting("UserAdminUtil", "getCTITechnicianCount", new Integer(techCount));
        return techCount;
    }
    
    
    public int getTechnicianCount() throws Exception
    {
        logger.entering("UserAdminUtil", "getTechnicianCount");
        
        SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("AaaLogin"));
        sqImpl.addJoin(new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
        sqImpl.addJoin(new Join("SDUser", "DepartmentUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "SupportRep", 0));
        sqImpl.setCriteria(crit);
        
        DataObject techDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sqImpl);
        // Counts SDUser rows for active users whose DepartmentUser type is SupportRep.
        int techCount = techDO.size("SDUser");
		logger.log(Level.INFO, "UserAdminUtil : getTechnicianCount : {0}", new Integer(techCount));
		logger.exiting("UserAdminUtil", "getTechnicianCount", new Integer(techCount));
        return techCount;
    }
    
    /**
     * Sets every String property of the form to null and every Boolean property to false
     */
    public void resetFormToNull(Object f)
    {
        Method[] m= f.getClass().getMethods();
        for(int i=0;i<m.length;i++){
            Method c=m[i];
            String methodName=c.getName();
            try{
                if(methodName.startsWith("set"))
                { 
                    Class[] paramTypes=c.getParameterTypes();
                    // Only public setters with exactly one parameter are touched. The check is on
                    // the boxed types, so primitive boolean setters and all other types keep their
                    // values.
                    if(paramTypes.length==1 && paramTypes[0].getName().equals("java.lang.String"))
                    {
                        logger.log(Level.INFO,"setting "+methodName+" to null");
                        c.invoke(f, new Object[]{null});
                    }
                    else if(paramTypes.length==1 && paramTypes[0].getName().equals("java.lang.Boolean"))
                    {
                        logger.log(Level.INFO,"setting "+methodName+" to false");
                        c.invoke(f, false);
                    }
                }
                else
                {
                    logger.log(Level.FINE,"MethodName : "+methodName);
                }
            }
            catch(Exception iae){
                logger.log(Level.SEVERE, "Exception occured while calling "+f.getClass().getName()+" method "+methodName ,iae);
            }
        }
    }//end resetFormToNull()
    
        /**
     * set the string attributes to null and the cost to "0";
     * @param f
     */
    public void setFormValuesNull(RequesterDefForm f)
    {
        f.setFullName(null); 
        f.setEmployeeID(null); 
        f.setDescription(null); 
        f.setTitle(null); 
        f.setEmail(null);
        f.setPhone(null);
        f.setMobile(null);
        f.setDeptName(null); 
        f.setJobTitle(null); 
        f.setSmsID(null);
        f.setTimeZone(null); 
        f.setLanguage(null); 
        f.setUserName(null); 
        f.setUserPwd(null);
        f.setConfirmUserPwd(null); 
        f.setUserID(null);
        f.setMailAccessDetails(null);
        // Cost goes back to "0" rather than null, unlike every other field here.
        f.setCost("0");
		f.setUdfName1(null); 
        f.setUdfName2(null); 
        f.setUdfName3(null); 
        f.setUdfName4(null); 
        f.setUdfName5(null); 
        f.setUdfName6(null); 
        f.setUdfName7(null);
        f.setUdfName8(null);
        f.setUdfName9(null);
        f.setUdfName10(null);
    }
    public DataObject getUserDO(Long userID,String ...varArg) throws Exception {
    	// Uses the department currently in effect for the caller.
    	Long deptId = ServiceDeskUtil.getInstance().getPresentDepartmentID();
    	return getUserDO(userID,deptId,varArg);
    }
    public DataObject getUserDO(Long userID,Long deptId,String ...varArg) throws Exception {
         if(userID==null && varArg!=null){
        	String contactInfo = "";
        	// varArg[0] picks the contact column ("ph", "email" or "mobile") and varArg[1] is the
        	// value to match. An empty varArg throws on this index. Any other key leaves userID
        	// null.
        	if("ph".equals(varArg[0])){
        		contactInfo = "LANDLINE";
        	}else if("email".equals(varArg[0])){
        		contactInfo = "EMAILID";
        	}else if("mobile".equals(varArg[0])){
        		contactInfo = "MOBILE";
        	}
        	if(!"".equals(contactInfo)){
	        	Criteria crit = new Criteria(Column.getColumn("AaaContactInfo", contactInfo), varArg[1], 0);
	        	crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "USERTYPE"), "Contact", 0));
				crit = crit.and(new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, 0));
	        	
	        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("AaaContactInfo"));
	        	Join  join1 = new Join("AaaContactInfo", "AaaUserContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 2);
	        	sqi.addJoin(join1);
	        	join1 = new Join("AaaUserContactInfo", "DepartmentUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 2);
	        	sqi.addJoin(join1);
	        	sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
	        	sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
	        	sqi.setCriteria(crit);
	        	DataObject phEmailDObj = DataAccess.get(sqi);
	        	// Matches only Contact users of deptId. With a null criteria the first matching
	        	// row is taken, so one user is chosen when several share the value. If nothing
	        	// matches, userID stays null.
	        	userID = (Long)phEmailDObj.getValue("AaaUserContactInfo","USER_ID",(Criteria)null);
        	}
         }
         //Fetching the SDUser personality data for the selected user, plus its ADUser rows
    	  Row userRow = new Row("AaaUser");
          userRow.set("USER_ID", userID);
          DataObject userDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("SDUser", userRow);
          
          Criteria crit = new Criteria(Column.getColumn("ADUser", "USERID"), userID, 0);
	      SelectQueryImpl sqi = new SelectQueryImpl(new Table("ADUser"));
	      sqi.addSelectColumn(Column.getColumn("ADUser", "*"));
	      sqi.setCriteria(crit);
	      DataObject adUserDobj = ResourcesUtil.getInstance().getPersistenceRemote().get(sqi);
	      userDO.append(adUserDobj);
	      
          // userID must be resolved by here. new Long(userID) unboxes it, so a failed contact
          // lookup above ends in a NullPointerException.
          Hashtable customerDetails = CustomersUtil.getInstance().getCustomerNameForRequester(new Long(userID));
        	 Long customerID = (Long)customerDetails.get("CustomerID");
        	 String customerName = (String)customerDetails.get("CustomerName");
        	 // The requester status is only looked up when the user has a customer. Users without
        	 // one get no Requester row from this method.
        	 if(customerID!=null) {
        		 // These rows are built in memory and added to the returned DataObject only;
        		 // nothing here writes them back. CREATEDTIME is the current time, not a stored
        		 // value.
        		 Row aaaRow = new Row("AaaOrganization");
            	 aaaRow.set("ORG_ID", new Long(customerID));
            	 aaaRow.set("NAME", customerName);
            	 aaaRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
            	 userDO.addRow(aaaRow);
            	 
            	 Row custReqRow = new Row("Customer_Requester");
            	 custReqRow.set("REQUESTER_ID", new Long(userID));//No I18N
            	 custReqRow.set("CUSTOMER_ID", new Long(customerID));//No I18N
            	 userDO.addRow(custReqRow);
		    
	    	/*
	    	 *  Fetching the user status from the Requester table for the selected user id
	    	 */
			  
			        Criteria crit1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0); 
				Criteria crit2 = new Criteria(Column.getColumn("DepartmentUser", "DEPARTMENTID"), deptId, 0);  
			        Criteria crit3=crit1.and(crit2);							
				Row departmentUser=userDO.getRow("DepartmentUser", crit3);
				 String UserStatus = "";
				 Long dep_userid;
				//Get the user status by Department ID based
				if(departmentUser!=null){
				   dep_userid=(Long)departmentUser.get("DEPARTMENTUSERID");
				
				   Criteria c1 = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), dep_userid, 0);  
	               UserStatus = (String) DBUtilities.getInstance().getResultObject("Requester",c1,"USERSTATUS");
				}else{ //otherwise take the first department the user belongs to
				
				     Criteria crit_1 = new Criteria(Column.getColumn("DepartmentUser", "USERID"), userID, 0); 
				     // Assumes the user has at least one DepartmentUser row. If there is none,
				     // next() on the empty iterator throws NoSuchElementException instead of
				     // returning.
				     departmentUser=(Row)(userDO.getRows("DepartmentUser", crit_1)).next();					
				
				       dep_userid=(Long)departmentUser.get("DEPARTMENTUSERID");
					Criteria c1 = new Criteria(Column.getColumn("Requester","DEPARTMENTUSERID"), dep_userid, 0);  
	                UserStatus = (String) DBUtilities.getInstance().getResultObject("Requester",c1,"USERSTATUS");
				}
				
				 Row req_Row = new Row("Requester");
				 req_Row.set("DEPARTMENTUSERID", dep_userid);
				 req_Row.set("USERSTATUS", UserStatus);
	    		 userDO.addRow(req_Row);
        	 }
	  			 
	  return userDO;
    }
    public SelectQuery getContactselectQuery(Criteria crit, String status,String mode,String...varArg) throws Exception{
    	String additionalParam = null;
		if(varArg!=null && varArg.length>0 ){
			// Any non-empty varArg turns on the "UNAPPROVE" parameter, whatever its content.
			// Otherwise an array holding a single null is passed.
			additionalParam = "UNAPPROVE";
		}
    	SelectQuery sq = AdminSelectQueryUtil.getInstance().getUserSelectQuery(crit,status,mode,new String[]{additionalParam});
    	return sq;
    }
    
    public JSONObject getContactJson(Long contactID, DataObject userDO,String mode,Long userID,Long departmentID,String...varArgs)throws Exception{
    	boolean isFromApp = false;
    	if(varArgs!=null && varArgs.length>0){
    		String arg1 = varArgs[0];
    		// "app" as first extra argument switches every key below to camelCase; any other value
    		// gives snake_case keys.
    		if("app".equals(arg1)){
    			isFromApp = true; 
    		}
    	}
    	JSONObject json = new JSONObject();  
    	String emptyStr = "";	
    	// A null or empty userDO yields an empty JSON object. Otherwise contactID must be
    	// non-null.
    	if(userDO!=null && !userDO.isEmpty()){
    		json.put("id", contactID.toString());
    		// The lookups below use these table names exactly as written; userDO must carry rows
    		// under them for the matching keys to be filled.
    		if (userDO.containsTable("aaauser")) {
    			if(isFromApp){
    				json.put("contactName",(String) userDO.getFirstValue("aaauser", "FIRST_NAME"));
    			}else{
    				json.put("contact_name", (String) userDO.getFirstValue("aaauser", "FIRST_NAME"));
    			}
    			String desc = (String) userDO.getFirstValue("aaauser", "DESCRIPTION");
    			json.put("description", (desc!=null)?desc:emptyStr);
    		}  
    		if (userDO.containsTable("sduser")) {
				Row sdRow = userDO.getRow("sduser");
				String empID = (String)sdRow.get("EMPLOYEEID");
				String job = (String)sdRow.get("JOBTITLE");
				String secondEmail = (String)sdRow.get("SECONDEMAILID");
				String contactStatus = (String) sdRow.get("STATUS");
				// Unlike the other fields, status is not defaulted to an empty string; org.json's
				// put with a null value removes the key.
				json.put("status",contactStatus);
				if(isFromApp){
					json.put("jobTitle",(String) (job!=null?job:emptyStr));
					json.put("alternateEmail",(String) (secondEmail!=null?secondEmail:emptyStr));
				}else{
					json.put("job_title",(String) (job!=null?job:emptyStr));
					json.put("alternate_email",(String) (secondEmail!=null?secondEmail:emptyStr));
				}
			}
    		if (userDO.containsTable("ucinfo")) {
    			Row contactInfoRow =  userDO.getRow("ucinfo");
				String emailID = (String) contactInfoRow.get("EMAILID");
				String ph = (String) contactInfoRow.get("LANDLINE");
				String mob = (String) contactInfoRow.get("MOBILE");
				
				json.put("email",(emailID!=null)?emailID:emptyStr);
				json.put("phone",(ph!=null)?ph:emptyStr);
				json.put("mobile",(mob!=null)?mob:emptyStr);
			}
    		Long custID=null;
    		String customer = null;
    		String loginName = null;
    		String scrName = null;
    		if (userDO.containsTable("org")) {
    			Row custRow =  userDO.getRow("org");
				custID = (Long) custRow.get("ORG_ID");
     			customer = (String) custRow.get("NAME");
     			
			}
    		if(isFromApp){
	    		// The account id is written as a Long when present and as an empty string
	    		// otherwise, so readers must accept both types.
	    		json.put("accountID",(custID!=null)?(Object)custID:(Object)emptyStr);
			}else{
				json.put("account_id",(custID!=null)?(Object)custID:(Object)emptyStr);
			}
    		json.put("account",(customer!=null)?customer:emptyStr);	
    		if(userDO.containsTable("AaaLogin")) {
				Row loginRow = userDO.getRow("AaaLogin");
				loginName = (String) loginRow.get("NAME");
			}
    		if(userDO.containsTable("TwitterUser")) {
				Row twtRow = userDO.getFirstRow("TwitterUser");
				scrName = (String) twtRow.get("SCREENNAME");
			}
    		if(isFromApp){
	    		json.put("twitterHandle",(scrName!=null)?scrName:emptyStr);
				json.put("loginName",(loginName!=null)?loginName:emptyStr); 
			}else{
				json.put("twitter_handle",(scrName!=null)?scrName:emptyStr);
				json.put("login_name",(loginName!=null)?loginName:emptyStr);
			}
			Long dep_user_id = null;
			if(userDO.size("dep_user")==1){
				// When the contact has exactly one dep_user row, its DEPARTMENTID replaces the
				// departmentID argument, so the caller's value is ignored in that case.
				departmentID = (Long) (Long) userDO.getRow("dep_user").get("DEPARTMENTID");
			}
			
			Criteria crit1 = new Criteria(Column.getColumn("dep_user", "DEPARTMENTID"), departmentID, 0);
			// A non-null departmentID must match one of the contact's dep_user rows. Otherwise
			// getRow returns null and reading DEPARTMENTUSERID throws.
			if(departmentID!=null) {
				Row dep_user_row = userDO.getRow("dep_user",crit1);
				dep_user_id = (Long) dep_user_row.get("DEPARTMENTUSERID");
			}
			
			String businessUnits = null;
			String deptName = null;
			//Adding the requester fields, and without a department the business units, to the JSONObject.
			if(departmentID!=null){
				Row rfRow = null;
				crit1 = new Criteria(Column.getColumn("Requester_Fields", "DEPARTMENTUSERID"), dep_user_id, 0);
				rfRow = userDO.containsTable("Requester_Fields") ? (Row)userDO.getRow("Requester_Fields",crit1):null;
				json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(rfRow, json, "Requester_Fields"/*table*/, userID/*modRecord*/, departmentID, "aliasName");
			}else{
				// Without a department, every dep_user row is visited in turn. Department names
				// are comma-joined, e.g. "IT,HR", and the requester fields of each department are
				// merged into the same json.
				Iterator it = userDO.getRows("dep_user");
				while(it.hasNext()){
					Row r = (Row) it.next();
					dep_user_id = (Long)r.get("DEPARTMENTUSERID");
					departmentID = (Long)r.get("DEPARTMENTID");
					deptName=ServiceDeskUtil.getInstance().getDepartmentName((Long)departmentID);
					businessUnits = (businessUnits!=null)?(businessUnits+","+deptName):deptName;
					
					Row rfRow = null;
					crit1 = new Criteria(Column.getColumn("Requester_Fields", "DEPARTMENTUSERID"), dep_user_id, 0);
					rfRow = userDO.containsTable("Requester_Fields") ? (Row)userDO.getRow("Requester_Fields",crit1):null;
					json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(rfRow, json,"Requester_Fields"/*table*/, userID/*modRecord*/, departmentID, "aliasName");
				}
				
				if(isFromApp){
					json.put("businessUnits",(businessUnits!=null)?businessUnits:emptyStr);
				}else{
					json.put("business_units",(businessUnits!=null)?businessUnits:emptyStr);
				}
			}
			
			Row gfRow = userDO.containsTable("GlobalContact_Fields") ? userDO.getRow("GlobalContact_Fields"):null;
			// Global contact fields are read against the configuration department ID, not the
			// contact's own department.
			json = ServiceDeskUtil.getInstance().getUDFVaulesInJson(gfRow, json,"GlobalContact_Fields"/*table*/, userID/*modRecord*/, ServiceDeskUtil.getInstance().getSCPConfigDeptID(), "aliasName");
		}
		
    	return  json;
    }
    
    public void resetLoginName(RequesterDefForm form) throws Exception{
    	String userName = form.getUserName();
    	String userID = form.getUserID();
    	Row r_login = new Row("AaaLogin");
	    r_login.set("USER_ID", userID);
	    Criteria cc1 = new Criteria(Column.getColumn("AaaLogin","USER_ID"), userID , 0);
	    Criteria cc2 = new Criteria(Column.getColumn("AaaLogin","NAME"),userName , 1);
	    Criteria criteria= cc1.and(cc2);
	    // Loads the login rows of this user that also satisfy the NAME condition. The update
	    // happens only when such a row exists.
	    DataObject loginState = ResourcesUtil.getInstance().getPersistenceRemote().get("AaaLogin",criteria);
	    if(!loginState.isEmpty()){
	    	  Row reset = loginState.getRow("AaaLogin");
              // Only the first AaaLogin row in the result is renamed to the form's user name.
              reset.set("NAME",userName); 
              loginState.updateRow(reset);
              DataObject dofind = ResourcesUtil.getInstance().getPersistenceRemote().update(loginState);
              Row testRow = dofind.getRow("AaaLogin");
		      String test = (String) testRow.getOriginalValue("NAME");
		      logger.log(Level.INFO, "The username {0} has been updated successfully updated in the login page",userName);
	     }
	    
    	
    }
}
