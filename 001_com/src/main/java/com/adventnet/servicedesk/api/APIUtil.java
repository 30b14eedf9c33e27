package com.adventnet.servicedesk.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Helpers for decoding, building URLs and JSON strings, and assembling the
 * select queries and contact lookups for service desk requests.
 */
public class APIUtil {

    public static Logger logger = Logger.getLogger(APIUtil.class.getName());

    /**
     * Decodes a URL-encoded string as UTF-8, so "+" becomes a space and "%41" becomes "A". It
     * returns null only if the UTF-8 charset is reported as unsupported. Callers that use the
     * result without a check must accept that path.
     */
    public static String decode(String str){
    	try
    	{
    		str = URLDecoder.decode(str, "UTF-8");
    		return str;
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
    
    public static StringBuffer getURL(HttpServletRequest req, String key) {
        int temp=req.getServerPort();
        String port="";
        if(temp!=80 && temp!=443){
        	port = ":" + temp;
        } 
        // key is appended right after the host or port with no separator, so any leading "/" must
        // already be in key.
        StringBuffer buff = new StringBuffer(req.getScheme() + "://").append(req.getServerName()).append(port).append(key);
        return buff;
    }

    /**
     * Wraps value in double quotes for embedding in JSON text. Only backslash and double quote are
     * escaped, and every other character, including control characters, is copied unchanged.
     */
    public static String toJsonStr(String value) {

        // Null and empty input both give the two-character literal "" rather than JSON null.
        if (value == null || value.length() == 0) {
            return "\"\"";
        }

        char         c = 0;
        int          i;
        int          len = value.length();
        // The capacity covers the text plus its two quotes. Each escaped character needs one more
        // slot, so the buffer grows past this when escapes occur.
        StringBuffer sb  = new StringBuffer(len + 2);

        sb.append('"');

        for (i = 0; i < len; i += 1) {
            c = value.charAt(i);

            switch (c) 
            {
            	// Example: a"b\c becomes "a\"b\\c", with a backslash placed before each quote and
            	// each backslash.
            	case '\\' :
                case '"' :
                    sb.append('\\');
                    sb.append(c);

                    break;
                default :
                    sb.append(c);
                    break;
            }
        }

        sb.append('"');

        return sb.toString();
    }
    
    /**
     * Same query as the single-argument overload, plus the template id column, a paging range and
     * a filter. crit replaces any criteria on the query, and the base query sets none.
     */
    public static SelectQuery getRequestViewSelectQuery(Criteria crit, Range range, Boolean fullDesc) throws Exception
    {
    	SelectQuery sq = getRequestViewSelectQuery(fullDesc);
    	// This column is added only here. Queries from the one-argument overload do not carry
    	// TEMPLATEID.
    	sq.addSelectColumn(Column.getColumn("wo", "TEMPLATEID"));
    	sq.setRange(range);
		sq.setCriteria(crit);
		return sq;
    }
    
    /**
     * Fetches the resolution of one request along with the resolver's technician id and first
     * name.
     */
    public static SelectQuery getRequestResolutionSelectQuery(Long woID) throws Exception{
    	SelectQueryImpl sq = new SelectQueryImpl(new Table("RequestResolution"));
    	String [] r1 = {"REQUESTID"};
		String [] b1 = {"REQUESTID"};
		// The two joins use different join-type values, so resolver rows and user rows affect the
		// result differently. Change either value only on purpose.
		Join j1 = new Join("RequestResolution", "RequestResolver", r1, b1, 2);
		sq.addJoin(j1);
		
		String [] r2 = {"TECHNICIANID"};
		String [] b2 = {"USER_ID"};
		Join j2 = new Join("RequestResolver", "AaaUser", r2, b2, 1);
		sq.addJoin(j2);
		
		sq.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
		sq.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
		sq.addSelectColumn(Column.getColumn("RequestResolution", "LASTUPDATEDTIME"));
		sq.addSelectColumn(Column.getColumn("RequestResolver", "REQUESTID"));
		sq.addSelectColumn(Column.getColumn("RequestResolver", "TECHNICIANID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		
		// Filters on the single request id given. The filter applies to RequestResolution, not to
		// the resolver table.
		Criteria criteria = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woID, 0);
		sq.setCriteria(criteria);
    	
    	return sq;
    }
    
    /**
     * Builds the shared request view around WorkOrder under the alias "wo". fullDesc must be
     * non-null, because it is unboxed in the if below.
     */
    public static SelectQuery getRequestViewSelectQuery(Boolean fullDesc) throws Exception
    {
    	SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrder", "wo"));
		
		String [] r1 = {"WORKORDERID"};
		String [] b1 = {"WORKORDERID"};		
		Join j1 = new Join("WorkOrder", "WorkOrderStates",r1, b1, "wo", "wos", 1);
		sq.addJoin(j1);
		
		String [] r2 = {"WORKORDERID"};
		String [] b2 = {"WORKORDERID"};		
		Join j2 = new Join("WorkOrder", "WorkOrder_Queue",r2, b2, "wo", "wo_queue", 1);
		sq.addJoin(j2);
		
		String [] r3 = {"WORKORDERID"};
		String [] b3 = {"WORKORDERID"};		
		Join j3 = new Join("WorkOrder", "WorkOrder_Product",r3, b3, "wo", "WorkOrder_Product", 1);
		sq.addJoin(j3);
		
		String [] r4 = {"WORKORDERID"};
		String [] b4 = {"WORKORDERID"};		
		Join j4 = new Join("WorkOrder", "WorkOrder_Account",r4, b4, "wo", "woacc", 1);
		sq.addJoin(j4);
		
		// Customer
        String [] r4a = {"ACCOUNTID"};
		String [] b4a = {"CUSTOMER_ID"};		
		// Customer and AaaOrganization are each joined twice from woacc. cust/org follow ACCOUNTID
		// and scust/sorg follow SUBACCOUNTID, and the distinct aliases keep the two customer rows
		// apart.
		Join join4a = new Join("WorkOrder_Account", "Customer",r4a,b4a, "woacc", "cust", 1);
		sq.addJoin(join4a);
		
		String [] r4a1 = {"CUSTOMER_ID"};
		String [] b4a1 = {"ORG_ID"};		
		Join join4a1 = new Join("Customer", "AaaOrganization",r4a1,b4a1, "cust", "org", 1);
		sq.addJoin(join4a1);
		
		// Sub-Customer
        String [] r4b = {"SUBACCOUNTID"};
		String [] b4b = {"CUSTOMER_ID"};		
		Join join4b = new Join("WorkOrder_Account", "Customer",r4b,b4b, "woacc", "scust", 1);
		sq.addJoin(join4b);
		
		String [] r4b1 = {"CUSTOMER_ID"};
		String [] b4b1 = {"ORG_ID"};		
		Join join4b1 = new Join("Customer", "AaaOrganization",r4b1,b4b1, "scust", "sorg", 1);
		sq.addJoin(join4b1);
		
		String [] r5 = {"WORKORDERID"};
		String [] b5 = {"WORKORDERID"};		
		Join j5 = new Join("WorkOrder", "WorkOrder_ServiceCTR",r5, b5, "wo", "wo_contract", 1);
		sq.addJoin(j5);
		
		String [] r6 = {"MODEID"};
		String [] b6 = {"MODEID"};		
		Join j6 = new Join("WorkOrder", "ModeDefinition",r6, b6, "wo", "mdd", 1);
		sq.addJoin(j6);
		
		String [] r7 = {"DEPARTMENTID"};
		String [] b7 = {"DEPARTMENTID"};		
		Join j7 = new Join("WorkOrder", "Department",r7, b7, "wo", "Department", 1);
		sq.addJoin(j7);
		
		String [] r8 = {"CATEGORYID"};
		String [] b8 = {"CATEGORYID"};		
		Join j8 = new Join("WorkOrderStates", "CategoryDefinition",r8, b8, "wos", "cd", 1);
		sq.addJoin(j8);
		
		String [] r9 = {"SUBCATEGORYID"};
		String [] b9 = {"SUBCATEGORYID"};		
		Join j9 = new Join("WorkOrderStates", "SubCategoryDefinition",r9, b9, "wos", "scd", 1);
		sq.addJoin(j9);
		
		String [] r10 = {"ITEMID"};
		String [] b10 = {"ITEMID"};		
		Join j10 = new Join("WorkOrderStates", "ItemDefinition",r10, b10, "wos", "ItemDefinition", 1);
		sq.addJoin(j10);
		
		String [] r11 = {"STATUSID"};
		String [] b11 = {"STATUSID"};		
		Join j11 = new Join("WorkOrderStates", "StatusDefinition",r11, b11, "wos", "std", 1);
		sq.addJoin(j11);
		
		String [] r12 = {"PRIORITYID"};
		String [] b12 = {"PRIORITYID"};		
		Join j12 = new Join("WorkOrderStates", "PriorityDefinition",r12, b12, "wos", "pd", 1);
		sq.addJoin(j12);
		
		String [] r13 = {"LEVELID"};
		String [] b13 = {"LEVELID"};		
		Join j13 = new Join("WorkOrderStates", "LevelDefinition",r13, b13, "wos", "lvd", 1);
		sq.addJoin(j13);
		
		String [] r14 = {"QUEUEID"};
		String [] b14 = {"QUEUEID"};		
		Join j14 = new Join("WorkOrder_Queue", "QueueDefinition",r14, b14, "wo_queue", "queue", 1);
		sq.addJoin(j14);
		
		String [] r15 = {"PRODUCT_ID"};
		String [] b15 = {"COMPONENTID"};		
		Join j15 = new Join("WorkOrder_Product", "ComponentDefinition",r15, b15, "WorkOrder_Product", "ComponentDefinition", 1);
		sq.addJoin(j15);
		
		
		String [] r16 = {"COMPONENTTYPEID"};
		String [] b16 = {"COMPONENTTYPEID"};		
		Join j16 = new Join("ComponentDefinition", "ComponentType",r16, b16, "ComponentDefinition", "ComponentType", 1);
		sq.addJoin(j16);
		
		String [] r17 = {"CONTRACTID"};
		String [] b17 = {"CONTRACTID"};		
		Join j17 = new Join("WorkOrder_ServiceCTR", "ServiceCTR",r17, b17, "wo_contract", "contract", 1);
		sq.addJoin(j17);
		
		String [] r18 = {"SUPPORTPLAN_ID"};
		String [] b18 = {"SUPPORTPLAN_ID"};		
		Join j18 = new Join("ServiceCTR", "SupportPlanDefinition",r18, b18, "contract", "SupportPlanDefinition", 1);
		sq.addJoin(j18);
		
		String [] r19 = {"SUPPORTPLANTYPEID"};
		String [] b19 = {"SUPPORTPLANTYPEID"};		
		Join j19 = new Join("SupportPlanDefinition", "SupportPlanTypeDefinition",r19, b19, "SupportPlanDefinition", "SupportPlanTypeDefinition", 1);
		sq.addJoin(j19);
		
		// Requester
		String [] r20 = {"REQUESTERID"};
		String [] b20 = {"USERID"};		
		// SDUser and AaaUser are joined three times, as requester (sdu/aau), owner (td/ti) and
		// creator (crd/cri). The select columns below name these aliases, so renaming one means
		// updating its columns too.
		Join join20 = new Join("WorkOrder", "SDUser",r20, b20, "wo", "sdu", 1);
		sq.addJoin(join20);
		
		String [] r22 = {"USERID"};
		String [] b22 = {"USER_ID"};		
		Join join22 = new Join("SDUser", "AaaUser", r22, b22, "sdu", "aau", 1);
		sq.addJoin(join22);
		
		String [] r23 = {"USER_ID"};
		String [] b23 = {"USER_ID"};		
		Join join23 = new Join("AaaUser","AaaUserContactInfo", r23, b23, "aau", "user_contact", 1);
		sq.addJoin(join23);
		
		String [] r24 = {"CONTACTINFO_ID"};
		String [] b24 = {"CONTACTINFO_ID"};	
		Join join24 = new Join("AaaUserContactInfo","AaaContactInfo", r24, b24, "user_contact", "rcontact", 1);
		sq.addJoin(join24);
		
		// Owner
		String [] r25 = {"OWNERID"};
		String [] b25 = {"USERID"};		
		// The owner comes from WorkOrderStates.OWNERID, not from WorkOrder.
		Join join25 = new Join("WorkOrderStates", "SDUser",r25, b25, "wos", "td", 1);
		sq.addJoin(join25);
		
		String [] r26 = {"USERID"};
		String [] b26 = {"USER_ID"};		
		Join join26 = new Join("SDUser", "AaaUser", r26, b26, "td", "ti", 1);
		sq.addJoin(join26);
		
		// CreatedBy
		String [] r27 = {"CREATEDBYID"};
		String [] b27 = {"USERID"};		
		Join join27 = new Join("WorkOrder", "SDUser",r27, b27, "wo", "crd", 1);
		sq.addJoin(join27);
		
		String [] r28 = {"USERID"};
		String [] b28 = {"USER_ID"};		
		Join join28 = new Join("SDUser", "AaaUser", r28, b28, "crd", "cri", 1);
		sq.addJoin(join28);
		
		
		// Technician
		String [] r29 = {"USERID"};
		String [] b29 = {"TECHNICIANID"};		
		// HelpDeskCrew joins off "td", the owner's SDUser row. The technician cost selected later
		// therefore belongs to the request owner.
		Join join29 = new Join("SDUser", "HelpDeskCrew", r29, b29, "td", "HelpDeskCrew", 1);
		sq.addJoin(join29);
		
		
		// The description join and its two columns are added only when fullDesc is true. Without
		// it FULLDESCRIPTION is absent from the result.
		if(fullDesc) 
		{
			String [] r21 = {"WORKORDERID"};
			String [] b21 = {"WORKORDERID"};		
			Join j21 = new Join("WorkOrder", "WorkOrderToDescription",r21, b21, "wo", "WorkOrderToDescription", 1);
			sq.addJoin(j21);
			
			sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
			sq.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
						
		}
		
		String [] b30 = {"WORKORDERID"};		
		// This reuses r1 from the WorkOrderStates join as the WorkOrder side, so changing r1 also
		// changes this join.
		Join j30 = new Join("WorkOrder", "WorkOrder_Fields",r1, b30, "wo", "wof", 1);
		sq.addJoin(j30);
		
		// The third argument gives the result column a label, such as RequestID here instead of
		// WORKORDERID.
		sq.addSelectColumn(Column.getColumn("wo", "WORKORDERID", "RequestID"));
    	sq.addSelectColumn(Column.getColumn("wo", "REQUESTERID"));
    	sq.addSelectColumn(Column.getColumn("wo", "CREATEDBYID"));
    	sq.addSelectColumn(Column.getColumn("wo", "CREATEDTIME", "CreatedDate"));
    	sq.addSelectColumn(Column.getColumn("wo", "RESPONDEDTIME"));
    	sq.addSelectColumn(Column.getColumn("wo", "DUEBYTIME", "DueBy"));
    	sq.addSelectColumn(Column.getColumn("wo", "LASTUPDATED", "LastUpdated"));
    	sq.addSelectColumn(Column.getColumn("wo", "COMPLETEDTIME", "CompletedTime"));
    	sq.addSelectColumn(Column.getColumn("wo", "TIMESPENTONREQ"));
    	sq.addSelectColumn(Column.getColumn("wo", "TITLE"));
    	sq.addSelectColumn(Column.getColumn("wo", "DESCRIPTION"));
    	sq.addSelectColumn(Column.getColumn("wo", "MODEID"));
    	sq.addSelectColumn(Column.getColumn("wo", "DEPARTMENTID"));
    	sq.addSelectColumn(Column.getColumn("wo", "ISPARENT"));
    	sq.addSelectColumn(Column.getColumn("wo", "DISPLAYSTATUS"));
    	sq.addSelectColumn(Column.getColumn("wo", "HASATTACHMENTS"));
    	sq.addSelectColumn(Column.getColumn("wo", "FR_DUETIME", "FrDueBY"));
    	
    	sq.addSelectColumn(Column.getColumn("wos", "WORKORDERID"));
    	sq.addSelectColumn(Column.getColumn("wos", "CATEGORYID"));
    	sq.addSelectColumn(Column.getColumn("wos", "SUBCATEGORYID"));
    	sq.addSelectColumn(Column.getColumn("wos", "ITEMID"));
    	sq.addSelectColumn(Column.getColumn("wos", "OWNERID"));
    	sq.addSelectColumn(Column.getColumn("wos", "STATUSID"));
    	sq.addSelectColumn(Column.getColumn("wos", "PRIORITYID"));
    	sq.addSelectColumn(Column.getColumn("wos", "LEVELID"));
    	sq.addSelectColumn(Column.getColumn("wos", "ISOVERDUE"));
    	sq.addSelectColumn(Column.getColumn("wos", "IS_FR_OVERDUE"));
    	sq.addSelectColumn(Column.getColumn("wos", "ISFCR"));
    	
		
    	sq.addSelectColumn(Column.getColumn("wo_queue", "WORKORDERID"));
    	sq.addSelectColumn(Column.getColumn("wo_queue", "QUEUEID"));
    	
    	sq.addSelectColumn(Column.getColumn("WorkOrder_Product", "WO_PRD_ID"));
    	sq.addSelectColumn(Column.getColumn("WorkOrder_Product", "WORKORDERID"));
    	sq.addSelectColumn(Column.getColumn("WorkOrder_Product", "PRODUCT_ID"));
    	
    	sq.addSelectColumn(Column.getColumn("woacc", "WORKORDERID"));
    	sq.addSelectColumn(Column.getColumn("woacc", "ACCOUNTID"));
    	sq.addSelectColumn(Column.getColumn("woacc", "SUBACCOUNTID"));
		
		sq.addSelectColumn(Column.getColumn("wo_contract", "WORKORDERID"));
		sq.addSelectColumn(Column.getColumn("wo_contract", "CONTRACTID"));		
			
		sq.addSelectColumn(Column.getColumn("mdd", "MODEID"));
		sq.addSelectColumn(Column.getColumn("mdd", "MODENAME", "Mode"));
		
		sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTID"));
		sq.addSelectColumn(Column.getColumn("Department", "DEPARTMENTNAME"));	
		
		sq.addSelectColumn(Column.getColumn("cd", "CATEGORYID"));
		sq.addSelectColumn(Column.getColumn("cd", "CATEGORYNAME", "Category"));
		
		sq.addSelectColumn(Column.getColumn("scd", "SUBCATEGORYID"));
		sq.addSelectColumn(Column.getColumn("scd", "NAME", "SubCategory"));
		
		sq.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
		sq.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
				
		sq.addSelectColumn(Column.getColumn("std", "STATUSID"));
		sq.addSelectColumn(Column.getColumn("std", "STATUSNAME", "Status"));
		
		sq.addSelectColumn(Column.getColumn("pd", "PRIORITYID"));
		sq.addSelectColumn(Column.getColumn("pd", "PRIORITYNAME", "Priority"));
		
		sq.addSelectColumn(Column.getColumn("lvd", "LEVELID"));
		sq.addSelectColumn(Column.getColumn("lvd", "LEVELNAME", "Level"));
		
		sq.addSelectColumn(Column.getColumn("queue", "QUEUEID"));
		sq.addSelectColumn(Column.getColumn("queue", "QUEUENAME", "Group"));
				
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
		
		sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME", "Product"));
		
		sq.addSelectColumn(Column.getColumn("contract", "CONTRACTID"));
		sq.addSelectColumn(Column.getColumn("contract", "CONTRACTNAME"));
		sq.addSelectColumn(Column.getColumn("contract", "SUPPORTPLAN_ID"));
		
		sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLAN_ID"));
		sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANNAME"));
		sq.addSelectColumn(Column.getColumn("SupportPlanDefinition", "SUPPORTPLANTYPEID"));
		
		sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPEID"));
		sq.addSelectColumn(Column.getColumn("SupportPlanTypeDefinition", "SUPPORTPLANTYPENAME"));
		
		// Requester
		sq.addSelectColumn(Column.getColumn("sdu", "USERID"));
		sq.addSelectColumn(Column.getColumn("sdu", "SECONDEMAILID"));
		sq.addSelectColumn(Column.getColumn("sdu", "JOBTITLE"));		
		
		sq.addSelectColumn(Column.getColumn("aau", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("aau", "FIRST_NAME", "Requester"));	
		
		sq.addSelectColumn(Column.getColumn("user_contact", "USER_ID"));	
		sq.addSelectColumn(Column.getColumn("user_contact", "CONTACTINFO_ID"));	
		
		sq.addSelectColumn(Column.getColumn("rcontact", "CONTACTINFO_ID"));	
		sq.addSelectColumn(Column.getColumn("rcontact", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("rcontact", "LANDLINE"));
		sq.addSelectColumn(Column.getColumn("rcontact", "MOBILE"));		
		
		sq.addSelectColumn(Column.getColumn("cust", "CUSTOMER_ID"));	
		sq.addSelectColumn(Column.getColumn("scust", "CUSTOMER_ID"));	
		
		sq.addSelectColumn(Column.getColumn("org", "ORG_ID"));	
		sq.addSelectColumn(Column.getColumn("org", "NAME", "CustomerName"));
		
		sq.addSelectColumn(Column.getColumn("sorg", "ORG_ID"));	
		sq.addSelectColumn(Column.getColumn("sorg", "NAME", "SubCustomerName"));	
		
		
		// Owner
		sq.addSelectColumn(Column.getColumn("td", "USERID"));	
		sq.addSelectColumn(Column.getColumn("ti", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("ti", "FIRST_NAME", "Owner"));
		
		
		// Technician
				
		sq.addSelectColumn(Column.getColumn("HelpDeskCrew", "TECHNICIANID"));
		sq.addSelectColumn(Column.getColumn("HelpDeskCrew", "COSTPERHOUR"));	
		
		// Created By
		sq.addSelectColumn(Column.getColumn("crd", "USERID"));
		sq.addSelectColumn(Column.getColumn("cri", "USER_ID"));
		// The label contains a space, and anything reading the column by name must use "Created
		// By" exactly.
		sq.addSelectColumn(Column.getColumn("cri", "FIRST_NAME", "Created By"));
		
		// All additional request fields
		sq.addSelectColumn(Column.getColumn("wof", "*"));
		
    	return sq;
    }
    
    /**
     * Looks up the contact details of one user id by building an equality filter on the user id
     * column.
     */
    public static JSONObject fetchContactDetails(Long contactID) throws Exception
    {
    	JSONObject contactVector = new JSONObject();
    	Criteria crit = new Criteria(Column.getColumn("aaauser", "USER_ID"), contactID, 0);
    	contactVector = fetchContactDetails(crit);
    	return contactVector;
    }
    
    /**
     * Array form of the lookup. Every id in contactID is matched through one criteria, and the
     * results are returned in a single JSONObject.
     */
    public static JSONObject fetchContactDetails(Long[] contactID) throws Exception
    {
    	JSONObject contactVector = new JSONObject();
    	Criteria crit = new Criteria(Column.getColumn("aaauser", "USER_ID"), contactID, 8);
    	contactVector = fetchContactDetails(crit);
    	return contactVector;
    }
    
    /**
     * Runs the contact view query for crit and turns the loaded rows into JSON.
     */
    public static JSONObject fetchContactDetails(Criteria crit, String... varArgs) throws Exception
    {
    	JSONObject contactVector = new JSONObject();
    	SelectQuery sq = getContactViewSelectQuery(crit);
    	logger.log(Level.FINE, "sq ::::: "+sq);
    	DataObject contactDO  = ResourcesUtil.getInstance().getPersistenceRemote().get(sq); 
    	logger.log(Level.FINE, "contactDO ::::: "+contactDO);
    	String isFromApp = null;
    	// Only the first extra argument is read, as isFromApp. Extra arguments are ignored, and
    	// passing none leaves it null.
    	if(varArgs != null && varArgs.length > 0){
    		isFromApp = varArgs[0];
    	}
    	contactVector = fetchContactDetails(contactDO, null, null, null, isFromApp);
    	return contactVector;
    }
}
